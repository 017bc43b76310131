/*
 * Keeps an activity's start and end date inputs consistent while the user edits them, and converts
 * both to UTC before committing. A start-date change reformats the bound value from Zulu to the
 * display format, then resets the end to one hour later through changeActivityEndDate. An end-date
 * change reformats the end, fills a missing start or end, and sets pageFlowScope.displayValidation
 * to "true" unless start precedes end. commitActivityEdit writes UTC strings back into the
 * bindings, runs the commit binding and returns "back" on success. Each parse tries a second
 * format on failure, and DateTimeUtil's static Zulu formatter has its zone set to GMT before every
 * use.
 */
package oracle.apps.crm.vertical.cg.ui.bean.appointment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.el.MethodExpression;

import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.model.MafElContext;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;

public class AppointmentEditBean {
    
    private final Class LOG_CLASS = getClass();
    
    /**
     * Loaded once when the class is initialized and shared by every instance.
     */
    public static final ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");
    
    /**
     * Returns an empty string whatever the dates are; the value listener below does the work.
     */
    public String getActivityStartDateValChange(){
        return "";
    }
    
    /**
     * Reads the start from the binding rather than from the event, expects a Zulu-format string,
     * and always ends by recomputing the end date.
     */
    public void activityStartDateValChange(ValueChangeEvent valueChangeEvent){
        String LOG_METHOD = "activityStartDateValChange()";
        Object startDateObj = AdfmfJavaUtilities.getELValue("#{bindings.ActivityStartDate.inputValue}");
        String startDate = (startDateObj != null)? startDateObj.toString() : "" ;
        
        Date start=null;
        
        if(!"".equals(startDate) && !startDate .isEmpty()){
            try{
                // The Zulu formatter is a static in DateTimeUtil, so its zone is set to GMT before
                // every parse to read the string as UTC.
                DateTimeUtil.zuluTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                start = DateTimeUtil.zuluTimeFormat.parse(startDate);
                
                // Rewrites the binding in the display format. A value already in that format fails
                // the Zulu parse, is logged, and is left as it is.
                startDate = DateTimeUtil.dateTimeFormat.format(start);
                
                AdfmfJavaUtilities.setELValue("#{bindings.ActivityStartDate.inputValue}", startDate);

            } catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS,
                                                        LOG_METHOD, e);
            }
        }
        // Runs even when the start was empty or unparseable, so any start change resets the end to
        // one hour after the start.
        changeActivityEndDate();
    }
    
    public String getActivityEndDateValChange(){
        return "";
    }
    
    public void activityEndDateValChange(ValueChangeEvent valueChangeEvent){
        String LOG_METHOD = "activityEndDateValChange()";

        Object startDateObj = AdfmfJavaUtilities.getELValue("#{bindings.ActivityStartDate.inputValue}");
        String startDate = (startDateObj != null)? startDateObj.toString() : "" ;
        
        Object endDateObj= AdfmfJavaUtilities.getELValue("#{bindings.ActivityEndDate.inputValue}");
                String endDate = (endDateObj != null)? endDateObj.toString() : "" ;
        
        Date start=null;
        Date end=null;
        
        // An empty start is filled with the current time, and the end is reset from it before the
        // end value is read below.
        if(startDate =="" || startDate.isEmpty() ){
            startDate = DateTimeUtil.dateTimeFormat.format(new Date());

            AdfmfJavaUtilities.setELValue("#{bindings.ActivityStartDate.inputValue}", startDate);
            changeActivityEndDate();
        }
        
        try {

            // The start should now be in display format, so that is tried first, with the Zulu
            // format as the fallback; if both fail, start stays null.
            start= DateTimeUtil.dateTimeFormat.parse(startDate);
        }catch(Exception exp){
            try{
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, exp);
            DateTimeUtil.zuluTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            start = DateTimeUtil.zuluTimeFormat.parse(startDate);
           
            }catch(Exception e){
         CommonLoggingUtils.logException(LOG_CLASS,
                                                 LOG_METHOD, e);
             }
        }
        
        // A non-empty end is parsed as Zulu and rewritten in display format, as for the start. An
        // empty end is filled by changeActivityEndDate as start plus one hour and read back.
        if(!"".equals(endDate) && !endDate .isEmpty()){
            try{
                DateTimeUtil.zuluTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                end = DateTimeUtil.zuluTimeFormat.parse(endDate);
                
                endDate = DateTimeUtil.dateTimeFormat.format(end);
                
                AdfmfJavaUtilities.setELValue("#{bindings.ActivityEndDate.inputValue}", endDate);
            }catch(Exception ex){
         CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);

            }
            
        }else{
            changeActivityEndDate();
            endDate = (String)AdfmfJavaUtilities.getELValue("#{bindings.ActivityEndDate.inputValue}");
        }
        
        
        try{
            // Uses the same two-format parse as the start, since the end may be in either form at
            // this point.
            end= DateTimeUtil.dateTimeFormat.parse(endDate);
        }catch(Exception exp){
            try{
                DateTimeUtil.zuluTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                end =DateTimeUtil.zuluTimeFormat.parse(endDate);
            }catch(Exception exc){
         CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, exc);

            }
        }
        
        // The check is strict: a start and end that are equal, such as both at 10:00, set
        // displayValidation to "true".
        if(start.before(end)) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.displayValidation}", "false");
        }
        else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.displayValidation}", "true");
        }
    }
    
    
    /**
     * Sets the end to one hour after the start and writes both back in the datetimeToString form,
     * clearing the validation flag.
     */
    private void changeActivityEndDate(){
        String LOG_METHOD = "changeActivityEndDate()";
        
        Object startDateObj = AdfmfJavaUtilities.getELValue("#{bindings.ActivityStartDate.inputValue}");
        String startDate = (startDateObj != null)? startDateObj.toString() : "" ;
        
        // Start defaults to now, so if both parses fail the end is still computed, from the
        // current time.
        Date start=new Date();
        Date end=new Date();
        
        if(startDate =="" || startDate.isEmpty() ){
            startDate = DateTimeUtil.dateTimeFormat.format(new Date());

            AdfmfJavaUtilities.setELValue("#{bindings.ActivityStartDate.inputValue}", startDate);
        }

        
        try{
            start = DateTimeUtil.dateTimeFormat.parse(startDate);
        }catch(Exception e){
            try{
                DateTimeUtil.zuluTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                start = DateTimeUtil.zuluTimeFormat.parse(startDate);
            }catch(Exception exc){
         CommonLoggingUtils.logException(LOG_CLASS,
                                                 LOG_METHOD, exc);
            }
        }
        
        
        
        // End date defaults to one hour after the start date
        Calendar cal = Calendar.getInstance();
        // Uses the device's default zone, so the hour is added in local time. The lenient Calendar
        // rolls hour 24 into the next day, turning 23:30 into 00:30 of the following day.
        cal.setTimeZone(TimeZone.getDefault());
        cal.setTimeInMillis(start.getTime());
        int hour = cal.get(Calendar.HOUR_OF_DAY) + 1;
        cal.set(Calendar.HOUR_OF_DAY, hour);
        end = cal.getTime();  
        
        try {
            // datetimeToString declares ParseException; if it throws, the end may be left
            // unwritten and the flag unchanged.
            AdfmfJavaUtilities.setELValue("#{bindings.ActivityStartDate.inputValue}", DateTimeUtil.datetimeToString(start));
            AdfmfJavaUtilities.setELValue("#{bindings.ActivityEndDate.inputValue}", DateTimeUtil.datetimeToString(end));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.displayValidation}", "false");
        } catch (ParseException e) {
            CommonLoggingUtils.logException(LOG_CLASS,
                                                       LOG_METHOD, e);
        }
    }


    /**
     * Converts both date bindings to UTC, commits, and returns "back" only when the commit ran
     * without an exception; otherwise isBack is cleared and "" is returned.
     */
    public String commitActivityEdit() {

        String action = "";

        String accountId =
            (String) AdfmfJavaUtilities.getELValue("#{bindings.AccountId.inputValue}");

        CommonLoggingUtils.logSevere(getClass(),
                                     "commitActivityEdit",
                                     "xxxxxxxxxxx ActivityStartDate: (Device): " +
                                     (String) AdfmfJavaUtilities.getELValue("#{bindings.ActivityStartDate.inputValue}"));
        String fmtStartDt =
            fmtDateToUTC((String) AdfmfJavaUtilities.getELValue("#{bindings.ActivityStartDate.inputValue}"));
        CommonLoggingUtils.logSevere(getClass(),
                                     "commitActivityEdit",
                                     "xxxxxxxxxxx ActivityEndDate: (Device)  : " +
                                     (String) AdfmfJavaUtilities.getELValue("#{bindings.ActivityEndDate.inputValue}"));
        String fmtEndDt =
            fmtDateToUTC((String) AdfmfJavaUtilities.getELValue("#{bindings.ActivityEndDate.inputValue}"));
        
        // A null result from fmtDateToUTC, caused by a null or unparseable date, blocks the commit
        // just like a missing account id.
        if (null != accountId && !accountId.isEmpty() && null != fmtStartDt &&
            !fmtStartDt.isEmpty() && null != fmtEndDt &&
            !fmtEndDt.isEmpty()) {
            CommonLoggingUtils.logSevere(getClass(),
                                         "commitActivityEdit",
                                         "xxxxxxxxxxx ActivityStartDate: (UTC)   : " +
                                         fmtStartDt);
            // The UTC strings replace the device values in the bindings before the commit, and
            // stay there even if the commit fails.
            AdfmfJavaUtilities.setELValue("#{bindings.ActivityStartDate.inputValue}",
                                          fmtStartDt);
            CommonLoggingUtils.logSevere(getClass(),
                                         "commitActivityEdit",
                                         "xxxxxxxxxxx ActivityEndDate: (UTC)     : " +
                                         fmtEndDt);
            AdfmfJavaUtilities.setELValue("#{bindings.ActivityEndDate.inputValue}",
                                          fmtEndDt);
            try {
                MafElContext adfELContext =
                    (MafElContext) AdfmfJavaUtilities.getELContext();
                MethodExpression me =
                    AdfmfJavaUtilities.getMethodExpression("#{bindings.commit.execute}",
                                                           Object.class,
                                                           new Class[] {
                                                           });
                me.invoke(adfELContext, new Object[] { });
            } catch (Exception ex) {
                // The commit exception is not logged; isBack is cleared and the empty action is
                // returned.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.isBack}", "");
                return action;
            }
            action="back";
        } else
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isBack}", "");
            // Despite its indentation, only the line above belongs to the else. This return runs
            // on both paths, so "back" is returned after a successful commit.
            return action;
    }
    
    /**
     * Parses pDate with CommonConstants.ISO_8601_SDF, then with the milliseconds variant, and
     * renders it in UTC with an offset. Returns null for null or unparseable input.
     */
    public String fmtDateToUTC(String pDate) {
        String LOG_METHOD = "fmtDateToUTC()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,
                                          LOG_METHOD);
        // A new formatter is built on each call, so no formatter state is shared. With the zone
        // set to UTC, XXX prints "Z", giving a time like "T14:30:00Z".
        SimpleDateFormat timeZoneFormatter =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        String retStr = null;
        try {
            if (null != pDate) {
                Date mNewDate = null;
                try {
                    mNewDate =
                            CommonConstants.ISO_8601_SDF.parse(pDate);
                } catch (Exception ex) {
                    CommonLoggingUtils.logException(LOG_CLASS,
                                                    LOG_METHOD, ex);
                    try {
                        mNewDate =
                                CommonConstants.ISO_8601_WITH_MILISEC_SDF.parse(pDate);
                    } catch (Exception ex1) {
                        CommonLoggingUtils.logException(LOG_CLASS,
                                                        LOG_METHOD, ex1);
                    }
                }
                timeZoneFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                // If both parses failed, mNewDate is null and format throws; the catch below logs
                // it and null is returned.
                retStr = timeZoneFormatter.format(mNewDate);
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS,
                                            LOG_METHOD, e);
        }
        CommonLoggingUtils.logSevere(LOG_CLASS,
                                     LOG_METHOD, "Returned Date :: " +
                                     retStr);
        CommonLoggingUtils.logMethodExit(LOG_CLASS,
                                         LOG_METHOD);
        return retStr;
    }
    
}
