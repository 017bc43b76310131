package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.bean.survey.SurveyService;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;

import org.json.JSONObject;

public class CGTabletDataControl extends CGBaseDataControl {
    private final Class LOG_CLASS = this.getClass();

    public static final ResourceBundle resourceBundle =
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    private void processHeader() {
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "processHeader()");

        try
        {
            Calendar curCal = Calendar.getInstance();
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.CurrentDate}", curCal.get(Calendar.DAY_OF_MONTH));

            DateFormatSymbols dfs = new DateFormatSymbols();
            int curMonth = curCal.get(Calendar.MONTH);
            int curYear = curCal.get(Calendar.YEAR);
            // DateFormatSymbols months are indexed from 0, matching Calendar.MONTH; for example,
            // March gives index 2.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.PageHeader}",
                                          dfs.getMonths()[curMonth] + " " +
                                          curYear);

            CollectionOfPersistenceObjects currentAppointments =
                (CollectionOfPersistenceObjects)super.get("ActivityMaster");
            
            if(CommonUtilBean.isEmpty(currentAppointments))
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoApptMessage}",resourceBundle.getString("Header.NoAppointmentstoDisplay"));
            
            // A null collection skips this branch and clears the message, even though the isEmpty
            // check above may already have set it.
            if (currentAppointments != null &&
                currentAppointments.size() == 0) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoApptMessage}",
                                              resourceBundle.getString("Header.NoAppointmentstoDisplay"));
            }else{
            
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoApptMessage}", null);
            }

            PersistenceObject prevAppt = null;
            PersistenceObject currentAppt = null;
            PersistenceObject selectedAppt = null;

            String selectedActivityId =
               (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedObjId}");
            String activityId=null;

            boolean nextApptSet = false;
            String isSearch = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isSearch}");
            Date currentDate = new Date();

         for (int i = 0; i < currentAppointments.size(); i++)
         {

            activityId = (String)((PersistenceObject)currentAppointments.get(i)).get("ActivityId");
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.mCurrentActivityId}", activityId);
          
          ArrayList<String> queryNames = new ArrayList<String>();
          queryNames.add("queryByActivityId");
          
          // This fetch needs mCurrentActivityId set first, because queryByActivityId reads it from
          // page flow scope. One detail record is loaded per appointment, so the cost grows with
          // the list size.
          fetchObjects("ActivityDetail", queryNames, 0, 1, "default",
                       TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
          CollectionOfPersistenceObjects mCurrentActivityCollection =
              (CollectionOfPersistenceObjects)super.get("ActivityDetail");

                if (!CommonUtilBean.isEmpty(mCurrentActivityCollection)) {
                            PersistenceObject mCurrentActivityPO = (PersistenceObject)mCurrentActivityCollection.get(0);
                            CollectionOfPersistenceObjects mStoreVisitCOP = 
                                (CollectionOfPersistenceObjects)(CollectionOfPersistenceObjects)mCurrentActivityPO.get("__ORACO__StoreVisitTasksCollection_c");
                            
                            try{
                            // RenderPickList becomes Y as soon as one task carries the delivery
                            // code, and the loop stops there. An empty task collection sets N. A
                            // non-empty collection with no matching code leaves the flag
                            // untouched.
                            if (!CommonUtilBean.isEmpty(mStoreVisitCOP))
                            {
                                Iterator iterator = mStoreVisitCOP.iterator();
                                while (iterator.hasNext()) 
                                {
                                    PersistenceObject mStoreVisitTask = (PersistenceObject)iterator.next();
                                    //Provide Hard Coded Store Task Code.
                                   if ("STD_ORA_ORDER_DELIVERY".equals(mStoreVisitTask.get("__ORACO__Code_c"))) 
                                {
                                    ((PersistenceObject)currentAppointments.get(i)).putXXX("RenderPickList", "Y");
                                    break;
                                    }
                                }   
                                }
                            else{
                                  ((PersistenceObject)currentAppointments.get(i)).putXXX("RenderPickList", "N");
                              }
                            }
                            catch(Exception e)
                            {
                                CommonLoggingUtils.logSevere(LOG_CLASS,"processHeader()",e);
                                
                            }
                        
            }

             // Index 0 always opens a header group. For every later index, prevAppt is the entry
             // just before it, so the day comparisons below always look at adjacent rows in list
             // order.
             if (i == 0) {
                 ((PersistenceObject)currentAppointments.get(i)).putXXX("Header", true);
             } else {
                 prevAppt = (PersistenceObject)currentAppointments.get(i - 1);
             }
             
               Date prevActStartDate = null;
            Date prevActEndDate = null;
            if(prevAppt!=null){
                
              prevActStartDate =stringToDatetime((String)prevAppt.get("ActivityStartDate"));
              prevActEndDate =stringToDatetime((String)prevAppt.get("ActivityEndDate"));
            }
            currentAppt = (PersistenceObject)currentAppointments.get(i);
            Date currActStartDate =stringToDatetime((String)currentAppt.get("ActivityStartDate"));
            DateFormatSymbols dfs1 = new DateFormatSymbols();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currActStartDate);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);
            
            // The transient data is parsed as a JSON string; a modLocation key, when present,
            // overrides LocationPin for this row.
            if(null != currentAppt.getTransientData())
            {
                JSONObject transientData = new JSONObject((String)currentAppt.getTransientData());
                if(transientData.has("modLocation"))
                currentAppt.putXXX("LocationPin", transientData.get("modLocation"));
            }
             ((PersistenceObject)currentAppointments.get(i)).putXXX("PageHeader",
                                                                   dfs1.getMonths()[month] +
                                                                   " " +
                                                                   year);
            


           ((PersistenceObject)currentAppointments.get(i)).putXXX("DayOfMonth",calendar.get(Calendar.DAY_OF_MONTH));

             // The match ignores case, so an id held in page flow scope in other letter case still
             // selects the row.
             if (selectedActivityId != null &&
                 selectedActivityId.equalsIgnoreCase((String)currentAppt.get("ActivityId"))) {
                 selectedAppt = currentAppt;
             }
             
             // When nothing matched selectedObjId, the first appointment starting after now is
             // picked, but only outside search mode. A pick made by id earlier in the list is
             // never replaced, since each check runs only while selectedAppt is still null.
             if (selectedAppt == null &&
                 !"TRUE".equals(isSearch) &&
                 currActStartDate.after(currentDate)) {

                 selectedAppt = currentAppt;
             }
             // The first appointment in the list gets a relative label only when it falls on
             // yesterday, today or tomorrow; otherwise HeaderString is left as it was.
             if (prevAppt == null && currActStartDate!=null) { // 1st time

              if (areDatesEqual(currActStartDate, currentDate)) {
                  ((PersistenceObject)currentAppointments.get(i)).putXXX("HeaderString",resourceBundle.getString("Header.Today.AppointmentsToday"));
              } else if (areDatesEqual(currActStartDate,getDateFromCurrentDate(-1))) {
                  ((PersistenceObject)currentAppointments.get(i)).putXXX("HeaderString",resourceBundle.getString("Header.Yesterday.AppointmentsYesterday"));
              } else if (areDatesEqual(currActStartDate,getDateFromCurrentDate(1))) {
                  ((PersistenceObject)currentAppointments.get(i)).putXXX("HeaderString",resourceBundle.getString("Header.Tomorrow.AppointmentsTomorrow"));
              }
            }
             // A new day group starts only when the previous and current start dates differ in day
             // of month; two entries on the 5th of different months count as the same group here,
             // and a null start date on either side adds no header.
             if ((prevActStartDate != null && currActStartDate!=null)&&
                 (prevActStartDate.getDate()!=
                  currActStartDate.getDate())) {
                 
                  ((PersistenceObject)currentAppointments.get(i)).putXXX("Header",true);
                 
                  // The day is matched with Date.getDate, getMonth and getYear against now, so the
                  // header reads today or tomorrow only when day of month, month and year all
                  // agree; any other new day clears HeaderString to null.
                  if (currActStartDate.getDate() ==currentDate.getDate() && 
                     currActStartDate.getMonth()==currentDate.getMonth() && 
                     currActStartDate.getYear()==currentDate.getYear()){

                     ((PersistenceObject)currentAppointments.get(i)).putXXX("HeaderString",resourceBundle.getString("Header.Today.AppointmentsToday"));
                     
                 } else if (currActStartDate.getDate() == 
                            getDateFromCurrentDate(1).getDate() && 
                            currActStartDate.getMonth() == 
                            getDateFromCurrentDate(1).getMonth() && 
                            currActStartDate.getYear() == 
                            getDateFromCurrentDate(1).getYear()) {

                     ((PersistenceObject)currentAppointments.get(i)).putXXX("HeaderString",resourceBundle.getString("Header.Tomorrow.AppointmentsTomorrow"));
                     
                 }else{
                     ((PersistenceObject)currentAppointments.get(i)).putXXX("HeaderString",null);
                 }
             }
             CommonLoggingUtils.logSevere(LOG_CLASS,"processHeader()","Header: "+((PersistenceObject)currentAppointments.get(i)).get("Header"));
             CommonLoggingUtils.logSevere(LOG_CLASS,"processHeader()","HeaderString: "+((PersistenceObject)currentAppointments.get(i)).get("HeaderString"));
             CommonLoggingUtils.logSevere(LOG_CLASS,"processHeader()","Subject: "+((PersistenceObject)currentAppointments.get(i)).get("Subject"));
         }
         

            //Getting Pending and Completed Counts.
            /* 1. Pending - Appointment Start date is within given date range and Visit Status is Null or not 'ORA_ACO_VISIT_STATUS_COMPLETED'
              2. Completed - Appointment Start date is within given date range and Visit Status is 'ORA_ACO_VISIT_STATUS_COMPLETED' */      
            String apptFilter = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.filter}");
            // Counts are built only for the PENDING and COMPLETED filters, matched without regard
            // to case. Any other filter leaves the earlier pendingCnt and completedCnt values in
            // page flow scope.
            if("PENDING".equalsIgnoreCase(apptFilter) || "COMPLETED".equalsIgnoreCase(apptFilter))
            {
              int pendingCnt =0;
              int completedCnt =0;
              OfflineCache offCache = new OfflineCache();
              String routeId = offCache.getPreference("__ORACO__Route_Id_c");
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", routeId);
              ArrayList<String> queryNames = new ArrayList<String>();
              queryNames.add("default");
              // The route id must be in page flow scope before this fetch. At most 499 rows are
              // read, so activities past that limit are not counted.
              fetchObjects("ActivityCount", queryNames, 0, 499, "default",
                           TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));            
              CollectionOfPersistenceObjects curApptCountList =
                  (CollectionOfPersistenceObjects)super.get("ActivityCount");

                  Date apptStartDate =stringToDatetime((String)AdfmfJavaUtilities.getELValue("#{applicationScope.startDate}"));
                  Date apptEndDate =stringToDatetime((String)AdfmfJavaUtilities.getELValue("#{applicationScope.endDate}"));
            
              for(int j= 0 ; j< curApptCountList.size();j++)
              {
                Date startDate =stringToDatetime((String)((PersistenceObject)curApptCountList.get(j)).get("ActivityStartDate"));
                CommonLoggingUtils.logInfo(LOG_CLASS,"processHeader()","Start Date :: "+startDate+" :: Appt start Date :: "+apptStartDate+" :: Appt End Date :: "+apptEndDate);
                String visitStatus =(String)((PersistenceObject)curApptCountList.get(j)).get("__ORACO__VisitStatusFCL_c");
                if(null != visitStatus && "ORA_ACO_VISIT_STATUS_COMPLETED".equals(visitStatus))
                {
                 
                  // Both bounds are exclusive. A start exactly on startDate or endDate is not
                  // counted, and a null date on any side skips the row.
                  if(null != startDate && null != apptStartDate && null != apptEndDate &&
                    startDate.after(apptStartDate) && startDate.before(apptEndDate))
                    completedCnt++;

                }
                else
                {
                  if(null != startDate && null != apptStartDate && null != apptEndDate &&
                    startDate.after(apptStartDate) && startDate.before(apptEndDate))
                    pendingCnt++;

                }
               }
               
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.pendingCnt}", pendingCnt); 
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.completedCnt}", completedCnt);
            }             
            
            
            // With no id match and no future appointment, the first row in the list becomes the
            // selection.
            if (selectedAppt == null) 
            {
                CommonLoggingUtils.logSevere(LOG_CLASS,"processHeader()","In here. No appt was selected by default");
                selectedAppt =
                        (PersistenceObject)currentAppointments.get(0);
            }

            if (selectedAppt != null) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}",
                                              selectedAppt.get("ActivityId"));
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedObjId}",
                                              selectedAppt.get("ActivityId"));
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.selActivityId}",
                                              selectedAppt.get("ActivityId"));
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.activityId}", selectedAppt.get("ActivityId"));
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", selectedAppt.get("AccountId"));
                AdfmfJavaUtilities.setELValue("#{applicationScope.inventoryAccountId}", selectedAppt.get("AccountId"));
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.primaryContactName}", selectedAppt.get("PrimaryContactName"));
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedActivityRowKey}", selectedAppt.getKey());
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.PageHeader}",selectedAppt.get("PageHeader"));
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.DayOfMonth}",selectedAppt.get("DayOfMonth"));
               AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", selectedAppt.get("key"));
               
            }

            // The list is put back and refreshed so the flags written on each row (Header,
            // HeaderString, RenderPickList, PageHeader, DayOfMonth) reach the UI.
            super.put("ActivityMaster", currentAppointments);
            fireProviderRefresh("ActivityMaster");
        } catch (Exception e) {
            CommonLoggingUtils.logSevere(this.getClass(), "processHeader()", e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, "processHeader()");
    }

    public void showActivityDetail() {
        fetchDetailRecord();
        fireProviderRefresh("ActivityDetail");
        AdfmfJavaUtilities.flushDataChangeEvent();
    }

    private void fetchDetailRecord() {
        try {
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            String shapeTypeName = "ActivityDetail";
            fetchObjects(shapeTypeName, queryNames, 0, 1, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects detailAppointments =
                (CollectionOfPersistenceObjects)super.get(shapeTypeName);
             PersistenceObject currentAppointment = null;
            if(null != detailAppointments && !detailAppointments.isEmpty()){
               currentAppointment =
              (PersistenceObject)detailAppointments.get(0);
    
                String mVisitStatusCode = (String)currentAppointment.get("__ORACO__VisitStatusFCL_c");
                HashMap<String,String> mStatusCodeLookupValues =fetchLookupsInHashMap("ORA_ACO_VISIT_STATUS");
                if(null != mStatusCodeLookupValues && mStatusCodeLookupValues.containsKey(mVisitStatusCode)){
                    String mStatusMeaning = mStatusCodeLookupValues.get(mVisitStatusCode);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__VisitStatusFCL_cMeaning}", mStatusMeaning);
                }
                
            }
            super.put(shapeTypeName, detailAppointments);
        } catch (Exception e) {
            e.printStackTrace();  
        }
    }

    public void fireProviderRefresh(String providerKey) {
        providerChangeSupport.fireProviderRefresh(providerKey);
    }

    public void searchAppointments() {
     // The first type name must be set before search so that the search targets the appointment
     // list. processHeader then runs on the results.
     super.typeNameList[0]="ActivityMaster";
     search();
     String childTypes = getChildTypes("ActivityMaster");
     fetchFirstRecordDetail("ActivityMaster", "ActivityDetail", "ActivityId", childTypes, true);
     processHeader();
    }

    public boolean areDatesEqual(Date date1, Date date2) {
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "areDatesEqual");
        try {

            // If both the dates are null then return true
            if (date1 == null && date2 == null) {
                return true;
            }
            // If any of the dates in null then return false
            if (date1 == null || date2 == null) {
                return false;
            }
            // Compare the calendar days of both dates
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            String dateFormat1 = df.format(date1);
            String dateFormat2 = df.format(date2);
            CommonLoggingUtils.logInfo(LOG_CLASS, "areDatesEqual", "Date Format 1 :: "+dateFormat1);
            CommonLoggingUtils.logInfo(LOG_CLASS, "areDatesEqual", "Date Format 2 :: "+dateFormat2);
            return dateFormat1.equals(dateFormat2);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, "areDatesEqual", e);
            return false;
        }

    }
    
       public Date stringToDatetime(String date)
       {
           CommonLoggingUtils.logMethodEntry(LOG_CLASS, "stringToDatetime");
           Date mReturnDate =null;
           
           try {

               // The literal text "null" is treated like a missing value.
               if(date == null || "".equals(date) || "null".equals(date))
                   return null;
               mReturnDate = CommonConstants.ISO_8601_SDF.parse(date);
               CommonLoggingUtils.logInfo(LOG_CLASS, "stringToDatetime", "Return Date :: "+mReturnDate);
               return mReturnDate;
              } catch (Exception e) {
                 try{
                 
                    // When plain ISO 8601 parsing fails, the form with milliseconds is tried next.
                    mReturnDate = CommonConstants.ISO_8601_WITH_MILISEC_SDF.parse(date);
                    CommonLoggingUtils.logInfo(LOG_CLASS, "stringToDatetime", "Return Date with Mili Sec :: "+mReturnDate);
                    return mReturnDate;
                     
                 }
                 catch (Exception e1)
                 {
                     CommonLoggingUtils.logException(LOG_CLASS, "stringToDatetime", e1);
                     CommonLoggingUtils.logInfo(LOG_CLASS, "stringToDatetime", "Return Date :: New Date Value");
                     // A string that fits neither format turns into the current time, not null.
                     // Callers then see it as "now", and it can land in the Today group.
                     return new Date();
                 }
                 
              }
          }

    /**
     * Negative values go back in time; for example, -1 gives this moment yesterday, so the time of
     * day is kept.
     */
    public Date getDateFromCurrentDate(int addNoOfDays) {
        Calendar c = Calendar.getInstance();
        Date dt = new Date();
        c.setTime(dt);
        c.add(Calendar.DATE, addNoOfDays);
        dt = c.getTime();
        return dt;
    }

    /*
     * Creates a survey response for the given parent and commits it.
     */
    public void commitSurveyResponse(String pParentName) {
        String LOG_METHOD = "commitSurveyResponse()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String mSurveyName = null;

        // Only these two parent names set a survey name. Any other parent passes null to
        // createSurveyResponse.
        if ("__ORACO__Promotion_cMaster".equals(pParentName))
            mSurveyName =
                    (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedPromotionSurvey}");
        else if ("OrganizationDetail".equals(pParentName))
            mSurveyName =
                    (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedAccountSurvey}");

        try {
            SurveyService surveyService = new SurveyService();
            PersistenceObject surveyResponsePo =
                surveyService.createSurveyResponse(pParentName,mSurveyName);
            if (surveyResponsePo != null) {
                CollectionOfPersistenceObjects surveyCollection =
                    (CollectionOfPersistenceObjects)super.get("SurveyResultsMaster");
                // An empty collection is rebuilt the same way as a missing one before the response
                // is added.
                if (surveyCollection == null || surveyCollection.isEmpty()) {
                    createEmptyCollection("SurveyResultsMaster");
                    surveyCollection =
                            (CollectionOfPersistenceObjects)super.get("SurveyResultsMaster");
                }
                // The new response is inserted at index 0 so it comes first. The last run date is
                // updated only after the commit call returns without throwing.
                surveyCollection.add(0, surveyResponsePo);
                super.put("SurveyResultsMaster", surveyCollection);
                super.commitType("SurveyResultsMaster");
                updateLastRunDate(pParentName, mSurveyName);

            }

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public String fetchVisitHistoryObjects() {
        String value = null;
        String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
        // In demo mode the timeline is fetched only when the first type name is
        // ActivityTimelineMaster; otherwise the header pass runs on whatever data is already
        // loaded.
        if (isDemoMode()) {
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("demo");
            String type = super.typeNameList[0];
            if (type.equals("ActivityTimelineMaster"))
                fetchObjects("ActivityTimelineMaster", queryNames, 0, 499, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        } else {
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            fetchObjects("ActivityTimelineMaster", queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        }
        processVisitHistoryHeader();
        providerChangeSupport.fireProviderRefresh("ActivityTimelineMaster");
        // This always returns null.
        return value;
    }
    
    private void processVisitHistoryHeader()
    {
        String LOG_METHOD = "processVisitHistoryHeader()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        try{
        CollectionOfPersistenceObjects currentAppointments =
                (CollectionOfPersistenceObjects)super.get("ActivityTimelineMaster");
        PersistenceObject currentAppt=null;
        PersistenceObject nextAppt=null;
        if(null == currentAppointments)
            return;
        for (int i=0; i< currentAppointments.size();i++){
           
            // The first entry always shows its date. A later entry shows its date only when
            // compareVisitHistoryDates reports a change from the entry just before it.
            if(i==0)
                {
                 currentAppt =  (PersistenceObject)currentAppointments.get(i);
                 String activityStartDate =(String)((PersistenceObject)currentAppointments.get(i)).get("ActivityStartDate");
                 ((PersistenceObject)currentAppointments.get(i)).putXXX("LeftPanelHeaderDate",activityStartDate);
                }
                else
                {
                   Date prevActStartDate =stringToDatetime((String)((PersistenceObject)currentAppointments.get(i-1)).get("ActivityStartDate"));
                    String activityStartDate =(String)((PersistenceObject)currentAppointments.get(i)).get("ActivityStartDate");
                   Date curActStartDate =stringToDatetime((String)activityStartDate);
                      if(compareVisitHistoryDates(prevActStartDate,curActStartDate)) {
                        ((PersistenceObject)currentAppointments.get(i)).putXXX("LeftPanelHeaderDate",null);
                      } else {
                            ((PersistenceObject)currentAppointments.get(i)).putXXX("LeftPanelHeaderDate",activityStartDate);  
                          }
                    }             
            }
        }
        
        catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        }
 }
