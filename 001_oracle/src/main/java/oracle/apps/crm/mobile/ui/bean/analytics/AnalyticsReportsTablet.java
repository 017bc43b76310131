/*
 * Backs the tablet analytics screens by loading report lists per entity name (favourites, most
 * recent, search results, contextual and single report information) into the inherited
 * reportListsCache and reportMapsCache, and keeping EL scopes and page bindings in step with the
 * selected report. Loads are started through LoadReportListSupport, and loadingReportListCompleted
 * handles a finished list: favourite flags, first and last row keys, collection size, provider
 * refresh and first-row selection. Selection is carried by pageFlowScope.key and the
 * analyticsReports collection model's selectedRow, and most selection paths end in
 * loadReportViewSnapshotTablet. That method shows cached snapshot HTML, loads a demo snapshot, or
 * asks ReportSnapshotLoader to fetch one. Search switches the entity to SEARCH_RESULTS and
 * remembers the previous entity name so an empty keyword can restore it.
 */
package oracle.apps.crm.mobile.ui.bean.analytics;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.el.MethodExpression;

import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.json.JSONObject;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.offline.OfflineException;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.ui.bean.helpers.SalesCloudLogger;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;
import oracle.maf.api.dc.ws.rest.RestServiceAdapter;
import oracle.maf.api.dc.ws.rest.RestServiceAdapterFactory;

public class AnalyticsReportsTablet extends AnalyticsReports {
    /**
     * Used only for INFO-level tracing of row keys and iterator positions during previous/next
     * navigation and item-key lookup.
     */
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(AnalyticsReportsTablet.class);
    /**
     * Created during field initialisation with a reference to this bean, so it exists before the
     * constructor body runs. It is used only when a report's snapshot is not yet cached and demo
     * mode is off. Being transient, it is left out of Java serialisation.
     */
    private transient ReportSnapshotLoader reportSnapshotLoader =
        new ReportSnapshotLoader(this);
    /**
     * Settings singleton read in the constructor for the user name and the date and time display
     * formats.
     */
    private transient UserSettingsBean userSettingsBean; 

