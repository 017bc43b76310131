package oracle.apps.crm.vertical.cg.ui.utils.print;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;

import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

public class PrintManager extends AppointmentDataControl {
    private Boolean printIOU = Boolean.FALSE;
    private Boolean printContainerLegal = Boolean.FALSE;
    private static ResourceBundle genresourceBundle;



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

}
