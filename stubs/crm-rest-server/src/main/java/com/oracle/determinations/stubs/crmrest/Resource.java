// Part of the small working replacement of the CRM REST server: one resource (or child resource) as the
// data file defines it: key, attributes, finders, custom actions and child resources; top-level resources
// also hold their rows (child rows live inside their parent row under the child's name).
package com.oracle.determinations.stubs.crmrest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Resource {
  private final String name;
  private final String title;
  private final String key;
  private final JSONArray attributes;
  /** Finder name -> (bind variable -> attribute). */
  private final JSONObject finders;
  /** Custom action name -> definition (kind find, count or set). */
  private final JSONObject actions;
  private final Map<String, Resource> children = new LinkedHashMap<String, Resource>();
  /**
   * Rows live only in this in-memory list, loaded from the data file's items, so writes are lost
   * when the server stops, unlike the real CRM server, which stores them; the list is
   * synchronized, and callers that iterate it lock on it, as find does.
   */
  private final List<JSONObject> rows = Collections.synchronizedList(new ArrayList<JSONObject>());

  public Resource(String name, JSONObject definition) {
    this.name = name;
    this.title = definition.optString("title", name);
    this.key = definition.getString("key");
    this.attributes = definition.optJSONArray("attributes") == null ? new JSONArray() : definition.getJSONArray("attributes");
    this.finders = definition.optJSONObject("finders") == null ? new JSONObject() : definition.getJSONObject("finders");
    this.actions = definition.optJSONObject("actions") == null ? new JSONObject() : definition.getJSONObject("actions");
    JSONObject childDefinitions = definition.optJSONObject("children");
    if (childDefinitions != null) {
      for (String childName : childDefinitions.keySet()) {
        children.put(childName, new Resource(childName, childDefinitions.getJSONObject(childName)));
      }
    }
    JSONArray items = definition.optJSONArray("items");
    for (int i = 0; items != null && i < items.length(); i++) {
      rows.add(items.getJSONObject(i));
    }
  }

  public String getName() {
    return name;
  }

  public String getKey() {
    return key;
  }

  public List<JSONObject> getRows() {
    return rows;
  }

  public Resource getChild(String childName) {
    return children.get(childName);
  }

  public Map<String, Resource> getChildren() {
    return children;
  }

  public JSONObject getAction(String actionName) {
    return actions.optJSONObject(actionName);
  }

  /** The attribute named, or null. */
  public JSONObject getAttribute(String attributeName) {
    for (int i = 0; i < attributes.length(); i++) {
      if (attributes.getJSONObject(i).getString("name").equals(attributeName)) {
        return attributes.getJSONObject(i);
      }
    }
    return null;
  }

  public JSONArray getAttributes() {
    return attributes;
  }

  /** The finder's bind variables mapped to attributes, or null for an unknown finder. */
  public JSONObject getFinder(String finderName) {
    if ("PrimaryKey".equals(finderName)) {
      return new JSONObject().put(key, key);
    }
    return finders.optJSONObject(finderName);
  }

  /** The row of a collection whose key equals the id, or null. */
  public JSONObject find(List<JSONObject> collection, String id) {
    synchronized (collection) {
      for (JSONObject row : collection) {
        Object value = row.opt(key);
        if (value != null && value != JSONObject.NULL && value.toString().equals(id)) {
          return row;
        }
      }
    }
    return null;
  }

  /** The rows of a child resource inside a parent row (made on first write). */
  public static List<JSONObject> childRows(JSONObject parentRow, String childName, boolean create) {
    JSONArray array = parentRow.optJSONArray(childName);
    if (array == null) {
      if (!create) {
        return new ArrayList<JSONObject>();
      }
      array = new JSONArray();
      parentRow.put(childName, array);
    }
    return new JsonArrayList(array);
  }

  /**
   * The describe of this resource: attributes, collection (links, finders, actions), item (links,
   * actions), children and links, with hrefs under the collection href given.
   */
  public JSONObject describe(String collectionHref) {
    JSONObject collection = new JSONObject();
    collection.put("rangeSize", 25);
    collection.put("links", new JSONArray().put(link("self", collectionHref, name, "collection")));
    JSONArray finderList = new JSONArray();
    finderList.put(new JSONObject().put("name", "PrimaryKey")
                   .put("attributes", new JSONArray().put(new JSONObject().put("name", key)
                                                          .put("type", attributeType(key)))));
    for (String finderName : finders.keySet()) {
      JSONArray bindVariables = new JSONArray();
      JSONObject finder = finders.getJSONObject(finderName);
      for (String bindVariable : finder.keySet()) {
        bindVariables.put(new JSONObject().put("name", bindVariable)
                          .put("type", attributeType(finder.getString(bindVariable))));
      }
      finderList.put(new JSONObject().put("name", finderName).put("attributes", bindVariables));
    }
    collection.put("finders", finderList);
    JSONArray collectionActions = new JSONArray();
    collectionActions.put(action("get", "GET", null, "application/vnd.oracle.adf.resourcecollection+json"));
    collectionActions.put(action("create", "POST", "application/vnd.oracle.adf.resourceitem+json",
                                 "application/vnd.oracle.adf.resourceitem+json"));
    for (String actionName : actions.keySet()) {
      JSONObject custom = action(actionName, "POST", "application/vnd.oracle.adf.action+json",
                                 "application/vnd.oracle.adf.actionresult+json");
      JSONArray parameters = new JSONArray();
      JSONArray declared = actions.getJSONObject(actionName).optJSONArray("parameters");
      for (int i = 0; declared != null && i < declared.length(); i++) {
        // Each declared parameter of a custom action is described as an optional string whatever
        // it holds, where the real server describes each parameter with its own type.
        parameters.put(new JSONObject().put("name", declared.getString(i)).put("type", "string")
                       .put("mandatory", false));
      }
      custom.put("parameters", parameters);
      custom.put("resultType", "object");
      collectionActions.put(custom);
    }
    collection.put("actions", collectionActions);

    String itemHref = collectionHref + "/{id}";
    JSONObject item = new JSONObject();
    JSONArray itemLinks = new JSONArray().put(link("self", itemHref, name, "item"));
    for (String childName : children.keySet()) {
      itemLinks.put(link("child", itemHref + "/child/" + childName, childName, "collection"));
    }
    item.put("links", itemLinks);
    item.put("actions", new JSONArray()
             .put(action("get", "GET", null, "application/vnd.oracle.adf.resourceitem+json"))
             .put(action("update", "PATCH", "application/vnd.oracle.adf.resourceitem+json",
                         "application/vnd.oracle.adf.resourceitem+json"))
             .put(action("replace", "PUT", "application/vnd.oracle.adf.resourceitem+json",
                         "application/vnd.oracle.adf.resourceitem+json"))
             .put(action("delete", "DELETE", null, null)));

    JSONObject describe = new JSONObject();
    describe.put("discrColumnType", false);
    describe.put("title", title);
    JSONArray attributeList = new JSONArray();
    for (int i = 0; i < attributes.length(); i++) {
      JSONObject attribute = new JSONObject(attributes.getJSONObject(i).toString());
      if (!attribute.has("updatable")) {
        attribute.put("updatable", !attribute.getString("name").equals(key));
      }
      if (!attribute.has("mandatory")) {
        attribute.put("mandatory", false);
      }
      if (!attribute.has("queryable")) {
        attribute.put("queryable", true);
      }
      attributeList.put(attribute);
    }
    describe.put("attributes", attributeList);
    describe.put("collection", collection);
    describe.put("item", item);
    if (!children.isEmpty()) {
      JSONObject childDescribes = new JSONObject();
      for (Map.Entry<String, Resource> child : children.entrySet()) {
        childDescribes.put(child.getKey(), child.getValue().describe(itemHref + "/child/" + child.getKey()));
      }
      describe.put("children", childDescribes);
    }
    describe.put("links", new JSONArray().put(link("describe", collectionHref + "/describe", name, "describe")));
    return describe;
  }

  private String attributeType(String attributeName) {
    JSONObject attribute = getAttribute(attributeName);
    return attribute == null ? "string" : attribute.optString("type", "string");
  }

  static JSONObject link(String rel, String href, String name, String kind) {
    return new JSONObject().put("rel", rel).put("href", href).put("name", name).put("kind", kind);
  }

  private static JSONObject action(String name, String method, String requestType, String responseType) {
    JSONObject action = new JSONObject().put("name", name).put("method", method);
    if (requestType != null) {
      action.put("requestType", new JSONArray().put(requestType));
    }
    if (responseType != null) {
      action.put("responseType", new JSONArray().put("application/json").put(responseType));
    }
    return action;
  }

  /** A live list view of the JSON objects of a JSON array (writes go to the array). */
  static class JsonArrayList extends java.util.AbstractList<JSONObject> {
    private final JSONArray array;

    JsonArrayList(JSONArray array) {
      this.array = array;
    }

    @Override
    public JSONObject get(int index) {
      return array.getJSONObject(index);
    }

    @Override
    public int size() {
      return array.length();
    }

    @Override
    public void add(int index, JSONObject element) {
      if (index != array.length()) {
        throw new UnsupportedOperationException("rows are added at the end");
      }
      array.put(element);
    }

    @Override
    public JSONObject remove(int index) {
      return (JSONObject) array.remove(index);
    }
  }
}
