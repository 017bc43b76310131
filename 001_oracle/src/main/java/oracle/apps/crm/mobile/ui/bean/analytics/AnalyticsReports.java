/*
 * Keeps the analytics report lists behind the report screens. Each list is cached under a list
 * name such as "FAVOURITE_REPORTS", together with a parallel map from report key to report. BI
 * lists come from the SOAP client, or from bundled XML files in demo mode. Contextual lists come
 * from a configuration XML file. loadingReportListCompleted then sets favourite flags and
 * collection sizes, refreshes the bound providers and selects a row. entityName chooses which
 * cached list and map the getters and most actions work on, so it must be set before those calls.
 * Snapshot HTML for the selected report comes from the report's cached copy, a demo file or
 * ReportSnapshotLoader, and is published through page flow scope EL values that the views read.
 */
package oracle.apps.crm.mobile.ui.bean.analytics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import javax.el.MethodExpression;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.java.beans.ProviderChangeListener;
import oracle.adfmf.java.beans.ProviderChangeSupport;
import oracle.adfmf.json.JSONObject;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.OfflineException;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

/**
 * Bean holding the list caches, the current list name and the load flags that the report views
 * bind to. Most methods read or write EL values directly, so they assume a page context with the
 * matching bindings.
 */
public class AnalyticsReports {

  /**
   * Logger shared by all instances; most calls are guarded with isLoggable so that no message
   * strings are built when the level is off.
   */
  private static ADFMobileLogger logger = ADFMobileLogger.createLogger(AnalyticsReports.class);

  /**
   * Name of the list now on screen, for example "FAVOURITE_REPORTS", "MOST_RECENT_REPORTS",
   * "SEARCH_RESULTS" or "CONTEXTUAL_REPORTS". It is the key that getAnalyticsReports and
   * getAnalyticsReportsMap use in both caches.
   */
  protected String entityName;
  /**
   * Position of the current report in the current list on the phone report view.
   * gotoPreviousReport and gotoNextReport keep it between 0 and the list size minus one.
   */
  protected int index;
  /**
   * List name saved when a search starts, so that a blank search can switch back to it; it is set
   * to null once it has been restored.
   */
  protected String previousEntityName;
  /**
   * Whether the search results list is shown; blank searches set it to false, and changes are
   * announced to listeners.
   */
  protected boolean searchResultsDisplayed;

  /**
   * Copied from SettingsBean.tabletEnabled in the constructor; it picks the tablet or phone data
   * flow and whether first and last row keys are published.
   */
  private boolean isTablet;

  /**
   * List cache keyed by list name. Order is as parsed, except that search results are sorted by
   * name. The same report objects are held in reportMapsCache, so flag changes show in both.
   */
  protected Map<String, List<AnalyticsReport>> reportListsCache;
  /**
   * Key-to-report map for each cached list. Code that adds or removes a report must update the
   * list and the map together, because lookups by key go only through the map.
   */
  protected Map<String, Map<String, AnalyticsReport>> reportMapsCache;

  /**
   * Resolves the URI of each report before the report is cached; it is built with this bean as its
   * owner.
   */
  private transient BIConnectionSupport biConnectionSupport = new BIConnectionSupport(this);
  /**
   * Fetches snapshot HTML from the BI service when a report has no cached copy and demo mode is
   * off.
   */
  private transient ReportSnapshotLoader reportSnapshotLoader = new ReportSnapshotLoader(this);
  /**
   * Source of the user name, date and time formats and user roles.
   */
  private transient UserSettingsBean userSettingsBean;
  /**
   * Passed to ReportSnapshotLoader with every snapshot request.
   */
  protected String userName;
  /**
   * Pattern handed to each response and configuration parser to format dates; it falls back to
   * "M/d/yyyy h:mm a" when the user settings lack it.
   */
  protected String dateTimeDisplayFormat;
  /**
   * Roles split from the "UserRoles" setting on each configuration load and handed to the
   * configuration parser.
   */
  protected List<String> userRoles;

  // load completion flags for each report list
  private boolean favouriteReportsLoadCompleted;
  /**
   * Set to true by loadingReportListCompleted; loadReportListsTablet reads these flags and acts
   * only on a list whose load is done.
   */
  private boolean mostRecentReportsLoadCompleted;
  private boolean searchResultsLoadCompleted;

  /**
   * Sizes published through property change events so that bound views can react to counts, such
   * as an empty list.
   */
  private int favouriteReportsCollectionSize;
  private int mostRecentReportsCollectionSize;
  private int searchResultsCollectionSize;

  // demo mode flag
  private boolean demoMode;

  // flag for voice search
  private boolean isVoiceSearchCalled = false;

  /**
   * One-shot flag: setReportRefreshFlag sets it, and the next loadReportViewSnapshotTablet call
   * ignores the cached snapshot and then clears it.
   */
  private boolean isReportRefresh = false;

  // The parent object or context in which the Reports View
  // was called from. This is merely a POJO that stores the
  // values of the service object row (contained within PO)
  protected Map<String, Object> contextParentObjectPO;

  /**
   * Size of the contextual list, published when that list finishes loading.
   */
  private int contextualReportsCollectionSize;

  /**
   * Fires bean property events such as "entityName" and the load flags to bound listeners.
   */
  protected transient PropertyChangeSupport propertyChangeSupport =
    new PropertyChangeSupport(this);
  /**
   * Fires refresh and delete events to list providers such as "analyticsReports",
   * "favouritesReports" and "recentReports".
   */
  protected transient ProviderChangeSupport providerChangeSupport = new ProviderChangeSupport(this);

  /**
   * Maps a parent object name to the iterator binding that holds its current row.
   * storeParentObjectRow uses it on tablets when the tablet data control returns no row.
   */
  private static final Map<String, String> TAB_CONTEXT_PARENT_MAP;

  static {
    Map<String, String> parentIteratorMap = new HashMap<String, String>();
    parentIteratorMap.put("Organization", "OrganizationDetailIterator");
    parentIteratorMap.put("Activity", "ActivityDetailIterator");
    parentIteratorMap.put("__ORACO__Route_c", "__ORACO__Route_cDetailIterator");
    parentIteratorMap.put("__ORACO__Promotion_c", "__ORACO__Promotion_cIterator");
    parentIteratorMap.put("__ORACO__ProdAssortmentLine_c", 
                          "__ORACO__ProdAssortmentLine_cIterator");
    parentIteratorMap.put("__ORACO__CreditLineDSD_c", "__ORACO__CreditLineDSD_cDetailIterator");

    // Wrapped as unmodifiable so that the shared static map cannot be changed at run time.
    TAB_CONTEXT_PARENT_MAP = Collections.unmodifiableMap(parentIteratorMap);
  }

  /**
   * Reads the user settings, starts the export privilege lookup, decides between tablet and phone,
   * and loads the favourites list when online. Any exception is printed, and the bean keeps
   * whatever fields were set before it.
   */
  public AnalyticsReports() {
    try {
      userSettingsBean = UserSettingsBean.getInstance();
      reportListsCache = new HashMap<String, List<AnalyticsReport>>();
      reportMapsCache = new HashMap<String, Map<String, AnalyticsReport>>();
      // Demo mode is read first because it decides below whether a BI session is started at all.
      setDemoMode(Utility.isDemoMode());

      // A BI session is started only when the app is online and not in demo mode, since only then
      // are service calls made.
      if (!isDemoMode() && !Utility.isOffline()) {
        AnalyticsSoapServiceClient.initializeSessionId();
      }

      // get values from the user settings bean
      try {
        // Any failure while reading the settings, including a failed cast, drops to the catch
        // below, which clears the user name and uses the default format.
        userName = (String)userSettingsBean.get("UserName");

        // concatenate the date display format with the time display format so we
        // can use it all in one to format the date time fields (i.e lastUpdateDate)
        if (userSettingsBean.get("DateFormat") != null && userSettingsBean.get("TimeFormat") != null) {
          dateTimeDisplayFormat = 
              userSettingsBean.get("DateFormat") + " " + userSettingsBean.get("TimeFormat");
        } else {
          dateTimeDisplayFormat = "M/d/yyyy h:mm a";
        }
      } catch (Exception ex) {
        userName = null;
        dateTimeDisplayFormat = "M/d/yyyy h:mm a";
      }

      // Runs on its own thread, so construction does not wait for the service reply.
      assignReportExportPrivilege();
      DeviceManager deviceManager = DeviceManagerFactory.getDeviceManager();

      float diagonalSize = (float)deviceManager.getScreenDiagonalSize();

      // The EL value decides the data flow for the whole bean lifetime; it is not read again
      // later.
      Boolean tabletEnabled = 
        (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.SettingsBean.tabletEnabled}");
      if (tabletEnabled) {
        isTablet = true;
      } else {
        isTablet = false;
      }

      // Starts at the first report of whatever list is shown first.
      setIndex(0);

      // load the favourite reports list
      if (!isOffline()) {
        // Offline, the favourites list is not requested, so its cache entry stays absent until a
        // later load.
        loadReportLists("FAVOURITE_REPORTS");
      }
    } catch (Exception ex) {
      // Errors are only printed; callers get a bean that may lack caches or settings.
      ex.printStackTrace();
    }
  }

  /**
   * Fetches whether the user may export reports and stores the parsed Boolean in
   * applicationScope.AnalyticsBean.hasExportPrivilege. The work runs on a new thread so the caller
   * does not block; on failure the EL value is left unchanged.
   */
  public void assignReportExportPrivilege() {
    Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            String response = AnalyticsSoapServiceClient.fetchExportPrivilege();
            Boolean hasPermission = BISOAPResponseParser.parseExportPrivilege(response);
            AdfmfJavaUtilities.setELValue("#{applicationScope.AnalyticsBean.hasExportPrivilege}", 
                                          hasPermission);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    thread.start();

  }

  /**
   * Fetches the row of the object the reports are opened from and stores it as
   * contextParentObjectPO. Any failure along the way stores null instead.
   */
  public void storeParentObjectRow(String pParentName) {

    // Retrieve the parent object record, and store it
    // as a POJO map. On a tablet we get this object
    // from the CGTabletDC data control.
    try {
      // Arguments for the data control "get" call: one parameter named "key" with the value
      // "objects", typed as Object.
      List dataNames = Arrays.asList(new String[] { "key" });
      List dataValues = Arrays.asList(new String[] { "objects" });
      List dataTypes = Arrays.asList(new Class[] { Object.class });
      ConcreteJavaMapObject row;

      // we're using the TabletDC or the Appointments DC depending on
      // whether we're on a tablet or a phone
      if (isTablet) {
        // ==================
        // Tablet Dataflow
        // ==================
        row = (ConcreteJavaMapObject)AdfmfJavaUtilities.invokeDataControlMethod("CGTabletDC", 
                                                                                null, "get", 
                                                                                dataNames, 
                                                                                dataValues, 
                                                                                dataTypes);

        // Tabbed contexts have no row in the tablet data control, so the row is read from the
        // iterator that TAB_CONTEXT_PARENT_MAP names for pParentName.
        if (null == row) {

          // To support tabbed contexts, where the parent object is NOT
          // available via CGTabletDC, then look for an iterator on the data
          // control that has been declared within
          // the tab-specific pagedef file.

          String iteratorName = TAB_CONTEXT_PARENT_MAP.get(pParentName);

          // With no mapped iterator, row stays null; the getInstance call below then throws, and
          // the catch block stores null.
          if (null != iteratorName) {
            AmxIteratorBinding ib = 
              (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings." + iteratorName + "}");
            // Takes whatever row is current on that iterator binding.
            row = (ConcreteJavaMapObject)ib.getCurrentRow();
          }
        }

      } else {

        // ==================
        // Phone Dataflow
        // ==================
        row = (ConcreteJavaMapObject)AdfmfJavaUtilities.invokeDataControlMethod("Appointments", 
                                                                                null, "get", 
                                                                                dataNames, 
                                                                                dataValues, 
                                                                                dataTypes);
      }

      // if the parent row is a persistence object (offline mode), store it rather
      // than the json equivalent
      if (row.getInstance() != null && 
          row.getInstance().getClass().getName().equals("oracle.apps.mobile.persistence.PersistenceObject"))
      { //get the persistence object
        // The class name is compared exactly, so only an instance whose class is PersistenceObject
        // itself takes this path; anything else goes through JSON.
        PersistenceObject rowPO = (PersistenceObject)row.getInstance();
        // store it in the parent object map
        setContextParentObjectPO(rowPO);

      } else {

        // Other rows are turned into JSON and then into a plain map, so later readers get a Map in
        // either case.
        JSONObject json = (JSONObject)row.toJSON();

        // map the JSON to a POJO
        Map<String, Object> jsonMap = AnalyticsUtil.mapFromJsonObject(json);

        // store it in the parent object map
        setContextParentObjectPO(jsonMap);

      }

    } catch (Exception ex) {
      // Default any errors to null
      setContextParentObjectPO(null);
    }
  }

