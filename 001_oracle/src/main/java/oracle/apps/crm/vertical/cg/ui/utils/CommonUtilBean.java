/*
 * Backing-bean helpers that pages call through EL to format dates, derive labels and initials,
 * classify strings, and read or write page-flow, application and binding values. Many getters
 * return an anonymous HashMap whose overridden get calls a matching one- or two-argument method,
 * so an expression such as #{bean.formattedDay[value][format]} can pass arguments; nesting two
 * maps supplies two arguments. These maps hold no entries, and each get recomputes its result.
 * Most methods read or write framework state by EL string (pageFlowScope, applicationScope,
 * bindings) rather than through fields. Localized text comes from one static resource bundle
 * shared by the message methods and the Today/Yesterday/Tomorrow headers.
 */
package oracle.apps.crm.vertical.cg.ui.utils;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.el.ValueExpression;

import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxCollectionModel;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.javax.faces.model.SelectItem;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.mobile.ui.bean.StringUtil;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.mobile.persistence.Attribute;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.ui.bean.TypeInfoBean;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

/**
 *
 * Class contains utility functions used in pages / regions
 */
public class CommonUtilBean{

    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(CommonUtilBean.class);

    /**
     * Set once by the constructor and only read afterwards through isNexusDevice.
     */
    private boolean _nexusDevice = false;

    /**
     * Loaded once when the class initializes and shared by every instance and static method that
     * resolves localized text.
     */
    private static ResourceBundle genresourceBundle =
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    /**
     * Refreshed from user settings on every getDateFormat call; nothing else reads it.
     */
    private String dateFormat;

    /**
     * Reads the device model through EL and records whether it contains the NEXUS marker; both
     * sides are upper-cased, so the match ignores case.
     */
    public CommonUtilBean() {
        _nexusDevice =
                AdfmfJavaUtilities.getELValue("#{deviceScope.device.model}").toString().toUpperCase().contains("NEXUS".toUpperCase());
    }
    
    /**
     * Falls back to the key itself when the key is null or absent from the bundle, so a missing
     * entry shows its key instead of throwing.
     */
    public static String getMessage(String i18nKey) {
        if (i18nKey != null && genresourceBundle.containsKey(i18nKey)) {
            return genresourceBundle.getString(i18nKey);
        } else {
            return i18nKey;
        }
    }

    /**
     * Same fallback as getMessage, but bundle text is passed through MessageFormat; for example,
     * text "{0} items" with arguments {3} yields "3 items". When the key is missing, the arguments
     * are ignored.
     */
    public static String getFormattedMessage(String i18nKey, Object[] msgArgs) {
        if (i18nKey != null && genresourceBundle.containsKey(i18nKey)) {
            return MessageFormat.format(genresourceBundle.getString(i18nKey), msgArgs);
        } else {
            return i18nKey;
        }
    }

    /**
     * Evaluates an arbitrary EL expression as Object against the current EL context and returns
     * the raw result, which callers must cast.
     */
    public static Object evaluateEL(String elString) {
        ValueExpression valueExpression = AdfmfJavaUtilities.getValueExpression(elString, Object.class);
        return valueExpression.getValue(AdfmfJavaUtilities.getELContext());
    }

