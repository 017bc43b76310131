package oracle.apps.crm.vertical.cg.connection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.demo.DemoAction;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

public class ConnectionOverride {

    private final Class LOG_CLASS = this.getClass();
    private static ADFMobileLogger logger =
        ADFMobileLogger.createLogger(ConnectionOverride.class);
    private static ResourceBundle genresourceBundle =
        (XliffResourceBundle)XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");
       
    private static final String CFG_BIANALYTICS_CONN_NAME = "BIAnalytics";
    private static final String CFG_BIMAD_CONN_NAME = "BIMobileAppDesigner";
    private static final String CFG_BIPRESENTATIONSERVER_CONN_NAME = 
        "BIPresentationServer";

    private static final String CFG_BIANALYTICS_URI = "/analytics";


    private static final String CFG_BIMAD_URI = "/mobile";
    private static final String CFG_BIPRESENTATIONSERVER_URI = "/analytics-ws";
    
       
    

    /**
     * Sets the desired endpoints for BIAnalytics, BIMobileAppDesigner and BIPresentationServer.
     * @param clearSecurityOverride not used
     */
    public void updateConnectionEndPoints(boolean clearSecurityOverride) {
        final String biAnalyticsServerURL = getConfiguredConnectionURLForAnalytics(CFG_BIANALYTICS_URI);
        final String biMadServerURL = getConfiguredConnectionURLForAnalytics(CFG_BIMAD_URI);
        final String biPresentationServerURL = getConfiguredConnectionURLForAnalytics(CFG_BIPRESENTATIONSERVER_URI);
        // When no host is configured the base URL is empty, so the three URLs would be bare paths
        // like "/analytics"; the overrides are skipped and the connections keep their existing
        // endpoints.
        if (!ConnectionSettings.getConfiguredServerURL().equals("")) {
            logger.info("BIAnalytics connection overriden to url " + biAnalyticsServerURL);
            AdfmfJavaUtilities.overrideConnectionProperty(CFG_BIANALYTICS_CONN_NAME,"restconnection", "url", biAnalyticsServerURL);
            AdfmfJavaUtilities.overrideConnectionProperty(CFG_BIMAD_CONN_NAME,"restconnection", "url", biMadServerURL);
            AdfmfJavaUtilities.overrideConnectionProperty(CFG_BIPRESENTATIONSERVER_CONN_NAME,"restconnection", "url", biPresentationServerURL);
        }

    }

    /**
     * Gets the desired connection for BIAnalytics and returns the url
     * @param uri
     * @return
     */
    private static String getConfiguredConnectionURLForAnalytics(String uri) {

        String analyticsServerUrl = ConnectionSettings.getConfiguredServerURL();

        // Determine the analytics server URL based on whether it matches common patterns
            // If the URL is an internal "crm-ext" host, switch to the matching "bi-ext" host
            if (analyticsServerUrl.matches("http[s]?://.+-crm-ext\\.us\\.oracle\\.com(:[0-9]+)?")) {
                // Every occurrence of "crm-ext" is replaced, not only the one in the host suffix.
                analyticsServerUrl = analyticsServerUrl.replace("crm-ext", "bi-ext");
            } else if (analyticsServerUrl.matches("http[s]?://slc.+\\.us\\.oracle\\.com(:[0-9]+)?")) {
                analyticsServerUrl = analyticsServerUrl.replaceAll(":[0-9]+$", ":10622");
            // If the URL is a demo or outsourcing host, switch "crm-" to "bi-"
            } else if (analyticsServerUrl.matches("http[s]?://.+\\.oracledemos\\.com(:[0-9]+)?") ||
                       analyticsServerUrl.matches("http[s]?://.+\\.oracleoutsourcing\\.com(:[0-9]+)?")) {
                // Every "crm-" in the URL is replaced, so a host like "crm-a.oracledemos.com"
                // becomes "bi-a.oracledemos.com".
                analyticsServerUrl = analyticsServerUrl.replace("crm-", "bi-");
            }

            // If we are using "http", then switch to SSL.
            if (analyticsServerUrl.startsWith("http://")) {
                analyticsServerUrl = analyticsServerUrl.replace("http://", "https://");
            }
     

        return (analyticsServerUrl + uri);
    }
    
    public void proceedToDemoMode()
    {
        String LOG_METHOD = "navigateToDemoMode() From Login Page";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
            
            // Demo data is cleaned up before the demo flags are set and the Demo_Initialize
            // feature is reset.
            DemoAction.getInstance().cleanup();
            
         
            Utility.demoModeChanged();
             
            // The route status is saved before it is overwritten with INPROGRESS, so it can be
            // restored after demo mode; null is stored as an empty string.
            String origRouteStatus =
                (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteStatus}");
            if (null == origRouteStatus)
                origRouteStatus = "";
            AdfmfJavaUtilities.setELValue("#{applicationScope.OrigDownloadedRouteStatus}", origRouteStatus);
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteStatus}","INPROGRESS");
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.isInDemoMode}","true");
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isShowDemoIntroEnabled}",
            													"false");  
            AdfmfContainerUtilities.resetFeature("Demo_Initialize");
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        
    }

    /**
     * To get translated text from xliff resource bundle,
     * replacing each placeholder {i} with the i-th value
     * @param key
     * @param values
     * @return String
     */
    public static String getTranslatedString(String key, ArrayList<String> values)   {
        String LOG_METHOD = "getTranslatedString()";       
        // getString throws MissingResourceException for an unknown key.
        String resourceBundleStr = genresourceBundle.getString(key);
        
        // Placeholders are replaced in index order; a value that itself contains "{n}" for a later
        // index is substituted again.
        for(int i = 0;i<values.size();i++)
        {
            String replaceStr = "{"+i+"}";
            resourceBundleStr = resourceBundleStr.replace(replaceStr, values.get(i));
        }
        
        return resourceBundleStr; 
    }
    
    public static String getTranslatedString(String key)   {
        return genresourceBundle.getString(key); 
    }
    
    /**
     * To return translated text from ConsumerGoodsMobileGenBundle
     * @return HashMap<String,String> messageBundles
     */
    public static HashMap<String,String> getTranslatedText()   {
        String LOG_METHOD = "getTranslatedText()";       
        //Get the list of message bundle to be translated in comma separated format 
        String[] messageBundleIds = "Header.CXRetailExecution,OLabel.UserName5,OLabel.Password6,Action.SignIn2,Header.Demo.DemoMode,OLabel.RememberUserName,OLabel.RememberPassword1".split(",");
        
        //HashMap to store translated message bundle
        HashMap<String,String> translatedStrings = new HashMap<String, String>();
        
        // For each messageBundleId passed get string from ConsumerGoodsMobileGenBundle
        // If any exception then set into HashMap 'not_available' and log exception
        for (String messageBundleId : messageBundleIds){ 
           // A failed key is mapped to "not_available", so the result always holds all seven ids.
           try{
                translatedStrings.put(messageBundleId,getTranslatedString(messageBundleId)); 
            }
            catch(Exception e){
                translatedStrings.put(messageBundleId,"not_available");
                CommonLoggingUtils.logSevere(ConnectionOverride.class, LOG_METHOD,"Failed to translate message bundle id " + messageBundleId + " Error :: "+ e.getMessage());
                CommonLoggingUtils.logException(ConnectionOverride.class, LOG_METHOD, e);
           } 
        }
        return translatedStrings;
    }
    
    

}
