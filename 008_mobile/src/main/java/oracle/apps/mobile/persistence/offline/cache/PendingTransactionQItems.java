/*
 * Loads the offline cache's pending-transaction queue into an in-memory list of
 * PendingTransactionQItem copies and handles user actions on it: CSV export by email, emailing one
 * entry's error log, retry, and deletion that follows dependent creates. The constructor, refresh,
 * deleteAllPendingTransactions and processingOfTransactionComplete rebuild the shared
 * pendingTransactions list in place from a new OfflineCache; all but the constructor then fire a
 * provider refresh and flush data-change events. Adding a provider listener also registers this
 * object with TypeLibrary, so completed transactions trigger that reload. Export and single
 * deletes work on the list as last loaded.
 */
package oracle.apps.mobile.persistence.offline.cache;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.api.MafExecutorService;
import oracle.adfmf.java.beans.ProviderChangeListener;
import oracle.adfmf.java.beans.ProviderChangeSupport;
import oracle.apps.mobile.persistence.IProcessTransactionListener;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.usage.UsageConstants;
import oracle.apps.mobile.usage.UsageMonitor;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.CSVUtil;
import oracle.apps.mobile.util.Utility;

/**
 Provides the business logic for querying and executing user actions 
 on the PendingTransactins table in the cache/queues
 */
public class PendingTransactionQItems implements IProcessTransactionListener {
    
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(PendingTransactionQItems.class);

    /**
     * The list is filled at construction, so getters return cache contents without a separate load
     * call.
     */
    public PendingTransactionQItems() {
        _populatePendingTransactions();
    }

    /**
     * Every call logs a usage read event when tracking is enabled, including the internal calls
     * made by getDependentTransactions.
     */
    public ArrayList<PendingTransactionQItem> getPendingTransactions() {
        if (Utility.isUsageTrackingEnabled()) {
            Map<String, String> usageLog = new HashMap<String, String>();
            usageLog.put("viewName", "Pending Transactions");
            usageLog.put("action", UsageConstants.Action.READ.getValue());
            usageLog.put("objectType", "Pending Transactions");
            UsageMonitor.logMapInfo(usageLog);
        }
        return pendingTransactions;
    }

    /**
     * The same list instance is kept for the object's lifetime; reloads clear and refill it rather
     * than replacing it, so references handed out earlier see new contents.
     */
    public ArrayList<PendingTransactionQItem> pendingTransactions =
        new ArrayList<PendingTransactionQItem>();

    private void _populatePendingTransactions() {
        // Without the clear, each reload would append a second copy of every queued entry.
        pendingTransactions.clear(); // clear the old contents (if any)
        
        // Each reload reads the queue as it currently stands in the offline cache, so items
        // deleted or retried elsewhere disappear or change here.
        OfflineCache cache = new OfflineCache();
        List<PendingTransactionQDescrip> ptqDescrips = cache.getPendingTransactionQ();
        
        // Copy the DB cache version to the ADF Mobile version for use on the device
        for (PendingTransactionQDescrip ptqDescrip : ptqDescrips) {
            PendingTransactionQItem ptqItem = new PendingTransactionQItem();
            
            ptqItem.objectName = ptqDescrip.getObjectType();
            ptqItem.primaryKey = ptqDescrip.getPrimaryKey();
            ptqItem.recordName = ptqDescrip.getRecordName();
            ptqItem.transactionStatus = ptqDescrip.getTransactionStatus();
            ptqItem.objectId = ptqDescrip.getObjId();
            ptqItem.seqNo = ptqDescrip.getSeqNo();
            ptqItem.modifiedPayload = ptqDescrip.getModifiedPayload();
            ptqItem.transactionType = ptqDescrip.getType();
            ptqItem.timestamp = ptqDescrip.getTimestamp();
            ptqItem.exception = ptqDescrip.getException();
            
            pendingTransactions.add(ptqItem);
        }
    }

