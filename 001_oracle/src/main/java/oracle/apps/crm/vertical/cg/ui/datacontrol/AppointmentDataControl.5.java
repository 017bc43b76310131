package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;

import org.json.JSONObject;

/**
 * Data control for the appointment list; marks day-group headers on each appointment and publishes
 * the selected appointment's ids and labels as pageFlowScope and applicationScope values.
 */
public class AppointmentDataControl extends CGBaseDataControl {

        private final Class LOG_CLASS = this.getClass();
    public static final ResourceBundle resourceBundle =
    XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    /**
     * Walks the appointments in ActivityMaster order and picks one to select: the first one in
     * demo mode, else an in-progress visit that has not yet ended, else the first one starting
     * after now, else the last one. Selection is skipped entirely when isSearch is "TRUE". Any
     * exception is printed and the method returns without writing ActivityMaster back.
     */
    private void processHeader() {
        String LOG_METHOD = "processHeader()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {

            // Putting date in Page Flow variable
            Calendar curCal = Calendar.getInstance();
            // Only the day of the month is stored here, not a full date.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.CurrentDate}", curCal.get(Calendar.DATE));

            CollectionOfPersistenceObjects currentAppointments =
                (CollectionOfPersistenceObjects)super.get("ActivityMaster");
            PersistenceObject currentAppt = null;
            PersistenceObject nextAppt = null;
            
            if (CommonUtilBean.isEmpty(currentAppointments)) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoApptMessage}",
                                              resourceBundle.getString("Header.NoAppointmentstoDisplay"));
            }
            
            // A null collection takes the else branch and clears the message set just above, then
            // fails at the loop below and lands in the outer catch.
            if (null != currentAppointments && currentAppointments.size() == 0) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoApptMessage}",
                                              resourceBundle.getString("Header.NoAppointmentstoDisplay"));
            } else {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoApptMessage}", null);
            }

            /* initialize next appointment variables */
            boolean nextApptSet = false;
            String activityId = null;
            String primaryContactName = null;
            String accountId = null;
            String isSearch = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isSearch}");

            // Index 0 always starts a day group. Each later index compares itself with the
            // previous appointment to decide whether a new group starts.
            for (int i = 0; i < currentAppointments.size(); i++) {
                if (i == 0) {
                    currentAppt = (PersistenceObject)currentAppointments.get(i);
                    ((PersistenceObject)currentAppointments.get(i)).putXXX("Header", true);
                    // If the start date is null, Calendar.setTime below throws and processing of
                    // the whole list stops in the outer catch.
                    Date startDate =
                        stringToDatetime((String)((PersistenceObject)currentAppointments.get(i)).get("ActivityStartDate"));
                    DateFormatSymbols dfs = new DateFormatSymbols();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(startDate);
                    int month = calendar.get(Calendar.MONTH);
                    int year = calendar.get(Calendar.YEAR);
                    if (null !=  ((PersistenceObject)currentAppointments.get(i)).getTransientData()) {
                        // Transient data is read as a JSON string; a modLocation key overrides the
                        // pin shown for this appointment.
                        JSONObject transientData = new JSONObject((String) ((PersistenceObject)currentAppointments.get(i)).getTransientData());
                        if (transientData.has("modLocation")) {
                        ((PersistenceObject)currentAppointments.get(i)).putXXX("LocationPin", transientData.get("modLocation"));}
                        }
                    ((PersistenceObject)currentAppointments.get(i)).putXXX("PageHeader",
                                                                           dfs.getMonths()[month] + " " + year);
                    ((PersistenceObject)currentAppointments.get(i)).putXXX("DayOfMonth",
                                                                           calendar.get(Calendar.DAY_OF_MONTH));

                    // This parses the same field as startDate again. The selection test below uses
                    // this value.
                    Date curActStartDate =
                        stringToDatetime((String)((PersistenceObject)currentAppointments.get(i)).get("ActivityStartDate"));
                        
                    
                    Date currentDate = new Date();

                    activityId = (String)((PersistenceObject)currentAppointments.get(i)).get("ActivityId");
                    primaryContactName =
 (String)((PersistenceObject)currentAppointments.get(i)).get("PrimaryContactName");
                    accountId = (String)((PersistenceObject)currentAppointments.get(i)).get("AccountId");
                    
                    
                    // in demo mode the first appointment is selected
                    if(isDemoMode()){
                        
                        // Setting nextApptSet here keeps the later checks from replacing the demo
                        // selection.
                        nextApptSet = true;
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.selActivityId}", activityId);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.activityId}", activityId);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
                        AdfmfJavaUtilities.setELValue("#{applicationScope.inventoryAccountId}", accountId);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.primaryContactName}", primaryContactName);
                        if(null != currentAppt){
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedActivityRowKey}", currentAppt.getKey());}
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.PageHeader}",
                                                  (String)((PersistenceObject)currentAppointments.get(i)).get("PageHeader"));
                        // DayOfMonth was stored as an int, so this String cast can throw
                        // ClassCastException and end processing in the outer catch.
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.DayOfMonth}",
                                                  (String)((PersistenceObject)currentAppointments.get(i)).get("DayOfMonth"));
                    }
                    
                    
                    // Sets the id that the queryByActivityId fetch reads, so it must come before
                    // fetchObjects. The fetch asks for one row starting at offset 0.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.mCurrentActivityId}", activityId);
                    ArrayList<String> queryNames = new ArrayList();
                    queryNames.add("queryByActivityId");
                    fetchObjects("ActivityDetail", queryNames, 0, 1, "default",
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                    CollectionOfPersistenceObjects mCurrentActivityCollection =
                        (CollectionOfPersistenceObjects)super.get("ActivityDetail");

                    // If there are no tasks, RenderPickList is set to "N". If there are tasks but
                    // none has the delivery code, it is left unset.
                    if (!CommonUtilBean.isEmpty(mCurrentActivityCollection)) {
                        PersistenceObject mCurrentActivityPO = (PersistenceObject)mCurrentActivityCollection.get(0);
                        CollectionOfPersistenceObjects mStoreVisitCOP =
                            (CollectionOfPersistenceObjects)mCurrentActivityPO.get("__ORACO__StoreVisitTasksCollection_c");

                        // the pick list is rendered when the visit has an order delivery task
                        try {
                            if (!CommonUtilBean.isEmpty(mStoreVisitCOP)) {

                                Iterator iterator = mStoreVisitCOP.iterator();
                                while (iterator.hasNext()) {
                                    PersistenceObject mStoreVisitTask = (PersistenceObject)iterator.next();

                                    if ("STD_ORA_ORDER_DELIVERY".equals(mStoreVisitTask.get("__ORACO__Code_c"))) {

                                        ((PersistenceObject)currentAppointments.get(i)).putXXX("RenderPickList",
                                                                                               "Y");

                                        break;
                                    }

                                }

                            } else {
                                ((PersistenceObject)currentAppointments.get(i)).putXXX("RenderPickList", "N");
                            }
                        } catch (Exception e) {
                            // A failure while scanning tasks only loses the pick-list flag; the
                            // appointment loop continues.
                            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, e);
                        }
                    }


                    // Search results never move the selection.
                    if (!nextApptSet && !"TRUE".equals(isSearch)) {
                        if (curActStartDate.after(currentDate)) {
                            nextApptSet = true;
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.selActivityId}", activityId);
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.activityId}", activityId);
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
                            AdfmfJavaUtilities.setELValue("#{applicationScope.inventoryAccountId}", accountId);
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.primaryContactName}", primaryContactName);
                            if (null != currentAppt) {
                                AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedActivityRowKey}",
                                                              currentAppt.getKey());
                            }
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.PageHeader}",
                                                          (String)((PersistenceObject)currentAppointments.get(i)).get("PageHeader"));
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.DayOfMonth}",
                                                          (String)((PersistenceObject)currentAppointments.get(i)).get("DayOfMonth"));
                        }
                    }
                    // Today takes precedence over yesterday, and yesterday over tomorrow. Any
                    // other day gets no header string.
                    if (startDate != null && areDatesEqual(startDate, currentDate))
                        ((PersistenceObject)currentAppointments.get(i)).putXXX("HeaderString",
                                                                               resourceBundle.getString("Header.Today.AppointmentsToday"));
                    else if (startDate != null && areDatesEqual(startDate, getDateFromCurrentDate(-1)))
                        ((PersistenceObject)currentAppointments.get(i)).putXXX("HeaderString",
                                                                               resourceBundle.getString("Header.Yesterday.AppointmentsYesterday"));
                    else if (startDate != null && areDatesEqual(startDate, getDateFromCurrentDate(1)))
                        ((PersistenceObject)currentAppointments.get(i)).putXXX("HeaderString",
                                                                               resourceBundle.getString("Header.Tomorrow.AppointmentsTomorrow"));
                    else
                        ((PersistenceObject)currentAppointments.get(i)).putXXX("HeaderString", null);

                } else {
                    // These are the previous appointment's dates and status. They are used to keep
                    // an in-progress visit selected while it is still running, even though it has
                    // already started.
                    Date currActStartDate =
                        stringToDatetime((String)((PersistenceObject)currentAppointments.get(i - 1)).get("ActivityStartDate"));
                        
                        Date currActEndDate =
                           stringToDatetime((String)((PersistenceObject)currentAppointments.get(i - 1)).get("ActivityEndDate"));
                           String curVisitStatusFCL =
                               (String)((PersistenceObject)currentAppointments.get(i - 1)).get("__ORACO__VisitStatusFCL_c");
                    Date currentDate = new Date();

                    if (!nextApptSet && !"TRUE".equals(isSearch)) {
                        // A null end date throws here and stops processing for the remaining
                        // appointments.
                        if (currActEndDate.after(currentDate) && "ORA_ACO_VISIT_STATUS_INPROGR".equals(curVisitStatusFCL)) { 
                            // The selection is the previous row, so its fields are read directly
                            // rather than from the locals, which hold values from the previous
                            // iteration.
                            int curApptIdx = i-1;
                            nextApptSet = true;
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.selActivityId}",
                                                          (String)((PersistenceObject)currentAppointments.get(curApptIdx)).get("ActivityId"));
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.activityId}",
                                                          (String)((PersistenceObject)currentAppointments.get(curApptIdx)).get("ActivityId"));
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",
                                                          (String)((PersistenceObject)currentAppointments.get(curApptIdx)).get("AccountId"));
                            AdfmfJavaUtilities.setELValue("#{applicationScope.inventoryAccountId}",
                                                          (String)((PersistenceObject)currentAppointments.get(curApptIdx)).get("AccountId"));
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.primaryContactName}",
                                                          (String)((PersistenceObject)currentAppointments.get(curApptIdx)).get("PrimaryContactName"));
                            // Unlike the other branches, this uses the selected row's own key, not
                            // currentAppt.
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedActivityRowKey}",
                                                          ((PersistenceObject)currentAppointments.get(curApptIdx)).getKey());
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.PageHeader}",
                                                          (String)((PersistenceObject)currentAppointments.get(curApptIdx)).get("PageHeader"));
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.DayOfMonth}",
                                                          (String)((PersistenceObject)currentAppointments.get(curApptIdx)).get("DayOfMonth"));
                        }
                    }
                    // nextAppt becomes currentAppt only when a new day group starts. currentAppt
                    // therefore tracks the first appointment of the latest group, and that is the
                    // key the other branches publish.
                    nextAppt = (PersistenceObject)currentAppointments.get(i);
                    Date nextActStartDate =
                        stringToDatetime((String)((PersistenceObject)currentAppointments.get(i)).get("ActivityStartDate"));
                    DateFormatSymbols dfs = new DateFormatSymbols();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(nextActStartDate);
                    int month = calendar.get(Calendar.MONTH);
                    int year = calendar.get(Calendar.YEAR);
                    if (null !=  ((PersistenceObject)currentAppointments.get(i)).getTransientData()) {
                        JSONObject transientData = new JSONObject((String) ((PersistenceObject)currentAppointments.get(i)).getTransientData());
                        if (transientData.has("modLocation")) {
                        ((PersistenceObject)currentAppointments.get(i)).putXXX("LocationPin", transientData.get("modLocation"));}
                        }
                    ((PersistenceObject)currentAppointments.get(i)).putXXX("PageHeader",
                                                                           dfs.getMonths()[month] + " " + year);
                    ((PersistenceObject)currentAppointments.get(i)).putXXX("DayOfMonth",
                                                                           calendar.get(Calendar.DAY_OF_MONTH));
                    
                    
                    activityId = (String)((PersistenceObject)currentAppointments.get(i)).get("ActivityId");
                    primaryContactName =
