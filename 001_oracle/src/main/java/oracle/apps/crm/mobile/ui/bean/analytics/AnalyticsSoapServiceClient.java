/*
 * Sends SOAP requests to a BI presentation server and returns the XML replies as strings. Envelope
 * templates have their ${...} placeholders filled and are POSTed to a service path under a named
 * connection; a reply whose parsed error message is non-null becomes an AdfException. One static
 * session id is shared by all callers. It is loaded from the persistence layer under SESSION_LOCK,
 * put into every envelope, and reloaded when the server returns the invalid-session code, after
 * which the request is sent again. Plain GET helpers fetch a page, read a session cookie as a
 * fallback, and stream an export into a local file.
 */
package oracle.apps.crm.mobile.ui.bean.analytics;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.microedition.io.HttpConnection;

import oracle.adfmf.framework.exception.AdfException;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.OfflineException;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;
import oracle.maf.api.dc.ws.rest.RestServiceAdapter;
import oracle.maf.api.dc.ws.rest.RestServiceAdapterFactory;

/**
 * This is the connection class for connecting and retrieving response from BI via SOAP services
 */

public class AnalyticsSoapServiceClient
{
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(AnalyticsSoapServiceClient.class);

    /**
     * Persistence type name that initializeSessionId queries to read the stored BI session id.
     */
    private static final String USERSETTINGS_BISESSIONID_TYPE = "UserSettingsBISessionId";
    /**
     * Query name passed as the only entry of the query list in initializeSessionId.
     */
    private static String DEFAULT_QUERY = "default";

    // If a request returns this error code, the session needs to be reinitialized
    private static final String INVALID_SESSION_ERROR_CODE = "IAI2Z2JJ";

    // Marks that a session initialization is running
    private static volatile Boolean sessionInitializationInProgress = false;

    // Used as the lock guarding session initialization and requests
    private static final Object SESSION_LOCK = new Object();

    /**
     * Shared session id with three states: null means not loaded yet, empty means the lookup ran
     * but found no value, and anything else is inserted into payloads. getResponse and
     * initializeSessionId use it under SESSION_LOCK; clearSessionId and getBIEESessionId touch it
     * without the lock.
     */
    private static String sessionId;

    /**
     * 102400 bytes (100 KiB) per read in getSOAPResponse; each chunk read is turned into a String
     * with the default charset and appended.
     */
    private static final int READ_BUFFER_SIZE = 102400;

    /**
     * Service paths are appended to the connection endpoint in getSOAPResponse; the query string
     * selects the SOAP implementation on the server.
     */
    public static final String USER_PERSONALIZATION_SERVICE_URL =
        "/saw.dll?SoapImpl=userPersonalizationService"; //NOCHECK      
    public static final String SAW_SESSION_SERVICE_URL =
        "/saw.dll?SoapImpl=nQSessionService"; //NOCHECK      
    public static final String WEB_CATALOG_SERVICE_URL = "/saw.dll?SoapImpl=webCatalogService"; //NOCHECK   
    /**
     * GET path that getBIEESessionIdFallback requests only to read the session cookie from the
     * response headers.
     */
    public static final String SESSION_ID_GET_URL =
        "/saw.dll?Go&Format=singleStreamHtml"; //NOCHECK
    public static final String SECURITY_URL = "/saw.dll?SoapImpl=securityService"; //NOCHECK

    private static final String IOS_USER_AGENT =
        "Mozilla/5.0 (iPhone; CPU iPhone OS 6_1_4 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10B350 Safari/8536.25"; //NOCHECK
    public static final String ANDROID_CHROME_USER_AGENT =
        "Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko)" +
        " Chrome/18.0.1025.133 Mobile Safari/535.19"; //NOCHECK
    /**
     * User-Agent header value sent by the GET helpers getBIEESessionIdFallback and getPageContent.
     */
    public static final String DESKTOP_CHROME_USER_AGENT =
        "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/54.0.2840.99 Safari/537.36"; //NOCHECK

