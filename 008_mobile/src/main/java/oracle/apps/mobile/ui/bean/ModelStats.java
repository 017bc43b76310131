/*
 * Times named transactions and the named events inside them, but only while stats are enabled. A
 * caller starts a transaction, wraps steps in startEvent/endEvent pairs, then ends the
 * transaction. Each finished event joins the open transaction, and each finished transaction joins
 * the shared list that getStats turns into text. Only one transaction and one event can be open at
 * a time.
 */
package oracle.apps.mobile.ui.bean;

import java.util.ArrayList;
import java.util.Date;

import oracle.apps.mobile.util.ADFMobileLogger;

public class ModelStats {
    
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(ModelStats.class);
    
    /**
     * Created on the first getInstance call; later calls return the same object, so all callers
     * share one open transaction and one history.
     */
    private static ModelStats _instance = null;
    private ModelTransaction currentTransaction = null;
    private ModelEvent currentEvent = null;

    /**
     * Defaults to false, so every start and end call returns at once until setEnableStats(true) is
     * called.
     */
    private boolean enableStats = false;
    
    public static String REQUEST_RESPONSE = "RequestRespone";
    public static String NETWORK_READ = "NetworkRead";
    public static String JSON_PROCESSING = "JSONProcessing";
    public static String CREATE_COLLECTION = "CreateCollection";
    public static String CREATE_ITEM = "CreateItem";
    
    public static ModelStats getInstance() {
        if (_instance == null)
            _instance = new ModelStats();
        
        return _instance;
    }
    
    /**
     * Finished transactions in the order they ended; nothing here removes entries, so the list
     * keeps growing while stats are on.
     */
    ArrayList<ModelTransaction> transactions = new ArrayList<ModelTransaction>();
    
    public void setEnableStats (boolean enableStats) {
        this.enableStats = enableStats;
    }

    public boolean isEnableStats() {
        return enableStats;
    }
    
    /**
     * Calling this again before endTransaction replaces the open transaction, and it is lost along
     * with its events.
     */
    public void startTransaction(String name) {
        if (!this.enableStats) return;
        currentTransaction = new ModelTransaction(name);
    }
    
    public void endTransaction() {
        if (!this.enableStats) return;
        if (currentTransaction == null) return;
        currentTransaction.endTransaction();
        transactions.add(currentTransaction);
        currentTransaction = null;
    }
    
    /**
     * Ignored when no transaction is open. A second startEvent before endEvent discards the first
     * event.
     */
    public void startEvent(String name) {
        if (!this.enableStats) return;
        if (currentTransaction == null) return;
        currentEvent = new ModelEvent(name);
    }
    
    public void endEvent() {
        if (!this.enableStats) return;
        // An event still open when its transaction ends stays unrecorded, because endTransaction
        // clears currentTransaction and this check then returns.
        if (currentTransaction == null || currentEvent == null) return;
        currentEvent.endEvent();
        currentTransaction.add(currentEvent);
        currentEvent = null;
    }
    
    public String getStats() {
        dumpTransactions();
        return _getStats();
    }
        
    public void dumpTransactions() {
    }
    private String _getStats() {
        if (transactions == null) {
            return "NO STATS AVAILABLE";
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("XXXPERF:  Start model performance dump....\n");

        for(int t=0; t < transactions.size(); t++) {
            ModelTransaction trans = transactions.get(t);
            // Transaction "Load" taking 250 ms gives "XXXPERF:  Transaction - Load total time =
            // 250", and its events follow on indented lines.
            sb.append("XXXPERF:  Transaction - " + trans.name + " total time = " + trans.lapsedTime + "\n");
            for(int e=0; e < trans.events.size(); e++) {
                ModelEvent event = trans.events.get(e);
                sb.append("XXXPERF:    Event - " + event.name + " total time = " + event.lapsedTime + "\n");
            }
        }
        sb.append("XXXPERF:  End model performance dump....\n");            
        return sb.toString();
    }
    
    
    
    
    
    class ModelTransaction {
        
        protected ArrayList<ModelEvent> events;
        protected String name = null;
        private Date start = null;
        protected long lapsedTime = 0;
    
        public ModelTransaction(String name) {
            this.name = name;
            events = new ArrayList<ModelEvent>();
            start = new Date();
        }
        
        public void endTransaction() {
            Date end = new Date();
            // Milliseconds between construction and this call. For example, start at 1000 and end
            // at 1250 give 250.
            lapsedTime = end.getTime() - start.getTime();        
        }
        
        public void add(ModelEvent event) {
            events.add(event);
        }
    }
    
    class ModelEvent {
        
        protected String name = null;
        private Date start = null;
        protected long lapsedTime = 0;
        
        public ModelEvent(String name) {
            this.name = name;
            start = new Date();
        }
        
        public void endEvent() {
            Date end = new Date();
            lapsedTime = end.getTime() - start.getTime();
        }
        
    }
    
    
}
