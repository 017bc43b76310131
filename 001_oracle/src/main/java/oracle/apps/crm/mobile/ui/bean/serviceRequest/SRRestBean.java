/*
 * Sends a JSON payload by POST to a named REST connection, with the ADF resource-item media type
 * as the Content-Type. A new adapter is created and configured for each call before sending, and
 * the outcome is only written to the log.
 */
package oracle.apps.crm.mobile.ui.bean.serviceRequest;

import java.util.Arrays;
import java.util.logging.Level;

import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.maf.api.dc.ws.rest.RestServiceAdapter;
import oracle.maf.api.dc.ws.rest.RestServiceAdapterFactory;

public class SRRestBean {
    public SRRestBean() {
        super();
    }
    private final static String RESOURCE_ITEM_PLUS_JSON = "application/vnd.oracle.adf.resourceitem+json";

    private static ADFMobileLogger logger =
        ADFMobileLogger.createLogger(SRRestBean.class);

    /**
     * connectionName selects the configured endpoint and requestURI is the path sent under it. The
     * response text is kept in a local variable and not handed back, because the method returns
     * nothing.
     */
    public static void generatePost(String connectionName, String requestURI, String payload){
        String response = "";
        if (logger.isLoggable(Level.INFO))
            logger.info("Configuring REST service adapter...");
        RestServiceAdapter restServiceAdapter =
            RestServiceAdapterFactory.newFactory().createRestServiceAdapter();
        // The request properties are cleared before the Content-Type header is added, so this
        // adapter starts from an empty header list.
        restServiceAdapter.clearRequestProperties();
        restServiceAdapter.setConnectionName(connectionName);
        restServiceAdapter.setRequestMethod("POST");
        restServiceAdapter.addRequestProperty("Content-Type",RESOURCE_ITEM_PLUS_JSON);
        restServiceAdapter.setRetryLimit(0);
        restServiceAdapter.setRequestURI(requestURI);
        try {

            if (logger.isLoggable(Level.INFO))
                logger.info("Connection Name: " +
                             restServiceAdapter.getConnectionName());
            if (logger.isLoggable(Level.INFO))
                logger.info("Endpoint: " +
                             restServiceAdapter.getConnectionEndPoint(connectionName));
            if (logger.isLoggable(Level.INFO))
                logger.info("Payload: " + payload);
                response = restServiceAdapter.send(payload);
            
        } catch (Exception ex) {
            // Send failures are logged at SEVERE, first the message and then the stack trace, and
            // are not rethrown, so the caller sees no exception.
            if (logger.isLoggable(Level.SEVERE))
                logger.severe("generatePost() failed: " +ex.getMessage());
            if (logger.isLoggable(Level.SEVERE))
                logger.severe(Arrays.toString(ex.getStackTrace()));
        }

    }
}
