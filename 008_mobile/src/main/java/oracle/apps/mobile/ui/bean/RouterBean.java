/*
 * Routes the mobile app between its features and runs page actions that read and write EL-scope
 * state. Most methods read from applicationScope, pageFlowScope, viewScope or bindings through
 * ScopeEvaluator and AdfmfJavaUtilities. They then either write values back, reset or go to a
 * feature, or invoke a JavaScript function in a container feature. Interaction logging shares
 * application-scope keys across several methods: RouteGeneric clears them, emailToGroup stores the
 * group id maps, logInteraction builds the attribute map and records oldFeatureId, and
 * gotoOldFeature reads that id back. Posting a message relies on the osnMessage fields as a draft
 * across ordered Create, set and Commit binding calls.
 */
package oracle.apps.mobile.ui.bean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.el.ELContext;
import javax.el.MethodExpression;
import javax.el.ValueExpression;

import oracle.adf.model.datacontrols.application.ApplicationFeatures;
import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.framework.FeatureContext;
import oracle.adfmf.framework.FeatureInformation;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.api.AdfmfSlidingWindowUtilities;
import oracle.adfmf.framework.api.Model;
import oracle.adfmf.framework.contract.adf.NameValuePair;
import oracle.adfmf.util.GenericType;
import oracle.apps.mobile.model.SavedSearchDataSource;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;
import oracle.maf.api.dc.ws.rest.RestServiceAdapter;
import oracle.maf.api.dc.ws.rest.RestServiceAdapterFactory;

/**
 * Holds no data model of its own: every action method works through EL expressions and container
 * calls, and the device helpers query DeviceManager afresh on each call instead of caching.
 */
public class RouterBean {
    /**
     * Written to only by toggleNavigator, when the springboard feature cannot be determined.
     */
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(RouterBean.class);

    /**
     * Filled by the constructor and by setIsTablet; the static getIsTablet recomputes from the
     * device on every call and does not read this field.
     */
    private boolean isTablet;
    private boolean isOrientationLandscape;
    /**
     * SetKey reads this flag and sets it back to "false" once it has copied the row key, so a
     * routed key is consumed a single time.
     */
    public static String URL_ROUTER_ENABLED_EXPRESSION = "#{applicationScope.urlRouting}";
    public static String URL_ROUTER_QUERY_EXPRESSION = "#{applicationScope.urlRouterQueryParams}";

    /**
     * Maps the four record feature names to lower-case plural keys, filled once by the static
     * block when the class is loaded.
     */
    private static Map iteratorMap = new HashMap();

    static {
        iteratorMap.put("Opportunity", "opportunities");
        iteratorMap.put("Contact", "contacts");
        iteratorMap.put("Account", "accounts");
        iteratorMap.put("Lead", "leads");
    }

    /**
     * Draft text of the message being posted; setMsg copies it into the new row and then empties
     * it, and postOSNMessage restores it if posting throws.
     */
    private String osnMessage;
    /**
     * Value written into the ConversationId attribute of each new message row by setMsgConvId.
     */
    private String osnMessageParentId;

    private String getLoadTypes = "...";
    private boolean typesLoaded = false;

    /**
     * Static, so one value is shared by all instances; getIsSyncEnabled rewrites it from a system
     * property on every call.
     */
    private static boolean isSyncEnabled;

    /**
     * The tablet flag is computed once, here, from the device's screen diagonal.
     */
    public RouterBean() {
        isTablet = getIsTablet();
    }

    /**
     * Ends the whole JVM with status 0, not just the current feature.
     */
    public void Exit2(ActionEvent actionEvent) {
        System.exit(0);
    }

  
    /**
     * Reads the destination feature from applicationScope.routerDestination and acts by name.
     * "Logout" clears credentials and exits; "CalendarSync" and "ContactsSync" open a sync
     * profile; "Home" resets the Springboard feature; any other name resets the feature of that
     * name. Every exception is swallowed, including the one raised when routerDestination is null,
     * so a failed route leaves the UI unchanged with no log entry.
     */
    public void RouteGeneric(ActionEvent actionEvent) {
        try {
                Model mod = new Model();
                NameValuePair[] result = null;
                result =
                        mod.getValue(new String[] { "#{applicationScope.routerDestination}" });
                // Model.getValue returns one pair per requested expression, so the single
                // expression's value is at index 0.
                String featureName = (String)result[0].getValue();
                // Runs before the branch, so the interaction-logging keys are cleared for every
                // destination, Logout included.
                initializeInteractionLogging();
                if (featureName.equals("Logout")) {
                    // Records shouldConfigureURL = "yes" in the UserPref saved-search store before
                    // the session is torn down.
                    SavedSearchDataSource ds =
                        new SavedSearchDataSource("UserPref");
                    // Save the settings with Urls
                    ds.updateRecord("shouldConfigureURL", "yes");

                    // Erase credentials
                    Map dummy = new HashMap();
                    // Replacing UserSettings with an empty map drops the user name and other
                    // settings that calendarContactSync and other code read from application
                    // scope.
                    ValueExpression mapVex =
                        AdfmfJavaUtilities.getValueExpression("#{applicationScope.UserSettings}",
                                                              Object.class);
                    mapVex.setValue(AdfmfJavaUtilities.getELContext(),
                                    dummy);
                    // Marks the user settings as not loaded, alongside the emptied map.
                    ScopeEvaluator.setELExpressionStringValue("#{applicationScope.isUserSettingsRestLoaded}",
                                                              "false");
                    // The springboard is hidden before logout and before exitApp runs in the
                    // Springboard feature.
                    AdfmfContainerUtilities.hideSpringboard();
                    AdfmfJavaUtilities.logout();
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction("Springboard",
                                                                              "navigator.app.exitApp();",
                                                                              new Object[0]);
                    // The saved-search initialized flag is set to "false" through both
                    // ScopeEvaluator and setELValue before returning.
                    String initialExpression =
                        "#{applicationScope.savedSearch_initialized}";
                    ScopeEvaluator.setELExpressionStringValue(initialExpression,
                                                              "false");
                    AdfmfJavaUtilities.setELValue(initialExpression, "false");
                    return;
                }
                  else
           if (featureName.equals("CalendarSync")) {
               // Each sync branch passes its own profile name, which calendarContactSync appends
               // to the connection endpoint.
               calendarContactSync("iPhoneCalDavProfile");
               return;
           }
           else
           if (featureName.equals("ContactsSync")) {
               calendarContactSync("iPhoneCardDavProfile");
               return;
           }
            // "Home" is not a feature id itself; it maps to resetting the Springboard feature.
            if (featureName.equals("Home")) {
              AdfmfContainerUtilities.resetFeature("Springboard");
                  }
                  else {
              AdfmfContainerUtilities.resetFeature(featureName);
              }
              }
            catch (Exception e)
        {
            }
   

    }

