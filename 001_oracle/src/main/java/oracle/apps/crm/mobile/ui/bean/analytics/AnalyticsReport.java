/*
 * Holds one analytics catalog entry (an analysis, dashboard or other report) as a bindable bean
 * for the mobile UI, and derives from its catalog path the strings needed to open or share it.
 * Most setters store a value and then fire a property change through the shared
 * PropertyChangeSupport, so bound UI refreshes. setReportPath also recomputes the folder and row
 * key, and the date setters format their value with the display pattern chosen at construction.
 * getParamStringForURL turns the attached parameter mappings and a map of parent attribute values
 * into col/op/val query pairs. Flags record whether the snapshot HTML and report information have
 * been loaded.
 */
package oracle.apps.crm.mobile.ui.bean.analytics;

import java.net.URLEncoder;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.ADFMobileLogger;

public class AnalyticsReport
{

  private static ADFMobileLogger logger =
    ADFMobileLogger.createLogger(AnalyticsReport.class);
  /**
   * Report type codes stored in reportType; a new instance starts as OTHER until setReportType is
   * called.
   */
  public static final int ANALYSIS = 100;
  public static final int DASHBOARD = 200;
  public static final int MAD = 300;
  public static final int OTHER = 400;

  /**
   * Shared by all instances and incremented by each constructor to build the provisional row key,
   * so the third instance created gets KEY_3.
   */
  private static int objectCount = 0;

  private String reportName;

  private int reportType;

  private String reportPath;

  private String reportUrl;

  private boolean favouriteFlag;

  /**
   * Value returned by getKey. It starts as KEY_ plus the counter and becomes KEY_ plus the hash of
   * reportPath once a non-null path is set, so two reports with the same path end up with the same
   * key.
   */
  private String rowKey;

  private String description;

  /**
   * Name of the catalog folder directly containing the report, derived from the path in
   * setReportPath.
   */
  private String folder;

  private String createdBy;

  private ZonedDateTime createdDate;

  /**
   * Display text for createdDate, produced by setCreatedDate with dateTimeDisplayFormat.
   */
  private String formattedCreatedDate;

  private String updatedBy;

  private ZonedDateTime updatedDate;

  /**
   * Display text for updatedDate, produced by setUpdatedDate with dateTimeDisplayFormat.
   */
  private String formattedUpdatedDate;

  private ZonedDateTime accessedDate;
  private List<AnalyticsReportParamMapping> reportParams;


  private List<String> roles;

  /**
   * DateTimeFormatter pattern used by both date setters; it is fixed when the object is
   * constructed.
   */
  private String dateTimeDisplayFormat;

  /**
   * Only stored and announced here; callers set it once the snapshot HTML has been fetched.
   */
  private boolean reportSnapshotHtmlLoaded;

  private String reportSnapshotHtmlContent;

  private boolean reportInformationLoaded;

  /**
   * Transient, so it is left out of serialization. It relays changes to listeners registered
   * through addPropertyChangeListener.
   */
  private transient PropertyChangeSupport propertyChangeSupport =
    new PropertyChangeSupport(this);

  /**
   * Takes the display pattern from user settings by joining DateFormat and TimeFormat with a
   * space, for example M/d/yyyy and h:mm a give M/d/yyyy h:mm a. If either value is missing, or
   * the settings lookup throws, that same pattern is used as the default.
   */
  public AnalyticsReport()
  {
    super();
    // Pre-increment, so the first instance gets KEY_1 rather than KEY_0.
    rowKey = "KEY_" + ++objectCount;
    reportType = AnalyticsReport.OTHER;

    // First try to get the date and time formats from the UserSettingsBean
    try
    {
      UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
      if ( (userSettingsBean.get("DateFormat") != null) &&
           (userSettingsBean.get("TimeFormat") != null) )
      {
        dateTimeDisplayFormat =
            userSettingsBean.get("DateFormat") + " " + userSettingsBean.get("TimeFormat");
      }
      else
      {
        dateTimeDisplayFormat = "M/d/yyyy h:mm a";
      }
    }
    catch (Exception ex)
    {
      // just put in some default format of date and time
      dateTimeDisplayFormat = "M/d/yyyy h:mm a";
    }
    
    // Starts with empty lists, so getParamStringForURL and role lookups have something to iterate
    // before any setter runs.
    this.reportParams = new ArrayList<AnalyticsReportParamMapping>(2);
    this.roles=new ArrayList<String>();
  }

