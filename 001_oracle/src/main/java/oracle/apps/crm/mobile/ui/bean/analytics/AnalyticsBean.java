/*
 * Drives the analytics report screens of a mobile app through EL expressions, page bindings and
 * container feature navigation, and manages four sliding windows: a report-detail header pinned at
 * the top, a bottom action menu, a bottom export menu and a tablet report list. Each window's id
 * and visibility flag are static, so every bean instance shares them; each window is created
 * lazily on its first show, sized per device OS, and hidden or destroyed through the same id.
 * Navigation into the report viewer stores the invoker feature, parent object and entity name in
 * EL scopes. The way back reads those values to choose a return target and to reload report lists
 * once. Exports download a file from the report server into a per-user cache folder and then open
 * it.
 */
package oracle.apps.crm.mobile.ui.bean.analytics;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.framework.FeatureContext;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.api.AdfmfSlidingWindowOptions;
import oracle.adfmf.framework.api.AdfmfSlidingWindowUtilities;
import oracle.adfmf.framework.api.MafExecutorService;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.ui.bean.helpers.SalesCloudLogger;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

public class AnalyticsBean {

    /**
     * Shared logger; most calls check isLoggable(Level.SEVERE) first and log at SEVERE, including
     * routine progress messages.
     */
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(AnalyticsBean.class);

    /**
     * Backs every setter below, so bound UI refreshes when a bean property changes.
     */
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Id returned by the sliding-window API for the top header; null means not created yet, or
     * destroyed, and triggers lazy creation on the next show.
     */
    public static String reportDetailHeaderSlidingWindowId;
    /**
     * Size string passed to the header window's options; it keeps the default "124" until
     * createReportDetailHeaderSlidingWindow computes a device-specific value.
     */
    public static String reportDetailHeaderActualSizeParam = "124";
    /**
     * Tracks whether the header was shown, so a hide call is only sent to a window that is up.
     */
    public static boolean reportDetailHeaderSlidingWindowVisible = false;

    /**
     * Computes the header height for the current device, stores it in
     * reportDetailHeaderActualSizeParam, then creates the header window for the demo or live
     * feature. On any exception the id is reset to null, so showReportDetailHeader skips the show
     * and retries creation next time.
     */
    public static void createReportDetailHeaderSlidingWindow() {
        try {
            DeviceManager deviceManager = DeviceManagerFactory.getDeviceManager();
            String deviceOs = deviceManager.getOs();
            float scaleFactor =
                (float)deviceManager.getScreenScaleFactor();
            float diagonalSize = (float)deviceManager.getScreenDiagonalSize();
            String actualSize = null;
            float slidingWindowSize;
                        // Tablets get a taller base height (180) than phones (124); this base
                        // feeds the per-OS adjustment below.
                        Boolean tabletEnabled =
                            (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.SettingsBean.tabletEnabled}");
                        if (Boolean.TRUE.equals(tabletEnabled)) {
                            slidingWindowSize = 180;
                        } else {
                            slidingWindowSize = 124;
                        }

            // Android multiplies by the screen scale factor and rounds, e.g. 124 × 2.0 gives
            // "248". iOS adds 20 and UWP adds 60 to the float base, giving "144.0" and "184.0" for
            // a phone. Any other OS falls back to "124".
            if ("Android".equals(deviceOs)) {
                float correctSizeFloat = scaleFactor * slidingWindowSize;
                actualSize = "" + Math.round(correctSizeFloat);
            } else if ("iOS".equals(deviceOs)) {
                 actualSize = "" + (slidingWindowSize+20);  
            } else if ("UWP".equals(deviceOs)) {  
                 actualSize = "" + (slidingWindowSize+60);
            } else {
                actualSize = "124";
                                }
            reportDetailHeaderActualSizeParam = actualSize;
                        String sliding_window_feature_name = "Demo_ZEH_ReportDetailViewTopBar";
            // Demo mode uses the Demo_ZEH_ feature name, otherwise the live feature; the initial
            // assignment is always overwritten by one of the two branches.
            if(Utility.isDemoMode()) {
                                sliding_window_feature_name = "Demo_ZEH_ReportDetailViewTopBar";
                                } else {
                                sliding_window_feature_name = "ReportDetailViewTopBar";
                                }
            reportDetailHeaderSlidingWindowId =
                    AdfmfSlidingWindowUtilities.create(sliding_window_feature_name);
        } catch (Exception ex) {
            ex.printStackTrace();
            reportDetailHeaderSlidingWindowId = null;
        }
    }

    /**
     * Action-event entry point that delegates to the static variant, so page buttons and other
     * Java code share one implementation.
     */
    public void showReportDetailHeader(ActionEvent actionEvent) {
        showReportDetailHeader();
    }