    /**
     * Creates empty caches, reads user settings and, when online, starts loading the report lists.
     * Every exception is printed and swallowed, so construction never fails. However, if
     * UserSettingsBean.getInstance throws, the caches are not created.
     */
    public AnalyticsReportsTablet() {
        try{
            userSettingsBean = UserSettingsBean.getInstance();
            // Both caches are keyed by entity name such as FAVOURITE_REPORTS. The list cache keeps
            // display order for the master list. The map cache gives lookup of the same entity's
            // reports by row key, as used when removing favourites.
            reportListsCache = new HashMap<String, List<AnalyticsReport>>();
            reportMapsCache = new HashMap<String, Map<String, AnalyticsReport>>();
            // Demo mode later decides whether snapshots come from loadDemoModeSnapshot instead of
            // ReportSnapshotLoader, and whether removing a favourite calls the service.
            setDemoMode(Utility.isDemoMode());
            try {
                userName = (String)userSettingsBean.get("UserName");
                // The display format is date, a space, then time, used only when both settings are
                // non-null. For example, DateFormat dd-MM-yyyy and TimeFormat HH:mm give
                // "dd-MM-yyyy HH:mm". If either is null, the fixed default pattern is used.
                if (userSettingsBean.get("DateFormat") != null &&
                    userSettingsBean.get("TimeFormat") !=
                    null)
                    dateTimeDisplayFormat =
                            userSettingsBean.get("DateFormat") +
                            " " +
                            userSettingsBean.get("TimeFormat");
                else
                    dateTimeDisplayFormat = "M/d/yyyy h:mm a";
            } catch (Exception ex) {
                // Any error while reading settings clears the user name and falls back to the
                // default pattern. The null user name is later passed unchanged to
                // ReportSnapshotLoader.
                userName = null;
                dateTimeDisplayFormat = "M/d/yyyy h:mm a";
            }
            setIndex(0);
            // Offline, nothing is loaded at construction. The argument matters only on analytics
            // pages, where any value other than SEARCH_RESULTS loads just the favourites and most
            // recent lists.
            if (!isOffline()) {
                loadReportLists("FAVOURITE_REPORTS");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the "objects" entry through TabletDataControl's get method and stores it as the
     * context parent object. The row is stored as a PersistenceObject or as a map built from its
     * JSON form. Any exception, including a null row returned by the data control, stores null
     * instead.
     */
    @Override
    public void storeParentObjectRow(String pParentName) {
        try {
           // The three lists are matched by position, describing one parameter named key with
           // value "objects" and type Object.
           List paramNames = Arrays.asList("key");
           List paramValues = Arrays.asList("objects");
           List paramTypes = Arrays.asList(Object.class);
           ConcreteJavaMapObject row =
               (ConcreteJavaMapObject)AdfmfJavaUtilities.invokeDataControlMethod("TabletDataControl", null,
                                                           "get",
                                                            paramNames, paramValues, paramTypes);
           // The class name is compared exactly, so only an instance of PersistenceObject itself
           // is stored directly. Any other instance type, including a subclass, or a null instance
           // goes through the JSON branch.
           if (row.getInstance() != null && row.getInstance().getClass().getName().equals("oracle.apps.mobile.persistence.PersistenceObject")) {
              PersistenceObject rowPO = (PersistenceObject)row.getInstance();
              setContextParentObjectPO(rowPO);
           } else {
              JSONObject json = (JSONObject)row.toJSON();
              // AnalyticsUtil turns the JSON object into a String-to-Object map, so the parent
              // context can hold either form.
              Map<String,Object> jsonMap = AnalyticsUtil.mapFromJsonObject(json);
              setContextParentObjectPO(jsonMap);
           }
        } catch (Exception ex) {
           setContextParentObjectPO(null);
        }
    }




    /**
     * Chooses what to load from the active page context id. Analytics pages load favourites and
     * most recent reports, and also rerun the last search when SEARCH_RESULTS is requested. Record
     * tab pages load favourites and the contextual list for the parent object. Any other context
     * id loads nothing. Exceptions are printed and not rethrown.
     */
    @Override
    public void loadReportLists(String defaultEntityName) {
        String activeContextId = AdfmfJavaUtilities.getActiveContextId();
        if ("AnalyticsMasterPageDef".equals(activeContextId) ||
            "ReportViewPageDef".equals(activeContextId) ||
            "AnalyticsTabMasterPageDef".equals(activeContextId)) {
            try {
                // Both branches set the entity name to the argument and load the same two lists.
                // Only the search branch adds a third load, of search results.
                if (!"SEARCH_RESULTS".equals(defaultEntityName)) {
                    setEntityName(defaultEntityName);
                    new LoadReportListSupport(this).loadReportList("FAVOURITE_REPORTS",
                                                                   false, true,
                                                                   null);
                    new LoadReportListSupport(this).loadReportList("MOST_RECENT_REPORTS",
                                                                   false, false,
                                                                   null);

                } else {
                    setEntityName(defaultEntityName);
                    new LoadReportListSupport(this).loadReportList("FAVOURITE_REPORTS",
                                                                   false, true,
                                                                   null);
                    new LoadReportListSupport(this).loadReportList("MOST_RECENT_REPORTS",
                                                                   false, false,
                                                                   null);
                    //load search reports if last entity name is search results
                    String keyword =
                        (String)AdfmfJavaUtilities.getELValue("#{applicationScope.searchKeyword}");
                    //set a map with keyword for search results
                    Map<String, String> params = new HashMap<String, String>();
                    // The keyword is the one stored in applicationScope by doSearchTablet. If none
                    // was stored, the map carries a null keyword to the search load.
                    params.put("keyword", keyword);
                    //load the search reports from service
                    new LoadReportListSupport(this).loadReportList("SEARCH_RESULTS",
                                                                   false,
                                                                   true,
                                                                   params);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } 
        else if ("OrganizationTabMasterPageDef".equals(activeContextId) || 
                 "OpportunityTabMasterPageDef".equals(activeContextId) || 
                 "PersonTabMasterPageDef".equals(activeContextId) || 
                 "LeadTabMasterPageDef".equals(activeContextId) || 
                 "PartnerProfileTabMasterPageDef".equals(activeContextId) ||
                 "DealTabMasterPageDef".equals(activeContextId) ||
                 "ContextualAnalyticsMasterPageDef".equals(activeContextId)) {
            try {
                // Record tab pages always use the CONTEXTUAL_REPORTS entity, whatever the
                // argument.
                setEntityName("CONTEXTUAL_REPORTS");
                /*Always load favourite reports as it is needed to invoke the contextual
                  report refresh method when context value (person,oppty,etc) is changed*/
                new LoadReportListSupport(this).loadReportList("FAVOURITE_REPORTS", false,
                                                                true, null);

                // The analytics-specific parent object name wins. pageFlowScope.parentObject is
                // used only when that name is null or empty.
                String parentObjectName =
                    (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.analyticsParentObject}");

                if (parentObjectName==null || parentObjectName.isEmpty())
                        parentObjectName = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentObject}");

                // The parent row is stored first, then the contextual list is built from
                // configuration for the parent name. Completion is signalled last, so the
                // contextual collection size and the analyticsReports refresh see the new list.
                storeParentObjectRow(parentObjectName);
                loadReportListFromAnalyticsConfiguration(parentObjectName);
                loadingReportListCompleted("CONTEXTUAL_REPORTS");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }  

    /**
     * Reloads only the list whose entity name is bound on the page. For MOST_RECENT_REPORTS it
     * also sets pageFlowScope.isRecentReport. loadingReportListCompleted reads that flag to select
     * and show the first recent report, then clears it. Exceptions are printed.
     */
    @Override
    public void refreshListsTablet() {
        String entityName =
            (String)AdfmfJavaUtilities.getELValue("#{bindings.entityName.inputValue}");
        try {
            new LoadReportListSupport(this).loadReportList(entityName, false,
                                                           true, null);

            if (entityName.equals("MOST_RECENT_REPORTS"))

                AdfmfJavaUtilities.setELValue("#{pageFlowScope.isRecentReport}",
                                              true);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null or empty keyword leaves search mode. The previous entity name is restored and
     * cleared, then bound actions select the first row, sync the selection and load its snapshot.
     * Without a previous entity it falls back to favourites. A non-empty keyword switches to
     * SEARCH_RESULTS and starts a search load. Both exception branches report through
     * errorCallback under SEARCH_RESULTS.
     */
    @Override
    public void doSearchTablet(final String keyword) {
        try {
            if (keyword == null || keyword.isEmpty()) {
                setSearchResultsDisplayed(false);
                //entity name should be set to whatever the last entity name was.
                if (getPreviousEntityName() != null) {
                    setEntityName(getPreviousEntityName());
                    setPreviousEntityName(null); 
                    // Reading these method expressions through getELValue runs the bound actions.
                    // The order is: make the first row current, sync the selection from
                    // pageFlowScope.key, then load that key's snapshot.
                    AdfmfJavaUtilities.getELValue("#{bindings.setFirstRowAsCurrent.execute}");
                    AdfmfJavaUtilities.getELValue("#{bindings.handleSelectedItem.execute}");
                    AdfmfJavaUtilities.getELValue("#{bindings.loadReportViewSnapshotTabletNoParams.execute}");                
                    return;
                } else {
                    setEntityName("FAVOURITE_REPORTS");
                }
                return;
            } else {
            //display search results
                new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (!"SEARCH_RESULTS".equals(getEntityName())) {
                                setPreviousEntityName(getEntityName());
                                //very first time search was initiated
                                setEntityName("SEARCH_RESULTS");
                            }
                             // Clearing the completed flag keeps loadReportListsTablet from
                             // selecting results of an earlier search. The flush pushes the
                             // changed values to the UI.
                             setSearchResultsLoadCompleted(false);
                             AdfmfJavaUtilities.flushDataChangeEvent();
                        }
                 }).start();
               Map<String, String> params = new HashMap<String, String>();
               params.put("keyword", keyword);
               // Stored so that loadReportLists can rerun the same search when an analytics page
               // reloads with SEARCH_RESULTS.
               AdfmfJavaUtilities.setELValue("#{applicationScope.searchKeyword}",
                                             keyword);
               new LoadReportListSupport(this).loadReportList("SEARCH_RESULTS",
                                                           false,
                                                           true, params); 
            }
        } catch (AdfException ex) {
            errorCallback("SEARCH_RESULTS", ex);
        } catch (Exception ex) {
            errorCallback("SEARCH_RESULTS", ex);
        }
    }

    /**
     * Linear scan returning the first report whose path equals catalogPath. It returns null for a
     * null list, a null catalogPath or no match. Null entries and reports with a null path are
     * skipped.
     */
    private AnalyticsReport findReportByPath(List<AnalyticsReport> reportList, String catalogPath) {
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
    /**
     * Unmarks the favourite given by a row key of the current reports map and drops it from the
     * favourites caches. From another list, only the caches and count change. From the favourites
     * list, it also refreshes three providers, reselects the bound current row if the removed one
     * was selected, and rewrites the favourites first and last row keys. AdfException goes to
     * errorCallback with an empty name, OfflineException with the entity name; other errors are
     * printed.
     */
    @Override
    public void removeFavouriteTablet(String rowKey) {
        try {
            if (rowKey != null) {
                AnalyticsReport reportObj =
                    (AnalyticsReport)getAnalyticsReportsMap().get(rowKey);

                if (reportObj != null) {
                    String catalogPath = reportObj.getReportPath();
                    // The service is called only outside demo mode, and before the local flag is
                    // changed. If the call throws, the flag and caches stay as they were.
                    if (!isDemoMode())
                        AnalyticsSoapServiceClient.removeFavourite(catalogPath);
                    reportObj.setFavouriteFlag(false);

                    if (!"FAVOURITE_REPORTS".equals(getEntityName())) {
                        //remove from the favourites list cache.
                        AnalyticsReport reportObjFromFavouriteList = findReportByPath(reportListsCache.get("FAVOURITE_REPORTS"), catalogPath); 
                        if (reportObjFromFavouriteList != null) {
                            reportListsCache.get("FAVOURITE_REPORTS").remove(reportObjFromFavouriteList);                                
                            reportMapsCache.get("FAVOURITE_REPORTS").remove(reportObjFromFavouriteList.getKey());
                            // The count is taken after removal, so 5 favourites become 4.
                            setFavouriteReportsCollectionSize(reportListsCache.get("FAVOURITE_REPORTS").size());
                        }
                    }
                    else {
                        AnalyticsReport reportObjFromFavouriteList = findReportByPath(reportListsCache.get("FAVOURITE_REPORTS"), catalogPath); 
                        // The selection is read before the caches change, and only the first
                        // selected key is compared with the removed row key.
                        Object[] selectedRows = (Object[])((Object[])AdfmfJavaUtilities.getELValue("#{bindings.analyticsReports.collectionModel.selectedRow}"));
                        Boolean isCurrent = Boolean.FALSE;
                        if (selectedRows != null && selectedRows.length > 0) {
                            String selectedRow = (String)selectedRows[0];   
                            if (rowKey.equals(selectedRow)) {
                                isCurrent = Boolean.TRUE;
                            }                                  
                        }
                        //remove from favourites cache.                     
                         reportListsCache.get("FAVOURITE_REPORTS").remove(reportObjFromFavouriteList);
                         reportMapsCache.get("FAVOURITE_REPORTS").remove(reportObjFromFavouriteList.getKey());
                         setFavouriteReportsCollectionSize(reportListsCache.get("FAVOURITE_REPORTS").size());                        
                        //also remove from ui (from most recent list and search results list, if item is present)
                        providerChangeSupport.fireProviderRefresh("analyticsReports");
                        providerChangeSupport.fireProviderRefresh("FAVOURITE_REPORTS");                          
                        providerChangeSupport.fireProviderRefresh("MOST_RECENT_REPORTS");
                        // When the removed report was the selected one, the key now held by the
                        // key binding becomes pageFlowScope.key. That row is then marked selected
                        // and its snapshot loaded. A null key leaves the selection unchanged.
                        if (isCurrent) {
                            String key = (String)AdfmfJavaUtilities.getELValue("#{bindings.key.inputValue}");
                            if (key != null) {
                                AdfmfJavaUtilities.setELValue("#{pageFlowScope.key}", key);
                                handleSelectedItem();
                                loadReportViewSnapshotTabletNoParams();
                            }
                        }                        
                        // First and last keys are rewritten only while favourites remain. With the
                        // list emptied, the previous pageFlowScope values stay.
                        List<AnalyticsReport> favouriteReportsList =
                            reportListsCache.get("FAVOURITE_REPORTS");            
                        if (favouriteReportsList != null &&
                            favouriteReportsList.size() > 0) {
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
     * Finishes a loaded list by entity name and ends with one data change flush for every name.
     * Favourites, most recent, search results, contextual reports and single report information
     * each have their own branch. Any other name only flushes.
     */
    @Override
    public void loadingReportListCompleted(String entityName) {
        if ("FAVOURITE_REPORTS".equals(entityName)) {
            List<AnalyticsReport> favouriteReportsList =
                reportListsCache.get("FAVOURITE_REPORTS");
            
            // Every cached favourite is flagged here. The first and last row keys go to
            // pageFlowScope for navigation: keys A, B, C give first A and last C, and a single
            // report gives the same key for both.
            if (favouriteReportsList != null) {
                //at this point, make all the favourites flags to true
                for (AnalyticsReport report : favouriteReportsList) {
                    report.setFavouriteFlag(true);
                }
                if (favouriteReportsList.size() >= 1) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.favFirstItemRowKey}",
                                                  favouriteReportsList.get(0).getKey());
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.favLastItemRowKey}",
                                                  favouriteReportsList.get(favouriteReportsList.size() -
                                                                  1).getKey());
                }
            }
            // The completed flag must be set before loadReportListsTablet runs below, because that
            // method selects nothing until the flag is true.
            setFavouriteReportsLoadCompleted(true);

            setFavouriteReportsCollectionSize(favouriteReportsList.size());
            //set the favourite flags on the contextual reports as well

            List<AnalyticsReport> contextualReportsList =
                reportListsCache.get("CONTEXTUAL_REPORTS");
            // Each contextual report whose path equals any favourite's path gets the favourite
            // flag. Flags already true are never cleared here, so a contextual report that stopped
            // being a favourite keeps its flag until its list is rebuilt.
            if (contextualReportsList != null) {
                for (AnalyticsReport contextualReport : contextualReportsList) {
                    for (AnalyticsReport favouriteReport : favouriteReportsList) {
                        if (contextualReport.getReportPath() != null &&
                           contextualReport.getReportPath().equals(favouriteReport.getReportPath()))
                        contextualReport.setFavouriteFlag(true);
                    }
                }
            }


            // UI work happens only when favourites are the entity on screen. The report view page
            // refreshes the resolved entity's provider; other pages refresh analyticsReports. The
            // first row is then made current and the first favourite shown. After a return from
            // report detail, the report at the saved catalog path is selected instead, and the
            // back-navigation flag is cleared.
            if (getEntityName().equals(entityName)) {
                String activeContextId =
                    AdfmfJavaUtilities.getActiveContextId();
                if ("ReportViewPageDef".equals(activeContextId))
                    providerChangeSupport.fireProviderRefresh(entityResolver(entityName));
                else
                    providerChangeSupport.fireProviderRefresh("analyticsReports");
                //check for navigation and autoselect the right row.
                
                Boolean isBackNavigation =  (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.isReportDetailBackNavigationRefresh}");
                String  catalogPath =  (String)AdfmfJavaUtilities.getELValue("#{applicationScope.analyticsSelectedRow}");
                setCurrentRowKeyFromIndex(0);
                loadReportListsTablet("FAVOURITE_REPORTS");

                if (Boolean.TRUE.equals(isBackNavigation) && (catalogPath != null)) {
                       handleSelectedItemWithKey(catalogPath);
                       AdfmfJavaUtilities.setELValue("#{applicationScope.isReportDetailBackNavigationRefresh}",false); 
                }
            } else if (getEntityName().equals("CONTEXTUAL_REPORTS")) {
                //refresh from context cloud tab
                providerChangeSupport.fireProviderRefresh("analyticsReports");
                setCurrentRowKeyFromIndex(0);
            }
        } else if ("MOST_RECENT_REPORTS".equals(entityName)) {
            // Most recent reports get the same first and last key handling under the rec keys. No
            // favourite flags are set for this list.
            List<AnalyticsReport> mostRecentReportsList =
                reportListsCache.get("MOST_RECENT_REPORTS");
            if (mostRecentReportsList != null) {
                   if (mostRecentReportsList.size() >= 1) {
                       AdfmfJavaUtilities.setELValue("#{pageFlowScope.recFirstItemRowKey}",
                                                     mostRecentReportsList.get(0).getKey());
                       AdfmfJavaUtilities.setELValue("#{pageFlowScope.recLastItemRowKey}",
                                                     mostRecentReportsList.get(mostRecentReportsList.size() -
                                                                     1).getKey());
                }
            }
            setMostRecentReportsLoadCompleted(true);

            setMostRecentReportsCollectionSize(mostRecentReportsList.size());

            // The UI is updated only when most recent reports are the entity on screen. The
            // provider choice follows the same rule as for favourites.
            if (getEntityName().equals(entityName)) {
                    String activeContextId =
                        AdfmfJavaUtilities.getActiveContextId();
                    if ("ReportViewPageDef".equals(activeContextId))
                        providerChangeSupport.fireProviderRefresh(entityResolver(entityName));
                    else
                        providerChangeSupport.fireProviderRefresh("analyticsReports");
                //most recent reports
                setCurrentRowKeyFromIndex(0);
                //check for navigation and autoselect the right row.

                Boolean isBackNavigation =  (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.isReportDetailBackNavigationRefresh}");
                String  catalogPath =  (String)AdfmfJavaUtilities.getELValue("#{applicationScope.analyticsSelectedRow}");
        
                if (Boolean.TRUE.equals(isBackNavigation) && (catalogPath != null)) {
                        handleSelectedItemWithKey(catalogPath);
                        AdfmfJavaUtilities.setELValue("#{applicationScope.isReportDetailBackNavigationRefresh}",
                                              false);
                }
                // isRecentReport is set by refreshListsTablet. Only then is the first recent
                // report selected and shown, and the flag is reset so later completions skip this
                // step. Because back-navigation selection runs first, the first recent report ends
                // up selected when both apply.
                Boolean isRecentReport =
                    (Boolean)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isRecentReport}");
                if (Boolean.TRUE.equals(isRecentReport)) {
                    //load again if the current displayed tab is most recents reports tab.
                    loadReportListsTablet("MOST_RECENT_REPORTS");
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.isRecentReport}",
                                                  false);
                }
            }
        } else if ("SEARCH_RESULTS".equals(entityName)) {
             // When both lists exist, search results get favourite flags by path match and are
             // sorted by report name in ascending order.
             List<AnalyticsReport> searchResultsList =
                 reportListsCache.get("SEARCH_RESULTS");  
              List<AnalyticsReport> favouriteReportsList =
                                  reportListsCache.get("FAVOURITE_REPORTS");            
             if (favouriteReportsList != null && searchResultsList != null) {
               //set the favourite flags on the search results as well
               for (AnalyticsReport searchResult : searchResultsList) {
                                        for (AnalyticsReport favouriteReport : favouriteReportsList) {                                            
                                            if (searchResult.getReportPath() != null && searchResult.getReportPath().equals(favouriteReport.getReportPath())) {
                                                searchResult.setFavouriteFlag(true);
                                            }
                                        }
                                    }

                                    // The sort works in place on the cached list, so later reads
                                    // of SEARCH_RESULTS from reportListsCache see the sorted
                                    // order. First and last keys below are taken after sorting.
                                    Collections.sort(searchResultsList, new AnalyticsReportNameAscComparator());
                                }

             // Unlike the favourites and most recent branches, this refresh and first-row
             // selection run without checking which entity is on screen.
             setSearchResultsLoadCompleted(true);

             setSearchResultsCollectionSize(searchResultsList.size());
             //refresh the master list
             providerChangeSupport.fireProviderRefresh("analyticsReports");
             // loadReportListsTablet runs before the first and last keys are written. An empty
             // result selects nothing and leaves the previous search keys in place.
             if (searchResultsList != null) {
                 //load the first report
                 loadReportListsTablet("SEARCH_RESULTS");
                 if (!searchResultsList.isEmpty()) {
                     AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchFirstItemRowKey}",
                                                   searchResultsList.get(0).getKey());
                     AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchLastItemRowKey}",
                                                   searchResultsList.get(searchResultsList.size() -
                                                                   1).getKey());
                 }

                 Boolean isBackNavigation =  (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.isReportDetailBackNavigationRefresh}");
                 String  catalogPath =  (String)AdfmfJavaUtilities.getELValue("#{applicationScope.analyticsSelectedRow}");

                 if (Boolean.TRUE.equals(isBackNavigation) && (catalogPath != null)) {
                       handleSelectedItemWithKey(catalogPath);
                       AdfmfJavaUtilities.setELValue("#{applicationScope.isReportDetailBackNavigationRefresh}",false);
                 }
              }
            } else if ("CONTEXTUAL_REPORTS".equals(entityName)) {
               List<AnalyticsReport> contextualReportsList =
                   reportListsCache.get("CONTEXTUAL_REPORTS");
                setContextualReportsCollectionSize(contextualReportsList.size());
                providerChangeSupport.fireProviderRefresh("analyticsReports");
            } else if ("SINGLE_REPORT_INFORMATION".equals(entityName)) {
                List<AnalyticsReport> singleReportList =
                    reportListsCache.get("SINGLE_REPORT_INFORMATION");
                if (singleReportList.size() > 0) {
                    AnalyticsReport reportObject = singleReportList.get(0);                   
                    String rowKey =
                        (String)AdfmfJavaUtilities.getELValue("#{bindings.key.inputValue}");
                    if (rowKey != null && reportObject != null) {
                        for (AnalyticsReport analyticsReport : getAnalyticsReports()) {
                            if (rowKey.equals(analyticsReport.getKey())) {
                                analyticsReport.copyMetadataFieldsFrom(reportObject); 
                                analyticsReport.setReportInformationLoaded(true);
                            }
                        }
                    }
                }
            }
        // One flush pushes every value change made in the chosen branch to the UI.
        AdfmfJavaUtilities.flushDataChangeEvent();
    }