  /**
   * Uses the given pattern as is and skips the user settings lookup. roles is not initialised
   * here, so getRoles returns null until setRoles is called.
   */
  public AnalyticsReport(String dateTimeDisplayFormat)
  {
    super();
    rowKey = "KEY_" + ++objectCount;
    reportType = AnalyticsReport.OTHER;
    this.dateTimeDisplayFormat = dateTimeDisplayFormat;
    this.reportParams = new ArrayList<AnalyticsReportParamMapping>(2);
  }

  /**
   * Copies catalog metadata through the setters, so listeners on this object are notified.
   * setReportPath rederives the folder and row key, and the dates are reformatted with this
   * object's own display pattern. The URL, parameters, roles and loaded-state fields are left
   * unchanged.
   */
  public void copyMetadataFieldsFrom(AnalyticsReport other)
  {
    this.setReportName(other.getReportName());
    this.setReportType(other.getReportType());
    this.setReportPath(other.getReportPath());
    this.setFavouriteFlag(other.isFavouriteFlag());
    this.setDescription(other.getDescription());
    this.setCreatedBy(other.getCreatedBy());
    this.setCreatedDate(other.getCreatedDate());
    this.setUpdatedBy(other.getUpdatedBy());
    this.setUpdatedDate(other.getUpdatedDate());
    this.setAccessedDate(other.getAccessedDate());
  }

  public String getKey()
  {
    return rowKey;
  }

  /**
   * Returns the part of reportPath before the last slash, so /shared/Sales/Pipeline Dash/Overview
   * gives /shared/Sales/Pipeline Dash. A path with no slash is returned whole, and a null path
   * gives an empty string.
   */
  public String getDashboardPathForURL()
  {
    String pathFromSoapService = reportPath;

    if (pathFromSoapService == null)
      return "";

    if (pathFromSoapService.lastIndexOf('/') >= 0)
    {
      // path to the dashboard (folder portion only)
      return pathFromSoapService.substring(0,
                                           pathFromSoapService.lastIndexOf('/'));
    }
    else
      return pathFromSoapService;
  }

  /**
   * Counterpart of getDashboardPathForURL that returns the text after the last slash: the same
   * path gives Overview. A trailing slash yields an empty string.
   */
  public String getDashboardPageForURL()
  {
    String pathFromSoapService = reportPath;

    if (pathFromSoapService == null)
      return "";

    if (pathFromSoapService.lastIndexOf('/') >= 0)
      // name of the dashboard page only
      return pathFromSoapService.substring(pathFromSoapService.lastIndexOf('/') +
                                           1,
                                           pathFromSoapService.length());
    else
      return pathFromSoapService;
  }

  // strips "/shared", and turns "/users/name..." into "/~name..."
  public String getMobileAppPathForURL()
  {
    String pathFromSoapService = reportPath;

    if (pathFromSoapService == null)           
      return "";

    // Matching is by prefix, for example /shared/Sales/Report gives /Sales/Report and
    // /users/u1/Report gives /~u1/Report. substring(1) drops the slash that followed /users, and a
    // bare /users becomes an empty string.
    if (pathFromSoapService.startsWith("/shared"))          
      return pathFromSoapService.substring("/shared".length());
    else if (pathFromSoapService.startsWith("/users"))          
    {
      pathFromSoapService = pathFromSoapService.substring("/users".length());
      if(!pathFromSoapService.isEmpty())
          pathFromSoapService = "/~"
                                + pathFromSoapService.substring(1);
        return pathFromSoapService;
    }
    else
      return pathFromSoapService;
  }

  /**
   * Plain-text share body with name and URL separated by a blank line (CRLF twice); a null name or
   * URL appears as the text null.
   */
  public String getShareMessageContent()
  {
    return getReportName() + "\r\n\r\n" + getReportUrl();
  }

