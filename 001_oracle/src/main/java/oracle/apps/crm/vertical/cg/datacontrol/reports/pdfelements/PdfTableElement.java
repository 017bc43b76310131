package oracle.apps.crm.vertical.cg.datacontrol.reports.pdfelements;

import com.itextpdf.text.Font;

import java.util.ArrayList;
import java.util.List;

/** Object that represent a report element table
 *
 */

public class PdfTableElement extends PdfElement {
  // Attribute names list
  List<String> attributesList = null;
    
  // list of header attribute names
  List<String> headerAttributesList = null;
  
  // font : header font will be for the header of the PdfTable
  private Font headerFont = null;
  
  // font : data font will be for the Data in the PdfTable
  private Font dataFont = null;    
  
  // flag to know if vertical alignment required
  private boolean verticalAlignmentRequired = false;
  

  
  
  
  
  /**
   * Both lists start empty, so the add methods can be called at once. The fonts stay null until
   * they are set.
   */
  public PdfTableElement(String textFieldName) {
    super(PdfReportConstants.PDF_TABLE_ELEMENT);
    this.pdfTextFieldName = textFieldName;
    this.attributesList = new ArrayList<String>();
    this.headerAttributesList = new ArrayList<String>();
  }
  
  
  public void addToAttributesList(String attributeName) {
    this.attributesList.add(attributeName);
  }
  
  public void addToHeaderAttributeNamesList(String headerAttributeName) {
    this.headerAttributesList.add(headerAttributeName);
  }
  
    
  /**
   * The given list is stored as passed in, not copied. Later addToAttributesList calls change the
   * caller's list, and passing null makes those calls fail.
   */
  public void setAttributesList(List<String> attributesList) {
    this.attributesList = attributesList;
  }

  public List<String> getAttributesList() {
    return attributesList;
  }


  /**
   * The same applies here: the list is kept by reference, and a null list breaks
   * addToHeaderAttributeNamesList.
   */
  public void setHeaderAttributeNamesList(List<String> headerAttributesList) {
    this.headerAttributesList = headerAttributesList;
  }

  public List<String> getHeaderAttributesList() {
    return this.headerAttributesList;
  }


  public Font getHeaderFont(){
    return this.headerFont;
  }
  
  
  public Font getDataFont(){
    return this.dataFont;
  }
  

  public void setHeaderFont(Font headerFont){
    this.headerFont = headerFont;
  }
  
  
  public void setDataFont(Font dataFont){
    this.dataFont = dataFont;
  }
  

  public boolean isVerticalAlignmentRequired() {
    return verticalAlignmentRequired;
  }

  /**
   * This flag only records the choice. Other code reads it to decide on the layout.
   */
  public void setVerticalAlignmentRequired(boolean verticalAlignmentRequired) {
    this.verticalAlignmentRequired = verticalAlignmentRequired;
  }
}
