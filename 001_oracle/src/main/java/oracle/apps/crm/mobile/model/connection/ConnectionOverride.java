/*
 * Points the app's named server connections at the host, port and SSL mode the user stored in
 * preferences, and moves the user on from the connection screen. updateConnectionEndPoints builds
 * every endpoint from ConnectionSettings.getConfiguredServerURL plus a fixed path. The BI and
 * incentive-compensation connections first pass through helpers that rewrite the host or port for
 * certain domain shapes and force HTTPS. proceedToLogin checks reachability, records that a host
 * is set, and resets either the configuration-download feature or the initialize feature.
 * proceedToDemoMode sets the demo flag and opens the demo feature instead.
 */
package oracle.apps.crm.mobile.model.connection;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.mobile.util.ADFMobileLogger;

/**
 * Class override the connections endpoint.
 */
public class ConnectionOverride {
    
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(ConnectionOverride.class);

    /**
     * Names of the connections whose url properties are overridden; updateConnectionEndPoints
     * pairs each with one of the path constants below.
     */
    private static final String CFG_LOGIN_CONN_NAME = "init";
    private static final String CFG_SECURED_CONFIG_SERVICE_CONN_NAME =
        "ADFMFSecuredConfigServer";
    private static final String CFG_SALESAPI_CONN_NAME = "salesApi";
    private static final String CFG_CRMCOMMONAPI_CONN_NAME = "crmCommonApi";
    private static final String CFG_SERVICEAPI_CONN_NAME = "serviceApi";
    private static final String CFG_SAVED_SEARCH_CONN_NAME = "SavedSearch";
    private static final String CFG_BIANALYTICS_CONN_NAME = "BIAnalytics";
    private static final String CFG_BIMAD_CONN_NAME = "BIMobileAppDesigner";
    private static final String CFG_BIPRESENTATIONSERVER_CONN_NAME = "BIPresentationServer";
    private static final String CFG_ICSERVER_CONN_NAME = "IncentiveCompensation";

    /**
     * The login path serves both the login and logout properties of the init connection, while the
     * ACS path goes to its accessControl property.
     */
    private static final String CFG_LOGIN_URI = "/sales/faces/ZmsMore";
    private static final String CFG_ACS_URI = "/sales/acsRest/authorization";
    private static final String CFG_SECURED_CONFIG_SERVICE_URI =
        "/crmCommon";
    private static final String CFG_SALESAPI_URI =
        "/salesApi/resources/latest";
    private static final String CFG_CRMCOMMONAPI_URI =
        "/crmCommonApi/resources/latest";
    private static final String CFG_SERVICEAPI_URI = "/serviceApi/resources/latest";
    private static final String CFG_SAVED_SEARCH_URI =
        "/salesApi/resources/latest/savedSearches";
        private static final String CFG_BIANALYTICS_URI = "/analytics";
        private static final String CFG_BIMAD_URI = "/mobile";
        private static final String CFG_BIPRESENTATIONSERVER_URI = "/analytics-ws";
        /**
         * Appended to the base from getConfiguredConnectionURLforIC rather than the plain server
         * URL, so it can end up on a different port and scheme than the sales REST endpoints.
         */
        private static final String CFG_ICSERVER_URI = "/external-IncentiveCompensationApp-IcCnTpEstimatedCompPublicService/EstimatedCompensationServiceService";