    /**
     * Only keys wrapped as "((...))" can have dependents; for example "((12))" triggers a scan of
     * all loaded items, while "12" returns an empty list without scanning.
     */
    public List<PendingTransactionQItem> getDependentTransactions(String primaryKey) {
        List<PendingTransactionQItem> dependentTransactions =
            new ArrayList<PendingTransactionQItem>();

        // If this string looks like this, then we have to check and find dependent items
        if (primaryKey.startsWith("((") && primaryKey.endsWith("))")) {

            for (PendingTransactionQItem ptqItem : getPendingTransactions()) {

                // Primary key match means it's not a dependency
                if (!primaryKey.equalsIgnoreCase(ptqItem.getPrimaryKey())) {
                    // It is a dependency if the parent's key is in the payload
                    if (Utility.hasDependentItemKey(ptqItem.getModifiedPayload(), primaryKey)) {
                        dependentTransactions.add(ptqItem);
                    }
                }
            }
        }
        
        return dependentTransactions;
    }
    
    public boolean doesTransactionHaveDependents(String primaryKey) {
        // True when at least one other loaded item carries this key in its modified payload.
        return getDependentTransactions(primaryKey).size() > 0 ? true :  false;
    }
    
    // Pending Transaction Export files
    private static String CSV_FILE_NAME = "PendingTransactionQ.csv";
    /**
     * Both file paths are built once at class load, so every export overwrites the same file under
     * that directory root.
     */
    private static String CSV_FILE = 
      AdfmfJavaUtilities.getDirectoryPathRoot(2) + "/" +  CSV_FILE_NAME; 

    private static String ERROR_LOG_FILE_NAME = "PendingTransactionErrorLog.txt";
    private static String ERROR_LOG_FILE = 
      AdfmfJavaUtilities.getDirectoryPathRoot(2) + "/" + ERROR_LOG_FILE_NAME;
    
    /**
     * Writes the list as last loaded (not re-read from the cache) to CSV, one row per item after a
     * fixed header, then opens an email with the file attached as text/csv.
     */
    public void exportPendingTransactions() {

        // Create file content
        try {
            FileWriter writer = new FileWriter(CSV_FILE);
            
            // write header
            CSVUtil.writeLine(writer, Arrays.asList(new Object[] {"Sequence #", "Object Name", "Primary Key", "Transaction Type", "Transaction Status", "Request Payload", "Timestamp"}));
            
            // Write out the table content
            for (PendingTransactionQItem ptqItem : pendingTransactions) {
                List<Object> list = new ArrayList<Object>(); 
                list.add(ptqItem.getSeqNo());
                list.add(ptqItem.getObjectName());
                list.add(ptqItem.getPrimaryKey());
                list.add(ptqItem.getTransactionType());
                list.add(ptqItem.getTransactionStatus());
                list.add(ptqItem.getModifiedPayload());
                list.add(ptqItem.getTimestamp());
                
                CSVUtil.writeLine(writer, list);
            }
            writer.flush();
            writer.close(); 
            
            // The email is only prepared after the writer is closed, so the attachment holds the
            // complete file.
            DeviceManagerFactory.getDeviceManager().sendEmail(null, null, "Pending Transactions", null, null, CSV_FILE, "text/csv");
            
        } catch (Exception e) {
            // Any failure in writing or emailing is caught here; nothing is rethrown and the
            // caller gets no signal beyond the log.
            if (logger.isLoggable(Level.WARNING)) 
                logger.warning("XXX Pending transaction q items error generating the export csv file");
            
            if (logger.isLoggable(Level.WARNING)) e.printStackTrace();
        }
    }
    
