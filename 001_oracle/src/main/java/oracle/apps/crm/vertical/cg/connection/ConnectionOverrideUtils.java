/*
 * Rebuilds the app's server connection endpoints from host, port, SSL and SSO preferences, and
 * probes those servers. Two preference groups are kept side by side: the loginsetting values under
 * preferenceScope.application.loginsetting, which every URL builder reads, and a saved copy
 * directly under preferenceScope.application. The copy methods and hasServerHostandPortChanged
 * move and compare values between these two groups. updateConnectionsEndpoints turns the
 * loginsetting values into URLs through getConfiguredURL and overrides either the plain or the SSO
 * connection ids through AdfmfJavaUtilities. For SSO it also builds a settings URL from a key map
 * (createSSOMapAndOverride, addPrivileges, createOverrideUrl) that updates the "init" security
 * config, while isServerReachable and isServerR13AndAbove make live network checks.
 */
package oracle.apps.crm.vertical.cg.connection;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.microedition.io.HttpConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.container.metadata.shell.OverrideManager;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.maf.api.dc.ws.rest.RestServiceAdapter;
import oracle.maf.api.dc.ws.rest.RestServiceAdapterFactory;

/**
 * Holds no state besides the logging class and fixed strings, so each call rereads the preferences
 * it needs and any instance behaves like any other.
 */
public class ConnectionOverrideUtils {  
    /**
     * Runtime class of this instance, passed to every CommonLoggingUtils call so log lines carry
     * the class name; for a subclass instance it is the subclass.
     */
    private final Class LOG_CLASS = getClass(); 
    /**
     * Comma-separated list, split on ',' into the array given to setEnabledCipherSuites in
     * isServerReachable; a name the SSL implementation does not support makes that call throw
     * IllegalArgumentException, which isServerReachable catches and reports as false.
     */
    private static final String ENABLED_CIPHER_SUITS = "TLS_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_RSA_WITH_AES_128_CBC_SHA,TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA,TLS_ECDH_RSA_WITH_AES_128_CBC_SHA,TLS_DHE_DSS_WITH_AES_128_CBC_SHA"; 
    /**
     * Comma-separated protocol names split on ',' for setEnabledProtocols in isServerReachable; an
     * unsupported name makes that call throw and the probe return false.
     */
    private static final String ENABLED_PROTOCOLS = "TLSv1,SSLv3,TLSv1.1,TLSv1.2";  
    // URI used to detect whether the server is R13 or above
    private static final String openURLforServerVersion = "/crmRestApi/resources"; 
    
    public ConnectionOverrideUtils() {
        super();  
    } 
    
    /* 
     * This method will update the proper endpoints for all 
     * defined connections. 
     */ 
    public void updateConnectionsEndpoints(boolean clearSecurityOverride) { 
        // Builds every endpoint first from the current loginsetting preferences, then pushes them
        // into the connection ids; with clearSecurityOverride set, earlier overrides of those ids
        // are removed before the new values go in.
        final String LOG_METHOD = "updateConnectionsEndpoints()"; 

        //log Method start         
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD); 

        String mLoginServerURI = getCRMLoginServerURL();
        String mLoginAccessControlURI = getCRMLoginAccessControlURL();
        String mCRMSalesRestServerURI = getCRMSalesServerURL();
        String mCRMCommonRestServerURI = getCRMCommonServerURL();
        String mServiceApiRestServerURI = getServiceApiServerURL();
        String mBIServerURI = getBIServerURL();
        String mBIAnalyticsServerURI = getBIAnalyticsServerURL();
        String mBIMobileServerURI = getBIMobileServerURL();

        // Windows (UWP) clients on R13+ servers use the crmUI endpoints
        if("UWP".equalsIgnoreCase(DeviceManagerFactory.getDeviceManager().getOs()) && isServerR13AndAbove()){
            // Because && short-circuits, the network probe in isServerR13AndAbove runs here only
            // on a UWP device; other platforms keep the /sales login and access-control URLs.
            mLoginServerURI = getCRMLoginServerURLForWindows();
            mLoginAccessControlURI = getCRMLoginAccessControlURLForWindow();
        }
        // End

        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Login and Logout Connection Endpoints :: " + mLoginServerURI); 