    /* User privilege to check if the user has rights to perform export */
    private static final String EXPORT_PRIVILEGE_PAYLOAD =
        "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v9=\"urn://oracle.bi.webservices/private/v9\">\n" +
        "   <soapenv:Header/>\n" + "   <soapenv:Body>\n" + "      <v9:getPrivilegesStatus>\n" +
        "         <v9:privileges>Access.Export</v9:privileges>\n" + "         <v9:sessionID>${sessionId}</v9:sessionID>\n" +
        "      </v9:getPrivilegesStatus>\n" + "   </soapenv:Body>\n" + "</soapenv:Envelope>"; //NOCHECK

    /**
     * Get favourites list
     */
    private static final String GET_FAVOURITES_LIST_PAYLOAD =
        "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v9=\"urn://oracle.bi.webservices/v9\">\n" +
        "   <soapenv:Header/>\n" + "   <soapenv:Body>\n" + "      <v9:getFavorites>\n" +
        "         <v9:categoryPath></v9:categoryPath>\n" + "         <v9:recursive>true</v9:recursive>\n" +
        "         <v9:categoriesOnly>false</v9:categoriesOnly>\n" + "         <v9:sessionID>${sessionId}</v9:sessionID>\n" +
        "      </v9:getFavorites>\n" + "   </soapenv:Body>\n" + "</soapenv:Envelope>"; //NOCHECK

    /**
     * Get most recently viewed list
     */
    private static final String GET_MOST_RECENT_LIST_PAYLOAD =
        "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v9=\"urn://oracle.bi.webservices/v9\">\n" +
        "   <soapenv:Header/>\n" + "   <soapenv:Body>\n" + "      <v9:getMostRecents>\n" +
        "         <v9:listType>2</v9:listType>\n" + "         <v9:sessionID>${sessionId}</v9:sessionID>\n" +
        "      </v9:getMostRecents>\n" + "   </soapenv:Body>\n" + "</soapenv:Envelope>"; //NOCHECK

    /**
     * Add favourite
     */
    private static final String ADD_FAVOURITE_PAYLOAD =
        "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v9=\"urn://oracle.bi.webservices/v9\">\n" +
        "   <soapenv:Header/>\n" + "   <soapenv:Body>\n" + "      <v9:addFavorite>\n" +
        "         <v9:catalogObjectPath>${catalogPath}</v9:catalogObjectPath>\n" +
        "         <v9:categoryPath></v9:categoryPath>\n" + "         <v9:sessionID>${sessionId}</v9:sessionID>\n" +
        "      </v9:addFavorite>\n" + "   </soapenv:Body>\n" + "</soapenv:Envelope>"; //NOCHECK

    /**
     * Remove favorite
     */
    private static final String REMOVE_FAVORITE_PAYLOAD =
        "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v9=\"urn://oracle.bi.webservices/v9\">\n" +
        "   <soapenv:Header/>\n" + "   <soapenv:Body>\n" + "      <v9:deleteFavorite>\n" +
        "         <v9:catalogObjectPath>${catalogPath}</v9:catalogObjectPath>\n" +
        "         <v9:categoryPath></v9:categoryPath>\n" + "         <v9:sessionID>${sessionId}</v9:sessionID>\n" +
        "      </v9:deleteFavorite>\n" + "   </soapenv:Body>\n" + "</soapenv:Envelope>"; //NOCHECK

    /**
     * Search catalog contents
     */
    private static final String CATALOG_SEARCH_PAYLOAD =
        "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v9=\"urn://oracle.bi.webservices/v9\">\n" +
        "   <soapenv:Header/>\n" + "   <soapenv:Body>\n" + "      <v9:search>\n" +
        "         <v9:path>/</v9:path>\n" + "         <v9:mask>${keyword}</v9:mask>\n" +
        "         <v9:resolveLinks>false</v9:resolveLinks>\n" + "         <v9:options>\n" +
        "         \t <v9:includeACL>true</v9:includeACL>\n" +
        "         \t <v9:lookIn>SUB_FOLDERS_POST_ORDER</v9:lookIn>\n" +
        "         \t <v9:withPermission>1</v9:withPermission>\n" +
        "         \t <v9:withPermissionMask>1</v9:withPermissionMask>\n" +
        "         \t <v9:withAttributes>0</v9:withAttributes>\n" +
        "         \t <v9:withAttributesMask>4</v9:withAttributesMask>\n" + "         </v9:options>\n" +
        "         <v9:sessionID>${sessionId}</v9:sessionID>\n" + "      </v9:search>\n" + "   </soapenv:Body>\n" +
        "</soapenv:Envelope>"; //NOCHECK