    /**
     * Builds the sync URL as the CalDavCardDav connection endpoint, then the profile, then host,
     * port, ssl flag and user id as query values. For example, endpoint "E/", profile
     * "iPhoneCardDavProfile", host "h", port "443", useSSL true and user "u" give
     * "E/iPhoneCardDavProfile?host=h&port=443&ssl=1&userid=u". The URL is opened through openExtFn
     * in the current feature. Any exception, including a null useSSL when it is unboxed, is
     * swallowed.
     */
    private void calendarContactSync(String profile) {
        try {
          // The ssl query value is 1 when applicationScope.useSSL is true and 0 otherwise.
          int ssl = 0;
            RestServiceAdapterFactory factory =
                RestServiceAdapterFactory.newFactory();
            RestServiceAdapter restServiceAdapter = factory.createRestServiceAdapter();
            String connectionEndPoint =
                restServiceAdapter.getConnectionEndPoint("CalDavCardDav");
            ValueExpression ve1 =
      AdfmfJavaUtilities.getValueExpression("#{applicationScope.host}",
                                            String.class);
        String host = (String)ve1.getValue(AdfmfJavaUtilities.getELContext());
            ValueExpression ve2 =
               AdfmfJavaUtilities.getValueExpression("#{applicationScope.port}",
                                                     String.class);
            String port = (String)ve2.getValue(AdfmfJavaUtilities.getELContext());
            ValueExpression ve3 =
      AdfmfJavaUtilities.getValueExpression("#{applicationScope.useSSL}",
                                            Boolean.class);
            Boolean useSSL =
                (Boolean)ve3.getValue(AdfmfJavaUtilities.getELContext());
            if (useSSL) {
                ssl = 1;
            }
            ValueExpression userName =
        AdfmfJavaUtilities.getValueExpression("#{applicationScope.UserSettings.UserName}",
                                              Object.class);
            String userId =
                (String)userName.getValue(AdfmfJavaUtilities.getELContext());
            String syncUrl =
                connectionEndPoint + profile + "?host=" + host +
                "&port=" + port +
                "&ssl=" + ssl +
                "&userid=" + userId;
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "openExtFn",
                                                                      new Object[] {
                                                                      syncUrl });
        } catch (Exception e) {

        }

    }

    /**
     * Reads the same routerDestination as RouteGeneric, but goes straight to that feature without
     * resetting it or clearing interaction logging. A null destination reaches gotoFeature as is.
     */
    public void GotoFeature(ActionEvent actionEvent) {

        Model mod = new Model();
        NameValuePair[] result = null;
        result = mod.getValue(new String[] { "#{applicationScope.routerDestination}" });
        String featureName = (String)result[0].getValue();
        AdfmfContainerUtilities.gotoFeature(featureName);
    }

    /**
     * Full screen width minus 50, returned as text; a width of 400 gives "350".
     */
    public String getPopupWidth() {

        DeviceManager manager = DeviceManagerFactory.getDeviceManager();
        return Integer.toString(manager.getScreenWidth() - 50);

    }

    public void setIsTablet(boolean isTablet) {
        this.isTablet = isTablet;
    }


    /**
     * A diagonal of 6.0 or more counts as a tablet: 5.5 gives false and 7.9 gives true.
     */
    public static boolean getIsTablet() {

        DeviceManager manager = DeviceManagerFactory.getDeviceManager();
        double screenSize = manager.getScreenDiagonalSize();
        return (screenSize >= 6.0);


    }

    public static double getDeviceDiagonalSize() {

        DeviceManager manager = DeviceManagerFactory.getDeviceManager();
        double screenSize = manager.getScreenDiagonalSize();
        return (screenSize);


    }

    public static int getDeviceScreenHeight() {

        DeviceManager manager = DeviceManagerFactory.getDeviceManager();
        int screenHeight = manager.getAvailableScreenHeight();
        return (screenHeight);

    }

    public static int getDeviceScreenWidth() {

        DeviceManager manager = DeviceManagerFactory.getDeviceManager();
        int screenWidth = manager.getAvailableScreenWidth();
        return (screenWidth);

    }

    /**
     * Smaller of the available width and height; 768 by 1024 gives 768. When the two are equal,
     * height is returned, which is the same value.
     */
    public static int getDeviceMinScreen() {

        DeviceManager manager = DeviceManagerFactory.getDeviceManager();
        int screenWidth = manager.getAvailableScreenWidth();
        int screenHeight = manager.getAvailableScreenHeight();
        if (screenWidth < screenHeight)
            return screenWidth;

        return (screenHeight);

    }

    /**
     * Larger of the available width and height; 768 by 1024 gives 1024.
     */
    public static int getDeviceMaxScreen() {

        DeviceManager manager = DeviceManagerFactory.getDeviceManager();
        int screenWidth = manager.getAvailableScreenWidth();
        int screenHeight = manager.getAvailableScreenHeight();
        if (screenWidth > screenHeight)
            return screenWidth;

        return (screenHeight);

    }

    public void setIsOrientationLandscape(boolean isOrientationLandscape) {
        this.isOrientationLandscape = isOrientationLandscape;
    }

    /**
     * Computed on each call from the full screen width and height; the field set by
     * setIsOrientationLandscape is not read. A square screen reports false.
     */
    public boolean getIsOrientationLandscape() {

        DeviceManager manager = DeviceManagerFactory.getDeviceManager();
        if (manager.getScreenWidth() > manager.getScreenHeight()) {
            return true;
        }
        return false;


    }


    /**
     * Matches "android" anywhere in the lower-cased OS name, so "Android" and names with extra
     * text both give true.
     */
    public boolean getIsAndroid() {

        DeviceManager manager = DeviceManagerFactory.getDeviceManager();
        String os = manager.getOs().toLowerCase();
        if (os.indexOf("android") >= 0) {
            return true;
        }
        return false;

    }
    /**
     * Instance version of the scope writer: it resolves the expression as a String value and sets
     * it in the current EL context.
     */
    public void setELExpressionStringValue(String elexp, String value) {
        ValueExpression veGaugeValue = null;
        veGaugeValue =
AdfmfJavaUtilities.getValueExpression(elexp, String.class);
        ELContext context = AdfmfJavaUtilities.getELContext();
        veGaugeValue.setValue(context, value);
    }


    /**
     * Toggles the springboard using applicationScope.renderSB as its memory. "false" or "" shows
     * it and stores "true"; "true" hides it and stores "false"; any other text changes nothing.
     */
    public void showSB(ActionEvent actionEvent) {

        String currentVal =
ScopeEvaluator.getVEValue("#{applicationScope.renderSB}").toString();
        if (currentVal == null) {
            AdfmfContainerUtilities.showSpringboard();
ScopeEvaluator.setELExpressionStringValue("#{applicationScope.renderSB}",
                                                      "true");
        }
        if (currentVal != null) {
            if (currentVal.equals("false") || currentVal.equals("")) {
                AdfmfContainerUtilities.showSpringboard();
ScopeEvaluator.setELExpressionStringValue("#{applicationScope.renderSB}",
                                                          "true");

            }
            if (currentVal.equals("true")) {
                AdfmfContainerUtilities.hideSpringboard();
ScopeEvaluator.setELExpressionStringValue("#{applicationScope.renderSB}",
                                                          "false");

            }
        }

    }

    public void showNavigator(ActionEvent actionEvent) {

        AdfmfContainerUtilities.showSpringboard();

    }

    public void hideNavigator(ActionEvent actionEvent) {
        AdfmfContainerUtilities.hideSpringboard();

    }

    /**
     * Goes to the feature that is already current, through ApplicationFeatures rather than the
     * container utilities.
     */
    public void gotoFeaturegeneric(ActionEvent actionEvent) {
        String featureId = FeatureContext.getCurrentFeatureId();
              ApplicationFeatures.getInstance().gotoFeature(featureId);
    }

    /**
     * Maps null to "" and returns any other string unchanged.
     */
    public String getAsString(String str) {
        if (str == null)
            return "";
        return str;
    }

    /**
     * Returns the outcome "Master" whatever the routing state.
     */
    public String UrlRouterParser() {
        return "Master";
    }

    /**
     * Hides the sliding window whose id is in applicationScope.headerWindowId on a new thread, so
     * the caller does not wait. A null id does nothing.
     */
    public static void hideAnalyticsHeader() {
        new Thread(new Runnable(){
            public void run() {
                try {
                    ValueExpression ve =
                        AdfmfJavaUtilities.getValueExpression("#{applicationScope.headerWindowId}",
                                                              Object.class);
                    Object obj = ve.getValue(AdfmfJavaUtilities.getELContext());
                    if (null != obj) {
                        AdfmfSlidingWindowUtilities.hide((String)obj);
                    }
                } catch (Exception e) {
                    // getClass() here is the anonymous Runnable's class, so that name is what the
                    // SEVERE record carries.
                    Logger.getLogger("oracle.adfmf.application").logp(Level.SEVERE,
                                                                      getClass().getName(),
                                                                      "hideAnalyticsHeader",
                                                                      e.getMessage());
                }
            }
    }).start();
    }

    /**
     * Runs only when applicationScope.urlRouting is "true". It copies applicationScope.rowKey into
     * both pageFlowScope.key and viewScope.key, then sets the flag to "false", so a second call
     * leaves the keys alone until routing is enabled again.
     */
    public void SetKey() {
        String isRoutingEnable = ScopeEvaluator.getVEValue(URL_ROUTER_ENABLED_EXPRESSION).toString();
        if ("true".equals(isRoutingEnable)) {
            Object key = ScopeEvaluator.getVEValue("#{applicationScope.rowKey}");
            ScopeEvaluator.setELExpressionObjectValue("#{pageFlowScope.key}",
                    key);
            ScopeEvaluator.setELExpressionObjectValue("#{viewScope.key}",
                    key);
            ScopeEvaluator.setELExpressionStringValue(URL_ROUTER_ENABLED_EXPRESSION,
                    "false");
        }
    }

    /**
     * Any value change triggers the "ParentAction" navigation outcome through the container's
     * doNavigation function; the new value itself is not used.
     */
    public void relatedChangeNavigate(ValueChangeEvent valueChangeEvent) {
        String outcome = "ParentAction";
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureName(),
                "adf.mf.api.amx.doNavigation", new Object[]{outcome});
    }

    /**
     * The conversation id comes from viewScope.rowId and is appended as text, so a null rowId
     * yields the word null in the URL.
     */
    public String getOSNUrl() {
        String convRowId = (String) ScopeEvaluator.getVEValue("#{viewScope.rowId}");
        String serverUuidHash =
            (String) ScopeEvaluator.getVEValue("#{viewScope.serverUuidHash}");
        String userId =
            (String) ScopeEvaluator.getVEValue("#{viewScope.loggedInUserId}");
        return "osn://?action=openConversation&conversationId=" + convRowId;
    }

    /**
     * A case-insensitive match of pageFlowScope.osnAction picks the message. "SHARE" and "JOIN"
     * use their translated strings and fall back to built-in English when the translation is
     * empty. Any other value, or null, returns "". The two parameters do not affect the result.
     */
    public String getShareJoinText(String objectType, String objectId) {
        String osnAction = (String) ScopeEvaluator.getVEValue("#{pageFlowScope.osnAction}");
        String statement = "";

        if ("SHARE".equalsIgnoreCase(osnAction)) {
            statement = Utility.getTranslatedString("ObjectNotInOSN");
            if (statement.isEmpty()) {
                statement = "This object is not shared in Oracle Social Network yet";
            }
        } else if ("JOIN".equalsIgnoreCase(osnAction)) {
            statement = Utility.getTranslatedString("NotJoinedConversations");
            if (statement.isEmpty()) {
                statement = "You have not Joined this conversation yet";
            }
        }
        return statement;
    }

    /**
     * Runs the showShareOrJoin binding with the type and id, discards its String result and
     * swallows any exception.
     */
    public void test(String objectType, String objectId) {
        try {
            ELContext context = AdfmfJavaUtilities.getELContext();

            MethodExpression shareOrJoin =
                AdfmfJavaUtilities.getMethodExpression("#{bindings.showShareOrJoin.execute}", String.class,
                                                       new Class[] { String.class, String.class });
            String s = (String)shareOrJoin.invoke(context,
                    new Object[] { objectType, objectId });
        } catch (Exception e) {
        }
    }
  /**
   * Clears UserSettings and the loaded flag and logs out, like RouteGeneric's Logout branch. It
   * does not update UserPref, hide the springboard or exit the app, and it returns the outcome
   * "success".
   */
  public String loggOutCurrentUser() {

            // Erase credentials
         Map dummy = new HashMap();
         ValueExpression mapVex =
        AdfmfJavaUtilities.getValueExpression("#{applicationScope.UserSettings}",
                                               Object.class);
        mapVex.setValue(AdfmfJavaUtilities.getELContext(), dummy);
ScopeEvaluator.setELExpressionStringValue("#{applicationScope.isUserSettingsRestLoaded}",
                                                      "false");
        AdfmfJavaUtilities.logout();
        return "success";
    }
  
    public void toggleSB(ActionEvent actionEvent) {
    }

    /**
     * Resets the springboard feature before toggling it. If its id cannot be read, the failure is
     * only logged and the toggle still happens.
     */
    public void toggleNavigator(ActionEvent actionEvent) {
        try {
            String springboardFeature =
                AdfmfContainerUtilities.getApplicationInformation().getSpringboardFeature();
            AdfmfContainerUtilities.resetFeature(springboardFeature);
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Unable to fig. out springboard feature");
            }
        }
        AdfmfContainerUtilities.toggleSpringboard();
    }

    /**
     * Wraps the typed name as a SQL LIKE fragment with a trailing wildcard: "Call" becomes " LIKE
     * Call% ", stored in pageFlowScope.activityNameSearch.
     */
    public void activityNameChange(ValueChangeEvent valueChangeEvent) {
        String activityName = (String)valueChangeEvent.getNewValue();
        activityName = " LIKE ".concat(activityName).concat("% ");
AdfmfJavaUtilities.setELValue("#{pageFlowScope.activityNameSearch}",
                                      activityName);
    }


    /**
     * Builds a people-search URL from the first and last names in pageFlowScope. The first name is
     * appended when non-empty, then "+" and the last name when that is non-empty. "Ann" and "Lee"
     * give keywords=Ann+Lee; an empty first name gives keywords=+Lee. Both names must be non-null
     * or equals throws.
     */
    public void NavigateToLinkedInInBrowser(ActionEvent actionEvent) {
        String firstName =
(String)ScopeEvaluator.getVEValue("#{pageFlowScope.linkedInFirstName}");
        String lastName =
(String)ScopeEvaluator.getVEValue("#{pageFlowScope.linkedInLastName}");
        String linkedInUrl = "https://www.linkedin.com/vsearch/f?type=all&keywords=";
        if (!firstName.equals("")) {
            linkedInUrl = linkedInUrl + firstName;
        }
        if (!lastName.equals("")) {
            linkedInUrl = linkedInUrl + "" + "+" + lastName;
        }
ScopeEvaluator.setELExpressionObjectValue("#{pageFlowScope.linkednInUrl}",
                                                  linkedInUrl);
// The URL, the current feature id and the display name go into application scope so they are
// readable from the AnalyticsReport feature and for returning afterwards.
ScopeEvaluator.setELExpressionObjectValue("#{applicationScope.remoteURL}",
                                                  linkedInUrl);
ScopeEvaluator.setELExpressionObjectValue("#{applicationScope.remoteURL_back_featureid}",
                                                  AdfmfJavaUtilities.getFeatureId());
ScopeEvaluator.setELExpressionObjectValue("#{applicationScope.remoteName}",
                                                  firstName + " " + lastName);
        // AnalyticsReport is reset before navigation, so the feature is restarted rather than
        // resumed on its previous page.
        AdfmfContainerUtilities.resetFeature("AnalyticsReport");
        AdfmfJavaUtilities.updateApplicationInformation(false);
        AdfmfContainerUtilities.gotoFeature("AnalyticsReport");
    }

    /**
     * Prefixes the number with "tel:", so "555" becomes "tel:555", and opens it through openExtFn.
     * An empty number does nothing.
     */
    public void CallTelephone(ActionEvent actionEvent) {
        String callNumber =
            (String) ScopeEvaluator.getVEValue("#{pageFlowScope.contactPhone}");
        if (!callNumber.equals("")) {
            callNumber = "tel:" + callNumber;
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "openExtFn",
                                                                      new Object[] {
                                                                      callNumber });
        }
    }

    /**
     * Passes a fixed CardDAV endpoint to the container's "carddav" function and returns null, so
     * no navigation outcome fires.
     */
    public String executeCarddav() {
String endPoint =
            "https://crm-server.example:10616/crmCommon/carddav";
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "carddav",
                                                                  new Object[] { endPoint });
        return null;
    }

    public void footerMoreButtonAction(ActionEvent actionEvent) {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(FeatureContext.getCurrentFeatureId(),
                                                                  "footerMoreButtonClick",
                                                                  new Object[] { });
    }

    /**
     * Sends the CalDAV endpoint to the same "carddav" container function that executeCarddav uses,
     * and returns null.
     */
    public String executeCaldav() {
        String endPoint =

            "https://crm-server.example:10616/crmCommon/caldav";
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "carddav",
                                                                  new Object[] { endPoint });
        return null;
    }
    /**
     * Copies pageFlowScope.NoteTxt into the NoteTxt binding as bytes in the platform default
     * charset. An empty note returns without writing, so the binding keeps its old value;
     * whitespace-only text such as "  " is written as the bytes of " ".
     */
    public void encodeNoteText(ActionEvent actionEvent) {
        String noteTextEl="#{bindings.NoteTxt.inputValue}";
               ValueExpression ve1=AdfmfJavaUtilities.getValueExpression(noteTextEl, byte[].class);
               ELContext context=AdfmfJavaUtilities.getELContext();
        
        byte[] encodedValue= null;
        noteTextEl="#{pageFlowScope.NoteTxt}";
        String decodedValue =ScopeEvaluator.getVEValue(noteTextEl).toString();
               if(decodedValue ==null || "".equals(decodedValue) )
                   return;
               // blank text is stored as a single space
               if(decodedValue !=null &&   decodedValue !=null && !decodedValue.trim().equals("")) {
                   encodedValue = decodedValue.getBytes();
               }
               else
                   encodedValue = " ".getBytes();
               ve1.setValue(context, encodedValue);
    }
    /**
     * Reverse of encodeNoteText: the binding's bytes are decoded with the default charset into
     * pageFlowScope.NoteTxt. A null value, or a NullPointerException while reading, stores "".
     */
    public void decodeNoteText(ActionEvent actionEvent) {
        String noteTextEl="#{bindings.NoteTxt.inputValue}";
               ValueExpression ve1=AdfmfJavaUtilities.getValueExpression(noteTextEl, byte[].class);
               ELContext context=AdfmfJavaUtilities.getELContext();
             
               Object val = null;
               try {
                   val=ve1.getValue(context);
               } catch (NullPointerException e) {
                   
               }
               String encodedValue ="";
               if(val !=null)
                encodedValue =new String((byte[]) val);
               noteTextEl="#{pageFlowScope.NoteTxt}";
               ScopeEvaluator.setELExpressionStringValue(noteTextEl, encodedValue);
    }
    
    /**
     * Splits on commas and keeps empty pieces: "a,,b," gives ["a", "", "b", ""], "abc" gives
     * ["abc"], and null or all-blank input gives an empty list.
     */
    private List split(String encodedValue) {
        List decodedStrList = new ArrayList();
        if(encodedValue ==null || encodedValue.trim().equals(""))
        return decodedStrList;
        StringBuffer sb =new StringBuffer(encodedValue);
        int index =sb.indexOf(",");
        int start =0;
        if(index ==-1){
            decodedStrList.add(encodedValue);
        }
        else{
            boolean addLast =false;
            while(index != -1) {
                String nstr =encodedValue.substring(start, index);    
                decodedStrList.add(nstr);
                start =index+1;
                index =sb.indexOf(",",start);
                addLast =true;
            }
            if(addLast) {
                // After the loop, the text past the last comma is added as the final piece, empty
                // when the input ends with a comma.
                int lastIndex = sb.lastIndexOf(",") +1;
                String nstr =encodedValue.substring(lastIndex);    
                decodedStrList.add(nstr);
            }
        }
        
        return decodedStrList;
    }    

    /**
     * Runs the shareOrJoin binding with no arguments, then re-executes initialSearchQuery in the
     * same EL context.
     */
    public void invokeShareOrJoin(ActionEvent actionEvent) {
        String parentId =
            (String)ScopeEvaluator.getVEValue("#{pageFlowScope.parentId}");
        String parentType =
            (String)ScopeEvaluator.getVEValue("#{pageFlowScope.parentObject}");
    
MethodExpression shareOrJoin = AdfmfJavaUtilities.getMethodExpression("#{bindings.shareOrJoin.execute}", null,
                                                                   new Class[] {  });
        shareOrJoin.invoke(AdfmfJavaUtilities.getELContext(), null);
        //Reload the search query again
        MethodExpression reload = AdfmfJavaUtilities.getMethodExpression("#{bindings.initialSearchQuery.execute}",
                                                                   null,
                                                                   new Class[] {  });
        reload.invoke(AdfmfJavaUtilities.getELContext(), null);

    }

    /**
     * The steps must run in this order. The row is created first, then the conversation id and
     * text are set, then the date, and the commit comes last. A post that fails leaves the draft
     * in place to be posted again.
     */
    public void postOSNMessage(ActionEvent actionEvent) {
        // setMsg empties osnMessage before the commit, so this copy is what the catch block puts
        // back when any step throws.
        String draft = getOsnMessage();
        try{
        ELContext context = AdfmfJavaUtilities.getELContext();
        createMsgRow(context);
        setMsgConvId(context);
        setMsg(context);
        setMsgModifiedDate(context);
        commitMsgRow(context);
        } catch(Exception e) {
            setOsnMessage(draft);
        }
    }

    /**
     * Commit is the last step, so a failure in any earlier setter leaves the created row
     * uncommitted.
     */
    private void commitMsgRow(ELContext context) {
         AdfmfJavaUtilities.getMethodExpression("#{bindings.Commit.execute}", null,
                                                                       new Class[] {  }).invoke(context, null);
    }

    /**
     * Writes the current time in a fixed English pattern: abbreviated month, two-digit day, comma,
     * four-digit year, 12-hour hour, minutes and AM/PM.
     */
    private void setMsgModifiedDate(ELContext context) {
        ValueExpression _attrExpression =
            AdfmfJavaUtilities.getValueExpression("#{bindings.ModifiedDate.inputValue}",
                                                  String.class);
        _attrExpression.setValue(context, new SimpleDateFormat("MMM dd, yyyy h:mm a", Locale.ENGLISH).format(new Date()));
    }

    /**
     * Moves the draft into the row's Message attribute and then clears the draft field.
     */
    private void setMsg(ELContext context) {
        ValueExpression _attrExpression =
            AdfmfJavaUtilities.getValueExpression("#{bindings.Message.inputValue}",
                                                  String.class);
        _attrExpression.setValue(context, getOsnMessage());
        setOsnMessage("");
    }

    /**
     * Overwrites the new row's ConversationId with osnMessageParentId.
     */
    private void setMsgConvId(ELContext context) {
        ValueExpression _attrExpression =
            AdfmfJavaUtilities.getValueExpression("#{bindings.ConversationId.inputValue}",
                                                  String.class);
        Object o = _attrExpression.getValue(context);
        _attrExpression.setValue(context, getOsnMessageParentId());
    }

    /**
     * Adds the new row that the following setters fill in.
     */
    private void createMsgRow(ELContext context) {
        AdfmfJavaUtilities.getMethodExpression("#{bindings.Create.execute}", null,
                                               new Class[] {  }).invoke(context, null);
    }

    public void setOsnMessage(String osnMessage) {
        this.osnMessage = osnMessage;
    }

    public String getOsnMessage() {
        return osnMessage;
    }

    public void setOsnMessageParentId(String osnMessageParentId) {
        this.osnMessageParentId = osnMessageParentId;
    }

    public String getOsnMessageParentId() {
        return osnMessageParentId;
    }

    /**
     * Reads the contact phone and email, then calls contactActions in the Contact feature with no
     * arguments.
     */
    public void contactTapAndHold(ActionEvent actionEvent) {
        String phoneNum =
            ScopeEvaluator.getVEValue("#{pageFlowScope.contactPhone}").toString();
        String mailId =
            ScopeEvaluator.getVEValue("#{pageFlowScope.contactMasterEmail}").toString();
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction("Contact",
                                                                  "contactActions",
                                                                  new Object[] { });
    }

    /**
     * Opens pageFlowScope.rssUrl through openExtFn and returns null, so the page does not
     * navigate.
     */
    public String rssBrowser() {
        String url =
ScopeEvaluator.getVEValue("#{pageFlowScope.rssUrl}").toString();
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "openExtFn",
                                                                  new Object[] {
                                                                  url });
        return null;
    }

    /**
     * Opens the device mail composer with only the recipient filled; subject, body and the other
     * fields are empty strings.
     */
    public void sendContactEmail(ActionEvent actionEvent) {
        String emailId =
            ScopeEvaluator.getVEValue("#{pageFlowScope.contactMasterEmail}").toString();
        DeviceManagerFactory.getDeviceManager().sendEmail(emailId, "", "", "",
                                                          "", "", "");
    }

    /**
     * Sets eight interaction-logging keys to "", including interactionAttrMap, which
     * logInteraction later replaces with a map.
     */
    public void initializeInteractionLogging() {
ScopeEvaluator.setELExpressionObjectValue("#{applicationScope.ilOpty}",
                                                  "");
ScopeEvaluator.setELExpressionObjectValue("#{applicationScope.ilAccount}",
                                                  "");
ScopeEvaluator.setELExpressionObjectValue("#{applicationScope.ilLead}",
                                                  "");
ScopeEvaluator.setELExpressionObjectValue("#{applicationScope.ilContact}",
                                                  "");
ScopeEvaluator.setELExpressionObjectValue("#{applicationScope.ilContactId}",
                                                  "");
ScopeEvaluator.setELExpressionObjectValue("#{applicationScope.interactionAttrMap}",
                                                  "");
ScopeEvaluator.setELExpressionObjectValue("#{pageFlowScope.currentChild}",
                                                  "");
ScopeEvaluator.setELExpressionObjectValue("#{applicationScope.ilType}",
                                                  "");
    }

    /**
     * Resets the InteractionLogger feature; the payload argument is not used.
     */
    public void logPendingInteraction(String payload) {
        AdfmfContainerUtilities.resetFeature("InteractionLogger");
    }

    /**
     * Gathers contact, account, opportunity and lead ids and names for the current feature, stores
     * them in applicationScope.interactionAttrMap, records the feature in oldFeatureId and calls
     * logInteraction in the container. It returns "fail" when there is no feature id. It returns
     * "success" without logging when the feature is not Contact, Opportunity, Lead, Account or
     * Household.
     */
    public String logInteraction() {

        String contactId = "";
        String contactName = "";
        String optyId = "";
        String optyName = "";
        String accountId = "";
        String accountName = "";
        String leadId = "";
        String leadName = "";
        String parentId = "";
        String parentName = "";
        HashMap interactionAttributes = new HashMap();
        String feature = AdfmfJavaUtilities.getFeatureId();
        if (feature == null)
            return "fail";

         // A non-empty currentChild means the page is a child of a parent record, so the parent's
         // id and display name are read for use below.
         String currentChild =
ScopeEvaluator.getVEValue("#{pageFlowScope.currentChild}").toString();
        if (currentChild != null && currentChild != "") {
parentId = ScopeEvaluator.getVEValue("#{pageFlowScope.parentId}").toString();
            parentName =
ScopeEvaluator.getVEValue("#{pageFlowScope.parentDisplayName}").toString();
        }

        if (!Arrays.asList("Contact", "Opportunity", "Lead", "Account",
                           "Household").contains(feature)) {
            return "success";
        }

        // A contact child of a parent record. For Opportunity, the parent fills the opportunity
        // fields and the account comes from OpportunityCustomer*; Lead is handled the same way;
        // other features treat the parent as the account. The contact itself always comes from the
        // ContactName and PartyId bindings. For example, feature "Opportunity" with currentChild
        // "OpportunityContactChild" sets optyId to parentId.
        if (currentChild != null && currentChild.endsWith("ContactChild")) {
            if (feature.equalsIgnoreCase("Opportunity")) {
                optyId = parentId;
                optyName = parentName;
accountName = ScopeEvaluator.getVEValue("#{pageFlowScope.OpportunityCustomerName}").toString();
accountId = ScopeEvaluator.getVEValue("#{pageFlowScope.OpportunityCustomerId}").toString();
            } else if (feature.equalsIgnoreCase("Lead")) {
                leadId = parentId;
                leadName = parentName;
accountName = ScopeEvaluator.getVEValue("#{pageFlowScope.LeadCustomerName}").toString();
accountId =ScopeEvaluator.getVEValue("#{pageFlowScope.LeadCustomerId}").toString();
            } else {
                accountId = parentId;
                accountName = parentName;
            }
            contactName =
ScopeEvaluator.getVEValue("#{bindings.ContactName.inputValue}").toString();
            contactId = ScopeEvaluator.getVEValue("#{bindings.PartyId.inputValue}").toString();
        } else if (feature.equalsIgnoreCase("Contact")) {
            contactName =
ScopeEvaluator.getVEValue("#{bindings.ContactName.inputValue}").toString();
            contactId = ScopeEvaluator.getVEValue("#{bindings.PartyId.inputValue}").toString();
            accountName =
ScopeEvaluator.getVEValue("#{bindings.AccountName.inputValue}").toString();
            accountId =
ScopeEvaluator.getVEValue("#{bindings.AccountPartyId.inputValue}").toString();
        } else if (feature.equalsIgnoreCase("Account") ||
                   feature.equalsIgnoreCase("Household")) {
            accountName =
ScopeEvaluator.getVEValue("#{bindings.OrganizationName.inputValue}").toString();
            accountId = ScopeEvaluator.getVEValue("#{bindings.PartyId.inputValue}").toString();
        } else if (feature.equalsIgnoreCase("Opportunity")) {
            optyName = ScopeEvaluator.getVEValue("#{bindings.Name.inputValue}").toString();
            optyId = ScopeEvaluator.getVEValue("#{bindings.OptyId.inputValue}").toString();
                  accountName = ScopeEvaluator.getVEValue("#{pageFlowScope.OpportunityCustomerName}").toString();
                  accountId = ScopeEvaluator.getVEValue("#{pageFlowScope.OpportunityCustomerId}").toString();


                } else if (feature.equalsIgnoreCase("Lead")) {
                    leadName = ScopeEvaluator.getVEValue("#{bindings.Name.inputValue}").toString();
                    leadId = ScopeEvaluator.getVEValue("#{bindings.LeadId.inputValue}").toString();
                    accountName = ScopeEvaluator.getVEValue("#{pageFlowScope.LeadCustomerName}").toString();
                    accountId = ScopeEvaluator.getVEValue("#{pageFlowScope.LeadCustomerId}").toString();
                }
            
             // Each id/name pair is added only when both values pass the null and != "" checks, so
             // a record with no account leaves out both account keys.
             if (contactName != null && contactId != null && contactName != "" && contactId != "") {
                interactionAttributes.put("contactId", contactId);
                 interactionAttributes.put("contactName", contactName);
             }
             if (accountName != null && accountId != null && accountName != "" && accountId != "") {
            interactionAttributes.put("accountName", accountName);
            interactionAttributes.put("accountId", accountId);
            }
             if ( optyName != null && optyId != null && optyName != "" && optyId != "") {
             interactionAttributes.put("optyName", optyName);
             interactionAttributes.put("optyId", optyId);
            }
             if ( leadName != null && leadId != null && leadName != "" && leadId != "") {
             interactionAttributes.put("leadName", leadName);
             interactionAttributes.put("leadId", leadId);
            }

             // ilType selects which group map from emailToGroup is attached: EMAILCONTACTS adds
             // groupContactIds as contactList, and EMAILTEAM adds groupTeamIds as resourceList.
             String emailType =
                 ScopeEvaluator.getVEValue("#{applicationScope.ilType}").toString();
             if ( emailType != null && emailType != "") {
                     if (emailType.equals("EMAILCONTACTS")) {
                     Map contactIds =
                 (HashMap)AdfmfJavaUtilities.getELValue("#{pageFlowScope.groupContactIds}");
                 if (contactIds != null)
                     interactionAttributes.put("contactList", contactIds);

             } 
             else if (emailType.equals("EMAILTEAM")) {
                 Map teamIds =
                 (HashMap)AdfmfJavaUtilities.getELValue("#{pageFlowScope.groupTeamIds}");
                 if (teamIds != null)
                     interactionAttributes.put("resourceList", teamIds);


             } }
            
            ScopeEvaluator.setELExpressionObjectValue("#{applicationScope.interactionAttrMap}",
                                                      interactionAttributes);
            // gotoOldFeature reads this id later to return here after logging.
            ScopeEvaluator.setELExpressionStringValue("#{applicationScope.oldFeatureId}",
                                                      feature);
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "logInteraction",
                                                                      new Object[] { });
        
        return "success";

    }

    /**
     * Returns to the feature that logInteraction stored, and returns null so no page outcome
     * fires.
     */
    public String gotoOldFeature() {
        String oldFeature =
ScopeEvaluator.getVEValue("#{applicationScope.oldFeatureId}").toString();
        AdfmfContainerUtilities.gotoFeature(oldFeature);
        return null;
    }

    /**
     * Walks the iterator binding named in pageFlowScope.groupIterator. It joins each row's email
     * attribute into a comma-terminated list, such as "a@x,b@x,", and maps each row's id attribute
     * to its name attribute. Names of the attributes come from pageFlowScope. Attribute values
     * pass through String.valueOf, so a null attribute becomes the text "null". Any error outside
     * a row abandons the whole method silently, without storing results.
     */
    public void emailToGroup(ActionEvent actionEvent) {

        try {
            String groupIterator =
ScopeEvaluator.getVEValue("#{pageFlowScope.groupIterator}").toString();
            String emailAttr =
ScopeEvaluator.getVEValue("#{pageFlowScope.emailAttr}").toString();
            String idAttr =
ScopeEvaluator.getVEValue("#{pageFlowScope.idAttr}").toString();
            String nameAttr =
ScopeEvaluator.getVEValue("#{pageFlowScope.nameAttr}").toString();
             ValueExpression vex =
                 AdfmfJavaUtilities.getValueExpression("#{bindings." +
groupIterator +"}", AmxIteratorBinding.class);
                
             AmxIteratorBinding iterator = (AmxIteratorBinding) vex.getValue(AdfmfJavaUtilities.getELContext()) ;


            // The inner loop runs totalRowCount times for the current range, then nextSet supplies
            // the next range and its length becomes the next count.
            BasicIterator bIter = iterator.getIterator();
            int totalRowCount = bIter.getTotalRowCount();
            StringBuffer groupEmail = new StringBuffer();
            Map groupIdNames = new HashMap();
            GenericType row;
            if (bIter.first() != null) {
  
                // This loop has no condition and ends only at the break below, when the iterator
                // has no further rows.
                for (row = (GenericType)bIter.first();;) {

                    for (int j = 0; j < totalRowCount; j++) {
                        try {
                            if (row != null) {
                                Object ro = row.getAttribute(emailAttr);
                                String emailId = String.valueOf(ro);
                                
                                Object ri = row.getAttribute(idAttr);
                                String id = String.valueOf(ri);
                                Object rn = row.getAttribute(nameAttr);
                                String name = String.valueOf(rn);
                                if (emailId != null) {
                                    groupEmail.append(emailId);
                                    groupEmail.append(',');
                }
                                if (id != null && id != "" && name != null &&
                                    name != "")
                                    groupIdNames.put(id, name);

                                // The row advances only inside the null check, and a throw in this
                                // block skips to the next count without advancing.
                                row = (GenericType)bIter.next();
                            }
                        } catch (Exception e) {

                        }

                    }
                    // set the rows for next fetch
                    totalRowCount = bIter.nextSet().length;
                    if (!bIter.hasNext()) {
                        break;
                    }


                }


            }
// The address list is stored even when no rows were read; it is then "".
ScopeEvaluator.setELExpressionStringValue("#{pageFlowScope.groupEmailAddress}",
                                                      groupEmail.toString());
            String emailType =
                ScopeEvaluator.getVEValue("#{applicationScope.ilType}").toString();
            // The same id-to-name map is stored under the key that logInteraction reads for this
            // ilType; other types store no map.
            if (emailType.equals("EMAILCONTACTS")) {
                ScopeEvaluator.setELExpressionObjectValue("#{pageFlowScope.groupContactIds}",
                                                          groupIdNames);
            } else if (emailType.equals("EMAILTEAM")) {
                ScopeEvaluator.setELExpressionObjectValue("#{pageFlowScope.groupTeamIds}",
                                                          groupIdNames);

            }

        } catch (Exception e) {
       
        }


    }

    /**
     * Calls TypeLibrary.getInstance and discards the result, so any work happens inside that call;
     * loadTypes and TypeFetchThread do the same.
     */
    public void InitializeTypeLib() {
        TypeLibrary.getInstance();
    }

    /**
     * Runnable wrapper around the same TypeLibrary.getInstance call, for running it on another
     * thread; as an inner class, each instance holds a RouterBean.
     */
    class TypeFetchThread implements Runnable {
       public TypeFetchThread() {
                  
       }
           
       public void run() {
           TypeLibrary.getInstance();
       } 
}
        

    

    /**
     * Stores the flag as given.
     */
    public static void setIsSyncEnabled(boolean synced) {

        if (synced) {
            isSyncEnabled = Boolean.parseBoolean("true");
        } else {
            isSyncEnabled = Boolean.parseBoolean("false");
        }

    }

    /**
     * Re-reads the syncEnabled system property on every call: "true" in any case gives true, and a
     * missing or other value gives false. The shared static is updated as a side effect.
     */
    public static boolean getIsSyncEnabled() {

        String arg = System.getProperty("syncEnabled");
        if (arg == null) {
            setIsSyncEnabled(false);
        } else {
            if (arg.equalsIgnoreCase("true")) {
                setIsSyncEnabled(true);
            } else {
                setIsSyncEnabled(false);
            }
        }
        return isSyncEnabled;


    }


    public void loadTypes() {
        TypeLibrary.getInstance();

    }


    /**
     * If applicationScope.urlSchemeObject names an existing feature id, matched ignoring case, the
     * app goes there using the value as written in scope. Otherwise, and also when it is null or
     * "", it goes to the configuration's default feature.
     */
    public void navigateToDefaultFeature(ActionEvent actionEvent) {
        ApplicationConfiguration applicationConfiguration =
            ApplicationConfiguration.getInstance();
        String urlSchemeFeature =
            (String)(AdfmfJavaUtilities.getELValue("#{applicationScope.urlSchemeObject}"));
        if (null != urlSchemeFeature &&
            !"".equals(urlSchemeFeature)) {
            FeatureInformation[] featureInformation =
                AdfmfContainerUtilities.getFeatures();
            for (int i = 0; i < featureInformation.length; i++) {
                FeatureInformation feature = featureInformation[i];
                String tempFeatureId = feature.getId();
                if (urlSchemeFeature.equalsIgnoreCase(tempFeatureId)) {
                    // The return stops the loop at the first match, so the default feature is not
                    // opened as well.
                    AdfmfContainerUtilities.gotoFeature(urlSchemeFeature);
                    return;
                }
            }
        }
        AdfmfContainerUtilities.gotoFeature(applicationConfiguration.getDefaultFeature());
    }
}
