package oracle.apps.crm.vertical.cg.ui.analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * One mapping from a value source to a report bind variable; paramValueType says whether the value
 * comes from a parent attribute, a child attribute or a constant.
 */
public class BIAnalyticsParamMapping 
{
  public static final int PARAM_VALUE_PARENT_ATTRIBUTE = 100;
  public static final int PARAM_VALUE_CHILD_ATTRIBUTE = 200;
  public static final int PARAM_VALUE_CONSTANT = 300;
  
  private String analyticsColumn;
  private String paramType;
  /**
   * Values default to a parent attribute lookup unless set otherwise.
   */
  private int paramValueType = PARAM_VALUE_PARENT_ATTRIBUTE;
  private List<String> attributes;
  private String childName;
  
  public BIAnalyticsParamMapping() 
  {
    super();
    attributes = new ArrayList<String>(2);
  }

  /**
   * Set the name of the report bind variable the value gets mapped to.
   * @param analyticsColumn The name of the report bind variable the value gets mapped to.
   */
  public void setAnalyticsColumn(String analyticsColumn)
  {
    this.analyticsColumn = analyticsColumn;
  }

  /**
   * Get the name of the report bind variable the value gets mapped to.
   * @return The name of the report bind variable the value gets mapped to.
   */
  public String getAnalyticsColumn()
  {
    return analyticsColumn;
  }
  
  /**
   * Get the encoded name of the report bind variable the value gets mapped to.
   * @return The name of the report bind variable the value gets mapped to.
   */
  public String getEncodedAnalyticsColumn()
  {
    // Only spaces are escaped, e.g. "Sales Region" becomes "Sales%20Region"; all other characters
    // pass through unchanged.
    return (analyticsColumn != null) ? analyticsColumn.replace(" ", "%20") : null;
  }
  

  public void setParamType(String paramType)
  {
    this.paramType = paramType;
  }

  public String getParamType()
  {
    return paramType;
  }

  public void setParamValueType(int paramValueType)
  {
    this.paramValueType = paramValueType;
  }

  public int getParamValueType()
  {
    return paramValueType;
  }

  public void setAttributes(List<String> attributes)
  {
    this.attributes = attributes;
  }

  public List<String> getAttributes()
  {
    return attributes;
  }

  public void setChildName(String childName)
  {
    this.childName = childName;
  }

  public String getChildName()
  {
    return childName;
  }
}
