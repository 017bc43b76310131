package oracle.apps.crm.vertical.cg.datacontrol.reports.pdfelements;

/** Base class wrapper for pdf element : abstract class. Element could be a table, an attribute or an entity
 *
 *
 */

public abstract class PdfElement {
  // defines if its a tableElement or attribute element or entity element
  char elementType = PdfReportConstants.PDF_ENTITY_ELEMENT;
  
  // refers to placeholder name defined in pdf template
  String pdfTextFieldName = null;

  
  /**
   * Subclasses pass one of the PdfReportConstants element type characters, and callers branch on
   * it instead of on instanceof.
   */
  public PdfElement(char elementType) {
    this.elementType = elementType;
  }
  
  
  
  /**
   * Method returns the element type
   */
  public char getElementType() {
    return this.elementType;
  }
  
  /**
   * Method returns the child; the base element has none
   */  
  public PdfElement getPdfChildElement(String entityName, String filterCondition) {
    // Returning null here means only entity elements can hold or create children.
    return null;
  }
  

 
  public void setPdfTextFieldName(String pdfTextFieldName) {
    this.pdfTextFieldName = pdfTextFieldName;
  }

  public  String getPdfTextFieldName() {
    return pdfTextFieldName;
  }

}
