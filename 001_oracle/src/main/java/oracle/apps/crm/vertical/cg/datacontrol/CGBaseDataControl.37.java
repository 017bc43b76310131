package oracle.apps.crm.vertical.cg.datacontrol;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * This class is intended to store common method that will be reused across more
 * than one data control and/or can be inherited by other data controls.
 */
public class CGBaseDataControl extends BaseMobileDataControl {

    /**
     * Resolved at runtime, so log entries carry the concrete subclass rather than this base class.
     */
    private final Class LOG_CLASS = this.getClass();

    private AppUtilBean appUtilBean = new AppUtilBean();

    /**
     * Creates invoice for the given order.
     */
    protected String createInvoiceForOrder(HashMap<String , Integer> prodIdsAndQuantity , String orderId) {

        // Builds one invoice header and its lines from the delivered quantities of the order,
        // commits both, and returns the new invoice Id. Every failure path returns the string
        // "false" instead, so callers must compare against that value rather than test for null.
        // The first order, order-line and account rows found by the page-flow-scoped queries are
        // used; the given orderId is only published to page-flow scope and written to log
        // messages.
        final String LOG_METHOD = "createInvoiceForOrder()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS , LOG_METHOD);

        PersistenceObject newInvoicePO = null;
        PersistenceObject newInvoiceLinePO = null;
        PersistenceObject priceBookPO = null;

        TypeLibrary tlib = TypeLibrary.getInstance();
        // Every new header and line is created from this same empty template object.
        JSONObject empty = Utility.readJsonFromString("{}");
        String alertMessages = "";
        String fromSource = "invoice";

        // Published before any tax work runs, so later tax calculation can tell it was started
        // from the invoice flow.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.fromSourceforTaxCalculation}" , fromSource);

        try {

            CollectionOfPersistenceObjects orderCollection;
            CollectionOfPersistenceObjects accountCollection;
            PersistenceObject curOrder = null;
            PersistenceObject curAccount = null;
            String tax1Code;
            String tax2Code;
            String tax3Code;
            String tax4Code;
            String tax5Code;
            String tax6Code;
            String tax7Code;
            String tax8Code;
            String tax9Code;
            String tax10Code;

            String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            String legalEntityId = null;

            // In demo mode the list stays empty and no named query is passed to the fetch.
            ArrayList<String> queryNames5 = new ArrayList<String>();

            if (! isDemoMode()) {
                queryNames5.add("default");
            }

            // Page-flow values are set before each fetch that follows them, in the same order as
            // here; a fetch run before its value is set reads whatever an earlier call left
            // behind.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}" , accountId);
            fetchObjects("OrganizationDetail" , queryNames5 , 0 , 499 , "default" ,
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            accountCollection = (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
            // Assumes at least one account row. An empty collection throws here, and the outer
            // catch turns that into "false".
            curAccount = (PersistenceObject)accountCollection.get(0);
            String prodAssortmentId = (String)curAccount.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
            String curAccountName = (String)curAccount.get("OrganizationName");
            // If the account has no price book this may be null; the isEmpty call below then
            // throws, and the method returns "false" before any invoice is built.
            String priceBookId = (String)curAccount.get("OrganizationDEO___ORACO__PriceBook_Id_c");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.priceBookId}" , priceBookId);

            ArrayList<String> queryNames = new ArrayList<String>();

            if (! isDemoMode()) {
                queryNames.add("searchByOrderId");
            }

            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}" , accountId);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderId}" , orderId);

            fetchObjects("__ORACO__OrderDSD_cMaster" , queryNames , 0 , 499 , "default" ,
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            // Only the first order row is used, even if the query returns more.
            orderCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");

            // Returns "false" at the end of this branch when no order is found, after logging;
            // nothing is written in that case.
            if (null != orderCollection && !orderCollection.isEmpty()) {
                curOrder = (PersistenceObject)orderCollection.get(0);

                tax1Code = (String)curOrder.get("__ORACO__Tax1Code_c");
                tax2Code = (String)curOrder.get("__ORACO__Tax2Code_c");
                tax3Code = (String)curOrder.get("__ORACO__Tax3Code_c");
                tax4Code = (String)curOrder.get("__ORACO__Tax4Code_c");
                tax5Code = (String)curOrder.get("__ORACO__Tax5Code_c");
                tax6Code = (String)curOrder.get("__ORACO__Tax6Code_c");
                tax7Code = (String)curOrder.get("__ORACO__Tax7Code_c");
                tax8Code = (String)curOrder.get("__ORACO__Tax8Code_c");
                tax9Code = (String)curOrder.get("__ORACO__Tax9Code_c");
                tax10Code = (String)curOrder.get("__ORACO__Tax10Code_c");

                ArrayList<String> queryNames2 = new ArrayList<String>();

                if (! isDemoMode()) {
                    queryNames2.add("default");
                }

                fetchObjects("__ORACO__OrderLineDSD_cMaster" , queryNames2 , 0 , 499 , "default" ,
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                // Only the first 500 rows are fetched (offset 0 through 499), so larger orders
                // lose their remaining lines.
                CollectionOfPersistenceObjects orderLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");

                if (null != orderLineCollection && !orderLineCollection.isEmpty()) {

                    // Deduct the delivered quantities from the van stock.
                    orderLineCollection.forEach(deliverOrderLine -> {
                                                                     // Stock is deducted for every order line, including
                                                                     // zero quantities, before any invoice row exists. A
                                                                     // later return of "false" does not add these counts
                                                                     // back. A non-numeric quantity throws
                                                                     // NumberFormatException, and Integer.MIN_VALUE makes
                                                                     // negateExact throw ArithmeticException; both end in
                                                                     // the outer catch.
                                                                     updateVanInventoryCount((String)deliverOrderLine.get("__ORACO__Product_Id_c"),
                                                                                             (String)deliverOrderLine.get("__ORACO__Product_c"),
                                                                                             Math.negateExact(Integer.valueOf((String)deliverOrderLine.get("__ORACO__QuantDelAtCreate_c"))),
                                                                                             "__ORACO__SellableQuantity_c",
                                                                                             "ORA_ACO_INVTRANS_DELIVERY", Boolean.FALSE);
                                                                    });


                    CommonLoggingUtils.logFine(LOG_CLASS , LOG_METHOD , "UpdateVanInventoryCount was successful");

                    // Header and lines are collected here first and are only put into the data
                    // control and committed near the end of each branch.
                    CollectionOfPersistenceObjects invoiceCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__InvoiceDSD_cMaster"));
                    CollectionOfPersistenceObjects invoiceLineCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__InvoiceLineDSD_cMaster"));
                    // One source-system number is shared by the header and every line created in
                    // this call.
                    int invSourceSystemNumber = AppUtilBean.generateSourceSystemNumber();
                    String invSourceSystem = AppUtilBean.getSourceSystem();

                    newInvoicePO = new PersistenceObject(tlib.getTypeDefinition("__ORACO__InvoiceDSD_cMaster") , empty , true);
                    newInvoicePO.setNewObject(true);

                    newInvoicePO.putXXX("__ORACO__Account_Id_c" , accountId);
                    newInvoicePO.putXXX("__ORACO__Account_c" , curAccountName);
                    newInvoicePO.putXXX("LastUpdateDate" , DateTimeUtil.dateToString(new Date()));
                    newInvoicePO.putXXX("__ORACO__InvoiceSSN_c" , invSourceSystemNumber);
                    newInvoicePO.putXXX("__ORACO__InvoiceSS_c" , invSourceSystem);
                    // The short record name is derived from the source-system number stored just
                    // above, so that number must be written first.
                    newInvoicePO.putXXX("RecordName" , AppUtilBean.generateShortRecordName(newInvoicePO.get("__ORACO__InvoiceSSN_c") , 1));
                    newInvoicePO.putXXX("__ORACO__InvoiceDate_c" , DateTimeUtil.dateToString(new Date()));
                    newInvoicePO.putXXX("__ORACO__Order_Id_c" , curOrder.get("Id"));
                    newInvoicePO.putXXX("__ORACO__Order_c" , curOrder.get("RecordName"));
                    newInvoicePO.putXXX("__ORACO__OrderNumber_c" , curOrder.get("RecordName"));
                    newInvoicePO.putXXX("CurrencyCode" , curOrder.get("CurrencyCode"));
                    newInvoicePO.putXXX("__ORACO__OrderRN_c" , curOrder.get("__ORACO__OrderRN_c"));
                    newInvoicePO.putXXX("__ORACO__OrderSS_c" , curOrder.get("__ORACO__OrderSS_c"));
                    newInvoicePO.putXXX("__ORACO__OrderSSN_c" , curOrder.get("__ORACO__OrderSSN_c"));
                    newInvoicePO.putXXX("__ORACO__LegalEntity_Id_c" , curOrder.get("__ORACO__LegalEntity_Id_c"));
                    newInvoicePO.putXXX("__ORACO__LegalEntity_c" , curOrder.get("__ORACO__LegalEntity_c"));

                    // These order tax codes stay on the header only when no price book is found;
                    // in that case the branch below overwrites them.
                    newInvoicePO.putXXX("__ORACO__Tax1Code_c" , tax1Code);
                    newInvoicePO.putXXX("__ORACO__Tax2Code_c" , tax2Code);
                    newInvoicePO.putXXX("__ORACO__Tax3Code_c" , tax3Code);
                    newInvoicePO.putXXX("__ORACO__Tax4Code_c" , tax4Code);
                    newInvoicePO.putXXX("__ORACO__Tax5Code_c" , tax5Code);
                    newInvoicePO.putXXX("__ORACO__Tax6Code_c" , tax6Code);
                    newInvoicePO.putXXX("__ORACO__Tax7Code_c" , tax7Code);
                    newInvoicePO.putXXX("__ORACO__Tax8Code_c" , tax8Code);
                    newInvoicePO.putXXX("__ORACO__Tax9Code_c" , tax9Code);
                    newInvoicePO.putXXX("__ORACO__Tax10Code_c" , tax10Code);

                    CollectionOfPersistenceObjects priceBookCollection = null;

                    // Price book lookup is skipped for an empty Id. The invoice is then built from
                    // order-line prices alone, with no tax.
                    if (! priceBookId.isEmpty()) {
                        ArrayList<String> queryNames4 = new ArrayList<String>();

                        if (! isDemoMode()) {
                            queryNames4.add("searchByPriceBookId");
                        }

                        fetchObjects("priceBookHeadersMaster" , queryNames4 , 0 , 499 , "default" ,
                                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                        priceBookCollection = (CollectionOfPersistenceObjects)super.get("priceBookHeadersMaster");

                        // An empty result is only logged. It sends processing to the branch
                        // without a price book further down.
                        if (CommonUtilBean.isEmpty(priceBookCollection)) {
                            CommonLoggingUtils.logFine(LOG_CLASS ,
                                                       LOG_METHOD ,
                                                       "Pricebook collection was empty for account " + accountId +
                                                       " for Order " + orderId);
                        }
                    }

                    BigDecimal subTotal = BigDecimal.ZERO;
                    BigDecimal finalTotal = BigDecimal.ZERO;
                    BigDecimal tax1Total = BigDecimal.ZERO;
                    BigDecimal tax2Total = BigDecimal.ZERO;
                    BigDecimal totalDiscountAmount = BigDecimal.ZERO;
                    String invoiceId;
                    String invoiceNumber;

                    // Holds the tax rule of the price book once at least one line had a matching
                    // price book item. It decides later whether tax comes from the external rules
                    // call or from the lines themselves.
                    String taxRule = null;

                    // With a price book, each line is priced and taxed against it. Without one,
                    // the else branch copies order-line prices and writes zero tax.
                    if (null != priceBookCollection && priceBookCollection.size() > 0) {

                        String orderLineNumber = "";
                        String listPriceStr;
                        String discountedPrice;
                        String totalDiscount;

                        PersistenceObject orderLinePO = null;

                        int lineNumber = 1;

                        priceBookPO = (PersistenceObject)priceBookCollection.get(0);

                        // Price book tax codes replace the order's codes on the header, and each
                        // line carries the same set.
                        newInvoicePO.putXXX("__ORACO__Tax1Code_c" , priceBookPO.get("__ORACO__Tax1Code_c"));
                        newInvoicePO.putXXX("__ORACO__Tax2Code_c" , priceBookPO.get("__ORACO__Tax2Code_c"));
                        newInvoicePO.putXXX("__ORACO__Tax3Code_c" , priceBookPO.get("__ORACO__Tax3Code_c"));
                        newInvoicePO.putXXX("__ORACO__Tax4Code_c" , priceBookPO.get("__ORACO__Tax4Code_c"));
                        newInvoicePO.putXXX("__ORACO__Tax5Code_c" , priceBookPO.get("__ORACO__Tax5Code_c"));
                        newInvoicePO.putXXX("__ORACO__Tax6Code_c" , priceBookPO.get("__ORACO__Tax6Code_c"));
                        newInvoicePO.putXXX("__ORACO__Tax7Code_c" , priceBookPO.get("__ORACO__Tax7Code_c"));
                        newInvoicePO.putXXX("__ORACO__Tax8Code_c" , priceBookPO.get("__ORACO__Tax8Code_c"));
                        newInvoicePO.putXXX("__ORACO__Tax9Code_c" , priceBookPO.get("__ORACO__Tax9Code_c"));
                        newInvoicePO.putXXX("__ORACO__Tax10Code_c" , priceBookPO.get("__ORACO__Tax10Code_c"));


                        // Lines with a zero delivered quantity are logged and skipped. They still
                        // received a zero inventory update above.
                        for (PersistenceObject mOrderLine : orderLineCollection) {

                            BigDecimal listPrice1 = BigDecimal.ZERO;
                            BigDecimal discountedPriceBD1 = BigDecimal.ZERO;
                            BigDecimal taxPrice = BigDecimal.ZERO;
                            BigDecimal sellingPrice1 = BigDecimal.ZERO;
                            BigDecimal subTotalInvLine1 = BigDecimal.ZERO;
                            BigDecimal totalDiscount1 = BigDecimal.ZERO;
                            BigDecimal mTotalPrice = BigDecimal.ZERO;
                            BigDecimal mDiscountBD1 = BigDecimal.ZERO;
                            String sku = null;

                            // A null or non-numeric delivered quantity throws here and aborts the
                            // whole invoice through the outer catch.
                            Integer quantity = Integer.valueOf((String)mOrderLine.get("__ORACO__QuantDelAtCreate_c"));
                            orderLineNumber = (String)mOrderLine.get("RecordName");

                            if (! quantity.equals(0)) {

                                listPriceStr = (String)mOrderLine.get("__ORACO__UnitPrice_c");
                                listPrice1 = new BigDecimal(listPriceStr);

                                String mDiscount = (String)mOrderLine.get("__ORACO__Discount_c");
                                discountedPrice = (String)mOrderLine.get("__ORACO__DiscountedPrice_c");
                                discountedPriceBD1 = new BigDecimal(discountedPrice);

                                // Tax is calculated on the lower of the discounted and the unit price.
                                if (discountedPriceBD1.compareTo(listPrice1) < 0) {
                                    String taxPriceStr = (String)mOrderLine.get("__ORACO__DiscountedPrice_c");
                                    taxPrice = new BigDecimal(taxPriceStr);
                                } else {
                                    String taxPriceStr = (String)mOrderLine.get("__ORACO__UnitPrice_c");
                                    taxPrice = new BigDecimal(taxPriceStr);
                                }

                                // Undiscounted line total, for example 10.00 × 3 = 30.00. It is
                                // not written to any field below.
                                mTotalPrice = listPrice1.multiply(new BigDecimal(quantity));

                                if (! StringUtils.isEmpty(mDiscount)) {
                                    // The stored discount is treated as a fraction and scaled to a
                                    // percentage, for example 0.15 × 100 = 15.00, which
                                    // stripTrailingZeros turns into 15.
                                    mDiscountBD1 = (new BigDecimal(mDiscount)).multiply(BigDecimal.valueOf(100));
                                }

                                mTotalPrice.setScale(2 , RoundingMode.HALF_UP);
                                mDiscountBD1 = (mDiscountBD1.setScale(2 , RoundingMode.HALF_UP)).stripTrailingZeros();

                                sellingPrice1 = new BigDecimal(discountedPrice);
                                // The line subtotal uses the discounted price, for example 8.50 ×
                                // 3 = 25.50, which is stored as "25.5".
                                subTotalInvLine1 = sellingPrice1.multiply(new BigDecimal(quantity));

                                newInvoiceLinePO =
                                        new PersistenceObject(tlib.getTypeDefinition("__ORACO__InvoiceLineDSD_cMaster") , empty ,
                                                                                        true);
                                newInvoiceLinePO.setNewObject(true);

                                String orderLineProdId = (String)mOrderLine.get("__ORACO__Product_Id_c");
                                PersistenceObject mpriceBookItem = null;

                                mpriceBookItem = fetchPriceBookItem(curAccount , orderLineProdId);

                                // A line with no price book item is still added to the invoice,
                                // but its subtotal is left out of the header subtotal and no tax
                                // is applied to it.
                                if (null != mpriceBookItem && !mpriceBookItem.isEmpty()) {
                                    sku = getSKUFromProdAssortment(orderLineProdId , prodAssortmentId);
                                    subTotal = subTotal.add(subTotalInvLine1);

                                    // Read again for each line, although it always comes from the
                                    // same price book row.
                                    taxRule = (String)priceBookPO.get("__ORACO__TaxRule_c");

                                    // Per-line tax is applied only when the price book has no tax
                                    // rule. Otherwise tax is computed for all lines together after
                                    // the loops.
                                    if (StringUtils.isEmpty(taxRule)) {
                                        addTaxForInvoiceLines(mpriceBookItem , priceBookPO , newInvoicePO , newInvoiceLinePO , taxPrice ,
                                                              subTotalInvLine1 , quantity);
                                    }

                                } else {
                                    CommonLoggingUtils.logFine(LOG_CLASS , LOG_METHOD ,
                                                               "Pricebook item was not found for Order line " + orderId +
                                                               " with Product Id " + orderLineProdId);
                                }

                                listPrice1.setScale(2 , RoundingMode.HALF_UP);
                                sellingPrice1.setScale(2 , RoundingMode.HALF_UP);
                                subTotalInvLine1.setScale(2 , RoundingMode.HALF_UP);
                                newInvoiceLinePO.putXXX("__ORACO__InvoiceLineSSN_c" , invSourceSystemNumber);
                                newInvoiceLinePO.putXXX("__ORACO__InvoiceLineSS_c" , invSourceSystem);
                                newInvoiceLinePO.putXXX("RecordName" , AppUtilBean.generateRecordName());
                                // One counter numbers order lines and container lines, so
                                // container lines follow the last order line. For example, three
                                // order lines give containers the numbers 4, 5 and so on.
                                newInvoiceLinePO.putXXX("__ORACO__InvoiceLineLN_c" , lineNumber++);
                                newInvoiceLinePO.putXXX("CurrencyCode" , mOrderLine.get("CurrencyCode"));
                                newInvoiceLinePO.putXXX("__ORACO__Tax1Code_c" , priceBookPO.get("__ORACO__Tax1Code_c"));
                                newInvoiceLinePO.putXXX("__ORACO__Tax2Code_c" , priceBookPO.get("__ORACO__Tax2Code_c"));
                                newInvoiceLinePO.putXXX("__ORACO__Tax3Code_c" , priceBookPO.get("__ORACO__Tax3Code_c"));
                                newInvoiceLinePO.putXXX("__ORACO__Tax4Code_c" , priceBookPO.get("__ORACO__Tax4Code_c"));
                                newInvoiceLinePO.putXXX("__ORACO__Tax5Code_c" , priceBookPO.get("__ORACO__Tax5Code_c"));
                                newInvoiceLinePO.putXXX("__ORACO__Tax6Code_c" , priceBookPO.get("__ORACO__Tax6Code_c"));
                                newInvoiceLinePO.putXXX("__ORACO__Tax7Code_c" , priceBookPO.get("__ORACO__Tax7Code_c"));
                                newInvoiceLinePO.putXXX("__ORACO__Tax8Code_c" , priceBookPO.get("__ORACO__Tax8Code_c"));
                                newInvoiceLinePO.putXXX("__ORACO__Tax9Code_c" , priceBookPO.get("__ORACO__Tax9Code_c"));
                                newInvoiceLinePO.putXXX("__ORACO__Tax10Code_c" , priceBookPO.get("__ORACO__Tax10Code_c"));
                                newInvoiceLinePO.putXXX("__ORACO__Subtotal_c" ,
                                                        subTotalInvLine1.stripTrailingZeros().toPlainString());
                                newInvoiceLinePO.putXXX("__ORACO__ListPrice_c" ,
                                                        listPrice1.stripTrailingZeros().toPlainString());
                                newInvoiceLinePO.putXXX("__ORACO__Price_c" ,
                                                        sellingPrice1.stripTrailingZeros().toPlainString());
                                newInvoiceLinePO.putXXX("__ORACO__UOM_c" , mOrderLine.get("__ORACO__UOM_c"));
                                newInvoiceLinePO.putXXX("__ORACO__SKU_c" , sku);
                                newInvoiceLinePO.putXXX("__ORACO__Product_Id_c" , mOrderLine.get("__ORACO__Product_Id_c"));
                                newInvoiceLinePO.putXXX("__ORACO__Product_c" , mOrderLine.get("__ORACO__Product_c"));
                                newInvoiceLinePO.putXXX("__ORACO__Quantity_c" , quantity);
                                newInvoiceLinePO.putXXX("__ORACO__OrderLine_Id_c" , mOrderLine.get("Id"));
                                // Both the Id field and the display field of the order-line
                                // reference receive the order-line Id.
                                newInvoiceLinePO.putXXX("__ORACO__OrderLine_c" , mOrderLine.get("Id"));
                                newInvoiceLinePO.putXXX("__ORACO__OrderLineNumber_c" , orderLineNumber);
                                newInvoiceLinePO.putXXX("__ORACO__OrderLineLN_c" , mOrderLine.get("__ORACO__OrderLineLN_c"));
                                newInvoiceLinePO.putXXX("__ORACO__OrderLineRN_c" , mOrderLine.get("__ORACO__OrderLineRN_c"));
                                newInvoiceLinePO.putXXX("__ORACO__OrderLineSS_c" , mOrderLine.get("__ORACO__OrderLineSS_c"));
                                newInvoiceLinePO.putXXX("__ORACO__OrderLineSSN_c" , mOrderLine.get("__ORACO__OrderLineSSN_c"));
                                totalDiscount = (String)mOrderLine.get("__ORACO__TotalDiscount_c");

                                // A missing or empty total discount leaves the line discount at
                                // zero.
                                if (null != totalDiscount && !totalDiscount.isEmpty()) {
                                    totalDiscount1 = new BigDecimal(totalDiscount);
                                }

                                totalDiscount1.setScale(2 , RoundingMode.HALF_UP);
                                newInvoiceLinePO.putXXX("__ORACO__DiscountAmount_c" ,
                                                        totalDiscount1.stripTrailingZeros().toPlainString());

                                if (null != totalDiscount1) {
                                    totalDiscountAmount = totalDiscountAmount.add(totalDiscount1);
                                }

                                invoiceLineCollection.add(newInvoiceLinePO);

                            } else {
                                CommonLoggingUtils.logFine(LOG_CLASS , LOG_METHOD ,
                                                           "Quantity is equal to zero for Orderline " + mOrderLine.get("Id"));
                            }
                        }
                        
                        // Extra container products are added as invoice lines, priced from the
                        // price book instead of from an order line.
                        if (null != prodIdsAndQuantity && !prodIdsAndQuantity.isEmpty()) {

                            for (Map.Entry<String , Integer> entry : prodIdsAndQuantity.entrySet()) {

                                BigDecimal listPrice2 = BigDecimal.ZERO;
                                BigDecimal subTotalInvLine2 = BigDecimal.ZERO;
                                String sku = null;
                                String uom = null;

                                Integer quantity = entry.getValue();
                                String containerProdId = entry.getKey();

                                // A single zero quantity returns "false" for the whole invoice.
                                // Nothing is committed by then, but the stock deductions above
                                // remain.
                                if (! quantity.equals(0)) {

                                    String containerProdName = null;

                                    ArrayList<String> queryNames4 = new ArrayList<String>();
                                    queryNames4.add("default");
                                    // The product fetch below reads this Id from page-flow scope.
                                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryItemId}" , containerProdId);
                                    fetchObjects("productsMaster" , queryNames4 , 0 , 499 , "default" ,
                                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                                    CollectionOfPersistenceObjects productCollection = (CollectionOfPersistenceObjects)super.get("productsMaster");

                                    if (! CommonUtilBean.isEmpty(productCollection)) {
                                        for (PersistenceObject prodCollectionPO : productCollection) {
                                            // When several products match, the last one wins. If
                                            // none match, the line keeps a null product name.
                                            if (prodCollectionPO.get("InventoryItemId").equals(containerProdId)) {
                                                containerProdName = (String)prodCollectionPO.get("Name");
                                            }
                                        }
                                    }

                                    // A missing list price prices the container at zero. For
                                    // example, 2.50 × 4 gives a subtotal of 10.00, which is stored
                                    // as "10".
                                    listPriceStr = getListPriceFromPricebook(accountId , containerProdId);

                                    if (null != listPriceStr && ! listPriceStr.isEmpty()) {
                                        listPrice2 = new BigDecimal(listPriceStr);
                                    }

                                    subTotalInvLine2 = listPrice2.multiply(new BigDecimal(quantity));

                                    newInvoiceLinePO =
                                            new PersistenceObject(tlib.getTypeDefinition("__ORACO__InvoiceLineDSD_cMaster") ,
                                                                                            empty , true);
                                    newInvoiceLinePO.setNewObject(true);

                                    PersistenceObject mpriceBookItem = null;

                                    mpriceBookItem = fetchPriceBookItem(curAccount , containerProdId);

                                    if (null != mpriceBookItem && ! mpriceBookItem.isEmpty()) {
                                        sku = getSKUFromProdAssortment(containerProdId , prodAssortmentId);
                                        uom = getUOMFromProdAssortment(containerProdId);
                                        // Overwritten for each container; only the last value
                                        // survives, and it is not written to the invoice.
                                        legalEntityId = getLegalEntityFromProdAssortment(containerProdId);
                                        subTotal = subTotal.add(subTotalInvLine2);
                                        
                                        taxRule = (String)priceBookPO.get("__ORACO__TaxRule_c");

                                        if (StringUtils.isEmpty(taxRule)) {
                                            // For containers, the tax base is the list price,
                                            // since they have no discounted price.
                                            addTaxForInvoiceLines(mpriceBookItem , priceBookPO , newInvoicePO , newInvoiceLinePO ,
                                                                  listPrice2 , subTotalInvLine2 , quantity);
                                        }

                                    } else {
                                        CommonLoggingUtils.logFine(LOG_CLASS , LOG_METHOD ,
                                                                   "Pricebook item was not found for Container " +
                                                                   "with Product Id " + containerProdId);
                                    }


                                    listPrice2.setScale(2 , RoundingMode.HALF_UP);
                                    subTotalInvLine2.setScale(2 , RoundingMode.HALF_UP);
                                    newInvoiceLinePO.putXXX("__ORACO__InvoiceLineSSN_c" , invSourceSystemNumber);
                                    newInvoiceLinePO.putXXX("__ORACO__InvoiceLineSS_c" , invSourceSystem);
                                    newInvoiceLinePO.putXXX("RecordName" , AppUtilBean.generateRecordName());
                                    newInvoiceLinePO.putXXX("__ORACO__InvoiceLineLN_c" , lineNumber++);
                                    // Container lines take their currency from the price book,
                                    // while order lines take theirs from the order line.
                                    newInvoiceLinePO.putXXX("CurrencyCode" , priceBookPO.get("CurrencyCode"));
                                    newInvoiceLinePO.putXXX("__ORACO__Tax1Code_c" , priceBookPO.get("__ORACO__Tax1Code_c"));
                                    newInvoiceLinePO.putXXX("__ORACO__Tax2Code_c" , priceBookPO.get("__ORACO__Tax2Code_c"));
                                    newInvoiceLinePO.putXXX("__ORACO__Tax3Code_c" , priceBookPO.get("__ORACO__Tax3Code_c"));
                                    newInvoiceLinePO.putXXX("__ORACO__Tax4Code_c" , priceBookPO.get("__ORACO__Tax4Code_c"));
                                    newInvoiceLinePO.putXXX("__ORACO__Tax5Code_c" , priceBookPO.get("__ORACO__Tax5Code_c"));
                                    newInvoiceLinePO.putXXX("__ORACO__Tax6Code_c" , priceBookPO.get("__ORACO__Tax6Code_c"));
                                    newInvoiceLinePO.putXXX("__ORACO__Tax7Code_c" , priceBookPO.get("__ORACO__Tax7Code_c"));
                                    newInvoiceLinePO.putXXX("__ORACO__Tax8Code_c" , priceBookPO.get("__ORACO__Tax8Code_c"));
                                    newInvoiceLinePO.putXXX("__ORACO__Tax9Code_c" , priceBookPO.get("__ORACO__Tax9Code_c"));
                                    newInvoiceLinePO.putXXX("__ORACO__Tax10Code_c" , priceBookPO.get("__ORACO__Tax10Code_c"));
                                    newInvoiceLinePO.putXXX("__ORACO__Subtotal_c" ,
                                                            subTotalInvLine2.stripTrailingZeros().toPlainString());
                                    newInvoiceLinePO.putXXX("__ORACO__ListPrice_c" ,
                                                            listPrice2.stripTrailingZeros().toPlainString());
                                    // Containers carry no discount, so list price and selling
                                    // price are the same value.
                                    newInvoiceLinePO.putXXX("__ORACO__Price_c" ,
                                                            listPrice2.stripTrailingZeros().toPlainString());

                                    newInvoiceLinePO.putXXX("__ORACO__UOM_c" , uom);
                                    newInvoiceLinePO.putXXX("__ORACO__SKU_c" , sku);
                                    newInvoiceLinePO.putXXX("__ORACO__Product_Id_c" , containerProdId);
                                    newInvoiceLinePO.putXXX("__ORACO__Product_c" , containerProdName);
                                    newInvoiceLinePO.putXXX("__ORACO__Quantity_c" , quantity);

                                    invoiceLineCollection.add(newInvoiceLinePO);
                                } else {
                                    CommonLoggingUtils.logFine(LOG_CLASS , LOG_METHOD ,
                                                               "Quantity is equal to zero for Container " +
                                                               containerProdId);
                                    return "false";
                                }

                            }
                        }

                        subTotal.setScale(2 , RoundingMode.HALF_UP);
                        finalTotal.setScale(2 , RoundingMode.HALF_UP);
                        tax1Total.setScale(2 , RoundingMode.HALF_UP);
                        tax2Total.setScale(2 , RoundingMode.HALF_UP);
                        totalDiscountAmount.setScale(2 , RoundingMode.HALF_UP);

                        newInvoicePO.putXXX("__ORACO__SubtotalAmount_c" ,
                                            subTotal.stripTrailingZeros().toPlainString());

                        newInvoicePO.putXXX("__ORACO__Discount_c" ,
                                            totalDiscountAmount.stripTrailingZeros().toPlainString());


                        // The header must stay at index 0, because the save events and the re-read
                        // below address row 0.
                        invoiceCollection.add(0 , newInvoicePO);
                        super.put("__ORACO__InvoiceDSD_cMaster" , invoiceCollection);
                        super.put("__ORACO__InvoiceLineDSD_cMaster" , invoiceLineCollection);

                        String recordName = (String)newInvoicePO.get("RecordName");

                        // External tax is calculated over all lines at once, after both
                        // collections are in the data control and before the header is committed.
                        if (! StringUtils.isEmpty(taxRule)) {
                            populateInputOPABufferforInv(priceBookPO , curAccount , invoiceLineCollection , recordName);
                            calculateTaxUsingOPA();
                        }


                        boolean scriptFail = false;
                        StringBuilder scriptOutcomeMsges = new StringBuilder();

                        // A true result from the before-save script blocks the commit and the
                        // after-save event.
                        if (! (raiseBeforeSaveEvent("__ORACO__InvoiceDSD_c" , "__ORACO__InvoiceDSD_cMaster" , 0 ,
                                                    scriptOutcomeMsges))) {
                            super.commitType("__ORACO__InvoiceDSD_cMaster");
                            raiseAfterSaveEvent("__ORACO__InvoiceDSD_c" , "__ORACO__InvoiceDSD_cMaster" , 0 ,
                                                scriptOutcomeMsges);
                        } else {
                            scriptFail = true;
                        }

                        // alertMessages starts empty and never changes, so an alert appears only
                        // when the scripts produced messages. A blocked save returns "false" only
                        // on that path; without messages, processing continues to the lines.
                        if (null != alertMessages && (! alertMessages.isEmpty() || scriptOutcomeMsges.length() > 0)) {
                            String messages = scriptOutcomeMsges.toString();
                            messages = alertMessages + messages;
                            ScriptingUtil.showAlert("Activity" , messages);

                            if (scriptFail) {
                                return "false";
                            }
                        }

                        // Re-read after the commit so the Id assigned on save is the one that is
                        // used.
                        newInvoicePO = (PersistenceObject)invoiceCollection.get(0);
                        invoiceId = (String)newInvoicePO.get("Id");
                        invoiceNumber = (String)newInvoicePO.get("RecordName");

                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.invoiceId}" , invoiceId);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.invRecordName}" , invoiceNumber);

                        PersistenceObject invoiceLinePO = null;

                        ArrayList<String> invLineIds = new ArrayList<String>();

                        for (int i = 0; i < invoiceLineCollection.size(); i++) {
                            invoiceLinePO = (PersistenceObject)invoiceLineCollection.get(i);
                            // Lines can be linked only after the header commit, because the
                            // invoice Id does not exist before it.
                            invoiceLinePO.putXXX("__ORACO__Invoice_Id_c" , invoiceId);
                            invoiceLinePO.putXXX("__ORACO__Invoice_c" , invoiceNumber);
                            invLineIds.add((String)invoiceLinePO.get("RecordName"));
                        }

                        // Put again so the data control holds the lines with their new invoice
                        // links before they are committed.
                        super.put("__ORACO__InvoiceLineDSD_cMaster" , invoiceLineCollection);

                        StringBuilder scriptOutcomeMsgs = new StringBuilder();
                        HashSet<Object> dirtyIds = new HashSet<Object>();

                        // The lines are committed only if the before-save script allows it. The
                        // returned Id does not show whether that happened.
                        if (! (raiseBeforeSaveMultiRow(invoiceLineCollection , dirtyIds , "RecordName" ,
                                                       "__ORACO__InvoiceLineDSD_c" , "__ORACO__InvoiceLineDSD_cMaster" ,
                                                       scriptOutcomeMsgs))) {
                            super.commitType("__ORACO__InvoiceLineDSD_cMaster");
                            raiseAfterSaveMultiRow(invoiceLineCollection , dirtyIds , "RecordName" ,
                                                   "__ORACO__InvoiceLineDSD_c" , "__ORACO__InvoiceLineDSD_cMaster" ,
                                                   scriptOutcomeMsgs);
                        }

                        // Shown even when no script produced a message.
                        ScriptingUtil.showAlert("Activity" , scriptOutcomeMsgs.toString());

                        // The signature is copied after both commits, using the committed header.
                        this.copySignatureToAttachment(newInvoicePO , "Invoice" , Boolean.FALSE);

                        return invoiceId;

                    } else {

                        // Without a price book, prices and discounts are copied from the order
                        // lines unchanged, and tax totals are written as zero.
                        String orderLineNumber = "";
                        String listPriceStr;
                        String discountedPrice;
                        BigDecimal listPrice = BigDecimal.ZERO;
                        BigDecimal sellingPrice = BigDecimal.ZERO;
                        BigDecimal subTotalInvLine = BigDecimal.ZERO;
                        BigDecimal discountInvLine = BigDecimal.ZERO;
                        BigDecimal mDiscountBD = BigDecimal.ZERO;
                        BigDecimal mTotalDiscountBD = BigDecimal.ZERO;

                        PersistenceObject orderLinePO = null;

                        int lineNumber = 1;

                        for (PersistenceObject mOrderLine : orderLineCollection) {

                            Integer quantity = Integer.valueOf((String)mOrderLine.get("__ORACO__QuantDelAtCreate_c"));

                            orderLineNumber = (String)mOrderLine.get("RecordName");

                            if (! quantity.equals(0)) {

                                listPriceStr = (String)mOrderLine.get("__ORACO__UnitPrice_c");
                                listPrice = new BigDecimal(listPriceStr);

                                String discount = (String)mOrderLine.get("__ORACO__Discount_c");
                                // Discount and total discount must hold numbers here. A null or
                                // empty value throws, unlike the price-book branch, which
                                // tolerates them.
                                mDiscountBD = new BigDecimal(discount);
                                mDiscountBD = mDiscountBD.stripTrailingZeros();

                                String totalDiscount = (String)mOrderLine.get("__ORACO__TotalDiscount_c");
                                mTotalDiscountBD = new BigDecimal(totalDiscount);

                                discountedPrice = (String)mOrderLine.get("__ORACO__DiscountedPrice_c");

                                if (null != totalDiscount && ! totalDiscount.isEmpty()) {
                                    discountInvLine = new BigDecimal(totalDiscount);
                                }

                                newInvoiceLinePO =
                                        new PersistenceObject(tlib.getTypeDefinition("__ORACO__InvoiceLineDSD_cMaster") , empty ,
                                                                                        true);
                                newInvoiceLinePO.setNewObject(true);

                                String orderLineProdId = (String)mOrderLine.get("__ORACO__Product_Id_c");

                                sellingPrice = new BigDecimal(discountedPrice);
                                subTotalInvLine = sellingPrice.multiply(new BigDecimal(quantity));
                                // Every non-zero line counts toward the subtotal here, because no
                                // price book match is required.
                                subTotal = subTotal.add(subTotalInvLine);
                                listPrice.setScale(2 , RoundingMode.HALF_UP);
                                sellingPrice.setScale(2 , RoundingMode.HALF_UP);
                                subTotalInvLine.setScale(2 , RoundingMode.HALF_UP);
                                discountInvLine.setScale(2 , RoundingMode.HALF_UP);
                                mDiscountBD.setScale(2 , RoundingMode.HALF_UP);
                                mTotalDiscountBD.setScale(2 , RoundingMode.HALF_UP);
                                newInvoiceLinePO.putXXX("__ORACO__InvoiceLineSSN_c" , invSourceSystemNumber);
                                newInvoiceLinePO.putXXX("__ORACO__InvoiceLineSS_c" , invSourceSystem);
                                newInvoiceLinePO.putXXX("RecordName" , AppUtilBean.generateRecordName());
                                newInvoiceLinePO.putXXX("__ORACO__InvoiceLineLN_c" , lineNumber++);
                                newInvoiceLinePO.putXXX("CurrencyCode" , mOrderLine.get("CurrencyCode"));
                                newInvoiceLinePO.putXXX("__ORACO__Subtotal_c" ,
                                                        subTotalInvLine.stripTrailingZeros().toPlainString());
                                // Without tax, the line total equals its subtotal.
                                newInvoiceLinePO.putXXX("__ORACO__Total_c" ,
                                                        subTotalInvLine.stripTrailingZeros().toPlainString());
                                newInvoiceLinePO.putXXX("__ORACO__ListPrice_c" ,
                                                        listPrice.stripTrailingZeros().toPlainString());
                                newInvoiceLinePO.putXXX("__ORACO__Price_c" ,
                                                        sellingPrice.stripTrailingZeros().toPlainString());

                                newInvoiceLinePO.putXXX("__ORACO__UOM_c" , mOrderLine.get("__ORACO__UOM_c"));
                                newInvoiceLinePO.putXXX("__ORACO__Product_Id_c" , mOrderLine.get("__ORACO__Product_Id_c"));
                                newInvoiceLinePO.putXXX("__ORACO__Product_c" , mOrderLine.get("__ORACO__Product_c"));
                                // This branch takes the quantity from the order line's quantity
                                // field, not from the delivered quantity used for pricing.
                                newInvoiceLinePO.putXXX("__ORACO__Quantity_c" , mOrderLine.get("__ORACO__Quantity_c"));
                                newInvoiceLinePO.putXXX("__ORACO__OrderLine_Id_c" , mOrderLine.get("Id"));
                                newInvoiceLinePO.putXXX("__ORACO__OrderLine_c" , mOrderLine.get("Id"));
                                newInvoiceLinePO.putXXX("__ORACO__OrderLineNumber_c" , orderLineNumber);
                                newInvoiceLinePO.putXXX("__ORACO__OrderLineLN_c" , mOrderLine.get("__ORACO__OrderLineLN_c"));
                                newInvoiceLinePO.putXXX("__ORACO__OrderLineRN_c" , mOrderLine.get("__ORACO__OrderLineRN_c"));
                                newInvoiceLinePO.putXXX("__ORACO__OrderLineSS_c" , mOrderLine.get("__ORACO__OrderLineSS_c"));
                                newInvoiceLinePO.putXXX("__ORACO__OrderLineSSN_c" , mOrderLine.get("__ORACO__OrderLineSSN_c"));
                                newInvoiceLinePO.putXXX("__ORACO__DiscountAmount_c" ,
                                                        mTotalDiscountBD.stripTrailingZeros().toPlainString());
                                // Reads the raw field again, so it must parse just as it did
                                // above.
                                totalDiscountAmount =
                                        totalDiscountAmount.add(new BigDecimal((String)mOrderLine.get("__ORACO__TotalDiscount_c")));
                                totalDiscountAmount.setScale(2 , RoundingMode.HALF_UP);

                                invoiceLineCollection.add(newInvoiceLinePO);

                            } else {
                                CommonLoggingUtils.logFine(LOG_CLASS , LOG_METHOD ,
                                                           "Quantity is equal to zero for Orderline " + mOrderLine.get("Id"));
                            }
                        }

                        subTotal.setScale(2 , RoundingMode.HALF_UP);
                        finalTotal.setScale(2 , RoundingMode.HALF_UP);
                        tax1Total.setScale(2 , RoundingMode.HALF_UP);
                        tax2Total.setScale(2 , RoundingMode.HALF_UP);
                        totalDiscountAmount.setScale(2 , RoundingMode.HALF_UP);

                        newInvoicePO.putXXX("__ORACO__SubtotalAmount_c" ,
                                            subTotal.stripTrailingZeros().toPlainString());
                        // The header total equals the subtotal, because no tax was added.
                        newInvoicePO.putXXX("__ORACO__TotalAmount_c" ,
                                            subTotal.stripTrailingZeros().toPlainString());
                        // tax1Total and tax2Total are never increased, so both are stored as "0".
                        newInvoicePO.putXXX("__ORACO__Tax1_c" , tax1Total.stripTrailingZeros().toPlainString());
                        newInvoicePO.putXXX("__ORACO__Tax2_c" , tax2Total.stripTrailingZeros().toPlainString());
                        newInvoicePO.putXXX("__ORACO__Discount_c" ,
                                            totalDiscountAmount.stripTrailingZeros().toPlainString());

                        invoiceCollection.add(0 , newInvoicePO);
                        super.put("__ORACO__InvoiceDSD_cMaster" , invoiceCollection);

                        boolean scriptFail = false;
                        StringBuilder scriptOutcomeMsges = new StringBuilder();

                        if (! (raiseBeforeSaveEvent("__ORACO__InvoiceDSD_c" , "__ORACO__InvoiceDSD_cMaster" , 0 ,
                                                    scriptOutcomeMsges))) {
                            super.commitType("__ORACO__InvoiceDSD_cMaster");
                            raiseAfterSaveEvent("__ORACO__InvoiceDSD_c" , "__ORACO__InvoiceDSD_cMaster" , 0 ,
                                                scriptOutcomeMsges);
                        } else {
                            scriptFail = true;
                        }

                        if (null != alertMessages && (! alertMessages.isEmpty() || scriptOutcomeMsges.length() > 0)) {
                            String messages = scriptOutcomeMsges.toString();
                            messages = alertMessages + messages;
                            ScriptingUtil.showAlert("Activity" , messages);

                            if (scriptFail) {
                                return "false";
                            }
                        }

                        newInvoicePO = (PersistenceObject)invoiceCollection.get(0);
                        invoiceId = (String)newInvoicePO.get("Id");
                        invoiceNumber = (String)newInvoicePO.get("RecordName");

                        // Unlike the price-book branch, the record name is not published to
                        // page-flow scope here.
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.invoiceId}" , invoiceId);

                        PersistenceObject invoiceLinePO = null;

                        ArrayList<String> invLineIds = new ArrayList<String>();

                        for (int i = 0; i < invoiceLineCollection.size(); i++) {

                            invoiceLinePO = (PersistenceObject)invoiceLineCollection.get(i);
                            invoiceLinePO.putXXX("__ORACO__Invoice_Id_c" , invoiceId);
                            invoiceLinePO.putXXX("__ORACO__Invoice_c" , invoiceNumber);
                            invLineIds.add((String)invoiceLinePO.get("RecordName"));
                        }

                        super.put("__ORACO__InvoiceLineDSD_cMaster" , invoiceLineCollection);

                        StringBuilder scriptOutcomeMsgs = new StringBuilder();
                        HashSet<Object> dirtyIds = new HashSet<Object>();

                        if (! (raiseBeforeSaveMultiRow(invoiceLineCollection , dirtyIds , "RecordName" ,
                                                       "__ORACO__InvoiceLineDSD_c" , "__ORACO__InvoiceLineDSD_cMaster" ,
                                                       scriptOutcomeMsgs))) {
                            super.commitType("__ORACO__InvoiceLineDSD_cMaster");
                            raiseAfterSaveMultiRow(invoiceLineCollection , dirtyIds , "RecordName" ,
                                                   "__ORACO__InvoiceLineDSD_c" , "__ORACO__InvoiceLineDSD_cMaster" ,
                                                   scriptOutcomeMsgs);
                        }

                        ScriptingUtil.showAlert("Activity" , scriptOutcomeMsgs.toString());

                        this.copySignatureToAttachment(newInvoicePO , "Invoice" , Boolean.FALSE);

                        return invoiceId;
                    }

                } else {
                    // An order without lines returns "false", after every line has already gone
                    // through the inventory update above.
                    CommonLoggingUtils.logSevere(LOG_CLASS , LOG_METHOD ,
                                                 "Could not create invoice. Orderline collection was empty for order " +
                                                 orderId);
                    return "false";
                }
            } else {
                CommonLoggingUtils.logSevere(LOG_CLASS , LOG_METHOD ,
                                             "Could not create invoice. Order collection was empty for order" + orderId);
                return "false";
            }
        } catch (Exception e) {
            // Any runtime failure, including a parse error or a missing row, ends here. Inventory
            // updates that already ran stay in place.
            e.printStackTrace();
            CommonLoggingUtils.logSevere(LOG_CLASS , LOG_METHOD ,
                                         "Could not create invoice. Please check stack trace.");
            return "false";
        }
    }

}
