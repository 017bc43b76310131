// Stand-in for the mobile container's JSON object: org.json with nested values and failures in the container's types.
package oracle.adfmf.json;

public class JSONObject extends org.json.JSONObject {
  public JSONObject() {
    super();
  }

  public JSONObject(String source) throws JSONException {
    super(JSONObject.parse(source), names(JSONObject.parse(source)));
  }

  private JSONObject(org.json.JSONObject source) {
    super(source, names(source));
  }

  private static org.json.JSONObject parse(String source) {
    try {
      return new org.json.JSONObject(source);
    } catch (org.json.JSONException e) {
      throw new JSONException(e);
    }
  }

  private static String[] names(org.json.JSONObject source) {
    String[] names = org.json.JSONObject.getNames(source);
    return names == null ? new String[0] : names;
  }

  static Object wrapContainer(Object value) {
    if (value instanceof org.json.JSONObject && !(value instanceof JSONObject)) {
      return new JSONObject((org.json.JSONObject) value);
    }
    if (value instanceof org.json.JSONArray && !(value instanceof JSONArray)) {
      return new JSONArray((org.json.JSONArray) value);
    }
    return value;
  }

  @Override
  public Object get(String key) throws JSONException {
    try {
      return wrapContainer(super.get(key));
    } catch (org.json.JSONException e) {
      throw e instanceof JSONException ? (JSONException) e : new JSONException(e);
    }
  }

  @Override
  public boolean getBoolean(String key) throws JSONException {
    try {
      return super.getBoolean(key);
    } catch (org.json.JSONException e) {
      throw e instanceof JSONException ? (JSONException) e : new JSONException(e);
    }
  }

  @Override
  public String getString(String key) throws JSONException {
    try {
      return super.getString(key);
    } catch (org.json.JSONException e) {
      throw e instanceof JSONException ? (JSONException) e : new JSONException(e);
    }
  }
}