    /**
     * Get single Analytic report info
     */
    private static final String GET_SINGLE_REPORT_INFO_PAYLOAD =
        "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v9=\"urn://oracle.bi.webservices/v9\">\n" +
        "   <soapenv:Header/>\n" + "   <soapenv:Body>\n" + "      <v9:getItemInfo>\n" +
        "         <v9:path>${catalogPath}</v9:path>\n" + "         <v9:resolveLinks>false</v9:resolveLinks>\n" +
        "         <v9:sessionID>${sessionId}</v9:sessionID>\n" + "      </v9:getItemInfo>\n" + "   </soapenv:Body>\n" +
        "</soapenv:Envelope>"; //NOCHECK

    /** 
     * Invalidate BIEE session
     */
    private static final String LOGOFF_PAYLOAD =
        "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v9=\"urn://oracle.bi.webservices/v9\">\n" +
        "   <soapenv:Header/>\n" + "   <soapenv:Body>\n" + "      <v9:logoff>\n" +
        "         <v9:sessionID>${sessionId}</v9:sessionID>\n" + "      </v9:logoff>\n" + "   </soapenv:Body>\n" +
        "</soapenv:Envelope>"; //NOCHECK

    /**
     * Constructor for AnalyticsSoapServiceClient. Initialize the sessionId.
     */
    public AnalyticsSoapServiceClient()
    {
        super();
        // All other members are static, so constructing an instance only starts the shared session
        // load, which does nothing once sessionId is non-null.
        initializeSessionId();
    }

    /**
     * Method which returns the response payload (SOAP) for BI
     * 
     * @param entityName : name of service
     * @param params : HashMap of params whose value needs to be replaced for the payload
     * @return payloadResponse : the response we get from BI
     */
    public static String getResponse(String entityName,
                                     Map<String, String> params) throws Exception
    {
        // Maps an entity name to a service path and an envelope template. The two list requests
        // have no caller placeholders, so params is replaced by null; search and single-report
        // requests need params for ${keyword} and ${catalogPath}.
        if ("FAVOURITE_REPORTS".equals(entityName))
        {
            // Calls the three-argument overload, which adds the session id and handles the
            // invalid-session retry.
            return getResponse(USER_PERSONALIZATION_SERVICE_URL,
                               GET_FAVOURITES_LIST_PAYLOAD, null);
        }
        else if ("MOST_RECENT_REPORTS".equals(entityName))
        {
            return getResponse(USER_PERSONALIZATION_SERVICE_URL,
                               GET_MOST_RECENT_LIST_PAYLOAD, null);
        }
        else if ("SEARCH_RESULTS".equals(entityName))
        {
            return getResponse(WEB_CATALOG_SERVICE_URL,
                               CATALOG_SEARCH_PAYLOAD, params);
        }
        else if ("SINGLE_REPORT_INFORMATION".equals(entityName))
        {
            return getResponse(WEB_CATALOG_SERVICE_URL,
                               GET_SINGLE_REPORT_INFO_PAYLOAD, params);
        }

        // An unknown entity name sends no request and yields an empty string.
        return "";
    }

