package oracle.apps.crm.vertical.cg.datacontrol;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfImage;
import com.itextpdf.text.pdf.PdfIndirectObject;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.print.PrintConstants;
import oracle.apps.crm.vertical.cg.ui.utils.print.PrintUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

public class CGBaseDataControl extends BaseMobileDataControl {
    /**
     * Taken from the runtime class, so a subclass logs under its own name rather than this one.
     */
    private final Class          LOG_CLASS       = this.getClass();
    
    /**
     * Builds the contract print PDF from the picked print template and sends it to the printer.
     */
    public void fetchPrintRecords() {
        final String LOG_METHOD = "fetchChildObject()";

        // Entry and exit are logged under LOG_METHOD, except when the method returns early because
        // there is no contract record.
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,
                LOG_METHOD);

        String srcMaster = null;
        String srcObjects = null;
        String pdfCover = PrintConstants.DEST+"/pdfCover.pdf";
        String pdfChild = PrintConstants.DEST+"/pdfChild.pdf";
        String pdfNoHeader = PrintConstants.DEST+"/pdfNoHeader.pdf";
        String finalPdf = PrintConstants.DEST+"/finalPdf.pdf";
        String printFileName = "finalPdf.pdf";
        String footer = null;
        String header  = null;
        
        CommonUtilBean utilBean = new CommonUtilBean();
          
        try {
            ArrayList<String> pickerIdQueryNames = new ArrayList<String>();
            pickerIdQueryNames.add("queryById");
            // Nothing is built or printed unless a template has been picked. A null or empty id
            // skips everything.
            String pickerId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.pickedId}");
            
