/*
 * Exposes the pending notification queue to the UI as a list of PendingNotificationQItem objects.
 * The constructor loads the list from an OfflineCache. refresh reloads it, fires a provider
 * refresh and flushes data change events so bound views update. Adds and deletes go straight to
 * the cache, and exceptions there are logged at warning level and not rethrown. Only
 * deleteAllPendingNotifications also updates the in-memory list; after the other add or delete
 * calls, the list matches the cache again only once refresh runs.
 */
package oracle.apps.mobile.persistence.offline.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.ProviderChangeSupport;
import oracle.apps.mobile.usage.UsageConstants;
import oracle.apps.mobile.usage.UsageMonitor;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

/**
 * Contains methods to process pending notification items.
 */
public class PendingNotificationQItems {
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(PendingNotificationQItems.class);

    /**
     * Public and mutable, and getPendingNotifications returns this same list, so callers share it.
     */
    public ArrayList<PendingNotificationQItem> pendingNotifications = new ArrayList<PendingNotificationQItem>();

    /**
     * Used by deleteAllPendingNotifications and refresh to tell bound components that the
     * pendingNotifications collection changed.
     */
    protected ProviderChangeSupport providerChangeSupport = new ProviderChangeSupport(this);
    
    public PendingNotificationQItems() {
        _populatePendingNotifications();
    }

    public ArrayList<PendingNotificationQItem> getPendingNotifications() {
        // Every call logs one usage record while tracking is enabled, so a view that reads the
        // getter repeatedly logs repeatedly.
        if(Utility.isUsageTrackingEnabled()){
        Map<String,String> usageLog =  new HashMap<String,String>();
        usageLog.put( "viewName", "Notifications");
        usageLog.put( "action", UsageConstants.Action.READ.getValue());
        usageLog.put( "objectType", "Notifications");
        UsageMonitor.logMapInfo(usageLog);
        }
        return pendingNotifications;
    }

    private void _populatePendingNotifications() {
        // Clearing first makes refresh replace the list instead of appending duplicate items for
        // rows already loaded.
        pendingNotifications.clear();
        OfflineCache cache = new OfflineCache();

        List<PendingNotificationQDescrip> ptqDescrips = cache.getPendingNotificationQ();

        // Copies each queue row field by field into a new item; selected stays false and
        // displayTimestamp stays null until getDisplayTimestamp computes it.
        for (PendingNotificationQDescrip ptqDescrip : ptqDescrips) {
            PendingNotificationQItem ptqItem = new PendingNotificationQItem();

            ptqItem.objectType = ptqDescrip.getObjectType();
            ptqItem.primaryKey = ptqDescrip.getPrimaryKey();
            ptqItem.seqNo = ptqDescrip.getSeqNo();
            ptqItem.timestamp = ptqDescrip.getTimestamp();
            ptqItem.message = ptqDescrip.getMessage();
            pendingNotifications.add(ptqItem);
        }
    }
    
    /**
     * Saves a pending notification to the pending notification queue.
     *
     * @param pnqDescrip PendingNotificationQDescrip to be added
     */
    public void addToPendingNotificationQ(PendingNotificationQDescrip pnqDescrip) {
        // Any exception from the cache is logged and dropped, so the caller cannot tell that the
        // add failed.
        try {
            OfflineCache cache = new OfflineCache();
            cache.addToPendingNotificationQ(pnqDescrip);

        } catch (Exception e) {
            if ( logger.isLoggable( Level.WARNING ) ) {
                // The message text is added only when pnqDescrip is not null, so building the log
                // line cannot itself throw.
                logger.warning("Unable to add notification to q "+(pnqDescrip != null ? " for message : " + pnqDescrip.getMessage(): ""));
            }
        }
    }

    /**
     * Deletes only the sequence numbers that also appear in the loaded list: for seqNos [3, 7]
     * with loaded items 3 and 5, only 3 is passed to the cache. If nothing matches, an empty list
     * is passed. A null seqNos throws inside the try only when the list is non-empty, and is then
     * just logged.
     */
    public void deletePendingNotifications(List<Integer> seqNos){

        try {
            List<Integer> pnqItemsToDelete = new ArrayList<Integer>();
            for (PendingNotificationQItem pnqItem : pendingNotifications) {
                // contains autoboxes the int seqNo, so matching is by Integer value.
                if (seqNos.contains(pnqItem.getSeqNo()))
                  pnqItemsToDelete.add(pnqItem.getSeqNo());
            }
            OfflineCache cache = new OfflineCache();
            cache.deleteFromPendingNotificationQ(pnqItemsToDelete);

        } catch (Exception e) {
            if ( logger.isLoggable( Level.WARNING ) ) {
                logger.warning("Unable to delete from notification q seqNos : " + seqNos
                         + "\n failed with error : " + e.getMessage());
            }
        }

    }

    /**
     * Passing null to deleteFromPendingNotificationQ clears the whole queue here. The in-memory
     * pendingNotifications list is cleared before the listeners fire.
     */
    public void deleteAllPendingNotifications()  {
        try {
            OfflineCache cache = new OfflineCache();
            cache.deleteFromPendingNotificationQ(null);
            pendingNotifications.clear();
            // Notify listeners that the provider changed.
            providerChangeSupport.fireProviderRefresh( "pendingNotifications" );
            // Flush pending data change events to the UI.
            AdfmfJavaUtilities.flushDataChangeEvent();
        } catch (Exception e) {
            if ( logger.isLoggable( Level.WARNING ) ) {
                logger.warning("Unable to delete all from notification q\n failed with error : " + e.getMessage());
            }
        }
    }

    /**
     * Refresh the pending notification queue
     */
    public void refresh() {
        // Reloads through a new OfflineCache, so rows added or deleted through this class since
        // the last load now appear.
        _populatePendingNotifications();
        // Notify listeners that the provider changed.
        providerChangeSupport.fireProviderRefresh( "pendingNotifications" );
        // Flush pending data change events to the UI.
        AdfmfJavaUtilities.flushDataChangeEvent();
    }
}
