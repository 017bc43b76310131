/*
 * Holds the app's server settings: fixed connection names, server-relative REST paths and full
 * default resource URLs, plus the host and port read from application scope. gotoLogin copies host
 * and port into shared static fields, tests them with a TCP connection, and then either reloads
 * the Springboard feature or throws an AdfException with a localized message. getConfiguredURL
 * joins scheme, host, port and path into one URL and fills in a default port when none is given.
 * shouldConfigure reads a flag from a local data source, sets it back to "no", and uses the old
 * value to decide whether to reload the Springboard.
 */
package oracle.apps.mobile.model;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;

import javax.el.ValueExpression;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.exception.AdfException;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

public class ConfigService {

    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(ConfigService.class);

    /**
     * Connection names, one constant per feature area. The string values are what count, not the
     * constant names, so their exact spelling and casing (for example "init" and
     * "analytics_drilldown") must be kept.
     */
    private static String CFG_LOGIN_CONN_NAME = "init";
    private static String CFG_OPPTIES_CONN_NAME = "Opportunity";
    private static String CFG_LEADS_CONN_NAME = "Lead";
    private static String CFG_HOUSEHOLDS_CONN_NAME = "Household";
    private static String CFG_AROUNDMECONTACT_CONN_NAME = "AroundMeContact";
    private static String CFG_AROUNDMECUSTOMER_CONN_NAME = "AroundMeCustomer";
    private static String CFG_AROUNDMELEAD_CONN_NAME = "AroundMeLead";
    private static String CFG_AROUNDMEOPPORTIUNITY_CONN_NAME = "AroundMeOpportunity";
    private static String CFG_CONTACT_CONN_NAME = "Contact";
    private static String CFG_FORECAST_CONN_NAME = "Forecast";
    private static String CFG_INFOLET_CONN_NAME = "Infolet";
    private static String CFG_NEWSFEED_CONN_NAME = "NewsFeed";
    private static String CFG_QUOTE_CONN_NAME = "Quote";
    private static String CFG_SAVEDSEARCH_CONN_NAME = "SavedSearch";
    private static String CFG_LOOKUPS_CONN_NAME = "Lookups";
    private static String CFG_DESCRIBESERVER_CONN_NAME = "DescribeServer";
    private static String CFG_OAM_HTTP_CONN_NAME = "OAM_HTTP";
    private static String CFG_OAM_HTTPS_CONN_NAME = "OAM_HTTPS";
    private static String CFG_ACCOUNT_CONN_NAME = "Account";
    private static String CFG_ACCOUNTCUSTOM_CONN_NAME = "AccountCustom";
    private static String CFG_ANALYTICS_DRILLDOWN_CONN_NAME = "analytics_drilldown";
    private static String CFG_ACTIVITIES_CONN_NAME = "Activities";
    private static String CFG_ATTACHMENTS_CONN_NAME = "Attachments";
    private static String CFG_ATTACHMENTSCUSTOM_CONN_NAME = "AttachmentsCustom";
    private static String CFG_CURRENCY_CONN_NAME = "Currency";
    private static String CFG_PRODUCTGROUPS_CONN_NAME = "ProductGroup";
    private static String CFG_PRODUCTITEMS_CONN_NAME = "Product";
    private static String CFG_RESOURCES_CONN_NAME = "Resources";
    private static String CFG_ACCESSCONTROL_CONN_NAME = "AccessControl";
    private static String CFG_USER_SETTINGS_CONN_NAME = "UserSettings";
    private static String CFG_SALESRESOURCE_CONN_NAME = "SalesResource";
    private static String CFG_SOURCECODES_CONN_NAME = "SourceCode";
    private static String CFG_COMPETITOR_CONN_NAME = "Competitor";
    private static String CFG_PARTNER_CONN_NAME = "Partner";
    private static String CFG_HOUSEHOLDCUSTOM_CONN_NAME = "HouseholdCustom";
    private static String CFG_CONVERSATIONS_CONN_NAME = "Conversations";
    private static String CFG_LEADSCUSTOM_CONN_NAME = "LeadCustom";
    private static String CFG_CALDAVCARDDAV_CONN_NAME = "CalDavCardDav";

