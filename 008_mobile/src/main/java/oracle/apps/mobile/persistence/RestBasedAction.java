/*
 * Base for actions backed by a single REST call. The constructor records the HTTP method, maps it
 * to a numeric id, and stores the request and response media types. invoke opens a connection
 * through a new RestServiceAdapter with locale, channel and framework-version headers, writes any
 * payload, and wraps either the connection or the IOException in a RestBasedResponse. Subclasses
 * supply the endpoint and payload.
 */
package oracle.apps.mobile.persistence;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import javax.microedition.io.HttpConnection;

import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;
import oracle.maf.api.dc.ws.rest.RestServiceAdapter;
import oracle.maf.api.dc.ws.rest.RestServiceAdapterFactory;

public abstract class RestBasedAction extends Action {
	private static ADFMobileLogger logger = ADFMobileLogger.createLogger(RestBasedAction.class);
    
    /**
     * The list is colon-delimited so that a name wrapped in colons can only match a whole entry;
     * see isWellKnownAction.
     */
    private String WELL_KNOWN_ACTIONS = ":get:create:update:delete:replace:";
	/**
	 * Each array index equals the REST_METHOD_* constant below; setMethod relies on this to derive
	 * methodId from the method string.
	 */
	public static final String[] REST_METHODS = { "UNKNOWN", "CREATE",	"DELETE", "GET", "PATCH", "PUT", "POST"};
	public static final int REST_METHOD_UNKNOWN = 0 ;
	public static final int REST_METHOD_CREATE = 1 ;
	public static final int REST_METHOD_DELETE = 2 ;
	public static final int REST_METHOD_GET = 3;
	public static final int REST_METHOD_PATCH = 4;
	public static final int REST_METHOD_PUT = 5;
	public static final int REST_METHOD_POST = 6;
    protected int methodId;
	protected String method;
    protected String requestType ;
    protected String responseType ;
   

	public RestBasedAction(TypeDefinition def, boolean itemLevelAction, String name, String method, String requestType, String responseType, String resultType, List<Parameter> parameters) {
		super(def, itemLevelAction, name, resultType,  parameters);
		this.itemLevelAction = itemLevelAction;		
		setMethod(method);
		setRequestType(requestType);
		setResponseType(responseType);
	}

    public Object invoke(String endPoint, String payload) throws Exception {
        try {
            if (logger.isLoggable(Level.INFO))
                logger.info("XXX1 endpoint is " + endPoint);
            OutputStream os = null;

            RestServiceAdapterFactory factory = RestServiceAdapterFactory.newFactory();
            RestServiceAdapter restServiceAdapter = factory.createRestServiceAdapter();
            restServiceAdapter.clearRequestProperties();
            String connectionName=definition.getConnectionName();
            // The connection name is applied only when it is non-null and non-empty; otherwise no
            // connection name is set on the adapter.
            if(connectionName!=null && connectionName.length()>0){
                restServiceAdapter.setConnectionName(connectionName);
            }     
            HashMap httpHeadersValue=new HashMap();
            httpHeadersValue.put("Accept", getResponseType());
            Locale locale = Locale.getDefault();
            // Java's locale form uses an underscore, but the header needs a hyphen: en_US becomes
            // en-US.
            httpHeadersValue.put("Accept-Language", locale.toString().replace('_', '-'));
            httpHeadersValue.put("channel", "mobile");
            httpHeadersValue.put("REST-Framework-Version", Integer.toString(Utility.getCurrentRestFrameworkVersion()));
            String method = getMethod();
            // PATCH is sent as POST with a method override header
            if ("PATCH".equals(method)) {
                method = "POST";
                // The override is set twice: as an adapter request property and in the header map
                // passed to getHttpConnection.
                restServiceAdapter.addRequestProperty("X-HTTP-Method-Override", "PATCH");
                httpHeadersValue.put("X-HTTP-Method-Override", "PATCH");
            }
            HttpConnection conn = (HttpConnection)restServiceAdapter.getHttpConnection(method, endPoint, httpHeadersValue);

            // A null payload sends no body and no Content-Type header.
            if (payload != null) {
                conn.setRequestProperty("Content-Type", getRequestType());
                // A payload with two separate $$ markers is streamed by
                // Utility.uploadAttachmentAsStream; the markers need at least four dollar signs in
                // total, and (?s) lets the text between them span newlines. Any other payload is
                // written as bytes in the platform default charset.
                if (payload.matches("(?s).*\\Q$$\\E.*\\Q$$\\E.*")) {
                    Utility.uploadAttachmentAsStream(conn, payload);
                } else {
                    os = conn.openDataOutputStream();
                    os.write(payload.getBytes());
                    os.close();                
                }
            }

            return new RestBasedResponse(restServiceAdapter, conn);
        } catch (IOException ioe) {
            if (logger.isLoggable(Level.SEVERE))
                logger.severe("XXX1 endpoint failure in RestBasedAction.invoke(): \nURL: "+endPoint);
            logger.stackTrace(ioe);
            // Only IOException becomes an error response; any other exception propagates to the
            // caller through the throws clause.
            return new RestBasedResponse(ioe);
        }
    }

	public boolean isWellKnownAction() {
		// With name "get" the probe is ":get:", which matches; "getAll" gives ":getAll:", which
		// does not. The match is case-sensitive.
		return (WELL_KNOWN_ACTIONS.contains(":" + this.name + ":"));
	}

	@Override
	public boolean isItemLevelAction() {
		return itemLevelAction;
	}

	// Getters and Setters

	public String getMethod() {
		return method;
	}
	
    public int getMethodId() {
      return methodId;
    }
    
	public String getRequestType() {
		return requestType;
	}

	public String getResponseType() {
		return responseType;
	}
	
	public void setItemLevelAction(boolean itemLevelAction) {
		this.itemLevelAction = itemLevelAction;
	}


	/**
	 * Looks the method up in REST_METHODS without regard to case; an unmatched or null method
	 * leaves methodId at 0 (UNKNOWN). For example, "patch" sets methodId to 4, while method keeps
	 * the string "patch" as given.
	 */
	public void setMethod(String method) {
		this.method = method;
		this.methodId = 0;
		for (int i = 0; i < REST_METHODS.length; i++) {
			if (REST_METHODS[i].equalsIgnoreCase(method)) {
				this.methodId = i;
			}
		}
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}
	
	public void setResponseType(String responseType) {
		this.responseType = responseType;
	}
	
}