  /**
   * Puts the description between name and URL. A null description becomes an empty string, so the
   * blank-line layout is kept.
   */
  public String getShareEmailContent()
  {
    return getReportName() + "\r\n\r\n" +
           (getDescription() != null ? getDescription() : "") + "\r\n\r\n" +
           getReportUrl();
  }

  /**
   * build the section of the url string consisting of the parameters based on
   * the data passed
   * 
   * @param parentPO represents a Map of parent attribute names and their values
   * @return parameter string
   */
  public String getParamStringForURL(Map<String, Object> parentPO)
  {
    StringBuilder paramString = new StringBuilder();

    // Positions are 1-based and advance once per mapping, so the nth mapping writes colN, opN and
    // valN. Example: a constant mapping on column Sales Region with attributes East and West gives
    // &col1=Sales%20Region&op1=<operator text>&val1=East+West.
    int columnIndex = 1;

    try
    {
      if (reportParams != null && reportParams.size() > 0)
      {

        for (AnalyticsReportParamMapping param : reportParams)
        {
          paramString.append("&col" + columnIndex + "=");
          // Only spaces in the column name are replaced; the rest of the name is not URL-encoded.
          paramString.append(param.getEncodedAnalyticsColumn());
          //determine operator
          paramString.append( "&op" + columnIndex + "=");
          // The text comes from the operator's toString. A mapping with no operator throws here
          // and ends the loop through the catch below.
          paramString.append(param.getOperator().toString());

          paramString.append("&val" + columnIndex + "=");

          //now determine each value
          StringBuilder valueString = new StringBuilder();
          // check constant or parent attribute values
          if (param.getParamValueType() == 300) // constant value
          {
            // 300 and 100 match PARAM_VALUE_CONSTANT and PARAM_VALUE_PARENT_ATTRIBUTE. In the
            // constant branch each attribute is itself a literal value, URL-encoded as UTF-8 and
            // joined with +.
            if (param.getAttributes() != null)
            {
              for (int i = 0; i < param.getAttributes().size(); i++)
              {
                // The + separator is written only between values, never before the first one.
                if (valueString.length() > 0)
                  valueString.append("+");

                String value = param.getAttributes().get(i);
                String encodedValue = URLEncoder.encode(value, "UTF-8");
                valueString.append(encodedValue);
              }
            }
          }
          else if(param.getParamValueType()==100)//parent attr
          {
            // get the attributes
            if (param.getAttributes() != null)
            {
              for (int i = 0; i < param.getAttributes().size(); i++)
              {
                String parentAttributeName = param.getAttributes().get(i);

                // Here each attribute is a name looked up in parentPO. Names that are absent or
                // map to null are skipped, so they add neither a value nor a separator.
                Object valueObj = parentPO.get(parentAttributeName);

                String value = valueObj != null ? valueObj.toString() : null;
                if (value != null)
                {
                  if (valueString.length() > 0)
                    valueString.append("+");
                  String encodedValue = URLEncoder.encode(value, "UTF-8");
                  valueString.append(encodedValue);
                }
              }
            }
          }
          // Value types other than 100 and 300, such as 200, reach this point with an empty
          // builder and produce a bare &valN=.
          paramString.append(valueString.toString());
          columnIndex++;
        }
      }
    }
    catch (Exception e)
    {
      // Any exception, such as a null parentPO combined with a parent-attribute mapping, is logged
      // at WARNING and the text built so far is returned, possibly ending in the middle of a pair.
      if (logger.isLoggable(Level.WARNING))
      {
        logger.warning(e.getClass().getName() + ": " +
                       e.getLocalizedMessage());
      }

    }
    return paramString.toString();
  }

  public void setReportName(String reportName)
  {
    String oldReportName = this.reportName;
    this.reportName = reportName;
    propertyChangeSupport.firePropertyChange("reportName",
                                             oldReportName,
                                             reportName);
  }

  public String getReportName()
  {
    return reportName;
  }