    /**
     * Ignores the event and asks the container to run the named JavaScript function for the
     * current feature, with no arguments.
     */
    public void scrollSelectOneChoiceComponent(ActionEvent actionEvent) {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "handleOrderedChoiseListOnSelection", new Object[] {
                                                                  });
    }

    /**
     * Two-level map for EL use: the first key is the input value and the second is the format
     * name; both reach getFormattedDay(Object, Object).
     */
    public Map<Object, Map<Object, Object>> getFormattedDay() {
        return new HashMap<Object, Map<Object, Object>>() {
            @Override
            public Map<Object, Object> get(final Object input) {
                return new HashMap<Object, Object>() {
                    @Override
                    public Object get(final Object format) {
                        return getFormattedDay(input, format);
                    }
                };
            }
        };
    }
    
    
    /**
     * Looks up the named iterator binding, and when it has rows moves it back to the first row and
     * forces a refresh. The action string is returned unchanged, so it can serve as the navigation
     * outcome; for example, ("OrdersIterator", "create") returns "create". An empty iterator is
     * left as it is.
     */
    public String resetRowAndCreate(String iterator, String action){
        ValueExpression vex = AdfmfJavaUtilities.getValueExpression("#{bindings."+iterator+"}", AmxIteratorBinding.class );
          AmxIteratorBinding objectIterator =
          (AmxIteratorBinding)vex.getValue( AdfmfJavaUtilities.getELContext());
          BasicIterator basicIterator = objectIterator.getIterator();
          if (basicIterator != null && basicIterator.hasNext()){
             basicIterator.setCurrentIndex(0);
             basicIterator.refresh(true);
          }
          return action;
    }

    /**
     * Returns input unchanged when either argument is null. formattedDay starts as the raw input,
     * so every branch that throws, and any branch that assigns nothing, returns the original
     * string.
     */
    public Object getFormattedDay(Object input, Object format) {
        if (null != input && null != format) {
            // These casts run before the try, so a non-String input or format throws
            // ClassCastException to the caller instead of falling back to the input.
            String dayFormat = (String) format;
            String formattedDay = (String) input;
            try {               
                if ("RelativeDateTime".equals(dayFormat)) {
                    return DateTimeUtil.getRelativeDateTimeText((String) input);
                } else if ("TodayOrDate".equals(dayFormat)) {
                    return DateTimeUtil.getTodayOrDateText((String) input);
                } else if ("DayOfWeek".equals(dayFormat) || (dayFormat != null && dayFormat.startsWith("DayOfWeek"))) {
                    UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
                    String df = "MM/dd/yyyy";
                    // The literal default on the previous line is replaced at once by the user's
                    // DateFormat setting; if that setting is null, toString throws and the outer
                    // catch returns the raw input.
                    df = userSettingsBean.get("DateFormat").toString();
                    SimpleDateFormat sdf = new SimpleDateFormat(df);
                    Calendar today = Calendar.getInstance();
                    Calendar yesterday = Calendar.getInstance();
                    yesterday.add(Calendar.DAY_OF_YEAR, -1);
                    Calendar tomorrow = Calendar.getInstance();
                    tomorrow.add(Calendar.DAY_OF_YEAR, 1);
                    Calendar day = Calendar.getInstance();
                    // When parsing fails, day keeps the current time and therefore matches the
                    // Today branch below.
                    try {
                        day.setTime(sdf.parse((String) input));
                    } catch (ParseException e) {
                    }
                    // Days are compared by year plus day-of-year, so the time of day is ignored
                    // and year boundaries are handled; for example, 31 Dec compared with 1 Jan of
                    // the next year matches Tomorrow.
                    if (today.get(Calendar.YEAR) == day.get(Calendar.YEAR) &&
                        today.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                        formattedDay = genresourceBundle.getString("Header.Today.AppointmentsToday");
                    } else if (yesterday.get(Calendar.YEAR) == day.get(Calendar.YEAR) &&
                               yesterday.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                        formattedDay = genresourceBundle.getString("Header.Yesterday.AppointmentsYesterday");
                    } else if (tomorrow.get(Calendar.YEAR) == day.get(Calendar.YEAR) &&
                               tomorrow.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                        formattedDay = genresourceBundle.getString("Header.Tomorrow.AppointmentsTomorrow");
                    } else if (dayFormat.indexOf("_") > 0) {
                        // The text after the first underscore becomes the output pattern;
                        // "DayOfWeek_EEEE" formats with "EEEE", which gives the full weekday name.
                        SimpleDateFormat sdf1 = new SimpleDateFormat(dayFormat.substring(dayFormat.indexOf("_") + 1));
                        formattedDay = sdf1.format(day.getTime());
                    }
                } else if("UserDateFormat".equals(dayFormat)){
                    // The input is parsed by DateTimeUtil.stringToDate and rendered with the
                    // cached user date format.
                    Date inputDate = DateTimeUtil.stringToDate(input.toString());
                    SimpleDateFormat sdf = new SimpleDateFormat(getUserDateFormat());
                    formattedDay = sdf.format(inputDate);
                } else if("RouteDateTimeFormat".equals(dayFormat)){
                    // Expects ISO-8601 local time with an offset, and renders the full month name,
                    // a two-digit day, the year and 12-hour time with an AM/PM marker.
                    Date inputDate = DateTimeUtil.stringToDatetimeWithFormat(input.toString(), "yyyy-MM-dd'T'HH:mm:ssXXX");                
                    SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy hh:mm aaa");
                    formattedDay = sdf.format(inputDate);
                } else { 
                    // Any other format name is treated as a SimpleDateFormat pattern itself; for
                    // example, "dd MMM" renders the day and abbreviated month.
                    Date inputDate = DateTimeUtil.stringToDate(input.toString());
                    SimpleDateFormat sdf = new SimpleDateFormat(format.toString());
                    formattedDay = sdf.format(inputDate);
                }
            } catch (Exception e) {
            }
            return formattedDay;
        }
        return input;
    }

    public Map<Object, Object> getContactInitials() {
        return new HashMap<Object, Object>() {
            @Override
            public Object get(final Object contactName) {
                return getContactInitials(contactName);
            }
        };
    }

    public Map<Object, Object> getCreateEditPageHeader() {
        return new HashMap<Object, Object>() {
            @Override
            public Object get(final Object objectName) {
                return getCreateEditPageHeader(objectName);
            }
        };
    }

    /**
     * Updates the pageHeaderName to be set to static Create format or
     * edit format returns the updated pageHeaderName if cached is
     * present uses the cache instead
     * @param objectName
     * @return pageHeaderName
     */
    public String getCreateEditPageHeader(Object objectName) {
        // The header is cached in pageFlowScope, so after the first call every later call in the
        // same page flow returns the cached text, whatever objectName is passed.
        String pageHeaderName = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.pageHeaderName}");
        if (pageHeaderName == null || pageHeaderName.equals("")) {

            // The edit header is chosen only when isCreate is present and is neither "true" nor
            // "CreateFromCopy"; a missing isCreate yields the create header.
            Object isCreate = AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");
            //pageHeaderName sould be set to create format if pageFlowScope isCreate is true
            if (null != isCreate && !"true".equals(String.valueOf(isCreate)) &&
                                    !"CreateFromCopy".equals(String.valueOf(isCreate))) {
                pageHeaderName = StringUtil.getEditPageHeader((String)objectName);
            } else {
                pageHeaderName = StringUtil.getCreatePageHeader((String)objectName);
            }
            // Stores the computed header so that later reads in this page flow take the cache path
            // above.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.pageHeaderName}", pageHeaderName);
        }
        return pageHeaderName;
    }


    /**
     * Return the contact initials: the first characters of the first two words,
     * or only the first character when the name has a single word
     */
    public String getContactInitials(Object contactName) {
        String name = (String)contactName;
        String contactInitials = null;
        try {
            String inviteeName = name;
            // Collapsing space runs first keeps the split from producing empty pieces; "alpha
            // beta gamma" becomes "alpha beta gamma".
            inviteeName = inviteeName.replaceAll(" +", " ");
            // A limit of 2 keeps everything after the first space in the second piece, so "alpha
            // beta gamma" splits into "alpha" and "beta gamma", giving "ab".
            String[] initials = inviteeName.split(" ", 2);
            contactInitials = String.valueOf(initials[0].charAt(0));
            contactInitials = contactInitials + String.valueOf(initials[1].charAt(0));
            return contactInitials;
        } catch (Exception e) {
            // A one-word name fails on initials[1] and lands here, so "alpha" returns "a". A null
            // name fails at replaceAll and returns "".
            return (name != null && name.length() > 0) ? String.valueOf(name.charAt(0)) : "";
        }
    }

    public Map<Object, Object> getIsDateInPast() {
        return new HashMap<Object, Object>() {
            @Override
            public Object get(final Object inputDate) {
                return getIsDateInPast(inputDate);
            }
        };
    }

    /**
     * Returns true only when the parsed date is before now and falls on a different calendar day.
     * Null input returns false.
     */
    public Object getIsDateInPast(Object inputDate) {
        if (inputDate == null) {
            return false;
        }
        Boolean isDateInPast = false;
        try {
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            String df = null;
            if (userSettingsBean != null) {
                // If the DateFormat setting itself is null, toString throws and the outer catch
                // returns false.
                df = userSettingsBean.get("DateFormat").toString();
            }
            if (df == null || df.equals("")) {
                df = "MM/dd/yyyy";
            }
            SimpleDateFormat sdf = new SimpleDateFormat(df);
            Calendar today = Calendar.getInstance();
            Calendar day = Calendar.getInstance();
            // Parse failure leaves day at the current time, which the same-day test below turns
            // into false.
            try {
                day.setTime(sdf.parse((String) inputDate));
            } catch (ParseException e) {
            }
            // With MM/dd/yyyy the parsed value is midnight. For yesterday's date, result > 0 and
            // the days differ, so the result is true. For today's date, result is also > 0, but
            // the same-day test keeps it false. A future date gives result < 0 and false.
            int result = today.getTime().compareTo(day.getTime());
            if ((result >= 0) &&
                (today.get(Calendar.YEAR) != day.get(Calendar.YEAR) || today.get(Calendar.DAY_OF_YEAR) !=
                 day.get(Calendar.DAY_OF_YEAR))) {
                if (result > 0) {
                    isDateInPast = true;
                }
            } else {
                isDateInPast = false;
            }
        } catch (Exception e) {
        }
        return isDateInPast;
    }

    /**
     * Returns the FormattedAddress of the first PrimaryAddress row, or null when the binding's
     * provider map is empty.
     */
    public Object getAccountAddress() {
        Boolean addressCheck =
            (Boolean)AdfmfJavaUtilities.getELValue("#{bindings.PrimaryAddress.collectionModel.providerMap.isEmpty()}");
        if (!addressCheck) {
            String value =
                (String)AdfmfJavaUtilities.getELValue("#{bindings.PrimaryAddress.collectionModel.providerMap.get(0).FormattedAddress}");
            return value;
        } else {
            return null;
        }
    }

    /**
     * Performs the same PrimaryAddress lookup as getAccountAddress and returns the same value.
     */
    public Object getaccountOrContactAddress() {
        Boolean addressCheck =
            (Boolean)AdfmfJavaUtilities.getELValue("#{bindings.PrimaryAddress.collectionModel.providerMap.isEmpty()}");
        if (!addressCheck) {
            String value =
                (String)AdfmfJavaUtilities.getELValue("#{bindings.PrimaryAddress.collectionModel.providerMap.get(0).FormattedAddress}");
            return value;
        } else {
            return null;
        }

    }

    /**
     * Publishes the given address to pageFlowScope.Address for pages that read it from there.
     */
    public void putMapAddress(String value) {

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.Address}", value);

    }
    public Map getWindowsUri() {
        return new HashMap<Object, Object>() {
            @Override
            public Object get(final Object uriObject) {
                return getWindowsUri(uriObject);
            }
        };
    }


    /**
     * A null input returns "" instead of null so that EL renders an empty attribute.
     */
    public String getWindowsUri(Object uriObject) {
        if (uriObject == null) {
            return "";
        }
        String uri = (String)uriObject;
        // Rewriting happens only when the device reports the OS name "UWP"; every other platform
        // gets the path back unchanged.
        if (DeviceManagerFactory.getDeviceManager().getOs().equalsIgnoreCase("UWP")) {
            try {
                String localDir = AdfmfJavaUtilities.getDirectoryPathRoot(1);
                // Replaces the local directory root with the app-data local URI prefix and turns
                // backslashes into forward slashes. If any step throws, uri keeps its original
                // value because the assignment never completes.
                uri = uri.replace(localDir, "ms-appdata:///local/").replaceAll("\\\\", "/");
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return uri;
    }
        
    
    public Map<Object, Object> getAttachmentFileType() {
        return new HashMap<Object, Object>() {
            @Override
            public Object get(final Object fileContentType) {
                return getAttachmentFileType(fileContentType);
            }
        };
    }

    /**
     * Classifies a MIME type after lower-casing it: "IMAGE/PNG" gives "image", "audio/mpeg" or
     * "application/wav" gives "audio", and "video/mp4" gives "video". Any other non-empty type,
     * such as "application/pdf", gives "document". A null or empty type returns "".
     */
    public String getAttachmentFileType(Object fileContentType) {
        String contentType = (String)fileContentType;
        String fileType = "";
        if(contentType != null && contentType.length() > 0) {
            contentType = contentType.toLowerCase();
            if(contentType.startsWith("image/")){
                fileType = "image";
            } else if(contentType.startsWith("audio/") || contentType.equals("application/wav")){
                fileType = "audio";
            } else if(contentType.startsWith("video/")){
                fileType = "video";
            } else if(contentType.contains("text/") || contentType.equals("application/msword") ||
                      contentType.equals("application/vnd.ms-excel") || contentType.equals("application/vnd.ms-powerpoint") ||
                      contentType.contains("application/vnd.openxml")) {
                fileType = "document";
            } else {
                fileType = "document";
            }
        }
        return fileType;
    }
    
    public void copyParentItemKeyToItemKey() {
        // Copies the parent's key into itemKey within the same page flow, so pages that read
        // itemKey act on the parent record.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentItemKey}"));
    }
    
    /**
     * Returns the string "true" only when the current DealId binding value appears in the
     * applicationScope list pendingDealsId. A missing id, a missing list or an empty list all
     * yield "false".
     */
    public Object getIsPendingApprovalDeal() {
        String isPendingDeal = "false";
        
        String dealId = (String) AdfmfJavaUtilities.getELValue("#{bindings.DealId.inputValue}");
        
        if (null != dealId) {
            
            Object cachedPendingDeal = AdfmfJavaUtilities.getELValue("#{applicationScope.pendingDealsId}");
            
            List<String> pendingDealsId = null;
            
            if (null != cachedPendingDeal) {
                // The scope value is cast unchecked to List<String>, so contains matches only when
                // the stored entries are Strings equal to dealId.
                pendingDealsId = (List<String>) cachedPendingDeal;
                
                if (null != pendingDealsId && !pendingDealsId.isEmpty()) {
                    
                    if (pendingDealsId.contains(dealId)) {
                        isPendingDeal = "true";
                    }
                }
            }
        }
        
        return isPendingDeal;
    }
   
    
    /**
     * Maps the switch state to a visibility code: exactly "true" stores PRIVATE, and any other
     * value, including null, stores EXTERNAL.
     */
    public void setSwitchtf(String switchtf){
        if("true".equals(switchtf))
            AdfmfJavaUtilities.setELValue("#{bindings.VisibilityCode.inputValue}","PRIVATE");
        else{
            AdfmfJavaUtilities.setELValue("#{bindings.VisibilityCode.inputValue}","EXTERNAL");
        }
        System.out.println("switch: set tf");
        
    }
    
    public String getSwitchtf(){
        String switchtf="true";
        System.out.println("VSN: get tf");
        // Reads back the same binding that setSwitchtf writes, so setting "true" and then reading
        // returns "true".
        String bindingsValue=(String)AdfmfJavaUtilities.getELValue("#{bindings.VisibilityCode.inputValue}");
        // A null VisibilityCode reads as false.
        if("PRIVATE".equals(bindingsValue)){
            switchtf="true";
            System.out.println("switch: set TrueFalse: "+switchtf);
            }
        else{
            switchtf="false";
            System.out.println("switch: set TrueFalse: "+switchtf);}
            return switchtf;
        }
    
    /**
     * Two-level map keyed by field name and then value. For "LeadAging", the value is rendered as
     * a count of days, so 12 becomes "12 days". Every other field passes its value through
     * untouched.
     */
    public Map<Object, Object> getDerivedValue()
        {      return new HashMap<Object, Object>() {
                @Override
                public Object get(final Object field)
               {
                  return new HashMap<Object, Object>() {
                        @Override
                        public Object get(final Object valueData) {
                            if ("LeadAging".equals(field)){
                                String age  = valueData.toString();
                                if(age != null)  {
                                    return String.format("%s days", age);
                                }


                            }
                            return valueData;
                        }
                  };
                }
             };
        }
    
    /**
     * Resolves which attribute name to display from the field and the row kind. ProdGroupName maps
     * Group to ProdGroupName and Item to Description; ProductGroupName maps Group to
     * ProductGroupName and Item to ItemName. Any other combination returns valueData itself.
     */
    public Map<Object, Object> getDynamicAttrName()
    {
    return new HashMap<Object, Object>()
                                  {
                                      @Override
                                      public Object get(final Object field)
                                      {
                                          return new HashMap<Object, Object>()
                                          {
                                              @Override
                                              public Object get(final Object valueData)
                                              {
                                                  if("ProdGroupName".equals(field)) {
                                                       if("Group".equals(valueData)){
                                                          return "ProdGroupName";
                                                      }
                                                      else if("Item".equals(valueData)){
                                                          return "Description";

                                                      }

                                                  } else if("ProductGroupName".equals(field)) {

                                                      if("Group".equals(valueData)){
                                                          return "ProductGroupName";
                                                      }
                                                      if("Item".equals(valueData)){
                                                          return "ItemName";
                                                      }

                                                  }

                                                  return valueData;

                                              }
                                          };
                                      }
                                  };
    }

    /**
     * Two-level map keyed by binding name and then field name. It joins that field's inputValue
     * across every row of the named collection binding with ", "; rows holding A, B and C give "A,
     * B, C".
     */
    public Map<Object, Object> getMultiSelectChoiceListValue()
    {
    return new HashMap<Object, Object>()
        {
            @Override public Object get(final Object dcName)
            {
                return new HashMap<Object, Object>()
                {
                    @Override public Object get(final Object field)
                    {

                        StringBuffer multiValue = new StringBuffer();
                        if(null != dcName){
              
                            AmxCollectionModel childDC = (AmxCollectionModel) AdfmfJavaUtilities.getELValue("#{bindings."+dcName+".collectionModel}");
                            try {
                         
                                if(null != childDC){
                                    Map provider = childDC.getProviderMap();
                                    
                                    childDC.getProviderMap().keySet();
                                    int i = 0;    
                                    if(null != field){
                                        // Each row is expected to be a map with a "bindings" map
                                        // whose entry for field is a map holding "inputValue".
                                        // Joined order follows the provider map's value iteration.
                                        for (Object obj : provider.values()){
                                            if (null != obj){
                                                // The counter rises only for non-null rows, so
                                                // skipped rows add no stray separator.
                                                if(i!=0){
                                                    multiValue.append(", ");
                                                }
                                                String value = (String)((Map)((Map)((Map)obj).get("bindings")).get(field)).get("inputValue");
                                                multiValue.append(value);
                                                i++;
                                            }
                                        }
                                              
                                          
                                    }
                                   
                            }
                            }
                            catch (Exception e) {
                            }

                        }
                        // Because the catch is empty, a failing row stops the loop and the text
                        // joined so far is returned. A null binding name or field yields "".
                        return multiValue.toString();
                    }


                };

            }
        };
    }

          
    /**
     * When the organization type changes to a non-null value, clears the party name on the
     * opposite side: a Person parent clears ObjectPartyName and an Organization parent clears
     * SubjectPartyName. Other parents change nothing.
     */
    public void orgTypeChange(ValueChangeEvent valueChangeEvent) {
        Object newValue = valueChangeEvent.getNewValue();
        if (newValue != null) {
            String parentObject = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentObject}");
            if ("Person".equalsIgnoreCase(parentObject)) {
                AdfmfJavaUtilities.setELValue("#{bindings.ObjectPartyName.inputValue}", null);
            } else if ("Organization".equalsIgnoreCase(parentObject)) {
                AdfmfJavaUtilities.setELValue("#{bindings.SubjectPartyName.inputValue}", null);
            }
        }
    }

    /**
     * Classifies a location string for rendering. Null returns "mapViewLink".
     */
    public static String parseLocation(Object locationObj){
        String location = (String)locationObj;
        if(null == location){
            return "mapViewLink";
        }
        // Matches a string starting with an http or https scheme and two slashes; this test runs
        // before the phone test, so a matching string is always classified "url".
        String urlPattern = "^(https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
        // Anchored at both ends: an optional plus sign, an optional one- or two-digit country code
        // and space, a three-digit area code with optional parentheses, then 3 and 4 digits with
        // optional space, dot or dash separators. "(555) 123-4567" and "+1 555.123.4567" both
        // match; any other text falls through to "mapViewLink".
        String pattern = "^\\+?(\\d{1,2})?(\\s)?\\(?\\d{3}\\)?[\\s.-]?\\d{3}[\\s.-]?\\d{4}$";
            
        
            Pattern u = Pattern.compile(urlPattern);
            Matcher mu = u.matcher(location);
            if(mu.find())
                return "url";
        
        
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(location);
        if(m.find())
            return "phoneNumber";
        
        return"mapViewLink";
    }
    public Map<Object, Object> getParseLocation()
        {
           return new HashMap<Object, Object>() {
                @Override
                public Object get(final Object locationObj) {
                          return parseLocation(locationObj);
                }
             };
        }



    public boolean isNexusDevice() {
        return _nexusDevice;
    }
    
    /**
     * Reads the DateFormat user setting on every call, so changes to it show up at once, unlike
     * USER_DATE_FORMAT.
     */
    public String getDateFormat() {
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();        
        dateFormat = (String)userSettingsBean.get("DateFormat");        
        return dateFormat;
    }  
    
    /**
     * Treats null and a zero-size collection alike as empty.
     */
    public static boolean isEmpty(CollectionOfPersistenceObjects cop){
        if(null!=cop && cop.size()>0){
            return false;
        }else{
            return true;
        }
    }

    /**
     * Unlike getMessage, this skips the containsKey check and relies on the catch: a missing key
     * or a null key returns the key itself.
     */
    public static String getMessageFailSafe(String i18nKey) {
        try {
            return genresourceBundle.getString(i18nKey);
        } catch (Exception e) {
            return i18nKey;
        }
    }
   /**
    * Both formats are computed once when the class initializes and stay fixed for the life of the
    * loaded class; getFormattedDay's UserDateFormat branch uses the date-only one.
    */
   private static final String USER_DATE_FORMAT = Utility.getUserDateOrDateTimeFormat(false);
   private static final String USER_DATE_TIME_FORMAT = Utility.getUserDateOrDateTimeFormat(true);
    public static String getUserDateFormat() {
    return  USER_DATE_FORMAT;
    }
    
    public static String getUserDateTimeFormat() {
    return  USER_DATE_TIME_FORMAT;
    }  
    
    public static boolean getOfflineEnabled() {
       return  Utility.isOfflineEnabled();
    }
    
    /**
     * Returns "true" unconditionally in demo mode. Otherwise it reads the granted privilege for
     * the resource key formed from operation and object, and defaults to "true" when the security
     * context returns null.
     */
    public static String getUserAccessValue(String operation, String object){
        String render = "true";
        String demoMode =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.isInDemoMode}");
        if (demoMode != null && "true".equals(demoMode)) {
            return "true";
        }
        // For example, operation "create" and object "accounts" evaluate the key
        // RestServiceResourceType:create:accounts.
        String securityExp = "#{securityContext.userGrantedPrivilege['RestServiceResourceType:" + operation + ":" + 
        object + "']}";
        String securityAccess = (String)AdfmfJavaUtilities.getELValue(securityExp);
        if (securityAccess != null) {
            render = securityAccess;
        }   
        return render;
    }
  
    public Map<Object, Object> getUserAccess() {
        return new HashMap<Object, Object>() {
            @Override
            public Object get(final Object input) {
                // Input must be "operation:object"; "update:deals" yields ("update", "deals").
                // Extra segments after the second colon are ignored, and input without a colon
                // throws ArrayIndexOutOfBoundsException.
                String[] inputs = ((String)input).split(":");
      
                return getUserAccessValue(inputs[0], inputs[1]);
            }
        };
    }
    
    public Map<Object, Map<Object, Object>> getLovList() {
        return new HashMap<Object, Map<Object, Object>>() {
            @Override
            public Map<Object, Object> get(final Object lookupType) {
                return new HashMap<Object, Object>() {
                    @Override
                    public Object get(final Object taskCode) {
                        return getLovList(lookupType,taskCode);
                    }
                };
            }
        };
    }
    
    /**
     * Builds a new AppointmentDataControl on each call and returns whatever fetchLOVList yields
     * for the lookup type and task code; the list created just before it is replaced.
     */
    public ArrayList<SelectItem> getLovList(Object lookupType, Object taskCode){
        System.out.println("XXXXXX Entering CommonUtilBean.getLovList method ..." + lookupType);
        String _lookupType = (String)lookupType;
        String _taskCode = (String) taskCode;
        ArrayList<SelectItem> lovList = new ArrayList<SelectItem>();
        AppointmentDataControl apptDC = new AppointmentDataControl();
        lovList = apptDC.fetchLOVList(_lookupType,_taskCode);
        System.out.println("XXXXXX Exiting CommonUtilBean.getLovList method ..." + lovList.size());
        return lovList;
    }
    
    public Map<Object, Object> getLabel() {
        return new HashMap<Object, Object>() {
            @Override
            public Map<Object, Object> get(final Object lookupType) {
                return new HashMap<Object, Object>() {
                    @Override
                    public Object get(final Object field) {
                        return getLabel(lookupType,field);
                    }
                };
            }
        };
    }
            
    /**
     * Resolves a display label from the type metadata: lookupType selects the TypeDefinition and
     * the field name selects its Attribute label. When StringUtils reports the field text empty,
     * the result stays null.
     */
    public String getLabel(Object lookupType,Object field){
        String fieldLabel = null;
        TypeInfoBean typeInfoBean = new TypeInfoBean();
        String fieldStr = null;
        try {
            fieldStr = String.valueOf(field);
            if (!StringUtils.isEmpty(fieldStr)) {
                // Any field containing "_lov" loses its last four characters, so "Status_lov"
                // looks up "Status". The lookup on the following lines runs whether or not a
                // suffix was stripped.
                if(fieldStr.contains("_lov"))
                    fieldStr = fieldStr.substring(0, fieldStr.length()-4);
                    if(null != typeInfoBean && null != typeInfoBean.getTypes() && null != typeInfoBean.getTypes().get(lookupType) && 
                        null != ((TypeDefinition)typeInfoBean.getTypes().get(lookupType)).getAttributes() && 
                        null != ((TypeDefinition)typeInfoBean.getTypes().get(lookupType)).getAttributes().get(fieldStr)){
                        fieldLabel =((Attribute)((TypeDefinition)typeInfoBean.getTypes().get(lookupType)).getAttributes().get(fieldStr)).getLabel();
                    }
                    else
                    {
                        // The fallback returns the original field, suffix included, so an unknown
                        // "Foo_lov" displays as "Foo_lov"; CG_InventoryAttachmentCount_c is
                        // blanked instead.
                        fieldLabel = (String) field;
                        if("CG_InventoryAttachmentCount_c".equals(fieldLabel))
                           fieldLabel = "";
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in the lookup also falls back to the raw field value.
            fieldLabel = (String) field;
        } finally {
            typeInfoBean = null;
            fieldStr = null;
        }
        
        return fieldLabel;
    }
    
    public Map<Object, Object> getLauncherButton() {
        return new HashMap<Object, Object>() {
            @Override
            public Map<Object, Object> get(final Object curTab) {
                return new HashMap<Object, Object>() {
                    @Override
                    public Object get(final Object render) {
                        return getLauncherButton(curTab,render);
                    }
                };
            }
        };
    }
       
    /**
     * Records each tab index once in the applicationScope list. Once more than three are known, it
     * sorts them and publishes the three smallest as the launcher button indices. curTab must be a
     * decimal integer string; otherwise new Integer throws NumberFormatException.
     */
    public String getLauncherButton(Object curTab,Object render){
        ArrayList<Integer> tabIdxList = (ArrayList<Integer>) AdfmfJavaUtilities.getELValue("#{applicationScope.tabIdxList}");
        if (null == tabIdxList) {
            tabIdxList = new ArrayList<Integer>();
        }
        String curIdxStr = (String) curTab;
        Integer curIdx = new Integer(curIdxStr);
        if (!tabIdxList.contains(curIdx)) {
            tabIdxList.add(curIdx);
            AdfmfJavaUtilities.setELValue("#{applicationScope.tabIdxList}", tabIdxList);
        }

        // For example, visiting 5, 2 and 7 publishes nothing. Then visiting 1 sorts the list to
        // [1, 2, 5, 7] and sets the buttons to "1", "2" and "5".
        if (tabIdxList.size() > 3) {
            Collections.sort(tabIdxList);
            AdfmfJavaUtilities.setELValue("#{applicationScope.buttonOneIdx}", tabIdxList.get(0).toString());
            AdfmfJavaUtilities.setELValue("#{applicationScope.buttonTwoIdx}", tabIdxList.get(1).toString());
            AdfmfJavaUtilities.setELValue("#{applicationScope.buttonThreeIdx}", tabIdxList.get(2).toString());
        }
        // Returns an empty string so that the EL expression calling this for its side effects
        // renders nothing.
        return "";
    }
    
}
