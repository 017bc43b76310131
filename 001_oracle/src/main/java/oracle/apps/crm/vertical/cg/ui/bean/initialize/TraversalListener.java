/*
 * Turns the phases of an offline sync traversal into app state, popups and feature switches.
 * removeTraversalCallback records a traversal failure as preference-scope EL values unless a
 * network download error flag is set. finishLoadingEntity reads those values, stamps the download
 * time and measures the duration since startLoadingEntity. finishLoadingAttachments completes a
 * route download, shuts down executors, and then either switches feature or shows the stored
 * error. The parsingTraversalError field carries the error decision from finishLoadingEntity to
 * finishLoadingAttachments, so the entity phase has to finish first for the error popup to appear.
 */
package oracle.apps.crm.vertical.cg.ui.bean.initialize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ThreadPoolExecutor;
import oracle.apps.crm.vertical.cg.ui.bean.appointment.AppointmentsUi;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.mobile.persistence.offline.DBConnectionFactory;
import oracle.apps.mobile.persistence.offline.sync.ITraversalListener;
import oracle.apps.mobile.persistence.offline.sync.TraversalCallback;
import oracle.apps.mobile.util.Constants;
import oracle.apps.mobile.util.Utility;

public class TraversalListener implements ITraversalListener {
    private final Class LOG_CLASS = this.getClass();

    /**
     * Executors registered by callers through addExecutor and handed back by getAllExecutors;
     * nothing in this class clears the list or shuts these executors down.
     */
    List<ExecutorService> executorsList = new ArrayList<ExecutorService>();    
    /**
     * May stay null; finishLoadingAttachments calls shutdownNow on it only when it has been set.
     */
    ExecutorService networkCheckerExecutor;

    /**
     * Set to true by finishLoadingEntity and never set back to false in this class, so once set it
     * holds for the rest of this listener's life.
     */
    Boolean parsingTraversalError = false;

    /**
     * Wall-clock milliseconds: startTime is set by startLoadingEntity, and endTime is set by
     * finishLoadingEntity, which subtracts the two.
     */
    long startTime = 0;
    long endTime = 0;

    public TraversalListener() {
        super();
    }

    /**
     * Only logs; the callback is not stored.
     */
    public void addTraversalCallback(TraversalCallback traversalCallback) {
        CommonLoggingUtils.logSevere(this.getClass(), "addTraversalCallback",
                                     "=================== START ======================");
    }

    public void removeTraversalCallback(TraversalCallback traversalCallback) {
        CommonLoggingUtils.logSevere(this.getClass(), "removeTraversalCallback",
                                     "=================== END ======================");
        // The entity id is used only in the error log line below.
        String entityId = traversalCallback.getEntityId();
        Exception ex = traversalCallback.getException();
        // Defaults to false; if the EL value is absent, unboxing null inside Boolean.valueOf
        // throws a NullPointerException, which is caught and leaves this false.
        boolean networkErrorDownload = false;
        try {
            networkErrorDownload =
                    Boolean.valueOf((Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.networkErrorDownload}"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Three cases: an exception with no network error is recorded, a network error is only
        // logged so the network message is shown instead, and no exception does nothing.
        if (ex != null && !networkErrorDownload) {
            CommonLoggingUtils.logSevere(this.getClass(), "removeTraversalCallback", ex.getMessage());
            CommonLoggingUtils.logSevere(this.getClass(), "removeTraversalCallback",
                                         "Traversal Error @ entity:" + entityId);
            ex.printStackTrace();
            // Stored as the string "TRUE"; finishLoadingEntity and finishLoadingAttachments
            // compare against that exact text.
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.traversalError}", "TRUE");
            String errMsg = ex.getMessage();
            // A null exception message becomes the text "null" ahead of the appended advice.
            errMsg = errMsg + "\n\nError occured during traversal.  Please try again.";
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.traversalErrorMsg}", errMsg);
        } else if (networkErrorDownload) {
            CommonLoggingUtils.logSevere(this.getClass(), "removeTraversalCallback",
                                         "Don't throw taversal error. Show network error instead.");
        }
    }

    public void startLoadingEntity() {
        CommonLoggingUtils.logSevere(this.getClass(), "startLoadingEntity",
                                     "=================== START ======================");
        // Start of the timing reported as downloadTime by finishLoadingEntity.
        startTime = System.currentTimeMillis();
    }

