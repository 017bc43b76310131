package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.javax.faces.model.SelectItem;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGTabletDataControl extends CGBaseDataControl {

    private final Class LOG_CLASS = this.getClass();

    /**
     * Commits the term detail and returns the navigation outcome "Save"; returns "" to stay on the
     * page when RecordName is empty or the commit fails.
     */
    public String saveContractTerm() {
        String LOG_METHOD = "saveContractTermDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String RecordName =
            (String) AdfmfJavaUtilities.getELValue("#{bindings.RecordName.inputValue}");

        // A term without a record name is not committed at all.
        if (isNullorEmptyString(RecordName)) {
            return "";
        }
        try {
            // The commit must come before the read below so the Id taken from the first row is the
            // one assigned by the commit.
            super.commitType("__ORACO__Term_cDetail");

            CollectionOfPersistenceObjects mtermDetailCollection =
                (CollectionOfPersistenceObjects) super.get("__ORACO__Term_cDetail");
            //set the pageFlowScope.itemKey with the terms
            if (!CommonUtilBean.isEmpty(mtermDetailCollection)) {
                PersistenceObject mTermDetailPO =
                    (PersistenceObject) mtermDetailCollection.get(0);
                String itemKey = (String) mTermDetailPO.get("Id");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}",
                                              itemKey);
            }
            // Both providers are refreshed and the change event flushed before the banner flag is
            // set, so the master list shows the saved term.
            providerChangeSupport.fireProviderRefresh("__ORACO__Term_cMaster");
            providerChangeSupport.fireProviderRefresh("properties");
            AdfmfJavaUtilities.flushDataChangeEvent();
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}",
                                          "Y");

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, "saveContractTermDetail()",
                                            e);
            // On failure the exit log is skipped and the page stays where it is.
            return "";
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, "saveContractTermDetail()");
        return "Save";

    }


    @Override
    public void fetchBenefitCreate() {
        String LOG_METHOD = "fetchBenefitCreate()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            SimpleDateFormat dateFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
            String mAccountId = null;
            String mAccountName = null;
            String mContactId = null;
            String mContactName = null;
            String mStartDateStr = null;
            String mEndDateStr = null;
            String mSubjectStr = null;
            String mLocationStr = null;

            TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
            // The new benefit starts from an empty JSON object; every field it carries is put
            // explicitly below.
            JSONObject mJSONObject = Utility.readJsonFromString("{}");

            CollectionOfPersistenceObjects mActivityCollection =
                new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__Benefit_cDetail"));
            PersistenceObject mActivityPO =
                new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__Benefit_cDetail"),
                                      mJSONObject, true);
            // Marks the row as new so the later commit treats it as a create rather than an
            // update.
            mActivityPO.setNewObject(true);


            // don't remove this, its loading the PickList values.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__LoyaltyLevel_cLov}",
                                          fetchLookupDataFromLocalDB("ORA_ACO_ACCOUNT_LOYALTY_LEVEL"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__DiscountType_cLov}",
                                          fetchLookupDataFromLocalDB("ORA_ACO_DISCOUNT_METHOD_2"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__FundingMethod_cLov}",
                                          fetchLookupDataFromLocalDB("ORA_ACO_FUNDING_METHOD"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__ComplianceFrequency_cLov}",
                                          fetchLookupDataFromLocalDB("ORA_ACO_BENEFIT_COMP_FRQ"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__ConditionRelationship_cLov}",
                                          fetchLookupDataFromLocalDB("ORA_ACO_BENEFIT_COND_REL"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__Type_cLov}",
                                          fetchLookupDataFromLocalDB("ORA_ACO_BENEFIT_TYPE"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.CG__ORACO__PaymentPreference_cLov}",
                                          fetchLookupDataFromLocalDB("ORA_ACO_CNTRCT_PAY_PREF"));

            // The benefit is tied to the contract chosen on the previous page; if
            // pageFlowScope.contractId is unset, a null contract id is stored.
            String contractId =
                (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.contractId}");
            mActivityPO.put("__ORACO__Contract_Id_c", contractId);
            mActivityPO.put("__ORACO__Negotiable_c",
                            true);

            //Set the startDate and endDate to parent contract dates
            //Fetch the contract details
            ArrayList<String> contractsQueryNames =
                new ArrayList<String>();
            contractsQueryNames.add("default");
            // Fetches at most one contract row through the "default" query; its start and end
            // dates seed the compliance dates of the new benefit.
            fetchObjects("__ORACO__CGContract_cMaster", contractsQueryNames,
                         0, 1, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mcontractDetailCollection =
                (CollectionOfPersistenceObjects) super.get("__ORACO__CGContract_cMaster");
            // With no contract row the compliance dates stay unset and only the interval of 1 is
            // defaulted.
            if (!CommonUtilBean.isEmpty(mcontractDetailCollection)) {
                PersistenceObject mContractDetailPO =
                    (PersistenceObject) mcontractDetailCollection.get(0);
                mStartDateStr =
                        (String) mContractDetailPO.get("__ORACO__StartDate_c");
                mEndDateStr =
                        (String) mContractDetailPO.get("__ORACO__EndDate_c");
            } // end if mcontractDetailCollection

            if (null != mStartDateStr) {
                Date mStartDate = null;
                try {
                    // Contract dates are tried first without and then with milliseconds; a failed
                    // first parse is logged before the second attempt, so one bad value can
                    // produce two log entries.
                    mStartDate =
                            CommonConstants.ISO_8601_SDF.parse(mStartDateStr);
                } catch (Exception e) { // Try alternative ISO 8601 formatter
                    CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                    try {
                        mStartDate =
                                CommonConstants.ISO_8601_WITH_MILISEC_SDF.parse(mStartDateStr);
                    } catch (Exception ex) {
                        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD,
                                                        ex);
                    }
                }
                Calendar cal = Calendar.getInstance();
                // If both ISO 8601 parses fail, mStartDate is still null here and getTime()
                // throws; the outer catch logs it and the benefit row is never published, so the
                // Benefit_cDetail binding keeps its previous value.
                cal.setTimeInMillis(mStartDate.getTime());
                mStartDate = cal.getTime();
                mStartDateStr = DateTimeUtil.datetimeToString(mStartDate);
                mActivityPO.putXXX("__ORACO__ComplianceStartDate_c",
                                   mStartDateStr);
            }
            if (null != mEndDateStr) {
                Date mEndDate = null;
                try {
                    mEndDate = CommonConstants.ISO_8601_SDF.parse(mEndDateStr);
                } catch (Exception e) { // Try alternative ISO 8601 formatter
                    CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                    try {
                        mEndDate =
                                CommonConstants.ISO_8601_WITH_MILISEC_SDF.parse(mEndDateStr);
                    } catch (Exception ex) {
                        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD,
                                                        ex);
                    }
                }
                Calendar cal = Calendar.getInstance();
                // If both ISO 8601 parses fail, mEndDate is null and this throws into the outer
                // catch, so no new benefit row is put even though the start date was already set.
                cal.setTimeInMillis(mEndDate.getTime());
                mEndDate = cal.getTime();
                mEndDateStr = DateTimeUtil.datetimeToString(mEndDate);
                mActivityPO.putXXX("__ORACO__ComplianceEndDate_c", mEndDateStr);
            }
            mActivityPO.putXXX("__ORACO__ComplianceScheduleInterval_c",
                               1);

            mActivityCollection.add(0, mActivityPO);

            // Publishing the collection is the last step, so any failure above leaves the previous
            // benefit detail in place.
            super.put("__ORACO__Benefit_cDetail", mActivityCollection);

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    @Override
    public String createInvoiceForShipment(HashMap<String, Integer> prodIdsAndQuantity,
                                           String shipmentId) {
        return super.createInvoiceForShipment(prodIdsAndQuantity, shipmentId);
    }

    @Override
    public String createInvoiceForOrder(HashMap<String, Integer> prodIdsAndQuantity,
                                        String orderId) {
        return super.createInvoiceForOrder(prodIdsAndQuantity, orderId);
    }

    @Override
    public void createContainerClassTxnRecords(String itemId) {
        super.createContainerClassTxnRecords(itemId);
    }

    @Override
    public void changeShipmentStatus(CollectionOfPersistenceObjects shipmentCollection,
                                     PersistenceObject currentShipment) {
        super.changeShipmentStatus(shipmentCollection, currentShipment);
    }

    /**
     * Switches to the store visit tasks feature and disables the current one; failures are only
     * logged.
     */
    public void navigateToStoreVisitTask() {
        String LOG_METHOD = "navigateToStoreVisitTask()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            String mGotoFeatureId =
                "__ORACO__StoreVisitTasksCollection_c";
            AppUtilBean.resetNewFeatureAndDisableOldFeature(mGotoFeatureId,
                                                            AdfmfJavaUtilities.getFeatureId());
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }

    @Override
    public void commitOrderEditForPromo() {
        super.commitOrderEditForPromo();
    }

    @Override
    public void commitOrderEditForPromoComboGroup() {
        super.commitOrderEditForPromoComboGroup();
    }


    /**
     * Builds the list entirely from CurrencyCode, which serves as both label and value; a null or
     * empty collection gives an empty list.
     */
    @Override
    public ArrayList<SelectItem> fetchShapeTypeDataFromLocalDB(CollectionOfPersistenceObjects lovDetailCollection) {
        ArrayList<SelectItem> mLookupCodes =
            new ArrayList<SelectItem>();

        if ((null != lovDetailCollection) && (!lovDetailCollection.isEmpty())) {
            for (int i = 0; i < lovDetailCollection.size(); i++) {
                String label =
                    (String) ((PersistenceObject) lovDetailCollection.get(i)).get("CurrencyCode");
                String value =
                    (String) ((PersistenceObject) lovDetailCollection.get(i)).get("CurrencyCode");
                SelectItem mSelectItem =
                    new SelectItem(value, label);
                mLookupCodes.add(mSelectItem);

            }

        }
        return mLookupCodes;
    }

    /**
     * Validates and commits the organization, then adds it to the current route; returns "Back" on
     * success and "" to stay on the page.
     */
    public String commitOrganizationDetail() {
        String LOG_METHOD = "commitOrganizationDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        StringBuilder scriptOutcomeMsgs = new StringBuilder();
        boolean beforeSaveFailure = false;
        try {

            Boolean mUpdateActivityMaster = Boolean.FALSE;
            CollectionOfPersistenceObjects mOrganizationDetailCollection =
                (CollectionOfPersistenceObjects) super.get("OrganizationDetail");
            if (null != mOrganizationDetailCollection &&
                mOrganizationDetailCollection.size() > 0) {
                PersistenceObject mOrganizationDetailPO =
                    (PersistenceObject) mOrganizationDetailCollection.get(0);
                if (null != mOrganizationDetailPO) {
                    //Check if Organization Name object has been set
                    Object orgName =
                        mOrganizationDetailPO.get("OrganizationName");
                    // Returning here skips showAlert and leaves beforeSaveFailure false; the empty
                    // outcome alone keeps the user on the page.
                    if (null == orgName) {
                        return "";
                    }
                    //If organization type is not set, by default its value is set to Prospect
                    Object mType = mOrganizationDetailPO.get("Type");
                    // An organization saved without a type becomes a prospect.
                    if (null == mType) {
                        mOrganizationDetailPO.put_internal("Type",
                                                         "ZCA_PROSPECT");
                    }

                    if (!mOrganizationDetailPO.UIHintsValidate()) {
                        return "";
                    }
                    Object mPartyUniqueName =
                        mOrganizationDetailPO.get("PartyUniqueName");
                    String updatedPartyUniqueName = null;
                    if (null != mPartyUniqueName) {
                        String partyUniqueName = (String) mPartyUniqueName;
                        updatedPartyUniqueName = partyUniqueName;
                        // PartyUniqueName is rebuilt from the current name, keeping any trailing
                        // part from the last "(" on. Example: "Acme (Austin)" renamed to "Acme
                        // Ltd" becomes "Acme Ltd (Austin)"; without a "(" it becomes just the
                        // name.
                        int endIndex = partyUniqueName.lastIndexOf("(");
                        if (0 <= endIndex) {
                            String suffix =
                                partyUniqueName.substring(endIndex);
                            updatedPartyUniqueName =
                                    (String) mOrganizationDetailPO.get("OrganizationName") +
                                    " " + suffix;
                        } else {
                            updatedPartyUniqueName =
                                    (String) mOrganizationDetailPO.get("OrganizationName");
                        }
                        // mUpdateActivityMaster is set only when the unique name really changes.
                        if (!partyUniqueName.equals(updatedPartyUniqueName)) {
                            mOrganizationDetailPO.put_internal("PartyUniqueName",
                                                          updatedPartyUniqueName);
                            mUpdateActivityMaster =
                                    Boolean.TRUE; // Flag for updating activity master
                        }
                    } else {
                        mOrganizationDetailPO.put_internal("PartyUniqueName",
                                                      (String) mOrganizationDetailPO.get("OrganizationName"));
                    }

                    ArrayList<PersistenceObject> mPrimaryAddressCollection =
                        (ArrayList<PersistenceObject>) mOrganizationDetailPO.get("PrimaryAddress");
                    if (null != mPrimaryAddressCollection &&
                        mPrimaryAddressCollection.size() > 0) {
                        PersistenceObject mPrimaryAddressPO =
                            mPrimaryAddressCollection.get(0);
                        //Build the FormattedAddress from the address components
                        String formattedAddress = "";
                        boolean valueAdded = false;
                        if (null != mPrimaryAddressPO) {
                            if (mPrimaryAddressPO.containsKey("AddressLine1")) {
                                Object value =
                                    mPrimaryAddressPO.get("AddressLine1");
                                if (value != null &&
                                    value instanceof String && value.toString().length() >
                                    0) {
                                    formattedAddress =
                                            formattedAddress + value;
                                    valueAdded = true;
                                }
                            }
                            if (mPrimaryAddressPO.containsKey("AddressLine2")) {
                                Object value =
                                    mPrimaryAddressPO.get("AddressLine2");
                                if (value != null &&
                                    value instanceof String && value.toString().length() >
                                    0) {
                                    if (valueAdded) {
                                        formattedAddress =
                                                formattedAddress + " ,";
                                    }
                                    formattedAddress =
                                            formattedAddress + value;
                                    valueAdded = true;
                                }
                            }
                            if (mPrimaryAddressPO.containsKey("City")) {
                                Object value = mPrimaryAddressPO.get("City");
                                if (value != null &&
                                    value instanceof String && value.toString().length() >
                                    0) {
                                    if (valueAdded) {
                                        formattedAddress =
                                                formattedAddress + " ,";
                                    }
                                    formattedAddress =
                                            formattedAddress + value;
                                    valueAdded = true;
                                }
                            }
                            if (mPrimaryAddressPO.containsKey("State")) {
                                Object value = mPrimaryAddressPO.get("State");
                                if (value != null &&
                                    value instanceof String && value.toString().length() >
                                    0) {
                                    if (valueAdded) {
                                        formattedAddress =
                                                formattedAddress + " ,";
                                    }
                                    formattedAddress =
                                            formattedAddress + value;
                                    valueAdded = true;
                                }
                            }
                            if (mPrimaryAddressPO.containsKey("Country")) {
                                Object value =
                                    mPrimaryAddressPO.get("Country");
                                if (value != null &&
                                    value instanceof String && value.toString().length() >
                                    0) {
                                    if (valueAdded) {
                                        formattedAddress =
                                                formattedAddress + " ,";
                                    }
                                    formattedAddress =
                                            formattedAddress + value;
                                    valueAdded = true;
                                }
                            }
                            if (mPrimaryAddressPO.containsKey("PostalCode")) {
                                Object value =
                                    mPrimaryAddressPO.get("PostalCode");
                                if (value != null &&
                                    value instanceof String && value.toString().length() >
                                    0) {
                                    if (valueAdded) {
                                        formattedAddress =
                                                formattedAddress + " ,";
                                    }
                                    formattedAddress =
                                            formattedAddress + value;
                                    valueAdded = true;
                                }
                            }

                        }
                        // When every part is empty the existing FormattedAddress is left untouched
                        // rather than cleared.
                        if (valueAdded) {    // If atleast 1 address component is specified, then set the Formatted Address
                            mPrimaryAddressPO.put_internal("FormattedAddress",
                                                      formattedAddress);
                        }

                    }

                    // A before-save script returning true vetoes the whole save; neither the
                    // organization nor the route link is committed.
                    if (!raiseBeforeSaveEvent("Organization",
                                              "OrganizationDetail", 0,
                                              scriptOutcomeMsgs)) {
                        super.commitType("OrganizationDetail", false);

                        // The PartyId is read after the commit, so it is the value the commit
                        // assigned to the new organization.
                        PersistenceObject newAccountPO =
                            (PersistenceObject) mOrganizationDetailCollection.get(0);
                        String mPartyId =
                            (String) newAccountPO.get("PartyId");

                        OfflineCache offCache = new OfflineCache();
                        // The organization is linked to the route saved in the offline
                        // preferences; the same id is also exposed to the page flow.
                        String routeId = offCache.getPreference("__ORACO__Route_Id_c");
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",routeId);


                        ArrayList<String> queryNames =
                            new ArrayList<String>();
                        queryNames.add("default");
                        fetchObjects("__ORACO__Route_cMaster", queryNames,
                                     0, 1, "default",
                                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        CollectionOfPersistenceObjects mRouteMasterCollection =
                            (CollectionOfPersistenceObjects) super.get("__ORACO__Route_cMaster");
                        if (!CommonUtilBean.isEmpty(mRouteMasterCollection)) {
                            PersistenceObject mRouteMasterPO =
                                (PersistenceObject) mRouteMasterCollection.get(0);

                            // A new child row is added and then read back at index 0, so this
                            // relies on the new row being placed first in the child list.
                            mRouteMasterPO.addNewChildRow("RouteAccount___ORACO__Tgt___ORACO__Route_cTo__ORACO__RouteAccount_c_Tgt");
                            ArrayList<PersistenceObject> mRouteAccountCollection =
                                (ArrayList<PersistenceObject>) mRouteMasterPO.get("RouteAccount___ORACO__Tgt___ORACO__Route_cTo__ORACO__RouteAccount_c_Tgt");
                            if (null != mRouteAccountCollection &&
                                mRouteAccountCollection.size() > 0) {
                                PersistenceObject mRouteAcountPO =
                                    mRouteAccountCollection.get(0);
                                mRouteAcountPO.putXXX("Organization_Id___ORACO__Src_OrganizationTo__ORACO__RouteAccount_c",
                                                   mPartyId);
                                mRouteAcountPO.putXXX("Route_Id___ORACO__Tgt___ORACO__Route_cTo__ORACO__RouteAccount_c",
                                                   routeId);
                            }
                        }

                        // The route is committed even when no route row was found, in which case
                        // no link to the new organization is made.
                        super.commitType("__ORACO__Route_cMaster", false);

                        // The after-save script runs only after both commits succeed.
                        raiseAfterSaveEvent("Organization", "OrganizationDetail", 0, scriptOutcomeMsgs);

                    } else {
                        beforeSaveFailure = true;
                    }
                }
            }
            // Script messages are shown on success and on before-save veto, but not when an
            // exception was thrown.
            ScriptingUtil.showAlert(scriptOutcomeMsgs);
        } catch (Exception e) {
            beforeSaveFailure = true;
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
         if( beforeSaveFailure)
             return "";
         else
        return "Back";
    }

    public void fetchActivityDetail() {
    String LOG_METHOD = "fetchActivityDetail()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
        String activityId =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.mCurrentActivityId}",
                                      activityId);
        ArrayList<String> queryNameActivity =
            new ArrayList<String>();
        queryNameActivity.add("queryByActivityId");
        // Fetches up to 499 rows starting at offset 0.
        fetchObjects("ActivityDetail", queryNameActivity, 0,
                     499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    } catch (Exception e) {
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
}
}