    /**
     * Fetch sessionId from services persistence table
     */
    public static void initializeSessionId()
    {
        // getResponse takes the same lock, so no request can run while the id is loading. Java
        // monitors are reentrant, so the call made from inside getResponse (through
        // reInitializeSessionId) does not block itself.
        synchronized (SESSION_LOCK)
        {
            try
            {
                // reInitializeSessionId reads this flag without the lock to decide whether it may
                // clear the id.
                sessionInitializationInProgress = true;
                // Loads only when null, so repeated calls reuse the cached id; clearSessionId must
                // run first to force a reload.
                if (sessionId == null)
                {
                    CollectionOfPersistenceObjects pos = null;
                    TypeLibrary tlib = TypeLibrary.getInstance();
                    ArrayList<String> queryNames = new ArrayList<String>();
                    queryNames.add(DEFAULT_QUERY);

                    pos =
                            new CollectionOfPersistenceObjects(tlib.getTypeDefinition(USERSETTINGS_BISESSIONID_TYPE));

                    // Fetches from the REMOTE source using the single 'default' query and the
                    // range arguments 0 and 15. The result replaces the empty collection built
                    // just above.
                    pos =
                            tlib.getPersistenceObjects(USERSETTINGS_BISESSIONID_TYPE, queryNames, 0, 15, null, null,
                                                       TypeLibrary.DATA_FETCH_SOURCE.REMOTE);

                    // Only the BISessionId attribute of the first returned row is used.
                    String biSessionId = (String) ((PersistenceObject) pos.get(0)).get("BISessionId");
                    // If it is NULL, then the fallback mechanism explained at getBIEESessionId() method is tried
                    if (biSessionId != null)
                    {
                        sessionId = biSessionId;
                    }
                    else
                    {
                        // An empty string marks the id as loaded but absent, so later calls do not
                        // reload it. getBIEESessionId then turns to the cookie fallback, and
                        // substituteSessionId inserts an empty id.
                        sessionId = "";
                    }
                }
                sessionInitializationInProgress = false;
                // Wakes any threads that are waiting on the lock's monitor.
                SESSION_LOCK.notifyAll();
            }
            catch (Exception e)
            {
                // Failures are logged and swallowed. sessionId keeps its previous value, null if
                // the lookup failed, so the next call tries the load again.
                logger.severe("Analytics : exception caught while initializing sessionId : " + e.getMessage());
                e.printStackTrace();
            }
            finally
            {
                // Resets the flag on the exception path as well, so reInitializeSessionId is not
                // blocked from clearing the id later.
                sessionInitializationInProgress = false;
            }
        }
    }

    public static void clearSessionId()
    {
        // Once cleared, the next initializeSessionId call loads the id again from persistence.
        sessionId = null;
    }

    public static void reInitializeSessionId()
    {
        try
        {
            // Clearing is skipped while another thread's load is running, because that load will
            // store a fresh id. initializeSessionId then waits for the lock, finds a non-null id
            // and does not reload.
            if (sessionInitializationInProgress == false)
                clearSessionId();

            initializeSessionId();
        }
        catch (Exception e)
        {
            logger.severe("Analytics : Exception caught in reInitializeSessionId() " + e.getMessage());
        }
    }

    /**
     * This function invalidates the BIEE current session by 
     * sending a SOAP logoff request to the BI session service.
     */
    public static void invalidateBISession()
    {
        try
        {
            // Logoff is sent only when an id exists and the device is online. The finally block
            // clears the id in every case, so the next request loads a new one.
            if ((sessionId != null) && !sessionId.isEmpty())
            {
                if (!Utility.isOffline())
                {
                    // Goes through getResponse, so ${sessionId} in the logoff envelope is filled
                    // in under the session lock.
                    getResponse(AnalyticsSoapServiceClient.SAW_SESSION_SERVICE_URL,
                                LOGOFF_PAYLOAD, null);
                }
            }
        }
        catch (Exception e)
        {
            logger.severe("Analytics : Exception caught in invalidateBISession() " + e.getMessage());
            e.printStackTrace();
        }
        finally
        {
            clearSessionId();
        }
    }

    /**
     * Add catalog item to favourites
     * 
     * @param catalogPath Catalog item path 
     */
    public static void addFavourite(String catalogPath) throws Exception
    {
        String payload = ADD_FAVOURITE_PAYLOAD;
        // Only ${catalogPath} is replaced here. ${sessionId} is left for getResponse, and params
        // is null so the regex substitution does not run.
        payload = payload.replace("${catalogPath}", catalogPath);
        getResponse(USER_PERSONALIZATION_SERVICE_URL, payload, null);
    }

    /**
     * Remove catalog item from favourites
     * 
     * @param catalogPath Catalog item path 
     */
    public static void removeFavourite(String catalogPath) throws Exception
    {
        String payload = REMOVE_FAVORITE_PAYLOAD;
        // Same steps as addFavourite, with the delete envelope.
        payload = payload.replace("${catalogPath}", catalogPath);
        getResponse(USER_PERSONALIZATION_SERVICE_URL, payload, null);
    }

