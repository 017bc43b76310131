/*
 * Holds one link entry read from JSON: rel, kind, href and name default to the string "uknown"
 * when absent, and properties stays null unless "properties" is a JSON object.
 */
package oracle.apps.mobile.persistence.adfbc;

import org.json.JSONObject;

public class AdfBCLink {
  public AdfBCLink(JSONObject json) {
    relationship = json.optString("rel", "uknown");
    kind = json.optString("kind", "uknown");
    href = json.optString("href", "uknown");
    name = json.optString("name", "uknown");
    properties = json.optJSONObject("properties");
  }

  public String getKind() {
    return kind;
  }

  public String getName() {
    return name;
  }

  public String getHref() {
    return href;
  }

  public String getRelationship() {
    return relationship;
  }

  public JSONObject getProperties() {
    return properties;
  }

  protected String kind;
  protected String name;
  protected String href;
  protected String relationship;
  protected JSONObject properties;
}