        // getConfiguredURL returns an empty login URL exactly when the CRM host preference is
        // empty or unset, so in that case all clearing and overriding is skipped and the existing
        // connection settings stay as they are.
        if (!mLoginServerURI.equals("")) { 
            // Clears both the plain and the SSO variant of each connection id, including
            // SavedSearchSSO, which this method never overrides afterwards.
            if(clearSecurityOverride){ 
                AdfmfJavaUtilities.clearSecurityConfigOverrides("init");
                AdfmfJavaUtilities.clearSecurityConfigOverrides("salesApi"); 
                AdfmfJavaUtilities.clearSecurityConfigOverrides("crmCommonApi");
                AdfmfJavaUtilities.clearSecurityConfigOverrides("BIPresentationServer");
                AdfmfJavaUtilities.clearSecurityConfigOverrides("BIMobileAppDesigner");   
                AdfmfJavaUtilities.clearSecurityConfigOverrides("BIAnalytics");
                AdfmfJavaUtilities.clearSecurityConfigOverrides("ADFMFSecuredConfigServer");  
                AdfmfJavaUtilities.clearSecurityConfigOverrides("serviceApi");
                AdfmfJavaUtilities.clearSecurityConfigOverrides("acsConnSSO");
                AdfmfJavaUtilities.clearSecurityConfigOverrides("ADFMFSecuredConfigServerSSO");                 
                AdfmfJavaUtilities.clearSecurityConfigOverrides("salesApiSSO");
                AdfmfJavaUtilities.clearSecurityConfigOverrides("crmCommonApiSSO");
                AdfmfJavaUtilities.clearSecurityConfigOverrides("serviceApiSSO");
                AdfmfJavaUtilities.clearSecurityConfigOverrides("SavedSearchSSO");
                AdfmfJavaUtilities.clearSecurityConfigOverrides("BIAnalyticsSSO");   
                AdfmfJavaUtilities.clearSecurityConfigOverrides("BIMobileAppDesignerSSO");
                AdfmfJavaUtilities.clearSecurityConfigOverrides("BIPresentationServerSSO"); 
                AdfmfJavaUtilities.clearSecurityConfigOverrides("TokenRelaySSO");   
            }
            // SSO mode overrides only the ...SSO connection ids and hands the login flow to
            // createSSOMapAndOverride, which ends with updateApplicationInformation inside
            // override; the plain branch calls that refresh itself.
            if(isSSOEnabled()) {
                // isServerR13AndAbove makes a new GET each time it is called, so this is a
                // separate request from the UWP check above. A 200 from it picks the /fscmRestApi
                // token relay path, any other outcome the /fndSetup one.
                String mSSOLoginURI = isServerR13AndAbove() ? "/fscmRestApi/tokenrelay" : "/fndSetup/tokenrelay";
                //Get Configured SSO Connection
                String mLoginServerURLSSO =  getConfiguredConnectionURLforLoginforSSO(mSSOLoginURI);
                //Override SSO UI Connection
                AdfmfJavaUtilities.overrideConnectionProperty("acsConnSSO","restconnection", "url", mLoginAccessControlURI);
                // The secured config server URL is built from the CRM host with the /crmCommon
                // path, in both branches.
                AdfmfJavaUtilities.overrideConnectionProperty("ADFMFSecuredConfigServerSSO","urlconnection","url",getConfigServerURL());
                // Token relay URL after the host and port rewrite in
                // getConfiguredConnectionURLforLoginforSSO; the same value becomes every login,
                // logout, success and failure URL in the SSO map below.
                AdfmfJavaUtilities.overrideConnectionProperty("TokenRelaySSO","urlconnection", "url", mLoginServerURLSSO);
                //Override SSO Rest
                AdfmfJavaUtilities.overrideConnectionProperty("salesApiSSO", "restconnection", "url", mCRMSalesRestServerURI);
                AdfmfJavaUtilities.overrideConnectionProperty("crmCommonApiSSO", "restconnection", "url", mCRMCommonRestServerURI);  
                AdfmfJavaUtilities.overrideConnectionProperty("serviceApiSSO", "restconnection", "url", mServiceApiRestServerURI);  
                AdfmfJavaUtilities.overrideConnectionProperty("BIAnalyticsSSO", "restconnection", "url", mBIAnalyticsServerURI); 
                AdfmfJavaUtilities.overrideConnectionProperty("BIMobileAppDesignerSSO", "restconnection", "url", mBIMobileServerURI);
                AdfmfJavaUtilities.overrideConnectionProperty("BIPresentationServerSSO", "restconnection", "url", mBIServerURI);  
                //End SSO
                createSSOMapAndOverride(mLoginServerURLSSO,"acsConnSSO","true");
            } else {
                //Override UI Connection
                AdfmfJavaUtilities.overrideConnectionProperty("init","login", "url", mLoginServerURI);
                // Login and logout share one URL, the ZmsMore page under /sales, or under /crmUI
                // on a UWP device talking to a server that passes the R13 probe.
                AdfmfJavaUtilities.overrideConnectionProperty("init","logout", "url", mLoginServerURI);
                AdfmfJavaUtilities.overrideConnectionProperty("init","accessControl", "url", mLoginAccessControlURI);
                AdfmfJavaUtilities.overrideConnectionProperty("salesApi", "restconnection", "url", mCRMSalesRestServerURI);
                //Override Rest Connections
                AdfmfJavaUtilities.overrideConnectionProperty("crmCommonApi", "restconnection", "url", mCRMCommonRestServerURI); 
                AdfmfJavaUtilities.overrideConnectionProperty("serviceApi", "restconnection", "url", mServiceApiRestServerURI);
                AdfmfJavaUtilities.overrideConnectionProperty("BIPresentationServer", "restconnection", "url", mBIServerURI);
                AdfmfJavaUtilities.overrideConnectionProperty("BIMobileAppDesigner", "restconnection", "url", mBIMobileServerURI); 
                AdfmfJavaUtilities.overrideConnectionProperty("BIAnalytics", "restconnection", "url", mBIAnalyticsServerURI);   
                //Secure Config Connection
                AdfmfJavaUtilities.overrideConnectionProperty("ADFMFSecuredConfigServer","urlconnection","url",getConfigServerURL());

                //force endpoints to be updated                 
                AdfmfJavaUtilities.updateApplicationInformation(false);
            } 
        } 
        //log Method Exit
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD); 
    } 



    /**
     * True only when the CRM loginsetting host is the empty string; getConfiguredHost turns an
     * unset value into "", so the null test never fires. The BI host and the ports are not
     * checked.
     */
    public boolean IsServerHostEmpty() {
        final String LOG_METHOD = "IsServerHostEmpty()";

        //log Method Entry 
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        boolean mIsParamsNull = false; 

        String mAppHost = getConfiguredHost();

        if (mAppHost == null || mAppHost.equals(""))
        { 
            mIsParamsNull = true; 
        } 
        //log Method Exit 
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD); 

        return mIsParamsNull; 
    } 

    /**
     * Saves the loginsetting group into the plain preferenceScope.application keys, so a later
     * hasServerHostandPortChanged call compares equal until the loginsetting values are edited
     * again, unless all hosts are empty. An unset SSL, debug or SSO flag is written as false and
     * an unset host or port as "".
     */
    public void copyUserPrefValsTODevicePrefVals() {
        final String LOG_METHOD = "copyUserPrefValsTODevicePrefVals()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.host}", getConfiguredHost());
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.port}", getConfiguredPort()); 
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.bihost}", getConfiguredBIHost());
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.biport}", getConfiguredBIPort());
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.usessl}", isSSLEnabled());
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.debug}", isDebugEnabled()); 
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.enableSSO}", isSSOEnabled());
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        
    }

    /**
     * Reverse of copyUserPrefValsTODevicePrefVals: restores the loginsetting group from the saved
     * plain keys, discarding unsaved edits, with the same null-to-"" and null-to-false defaults.
     */
    public void copyDevicePrefValsToUserPrefVals() {

        final String LOG_METHOD = "copyDevicePrefValsToUserPrefVals()"; 
        
        //log Method Entry 
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loginsetting.host}", getDeviceConfiguredHost());
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loginsetting.port}", getDeviceConfiguredPort());
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loginsetting.bihost}", getDeviceConfiguredBIHost());
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loginsetting.biport}", getDeviceConfiguredBIPort());
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loginsetting.usessl}", isDeviceSSLEnabled());
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loginsetting.debug}", isDeviceDebugEnabled());
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loginsetting.enableSSO}", isDeviceSSOEnabled());
        //log Method Exit 
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD); 
    }

    /**
     * Restores only the loginsetting debug flag from the saved plain key, leaving host, port, SSL
     * and SSO edits untouched.
     */
    public void rollbackDebugOptionValue() {
        final String LOG_METHOD = "rollbackDebugOptionValue()"; 
            
        //log Method Entry 
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD); 
        
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loginsetting.debug}", isDeviceDebugEnabled());
         
        //log Method Exit 
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD); 
    }
    
    /**
     * Reports true when the loginsetting group differs from the saved plain copy in any host,
     * port, SSL or SSO value, or when all four hosts are empty. The debug flag is not part of the
     * comparison.
     */
    public boolean hasServerHostandPortChanged() {
        final String LOG_METHOD = "hasServerHostandPortChanged()"; 
            
        //log Method Entry 
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD); 
        
        boolean mServerPortHostChanged = false; 
  
        String mAppHost = getConfiguredHost();
        String mAppPort = getConfiguredPort();
        String mBIHost = getConfiguredBIHost();
        String mBIPort = getConfiguredBIPort();
        boolean mUseSSL = isSSLEnabled();
        boolean mUseSSO = isSSOEnabled();
        
        // Every getter here maps null to "" and a missing flag to false, so the null tests below
        // never fire and a missing key compares equal to an empty one.
        String mDeviceHost = getDeviceConfiguredHost();         
        String mDevicePort = getDeviceConfiguredPort();         
        String mDeviceBIHost = getDeviceConfiguredBIHost();         
        String mDeviceBIPort = getDeviceConfiguredBIPort();
        boolean mDeviceUseSSL = isDeviceSSLEnabled();
        boolean mDeviceUseSSO = isDeviceSSOEnabled();
         
        // String comparison is exact and case-sensitive: a port of "443" and an empty port count
        // as different here even though getConfiguredURL treats an empty port as 443 when SSL is
        // on.
        if(mDeviceHost == null || !mDeviceHost.equals(mAppHost) || mDevicePort == null || !mDevicePort.equals(mAppPort)|| mDeviceBIHost == null || !mDeviceBIHost.equals(mBIHost) || mDeviceBIPort == null || !mDeviceBIPort.equals(mBIPort) || mDeviceUseSSL !=  mUseSSL || mDeviceUseSSO != mUseSSO ){  
          mServerPortHostChanged = true;  
        } 
        
        // Forces true when both groups have empty CRM and BI hosts, a case the comparison above
        // would score as unchanged; e.g. all four hosts "" with equal ports and flags still
        // returns true.
        if( mDeviceHost != null && mDeviceHost.isEmpty() && mAppHost != null && mAppHost.isEmpty() && mDeviceBIHost != null && mDeviceBIHost.isEmpty() && mBIHost != null && mBIHost.isEmpty()){
          mServerPortHostChanged = true; 
        }
        //log Method Exit 
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD); 
               
        return mServerPortHostChanged;
    }


    /* 
    * Determines whether the CRM and BI servers are up by opening
    * a simple socket connection to each of them.
    */ 

    public boolean isServerReachable() {
        // Returns true only when a connection opens first to the CRM host and port and then to the
        // BI host and port, as SSL sockets when usessl is on; any exception along the way,
        // including a non-numeric port, yields false after printing the stack trace.
        final String LOG_METHOD = "isServerReachable()";  

        //log Method Entry 
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD); 

        int configPort = 0;
        int configBIPort = 0;
        Socket socket = null;
        boolean isReachable = false; 

        String mHost = getConfiguredHost();
        String mPort = getConfiguredPort();
        String mBIHost = getConfiguredBIHost();
        String mBIPort = getConfiguredBIPort();
        boolean mIsSSL = isSSLEnabled();
        
        try { 
            // An empty port is replaced by 443 or 80 and that default is saved back into the
            // loginsetting preference, so this check changes stored settings; a port such as
            // "8443" is kept as is.
            if(mPort.equals("")) {
                if(mIsSSL) {
                    mPort = "443";
                } else {
                    mPort = "80";
                }
                AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loginsetting.port}", mPort);
            }
            
            if(mBIPort.equals("")) {
                if(mIsSSL) {
                    mBIPort = "443";
                } else {
                    mBIPort = "80";
                }
                AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loginsetting.biport}", mBIPort);
            } 
            // Integer.parseInt throws NumberFormatException on input such as "abc", which the
            // catch below turns into false.
            configPort = Integer.parseInt(mPort);
            configBIPort = Integer.parseInt(mBIPort);
            
            if(mIsSSL) { 
                // Registers a JSSE provider instance before fetching the default SSL factory;
                // Security.addProvider returns -1 and adds nothing when a provider with that name
                // is already installed, so repeat calls do not stack providers.
                Security.addProvider(new Provider());
                SSLSocketFactory factory =
                    (SSLSocketFactory)SSLSocketFactory.getDefault();
                // createSocket(host, port) connects at once, so reaching the close means the CRM
                // endpoint accepted the connection; the BI socket stays open for the finally block
                // to close.
                socket = factory.createSocket(mHost, configPort);
                socket.close();
                socket = factory.createSocket(mBIHost, configBIPort);
                // Force the SSL protocol and cipher suite.
                ((SSLSocket)socket).setEnabledProtocols(ENABLED_PROTOCOLS.split(",")); 
                ((SSLSocket)socket).setEnabledCipherSuites(ENABLED_CIPHER_SUITS.split(",")); 
                // Reached only if both connects and both setter calls succeeded.
                isReachable = true;  
            } else {
                // Plain-socket path with the same order: a failure on the CRM host skips the BI
                // attempt entirely.
                socket = new Socket(mHost, configPort);
                socket.close();
                socket = new Socket(mBIHost, configBIPort);
                isReachable = true;  
            } 
        } catch (Exception e) {
            e.printStackTrace(); 
        } 
        finally {
            // Closes whichever socket was assigned last; if the BI connect failed this is the CRM
            // socket already closed in the try, and closing an already closed Socket has no
            // effect.
            if (null != socket) 
                try {
                    socket.close(); 
                } catch (IOException e) {
                    e.printStackTrace(); 
                } 
        } 
        //log Method Exit 
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD); 
        return isReachable; 
    }
 
    //-------------------------------------------------------------------- 
    //   Utility methods of the ConnectionOverrideUtils class  
    //-------------------------------------------------------------------- 

    private String getConfiguredHost() {
        // Reads the CRM host the URL builders use; a missing value or a failed EL lookup
        // (evaluateELExpression returns null) becomes "", which getConfiguredURL treats as no
        // server.
        String LOG_METHOD = "getConfiguredHost()"; 

        //log Method Entry        
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        String host = (String)evaluateELExpression("#{preferenceScope.application.loginsetting.host}"); 
        if(host == null) { 
            host = ""; 
        } 
        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "CRM Host Value :: " + host); 
         
        //log Method Exit         
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);         

        return (host);
    } 

    /**
     * Same null-to-"" rule for the CRM port; an empty port is filled with 443 or 80 later by
     * getConfiguredURL and isServerReachable, never here.
     */
    private String getConfiguredPort() {
        String LOG_METHOD = "getConfiguredPort()"; 
                
        //log Method Entry 
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD); 

        String port = (String)evaluateELExpression("#{preferenceScope.application.loginsetting.port}"); 
        if(port == null) { 
            port = ""; 
        } 
        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "CRM Port Value :: " + port); 

        //log Method Exit 
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD); 
        return port;
    }

    /**
     * BI host counterpart of getConfiguredHost; within this class
     * getConfiguredConnectionURLForAnalytics writes this preference.
     */
    private String getConfiguredBIHost() {
        String LOG_METHOD = "getConfiguredBIHost()"; 

        //log Method Entry 
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD); 
        String host = (String)evaluateELExpression("#{preferenceScope.application.loginsetting.bihost}"); 
        if(host == null) { 
            host = ""; 
        } 
        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "BI Host Value :: " + host); 

        //log Method Exit 
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD); 

        return (host); 
    } 

    /**
     * BI port from the loginsetting group, "" when unset.
     */
    private String getConfiguredBIPort() {
        String LOG_METHOD = "getConfiguredBIPort()"; 
        //log Method Entry 
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD); 
         
        String port = (String)evaluateELExpression("#{preferenceScope.application.loginsetting.biport}"); 
        if(port == null) { 
            port = ""; 
        } 
        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "BI Port Value :: " + port); 

        //log Method Exit 
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD); 
        
        return (port);  
    } 

    /**
     * Reads the saved copy under the plain application keys, not the loginsetting group; only the
     * copy-back and comparison methods use these saved-copy getters.
     */
    private String getDeviceConfiguredHost() {
        String LOG_METHOD = "getDeviceConfiguredHost()"; 

        //log Method Entry 
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD); 
        
        String host = (String)evaluateELExpression("#{preferenceScope.application.host}");
        if(host == null) { 
            host = ""; 
        } 

        CommonLoggingUtils.logFine(LOG_CLASS,LOG_METHOD, "Local CRM Host Value :: " + host);

        //log Method Exit 
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

        return (host); 
    } 

    /**
     * Saved-copy CRM port, "" when unset.
     */
    private String getDeviceConfiguredPort() {
        String LOG_METHOD = "getDeviceConfiguredPort()"; 

        //log Method Entry 
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD); 
        
        String port = (String)evaluateELExpression("#{preferenceScope.application.port}");
        if(port == null) { 
            port = ""; 
        } 

        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "Local CRM Port Value :: " + port); 

        //log Method Exit 
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD); 

        return (port); 
    } 

    /**
     * Saved-copy BI host, "" when unset.
     */
    private String getDeviceConfiguredBIHost() {
        String LOG_METHOD = "getDeviceConfiguredBIHost()"; 

        //log Method Entry 
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD); 
        String host = (String)evaluateELExpression("#{preferenceScope.application.bihost}");  
        if(host == null) { 
            host = ""; 
        } 

        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "Local BI Host Value :: " + host); 

        //log Method Exit 
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD); 

        return (host); 
    } 

    /**
     * Saved-copy BI port, "" when unset.
     */
    private String getDeviceConfiguredBIPort() {
        String LOG_METHOD = "getDeviceConfiguredBIPort()"; 

        //log Method Entry 
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD); 
        
        String port = (String)evaluateELExpression("#{preferenceScope.application.biport}"); 
        if(port == null) { 
            port = ""; 
        } 
        
        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "Local BI Port Value :: " + port); 

        //log Method Exit 
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD); 

        return (port); 
    } 

    /**
     * A missing flag means false; a stored Boolean is unboxed as is. Every URL builder, including
     * the BI ones, takes its scheme from this one flag.
     */
    private boolean isSSLEnabled() {
        Boolean useSSL = false;  
        Object mUseSSL = evaluateELExpression("#{preferenceScope.application.loginsetting.usessl}"); 

        if(mUseSSL != null) { 
            useSSL =(Boolean)mUseSSL; 
        } 
        return (useSSL); 
    } 

    /**
     * Saved-copy SSL flag, false when unset; compared against isSSLEnabled in
     * hasServerHostandPortChanged.
     */
    private boolean isDeviceSSLEnabled() {
        Boolean deviceUseSSL = false; 
        Object mDeviceUseSSL = evaluateELExpression("#{preferenceScope.application.usessl}");

        if(mDeviceUseSSL != null) { 
            deviceUseSSL = (Boolean)mDeviceUseSSL; 
        } 

        return (deviceUseSSL);        
    } 

    /**
     * Debug flag from the loginsetting group, false when unset; read here only when copying into
     * the saved copy.
     */
    private boolean isDebugEnabled() {
        Boolean useDebug = false; 
        Object mUseDebug = evaluateELExpression("#{preferenceScope.application.loginsetting.debug}"); 
        if(mUseDebug != null) { 
            useDebug = (Boolean)mUseDebug; 
        } 
         
        return useDebug; 
    } 

    /**
     * Saved-copy debug flag, the source for rollbackDebugOptionValue and
     * copyDevicePrefValsToUserPrefVals.
     */
    private boolean isDeviceDebugEnabled() {
        Boolean deviceUseDebug = false; 
        Object mDeviceUseDebug = evaluateELExpression("#{preferenceScope.application.debug}"); 
        if(mDeviceUseDebug != null) { 
            deviceUseDebug = (Boolean)mDeviceUseDebug; 
        } 
        return (deviceUseDebug);
    } 

    private String getConfigServerURL() { 
        String configuredServerURL = getConfiguredURL(
            getConfiguredHost(), getConfiguredPort(), "/crmCommon", isSSLEnabled()); 
      
        return configuredServerURL;
    } 
  
    /**
     * Default login page; updateConnectionsEndpoints replaces it with the /crmUI variant on UWP
     * devices talking to a server that passes isServerR13AndAbove.
     */
    private String getCRMLoginServerURL() { 
        String configuredServerURL = getConfiguredURL(
            getConfiguredHost(), getConfiguredPort(), "/sales/faces/ZmsMore", isSSLEnabled()); 
      
        return configuredServerURL;
    } 

    // Login URL used by Windows (UWP) clients
    private String getCRMLoginServerURLForWindows() {
        String configuredServerURL = getConfiguredURL(
            getConfiguredHost(), getConfiguredPort(), "/crmUI/faces/ZmsMore", isSSLEnabled());
      
        return configuredServerURL;
    } 


    /**
     * REST base for the sales API, always the "latest" resource path on the CRM host and port.
     */
    private String getCRMSalesServerURL() { 
        String configuredServerURL = getConfiguredURL(
            getConfiguredHost(), getConfiguredPort(), "/salesApi/resources/latest", isSSLEnabled()); 
      
        return configuredServerURL;
    } 
    
    private String getCRMCommonServerURL() { 
        String configuredServerURL = getConfiguredURL(
            getConfiguredHost(), getConfiguredPort(), "/crmCommonApi/resources/latest", isSSLEnabled());
        
        return configuredServerURL;
    } 
 
    /**
     * Service API REST base, also on the CRM host and port.
     */
    private String getServiceApiServerURL() { 
        String configuredBIServerURL = getConfiguredURL(
            getConfiguredHost(), getConfiguredPort(), "/serviceApi/resources/latest", isSSLEnabled()); 
      
        return configuredBIServerURL;
    } 

    /**
     * Access-control URL for the login flow; in SSO mode it becomes the acsConnSSO connection URL,
     * otherwise the init accessControl property.
     */
    private String getCRMLoginAccessControlURL() { 
        String configuredServerURL = getConfiguredURL(
            getConfiguredHost(), getConfiguredPort(), "/sales/acsRest/authorization", isSSLEnabled());
       
        return configuredServerURL;
    } 

    // Access control URL used by Windows (UWP) clients
    private String getCRMLoginAccessControlURLForWindow() {
        String configuredServerURL = getConfiguredURL(
        getConfiguredHost(), getConfiguredPort(), "/crmUI/acsRest/authorization", isSSLEnabled());
       
        return configuredServerURL;
    } 

    /**
     * The three BI URLs use the BI host and port but the CRM SSL flag; an empty BI host yields ""
     * for all three.
     */
    private String getBIServerURL() { 
        String configuredBIServerURL = getConfiguredURL(
            getConfiguredBIHost(), getConfiguredBIPort(), "/analytics-ws", isSSLEnabled());
      
        return configuredBIServerURL;
    } 

    private String getBIAnalyticsServerURL(){ 
        String configuredBIServerURL = getConfiguredURL(
            getConfiguredBIHost(), getConfiguredBIPort(), "/analytics", isSSLEnabled());
      
        return configuredBIServerURL;
    } 

    private String getBIMobileServerURL(){ 
        String configuredBIServerURL = getConfiguredURL(
            getConfiguredBIHost(), getConfiguredBIPort(), "/mobile", isSSLEnabled());
      
        return configuredBIServerURL;
    } 

    private String getConfiguredURL(String host,String port, String uri, boolean isSSL) { 
        final String LOG_METHOD = "getConfiguredURL()"; 
        
        //log Method Entry        
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String serverURL = ""; 
        String myPort = port;
                 
        if(myPort == null || myPort.equals(""))
        {
            // if port was not specified, we need to specify a default
            if(isSSL)
            {
                myPort = "443";
            }
            else
            {
                myPort = "80";
            }
        }

        if(host != null && !host.equals("")){ 
            if(isSSL) { 
                serverURL = "https://" + host + ":" + myPort +uri; 
            } else { 
                serverURL = "http://" + host + ":" + myPort + uri; 
            } 
        } 
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

        return serverURL; 
    }
    
    /**
     * Derives the BI host from the CRM host by matching host-name patterns and writes the result
     * to the loginsetting bihost preference; the method returns nothing. A host that matches no
     * pattern, or an empty one, is copied unchanged, so BI then points at the CRM host.
     */
    public void getConfiguredConnectionURLForAnalytics() { 

        String analyticsServerUrl = getConfiguredHost();
        if(null == analyticsServerUrl) { 
            analyticsServerUrl="";
        }
        // String.matches needs the whole host to match. Example: abc-crm-ext.us.vendor.example
        // becomes abc-bi-ext.us.vendor.example; replace changes every occurrence of crm-ext, not
        // just the first.
        if(analyticsServerUrl.matches(".+-crm-ext\\.us\\.vendor\\.example")){ 
            // Analytics server is assumed to reside next to the CRM server
            analyticsServerUrl = analyticsServerUrl.replace("crm-ext", "bi-ext");
        } else if(analyticsServerUrl.matches("slc.+\\.us\\.vendor\\.example")){ 
            // For this pattern the host is kept and only fixed BI and CRM ports are stored,
            // overwriting any ports already in the loginsetting group.
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loginsetting.biport}", "10614");
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loginsetting.port}", "10616");
  
        } else if(analyticsServerUrl.matches(".+\\.vendordemos\\.example")){
            // Assumption: same domain
            // Replace '-crm' with '-bi'
            analyticsServerUrl = analyticsServerUrl.replace("-crm", "-bi");

            //replace 'crm-' with 'bi-'
            analyticsServerUrl = analyticsServerUrl.replace("crm-", "bi-");

        }else if(analyticsServerUrl.matches(".+\\.vendorhosting\\.example")){  
            // Assumption: same domain
            // Replace '-crm' with '-bi' 
            analyticsServerUrl = analyticsServerUrl.replace("-crm", "-bi"); 
            //replace 'crm-' with 'bi-' 
            analyticsServerUrl = analyticsServerUrl.replace("crm-", "bi-"); 
        } 
        // Runs after every branch, including the no-match case, so the bihost preference is always
        // overwritten. In the last two branches both replacements apply in turn, e.g.
        // x-crm.vendordemos.example becomes x-bi.vendordemos.example and crm-x.vendordemos.example
        // becomes bi-x.vendordemos.example.
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loginsetting.bihost}", analyticsServerUrl);
    } 
    
    /* 
       * Evaluate the given EL expression 
       * @param pELExpression To be evaluated 
       * @return Object 
       */ 
   private Object evaluateELExpression(String pELExpression) { 

       // Shared EL read behind the private getters: any exception from getELValue is logged as
       // severe and turned into null, so callers see the same result as a missing preference and
       // apply their defaults.
       final String LOG_METHOD = "evaluateELExpression()";  

       //log Method Entry 
       CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD); 

       Object mObj = null; 

       try { 
           mObj = AdfmfJavaUtilities.getELValue(pELExpression); 
       } catch (Exception ex) { 
           CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, " Exception while Evaluating Expression -- " +  ex.getMessage());                     
       } 

       //log Method Exit 
       CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD); 

       return mObj; 
   } 

 /**
  * Fills in defaults only for preferences that are null: usessl true, debug false, both ports "".
  * Existing values, including an explicit false or an empty port, are left alone. Unlike the
  * getters it calls getELValue directly, so an exception from the EL lookup reaches the caller.
  */
 public void defaultConnectionVariable() {
      Boolean useSSL;
      useSSL = (Boolean)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.loginsetting.usessl}");
        
      if(null == useSSL){
         //Setting default Value
         AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loginsetting.usessl}",new Boolean(true));
      }
      
      Boolean debug;
      debug = (Boolean)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.loginsetting.debug}");
      if(null == debug){
         //Setting default Value
         AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loginsetting.debug}",new Boolean(false));
      }
      
      String crmPort;
      crmPort = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.loginsetting.port}");
      if(null == crmPort){
         //Setting default Value
         AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loginsetting.port}","");
      }
      
      String biPort;
      biPort = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.loginsetting.biport}");
      if(null == biPort){
         //Setting default Value
         AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loginsetting.biport}","");
      }
      // Set on every call, whether or not any default was written.
      AdfmfJavaUtilities.setELValue("#{applicationScope.didDefaultSettingValue}","Y");
  }
  
  /**
   * Treats the server as R13 or above when a GET to /crmRestApi/resources on the CRM host returns
   * HTTP 200; any other status, or an exception while connecting (responseCode then stays 0),
   * gives false.
   */
  public boolean isServerR13AndAbove(){
    final String LOG_METHOD = "isServerR13AndAbove()";  
    //log Method Entry 
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD); 
    boolean isServerR13AndAbove = false;
    int responseCode = 0;
    String url= getConfiguredURL(
        getConfiguredHost(), getConfiguredPort(), openURLforServerVersion, isSSLEnabled());
    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "isServerR13AndAbove: openURL : " + url);

    // A new adapter is made per call and its request properties cleared before use; the only
    // header passed in is Accept-Language.
    RestServiceAdapterFactory factory = RestServiceAdapterFactory.newFactory();
    RestServiceAdapter restServiceAdapter = factory.createRestServiceAdapter();
    restServiceAdapter.clearRequestProperties();
    HashMap httpHeadersValue = new HashMap();

    Locale locale = Locale.getDefault();
    // Locale.toString separates language and country with '_', so a default locale of en_US is
    // sent as en-US.
    httpHeadersValue.put("Accept-Language", locale.toString().replace('_','-'));       
    try {
      HttpConnection connection =  restServiceAdapter.getHttpConnection("GET", url, httpHeadersValue);
      responseCode = connection.getResponseCode();
      CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "isServerR13AndAbove responseCode : " + responseCode);
    }catch(Exception e){
     CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    if(responseCode == 200) {
      isServerR13AndAbove = true;
    } else {
      isServerR13AndAbove = false;
    }
    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "isServerR13AndAbove :: " + isServerR13AndAbove);
    return isServerR13AndAbove;
  }

    /**
     * SSO flag from the loginsetting group, false when unset; it chooses between the SSO and plain
     * branches in updateConnectionsEndpoints.
     */
    private boolean isSSOEnabled() {
        Boolean useSSO = false;  
        Object mUseSSO = evaluateELExpression("#{preferenceScope.application.loginsetting.enableSSO}"); 

        if(mUseSSO != null) { 
            useSSO =(Boolean)mUseSSO; 
        } 
        return (useSSO); 
    }

   /**
    * Saved-copy SSO flag, compared in hasServerHostandPortChanged.
    */
   private boolean isDeviceSSOEnabled() {
        Boolean deviceUseSSO = false; 
        Object mDeviceUseSSO = evaluateELExpression("#{preferenceScope.application.enableSSO}");

        if(mDeviceUseSSO != null) { 
            deviceUseSSO = (Boolean)mDeviceUseSSO; 
        } 

        return (deviceUseSSO);        
    }
   
   /**
    * Builds the federated-authentication settings map for the "init" connection and applies it
    * through override. Login, logout, success and failure URLs all get the same token relay URL;
    * the access-control entry names a connection id rather than a URL, and parseTokenRelayResponse
    * arrives as the string "true" or "false". addPrivileges adds the PrivilegeFilter from the
    * current init overrides before the map becomes a settings URL.
    */
   public void createSSOMapAndOverride(String loginServerURLSSO,String accessControlConnectionReference, String parseTokenRelayResponse){
       Map <String, Object> ssoConnMap = new HashMap<String, Object>();
       ssoConnMap.put("AuthServerType", "FederatedAuthentication"); 
       ssoConnMap.put("LoginURL", loginServerURLSSO); 
       ssoConnMap.put("LogoutURL", loginServerURLSSO); 
       ssoConnMap.put("LoginSuccessURL", loginServerURLSSO);                       
       ssoConnMap.put("LoginFailureURL", loginServerURLSSO);                      
       ssoConnMap.put("AccessControl", accessControlConnectionReference); // 'acsConn' Vs 'acsConnSSO'                      
       ssoConnMap.put("ParseTokenRelayResponse", parseTokenRelayResponse); // 'false' Vs 'true'
       // Boolean and Integer values reach the settings URL through string concatenation in
       // createOverrideUrl, e.g. true and 54000.
       ssoConnMap.put("HideAddressBar", true); 
       ssoConnMap.put("SessionTimeOutValue",54000); // 15 hrs Timeout 
       ssoConnMap.put("IdleTimeOutValue", 28800); //8hrs Timeout 
       ssoConnMap.put("RememberUsernameAllowed", "true");
       ssoConnMap.put("FedAuthUsernameParamName","userid,sso_username");
      
       override(addPrivileges(ssoConnMap));
   }
    private String getConfiguredConnectionURLforLoginforSSO(String uri) { 
        String url = getConfiguredURL(
            getConfiguredHost(), getConfiguredPort(), uri, isSSLEnabled());
        if(url.contains("tokenrelay")){
            if(url.contains(".crm.")){
                url=url.replace(".crm.",".fs.");  
            } else if(url.contains("-crm-") ) {
                url=url.replace("-crm-","-fs-");
            } 
            if(url.contains("10615")){
                url=url.replaceAll("10615","10613");
            } else if(url.contains("10616")) {
                url=url.replaceAll("10616","10614");
            }
        }
        return url;
    } 


    /**
     * Turns the SSO map into a settings URL, hands it to updateSecurityConfigWithURLParameters for
     * the "init" connection, refreshes application information, then pauses the calling thread for
     * 500 ms. The catch around createOverrideUrl rethrows the same exception, so a failure there
     * stops before any update.
     */
    public void override(Map<String, Object> ssoConnMap) {
            String url = null;

            try {
                url = createOverrideUrl(ssoConnMap,"com.oraclecorp.vertical.cg.RetailExecution");
            } catch (Exception e) {
               throw e;
            }
            AdfmfJavaUtilities.updateSecurityConfigWithURLParameters(url, "init", "updateSecurityConfigWithURLParameters", false);
            AdfmfJavaUtilities.updateApplicationInformation(false);
              
           // An interrupt during the pause is printed and the method returns normally.
           try {
            Thread.sleep(500L);
                } catch (InterruptedException e) {
            e.printStackTrace();
        }

        
    }                      


    public String createOverrideUrl(Map<String, Object> map, String appName) {
            String url = "http://settings/" + "?" +
                "ApplicationName" +
                "::=" + appName;
            
            Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                String entryKey = entry.getKey();
                Object value = entry.getValue();
                // ArrayList values become one comma-joined string, with each element URL-encoded
                // when the key is URL-like.
                if (value instanceof ArrayList) {
                    value = stringArrayToString(entryKey, (ArrayList)value, true);
                } else if ("CustomAuthHeaders".equals(entryKey) &&
                           value instanceof Map) {
                    value = getCustomAuthHeadersString((Map)value);
                } else if (isUrl(entryKey, value)) {
                    try {
                        value =
          URLEncoder.encode((String)value, "UTF-8").replace("+", "%20");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                url = url + "&" + entryKey + "::=" + value;
            }
            return url;
        }

/**
 * Joins headers as key:value pairs separated by commas, e.g. {A=1, B=2} gives A:1,B:2 in the map's
 * iteration order; null or empty input gives "". The loop always leaves one trailing comma, which
 * the check after it removes.
 */
public String getCustomAuthHeadersString(Map<String, String> customAuthHeaders) {
        if (customAuthHeaders == null || customAuthHeaders.size() == 0) {
            return "";
        }
        StringBuilder buffer = new StringBuilder();
        for (Map.Entry<String, String> entry : customAuthHeaders.entrySet()) {
            buffer.append(entry.getKey()).append(':').append(entry.getValue());
            buffer.append(',');
        }
        if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) == ',') {
            buffer.deleteCharAt(buffer.length() - 1);
        }
        return buffer.toString();
    }

    /**
     * Comma-joins list elements with no trailing comma, e.g. [a, b] gives a,b and an empty list
     * gives "". A null element fails isUrl's value test and is appended as the text null.
     */
    protected String stringArrayToString(String entryKey, ArrayList<String> list, boolean urlEncode) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Iterator<String> it = list.iterator(); it.hasNext(); ) {
            if (first) {
                first = false;
            } else {
                sb.append(',');
            }
            String value = it.next();
            // Only URL-encode the value when entryKey denotes a URL.
            if (urlEncode && isUrl(entryKey, value)) {
                try {
                    sb.append(URLEncoder.encode(value, "UTF-8").replace("+", "%20"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                sb.append(value);
            }
        }
        return sb.toString();
    }

    /**
     * Case-insensitive test on the key: it ends in url or endpoint, or equals oauthscope, and the
     * value is non-null. LoginSuccessURL qualifies; AccessControl and PrivilegeFilter do not.
     */
    protected boolean isUrl(String key, Object value) {
        return ((key.toLowerCase().endsWith("url") || key.toLowerCase().endsWith("endpoint") || key.toLowerCase().equals("oauthscope")) &&
                value != null);
    }

    
    /**
     * Copies the PrivilegeFilter entry from the current overrides of the "init" connection into
     * the given map after URL-encoding it, and returns that same map object; the value is encoded
     * here because createOverrideUrl does not encode that key.
     */
    private Map<String, Object> addPrivileges(Map<String, Object> map) { 
      
       Map<String, String> overrides = OverrideManager.getOverrides("init"); 
       String privilegeFilters = (String)overrides.get("PrivilegeFilter"); 
      
       try{ 
          privilegeFilters = URLEncoder.encode(privilegeFilters, "UTF-8"); 
       }catch(UnsupportedEncodingException e){ 
          e.printStackTrace(); 
       } 
       map.put("PrivilegeFilter", privilegeFilters); 
       
       return map; 
   } 

    /**
     * Public view of the loginsetting SSO flag for code outside this class.
     */
    public boolean isSSOEnabledInRetailExecution(){
       return isSSOEnabled(); 
    } 
  
}