    public void finishLoadingEntity() {
        final String LOG_METHOD = "finishLoadingEntity()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String traversalError =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.traversalError}");
        String traversalErrorMsg =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.traversalErrorMsg}");
        String routeDownload =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.RouteDownload}");
        // Defaulting to "FALSE" sends a missing route flag down the non-route error path below.
        if (null == routeDownload) {
            routeDownload = "FALSE";
        }

        // During a route download an error closes the current popup and then opens the retry
        // popup; otherwise the error is deferred to finishLoadingAttachments through the field.
        if (null != traversalError && "TRUE".equals(traversalError)) {
            if (null != routeDownload && "TRUE".equals(routeDownload)) {
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "popupUtilsShowPopup",
                                                                          new Object[] { "closePopUp" });
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "popupUtilsShowPopup",
                                                                          new Object[] { "retryPopUp" });
            } else {
                // Marks the error so finishLoadingAttachments shows it instead of moving on.
                parsingTraversalError = true;
            }
        }
        // Runs whether or not an error was recorded.
        AppUtilBean.cleanupExistingAttachments();
        AppointmentsUi appointmentsUi = new AppointmentsUi();
        // The same timestamp goes to the lastDownloadTime preference and to the "ttl" persistence
        // property, so both record the same moment.
        String timeNow = appointmentsUi.getCurrentDate();
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.lastDownloadTime}", timeNow);
        DBConnectionFactory.setProperty("ttl", timeNow);
        // In demo mode the app switches to the Demo_Activity feature and disables Initialize.
        if (Utility.isDemoMode()) {
            AppUtilBean.resetNewFeatureAndDisableOldFeature("Demo_Activity", "Initialize");
        }
        // Example: startTime 1000 and endTime 61000 give 60000 ms, which is formatted and stored
        // in downloadTime.
        endTime = System.currentTimeMillis();
        AdfmfJavaUtilities.setELValue("#{applicationScope.downloadTime}",
                                      DateTimeUtil.getDurationFromTimeInMilisforStamping((endTime -
                                                                                          startTime)));
        CommonLoggingUtils.logSevere(this.getClass(), "finishLoadingEntity",
                                     "=================== END ======================");
    }

    public void startLoadingAttachments() {
        CommonLoggingUtils.logSevere(this.getClass(), "startLoadingAttachments",
                                     "=================== START ======================");

    }

    public void finishLoadingAttachments() {
        final String LOG_METHOD = "finishLoadingAttachments()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // Global static flag, so offline writes are enabled app-wide from this point on.
        Constants.ENABLE_OFFLINE_WRITE = true;

        // isOffline is the inverse of isWriteWhenNetworkAvailable: a true result stores false, and
        // recalculateIsOffline then refreshes the derived state.
        boolean mWriteWhenNetworkAvailable = !AppUtilBean.isWriteWhenNetworkAvailable();
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isOffline}",
                                      mWriteWhenNetworkAvailable);
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                     "Offline Flag :: " + mWriteWhenNetworkAvailable);
        Utility.recalculateIsOffline();
        CommonLoggingUtils.logSevere(this.getClass(), "finishLoadingAttachments",
                                     "=================== END ======================");

        String traversalError =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.traversalError}");
        String traversalErrorMsg =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.traversalErrorMsg}");
        String routeDownload =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.RouteDownload}");
        // A missing error flag counts as "FALSE", so the route-success check below treats it as no
        // error.
        if (null == traversalError) {
            traversalError = "FALSE";
        }

        boolean networkErrorDownload = false;
        try {
            networkErrorDownload =
                    Boolean.valueOf((Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.networkErrorDownload}"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A route download counts as successful only when RouteDownload is "TRUE", no traversal
        // error was recorded and no network error flag is set.
        if (null != routeDownload && "TRUE".equals(routeDownload) &&
            "FALSE".equals(traversalError) && !networkErrorDownload) {
            String routeId =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.RouteId}");
            String routeName =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.RouteName}");
            // Only the preference is reset here; the local routeDownload still holds "TRUE", so
            // the Activity switch further down is skipped for a route download.
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.RouteDownload}",
                                          "FALSE");
            AdfmfJavaUtilities.setELValue("#{applicationScope.RouteQryExecuted}",
                                          "FALSE");
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteId}",
                                          routeId);
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteName}",
                                          routeName);
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteStatus}",
                                          "DOWNLOADED");
            // The current popup is closed before the success popup is opened.
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "popupUtilsShowPopup",
                                                                      new Object[] { "closePopUp" });
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "popupUtilsShowPopup",
                                                                      new Object[] { "showSuccessPopUp" });
        }

        AppUtilBean.cacheComplete();
        // A null flag becomes "FALSE" so that an ordinary download reaches the Activity switch
        // below.
        if(null==routeDownload){
            routeDownload="FALSE";
            }
        // The network checker and the shared pool are shut down before navigating or showing the
        // error.
        if(networkCheckerExecutor != null){
            networkCheckerExecutor.shutdownNow();
            }
        ThreadPoolExecutor.getInstance().shutdownAndAwaitCompletion();
        // The field is set by finishLoadingEntity after a traversal error outside a route download.
        if (!this.parsingTraversalError) {
            // Switches to Activity only for a non-route download; a route download stays on the
            // current feature with the success popup shown.
            if ("FALSE".equals(routeDownload)) {
                AppUtilBean.resetNewFeatureAndDisableOldFeature("Activity", "Initialize");
            }
        }
        else{
            // The stored message gets a leading newline, goes into page-flow scope, and is then
            // shown in the traversal error popup.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.traversalErrorMsg}",
                                          "\n"+traversalErrorMsg);
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "popupUtilsShowPopup",
                                                                      new Object[] { "showTraversalError" });
            }

        //Release the Background Task Lock
        Object mTaskId = null;
        // The background task id is taken from application scope and released only when one is
        // present, so a missing id is skipped.
        mTaskId = AdfmfJavaUtilities.getELValue("#{applicationScope.BackgroundProcessDownloadTransactionTaskId}");
        if (null != mTaskId) {
            AdfmfContainerUtilities.endBackgroundTask(mTaskId);
        }
        mTaskId = null;
    }

    public void addExecutor(ExecutorService executorService){
        this.executorsList.add(executorService);
    }
    
    public List<ExecutorService> getAllExecutors(){
        // Returns the internal list itself, so changes a caller makes affect this listener.
        return executorsList;
    }
    
    public void setNetworkCheckerExecutor(ExecutorService networkCheckerExecutor){
        this.networkCheckerExecutor = networkCheckerExecutor;    
    }
    
    public ExecutorService getNetworkCheckerExecutor(){
        return networkCheckerExecutor;
    }
    
}
