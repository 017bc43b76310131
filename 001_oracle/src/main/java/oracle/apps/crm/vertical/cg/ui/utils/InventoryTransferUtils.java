/*
 * Holds the state of an inventory transfer or receive transaction for the mobile pages and moves
 * products into and out of it. Page actions call the instance methods, which read and write
 * page-flow-scoped EL values. Many of those writes go to this bean's own properties through
 * pageFlowScope.InventoryTransferUtils, so each one passes through a setter that fires a property
 * change. A transaction starts with prepareTransactionObject and gains or loses products through
 * addProductToInventoryTransferList and removeProductFromInventoryTransferList. It can change type
 * or route, and it ends with a cancel or confirm method that clears the scope. The two static
 * methods turn a transaction into a compact JSON string and back, and they look product names up
 * again on the way back.
 */
package oracle.apps.crm.vertical.cg.ui.utils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import oracle.adfmf.bindings.dbf.AmxCollectionModel;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.mobile.ui.bean.InventoryTransferObjectBean;
import oracle.apps.crm.mobile.ui.bean.InventoryTransferProduct;
import oracle.apps.crm.mobile.ui.bean.InventoryTransferTransactionType;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance methods reach their own properties by EL paths under
 * pageFlowScope.InventoryTransferUtils rather than through the fields, so those paths must resolve
 * to this class for the setters below to run.
 */
public class InventoryTransferUtils {
    /**
     * Product open in the detail form; it is set from a picked row or a list entry and cleared to
     * null after each successful add.
     */
    private InventoryTransferProduct transferProduct;
    /**
     * Transaction being built; the add and remove methods replace its product list with a new copy
     * instead of editing it in place.
     */
    private InventoryTransferObjectBean inventoryTransferObjectBean;
    /**
     * Products shown for the transaction, written after each add or remove as the same list object
     * given to the transaction; set to null when the transaction is cleaned.
     */
    private List<InventoryTransferProduct> transferProducts;
    /**
     * Filtered subset of the transaction's products from the last search; most clean-up paths
     * reset it to a new empty list.
     */
    private List<InventoryTransferProduct> transferProductsForSearching;
    /**
     * Size written next to the list so the page can bind a number directly.
     */
    private int transferProductsCount;
    private int transferProductsForSearchingCount;
    private final static Class LOG_CLASS =  InventoryTransferUtils.class;
    /**
     * Delivers change events from the setters to the registered listeners.
     */
    private PropertyChangeSupport _propertyChangeSupport = new PropertyChangeSupport(this);
    /**
     * Shared bundle that supplies button labels such as Action.OK3 for the confirmation popups.
     */
    public static final ResourceBundle resourceBundle =  XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");


    /**
     * Builds JSON from the bean's getters with org.json's bean constructor, then strips the name
     * and stock figures from each product. deserializeInventoryTransferObjectBean reads only id,
     * sqty and tqty per product and looks the name up again.
     */
    public static String serialiseListOfInventoryTransferObjectBean (InventoryTransferObjectBean products) {
        try {
            String LOG_METHOD = "serialiseListOfInventoryTransferObjectBean()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

            // The bean must expose its products through a getter, or getJSONArray("products")
            // throws.
            JSONObject jsonObject = new JSONObject(products);
            JSONArray jsonArray = jsonObject.getJSONArray("products");
            // Each element was built from one product's getters, so the cast holds; removing a key
            // that is not present leaves the entry unchanged.
            for(int i = 0; i < jsonArray.length(); i++){
                ((JSONObject)jsonArray.get(i)).remove("productName");
                ((JSONObject)jsonArray.get(i)).remove("sellableQuantity");
                ((JSONObject)jsonArray.get(i)).remove("spareSellableQuantity");
                ((JSONObject)jsonArray.get(i)).remove("totalQuantity");
            }

            // Reached only on success; a failure skips the exit log.
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

            return jsonObject.toString();
        } catch (Throwable thrown) {
            // The original throwable reaches the caller unchanged, so a JSONException can escape
            // although this method declares none; the throw keyword is there only for the
            // compiler, since rethrow never returns normally.
            throw rethrow(thrown);
        }
    }

