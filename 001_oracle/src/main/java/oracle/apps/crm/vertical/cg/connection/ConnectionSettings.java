package oracle.apps.crm.vertical.cg.connection;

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
     * Supplies the alert texts used by showConnectivityFailureMessage.
     */
    private static ResourceBundle resourceBundle =
        (XliffResourceBundle)XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");
    public ConnectionSettings() {
        super();
    }
    
       
    
    public static String getConfiguredHost() {
        String persistedHost = "";
            try{
                persistedHost =
                            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.host}");
                            // A blank or whitespace-only host becomes empty, so getSettingsURL
                            // returns an empty URL for it; a non-blank host is returned untrimmed.
                            if(persistedHost==null || persistedHost.trim().length()==0)
                                persistedHost="";
            }catch(Exception e)
              {
                    
              }
        return persistedHost;
    }
    
    public static String getConfiguredPort() {
                 String persistedPort = "";
            try{
            persistedPort =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.port}");
            // A missing port becomes empty, which getSettingsURL and isHostReachable treat as "use
            // the default port".
            if (persistedPort == null)
                persistedPort="";
            }
            catch(Exception e)
            {
                
            }
            return persistedPort;
    }
    
    public static boolean isSSLEnabled() {
            // Defaults to true: a null preference makes the unboxing below throw, which is caught,
            // so an unset flag means SSL.
            boolean useSSL = true;
            try{
            Boolean perisitedUseSSL =
            (Boolean)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.useSSL}");
            useSSL = perisitedUseSSL;
            }
            catch(Exception e)
            {
                
            }
            return useSSL;
    }
    
    public static String getConfiguredServerURL() {
        
        String configuredServerURL =
            getSettingsURL(getConfiguredHost(), getConfiguredPort(), isSSLEnabled());
        return configuredServerURL;
        
    }
    /*Builds the server URL from host, port and SSL flag; an empty port falls back to the default one*/
    private static String getSettingsURL(String host, String port, boolean isSSL) {
        String serverURL = "";
        String myPort = port;
        // Example: port "" with SSL true gives "443", with SSL false "80".
        if (("".equals(myPort))) {
            if (isSSL) {
                myPort = "443";
            } else {
                myPort = "80";
            }                
            // Checks the stored preference rather than the port argument, so a call from
            // isConnectionChanged with an empty old port writes the default only when the current
            // preference is also empty.
            if(getConfiguredPort().isEmpty()){
                AdfmfJavaUtilities.setELValue("#{preferenceScope.application.port}",myPort);   
            }
        }
        // An empty host gives an empty URL whatever the port; ConnectionOverride skips its
        // endpoint overrides in that case.
        if (!"".equals(host)) {
            if (isSSL) {
                serverURL = "https://" + host + ":" + myPort;
            } else {
                serverURL = "http://" + host + ":" + myPort;
            }
        }
        return serverURL;        
    }
    
    public static void updateTempConnectionParameters(){
        try{
        /*Keep old host, port and useSSL*/
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.oldHost}", getConfiguredHost());
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.oldPort}", getConfiguredPort()) ;
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.oldUseSSL}", isSSLEnabled());
        }
        catch(Exception e)
          {
            
          }
    }
    
    /* Checks whether the connection settings have changed or not*/
    public static boolean isConnectionChanged(){
        boolean connectionChanged = false;
        String oldHost = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.oldHost}");
        String oldPort = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.oldPort}");        
        Boolean oldUseSSL = (Boolean)AdfmfJavaUtilities.getELValue("#{pageFlowScope.oldUseSSL}");
        // A missing SSL snapshot is treated as plain HTTP.
        oldUseSSL = oldUseSSL != null ? oldUseSSL : false;  
        String olderEndpoint = getSettingsURL(oldHost,oldPort,oldUseSSL);
        String updatedEndpoint = getConfiguredServerURL();
        connectionChanged = !(olderEndpoint.equals(updatedEndpoint));        
        return connectionChanged;                 
    }

    public static String getApplicationId() {
        ApplicationInformation ai = AdfmfContainerUtilities.getApplicationInformation();
        return ai.getId();
    }

    public static boolean isHostReachable() {
        int configPort = 0;
        Socket client = null;
        boolean isReachable = false;
        try {
            String host =getConfiguredHost();
            String port = getConfiguredPort();
           boolean  isSSL = isSSLEnabled();
            
            // Uses the same default as getSettingsURL, but writes the preference whenever the
            // stored port is empty.
            if (port.equals("")) { 
                if(isSSL)
                    port = "443";
                else
                    port = "80";
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.port}",port);
            }
            
            configPort = Integer.parseInt(port);
            host = getConfiguredHost();
            // Reachability means only that creating the socket returned without an exception; no
            // SSL handshake is started explicitly here.
            if(isSSL){
                SSLSocket socket;               
                // Attach the SSL provider
                Security.addProvider(new Provider());
                // Get SSLSocketFactory object
                SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                // create socket object connected to the host
                socket = (SSLSocket) factory.createSocket(host, configPort);
                // Kept in client so the finally block closes it.
                client = socket;
                isReachable = true;                
            }else{           
                client = new Socket(host, configPort);
                isReachable = true;
            }
        } catch (Exception ex) {
            
        } finally {
            if(null != client) {
                try {
                    client.close();
                } catch (IOException e) {
                    // It's no issue if closing the socket fails
                }
            }        
        }
        
        // The alert is shown only when a host is configured, so an empty host returns false
        // silently.
        if(getConfiguredHost().length() > 0 && !isReachable) {
        	showConnectivityFailureMessage();
        }
        
        return isReachable;
    }

    public static boolean didUserEverLoggedin() {
            String userEverLoggedIn = "N";
            try{
                 userEverLoggedIn =
                    (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.didEverLogin}");
            }
            catch(Exception e)
            {
                
            }
        // A null value or anything other than "Y" counts as never logged in.
        return "Y".equals(userEverLoggedIn);
    }
    
    /**
     * Clears only the application-scope flag; the persisted didEverLogin preference is left
     * unchanged.
     */
    public static void resetUserLoggedIn() {
        AdfmfJavaUtilities.setELValue("#{applicationScope.isUserLoggedIn}","N");
    }
    
    private static void showConnectivityFailureMessage() {        
    	// These lookups sit outside the try block, so a missing key throws out of this method and
    	// out of isHostReachable.
    	String connection_faliure = resourceBundle.getString("ServerUnreachable");    	
    	String error_message = resourceBundle.getString("Error");
    	String Ok_message = resourceBundle.getString("OK");
    	try {
    		AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "handleAlertPopup", new Object[]{connection_faliure, null, error_message, Ok_message});	
    	}catch(Exception e) {
            
        }
    }
    
}
