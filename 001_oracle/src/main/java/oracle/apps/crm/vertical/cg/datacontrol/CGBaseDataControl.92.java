package oracle.apps.crm.vertical.cg.datacontrol;

import com.oracle.determinations.mobile.pages.CGPolicyModelPage;
import java.util.ArrayList;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Base data control for the CG screens. Its methods exchange data through
 * fetchObjects/super.get/super.put keyed by type name and through EL scope values, so the EL keys
 * set here are part of each method's contract.
 */
public class CGBaseDataControl extends BaseMobileDataControl {
    private final Class LOG_CLASS = getClass();
    private AppUtilBean appUtilBean = new AppUtilBean();
    
    /**
     * Sets the location of each activity from the primary address of its account
     * @return always null
     */
    protected String processActivityLocation() {
        final String LOG_METHOD = "processActivityLocation()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<String> activityMasterQuery = new ArrayList<String>();
        // Activity Master Query Mode
        activityMasterQuery.add("searchById");
        
        ArrayList<String> organizationDetailQuery = new ArrayList<String>();
        organizationDetailQuery.add("byPartyId");
        // Any exception inside the loop ends processing for all remaining activities, and the
        // put/commit below is then skipped. The method logs the failure and still returns null.
        try {
            // Step 1: Query the activity master rows
            fetchObjects("ActivityMaster", activityMasterQuery, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mActivityMasterCollection =
                (CollectionOfPersistenceObjects)super.get("ActivityMaster");
            // An empty or null activity collection leaves ActivityDetail untouched and commits
            // nothing.
            if (!CommonUtilBean.isEmpty(mActivityMasterCollection)) {
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Activity Master Collection Size is " +
                                           mActivityMasterCollection.size() +
                                           ".Proceeding with location change for each activity.");
                // Walk through each returned row
                mActivityMasterCollection.forEach((activityMasterPO) ->
                { // Get the account Id
                    String activityAccntId = (String)activityMasterPO.get("AccountId");
                    if (null != activityAccntId && !activityAccntId.isEmpty()) {
                        // This value is set before each OrganizationDetail fetch, so every
                        // byPartyId query runs with the current activity's account. Rows with a
                        // null or empty AccountId are skipped and keep their existing data.
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", activityAccntId);
                        // Step 2: Retrieve party/account details for the current activity and set the location
                        fetchObjects("OrganizationDetail", organizationDetailQuery, 0, 499, "default",
                                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        CollectionOfPersistenceObjects mOrganizationDetailCollection =
                            (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
                        // Only the first organization row is used, and only up to 500 rows
                        // (0..499) are requested by each fetch.
                        if (!CommonUtilBean.isEmpty(mOrganizationDetailCollection)) {
                            PersistenceObject mOrgainzationDetailPO = (PersistenceObject)mOrganizationDetailCollection.get(0);
                            setActivityLocation(activityMasterPO, mOrgainzationDetailPO);
                        }
                    }

                });
                // Store the updated rows as activity details
                super.put("ActivityDetail", mActivityMasterCollection);
                // Commit to Mobile Persitence
                super.commitType("ActivityDetail", false, true);
            }
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        return null;
    }

    /**
     * Set the location for given activity
     * @param activityMasterPO Activity Master PO
     * @param mOrgainzationDetailPO Organization Detail PO
     */
    private void setActivityLocation(PersistenceObject activityMasterPO, PersistenceObject mOrgainzationDetailPO) {
        final String LOG_METHOD = "processActivityLocation()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<PersistenceObject> mPrimaryAddressCollection =
            (ArrayList<PersistenceObject>)mOrgainzationDetailPO.get("PrimaryAddress");
        // If this Organization has at least one PrimaryAddress, use that.
        if (null != mPrimaryAddressCollection && mPrimaryAddressCollection.size() > 0) {
            // Only the first primary address is used. A null first entry produces no location.
            PersistenceObject mPrimaryAddressPO = mPrimaryAddressCollection.get(0);
            // Non-empty String parts are joined in the order line1, line2, city, state, postal
            // code, country, separated by " ,". For example, AddressLine1 "1 Main", City "Austin",
            // Country "US" gives "1 Main ,Austin ,US". Parts that are missing, null, empty or not
            // Strings are skipped without leaving a separator.
            String formattedAddress = "";
            boolean valueAdded = false;

            if (null != mPrimaryAddressPO) {
                // Append the address line1
                if (mPrimaryAddressPO.containsKey("AddressLine1")) {
                    Object value = mPrimaryAddressPO.get("AddressLine1");
                    if (value != null && value instanceof String && value.toString().length() > 0) {
                        formattedAddress += value;
                        valueAdded = true;
                    }
                }
                // Append the address line2
                if (mPrimaryAddressPO.containsKey("AddressLine2")) {
                    Object value = mPrimaryAddressPO.get("AddressLine2");
                    if (value != null && value instanceof String && value.toString().length() > 0) {
                        if (valueAdded) {
                            formattedAddress += " ,";
                        }
                        formattedAddress += value;
                        valueAdded = true;
                    }
                }
                // Append the address city
                if (mPrimaryAddressPO.containsKey("City")) {
                    Object value = mPrimaryAddressPO.get("City");
                    if (value != null && value instanceof String && value.toString().length() > 0) {
                        if (valueAdded) {
                            formattedAddress += " ,";
                        }
                        formattedAddress += value;
                        valueAdded = true;
                    }
                }
                // Append the address State
                if (mPrimaryAddressPO.containsKey("State")) {
                    Object value = mPrimaryAddressPO.get("State");
                    if (value != null && value instanceof String && value.toString().length() > 0) {
                        if (valueAdded) {
                            formattedAddress += " ,";
                        }
                        formattedAddress += value;
                        valueAdded = true;
                    }
                }
                // Append the address PostalCode
                if (mPrimaryAddressPO.containsKey("PostalCode")) {
                    Object value = mPrimaryAddressPO.get("PostalCode");
                    if (value != null && value instanceof String && value.toString().length() > 0) {
                        if (valueAdded) {
                            formattedAddress += " ,";
                        }
                        formattedAddress += value;
                        valueAdded = true;
                    }
                }
                // Append the address Country
                if (mPrimaryAddressPO.containsKey("Country")) {
                    Object value = mPrimaryAddressPO.get("Country");
                    if (value != null && value instanceof String && value.toString().length() > 0) {
                        if (valueAdded) {
                            formattedAddress += " ,";
                        }
                        formattedAddress += value;
                        valueAdded = true;
                    }
                }
            }
            // If no part was added, the activity is left unchanged.
            if (valueAdded) {
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Location:" + formattedAddress);
                // The built location is stored under "__transientData" in the form produced by
                // locationJSONForAppt.
                activityMasterPO.put("__transientData", locationJSONForAppt(formattedAddress));
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                           "Location put successful" + (String)activityMasterPO.get("Location"));
            }
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        }
    }
    
    /**
     * This method removes order's revision redundancy.
     * @param currentOrders Orders list
     * @param currentOrderIndex Current index in orders list
     */
    protected void removeOrderRevisionRedundancy(CollectionOfPersistenceObjects currentOrders, int currentOrderIndex) {
        // Method logging steps
        CommonLoggingUtils.logMethodEntry(this.getClass(), "removeOrderRevisionRedundancy()");
        // Within the loop, the first row whose serial id and serial number both equal the row at
        // currentOrderIndex is kept as the reference at index x. Each later match is compared with
        // it, and either the reference or the later row is removed. The loop reads size() on every
        // pass, so removals shorten the range it walks.
        try {
            // Get Order Serial Id
            String __ORACO__OrderSS_c = (String)((PersistenceObject)currentOrders.get(currentOrderIndex)).get("__ORACO__OrderSS_c");
            // Get Order Serial Number
            String __ORACO__OrderSSN_c = (String)((PersistenceObject)currentOrders.get(currentOrderIndex)).get("__ORACO__OrderSSN_c");
            // Flag set once the first match is found
            boolean firstMatch = false;
            // Order Revision Number
            int __ORACO__OrderRN_c = 0;
            // Initialise local index
            int x = 0;
            // Iterate through all Orders
            for (int j = 0; j < currentOrders.size(); j++) {
                // Get Order Serial Id
                String __ORACO__OrderSS_c_local = (String)((PersistenceObject)currentOrders.get(j)).get("__ORACO__OrderSS_c");
                // Get Order Serial Number
                String __ORACO__OrderSSN_c_local = (String)((PersistenceObject)currentOrders.get(j)).get("__ORACO__OrderSSN_c");
                // If this is the first match
                if (__ORACO__OrderSS_c.equals(__ORACO__OrderSS_c_local) &&
                      __ORACO__OrderSSN_c.equals(__ORACO__OrderSSN_c_local) && !firstMatch) {
                    // Set flag
                    firstMatch = true;
                    // Get Current object's RN c value
                    String orderRevisionText = (String)((PersistenceObject)currentOrders.get(currentOrderIndex)).get("__ORACO__OrderRN_c");
                    // Log Order Revision Number
                    CommonLoggingUtils.logInfo(this.getClass(), "removeOrderRevisionRedundancy()",
                                               "Order RN ::" + orderRevisionText);
                    // A null or empty revision counts as 0. For example, "" vs "3" compares as 0
                    // vs 3.
                    __ORACO__OrderRN_c = 0;
                    if (null != orderRevisionText && !orderRevisionText.isEmpty()) {
                        // A non-numeric revision throws NumberFormatException here. The catch
                        // below logs it and ends the scan, leaving any removals already made in
                        // place.
                        __ORACO__OrderRN_c = Integer.parseInt(orderRevisionText);
                    }
                    // Set local index
                    x = j;
                        // Else if Duplicate object is found
                  } else if (__ORACO__OrderSS_c.equals(__ORACO__OrderSS_c_local) &&
                             __ORACO__OrderSSN_c.equals(__ORACO__OrderSSN_c_local) && firstMatch) {
                    // Set flag
                    firstMatch = true;
                    // Get Current object's RN c value
                    String orderRevisionText =
                         (String)((PersistenceObject)currentOrders.get(currentOrderIndex)).get("__ORACO__OrderRN_c");
                    // Log Order Revision Number
                    CommonLoggingUtils.logInfo(this.getClass(), "removeOrderRevisionRedundancy()",
                                               "Order RN ::" + orderRevisionText);
                    // The revision text is read from the row at currentOrderIndex, not from row j.
                    int __ORACO__OrderRN_c_local = 0;
                    if (null != orderRevisionText && !orderRevisionText.isEmpty()) {
                        __ORACO__OrderRN_c_local = Integer.parseInt(orderRevisionText);
                    }
                    // IF new object have higher RN c value
                    if (__ORACO__OrderRN_c < __ORACO__OrderRN_c_local) {
                        // Remove first object
                        currentOrders.remove(x);
                        // After removing x, later indices shift down by one, so x and j no longer
                        // point at the rows they named before.
                        __ORACO__OrderRN_c = __ORACO__OrderRN_c_local;
                    } else {
                        // Remove Wrong Duplicate object
                        currentOrders.remove(j);
                        __ORACO__OrderRN_c = __ORACO__OrderRN_c_local;
                    }
                }
            }
            // Catch all exceptions
        } catch (Exception ex) {
            CommonLoggingUtils.logException(this.getClass(), "removeOrderRevisionRedundancy()", ex);
        }
        // Logging Method Exit
        CommonLoggingUtils.logMethodExit(this.getClass(), "removeOrderRevisionRedundancy()");
    }

    /**
     * Fetch products
     */
    public void fetchProductsLov() {
        final String LOG_METHOD = "fetchProductsLov()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<String> productQueryNames = new ArrayList<String>();
        // Query Name
        productQueryNames.add("queryForSelection");
        // The benefit list is rebuilt right after products are fetched, from whatever
        // "__ORACO__ProductBenefit_cMaster" currently holds.
        fetchObjects("productsCanonical", productQueryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        this.populateCurrentBenefitProductList();
    }

    /**
     * This method will populate the product id list
     */
    public void populateCurrentBenefitProductList() {
        final String LOG_METHOD = "populateCurrentBenefitProductList()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // This read value is not used afterwards. The list is cleared first, so a null or empty
        // benefit collection returns with an empty map in application scope.
        HashMap<String, String> existingItemsList =
            (HashMap<String, String>)AdfmfJavaUtilities.getELValue("#{applicationScope.existingItemsList}");
        // Reset the existing items list
        AdfmfJavaUtilities.setELValue("#{applicationScope.existingItemsList}", new HashMap<String, String>());
        try {
            CollectionOfPersistenceObjects mProductBenefitCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ProductBenefit_cMaster");
            // If the collection is null or empty; return here
            if (null == mProductBenefitCollection || mProductBenefitCollection.isEmpty())
                return;
            // Keys and values are the same product id. Duplicate ids collapse into one entry, and
            // a null id becomes a null key, which HashMap accepts.
            HashMap<String, String> mExistingProductIds = new HashMap<String, String>();
            if (null != mProductBenefitCollection && mProductBenefitCollection.size() > 0) {
                for (PersistenceObject mBenefitproductPO : mProductBenefitCollection) {
                    // Get the existing Product Identifier Nested Object
                    String mProductId =
                        (String)mBenefitproductPO.get("Product_Id___ORACO__Tgt_ProductTo__ORACO__ProductBenefit_c");
                    mExistingProductIds.put(mProductId, mProductId);
                }
            }
            // Set value of existingItemsList
            AdfmfJavaUtilities.setELValue("#{applicationScope.existingItemsList}", mExistingProductIds);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * This method will populate the product id list
     */
    public void populateCurrentConditionProductList() {
        final String LOG_METHOD = "populateCurrentConditionProductList()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // As in the benefit list, the scope value is reset to an empty map before the early
        // return. Unlike that method, this one logs no method exit.
        HashMap<String, String> existingItemsList =
            (HashMap<String, String>)AdfmfJavaUtilities.getELValue("#{applicationScope.existingItemsList}");
        // Reset the existing items list
        AdfmfJavaUtilities.setELValue("#{applicationScope.existingItemsList}", new HashMap<String, String>());
        try {
            CollectionOfPersistenceObjects mProductConditionCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ConditionProduct_cMaster");
            // If the collection is null or empty; return here
            if (null == mProductConditionCollection || mProductConditionCollection.isEmpty())
                return;
            // Each product id maps to itself, so duplicate ids appear once.
            HashMap<String, String> mExistingProductIds = new HashMap<String, String>();
            if (null != mProductConditionCollection && mProductConditionCollection.size() > 0) {
                for (PersistenceObject mConditionproductPO : mProductConditionCollection) {
                    // Get the existing Product Identifier Nested Object
                    String mProductId =
                        (String)mConditionproductPO.get("Product_Id___ORACO__Tgt_ProductTo__ORACO__ConditionProduct_c");
                    mExistingProductIds.put(mProductId, mProductId);
                }
            }
            // Set value of existingItemsList
            AdfmfJavaUtilities.setELValue("#{applicationScope.existingItemsList}", mExistingProductIds);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }
    
    /**
      * This method launches the generic survey interview.
      */
    public void fetchSurveyInterview() {
        // A new page instance is created on every call.
        CGPolicyModelPage modelPage = new CGPolicyModelPage();
        modelPage.launchGenericSurveyInterview();
    }
    
    /**
     * Fetches the data for editing an organization
     */
    public void fetchOrganizationEdit() {
        final String LOG_METHOD = "fetchOrganizationEdit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        super.fetchObject();
        // Initialise Query Name List
        ArrayList<String> queryNames = new ArrayList<String>();
        // Load Country LOV
        fetchObjects("CountriesLOV", queryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        // Call method to insert Lookup values within application
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.CustomerTypeLOV}",
                                      fetchLookupDataFromLocalDB("ZCA_ACCOUNT_TYPE"));
        // Logging Method Exit
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  
    }

    /**
     * This method creates organization 
     */
    public void createOrganization() {
        final String LOG_METHOD = "createOrganization()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // Falls back to "US" only when the settings lookup throws. A Territory that is simply
        // absent leaves the country null.
        String mLoginUserCountryCode = null;
        try{
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            mLoginUserCountryCode = (String)userSettingsBean.get("Territory");
        }
        catch(Exception ex){
            mLoginUserCountryCode = "US";
        }
        try {
            TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
            JSONObject mJSONObject = Utility.readJsonFromString("{}");

            // Create an empty DO instance
            CollectionOfPersistenceObjects mOrganizationDetailCollection =
                new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("OrganizationDetail"));

            // Create new PO
            PersistenceObject mOrganizationDetailPO = new PersistenceObject(mTypeLibrary.getTypeDefinition("OrganizationDetail"), mJSONObject,
                                                     Boolean.valueOf(true));
            // Marked as new so it is treated as a record still to be created.
            mOrganizationDetailPO.setNewObject(true);
            // Set Account Type
            mOrganizationDetailPO.putXXX("Type", "ZCA_PROSPECT");
            // Generate party number for organization
            mOrganizationDetailPO.putXXX("PartyNumber", AppUtilBean.generateShortRecordName());
            // Add a new PrimaryAddress child row
            mOrganizationDetailPO.addNewChildRow("PrimaryAddress");
            ArrayList<PersistenceObject> mOrganizationDetailPrimaryAddressCollection =
                (ArrayList<PersistenceObject>)(ArrayList)mOrganizationDetailPO.get("PrimaryAddress");
            // Now get reference to the PrimaryAddress POs
            PersistenceObject mOrganizationDetailPrimaryAddressPO = (PersistenceObject)mOrganizationDetailPrimaryAddressCollection.get(0);
            // Setting primary address Country
            mOrganizationDetailPrimaryAddressPO.putXXX("Country", mLoginUserCountryCode);
            // The collection holds only this new organization at index 0. Any earlier
            // "OrganizationDetail" content is replaced by the put below.
            mOrganizationDetailCollection.add(0, mOrganizationDetailPO);
            // Store in the data control
            super.put("OrganizationDetail", mOrganizationDetailCollection);
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Launches the contacts app with a list action for the account in pageFlowScope.parentId.
     * Nothing is launched when the profile URI is null, empty or the literal "NULL".
     */
    public void invokeContactsAppListAction(){
      final String LOG_METHOD = "invokeContactsAppListAction()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      
      String mPartyNumber = "";
      String mPartyName = "";
      
      String uriContactProfileVal = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.uriContactProfileVal}");
      if(null != uriContactProfileVal && !"".equals(uriContactProfileVal) && !"NULL".equals(uriContactProfileVal)){
        try{
                ArrayList<String> queryNames = new ArrayList<String>();
                queryNames.add("default");
                    String mAccountId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentId}");
                    //Setting value into EL
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}", mAccountId);
                    //Fetch the account's party number and name
                    fetchObjects("OrganizationFewerDetail", queryNames, 0, 499, "default",
                                TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    CollectionOfPersistenceObjects mAllAccountRecords =
                        (CollectionOfPersistenceObjects) super.get("OrganizationFewerDetail");  
               // If several rows come back, the values of the last row are used. If none come
               // back, or the fetch fails, the empty defaults remain.
               for(PersistenceObject mCurrentAccount : mAllAccountRecords){
                  mPartyNumber = (String)mCurrentAccount.get("PartyNumber");
                  mPartyName = (String)mCurrentAccount.get("PartyUniqueName");
               }  
        }catch(Exception ex){
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        // Values are concatenated into the query string exactly as they are, so a null party
        // number or name appears as "null".
        String urlText = uriContactProfileVal+"?action=list&resourceName=accounts&child=Relationship&onReturn=cg://&resourceNumber="+mPartyNumber+"&resourceTitle="+mPartyName;
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "urlText: "+urlText);
        
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "launchContactApp", new Object[] { urlText});
      }
      
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Open contacts application
     * @param objectId Object Id
     * @param resourceName Resource Name
     * @param resourceNumber Resource Number
     * @param resourceTitle Resource Title
     * @param accountId Account ID
     * @param relObjName Relationship Object Name
     */
    public void invokeContactsAppSignAction(String objectId, String resourceName, String resourceNumber, String resourceTitle, String accountId, String relObjName){
      final String LOG_METHOD = "invokeContactsAppSignAction()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      // Log for ease of debug
      CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "objectId:["+objectId+"],accountId:["+accountId+"],resourceNumber:["+resourceNumber+"]");
      
      String mPartyNumber = "";
      String mPartyName = "";
      
      String uriContactProfileVal = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.uriContactProfileVal}");
      if(null != uriContactProfileVal && !"".equals(uriContactProfileVal) && !"NULL".equals(uriContactProfileVal)
      && objectId != null && !"".equals(objectId) && accountId != null && !"".equals(accountId)){
        try{
                ArrayList<String> queryNames = new ArrayList<String>();
                queryNames.add("default");
                    //Setting value into EL
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}", accountId);
                    //Fetch the account's party number and name
                    fetchObjects("OrganizationFewerDetail", queryNames, 0, 499, "default",
                                TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    CollectionOfPersistenceObjects mAllAccountRecords =
                        (CollectionOfPersistenceObjects) super.get("OrganizationFewerDetail");  
               // As in the list action, the last returned account row supplies the party number
               // and name. If the fetch fails, they stay empty.
               for(PersistenceObject mCurrentAccount : mAllAccountRecords){
                  mPartyNumber = (String)mCurrentAccount.get("PartyNumber");
                  mPartyName = (String)mCurrentAccount.get("PartyUniqueName");
               } 
        }catch(Exception ex){
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
          // A document is generated for each sign action, and its name is passed in the URL's
          // document parameter.
          String documentFileName = generateJSONDocument(objectId,resourceName,resourceNumber,relObjName);
          // The URL is built even if the account lookup failed, with empty listNumber and
          // listTitle in that case.
          String urlText = uriContactProfileVal+"?action=sign&resourceName="+resourceName+"&resourceNumber="+resourceNumber+"&resourceTitle="+resourceTitle+"&listName=accounts&listNumber="+mPartyNumber+"&listTitle="+mPartyName+"&listChild=Relationship&onReturn=cg://&document="+documentFileName;
          CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "urlText: "+urlText);
          
          AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "launchContactApp", new Object[] { urlText});
      }
      
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
}