    /**
     * Method which returns the response for BI - main entry point
     * 
     * @param url : service URL
     * @param payload : payload SOAP
     * @param params : values substituted into the payload
     * @return payloadResponse : response from BI
     */
    public static String getResponse(String url, String payload,
                                     Map<String, String> params) throws Exception
    { // synched to make sure we don't send requests with invalid sessionId
        // The whole request, including any retry, runs under SESSION_LOCK. Requests therefore run
        // one at a time and never overlap a session reload.
        synchronized (SESSION_LOCK)
        {
            try
            {
                // Keeps the unfilled template because the retry must insert the new session id,
                // and the filled payload no longer contains ${sessionId}.
                String payloadCopy = payload.toString();
                // do param substitution if params HashMap has been passed
                if (params != null)
                {
                    // Caller params are substituted before the session id. A params entry keyed
                    // sessionId would therefore fill ${sessionId} first and win over the stored
                    // id.
                    payload = doPayloadParameterSubstitution(payload, params);
                }
                payload = substituteSessionId(payload);

                // The connection name depends on the SSO flag and is mapped through
                // Utility.getSupportedConnectionName. createRestServiceAdapter applies that
                // mapping again to the name it receives.
                String response =
                    getSOAPResponse(url, payload, Utility.getSupportedConnectionName(Utility.isSSOEnabled() ?
                                                                                     "BIPresentationServerSSO" :
                                                                                     "BIPresentationServer"));
                // A null error message means success, and the raw XML is returned unchanged.
                String errorMessage = BISOAPResponseParser.parseErrorMessage(response);

                if (errorMessage == null)
                {
                    return response;
                }
                else
                {
                    // Only the invalid-session code triggers a reload. Any other error becomes an
                    // AdfException with the server's message and the 'ERROR' severity.
                    if (isSessionInvalid(response))  // if session invalid, refresh it and retry
                    {
                        reInitializeSessionId();
                        // Example: a stale id returns the invalid-session code, the reload stores
                        // a fresh non-empty id, and the saved template and params are sent again
                        // with that id. If the reload leaves the id empty, the AdfException below
                        // is thrown instead.
                        if (sessionId != null && !sessionId.isEmpty())
                        {
                            return getResponse(url, payloadCopy,
                                               params);
                        }
                    }
                    throw new AdfException(errorMessage, "ERROR");
                }
            }
            catch (Exception ex)
            {
                // Transport exceptions, including OfflineException from getSOAPResponse, pass to
                // the caller unchanged.
                throw ex;
            }
        }
    }