    /**
     * Looks up the item by sequence number in the loaded list only; an item added to the cache
     * after the last reload cannot be found here.
     */
    public void deletePendingTransaction(int seqNo) {
        PendingTransactionQItem basePTQItem = null;
        
        // Find the PTQ item to delete
        for (PendingTransactionQItem ptqItem : pendingTransactions) {
            if (seqNo == ptqItem.getSeqNo()) {
                basePTQItem = ptqItem;
                break;
            }
        }
        
        List<PendingTransactionQItem> ptqItemsToDelete = 
            new ArrayList<PendingTransactionQItem>();
        
        ptqItemsToDelete.add(basePTQItem);
                
        // If this item is a create, check and delete any dependents recursively
        if (basePTQItem != null && "c".equalsIgnoreCase(basePTQItem.getTransactionType())) {
            
            // Check dependent pending transactions
            ptqItemsToDelete = _findDependentPendingTransactions(basePTQItem, ptqItemsToDelete);

            // Check fail on dependent item calls
            for (PendingTransactionQItem ptqItem : pendingTransactions) {
                
                // Could be the same ID (not waiting on dependent), but a different seq no
                if (basePTQItem.getObjectId() == ptqItem.getObjectId() &&
                    basePTQItem.getSeqNo() != ptqItem.getSeqNo()) {
                    // These are entries for the same object id queued after (or before) the
                    // create, which the create's removal leaves without a record to act on.
                    ptqItemsToDelete.add(ptqItem);
                }
            }
        }
        
        // Delete the list of calculated pending transactions 
        OfflineCache cache = new OfflineCache();
        // The loaded list is not reloaded or announced here; listeners see the change after a
        // later refresh or transaction-complete event.
        cache.deleteFromPendingTransactionQ(ptqItemsToDelete);
    }
    
    public void deleteAllPendingTransactions() {
        
        // Delete all PTQ items
        OfflineCache cache = new OfflineCache();
        // Passes the whole loaded list, so entries queued since the last reload are not included,
        // then reloads to show whatever remains.
        cache.deleteFromPendingTransactionQ(pendingTransactions);
        _populatePendingTransactions();
        
        // notify everyone
        providerChangeSupport.fireProviderRefresh("pendingTransactions");
        AdfmfJavaUtilities.flushDataChangeEvent();
    }    
    
    /**
     * Walks create-after-create chains, adding each create's dependents. Non-create dependents
     * are added but not searched further. A dependency cycle between creates would recurse
     * without end.
     */
    private List<PendingTransactionQItem> _findDependentPendingTransactions(PendingTransactionQItem basePTQItem, List<PendingTransactionQItem> ptqItemsToDelete) {
        // Results are accumulated in the caller's list, which is both mutated and returned; the
        // returned reference is the same list passed in.
        if (basePTQItem != null) {
            List<PendingTransactionQItem> dependentItems = getDependentTransactions(basePTQItem.getPrimaryKey());
            
            if (dependentItems.size() <= 0) {
                return ptqItemsToDelete;
            }
            
            // Add these and check for more
            ptqItemsToDelete.addAll(dependentItems);
            
            // Check for more dependents (create after create scenario)
            for (PendingTransactionQItem dependentItem : dependentItems) {    
                // Only create dependents are searched further, because only a created record's key
                // can appear in later payloads as a "((...))" reference.
                if ("c".equalsIgnoreCase(dependentItem.getTransactionType())) {
                    ptqItemsToDelete = _findDependentPendingTransactions(dependentItem, ptqItemsToDelete);
                } else {
                    // found something, but not one we care about
                    continue;
                }
            }
        }
        
        return ptqItemsToDelete;
    }
    
    /**
     * Retry is delegated to the cache by sequence number; the loaded list is not reloaded here.
     */
    public void retryPendingTransaction(int seqNo) {
        
        OfflineCache cache = new OfflineCache();
        cache.retryPendingTransaction(seqNo);
    }
    
    public void retryPendingTransactions() {
        OfflineCache cache = new OfflineCache();
        cache.retryPendingTransactions();
    }
    
