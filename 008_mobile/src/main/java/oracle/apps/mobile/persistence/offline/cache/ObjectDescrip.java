/*
 * Holds one cached object: its type and primary key, a timestamp, a JSON payload, several counters
 * and bookkeeping fields, and the field names used for primary, secondary and tertiary display
 * lines. Fields are public and set directly; only some have getters, and none have setters. The
 * payload moves to and from storage as text through payloadAsString and payloadFromString.
 */
package oracle.apps.mobile.persistence.offline.cache;

import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class ObjectDescrip {
    public String objectType;
    public String primaryKey;
    public long timestamp;
    public JSONObject payload;
    public int etag;
    public int objectId;
    public String hasCanonical;
    public int count;
    public long lastAccessed;
    public double score;
    public String primaryField;
    public String primaryPrefixField;
    public String primarySuffixField;
    public String primaryDisplayType;
    public String secondaryField;
    public String secondaryPrefixField;
    public String secondarySuffixField;
    public String secondaryDisplayType;
    public String tertiaryField;
    public String tertiaryPrefixField;
    public String tertiarySuffixField;
    public String tertiaryDisplayType;
    public Object transientData;
    public String isFavourite;

    public String getObjectType() {
        return objectType;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public JSONObject getPayload() {
        // Returns a fresh empty JSONObject when payload is null, so callers can read keys without
        // a null check. That new object is not stored, so anything put into it is lost.
        if ( payload == null ) return new JSONObject();
        return payload;
    }

    public int getEtag() {
        return etag;
    }

    public int getObjectId() {
        return objectId;
    }

    public String getHasCanonical() {
        return hasCanonical;
    }

    public int getCount() {
        return count;
    }

    public long getLastAccessed() {
        return lastAccessed;
    }

    public double getScore() {
        return score;
    }

    public Object getTransientData() {
        return transientData;
    }

    public String getIsFavourite() {
        return isFavourite;
    }

    /**
     * A null payload becomes an empty string here, whereas getPayload substitutes an empty object
     * instead.
     */
    public String payloadAsString() {
        if ( payload == null )
            return "";
        else
            return payload.toString();
    }

    public void payloadFromString( String value ) {
        // Parsing is delegated to Utility.decodeJSON, so how empty or bad text is treated is
        // decided there.
        payload = Utility.decodeJSON( value );
    }

    @Override
    public String toString() {
        // Lists only some fields: the prefix, suffix and display-type fields and isFavourite are
        // left out, and the output ends with a trailing comma and space.
        StringBuilder str = new StringBuilder();
        str.append("objectType="+objectType+", ");
        str.append("primaryKey="+primaryKey+", ");
        str.append("timestamp="+timestamp+", ");
        str.append("etag="+etag+", ");
        str.append("objectId="+objectId+", ");
        str.append("hasCanonical="+hasCanonical+", ");
        str.append("count="+count+", ");
        str.append("lastAccessed="+lastAccessed+", ");
        str.append("score="+score+", ");
        str.append("primaryField="+primaryField+", ");
        str.append("secondaryField="+secondaryField+", ");
        str.append("tertiaryField="+tertiaryField+", ");
        str.append("transientData="+transientData+", ");
        str.append("payload="+payload+", ");
        return str.toString();
    }
}