(String)((PersistenceObject)currentAppointments.get(i)).get("PrimaryContactName");
                    accountId = (String)((PersistenceObject)currentAppointments.get(i)).get("AccountId");
                    
                    // As in the first-row branch, the id must be set before the one-row
                    // ActivityDetail fetch that depends on it.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.mCurrentActivityId}", activityId);
                    ArrayList<String> queryNames = new ArrayList();
                    queryNames.add("queryByActivityId");
                    fetchObjects("ActivityDetail", queryNames, 0, 1, "default",
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                    CollectionOfPersistenceObjects mCurrentActivityCollection =
                        (CollectionOfPersistenceObjects)super.get("ActivityDetail");

                    if (!CommonUtilBean.isEmpty(mCurrentActivityCollection)) {
                        PersistenceObject mCurrentActivityPO = (PersistenceObject)mCurrentActivityCollection.get(0);
                        CollectionOfPersistenceObjects mStoreVisitCOP =
                            (CollectionOfPersistenceObjects)mCurrentActivityPO.get("__ORACO__StoreVisitTasksCollection_c");

                        // the pick list is rendered when the visit has an order delivery task
                        try {
                            if (!CommonUtilBean.isEmpty(mStoreVisitCOP)) {

                                Iterator iterator = mStoreVisitCOP.iterator();
                                while (iterator.hasNext()) {
                                    PersistenceObject mStoreVisitTask = (PersistenceObject)iterator.next();

                                    if ("STD_ORA_ORDER_DELIVERY".equals(mStoreVisitTask.get("__ORACO__Code_c"))) {

                                        ((PersistenceObject)currentAppointments.get(i)).putXXX("RenderPickList",
                                                                                               "Y");

                                        break;
                                    }

                                }

                            } else {
                                ((PersistenceObject)currentAppointments.get(i)).putXXX("RenderPickList", "N");
                            }
                        } catch (Exception e) {
                            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, e);
                        }
                    }



                    if (!nextApptSet && !"TRUE".equals(isSearch)) {
                        if (nextActStartDate.after(currentDate)) {
                            nextApptSet = true;
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.selActivityId}", activityId);
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.activityId}", activityId);
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
                            AdfmfJavaUtilities.setELValue("#{applicationScope.inventoryAccountId}", accountId);
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.primaryContactName}", primaryContactName);
                            if (null != currentAppt) {
                                AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedActivityRowKey}",
                                                              currentAppt.getKey());
                            }
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.PageHeader}",
                                                          (String)((PersistenceObject)currentAppointments.get(i)).get("PageHeader"));
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.DayOfMonth}",
                                                          (String)((PersistenceObject)currentAppointments.get(i)).get("DayOfMonth"));
                        }
                    }

                    // Only the day of the month is compared. For example, Mar 5 followed by Apr 5
                    // is treated as the same day and gets no new header. Later rows have no
                    // "yesterday" case.
                    if (currActStartDate != null && nextActStartDate != null &&
                        (currActStartDate.getDate() != nextActStartDate.getDate())) {
                        ((PersistenceObject)currentAppointments.get(i)).putXXX("Header", true);
                        // The tomorrow check recomputes getDateFromCurrentDate(1) three times. The
                        // repeated null checks in that condition are already guaranteed by the
                        // enclosing if.
                        if (nextActStartDate.getDate() == currentDate.getDate() &&
                            nextActStartDate.getMonth() == currentDate.getMonth() &&
                            nextActStartDate.getYear() == currentDate.getYear())
                            ((PersistenceObject)currentAppointments.get(i)).putXXX("HeaderString",
                                                                                   resourceBundle.getString("Header.Today.AppointmentsToday"));
                        else if (currActStartDate != null && nextActStartDate != null &&
                                 nextActStartDate.getDate() == getDateFromCurrentDate(1).getDate() &&
                                 nextActStartDate.getMonth() == getDateFromCurrentDate(1).getMonth() &&
                                 nextActStartDate.getYear() == getDateFromCurrentDate(1).getYear())
                            ((PersistenceObject)currentAppointments.get(i)).putXXX("HeaderString",
                                                                                   resourceBundle.getString("Header.Tomorrow.AppointmentsTomorrow"));
                        else
                            ((PersistenceObject)currentAppointments.get(i)).putXXX("HeaderString", null);
                        // Moves the group anchor to the first appointment of the new day.
                        currentAppt = nextAppt;
                    }
                }
            }
            String apptFilter = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.filter}");
            
            // The counts are only recomputed for the PENDING and COMPLETED filters. Other filters
            // leave the previous pendingCnt and completedCnt unchanged.
            if("PENDING".equalsIgnoreCase(apptFilter) || "COMPLETED".equalsIgnoreCase(apptFilter)) {
                int pendingCnt = 0;
                int completedCnt =  0;
                
                OfflineCache offCache = new OfflineCache();
                // The route id is published before the ActivityCount fetch, presumably for that
                // query's use.
                String routeId = offCache.getPreference("__ORACO__Route_Id_c");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",
                                              routeId);
                
                ArrayList<String> queryNames = new ArrayList();
                queryNames.add("default");
                // Reads up to 499 rows, offset 0 to 499. Appointments beyond that are not counted.
                fetchObjects("ActivityCount", queryNames, 0, 499, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                
                CollectionOfPersistenceObjects curApptCountList =
                    (CollectionOfPersistenceObjects)super.get("ActivityCount");
                Date apptStartDate = stringToDatetime((String)AdfmfJavaUtilities.getELValue("#{applicationScope.startDate}"));
                Date apptEndDate = stringToDatetime((String)AdfmfJavaUtilities.getELValue("#{applicationScope.endDate}"));
                for (int j = 0; j < curApptCountList.size(); j++) {
                    Date startDate = stringToDatetime((String)((PersistenceObject)curApptCountList.get(j)).get("ActivityStartDate"));
                    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                               "Start Date :: "+startDate+" :: Appt start Date :: "+apptStartDate+" :: Appt End Date :: "+apptEndDate);
                    String visitStatus =
                        (String)((PersistenceObject)curApptCountList.get(j)).get("__ORACO__VisitStatusFCL_c");
                    if(null != visitStatus && "ORA_ACO_VISIT_STATUS_COMPLETED".equals(visitStatus)) {
                        // Both bounds are exclusive. A start equal to applicationScope.startDate
                        // or endDate is not counted. A row with a null date, or with either range
                        // bound missing, goes into neither count.
                        if(null != startDate && null != apptStartDate && null != apptEndDate && startDate.after(apptStartDate) && startDate.before(apptEndDate)) {
                            completedCnt = completedCnt + 1;
                        }
                    }else {
                        if(null != startDate && null != apptStartDate && null != apptEndDate && startDate.after(apptStartDate) &&
                                startDate.before(apptEndDate)) {
                            pendingCnt = pendingCnt + 1;
                        }
                    }
                }
                
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.pendingCnt}", pendingCnt);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.completedCnt}", completedCnt);
            }

            // Fallback selection: activityId, accountId and primaryContactName still hold the last
            // row's values, but the key and labels come from currentAppt, the first appointment of
            // the last day group. With an empty list, all values are null.
            if (!nextApptSet && !"TRUE".equals(isSearch)) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.selActivityId}", activityId);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.activityId}", activityId);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
                AdfmfJavaUtilities.setELValue("#{applicationScope.inventoryAccountId}", accountId);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.primaryContactName}", primaryContactName);
                if (null != currentAppt) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedActivityRowKey}", currentAppt.getKey());
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.PageHeader}",
                                                  (String)currentAppt.get("PageHeader"));
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.DayOfMonth}",
                                                  (String)currentAppt.get("DayOfMonth"));
                }
            }
            // Writes the collection back so the header and pick-list fields set above are visible
            // to the page.
            super.put("ActivityMaster", currentAppointments);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * With no search text, the full list is fetched: up to 499 rows, using the "default" query
     * except in demo mode, where no query name is passed. Otherwise search() runs against
     * ActivityMaster. After either, headers are rebuilt and the UI is refreshed.
     */
    public void searchAppointments() {
        String currentSearchText = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
        if (null == currentSearchText) {
            ArrayList<String> queryName = new ArrayList();
            if (!isDemoMode()) {
                queryName.add("default");}
            fetchObjects("ActivityMaster", queryName, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        } else {
            // search() appears to read its target type from typeNameList[0], so this must be set
            // before the call.
            super.typeNameList[0] = "ActivityMaster";
            search();
        }
        // Must run after the fetch so headers and selection reflect the new result set.
        processHeader();
        CollectionOfPersistenceObjects currentAppointments =
            (CollectionOfPersistenceObjects)super.get("ActivityMaster");
        
        // A null collection clears the message rather than showing the empty-list text.
        if (null != currentAppointments && currentAppointments.size() == 0) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ApptSearchMessage}",
                                          resourceBundle.getString("Header.NoAppointmentstoDisplay"));
        } else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ApptSearchMessage}",
                                          null);
        }
        
        // The provider refresh followed by the flush pushes the updated ActivityMaster to the
        // page. Without them the list shows stale rows.
        providerChangeSupport.fireProviderRefresh("ActivityMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();
    }
}
