/*
 * Describes one filter passed to an analytics report URL: the column, the comparison operator, and
 * where the value comes from, as chosen by paramValueType. AnalyticsReport.getParamStringForURL
 * reads these fields to build each colN/opN/valN group.
 */
package oracle.apps.crm.mobile.ui.bean.analytics;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsReportParamMapping
{
  /**
   * Value sources. With 100 the attributes are parent attribute names resolved from a map when the
   * URL is built; with 300 they are literal values. getParamStringForURL writes no value for 200.
   */
  public static final int PARAM_VALUE_PARENT_ATTRIBUTE = 100;
  public static final int PARAM_VALUE_CHILD_ATTRIBUTE = 200;
  public static final int PARAM_VALUE_CONSTANT = 300;

  private String analyticsColumn;
  private ReportParamOperators operator;
  private String paramType;
  /**
   * Defaults to parent attribute, and attributes starts as an empty list, so a fresh mapping
   * yields an empty value.
   */
  private int paramValueType = PARAM_VALUE_PARENT_ATTRIBUTE;
  private List<String> attributes = new ArrayList<String>(2);
  private String childName;

  
  public void setAnalyticsColumn(String analyticsColumn)
  {
    this.analyticsColumn = analyticsColumn;
    
    }

  public String getAnalyticsColumn()
  {
    return analyticsColumn;
  }
  
  /**
   * Only spaces become %20, so Sales Region gives Sales%20Region; other characters pass through
   * unchanged and null stays null.
   */
  public String getEncodedAnalyticsColumn()
  {      
        return (analyticsColumn!=null)?analyticsColumn.replace(" ", "%20"):null;
  }

  public void setOperator(ReportParamOperators operator)
  {
    this.operator = operator;
  }

  public ReportParamOperators getOperator()
  {
    return operator;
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
