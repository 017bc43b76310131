/*
 * Reads and checks the server settings stored in the application's preference scope: host, port
 * and SSL flag. It turns them into a base URL with a default port, snapshots them in page-flow
 * scope to detect edits, and probes the host with a socket. All getters swallow lookup exceptions
 * and fall back to defaults. getSettingsURL and isHostReachable write the default port back to
 * preferences, so later reads see "443" or "80" instead of an empty port. The same class tracks
 * the login flags that LoginHandler sets, and it shows a localized alert through the container
 * when the host cannot be reached.
 */
package oracle.apps.crm.mobile.model.connection;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.IOException;
import java.net.Socket;
import java.security.Security;
import java.util.ResourceBundle;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import oracle.adfmf.framework.ApplicationInformation;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.mobile.util.ADFMobileLogger;

public class ConnectionSettings {

    private static ADFMobileLogger logger =
        ADFMobileLogger.createLogger(ConnectionSettings.class);
    /**
     * A comma-separated list; isHostReachable splits it and ENABLED_PROTOCOLS into arrays and
     * applies both to the SSL socket before closing it.
     */
    private static final String ENABLED_CIPHER_SUITS = "TLS_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_RSA_WITH_AES_128_CBC_SHA,TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA,"
            + "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA,TLS_DHE_DSS_WITH_AES_128_CBC_SHA";
    private static final String ENABLED_PROTOCOLS = "TLSv1,SSLv3";
    private static ResourceBundle resourceBundle;
    static {
        // Loaded once when the class initializes. It supplies the three strings used by
        // showConnectivityFailureMessage.
        resourceBundle =
                XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.mobile.ui.resourcebundle.ViewControllerBundle");
    }
    
    /**
     * Returns the host name of the Oracle Sales Cloud instance to which this application connects.
     * @return the configured host, or an empty string if none is set
     */
    public static String getConfiguredHost() {
        String persistedHost = "";

        try {
            persistedHost =
                    (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.host}");
            // A null or whitespace-only value becomes "", but a non-blank host comes back
            // untrimmed. A failing EL lookup or cast also leaves "".
            if (null == persistedHost ||
                persistedHost.trim().length() == 0) {
                persistedHost = "";
            }
        } catch (Exception e) {

        }

        return persistedHost;
    }
    
    /**
     * Returns the port number to which server to which this application connects.
     * @return the configured port, or an empty string if none is set
     */
    public static String getConfiguredPort() {
        String persistedPort = "";
        try {
            persistedPort =
                    (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.port}");
            // Only null is replaced; any other stored string, blank included, is returned as is.
            if (null == persistedPort) {
                persistedPort = "";
            }
        } catch (Exception e) {
        }

        return persistedPort;
    }