    /**
     * Copies a report's fields into AnalyticsBean and scope values for the detail view. A null
     * report changes nothing. The catalog path saved as analyticsSelectedRow is what back
     * navigation later passes to handleSelectedItemWithKey, and isSubtab is cleared here.
     */
    @Override
    public void setParametersDetailReportTablet(AnalyticsReport report) {
            if (report != null) {
                AdfmfJavaUtilities.setELValue("#{AnalyticsBean.parentId}",
                                              "#{null}");
                AdfmfJavaUtilities.setELValue("#{AnalyticsBean.parentObject}",
                                              "Analytics");
                AdfmfJavaUtilities.setELValue("#{applicationScope.analyticsReportURL}",
                                              report.getReportUrl());
                AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewReportKey}",
                                              report.getKey());
                AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewReportName}",
                                              report.getReportName());
                // The detail entity name comes from the page binding, not from the report, because
                // reports do not carry the list they were shown in.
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
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.key}",
                                              report.getKey());
                AdfmfJavaUtilities.setELValue("#{applicationScope.analyticsSelectedRow}",
                                              report.getReportPath());
                AdfmfJavaUtilities.setELValue("#{applicationScope.isSubtab}", 
                                              false);
                

            }
        }
    
    /*
     * Selects the first report of the given list, once that list is loaded,
     * and loads its snapshot.
     */
  @Override
  public void loadReportListsTablet(String entityName) {
      // Only favourites, most recent and search results have a completed flag. Any other entity,
      // including CONTEXTUAL_REPORTS, stays false and nothing is selected.
      Boolean reportsLoadedCompleted = Boolean.FALSE;
      if ("FAVOURITE_REPORTS".equals(entityName))
          reportsLoadedCompleted = isFavouriteReportsLoadCompleted();
      else if ("MOST_RECENT_REPORTS".equals(entityName))
          reportsLoadedCompleted = isMostRecentReportsLoadCompleted();
      else if ("SEARCH_RESULTS".equals(entityName))
          reportsLoadedCompleted = isSearchResultsLoadCompleted();
      if (reportsLoadedCompleted) {            
          // A missing or empty list leaves the current selection and snapshot untouched.
          List<AnalyticsReport> reportsList =
              reportListsCache.get(entityName);
          if (reportsList != null && !reportsList.isEmpty()) {
              AnalyticsReport report = reportsList.get(0);
              if (report != null) {                                  
                  // Sets the same detail values as setParametersDetailReportTablet, except that
                  // the URL goes to viewScope and the entity name is the argument, not the page
                  // binding.
                  AdfmfJavaUtilities.setELValue("#{AnalyticsBean.parentId}",
                                                "#{null}");
                  AdfmfJavaUtilities.setELValue("#{AnalyticsBean.parentObject}",
                                                "Analytics");
                  AdfmfJavaUtilities.setELValue("#{viewScope.analyticsReportURL}",
                                                report.getReportUrl());
                  AdfmfJavaUtilities.setELValue("#{AnalyticsBean.detailViewReportKey}",
                                                report.getKey());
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
                  // Both itemKey and key receive the report key before the current-row action
                  // runs. The snapshot load and handleSelectedItem then work on that same key.
                  AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", 
                                                              report.getKey());
                  AdfmfJavaUtilities.setELValue("#{pageFlowScope.key}",
                                                report.getKey());
                  AdfmfJavaUtilities.getELValue("#{bindings.setCurrentRowWithKey.execute}");
                  loadReportViewSnapshotTablet(report.getKey());  
                  handleSelectedItem();
              }
      }
    }
  }
    
    /**
     * Sent as the User-Agent header on every getPageContent request.
     */
    private final String IOS_USER_AGENT = "Mozilla/5.0 (iPhone; CPU iPhone OS 6_1_4 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10B350 Safari/8536.25";

    
    /**
     * Fetches a page with a GET through the REST adapter. It uses the SSO connection name when SSO
     * is enabled and makes no retries. The response body goes into
     * viewScope.analyticsReportContent before the status is checked. A non-2xx status is then
     * raised as an IOException carrying the body. All errors are logged at SEVERE and not
     * rethrown.
     */
    public void getPageContent(String urlPath) {
        byte[] readBuffer = new byte[204800];
        String response = null;
        RestServiceAdapter restServiceAdapter =
            RestServiceAdapterFactory.newFactory().createRestServiceAdapter();

        restServiceAdapter.clearRequestProperties();
        restServiceAdapter.setRequestMethod("GET");
        restServiceAdapter.setConnectionName(Utility.getSupportedConnectionName(Utility.isSSOEnabled()? "BIAnalyticsSSO" : "BIAnalytics"));
        restServiceAdapter.setRetryLimit(0);
        restServiceAdapter.addRequestProperty("Content-Type",
                                              "application/x-www-form-urlencoded");
        restServiceAdapter.addRequestProperty("Accept", "*/*");
        restServiceAdapter.addRequestProperty("Accept-Encoding", "gzip,deflate,sdch");  
        restServiceAdapter.addRequestProperty("User-Agent",  
                                              IOS_USER_AGENT);
        restServiceAdapter.setRequestURI(urlPath);
        try {
            readBuffer = restServiceAdapter.sendReceive("");
            // The byte array is decoded with the platform default charset.
            response = new String(readBuffer);
            int responseCode = restServiceAdapter.getResponseStatus();  
            AdfmfJavaUtilities.setELValue("#{viewScope.analyticsReportContent}",
                                          response);
            // Integer division groups statuses by hundreds: 204 gives 2 and passes, while 404
            // gives 4 and is raised as an error.
            if (responseCode / 100 != 2) {
                throw new IOException(response);
            }
        } catch (Exception e) {
            SalesCloudLogger.log(Level.SEVERE, AnalyticsSoapServiceClient.class,
                                 "getPageContent",
                                 e.getClass().getName() + ":" + e.getMessage());
        }

    }
    
    public void loadPreviousSelection() {

    }
    
    /**
     * For a row key found in the current reports map, puts that report's name into
     * viewScope.analyticsReportContent and loads the row's snapshot. A null or unknown key does
     * nothing, and exceptions are printed.
     */
    @Override
    public void loadIFrameTablet(String rowKey) {
        try {
                if (rowKey != null) {                    
                    AnalyticsReport reportObj =
                        (AnalyticsReport)getAnalyticsReportsMap().get(rowKey);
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
     * Runs the list-specific previous action, then steps the analyticsReports iterator back one
     * row. If that gives a key, it makes it current, selects it and loads its snapshot. At the
     * first row, or with no bound key, only the first action runs.
     */
    @Override
    public void gotoPreviousReportTablet() {
        // miniEntityResolverTablet builds names such as favPreviousReport and favkey for
        // favourites, or PreviousReport and key for lists without a prefix.
        AdfmfJavaUtilities.getELValue("#{bindings." + miniEntityResolverTablet(getEntityName()) +  "PreviousReport.execute}");

        String currentReportKey = (String)AdfmfJavaUtilities.getELValue("#{bindings."+miniEntityResolverTablet(getEntityName()) + "key.inputValue}");

        if (currentReportKey != null) {
            AnalyticsReport report = (AnalyticsReport)getAnalyticsReportsMap().get(currentReportKey);
            Object[] selectedRows = (Object[])((Object[])AdfmfJavaUtilities.getELValue("#{bindings.analyticsReports.collectionModel.selectedRow}"));
            if (selectedRows != null && selectedRows.length > 0) {
                String prevRowKey = getPrevRowKey((String)selectedRows[0], "analyticsReports");

                if (logger.isLoggable(Level.INFO)) {
                    logger.info("selected Row " + selectedRows[0]);
                    logger.info("row class" + selectedRows[0].getClass().getName());
                    logger.info("prevRowKey ::: " + prevRowKey);
                }

                // Here pageFlowScope.key and the current row are set before the selected row is
                // written. gotoNextReportTablet writes the selected row first. Both end by loading
                // the new row's snapshot.
                if (prevRowKey != null) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.key}", prevRowKey);
                    MethodExpression invokeMethod =
                    AdfmfJavaUtilities.getMethodExpression("#{bindings.setCurrentRowWithKey.execute}", null,
                                                           new Class[0]);
                    invokeMethod.invoke(AdfmfJavaUtilities.getELContext(), null);

                    String[] selectedRowKeys = {prevRowKey};
                     AdfmfJavaUtilities.setELValue("#{bindings.analyticsReports.collectionModel.selectedRow}",
                                                      selectedRowKeys);
                     loadReportViewSnapshotTablet(prevRowKey);

                }

            }
        }

    }

    /**
     * Mirror of gotoPreviousReportTablet going forward. It runs the list-specific next action,
     * steps the analyticsReports iterator ahead one row, and selects, makes current and shows that
     * row. At the last row getNextRowKey returns null and nothing further changes.
     */
    @Override
    public void gotoNextReportTablet() {
        AdfmfJavaUtilities.getELValue("#{bindings." + miniEntityResolverTablet(getEntityName()) +  "NextReport.execute}"); 

        String currentReportKey = (String)AdfmfJavaUtilities.getELValue("#{bindings."+miniEntityResolverTablet(getEntityName()) + "key.inputValue}");
        
        if (currentReportKey != null) {
            AnalyticsReport report = (AnalyticsReport)getAnalyticsReportsMap().get(currentReportKey);            
            Object[] selectedRows = (Object[])((Object[])AdfmfJavaUtilities.getELValue("#{bindings.analyticsReports.collectionModel.selectedRow}"));
            if (selectedRows != null && selectedRows.length > 0) {
                String nextRowKey = getNextRowKey((String)selectedRows[0], "analyticsReports");
                if (logger.isLoggable(Level.INFO)) {
                        logger.info("selecte Row " + selectedRows[0]);
                        logger.info("row class" + selectedRows[0].getClass().getName());
                        logger.info("nextRowKey ::: " + nextRowKey);
                }

                // The new key is written to the selected row, to pageFlowScope.key and, through
                // setCurrentRowWithKey, to the current row, so all three agree before the snapshot
                // loads.
                if (nextRowKey != null) {                  
                    String[] selectedRowKeys = {nextRowKey};
                     AdfmfJavaUtilities.setELValue("#{bindings.analyticsReports.collectionModel.selectedRow}",
                                                      selectedRowKeys);  
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.key}", nextRowKey);
                    MethodExpression invokeMethod =
                    AdfmfJavaUtilities.getMethodExpression("#{bindings.setCurrentRowWithKey.execute}", null, new Class[0]);
                    invokeMethod.invoke(AdfmfJavaUtilities.getELContext(), null);                                                
                    loadReportViewSnapshotTablet(nextRowKey);                
                }
            }
        }
    }

    /**
     * Shows the snapshot for a key of the current reports map. isContentLoaded is cleared first
     * and set to true only when content is on hand: a cached snapshot, or non-empty demo content,
     * which is then cached on the report. Outside demo mode, an uncached snapshot is requested
     * from ReportSnapshotLoader with the user name and the current entity. An empty demo snapshot
     * leaves isContentLoaded false.
     */
    @Override
    public void loadReportViewSnapshotTablet(String currentReportKey) {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.isContentLoaded}",
                                           false);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.isDemoMode}", isDemoMode());
           if (currentReportKey != null) {
             AnalyticsReport report =
                              (AnalyticsReport)getAnalyticsReportsMap().get(currentReportKey);
             if (report != null) {
                    if (!report.isReportSnapshotHtmlLoaded()) {
                        if (isDemoMode()) {
                           String reportContent = loadDemoModeSnapshot(report.getReportName());
                           if (!"".equals(reportContent)) {
                               report.setReportSnapshotHtmlContent(reportContent);
                               report.setReportSnapshotHtmlLoaded(true);
                               AdfmfJavaUtilities.setELValue("#{pageFlowScope.iframeContent}",
                                                             reportContent);

                                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.isContentLoaded}",
                                                               true);

                               // The flush runs on a new thread that is not waited for, so this
                               // method returns before the UI sees the values set above.
                               new Thread(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           AdfmfJavaUtilities.flushDataChangeEvent();
                                                       }

                                       }).start();
                           }
                        } else {
                           reportSnapshotLoader.loadReportSnapshot(userName,
                                                                     getEntityName(),
                                                                     currentReportKey);
                        }
                    } else {
                        // A cached snapshot is reused without any load, so repeat visits to a
                        // report skip the loader.
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.iframeContent}",
                                                      report.getReportSnapshotHtmlContent());

                             AdfmfJavaUtilities.setELValue("#{pageFlowScope.isContentLoaded}",
                                                           true);
                             new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AdfmfJavaUtilities.flushDataChangeEvent();
                                                    }

                                    }).start();
                    }

              }


             //in demo mode, display images for snapshot
             if (isDemoMode() && report != null) {
                      AdfmfJavaUtilities.setELValue("#{pageFlowScope.imageSrc}",
                                                    report.getReportSnapshotHtmlContent());

             }
        
    }
    
 }

 /**
  * Same steps as loadReportViewSnapshotTablet, with the key read from pageFlowScope.key.
  * removeFavouriteTablet calls it after setting that key, and doSearchTablet runs it through a
  * parameterless binding.
  */
 @Override
 public void loadReportViewSnapshotTabletNoParams() {
     AdfmfJavaUtilities.setELValue("#{pageFlowScope.isContentLoaded}",
                                        false);
     AdfmfJavaUtilities.setELValue("#{pageFlowScope.isDemoMode}", isDemoMode());
     String currentReportKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.key}");

     if (currentReportKey != null) {
         AnalyticsReport report =
                          (AnalyticsReport)getAnalyticsReportsMap().get(currentReportKey);
         if (report != null) {
                 // Cached content is shown directly. Otherwise demo content is loaded and cached,
                 // or, outside demo mode, the loader is asked for the snapshot.
                 if (!report.isReportSnapshotHtmlLoaded()) {
                     if (isDemoMode()) {
                        String reportContent = loadDemoModeSnapshot(report.getReportName());
                        if (!"".equals(reportContent)) {
                            report.setReportSnapshotHtmlContent(reportContent);
                            report.setReportSnapshotHtmlLoaded(true);
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.iframeContent}",
                                                          reportContent);

                                 AdfmfJavaUtilities.setELValue("#{pageFlowScope.isContentLoaded}",
                                                            true);

                            // As in the keyed variant, the flush runs on a separate thread that is
                            // not joined.
                            new Thread(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      AdfmfJavaUtilities.flushDataChangeEvent();
                                                  }

                                 }).start();
                        }
                     } else {
                        reportSnapshotLoader.loadReportSnapshot(userName,
                                                                  getEntityName(),
                                                                  currentReportKey);
                     }
                 } else {
                     AdfmfJavaUtilities.setELValue("#{pageFlowScope.iframeContent}",
                                                   report.getReportSnapshotHtmlContent());

                          AdfmfJavaUtilities.setELValue("#{pageFlowScope.isContentLoaded}",
                                                        true);
                          new Thread(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     AdfmfJavaUtilities.flushDataChangeEvent();
                                                 }

                                 }).start();
                 }

           }


          //in demo mode, display images for snapshot
          if (isDemoMode() && report != null) {
                   // Demo mode also publishes the cached content as imageSrc for image display.
                   AdfmfJavaUtilities.setELValue("#{pageFlowScope.imageSrc}",
                                                 report.getReportSnapshotHtmlContent());

          }
     
 }

}       



    /**
     * Gives the prefix for list-specific binding names: fav, rec, or empty for any other entity,
     * including null.
     */
    @Override
    public String miniEntityResolverTablet(String entityName) {
      if ("FAVOURITE_REPORTS".equals(entityName))
        return "fav";
      else if ("MOST_RECENT_REPORTS".equals(entityName))
        return "rec";
      return "";
    }

    /**
     * Finds the report with the given catalog path in the list named by
     * applicationScope.reportDetailEntityName, not the current entity. It then sets
     * pageFlowScope.key, the selected row and the current row to that report's key and loads its
     * snapshot. No match, or a list missing from the cache, leaves everything unchanged.
     */
    @Override
    public void handleSelectedItemWithKey(String catalogPath) {
       String entityName = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.reportDetailEntityName}");
       AnalyticsReport reportObjFromFavouriteList = findReportByPath(reportListsCache.get(entityName), catalogPath);

       if (reportObjFromFavouriteList != null) {
           String rowKey = reportObjFromFavouriteList.getKey();
           AdfmfJavaUtilities.setELValue("#{pageFlowScope.key}", rowKey);
           String[] selectedRowKeys = {rowKey};                  
           AdfmfJavaUtilities.setELValue("#{bindings.analyticsReports.collectionModel.selectedRow}",
                                                    selectedRowKeys);
           AdfmfJavaUtilities.getELValue("#{bindings.setCurrentRowWithKey.execute}");
           loadReportViewSnapshotTablet(rowKey);
      }
 
    }

    /**
     * Makes pageFlowScope.key the single selected row of analyticsReports. It does not change the
     * iterator's current row and loads nothing.
     */
    @Override
    public void handleSelectedItem() {
        String rowKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.key}");
        String[] selectedRowKeys = {rowKey};                  
        AdfmfJavaUtilities.setELValue("#{bindings.analyticsReports.collectionModel.selectedRow}",selectedRowKeys);                
    }
    
    
    /**
     * Pushes the report for pageFlowScope.key into the detail view values. An unknown key gives
     * null, which setParametersDetailReportTablet ignores.
     */
    @Override
    public void propertyResolverTablet() {       
        String rowKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.key}");
        AnalyticsReport report =(AnalyticsReport)getAnalyticsReportsMap().get(rowKey);                       
        setParametersDetailReportTablet(report);    
    }

    /**
     * Works only when online. On record tab pages, loadReportLists rebuilds the contextual list
     * whatever the argument; afterwards the view is marked as a subtab.
     */
    @Override
    public void refreshContextualAnalyticsMaster() {
        if (!isOffline()) {
            loadReportLists("CONTEXTUAL_REPORTS");
       
        AdfmfJavaUtilities.setELValue("#{applicationScope.isSubtab}", true);
        }
       }

    /**
     * Advances the named list's iterator by one and returns the new current row key. It returns
     * null when either argument is null, the binding is missing or there is no next row. The step
     * starts from the iterator's current position, not from selectedRowKey, and the iterator stays
     * moved.
     */
    private String getNextRowKey(String selectedRowKey, String masterListBindingKey) {
            String rowKey = null;
            if (selectedRowKey != null) {
                if (masterListBindingKey != null) {
                    AmxIteratorBinding ib =
                        (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings." + masterListBindingKey +
                                                              "Iterator}");
                    if (ib != null) {
                        BasicIterator iterator = ib.getIterator();
                        iterator.getCurrentIndex();
                        if (logger.isLoggable(Level.INFO)) {
                            logger.info(" currnet Index" + iterator.getCurrentIndex());
                            logger.info("current row key ::: " + iterator.getCurrentRowKey());
                        }
                        if (iterator.hasNext()) {                           
                            iterator.next();
                            rowKey = (String)iterator.getCurrentRowKey();

                        }
                    }
                }
            }    
        return rowKey;
    }

    /**
     * Steps the named list's iterator back by one and returns the new current row key. It returns
     * null for a null argument, a missing binding or no previous row. As with getNextRowKey,
     * selectedRowKey is only checked for null, and the iterator is left on the new row.
     */
    private String getPrevRowKey(String selectedRowKey, String masterListBindingKey) {
                String rowKey = null;
                if (selectedRowKey != null) {
                    if (masterListBindingKey != null) {
                        AmxIteratorBinding ib =
                            (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings." + masterListBindingKey +
                                                                  "Iterator}");
                        if (ib != null) {
                            BasicIterator iterator = ib.getIterator();
                            iterator.getCurrentIndex();
                            if (logger.isLoggable(Level.INFO)) {
                                logger.info(" currnet Index" + iterator.getCurrentIndex());
                                logger.info("current row key ::: " + iterator.getCurrentRowKey());
                            }
                            if (iterator.hasPrevious()) {                           
                                iterator.previous();
                                rowKey = (String)iterator.getCurrentRowKey();

                            }
                        }
                    }
                }    
            return rowKey;
        } 
 
    /**
     * Scans the named list, starting at index 0, for the row whose PartyId equals
     * pageFlowScope.itemKey, and returns that row's key. It returns null when itemKey is null, the
     * binding is missing or no row matches. Each row is cast to PersistenceObject, and the
     * iterator stays at the match or at the end.
     */
    private String getRowKeyByItemKey(String masterListBindingKey) {
         String itemKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
         if (logger.isLoggable(Level.INFO)) {
            logger.info("Seleted itemKey ::: " + itemKey);
         }
 
         String selectedRowKey = null;
         if (itemKey != null) {
             if (itemKey != null) {
                 AmxIteratorBinding ib =
                     (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings." + masterListBindingKey +
                                                           "Iterator}");
                 if (ib != null) {
                     BasicIterator iterator = ib.getIterator();
                     if (logger.isLoggable(Level.INFO)) {
                          logger.info(" currnet Index" + iterator.getCurrentIndex());
                     }
                     iterator.getCurrentIndex();
                     // Resetting to index 0 makes the scan cover the list from its start, whatever
                     // row was current before.
                     iterator.setCurrentIndex(0);
                     while (iterator.hasNext()) {
                         PersistenceObject object =
                             (PersistenceObject)iterator.next();
                         if (itemKey.equals((String)object.get("PartyId"))) {
                             selectedRowKey = (String)iterator.getCurrentRowKey();                                                  
                             break;
                         }                         
                     } 
               }
             }
        }
        return selectedRowKey;
    }
}