    /**
     * Paths relative to the server root, with no scheme or host, in the form getConfiguredURL
     * appends after host and port. Most end in /describe; a few, such as the lead custom, lookups,
     * account custom, user settings, attachments custom and household custom paths, stop at the
     * collection itself.
     */
    private static String CFG_LOGIN_URI = "/sales/faces/ZmsMore";
    private static String CFG_OPPTIES_URI = "/salesApi/resources/latest/opportunities/describe";
    private static String CFG_LEAD_URI = "/salesApi/resources/latest/leads/describe";
    private static String CFG_LEADCUSTOM_URI = "/salesApi/resources/latest/leads";
    private static String CFG_NEWSFEEDS_URI = "/salesApi/resources/latest/newsFeeds/describe";
    private static String CFG_SAVEDSEARCHES_URI = "/salesApi/resources/latest/savedSearches/describe";
    private static String CFG_LOOKUPS_URI = "/salesApi/resources/latest/lookups";
    private static String CFG_ACCOUNTS_URI = "/crmCommonApi/resources/latest/accounts/describe";
    private static String CFG_ACCOUNTSCUSTOM_URI = "/crmCommonApi/resources/latest/accounts";
    private static String CFG_ACTIVITIES_URI = "/salesApi/resources/latest/activities/describe";
    private static String CFG_AROUNDMECONTACTS_URI = "/salesApi/resources/latest/nearbyContacts/describe";
    private static String CFG_AROUNDMECUSTOMER_URI = "/salesApi/resources/latest/nearbyCustomers/describe";
    private static String CFG_AROUNDMELEAD_URI = "/salesApi/resources/latest/nearbyLeads/describe";
    private static String CFG_AROUNDMEOPPORTUNITY_URI = "/salesApi/resources/latest/nearbyOpportunities/describe";
    private static String CFG_CONTACTS_URI = "/crmCommonApi/resources/latest/contacts/describe";
    private static String CFG_CONVERSATIONS_URI = "/salesApi/resources/latest/conversations/describe";
    private static String CFG_FORECASTS_URI = "/salesApi/resources/latest/territoryForecasts/describe";
    private static String CFG_HOUSHOLD_URI = "/crmCommonApi/resources/latest/households/describe";
    private static String CFG_INFOLETS_URI = "/salesApi/resources/latest/infolets/describe";
    private static String CFG_USER_SETTINGS_URI = "/salesApi/resources/latest/userSettings";
    private static String CFG_ATTACHMENTS_URI = "/salesApi/resources/latest/attachments/describe";
    private static String CFG_ATTACHMENTSCUSTOM_URI = "/salesApi/resources/latest/attachments";
    private static String CFG_CURRENCY_URI = "/salesApi/resources/latest/currencies/describe";
    private static String CFG_PRODUCTGROUPS_URI = "/orderCaptureApi/resources/latest/categoryProductGroups/describe";
    private static String CFG_PRODUCTITEMS_URI = "/orderCaptureApi/resources/latest/categoryProductItems/describe";
    private static String CFG_RESOURCES_URI = "/crmCommonApi/resources/latest/resources/describe";
    /**
     * Unlike the other paths, the access-control path sits under /sales rather than under a
     * resources/latest API root.
     */
    private static String CFG_ACCESSCONTROL_URI = "/sales/acsRest/authorization";
    /**
     * This path already carries its own query string, naming a task flow and its definition
     * document, so any extra parameter has to be joined with '&' and not with a second '?'.
     */
    private static String CFG_ANALYTICS_DRILLDOWN_URI = "/sales/faces/adf.task-flow?adf.tfId=ZmsAnalyticsMobileTaskFlow&adf.tfDoc=/WEB-INF/oracle/apps/sales/mobile/ui/analytics/ZmsAnalyticsMobileTaskFlow.xml";
    private static String CFG_CALDAVCARDDAV_URI = "/sales/faces/";
    /**
     * Same value as CFG_RESOURCES_URI, so both names reach one endpoint.
     */
    private static String CFG_SALESRESOURCE_URI = "/crmCommonApi/resources/latest/resources/describe";
    private static String CFG_SOURCECODES_URI = "/salesApi/resources/latest/sourcecodes/describe";
    private static String CFG_COMPETITORS_URI = "/salesApi/resources/latest/competitors/describe";
    private static String CFG_PARTNERS_URI = "/salesApi/resources/latest/partners/describe";
    private static String CFG_HOUSEHOLDCUSTOM_URI = "/crmCommonApi/resources/latest/households";