  public void setReportType(int reportType)
  {
    int oldReportType = this.reportType;
    this.reportType = reportType;
    propertyChangeSupport.firePropertyChange("reportType",
                                             oldReportType,
                                             reportType);
  }

  public int getReportType()
  {
    return reportType;
  }

  public void setReportPath(String reportPath)
  {
    String oldReportPath = this.reportPath;
    this.reportPath = reportPath;
    propertyChangeSupport.firePropertyChange("reportPath",
                                             oldReportPath,
                                             reportPath);

    // The folder is the segment just before the last one: /shared/Sales/Pipeline gives Sales,
    // /Report gives an empty string, and a path without slashes is used whole.
    String folder = reportPath;
    if (folder != null)
    {
      // Replaces the counter-based key so the key follows the path; equal paths give equal keys.
      rowKey = "KEY_" + reportPath.hashCode();

      int lastSeparator = folder.lastIndexOf('/');
      if (lastSeparator >= 0)
      {
        folder = folder.substring(0, lastSeparator);

        lastSeparator = folder.lastIndexOf('/');
        if (lastSeparator >= 0)
          folder = folder.substring(lastSeparator + 1);
      }
      setFolder(folder);
    }
    else
      setFolder(null);
  }

  public String getReportPath()
  {
    return reportPath;
  }

  public void setReportUrl(String reportUrl)
  {
    String oldReportUrl = this.reportUrl;
    this.reportUrl = reportUrl;

    propertyChangeSupport.firePropertyChange("reportUrl",
                                             oldReportUrl,
                                             reportUrl);
  }

  public String getReportUrl()
  {
    return reportUrl;
  }

  public void setFavouriteFlag(boolean favouriteFlag)
  {
    boolean oldFavouriteFlag = this.favouriteFlag;
    this.favouriteFlag = favouriteFlag;
    propertyChangeSupport.firePropertyChange("favouriteFlag",
                                             oldFavouriteFlag,
                                             favouriteFlag);
  }

  public boolean isFavouriteFlag()
  {
    return favouriteFlag;
  }

  public void setDescription(String description)
  {
    String oldDescription = this.description;
    this.description = description;
    propertyChangeSupport.firePropertyChange("description",
                                             oldDescription,
                                             description);
  }

  public String getDescription()
  {
    return description;
  }

  public void setFolder(String folder)
  {
    String oldFolder = this.folder;
    this.folder = folder;
    propertyChangeSupport.firePropertyChange("folder",
                                             oldFolder,
                                             folder);
  }

  public String getFolder()
  {
    return folder;
  }

  public void setCreatedBy(String createdBy)
  {
    String oldCreatedBy = this.createdBy;
    this.createdBy = createdBy;

    propertyChangeSupport.firePropertyChange("createdBy",
                                             oldCreatedBy,
                                             createdBy);
  }

  public String getCreatedBy()
  {
    return createdBy;
  }

  public void setCreatedDate(ZonedDateTime createdDate)
  {
    // Only the formatted text fires a property change; createdDate itself is stored without an
    // event. The pattern is compiled again on each call.
    this.createdDate = createdDate;
    String formattedCreatedDate =
      createdDate.format(DateTimeFormatter.ofPattern(dateTimeDisplayFormat));
    setFormattedCreatedDate(formattedCreatedDate);
  }

  public ZonedDateTime getCreatedDate()
  {
    return createdDate;
  }

  public void setFormattedCreatedDate(String formattedCreatedDate)
  {
    String oldFormattedCreatedDate = this.formattedCreatedDate;
    this.formattedCreatedDate = formattedCreatedDate;
    propertyChangeSupport.firePropertyChange("formattedCreatedDate",
                                             oldFormattedCreatedDate,
                                             formattedCreatedDate);
  }

  public String getFormattedCreatedDate()
  {
    return formattedCreatedDate;
  }

  public void setUpdatedBy(String updatedBy)
  {
    String oldUpdatedBy = this.updatedBy;
    this.updatedBy = updatedBy;
    propertyChangeSupport.firePropertyChange("updatedBy",
                                             oldUpdatedBy,
                                             updatedBy);
  }

