package oracle.apps.crm.mobile.ui.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;

import javax.el.ELContext;
import javax.el.MethodExpression;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.mobile.persistence.offline.DBConnectionFactory;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.persistence.offline.cache.PendingTransactionQItem;
import oracle.apps.mobile.persistence.offline.cache.PendingTransactionQItems;
import oracle.apps.mobile.persistence.offline.sync.IProcessPendingTransactionCallback;
import oracle.apps.mobile.persistence.offline.sync.ITraversalListener;
import oracle.apps.mobile.persistence.offline.sync.Synchronize;
import oracle.apps.mobile.persistence.offline.sync.TraversalCallback;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration;
import oracle.apps.mobile.util.Utility;

public class PendingTransactionQDataControl extends PendingTransactionQItems {

    /**
     * This is set when TTL() finds an expired TTL with transactions still pending. The completion
     * callback reads it to pick between a normal follow-up sync and TTL recovery.
     */
    static boolean ttl_expired=false;

    private static ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.mobile.ui.resourcebundle.ViewControllerBundle");

    @Override
    /**
     * It is overridden to populate bindings with values indicating the last connection status and whether sync is manual.
     */
    /**
    * @ADFmobile-avoid 
    * this method is called on page load of a page
    */
    public void refresh() {
        super.refresh();
        Utility.updateConnectionStatus();
        boolean isOffline = Utility.isOffline();
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.isOffline}", isOffline);