    /**
     * Does nothing while offline. Otherwise it creates the header window if needed and shows it
     * pinned to the top at the computed size. The visibility flag is only set after a successful
     * show.
     */
    public static void showReportDetailHeader() {
                if ( !Utility.isOffline() ) {
            // If creation fails, the id stays null and the guarded block below shows nothing.
            if (reportDetailHeaderSlidingWindowId == null)
                createReportDetailHeaderSlidingWindow();
            try {
                if (reportDetailHeaderSlidingWindowId != null) {
                    AdfmfSlidingWindowOptions options =
                        new AdfmfSlidingWindowOptions();
                    options.setDirection("top");
                    options.setStyle("pinned");
                    options.setSize(reportDetailHeaderActualSizeParam);
                    AdfmfSlidingWindowUtilities.show(reportDetailHeaderSlidingWindowId,
                                                     options);
                    reportDetailHeaderSlidingWindowVisible = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void hideReportDetailHeader(ActionEvent actionEvent) {
        hideReportDetailHeader();
                }

    /**
     * Hides the header only when it exists and is flagged visible, then clears the flag, so
     * repeated hides make no extra platform calls.
     */
    public static void hideReportDetailHeader() {
        try {
            if (reportDetailHeaderSlidingWindowId != null &&
                reportDetailHeaderSlidingWindowVisible) {
                AdfmfSlidingWindowUtilities.hide(reportDetailHeaderSlidingWindowId);
                reportDetailHeaderSlidingWindowVisible = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
                }
            }

    /**
     * Destroys the header window and resets both id and flag, so the next show builds a fresh
     * window and recomputes its size.
     */
    public static void destroyReportDetailHeaderSlidingWindow() {
        try {
            if (reportDetailHeaderSlidingWindowId == null)
                return;
            AdfmfSlidingWindowUtilities.destroy(reportDetailHeaderSlidingWindowId);
            reportDetailHeaderSlidingWindowId = null;
            reportDetailHeaderSlidingWindowVisible = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void searchListener(ValueChangeEvent valueChangeEvent) {
        Object result = AdfmfJavaUtilities.getELValue("#{bindings.doSearch.execute}");
    }

    public void searchListener(ActionEvent actionEvent) {
        Object result =
            AdfmfJavaUtilities.getELValue("#{bindings.doSearch.execute}");
    }

    /**
     * Demo-mode loader for a report's HTML snapshot, read from the classpath under
     * .adf/META-INF/testData/analytics. The file name comes from the report name in
     * applicationScope, which must be non-null because it is read before the try block. The method
     * returns the file text, or "" when the resource is missing or reading fails.
     */
    public static String getDemoReportContent() {
        String reportName =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.AnalyticsBean.detailViewReportName}");
        int length = reportName.length();
        char[] charArray = reportName.toCharArray();
        // Spaces become underscores, and apostrophes are removed on the next line; e.g. "Total
        // Business from the Account" maps to "Total_Business_from_the_Account".
        for (int i = 0; i < length; i++) {
            if (Character.isLowerCase(charArray[i])) {
                Character.toUpperCase(charArray[i]);
            } else if (charArray[i] == ' ') {
                charArray[i] = '_';
            }
        }
        String processedRepName = String.valueOf(charArray).replace("'", "");
                // Only this one report has a separate tablet snapshot; on tablets it becomes
                // "Total_Business_from_the_Account_Tab".
                if(null != processedRepName && processedRepName.equals("Total_Business_from_the_Account")) {
                  DeviceManagerFactory.getDeviceManager();
                    Boolean tabletEnabled =
                            (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.SettingsBean.tabletEnabled}");
                        if (Boolean.TRUE.equals(tabletEnabled)) {
                           processedRepName = processedRepName +"_" +"Tab";
                                }
                        }

        InputStream fis =
            Thread.currentThread().getContextClassLoader().getResourceAsStream(".adf/META-INF/testData/analytics/" +
                                                                               processedRepName +
                                                                               ".html");
        if (fis != null) {
            try {
                char[] buffer = new char[1024];
                StringBuilder response = new StringBuilder();
                Reader in = new InputStreamReader(fis, "UTF-8");
                int rsz;

                // Reads the UTF-8 stream in 1024-char chunks until read returns -1, appending only
                // the rsz characters actually filled.
                while (true) {
                    rsz = in.read(buffer, 0, buffer.length);
                    if (rsz < 0)
                        break;
                    response.append(buffer, 0, rsz);
                }

                return response.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("ERROR WHILE LOADING SNAPSHOT IN DEMO MODE FOR REPORT : " +
                              reportName);
            }
        }
        return "";

    }

    public void gotoAnalyticsReportViewer() {
        gotoAnalyticsReportViewer(null);
    }

    /**
     * Offline, it shows a localized alert through the container's offlineSettings JavaScript
     * function, and only when all three strings resolve. Online, it records navigation context in
     * EL scopes and then runs the gotoAnalyticsReportViewer binding. The context is read back
     * later by goBackToInvokerFeature.
     */
    public void gotoAnalyticsReportViewer(ActionEvent actionEvent) {
                if ( Utility.isOffline() ) {
                    // localization build support
                    HtmlResourceBundleBean htmlBundle =
                        new HtmlResourceBundleBean();
                    String[] bundleStrings = { "offlineErrorMessage", "offlineErrorHeader", "offlineErrorButtons" };
                    Map<String, String> translatedStrings =
                        htmlBundle.getTranslatedStrings(bundleStrings);

                    String message = translatedStrings.get("offlineErrorMessage");
                    String header = translatedStrings.get("offlineErrorHeader");
                    String buttons =
                        translatedStrings.get("offlineErrorButtons");
                    if (message != null && header != null && buttons != null) {
                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                  "offlineSettings",
                                                                                  new Object[] {
                                                                                  message,
                                                                                  header,
                                                                                  buttons });
                    }
                } else {
            // The chosen viewer feature name is exposed in viewScope so the page can refer to the
            // demo or live viewer.
            String reportViewer = "Demo_ZEH_AnalyticsReportViewer";
            if(!Utility.isDemoMode()) {
                reportViewer = "AnalyticsReportViewer";
            }
            AdfmfJavaUtilities.setELValue("#{viewScope.reportViewerFeature}", reportViewer);
            String currentEntityName =
                (String)AdfmfJavaUtilities.getELValue("#{bindings.entityName.inputValue}");
            String parentObject =
                (String)AdfmfJavaUtilities.getELValue("#{AnalyticsBean.parentObject}");
                        String currentFeatureId =
                            FeatureContext.getCurrentFeatureId();

                        // parentObject is only filled when blank, so an earlier value is kept;
                        // goBackToInvokerFeature falls back to it when no invoker id is stored.
                        if (parentObject == null ||
                            "".equals(parentObject.trim())) {
                            AdfmfJavaUtilities.setELValue("#{AnalyticsBean.parentObject}",
                                                          currentFeatureId);
                        }

                        // Remembers which feature opened the detail view, as the primary return
                        // target for goBackToInvokerFeature.
                        AdfmfJavaUtilities.setELValue("#{applicationScope.AnalyticsBean.detailViewInvokerFeatureId}",
                                                      currentFeatureId);
            AdfmfJavaUtilities.setELValue("#{applicationScope.reportDetailEntityName}",
                                          currentEntityName);
            // Clears the one-shot refresh flag on entry; other code can set it to true so the
            // return trip reloads report lists.
            AdfmfJavaUtilities.setELValue("#{applicationScope.isReportDetailBackNavigationRefresh}",
                                          false);
            AdfmfJavaUtilities.getELValue("#{bindings.gotoAnalyticsReportViewer.execute}");
        }
    }

    public void goBackToInvokerFeature(ActionEvent actionEvent) {
                //Hide Top Bar and Action Menu
                hideReportDetailHeader();
                hideReportDetailActionMenu();
                // Reads the instance field that the applicationScope EL expression set, then
                // clears it so a later call without a new invoker falls back to parentObject.
                String invokerFeatureId = detailViewInvokerFeatureId;
                detailViewInvokerFeatureId = "";
                if (invokerFeatureId == null ||
                    "".equals(invokerFeatureId.trim())) {
                    String parentObject =
                        (String)AdfmfJavaUtilities.getELValue("#{AnalyticsBean.parentObject}");
                    AdfmfContainerUtilities.gotoFeature(parentObject);
                } else if (invokerFeatureId.startsWith("oscm://")) {
                    String feature =
                        AdfmfJavaUtilities.getFeatureId();
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(feature,
                                                                              "browserNavigation",
                                                                              new Object[] {
                                                                              invokerFeatureId });                    
        } else {
                    AdfmfContainerUtilities.gotoFeature(invokerFeatureId);
                }
        // Destruction runs on the MAF executor after navigation is requested. The static id is
        // nulled before destroy is called, so a show that runs meanwhile creates a new window
        // instead of reusing the one being destroyed.
        MafExecutorService.submit(new Runnable() {
                    public void run() {
                        try {
                            String slidingwindowid =
                                reportDetailHeaderSlidingWindowId;
                            reportDetailHeaderSlidingWindowId = null;
                            AdfmfSlidingWindowUtilities.destroy(slidingwindowid);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                try {
                    Boolean isBackNavigation =
                        (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.isReportDetailBackNavigationRefresh}");
            String entityName =
                        (String)AdfmfJavaUtilities.getELValue("#{applicationScope.reportDetailEntityName}");
                    // The refresh flag is reset before its value is used, so the reload happens at
                    // most once per flag set, even if the reload throws.
                    AdfmfJavaUtilities.setELValue("#{applicationScope.isReportDetailBackNavigationRefresh}",
                                                  false);
                    // Reloads through the AnalyticsReports data control only in live mode, passing
                    // the entity name saved when the viewer was opened as defaultEntityName.
                    if (isBackNavigation != null && isBackNavigation &&
                        !Utility.isDemoMode()) {
                        AdfmfJavaUtilities.invokeDataControlMethod("AnalyticsReports",
                                                                   null,
                                                                   "loadReportLists",
                            Arrays.asList(new String[] { "defaultEntityName" }),
                            Arrays.asList(new String[] { entityName }),
                            Arrays.asList(new Class[] { String.class }));
                    }
                } catch (Exception ex) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.severe(ex.getClass().getName() + ": " +
                                      ex.getLocalizedMessage());
                    }
                }
            }

    /**
     * Shows the header before navigating, so it is already up when the viewer feature opens from
     * the report information screen.
     */
    public void gotoAnalyticsReportViewerFromReportInfo() {
        showReportDetailHeader();
        String viewerFeature = "Demo_ZEH_AnalyticsReportViewer";
        if(!Utility.isDemoMode()) {
          viewerFeature = "AnalyticsReportViewer";
        }
        AdfmfContainerUtilities.gotoFeature(viewerFeature);
    }

    /**
     * Phone entity picker: the binding update runs only for a non-null value that differs from the
     * old one. The order matters: store the entity, make the first row current, then reload the
     * report list for it.
     */
    public void analyticsEntityChangeListener(ValueChangeEvent valueChangeEvent) {
        String newEntity = (String)valueChangeEvent.getNewValue();
        String oldEntity = (String)valueChangeEvent.getOldValue();
        if (logger.isLoggable(Level.SEVERE)) {
            logger.severe("Changing selected entity - old=" + oldEntity + " new=" +
                          newEntity);
        }
        if (newEntity != null && !newEntity.equals(oldEntity)) {
            AdfmfJavaUtilities.setELValue("#{bindings.entityName.inputValue}",
                                          newEntity);
            AdfmfJavaUtilities.getELValue("#{bindings.setFirstRowAsCurrent.execute}");
            AdfmfJavaUtilities.getELValue("#{bindings.loadReportList.execute}");
        }
    }

    /**
     * Tablet variant: after selecting the first row it also runs handleSelectedItem, then loads
     * the snapshot view without parameters instead of a list.
     */
    public void analyticsEntityChangeListenerTablet(ValueChangeEvent valueChangeEvent) {
        String newEntity = (String)valueChangeEvent.getNewValue();
        String oldEntity = (String)valueChangeEvent.getOldValue();
        SalesCloudLogger.log(Level.SEVERE, AnalyticsBean.class, "analyticsEntityChangeListener", "Changing selected entity - old=" + oldEntity + " new=" +
                          newEntity);
        if (newEntity != null && !newEntity.equals(oldEntity)) {
            AdfmfJavaUtilities.setELValue("#{bindings.entityName.inputValue}",newEntity);
            AdfmfJavaUtilities.getELValue("#{bindings.setFirstRowAsCurrent.execute}");
            AdfmfJavaUtilities.getELValue("#{bindings.handleSelectedItem.execute}");
            AdfmfJavaUtilities.getELValue("#{bindings.loadReportViewSnapshotTabletNoParams.execute}");
        }
    }
            
    /**
     * Carousel variant: same guard and row reset, but it reloads the snapshot view binding.
     */
    public void analyticsEntityChangeListenerCarousalView(ValueChangeEvent valueChangeEvent) {
        String newEntity = (String)valueChangeEvent.getNewValue();
        String oldEntity = (String)valueChangeEvent.getOldValue();
        if (newEntity != null && !newEntity.equals(oldEntity)) {
            AdfmfJavaUtilities.setELValue("#{bindings.entityName.inputValue}",
                                          newEntity);
            AdfmfJavaUtilities.getELValue("#{bindings.setFirstRowAsCurrent.execute}");
            AdfmfJavaUtilities.getELValue("#{bindings.loadReportViewSnapshot.execute}");
        }
    }

    /**
     * Runs the tablet or phone property-resolver binding depending on the tabletEnabled
     * application setting.
     */
    public void callPropertyResolver(ActionEvent actionEvent) {
        Boolean tabletEnabled =
                            (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.SettingsBean.tabletEnabled}");
                        if (Boolean.TRUE.equals(tabletEnabled)) {
              AdfmfJavaUtilities.getELValue("#{bindings.propertyResolverTablet.execute}");
                        } else {
              AdfmfJavaUtilities.getELValue("#{bindings.propertyResolver.execute}");
            }

                }

    /**
     * Report detail state, bound through EL and read by export, action-menu sizing and back
     * navigation; each setter fires a change event so bound pages refresh.
     */
    private String detailViewInvokerFeatureId = null;
    private String detailViewReportKey;
    private String detailViewReportName;
    private String detailViewReportUrl;
    private String detailViewReportPath;
    private String detailViewDescription;
    private boolean detailViewFavouriteStatus;
    private String detailViewShareMessageContent;
    private String detailViewShareEmailContent;
    private String detailViewReportEntityName;
    /**
     * Compared against AnalyticsReport.ANALYSIS when sizing the action menu, to decide whether an
     * export entry is offered.
     */
    private Integer detailViewReportType;
    private String parentObject;
    private String parentId;

    public void setParentObject(String parentObject) {
        String oldParentObject = this.parentObject;
        this.parentObject = parentObject;
        propertyChangeSupport.firePropertyChange("parentObject",
                                                 oldParentObject, parentObject);
    }

    public String getParentObject() {
        return parentObject;
    }

    public void setParentId(String parentId) {
        String oldParentId = this.parentId;
        this.parentId = parentId;
        propertyChangeSupport.firePropertyChange("parentId", oldParentId,
                                                 parentId);
    }

    public String getParentId() {
        return parentId;
    }

    public void setDetailViewReportKey(String detailViewReportKey) {
        String oldDetailViewReportKey = this.detailViewReportKey;
        this.detailViewReportKey = detailViewReportKey;
        propertyChangeSupport.firePropertyChange("detailViewReportKey",
                                                 oldDetailViewReportKey,
                                                 detailViewReportKey);
    }

    public String getDetailViewReportKey() {
        return detailViewReportKey;
    }

    public void setDetailViewReportName(String detailViewReportName) {
        String oldDetailViewReportName = this.detailViewReportName;
        this.detailViewReportName = detailViewReportName;
        propertyChangeSupport.firePropertyChange("detailViewReportName",
                                                 oldDetailViewReportName,
                                                 detailViewReportName);
    }

    public String getDetailViewReportName() {
        return detailViewReportName;
    }

    public void setDetailViewReportUrl(String detailViewReportUrl) {
        String oldDetailViewReportUrl = this.detailViewReportUrl;
        this.detailViewReportUrl = detailViewReportUrl;
        propertyChangeSupport.firePropertyChange("detailViewReportUrl",
                                                 oldDetailViewReportUrl,
                                                 detailViewReportUrl);
    }

    public String getDetailViewReportUrl() {
        return detailViewReportUrl;
    }

    public void setDetailViewReportPath(String detailViewReportPath) {
        String oldDetailViewReportPath = this.detailViewReportPath;
        this.detailViewReportPath = detailViewReportPath;
        propertyChangeSupport.firePropertyChange("detailViewReportPath",
                                                 oldDetailViewReportPath,
                                                 detailViewReportPath);
    }

    public String getDetailViewReportPath() {
        return detailViewReportPath;
    }

    public void setDetailViewDescription(String detailViewDescription) {
        String oldDetailViewDescription = this.detailViewDescription;
        this.detailViewDescription = detailViewDescription;
        propertyChangeSupport.firePropertyChange("detailViewDescription",
                                                 oldDetailViewDescription,
                                                 detailViewDescription);
    }

    public String getDetailViewDescription() {
        return detailViewDescription;
    }

    public void setDetailViewFavouriteStatus(boolean detailViewFavouriteStatus) {
        boolean oldDetailViewFavouriteStatus = this.detailViewFavouriteStatus;
        this.detailViewFavouriteStatus = detailViewFavouriteStatus;
        propertyChangeSupport.firePropertyChange("detailViewFavouriteStatus",
                                                 oldDetailViewFavouriteStatus,
                                                 detailViewFavouriteStatus);
    }

    public boolean isDetailViewFavouriteStatus() {
        return detailViewFavouriteStatus;
    }

    public void setDetailViewShareMessageContent(String detailViewShareMessageContent) {
        String oldDetailViewShareMessageContent =
            this.detailViewShareMessageContent;
        this.detailViewShareMessageContent = detailViewShareMessageContent;
        propertyChangeSupport.firePropertyChange("detailViewShareMessageContent",
                                                 oldDetailViewShareMessageContent,
                                                 detailViewShareMessageContent);
    }

    public String getDetailViewShareMessageContent() {
        return detailViewShareMessageContent;
    }

    public void setDetailViewShareEmailContent(String detailViewShareEmailContent) {
        String oldDetailViewShareEmailContent =
            this.detailViewShareEmailContent;
        this.detailViewShareEmailContent = detailViewShareEmailContent;
        propertyChangeSupport.firePropertyChange("detailViewShareEmailContent",
                                                 oldDetailViewShareEmailContent,
                                                 detailViewShareEmailContent);
    }

    public String getDetailViewShareEmailContent() {
        return detailViewShareEmailContent;
    }


    public void setDetailViewInvokerFeatureId(String detailViewInvokerFeatureId) {
        String oldDetailViewInvokerFeatureId =
            this.detailViewInvokerFeatureId;
        this.detailViewInvokerFeatureId = detailViewInvokerFeatureId;
        propertyChangeSupport.firePropertyChange("detailViewInvokerFeatureId",
                                                 oldDetailViewInvokerFeatureId,
                                                 detailViewInvokerFeatureId);
    }

    public String getDetailViewInvokerFeatureId() {
        return detailViewInvokerFeatureId;
    }

    public void setDetailViewReportEntityName(String detailViewReportEntityName) {
        String oldDetailViewReportEntityName =
            this.detailViewReportEntityName;
        this.detailViewReportEntityName = detailViewReportEntityName;
        propertyChangeSupport.firePropertyChange("detailViewReportEntityName",
                                                 oldDetailViewReportEntityName,
                                                 detailViewReportEntityName);
    }

    public String getDetailViewReportEntityName() {
        return detailViewReportEntityName;
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
    }


    public void setDetailViewReportType(Integer detailViewReportType) {
        Integer oldDetailViewReportType = this.detailViewReportType;
        this.detailViewReportType = detailViewReportType;
        propertyChangeSupport.firePropertyChange("detailViewReportType",
                                                 oldDetailViewReportType,
                                                 detailViewReportType);
    }

    public Integer getDetailViewReportType() {
        return detailViewReportType;
    }

    /**
     * Id and visibility flag of the bottom action menu, shared by all instances like the header's.
     */
    public static String reportDetailActionMenuSlidingWindowId;
    public static boolean reportDetailActionMenuSlidingWindowVisible = false;

    /**
     * Creates the demo or live action-menu window; on failure the id is reset to null so the next
     * show retries.
     */
    public static void createReportDetailActionMenuSlidingWindow() {
        try {
                        String sliding_window_feature_name = "Demo_ZEH_ReportDetailActionMenu";
            if(Utility.isDemoMode()) {
                                sliding_window_feature_name = "Demo_ZEH_ReportDetailActionMenu";
                                } else {
                                sliding_window_feature_name = "ReportDetailActionMenu";
                                }
            reportDetailActionMenuSlidingWindowId =
                    AdfmfSlidingWindowUtilities.create(sliding_window_feature_name);
        } catch (Exception ex) {
            ex.printStackTrace();
            reportDetailActionMenuSlidingWindowId = null;
        }
    }

    public void showReportDetailActionMenu(ActionEvent actionEvent) {
        showReportDetailActionMenu();
    }

    /**
     * Instance method, unlike the other show methods, because it reads this bean's report type and
     * export privilege. It creates the menu if needed, sizes it, updates the export-item flag and
     * slides it up from the bottom.
     */
    public void showReportDetailActionMenu() {
        if (reportDetailActionMenuSlidingWindowId == null)
            createReportDetailActionMenuSlidingWindow();
        try {
            if (reportDetailActionMenuSlidingWindowId != null) {
                AdfmfSlidingWindowOptions options =
                    new AdfmfSlidingWindowOptions();
                options.setDirection("bottom");
                options.setAnimationStyle("slide_in");
                options.setStyle("overlaid");
                
                DeviceManager deviceManager = DeviceManagerFactory.getDeviceManager();
                String deviceOs = deviceManager.getOs();
                float scaleFactor =
                    (float)deviceManager.getScreenScaleFactor();
                float menuSize;
                // An analysis report in live mode with export privilege gets the taller 195 menu
                // and an enabled export item; all other cases get 152 with the item disabled.
                if (detailViewReportType == AnalyticsReport.ANALYSIS && !Utility.isDemoMode() && isHasExportPrivilege()) {
                    menuSize = 195;
                    setShowExportMenuItemEnabled(true);
                } else {
                    menuSize = 152;
                    setShowExportMenuItemEnabled(false);
                }
                String actualSize = null;
                // Android scales and rounds, e.g. 195 × 1.5 = 292.5, which rounds to "293". Other
                // platforms use the float value as text, e.g. "195.0".
                if ("Android".equals(deviceOs)) {
                    float correctSizeFloat = scaleFactor * menuSize;
                    actualSize = "" + Math.round(correctSizeFloat);
                } else if ("iOS".equals(deviceOs)) {
                    actualSize = "" + menuSize;
                } else {
                    actualSize = "" + menuSize;
                }
                options.setSize(actualSize);
                AdfmfSlidingWindowUtilities.show(reportDetailActionMenuSlidingWindowId,
                                                 options);
                reportDetailActionMenuSlidingWindowVisible = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same guard as the header hide: only a created, visible menu is hidden, and the flag is then
     * cleared.
     */
    public static void hideReportDetailActionMenu() {
        try {
            if (reportDetailActionMenuSlidingWindowId != null &&
                reportDetailActionMenuSlidingWindowVisible) {
                AdfmfSlidingWindowUtilities.hide(reportDetailActionMenuSlidingWindowId);
                                reportDetailActionMenuSlidingWindowVisible = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showReportList(ActionEvent actionEvent) {
        showTabletReportList();
    }

    //Analytics - Tablet Report
    public static String reportListSlidingWindowId;
    /**
     * Width for the tablet report list window; it stays "124" until createReportListSlidingWindow
     * stores the computed value.
     */
    public static String reportListActualSizeParam = "124";
    /**
     * Computes a 200-unit width, scaled and rounded on Android, e.g. 200 × 2.0 = "400", and
     * creates the AnalyticsTabMaster window. All branches use the same feature name.
     */
    public static void createReportListSlidingWindow() {
        try {
            DeviceManager deviceManager = DeviceManagerFactory.getDeviceManager();
            String deviceOs = deviceManager.getOs();
            float scaleFactor =
                (float)deviceManager.getScreenScaleFactor();
            String actualSize = null;
            if ("Android".equals(deviceOs)) {
                float correctSizeFloat = scaleFactor * 200;
                actualSize = "" + Math.round(correctSizeFloat);
            } else if ("iOS".equals(deviceOs)) {
                actualSize = "200";
            } else {
                actualSize = "200";
            }
            reportListActualSizeParam = actualSize;
            String sliding_window_feature_name = "AnalyticsTabMaster";
            if(Utility.isDemoMode()) {
                                sliding_window_feature_name = "AnalyticsTabMaster";
                                } else {
                                sliding_window_feature_name = "AnalyticsTabMaster";
                                }
            reportListSlidingWindowId =
                    AdfmfSlidingWindowUtilities.create(sliding_window_feature_name);
        } catch (Exception ex) {
            ex.printStackTrace();
            reportListSlidingWindowId = null;
        }
    }

    /**
     * Creates the tablet list window if needed and slides it in from the start edge at the stored
     * width. Unlike the menus, it keeps no visibility flag.
     */
    public static void showTabletReportList() {
        if (reportListSlidingWindowId == null)
            createReportListSlidingWindow();
        try {
            if (reportListSlidingWindowId != null) {
                AdfmfSlidingWindowOptions options =
                    new AdfmfSlidingWindowOptions();
                options.setDirection("start");
                options.setAnimationStyle("slide_in");
                options.setStyle("overlaid");
                options.setSize(reportListActualSizeParam);
                AdfmfSlidingWindowUtilities.show(reportListSlidingWindowId,
                                                 options);
                            }
                        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void hideReportList(ActionEvent actionEvent) {
        hideTabletReportList();
                }

    /**
     * Hides the list whenever the window exists, with no visibility check.
     */
    public static void hideTabletReportList() {
        try {
            if (reportListSlidingWindowId != null) {
                AdfmfSlidingWindowUtilities.hide(reportListSlidingWindowId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes the header and action menu before resetting the report information feature, so
     * neither overlay stays on top of it.
     */
    public void displayReportInformation(ActionEvent actionEvent) {
        //Close Title bar and Action Menu
        hideReportDetailHeader();
                hideReportDetailActionMenu();
        String reportInfoFeature = "Demo_ZEH_AnalyticsReportInformation";
            if(Utility.isDemoMode()) {
                reportInfoFeature = "Demo_ZEH_AnalyticsReportInformation";
            } else {
                reportInfoFeature = "AnalyticsReportInformation";
            }
        AdfmfContainerUtilities.resetFeature(reportInfoFeature);
    }

    /**
     * Resets both the top bar and the viewer feature of the current mode so they reload; the
     * action menu is hidden first.
     */
    public void refreshReportDetail(ActionEvent actionEvent) {
        hideReportDetailActionMenu();
        String topBarFeature = "Demo_ZEH_ReportDetailViewTopBar";
        String reportViewerFeature = "Demo_ZEH_AnalyticsReportViewer";
                if(Utility.isDemoMode()) {
                   topBarFeature = "Demo_ZEH_ReportDetailViewTopBar";
                   reportViewerFeature = "Demo_ZEH_AnalyticsReportViewer";
              } else {
                   topBarFeature = "ReportDetailViewTopBar";
                   reportViewerFeature = "AnalyticsReportViewer";
              }
              AdfmfContainerUtilities.resetFeature(topBarFeature);
              AdfmfContainerUtilities.resetFeature(reportViewerFeature);
    }

    public void cancelReportDetailActionMenu(ActionEvent actionEvent) {
        hideReportDetailActionMenu();
    }

    /**
     * Id and visibility flag of the bottom export menu.
     */
    public static String reportDetailExportMenuSlidingWindowId;
    public static boolean reportDetailExportMenuSlidingWindowVisible = false;

    /**
     * Creates the demo or live export-menu window; on failure the id is reset to null.
     */
    public static void createReportDetailExportMenuSlidingWindow() {
        try {
            String sliding_window_feature_name = "Demo_ZEH_ReportDetailExportMenu";
            if(!Utility.isDemoMode()) {
                sliding_window_feature_name = "ReportDetailExportMenu";
            }
            reportDetailExportMenuSlidingWindowId = AdfmfSlidingWindowUtilities.create(sliding_window_feature_name);
        } catch (Exception ex) {
            ex.printStackTrace();
            reportDetailExportMenuSlidingWindowId = null;
        }
    }

    public void showReportDetailExportMenu(ActionEvent actionEvent) {
        showReportDetailExportMenu();
            }

    /**
     * Hides the action menu first, since both windows slide up from the bottom, then creates the
     * export menu if needed and shows it at 238 units, scaled on Android; e.g. 238 × 2.0 = "476".
     */
    public static void showReportDetailExportMenu() {
        hideReportDetailActionMenu();
        
        if (reportDetailExportMenuSlidingWindowId == null)
            createReportDetailExportMenuSlidingWindow();
            try {
                if (reportDetailExportMenuSlidingWindowId != null) {
                    AdfmfSlidingWindowOptions options =
                        new AdfmfSlidingWindowOptions();
                    options.setDirection("bottom");
                    options.setAnimationStyle("slide_in");
                    options.setStyle("overlaid");
                    
                    DeviceManager deviceManager = DeviceManagerFactory.getDeviceManager();
                    String deviceOs = deviceManager.getOs();
                    float scaleFactor =
                        (float)deviceManager.getScreenScaleFactor();
                    int menuSize = 238;
                    String actualSize = null;
                    if ("Android".equals(deviceOs)) {
                        float correctSizeFloat = scaleFactor * menuSize;
                        actualSize = "" + Math.round(correctSizeFloat);
                    } else if ("iOS".equals(deviceOs)) {
                        actualSize = "" + menuSize;
                    } else {
                        actualSize = "" + menuSize;
                    }
                    options.setSize(actualSize);
                    AdfmfSlidingWindowUtilities.show(reportDetailExportMenuSlidingWindowId,
                                                     options);
                    reportDetailExportMenuSlidingWindowVisible = true;

                    //show the bottom sliding window again until it reports
                    //being visible, giving up after a few attempts
                    int i=0;
                    // Counts one check per pass: when the window never reports visible,
                    // getWindowInfo runs six times and show is called five more times, then the
                    // loop stops at i = 6.
                    while(true) {
                        i++;
                        Map<String, Object> map = AdfmfSlidingWindowUtilities.getWindowInfo(reportDetailExportMenuSlidingWindowId);
                        if(Boolean.TRUE.equals(map.get("visible")) || i > 5) {
                            break;
                        }
                        
                        AdfmfSlidingWindowUtilities.show(reportDetailExportMenuSlidingWindowId,
                                                         options);
                        
                    }
                    
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

    }

    /**
     * Hides the export menu only when it exists and is flagged visible, then clears the flag.
     */
    public static void hideReportDetailExportMenu() {
        try {
            if (reportDetailExportMenuSlidingWindowId != null &&
                reportDetailExportMenuSlidingWindowVisible) {
                AdfmfSlidingWindowUtilities.hide(reportDetailExportMenuSlidingWindowId);
                reportDetailExportMenuSlidingWindowVisible = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts true, is set false when an export begins and is set true again only when a file comes
     * back, so a bound progress indicator follows the export.
     */
    private boolean hasExportCompleted = true;


    public void setHasExportCompleted(boolean hasExportCompleted) {
        boolean oldHasExportCompleted = this.hasExportCompleted;
        this.hasExportCompleted = hasExportCompleted;
        propertyChangeSupport.firePropertyChange("hasExportCompleted",
                                                 oldHasExportCompleted,
                                                 hasExportCompleted);
    }

    public boolean isHasExportCompleted() {
        return hasExportCompleted;
    }

    /**
     * Defaults to true until set otherwise; with the report type and mode, it decides whether the
     * action menu offers export.
     */
    private boolean hasExportPrivilege = true;
    /**
     * Set as a side effect of showReportDetailActionMenu, not directly by page input.
     */
    private boolean showExportMenuItemEnabled;


    public void setHasExportPrivilege(boolean hasExportPrivilege) {
        boolean oldHasExportPrivilege = this.hasExportPrivilege;
        this.hasExportPrivilege = hasExportPrivilege;
        propertyChangeSupport.firePropertyChange("hasExportPrivilege",
                                                 oldHasExportPrivilege,
                                                 hasExportPrivilege);
    }

    public boolean isHasExportPrivilege() {
        return hasExportPrivilege;
    }

    public boolean isShowExportMenuItemEnabled() {
        return showExportMenuItemEnabled;
    }

    public void setShowExportMenuItemEnabled(boolean showExportMenuItemEnabled) {
        boolean oldShowExportMenuItemEnabled = this.showExportMenuItemEnabled;
        this.showExportMenuItemEnabled = showExportMenuItemEnabled;
        propertyChangeSupport.firePropertyChange("showExportMenuItemEnabled",
                                                 oldShowExportMenuItemEnabled,
                                                 showExportMenuItemEnabled);
    }

    /**
     * Each export button passes the format string that the report server download URL expects:
     * pdf, excel2007, powerpoint2007 or csv.
     */
    public void exportPDF(ActionEvent actionEvent) {

        exportReport("pdf");
    }

    public void exportExcel(ActionEvent actionEvent) {
        exportReport("excel2007");
    }

    public void exportPPT(ActionEvent actionEvent) {
        exportReport("powerpoint2007");
    }

    public void exportCSV(ActionEvent actionEvent) {
        exportReport("csv");
    }


    /**
     * Downloads the current report in the given format and opens it with the device viewer; on a
     * null result it shows a localized error alert instead. The export menu is hidden at the end
     * in every case, including after an exception.
     */
    public void exportReport(String fileType) {
        try {
            setHasExportCompleted(false);
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            String userName = (String)userSettingsBean.get("UserName");
            // Report name and path are URL-encoded as UTF-8 so spaces and separators survive as
            // query parameters; the format string is appended unencoded.
            String export_url =
                "/saw.dll?Go&ViewID=o%3ago%7er%3areport&Action=Download&ItemName=" +
                URLEncoder.encode(detailViewReportName, "UTF-8") + "&Path=" +
                URLEncoder.encode(detailViewReportPath, "UTF-8") +
                "&Format=" + fileType + "&Attach=1&bNotSaveCommand=true";
            // The cache folder is keyed by user and by a SHA-256 hash of the report path, so
            // reports with the same name in different folders do not overwrite each other; mkdirs
            // creates any missing levels.
            File cacheDir =
                Paths.get(AdfmfJavaUtilities.getDirectoryPathRoot(2),
                          "AnalyticsReports", userName,
                          AnalyticsUtil.hashSHA256(detailViewReportPath)).toFile();
            cacheDir.mkdirs();
            // Drops every character except letters, digits, spaces and dots, e.g. "Q1 Revenue
            // (Final)" becomes "Q1 Revenue Final".
            String fileName =
                detailViewReportName.replaceAll("[^a-zA-Z0-9 .]", "");
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("File Name : " + fileName);
            }
            String outputFile =
                AnalyticsSoapServiceClient.fetchExportFromBI(cacheDir.toString(),
                                                             fileName,
                                                             export_url,
                                                             BIAttachmentMimeTypeUtils.analyticsExportTypeMap.get(fileType));
            DeviceManager dm = DeviceManagerFactory.getDeviceManager();
            String os = dm.getOs();
            // A null path means the download produced no file; hasExportCompleted then stays
            // false.
            if (outputFile != null) {
                setHasExportCompleted(true);
                dm.displayFile("file://" + outputFile.replaceAll(" ", "%20"),
                               fileName);
            } else {
                // localization build support
                HtmlResourceBundleBean htmlBundle =
                    new HtmlResourceBundleBean();
                String[] bundleStrings =
                { "Export_Exception_Message", "Error", "OK" };
                Map<String, String> translatedStrings =
                    htmlBundle.getTranslatedStrings(bundleStrings);

                String message =
                    translatedStrings.get("Export_Exception_Message");
                String header = translatedStrings.get("Error");
                String buttons = translatedStrings.get("OK");

                // The alert is raised through the container's createAlert JavaScript function in
                // the current feature, with the localized message, title and button label.
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "createAlert",
                                                                          new Object[] {
                                                                          message,
                                                                          header,
                                                                          buttons });
            }
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("Finished exportReport");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        hideReportDetailExportMenu();
    }

    public void cancelReportDetailExportMenu(ActionEvent actionEvent) {
        hideReportDetailExportMenu();
    }
    
    /**
     * Runs the tablet binding that reloads the report lists.
     */
    public void refreshReportLists(ActionEvent actionEvent) {
        AdfmfJavaUtilities.getELValue("#{bindings.refreshListsTablet.execute}");
    }
            
}
