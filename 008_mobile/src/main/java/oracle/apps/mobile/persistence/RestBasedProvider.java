/*
 * Abstract base for providers that talk to REST services: it extends TypeDefinition, leaves every
 * Provider operation to subclasses, and adds static request helpers. Six helpers create a new
 * RestServiceAdapter, clear its request properties, send Accept-Language from the default locale
 * plus a channel header, open an HttpConnection and write any payload; they then either parse the
 * reply with Utility.readJson, return the raw stream, or return the status code. post and put use
 * java.net.HttpURLConnection directly and return only the status code. The helpers share no state
 * except the logger, so they can be called in any order.
 */
package oracle.apps.mobile.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

import javax.microedition.io.HttpConnection;

import oracle.adfmf.performance.Monitor;
import oracle.adfmf.performance.MonitorFactory;
import oracle.apps.mobile.ui.bean.ModelStats;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;
import oracle.maf.api.dc.ws.rest.RestServiceAdapter;
import oracle.maf.api.dc.ws.rest.RestServiceAdapterFactory;

import org.json.JSONObject;

public abstract class RestBasedProvider extends TypeDefinition implements Provider {
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(RestBasedProvider.class);

    public RestBasedProvider(String name) {
        super(name);
    }

    /**
     * Parses a JSON object from the stream with Utility.readJson. An IOException is rethrown
     * unchanged; any other exception is logged and becomes null, so callers must handle a null
     * result. The stream is not closed here.
     */
    public static JSONObject getFromStream(InputStream is) throws IOException {
        try {
            return Utility.readJson(is);
        } catch (IOException t) {
            throw t;
        } catch (Exception e){
            if (logger.isLoggable(Level.SEVERE))
                logger.severe("getFromStream():");
            logger.stackTrace(e);
            return null;
        }
    }

