/*
 * Turns a fillable PDF form template into a flowing, multi-page PDF filled with persistence
 * records, and returns it as a byte array. generateReport looks up the header image, body template
 * and footer image for a print template id. preparePdfFormElements then reads every form field of
 * the body, orders the fields page by page from top to bottom, and parses their names into a tree
 * of entity, attribute and table elements through buildObjectHierarchyStructure. printPdfElements
 * walks that tree: it draws single fields at positions derived from the template layout through
 * printFormElement, and emits record tables through the recursive printTemplateElements.
 * setPdfHeaderAndFooter then stamps the images on every page. The shared single instance keeps the
 * entity handler set by the last getInstance call, plus a map of common print values that is
 * refilled at the start of each report.
 */
package oracle.apps.crm.vertical.cg.datacontrol.reports;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.AcroFields.Item;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfImage;
import com.itextpdf.text.pdf.PdfIndirectObject;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.TextField;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.apps.crm.vertical.cg.datacontrol.reports.handler.DefaultPdfEntityHandler;
import oracle.apps.crm.vertical.cg.datacontrol.reports.handler.PdfEntityHandler;
import oracle.apps.crm.vertical.cg.datacontrol.reports.pdfelements.PdfAttributeElement;
import oracle.apps.crm.vertical.cg.datacontrol.reports.pdfelements.PdfElement;
import oracle.apps.crm.vertical.cg.datacontrol.reports.pdfelements.PdfEntityElement;
import oracle.apps.crm.vertical.cg.datacontrol.reports.pdfelements.PdfTableElement;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.print.PrintUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.ui.bean.UserSettingsBean;

/**
 * 
 * PdfReportGenerator
 * This is the main class for the pdf generation .
 * pdf object structure to be built from pdf form elements and then pdf elements to be processed to generate the 
 * complete pdf document.
 *
 */
class PdfReportGenerator
{
    /**
     * Class passed to every logging call, so log entries are attributed to the runtime class of
     * this object.
     */
    private final Class LOG_CLASS = getClass();
    /**
     * User settings that setCommonAttributeValues reads for the party name and party id it places
     * in commonPersistenceObject.
     */
    private UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
    /**
     * Static handler shared by every caller of the singleton. Each getInstance call replaces it,
     * so a report uses whichever handler the last getInstance call installed. It resolves entity
     * relationships in generateReport and is passed to the record fetches in printPdfElements and
     * printTemplateElements.
     */
    private static PdfEntityHandler pdfEntityHandler = null;
    /**
     * Values for template fields that are not bound to an entity, keyed by field name such as
     * __Print__CurrentDate. printFormElement reads this map when it has no entity record to draw
     * from, and setCommonAttributeValues clears and refills it for each report.
     */
    Map<String,Object> commonPersistenceObject = new HashMap<String,Object>();
    
    /**
     * Private, so the only instance is the static pdfReportGenerator handed out by both
     * getInstance methods.
     */
    private PdfReportGenerator()
    {
    }
    
  /**
   * Singelton PdfReportGenerator object instance
   */

  private static PdfReportGenerator pdfReportGenerator = new PdfReportGenerator();
  
  /**
   * This static getInstance method is used to return pdfReportGenerator instance. 
   * @return
   */
    protected static PdfReportGenerator getInstance()
    {
        // A fresh default handler is installed on every call, replacing any custom handler that
        // the overload below set earlier.
        pdfEntityHandler = new DefaultPdfEntityHandler();
        return pdfReportGenerator;
    }
    
