package oracle.apps.crm.vertical.cg.datacontrol;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.stream.Collectors;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Shared base for the data controls that build merch shopping carts, merch invoices and the merch
 * material value list on top of the mobile persistence layer.
 */
public class CGBaseDataControl extends BaseMobileDataControl {
    /**
     * Holds the runtime class, so log lines from a subclass name that subclass rather than this
     * base class.
     */
    private final Class LOG_CLASS = getClass();
    private AppUtilBean appUtilBean = new AppUtilBean();

    /**
     * This method removes the existing merch shopping cart and then creates a new one for a
     * given account.
     *
     * @param pShoppingCartId Shopping cart ID to be removed.
     * @param pAccountId      Account ID for which a new cart must be created.
     * @param pAccountName    Account name for which a new cart must be created.
     * @param mCurrencyCode   Currency code for the account.
     */
    private void cleanupMerchShoppingCartData(String pShoppingCartId, String pAccountId,
                                              String pAccountName, String mCurrencyCode) {
        final String LOG_METHOD = "cleanupMerchShoppingCartData()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "cleanupMerchShoppingCartData()");

        try {
            // The queryByShoppingCart query reads the cart ID from this page flow value, so it
            // must be set before the fetch.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartDSDId}", pShoppingCartId);
            ArrayList<String> queryNames = new ArrayList<String>();

            queryNames.add("queryByShoppingCart");
            // Fetches rows 0 to 1 from the shopping cart type, and only the row at index 0 is
            // deleted below.
            fetchObjects("__ORACO__ShoppingCartDSD_cDetail", queryNames, 0, 1, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mShoppingCartDSDCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");

            // When no cart is found, the method returns here without creating a new cart, and the
            // exit log line is not written.
            if (null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty()) {
                return;
            }

            PersistenceObject mShoppingCartDSDPO = mShoppingCartDSDCollection.get(0);
            // Delete the shopping cart DSD item
            super.deleteItem("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDPO.getKey());
            // Puts the collection back after the delete so the commit below sees the removal.
            super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
            super.commitType("__ORACO__ShoppingCartDSD_cDetail", false);
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, "cleanupMerchShoppingCartData()", ex);
        }

        // Runs after the old cart has been deleted and committed, so the account holds at most the
        // new merch cart from this method.
        createMerchShoppingCartForAccount(pAccountId, pAccountName, mCurrencyCode);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "cleanupMerchShoppingCartData()");
    }

    /**
     * Creates a new merch shopping cart for a given account
     *
     * @param pAccountId    Id of the account for which a cart needs to be created.
     * @param pAccountName  Name of the account.
     * @param pCurrencyCode Currency Code with which the cart must be initialized with.
     * @return Newly created shopping cart record.
     */
    public PersistenceObject createMerchShoppingCartForAccount(String pAccountId,
                                                               String pAccountName,
                                                               String pCurrencyCode) {
        final String LOG_METHOD = "createMerchShoppingCartForAccount()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "createMerchShoppingCartForAccount()");
        TypeLibrary tlib = TypeLibrary.getInstance();
        JSONObject empty = Utility.readJsonFromString("{}");
        CollectionOfPersistenceObjects mShoppingCartDSDCollection =
            new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__ShoppingCartDSD_cDetail"));

        try {
            PersistenceObject mNewShoppingCartDSDRecord =
                new PersistenceObject(tlib.getTypeDefinition("__ORACO__ShoppingCartDSD_cDetail"),
                                      empty, true);

            mNewShoppingCartDSDRecord.setNewObject(true);
            //  Initilizing total amount to zero
            mNewShoppingCartDSDRecord.putXXX("__ORACO__TotalAmount_c", BigDecimal.ZERO);
            mNewShoppingCartDSDRecord.putXXX("__ORACO__TotalDiscount_c", BigDecimal.ZERO);
            //  Initialize the currency
            mNewShoppingCartDSDRecord.putXXX("__ORACO__Currency_c", pCurrencyCode);
            //  Set Account details
            mNewShoppingCartDSDRecord.putXXX("__ORACO__Account_Id_c", pAccountId);
            mNewShoppingCartDSDRecord.putXXX("__ORACO__Account_c", pAccountName);
            mNewShoppingCartDSDRecord.putXXX("RecordName", appUtilBean.generateRecordName());
            mNewShoppingCartDSDRecord.putXXX("__ORACO__Name_c", pAccountName);
            //  Set ShoppingCart Type
            mNewShoppingCartDSDRecord.putXXX("__ORACO__ShoppingCartType_c",
                                             "ORA_ACO_SHOPCART_TYPE_MERCH");
            // Adding at index 0 is what lets the return statement find the new record with get(0).
            mShoppingCartDSDCollection.add(0, mNewShoppingCartDSDRecord);
            super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
            // Commits straight away, so the caller gets a record that has already been saved.
            super.commitType("__ORACO__ShoppingCartDSD_cDetail", false);
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, "createMerchShoppingCartForAccount()", ex);
        }

