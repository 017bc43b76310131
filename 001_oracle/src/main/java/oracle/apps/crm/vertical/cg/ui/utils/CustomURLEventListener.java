package oracle.apps.crm.vertical.cg.ui.utils;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.event.Event;
import oracle.adfmf.framework.event.EventListener;
import oracle.adfmf.framework.exception.AdfException;

public class CustomURLEventListener implements EventListener {

    /**
     * An instance field using getClass(), so a subclass logs under its own class name.
     */
    private final Class LOG_CLASS = this.getClass();

    /** Constructor
     */
    public CustomURLEventListener() {
        super();
    }

    /** This method will be invoked when the custom deeplink is clicked
     * 
     */
    public void onOpen(String url) {
    }

    /** onMessage method can be used to set custom EL values in the mobile application when a custom deeplink is clicked
     * so as to decide on which page it should take us to or set any other custom EL values
     */
    public void onMessage(Event event) {
        final String LOG_METHOD = "onMessage()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // Target url.
        String payload = event.getPayload();
        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "Payload : " + payload);

        //Split the payload to fetch the invocation parameters
        String[] urlTokens = payload.split("/");

        //Follow the custom url structure
        if (urlTokens.length != 3) {
            //print some message to trace window
            CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "Invalid invocation parameters");

        } else {
            //Parse the custom url parameters
            String paramsList = urlTokens[2];

            //Split the parameters, which will be contained in urlTokens[2], separated by ',' in the valid input
            String[] params = paramsList.split(",");

            //Hardcoding these to 5 here. This needs to be modified accordingly to the number os parameters that need to be passed into the mobile application using the custom URL
            if (params.length != 5) {

                CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "Invalid invocation parameters");

            } else {
                    String crmhostname = params[0];
                    if (crmhostname == null){
                        crmhostname = "";
                    }
                    String crmport = params[1];
                    if (crmport == null){
                        crmport = "";
                    }
                    String bihostname = params[2];
                    if (bihostname == null){
                        bihostname = "";
                    }
                    String biport = params[3];
                    if (biport == null){
                        biport = "";
                    }
                    // SSL is on only for the exact lowercase text true. Any other value, including
                    // TRUE, leaves it false.
                    Boolean ssl=false;
                    if(params[4].equals("true")){
                        ssl = true;
                    }

                    try{
                            // The four strings and the Boolean are written in this order. If one
                            // write throws, the later writes are skipped and the error is logged
                            // at SEVERE.
                            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loginsetting.host}",crmhostname);
                            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loginsetting.port}",crmport);
                            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loginsetting.bihost}",bihostname);
                            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loginsetting.biport}",biport);
                            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loginsetting.usessl}",ssl);
                    }catch (Exception e){
                        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, e);
                    }

                    // Method exit is logged only on this fully valid path.
                    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
                }
        }
   }

    public void onError(AdfException adfe) {

    }
}