    //URIs for REST API by Data Control
    private static String CFG_OPPTIES_URI_REST_DC = "/salesApi/resources/latest/opportunities";
    /**
     * Each is the matching path above without the trailing /describe. Several names share one
     * path: lead and lead custom, accounts and accounts custom, attachments and attachments
     * custom, resources and sales resource, households and household custom.
     */
    private static String CFG_LEAD_URI_REST_DC = "/salesApi/resources/latest/leads";
    private static String CFG_LEADCUSTOM_URI_REST_DC = "/salesApi/resources/latest/leads";
    private static String CFG_NEWSFEEDS_URI_REST_DC = "/salesApi/resources/latest/newsFeeds";
    private static String CFG_SAVEDSEARCHES_URI_REST_DC = "/salesApi/resources/latest/savedSearches";
    private static String CFG_LOOKUPS_URI_URI_REST_DC = "/salesApi/resources/latest/lookups";
    private static String CFG_ACCOUNTS_URI_REST_DC = "/crmCommonApi/resources/latest/accounts";
    private static String CFG_ACCOUNTSCUSTOM_URI_REST_DC = "/crmCommonApi/resources/latest/accounts";
    private static String CFG_ACTIVITIES_URI_REST_DC = "/salesApi/resources/latest/activities";
    private static String CFG_AROUNDMECONTACTS_URI_REST_DC = "/salesApi/resources/latest/nearbyContacts";
    private static String CFG_AROUNDMECUSTOMER_URI_REST_DC = "/salesApi/resources/latest/nearbyCustomers";
    private static String CFG_AROUNDMELEAD_URI_REST_DC = "/salesApi/resources/latest/nearbyLeads";
    private static String CFG_AROUNDMEOPPORTUNITY_URI_REST_DC = "/salesApi/resources/latest/nearbyOpportunities";
    private static String CFG_CONTACTS_URI_REST_DC = "/crmCommonApi/resources/latest/contacts";
    private static String CFG_CONVERSATIONS_URI_REST_DC = "/salesApi/resources/latest/conversations";
    private static String CFG_FORECASTS_URI_REST_DC = "/salesApi/resources/latest/territoryForecasts";
    private static String CFG_HOUSHOLD_URI_REST_DC = "/crmCommonApi/resources/latest/households";
    private static String CFG_INFOLETS_URI_REST_DC = "/salesApi/resources/latest/infolets";
    private static String CFG_ATTACHMENTS_URI_REST_DC = "/salesApi/resources/latest/attachments";
    private static String CFG_ATTACHMENTSCUSTOM_URI_REST_DC = "/salesApi/resources/latest/attachments";
    private static String CFG_PRODUCTGROUPS_URI_REST_DC = "/orderCaptureApi/resources/latest/categoryProductGroups";
    private static String CFG_PRODUCTITEMS_URI_REST_DC = "/orderCaptureApi/resources/latest/categoryProductItems";
    private static String CFG_RESOURCES_URI_REST_DC = "/crmCommonApi/resources/latest/resources";
    private static String CFG_USER_SETTINGS_URI_REST_DC = "/salesApi/resources/latest/userSettings";
    private static String CFG_SALESRESOURCE_URI_REST_DC = "/crmCommonApi/resources/latest/resources";
    private static String CFG_SOURCECODES_URI_REST_DC = "/salesApi/resources/latest/sourcecodes";
    private static String CFG_COMPETITORS_URI_REST_DC = "/salesApi/resources/latest/competitors";
    private static String CFG_PARTNERS_URI_REST_DC = "/salesApi/resources/latest/partners";
    private static String CFG_HOUSHOLDCUSTOM_URI_REST_DC = "/crmCommonApi/resources/latest/households";

