/*
 * Asks the native container whether the device has a network connection and returns false whenever
 * the answer is missing or unreadable.
 */
package oracle.apps.mobile.ui.bean;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.json.JSONException;
import oracle.adfmf.json.JSONObject;
import oracle.apps.mobile.util.ADFMobileLogger;

public class NetworkBean {
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(NetworkBean.class);

    
    public static boolean isIsConnected() {
        boolean isConnected = false;
        String networkDetails = null;
        try {
            // The reply is expected to be JSON text such as {"isConnected":true}; a null or empty
            // reply leaves the result false.
            networkDetails = (String)AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                               "application.checkConnection",
                                                                               new Object[0]);
            if (networkDetails != null && networkDetails.length() > 0) {
                JSONObject obj = new JSONObject(networkDetails);
                if (obj != null) {
                    // A reply without an isConnected boolean throws JSONException, which is
                    // caught, so the method returns false.
                    isConnected = obj.getBoolean("isConnected");
                }
            }
        } catch (JSONException e) {

        } 

        return isConnected;
    }

}
