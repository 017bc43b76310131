package oracle.apps.crm.vertical.cg.ui.analytics;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;

/**
 * Bean holding one BI report's metadata for the UI; every setter except setReportParams fires a
 * property change, so bound views refresh when a field is reassigned.
 */
public class BIAnalyticsAttrBean
{
  public static final int ANALYSIS  = 100;
  public static final int DASHBOARD = 200;
  public static final int MOBILE_APP = 300;
  public static final int OTHER     = 400;
  
  /**
   * Shared by all instances and incremented without synchronization, so keys stay unique only
   * while beans are created on one thread.
   */
  private static int objectCount = 0;

  private String reportName;
  private int    reportType;
  private String reportPath;
  private String reportUrl;
  private boolean favouriteFlag;
  private String rowKey;
  private String htmlContent;
  private String description;
  private String folder;
  private String createdBy;
  private ZonedDateTime createdDate;
  private String formattedCreatedDate;
  private String updatedBy;
  private ZonedDateTime updatedDate;
  private String formattedUpdatedDate;
  private ZonedDateTime accessedDate;
  private List<BIAnalyticsParamMapping> reportParams;
  
  // The format used to render date/time values for reporting display to the user.
  private String dateTimeDisplayFormat;
  
  // Flag used to indicate if the report snapshot iframe HTML content has successfully been loaded.
  private boolean reportSnapshotHtmlLoaded;
  
  // Variable used to cache the single persisted report snapshot HTML iframe snippet.
  private String reportSnapshotHtmlContent;
 
  // Flag used to indicate if this bean has successfully been populated with report information.
  private boolean reportInformationLoaded;

  // PropertyChangeListeners
  private PropertyChangeSupport propertyChangeSupport;
  
  /**
   * Constructor to create an instance of this bean.
   */
  public BIAnalyticsAttrBean() 
  {
    super();
    propertyChangeSupport = new PropertyChangeSupport(this);
    // Pre-increment makes the first key "KEY_1"; the key is fixed for the bean's lifetime and is
    // not copied by copyMetadataFieldsFrom.
    rowKey = "KEY_" + ++objectCount;
    // Reports with no explicit type start as OTHER rather than 0, which matches none of the type
    // constants.
    reportType = OTHER;
    reportParams = new ArrayList<BIAnalyticsParamMapping>(2);
    // The app's default display format of report dates and times.
    dateTimeDisplayFormat = "M/d/yyyy h:mm a";
  }

  /**
   * Method to copy the BIAnalyticsAttrBean fields from the source argument bean
   * into this one. This does not set REPORT_URL.
   * 
   * @param sourceBean The BIAnalyticsAttrBean to copy the fields from.
   */
  public void copyMetadataFieldsFrom(BIAnalyticsAttrBean sourceBean)
  {
    // Copy the fields one by one.
    setReportName(sourceBean.getReportName());
    // The report URL, HTML content, snapshot state, parameters and row key are left as they were
    // on this bean.
    setReportType(sourceBean.getReportType());
    // Setting the path also recomputes the folder, so the folder is never copied on its own.
    setReportPath(sourceBean.getReportPath());
    setFavouriteFlag(sourceBean.isFavouriteFlag());
    setDescription(sourceBean.getDescription());
    setCreatedBy(sourceBean.getCreatedBy());
    // The source's created and updated dates must be non-null, since the date setters format
    // unconditionally.
    setCreatedDate(sourceBean.getCreatedDate());
    setUpdatedBy(sourceBean.getUpdatedBy());
    setUpdatedDate(sourceBean.getUpdatedDate());
    // Accessed date has no formatted form, so it can be copied when null.
    setAccessedDate(sourceBean.getAccessedDate());
  }
  
  public String getKey()
  {
    return rowKey;
  }

  public void setReportName(String reportName)
  {
    String oldReportName = this.reportName;
    this.reportName = reportName;
    propertyChangeSupport.firePropertyChange("reportName", oldReportName, reportName);
  }

  /**
   * Attribute ReportName.
   * @return the current ReportName value.
   */
  public String getReportName()
  {
    return reportName;
  }

  /**
   * Expected to be one of ANALYSIS, DASHBOARD, MOBILE_APP or OTHER, but any int is stored.
   */
  public void setReportType(int reportType)
  {
    int oldReportType = this.reportType;
    this.reportType = reportType;
    propertyChangeSupport.firePropertyChange("reportType", oldReportType, reportType);
  }

  /**
   * Attribute ReportType.
   * @return the reportType
   */
  public int getReportType()
  {
    return reportType;
  }

