/*
 * Builds an item-level REST action whose endpoint comes from the type definition's item endpoint,
 * and turns the response into a single PersistenceObject. invoke fills the id into the endpoint
 * template and passes the URL to AdfBCAction.invoke. It rethrows any error held in the response,
 * then builds the object through the definition's runtime constructor.
 */
package oracle.apps.mobile.persistence.adfbc;

import java.util.ArrayList;
import java.util.Map;

import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.RestBasedResponse;
import oracle.apps.mobile.ui.bean.ModelStats;
import oracle.apps.mobile.util.ADFMobileLogger;

import org.json.JSONObject;

public class AdfBCItemAction extends AdfBCAction {
  private static ADFMobileLogger logger =
    ADFMobileLogger.createLogger(AdfBCItemAction.class);

  public AdfBCItemAction(AdfBCTypeDefinition def, AdfBCAction source) {
    this(def, source.rawDef);
  }

  public AdfBCItemAction(AdfBCTypeDefinition def, JSONObject json) {
    super(def, true, json);

    endpoint = def.getItemEndpoint();
  }

  @Override
  public PersistenceObject invoke(Object id, Object[] parameters,
                                  ArrayList<String> queryNames, int offset, int limit, String orderBy)
    throws Exception {
    return invoke(id, parameters, queryNames, offset, limit, orderBy, null, null);
  }
  
  @Override
  public PersistenceObject invoke(Object id, Object[] parameters,
                                  ArrayList<String> queryNames, int offset, int limit, String orderBy, Map<String, String> queryValues, String urlTail)
    throws Exception {
    RestBasedResponse response = null;
    PersistenceObject po = null;

    // Every "{id}" in the template is replaced by the id, which must be a String; an id of "42"
    // turns ".../items/{id}" into ".../items/42".
    String urlString = endpoint.replaceAll("\\{id\\}", (String) id);
    String idString = (String)id;
    // An id starting with "http" is treated as a complete URL and replaces the template result
    // entirely.
    if ( idString.startsWith("http") ) urlString = idString;

    response =
        super.invoke(urlString, parameters, queryNames, offset, limit, orderBy, queryValues, urlTail);
                 
    
    ModelStats.getInstance().startEvent(ModelStats.CREATE_ITEM);
    if (response.getError() != null)
      throw response.getError();


    try {
      // The constructor receives the provider, the raw result and false, the same arguments the
      // collection action passes for each item.
      po =
          (PersistenceObject) definition.getRuntimeConstructor2().newInstance(definition.getProvider(),
                                                        response.getResult(),
                                                        false);
      ModelStats.getInstance().endEvent();
    } catch (Exception e) {
      throw e;
    }
    
    // A failed construction is thrown to the caller.
    return po;
  }

}
