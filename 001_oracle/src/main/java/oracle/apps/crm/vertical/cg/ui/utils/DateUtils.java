/*
 * Static helpers that parse, format, compare and shift dates, plus a builder for the appointment
 * time label shown in group views. The static getApptTimes parses the start and end values,
 * formats each as a 12-hour clock time and joins them with localized "from" and "to" labels. The
 * instance getApptTimes wraps that call in a two-level map, so a lookup keyed by start and then by
 * end computes the label on demand. Each method builds its own SimpleDateFormat, so no formatter
 * state is shared between calls.
 */
package oracle.apps.crm.vertical.cg.ui.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    /**
     * Pattern for a digits-only timestamp: date, time and milliseconds run together, followed by
     * an ISO offset such as +05:30 or Z.
     */
    public static final String DATE_TIME_FORMAT_NUMBERS = "yyyyMMddHHmmssSSSXXX";
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

    public DateUtils() {
    }


    /**
     * Nothing is ever stored in these maps; get is overridden so that apptTimes.get(s).get(e)
     * returns getApptTimes(s, e). Each outer lookup makes a new inner map that holds the start
     * value.
     */
    public Map<Object, Map<Object, Object>> getApptTimes() {

    Map<Object, Map<Object, Object>> apptTimes =
    new HashMap<Object, Map<Object, Object>>()  {
        public Map<Object,Object> get (final Object aStartDate) {
            return new HashMap<Object,Object>() {
                public Object get(Object aEndDate){
                return getApptTimes(aStartDate, aEndDate);
                }
            };
        }
    };
     return apptTimes;
    }

    /** Method to return the formatted appointment time to be used in group views
     *
     */
    public static String getApptTimes(Object apptStartDateObj, Object apptEndDateObj){

        Date apptStartDate = null;
        Date apptEndDate   = null;

        try {

            // Both values are parsed first with ISO_8601_SDF. If either parse throws, both are
            // parsed again with the millisecond formatter. If that also fails, the error is
            // logged, any date already parsed keeps its value, and an unparsed date stays null and
            // shows as empty text.
            try {
                if (null != apptStartDateObj)
                    apptStartDate = CommonConstants.ISO_8601_SDF.parse(apptStartDateObj.toString());
                if (null != apptEndDateObj)
                    apptEndDate = CommonConstants.ISO_8601_SDF.parse(apptEndDateObj.toString());
            }
            catch (Exception e)
            {
                try {
                    if (null != apptStartDateObj)
                        apptStartDate = CommonConstants.ISO_8601_WITH_MILISEC_SDF.parse(apptStartDateObj.toString());
                    if (null != apptEndDateObj)
                        apptEndDate = CommonConstants.ISO_8601_WITH_MILISEC_SDF.parse(apptEndDateObj.toString());
                }
                catch (Exception ex) {
                    CommonLoggingUtils.logSevere(DateUtils.class, "getApptTimes()", ex);
                }

            }

            // The pattern gives a 12-hour time with an AM/PM marker in the JVM's default zone, for
            // example 14:05 becomes "02:05 PM".
            SimpleDateFormat format = new SimpleDateFormat("hh:mm a");

            String fromTime = apptStartDate != null ? format.format(apptStartDate):"";
            String toTime = apptEndDate != null ? format.format(apptEndDate):"";


            // Null inputs still produce both labels, with empty times beside them. Null is
            // returned only when formatting or message lookup throws.
            return CommonUtilBean.getMessageFailSafe("OText.From.FromTime") + " " + fromTime  + " " + CommonUtilBean.getMessageFailSafe("OText.To.ToTime") +" " + toTime;
        }
        catch (Exception e) {
            CommonLoggingUtils.logSevere(DateUtils.class, "getApptTimes()", e);
        }
        return null;
    }

    /**
     * Both strings must match format. A pattern that is not valid throws from the constructor,
     * outside the try.
     */
    public static long getDiffInMinutes(String date1String ,String date2String, String format){
          
        DateFormat dateFormat = new SimpleDateFormat(format);       
          try {
            Date date1 = dateFormat.parse(date1String);
            Date date2 = dateFormat.parse(date2String);
            
            long diffInMS = getDateDiff(date1,date2);
            // Math.ceil rounds toward positive infinity: 90,001 ms gives 1.50002 and then 2, while
            // -90,000 ms gives -1.5 and then -1.
            double diffInMinutes = Math.ceil(diffInMS / (1000.0 * 60));
            long diff = (long) diffInMinutes; // any fraction of a minute is rounded up to a whole minute
            return diff;
        } catch (Exception ex) {
            CommonLoggingUtils.logSevere(DateUtils.class, "getDiffInMinutes(String date1String ,String date2String)",date1String + "::::" +date2String);
            CommonLoggingUtils.logException(DateUtils.class, "getDiffInMinutes(String date1String ,String date2String)", ex);
            // A parse failure returns 0, the same value as two equal times.
            return 0;
        } 
    }
    
    /**
     * Returns date2 minus date1 in milliseconds, positive when date2 is later. A null argument
     * gives -1, which cannot be told apart from a real difference of -1 ms.
     */
    public static long getDateDiff(Date date1, Date date2) {
        if (date1 != null && date2 != null) {
            return date2.getTime() - date1.getTime();
        }
        return -1;
    }

    public static long getDateDiffDays(Date date1, Date date2) {
        long diffInMs = getDateDiff(date1, date2);
        // TimeUnit.convert truncates toward zero: 47 hours gives 1 day. The -1 returned for null
        // input gives 0 days.
        return (TimeUnit.DAYS.convert(diffInMs, TimeUnit.MILLISECONDS));
    }
    
    /**
     * A formatting failure, such as a null date, falls back to the current time in Date.toString
     * form. A pattern that is not valid still throws from the constructor.
     */
    public static String datetimeToString(Date date, String format) throws ParseException {

        DateFormat dateFormat = new SimpleDateFormat(format);
       
        try {
            return dateFormat.format(date);
        } catch(Exception e) {
            e.printStackTrace();
            return new Date().toString();
        }
    }
    
    public static String currentTimeToString() {
      
      // Produces local time with its offset, for example "...T09:30:00+05:30", or Z when the
      // offset is zero.
      DateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
      
      try {
        return dateFormat.format(new Date());
      } catch(Exception e) {
        e.printStackTrace();
        return new Date().toString();
      }
    }

    public static String datetimeToString(String format) {
        
        DateFormat dateFormat = new SimpleDateFormat(format);
        
        try {
            return dateFormat.format(new Date());
        } catch(Exception e) {
            e.printStackTrace();
            return new Date().toString();
        }
    }

    /**
     * Parse failures propagate to the caller as ParseException.
     */
    public static String convertDateString(String iDate,String iformat,String oformat) throws ParseException {

        DateFormat inputFormat = new SimpleDateFormat(iformat);
        Date inputDate = inputFormat.parse(iDate);
        DateFormat outputFormat = new SimpleDateFormat(oformat);
        return outputFormat.format(inputDate);

    }

    public static String convertDateString(String iDate,String iformat) throws ParseException {

        DateFormat inputFormat = new SimpleDateFormat(iformat);
        Date inputDate = inputFormat.parse(iDate);
        // Uses the default locale's short date style, so any time of day in the input is dropped
        // from the result.
        DateFormat outputFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        return outputFormat.format(inputDate);

    }
    
    /**
     * Returns null when parsing fails, so callers must check for null.
     */
    public static Date convertStringToDate (String mDate, DateFormat mUserDateFormat ) {
        
        Date pReturnDate = null;
        
        try {
            pReturnDate = mUserDateFormat.parse(mDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return pReturnDate;
    }
    

  public static Date getStartOfDay(Date date) {
    
    // A null date means the current day.
    Calendar cal = Calendar.getInstance();

    if (date != null){
      cal.setTime(date);
    }
        
    // Calendar.getMinimum gives 0 for each of these fields, so the result is midnight of that day
    // in the default time zone.
    cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
    cal.set(Calendar.MINUTE,cal.getMinimum(Calendar.MINUTE));
    cal.set(Calendar.SECOND,cal.getMinimum(Calendar.SECOND));
    cal.set(Calendar.MILLISECOND,cal.getMinimum(Calendar.MILLISECOND));
    
    return cal.getTime();

  }
  
  public static boolean isDateBetween (Date inDate, Date start, Date end) {
    
      CommonLoggingUtils.logInfo(DateUtils.class, "isDateBetween", "dates are " 
                                      + inDate + " " + start + " " + end);
      // Both ends are inclusive: an inDate equal to start or end returns true. A null start or end
      // throws NullPointerException.
      return !(start.compareTo(inDate) > 0) && !(end.compareTo(inDate) < 0);
  }
}
