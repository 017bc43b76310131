/*
 * Prepares the data for a payment and route PDF report: it declares which entity trees the report
 * walks, fetches the root record for each tree, and adds computed print-only attributes (formatted
 * dates, totals, balances, SKU, promotion and legal-entity names) to records by entity name.
 * Nearly every lookup follows one pattern: set page-flow EL values, call fetchObjects with a query
 * name, then read the collection back with super.get under the same type name. Two fields carry
 * state between calls. The assortment id captured when the organization parent is fetched feeds
 * order-line SKU lookups, and the payment record number captured during payment enrichment selects
 * the signature attachment, so those calls must come first. Account-scoped queries take the
 * account id from applicationScope.inventoryAccountId.
 */
package oracle.apps.crm.vertical.cg.datacontrol.reports.customrelations;

import com.itextpdf.text.Image;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.reports.PdfPersistenceObjectHandler;
import oracle.apps.crm.vertical.cg.datacontrol.reports.handler.PdfEntityHandler;
import oracle.apps.crm.vertical.cg.datacontrol.reports.handler.PdfEntityRelation;
import oracle.apps.crm.vertical.cg.datacontrol.reports.pdfelements.PdfEntityElement;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateUtils;
import oracle.apps.crm.vertical.cg.ui.utils.print.PrintUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Constants;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Overrides three PdfEntityHandler hooks and adds a signature step. Its two fields are overwritten
 * on each qualifying call, so a later call sees values from the most recent organization fetch or
 * payment enrichment.
 */
public class PaymentFeatureHandler extends PdfEntityHandler {

    /**
     * Set from the payment's RecordName during payment enrichment and used as the title search
     * text for the route signature attachment; while it is still null, fetchChildObject returns
     * null and the signature step returns early.
     */
    private String paymentRecordNumber;
    /**
     * Stays null until an OrganizationDetail parent is fetched and found; it is then copied into
     * pageFlowScope.productAssortmentId for every order-line SKU lookup.
     */
    private String accountProdAssortId = null;