            if(pickerId != null && !pickerId.isEmpty())
            {
                // The picked id is stored as printTemplateId before the template fetch below.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.printTemplateId}", pickerId);
                
                // This fetches a range of 0 to 1, meaning a single template detail record.
                fetchObjects("__ORACO__CGContractPrintTpt_cDetail", 
                          pickerIdQueryNames,
                          0, 1, "default", 
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                          
                CollectionOfPersistenceObjects contractTemplateCollection = 
                (CollectionOfPersistenceObjects) super.get("__ORACO__CGContractPrintTpt_cDetail");
            
                // This assumes the fetch returned at least one template. If it did not, get(0)
                // throws and the outer catch logs it.
                PersistenceObject contractTemplatePO = (PersistenceObject) contractTemplateCollection.get(0);

                //Get all attachments by title : printMaster, printObject,header,Footer
                PersistenceObject contractPrintTmpltPO = fetchChildObject(contractTemplatePO, "Attachment", "Template.pdf", "Title");
                fetchChildObject(contractTemplatePO, "Attachment", "PrintTemplateObjects.pdf", "Title");   
                PersistenceObject HeaderPO = fetchChildObject(contractTemplatePO, "Attachment", "Header.png", "Title"); 
                PersistenceObject FooterPO = fetchChildObject(contractTemplatePO, "Attachment", "Footer.png", "Title"); 
                
                // If the template attachment is missing, srcMaster stays null and the reader below
                // fails. The outer catch handles this, so nothing is printed.
                if(contractPrintTmpltPO != null)
                    srcMaster = (String)contractPrintTmpltPO.get("FileContents");
                    
                 if(contractPrintTmpltPO != null)
                    srcObjects = (String)contractPrintTmpltPO.get("FileContents");
                   
                // Without a Header.png attachment, no header image is stamped.
                if (HeaderPO != null) {
                    header = (String)HeaderPO.get("FileContents"); 
                }
                              
                // Without a Footer.png attachment, no footer image is stamped.
                if(FooterPO != null) {
                    footer = (String)FooterPO.get("FileContents");
                }
        
                // Get collection from contract object.
                CollectionOfPersistenceObjects mainCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__CGContract_cDetail");
                
                // Parse and extract fields from PDF file(srcObjects) retrieved from an attachments
                PdfReader pdfReaderMaster = new PdfReader(srcMaster);
                PdfStamper pdfStamperMaster = new PdfStamper(pdfReaderMaster, new FileOutputStream(pdfCover));
                // The media box of page 1 is used as the page size for the child document.
                Rectangle pageSize = pdfReaderMaster.getBoxSize(1, "media");
                AcroFields formMaster = pdfStamperMaster.getAcroFields();
                PdfReader pdfReaderObjects = new PdfReader(srcObjects);
                PdfStamper pdfStamperObjects = new PdfStamper(pdfReaderObjects, new FileOutputStream(pdfCover));
                AcroFields formObjects = pdfStamperObjects.getAcroFields();
                
                Map<String, CollectionOfPersistenceObjects> printMap = new HashMap<String, CollectionOfPersistenceObjects>();
                
                
                try {
                    
                    
                    // Create a map of objects from pdf object form.
                    // Find out which objects needs to be fetched from different collection and what are given field needs to be shown in tabular format from PrintObject(AcroFields)
                    
                    Map<String, AcroFields.Item> pdfFieldsMaster = formMaster.getFields();
                    Map<String, AcroFields.Item> pdfFieldsObjects = formObjects.getFields();
                    
                    Map<String, List<String>> tableMap = new HashMap<String, List<String>>();
                    

                    for (Map.Entry<String, AcroFields.Item> field : pdfFieldsObjects.entrySet()) { 
                        int seperatorIndex = field.getKey().indexOf('.');
                        
                        // A field name with no dot, or one that starts with a dot, is put under
                        // the contract object, for example "Name" goes to __ORACO__CGContract_c. A
                        // name like "__ORACO__Benefit_c.Amount" is split at the first dot into the
                        // object key "__ORACO__Benefit_c" and the field "Amount".
                        if (seperatorIndex <= 0) {
                            List<String> objFields = tableMap.get("__ORACO__CGContract_c");
                            
                            //Check if the Map already contains the object. If, does add child api to value
                            if (objFields != null && objFields.size() > 0) {
                                objFields.add(field.getKey());
                            } else {
                                List<String> objFieldsList = new ArrayList<String>();
                                objFieldsList.add(field.getKey());
                                tableMap.put("__ORACO__CGContract_c", objFieldsList);
                            }
                            
                        } else {                            
                            String objApiName = field.getKey().substring(0, seperatorIndex);
                            List<String> objFields = tableMap.get(objApiName);
                            
                            //Check if the Map already contains the object. If, does add child api to value
                            if (objFields != null && objFields.size() > 0) {
                                objFields.add(field.getKey().substring(seperatorIndex + 1, field.getKey().length()));
                            } else {
                                List<String> objFieldsList = new ArrayList<String>();
                                objFieldsList.add(field.getKey().substring(seperatorIndex + 1, field.getKey().length()));
                                tableMap.put(objApiName, objFieldsList);
                            }                        
                        }                    
                    }
                    
                    // Table map contains object & fields which has to be extracted and how it has to be built.
                    // Logic below build table object/record.
                    ArrayList<String> queryNames = new ArrayList<String>();
                    queryNames.add("default");
                    // The contract id comes from itemKey and is stored as contractId before the
                    // contract fetch.
                    String contractId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractId}", contractId);
                    // Fetches use a range of 0 to 499, so any records beyond that range are not
                    // printed.
                    fetchObjects("__ORACO__CGContract_cCanonical", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    CollectionOfPersistenceObjects contractCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__CGContract_cCanonical");
                    
                    // If there is no contract record, this returns before the stampers are closed.
                    // Nothing is printed, and the exit log line is not written.
                    if(CommonUtilBean.isEmpty(contractCollection))
                        return;
                    
                    // Fill out contract detail form.
                    PersistenceObject mContractDetailPO = (PersistenceObject) contractCollection.get(0);
                    printMap.put("__ORACO__CGContract_c", contractCollection);
                    
                    
                    for (Map.Entry<String, AcroFields.Item> field : pdfFieldsMaster.entrySet()) {
                        // Only master form fields prefixed with the contract object name are
                        // filled. All other fields are left as they are in the template.
                        if (field != null && field.getKey().startsWith("__ORACO__CGContract_c")) {
                            // The object prefix and the character after it are stripped to get the
                            // record attribute, for example "__ORACO__CGContract_c.Name" becomes
                            // "Name". The value is cast to String, so a non-string attribute
                            // throws, and the inner catch logs it.
                            formMaster.setField(field.getKey(),
                                                (String) mContractDetailPO.get(field.getKey().replaceFirst("__ORACO__CGContract_c.", "")));
                        }
                    }
                    
                    // The cover file is only complete once its stamper is closed. It must close
                    // before pdfCover is read again for merging.
                    pdfStamperMaster.close();
                    pdfReaderMaster.close();
                    
                    try {
                        // Child tables are built only when the objects form names two or more
                        // objects. With one key or none, the output is the filled cover page
                        // alone.
                        if (tableMap != null && tableMap.size() > 1) {
                            // step 1
                            Document document = new Document();
                            // step 2
                            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(pdfChild));
                            // Child pages take the media box of the template's first page, so they
                            // match the cover pages in the merged file.
                            writer.setPageSize(pageSize);
                            // The 150pt top and bottom margins keep table content clear of the
                            // 100pt header and footer images stamped on every page later.
                            document.setMargins(10, 10, 150, 150);
                            // step 3
                            document.open();
                            // step 4
                            document.newPage();
                            // Each font starts as blue and is then recolored. The last color set
                            // is the one used.
                            Font headerFont = FontFactory.getFont(FontFactory.TIMES_BOLD, 12, Font.NORMAL, new BaseColor(0, 0, 255));
                            headerFont.setColor(BaseColor.WHITE);
                            
                            
                            Font subHeaderFont = FontFactory.getFont(FontFactory.TIMES_BOLD, 10, Font.NORMAL, new BaseColor(0, 0, 255));
                            subHeaderFont.setColor(BaseColor.WHITE);
                            
                            
                            Font dataHeader = FontFactory.getFont(FontFactory.TIMES, 10, Font.NORMAL, new BaseColor(0, 0, 255));
                            dataHeader.setColor(BaseColor.BLACK);
                            
                            
                            Font dataFont = FontFactory.getFont(FontFactory.TIMES, 8, Font.NORMAL, new BaseColor(0, 0, 255));
                            dataFont.setColor(BaseColor.BLACK);
                        
                            if (tableMap.containsKey("__ORACO__Benefit_c")) {
                                
                                List<String> objFieldsList = tableMap.get("__ORACO__Benefit_c");
                                if (objFieldsList != null && objFieldsList.size() > 0) {
                                    fetchObjects("__ORACO__Benefit_cCanonical", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                                    CollectionOfPersistenceObjects benefitCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__Benefit_cCanonical");
                                    
                                    for (PersistenceObject benefitPO : benefitCollection) {
                                        // Each benefit gets its own table. The column count equals
                                        // the number of benefit fields in the objects form, and
                                        // the title cell spans all of them.
                                        PdfPTable benTable = new PdfPTable(objFieldsList.size());  
                                        benTable.setWidthPercentage(100);        
                                        benTable.setSpacingAfter(10);
                                        benTable.setSpacingBefore(10);
                                        
                                        // The title cell carries the object label and spans every
                                        // column.
                                        PdfPCell benHeadercell = new PdfPCell(new Phrase("Benefit", headerFont));  
                                        benHeadercell.setBackgroundColor(BaseColor.DARK_GRAY);  
                                        benHeadercell.setHorizontalAlignment(Element.ALIGN_CENTER);  
                                        benHeadercell.setColspan(objFieldsList.size());
                                        benTable.addCell(benHeadercell); 
                                        
                                        for(String fieldName: objFieldsList) {
                                          // Label cells have a light gray background, and value
                                          // cells below use the plain cell style.
                                          PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
                                          lAlignCell.setBackgroundColor(BaseColor.LIGHT_GRAY);
                                          lAlignCell.setPhrase(new Paragraph(utilBean.getLabel("__ORACO__Benefit_c", fieldName), dataHeader));
                                          benTable.addCell(lAlignCell);
                                        }    
                                        // completeRow pads a short row with empty cells, so the
                                        // label row and the value row always have full width.
                                        benTable.completeRow();
                                        for(String fieldName: objFieldsList) {
                                          PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
                                          lAlignCell.setPhrase(new Paragraph((String)benefitPO.get(fieldName) , dataFont));
                                          benTable.addCell(lAlignCell);
                                        }    
                                        benTable.completeRow();
                                        document.add(benTable);
                                        
                                          // The product, condition and schedule sections print
                                          // only if the objects form names those objects.
                                          if (tableMap.containsKey("__ORACO__ProductBenefit_c")) {
                                            List<String> conditionFieldsList = tableMap.get("__ORACO__ProductBenefit_c");
                                            if (objFieldsList != null && objFieldsList.size() > 0) {
                                              // The child fetch that follows runs after benefitId
                                              // holds this benefit's Id, and it is set again
                                              // before each child section.
                                              AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}", (String)benefitPO.get("Id"));
                                              fetchObjects("__ORACO__ProductBenefit_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                                              CollectionOfPersistenceObjects conditionCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ProductBenefit_cMaster");
                                              if(conditionCollection != null && conditionCollection.size() > 0) {
                                                PdfPTable condTable = new PdfPTable(conditionFieldsList.size());  
                                                // The first row, the section title, is repeated at
                                                // the top of each page when the table breaks across
                                                // pages.
                                                condTable.setHeaderRows(1);
                                                condTable.setWidthPercentage(98);        
                                                condTable.setSpacingAfter(10);
                                                condTable.setSpacingBefore(10);
                                                condTable.setHorizontalAlignment(Element.ALIGN_RIGHT);
                                                
                                                PdfPCell condHeadercell = new PdfPCell(new Phrase("Products", subHeaderFont));  
                                                condHeadercell.setBackgroundColor(BaseColor.DARK_GRAY);  
                                                condHeadercell.setHorizontalAlignment(Element.ALIGN_CENTER);  
                                                condHeadercell.setColspan(conditionFieldsList.size());
                                                condTable.addCell(condHeadercell); 
                                                
                                                for(String fieldName: conditionFieldsList) {
                                                  PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
                                                  lAlignCell.setBackgroundColor(BaseColor.LIGHT_GRAY);
                                                  lAlignCell.setPhrase(new Paragraph(utilBean.getLabel("products", fieldName), dataHeader));
                                                  condTable.addCell(lAlignCell);
                                                }    
                                                condTable.completeRow();
                                                for(PersistenceObject conditionPO : conditionCollection) {
                                                    String productId = (String)conditionPO.get("Product_Id___ORACO__Tgt_ProductTo__ORACO__ProductBenefit_c");
                                                    // Product lines with no product Id add no row.
                                                    if(null != productId && !productId.isEmpty()) {
                                                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryItemId}", productId);
                                                        fetchObjects("productsCanonical", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                                                        CollectionOfPersistenceObjects contractAccountCollection = (CollectionOfPersistenceObjects) super.get("productsCanonical");
                                                    
                                                        // If the product lookup returns nothing, no row is
                                                        // added for that line.
                                                        if(contractAccountCollection != null && contractAccountCollection.size() > 0) {
                                                          // The product's Name and ItemNumber are copied onto
                                                          // the product benefit record. The cells below still
                                                          // read from the product record itself.
                                                          conditionPO.putXXX("Name", ((PersistenceObject)contractAccountCollection.get(0)).get("Name")); 
                                                          conditionPO.putXXX("ItemNumber", ((PersistenceObject)contractAccountCollection.get(0)).get("ItemNumber")); 
                                                          PersistenceObject product = (PersistenceObject) contractAccountCollection.get(0);
                                                          for(String fieldName: conditionFieldsList) {
                                                            PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
                                                            lAlignCell.setPhrase(new Paragraph((String)product.get(fieldName) , dataFont));
                                                            condTable.addCell(lAlignCell);
                                                          }    
                                                          condTable.completeRow();
                                                        }
                                                    }    
                                                }
                                                // The Products table is added right after the
                                                // benefit table it belongs to, so it appears nested
                                                // under that benefit.
                                                document.add(condTable);
                                              }
                                            }
                                          }
                                          
                                          if (tableMap.containsKey("__ORACO__Condition_c")) {
                                            List<String> conditionFieldsList = tableMap.get("__ORACO__Condition_c");
                                            if (objFieldsList != null && objFieldsList.size() > 0) {
                                                AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}", (String)benefitPO.get("Id"));
                                                fetchObjects("__ORACO__Condition_cCanonical", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                                                CollectionOfPersistenceObjects conditionCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__Condition_cCanonical");
                                                // A child section with no records adds no table, not
                                                // even its title.
                                                if(conditionCollection != null && conditionCollection.size() > 0) {
                                                    PdfPTable condTable = new PdfPTable(conditionFieldsList.size());  
                                                    condTable.setHeaderRows(1);
                                                    condTable.setWidthPercentage(98);        
                                                    condTable.setSpacingAfter(10);
                                                    condTable.setSpacingBefore(10);
                                                    condTable.setHorizontalAlignment(Element.ALIGN_RIGHT);
                                                    
                                                    PdfPCell condHeadercell = new PdfPCell(new Phrase("Condition", subHeaderFont));  
                                                    condHeadercell.setBackgroundColor(BaseColor.DARK_GRAY);  
                                                    condHeadercell.setHorizontalAlignment(Element.ALIGN_CENTER);  
                                                    condHeadercell.setColspan(conditionFieldsList.size());
                                                    condTable.addCell(condHeadercell); 
                                                    
                                                    for(String fieldName: conditionFieldsList) {
                                                      PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
                                                      lAlignCell.setBackgroundColor(BaseColor.LIGHT_GRAY);
                                                      lAlignCell.setPhrase(new Paragraph(utilBean.getLabel("__ORACO__Condition_c", fieldName), dataHeader));
                                                      condTable.addCell(lAlignCell);
                                                    }    
                                                    condTable.completeRow();
                                                    // Each row of the record collection becomes one
                                                    // table row, with cells in the order the fields were
                                                    // read from the objects form.
                                                    for(PersistenceObject conditionPO : conditionCollection) {
                                                        for(String fieldName: conditionFieldsList) {
                                                          PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
                                                          lAlignCell.setPhrase(new Paragraph((String)conditionPO.get(fieldName) , dataFont));
                                                          condTable.addCell(lAlignCell);
                                                        }
                                                        condTable.completeRow();
                                                    }
                                                    document.add(condTable);
                                                }
                                            }
                                          }
                                          
                                          if (tableMap.containsKey("__ORACO__ManualAccrualSched_c")) {
                                            List<String> conditionFieldsList = tableMap.get("__ORACO__ManualAccrualSched_c");
                                            if (objFieldsList != null && objFieldsList.size() > 0) {
                                                AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}", (String)benefitPO.get("Id"));
                                                fetchObjects("__ORACO__ManualAccrualSched_cCanonical", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                                                CollectionOfPersistenceObjects conditionCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ManualAccrualSched_cCanonical");
                                                if(conditionCollection != null && conditionCollection.size() > 0) {
                                                  PdfPTable condTable = new PdfPTable(conditionFieldsList.size());  
                                                  condTable.setHeaderRows(1);
                                                  condTable.setWidthPercentage(98);        
                                                  condTable.setSpacingAfter(10);
                                                  condTable.setSpacingBefore(10);
                                                  condTable.setHorizontalAlignment(Element.ALIGN_RIGHT);
                                                  
                                                  // This is the same table layout as the conditions
                                                  // above, filled from the manual accrual schedule
                                                  // records.
                                                  PdfPCell condHeadercell = new PdfPCell(new Phrase("Distribution Schedule", subHeaderFont));  
                                                  condHeadercell.setBackgroundColor(BaseColor.DARK_GRAY);  
                                                  condHeadercell.setHorizontalAlignment(Element.ALIGN_CENTER);  
                                                  condHeadercell.setColspan(conditionFieldsList.size());
                                                  condTable.addCell(condHeadercell); 
                                                  
                                                  for(String fieldName: conditionFieldsList) {
                                                    PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
                                                    lAlignCell.setBackgroundColor(BaseColor.LIGHT_GRAY);
                                                    lAlignCell.setPhrase(new Paragraph(utilBean.getLabel("__ORACO__ManualAccrualSched_c", fieldName), dataHeader));
                                                    condTable.addCell(lAlignCell);
                                                  }    
                                                  condTable.completeRow();
                                                  for(PersistenceObject conditionPO : conditionCollection) {
                                                      for(String fieldName: conditionFieldsList) {
                                                        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
                                                        lAlignCell.setPhrase(new Paragraph((String)conditionPO.get(fieldName) , dataFont));
                                                        condTable.addCell(lAlignCell);
                                                      }
                                                      condTable.completeRow();
                                                  }
                                                  document.add(condTable);
                                                }
                                            }
                                          }
                                    }
                                }
                            }
                            
                            if (tableMap.containsKey("__ORACO__Term_c")) {
                                
                                List<String> objFieldsList = tableMap.get("__ORACO__Term_c");
                                if (objFieldsList != null && objFieldsList.size() > 0) {
                                // fetch CGContract term lines
                                    fetchObjects("__ORACO__Term_cCanonical", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                                    CollectionOfPersistenceObjects benefitCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__Term_cCanonical");
                                    // With no term records, no Terms table is added. If benefits
                                    // were not printed either, the child document may contain only
                                    // the blank page opened above.
                                    if (benefitCollection != null && benefitCollection.size() > 0) {
                                        PdfPTable benTable = new PdfPTable(objFieldsList.size());  
                                        benTable.setWidthPercentage(100);        
                                        benTable.setSpacingAfter(10);
                                        benTable.setSpacingBefore(10);
                                        
                                        PdfPCell benHeadercell = new PdfPCell(new Phrase("Terms", headerFont));  
                                        benHeadercell.setBackgroundColor(BaseColor.DARK_GRAY);  
                                        benHeadercell.setHorizontalAlignment(Element.ALIGN_CENTER);  
                                        benHeadercell.setColspan(objFieldsList.size());
                                        benTable.addCell(benHeadercell); 
                                        
                                        // All terms share one table, but the label row is written
                                        // again before each term's value row.
                                        for (PersistenceObject benefitPO : benefitCollection) {
                                        
                                        for(String fieldName: objFieldsList) {
                                          PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
                                          lAlignCell.setBackgroundColor(BaseColor.LIGHT_GRAY);
                                          lAlignCell.setPhrase(new Paragraph(utilBean.getLabel("__ORACO__Term_c", fieldName), dataHeader));
                                          benTable.addCell(lAlignCell);
                                        }    
                                        benTable.completeRow();
                                        for(String fieldName: objFieldsList) {
                                          PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
                                          lAlignCell.setPhrase(new Paragraph((String)benefitPO.get(fieldName) , dataFont));
                                          benTable.addCell(lAlignCell);
                                        }
                                        benTable.completeRow();
                                            }
                                        // The Terms table is added after all benefit sections, so
                                        // terms always follow benefits in the output.
                                        document.add(benTable);
                                        
                                    }
                                }
                            }
                            // Closing writes pdfChild to disk. It has to come before pdfChild is
                            // opened for the merge.
                            document.close();
                            
                            PdfReader coverPageReader = new PdfReader(pdfCover);
                            PdfReader childPageReader = new PdfReader(pdfChild);
                            
                            Document document1 = new Document();
                            PdfCopy mergerPdf = new PdfCopy(document1, new FileOutputStream(pdfNoHeader)); 
                            // The document must be open before pages can be copied into it.
                            document1.open();
                            // Cover pages come first, then the child tables, in the order they are
                            // added here.
                            mergerPdf.addDocument(coverPageReader); 
                            mergerPdf.addDocument(childPageReader); 
                            document1.close();
                            // Readers are closed after the merged document is closed, so their
                            // pages have already been written.
                            coverPageReader.close();
                            childPageReader.close();
                        
                        } else  {
                          // Without child tables, the cover is still copied to pdfNoHeader, so the
                          // stamping step below always reads the same file name.
                          PdfReader coverPageReader = new PdfReader(pdfCover);
                            
                          Document docuWithoutHeader = new Document();
                          PdfCopy mergerPdf = new PdfCopy(docuWithoutHeader, new FileOutputStream(pdfNoHeader)); 
                          docuWithoutHeader.open();
                          mergerPdf.addDocument(coverPageReader); 
                          docuWithoutHeader.close();
                          coverPageReader.close();
                        }
                        
                    } catch (Exception exc) {
                        // Errors while building or merging tables are logged here. The method
                        // still goes on to stamp and print from pdfNoHeader.
                        CommonLoggingUtils.logException(LOG_CLASS,
                                LOG_METHOD,
                                exc);
                    }    
                    
                    
                } catch (Exception exc) {
                    // Errors while reading the forms or filling the cover are logged here, and the
                    // method still moves on to the stamping step.
                    CommonLoggingUtils.logException(LOG_CLASS,
                            LOG_METHOD,
                            exc);
                }

                // This runs even when the inner blocks logged an exception. It reads whatever
                // pdfNoHeader holds at this point, and if the file cannot be opened, the outer
                // catch logs the error and nothing is printed.
                PdfReader pdfReader1 = new PdfReader(pdfNoHeader);
                PdfStamper pdfStamper1 = new PdfStamper(pdfReader1, new FileOutputStream(finalPdf));
                // Image size and position come from the first page's media box and are used for
                // every page.
                Rectangle rect1 = pdfReader1.getBoxSize(1, "media");
                Image imagefooter = null;
                Image imageheader = null;
                if(footer != null) {
                    imagefooter = Image.getInstance(footer); 
                    PdfImage streamf = new PdfImage(imagefooter, "", null);
                    // The image stream is added once to the file body and then referenced from
                    // each page. This way the image data is stored one time, however many pages
                    // there are.
                    streamf.put(new PdfName("ITXT_SpecialId"), new PdfName("header"));
                    PdfIndirectObject reff = pdfStamper1.getWriter().addToBody(streamf); 
                    // The image is stretched to the full page width and fixed at 100pt tall. The
                    // footer sits at y = 0, the bottom edge.
                    imagefooter.scaleAbsolute(rect1.getWidth(), 100);
                    imagefooter.setDirectReference(reff.getIndirectReference());
                    imagefooter.setAbsolutePosition(0, 0); //0 for bottom
                }
                if(header != null) {
                    imageheader = Image.getInstance(header); 
                    PdfImage streamfh = new PdfImage(imageheader, "", null);
                    streamfh.put(new PdfName("ITXT_SpecialId2"), new PdfName("footer"));
                    PdfIndirectObject reffh = pdfStamper1.getWriter().addToBody(streamfh); 
                    imageheader.scaleAbsolute(rect1.getWidth(), 100);
                    imageheader.setDirectReference(reffh.getIndirectReference());
                    // The header's bottom edge is 100pt below the page top. For example, on an
                    // 842pt-high page it is placed at y = 742, so it fills the top 100pt.
                    imageheader.setAbsolutePosition(0, rect1.getHeight() - 100); // top of the page
                }
                // Page numbers in PdfStamper start at 1. The loop runs up to and including the
                // last page.
                for (int pageNumber = 1; pageNumber <= pdfReader1.getNumberOfPages(); pageNumber++) {
                    // Images go on the over content layer, so they draw on top of the page
                    // content.
                    PdfContentByte over = pdfStamper1.getOverContent(pageNumber);
                    if(header != null)
                        over.addImage(imageheader);
                    if(footer != null)
                        over.addImage(imagefooter);
                }    
                // Closing the stamper writes finalPdf. It has to happen before the file is
                // printed.
                pdfStamper1.close();
                pdfReader1.close();
                // The file is printed by its bare name, finalPdf.pdf, the same file written to
                // DEST above.
                PrintUtils.printFile(printFileName);
            }    
        } catch (Exception exc) {
            // Any failure in setup, stamping or printing is logged, and the exit log line is still
            // written.
            CommonLoggingUtils.logException(LOG_CLASS,
                    LOG_METHOD,
                    exc);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS,
                LOG_METHOD);
    }
        
}
