/*
 * Backing bean for the appointment screens. It turns "today" into UTC-formatted start and end
 * strings for the appointment search and publishes them as applicationScope startDate and endDate.
 * The window depends on two login preferences (advance mode and number of days) and on the
 * pageFlowScope filter. It also toggles note visibility on the current NoteIterator row, gives EL
 * map-style lookups for selection and past-date checks, reads the user's date and time formats,
 * switches between map and list views, and runs check-in, which executes a binding and then
 * fetches geolocation on a background thread.
 */
package oracle.apps.crm.vertical.cg.ui.bean.appointment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.apps.crm.vertical.cg.ThreadPoolExecutor;
import oracle.apps.crm.vertical.cg.ui.bean.nearByCustomers.GoogleMapsBean;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.ui.bean.UserSettingsBean;

public class AppointmentsUi {
    private String startDate;
    private String endDate;
    private String currentDate;
    private String dateFormat;
    private String timeFormat;
    /**
     * Runtime class passed to every CommonLoggingUtils call in this bean, so log entries are
     * tagged with the concrete class.
     */
    private final Class LOG_CLASS=getClass();
    /**
     * Notifies registered listeners only when setCurrentDate is called; getCurrentDate overwrites
     * the field without firing an event.
     */
    private PropertyChangeSupport _propertyChangeSupport = new PropertyChangeSupport(this);
    /**
     * Only written by the setter; isVisibilityCode reads the NoteIterator row instead of this
     * field.
     */
    private boolean visibilityCode;
    AppointmentDataControl objectAppointmentDataControl = new AppointmentDataControl();
    
    /**
     * ISO-8601 pattern whose XXX part prints the zone offset, or "Z" when the formatter's zone is
     * UTC as in fmtDateWithTZ.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
    
    /**
     * Seeds the startDate and endDate fields with fixed defaults; setStartEndDates and the filter
     * methods never touch these fields, because they publish their ranges to applicationScope
     * through local variables.
     */
    public AppointmentsUi() {
        this.startDate="2016-05-01";
        this.endDate="2016-05-31";
    }
    
    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setVisibilityCode(boolean visibilityCode) {
        this.visibilityCode = visibilityCode;
    }

