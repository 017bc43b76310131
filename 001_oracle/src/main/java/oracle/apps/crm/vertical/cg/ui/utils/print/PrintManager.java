package oracle.apps.crm.vertical.cg.ui.utils.print;

import com.itextpdf.text.Chunk;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.BaseFont;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.reports.PdfPersistenceObjectHandler;
import oracle.apps.crm.vertical.cg.datacontrol.reports.PdfReportManager;
import oracle.apps.crm.vertical.cg.datacontrol.reports.customrelations.InventoryLoadHandler;
import oracle.apps.crm.vertical.cg.datacontrol.reports.customrelations.InventoryReloadHandler;
import oracle.apps.crm.vertical.cg.datacontrol.reports.customrelations.InvoiceFeatureHandler;
import oracle.apps.crm.vertical.cg.datacontrol.reports.customrelations.OrderFeatureHandler;
import oracle.apps.crm.vertical.cg.datacontrol.reports.customrelations.PaymentFeatureHandler;
import oracle.apps.crm.vertical.cg.datacontrol.reports.customrelations.RouteSettlementHandler;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__OrderDSD_c.__ORACO__OrderDSD_cBean;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateUtils;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Constants;
import oracle.apps.mobile.util.Utility;
import org.json.JSONObject;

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
                orderLineDesc.append(currentOrderLine.get("__ORACO__UOM_c"));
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

    /**
     * Loads the organization record, renders the invoice PDF from its print template and
     * falls back to the hard-coded print path when no template is set or rendering fails.
     */
    public void printInvoice(ActionEvent actionEvent) throws DocumentException, FileNotFoundException {
    final String LOG_METHOD = "printInvoice()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String accountId =
    (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
    // The byPartyId query reads pageFlowScope.partyId, so this must be set before fetchObjects
    // runs.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
    // This local list shadows the field, so the query used here is byPartyId, not default.
    ArrayList<String> defaultQueryNames =
    new ArrayList<String>(Arrays.asList("byPartyId"));
    // Only the first organization of up to 500 rows (0 to 499) is used, so the query must match
    // the account by party id set just above.
    fetchObjects("OrganizationDetail", defaultQueryNames, 0, 499, "default",
    TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    CollectionOfPersistenceObjects currentAccounts =
    (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
    PersistenceObject accountPO = null;
    String printTemplateId = null;
    if (!CommonUtilBean.isEmpty(currentAccounts)) {
    accountPO = (PersistenceObject)currentAccounts.get(0);
    }
    if (accountPO != null) {
    printTemplateId =
    (String)accountPO.get("OrganizationDEO___ORACO__InvoicePrintTmpl_Id_c");
    }
    // A null or empty template id skips PDF rendering and goes straight to the hard-coded print.
    if (printTemplateId != null && !printTemplateId.isEmpty()) {
    try {
    InvoiceFeatureHandler handler = new InvoiceFeatureHandler();
    byte[] resultantPdf =
    PdfReportManager.getInstance().generatePdfDocument(handler,
    printTemplateId);
    List<String> signFields =
    PdfReportManager.getInstance().extractSignatureFields(resultantPdf);
    // Only the first signature field drives the invoice-specific signature; a template without
    // signature fields is displayed unsigned.
    if (!signFields.isEmpty()) {
    handler.processInvoiceSpecificSignature(signFields.get(0));
    resultantPdf =
    PdfReportManager.getInstance().processSignatures(resultantPdf,
    printTemplateId);
    }
    PdfReportManager.getInstance().displayPdfDocument(resultantPdf,
    "Invoice");
    } catch (Exception e) {
    CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    // if it fails, fall back to the hard-coded print mechanism
    hardCodedPrintInvoiceDetails(null);
    }
    } else {
    hardCodedPrintInvoiceDetails(null);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * Builds the invoice PDF from the invoice in __ORACO__InvoiceDSD_cMaster and prints it. Any
     * exception inside the try is logged and ends the run with no PDF printed.
     */
    public void hardCodedPrintInvoiceDetails(ActionEvent actionEvent) throws DocumentException, FileNotFoundException {

        final String LOG_METHOD = "hardCodedPrintInvoiceDetails()";
        //Invoice Data
        String invoiceId;
        String invoiceNum;
        String legalEntityId;
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CollectionOfPersistenceObjects invoiceColl = null;
        CollectionOfPersistenceObjects currentAccounts = null;
        CollectionOfPersistenceObjects currentOrders = null;
        CollectionOfPersistenceObjects invoiceLines = null;
        CollectionOfPersistenceObjects orderLines = null;
        CollectionOfPersistenceObjects curRoute = null;
        CollectionOfPersistenceObjects primaryAddressColl = null;
        PersistenceObject invoice = null;
        PersistenceObject orderLine = null;
        PersistenceObject accountPO = null;
        PersistenceObject routePO = null;
        PersistenceObject orderPO = null;
        PersistenceObject primaryAddressPO = null;
        Map.Entry<String, String> promoTuple= null;

        List<PersistenceObject> invList = null;

        String organizationName = null;
        String territoryMgr = "";
        String orderDate = null;
        String formattedAddress = null;


        ArrayList<String> invoiceIdQuery = new ArrayList<>(Arrays.asList("invoiceIdQuery"));
        ArrayList<String> defaultQuery = new ArrayList<>(Arrays.asList("default"));
        ArrayList<String> orderLineIdQuery = new ArrayList<>(Arrays.asList("queryByLineId"));

        try {

            PdfPTable invoiceHeaderTable;

            PdfPTable invoiceLineTable;
            PdfPCell headerCell;
            PdfPCell lAlignCell;
            PdfPCell rAlignCell;

            PdfPCell productCell;
            Font font = PrintConstants.FONT;
            // This changes the size on the shared PrintConstants.FONT instance, so every later
            // Paragraph built with PrintConstants.FONT in this run is size 6.
            font.setSize(6);

            String oCurrencyCode;
            String oCurrencySymbol;

            //Invoice Header Data
            fetchObjects("__ORACO__InvoiceDSD_cMaster", invoiceIdQuery, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            // Invoice lines are fetched here, before the invoice is read. The loop further down
            // reads them back from super.get without fetching them again.
            fetchObjects("__ORACO__InvoiceLineDSD_cMaster", defaultQuery, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));


            invoiceColl = (CollectionOfPersistenceObjects) super.get("__ORACO__InvoiceDSD_cMaster");

            if(CommonUtilBean.isEmpty(invoiceColl)) {
                // Returning here skips logMethodExit, so this run has an entry log and no exit
                // log.
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Invoice Collection empty. This should never happen!");
                return;
            }
            invoice = (PersistenceObject) invoiceColl.get(0);
            invoiceId = (String) invoice.get("Id");
            invoiceNum = (String) invoice.get("RecordName");
            oCurrencyCode = (String) invoice.get("CurrencyCode");
            oCurrencySymbol = PrintUtils.getCurrencySymbol(oCurrencyCode);

            //Get Route details
            fetchObjects("__ORACO__Route_cMaster", defaultQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            curRoute = (CollectionOfPersistenceObjects) super.get("__ORACO__Route_cMaster");
            if(!CommonUtilBean.isEmpty(curRoute)) {
                routePO = (PersistenceObject)curRoute.get(0);
                territoryMgr = (String) routePO.get("__ORACO__TerritoryManager_c");
            }
            //Get user profile details
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            String partyName = (String) userSettingsBean.get("PartyName");

            //Get Organization Details
            String accountId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            // The value is set just before the OrganizationDetail fetch so that the fetch runs
            // with this account as partyId.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
            fetchObjects("OrganizationDetail", defaultQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            currentAccounts = (CollectionOfPersistenceObjects) super.get("OrganizationDetail");

            if (!CommonUtilBean.isEmpty(currentAccounts)) {
                accountPO = (PersistenceObject)currentAccounts.get(0);
                organizationName = (String) accountPO.get("PartyUniqueName");
                primaryAddressColl = (CollectionOfPersistenceObjects) accountPO.get("PrimaryAddress");

                if (!CommonUtilBean.isEmpty(currentAccounts) && !CommonUtilBean.isEmpty(primaryAddressColl)) {
                    primaryAddressPO = (PersistenceObject)primaryAddressColl.get(0);
                    formattedAddress = (String) primaryAddressPO.get("FormattedAddress");
                }
                CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD, formattedAddress);
            }

            //Retrieve order details

            String orderNumber = (String) invoice.get("__ORACO__OrderNumber_c");
            // The order number goes into page flow scope before the searchByOrderNumber fetch,
            // which takes only the first match (range 0 to 1).
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderNumber}", orderNumber);

            ArrayList<String> orderDSDQueryNames = new ArrayList<>(Arrays.asList("searchByOrderNumber"));
            fetchObjects("__ORACO__OrderDSD_cMaster", orderDSDQueryNames, 0, 1, null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            currentOrders = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderDSD_cMaster");

            if(!CommonUtilBean.isEmpty(currentOrders)) {
                orderPO = (PersistenceObject)currentOrders.get(0);
            }

            // create pdf headertable
            invoiceHeaderTable= PrintUtils.getDefaultTable(1);

            // create pdf header cells
            headerCell = PrintUtils.getHeaderCell(Element.ALIGN_CENTER);

            // iText's addCell adds a copy of the cell. That lets one headerCell be reused, with
            // only its phrase changed between rows.
            headerCell.setPhrase(new Paragraph(organizationName, PrintConstants.FONT));
            invoiceHeaderTable.addCell(headerCell);
            headerCell.setPhrase(new Paragraph(formattedAddress, PrintConstants.FONT));
            invoiceHeaderTable.addCell(headerCell);


            invoiceHeaderTable.addCell(PrintUtils.getDividerCell(invoiceHeaderTable.getNumberOfColumns()));
            headerCell = PrintUtils.getHeaderCell(Element.ALIGN_LEFT);
            String routeNum = offlineCache.getPreference("__ORACO__Route_c");
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.RouteNumber") +": "+routeNum, PrintConstants.FONT));
            invoiceHeaderTable.addCell(headerCell);
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.SalesRep")+": "+ partyName, PrintConstants.FONT));
            invoiceHeaderTable.addCell(headerCell);
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.TerritoryManager.TerritoryManagerName")+": "+ territoryMgr, PrintConstants.FONT));
            invoiceHeaderTable.addCell(headerCell);


            if(orderPO != null) {
                // The order date is the creation date when it is non-empty. Otherwise it is the
                // requested date. If neither exists, the order date row is left out.
                if(orderPO.get("CreationDate")!=null && !"".equals(orderPO.get("CreationDate"))){
                    orderDate = (String) orderPO.get("CreationDate");
                }else {
                    orderDate = (String) orderPO.get("__ORACO__RequestedDate_c");
                }
            }
            if(orderDate!=null) {
                // The stored date is read as yyyy-MM-dd and printed in the user's date format, for
                // example 2020-03-05 becomes 05/03/2020 for a dd/MM/yyyy user.
                orderDate= DateUtils.convertDateString(orderDate,"yyyy-MM-dd" ,CommonUtilBean.getUserDateFormat());
                headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.OrderDate")+": "+ orderDate, PrintConstants.FONT));
                invoiceHeaderTable.addCell(headerCell);
            }

            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.InvoiceNumber")+": "+ invoiceNum, PrintConstants.FONT));
            invoiceHeaderTable.addCell(headerCell);

            invoiceHeaderTable.addCell(PrintUtils.getDividerCell(invoiceHeaderTable.getNumberOfColumns()));

            legalEntityId =(String) invoice.get("__ORACO__LegalEntity_Id_c");

            // fall back to the default legal entity
            if (legalEntityId == null || legalEntityId.isEmpty())
            {
                legalEntityId = "-1000";
            }

            LegalEntity legalEntity = getLegalEntityDetails(legalEntityId);

            AdfmfJavaUtilities.setELValue("#{pageFlowScope.invoiceId}", invoiceId);
            //Get all invoice lines of this invoice

            invoiceLines = (CollectionOfPersistenceObjects)super.get("__ORACO__InvoiceLineDSD_cMaster");

            int totalQuan = 0;

            // Discounted lines are grouped by the pair (promotion id, promotion name). SimpleEntry
            // equality compares both parts, so the same id with two different names gives two
            // groups. HashMap order means the groups print in no fixed order.
            Map<Map.Entry<String,String>,List<PersistenceObject>> discountedInvMap = new HashMap<>();

            // create pdf lineItemstable
            //a table that has 6 columns
            invoiceLineTable= PrintUtils.getDefaultTable(6);
            rAlignCell = PrintUtils.getRightAlignCell();
            PrintUtils.getDescriptionCell(3);

            productCell = PrintUtils.getLefttAlignCell();
            productCell.setColspan(3);

            lAlignCell = PrintUtils.getLefttAlignCell();
            lAlignCell.setColspan(2);

            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.SKU.ProductStockKeepingUnit"), PrintConstants.FONT));
            invoiceLineTable.addCell(lAlignCell);

            productCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Product.ProductName4"), PrintConstants.FONT));
            invoiceLineTable.addCell(productCell);

            rAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.Total.OrderTotal"), PrintConstants.FONT));

            invoiceLineTable.addCell(rAlignCell);
            // completeRow pads the header row to the table's 6 columns.
            invoiceLineTable.completeRow();

            for (PersistenceObject invoiceLine : invoiceLines) {
                new StringBuffer();
                String currDisc = (String) invoiceLine.get("__ORACO__DiscountAmount_c");
                BigDecimal disc = new BigDecimal(0);
                if(currDisc!= null && !currDisc.isEmpty()) {
                    disc= new BigDecimal(currDisc);
                }

                // A null or non-numeric quantity throws here, which abandons the whole print
                // through the outer catch.
                totalQuan = totalQuan + Integer.valueOf((String) invoiceLine.get("__ORACO__Quantity_c"));
                // Only lines with a positive discount look up their order line to find a
                // promotion. All other lines print right away, in fetch order.
                if (disc.compareTo(CommonConstants.ZERO) > 0) {
                    String ordLineId = (String)invoiceLine.get("__ORACO__OrderLine_Id_c");
                    // The order line id must be set before each fetch. The query runs once per
                    // discounted line and keeps only the first result.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderLineId}",ordLineId);
                    fetchObjects("__ORACO__OrderLineDSD_cMaster", orderLineIdQuery,0,1,"default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    orderLines = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cMaster");

                    if( orderLines !=null  && orderLines.size() != 0) {
                        orderLine = (PersistenceObject) orderLines.get(0);
                        String promoId = (String)orderLine.get("__ORACO__Promotion_Id_c");
                        String promoName = (String) orderLine.get("__ORACO__PromotionName_c");
                        //Create key tuple
                        promoTuple = new AbstractMap.SimpleEntry<>(promoId,promoName);

                        // A discounted line without a promotion id prints in place with the other
                        // ungrouped lines. Promotion groups are printed only after all ungrouped
                        // lines.
                        if (promoId != null && !promoId.isEmpty()) {

                            if (discountedInvMap.containsKey(promoTuple)) {
                                invList = discountedInvMap.get(promoTuple);
                                invList.add(invoiceLine);
                            }
                            else {
                                invList = new ArrayList<>();
                                invList.add(invoiceLine);
                                discountedInvMap.put(promoTuple, invList);
                            }



                        } else {
                            addinvoiceLineRows(invoiceLineTable, invoiceLine);
                        }
                    }
                    else {
                        addinvoiceLineRows(invoiceLineTable, invoiceLine);
                    }

                } else {
                    addinvoiceLineRows(invoiceLineTable, invoiceLine);
                }

            }

            //Process invoices with discounts here

            Iterator invMapIter = discountedInvMap.keySet().iterator();
            while(invMapIter.hasNext()) {
                Map.Entry<String,String> entry = (Map.Entry<String,String>)invMapIter.next();
                String currPromo = entry.getValue();


                // Each group gets an empty left cell and then the promotion name under the product
                // column, followed by its lines.
                invoiceLineTable.addCell(PrintUtils.getLefttAlignCell());
                productCell.setPhrase(new Paragraph(currPromo, PrintConstants.FONT));
                invoiceLineTable.addCell(productCell);
                invoiceLineTable.completeRow();
                invoiceLineTable.addCell(PrintUtils.getspacerCell());
                invoiceLineTable.completeRow();

                List<PersistenceObject> currInvLines = discountedInvMap.get(entry);

                for (PersistenceObject currInvoice : currInvLines) {
                    addinvoiceLineRows(invoiceLineTable,currInvoice);
                }



            }
            invoiceLineTable.addCell(PrintUtils.getspacerCell());
            invoiceLineTable.completeRow();



            // A null or non-numeric subtotal throws here and no PDF is printed.
            BigDecimal subtotalDue= new BigDecimal((String) invoice.get("__ORACO__SubtotalAmount_c"));


            // The right-aligned cell widens by the product colspan (3) each time this runs, and it
            // runs twice. The subtotal and tax rows therefore use a width 3 columns wider than the
            // original, and the rows from the total quantity row on use a width 6 columns wider.
            rAlignCell.setColspan(rAlignCell.getColspan()  +productCell.getColspan());
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Subtotal1"),PrintConstants.FONT));
            invoiceLineTable.addCell(lAlignCell);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol+PrintUtils.getFormattedCurrency(subtotalDue),PrintConstants.FONT));
            invoiceLineTable.addCell(rAlignCell);
            invoiceLineTable.completeRow();
            invoiceLineTable.addCell(PrintUtils.getspacerCell());
            invoiceLineTable.completeRow();

            //putting the 10 taxes together
            for (int i=1; i<=10; i++ ) {
                String taxCode = (String) invoice.get("__ORACO__Tax"+i+"Code_c");

                //filling up the cell if the tax has a value
                if (!StringUtils.isEmpty(taxCode)) {
                    String taxValue = fetchTaxCodeValues(taxCode);


                    // If a tax code is set but its amount is null or non-numeric, this throws and
                    // the print is abandoned.
                    BigDecimal tax = new BigDecimal((String) invoice.get("__ORACO__Tax"+i+"_c"));

                    lAlignCell.setPhrase(new Paragraph(taxValue, PrintConstants.FONT));
                    invoiceLineTable.addCell(lAlignCell);
                    rAlignCell.setPhrase(new Paragraph(oCurrencySymbol + PrintUtils.getFormattedCurrency(tax), PrintConstants.FONT));
                    invoiceLineTable.addCell(rAlignCell);
                    invoiceLineTable.completeRow();
                    invoiceLineTable.addCell(PrintUtils.getspacerCell());
                    invoiceLineTable.completeRow();
                }
            }

            //Total Quantity Row
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.Total.OrderTotal")+" "+totalQuan, PrintConstants.FONT));
            invoiceLineTable.addCell(lAlignCell);

            //Full amount without discount
            BigDecimal totalDue = new BigDecimal((String) invoice.get("__ORACO__TotalAmount_c"));
            BigDecimal totalDiscounts = new BigDecimal(0);

            // If the discount is missing or unparsable, the exception is swallowed and the
            // discount stays zero, so the undiscounted amount equals the total due.
            try {
                totalDiscounts = new BigDecimal(((String) invoice.get("__ORACO__Discount_c")));
            }
            catch(Exception e){
                e.printStackTrace();
            }

            // The undiscounted amount is the total plus the discounts, for example 90.00 + 10.00 =
            // 100.00.
            BigDecimal noDiscountAmt = totalDue.add(totalDiscounts);
            noDiscountAmt.setScale(2, RoundingMode.HALF_UP);


            rAlignCell.setColspan(rAlignCell.getColspan()  +productCell.getColspan());
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol+PrintUtils.getFormattedCurrency(noDiscountAmt), PrintConstants.FONT));
            invoiceLineTable.addCell(rAlignCell);
            invoiceLineTable.completeRow();

            //Discounts Row
            invoiceLineTable.addCell(PrintUtils.getspacerCell());
            invoiceLineTable.completeRow();


            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Discounts"), PrintConstants.FONT));
            invoiceLineTable.addCell(lAlignCell);

            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol+ PrintUtils.getFormattedCurrency(totalDiscounts), PrintConstants.FONT));
            invoiceLineTable.addCell(rAlignCell);
            invoiceLineTable.completeRow();

            invoiceLineTable.addCell(PrintUtils.getspacerCell());
            invoiceLineTable.completeRow();

            //Total Due Row

            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.TotalDue")+" ", PrintConstants.FONT));
            invoiceLineTable.addCell(lAlignCell);
            // Total due is printed from the raw invoice string, not from the parsed totalDue.
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol+ PrintUtils.getFormattedCurrency((String) invoice.get("__ORACO__TotalAmount_c")), PrintConstants.FONT));
            invoiceLineTable.addCell(rAlignCell);
            invoiceLineTable.completeRow();


            invoiceLineTable.addCell(PrintUtils.getspacerCell());
            invoiceLineTable.completeRow();

            invoiceLineTable.addCell(PrintUtils.getDividerCell(invoiceLineTable.getNumberOfColumns()));
            invoiceLineTable.completeRow();

            String privacyPolicy = "";
            // get the privacy statement from Profile Options block
            String userProfileOptions = (String) userSettingsBean.get("ProfileOptions");
            if (userProfileOptions != null && userProfileOptions.contains("__ORACO__PRIVACY_POLICY")) {
                // The policy text runs from just after the key to the next semicolon, for example
                // "a;__ORACO__PRIVACY_POLICY:Text;b" gives "Text". With no semicolon after the
                // key, the text runs to the end.
                int beginIndex = userProfileOptions.indexOf("__ORACO__PRIVACY_POLICY:");
                int endIndex = userProfileOptions.indexOf(";", beginIndex);
                if (endIndex < 0) {
                    endIndex = userProfileOptions.length();
                }
                try {
                    privacyPolicy = userProfileOptions.substring(beginIndex + "__ORACO__PRIVACY_POLICY:".length(), endIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The literal text "null", in any case, counts as no policy, so no policy block is
            // printed.
            if (privacyPolicy!= null && !(privacyPolicy.equalsIgnoreCase("null")) && !privacyPolicy.isEmpty()) {

                lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.PrivacyPolicy")+ " ", PrintConstants.FONT));
                // From here on lAlignCell spans the full table width instead of 2 columns.
                lAlignCell.setColspan(invoiceLineTable.getNumberOfColumns());
                invoiceLineTable.addCell(lAlignCell);

                invoiceLineTable.completeRow();

                invoiceLineTable.addCell(PrintUtils.getDividerCell(invoiceLineTable.getNumberOfColumns()));
                invoiceLineTable.completeRow();

                // The policy uses a separate embedded Identity-H font at size 4, so it renders in
                // small print through the font at PrintConstants.fontPath.
                Font printPrivacy = FontFactory.getFont(PrintConstants.fontPath, BaseFont.IDENTITY_H, BaseFont.EMBEDDED, 4);
                lAlignCell.setPhrase(new Paragraph(privacyPolicy, printPrivacy));
                lAlignCell.setColspan(invoiceLineTable.getNumberOfColumns());
                invoiceLineTable.addCell(lAlignCell);
                invoiceLineTable.completeRow();
            }
            invoiceLineTable.addCell(PrintUtils.getspacerCell());
            invoiceLineTable.completeRow();
            invoiceLineTable.addCell(PrintUtils.getDividerCell(invoiceLineTable.getNumberOfColumns()));
            invoiceLineTable.completeRow();


            // routePO stays null when no route was fetched. The signature attachment lookup then
            // gets null as its parent.
            PersistenceObject attachmentPO = fetchChildObject(routePO, "Attachment", invoiceNum , "Title");
            PdfPTable signTable = generateSignatureTable(attachmentPO);

            // The file name comes from the invoice record name, for example "Invoice_INV-42.pdf"
            // for RecordName INV-42.
            PrintUtils.generateAndPrintPDF("Invoice_" + invoiceNum + ".pdf", invoiceHeaderTable, getLegalEntityHeaderTable(legalEntity), invoiceLineTable, signTable);

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);


    }



    /**
     * Each invoice line prints as three rows. The first holds SKU (2 columns), product (3) and
     * total; the second holds "quantity @ price" under an empty 2-column lead; the third is a
     * spacer. Currency amounts are prefixed with the symbol for the line's own CurrencyCode.
     */
    private void addinvoiceLineRows(PdfPTable invoiceLineTable, PersistenceObject invoiceLine) {

        String oCurrencyCode = (String) invoiceLine.get("CurrencyCode");

        String oCurrencySymbol = PrintUtils.getCurrencySymbol(oCurrencyCode);

        StringBuffer lineDesc = new StringBuffer();

        PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
        PdfPCell invoiceLineDescCell = PrintUtils.getDescriptionCell(3);
        PdfPCell productCell = PrintUtils.getLefttAlignCell();
        productCell.setColspan(3);
        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        lAlignCell.setColspan(2);
        lAlignCell.setPhrase(new Paragraph((String) invoiceLine.get("__ORACO__SKU_c"), PrintConstants.FONT));
        invoiceLineTable.addCell(lAlignCell);

        productCell.setPhrase(new Paragraph((String) invoiceLine.get("__ORACO__Product_c"), PrintConstants.FONT));
        invoiceLineTable.addCell(productCell);


        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol + PrintUtils.getFormattedCurrency((String) invoiceLine.get("__ORACO__Total_c")), PrintConstants.FONT));
        invoiceLineTable.addCell(rAlignCell);

        // completeRow pads any columns left unfilled, so the next row starts at column one
        // whatever the table width.
        invoiceLineTable.completeRow();

        // Quantity @ price

        invoiceLineTable.addCell(PrintUtils.getLefttAlignCell(2));

        lineDesc.append((String) invoiceLine.get("__ORACO__Quantity_c"));

        lineDesc.append(" @ ");
        lineDesc.append(oCurrencySymbol + PrintUtils.getFormattedCurrency((String) invoiceLine.get("__ORACO__Price_c")));
        invoiceLineDescCell.setPhrase(new Paragraph(lineDesc.toString(), PrintConstants.FONT));

        invoiceLineTable.addCell(invoiceLineDescCell);
        invoiceLineTable.completeRow();
        invoiceLineTable.addCell(PrintUtils.getspacerCell());
        invoiceLineTable.completeRow();
    }


    public PdfPTable generateDistCenterTable() {

        String LOG_METHOD = "generateDistCenterTable()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        PdfPTable dcTable = null;
        CollectionOfPersistenceObjects distCenterColl = null;
        PersistenceObject distCenter = null;
        String dcName = null;
        String dcAddress = null;
        String dcPhone = null;

        try {

            getRouteId();
            fetchDistributeCentreObjects();
            distCenterColl =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__DistributeCentre_cDetail");

            // When the collection is empty, distCenter stays null and the get() calls below throw.
            // The catch logs it and the method returns null, which callers that use the table
            // straight away must expect.
            if (!CommonUtilBean.isEmpty(distCenterColl)) {
                distCenter =
                        (PersistenceObject)distCenterColl.get(0);
            }

            dcName = (String)distCenter.get("RecordName");
            dcAddress = (String)distCenter.get("__ORACO__Address_c");
            dcPhone = (String)distCenter.get("__ORACO__Phone_c");
            dcTable =
                    PrintUtils.getDefaultTable(1);

            // One cell object is reused for name, address and phone. addCell is called after each
            // setPhrase, so each row keeps the phrase that was set just before it.
            PdfPCell headerCell = PrintUtils.getHeaderCell(1);

            headerCell.setPhrase(new Paragraph(dcName, PrintConstants.FONT));
            dcTable.addCell(headerCell);

            headerCell.setPhrase(new Paragraph(dcAddress, PrintConstants.FONT));
            dcTable.addCell(headerCell);

            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                             "Header.Phone1") +
                                               ": " + dcPhone, PrintConstants.FONT));
            dcTable.addCell(headerCell);


        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return dcTable;
    }


    public void printMyInventory(ActionEvent actionEvent) {

        String LOG_METHOD = "printMyInventory()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> defaultQueryNames = new ArrayList<String>(Arrays.asList("default"));
        CollectionOfPersistenceObjects collectionOfPersistenceObjects =
            PdfPersistenceObjectHandler.getInstance().getPersisteceObjects("__ORACO__Route_cMaster",
                                                                           defaultQueryNames);
        PersistenceObject routePO = null;
        String printTemplateId = null;
        if (!CommonUtilBean.isEmpty(collectionOfPersistenceObjects)) {
            routePO = (PersistenceObject)collectionOfPersistenceObjects.get(0);
        }

        // A missing route record or an empty template id both lead to the built-in layout rather
        // than the template-driven PDF.
        if (routePO != null) {
            printTemplateId = (String)routePO.get("__ORACO__InvLoadPrintTmpl_Id_c");
        }

        if (printTemplateId != null && !printTemplateId.isEmpty()) {
            try {
                // Route inventory is fetched before the handler builds the document, so generation
                // works from current data.
                fetchRouteInventoryObjects();

                InventoryLoadHandler handler = new InventoryLoadHandler();
                byte[] resultantPdf =
                    PdfReportManager.getInstance().generatePdfDocument(handler, printTemplateId);
                List<String> signFields =
                    PdfReportManager.getInstance().extractSignatureFields(resultantPdf);

                // Each signature field is handled by telling the handler which slot it fills
                // ("first" or "second") and then re-running processSignatures on the current
                // bytes. The result replaces resultantPdf, so the second pass works on a document
                // that already carries the first signature. Fields beyond the second are not
                // processed.
                if (!signFields.isEmpty()) {
                    // Process first signature field
                    if (signFields.size() >= 1) {
                        handler.processInventoryLoadSpecificSignature(signFields.get(0),
                                                                      "first");
                        resultantPdf =
                                PdfReportManager.getInstance().processSignatures(resultantPdf, printTemplateId);
                    }
                    // Process second signature field
                    if (signFields.size() >= 2) {
                        handler.processInventoryLoadSpecificSignature(signFields.get(1),
                                                                      "second");
                        resultantPdf =
                                PdfReportManager.getInstance().processSignatures(resultantPdf, printTemplateId);
                    }
                }
                PdfReportManager.getInstance().displayPdfDocument(resultantPdf,
                                                                  "Inventory_Load");
            } catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                hardCodedPrintMyInventoryDetails(null);
            }
        } else {
            hardCodedPrintMyInventoryDetails(null);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    public void hardCodedPrintMyInventoryDetails(ActionEvent actionEvent) {

        String LOG_METHOD = "hardCodedPrintMyInventoryDetails()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CollectionOfPersistenceObjects curRouteInventory = null;
        String routeNum = null;
        String partyName = null;
        String currentTime = null;
        int sellableCount = 0;

        try {
            // Relies on generateDistCenterTable returning a table. A null here throws, and the
            // outer catch aborts the whole report with only a log entry.
            PdfPTable dcTable = generateDistCenterTable();
            dcTable.addCell(PrintUtils.getDividerCell(dcTable.getNumberOfColumns()));
            
            PdfPTable myInvHeaderTable = PrintUtils.getDefaultTable(1);
            PdfPCell headerCell = PrintUtils.getHeaderCell(1);
            // This replaces the cell created on the line above. Every header row below is
            // therefore built with getHeaderCell(0).
            headerCell = PrintUtils.getHeaderCell(0);

            routeNum = offlineCache.getPreference("__ORACO__Route_c");
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            partyName = (String)userSettingsBean.get("PartyName");
            currentTime = PrintUtils.getTimeInStyle(new Date(), 3);
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(attrresourceBundle,
                                                                             "ColAttr.DateandTime.CallHistory.ActivityStartTime")+": "+currentTime, PrintConstants.FONT));

            myInvHeaderTable.addCell(headerCell);
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                             "OLabel.RouteNumber") + ": " +
                                               routeNum, PrintConstants.FONT));
            myInvHeaderTable.addCell(headerCell);
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                             "Header.SalesRep") + ": " +
                                               partyName, PrintConstants.FONT));
            myInvHeaderTable.addCell(headerCell);
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                             "OLabel.TerritoryManager.TerritoryManagerName") +
                                               ": " +
                                               (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.Manager}"), PrintConstants.FONT));
            myInvHeaderTable.addCell(headerCell);
            myInvHeaderTable.addCell(PrintUtils.getDividerCell(myInvHeaderTable.getNumberOfColumns()));

            PdfPTable myInvProdTable = PrintUtils.getDefaultTable(5);
            Font prodFont = new Font(PrintConstants.FONT);
            Font headerFont = new Font(PrintConstants.FONT);
            headerFont.setStyle(Font.BOLD);
            PdfPCell prodHeaderCell = PrintUtils.getHeaderCell(1);
            prodHeaderCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(attrresourceBundle,
                                                                                 "ColAttr.Product.ProductName.INVENTORY.PRODUCTC"),
                                                   headerFont));
            myInvProdTable.addCell(prodHeaderCell);
            prodHeaderCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                                 "OLabel.Required.RequiredInventory"),
                                                   headerFont));
            myInvProdTable.addCell(prodHeaderCell);
            prodHeaderCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                                 "OLabel.InitialCount"),
                                                   headerFont));
            myInvProdTable.addCell(prodHeaderCell);
            prodHeaderCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                                 "OLabel.ActualCount"),
                                                   headerFont));
            myInvProdTable.addCell(prodHeaderCell);

            prodHeaderCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                                 "OLabel.Adjustment2"),
                                                   headerFont));
            myInvProdTable.addCell(prodHeaderCell);
            myInvProdTable.completeRow();
            myInvProdTable.addCell(PrintUtils.getDividerCell(myInvProdTable.getNumberOfColumns()));

            fetchRouteInventoryObjects();
            curRouteInventory =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__RouteInventory_cMaster");
            myInvProdTable.addCell(PrintUtils.getspacerCell());
            myInvProdTable.completeRow();


            // The section banner must span all five product columns to fill a row on its own. This
            // colspan stays on prodHeaderCell, so the non-sellable banner later inherits it.
            prodHeaderCell.setColspan(myInvProdTable.getNumberOfColumns());
            prodHeaderCell.setPhrase(new Paragraph("***** " + PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                                            "Header.SellableInventory") +
                                                   " *****", headerFont));
            myInvProdTable.addCell(prodHeaderCell);

            myInvProdTable.completeRow();

            myInvProdTable.addCell(PrintUtils.getspacerCell());
            myInvProdTable.completeRow();

            myInvProdTable.addCell(PrintUtils.getDividerCell(myInvProdTable.getNumberOfColumns()));

            myInvProdTable.addCell(PrintUtils.getspacerCell());
            myInvProdTable.completeRow();

            // curRouteInventory is read straight from the data control after the fetch. A null
            // collection throws here and ends the report through the outer catch.
            for (Object inventory : curRouteInventory) {
                PersistenceObject routeInvLine = (PersistenceObject)inventory;
                // The comparison ignores case and runs on the constant, so a null SellableProd
                // does not throw and counts as sellable.
                if(!"false".equalsIgnoreCase((String)routeInvLine.get("SellableProd"))) {
                    sellableCount++;
                    addProdRowsMyInv(myInvProdTable, routeInvLine, prodFont);
                }
            }
            // sellableCount only counts lines whose SellableProd is not "false", so a shortfall
            // against the collection size means at least one line is flagged "false". Lines with a
            // null or any other SellableProd value count as sellable and go in the first section,
            // which keeps the two loops disjoint: each line is printed exactly once. Example: 7
            // lines, 2 of them "false", gives sellableCount 5 < 7, so a second section with those
            // 2 lines follows.
            if(sellableCount<curRouteInventory.size()){ // Non-sellable products found: list them in their own section
                
                myInvProdTable.addCell(PrintUtils.getDividerCell(myInvProdTable.getNumberOfColumns()));
                myInvProdTable.addCell(PrintUtils.getspacerCell());
                myInvProdTable.completeRow();                
                prodHeaderCell.setPhrase(new Paragraph("***** " + PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                                             "Header.NonSellableInventory") +
                                                       " *****", headerFont));
                myInvProdTable.addCell(prodHeaderCell);
                myInvProdTable.completeRow();
                myInvProdTable.addCell(PrintUtils.getspacerCell());
                myInvProdTable.completeRow();
                myInvProdTable.addCell(PrintUtils.getDividerCell(myInvProdTable.getNumberOfColumns()));
                myInvProdTable.addCell(PrintUtils.getspacerCell());
                myInvProdTable.completeRow();
                for (Object inventory : curRouteInventory) {
                    PersistenceObject routeInvLine = (PersistenceObject)inventory;
                    if("false".equalsIgnoreCase((String)routeInvLine.get("SellableProd"))) {
                        addProdRowsMyInv(myInvProdTable, routeInvLine, prodFont);
                    }
                }
            }

            myInvProdTable.addCell(PrintUtils.getDividerCell(myInvProdTable.getNumberOfColumns()));

            PdfPTable salesRepSign = generateSignatureTable((String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.PartyName}"),
                                                            PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                                          "Header.SalesRep"),
                                                            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.SignatureSalesRep}"),
                                                            PrintUtils.convertStringToDate((String)AdfmfJavaUtilities.getELValue("#{applicationScope.signedDateSalesRep}"),
                                                                                           new SimpleDateFormat("yyyy-MM-dd")));
            PdfPTable terrManSign = generateSignatureTable((String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.Manager}"),
                                                           PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                                                   "OLabel.TerritoryManager.TerritoryManagerName"),
                                                           (String)AdfmfJavaUtilities.getELValue("#{applicationScope.SignatureTM}"),
                                                           DateUtils.convertStringToDate((String)AdfmfJavaUtilities.getELValue("#{applicationScope.signedDateTM}"),
                                                                                         new SimpleDateFormat("yyyy-MM-dd")));
            // The file name is "MyInv_" plus a generated record name plus ".pdf". Tables are
            // passed in the order they appear in the document: distribution centre, header,
            // products, then the two signature blocks.
            PrintUtils.generateAndPrintPDF(new StringBuilder("MyInv_").append(new AppUtilBean().generateRecordName()).append(".pdf").toString(),
                                           dcTable, myInvHeaderTable, myInvProdTable, salesRepSign,
                                           terrManSign);

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }


        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * Adds one inventory line as five cells in header order: product, required, initial, actual
     * and adjustment. It is followed by two spacer rows. An error is logged and the row may be
     * left partly written.
     */
    private void addProdRowsMyInv(PdfPTable myInvProdTable, PersistenceObject routeInvLine, Font prodFont) {

        String LOG_METHOD = "addProdRowsMyInv()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            PdfPCell productCell = PrintUtils.getLefttAlignCell();
            // One centred cell is reused for all four count columns. Each value is set just before
            // its own addCell.
            PdfPCell numbersCell = PrintUtils.getCenterAlignCell();
            productCell.setPhrase(new Paragraph((String)routeInvLine.get("__ORACO__Product_c"),
                                                prodFont));
            myInvProdTable.addCell(productCell);
            numbersCell.setPhrase(new Paragraph((String)routeInvLine.get("RequiredQty"), prodFont));
            myInvProdTable.addCell(numbersCell);
            numbersCell.setPhrase(new Paragraph((String)routeInvLine.get("InitialCount"), prodFont));
            myInvProdTable.addCell(numbersCell);
            numbersCell.setPhrase(new Paragraph((String)routeInvLine.get("ActualCount"), prodFont));
            myInvProdTable.addCell(numbersCell);
            numbersCell.setPhrase(new Paragraph((String)routeInvLine.get("AdjustmentCount"),
                                                prodFont));
            myInvProdTable.addCell(numbersCell);
            myInvProdTable.completeRow();
            myInvProdTable.addCell(PrintUtils.getspacerCell());
            myInvProdTable.completeRow();
            myInvProdTable.addCell(PrintUtils.getspacerCell());
            myInvProdTable.completeRow();
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * Overload for callers without an event; it passes a fresh ActionEvent to the event-taking
     * variant.
     */
    public void printContainerReturnReport() {
        printContainerReturnReport(new ActionEvent());
    }


    /**
     * Prints the report of the containers returned on the current route.
     */
    public void printContainerReturnReport(ActionEvent actionEvent) {
        final String LOG_METHOD = "printContainerReturnReport()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        PdfPTable distCenterTable;
        PdfPTable myInvHeaderTable;

        String routeNum = null;
        String partyName1 = null;
        String currentTime = null;

        final ArrayList<String> queryNames;

        CollectionOfPersistenceObjects containersList;

        PdfPCell contNameCell;
        PdfPCell contQtyCell;
        PdfPCell contHeaderCell;

        Map<String, Integer> containerReturnReport = null;

        try {
            distCenterTable = generateDistCenterTable();
            // Add a divider below the distribution center table
            distCenterTable.addCell(PrintUtils.getDividerCell(distCenterTable.getNumberOfColumns()));

            // Build the report header
            myInvHeaderTable = PrintUtils.getDefaultTable(1);
            PdfPCell headerCell = PrintUtils.getHeaderCell(PdfPCell.ALIGN_CENTER);
            // The header cell is left aligned for the time, route, sales rep and manager rows. The
            // same cell object is reused for each row, with a new phrase set before each addCell.
            headerCell = PrintUtils.getHeaderCell(PdfPCell.ALIGN_LEFT);

            routeNum = offlineCache.getPreference("__ORACO__Route_c");
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            partyName1 = (String)userSettingsBean.get("PartyName");
            currentTime = PrintUtils.getTimeInStyle(new Date(), 3);

            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(attrresourceBundle, "ColAttr.DateandTime.CallHistory.ActivityStartTime") +
                                               ": " + currentTime, PrintConstants.FONT));
            myInvHeaderTable.addCell(headerCell);

            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.RouteNumber") +
                                               ": " + routeNum, PrintConstants.FONT));
            myInvHeaderTable.addCell(headerCell);

            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.SalesRep") +
                                               ": " + partyName1, PrintConstants.FONT));
            myInvHeaderTable.addCell(headerCell);
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.TerritoryManager.TerritoryManagerName") +
                                               ": " + (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.Manager}"), PrintConstants.FONT));

            myInvHeaderTable.addCell(headerCell);
            myInvHeaderTable.addCell(PrintUtils.getDividerCell(myInvHeaderTable.getNumberOfColumns()));

            // The container table has two columns, name and returned quantity; each row is
            // finished with completeRow so a row with fewer cells is still padded.
            PdfPTable containerReportTable = PrintUtils.getDefaultTable(2);

            containerReportTable.addCell(PrintUtils.getspacerCell());
            containerReportTable.completeRow();

            // Get Container Classes
            queryNames = new ArrayList<String>();
            queryNames.add("getAll");
            // Fetches container classes 0 to 499 with the getAll query, so at most that window of
            // classes can appear in the report. The result is read back from this data control
            // under the same key.
            fetchObjects("__ORACO__ContainerClass_cMaster", queryNames, 0, 499, "default",
                    TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            // This must follow fetchObjects, because the collection is read from the data
            // control's stored results and not returned by the fetch.
            containersList = (CollectionOfPersistenceObjects)super.get("__ORACO__ContainerClass_cMaster");

            // Container table header row
            contHeaderCell = PrintUtils.getHeaderCell(PdfPCell.ALIGN_CENTER);
            contHeaderCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.Container"), PrintConstants.FONT));
            containerReportTable.addCell(contHeaderCell);
            contHeaderCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.Returned"), PrintConstants.FONT));
            containerReportTable.addCell(contHeaderCell);
            containerReportTable.completeRow();

            containerReportTable.addCell(PrintUtils.getspacerCell());
            containerReportTable.completeRow();

            containerReportTable.addCell(PrintUtils.getDividerCell(2));
            containerReportTable.addCell(PrintUtils.getspacerCell());
            containerReportTable.completeRow();

            // One name cell and one quantity cell are reused for every row. This relies on addCell
            // taking the cell's content at the moment it is added, so setting a new phrase
            // afterwards only affects later rows.
            contNameCell = PrintUtils.getLefttAlignCell();
            contQtyCell = PrintUtils.getCenterAlignCell();

            // Only containers with a positive balance are listed
            for (PersistenceObject currContainer : containersList) {
                String containerClassId = (String)currContainer.get("Id");
                Integer containerReturnCount = Integer.valueOf(fetchCurrentBalanceForContainerClass(containerClassId));
                // Containers with a zero or negative balance are left out of the report. A null
                // balance would throw while unboxing, and the catch block would then skip the
                // whole report.
                if (containerReturnCount <= 0) {
                    continue;
                }

                contNameCell.setPhrase(new Paragraph((String)currContainer.get("RecordName"), PrintConstants.FONT));
                contQtyCell.setPhrase(new Paragraph(containerReturnCount.toString(), PrintConstants.FONT));
                containerReportTable.addCell(contNameCell);
                containerReportTable.addCell(contQtyCell);
                containerReportTable.completeRow();
            }

            // Generate the report
            PrintUtils.generateAndPrintPDF("ContainerReport_" + new AppUtilBean().generateRecordName() + ".pdf", distCenterTable, myInvHeaderTable,
                                           containerReportTable);

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * Prints the inventory reload report from the route's print template, falling back to the hard-coded report.
     */
    public void printReloadReport(ActionEvent actionEvent) {

        final String LOG_METHOD = "printReloadReport()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // Get the PO that stores the print template name
        ArrayList<String> defaultQueryNames = new ArrayList<String>(Arrays.asList(new String[] { "default" }));
        CollectionOfPersistenceObjects collectionOfPersistenceObjects =
            PdfPersistenceObjectHandler.getInstance().getPersisteceObjects("__ORACO__Route_cMaster", defaultQueryNames);
        PersistenceObject routePO = null;
        String printTemplateId = null;

        // Only the first route record is read for the template id. When the collection is empty,
        // routePO stays null and the hard-coded report is printed.
        if (!CommonUtilBean.isEmpty(collectionOfPersistenceObjects)) {
            routePO = (PersistenceObject)collectionOfPersistenceObjects.get(0);
        }
        if (routePO != null) {
            printTemplateId = (String)routePO.get("__ORACO__InvReloadPrintTmpl_Id_c");
        }

        // A template id that is null or empty both mean no template is configured; either one goes
        // straight to the hard-coded report without fetching route inventory.
        if (printTemplateId != null && !printTemplateId.isEmpty()) {
            try {
                fetchRouteInventoryObjects();
                InventoryReloadHandler handler = new InventoryReloadHandler();
                byte[] resultantPdf = PdfReportManager.getInstance().generatePdfDocument(handler, printTemplateId);
                List<String> signFields = PdfReportManager.getInstance().extractSignatureFields(resultantPdf);
                if (!signFields.isEmpty()) {
                    // The size checks sit inside the non-empty check, so a template with no
                    // signature fields is displayed as generated. The first field is processed
                    // before the second, and each processSignatures call works on the PDF produced
                    // by the previous step, so the second signature is applied on top of the
                    // first.
                    if (signFields.size() >= 1) {
                        handler.processInventoryReLoadSpecificSignature(signFields.get(0), "first");
                        resultantPdf = PdfReportManager.getInstance().processSignatures(resultantPdf, printTemplateId);
                    }

                    if (signFields.size() >= 2) {
                        handler.processInventoryReLoadSpecificSignature(signFields.get(1), "second");
                        resultantPdf = PdfReportManager.getInstance().processSignatures(resultantPdf, printTemplateId);
                    }
                }
                PdfReportManager.getInstance().displayPdfDocument(resultantPdf, "Inventory_Reload");
            } catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                // Any exception from the template path, including from fetching inventory or from
                // signature processing, falls back to the hard-coded report, so the user still
                // gets a printout. The exception is logged first so the template failure stays
                // visible.
                hardCodedPrintReloadReport(null);
            }
        } else {
            // Print the default one
            hardCodedPrintReloadReport(null);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }


    /**
     * This is a hard-coded version of the PrintReport above. It is used whenever no print template id is set
     * or the template based report fails.
     */
    public void hardCodedPrintReloadReport(ActionEvent actionEvent) {
        final String LOG_METHOD = "hardCodedPrintReloadReport()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        PdfPTable distCenterTable;
        PdfPTable myInvHeaderTable;


        String routeNum = null;
        String partyName = null;
        String currentTime = null;

        int sellableCount = 0;

        try {
            distCenterTable = generateDistCenterTable();
            // Add a divider below the distribution center table
            distCenterTable.addCell(PrintUtils.getDividerCell(distCenterTable.getNumberOfColumns()));

            // Build the report header
            myInvHeaderTable = PrintUtils.getDefaultTable(1);
            PdfPCell headerCell = PrintUtils.getHeaderCell(PdfPCell.ALIGN_CENTER);
            headerCell = PrintUtils.getHeaderCell(PdfPCell.ALIGN_LEFT);

            routeNum = offlineCache.getPreference("__ORACO__Route_c");
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            partyName = (String)userSettingsBean.get("PartyName");
            currentTime = PrintUtils.getTimeInStyle(new Date(), 3);

            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(attrresourceBundle, "ColAttr.DateandTime.CallHistory.ActivityStartTime") +
                                               ": " + currentTime, PrintConstants.FONT));
            myInvHeaderTable.addCell(headerCell);

            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.RouteNumber") +
                                               ": " + routeNum, PrintConstants.FONT));
            myInvHeaderTable.addCell(headerCell);

            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.SalesRep") +
                                               ": " + partyName, PrintConstants.FONT));
            myInvHeaderTable.addCell(headerCell);

            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.TerritoryManager.TerritoryManagerName") +
                                               ": " + (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.Manager}"), PrintConstants.FONT));
            myInvHeaderTable.addCell(headerCell);

            myInvHeaderTable.addCell(PrintUtils.getspacerCell());
            myInvHeaderTable.completeRow();

            // Add divider and required table headers

            myInvHeaderTable.addCell(PrintUtils.getDividerCell(myInvHeaderTable.getNumberOfColumns()));

            // Get the route inventory information from the database tables
            fetchRouteInventoryObjects();
            PrintUtils.getLefttAlignCell();
            CollectionOfPersistenceObjects curRouteInventory = (CollectionOfPersistenceObjects)super.get("__ORACO__RouteInventory_cMaster");
            Font prodFont = new Font(PrintConstants.FONT);
            prodFont.setStyle(Font.BOLD);

            myInvHeaderTable.addCell(PrintUtils.getspacerCell());
            myInvHeaderTable.completeRow();


            // From here on the shared header cell is centered, so both section headings use this
            // alignment, while the earlier header rows stay left aligned.
            headerCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            headerCell.setPhrase(new Paragraph("***** " + PrintUtils.getMessageFailSafe(genresourceBundle, "Header.SellableInventory") + " *****", prodFont));
            myInvHeaderTable.addCell(headerCell);

            myInvHeaderTable.completeRow();

            myInvHeaderTable.addCell(PrintUtils.getspacerCell());
            myInvHeaderTable.completeRow();

            myInvHeaderTable.addCell(PrintUtils.getDividerCell(myInvHeaderTable.getNumberOfColumns()));

            myInvHeaderTable.addCell(PrintUtils.getspacerCell());
            myInvHeaderTable.completeRow();


            // First go through Sellable inventory and collect the sellable ones.
            for (PersistenceObject routeInvLine : curRouteInventory) {
                // Anything other than the exact string "false", ignoring case, counts as sellable,
                // including a null or missing SellableProd. The non-sellable loop below uses the
                // opposite test, so every line lands in exactly one section.
                if (!"false".equalsIgnoreCase((String)routeInvLine.get("SellableProd"))) {
                    sellableCount = sellableCount +1;
                    //Add them to the table
                    addProdRowsInvReload(myInvHeaderTable,routeInvLine,prodFont,true);
                }
            }

            // The non-sellable section, with its own heading and divider, is added only when at
            // least one line was not counted as sellable. For example, with 10 lines of which 7
            // are sellable, 7 < 10 and the section lists the other 3. When every line is sellable,
            // the section is left out.
            if (sellableCount < curRouteInventory.size()) {
                myInvHeaderTable.addCell(PrintUtils.getspacerCell());
                myInvHeaderTable.completeRow();


                headerCell.setPhrase(new Paragraph("***** " + PrintUtils.getMessageFailSafe(genresourceBundle, "Header.NonSellableInventory") + " *****", prodFont));
                myInvHeaderTable.addCell(headerCell);

                myInvHeaderTable.completeRow();
                myInvHeaderTable.addCell(PrintUtils.getspacerCell());
                myInvHeaderTable.completeRow();


                myInvHeaderTable.addCell(PrintUtils.getDividerCell(myInvHeaderTable.getNumberOfColumns()));

                myInvHeaderTable.addCell(PrintUtils.getspacerCell());
                myInvHeaderTable.completeRow();

                for (PersistenceObject routeInvLine : curRouteInventory) {
                    if ("false".equalsIgnoreCase((String)routeInvLine.get("SellableProd"))) {
                        //Add them to the table
                        addProdRowsInvReload(myInvHeaderTable,routeInvLine,prodFont,false);
                    }
                }

            }

            // Signature tables of the sales rep and the territory manager
            String partyName1 = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.PartyName}");

            String SalesRepName1 = PrintUtils.getMessageFailSafe(genresourceBundle, "Header.SalesRep");

            String signatureBase641 = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.SignatureSalesRep}");
            // The sales rep's signed date is stored as a string in the yyyy-MM-dd form and is
            // parsed back into a Date for the signature table.
            SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
            Date signedDate1 = PrintUtils.convertStringToDate((String)AdfmfJavaUtilities.getELValue("#{applicationScope.signedDateSalesRep}"), simpleDateFormat1);
            PdfPTable SalesRepSign = generateSignatureTable(partyName1, SalesRepName1, signatureBase641, signedDate1);


            String managerName = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.Manager}");

            String rolVal = PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.TerritoryManager.TerritoryManagerName");
            String signatureBase64 = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.SignatureTM}");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date signedDate = DateUtils.convertStringToDate((String)AdfmfJavaUtilities.getELValue("#{applicationScope.signedDateTM}"), simpleDateFormat);
            PdfPTable TerrManSign = generateSignatureTable(managerName, rolVal, signatureBase64, signedDate);

            // Generate the report
            PrintUtils.generateAndPrintPDF("ReloadReport_" + new AppUtilBean().generateRecordName() + ".pdf", distCenterTable, myInvHeaderTable,
                                           SalesRepSign, TerrManSign);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * Appends one block of labeled cells for a route inventory line, followed by a divider.
     * Sellable lines show required, current, actual, adjustment, load, unload and new inventory
     * quantities. Non-sellable lines show only initial, actual and adjustment counts. Any
     * exception is logged and swallowed, so a failing line can leave a partly written block while
     * the report continues.
     */
    private void addProdRowsInvReload(PdfPTable myInvHeaderTable,PersistenceObject routeInvLine,Font prodFont,Boolean sellableProd) {
        final String LOG_METHOD = "addProdRowsInvReload()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            Phrase prodPhrase = new Phrase();
            // A single left-aligned cell is reused for every label, and each phrase is added to
            // the table before the next one is built.
            PdfPCell currentProdCell = PrintUtils.getLefttAlignCell();

            prodPhrase = new Phrase();
            prodPhrase.add(new Chunk(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Product.ProductName4"), prodFont));
            prodPhrase.add(new Chunk(": " + (String)routeInvLine.get("__ORACO__Product_c"), PrintConstants.FONT));
            currentProdCell.setPhrase(prodPhrase);
            myInvHeaderTable.addCell(currentProdCell);
           
            if (sellableProd) {
                prodPhrase = new Phrase();
                prodPhrase.add(new Chunk(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Required.RequiredInventory"), prodFont));
                prodPhrase.add(new Chunk(": " + (String)routeInvLine.get("RequiredQty"), PrintConstants.FONT));
                currentProdCell.setPhrase(prodPhrase);
                myInvHeaderTable.addCell(currentProdCell);
                
                prodPhrase = new Phrase();
                prodPhrase.add(new Chunk(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.CurrentInventory"), prodFont));
                prodPhrase.add(new Chunk(": " + (String)routeInvLine.get("CurrentInventoryCount"), PrintConstants.FONT));
                currentProdCell.setPhrase(prodPhrase);
                myInvHeaderTable.addCell(currentProdCell);
                
                prodPhrase = new Phrase();
                prodPhrase.add(new Chunk(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.ActualCount"), prodFont));
                prodPhrase.add(new Chunk(": " + (String)routeInvLine.get("ActualCount"), PrintConstants.FONT));
                currentProdCell.setPhrase(prodPhrase);
                myInvHeaderTable.addCell(currentProdCell);
                
                prodPhrase = new Phrase();
                prodPhrase.add(new Chunk(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Adjustment2"), prodFont));
                prodPhrase.add(new Chunk(": " + (String)routeInvLine.get("Reload_AdjustmentQty"), PrintConstants.FONT));
                currentProdCell.setPhrase(prodPhrase);
                myInvHeaderTable.addCell(currentProdCell);

                prodPhrase = new Phrase();
                prodPhrase.add(new Chunk(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Load"), prodFont));
                prodPhrase.add(new Chunk(": " + (String)routeInvLine.get("Reload_LoadQty"), PrintConstants.FONT));
                currentProdCell.setPhrase(prodPhrase);
                myInvHeaderTable.addCell(currentProdCell);
                
                prodPhrase = new Phrase();
                prodPhrase.add(new Chunk(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Unload"), prodFont));
                prodPhrase.add(new Chunk(": " + (String)routeInvLine.get("Reload_TotalUnloadQty"), PrintConstants.FONT));
                currentProdCell.setPhrase(prodPhrase);
                myInvHeaderTable.addCell(currentProdCell);
                
                prodPhrase = new Phrase();
                prodPhrase.add(new Chunk(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.NewInventory"), prodFont));
                prodPhrase.add(new Chunk(": " + (String)routeInvLine.get("Reload_NewInventoryQty"), PrintConstants.FONT));
                currentProdCell.setPhrase(prodPhrase);
                myInvHeaderTable.addCell(currentProdCell);

            }else {
                prodPhrase = new Phrase();
                prodPhrase.add(new Chunk(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.InitialCount"), prodFont));
                prodPhrase.add(new Chunk(": " + (String)routeInvLine.get("InitialCount"), PrintConstants.FONT));
                currentProdCell.setPhrase(prodPhrase);
                myInvHeaderTable.addCell(currentProdCell);
                
                prodPhrase = new Phrase();
                prodPhrase.add(new Chunk(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.ActualCount"), prodFont));
                prodPhrase.add(new Chunk(": " + (String)routeInvLine.get("ActualCount"), PrintConstants.FONT));
                currentProdCell.setPhrase(prodPhrase);
                myInvHeaderTable.addCell(currentProdCell);
                
                prodPhrase = new Phrase();
                prodPhrase.add(new Chunk(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Adjustment2"), prodFont));
                prodPhrase.add(new Chunk(": " + (String)routeInvLine.get("AdjustmentCount"), PrintConstants.FONT));
                currentProdCell.setPhrase(prodPhrase);
                myInvHeaderTable.addCell(currentProdCell);
                
            }
            // The divider spans the table's full column count and closes off this product's block.
            myInvHeaderTable.addCell(PrintUtils.getDividerCell(myInvHeaderTable.getNumberOfColumns()));

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * Prints the settlement report from the route's print template when one is set. It falls back
     * to the built-in layout of printHardCodedSettlementReport when the route has no template id
     * or when any step of template rendering throws.
     */
    public void printSettlementReport(ActionEvent actionEvent) {
        final String LOG_METHOD = "printSettlementReport()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String routeNumber = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.RouteId}");
        // A route id already in page flow scope wins. The downloaded route id from preferences is
        // copied in only when the page flow value is null or empty, and only if that preference is
        // itself non-empty.
        if (routeNumber == null || routeNumber.isEmpty()) {
            String downloadedRoutId = (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
            if (null != downloadedRoutId && !"".equals(downloadedRoutId)) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", downloadedRoutId);
            }
        }
        ArrayList<String> defaultQueryNames = new ArrayList<String>(Arrays.asList("default"));
        CollectionOfPersistenceObjects collectionOfPersistenceObjects =
            PdfPersistenceObjectHandler.getInstance().getPersisteceObjects("__ORACO__Route_cMaster", defaultQueryNames);
        PersistenceObject routePO = null;
        String printTemplateId = null;
        // Only the first route record is read. An empty or missing collection leaves routePO null,
        // which routes to the built-in report below.
        if (!CommonUtilBean.isEmpty(collectionOfPersistenceObjects)) {
            routePO = (PersistenceObject) collectionOfPersistenceObjects.get(0);
        }
        if (routePO != null) {
            printTemplateId = (String) routePO.get("__ORACO__RouteSetPrintTmpl_Id_c");
        }
        // A null or empty template id means there is no template to render, so the built-in layout
        // is used instead.
        if (printTemplateId != null && !printTemplateId.isEmpty()) {
            try {
                RouteSettlementHandler routeSettlementHandler = new RouteSettlementHandler();
                byte[] resultantSignedPdf =
                    PdfReportManager.getInstance().generatePdfDocument(routeSettlementHandler, printTemplateId);
                // Signature fields are read from the rendered PDF. When there is at least one,
                // only the first field's label is passed to the handler, and the PDF is then
                // reprocessed with the signatures. With no fields, the first rendering is shown
                // unchanged.
                List<String> signRequired = PdfReportManager.getInstance().extractSignatureFields(resultantSignedPdf);
                if (!signRequired.isEmpty()) {
                    String label = signRequired.get(0);
                    routeSettlementHandler.processRouteSettlmentSpecificSignature(label);
                    resultantSignedPdf =
                            PdfReportManager.getInstance().processSignatures(resultantSignedPdf, printTemplateId);
                }
                PdfReportManager.getInstance().displayPdfDocument(resultantSignedPdf, "RouteSettlement");
            } catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                // show hardcoded report
                printHardCodedSettlementReport(null);
            }
        } else {
            // show hardcoded report
            printHardCodedSettlementReport(null);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * Builds the settlement PDF in code from the pre-settlement summary, coupon transactions and
     * expenses, then hands four tables to PrintUtils.generateAndPrintPDF in order: header,
     * pre-settlement, payment summary and signature. Exceptions are logged and swallowed, and no
     * PDF is produced in that case. The actionEvent argument is not read, so callers pass null.
     */
    public void printHardCodedSettlementReport(ActionEvent actionEvent) {
        final String LOG_METHOD = "printHardCodedSettlementReport()";
        String routeNum = null;
        String partyName = null;
        String partyId = null;
        String currentTime = null;
        String reportNum = null;

        try {
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
            Font boldFont = new Font(PrintConstants.FONT);
            boldFont.setStyle(Font.BOLD);
            PdfPTable dcTable = generateDistCenterTable();
            // The divider spans every column of the header table, so it stays a full-width line
            // even if generateDistCenterTable changes its column count.
            dcTable.addCell(PrintUtils.getDividerCell(dcTable.getNumberOfColumns()));
            PdfPCell headerCell = PrintUtils.getHeaderCell(1);
            routeNum = offlineCache.getPreference("__ORACO__Route_c");

            // Retrieve pre-settlement summary
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            // Only one pre-settlement summary row is requested, the range 0 to 1, because only the
            // first record is used. Coupons and expenses are requested with an upper bound of 499,
            // so rows beyond that range do not appear in the printout.
            fetchObjects("__ORACO__RoutePresettlement_cMaster", queryNames, 0, 1, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

            // Retrieve coupons collected
            fetchObjects("__ORACO__CouponTransaction_cMaster", queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

            // Retrieve expenses
            fetchObjects("__ORACO__Expense_cMaster", queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

            CollectionOfPersistenceObjects currentPreSettlementSummaryColl =
                (CollectionOfPersistenceObjects) super.get("__ORACO__RoutePresettlement_cMaster");
            // With no pre-settlement summary there is nothing to print. The method returns without
            // building a PDF, and this early return also skips the exit log at the end.
            if (CommonUtilBean.isEmpty(currentPreSettlementSummaryColl)) {
                return;
            }
            PersistenceObject preSettleSummary = (PersistenceObject) currentPreSettlementSummaryColl.get(0);
            String currencyCode = null;

            // This currency code formats every amount on the report. Coupon and expense rows are
            // formatted with it too, not with a currency of their own.
            currencyCode = (String) preSettleSummary.get("__ORACO__Currency_c");
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            partyName = (String) userSettingsBean.get("PartyName");
            partyId = (String) userSettingsBean.get("PartyId");
            currentTime = PrintUtils.getTimeInStyle(new Date(), DateFormat.SHORT);
            reportNum = (String) preSettleSummary.get("RecordName");

            // The single headerCell is reused for each header line. Its phrase has to be set right
            // before each addCell, because the order of setPhrase and addCell decides which text
            // lands in which row.
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.ReportNumber") + ": " + reportNum,
                                               PrintConstants.FONT));
            dcTable.addCell(headerCell);
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.RouteNumber") + ": " + routeNum,
                                               PrintConstants.FONT));
            dcTable.addCell(headerCell);
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.SalesRepresentativeName") +
                                               ": " + partyName, PrintConstants.FONT));
            dcTable.addCell(headerCell);
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.SalesRepresentativeID") +
                                               ": " + partyId, PrintConstants.FONT));
            dcTable.addCell(headerCell);
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(attrresourceBundle, "ColAttr.DateandTime.CallHistory.ActivityStartTime") +
                                               ": " + currentTime, PrintConstants.FONT));
            dcTable.addCell(headerCell);
            // This Settlement phrase is not added to the header table. It stays on headerCell and
            // becomes the title row of the pre-settlement table once the colspan is set to 2.
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Settlement"), PrintConstants.FONT));

            // Pre settlement
            PdfPTable preSettleTable = PrintUtils.getDefaultTable(2);
            preSettleTable.addCell(PrintUtils.getDividerCell(2));
            // The colspan must be changed before the cell is added so the title spans both
            // columns. The payment summary later sets it to 3 on the same cell.
            headerCell.setColspan(2);
            preSettleTable.addCell(headerCell);
            // completeRow closes the title row so the divider and the field/value pairs start on a
            // fresh row.
            preSettleTable.completeRow();
            preSettleTable.addCell(PrintUtils.getDividerCell(2));
            // Each pre-settlement row is one left-aligned label and one right-aligned value.
            // Adding them in pairs keeps the two-column grid aligned, and an odd number of adds
            // would shift every later row.
            PdfPCell preSettleFieldCell = PrintUtils.getLefttAlignCell();
            PdfPCell preSettleValCell = PrintUtils.getRightAlignCell();

            // preSettleTable
            preSettleFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.UnitsSold") + ": ",
                                                       PrintConstants.FONT));
            // Units sold are printed as the raw stored string. Monetary fields below go through
            // getCurrencyString with the summary's currency code instead.
            preSettleValCell.setPhrase(new Paragraph((String) preSettleSummary.get("__ORACO__UnitsSold_c"),
                                                     PrintConstants.FONT));
            preSettleTable.addCell(preSettleFieldCell);
            preSettleTable.addCell(preSettleValCell);
            preSettleFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Sales.SalesAmount") +
                                                       ": ", PrintConstants.FONT));
            preSettleValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                  (String) preSettleSummary.get("__ORACO__Sales_c")),
                                                     PrintConstants.FONT));
            preSettleTable.addCell(preSettleFieldCell);
            preSettleTable.addCell(preSettleValCell);
            preSettleFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Discounts") + ": ",
                                                       PrintConstants.FONT));
            preSettleValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                  (String) preSettleSummary.get("__ORACO__Discounts_c")),
                                                     PrintConstants.FONT));
            preSettleTable.addCell(preSettleFieldCell);
            preSettleTable.addCell(preSettleValCell);
            preSettleFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.NetSales") + ": ",
                                                       PrintConstants.FONT));
            preSettleValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                  (String) preSettleSummary.get("__ORACO__NetSales_c")),
                                                     PrintConstants.FONT));
            preSettleTable.addCell(preSettleFieldCell);
            preSettleTable.addCell(preSettleValCell);
            preSettleFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.CreditsCollected") +
                                                       ": ", PrintConstants.FONT));
            preSettleValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                  (String) preSettleSummary.get("__ORACO__CreditsCollected_c")),
                                                     PrintConstants.FONT));
            preSettleTable.addCell(preSettleFieldCell);
            preSettleTable.addCell(preSettleValCell);
            preSettleFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.TotalDue") + ": ",
                                                       PrintConstants.FONT));
            // Total Due shows the TotalSales_c field. The Total Settled line further down reads
            // the same field.
            preSettleValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                  (String) preSettleSummary.get("__ORACO__TotalSales_c")),
                                                     PrintConstants.FONT));
            preSettleTable.addCell(preSettleFieldCell);
            preSettleTable.addCell(preSettleValCell);

            //pay summary
            PdfPTable paySummaryTable = PrintUtils.getDefaultTable(3);
            paySummaryTable.addCell(PrintUtils.getDividerCell(3));
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.PaymentSummary"), PrintConstants.FONT));
            headerCell.setColspan(3);
            paySummaryTable.addCell(headerCell);
            paySummaryTable.completeRow();
            paySummaryTable.addCell(PrintUtils.getDividerCell(3));
            // The label cell spans 2 of the 3 columns, so one label plus one value cell fills
            // exactly one row of the payment summary table.
            PdfPCell paySummaryFieldCell = PrintUtils.getLefttAlignCell(2);
            PdfPCell paySummaryValCell = PrintUtils.getRightAlignCell();
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Coupons"), PrintConstants.FONT));

            // A section heading is a lone label. completeRow fills the remaining column so the
            // next entry starts on a new row.
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.completeRow();
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();
            BigDecimal totalCouponAmt = BigDecimal.ZERO;
            totalCouponAmt.setScale(2, RoundingMode.HALF_UP);
            CollectionOfPersistenceObjects couponTransColl =
                (CollectionOfPersistenceObjects) super.get("__ORACO__CouponTransaction_cMaster");
            if (!CommonUtilBean.isEmpty(couponTransColl)) {
                // Each coupon transaction prints one row with the coupon name and its own amount.
                for (PersistenceObject couponTrans : couponTransColl) {
                    paySummaryFieldCell.setPhrase(new Paragraph((String) couponTrans.get("__ORACO__Coupon_c"),
                                                                PrintConstants.FONT));
                    // The amount string is parsed to a BigDecimal. A null amount throws
                    // NullPointerException and non-numeric text throws NumberFormatException, and
                    // either one reaches the outer catch, so no PDF is produced.
                    BigDecimal currCouponAmt =
                        new BigDecimal((String) couponTrans.get("__ORACO__Amount_c"));
                    totalCouponAmt = totalCouponAmt.add(currCouponAmt);
                    paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                           (String) couponTrans.get("__ORACO__Amount_c")),
                                                              PrintConstants.FONT));
                    paySummaryTable.addCell(paySummaryFieldCell);
                    paySummaryTable.addCell(paySummaryValCell);
                }
            }
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();

            // put total in BOLD
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.CouponsTotal") + " :", boldFont));
            // The printed coupon total is the summary's TotalCoupons_c value. It is not the sum
            // accumulated in the loop above.
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__TotalCoupons_c")),
                                                      boldFont));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);

            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.CouponsDue.CouponsDueAmount") + ": ",
                                                        PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__DueCoupons_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);


            // Two spacer rows separate the coupon block from the cash block. Each spacer is
            // followed by completeRow so it takes a whole row.
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.Cash"), PrintConstants.FONT));

            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.completeRow();
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Bills") + ": ",
                                                        PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__Bills_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Coins") + ": ",
                                                        PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__Coins_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            // BOLD FOR ALL CASHES
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.Cash") + ": ",
                                                        boldFont));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__TotalCash_c")),
                                                      boldFont));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            // due cash
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.CashDue.CashDueAmount") + ": ", boldFont));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__DueCash_c")),
                                                      boldFont));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            // spacer
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.BankDeposits") +
                                                        ": ", PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__TotalBankDeposits_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            // bank deposit due
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.BankDepositsDue.BankDepositsDueAmount") +
                                                        ": ", PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__DueBankDeposits_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            // proof of purchase
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.ProofofPurchases") +
                                                        ": ", PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__TotalProofofPurchase_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            // proof of purchase due
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.ProofofPurchasesDue.ProofofPurchasesDueAmount") +
                                                        ": ", PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__DuePoP_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            // electronic transfers
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.ElectronicTransfers") + ": ", PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__TotalETransfer_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            // electronic transfers due
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.ElectronicTransfersDue.ElectronicTransfersDueAmount") +
                                                        ": ", PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__DueETransfer_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            // inventory shortages
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.InventoryShortages") + ": ", PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__TotalInvShortage_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            // credit card transactions
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.CreditCardTransactions") + ": ",
                                                        PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__TotalCreditCard_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            // cc due
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.CreditCardTransactionsDue.CreditCardTransactionsDueAmoun") +
                                                        ": ", PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__DueCreditCard_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Checks") + ": ",
                                                        PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__TotalChecks_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.ChecksDue.ChecksDueAmount") + ": ",
                                                        PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__DueChecks_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Credits") + ": ",
                                                        PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__TotalCreditUsage_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.CreditsDue.CreditsDueAmount") + ": ",
                                                        PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__DueCreditUsage_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.StoreCredits") +
                                                        ": ", PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__TotalStoreCred_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.StoreCreditsDue.StoreCreditDueAmount") +
                                                        ": ", PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__DueStoreCredit_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Expenses"), PrintConstants.FONT));

            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.completeRow();
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();

            CollectionOfPersistenceObjects currentExpenses =
                (CollectionOfPersistenceObjects) super.get("__ORACO__Expense_cMaster");
            //get lookup values here
            Map<String, String> expenseTypes = fetchLookupsInHashMap("ORA_ACO_EXPENSE_TYPE");
            if (!CommonUtilBean.isEmpty(currentExpenses)) {
                for (PersistenceObject currentExpense : currentExpenses) {
                    // The label is the lookup's display name for the expense type. If the map
                    // returns null for a type, string concatenation prints it as the text "null".
                    paySummaryFieldCell.setPhrase(new Paragraph(expenseTypes.get((String) currentExpense.get("__ORACO__Type_c")) +
                                                                ": ", PrintConstants.FONT));
                    paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                           (String) currentExpense.get("__ORACO__Amount_c")),
                                                              PrintConstants.FONT));

                    paySummaryTable.addCell(paySummaryFieldCell);
                    paySummaryTable.addCell(paySummaryValCell);
                }

            }
            // total expense
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                           "OLabel.TotalExpenses") + ": ", boldFont));
            // The bold expense total comes from the summary's TotalExpenses_c field, not from
            // adding up the rows listed above.
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__TotalExpenses_c")),
                                                      boldFont));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.TotalSettled") +
                                                        ": ", boldFont));
            // Total Settled prints the same TotalSales_c field that is shown as Total Due in the
            // pre-settlement table.
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__TotalSales_c")),
                                                      boldFont));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            // Overage
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.OverageAmount") +
                                                        ": ", PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__Overage_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            // Shortage
            paySummaryFieldCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Shortage Amount") +
                                                        ": ", PrintConstants.FONT));
            paySummaryValCell.setPhrase(new Paragraph(PrintUtils.getCurrencyString(currencyCode,
                                                                                   (String) preSettleSummary.get("__ORACO__Shortage_c")),
                                                      PrintConstants.FONT));
            paySummaryTable.addCell(paySummaryFieldCell);
            paySummaryTable.addCell(paySummaryValCell);
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();
            paySummaryTable.addCell(PrintUtils.getspacerCell());
            paySummaryTable.completeRow();
            // A closing divider spans all columns of the payment summary table before the
            // signature section.
            paySummaryTable.addCell(PrintUtils.getDividerCell(paySummaryTable.getNumberOfColumns()));

            // end of table
            PdfPTable salesRepSign =
                generateSignatureTable((String) AdfmfJavaUtilities.getELValue("#{applicationScope.storeManager}"),
                                       PrintUtils.getMessageFailSafe(genresourceBundle, "Header.SalesRep"),
                                       (String) AdfmfJavaUtilities.getELValue("#{applicationScope.Signature}"),
                                       PrintUtils.convertStringToDate((String) AdfmfJavaUtilities.getELValue("#{applicationScope.signedDate}"),
                                                                      new SimpleDateFormat("yyyy-MM-dd")));
            // The output file is named after the report number, for example Settlement_R100.pdf
            // for RecordName R100. A null RecordName yields Settlement_null.pdf.
            PrintUtils.generateAndPrintPDF("Settlement_" + reportNum + ".pdf", dcTable, preSettleTable, paySummaryTable,
                                           salesRepSign);

        } catch (Exception e) {
            // Failures from fetching, parsing or rendering are only logged. The user gets no PDF
            // and the exception is not passed to the caller.
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    public void printAndSettleRoute(ActionEvent actionEvent) {
        // The route is settled first, and only then is the settlement report printed.
        settleRoute();
        printSettlementReport(actionEvent);
    }

    
    public void printDeliveryPickList(ActionEvent actionEvent) {
        printDeliveryPickList();
    }

    
    public void printDeliveryPickList() {
        
        final String LOG_METHOD = "printDeliveryPickList()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CollectionOfPersistenceObjects currentAccounts=null;
        CollectionOfPersistenceObjects curRoute=null;
        CollectionOfPersistenceObjects primaryAddressColl=null;
        PersistenceObject accountPO = null;
        PersistenceObject routePO = null;
        PersistenceObject primaryAddressPO = null;
        String organizationName = null;
        // This defaults to "" so the header shows an empty name when no route is found.
        // organizationName and formattedAddress stay null when their records are missing.
        String territoryMgr = "";
        String formattedAddress=null;
        // Any failure in gathering data or building tables is logged, and no PDF is produced. The
        // method exit is still logged after the catch.
        try {
            // getting route details
            PdfPTable dcTable = generateDistCenterTable();
            fetchObjects("__ORACO__Route_cMaster", defaultQueryNames,0, 499, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            curRoute=(CollectionOfPersistenceObjects)super.get("__ORACO__Route_cMaster");
            if (!CommonUtilBean.isEmpty(curRoute))
            {
               // Only the first route record is used.
               routePO = (PersistenceObject)curRoute.get(0);
               territoryMgr = (String)routePO.get("__ORACO__TerritoryManager_c");
            }
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            String partyName = (String)userSettingsBean.get("PartyName");

            String accountId=(String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            // partyId is set before the OrganizationDetail fetch below, keeping the order in which
            // the account id is put in place first.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
            
            // getting organization detail
            fetchObjects("OrganizationDetail", defaultQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            currentAccounts=(CollectionOfPersistenceObjects)super.get("OrganizationDetail");
            if(!CommonUtilBean.isEmpty(currentAccounts))
            {
                // Only the first organization record and its first primary address are printed.
                accountPO=(PersistenceObject)currentAccounts.get(0);
                organizationName = (String)accountPO.get("PartyUniqueName");
                primaryAddressColl=(CollectionOfPersistenceObjects)accountPO.get("PrimaryAddress");
                if(!CommonUtilBean.isEmpty(primaryAddressColl))
                {
                    primaryAddressPO=(PersistenceObject)primaryAddressColl.get(0);
                    formattedAddress=(String)primaryAddressPO.get("FormattedAddress");
                }
               CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, formattedAddress);
            }
            
            //--------------------------Header table-----------------------------
                    //Header table construction
                    PdfPTable deliveryPicklistHeaderTable = PrintUtils.getDefaultTable(1);
                    // One cell object is reused: its phrase is replaced before each addCell.
                    PdfPCell headerCell = PrintUtils.getHeaderCell(1);
                    //Table column number is 1
                    deliveryPicklistHeaderTable.addCell(PrintUtils.getDividerCell(deliveryPicklistHeaderTable.getNumberOfColumns()));
                    headerCell.setPhrase(new Paragraph(organizationName,PrintConstants.FONT));
                    deliveryPicklistHeaderTable.addCell(headerCell);
                    headerCell.setPhrase(new Paragraph(formattedAddress,PrintConstants.FONT));
                    deliveryPicklistHeaderTable.addCell(headerCell);
                    deliveryPicklistHeaderTable.addCell(PrintUtils.getDividerCell(deliveryPicklistHeaderTable.getNumberOfColumns()));
                    // The organization rows use header cell 1. The route, sales rep and territory
                    // rows switch to header cell 0.
                    headerCell   =   PrintUtils.getHeaderCell(0);
                    String routeNum=offlineCache.getPreference("__ORACO__Route_c");
                    headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,"OLabel.RouteNumber")+": "+routeNum,PrintConstants.FONT));
                    deliveryPicklistHeaderTable.addCell(headerCell);
                    headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,"Header.SalesRep")+": "+partyName,PrintConstants.FONT));
                    deliveryPicklistHeaderTable.addCell(headerCell);
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,"OLabel.TerritoryManager.TerritoryManagerName")+": " + territoryMgr,PrintConstants.FONT));
            deliveryPicklistHeaderTable.addCell(headerCell);
                    deliveryPicklistHeaderTable.addCell(PrintUtils.getDividerCell(deliveryPicklistHeaderTable.getNumberOfColumns()));
            //------------ShipmentList---------------------------
                    PdfPTable shipmentListTable = PrintUtils.getDefaultTable(6);
                    
                    //fetching the shipment details
                    fetchAllShipmentsForAccount();
                    CollectionOfPersistenceObjects shipmentCollection=(CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentDSD_cMaster");
                    CollectionOfPersistenceObjects shipmentLineCollection=(CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentLineDSD_cMaster");
                   
                    CollectionOfPersistenceObjects orderCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");
                    CollectionOfPersistenceObjects orderLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
                    Map<DeliveryPickListTuple,List<PersistenceObject>> printPickListMap = 
                                preProcessShipmentsPickList(shipmentCollection,shipmentLineCollection,orderCollection,orderLineCollection);
                    
                    PdfPCell shipHeaderCell = PrintUtils.getHeaderCell(0);
                    shipHeaderCell.setColspan(shipmentListTable.getNumberOfColumns());
                    // Each line fills one 6-column row: 5 columns for the product and 1 for the
                    // quantity. Changing either span shifts every following cell.
                    PdfPCell shipLineLeftCell = PrintUtils.getLefttAlignCell(5);
                    PdfPCell shipLineRightCell = PrintUtils.getLefttAlignCell(1);
                    Set<DeliveryPickListTuple> printPickListKeys = printPickListMap.keySet();
                    //Sorting the shipment keys
                    Set<DeliveryPickListTuple> printPickListKeysSorted = 
                        printPickListKeys.stream().collect(Collectors.toCollection(TreeSet::new));
                    Font boldFont = new Font(PrintConstants.FONT);
                    boldFont.setStyle(Font.BOLD);
                    for(DeliveryPickListTuple currTuple : printPickListKeysSorted){
                        // The header is the third tuple value followed by the second. For tuples
                        // built in preProcessShipmentsPickList the third value is "" and the
                        // second is the shipment RecordName.
                        String shipHeader = (String)currTuple.getThird()+currTuple.getSecond();
                        shipHeaderCell.setPhrase(new Paragraph(shipHeader,boldFont));
                        // The header spans all 6 columns, so it fills its row by itself. The
                        // spacer and completeRow then add a padded row before the lines.
                        shipmentListTable.addCell(shipHeaderCell);//also complete row
                        shipmentListTable.addCell(PrintUtils.getspacerCell());
                        shipmentListTable.completeRow();
                        List<PersistenceObject> shipLines = printPickListMap.get(currTuple);
                        for(PersistenceObject currShipLine : shipLines){
                            shipLineLeftCell.setPhrase(new Paragraph((String)currShipLine.get("__ORACO__Product_c"),PrintConstants.FONT));
                            shipLineRightCell.setPhrase(new Paragraph((String)currShipLine.get("__ORACO__Quantity_c"),PrintConstants.FONT));
                            shipmentListTable.addCell(shipLineLeftCell);
                            shipmentListTable.addCell(shipLineRightCell);
                            
                        }
                        shipmentListTable.addCell(PrintUtils.getDividerCell(shipmentListTable.getNumberOfColumns()));
                    }
             //----------------Amount Table------------------------------------------------------------------------------
                     String currencyCode=(String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.CurrencyCodeValue}");
                     String currencySymbol=PrintUtils.getCurrencySymbol(currencyCode);
                     PdfPTable pickListAmtTable = PrintUtils.getDefaultTable(6);
                     // The label takes 4 columns and the value 2, which fills one 6-column row.
                     // completeRow after each pair keeps the rows aligned.
                     PdfPCell amtLabelCell = PrintUtils.getRightAlignCell(4);
                     PdfPCell amtValueCell = PrintUtils.getLefttAlignCell(2);
                     
                     amtLabelCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,"OLabel.TotalItems1"),PrintConstants.FONT));
                     amtValueCell.setPhrase(new Paragraph(": " + AdfmfJavaUtilities.getELValue("#{pageFlowScope.TotalProductQuantity}"),PrintConstants.FONT));
                     pickListAmtTable.addCell(amtLabelCell);
                     pickListAmtTable.addCell(amtValueCell);
                     pickListAmtTable.completeRow();
                     
                     amtLabelCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,"OLabel.TotalAmount.ShoppingCartTotalAmount"),PrintConstants.FONT));
                     // A null amount in pageFlowScope fails here at toPlainString. The outer catch
                     // then skips the whole PDF.
                     amtValueCell.setPhrase(new Paragraph(": " +currencySymbol+PrintUtils.getFormattedCurrency(((BigDecimal) AdfmfJavaUtilities.getELValue("#{pageFlowScope.TotalProductAmount}"))
                                                                                        .toPlainString()),PrintConstants.FONT));
                     pickListAmtTable.addCell(amtLabelCell);
                     pickListAmtTable.addCell(amtValueCell);
                     pickListAmtTable.completeRow();
                          
                     amtLabelCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,"OLabel.AppliedDiscount"),PrintConstants.FONT));
                     amtValueCell.setPhrase(new Paragraph(": " +currencySymbol+PrintUtils.getFormattedCurrency(((BigDecimal) AdfmfJavaUtilities.getELValue("#{pageFlowScope.TotalProductDiscount}"))
                                                                                      .toPlainString()),PrintConstants.FONT));
                     pickListAmtTable.addCell(amtLabelCell);
                     pickListAmtTable.addCell(amtValueCell);
                     pickListAmtTable.completeRow();
                   
                     amtLabelCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,"OLabel.NetAmount"),PrintConstants.FONT));
                     amtValueCell.setPhrase(new Paragraph(": " +currencySymbol+PrintUtils.getFormattedCurrency(((BigDecimal) AdfmfJavaUtilities.getELValue("#{pageFlowScope.TotalProductDiscountAmount}"))
                                                                                       .toPlainString()),PrintConstants.FONT));
                     pickListAmtTable.addCell(amtLabelCell);
                     pickListAmtTable.addCell(amtValueCell);
                     pickListAmtTable.completeRow();            
                     
            // The generated record name is added to the file name to vary it between prints.
            String fileName = "PickList_"+new AppUtilBean().generateRecordName()+".pdf";
            PrintUtils.generateAndPrintPDF(fileName,
                                            dcTable,
                                             deliveryPicklistHeaderTable,
                                             shipmentListTable,
                                             pickListAmtTable);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    private Map<DeliveryPickListTuple, List<PersistenceObject>> preProcessShipmentsPickList(
                                                                                            CollectionOfPersistenceObjects... allCollectionsList){
        final String LOG_METHOD =  "preProcessShipmentsPickList()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // Returned as built so far. It is empty when there are no shipments, and it may be partly
        // filled if an exception stops the loops.
        Map<DeliveryPickListTuple, List<PersistenceObject>> printPickListMap = new HashMap<DeliveryPickListTuple, List<PersistenceObject>>();
        try{
        // The varargs are read by position: shipments, shipment lines, orders, order lines. The
        // caller must pass them in this order.
        CollectionOfPersistenceObjects shipmentCollection = allCollectionsList[0];
        CollectionOfPersistenceObjects shipmentLineCollection = allCollectionsList[1];
        CollectionOfPersistenceObjects orderCollection = allCollectionsList[2];
        CollectionOfPersistenceObjects orderLineCollection = allCollectionsList[3];
        List<PersistenceObject> currShipLines = null;
        String key = null;
        if(!CommonUtilBean.isEmpty(shipmentCollection)){
            for(PersistenceObject shipmentPO : shipmentCollection){
                // Shipments with status "Updated" get no map entry, so neither they nor their
                // lines appear on the pick list.
                if("Updated".equals(shipmentPO.get("ShipmentStatus")))
                continue;
               // Every key starts with an empty list, so a shipment with no lines still prints its
               // header and divider.
               DeliveryPickListTuple deliveryPickListTuple = new DeliveryPickListTuple((String)shipmentPO.get("Id"),
                                                                                   (String)shipmentPO.get("RecordName"),"");
                printPickListMap.put(deliveryPickListTuple, new ArrayList<PersistenceObject>());
            }
            
        }
        if(!CommonUtilBean.isEmpty(shipmentLineCollection)){
            for(PersistenceObject shipmentLinePO : shipmentLineCollection){
                 key = (String)shipmentLinePO.get("__ORACO__Shipment_Id_c");
                 // A line is kept only if its shipment id finds a list created above. Lines of
                 // skipped "Updated" shipments or of unknown shipments get null here and are
                 // dropped.
                 currShipLines = printPickListMap.get(new DeliveryPickListTuple(key,null,null));
                 if(currShipLines == null)
                continue;
                 currShipLines.add(shipmentLinePO);
            }
            
        }
        
        }catch(Exception e){
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return printPickListMap;
    }


    public void printPaymentDetails() throws DocumentException, FileNotFoundException {
        
        // This overload passes a null event to printPaymentDetails.
        printPaymentDetails(null);
    }


  /**
   * Method to retrieve the needed information and generate a PDF document to print the payment details
   *
   * @param actionEvent
   * @throws DocumentException
   * @throws FileNotFoundException
   */
  public void printPaymentDetails(ActionEvent actionEvent) throws DocumentException, FileNotFoundException {
    PdfPTable[] pdfTables = null;
    List<PdfPTable> listOfPDFTables = new ArrayList<PdfPTable>();
    BigDecimal totalCash = BigDecimal.ZERO;
    BigDecimal totalProofOfPurchase = BigDecimal.ZERO;
    BigDecimal totalElectronicTransfer = BigDecimal.ZERO;
    BigDecimal totalCreditCardTransaction = BigDecimal.ZERO;
    BigDecimal totalChecks = BigDecimal.ZERO;
    BigDecimal totalCredits = BigDecimal.ZERO;
    BigDecimal totalStoreCredits = BigDecimal.ZERO;
    BigDecimal totalCoupons = BigDecimal.ZERO;
    Map<String, BigDecimal> couponsMap = new HashMap<String, BigDecimal>();

    BigDecimal finalCashAmt = BigDecimal.ZERO;
    BigDecimal finalProofOfPurchaseAmt = BigDecimal.ZERO;
    BigDecimal finalElectronicTransferAmt = BigDecimal.ZERO;
    BigDecimal finalCreditCardTransactionAmt = BigDecimal.ZERO;
    BigDecimal finalChecksAmt = BigDecimal.ZERO;
    BigDecimal finalCreditsAmt = BigDecimal.ZERO;
    BigDecimal finalStoreCreditsAmt = BigDecimal.ZERO;
    BigDecimal finalCouponAmt = BigDecimal.ZERO;

    try {
      DistributionCentreHeader dcHeader = populateDistributionCentreHeaderInformation();
      PaymentInformation paymentInformation = populatePaymentInformation();
      Map<LegalEntity, List<Invoice>> legalEntityToInvoiceMap =
        populateLegalEntityToInvoiceMap(paymentInformation.getLegalEntities());
      Map<LegalEntity, List<CreditLine>> legalEntityToCreditLineMap =
        populateLegalEntityToCreditLineMap(paymentInformation.getLegalEntities());

      Font boldFont = new Font(PrintConstants.FONT);
      boldFont.setStyle(Font.BOLD);

      // Add the distribution center header PDF table
      listOfPDFTables.add(getDCHeaderPDFTable(dcHeader));

      // Add the payment header PDF table
      listOfPDFTables.add(getPaymentHeaderPDFTable(dcHeader, paymentInformation));

      // Traverse through key-value pair
      Iterator entries = legalEntityToInvoiceMap.entrySet().iterator();

      // Generate the printable PDF table for each of the legal entity and invoice information
      while (entries.hasNext()) {
        Map.Entry entry = (Map.Entry)entries.next();
        LegalEntity leHeader = (LegalEntity)entry.getKey();

        listOfPDFTables.add(getLegalEntityHeaderTable(leHeader));

        List<Invoice> invoiceList = (List<Invoice>)entry.getValue();

        //Re-initializing the total paid amounts
        totalCash = BigDecimal.ZERO;
        // Each legal entity gets its own summary, so every per-entity total restarts at zero here;
        // the running grand totals are carried separately in the final*Amt variables.
        totalProofOfPurchase = BigDecimal.ZERO;
        totalElectronicTransfer = BigDecimal.ZERO;
        totalCreditCardTransaction = BigDecimal.ZERO;
        totalChecks = BigDecimal.ZERO;
        totalCredits = BigDecimal.ZERO;
        totalStoreCredits = BigDecimal.ZERO;
        totalCoupons = BigDecimal.ZERO;
        // A fresh map per legal entity keeps one entity's coupon names out of the next entity's
        // summary table.
        couponsMap = new HashMap<String, BigDecimal>();

        /**
         * Traverse through the list and calculate the individual paid reported in the Cumulative Payment Summary Table
         * Individual paid amount for each mode of cash tender.
         */
        for (Invoice invoice : invoiceList) {
          listOfPDFTables.add(getInvoiceInformationToPDFTable(invoice));

          listOfPDFTables.add(getInvoiceLineInformationToPDFTable(invoice.getInvoiceLines()));

          // Every invoice amount getter is added unchecked, so each one must return a non-null
          // BigDecimal, zero when that tender was not used.
          totalCash = totalCash.add(invoice.getCashAmount());
          totalProofOfPurchase = totalProofOfPurchase.add(invoice.getProofOfPurchaseAmount());
          totalElectronicTransfer = totalElectronicTransfer.add(invoice.getElectronicPaymentAmount());
          totalCreditCardTransaction = totalCreditCardTransaction.add(invoice.getCreditCardAmount());
          totalChecks = totalChecks.add(invoice.getCheckAmount());
          totalCredits = totalCredits.add(invoice.getCreditLineAmount());
          totalStoreCredits = totalStoreCredits.add(invoice.getStoreCreditAmount());
          if (invoice.getCouponsMap().size() > 0) {
            Iterator invoiceCoupons = invoice.getCouponsMap().entrySet().iterator();
            while (invoiceCoupons.hasNext()) {
              Map.Entry couponEntry = (Map.Entry)invoiceCoupons.next();
              String couponName = (String)couponEntry.getKey();
              BigDecimal couponAmount = (BigDecimal)couponEntry.getValue();
              totalCoupons = totalCoupons.add(couponAmount);
              // Only the last amount seen for a coupon name is kept in this map, rounded to two
              // places, for example 1.005 becomes 1.01. totalCoupons, by contrast, sums every
              // coupon at full precision, so the map and the total can differ.
              couponsMap.put(couponName, couponAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
            }
          }
        }

        PaymentSummary paymentSummary =
          new PaymentSummary(totalCash, totalProofOfPurchase, totalElectronicTransfer, totalCreditCardTransaction,
                             totalChecks, totalCredits, totalStoreCredits, couponsMap,
                             paymentInformation.getCurrencyCode());
        
        listOfPDFTables.add(getPaymentSummaryPDFTable(paymentSummary, false));
        // The grand totals are built only after the entity summary is added, so each entity's
        // figures are counted exactly once.
        finalCashAmt = finalCashAmt.add(totalCash);
        finalProofOfPurchaseAmt = finalProofOfPurchaseAmt.add(totalProofOfPurchase);
        finalElectronicTransferAmt = finalElectronicTransferAmt.add(totalElectronicTransfer);
        finalCreditCardTransactionAmt = finalCreditCardTransactionAmt.add(totalCreditCardTransaction);
        finalChecksAmt = finalChecksAmt.add(totalChecks);
        finalCreditsAmt = finalCreditsAmt.add(totalCredits);
        finalStoreCreditsAmt = finalStoreCreditsAmt.add(totalStoreCredits);
        finalCouponAmt = finalCouponAmt.add(totalCoupons);
      }

      String currencyCode = null;
      String currencySymbol = null;
      entries = legalEntityToCreditLineMap.entrySet().iterator();
      while (entries.hasNext()) {
        Map.Entry entry = (Map.Entry)entries.next();

        LegalEntity leHeader = (LegalEntity)entry.getKey();
        List<CreditLine> values = (List<CreditLine>)entry.getValue();
        // Credit lines carry only cash, electronic, check and store credit amounts. The other
        // totals are left as they are and are not passed to this summary.
        totalCash = BigDecimal.ZERO;
        totalElectronicTransfer = BigDecimal.ZERO;
        totalChecks = BigDecimal.ZERO;
        totalStoreCredits = BigDecimal.ZERO;
        listOfPDFTables.add(getLegalEntityHeaderTable(leHeader));
        for (CreditLine creditLine : values) {
          listOfPDFTables.add(getCreditLineToPDFTable(creditLine, paymentInformation.getCurrencyCode()));
          totalCash = totalCash.add(creditLine.getCashAmount());
          totalElectronicTransfer = totalElectronicTransfer.add(creditLine.getElectronicPaymentAmount());
          totalChecks = totalChecks.add(creditLine.getCheckAmount());
          totalStoreCredits = totalStoreCredits.add(creditLine.getStoreCreditAmount());
        }
        PaymentSummary paymentSummary =
          new PaymentSummary(totalCash, totalElectronicTransfer, totalChecks, totalStoreCredits,
                             paymentInformation.getCurrencyCode());
        listOfPDFTables.add(getPaymentSummaryPDFTable(paymentSummary, false));
        // Credit line totals go into the same grand totals as the invoices, so the final summary
        // covers both maps.
        finalCashAmt = finalCashAmt.add(totalCash);         
        finalElectronicTransferAmt = finalElectronicTransferAmt.add(totalElectronicTransfer);
        finalChecksAmt = finalChecksAmt.add(totalChecks);
        finalStoreCreditsAmt = finalStoreCreditsAmt.add(totalStoreCredits);
      }
      
      // This is the only summary built with the aggregate coupon total rather than a per-name map,
      // and it is the only one rendered with the final flag set to true.
      PaymentSummary paymentSummary =
        new PaymentSummary(finalCashAmt, finalProofOfPurchaseAmt, finalElectronicTransferAmt,
                           finalCreditCardTransactionAmt, finalChecksAmt, finalCreditsAmt, finalStoreCreditsAmt,
                           finalCouponAmt, paymentInformation.getCurrencyCode());

      listOfPDFTables.add(getPaymentSummaryPDFTable(paymentSummary, true));
      
      // The flag is a string in page flow scope. printHardCodedPaymentSummaryReport sets it to
      // "true" before printing and resets it to "false" afterwards, so only that path adds the
      // returned products section.
      String isSummaryPrint = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isSummaryPaymentPrint}");
      if ("true".equals(isSummaryPrint)) {
        TypeLibrary tlib = TypeLibrary.getInstance();
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("searchByOrderDate");
        // Only the first 500 rows, 0 to 499, of each fetch are read, so any further orders or
        // lines do not appear on the report.
        fetchObjects("__ORACO__OrderDSD_cMaster", queryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects returnOrderCollection =
          (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");
        CollectionOfPersistenceObjects retOrderLineCollection =
          new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__OrderLineDSD_cMaster"));
        int orderCnt = 0;
        if (!CommonUtilBean.isEmpty(returnOrderCollection)) {
          for (PersistenceObject returnOrderMaster : returnOrderCollection) {
            orderCnt++;
            String orderId = (String)returnOrderMaster.get("Id");
            ArrayList<String> queryNames2 = new ArrayList<String>();
            queryNames2.add("default");
            // The line fetch is scoped through pageFlowScope.orderId, so this must be set before
            // each fetch. Each fetch also replaces the stored line collection, which is why the
            // lines are copied into retOrderLineCollection as they are read.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderId}", orderId);
            fetchObjects("__ORACO__OrderLineDSD_cMaster", queryNames2, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects curRetOrderLineCollection =
              (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
            if (null != curRetOrderLineCollection) {
              for (PersistenceObject retOrderLineMaster : curRetOrderLineCollection) {
                retOrderLineCollection.add(retOrderLineMaster);
              }
            }
          }
          // currencyCode is taken from the first order, but the symbol printed comes from the
          // payment's currency code.
          currencyCode = (String)((PersistenceObject)returnOrderCollection.get(0)).get("CurrencyCode");
          currencySymbol = PrintUtils.getCurrencySymbol(paymentInformation.getCurrencyCode());
          // The merged lines from all orders replace the last single-order result held under this
          // key.
          super.put("__ORACO__OrderLineDSD_cMaster", retOrderLineCollection);
        }
        // Three columns, with the product cell spanning two and the total in the third, so each
        // product row fills exactly one table row.
        PdfPTable orderLineTable = PrintUtils.getDefaultTable(3);
        PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
        PdfPCell orderLineDescCell = PrintUtils.getDescriptionCell(4);
        PdfPCell productCell = PrintUtils.getLefttAlignCell();
        productCell.setColspan(2);

        if (!CommonUtilBean.isEmpty(retOrderLineCollection)) {
          PdfPCell headerCell = PrintUtils.getHeaderCell(1);
          headerCell.setColspan(orderLineTable.getNumberOfColumns());
          headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Products Returned"),
                                             PrintConstants.FONT));
          orderLineTable.addCell(PrintUtils.getDividerCell(orderLineTable.getNumberOfColumns()));
          orderLineTable.addCell(headerCell);
          orderLineTable.completeRow();
          orderLineTable.addCell(PrintUtils.getDividerCell(orderLineTable.getNumberOfColumns()));
          orderLineTable.addCell(PrintUtils.getspacerCell());
          orderLineTable.completeRow();
          productCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                            "OLabel.Product.ProductName4"),
                                              PrintConstants.FONT));
          orderLineTable.addCell(productCell);
          rAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.Total.OrderTotal"),
                                             PrintConstants.FONT));
          orderLineTable.addCell(rAlignCell);
          orderLineTable.completeRow();
          orderLineTable.addCell(PrintUtils.getDividerCell(orderLineTable.getNumberOfColumns()));
        }
        // When there are no returned lines, this loop does nothing and only the trailing divider
        // is added. When there were no orders at all, currencySymbol stays null and would print as
        // "null" before each price.
        for (PersistenceObject currentOrderLine : retOrderLineCollection) {
          //insert table row for product name and order price
          productCell.setPhrase(new Paragraph((String)currentOrderLine.get("__ORACO__Product_c"),
                                              PrintConstants.FONT));
          orderLineTable.addCell(productCell);
          rAlignCell.setPhrase(new Paragraph(currencySymbol +
                                             (String)currentOrderLine.get("__ORACO__TotalPrice_c"),
                                             PrintConstants.FONT));
          orderLineTable.addCell(rAlignCell);
          orderLineTable.completeRow();
          //end of the table row
          //begin order line description row
          StringBuilder orderLineDesc = new StringBuilder();
          orderLineDesc.append(currentOrderLine.get("__ORACO__Quantity_c") + " ");
          orderLineDesc.append(currentOrderLine.get("__ORACO__UOM_c"));
          orderLineDesc.append(" @ ");
          String discount = (String)currentOrderLine.get("__ORACO__Discount_c");
          if (discount != null && !discount.equals("0")) {
            // The stored discount is a fraction. For example, "0.155" becomes 15.50 after
            // multiplying by 100 and rounding, then 15.5 after trailing zeros are stripped, and
            // prints as "15.5% ".
            BigDecimal realDiscount = CommonConstants.BD_100.multiply(new BigDecimal(discount));
            realDiscount = realDiscount.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
            orderLineDesc.append(realDiscount.toPlainString() + "% ");
            orderLineDesc.append(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Off.DiscountOff") + " ");
          }
          orderLineDesc.append(currencySymbol +
                               PrintUtils.getFormattedCurrency((String)currentOrderLine.get("__ORACO__UnitPrice_c")));
          orderLineDescCell.setPhrase(new Paragraph(orderLineDesc.toString(), PrintConstants.FONT));
          orderLineTable.addCell(orderLineDescCell);
          orderLineTable.completeRow();
          //insert spacer row
          orderLineTable.addCell(PrintUtils.getspacerCell());
          orderLineTable.completeRow();
        }
        //insert a divider row
        orderLineTable.addCell(PrintUtils.getDividerCell(4));
        listOfPDFTables.add(orderLineTable);
      }


      // Add privacy policy section to the PDF
      listOfPDFTables.add(getPrivacyPolicyPDFTable());

      // Add Signature
      listOfPDFTables.add(getSignatureTable(paymentInformation.getPaymentRecordNumber()));

      // The list order fixes the page order: DC header, payment header, the invoice blocks and
      // credit blocks for each entity, the grand summary, returned products, privacy policy, then
      // the signature.
      pdfTables = listOfPDFTables.toArray(new PdfPTable[0]);

      // The file name depends only on the payment record number, so printing the same payment
      // again produces the same name.
      String fileName = "Payment_" + paymentInformation.getPaymentRecordNumber() + ".pdf";

      // Generates and displays the PDF
      PrintUtils.generateAndPrintPDF(fileName, pdfTables);
      pdfTables = null;
    } catch (Exception e) {
      // Any failure is only printed to the stack trace and no PDF is produced, so callers never
      // see an exception from this method.
      e.printStackTrace();
      pdfTables = null;
    } finally {
      pdfTables = null;
    }
  }


  /**
   * Print Cumulative Payment Summary Report.
   */
  public void printPaymentSummary() {
    // Lets the summary be printed without a UI event; the event argument is never read.
    printPaymentSummary(null);
  }

  
  /**
   * Print Cumulative Payment Summary Report.
   * @param actionEvent
   */
  public void printPaymentSummary(ActionEvent actionEvent) {
    String LOG_METHOD = "printPaymentSummary()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
    //fetch Account
    String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
    // The OrganizationDetail "byPartyId" query is scoped through pageFlowScope.partyId, so this
    // must be set before the fetch.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
    ArrayList<String> defaultQueryNames = new ArrayList<String>(Arrays.asList("byPartyId"));
    fetchObjects("OrganizationDetail", defaultQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    CollectionOfPersistenceObjects currentAccounts = (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
    PersistenceObject accountPO = null;
    String printTemplateId = null;
    if (!CommonUtilBean.isEmpty(currentAccounts)) {
      // Only the first matching organization is used, and its template id decides which report is
      // printed.
      accountPO = (PersistenceObject)currentAccounts.get(0);
    }
    //get printTemplateId
    if (accountPO != null) {
      printTemplateId = (String)accountPO.get("OrganizationDEO___ORACO__PaymentPrintTmpl_Id_c");
    }
    //print with the template if there is one, otherwise fall back to the hard-coded report
    if (printTemplateId != null && !printTemplateId.isEmpty()) {
      try {
        PaymentFeatureHandler handler = new PaymentFeatureHandler();
        byte[] resultantPdf = null;
        //generate PDF source based on the template
        resultantPdf = PdfReportManager.getInstance().generatePdfDocument(handler, printTemplateId);
        //perform signature
        List<String> signFields = PdfReportManager.getInstance().extractSignatureFields(resultantPdf);
        // Only the first signature field is handed to the payment handler before the signatures
        // are applied.
        if (signFields != null && !signFields.isEmpty()) {
          handler.processPaymentSpecificSignature(signFields.get(0));
          resultantPdf = PdfReportManager.getInstance().processSignatures(resultantPdf, printTemplateId);
        }
        PdfReportManager.getInstance().displayPdfDocument(resultantPdf, "Payment_Summary");
      }
      catch (Exception e) {
        // Any failure while generating, signing or displaying from the template falls back to the
        // built-in report, so the user still gets a printout.
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        printHardCodedPaymentSummaryReport(null);
      }
    } else {
      printHardCodedPaymentSummaryReport(null);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  
  /**
   * Call Print Payment Report method with the summary print flag set.
   * @param actionEvent
   */
  public void printHardCodedPaymentSummaryReport(ActionEvent actionEvent) {
    String LOG_METHOD = "printHardCodedPaymentSummaryReport()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      // This flag makes the payment report include the returned products section.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.isSummaryPaymentPrint}", "true");
      printPaymentReceipt(null);
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    } finally {
      // The flag is reset in finally so that later ordinary payment prints do not include returned
      // products, even if printing throws.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.isSummaryPaymentPrint}", "false");
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }




    public void printPaymentReceipt(ActionEvent actionEvent) throws DocumentException, FileNotFoundException {

        PdfPTable[] pdfTables = null;
        List<PdfPTable> listOfPDFTables = new ArrayList<PdfPTable>();
        // These flags are instance fields, so they are reset on every call. That keeps a value
        // from an earlier receipt from carrying over. They are read further down to decide whether
        // the IOU and container legal texts are printed.
        printIOU = Boolean.FALSE;
        printContainerLegal = Boolean.FALSE;
        String signRecordNumber = null;
        try {
            DistributionCentreHeader dcHeader = populateDistributionCentreHeaderInformation();

            //Get the route type to print certain info for particular route type only.            
            String routeType = dcHeader.getRouteType();
            // A missing route type is treated as presales, and so is the literal text "null".
            // Presales matches neither the delivery nor the autosales check below, so the
            // container and E-Data sections are left out.
            if (null == routeType || "".equals(routeType) || "null".equals(routeType)) { 
                routeType = "ORA_ACO_ROUTE_TYPE_PRESALES";
            }
                
            PaymentInformation paymentInformation = populatePaymentInformation();

            //Set up spacer and a divider table to separate the different order lines.
            PdfPTable dividerTable = PrintUtils.getDefaultTable(1);
            PdfPCell dCell = PrintUtils.getDividerCell(dividerTable.getNumberOfColumns(), ".");
            dividerTable.addCell(dCell);
            dividerTable.completeRow();
            

            //Add an empty record for spacing
            PdfPTable spacerTable = PrintUtils.getDefaultTable(1);
            dCell = PrintUtils.getspacerCell();
            spacerTable.addCell(dCell);
            spacerTable.completeRow();

            String orderId = "";

            //Populate listOfOrderPO
            ArrayList<String> queryNamesOrd = new ArrayList<>();
            queryNamesOrd.add("searchByTodayOrder");
            
            // Only records 0 to 499 are fetched. Any orders beyond that range do not appear on the
            // receipt.
            fetchObjects("__ORACO__OrderDSD_cMaster", queryNamesOrd, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            
            CollectionOfPersistenceObjects listOfOrderPO =
                (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");      
            BigDecimal totalTaxAmt = BigDecimal.ZERO;
            BigDecimal totalOrderAmt = BigDecimal.ZERO ;
            String currencyCode = null;
            
            for (PersistenceObject orderPO : listOfOrderPO) {
                orderId = (String)orderPO.get("Id");
                // The order line fetch below passes no order id. This scope value is set first,
                // before the lines are fetched for this order.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderId}", orderId);
                
                String orderType = (String)orderPO.get("__ORACO__OrderType_c");
                // Return orders are skipped in this pass and printed in the second loop, so sales
                // always come before returns.
                if ("ORA_ACO_ORDER_TYPE_RETURN".equals(orderType)) { continue; } 
                //Calculate tax amount from the tax fields of the order.
                BigDecimal taxAmt = BigDecimal.ZERO;
                int i;
                // The tax fields are numbered 1 to 10, and empty ones are skipped. For example,
                // Tax1 "1.50" plus Tax3 "2.25" gives 3.75. A value that is not numeric throws, and
                // the outer catch then prints nothing at all.
                for (i = 1; i <= 10; i++) {
                    String taxAmtStr = (String)orderPO.get("__ORACO__Tax" + i + "_c");
                    if (!StringUtils.isEmpty(taxAmtStr))
                        taxAmt = taxAmt.add(new BigDecimal(taxAmtStr));
                }
                totalTaxAmt = totalTaxAmt.add(taxAmt);
                
                //Calculate Total Order Amount
                String orderAmtStr = (String)orderPO.get("__ORACO__TotalOrderAmountWithTax_c");
                // A missing total counts as zero. It still adds an order section, but nothing is
                // added to the total.
                if (null == orderAmtStr || "".equals(orderAmtStr)) { orderAmtStr = "0.00"; }
                BigDecimal orderAmt = new BigDecimal(orderAmtStr);
                totalOrderAmt = totalOrderAmt.add(orderAmt);
                // Each order overwrites this, so the currency of the last non-return order is the
                // one used for the totals below.
                currencyCode = (String)orderPO.get("CurrencyCode");
                
                // The header, route and account blocks are repeated for every order, so each order
                // reads as its own slip.
                listOfPDFTables.add(getDCTable(dcHeader)); //write DC Table
                listOfPDFTables.add(getRoutePDFTable(dcHeader)); //write Route Table

                listOfPDFTables.add(getAccountTable(paymentInformation));

                listOfPDFTables.add(getOrderTable(orderPO, false));

                //Populate listOfOrderLinePO
                queryNamesOrd.clear();
                queryNamesOrd.add("default");
                fetchObjects("__ORACO__OrderLineDSD_cMaster", queryNamesOrd, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects listOfOrderLinesPO =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");

                // The product assortment id is set in scope before the line table is built. It
                // stays the same for every order.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.productAssortmentId}", paymentInformation.getAccountProdAssortId());
                
                listOfPDFTables.add(getOrderLinesTable(listOfOrderLinesPO, false));
                // The same spacer and divider instances are added many times over. Each one is
                // built once above and never changed afterwards.
                listOfPDFTables.add(spacerTable);
                listOfPDFTables.add(spacerTable);
                listOfPDFTables.add(dividerTable);
                listOfPDFTables.add(spacerTable);
                listOfPDFTables.add(spacerTable);
            }
            //Print Total Sales Tax
            
            String orderTaxTotalLabel = "Total Tax";
            String oCurrencySymbol = PrintUtils.getCurrencySymbol(currencyCode);
            // Both totals appear only when the sum of the order amounts is above zero. The tax
            // total is therefore left out whenever the order total is zero, even if tax is
            // present.
            if (totalOrderAmt.compareTo(BigDecimal.ZERO) > 0) { listOfPDFTables.add(getTotalOrderAmountTable(totalTaxAmt, orderTaxTotalLabel, oCurrencySymbol)); }

            //Print Total Order Amount
            String orderTotalLabel = 
                PrintUtils.getMessageFailSafe(genresourceBundle, "Header.TotalOrderAmount");

            if (totalOrderAmt.compareTo(BigDecimal.ZERO) > 0) { listOfPDFTables.add(getTotalOrderAmountTable(totalOrderAmt, orderTotalLabel, oCurrencySymbol)); }


            //Process return orders now

            totalOrderAmt = BigDecimal.ZERO ;
            // This is a second pass over the same collection, and it keeps only return orders.
            // Returns are summed from the order amount field, not from the amount with tax used
            // for sales.
            for (PersistenceObject orderPO : listOfOrderPO) {
                orderId = (String)orderPO.get("Id");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderId}", orderId);
                
                String orderType = (String)orderPO.get("__ORACO__OrderType_c");
                // This is the opposite of the filter in the first loop. Between them, each order
                // is printed exactly once.
                if (!"ORA_ACO_ORDER_TYPE_RETURN".equals(orderType)) { continue; } 
                
                //Calculate Total Order Amount
                String orderAmtStr = (String)orderPO.get("__ORACO__OrderAmount_c");
                if (null == orderAmtStr || "".equals(orderAmtStr)) { orderAmtStr = "0.00"; }
                BigDecimal orderAmt = new BigDecimal(orderAmtStr);
                totalOrderAmt = totalOrderAmt.add(orderAmt);
                currencyCode = (String)orderPO.get("CurrencyCode");
                
                listOfPDFTables.add(getDCTable(dcHeader)); //write DC Table
                listOfPDFTables.add(getRoutePDFTable(dcHeader)); //write Route Table

                listOfPDFTables.add(getAccountTable(paymentInformation));

                listOfPDFTables.add(getOrderTable(orderPO, true));

                //Populate listOfOrderLinePO
                queryNamesOrd.clear();
                queryNamesOrd.add("default");
                fetchObjects("__ORACO__OrderLineDSD_cMaster", queryNamesOrd, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects listOfOrderLinesPO =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");

                AdfmfJavaUtilities.setELValue("#{pageFlowScope.productAssortmentId}", paymentInformation.getAccountProdAssortId());
                
                listOfPDFTables.add(getOrderLinesTable(listOfOrderLinesPO, true));
                listOfPDFTables.add(spacerTable);
                listOfPDFTables.add(spacerTable);
                listOfPDFTables.add(dividerTable);
                listOfPDFTables.add(spacerTable);
                listOfPDFTables.add(spacerTable);
            }
            //Print Total Return Amount
            oCurrencySymbol = PrintUtils.getCurrencySymbol(currencyCode);
            orderTotalLabel = 
                PrintUtils.getMessageFailSafe(genresourceBundle, "Header.TotalReturnAmount");

            // The return total is printed only when it is above zero, the same rule as for sales.
            if (totalOrderAmt.compareTo(BigDecimal.ZERO) > 0) { listOfPDFTables.add(getTotalOrderAmountTable(totalOrderAmt, orderTotalLabel, oCurrencySymbol)); }

            //Process Invoices now
            String invoiceId = "";
            ArrayList<String> queryNames = new ArrayList<>();
            queryNames.add("getInvoiceByInvoiceDate");
            
            fetchObjects("__ORACO__InvoiceDSD_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            
            CollectionOfPersistenceObjects listOfInvoicePO =
                (CollectionOfPersistenceObjects)super.get("__ORACO__InvoiceDSD_cMaster");
            for (PersistenceObject invoicePO : listOfInvoicePO) {
                invoiceId = (String)invoicePO.get("Id");                
                // The invoice line fetch below passes no invoice id, so the current invoice id is
                // placed in scope first.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.invoiceId}", invoiceId);
                
                // Invoices start with their own table before the usual header blocks, so their
                // layout order differs from the orders.
                listOfPDFTables.add(getInvoiceLETable(invoicePO));
                listOfPDFTables.add(getDCTable(dcHeader)); //write DC Table
                listOfPDFTables.add(getRoutePDFTable(dcHeader)); //write Route Table

                listOfPDFTables.add(getAccountTable(paymentInformation));
                listOfPDFTables.add(getAccountTaxTable(paymentInformation)); //"Invoice to" section
                listOfPDFTables.add(getInvoiceTable(invoicePO, routeType));

                //Populate listOfInvoiceLinesPO
                queryNames.clear();
                queryNames.add("default");
                fetchObjects("__ORACO__InvoiceLineDSD_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects listOfInvoiceLinesPO =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__InvoiceLineDSD_cMaster");
                // The lines are passed through promotion population before printing. The invoice
                // line table uses the list this call returns.
                listOfInvoiceLinesPO = populatePromotionToInvoiceLines(listOfInvoiceLinesPO);
                //Print Invoice Lines
                listOfPDFTables.add(getInvoiceLinesTable(listOfInvoiceLinesPO));

                //Print Invoice Summary
                listOfPDFTables.add(getInvoiceSummaryTable(invoicePO));
                listOfPDFTables.add(spacerTable);
                listOfPDFTables.add(spacerTable);
                listOfPDFTables.add(spacerTable);

                listOfPDFTables.add(dividerTable);

                listOfPDFTables.add(spacerTable);
                listOfPDFTables.add(spacerTable);
            }

            //As there are no Orders or Invoices, print DC Details and Account Details
            if (listOfOrderPO.size() == 0 && listOfInvoicePO.size() == 0) {
                listOfPDFTables.add(getDCTable(dcHeader));
                listOfPDFTables.add(getRoutePDFTable(dcHeader));
                listOfPDFTables.add(getAccountTable(paymentInformation));
            }
            

            //Process credit lines & payment lines.

            //populate listOfCreditLinesPO
            queryNames = new ArrayList<String>();
            queryNames.add("default");
            fetchObjects("__ORACO__CreditLineDSD_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            
            CollectionOfPersistenceObjects listOfCreditLinesPO =
                (CollectionOfPersistenceObjects)super.get("__ORACO__CreditLineDSD_cMaster");

            //populate listOfPaymentLinesPO
            queryNames = new ArrayList<>();
            queryNames.add("ByAccountId");
            // The payment line query "ByAccountId" gets the account through page flow scope. The
            // value is copied there from application scope before the fetch.
            String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}")	;
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", accountId);
            fetchObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            
            CollectionOfPersistenceObjects listOfPaymentLinesPO =
                (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");

            //Print Pay for Credit Line section.
            listOfPDFTables.add(getPayForCreditLineTable(listOfPaymentLinesPO, listOfInvoicePO));

            //Print Payment Summary section.
            listOfPDFTables.add(getPaymentSummaryTable(listOfPaymentLinesPO));

            //Print Credit Legal Verbiage
            if (printIOU)
                listOfPDFTables.add(getCreditLegalVerbiagePDFTable());


            //Print Account Credit Line Available Balances
            if (null != listOfCreditLinesPO && listOfCreditLinesPO.size() > 0) {
                listOfPDFTables.add(getCreditLineAvailableBalTable(listOfCreditLinesPO));
            }


            //Print Store credit section
            String storeCreditCurrency = "";
            // The store credit currency comes from the first order, then the first invoice, then
            // the first payment line. If all are empty, it stays an empty string.
            if (listOfOrderPO.size() > 0) {
                storeCreditCurrency = (String)((PersistenceObject)listOfOrderPO.get(0)).get("CurrencyCode");
            } else if (listOfInvoicePO.size() > 0) {
                storeCreditCurrency = (String)((PersistenceObject)listOfInvoicePO.get(0)).get("CurrencyCode");
            } else if (listOfPaymentLinesPO.size() > 0) {
                storeCreditCurrency = (String)((PersistenceObject)listOfPaymentLinesPO.get(0)).get("CurrencyCode");
            }
            
            listOfPDFTables.add(getStoreCreditTable(storeCreditCurrency));

            //Container Balances and Container Legal Statements
            if ("ORA_ACO_ROUTE_TYPE_DELIVERY".equals(routeType) || 
                "ORA_ACO_ROUTE_TYPE_AUTOSALES".equals(routeType)) {
                listOfPDFTables.add(getContainerBalTable());
                if (printContainerLegal)
                    listOfPDFTables.add(getContainerLegalVerbiagePDFTable());
            }

            //Signature section
            signRecordNumber = paymentInformation.getPaymentRecordNumber();
            listOfPDFTables.add(getPaymentSignatureTable(signRecordNumber));

            //DC Privacy Statement section
            listOfPDFTables.add(getPrivacyPolicyPDFTable());

            //Account mobile info section
            listOfPDFTables.add(getAccountMobileInfoPDFTable(paymentInformation, "ONE"));
            listOfPDFTables.add(getAccountMobileInfoPDFTable(paymentInformation, "TWO"));
            listOfPDFTables.add(getAccountMobileInfoPDFTable(paymentInformation, "THREE"));

            //E-Data statutory verbiage section appears only for Delivery and Autosales routes
            if ("ORA_ACO_ROUTE_TYPE_DELIVERY".equals(routeType) || 
                "ORA_ACO_ROUTE_TYPE_AUTOSALES".equals(routeType)) {
                listOfPDFTables.add(getEDataLegalVerbiagePDFTable());
            }

            //Convert List into Array
            pdfTables = listOfPDFTables.toArray(new PdfPTable[0]);

            // The file name comes from the payment record number, for example
            // "PayReceipt_1001.pdf". A null number gives "PayReceipt_null.pdf".
            String fileName = "PayReceipt_"+paymentInformation.getPaymentRecordNumber()+".pdf";
            PrintUtils.generateAndPrintPDF(fileName, pdfTables);
	    pdfTables = null;

        } catch (Exception e) {
            // Any failure, whether from a fetch, number parsing or PDF output, ends up here. Only
            // the stack trace is printed, and no receipt is produced.
            e.printStackTrace();
            pdfTables = null;
        } finally {
            pdfTables = null;
        }
    }


    /**
     * Builds the distribution centre block: the centre name, the phone number, then a spacer. One
     * header cell is reused, and each addCell happens right after its setPhrase, so every row gets
     * the text set just before it.
     */
    private PdfPTable getDCTable(DistributionCentreHeader dcHeader) {
        PdfPTable dcHeaderTable = PrintUtils.getDefaultTable(1);
        PdfPCell headerCell = PrintUtils.getHeaderCell(1);
        headerCell.setPhrase(
            new Paragraph(dcHeader.getDistributionCentreName(), PrintConstants.FONT));

        dcHeaderTable.addCell(headerCell);

        //Write Phone Number
        headerCell.setPhrase(new Paragraph(dcHeader.getDistributionCentrePhoneNumber(), 
                                           PrintConstants.FONT));
        dcHeaderTable.addCell(headerCell);

        //Add an empty record for spacing
        PdfPCell dCell = PrintUtils.getspacerCell();
        dcHeaderTable.addCell(dCell);
        dcHeaderTable.completeRow();

        return dcHeaderTable;
    }


    /**
     * Builds the route block with route number, sales representative and territory manager, each
     * as "label: value", then a spacer. If a message is missing, the label falls back to
     * getMessageFailSafe.
     */
    private PdfPTable getRoutePDFTable(DistributionCentreHeader dcHeader) {
        PdfPTable routeTable = PrintUtils.getDefaultTable(1);
        PdfPCell headerCell = PrintUtils.getHeaderCell(0);
        PrintUtils.getTimeInStyle(new Date(), DateFormat.SHORT);


        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Route1") + 
                                           ": " + dcHeader.getRouteNumber(), PrintConstants.FONT));
        routeTable.addCell(headerCell);

        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, 
                                                                "OLabel.Representative.SalesRepresentative") + 
                                           ": " + dcHeader.getSalesPersonName(), PrintConstants.FONT));
        routeTable.addCell(headerCell);

        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, 
                                                                "OLabel.TerritoryManager.TerritoryManagerName") + 
                                           ": " + dcHeader.getTerritoryManagerName(), 
                                           PrintConstants.FONT));
        routeTable.addCell(headerCell);


        //Draw a table cell to write spacer after the route information
        PdfPCell dCell = PrintUtils.getspacerCell();
        routeTable.addCell(dCell);

        routeTable.completeRow();

        return routeTable;
    }


    /**
     * Builds the account block: customer id, store type, account name and address. Address lines 2
     * and 3 and attribute 3 are left out only when they are null, so empty strings still print as
     * blank rows. A null state, postal code or city prints as the text "null".
     */
    private PdfPTable getAccountTable(PaymentInformation paymentInformation) {

        PdfPTable accountTable = PrintUtils.getDefaultTable(1);
        PdfPCell headerCell = PrintUtils.getHeaderCell(0);

        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, 
                                                                "OLabel.CustomerID") + 
                                           ": " + paymentInformation.getAccountCustomerId(), 
                                           PrintConstants.FONT));
        accountTable.addCell(headerCell);


        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, 
                                                                "OLabel.StoreType") + 
                                           ": " + paymentInformation.getAccountStoreType(), 
                                           PrintConstants.FONT));
        accountTable.addCell(headerCell);

        headerCell.setPhrase(new Paragraph(paymentInformation.getAccount(), PrintConstants.FONT));
        accountTable.addCell(headerCell);


        headerCell.setPhrase(new Paragraph(paymentInformation.getAccountAddressLine1(), 
                                           PrintConstants.FONT));
        accountTable.addCell(headerCell);
        accountTable.completeRow();

        // completeRow after each optional line keeps every entry on its own row, even when earlier
        // rows were skipped.
        if (null != paymentInformation.getAccountAddressLine2()) {
            headerCell.setPhrase(new Paragraph(paymentInformation.getAccountAddressLine2(), 
                                               PrintConstants.FONT));
            accountTable.addCell(headerCell);
            accountTable.completeRow();
        }

        if (null != paymentInformation.getAccountAddressLine3()) {
            headerCell.setPhrase(new Paragraph(paymentInformation.getAccountAddressLine3(), 
                                               PrintConstants.FONT));
            accountTable.addCell(headerCell);
            accountTable.completeRow();
        }

        headerCell.setPhrase(new Paragraph(paymentInformation.getAccountState(), 
                                           PrintConstants.FONT));
        accountTable.addCell(headerCell);
        accountTable.completeRow();

        headerCell.setPhrase(new Paragraph(paymentInformation.getAccountPostalCode() + 
                                           ", " + paymentInformation.getAccountCity(), 
                                           PrintConstants.FONT));
        accountTable.addCell(headerCell);
        accountTable.completeRow();
        
        if (null != paymentInformation.getAccountAddressAttr3()) {
            headerCell.setPhrase(new Paragraph(paymentInformation.getAccountAddressAttr3(), 
                                               PrintConstants.FONT));
            accountTable.addCell(headerCell);
            accountTable.completeRow();
        }
        
        //Draw a table cell to write spacer after Account Details
        PdfPCell dCell = PrintUtils.getspacerCell();
        accountTable.addCell(dCell);

        accountTable.completeRow();

        return accountTable;
    }


    /**
     * Builds the "Invoice to" block. It is printed only when the account has a tax id. Otherwise
     * the table holds just the spacer, and the spacing stays the same for every invoice.
     */
    private PdfPTable getAccountTaxTable(PaymentInformation paymentInformation) {

        PdfPTable accountTable = PrintUtils.getDefaultTable(1);
        PdfPCell headerCell = PrintUtils.getHeaderCell(0);
        PdfPCell cAlignCell = PrintUtils.getCenterAlignCell();

        String accountTaxId = paymentInformation.getAccountTaxId();
        // An empty tax id and the literal text "null" count as missing, the same as a real null.
        if (null != accountTaxId && !"".equals(accountTaxId) && !"null".equals(accountTaxId)) {
            cAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, 
                                                                             "Header.InvoiceTo"), 
                                               PrintConstants.FONT));
            accountTable.addCell(cAlignCell);
            accountTable.completeRow();

            headerCell.setPhrase(new Paragraph(paymentInformation.getAccountTaxpayerName(), 
                                               PrintConstants.FONT));
            accountTable.addCell(headerCell);
            accountTable.completeRow();

            headerCell.setPhrase(new Paragraph(paymentInformation.getAccountTaxId(), 
                                               PrintConstants.FONT));
            accountTable.addCell(headerCell);
            accountTable.completeRow();
        }

        //Draw a table cell to write spacer after Account Details
        PdfPCell dCell = PrintUtils.getspacerCell();
        accountTable.addCell(dCell);

        accountTable.completeRow();

        return accountTable;
    }


    /**
     * Builds the one-column order header: a title, the order number and the requested date, each
     * block set off by divider rows. When isReturn is true the title is the return-order heading
     * instead of the two order-details lines.
     */
    private PdfPTable getOrderTable(PersistenceObject orderPO, boolean isReturn) {
        PdfPTable orderTable = PrintUtils.getDefaultTable(1);
        String orderNumber = null;
        String orderDate = null;
        String orderDateFmt = "";

        orderNumber = (String)orderPO.get("RecordName");
        orderDate = (String)orderPO.get("__ORACO__RequestedDate_c");
        // The requested date is stored as yyyy-MM-dd and is shown in the user's date format. If
        // parsing fails the value becomes null, so the date row reads "null" after the label.
        try {
            orderDateFmt =
                    DateUtils.convertDateString(orderDate, "yyyy-MM-dd", CommonUtilBean.getUserDateFormat());
        } catch (ParseException pe) {
            orderDateFmt = null;
        }
        // The same left and centre cells are reused for several rows. Each row sets a new phrase
        // before addCell, so the text of one row is not carried into the next.
        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        PrintUtils.getRightAlignCell();
        PdfPCell cAlignCell = PrintUtils.getCenterAlignCell();

        orderTable.addCell(PrintUtils.getDividerCell(1));

        orderTable.completeRow();
        // The two branches are exclusive: an order prints the order-details heading and the
        // without-official-value line, and a return prints only the return heading.
        if (!isReturn) {
            cAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                               "Header.OrderDetails4"), PrintConstants.FONT));
            orderTable.addCell(cAlignCell);
            orderTable.completeRow();
            cAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                               "Header.WithoutOfficialValue"), PrintConstants.FONT));
            orderTable.addCell(cAlignCell);
            orderTable.completeRow();
        }
        if (isReturn) {
            cAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                               "Header.ReturnOrderDetails"), PrintConstants.FONT));
            orderTable.addCell(cAlignCell);
            orderTable.completeRow();
        }
        orderTable.addCell(PrintUtils.getDividerCell(1));

        orderTable.completeRow();
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.Order.ShipmentOrder") + ": " + orderNumber, PrintConstants.FONT));
        orderTable.addCell(lAlignCell);
        orderTable.completeRow();
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "Header.OrderDate") + ": " + orderDateFmt, PrintConstants.FONT));
        orderTable.addCell(lAlignCell);

        orderTable.completeRow();

        orderTable.addCell(PrintUtils.getDividerCell(1));

        orderTable.completeRow();
        return orderTable;
    }


    /**
     * Builds the three-column line table. Lines are grouped by promotion, each group under its
     * promotion name, and the table ends with the total item count, the subtotal and the discount
     * sum. When isReturn is true the unit price is shown in place of the discounted price.
     */
    private PdfPTable getOrderLinesTable(CollectionOfPersistenceObjects listOfOrderLinesPO, boolean isReturn) {
        PdfPTable OrderLineTable = PrintUtils.getDefaultTable(3);

        PrintUtils.getHeaderCell(0);

        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
        PdfPCell productCell = PrintUtils.getLefttAlignCell();
        // The product name spans all three columns, so each line takes two rows: SKU and name
        // first, then quantity, price and line total.
        productCell.setColspan(3);
        PdfPCell cAlignCell = PrintUtils.getCenterAlignCell();

        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.SKU.ProductStockKeepingUnit"), PrintConstants.FONT));
        OrderLineTable.addCell(lAlignCell);
        productCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.Product.ProductName4"), PrintConstants.FONT));
        OrderLineTable.addCell(productCell);
        OrderLineTable.completeRow();
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.Quantity.CouponQuantity"), PrintConstants.FONT));
        OrderLineTable.addCell(lAlignCell);
        rAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.ListPrice1"), PrintConstants.FONT));
        OrderLineTable.addCell(rAlignCell);
        rAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.NetAmount"), PrintConstants.FONT));
        OrderLineTable.addCell(rAlignCell);
        OrderLineTable.completeRow();

        OrderLineTable.addCell(PrintUtils.getDividerCell(4));
        OrderLineTable.completeRow();
        String productId = null;
        String productName = null;
        String quantity = null;
        String priceStr = null;
        String totalStr = null;
        String totalDiscStr = null;
        String currencyCode = null;
        // This starts empty and is overwritten by every printed line. The totals rows therefore
        // use the symbol of the last line printed, and if no line is printed they show no symbol
        // at all.
        String oCurrencySymbol = new String();
        String sku = null;
        Integer totalQuantity = new Integer(0);
        BigDecimal price = null;
        BigDecimal total = null;
        BigDecimal totalDisc = null;
        BigDecimal sumOfTotalDisc = BigDecimal.ZERO;
        BigDecimal sumOfTotalAmt = BigDecimal.ZERO;
        HashMap<String, String> promoListMap = new HashMap<String, String>();
        // The first pass only collects the distinct promotion ids. If two lines share an id with
        // different names, the name from the first line wins.
        for (PersistenceObject OrderLinePO : listOfOrderLinesPO) {
            String promoId = (String)OrderLinePO.get("__ORACO__Promotion_Id_c");
            String promoName = (String)OrderLinePO.get("__ORACO__PromotionName_c");
            if ((null != promoId) && (!promoListMap.containsKey(promoId))) {
                promoListMap.put(promoId, promoName);
            }
        }
        // The null key groups the lines that have no promotion
        promoListMap.put(null, null);
        String curPromoName = null;
        // HashMap iteration order is not defined. The order in which promotion groups print,
        // including the group with no promotion, can therefore differ between runs and contents.
        for (String curPromoId : promoListMap.keySet()) {
            curPromoName = (String)promoListMap.get(curPromoId);
            OrderLineTable.addCell(PrintUtils.getspacerCell());
            OrderLineTable.completeRow();
            cAlignCell.setPhrase(new Paragraph(curPromoName, PrintConstants.FONT));
            // The colspan is set again on every group so that the shared centre cell always spans
            // the full row width.
            cAlignCell.setColspan(3);
            OrderLineTable.addCell(cAlignCell);
            OrderLineTable.completeRow();

            // The whole line list is scanned once per group, so a list of n lines with g groups is
            // walked g times.
            for (PersistenceObject OrderLinePO : listOfOrderLinesPO) {
                String promoId = (String)OrderLinePO.get("__ORACO__Promotion_Id_c");
                // A null group takes only lines with no promotion id, and any other group takes
                // only lines with an equal id. Each line therefore prints exactly once.
                if (curPromoId == null ? promoId != null : !curPromoId.equals(promoId))
                    continue;

                productId = (String)OrderLinePO.get("__ORACO__Product_Id_c");
                // The SKU is reset for each line so that a line with no assortment record prints
                // no SKU instead of the previous line's.
                sku = null;
                ArrayList<String> queryNamesAssortLine = new ArrayList<String>();
                queryNamesAssortLine.add("skuId");
                // The product id has to be in pageFlowScope.skuId before the fetch so that the
                // skuId query finds this line's assortment record. The result is then read back
                // under the same name through super.get.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.skuId}", productId);
                // Only one record is fetched, from index 0, and only its SKU is used.
                fetchObjects("__ORACO__ProdAssortmentLine_cDetail", queryNamesAssortLine, 0, 1, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects assortLinePO =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__ProdAssortmentLine_cDetail");
                if ((null != assortLinePO) && (assortLinePO.size() > 0)) {
                    sku = (String)((PersistenceObject)assortLinePO.get(0)).get("__ORACO__SKU_c");
                }
                productName = (String)OrderLinePO.get("__ORACO__Product_c");
                quantity = (String)OrderLinePO.get("__ORACO__Quantity_c");
                // The price is cleared each time so that an earlier line's value cannot survive
                // when the field is missing.
                priceStr = null;
                if (!isReturn)
                    priceStr = (String)OrderLinePO.get("__ORACO__DiscountedPrice_c");
                if (isReturn)
                    priceStr = (String)OrderLinePO.get("__ORACO__UnitPrice_c");

                // Missing or empty amounts become "0.00", because the BigDecimal constructor
                // throws on null and on an empty string. The same rule applies to the total and
                // the discount below.
                if ((null == priceStr) || ("".equals(priceStr))) {
                    priceStr = "0.00";
                }
                price = new BigDecimal(priceStr);
                totalStr = (String)OrderLinePO.get("__ORACO__TotalPrice_c");
                if ((null == totalStr) || ("".equals(totalStr))) {
                    totalStr = "0.00";
                }
                total = new BigDecimal(totalStr);
                totalDiscStr = (String)OrderLinePO.get("__ORACO__TotalDiscount_c");
                if ((null == totalDiscStr) || ("".equals(totalDiscStr))) {
                    totalDiscStr = "0.00";
                }
                totalDisc = new BigDecimal(totalDiscStr);
                currencyCode = (String)OrderLinePO.get("CurrencyCode");
                oCurrencySymbol = PrintUtils.getCurrencySymbol(currencyCode);


                lAlignCell.setPhrase(new Paragraph(sku, PrintConstants.FONT));
                OrderLineTable.addCell(lAlignCell);
                productCell.setPhrase(new Paragraph(productName, PrintConstants.FONT));
                OrderLineTable.addCell(productCell);
                OrderLineTable.completeRow();
                lAlignCell.setPhrase(new Paragraph(quantity, PrintConstants.FONT));
                OrderLineTable.addCell(lAlignCell);
                rAlignCell.setPhrase(new Paragraph(oCurrencySymbol + PrintUtils.getFormattedCurrency(price),
                                                   PrintConstants.FONT));
                OrderLineTable.addCell(rAlignCell);
                rAlignCell.setPhrase(new Paragraph(oCurrencySymbol + PrintUtils.getFormattedCurrency(total),
                                                   PrintConstants.FONT));
                OrderLineTable.addCell(rAlignCell);
                OrderLineTable.completeRow();

                // The quantity is not given a default, so it must hold an integer string.
                // Integer.valueOf throws on a null or decimal value such as "2.5". With quantities
                // 2 and 3 the item total is 5.
                totalQuantity = totalQuantity + (Integer.valueOf(quantity));
                // The subtotal is the sum of the line totals, and the discount row is the sum of
                // the line discounts. For example, totals of 10.00 and 5.50 give 15.50.
                sumOfTotalAmt = sumOfTotalAmt.add(total);
                sumOfTotalDisc = sumOfTotalDisc.add(totalDisc);

            }
        }
        OrderLineTable.addCell(PrintUtils.getDividerCell(OrderLineTable.getNumberOfColumns()));
        OrderLineTable.completeRow();
        // The shared left cell is resized for the summary rows: one column for the item count,
        // then two columns for the labelled amount rows.
        lAlignCell.setColspan(1);
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.TotalItems1"), PrintConstants.FONT));
        OrderLineTable.addCell(lAlignCell);
        productCell.setPhrase(new Paragraph(totalQuantity.toString(), PrintConstants.FONT));
        OrderLineTable.addCell(productCell);
        OrderLineTable.completeRow();
        OrderLineTable.addCell(PrintUtils.getDividerCell(OrderLineTable.getNumberOfColumns()));
        OrderLineTable.completeRow();
        lAlignCell.setColspan(2);
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.Subtotal1"), PrintConstants.FONT));
        OrderLineTable.addCell(lAlignCell);
        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol + PrintUtils.getFormattedCurrency(sumOfTotalAmt),
                                           PrintConstants.FONT));
        OrderLineTable.addCell(rAlignCell);
        OrderLineTable.completeRow();
        lAlignCell.setColspan(2);
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.Discounts"), PrintConstants.FONT));
        OrderLineTable.addCell(lAlignCell);
        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol + PrintUtils.getFormattedCurrency(sumOfTotalDisc),
                                           PrintConstants.FONT));
        OrderLineTable.addCell(rAlignCell);
        OrderLineTable.completeRow();
        OrderLineTable.addCell(PrintUtils.getDividerCell(OrderLineTable.getNumberOfColumns()));
        OrderLineTable.completeRow();

        return OrderLineTable;
    }


    /**
     * Builds the invoice header with the invoice number, the order number, the shipment number and
     * the delivery date. It also loads the related order so that its requested date can be read.
     */
    private PdfPTable getInvoiceTable(PersistenceObject invoicePO, String routeType) {
        String invoiceNumber = "";
        String orderNumber = "";
        String shipmentNumber = "";
        String invoiceDate = "";
        String invoiceDateFmt = "";
        String orderDate = "";
        String orderDateFmt = "";
        String orderId = "";
        invoiceNumber = (String)invoicePO.get("RecordName");
        orderNumber = (String)invoicePO.get("__ORACO__OrderNumber_c");
        shipmentNumber = (String)invoicePO.get("__ORACO__Shipment_c");
        invoiceDate = (String)invoicePO.get("__ORACO__InvoiceDate_c");
        // The invoice date is what appears under the delivery-date label. A parse failure leaves
        // it null, and the row then reads "null".
        try {
            invoiceDateFmt =
                    DateUtils.convertDateString(invoiceDate, "yyyy-MM-dd", CommonUtilBean.getUserDateFormat());
        } catch (ParseException pe) {
            invoiceDateFmt = null;
        }
        orderId = (String)invoicePO.get("__ORACO__Order_Id_c");
        // The order id has to be in pageFlowScope.orderId before the fetch so that the
        // searchByOrderId query returns this invoice's order.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderId}", orderId);
        ArrayList<String> orderDSDQueryNames = new ArrayList<String>(Arrays.asList(new String[] { "searchByOrderId" }));
        fetchObjects("__ORACO__OrderDSD_cMaster", orderDSDQueryNames, 0, 1, null,
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects currentOrders =
            (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");
        // The order date is read only when the order is found. Otherwise it stays empty.
        if ((null != currentOrders) && (currentOrders.size() > 0)) {
            orderDate = (String)((PersistenceObject)currentOrders.get(0)).get("__ORACO__RequestedDate_c");
            try {
                orderDateFmt =
                        DateUtils.convertDateString(orderDate, "yyyy-MM-dd", CommonUtilBean.getUserDateFormat());
            } catch (ParseException pe) {
                orderDateFmt = null;
            }
        }
        PdfPTable invoiceTable = PrintUtils.getDefaultTable(1);
        PdfPCell headerCell = PrintUtils.getHeaderCell(0);
        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.ReferenceNumber.InvoiceReferenceNumber") + ": " + invoiceNumber,
                                           PrintConstants.FONT));
        invoiceTable.addCell(headerCell);
        headerCell = PrintUtils.getHeaderCell(0);
        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.Order.ShipmentOrder") + ": " + orderNumber,
                                           PrintConstants.FONT));
        invoiceTable.addCell(headerCell);
        // The shipment number row appears only for the modern route type. Any other route type,
        // including null, skips that row.
        if ("ORA_ACO_ROUTE_TYPE_MODERN".equals(routeType)) {
            headerCell = PrintUtils.getHeaderCell(0);
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                               "OLabel.ShipmentNumber") + ": " + shipmentNumber,
                                               PrintConstants.FONT));
            invoiceTable.addCell(headerCell);
        }
        headerCell = PrintUtils.getHeaderCell(0);
        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.DeliveryDate") + ": " + invoiceDateFmt,
                                           PrintConstants.FONT));
        invoiceTable.addCell(headerCell);
        invoiceTable.addCell(PrintUtils.getDividerCell(4));
        return invoiceTable;
    }


    /**
     * Builds the legal-entity block with the entity name and its tax id, followed by a spacer row.
     */
    private PdfPTable getInvoiceLETable(PersistenceObject invoicePO) {
        PdfPTable invoiceLETable = PrintUtils.getDefaultTable(1);
        PdfPCell headerCell = PrintUtils.getHeaderCell(0);
        String legalEntity = "";
        String legalEntityId = "";
        String legalEntityTaxId = "";
        legalEntity = (String)invoicePO.get("__ORACO__LegalEntity_c");
        legalEntityId = (String)invoicePO.get("__ORACO__LegalEntity_Id_c");
        // The legal entity id is placed in pageFlowScope.itemKey before the fetch so that the
        // detail query finds this invoice's entity.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", legalEntityId);
        ArrayList<String> queryNames = new ArrayList<String>(Arrays.asList(new String[] { "default" }));
        fetchObjects("__ORACO__LegalEntity_cDetail", queryNames, 0, 1, null,
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects curLegalEntityPO =
            (CollectionOfPersistenceObjects)super.get("__ORACO__LegalEntity_cDetail");
        // If no legal-entity record is found, the tax id stays an empty string and prints as a
        // blank row.
        if ((null != curLegalEntityPO) && (curLegalEntityPO.size() > 0)) {
            legalEntityTaxId = (String)((PersistenceObject)curLegalEntityPO.get(0)).get("__ORACO__LegalEntityTaxID_c");
        }
        headerCell.setPhrase(new Paragraph(legalEntity, PrintConstants.FONT));
        invoiceLETable.addCell(headerCell);
        headerCell.setPhrase(new Paragraph(legalEntityTaxId, PrintConstants.FONT));
        invoiceLETable.addCell(headerCell);
        invoiceLETable.addCell(PrintUtils.getspacerCell());
        invoiceLETable.completeRow();


        return invoiceLETable;
    }


    /**
     * Builds the two-column summary with label cells on the left and right-aligned amounts. Blank
     * amount fields are treated as 0.00.
     */
    private PdfPTable getInvoiceSummaryTable(PersistenceObject invoicePO) {
        PdfPTable invoiceSumTable = PrintUtils.getDefaultTable(2);
        PdfPCell lAlignCell = PrintUtils.getHeaderCell(0);
        PdfPCell rAlignCell = PrintUtils.getHeaderCell(2);
        String discountStr = "";
        String subTotalStr = "";
        String totalAmtStr = "";
        BigDecimal discount = BigDecimal.ZERO;
        BigDecimal subTotal = BigDecimal.ZERO;
        BigDecimal totalAmt = BigDecimal.ZERO;
        discountStr = (String)invoicePO.get("__ORACO__Discount_c");
        // Missing or empty amounts are defaulted so that new BigDecimal does not throw. The same
        // rule applies to the subtotal and the total.
        if ((null == discountStr) || ("".equals(discountStr))) {
            discountStr = "0.00";
        }
        discount = new BigDecimal(discountStr);
        subTotalStr = (String)invoicePO.get("__ORACO__SubtotalAmount_c");
        if ((null == subTotalStr) || ("".equals(subTotalStr))) {
            subTotalStr = "0.00";
        }
        subTotal = new BigDecimal(subTotalStr);
        totalAmtStr = (String)invoicePO.get("__ORACO__TotalAmount_c");
        if ((null == totalAmtStr) || ("".equals(totalAmtStr))) {
            totalAmtStr = "0.00";
        }
        totalAmt = new BigDecimal(totalAmtStr);
        String currencyCode = (String)invoicePO.get("CurrencyCode");
        String oCurrencySymbol = PrintUtils.getCurrencySymbol(currencyCode);
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.Subtotal1"), PrintConstants.FONT));
        invoiceSumTable.addCell(lAlignCell);
        // The amount shown on the subtotal row is the invoice TotalAmount field.
        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol + PrintUtils.getFormattedCurrency(totalAmt),
                                           PrintConstants.FONT));
        invoiceSumTable.addCell(rAlignCell);
        invoiceSumTable.completeRow();
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                           "OLabel.Discounts"), PrintConstants.FONT));
        invoiceSumTable.addCell(lAlignCell);
        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol + PrintUtils.getFormattedCurrency(discount),
                                           PrintConstants.FONT));
        invoiceSumTable.addCell(rAlignCell);
        invoiceSumTable.completeRow();
        invoiceSumTable.addCell(PrintUtils.getDividerCell(4));
        invoiceSumTable.addCell(PrintUtils.getspacerCell());
        invoiceSumTable.completeRow();
        return invoiceSumTable;
    }


    /**
     * Builds the three-column invoice line block. Each line takes two rows: SKU beside a product
     * name spanning two columns, then quantity, list price and net amount. Lines are grouped under
     * a promotion heading, and tax, item count and dividers follow at the end.
     */
    private PdfPTable getInvoiceLinesTable(CollectionOfPersistenceObjects listOfInvoiceLinesPO) {
        PdfPTable invoiceLineTable = PrintUtils.getDefaultTable(3);
        PrintUtils.getHeaderCell(0);
        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        PdfPCell productCell = PrintUtils.getLefttAlignCell();
        // The product name spans two columns, so SKU plus product fills all three columns of a
        // row.
        productCell.setColspan(2);
        PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
        PdfPCell cAlignCell = PrintUtils.getCenterAlignCell();

        // The header rows below use the same cell layout as the data rows so the columns line up.
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                         "OLabel.SKU.ProductStockKeepingUnit"), PrintConstants.FONT));
        invoiceLineTable.addCell(lAlignCell);

        productCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                          "OLabel.Product.ProductName4"), PrintConstants.FONT));
        invoiceLineTable.addCell(productCell);
        invoiceLineTable.completeRow();

        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                         "OLabel.Quantity.CouponQuantity"), PrintConstants.FONT));
        invoiceLineTable.addCell(lAlignCell);

        rAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                         "OLabel.ListPrice1"), PrintConstants.FONT));
        invoiceLineTable.addCell(rAlignCell);

        rAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                         "OLabel.NetAmount"), PrintConstants.FONT));
        invoiceLineTable.addCell(rAlignCell);
        invoiceLineTable.completeRow();

        // Add spacer row between header and data rows
        invoiceLineTable.addCell(PrintUtils.getDividerCell(4));
        invoiceLineTable.addCell(PrintUtils.getspacerCell());
        invoiceLineTable.completeRow();

        // Add invoice lines data
        String sku = null;
        String productName = null;
        String quantity = null;
        Integer totalQuantity = new Integer(0);
        BigDecimal price = null;
        BigDecimal tax1Amt = null;
        BigDecimal tax2Amt = null;
        BigDecimal totalTax = BigDecimal.ZERO;
        String currencyCode = null;
        // If there are no lines this stays empty, so the tax row prints with no currency symbol.
        String oCurrencySymbol = new String();

        // Maps promotion id to promotion name and decides which promotion groups are printed.
        HashMap<String, String> promoListMap = new HashMap<String, String>();
        //Default have one empty key value pair used if lines does not have
        // promotion
        promoListMap.put(null, null);
        for (PersistenceObject invoiceLinePO : listOfInvoiceLinesPO) {
            String promoId = (String)invoiceLinePO.get("PromotionId");
            String promoName = (String)invoiceLinePO.get("PromotionName");
            //Possible lines does'nt have promotion
            if (null != promoId &&
                !promoListMap.containsKey(promoId)) {
                promoListMap.put(promoId, promoName);
            }
        }
        String curPromoName = null;
        //Group by promotion
        for (String curPromoId : promoListMap.keySet()) {
            //Get promo name for current promo id
            curPromoName = promoListMap.get(curPromoId);
            // Each group starts with a heading row spanning all three columns. The null group's
            // heading uses the null name.
            cAlignCell.setPhrase(new Paragraph(curPromoName, PrintConstants.FONT));
            cAlignCell.setColspan(3);
            invoiceLineTable.addCell(cAlignCell);
            invoiceLineTable.completeRow();
            //Iterate for each item to collect items belong to this promotion
            for (PersistenceObject invoiceLinePO :
                 listOfInvoiceLinesPO) {
                String promoId = (String)invoiceLinePO.get("PromotionId");
                //Group only line belongs to the current promotion
                if (!Objects.equals(curPromoId, promoId)) {
                    continue;
                }
                sku = (String)invoiceLinePO.get("__ORACO__SKU_c");
                productName =
                        (String)invoiceLinePO.get("__ORACO__Product_c");
                quantity =
                        (String)invoiceLinePO.get("__ORACO__Quantity_c");

                String priceStr =
                    (String)invoiceLinePO.get("__ORACO__Price_c");
                // A missing or blank amount is read as 0.00. A non-numeric value still makes the
                // BigDecimal constructor throw NumberFormatException.
                if (null == priceStr || "".equals(priceStr)) {
                    priceStr = "0.00";
                }
                price = new BigDecimal(priceStr);
                String totalStr =
                    (String)invoiceLinePO.get("__ORACO__Total_c");
                if (null == totalStr || "".equals(totalStr)) {
                    totalStr = "0.00";
                }
                // The line total is parsed but not printed
                new BigDecimal(totalStr);
                String subTotalStr =
                    (String)invoiceLinePO.get("__ORACO__Subtotal_c");
                if (null == subTotalStr ||
                    "".equals(subTotalStr)) {
                    subTotalStr = "0.00";
                }
                BigDecimal subTotal = new BigDecimal(subTotalStr);

                String tax1Str =
                    (String)invoiceLinePO.get("__ORACO__Tax1_c");
                if (null == tax1Str || "".equals(tax1Str)) {
                    tax1Str = "0.00";
                }
                tax1Amt = new BigDecimal(tax1Str);
                String tax2Str =
                    (String)invoiceLinePO.get("__ORACO__Tax2_c");
                if (null == tax2Str || "".equals(tax2Str)) {
                    tax2Str = "0.00";
                }
                tax2Amt = new BigDecimal(tax2Str);

                currencyCode =
                        (String)invoiceLinePO.get("CurrencyCode");
                // The symbol is taken per line. The tax row after the loop uses the symbol of the
                // last line printed.
                oCurrencySymbol =
                        PrintUtils.getCurrencySymbol(currencyCode);

                // Column1: SKU
                lAlignCell.setPhrase(new Paragraph(sku, PrintConstants.FONT));
                invoiceLineTable.addCell(lAlignCell);
                // Column2: Product Name
                productCell.setPhrase(new Paragraph(productName,
                                                    PrintConstants.FONT));
                invoiceLineTable.addCell(productCell);
                invoiceLineTable.completeRow();

                // Column1: Quantity
                lAlignCell.setPhrase(new Paragraph(quantity,
                                                   PrintConstants.FONT));
                invoiceLineTable.addCell(lAlignCell);
                // Column2: List Price
                rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                                   PrintUtils.getFormattedCurrency(price),
                                                   PrintConstants.FONT));
                invoiceLineTable.addCell(rAlignCell);
                // Column3: Net Amount
                rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                                   PrintUtils.getFormattedCurrency(subTotal),
                                                   PrintConstants.FONT));
                invoiceLineTable.addCell(rAlignCell);
                invoiceLineTable.completeRow();

                // Integer.valueOf throws NumberFormatException if the quantity is null, blank or
                // not a whole number. Unlike the amounts, quantity has no default. For example,
                // quantities "2" and "3" give a total of 5.
                totalQuantity = totalQuantity + Integer.valueOf(quantity);
                // Both taxes of every line add into one total. For example, line taxes 1.10 + 0.40
                // and 0.50 + 0.00 give 2.00.
                totalTax = totalTax.add(tax1Amt);
                totalTax = totalTax.add(tax2Amt);
            }
        }

        //Tax
        lAlignCell.setColspan(2);
        lAlignCell.setPhrase(new Paragraph("Tax", PrintConstants.FONT));
        invoiceLineTable.addCell(lAlignCell);
        // Column2: Total Tax
        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                           PrintUtils.getFormattedCurrency(totalTax),
                                           PrintConstants.FONT));
        invoiceLineTable.addCell(rAlignCell);
        invoiceLineTable.completeRow();


        // Add Divider Line at line end
        invoiceLineTable.addCell(PrintUtils.getDividerCell(invoiceLineTable.getNumberOfColumns()));
        invoiceLineTable.completeRow();

        // Show Total Items in Order
        lAlignCell.setColspan(1);
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                         "OLabel.TotalItems1"),
                                           PrintConstants.FONT));
        invoiceLineTable.addCell(lAlignCell);
        // Column2: TotalQuantity
        productCell.setPhrase(new Paragraph(totalQuantity.toString(),
                                            PrintConstants.FONT));
        invoiceLineTable.addCell(productCell);
        invoiceLineTable.completeRow();

        // Add Divider Line at line end
        invoiceLineTable.addCell(PrintUtils.getDividerCell(invoiceLineTable.getNumberOfColumns()));
        invoiceLineTable.completeRow();

        return invoiceLineTable;
    }

                                                            
    /**
     * For each line with a positive discount amount, looks up its order line and copies the
     * promotion id and name onto the invoice line. The same collection is changed in place and
     * returned.
     */
    private CollectionOfPersistenceObjects populatePromotionToInvoiceLines(CollectionOfPersistenceObjects listOfInvoiceLinesPO) 
    {
        Integer totalQuan =new Integer(0);
        String ordLineId = "";
        String promoId = "";
        String promoName = "";
        ArrayList<String> orderLineIdQuery = new ArrayList<String>(Arrays.asList ("queryByLineId") );
        CollectionOfPersistenceObjects orderLines = null;
        PersistenceObject orderLine = null;
        for (int i=0; i < listOfInvoiceLinesPO.size(); i++) 
        {
            String currDisc = (String)listOfInvoiceLinesPO.get(i).get("__ORACO__DiscountAmount_c");
            // A missing or blank discount counts as zero, so that line is not looked up.
            BigDecimal disc = new BigDecimal(0);
            if (currDisc != null && !currDisc.isEmpty()) 
            {
				disc = new BigDecimal(currDisc);
            }			
			// Integer.valueOf throws on a null or non-numeric quantity. This runs for every line,
			// not only discounted ones.
			totalQuan = totalQuan + Integer.valueOf((String)listOfInvoiceLinesPO.get(i).get("__ORACO__Quantity_c"));
			if (disc.compareTo(CommonConstants.ZERO) > 0) 
			{
				ordLineId = (String)listOfInvoiceLinesPO.get(i).get("__ORACO__OrderLine_Id_c");
				// The current line's order line id goes into page flow scope just before the fetch
				// for that line.
				AdfmfJavaUtilities.setELValue(
				"#{pageFlowScope.orderLineId}", ordLineId);
				// Fetches at most one row (offset 0, count 1) using the data fetch policy of this
				// data control.
				this.fetchObjects("__ORACO__OrderLineDSD_cMaster", orderLineIdQuery, 0, 1, "default", 
															  TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
				orderLines = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
				// If no order line is found, the invoice line keeps whatever promotion fields it
				// already had.
				if (orderLines != null && orderLines.size() > 0) 
				{
					orderLine = orderLines.get(0);
					promoId = (String)orderLine.get("__ORACO__Promotion_Id_c");
					promoName = (String)orderLine.get("__ORACO__PromotionName_c");
					// A blank promotion id on the order line clears both fields, so the line lands
					// in the no-promotion group when printed.
					if (promoId != null && !promoId.isEmpty()) 
					{
						listOfInvoiceLinesPO.get(i).putXXX("PromotionId", promoId);
						listOfInvoiceLinesPO.get(i).putXXX("PromotionName", promoName);
					}
					else 
					{
						listOfInvoiceLinesPO.get(i).putXXX("PromotionId", null);
						listOfInvoiceLinesPO.get(i).putXXX("PromotionName", null);
					}
				}
			}
        }
        return listOfInvoiceLinesPO;
    }


    /**
     * Prints each credit line's amount due and their total, then the overall total due. The
     * overall total is the sum of the invoice totals plus the credit amount due.
     */
    private PdfPTable getCreditLineAmountDueTable(CollectionOfPersistenceObjects listOfCreditLinesPO,
                                                  CollectionOfPersistenceObjects listOfInvoicePO) {
        PdfPTable creditLineTable = PrintUtils.getDefaultTable(3);
        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
        // The returned cell is not used.
        PrintUtils.getCenterAlignCell();



        // Show credit lines with amount due
        creditLineTable.addCell(PrintUtils.getDividerCell(creditLineTable.getNumberOfColumns()));
        creditLineTable.completeRow();
        // A title spanning all three columns. Later rows reset the colspan on each use.
        lAlignCell.setColspan(3);
        lAlignCell.setPhrase(new Paragraph("Credit Dues", PrintConstants.FONT));
        creditLineTable.addCell(lAlignCell);
        creditLineTable.completeRow();
        // Show credit lines and amount due for each credit line
        BigDecimal totalAmountDue = new BigDecimal(0);
        String oCurrencySymbol = "";
        for (PersistenceObject creditLinePO : listOfCreditLinesPO) {
            // Column1: Credit Line Name
            String creditLineName =
                (String)creditLinePO.get("RecordName");
            // Column2: Amount Due
            String amountDueStr =
                (String)creditLinePO.get("__ORACO__AmountDue_c");
            if (null == amountDueStr || "".equals(amountDueStr)) {
                amountDueStr = "0.00";
            }
            BigDecimal amountDue = new BigDecimal(amountDueStr);
            String currencyCode =
                (String)creditLinePO.get("CurrencyCode");
            // After the loop this holds the last credit line's symbol. It is empty when there are
            // no credit lines, and it is also used for the invoice totals.
            oCurrencySymbol = PrintUtils.getCurrencySymbol(currencyCode);

            lAlignCell.setColspan(1);
            lAlignCell.setPhrase(new Paragraph(creditLineName, PrintConstants.FONT));
            creditLineTable.addCell(lAlignCell);

            rAlignCell.setColspan(1);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(amountDue),
                                               PrintConstants.FONT));
            creditLineTable.addCell(rAlignCell);
            creditLineTable.completeRow();
            totalAmountDue = totalAmountDue.add(amountDue);
        }
        // Show Total Credit Due for all credit lines
        lAlignCell.setColspan(2);
        lAlignCell.setPhrase(new Paragraph("Total Credit Due",
                                           PrintConstants.FONT));
        creditLineTable.addCell(lAlignCell);

        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                           PrintUtils.getFormattedCurrency(totalAmountDue),
                                           PrintConstants.FONT));
        creditLineTable.addCell(rAlignCell);
        creditLineTable.completeRow();
        creditLineTable.addCell(PrintUtils.getDividerCell(creditLineTable.getNumberOfColumns()));
        creditLineTable.completeRow();

        // Start a fresh table if no amount is due on the credit lines
        if (totalAmountDue.compareTo(BigDecimal.ZERO) <= 0) {
            creditLineTable = PrintUtils.getDefaultTable(3);
            creditLineTable.addCell(PrintUtils.getDividerCell(creditLineTable.getNumberOfColumns()));
            creditLineTable.completeRow();
        }

        // Show Order Details (Total Amount Due)
        String discount = "";
        String subTotalStr = "";
        String totalAmtStr = "";
        BigDecimal sumOfSubTotal = new BigDecimal(0);
        BigDecimal sumOfTotalAmt = new BigDecimal(0);
        // Only TotalAmount goes into the total due. The discount and subtotal values are read here
        // but not printed.
        for (PersistenceObject invoicePO : listOfInvoicePO) {
            discount =
                    (String)invoicePO.get("__ORACO__Discount_c");
            subTotalStr =
                    (String)invoicePO.get("__ORACO__SubtotalAmount_c");
            if (null == subTotalStr || "".equals(subTotalStr)) {
                subTotalStr = "0.00";
            }
            BigDecimal subTotal = new BigDecimal(subTotalStr);
            totalAmtStr =
                    (String)invoicePO.get("__ORACO__TotalAmount_c");
            if (null == totalAmtStr || "".equals(totalAmtStr)) {
                totalAmtStr = "0.00";
            }
            BigDecimal totalAmt = new BigDecimal(totalAmtStr);
            sumOfSubTotal = sumOfSubTotal.add(subTotal);
            sumOfTotalAmt = sumOfTotalAmt.add(totalAmt);
        }

        // For example, invoice totals 100.00 and 20.00 with credit due 30.00 give a total due of
        // 150.00.
        BigDecimal totalDue = sumOfTotalAmt.add(totalAmountDue);
        // Show Total Due
        lAlignCell.setColspan(2);
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                         "OLabel.TotalDue"),
                                           PrintConstants.FONT));
        creditLineTable.addCell(lAlignCell);
        // Column2: TotalAmount

        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                           PrintUtils.getFormattedCurrency(totalDue),
                                           PrintConstants.FONT));
        creditLineTable.addCell(rAlignCell);
        creditLineTable.completeRow();
        creditLineTable.addCell(PrintUtils.getDividerCell(creditLineTable.getNumberOfColumns()));
        creditLineTable.addCell(PrintUtils.getspacerCell());
        creditLineTable.completeRow();
        return creditLineTable;
    }


    /**
     * A single total row with a divider above it and a divider plus spacer below. The caller
     * supplies the label and the currency symbol.
     */
    private PdfPTable getTotalOrderAmountTable(BigDecimal totalOrderAmt,
                                               String label,
                                               String oCurrencySymbol) {
        PdfPTable orderAmountTable = PrintUtils.getDefaultTable(3);

        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
        PrintUtils.getCenterAlignCell();
        // Show Total Order Amount
        orderAmountTable.addCell(PrintUtils.getDividerCell(orderAmountTable.getNumberOfColumns()));
        orderAmountTable.completeRow();
        lAlignCell.setColspan(2);
        lAlignCell.setPhrase(new Paragraph(label, PrintConstants.FONT));
        orderAmountTable.addCell(lAlignCell);

        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                           PrintUtils.getFormattedCurrency(totalOrderAmt),
                                           PrintConstants.FONT));
        orderAmountTable.addCell(rAlignCell);
        orderAmountTable.completeRow();
        orderAmountTable.addCell(PrintUtils.getDividerCell(orderAmountTable.getNumberOfColumns()));
        orderAmountTable.addCell(PrintUtils.getspacerCell());
        orderAmountTable.completeRow();

        return orderAmountTable;
    }


    /**
     * Prints the available balance of each non-POP credit line and their total under a credit
     * statement header.
     */
    private PdfPTable getCreditLineAvailableBalTable(CollectionOfPersistenceObjects listOfCreditLinesPO) {
        PdfPTable creditLineTable = PrintUtils.getDefaultTable(3);

        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
        PdfPCell cAlignCell = PrintUtils.getCenterAlignCell();

        cAlignCell.setColspan(3);
        cAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                         "Header.CreditStatement"),
                                           PrintConstants.FONT));
        creditLineTable.addCell(cAlignCell);
        creditLineTable.completeRow();


        // Show credit lines with available balance
        creditLineTable.addCell(PrintUtils.getDividerCell(creditLineTable.getNumberOfColumns()));
        creditLineTable.completeRow();
        lAlignCell.setColspan(3);
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                         "OLabel.Credits"),
                                           PrintConstants.FONT));
        creditLineTable.addCell(lAlignCell);
        creditLineTable.completeRow();
        // Show credit lines and available balance for each credit line
        BigDecimal totalAvailBal = new BigDecimal(0);
        String oCurrencySymbol = "";
        for (PersistenceObject creditLinePO : listOfCreditLinesPO) {

            // Column1: Credit Line Name
            String creditLineName =
                (String)creditLinePO.get("RecordName");
            // Column2: Available Balance
            String availBalStr =
                (String)creditLinePO.get("__ORACO__AvailableCredit_c");
            if (null == availBalStr || "".equals(availBalStr)) {
                availBalStr = "0.00";
            }
            BigDecimal availBal = new BigDecimal(availBalStr);
            String currencyCode =
                (String)creditLinePO.get("CurrencyCode");
            // This is set before the POP check, so a POP line that comes last still supplies the
            // symbol used on the total row.
            oCurrencySymbol = PrintUtils.getCurrencySymbol(currencyCode);

            String type =
                (String)creditLinePO.get("__ORACO__Type_c");

            // A missing or blank type counts as the standard type, so those lines are printed.
            if (null == type || "".equals(type)) {

                type = "ORA_ACO_CREDIT_LINE_TYPE_STD";
            }

            // skip POP credit lines
            if (type.equals("ORA_ACO_CREDIT_LINE_TYPE_POP")) {
                continue;
            }

            lAlignCell.setColspan(1);
            lAlignCell.setPhrase(new Paragraph(creditLineName, PrintConstants.FONT));
            creditLineTable.addCell(lAlignCell);

            rAlignCell.setColspan(1);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(availBal),
                                               PrintConstants.FONT));
            creditLineTable.addCell(rAlignCell);
            creditLineTable.completeRow();
            totalAvailBal = totalAvailBal.add(availBal);
        }
        // Show Total Available Balance for all credit lines
        lAlignCell.setColspan(2);
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                         "OLabel.TotalCreditBalance"),
                                           PrintConstants.FONT));
        creditLineTable.addCell(lAlignCell);

        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                           PrintUtils.getFormattedCurrency(totalAvailBal),
                                           PrintConstants.FONT));
        creditLineTable.addCell(rAlignCell);
        creditLineTable.completeRow();
        creditLineTable.addCell(PrintUtils.getDividerCell(creditLineTable.getNumberOfColumns()));
        creditLineTable.addCell(PrintUtils.getspacerCell());
        creditLineTable.completeRow();

        return creditLineTable;
    }


    /**
     * Inner class for Account Container balance sheet entries .
     */
    class AccContainerClass {
        /**
         * One row of the empty container statement. The constructor caller stores the total
         * returned quantity in transQty and the current loaned balance in closingBal.
         */
        private String accContainerName;
        private Integer openingBal;
        private Integer transQty;
        private Integer closingBal;

        void setAccContainerName(String accContainerName) {
            this.accContainerName = accContainerName;
        }

        String getAccContainerName() {
            return accContainerName;
        }

        void setOpeningBal(Integer openingBal) {
            this.openingBal = openingBal;
        }

        Integer getOpeningBal() {
            return openingBal;
        }

        void setTransQty(Integer transQty) {
            this.transQty = transQty;
        }

        Integer getTransQty() {
            return transQty;
        }

        void setClosingBal(Integer closingBal) {
            this.closingBal = closingBal;
        }

        Integer getClosingBal() {
            return closingBal;
        }

        AccContainerClass(String _accContainerName, Integer _openingBal,
                          Integer _transQty, Integer _closingBal) {
            accContainerName = _accContainerName;
            openingBal = _openingBal;
            transQty = _transQty;
            closingBal = _closingBal;
        }
    }


    /**
     * This method will generate the PDF table for the Store Credit Balance
     * @param currencyCode
     * @return TableObject
     */

    private PdfPTable getStoreCreditTable(String currencyCode) {
        // Builds one table that lists each legal entity with a positive store credit total,
        // followed by the grand total. If no entity qualifies, the table is returned with no rows.
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        fetchObjects("__ORACO__StoreCredit_cMaster", queryNames, 0, 499, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects listOfStoreCreditPO =
            (CollectionOfPersistenceObjects)super.get("__ORACO__StoreCredit_cMaster");
        BigDecimal totalAvailBal = new BigDecimal(0);
        String oCurrencySymbol = "";
        String legalEntityId;
        ArrayList<String> legalEntityList = new ArrayList<String>();
        // Collects each distinct legal entity id once, in the order it is first seen. A null id
        // can be listed, but it never collects an amount, because the sum below requires a
        // non-null id.
        for (PersistenceObject storeCreditPO : listOfStoreCreditPO) {
            legalEntityId =
                    (String)storeCreditPO.get("__ORACO__LegalEntity_Id_c");
            if (!legalEntityList.contains(legalEntityId))
                legalEntityList.add(legalEntityId);
        }

        HashMap<String, BigDecimal> storeCreditList =
            new HashMap<String, BigDecimal>();
        for (String curLegalEntityId : legalEntityList) {
            totalAvailBal = new BigDecimal(0);
            for (PersistenceObject storeCreditPO : listOfStoreCreditPO) {
                legalEntityId =
                        (String)storeCreditPO.get("__ORACO__LegalEntity_Id_c");
                String availBalStr =
                    (String)storeCreditPO.get("__ORACO__Amount_c");
                // A missing or blank amount counts as zero. Any other text that is not a number
                // makes the BigDecimal constructor throw NumberFormatException.
                if (null == availBalStr || "".equals(availBalStr))
                    availBalStr = "0.00";
                BigDecimal availBal = new BigDecimal(availBalStr);
                // This depends only on currencyCode. If there are no store credit rows it stays
                // empty, but in that case no rows are printed either.
                oCurrencySymbol =
                        PrintUtils.getCurrencySymbol(currencyCode);
                // Example: amounts "10.50", "" and "4.25" for the same entity give a total of
                // 14.75.
                if (null != curLegalEntityId &&
                    curLegalEntityId.equals(legalEntityId))
                    totalAvailBal = totalAvailBal.add(availBal);
            }
            // Get Legal entity name
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}",
                                          curLegalEntityId);
            // The detail query reads the entity id from pageFlowScope.itemKey, so the EL value
            // must be set before this fetch. At most the first row is used.
            fetchObjects("__ORACO__LegalEntity_cDetail", queryNames, 0, 1, "default",
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects listOfLegalEntityPO =
                (CollectionOfPersistenceObjects)super.get("__ORACO__LegalEntity_cDetail");
            String legalEntityName = "";
            if (null != listOfLegalEntityPO && listOfLegalEntityPO.size() > 0)
                legalEntityName =
                        (String)((PersistenceObject)listOfLegalEntityPO.get(0)).get("RecordName");
            // Only positive totals are printed, so entities whose total is zero or negative are
            // dropped. The map is keyed by display name, so entities with the same name, or with
            // no name found, overwrite each other and the last one wins.
            if (totalAvailBal.compareTo(BigDecimal.ZERO) > 0)
                storeCreditList.put(legalEntityName, totalAvailBal);
        }
        PdfPTable creditLineTable =
            PrintUtils.getDefaultTable(3);
        if (storeCreditList.size() > 0) {
            PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
            PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
            PdfPCell cAlignCell = PrintUtils.getCenterAlignCell();
            // The same three cell objects are reused for every row. Colspan and phrase must be set
            // again before each addCell, or the values from the previous row carry over.
            cAlignCell.setColspan(3);
            cAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.StoreCreditStatement"),
                                               PrintConstants.FONT));
            creditLineTable.addCell(cAlignCell);
            creditLineTable.completeRow();
            creditLineTable.addCell(PrintUtils.getDividerCell(creditLineTable.getNumberOfColumns()));
            creditLineTable.completeRow();
            lAlignCell.setColspan(3);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.StoreCredits"),
                                               PrintConstants.FONT));
            creditLineTable.addCell(lAlignCell);
            creditLineTable.completeRow();
            totalAvailBal = new BigDecimal(0);
            // HashMap iteration order is not defined, so the order of entity rows can vary. The
            // grand total is added up here from the printed values only.
            for (String legalEntityName : storeCreditList.keySet()) {
                lAlignCell.setColspan(1);
                lAlignCell.setPhrase(new Paragraph(legalEntityName,
                                                   PrintConstants.FONT));
                creditLineTable.addCell(lAlignCell);
                rAlignCell.setColspan(1);
                rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                                   PrintUtils.getFormattedCurrency(storeCreditList.get(legalEntityName)),
                                                   PrintConstants.FONT));
                creditLineTable.addCell(rAlignCell);
                creditLineTable.completeRow();
                totalAvailBal =
                        totalAvailBal.add(storeCreditList.get(legalEntityName));
            }
            // Total Available Credit
            lAlignCell.setColspan(2);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,"OLabel.TotalStoreCredits"),
                                               PrintConstants.FONT));
            creditLineTable.addCell(lAlignCell);
            // rAlignCell still has colspan 1 from the loop, so together with the label's colspan
            // of 2 it fills all 3 columns.
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(totalAvailBal),
                                               PrintConstants.FONT));
            creditLineTable.addCell(rAlignCell);
            creditLineTable.completeRow();
            // end of credit summary table
            creditLineTable.addCell(PrintUtils.getDividerCell(creditLineTable.getNumberOfColumns()));
            creditLineTable.addCell(PrintUtils.getspacerCell());
            creditLineTable.completeRow();
        }
        return creditLineTable;
    }


    /**
     * This method will generate the PDF table for the Container Balance
     *
     * @return TableObject
     */
    private PdfPTable getContainerBalTable() {
        // Builds the empty container statement for the inventory account. It prints three blocks
        // per container class: opening balance, returned quantity and new balance.
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        // Collect all Account Containers for check out
        String accountId =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
        // The master query reads the account id from pageFlowScope.AccountContainerClassId.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountContainerClassId}",
                                      accountId);
        fetchObjects("__ORACO__AccContainerClass_cMaster", queryNames, 0, 499,
                             "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects accContainersList =
            (CollectionOfPersistenceObjects)super.get("__ORACO__AccContainerClass_cMaster");
        ArrayList<AccContainerClass> accContainerClassList =
            new ArrayList<AccContainerClass>();
        // Create a List of Data object to hold the attributes
        // required for printout table rows
        for (PersistenceObject currContainer : accContainersList) {
            String containerClassId =
                (String)currContainer.get("__ORACO__ContainerClass_Id_c");
            String recordName =
                (String)currContainer.get("RecordName");
            String mTransientData =
                (String)currContainer.getTransientData();
            String curBalLoanedStr = "0";
            if (null != mTransientData)
                curBalLoanedStr = readJSONOfTransient("CurrentBalance",
                                                      mTransientData);
            if (null == curBalLoanedStr ||
                "".equals(curBalLoanedStr))
                curBalLoanedStr = "0";

            // A value that is not an integer, such as "3.5", makes this throw
            // NumberFormatException.
            Integer curBalLoaned = new Integer(curBalLoanedStr);
            // Switches to the transaction query for this account and container class. Both EL
            // values must be set before the fetch.
            queryNames = new ArrayList<String>();
            queryNames.add("QueryByAccountContainer");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountContainerClassId}",
                                          accountId);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContainerClassId}",
                                          containerClassId);
            fetchObjects("__ORACO__ContainerClassTxn_cMaster", queryNames, 0,
                                 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects accContainerTxnList =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ContainerClassTxn_cMaster");
            Integer totalReturnQty = new Integer(0);
            // Calculate total return transaction for the day
            for (PersistenceObject curContainerTxn : accContainerTxnList) {
                String transactionType =
                    (String)curContainerTxn.get("__ORACO__TransactionType_c");
                String quantityStr =
                    (String)curContainerTxn.get("__ORACO__Quantity_c");
                if (null == quantityStr || "".equals(quantityStr))
                    quantityStr = "0";
                Integer quantity = new Integer(quantityStr);
                // Only return transactions count. Every other transaction type is ignored, but its
                // quantity must still parse as an integer.
                if ("ORA_ACO_CONTAINER_RETURN".equals(transactionType))
                    totalReturnQty +=
                            quantity;
            }
            // Example: 5 returned plus a current balance of 12 gives an opening balance of 17, a
            // returned quantity of 5 and a new balance of 12.
            Integer openingBal = totalReturnQty + curBalLoaned;
            AccContainerClass accContainerClass =
                new AccContainerClass(recordName, openingBal,
                                      totalReturnQty, curBalLoaned);
            accContainerClassList.add(accContainerClass);
            if (curBalLoaned > 0)
                printContainerLegal = true;
        } //End of FOR Loop
        PdfPTable containerBalTable =
            PrintUtils.getDefaultTable(3);
        // If no container has a positive balance, an empty 3-column table is returned and the
        // statement is skipped.
        if (!printContainerLegal)
            return containerBalTable;
        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
        PdfPCell cAlignCell = PrintUtils.getCenterAlignCell();
        if (accContainerClassList.size() > 0) {
            cAlignCell.setColspan(3);
            cAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,"Header.EmptyContainers"),
                                               PrintConstants.FONT));
            containerBalTable.addCell(cAlignCell);
            containerBalTable.completeRow();
            //starting balance
            lAlignCell.setColspan(3);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,"OLabel.Previous.PreviousEmptyContainers"),
                                               PrintConstants.FONT));
            containerBalTable.addCell(lAlignCell);
            containerBalTable.completeRow();

            for (AccContainerClass accContainerClass :
                 accContainerClassList) {
                lAlignCell.setColspan(2);
                lAlignCell.setPhrase(new Paragraph(accContainerClass.getAccContainerName(),
                                                   PrintConstants.FONT));
                containerBalTable.addCell(lAlignCell);
                rAlignCell.setColspan(1);
                rAlignCell.setPhrase(new Paragraph(accContainerClass.getOpeningBal().toString(),
                                                   PrintConstants.FONT));
                containerBalTable.addCell(rAlignCell);
                containerBalTable.completeRow();
            }
            
            containerBalTable.addCell(PrintUtils.getspacerCell());
            
            containerBalTable.completeRow();
            lAlignCell.setColspan(3);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,"OLabel.Current.CurrentEmptyContainers"),
                                               PrintConstants.FONT));
            containerBalTable.addCell(lAlignCell);
            containerBalTable.completeRow();
            for (AccContainerClass accContainerClass :
                 accContainerClassList) {
                lAlignCell.setColspan(2);
                lAlignCell.setPhrase(new Paragraph(accContainerClass.getAccContainerName(),
                                                   PrintConstants.FONT));
                containerBalTable.addCell(lAlignCell);
                rAlignCell.setColspan(1);
                rAlignCell.setPhrase(new Paragraph(accContainerClass.getTransQty().toString(),
                                                   PrintConstants.FONT));
                containerBalTable.addCell(rAlignCell);
                containerBalTable.completeRow();
            }
            
            containerBalTable.addCell(PrintUtils.getspacerCell());
            containerBalTable.completeRow();
            lAlignCell.setColspan(3);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,"OLabel.New.NewEmptyContainers"),
                                               PrintConstants.FONT));
            containerBalTable.addCell(lAlignCell);
            containerBalTable.completeRow();
            for (AccContainerClass accContainerClass :
                 accContainerClassList) {
                lAlignCell.setColspan(2);
                lAlignCell.setPhrase(new Paragraph(accContainerClass.getAccContainerName(),
                                                   PrintConstants.FONT));
                containerBalTable.addCell(lAlignCell);
                rAlignCell.setColspan(1);
                rAlignCell.setPhrase(new Paragraph(accContainerClass.getClosingBal().toString(),
                                                   PrintConstants.FONT));
                containerBalTable.addCell(rAlignCell);
                containerBalTable.completeRow();
            }
            containerBalTable.addCell(PrintUtils.getDividerCell(containerBalTable.getNumberOfColumns()));
            containerBalTable.addCell(PrintUtils.getspacerCell());
            containerBalTable.completeRow();
        }
        return containerBalTable;
    }


    /**
     * Returns the string stored under key in the JSON text. It returns null on any failure,
     * including a missing key (org.json throws JSONException), a value that is not a string, or
     * text that cannot be parsed.
     */
    private String readJSONOfTransient(String key, String pTransientData) {
        final String LOG_METHOD = "readJSONOfTransient()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        String value = null;
        try {
            JSONObject mTransientJson =
                Utility.readJsonFromString(pTransientData);
            value = (String)mTransientJson.get(key);
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD,ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
        return value;
    }


    /**
     * Reads the credit legal clause from the profile options string, which has the form
     * "KEY:text;". It prints the clause in small type across a 6-column row between dividers.
     */
    private PdfPTable getCreditLegalVerbiagePDFTable() {
        UserSettingsBean userSettingsBean =
            UserSettingsBean.getInstance();
          String   creditLegalVerbiage = "";
        String userProfileOptions = (String) userSettingsBean.get("ProfileOptions");
        PdfPTable modifiedPDFTable =
            PrintUtils.getDefaultTable(6);
        PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
        rAlignCell.setColspan(2);
        PdfPCell middleCell = PrintUtils.getCenterAlignCell();
        middleCell.setColspan(3);
        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        lAlignCell.setColspan(2);
        // The check looks for the key without the colon. If the key appears without a colon, or no
        // ';' follows it, substring throws. The exception is caught and the clause stays empty, so
        // nothing is printed.
        if (userProfileOptions != null &&
            userProfileOptions.contains("__ORACO__CREDIT_LEGAL_CLAUSE_FOR_MOBILE_PRINTOUT")) {
            int beginIndex =
                userProfileOptions.indexOf("__ORACO__CREDIT_LEGAL_CLAUSE_FOR_MOBILE_PRINTOUT:");
            int endIndex =
                userProfileOptions.indexOf(";", beginIndex);
            try {
                creditLegalVerbiage =
                        userProfileOptions.substring(beginIndex + "__ORACO__CREDIT_LEGAL_CLAUSE_FOR_MOBILE_PRINTOUT:".length(),
                                                     endIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An empty value or the literal text "null" means no clause is set.
            if (creditLegalVerbiage != null &&
                !(creditLegalVerbiage.equalsIgnoreCase("null")) &&
                !creditLegalVerbiage.isEmpty()) {
                modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));
                modifiedPDFTable.completeRow();
                // A 4-point font embedded with Identity-H encoding, so any Unicode clause text can
                // be rendered.
                Font font =
                    FontFactory.getFont(PrintConstants.fontPath,
                                        BaseFont.IDENTITY_H, true, 4f);
                // The first replace turns the two-character text backslash-t into six spaces. The
                // second replace does the same for real tab characters.
                creditLegalVerbiage =
                        creditLegalVerbiage.replaceAll("\\\\t", "      ");
                creditLegalVerbiage =
                        creditLegalVerbiage.replaceAll("\t",
                                                       "      ");
                lAlignCell.setPhrase(new Paragraph((creditLegalVerbiage),
                                                   font));
                lAlignCell.setColspan(6);
                modifiedPDFTable.addCell(lAlignCell);
                modifiedPDFTable.completeRow();
                modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));
                modifiedPDFTable.addCell(PrintUtils.getspacerCell());
            }
        }
        return modifiedPDFTable;
    }


    /**
     * Same parsing and rules as the credit clause, but for the container legal clause. The text is
     * placed in the centre-aligned cell spanning all 6 columns.
     */
    private PdfPTable getContainerLegalVerbiagePDFTable() {
        UserSettingsBean userSettingsBean =
            UserSettingsBean.getInstance();
        String containerLegalVerbiage = "";
        String userProfileOptions = (String) userSettingsBean.get("ProfileOptions");
        PdfPTable modifiedPDFTable =
            PrintUtils.getDefaultTable(6);
        PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
        rAlignCell.setColspan(2);
        PdfPCell middleCell = PrintUtils.getCenterAlignCell();
        middleCell.setColspan(3);
        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        lAlignCell.setColspan(2);
        if (userProfileOptions != null &&
            userProfileOptions.contains("__ORACO__CONTAINER_LEGAL_CLAUSE_FOR_MOBILE_PRINTOUT")) {
            int beginIndex =
                userProfileOptions.indexOf("__ORACO__CONTAINER_LEGAL_CLAUSE_FOR_MOBILE_PRINTOUT:");
            int endIndex =
                userProfileOptions.indexOf(";", beginIndex);
            try {
                containerLegalVerbiage =
                        userProfileOptions.substring(beginIndex + "__ORACO__CONTAINER_LEGAL_CLAUSE_FOR_MOBILE_PRINTOUT:".length(),
                                                     endIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
          
            if (containerLegalVerbiage != null &&
                !(containerLegalVerbiage.equalsIgnoreCase("null")) &&
                !containerLegalVerbiage.isEmpty()) {
                modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));
                modifiedPDFTable.completeRow();
                Font font =
                    FontFactory.getFont(PrintConstants.fontPath,
                                        BaseFont.IDENTITY_H, true, 4f);
                containerLegalVerbiage =
                        containerLegalVerbiage.replaceAll("\\\\t", "      ");
                containerLegalVerbiage =
                        containerLegalVerbiage.replaceAll("\t",
                                                          "      ");
                middleCell.setPhrase(new Paragraph(containerLegalVerbiage,
                                                   font));
                middleCell.setColspan(6);
                modifiedPDFTable.addCell(middleCell);
                modifiedPDFTable.completeRow();
                modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));
                modifiedPDFTable.addCell(PrintUtils.getspacerCell());
            }
        }
        return modifiedPDFTable;
    }


    /**
     * Returns a 1-column table holding the account mobile info text selected by mobileInfoField,
     * which must be "ONE", "TWO" or "THREE". Any other value gives an empty table, and a null
     * value throws NullPointerException in the string switch.
     */
    private PdfPTable getAccountMobileInfoPDFTable(PaymentInformation paymentInformation,
                                                   String mobileInfoField) {

        PdfPTable modifiedPDFTable = PrintUtils.getDefaultTable(1);
        String accMobileInfoStr = "";

        switch (mobileInfoField) {
        case "ONE":
            accMobileInfoStr =
                    paymentInformation.getAccountMobileInfo1();
            break;
        case "TWO":
            accMobileInfoStr =
                    paymentInformation.getAccountMobileInfo2();
            break;
        case "THREE":
            accMobileInfoStr =
                    paymentInformation.getAccountMobileInfo3();
            break;
        default:
            break;
        }

        // Empty text or the literal text "null" prints nothing.
        if (null != accMobileInfoStr && !"".equals(accMobileInfoStr) && !"null".equals(accMobileInfoStr)) {
            PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
            lAlignCell.setColspan(1);
            accMobileInfoStr =
                    accMobileInfoStr.replaceAll("\\\\t", "      ");
            accMobileInfoStr =
                    accMobileInfoStr.replaceAll("\t", "      ");
            // Leave a blank line before and after the Account level mobile information text
            modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));
            modifiedPDFTable.addCell(PrintUtils.getspacerCell());
            modifiedPDFTable.completeRow();
            lAlignCell.setPhrase(new Paragraph(accMobileInfoStr,
                                                   PrintConstants.FONT));
            modifiedPDFTable.addCell(lAlignCell);
            modifiedPDFTable.completeRow();
            modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));
            modifiedPDFTable.addCell(PrintUtils.getspacerCell());
            modifiedPDFTable.completeRow();
        }
        return modifiedPDFTable;
    }


  /***
   * Returns a table holding the e-data legal verbiage taken from the user's
   * profile options, to appear in the PDF output.
   */
  private PdfPTable getEDataLegalVerbiagePDFTable() {
    UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
    String eDateLegalVerbiage = "";
    String userProfileOptions = (String)userSettingsBean.get("ProfileOptions");
    PdfPTable modifiedPDFTable = PrintUtils.getDefaultTable(6);
    PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
    rAlignCell.setColspan(2);
    PdfPCell middleCell = PrintUtils.getCenterAlignCell();
    middleCell.setColspan(3);
    PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
    lAlignCell.setColspan(2);
    // Verify whether the profile options hold an e-data legal verbiage
    if (userProfileOptions != null && userProfileOptions.contains("__ORACO__E_DATA_INFO_CLAUSE_FOR_MOBILE_PRINTOUT")) {
      // The contains check above matches the key without the ':', so beginIndex can still be -1
      // here when the key appears without a colon.
      int beginIndex = userProfileOptions.indexOf("__ORACO__E_DATA_INFO_CLAUSE_FOR_MOBILE_PRINTOUT:");
      // If no ';' follows the key, endIndex is -1 and substring throws; the catch below leaves the
      // verbiage empty and nothing is printed.
      int endIndex = userProfileOptions.indexOf(";", beginIndex);
      try {
        eDateLegalVerbiage = userProfileOptions.substring(beginIndex + "__ORACO__E_DATA_INFO_CLAUSE_FOR_MOBILE_PRINTOUT:".length(), endIndex);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Replace escaped and real tab characters with spaces
      if (eDateLegalVerbiage != null && !eDateLegalVerbiage.equalsIgnoreCase("null") && !eDateLegalVerbiage.isEmpty()) {
        modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));
        modifiedPDFTable.completeRow();
        // Size 4 with IDENTITY_H and embedding, so the long clause fits as fine print and
        // non-Latin characters render with the font at fontPath.
        Font font =  FontFactory.getFont(PrintConstants.fontPath, BaseFont.IDENTITY_H, true, 4);
        // The first pattern matches a literal backslash followed by 't' (an escaped tab stored as
        // text); the second matches real tab characters. Both become six spaces.
        eDateLegalVerbiage = eDateLegalVerbiage.replaceAll("\\\\t", "      ");
        eDateLegalVerbiage = eDateLegalVerbiage.replaceAll("\t", "      "); 
        middleCell.setPhrase(new Paragraph(eDateLegalVerbiage, font));         
        // Widened to the full six columns of this table, overriding the colspan of 3 set when the
        // cell was created.
        middleCell.setColspan(6);
        modifiedPDFTable.addCell(middleCell);
        modifiedPDFTable.completeRow();
        modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));
        modifiedPDFTable.addCell(PrintUtils.getspacerCell());     
      }
    }
    return modifiedPDFTable;
  }


  /***
   * Prepares a PDF table with the amounts paid against each credit line and the order total.
   * @return PdfPTable
   */
  private PdfPTable getPayForCreditLineTable(CollectionOfPersistenceObjects listOfPaymentLinesPO, CollectionOfPersistenceObjects listOfInvoicePO) {
    PdfPTable payForCLTable = PrintUtils.getDefaultTable(3);
    PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
    PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
    PdfPCell cAlignCell = PrintUtils.getCenterAlignCell();
    String oCurrencySymbol = "";
    ArrayList<String> payForCreditLineList = new ArrayList<String>();

    for(PersistenceObject paymentLineMaster : listOfPaymentLinesPO) {
      String payFor = (String)paymentLineMaster.get("__ORACO__PayFor_c");
      if("ORA_ACO_PAYMENT_LINE_FOR_CR".equals(payFor)){
        String currentAmtStr = (String)paymentLineMaster.get("__ORACO__Amount_c");
        if(null == currentAmtStr){
          currentAmtStr = "0";
        }
        // Fails on a malformed amount
        new BigDecimal(currentAmtStr);     
        String payForCreditLine = (String)paymentLineMaster.get("__ORACO__PayToCreditLine_c");
        // Keeps first-seen order without duplicates; a null credit line is kept as its own entry.
        if(!payForCreditLineList.contains(payForCreditLine)){
          payForCreditLineList.add(payForCreditLine);
        }
      }        
    } 

    // Prepare the map of total amount paid against each credit line
    HashMap<String, BigDecimal> payForCreditLineMap = new HashMap<String, BigDecimal>();        
    BigDecimal totalAmount = BigDecimal.ZERO;
    // Each credit line is summed by rescanning every payment line, so the cost grows as distinct
    // lines times payment lines.
    for (String curPayForCreditLine : payForCreditLineList) {
      totalAmount = BigDecimal.ZERO;

      for(PersistenceObject paymentLineMaster : listOfPaymentLinesPO) {
        String currencyCode = (String)paymentLineMaster.get("CurrencyCode");
        // Reassigned on every payment line, so all rows use the symbol of the last line's currency
        // even when currencies differ.
        oCurrencySymbol = PrintUtils.getCurrencySymbol(currencyCode);
        
        String payFor = (String)paymentLineMaster.get("__ORACO__PayFor_c");

        if("ORA_ACO_PAYMENT_LINE_FOR_CR".equals(payFor)){
          String currentAmtStr = (String)paymentLineMaster.get("__ORACO__Amount_c");
          if(null == currentAmtStr){
            currentAmtStr = "0";
          }
          BigDecimal currentAmount = new BigDecimal(currentAmtStr);         
          String payForCreditLine = (String)paymentLineMaster.get("__ORACO__PayToCreditLine_c");
          // A null credit line never matches here, because equals is called on the list entry, so
          // its total stays zero.
          if (curPayForCreditLine.equals(payForCreditLine)) {
            totalAmount = totalAmount.add(currentAmount);
          }
        }
      }     
      payForCreditLineMap.put(curPayForCreditLine, totalAmount);
    
    }

    // Reset so that after the block below it holds the sum of all credit-line totals, or zero when
    // there are none; the order total adds it.
    totalAmount = BigDecimal.ZERO;
    if (payForCreditLineMap.size() > 0) {
      payForCLTable.addCell(PrintUtils.getDividerCell(payForCLTable.getNumberOfColumns()));

      payForCLTable.completeRow();
      cAlignCell.setColspan(3);
      cAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.CreditPayments"), PrintConstants.FONT));
      payForCLTable.addCell(cAlignCell);
      payForCLTable.completeRow();
      payForCLTable.addCell(PrintUtils.getspacerCell());
      payForCLTable.completeRow();

      // HashMap iteration order is unspecified, so credit lines may print in a different order
      // from how they were collected.
      for (String curPayForCreditLine : payForCreditLineMap.keySet()) {        
        lAlignCell.setColspan(1);
        lAlignCell.setPhrase(new Paragraph(curPayForCreditLine, PrintConstants.FONT));
        payForCLTable.addCell(lAlignCell);
        rAlignCell.setColspan(1);
        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol + PrintUtils.getFormattedCurrency(payForCreditLineMap.get(curPayForCreditLine)), PrintConstants.FONT));
        payForCLTable.addCell(rAlignCell);
        payForCLTable.completeRow();
        payForCLTable.addCell(PrintUtils.getspacerCell());
        payForCLTable.completeRow();
        // For example, lines totalling 10.00 and 5.50 give a total credit payment of 15.50.
        totalAmount = totalAmount.add(payForCreditLineMap.get(curPayForCreditLine));
      }

      lAlignCell.setColspan(2);
      lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.TotalCreditPayments"), PrintConstants.FONT));
      payForCLTable.addCell(lAlignCell);
      rAlignCell.setColspan(1);
      rAlignCell.setPhrase(new Paragraph(oCurrencySymbol + PrintUtils.getFormattedCurrency(totalAmount), PrintConstants.FONT));
      payForCLTable.addCell(rAlignCell);
      payForCLTable.completeRow();
      payForCLTable.addCell(PrintUtils.getDividerCell(payForCLTable.getNumberOfColumns()));
      payForCLTable.addCell(PrintUtils.getspacerCell());
      payForCLTable.completeRow();

    }    
    
    String discount = "";
    String subTotalStr = "";
    String totalAmtStr = "";
    // The subtotal is summed but not printed; only the total amount feeds the order total.
    BigDecimal sumOfSubTotal = new BigDecimal(0);
    BigDecimal sumOfTotalAmt = new BigDecimal(0);
    for(PersistenceObject invoicePO : listOfInvoicePO) {
      discount = (String)invoicePO.get("__ORACO__Discount_c");
      subTotalStr  = (String)invoicePO.get("__ORACO__SubtotalAmount_c");
      // Empty or missing values count as 0.00; any other non-numeric text throws
      // NumberFormatException.
      if(null == subTotalStr || "".equals(subTotalStr)){
        subTotalStr = "0.00";
      }
      BigDecimal subTotal = new BigDecimal(subTotalStr);    
      totalAmtStr  = (String)invoicePO.get("__ORACO__TotalAmount_c");
      if(null == totalAmtStr || "".equals(totalAmtStr)){
        totalAmtStr = "0.00";
      }
      BigDecimal totalAmt = new BigDecimal(totalAmtStr);    
      sumOfSubTotal = sumOfSubTotal.add(subTotal);
      sumOfTotalAmt = sumOfTotalAmt.add(totalAmt);
    }


    // The order total is the invoice totals plus the credit payments, e.g. invoices of 100.00 and
    // credits of 15.50 give 115.50.
    BigDecimal totalDue = sumOfTotalAmt.add(totalAmount);             
    lAlignCell.setColspan(2);
    lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.Total.OrderTotal"), PrintConstants.FONT));
    payForCLTable.addCell(lAlignCell);
    // rAlignCell keeps whatever colspan it last had, 1 in every path, so this row fills 2 + 1 of
    // the three columns.
    rAlignCell.setPhrase(new Paragraph(oCurrencySymbol + PrintUtils.getFormattedCurrency(totalDue), PrintConstants.FONT));
    payForCLTable.addCell(rAlignCell);
    payForCLTable.completeRow();
    payForCLTable.addCell(PrintUtils.getDividerCell(payForCLTable.getNumberOfColumns()));
    payForCLTable.addCell(PrintUtils.getspacerCell());
    payForCLTable.completeRow();
    return payForCLTable;
  }


    /**
     * Returns a three-column payment summary. It shows a block for each payment type whose total
     * is above zero, then the grand total. The list is walked once to add up totals and once more
     * for each detailed group, so it must support repeated iteration.
     */
    private PdfPTable getPaymentSummaryTable(CollectionOfPersistenceObjects listOfPaymentLinesPO) {
        // Three columns. Every row below adds up to 3, or ends early with completeRow, which fills
        // the rest.
        PdfPTable paymentTable = PrintUtils.getDefaultTable(3);
        // These three cells are reused for every row. Set colspan and phrase each time before
        // adding, or the row inherits the previous row's span.
        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
        PdfPCell cAlignCell = PrintUtils.getCenterAlignCell();

        // One running total per payment type. Each starts at zero, so a type with no lines is
        // skipped by the compareTo checks below.
        BigDecimal cashAmount = new BigDecimal(0);
        BigDecimal checkAmount = new BigDecimal(0);
        BigDecimal creditLineAmount = new BigDecimal(0);
        BigDecimal creditCardAmount = new BigDecimal(0);
        BigDecimal elecTransAmount = new BigDecimal(0);
        BigDecimal popAmount = new BigDecimal(0);
        BigDecimal couponAmount = new BigDecimal(0);
        BigDecimal storeCreditAmount = new BigDecimal(0);

        // Sum of the recognised types only. A type string not listed in the switch adds to no
        // group and not to this total.
        BigDecimal totalPayment = new BigDecimal(0);

        // Ends up holding the symbol of the last line read. Group totals and the grand total print
        // with it, so mixed currencies all show one symbol.
        String oCurrencySymbol = ""; 
        BigDecimal curAmount = BigDecimal.ZERO;
        for (PersistenceObject paymentLineMaster : listOfPaymentLinesPO) {
            String currencyCode = (String) paymentLineMaster.get("CurrencyCode");
            oCurrencySymbol = PrintUtils.getCurrencySymbol(currencyCode);

            String currentAmtStr =
                (String) paymentLineMaster.get("__ORACO__Amount_c");
            // A line with no amount counts as zero instead of failing the BigDecimal parse.
            if (null == currentAmtStr)
                currentAmtStr = "0";
            BigDecimal currentAmount = new BigDecimal(currentAmtStr);
            String paymentType =
                (String) paymentLineMaster.get("__ORACO__Type_c");
            // Each case adds to its own group and to the overall total, so the grand total equals
            // the sum of the printed groups. Example: cash 10.00 + check 5.50 gives 15.50.
            switch (paymentType) {
            case "ORA_ACO_PAYMENT_TYPE_CASH":
                cashAmount = cashAmount.add(currentAmount);
                totalPayment = totalPayment.add(currentAmount);
                break;
            case "ORA_ACO_PAYMENT_TYPE_CHECK":
                checkAmount = checkAmount.add(currentAmount);
                totalPayment = totalPayment.add(currentAmount);
                break;
            case "ORA_ACO_PAYMENT_TYPE_CRLINE":
                // Marks that the document needs the credit line section.
                printIOU = true;
                creditLineAmount = creditLineAmount.add(currentAmount);
                totalPayment = totalPayment.add(currentAmount);
                break;
            case "ORA_ACO_PAYMENT_TYPE_CRCARD":
                creditCardAmount = creditCardAmount.add(currentAmount);
                totalPayment = totalPayment.add(currentAmount);
                break;
            case "ORA_ACO_PAYMENT_TYPE_ET":
                elecTransAmount = elecTransAmount.add(currentAmount);
                totalPayment = totalPayment.add(currentAmount);
                break;
            case "ORA_ACO_PAYMENT_TYPE_POP":
                popAmount = popAmount.add(currentAmount);
                totalPayment = totalPayment.add(currentAmount);
                break;
            case "ORA_ACO_PAYMENT_TYPE_COUP":
                couponAmount = couponAmount.add(currentAmount);
                totalPayment = totalPayment.add(currentAmount);
                break;
            case "ORA_ACO_PAYMENT_TYPE_STORECR":
                storeCreditAmount = storeCreditAmount.add(currentAmount);
                totalPayment = totalPayment.add(currentAmount);
                break;
            }
        }

        // The title spans all three columns, then a divider fills its own row.
        cAlignCell.setColspan(3);
        cAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                              "OLabel.PaymentSummary"),
                                           PrintConstants.FONT));
        paymentTable.addCell(cAlignCell);
        paymentTable.completeRow();

        paymentTable.addCell(PrintUtils.getDividerCell(paymentTable.getNumberOfColumns()));
        paymentTable.completeRow();

        // Proof of purchase block: header, then two rows per line, then the group total. It runs
        // only when the POP total is positive, so lines summing to zero or less are not listed.
        if (popAmount.compareTo(BigDecimal.ZERO) > 0) {
            //Write Pop group
            lAlignCell.setColspan(3);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                  "OLabel.ProofofPurchases"),
                                               PrintConstants.FONT));

            paymentTable.addCell(lAlignCell);
            paymentTable.completeRow();


            // Second pass over the same list, keeping only POP lines in their original order. The
            // currency symbol is refreshed for every line, not only matching ones.
            for (PersistenceObject paymentLineMaster : listOfPaymentLinesPO) {
                String currencyCode =
                    (String) paymentLineMaster.get("CurrencyCode");
                oCurrencySymbol = PrintUtils.getCurrencySymbol(currencyCode);

                String currentAmtStr =
                    (String) paymentLineMaster.get("__ORACO__Amount_c");
                if (null == currentAmtStr)
                    currentAmtStr = "0";

                BigDecimal currentAmount = new BigDecimal(currentAmtStr);

                String paymentType =
                    (String) paymentLineMaster.get("__ORACO__Type_c");
                if ("ORA_ACO_PAYMENT_TYPE_POP".equals(paymentType)) {
                    String popNumber =
                        (String) paymentLineMaster.get("__ORACO__ProofOfPurchaseNumber_c");
                    String poNumber =
                        (String) paymentLineMaster.get("__ORACO__PurchaseOrderNumber_c");
                    // The proof of purchase number gets a full-width row of its own.
                    lAlignCell.setColspan(3);
                    lAlignCell.setPhrase(new Paragraph(" " + popNumber,
                                                       PrintConstants.FONT));

                    paymentTable.addCell(lAlignCell);
                    paymentTable.completeRow();

                    // The purchase order number (span 1) and the amount (span 1) fill two of three
                    // columns. completeRow closes the row with the third column empty.
                    lAlignCell.setColspan(1);
                    lAlignCell.setPhrase(new Paragraph(" " + poNumber,
                                                       PrintConstants.FONT));
                    paymentTable.addCell(lAlignCell);

                    rAlignCell.setColspan(1);
                    rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                                       PrintUtils.getFormattedCurrency(currentAmount),
                                                       PrintConstants.FONT));
                    paymentTable.addCell(rAlignCell);
                    paymentTable.completeRow();
                }
            }
            // Label span 2 plus amount span 1 makes a full row of 3.
            lAlignCell.setColspan(2);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                  "Header.Total.OrderTotal"),
                                               PrintConstants.FONT));
            paymentTable.addCell(lAlignCell);
            rAlignCell.setColspan(1);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(popAmount),
                                               PrintConstants.FONT));
            paymentTable.addCell(rAlignCell);
            paymentTable.completeRow();

            // Spacer row separates this group from the next.
            paymentTable.addCell(PrintUtils.getspacerCell());
            paymentTable.completeRow();
        }

        // Credit line block: one row per credit line with its number and amount, then the group
        // total.
        if (creditLineAmount.compareTo(BigDecimal.ZERO) > 0) {
            //Write credit Line group
            lAlignCell.setColspan(3);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                  "Header.CreditLines1"),
                                               PrintConstants.FONT));

            paymentTable.addCell(lAlignCell);
            paymentTable.completeRow();


            for (PersistenceObject paymentLineMaster : listOfPaymentLinesPO) {
                String currencyCode =
                    (String) paymentLineMaster.get("CurrencyCode");
                oCurrencySymbol = PrintUtils.getCurrencySymbol(currencyCode);

                String currentAmtStr =
                    (String) paymentLineMaster.get("__ORACO__Amount_c");
                if (null == currentAmtStr)
                    currentAmtStr = "0";

                BigDecimal currentAmount = new BigDecimal(currentAmtStr);

                String paymentType =
                    (String) paymentLineMaster.get("__ORACO__Type_c");
                if ("ORA_ACO_PAYMENT_TYPE_CRLINE".equals(paymentType)) {
                    String creditLineNumber =
                        (String) paymentLineMaster.get("__ORACO__CreditLineNumber_c");
                    // Number (1) plus amount (1) leaves one column for completeRow to fill.
                    lAlignCell.setColspan(1);
                    lAlignCell.setPhrase(new Paragraph(" " +
                                                       creditLineNumber,
                                                       PrintConstants.FONT));
                    paymentTable.addCell(lAlignCell);
                    rAlignCell.setColspan(1);
                    rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                                       PrintUtils.getFormattedCurrency(currentAmount),
                                                       PrintConstants.FONT));
                    paymentTable.addCell(rAlignCell);
                    paymentTable.completeRow();
                }
            }
            lAlignCell.setColspan(2);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                  "Header.Total.OrderTotal"),
                                               PrintConstants.FONT));
            paymentTable.addCell(lAlignCell);
            rAlignCell.setColspan(1);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(creditLineAmount),
                                               PrintConstants.FONT));
            paymentTable.addCell(rAlignCell);
            paymentTable.completeRow();
            paymentTable.addCell(PrintUtils.getspacerCell());
            paymentTable.completeRow();
        }

        // Check block. Each check prints the bank account number on a full row, then the check
        // number and amount.
        if (checkAmount.compareTo(BigDecimal.ZERO) > 0) {

            //Write checks grouping

            lAlignCell.setColspan(3);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                  "OLabel.Checks"),
                                               PrintConstants.FONT));

            paymentTable.addCell(lAlignCell);
            paymentTable.completeRow();


            for (PersistenceObject paymentLineMaster : listOfPaymentLinesPO) {
                String currencyCode =
                    (String) paymentLineMaster.get("CurrencyCode");

                oCurrencySymbol = PrintUtils.getCurrencySymbol(currencyCode);

                String currentAmtStr =
                    (String) paymentLineMaster.get("__ORACO__Amount_c");
                if (null == currentAmtStr)
                    currentAmtStr = "0";

                BigDecimal currentAmount = new BigDecimal(currentAmtStr);

                String paymentType =
                    (String) paymentLineMaster.get("__ORACO__Type_c");
                if ("ORA_ACO_PAYMENT_TYPE_CHECK".equals(paymentType)) {
                    String checkNumber =
                        (String) paymentLineMaster.get("__ORACO__CheckNumber_c");
                    String bankAccNumber =
                        (String) paymentLineMaster.get("__ORACO__BankAccountNumber_c");
                    // Account number spans all three columns, apart from the number and amount row
                    // below.
                    lAlignCell.setColspan(3);
                    lAlignCell.setPhrase(new Paragraph(" " + bankAccNumber,
                                                       PrintConstants.FONT));

                    paymentTable.addCell(lAlignCell);
                    paymentTable.completeRow();

                    lAlignCell.setColspan(1);
                    lAlignCell.setPhrase(new Paragraph(" " + checkNumber,
                                                       PrintConstants.FONT));
                    paymentTable.addCell(lAlignCell);

                    rAlignCell.setColspan(1);
                    rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                                       PrintUtils.getFormattedCurrency(currentAmount),
                                                       PrintConstants.FONT));
                    paymentTable.addCell(rAlignCell);
                    paymentTable.completeRow();
                }
            }
            lAlignCell.setColspan(2);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                  "Header.Total.OrderTotal"),
                                               PrintConstants.FONT));
            paymentTable.addCell(lAlignCell);
            rAlignCell.setColspan(1);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(checkAmount),
                                               PrintConstants.FONT));
            paymentTable.addCell(rAlignCell);
            paymentTable.completeRow();
            paymentTable.addCell(PrintUtils.getspacerCell());
            paymentTable.completeRow();
        }

        // Coupon block: one row per coupon name and amount, then the group total.
        if (couponAmount.compareTo(BigDecimal.ZERO) > 0) {
            //Write Coupons group
            lAlignCell.setColspan(3);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                  "Header.Coupons"),
                                               PrintConstants.FONT));

            paymentTable.addCell(lAlignCell);
            paymentTable.completeRow();


            for (PersistenceObject paymentLineMaster : listOfPaymentLinesPO) {
                String currencyCode =
                    (String) paymentLineMaster.get("CurrencyCode");
                oCurrencySymbol = PrintUtils.getCurrencySymbol(currencyCode);

                String currentAmtStr =
                    (String) paymentLineMaster.get("__ORACO__Amount_c");
                if (null == currentAmtStr)
                    currentAmtStr = "0";

                BigDecimal currentAmount = new BigDecimal(currentAmtStr);

                String paymentType =
                    (String) paymentLineMaster.get("__ORACO__Type_c");
                if ("ORA_ACO_PAYMENT_TYPE_COUP".equals(paymentType)) {
                    String couponName =
                        (String) paymentLineMaster.get("__ORACO__Coupon_c");

                    lAlignCell.setColspan(1);
                    lAlignCell.setPhrase(new Paragraph(" " + couponName,
                                                       PrintConstants.FONT));
                    paymentTable.addCell(lAlignCell);
                    rAlignCell.setColspan(1);
                    rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                                       PrintUtils.getFormattedCurrency(currentAmount),
                                                       PrintConstants.FONT));
                    paymentTable.addCell(rAlignCell);
                    paymentTable.completeRow();
                }
            }

            lAlignCell.setColspan(2);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                  "Header.Total.OrderTotal"),
                                               PrintConstants.FONT));
            paymentTable.addCell(lAlignCell);
            rAlignCell.setColspan(1);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(couponAmount),
                                               PrintConstants.FONT));
            paymentTable.addCell(rAlignCell);
            paymentTable.completeRow();
            paymentTable.addCell(PrintUtils.getspacerCell());
            paymentTable.completeRow();
        }

        //Write cash payment row
        if (cashAmount.compareTo(BigDecimal.ZERO) > 0) {
            // Label 2 plus amount 1 is one full row.
            lAlignCell.setColspan(2);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                  "Header.Cash"),
                                               PrintConstants.FONT));
            paymentTable.addCell(lAlignCell);
            rAlignCell.setColspan(1);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(cashAmount),
                                               PrintConstants.FONT));
            paymentTable.addCell(rAlignCell);
            paymentTable.completeRow();
            paymentTable.addCell(PrintUtils.getspacerCell());
            paymentTable.completeRow();
        }

        //Write CreditCard payment row
        if (creditCardAmount.compareTo(BigDecimal.ZERO) > 0) {
            lAlignCell.setColspan(2);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                  "OLabel.CreditCard"),
                                               PrintConstants.FONT));
            paymentTable.addCell(lAlignCell);
            rAlignCell.setColspan(1);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(creditCardAmount),
                                               PrintConstants.FONT));
            paymentTable.addCell(rAlignCell);
            paymentTable.completeRow();
            paymentTable.addCell(PrintUtils.getspacerCell());
            paymentTable.completeRow();
        }

        //Write Electronic Transfer payment row
        if (elecTransAmount.compareTo(BigDecimal.ZERO) > 0) {
            lAlignCell.setColspan(2);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                  "OLabel.BankTransfer"),
                                               PrintConstants.FONT));
            paymentTable.addCell(lAlignCell);
            rAlignCell.setColspan(1);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(elecTransAmount),
                                               PrintConstants.FONT));
            paymentTable.addCell(rAlignCell);
            paymentTable.completeRow();
            paymentTable.addCell(PrintUtils.getspacerCell());
            paymentTable.completeRow();
        }

        //Write StoreCredit payment row
        if (storeCreditAmount.compareTo(BigDecimal.ZERO) > 0) {
            lAlignCell.setColspan(2);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                  "OLabel.StoreCredits"),
                                               PrintConstants.FONT));
            paymentTable.addCell(lAlignCell);
            rAlignCell.setColspan(1);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(storeCreditAmount),
                                               PrintConstants.FONT));
            paymentTable.addCell(rAlignCell);
            paymentTable.completeRow();
        }

        // The divider fills its own row, so the spacer added next starts a new row before
        // completeRow.
        paymentTable.addCell(PrintUtils.getDividerCell(paymentTable.getNumberOfColumns()));
        paymentTable.addCell(PrintUtils.getspacerCell());
        paymentTable.completeRow();

        // Grand total row across the printed groups, shown with the last line's currency symbol.
        // With an empty list it shows zero and an empty symbol.
        lAlignCell.setColspan(2);
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                              "OLabel.TotalPayments"),
                                           PrintConstants.FONT));
        paymentTable.addCell(lAlignCell);
        rAlignCell.setColspan(1);
        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                           PrintUtils.getFormattedCurrency(totalPayment),
                                           PrintConstants.FONT));
        paymentTable.addCell(rAlignCell);
        paymentTable.completeRow();

        // Closing divider and spacer, so a table printed after this one does not touch it.
        paymentTable.addCell(PrintUtils.getDividerCell(paymentTable.getNumberOfColumns()));
        paymentTable.addCell(PrintUtils.getspacerCell());
        paymentTable.completeRow();
        return paymentTable;
    }


    /**
     * Works out the route and distribution centre for the header, publishing the ids it finds into
     * page flow scope. Each fetch takes up to 500 records (0 to 499), and only the first record of
     * each result is used. Fields with no matching record stay as empty strings.
     */
    private DistributionCentreHeader populateDistributionCentreHeaderInformation() {
        String routeNumber = "";
        String routeType = "";
        String salesPersonName = "";
        String routeSupervisorName = "";
        String distributionCentreName = "";
        String distributionCentreAddress = "";
        String distributeCentreId = "";
        String distributionCentrePhoneNumber = "";

        ArrayList<String> queryNames = new ArrayList<String>();
        // Every fetch in this method uses the same single "default" query name.
        queryNames.add("default");

        // Use the downloaded route id when there is one, otherwise look it up from the route allocation
        String downloadedRouteId =
            (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
        // A downloaded route id takes priority. The resource and route allocation lookups run only
        // when it is missing or empty.
        if (null != downloadedRouteId && !"".equals(downloadedRouteId)) {

            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",
                                          downloadedRouteId);
        } else {
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            Object partyId = userSettingsBean.get("PartyId");
            // Stores the user's party id in page flow scope before the resource and route
            // allocation fetches that follow.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}",
                                          partyId);
            fetchObjects("ResourceMaster",queryNames, 0, 499,
                                     "default",
                                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects curResources =
                (CollectionOfPersistenceObjects) super.get("ResourceMaster");
            // Only the first resource record supplies the resource id. With no records, ResourceId
            // is left as it was.
            if (curResources != null && curResources.size() > 0) {
                String resoureId =
                    (String) ((PersistenceObject) curResources.get(0)).get("ResourceProfileId");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.ResourceId}",
                                              resoureId);
            }
            fetchObjects("__ORACO__RouteAllocation_cMaster",queryNames, 0, 499,
                                     "default",
                                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects curRouteAlloc =
                (CollectionOfPersistenceObjects) super.get("__ORACO__RouteAllocation_cMaster");
            // Only the first allocation's route id is used. With no allocations, RouteId keeps
            // whatever value it already had.
            if (curRouteAlloc != null && curRouteAlloc.size() > 0) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",
                                              (String) ((PersistenceObject) curRouteAlloc.get(0)).get("__ORACO__Route_Id_c"));
            }
        }

        // Fetch the Route Number, DC Name and type for the Route Id set above.
        fetchObjects("__ORACO__Route_cMaster", queryNames, 0, 499,
                                 "default",
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects routePOs =
            (CollectionOfPersistenceObjects) super.get("__ORACO__Route_cMaster");
        // All route fields come from the first route record only.
        if (routePOs != null && routePOs.size() > 0) {
            routeNumber =
                    (String) ((PersistenceObject) routePOs.get(0)).get("RecordName");
            routeType =
                    (String) ((PersistenceObject) routePOs.get(0)).get("__ORACO__RouteType_c");
            distributionCentreName =
                    (String) ((PersistenceObject) routePOs.get(0)).get("__ORACO__DistributionCentre_c");
            distributeCentreId =
                    (String) ((PersistenceObject) routePOs.get(0)).get("__ORACO__DistributionCentre_Id_c");
            routeSupervisorName =
                    (String) ((PersistenceObject) routePOs.get(0)).get("__ORACO__TerritoryManager_c");
            // Stores the centre id so it is in page flow scope before the centre detail fetch
            // below.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.DistributionCentreId}",
                                          distributeCentreId);
        }

        //Fetch the DC details based on the Id fetched in the previous step.
        fetchObjects("__ORACO__DistributeCentre_cDetail", queryNames, 0, 499,
                                 "default",
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects distCenterColl =
            (CollectionOfPersistenceObjects) super.get("__ORACO__DistributeCentre_cDetail");
        // Reads the first record without a size check, unlike the fetches above.
        distributionCentreName =
                (String) ((PersistenceObject) distCenterColl.get(0)).get("RecordName");
        distributionCentreAddress =
                (String) ((PersistenceObject) distCenterColl.get(0)).get("__ORACO__Address_c");
        distributionCentrePhoneNumber =
                (String) ((PersistenceObject) distCenterColl.get(0)).get("__ORACO__Phone_c");

        //Fetch the logged in resource name (Sales Rep Name)
        salesPersonName =
                (String) AdfmfJavaUtilities.getELValue("#{applicationScope.userPartyName}");

        //Populate the details into a DistributionCentreHeader object to be used later for printing.
        DistributionCentreHeader dcHeader =
            new DistributionCentreHeader(routeNumber, routeType,
                                         routeSupervisorName,
                                         distributionCentreName,
                                         distributionCentreAddress,
                                         distributionCentrePhoneNumber,
                                         salesPersonName);
        return dcHeader;
    }


	/**
	 * Holds one invoice line's values as the strings read from storage; the total is stored as
	 * given and not computed from quantity and price.
	 */
	class InvoiceLine {
		private String _id;
		private String _productName;
		private String _quantity;
		private String _price;
		private String _currencyCode;
		private String _total;

		public InvoiceLine(String id, String productName, String quantity, String price, String currencyCode, String total) {
			_id = id;
			_productName = productName;
			_quantity = quantity;
			_price = price;
			_currencyCode = currencyCode;
			_total = total;
		}

		public String toString() {
			return "ID :" + _id +
					"    Product : " + _productName +
					"    Quantity : " + _quantity +
					"    Price : " + _price +
					"    Total : " + _total;
		}

		String getProductName() {
			return _productName;
		}

		String getQuantity() {
			return _quantity;
		}

		String getPrice() {
			return _price;
		}

		String getTotal() {
			return _total;
		}

		String getId() {
			return _id;
		}

		String getCurrencyCode() {
			return _currencyCode;
		}
	}


    private PaymentInformation populatePaymentInformation() {
        String paymentRecordNumber = "";
        String paymentDate = "";
        String accountId = "";
        String accountName = "";
        String accountAddress = "";
        String accountTaxId = "";

        String accountMobileInfo1 = "";
        String accountMobileInfo2 = "";
        String accountMobileInfo3 = "";
        String accountProdAssortId = "";
        String accountCustomerId = "";
        String accountTaxpayerName = "";
        String accountStoreType = "";

		String accountAddressLine1 = "";
		String accountAddressLine2 = "";
		String accountAddressLine3 = "";
		String accountAddressAttr3 = "";
		String accountCountry = "";
		String accountState = "";
		String accountCity = "";
		String accountPostalCode = "";
		String accountAddressNumber = "";

        String currencyCode = "";
        List<String> legalEntities = new ArrayList<String>();
        String currAccountId;

        ArrayList<String> queryNames = new ArrayList<String>();
        String isSummaryPrint = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.isSummaryPaymentPrint}");
        currAccountId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");

        if("true".equals(isSummaryPrint)) {
            // The ByAccountId query reads the account id from page flow scope, so it must be set
            // before the fetches below.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", currAccountId);
            CommonLoggingUtils.logSevere(LOG_CLASS, "populatePaymentInformation()", "Print Payment Summary Flow");
            queryNames.add("ByAccountId");
        } else {
            queryNames.add("default");
        }

        // Both the payment detail and the payment lines are fetched with the same query name, so
        // in the summary flow they are filtered by the account id set into page flow scope above,
        // and otherwise by the default query; at most 500 rows (0 to 499) are read.
        fetchObjects("__ORACO__PaymentDSD_cDetail", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        fetchObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects listOfPaymentDetailPO = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentDSD_cDetail");
        // Only the first payment detail record is used; the loop breaks after one pass, and on an
        // empty collection the fields keep their empty-string defaults.
        for (Iterator iterator = listOfPaymentDetailPO.iterator(); iterator.hasNext();) {
            PersistenceObject paymentDetailPO = (PersistenceObject)iterator.next();
            paymentRecordNumber = (String)paymentDetailPO.get("RecordName");
            paymentDate = (String)paymentDetailPO.get("__ORACO__PaymentDate_c");
            currencyCode = (String)paymentDetailPO.get("__ORACO__Currency_c");
            accountId = (String)paymentDetailPO.get("__ORACO__Account_Id_c");
            break;
        }

        // The account details are always taken from the inventory account
        accountId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
        // The byPartyId query reads partyId from page flow scope, so it is set before fetching
        // OrganizationDetail.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);

        queryNames.clear();
        queryNames.add("byPartyId");
        fetchObjects("OrganizationDetail", queryNames, 0, 1, null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects accountDetailPOs = (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
        // At most one organization is fetched (rows 0 to 1); if several come back, the last one's
        // values win.
        for (PersistenceObject accountDetailPO : accountDetailPOs) {
            accountName = (String)accountDetailPO.get("PartyUniqueName");
            accountTaxId = (String)accountDetailPO.get("TaxpayerIdentificationNumber");
            accountMobileInfo1 = (String)accountDetailPO.get("OrganizationDEO___ORACO__MobilePrintoutInformation1_c");
            accountMobileInfo2 = (String)accountDetailPO.get("OrganizationDEO___ORACO__MobilePrintoutInformation2_c");
            accountMobileInfo3 = (String)accountDetailPO.get("OrganizationDEO___ORACO__MobilePrintoutInformation3_c");
            accountProdAssortId = (String)accountDetailPO.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
            accountCustomerId = (String)accountDetailPO.get("OrganizationDEO___ORACO__CustomerID_c");
            accountTaxpayerName = (String)accountDetailPO.get("OrganizationDEO___ORACO__TaxpayerName_c");
            accountStoreType = (String)accountDetailPO.get("OrganizationDEO___ORACO__StoreType_c_lov");


            // Each address field takes the first entry of PrimaryAddress; when PrimaryAddress is
            // null the field becomes an empty string, but an empty collection would fail on
            // get(0).
            accountAddress = (String) (accountDetailPO.get("PrimaryAddress") != null ? ((PersistenceObject)((CollectionOfPersistenceObjects)accountDetailPO.get("PrimaryAddress")).get(0)).get("FormattedAddress"):"");
            accountAddressLine1 = (String)(accountDetailPO.get("PrimaryAddress") != null ? ((PersistenceObject)((CollectionOfPersistenceObjects)accountDetailPO.get("PrimaryAddress")).get(0)).get("AddressLine1"):"");
            accountAddressLine2 = (String)(accountDetailPO.get("PrimaryAddress") != null ? ((PersistenceObject)((CollectionOfPersistenceObjects)accountDetailPO.get("PrimaryAddress")).get(0)).get("AddressLine2"):"");
            accountAddressLine3 = (String)(accountDetailPO.get("PrimaryAddress") != null ? ((PersistenceObject)((CollectionOfPersistenceObjects)accountDetailPO.get("PrimaryAddress")).get(0)).get("AddressLine3"):"");
            accountAddressAttr3 = (String)(accountDetailPO.get("PrimaryAddress") != null ? ((PersistenceObject)((CollectionOfPersistenceObjects)accountDetailPO.get("PrimaryAddress")).get(0)).get("AddressElementAttribute3"):"");
            accountCountry = (String)(accountDetailPO.get("PrimaryAddress") != null ? ((PersistenceObject)((CollectionOfPersistenceObjects)accountDetailPO.get("PrimaryAddress")).get(0)).get("Country"):"");
            accountState = (String)(accountDetailPO.get("PrimaryAddress") != null ? ((PersistenceObject)((CollectionOfPersistenceObjects)accountDetailPO.get("PrimaryAddress")).get(0)).get("State"):"");
            accountCity = (String)(accountDetailPO.get("PrimaryAddress") != null ? ((PersistenceObject)((CollectionOfPersistenceObjects)accountDetailPO.get("PrimaryAddress")).get(0)).get("City"):"");
            accountPostalCode = (String)(accountDetailPO.get("PrimaryAddress") != null ? ((PersistenceObject)((CollectionOfPersistenceObjects)accountDetailPO.get("PrimaryAddress")).get(0)).get("PostalCode"):"");
            accountAddressNumber = (String)(accountDetailPO.get("PrimaryAddress") != null ? ((PersistenceObject)((CollectionOfPersistenceObjects)accountDetailPO.get("PrimaryAddress")).get(0)).get("AddressNumber"):"");
        }

        CollectionOfPersistenceObjects listOfPaymentLinesPO = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
        for (PersistenceObject paymentLinesPO : listOfPaymentLinesPO) {
            String legalEntityId = (String)paymentLinesPO.get("__ORACO__LegalEntity_Id_c");
            // Builds the distinct list of legal entity ids in first-seen order; every line with a
            // null or empty id collapses into the single sentinel "-1000", added at most once.
            if(legalEntityId != null && !legalEntityId.equals("") && !legalEntities.contains(legalEntityId)) {
                legalEntities.add(legalEntityId);
            }
            else if((legalEntityId == null || legalEntityId.equals("") )&& !legalEntities.contains("-1000")) {
                legalEntities.add("-1000");
            }
        }

        return new PaymentInformation(paymentRecordNumber, paymentDate, accountName, accountAddress, accountTaxId,
                                        accountMobileInfo1, accountMobileInfo2, accountMobileInfo3, accountProdAssortId, accountCustomerId, accountTaxpayerName, accountStoreType,
										accountAddressLine1, accountAddressLine2, accountAddressLine3, accountAddressAttr3, accountCountry, accountState, accountCity, accountPostalCode, accountAddressNumber,
                                        currencyCode, legalEntities);
    }


    /**
     * Groups invoice payment lines by legal entity, one Invoice per distinct invoice id within
     * each entity. Entities with no invoice payment lines are left out of the map. Any throwable
     * is passed to rethrow.
     */
    private Map<LegalEntity, List<Invoice>> populateLegalEntityToInvoiceMap(List<String> legalEntities) {
        try {
            Map<LegalEntity, List<Invoice>> legalEntityToInvoiceMap = new HashMap<LegalEntity, List<Invoice>>();
            CollectionOfPersistenceObjects listOfPaymentLinesPO = (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentLineDSD_cMaster");

            for (String legalEntityId : legalEntities) {
                LegalEntity legalEntity = getLegalEntityDetails(legalEntityId);

                Map<String, Invoice> invoices = new HashMap<String, Invoice>();
                List<String> invoiceIds = new ArrayList<String>();
                for (PersistenceObject paymentLinesPO : listOfPaymentLinesPO) {
                    // A line with no legal entity id is grouped under the sentinel "-1000",
                    // matching the bucket populatePaymentInformation adds for such lines; changing
                    // one without the other leaves those lines unprinted.
                    String paymentLinelegalEntityId = (paymentLinesPO.get("__ORACO__LegalEntity_Id_c") != null && !((String)paymentLinesPO.get("__ORACO__LegalEntity_Id_c")).equals("")) ? (String)paymentLinesPO.get("__ORACO__LegalEntity_Id_c"):"-1000";
                    // Only lines paid against an invoice are printed; lines with any other PayFor
                    // value are skipped.
                    boolean isInvoicePayment = "ORA_ACO_PAYMENT_LINE_FOR_INV".equals((String)paymentLinesPO.get("__ORACO__PayFor_c"));

                    if(paymentLinelegalEntityId != null && paymentLinelegalEntityId.equalsIgnoreCase(legalEntityId) && isInvoicePayment) {
                        // The invoice id lives in the line's transient JSON under Trans_InvoiceId,
                        // not in a persisted field.
                        String mTransientData = (String)(paymentLinesPO.getTransientData());
                        JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
                        String invoiceId =  (String) mTransientJson.get("Trans_InvoiceId");

                        // A repeat invoice id adds this line's amount to the existing Invoice
                        // rather than fetching the invoice again.
                        if(invoiceIds.contains(invoiceId)) {
                            String paymentType = (String)paymentLinesPO.get("__ORACO__Type_c");
                            String amount = (String)paymentLinesPO.get("__ORACO__Amount_c");

                            Invoice updatedInvoice = invoices.get(invoiceId);
                            // Coupon payments also carry the coupon name, so they use the
                            // three-argument update.
                            if(paymentType.equals("ORA_ACO_PAYMENT_TYPE_COUP")){
                                String couponName = (String)paymentLinesPO.get("__ORACO__Coupon_c");
                                updatedInvoice.updatePaymentAmount(paymentType, amount, couponName);
                            }else{
                                updatedInvoice.updatePaymentAmount(paymentType, amount);
                            }
                            invoices.put(invoiceId, updatedInvoice);
                        }else {
                            Invoice invoice = createInvoice(invoiceId);

                            String paymentType = (String)paymentLinesPO.get("__ORACO__Type_c");
                            String amount = (String)paymentLinesPO.get("__ORACO__Amount_c");

                            if(paymentType.equals("ORA_ACO_PAYMENT_TYPE_COUP")){
                                String couponName = (String)paymentLinesPO.get("__ORACO__Coupon_c");
                                invoice.updatePaymentAmount(paymentType, amount, couponName);
                            }else{
                                invoice.updatePaymentAmount(paymentType, amount);
                            }

                            invoiceIds.add(invoiceId);
                            invoices.put(invoiceId, invoice);
                        }
                    }
                }
                // The map is keyed by LegalEntity objects, so distinct entities must produce
                // distinct keys for their invoices to stay separate.
                if(invoices.values().size() > 0) {
                    legalEntityToInvoiceMap.put(legalEntity, new ArrayList<Invoice>(invoices.values()));
                }
                // The collections are cleared after their values were copied into a new list, so
                // the stored list is unaffected.
                invoiceIds.clear();
                invoices.clear();
            }

            return legalEntityToInvoiceMap;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }


    /**
     * The sentinel "-1000" gets an entity with empty name, tax id and address and no fetch.
     */
    private LegalEntity getLegalEntityDetails(String legalEntityId) {
        String legaLEntityName = "";
        String legalEntityTaxId = "";
        String legalEntityAddress = "";

        if(legalEntityId.equals("-1000")) {
            return new LegalEntity(legalEntityId, legaLEntityName, legalEntityTaxId, legalEntityAddress);
        }

        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");

        // The default LegalEntity detail query reads the id from itemKey in page flow scope, so it
        // is set first.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", legalEntityId);

        fetchObjects("__ORACO__LegalEntity_cDetail", queryNames, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects listOfLegalEntityPO = (CollectionOfPersistenceObjects) super.get("__ORACO__LegalEntity_cDetail");

        // If no record is found the fields stay empty; with several, the last one wins.
        for (PersistenceObject legalEntityPO : listOfLegalEntityPO) {
            legaLEntityName = (String) legalEntityPO.get("RecordName");
            legalEntityTaxId = (String) legalEntityPO.get("__ORACO__LegalEntityTaxID_c");
            legalEntityAddress = (String) legalEntityPO.get("__ORACO__LegalEntityAddress_c");
        }

        return new LegalEntity(legalEntityId, legaLEntityName, legalEntityTaxId, legalEntityAddress);
    }


    /**
     * Loads one invoice header and its lines. The header query reads invoiceId from page flow
     * scope, which is set before both fetches.
     */
    private Invoice createInvoice(String invoiceId) {
		String invoiceNumber = "";
		String invoiceDate = "";
		String orderNumber = "";
		List<InvoiceLine> invoiceLines = new ArrayList<InvoiceLine>();
        String invoiceCurrency="";
        int totalQuantity = 0;

        ArrayList<String> queryNames = new ArrayList<String>();

        queryNames.add("invoiceIdQuery");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.invoiceId}", invoiceId);

        fetchObjects("__ORACO__InvoiceDSD_cMaster", queryNames, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        queryNames.clear();
        queryNames.add("default");

        // The line query runs with the default query name, so which lines it returns depends on
        // that query's binding rather than on invoiceId directly; up to 500 rows are read.
        fetchObjects("__ORACO__InvoiceLineDSD_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));


        CollectionOfPersistenceObjects listOfInvoicePO = (CollectionOfPersistenceObjects)super.get("__ORACO__InvoiceDSD_cMaster");
        CollectionOfPersistenceObjects listOfInvoiceLinesPO = (CollectionOfPersistenceObjects)super.get("__ORACO__InvoiceLineDSD_cMaster");
		
		for (PersistenceObject invoicePO : listOfInvoicePO) {
			invoiceNumber = (String)invoicePO.get("RecordName");
			invoiceDate = (String)invoicePO.get("__ORACO__InvoiceDate_c");
			orderNumber = (String)invoicePO.get("__ORACO__OrderNumber_c");
			invoiceCurrency = (String)invoicePO.get("CurrencyCode");
		}

		for (PersistenceObject invoiceLinePO : listOfInvoiceLinesPO) {
			String id =  (String)invoiceLinePO.get("__ORACO__SKU_c");
			String productName = (String)invoiceLinePO.get("__ORACO__Product_c");
			String quantity = (String)invoiceLinePO.get("__ORACO__Quantity_c");
			String price = (String)invoiceLinePO.get("__ORACO__Price_c");
			String total = (String)invoiceLinePO.get("__ORACO__Total_c");
			String currencyCode = (String)invoiceLinePO.get("CurrencyCode");
            // Quantities must be whole-number strings; a null, empty or decimal value makes
            // Integer.valueOf throw. For example, lines of "3" and "2" give a total of 5.
            totalQuantity += Integer.valueOf(quantity);

			invoiceLines.add(new InvoiceLine(id, productName, quantity, price, currencyCode, total));
		}
		
		return new Invoice(invoiceNumber, invoiceDate, orderNumber, invoiceLines, totalQuantity, invoiceCurrency);
	}


    /**
     * Name, address and phone number are each added as one full-width row, followed by a divider
     * spanning the table's column count.
     */
    private PdfPTable getDCHeaderPDFTable(DistributionCentreHeader dcHeader) {
        PdfPTable dcHeaderTable = PrintUtils.getDefaultTable(1);

        PdfPCell headerCell = PrintUtils.getHeaderCell(1);
        headerCell.setPhrase(new Paragraph(dcHeader.getDistributionCentreName(), PrintConstants.FONT));
        dcHeaderTable.addCell(headerCell);

        headerCell.setPhrase(new Paragraph(dcHeader.getDistributionCentreAddress(), PrintConstants.FONT));
        dcHeaderTable.addCell(headerCell);

        headerCell.setPhrase(new Paragraph(dcHeader.getDistributionCentrePhoneNumber(), PrintConstants.FONT));
        dcHeaderTable.addCell(headerCell);

        dcHeaderTable.addCell(PrintUtils.getDividerCell(dcHeaderTable.getNumberOfColumns()));

        return dcHeaderTable;
    }


    // Creates and returns the table containing all the (for payment) header information
    // Structure of the table: Transaction date, DC Route Number, Salesperson Name, Territory Manager Name, AccountName, Address, Divider, Spacer.
    private PdfPTable getPaymentHeaderPDFTable(DistributionCentreHeader dcHeader, PaymentInformation paymentInformation) {
        PdfPTable paymentHeaderTable = PrintUtils.getDefaultTable(1);
        String currentTime;
        PdfPCell headerCell = PrintUtils.getHeaderCell(Element.ALIGN_LEFT);

        // The printed date is the time of printing, not the payment date.
        currentTime = PrintUtils.getTimeInStyle(new Date(), DateFormat.SHORT);
        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Date19") + ": " + currentTime, PrintConstants.FONT));
        paymentHeaderTable.addCell(headerCell);

        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.RouteNumber") + ": "  + dcHeader.getRouteNumber(), PrintConstants.FONT));
        paymentHeaderTable.addCell(headerCell);

        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.SalesRep") + ": "  + dcHeader.getSalesPersonName(), PrintConstants.FONT));
        paymentHeaderTable.addCell(headerCell);

        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.TerritoryManager.TerritoryManagerName") + ": "  + dcHeader.getTerritoryManagerName(), PrintConstants.FONT));
        paymentHeaderTable.addCell(headerCell);

        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.Account3") + ": " + paymentInformation.getAccount(), PrintConstants.FONT));
        paymentHeaderTable.addCell(headerCell);

        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Address.LegalEntityAddress") + ": " + paymentInformation.getAccountAddress(), PrintConstants.FONT));
        paymentHeaderTable.addCell(headerCell);

        // The divider is given a span of 4 even though the table has one column.
        paymentHeaderTable.addCell(PrintUtils.getDividerCell(4));
        paymentHeaderTable.addCell(PrintUtils.getspacerCell());

        return paymentHeaderTable;
    }


    private PdfPTable getLegalEntityHeaderTable(LegalEntity leHeader) {
        PdfPTable modifiedPDFTable = PrintUtils.getDefaultTable(1);

        PdfPCell headerCell = PrintUtils.getHeaderCell(1);
        // The "-1000" entity prints no name, tax id or address rows, only the divider and spacer.
        if(!leHeader.getLegalEntityId().equals("-1000")) {
            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.LegalEntity6") + ": " + leHeader.getLegaLEntityName(), PrintConstants.FONT));
            modifiedPDFTable.addCell(headerCell);

            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.TaxID1") + ": " + leHeader.getLegalEntityTaxId(), PrintConstants.FONT));
            modifiedPDFTable.addCell(headerCell);

            headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Address.LegalEntityAddress") + ": " + leHeader.getLegalEntityAddress(), PrintConstants.FONT));
            modifiedPDFTable.addCell(headerCell);
        }

        modifiedPDFTable.addCell(PrintUtils.getDividerCell(4));
        modifiedPDFTable.addCell(PrintUtils.getspacerCell());

        return modifiedPDFTable;
    }



    /**
     * Builds a one-column header block with three label rows (invoice number, date, order number),
     * then a divider and a spacer that separate it from the line items.
     */
    private PdfPTable getInvoiceInformationToPDFTable(Invoice invoice) {

        PdfPTable modifiedPDFTable = PrintUtils.getDefaultTable(1);
        // One cell is reused for all three rows. Each addCell captures the phrase set at that
        // moment, so the cell must be re-phrased before every add.
        PdfPCell headerCell = PrintUtils.getHeaderCell(0);
        headerCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.InvoiceNumber") + ":" +
                                           " " + invoice.getInvoiceNumber(), PrintConstants.FONT));
        modifiedPDFTable.addCell(headerCell);
        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Date19") + ":" +
                                           " " + invoice.getInvoiceDate(), PrintConstants.FONT));
        modifiedPDFTable.addCell(headerCell);
        headerCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Order.ShipmentOrder") + ":" +
                                           " " + invoice.getOrderNumber(), PrintConstants.FONT));
        modifiedPDFTable.addCell(headerCell);
        modifiedPDFTable.addCell(PrintUtils.getDividerCell(4));
        modifiedPDFTable.addCell(PrintUtils.getspacerCell());
        return modifiedPDFTable;
    }


    /**
     * Builds the six-column line-item table. Each header and item row splits the columns 2 (id) +
     * 3 (product) + 1 (total) = 6, and the cells below carry those spans. Changing a span without
     * changing the column count breaks the row layout.
     */
    private PdfPTable getInvoiceLineInformationToPDFTable(List<InvoiceLine> invoiceLines) {

        // Running totals for the footer row. Quantity is summed as int and money as BigDecimal, so
        // the sum of line totals is exact before the final rounding.
        int totalQuantity = 0;
        BigDecimal totalPrice = BigDecimal.ZERO;
        // Stays empty when the list is empty. The footer then shows a quantity of 0 and a total
        // with no currency symbol.
        String oCurrencySymbol = "";
        PdfPTable modifiedPDFTable = PrintUtils.getDefaultTable(6);
        PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
        PdfPCell productCell = PrintUtils.getLefttAlignCell();
        productCell.setColspan(3);
        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        lAlignCell.setColspan(2);

        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.SKU.ProductStockKeepingUnit"),
                                           PrintConstants.FONT));
        modifiedPDFTable.addCell(lAlignCell);
        productCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.Product.ProductName4"),
                                            PrintConstants.FONT));
        modifiedPDFTable.addCell(productCell);
        rAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.Total.OrderTotal"),
                                           PrintConstants.FONT));
        modifiedPDFTable.addCell(rAlignCell);
        modifiedPDFTable.completeRow();

        // Each line yields three rows: id/product/total, then "quantity @ price" under the product
        // column, then a spacer row.
        for (InvoiceLine invoiceLine : invoiceLines) {
            StringBuffer lineDesc = new StringBuffer();
            // The symbol is taken per line. The footer uses whichever line came last, so mixed
            // currencies in one list are totalled under the last line's symbol.
            oCurrencySymbol = PrintUtils.getCurrencySymbol(invoiceLine.getCurrencyCode());
            PdfPCell invoiceLineDescCell = PrintUtils.getDescriptionCell(3);
            lAlignCell.setPhrase(new Paragraph(invoiceLine.getId(), PrintConstants.FONT));
            modifiedPDFTable.addCell(lAlignCell);
            productCell.setPhrase(new Paragraph(invoiceLine.getProductName(), PrintConstants.FONT));
            modifiedPDFTable.addCell(productCell);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(invoiceLine.getTotal()),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(rAlignCell);
            modifiedPDFTable.completeRow();
            // A blank two-column cell pushes the description under the product column: 2 blank + 3
            // description = 5 columns, and completeRow fills the sixth.
            modifiedPDFTable.addCell(PrintUtils.getLefttAlignCell(2));
            // Reads as, for example, "3 @ $2.50".
            lineDesc.append(invoiceLine.getQuantity());
            lineDesc.append(" @ ");
            lineDesc.append(oCurrencySymbol +
                            PrintUtils.getFormattedCurrency(invoiceLine.getPrice()));
            invoiceLineDescCell.setPhrase(new Paragraph(lineDesc.toString(),
                                                        PrintConstants.FONT));
            modifiedPDFTable.addCell(invoiceLineDescCell);
            modifiedPDFTable.completeRow();
            modifiedPDFTable.addCell(PrintUtils.getspacerCell());
            modifiedPDFTable.completeRow();
            // Only these two accumulations depend on the strings being numeric. The rows for this
            // line are already in the table when a parse fails here.
            totalQuantity += Integer.valueOf(invoiceLine.getQuantity()).intValue();
            totalPrice = totalPrice.add(new BigDecimal(invoiceLine.getTotal()));
        }

        // Footer reuses the header cells and spans: the label in the id columns, the summed
        // quantity under product, and the grand total on the right.
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.Total.OrderTotal"),
                                           PrintConstants.FONT));
        productCell.setPhrase(new Paragraph(totalQuantity + "", PrintConstants.FONT));
        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                           PrintUtils.getFormattedCurrency(totalPrice.setScale(2,
                                                                                               BigDecimal.ROUND_HALF_UP)),
                                           PrintConstants.FONT));
        modifiedPDFTable.addCell(lAlignCell);
        modifiedPDFTable.addCell(productCell);
        modifiedPDFTable.addCell(rAlignCell);
        modifiedPDFTable.completeRow();
        modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));
        return modifiedPDFTable;
    }


    /**
     * Returns summary of payment in pdf table format.
     * @param paymentSummary
     * @param isCumulativeSummary identifies if summary to print from cumulative payments or from individual payment
     * @return payment summary
     * @see PaymentSummary
     */
    private PdfPTable getPaymentSummaryPDFTable(PaymentSummary paymentSummary,
                                                boolean isCumulativeSummary) {

        // Sum of every payment row added below. It is printed as the final total, so each section
        // that adds a row must also add its amount here, and the reverse.
        BigDecimal totalPaid = BigDecimal.ZERO;
        String oCurrencySymbol =
            PrintUtils.getCurrencySymbol(paymentSummary.getCurrencyCode());
        PdfPTable modifiedPDFTable = PrintUtils.getDefaultTable(6);
        PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
        // Payment rows split the six columns as 4 for the label and 2 for the amount.
        rAlignCell.setColspan(2);
        PdfPCell middleCell = PrintUtils.getLefttAlignCell();
        // The title spans the full table width, whatever column count getDefaultTable gives.
        middleCell.setColspan(modifiedPDFTable.getNumberOfColumns());
        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        lAlignCell.setColspan(4);

        // The cumulative title is looked up by a plain-text key, while the single-payment title
        // uses an "OLabel." key.
        if (isCumulativeSummary)
            middleCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                 "Total Payment Summary"),
                                               PrintConstants.FONT));
        else
            middleCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                 "OLabel.PaymentSummary"),
                                               PrintConstants.FONT));

        modifiedPDFTable.addCell(middleCell);
        modifiedPDFTable.completeRow();
        modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));

        // Coupons are listed one row per map entry, key as label and value as amount, followed by
        // a coupons subtotal. Values are read through toString(), so each must be numeric text or
        // BigDecimal creation throws.
        if (paymentSummary.isCouponsUsed()) {
            BigDecimal totalCouponAmount = BigDecimal.ZERO;
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                 "Header.Coupons") +
                                               ":", PrintConstants.FONT));
            modifiedPDFTable.addCell(lAlignCell);
            modifiedPDFTable.completeRow();

            // Rows follow the map's iteration order.
            Iterator entries =
                paymentSummary.getCouponsMap().entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry)entries.next();
                lAlignCell.setPhrase(new Paragraph("" + entry.getKey(), PrintConstants.FONT));
                rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                                   PrintUtils.getFormattedCurrency(entry.getValue().toString()),
                                                   PrintConstants.FONT));
                modifiedPDFTable.addCell(lAlignCell);
                modifiedPDFTable.addCell(rAlignCell);
                modifiedPDFTable.completeRow();
                totalCouponAmount =
                        totalCouponAmount.add(new BigDecimal(entry.getValue().toString()));
            }

            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                 "OLabel.CouponsTotal"),
                                               PrintConstants.FONT));
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(totalCouponAmount.toString()),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(lAlignCell);
            modifiedPDFTable.addCell(rAlignCell);
            modifiedPDFTable.completeRow();
            // Only the subtotal is added to the total paid; the single entries were summed into it
            // above.
            totalPaid = totalPaid.add(totalCouponAmount);
        }


        // In cumulative mode this row and every method row below always print, even for zero
        // amounts. Otherwise a row prints only when its flag is set.
        if (paymentSummary.isCouponAmtAvail() || isCumulativeSummary) {
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                 "OLabel.Total.OrderTotal"),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(lAlignCell);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(paymentSummary.getTotalCouponAmt()),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(rAlignCell);
            modifiedPDFTable.completeRow();
            // This amount is added on top of the coupon subtotal above when both sections print.
            totalPaid =
                    totalPaid.add(paymentSummary.getTotalCouponAmt());
        }

        if (paymentSummary.isCashUsed() || isCumulativeSummary) {
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                 "OLabel.Bills"),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(lAlignCell);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(paymentSummary.getTotalCash()),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(rAlignCell);
            modifiedPDFTable.completeRow();
            totalPaid =
                    totalPaid.add(paymentSummary.getTotalCash());
        }

        if (paymentSummary.isProofOfPurchaseUsed() || isCumulativeSummary) {
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                 "OLabel.ProofofPurchases"),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(lAlignCell);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(paymentSummary.getTotalProofOfPurchase()),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(rAlignCell);
            modifiedPDFTable.completeRow();
            totalPaid =
                    totalPaid.add(paymentSummary.getTotalProofOfPurchase());
        }

        if (paymentSummary.isElectronicTransferUsed() ||
            isCumulativeSummary) {
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                 "OLabel.ElectronicTransfers"),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(lAlignCell);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(paymentSummary.getTotalElectronicTransfer()),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(rAlignCell);
            modifiedPDFTable.completeRow();
            totalPaid =
                    totalPaid.add(paymentSummary.getTotalElectronicTransfer());
        }

        if (paymentSummary.isCreditCardUsed() || isCumulativeSummary) {
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                 "OLabel.CreditCardTransactions"),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(lAlignCell);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(paymentSummary.getTotalCreditCardTransaction()),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(rAlignCell);
            modifiedPDFTable.completeRow();
            totalPaid =
                    totalPaid.add(paymentSummary.getTotalCreditCardTransaction());
        }

        if (paymentSummary.isChecksUsed() || isCumulativeSummary) {
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                 "OLabel.Checks"),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(lAlignCell);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(paymentSummary.getTotalChecks()),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(rAlignCell);
            modifiedPDFTable.completeRow();
            totalPaid =
                    totalPaid.add(paymentSummary.getTotalChecks());
        }

        if (paymentSummary.isCreditsUsed() || isCumulativeSummary) {
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                 "OLabel.Credits"),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(lAlignCell);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(paymentSummary.getTotalCredits()),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(rAlignCell);
            modifiedPDFTable.completeRow();
            totalPaid =
                    totalPaid.add(paymentSummary.getTotalCredits());
        }

        if (paymentSummary.isStoreCreditsUsed() || isCumulativeSummary) {
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                 "OLabel.AppliedStoreCredit"),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(lAlignCell);
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(paymentSummary.getStoreCredits()),
                                               PrintConstants.FONT));
            modifiedPDFTable.addCell(rAlignCell);
            modifiedPDFTable.completeRow();
            totalPaid =
                    totalPaid.add(paymentSummary.getStoreCredits());
        }

        // The grand total is the sum of the rows printed above, not a value read from the summary.
        modifiedPDFTable.addCell(PrintUtils.getspacerCell());
        modifiedPDFTable.completeRow();
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                 "OLabel.Total.OrderTotal"),
                                           PrintConstants.FONT));
        modifiedPDFTable.addCell(lAlignCell);
        // Passed as a BigDecimal, unlike the string overloads used for the coupon rows.
        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                           PrintUtils.getFormattedCurrency(totalPaid),
                                           PrintConstants.FONT));
        modifiedPDFTable.addCell(rAlignCell);
        modifiedPDFTable.completeRow();
        modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));
        return modifiedPDFTable;
    }


    /**
     * Genereates signature pdf table.
     * @param paymentRecordNumber attached payment record number.
     * @return signature pdf table.
     */
    private PdfPTable getSignatureTable(String paymentRecordNumber) {
        // Loads up to rows 0 to 499 of the route master with the current fetch policy. Only the
        // first route is used, so an empty result fails at get(0).
        fetchObjects("__ORACO__Route_cMaster", defaultQueryNames, 0, 499,
                     "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects curRouteInventory =
            (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cMaster");
        PersistenceObject routePO =
            (PersistenceObject)curRouteInventory.get(0);
        // The signature attachment is matched by title against the payment record number. A null
        // result is handed on unchanged.
        PersistenceObject attachmentPO =
            fetchChildObject(routePO, "Attachment", paymentRecordNumber,
                             "Title");

        // Layout and the null case are left to generateSignatureTable.
        return this.generateSignatureTable(attachmentPO);
    }


    /**
     * Genereates signature pdf table.
     * @param paymentRecordNumber attached payment record number.
     * @return signature pdf table.
     */
    private PdfPTable getPaymentSignatureTable(String paymentRecordNumber) {
        // Same route and attachment lookup as getSignatureTable, but this method lays out the
        // table itself.
        fetchObjects("__ORACO__Route_cMaster", defaultQueryNames, 0, 499,
                     "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects curRouteInventory =
            (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cMaster");
        PersistenceObject routePO =
            (PersistenceObject)curRouteInventory.get(0);
        PersistenceObject attachmentPO =
            fetchChildObject(routePO, "Attachment", paymentRecordNumber,
                             "Title");

        PdfPTable signTable = null;
        // Signature PDF Table
        signTable = new PdfPTable(1);
        signTable.setTotalWidth(144f);
        signTable.getDefaultCell().setBorderWidth(0);
        signTable.setWidthPercentage(90f);
        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                             "Header.SignatureorAcceptanceStamp"),
                                           PrintConstants.FONT));
        signTable.addCell(lAlignCell);
        signTable.completeRow();

        // With no attachment, 20 empty rows keep room on the page for a hand signature or stamp.
        if (attachmentPO == null) {
            for (int i = 0; i < 20; i++) {
                signTable.addCell(PrintUtils.getspacerCell());
                signTable.completeRow();
            }
        } else {

            Image image = null;
            try {
                PdfPCell signCell = new PdfPCell();
                signCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                signCell.setBorderWidth(0);
                signCell.setUseAscender(true);
                signCell.setUseDescender(true);
                signCell.setPadding(0);


                String manager =
                    PrintUtils.getManagerFromAttachDesc((String)attachmentPO.get("Description"));
                String signDate =
                    PrintUtils.getDateFromAttachTitle((String)attachmentPO.get("Title"));
                String signBase64 = (String)attachmentPO.get("FileContents");
                // FileContents is split on the literal "$$"; the quoting keeps "$" from acting as
                // a regex anchor. The second segment is taken as a file name under the attachment
                // directory, so the value needs at least one "$$" or the index fails and the outer
                // catch leaves the signature rows out.
                String[] payloadSegments =
                    signBase64.split(Pattern.quote("$$"));

                // The file holds base64 text, not image bytes, and is decoded before it is read as
                // an image.
                byte[] encoded =
                    Files.readAllBytes(Paths.get(Constants.ATTACHMENT_DIRECTORY +
                                                 payloadSegments[1]));
                // A decode or image failure is caught here and leaves image null, so the manager
                // and date rows are still added.
                try {
                    byte[] decoded = Base64.getDecoder().decode(encoded);
                    image = Image.getInstance(decoded);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                signCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                   "OLabel.StoreManager") +
                                                 ": " + manager,
                                                 PrintConstants.FONT));
                signTable.addCell(signCell);
                signTable.completeRow();

                // The title date is expected as yyyy-MM-dd and is shown in the user's date format.
                signDate =
                        DateUtils.convertDateString(signDate, "yyyy-MM-dd", CommonUtilBean.getUserDateFormat());
                signCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                                   "OLabel.SignedDate") +
                                                 ": " + signDate,
                                                 PrintConstants.FONT));
                signTable.addCell(signCell);
                // The spacer goes into the next cell of the one-column table and ends the row on
                // its own; completeRow then has nothing to pad.
                signTable.addCell(PrintUtils.getspacerCell());
                signTable.completeRow();
                // Clearing the phrase and adding an element switches the reused cell to element
                // content, so the image replaces the text instead of sitting beside it.
                signCell.setPhrase(null);
                signCell.addElement(image);
                signTable.addCell(signCell);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return signTable;
    }

      /**
       * Builds a 6-column table holding a privacy policy heading and text, taken from the
       * "__ORACO__PRIVACY_POLICY:" entry of the ProfileOptions user setting. The entry runs up to
       * the next ";". If there is no usable policy, the table is returned with no rows.
       */
      private PdfPTable getPrivacyPolicyPDFTable() {

          UserSettingsBean userSettingsBean =
          UserSettingsBean.getInstance();
          String privacyPolicy = "";
          String userProfileOptions =
              (String)userSettingsBean.get("ProfileOptions");
          PdfPTable modifiedPDFTable =
              PrintUtils.getDefaultTable(6);
          PdfPCell rAlignCell =
              PrintUtils.getRightAlignCell();
          rAlignCell.setColspan(2);
          PdfPCell middleCell =
              PrintUtils.getCenterAlignCell();
          middleCell.setColspan(3);
          PdfPCell lAlignCell =
              PrintUtils.getLefttAlignCell();
          lAlignCell.setColspan(2);
          if ((null != userProfileOptions) &&
             (userProfileOptions.contains("__ORACO__PRIVACY_POLICY"))) {
             int beginIndex =
              userProfileOptions.indexOf("__ORACO__PRIVACY_POLICY:");
              int endIndex = userProfileOptions.indexOf(";", beginIndex);
              if (endIndex < 0) {
                  endIndex = userProfileOptions.length();
              }
              try {
                  // A missing ";" after the key makes the text run to the end.
                  privacyPolicy =
                      userProfileOptions.substring(beginIndex + "__ORACO__PRIVACY_POLICY:".length(),
                                                 endIndex);
              } catch (Exception e) {
                  e.printStackTrace();
              }
              // The profile value can hold the literal text "null", which is treated the same as
              // an absent policy.
              if (null != privacyPolicy &&
                  !privacyPolicy.equalsIgnoreCase("null") &&
                  !privacyPolicy.isEmpty()) {
                  middleCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                             "OLabel.PrivacyPolicy") +
                                                   " ",
                                                   PrintConstants.FONT));
                  // The colspan of 3 set above is widened here so the heading fills the whole
                  // 6-column row.
                  middleCell.setColspan(6);
                  modifiedPDFTable.addCell(middleCell);
                  modifiedPDFTable.completeRow();
                  modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));
                  modifiedPDFTable.completeRow();
                  
                  // The policy text is embedded with Identity-H encoding so non-Latin characters
                  // print. At 4 points it is much smaller than the heading font, which lets long
                  // policies fit.
                  Font font = 
                      FontFactory.getFont(PrintConstants.fontPath, 
                      "Identity-H", 
                      true,
                      4.0F);
                  lAlignCell.setPhrase(new Paragraph(privacyPolicy, font));
                  // Full row width, overriding the colspan of 2 set above.
                  lAlignCell.setColspan(6);
                  modifiedPDFTable.addCell(lAlignCell);
                  modifiedPDFTable.completeRow();
                  modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));
                  modifiedPDFTable.addCell(PrintUtils.getspacerCell());
              }
              
          }

          return modifiedPDFTable;
      }

     
      /**
       * Groups credit line payment lines by legal entity and then by the credit line id held in
       * each line's transient JSON. Several payments to the same credit line id are merged into
       * one CreditLine. A legal entity with no matching credit line payments gets no map entry, so
       * the result can be empty but is never null.
       */
      private Map<LegalEntity,List<CreditLine>> populateLegalEntityToCreditLineMap(List<String> legalEntities) {
        try {
          Map<LegalEntity, List<CreditLine>> legalEntityToCreditLineMap = new HashMap<LegalEntity, List<CreditLine>>();
          CollectionOfPersistenceObjects listOfPaymentLinesPO = (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentLineDSD_cMaster");

          for(String legalEntityId:  legalEntities) {

              LegalEntity legalEntity = getLegalEntityDetails(legalEntityId);
              Map<String, CreditLine> creditLines = new HashMap<String, CreditLine>();
              List<String> creditLineIds = new ArrayList<String>();
              // Collect the credit line payments of this legal entity
              for(PersistenceObject paymentLinesPO: listOfPaymentLinesPO) {
                  // A null or empty legal entity id on a payment line becomes "-1000". This keeps
                  // the comparison below non-null, and the line is then matched only if a
                  // requested id is "-1000".
                  String paymentLinelegalEntityId = (((String)paymentLinesPO.get("__ORACO__LegalEntity_Id_c")) != null && ((!((String)paymentLinesPO.get("__ORACO__LegalEntity_Id_c")).equals(""))))? (String)paymentLinesPO.get("__ORACO__LegalEntity_Id_c"):"-1000";
                  boolean isCreditLinePayment = ("ORA_ACO_PAYMENT_LINE_FOR_CR".equals((String)paymentLinesPO.get("__ORACO__PayFor_c")));

                  // Ids are compared ignoring case. Only lines paid for a credit line
                  // ("ORA_ACO_PAYMENT_LINE_FOR_CR") are counted.
                  if(null != paymentLinelegalEntityId && paymentLinelegalEntityId.equalsIgnoreCase(legalEntityId) && isCreditLinePayment) {
                      // Now, parse credit line
                     String mTransientData = (String) paymentLinesPO.getTransientData();
                    JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
                    // The id comes from the transient data, not from a persisted field. Lines
                    // whose transient JSON has no such key all group under a null id.
                    String creditLineId = (String) mTransientJson.get("Trans_CreditLineId");
                      // Check if already existing
                      if(creditLineIds.contains(creditLineId)) {
                          // There is an increase in payment to existing credit line
                          // Update
                          String paymentType = (String)paymentLinesPO.get("__ORACO__Type_c");
                          String amount = (String)paymentLinesPO.get("__ORACO__Amount_c");
                          String creditNote = (String)paymentLinesPO.get("__ORACO__PayToCreditNote_c");
                          CreditLine updatedCreditLine = creditLines.get(creditLineId);
                          updatedCreditLine.updatePaymentAmount(paymentType, amount, creditNote);
                        // refresh the updatedCreditLine object in the creditlines map
                        creditLines.put(creditLineId, updatedCreditLine);
                      } else {
                          // This is a new credit line. Add to list and also create object
                          String creditLineName = (String)paymentLinesPO.get("__ORACO__PayToCreditLine_c");
                          String creditNote = (String)paymentLinesPO.get("__ORACO__PayToCreditNote_c");
                          CreditLine creditLine = new CreditLine(creditLineName);
                          String paymentType = (String)paymentLinesPO.get("__ORACO__Type_c");
                          String amount = (String)paymentLinesPO.get("__ORACO__Amount_c");
                          creditLine.updatePaymentAmount(paymentType, amount, creditNote);
                          creditLineIds.add(creditLineId);
                          creditLines.put(creditLineId, creditLine);
                      }
                  }

              }
              //Once list is created, add to map
              if(creditLines.values().size()>0)
                legalEntityToCreditLineMap.put(legalEntity, new ArrayList<CreditLine>(creditLines.values()));
              // Both collections are cleared here, but they are recreated at the top of each loop
              // pass anyway.
              creditLineIds.clear();
              creditLines.clear();
          }
          return legalEntityToCreditLineMap;
        } catch (Throwable thrown) {
          // Checked exceptions pass through unwrapped, so callers see the original exception type
          // even though none is declared.
          throw rethrow(thrown);
        }
      }


      
      /**
       * Builds a 6-column table listing one credit line: its number, one row per credit note with
       * its amount, then the sum of those amounts. With no credit notes, the total row shows zero.
       */
      private PdfPTable getCreditLineToPDFTable(CreditLine creditLine,
                                                  String currencyCode) {
                  String oCurrencySymbol = PrintUtils.getCurrencySymbol(currencyCode);
                  BigDecimal totalCreditPayment = BigDecimal.ZERO;
                  PdfPTable modifiedPDFTable = PrintUtils.getDefaultTable(6);
                  PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
                  rAlignCell.setColspan(2);
                  PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
                  lAlignCell.setColspan(4);
                  // The label and value cells are reused for every row. This relies on addCell
                  // adding a copy, so each later setPhrase changes only rows added afterwards.
                  lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                             "OLabel.CreditLineNumber") +
                                                   ":" + creditLine.getCreditLineNumber(),
                                                   PrintConstants.FONT));
                  modifiedPDFTable.addCell(lAlignCell);
                  modifiedPDFTable.completeRow();
                  lAlignCell.setPhrase(new Paragraph("Credit payments:", PrintConstants.FONT));
                  modifiedPDFTable.addCell(lAlignCell);
                  modifiedPDFTable.completeRow();
                  if(creditLine.getCreditNotesMap().size()>0) {
                      Iterator creditNotesIter = creditLine.getCreditNotesMap().entrySet().iterator();
                      while(creditNotesIter.hasNext()) {
                          Map.Entry noteEntry = (Map.Entry)creditNotesIter.next();
                          String creditNoteName = (String)noteEntry.getKey();
                          BigDecimal creditNoteAmount = (BigDecimal)noteEntry.getValue();
                          // A one-column blank cell indents each credit note row.
                          modifiedPDFTable.addCell(PrintUtils.getLefttAlignCell(1));
                          lAlignCell.setPhrase(new Paragraph(creditNoteName,
                                                             PrintConstants.FONT));
                          rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                                             PrintUtils.getFormattedCurrency(creditNoteAmount.toString()),
                                                             PrintConstants.FONT));
                          modifiedPDFTable.addCell(lAlignCell);
                          modifiedPDFTable.addCell(rAlignCell);
                          modifiedPDFTable.completeRow();
                          // BigDecimal addition keeps the exact decimal amounts. For example,
                          // 10.10 + 0.20 gives 10.30, with no binary rounding.
                          totalCreditPayment =
                               totalCreditPayment.add(creditNoteAmount);
                      }
                  }
                  
                  lAlignCell.setPhrase(new Paragraph("Total Credit payments:", PrintConstants.FONT));
                  rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                                     PrintUtils.getFormattedCurrency(totalCreditPayment.toString()),
                                                     PrintConstants.FONT));
                  modifiedPDFTable.addCell(lAlignCell);
                  modifiedPDFTable.addCell(rAlignCell);
                  modifiedPDFTable.completeRow();
                  modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));
                
                  return modifiedPDFTable;
              }


      // Rethrows any throwable without declaring it
      private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
          throw (T) thrown;
      }

      class DistributionCentreHeader {
         private String _routeNumber;
        private String _routeType;	
        private String _territoryManagerName;
         private String _distributionCentreName;
         private String _distributionCentreAddress;
         private String _distributionCentrePhoneNumber;
         private String _salesPersonName;
        DistributionCentreHeader(String routeNumber,String routeType, String territoryManagerName,
                                 String distributionCentreName, String distributionCentreAddress,
                                 String distributionCentrePhoneNumber,
                                 String salesPersonName) {
           this._routeNumber = routeNumber; 
          this._routeType=routeType;
           this._territoryManagerName = territoryManagerName;
           this._distributionCentreName = distributionCentreName;
           this._distributionCentreAddress = distributionCentreAddress;
          this._distributionCentrePhoneNumber = distributionCentrePhoneNumber;
          this._salesPersonName = salesPersonName;
          }
          /**
           * The route type is not included in this text.
           */
          public String toString() {
            return "Route number: " + _routeNumber + "\nTerr manager name: " +
                 _territoryManagerName + "\nDistribution Centre Name: "+_distributionCentreName+"\nDistribution Centre Address: "+_distributionCentreAddress+"\nDistribution Centre Phone Number: "+
                 _distributionCentrePhoneNumber+"\nSales Person Name: "+_salesPersonName+"\n";
          }
        String getRouteNumber() {
          return _routeNumber;
         }
          String getTerritoryManagerName() {
            return _territoryManagerName;
          }
          String getDistributionCentreName() {
            return _distributionCentreName;
          }
        String getDistributionCentreAddress() {
          return _distributionCentreAddress;
              
            } 
          String getDistributionCentrePhoneNumber() {
            return _distributionCentrePhoneNumber;
           }  
          String getSalesPersonName() {
              return _salesPersonName;
             } 
        void setRouteType(String _routeType) { 
                this._routeType = _routeType;
            } 

        String getRouteType() {
          return _routeType;
         }
         }


      /**
       * Only the setters for address lines 1 and 2, country, state, city, postal code and address
       * number notify listeners. The other setters change the field without firing any event.
       */
      class PaymentInformation {
          /*
          * Class representing a payment info
          * Gets used during PDF generation
          */
          private String _paymentRecordNumber;
          private String _paymentDate;
          private String _account;
          private String _accountAddress;
         private String _accountTaxId;
         private String _accountMobileInfo1;
         private String _accountMobileInfo2;
         private String _accountMobileInfo3;
         private String _accountProdAssortId;
         private String _accountCustomerId;
         private String _accountTaxpayerName;
         private String _accountStoreType;
          private String _accountAddressLine1;
          private String _accountAddressLine2;
          private String _accountAddressLine3;
          private String _accountAddressAttr3;
          private String _accountCountry;
          private String _accountState;
          private String _accountCity;
          private String _accountPostalCode;
          private String _accountAddressNumber;
          private PropertyChangeSupport _propertyChangeSupport =
          new PropertyChangeSupport(this);
          private String _currencyCode;
          /**
           * The list passed in is stored as given, so later changes made by the caller show
           * through getLegalEntities.
           */
          private List<String> _legalEntities;

      PaymentInformation(String paymentRecordNumber, String paymentDate,
                    String account, String accountAddress, String accountTaxId,
                    String accountMobileInfo1, String accountMobileInfo2,
                    String accountMobileInfo3, String accountProdAssortId,
                    String accountCustomerId,
                    String accountTaxpayerName, String accountStoreType,
                     String accountAddressLine1, String accountAddressLine2,
                     String accountAddressLine3, String accountAddressAttr3,
                     String accountCountry, String accountState,
                     String accountCity, String accountPostalCode,
                     String accountAddressNumber, String currencyCode, List<String> legalEntities) {
         
          this._paymentRecordNumber = paymentRecordNumber;
          this._paymentDate = paymentDate;
          this._account = account;
          this._accountAddress = accountAddress;
          this._accountTaxId = accountTaxId;
          this._accountMobileInfo1 = accountMobileInfo1;
          this._accountMobileInfo2 = accountMobileInfo2;
          this._accountMobileInfo3 = accountMobileInfo3;
          this._accountProdAssortId = accountProdAssortId;
          this._accountCustomerId = accountCustomerId;
          this._accountTaxpayerName = accountTaxpayerName;
          this._accountStoreType = accountStoreType;	 
            this._accountAddressLine1 = accountAddressLine1;
            this._accountAddressLine2 = accountAddressLine2;
            this._accountAddressLine3 = accountAddressLine3;
            this._accountAddressAttr3 = accountAddressAttr3;
            this._accountCountry = accountCountry;
            this._accountState = accountState;
            this._accountCity = accountCity;
            this._accountPostalCode = accountPostalCode;
            this._accountAddressNumber = accountAddressNumber;
            this._currencyCode = currencyCode;
			this._legalEntities = legalEntities;

            }
          public String toString() {
          return "Payment Record number: " + _paymentRecordNumber +
          "\nPayment Date: " + _paymentDate +
          "\nAccount name: " + _account +
          "\nAccount address: " + _accountAddress +
          "\nCurrency code: " + _currencyCode+"\n";
           }
          
          String getPaymentRecordNumber() {
          return _paymentRecordNumber;
          }
          /**
           * The date is parsed again on every call, and a new SimpleDateFormat is made each time
           * because that class is not thread-safe. The pattern needs a "T" separator and an ISO
           * offset such as "+05:30" or "Z". The stored string is kept, so getPaymentDate always
           * reflects it.
           */
          Date getPaymentDate() {
          return PrintUtils.convertStringToDate(_paymentDate, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX"));
          }
          String getAccount() {
          return _account;
          }
          String getAccountAddress() {
          return _accountAddress;
          }
          String getCurrencyCode() {
          return _currencyCode;
          }
          
          void setAccountAddressLine1(String _accountAddressLine1) {
          String oldAccountAddressLine1 = this._accountAddressLine1;
          this._accountAddressLine1 = _accountAddressLine1;
          _propertyChangeSupport.firePropertyChange("accountAddressLine1",
          oldAccountAddressLine1,
          _accountAddressLine1);
          }
          String getAccountAddressLine1() {
          return _accountAddressLine1;
          }
          void setAccountAddressLine2(String _accountAddressLine2) {
          String oldAccountAddressLine2 = this._accountAddressLine2;
          this._accountAddressLine2 = _accountAddressLine2;
          _propertyChangeSupport.firePropertyChange("accountAddressLine2",
          oldAccountAddressLine2,
          _accountAddressLine2);
          }
          String getAccountAddressLine2() {
          return _accountAddressLine2;
          }
          void setAccountAddressLine3(String _accountAddressLine3) {
          this._accountAddressLine3 = _accountAddressLine3;
          }
          String getAccountAddressLine3() {
          return _accountAddressLine3;
          }
          void setAccountAddressAttr3(String _accountAddressAttr3) {
          this._accountAddressAttr3 = _accountAddressAttr3;
          }
          String getAccountAddressAttr3() {
          return _accountAddressAttr3;
          }
          void setAccountCountry(String _accountCountry) {
          String oldAccountCountry = this._accountCountry;
          this._accountCountry = _accountCountry;
          _propertyChangeSupport.firePropertyChange("accountCountry",
          oldAccountCountry,
          _accountCountry);
          }
          String getAccountCountry() {
          return _accountCountry;
          }
          void setAccountState(String _accountState) {
          String oldAccountState = this._accountState;
          this._accountState = _accountState;
          _propertyChangeSupport.firePropertyChange("accountState",
          oldAccountState,
          _accountState);
         }
         void setAccountTaxId(String _accountTaxId) {
                   this._accountTaxId = _accountTaxId;
               } 
           
           
           String getAccountTaxId() {
           return _accountTaxId;
               }
         void setAccountMobileInfo1(String _accountMobileInfo1) {
                  this._accountMobileInfo1 = _accountMobileInfo1;
              } 
          
          
          String getAccountMobileInfo1() {
          return _accountMobileInfo1;
              }
         void setAccountMobileInfo2(String _accountMobileInfo2) {
                  this._accountMobileInfo2 = _accountMobileInfo2;
              } 
           
           
           String getAccountMobileInfo2() {
           return _accountMobileInfo2;
               }    
         void setAccountMobileInfo3(String _accountMobileInfo3) {
                  this._accountMobileInfo3 = _accountMobileInfo3;
              } 
           
           
           String getAccountMobileInfo3() {
           return _accountMobileInfo3;
               } 
         void setAccountProdAssortId(String _accountProdAssortId) {
                  this._accountProdAssortId = _accountProdAssortId;
              } 
           
           
           String getAccountProdAssortId() {
           return _accountProdAssortId;
               } 
           
         void setAccountCustomerId(String _accountCustomerId) {
                  this._accountCustomerId = _accountCustomerId;
              } 
           
           
           String getAccountCustomerId() {
           return _accountCustomerId;
               }
            void setAccountTaxpayerName(String _accountTaxpayerName) {
                     this._accountTaxpayerName = _accountTaxpayerName;
                 } 
              
              
              String getAccountTaxpayerName() {
              return _accountTaxpayerName;
                  }
            void setAccountStoreType(String _accountStoreType) {
                     this._accountStoreType = _accountStoreType;
                 } 
              
              
              String getAccountStoreType() {
              return _accountStoreType;
                  }   
          
          String getAccountState() {
          return _accountState;
          }
          void setAccountCity(String _accountCity) {
          String oldAccountCity = this._accountCity;
          this._accountCity = _accountCity;
          _propertyChangeSupport.firePropertyChange("accountCity",
          oldAccountCity,
          _accountCity);
          }
          String getAccountCity() {
          return _accountCity;
          }
          void setAccountPostalCode(String _accountPostalCode) {
          String oldAccountPostalCode = this._accountPostalCode;
          this._accountPostalCode = _accountPostalCode;
          _propertyChangeSupport.firePropertyChange("accountPostalCode",
          oldAccountPostalCode,
          _accountPostalCode);
          }
          String getAccountPostalCode() {
          return _accountPostalCode;
          }
          void setAccountAddressNumber(String _accountAddressNumber) {
          String oldAccountAddressNumber = this._accountAddressNumber;
          this._accountAddressNumber = _accountAddressNumber;
          _propertyChangeSupport.firePropertyChange("accountAddressNumber",
          oldAccountAddressNumber,
          _accountAddressNumber);
          }
          String getAccountAddressNumber() {
          return _accountAddressNumber;
          }
          public void addPropertyChangeListener(PropertyChangeListener l) {
          _propertyChangeSupport.addPropertyChangeListener(l);
            }
          public void removePropertyChangeListener(PropertyChangeListener l) {
          _propertyChangeSupport.removePropertyChangeListener(l);
          }

            List<String> getLegalEntities() {
                return _legalEntities;
            }

          }


    class Invoice {
        private String _invoiceNumber;
        private String _invoiceDate;
        private String _orderNumber;
        /**
         * The constructor replaces this list, so if null is passed in, toString will throw.
         */
        private List<InvoiceLine> _invoiceLines = new ArrayList<InvoiceLine>();
        private Map<String, BigDecimal> _couponsMap =
            new HashMap<String, BigDecimal>();
        private BigDecimal _cashAmount = BigDecimal.ZERO;
        private BigDecimal _proofOfPurchaseAmount = BigDecimal.ZERO;
        private BigDecimal _electronicPaymentAmount = BigDecimal.ZERO;
        private BigDecimal _creditCardAmount = BigDecimal.ZERO;
        private BigDecimal _checkAmount = BigDecimal.ZERO;
        private BigDecimal _creditLineAmount = BigDecimal.ZERO;
        private BigDecimal _storeCreditAmount = BigDecimal.ZERO;
        private int _totalQuantity = 0;
        private String _currencyCode; 

        public Invoice(String invoiceNumber, String invoiceDate,
                       String orderNumber, List<InvoiceLine> invoiceLines,
                       int totalQuantity,String currencyCode) {
            super();
            _invoiceNumber = invoiceNumber;
            _invoiceDate = invoiceDate;
            _orderNumber = orderNumber;
            _invoiceLines = invoiceLines;
            _totalQuantity = totalQuantity;
            _currencyCode = currencyCode;
        }

        @Override
        public int hashCode() {
            // hashCode stays identity based while equals compares invoice numbers, so two Invoice
            // objects with the same number can still sit as separate entries in a HashSet or
            // HashMap.
            return super.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // Two invoices are equal when their invoice numbers match, so _invoiceNumber must not
            // be null on the receiving object or this throws a NullPointerException.
            if (obj != null && obj instanceof Invoice)
                return this._invoiceNumber.equals(((Invoice)obj)._invoiceNumber);
            return false;
        }


        void setCashAmount(BigDecimal _cashAmount) {
            this._cashAmount = _cashAmount;
        }

        BigDecimal getCashAmount() {
            return _cashAmount;
        }

        void setProofOfPurchaseAmount(BigDecimal _proofOfPurchaseAmount) {
            this._proofOfPurchaseAmount = _proofOfPurchaseAmount;
        }

        BigDecimal getProofOfPurchaseAmount() {
            return _proofOfPurchaseAmount;
        }

        void setElectronicPaymentAmount(BigDecimal _electronicPaymentAmount) {
            this._electronicPaymentAmount = _electronicPaymentAmount;
        }

        BigDecimal getElectronicPaymentAmount() {
            return _electronicPaymentAmount;
        }

        void setCreditCardAmount(BigDecimal _creditCardAmount) {
            this._creditCardAmount = _creditCardAmount;
        }

        BigDecimal getCreditCardAmount() {
            return _creditCardAmount;
        }

        void setCheckAmount(BigDecimal _checkAmount) {
            this._checkAmount = _checkAmount;
        }

        BigDecimal getCheckAmount() {
            return _checkAmount;
        }

        void setCreditLineAmount(BigDecimal _creditLineAmount) {
            this._creditLineAmount = _creditLineAmount;
        }

        BigDecimal getCreditLineAmount() {
            return _creditLineAmount;
        }

        void setStoreCreditAmount(BigDecimal _storeCreditAmount) {
            this._storeCreditAmount = _storeCreditAmount;
        }

        BigDecimal getStoreCreditAmount() {
            return _storeCreditAmount;
        }

        /**
         * Adds amountStr to the bucket chosen by paymentType. Payment types other than the seven
         * listed are ignored, yet the method still returns true, so the result does not tell
         * whether anything was recorded.
         */
        boolean updatePaymentAmount(String paymentType, String amountStr) {
            // new BigDecimal throws NumberFormatException for non-numeric text and
            // NullPointerException for null, and this happens before any bucket changes. A
            // paymentType of null fails at the first equals call.
            BigDecimal amount = new BigDecimal(amountStr);

            if (paymentType.equals("ORA_ACO_PAYMENT_TYPE_CASH")) {
                setCashAmount(getCashAmount().add(amount));
            } else if (paymentType.equals("ORA_ACO_PAYMENT_TYPE_CHECK")) {
                setCheckAmount(getCheckAmount().add(amount));
            } else if (paymentType.equals("ORA_ACO_PAYMENT_TYPE_POP")) {
                setProofOfPurchaseAmount(getProofOfPurchaseAmount().add(amount));
            } else if (paymentType.equals("ORA_ACO_PAYMENT_TYPE_ET")) {
                setElectronicPaymentAmount(getElectronicPaymentAmount().add(amount));
            } else if (paymentType.equals("ORA_ACO_PAYMENT_TYPE_CRLINE")) {
                setCreditLineAmount(getCreditLineAmount().add(amount));
            } else if (paymentType.equals("ORA_ACO_PAYMENT_TYPE_CRCARD")) {
                setCreditCardAmount(getCreditCardAmount().add(amount));
            } else if (paymentType.equals("ORA_ACO_PAYMENT_TYPE_STORECR")) {
                setStoreCreditAmount(getStoreCreditAmount().add(amount));
            }

            return true;
        }

        /**
         * Coupon payments are totalled per coupon name, apart from the payment-type buckets. For
         * example, paying 2.50 and then 1.25 against the same coupon leaves 3.75 under that name.
         */
        private void updatePaymentAmount(String paymentType,
                                            String amountStr,
                                            String couponName) {
            BigDecimal amount = new BigDecimal(amountStr);
            
            // A null couponName is a valid HashMap key, so null names are summed together under a
            // single entry.
            if (_couponsMap.containsKey(couponName)) {
                _couponsMap.put(couponName,
                                _couponsMap.get(couponName).add(amount));
            } else {
                _couponsMap.put(couponName, amount);
            }
        }


        void setTotalQuantity(int _totalQuantity) {
            this._totalQuantity = _totalQuantity;
        }

        int getTotalQuantity() {
            return _totalQuantity;
        }

        @Override
        public String toString() {
            String header =
                "Invoice Number : " + _invoiceNumber + "\nInvoice Date : " +
                _invoiceDate + "\nOrder Numbr : " + _orderNumber + "\n";
            String details = "";
            for (InvoiceLine invoiceLine : _invoiceLines) {
                details = details + invoiceLine.toString();
                details = details + "\n";
            }
            return header + details;
        }

        String getInvoiceNumber() {
            return _invoiceNumber;
        }

        /**
         * The stored date is expected as yyyy-MM-dd and is shown in the user's date format. If it
         * cannot be parsed, the raw stored text is returned so printing continues.
         */
        String getInvoiceDate() {
            try {
            String invoiceDate =
                DateUtils.convertDateString(_invoiceDate, "yyyy-MM-dd",
                                            CommonUtilBean.getUserDateFormat());
            return invoiceDate;
            } catch (ParseException pe) {
                return _invoiceDate;
            }
        }

        String getOrderNumber() {
            // The printed order number comes from the order bean's derivation of _orderNumber, not
            // the raw value.
            return (String) __ORACO__OrderDSD_cBean.getDerivedOrderNumber(_orderNumber);
        }

        /**
         * Returns the live list given to the constructor. Changes made through it also change the
         * invoice.
         */
        List<InvoiceLine> getInvoiceLines() {
            return _invoiceLines;
        }

        Map<String, BigDecimal> getCouponsMap() {
            return _couponsMap;
        }

        String getCurrencyCode() {
            return _currencyCode;
        }
    }


    class LegalEntity {
        private String _legalEntityId;
        private String _legaLEntityName;
        private String _legalEntityTaxId;
        private String _legalEntityAddress;

        LegalEntity(String legalEntityId, String legaLEntityName,
                    String legalEntityTaxId, String legalEntityAddress) {
            super();
            _legalEntityId = legalEntityId;
            _legaLEntityName = legaLEntityName;
            _legalEntityTaxId = legalEntityTaxId;
            _legalEntityAddress = legalEntityAddress;
        }

        @Override
        public String toString() {
            return "Legal Entity ID : " + _legalEntityId +
                "\nLegal Entity Name : " + _legaLEntityName +
                "\nLegal Entity Tax : " + _legalEntityTaxId +
                "\nLegal Entity Address : " + _legalEntityAddress + "\n";
        }

        String getLegalEntityId() {
            return _legalEntityId;
        }

        String getLegaLEntityName() {
            return _legaLEntityName;
        }

        String getLegalEntityTaxId() {
            return _legalEntityTaxId;
        }

        String getLegalEntityAddress() {
            return _legalEntityAddress;
        }
    }


    /**
     * Per-currency totals for each payment method. Amount getters round to 2 decimals half up, for
     * example 10.005 becomes 10.01 and 10.004 becomes 10.00.
     */
    class PaymentSummary {
        private BigDecimal _totalCash = BigDecimal.ZERO;
        private BigDecimal _totalProofOfPurchase = BigDecimal.ZERO;
        private BigDecimal _totalElectronicTransfer = BigDecimal.ZERO;
        private BigDecimal _totalCreditCardTransaction = BigDecimal.ZERO;
        private BigDecimal _totalChecks = BigDecimal.ZERO;
        private BigDecimal _totalCredits = BigDecimal.ZERO;
        private BigDecimal _storeCredits = BigDecimal.ZERO;
        private BigDecimal _totalCouponAmt = BigDecimal.ZERO;
        private Map<String, BigDecimal> _couponsMap =
            new HashMap<String, BigDecimal>();
        private String _currencyCode; 

        PaymentSummary(BigDecimal _totalCash,
                       BigDecimal _totalProofOfPurchase,
                       BigDecimal _totalElectronicTransfer,
                       BigDecimal _totalCreditCardTransaction,
                       BigDecimal _totalChecks, BigDecimal _totalCredits,
                       BigDecimal _totalStoreCredits,
                       Map<String, BigDecimal> _couponsMap,String _currencyCode) {
            super();
            this._totalCash = _totalCash;
            this._totalProofOfPurchase = _totalProofOfPurchase;
            this._totalElectronicTransfer = _totalElectronicTransfer;
            this._totalCreditCardTransaction = _totalCreditCardTransaction;
            this._totalChecks = _totalChecks;
            this._totalCredits = _totalCredits;
            this._storeCredits = _totalStoreCredits;
            // The caller's map is kept as given, not copied. A null map is accepted and reads as
            // no coupons used.
            this._couponsMap = _couponsMap;
            this._currencyCode = _currencyCode;
        }

        /**
         * Proof of purchase, credit card, credit line and coupon amount keep their zero defaults
         * here. The coupon map stays empty, so isCouponsUsed is false.
         */
        PaymentSummary(BigDecimal _totalCash,
                       BigDecimal _totalElectronicTransfer,
                       BigDecimal _totalChecks,
                       BigDecimal _totalStoreCredits,String _currencyCode) {
            super();
            this._totalCash = _totalCash;
            this._totalElectronicTransfer = _totalElectronicTransfer;
            this._totalChecks = _totalChecks;
            this._currencyCode = _currencyCode;
            this._storeCredits = _totalStoreCredits;
        }

        /**
         * This constructor takes a single coupon total in place of a per-coupon map. The map is
         * left empty, so isCouponAmtAvail, not isCouponsUsed, tells whether coupons apply.
         */
        PaymentSummary(BigDecimal _totalCash,
                              BigDecimal _totalProofOfPurchase,
                              BigDecimal _totalElectronicTransfer,
                              BigDecimal _totalCreditCardTransaction,
                              BigDecimal _totalChecks,
                              BigDecimal _totalCredits,
                              BigDecimal _totalStoreCredits,
                              BigDecimal _totalCouponAmt,String _currencyCode) {
            super();
            this._totalCash = _totalCash;
            this._totalProofOfPurchase = _totalProofOfPurchase;
            this._totalElectronicTransfer = _totalElectronicTransfer;
            this._totalCreditCardTransaction = _totalCreditCardTransaction;
            this._totalChecks = _totalChecks;
            this._totalCredits = _totalCredits;
            this._storeCredits = _totalStoreCredits;
            this._totalCouponAmt = _totalCouponAmt;
            this._currencyCode = _currencyCode;
        }
        void setTotalCash(BigDecimal _totalCash) {
            this._totalCash = _totalCash;
        }

        BigDecimal getTotalCash() {
            return _totalCash.setScale(2,BigDecimal.ROUND_HALF_UP);
        }

        void setTotalProofOfPurchase(BigDecimal _totalProofOfPurchase) {
            this._totalProofOfPurchase = _totalProofOfPurchase;
        }

        BigDecimal getTotalProofOfPurchase() {
            return _totalProofOfPurchase.setScale(2,BigDecimal.ROUND_HALF_UP);
        }

        void setTotalElectronicTransfer(BigDecimal _totalElectronicTransfer) {
            this._totalElectronicTransfer = _totalElectronicTransfer;
        }

        BigDecimal getTotalElectronicTransfer() {
            return _totalElectronicTransfer.setScale(2,BigDecimal.ROUND_HALF_UP);
        }

        void setTotalCreditCardTransaction(BigDecimal _totalCreditCardTransaction) {
            this._totalCreditCardTransaction = _totalCreditCardTransaction;
        }

        BigDecimal getTotalCreditCardTransaction() {
            return _totalCreditCardTransaction.setScale(2,BigDecimal.ROUND_HALF_UP);
        }

        void setTotalChecks(BigDecimal _totalChecks) {
            this._totalChecks = _totalChecks;
        }

        BigDecimal getTotalChecks() {
            return _totalChecks.setScale(2,BigDecimal.ROUND_HALF_UP);
        }

        BigDecimal getTotalCouponAmt() {
            return _totalCouponAmt.setScale(2,BigDecimal.ROUND_HALF_UP);
        }

        void setTotalCredits(BigDecimal _totalCredits) {
            this._totalCredits = _totalCredits;
        }

        BigDecimal getTotalCredits() {
            return _totalCredits.setScale(2,BigDecimal.ROUND_HALF_UP);
        }

        void setStoreCredits(BigDecimal _storeCredits) {
            this._storeCredits = _storeCredits;
        }

        /**
         * Store credits are returned unrounded, unlike the other totals.
         */
        BigDecimal getStoreCredits() {
            return _storeCredits;
        }

        void setCouponsMap(Map<String, BigDecimal> _couponsMap) {
            this._couponsMap = _couponsMap;
        }

        Map<String, BigDecimal> getCouponsMap() {
            return _couponsMap;
        }

        String getCurrencyCode() {
            return _currencyCode;
        }

        /**
         * Null and empty maps both count as no coupons.
         */
        boolean isCouponsUsed() {
            return (_couponsMap != null && _couponsMap.size() > 0);
        }

        boolean isCouponAmtAvail() {
            return (_totalCouponAmt.compareTo(BigDecimal.ZERO) > 0);
        }

        /**
         * The "used" checks only count strictly positive totals, so zero or negative totals hide
         * that payment method. Each check throws if its total was set to null.
         */
        boolean isCashUsed() {
            return (_totalCash.compareTo(BigDecimal.ZERO) > 0);
        }

        boolean isProofOfPurchaseUsed() {
            return (_totalProofOfPurchase.compareTo(BigDecimal.ZERO) > 0);
        }

        boolean isElectronicTransferUsed() {
            return (_totalElectronicTransfer.compareTo(BigDecimal.ZERO) > 0);
        }

        boolean isCreditCardUsed() {
            return (_totalCreditCardTransaction.compareTo(BigDecimal.ZERO) >
                    0);
        }

        boolean isChecksUsed() {
            return (_totalChecks.compareTo(BigDecimal.ZERO) > 0);
        }

        boolean isCreditsUsed() {
            return (_totalCredits.compareTo(BigDecimal.ZERO) > 0);
        }

        boolean isStoreCreditsUsed() {
            return (_storeCredits.compareTo(BigDecimal.ZERO) > 0);
        }

    }


    /**
     * Collects payments made against one credit line. Only cash, check, electronic transfer and
     * store credit are recorded by type, and every amount is also summed per credit note.
     */
    private class CreditLine {
        private String _creditLineNumber;
        private Map<String, BigDecimal> _creditNotesMap =
            new HashMap<String, BigDecimal>();
        //_creditNotesMap stores the credit note name vs the payment amount
        private BigDecimal _cashAmount = BigDecimal.ZERO;
        private BigDecimal _electronicPaymentAmount = BigDecimal.ZERO;
        private BigDecimal _checkAmount = BigDecimal.ZERO;
        private BigDecimal _storeCreditAmount = BigDecimal.ZERO;

        private CreditLine(String creditLineNumber) {
            super();
            _creditLineNumber = creditLineNumber;
        }

        private String getCreditLineNumber() {
            return _creditLineNumber;
        }

        private Map<String, BigDecimal> getCreditNotesMap() {
            return _creditNotesMap;
        }

        private void setCashAmount(BigDecimal _cashAmount) {
            this._cashAmount = _cashAmount;
        }

        private BigDecimal getCashAmount() {
            return _cashAmount;
        }

        private void setElectronicPaymentAmount(BigDecimal _electronicPaymentAmount) {
            this._electronicPaymentAmount = _electronicPaymentAmount;
        }

        private BigDecimal getElectronicPaymentAmount() {
            return _electronicPaymentAmount;
        }

        private void setCheckAmount(BigDecimal _checkAmount) {
            this._checkAmount = _checkAmount;
        }

        private BigDecimal getCheckAmount() {
            return _checkAmount;
        }

        private void setStoreCreditAmount(BigDecimal _storeCreditAmount) {
            this._storeCreditAmount = _storeCreditAmount;
        }

        private BigDecimal getStoreCreditAmount() {
            return _storeCreditAmount;
        }

        /**
         * The credit note total is updated even when paymentType matches none of the four buckets,
         * so the note totals can be larger than the sum of the type buckets.
         */
        private boolean updatePaymentAmount(String paymentType,
                                            String amountStr,
                                            String creditNote) {
            BigDecimal amount = new BigDecimal(amountStr);

            if (paymentType.equals("ORA_ACO_PAYMENT_TYPE_CASH")) {
                setCashAmount(getCashAmount().add(amount));
            } else if (paymentType.equals("ORA_ACO_PAYMENT_TYPE_CHECK")) {
                setCheckAmount(getCheckAmount().add(amount));
            }  else if (paymentType.equals("ORA_ACO_PAYMENT_TYPE_ET")) {
                setElectronicPaymentAmount(getElectronicPaymentAmount().add(amount));
            } else if (paymentType.equals("ORA_ACO_PAYMENT_TYPE_STORECR")) {
                setStoreCreditAmount(getStoreCreditAmount().add(amount));
            }

            // Same per-key summing as the invoice coupons, for example 5 and then 3 against note A
            // gives 8. A null note name is totalled as its own entry.
            if (_creditNotesMap.containsKey(creditNote)) {
                _creditNotesMap.put(creditNote,
                                _creditNotesMap.get(creditNote).add(amount));
            } else {
                _creditNotesMap.put(creditNote, amount);
            }
            
            return true;
        }
    }
}