    public void sendPendingTransactionErrorLog(int seqNo) {

        // Create file content
        try {
            // The file is opened before the lookup, so when no entry matches seqNo an empty file
            // is still written and emailed.
            FileWriter writer = new FileWriter(ERROR_LOG_FILE);
            
            OfflineCache cache = new OfflineCache();
            PendingTransactionQDescrip ptqDescrip = cache.getPendingTransactionQ(seqNo);
            
            if (ptqDescrip != null) {
                writer.append("Object Type : " + ptqDescrip.getObjectType() + "\n");
                writer.append("Primary Key : " + ptqDescrip.getPrimaryKey() + "\n");
                writer.append("Transaction Type : " + ptqDescrip.getType() + "\n");
                writer.append("Timestamp : " + ptqDescrip.getTimestamp() + "\n");
                // The exception text is last and has no trailing newline.
                writer.append("Exception : " + ptqDescrip.getException());                
            }
            
            writer.flush();
            
            writer.close();
            
            // Reads the entry straight from the cache rather than the loaded list, so the log
            // reflects its current stored exception.
            DeviceManagerFactory.getDeviceManager().sendEmail(null, null, "Pending Transaction Error Log", null, null, ERROR_LOG_FILE, "text/text");
            
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) logger.warning("XXX Pending transaction q items error generating the export log text file");
            if (logger.isLoggable(Level.WARNING)) e.printStackTrace();
        }
    }

    // Refresh the pending transaction q
    public void refresh() {
        // Reload must come before the refresh event so listeners read the new contents.
        _populatePendingTransactions();
        
        // notify everyone
        providerChangeSupport.fireProviderRefresh("pendingTransactions");
        AdfmfJavaUtilities.flushDataChangeEvent();
    }

    // ProviderChangeSupport
    
    protected ProviderChangeSupport providerChangeSupport = new ProviderChangeSupport(this);

    public void addProviderChangeListener(ProviderChangeListener l) {
        providerChangeSupport.addProviderChangeListener(l); // add caller
        // register with TypeLibrary for transaction processing events
        try {
            // Registration repeats on every listener add; a failure is only logged, and the
            // provider listener stays added.
            TypeLibrary.getInstance().addProcessTransactionListener(this);
            
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) logger.warning("Unable to addProcessTransactionListener in pending transaction items : " + e.getMessage());
        }
    }

    public void removeProviderChangeListener(ProviderChangeListener l) {
        providerChangeSupport.removeProviderChangeListener(l); // remove caller
        // unregister from TypeLibrary transaction processing events
        try {
            // Unregisters from TypeLibrary on any listener removal, even if other provider
            // listeners remain.
            TypeLibrary.getInstance().removeProcessTransactionListener(this);
            
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) logger.warning("Unable to removeProcessTransactionListener in pending transaction items : " + e.getMessage());
        }
    }

    // IProcessTransactionListener
    
    @Override
    public void processingOfTransactionComplete(int seqNo) {
        // Refresh events are sent from a background thread by handing them to the MAF executor;
        // the list is reloaded before listeners are notified.
        if (AdfmfJavaUtilities.isBackgroundThread()) {
            // The Thread object is used only as a Runnable passed to the executor; it is never
            // started itself.
            MafExecutorService.execute(new Thread() {
                @Override
                public void run() {
                    _populatePendingTransactions();
                    providerChangeSupport.fireProviderRefresh("pendingTransactions");
                    AdfmfJavaUtilities.flushDataChangeEvent();
                }
            });
        } else {
          // On a non-background thread the same reload-then-notify sequence runs inline.
          _populatePendingTransactions();
          providerChangeSupport.fireProviderRefresh("pendingTransactions");
          AdfmfJavaUtilities.flushDataChangeEvent();
        }
    }
    
    /**
     * Object-level completions need no action here; only whole transaction completions reload the
     * list.
     */
    @Override
    public void processingOfObjectComplete(int objectId, String primaryKey, String localKey) {
    }
}