  public String getUpdatedBy()
  {
    return updatedBy;
  }

  public void setUpdatedDate(ZonedDateTime updatedDate)
  {
    // Works like setCreatedDate, but for the update date and formattedUpdatedDate.
    this.updatedDate = updatedDate;
    String formattedUpdatedDate =
      updatedDate.format(DateTimeFormatter.ofPattern(dateTimeDisplayFormat));
    setFormattedUpdatedDate(formattedUpdatedDate);
  }

  public ZonedDateTime getUpdatedDate()
  {
    return updatedDate;
  }

  public void setFormattedUpdatedDate(String formattedUpdatedDate)
  {
    String oldFormattedUpdatedDate = this.formattedUpdatedDate;
    this.formattedUpdatedDate = formattedUpdatedDate;
    propertyChangeSupport.firePropertyChange("formattedUpdatedDate",
                                             oldFormattedUpdatedDate,
                                             formattedUpdatedDate);
  }

  public String getFormattedUpdatedDate()
  {
    return formattedUpdatedDate;
  }

  public void setAccessedDate(ZonedDateTime accessedDate)
  {
    ZonedDateTime oldAccessedDate = this.accessedDate;
    this.accessedDate = accessedDate;
    propertyChangeSupport.firePropertyChange("accessedDate",
                                             oldAccessedDate,
                                             accessedDate);
  }

  public ZonedDateTime getAccessedDate()
  {
    return accessedDate;
  }

  public void setReportParams(List<AnalyticsReportParamMapping> reportParams)
  {
    // Stores the caller's list reference without firing a change, so later edits to that list show
    // up in getParamStringForURL.
    this.reportParams = reportParams;
    
  }

  public List<AnalyticsReportParamMapping> getReportParams()
  {
    return this.reportParams;
  }

  public void setReportSnapshotHtmlLoaded(boolean reportSnapshotHtmlLoaded)
  {
    boolean oldReportSnapshotHtmlLoaded = this.reportSnapshotHtmlLoaded;
    this.reportSnapshotHtmlLoaded = reportSnapshotHtmlLoaded;
    propertyChangeSupport.firePropertyChange("reportSnapshotHtmlLoaded",
                                             oldReportSnapshotHtmlLoaded,
                                             reportSnapshotHtmlLoaded);
  }

  public boolean isReportSnapshotHtmlLoaded()
  {
    return reportSnapshotHtmlLoaded;
  }

  public void setReportSnapshotHtmlContent(String reportSnapshotHtmlContent)
  {
    String oldReportSnapshotHtmlContent = this.reportSnapshotHtmlContent;
    this.reportSnapshotHtmlContent = reportSnapshotHtmlContent;
    propertyChangeSupport.firePropertyChange("reportSnapshotHtmlContent",
                                             oldReportSnapshotHtmlContent,
                                             reportSnapshotHtmlContent);
  }

  public String getReportSnapshotHtmlContent()
  {
    return reportSnapshotHtmlContent;
  }

  public void setReportInformationLoaded(boolean reportInformationLoaded)
  {
    boolean oldReportInformationLoaded = this.reportInformationLoaded;
    this.reportInformationLoaded = reportInformationLoaded;
    propertyChangeSupport.firePropertyChange("reportInformationLoaded",
                                             oldReportInformationLoaded,
                                             reportInformationLoaded);
  }

  public boolean isReportInformationLoaded()
  {
    return reportInformationLoaded;
  }

  /**
   * Listeners added here also receive the folder and formatted-date events that other setters
   * trigger indirectly.
   */
  public void addPropertyChangeListener(PropertyChangeListener l)
  {
    this.propertyChangeSupport.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l)
  {
    this.propertyChangeSupport.removePropertyChangeListener(l);
  }

  public void setRoles(List<String> roles)
  {
    List<String> oldRoles = this.roles;
    // The list is replaced as a whole; the event carries the old and new list references.
    this.roles = roles;
    propertyChangeSupport.firePropertyChange("roles",
                                             oldRoles,
                                             roles);
  }

  public List<String> getRoles()
  {
    return roles;
  }
}