    /**
     * Reverses serialiseListOfInventoryTransferObjectBean. Null or empty input gives null, and
     * JSON that fails to parse or lacks a required key is logged and also gives null.
     */
    public static InventoryTransferObjectBean deserializeInventoryTransferObjectBean(String serializedProducts) {
        String LOG_METHOD = "deserializeInventoryTransferObjectBean()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // Blank input returns before any parsing, so "" never reaches the JSON parser.
        if (serializedProducts != null && !serializedProducts.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject (serializedProducts);
                JSONArray jsonArray = jsonObject.getJSONArray("products");
                List<InventoryTransferProduct> products = new ArrayList<InventoryTransferProduct>();

                for(int i = 0; i < jsonArray.length(); i++){
                    // Every product entry needs id, sqty and tqty; one missing key throws
                    // JSONException, which abandons the whole transaction instead of skipping that
                    // entry.
                    JSONObject object = (JSONObject)jsonArray.get(i);
                    long productId = object.getLong("id");
                    // The name comes from getProductName, which gives "unknown" when the lookup
                    // fails or finds nothing, so the entry is still built.
                    String productName = getProductName(String.valueOf(productId));
                    int sellableQuantity = object.getInt("sqty");
                    int transactionQuantity = object.getInt("tqty");
                    products.add(new InventoryTransferProduct(productId, productName, sellableQuantity, transactionQuantity));
                }
                // transferRouteId is optional, because the org.json bean constructor leaves out
                // getters that return null. Checking the key names first avoids the JSONException
                // that getString would throw, so an absent key becomes null.
                boolean containsTransferRouteId = Arrays.stream(JSONObject.getNames(jsonObject)).anyMatch("transferRouteId"::equals);

                // trsDate must be ISO text such as yyyy-MM-dd for LocalDate.parse; trsTime is kept
                // as a plain string.
                InventoryTransferObjectBean transaction = new InventoryTransferObjectBean(jsonObject.getString("trsId"),
                                                                                          jsonObject.getInt("trsType"),
                                                                                          LocalDate.parse((String)jsonObject.get("trsDate")),
                                                                                          (String)jsonObject.get("trsTime"),
                                                                                          jsonObject.getString("routeId"),
                                                                                          containsTransferRouteId ? jsonObject.getString("transferRouteId") : null,
                                                                                          products
                                                                                          );

                CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
                return transaction;
            } catch (JSONException e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
                return null;
            }
            }
        // Reached only for null or empty input.
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

