package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.util.ArrayList;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;

/**
 * Data control behind the account (organization) pages: saving an account, the nearby-accounts map
 * and contact lookups. The container methods at the end only wrap the base class calls with entry
 * and exit logging.
 */
public class AppointmentDataControl extends CGBaseDataControl{
    private final Class LOG_CLASS = getClass();

    /**
     * Saves the first OrganizationDetail row. Returns "back" when the save goes through, or when
     * there is no row to save. Returns "" to keep the user on the page when the name is missing,
     * UI validation fails, the before-save script reports a failure or any exception is thrown.
     */
    public String commitOrganizationDetail() {
        final String LOG_METHOD = "commitOrganizationDetail()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        StringBuilder scriptOutcomeMsgs = new StringBuilder();

        boolean beforeSaveFailure = false;

        PersistenceObject mOrganizationDetailPO;

        try {
            Boolean mUpdateActivityMaster = Boolean.FALSE;

            CollectionOfPersistenceObjects mOrganizationDetailCollection = (CollectionOfPersistenceObjects)super.get("OrganizationDetail");

            if(null != mOrganizationDetailCollection && mOrganizationDetailCollection.size() > 0) {
                mOrganizationDetailPO = (PersistenceObject)mOrganizationDetailCollection.get(0);

                if (null != mOrganizationDetailPO) {
                    String mPartyId = (String)mOrganizationDetailPO.get("PartyId");

                    Object orgName = mOrganizationDetailPO.get("OrganizationName");
                    if (null == orgName) {
                        return "";
                    }

                    Object mType = mOrganizationDetailPO.get("Type");
                    if(null == mType ) {
                        // Type gets its default before UIHintsValidate runs, so validation sees a
                        // filled value.
                        mOrganizationDetailPO.put_internal("Type","ZCA_PROSPECT");
                    }

                    if (false == mOrganizationDetailPO.UIHintsValidate()) {
                        return "";
                    }

                    //
                    // Update OrganizationDetail PartyUniqueName.
                    //
                    Object mPartyUniqueName = mOrganizationDetailPO.get("PartyUniqueName");
                    String updatedPartyUniqueName = null;
                    String updatedPartyId = null;
                    if (null != mPartyId) {
                        updatedPartyId = mPartyId;
                    }

                    //
                    // Compute update party name.
                    //
                    if(null != mPartyUniqueName) {
                        String partyUniqueName = (String)mPartyUniqueName;
                        updatedPartyUniqueName = partyUniqueName;

                        // Keeps everything from the last "(" onward and puts the current
                        // OrganizationName in front of it. For example, "Acme (1042)" with the
                        // name now "Acme Corp" becomes "Acme Corp (1042)". With no "(" the unique
                        // name becomes just the organization name.
                        int endIndex = partyUniqueName.lastIndexOf("(");
                        if(0 <= endIndex) {
                            String suffix =  partyUniqueName.substring(endIndex);
                            updatedPartyUniqueName = (String)mOrganizationDetailPO.get("OrganizationName") + " " + suffix;
                        } else {
                            updatedPartyUniqueName = (String)mOrganizationDetailPO.get("OrganizationName");
                        }

                        // if updated
                        if(!partyUniqueName.equals(updatedPartyUniqueName)) {
                            mOrganizationDetailPO.put_internal("PartyUniqueName", updatedPartyUniqueName);
                            mUpdateActivityMaster = Boolean.TRUE;
                        }

                    } else {
                        // The first unique name is set here without raising mUpdateActivityMaster,
                        // so no propagation follows.
                        mOrganizationDetailPO.put_internal("PartyUniqueName", (String)mOrganizationDetailPO.get("OrganizationName"));
                    }

                    //
                    // Update FormattedAddress for PrimaryAddress
                    //
                    ArrayList<PersistenceObject> mPrimaryAddressCollection = (ArrayList)mOrganizationDetailPO.get("PrimaryAddress");
                    if(null != mPrimaryAddressCollection && mPrimaryAddressCollection.size() > 0) {
                        PersistenceObject mPrimaryAddressPO = mPrimaryAddressCollection.get(0);

                        // Joins the non-empty String parts in a fixed order (line 1, line 2, city,
                        // state, country, postal code) with " ," between them. For example, "1
                        // Main St", "Springfield" and "12345" give "1 Main St ,Springfield
                        // ,12345".
                        String formattedAddress = "";
                        boolean valueAdded = false;

                        if (null != mPrimaryAddressPO) {

                            if (mPrimaryAddressPO.containsKey("AddressLine1")) {
                                Object value = mPrimaryAddressPO.get("AddressLine1");
                                // Values that are not Strings, or are empty, are skipped and add
                                // no separator.
                                if (value != null && value instanceof String && value.toString().length() > 0) {
                                    formattedAddress += value;
                                    valueAdded = true;
                                }
                            }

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
                        }
                        // FormattedAddress is written only if at least one part was found.
                        // Otherwise the stored value is left as it is.
                        if (valueAdded) {
                            mPrimaryAddressPO.put_internal("FormattedAddress", formattedAddress);
                        }
                    }

                    //
                    // Before Event
                    //
                    boolean failure = raiseBeforeSaveEvent("Organization", "OrganizationDetail", 0, scriptOutcomeMsgs);

                    if (!failure) {
                        //
                        // Commit OrganizationDetail.
                        //
                        super.commitType("OrganizationDetail", false);

                        //
                        // Update Route-Account if it is for new Account record.
                        //
                        String isCreate = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.IsCreate}");
                        // The route link is made only in the create flow, which the page flow
                        // marks with IsCreate "Y".
                        if ("Y".equals(isCreate)) {
                            PersistenceObject newAccountPO = (PersistenceObject)mOrganizationDetailCollection.get(0);

                            String mNewPartyId = (String)newAccountPO.get("PartyId");

                            //
                            // Assign Route to new Account.
                            //
                            OfflineCache offCache = new OfflineCache();
                            String routeId = offCache.getPreference("__ORACO__Route_Id_c");

                            //
                            // Add RouteId value to EL.
                            //
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", routeId);


                            ArrayList<String> queryNames = new ArrayList<String>();
                            queryNames.add("default");
                            // Only one route master row is asked for. The new link is attached to
                            // that first row.
                            fetchObjects("__ORACO__Route_cMaster",
                                         queryNames,
                                         0,
                                         1,
                                         "default",
                                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                            CollectionOfPersistenceObjects mRouteMasterCollection =
                                (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cMaster");

                            if (!CommonUtilBean.isEmpty(mRouteMasterCollection)) {
                                PersistenceObject mRouteMasterPO = (PersistenceObject)mRouteMasterCollection.get(0);
                                //
                                // Add New Row to __ORACO__Route_c.RouteAccount child collection.
                                //
                                mRouteMasterPO.addNewChildRow("RouteAccount___ORACO__Tgt___ORACO__Route_cTo__ORACO__RouteAccount_c_Tgt");

                                ArrayList<PersistenceObject> mRouteAccountCollection =
                                    (ArrayList<PersistenceObject>)mRouteMasterPO.get("RouteAccount___ORACO__Tgt___ORACO__Route_cTo__ORACO__RouteAccount_c_Tgt");
                                if (null != mRouteAccountCollection && mRouteAccountCollection.size() > 0) {
                                    PersistenceObject mRouteAcountPO = mRouteAccountCollection.get(0);

                                    mRouteAcountPO.putXXX("Organization_Id___ORACO__Src_OrganizationTo__ORACO__RouteAccount_c",
                                                          mNewPartyId);

                                    mRouteAcountPO.putXXX("Route_Id___ORACO__Tgt___ORACO__Route_cTo__ORACO__RouteAccount_c",
                                                          routeId);
                                }
                            }

                            //
                            // Commit __ORACO__Route_cMaster to create new row for New Route and Account relationship.
                            //
                            super.commitType("__ORACO__Route_cMaster", false);
                        }

                        // The after-save event runs only after a successful commit.
                        raiseAfterSaveEvent("Organization", "OrganizationDetail", 0, scriptOutcomeMsgs);

                        //
                        // Propagate the changed account name to activities and contacts.
                        //
                        if(mUpdateActivityMaster) {
                            // If PartyId was null, updatedPartyId is null. No row can then match,
                            // because matching uses equals on a value that is not null.
                            updateAnyShapeTypeAttribute("ActivityMaster", null, "AccountId", updatedPartyId, "AccountName", updatedPartyUniqueName);
                            // parentId is set before the PersonMaster pass. This is the same page
                            // flow value fetchContactsMaster reads.
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentId}", updatedPartyId);
                            updateAnyShapeTypeAttribute("PersonMaster", "Organization", "AccountPartyId", updatedPartyId, "AccountName", updatedPartyUniqueName);
                        }

                    } else {
                        beforeSaveFailure = true;
                    }
                }
            }

            ScriptingUtil.showAlert(scriptOutcomeMsgs);

        } catch (Exception e) {
            // Any exception is treated like a before-save failure, so the user stays on the page.
            beforeSaveFailure = true;
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

        if (beforeSaveFailure) {
            return "";
        } else {
            return "back";
        }
    }
    
    /**
     * Loads accounts for the nearby list: the default query plus the saved search, if there is
     * one, given with the "$ss$" prefix. The range goes up to 499. Exceptions are ignored, so on
     * failure the list keeps its earlier contents.
     */
    public void fetchNearbyObjects() {     
        try {
            super.fetchObjects();

            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            String savedSearchQuery = null;
            if(AdfmfJavaUtilities.getELValue("#{pageFlowScope.savedSearch}") !=null) {
                savedSearchQuery = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.savedSearch}");
                savedSearchQuery = "$ss$" + savedSearchQuery;
                queryNames.add(savedSearchQuery);           
            }

            fetchObjects("OrganizationDetail",
                         queryNames,
                         0,
                         499,
                         "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            providerChangeSupport.fireProviderRefresh("properties");
            AdfmfJavaUtilities.flushDataChangeEvent();
        } catch (Exception e) {}
    }
    
    /**
     * Copies the position and address from each primary address that has both a latitude and a
     * longitude onto its account. It then gives each account a map pin image chosen by how many
     * addresses share its formatted address.
     */
    public void addMarkerImageForNearbyObjects() {

        final String LOG_METHOD = "fetchOrganizationSurveyList()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        PersistenceObject addressPO;
        String latitude;
        String longitude;
        try {
            String partyId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", partyId);

            HashMap<String, Integer> hm = new HashMap<String, Integer>();
            String imagePath = "/oracle/apps/crm/mobile/ui/resources/images/func_mappins";

            String sourceImagePath = null;
            String sourceSelectedImagePath = null;

            String appendCount = null;
            String uniqueLocation = null;
            String uniqueLocationKey = null;

            ArrayList<String> queryNames = new ArrayList<String>();

            fetchObjects("OrganizationDetail",
                         queryNames,
                         0,
                         499,
                         "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects mAllAccountRecords =
                (CollectionOfPersistenceObjects) super.get("OrganizationDetail");

            if (null == mAllAccountRecords || mAllAccountRecords.isEmpty()) {
                return;
            }

            addressPO = null;
            latitude = null;
            longitude = null;

            for (PersistenceObject accountPO : mAllAccountRecords) {
                if (null != accountPO) {
                    ArrayList<PersistenceObject> addresses = (ArrayList<PersistenceObject>) accountPO.get("PrimaryAddress");

                    if (null != addresses && !addresses.isEmpty()) {
                        for (int i = 0; i < addresses.size(); i++) {
                            addressPO = addresses.get(i);

                            //Populating the formatted address, latitude and longitude from the PrimaryAddress for prob/accounts tab
                            latitude = (String) addressPO.get("Latitude");
                            longitude = (String) addressPO.get("Longitude");

                            if(latitude != null && !latitude.isEmpty() && longitude != null && !longitude.isEmpty()) {
                                accountPO.putXXX("PrimaryAddress__FormattedAddress", (String) addressPO.get("FormattedAddress"));
                                accountPO.putXXX("Latitude", latitude);
                                accountPO.putXXX("Longitude", longitude);

                                //count functionality
                                uniqueLocation = addressPO.get("PrimaryAddress__FormattedAddress").toString();
                                // Counts addresses per formatted address. For example, three
                                // accounts at the same address give a count of 3.
                                hm.merge(uniqueLocation, 1, Integer::sum);
                            }
                        }
                    }

                    // This pass runs again after each account. Earlier accounts get their pin
                    // paths rewritten as counts grow, so the final paths reflect every account
                    // seen.
                    if (!hm.isEmpty()) {
                        for (int i = 0; i < mAllAccountRecords.size(); i++) {
                            PersistenceObject po = (PersistenceObject) mAllAccountRecords.get(i);

                            if (po.get("PrimaryAddress__FormattedAddress") != null) {
                                uniqueLocationKey = (String) po.get("PrimaryAddress__FormattedAddress");

                                int aggregatedCount;
                                if (hm.containsKey(uniqueLocationKey))
                                    aggregatedCount = hm.get(uniqueLocationKey);
                                else
                                    aggregatedCount = 1;

                                // Counts above 9 share one image. For example, a count of 3 gives
                                // "func_mappins3_32_ena.png", and a count of 12 gives
                                // "func_mappins10_32_ena.png".
                                appendCount = aggregatedCount > 9 ? "10" : String.valueOf(aggregatedCount);

                                sourceImagePath = imagePath + appendCount + "_32_ena.png";
                                sourceSelectedImagePath = imagePath + appendCount + "_32_act.png";

                                po.putXXX("sourceImagePath", sourceImagePath);
                                po.putXXX("sourceSelectedImagePath", sourceSelectedImagePath);
                            }
                        }
                    }
                }
            }

            // The annotated account collection is published as NearbyCustomerMaster for the map.
            super.put("NearbyCustomerMaster", mAllAccountRecords);

        } catch (Exception e) {
            e.getStackTrace();
        }
    }
    
    /**
     * Fetches up to 499 rows of pTypeName and sets pTargetObjectAttribute on each row whose
     * pFindByAttributeName equals pFindByAttributeValue. The type is committed only if at least
     * one row changed. Errors are logged and not thrown.
     */
    private void updateAnyShapeTypeAttribute (String pTypeName, String pQueryName, String pFindByAttributeName, String pFindByAttributeValue, String pTargetObjectAttribute, String pTargetObjectValue) {

        final String LOG_METHOD = "updateAnyShapeTypeAttribute()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {

            Boolean updated = Boolean.FALSE;
            ArrayList<String> mQueryNames = new ArrayList<String>();

            // With no query name given, the "default" query is used.
            if (null != pQueryName) {
                mQueryNames.add(pQueryName);
            } else {
                mQueryNames.add("default");
            }

            fetchObjects(pTypeName, mQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mCollectionOfPersistenceObjects = (CollectionOfPersistenceObjects)super.get(pTypeName);

            if (null != mCollectionOfPersistenceObjects) {
                for (PersistenceObject mPersistenceObject : mCollectionOfPersistenceObjects) {
                    Object mFindByAttributeValue = mPersistenceObject.get(pFindByAttributeName);

                    // A null attribute value never matches, even when the search value is also
                    // null.
                    if (null != mFindByAttributeValue && mFindByAttributeValue.equals(pFindByAttributeValue)) {
                        mPersistenceObject.put(pTargetObjectAttribute, pTargetObjectValue);
                        updated = Boolean.TRUE;
                    }
                }
            }

            if(updated) {
                super.commitType(pTypeName, false);
            }

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Loads the contacts list of values with the "Account_f" query, using the first page of up to
     * 499 rows.
     */
    public void fetchContactsListOfValues() {
        final String LOG_METHOD = "fetchContactsListOfValues()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        super.fetchObject();

        String mAccountId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.filterObjectId}");

        ArrayList<String> mQueryNames = new ArrayList<String>();
        mQueryNames.add("Account_f");
        fetchObjects("PersonSelectOneListOfValues", mQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Loads the contacts tied to the organization with the "Organization" query, then runs the
     * base contacts list action.
     */
    public void fetchContactsMaster() {
        final String LOG_METHOD = "fetchContactsMaster()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        super.fetchObject();

        String mAccountId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentId}");

        ArrayList<String> mQueryNames = new ArrayList<String>();
        mQueryNames.add("Organization");

        fetchObjects("PersonMaster", mQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        super.invokeContactsAppListAction();

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Loads contact detail rows with the default query.
     */
    public void fetchContactsDetail() {
        final String LOG_METHOD = "fetchContactsDetail()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        super.fetchObject();

        String mContactPartyId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");

        ArrayList<String> mQueryNames = new ArrayList<String>();
        mQueryNames.add("default");

        fetchObjects("PersonDetail", mQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
 //Container code

@Override

public Boolean createContainerClassTxn(HashMap<String, String> transactionParams) {

// Delegates to the base class and returns its result unchanged.
Boolean mCreateContainerTransactionSuccessful = super.createContainerClassTxn(transactionParams);

return mCreateContainerTransactionSuccessful;

}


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


String mCurrentBalance = super.fetchCurrentBalanceFromAccountContainerClass(pAccountId, pContainerClassId);

CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);


return mCurrentBalance;

}


@Override

public void commitCurrentBalanceFromAccountContainerClass(String pAccountId, String pContainerClassId,

String pCurrentBalance) {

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


@Override

public void ppltCntnrIdsFrCntnrPckrFrmCntnrTxn() {

final String LOG_METHOD = "ppltCntnrIdsFrCntnrPckrFrmCntnrTxn()";

CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);


super.ppltCntnrIdsFrCntnrPckrFrmCntnrTxn();

CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

}


@Override

public void crtCntnrTxnFrmCntnrPrdctPckr() {

final String LOG_METHOD = "crtCntnrTxnFrmCntnrPrdctPckr()";

CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);


super.crtCntnrTxnFrmCntnrPrdctPckr();

CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

}


//End container code


}
