package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.bean.survey.SurveyService;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class AppointmentDataControl extends CGBaseDataControl {
    private final Class LOG_CLASS = getClass();

    public static final ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    public void fetchRouteInventoryPicker() {
        final String LOG_METHOD = "fetchRouteInventoryPicker()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");

        // At most the records in the range 0 to 499 are fetched for the picker.
        fetchObjects("__ORACO__RouteInventory_cSelectOneListOfValues", queryNames,
                                    0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects curRouteInvs = (CollectionOfPersistenceObjects) super.get("__ORACO__RouteInventory_cSelectOneListOfValues");
        if (null != curRouteInvs) {
            // The count is published only when the collection exists; otherwise the previous page
            // flow value stays.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteInvCnt}", curRouteInvs.size());
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Searches the route allocations of the downloaded route and adds the contact details
     * of each allocated resource to them.
     */
    public void searchRouteAllocation() {
        final String LOG_METHOD = "searchRouteAllocation()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String downloadedRouteId =
            (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", downloadedRouteId);
        super.typeNameList[0] = "__ORACO__RouteAllocation_cMaster";
        search();

        CollectionOfPersistenceObjects curRouteAllocs =
            (CollectionOfPersistenceObjects) super.get("__ORACO__RouteAllocation_cMaster");

        if (null != curRouteAllocs) {
            for (int i = 0; i < curRouteAllocs.size(); i++) {
                String resourceId =
                    (String) ((PersistenceObject) curRouteAllocs.get(i)).get("__ORACO__Resource_Id_c");
                // The resource id of this allocation is placed in page flow scope before the
                // ResourceMaster fetch that follows, so each fetch runs for the current
                // allocation.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.ResourceProfileId}", resourceId);
                ArrayList<String> queryNames = new ArrayList<String>();
                // In demo mode no named query is passed to the fetch.
                if (!isDemoMode()) {
                    queryNames.add("byResourceProfileId");
                }

                fetchObjects("ResourceMaster", queryNames, 0, 499,
                                            "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                CollectionOfPersistenceObjects curResources = (CollectionOfPersistenceObjects) super.get("ResourceMaster");
                // Only the first resource record is used. Allocations with no matching resource
                // keep their contact fields unchanged.
                if(curResources != null && curResources.size() > 0) {
                    String emailAddress = (String) ((PersistenceObject) curResources.get(0)).get("EmailAddress");
                    String formattedAddress = (String) ((PersistenceObject) curResources.get(0)).get("FormattedAddress");
                    String formattedPhoneNumber = (String) ((PersistenceObject) curResources.get(0)).get("FormattedPhoneNumber");

                    ((PersistenceObject) curRouteAllocs.get(i)).putXXX("EmailAddress", emailAddress);
                    ((PersistenceObject) curRouteAllocs.get(i)).putXXX("FormattedAddress", formattedAddress);
                    ((PersistenceObject) curRouteAllocs.get(i)).putXXX("FormattedPhoneNumber", formattedPhoneNumber);
                }
            }

            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteAllocationCnt}", curRouteAllocs.size());
            
            try {
                // The enriched collection is stored back and committed. A failure here is only
                // printed, and the UI refresh below still runs.
                super.put("__ORACO__RouteAllocation_cMaster", curRouteAllocs);
                super.commitType("__ORACO__RouteAllocation_cMaster");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /* fire provider refresh to refresh UI*/
        providerChangeSupport.fireProviderRefresh("__ORACO__RouteAllocation_cMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public String fetchRouteAllocationObjects() {
        final String LOG_METHOD = "fetchRouteAllocationObjects()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String value = null;
        ArrayList<String> queryNames = new ArrayList<String>();

        if (!isDemoMode()) {
            queryNames.add("allOtherRoutes");
        }

        String downloadedRouteId =
            (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", downloadedRouteId);

        fetchObjects("__ORACO__RouteAllocation_cMaster", queryNames, 0,
                                    499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects curRouteAllocs =
            (CollectionOfPersistenceObjects) super.get("__ORACO__RouteAllocation_cMaster");

        if (null != curRouteAllocs) {
            for (int i = 0; i < curRouteAllocs.size(); i++) {
                String resourceId =
                    (String) ((PersistenceObject) curRouteAllocs.get(i)).get("__ORACO__Resource_Id_c");
                // The resource id is set before each fetch, as in searchRouteAllocation, so the
                // lookup targets this allocation.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.ResourceProfileId}", resourceId);
                ArrayList<String> queryNames1 = new ArrayList<String>();
                if (!isDemoMode()) {
                    queryNames1.add("byResourceProfileId");
                }

                fetchObjects("ResourceMaster", queryNames1, 0, 499,
                                            "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                CollectionOfPersistenceObjects curResources = (CollectionOfPersistenceObjects) super.get("ResourceMaster");
                if(curResources != null && curResources.size() > 0) {
                    String emailAddress = (String) ((PersistenceObject) curResources.get(0)).get("EmailAddress");
                    String formattedAddress = (String) ((PersistenceObject) curResources.get(0)).get("FormattedAddress");
                    String formattedPhoneNumber = (String) ((PersistenceObject) curResources.get(0)).get("FormattedPhoneNumber");

                    ((PersistenceObject) curRouteAllocs.get(i)).putXXX("EmailAddress", emailAddress);
                    ((PersistenceObject) curRouteAllocs.get(i)).putXXX("FormattedAddress", formattedAddress);
                    ((PersistenceObject) curRouteAllocs.get(i)).putXXX("FormattedPhoneNumber", formattedPhoneNumber);
                }
            }

            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteAllocationCnt}", curRouteAllocs.size());
            try {
                super.put("__ORACO__RouteAllocation_cMaster", curRouteAllocs);
                super.commitType("__ORACO__RouteAllocation_cMaster");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

        // This value is never assigned, so the method always returns null.
        return value;
    }

    /**
     * Shows or hides the downloadable routes depending on whether their name
     * contains the search text.
     */
    public void searchRouteDownload() {
        final String LOG_METHOD = "searchRouteDownload()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        CollectionOfPersistenceObjects curRouteDownload =
            (CollectionOfPersistenceObjects) super.get("__ORACO__Route_cDownloadMaster");

        int showCnt = 0;
        String currentSearchText = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
        String routeName = null;

        for (int i = 0; i < curRouteDownload.size(); i++) {
            routeName =
                    (String) ((PersistenceObject) curRouteDownload.get(i)).get("RecordName");
            // An empty search text shows every route. A non-empty one keeps only routes whose
            // RecordName contains it, ignoring case.
            if (currentSearchText.equals("")) {
                ((PersistenceObject) curRouteDownload.get(i)).putXXX("ShowVanInv",
                                                                                                     Boolean.TRUE);
                showCnt++;
                continue;
            } else
                if (null != currentSearchText &&
                    currentSearchText.length() != 0 &&
                    routeName.toUpperCase().contains(currentSearchText.toUpperCase()) ==
                    Boolean.FALSE.booleanValue()) {
                    ((PersistenceObject) curRouteDownload.get(i)).putXXX("ShowVanInv",
                                                                                                         Boolean.FALSE);
                    continue;
                } else
                    if (routeName.toUpperCase().contains(currentSearchText.toUpperCase()) ==
                        Boolean.TRUE.booleanValue()) {
                        ((PersistenceObject) curRouteDownload.get(i)).putXXX("ShowVanInv",
                                                                                                             Boolean.TRUE);
                        showCnt++;
                        continue;
                    }
        }

        super.put("__ORACO__Route_cDownloadMaster", curRouteDownload);

        // showCnt holds the number of routes left visible by this search.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showCnt}", showCnt);

        /* fire provider refresh to refresh UI*/
        providerChangeSupport.fireProviderRefresh("__ORACO__Route_cDownloadMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * Runs the search and processes the route inventory again.
     */
    public void searchRouteInventory() {
        final String LOG_METHOD = "searchRouteInventory()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        search();
        // The inventory is processed again after each search so it reflects the new results.
        processRouteInventory(Boolean.TRUE);

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    @Override
    public void searchProduct() {
        super.searchProduct();
    }

    /**
     * Hides the shipment line products whose name does not contain the search text,
     * as well as repeated products.
     */
    public void searchShipmentLineProduct() {
        final String LOG_METHOD = "searchShipmentLineProduct()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String currentSearchText = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");

        CollectionOfPersistenceObjects curProducts =
            (CollectionOfPersistenceObjects) super.get("__ORACO__ShipmentLineDSD_cMaster");

        ArrayList<String> productIdList = new ArrayList<String>();
        int rowCnt = 0;
        // The message is cleared first and is set again only if no product remains visible.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}", null);

        for (int i = 0; i < curProducts.size(); i++) {
            String productName =
                (String) ((PersistenceObject) curProducts.get(i)).get("__ORACO__Product_c");

            String prodId =
                (String) ((PersistenceObject) curProducts.get(i)).get("__ORACO__Product_Id_c");
            // A product id already shown hides any later row for the same product, even if it
            // matches. Only rows that end up visible add their id, so the first matching row of
            // each product is the one displayed.
            if (productIdList.contains(prodId)) {
                ((PersistenceObject) curProducts.get(i)).putXXX("HideProduct", "TRUE");
            } else
                if (currentSearchText.equals("")) {
                    ((PersistenceObject) curProducts.get(i)).putXXX("HideProduct", "FALSE");
                    productIdList.add(prodId);
                    rowCnt++;
                } else
                    if (productName.toLowerCase().contains(currentSearchText.toLowerCase()) ==
                        Boolean.TRUE.booleanValue()) {
                        ((PersistenceObject) curProducts.get(i)).putXXX("HideProduct", "FALSE");
                        productIdList.add(prodId);
                        rowCnt++;
                    } else
                        if (null != currentSearchText &&
                            currentSearchText.length() != 0 &&
                            productName.toLowerCase().contains(currentSearchText.toLowerCase()) ==
                            Boolean.FALSE.booleanValue()) {
                            ((PersistenceObject) curProducts.get(i)).putXXX("HideProduct", "TRUE");
                        }
        }

        // rowCnt counts distinct visible products. Zero visible products shows the "no products"
        // text from the resource bundle.
        if (rowCnt > 0) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}", null);
        } else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}",
                                          resourceBundle.getString("OText.Noproductstodisplay"));
        }

        super.put("__ORACO__RouteInventory_cMaster", curProducts);

        /* fire provider refresh to refresh UI*/
        providerChangeSupport.fireProviderRefresh("__ORACO__ShipmentLineDSD_cMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public void processProductsCatalogAddition(String pObjectName) {
        final String LOG_METHOD = "processProductsCatalogAddition()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // Only SHOPPING_CART triggers any work. The other known names and unknown names leave the
        // data untouched.
        switch (pObjectName) {
        case "ORDER_EDIT":
            break;
        case "ORDER_RETURN":
            break;
        case "ROUTE_INV_EDIT":
            break;
        case "SHOPPING_CART":
            crtShppngCrtItmsFrmCtlgPckr();
            break;
        default:
            break;
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Fetches the detail record of the dynamic combo group and processes its items.
     */
    public void fetchDynamicComboDetail() {
        final String LOG_METHOD = "fetchDynamicComboDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String shapeTypeName1 = "__ORACO__ComboGroupDSD_cDetail";

        // build Query  arguments
        ArrayList<String> queryNames1 = new ArrayList<String>(1);
        queryNames1.add("default");

        // The range 0 to 1 limits the fetch to the single combo group detail record used by
        // processComboGroupItems.
        fetchObjects(shapeTypeName1, queryNames1, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        processComboGroupItems();

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    private void processComboGroupItems() {
        try {
            CollectionOfPersistenceObjects comboGroupCollection;
            PersistenceObject comboGroupPO = null;
            PersistenceObject comboGroupItemPO = null;
            String quantitySelected = null;
            String comboItemId = null;
            String noTimesToApply = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.promoQty}");
            String requiredQuantity = null;
            int finalReqQuant = 0;

            comboGroupCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ComboGroupDSD_cDetail");

            // Without a detail collection, nothing is computed and the items keep their previous
            // values.
            if (null == comboGroupCollection) {
                return;
            }

            comboGroupPO = (PersistenceObject)comboGroupCollection.get(0);
            requiredQuantity = (String)comboGroupPO.get("__ORACO__RequiredQuantity_c");
            // required quantity, multiplied by the number of times the promotion is applied
            if(StringUtils.isEmpty(noTimesToApply)){
                // The required quantity scales with the number of times the promotion is applied.
                // For example, a required quantity of "4" with promoQty "3" gives 12. An empty
                // promoQty counts as applying it once. Both values must parse as integers.
                finalReqQuant = Integer.parseInt(requiredQuantity);
            }else{
                finalReqQuant = Integer.parseInt(requiredQuantity) * Integer.parseInt(noTimesToApply);            
            }
            comboGroupPO.putXXX("RequiredQuantity",finalReqQuant);

            JSONObject mTransientJson = null;
            String mTransientData = (String)comboGroupPO.getTransientData();
            Map<String, String> myMap = new HashMap<String, String>();

            if(mTransientData != null){
                mTransientJson = Utility.readJsonFromString(mTransientData);
                quantitySelected = (String)mTransientJson.get("QuantitySelected");
                // QuantitySelected is stored as a map-style string such as "{X=2, Y=3}". Dropping
                // the first and last characters removes the braces, then the rest is split into
                // pairs. That example yields X -> "2" and Y -> "3", with spaces trimmed.
                quantitySelected = quantitySelected.substring(1, quantitySelected.length()-1);
                String[] pairs = quantitySelected.split(",");
                for(String pair: pairs){
                    // Empty fragments, as produced by "{}", are skipped so they never reach the
                    // key=value split.
                    if (null != pair && pair.length() > 0){
                        String[] keyValue = pair.split("=");
                        myMap.put(keyValue[0].trim(), keyValue[1].trim());
                    }
                }
            }

            ArrayList<PersistenceObject> comboGroupCollectionItem = (ArrayList<PersistenceObject>)comboGroupPO.get("__ORACO__ComboGroupItemCollection_c");

            // A group with no items still gets its RequiredQuantity set above before returning.
            if (null == comboGroupCollectionItem || comboGroupCollectionItem.isEmpty()) {
                return;
            }

            for (int j = 0; j < comboGroupCollectionItem.size(); j++) {
                comboGroupItemPO = comboGroupCollectionItem.get(j);
                comboItemId = (String)comboGroupItemPO.get("Id");
                Integer intDiscount = null;
                // convert formatted discount to percentage
                String discount = (String)comboGroupItemPO.get("__ORACO__Discount_c");
                if(discount != null && !discount.isEmpty()){
                    // The stored discount is a fraction; multiplying by 100 and truncating gives a
                    // whole percentage. For example, "0.155" becomes 15. With no discount,
                    // FormattedDiscount is set to null.
                    Double userDiscount = Double.valueOf(discount) * 100;
                    intDiscount = userDiscount.intValue();
                }
                comboGroupItemPO.putXXX("FormattedDiscount", intDiscount);
                // Items with no entry in the saved selection start at "0", so every item carries a
                // quantitySelected value.
                if(myMap.containsKey(comboItemId)){
                    comboGroupItemPO.putXXX("quantitySelected", myMap.get(comboItemId));
                }else{
                    comboGroupItemPO.putXXX("quantitySelected", "0");
                }
                
            }
        } catch (Throwable thrown) {
            // Any Throwable, checked or not, is passed on through rethrow$ rather than swallowed
            // here.
            throw rethrow$(thrown);
        }

    }
 
    /**
     * Fetches the objects and filters the surveys of the promotions in
     * __ORACO__Promotion_cMaster.
     *
     * @return the result of fetchObjects()
     */
    public String fetchPromotionSurveyMaster() {
        final String LOG_METHOD = "fetchPromotionSurveyMaster()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // The standard fetch runs first; the survey filtering below works on the promotions it
        // loads.
        String value = super.fetchObjects();

        ArrayList<PersistenceObject> mFinalPromotionSurveyList = new ArrayList<PersistenceObject>();
        try {

            CollectionOfPersistenceObjects mPromotionListOfAccount = (CollectionOfPersistenceObjects)super.get("__ORACO__Promotion_cMaster");
            // With no promotions, the models to display are cleared and the fetch result is
            // returned unchanged.
            if (null == mPromotionListOfAccount || mPromotionListOfAccount.size() == 0) {
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Promotion Collection Is empty for Current Account");
                clearPolicyModelsToDisplay();
                return value;
            }

            for (PersistenceObject currentPromotion : mPromotionListOfAccount) {
                ArrayList<PersistenceObject> mPrmotionSurveyList =
                    (ArrayList<PersistenceObject>)currentPromotion.get("__ORACO__PromotionSurveyCollection_c");

                if (mPrmotionSurveyList != null && mPrmotionSurveyList.size() > 0) {

                    // Surveys from all promotions are gathered into one list so they are filtered
                    // in a single pass.
                    mFinalPromotionSurveyList.addAll(mPrmotionSurveyList);
                }
            }

            if (null != mFinalPromotionSurveyList && !mFinalPromotionSurveyList.isEmpty()) {

                SurveyService surveyService = new SurveyService();
                mFinalPromotionSurveyList =
                        surveyService.filterSurveys("__ORACO__Promotion_cMaster", mFinalPromotionSurveyList);

            } else {
                // When no promotion has surveys, the models to display are cleared so surveys from
                // an earlier account do not remain.
                clearPolicyModelsToDisplay();
            }


        } catch (Exception ex) {
            // Failures during filtering are logged only; the caller still receives the fetch
            // result.
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return value;
    }


}