    public static boolean isSessionInvalid(String response)
    {
        // The parsed code is compared case-insensitively against INVALID_SESSION_ERROR_CODE.
        String errorCode = BISOAPResponseParser.parseErrorCode(response);
        if (errorCode.equalsIgnoreCase(INVALID_SESSION_ERROR_CODE))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Synchronized on the class, so adapters are built one at a time. Each call returns a fresh
     * adapter with cleared request properties and a retry limit of 0, so the adapter never resends
     * a failed call; the only resend is the invalid-session retry in getResponse.
     */
    private static synchronized RestServiceAdapter createRestServiceAdapter(String requestType,
                                                                            String connectionName)
    {
        RestServiceAdapter restServiceAdapter =
            RestServiceAdapterFactory.newFactory().createRestServiceAdapter();
        restServiceAdapter.clearRequestProperties();
        restServiceAdapter.setRequestMethod(requestType);
        restServiceAdapter.setConnectionName(Utility.getSupportedConnectionName(connectionName));
        restServiceAdapter.setRetryLimit(0);
        return restServiceAdapter;
    }

    /*
     * Method used for getting the response payload (any SOAP) for BI
     * 
     * @param serviceEndpoint : name of service
     * @param payload : payload SOAP
     * @param connectionName : connection name for BI
     * @return payloadResponse : the response we get from BI
     */
    public static String getSOAPResponse(String serviceEndpoint,
                                         String payload,
                                         String connectionName) throws Exception
    {

        String response = null;
        RestServiceAdapter restServiceAdapter =
            createRestServiceAdapter("POST",
                                     connectionName);
        Map<String, String> headers = new HashMap<String, String>();
        // Marks the POST body as XML, so the SOAP service accepts the envelope.
        headers.put("Content-Type", "text/xml"); // NOCHECK

        // Mandatory
        headers.put("Accept", "*/*"); // NOCHECK
        // Allows compressed replies; below, the body is unzipped only when the connection's
        // encoding mentions gzip.
        headers.put("Accept-Encoding", "gzip,deflate,sdch"); // NOCHECK    

        InputStream inputStream = null;
        OutputStream outputStream = null;
        HttpConnection conn = null;
        try
        {
            // The full address is the named connection's endpoint followed by the service path,
            // for example the endpoint plus /saw.dll?SoapImpl=webCatalogService.
            String fullUrl = (restServiceAdapter.getConnectionEndPoint(connectionName) + serviceEndpoint);
            if (logger.isLoggable(Level.SEVERE))
            {
                logger.severe("Sending SOAP request to: " + fullUrl); //NOCHECK
            }
            conn =
                    restServiceAdapter.getHttpConnection("POST", fullUrl,
                                                         headers);
            outputStream = conn.openOutputStream();

            // The envelope is written as UTF-8 bytes. The stream is closed and set to null so the
            // finally block does not close it a second time.
            outputStream.write(payload.getBytes(Charset.forName("UTF-8")));
            outputStream.flush();
            outputStream.close();
            outputStream = null;

            // The status is read first, but the body is read in full whatever the status, so it
            // can serve as the exception message for a non-2xx reply.
            int responseCode = conn.getResponseCode();
            String responseEncoding = conn.getEncoding();
            inputStream = conn.openInputStream();

            byte[] readBuffer = new byte[READ_BUFFER_SIZE];
            int numBytesRead = 0;
            StringBuffer responseBuffer = new StringBuffer();

            // Uses contains, so any encoding value that includes gzip selects the unzip wrapper;
            // other encodings, including deflate, are read as they are.
            if (responseEncoding != null &&
                responseEncoding.contains("gzip"))
            {
                inputStream = new GZIPInputStream(inputStream);
            }

            // Reads until read returns -1. A zero-byte read appends an empty string and the loop
            // continues.
            while ((numBytesRead = inputStream.read(readBuffer)) >= 0)
            {
                response = new String(readBuffer, 0, numBytesRead);
                responseBuffer.append(response);
            }
            response = responseBuffer.toString();

            // Integer division keeps the hundreds digit: 200 or 204 give 2 and pass, while 401
            // gives 4 and 500 gives 5, which throw with the body as the message.
            if (responseCode / 100 != 2)
            {
                throw new IOException(response);
            }

        }
        catch (Exception e)
        {
            if (logger.isLoggable(Level.SEVERE))
            {
                logger.severe(e.getClass().getName() + ":" + e.getMessage());
            }
            // Only an exception whose cause is an IOException becomes an OfflineException. The
            // IOException thrown above for a non-2xx status has no cause, so it is rethrown
            // unchanged.
            if (e.getCause() instanceof IOException)
                throw new OfflineException(e);
            else
                throw e;
        }
        finally
        {
            // Streams and the connection are closed on both the success and the failure paths.
            if (inputStream != null)
            {
                inputStream.close();
            }
            if (outputStream != null)
            {
                outputStream.close();
            }
            if (conn != null)
            {
                conn.close();
            }
        }
        return response;
    }

    /*
     * Method to get session id from BIEE 
     * @param connectionName : name of connection stored in adf-connections
     */
    public static String getBIEESessionId(String connectionName)
    {
        // sessionId is read without the lock here; a null value starts the synchronized load.
        if (sessionId == null)
        {
            initializeSessionId();
        }

        // A non-empty id from persistence is returned directly; an empty or still-null id falls
        // through to the fallback branch.
        if (sessionId != null && !sessionId.isEmpty())
        {
            return sessionId;
        }

        else
        { // only fallback if sso is not enabled
            // The cookie fallback runs only without SSO; with SSO an empty string is returned. The
            // fallback's result is returned but not stored in sessionId, so getResponse keeps
            // inserting the persisted value.
            if (!Utility.isSSOEnabled()) return getBIEESessionIdFallback(connectionName);
            else
                return "";
        }
    }

    // To fetch BI session id cookie from the services.
    // This is a fallback system if session id is not loaded
    // from services persistence
    private static String getBIEESessionIdFallback(String connectionName)
    {
        String biSessionId = null;
        RestServiceAdapter restServiceAdapter =
            createRestServiceAdapter("GET",
                                     connectionName);
        // GET to the session page with the desktop User-Agent; only the response headers are used
        // afterward.
        restServiceAdapter.setRequestURI(SESSION_ID_GET_URL);
        restServiceAdapter.addRequestProperty("Accept", "*/*"); // NOCHECK
        restServiceAdapter.addRequestProperty("Accept-Encoding", "gzip,deflate,sdch"); // NOCHECK
        restServiceAdapter.addRequestProperty("User-Agent", DESKTOP_CHROME_USER_AGENT); // NOCHECK
        try
        {
            restServiceAdapter.send("");
            restServiceAdapter.getResponseStatus();
            restServiceAdapter.getResponseHeaders();
            // Reads the Set-Cookie value that the adapter reports for the response.
            String cookies = restServiceAdapter.getResponseHeader("Set-Cookie"); // NOCHECK
            if (cookies != null)
            {
                // The 'Set-Cookie2: ' prefix makes HttpCookie.parse treat the value as a
                // comma-separated list and return one HttpCookie per entry. The loop stops at the
                // first cookie named ORA_BIPS_NQID, and with no match the result stays null.
                List<HttpCookie> httpCookies =
                    HttpCookie.parse("Set-Cookie2: " + cookies);
                for (HttpCookie httpCookie : httpCookies)
                {
                    if (httpCookie.getName().equals("ORA_BIPS_NQID")) // NOCHECK
                    {
                        biSessionId = httpCookie.getValue();
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is logged and turns into a null result rather than an exception.
            if (logger.isLoggable(Level.SEVERE))
            {
                logger.severe(e.getClass().getName() + ":" + e.getMessage());
            }
            biSessionId = null;
        }
        return biSessionId;
    }

    /**
     * Method for HTTP Get for any page. This will return the content of the page
     * @param connectionName
     * @param urlPath
     * @return the page content
     */
    public static String getPageContent(String connectionName,
                                        String urlPath) throws Exception
    {
        String response = null;
        RestServiceAdapter restServiceAdapter =
            createRestServiceAdapter("GET",
                                     connectionName);
        restServiceAdapter.addRequestProperty("Content-Type",
                                              "application/x-www-form-urlencoded"); // NOCHECK 
        restServiceAdapter.addRequestProperty("Accept", "*/*"); // NOCHECK
        restServiceAdapter.addRequestProperty("Accept-Encoding", "gzip,deflate,sdch"); // NOCHECK
        restServiceAdapter.addRequestProperty("User-Agent", DESKTOP_CHROME_USER_AGENT); // NOCHECK     
        // urlPath is the request URI relative to the connection's endpoint; the body returned by
        // send is the method's result.
        restServiceAdapter.setRequestURI(urlPath);
        try
        {
            response = restServiceAdapter.send("");
            int responseCode = restServiceAdapter.getResponseStatus();
            // Same hundreds-digit check as getSOAPResponse: 302 gives 3 and throws, with the body
            // as the message.
            if (responseCode / 100 != 2)
            {
                throw new IOException(response);
            }
        }
        catch (Exception e)
        {
            if (logger.isLoggable(Level.SEVERE))
            {
                logger.severe(e.getClass().getName() + ":" + e.getMessage());
            }
            // Maps failures to OfflineException the same way getSOAPResponse does, so callers can
            // handle both alike.
            if (e.getCause() instanceof IOException)
                throw new OfflineException(e);
            else
                throw e;
        }
        return response;
    }

    /**
     * Method used for parameter substitution in the payload
     * 
     * @param originalString : the payload string where parameter substitution needs to be done
     * @param params : HashMap which has the name of the parameter to be replaced and its actual value
     * @return : payload with substituted parameters
     */
    private static String doPayloadParameterSubstitution(String originalString,
                                                         Map<String, String> params)
    {
        StringBuffer strBuffer = new StringBuffer();

        // regex pattern to check for ${variable-name}
        Pattern variablePattern = Pattern.compile("\\$\\{([\\w]+)\\}");
        // Placeholder names are word characters only: '${keyword}' captures 'keyword', while a
        // name containing '-' or '.' is not matched and stays as it is.
        Matcher variableMatcher = variablePattern.matcher(originalString);

        while (variableMatcher.find())
        {
            String variableName = variableMatcher.group(1);
            String replacement = params.get(variableName);
            // A placeholder with no params entry gets no appendReplacement call, so appendTail
            // copies it unchanged. Example: a template with ${keyword} and ${sessionId} and params
            // {keyword: 'sales*'} gets keyword filled, and ${sessionId} is left for
            // substituteSessionId.
            if (replacement != null)
            {
                // quoteReplacement keeps $ and backslash in values from being read as group
                // references or escapes.
                variableMatcher.appendReplacement(strBuffer, Matcher.quoteReplacement(replacement));
            }
        }
        // Copies the text after the last match, along with any placeholders that were skipped.
        variableMatcher.appendTail(strBuffer);

        return strBuffer.toString();
    }

    /**
     * This function substitutes ${sessionId} in the soap payload with the session ID we got from persistence
     * 
     * @param payload
     * @return payload with the session ID substituted
     */
    private static String substituteSessionId(String payload)
    {
        // A null id and an empty id both produce an empty sessionID element, so the request is
        // still sent and the server's reply decides the outcome.
        if ((sessionId != null) && !sessionId.isEmpty())
        {
            return payload.replace("${sessionId}", sessionId);
        }
        else
        {
            return payload.replace("${sessionId}", "");
        }
    }

    public static String fetchExportFromBI(String localPath,
                                           String fileName,
                                           String exportUrl,
                                           String backupFileType)
    {

        try
        {
            // Uses the BIAnalytics connection names rather than the presentation-server ones used
            // for SOAP calls.
            RestServiceAdapter restServiceAdapter =
                createRestServiceAdapter("GET",
                                         Utility.isSSOEnabled() ?
                                         "BIAnalyticsSSO" :
                                         "BIAnalytics");
            restServiceAdapter.addRequestProperty("Accept", "*/*"); // NOCHECK
            restServiceAdapter.setRequestURI(exportUrl);
            // sendRequest returns the body as a stream, which is copied to the file below.
            InputStream is = restServiceAdapter.sendRequest("");
            String outputFile = "";
            String contentType =
                restServiceAdapter.getResponseHeader("Content-Type");
            // The response Content-Type is looked up in mimeTypeMap to get a file extension; a
            // missing or unmapped type falls back to backupFileType. Example: localPath '/cache',
            // fileName 'report', backupFileType 'pdf' and an unmapped type give
            // '/cache/report.pdf'.
            contentType = BIAttachmentMimeTypeUtils.mimeTypeMap.get(contentType);
            if (contentType == null)
            {
                contentType = backupFileType;
            }
            String cacheFileName = fileName + "." + contentType;
            outputFile = localPath + "/" + cacheFileName;
            // FileOutputStream replaces any existing file with the same name.
            FileOutputStream fos = new FileOutputStream(outputFile);
            if (logger.isLoggable(Level.SEVERE))
            {
                logger.severe("BI Export Output File : " + outputFile);
            }
            String contentEncoding =
                restServiceAdapter.getResponseHeader("Content-Encoding");

            // Unlike getSOAPResponse, this checks that the Content-Encoding header, trimmed,
            // equals gzip ignoring case.
            if (contentEncoding != null &&
                "gzip".equalsIgnoreCase(contentEncoding.trim()))
            {
                is = new GZIPInputStream(is);
            }
            // Copies the stream into the file in 4096-byte chunks until read returns -1.
            int count = -1;
            int length = 4096;
            byte[] byteArray = new byte[length];
            while ((count = is.read(byteArray)) != -1)
            {
                fos.write(byteArray, 0, count);
            }
            is.close();
            fos.flush();
            fos.close();
            // Success returns the path of the written file.
            return outputFile;

        }
        catch (Exception e)
        {
            // Any failure is printed and makes the method return null instead of throwing.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Method used for getting the export privilege status of the user from the BI security service
     * @return the SOAP response
     * @throws Exception
     */
    public static String fetchExportPrivilege() throws Exception
    {
        // Goes through getResponse, so the session id is inserted and an invalid session causes a
        // reload and resend. The raw XML reply is returned for the caller to parse.
        return getResponse(AnalyticsSoapServiceClient.SECURITY_URL,
                           EXPORT_PRIVILEGE_PAYLOAD, null);
    }
}
