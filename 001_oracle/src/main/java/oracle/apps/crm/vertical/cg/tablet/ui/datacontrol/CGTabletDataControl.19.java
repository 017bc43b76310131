package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import javax.el.MethodExpression;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.model.MafElContext;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__ShipmentDSD_c.__ORACO__ShipmentDSD_cBean;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__ShoppingCart_c.__ORACO__ShoppingCart_cBean;
import oracle.apps.crm.vertical.cg.ui.bean.containerProdQty.ContainerProdQtyBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration;
import oracle.apps.mobile.ui.bean.UserSettingsBean;

public class CGTabletDataControl extends CGBaseDataControl {

    /**
     * getClass() gives the runtime class, so a subclass logs under its own name.
     */
    private final Class LOG_CLASS = getClass();

    public static final ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    /**
     * Delivers the selected shipment: checks the container limits, creates the
     * invoice and changes the shipment status.
     */
    public String commitDeliverShipment() {

        // Set method for logging
        String LOG_METHOD = "commitDeliverShipment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            //Get all Collections
            CollectionOfPersistenceObjects shipmentCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShipmentDSD_cMaster");
            CollectionOfPersistenceObjects shipmentLineCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShipmentLineDSD_cMaster");

            if (null == shipmentCollection) {
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "navigator.notification.alert", new Object[] { CommonUtilBean.getMessageFailSafe("ACO_INVOICE_SHIPMENT"), null, resourceBundle.getString("Header.Warning1"), resourceBundle.getString("Action.OK3") });
                return "";
            }

            String shipmentId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
            PersistenceObject currentShipment = null;
            PersistenceObject currentShipmentLine = null;
            String currentShipmentId;
            HashMap<String, String> prodIdsAndQuantity = null;
            prodIdsAndQuantity = new HashMap<String, String>();
            String legalEntityId = null;

