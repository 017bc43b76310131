/*
 * Holds a cached record keyed by an int url id, with a timestamp and a JSON object, and converts
 * that JSON to and from a string for storage. dataAsString writes null data as an empty string.
 * dataFromString turns an empty or null string back into null through decodeJSON, so a round trip
 * keeps null as null.
 */
package oracle.apps.mobile.persistence.offline.cache;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LOVDescrip {
    public LOVDescrip() {
    }

    public int urlId;
    public long timestamp;
    public JSONObject data;
    
    public void setUrlId( int urlId ) {
        this.urlId = urlId;
    }
    
    public int getUrlId() {
        return urlId;
    }
 
    public void setTimestamp( long timestamp ) {
        this.timestamp = timestamp;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public void setData( JSONObject data ) {
        this.data = data;
    }
    
    public JSONObject getData() {
        return data;
    }
    
    public String dataAsString() {
        if (data == null)
            return "";
        else
            return data.toString();
    }

    public void dataFromString( String value ) {
        data = decodeJSON(value);
    }
    
    /**
     * Parses s with a JSONTokener into a JSONObject. Malformed text is rethrown as CacheException,
     * which must be unchecked since no throws clause is declared, so callers get an exception
     * rather than null.
     */
    public static JSONObject decodeJSON ( String s ) {
        if (s == null || s.length()==0)
            return null;
        JSONObject payload;
        try {
             JSONTokener tokenizer = new JSONTokener(s);
             payload = new JSONObject(tokenizer);
           } catch (JSONException e) {
               throw new CacheException( "Failed to deserialize JSON", e);
           }
        return payload;
    }
    
    @Override
    public String toString() {
        // Shows the url id and the JSON text; the timestamp is left out.
        return "UrlId: " + getUrlId() + ", Data: " + dataAsString();
    }

}