    /**
     * Method to save the connection changes to perform the override.
     * @param clearSecurityOverride whether the security overrides of the login connection are cleared first
     */
    public void updateConnectionEndPoints(boolean clearSecurityOverride) {

        String configuredHost = ConnectionSettings.getConfiguredHost();
        String configuredPort = ConnectionSettings.getConfiguredPort();
        boolean configuredSSLMode = ConnectionSettings.isSSLEnabled();

        // Three kinds of base are used: the plain server URL for login, ACS, the secured config
        // service and the REST APIs; the analytics-adjusted base for the three BI connections; and
        // the IC-adjusted base for the compensation connection.
        String loginServerURL = getConfiguredConnectionURL(CFG_LOGIN_URI);
        String acsServerURL = getConfiguredConnectionURL(CFG_ACS_URI);
        String configServiceServerURL = getConfiguredConnectionURL(CFG_SECURED_CONFIG_SERVICE_URI);
        String salesApiServerURL = getConfiguredConnectionURL(CFG_SALESAPI_URI);
        String crmCommonApiServerURL = getConfiguredConnectionURL(CFG_CRMCOMMONAPI_URI);
        String serviceApiServerURL = getConfiguredConnectionURL(CFG_SERVICEAPI_URI);
        String savedSearchApiServerURL = getConfiguredConnectionURL(CFG_SAVED_SEARCH_URI);
        String biAnalyticsServerURL = getConfiguredConnectionURLForAnalytics(CFG_BIANALYTICS_URI);
        String biMadServerURL = getConfiguredConnectionURLForAnalytics(CFG_BIMAD_URI);
        String biPresentationServerURL = getConfiguredConnectionURLForAnalytics(CFG_BIPRESENTATIONSERVER_URI);
        String icServerURL = getConfiguredConnectionURLforIC(CFG_ICSERVER_URI);
        
        Boolean useConnectionOverride =
            (Boolean)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.useConnectionOverride}");
        // Overrides are written only when a host is stored, since getConfiguredServerURL returns
        // an empty string for an empty host, and when the useConnectionOverride preference is
        // true; otherwise every connection keeps the endpoint it already has.
        if (!ConnectionSettings.getConfiguredServerURL().equals("") && useConnectionOverride) {
            // When the caller asks, the init connection's security config overrides are dropped
            // before its login, logout and accessControl URLs are replaced.
            if (clearSecurityOverride) {
                AdfmfJavaUtilities.clearSecurityConfigOverrides(CFG_LOGIN_CONN_NAME);
            }
            AdfmfJavaUtilities.overrideConnectionProperty(CFG_LOGIN_CONN_NAME,"login", "url",loginServerURL);
            AdfmfJavaUtilities.overrideConnectionProperty(CFG_LOGIN_CONN_NAME,"logout", "url",loginServerURL);
            AdfmfJavaUtilities.overrideConnectionProperty(CFG_LOGIN_CONN_NAME,"accessControl", "url",acsServerURL);

            AdfmfJavaUtilities.overrideConnectionProperty(CFG_SECURED_CONFIG_SERVICE_CONN_NAME,"urlconnection", "url",configServiceServerURL);

            AdfmfJavaUtilities.overrideConnectionProperty(CFG_SALESAPI_CONN_NAME,"restconnection", "url",salesApiServerURL);
            AdfmfJavaUtilities.overrideConnectionProperty(CFG_CRMCOMMONAPI_CONN_NAME,"restconnection", "url",crmCommonApiServerURL);
            AdfmfJavaUtilities.overrideConnectionProperty(CFG_SERVICEAPI_CONN_NAME,"restconnection", "url",serviceApiServerURL);
            AdfmfJavaUtilities.overrideConnectionProperty(CFG_SAVED_SEARCH_CONN_NAME,"restconnection", "url",savedSearchApiServerURL);

            AdfmfJavaUtilities.overrideConnectionProperty(CFG_BIANALYTICS_CONN_NAME,"restconnection", "url",biAnalyticsServerURL);
            AdfmfJavaUtilities.overrideConnectionProperty(CFG_BIMAD_CONN_NAME,"restconnection", "url",biMadServerURL);
            AdfmfJavaUtilities.overrideConnectionProperty(CFG_BIPRESENTATIONSERVER_CONN_NAME,"restconnection", "url",biPresentationServerURL);
            
            AdfmfJavaUtilities.overrideConnectionProperty(CFG_ICSERVER_CONN_NAME,"restconnection", "url", icServerURL);
            
        }

    }

    private static String getConfiguredConnectionURL(String uri) {
        String url = ConnectionSettings.getConfiguredServerURL() + uri;
        
        return ConnectionSettings.getConfiguredServerURL() + uri;
    }
    
    private static String getConfiguredConnectionURLforIC(String uri) {
        String iCServerUrl = ConnectionSettings.getConfiguredServerURL();
        
        if(iCServerUrl.matches("http[s]?://slc.+\\.internal\\.example(:[0-9]+)?")) {            
            iCServerUrl = iCServerUrl.replaceAll(":[0-9]+$", ":10612");            
        }
        // HTTPS is forced whatever the stored SSL preference says, so the port set above is paired
        // with the https scheme.
        if(iCServerUrl.startsWith("http://")) {
            iCServerUrl = iCServerUrl.replace("http://", "https://");
        }        
        return iCServerUrl + uri;
    }
    
    /**
     * The three domain rules are tried in order and at most one applies; a host that fits the
     * first pattern is never given the port rewrite, even if it also starts with "slc".
     */
    private static String getConfiguredConnectionURLForAnalytics(String uri) {
        String analyticsServerUrl = ConnectionSettings.getConfiguredServerURL();        
        // if PoD
        if(analyticsServerUrl.matches("http[s]?://.+-crm-ext\\.internal\\.example(:[0-9]+)?")) {            
            analyticsServerUrl = analyticsServerUrl.replace("crm-ext", "bi-ext");            
        }
        //if PoP
        else if(analyticsServerUrl.matches("http[s]?://slc.+\\.internal\\.example(:[0-9]+)?")) {            
            analyticsServerUrl = analyticsServerUrl.replaceAll(":[0-9]+$", ":10622");            
        }
        //if demos
        else if(analyticsServerUrl.matches("http[s]?://.+\\.demos\\.example(:[0-9]+)?") 
        || analyticsServerUrl.matches("http[s]?://.+\\.outsourcing\\.example(:[0-9]+)?")) {
            analyticsServerUrl = analyticsServerUrl.replace("crm-", "bi-");
        }         

        // Applies after all domain rules and also to hosts that matched none of them, so every BI
        // endpoint uses HTTPS.
        if(analyticsServerUrl.startsWith("http://")) {
            analyticsServerUrl = analyticsServerUrl.replace("http://", "https://");
        }        
        return analyticsServerUrl + uri;
    }
    
    /**
     * Clear the security overrides one the connection overrides are set
     */
    public static void clearSecurityOverRides() {
        // Clears only the init connection's security overrides; the REST and BI connections are
        // not touched.
        AdfmfJavaUtilities.clearSecurityConfigOverrides(CFG_LOGIN_CONN_NAME);
    }

    /**
     * Method to handle the transition from connection settings to login page.
     */
    public void proceedToLogin() {

        // When the host is set but the check fails, isHostReachable already shows the failure
        // alert, so nothing more is done here in that case.
        boolean isReachable = ConnectionSettings.isHostReachable();
        if (isReachable) {
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.isHostPopulated}",
                                          "Y");
            // The enableCustomizations preference decides which feature is reset next:
            // DownloadConfig when true, Initialize when false.
            Boolean useConfigService =
                ((Boolean)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.applicationSettings.enableCustomizations}")).booleanValue();
            if (useConfigService) {
                logger.info("++++ ZED : Going to Feature DownloadConfig");
                AdfmfContainerUtilities.resetFeature("DownloadConfig");
                
            } else {
                AdfmfContainerUtilities.resetFeature("Initialize");
                
            }
        }

        // Runs whether or not the host was reachable, so leaving the connection screen this way
        // always clears demo mode.
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.isInDemoMode}",
                                      "false");
    }
    
    /**
     * Method to handle the demo mode for showing the limited access to the user
     */
    public void proceedToDemoMode() {
        //Set flag for showing demo mode home page
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.isInDemoMode}",
                                      "true");
        // The isInDemoMode flag is set before the feature reset so the demo feature sees it as
        // true when it starts.
        AdfmfContainerUtilities.resetFeature("Demo_ZEH_Initialize");
    }
}
