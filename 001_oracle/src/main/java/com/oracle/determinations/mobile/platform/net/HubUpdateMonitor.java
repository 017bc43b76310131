/*
 * Polls for hub updates on a background thread: after a one-second delay it runs a check, then
 * sleeps for the configured interval, repeating until interrupted. Each check fetches the
 * integration and logs beans from application-scope EL. When the hub is initialized, the network
 * is available and an access token is held, it synchronizes with the hub, records the sync time,
 * and writes library changes and submission failures to the logs page. A hub or permission error
 * clears the access token, so later cycles skip syncing until a token is set again. The nested
 * listener reacts only to errors, reporting them to the log and the logs page.
 */
package com.oracle.determinations.mobile.platform.net;

import com.oracle.determinations.mobile.HubUpdateService;
import com.oracle.determinations.mobile.error.HubException;
import com.oracle.determinations.mobile.error.HubPermissionException;
import com.oracle.determinations.mobile.event.SyncProgressListener;
import com.oracle.determinations.mobile.model.AssessmentSubmissionFailure;
import com.oracle.determinations.mobile.model.HubUpdate;
import com.oracle.determinations.mobile.pages.LogsPage;
import com.oracle.determinations.mobile.platform.app.IntegrationBean;
import com.oracle.determinations.mobile.platform.app.Utils;
import com.oracle.determinations.mobile.platform.util.Log;

import java.util.ArrayList;
import java.util.List;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;

public class HubUpdateMonitor implements Runnable {

    /**
     * Milliseconds to sleep between checks; must not be negative, since Thread.sleep rejects
     * negative values with an exception this loop does not catch.
     */
    long interval;
    public HubUpdateMonitor(long interval){
        this.interval = interval;
    }
    
    public void run() {
        try {
            // initial delay before the first check
            Thread.sleep(1000L);
            // Thread.interrupted clears the flag as it tests it; an interrupt during a sleep
            // instead ends the loop through the InterruptedException catch.
            while(!Thread.interrupted()){
                Log.info(this, "In hub update thread!");
                checkForUpdates();
   
                Thread.sleep(interval);    
                
            }
        } catch(InterruptedException ex) {
                
                String msg = "Hub update thread interrupted";
                Log.info(this, msg);
        }
    }
    
     /**
      * Static, so a single check can run on demand without a monitor thread.
      */
     public static void checkForUpdates() {
        Log.info(HubUpdateMonitor.class, "START HUB UPDATE CYCLE");

        IntegrationBean integrationBean = (IntegrationBean)AdfmfJavaUtilities.getELValue("#{applicationScope.integrationBean}");
        LogsPage logsPage = (LogsPage) AdfmfJavaUtilities.getELValue("#{applicationScope.logs}");
        // Before the integration bean exists in application scope, the lookup returns null and the
        // cycle does nothing.
        if(integrationBean!=null) {
            try{
                HubUpdateService updateService = (HubUpdateService) integrationBean.getUpdateService();
                // If either condition fails, the cycle ends without syncing or flushing data
                // changes.
                if (integrationBean.isHubInitialized() && Utils.isNetworkConnectivityAvailable()){
                    boolean autoUpdateSuccessful = false;

                    // With no token no sync is attempted, but the data-change flush below still
                    // runs.
                    if (updateService.getAccessToken()!=null){
                          Log.info(HubUpdateMonitor.class, "Attempting auto update");
                          try {
                              // Filled in by synchronizeWithHub as an out-parameter, so it must be
                              // a mutable list.
                              List<AssessmentSubmissionFailure> submissionFailures = new ArrayList<>();
                              List<HubUpdate> updates = ((HubUpdateService) integrationBean.getUpdateService()).synchronizeWithHub(null,submissionFailures);
                              // The sync time and the cleared updates-available flag are recorded
                              // only when synchronization returns without throwing.
                              integrationBean.setHubLastSynced(System.currentTimeMillis());
                              integrationBean.setHubUpdatesAvailable(false);
                              if (!updates.isEmpty()){

                                  // Changes are logged as an array, then the log view is refreshed
                                  // so the new entries appear.
                                  logsPage.logLibraryChanges(updates.toArray(new HubUpdate[updates.size()]));
                                  logsPage.refreshLog();
                              }
                              if (!submissionFailures.isEmpty()){
                                  logsPage.logAssessmentSubmissionFailures(submissionFailures);
                              }
                              autoUpdateSuccessful = true;
                          } catch (HubException | HubPermissionException ex) {
                              // Clearing the token sends the next cycle past the sync branch until
                              // a new token is set.
                              updateService.setAccessToken(null,-1);
                              autoUpdateSuccessful = false;
                          }         
                    }

                    // Pushes pending bean changes such as the last-synced time to the UI.
                    AdfmfJavaUtilities.flushDataChangeEvent();
                    
                    Log.info(HubUpdateMonitor.class, "Hub updates check complete");
                }
            }catch(Exception ex){
                // Any other exception is logged and shown on the logs page; catching it here keeps
                // the polling thread alive.
                Log.severe(HubUpdateMonitor.class, ex);
                logsPage.logUpdateException("Exception during library update: " + ex.getMessage());
            }
        }
    }

    /**
     * Progress listener whose progress, status, start and finish callbacks have empty bodies.
     */
    private static class UpdateDownloadListener implements SyncProgressListener {

    // A number of these are NO-OPs, but we must implement the interface.
        
    public void progress(int percent) {
       
    }

    public void status(String message) {

    }

    public void started() {
      
    }

    public void finished() {
      
    }

    /**
     * Errors are written to the log and reported on the logs page.
     */
    public void error(String errorMessage) {
       Log.severe(HubUpdateMonitor.class, errorMessage);
       LogsPage logsPage = (LogsPage) AdfmfJavaUtilities.getELValue("#{applicationScope.logs}");
       logsPage.logUpdateException("Error during background sync: " + errorMessage);
    }

}
}
