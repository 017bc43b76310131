package oracle.apps.crm.vertical.cg.ui.utils.print;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;

import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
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
import oracle.apps.mobile.ui.bean.UserSettingsBean;

public class PrintManager extends AppointmentDataControl {
    public static final OfflineCache offlineCache;
    private static ResourceBundle genresourceBundle;
    private final Class LOG_CLASS = getClass();
    ArrayList<String> defaultQueryNames = new ArrayList<String>(Arrays.asList("default"));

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
                // key, endIndex is -1, substring throws, and the policy stays empty.
                int beginIndex = userProfileOptions.indexOf("__ORACO__PRIVACY_POLICY:");
                int endIndex = userProfileOptions.indexOf(";", beginIndex);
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

}