        return null;
    }

    /**
     * Copies the row picked in the product list into the detail form as a new entry, parsing each
     * bound attribute's text inputValue into numbers.
     */
    public void passSelectedProductBackToView() {
        final String LOG_METHOD = "passSelectedProductBackToView";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // Both flags false marks the form as a fresh add; setScopeForSelectedProduct instead sets
        // one of them to true.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferUpdate}", false);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferReadOnly}", false);



        // A value whose text is "no_selection_made" is treated the same as no value.
        Object pickedRow = AdfmfJavaUtilities.getELValue("#{pageFlowScope.pickedRow}");

        if (pickedRow != null && !pickedRow.toString().equals("no_selection_made")) {
            AmxCollectionModel.ProviderExtendedAttrMap row =
                (AmxCollectionModel.ProviderExtendedAttrMap)AdfmfJavaUtilities.getELValue("#{pageFlowScope.pickedRow}");
            // Each binding name maps to an attribute map whose "inputValue" is cast to String.
            // Text that is not numeric makes parseLong or parseInt throw out of this method.
            HashMap<String, Map<String, Object>> rowTransferProduct = (HashMap<String, Map<String, Object>>)row.get("bindings");

            String productName = (String)rowTransferProduct.get("__ORACO__Product_c").get("inputValue");
            long productId = Long.parseLong((String)rowTransferProduct.get("__ORACO__Product_Id_c").get("inputValue"));
            int productSellableQuantity =
                Integer.parseInt((String)rowTransferProduct.get("__ORACO__SellableQuantity_c").get("inputValue"));
            int productTransactionQuantity =
                Integer.parseInt((String)rowTransferProduct.get("__ORACO__TotalQuantity_c").get("inputValue"));
            // Non-sellable stock is the rest of the total: a total of 10 with 7 sellable gives 3.
            int productNonSellableQuantity = productTransactionQuantity - productSellableQuantity;
            int productSpareSellableQuantity = Integer.parseInt((String)rowTransferProduct.get("SurplusOrGapQty").get("inputValue"));
            // Zeros are passed ahead of the stock figures; addProductToInventoryTransferList later
            // sets sqty and tqty on this object.
            InventoryTransferProduct transferProduct =
                new InventoryTransferProduct(productId, productName, 0, 0, productSellableQuantity, productSpareSellableQuantity,
                                             productTransactionQuantity);
            // Written through EL so setTransferProduct fires its change event for the form.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.transferProduct}", transferProduct);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferProductName}", productName);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferProductSellableQuantity}",
                                          new Integer(productSellableQuantity));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferProductNonSellableQuantity}",
                                          new Integer(productNonSellableQuantity));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferProductSpareSellableQuantity}",
                                          new Integer(productSpareSellableQuantity));
        } else {
            // With no pick, the form is emptied so figures from an earlier product do not remain.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.transferProduct}", null);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferProductName}", null);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferProductSellableQuantity}", new Integer(0));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferProductNonSellableQuantity}", new Integer(0));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferProductSpareSellableQuantity}", new Integer(0));
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Starts a new transfer for the route stored in application preferences. It must run before
     * the add, remove, type and route methods, which all read this bean from page flow scope and
     * dereference it.
     */
    public void prepareTransactionObject() {
        final String LOG_METHOD = "prepareTransactionObject()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String routeId = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");

        InventoryTransferObjectBean transactionObject = new InventoryTransferObjectBean(routeId);
        // A new transaction starts as transfer-started; changeInventoryTransferTransactionType
        // moves it on.
        transactionObject.setTrsType(InventoryTransferTransactionType.INVENTORY_TRANSACTION_TRANSFER_STARTED.getIndex());
        // "no" marks the flow as in progress; cancelTransferTransaction and
        // confirmTransferTransaction set it to "yes".
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferTransactionComplete}", "no");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.inventoryTransferObjectBean}",
                                      transactionObject);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.sellableTransferQuantity}", new Integer(0));
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.nonSellableTransferQuantity}", new Integer(0));
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.transferProductsForSearching}", new ArrayList<InventoryTransferProduct>()); //force to re-initialize transferProductsForSearching list

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Checks the quantities entered for the current transferProduct. If they pass, the product
     * goes into the transaction's list and replaces any earlier entry equal to it.
     */
    public void addProductToInventoryTransferList() {
        final String LOG_METHOD = "addProductToInventoryTransferList";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // Set by passSelectedProductBackToView or setScopeForSelectedProduct; it is dereferenced
        // below, so one of them must have run first.
        InventoryTransferProduct transferProduct =
            (InventoryTransferProduct)AdfmfJavaUtilities.getELValue("#{pageFlowScope.InventoryTransferUtils.transferProduct}");

        // The quantities may be Strings typed into inputs or Integers written by this class, so
        // both forms are handled; any other type, null included, stays 0.
        Object productSellableTransferQuantityAsObject =   AdfmfJavaUtilities.getELValue("#{pageFlowScope.sellableTransferQuantity}");
        Object productNonSellableTransferQuantityAsObject =   AdfmfJavaUtilities.getELValue("#{pageFlowScope.nonSellableTransferQuantity}");

        Integer productSellableTransferQuantity = 0;
        Integer productNonSellableTransferQuantity = 0;

        // Text that will not parse, such as "abc", is logged and counts as 0, which then fails the
        // sellable check below.
        if (productSellableTransferQuantityAsObject instanceof String) {
            try {
                productSellableTransferQuantity = Integer.parseInt((String) productSellableTransferQuantityAsObject);


            } catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                productSellableTransferQuantity = new Integer(0);
            }

        }

        if (productSellableTransferQuantityAsObject instanceof Integer ) {
            productSellableTransferQuantity = (Integer)productSellableTransferQuantityAsObject;
        }

        if (productNonSellableTransferQuantityAsObject instanceof String) {
            try {

                productNonSellableTransferQuantity = Integer.parseInt((String) productNonSellableTransferQuantityAsObject);

            } catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                productNonSellableTransferQuantity = new Integer(0);

            }

        }

        if (productNonSellableTransferQuantityAsObject instanceof Integer) {
            productNonSellableTransferQuantity = (Integer)productNonSellableTransferQuantityAsObject;
        }

        int productSellableQuantity = transferProduct.getSellableQuantity();
        int productTotalQuantity = transferProduct.getTotalQuantity();

        // The sellable transfer must lie between 1 and the sellable stock. With 7 sellable, 5
        // passes, while 0 or 8 shows the popup, zeroes the field, flags it invalid and returns
        // without touching the transaction. The non-sellable amount has no bound here.
        if (productSellableTransferQuantity.intValue() > 0 &&  productSellableTransferQuantity.intValue() <= productSellableQuantity) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.productSellableQuantityIsNotValid}", "no");
        } else {
            showPopup("Sellable transfer quantity could be integer between 1 and " + productSellableQuantity, "Validation error","Ok");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.sellableTransferQuantity}", new Integer(0));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.productSellableQuantityIsNotValid}", "yes");

            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

            return;
        }



        // The transaction quantity is the sum: 5 sellable plus 2 non-sellable gives 7.
        // setScopeForSelectedProduct recovers the 2 as tqty minus sqty.
        int productTransferTransactionQuantity = productSellableTransferQuantity.intValue() + productNonSellableTransferQuantity.intValue();

        InventoryTransferObjectBean transaction =
            (InventoryTransferObjectBean)AdfmfJavaUtilities.getELValue("#{pageFlowScope.InventoryTransferUtils.inventoryTransferObjectBean}");
        // Works on a copy and hands it back through setProducts, so the transaction's previous
        // list is not modified in place.
        List<InventoryTransferProduct> products = new ArrayList<InventoryTransferProduct>(transaction.getProducts());


        transferProduct.setSqty(productSellableTransferQuantity);
        transferProduct.setTqty(productTransferTransactionQuantity);

        // Matching uses InventoryTransferProduct.equals. An equal entry is removed and the edited
        // one appended, so adding the same product again updates it and moves it to the end
        // instead of duplicating it.
        if (products.contains(transferProduct)) {
            products.remove(transferProduct);
        }
        products.add(transferProduct);
        transaction.setProducts(products);

        // Bean, list and count are each written back so their setters fire change events.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.inventoryTransferObjectBean}", transaction);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.transferProducts}", products);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.transferProductsCount}", products.size());

        // Resets the form, mode flags and search state for the next product.
        cleanTransferProduct();

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Maps code 2 to transfer finished, 4 to receive started and 5 to receive finished. Any other
     * code leaves the type unchanged, although the bean is still written back.
     */
    public void changeInventoryTransferTransactionType(int transactionType) {
        final String LOG_METHOD = "changeInventoryTransferTransactionType";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        InventoryTransferObjectBean transaction =
            (InventoryTransferObjectBean)AdfmfJavaUtilities.getELValue("#{pageFlowScope.InventoryTransferUtils.inventoryTransferObjectBean}");

        switch (transactionType) {

        case 2: {
            transaction.setTrsType(InventoryTransferTransactionType.INVENTORY_TRANSACTION_TRANSFER_FINISHED.getIndex());
        }
            break;
        case 4: {
            transaction.setTrsType(InventoryTransferTransactionType.INVENTORY_TRANSACTION_RECEIVE_STARTED.getIndex());
            // Receives track completion in isReceiveTransactionCompleted ("no" when started, "yes"
            // when finished), separately from inventoryTransferTransactionComplete, which the
            // transfer path uses.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isReceiveTransactionCompleted}", "no");

        }
            break;
        case 5: {
            transaction.setTrsType(InventoryTransferTransactionType.INVENTORY_TRANSACTION_RECEIVE_FINISHED.getIndex());
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isReceiveTransactionCompleted}", "yes");
        }
            break;
        default:
            break;
        }

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.inventoryTransferObjectBean}", transaction);

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Records the route now stored in preferences as the transfer route. prepareTransactionObject
     * read the same preference for routeId, so the two match unless the preference changed between
     * the calls.
     */
    public void changeTransferRoute() {
        final String LOG_METHOD = "changeTransferRoute";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String routeId = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
        InventoryTransferObjectBean transaction =
            (InventoryTransferObjectBean)AdfmfJavaUtilities.getELValue("#{pageFlowScope.InventoryTransferUtils.inventoryTransferObjectBean}");

        // This is the value that deserializeInventoryTransferObjectBean later reads as the
        // optional transferRouteId.
        transaction.setTransferRouteId(routeId);

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.inventoryTransferObjectBean}", transaction);

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Opens an existing list entry in the detail form. readOnly chooses view or edit mode, and
     * receiveMode is stored separately. selectedProduct must not be null, because its getters are
     * called without a check.
     */
    public void setScopeForSelectedProduct(InventoryTransferProduct selectedProduct, boolean readOnly, boolean receiveMode) {
        final String LOG_METHOD = "setScopeForSelectedProduct";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // The read-only and update flags always get opposite values here, unlike the add path,
        // where both are false.
        if (readOnly) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferReadOnly}", true);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferUpdate}", false);

        } else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferReadOnly}", false);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferUpdate}", true);
        }

        if (receiveMode) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferReceiveMode}", true);

        } else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferReceiveMode}", false);
        }


        AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.transferProduct}", selectedProduct);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferProductName}", selectedProduct.getProductName());
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferProductSellableQuantity}", new Integer(selectedProduct.getSellableQuantity()));
        // Same stock split as passSelectedProductBackToView: non-sellable equals total minus
        // sellable.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferProductNonSellableQuantity}",  new Integer(selectedProduct.getTotalQuantity()-selectedProduct.getSellableQuantity()));
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.sellableTransferQuantity}", new Integer(selectedProduct.getSqty()));
        // Reverses the sum in addProductToInventoryTransferList: with sqty 5 and tqty 7, the form
        // shows 5 sellable and 2 non-sellable.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.nonSellableTransferQuantity}", new Integer(selectedProduct.getTqty() - selectedProduct.getSqty()));
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferProductSpareSellableQuantity}", new Integer(selectedProduct.getSpareSellableQuantity()));

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Drops a product from the transaction by equals and keeps the search results in step, so a
     * filtered view stops listing it.
     */
    public void removeProductFromInventoryTransferList(InventoryTransferProduct product) {
        final String LOG_METHOD = "removeProductFromInventoryTransferList";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        InventoryTransferObjectBean transaction =
            (InventoryTransferObjectBean)AdfmfJavaUtilities.getELValue("#{pageFlowScope.InventoryTransferUtils.inventoryTransferObjectBean}");
        List<InventoryTransferProduct> products = new ArrayList<InventoryTransferProduct>(transaction.getProducts());

        if (products.contains(product)) {
            products.remove(product);
            // The search list is edited in place and then written back so its setter fires. It
            // must be non-null, which holds once prepareTransactionObject, a clean method or a
            // search has set it.
            List<InventoryTransferProduct>  transferProductsSearching = (List<InventoryTransferProduct>)  AdfmfJavaUtilities.getELValue("#{pageFlowScope.InventoryTransferUtils.transferProductsForSearching}");
           if (transferProductsSearching.contains(product)){
               transferProductsSearching.remove(product);
               AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.transferProductsForSearching}", transferProductsSearching);
               // The search count changes only when the product was among the search results.
               AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.transferProductsForSearchingCount}", transferProductsSearching.size());
            }
        }
        // Written back even when the product was not found, which still refreshes the list and
        // count bindings.
        transaction.setProducts(products);

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.inventoryTransferObjectBean}", transaction);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.transferProducts}", products);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.transferProductsCount}", products.size());

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Static so deserialization can use it without an instance. Looks the id up through a data
     * control built for "__ORACO__RouteInventory_cMaster" and "List". A null result or any
     * exception gives "unknown", so the result is never null.
     */
    public static String getProductName(String productId) {
        final String LOG_METHOD = "getProductName";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String productName = null;

        try {
            AppointmentDataControl apptDataControl = new AppointmentDataControl("__ORACO__RouteInventory_cMaster", "List");
            Object productNameObject = apptDataControl.getProductName(productId);
            if (productNameObject != null) {
                productName = (String)productNameObject;
            } else {
                productName = "unknown";
            }
            apptDataControl = null;
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            productName = "unknown";
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

        return productName;
    }

    /**
     * Clears the transaction, its product list and count, the mode flags and the search state. The
     * current transferProduct and entered quantities are left to cleanTransferProduct, so ending a
     * transaction calls both.
     */
    public void cleanInventoryTransferObjectBean(){
        final String LOG_METHOD = "cleanInventoryTransferObjectBean";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.inventoryTransferObjectBean}", null);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.transferProducts}", null);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.transferProductsCount}", 0);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferUpdate}", false);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferReadOnly}", false);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferReceiveMode}", false);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showFoundProducts}", false);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchProductsText}", "");
        // A new empty list rather than null, so removeProductFromInventoryTransferList can call
        // contains on it.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.transferProductsForSearching}", new ArrayList<InventoryTransferProduct>());

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }

    /**
     * Resets the detail form after an add or at the end of a transaction. It also clears
     * searchText and hasSearched, which cleanInventoryTransferObjectBean leaves alone.
     */
    public void cleanTransferProduct(){
        final String LOG_METHOD = "cleanTransferProduct";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.transferProduct}", null);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.sellableTransferQuantity}", new Integer(0));
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.nonSellableTransferQuantity}", new Integer(0));
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferUpdate}", false);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferReadOnly}", false);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferReceiveMode}", false);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showFoundProducts}", false);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchProductsText}", "");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchText}", "");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.hasSearched}","N");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.transferProductsForSearching}", new ArrayList<InventoryTransferProduct>());

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Marks the flow complete and then clears it, like confirmTransferTransaction but without a
     * popup. The two clean calls write identical values wherever they overlap, so their order does
     * not change the result.
     */
    public void cancelTransferTransaction(){
        final String LOG_METHOD = "cancelTransferTransaction";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferTransactionComplete}", "yes");
        cleanInventoryTransferObjectBean();
        cleanTransferProduct();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Shows a success alert with a localized message and the Action.OK3 label, then marks the flow
     * complete and clears it.
     */
    public void confirmTransferTransaction(){
        final String LOG_METHOD = "confirmTransferTransaction";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);


        showPopup(CommonUtilBean.getMessageFailSafe("ACO_QRCODE_TRANSFER_FINISHED"),"Success",resourceBundle.getString("Action.OK3"));
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryTransferTransactionComplete}", "yes");

        cleanInventoryTransferObjectBean();
        cleanTransferProduct();

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Like confirmTransferTransaction but for receives, and inventoryTransferTransactionComplete
     * is left untouched; a receive's completion is set by changeInventoryTransferTransactionType
     * with code 5.
     */
    public void confirmReceiveTransaction(){
        final String LOG_METHOD = "confirmReceiveTransaction";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        showPopup(CommonUtilBean.getMessageFailSafe("ACO_QRCODE_RECEIVE_FINISHED"),"Success",resourceBundle.getString("Action.OK3"));
        cleanInventoryTransferObjectBean();
        cleanTransferProduct();

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Filters the transaction's products by a case-insensitive substring of the name, so "cola"
     * matches "Diet Cola". Empty text or no product list gives an empty result and hides the
     * results; transferProductsForSearchingCount is updated only on the filtering path.
     */
    public void searchInventoryTransferProduct(){
        final String LOG_METHOD = "searchInventoryTransferProduct()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);




        List<InventoryTransferProduct> products =
            (List<InventoryTransferProduct>)AdfmfJavaUtilities.getELValue("#{pageFlowScope.InventoryTransferUtils.transferProducts}");
        String searchPhrase =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchProductsText}");

        if (searchPhrase != null && !searchPhrase.equals("") && products != null ) {
            // Both sides are lowercased, so case is ignored; each product needs a non-null name
            // for toLowerCase.
            List<InventoryTransferProduct> productsAfterSearching = products.stream()
                                                                            .filter(product -> product.getProductName()
                                                                                                      .toLowerCase()
                                                                                                      .contains(searchPhrase.toLowerCase()))
                                                                            .collect(Collectors.toList());
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.transferProductsForSearching}",
                                          productsAfterSearching);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.transferProductsForSearchingCount}",
                                          productsAfterSearching.size());
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showFoundProducts}", true);

        } else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryTransferUtils.transferProductsForSearching}", new ArrayList<InventoryTransferProduct>());
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showFoundProducts}", false);
        }
        // hasSearched is reset to "N" in both branches.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.hasSearched}", "N");

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }

    /**
     * Opens a native alert by calling the container's navigator.notification.alert with arguments
     * in the order message, callback, title, button label. No callback is passed, so nothing runs
     * when the alert is dismissed. An empty title or button text is sent as null rather than "".
     */
    public void showPopup(String message, String title, String buttonName) {
        final String LOG_METHOD = "showPopup()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "navigator.notification.alert",
                                                                  new Object[] { message, // message
                                                                                 null, // callback
                                                                                 (title != null) && !title.equals("") ? title :
                                                                                 null, // title
                                                                                 (buttonName != null) &&
                                                                                 !buttonName.equals("") ? buttonName :
                                                                                 null }); // buttonName


        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * EL writes to pageFlowScope.InventoryTransferUtils.transferProduct arrive here, and the
     * change event lets bound components refresh.
     */
    public void setTransferProduct(InventoryTransferProduct transferProduct) {
        InventoryTransferProduct oldTransferProduct = this.transferProduct;
        this.transferProduct = transferProduct;
        _propertyChangeSupport.firePropertyChange("transferProduct", oldTransferProduct, transferProduct);
    }

    public InventoryTransferProduct getTransferProduct() {
        return transferProduct;
    }

    public void setInventoryTransferObjectBean(InventoryTransferObjectBean inventoryTransferObjectBean) {
        InventoryTransferObjectBean oldInventoryTransferObjectBean = this.inventoryTransferObjectBean;
        this.inventoryTransferObjectBean = inventoryTransferObjectBean;
        _propertyChangeSupport.firePropertyChange("inventoryTransferObjectBean", oldInventoryTransferObjectBean,
                                                  inventoryTransferObjectBean);
    }

    public InventoryTransferObjectBean getInventoryTransferObjectBean() {
        return inventoryTransferObjectBean;
    }

    public void setTransferProductsCount(int transferProductsCount) {
        int oldTransferProductsCount = this.transferProductsCount;
        this.transferProductsCount = transferProductsCount;
        _propertyChangeSupport.firePropertyChange("transferProductsCount", oldTransferProductsCount,
                                                  transferProductsCount);
    }

    public int getTransferProductsCount() {
        return transferProductsCount;
    }

    /**
     * Listeners registered here receive the events fired by every setter in this class.
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        _propertyChangeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        _propertyChangeSupport.removePropertyChangeListener(l);
    }

    /**
     * The old value in the event is a new one-item placeholder list rather than the previous list,
     * so the old and new values do not compare equal and the event is not dropped as a no-op.
     */
    public void setTransferProducts(List<InventoryTransferProduct> transferProducts) {
        List<InventoryTransferProduct> oldTransferProducts = new ArrayList<InventoryTransferProduct>();
        oldTransferProducts.add( new InventoryTransferProduct(-1L, "fake product", -1, -1));
        this.transferProducts = transferProducts;
        _propertyChangeSupport.firePropertyChange("transferProducts", oldTransferProducts, transferProducts);
    }

    public List<InventoryTransferProduct> getTransferProducts() {
        return transferProducts;
    }

    /**
     * Uses the same placeholder old value. removeProductFromInventoryTransferList passes back the
     * very list it edited in place, which would otherwise compare equal to the stored one.
     */
    public void setTransferProductsForSearching(List<InventoryTransferProduct> transferProductsForSearching) {
        List<InventoryTransferProduct> oldTransferProductsForSearching = new ArrayList<InventoryTransferProduct>();
        oldTransferProductsForSearching.add( new InventoryTransferProduct(-1L, "fake product", -1, -1));
        this.transferProductsForSearching = transferProductsForSearching;
        _propertyChangeSupport.firePropertyChange("transferProductsForSearching", oldTransferProductsForSearching,
                                                  transferProductsForSearching);
    }

    public List<InventoryTransferProduct> getTransferProductsForSearching() {
        return transferProductsForSearching;
    }

    public void setTransferProductsForSearchingCount(int transferProductsForSearchingCount) {
        int oldTransferProductsForSearchingCount = this.transferProductsForSearchingCount;
        this.transferProductsForSearchingCount = transferProductsForSearchingCount;
        _propertyChangeSupport.firePropertyChange("transferProductsForSearchingCount",
                                                  oldTransferProductsForSearchingCount,
                                                  transferProductsForSearchingCount);
    }

    public int getTransferProductsForSearchingCount() {
        return transferProductsForSearchingCount;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unwrapped
        // and the method never returns.
        throw (T) thrown;
    }
}
