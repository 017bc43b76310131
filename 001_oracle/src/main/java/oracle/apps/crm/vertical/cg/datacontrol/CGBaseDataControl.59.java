package oracle.apps.crm.vertical.cg.datacontrol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

/**
 * This is the data control for account KPIs, activity types and their store visit tasks, and
 * organization master records. Each method logs its entry and exit and logs any exception instead
 * of passing it on.
 */
public class CGBaseDataControl extends BaseMobileDataControl {
    private final Class LOG_CLASS = this.getClass();

    /***************** Account KPI related methods - start ***************/

    public void fetchAccountKpiEdit() {
        final String LOG_METHOD = "fetchAccountKpiEdit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> accountKpiQueryNames = new ArrayList<String>();
        accountKpiQueryNames.add("default");

        //Get Account KPI details
        fetchObjects("__ORACO__KPIRelationship_cDetail", accountKpiQueryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        try {
            CollectionOfPersistenceObjects accountDetailCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__KPIRelationship_cDetail");

            // With no relationship row nothing is updated and the method returns straight away.
            if (CommonUtilBean.isEmpty(accountDetailCollection)) {
                return;
            }
            PersistenceObject accountKpiPO = (PersistenceObject) accountDetailCollection.get(0);

            //Fetch the KPI ID to be used for querying the details
            String kpiId = (String) accountKpiPO.get("__ORACO__KPILibrary_Id_c");
            if (kpiId != null && !kpiId.isEmpty()) {
                // The KPI library detail query reads this pageFlowScope value, so it must be set
                // before the fetch below.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.Id}", kpiId);
                //Fetch KPI details for the selected Id
                ArrayList<String> kpiQueryNames = new ArrayList<String>();
                kpiQueryNames.add("default");
                // The range 0 to 1 asks for a single record, and only element 0 is used.
                fetchObjects("__ORACO__KPILibrary_cDetail", kpiQueryNames, 0, 1, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects kpiLibraryDetailCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__KPILibrary_cDetail");

                if (CommonUtilBean.isEmpty(kpiLibraryDetailCollection)) {
                    return;
                }
                PersistenceObject kpiLibraryPO = (PersistenceObject) kpiLibraryDetailCollection.get(0);

                //Set Account KPI Name to KPI Library name
                accountKpiPO.putXXX("RecordName", kpiLibraryPO.get("RecordName"));

                //Put the Account KPI details back into the Data control
                super.put("__ORACO__KPIRelationship_cDetail", accountDetailCollection);
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, "fetchAccountKpiEdit()", e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public String commitAccountKpiDetail() {
        final String LOG_METHOD = "commitAccountKpiDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            super.commitType("__ORACO__KPIRelationship_cDetail");
            // The master list and "properties" are refreshed after the commit so they show the
            // saved detail, and then the change events are flushed to the UI.
            providerChangeSupport.fireProviderRefresh("__ORACO__KPIRelationship_cMaster");
            providerChangeSupport.fireProviderRefresh("properties");
            AdfmfJavaUtilities.flushDataChangeEvent();
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, "commitAccountKpiDetail()", e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        // The method always returns "Back" as its outcome, even when the commit threw and was only
        // logged.
        return "Back";
    }

    /***************** Account KPI related methods - end ***************/


    /***************** Activity Type related methods - start ***************/
    public void fetchActivityTypeListOfValues() {
        final String LOG_METHOD = "fetchActivityTypeListOfValues()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<String> queryNames = new ArrayList<String>();

        // An empty query name list fetches the full list of values, while
        // searchActivityTypeListOfValues asks for "simpleSearch".
        fetchObjects("__ORACO__ActivityType_cSelectOneListOfValues", queryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects mAllActivityType = (CollectionOfPersistenceObjects) super.get("__ORACO__ActivityType_cSelectOneListOfValues");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public void searchActivityTypeListOfValues(String pSearchText) {
        final String LOG_METHOD = "searchActivityTypeListOfValues()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("simpleSearch");
        fetchObjects("__ORACO__ActivityType_cSelectOneListOfValues", queryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects mAllActivityType = (CollectionOfPersistenceObjects) super.get("__ORACO__ActivityType_cSelectOneListOfValues");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public void populateStoreVisitCollectionToAppointment() {
        final String LOG_METHOD = "populateStoreVisitCollectionToAppointment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            CollectionOfPersistenceObjects mActivityDetailCOP = (CollectionOfPersistenceObjects) super.get("ActivityDetail");
            if (!CommonUtilBean.isEmpty(mActivityDetailCOP)) {
                PersistenceObject mActivityDetailPO = (PersistenceObject) mActivityDetailCOP.get(0);
                // This is read up front so it stays available while the child rows are being
                // replaced.
                String mExistingActivityId = (String) mActivityDetailPO.get("ActivityId");
                String mActivityTypeIdFromSelection = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.pickedId}");
                // With no picked id, or an empty one, the existing tasks are left as they are.
                if ((null != mActivityTypeIdFromSelection)) {
                    if (!mActivityTypeIdFromSelection.isEmpty()) {
                        // Delete all the records under StoreVisitCollection
                        ArrayList<PersistenceObject> mActivityStoreVisitTaskCollection =
                            (ArrayList) mActivityDetailPO.get("__ORACO__StoreVisitTasksCollection_c");
                        if ((null != mActivityStoreVisitTaskCollection) && (mActivityStoreVisitTaskCollection.size() > 0)) {
                            // Deletion goes through a copy because deleteChild removes rows from
                            // the child list itself; walking that list directly while it shrinks
                            // would skip rows or throw a ConcurrentModificationException.
                            CopyOnWriteArrayList<PersistenceObject> mActivityStoreVisitTaskCOW = new CopyOnWriteArrayList<PersistenceObject>();
                            mActivityStoreVisitTaskCOW.addAll(mActivityStoreVisitTaskCollection);
                            Iterator<PersistenceObject> mCurrentActivityStoreVisitTaskIterator = mActivityStoreVisitTaskCOW.iterator();
                            while (mCurrentActivityStoreVisitTaskIterator.hasNext()) {
                                PersistenceObject mDeleteStoreVisitTaskPO = mCurrentActivityStoreVisitTaskIterator.next();
                                // All existing store visit tasks are removed before the new type's
                                // tasks are added, so the collection ends up holding only the
                                // tasks of the newly picked activity type.
                                deleteChild("ActivityDetail", "__ORACO__StoreVisitTasksCollection_c", mDeleteStoreVisitTaskPO.getKey());
                            }
                        }
                        
                        // Set Activity Type value on the pageflow
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ActivityTypeId}", mActivityTypeIdFromSelection);
                        ArrayList<String> queryNames = new ArrayList<String>();
                        queryNames.add("default");
                        // Fetch the details of the Activity Type which will give multiple tasks for an Activity Type
                        fetchObjects("__ORACO__ActivityType_cDetail", queryNames, 0, 1, "default",
                                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        CollectionOfPersistenceObjects mAllActivityType = (CollectionOfPersistenceObjects) super.get("__ORACO__ActivityType_cDetail");
                        if (!CommonUtilBean.isEmpty(mAllActivityType)) {
                            PersistenceObject mActivityTypePO = (PersistenceObject) mAllActivityType.get(0);
                            // Get the store visit tasks for the Activity Type
                            ArrayList<PersistenceObject> mStoreVisitTasksColl =
                                (ArrayList<PersistenceObject>) mActivityTypePO.get("StoreVisitTask___ORACO__Src___ORACO__ActivityType_cTo__ORACO__StoreVisitTask_c_Tgt");
                            if ((null != mStoreVisitTasksColl) && (!mStoreVisitTasksColl.isEmpty())) {
                                for (PersistenceObject mStoreVisitTaskPO : mStoreVisitTasksColl) {
                                    // Fetching details of all the attributes for the Store Visit Task
                                    String mStoreVisitTaskId = (String) mStoreVisitTaskPO.get("ActivityTasks_Id___ORACO__Tgt___ORACO__ActivityTasks_cTo__ORACO__StoreVisitTask_c");
                                    String mMandatoryFlag = (String) mStoreVisitTaskPO.get("__ORACO__Mandatory_c");
                                    // Set the task Id in the pageflow so that the task detail can be queried with it
                                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.ActivityTaskId}", mStoreVisitTaskId);
                                    // fetch the details of the Master task EO
                                    fetchObjects("__ORACO__ActivityTasks_cDetail", queryNames, 0, 1, "default",
                                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                                    CollectionOfPersistenceObjects mActivityTasksCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ActivityTasks_cDetail");
                                    if (!CommonUtilBean.isEmpty(mActivityTasksCollection)) {
                                        PersistenceObject mActivityTasksPO = (PersistenceObject) mActivityTasksCollection.get(0);
                                        String mRecordName = (String) mActivityTasksPO.get("RecordName");
                                        String mTasksName = (String) mActivityTasksPO.get("__ORACO__TasksName_c");
                                        String mTaskId = (String) mActivityTasksPO.get("Id");
                                        // Create a new record for the Store Visit Task
                                        mActivityDetailPO.addNewChildRow("__ORACO__StoreVisitTasksCollection_c");

                                        ArrayList<PersistenceObject> mNewActivityStoreVisitTaskArrayList =
                                            (ArrayList) mActivityDetailPO.get("__ORACO__StoreVisitTasksCollection_c");
                                        // Values are written to element 0, so the row just created
                                        // by addNewChildRow must be the one at index 0.
                                        PersistenceObject mNewActivityStoreVisitTaskPO = (PersistenceObject) mNewActivityStoreVisitTaskArrayList.get(0);
                                        mNewActivityStoreVisitTaskPO.putXXX("__ORACO__Name_c", mTasksName);
                                        mNewActivityStoreVisitTaskPO.putXXX("__ORACO__Code_c", mRecordName);
                                        mNewActivityStoreVisitTaskPO.putXXX("__ORACO__Completed_c", Boolean.FALSE);
                                        // Only "Y" or "true" count as mandatory. Any other value,
                                        // including null or "N", stores FALSE.
                                        if ("Y".equals(mMandatoryFlag) || "true".equals(mMandatoryFlag)) {
                                            mNewActivityStoreVisitTaskPO.putXXX("__ORACO__Mandatory_c", Boolean.TRUE);
                                        } else {
                                            mNewActivityStoreVisitTaskPO.putXXX("__ORACO__Mandatory_c", Boolean.FALSE);
                                        }
                                        // The activity id was read before the old tasks were
                                        // deleted, and every new task is linked to it.
                                        mNewActivityStoreVisitTaskPO.putXXX("__ORACO__Activity_Id_c", mExistingActivityId);
                                        mNewActivityStoreVisitTaskPO.putXXX("__ORACO__Task_Id_c", mTaskId);
                                        mNewActivityStoreVisitTaskPO.putXXX("__ORACO__Task_c", mRecordName);
                                        // Every row created here gets FromType TRUE and Completed
                                        // FALSE, whatever the source task holds.
                                        mNewActivityStoreVisitTaskPO.putXXX("__ORACO__FromType_c", Boolean.TRUE);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The collection is put back even when no tasks were changed, so any child deletions
            // and additions are held in the data control.
            super.put("ActivityDetail", mActivityDetailCOP);
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, "populateStoreVisitCollectionToAppointment()", ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public void cleanupStoreVisitCollectionFromAppointment() {
        final String LOG_METHOD = "cleanupStoreVisitCollectionFromAppointment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            CollectionOfPersistenceObjects mActivityDetailCOP = (CollectionOfPersistenceObjects) super.get("ActivityDetail");
            if (!CommonUtilBean.isEmpty(mActivityDetailCOP)) {
                PersistenceObject mActivityDetailPO = (PersistenceObject) mActivityDetailCOP.get(0);
                String mStoreVisitTypeId = (String) mActivityDetailPO.get("__ORACO__StoreVisitType_Id_c");
                // Tasks are cleared only when the activity has no store visit type; an activity
                // that has one keeps its tasks.
                if ((null == mStoreVisitTypeId) || (mStoreVisitTypeId.isEmpty())) {
                    ArrayList<PersistenceObject> mActivityStoreVisitTaskCollection =
                        (ArrayList) mActivityDetailPO.get("__ORACO__StoreVisitTasksCollection_c");
                    if ((null != mActivityStoreVisitTaskCollection) && (mActivityStoreVisitTaskCollection.size() > 0)) {
                        // This is copied for the same reason as in
                        // populateStoreVisitCollectionToAppointment: deleteChild shrinks the live
                        // child list.
                        CopyOnWriteArrayList<PersistenceObject> mActivityStoreVisitTaskCOW = new CopyOnWriteArrayList<PersistenceObject>();
                        mActivityStoreVisitTaskCOW.addAll(mActivityStoreVisitTaskCollection);
                        Iterator<PersistenceObject> mCurrentActivityStoreVisitTaskIterator = mActivityStoreVisitTaskCOW.iterator();
                        while (mCurrentActivityStoreVisitTaskIterator.hasNext()) {
                            PersistenceObject mDeleteStoreVisitTaskPO = mCurrentActivityStoreVisitTaskIterator.next();
                            deleteChild("ActivityDetail", "__ORACO__StoreVisitTasksCollection_c", mDeleteStoreVisitTaskPO.getKey());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, "cleanupStoreVisitCollectionFromAppointment()", ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /***************** Activity Type related methods - end ***************/

    public void fetchOrganizationMaster() {
        final String LOG_METHOD = "fetchOrganizationMaster()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            ArrayList<String> queryNames = new ArrayList<String>();
            //Fetch all AccountMaster Records
            fetchObjects("OrganizationMaster", queryNames, 0, 499,
                         "default", TypeLibrary.DATA_FETCH_SOURCE.LOCAL);
            CollectionOfPersistenceObjects mAllAccountRecords =
                (CollectionOfPersistenceObjects) super.get("OrganizationMaster");
            for (PersistenceObject accountPO : mAllAccountRecords) {
                //Set primary address of the account
                ArrayList<PersistenceObject> mPrimaryAddressCollection =
                    (ArrayList) accountPO.get("PrimaryAddress");
                // An account with no primary address, or with no usable parts, gets an empty
                // AccountAddress rather than keeping an older value.
                String accountAddress = "";   
                if (null != mPrimaryAddressCollection && mPrimaryAddressCollection.size() > 0) {
                    PersistenceObject mPrimaryAddressPO = mPrimaryAddressCollection.get(0);
                    boolean valueAdded = false;
                    if (null != mPrimaryAddressPO && !mPrimaryAddressPO.isEmpty()) {
                        if (mPrimaryAddressPO.containsKey("AddressLine1")) {
                            Object value = mPrimaryAddressPO.get("AddressLine1");
                            // Only non-empty String values are used; null, empty or non-String
                            // parts are skipped.
                            if (value != null && value instanceof String && value.toString().length() > 0) {
                                accountAddress += value;
                                valueAdded = true;
                            }
                        }
                        if (mPrimaryAddressPO.containsKey("AddressLine2")) {
                            Object value = mPrimaryAddressPO.get("AddressLine2");
                            if (value != null && value instanceof String && value.toString().length() > 0) {
                                // A separator is added only when an earlier part was written. For
                                // example, AddressLine1 "1 Main St", an empty AddressLine2 and
                                // City "Springfield" give "1 Main St, Springfield".
                                if (valueAdded) {
                                    accountAddress += ", ";
                                }
                                accountAddress += value;
                                valueAdded = true;
                            }
                        }
                        if (mPrimaryAddressPO.containsKey("City")) {
                            Object value = mPrimaryAddressPO.get("City");
                            if (value != null && value instanceof String && value.toString().length() > 0) {
                                if (valueAdded) {
                                    accountAddress += ", ";
                                }
                                accountAddress += value;
                                valueAdded = true;
                            }
                        }
                    }
                }
                accountPO.putXXX("AccountAddress",accountAddress);
            }
            super.put("OrganizationMaster", mAllAccountRecords);
            // The commit stores the derived AccountAddress values along with the records.
            super.commit("OrganizationMaster");

        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, "fetchOrganizationMaster()", ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }



}