        //update manualSync binding for use in grayed out style class
        String manualSync = (String) ApplicationConfiguration.offlineSettings.get("manualSync");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.manualSync}",manualSync);
        
    }
    @Override
    /**
     * This method is being overridden to recover when the TTL has expired.
     * 1. Invoke the super method
     * 2. If TTL was reached, then it will flush the database, re-sync the application and refresh the page
     */
    /**
    * @ADFmobile-avoid 
    * This method is called when sync to server button is clicked on ADF Mobile pending Q page
    */
    public void exportPendingTransactions() {

        super.exportPendingTransactions();
        // The EL flag is the string "true" or "false" and is separate from the static ttl_expired.
        // It is set to "true" only by the callback when transactions are still left after TTL
        // processing.
        String ttlExpired = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.ttl_expired}");
        if("true".equalsIgnoreCase(ttlExpired))
        {
            // The local database is flushed and rebuilt from the server only after the export has
            // run, so queued changes get their chance to upload first.
            clearAllAndSync();
            AdfmfJavaUtilities.setELValue("#{applicationScope.ttl_expired}", "false");
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "popupUtilsShowPopup", new Object[] {"Refresh"});
        }
    }

    /**
     * Deletes the pending transaction. When the queue becomes empty, the page is refreshed and,
     * if TTL was reached, the database is flushed and the application re-synced.
    */
    /**
    * @ADFmobile-avoid 
    * This method is invoked when delete button on pending sync page is clicked
    */
    @Override
    public void deletePendingTransaction(int seqNo) {
        super.deletePendingTransaction(seqNo);

        // A fresh queue instance is used to read the current persisted state after the delete.
        PendingTransactionQItems ptqitems = new PendingTransactionQItems();
        ArrayList<PendingTransactionQItem> ptqlist  = ptqitems.getPendingTransactions();  
        // Recovery and refresh happen only once the queue is empty. Deleting one item out of
        // several leaves the page as it is.
        if(ptqlist.size() == 0)
            {
           String ttlExpired = (String)AdfmfJavaUtilities.getELValue ("#{applicationScope.ttl_expired}");
            if ("true".equalsIgnoreCase(ttlExpired)) {
                clearAllAndSync();
                AdfmfJavaUtilities.setELValue("#{applicationScope.ttl_expired}", "false");
            }
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),"popupUtilsShowPopup", new Object[] { "Refresh" });
        }

    }

    @Override
    /**
    * @ADFmobile-avoid 
    * This method is invoked when delete all button on pending sync page is clicked
    */
    public void deleteAllPendingTransactions() {
        super.deleteAllPendingTransactions();
        String ttlExpired = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.ttl_expired}");
        
        if ("true".equalsIgnoreCase(ttlExpired)) {
            clearAllAndSync();
            AdfmfJavaUtilities.setELValue("#{applicationScope.ttl_expired}", "false");
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "popupUtilsShowPopup", new Object[] { "Refresh" });
        }
    }

    /**
    * @ADFmobile-avoid 
    * This method retries and processes the pending transactions when online
    */
    public void sync() {

        // Only sync if online
        if (!Utility.isOffline()) {
            // This flag stays "y" until the completion callback resets it to "n".
            AdfmfJavaUtilities.setELValue("#{applicationScope.synchronizationInProgress}", "y");
            OfflineCache cache = new OfflineCache();
            // Retries run first, and then whatever is still queued is processed. The callback
            // decides whether a server-to-client sync follows.
            cache.retryPendingTransactions();

            Synchronize sync = Synchronize.getInstance();
            sync.processPendingTransactions(new ProcessPendingTransactionCallback());
        }
    }
    /**
     * Method that checks if TTL has been reached.
     * If it is reached and there are pending transactions, they are processed and "true" is returned.
     */
    /**
    * @ADFmobile-avoid 
    * This method is called when any page loads
    */
    public String TTL() {
        try
        {
            
            ApplicationConfiguration.getInstance();
            Object val = ApplicationConfiguration.offlineSettings.get("ttl");
            
            //get timestamp of last sync
            String lastSyncDateTime = DBConnectionFactory.getProperty("ttl");
            
            boolean isInDemoMode = Utility.isDemoMode();
            
           
            // A TTL check is skipped in demo mode, when no TTL is configured, or when there has
            // never been a sync (no stored timestamp).
            if (isInDemoMode || val == null || val.toString().isEmpty() || lastSyncDateTime==null) {
                return "false";
            }
            else
            {
                // A non-numeric ttl setting or timestamp throws here, and the catch below turns
                // that into "false".
                int ttl = Integer.valueOf((String)val);
                    
                long currentTime = new Date().getTime();
                
                long lastSyncTime = Long.parseLong(lastSyncDateTime);
                //the difference of 2 time stamps will give time in milliseconds
                int diffInDays = (int)( (currentTime - lastSyncTime) / (1000 * 60 * 60 * 24) );
                
                
                //if ttl not reached or user not online return false
                if(diffInDays < ttl || Utility.isOffline())
                    return "false";
                //else sync the data
                else
                {
                    //retry the pending transactions, then process the ones still left
                    OfflineCache cache = new OfflineCache();
                cache.retryPendingTransactions();
                    
                    // If there are pending Transactions, then ptqItems should have something
                    PendingTransactionQItems ptqItems = new PendingTransactionQItems();
                    ArrayList<PendingTransactionQItem> pendingTransactions  = ptqItems.getPendingTransactions();        
                    if(pendingTransactions.size() > 0) {
                        // The flag is set before processing starts so the callback takes the TTL
                        // recovery path. If nothing is pending, the flag keeps its previous value.
                        ttl_expired = true;
                        Synchronize sync = Synchronize.getInstance();
                        ProcessPendingTransactionCallback callback = new ProcessPendingTransactionCallback();        
                        sync.processPendingTransactions(callback);
                    }
                    
                    return String.valueOf(ttl_expired);
                }
            }
        }
        catch(Exception e)
        {
            //return false if there are any exceptions 
            ttl_expired=false;
            return "false";
        }
    }
    
    public void clearAllAndSync() {
        // Clearing happens only when online, because the database is wiped before the server
        // resync, which needs a connection.
        if(!Utility.isOffline()) {
        DBConnectionFactory db = new DBConnectionFactory();        
        db.clear();
        ttl_expired = false;
        serverToClientSync();
        this.providerChangeSupport.fireProviderRefresh("pendingTransactions");
        AdfmfJavaUtilities.flushDataChangeEvent();
    }
    }
    
    public void serverToClientSync() {
        AdfmfJavaUtilities.setELValue("#{applicationScope.synchronizationInProgress}", "y");
        Synchronize sync = Synchronize.getInstance();
        // Only the attachment-completion event ends the sync. It records the sync time in
        // milliseconds, and that is the baseline for the TTL day count.
        sync.startSynchronization( new ITraversalListener() {
            @Override
            public void startLoadingEntity() {
            }
            @Override
            public void finishLoadingEntity() {
            }
            @Override
            public void startLoadingAttachments() {
            }
            @Override
            public void finishLoadingAttachments() {
                // Was successful
                AdfmfJavaUtilities.setELValue("#{applicationScope.synchronizationInProgress}","n");
                DBConnectionFactory.setProperty("ttl", Long.toString(new Date().getTime()));
            }
            @Override
            public void addExecutor(ExecutorService executorService) {
            }
            @Override
            public List<ExecutorService> getAllExecutors() {
                return Collections.emptyList();
            }
            @Override
            public void addTraversalCallback(TraversalCallback traversalCallback) {
            }
            @Override
            public void removeTraversalCallback(TraversalCallback traversalCallback) {
            }
        });
    
    }
    
    class ProcessPendingTransactionCallback implements IProcessPendingTransactionCallback {
       
        public ProcessPendingTransactionCallback() {
            super();
        }

        @Override
        public void completedProcessingPendingTransactionQ() {
            
            AdfmfJavaUtilities.setELValue("#{applicationScope.synchronizationInProgress}", "n");
            // The normal path follows a push with a pull only when manualSync is "bi".
            if (! Utility.isOffline() && ! ttl_expired) {
                // Start server to client sync only if this was a manual setting and we are still online

                String manualSync = (String) ApplicationConfiguration.offlineSettings.get("manualSync");
                if ("bi".equalsIgnoreCase(manualSync)) {
                serverToClientSync();
            }
            }
            
            // On the TTL path, if items are still pending, the user is flagged, alerted and sent
            // to PendingSync, so the later export, delete or delete-all can trigger the flush and
            // resync.
            if (!Utility.isOffline() && ttl_expired) {
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction("Initialize", "popupUtilsShowPopup", new Object[] { "closePopUp" });
                PendingTransactionQItems ptqItems = new PendingTransactionQItems();
                ArrayList<PendingTransactionQItem> pendingTransactions  = ptqItems.getPendingTransactions();
                
                //If there are still pending transactions -show error message in a alert
                if(pendingTransactions.size() > 0) {
                    ELContext context = AdfmfJavaUtilities.getELContext();
                    MethodExpression  toggleLoginInfoWindow = AdfmfJavaUtilities.getMethodExpression("#{LoginProgress.toggleWindow}",
                                                          null,
                                                          new Class[] {});
                    
                    //setTtlExpired to true, if we have pending transactions
                    AdfmfJavaUtilities.setELValue("#{applicationScope.ttl_expired}", "true");
                    String message = resourceBundle.getString("ProcessPendingQAlert");
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction("Initialize", 
                    "navigator.notification.alert", 
                    new Object[] {message, null, 
                    "Alert",
                    "OK"});
                    AdfmfContainerUtilities.gotoFeature("PendingSync");
                    toggleLoginInfoWindow.invoke(context, null);
                    
                }
                // If there are no pending transactions, reset the flag and go back
                
                else
                {
                    // Everything was pushed, so the flag is reset and the user goes back. No flush
                    // is done here.
                    ttl_expired = false;
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "popupUtilsShowPopup", new Object[] { "Back" });
                    
                }
            }
            // The page always refreshes so the displayed queue matches the store.
            PendingTransactionQDataControl.this.providerChangeSupport.fireProviderRefresh("pendingTransactions");
            AdfmfJavaUtilities.flushDataChangeEvent();
        
        }
        
        
    }
    
}
