package oracle.apps.crm.vertical.cg.ui.utils.print;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.reports.PdfReportManager;
import oracle.apps.crm.vertical.cg.datacontrol.reports.customrelations.OrderFeatureHandler;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__OrderDSD_c.__ORACO__OrderDSD_cBean;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateUtils;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Constants;

public class PrintManager extends AppointmentDataControl   {
    
    //PDF Template Related Variables
    private Boolean printIOU =  Boolean.FALSE;
    private Boolean printContainerLegal = Boolean.FALSE;   
    
    public static final OfflineCache offlineCache;
    private static ResourceBundle genresourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");
    private static ResourceBundle attrresourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileAttrBundle");
    
    private final Class LOG_CLASS = this.getClass();
    ArrayList<String> defaultQueryNames =
        new ArrayList<String>(Arrays.asList("default"));

    static {
       
       // The cache is created once per class load and shared by all instances.
       offlineCache = new OfflineCache();
        
        Locale locale = Locale.getDefault(); 

        // Korean locale prints with the English print bundles
        if (locale.getLanguage().equals(new Locale("ko").getLanguage())) {
            genresourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobilePrintGenBundleEnglish");
            attrresourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobilePrintAttrBundleEnglish");
        }
    }

    /**
     * Prints the order using the account's PDF template when one is set, otherwise the built-in
     * layout. Any failure in the template path falls back to the built-in layout, so the user
     * still gets a printout.
     */
    public void printOrderDetails() throws DocumentException, FileNotFoundException {
       
        final String LOG_METHOD = "printOrderDetails()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // partyId must be set before the byPartyId query, since the query reads it from
        // pageFlowScope.
        String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
        
        ArrayList<String> defaultQueryNames = new ArrayList<String>(Arrays.asList("byPartyId"));
      
        fetchObjects("OrganizationDetail", defaultQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects currentAccounts = (CollectionOfPersistenceObjects)super.get("OrganizationDetail");       
      
        PersistenceObject accountPO = null;
      
        String printTemplateId =null;
        if(!CommonUtilBean.isEmpty( currentAccounts) )
            accountPO = (PersistenceObject)currentAccounts.get(0);
        if(accountPO!=null)
            printTemplateId = (String )accountPO.get("OrganizationDEO___ORACO__OrderPrintTmpl_Id_c");
        
        if(printTemplateId==null || printTemplateId.isEmpty()) {
            hardCodedPrintOrderDetails();
        }
        else {
            try {
                OrderFeatureHandler handler = new OrderFeatureHandler();
                byte[] resultantPdf = PdfReportManager.getInstance().generatePdfDocument(handler, printTemplateId);
                // Only the first signature field is filled with the order signature; any others
                // are left to processSignatures.
                List<String> signFields = PdfReportManager.getInstance().extractSignatureFields(resultantPdf);
                if(!signFields.isEmpty()) {
                    handler.processOrderSpecificSignature(signFields.get(0));
                    resultantPdf = PdfReportManager.getInstance().processSignatures(resultantPdf, printTemplateId);
                }
                PdfReportManager.getInstance().displayPdfDocument(resultantPdf, "Order");
            }
            catch(Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                hardCodedPrintOrderDetails();
            }
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Renders the order with the built-in layout. Every exception is caught and logged, so a
     * missing record or a malformed amount ends without output rather than propagating to the
     * caller.
     */
    public void hardCodedPrintOrderDetails() throws DocumentException, FileNotFoundException {
       
        final String LOG_METHOD = "hardCodedPrintOrderDetails()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CollectionOfPersistenceObjects currentOrders = null;
        CollectionOfPersistenceObjects currentOrderLines = null;
        CollectionOfPersistenceObjects distCenterColl = null;
        CollectionOfPersistenceObjects currentAccount = null;
        CollectionOfPersistenceObjects curRouteInventory = null;

        PersistenceObject accountPO = null;
        PersistenceObject distCenter = null;

        String dcName = null;
        String dcAddress = null;
        String dcPhone = null;
        String organizationName = null;
        String oCurrencyCode=null;
        String oCurrencySymbol=null;
        
        try {
            currentOrders =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");

            ArrayList<String> orderDSDQueryNames =
                new ArrayList<String>(Arrays.asList("searchByOrderNumber"));
            // The fetch replaces the collection held under this name, so the earlier reference is
            // stale and must be read again below.
            fetchObjects("__ORACO__OrderDSD_cMaster", orderDSDQueryNames, 0, 1, null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            //Refresh the local reference for the current orders
            currentOrders =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");

            // With no matching order, the method returns without printing. The finally-less return
            // skips the exit log.
            if (CommonUtilBean.isEmpty(currentOrders))
                return;

            getRouteId();
            fetchDistributeCentreObjects();
            distCenterColl =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__DistributeCentre_cDetail");
            if (!CommonUtilBean.isEmpty(distCenterColl))
                distCenter = (PersistenceObject)distCenterColl.get(0);
            // distCenter stays null when no distribution centre is found, so this throws and the
            // catch aborts the print.
            dcName = (String)distCenter.get("RecordName");
            dcAddress = (String)distCenter.get("__ORACO__Address_c");
            dcPhone = (String)distCenter.get("__ORACO__Phone_c");

            PersistenceObject currentOrder =
                (PersistenceObject)currentOrders.get(0);
            String orderId = (String)currentOrder.get("Id");
            String orderName = (String)currentOrder.get("RecordName");
            orderName = (String) __ORACO__OrderDSD_cBean.getDerivedOrderNumber(orderName);
            
            String orderAmount = (String)currentOrder.get("__ORACO__OrderAmount_c");
            oCurrencyCode=(String)currentOrder.get("CurrencyCode");
            oCurrencySymbol=PrintUtils.getCurrencySymbol(oCurrencyCode);

            // orderId must be published before the order-line fetch, which reads it to select this
            // order's lines.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderId}", orderId);

            fetchObjects("__ORACO__OrderLineDSD_cMaster", defaultQueryNames, 0,
                         499, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            
            currentOrderLines = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");

            com.itextpdf.text.pdf.PdfPTable orderTable =
                PrintUtils.getDefaultTable(1);
            com.itextpdf.text.pdf.PdfPCell headerCell =
                PrintUtils.getHeaderCell(1);
            headerCell.setPhrase(new Paragraph(dcName, PrintConstants.FONT));
            orderTable.addCell(headerCell);
            headerCell.setPhrase(new Paragraph(dcAddress, PrintConstants.FONT));
            orderTable.addCell(headerCell);
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.Phone1") + ": " +
                                               dcPhone, PrintConstants.FONT));
            orderTable.addCell(headerCell);
            orderTable.addCell(PrintUtils.getDividerCell(4));
            orderTable.addCell(PrintUtils.getspacerCell());
            String partyName= (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.PartyName}");
            headerCell.setHorizontalAlignment(com.itextpdf.text.Element.ALIGN_LEFT); 
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.SalesRep") + ": " + partyName, PrintConstants.FONT));
            orderTable.addCell(headerCell);
           
            // This overwrites the partyId set from the inventory account so the next query returns
            // the order's own account. Callers reading partyId afterwards see the order account.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", (String)currentOrder.get("__ORACO__Account_Id_c"));
            
            ArrayList<String> partyQueryNames = new ArrayList<String>(Arrays.asList("byPartyId"));
            fetchObjects("OrganizationDetail", partyQueryNames, 0, 1, null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            currentAccount = (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
            
            accountPO = (PersistenceObject)currentAccount.get(0);
            organizationName = (String)accountPO.get("PartyUniqueName");
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.Account3") + ": " + organizationName, PrintConstants.FONT));
            orderTable.addCell(headerCell);
            String orderDate ;
            // Falls back to the requested date when the creation date is null or an empty string.
            if (currentOrder.get("CreationDate") !=null && !"".equals(currentOrder.get("CreationDate")))
            {
                orderDate = (String)currentOrder.get("CreationDate");
            }
            else
            {   
                orderDate = (String)currentOrder.get("__ORACO__RequestedDate_c");
            }
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.OrderDate") + ": " + orderDate, PrintConstants.FONT));
            orderTable.addCell(headerCell);
            headerCell.setPhrase(new Paragraph("Order Number" + ": " + orderName, PrintConstants.FONT));
            orderTable.addCell(headerCell);
            orderTable.addCell(PrintUtils.getDividerCell(4));
            orderTable.addCell(PrintUtils.getspacerCell());

            
            com.itextpdf.text.pdf.PdfPTable orderLineTable = PrintUtils.getDefaultTable(3);

            //Format: | Product Name          $9999   |
            //        | Qty UOM @ $spec_price         |

            com.itextpdf.text.pdf.PdfPCell rAlignCell =
                PrintUtils.getRightAlignCell();
            com.itextpdf.text.pdf.PdfPCell orderLineDescCell =
                PrintUtils.getDescriptionCell(4);
            com.itextpdf.text.pdf.PdfPCell productCell =
                PrintUtils.getLefttAlignCell();
            // The product spans two of the three columns, leaving the third for the right-aligned
            // line total.
            productCell.setColspan(2);
            
            currentOrderLines.forEach(currentOrderLine -> {
                String currencyCode = (String)currentOrder.get("CurrencyCode");
                String currencySymbol = PrintUtils.getCurrencySymbol(currencyCode);
                productCell.setPhrase(new Paragraph((String)currentOrderLine.get("__ORACO__Product_c"), PrintConstants.FONT));
                orderLineTable.addCell(productCell);
                
                rAlignCell.setPhrase(new Paragraph(currencySymbol + ((String)currentOrderLine.get("__ORACO__TotalPrice_c")), 
                                                   PrintConstants.FONT));
                orderLineTable.addCell(rAlignCell);
                orderLineTable.completeRow();
                
                StringBuilder orderLineDesc = new StringBuilder();
                orderLineDesc.append(currentOrderLine.get("__ORACO__Quantity_c") + " ");
                orderLineDesc.append((Object) currentOrderLine.get("__ORACO__UOM_c"));
                orderLineDesc.append(" @ "); 

                String discount=(String)currentOrderLine.get("__ORACO__Discount_c");
                // The discount is a fraction that is shown as a percentage. For example, "0.125"
                // becomes 12.500, rounds HALF_UP to 12.50, and is stripped to 12.5%. Only the
                // literal "0" is skipped, so "0.00" still prints "0%".
                if (discount!=null&& !( discount.equals("0")) ) {
                    BigDecimal realDiscount = CommonConstants.BD_100.multiply(new BigDecimal(discount));
                           // stripTrailingZeros can produce exponent form, for example 10 becomes
                           // 1E+1. toPlainString below prints it as "10".
                           realDiscount = realDiscount.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
                    orderLineDesc.append(realDiscount.toPlainString() + "% ");
                    orderLineDesc.append(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Off.DiscountOff") + " ");
                }

                
                orderLineDesc.append( currencySymbol + currentOrderLine.get("__ORACO__UnitPrice_c"));           

                
                orderLineDescCell.setPhrase(new Paragraph(orderLineDesc.toString(), PrintConstants.FONT));
                
                orderLineTable.addCell(orderLineDescCell);
                orderLineTable.completeRow();
                
                orderLineTable.addCell(PrintUtils.getspacerCell());
                orderLineTable.completeRow();
            });

            orderLineTable.addCell(PrintUtils.getDividerCell(4));


            //Format: |  Sub Total:      $5000.00  |
            //        |  Tax1:             $10.00  |
            //        |  Tax2:             $10.00  |
            //        |  Order Total:    $5020.00  |

            BigDecimal orderAmountBD =
                new BigDecimal((String)currentOrder.get("__ORACO__OrderAmount_c"));
            
            // The same cell is reused for every totals row, so colspan and alignment are reset
            // before each add. The cells are copied when added, so changing them afterwards does
            // not alter rows already placed.
            orderLineDescCell.setColspan(1);
            orderLineDescCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.SubTotal1") + ": ", PrintConstants.FONT));
            orderLineTable.addCell(orderLineDescCell);
          
            orderLineDescCell.setHorizontalAlignment(com.itextpdf.text.Element.ALIGN_RIGHT);            
            orderLineDescCell.setColspan(2);
            orderLineDescCell.setPhrase(new Paragraph(oCurrencySymbol + PrintUtils.getFormattedCurrency(orderAmountBD), PrintConstants.FONT));
            orderLineTable.addCell(orderLineDescCell);
            orderLineTable.completeRow();
            
            //----Get Tax1 to Tax10 values
            for (int i=1; i<=10; i++) {
                String taxCode=(String)currentOrder.get("__ORACO__Tax"+i+"Code_c");
                if(!StringUtils.isEmpty(taxCode)) {
                    String taxValue =fetchTaxCodeValues(taxCode);
                    BigDecimal tax = new BigDecimal((String)currentOrder.get("__ORACO__Tax" + i + "_c"));
                    orderLineDescCell.setHorizontalAlignment(com.itextpdf.text.Element.ALIGN_LEFT);
                    orderLineDescCell.setColspan(1);
                    orderLineDescCell.setPhrase(new Paragraph(taxValue + ": ", PrintConstants.FONT));
                    orderLineTable.addCell(orderLineDescCell);
                   
                    orderLineDescCell.setHorizontalAlignment(com.itextpdf.text.Element.ALIGN_RIGHT);            
                    orderLineDescCell.setColspan(2);
                    orderLineDescCell.setPhrase(new Paragraph(
                            oCurrencySymbol +
                            PrintUtils.getFormattedCurrency(tax)
                            , PrintConstants.FONT));                    
                    orderLineTable.addCell(orderLineDescCell);
                    orderLineTable.completeRow();
                }
            }

            BigDecimal orderAmountWithTaxBD =
                new BigDecimal((String)currentOrder.get("__ORACO__TotalOrderAmountWithTax_c"));
            orderLineDescCell.setHorizontalAlignment(com.itextpdf.text.Element.ALIGN_LEFT);
            orderLineDescCell.setColspan(1);
            orderLineDescCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,                                                                                    "Header.Total.OrderTotal") + ": ", PrintConstants.FONT));
            orderLineTable.addCell(orderLineDescCell);
            
            orderLineDescCell.setHorizontalAlignment(com.itextpdf.text.Element.ALIGN_RIGHT);            
            orderLineDescCell.setColspan(2);
            orderLineDescCell.setPhrase(new Paragraph(oCurrencySymbol + PrintUtils.getFormattedCurrency(orderAmountWithTaxBD),
                                                      PrintConstants.FONT));
            orderLineTable.addCell(orderLineDescCell);
            orderLineTable.completeRow();
            orderLineTable.addCell(PrintUtils.getDividerCell(4));
            orderLineTable.addCell(PrintUtils.getspacerCell());
            orderLineTable.completeRow();
            
            //Read the route to find the signature attachment
            fetchObjects("__ORACO__Route_cMaster", defaultQueryNames, 0,499, "default", 
            		TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            curRouteInventory =(CollectionOfPersistenceObjects)super.get("__ORACO__Route_cMaster");
            PersistenceObject routePO = (PersistenceObject)curRouteInventory.get(0);
            
            // The signature attachment is matched by its Title against the derived order number.
            PersistenceObject attachmentPO = fetchChildObject(routePO,"Attachment", orderName, "Title");            
            
            PdfPTable signTable = generateSignatureTable(attachmentPO);
            PrintUtils.generateAndPrintPDF(
                    "Order_" +orderName+".pdf",
                    orderTable, orderLineTable, signTable);
        }
        catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Builds the signature block from a route attachment whose Description carries the manager and
     * whose Title carries a yyyy-MM-dd date. A null attachment yields an empty table, and any
     * failure returns whatever rows were added before it.
     */
    public PdfPTable generateSignatureTable(PersistenceObject attachmentPO) {
      
      PdfPTable signTable =null; 
      
      Image image = null;
            try {
                signTable = new PdfPTable(1);
                signTable.setTotalWidth(144);
                signTable.getDefaultCell().setBorderWidth(0);
                signTable.setWidthPercentage(90);
                if(attachmentPO == null) {
                    return signTable;
                }
                PdfPCell signCell = new PdfPCell();
                signCell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
                signCell.setBorderWidth(0);
                signCell.setUseAscender(true);
                signCell.setUseDescender(true);
                signCell.setPadding(0);

                String manager = PrintUtils.getManagerFromAttachDesc((String)attachmentPO.get("Description"));
                String signDate = PrintUtils.getDateFromAttachTitle((String)attachmentPO.get("Title"));
                String signBase64 = (String)attachmentPO.get("FileContents");
                
                // The second "$$" segment names the stored file that holds the Base64 image
                final String[] payloadSegments = signBase64.split(Pattern.quote("$$"));
                // The file holds Base64 text, not raw image bytes, which is why its bytes are
                // decoded before building the Image.
                byte[] encoded = Files.readAllBytes(resolveAttachmentPath(payloadSegments[1]));
                         
                // A decode or image failure only leaves image null, and the text rows are still
                // added. The later addElement(null) may then fail, and the outer catch returns the
                // table as built so far.
                try {

                    byte[] decoded = null;
                    
                        decoded = Base64.getDecoder().decode(encoded);
                    
                    image = Image.getInstance(decoded);

                } catch (Exception e) {
                    e.printStackTrace();
                   }

                signCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                               "OLabel.StoreManager") + ": " +
                                                 manager, PrintConstants.FONT));
                signTable.addCell(signCell);
                // The title date must be in yyyy-MM-dd form; it is reformatted into the user's
                // configured date format for display.
                signDate =
                        DateUtils.convertDateString(signDate, "yyyy-MM-dd", CommonUtilBean.getUserDateFormat());
                signCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                               "OLabel.SignedDate") + ": " +
                                                 signDate, PrintConstants.FONT));
                signTable.addCell(signCell);
                signTable.addCell(PrintUtils.getspacerCell());
                // Clearing the phrase before addElement switches the reused cell from text mode to
                // composite mode, so the previous date text is not carried into the image cell.
                signCell.setPhrase(null);
                signCell.addElement(image);
                signTable.addCell(signCell);
            } catch (Exception e) {
                e.printStackTrace();
                }
            