    /**
     * Returns the relation tree for one of four root entity names, or null for any other name.
     * Under the Organization root sit orders (with lines), invoices (with lines and legal entity),
     * store credits, account container classes (with transactions) and credit lines. The second
     * constructor argument matches the type names later passed to fetchObjects, and the last
     * matches the query names the enrichment and parent-fetch methods run, such as byPartyId,
     * searchByTodayOrder and getInvoiceByInvoiceDate.
     */
    @Override
    public PdfEntityRelation createCustomEntityRelationshipProperties(String entityName) {
        PdfEntityRelation pdfEntityRelation = null;

        //organization root
        if(entityName.equals("Organization")){               
            PdfEntityRelation organizationRelation = new PdfEntityRelation("Organization",
                                                                           "OrganizationDetail",                                                                       
                                                                           "Organization", "",
                                                                           "byPartyId");
            PdfEntityRelation orderEntityRelation = new PdfEntityRelation("__ORACO__OrderDSD_c",
                                                                           "__ORACO__OrderDSD_cMaster",                                                                       
                                                                           "__ORACO__OrderDSD_c", null,
                                                                           "searchByTodayOrder");
                PdfEntityRelation orderLineEntityRelation =
                    new PdfEntityRelation("__ORACO__OrderLineDSD_c", "__ORACO__OrderLineDSD_cMaster",
                                          "__ORACO__OrderLineDSD_c", "Id", "default");
                orderEntityRelation.addChildRelationShips(orderLineEntityRelation);               
            organizationRelation.addChildRelationShips(orderEntityRelation);                                                                       
            // Invoices carry two children, their lines and their legal entity; the invoice branch
            // of the enrich method writes a value into __ORACO__LegalEntity_Id_c when it is
            // missing.
            PdfEntityRelation invoiceEntityRelation = new PdfEntityRelation("__ORACO__InvoiceDSD_c",
                                                                           "__ORACO__InvoiceDSD_cMaster",                                                                       
                                                                           "__ORACO__InvoiceDSD_c", null,
                                                                           "getInvoiceByInvoiceDate");
                PdfEntityRelation invoiceLineEntityRelation =
                    new PdfEntityRelation("__ORACO__InvoiceLineDSD_c", "__ORACO__InvoiceLineDSD_cMaster",
                                          "__ORACO__InvoiceLineDSD_c", "Id", "default");
                PdfEntityRelation legalEntityDsdRelation =
                    new PdfEntityRelation("__ORACO__LegalEntity_c", "__ORACO__LegalEntity_cDetail",
                                          "__ORACO__LegalEntity_c", "__ORACO__LegalEntity_Id_c", "default");               
                invoiceEntityRelation.addChildRelationShips(invoiceLineEntityRelation);
                invoiceEntityRelation.addChildRelationShips(legalEntityDsdRelation);                           
            organizationRelation.addChildRelationShips(invoiceEntityRelation);                                                                               
            PdfEntityRelation storeCreditEntityRelation = new PdfEntityRelation("__ORACO__StoreCredit_c",
                                                                           "__ORACO__StoreCredit_cMaster",                                                                       
                                                                           "__ORACO__StoreCredit_c", null,
                                                                           "default");
            organizationRelation.addChildRelationShips(storeCreditEntityRelation);                                               
            PdfEntityRelation AccContainerClassEntityRelation = new PdfEntityRelation("__ORACO__AccContainerClass_c",
                                                                       "__ORACO__AccContainerClass_cMaster",                                                                       
                                                                       "__ORACO__AccContainerClass_c", "byPartyId",
                                                                       "default");                                                      
                // The fourth argument joins two attribute names with a comma, and the enrich
                // branch for container classes later runs this same query name with both an
                // account id and a container class id set in page-flow scope.
                PdfEntityRelation ContainerClassTxnEntityRelation = new PdfEntityRelation("__ORACO__ContainerClassTxn_c",
                                                                           "__ORACO__ContainerClassTxn_cMaster",                                                                       
                                                                           "__ORACO__ContainerClassTxn_c", "__ORACO__Account_Id_c,__ORACO__ContainerClass_Id_c",
                                                                           "QueryByAccountContainer");   
                AccContainerClassEntityRelation.addChildRelationShips(ContainerClassTxnEntityRelation);

            organizationRelation.addChildRelationShips(AccContainerClassEntityRelation);
            
            // Provide Credit Lines data to PDF Report
            PdfEntityRelation creditLineEntityRelation = new PdfEntityRelation("__ORACO__CreditLineDSD_c",
                                                               "__ORACO__CreditLineDSD_cMaster",
                                                               "__ORACO__CreditLineDSD_c", null,
                                                               "default");
            organizationRelation.addChildRelationShips(creditLineEntityRelation);
            pdfEntityRelation = organizationRelation;
            
        } else if (entityName.equals("__ORACO__DistributeCentre_c")) {
            
            PdfEntityRelation distributeCenterRelation = new PdfEntityRelation("__ORACO__DistributeCentre_c",
                                                                               "__ORACO__DistributeCentre_cDetail",
                                                                               "__ORACO__DistributeCentre_c", "",
                                                                               "default");
            pdfEntityRelation = distributeCenterRelation;
            
        } else if (entityName.equals("__ORACO__PaymentDSD_c")) {
            
            // Payments are keyed by PartyId, and both the payment and its lines use the
            // ByAccountId query, which fetchParentPersistenceObject and the payment enrichment run
            // after setting pageFlowScope.AccountId.
            PdfEntityRelation paymentEntityRelation = new PdfEntityRelation("__ORACO__PaymentDSD_c",
                                                                           "__ORACO__PaymentDSD_cDetail",
                                                                           "__ORACO__PaymentDSD_c", "PartyId",
                                                                           "ByAccountId");
                PdfEntityRelation paymentLineEntityRelation = new PdfEntityRelation("__ORACO__PaymentLineDSD_c",
                                                                           "__ORACO__PaymentLineDSD_cMaster",                                                                       
                                                                           "__ORACO__PaymentLineDSD_c", "__ORACO__Account_Id_c",
                                                                           "ByAccountId");
            paymentEntityRelation.addChildRelationShips(paymentLineEntityRelation);
                                                                               

            pdfEntityRelation = paymentEntityRelation;
            
        } else if (entityName.equals("__ORACO__Route_c")) {
            // The route master is also read directly by processPaymentSpecificSignature through
            // PdfPersistenceObjectHandler with the default query, to reach its attachments.
            PdfEntityRelation routeRelation = new PdfEntityRelation("__ORACO__Route_c",
                                                                    "__ORACO__Route_cMaster",
                                                                    "__ORACO__Route_c", "",
                                                                    "default");
            pdfEntityRelation = routeRelation;
        }
        return pdfEntityRelation;
    }