  public void setReportPath(String reportPath)
  {
    String oldReportPath = this.reportPath;
    this.reportPath = reportPath;
    propertyChangeSupport.firePropertyChange("reportPath", oldReportPath, reportPath);
    
    // Derive the folder name from the report path.
    String folder = reportPath;
    // The folder is the name of the path's immediate parent directory, e.g. "/shared/Sales/Q1
    // Report" gives "Sales"; "/Q1 Report" gives "" and a path without '/' is used whole.
    if (folder != null)
    {
      int lastSeparator = folder.lastIndexOf('/');
      if (lastSeparator >= 0)
      {
        folder = folder.substring(0, lastSeparator);
        lastSeparator = folder.lastIndexOf('/');
        if (lastSeparator >= 0)
        {
          // A parent with no further '/' (as in "Sales/Q1 Report") is kept whole, giving "Sales".
          folder = folder.substring(lastSeparator+1);
        }
      }
      setFolder(folder);
    }
    else
    {
      setFolder(null);
    }
  }

  /**
   * Attribute ReportPath.
   * @return the current ReportPath value.
   */
  public String getReportPath()
  {
    return reportPath;
  }

  public void setReportUrl(String reportUrl)
  {
    String oldReportUrl = this.reportUrl;
    this.reportUrl = reportUrl;
    propertyChangeSupport.firePropertyChange("reportUrl", oldReportUrl, reportUrl);
  }

  /**
   * Attribute ReportUrl.
   * @return the current ReportUrl value.
   */
  public String getReportUrl()
  {
    return reportUrl;
  }

  public void setFavouriteFlag(boolean favouriteFlag)
  {
    boolean oldFavouriteFlag = this.favouriteFlag;
    this.favouriteFlag = favouriteFlag;
    propertyChangeSupport.firePropertyChange("favouriteFlag", oldFavouriteFlag, favouriteFlag);
  }

  /**
   * Attribute FavouriteFlag.
   * @return the current FavouriteFlag value.
   */
  public boolean isFavouriteFlag()
  {
    return favouriteFlag;
  }

  public void setDescription(String description)
  {
    String oldDescription = this.description;
    this.description = description;
    propertyChangeSupport.firePropertyChange("description", oldDescription, description);
  }

  /**
   * Attribute Description.
   * @return the current Description value.
   */
  public String getDescription()
  {
    return description;
  }

  public void setFolder(String folder)
  {
    String oldFolder = this.folder;
    this.folder = folder;
    propertyChangeSupport.firePropertyChange("folder", oldFolder, folder);
  }

  /**
   * Attribute Folder.
   * @return the current Folder value.
   */
  public String getFolder()
  {
    return folder;
  }

  public void setCreatedBy(String createdBy)
  {
    String oldCreatedBy = this.createdBy;
    this.createdBy = createdBy;
    propertyChangeSupport.firePropertyChange("createdBy", oldCreatedBy, createdBy);
  }

  /**
   * Get the user name who created this report.
   * @return The user name who created this report.
   */
  public String getCreatedBy()
  {
    return createdBy;
  }

  /**
   * Set the report creation date.
   * @param createdDate The report creation date.
   */
  public void setCreatedDate(ZonedDateTime createdDate)
  {
    // No change event is fired for the raw date; listeners see only formattedCreatedDate change.
    this.createdDate = createdDate;
    
    // Set the corresponding formatted date string.
    String formattedCreatedDate = createdDate.format(DateTimeFormatter.ofPattern(dateTimeDisplayFormat));
    // A null date throws NullPointerException here, after the field has already been assigned.
    setFormattedCreatedDate(formattedCreatedDate);
  }

  /**
   * Get the report creation date.
   * @return The report creation date.
   */
  public ZonedDateTime getCreatedDate()
  {
    return createdDate;
  }
  
  /**
   * Set the formatted report creation date.
   * @param formattedCreatedDate The formatted created date string.
   */
  public void setFormattedCreatedDate(String formattedCreatedDate)
  {
    String oldFormattedCreatedDate = this.formattedCreatedDate;
    this.formattedCreatedDate = formattedCreatedDate;
    propertyChangeSupport.firePropertyChange("formattedCreatedDate", oldFormattedCreatedDate, formattedCreatedDate);
  }

  /**
   * Attribute FormattedCreatedDate.
   * @return the current FormattedCreatedDate value.
   */
  public String getFormattedCreatedDate()
  {
    return formattedCreatedDate;
  }
  
  /**
   * Set the user name who last updated this report.
   * @param updatedBy The user name who last updated this report.
   */
  public void setUpdatedBy(String updatedBy)
  {
    String oldUpdatedBy = this.updatedBy;
    this.updatedBy = updatedBy;
    propertyChangeSupport.firePropertyChange("updatedBy", oldUpdatedBy, updatedBy);
  }

  /**
   * Attribute UpdatedBy.
   * @return the current UpdatedBy value.
   */
  public String getUpdatedBy()
  {
    return updatedBy;
  }