        return signTable;
    }
  
  /**
   * Builds the signature block from values passed in, with the caller supplying the label (title)
   * rather than the resource bundle. Errors are logged and the partly built table is returned.
   */
  public PdfPTable generateSignatureTable(String name, String title, String signBase64, Date signDate) {
      final String LOG_METHOD = "generateSignatureTable()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      PdfPTable signTable =null;
      
      Image image = null;
            try {
                signTable = new PdfPTable(1);
                signTable.setTotalWidth(144);
                signTable.getDefaultCell().setBorderWidth(0);
                signTable.setWidthPercentage(90);
                // An empty or null signature still returns a sized, borderless one-column table,
                // so the document layout gets a table either way.
                if(signBase64 == null || signBase64.isEmpty()) {
                    return signTable;
                }
                PdfPCell signCell = new PdfPCell();
                signCell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
                signCell.setBorderWidth(0);
                signCell.setUseAscender(true);
                signCell.setUseDescender(true);
                signCell.setPadding(0);

                // A data-URI prefix is stripped because the Base64 decoder rejects the ':', ';'
                // and ',' characters. Only this exact PNG prefix is handled. indexOf accepts the
                // prefix anywhere, but substring always cuts the first prefix-length characters,
                // so the prefix is expected at the start.
                if(signBase64.indexOf("data:image/png;base64,")!=-1) {
                    signBase64=signBase64.substring("data:image/png;base64,".length());
                }
                
             
                try {

                    byte[] decoded = null;
                    
                        decoded = Base64.getDecoder().decode(signBase64);
                    
                    image = Image.getInstance(decoded);

                } catch (Exception e) {
                    e.printStackTrace();
                   }

                signCell.setPhrase(new Paragraph(title + ": " +
                                                 name, PrintConstants.FONT));
                signTable.addCell(signCell);
                String signDateStr= PrintUtils.getDateInStyle(signDate, DateFormat.SHORT);                                  
                signCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                               "OLabel.SignedDate") + ": " +
                                                 signDateStr, PrintConstants.FONT));
                signTable.addCell(signCell);
                signTable.addCell(PrintUtils.getspacerCell());
                signCell.setPhrase(null);
                signCell.addElement(image);
                signTable.addCell(signCell);
            } catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                }
            
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return signTable;
  }
  
    /**
     * Resolves a stored attachment file name against Constants.ATTACHMENT_DIRECTORY and refuses
     * any result that escapes it. Both paths are made absolute and normalized before the prefix
     * test, so a name such as "../x" collapses to a path outside the base and is rejected with an
     * IOException instead of being read.
     */
    private static Path resolveAttachmentPath(String fileName) throws IOException {
        Path baseDir = Paths.get(Constants.ATTACHMENT_DIRECTORY).toAbsolutePath().normalize();
        // The name is appended to the directory by plain string concatenation, not Path.resolve,
        // so this relies on ATTACHMENT_DIRECTORY ending in a separator. The startsWith check
        // compares path elements, not characters, so a sibling directory sharing the base's name
        // prefix does not pass.
        Path file = Paths.get(Constants.ATTACHMENT_DIRECTORY + fileName).toAbsolutePath().normalize();
        if (!file.startsWith(baseDir)) {
            throw new IOException("Attachment file is outside the attachment directory: " + fileName);
        }
        return file;
    }

    /**
     * This is an action-listener overload that only logs. Printing happens through the no-argument
     * method.
     */
    public void printOrderDetails(ActionEvent actionEvent) {
        CommonLoggingUtils.logSevere(LOG_CLASS, "printOrderDetails(ActionEvent actionEvent)", "This over loaded method should never get invoked unless there is a bug. The no arg method should have been invoked...");
    }

    public void printInvoice() throws DocumentException, FileNotFoundException {
      printInvoice(null);
    }

    
}
