/*
 * Holds a cached record with an int url id, a timestamp and a JSON object, using the same string
 * conversion as LOVDescrip. dataAsString stores null data as an empty string, and dataFromString
 * parses text back through decodeJSON. Unlike LOVDescrip, it has no toString override.
 */
package oracle.apps.mobile.persistence.offline.cache;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ManyToManyRelDescrip {
    public ManyToManyRelDescrip() {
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

    /**
     * The assignment runs only after decodeJSON returns, so if parsing throws, the existing data
     * is left unchanged.
     */
    public void dataFromString( String value ) {
        data = decodeJSON(value);
    }
    
    /**
     * Like LOVDescrip.decodeJSON, a null or empty string (as written by dataAsString for null
     * data) yields null.
     */
    public static JSONObject decodeJSON ( String s ) {
        // Malformed JSON is rethrown as an unchecked CacheException with the JSONException as its
        // cause, so dataFromString can throw.
        if (s == null || s.length() == 0)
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
}
