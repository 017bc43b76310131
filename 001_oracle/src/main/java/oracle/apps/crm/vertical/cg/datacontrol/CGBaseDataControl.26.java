package oracle.apps.crm.vertical.cg.datacontrol;

import java.util.ArrayList;
import java.util.Date;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {
    private final Class LOG_CLASS = getClass();

    /**
     * Gets the product Spare count, total route inventory count - total scheduled quantity for current day.
     * If there are no Shipment lines for the Shipments scheduled for current day, return total route inventory count.
     * If there is no Route Inventory available for the product, return 0 as spare count
     * @param productId id of the product to count
     * @return the spare count of the product
     */
    protected Integer getProductSpareCount(String productId) {
        String LOG_METHOD = "getProductSpareCount()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        Integer prodSpareCount = new Integer(0);

        OfflineCache offCache = new OfflineCache();
        String requiredQtyStr = offCache.getPreference("RequiredQty");
        if (null == requiredQtyStr) {
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                       "xxxxxxxx Invoking fetchRouteInventoryObjects() as requiredQtyStr is null ...");
            fetchRouteInventoryObjects();
            requiredQtyStr = offCache.getPreference("RequiredQty");
        }
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "xxxxxx before JSONObject ....");
        JSONObject shipmentLineProductMap = Utility.readJsonFromString(requiredQtyStr);
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "xxxxxx after JSONObject ....");
        Integer requiredQty = new Integer(0);
        try {
            // A product with no scheduled shipment lines maps to nothing, and any lookup or cast
            // failure is treated the same way, so the required quantity falls back to zero.
            requiredQty = (Integer)shipmentLineProductMap.get(productId);
        } catch (Exception exp) {
            requiredQty = 0;
        }
        if (null == requiredQty) {
            requiredQty = 0;
        }
        //Set the current product Id to pageFlow Scope variable for search criteria.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.productId}", productId);
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("queryByProductId");
        // The fetch covers rows 0 to 499, so inventory beyond the first 500 rows is not examined.
        fetchObjects("__ORACO__RouteInventory_cMaster", queryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects curRouteInventory =
            (CollectionOfPersistenceObjects)super.get("__ORACO__RouteInventory_cMaster");
        PersistenceObject curVanInventoryPO = null;
        if (curRouteInventory != null) {
            for (int i = 0; i < curRouteInventory.size(); i++) {
                curVanInventoryPO = (PersistenceObject)curRouteInventory.get(i);

                // The product is matched again here rather than trusting the query filter alone,
                // and only the first matching row is used. If no row matches, the spare count
                // stays zero.
                if (((String)curVanInventoryPO.get("__ORACO__Product_Id_c")).equals(productId)) {
                    String sellableQtyStr =
                        (String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__SellableQuantity_c");
                    if (null == sellableQtyStr || "".equals(sellableQtyStr)) {
                        sellableQtyStr = "0";
                    }
                    // A blank or missing sellable quantity counts as zero. A non-numeric string
                    // throws NumberFormatException here.
                    Integer sellableQty = new Integer(sellableQtyStr);

                    // The spare count can be negative. For example, 10 sellable minus 15 scheduled
                    // gives -5.
                    prodSpareCount = sellableQty - requiredQty;
                    break;
                }
            }
        }
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "xxxxxxxx prodSpareCount:" + prodSpareCount);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return prodSpareCount;
    }

    /**
     * This method loads route context and the cached "RequiredQty" and "SellableProducts" maps
     * into page-flow scope and the offline cache, then fetches and processes route inventory and
     * its transactions. It always returns null.
     */
    protected String fetchRouteInventoryObjects() {
        try {
            String LOG_METHOD = "fetchRouteInventoryObjects()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

            Boolean superUser = (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.SuperUser}");
            Boolean dcCheckerUser = (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.DCCheckerUser}");
            Boolean salesRepDCCUser = (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.SalesRepDCCheckerUser}");
            //If Profile Value is No and current user is neither SU, DCC nor sales rep DCC then set the
            //isEditInventory page flow scope variable value to false.
            String profileName = "__ORACO__ENABLE_REP_FULL_ACCESS_ON_ROUTE_INVENTORY";
            String profileValue = getUserProfileValue(profileName);

            // If any of the three role flags is absent from application scope, unboxing it here
            // throws NullPointerException, unless the profile check has already failed.
            if ("No".equalsIgnoreCase(profileValue) && !superUser && !dcCheckerUser && !salesRepDCCUser) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.isEditInventory}", Boolean.FALSE);
            }

            String value = null;
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchText}", null);
            ArrayList<String> queryNames = new ArrayList<String>();
            // In demo mode the query list stays empty, so each fetch that shares queryNames runs
            // without the "default" query.
            if (!isDemoMode())
                queryNames.add("default");


            String downloadedRouteId = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
            // A route id saved in preferences takes priority. Only when it is missing or empty is
            // the route resolved through the Resource and Route Allocation records.
            if (null != downloadedRouteId && !"".equals(downloadedRouteId)) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", downloadedRouteId);
            } else
            {

            //Fetch current user's Route using Resource and Route Allocation records.
            //Get the UserSettings bean object for current user.
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            Object partyId = userSettingsBean.get("PartyId");
            //Set current logged in user's party id to pageFlow scope.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}", partyId);

            fetchObjects("ResourceMaster", queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects curResources =
                (CollectionOfPersistenceObjects)super.get("ResourceMaster");

           // Only the first resource and the first route allocation are used. When none exist,
           // ResourceId or RouteId is left as it was.
           if (curResources != null && curResources.size() > 0) {
                String resoureId =
                    (String)((PersistenceObject)curResources.get(0)).get("ResourceProfileId");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.ResourceId}", resoureId);
            }

            fetchObjects("__ORACO__RouteAllocation_cMaster", queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects curRouteAlloc =
                (CollectionOfPersistenceObjects)super.get("__ORACO__RouteAllocation_cMaster");
             if (curRouteAlloc != null && curRouteAlloc.size() > 0) {
                String routeId =
                    (String)((PersistenceObject)curRouteAlloc.get(0)).get("__ORACO__Route_Id_c");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", routeId);
            }
            }

            OfflineCache offCache = new OfflineCache();
            String requiredQtyStr = offCache.getPreference("RequiredQty");
            JSONObject shipmentLineProductMap = null;
            // The cached required-quantity map is reused outside demo mode. In demo mode it is
            // always rebuilt and written back, overwriting the cache.
            if (null != requiredQtyStr && !isDemoMode()) {
                shipmentLineProductMap = Utility.readJsonFromString(requiredQtyStr);
            } else {
                shipmentLineProductMap = new JSONObject();
                ArrayList<String> shipmentQueryNames = new ArrayList<String>();
                if (!isDemoMode())
                    shipmentQueryNames.add("readyShipments");
                fetchObjects("__ORACO__ShipmentDSD_cMaster", shipmentQueryNames, 0, 499, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects curShipments =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentDSD_cMaster");
                if (null != curShipments) {
                    boolean boolCheck;
                    for (int i = 0; i < curShipments.size(); i++) {
                        String curShipmentId = (String)((PersistenceObject)curShipments.get(i)).get("Id");
                        // itemKey is set to each shipment's id before its lines are fetched, which
                        // lets the line fetch select lines for that shipment.
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", curShipmentId);
                        if (!isDemoMode()) {
                            String shipmentDateStr =
                                (String)((PersistenceObject)curShipments.get(i)).get("__ORACO__ShipmentDate_c");
                            Date shipmentDate = DateTimeUtil.stringToDate(shipmentDateStr);
                            // Outside demo mode, only shipments dated today contribute. In demo
                            // mode every shipment counts.
                            boolCheck = DateTimeUtil.isToday(shipmentDate);
                        } else
                            boolCheck = true;
                        if (boolCheck) {
                            fetchObjects("__ORACO__ShipmentLineDSD_cMaster", queryNames, 0, 499, "default",
                                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                            CollectionOfPersistenceObjects curShipmentLines =
                                (CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentLineDSD_cMaster");
                            if (null != curShipmentLines) {
                                for (int j = 0; j < curShipmentLines.size(); j++) {
                                    String prodId =
                                        (String)((PersistenceObject)curShipmentLines.get(j)).get("__ORACO__Product_Id_c");
                                    String prodQtyStr =
                                        (String)((PersistenceObject)curShipmentLines.get(j)).get("__ORACO__Quantity_c");
                                    if (null == prodQtyStr || "".equals(prodQtyStr)) {
                                        prodQtyStr = "0";
                                    }
                                    Integer prodQty = new Integer(prodQtyStr);
                                    Integer curMapQty = new Integer(0);
                                    try {
                                        // JSONObject.get throws for a product id not yet in the
                                        // map, which lands here as zero. Quantities for the same
                                        // product therefore add up across lines and shipments, for
                                        // example 4 + 6 giving 10.
                                        curMapQty = (Integer)shipmentLineProductMap.get(prodId);
                                    } catch (Exception exp) {
                                        curMapQty = 0;
                                    }
                                    prodQty = prodQty + curMapQty;
                                    shipmentLineProductMap.put(prodId, prodQty);
                                }


                            }


                        }
                    }

                }
                // The map is stored even when it is empty, which stops the next call to
                // getProductSpareCount from triggering another rebuild.
                offCache.addPreference("RequiredQty", shipmentLineProductMap.toString());
            }

            fetchObjects("__ORACO__Route_cMaster", queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects curRoute =
                (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cMaster");
            // renderNonSellable defaults to false and becomes true only when the first route has a
            // non-empty assortment id.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.renderNonSellable}", Boolean.FALSE);
            if (null != curRoute && curRoute.size() > 0) {
                String prodAssortmentId =
                    (String)((PersistenceObject)curRoute.get(0)).get("__ORACO__Assortment_Id_c");
                if (null != prodAssortmentId && !"".equals(prodAssortmentId)) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.renderNonSellable}", Boolean.TRUE);
                    //Set ProductAssortmentId in Page flow scope.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.productAssortmentId}", prodAssortmentId);
                } else {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.renderNonSellable}", Boolean.FALSE);
                }
            }
            //Groom Sellable Products
            String sellableProductsStr = offCache.getPreference("SellableProducts");
            JSONObject sellableProductMap = null;
            // The sellable-products cache follows the same rule as RequiredQty: it is reused
            // outside demo mode and otherwise rebuilt.
            if (null != sellableProductsStr && !isDemoMode()) {
                sellableProductMap = Utility.readJsonFromString(sellableProductsStr);
            } else {
                sellableProductMap = new JSONObject();
                ArrayList<String> prodAssortLineQueryNames = new ArrayList<String>();
                if (!isDemoMode())
                    prodAssortLineQueryNames.add("nonSellableSearch");

                fetchObjects("__ORACO__ProdAssortmentLine_cMaster", prodAssortLineQueryNames, 0, 499, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects curProdAssortLines =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__ProdAssortmentLine_cMaster");
                if (null != curProdAssortLines) {


                    for (int k = 0; k < curProdAssortLines.size(); k++) {
                        String sellableProd =
                            (String)((PersistenceObject)curProdAssortLines.get(k)).get("__ORACO__Sellable_c");
                        String prodAssortLineProdId =
                            (String)((PersistenceObject)curProdAssortLines.get(k)).get("__ORACO__SKU_Id_c");
                        // Keys are SKU ids and values are the raw sellable flags. When an SKU
                        // appears more than once, the last line read wins.
                        sellableProductMap.put(prodAssortLineProdId, sellableProd);

                    }


                }
                offCache.addPreference("SellableProducts", sellableProductMap.toString());
            }



            fetchObjects("__ORACO__RouteInventory_cMaster", queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            // Route inventory is fetched last so that RouteId, ResourceId and both cached maps are
            // already in place when processRouteInventory runs.
            processRouteInventory(Boolean.TRUE);
            //Fetch Route Inventory Transactions.
            fetchObjects("__ORACO__RouteInvTransDSD_cMaster", queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            // Transactions are processed after the inventory they apply to has been processed.
            processRouteInvTrans();

            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
            return value;
        } catch (Throwable thrown) {
            // Rethrow checked exceptions without declaring them.
            throw rethrow$(thrown);
        }
    }

}
