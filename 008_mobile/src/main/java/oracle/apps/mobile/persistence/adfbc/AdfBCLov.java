/*
 * Reads a list-of-values definition from JSON into a child reference, source-to-target attribute
 * mappings, display attributes and resource paths with filters. The constructor fills every field
 * once; the setters replace values later, and the getters return the stored lists and array
 * themselves.
 */
package oracle.apps.mobile.persistence.adfbc;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdfBCLov {

  public AdfBCLov(JSONObject json) {
    // childRef becomes an empty string when the key is absent, since optString defaults to that.
    this.childRef = json.optString("childRef");

    // The list is created only when the key exists, so getAttributeMap returns null rather than an
    // empty list for definitions without it; each array entry becomes one AttributeMap.
    if (json.has("attributeMap")) {
      if (this.attributeMap == null) {
        this.attributeMap = new ArrayList<AttributeMap>();
      }
      for (int index = 0; index < json.optJSONArray("attributeMap").length(); index++) {
        this.attributeMap.add(new AttributeMap(json.optJSONArray("attributeMap").getJSONObject(index)));
      }
    }

    // Stays null when "displayAttributes" is missing or is not an array.
    this.displayAttributes = json.optJSONArray("displayAttributes");

    // Follows the same rule as the attribute map: lovResourcePath stays null unless the key is
    // present.
    if (json.has("lovResourcePath")) {
      if (this.lovResourcePath == null) {
        this.lovResourcePath = new ArrayList<LovResourcePath>();
      }
      for (int index = 0; index < json.optJSONArray("lovResourcePath").length(); index++) {
        this.lovResourcePath.add(new LovResourcePath(json.optJSONArray("lovResourcePath").getJSONObject(index)));
      }
    }
  }

  public void setChildRef(String childRef) {
    this.childRef = childRef;
  }

  public String getChildRef() {
    return childRef;
  }

  public void setAttributeMap(ArrayList<AttributeMap> attributeMap) {
    this.attributeMap = attributeMap;
  }

  public ArrayList<AttributeMap> getAttributeMap() {
    return attributeMap;
  }

  public void setDisplayAttributes(JSONArray displayAttributes) {
    this.displayAttributes = displayAttributes;
  }

  public JSONArray getDisplayAttributes() {
    return displayAttributes;
  }

  public void setLovResourcePath(ArrayList<LovResourcePath> lovResourcePath) {
    this.lovResourcePath = lovResourcePath;
  }

  public ArrayList<LovResourcePath> getLovResourcePath() {
    return lovResourcePath;
  }

  /**
   * Non-static inner class, so each instance is tied to an enclosing AdfBCLov, and its
   * package-private constructor limits creation to this package.
   */
  public class AttributeMap {

    /**
     * Missing "source" or "target" keys become empty strings.
     */
    AttributeMap(JSONObject json) {
      this.source = json.optString("source");
      this.target = json.optString("target");

    }

    public void setSource(String source) {
      this.source = source;
    }

    public String getSource() {
      return source;
    }

    public void setTarget(String target) {
      this.target = target;
    }

    public String getTarget() {
      return target;
    }

    protected String source;
    protected String target;

  }


  public class LovResourcePath {

    /**
     * Missing "resource" or "filter" keys become empty strings.
     */
    LovResourcePath(JSONObject json) {
      this.resource = json.optString("resource");
      this.filter = json.optString("filter");
    }

    public void setResource(String resource) {
      this.resource = resource;
    }

    public String getResource() {
      return resource;
    }

    public void setFilter(String filter) {
      this.filter = filter;
    }

    public String getFilter() {
      return filter;
    }

    protected String resource;
    protected String filter;

  }

  protected String childRef = null;

  protected ArrayList<AttributeMap> attributeMap = null;

  protected JSONArray displayAttributes = null;

  protected ArrayList<LovResourcePath> lovResourcePath = null;

}
