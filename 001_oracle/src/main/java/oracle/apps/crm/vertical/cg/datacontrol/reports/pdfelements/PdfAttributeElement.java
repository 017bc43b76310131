/*
 * Models one named value placed into a report template field; the constructor stores the field
 * name and tags the element with the attribute type code.
 */
package oracle.apps.crm.vertical.cg.datacontrol.reports.pdfelements;

/** Object that represent a report element attribute
 *
 *
 */

public class PdfAttributeElement extends PdfElement {
  
  // attribute name
  String attributeName = null;
  
  /**
   * The attribute name stays null until setAttributeName is called.
   */
  public PdfAttributeElement(String textFieldName) {
    super(PdfReportConstants.PDF_ATTRIBUTE_ELEMENT);
    this.pdfTextFieldName = textFieldName;
  }
  
  
  public void setAttributeName(String attributeName) {
    this.attributeName = attributeName;
  }

  public String getAttributeName() {
    return attributeName;
  }
}
