package oracle.apps.mobile.persistence.adfbc;

import java.util.ArrayList;
import java.util.Map;

import oracle.apps.mobile.persistence.Parameter;
import oracle.apps.mobile.persistence.RestBasedAction;
import oracle.apps.mobile.persistence.RestBasedResponse;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.UrlUtil;
import oracle.apps.mobile.util.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AdfBC Action class
 */
public abstract class AdfBCAction extends RestBasedAction {
  private static ADFMobileLogger logger =
    ADFMobileLogger.createLogger(AdfBCAction.class);

  public AdfBCAction(TypeDefinition def, boolean itemLevelAction,
                     JSONObject json) {
    // The name key is required and getString throws if it is missing; the others are optional.
    // Only the first requestType entry is kept, while responseType entries are joined with commas.
    super(def, itemLevelAction, json.getString("name"), json.optString("method"),
          Utility.getFirstEntry(json.optJSONArray("requestType")), 
          Utility.join(json.optJSONArray("responseType"), ","),
          json.optString("resultType"), null);
           
    JSONArray parms = json.optJSONArray("parameters");
    // A missing parameters array leaves the list empty instead of failing.
    for (int i = 0; parms != null && i < parms.length(); i++) {
      JSONObject pjson = parms.getJSONObject(i);
      String pname = pjson.getString("name");
      String tname = pjson.getString("type");
      boolean mandatory = pjson.optBoolean("mandatory");
      
      Parameter p = new Parameter(pname, tname, mandatory);
      parameters.add(p);
    }

    // The raw JSON is kept so that AdfBCCollectionAction and AdfBCItemAction can be built from the
    // same definition.
    rawDef = json;
  }

  /*
   * calls the overloaded invoke method passing all params + null for queryValues + null for urltail
   */
  public RestBasedResponse invoke(String endpoint, Object[] parameters, ArrayList<String> queryNames,
                                  int offset, int limit, String orderBy) throws Exception {
    return invoke(endpoint, parameters, queryNames, offset, limit, orderBy, null, null);
  }
  
  /** 
   * Call super.invoke as needed to perform the required HTTP call and it
   * return RestBasedResonse as needed.
   * @param endpoint
   * @param parameters
   * @param queryNames
   * @param offset
   * @param limit
   * @param orderBy
   * @param queryValues
   * @param urlTail
   * @return
   * @throws Exception
   */
  public RestBasedResponse invoke(String endpoint, Object[] parameters, ArrayList<String> queryNames,
                                  int offset, int limit, String orderBy, Map<String, String> queryValues,
                                  String urlTail)
    throws Exception {

    //generate the url endpoint
    String urlString = getUri(endpoint, queryNames, offset, limit, orderBy, queryValues, urlTail);

    // A body is sent only when exactly one parameter is given; with zero or several parameters the
    // request has no payload.
    String payload = null;
    if (parameters != null && parameters.length == 1)
      payload = parameters[0].toString();

    return (RestBasedResponse) super.invoke(urlString, payload);
  }
  
  /** 
   * Construct final url to be passed to super.invoke
   * @param endpoint
   * @param queryNames
   * @param offset
   * @param limit
   * @param orderBy
   * @param queryValues
   * @param urlTail
   * @return url
   */
  private String getUri(String endpoint, ArrayList<String> queryNames, int offset, int limit,
                        String orderBy, Map<String, String> queryValues, String urlTail) {

    String urlString = endpoint;
    // A null endpoint falls back to the endpoint this action was built with.
    if ( urlString == null ) urlString = this.endpoint;

    // for testing or if you need to override URL for some reason
    urlString = Utility.rewriteURLForDebug(urlString);
    
    // Query names, paging and ordering are added to the URL for GET only, so other methods use the
    // endpoint as it stands.
    if ( "GET".equals(getMethod()) ) {
    // Need to apply queryNames, offset, etc.  But, only for GET operations
      if ( urlTail != null && urlTail.indexOf('?') >= 0 ) {
        // When urlTail has a query, the URL gets only its part from '?' onward, e.g. "x?q=1" adds
        // "?q=1", and the built paging query is skipped.
        urlString += urlTail.substring(urlTail.indexOf('?'));
      } else {
        urlString += UrlUtil.getURI(definition, queryNames, offset, limit, orderBy, queryValues, null);
      }
    }

    return urlString;
  }
  
  /**
   * Subclasses set this in their constructors to the collection or item endpoint of the
   * definition.
   */
  protected String endpoint = null;
  protected String originalEndpoint = null;
  protected JSONObject rawDef = null;

}