        // The collection only holds a record once the add above has run; if the try block fails
        // before that, this get(0) has nothing to return.
        return mShoppingCartDSDCollection.get(0);
    }

    /**
     * Creating Invoice and Invoice line records with order and order line
     *
     * @param orderId Id of the order to invoice.
     * @return invoiceId, or "false" if the invoice could not be created
     */
    protected String createInvoiceForMerchOrder(String orderId) {

        final String LOG_METHOD = "createInvoiceForMerchOrder()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "createInvoiceForMerchOrder()");

        PersistenceObject newInvoicePO = null;
        PersistenceObject newInvoiceLinePO = null;
        TypeLibrary tlib = TypeLibrary.getInstance();
        JSONObject empty = Utility.readJsonFromString("{}");
        String alertMessages = "";

        try {
            PersistenceObject curOrder = null;
            ArrayList<String> queryNames;

            // The invoice account comes from the application-scope inventory account, not from the
            // order record.
            String accountId =
                (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            queryNames = new ArrayList<String>();
            // In demo mode the query list stays empty, so the fetch runs with no named query.
            if (!isDemoMode()) {
                queryNames.add("searchByOrderId");
            }
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", accountId);
            // searchByOrderId and the line query read the account and order from these page flow
            // values, so they are set before each fetch.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderId}", orderId);
            fetchObjects("__ORACO__OrderDSD_cMaster", queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects orderCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");

            if (null == orderCollection || orderCollection.isEmpty()) {
                CommonLoggingUtils.logSevere(LOG_CLASS, "createInvoiceForMerchOrder()",
                                             "Could not create invoice. Order collection was empty for" +
                                             " order " + orderId);
                // Failure is signalled by the string "false" rather than null, so callers must
                // compare against that string and not test for null.
                return "false";
            }
            // Only the first order returned is invoiced.
            curOrder = orderCollection.get(0);

            //  Get all line items for a given order
            queryNames = new ArrayList<String>();
            if (!isDemoMode()) {
                queryNames.add("default");
            }
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderId}", orderId);
            fetchObjects("__ORACO__OrderLineDSD_cMaster", queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects orderLineCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");

            if (null == orderLineCollection || orderLineCollection.isEmpty()) {
                CommonLoggingUtils.logSevere(LOG_CLASS, "createInvoiceForMerchOrder()",
                                             "Could not create invoice. Orderline collection was empty for" +
                                             " order " + orderId);
                return "false";
            }

            // Delivered quantities are negated and applied to the van inventory as a delivery
            // transaction before any invoice record is saved. A later return of "false" leaves
            // those inventory changes in place. A null or non-numeric quantity throws, and the
            // catch block then returns "false".
            orderLineCollection.forEach(deliverOrderLine -> updateVanInventoryCount((String)deliverOrderLine.get("__ORACO__Product_Id_c"),
                                                                                    (String)deliverOrderLine.get("__ORACO__Product_c"),
                                                                                    Math.negateExact(Integer.valueOf((String)deliverOrderLine.get("__ORACO__QuantDelAtCreate_c"))),
                                                                                    "__ORACO__UnsellableQuantity_c",
                                                                                    "ORA_ACO_INVTRANS_DELIVERY",
                                                                                    false));
            CommonLoggingUtils.logFine(LOG_CLASS, "createInvoiceForMerchOrder()",
                                       "UpdateVanInventoryCount was successful");

            //  Now creating a single invoice and multiple invoice line records
            CollectionOfPersistenceObjects invoiceCollection =
                new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__InvoiceDSD_cMaster"));
            CollectionOfPersistenceObjects invoiceLineCollection =
                new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__InvoiceLineDSD_cMaster"));

            // A single source system number and source system are stamped on the invoice and on
            // every line, which ties them together before the invoice ID exists.
            int invSourceSystemNumber = appUtilBean.generateSourceSystemNumber();
            String invSourceSystem = appUtilBean.getSourceSystem();

            newInvoicePO =
                    new PersistenceObject(tlib.getTypeDefinition("__ORACO__InvoiceDSD_cMaster"), empty,
                                          true);
            newInvoicePO.setNewObject(true);
            newInvoicePO.putXXX("__ORACO__Account_Id_c", accountId);
            newInvoicePO.putXXX("LastUpdateDate", DateTimeUtil.dateToString(new Date()));
            newInvoicePO.putXXX("__ORACO__InvoiceSSN_c", invSourceSystemNumber);
            newInvoicePO.putXXX("__ORACO__InvoiceSS_c", invSourceSystem);
            //Also need to set Record name on an attribute Recorded on the Object
            newInvoicePO.putXXX("RecordName", appUtilBean.generateShortRecordName(newInvoicePO.get("__ORACO__InvoiceSSN_c"),
                                                                                  1));
            newInvoicePO.putXXX("__ORACO__InvoiceDate_c", DateTimeUtil.dateToString(new Date()));
            newInvoicePO.putXXX("__ORACO__Order_Id_c", curOrder.get("Id"));
            newInvoicePO.putXXX("__ORACO__Order_c", curOrder.get("RecordName"));
            newInvoicePO.putXXX("__ORACO__OrderNumber_c", curOrder.get("RecordName"));
            newInvoicePO.putXXX("CurrencyCode", curOrder.get("CurrencyCode"));
            newInvoicePO.putXXX("__ORACO__OrderRN_c", curOrder.get("__ORACO__OrderRN_c"));
            newInvoicePO.putXXX("__ORACO__OrderSS_c", curOrder.get("__ORACO__OrderSS_c"));
            newInvoicePO.putXXX("__ORACO__OrderSSN_c", curOrder.get("__ORACO__OrderSSN_c"));
            newInvoicePO.putXXX("__ORACO__LegalEntity_Id_c",
                                curOrder.get("__ORACO__LegalEntity_Id_c"));
            newInvoicePO.putXXX("__ORACO__LegalEntity_c", curOrder.get("__ORACO__LegalEntity_c"));

            // Decimal values to be set in the Invoice and Invoice Line records
            BigDecimal subTotal = BigDecimal.ZERO;
            BigDecimal finalTotal = BigDecimal.ZERO;
            //Keeping for future implementation of invoice lines with taxes
            BigDecimal tax1Total = BigDecimal.ZERO;
            BigDecimal tax2Total = BigDecimal.ZERO;
            BigDecimal totalDiscountAmount = BigDecimal.ZERO;

            String orderLineNumber = "";
            BigDecimal listPrice = BigDecimal.ZERO;
            BigDecimal sellingPrice = BigDecimal.ZERO;
            BigDecimal subTotalInvLine = BigDecimal.ZERO;
            BigDecimal discountInvLine = BigDecimal.ZERO; //using BigDecimal
            BigDecimal mDiscountBD =
                BigDecimal.ZERO; //mDiscountPercentage percentage converted to big decimal
            BigDecimal mTotalDiscountBD =
                BigDecimal.ZERO; //mDiscountAmount amount based on percentage converted to big decimal

            int lineNumber = 1;
            //should adjust subtotal, discount and total values of item for each line and insert rows.
            for (PersistenceObject mOrderLine : orderLineCollection) {
                // Integer.valueOf throws on a null or non-numeric quantity, which aborts the whole
                // invoice through the catch block.
                Integer quantity =
                    Integer.valueOf((String)mOrderLine.get("__ORACO__QuantDelAtCreate_c"));
                orderLineNumber = (String)mOrderLine.get("RecordName");
                // A zero quantity produces no invoice line and does not use up a line number. For
                // example, quantities 3, 0 and 2 give lines numbered 1 and 2.
                if (!quantity.equals(0)) {
                    listPrice = new BigDecimal((String)mOrderLine.get("__ORACO__UnitPrice_c"));

                    newInvoiceLinePO =
                            new PersistenceObject(tlib.getTypeDefinition("__ORACO__InvoiceLineDSD_cMaster"),
                                                  empty, true);
                    newInvoiceLinePO.setNewObject(true);

                    subTotalInvLine = sellingPrice.multiply(new BigDecimal(quantity));
                    subTotal = subTotal.add(subTotalInvLine);

                    listPrice.setScale(2, RoundingMode.HALF_UP);
                    sellingPrice.setScale(2, RoundingMode.HALF_UP);
                    subTotalInvLine.setScale(2, RoundingMode.HALF_UP);
                    discountInvLine.setScale(2, RoundingMode.HALF_UP);
                    mDiscountBD.setScale(2, RoundingMode.HALF_UP);
                    mTotalDiscountBD.setScale(2, RoundingMode.HALF_UP);

                    newInvoiceLinePO.putXXX("__ORACO__InvoiceLineSSN_c", invSourceSystemNumber);
                    newInvoiceLinePO.putXXX("__ORACO__InvoiceLineSS_c", invSourceSystem);
                    newInvoiceLinePO.putXXX("RecordName", appUtilBean.generateRecordName());
                    // Post-increment: the current number is stored, then the counter moves on for
                    // the next written line.
                    newInvoiceLinePO.putXXX("__ORACO__InvoiceLineLN_c", lineNumber++);
                    newInvoiceLinePO.putXXX("CurrencyCode", mOrderLine.get("CurrencyCode"));

                    newInvoiceLinePO.putXXX("__ORACO__Subtotal_c",
                                            subTotalInvLine.stripTrailingZeros().toPlainString());
                    newInvoiceLinePO.putXXX("__ORACO__Total_c",
                                            subTotalInvLine.stripTrailingZeros().toPlainString());
                    newInvoiceLinePO.putXXX("__ORACO__ListPrice_c",
                                            listPrice.stripTrailingZeros().toPlainString());
                    newInvoiceLinePO.putXXX("__ORACO__Price_c",
                                            sellingPrice.stripTrailingZeros().toPlainString());
                    newInvoiceLinePO.putXXX("__ORACO__UOM_c", mOrderLine.get("__ORACO__UOM_c"));
                    newInvoiceLinePO.putXXX("__ORACO__UOMCode_c",
                                            mOrderLine.get("__ORACO__UOMCode_c"));
                    newInvoiceLinePO.putXXX("__ORACO__Product_Id_c",
                                            mOrderLine.get("__ORACO__Product_Id_c"));
                    newInvoiceLinePO.putXXX("__ORACO__Product_c", mOrderLine.get("__ORACO__Product_c"));
                    newInvoiceLinePO.putXXX("__ORACO__Quantity_c",
                                            mOrderLine.get("__ORACO__Quantity_c"));
                    newInvoiceLinePO.putXXX("__ORACO__OrderLine_Id_c", mOrderLine.get("Id"));
                    // Both order line fields take the order line Id.
                    newInvoiceLinePO.putXXX("__ORACO__OrderLine_c", mOrderLine.get("Id"));
                    newInvoiceLinePO.putXXX("__ORACO__OrderLineNumber_c", orderLineNumber);
                    newInvoiceLinePO.putXXX("__ORACO__OrderLineLN_c",
                                            mOrderLine.get("__ORACO__OrderLineLN_c"));
                    newInvoiceLinePO.putXXX("__ORACO__OrderLineRN_c",
                                            mOrderLine.get("__ORACO__OrderLineRN_c"));
                    newInvoiceLinePO.putXXX("__ORACO__OrderLineSS_c",
                                            mOrderLine.get("__ORACO__OrderLineSS_c"));
                    newInvoiceLinePO.putXXX("__ORACO__OrderLineSSN_c",
                                            mOrderLine.get("__ORACO__OrderLineSSN_c"));
                    newInvoiceLinePO.putXXX("__ORACO__DiscountAmount_c", mTotalDiscountBD);
                    invoiceLineCollection.add(newInvoiceLinePO);
                    continue;

                }
                CommonLoggingUtils.logFine(LOG_CLASS, "createInvoiceForMerchOrder()",
                                           "Quantity is equal to zero for Orderline " +
                                           mOrderLine.get("Id"));
            }
            subTotal.setScale(2, RoundingMode.HALF_UP);
            finalTotal.setScale(2, RoundingMode.HALF_UP);

            tax1Total.setScale(2, RoundingMode.HALF_UP);
            tax2Total.setScale(2, RoundingMode.HALF_UP);
            totalDiscountAmount.setScale(2, RoundingMode.HALF_UP);

            // The total is set from the subtotal, so no tax is added to the invoice amount.
            newInvoicePO.putXXX("__ORACO__SubtotalAmount_c",
                                subTotal.stripTrailingZeros().toPlainString());
            newInvoicePO.putXXX("__ORACO__TotalAmount_c",
                                subTotal.stripTrailingZeros().toPlainString());
            newInvoicePO.putXXX("__ORACO__Discount_c",
                                totalDiscountAmount.stripTrailingZeros().toPlainString());

            // Put at index 0 so the before-save, commit and after-save calls can address the
            // invoice as row 0.
            invoiceCollection.add(0, newInvoicePO);
            super.put("__ORACO__InvoiceDSD_cMaster", invoiceCollection);

            //Save the invoice.
            boolean scriptFail = false;
            StringBuilder scriptOutcomeMsges = new StringBuilder();
            // A true result from the before-save event means a script vetoed the save. The invoice
            // is committed only when it returns false.
            if (!raiseBeforeSaveEvent("__ORACO__InvoiceDSD_c", "__ORACO__InvoiceDSD_cMaster", 0,
                                      scriptOutcomeMsges)) {
                super.commitType("__ORACO__InvoiceDSD_cMaster");
                raiseAfterSaveEvent("__ORACO__InvoiceDSD_c", "__ORACO__InvoiceDSD_cMaster", 0,
                                    scriptOutcomeMsges);
            } else {
                scriptFail = true;
            }
            //Show alerts related to script for create invoice
            if (null != alertMessages &&
                (!alertMessages.isEmpty() || scriptOutcomeMsges.length() > 0)) {
                String messages = scriptOutcomeMsges.toString();
                messages = alertMessages + messages;
                ScriptingUtil.showAlert("Activity", messages);

                // A vetoed save returns "false" only from inside this branch, that is, when
                // messages were collected.
                if (scriptFail) {
                    return "false";
                }
            }

            //set Invoice number to the invoice line record to have a  relationship
            newInvoicePO = invoiceCollection.get(0);
            String invoiceId = (String)newInvoicePO.get("Id");
            String invoiceNumber = (String)newInvoicePO.get("RecordName");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.invoiceId}", invoiceId);
            PersistenceObject invoiceLinePO = null;
            ArrayList<String> invLineIds = new ArrayList<String>();

            // The lines are linked only after the invoice commit, because invoiceId and
            // invoiceNumber come from the saved invoice.
            for (int i = 0; i < invoiceLineCollection.size(); i++) {
                invoiceLinePO = invoiceLineCollection.get(i);
                invoiceLinePO.putXXX("__ORACO__Invoice_Id_c", invoiceId);
                invoiceLinePO.putXXX("__ORACO__Invoice_c", invoiceNumber);
                invLineIds.add((String)invoiceLinePO.get("RecordName"));
            }

            super.put("__ORACO__InvoiceLineDSD_cMaster", invoiceLineCollection);
            StringBuilder scriptOutcomeMsgs = new StringBuilder();
            HashSet<Object> dirtyIds = new HashSet<Object>();

            // The lines are committed only when no before-save script objects. The invoice ID is
            // still returned when they are not committed.
            if (!raiseBeforeSaveMultiRow(invoiceLineCollection, dirtyIds, "RecordName",
                                         "__ORACO__InvoiceLineDSD_c",
                                         "__ORACO__InvoiceLineDSD_cMaster", scriptOutcomeMsgs)) {
                super.commitType("__ORACO__InvoiceLineDSD_cMaster");
                raiseAfterSaveMultiRow(invoiceLineCollection, dirtyIds, "RecordName",
                                       "__ORACO__InvoiceLineDSD_c",
                                       "__ORACO__InvoiceLineDSD_cMaster", scriptOutcomeMsgs);
            }


            // The alert is shown for the line scripts even when no messages were collected.
            ScriptingUtil.showAlert("Activity", scriptOutcomeMsgs.toString());

            return invoiceId;

        } catch (Exception e) {
            // Any exception after the inventory update leaves the inventory and any invoice
            // already committed as they are.
            CommonLoggingUtils.logException(LOG_CLASS, "createInvoiceForMerchOrder()", e);
            return "false";
        }
    }
    
    /**
     * Fetches the route inventory value list and keeps only the entries that pass
     * filterRouteInventory, processing each of them as merch material.
     */
    public void fetchMerchMaterialLovs() {
        String LOG_METHOD = "fetchMerchMaterialLovs()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "fetchMerchMaterialLovs()");
        try {
            OfflineCache offCache = new OfflineCache();
            // The route ID comes from the offline preferences and feeds the default query through
            // the page flow scope.
            String routeId = offCache.getPreference("__ORACO__Route_Id_c");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", routeId);
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            // Reads rows 0 to 499 of the route inventory value list.
            fetchObjects("__ORACO__RouteInventory_cSelectManyListOfValues", queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects routeInvSelectManyLovCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__RouteInventory_cSelectManyListOfValues");
            if (null == routeInvSelectManyLovCollection ||
                routeInvSelectManyLovCollection.isEmpty()) {
                return; // nothing to process
            }

            TypeLibrary tlib = TypeLibrary.getInstance();
            CollectionOfPersistenceObjects newRouteInvSelectManyLovCollection =
                new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__RouteInventory_cSelectManyListOfValues"));
            ArrayList routeInvList =
                (ArrayList)routeInvSelectManyLovCollection.stream().filter(po -> this.filterRouteInventory(po)).collect(Collectors.toList());
            newRouteInvSelectManyLovCollection.addAll(routeInvList);
            // Processing runs after filtering, so only the kept entries are passed to
            // processMerchMaterialRouteInv.
            newRouteInvSelectManyLovCollection.forEach(po -> this.processMerchMaterialRouteInv(po));
            // Replaces the cached value list with the filtered one, so later reads of this type
            // see only the kept entries.
            super.put("__ORACO__RouteInventory_cSelectManyListOfValues", newRouteInvSelectManyLovCollection);
        } catch (Exception ex) {
            // Only the exception message is logged, and the cached list is left as it was before
            // the failure.
            CommonLoggingUtils.logSevere(LOG_CLASS, "fetchMerchMaterialLovs()", ex.getMessage());
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchMerchMaterialLovs()");
    }
}