  /**
   * Demo-mode version of the detail information load. It reads the demo list for the detail
   * entity, picks the report whose name matches detailViewReportName, marks it as loaded and makes
   * it the current row.
   */
  public void loadDemoDataInReportInfo() {
    try {
      // The entity name comes from the detail view bean, not from the current list, and becomes
      // the current entity.
      String entityName =
        (String)AdfmfJavaUtilities.getELValue("#{AnalyticsBean.detailViewReportEntityName}");
      String response = null;
      Map<String, String> params = null;
      setEntityName(entityName);
      String parentObject = (String)AdfmfJavaUtilities.getELValue("#{AnalyticsBean.parentObject}");
      // A parent object is added to the params only when it is non-empty.
      if (parentObject != null && !"".equals(parentObject)) {
        params = new HashMap<String, String>();
        params.put("parentObject", parentObject);
      }
      response = loadDemoData(entityName, params);


      // Parses with the user's date and time pattern so that dates match the live data.
      BISOAPResponseParser responseParser = new BISOAPResponseParser(dateTimeDisplayFormat);
      List<AnalyticsReport> reportsList;

      // populate report objects
      if ("CONTEXTUAL_REPORTS".equals(entityName)) {
        reportsList =
            responseParser.parseReportsListResponse("FAVOURITE_REPORTS", 
                                                    response);
      } else {
        reportsList = responseParser.parseReportsListResponse(entityName, response);
      }

      String currentReportName =
        (String)AdfmfJavaUtilities.getELValue("#{AnalyticsBean.detailViewReportName}");
      List<AnalyticsReport> reportInfoList = new ArrayList<AnalyticsReport>();
      // Without a current report name, no list is changed and no row is selected.
      if (currentReportName != null) {
        for (AnalyticsReport report : reportsList) {
          // Names are compared exactly; the first match wins and ends the loop.
          if (currentReportName.equals(report.getReportName())) {
            report.setReportInformationLoaded(true);
            // The list cache for the entity is replaced by a one-element list holding just the
            // matched report.
            reportInfoList.add(report);
            reportListsCache.put(entityName, reportInfoList);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.key}", report.getKey()); //this is a the key of the report which is used to set the current key for the report viewer iterator
            // Reading the "execute" EL value runs the action binding, which makes the report with
            // pageFlowScope.key the current row.
            AdfmfJavaUtilities.getELValue("#{bindings.setCurrentRowWithKey.execute}");
            break;
          }
        }
        // The data change flush runs on its own thread, so that the EL updates above reach the
        // view after this method returns.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
              AdfmfJavaUtilities.flushDataChangeEvent();
            }
          });
        thread.start();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the demo XML for a list from the app's active storage directory at
   * .adf/META-INF/testData/analytics/<entityName>.xml. The file name is built from entityName
   * alone. It returns "" and logs at SEVERE when the file is missing or cannot be read.
   */
  public String loadDemoData(String entityName, Map<String, String> params) {
    InputStream fis;
    try {
      //Use File Directly
      fis = oracle.adfmf.util.Utility.getResourceAsStreamFromDisk(oracle.adfmf.util.Utility.getStorageLocations().getActiveDirectory() +
                                                "/.adf/META-INF/testData/analytics/" + entityName + ".xml");
      // A null stream means no file, so control falls through to the error log and the "" result.
      if (fis != null) {
        // Reads in chunks of 1024 chars and appends each chunk, so files of any size are read in
        // full.
        char buffer[] = new char[1024];
        StringBuilder response = new StringBuilder();
        Reader in;
        in = new InputStreamReader(fis, "UTF-8");
        int rsz;
        for (;;) {
          rsz = in.read(buffer, 0, buffer.length);
          // read returns -1 at the end of the stream; a short read is not the end, only a negative
          // count is.
          if (rsz < 0)
            break;
          response.append(buffer, 0, rsz);
        }
        return response.toString();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Reached only on failure: the success path returns from inside the try.
    if (logger.isLoggable(Level.SEVERE)) {
      logger.severe("ERROR WHILE LOADING DEMO DATA");
    }
    return "";
  }

  /**
   * Loads a demo snapshot HTML file named after the report. Spaces become underscores and
   * apostrophes are removed, so "Sales Rep's Pipeline" becomes Sales_Reps_Pipeline.html. Unlike
   * loadDemoData, it reads from the context class loader, not from disk. It returns "" when the
   * file is absent or unreadable, and callers use "" to skip publishing.
   */
  public String loadDemoModeSnapshot(String reportName) {
    int length = reportName.length();
    char[] charArray = reportName.toCharArray();
    for (int i = 0; i < length; i++) {
      // Only the space character is replaced; tabs and other whitespace stay as they are.
      if ((charArray[i] == ' ')) {
        charArray[i] = '_';
      }
    }
    // Apostrophes are removed after the spaces are replaced, so "A 'B'" becomes A_B.
    String processedRepName = String.valueOf(charArray).replace("'", "");
    InputStream fis =
      Thread.currentThread().getContextClassLoader().getResourceAsStream(".adf/META-INF/testData/analytics/" +
                                                                         processedRepName + ".html");

    if (fis != null) {
      try {
        char buffer[] = new char[1024];
        StringBuilder response = new StringBuilder();
        Reader in;
        in = new InputStreamReader(fis, "UTF-8");
        int rsz;
        for (;;) {
          rsz = in.read(buffer, 0, buffer.length);
          if (rsz < 0)
            break;
          response.append(buffer, 0, rsz);
        }
        return response.toString();
      } catch (Exception e) {
        e.printStackTrace();
        // A read error returns "" here without the SEVERE log below.
        return "";
      }
    }
    // Logged only when no resource was found for the name.
    if (logger.isLoggable(Level.SEVERE)) {
      logger.severe("ERROR WHILE LOADING SNAPSHOT IN DEMO MODE FOR REPORT : " + reportName);
    }
    return "";
  }

  

  /*
    * Loads the report lists appropriate to the active view: contextual reports
    * from the configuration file, or the BI report lists.
    *
    */
  public void loadReportLists(String defaultEntityName) {

    // check for known JSPX view names
    String activeContextId = AdfmfJavaUtilities.getActiveContextId();

    // If we're on an Analytics view, we display
    // BI reports.
    if (!"AnalyticsMasterPageDef".equals(activeContextId) && 
        !"ReportViewPageDef".equals(activeContextId) && 
        !"AnalyticsTabMasterPageDef".equals(activeContextId)) {

      // On one of these detail or tab page definitions, the contextual list is built from the
      // configuration file. Any other page that is not an analytics view loads nothing.
      if ("OrganizationTabMasterPageDef".equals(activeContextId) || 
          "__ORACO__Route_cTabMasterPageDef".equals(activeContextId) || 
          "ActivityTabMasterPageDef".equals(activeContextId) || 
          "__ORACO__CreditLineDSD_cTabMasterPageDef".equals(activeContextId) || 
          "__ORACO__Promotion_cTabMasterPageDef".equals(activeContextId) || 
          "__ORACO__ProdAssortmentLine_cTabMasterPageDef".equals(activeContextId) || 
          "ContextualAnalyticsMasterPageDef".equals(activeContextId)) {

        try {
          // Setting the entity first makes the refresh events and getters below target the
          // contextual list.
          setEntityName("CONTEXTUAL_REPORTS");

          // Context-specific objects are set into the current page flow scope.
          // See which context we're currently in using the available objects.
          String parentObjectName = 
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.analyticsParentObject}");

          // Note: Promotion calls the object by a different name in the user interface
          if ("Promotion".equals(parentObjectName)) {
            parentObjectName = "__ORACO__Promotion_c";
          }

          // Falls back to the parentObject page flow value when analyticsParentObject is missing
          // or empty.
          if (parentObjectName == null || parentObjectName.isEmpty()) {
            parentObjectName =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentObject}");
          }

          // Stores the parent row before the list is built, so the parent map matches this context
          // when the reports are shown.
          storeParentObjectRow(parentObjectName);

          loadReportListFromAnalyticsConfiguration(parentObjectName);
          // The configuration load runs synchronously, so completion handling is called right away
          // for the contextual list.
          loadingReportListCompleted("CONTEXTUAL_REPORTS");
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      // if we're in a master detail view, such as Accounts (Organization) we load a list of
      // available reports from an XML configuration file

    } else {
      // Analytics views: BI lists are requested through LoadReportListSupport.
      try {
        // For any name other than SEARCH_RESULTS, that name becomes current and both favourites
        // and most recent lists are requested.
        if (!"SEARCH_RESULTS".equals(defaultEntityName)) {
          setEntityName(defaultEntityName);
          new LoadReportListSupport(this).loadReportList("FAVOURITE_REPORTS",
                                                         false, true, null);
          new LoadReportListSupport(this).loadReportList("MOST_RECENT_REPORTS",
                                                         false, false, null);
        } else {
          // A SEARCH_RESULTS default is acted on only on tablets; on a phone this branch does
          // nothing.
          if (isTablet) {
            setEntityName(defaultEntityName);
            new LoadReportListSupport(this).loadReportList("FAVOURITE_REPORTS",
                                                           false, true, null);
            new LoadReportListSupport(this).loadReportList("MOST_RECENT_REPORTS",
                                                           false, false, null);
            // Reuses the keyword that doSearch stored, so returning to the tablet view runs the
            // same search again.
            String keyword = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.searchKeyword}");
            Map<String, String> params = new HashMap<String, String>();
            params.put("keyword", keyword);
            new LoadReportListSupport(this).loadReportList("SEARCH_RESULTS", false,
                                                           true, params);
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Retrieves a list of reports from the BI SOAP service.
   *
   * @param listEntity The category of report list we want to load (Favourites, Most Recent, Search Results, etc)
   */
  public void loadReportList(String listEntity) {

    // Clears any earlier error so the view does not show an old failure while the new list loads.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.isError}", false);

    // Only the favourites and most recent lists can be reloaded by name; any other value, null
    // included, loads favourites instead.
    if (listEntity != null &&
        ("FAVOURITE_REPORTS".equals(listEntity) ||
         "MOST_RECENT_REPORTS".equals(listEntity))) {
      new LoadReportListSupport(this).loadReportList(listEntity, false, true, null);
    } else {
      new LoadReportListSupport(this).loadReportList("FAVOURITE_REPORTS",
                                                     false, true, null);

    }
  }

  /**
  * Reloads the report list of the entity currently bound in the tablet view.
  */
  public void refreshListsTablet() {
    // Reloads the list named by the view's entityName binding, rather than this bean's field.
    String entityName =
      (String)AdfmfJavaUtilities.getELValue("#{bindings.entityName.inputValue}");
    try {
      new LoadReportListSupport(this).loadReportList(entityName, false, true, null);

      // Tells loadingReportListCompleted to reshow the most recent list on the tablet when that
      // list arrives; the flag is cleared there.
      if (entityName.equals("MOST_RECENT_REPORTS")) {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.isRecentReport}", true);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Creates a request to load a snapshot of the report that is currently
   * selected by the user in the report list view.
   */
  public void loadReportViewSnapshot() {
    // Resets the page flags first, so the view shows a loading state until content is published.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.isContentLoaded}", false);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.isDemoMode}", isDemoMode());
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.isContentError}", false);

    // The binding name gets a per-list prefix: with favourites it reads
    // "#{bindings.key.inputValue}", with most recent "#{bindings.reckey.inputValue}".
    String currentReportKey =
      (String)AdfmfJavaUtilities.getELValue("#{bindings." + miniEntityResolver(getEntityName()) +
                                            "key.inputValue}");
    if (currentReportKey != null) {
      // Looks up the report in the current list's map; a key from another list gives null, and
      // then nothing is loaded.
      AnalyticsReport report = (AnalyticsReport)getAnalyticsReportsMap().get(currentReportKey);

      // There are three cases: no snapshot yet in demo mode reads the demo file, no snapshot yet
      // otherwise asks the loader, and a cached snapshot is published directly.
      if (report != null && !report.isReportSnapshotHtmlLoaded()) {
        if (isDemoMode()) {
          // If the demo file is missing, nothing is cached and isContentLoaded stays false.
          String reportContent = loadDemoModeSnapshot(report.getReportName());
          if (!"".equals(reportContent)) {
            report.setReportSnapshotHtmlContent(reportContent);
            // Caching the HTML on the report means the next view of it skips the file read.
            report.setReportSnapshotHtmlLoaded(true);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.iframeContent}", reportContent);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isContentLoaded}", true);
            // Flushes on its own thread so that the EL values set above are pushed to the view.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                  AdfmfJavaUtilities.flushDataChangeEvent();
                }
              });
            thread.start();
          }
        } else {
          // the snapshot is loaded from the SOAP BI service via the ReportSnapshotLoader helper class
          reportSnapshotLoader.loadReportSnapshot(userName, getEntityName(), currentReportKey);
        }
      } else if (report != null) {
        // if the snapshot has already been downloaded, use the local copy
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.iframeContent}",
                                      report.getReportSnapshotHtmlContent());
        // The cached HTML is shown without any service call.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.isContentLoaded}", true);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
              AdfmfJavaUtilities.flushDataChangeEvent();
            }
          });
        thread.start();
      }
      // In demo mode imageSrc is also given the snapshot content, which is null when the demo file
      // was missing.
      if (isDemoMode() && report != null) {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.imageSrc}",
                                      report.getReportSnapshotHtmlContent());
      }

    }
  }



  /**
   * Builds the contextual report list from the configuration XML, filtered by parent object and
   * user roles, and stores it under "CONTEXTUAL_REPORTS" in both caches. It returns the list,
   * which stays empty when the file cannot be read or parsed.
   */
  public List<AnalyticsReport> loadReportListFromAnalyticsConfiguration(String parentObjectName) {
    List<AnalyticsReport> reportsList = new ArrayList<AnalyticsReport>();
    AnalyticsConfigurationXmlParser configParser =
      new AnalyticsConfigurationXmlParser(dateTimeDisplayFormat);

    // Analytics Configuration file
    String configPath =
      "/FARs/ApplicationController/oracle/apps/crm/mobile/ui/bean/analytics/AnalyticsReportsConfiguration.xml";

    // Demo mode reads a sample contextual list from the test data folder instead of the
    // configuration file.
    if (isDemoMode()) {
      configPath =
          "/.adf/META-INF/testData/analytics/CONTEXTUAL_REPORTS.xml";
    }

    // The path is relative to the app's active storage directory, as in loadDemoData.
    try {
      //Use File Directly
      InputStream in =
        oracle.adfmf.util.Utility.getResourceAsStreamFromDisk(oracle.adfmf.util.Utility.getStorageLocations().getActiveDirectory() +
                                            configPath);
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
      StringBuilder xml = new StringBuilder(1024);
      String line = null;
      while ((line = reader.readLine()) != null) {
        // readLine strips line endings, so the XML is joined into one line with no breaks between
        // the original lines.
        xml.append(line);
      }
      reader.close();

      // get the list of user roles from the user settings bean
      try {
        // The roles setting is split on commas, trimming the spaces around each; for example,
        // "Sales Rep , Manager" gives ["Sales Rep", "Manager"].
        String userRolesString = (String)userSettingsBean.get("UserRoles");
        userRoles = Arrays.asList(userRolesString.split("\\s*,\\s*"));
      } catch (Exception ex) {
        // A missing or unreadable roles setting gives an empty role list instead of an error.
        userRoles = new ArrayList<String>();
      }

      // The parser fills reportsList in place, keeping only the reports for parentObjectName and
      // the given roles.
      configParser.parseAnalyticsConfigurationData(xml.toString(), parentObjectName, userRoles,
                                                   reportsList);

      Map<String, AnalyticsReport> reportsMap = new HashMap<String, AnalyticsReport>();
      if (reportsList != null && reportsList.size() > 0) {
        for (AnalyticsReport report : reportsList) {
          // Each report URI is resolved before the report is cached, so the views never see an
          // unresolved report.
          biConnectionSupport.resolveReportURI(report);
          reportsMap.put(report.getKey(), report);
        }
      }

      // Both cache entries are replaced only after parsing succeeds; on an exception the older
      // contextual entries stay.
      reportListsCache.put("CONTEXTUAL_REPORTS", reportsList);
      reportMapsCache.put("CONTEXTUAL_REPORTS", reportsMap);

    } catch (Exception e) {
      // Any failure, including a missing file, is logged at INFO and not passed on.
      if (logger.isLoggable(Level.INFO)) {
        logger.info("Analytics Config file is not detected.");
      }
    }

    return reportsList;
  }


  /*
   * Retrieves the details for a report using the key (which is sourced
   * from the view iterator), loading them from the BI service when needed.
   */
  public void loadReportInformation() {
    // Finds the current row by a linear scan of the current list, comparing report keys with the
    // key binding.
    String rowKey = (String)AdfmfJavaUtilities.getELValue("#{bindings.key.inputValue}");
    AnalyticsReport currentRow = null;
    if (rowKey != null) {
      for (AnalyticsReport analyticsReport : getAnalyticsReports()) {
        if (rowKey.equals(analyticsReport.getKey())) {
          currentRow = analyticsReport;
          break;
        }
      }
    }

    String catalogPath = null;
    boolean reportInfoFetchNeeded = false;
    // In the report information feature the path comes from the detail view bean, and the
    // information is fetched every time. Elsewhere it comes from the current row, and only if that
    // row is not yet marked as loaded.
    if ("AnalyticsReportInformation".equals(AdfmfJavaUtilities.getFeatureId())) {
      catalogPath =
          (String)AdfmfJavaUtilities.getELValue("#{applicationScope.AnalyticsBean.detailViewReportPath}");
      reportInfoFetchNeeded = true;
    } else {
      catalogPath = currentRow.getReportPath();
      reportInfoFetchNeeded = !currentRow.isReportInformationLoaded();
    }

    // do not load the information if the report path is empty or
    // if the information is already loaded for the current report
    if (catalogPath != null && reportInfoFetchNeeded) {
      // Clears any earlier error before the request starts.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.isError}", false);

      Map<String, String> params = new HashMap<String, String>();
      params.put("catalogPath", catalogPath);
      // The reply is handled by the SINGLE_REPORT_INFORMATION branch of
      // loadingReportListCompleted, which copies the metadata into the row whose key matches the
      // key binding.
      new LoadReportListSupport(this).loadReportList("SINGLE_REPORT_INFORMATION",
                                                     false, true, params);
    }
  }

  /*
	 * Performs a search to find a report by name. The available list of reports
	 * is provided by the BI SOAP service with respect to the currently signed in
	 * user.
	 * @param The string which represents the search term
	 */
  public void doSearch(String keyword) {
    // Runs a keyword search, or treats a null or empty keyword as cancelling the search.
    try {
      // ignore blank search queries
      if (keyword == null || keyword.isEmpty()) {
        // Cancel path: go back to the list saved when the search began, or to favourites if none
        // was saved.
        setSearchResultsDisplayed(false);
        if (getPreviousEntityName() != null) {
          setEntityName(getPreviousEntityName());
          setPreviousEntityName(null);
        } else {
          setEntityName("FAVOURITE_REPORTS");
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedEntityName}",
                                        "FAVOURITE_REPORTS");
        }
        // Reloads the restored list; loadReportList honours only favourites or most recent, so any
        // other restored name reloads favourites.
        loadReportList(entityName);
        return;
      } else {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.isError}", false);

        // set visible entity name to "search results" and previous entity name
        // to the current entity name (used to "undo" a search)
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
              // Saves the current list only when it is not already the search list, so repeated
              // searches keep the list from before the first search. This runs on its own thread,
              // so it is not ordered with the load request issued below.
              if (!"SEARCH_RESULTS".equals(getEntityName())) {
                setPreviousEntityName(getEntityName());
                setEntityName("SEARCH_RESULTS");
              }
              // Clears the completion flag so the view shows a loading state until
              // loadingReportListCompleted sets it again.
              setSearchResultsLoadCompleted(false);
              AdfmfJavaUtilities.flushDataChangeEvent();
            }
          });
        thread.start();

        // load the list of search results with the given criteria
        Map<String, String> params = new HashMap<String, String>();
        params.put("keyword", keyword);
        // Stored in application scope so that a later tablet load of SEARCH_RESULTS can repeat the
        // search.
        AdfmfJavaUtilities.setELValue("#{applicationScope.searchKeyword}", keyword);
        new LoadReportListSupport(this).loadReportList("SEARCH_RESULTS", false,
                                                       true, params);

      }
    } catch (AdfException ex) {
      // Both catch arms send failures to errorCallback under the search list name.
      errorCallback("SEARCH_RESULTS", ex);
    } catch (Exception ex) {
      errorCallback("SEARCH_RESULTS", ex);
    }
  }

  /**
   * Tablet version of doSearch. When a search is cancelled and a previous list is restored, it
   * also runs the bindings that select the first row, mark it as selected and load its snapshot.
   */
  public void doSearchTablet(String keyword) {
    try {
      // ignore blank search queries
      if (keyword == null || keyword.isEmpty()) {
        setSearchResultsDisplayed(false);
        if (getPreviousEntityName() != null) {
          setEntityName(getPreviousEntityName());
          setPreviousEntityName(null);
          // The three bindings run in this order: set the current row, mirror it into the list
          // selection, then load the snapshot for pageFlowScope.key.
          AdfmfJavaUtilities.getELValue("#{bindings.setFirstRowAsCurrent.execute}");
          AdfmfJavaUtilities.getELValue("#{bindings.handleSelectedItem.execute}");
          AdfmfJavaUtilities.getELValue("#{bindings.loadReportViewSnapshotTabletNoParams.execute}");
        } else {
          setEntityName("FAVOURITE_REPORTS");
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedEntityName}",
                                        "FAVOURITE_REPORTS");
        }
        loadReportList(entityName);
        return;
      } else {
        // set visible entity name to "search results" and previous entity name
        // to the current entity name (used to "undo" a search)
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
              if (!"SEARCH_RESULTS".equals(getEntityName())) {
                setPreviousEntityName(getEntityName());
                setEntityName("SEARCH_RESULTS");
              }
              setSearchResultsLoadCompleted(false);
              AdfmfJavaUtilities.flushDataChangeEvent();
            }
          });
        thread.start();

        // load the list of search results with the given criteria
        Map<String, String> params = new HashMap<String, String>();
        params.put("keyword", keyword);
        AdfmfJavaUtilities.setELValue("#{applicationScope.searchKeyword}", keyword);
        new LoadReportListSupport(this).loadReportList("SEARCH_RESULTS", false,
                                                       true, params);

      }
    } catch (AdfException ex) {
      errorCallback("SEARCH_RESULTS", ex);
    } catch (Exception ex) {
      errorCallback("SEARCH_RESULTS", ex);
    }
  }

  /**
   * Saves the current list name for a later restore, unless the search list is already showing.
   */
  public void setPrev() {
    // remember the current entity name as the previous entity name
    // (used to "undo" a search)
    if (!"SEARCH_RESULTS".equals(getEntityName())) {
      setPreviousEntityName(getEntityName());
    }

  }


  /**
   * Marks a report as a favourite.
   *
   * @param rowKey The key of the row in the report map which represents the report
   */
  public void addFavourite(String rowKey) {
    // Marks the report as a favourite on the server, unless in demo mode, and in the local caches.
    try {
      if (rowKey != null) {
        // The key is looked up in the current list's map; an unknown key does nothing.
        AnalyticsReport reportObj = (AnalyticsReport)getAnalyticsReportsMap().get(rowKey);

        if (reportObj != null) {
          String catalogPath = reportObj.getReportPath();

          // In demo mode no service call is made, but the local flags below are still updated.
          if (!isDemoMode()) {
            AnalyticsSoapServiceClient.addFavourite(catalogPath);
          }

          // Sets the flag on the report in the current list; a copy in the favourites list is
          // matched by path below.
          reportObj.setFavouriteFlag(true);

          // find the matching report in the favourites cache
          AnalyticsReport reportObjFromFavouriteList =
            findReportByPath(reportListsCache.get("FAVOURITE_REPORTS"),
                             reportObj.getReportPath());

          if (reportObjFromFavouriteList != null) {
            // update it's status
            reportObjFromFavouriteList.setFavouriteFlag(true);
          } else {
            // the report is not in the favourites cache, so add it
            if (reportListsCache.containsKey("FAVOURITE_REPORTS") &&
                reportMapsCache.containsKey("FAVOURITE_REPORTS")) {
              // The same report object is appended to both favourites caches, so later flag
              // changes show in both lists. If either favourites cache entry is missing, nothing
              // is added.
              reportListsCache.get("FAVOURITE_REPORTS").add(reportObj);
              reportMapsCache.get("FAVOURITE_REPORTS").put(rowKey,
                                                           reportObj);
            }
            // Publishes the new favourites count, for example 3 becoming 4 after the add.
            setFavouriteReportsCollectionSize(reportListsCache.get("FAVOURITE_REPORTS").size());
          }
        }
      }
    } catch (AdfException ex) {
      // Service failures of the ADF type go to errorCallback with no list name, and offline
      // failures with the current list name, where the offline dialog is shown.
      errorCallback("", ex);
    } catch (OfflineException e) {
      errorCallback(entityName, e);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /*
   * Marks a report as a favourite through the detail view screen.
   */
  public void addFavouriteFromDetailView(String catalogPath) {
    // Detail view version of addFavourite: only the server, unless in demo mode, and the detail
    // favourite status EL value are updated; the cached lists are not changed.
    try {
      if (!isDemoMode()) {
        AnalyticsSoapServiceClient.addFavourite(catalogPath);
      }
      AdfmfJavaUtilities.setELValue("#{applicationScope.AnalyticsBean.detailViewFavouriteStatus}",
                                    true);
    } catch (AdfException ex) {
      errorCallback("", ex);
    } catch (OfflineException e) {
      errorCallback(entityName, e);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Removes the favourite status on the report.
   *
   * @param rowKey The key of the row in the report map which represents the report
   */
  public void removeFavourite(String rowKey) {
    // Clears the favourite on the server, unless in demo mode, and on the report in the current
    // list.
    try {
      if (rowKey != null) {
        AnalyticsReport reportObj = (AnalyticsReport)getAnalyticsReportsMap().get(rowKey);
        if (reportObj != null) {
          String catalogPath = reportObj.getReportPath();

          if (!isDemoMode()) {
            AnalyticsSoapServiceClient.removeFavourite(catalogPath);
          }

          // Only the flag is changed here when favourites are showing. The row stays in view until
          // cullFavouritesList removes it on the next list switch.
          reportObj.setFavouriteFlag(false);

          // When another list is showing, the matching favourites entry is found by path and
          // removed from both caches at once.
          if (!"FAVOURITE_REPORTS".equals(entityName)) {
            AnalyticsReport reportObjFromFavouriteList =
              findReportByPath(reportListsCache.get("FAVOURITE_REPORTS"),
                               catalogPath);
            if (reportObjFromFavouriteList != null) {
              reportListsCache.get("FAVOURITE_REPORTS").remove(reportObjFromFavouriteList);
              reportMapsCache.get("FAVOURITE_REPORTS").remove(reportObjFromFavouriteList.getKey());
              setFavouriteReportsCollectionSize(reportListsCache.get("FAVOURITE_REPORTS").size());
            }
          }
        }
      }
    } catch (AdfException ex) {
      errorCallback("", ex);
    } catch (OfflineException e) {
      errorCallback(entityName, e);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Removes the favourite status on the report from tablet
   *
   * @param rowKey The key of the row in the report map which represents the report
   */
  public void removeFavouriteTablet(String rowKey) {
    // Tablet version of removeFavourite. When favourites are showing, the row is also removed at
    // once, the list refreshes, and a new row is selected if the removed row was selected.
    try {
      if (rowKey != null) {
        AnalyticsReport reportObj = (AnalyticsReport)getAnalyticsReportsMap().get(rowKey);
        if (reportObj != null) {
          String catalogPath = reportObj.getReportPath();

          if (!isDemoMode()) {
            AnalyticsSoapServiceClient.removeFavourite(catalogPath);
          }
          reportObj.setFavouriteFlag(false);

          // Same handling as on the phone when another list is showing.
          if (!"FAVOURITE_REPORTS".equals(entityName)) {
            AnalyticsReport reportObjFromFavouriteList =
              findReportByPath(reportListsCache.get("FAVOURITE_REPORTS"),
                               catalogPath);
            if (reportObjFromFavouriteList != null) {
              reportListsCache.get("FAVOURITE_REPORTS").remove(reportObjFromFavouriteList);
              reportMapsCache.get("FAVOURITE_REPORTS").remove(reportObjFromFavouriteList.getKey());
              setFavouriteReportsCollectionSize(reportListsCache.get("FAVOURITE_REPORTS").size());
            }
          } else {
            AnalyticsReport reportObjFromFavouriteList =
              findReportByPath(reportListsCache.get("FAVOURITE_REPORTS"),
                               catalogPath);
            //Check current favourite row
            Object[] selectedRows =
              (Object[])AdfmfJavaUtilities.getELValue("#{bindings.analyticsReports.collectionModel.selectedRow}");
            // Records whether the removed report was the selected row, so a replacement can be
            // selected after the refresh.
            Boolean isCurrent = Boolean.FALSE;
            if (selectedRows != null && selectedRows.length > 0) {
              // The first selected row key is compared with the removed key.
              String selectedRow = (String)selectedRows[0];
              if (rowKey.equals(selectedRow)) {
                isCurrent = Boolean.TRUE;
              }
            }
            // Removes the report from both favourites caches while the list is on screen, without
            // waiting for a cull.
            reportListsCache.get("FAVOURITE_REPORTS").remove(reportObjFromFavouriteList);
            reportMapsCache.get("FAVOURITE_REPORTS").remove(reportObjFromFavouriteList.getKey());
            setFavouriteReportsCollectionSize(reportListsCache.get("FAVOURITE_REPORTS").size());
            // Refreshes both the general list provider and the favourites provider so either bound
            // view drops the row.
            providerChangeSupport.fireProviderRefresh("analyticsReports");
            providerChangeSupport.fireProviderRefresh("FAVOURITE_REPORTS");
            // After the refresh the key binding reads the iterator's current row, and that row is
            // selected and its snapshot loaded in place of the removed one.
            if (isCurrent) {
              String key = (String)AdfmfJavaUtilities.getELValue("#{bindings.key.inputValue}");
              if (key != null) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.key}", key);
                handleSelectedItem();
                loadReportViewSnapshotTabletNoParams();
              }
            }
            List<AnalyticsReport> favouriteReportsList =
              reportListsCache.get("FAVOURITE_REPORTS");
            //Clear the favourite flag on the matching most recent reports
            List<AnalyticsReport> mostRecentReportsList =
              reportListsCache.get("MOST_RECENT_REPORTS");
            // Most recent entries with the same catalog path lose their star, so the two tablet
            // lists agree.
            if (mostRecentReportsList != null) {
              for (AnalyticsReport mostRecentReport : mostRecentReportsList) {
                if (mostRecentReport.getReportPath() != null &&
                    mostRecentReport.getReportPath().equals(
                                                            catalogPath)) {
                  mostRecentReport.setFavouriteFlag(false);
                }
              }
            }
            // Publishes the first and last row keys used by tablet navigation; when the list
            // becomes empty, the keys from before are left as they were.
            if (favouriteReportsList != null && favouriteReportsList.size() > 0) {
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.favFirstItemRowKey}",
                                            favouriteReportsList.get(0).getKey());
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.favLastItemRowKey}",
                                            favouriteReportsList.get(favouriteReportsList.size() -
                                                                     1).getKey());
            }
          }
        }
      }
    } catch (AdfException ex) {
      errorCallback("", ex);
    } catch (OfflineException e) {
      errorCallback(entityName, e);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }


  /**
    * Removes the favourite status on the report from detail page
    *
    *
    */
  public void removeFavouriteFromDetailView(String catalogPath) {
    // Detail view version of removeFavourite: only the server, unless in demo mode, and the detail
    // favourite status EL value change.
    try {
      if (!isDemoMode()) {
        AnalyticsSoapServiceClient.removeFavourite(catalogPath);
      }
      AdfmfJavaUtilities.setELValue("#{applicationScope.AnalyticsBean.detailViewFavouriteStatus}",
                                    false);
    } catch (AdfException ex) {
      errorCallback("", ex);
    } catch (OfflineException e) {
      errorCallback(entityName, e);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Purges the list of reports that are no longer favourites.
   * If the user is currently viewing the favourite
   * reports list, then the reports are removed from the view collection
   * and model collection.
   *
   */
  public void cullFavouritesList() {

    // Decided once at the start; delete events are fired only when favourites is the list now
    // showing.
    boolean isViewingFavouriteReports =
      "FAVOURITE_REPORTS".equals(getEntityName());

    if (reportListsCache.get("FAVOURITE_REPORTS") != null) {
      Iterator<AnalyticsReport> reportsIterator =
        reportListsCache.get("FAVOURITE_REPORTS").iterator();

      // Iterator.remove is used so that entries can be dropped during the loop without a
      // concurrent modification error.
      while (reportsIterator.hasNext()) {
        AnalyticsReport report = reportsIterator.next();
        if (!report.isFavouriteFlag()) {
          reportsIterator.remove();
          // The same key is removed from the map, keeping the map in step with the list.
          reportMapsCache.get("FAVOURITE_REPORTS").remove(report.getKey());

          if (isViewingFavouriteReports) {
            String activeContextId = AdfmfJavaUtilities.getActiveContextId();
            if ("ReportViewPageDef".equals(activeContextId)) {
              // On the report view page the per-list provider gets the event, here
              // "favouritesReports"; on other pages the general "analyticsReports" provider does.
              providerChangeSupport.fireProviderDelete(entityResolver("FAVOURITE_REPORTS"),
                                                       report.getKey());
            } else {
              providerChangeSupport.fireProviderDelete("analyticsReports", report.getKey());
            }
          }
        }
      }
      // The count is published even when nothing was removed.
      setFavouriteReportsCollectionSize(reportListsCache.get("FAVOURITE_REPORTS").size());
    }
  }

  /**
   * Moves back one report, runs the list-specific "PreviousReport" binding and loads the snapshot
   * for the new row. At index 0 nothing happens.
   */
  public void gotoPreviousReport() {
    if (index > 0) {
      setIndex(index - 1);

      // The binding prefix follows the list: with favourites it runs "PreviousReport.execute",
      // with most recent "recPreviousReport.execute".
      AdfmfJavaUtilities.getELValue("#{bindings." + miniEntityResolver(getEntityName()) +
                                    "PreviousReport.execute}");
      loadReportViewSnapshot();
    }
  }

  /**
   * Moves forward one report, up to the last index; for a list of 5, index 4 is the last one and
   * moves no further.
   */
  public void gotoNextReport() {
    if (index < (reportListsCache.get(getEntityName()).size() - 1)) {
      setIndex(index + 1);

      AdfmfJavaUtilities.getELValue("#{bindings." + miniEntityResolver(getEntityName()) +
                                    "NextReport.execute}");
      loadReportViewSnapshot();
    }
  }

  /**
   * Switches to the named list and then appends a blank report to it.
   */
  public void addAnalyticsReport(String entityName) {
    setEntityName(entityName);
    addAnalyticsReport();
  }

  /**
   * Appends a new default report to the current list, creating the cache entries if they are
   * missing, and makes it the current row when it has a key.
   */
  public void addAnalyticsReport() {
    // create a report with default values
    AnalyticsReport report = new AnalyticsReport();

    // Creates the list and map entries on first use, so the add below has a target.
    if (getAnalyticsReports() == null) {
      reportListsCache.put(getEntityName(), new ArrayList<AnalyticsReport>());
    }

    if (getAnalyticsReportsMap() == null) {
      reportMapsCache.put(getEntityName(), new HashMap<String, AnalyticsReport>());
    }

    getAnalyticsReports().add(report);

    // The key of the report is used to set the current row through EL.
    String rowKey = report.getKey();
    // The report is added to the map under its key even if the key is null.
    getAnalyticsReportsMap().put(rowKey, report);

    // The row is selected only when the new report has a key, because the binding selects by key.
    if (rowKey != null) {
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.key}", rowKey);
      AdfmfJavaUtilities.getELValue("#{bindings." + miniEntityResolver(getEntityName()) +
                                    "setCurrentRowWithKey.execute}");
    }
  }

  /**
   * Makes the report at the given index of the current list the current row.
   */
  public void setCurrentRowKeyFromIndex(int index) {
    // Makes the report at a position in the current list the current row and publishes its key in
    // pageFlowScope.key. An index outside the list, or a null entry, selects nothing.
    List<AnalyticsReport> reportsList = getAnalyticsReports();
    String rowKey = null;

    // Get the current ROW
    if (reportsList != null && index >= 0 && index < reportsList.size()) {
      // For a list of 3, an index of 3 fails the range check above and rowKey stays null.
      rowKey = reportsList.get(index) != null ? reportsList.get(index).getKey() : null;
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.key}", rowKey);
    }

    if (rowKey != null) {
      // check for known rows names
      String activeContextId = AdfmfJavaUtilities.getActiveContextId();

      // If we're on an Analytics view, we display
      // BI reports.
      if ("ReportViewPageDef".equals(activeContextId)) {
        // Check for detail view
        if (index == 0) {
          // The parameter hides the field here: selecting row 0 also resets the stored index to 0,
          // and other positions leave the field as it was.
          setIndex(0);
        }
        // On the report view page the list-specific binding is used, for example
        // "recsetCurrentRowWithKey.execute" for most recent.
        AdfmfJavaUtilities.getELValue("#{bindings." + miniEntityResolver(getEntityName()) +
                                      "setCurrentRowWithKey.execute}");
      } else {
        // Run regular action binding.
        AdfmfJavaUtilities.getELValue("#{bindings.setCurrentRowWithKey.execute}");
      }
    }
  }

  /**
   * Searches a report list by the report catalog path and returns the
   * matching report.
   *
   * @param reportList The report list of interest, i.e. "Favourite Reports"
   * @param catalogPath The report catalog path of the report to find.
   *
   * @return The AnalyticsReport object that matches the search criteria
   *         or null if a matching report is not found.
   */
  private AnalyticsReport findReportByPath(List<AnalyticsReport> reportList, String catalogPath) {
    // Returns the first report whose catalog path equals the given path. A null list, null entries
    // and null paths give no match, so a null catalogPath returns null.
    if (reportList != null) {
      for (AnalyticsReport report : reportList) {
        if (report != null && report.getReportPath() != null &&
            report.getReportPath().equals(catalogPath)) {
          return report;
        }
      }
    }
    return null;
  }

  /*
   * Loads a list of reports from the BI SOAP service.
   *
   * Stores the results into a global map.
   *
   * @param entityName The entity name of the list to load (i.e. favourites,
   *     most recent reports, search results).
   * @param params A map containing named String values that provide key/value
   *     pairs of information required by the service (such as "keyword" for
   *     Search Results).
   */
  public void loadReportListData(String entityName, Map<String, String> params) throws Exception {
    // Fetches a list from the demo file or the SOAP service, parses it, resolves each report URI,
    // and replaces both cache entries for entityName. Exceptions are passed to the caller.
    try {
      String response = "";
      // In demo mode the list comes from the demo XML named after entityName; the params are not
      // used there.
      if (isDemoMode()) {
        response = loadDemoData(entityName, params);
      } else {
        response = AnalyticsSoapServiceClient.getResponse(entityName, params);
      }

      // The parser gets the user's date and time pattern, so timestamps are formatted as the user
      // set.
      BISOAPResponseParser responseParser = new BISOAPResponseParser(dateTimeDisplayFormat);
      // populate report objects
      List<AnalyticsReport> reportsList =
        responseParser.parseReportsListResponse(entityName, response);

      // build a parallel map to support fast selection by the "set current row
      // with key" method
      Map<String, AnalyticsReport> reportsMap = new HashMap<String, AnalyticsReport>();
      if (reportsList != null && reportsList.size() > 0) {
        for (AnalyticsReport report : reportsList) {
          // If two reports share a key, the later one replaces the earlier in the map while the
          // list keeps both.
          getBiConnectionSupport().resolveReportURI(report);
          reportsMap.put(report.getKey(), report);
        }
      }

      // update the global map of available report lists
      reportListsCache.put(entityName, reportsList);
      // ALSO update the global map of available map reports
      reportMapsCache.put(entityName, reportsMap);
    } catch (Exception ex) {
      // The caches are written only after every step succeeds, so a failure leaves the earlier
      // entries in place.
      throw ex;
    }
  }

  /**
   * Post-processing after a list has loaded, chosen by list name. It sets favourite flags and
   * counts, publishes first and last keys on tablets, refreshes providers and selects a row. Every
   * branch, and any unknown name, ends with a data change flush.
   */
  public void loadingReportListCompleted(String entityName) {
    if ("FAVOURITE_REPORTS".equals(entityName)) {
      List<AnalyticsReport> favouriteReportsList =
        reportListsCache.get("FAVOURITE_REPORTS");

      if (favouriteReportsList != null) {
        // Everything in the favourites list is a favourite by definition, so each flag is set
        // without checking.
        for (AnalyticsReport report : favouriteReportsList) {
          report.setFavouriteFlag(true);
        }

        // Tablets get the first and last keys of the list to drive navigation, for example the
        // keys of rows 0 and 4 for a list of 5.
        if (favouriteReportsList.size() >= 1 && isTablet) {
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.favFirstItemRowKey}",
                                        favouriteReportsList.get(0).getKey());
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.favLastItemRowKey}",
                                        favouriteReportsList.get(favouriteReportsList.size() -
                                                                 1).getKey());
        }
      }

      // Marks favourites as ready for loadReportListsTablet.
      setFavouriteReportsLoadCompleted(true);
      setFavouriteReportsCollectionSize(favouriteReportsList.size());

      // mark the contextual reports that are favourites
      List<AnalyticsReport> contextualReportsList =
        reportListsCache.get("CONTEXTUAL_REPORTS");
      // On tablets, contextual reports whose path matches any favourite get the star; each
      // contextual report is checked against every favourite.
      if (contextualReportsList != null && contextualReportsList.size() > 0 && isTablet) {
        for (AnalyticsReport contextualReport : contextualReportsList) {
          for (AnalyticsReport favouriteReport : favouriteReportsList) {
            if (contextualReport.getReportPath() != null &&
                contextualReport.getReportPath().equals(favouriteReport.getReportPath())) {
              contextualReport.setFavouriteFlag(true);
            }
          }
        }
      }

      // The view is refreshed and a row selected only when favourites is the list now showing.
      if (getEntityName().equals(entityName)) {
        // check for known rows names
        String activeContextId = AdfmfJavaUtilities.getActiveContextId();

        // If we're on an Analytics view, we display
        // BI reports.
        if ("ReportViewPageDef".equals(activeContextId)) {
          // The report view page refreshes the per-list provider, selects the first row and loads
          // its snapshot.
          providerChangeSupport.fireProviderRefresh(entityResolver(entityName));
          setCurrentRowKeyFromIndex(0);
          loadReportViewSnapshot();
        } else {
          providerChangeSupport.fireProviderRefresh("analyticsReports");
        }

        // On tablets, the first favourite is shown. When returning from the detail view, the
        // report saved in analyticsSelectedRow is reselected by path, and the flag is cleared so
        // this happens once.
        if (isTablet) {
          
          Boolean isBackNavigation =(Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.isReportDetailBackNavigationRefresh}");
          String catalogPath = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.analyticsSelectedRow}");
          
          setCurrentRowKeyFromIndex(0);
          loadReportListsTablet("FAVOURITE_REPORTS");
          
          if (null != isBackNavigation && isBackNavigation && null != catalogPath) {
            handleSelectedItemWithKey(catalogPath);
            AdfmfJavaUtilities.setELValue("#{applicationScope.isReportDetailBackNavigationRefresh}", false);
          } 
        }
      } else if (getEntityName().equals("CONTEXTUAL_REPORTS")) {
        // When the contextual list is showing, favourites loading still refreshes it so the new
        // stars appear, and selects its first row.
        providerChangeSupport.fireProviderRefresh("analyticsReports");
        setCurrentRowKeyFromIndex(0);
      }
    } else if ("MOST_RECENT_REPORTS".equals(entityName)) {
      // Most recent branch: tablet navigation keys, the completion flag and the count, then a view
      // refresh if this list is current.
      List<AnalyticsReport> mostRecentReportsList =
        reportListsCache.get("MOST_RECENT_REPORTS");

      if (mostRecentReportsList != null && mostRecentReportsList.size() >= 1 && isTablet) {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.recFirstItemRowKey}",
                                      mostRecentReportsList.get(0).getKey());
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.recLastItemRowKey}",
                                      mostRecentReportsList.get(mostRecentReportsList.size() -
                                                                1).getKey());
      }

      setMostRecentReportsLoadCompleted(true);
      setMostRecentReportsCollectionSize(mostRecentReportsList.size());

      if (getEntityName().equals(entityName)) {
        // check for known rows names
        String activeContextId = AdfmfJavaUtilities.getActiveContextId();

        // If we're on an Analytics view, we display
        // BI reports.
        if ("ReportViewPageDef".equals(activeContextId)) {
          providerChangeSupport.fireProviderRefresh(entityResolver(entityName));
        } else {
          providerChangeSupport.fireProviderRefresh("analyticsReports");
        }
        // Unlike the favourites branch, the first row is selected here on every page, not only on
        // the report view page.
        setCurrentRowKeyFromIndex(0);

        if (isTablet) {
          
          Boolean isBackNavigation =(Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.isReportDetailBackNavigationRefresh}");
          String catalogPath = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.analyticsSelectedRow}");
          if (null != isBackNavigation && isBackNavigation && null != catalogPath) {
            handleSelectedItemWithKey(catalogPath);
            AdfmfJavaUtilities.setELValue("#{applicationScope.isReportDetailBackNavigationRefresh}", false);
          } 
          
          // Set by refreshListsTablet; it makes the tablet reshow the most recent list once, and
          // is then cleared.
          Boolean isRecentReport =
            (Boolean)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isRecentReport}");
          if (Boolean.TRUE.equals(isRecentReport)) {
            loadReportListsTablet("MOST_RECENT_REPORTS");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isRecentReport}", false);
          }
        }

      }
    } else if ("SEARCH_RESULTS".equals(entityName)) {
      // Search branch: results whose path matches a favourite get the star, and the results are
      // then sorted by name.
      List<AnalyticsReport> searchResultsList =
        reportListsCache.get("SEARCH_RESULTS");
      List<AnalyticsReport> favouriteReportsList =
        reportListsCache.get("FAVOURITE_REPORTS");

      if (searchResultsList != null && searchResultsList.size() > 0) {
        if (favouriteReportsList != null && favouriteReportsList.size() > 0) {
          for (AnalyticsReport searchResult : searchResultsList) {
            for (AnalyticsReport favouriteReport : favouriteReportsList) {
              if (searchResult.getReportPath() != null &&
                  searchResult.getReportPath().equals(favouriteReport.getReportPath())) {
                searchResult.setFavouriteFlag(true);
              }
            }
          }
        }
        // Sorted with the case-sensitive name order of AnalyticsReportNameAscComparator, with
        // unnamed reports last.
        Collections.sort(searchResultsList, new AnalyticsReportNameAscComparator());
      }

      setSearchResultsLoadCompleted(true);
      setSearchResultsCollectionSize(searchResultsList.size());
      providerChangeSupport.fireProviderRefresh("analyticsReports");

      // if on tablet set first row as current
      if (searchResultsList != null && searchResultsList.size() > 0 && isTablet) {
        // On tablets with results, the first result is shown and the first and last result keys
        // are published. A back navigation then reselects the saved report.
        loadReportListsTablet("SEARCH_RESULTS");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchFirstItemRowKey}",
                                      searchResultsList.get(0).getKey());
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchLastItemRowKey}",
                                      searchResultsList.get(searchResultsList.size() - 1).getKey());
        Boolean isBackNavigation =(Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.isReportDetailBackNavigationRefresh}");
        String catalogPath = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.analyticsSelectedRow}");
        if (null != isBackNavigation && isBackNavigation && null != catalogPath) {
          handleSelectedItemWithKey(catalogPath);
          AdfmfJavaUtilities.setELValue("#{applicationScope.isReportDetailBackNavigationRefresh}", false);
        } 
      }
      providerChangeSupport.fireProviderRefresh("analyticsReports");
    } else if ("CONTEXTUAL_REPORTS".equals(entityName)) {
      // Contextual branch: only the count is published and the list refreshed; row selection for
      // this list is done in the favourites branch.
      List<AnalyticsReport> contextualReportsList =
        reportListsCache.get("CONTEXTUAL_REPORTS");

      setContextualReportsCollectionSize(contextualReportsList.size());
      providerChangeSupport.fireProviderRefresh("analyticsReports");
    } else if ("SINGLE_REPORT_INFORMATION".equals(entityName)) {
      // Single report branch: the first parsed report supplies metadata for the row of the current
      // list whose key matches the key binding.
      List<AnalyticsReport> singleReportList =
        reportListsCache.get("SINGLE_REPORT_INFORMATION");

      if (singleReportList.size() > 0) {
        AnalyticsReport reportObject = singleReportList.get(0);

        String rowKey = (String)AdfmfJavaUtilities.getELValue("#{bindings.key.inputValue}");

        if (rowKey != null && reportObject != null) {
          for (AnalyticsReport analyticsReport : getAnalyticsReports()) {
            if (rowKey.equals(analyticsReport.getKey())) {
              // Metadata is copied into the cached row and the row marked as loaded, so
              // loadReportInformation does not fetch it again.
              analyticsReport.copyMetadataFieldsFrom(reportObject);
              analyticsReport.setReportInformationLoaded(true);
            }
          }
        }
      }
    }
    AdfmfJavaUtilities.flushDataChangeEvent();
  }

  /**
   * Maps a failure to UI feedback: a timeout sets pageFlowScope.isError, an ADF exception is
   * logged at SEVERE, an offline error opens the offline dialog, and anything else is logged at
   * WARNING.
   */
  public void errorCallback(String entityName, Throwable e) {
    HtmlResourceBundleBean htmlBundle = new HtmlResourceBundleBean();

    if (e instanceof TimeoutException) {
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.isError}", true);
    } else if (e instanceof AdfException) {

      if (logger.isLoggable(Level.SEVERE)) {
        logger.severe(e.getStackTrace().toString());
      }

    } else if (e instanceof OfflineException) {

      // retrieve the standard ADF messages to use for the offline dialog
      // box
      String[] bundleStrings =
      { "offlineErrorMessage", "offlineErrorHeader", "offlineErrorButtons" };
      // The dialog text is read from translated strings so it matches the user's language.
      Map<String, String> translatedStrings = htmlBundle.getTranslatedStrings(bundleStrings);
      String message = translatedStrings.get("offlineErrorMessage");
      String header = translatedStrings.get("offlineErrorHeader");
      String buttons = translatedStrings.get("offlineErrorButtons");

      // The container function is called only when all three strings were found.
      if (message != null && header != null && buttons != null) {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "offlineSettings",
                                                                  new Object[] { message, header,
                                                                                 buttons });
      }
    } else {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning(e.getStackTrace().toString());
      }
    }
  }


  /**
   * Runs a custom method through TypeLibrary and returns its result. Any exception is printed and
   * null is returned, so a null result can also mean failure.
   */
  public Object invoke(String typeName, String actionName, Map attributeSet) {
    TypeLibrary tlib = TypeLibrary.getInstance();
    try {

      return tlib.invokeCustomMethod(typeName, actionName, attributeSet);

    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /*
    * @param String entityName the master | detail view -- reports collection name
    * to load
    * @returns String modified entityname to be used with #{bindings....} el expressions
    */
  public String entityResolver(String entityName) {
    // MOST_RECENT_REPORTS maps to "recentReports"; every other name, including SEARCH_RESULTS,
    // maps to "favouritesReports".
    if ("FAVOURITE_REPORTS".equals(entityName)) {
      return "favouritesReports";
    } else if ("MOST_RECENT_REPORTS".equals(entityName)) {
      return "recentReports";
    }

    return "favouritesReports";
  }

  /*
    * mini-- non-capitalized
    * @param String entityName
    * @returns String modified entityname to be used with bindings.* Iterator
    */
  public String miniEntityResolver(String entityName) {
    // Phone binding prefix: "" for favourites and for any unknown name, "rec" for most recent, so
    // a key binding becomes "key" or "reckey".
    if ("FAVOURITE_REPORTS".equals(entityName)) {
      return "";
    } else if ("MOST_RECENT_REPORTS".equals(entityName)) {
      return "rec";
    }

    return "";
  }

  /**
   * Copies the current row's attributes from the list-specific bindings into the detail view
   * fields of AnalyticsBean. With most recent it reads, for example,
   * "#{bindings.recreportName.inputValue}".
   */
  public void propertyResolver() {
    String reportKey =
      (String)AdfmfJavaUtilities.getELValue("#{bindings." + miniEntityResolver(getEntityName()) +
                                            "key.inputValue}");
    String reportName =
      (String)AdfmfJavaUtilities.getELValue("#{bindings." + miniEntityResolver(getEntityName()) +
                                            "reportName.inputValue}");
    String reportURL =
      (String)AdfmfJavaUtilities.getELValue("#{bindings." + miniEntityResolver(getEntityName()) +
                                            "reportUrl.inputValue}");
    String reportPath =
      (String)AdfmfJavaUtilities.getELValue("#{bindings." + miniEntityResolver(getEntityName()) +
                                            "reportPath.inputValue}");
    String reportDescription =
      (String)AdfmfJavaUtilities.getELValue("#{bindings." + miniEntityResolver(getEntityName()) +
                                            "description.inputValue}");
    Boolean reportFavStatus =
      (Boolean)AdfmfJavaUtilities.getELValue("#{bindings." + miniEntityResolver(getEntityName()) +
                                             "favouriteFlag.inputValue}");
    String reportEmailShare =
      (String)AdfmfJavaUtilities.getELValue("#{bindings." + miniEntityResolver(getEntityName()) +
                                            "shareEmailContent.inputValue}");
    String reporMessageShare =
      (String)AdfmfJavaUtilities.getELValue("#{bindings." + miniEntityResolver(getEntityName()) +
                                            "shareMessageContent.inputValue}");
    Integer reportType =
      (Integer)AdfmfJavaUtilities.getELValue("#{bindings." + miniEntityResolver(getEntityName()) +
                                             "reportType.inputValue}");


    // The detail view is filled only after every binding has been read, so all the fields come
    // from the same current row.
    AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewReportKey}", reportKey);
    AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewReportName}", reportName);
    AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewReportUrl}", reportURL);
    AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewReportPath}", reportPath);
    AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewDescription}", reportDescription);
    AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewFavouriteStatus}", reportFavStatus);
    AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewShareEmailContent}", reportEmailShare);
    AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewShareMessageContent}",
                                  reporMessageShare);
    AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewReportType}", reportType);
  }

  /**
   * Returns the favourite keys in list order; the favourites list must already be cached.
   */
  public List<String> getFavouritesKeys() {
    List<String> keyList = new ArrayList<String>();
    List<AnalyticsReport> reportsList =
      reportListsCache.get("FAVOURITE_REPORTS");

    for (int i = 0; i < reportsList.size(); i++) {
      keyList.add(reportsList.get(i).getKey());
    }

    return keyList;
  }

  /**
   * Returns the most recent keys in list order; that list must already be cached.
   */
  public List<String> getRecentKeys() {

    List<String> keyList = new ArrayList<String>();
    List<AnalyticsReport> reportsList =
      reportListsCache.get("MOST_RECENT_REPORTS");

    for (int i = 0; i < reportsList.size(); i++) {
      keyList.add(reportsList.get(i).getKey());
    }

    return keyList;
  }


  public void setBiConnectionSupport(BIConnectionSupport biConnectionSupport) {
    this.biConnectionSupport = biConnectionSupport;
  }

  public BIConnectionSupport getBiConnectionSupport() {
    return biConnectionSupport;
  }

  /**
   * Switching lists also culls unstarred favourites and refreshes the matching provider. The new
   * name is stored before the cull, so the cull fires delete events only when the new list is
   * favourites.
   */
  public void setEntityName(String entityName) {
    String oldEntityName = this.entityName;
    this.entityName = entityName;
    propertyChangeSupport.firePropertyChange("entityName", oldEntityName, entityName);

    // purge any unfavourited reports from the favourites list
    // before switching away from it
    cullFavouritesList();

    // check for known rows names
    String activeContextId = AdfmfJavaUtilities.getActiveContextId();

    // If we're on an Analytics view, we display
    // BI reports.
    if ("ReportViewPageDef".equals(activeContextId)) {
      // On the report view page the per-list provider is refreshed, on other pages the general
      // one.
      providerChangeSupport.fireProviderRefresh(entityResolver(entityName));
    } else {
      providerChangeSupport.fireProviderRefresh("analyticsReports");
    }
  }

  public String getEntityName() {
    return entityName;
  }

  public void setSearchResultsDisplayed(boolean searchResultsDisplayed) {
    boolean oldSearchResultsDisplayed = this.searchResultsDisplayed;
    this.searchResultsDisplayed = searchResultsDisplayed;
    propertyChangeSupport.firePropertyChange("searchResultsDisplayed", oldSearchResultsDisplayed,
                                             searchResultsDisplayed);
  }

  public boolean getSearchResultsDisplayed() {
    return searchResultsDisplayed;
  }

  public void setFavouriteReportsLoadCompleted(boolean favouriteReportsLoadCompleted) {
    boolean oldFavouriteReportsLoadCompleted = this.favouriteReportsLoadCompleted;
    this.favouriteReportsLoadCompleted = favouriteReportsLoadCompleted;
    propertyChangeSupport.firePropertyChange("favouriteReportsLoadCompleted",
                                             oldFavouriteReportsLoadCompleted,
                                             favouriteReportsLoadCompleted);
  }

  public boolean isFavouriteReportsLoadCompleted() {
    return favouriteReportsLoadCompleted;
  }

  public void setMostRecentReportsLoadCompleted(boolean mostRecentReportsLoadCompleted) {
    boolean oldMostRecentReportsLoadCompleted = this.mostRecentReportsLoadCompleted;
    this.mostRecentReportsLoadCompleted = mostRecentReportsLoadCompleted;
    propertyChangeSupport.firePropertyChange("mostRecentReportsLoadCompleted",
                                             oldMostRecentReportsLoadCompleted,
                                             mostRecentReportsLoadCompleted);
  }

  public boolean isMostRecentReportsLoadCompleted() {
    return mostRecentReportsLoadCompleted;
  }

  public void setSearchResultsLoadCompleted(boolean searchResultsLoadCompleted) {
    boolean oldSearchResultsLoadCompleted = this.searchResultsLoadCompleted;
    this.searchResultsLoadCompleted = searchResultsLoadCompleted;
    propertyChangeSupport.firePropertyChange("searchResultsLoadCompleted",
                                             oldSearchResultsLoadCompleted,
                                             searchResultsLoadCompleted);
  }

  public boolean isSearchResultsLoadCompleted() {
    return searchResultsLoadCompleted;
  }

  public void setFavouriteReportsCollectionSize(int favouriteReportsCollectionSize) {
    int oldFavouriteReportsCollectionSize = this.favouriteReportsCollectionSize;
    this.favouriteReportsCollectionSize = favouriteReportsCollectionSize;
    propertyChangeSupport.firePropertyChange("favouriteReportsCollectionSize",
                                             oldFavouriteReportsCollectionSize,
                                             favouriteReportsCollectionSize);
  }

  public int getFavouriteReportsCollectionSize() {
    return favouriteReportsCollectionSize;
  }

  public void setMostRecentReportsCollectionSize(int mostRecentReportsCollectionSize) {
    int oldMostRecentReportsCollectionSize = this.mostRecentReportsCollectionSize;
    this.mostRecentReportsCollectionSize = mostRecentReportsCollectionSize;
    propertyChangeSupport.firePropertyChange("mostRecentReportsCollectionSize",
                                             oldMostRecentReportsCollectionSize,
                                             mostRecentReportsCollectionSize);
  }

  public int getMostRecentReportsCollectionSize() {
    return mostRecentReportsCollectionSize;
  }

  public void setSearchResultsCollectionSize(int searchResultsCollectionSize) {
    int oldSearchResultsCollectionSize = this.searchResultsCollectionSize;
    this.searchResultsCollectionSize = searchResultsCollectionSize;
    propertyChangeSupport.firePropertyChange("searchResultsCollectionSize",
                                             oldSearchResultsCollectionSize,
                                             searchResultsCollectionSize);
  }

  public int getSearchResultsCollectionSize() {
    return searchResultsCollectionSize;
  }

  public void setContextualReportsCollectionSize(int contextualReportsCollectionSize) {
    int oldContextualReportsCollectionSize = this.contextualReportsCollectionSize;
    this.contextualReportsCollectionSize = contextualReportsCollectionSize;
    propertyChangeSupport.firePropertyChange("contextualReportsCollectionSize",
                                             oldContextualReportsCollectionSize,
                                             contextualReportsCollectionSize);
  }

  public int getContextualReportsCollectionSize() {
    return contextualReportsCollectionSize;
  }

  /**
   * Saved without a change event; it is only read back by the search cancel path.
   */
  public void setPreviousEntityName(String previousEntityName) {
    this.previousEntityName = previousEntityName;
  }

  public String getPreviousEntityName() {
    return previousEntityName;
  }

  public void setContextParentObjectPO(Map<String, Object> contextParentObjectPO) {
    this.contextParentObjectPO = contextParentObjectPO;
  }

  public Map<String, Object> getContextParentObjectPO() {
    return contextParentObjectPO;
  }

  /**
   * Returns null until the current list has been cached.
   */
  public List<AnalyticsReport> getAnalyticsReports() {
    return reportListsCache.get(getEntityName());
  }

  public List<AnalyticsReport> getFavouritesReports() {
    return reportListsCache.get("FAVOURITE_REPORTS");
  }

  /**
   * Accessor for Recent Reports
   * @return the cached most recent reports list
   */
  public List<AnalyticsReport> getRecentReports() {
    return reportListsCache.get("MOST_RECENT_REPORTS");
  }

  /**
   * Returns null until the current list has been cached; the key-based actions look reports up
   * here.
   */
  public Map<String, AnalyticsReport> getAnalyticsReportsMap() {
    return reportMapsCache.get(getEntityName());
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.removePropertyChangeListener(l);
  }

  public void addProviderChangeListener(ProviderChangeListener l) {
    providerChangeSupport.addProviderChangeListener(l);
  }

  public void removeProviderChangeListener(ProviderChangeListener l) {
    providerChangeSupport.removeProviderChangeListener(l);
  }

  public void setIndex(int index) {
    int oldIndex = this.index;
    this.index = index;
    propertyChangeSupport.firePropertyChange("index", oldIndex, index);
  }

  public int getIndex() {
    return index;
  }

  public void setDemoMode(boolean demoMode) {
    boolean oldDemoMode = this.demoMode;
    this.demoMode = demoMode;
    propertyChangeSupport.firePropertyChange("demoMode", oldDemoMode, demoMode);
  }

  public boolean isDemoMode() {
    return demoMode;
  }

  /**
   * Reads the live state on every call rather than caching it.
   */
  public boolean isOffline() {
    return Utility.isOffline();
  }

  // comparator class to sort reports alphabetically by name
  class AnalyticsReportNameAscComparator implements Comparator<AnalyticsReport> {
    @Override
    public int compare(AnalyticsReport o1, AnalyticsReport o2) {
      // Two nulls are equal, while a single null throws, so lists with null entries must not be
      // sorted.
      if (o1 == null && o2 == null) {
        return 0;
      }

      if (o1 == null || o2 == null) {
        throw new NullPointerException();
      }

      String reportName1 = o1.getReportName();
      String reportName2 = o2.getReportName();

      // Reports without a name sort after named ones; for example, names [null, "B", "A"] give
      // ["A", "B", null].
      if (reportName1 == null || reportName2 == null) {
        if (reportName1 == null) {
          return reportName2 == null ? 0 : 1;
        } else {
          return -1;
        }
      } else {
        // The order is case-sensitive, so "Zeta" sorts before "alpha" because upper-case letters
        // have lower code points.
        return reportName1.compareTo(reportName2);
      }
    }

    /**
     * A two-argument helper, not an override of Object.equals; Collections.sort uses only compare.
     */
    public boolean equals(AnalyticsReport o1, AnalyticsReport o2) {
      if (o1 == null && o2 == null) {
        return true;
      }

      if (o1 == null || o2 == null) {
        return false;
      }

      if (o1.getReportName() == null || !o1.getReportName().equals(o2)) {
        return false;
      }

      return true;
    }

  }

  /**
   * Runs a voice search on the phone. It loads results synchronously, stars favourites and sorts
   * by name. A single result opens the detail view; zero or several show the result list.
   */
  public void voiceSearch() {
    try {
      isVoiceSearchCalled = true;

      // Clears the voice search request flag; the value is stored as the string "false".
      AdfmfJavaUtilities.setELValue("#{applicationScope.isVoiceSearch}", "false");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.voiceSearchApplied}", "Y");

      // Check search key ?
      Object searchKey = AdfmfJavaUtilities.getELValue("#{applicationScope.voiceSearchKey}");
      // Without a voice search key, nothing but the flags above changes.
      if (searchKey != null) {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchKey}", searchKey);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.voiceSearchText}", searchKey);
        Map<String, String> params = new HashMap<String, String>();
        params.put("keyword", (String)searchKey);
        // Loads directly rather than through LoadReportListSupport, so the results are cached when
        // the next line runs.
        loadReportListData("SEARCH_RESULTS", params);

        List<AnalyticsReport> searchResultsList =
          reportListsCache.get("SEARCH_RESULTS");
        List<AnalyticsReport> favouriteReportsList =
          reportListsCache.get("FAVOURITE_REPORTS");

        // Starring and sorting happen only when both lists are cached.
        if (favouriteReportsList != null && searchResultsList != null) {
          for (AnalyticsReport searchResult : searchResultsList) {
            for (AnalyticsReport favouriteReport : favouriteReportsList) {
              if (searchResult.getReportPath() != null &&
                  searchResult.getReportPath().equals(favouriteReport.getReportPath())) {
                searchResult.setFavouriteFlag(true);
              }
            }
          }
          Collections.sort(searchResultsList, new AnalyticsReportNameAscComparator());
        }

        // Exactly one result goes straight to its detail view. Zero or several switch to the
        // search list, with its flag, count and refresh.
        if (searchResultsList.size() == 1) {
          // WE HAVE ONLY 1
          setParametersForDetail(searchResultsList.get(0));
          AdfmfJavaUtilities.setELValue("#{bindings.searchResultsDisplayed.inputValue}", false);
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.MasterOrDetail}", "Detail");
        } else {
          // WE HAVE MORE i.e. ZERO or MORE RESULT
          AdfmfJavaUtilities.setELValue("#{bindings.searchResultsDisplayed.inputValue}", true);
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.MasterOrDetail}", "Master");
          setSearchResultsLoadCompleted(true);
          setSearchResultsCollectionSize(searchResultsList.size());
          setEntityName("SEARCH_RESULTS");
          providerChangeSupport.fireProviderRefresh("analyticsReports");
        }
      }
    } catch (OfflineException e) {
      errorCallback(entityName, e);
    } catch (Exception e) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning(e.getStackTrace().toString());
      }
    }
  }

  /**
   * Tablet version of voiceSearch. A single result fills the tablet detail fields. For other
   * counts the first row is also selected and its snapshot loaded through the three bindings.
   */
  public void tabVoiceSearch() {
    try {
      isVoiceSearchCalled = true;
      AdfmfJavaUtilities.setELValue("#{applicationScope.isVoiceSearch}", "false");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.voiceSearchApplied}", "Y");

      // Check search key ?
      Object searchKey = AdfmfJavaUtilities.getELValue("#{applicationScope.voiceSearchKey}");
      if (searchKey != null) {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchKey}", searchKey);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.voiceSearchText}", searchKey);
        Map<String, String> params = new HashMap<String, String>();
        params.put("keyword", (String)searchKey);
        loadReportListData("SEARCH_RESULTS", params);

        List<AnalyticsReport> searchResultsList =
          reportListsCache.get("SEARCH_RESULTS");
        List<AnalyticsReport> favouriteReportsList =
          reportListsCache.get("FAVOURITE_REPORTS");

        if (favouriteReportsList != null && searchResultsList != null) {
          for (AnalyticsReport searchResult : searchResultsList) {
            for (AnalyticsReport favouriteReport : favouriteReportsList) {
              if (searchResult.getReportPath() != null &&
                  searchResult.getReportPath().equals(favouriteReport.getReportPath())) {
                searchResult.setFavouriteFlag(true);
              }
            }
          }
          Collections.sort(searchResultsList, new AnalyticsReportNameAscComparator());
        }

        if (searchResultsList.size() == 1) {
          // WE HAVE ONLY 1
          setParametersDetailReportTablet(searchResultsList.get(0));
          AdfmfJavaUtilities.setELValue("#{bindings.searchResultsDisplayed.inputValue}", false);
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.MasterOrDetail}", "Detail");
        } else {
          // WE HAVE MORE i.e. ZERO or MORE RESULT
          AdfmfJavaUtilities.setELValue("#{bindings.searchResultsDisplayed.inputValue}", true);
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.MasterOrDetail}", "Master");
          setSearchResultsLoadCompleted(true);
          setSearchResultsCollectionSize(searchResultsList.size());
          setEntityName("SEARCH_RESULTS");
          providerChangeSupport.fireProviderRefresh("analyticsReports");
          //Set First Row as current
          AdfmfJavaUtilities.getELValue("#{bindings.setFirstRowAsCurrent.execute}");
          AdfmfJavaUtilities.getELValue("#{bindings.handleSelectedItem.execute}");
          AdfmfJavaUtilities.getELValue("#{bindings.loadReportViewSnapshotTabletNoParams.execute}");
        }
      }
    } catch (OfflineException e) {
      errorCallback(entityName, e);
    } catch (Exception e) {
      // Logged without a level check, unlike the phone version.
      logger.warning(e.getStackTrace().toString());
    }
  }


  /**
   * Fills the detail view fields of AnalyticsBean from one report for the phone detail page. It
   * uses the fixed detail key "1" and takes the entity name from the entityName binding. Failures
   * are logged at WARNING.
   */
  private void setParametersForDetail(AnalyticsReport analyticsReport) {

    try {
      AdfmfJavaUtilities.setELValue("#{applicationScope.analyticsReportURL}",
                                    analyticsReport.getReportUrl());
      AdfmfJavaUtilities.setELValue("#{AnalyticsBean.parentId}", null);
      AdfmfJavaUtilities.setELValue("#{AnalyticsBean.parentObject}", "Analytics");
      AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewReportKey}", "1");
      AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewReportName}",
                                    analyticsReport.getReportName());
      AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewReportEntityName}",
                                    AdfmfJavaUtilities.getELValue("#{bindings.entityName.inputValue}"));
      AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewReportUrl}",
                                    analyticsReport.getReportUrl());
      AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewReportPath}",
                                    analyticsReport.getReportPath());
      AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewDescription}",
                                    analyticsReport.getDescription());
      AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewFavouriteStatus}",
                                    analyticsReport.isFavouriteFlag());
      AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewShareEmailContent}",
                                    analyticsReport.getShareEmailContent());
      AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewShareMessageContent}",
                                    analyticsReport.getShareMessageContent());
    } catch (Exception e) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning(e.getStackTrace().toString());
      }
    }

  }

  /**
   * Evaluates two method expressions in order, first opening the report viewer and then showing
   * its detail header.
   */
  public void goToReportView() {

    try {
      AdfmfJavaUtilities.getELValue("#{AnalyticsBean.gotoAnalyticsReportViewer()}");
      AdfmfJavaUtilities.getELValue("#{AnalyticsBean.showReportDetailHeader()}");
    } catch (Exception e) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning(e.getStackTrace().toString());
      }
    }
  }


  /**
   * Fills the tablet detail fields from a report. It also stores the key in pageFlowScope.key and
   * the path in analyticsSelectedRow, which handleSelectedItemWithKey uses later to reselect the
   * report. A null report changes nothing.
   */
  public void setParametersDetailReportTablet(AnalyticsReport report) {

    if (report != null) {
      // The parent id is set to the text "#{null}" here, while the phone path sets an actual null.
      AdfmfJavaUtilities.setELValue("#{AnalyticsBean.parentId}", "#{null}");
      AdfmfJavaUtilities.setELValue("#{AnalyticsBean.parentObject}", "Analytics");
      AdfmfJavaUtilities.setELValue("#{applicationScope.analyticsReportURL}", report.getReportUrl());
      AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewReportKey}", report.getKey());
      AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewReportName}", report.getReportName());
      AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewReportEntityName}", 
                                    (String)AdfmfJavaUtilities.getELValue("#{bindings.entityName.inputValue}"));
      AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewReportUrl}", 
                                    report.getReportUrl());
      AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewReportPath}", 
                                    report.getReportPath());
      AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewDescription}", 
                                    report.getDescription());
      AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewFavouriteStatus}", 
                                    report.isFavouriteFlag());
      AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewShareEmailContent}", 
                                    report.getShareEmailContent());
      AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewShareMessageContent}", 
                                    report.getShareMessageContent());

      AdfmfJavaUtilities.setELValue("#{pageFlowScope.key}", report.getKey());
      AdfmfJavaUtilities.setELValue("#{applicationScope.analyticsSelectedRow}", report.getReportPath());
      AdfmfJavaUtilities.setELValue("#{applicationScope.isSubtab}", false);
    }
  }

  /**
   * Shows the first report of a loaded list on the tablet: detail fields, current row, snapshot
   * and selection. Only the favourites, most recent and search lists are handled, and only once
   * their completion flag is set.
   */
  public void loadReportListsTablet(String entityName) {
    Boolean reportsLoadedCompleted = Boolean.FALSE;
    if ("FAVOURITE_REPORTS".equals(entityName)) {
      reportsLoadedCompleted = isFavouriteReportsLoadCompleted();
    } else if ("MOST_RECENT_REPORTS".equals(entityName)) {
      reportsLoadedCompleted = isMostRecentReportsLoadCompleted();
    } else if ("SEARCH_RESULTS".equals(entityName)) {
      reportsLoadedCompleted = isSearchResultsLoadCompleted();
    }
    if (reportsLoadedCompleted) {
      List<AnalyticsReport> reportsList = reportListsCache.get(entityName);
      if (null != reportsList && reportsList.size() > 0) {
        AnalyticsReport report = reportsList.get(0);
        if (report != null) {
          AdfmfJavaUtilities.setELValue("#{AnalyticsBean.parentId}", "#{null}");
          AdfmfJavaUtilities.setELValue("#{AnalyticsBean.parentObject}", "Analytics");
          AdfmfJavaUtilities.setELValue("#{viewScope.analyticsReportURL}", report.getReportUrl());
          AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewReportKey}", report.getKey());
          AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewReportName}", 
                                        report.getReportName());
          AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewReportEntityName}", 
                                        entityName);
          AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewReportUrl}", 
                                        report.getReportUrl());
          AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewReportPath}", 
                                        report.getReportPath());
          AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewDescription}", 
                                        report.getDescription());
          AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewFavouriteStatus}", 
                                        report.isFavouriteFlag());
          AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewShareEmailContent}", 
                                        report.getShareEmailContent());
          AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewShareMessageContent}", 
                                        report.getShareMessageContent());

          // The key is published both as itemKey and key before the binding runs, since
          // setCurrentRowWithKey selects by pageFlowScope.key.
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", report.getKey());
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.key}", report.getKey());
          AdfmfJavaUtilities.getELValue("#{bindings.setCurrentRowWithKey.execute}");

          // The snapshot is looked up in the map of the current list, which is this bean's
          // entityName rather than the parameter.
          loadReportViewSnapshotTablet(report.getKey());
          handleSelectedItem();
        }
      }
    }
  }

  /**
   * Stores the report's name in viewScope.analyticsReportContent and loads the snapshot for that
   * key; errors are printed.
   */
  public void loadIFrameTablet(String rowKey) {
    try {
      if (rowKey != null) {
        AnalyticsReport reportObj = (AnalyticsReport)getAnalyticsReportsMap().get(rowKey);

        if (reportObj != null) {
          String reporturl = reportObj.getReportName();
          AdfmfJavaUtilities.setELValue("#{viewScope.analyticsReportContent}", reporturl);
          loadReportViewSnapshotTablet(rowKey);

        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Tablet back step. It runs the list-specific "PreviousReport" binding, then moves the
   * analyticsReports iterator back from its current row, selects that row and loads its snapshot.
   * With no selection or no earlier row, only the binding runs.
   */
  public void gotoPreviousReportTablet() {

    // The tablet prefix is "fav" for favourites, so this runs "favPreviousReport.execute".
    AdfmfJavaUtilities.getELValue("#{bindings." + miniEntityResolverTablet(getEntityName()) +
                                  "PreviousReport.execute}");
    String currentReportKey =
      (String)AdfmfJavaUtilities.getELValue("#{bindings." + miniEntityResolverTablet(getEntityName()) +
                                            "key.inputValue}");
    if (currentReportKey != null) {
      AnalyticsReport report = (AnalyticsReport)getAnalyticsReportsMap().get(currentReportKey);

      // scroll the current row selection setting the selectedRowKeys in the collectionModel
      Object[] selectedRows =
        (Object[])AdfmfJavaUtilities.getELValue("#{bindings.analyticsReports.collectionModel.selectedRow}");
      if (selectedRows != null && selectedRows.length > 0) {
        if (logger.isLoggable(Level.INFO)) {
          logger.info("selected Row " + selectedRows[0]);
          logger.info("row class" + selectedRows[0].getClass().getName());
        }

        // getPrevRowKey moves the iterator itself, so the binding's current position changes as
        // well.
        String prevRowKey =
          getPrevRowKey((String)selectedRows[0], "analyticsReports");

        if (logger.isLoggable(Level.INFO)) {
          logger.info("prevRowKey ::: " + prevRowKey);
        }
        if (prevRowKey != null) {
          // The key is published before the method expression runs, because setCurrentRowWithKey
          // reads pageFlowScope.key.
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.key}", prevRowKey);
          MethodExpression invokeMethod =
            AdfmfJavaUtilities.getMethodExpression("#{bindings.setCurrentRowWithKey.execute}", null,
                                                   new Class[] { });
          invokeMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
          // The list selection is set to the new key so the highlighted row follows the move.
          String[] selectedRowKeys = { prevRowKey };
          AdfmfJavaUtilities.setELValue("#{bindings.analyticsReports.collectionModel.selectedRow}",
                                        selectedRowKeys);
          loadReportViewSnapshotTablet(prevRowKey);
        }
      }

    }
  }

  /**
   * Tablet forward step: the same flow as gotoPreviousReportTablet, using the next row and the
   * "NextReport" binding.
   */
  public void gotoNextReportTablet() {

    AdfmfJavaUtilities.getELValue("#{bindings." + miniEntityResolverTablet(getEntityName()) +
                                  "NextReport.execute}");
    String currentReportKey =
      (String)AdfmfJavaUtilities.getELValue("#{bindings." + miniEntityResolverTablet(getEntityName()) +
                                            "key.inputValue}");
    if (currentReportKey != null) {

      AnalyticsReport report = (AnalyticsReport)getAnalyticsReportsMap().get(currentReportKey);

      Object[] selectedRows =
        (Object[])AdfmfJavaUtilities.getELValue("#{bindings.analyticsReports.collectionModel.selectedRow}");

      // scroll the current row selection setting the selectedRowKeys in the collectionModel
      if (selectedRows != null && selectedRows.length > 0) {
        if (logger.isLoggable(Level.INFO)) {
          logger.info("selecte Row " + selectedRows[0]);
          logger.info("row class" + selectedRows[0].getClass().getName());
        }

        String nextRowKey =
          getNextRowKey((String)selectedRows[0], "analyticsReports");

        if (logger.isLoggable(Level.INFO)) {
          logger.info("nextRowKey ::: " + nextRowKey);
        }
        if (nextRowKey != null) {
          // Here the selection is updated before the current row is set.
          String[] selectedRowKeys = { nextRowKey };
          AdfmfJavaUtilities.setELValue("#{bindings.analyticsReports.collectionModel.selectedRow}",
                                        selectedRowKeys);

          AdfmfJavaUtilities.setELValue("#{pageFlowScope.key}", nextRowKey);
          MethodExpression invokeMethod =
            AdfmfJavaUtilities.getMethodExpression("#{bindings.setCurrentRowWithKey.execute}", null,
                                                   new Class[] { });
          invokeMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
          loadReportViewSnapshotTablet(nextRowKey);
        }

      }

    }
  }

  /**
   * Shows a report snapshot on the tablet. It uses the cached HTML unless a refresh was requested;
   * otherwise it uses the demo file in demo mode or the loader. The refresh flag is cleared at the
   * end in every case.
   */
  public void loadReportViewSnapshotTablet(String currentReportKey) {
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.isContentLoaded}", false);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.isDemoMode}", isDemoMode());

    if (currentReportKey != null) {
      AnalyticsReport report = (AnalyticsReport)getAnalyticsReportsMap().get(currentReportKey);
      // A pending refresh marks the snapshot as not loaded, so a new copy is fetched instead of
      // the cached one.
      if (isReportRefresh && report != null) { // For refresh button set iFrame to load server content
        report.setReportSnapshotHtmlLoaded(false);
      }

      if (report != null) {
        // The cached copy is used only when no refresh is pending.
        if (report.isReportSnapshotHtmlLoaded() && !isReportRefresh) {
          // if the snapshot has already been downloaded, use the local copy
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.iframeContent}", 
                                        report.getReportSnapshotHtmlContent());
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.isContentLoaded}", true);
          Thread thread = new Thread(new Runnable() {
              @Override
              public void run() {
                AdfmfJavaUtilities.flushDataChangeEvent();
              }
            });
          thread.start();
        } else if (isDemoMode()) {
          String reportContent = loadDemoModeSnapshot(report.getReportName());
          // A missing demo file leaves the loaded flags false, and no content is published.
          if (!"".equals(reportContent)) {
            report.setReportSnapshotHtmlContent(reportContent);
            report.setReportSnapshotHtmlLoaded(true);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.iframeContent}", reportContent);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isContentLoaded}", true);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                  AdfmfJavaUtilities.flushDataChangeEvent();
                }
              });
            thread.start();
          }
        } else {
          // the snapshot is loaded from the SOAP BI service via the ReportSnapshotLoader helper class
          reportSnapshotLoader.loadReportSnapshot(userName, getEntityName(), currentReportKey);
        }
      }
      if (isDemoMode() && report != null) {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.imageSrc}",
                                      report.getReportSnapshotHtmlContent());
      }
    }
    // Cleared even when the key is null or the report is not found, so a refresh request lasts for
    // one call only.
    isReportRefresh = false;
  }

  /**
   * Sets the one-shot refresh flag read by the next loadReportViewSnapshotTablet call.
   */
  public void setReportRefreshFlag() {
    try {
      isReportRefresh = true;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Tablet snapshot load for the key in pageFlowScope.key, with the same cached, demo and loader
   * cases as loadReportViewSnapshotTablet. Unlike that method, it neither clears isContentLoaded
   * first nor honours the refresh flag.
   */
  public void loadReportViewSnapshotTabletNoParams() {
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.isDemoMode}", isDemoMode());
    String currentReportKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.key}");

    if (currentReportKey != null) {
      AnalyticsReport report = (AnalyticsReport)getAnalyticsReportsMap().get(currentReportKey);

      if (report != null) {
        if (!report.isReportSnapshotHtmlLoaded()) {
          if (isDemoMode()) {
            String reportContent = loadDemoModeSnapshot(report.getReportName());
            if (!"".equals(reportContent)) {
              report.setReportSnapshotHtmlContent(reportContent);
              report.setReportSnapshotHtmlLoaded(true);
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.iframeContent}", reportContent);
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.isContentLoaded}", true);
              Thread thread = new Thread(new Runnable() {
                  @Override
                  public void run() {
                    AdfmfJavaUtilities.flushDataChangeEvent();
                  }
                });
              thread.start();
            }
          } else {
            reportSnapshotLoader.loadReportSnapshot(userName, getEntityName(), currentReportKey);
          }
        } else {
          // if the snapshot has already been downloaded, use the local copy
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.iframeContent}", 
                                        report.getReportSnapshotHtmlContent());
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.isContentLoaded}", true);
          Thread thread = new Thread(new Runnable() {
              @Override
              public void run() {
                AdfmfJavaUtilities.flushDataChangeEvent();
              }
            });
          thread.start();
        }
      }
      // In demo mode imageSrc gets the snapshot content of the report found above.
      if (isDemoMode()) {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.imageSrc}",
                                      report.getReportSnapshotHtmlContent());
      }

    }
  }



  /*
    * mini-- non-capitalized
    * @param String entityName
    * @returns String modified entityname to be used with bindings.* Iterator
    */
  public String miniEntityResolverTablet(String entityName) {
    // Tablet binding prefix: "fav" for favourites, "rec" for most recent, and "" for any other
    // name; the phone uses "" for favourites.
    if ("FAVOURITE_REPORTS".equals(entityName)) {
      return "fav";
    } else if ("MOST_RECENT_REPORTS".equals(entityName)) {
      return "rec";
    }

    return "";
  }

  /**
   * Reselects a report by catalog path in the list named by reportDetailEntityName, not the
   * current list. It then publishes the key, updates the selection, sets the current row and loads
   * its snapshot. An unknown path changes nothing.
   */
  public void handleSelectedItemWithKey(String catalogPath) {
    String entityName =
      (String)AdfmfJavaUtilities.getELValue("#{applicationScope.reportDetailEntityName}");
    AnalyticsReport reportObjFromFavouriteList =
      findReportByPath(reportListsCache.get(entityName), catalogPath);
    if (reportObjFromFavouriteList != null) {
      String rowKey = reportObjFromFavouriteList.getKey();
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.key}", rowKey);

      String[] selectedRowKeys = { rowKey };
      AdfmfJavaUtilities.setELValue("#{bindings.analyticsReports.collectionModel.selectedRow}",
                                    selectedRowKeys);

      AdfmfJavaUtilities.getELValue("#{bindings.setCurrentRowWithKey.execute}");
      loadReportViewSnapshotTablet(rowKey);
    }
  }

  /**
   * Copies pageFlowScope.key into the list's selected row; a null key gives a selection holding
   * one null.
   */
  public void handleSelectedItem() {
    
    String rowKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.key}");
    String[] selectedRowKeys = { rowKey };
    AdfmfJavaUtilities.setELValue("#{bindings.analyticsReports.collectionModel.selectedRow}", selectedRowKeys);
    
  }

  /**
   * Fills the tablet detail fields from the current list's report for pageFlowScope.key; an
   * unknown key gives null, so nothing is set.
   */
  public void propertyResolverTablet() {

    String rowKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.key}");
    AnalyticsReport report = (AnalyticsReport)getAnalyticsReportsMap().get(rowKey);

    setParametersDetailReportTablet(report);
  }

  /**
   * Reloads the contextual list when online and marks the view as a subtab. The list is rebuilt
   * only if the active page is one of the contextual page definitions checked in loadReportLists.
   */
  public void refreshContextualAnalyticsMaster() {
    if (!isOffline()) {
      loadReportLists("CONTEXTUAL_REPORTS");
      AdfmfJavaUtilities.setELValue("#{applicationScope.isSubtab}", true);
    }
  }

  // Returns the key of the row after the current row of the master list iterator
  private String getNextRowKey(String selectedRowKey, String masterListBindingKey) {
    String rowKey = null;

    // selectedRowKey is only null-checked; the step starts from the iterator's own current row,
    // not from that key.
    if (selectedRowKey != null && masterListBindingKey != null) {
      // accesses the iterator for the master list view
      AmxIteratorBinding ib =
        (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings." + masterListBindingKey +
                                                          "Iterator}");
      // With no iterator binding, the method returns null.
      if (ib != null) {
        // get the current iterator for the master list
        BasicIterator iterator = ib.getIterator();
        if (logger.isLoggable(Level.INFO)) {
          logger.info(" currnet Index" + iterator.getCurrentIndex());
        }

        iterator.getCurrentIndex();
        if (logger.isLoggable(Level.INFO)) {
          logger.info("current row key ::: " + iterator.getCurrentRowKey());
        }

        // move the current row selection forward one
        if (iterator.hasNext()) {
          // Advances the shared iterator; at the last row hasNext is false, so null is returned
          // and the position stays. For rows k1, k2, k3 with k3 current, the result is null.
          iterator.next();
          rowKey = (String)iterator.getCurrentRowKey();
        }
      }

    }
    return rowKey;
  }

  // Returns the key of the row before the current row of the master list iterator
  private String getPrevRowKey(String selectedRowKey, String masterListBindingKey) {
    // Mirror of getNextRowKey: steps the iterator back one row and returns its key, or null at the
    // first row or without an iterator binding.
    String rowKey = null;
    if (selectedRowKey != null && masterListBindingKey != null) {
      // accesses the iterator for the master list view
      AmxIteratorBinding ib =
        (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings." + masterListBindingKey +
                                                          "Iterator}");
      if (ib != null) {
        // get the current iterator for the master list
        BasicIterator iterator = ib.getIterator();
        iterator.getCurrentIndex();
        if (logger.isLoggable(Level.INFO)) {
          logger.info(" currnet Index" + iterator.getCurrentIndex());
          logger.info("current row key ::: " + iterator.getCurrentRowKey());
        }

        // move the current row selection back one
        if (iterator.hasPrevious()) {
          // Moves the shared iterator, so the binding's current row changes as well.
          iterator.previous();
          rowKey = (String)iterator.getCurrentRowKey();
        }
      }
    }
    return rowKey;
  }

  // Finds the row key of the master list row whose PartyId matches the selected item key
  private String getRowKeyByItemKey(String masterListBindingKey) {
    // Finds the key of the master list row whose PartyId equals pageFlowScope.itemKey, scanning
    // from index 0; it returns null when there is no match.
    String itemKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
    if (logger.isLoggable(Level.INFO)) {
      logger.info("Seleted itemKey ::: " + itemKey);
    }
    String selectedRowKey = null;

    if (itemKey != null && itemKey != null) {
      // accesses the iterator for the master list view
      AmxIteratorBinding ib =
        (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings." + masterListBindingKey +
                                                          "Iterator}");
      if (ib != null) {
        // get the current iterator for the master list
        BasicIterator iterator = ib.getIterator();
        if (logger.isLoggable(Level.INFO)) {
          logger.info(" currnet Index" + iterator.getCurrentIndex());
        }

        iterator.getCurrentIndex();
        // The scan starts again from the first index, whatever row was current before.
        iterator.setCurrentIndex(0);

        while (iterator.hasNext()) {
          // Each row is cast to PersistenceObject, so the list must hold such rows.
          PersistenceObject object = (PersistenceObject)iterator.next();
          if (itemKey.equals((String)object.get("PartyId"))) {
            selectedRowKey = (String)iterator.getCurrentRowKey();
            break;
          }
        }
      }
    }
    return selectedRowKey;
  }

  /**
   * Calls the container JavaScript function "portraitHideNav" with no arguments for the current
   * feature.
   */
  public void hideNavPortraitMode() {
    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), 
                                                              "portraitHideNav", new Object[] { });
  }

}