    /**
     * Performs a GET and returns the body parsed as JSON. An IOException is logged and rethrown,
     * any other failure is logged and yields null, and the response stream is closed in finally
     * whenever it was opened.
     */
    public static JSONObject get(String endpoint, String connectionName) throws IOException{
        InputStream is = null;

        try {
            if (logger.isLoggable(Level.FINE))
                logger.fine("XXX In RBP get() with endpoint "+endpoint+" connectionName "+connectionName);
            // Starts the request/response timing event; the matching endEvent is reached only
            // after the input stream has been obtained.
            ModelStats.getInstance().startEvent(ModelStats.REQUEST_RESPONSE);          
            RestServiceAdapterFactory factory = RestServiceAdapterFactory.newFactory();
            RestServiceAdapter restServiceAdapter = factory.createRestServiceAdapter();
            restServiceAdapter.clearRequestProperties();
            if(connectionName!=null && connectionName.length()>0){
                restServiceAdapter.getConnectionEndPoint(connectionName);
            }
            HashMap httpHeadersValue=new HashMap();
            Locale locale = Locale.getDefault();
            httpHeadersValue.put("Accept-Language", locale.toString().replace('_', '-'));
            httpHeadersValue.put("channel", "mobile");
            httpHeadersValue.put("REST-Framework-Version", Integer.toString(Utility.getCurrentRestFrameworkVersion()));
            // The connection uses the URL returned by Utility.rewriteURLForDebug, while the log
            // messages keep the endpoint as it was passed in.
            String urlString = Utility.rewriteURLForDebug(endpoint);
            HttpConnection conn = 
                (HttpConnection)restServiceAdapter.getHttpConnection("GET", 
                                                           urlString, 
                                                           httpHeadersValue);
            // The monitor observation covers only the wait for the response stream, not the JSON
            // parsing.
            Monitor m = MonitorFactory.getInstance().getMonitor("RBP-monitor-1", Level.INFO, "Connect/Response for "+endpoint); 
            m.start();
            is = restServiceAdapter.getInputStream(conn);
            m.addObservation();
            ModelStats.getInstance().endEvent();
            // The header is compared without regard to case, so both gzip and GZIP trigger
            // decompression. The raw stream is wrapped, not replaced, so the finally block still
            // closes it.
            String contentEncoding = restServiceAdapter.getResponseHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
              java.util.zip.GZIPInputStream gzipIs = new java.util.zip.GZIPInputStream(is);
              return Utility.readJson(gzipIs);
            }

            return Utility.readJson(is);
        } catch (IOException t) {
            if (logger.isLoggable(Level.SEVERE))
                logger.severe("XXX1 endpoint failure in RestBasedProvider.put(): \nURL: "+endpoint);
            if (logger.isLoggable(Level.SEVERE))
                logger.severe("XXX IOException in get() "+ t.toString());
            if (logger.isLoggable(Level.SEVERE))
                t.printStackTrace();
            throw t;            
        } catch (Exception e){
            if (logger.isLoggable(Level.SEVERE))
                logger.severe("XXX1 endpoint failure in RestBasedProvider.put(): \nURL: "+endpoint);                
            if (logger.isLoggable(Level.SEVERE))
                logger.severe("XXX Exception in get() "+ e.toString());
            if (logger.isLoggable(Level.SEVERE))
                e.printStackTrace();
            return null;
        } finally {          
          if (is != null)
            try {
              is.close();
            } catch (Exception e) {
              if (logger.isLoggable(Level.SEVERE))
                logger.severe("XXX Failed to close input stream in RBP");
            }
        }        
    }
    
    /**
     * Performs the same GET as get() but returns the live stream instead of parsing it, and sends
     * no REST-Framework-Version header. When Content-Encoding is gzip, a GZIPInputStream wrapper
     * is returned, and closing it also closes the underlying stream. Failures other than
     * IOException yield null.
     */
    public static InputStream getAsInputStream(String endpoint, String connectionName) throws IOException {
        try {
            if (logger.isLoggable(Level.FINE))
                logger.fine("XXX In RBP getAsInputStream() with endpoint "+endpoint+" connectionName "+connectionName);
          
            RestServiceAdapterFactory factory = RestServiceAdapterFactory.newFactory();
            RestServiceAdapter restServiceAdapter = factory.createRestServiceAdapter();
            restServiceAdapter.clearRequestProperties();
            if(connectionName!=null && connectionName.length()>0){
              restServiceAdapter.getConnectionEndPoint(connectionName);
            }
            HashMap httpHeadersValue=new HashMap();
            Locale locale = Locale.getDefault();
            httpHeadersValue.put("Accept-Language", locale.toString().replace('_', '-'));
            httpHeadersValue.put("channel", "mobile");
            String urlString = Utility.rewriteURLForDebug(endpoint);
            HttpConnection conn = 
                (HttpConnection)restServiceAdapter.getHttpConnection("GET", 
                                                           urlString, 
                                                           httpHeadersValue);
          
            // The caller should handle closing of the input stream
            InputStream is = restServiceAdapter.getInputStream(conn);

            String contentEncoding = restServiceAdapter.getResponseHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
              java.util.zip.GZIPInputStream gzipIs = new java.util.zip.GZIPInputStream(is);
              return gzipIs;
            } else {            
              return is;
            }
        } catch (IOException t) {
            if (logger.isLoggable(Level.SEVERE))
                logger.severe("XXX1 endpoint failure in RestBasedProvider.getAsInputStream(): \nURL: "+endpoint);
            if (logger.isLoggable(Level.SEVERE))
                logger.severe("XXX IOException in get() "+ t.toString());
            if (logger.isLoggable(Level.SEVERE))
                t.printStackTrace();
            throw t;            
        } catch (Exception e){
            if (logger.isLoggable(Level.SEVERE))
                logger.severe("XXX1 endpoint failure in RestBasedProvider.getAsInputStream(): \nURL: "+endpoint);                
            if (logger.isLoggable(Level.SEVERE))
                logger.severe("XXX Exception in get() "+ e.toString());
            if (logger.isLoggable(Level.SEVERE))
                e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends buff as a POST body over a plain HttpURLConnection, bypassing the REST adapter, so no
     * connection name, locale, channel or version headers are applied. Returns the HTTP status
     * code without reading the response body. IOExceptions, including a malformed URL, are logged
     * and rethrown.
     */
    public static int post(String endpoint, byte[] buff) throws IOException{
        try {
            // The endpoint must be an absolute URL; it is used as given, with no debug rewrite.
            URL url = new URL(endpoint);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            OutputStream os = null;
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // doOutput must be set before this call; otherwise HttpURLConnection refuses to open
            // an output stream.
            os =conn.getOutputStream();
            os.write(buff);
            os.close();
            
            return conn.getResponseCode();
        } catch (IOException t) {
            if (logger.isLoggable(Level.SEVERE))
                logger.severe("XXX1 endpoint failure in RestBasedProvider.post(): \nURL: "+endpoint);                
            logger.stackTrace(t);
            throw t;            
        }
    }

    /**
     * Behaves like post() except for the PUT method: raw body, no extra headers, and the status
     * code as the result.
     */
    public static int put(String endpoint, byte[] buff) throws IOException{
        try {
            URL url = new URL(endpoint);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            OutputStream os = null;
            conn.setDoOutput(true);
            conn.setRequestMethod("PUT");
            os = conn.getOutputStream();
            os.write(buff);
            os.close();
            
            return conn.getResponseCode();
        } catch (IOException t) {
            if (logger.isLoggable(Level.SEVERE))
                logger.severe("XXX1 endpoint failure in RestBasedProvider.put(): \nURL: "+endpoint);                                
            logger.stackTrace(t);
            throw t;            
        }
    }

    /**
     * Issues a DELETE through the adapter and returns the status code. The response is fetched by
     * opening its stream, which is then closed unread. Exceptions other than IOException become an
     * IOException carrying only the message, so their cause and stack trace are dropped.
     */
    public static int delete(String endpoint, String connectionName) throws IOException {
        try {
            RestServiceAdapterFactory factory = RestServiceAdapterFactory.newFactory();
            RestServiceAdapter restServiceAdapter = factory.createRestServiceAdapter();
            restServiceAdapter.clearRequestProperties();
            if(connectionName!=null && connectionName.length()>0){
              restServiceAdapter.getConnectionEndPoint(connectionName);
            }
            HashMap httpHeadersValue=new HashMap();
            Locale locale = Locale.getDefault();
            httpHeadersValue.put("Accept-Language", locale.toString().replace('_', '-'));
            httpHeadersValue.put("REST-Framework-Version", Integer.toString(Utility.getCurrentRestFrameworkVersion()));
            httpHeadersValue.put("channel", "mobile");
            String urlString = Utility.rewriteURLForDebug(endpoint);
            HttpConnection conn = 
                (HttpConnection)restServiceAdapter.getHttpConnection("DELETE", 
                                                           urlString, 
                                                           httpHeadersValue);
            // Set after the connection object is created, so the server is asked for an unencoded
            // body; this method has no gzip handling.
            conn.setRequestProperty("Accept-Encoding", "identity");
          
            InputStream is = restServiceAdapter.getInputStream(conn);
            is.close();

            return conn.getResponseCode();
        } catch (IOException t) {
            if (logger.isLoggable(Level.SEVERE))
                logger.severe("XXX1 endpoint failure in RestBasedProvider.delete(): \nURL: "+endpoint);                                
            logger.stackTrace(t);
            throw t;
        } catch (Exception e){
            throw new IOException(e.getMessage());            
        }
    }

    /**
     * Static POST for custom actions: it writes payload with the ADF action media type and returns
     * the reply parsed as JSON. Every exception, checked or not, is logged and rethrown as is. It
     * is a separate overload from the abstract invokeCustomMethod(String, Map).
     */
    public static Object invokeCustomMethod(String endpoint, 
                                            String connectionName, 
                                            String payload) throws Exception {
        try {            
            RestServiceAdapterFactory factory = RestServiceAdapterFactory.newFactory();
            RestServiceAdapter restServiceAdapter = factory.createRestServiceAdapter();
            restServiceAdapter.clearRequestProperties();
            if(connectionName!=null && connectionName.length()>0){
              restServiceAdapter.getConnectionEndPoint(connectionName);                
            }
            HashMap httpHeadersValue=new HashMap();
            Locale locale = Locale.getDefault();
            httpHeadersValue.put("Accept-Language", locale.toString().replace('_', '-'));
            httpHeadersValue.put("REST-Framework-Version", Integer.toString(Utility.getCurrentRestFrameworkVersion()));
            httpHeadersValue.put("channel", "mobile");
            String urlString = Utility.rewriteURLForDebug(endpoint);
            HttpConnection conn = 
                (HttpConnection)restServiceAdapter.getHttpConnection("POST", 
                                                           urlString, 
                                                           httpHeadersValue);
            conn.setRequestProperty("Accept-Encoding", "identity");
            OutputStream os = null;

            // Without a payload, the POST carries no body and no Content-Type header.
            if (payload != null) {
                conn.setRequestProperty("Content-Type", "application/vnd.oracle.adf.action+json");
                os = conn.openDataOutputStream();
                os.write(payload.getBytes());
                os.close();                
            }
            
            InputStream is = restServiceAdapter.getInputStream(conn);
            JSONObject jsonResult = Utility.readJson(is);
            is.close();
            return jsonResult;
        } catch (Exception t) {
            if (logger.isLoggable(Level.SEVERE))
                logger.severe("XXX1 endpoint failure in RestBasedProvider.invokeCustomMethod(): \nURL: "+endpoint);                                
            logger.stackTrace(t);
            throw t;            
        }
    }


    // Methods to be implemented by the specific provider implementation
    @Override
    public abstract int createItem(PersistenceObject item);

    @Override
    public abstract int deleteItem(String primaryKey) throws Exception;

    @Override
    public abstract int deleteItem(String primaryKey, boolean confirm) throws Exception;

    @Override
    public abstract Object invokeCustomMethod(String payload, Map parameters) throws Exception;
    
    @Override
    public abstract PersistenceObject getItem(String primaryKey) throws Exception;

    @Override
    public abstract PersistenceObject fetchItem(String name);
    
    @Override
    public abstract CollectionOfPersistenceObjects fetchCollection(String inputName);

    /**
     * Copies every key of the persistence object into a new JSONObject. In org.json, putting a
     * null value removes the key, so attributes whose value is null are left out; for example,
     * {Id=5, Name=null} yields {"Id":5}.
     */
    public JSONObject toJSOObject(PersistenceObject po) {
        JSONObject json = new JSONObject();
        Iterator<String> ait = po.keySet().iterator();
        while (ait.hasNext()) {
            String aid = ait.next();
            json.put(aid, po.get(aid));
        }
        return json;        
    }
    
    /**
     * Single-argument overload that returns null for every payload; subclasses may override it.
     */
    public Object invokeCustomMethod(String payload) {
        return null;        
    }
    
    /**
     * Convenience overload that posts with the ADF action media type, the same type
     * invokeCustomMethod uses.
     */
    public static JSONObject getResponseFromPost(String endpoint, 
                                                 String connectionName, 
                                                 String payload) throws IOException {
        return(getResponseFromPost(endpoint, connectionName, payload, "application/vnd.oracle.adf.action+json"));
    }
    
    /**
     * POSTs payload with the given Content-Type and returns the reply parsed as JSON, sending no
     * REST-Framework-Version header. IOExceptions are logged and rethrown; other exceptions become
     * an IOException with only their message. A null payload sends an empty POST with no
     * Content-Type.
     */
    public static JSONObject getResponseFromPost(String endpoint, 
                                                 String connectionName, 
                                                 String payload,
                                                 String contentType)
                                                 throws IOException {
        try {
            RestServiceAdapterFactory factory = RestServiceAdapterFactory.newFactory();
            RestServiceAdapter restServiceAdapter = factory.createRestServiceAdapter();
            restServiceAdapter.clearRequestProperties();
            if(connectionName!=null && connectionName.length()>0){
              restServiceAdapter.getConnectionEndPoint(connectionName);
            }
            HashMap httpHeadersValue=new HashMap();
            Locale locale = Locale.getDefault();
            httpHeadersValue.put("Accept-Language", locale.toString().replace('_', '-'));
            httpHeadersValue.put("channel", "mobile");
            String urlString = Utility.rewriteURLForDebug(endpoint);
            HttpConnection connectionObject;
            HttpConnection restConnection = 
                (HttpConnection)restServiceAdapter.getHttpConnection("POST", 
                                                         urlString, 
                                                         httpHeadersValue);
            connectionObject = restConnection;
            connectionObject.setRequestProperty("Accept-Encoding", "identity"); // reset
            OutputStream os = null;

            if (payload != null) {
                connectionObject.setRequestProperty("Content-Type", contentType);
                os = connectionObject.openDataOutputStream();
                os.write(payload.getBytes());
                os.close();
            }
            
            InputStream is = restServiceAdapter.getInputStream(connectionObject);
            JSONObject jsonResult = Utility.readJson(is);
            is.close();
            return jsonResult;
        } catch (IOException t) {
            if (logger.isLoggable(Level.SEVERE))
                logger.severe("XXX1 endpoint failure in RestBasedProvider.getResponseFromPost(): \nURL: "+endpoint);
            logger.stackTrace(t);
            throw t;            
        } catch (Exception e){
            throw new IOException(e.getMessage());            
        }
    }

    /**
     * Emulates PATCH: the request goes out as POST with X-HTTP-Method-Override set to PATCH and
     * the ADF resource-item media type, and the reply is parsed as JSON. Error handling is the
     * same as in getResponseFromPost.
     */
    public static JSONObject getResponseFromPatch(String endpoint, 
                                                  String connectionName, 
                                                  String payload) throws IOException {
        try {            
            RestServiceAdapterFactory factory = RestServiceAdapterFactory.newFactory();
            RestServiceAdapter restServiceAdapter = factory.createRestServiceAdapter();
            restServiceAdapter.clearRequestProperties();
            if(connectionName!=null && connectionName.length()>0){
              restServiceAdapter.getConnectionEndPoint(connectionName);
            }
            HashMap httpHeadersValue=new HashMap();
            Locale locale = Locale.getDefault();
            httpHeadersValue.put("Accept-Language", locale.toString().replace('_', '-'));
            httpHeadersValue.put("channel", "mobile");
            String urlString = Utility.rewriteURLForDebug(endpoint);
            // Unlike RestBasedAction.invoke, the override is placed only in the header map passed
            // to getHttpConnection and is not added as an adapter request property.
            httpHeadersValue.put("X-HTTP-Method-Override", "PATCH");
            HttpConnection connectionObject;
            HttpConnection restConnection = 
                (HttpConnection)restServiceAdapter.getHttpConnection("POST", 
                                                         urlString, 
                                                         httpHeadersValue);
            connectionObject = restConnection;
            connectionObject.setRequestProperty("Accept-Encoding", "identity"); // reset
            OutputStream os = null;

            if (payload != null) {
                connectionObject.setRequestProperty("Content-Type", "application/vnd.oracle.adf.resourceitem+json");
                os = connectionObject.openDataOutputStream();
                os.write(payload.getBytes());
                os.close();
            }
            
            InputStream is = restServiceAdapter.getInputStream(connectionObject);
            JSONObject jsonResult = Utility.readJson(is);
            is.close();
            return jsonResult;
        } catch (IOException t) {
            if (logger.isLoggable(Level.SEVERE))
                logger.severe("XXX1 endpoint failure in RestBasedProvider.getResponseFromPatch(): \nURL: "+endpoint);                                
            logger.stackTrace(t);
            throw t;            
        } catch (Exception e){
            throw new IOException(e.getMessage());            
        }
    }

}
