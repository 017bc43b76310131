// Stand-in for the mobile container's JSON array: org.json with nested values in the container's types.
package oracle.adfmf.json;

public class JSONArray extends org.json.JSONArray {
  public JSONArray() {
    super();
  }

  JSONArray(org.json.JSONArray source) {
    super(source.toList());
  }

  @Override
  public Object get(int index) throws JSONException {
    try {
      return JSONObject.wrapContainer(super.get(index));
    } catch (org.json.JSONException e) {
      throw e instanceof JSONException ? (JSONException) e : new JSONException(e);
    }
  }
}
