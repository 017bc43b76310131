/*
 * Backs mobile page EL expressions with formatting helpers, permission checks, value-change
 * handlers, film strip navigation and log utilities. Many getters return an anonymous HashMap that
 * holds no entries and overrides get, so a page can write bean.property[arg], or
 * bean.property[a][b] for nested maps, and reach the one- or two-argument method of the same name,
 * computed fresh on each lookup. The handlers read and write page bindings and pageFlowScope or
 * applicationScope values through AdfmfJavaUtilities, so they depend on the current page defining
 * those bindings. Film strip navigation shares currentIndexCopy and totalPageCount in
 * pageFlowScope, and these must be set before the next and previous actions run. The log methods
 * truncate, zip and email the framework log file and switch logging between FINE and SEVERE.
 */
package oracle.apps.crm.mobile.ui;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.el.ELContext;
import javax.el.MethodExpression;
import javax.el.ValueExpression;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.amx.event.FilmStripPageChangeEvent;
import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxCollectionModel;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.mobile.ui.bean.CustomMethodBean;
import oracle.apps.crm.mobile.ui.bean.StringUtil;
import oracle.apps.crm.mobile.ui.bean.voice.VoiceProfileOptionHandler;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

/**
 * This utility bean serves as a common place for landing EL methods and variables.
 */
public class CommonUtilBean {
    
    /**
     * Shared by every instance; the switch accessors and gotoNext_FilmStrip write to it at SEVERE
     * level, each time behind an isLoggable check.
     */
    private static ADFMobileLogger logger =
        ADFMobileLogger.createLogger(CommonUtilBean.class);
    /**
     * Set once in the constructor from the device model text and only read through isNexusDevice,
     * so it does not follow later changes to deviceScope.
     */
    private boolean _nexusDevice = false;
    /**
     * Loaded once when the class is initialized and shared by getMessage, getFormattedMessage,
     * getFormattedDay and getLogCallSubject.
     */
    private static ResourceBundle resourceBundle =
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.mobile.ui.resourcebundle.ViewControllerBundle");

    /**
     * Unlike a direct getString call, a null key or a key missing from the bundle does not throw;
     * the key itself is returned, so getMessage("NoSuchKey") yields "NoSuchKey" and the page shows
     * the key text.
     */
    public static String getMessage(String i18nKey){
        if (i18nKey != null && resourceBundle.containsKey(i18nKey)){
            return resourceBundle.getString(i18nKey);
        }
        else{
            return i18nKey;
        }
    }
    
    /**
     * A found pattern has its {0}, {1} placeholders filled by MessageFormat, so a pattern "Total
     * {0}" with parameters {5} gives "Total 5". A missing key is returned as-is, without any
     * substitution.
     */
    public static String getFormattedMessage(String i18nKey, Object paramObjects[]) {
        if (i18nKey != null && resourceBundle.containsKey(i18nKey)) {
            return MessageFormat.format(resourceBundle.getString(i18nKey), paramObjects);
        }
        else
        {
            return i18nKey; 
        } 
    } 

    
    /**
     * Resolves any EL string against the current EL context and returns the raw result, which the
     * caller must cast; no null check is applied to the value.
     */
    public static Object evaluateEL(String elString){
        ValueExpression valueExpression =
            AdfmfJavaUtilities.getValueExpression(elString, Object.class);
        Object object =
            valueExpression.getValue(AdfmfJavaUtilities.getELContext());
        return object;
    }

    /**
     * Both sides are upper-cased before contains runs, so the model check does not depend on the
     * case the device reports.
     */
    public CommonUtilBean() {
        _nexusDevice = AdfmfJavaUtilities.getELValue("#{deviceScope.device.model}").toString().toUpperCase().contains("NEXUS".toUpperCase());
    }

    /**
     * Two-level lookup: the outer get captures the input value in a new inner map whose get
     * receives the format, so #{bean.formattedDay[value][format]} ends up calling
     * getFormattedDay(value, format).
     */
    public Map<Object, Map<Object, Object>> getFormattedDay(){
        return new HashMap<Object, Map<Object, Object>>() {

            @Override
            public Map<Object, Object> get(final Object input) {
                return new HashMap<Object, Object>() {
                    public Object get(Object format) {
                        return getFormattedDay(input,format);
                    }
                };
            }
            
        };
    }
    
    /**
     * Resolves the named iterator binding as #{bindings.<iterator>}, moves it to the first row and
     * refreshes that row, then returns action unchanged so the method can also serve as a
     * navigation outcome. An empty iterator is left as it is.
     */
    public String resetRowAndCreate(String iterator, String action) {

        ValueExpression vex =
            AdfmfJavaUtilities.getValueExpression("#{bindings." + iterator +
                                                  "}",
                                                  AmxIteratorBinding.class);
        AmxIteratorBinding objectIterator =
            (AmxIteratorBinding)vex.getValue(AdfmfJavaUtilities.getELContext());
        BasicIterator basicIterator = objectIterator.getIterator();

        if (basicIterator != null && basicIterator.hasNext()) {
            basicIterator.setCurrentIndex(0); //set to the first row
            basicIterator.refresh(true); // to ensure the current value is refreshed
        }
        return action;
    }

