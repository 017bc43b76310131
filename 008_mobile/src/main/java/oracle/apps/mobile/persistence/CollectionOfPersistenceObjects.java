/*
 * A list of PersistenceObject entries that also carries paging state (count, offset, limit,
 * hasMore) and the TypeDefinition that supplies its collection actions. Each instance gets a key
 * of "C" plus a number from a static counter shared by all instances, so keys run C0, C1 and so on
 * in creation order. getLastCachedDateTime reports the oldest cache timestamp among the entries.
 */
package oracle.apps.mobile.persistence;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.ADFMobileLogger;

/** Subclass of ArrayList which holds extra fields such as offset and limit */
public class CollectionOfPersistenceObjects extends ArrayList<PersistenceObject> {
  
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(CollectionOfPersistenceObjects.class);  
    
    private static final long serialVersionUID = 3833089790739453176L;
    /**
     * Shared by all instances; each initializeMyKey call takes the current value and then
     * increments it.
     */
    private static int nextKey = 0;

    public CollectionOfPersistenceObjects() {super();  initializeMyKey();}
    public CollectionOfPersistenceObjects(TypeDefinition t) {defintion = t;  initializeMyKey();}
    
    private String myKey = "0";
    
    /**
     * Public, so calling it again replaces this collection's key with the next number.
     */
    public void initializeMyKey() {
        myKey = "C"+nextKey++;
    }

    public String getKey() {
        return myKey;
    }

    /** return all of the collection action names from the typeDef */
    public String[] getActionNames() {
        return defintion.getCollectionActionNamess();
    }

    /** return the named action from the typeDef */
    public Action getAction(String name) {
        return defintion.getAction(name, false);
    }

    public TypeDefinition getDefintion() {
        return defintion;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Starts from the current time and keeps any parsed entry timestamp that is earlier, so an
     * empty list, or one whose timestamps all fail to parse, yields now. The formatted result is
     * also stored in lastCachedDateTime.
     */
    public String getLastCachedDateTime() {

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(OfflineCache.getTimeFormat());
        Date theDate;
        for (PersistenceObject po : this) {
            try {
                theDate = sdf.parse(po.__lastCachedDateTime);
                if ((theDate != null) && (theDate.getTime() < date.getTime()))
                    date = theDate;
            } catch (Exception e) {
                //If we fail just ignore the element.
            }
        }
        lastCachedDateTime = sdf.format(date);
        return lastCachedDateTime;
    }
    protected TypeDefinition defintion = null;
    /**
     * Stays -1 until setCount is called; limit defaults to 15 and offset to 0.
     */
    protected int count = -1;
    protected boolean hasMore = false;
    protected int limit = 15;
    protected int offset = 0;
    public String lastCachedDateTime;
}