    @Override
    @SneakyThrows
    public PersistenceObject enrichEntityAttributeProperties(PersistenceObject persistenceObject,
                                                             PersistenceObject parentPersistenceObject,
                                                             String entityName) {

        if ("__ORACO__OrderDSD_c".equals(entityName)) {
            String orderDate = (String) persistenceObject.get("__ORACO__RequestedDate_c");
            String orderDateFmt = "";
            try {
                // Converts the stored yyyy-MM-dd text into the user's date format; a
                // ParseException leaves __Print__OrderDate null instead of failing the report.
                orderDateFmt = DateUtils.convertDateString(orderDate, "yyyy-MM-dd", CommonUtilBean.getUserDateFormat());
            } catch (ParseException pe) {
                orderDateFmt = null;
            }
            persistenceObject.putXXX("__Print__OrderDate", orderDateFmt);
            
            // Extract OrderLine Amounts
            String orderId = (String) persistenceObject.get("Id");
            // The order id goes into pageFlowScope.orderId before the default order-line query
            // runs, so these two calls must keep this order if that query binds the id.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderId}",
                       orderId);
            ArrayList<String> queryNamesOrd = new ArrayList<>();
            queryNamesOrd.add("default");
            fetchObjects("__ORACO__OrderLineDSD_cMaster", queryNamesOrd, 0, 499, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));                    
            CollectionOfPersistenceObjects listOfOrderLinesPO =
                (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
            if (listOfOrderLinesPO != null) {
                // Missing or empty price and discount count as 0.00. For example, lines priced
                // 10.00 and "" with discounts 1.50 and 1.00 give a subtotal of 10.00 and a
                // discount of 2.50. Quantities are summed as integers.
                Integer totalQuantity = new Integer(0);
                BigDecimal sumOfTotalDisc = BigDecimal.ZERO;
                BigDecimal sumOfTotalAmt = BigDecimal.ZERO;
                for (PersistenceObject OrderLinePO : listOfOrderLinesPO) {
                    String totalStr = (String) OrderLinePO.get("__ORACO__TotalPrice_c");
                    if(null == totalStr || "".equals(totalStr)) {
                        totalStr = "0.00";
                    }
                    BigDecimal total = new BigDecimal(totalStr);
                    String totalDiscStr = (String) OrderLinePO.get("__ORACO__TotalDiscount_c");
                    if(null == totalDiscStr || "".equals(totalDiscStr)) {
                        totalDiscStr = "0.00";
                    }
                    BigDecimal totalDisc = new BigDecimal(totalDiscStr);
                    String quantity = (String) OrderLinePO.get("__ORACO__Quantity_c");
                    totalQuantity = totalQuantity + (Integer.valueOf(quantity)); 

                    sumOfTotalAmt = sumOfTotalAmt.add(total);
                    sumOfTotalDisc = sumOfTotalDisc.add(totalDisc);
                }
                // Totals are stored as strings formatted by PrintUtils.getFormattedCurrency and
                // only when the collection is non-null; an empty collection still writes zero
                // totals.
                persistenceObject.putXXX("__Print__OrderSubTotalAmt",PrintUtils.getFormattedCurrency(sumOfTotalAmt));
                persistenceObject.putXXX("__Print_OrderSubTotalDiscount",PrintUtils.getFormattedCurrency(sumOfTotalDisc));
                persistenceObject.putXXX("__Print__OrderTotalQty",String.valueOf(totalQuantity));
            }
            
        } else if ("__ORACO__PaymentDSD_c".equals(entityName)) {

            // Captured for processPaymentSpecificSignature, which must therefore run after a
            // payment record has been enriched.
            this.paymentRecordNumber = (String)persistenceObject.get("RecordName");
            
         // Extract Credit Payment Amount
            BigDecimal totalAmount = BigDecimal.ZERO;
            ArrayList<String> queryNames = new ArrayList<>();
            queryNames.add("ByAccountId");             
            // The account id is copied from application scope to pageFlowScope.AccountId ahead of
            // the ByAccountId payment-line fetch.
            String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}",
                       accountId);
            
            fetchObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0, 499, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));                    
            CollectionOfPersistenceObjects listOfPaymentLinesPO =
                (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
            // Only lines whose PayFor equals the credit code are summed, and a null amount counts
            // as 0. For example, a credit line of 20 and a non-credit line of 30 give 20.
            if (listOfPaymentLinesPO != null) {

                for (PersistenceObject paymentLineMaster : listOfPaymentLinesPO) {
                    String payFor = (String) paymentLineMaster.get("__ORACO__PayFor_c");
                    if ("ORA_ACO_PAYMENT_LINE_FOR_CR".equals(payFor)) {
                        String currentAmtStr = (String) paymentLineMaster.get("__ORACO__Amount_c");
                        if(null == currentAmtStr) {
                            currentAmtStr = "0";
                        }  
                        BigDecimal currentAmount = new BigDecimal(currentAmtStr);                    
                        totalAmount = totalAmount.add(currentAmount);
                    } 
                }
            }
            // Stored as a raw BigDecimal, not as a formatted currency string like the order
            // totals.
            persistenceObject.putXXX("__Print__TotalCreditPayment", totalAmount);


            //Total Payment and it's type wise Amount
            BigDecimal cashAmount = new BigDecimal(0);
            BigDecimal checkAmount = new BigDecimal(0);
            BigDecimal creditLineAmount = new BigDecimal(0);
            BigDecimal creditCardAmount = new BigDecimal(0);
            BigDecimal elecTransAmount = new BigDecimal(0);
            BigDecimal popAmount = new BigDecimal(0);
            BigDecimal couponAmount = new BigDecimal(0);
            BigDecimal storeCreditAmount = new BigDecimal(0);
            BigDecimal totalPayment = new BigDecimal(0);
            String oCurrencySymbol = "";
            BigDecimal curAmount = BigDecimal.ZERO;
            // This loop reads the same list again, so it is guarded by the same null check.
            if (listOfPaymentLinesPO != null)
            for (PersistenceObject paymentLineMaster : listOfPaymentLinesPO) {
                
                String currencyCode = (String) paymentLineMaster.get("CurrencyCode");
                oCurrencySymbol = PrintUtils.getCurrencySymbol(currencyCode);
                
                String currentAmtStr = (String) paymentLineMaster.get("__ORACO__Amount_c");
                if(null == currentAmtStr) {
                    currentAmtStr = "0";
                }                
                BigDecimal currentAmount = new BigDecimal(currentAmtStr);
                String paymentType = (String) paymentLineMaster.get("__ORACO__Type_c");
                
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
                    default:
                }
            }
            
            // All nine totals are written even when the list was null, in which case each is zero.
            persistenceObject.putXXX("__Print__TotalPaymentsAmt", totalPayment);

            persistenceObject.putXXX("__Print__TotalCashPayment", cashAmount);
            persistenceObject.putXXX("__Print__TotalCheckPayment", checkAmount);
            persistenceObject.putXXX("__Print__TotalCreditLinePayment", creditLineAmount);
            persistenceObject.putXXX("__Print__TotalCreditCardPayment", creditCardAmount);
            persistenceObject.putXXX("__Print__TotalETPayment", elecTransAmount);
            persistenceObject.putXXX("__Print__TotalPopPayment", popAmount);
            persistenceObject.putXXX("__Print__TotalCouponPayment", couponAmount);
            persistenceObject.putXXX("__Print__TotalStoreCRPayment", storeCreditAmount);
            
        } else if ("__ORACO__OrderLineDSD_c".equals(entityName)) {
            
            // Looks up the SKU for the order line's product inside the account's product
            // assortment. accountProdAssortId comes from fetchParentPersistenceObject, so the
            // organization parent must already have been fetched for the assortment id to be set.
            String productId = (String) persistenceObject.get("__ORACO__Product_Id_c");
            String sku = null;
            ArrayList<String> queryNamesAssortLine = new ArrayList<>();
            queryNamesAssortLine.add("skuId");                    
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.skuId}", productId);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.productAssortmentId}", this.accountProdAssortId);
            fetchObjects("__ORACO__ProdAssortmentLine_cDetail", queryNamesAssortLine, 0, 1, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));                    

            CollectionOfPersistenceObjects assortLinePO =
                (CollectionOfPersistenceObjects) super.get("__ORACO__ProdAssortmentLine_cDetail");
            // Only the first assortment line is read; when nothing matches, __Print__ProductSKU is
            // written as null.
            if (null != assortLinePO && assortLinePO.size() > 0) {
                sku = (String) ((PersistenceObject) assortLinePO.get(0)).get("__ORACO__SKU_c");
            }
            persistenceObject.putXXX("__Print__ProductSKU", sku);

        } else if ("Organization".equals(entityName)) {
            
            CollectionOfPersistenceObjects primaryAddressColl =
                (CollectionOfPersistenceObjects) persistenceObject.get("PrimaryAddress");

            // Only the first primary address is used, and its FormattedAddress string replaces the
            // PrimaryAddress attribute on the organization itself.
            if (!primaryAddressColl.isEmpty()) {
                PersistenceObject primaryAddressPO = (PersistenceObject) primaryAddressColl.get(0);
                String formattedAddress = (String) primaryAddressPO.get("FormattedAddress");
                persistenceObject.putXXX("PrimaryAddress", formattedAddress);
            }
            // Extract Order Amount and Order Return Amount
                ArrayList<String> queryNamesOrd = new ArrayList<>();
                queryNamesOrd.add("searchByTodayOrder");
                fetchObjects("__ORACO__OrderDSD_cMaster", queryNamesOrd, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));                    
                CollectionOfPersistenceObjects listOfOrderPO =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");
                if (listOfOrderPO != null) {
                    BigDecimal totalOrderAmt = BigDecimal.ZERO;
                    BigDecimal totalOrderReturnAmt  = BigDecimal.ZERO;
                    for (PersistenceObject orderPO : listOfOrderPO) {
                        String orderAmtStr = (String) orderPO.get("__ORACO__OrderAmount_c");
                        String orderType = (String) orderPO.get("__ORACO__OrderType_c");
                        if(null == orderAmtStr || "".equals(orderAmtStr)) {
                            orderAmtStr = "0.00";
                        } 
                        // Orders whose type is not the return code, including a null type, add to
                        // the order total; returns add to the return total. For example, orders of
                        // 100.00 and 40.00 plus a return of 20.00 give 140.00 and 20.00.
                        if(!"ORA_ACO_ORDER_TYPE_RETURN".equals(orderType)) {                            
                            BigDecimal orderAmt = new BigDecimal(orderAmtStr);
                            totalOrderAmt = totalOrderAmt.add(orderAmt);
                        } else if("ORA_ACO_ORDER_TYPE_RETURN".equals(orderType)) {
                            BigDecimal orderAmt = new BigDecimal(orderAmtStr);
                            totalOrderReturnAmt = totalOrderReturnAmt.add(orderAmt);
                        }
                    }
                    persistenceObject.putXXX("__Print__OrderTotalAmt",PrintUtils.getFormattedCurrency(totalOrderAmt));
                    persistenceObject.putXXX("__Print__OrderTotalReturnAmt",PrintUtils.getFormattedCurrency(totalOrderReturnAmt));
                }
            
            // Fetch Invoice Data

            ArrayList<String> queryNames = new ArrayList<>();
            queryNames.add("getInvoiceByInvoiceDate");
            // Only the invoice total amounts feed the printed figure below; blank subtotal or
            // total values count as 0.00.
            fetchObjects("__ORACO__InvoiceDSD_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));                       
            CollectionOfPersistenceObjects listOfInvoicePO =
                (CollectionOfPersistenceObjects)super.get("__ORACO__InvoiceDSD_cMaster");                                                      
            BigDecimal sumOfSubTotal = new BigDecimal(0);
            BigDecimal sumOfTotalAmt = new BigDecimal(0);
            if (listOfInvoicePO != null) {
                String subTotalStr = "", totalAmtStr = "";
                for (PersistenceObject invoicePO : listOfInvoicePO) {
                    subTotalStr = (String) invoicePO.get("__ORACO__SubtotalAmount_c");
                    if (null == subTotalStr || "".equals(subTotalStr)) {
                        subTotalStr = "0.00";
                    }
                    BigDecimal subTotal = new BigDecimal(subTotalStr);
                    totalAmtStr = (String) invoicePO.get("__ORACO__TotalAmount_c");
                    if (null == totalAmtStr || "".equals(totalAmtStr)) {
                        totalAmtStr = "0.00";
                    }
                    BigDecimal totalAmt = new BigDecimal(totalAmtStr);
                    sumOfSubTotal = sumOfSubTotal.add(subTotal);
                    sumOfTotalAmt = sumOfTotalAmt.add(totalAmt);
                }
            }


            // Extract Credit Payment Amount from payment lines
            BigDecimal totalAmount = BigDecimal.ZERO;
            queryNames = new ArrayList<>();
            queryNames.add("ByAccountId");             
            String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}",
                       accountId);
            
            // This repeats the payment branch's credit-payment sum for the organization report,
            // again keyed by the account id from application scope.
            fetchObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0, 499, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));                    
            CollectionOfPersistenceObjects listOfPaymentLinesPO =
                (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
            if (listOfPaymentLinesPO != null) {

                for (PersistenceObject paymentLineMaster : listOfPaymentLinesPO) {
                    String payFor = (String) paymentLineMaster.get("__ORACO__PayFor_c");
                    if ("ORA_ACO_PAYMENT_LINE_FOR_CR".equals(payFor)) {
                        String currentAmtStr = (String) paymentLineMaster.get("__ORACO__Amount_c");
                        if(null == currentAmtStr) {
                            currentAmtStr = "0";
                        }  
                        BigDecimal currentAmount = new BigDecimal(currentAmtStr);                    
                        totalAmount = totalAmount.add(currentAmount);
                    } 
                }
            }
            // Invoice totals plus credit payments. For example, invoices of 60.00 and 40.00 plus a
            // credit payment of 20.00 print 120.00.
            BigDecimal totalDue = sumOfTotalAmt.add(totalAmount);            
            persistenceObject.putXXX("__Print__TotalInvoiceAmount", totalDue);
            
                // Extract Credit Lines Available Balance
            queryNames = new ArrayList<>();
            queryNames.add("default");             
            // Sums available credit over the account's credit lines. For example, a standard line
            // with 50, a POP line with 30 and a line with empty type and 10 give 60. The total is
            // written only when the collection is non-null.
            fetchObjects("__ORACO__CreditLineDSD_cMaster", queryNames, 0, 499, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));                    
            CollectionOfPersistenceObjects listOfCreditLinesPO =
                (CollectionOfPersistenceObjects)super.get("__ORACO__CreditLineDSD_cMaster");
                BigDecimal totalAvailBal = new BigDecimal(0);
                if (listOfCreditLinesPO != null) {
                    for (PersistenceObject curPO : listOfCreditLinesPO) {                    
                         String availBalStr = (String) curPO.get("__ORACO__AvailableCredit_c");                            
                         if (null == availBalStr || "".equals(availBalStr)) {
                             availBalStr = "0.00";
                         }
                         BigDecimal availBal = new BigDecimal(availBalStr);  
                         String type = (String)curPO.get("__ORACO__Type_c");
                         if(null == type || "".equals(type)) {
                             type = "ORA_ACO_CREDIT_LINE_TYPE_STD";
                             // The default type is written back onto the credit line itself, so
                             // later readers of that line see the standard type rather than a
                             // blank.
                             curPO.putXXX("__ORACO__Type_c", "ORA_ACO_CREDIT_LINE_TYPE_STD");
                         }
                         if(type.equals("ORA_ACO_CREDIT_LINE_TYPE_POP"))
                             continue;
                         totalAvailBal = totalAvailBal.add(availBal);                    
                    }
                    persistenceObject.putXXX("__Print__TotalCreditBalanceAmt", totalAvailBal);
                }                         
                // Extract Store Credits Amount
                queryNames = new ArrayList<>();
                queryNames.add("default");  
                // totalAvailBal is reset and reused for store credits; unlike the credit balance,
                // __Print__TotalStoreCredits is written even when the list is null, as zero.
                fetchObjects("__ORACO__StoreCredit_cMaster", queryNames, 0, 499, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));                    
                CollectionOfPersistenceObjects listOfStoreCreditPO =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__StoreCredit_cMaster");
                    totalAvailBal = new BigDecimal(0);
                    if (listOfStoreCreditPO != null) {
                        for (PersistenceObject curPO : listOfStoreCreditPO) {                                                        
                             String availBalStr = (String) curPO.get("__ORACO__Amount_c");
                             if (null == availBalStr || "".equals(availBalStr)) {
                                 availBalStr = "0.00";
                             }
                             BigDecimal availBal = new BigDecimal(availBalStr);
                             totalAvailBal = totalAvailBal.add(availBal);                    
                        }
                    }
                    persistenceObject.putXXX("__Print__TotalStoreCredits", totalAvailBal);       
       } else if ("__ORACO__InvoiceDSD_c".equals(entityName)) {

         // A missing or empty legal-entity id is replaced with -1000 through put rather than
         // putXXX, before the date and line totals are computed.
         String legalEntityId = (String) persistenceObject.get("__ORACO__LegalEntity_Id_c");
            if (legalEntityId == null || legalEntityId.isEmpty()) {
                persistenceObject.put("__ORACO__LegalEntity_Id_c", "-1000");
            }
            String invoiceDateFmt = null;    
            String invoiceDate = (String) persistenceObject.get("__ORACO__InvoiceDate_c");
            try {
                // An unparseable invoice date leaves __Print__InvoiceDate null.
                invoiceDateFmt = DateUtils.convertDateString(invoiceDate, "yyyy-MM-dd", CommonUtilBean.getUserDateFormat());
            }  catch (ParseException pe) {
                invoiceDateFmt = null;
            }
            persistenceObject.putXXX("__Print__InvoiceDate", invoiceDateFmt);


            //Fetch Invoice Line Aggregates
             ArrayList<String> queryNames = new ArrayList<>(); 
            String invoiceId = (String) persistenceObject.get("Id");                 
            // The invoice id goes into pageFlowScope.invoiceId before the invoice-line fetch that
            // follows.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.invoiceId}",
                       invoiceId);
            queryNames.add("default");            
            fetchObjects("__ORACO__InvoiceLineDSD_cMaster", queryNames, 0, 499, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects listOfInvoiceLinesPO =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__InvoiceLineDSD_cMaster");
                if (listOfInvoiceLinesPO != null) {  
                    Integer totalQuantity = new Integer(0);
                    BigDecimal totalTax = BigDecimal.ZERO;
                    // Blank tax values count as 0.00, and both taxes of every line join one total.
                    // For example, taxes 1.00 and 0.50 on one line plus "" and 0.25 on another
                    // give 1.75. Tax is stored as a BigDecimal and quantity as an Integer.
                    for (PersistenceObject invoiceLinePO : listOfInvoiceLinesPO) {
                        String tax1Str = (String) invoiceLinePO.get("__ORACO__Tax1_c");
                        if (null == tax1Str || "".equals(tax1Str)) {
                            tax1Str = "0.00";
                        }
                        BigDecimal tax1Amt = new BigDecimal(tax1Str);
                        String tax2Str = (String) invoiceLinePO.get("__ORACO__Tax2_c");
                        if (null == tax2Str || "".equals(tax2Str)) {
                            tax2Str = "0.00";
                        }
                        BigDecimal tax2Amt = new BigDecimal(tax2Str);
                        String quantity = (String) invoiceLinePO.get("__ORACO__Quantity_c");
                        totalQuantity = totalQuantity + (Integer.valueOf(quantity));    
                        totalTax = totalTax.add(tax1Amt);
                        totalTax = totalTax.add(tax2Amt);
                    }
                    persistenceObject.putXXX("__Print__InvoiceTotalTax", totalTax);
                    persistenceObject.putXXX("__Print__InvoiceTotalQty", totalQuantity); 
                }    
        } else if ("__ORACO__InvoiceLineDSD_c".equals(entityName)) {
            // retrieve promotion information from order line
            ArrayList<String> orderLineIdQuery = new ArrayList<>(Arrays.asList(new String[] { "queryByLineId" }));
            CollectionOfPersistenceObjects orderLines = null;
            PersistenceObject orderLine = null;
            String ordLineId = "";
            String promoId = "";
            String promoName = "";
            String currDisc = (String) persistenceObject.get("__ORACO__DiscountAmount_c");
            BigDecimal disc = new BigDecimal(0);
            if (currDisc != null && !currDisc.isEmpty()) {
                disc = new BigDecimal(currDisc);
            }
            // The order line is looked up only when the invoice line carries a positive discount;
            // a zero, empty or missing discount leaves the promotion attributes unwritten.
            if (disc.compareTo(CommonConstants.ZERO) > 0) {
                ordLineId = (String) persistenceObject.get("__ORACO__OrderLine_Id_c");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderLineId}",
                                              ordLineId);
                fetchObjects("__ORACO__OrderLineDSD_cMaster", orderLineIdQuery, 0, 1, "default",
                               TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                orderLines =
                        (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
                // When the order line is found without a promotion id, both promotion attributes
                // are written as null; when no order line is found, nothing is written.
                if (orderLines != null && orderLines.size() > 0) {
                    orderLine = (PersistenceObject)orderLines.get(0);
                    promoId = (String)orderLine.get("__ORACO__Promotion_Id_c");
                    promoName = (String)orderLine.get("__ORACO__PromotionName_c");
                    if (promoId != null && !promoId.isEmpty()) {
                        persistenceObject.putXXX("__Print__InvoiceLinePromoId", promoId);
                        persistenceObject.putXXX("__Print__InvoiceLinePromoName", promoName);
                    } else {
                        persistenceObject.putXXX("__Print__InvoiceLinePromoId", null);
                        persistenceObject.putXXX("__Print__InvoiceLinePromoName", null);
                    }
                }
            } 
        } else if ("__ORACO__AccContainerClass_c".equals(entityName)) { 
                
                // The current loaned balance comes from the CurrentBalance key of the record's
                // transient JSON, and falls back to "0" when there is no transient data, no parsed
                // object or a blank value.
                String mTransientData = (String)persistenceObject.getTransientData();
                String curBalLoanedStr = "0";
                if (null != mTransientData) {
                    JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
                    if(mTransientJson != null)
                        curBalLoanedStr = (String) mTransientJson.get("CurrentBalance"); 
                }
                if(null == curBalLoanedStr || "".equals(curBalLoanedStr)) {
                    curBalLoanedStr = "0";
                }   
                Integer curBalLoaned = new Integer(curBalLoanedStr);
            
             ArrayList<String> queryNames = new ArrayList<>();                                                     
             queryNames.add("QueryByAccountContainer");
             String containerClassId = (String)persistenceObject.get("__ORACO__ContainerClass_Id_c");
             String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
             // pageFlowScope.AccountContainerClassId receives the account id, and
             // pageFlowScope.ContainerClassId receives this record's container class, before the
             // QueryByAccountContainer fetch.
             AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountContainerClassId}",
                       accountId);
             AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContainerClassId}",
                       containerClassId);
              fetchObjects("__ORACO__ContainerClassTxn_cMaster",queryNames, 0, 499, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));                    
             CollectionOfPersistenceObjects accContainerTxnList =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ContainerClassTxn_cMaster");
                Integer totalReturnQty = new Integer(0);
                // Only container return transactions add to totalReturnQty; blank quantities count
                // as 0.
                for(PersistenceObject curContainerTxn : accContainerTxnList){
                    String transactionType = (String)curContainerTxn.get("__ORACO__TransactionType_c");
                    String quantityStr = (String)curContainerTxn.get("__ORACO__Quantity_c");
                    if(null == quantityStr || "".equals(quantityStr)) {
                        quantityStr = "0";
                    } 
                    Integer quantity = new Integer(quantityStr);
                    if("ORA_ACO_CONTAINER_RETURN".equals(transactionType)) {
                        totalReturnQty = totalReturnQty + quantity;
                    }
                }
                // opening balance = returned quantity + current loaned balance; closing balance = current loaned balance
                Integer openingBal = totalReturnQty + curBalLoaned;                
                // For example, a loaned balance of 5 and returns of 2 and 1 give an opening
                // balance of 8, a transaction quantity of 3 and a closing balance of 5.
                persistenceObject.putXXX("__Print__OpeningBalance",openingBal);
                persistenceObject.putXXX("__Print__TxnQty",totalReturnQty);
                persistenceObject.putXXX("__Print__ClosingBalance",curBalLoaned);
            } else if ("__ORACO__StoreCredit_c".equals(entityName)) {
             // Looks up the legal entity by the store credit's legal-entity id through
             // pageFlowScope.itemKey and prints its RecordName, or an empty string when no row
             // comes back.
             String legalEntityId = (String) persistenceObject.get("__ORACO__LegalEntity_Id_c");
             ArrayList<String> queryNames = new ArrayList<>();    
             queryNames.add("default");  
             AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}",
                        legalEntityId);
             fetchObjects("__ORACO__LegalEntity_cDetail", queryNames, 0, 1, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));                    
             CollectionOfPersistenceObjects listOfLegalEntityPO = 
                 (CollectionOfPersistenceObjects)super.get("__ORACO__LegalEntity_cDetail");
                    String legalEntityName = "";                                                 
                    if (null != listOfLegalEntityPO && listOfLegalEntityPO.size() > 0)                
                        legalEntityName = (String)((PersistenceObject)listOfLegalEntityPO.get(0)).get("RecordName");
                    persistenceObject.putXXX("__Print__LegalEntityName", legalEntityName);
            }
        return persistenceObject;
    }

    /**
     * Returns the first root record for two element type names and null for any other.
     * OrganizationDetail runs byPartyId with pageFlowScope.partyId and also records the account's
     * product assortment id; the payment detail type runs ByAccountId with
     * pageFlowScope.AccountId. Both take the account id from applicationScope.inventoryAccountId,
     * and an empty or null result gives null.
     */
    @Override
    public PersistenceObject fetchParentPersistenceObject(PdfEntityElement pdfEntityElement) {

        CollectionOfPersistenceObjects collectionOfPersistenceObjects = null;
        PersistenceObject persistenceObject = null;
        
        ArrayList<String> queryNames = new ArrayList<>();
        if ("OrganizationDetail".equals(pdfEntityElement.getTypeName())) {
            queryNames.add("byPartyId");
            String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",
                       accountId);
            fetchObjects(pdfEntityElement.getTypeName(), queryNames, 0, 499, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));                    
            collectionOfPersistenceObjects =
                (CollectionOfPersistenceObjects)super.get(pdfEntityElement.getTypeName());

            if (collectionOfPersistenceObjects != null && !collectionOfPersistenceObjects.isEmpty()) {                
                persistenceObject = (PersistenceObject) collectionOfPersistenceObjects.get(0);
                // This assignment is the only place accountProdAssortId is set; if no organization
                // row is found, it keeps its previous value.
                this.accountProdAssortId = (String) persistenceObject.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
            }
            
        } else if ("__ORACO__PaymentDSD_cDetail".equals(pdfEntityElement.getTypeName())) {
            queryNames.add("ByAccountId");    
            String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}",
                       accountId);
            fetchObjects(pdfEntityElement.getTypeName(), queryNames, 0, 499, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));                    
            CollectionOfPersistenceObjects listOfPaymentLinesPO =
                (CollectionOfPersistenceObjects)super.get(pdfEntityElement.getTypeName());
            if (listOfPaymentLinesPO != null && !listOfPaymentLinesPO.isEmpty()) {
                persistenceObject = (PersistenceObject) listOfPaymentLinesPO.get(0);
            }
        }
        return persistenceObject;
    }

    /**
     * Loads the signature for the current payment and publishes signer details to EL. It takes the
     * first route record, finds its Attachment child whose Title contains paymentRecordNumber,
     * reads the manager from Description and the date from Title through PrintUtils, then reads a
     * file holding base64 text named inside FileContents. It returns without touching EL when the
     * route, the attachment, the contents or the file segment is missing.
     */
    public void processPaymentSpecificSignature(String signedBy) throws Exception {
        Image image = null;    
       //fetch route signature
        ArrayList<String> defaultQueryNames = new ArrayList<>();
       try {
            defaultQueryNames.add("default");
            CollectionOfPersistenceObjects collectionOfPersistenceObjects =
                      PdfPersistenceObjectHandler.getInstance().getPersisteceObjects("__ORACO__Route_cMaster",
                                                                               defaultQueryNames);
                                                                               
                                                                               
            PersistenceObject routePO = (PersistenceObject) collectionOfPersistenceObjects.get(0);
            
            if(routePO == null) return;
            PersistenceObject attachmentPO = fetchChildObject(routePO, "Attachment", this.paymentRecordNumber, "Title");              
            
            if(attachmentPO == null) return;
            
            String manager = PrintUtils.getManagerFromAttachDesc((String)attachmentPO.get("Description"));
            String signDate = PrintUtils.getDateFromAttachTitle((String)attachmentPO.get("Title"));
            
            String signBase64 = (String)attachmentPO.get("FileContents");
            if(signBase64 == null || "".equals(signBase64.trim())) return;
            // Pattern.quote is needed because $ is a regex metacharacter; "x$$sig.txt" splits into
            // "x" and "sig.txt", and only the second segment is used to name the file.
            String[] payloadSegments =  signBase64.split(Pattern.quote("$$"));
            if(payloadSegments.length < 2) return;
            // The file name is appended directly to Constants.ATTACHMENT_DIRECTORY, and the file
            // must hold base64 text, which is decoded into image bytes.
            byte[] encoded = Files.readAllBytes(Paths.get(Constants.ATTACHMENT_DIRECTORY + payloadSegments[1]));
            // Base64.getDecoder throws IllegalArgumentException on invalid input, and that
            // exception leaves this method before any EL value is set.
            byte[] decoded = Base64.getDecoder().decode(encoded);
            image = Image.getInstance(decoded);
            // applicationScope.Signature receives the file's base64 text, converted with the
            // platform default charset, not the decoded image bytes.
            AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}", new String(encoded));  
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.signedpersonname}", manager);    
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.signedDate}", signDate); 
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractsignedby}", signedBy); 
        } catch (Exception e) {
            // Exceptions reach the caller unchanged, so an unreadable file or bad base64 aborts
            // the caller's flow.
            throw e;
       }
    }
      
   /**
    * Returns the first child whose childKey value contains queryParam. It returns null when
    * nothing matches or when the parent, the parameter or the child list is missing or empty.
    */
   protected PersistenceObject fetchChildObject(PersistenceObject cPO, String childName,
                                                String queryParam, String childKey) {                    
                                                   
          PersistenceObject childObject = null;
          if (null != cPO) {
              if (queryParam != null) {               
                // The child attribute must hold an ArrayList of PersistenceObject; any other type
                // raises ClassCastException here.
                ArrayList<PersistenceObject> childObjects = (ArrayList<PersistenceObject>)cPO.get(childName);                      
                if (childObjects != null && !childObjects.isEmpty()) {
                 for (int i = 0; i < childObjects.size(); i++) {
                    childObject = childObjects.get(i);
                    String child = (String)childObject.get(childKey);
                    // Matching is by substring and in list order, so a Title such as "PAY-12
                    // signature" matches the query text "PAY-12", and the first such child wins.
                    if (child != null && child.contains(queryParam)) {
                        return childObject;
                     }
                   }
                }
              }
          }
          return null;
       }
}
