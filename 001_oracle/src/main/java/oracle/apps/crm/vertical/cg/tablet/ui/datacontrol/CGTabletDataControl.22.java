package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;
import java.util.ArrayList;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.bean.survey.SurveyService;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Constants;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGTabletDataControl extends CGBaseDataControl {

    private final Class LOG_CLASS = this.getClass();
    public static final ResourceBundle resourceBundle =
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    @SuppressWarnings("unchecked")
    public String fetchRouteDownloadObjects() {
        final String LOG_METHOD = "fetchRouteDownloadObjects()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "fetchRouteDownloadObjects()");
        String value = null;

        String RouteQryExec =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.RouteQryExecuted}");
        if (null == RouteQryExec) {
            RouteQryExec = "FALSE";
        }

        // Offline mode and offline writes are switched off before the REMOTE fetches below, so the
        // route list comes from the server.
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isOffline}",
                                      false);
        Constants.ENABLE_OFFLINE_WRITE = false;
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");

        //Logic to get PartyId of the logged-in user
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        Object partyId = userSettingsBean.get("PartyId");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}", partyId);
        String distributionCenterId = null;

        fetchObjects("ResourceMaster", queryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
        CollectionOfPersistenceObjects curResources =
            (CollectionOfPersistenceObjects)super.get("ResourceMaster");
        
        // With no ResourceMaster row, distributionCenterId stays null and the page-flow value is
        // left as it was.
        if(curResources!=null && curResources.size()>0){
            distributionCenterId=(String)((PersistenceObject)curResources.get(0)).get("__ORACO__DistributionCentre_Id_c");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.distributionCenterId}",
                                          distributionCenterId);
        }
        //Logic to fetch route corrosponding to the current Resource
        CommonLoggingUtils.logSevere(LOG_CLASS, "fetchRouteDownloadObjects()",
                               "distributionCenterId: " +
                               distributionCenterId);
        fetchObjects("__ORACO__Route_cDownloadMaster", queryNames, 0, 499,
                     "default", TypeLibrary.DATA_FETCH_SOURCE.REMOTE);

        CollectionOfPersistenceObjects curRouteDownload =
            (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cDownloadMaster");

        int routeCnt = 0;
        int tryCnt = 0;
        if (null != curRouteDownload) {
            routeCnt = curRouteDownload.size();
        }
        // Retry the route download query up to five times while it returns no rows
        while ((routeCnt == 0)) {
            CommonLoggingUtils.logSevere(LOG_CLASS, "fetchRouteDownloadObjects()",
                                   "Trying Route Download query again ... " +
                                   tryCnt);
            fetchObjects("__ORACO__Route_cDownloadMaster", queryNames, 0, 499,
                         "default",
                         TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
            curRouteDownload =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cDownloadMaster");
            if (null != curRouteDownload) {
                routeCnt = curRouteDownload.size();
            }
            CommonLoggingUtils.logSevere(LOG_CLASS, "fetchRouteDownloadObjects()",
                                   "routeCnt: " + routeCnt);
            tryCnt++;
            if (tryCnt == 5) {
                break;
            }
        }
        // RouteQryExecuted is set to TRUE only when at least one route was downloaded. An empty
        // result leaves the flag as it was.
        if(routeCnt!=0){
            CommonLoggingUtils.logSevere(LOG_CLASS, "fetchRouteDownloadObjects()","routeCnt: " + routeCnt);
            AdfmfJavaUtilities.setELValue("#{applicationScope.RouteQryExecuted}",
                                          "TRUE");
        }
        // Loads the detail of the first route so that a current row is shown along with the list.
        fetchFirstRecordDetail("__ORACO__Route_cDownloadMaster", "__ORACO__Route_cDownloadDetail",
                               "Id", null, false);

        // Mark every route to show its VAN inventory and count them

        curRouteDownload =
                (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cDownloadMaster");

        int showCnt = 0;

        // Every route gets ShowVanInv, so showCnt always ends up equal to the number of routes, or
        // 0 when the collection is null.
        if (null != curRouteDownload) {
            for (int i = 0; i < curRouteDownload.size(); i++) {
                ((PersistenceObject)curRouteDownload.get(i)).putXXX("ShowVanInv",
                                                                    Boolean.TRUE);
                showCnt = showCnt + 1;
            }
            super.put("__ORACO__Route_cDownloadMaster", curRouteDownload);
        }

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showCnt}", showCnt);
        // The search text is cleared so the new list is not shown as filtered.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchText}", "");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchRouteDownloadObjects()");
        return value;
    }

    /**
     * Searches the routes already stored on the device (LOCAL source) with the simpleSearch query.
     * Unlike fetchRouteDownloadObjects, it makes no server call for the routes.
     */
    public void searchRouteDownload() {
        final String LOG_METHOD = "searchRouteDownload()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("simpleSearch");
        fetchObjects("__ORACO__Route_cDownloadMaster", queryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.LOCAL);
        CollectionOfPersistenceObjects curRouteDownload =
            (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cDownloadMaster");

        // Mark every route to show its VAN inventory; the first one becomes the current row

        int showCnt = 0;
        String rowKey = null;
        for (int i = 0; i < curRouteDownload.size(); i++) {
            showCnt = showCnt + 1;
            ((PersistenceObject)curRouteDownload.get(i)).putXXX("ShowVanInv",
                                                                Boolean.TRUE);
            // Only the first row sets itemKey and rowKey, so the first match becomes the selected
            // route.
            if (showCnt == 1 && rowKey == null) {
                rowKey =
                        ((PersistenceObject)curRouteDownload.get(i)).getKey();
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}",
                                              (String)((PersistenceObject)curRouteDownload.get(i)).get("Id"));
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}",
                                              ((PersistenceObject)curRouteDownload.get(i)).getKey());
            }
        }
        super.put("__ORACO__Route_cDownloadMaster", curRouteDownload);
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "showCnt: " + showCnt);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showCnt}", showCnt);
        // The detail and sales-rep fetch runs only when the search found a route. An empty result
        // leaves the previous detail in place.
        if (curRouteDownload.size() > 0)
            fetchRouteDownloadData();
        providerChangeSupport.fireProviderRefresh("__ORACO__Route_cDownloadMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * The distribution centre id is placed in page-flow scope before the fetch, because the
     * byDistributionCenterId query takes it from there.
     */
    public void fetchSalesRepsForDC(String dcId) {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.DistributionCenterId}",
                                      dcId);
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("byDistributionCenterId");
        fetchObjects("ResourceMaster", queryNames, 0, 499,
                     "default", TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
    }
    
    /**
     * Loads the selected route's detail and then the sales reps of that route's distribution
     * centre. If there is no detail row, dcId stays null and is still passed on.
     */
    public void fetchRouteDownloadData() {
        String dcId = null;
        fetchObject("__ORACO__Route_cDownloadDetail");
        CollectionOfPersistenceObjects routes =
            (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cDownloadDetail");
        if(null!=routes && !routes.isEmpty()){
            PersistenceObject po=(PersistenceObject)routes.get(0);
             dcId=(String)po.get("__ORACO__DistributionCentre_Id_c");
        }
        fetchSalesRepsForDC(dcId);
        CollectionOfPersistenceObjects resources =
            (CollectionOfPersistenceObjects)super.get("ResourceMaster");
        // renderResources controls whether the resource list is shown, based on whether any sales
        // reps came back.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.renderResources}",(resources.size()>0)?true:false);
        providerChangeSupport.fireProviderRefresh("__ORACO__Route_cDownloadDetail");
        providerChangeSupport.fireProviderRefresh("ResourceMaster");
    }

    /**
     * Works out the counts, reload quantities and surplus or gap for one route inventory row and
     * stores them on the row under the UI attribute names. The first counts are kept in the row's
     * transient JSON.
     */
    private void processRouteInventory(PersistenceObject routeInventoryPO) {
        JSONObject mTransientJson = null;
        String mTransientData=null;
        Integer initialCount = null;
        Integer currentInvCount = null;
        Integer actualQty = null;
        Integer adjustmentQty = null;
        Integer reloadAdjustmentQty = null;
        Integer reloadLoadQty = null;
        Integer unloadSellableQty = null;
        Integer unloadUnsellableQty = null;
        Integer totalUnloadQty = null;
        Integer reloadNewInventoryQty = null;
        String sellableProd = "true";
        Integer nonSellableCount = new Integer(0);

        try {

            //Get values required for computation
            OfflineCache offCache = new OfflineCache();

            // Both preferences fall back to "{}" so that parsing gets an empty map rather than
            // null. Lookups then fail per product and hit the defaults in the catch blocks.
            String requiredQtyStr = offCache.getPreference("RequiredQty");
            if (null == requiredQtyStr) {
                requiredQtyStr = "{}";
            }
            JSONObject shipmentLineProductMap =
                Utility.readJsonFromString(requiredQtyStr);
            String vanProductId =
                CGTabletDataControl.this.getAsString(routeInventoryPO.get("__ORACO__Product_Id_c"));

            String sellableProductsStr =
                offCache.getPreference("SellableProducts");
            if (null == sellableProductsStr) {
                sellableProductsStr = "{}";
            }
            JSONObject sellableProductMap =
                Utility.readJsonFromString(sellableProductsStr);

            String inventoryType = (String)routeInventoryPO.get("__ORACO__InventoryType_c");
            // Merchandising material is never sellable, whatever the SellableProducts preference
            // says.
            if ("ORA_ACO_ROUTE_INV_TYPE_MERCH".equals(inventoryType)) {
                sellableProd = "false";
                routeInventoryPO.putXXX("SellableProd", sellableProd);
                routeInventoryPO.putXXX("MerchMaterial", "true");
            } else {
                try {
                    //Check if product is sellable
                    sellableProd =
                            (String)sellableProductMap.get(vanProductId);
                    if ("false".equals(sellableProd)) {
                        nonSellableCount = nonSellableCount + 1;
                    }
                } catch (Exception e) {
                    sellableProd = "true";
                }
            }
            routeInventoryPO.putXXX("SellableProd", sellableProd);

            String totalQtyStr =
                getAsString(routeInventoryPO.get("__ORACO__TotalQuantity_c"));
            if (null == totalQtyStr || "".equals(totalQtyStr)) {
                totalQtyStr = "0";
            }
            Integer totalQty = getIntegerValue(totalQtyStr);

            String sellableQtyStr =
                getAsString(routeInventoryPO.get("__ORACO__SellableQuantity_c"));
            if (null == sellableQtyStr || "".equals(sellableQtyStr)) {
                sellableQtyStr = "0";
            }
            Integer sellableQty = getIntegerValue(sellableQtyStr);

            String unSellableQtyStr =
                getAsString(routeInventoryPO.get("__ORACO__UnsellableQuantity_c"));
            if (null == unSellableQtyStr || "".equals(unSellableQtyStr)) {
                unSellableQtyStr = "0";
            }
            Integer unSellableQty = getIntegerValue(unSellableQtyStr);

            // For a non-sellable product only the unsellable quantity counts. Otherwise both are
            // added, so 8 sellable and 2 unsellable give 10. This total becomes InitialCount on
            // the first visit.
            if ("false".equals(sellableProd)) {
                totalQty = unSellableQty;
            } else {
                totalQty = sellableQty + unSellableQty;
            }
            routeInventoryPO.putXXX("SellableQuantityOrig", sellableQty);
            routeInventoryPO.putXXX("UnsellableQuantityOrig", unSellableQty);
            //Fetch entire JSON object
            mTransientData =(String) routeInventoryPO.getTransientData();
            mTransientJson = new JSONObject();
            if (null != mTransientData && mTransientData.length() > 0) {
                mTransientJson = Utility.readJsonFromString(mTransientData);
            }
            //Computation

            try {
                // A missing key makes org.json's get throw, and so does a value that isn't an
                // Integer. Both cases leave initialCount null, which starts the first-time setup
                // below.
                initialCount =
                        (Integer)mTransientJson.get("InitialCount");
            } catch (Exception e) {
                initialCount = null;
            }
            // The starting figures are written into the transient JSON only the first time a row
            // is seen. Later calls find InitialCount already there and keep it, so adjustments are
            // always measured from that first count, not from the current one.
            if (null == initialCount) {
                initialCount = totalQty;
                mTransientJson.put("InitialCount", initialCount);
                mTransientJson.put("CurrentInventoryCount", totalQty);
                mTransientJson.put("Reload_LoadQty", new Integer(0));
                mTransientJson.put("Reload_UnloadSellableQty",
                                   new Integer(0));
                mTransientJson.put("Reload_UnloadUnsellableQty",
                                   new Integer(0));
                // The new JSON is saved back into the row's transient data, so a later call on the
                // same row finds InitialCount and skips this block.
                routeInventoryPO.put("__transientData",
                            mTransientJson.toString());
            }
            routeInventoryPO.putXXX("InitialCount", initialCount);

            try {
                currentInvCount =
                        (Integer)mTransientJson.get("CurrentInventoryCount");
            } catch (Exception e) {
                currentInvCount = new Integer("0");
            }
            routeInventoryPO.putXXX("CurrentInventoryCount", currentInvCount);

            actualQty = sellableQty + unSellableQty;
            if ("false".equals(sellableProd)) {
                actualQty = unSellableQty;
            }
            routeInventoryPO.putXXX("ActualCount", actualQty);

            // AdjustmentCount compares today's count with the count first recorded for this row.
            // For example, an InitialCount of 10 and a later count of 7 sellable plus 2 unsellable
            // gives 9 - 10 = -1.
            adjustmentQty = actualQty - initialCount;
            routeInventoryPO.putXXX("AdjustmentCount", adjustmentQty);

            // This difference is measured against the running inventory count rather than the
            // first count.
            reloadAdjustmentQty = actualQty - currentInvCount;
            routeInventoryPO.putXXX("Reload_AdjustmentQty",
                        reloadAdjustmentQty);

            try {
                reloadLoadQty =
                        (Integer)mTransientJson.get("Reload_LoadQty");
            } catch (Exception e) {
                reloadLoadQty = new Integer("0");
            }
            routeInventoryPO.putXXX("Reload_LoadQty", reloadLoadQty);
            routeInventoryPO.putXXX("Reload_LoadQtyOrig",reloadLoadQty);
            routeInventoryPO.putXXX("__ORACO__AuxiliaryAttribute01_c",reloadLoadQty);

            unloadSellableQty=null;
            try {
                unloadSellableQty =
                        (Integer)mTransientJson.get("Reload_UnloadSellableQty");
            } catch (Exception e) {
                unloadSellableQty = new Integer("0");
            }
            routeInventoryPO.putXXX("Reload_UnloadSellableQty",
                        unloadSellableQty);
            routeInventoryPO.putXXX("Reload_UnloadSellableQtyOrig",
                                    unloadSellableQty);

            unloadUnsellableQty = null;
            try {
                unloadUnsellableQty =
                        (Integer)mTransientJson.get("Reload_UnloadUnsellableQty");
            } catch (Exception e) {
                unloadUnsellableQty = new Integer("0");
            }
            routeInventoryPO.putXXX("Reload_UnloadUnsellableQty",
                        unloadUnsellableQty);
            routeInventoryPO.putXXX("Reload_UnloadUnsellableQtyOrig",unloadUnsellableQty);

            totalUnloadQty = unloadSellableQty + unloadUnsellableQty;
            routeInventoryPO.putXXX("Reload_TotalUnloadQty",
                        totalUnloadQty);

            // The new inventory is current + loaded - unloaded. For example, 10 + 5 - (2 + 1) =
            // 12.
            reloadNewInventoryQty =
                    currentInvCount + reloadLoadQty - totalUnloadQty;
            routeInventoryPO.putXXX("Reload_NewInventoryQty",
                        reloadNewInventoryQty);

            // Surplus And gap computation
            Integer requiredQty = new Integer(0);
            // A product with no entry in the RequiredQty map throws here, so requiredQty becomes 0
            // and the surplus equals the sellable quantity.
            try {
                requiredQty =
                        (Integer)shipmentLineProductMap.get(vanProductId);
            } catch (Exception e) {
                requiredQty = 0;
            }
            Integer surplusOrGapQty = new Integer (0);
            if (null != requiredQty) {
                // Sellable Quantity  Vs Required Quantity if product is sellable
                
                surplusOrGapQty = sellableQty - requiredQty;
                
                routeInventoryPO.putXXX("SurplusOrGapQty", surplusOrGapQty);
                routeInventoryPO.putXXX("RequiredQty", requiredQty);
            } else {
                // When the map holds a null value, nothing is required, so the whole sellable
                // quantity counts as surplus.
                surplusOrGapQty = sellableQty;
                routeInventoryPO.putXXX("SurplusOrGapQty", surplusOrGapQty);
                routeInventoryPO.putXXX("RequiredQty", 0);
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves this method through rethrow$.
            throw rethrow$(thrown);
        }
    }


    public void fetchRouteInventoryDetails() {
        final String LOG_METHOD = "fetchRouteInventoryDetails()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<String> queries = new ArrayList<String>();
        queries.add("default");
        // The fetch source follows the app's current data fetch policy instead of always going to
        // the server.
        fetchObjects("__ORACO__RouteInventory_cDetail",queries,0,499,"default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(Utility.getDataFetchPolicy()));
        fetchRouteInvTransType();
        
        CollectionOfPersistenceObjects detailRouteInventory = (CollectionOfPersistenceObjects) super.get("__ORACO__RouteInventory_cDetail");
        // Only the first inventory row is processed, and nothing is processed when there are none.
        if(null!=detailRouteInventory && !detailRouteInventory.isEmpty()){
            PersistenceObject routeInventoryPO = (PersistenceObject) detailRouteInventory.get(0);
            processRouteInventory(routeInventoryPO);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    @Override
    public void searchProduct() {
        super.searchProduct();
    }

    /**
     * Filters the shipment lines by product name, ignoring case, and shows each product id at most
     * once.
     */
    public void searchShipmentLineProduct() {
        final String LOG_METHOD = "searchShipmentLineProduct()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String currentSearchText =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
        CollectionOfPersistenceObjects curProducts =
            (CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentLineDSD_cMaster");

        ArrayList<String> productIdList = new ArrayList<String>();
        int rowCnt = 0;

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}",
                                      null);
        for (int i = 0; i < curProducts.size(); i++) {
            String productName =
                (String)((PersistenceObject)curProducts.get(i)).get("__ORACO__Product_c");
            String prodId =
                (String)((PersistenceObject)curProducts.get(i)).get("__ORACO__Product_Id_c");
            // The first visible line for a product id claims it, and every later line with the
            // same id is hidden, even if its name matches.
            if (productIdList.contains(prodId)) {
                ((PersistenceObject)curProducts.get(i)).putXXX("HideProduct",
                                                               "TRUE");
            } else if (null == currentSearchText || currentSearchText.equals("")) {
                ((PersistenceObject)curProducts.get(i)).putXXX("HideProduct",
                                                               "FALSE");
                productIdList.add(prodId);
                rowCnt = rowCnt + 1;
            } else if (productName.toLowerCase().contains(currentSearchText.toLowerCase()) ==
                       Boolean.TRUE) {
                ((PersistenceObject)curProducts.get(i)).putXXX("HideProduct",
                                                               "FALSE");
                productIdList.add(prodId);
                rowCnt = rowCnt + 1;
            } else if (null != currentSearchText &&
                       currentSearchText.length() != 0 &&
                       productName.toLowerCase().contains(currentSearchText.toLowerCase()) ==
                       Boolean.FALSE) {
                ((PersistenceObject)curProducts.get(i)).putXXX("HideProduct",
                                                               "TRUE");
            }
        }
        // rowCnt counts the distinct products left visible. When it is 0, the "no products"
        // message is shown instead.
        if (rowCnt > 0) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}",
                                          null);
        } else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}",
                                          resourceBundle.getString("OText.Noproductstodisplay"));
        }
        super.put("__ORACO__RouteInventory_cMaster", curProducts);
        providerChangeSupport.fireProviderRefresh("__ORACO__ShipmentLineDSD_cMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public void processProductsCatalogAddition(String pObjectName) {
        final String LOG_METHOD = "processProductsCatalogAddition()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // Only SHOPPING_CART creates anything here. The other listed names, and any unknown name,
        // do nothing.
        switch (pObjectName) {
        case "SHOPPING_CART":
            crtShppngCrtItmsFrmCtlgPckr();
            break;
        case "ROUTE_INV_EDIT":
        case "ORDER_EDIT":
        case "ORDER_RETURN":
        default:
            break;
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Gathers the surveys of all promotions for the current account and runs them through
     * SurveyService filtering. The policy models are cleared when there are no promotions or no
     * surveys.
     */
    public String fetchPromotionSurveyMaster() {
        final String LOG_METHOD = "fetchPromotionSurveyMaster()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String value = super.fetchObjects();
        ArrayList<PersistenceObject> mFinalPromotionSurveyList = new ArrayList<PersistenceObject>();
        try {
            CollectionOfPersistenceObjects mPromotionListOfAccount =
                (CollectionOfPersistenceObjects)super.get("__ORACO__Promotion_cMaster");
            if (null == mPromotionListOfAccount ||
                mPromotionListOfAccount.size() == 0) {
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                       "Promotion Collection Is empty for Current Account");
                clearPolicyModelsToDisplay();
                return value;
            }
            for (PersistenceObject currentPromotion : mPromotionListOfAccount) {
                @SuppressWarnings("unchecked")
                ArrayList<PersistenceObject> mPrmotionSurveyList =
                    (ArrayList<PersistenceObject>)currentPromotion.get("__ORACO__PromotionSurveyCollection_c");
                if (mPrmotionSurveyList != null &&
                    mPrmotionSurveyList.size() > 0) {
                    mFinalPromotionSurveyList.addAll(mPrmotionSurveyList);
                }
            }
            if (null != mFinalPromotionSurveyList &&
                !mFinalPromotionSurveyList.isEmpty()) {
                SurveyService surveyService = new SurveyService();
                mFinalPromotionSurveyList =
                        surveyService.filterSurveys("__ORACO__Promotion_cMaster",
                                                    mFinalPromotionSurveyList);
            } else {
                clearPolicyModelsToDisplay();
            }
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return value;
    }

}
