/*
 * Holds one page of lookup entries plus the paging fields count, hasMore, limit and offset, all
 * set through setters. Callers read the entries as an array that is never null, or by code through
 * a map built on first use. getMeaningForCodeFromLookup goes through that map to turn a code into
 * its meaning.
 */
package oracle.apps.crm.mobile.ui.serviceRequest.rest;

import java.util.HashMap;
import java.util.Map;

public class SRLookupList {

    private SRLookup[] items;
    private int count;
    private boolean hasMore;
    private int limit;
    private int offset;
    private Map<String, SRLookup> srLookupMap;

    public SRLookupList() {
        super();
    }

    public void setItems(SRLookup[] items) {
        this.items = items;
    }

    /**
     * Returns an empty array instead of null when no items were set, so callers can loop without a
     * null check.
     */
    public SRLookup[] getItems() {
        if(items == null) {
            return new SRLookup[0];
        }
        return items;
    }

    public int getItemsLength() {
        if (items == null) {
            return 0;
        }

        return items.length;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public boolean getHasMore() {
        return hasMore;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }

    public Map<String, SRLookup> getSrLookupMap() {
        if(srLookupMap == null) {
            // Capacity is sized so that filling the map stays under the default 0.75 load factor:
            // 4 items give ceil(5.33) = 6.
            int initialMapSize = (int)Math.ceil(getItemsLength() / 0.75);
            srLookupMap = new HashMap<String, SRLookup>(initialMapSize);
            // The map is built only on the first call and then kept, so it shows the items as they
            // were at that moment; if two entries share a code, the later one wins.
            for(int i=0; i < getItemsLength(); i++) {
                SRLookup srLookup = items[i];
                srLookupMap.put(srLookup.getLookupCode(), srLookup);
            }
        }
        return srLookupMap;
    }
    
    public String getMeaningForCodeFromLookup(String theCode){
        SRLookup srLookup = getSrLookupMap().get(theCode);
            // Returns null both for an unknown code and for an entry whose meaning is null.
            return srLookup == null ? null : srLookup.getMeaning();
        
    }
    
    /**
     * 
     * @return true if this sr lookup list is "empty", ie has no items, otherwise false 
     */
    public boolean isListEmpty() {
        
        return (items == null || items.length < 1);
    }

    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer("\n* SRLookupList\n");

        sb.append("count: " + getCount()).append("\n");
        sb.append("offset: " + getOffset()).append("\n");
        sb.append("limit: " + getLimit()).append("\n");

        // getItems never returns null, so the length line is always written, showing 0 when no
        // items were set.
        if (getItems() != null) {
            sb.append("sr lookup list items data array length:" + getItemsLength()).append("\n");
        }

        return sb.toString();
    }

}