    /**
     * The format argument selects the mode. Three modes delegate straight to DateTimeUtilities.
     * The other modes parse an offset timestamp and reformat it with the user settings. The
     * date-only result goes to formattedDay and the date-plus-time result to
     * formattedDayAttachment. The TodayOrDate modes, the DayOfWeek modes and any other format each
     * pick one of these as their basis.
     */
    public Object getFormattedDay(Object input, Object format) {
        // This is the only case in which a null input gives a value: the current time, rendered as
        // time-only text.
        if (input == null && format != null && "TodayOrDateOrCurrent".equals(format)){
            return DateTimeUtilities.getTimeOnlyString(new Date());
        }
        // Both arguments must be present, and both are cast to String; any other combination with
        // a null falls through to the final return of the input.
        if (null != input && null != format) {
            String dayFormat = (String)format;
            String formattedDayInput = (String)input;
            String formattedDay = "";
            String formattedDayAttachment = "";
            String userSettingsDF = "";
            String userSettingsTF = "";
            try { 
                // These three formats return before user settings are read, so they work even when
                // UserSettingsBean has no instance.
                if ("GetFormattedTime".equals(dayFormat)){
                    return DateTimeUtilities._getTimeOnlyString((String)input);
                }
                if ("GetFormattedDate".equals(dayFormat)){
                    return DateTimeUtilities._getDateOnlyString((String)input);
                }
                if ("RelativeDateTime".equals(dayFormat)){
                    return DateTimeUtilities.getRelativeDateTimeText(formattedDayInput);
                }

                // userSettingsTF joins the date pattern, a space and the time pattern; for example
                // "MM/dd/yyyy" and "hh:mm a" give "MM/dd/yyyy hh:mm a".
                UserSettingsBean userSettingsBeanFormat =
                    UserSettingsBean.getInstance();
                // XXX accepts ISO offsets such as "Z" or "-07:00". The pattern has no
                // milliseconds, so input that carries them fails here and is handled in the catch
                // block.
                String OLD_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
                if (userSettingsBeanFormat != null) {
                    userSettingsDF =
                            userSettingsBeanFormat.get("DateFormat").toString(); 
                    userSettingsTF = userSettingsBeanFormat.get("DateFormat").toString()+" "+userSettingsBeanFormat.get("TimeFormat").toString();
                }
                String oldDateString = (String)input;

                // One formatter is reused: it parses with OLD_FORMAT, then applyPattern switches
                // it to the user date pattern for output, which drops the time part.
                SimpleDateFormat sdFormat = new SimpleDateFormat(OLD_FORMAT);
                SimpleDateFormat sdTimeFormatForAttachment = new SimpleDateFormat(userSettingsTF);
                Date d = sdFormat.parse(oldDateString);
                sdFormat.applyPattern(userSettingsDF);
                formattedDay = sdFormat.format(d);
                // The date-plus-time text is what the TodayOrDate modes pass on later.
                formattedDayAttachment =
                        sdTimeFormatForAttachment.format(d);
            } catch (ParseException e) {
                //If unable to parse then copy the same string to be returned to Caller
                try{
                    // On a parse failure the raw input becomes the date-time text. Only the exact
                    // TodayOrDate format retries with a milliseconds pattern and reformats the
                    // result with the user date-time pattern. If that retry also fails, the method
                    // returns formattedDay, which is still the empty string it started with
                    // because the first parse never reached the formatting step.
                    formattedDayAttachment = (String)input;
                    if ("TodayOrDate".equals(dayFormat)){
                        String OLD_FORMAT_NOTE = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
                        SimpleDateFormat sdFormatNote = new SimpleDateFormat(OLD_FORMAT_NOTE);
                        Date dNote = sdFormatNote.parse(formattedDayAttachment);
                        sdFormatNote.applyPattern(userSettingsTF);
                        formattedDayAttachment = sdFormatNote.format(dNote);
                    }
                }   catch (ParseException parseEx2) {
                    return formattedDay;
                }
            }

            // Both TodayOrDate variants hand the date-time text to getTodayOrDateText. For
            // TodayOrDateOrCurrent, an unparseable input reaches that call as the raw input
            // string.
            if ("TodayOrDate".equals(dayFormat) || "TodayOrDateOrCurrent".equals(dayFormat)) {
                return DateTimeUtilities.getTodayOrDateText(formattedDayAttachment);
               
            }
            else if ("DayOfWeek".equals(dayFormat) || (dayFormat != null && dayFormat.startsWith("DayOfWeek"))) {
                // Runs for "DayOfWeek" and for any format starting with it, such as
                // "DayOfWeek_EEEE". This branch requires a UserSettingsBean instance, because its
                // DateFormat entry is read without a null check.
                UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
                String df = "MM/dd/yyyy";
                df = userSettingsBean.get("DateFormat").toString();
                // Parsing formattedDay with the same pattern that produced it yields that calendar
                // date at midnight, which is all the day comparisons below need.
                SimpleDateFormat sdf = new SimpleDateFormat(df);
                // Yesterday and tomorrow come from Calendar.add on DAY_OF_YEAR, which rolls the
                // year as well, so comparing YEAR together with DAY_OF_YEAR still matches across a
                // year boundary.
                Calendar today = Calendar.getInstance();
                Calendar yesterday = Calendar.getInstance();
                yesterday.add(Calendar.DAY_OF_YEAR, -1);
                Calendar tomorrow = Calendar.getInstance();
                tomorrow.add(Calendar.DAY_OF_YEAR, 1);
                Calendar day = Calendar.getInstance();
                try {
                    // If formattedDay cannot be parsed, day keeps the current time, so the Today
                    // label is the one chosen.
                    day.setTime(sdf.parse(formattedDay));
                } catch (ParseException e) {
                }

                if (today.get(Calendar.YEAR) == day.get(Calendar.YEAR) &&
                    today.get(Calendar.DAY_OF_YEAR) ==
                    day.get(Calendar.DAY_OF_YEAR)) {
                    // The three relative labels come straight from the bundle through getString,
                    // which throws if a key is missing, unlike getMessage.
                    formattedDay = resourceBundle.getString("Day_Today");
                } else if (yesterday.get(Calendar.YEAR) ==
                           day.get(Calendar.YEAR) &&
                           yesterday.get(Calendar.DAY_OF_YEAR) ==
                           day.get(Calendar.DAY_OF_YEAR)) {
                    formattedDay = resourceBundle.getString("RelativeYesterday");

                } else if (tomorrow.get(Calendar.YEAR) ==
                           day.get(Calendar.YEAR) &&
                           tomorrow.get(Calendar.DAY_OF_YEAR) ==
                           day.get(Calendar.DAY_OF_YEAR)) {
                    formattedDay = resourceBundle.getString("Day_Tomorrow");
                }
                else if (dayFormat.indexOf("_") > 0) {
                    // The text after the first underscore is used as a SimpleDateFormat pattern
                    // for days other than yesterday, today or tomorrow, so "DayOfWeek_EEEE" yields
                    // the weekday name. Without an underscore, the user-formatted date is returned
                    // unchanged.
                    SimpleDateFormat sdf1 = new SimpleDateFormat(dayFormat.substring(dayFormat.indexOf("_")+1));
                    formattedDay = sdf1.format(day.getTime());
                }
            }
            // Formats not handled above receive the date in the user date format.
            return formattedDay;
        }
        // Reached when the input or the format is null, except for the TodayOrDateOrCurrent case
        // handled at the top.
        return input;
    }

    /**
     * Lets a page write #{bean.contactInitials[name]} to reach the one-argument method below.
     */
    public Map<Object, Object> getContactInitials(){
        return new HashMap<Object, Object>()  {

            @Override
            public Object get (Object contactName) {
                return getContactInitials(contactName);
            }
        };
    }


    
    /**
     * Builds two initials from the first two words. "Doe,  John" becomes "Doe John" after spaces
     * and commas are collapsed, which gives "DJ". The spaces pass runs before the comma pass, and
     * each pass leaves single spaces.
     */
    public String getContactInitials(Object contactName) {

        String name = (String)contactName;
        String contactInitials = null;

        try {

            String inviteeName = name;
            //remove duplicate spaces
            inviteeName = inviteeName.replaceAll(" +", " ");
            // Commas, together with any spaces next to them, become a single space, so "Doe,John"
            // and "Doe, John" both become "Doe John".
            inviteeName = inviteeName.replaceAll("[, ]+", " ");
            inviteeName = inviteeName.trim();
            // The limit of 2 keeps everything after the first space in the second element, so "Ann
            // Marie Doe" gives "AM" from "Ann" and "Marie Doe".
            String[] initials =
                inviteeName.split(" ", 2);
            contactInitials = String.valueOf(initials[0].charAt(0));
            contactInitials += String.valueOf(initials[1].charAt(0));
        } catch (Exception e) {
            // Any failure lands here. A single word has no second element, so "Doe" gives "D". A
            // null name fails on replaceAll and an empty one fails on charAt, and both then return
            // the empty string.
            return ((name == null || name.length() <= 0) ? "" : String.valueOf(name.charAt(0)));
        }
        return contactInitials;
    }
    
