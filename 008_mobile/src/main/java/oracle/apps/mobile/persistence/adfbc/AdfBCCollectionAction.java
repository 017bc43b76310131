/*
 * Builds a collection-level REST action from a JSON action definition and turns the response into
 * persistence objects. The constructor points the inherited endpoint at the type definition's
 * collection endpoint. invoke hands that URL to AdfBCAction.invoke, which adds query, paging and
 * ordering text only for GET. It then turns an "items" array into a paged
 * CollectionOfPersistenceObjects, or a plain result into one PersistenceObject.
 */
package oracle.apps.mobile.persistence.adfbc;

import java.util.ArrayList;
import java.util.Map;

import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.RestBasedResponse;
import oracle.apps.mobile.ui.bean.ModelStats;
import oracle.apps.mobile.util.ADFMobileLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdfBCCollectionAction extends AdfBCAction {
  private static ADFMobileLogger logger =
    ADFMobileLogger.createLogger(AdfBCCollectionAction.class);

  /**
   * Copies an existing action by reusing its raw JSON definition, so name, method and parameters
   * are parsed again while the endpoint becomes this definition's collection endpoint.
   */
  public AdfBCCollectionAction(AdfBCTypeDefinition def, AdfBCAction source) {
    this(def, source.rawDef);
  }

  public AdfBCCollectionAction(AdfBCTypeDefinition def, JSONObject json) {
    super(def, false, json);

    endpoint = def.getCollectionEndpoint();
  }

  @Override
  public Object invoke(Object id, Object[] parameters, ArrayList<String> queryNames, int offset,
                       int limit, String orderBy) throws Exception {
    return invoke(id, parameters, queryNames, offset, limit, orderBy, null, null);
  }
  
  @Override
  public Object invoke(Object id, Object[] parameters, ArrayList<String> queryNames, int offset,
                       int limit, String orderBy, Map<String, String> queryValues,
                       String urlTail) throws Exception {
    RestBasedResponse response = null;
    CollectionOfPersistenceObjects pos = new CollectionOfPersistenceObjects(definition);

    String urlString = endpoint;

    // The endpoint field is passed explicitly, and a request payload is sent only when exactly one
    // parameter is given.
    response =
        super.invoke(urlString, parameters, queryNames, offset, limit, orderBy, queryValues, urlTail);

    ModelStats.getInstance().startEvent(ModelStats.CREATE_COLLECTION);
    if (response.getError() != null) {
      throw response.getError();
    }
    try {
      JSONObject result = (JSONObject) response.getResult();
      JSONArray items = result.optJSONArray("items");
      if (items != null) {
        for (int i = 0; i < items.length(); i++) {
          Object o =
            definition.getRuntimeConstructor2().newInstance(definition.getProvider(), items.get(i),
                                                            false);
          PersistenceObject po = (PersistenceObject) o;
          pos.add(po);
        }
        //begin for paging parts
        pos.setCount(result.optInt("count", items.length()));
        pos.setHasMore(result.optBoolean("hasMore", true));
        pos.setLimit(result.optInt("limit", items.length()));
        pos.setOffset(result.optInt("offset", 0));
        //end for paging parts
        ModelStats.getInstance().endEvent();

        return pos;
      } else {
        Object o =
          definition.getRuntimeConstructor2().newInstance(definition.getProvider(), result, false);
        return (PersistenceObject) o;
      }
    } catch (Exception e) {
      // Any failure while building objects, including a non-JSONObject result, is passed to the
      // caller.
      throw e;
    }
  }

}