            for (int i = 0; (i < shipmentCollection.size()); i++) {
                //get shipment id
                currentShipment = (PersistenceObject) shipmentCollection.get(i);
                currentShipmentId = (String) currentShipment.get("Id");

                // The map is rebuilt for each row, so only the matching shipment's product
                // quantities reach the eligibility check.
                prodIdsAndQuantity = new HashMap<String, String>();

                //if not selected shipment then continue
                if (!shipmentId.equals(currentShipmentId)) {
                    continue;
                }

                //create product Ids and Quantity Hashmap
                for (int j = 0; (j < shipmentLineCollection.size()); j++) {
                    currentShipmentLine = (PersistenceObject) shipmentLineCollection.get(j);
                    prodIdsAndQuantity.put((String) currentShipmentLine.get("__ORACO__Product_Id_c"), (String) currentShipmentLine.get("__ORACO__Quantity_c"));
                }

                legalEntityId = (String) currentShipment.get("__ORACO__LegalEntity_Id_c");

                HashMap<String, ContainerProdQtyBean> reqContainers = new HashMap();
                // Keys of the result are container class ids. A non-empty result means at least
                // one container limit blocks delivery, so no invoice is created.
                reqContainers = checkShipmentEligibleForShipping(prodIdsAndQuantity, legalEntityId, shipmentId);

                Boolean isEligibleForDelivery = true;
                if (!reqContainers.isEmpty()) {
                    isEligibleForDelivery = false;
                }

                if (!isEligibleForDelivery) {
                    Set<String> keys = reqContainers.keySet();
                    String containerName1 = "";
                    String containerName2 = "";
                    int keyCount = keys.size();
                    int counter = 1;
                    for (String key : keys) {
                        ArrayList q2 = new ArrayList();
                        // In demo mode the query list stays empty and no named query is applied.
                        if (!isDemoMode()) {
                            q2.add("default");
                        }
                        // This must be set before fetchObjects, because it sets the container
                        // class id that the fetch for that class uses.
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContainerClassId}", key);
                        fetchObjects("__ORACO__ContainerClass_cMaster", q2, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        CollectionOfPersistenceObjects containerClassCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ContainerClass_cMaster");
                        if (CommonUtilBean.isEmpty(containerClassCollection)) {
                            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Could not create invoice. Container class collection was empty for container class Id" + key + "for shipment" + currentShipmentId);
                            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "navigator.notification.alert", new Object[] { "Container class data is missing for this account", null, resourceBundle.getString("Header.Warning1"), resourceBundle.getString("Action.OK3") });
                            return "";
                        }
                        // Only the first fetched row supplies the container class name.
                        PersistenceObject containerClassPO = (PersistenceObject) containerClassCollection.get(0);

                        // Builds the names for the message. With keys A, B, C, counter 1 gives
                        // containerName1 "A, " and counter 2 (keyCount - 1) gives "A, B". Counter
                        // 3 (keyCount) gives containerName2 "C". With two keys, containerName1 is
                        // "A" and containerName2 is "B". With one key, only containerName1 is set.
                        if (keyCount == 1) {
                            containerName1 = (String) containerClassPO.get("RecordName");
                        } else if (keyCount == counter) {
                            containerName2 = (String) containerClassPO.get("RecordName");
                        } else {
                            if ((keyCount - 1) == counter) {
                                containerName1 = containerName1 + (String) containerClassPO.get("RecordName");
                            } else {
                                containerName1 = containerName1 + (String) containerClassPO.get("RecordName") + ", ";
                            }
                        }
                        counter++;
                    }

                    String mErrorMessage = "";

                    // A single container uses the single-name message. Otherwise the last name
                    // fills {CON2} and the rest fill {CON1}.
                    if (keyCount == 1) {
                        mErrorMessage = CommonUtilBean.getMessageFailSafe("ACO_MAX_CONTINER_NUMBER");
                        mErrorMessage = mErrorMessage.replace("{NAME_CONTAINER}", containerName1);
                    } else {
                        mErrorMessage = CommonUtilBean.getMessageFailSafe("ACO_MAX_CONTAINER_EXCEEDED");
                        mErrorMessage = mErrorMessage.replace("{CON1}", containerName1);
                        mErrorMessage = mErrorMessage.replace("{CON2}", containerName2);
                    }

                    // Keyed by product id, so two containers reporting the same product keep only
                    // the last quantity.
                    HashMap<String, Integer> prodIdsAndQuant = new HashMap<String, Integer>();

                    for (Map.Entry<String, ContainerProdQtyBean> entry : reqContainers.entrySet()) {
                        ContainerProdQtyBean prodBean = entry.getValue();
                        prodIdsAndQuant.put(prodBean.getProdId(), prodBean.getQuantity());
                    }
                    // These pageFlowScope values carry the shipment context into the container
                    // error handling started below. They must be set before
                    // showContainerErrorMessage is called.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.ProductIdsandQuant}", prodIdsAndQuant);

                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.LegalEntity}", legalEntityId);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemID}", shipmentId);
                    // FALSE marks the context as a shipment rather than an order.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.isOrder}", Boolean.FALSE);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.shipmentCollection}", shipmentCollection);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.shipmentPO}", currentShipment);
                    __ORACO__ShipmentDSD_cBean shipmentService = new __ORACO__ShipmentDSD_cBean();

                    shipmentService.showContainerErrorMessage(mErrorMessage);
                    // Returns without invoicing, changing status or creating container class
                    // transaction records.
                    return "";
                }

                // The result is compared as the string "false". Any other value counts as success.
                String isInvoiceCreated = createInvoiceForShipment(null, shipmentId);

                if (isInvoiceCreated.equals("false")) {
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "navigator.notification.alert", new Object[] { CommonUtilBean.getMessageFailSafe("ACO_INVOICE_SHIPMENT"), null, resourceBundle.getString("Header.Warning1"), resourceBundle.getString("Action.OK3") });
                    return "";
                }

                // The status changes only after the invoice has been created, so a failed invoice
                // leaves the shipment status untouched.
                changeShipmentStatus(shipmentCollection, currentShipment);
                // Only one shipment matches the selected id, so the search stops here.
                break;
            }
            // This runs after the loop whether or not a shipment in the collection matched the id.
            createContainerClassTxnRecords(shipmentId);

            /*Invoke mobile app integration*/
            Boolean showInContactsApp = (Boolean) AdfmfJavaUtilities.getELValue("#{applicationScope.showInContactsApp}");
            // A null value here fails on unboxing. The catch block then logs it and still returns
            // "gotoInvoice".
            if (showInContactsApp) {
                String accountId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
                // invoiceId and invRecordName are read from pageFlowScope after invoice creation.
                String invoiceId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.invoiceId}");
                String invoiceNumber = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.invRecordName}");

                super.invokeContactsAppSignAction(invoiceId, "__ORACO__InvoiceDSD_c", invoiceNumber, "Invoice", accountId, "__ORACO__InvoiceLineDSD_c");
            }

            return "gotoInvoice";
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            return "gotoInvoice";
        }
    }

    //This method is used to add inventory to cart
    public void addInventoryToCart() {
        // Adds inventory items to the shopping cart, writes the updated collection back and
        // commits it.
        final String LOG_METHOD = "addInventoryToCart()";
        try {
            CollectionOfPersistenceObjects shoppingCartCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCart_cMaster");
            //If shopping cart collection is null or empty create empty collection
            if (shoppingCartCollection == null || shoppingCartCollection.isEmpty()) {
                // The cart bean always receives a collection, even when nothing was fetched yet.
                createEmptyCollection("__ORACO__ShoppingCart_cMaster");
                //Get shopping cart collection again after creating
                shoppingCartCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCart_cMaster");
            }

            //Call shopping cart bean to add inventory to cart
            __ORACO__ShoppingCart_cBean shoppingCartService = new __ORACO__ShoppingCart_cBean();
            shoppingCartCollection = shoppingCartService.addInventoryToCart(shoppingCartCollection);
            // The collection returned by the bean replaces the stored one before the commit, so
            // the commit persists the updated cart.
            super.put("__ORACO__ShoppingCart_cMaster", shoppingCartCollection);

            //Commit shopping cart collection
            super.commitType("__ORACO__ShoppingCart_cMaster");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        } finally {
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        }
    }

    //This method is used to add picked products form product catalog picker to Shopping Cart
    public void addPickedProductAssortmentToCart() {
        final String LOG_METHOD = "addPickedProductAssortmentToCart()";

        // Inserts the picked catalog items, then refetches the cart so the view shows the new
        // rows.
        try {
            //Call method in base data control to insert into shopping cart
            this.crtShppngCrtItmsFrmCtlgPckr();

            this.fetchShoppingCartDSDMaster();

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        } finally {
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        }
    }

    //This method is used to delete shopping cart item from the shopping cart collection
    public void deleteCartItem(String rowKey) {
        final String LOG_METHOD = "deleteCartItem()";
        try {
            // Entry is not logged here, and exit is logged only when the delete does not throw.
            deleteComboShoppingCartItemFromCollection(rowKey);
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }

    /**
     * Restores the previous quantity of the shopping cart row and makes
     * the row current.
     *
     * @param rowKey key of the shopping cart row
     */
    public void restoreQuantityValue(String rowKey) {
        final String LOG_METHOD = "restoreQuantityValue()";
        try {
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

            // The quantity is restored only when the cart exists and has rows. The total is
            // recalculated and the provider refreshed in every case.
            if ((super.get("__ORACO__ShoppingCart_cMaster") != null) && (!((CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCart_cMaster")).isEmpty())) {
                PersistenceObject po = _getPOFromRowKey((CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCart_cMaster"), rowKey);

                // viewScope.oldValue holds the quantity from before the edit. It is written back
                // as is.
                Object oldVal = (Object) AdfmfJavaUtilities.getELValue("#{viewScope.oldValue}");
                po.put("__ORACO__Quantity_c", oldVal);
            }
            calculateCartTotal();
            providerChangeSupport.fireProviderRefresh("__ORACO__ShoppingCart_cMaster");

            // rowKey must be in pageFlowScope before setCurrentRowWithKey runs, because that
            // binding makes the row with this key current.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", rowKey);
            MafElContext adfELContext = (MafElContext) AdfmfJavaUtilities.getELContext();
            MethodExpression me = AdfmfJavaUtilities.getMethodExpression("#{bindings.setCurrentRowWithKey.execute}", Object.class, new Class[] { });
            me.invoke(adfELContext, new Object[] { });

            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }

    //Set old value for deliver quantity at created
    public void restoreOrderQuantityValue(String rowKey) {
        final String LOG_METHOD = "restoreQuantityValue()";
        try {
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

            // The order line quantity is restored only when the deliver collection exists and has
            // rows.
            if ((super.get("__ORACO__OrderLineDSD_cDeliver") != null) && (!((CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cDeliver")).isEmpty())) {
                PersistenceObject po = _getPOFromRowKey((CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cDeliver"), rowKey);

                Object oldVal = (Object) AdfmfJavaUtilities.getELValue("#{viewScope.oldValue}");
                po.put("__ORACO__QuantDelAtCreate_c", oldVal);
            }
            calculateCartTotal();
            providerChangeSupport.fireProviderRefresh("__ORACO__OrderLineDSD_cDeliver");

            AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", rowKey);
            MafElContext adfELContext = (MafElContext) AdfmfJavaUtilities.getELContext();
            MethodExpression me = AdfmfJavaUtilities.getMethodExpression("#{bindings.setCurrentRowWithKey.execute}", Object.class, new Class[] { });
            me.invoke(adfELContext, new Object[] { });

            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }

    /**
     * Returns the first object whose key equals rowKey, or null when the collection is null or has
     * no such key.
     */
    private PersistenceObject _getPOFromRowKey(CollectionOfPersistenceObjects pos, String rowKey) {
        if (pos == null) {
            return null;
        }

        for (int i = 0; i < pos.size(); i++) {
            final PersistenceObject po = (PersistenceObject) pos.get(i);
            if (po.getKey().equals(rowKey)) {
                return po;
            }
        }
        return null;
    }

    /**
     * Makes the row current and navigates to "itemDetail". Returns "" if anything fails.
     */
    public String setCurrentShoppingCartItem(String rowKey) {
        String LOG_METHOD = "setCurrentShoppingCartItem()";

        try {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", rowKey);
            MafElContext adfELContext = (MafElContext) AdfmfJavaUtilities.getELContext();
            MethodExpression me = AdfmfJavaUtilities.getMethodExpression("#{bindings.setCurrentRowWithKey.execute}", Object.class, new Class[] { });
            me.invoke(adfELContext, new Object[] { });
            return "itemDetail";
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        return "";
    }

    //This method sets the current model row
    public String setCurrentRowItem(String rowKey, String action) {

        try {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", rowKey);
            MafElContext adfELContext = (MafElContext) AdfmfJavaUtilities.getELContext();
            MethodExpression me = AdfmfJavaUtilities.getMethodExpression("#{bindings.setCurrentRowWithKey.execute}", Object.class, new Class[] { });
            me.invoke(adfELContext, new Object[] { });
            return action;
        } catch (Exception e) {
        }
        return "";
    }

    //Set current shopping cart ids
    public void setCurrentShoppingCartIds() {
        final String LOG_METHOD = "setCurrentShoppingCartIds()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            // Only the first cart of the detail collection is used. Its item collection is passed
            // to the bean.
            CollectionOfPersistenceObjects currentCartCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");

            if (null == currentCartCollection) {
                return;
            }

            PersistenceObject mShoppingCartDSDPO = (PersistenceObject) currentCartCollection.get(0);

            if (null == mShoppingCartDSDPO) {
                return;
            }

            __ORACO__ShoppingCart_cBean shoppingCartService = new __ORACO__ShoppingCart_cBean();
            shoppingCartService.getCurrentCartIDs((CollectionOfPersistenceObjects) mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c"));
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    //Set current Route Inventory Ids
    public void setCurrentRouteInventoryIds() {
        final String LOG_METHOD = "setCurrentRouteInventoryIds()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            CollectionOfPersistenceObjects collection = (CollectionOfPersistenceObjects) super.get("__ORACO__RouteInventory_cMaster");
            // With no route inventory, applicationScope.existingItemsList is left as it was.
            if (null == collection || collection.isEmpty()) {
                return;
            }

            // Used as a set. Each product id maps to itself, and repeated ids collapse to one
            // entry.
            final HashMap<String, String> existingMap = new HashMap();

            PersistenceObject po = null;
            for (int i = 0; i < collection.size(); i++) {
                po = (PersistenceObject) collection.get(i);
                final String productId = (String) po.get("__ORACO__Product_Id_c");
                existingMap.put(productId, productId);
            }

            AdfmfJavaUtilities.setELValue("#{applicationScope.existingItemsList}", existingMap);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
    * Read 'dataFetchPolicy' preference, if found use it else use default value - 'BOTH'
    *
    * This method will return Data Fetch Policy to use for the given DataControl.
    *
    * @return the data fetch policy in upper case
    */
    @Override
    protected String getDataFetchPolicy() {
        // Reads the "dataFetchPolicy" preference from the offline settings and falls back to
        // "both" when it is missing.
        final ApplicationConfiguration applicationConfiguration = ApplicationConfiguration.getInstance();
        String dataFetchPolicy = "both";
        if (applicationConfiguration != null && ApplicationConfiguration.offlineSettings != null && ApplicationConfiguration.offlineSettings.containsKey("dataFetchPolicy")) {
            final Object dataFetchPolicyObject = ApplicationConfiguration.offlineSettings.get("dataFetchPolicy");
            // A non-String value is ignored and the default "both" is kept.
            if (dataFetchPolicyObject != null && dataFetchPolicyObject instanceof String) {
                dataFetchPolicy = (String) dataFetchPolicyObject;
            }
            // An empty string falls back to "both". The value is upper-cased because callers pass
            // it to DATA_FETCH_SOURCE.valueOf, so "both" becomes "BOTH".
            if (dataFetchPolicy.length() == 0) {
                dataFetchPolicy = "both";
            }
        }
        return dataFetchPolicy.toUpperCase();
    }

    //Fetch Distribution Centre Objects
    public String fetchDistributeCentreObjects() {
        final String LOG_METHOD = "fetchDistributeCentreObjects()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String value = null;
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");

        String distributeCentreId = null;

        //Get the preferences for downloaded route
        final String downloadedRouteId = (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");

        //Check if we have any route downloaded or not
        if (null != downloadedRouteId && !"".equals(downloadedRouteId)) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", downloadedRouteId);
        }

        //Get the user settings
        final UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();

        //Fetch party name
        final Object PartyName = userSettingsBean.get("PartyName");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.PartyName}", PartyName);

        String privacyPolicy = "";
        final String userProfileOptions = (String) userSettingsBean.get("ProfileOptions");
        // The value runs from just after "__ORACO__PRIVACY_POLICY:" up to the next ";". For
        // "X:1;__ORACO__PRIVACY_POLICY:Y;" the value is "Y".
        if (userProfileOptions != null && userProfileOptions.contains("__ORACO__PRIVACY_POLICY")) {
            final int beginIndex = userProfileOptions.indexOf("__ORACO__PRIVACY_POLICY:");
            final int endIndex = userProfileOptions.indexOf(";", beginIndex);
            privacyPolicy = userProfileOptions.substring(beginIndex + "__ORACO__PRIVACY_POLICY:".length(), endIndex);
            AdfmfJavaUtilities.setELValue("#{applicationScope.privacyPolicy}", privacyPolicy);
        }

        // The route is fetched first because its first row supplies the distribution centre id and
        // manager for the later fetches and the page.
        fetchObjects("__ORACO__Route_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects curRoute = (CollectionOfPersistenceObjects) super.get("__ORACO__Route_cMaster");

        // Only the first route row is used.
        if (curRoute != null && curRoute.size() > 0) {
            distributeCentreId = (String) ((PersistenceObject) curRoute.get(0)).get("__ORACO__DistributionCentre_Id_c");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.DistributionCentreId}", distributeCentreId);

            //Get Territory Manager
            final String terrManager = (String) ((PersistenceObject) curRoute.get(0)).get("__ORACO__TerritoryManager_c");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.Manager}", terrManager);
        }

        // This fetch and the route inventory fetch run even when no route row was found.
        fetchObjects("__ORACO__DistributeCentre_cDetail", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        fetchRouteInventoryObjects();

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        // value is never assigned, so this always returns null.
        return value;
    }

}
