package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.FragmentBean;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Tablet data control for the consumer goods vertical.
 */
public class CGTabletDataControl extends CGBaseDataControl {

    private final Class LOG_CLASS = this.getClass();

    public static final ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    public void settleRoute() {
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        Object ownerId = userSettingsBean.get("PartyId");

        Object ownerName = userSettingsBean.get("PartyName");

        ArrayList<String> queryNames = new ArrayList<String>();              
        
        // In demo mode the query list stays empty, so the fetch runs without the "default" query.
        if(!isDemoMode()) {
            queryNames.add("default");
        }

        // GET ROUTE ID
        String routeId = (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
        String resourceId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.LoggedInResourceId}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", routeId);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}", ownerId);


        // Rows 0 to 499 are requested, so at most 500 records come back.
        this.fetchObjects("__ORACO__RouteCheckInHist_cDetail", queryNames, 0, 499, "default",
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

        CollectionOfPersistenceObjects curRouteCheckInHistColl =
            (CollectionOfPersistenceObjects) super.get("__ORACO__RouteCheckInHist_cDetail");

        // The check-out sales rep, name and time are written on the first check-in history row
        // only, and only when the collection was returned.
        if (null != curRouteCheckInHistColl) {
            ((PersistenceObject) curRouteCheckInHistColl.get(0)).put("__ORACO__CheckOutSalesRep_Id_c", resourceId);
            ((PersistenceObject) curRouteCheckInHistColl.get(0)).put("__ORACO__CheckOutSalesRep_c", ownerName);
            ((PersistenceObject) curRouteCheckInHistColl.get(0)).put("__ORACO__CheckOutTime_c",
                                                                     DateTimeUtil.getCurrentDate());
            super.put("__ORACO__RouteCheckInHist_cDetail", curRouteCheckInHistColl);

            // Raise the before-save and after-save script events around the commit
            try {
                StringBuilder scriptOutcomeMsges = new StringBuilder();
                boolean pleaseTerminateSave =
                    raiseBeforeSaveEvent("__ORACO__RouteCheckInHist_c", "__ORACO__RouteCheckInHist_cDetail", 0,
                                         scriptOutcomeMsges);
                // A true result from the before-save scripts cancels the commit and the after-save
                // event. Messages the scripts collected are still shown below in both cases.
                if (!pleaseTerminateSave) {
                    super.commitType("__ORACO__RouteCheckInHist_cDetail");

                    this.raiseAfterSaveEvent("__ORACO__RouteCheckInHist_c", "__ORACO__RouteCheckInHist_cDetail", 0,
                                             scriptOutcomeMsges);
                }
                if (scriptOutcomeMsges.length() > 0) {
                    String messages = scriptOutcomeMsges.toString();
                    ScriptingUtil.showAlert("Activity", messages);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The alert shows the cause's message when there is one, because the wrapping
                // exception's own message is usually less specific.
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "navigator.notification.alert",
                                                                          new Object[] { e.getCause() != null ?
                                                                                         e.getCause().getMessage() :
                                                                                         e.getMessage(),
                                                                                         null,
                                                                                         resourceBundle.getString("Header.Error1"),
                                                                                         resourceBundle.getString("Action.OK3") });
                // Returning here leaves the route status, the report flag and the feature switch
                // unchanged, so the route stays unsettled after a failed save.
                return;
            }

            // The route is marked SETTLED only when the save block finishes without an exception.
            // The report flag and the summary source are cleared so the next route starts empty.
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteStatus}", "SETTLED");
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.generatedRouteSettlementReport}", "");
            AdfmfJavaUtilities.setELValue("#{applicationScope.sourceForRouteSettlementSummary}", null);

