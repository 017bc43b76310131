/*
 * Holds one cached record's URL id, sequence number, primary key and object type; fields are
 * public and set directly, and the getters only read them back.
 */
package oracle.apps.mobile.persistence.offline.cache;

public class RecordDescrip {
    
    public int urlId;
    public int seqNo;
    public String primaryKey;
    public String objectType;

    public RecordDescrip() {
    }
    
    public int getUrlId() {
        return urlId;
    }
    
    public int getSeqNo() {
        return seqNo;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }
    
    public String getObjectType() {
        return objectType;
    }
}