    //Default Resource URLs for REST API by Data Control
    private static String CFG_OPPTIES_RESOURCE_URL = "https://sales-server.example:10616/salesApi/resources/11.1.10/opportunities";
    /**
     * Unlike the relative paths, these already include scheme, host and port. All except the user
     * settings URL name a fixed API release in the path instead of latest.
     */
    private static String CFG_LEAD_RESOURCE_URL = "https://sales-server.example:10616/salesApi/resources/11.1.10/leads";
    private static String CFG_LEADCUSTOM_RESOURCE_URL = "https://sales-server.example:10616/salesApi/resources/11.1.10/leads";
    private static String CFG_NEWSFEEDS_RESOURCE_URL = "https://sales-server.example:10616/salesApi/resources/11.1.10/newsFeeds";
    private static String CFG_SAVEDSEARCHES_RESOURCE_URL = "https://sales-server.example:10616/salesApi/resources/11.1.10/savedSearches";
    private static String CFG_ACCOUNTS_RESOURCE_URL = "https://sales-server.example:10616/crmCommonApi/resources/11.1.10/accounts";
    private static String CFG_ACCOUNTSCUSTOM_RESOURCE_URL = "https://sales-server.example:10616/crmCommonApi/resources/11.1.10/accounts";
    private static String CFG_ACTIVITIES_RESOURCE_URL = "https://sales-server.example:10616/salesApi/resources/11.1.10/activities";
    private static String CFG_AROUNDMECONTACTS_RESOURCE_URL = "https://sales-server.example:10616/salesApi/resources/11.1.10/nearbyContacts";
    private static String CFG_AROUNDMECUSTOMER_RESOURCE_URL = "https://sales-server.example:10616/salesApi/resources/11.1.10/nearbyCustomers";
    private static String CFG_AROUNDMELEAD_RESOURCE_URL = "https://sales-server.example:10616/salesApi/resources/11.1.10/nearbyLeads";
    private static String CFG_AROUNDMEOPPORTUNITY_RESOURCE_URL = "https://sales-server.example:10616/salesApi/resources/11.1.10/nearbyOpportunities";
    private static String CFG_CONTACTS_RESOURCE_URL = "https://sales-server.example:10616/crmCommonApi/resources/11.1.10/contacts";
    private static String CFG_CONVERSATIONS_RESOURCE_URL = "https://sales-server.example:10616/salesApi/resources/11.1.10/conversations";
    private static String CFG_FORECASTS_RESOURCE_URL = "https://sales-server.example:10616/salesApi/resources/11.1.10/territoryForecasts";
    private static String CFG_HOUSHOLD_RESOURCE_URL = "https://sales-server.example:10616/crmCommonApi/resources/11.1.10/households";
    private static String CFG_INFOLETS_RESOURCE_URL = "https://sales-server.example:10616/salesApi/resources/11.1.10/infolets";
    private static String CFG_ATTACHMENTS_RESOURCE_URL = "https://sales-server.example:10616/salesApi/resources/11.1.10/attachments";
    private static String CFG_ATTACHMENTSCUSTOM_RESOURCE_URL = "https://sales-server.example:10616/salesApi/resources/11.1.10/attachments";
    private static String CFG_PRODUCTGROUPS_RESOURCE_URL = "https://sales-server.example:10616/salesApi/resources/11.1.10/categoryProductGroups";
    private static String CFG_PRODUCTITEMS_RESOURCE_URL = "https://sales-server.example:10616/salesApi/resources/11.1.10/categoryProductItems";
    private static String CFG_RESOURCES_RESOURCE_URL = "https://sales-server.example:10616/crmCommonApi/resources/11.1.10/resources";
    private static String CFG_USER_SETTINGS_RESOURCE_URL = "https://sales-server.example:10616//salesApi/resources/latest/userSettings";
    private static String CFG_SALESRESOURCE_RESOURCE_URL = "https://sales-server.example:10616/crmCommonApi/resources/11.1.10/resources";
    private static String CFG_SOURCECODES_RESOURCE_URL = "https://sales-server.example:10616/salesApi/resources/11.1.10/sourcecodes";
    private static String CFG_COMPETITORS_RESOURCE_URL = "https://sales-server.example:10616/salesApi/resources/11.1.10/competitors";
    private static String CFG_PARTNERS_RESOURCE_URL = "https://sales-server.example:10616/salesApi/resources/11.1.10/partners";
    private static String CFG_HOUSHOLDCUSTOM_RESOURCE_URL = "https://sales-server.example:10616/crmCommonApi/resources/11.1.10/households";

    /**
     * Shared by every instance. gotoLogin overwrites host and port with the application-scope
     * values on each call, so they hold whatever was last tested.
     */
    private static String host = "";
    private static String port = "";
    private static boolean isSSL = false;

    private static HashMap connectionMap = new HashMap();

    public ConfigService() {
        super();
    }


    public void updateConnectionsEndpoints() {
    }


