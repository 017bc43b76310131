package oracle.apps.crm.vertical.cg.datacontrol;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adf.model.datacontrols.device.Location;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.ui.bean.appointment.AppointmentsUi;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {

    private final Class LOG_CLASS = getClass();
    public static final ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    public String fetchProductPicker() {
        final String LOG_METHOD = "fetchProductPicker()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {

            String fromParentActivity = null;
            fromParentActivity = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.fromParentActivity}");
            PersistenceObject curAccount = null;
            PersistenceObject curProdAssortment = null;
            String accountId = null;
            accountId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            ArrayList<String> queryNames = new ArrayList<String>();
            // From route inventory editing the "MyInventory" query is used; otherwise "default",
            // except in demo mode where no query name is added.
            if ("ROUTE_INV_EDIT".equals(fromParentActivity))
                queryNames.add("MyInventory");
            else if (!isDemoMode())
                queryNames.add("default");

            // The account fetch below reads partyId from page flow scope, so it must be set first.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
            fetchObjects("OrganizationDetail", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects accountCollection = (CollectionOfPersistenceObjects) super.get("OrganizationDetail");
            if ((null != accountCollection) && !accountCollection.isEmpty()) {
                curAccount = (PersistenceObject) accountCollection.get(0);
            }
            String prodAssortmentId = (String) curAccount.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
            if (null != prodAssortmentId && !prodAssortmentId.isEmpty()) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.prodAssortmentId}", prodAssortmentId);
            }

            ArrayList<String> queryNames1 = new ArrayList<String>();
            if ("ROUTE_INV_EDIT".equals(fromParentActivity))
                queryNames1.add("MyInventory");
            else if (!isDemoMode())
                queryNames1.add("default");
            // AccountId must be in page flow scope before the product assortment fetch runs.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", accountId);
            fetchObjects("__ORACO__ProductAssortment_cDetail", queryNames1, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects curProducts = null;
            CollectionOfPersistenceObjects prodAssortmentCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ProductAssortment_cDetail");
            if ((null != prodAssortmentCollection) && !prodAssortmentCollection.isEmpty()) {
                curProdAssortment = (PersistenceObject) prodAssortmentCollection.get(0);

                String curProdAssortmentId = null;
                curProdAssortmentId = (String) curProdAssortment.get("Id");
                ArrayList<String> queryNamesPriority = new ArrayList<String>();
                ArrayList<String> queryNamesRegular = new ArrayList<String>();
                // In demo mode both query lists stay empty, so neither simpleSearch nor the
                // category and legal entity filters are applied.
                if (!isDemoMode()) {
                    queryNamesPriority.add("simpleSearch1");
                    queryNamesRegular.add("simpleSearch2");
                    String routeCategory = AppUtilBean.getCurrentRouteCategory();
                    if (!StringUtils.isEmptyTrim(routeCategory)) {
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.routeCategory}", routeCategory);

                        queryNamesPriority.add("categorySearch");
                        queryNamesRegular.add("categorySearch");

                    }
                    // If the entry point is Order Edit, restrict the SKUs by legal entity
                    String mCallerParentActivity = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.fromParentActivity}");


                    // The legal entity filter is added only for ORDER_EDIT; with no
                    // ProdAssortLegalEntityId the null variant of the query is used, so the filter
                    // is always one of the two.
                    if ("ORDER_EDIT".equals(mCallerParentActivity)) {
                        String mLegalEntityId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.ProdAssortLegalEntityId}");
                        if ((null != mLegalEntityId) && !mLegalEntityId.isEmpty()) {
                            queryNamesPriority.add("queryByLegalEntity");
                            queryNamesRegular.add("queryByLegalEntity");
                        } else {
                            queryNamesPriority.add("queryByLegalEntityNull");
                            queryNamesRegular.add("queryByLegalEntityNull");
                        }
                    }
                }

                // The assortment line queries read productAssortmentId from page flow scope, so it
                // is set before both fetches.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.productAssortmentId}", curProdAssortmentId);
                // Both fetches below go through the same data control entry, so the priority query
                // must be read before the regular query overwrites it.
                fetchObjects("__ORACO__ProdAssortmentLine_cMaster", queryNamesPriority, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                curProducts = (CollectionOfPersistenceObjects) super.get("__ORACO__ProdAssortmentLine_cMaster");
                // The priority query results are read into curProducts before this second fetch,
                // which refills the same "__ORACO__ProdAssortmentLine_cMaster" entry, so priority
                // lines stay ahead of regular lines in the merged list.
                fetchObjects("__ORACO__ProdAssortmentLine_cMaster", queryNamesRegular, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects curProductsRegular = (CollectionOfPersistenceObjects) super.get("__ORACO__ProdAssortmentLine_cMaster");
                // The merged list holds priority lines first and regular lines after them, in
                // fetch order; the picker shows them in that order.
                curProducts.addAll(curProductsRegular);
                if ((null != curProducts) && !curProducts.isEmpty()) {
                    for (int i = 0; i < curProducts.size(); i++) {
                        String prodId = (String) (((PersistenceObject) curProducts.get(i)).get("__ORACO__SKU_Id_c"));
                        String priority = (String) (((PersistenceObject) curProducts.get(i)).get("__ORACO__Priority_c"));
                        BigDecimal listPrice = BigDecimal.ZERO;
                        String listPriceStr = null;
                        // Route inventory editing skips the price book lookup, so every line from
                        // that entry point gets a ListPrice of zero.
                        if (!"ROUTE_INV_EDIT".equals(fromParentActivity)) {
                            PersistenceObject mpriceBookItem = null;
                            mpriceBookItem = fetchPriceBookItem(curAccount, prodId);
                            if ((null != mpriceBookItem) && !mpriceBookItem.isEmpty())
                                listPriceStr = (String) mpriceBookItem.get("ListPrice");

                            // A missing or empty ListPrice on the price book item falls back to
                            // zero rather than leaving the attribute unset.
                            if ((null != listPriceStr) && !listPriceStr.isEmpty())
                                listPrice = new BigDecimal(listPriceStr);
                            else
                                listPrice = BigDecimal.ZERO;
                        } else if ((null == listPriceStr) || (listPriceStr.isEmpty())) {

                            listPrice = BigDecimal.ZERO;

                        }
                        ((PersistenceObject) curProducts.get(i)).putXXX("HideProduct", "FALSE");
                        ((PersistenceObject) curProducts.get(i)).putXXX("ListPrice", listPrice);
                    }

                }
            }
            if (curProducts == null)
                curProducts = new CollectionOfPersistenceObjects();

            OfflineCache offCache = new OfflineCache();
            String routeId = offCache.getPreference("__ORACO__Route_Id_c");

            // The route inventory query reads RouteId from page flow scope.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", routeId);
            queryNames = new ArrayList<String>();

            queryNames.add("default");
            fetchObjects("__ORACO__RouteInventory_cSelectManyListOfValues", queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects routeInvSelectManyLovCollection =
                (CollectionOfPersistenceObjects) super.get("__ORACO__RouteInventory_cSelectManyListOfValues");
            if ((null != routeInvSelectManyLovCollection) && !routeInvSelectManyLovCollection.isEmpty()) {
                TypeLibrary tlib = TypeLibrary.getInstance();
                JSONObject empty = Utility.readJsonFromString("{}");
                // Route inventory items that pass filterRouteInventory are turned into new
                // assortment lines so they appear in the same picker as the assortment products.
                for (PersistenceObject routeInventoryPO : routeInvSelectManyLovCollection) {
                    if (filterRouteInventory(routeInventoryPO)) {
                        // The empty JSON object gives a line with no server values; each attribute
                        // the picker reads is then filled in by hand below.
                        PersistenceObject newProdAssortmentForMerchMaterial =
                            new PersistenceObject(tlib.getTypeDefinition("__ORACO__ProdAssortmentLine_cMaster"), empty,
                                                  Boolean.valueOf(true));
                        // Marked new because this line is built on the device and has no server
                        // record.
                        newProdAssortmentForMerchMaterial.setNewObject(true);
                        newProdAssortmentForMerchMaterial.putXXX("__ORACO__Account_Id_c", accountId);
                        newProdAssortmentForMerchMaterial.putXXX("__ORACO__Product_Id_c",
                                                                 routeInventoryPO.get("__ORACO__Product_Id_c"));
                        newProdAssortmentForMerchMaterial.putXXX("__ORACO__Product_c",
                                                                 routeInventoryPO.get("__ORACO__Product_c"));
                        newProdAssortmentForMerchMaterial.putXXX("__ORACO__UOM_c", routeInventoryPO.get("__ORACO__UOM_c"));
                        // Prices on these added lines are fixed at "0.00" as strings, unlike the
                        // BigDecimal ListPrice set on assortment lines above.
                        newProdAssortmentForMerchMaterial.putXXX("__ORACO__TotalPrice_c", "0.00");
                        newProdAssortmentForMerchMaterial.putXXX("__ORACO__DiscountedPrice_c", "0.00");
                        newProdAssortmentForMerchMaterial.putXXX("__ORACO__UnitPrice_c", "0.00");
                        // An empty legal entity id is stored so the attribute is present on the
                        // line.
                        newProdAssortmentForMerchMaterial.putXXX("__ORACO__LegalEntity_Id_c", "");
                        newProdAssortmentForMerchMaterial.putXXX("__ORACO__UOMValue_c", routeInventoryPO.get("__ORACO__UOM_c"));
                        // SKU, UOM value and product name reuse the route inventory product
                        // fields, so search and pricing code can read these lines like assortment
                        // lines.
                        newProdAssortmentForMerchMaterial.putXXX("__ORACO__SKU_c", routeInventoryPO.get("__ORACO__Product_c"));
                        newProdAssortmentForMerchMaterial.putXXX("__ORACO__SKU_Id_c",
                                                                 routeInventoryPO.get("__ORACO__Product_Id_c"));
                        newProdAssortmentForMerchMaterial.putXXX("HideProduct", "FALSE");
                        newProdAssortmentForMerchMaterial.putXXX("ListPrice", "0.00");
                        newProdAssortmentForMerchMaterial.putXXX("__ORACO__ProductName_c",
                                                                 routeInventoryPO.get("__ORACO__Product_c"));

                        curProducts.add(newProdAssortmentForMerchMaterial);
                    }
                }
            }
            // The collection is published only when it holds at least one line, so an empty result
            // leaves any earlier page flow collection in place.
            if (!curProducts.isEmpty()) {
                super.put("__ORACO__ProdAssortmentLine_cMaster", curProducts);
                // searchProduct reads this page flow copy first and refetches only when it is
                // empty.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.AssortmentLineCollection}", curProducts);
            }
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return null;
    }


    protected void searchProduct() {
        final String LOG_METHOD = "searchProduct()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String currentSearchText = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");

        TypeLibrary tlib = TypeLibrary.getInstance();
        Utility.readJsonFromString("{}");

        CollectionOfPersistenceObjects allProducts = null;
        allProducts = (CollectionOfPersistenceObjects) AdfmfJavaUtilities.getELValue("#{pageFlowScope.AssortmentLineCollection}");

        // When no picker collection exists yet, the full list is loaded once and read back from
        // the data control entry.
        if (CommonUtilBean.isEmpty(allProducts)) {
            fetchProductPicker();
            allProducts = (CollectionOfPersistenceObjects) super.get("__ORACO__ProdAssortmentLine_cMaster");
        }

        // A copy is filtered so the full list can be kept under "__ORACO__RouteInventory_cMaster"
        // while only matches are shown.
        CollectionOfPersistenceObjects curProducts =
            new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__ProdAssortmentLine_cMaster"));
        curProducts.addAll(allProducts);

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}", null);

        List<PersistenceObject> showList = new ArrayList<PersistenceObject>();
        for (int i = 0; i < curProducts.size(); i++) {
            String productName = (String) (((PersistenceObject) curProducts.get(i)).get("__ORACO__ProductName_c"));
            String prodId = (String) (((PersistenceObject) curProducts.get(i)).get("__ORACO__SKU_Id_c"));
            PersistenceObject productPO = (PersistenceObject) curProducts.get(i);

            // An empty search text shows every line; otherwise a line is shown only when its
            // product name contains the text, ignoring case.
            if (!(currentSearchText.equals("")) &&
                !(productName.toLowerCase().contains(currentSearchText.toLowerCase()))) {
                if (null != currentSearchText && currentSearchText.length() != 0 &&
                    !productName.toLowerCase().contains(currentSearchText.toLowerCase())) {
                    productPO.putXXX("HideProduct", "TRUE");
                }
            } else {
                productPO.putXXX("HideProduct", "FALSE");
                showList.add(productPO);
            }
        }

        // The message is cleared on a match and set from the resource bundle when nothing matches.
        if (showList.size() > 0)
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}", null);
        else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}",
                                          resourceBundle.getString("OText.Noproductstodisplay"));
        }
        super.put("__ORACO__RouteInventory_cMaster", curProducts);
        CollectionOfPersistenceObjects showProducts =
            new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__ProdAssortmentLine_cMaster"));
        showProducts.addAll(showList);
        // The shown entry holds only matching lines; the refresh and flush make the page redraw
        // from it.
        super.put("__ORACO__ProdAssortmentLine_cMaster", showProducts);
        providerChangeSupport.fireProviderRefresh("__ORACO__ProdAssortmentLine_cMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    public String retreiveEnableSignatureAtCheckoutProfile() {
        return getUserProfileValue("__ORACO__ENABLE_SIGNATURE_AT_VISIT_CHECK_OUT");
    }
    
    /**
     * Returns true when geofencing is off, when the device is within the allowed radius, when no
     * account or primary address is found, or when any step throws; false only when the device is
     * outside the radius.
     */
    public boolean validateGeofence() {
        final String LOG_METHOD = "validateGeofence()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try{            
            // The bypass flag is reset on each check so an earlier bypass does not carry over.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.bypassGeofenceWarning}", "false");

            String isGeofencingEnabled = AppUtilBean.getUserProfileValue("__ORACO_ENABLE_STORE_CHECK_IN_GEOFENCING");
            
            if(!"Y".equals(isGeofencingEnabled))
                return true;
            
            DeviceManager dm = DeviceManagerFactory.getDeviceManager();
            // The position request uses a 30000 ms timeout and a 5000 ms maximum age.
            Location lm = dm.getCurrentPosition(30000, 5000, true);

            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("byPartyId");
            
            String accountId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);

            // Only the first account row is fetched, as only index 0 is read.
            fetchObjects("OrganizationDetail", queryNames, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects currAccounts = (CollectionOfPersistenceObjects) super.get("OrganizationDetail");
            if( !CommonUtilBean.isEmpty(currAccounts) ) {
                PersistenceObject accountPO = (PersistenceObject) currAccounts.get(0);
                String accountName = (String) accountPO.get("OrganizationName");
                ArrayList<PersistenceObject> mPrimaryAddressCollection = (ArrayList<PersistenceObject>) accountPO.get("PrimaryAddress");
     
                if (mPrimaryAddressCollection != null && !mPrimaryAddressCollection.isEmpty()) {
                    PersistenceObject mPrimaryAddressPO = mPrimaryAddressCollection.get(0);
                    double addressLatitude = Double.valueOf((String) mPrimaryAddressPO.get("Latitude"));
                    double addressLongitude = Double.valueOf((String) mPrimaryAddressPO.get("Longitude"));                    
                    double actualRadius = AppUtilBean.haversineDistance(lm.getLatitude(), lm.getLongitude(), addressLatitude, addressLongitude);
                    String allowedRadiusStr = AppUtilBean.getUserProfileValue("__ORACO_STORE_CHECK_IN_RADIUS");
                    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "allowedRadiusStr is "+allowedRadiusStr);
                    // A blank or literal "null" profile value falls back to a radius of 100, in
                    // the same unit haversineDistance returns.
                    if( StringUtils.isEmptyTrim(allowedRadiusStr) || "null".equalsIgnoreCase(allowedRadiusStr) )
                        allowedRadiusStr = "100";
                    double allowedRadius = Double.valueOf(allowedRadiusStr);
                    // The distance is shown with one or two decimals, so 42.357 becomes "42.36"
                    // and 42.0 becomes "42.0".
                    String actualRadiusStr = new DecimalFormat("#.0#").format(actualRadius);

                    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Coordinates: "+lm.getLatitude()+" , "+lm.getLongitude()+" , "+addressLatitude+","+addressLongitude);
                    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "allowedRadius "+allowedRadius+", actualRadius "+actualRadius+" , actualRadiusStr "+actualRadiusStr);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.geofenceDistance}", actualRadiusStr);
                    // A distance equal to the allowed radius still counts as inside.
                    if (actualRadius <= allowedRadius){
                        return true;
                    } else {
                        String mErrorMessage = CommonUtilBean.getMessageFailSafe("ACO_GEOFENCE_STORE_CHECKIN");
                        // Placeholders are filled with the raw profile string, so the message
                        // shows the radius as configured rather than the parsed double.
                        mErrorMessage = mErrorMessage.replace("{NUM_RADIUS}", allowedRadiusStr);
                        mErrorMessage = mErrorMessage.replace("{NAME_ACCOUNT}", accountName);
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}", CommonUtilBean.getMessageFailSafe("Header.Warning1"));
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}", mErrorMessage);
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}", "warning");
                        // The alert's confirm action points at the check-in action, letting the
                        // user check in anyway from the warning.
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}", "pageFlowScope.AppointmentsUIBean.appointmentCheckInAction");
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertNoActionListener}", "");
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}", "reloadBack");
                        return false;
                    }
                }
             }   
        } catch (Exception ex){
            ex.printStackTrace();
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
            // Errors during the geofence check allow the check-in instead of blocking it.
            return true;
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return true;
    }
    
    public void validateAndCheckIn() {
        final String LOG_METHOD = "validateAndCheckIn()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            // On Android the container script is asked to populate coordinates before the geofence
            // check reads the position.
            if(CommonConstants.DEVICE_OS.toUpperCase().contains("ANDROID"))
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "populateCoordinatesCordova", new Object[] {});
            
            if (validateGeofence()) {
                completeCheckin();
            } else {    
                // The listener is set again here before the dialog is shown, so the popup confirm
                // always leads to check-in.
                AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}", "pageFlowScope.AppointmentsUIBean.appointmentCheckInAction");
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "showDialogsPopup", new Object[] {});
            }
        }catch (Exception e) {
            e.printStackTrace();
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);            
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    public void completeCheckin(){
        final String LOG_METHOD = "completeCheckin()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try{
            AppointmentsUi appointmentsUi = new AppointmentsUi();
            // A new AppointmentsUi instance runs the check-in with no action event.
            appointmentsUi.appointmentCheckInAction(null);
        }
        catch(Exception e){
            e.printStackTrace();
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

}