            AppUtilBean.resetNewFeatureAndDisableOldFeature("Activity", AdfmfJavaUtilities.getFeatureId());
        }
    }

    public String fetchPaymentTabDetail() {
        final String LOG_METHOD = "fetchPaymentDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String paymentId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.PaymentId}");

        // Payment type, pay-for and coupon data are fetched before the payment itself.
        this.fetchPaymentType();

        this.fetchPayFor();

        this.fetchCoupon();   

        ArrayList<String> queryNames = new ArrayList<String>();              
        
        if(!isDemoMode()) {            
            queryNames.add("default");
        }

        this.fetchObjects("__ORACO__PaymentDSD_cDetail", queryNames, 0, 499, "default", 
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        this.fetchObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0, 499, "default", 
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

        FragmentBean mFragmentBean = new FragmentBean();

        // The fragment name looked up here is what the method returns to the caller.
        String pageFragmentName = mFragmentBean.getFragment("__ORACO__PaymentLineDSD_cTabMasterPageDef");

        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();

        //Retrieve Party Name from user settings
        Object PartyName  = userSettingsBean.get("PartyName");

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.PartyName}", PartyName);

        // The payment and line processing must come after both fetches, because it reads the
        // collections those fetches filled.
        this.processPayment();
        this.processPaymentLine();
        this.setDetailLayout("__ORACO__PaymentDSD_cDetail");
        
        // The child row counts are recomputed after processing so the tab counts match the fetched
        // lines.
        this.updateChildTypeTotalRowCount("__ORACO__PaymentDSD_cDetail", this.getChildTypes("__ORACO__PaymentDSD_cDetail"));
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return pageFragmentName;
    }

    /**
     * Copies the amount due onto the first payment row and publishes that row's Id as itemKey for
     * the lines table.
     */
    private void processPayment() {
        // checked exceptions are rethrown unchecked
        try {
            final String LOG_METHOD = "processPayment()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

            String mTransientData;
            CollectionOfPersistenceObjects paymentPOS = (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentDSD_cDetail");
            String amountDue = null;


            if (null != paymentPOS && paymentPOS.size() > 0) {
                //Getting the Amount_Due from payment in Transient Data
                //and putting that in the collection
                mTransientData = (String) ((PersistenceObject) paymentPOS.get(0)).getTransientData();
                if (null != mTransientData) {
                    JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
                    // Trans_AmountDue comes from the first payment's transient JSON. When there is
                    // no transient data, null is stored.
                    amountDue = (String) mTransientJson.get("Trans_AmountDue");
                }
                ((PersistenceObject) paymentPOS.get(0)).putXXX("Trans_AmountDue", amountDue);

                // use pageFlowScope to pass id of __ORACO__PaymentDSD_c object to the table
                
                String itemKey = (String) ((PersistenceObject) paymentPOS.get(0)).get("Id");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", itemKey);          
            }
            // The collection is put back even when it is null or empty.
            super.put("__ORACO__PaymentDSD_cDetail", paymentPOS);
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * getString and getInt throw when a key is missing, and that failure reaches the caller as an
     * unchecked exception.
     */
    private void processPaymentLine() {
        // checked exceptions are rethrown unchecked
        try {
            String mTransientData;
            JSONObject mTransientJson;
            final String LOG_METHOD = "processPaymentLine()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

            CollectionOfPersistenceObjects paymentLinePOS = (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentLineDSD_cMaster");

            if (null != paymentLinePOS) {
                for (int i = 0; i < paymentLinePOS.size(); i++) {
                    String payType = (String) ((PersistenceObject) paymentLinePOS.get(i)).get("__ORACO__Type_c");
                    // Only credit-line payment lines get the credit fields. A line with empty
                    // transient data keeps its current values.
                    if (null != payType && payType.equalsIgnoreCase("ORA_ACO_PAYMENT_TYPE_CRLINE")) {
                        mTransientData = (String) ((PersistenceObject) paymentLinePOS.get(i)).getTransientData();
                        mTransientJson = new JSONObject();
                        if (null != mTransientData && mTransientData.length() > 0) {
                            mTransientJson = Utility.readJsonFromString(mTransientData);
                            ((PersistenceObject) paymentLinePOS.get(i)).putXXX("Trans_CreditAvailable",
                                                                               mTransientJson.getString("Trans_CreditAvailable"));
                            ((PersistenceObject) paymentLinePOS.get(i)).putXXX("Trans_CreditNoteAvailable",
                                                                               mTransientJson.getInt("Trans_CreditNoteAvailable"));
                        }
                    }
                }
                super.put("__ORACO__PaymentLineDSD_cMaster", paymentLinePOS);
            }
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Loads the current route's product assortment lines for the non-sellable product picker. It
     * returns null, so no navigation happens.
     */
    public String fetchProdAssortmentLinePicker() {

        ArrayList<String> queryNames1 = new ArrayList<String>();
        queryNames1.add("nonSellableSearch");

        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        // get currently downloaded route
        String downloadedRouteId =
            (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
        // The route id is placed in pageFlowScope before the route fetch runs.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", downloadedRouteId);


        //get the route assortment id
        this.fetchObjects("__ORACO__Route_cMaster", queryNames, 0, 499, "default",
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        CollectionOfPersistenceObjects curRoute = (CollectionOfPersistenceObjects) super.get("__ORACO__Route_cMaster");

        // The assortment id from the first route row must be in pageFlowScope before the
        // assortment line fetch that follows.
        String prodAssortmentId = (String) ((PersistenceObject) curRoute.get(0)).get("__ORACO__Assortment_Id_c");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.productAssortmentId}", prodAssortmentId);

        //fetch Product Assortment Lines
        this.fetchObjects("__ORACO__ProdAssortmentLine_cMaster", queryNames1, 0, 499, "default",
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

        return null;
    }


    /**
     * Filters the assortment lines by a case-insensitive match of the search text in the SKU name,
     * using flags rather than removing rows.
     */
    public void searchProdAssortmentLineProduct() {
        final String LOG_METHOD = "searchProdAssortmentLineProduct()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String currentSearchText = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");

        CollectionOfPersistenceObjects curProducts =
            (CollectionOfPersistenceObjects) super.get("__ORACO__ProdAssortmentLine_cMaster");

        ArrayList<String> productIdList = new ArrayList<String>();
        int rowCnt = 0;

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}", null);

        // Every row gets HideProduct set to "TRUE" or "FALSE". An empty or null search text shows
        // each SKU once.
        for (int i = 0; i < curProducts.size(); i++) {
            String productName = (String) ((PersistenceObject) curProducts.get(i)).get("__ORACO__SKU_c");
            String prodId = (String) ((PersistenceObject) curProducts.get(i)).get("__ORACO__SKU_Id_c");

            // De-duplicates by SKU id. Only visible rows add their id, so a later row with the
            // same SKU is hidden only if an earlier one is already shown.
            if (productIdList.contains(prodId)) {
                ((PersistenceObject) curProducts.get(i)).putXXX("HideProduct", "TRUE");
            } else if (null == currentSearchText || currentSearchText.equals("")) {
                ((PersistenceObject) curProducts.get(i)).putXXX("HideProduct", "FALSE");
                productIdList.add(prodId);
                     rowCnt = rowCnt + 1;
            } else if (productName.toLowerCase().contains(currentSearchText.toLowerCase()) == Boolean.TRUE) {
                ((PersistenceObject) curProducts.get(i)).putXXX("HideProduct", "FALSE");
                productIdList.add(prodId);
                rowCnt = rowCnt + 1;
            } else if (null != currentSearchText && currentSearchText.length() != 0 &&
                       productName.toLowerCase().contains(currentSearchText.toLowerCase()) == Boolean.FALSE) {
                ((PersistenceObject) curProducts.get(i)).putXXX("HideProduct", "TRUE");
                }
            }
        // rowCnt counts the distinct visible products, and when it is zero the no-products message
        // is shown.
        if (rowCnt > 0) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}", null);
        } else{
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}", resourceBundle.getString("OText.Noproductstodisplay"));
        }
        super.put("__ORACO__ProdAssortmentLine_cMaster", curProducts);
        //refresh dc
        providerChangeSupport.fireProviderRefresh("__ORACO__ProdAssortmentLine_cMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public void addNonSellableProductToRouteInv() {

        final String LOG_METHOD = "addNonSellableProductToRouteInv()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // The search text is cleared so the picker opens unfiltered next time.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchText}", null);

        String selectDone = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.multiSelectDone}");
        // A null value or "N" means nothing was picked. The whole block is skipped then, including
        // the exit log.
        if (null != selectDone && !selectDone.equals("N")) {

            List listOfSelectedProducts;
            // get all the selected rows
            try {
                listOfSelectedProducts = (List) AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");

                if (null != listOfSelectedProducts) {
                    Iterator listOfSelectedProductsIterator = listOfSelectedProducts.iterator();
                    while (listOfSelectedProductsIterator.hasNext()) {
                        // Each row has its own try, so a failing row is logged and the rest are
                        // still added.
                        try {
                            // get each row
                            HashMap<Object, Object> products = (HashMap) listOfSelectedProductsIterator.next();
                            HashMap<Object, Object> bindings = (HashMap) products.get("bindings");

                            OfflineCache offCache = new OfflineCache();

                            String routeId = offCache.getPreference("__ORACO__Route_Id_c");

                            String productId = (String) getValue(bindings, "__ORACO__SKU_Id_c");
                            String productName = (String) getValue(bindings, "__ORACO__ProductName_c");
                            String uom = (String) getValue(bindings, "__ORACO__UOMValue_c");
                            // New route inventory rows start at zero in the unsellable quantity
                            // field.
                            createRouteInventory(routeId, productId, productName, uom, new Integer(0),
                                                 "__ORACO__UnsellableQuantity_c");
                        } catch (Exception e) {
                            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                        }
                    }
                }
            } catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            }
            // Route inventory is reprocessed and refreshed once, after all selected rows have been
            // added.
            this.processRouteInventory(Boolean.FALSE);
            providerChangeSupport.fireProviderRefresh("__ORACO__RouteInventory_cMaster");
            AdfmfJavaUtilities.flushDataChangeEvent();
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

        }

    }
    
    /**
     * Any exception is swallowed, so on failure the list simply is not refreshed.
     */
    public void fetchNearbyObjects() {
        try {
            super.fetchObjects();

            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            
            // A saved search is sent as an extra query name with the "$ss$" prefix. For example,
            // "Mine" is sent as "$ss$Mine".
            if (AdfmfJavaUtilities.getELValue("#{pageFlowScope.savedSearch}") != null)
            {
            String savedSearchQuery = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.savedSearch}");
            savedSearchQuery = "$ss$" + savedSearchQuery;
            queryNames.add(savedSearchQuery);
            }

            this.fetchObjects("OrganizationDetail", queryNames, 0, 499, "default",
                              TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
            this.providerChangeSupport.fireProviderRefresh("properties");

            AdfmfJavaUtilities.flushDataChangeEvent();

        } catch (Exception e) {
        }
    }
    
    /**
     * Builds map marker image paths for each account from the number of accounts sharing its
     * address.
     */
    public void addMarkerImageForNearbyObjects() {
        final String LOG_METHOD = "fetchOrganizationSurveyList()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            String partyId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", partyId);
            HashMap < String, Integer > hm = new HashMap<>();
            String imagePath = "/oracle/apps/crm/mobile/ui/resources/images/func_mappins";
            String sourceImagePath = null;
            String sourceSelectedImagePath = null;
            String appendCount = null;
            String uniqueLocation = null;
            String uniqueLocationKey = null;
            
            ArrayList < String > queryNames = new ArrayList < String > ();
            this.fetchObjects("OrganizationDetail", queryNames, 0, 499, "default",
                TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

            CollectionOfPersistenceObjects mAllAccountRecords =
                (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
            
            // With no accounts the method returns before anything is stored under
            // NearbyCustomerMaster.
            if (null == mAllAccountRecords || mAllAccountRecords.isEmpty()) {
                return;
            }
            PersistenceObject addressPO = null;
            String latitude = null;
            String longitude = null;
            for (PersistenceObject accountPO: mAllAccountRecords) {
                if (null != accountPO) {
                    ArrayList <PersistenceObject > addresses =
                        (ArrayList < PersistenceObject > ) accountPO.get("PrimaryAddress");
                    if (null != addresses && !addresses.isEmpty()) {

                        for (int i = 0; i < addresses.size(); i++) {
                            addressPO = addresses.get(i);
                            latitude = (String)addressPO.get("Latitude");
                            longitude = (String)addressPO.get("Longitude");
                            // Only addresses with both latitude and longitude are used. When an
                            // account has several such addresses, the last one in the list is the
                            // one that stays on the account.
                            if (latitude != null && !latitude.isEmpty() && longitude != null &&
                                !longitude.isEmpty()) {
                                accountPO.putXXX("PrimaryAddress__FormattedAddress", 
                                                 (String)addressPO.get("FormattedAddress"));
                                accountPO.putXXX("Latitude", latitude);
                                accountPO.putXXX("Longitude", longitude);
                                uniqueLocation = addressPO.get("PrimaryAddress__FormattedAddress").toString();
                                // Counts how many addresses with coordinates share a formatted
                                // address, so stacked pins can show a number.
                                hm.merge(uniqueLocation, 1, Integer::sum);
	        		    }
	        		}

	            }

             // An empty map means no address had both coordinates, so no marker image paths are
             // set.
             if(!hm.isEmpty()){
                 
                    //traverse mAllAccountRecords to match FormattedAddress
                    for(int i = 0; i < mAllAccountRecords.size(); i++){
                    PersistenceObject po = (PersistenceObject) mAllAccountRecords.get(i);
                    
                    if(po.get("PrimaryAddress__FormattedAddress") != null){
                        uniqueLocationKey = (String) po.get("PrimaryAddress__FormattedAddress");
                        int aggregatedCount;
                       if(hm.containsKey(uniqueLocationKey))
                        {
                          aggregatedCount = hm.get(uniqueLocationKey);
                        }
                        else
                        {
                          // An address with no entry in the map is treated as a single pin.
                          aggregatedCount = 1;
                        }
                        // Counts above 9 share one image. For example, 3 accounts at one address
                        // give "func_mappins3_32_ena.png", and 12 accounts give
                        // "func_mappins10_32_ena.png".
                        appendCount = aggregatedCount > 9 ? "10" : String.valueOf(aggregatedCount);

                        sourceImagePath = imagePath + appendCount +"_32_ena.png";
                        sourceSelectedImagePath = imagePath + appendCount +"_32_act.png";

                        po.putXXX("sourceImagePath", sourceImagePath);
                        po.putXXX("sourceSelectedImagePath", sourceSelectedImagePath);
       	        }
       	            }
                }
                                
            }
            }
          // The marked accounts are stored under NearbyCustomerMaster, not back under
          // OrganizationDetail.
          super.put("NearbyCustomerMaster", mAllAccountRecords);
                    
    }            
                catch (Exception e) 
        {
          e.getStackTrace();
        }
    }

    /**
     * These overrides add entry and exit logging around the inherited behaviour and change nothing
     * else.
     */
    @Override
    public void populateContainerBalanceInAccountContainerClass() {
        final String LOG_METHOD = "populateContainerBalanceInAccountContainerClass()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
            super.populateContainerBalanceInAccountContainerClass();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    @Override
    public void fetchAccountContainerClass() {
        final String LOG_METHOD = "fetchAccountContainerClass()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
            super.fetchAccountContainerClass();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    @Override
    public String fetchCurrentBalanceFromAccountContainerClass(String pAccountId, String pContainerClassId) {
        final String LOG_METHOD = "fetchCurrentBalanceFromAccountContainerClass()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String mCurrentBalance  = super.fetchCurrentBalanceFromAccountContainerClass(pAccountId, pContainerClassId);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return mCurrentBalance;
    }

    @Override
    public void commitCurrentBalanceFromAccountContainerClass(String pAccountId, String pContainerClassId, String pCurrentBalance) {
        final String LOG_METHOD = "commitCurrentBalanceFromAccountContainerClass()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
            super.commitCurrentBalanceFromAccountContainerClass(pAccountId, pContainerClassId, pCurrentBalance);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    @Override
    public void fetchAccountContainerClassSelectManyLOV() {
        final String LOG_METHOD = "fetchAccountContainerClassSelectManyLOV()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
            super.fetchAccountContainerClassSelectManyLOV();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

}