  /**
   * Set the report update date.
   * @param updatedDate The report update date.
   */
  public void setUpdatedDate(ZonedDateTime updatedDate)
  {
    // As with the created date, only the formatted value notifies listeners and a null date throws
    // after the assignment.
    this.updatedDate = updatedDate;    
    
    // Set the corresponding formatted date string.
    String formattedUpdatedDate = updatedDate.format(DateTimeFormatter.ofPattern(dateTimeDisplayFormat));
    setFormattedUpdatedDate(formattedUpdatedDate);
  }

  /**
   * Get the report update date.
   * @return The report update date.
   */
  public ZonedDateTime getUpdatedDate()
  {
    return updatedDate;
  }
  
  /**
   * Set the formatted report update date.
   * @param formattedUpdatedDate The formatted updated date string.
   */
  public void setFormattedUpdatedDate(String formattedUpdatedDate)
  {
    String oldFormattedUpdatedDate = this.formattedUpdatedDate;
    this.formattedUpdatedDate = formattedUpdatedDate;
    propertyChangeSupport.firePropertyChange("formattedUpdatedDate", oldFormattedUpdatedDate, formattedUpdatedDate);
  }

  /**
   * Attribute FormattedUpdatedDate.
   * @return the current FormattedUpdatedDate value.
   */
  public String getFormattedUpdatedDate()
  {
    return formattedUpdatedDate;
  }

  public void setAccessedDate(ZonedDateTime accessedDate)
  {
    ZonedDateTime oldAccessedDate = this.accessedDate;
    this.accessedDate = accessedDate;
    propertyChangeSupport.firePropertyChange("accessedDate", oldAccessedDate, accessedDate);
  }

  /**
   * Attribute AccessedDate.
   * @return the current AccessedDate value.
   */
  public ZonedDateTime getAccessedDate()
  {
    return accessedDate;
  }

  public void setReportParams(List<BIAnalyticsParamMapping> reportParams)
  {
    // The list is stored as given, without a change event; callers that replace it must refresh
    // views themselves.
    this.reportParams = reportParams;
  }

  /**
   * Attribute Params.
   * @return the current Params value.
   */
  public List<BIAnalyticsParamMapping> getReportParams()
  {
    return reportParams;
  }

  public void setReportSnapshotHtmlLoaded(boolean reportSnapshotHtmlLoaded)
  {
    boolean oldReportSnapshotHtmlLoaded = this.reportSnapshotHtmlLoaded;
    this.reportSnapshotHtmlLoaded = reportSnapshotHtmlLoaded;
    propertyChangeSupport.firePropertyChange("reportSnapshotHtmlLoaded", 
                                             oldReportSnapshotHtmlLoaded, reportSnapshotHtmlLoaded);
  }

  /**
   * Attribute reportSnapshotHtmlLoaded.
   * @return the reportSnapshotHtmlLoaded value.
   */
  public boolean isReportSnapshotHtmlLoaded()
  {
    return reportSnapshotHtmlLoaded;
  }

  public void setReportSnapshotHtmlContent(String reportSnapshotHtmlContent)
  {
    String oldReportSnapshotHtmlContent = this.reportSnapshotHtmlContent;
    this.reportSnapshotHtmlContent = reportSnapshotHtmlContent;
    propertyChangeSupport.firePropertyChange("reportSnapshotHtmlContent", 
                                             oldReportSnapshotHtmlContent, reportSnapshotHtmlContent);
  }

  /**
   * Attribute ReportSnapshotHtmlContent.
   * @return the current ReportSnapshotHtmlContent value.
   */
  public String getReportSnapshotHtmlContent()
  {
    return reportSnapshotHtmlContent;
  }

  public void setReportInformationLoaded(boolean reportInformationLoaded)
  {
    boolean oldReportInformationLoaded = this.reportInformationLoaded;
    this.reportInformationLoaded = reportInformationLoaded;
    propertyChangeSupport.firePropertyChange("reportInformationLoaded", 
                                             oldReportInformationLoaded, reportInformationLoaded);
  }

  /**
   * Attribute reportInformationLoaded.
   * @return the reportInformationLoaded value.
   */
  public boolean isReportInformationLoaded()
  {
    return reportInformationLoaded;
  }
  
  /**
   * Add a PropertyChangeListener that will be notified when certain properties are set.
   * @param l The PropertyChangeListener.
   */
  public void addPropertyChangeListener(PropertyChangeListener l)
  {
    propertyChangeSupport.addPropertyChangeListener(l);
  }
  
  /**
   * Remove a PropertyChangeListener.
   * @param l The PropertyChangeListener.
   */
  public void removePropertyChangeListener(PropertyChangeListener l)
  {
    propertyChangeSupport.removePropertyChangeListener(l);
  }

  public void setHtmlContent(String htmlContent)
  {
    String oldHtmlContent = this.htmlContent;
    this.htmlContent = htmlContent;
    propertyChangeSupport.firePropertyChange("htmlContent", oldHtmlContent, htmlContent);
  }

  /**
   * Attribute HtmlContent.
   * @return the current HtmlContent value.
   */
  public String getHtmlContent()
  {
    return htmlContent;
  }
}
