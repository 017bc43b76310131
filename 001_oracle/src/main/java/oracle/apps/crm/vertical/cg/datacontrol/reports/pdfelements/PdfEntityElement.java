package oracle.apps.crm.vertical.cg.datacontrol.reports.pdfelements;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import oracle.apps.crm.vertical.cg.datacontrol.reports.expression.ExpressionBuilder;
import oracle.apps.mobile.persistence.PersistenceObject;

/** Object that represent a report element entity
 * The entity is a business component object : could be TxnHeader or TxnLine etc,
 *
 */

public class PdfEntityElement extends PdfElement {
  // business component object entity name
  String entityName = null;
  
  // filter provided
  String filterIdentifier = null;
  
  // child elements list
  List<PdfElement> childPdfElements = null;
  
  // filter condition
  Predicate<PersistenceObject> filterCondition;


  // additional properties
  String id;
  String parentId;
  String query;
  String orderBy;
  String typeName;


  
  /**
   * A null filterIdentifier leaves filterCondition null, which means no filtering. The child list
   * is always created, so addToPdfChildElements never meets a null list.
   */
  public PdfEntityElement(String entityName, String filterIdentifier) {
    super(PdfReportConstants.PDF_ENTITY_ELEMENT);
    this.entityName = entityName;
    this.filterIdentifier = filterIdentifier;
    if (filterIdentifier != null) {
      filterCondition = ExpressionBuilder.getInstance().getExpression(this.filterIdentifier);
    }
    childPdfElements = new ArrayList<PdfElement>();

  }
  
  
  /**
   * Method updates the additional properties.
   */
  public void enrichProperties(String id, String query, String parentId, String typeName){
    this.id = id;
    this.query = query;
    this.parentId = parentId;
    this.typeName = typeName;
  }
  
  
  public Predicate<PersistenceObject> getFilterCondition(){
    return this.filterCondition;
  }
  
  public String getTypeName(){
    return this.typeName;
  }
   
  public  String getEntityName() {
    return entityName;
  }

  public  String getFilterIdentifier() {
    return filterIdentifier;
  }
     
  public  String getQuery() {
    return query;
  }
    
  public  String getParentId() {
    return parentId;
  }
    
  public  List<PdfElement> getPdfChildElements() {
    return childPdfElements;
  }
  
  public  void addToPdfChildElements(PdfElement pdfElement) {
    childPdfElements.add(pdfElement);
  }

  /**
   * Method returns the last entity child element if it matches the entity name
   * and filterCondition string, otherwise adds and returns a new one.
   * If the filterCondition is null only entity name considered.
   * @param entityName
   * @param filterCondition
   */
  @Override
  public PdfEntityElement getPdfChildElement(String entityName, String filterCondition) {
    PdfElement prevElement = null;
    PdfEntityElement resultantEntityElement = null;
    // Only the most recent entity child is checked: the loop skips table and attribute elements
    // but stops at the first entity it finds, matching or not. If an earlier sibling has the same
    // name, it is not reused when a different entity came after it.
    int index = childPdfElements.size()-1;
    while (index >= 0) {
      prevElement = childPdfElements.get(index);
      if (prevElement.getElementType() != PdfReportConstants.PDF_ENTITY_ELEMENT) {
        index--;
        continue;
      }
      if (((PdfEntityElement)prevElement).getEntityName().equals(entityName)) {
        // With no filter asked for, a match on name alone is enough, even if the existing child
        // has its own filter.
        if (filterCondition == null) {
          resultantEntityElement = (PdfEntityElement)prevElement;
        }
        else {
          // A child without a filter never matches a request that has one, so a new filtered child
          // is added.
          if ((((PdfEntityElement)prevElement).getFilterIdentifier() != null) && 
            (((PdfEntityElement)prevElement).getFilterIdentifier().equals(filterCondition))) {
            resultantEntityElement = (PdfEntityElement)prevElement;

          }
        }
      }
      break;
    }
    // Every miss appends a new child, so repeated calls with alternating entity names keep adding
    // elements.
    if (resultantEntityElement == null) {
      resultantEntityElement = new PdfEntityElement(entityName,filterCondition);
      childPdfElements.add(resultantEntityElement);
    }
    return resultantEntityElement;
  }
}