    /**
     * Checks that the configured server accepts connections and opens the
     * Springboard feature; otherwise raises an error.
     */
    public void gotoLogin() {
        int testPort = 0;
        Socket socket = null;
        // Becomes true only if the socket opens. Any exception in the try block leaves it false,
        // and the method then throws instead of navigating.
        boolean isReachable = false;
        try {
            // Both fields are written before the test, so they keep the new values even when the
            // server turns out to be unreachable.
            host = getConfiguredHost();
            port = getConfiguredPort();
            // An empty, null or non-numeric port throws NumberFormatException here. It is caught
            // below and reported as unreachable, because unlike getConfiguredURL this method
            // applies no 80/443 default.
            testPort = Integer.parseInt(port);
            // Constructing the socket performs the TCP connect. A refused connection or an unknown
            // host throws an IOException, which skips the next line.
            socket = new Socket(host, testPort);
            isReachable = true;
        } catch (Exception e) {
        } finally {
            // The socket only proves that a connection can be made, so it is closed right away. A
            // failure to close is ignored because reachability is already decided.
            if (null != socket) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
        // Resetting the Springboard feature is how a successful test moves the user on; the flag
        // only decides between this and the exception.
        if (isReachable) {
            //go to login page
            AdfmfContainerUtilities.resetFeature("Springboard");
        } else {
            //throw a predefined exception.
            String adfException = Utility.getTranslatedString("ServerUnreachable");
            // When the ServerUnreachable key yields an empty translation, a fixed English message
            // is used instead.
            if (adfException.isEmpty()) {
                adfException = "Server is unreachable, please correct the details";
            }

            // The exception carries the message with severity "ERROR" and propagates to the
            // caller, so nothing after the gotoLogin call site runs.
            throw new AdfException(adfException, "ERROR");
        }
    }


    /** Gets the appropriate url.
     * If the port is empty:
     * If its SSL, port is set to 443; else port is set to 80.
     *
     * @param host Hostname e.g. host.example
     * @param port Port e.g. 8080
     * @param uri URI.
     * @param isSSL Is SSL
     * @return Domain like http://server.example:111/yyy
     */
    private static String getConfiguredURL(String host, String port, String uri, boolean isSSL) {
        String serverURL = "";
        String myPort = port;
        // port must not be null. Only the empty string gets the default, so any other value, even
        // a blank one, is used as is.
        if (myPort.equals("")) {
            if (isSSL) {
                myPort = "443";
            } else {
                myPort = "80";
            }
        }
        if (!host.equals("")) {
            if (isSSL) {
                serverURL = "https://" + host + ":" + myPort + uri;
            } else {
                serverURL = "http://" + host + ":" + myPort + uri;
            }
        }
        return serverURL;
    }

    private static String getConfiguredHost() {
        // Evaluates #{applicationScope.host} against the current EL context, so the result is
        // whatever is currently stored under that application-scope key.
        ValueExpression ve1 =
            AdfmfJavaUtilities.getValueExpression("#{applicationScope.host}", String.class);
        return (String)ve1.getValue(AdfmfJavaUtilities.getELContext());
    }

    private static String getConfiguredPort() {
        // Same lookup as getConfiguredHost, but for the port key. The value stays a string and is
        // parsed by the caller.
        ValueExpression ve1 =
            AdfmfJavaUtilities.getValueExpression("#{applicationScope.port}", String.class);
        return (String)ve1.getValue(AdfmfJavaUtilities.getELContext());
    }


    private static boolean isSSLEnabled() {
        ValueExpression ve =
            AdfmfJavaUtilities.getValueExpression("#{applicationScope.useSSL}", Boolean.class);
        // The Boolean is unboxed on return, so a null value here throws NullPointerException.
        return (Boolean)ve.getValue(AdfmfJavaUtilities.getELContext());
    }

    public String shouldConfigure(){
        // The data source is built with "UserPref" and is asked for the record stored under the
        // key shouldConfigureURL.
        SavedSearchDataSource ds = new SavedSearchDataSource("UserPref");
        String shouldConfigure = ds.getRecord("shouldConfigureURL");
        // The flag is set back to "no" before the old value is tested. For example, a stored "yes"
        // returns "yes" once, and the next call finds "no", reloads the Springboard and returns
        // "sb".
        ds.updateRecord("shouldConfigureURL", "no");
        // The old value must not be null, since equals is called on it. There are three outcomes:
        // "sb" for a stored "no", "yes" for a stored "yes", and "no" for any other value. Only the
        // first outcome reloads the Springboard.
        if(shouldConfigure.equals("no")){
            AdfmfContainerUtilities.resetFeature("Springboard");
            return "sb";
        } else if(shouldConfigure.equals("yes")){
            return "yes";
        }
        return "no";
    }
}
