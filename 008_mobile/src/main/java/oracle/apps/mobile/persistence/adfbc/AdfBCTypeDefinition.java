/*
 * Represents one REST row-set resource whose shape is read from a JSON description, and performs
 * its item and collection requests. Construction with JSON runs load, which records the label, the
 * attributes, the links keyed by relationship, the primary-key finder, the actions, the LOV links
 * and nested child types. The read methods build their URLs from the "self" links stored by load:
 * they put the id in place of the {id} token and append a fields parameter that lists every
 * attribute name. Endpoint methods therefore need load to have stored "self" links in both
 * collectionLinks and itemLinks first. Network IOExceptions mostly become a 500 status or a null
 * or empty result rather than propagating.
 */
package oracle.apps.mobile.persistence.adfbc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import oracle.apps.mobile.persistence.Action;
import oracle.apps.mobile.persistence.AssociatedType;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.RestBasedProvider;
import oracle.apps.mobile.persistence.RestBasedResponse;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdfBCTypeDefinition extends RestBasedProvider implements AdfBCProvider
{
  private static ADFMobileLogger logger = ADFMobileLogger.createLogger(AdfBCTypeDefinition.class);
  
  private static final boolean DEBUG = false;

  private static final String LOV = "lov";

  private static final String TITLE = "title";
 
  /*--------------------------------------------------------------------------------------------------
  * Public
  *--------------------------------------------------------------------------------------------------*/

  public AdfBCTypeDefinition(String name)
  {
    super(name);
    // Registers the instance as its own provider, so the provider the superclass works with is
    // this object.
    this.provider = this;
    // The maps and list start empty rather than null, so load and setConnectionName can fill or
    // walk them without null checks.
    this.collectionLinks = new HashMap<String, AdfBCLink>(3);
    this.itemLinks = new HashMap<String, AdfBCLink>(3);
    this.lovLinks = new HashMap<String, AdfBCLink>(3);
    this.childTypes = new HashMap<String, AdfBCTypeDefinition>(3);
    this.childNames = new ArrayList<String>();
    this.label = name;  // default, might be overridden below when the JSON load occurs
  }

  public AdfBCTypeDefinition(String name, JSONObject json)
  {
    this(name);
    // The org.json get* calls in load throw JSONException when a required key is absent, so this
    // constructor fails on incomplete JSON.
    load(json);
 }
  
  /**
   * Returns the type string unchanged.
   */
  private String coerceType(String string) {
    return string;
  }
  
  @Override
  public int createItem(PersistenceObject po) {
    JSONObject json = this.toJSOObject(po);
    
    try {
      // new items are posted to the item endpoint with an empty id
      String endpoint = getItemEndpoint();
      // For an href like ".../items/{id}" this yields ".../items/", the URL that new items are
      // posted to.
      endpoint = endpoint.replaceAll("\\{id\\}", "");
      return post(endpoint, json.toString().getBytes());
    }
    catch (IOException ex) {
      // An IOException from the post is reported as status 500 instead of being thrown.
      return 500;
    }
  }
  
  @Override
  public int deleteItem(String id) throws Exception
  {
      return this.deleteItem(id, false);
  }
  
  @Override
  public int deleteItem(String id, boolean isEndpoint) throws Exception
  {
    // When isEndpoint is true, id is already a full URL and is used as it is, with no {id}
    // substitution.
    if (!isEndpoint) {
      if (id != null)
      try
      {
          String endpoint = getItemEndpoint().replaceAll("\\{id\\}", id);
          // In this branch every exception is rethrown unchanged; only the full-URL branch turns
          // an IOException into 500.
          return delete(endpoint, this.connectionName);
      }
      catch (Exception ex) { throw ex; }
    } else {
      if (id != null)
      try
      {
          return delete(id, this.connectionName);
      }
      catch (IOException ex) { return 500; }
    }
    // A null id in either branch ends here, returning 500 without sending a request.
    return 500;
  }
  
  @Override
  public Object invoke(Action action, Object parameters) {
      // Returns null for every action.
      return null;
  }
  
  @Override
  public Object invokeCustomMethod(String actionName, Map attributeSet) throws Exception {
    if (actionName != null){
      try{
        String payload = "";
        // Builds the payload by hand; for actionName "approve" and attributes {a=1} the result is
        // { "name" : "approve", "parameters": [{"a": "1"}]}.
        payload += "{ \"name\" : " + JSONObject.quote(actionName) + ", \"parameters\": [";
        Set<String> attributeKeys = attributeSet.keySet();
        int count = 0;
        for (String key : attributeKeys) {
          // Every value is turned into a quoted string through String.valueOf, so numbers are sent
          // as strings and a null value becomes "null".
          payload += "{" + JSONObject.quote(key) + ": " + JSONObject.quote(String.valueOf(attributeSet.get(key))) + "}";
          // The counter adds a comma after every entry except the last, so an empty map gives an
          // empty parameters array.
          if (++count != attributeKeys.size()) {
            payload += ",";
          }
        }
        payload += "]}";
        String endpoint = getCollectionEndpoint();
        // The custom method is sent to the collection endpoint, not to an item URL.
        return invokeCustomMethod(endpoint, this.connectionName, payload);
      }
      catch (Exception ex) {
        throw ex;
      }
    }
    // A null action name returns null without sending anything.
    return null;
  }
  
  public String getFieldQueryParameter() {
      // Passes the attribute names to Utility.join with a comma, in the key order of the
      // attributes map.
      return Utility.join(this.attributes.keySet().toArray(new String[this.attributes.keySet().size()]), ",");
  }

  /**
   * This override to pick up the real connectionName and pass to children
   */
  @Override
  public void setConnectionName(String connectionName) {
    super.setConnectionName(connectionName);
    if (this.childTypes != null) {
      // The recursion reaches every level, because each child runs this same override for its own
      // children.
      for (String ctk : this.childTypes.keySet()) {
        AdfBCTypeDefinition childDef = this.childTypes.get(ctk);
        childDef.setConnectionName(connectionName);
      }
    }
  }

  /**
   * Fetch a single item from the AdfBc row set using the GET action.
   * 
   * @param id unique identifier of the item
   * @return the PersistenceObject, or null if it could not be built from the result
   * @throws Exception if there is no GET action or the request returns an error
   */
  @Override
  public PersistenceObject getItem(String id) throws Exception {
    Action getOperation = null;
    // The type must have a GET action; if it does not, control goes to the exception at the end.
    if ((getOperation = this.getAction("GET", true)) != null) {
      RestBasedResponse response = null;
      PersistenceObject po = null;

      String endpoint = getItemEndpoint();
      endpoint = endpoint.replaceAll("\\{id\\}", id);
      
      // specify field list
      String fields = "";
      // With attributes Id and Name the endpoint gets "?fields=Id,Name"; when there are no
      // attributes, no query string is added.
      Iterator<String> ait = this.attributes.keySet().iterator();
      while(ait.hasNext()) {
        String aid = ait.next();
        fields += (fields.length() > 0 ? "," : "") + aid;
      }
      if (fields.length() > 0) {
          endpoint += "?fields=" + fields;
      }

      response = (RestBasedResponse) getOperation.invoke(endpoint, null, null, -1, -1, null);
      // A response that carries an error skips the return and reaches the exception at the end.
      if (response.getError() == null) {
        try {
          po = this.runtimeConstructor2.newInstance(this, response.getResult());
        }
        catch (Exception e) {
        }
        return po;
      }
    }
    // Thrown both when the GET action is missing and when the response reports an error.
    throw new Exception("GET");
  }

  /**
   * Fetch a single item from the AdfBc row set. If identifier cannot be
   * found, return null.
   * @param id unique identifier of the item
   * @return the PersistenceObject if found, null if not found
   */
  @Override
  public PersistenceObject fetchItem(String id)
  {
      PersistenceObject po = null;
      JSONObject raw = null;
      // A null id returns null without a request.
      if (id != null) {
          try {
              String endpoint = getItemEndpoint();
              endpoint = endpoint.replaceAll("\\{id\\}", id);
              
              // specify field list
              String fields = "";
              Iterator<String> ait = this.attributes.keySet().iterator();
              while(ait.hasNext()) {
                String aid = ait.next();
                fields += (fields.length() > 0 ? "," : "") + aid;
              }
              if (fields.length() > 0) {
                  endpoint += "?fields=" + fields;
              }
              
              raw = get(endpoint, this.getConnectionName());
          }
          catch (IOException ex) { return po; }
          
          try {
              po = this.runtimeConstructor2.newInstance(this, raw);
          }
          catch (Exception ex) {
          }
      }
      return po;
  }

  /**
   * 
   * Fetch a collection of zero or more items from the AdfBC row set.
   *
   * @param qbe query restriction; only null is supported, any other value yields an empty collection
   * @return contents of AdfBc row set, may be empty but never null.
   */
  @Override
  public CollectionOfPersistenceObjects fetchCollection(String qbe){
      CollectionOfPersistenceObjects pos = new CollectionOfPersistenceObjects(this);
      JSONObject raw, item = null;
      JSONArray ar = null;
      PersistenceObject po = null;
      String endpoint = getCollectionEndpoint();
      // Any non-null qbe skips the request and returns the empty collection.
      if (qbe == null) {
          try {
              
              // specify field list
              String fields = "";
              Iterator<String> ait = this.attributes.keySet().iterator();
              while(ait.hasNext()) {
                String aid = ait.next();
                fields += (fields.length() > 0 ? "," : "") + aid;
              }
              if (fields.length() > 0) {
                  endpoint += "?fields=" + fields;
              }
              
              raw = get(endpoint, this.getConnectionName());
          }
          catch (IOException ex) { return pos; }
          
          try {
              // Rows are read from the "items" array of the response; if one row fails, the loop
              // stops and the rows added before it are kept.
              ar = raw.getJSONArray("items");
              for (int i=0;i<ar.length();i++) {
                  item = ar.getJSONObject(i);
                  po = this.runtimeConstructor2.newInstance(this, item);
                  pos.add(po);
              }
          }
          catch (Exception ex) {
          }
      }
      return pos;
  }

  String getCollectionEndpoint()
  {
      // Needs a link with relationship "self" stored by load; otherwise get returns null and
      // getHref throws NullPointerException.
      return collectionLinks.get("self").getHref();
  }

  String getItemEndpoint()
  {
      return itemLinks.get("self").getHref();
  }

  public Map<String, AdfBCLink> getLovLinks()
  {
      // Returns the live map, keyed by link name and filled only with links whose relationship is
      // "lov".
      return this.lovLinks;
  }
  
  public void setPrimaryKey(String primaryKey)
  {
      this.primaryKey = primaryKey;
  }
  
  public String getPrimaryKey()
  {
      return primaryKey;
  }
  
  public String getLabel()
  {
      return this.label;
  }
  
  /*--------------------------------------------------------------------------------------------------
  * Protected
  *--------------------------------------------------------------------------------------------------*/
  protected void load(JSONObject json)
  {
      // A "title" entry replaces the default label, which is the type name set in the constructor.
      if (json.has(AdfBCTypeDefinition.TITLE)) { this.label = json.getString(AdfBCTypeDefinition.TITLE); }

      // These four keys are required; org.json getJSONArray and getJSONObject throw when a key is
      // absent.
      JSONArray attributes = json.getJSONArray("attributes");
      JSONObject collection = json.getJSONObject("collection");
      JSONObject item = json.getJSONObject("item");
      JSONArray links = json.getJSONArray("links");
      JSONArray array = null;
      JSONObject finder = null, attribute = null;

      // process attributes
      if (attributes != null) {
          for (int i=0;i<attributes.length();i++) {
              loadAttribute(attributes.getJSONObject(i));
          }
      }


      // process collection
      array = collection.getJSONArray("links");
      for (int i=0;i<array.length();i++) {
          AdfBCLink link = new AdfBCLink(array.getJSONObject(i));
          // Links are keyed by relationship, so a later link with the same relationship replaces
          // an earlier one.
          this.collectionLinks.put(link.getRelationship(), link);
      }

      array = collection.getJSONArray("finders");
      if (array != null) {
          for (int i=0;i<array.length();i++) {
              finder = array.getJSONObject(i);
              String name = finder.optString("name","uknown");
              // Only the finder named "PrimaryKey" is used; all other finders are skipped.
              if ("PrimaryKey".equals(name)) {
                  JSONArray finderArray = finder.getJSONArray("attributes");
                  for (int j=0;j<finderArray.length();j++) {
                      attribute = finderArray.getJSONObject(j);
                      String keyname = attribute.optString("name","");
                      if (keyname != null && keyname.length()>0) {
                          // Each non-empty name overwrites the one before, so for finder
                          // attributes OrgId and EmpId the stored key is "EmpId".
                          this.primaryKey = keyname;
                      }

                  }
              }
          }
      }

      array = collection.getJSONArray("actions");
      for (int i=0;i<array.length();i++) {
          // Collection-level actions and item-level actions are wrapped in different action types
          // before they are registered.
          this.addAction(new AdfBCCollectionAction(this, array.getJSONObject(i)));
      }


      // process item
      array = item.getJSONArray("links");
      for (int i=0;i<array.length();i++) {
          AdfBCLink link = new AdfBCLink(array.getJSONObject(i));
          this.itemLinks.put(link.getRelationship(), link);
      }
      array = item.getJSONArray("actions");
      for (int i=0;i<array.length();i++) {
          this.addAction(new AdfBCItemAction(this, array.getJSONObject(i)));
      }


      // process unbound links
      array = links;
      AdfBCLink link = null;
      for (int i=0;i<array.length();i++) {
          link = new AdfBCLink(array.getJSONObject(i));
          // Unbound links other than "lov" links are read and then dropped.
          if (LOV.equals(link.getRelationship())) {
              // handle LOV link
              this.lovLinks.put(link.getName(), link);
          }
      }
      
      // process child types; a missing or malformed "children" entry is ignored
      try {
          AdfBCTypeDefinition childDef = null;
          JSONObject children = json.getJSONObject("children");
          if (children != null) {
            String[] theChildNames = JSONObject.getNames(children);
            for (int i = 0; i < theChildNames.length; i++) {
              String childName = theChildNames[i];
              JSONObject childObj = children.getJSONObject(childName);
              // Each child is loaded recursively by the JSON constructor; its connection name is
              // filled in later by setConnectionName.
              childDef = new AdfBCTypeDefinition(childName, childObj);
              this.childTypes.put(childName, childDef);
              // childNames keeps the order given by JSONObject.getNames, which childTypes as a
              // HashMap does not keep.
              this.childNames.add(childName);
            }
          }
        
      }
      catch (Exception ex) { }

  }

  protected void loadAttribute(JSONObject json) {
      // Every attribute is added as not required.
      boolean required = false;
      // The label defaults to the attribute name and is replaced by "title" when present.
      String attributeLabel = json.getString("name");
      if (json.has(TITLE)) {
        attributeLabel = json.getString(TITLE);
      }
      // Precision defaults to -1 and queryable to false; an LOV descriptor is built only when the
      // attribute has an "lov" object, and the default value comes from _getDefaultValue.
      addAttribute(json.getString("name"), 
                   coerceType(json.getString("type")), json.optInt("precision", -1), required, json.optBoolean("queryable", false),
                   "always", false, 
                   json.has(LOV) ? new AdfBCLov(json.getJSONObject(LOV)) : null, 
                   attributeLabel, _getDefaultValue(json, coerceType(json.getString("type"))), 
                   json.optJSONObject("properties"),
                   json.optJSONArray("dependencies"), 
                   false,
                   json.optBoolean("hasDefaultValueExpression", false),
                   null, json.optBoolean("isMandatoryConditional", false));
  }

  private String _getDefaultValue(JSONObject json, String type) {
    try {
      // Attachment defaults are stored Base64-encoded and decoded here; every other type uses the
      // raw string.
      if ("attachment".equalsIgnoreCase(type)) {        
        String encodedValue = json.optString("defaultValue");
        if (encodedValue != null && encodedValue.length() > 0) {
          try {
            Base64.Decoder decoder = Base64.getDecoder();
            byte[] decodedArray = decoder.decode(encodedValue);
            // Decodes the bytes with the platform default charset.
            return new String(decodedArray);
          }
          catch (Exception ex) {
            if (logger.isLoggable(Level.WARNING)) {
              logger.warning("Unable to set default value for type attachment");
            }
          }
        }
        // An attachment with no default value, or one that cannot be decoded, gets an empty string
        // rather than null.
        return "";
      } else {
        // org.json optString returns an empty string when the key is absent.
        return json.optString("defaultValue");                          
      }
    }
    catch (Exception ex) {
      // Any other failure gives null.
      return null;
    }
  }

  public void setQueryMap(LinkedHashMap<String, AdfBCQuery> queryMap)
  {
    // Stores the caller's map itself, so later changes the caller makes are seen here.
    this.queryMap = queryMap;
  }

  public LinkedHashMap<String, AdfBCQuery> getQueryMap()
  {
    return queryMap;
  }

  public void setOrderByMap(Map<String, AdfBCOrderBy> orderByMap)
  {
    this.orderByMap = orderByMap;
  }

  public Map<String, AdfBCOrderBy> getOrderByMap()
  {
    return orderByMap;
  }

  public Map<String, AdfBCTypeDefinition> getChildTypes() {
    return childTypes;
  }

  public ArrayList<String> getChildNames() {
    return childNames;
  }
  
  public void setAssociatedTypes(ArrayList<AssociatedType> associatedTypes) {
    this.associatedTypes = associatedTypes;
  }
  
  public ArrayList<AssociatedType> getAssociatedTypes() {
    return associatedTypes;
  }
  
  public void setAlternateKey(String alternateKey) {
    this.alternateKey = alternateKey;
  }
  
  public String getAlternateKey() {
    return alternateKey;
  }
  
  public boolean getIncludeParentId() {
    return this.includeParentId;
  }
  
  public void setIncludeParentId(boolean value) {
    this.includeParentId = value;
  }
  
  public void setHasGrandchildOverride(boolean value) {
    this.hasGrandchildOverride = value;
  }
  
  public boolean getHasGrandchildOverride() {
    return hasGrandchildOverride;
  }


  /**
   * Links are keyed by their relationship value; the "self" entries supply the endpoints.
   */
  Map<String, AdfBCLink> collectionLinks = null;
  Map<String, AdfBCLink> itemLinks = null;
  Map<String, AdfBCLink> lovLinks = null;
  LinkedHashMap<String, AdfBCQuery>  queryMap= null;
  Map<String, AdfBCOrderBy>  orderByMap= null;
  /**
   * Child types are keyed by the names in the "children" object.
   */
  Map<String, AdfBCTypeDefinition> childTypes = null;
  ArrayList<String> childNames = null;
  /**
   * Set by load from the PrimaryKey finder, or by setPrimaryKey.
   */
  String primaryKey = null;
  String label = null;
  ArrayList<AssociatedType> associatedTypes = null;
  String alternateKey = null;
  /**
   * These are boxed Booleans that start as false, and their getters unbox them to boolean.
   */
  Boolean includeParentId = false;
  Boolean hasGrandchildOverride = false;


  public static final String AttachmentType = "document";
  public static final String CHILD_PROP_TYPE = "type";
  public static final String CHILD_PROP_TYPE_REL = "relationship";
  public static final String CHILD_PROP_TARGET = "target";

}