    /**
     * Returns a value indicating whether the SSL is enabled for the connection. By default the SSL is enabled for the connection.
     * @return true if SSL is enabled
     */
    public static boolean isSSLEnabled() {
        boolean useSSL = true;
        try {
            Boolean perisitedUseSSL =
                (Boolean)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.useSSL}");
            // If the preference is unset, unboxing null throws a NullPointerException. The catch
            // then leaves the default true, so SSL is on unless the stored value is explicitly
            // false.
            useSSL = perisitedUseSSL;
        } catch (Exception e) {
        }
        return useSSL;
    }
    
    /**
     * Returns a value indicating the connect URL
     * @return connect URL
     */
    public static String getConfiguredServerURL() {
        return ConnectionSettings.getSettingsURL(getConfiguredHost(), getConfiguredPort(), isSSLEnabled());
    }

    /**
     * Internal helper method to determine and generate the URL based in the variating input variables.
     * @param host
     * @param port
     * @param isSSL
     * @return string representation of the generated URL
     */
    private static String getSettingsURL(String host, String port,
                                         boolean isSSL) {
        String serverURL = "";
        String myPort = port;
        // An empty port is replaced with 443 or 80 by SSL mode and persisted to preferences as a
        // side effect. This happens even when the host is empty and no URL is built.
        if ("".equals(myPort)) {
            if (isSSL) {
                myPort = "443";
            } else {
                myPort = "80";
            }
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.port}",
                                          myPort);
        }
        // With no host, the result is the empty string. ConnectionOverride relies on that to skip
        // overriding.
        if (!"".equals(host)) {
            if (isSSL) {
                serverURL = "https://" + host + ":" + myPort;
            } else {
                serverURL = "http://" + host + ":" + myPort;
            }
        }
        return serverURL;
    }
    
    /**
     * Updates the connection parameters to a temporary variables kept in the pageflow scope
     */
    public static void updateTempConnectionParameters() {
        // Takes the snapshot that isConnectionChanged later compares against, so it must run in
        // the same page flow before the settings are edited.
        try {
            
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.oldHost}",
                                          getConfiguredHost());
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.oldPort}",
                                          getConfiguredPort());
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.oldUseSSL}",
                                          isSSLEnabled());
        } catch (Exception e) {
        }
    }
    
    /**
     * Returns a value indicating whether the connection paramters have been updated or not
     * @return true if the endpoint differs from the one kept in the pageflow scope
     */
    public static boolean isConnectionChanged() {
        boolean connectionChanged = false;
       
        String oldHost =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.oldHost}");
        String oldPort =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.oldPort}");
        Boolean oldUseSSL =
            (Boolean)AdfmfJavaUtilities.getELValue("#{pageFlowScope.oldUseSSL}");
        // A missing snapshot flag counts as non-SSL, and an empty old port is defaulted to match
        // it before the URL is rebuilt.
        oldUseSSL = oldUseSSL != null ? oldUseSSL.booleanValue() : false;
        if ("".equals(oldPort)) {
            oldPort = oldUseSSL ? "443" : "80";
        }
        String olderEndpoint = ConnectionSettings.getSettingsURL(oldHost, oldPort, oldUseSSL);

        String updatedEndpoint = ConnectionSettings.getConfiguredServerURL();

        connectionChanged = !olderEndpoint.equals(updatedEndpoint);
        
        return connectionChanged;
    }
    

    public static String getApplicationId() {
        ApplicationInformation ai =
            AdfmfContainerUtilities.getApplicationInformation();
        // Returns the id from the container's application information.
        return ai.getId();
    }

    /**
     * Checks if the host to which the application should connect is reachable.
     * @return a value indicating whether the host is reachable
     */
    public static boolean isHostReachable() {
        // The check passes only if a plain or SSL socket to the stored host and port can be
        // opened. Any exception, including a non-numeric port or an unknown host, leaves it false.
        int configPort = 0;
        Socket socket = null;
        boolean isReachable = false;
        try {
            String host = getConfiguredHost();
            String port = getConfiguredPort();
            boolean isSSL = isSSLEnabled();

            //default port
            if (port.equals("")) {
                if (isSSL) {
                    port = "443";
                } else {
                    port = "80";
                }
                // Writes the default port back so later getConfiguredPort calls return it instead
                // of "".
                AdfmfJavaUtilities.setELValue("#{preferenceScope.application.port}",
                                              port);
            }
            configPort = Integer.parseInt(port);
            host = getConfiguredHost();
            
            if (isSSL) {
                // Security.addProvider returns -1 and leaves the provider list unchanged when a
                // provider with the same name is already installed, so repeated checks don't add
                // duplicates.
                Security.addProvider(new Provider());

                SSLSocketFactory factory =
                    (SSLSocketFactory)SSLSocketFactory.getDefault();
               //Default host and port number
                socket = (SSLSocket)factory.createSocket(host, configPort);
                ((SSLSocket)socket).setEnabledProtocols(ENABLED_PROTOCOLS.split(","));
                ((SSLSocket)socket).setEnabledCipherSuites(ENABLED_CIPHER_SUITS.split(","));
                // Set once the connection is opened. No data is sent, so the TLS handshake is not
                // started and the check is about TCP reachability.
                isReachable = true;
            } else {
                //Default host and port number
                socket = new Socket(host, configPort);
                isReachable = true;
            }

        } catch (Exception e) {
            //Unknown Host Exception - catch as Unreachable
            //Bad Input for host / port
        } finally {
            // The probe socket is always closed, whether or not the check succeeded; close errors
            // are ignored.
            if (null != socket) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }                           
        // The alert appears only when a host is stored. With an empty host, the method returns
        // false silently.
        if (getConfiguredHost().length() > 0 && !isReachable) {                    
            showConnectivityFailureMessage();                    
        }
        return isReachable;
    }

    /**
     * Returns a value indicating whether the user ever logged in the application
     * @return true if the user has logged in at least once
     */
    public static boolean didUserEverLoggedin() {
        String userEverLoggedIn = "N";
        try {
            userEverLoggedIn =
                    (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.didEverLogin}");
        } catch (Exception e) {
        }
        // True only for the exact string "Y"; null or a failed lookup gives false.
        return "Y".equals(userEverLoggedIn);
    }
    
    /**
     * Sets the value to reset the flag for user not logged in
     */
    public static void resetUserLoggedIn() {  
        // Counterpart of LoginHandler.loginSuccess, which sets the same application-scope flag to
        // "Y".
        AdfmfJavaUtilities.setELValue("#{applicationScope.isUserLoggedIn}",
                                      "N");
    }
    
    private static void showConnectivityFailureMessage() {
        // The bundle lookups sit outside the try, so a missing key throws a
        // MissingResourceException to the caller.
        String connection_faliure = resourceBundle.getString("ServerUnreachable");
        String error_message = resourceBundle.getString("Error");  
        String Ok_message = resourceBundle.getString("OK");    
        try { 
            Object[] params      = new Object[] { connection_faliure, null, error_message, Ok_message };
            // The arguments follow navigator.notification.alert's order: message, callback (none
            // here), title, button label. They are run in the Setup feature, and any failure is
            // ignored.
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction("Setup", "navigator.notification.alert",params);
        } catch(Exception e) {
            
        }        
    }
    
}
