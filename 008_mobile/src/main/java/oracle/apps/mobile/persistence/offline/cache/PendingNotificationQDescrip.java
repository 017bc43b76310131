/*
 * Holds one row of the pending notification queue (sequence number, message, timestamp, object
 * type and primary key). Fields are public and written directly; there are only getters.
 */
package oracle.apps.mobile.persistence.offline.cache;

public class PendingNotificationQDescrip {
    public int seqNo;
    public String message;
    public long timestamp;
    public String objectType;
    public String primaryKey;

    public PendingNotificationQDescrip() {
    }

    
	public int getSeqNo() {
		return seqNo;
	}


	public String getMessage() {
		return message;
	}


	public long getTimestamp() {
		return timestamp;
	}


	public String getObjectType() {
		return objectType;
	}


	public String getPrimaryKey() {
		return primaryKey;
	}

}