    protected static PdfReportGenerator getInstance(PdfEntityHandler entityHandler)
    {
        // Installs the given handler for the report generation that follows; the argument is
        // stored exactly as passed.
        pdfEntityHandler = entityHandler;
        return pdfReportGenerator;
    }
    
    
    /**
     * This method is used to generate the pdf document as bytearray . 
     * @param printTemplateId
     * @return
     * @throws Exception
     */
    protected byte[] generateReport(String printTemplateId) throws Exception
    {
        final String LOG_METHOD = "generateReport()";
        byte[] resultantPdf = null;
    
        String bodyElement = null;
        String headerElement = null;
        String footerElement = null;
       
        try
        {
            CommonLoggingUtils.logMethodEntry(LOG_CLASS , LOG_METHOD);
            CommonLoggingUtils.logInfo(LOG_CLASS , LOG_METHOD , " Going to process PDF Generation with Print Template id : " +printTemplateId);
          
            // Template lookups are delegated to PdfPersistenceObjectHandler. The wrap count is the
            // number of table columns above which buildObjectHierarchyStructure switches a table
            // to the two-column vertical layout.
            int tableWrapCount =   PdfPersistenceObjectHandler.getInstance().getPdfTableWrapCount(printTemplateId);
            String[] templateFiles = PdfPersistenceObjectHandler.getInstance().getPrintTemplateFiles(printTemplateId);
            // The template files array is read by position: index 0 is the header image, 1 the
            // body PDF template and 2 the footer image. A null header or footer entry is simply
            // not stamped by setPdfHeaderAndFooter.
            headerElement = templateFiles[0];
            bodyElement = templateFiles[1];
            footerElement = templateFiles[2];
            
            CommonLoggingUtils.logInfo(LOG_CLASS , LOG_METHOD , "Print Template - Header Element Name : " + headerElement + ", Body Pdf Template Name : " + bodyElement + ", Footer Element Name : " + footerElement);
            
            // Refilled before any field is drawn, so the current date, party and route values
            // belong to this request and not to an earlier one on the shared instance.
            setCommonAttributeValues();
                
            PdfReader pdfReaderMaster = null;
            try
            {
              // The body template is opened once and reused both to build the element tree and to
              // read field positions and styles while printing. If the path cannot be read, the
              // path is logged and the exception rethrown.
              pdfReaderMaster = new PdfReader(bodyElement);   
            }catch (Exception exp)
            {
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Failed to get pdf template from the path :"+bodyElement);
                throw exp;
            }
           
            // Produces the top-level elements in template reading order: entity elements with
            // nested attribute, table and entity children, and plain attribute elements for fields
            // bound to no entity.
            List<PdfElement> entityPrintStructure = preparePdfFormElements(pdfReaderMaster,tableWrapCount);
            //fetch parent objects
            for (PdfElement pdfElement : entityPrintStructure)
            {
                // Only entity elements ('E') have their relationships resolved. All of them are
                // resolved before printing starts, ahead of the record fetches in
                // printPdfElements.
                if('E' == pdfElement.getElementType())
                {
                    pdfEntityHandler.resolveEntityRelationShip(((PdfEntityElement) pdfElement).getEntityName(),((PdfEntityElement) pdfElement)); 
                }
                
            }
           
            
            // A template without form fields yields an empty list, so nothing is printed and the
            // method returns null rather than an empty PDF.
            if(entityPrintStructure != null && !entityPrintStructure.isEmpty())
            {
                resultantPdf= printPdfElements(pdfReaderMaster,entityPrintStructure,headerElement,footerElement);
                CommonLoggingUtils.logInfo(LOG_CLASS , LOG_METHOD ,"PDF Generation Request with Print Template id : " + printTemplateId + ") processed successfully " );
            }else
            {
               CommonLoggingUtils.logSevere(LOG_CLASS , LOG_METHOD ,"Failed to Process the Pdf Generation Request Since the Pdf template is invalid or empty" );     
            }
        
        }catch (Exception exc)
        {
          // Each failure is logged once here with its exception and then passed to the caller
          // unchanged.
          CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, exc);
      
          throw exc;
        }
      
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return resultantPdf;
    }
    /**
     * This method is used for the actual processing of pdf form elements using iText 5 pdf apis 
     * and render the pdf elements using acro field name or form field name to build up the pdf document
     * 
     * @param pdfReaderMaster
     * @param entityPrintStructure
     * @param headerElement
     * @param footerElement
     * @return
     * @throws Exception
     */
    private byte[] printPdfElements(PdfReader pdfReaderMaster, List<PdfElement> entityPrintStructure,String headerElement,String footerElement) throws Exception
    {
        final String LOG_METHOD = "printPdfElements()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        byte[] resutantPdfArray = null;
        try
        {
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Going to create the resultant pdf document to start writing its contents");
            // The media box of page 1 of the body template sets the size of every output page.
            Rectangle boxSize = pdfReaderMaster.getBoxSize(1, "media"); //Get the box size nd page size from the master form template
        
            Document document = new Document(pdfReaderMaster.getPageSize(1));
      
            ByteArrayOutputStream pdfByteArrayOutStream = new ByteArrayOutputStream();
            
            // Output is buffered in memory. setPdfHeaderAndFooter later re-reads it and stamps the
            // result back into this same stream.
            PdfWriter writer = PdfWriter.getInstance(document, pdfByteArrayOutStream);
            writer.setBoxSize("media", boxSize);
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Create top and bottom margin with 10 percentage of the document space.");
        
            AcroFields  form = pdfReaderMaster.getAcroFields();
            document.setPageSize(boxSize);
            //  Adjust the page size and top,bottom margins
            float topSize=boxSize.getTop();
            // Top and bottom margins are 7% of the page top, leaving a band for the header and
            // footer images. For a page whose top is 842 the margin is 58.94, so flowing content
            // stays between y 58.94 and y 783.06.
            float marginTop=topSize*0.07f;
            float marginBottom= marginTop;
            
            float marginLeft= 5f;
            float marginRight= 5f;
            
            // Margins are set before the document is opened so that the first page already uses
            // them.
            document.setMargins(marginLeft, marginRight, marginTop, marginBottom);
            document.open();
            document.newPage();
            // Template rectangle of the last field drawn, used to reproduce the template's
            // vertical gap between consecutive fields. Null means the next field is placed at the
            // current flow position with no gap.
            Rectangle previousElementPosition = null;
            for (PdfElement pdfParentElement : entityPrintStructure)
            {
                // Flow position where the document would put its next line, measured upward from
                // the page bottom. Each field below is placed relative to it.
                Float elementPosition = writer.getVerticalPosition(true);
                if('E' == pdfParentElement.getElementType()) //Entity Element is processed 
                {
                    PdfEntityElement pdfEntityElement =  (PdfEntityElement)pdfParentElement;
                    // Fetches the one record this entity's fields are filled from. When none is
                    // returned, the whole entity is skipped, including its child tables.
                    PersistenceObject persistenceObject = PdfPersistenceObjectHandler.getInstance().fetchParentPrintableRecords(pdfEntityHandler,pdfEntityElement);
                    if(persistenceObject == null)
                    {
                        continue;
                    }
                    
                    for (PdfElement pdfElement : pdfEntityElement.getPdfChildElements())
                    {
                        if('A' == pdfElement.getElementType())
                        {
                            
                            String acroFieldName = pdfElement.getPdfTextFieldName();            
                            String attributeName = ((PdfAttributeElement)pdfElement).getAttributeName();
                            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "The resolved label name : "+attributeName+" and field name : "+acroFieldName+", is taken for processing");
                            // Only the first widget of the field gives its position and size.
                            Rectangle fieldPosRec = form.getFieldPositions(acroFieldName).get(0).position;
                            //Set the vertical position
                            float heightDiff = 0;
                            // If the field sits at or below the previous one in the template, the
                            // gap is the difference of their tops: a previous top of 700 and this
                            // top of 680 give 20. If it sits higher, as on a new template page,
                            // the gap is its distance below the document's top margin. If it is
                            // above even that, the previous field's height is used.
                            if(previousElementPosition != null)
                            {
                                if(previousElementPosition.getTop() >= fieldPosRec.getTop())
                                {
                                    heightDiff = previousElementPosition.getTop() - fieldPosRec.getTop();
                                }else if(document.top() >= fieldPosRec.getTop())
                                {
                                    heightDiff = document.top() - fieldPosRec.getTop();
                                }else
                                {
                                    heightDiff = previousElementPosition.getHeight();    
                                }
                            }
                            float currElementHeight = fieldPosRec.getHeight();
                            
                            // After moving down by the gap, a new page starts when the field would
                            // end below the bottom margin. For example, a position of 100 with a
                            // field 50 high gives 50, which is below 58.94, so the field goes to
                            // the top of a new page.
                            elementPosition = elementPosition - heightDiff;    
                            previousElementPosition = fieldPosRec;
                            if(elementPosition-currElementHeight<document.bottom())
                            {   
                                document.newPage(); 
                                elementPosition = writer.getVerticalPosition(true);
                            }
                            // Attribute fields inside an entity take their value from the fetched
                            // entity record.
                            printFormElement(writer, form, persistenceObject, attributeName, acroFieldName,fieldPosRec,elementPosition);
                            
                        }else if('E' == pdfElement.getElementType())
                        {
                            // Before a nested entity's tables are printed, blank lines push the
                            // flow cursor below the previous field. This is needed because drawing
                            // at absolute positions does not move the document's flow position.
                            // Crossing the bottom margin starts a new page and ends the padding.
                            if(previousElementPosition != null)
                            {
                                elementPosition = elementPosition - previousElementPosition.getHeight();
                                while (writer.getVerticalPosition(true) > elementPosition) 
                                {
                                    document.add(PdfReportManager.newLine);
                                    if (writer.getVerticalPosition(true) < document.bottom()) 
                                    {
                                        document.newPage();
                                        break;
                                    }
                                }
                            }
                            // Nesting depth starts at 0, so the first level of tables spans the
                            // full page width.
                            printTemplateElements((PdfEntityElement) pdfElement, pdfReaderMaster, form, persistenceObject,writer, null, document, 0);
                            elementPosition = writer.getVerticalPosition(true);
                            // After the tables, the flow position already reflects the printed
                            // content, so the next field starts there with no template gap.
                            previousElementPosition = null;
                        }
                    }
                    
                }else if('A' == pdfParentElement.getElementType())  // populate parent element attribute values , standard form fields
                {
                    String acroFieldName = pdfParentElement.getPdfTextFieldName();            
                    String attributeName = ((PdfAttributeElement)pdfParentElement).getAttributeName();
                    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "The resolved label name : "+attributeName+" and field name : "+acroFieldName+", is taken for processing");
                    Rectangle fieldPosRec = form.getFieldPositions(acroFieldName).get(0).position;
                    //Set the vertical position
                    float heightDiff = 0;
                    if(previousElementPosition != null)
                    {
                        if(previousElementPosition.getTop() >= fieldPosRec.getTop())
                        {
                            heightDiff = previousElementPosition.getTop() - fieldPosRec.getTop();
                        }else if(document.top() >= fieldPosRec.getTop())
                        {
                            heightDiff = document.top() - fieldPosRec.getTop();
                        }else
                        {
                            heightDiff = previousElementPosition.getHeight();    
                        }
                    }
                    // The field type is checked so that signature fields can reserve two extra
                    // data lines of height. That extra height only affects the page-break check
                    // below, leaving room under the signature box.
                    int type = form.getFieldType(acroFieldName);
                    
                    float currElementHeight = fieldPosRec.getHeight();
                    if(type == AcroFields.FIELD_TYPE_SIGNATURE)
                    {
                        currElementHeight = currElementHeight + (PdfReportManager.dataLine.getLeading() * 2) ;
                    }
                    
                    elementPosition = elementPosition - heightDiff;    
                    previousElementPosition = fieldPosRec;
                    if(elementPosition-currElementHeight<document.bottom())
                    {   
                        document.newPage(); 
                        elementPosition = writer.getVerticalPosition(true);
                    }
                    // Top-level attribute elements have no entity record, so printFormElement
                    // takes their value from commonPersistenceObject, or from the template's own
                    // field value when that is empty.
                    printFormElement(writer, form, null, attributeName, acroFieldName,fieldPosRec,elementPosition);
                    
                }
                
                // After each top-level element the flow cursor is advanced past the last drawn
                // field, so later flowing content such as tables does not overlap it.
                if(previousElementPosition != null)
                {
                    while (writer.getVerticalPosition(true) > elementPosition) 
                    {
                        document.add(PdfReportManager.newLine);
                        if (writer.getVerticalPosition(true) < document.bottom()) 
                        {
                            document.newPage();
                            break;
                        }
                    }
                }
                    
            }
            
            form.setGenerateAppearances(true);
            document.close();
            writer.close();
           
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Going to set header and footer for the pdf document");
            // The finished document is stamped in a second pass, which places the header and
            // footer on every page that was produced.
            pdfByteArrayOutStream=setPdfHeaderAndFooter(pdfByteArrayOutStream, footerElement, headerElement, marginTop);
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Pdf header and footer are inserted successfully");

            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Pdf File Generated Successfully ");
           
            // The bytes are taken before reset, since reset discards the buffered content.
            resutantPdfArray = pdfByteArrayOutStream.toByteArray();
            pdfByteArrayOutStream.reset();
            pdfByteArrayOutStream.close();
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Pdf File displayed Successfully");
           
        }
        catch (Exception e)
        {
            throw e;
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
          
        return resutantPdfArray;
    }
    
    /**
     * This is the method where the custom business logic for the pdf document structure is implemented.
     * Building up the pdf elements hierarchy structure to do the pdf processing and generation
     * 
     * @param pdfReaderMaster
     * @param tableWrapCount
     * @return
     * @throws Exception
     */
    private  List<PdfElement> preparePdfFormElements(PdfReader pdfReaderMaster, int tableWrapCount) throws Exception
    {
        final String LOG_METHOD = "preparePdfFormElements()";
        
        List<PdfElement> pdfElementHierarchy = new ArrayList<PdfElement>();
        try
        {
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
            AcroFields form = pdfReaderMaster.getAcroFields();
            
            // Field names map to their widget data; the names carry the binding syntax parsed
            // below.
            Map<String, Item> acroFields = form.getFields();
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Going to iterate each element or text field configured in the pdf template, and find its exact position and page number");
           
            // Maps page number to a map from field top coordinate to field names. The TreeMap for
            // each page sorts fields by their top. Fields sharing a top keep the order in which
            // the fields map returned them.
            Map<Integer,Map<Float,List<String>>> objectStructure = new HashMap<Integer,Map<Float,List<String>>>();
            for(Map.Entry<String, Item> acroItem:acroFields.entrySet()) {
                final Item item = acroItem.getValue();
                // get the page of the first widget of this field  
                final int pageNumber = item.getPage(0);
                Map<Float,List<String>> chidlStructure =  objectStructure.get(pageNumber);
                if(chidlStructure == null)
                {
                    chidlStructure = new TreeMap<Float, List<String>>();
                    objectStructure.put(pageNumber, chidlStructure);
                }
                
                Rectangle fieldPosRec = form.getFieldPositions(acroItem.getKey()).get(0).position;

                List<String> attributeList = chidlStructure.get(fieldPosRec.getTop());
                if(attributeList == null)
                {
                    attributeList = new ArrayList<String>();    
                }
                attributeList.add(acroItem.getKey());
                chidlStructure.put(fieldPosRec.getTop(), attributeList);
            }
            
            // Pages are visited as 1, 2 and onward, up to the number of pages that hold fields,
            // and looked up as pageNumber+1.
            for(int pageNumber = 0; pageNumber < objectStructure.size(); pageNumber++)
            {
                 TreeMap<Float,List<String>> chidlStructure =  (TreeMap)objectStructure.get(pageNumber+1);
                 // PDF y grows upward, so taking tops in descending order reads each page from top
                 // to bottom.
                 Map<Float, List<String>> orderedMap = chidlStructure.descendingMap();
                 for(Map.Entry<Float, List<String>> mapEntry:orderedMap.entrySet())
                 {
                    List<String> attributeList = mapEntry.getValue();
                    if(attributeList != null)
                    {
                        for(String attributeName:attributeList)
                        {
                            String objectNameWithAttribute = attributeName;
                            objectNameWithAttribute = objectNameWithAttribute.trim();
                            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Pdf Template Element (Field) Name : "+objectNameWithAttribute+", Page Number : "+(pageNumber+1));
                            if (objectNameWithAttribute != null)
                            {
                                // Bound field names have the form
                                // [prefix##]Entity[->Child...]@{attributes}, and the last @{ and
                                // the last } delimit the attributes. For example,
                                // 1##Order->Line@{Qty:Quantity,Price} gives the entity path Order,
                                // Line and the attribute set Qty:Quantity, Price.
                                int attrSeperatorIndex = objectNameWithAttribute.lastIndexOf("@{");
                                if (attrSeperatorIndex != -1)
                                {
                                    int endAttributeIndex = objectNameWithAttribute.lastIndexOf("}");
                                    String entityNames = objectNameWithAttribute.substring(0, attrSeperatorIndex);
                                    String attributeNames =
                                        objectNameWithAttribute.substring(attrSeperatorIndex + 2, endAttributeIndex);
                                    // Everything up to and including the first ## is dropped.
                                    // Field names in a form are unique, so the prefix allows
                                    // several fields to bind the same path.
                                    int entityIndexPart = entityNames.indexOf("##");
                                    if (entityIndexPart != -1)
                                    {
                                        entityNames = entityNames.substring(entityIndexPart + 2);
                                    }
                                    String[] splitedEntityNames = entityNames.split("->");
                                    String[] attributeSets = attributeNames.split(",");
                                    // The list is updated in place and returned. A new entity
                                    // element is merged into the last top-level element where
                                    // buildObjectHierarchyStructure allows it.
                                    pdfElementHierarchy =
                                        buildObjectHierarchyStructure(pdfElementHierarchy, splitedEntityNames, attributeSets,
                                                                      form, objectNameWithAttribute, tableWrapCount);
                                } else
                                {
                                    // Fields without @{ become plain attribute elements whose
                                    // attribute name is the whole trimmed field name. A field
                                    // named __Print__CurrentDate is therefore filled from
                                    // commonPersistenceObject.
                                    PdfAttributeElement pdfAttrElement = new PdfAttributeElement(objectNameWithAttribute);
                                    pdfAttrElement.setAttributeName(objectNameWithAttribute);
                                    pdfElementHierarchy.add(pdfAttrElement);
                                }
                            }
                        }
                    }
                }
            }
            
        }
        catch (Exception e)
        {
            throw e;
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        
        return pdfElementHierarchy;
    }
    
    /**
     * This method is used to extract various conditions from the entity construct syntax provided in the 
     * pdf form template field to query a set of persistence records of the type Entity
     * 
     * @param attributeWithConditions
     * @return
     */
    private String[] extractEntityProperties(String attributeWithConditions)
    {
        String filterCondition = null;
        String orderCondition = null;
        String entityName = null;
        // Returns {entity name, query text, sort text}, with null for any clause that is missing.
        // For Line[Query:Status='A'][Sort:LineNum], the query text starts after the seven
        // characters of [Query: at index 11 and runs to the next ]. The sort text starts after the
        // six characters of [Sort:. The result is {Line, Status='A', LineNum}.
        int startFilterIndex = attributeWithConditions.indexOf("[Query:", 0);
        int endFilterIndex = attributeWithConditions.indexOf("]", startFilterIndex + 7);
        if(startFilterIndex != -1 && endFilterIndex != -1)
        {
            filterCondition = attributeWithConditions.substring(startFilterIndex + 7, endFilterIndex);
        }
        
        // The sort clause is searched for starting from the closing bracket of the query clause.
        int startOrderIndex = attributeWithConditions.indexOf("[Sort:",endFilterIndex);
        int endOrderIndex = attributeWithConditions.indexOf("]", startOrderIndex + 6);
        if(startOrderIndex != -1 && endOrderIndex != -1)
        {
            orderCondition = attributeWithConditions.substring(startOrderIndex + 6, endOrderIndex);
        }
        
        // The entity name is the text before [Query:, or the whole segment when there is no query
        // clause.
        if(startFilterIndex != -1)
        {
            entityName = attributeWithConditions.substring(0,startFilterIndex); 
        }else
        {
            entityName = attributeWithConditions;
        }
        
        return new String[]{entityName,filterCondition,orderCondition};
    }
    
    /**
     * This pdf elments structure construction , can be customized from here
     * 
     * @param pdfElementHierarchy
     * @param splitedEntityNames
     * @param attributeSets
     * @param form
     * @param acroFieldName
     * @param tableWrapCount
     * @return
     * @throws Exception
     */
    private List<PdfElement> buildObjectHierarchyStructure(List<PdfElement> pdfElementHierarchy ,
    String[] splitedEntityNames, String[] attributeSets, AcroFields form,
    String acroFieldName, int tableWrapCount) throws Exception
    {
        // Walks the entity path from left to right, leaving pdfElement at the innermost entity,
        // and then attaches the field's attributes to that entity.
        int dataLength = splitedEntityNames.length - 1;
        PdfElement pdfElement = null;
        
        for (int index = 0; index <= dataLength; index++)
        {
            String[] properties = extractEntityProperties(splitedEntityNames[index]);
            // The first path segment names a top-level entity.
            if (index == 0)
            {
                PdfElement parentPdfElement = null;
                if (!pdfElementHierarchy.isEmpty())
                {
                    parentPdfElement = pdfElementHierarchy.get((pdfElementHierarchy.size() - 1));
                }

                // Consecutive fields bound to the same top-level entity share one element. It is
                // reused when the last top-level element is an entity of the same name and the new
                // segment has either no query or a query equal to that element's filter
                // identifier. Any other element in between leads to a new entity element.
                if (parentPdfElement != null &&
                    'E' == parentPdfElement.getElementType() &&
                    ((PdfEntityElement) parentPdfElement).getEntityName().equals(properties[0]))
                {
                    if (properties[1] == null)
                    {
                        pdfElement = (PdfEntityElement) parentPdfElement;
                    } else if (((PdfEntityElement) parentPdfElement).getFilterIdentifier() !=
                               null &&
                               ((PdfEntityElement) parentPdfElement).getFilterIdentifier().equals(properties[1]))
                    {
                        pdfElement = (PdfEntityElement) parentPdfElement;
                    }
                }
                if (pdfElement == null)
                {
                    pdfElement = new PdfEntityElement(properties[0], properties[1]);
                    pdfElementHierarchy.add(pdfElement);
                }
            } else
            {
                // Deeper segments are resolved on the current entity by name and query through
                // getPdfChildElement, and the result becomes the parent for the next segment.
                PdfEntityElement childPdfElement =
                    ((PdfEntityElement) pdfElement).getPdfChildElement(properties[0], properties[1]);
                pdfElement = childPdfElement; //Parent Pdf Element
            }
        }
        // More than one attribute makes a table element. Each entry is either attr or Header:attr,
        // so Qty:Quantity gives the header Qty for the attribute Quantity, and a bare attr gets a
        // null header. Entries containing more than one colon add nothing.
        if (attributeSets.length > 1)
        {
            PdfTableElement pdfTableElement = new PdfTableElement(acroFieldName);
            for (String attributeNameWithHeader : attributeSets)
            {
                String[] attrNameWithHeader = attributeNameWithHeader.split(":");
                if (attrNameWithHeader.length == 1)
                {
                    pdfTableElement.addToAttributesList(attrNameWithHeader[0]);
                    pdfTableElement.addToHeaderAttributeNamesList(null);
                } else if (attrNameWithHeader.length == 2)
                {
                    pdfTableElement.addToAttributesList(attrNameWithHeader[1]);
                    pdfTableElement.addToHeaderAttributeNamesList(attrNameWithHeader[0]);
                }
            }
                
            // The table fonts take the template field's font size, decoded from the field's merged
            // dictionary into a TextField used only for reading.
            Item item = form.getFieldItem(acroFieldName); 
            PdfDictionary merged = item.getMerged(0);
            TextField fld = new TextField(null, null, null);
            form.decodeGenericDictionary(merged, fld);
            Font dataFont =FontFactory.getFont("Times",fld.getFontSize(), Font.NORMAL, new BaseColor(0,0,255));
            Font dataHeaderFont =FontFactory.getFont("Times-Bold",fld.getFontSize(), Font.NORMAL, new BaseColor(0,0,255));
            // These calls override the blue passed to FontFactory, so table text prints black.
            dataFont.setColor(BaseColor.BLACK);
            dataHeaderFont.setColor(BaseColor.BLACK);
            pdfTableElement.setHeaderFont(dataHeaderFont);
            pdfTableElement.setDataFont(dataFont);
            
            // Tables with more columns than the wrap count are printed as two-column label and
            // value tables, one per record. With a wrap count of 4, a five-attribute table
            // switches to vertical.
            if (pdfTableElement.getAttributesList().size() > tableWrapCount)
                pdfTableElement.setVerticalAlignmentRequired(true);
                
                if ('E' == pdfElement.getElementType())
                    ((PdfEntityElement) pdfElement).addToPdfChildElements(pdfTableElement);
        } else
        {
            // A single attribute becomes an attribute element of the entity only when the path has
            // exactly one segment.
            if (splitedEntityNames.length == 1)
            {
                PdfAttributeElement pdfAttrElement = new PdfAttributeElement(acroFieldName);
                pdfAttrElement.setAttributeName(attributeSets[0]);
                if ('E' == pdfElement.getElementType())
                    ((PdfEntityElement) pdfElement).addToPdfChildElements(pdfAttrElement);
            }
        }
        return pdfElementHierarchy;
    }
    
    /**
     * This method is used to print the table elements from the hierarchy structure and populate the table with the 
     * data fetched from the collection persistence object records once, again query framework to be invoked
     * 
     * @param parentPdfElement
     * @param pdfReaderMaster
     * @param form
     * @param parentEntityObject
     * @param writer
     * @param childEntityTable
     * @param document
     * @param length
     * @return
     * @throws Exception
     */
    private PdfPTable printTemplateElements(PdfEntityElement parentPdfElement,PdfReader pdfReaderMaster, AcroFields form ,PersistenceObject parentEntityObject,PdfWriter writer, PdfPTable childEntityTable,Document document,int length)throws Exception
    {
        final String LOG_METHOD = "printTemplateElements()";
        boolean isTableCreationRequired = false;
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // The entity's type definition supplies the table title label and is passed to the record
        // fetch.
        AdfBCTypeDefinition typeDef =(AdfBCTypeDefinition)TypeLibrary.getInstance().getTypeDefinition(parentPdfElement.getTypeName());
        // Fetches this entity's records for the given parent record. A null or empty result prints
        // no rows, but a table passed in is still flushed below.
        CollectionOfPersistenceObjects collectionOfPersistenceObjects = PdfPersistenceObjectHandler.getInstance().fetchPrintableRecords(parentPdfElement,parentEntityObject, typeDef, pdfEntityHandler);
        
        if(collectionOfPersistenceObjects != null && !collectionOfPersistenceObjects.isEmpty())
        {
            isTableCreationRequired = true;
            // length is the nesting depth in steps of 2, and each table is 100 minus twice length
            // percent wide. Depth 0 gives 100%, the next level 96% and then 92%, which indents
            // nested tables.
            int lengthPosition = length+2;
            for(int index = 0; index < collectionOfPersistenceObjects.size(); index++)
            {
                PersistenceObject persistenceObject = (PersistenceObject)collectionOfPersistenceObjects.get(index);
                for (PdfElement pdfElement : parentPdfElement.getPdfChildElements())
                {
                    if('T' == pdfElement.getElementType())
                    {
                        PdfTableElement pdfTableElement = (PdfTableElement)pdfElement;
                        
                        // Beyond a nesting value of 15, the table is forced into vertical layout.
                        if(lengthPosition > 15)
                            pdfTableElement.setVerticalAlignmentRequired(true);
                        List<String> objFieldsList = pdfTableElement.getAttributesList();
                        if(objFieldsList == null || objFieldsList.isEmpty())
                            continue;
                        // isTableCreationRequired is true for the first record, after every nested
                        // entity and for every vertical table. A horizontal table therefore gets
                        // its header once and then one row per record, until a nested entity
                        // interrupts it.
                        if(isTableCreationRequired)
                        {
                        
                            // Any pending table, whether from the caller or an earlier record, is
                            // written before a new one is built. A new page comes first if
                            // subtracting the table's spacing would put the position below the
                            // bottom margin.
                            if(childEntityTable != null && !childEntityTable.getRows().isEmpty()) 
                            {
                                float position = writer.getVerticalPosition(true);
                                position = position - childEntityTable.getSpacingBefore();
                                if(position < document.bottom())
                                    document.newPage();
                                document.add(childEntityTable);
                                childEntityTable.getRows().clear();
                            }
                            if(!pdfTableElement.isVerticalAlignmentRequired())
                            {
                                childEntityTable = createPdfTableAndHeaderRecord(pdfTableElement, length, typeDef);
                                isTableCreationRequired = false;
                            }else
                            {
                                // A vertical table holds a single record and is built together
                                // with its values, so a new one is made for every record.
                                childEntityTable = createPdfVerticalTableAndHeaderRecord(pdfTableElement, persistenceObject, length, typeDef);
                                isTableCreationRequired = true;
                            }
                        }
                        // A horizontal table gets one row per record, with one cell per attribute
                        // in attribute order.
                        if(!pdfTableElement.isVerticalAlignmentRequired())
                        {
                            for(String fieldName : objFieldsList)
                            {
                                PdfPCell lAlignCell1 = PrintUtils.getLefttAlignCell();
                                String value = (String)persistenceObject.get(fieldName);
                                lAlignCell1.setPhrase(new Paragraph(value,pdfTableElement.getDataFont()));
                                childEntityTable.addCell(lAlignCell1);
                            }
                            childEntityTable.completeRow();
                        }
                    }else if('E' == pdfElement.getElementType())
                    {
                        PdfEntityElement pdfEntityElement = (PdfEntityElement)pdfElement;
                        String entityInstanceName  = pdfEntityElement.getTypeName();
                        if(entityInstanceName!=null)
                        {   
                            // The pending table is passed into the recursion so the child can
                            // flush it before its own output, which keeps parent rows and child
                            // tables in record order. The parent then rebuilds its header for the
                            // next record.
                            childEntityTable = printTemplateElements(pdfEntityElement, pdfReaderMaster, form, persistenceObject, writer,childEntityTable,document,lengthPosition);
                            isTableCreationRequired = true;
                        }
                    }
                }
            }
            
        }
        
        // Any table left over is written here and null is returned, so the caller does not write
        // it a second time.
        if(childEntityTable != null && !childEntityTable.getRows().isEmpty())
        {
            float position = writer.getVerticalPosition(true);
            position = position - childEntityTable.getSpacingBefore();
            if(position < document.bottom())
                document.newPage();
            document.add(childEntityTable);
            childEntityTable.getRows().clear();
            childEntityTable = null;
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return childEntityTable;
    }
    
    /** 
     * This method is used to populate the fields with the data fetched from persistence object(entity) for the corrosponding acro
     * form field names.
     * This would be extended to process all the pdf form concepts using iText 5 Pdf file handling apis
     * 
     * @param writer
     * @param form
     * @param parentEntityObject
     * @param entityAttributeKey
     * @param acroFieldName
     * @param fieldPos
     * @param currPosition
     * @throws IOException
     * @throws DocumentException
     */
    private void printFormElement(PdfWriter writer, AcroFields form, PersistenceObject parentEntityObject, String entityAttributeKey,
    String acroFieldName, Rectangle fieldPos, float currPosition) 
        throws IOException, DocumentException
    {
        final String LOG_METHOD = "printFormElement()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // The field's style (font, size, colour and alignment) comes from the merged dictionary of
        // its first widget.
        Item item = form.getFieldItem(acroFieldName);
        PdfDictionary dict = item.getMerged(0);
        
        int type = form.getFieldType(acroFieldName);
        
        // The field keeps its template width, height and x position, but its top moves to
        // currPosition. A template field from (50,700) to (250,720), drawn at 600, becomes
        // (50,580) to (250,600).
        float width = fieldPos.getRight()-fieldPos.getLeft();
        float height = fieldPos.getTop()-fieldPos.getBottom();
        float xPos = fieldPos.getLeft();
        float yPos = currPosition;
        
        float left = xPos;
        float bottom = yPos-height;
        float right =xPos+width;
        float top =yPos;
            
        fieldPos = new Rectangle(left,bottom,right,top);
        // Only text and signature fields produce output; fields of other types are not drawn.
        if (type == AcroFields.FIELD_TYPE_TEXT) {
            //  create a new field
            TextField textfield = new TextField(writer, null, acroFieldName);
            form.decodeGenericDictionary(dict, textfield);

            String value = null;
            // Values are looked up in this order: first the entity attribute, with non-strings
            // converted through toString. Without an entity, the common values map keyed by
            // attribute name is used. If the result is null or empty, the template field's own
            // value is used.
            if(parentEntityObject != null && entityAttributeKey!=null)
            {
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Going to fetch value for the attribute : " +entityAttributeKey);
                Object objValue = parentEntityObject.get(entityAttributeKey);
                if(objValue != null)
                {
                    if(objValue instanceof String)
                    {
                        value = (String)objValue;
                    }else
                    {
                        value = objValue.toString();    
                    }
                }
            }else    
            {
                value = (String)commonPersistenceObject.get(entityAttributeKey);
            }
            if(value == null || value.isEmpty())
            {
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Since the value from the entity is null , going to fetch default value for the field name : " +acroFieldName);
                value = form.getField(acroFieldName);
            }
            // Draw the value at the field position
            ColumnText columnText = new ColumnText(writer.getDirectContent());
            // Text is laid out inside the moved field rectangle. Ascender spacing is used so the
            // first line sits inside the top edge.
            columnText.setSimpleColumn(fieldPos);
            columnText.setUseAscender(true);
            // Font, size, colour and alignment are copied from the decoded template field, so
            // drawn text matches the template styling.
            BaseFont basefont = textfield.getFont();
            Font font=new Font(basefont,textfield.getFontSize());
            font.setColor(textfield.getTextColor());
            columnText.setAlignment(textfield.getAlignment());
            Paragraph  phrase = new Paragraph(value,font);
            phrase.setAlignment(textfield.getAlignment());
            columnText.addElement(phrase);
            columnText.go();
        } else if (type == AcroFields.FIELD_TYPE_SIGNATURE) 
        {
            // A signature field is recreated as an empty signature field at the new rectangle in
            // the output form rather than drawn as text.
            writer.getAcroForm().addSignature(acroFieldName, left,bottom, right, top);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * This method is used to set pdf header and footer elements to the resultant pdf document into each of its page.
     * we are creating the images for the footer and header and later the same will be added to the pdf pages
     * 
     * @param pdfByteArrayOutStream
     * @param footerElement
     * @param headerElement
     * @param marginTop
     * @return
     * @throws IOException
     * @throws DocumentException
     */
    private ByteArrayOutputStream setPdfHeaderAndFooter(ByteArrayOutputStream pdfByteArrayOutStream, String footerElement, String headerElement,float marginTop)
    throws IOException, DocumentException
    {
        final String LOG_METHOD = "setPdfHeaderAndFooter()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        // The bytes are copied out before reset, because the same stream then receives the stamped
        // result.
        PdfReader resultantPdfReader = new PdfReader(pdfByteArrayOutStream.toByteArray());
        pdfByteArrayOutStream.reset();
        PdfStamper resultandPdfStamper = new PdfStamper(resultantPdfReader, pdfByteArrayOutStream);
        // The media box of page 1 sizes both images; every page was created with that same size in
        // printPdfElements.
        Rectangle rect1 = resultantPdfReader.getBoxSize(1, "media"); 
                    
        Image imagefooter = null;
        if(footerElement != null)
        {
            imagefooter = Image.getInstance(footerElement);
             // Each image is written once into the file body and referenced indirectly, so all
             // pages point to the same image data.
             PdfImage streamf = new PdfImage(imagefooter, "", null);
            streamf.put(new PdfName("ITXT_SpecialId"), new PdfName("footer"));
            PdfIndirectObject reff = resultandPdfStamper.getWriter().addToBody(streamf);
            // Images span the full page width and are 5 points shorter than the margin, e.g. 53.94
            // high for a 58.94 margin. The footer sits at the page bottom and the header starts at
            // the page height minus 53.94, keeping both inside the margin bands.
            imagefooter.scaleAbsolute(rect1.getWidth(), marginTop-5);
            imagefooter.setDirectReference(reff.getIndirectReference());
            imagefooter.setAbsolutePosition(0, 0);
        }
        Image imageheader = null;
        if(headerElement != null)
        {
            imageheader = Image.getInstance(headerElement);
            PdfImage streamfh = new PdfImage(imageheader, "", null);
            streamfh.put(new PdfName("ITXT_SpecialId2"), new PdfName("header"));
            PdfIndirectObject reffh = resultandPdfStamper.getWriter().addToBody(streamfh);
            imageheader.scaleAbsolute(rect1.getWidth(), marginTop-5);
            imageheader.setDirectReference(reffh.getIndirectReference());
            imageheader.setAbsolutePosition(0, rect1.getHeight()-(marginTop-5));
        }
        
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Adding header and footer to each page in a pdf document");
        
        // Pages are numbered from 1, and the images are drawn over the existing page content.
        for (int pageNumber = 1; pageNumber <= resultantPdfReader.getNumberOfPages(); pageNumber++)
        {
             PdfContentByte over = resultandPdfStamper.getOverContent(pageNumber);
             if(headerElement != null)
                over.addImage(imageheader);
             if(footerElement != null)
                over.addImage(imagefooter);   
        }

        // Closing the stamper writes the stamped PDF into the stream that is returned.
        resultandPdfStamper.close();
        resultantPdfReader.close();
        
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Pdf File - Header and Footer elements Generated Successfully");
  
        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
        return pdfByteArrayOutStream;
    }
    
    /**
     * This method is used in order to print the table header record ,e.g: Child Persistence object (entity) type for more than
     * 'n' number of columns or attributes
     * 
     * @param pdfTableElement
     * @param length
     * @param typeDef
     * @return
     */
    private PdfPTable createPdfTableAndHeaderRecord(PdfTableElement pdfTableElement, int length, AdfBCTypeDefinition typeDef)
    {
        // One column per header entry. buildObjectHierarchyStructure adds a header entry, possibly
        // null, for every attribute it adds, so the header and attribute lists stay in step.
        List<String> objFieldsList = pdfTableElement.getHeaderAttributesList(); //Table Attributes List
        Font headerFont = pdfTableElement.getHeaderFont();
        PdfPTable childEntityTable = new PdfPTable(objFieldsList.size());  //No of columns in the table
        // Width shrinks by 2 percent per unit of nesting depth, matching the indent of the
        // enclosing tables.
        childEntityTable.setWidthPercentage(100-(length*2)); // Set the width percentage as per the body table width in percentage
        // Half a data line of space before and after the table; printTemplateElements also uses
        // the spacing before in its page-break check.
        childEntityTable.setSpacingAfter(PdfReportManager.dataLine.getLeading()/2);
        childEntityTable.setSpacingBefore(PdfReportManager.dataLine.getLeading()/2);
        
        // The first row holds the entity label spanning all columns on grey, and the second row
        // the column headers on light grey.
        PdfPCell benHeadercell = new PdfPCell(new Phrase(typeDef.getLabel(),headerFont));
        benHeadercell.setBackgroundColor(BaseColor.GRAY);
        benHeadercell.setHorizontalAlignment(Element.ALIGN_CENTER);
        benHeadercell.setColspan(objFieldsList.size());
        childEntityTable.addCell(benHeadercell);
        for(String fieldName : objFieldsList)
        {
            PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
            lAlignCell.setBackgroundColor(BaseColor.LIGHT_GRAY);
            lAlignCell.setPhrase(new Paragraph(fieldName,headerFont));
            childEntityTable.addCell(lAlignCell);
        }
        childEntityTable.completeRow();
        return childEntityTable;
    }
    
    /**
     * This method is used in order to print vertical table with two columns(entity type for n number of attributes as one row)
     * 
     * @param pdfTableElement
     * @param persistenceObject
     * @param length
     * @param typeDef
     * @return
     */
    private PdfPTable createPdfVerticalTableAndHeaderRecord(PdfTableElement pdfTableElement, PersistenceObject persistenceObject, int length, AdfBCTypeDefinition typeDef)
    {
        List<String> objHeaderFieldsList = pdfTableElement.getHeaderAttributesList(); //Table Attributes List
        List<String> objAttributeFieldsList = pdfTableElement.getAttributesList(); //Table Attributes List
        Font headerFont = pdfTableElement.getHeaderFont();
        // Two columns per table: the header label and the record's value for the attribute at the
        // same index, one row per attribute.
        PdfPTable childEntityTable = new PdfPTable(2);  //No of columns in the table
        childEntityTable.setWidthPercentage(100-(length*2)); // Set the width percentage as per the body table width in percentage
        childEntityTable.setSpacingAfter(PdfReportManager.dataLine.getLeading()/2);
        childEntityTable.setSpacingBefore(PdfReportManager.dataLine.getLeading()/2);
        
        // The entity label is the table title, printed on grey above the label and value rows.
        PdfPCell benHeadercell = new PdfPCell(new Phrase(typeDef.getLabel(),headerFont));
        benHeadercell.setBackgroundColor(BaseColor.GRAY);
        benHeadercell.setHorizontalAlignment(Element.ALIGN_CENTER);
        benHeadercell.setColspan(objHeaderFieldsList.size());
        childEntityTable.addCell(benHeadercell);
        // Header and attribute lists are read at the same index, which relies on them having equal
        // length.
        for(int index = 0;index<objHeaderFieldsList.size();index++)
        {
            PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
            lAlignCell.setPhrase(new Paragraph(objHeaderFieldsList.get(index),headerFont));
            childEntityTable.addCell(lAlignCell);
            
            PdfPCell lAlignCell1 = PrintUtils.getLefttAlignCell();
            String value = (String)persistenceObject.get(objAttributeFieldsList.get(index));
            lAlignCell1.setPhrase(new Paragraph(value,pdfTableElement.getDataFont()));
            childEntityTable.addCell(lAlignCell1);
            childEntityTable.completeRow();
        }
       
        return childEntityTable;
    }

    
    /**
     * The system properties and user settings to be set in the application context, 
     * which can be put to the common persistence object at one place
     */
    public void setCommonAttributeValues()
    {
      // Cleared first so keys from an earlier report on the shared instance do not remain.
      commonPersistenceObject.clear();
      // Keys match plain template field names. The date is the current time in the short date
      // style, and the route number comes from the offline cache preference.
      commonPersistenceObject.put("__Print__CurrentDate", PrintUtils.getTimeInStyle(new Date(), DateFormat.SHORT));
      commonPersistenceObject.put("__Print__PartyName", (String)userSettingsBean.get("PartyName"));
      commonPersistenceObject.put("__Print__PartyId", (String)userSettingsBean.get("PartyId"));
      commonPersistenceObject.put("__Print__RouteNumber", PdfReportManager.offlineCache.getPreference("__ORACO__Route_c"));
      
    }
    
}
