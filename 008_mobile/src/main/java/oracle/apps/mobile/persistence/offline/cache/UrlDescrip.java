/*
 * Holds one cached URL entry: its id, URL string, long timestamp and a hasMore flag that starts
 * false; fields are public, with getters for all but hasMore.
 */
package oracle.apps.mobile.persistence.offline.cache;

/**
 * The Cache Engine's representation of cache meta data
*/
public class UrlDescrip {
    
    public int id;
    public String url;
    public long timestamp;
    public boolean hasMore = false;

    public UrlDescrip() {
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
}