    /**
     * Derives the checkbox state from the current note row rather than the field: "PRIVATE" in any
     * letter case gives true, and every other value gives false.
     */
    public boolean isVisibilityCode() {
        AmxIteratorBinding ib = null;
        ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.NoteIterator}");
        ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
        String visibilityCode = (String)object.getAttribute("VisibilityCode");
        if(visibilityCode.equalsIgnoreCase("PRIVATE"))
        {
            return true;
        }
        else
         return false;
       }

    /**
     * Writes "PRIVATE" to the current NoteIterator row when the toggle becomes true and "INTERNAL"
     * when it becomes false; the old value is read but plays no part.
     */
    public void changeVisibilityCodeType(ValueChangeEvent vce) {
        Boolean oldVal = (Boolean)vce.getOldValue();
        Boolean newVal = (Boolean)vce.getNewValue();
        if(newVal)
        {
            AmxIteratorBinding ib = null;
            ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.NoteIterator}");
            ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
            object.setAttribute("VisibilityCode", "PRIVATE");
        }
        else if(!newVal)
        {
            AmxIteratorBinding ib = null;
            ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.NoteIterator}");
            ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
            object.setAttribute("VisibilityCode", "INTERNAL");
        }
         
    }
    
    /**
     * Entry point for the appointment list. It records the current feature for the springboard and
     * marks the list footer tab. It then publishes a window that starts at local midnight today
     * and ends at 23:59:59 on the last download day.
     */
    public void setStartEndDates(){
        final String LOG_METHOD = "setStartEndDates()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        AdfmfJavaUtilities.setELValue("#{applicationScope.SpringBoardCurrentFeature}" , AdfmfJavaUtilities.getFeatureId());
        // Truncating to local midnight makes the window start at the beginning of the device's
        // day, even though fmtDateWithTZ prints it in UTC.
        Date todayDate = setMinTime(new Date());
        String startDate = null;
        String endDate = null;
        
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.footerCurSelectedId}", "AppointmentList");
        
        try {
            startDate = fmtDateWithTZ(todayDate);
            
            // In advance mode the end moves forward by the configured day count minus one. A
            // preference of "3" gives 2 added days, so today plus two more days. Otherwise the
            // window ends tonight.
            if (fetchAdvanceModeApptDownlaod()) {
                endDate = fmtDateWithTZ(setMaxTime(todayDate, fetchNumOfDaysForApptDownlaod(), 23, 59, 59,59));
            } else {
                endDate = fmtDateWithTZ(setMaxTime(todayDate,0, 23, 59, 59,59));
            }
            
            AdfmfJavaUtilities.setELValue("#{applicationScope.startDate}", startDate);
            AdfmfJavaUtilities.setELValue("#{applicationScope.endDate}", endDate);
            
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Appointment Start Date :: "+startDate);
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Appointment End Date :: "+endDate);
            
            
        } catch (Exception e) {
            // On failure neither scope value is written, so the previous applicationScope range
            // stays in effect.
            e.printStackTrace();
        }
        
        // Clears any search flag so the list opens unfiltered by a previous search.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.isSearch}", "");
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Keeps the calendar day in the device's default zone and zeroes hour, minute, second and
     * millisecond.
     */
    public Date setMinTime(Date date){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 00);
        calendar.set(Calendar.MILLISECOND,00);
        return calendar.getTime();
    }
    
    /**
     * Formats in the device's default zone, unlike fmtDateWithTZ. If formatting fails, for example
     * on a null date, the exception is printed and the current time's Date.toString() is returned
     * instead.
     */
    public String datetimeToString(Date date) throws ParseException {
        final DateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
        try{
            return dateFormat.format(date);
        }catch(Exception e){
            e.printStackTrace();
        }
        return new Date().toString();
    }
    
      /**
       * Adds days first and then overwrites the time fields. With days=2 and 23,59,59,59, a
       * midnight input becomes 23:59:59.059 two days later, because the last argument is
       * milliseconds.
       */
      public Date setMaxTime(Date date,int days, int hour, int min, int sec,int milsec){
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.DATE, days);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, min);
            calendar.set(Calendar.SECOND, sec);
            calendar.set(Calendar.MILLISECOND,milsec);
            return calendar.getTime();
        }

    /**
     * The anonymous map overrides only get, so an EL expression such as isSelected[id] calls
     * getIsSelected(id). It stores nothing, and other Map methods see an empty map.
     */
    public Map<Object, Object> getIsSelected() {
        return new HashMap<Object, Object>() {
            @Override public Object get(Object inputId) {
                return getIsSelected(inputId);
            }
        };
    }

    /**
     * Returns Boolean false for a null id, but the strings "TRUE" or "FALSE" otherwise. "TRUE"
     * only when the id is a key in applicationScope.ListOfMultipleValues.multipleIdsMap.
     */
    public Object getIsSelected(Object inputId) {
        if(inputId == null) return false;
        HashMap<String, String> multipleIdsMap = (HashMap<String, String>) AdfmfJavaUtilities
                                                        .getELValue("#{applicationScope.ListOfMultipleValues.multipleIdsMap}");
        if (null != multipleIdsMap && multipleIdsMap.containsKey(inputId)) {
            return "TRUE";
        }
        return "FALSE";
    }

    /**
     * Same lookup-by-get trick as getIsSelected, so EL can index with a date string.
     */
    public Map<Object, Object> getIsDateInPast() {
        return new HashMap<Object, Object>() {
            @Override public Object get(Object inputDate) {
                return getIsDateInPast(inputDate);
            }
        };
    }

    /**
     * Parses the string with the user's DateFormat setting. It uses the ISO pattern when the
     * setting is absent and MM/dd/yyyy when it is blank. The input must be a String.
     */
    public Object getIsDateInPast(Object inputDate) {
        if(inputDate == null) return false;
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        String df = "yyyy-MM-dd'T'HH:mm:ssXXX";
        if(userSettingsBean != null && userSettingsBean.get("DateFormat") != null) {
            df = userSettingsBean.get("DateFormat").toString();
        }
        if(df == null || df.equals("")) df = "MM/dd/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(df);
        Calendar today = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        try {
            day.setTime(sdf.parse((String) inputDate));
        } catch (ParseException e) {}
        Boolean isDateInPast = false;
        int result = (today.getTime()).compareTo(day.getTime());
        // Any time on today's calendar day counts as not past, even if it is earlier than now.
        // Only an earlier day gives true.
        if(result < 0 || (today.get(Calendar.YEAR) == day.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR))) {
            isDateInPast = false;
        } else if (result > 0) {
            isDateInPast = true;
        }
        return isDateInPast;
    }


    

    public void setCurrentDate(String currentDate) {
        String oldCurrentDate = this.currentDate;
        this.currentDate = currentDate;
        _propertyChangeSupport.firePropertyChange("currentDate", oldCurrentDate, currentDate);
    }
    public void addPropertyChangeListener(PropertyChangeListener l) {
        _propertyChangeSupport.addPropertyChangeListener(l);
    }
    public void removePropertyChangeListener(PropertyChangeListener l) {
        _propertyChangeSupport.removePropertyChangeListener(l);
    }
    /**
     * Formats the current moment in the device's default zone on each call and stores it in the
     * field. Any value set earlier through setCurrentDate is replaced without a change event.
     */
    public String getCurrentDate() {
        Date curDate=new Date();
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
       

        try{
          currentDate=dateFormat.format(curDate);
            
        } catch(Exception e){
            e.printStackTrace();
    }
        return currentDate;
    }
    
    /**
     * Copies the current activity's bindings into pageFlowScope parent keys for a child page.
     * ActivityId fills both parentActivityId and parentId, and Subject fills both
     * parentAccountName and parentDisplayName.
     */
    public void populateInputValues(){
        
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentActivityId}",AdfmfJavaUtilities.getELValue("#{bindings.ActivityId.inputValue}"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentAccountName}",AdfmfJavaUtilities.getELValue("#{bindings.Subject.inputValue}"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentAccountId}",AdfmfJavaUtilities.getELValue("#{bindings.AccountId.inputValue}"));
            
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentId}",AdfmfJavaUtilities.getELValue("#{bindings.ActivityId.inputValue}"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentDisplayName}",AdfmfJavaUtilities.getELValue("#{bindings.Subject.inputValue}"));
        }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * Rereads UserSettingsBean on every call, so the field set by setDateFormat is overwritten.
     * Null or whitespace-only settings fall back to MM-dd-yyyy.
     */
    public String getDateFormat() {
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        dateFormat=(String)userSettingsBean.get("DateFormat");
        if(dateFormat==null || dateFormat.trim().isEmpty())
            dateFormat="MM-dd-yyyy";
        return dateFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }
    
     public void callAutoAddMandatoryPromotions(ActionEvent event) {

     }
    
    /**
     * Reads the activity's shape type and id from pageFlowScope, defaulting the shape to
     * "ActivityDetail". It then hands a GeoLocationThread to the shared ThreadPoolExecutor so the
     * location lookup does not block the UI call.
     */
    public void populateGeoLocation(ActionEvent actionEvent){
        final String LOG_METHOD = "populateCurrentGeoLocation()";
        
        String mShapeType = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.activityShapeType}");
        String mPrimaryKey = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.activityId}");
        
        if(null == mShapeType || mShapeType.isEmpty()) {
            mShapeType = "ActivityDetail";
        }
        
        
        try {
            // The two column names tell AppUtilBean.populateCurrentGeoLocation where to store the
            // check-in longitude and latitude.
            Thread geoLocationThread = new Thread(new GeoLocationThread(mShapeType, mPrimaryKey, "__ORACO__CheckInLongitude_c", "__ORACO__CheckInLatitude_c"));
            ThreadPoolExecutor threadPool = ThreadPoolExecutor.getInstance();
            threadPool.executeThread(geoLocationThread);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        
    }
    
    /**
     * No-argument form for callers without an ActionEvent, such as the check-in flow; the event is
     * never read.
     */
    public void populateGeoLocation(){
        populateGeoLocation(null);
    }
    
    public void appointmentCheckInAction(ActionEvent actionEvent){
        getAppointmentCheckInAction();
    }

    /**
     * Executes the check-in binding first. It then reads beforeSaveFailureActivity, so a flag set
     * during that execution is seen before deciding on the follow-up steps.
     */
    public void getAppointmentCheckInAction() {
        final String LOG_METHOD = "getAppointmentCheckInAction()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            
            AdfmfJavaUtilities.getELValue("#{bindings.setAppointmentCheckInDetails.execute}");
            
            String beforeSaveFailure = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.beforeSaveFailureActivity}");
            
            // The follow-up steps run when the flag is absent or anything other than "Y" in any
            // letter case.
            if(null == beforeSaveFailure || !beforeSaveFailure.equalsIgnoreCase("Y")) {
                populateGeoLocation();
                callAutoAddMandatoryPromotions(null);
                // Switches the springboard to the store visit tasks feature, passing the current
                // feature id for the old feature.
                AppUtilBean.resetNewFeatureAndDisableOldFeature("__ORACO__StoreVisitTasksCollection_c", AdfmfJavaUtilities.getFeatureId());
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Runnable that carries the four lookup arguments into the background task; it is static, so
     * it holds no reference to the bean.
     */
    static class GeoLocationThread implements Runnable {
        private String mShapeType, mPrimaryKey, longCol, latCol;

        public GeoLocationThread(String _mShapeType, String _mPrimaryKey, String _longCol, String _latCol) {
            mShapeType = _mShapeType;
            mPrimaryKey = _mPrimaryKey;
            longCol = _longCol;
            latCol = _latCol;
        }

        public void run() {
            try {
                // Exceptions are swallowed, so a failed lookup ends the task silently with nothing
                // logged.
                AppUtilBean.populateCurrentGeoLocation(mShapeType, mPrimaryKey, longCol, latCol);
            }catch(Exception e) {
                
            }
        }
    }

    /**
     * Like getDateFormat, it rereads the user setting on every call and falls back to h:mm a when
     * the setting is null or blank.
     */
    public String getTimeFormat() {
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        timeFormat=(String)userSettingsBean.get("TimeFormat");
        if(timeFormat==null || timeFormat.trim().isEmpty())
            timeFormat="h:mm a";
        return timeFormat;
    }
    
    /**
     * Publishes a window for the pageFlowScope filter without running the search. PENDING and
     * COMPLETED share the default window, while MORNING, AFTERNOON and EVENING split today at
     * 11:59:59.059 and 17:59:59.059. An unknown filter writes null for both values.
     */
    public void setDatesForFilter(){
        
        String filterVal = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.filter}");
        Date todayDate = setMinTime(new Date());
        String startDate = null;
        String endDate = null;
        try {
            // A null filter throws here and is swallowed by the empty catch, so nothing is written
            // to applicationScope.
            if(filterVal.equals("PENDING") || filterVal.equals("COMPLETED")){
                startDate = fmtDateWithTZ(todayDate);
                if (fetchAdvanceModeApptDownlaod()) {
                    endDate = fmtDateWithTZ(setMaxTime(todayDate, fetchNumOfDaysForApptDownlaod(), 23, 59, 59,
                                                    59));
                } else {
                    endDate = fmtDateWithTZ(setMaxTime(todayDate,0, 23, 59, 59,59));
                }
            }
            if(filterVal.equals("MORNING")){
                startDate = fmtDateWithTZ(todayDate);
                endDate = fmtDateWithTZ(setMaxTime(todayDate,0,11,59,59,59));
            }
            if(filterVal.equals("AFTERNOON")){
                // Adjacent slots share the boundary instant, so an appointment exactly at
                // 11:59:59.059 falls in both the morning and afternoon ranges.
                startDate = fmtDateWithTZ(setMaxTime(todayDate,0,11,59,59,59));
                endDate = fmtDateWithTZ(setMaxTime(todayDate,0,17,59,59,59));
            }
            if(filterVal.equals("EVENING")){
                startDate = fmtDateWithTZ(setMaxTime(todayDate,0,17,59,59,59));
                endDate = fmtDateWithTZ(setMaxTime(todayDate,0,23,59,59,59));
            }
            if(filterVal.equals("NEXT_TWO")){
                // Unlike the other filters, NEXT_TWO starts at the exact current time, not
                // midnight, and ends two hours later.
                todayDate = new Date();
                startDate = fmtDateWithTZ(todayDate);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(todayDate);  
                calendar.add(Calendar.HOUR_OF_DAY, 2);    
                endDate = fmtDateWithTZ(calendar.getTime());
                
            }
            CommonLoggingUtils.logSevere(this.getClass(), "setDatesForFilter", "xxxxxxxxxxxxxxxxxx startDate: "+startDate);
            CommonLoggingUtils.logSevere(this.getClass(), "setDatesForFilter", "xxxxxxxxxxxxxxxxxx endDate: "+endDate);
            AdfmfJavaUtilities.setELValue("#{applicationScope.startDate}", startDate);
            AdfmfJavaUtilities.setELValue("#{applicationScope.endDate}", endDate);
            
        } catch (Exception e) {
        }
    }
    
    /**
     * Reacts to the view toggle by reading pageFlowScope.viewMode, not the event. Values other
     * than MAP or LIST do nothing.
     */
    public void changeViewMode(ValueChangeEvent vce){
        String viewModeVal = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.viewMode}");
        if(null != viewModeVal && "MAP".equals(viewModeVal)) {
            // start Location Monitoring
            AdfmfJavaUtilities.getELValue("#{bindings.startLocationMonitoring.execute}");
                
            // Populate Google Map Details
            GoogleMapsBean gmapBean = (GoogleMapsBean) AdfmfJavaUtilities.getELValue("#{pageFlowScope.GoogleMapsBean}");
            gmapBean.mapCenter();
            gmapBean.handleApptMapObjectMarkers("Activity");
            // Clearing both row keys makes the map treat the next marker tap as a fresh selection.
            gmapBean.oldRowKey = null;
            gmapBean.newRowKey = null;
            // Reset Map Card
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showMapCard}", "N");
        }

        if(null != viewModeVal && "LIST".equals(viewModeVal)) {
            // Reset Map Card
            GoogleMapsBean gmapBean = (GoogleMapsBean) AdfmfJavaUtilities.getELValue("#{pageFlowScope.GoogleMapsBean}");
            gmapBean.resetMapCard();
        }
     } 
    
    /**
     * Same window logic as setDatesForFilter, followed by the searchAppointments binding. If the
     * filter is null, the range is left unchanged and the search runs with the previous
     * applicationScope dates.
     */
    public void changeFilterValueChange(ValueChangeEvent vce){
        String filterVal =  (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.filter}");
        Date todayDate = setMinTime(new Date());
        String startDate = null;
        String endDate = null;
        try {
            if(filterVal.equals("PENDING") || filterVal.equals("COMPLETED")){
                startDate = fmtDateWithTZ(todayDate);
                if (fetchAdvanceModeApptDownlaod()) {
                    endDate = fmtDateWithTZ(setMaxTime(todayDate, fetchNumOfDaysForApptDownlaod(), 23, 59, 59,
                                                    59));
                } else {
                    endDate = fmtDateWithTZ(setMaxTime(todayDate,0, 23, 59, 59,59));
                }
            }
            if(filterVal.equals("MORNING")){
                startDate = fmtDateWithTZ(todayDate);
                endDate = fmtDateWithTZ(setMaxTime(todayDate,0,11,59,59,59));
            }
            if(filterVal.equals("AFTERNOON")){
                startDate = fmtDateWithTZ(setMaxTime(todayDate,0,11,59,59,59));
                endDate = fmtDateWithTZ(setMaxTime(todayDate,0,17,59,59,59));
            }
            if(filterVal.equals("EVENING")){
                startDate = fmtDateWithTZ(setMaxTime(todayDate,0,17,59,59,59));
                endDate = fmtDateWithTZ(setMaxTime(todayDate,0,23,59,59,59));
            }
            if(filterVal.equals("NEXT_TWO")){
                todayDate = new Date();
                startDate = fmtDateWithTZ(todayDate);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(todayDate);  
                calendar.add(Calendar.HOUR_OF_DAY, 2);    
                endDate = fmtDateWithTZ(calendar.getTime());
                
            }
            CommonLoggingUtils.logSevere(this.getClass(), "changeFilterValueChange", "xxxxxxxxxxxxxxxxxx startDate: "+startDate);
            CommonLoggingUtils.logSevere(this.getClass(), "changeFilterValueChange", "xxxxxxxxxxxxxxxxxx endDate: "+endDate);
            AdfmfJavaUtilities.setELValue("#{applicationScope.startDate}", startDate);
            AdfmfJavaUtilities.setELValue("#{applicationScope.endDate}", endDate);
            
        } catch (Exception e) {
        }
        
        AdfmfJavaUtilities.getELValue("#{bindings.searchAppointments.execute}");
    }
    
    /**
     * Static so it can be shared, and builds a new formatter on each call. It prints in UTC, so
     * local midnight on a UTC+2 device comes out as 22:00:00Z on the previous day.
     */
    public static String fmtDateWithTZ(Date dt) {
        final String LOG_METHOD = "fmtDateWithTZ()";
        CommonLoggingUtils.logMethodEntry(AppointmentsUi.class, LOG_METHOD);
        String timeZone ="UTC";

        SimpleDateFormat timeZoneFormatter = new SimpleDateFormat(DATE_TIME_FORMAT);
        timeZoneFormatter.setTimeZone(TimeZone.getTimeZone(timeZone));
        CommonLoggingUtils.logMethodExit(AppointmentsUi.class, LOG_METHOD);
        return timeZoneFormatter.format(dt);
    }
    
    
    /**
     * Returns the extra days beyond today. A missing or empty preference is saved as "1" but
     * returns 1, not 0. A non-numeric value is logged and also returns 1.
     */
    private int fetchNumOfDaysForApptDownlaod() {
        final String LOG_METHOD = "fetchNumOfDaysForApptDownlaod()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        int mNumOfApptInt = 1;
        try {
            String mNumOfDaysForAppt = (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.loginsetting.apptNumOfDays}");
            if (null != mNumOfDaysForAppt && !mNumOfDaysForAppt.isEmpty()) {
                mNumOfApptInt =  Integer.parseInt(mNumOfDaysForAppt);
                // the configured number of days includes today
                mNumOfApptInt -= 1;
            } else {
                AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loginsetting.apptNumOfDays}", "1");
            }
        } catch(Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Number of Appointments :: "+mNumOfApptInt);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return mNumOfApptInt;
    }
    
    /**
     * Only a stored Boolean counts. Any other type, such as a String holding "true", or a lookup
     * error, leaves advance mode off.
     */
    private Boolean fetchAdvanceModeApptDownlaod() {
        final String LOG_METHOD = "fetchAdvanceModeApptDownlaod()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        Boolean mAdvanceModeBoolean = Boolean.FALSE;
        try {
            Object mAdvanceMode = AdfmfJavaUtilities.getELValue("#{preferenceScope.application.loginsetting.advanceModeSetting}");
            if (null != mAdvanceMode && mAdvanceMode instanceof Boolean) {
                mAdvanceModeBoolean = (Boolean) mAdvanceMode;
            }
        } catch(Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Advance Mode :: "+mAdvanceModeBoolean);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return mAdvanceModeBoolean;
    }

    
}
