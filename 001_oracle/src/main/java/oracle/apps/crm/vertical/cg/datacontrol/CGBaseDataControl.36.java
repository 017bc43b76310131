package oracle.apps.crm.vertical.cg.datacontrol;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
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
 * Data control for the consumer goods mobile screens. It builds an invoice and its lines from a
 * shipment, using the base class's fetch, put and commit calls.
 */
public class CGBaseDataControl extends BaseMobileDataControl {

    /**
     * Holds the runtime class, so log entries name the subclass when one is in use.
     */
    private final Class LOG_CLASS = this.getClass();

    /* Field to define access to XliffResourceBundle */
    public final static ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");
    
    /* AppUtilBean declaration */
    private AppUtilBean appUtilBean = new AppUtilBean();

    /**
     * Builds and saves one invoice header and its lines for the shipment whose Id is given.
     * Returns the new invoice Id, or the string "false" when any step fails. prodIdsAndQuantity
     * maps container product Ids to quantities and may be null or empty. Container lines are added
     * only when the account has a price book.
     */
    protected String createInvoiceForShipment(HashMap<String, Integer> prodIdsAndQuantity, String shipmentId) {
        String LOG_METHOD = "createInvoiceForShipment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        PersistenceObject curShipment = null, currentShipmentLine = null;
        PersistenceObject newInvoicePO = null;
        PersistenceObject newInvoiceLinePO = null;
        PersistenceObject priceBookPO = null;
        TypeLibrary tlib = TypeLibrary.getInstance();

        // One empty JSON object seeds every new header and line object created below.
        JSONObject empty = Utility.readJsonFromString("{}");
        String alertMessages = "";
        String fromSource="invoice";
        // This marker is put in page flow scope before any tax work runs, so tax code reading it
        // knows the call came from invoicing.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.fromSourceforTaxCalculation}", fromSource);

        try {

            PersistenceObject curShipmentLine = null;
            PersistenceObject curAccount = null;
            String accountId;
            String prodAssortmentId;
            String curAccountName;
            String legalEntityId = null;
            String priceBookId;
            accountId =
                    (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            ArrayList<String> queryNames5 = new ArrayList<String>();
            // In demo mode the query list stays empty, so the fetch runs with no named query. The
            // same pattern repeats for every fetch below.
            if(!isDemoMode()){
                queryNames5.add("default");
            }
            // The partyId value is placed in page flow scope before the fetch that follows. Keep
            // this order if the named query reads it.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
            this.fetchObjects("OrganizationDetail", queryNames5, 0, 499, "default",
                              TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
            CollectionOfPersistenceObjects accountCollection =
                (CollectionOfPersistenceObjects) super.get("OrganizationDetail");
            // Only the first organization record is used. An empty collection throws here, and the
            // catch block turns that into "false".
            curAccount = (PersistenceObject) accountCollection.get(0);

            prodAssortmentId =
                    (String) curAccount.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
            curAccountName =
                    (String) curAccount.get("OrganizationName");
            priceBookId =
                    (String) curAccount.get("OrganizationDEO___ORACO__PriceBook_Id_c");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.priceBookId}", priceBookId);          
            
            ArrayList<String> queryNames = new ArrayList<String>();
            if(!isDemoMode()){
                queryNames.add("searchByShipmentId");
            }
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", accountId);
            // AccountId and itemKey are set before the shipment fetch. Keep that order if the
            // query reads them.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", shipmentId);
           
            this.fetchObjects("__ORACO__ShipmentDSD_cMaster", queryNames, 0, 499, "default",
                              TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
            CollectionOfPersistenceObjects shipmentCollection =
                (CollectionOfPersistenceObjects) super.get("__ORACO__ShipmentDSD_cMaster");
            if (null == shipmentCollection || shipmentCollection.isEmpty()) {
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                             "Could not create invoice. Shipment collection was empty for shipment " +
                                             shipmentId);
                return "false";
            } else {
                // Only the first shipment record is used.
                curShipment = (PersistenceObject) shipmentCollection.get(0);
                String orderNumber = (String) curShipment.get("__ORACO__OrderNumber_c");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderNumber}", orderNumber);
                // The order number and shipment Id are set here, before the shipment line fetch
                // and the later order fetch, which run with those scope values in place.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.shipmentId}", shipmentId);
                ArrayList<String> queryNames2 = new ArrayList<String>();
                if(!isDemoMode()){
                    queryNames2.add("searchByShipmentId");
                }
                this.fetchObjects("__ORACO__ShipmentLineDSD_cMaster", queryNames2, 0, 499, "default",
                                  TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
                CollectionOfPersistenceObjects shipmentLineCollection =
                    (CollectionOfPersistenceObjects) super.get("__ORACO__ShipmentLineDSD_cMaster");
                if (null == shipmentLineCollection || shipmentLineCollection.isEmpty()) {
                    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                                 "Could not create invoice. Shipmentline collection was empty for shipment " +
                                                 shipmentId);
                    return "false";
                } else {
                    // Van inventory is reduced for every shipment line before the order and order
                    // lines are checked. A later return of "false" leaves these inventory changes
                    // in place.
                    for (int j = 0; j < shipmentLineCollection.size(); j++) {
                        currentShipmentLine = (PersistenceObject) shipmentLineCollection.get(j);
                        // Quantity is stored as a string. A non-numeric value throws
                        // NumberFormatException, and negateExact throws for Integer.MIN_VALUE;
                        // both end in the catch block. For example, quantity "5" is passed as -5.
                        updateVanInventoryCount((String)currentShipmentLine.get("__ORACO__Product_Id_c"),
                                                (String)currentShipmentLine.get("__ORACO__Product_c"),Math.negateExact(Integer.valueOf((String)currentShipmentLine.get("__ORACO__Quantity_c"))),
                                                "__ORACO__SellableQuantity_c",
                                                "ORA_ACO_INVTRANS_DELIVERY", true);
                        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,                                           
                                                    "UpdateVanInventoryCount was successful");
                    }
                    ArrayList<String> queryNames3 = new ArrayList<String>();
                    if(!isDemoMode()){
                        queryNames3.add("searchByOrderNumber");
                    }
                    this.fetchObjects("__ORACO__OrderDSD_cMaster", queryNames3, 0, 499, "default",
                                      TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
                    CollectionOfPersistenceObjects orderCollection =
                        (CollectionOfPersistenceObjects) super.get("__ORACO__OrderDSD_cMaster");
                    if (null == orderCollection || orderCollection.isEmpty()) {
                        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                                     "Could not create invoice. Order collection was empty for shipment " +
                                                     shipmentId);
                        return "false";
                    } else {
                        PersistenceObject orderPO = (PersistenceObject) orderCollection.get(0);
                        String tax1Code = (String) orderPO.get("__ORACO__Tax1Code_c");
                        String tax2Code = (String) orderPO.get("__ORACO__Tax2Code_c");
                        String tax3Code = (String) orderPO.get("__ORACO__Tax3Code_c");
                        String tax4Code = (String) orderPO.get("__ORACO__Tax4Code_c");
                        String tax5Code = (String) orderPO.get("__ORACO__Tax5Code_c");
                        String tax6Code = (String) orderPO.get("__ORACO__Tax6Code_c");
                        String tax7Code = (String) orderPO.get("__ORACO__Tax7Code_c");
                        String tax8Code = (String) orderPO.get("__ORACO__Tax8Code_c");
                        String tax9Code = (String) orderPO.get("__ORACO__Tax9Code_c");
                        String tax10Code = (String) orderPO.get("__ORACO__Tax10Code_c");

                        // Both collections are built in memory and handed to the base class with
                        // put only after every line is built.
                        CollectionOfPersistenceObjects invoiceCollection =
                            new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__InvoiceDSD_cMaster"));

                        CollectionOfPersistenceObjects invoiceLineCollection =
                            new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__InvoiceLineDSD_cMaster"));

                        /* Set Source Record fields */
                        int invSourceSystemNumber = AppUtilBean.generateSourceSystemNumber();
                        String invSourceSystem = AppUtilBean.getSourceSystem();

                        newInvoicePO =
                                new PersistenceObject(tlib.getTypeDefinition("__ORACO__InvoiceDSD_cMaster"),
                                                      empty, true);
                        // Flagged as new so the later commit treats it as an insert.
                        newInvoicePO.setNewObject(true);
                        newInvoicePO.putXXX("__ORACO__Account_Id_c", accountId);
                        newInvoicePO.putXXX("__ORACO__Account_c", curAccountName);
                        newInvoicePO.putXXX("LastUpdateDate",
                                            DateTimeUtil.dateToString(new Date()));
                        newInvoicePO.putXXX("__ORACO__InvoiceSSN_c", invSourceSystemNumber);
                        newInvoicePO.putXXX("__ORACO__InvoiceSS_c", invSourceSystem);
                        // The short record name is derived from the source system number just
                        // stored on the header, so that number must be set before this line.
                        newInvoicePO.putXXX("RecordName",
                                            AppUtilBean.generateShortRecordName(newInvoicePO.get("__ORACO__InvoiceSSN_c"),
                                                                                1));
                        newInvoicePO.putXXX("__ORACO__InvoiceDate_c",
                                            DateTimeUtil.dateToString(new Date()));
                        newInvoicePO.putXXX("__ORACO__Order_Id_c", orderPO.get("Id"));
                        newInvoicePO.putXXX("CurrencyCode", orderPO.get("CurrencyCode"));
                        newInvoicePO.putXXX("__ORACO__Order_c", curShipment.get("__ORACO__OrderNumber_c"));
                        newInvoicePO.putXXX("__ORACO__OrderNumber_c", curShipment.get("__ORACO__OrderNumber_c"));
                        newInvoicePO.putXXX("__ORACO__Shipment_Id_c", curShipment.get("Id"));
                        newInvoicePO.putXXX("__ORACO__Shipment_c", curShipment.get("RecordName"));
                        newInvoicePO.putXXX("__ORACO__OrderRN_c", orderPO.get("__ORACO__OrderRN_c"));
                        newInvoicePO.putXXX("__ORACO__OrderSS_c", orderPO.get("__ORACO__OrderSS_c"));
                        newInvoicePO.putXXX("__ORACO__OrderSSN_c", orderPO.get("__ORACO__OrderSSN_c"));
                        newInvoicePO.putXXX("__ORACO__ShipmentSS_c",
                                            curShipment.get("__ORACO__ShipmentSS_c"));
                        newInvoicePO.putXXX("__ORACO__ShipmentSSN_c",
                                            curShipment.get("__ORACO__ShipmentSSN_c"));
                        // The order's tax codes are only a default. When a price book is found,
                        // they are overwritten from the price book below.
                        newInvoicePO.putXXX("__ORACO__Tax1Code_c", tax1Code);
                        newInvoicePO.putXXX("__ORACO__Tax2Code_c", tax2Code);
                        newInvoicePO.putXXX("__ORACO__Tax3Code_c", tax3Code);
                        newInvoicePO.putXXX("__ORACO__Tax4Code_c", tax4Code);
                        newInvoicePO.putXXX("__ORACO__Tax5Code_c", tax5Code);
                        newInvoicePO.putXXX("__ORACO__Tax6Code_c", tax6Code);
                        newInvoicePO.putXXX("__ORACO__Tax7Code_c", tax7Code);
                        newInvoicePO.putXXX("__ORACO__Tax8Code_c", tax8Code);
                        newInvoicePO.putXXX("__ORACO__Tax9Code_c", tax9Code);
                        newInvoicePO.putXXX("__ORACO__Tax10Code_c", tax10Code);

                        CollectionOfPersistenceObjects priceBookCollection = null;
                        // A null price book Id throws here and is caught, returning "false". An
                        // empty Id skips the price book fetch and leads to the no-price-book
                        // branch.
                        if (!priceBookId.isEmpty()) {
                            ArrayList<String> queryNames4 = new ArrayList<String>();
                            if(!isDemoMode()){
                                queryNames4.add("searchByPriceBookId");
                            }
                            this.fetchObjects("priceBookHeadersMaster", queryNames4, 0, 499, "default",
                                              TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
                            priceBookCollection =
                                    (CollectionOfPersistenceObjects) super.get("priceBookHeadersMaster");
                            // An empty result is only logged, and processing falls through to the
                            // branch without a price book.
                            if (CommonUtilBean.isEmpty(priceBookCollection)) {
                                CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                                           "Pricebook collection was empty for account " +
                                                           accountId + " for shipment " +
                                                           shipmentId);
                            }
                        }

                        BigDecimal subTotal = BigDecimal.ZERO;
                        BigDecimal finalTotal = BigDecimal.ZERO;
                        BigDecimal tax1Total = BigDecimal.ZERO;
                        BigDecimal tax2Total = BigDecimal.ZERO;
                        BigDecimal totalDiscountAmount = BigDecimal.ZERO;
                        // After the loop this holds the tax rule read for the last priced line,
                        // and that value decides whether OPA tax calculation runs.
                        String taxRule = null;

                        // With a price book, lines are priced against its items. Without one, the
                        // else branch copies prices from the order lines.
                        if (null != priceBookCollection && priceBookCollection.size() > 0) {
                            PersistenceObject orderLinePO;

                            String orderLineNumber = "";
                            // Line numbers start at 1 and keep counting into the container lines
                            // added after the shipment lines.
                            int lineNumber = 1;
                            priceBookPO = (PersistenceObject) priceBookCollection.get(0);
                            // Price book tax codes replace the order tax codes already set on the
                            // header.
                            newInvoicePO.putXXX("__ORACO__Tax1Code_c",
                                                priceBookPO.get("__ORACO__Tax1Code_c"));
                            newInvoicePO.putXXX("__ORACO__Tax2Code_c",
                                                priceBookPO.get("__ORACO__Tax2Code_c"));
                            newInvoicePO.putXXX("__ORACO__Tax3Code_c",
                                                priceBookPO.get("__ORACO__Tax3Code_c"));
                            newInvoicePO.putXXX("__ORACO__Tax4Code_c",
                                                priceBookPO.get("__ORACO__Tax4Code_c"));
                            newInvoicePO.putXXX("__ORACO__Tax5Code_c",
                                                priceBookPO.get("__ORACO__Tax5Code_c"));
                            newInvoicePO.putXXX("__ORACO__Tax6Code_c",
                                                priceBookPO.get("__ORACO__Tax6Code_c"));
                            newInvoicePO.putXXX("__ORACO__Tax7Code_c",
                                                priceBookPO.get("__ORACO__Tax7Code_c"));
                            newInvoicePO.putXXX("__ORACO__Tax8Code_c",
                                                priceBookPO.get("__ORACO__Tax8Code_c"));
                            newInvoicePO.putXXX("__ORACO__Tax9Code_c",
                                                priceBookPO.get("__ORACO__Tax9Code_c"));
                            newInvoicePO.putXXX("__ORACO__Tax10Code_c",
                                                priceBookPO.get("__ORACO__Tax10Code_c"));

                            for (PersistenceObject mshipmentLine : shipmentLineCollection) {
                                BigDecimal listPrice = BigDecimal.ZERO;
                                BigDecimal discountedPriceBD = BigDecimal.ZERO;
                                BigDecimal sellingPrice = BigDecimal.ZERO;
                                BigDecimal subTotalInvLine = BigDecimal.ZERO;
                                BigDecimal mTotalPrice = BigDecimal.ZERO;
                                BigDecimal mDiscountBD = BigDecimal.ZERO;
                                BigDecimal mTotalDiscount = BigDecimal.ZERO;
                                BigDecimal taxPrice = BigDecimal.ZERO;

                                String sku = null;

                                Integer quantity =
                                    Integer.valueOf((String) mshipmentLine.get("__ORACO__Quantity_c"));
                                // Zero or negative quantities are only logged. The line is still
                                // invoiced.
                                if (quantity <= 0) {
                                    CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,                                                              
                                                               "Quantity is equal to zero for Shipmentline " +
                                                               mshipmentLine.get("Id"));
                                }
                                    orderLineNumber =
                                            (String) mshipmentLine.get("__ORACO__OrderLineNumber_c");
                                    // The order line number goes into page flow scope before the
                                    // order line fetch, once per shipment line.
                                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderLineNumber}",
                                                                  orderLineNumber);
                                    // A shipment line without an order line number aborts the
                                    // whole invoice. Nothing is saved, but van inventory has
                                    // already been adjusted.
                                    if (null == orderLineNumber || orderLineNumber.isEmpty()) {
                                        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                                                     "Could not create invoice. Order collection was empty for shipment " +
                                                                     shipmentId);
                                        return "false";
                                    } else {
                                        ArrayList<String> queryNames6 = new ArrayList<String>();
                                        if(!isDemoMode()){
                                            queryNames6.add("orderLineNumber");
                                        }                                        
                                        this.fetchObjects("__ORACO__OrderLineDSD_cMaster", queryNames6, 0, 499,
                                                          "default",
                                                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
                                        CollectionOfPersistenceObjects orderLineCollection =
                                            (CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cMaster");
                                        if (null == orderLineCollection ||
                                            orderLineCollection.isEmpty()) {
                                            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                                                         "Could not create invoice. Orderline collection was empty for shipment " +
                                                                         shipmentId);
                                            return "false";
                                        } else {
                                            // Only the first matching order line is used.
                                            orderLinePO =
                                                    (PersistenceObject) orderLineCollection.get(0);
                                            String listPriceStr =
                                                (String) orderLinePO.get("__ORACO__UnitPrice_c");
                                            listPrice = new BigDecimal(listPriceStr);

                                            String mDiscount =
                                                (String) orderLinePO.get("__ORACO__Discount_c");
                                            String mDiscountedPrice =
                                                (String) orderLinePO.get("__ORACO__DiscountedPrice_c");
                                            // A null or non-numeric discounted price throws here,
                                            // and the catch returns "false".
                                            discountedPriceBD = new BigDecimal(mDiscountedPrice);
                                            // Tax is based on the lower of discounted price and
                                            // unit price. When the two are equal, the unit price
                                            // is used.
                                            if (discountedPriceBD.compareTo(listPrice) < 0){
                                                String taxPriceStr =
                                                    (String) orderLinePO.get("__ORACO__DiscountedPrice_c");
                                                 taxPrice = new BigDecimal(taxPriceStr);
                                            }
                                            else{
                                                String taxPriceStr =
                                                    (String) orderLinePO.get("__ORACO__UnitPrice_c");
                                                 taxPrice = new BigDecimal(taxPriceStr);
                                            }
                                            // List total for the line, for example 10 × 3 = 30.
                                            mTotalPrice =
                                                    listPrice.multiply(new BigDecimal(quantity));

                                            if (!StringUtils.isEmpty(mDiscount)) {
                                                // The discount is stored as a fraction. For example,
                                                // "0.15" becomes 15.00, which is stripped to 15.
                                                mDiscountBD =
                                                        new BigDecimal(mDiscount).multiply(BigDecimal.valueOf(100));
                                                // Discount on the list total. For example, 30 × 0.15
                                                // = 4.5, which gives a line subtotal of 25.5.
                                                mTotalDiscount =
                                                        mTotalPrice.multiply(new BigDecimal(mDiscount));
                                            }
                                            mTotalPrice.setScale(2, RoundingMode.HALF_UP);
                                            mDiscountBD =
                                                    mDiscountBD.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
                                            mTotalDiscount.setScale(2, RoundingMode.HALF_UP);
                                            subTotalInvLine = mTotalPrice.subtract(mTotalDiscount);
                                            // The selling price is always the order line's
                                            // discounted price, whatever the tax-price comparison
                                            // chose.
                                            sellingPrice = new BigDecimal(mDiscountedPrice);

                                            newInvoiceLinePO =
                                                    new PersistenceObject(tlib.getTypeDefinition("__ORACO__InvoiceLineDSD_cMaster"),
                                                                          empty, true);
                                            newInvoiceLinePO.setNewObject(true);


                                            String shipmentLineProdId =
                                                (String) mshipmentLine.get("__ORACO__Product_Id_c");
                                            PersistenceObject mpriceBookItem = null;

                                            mpriceBookItem =
                                                    fetchPriceBookItem(curAccount, shipmentLineProdId);
                                            // When a price book item exists, the line subtotal is
                                            // recomputed as discounted price × quantity and added
                                            // to the invoice subtotal. Otherwise the
                                            // list-minus-discount value stays on the line but is
                                            // not counted in the header subtotal.
                                            if (null != mpriceBookItem &&
                                                !mpriceBookItem.isEmpty()) {
                                                sku =
                                                        getSKUFromProdAssortment(shipmentLineProdId, prodAssortmentId);
                                                subTotalInvLine =
                                                        sellingPrice.multiply(new BigDecimal(quantity));
                                                subTotal = subTotal.add(subTotalInvLine);

                                                // An empty tax rule means per-line tax is computed
                                                // here. A non-empty rule defers tax to the OPA call
                                                // after the collections are stored.
                                                taxRule = (String) priceBookPO.get("__ORACO__TaxRule_c");
                                                if(StringUtils.isEmpty(taxRule))
                                                {
                                                    // This call receives the header as well as the line,
                                                    // so per-line tax can also update header values.
                                                    addTaxForInvoiceLines(mpriceBookItem,priceBookPO,newInvoicePO,newInvoiceLinePO,taxPrice,subTotalInvLine,quantity);
                                                }
                                            } else {
                                                CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                                                           "Pricebook item was not found for Shipment line " +
                                                                           mshipmentLine.get("Id") +
                                                                           " with Product Id " +
                                                                           shipmentLineProdId);
                                            }
                                            listPrice.setScale(2, RoundingMode.HALF_UP);
                                            sellingPrice.setScale(2, RoundingMode.HALF_UP);
                                            subTotalInvLine.setScale(2, RoundingMode.HALF_UP);

                                            /* For Source System Fields */
                                            newInvoiceLinePO.putXXX("__ORACO__InvoiceLineSSN_c",
                                                                    invSourceSystemNumber);
                                            newInvoiceLinePO.putXXX("__ORACO__InvoiceLineSS_c",
                                                                    invSourceSystem);
                                            // Each line gets its own generated record name. These
                                            // names later identify rows in the multi-row save
                                            // events.
                                            newInvoiceLinePO.putXXX("RecordName",
                                                                    AppUtilBean.generateRecordName());

                                            newInvoiceLinePO.putXXX("__ORACO__InvoiceLineLN_c",
                                                                    lineNumber++);
                                            newInvoiceLinePO.putXXX("CurrencyCode",
                                                                    orderLinePO.get("CurrencyCode"));
                                            newInvoiceLinePO.putXXX("__ORACO__Tax1Code_c",
                                                                    priceBookPO.get("__ORACO__Tax1Code_c"));
                                            newInvoiceLinePO.putXXX("__ORACO__Tax2Code_c",
                                                                    priceBookPO.get("__ORACO__Tax2Code_c"));
                                            newInvoiceLinePO.putXXX("__ORACO__Tax3Code_c",
                                                                    priceBookPO.get("__ORACO__Tax3Code_c"));
                                            newInvoiceLinePO.putXXX("__ORACO__Tax4Code_c",
                                                                    priceBookPO.get("__ORACO__Tax4Code_c"));
                                            newInvoiceLinePO.putXXX("__ORACO__Tax5Code_c",
                                                                    priceBookPO.get("__ORACO__Tax5Code_c"));
                                            newInvoiceLinePO.putXXX("__ORACO__Tax6Code_c",
                                                                    priceBookPO.get("__ORACO__Tax6Code_c"));
                                            newInvoiceLinePO.putXXX("__ORACO__Tax7Code_c",
                                                                    priceBookPO.get("__ORACO__Tax7Code_c"));
                                            newInvoiceLinePO.putXXX("__ORACO__Tax8Code_c",
                                                                    priceBookPO.get("__ORACO__Tax8Code_c"));
                                            newInvoiceLinePO.putXXX("__ORACO__Tax9Code_c",
                                                                    priceBookPO.get("__ORACO__Tax9Code_c"));
                                            newInvoiceLinePO.putXXX("__ORACO__Tax10Code_c",
                                                                    priceBookPO.get("__ORACO__Tax10Code_c"));

                                            // stripTrailingZeros followed by toPlainString avoids
                                            // exponent form. For example, 100.00 strips to 1E+2,
                                            // and toPlainString writes "100"; 25.50 becomes
                                            // "25.5".
                                            newInvoiceLinePO.putXXX("__ORACO__Subtotal_c",
                                                                    subTotalInvLine.stripTrailingZeros().toPlainString());
                                            newInvoiceLinePO.putXXX("__ORACO__ListPrice_c",
                                                                    listPrice.stripTrailingZeros().toPlainString());
                                            newInvoiceLinePO.putXXX("__ORACO__Price_c",
                                                                    sellingPrice.stripTrailingZeros().toPlainString());
                                            newInvoiceLinePO.putXXX("__ORACO__SKU_c", sku);
                                            newInvoiceLinePO.putXXX("__ORACO__UOM_c",
                                                                    mshipmentLine.get("__ORACO__UOM_c"));
                                            newInvoiceLinePO.putXXX("__ORACO__ShipmentLine_Id_c",
                                                                    mshipmentLine.get("Id"));
                                            newInvoiceLinePO.putXXX("__ORACO__ShipmentLine_c",
                                                                    mshipmentLine.get("RecordName"));
                                            newInvoiceLinePO.putXXX("__ORACO__ShipmentLineSS_c",
                                                                    mshipmentLine.get("__ORACO__ShipmentLineSS_c"));
                                            newInvoiceLinePO.putXXX("__ORACO__ShipmentLineSSN_c",
                                                                    mshipmentLine.get("__ORACO__ShipmentLineSSN_c"));
                                            newInvoiceLinePO.putXXX("__ORACO__ShipmentLineLN_c",
                                                                    mshipmentLine.get("__ORACO__ShipmentLineLN_c"));
                                            newInvoiceLinePO.putXXX("__ORACO__Product_Id_c",
                                                                    mshipmentLine.get("__ORACO__Product_Id_c"));
                                            newInvoiceLinePO.putXXX("__ORACO__Product_c",
                                                                    mshipmentLine.get("__ORACO__Product_c"));
                                            newInvoiceLinePO.putXXX("__ORACO__Quantity_c",
                                                                    mshipmentLine.get("__ORACO__Quantity_c"));
                                            newInvoiceLinePO.putXXX("__ORACO__OrderLine_Id_c",
                                                                    orderLinePO.get("Id"));
                                            newInvoiceLinePO.putXXX("__ORACO__OrderLine_c",
                                                                    orderLinePO.get("Id"));
                                            newInvoiceLinePO.putXXX("__ORACO__OrderLineNumber_c",
                                                                    orderLineNumber);
                                            newInvoiceLinePO.putXXX("__ORACO__OrderLineLN_c",
                                                                    orderLinePO.get("__ORACO__OrderLineLN_c"));
                                            newInvoiceLinePO.putXXX("__ORACO__OrderLineRN_c",
                                                                    orderLinePO.get("__ORACO__OrderLineRN_c"));
                                            newInvoiceLinePO.putXXX("__ORACO__OrderLineSS_c",
                                                                    orderLinePO.get("__ORACO__OrderLineSS_c"));
                                            newInvoiceLinePO.putXXX("__ORACO__OrderLineSSN_c",
                                                                    orderLinePO.get("__ORACO__OrderLineSSN_c"));
                                            newInvoiceLinePO.putXXX("__ORACO__DiscountAmount_c",
                                                                    orderLinePO.get("__ORACO__TotalDiscount_c"));

                                            // The header discount sums each order line's total
                                            // discount. A null value throws and ends in the catch
                                            // block.
                                            totalDiscountAmount =
                                                    totalDiscountAmount.add(new BigDecimal((String) orderLinePO.get("__ORACO__TotalDiscount_c")));
                                            invoiceLineCollection.add(newInvoiceLinePO);
                                        }
                                    }
                            } //Shipmentline for loop
                            // Product id and quantity added.
                            if (null != prodIdsAndQuantity && !prodIdsAndQuantity.isEmpty()) {

                                for (Map.Entry<String, Integer> entry : prodIdsAndQuantity.entrySet()) {

                                    BigDecimal listPrice = BigDecimal.ZERO;
                                    BigDecimal subTotalInvLine = BigDecimal.ZERO;

                                    String sku = null, uom = null;
                                    Integer quantity = entry.getValue();
                                    String containerProdId = entry.getKey();

                                    // A zero container quantity aborts the whole invoice with
                                    // "false". A null value throws on equals and is caught.
                                    // Negative quantities pass through.
                                    if (quantity.equals(0)) {
                                        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                                                   "Quantity is equal to zero for Container " +
                                                                   containerProdId);
                                        return "false";
                                    } else {
                                        String containerProdName = null;
                                        ArrayList<String> queryNames4 = new ArrayList<String>();
                                        queryNames4.add("default");
                                        // The product Id is set in page flow scope before the
                                        // product fetch. This fetch always uses the "default"
                                        // query, even in demo mode.
                                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryItemId}",
                                                                      containerProdId);
                                        this.fetchObjects("productsMaster", queryNames4, 0, 499,
                                                          "default",
                                                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
                                        CollectionOfPersistenceObjects productCollection =
                                            (CollectionOfPersistenceObjects) super.get("productsMaster");
                                        if (!CommonUtilBean.isEmpty(productCollection)) {
                                            for (PersistenceObject prodCollectionPO :
                                                 productCollection) {
                                                // The name comes from the last product with a
                                                // matching InventoryItemId, or stays null when none
                                                // matches.
                                                if (prodCollectionPO.get("InventoryItemId").equals(containerProdId))
                                                    containerProdName = (String)prodCollectionPO.get("Name");
                                            }
                                        }
                                        String listPriceStr =
                                            getListPriceFromPricebook(accountId, containerProdId);
                                        // A missing or empty list price leaves the container
                                        // priced at zero.
                                        if (null != listPriceStr && !listPriceStr.isEmpty()) {
                                            listPrice = new BigDecimal(listPriceStr);
                                        }

                                        subTotalInvLine =
                                                listPrice.multiply(new BigDecimal(quantity));

                                        newInvoiceLinePO =
                                                new PersistenceObject(tlib.getTypeDefinition("__ORACO__InvoiceLineDSD_cMaster"),
                                                                      empty, true);
                                        newInvoiceLinePO.setNewObject(true);

                                        PersistenceObject mpriceBookItem = null;

                                        mpriceBookItem =
                                                fetchPriceBookItem(curAccount, containerProdId);
                                        // The subtotal is counted only when a price book item
                                        // exists for the container.
                                        if (null != mpriceBookItem && !mpriceBookItem.isEmpty()) {
                                            sku =
                                                    getSKUFromProdAssortment(containerProdId, prodAssortmentId);
                                            uom =
                                                    getUOMFromProdAssortment(containerProdId);
                                            legalEntityId =
                                                    getLegalEntityFromProdAssortment(containerProdId);
                                            subTotal = subTotal.add(subTotalInvLine);
                                            
                                            taxRule = (String) priceBookPO.get("__ORACO__TaxRule_c");
                                            if(StringUtils.isEmpty(taxRule))
                                            {
                                                addTaxForInvoiceLines(mpriceBookItem,priceBookPO,newInvoicePO,newInvoiceLinePO,listPrice,subTotalInvLine,quantity);
                                            }
                                        } else {
                                            CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                                                       "Pricebook item was not found for Container with Product Id " +
                                                                       containerProdId);
                                        }

                                        listPrice.setScale(2, RoundingMode.HALF_UP);
                                        subTotalInvLine.setScale(2, RoundingMode.HALF_UP);


                                        newInvoiceLinePO.putXXX("__ORACO__InvoiceLineSSN_c",
                                                                invSourceSystemNumber);
                                        newInvoiceLinePO.putXXX("__ORACO__InvoiceLineSS_c",
                                                                invSourceSystem);
                                        newInvoiceLinePO.putXXX("RecordName",
                                                                AppUtilBean.generateRecordName());
                                        newInvoiceLinePO.putXXX("__ORACO__InvoiceLineLN_c",
                                                                lineNumber++);
                                        // Container lines take their currency from the price book,
                                        // while shipment lines take it from the order line.
                                        newInvoiceLinePO.putXXX("CurrencyCode",
                                                                priceBookPO.get("CurrencyCode"));
                                        newInvoiceLinePO.putXXX("__ORACO__Tax1Code_c",
                                                                priceBookPO.get("__ORACO__Tax1Code_c"));
                                        newInvoiceLinePO.putXXX("__ORACO__Tax2Code_c",
                                                                priceBookPO.get("__ORACO__Tax2Code_c"));
                                        newInvoiceLinePO.putXXX("__ORACO__Tax3Code_c",
                                                                priceBookPO.get("__ORACO__Tax3Code_c"));
                                        newInvoiceLinePO.putXXX("__ORACO__Tax4Code_c",
                                                                priceBookPO.get("__ORACO__Tax4Code_c"));
                                        newInvoiceLinePO.putXXX("__ORACO__Tax5Code_c",
                                                                priceBookPO.get("__ORACO__Tax5Code_c"));
                                        newInvoiceLinePO.putXXX("__ORACO__Tax6Code_c",
                                                                priceBookPO.get("__ORACO__Tax6Code_c"));
                                        newInvoiceLinePO.putXXX("__ORACO__Tax7Code_c",
                                                                priceBookPO.get("__ORACO__Tax7Code_c"));
                                        newInvoiceLinePO.putXXX("__ORACO__Tax8Code_c",
                                                                priceBookPO.get("__ORACO__Tax8Code_c"));
                                        newInvoiceLinePO.putXXX("__ORACO__Tax9Code_c",
                                                                priceBookPO.get("__ORACO__Tax9Code_c"));
                                        newInvoiceLinePO.putXXX("__ORACO__Tax10Code_c",
                                                                priceBookPO.get("__ORACO__Tax10Code_c"));

                                        newInvoiceLinePO.putXXX("__ORACO__Subtotal_c",
                                                                subTotalInvLine.stripTrailingZeros().toPlainString());
                                        newInvoiceLinePO.putXXX("__ORACO__ListPrice_c",
                                                                listPrice.stripTrailingZeros().toPlainString());
                                        // Container lines have no discount, so price and list
                                        // price are the same value.
                                        newInvoiceLinePO.putXXX("__ORACO__Price_c",
                                                                listPrice.stripTrailingZeros().toPlainString());
                                        newInvoiceLinePO.putXXX("__ORACO__UOM_c", uom);
                                        newInvoiceLinePO.putXXX("__ORACO__SKU_c", sku);
                                        newInvoiceLinePO.putXXX("__ORACO__Product_Id_c",
                                                                containerProdId);
                                        newInvoiceLinePO.putXXX("__ORACO__Product_c",
                                                                containerProdName);
                                        newInvoiceLinePO.putXXX("__ORACO__Quantity_c",
                                                                quantity);


                                        invoiceLineCollection.add(newInvoiceLinePO);
                                    }
                                }
                         

                            }
                            subTotal.setScale(2, RoundingMode.HALF_UP);
                            finalTotal.setScale(2, RoundingMode.HALF_UP);
                            tax1Total.setScale(2, RoundingMode.HALF_UP);
                            tax2Total.setScale(2, RoundingMode.HALF_UP);
                            totalDiscountAmount.setScale(2, RoundingMode.HALF_UP);
                            newInvoicePO.putXXX("__ORACO__SubtotalAmount_c",
                                                subTotal.stripTrailingZeros().toPlainString());
                            newInvoicePO.putXXX("__ORACO__Discount_c",
                                                totalDiscountAmount.stripTrailingZeros().toPlainString());
                            // The legal entity always comes from the shipment.
                            newInvoicePO.putXXX("__ORACO__LegalEntity_Id_c",
                                                curShipment.get("__ORACO__LegalEntity_Id_c"));
                            newInvoicePO.putXXX("__ORACO__LegalEntity_c",
                                                curShipment.get("__ORACO__LegalEntity_c"));
                            // The header must sit at index 0, because the save events below
                            // address row 0.
                            invoiceCollection.add(0, newInvoicePO);
                            
                            // Both collections are stored before OPA runs so the tax step can work
                            // on them.
                            super.put("__ORACO__InvoiceDSD_cMaster", invoiceCollection);
                            super.put("__ORACO__InvoiceLineDSD_cMaster", invoiceLineCollection);
                            String recordName = (String) newInvoicePO.get("RecordName");

                            // OPA runs only for a non-empty tax rule, and only after the header
                            // record name exists, since that name is passed in.
                            if(!StringUtils.isEmpty(taxRule))
                            {
                                populateInputOPABufferforInv(priceBookPO,curAccount,invoiceLineCollection,recordName);
                                calculateTaxUsingOPA();
                            }
                          
                            boolean before = false;
                            StringBuilder scriptOutcomeMsges = new StringBuilder();
                            // When the before-save event returns true, the header commit is
                            // skipped. "false" is returned only if there are messages to show;
                            // otherwise processing goes on to the lines.
                            if (!raiseBeforeSaveEvent("__ORACO__InvoiceDSD_c", "__ORACO__InvoiceDSD_cMaster", 0,
                                                      scriptOutcomeMsges)) {
                                super.commitType("__ORACO__InvoiceDSD_cMaster");
                                raiseAfterSaveEvent("__ORACO__InvoiceDSD_c", "__ORACO__InvoiceDSD_cMaster", 0,
                                                    scriptOutcomeMsges);
                            } else {
                                before = true;
                            }
                            // alertMessages is always empty in this method, so only script
                            // messages trigger this alert.
                            if (null != alertMessages &&
                                (!alertMessages.isEmpty() || scriptOutcomeMsges.length() > 0)) {
                                String messages = scriptOutcomeMsges.toString();
                                messages = alertMessages + messages;
                                ScriptingUtil.showAlert("Activity", messages);
                                if (before) {
                                    return "false";
                                }
                            }
                            //Save Invoice lines

                            newInvoicePO =
                                    (PersistenceObject) invoiceCollection.get(0);
                            String invoiceId = (String) newInvoicePO.get("Id");
                            String invoiceNumber =
                                (String) newInvoicePO.get("RecordName");
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.invoiceId}",
                                                          invoiceId);
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.invRecordName}",
                                                          invoiceNumber);

                            PersistenceObject invoiceLinePO = null;
                            ArrayList<String> invLineIds = new ArrayList<String>();
                            // Every line is linked to the header before the line commit.
                            // Reordering this after the commit would save lines with no parent.
                            for (int i = 0; i < invoiceLineCollection.size(); i++) {
                                invoiceLinePO =
                                        (PersistenceObject) invoiceLineCollection.get(i);
                                invoiceLinePO.putXXX("__ORACO__Invoice_Id_c", invoiceId);
                                invoiceLinePO.putXXX("__ORACO__Invoice_c", invoiceNumber);
                                invLineIds.add((String) invoiceLinePO.get("RecordName"));
                            }

                            // The collection is stored again so the commit sees the parent links
                            // just set.
                            super.put("__ORACO__InvoiceLineDSD_cMaster", invoiceLineCollection);
                            StringBuilder scriptOutcomeMsgs = new StringBuilder();
                            HashSet<Object> dirtyIds = new HashSet<Object>();
                            // dirtyIds is filled by the before-save event and handed to the
                            // after-save event, keyed by RecordName.
                            if (!raiseBeforeSaveMultiRow(invoiceLineCollection, dirtyIds,
                                                         "RecordName", "__ORACO__InvoiceLineDSD_c",
                                                         "__ORACO__InvoiceLineDSD_cMaster",
                                                         scriptOutcomeMsgs)) {
                                super.commitType("__ORACO__InvoiceLineDSD_cMaster");
                                raiseAfterSaveMultiRow(invoiceLineCollection, dirtyIds,
                                                       "RecordName", "__ORACO__InvoiceLineDSD_c",
                                                       "__ORACO__InvoiceLineDSD_cMaster", scriptOutcomeMsgs);
                            }
                            // The alert is shown even when the message text is empty.
                            ScriptingUtil.showAlert("Activity", scriptOutcomeMsgs.toString());
                            // The signature is copied only after both commits.
                            copySignatureToAttachment(newInvoicePO, "Invoice", false);
                            return invoiceId;
                        } else { //no PriceBook
                            String orderLineNumber = "";
                            BigDecimal listPrice = BigDecimal.ZERO;
                            BigDecimal sellingPrice = BigDecimal.ZERO;
                            BigDecimal subTotalInvLine = BigDecimal.ZERO;
                            BigDecimal discountInvLine = BigDecimal.ZERO;
                            BigDecimal mDiscountBD =  BigDecimal.ZERO;
                            BigDecimal mTotalDiscountBD = BigDecimal.ZERO;
                            PersistenceObject orderLinePO = null;
                            int lineNumber = 1;
                            for (PersistenceObject mshipmentLine :
                                 shipmentLineCollection) {
                                Integer quantity =
                                Integer.valueOf((String) mshipmentLine.get("__ORACO__Quantity_c"));
                                // Zero or negative quantities are only logged here as well.
                                if (quantity <= 0) {
                                    CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,                                                           
                                                           "Quantity is equal to zero for Shipmentline " +
                                                           mshipmentLine.get("Id"));
                                } 
                                // Unlike the price book branch, a null or empty order line number
                                // is not rejected before the fetch.
                                orderLineNumber =
                                        (String) mshipmentLine.get("__ORACO__OrderLineNumber_c");
                                AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderLineNumber}",
                                                              orderLineNumber);
                                ArrayList<String> queryNames6 = new ArrayList<String>();
                                if(!isDemoMode()){
                                    queryNames6.add("orderLineNumber");
                                }
                                this.fetchObjects("__ORACO__OrderLineDSD_cMaster", queryNames6, 0, 499, "default",
                                                  TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
                                CollectionOfPersistenceObjects orderLineCollection =
                                    (CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cMaster");
                                if (null == orderLineCollection ||
                                    orderLineCollection.isEmpty()) {
                                    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                                                 "Could not create invoice. Orderline collection was empty for shipment " +
                                                                 shipmentId);
                                    return "false";
                                } else {
                                    orderLinePO =
                                            (PersistenceObject) orderLineCollection.get(0);
                                    String discount = (String)orderLinePO.get("__ORACO__Discount_c");
                                    // A null discount throws, and the catch returns "false".
                                    mDiscountBD = new BigDecimal(discount);
                                    mDiscountBD = mDiscountBD.stripTrailingZeros();
                                    String totalDiscount = (String)orderLinePO.get("__ORACO__TotalDiscount_c");
                                    mTotalDiscountBD = new BigDecimal(totalDiscount);
                                    listPrice = new BigDecimal((String)orderLinePO.get("__ORACO__UnitPrice_c"));
                                    String discountedPrice = (String)orderLinePO.get("__ORACO__DiscountedPrice_c");
                                    // Given the parse two lines above, a null total discount would
                                    // already have thrown before this check.
                                    if (null != totalDiscount) {
                                        discountInvLine = new BigDecimal(totalDiscount);
                                    }     
                                    newInvoiceLinePO =
                                            new PersistenceObject(tlib.getTypeDefinition("__ORACO__InvoiceLineDSD_cMaster"),
                                                                  empty, true);
                                    newInvoiceLinePO.setNewObject(true);

                                    String shipmentLineProdId =
                                        (String) mshipmentLine.get("__ORACO__Product_Id_c");


                                    // The selling price is the discounted price, so the line
                                    // subtotal already includes the discount. For example, 8.5 × 3
                                    // = 25.5.
                                    sellingPrice = new BigDecimal(discountedPrice);
                                    subTotalInvLine =
                                            sellingPrice.multiply(new BigDecimal(quantity));
                                    subTotal = subTotal.add(subTotalInvLine);
                                    listPrice.setScale(2, RoundingMode.HALF_UP);
                                    sellingPrice.setScale(2, RoundingMode.HALF_UP);
                                    subTotalInvLine.setScale(2, RoundingMode.HALF_UP);
                                    discountInvLine.setScale(2, RoundingMode.HALF_UP);
                                    mDiscountBD.setScale(2, RoundingMode.HALF_UP);
                                    mTotalDiscountBD.setScale(2, RoundingMode.HALF_UP);


                                    newInvoiceLinePO.putXXX("__ORACO__InvoiceLineSSN_c",
                                                            invSourceSystemNumber);
                                    newInvoiceLinePO.putXXX("__ORACO__InvoiceLineSS_c",
                                                            invSourceSystem);
                                    newInvoiceLinePO.putXXX("RecordName",
                                                            AppUtilBean.generateRecordName());
                                    newInvoiceLinePO.putXXX("__ORACO__InvoiceLineLN_c", lineNumber++);
                                    newInvoiceLinePO.putXXX("CurrencyCode",
                                                            orderLinePO.get("CurrencyCode"));
                                    newInvoiceLinePO.putXXX("__ORACO__Subtotal_c",
                                                            subTotalInvLine.stripTrailingZeros().toPlainString());
                                    // In this branch the line total equals the subtotal, because
                                    // no tax is added.
                                    newInvoiceLinePO.putXXX("__ORACO__Total_c", subTotalInvLine.stripTrailingZeros().toPlainString());
                                    newInvoiceLinePO.putXXX("__ORACO__ListPrice_c",
                                                            listPrice.stripTrailingZeros().toPlainString());
                                    newInvoiceLinePO.putXXX("__ORACO__Price_c",
                                                            sellingPrice.stripTrailingZeros().toPlainString());
                                    newInvoiceLinePO.putXXX("__ORACO__UOM_c",
                                                            mshipmentLine.get("__ORACO__UOM_c"));
                                    newInvoiceLinePO.putXXX("__ORACO__ShipmentLine_Id_c",
                                                            mshipmentLine.get("Id"));
                                    newInvoiceLinePO.putXXX("__ORACO__ShipmentLine_c",
                                                            mshipmentLine.get("RecordName"));
                                    newInvoiceLinePO.putXXX("__ORACO__ShipmentLineSS_c",
                                                            mshipmentLine.get("__ORACO__ShipmentLineSS_c"));
                                    newInvoiceLinePO.putXXX("__ORACO__ShipmentLineSSN_c",
                                                            mshipmentLine.get("__ORACO__ShipmentLineSSN_c"));
                                    newInvoiceLinePO.putXXX("__ORACO__ShipmentLineLN_c",
                                                            mshipmentLine.get("__ORACO__ShipmentLineLN_c"));
                                    newInvoiceLinePO.putXXX("__ORACO__Product_Id_c",
                                                            mshipmentLine.get("__ORACO__Product_Id_c"));
                                    newInvoiceLinePO.putXXX("__ORACO__Product_c",
                                                            mshipmentLine.get("__ORACO__Product_c"));
                                    newInvoiceLinePO.putXXX("__ORACO__Quantity_c",
                                                            mshipmentLine.get("__ORACO__Quantity_c"));
                                    newInvoiceLinePO.putXXX("__ORACO__OrderLine_Id_c",
                                                            orderLinePO.get("Id"));
                                    newInvoiceLinePO.putXXX("__ORACO__OrderLine_c",
                                                            orderLinePO.get("Id"));
                                    newInvoiceLinePO.putXXX("__ORACO__OrderLineNumber_c",
                                                            orderLineNumber);
                                    newInvoiceLinePO.putXXX("__ORACO__OrderLineLN_c",
                                                            orderLinePO.get("__ORACO__OrderLineLN_c"));
                                    newInvoiceLinePO.putXXX("__ORACO__OrderLineRN_c",
                                                            orderLinePO.get("__ORACO__OrderLineRN_c"));
                                    newInvoiceLinePO.putXXX("__ORACO__OrderLineSS_c",
                                                            orderLinePO.get("__ORACO__OrderLineSS_c"));
                                    newInvoiceLinePO.putXXX("__ORACO__OrderLineSSN_c",
                                                            orderLinePO.get("__ORACO__OrderLineSSN_c"));
                                    newInvoiceLinePO.putXXX("__ORACO__DiscountAmount_c",
                                                            mTotalDiscountBD.stripTrailingZeros().toPlainString());

                                    totalDiscountAmount =
                                            totalDiscountAmount.add(new BigDecimal((String) orderLinePO.get("__ORACO__TotalDiscount_c")));
                                    invoiceLineCollection.add(newInvoiceLinePO);
                                }
                            }   // end for loop of shipment lines                        
                            subTotal.setScale(2, RoundingMode.HALF_UP);
                            finalTotal.setScale(2, RoundingMode.HALF_UP);
                            tax1Total.setScale(2, RoundingMode.HALF_UP);
                            tax2Total.setScale(2, RoundingMode.HALF_UP);
                            totalDiscountAmount.setScale(2, RoundingMode.HALF_UP);
                            newInvoicePO.putXXX("__ORACO__SubtotalAmount_c",
                                                subTotal.stripTrailingZeros().toPlainString());
                            // The header total is set to the subtotal, because no tax is added in
                            // this branch.
                            newInvoicePO.putXXX("__ORACO__TotalAmount_c",
                                                subTotal.stripTrailingZeros().toPlainString());
                            newInvoicePO.putXXX("__ORACO__Discount_c",
                                                totalDiscountAmount.stripTrailingZeros().toPlainString());
                            newInvoicePO.putXXX("__ORACO__Tax1_c", tax1Total.stripTrailingZeros().toPlainString());
                            newInvoicePO.putXXX("__ORACO__Tax2_c", tax2Total.stripTrailingZeros().toPlainString());
                            newInvoicePO.putXXX("__ORACO__LegalEntity_Id_c",
                                                curShipment.get("__ORACO__LegalEntity_Id_c"));
                            newInvoicePO.putXXX("__ORACO__LegalEntity_c",
                                                curShipment.get("__ORACO__LegalEntity_c"));
                            // The header sits at index 0 because the save events address row 0.
                            invoiceCollection.add(0, newInvoicePO);
                            super.put("__ORACO__InvoiceDSD_cMaster", invoiceCollection);

                            //Save Invoice
                            boolean before = false;
                            StringBuilder scriptOutcomeMsges = new StringBuilder();
                            // A true result from the before-save event skips the commit. "false"
                            // is returned only if there are messages to show.
                            if (!raiseBeforeSaveEvent("__ORACO__InvoiceDSD_c", "__ORACO__InvoiceDSD_cMaster", 0,
                                                      scriptOutcomeMsges)) {
                                super.commitType("__ORACO__InvoiceDSD_cMaster");
                                raiseAfterSaveEvent("__ORACO__InvoiceDSD_c", "__ORACO__InvoiceDSD_cMaster", 0,
                                                    scriptOutcomeMsges);
                            } else {
                                before = true;
                            }
                            if (null != alertMessages &&
                                (!alertMessages.isEmpty() || scriptOutcomeMsges.length() > 0)) {
                                String messages = scriptOutcomeMsges.toString();
                                messages = alertMessages + messages;
                                ScriptingUtil.showAlert("Activity", messages);
                                if (before) {
                                    return "false";
                                }
                            }
                            //Save Invoice lines

                            newInvoicePO =
                                    (PersistenceObject) invoiceCollection.get(0);
                            String invoiceId = (String) newInvoicePO.get("Id");
                            String invoiceNumber =
                                (String) newInvoicePO.get("RecordName");
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.invoiceId}",
                                                          invoiceId);
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.invRecordName}",
                                                          invoiceNumber);

                            PersistenceObject invoiceLinePO = null;
                            ArrayList<String> invLineIds = new ArrayList<String>();
                            // Lines get their parent link before they are stored and committed.
                            for (int i = 0; i < invoiceLineCollection.size(); i++) {
                                invoiceLinePO =
                                        (PersistenceObject) invoiceLineCollection.get(i);
                                invoiceLinePO.putXXX("__ORACO__Invoice_Id_c", invoiceId);
                                invoiceLinePO.putXXX("__ORACO__Invoice_c", invoiceNumber);
                                invLineIds.add((String) invoiceLinePO.get("RecordName"));
                            }
                            super.put("__ORACO__InvoiceLineDSD_cMaster", invoiceLineCollection);
                            StringBuilder scriptOutcomeMsgs = new StringBuilder();
                            HashSet<Object> dirtyIds = new HashSet<Object>();
                            // dirtyIds links the before-save and after-save multi-row events.
                            if (!raiseBeforeSaveMultiRow(invoiceLineCollection, dirtyIds,
                                                         "RecordName", "__ORACO__InvoiceLineDSD_c",
                                                         "__ORACO__InvoiceLineDSD_cMaster",
                                                         scriptOutcomeMsgs)) {
                                super.commitType("__ORACO__InvoiceLineDSD_cMaster");
                                raiseAfterSaveMultiRow(invoiceLineCollection, dirtyIds,
                                                       "RecordName", "__ORACO__InvoiceLineDSD_c",
                                                       "__ORACO__InvoiceLineDSD_cMaster", scriptOutcomeMsgs);
                            }
                            ScriptingUtil.showAlert("Activity", scriptOutcomeMsgs.toString());
                            copySignatureToAttachment(newInvoicePO, "Invoice", false);
                            return invoiceId;
                        } //end else no pricebook
                    } //else order collection
                } //else shipmentline collection
            }
        } catch (Exception e) {
            // Any exception, including parse errors, null fields and empty collections, shows a
            // warning alert and returns "false". Inventory or header changes already committed are
            // not undone.
            e.printStackTrace();
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "navigator.notification.alert",
                                                                      new Object[] { CommonUtilBean.getMessageFailSafe("ACO_INVOICE_ORDER"),
                                                                                     null, resourceBundle.getString("Header.Warning1"), resourceBundle.getString("Action.OK3") });
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                         "Could not create invoice. Please check the stack trace.");
            return "false";
        }

    } 

}