        public Map<Object, Object> getCreateEditPageHeader(){
            return new HashMap<Object, Object>()  {

                @Override
                public Object get (Object objectName) {
                    return getCreateEditPageHeader(objectName);
                }
            };
        }
    
    /**
     * The header is cached in pageFlowScope.pageHeaderName. Once it is set to a non-empty value,
     * later calls return it no matter which objectName they pass, until something clears that
     * scope value.
     */
    public String getCreateEditPageHeader(Object objectName) {
        String pageHeaderName = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.pageHeaderName}");
        if (pageHeaderName != null && !pageHeaderName.equals(""))
            return pageHeaderName;
        Object isCreate = AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");
        // String.valueOf makes a Boolean true and the text "true" equivalent. Null, true and
        // CreateFromCopy select the create header; every other value selects the edit header.
        if (null == isCreate || "true".equals(String.valueOf(isCreate)) || "CreateFromCopy".equals(String.valueOf(isCreate))) {
            pageHeaderName = StringUtil.getCreatePageHeader((String) objectName);
        } else {
            pageHeaderName = StringUtil.getEditPageHeader((String) objectName);
        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.pageHeaderName}", pageHeaderName);
        return pageHeaderName;
    }
    
        public Map<Object, Object> getIsDateInPast(){
            return new HashMap<Object, Object>()  {

                @Override
                public Object get (Object inputDate) {
                    return getIsDateInPast(inputDate);
                }
            };
        }

    /**
     * Returns Boolean false for a null input, for today's date, for a future date and for
     * unparseable input. It returns true only when the date falls on an earlier calendar day than
     * now.
     */
    public Object getIsDateInPast(Object inputDate) {
        if (inputDate == null){
            return false;
        }
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        String df = null;
        UserSettingsBean userSettingsBeanFormat = UserSettingsBean.getInstance();
        if (userSettingsBean != null) {
            df = userSettingsBean.get("DateFormat").toString();    
        }
        // The MM/dd/yyyy fallback only affects sdf, the pattern used to parse the date back;
        // NEW_FORMAT below reads the user setting again on its own.
        if (df == null || df.equals("")) {
            df = "MM/dd/yyyy";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(df);
        Calendar today = Calendar.getInstance();
        Calendar day = Calendar.getInstance();

        String oldDateString = (String)inputDate;    

        String formattedDay = "";
        // No offset or milliseconds are in this pattern. DateFormat.parse(String) stops once the
        // pattern is matched, so trailing text after the seconds is ignored rather than rejected.
        String OLD_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
        String NEW_FORMAT = userSettingsBeanFormat.get("DateFormat").toString();

        SimpleDateFormat sdFormat = new SimpleDateFormat(OLD_FORMAT);
        try {
            Date d = sdFormat.parse(oldDateString);
            // Formatting to the user date pattern and parsing it back sets day to that date at
            // midnight, which removes the time of day before the comparison.
            sdFormat.applyPattern(NEW_FORMAT);
            formattedDay = sdFormat.format(d);
                // On any parse failure, day keeps the current time, which counts as today, so the
                // result is false.
                day.setTime(sdf.parse(formattedDay));
            
        } catch (ParseException e) {
        }
        Boolean isDateInPast = false;
        // A positive result means now is later than the day's midnight, which is also true for any
        // moment on the same day; the same-day test below turns that case back into false.
        int result = today.getTime().compareTo(day.getTime());

        if (result < 0 ||
            (result >= 0 && today.get(Calendar.YEAR) == day.get(Calendar.YEAR) &&
            today.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR))) {
            isDateInPast = false;
        } else {
            if (result > 0) {
                isDateInPast = true;
            }
        }
        return isDateInPast;
    }
        public Map<Object, Object> getSrSeverityColor(){
            return new HashMap<Object, Object>()  {

                @Override
                public Object get (Object srSeverityColorCodesString) {
                    return getSrSeverityColor(srSeverityColorCodesString);
                }
            };
        }
    /**
     * The input is a comma-separated list of colours and the first entry is used, so
     * "#FF0000,#FFFFFF" gives "#FF0000". A null input gives black.
     */
    public String getSrSeverityColor(Object srSeverityColorCodesString) {
            if (srSeverityColorCodesString == null){
                return "#000000";
            }
            String[] colors = ((String)srSeverityColorCodesString).split(",");
            return colors != null && colors.length > 0 ? colors[0]: "#000000";
    } 

         /**
          * Reads FormattedAddress from the first row of the PrimaryAddress collection, and returns
          * null when the provider map is empty.
          */
         public Object getAccountAddress() {
             Boolean addressCheck = (Boolean)AdfmfJavaUtilities.getELValue ("#{bindings.PrimaryAddress.collectionModel.providerMap.isEmpty()}");
             if(!addressCheck){
             return (String)AdfmfJavaUtilities.getELValue ("#{bindings.PrimaryAddress.collectionModel.providerMap.get(0).FormattedAddress}");
             }
             return null;
         }
       /**
        * Performs the same lookup as getAccountAddress under a second property name.
        */
       public Object getaccountOrContactAddress() {
           Boolean addressCheck = (Boolean)AdfmfJavaUtilities.getELValue ("#{bindings.PrimaryAddress.collectionModel.providerMap.isEmpty()}");
           if(!addressCheck){
           return (String)AdfmfJavaUtilities.getELValue ("#{bindings.PrimaryAddress.collectionModel.providerMap.get(0).FormattedAddress}");
           }
       return null;
               }
    /**
     * Stores the address in pageFlowScope.Address for other pages in the same flow to read.
     */
    public void putMapAddress(String value) {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.Address}",value);
        }    
        public Map getWindowsUri(){
            return new HashMap()  {
                @Override
                public Object get (Object uriObject) {
                    return getWindowsUri(uriObject);
                }
            };
        }
    
    /**
     * Only when the operating system reports UWP, the local root directory prefix is replaced by
     * the ms-appdata local scheme and the backslashes are replaced by forward slashes. Other
     * platforms get the path back unchanged, and null becomes the empty string.
     */
    public String getWindowsUri(Object uriObject) {
        if (uriObject == null){
            return "";
        }
        String uri = (String)uriObject;
        DeviceManager _dm = DeviceManagerFactory.getDeviceManager();
        if (_dm.getOs().equalsIgnoreCase("UWP")) {
            try {
                String localDir = AdfmfJavaUtilities.getDirectoryPathRoot(1);
                // The Java literal "\\\\" is the regex for one backslash, so each single backslash
                // in the path becomes a forward slash.
                uri =
                        uri.replace(localDir, "ms-appdata:///local/").replaceAll("\\\\",
                                                                                 "/");
            } catch (Exception exception) {
                // If the conversion fails, the stack trace is printed and the uri is returned as
                // it was given.
                exception.printStackTrace();
            }
        }
        return uri;
    }
    
        public Map<Object, Object> getAttachmentFileType(){
            return new HashMap<Object, Object>() {

                @Override
                public Object get(final Object fileContentType) {
                    return getAttachmentFileType(fileContentType);
                }
                
            };
        }    


    /**
     * Content types are compared lower-cased, so "IMAGE/PNG" maps to "image". A null or empty type
     * gives the empty string.
     */
    public String getAttachmentFileType(Object fileContentType) {
        String contentType = (String)fileContentType;        
        String fileType = "";
        if (contentType != null && contentType.length() > 0) {
            // Type prefixes are tested in order: image, audio (which includes application/wav),
            // video, then text and office types.
            contentType = contentType.toLowerCase();
            if (contentType.startsWith("image/")) { //image
                fileType = "image";
            } else if (contentType.startsWith("audio/") ||
                       contentType.equals("application/wav")) { //audio
                fileType = "audio";
            } else if (contentType.startsWith("video/")) { //video
                fileType = "video";
            } else if (contentType.contains("text/") ||
                       contentType.equals("application/msword") ||
                       contentType.equals("application/vnd.ms-excel") ||
                       contentType.equals("application/vnd.ms-powerpoint") ||
                       contentType.contains("application/vnd.openxml")) { //document
                fileType = "document";
            }
            else {
                // Any other non-empty type also maps to "document", so this method only ever
                // returns image, audio, video, document or the empty string.
                fileType = "document";
            }
        }
        return fileType;
    }
    /**
     * Copies parentItemKey into itemKey within the same page flow; a null parent key is copied as
     * null.
     */
    public void copyParentItemKeyToItemKey(){
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}",
                                             AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentItemKey}"));
    }
    
    /**
     * Returns the text "true" or "false" rather than a Boolean. The result is "true" only when the
     * current DealId appears in the list cached in applicationScope.pendingDealsId.
     */
    public Object getIsPendingApprovalDeal(){
        String isPendingDeal = "false";
        String dealId = (String)AdfmfJavaUtilities.getELValue("#{bindings.DealId.inputValue}");
        
        if (null != dealId){
            Object cachedPendingDeal = AdfmfJavaUtilities.getELValue("#{applicationScope.pendingDealsId}");
            List<String> pendingDealsId = null;
            if (null !=cachedPendingDeal){
                pendingDealsId = (List)cachedPendingDeal;
                if (null !=pendingDealsId && !pendingDealsId.isEmpty()){
                    if (pendingDealsId.contains(dealId)){
                        isPendingDeal = "true";
                    }
                }
            }
        }
        
        return isPendingDeal;
    }
    
      /**
       * The text "true" sets visibility to PRIVATE. Any other value, including null, sets it to
       * EXTERNAL, which makes this the inverse of getSwitchtf.
       */
      public void setSwitchtf(String switchtf) {
            if ("true".equals(switchtf)) {
                AdfmfJavaUtilities.setELValue("#{bindings.VisibilityCode.inputValue}",
                                                     "PRIVATE");
            } else {
                AdfmfJavaUtilities.setELValue("#{bindings.VisibilityCode.inputValue}",
                                                     "EXTERNAL");
            }
        if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("switch: set tf");
            }
            
    }

        /**
         * PRIVATE reads as "true" and every other binding value, including null, reads as "false",
         * so a value written with setSwitchtf reads back unchanged.
         */
        public String getSwitchtf() {
            String switchtf = "true";
            if (logger.isLoggable(Level.SEVERE)) {
                       logger.severe("VSN: get tf");
                   }
            String bindingsValue =
                (String)AdfmfJavaUtilities.getELValue("#{bindings.VisibilityCode.inputValue}");
            if ("PRIVATE".equals(bindingsValue)) {
                switchtf = "true";
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("switch: set TrueFalse: " + switchtf);
                }
            } else {
                switchtf = "false";
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("switch: set TrueFalse: " + switchtf);
                }
            }
            return switchtf;
        }
    
    /**
     * Used as #{bean.derivedValue[field][value]}. The outer lookup captures the field name and the
     * inner lookup receives the value.
     */
    public Map<Object, Object> getDerivedValue() {
        return new HashMap<Object, Object>()  {

            @Override
            public Object get (final Object field) {
                return new HashMap<Object, Object>()  {

                    @Override
                    public Object get (final Object valueData) {
                        // Only LeadAging is decorated. With a bundle value of "Days", a value of 5
                        // becomes "5 Days"; the number comes first and the localized word second.
                        // Every other field returns the value unchanged.
                        if ("LeadAging".equals(field)) {
                            String age = valueData.toString();
                            if(age != null) {
                                String dayString = getMessage("Days");
                                return String.format("%s %s",age, dayString);
                            }
                        }
                        return valueData;
                    }
                };
            }
            };
        }

    /**
     * Maps a field name and a row kind to the attribute to display. For example,
     * [ProdGroupName][Item] gives "Description" and [ProductGroupName][Group] gives
     * "ProductGroupName".
     */
    public Map<Object, Object> getDynamicAttrName() {
        return new HashMap<Object, Object>()  {

            @Override
            public Object get (final Object field) {
                return new HashMap<Object, Object>()  {

                    @Override
                    public Object get (final Object valueData) {
                        if ("ProdGroupName".equals(field)) {
                            if ("Group".equals(valueData)) {
                                return "ProdGroupName";
                            }
                            else if ("Item".equals(valueData)) {
                                return "Description";
                            }
                        }
                        else if ("ProductGroupName".equals(field)) {
                            if ("Group".equals(valueData)) {
                                return "ProductGroupName";
                            }
                            else if ("Item".equals(valueData)) {
                                return "ItemName";
                            }
                        }
                        // Any other field or row kind returns the value itself, so an unknown kind
                        // is used directly as the attribute name.
                        return valueData;
                    }
                    };
            }
            };

        }

    /**
     * Used as #{bean.multiSelectChoiceListValue[dc][field]} to join the field's inputValue from
     * every row of the named collection into one display string, such as "A, B, C".
     */
    public Map<Object, Object> getMultiSelectChoiceListValue() {
        return new HashMap<Object, Object>()  {

            @Override
            public Object get (final Object dcName) {
                return new HashMap<Object, Object>() {

                    @Override
                    public Object get (final Object field) {
                                StringBuffer multiValue = new StringBuffer();
                                // A null collection name, a null field or a missing collection
                                // gives the empty string.
                                if (null != dcName) {
                                    AmxCollectionModel childDC =
                                        (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings." +
                                                                                              dcName +
                                                                                              ".collectionModel}");
                                    try {
                                        if (null != childDC) {
                                            Map provider = childDC.getProviderMap();
                                            childDC.getProviderMap().keySet();
                                            int i = 0;
                                            if (null != field) {
                                                // Rows follow the iteration order of the provider
                                                // map's values.
                                                for (Object obj : provider.values()) {
                                                    if (null != obj) {
                                                        // i counts only the rows that were actually
                                                        // appended, so a null row neither adds a value nor
                                                        // causes an extra separator.
                                                        if (i != 0) {
                                                            multiValue.append(", ");
                                                        }
                                                        // Each row must be a map with a bindings map whose
                                                        // entry for the field is a map holding inputValue.
                                                        // Any other structure throws, the catch below
                                                        // swallows it, and the text built so far is
                                                        // returned.
                                                        String value =
                                                            (String)((Map)((Map)((Map)obj).get("bindings")).get(field)).get("inputValue");
                                                        multiValue.append(value);
                                                        i++;
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {}
                                }
                                return multiValue.toString();
                            }
                            };
                            }
                            };
    }

    /**
     * Returns null and exists for its side effect during EL evaluation. All three binding reads
     * happen before any write, so a failing read leaves both applicationScope values untouched.
     */
    public Object getDealParameters(){
        try {
            String statusCode =
                AdfmfJavaUtilities.getELValue("#{bindings.StatusCode.inputValue}").toString();
            String updateFlag = AdfmfJavaUtilities.getELValue("#{bindings.UpdateFlag.inputValue}").toString();
            String __local = AdfmfJavaUtilities.getELValue("#{bindings.__local.inputValue}").toString();
            AdfmfJavaUtilities.setELValue("#{applicationScope.dealStatusCode}", statusCode);
            // The update flag is the text "true" when either UpdateFlag or __local reads "true",
            // and "false" otherwise.
            AdfmfJavaUtilities.setELValue("#{applicationScope.dealUpdateFlag}", ("true".equals(updateFlag) || "true".equals(__local))?"true":"false");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }

    /**
     * The parent object decides which party name is cleared. For Person: Account selects
     * CONTACTORG and Contact selects CONTACTPER. For Organization: Account selects
     * ORGWITHAFFILIATE and Contact selects CONTACTORG.
     */
    public void orgTypeChange(ValueChangeEvent valueChangeEvent){
        Object newValue = valueChangeEvent.getNewValue();
    
        if(newValue != null){
            String parentObject = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentObject}");
            String newVal = (String)newValue;
            if ("Person".equalsIgnoreCase(parentObject)){
                AdfmfJavaUtilities.setELValue("#{bindings.ObjectPartyName.inputValue}", null);
                if ("Account".equalsIgnoreCase(newVal)){
                    AdfmfJavaUtilities.setELValue("#{bindings.Role.inputValue}", "CONTACTORG");
                }
                if ("Contact".equalsIgnoreCase(newVal)){
                    AdfmfJavaUtilities.setELValue("#{bindings.Role.inputValue}", "CONTACTPER");
                }
            }
            else if("Organization".equalsIgnoreCase(parentObject)){
                // For any parent other than Person or Organization, nothing changes.
                AdfmfJavaUtilities.setELValue("#{bindings.SubjectPartyName.inputValue}", null);
                if ("Account".equalsIgnoreCase(newVal)){
                    AdfmfJavaUtilities.setELValue("#{bindings.Role.inputValue}", "ORGWITHAFFILIATE");
                }
                if ("Contact".equalsIgnoreCase(newVal)){
                    AdfmfJavaUtilities.setELValue("#{bindings.Role.inputValue}", "CONTACTORG");
                }
                
            }
        }
    }

    /**
     * Returns the empty string on every call.
     */
    public String getOptyContactRoleValueChange() {
        return ""; 
    }
    
    /**
     * Selecting "(none)", in any letter case, writes the previous role back into RoleCd, so that
     * choice never replaces an existing role.
     */
    public void optyContactRoleValueChange(ValueChangeEvent valueChangeEvent) {
        
        String oldvalue = (String)valueChangeEvent.getOldValue();
        String selectedvalue = (String)valueChangeEvent.getNewValue();
        
        if("(none)".equalsIgnoreCase(selectedvalue)){
            AdfmfJavaUtilities.setELValue("#{bindings.RoleCd.inputValue}", oldvalue);
        }
    }
    
    public String getOptyDetailsOnStatusValueChange() 
    {
        return ""; 
    }
  
    /**
     * WON sets the win probability to 100 and LOST sets it to 0, while OPEN clears the won/lost
     * reason. For any of the three closed statuses, the close date is reset to today.
     */
    public void optyDetailsOnStatusValueChange(ValueChangeEvent valueChangeEvent) 
    {
        String closeDateValue = (String)AdfmfJavaUtilities.getELValue("#{bindings.EffectiveDate.inputValue}");
        // The reset applies only when this setting is "N", compared without regard to case.
        String retainCloseDate = CustomMethodBean.getClosedStatusClosedDate();
        
            String df = "yyyy-MM-dd";
            DateFormat sdf = new SimpleDateFormat(df);
            Calendar today = Calendar.getInstance();
                
        String statusCodeValue = (String)AdfmfJavaUtilities.getELValue("#{bindings.StatusCode.inputValue}");
        if ("WON".equalsIgnoreCase(statusCodeValue)){
            AdfmfJavaUtilities.setELValue("#{bindings.WinProb.inputValue}", 100);
        }
        if ("LOST".equalsIgnoreCase(statusCodeValue)){
            AdfmfJavaUtilities.setELValue("#{bindings.WinProb.inputValue}", 0);
        }
        if ("OPEN".equalsIgnoreCase(statusCodeValue)){
            AdfmfJavaUtilities.setELValue("#{bindings.ReasonWonLostCode.inputValue}", null);
        }
        if (("NO_SALE".equalsIgnoreCase(statusCodeValue) ||"WON".equalsIgnoreCase(statusCodeValue) || "LOST".equalsIgnoreCase(statusCodeValue)) &&
            "N".equalsIgnoreCase(retainCloseDate)
        ){
            // The date is written as yyyy-MM-dd text, using the device clock at the moment of the
            // change.
            AdfmfJavaUtilities.setELValue("#{bindings.EffectiveDate.inputValue}", sdf.format(today.getTime()));
        }
    }
    
    public String getOptyRevenueAmountValueChange() 
    {
        return ""; 
    }
    
    /**
     * Rounds quantity to at most two decimals and price to exactly two, then writes both back with
     * their product. Quantity "1.5" and price "10" become "1.5", "10.00" and a revenue of "15.00".
     */
    public void optyRevenueAmountValueChange() {
        
        String unitPrice = (String) AdfmfJavaUtilities.getELValue("#{bindings.UnitPrice.inputValue}"); 
        String quantity = (String) AdfmfJavaUtilities.getELValue("#{bindings.Quantity.inputValue}");
        
        // Nothing is written unless both fields hold text. Non-numeric text makes
        // Double.parseDouble throw NumberFormatException, which propagates out of the method
        // before any binding is set.
        if ((unitPrice != null  && (!unitPrice.isEmpty())) 
            && (quantity != null && (!quantity.isEmpty()))
            ) {
            // These patterns contain no grouping separator, so the only comma DecimalFormat can
            // emit comes from a locale whose decimal separator is a comma. Replacing it with a dot
            // keeps the text readable by Double.parseDouble.
            DecimalFormat currencydf = new DecimalFormat("###0.00");
            DecimalFormat quantityDf = new DecimalFormat("###0.##");
            double unitPriceValue = Double.parseDouble(unitPrice);
            double quantityValue = Double.parseDouble(quantity);
            String formattedQuantityValue = quantityDf.format(quantityValue).replace(',', '.');
            String formattedUnitPriceValue = currencydf.format(unitPriceValue);
            String formattedChangedUnitPriceValue = formattedUnitPriceValue.replace(',', '.');        
            // The quantity string is normalized the same way as the price.
            double formattedDoubleQuantityValue = Double.parseDouble(formattedQuantityValue);
            double formattedDoubleUnitPriceValue = Double.parseDouble(formattedChangedUnitPriceValue);
            // The product is taken from the rounded values, so the revenue shown always matches
            // the quantity and price that are displayed with it.
            double revenueAmount = formattedDoubleQuantityValue * formattedDoubleUnitPriceValue;
            String formattedRevenueAmount = currencydf.format(revenueAmount).replace(',', '.');
  
            // Quantity and price are written back in their rounded form, then revenue is written
            // last.
            AdfmfJavaUtilities.setELValue("#{bindings.Quantity.inputValue}", formattedQuantityValue);
            AdfmfJavaUtilities.setELValue("#{bindings.UnitPrice.inputValue}", formattedChangedUnitPriceValue);
            AdfmfJavaUtilities.setELValue("#{bindings.RevnAmount.inputValue}", formattedRevenueAmount);
        }
    }
    
    public String getDealProductAmountValueChange() {
        return "";
    }
    
    /**
     * Works the same way as optyRevenueAmountValueChange, including the comma-to-dot step.
     */
    public void dealProductAmountValueChange() {
        // This method reads RegisteredPrice in place of UnitPrice and writes its product to
        // Amount.
        String registeredPrice =
            (String)AdfmfJavaUtilities.getELValue("#{bindings.RegisteredPrice.inputValue}");
        String quantity =
            (String)AdfmfJavaUtilities.getELValue("#{bindings.Quantity.inputValue}");

        if ((registeredPrice != null &&
             (!registeredPrice.isEmpty())) 
            && (quantity != null &&
                (!quantity.isEmpty()))) {
            DecimalFormat currencyDf = new DecimalFormat("###0.00");
            DecimalFormat quantityDf = new DecimalFormat("###0.##");
            double registeredPriceValue = Double.parseDouble(registeredPrice);
            double quantityValue = Double.parseDouble(quantity);
            String formattedQuantityValue =
                quantityDf.format(quantityValue).replace(',', '.');
            String formattedRegisteredPriceValue =
                currencyDf.format(registeredPriceValue).replace(',', '.');
            double formattedDoubleQuantityValue =
                Double.parseDouble(formattedQuantityValue);
            double formattedDoubleUnitPriceValue =
                Double.parseDouble(formattedRegisteredPriceValue);
            // Price 19.995 rounds to "20.00" under DecimalFormat's half-even mode, so quantity 2
            // gives an amount of "40.00", computed from the rounded price.
            double amount =
                formattedDoubleQuantityValue * formattedDoubleUnitPriceValue;

            AdfmfJavaUtilities.setELValue("#{bindings.Quantity.inputValue}",
                                          formattedQuantityValue);
            AdfmfJavaUtilities.setELValue("#{bindings.RegisteredPrice.inputValue}",
                                          formattedRegisteredPriceValue);
            AdfmfJavaUtilities.setELValue("#{bindings.Amount.inputValue}",
                                          currencyDf.format(amount).replace(',', '.'));
            }
        }
    
    
    public Map<Object, Object> getFormatDealStatus(){
        return new HashMap<Object, Object>() 
        {
            @Override
            public Object get (Object input) {
                return getFormatDealStatus(input);
            }
        };
    }


    /**
     * The input "detail" makes the method read the current StatusCode binding instead. Rejected
     * and failed statuses give "red"; all other statuses, and null, give the empty string.
     */
    public Object getFormatDealStatus(Object input) {
        String dealStatus = (String)input;
        if ("detail".equalsIgnoreCase(dealStatus)){
            dealStatus = (String)AdfmfJavaUtilities.getELValue("#{bindings.StatusCode.inputValue}");
        }
        if ("ORA_REJECTED".equalsIgnoreCase(dealStatus)  
            || "ORA_FAILED".equalsIgnoreCase(dealStatus) 
            ){
            return "red";
        }
        else{
            return "";        
        }
    }
    /**
     * Demo mode returns "true" without checking privileges. Otherwise the privilege name combines
     * RestServiceResourceType, the operation and the object, separated by colons. The lookup
     * result is returned as text, and "true" is returned when the lookup yields null.
     */
    public static String getUserAccessValue(String operation, String object){
            String render = "true";
            /* Enable by Default to run in Demo Mode */
            String demoMode = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.isInDemoMode}");
            if(demoMode != null && "true".equals(demoMode)){
                return "true";
            }
            String securityExp =
                "#{securityContext.userGrantedPrivilege['RestServiceResourceType:" +
                operation + ":" + object + "']}";
            String securityAccess =
                (String)AdfmfJavaUtilities.getELValue(securityExp);
            if (securityAccess != null) {
                render = securityAccess;
            }
            return render;
        }

    
    /**
     * The key must hold an operation and an object separated by a colon, as in "create:items". A
     * key without a colon fails on inputs[1], and any parts after the second are ignored.
     */
    public Map<Object, Object> getUserAccess() {
        return new HashMap<Object, Object>() 
        {
            @Override
            public Object get (Object input) {
                String[] inputs = ((String)input).split(":");
                return getUserAccessValue(inputs[0], inputs[1]);
            }
        };
    }

    // Listens to the onPageChange of film strip and updates total page count and current index values
    public void filmStripPageChangeListener(FilmStripPageChangeEvent pageChangeEvent) {
            // The page count and index are stored for the next and previous actions, which read
            // them back from pageFlowScope instead of the event.
            Integer displayedPageIndex = pageChangeEvent.getDisplayedPageIndex();
            Integer totalPageCount = pageChangeEvent.getPageCount();
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.totalPageCount}",
                                          totalPageCount);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.currentIndexCopy}",
                                          displayedPageIndex);
            // The displayed item id is derived from the same index, so scope state and visible
            // item stay aligned.
            updateDisplayedItemId(displayedPageIndex);

        }
        
    public void gotoNext_FilmStrip(ActionEvent actionEvent) {

            //Get the total page count of film strip and current index value
            Integer currentIndex =
                (Integer)AdfmfJavaUtilities.getELValue("#{pageFlowScope.currentIndexCopy}");
            // Both values are unboxed in the comparison below, so filmStripPageChangeListener must
            // have stored them before this action runs.
            Integer totalPageCount =
                (Integer)AdfmfJavaUtilities.getELValue("#{pageFlowScope.totalPageCount}");
        
            //If there are remaining slides then navigate to the next slide else call router bean method to navigate to the default feature
            if ((currentIndex + 1) < totalPageCount) {
                // With three pages, indexes 0 and 1 advance to the next page; index 2 fails the
                // check because 3 is not less than 3, so the default feature is opened instead.
                updateDisplayedItemId(currentIndex + 1);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.currentIndexCopy}",
                                              currentIndex + 1);
            } else {
                try {
                
                    // On the last page, the container's removeOrientationEvt JavaScript function
                    // runs first. Then RouterBean.navigateToDefaultFeature is invoked with the
                    // same action event. Failures are logged and the user stays on the page.
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "removeOrientationEvt", new Object[] { });

                    MethodExpression method =
                        AdfmfJavaUtilities.getMethodExpression ("#{RouterBean.navigateToDefaultFeature}", null, new Class[] {ActionEvent.class});
                            ELContext context = AdfmfJavaUtilities.getELContext();
                    method.invoke(context, new Object[]{actionEvent});
                    

                } catch (Exception e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.severe(e.getMessage());
                    }
                    e.printStackTrace();
                }
            }
        }
        
    /**
     * Reads the shared current index, which must already be set; at index 0 nothing changes, so
     * backward navigation stops at the first page.
     */
    public void gotoPrev_FilmStrip(ActionEvent actionEvent) {

            //Get the current index of filmstrip and navigate to the previous slide
            Integer currentIndex =
                (Integer)AdfmfJavaUtilities.getELValue("#{pageFlowScope.currentIndexCopy}");


            if ((currentIndex - 1) >= 0) {
                updateDisplayedItemId(currentIndex - 1);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.currentIndexCopy}",
                                              currentIndex - 1);
            }

        }
        

        public boolean isNexusDevice() {
                    return _nexusDevice;
            }
        
            public Map<Object, Map<Object, Object>> getCheckDurationLines() 
            {
                    return new HashMap<Object, Map<Object, Object>>() 
                    {
                        @Override
                        public Map<Object, Object> get(final Object durationline1) 
                        {
                            return  new HashMap<Object, Object>()
                            {
                            @Override
                            public Object get(final Object durationline2) {
                                return getCheckDurationLines(durationline1, durationline2);
                            } 
                            };

                        }
                    };
            }
        
            /**
             * Returns true only when both lines have text, the first starts with "From", "from" or
             * "All", and the second starts with "-". ("From 9:00", "- 10:00") qualifies.
             */
            public Object getCheckDurationLines(Object durationline1, Object durationline2) {
                String durationLine1 = (String)durationline1;
                String durationLine2 = (String)durationline2;
                // This test matches getConcatDurationLines, so a page that checks here first only
                // concatenates pairs that the other method will join.
                if((durationLine1 == null || durationLine1.isEmpty()) || (durationLine2 == null || durationLine2.isEmpty())) {
                    return false;
                } else if (((durationLine1.startsWith("From") || durationLine1.startsWith("from") || durationLine1.startsWith("All")) && durationLine2.startsWith("-")))  {
                    return true;
                } 
                return false;
            }
        
        
            public Map<Object, Map<Object, Object>> getConcatDurationLines() 
            {
                    return new HashMap<Object, Map<Object, Object>>() 
                    {
                        @Override
                        public Map<Object, Object> get(final Object durationline1) 
                        {
                            return  new HashMap<Object, Object>()
                            {
                            @Override
                            public Object get(final Object durationline2) {
                                return getConcatDurationLines(durationline1, durationline2);
                            } 
                            };

                        }
                    };
            }
        
        
            /**
             * Applies the same test as getCheckDurationLines and joins the lines with one space,
             * so ("From 9:00", "- 10:00") becomes "From 9:00 - 10:00". Every other pair gives
             * null.
             */
            public Object getConcatDurationLines(Object durationline1, Object durationline2) {
                String durationLine1 = (String)durationline1;
                String durationLine2 = (String)durationline2;
                if((durationLine1 == null || durationLine1.isEmpty()) || (durationLine2 == null || durationLine2.isEmpty())) {
                    return null;
                } else if (((durationLine1.startsWith("From") || durationLine1.startsWith("from") || durationLine1.startsWith("All")) && durationLine2.startsWith("-")))  {
                    return durationLine1 + " " +durationLine2;
                } 
                return null;
            }
        
    /**
     * Lets a page write #{bean.logCallSubject[path]}, where the key is an EL path without the #{}
     * wrapper.
     */
    public Map<Object, Object> getLogCallSubject() {        
        return new HashMap<Object, Object>()
        {
        @Override
        public Object get(Object input) {
            String inputString = (String)input;
            return getLogCallSubject(inputString); }
        };
    }
    
    /**
     * Builds the id of the current film strip item: "fsi" plus the index, for example "fsi2". On
     * tablets it becomes "fsi_tab_landscape_2" or "fsi_tab_portrait_2", depending on orientation.
     * A null tabletEnabled value counts as not a tablet.
     */
    private void updateDisplayedItemId(Integer displayedPageIndex) {
        //Check if tablet
        DeviceManager deviceManager = DeviceManagerFactory.getDeviceManager();
        // The id starts as "fsi", so on a phone index 2 becomes "fsi2".
        StringBuffer displayedItemId = new StringBuffer("fsi");
        Boolean tabletEnabled =
            (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.SettingsBean.tabletEnabled}");
        // Boolean.TRUE.equals treats a null setting as not a tablet, without unboxing.
        if (Boolean.TRUE.equals(tabletEnabled)) {
            // Orientation is inferred from the available screen size; a width equal to the height
            // counts as portrait.
            if (deviceManager.getAvailableScreenWidth() >
                deviceManager.getAvailableScreenHeight()) {
                displayedItemId.append("_tab_landscape_");
            } else {
                displayedItemId.append("_tab_portrait_");
            }

        }
        //Append the displayed page index and store it in the pageFlowScope variable displayedItemId
        displayedItemId.append(displayedPageIndex);
        // The page reads pageFlowScope.displayedItemId to find the current film strip item.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.displayedItemId}",
                                      displayedItemId.toString());
    }

    /**
     * Calls the container JavaScript function handleOrderedChoiseListOnSelection in the current
     * feature with no arguments.
     */
    public void scrollSelectOneChoiceComponent(ActionEvent actionEvent) {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                        "handleOrderedChoiseListOnSelection", new Object[] { });
    }
    
    /**
     * The subject is wrapped as #{subject} and evaluated, so a value such as
     * "bindings.Name.inputValue" is read from the page.
     */
    public String getLogCallSubject(String subject) {
        String personName = (String)AdfmfJavaUtilities.getELValue("#{" + subject +"}");
        // getString throws for a missing key. The literal "{0}" is replaced with String.replace
        // rather than MessageFormat, so other text in the pattern, quotes included, stays
        // unchanged.
        String CallLogCreatedMsg = resourceBundle.getString("Calendar_Callwith");
        if (CallLogCreatedMsg.contains("{0}")){
            CallLogCreatedMsg = CallLogCreatedMsg.replace("{0}",personName);
        }
        return CallLogCreatedMsg;
    }
     /**
      * Works like getUserAccessValue, but takes a single operation under the
      * RestServiceActionResourceType prefix: demo mode gives "true", the privilege text is used
      * when present, and "true" is returned when the lookup yields null.
      */
     public static String getActionUserAccessValue(String operation){
            String render = "true";
            /* Enable by Default to run in Demo Mode */
            String demoMode = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.isInDemoMode}");
            if(demoMode != null && "true".equals(demoMode)){
                return "true";
            }
            String securityExp =
                "#{securityContext.userGrantedPrivilege['RestServiceActionResourceType:" +
                operation + "']}";
            String securityAccess =
                (String)AdfmfJavaUtilities.getELValue(securityExp);
            if (securityAccess != null) {
                render = securityAccess;
            }
            return render;
        }
    /**
     * The whole key is passed as the operation, with no colon splitting, unlike getUserAccess.
     */
    public Map<Object, Object> getActionUserAccess() {
        return new HashMap<Object, Object>()
        {
        @Override
        public Object get(Object input){
            return getActionUserAccessValue((String)input);
            
        }
        };
    }
    
    /**
     * Both formats are computed once, when the class is initialized, and the two getters below
     * return those same strings for the life of the class.
     */
    private static final String USER_DATE_FORMAT =
                Utility.getUserDateOrDateTimeFormat(false);
            private static final String USER_DATE_TIME_FORMAT =
                Utility.getUserDateOrDateTimeFormat(true);
    public String getUserDateFormat(){
        return USER_DATE_FORMAT;
        }
        public String getUserDateTimeFormat(){
            return USER_DATE_TIME_FORMAT;
            }
            /**
             * Reads the offline setting from Utility on every call; nothing is cached here.
             */
            public static boolean getOfflineEnabled(){
                return Utility.isOfflineEnabled();
                }
    
    public String getSrAccountClearActionListener() {
            return "";
        }
        
    /**
     * Passes the localized SRAccountWarning text as the only argument to the container's
     * warningPopUp JavaScript function.
     */
    public void srAccountClearActionListener(ActionEvent actionEvent){
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                        "warningPopUp", new Object[] {getMessage("SRAccountWarning")});
    }

    /**
     * The event is not read, which lets emailSystemLog call this method with null. The level
     * depends only on applicationScope.enableDebugMode.
     */
    public void flipDebugMode(ValueChangeEvent valueChangeEvent){
    
        Object isdebugModeEnabled = AdfmfJavaUtilities.getELValue(
                                    "#{applicationScope.enableDebugMode}");
        // Only a Boolean true turns on FINE; null or false sets SEVERE.
        if (isdebugModeEnabled != null && (Boolean) isdebugModeEnabled) {
                changeLogLevel(Level.FINE);
          } else {
                changeLogLevel(Level.SEVERE);
            }

    }

    public void clearSystemLog(ActionEvent actionEvent){
        // The framework log location is passed through the default file system to obtain a path
        // string for the writer.
        String pathStr = oracle.adfmf.util.Utility.getStorageLocations().getLogFileLocation();
        String logFilePath = FileSystems.getDefault().getPath(pathStr).toString();
        PrintWriter pw = null;
        //Opening the log file for writing truncates it
        try {
            pw = new PrintWriter(logFilePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // If the file cannot be opened, the trace is printed and the method returns. The
            // finally block still runs, but pw is null there.
            return;
        } finally {
            if(pw != null) { 
                pw.close();
                pw.flush();
            }
        }

        }
    
    /**
     * Zips the log file into the temporary directory and emails it to the admin addresses from the
     * profile options. Debug mode is turned off afterwards. Any failure is printed and the
     * remaining steps are skipped.
     */
    public void emailSystemLog(ActionEvent actionEvent){
        try {
            String logFileLocation = oracle.adfmf.util.Utility.getStorageLocations().getLogFileLocation();
            DeviceManager dm = DeviceManagerFactory.getDeviceManager();
            String logFilePath = FileSystems.getDefault().getPath(logFileLocation).toString();
            // The pattern contains spaces and colons, so both appear in the generated zip file
            // name.
            DateFormat df = new SimpleDateFormat("dd-MM-yy HH:mm:ss");
            Calendar calobj = Calendar.getInstance();
            // calobj is captured once, so the file name and both possible subject lines show the
            // same timestamp.
            String targetFileNameAndPath = oracle.adfmf.util.Utility.getStorageLocations().getTemporaryDirectory()+"/EmaSalesCloud_"+df.format(calobj.getTime())+".zip";
            String zipFilePath = zipLogFile(logFilePath,targetFileNameAndPath);
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            // The ProfileOptions text is parsed into a map and the ZEM_MOBILE_ADMIN_EMAIL entry is
            // read from it.
            String profileOptions = (String)userSettingsBean.get("ProfileOptions");
            HashMap<String, String> profileOptionsMap =
                (HashMap<String, String>)VoiceProfileOptionHandler.parseProfileOptions(profileOptions);
            String adminEmailIds = profileOptionsMap.get("ZEM_MOBILE_ADMIN_EMAIL");
            // A fixed fallback recipient is used when the profile option is absent.
            if(adminEmailIds == null) {
                adminEmailIds = "log.admin@support.example";    
            }
            if(zipFilePath != null) {
                dm.sendEmail(adminEmailIds, null, "Sales Cloud : Bug report "+df.format(calobj.getTime()), "Please provide a brief description of the issue.", null, zipFilePath, null);
            } else {
                // When zipping fails, the failure is logged and the email is still opened, with
                // the intended zip path as the attachment.
                oracle.adfmf.util.Utility.ApplicationLogger.logp(Level.SEVERE, getClass().getSimpleName(),
                                                         "sendLogAsMail", "Failed to zip the log file");
                dm.sendEmail(adminEmailIds, null, "Sales Cloud : Bug report "+df.format(calobj.getTime()), "Please provide a brief description of the issue below", null, targetFileNameAndPath, null);
            
            }        
            //Disabling Debug Mode
            AdfmfJavaUtilities.setELValue("#{applicationScope.enableDebugMode}", false);
            // The flag is set to false first, and flipDebugMode reads it; with false it sets
            // SEVERE. Reversing the two steps would leave the previous level in place.
            flipDebugMode(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Method to change the debug mode of the application sdk
    private void changeLogLevel(Level level) {
        // A record must pass both the logger level and the handler level. The handlers of the
        // application logger, when that logger is registered, are therefore updated along with the
        // level of Utility.ApplicationLogger.
        LogManager lm = LogManager.getLogManager();
        Logger log = lm.getLogger("oracle.adfmf.application");
        if (log != null) {
                for (Handler h : log.getHandlers()) {
                        h.setLevel(level);
                  }
        }
        //Change the application logging for the Utility Logger
        Logger l = oracle.adfmf.util.Utility.ApplicationLogger;
        
        //Setting logger level to logging level provided
        l.setLevel(level);

        //Logging the level change
        oracle.adfmf.util.Utility.ApplicationLogger.logp(Level.INFO, getClass().getSimpleName(), "flipDebugMode", "Changed application logging level to FINE"); 
    }

    //Method which will take a path to zip and create and store the file in provided directory, if target is null, data will be stored inside temporary location with name "SystemLog";
    private static String zipLogFile(String sourceFilePath, String targetFilePath) {
    
        ZipOutputStream zos = null;
        FileOutputStream fos = null;
        try {
        // The zip entry is named after the source file alone, with no directories, so the archive
        // holds a single flat entry.
        File file = new File(sourceFilePath);
            if (targetFilePath == null) {
                targetFilePath =
                        oracle.adfmf.util.Utility.getStorageLocations().getTemporaryDirectory() +
                        "/SystemLog.zip";
            }
            fos = new FileOutputStream(targetFilePath);
        zos = new ZipOutputStream(fos);
        zos.putNextEntry(new ZipEntry(file.getName()));
        
        // The whole log file is read into memory and written as one block.
        byte[] bytes = Files.readAllBytes(Paths.get(sourceFilePath));
        zos.write(bytes, 0, bytes.length);
        zos.closeEntry();
        zos.close();
        fos.close();
        zos.flush();
        fos.flush();
        // The target path is returned on success. A missing source file or any I/O error prints a
        // message and returns null, and emailSystemLog checks for that null.
        return targetFilePath; 
            } catch (FileNotFoundException ex) {
            System.err.format("The file %s does not exist", sourceFilePath);
        } catch (IOException ex) {
            System.err.println("I/O error: " + ex);
        }
        return null;
        }
}
