/*
 * Sends HTTP requests to the "Elastic" connection through the mobile framework's REST adapter and
 * wraps the open connection in a RestBasedResponse. The second invoke posts a search payload,
 * times it, rethrows any stored error, and converts the returned items into a
 * CollectionOfPersistenceObjects with paging values. A single instance is created eagerly and
 * keeps no state between calls.
 */
package oracle.apps.mobile.persistence.elastic;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;

import javax.microedition.io.HttpConnection;

import oracle.adfmf.performance.Monitor;
import oracle.adfmf.performance.MonitorFactory;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.RestBasedResponse;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.ui.bean.ModelStats;
import oracle.apps.mobile.util.Utility;
import oracle.maf.api.dc.ws.rest.RestServiceAdapter;
import oracle.maf.api.dc.ws.rest.RestServiceAdapterFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElasticSearchAction {
    
    /**
     * Created when the class loads; the private constructor means getInstance is the only way to
     * obtain it.
     */
    private static ElasticSearchAction elasticSearchAction = new ElasticSearchAction();
    
    private ElasticSearchAction() {
        super();
    }
       
    public static ElasticSearchAction getInstance(){
    return elasticSearchAction;
    
    }


    public Object invoke(String urlTail, String payload, String method) throws Exception {
        try {
            RestServiceAdapterFactory factory = RestServiceAdapterFactory.newFactory();
            
            RestServiceAdapter restServiceAdapter = factory.createRestServiceAdapter();
            
            restServiceAdapter.clearRequestProperties();
            HashMap httpHeadersValue = new HashMap();
            String elasticEndpoint = null;
            
            String connectionName = Utility.getSupportedConnectionName("Elastic");

            // URL rule: a tail without "/latest" is appended to the connection endpoint, so
            // "/search" becomes the endpoint followed by "/search". A tail containing "/latest",
            // or a null tail, is used unchanged as the full URL.
            if (null != urlTail && !urlTail.contains("/latest")) {
                elasticEndpoint = restServiceAdapter.getConnectionEndPoint(connectionName) + urlTail;
            } else {
                elasticEndpoint = urlTail;
                restServiceAdapter.getConnectionEndPoint(connectionName);
            }
            Locale locale = Locale.getDefault();
            // The default locale becomes a language tag, so en_US is sent as "en-US".
            httpHeadersValue.put("Accept-Language", locale.toString().replace('_', '-'));
            httpHeadersValue.put("channel", "mobile");
            // Every method other than GET also carries the header Preference: transient.
            if (!"GET".equals(method)) httpHeadersValue.put("Preference", "transient");
            
            HttpConnection conn = restServiceAdapter.getHttpConnection(method, elasticEndpoint, httpHeadersValue);

            OutputStream os = null;
            // A body is written only for a non-null payload, encoded with the platform's default
            // charset by getBytes().
            if (payload != null) {
                conn.setRequestProperty("Content-Type", "application/json");
                // Write Data
                os = conn.openDataOutputStream();
                os.write(payload.getBytes());
                os.close();
            }

            return new RestBasedResponse(restServiceAdapter, conn);

        } catch (IOException ioe) {
            return new RestBasedResponse(ioe);
        }

          }
          
    /**
     * Always uses POST. An error captured in the response is thrown here, so callers see it as an
     * exception.
     */
    public Object invoke(TypeDefinition typeDef, String urlTail, String payload) throws Exception {
        RestBasedResponse response = null;    
        
        CollectionOfPersistenceObjects pos = new CollectionOfPersistenceObjects(typeDef);

        ModelStats.getInstance().startEvent(ModelStats.REQUEST_RESPONSE);
        Monitor mReq = MonitorFactory.getInstance().getMonitor("Utility-monitor-0", Level.INFO,
                                                               "Elastic Search call:");

        mReq.start();

        response = (RestBasedResponse)invoke(urlTail, payload, "POST");

        mReq.addObservation();
        ModelStats.getInstance().endEvent();

        if (response.getError() != null) {
            throw response.getError();
        }
        try {
                JSONObject result = (JSONObject)response.getResult();
                JSONArray items = result.optJSONArray("items");
                if(items != null){
                     for (int i = 0; i < items.length(); i++) {
                          JSONObject item = items.getJSONObject(i);
                          PersistenceObject po = new PersistenceObject();
                          Iterator<String> it = item.keys();
                          while (it.hasNext()) {
                               String k = it.next();
                               
                               // JSON nulls are stored as empty strings; every other value is
                               // stored as returned.
                               if (item.isNull(k)) {
                                 po.putXXX(k, "");
                               } else {
                                 po.putXXX(k, item.get(k));
                               }                           
                          }                          
                          pos.add(po);
                          
                     }                    
                     // When paging keys are absent, count and limit default to the item count,
                     // offset to 0 and hasMore to true. For example, 20 items with no metadata
                     // give count 20, limit 20, offset 0 and hasMore true.
                     pos.setCount(result.optInt("count", items.length()));
                     pos.setHasMore(result.optBoolean("hasMore", true));
                     pos.setLimit(result.optInt("limit", items.length()));
                     pos.setOffset(result.optInt("offset", 0));
                 } else {
                     // With no items array, this returns an empty PersistenceObject rather than a
                     // collection, so callers must handle both return types.
                     return new PersistenceObject();                    
                 }
        } catch (Exception e) {
                 throw e;
        }  
        return pos; 
    }         
    
}
