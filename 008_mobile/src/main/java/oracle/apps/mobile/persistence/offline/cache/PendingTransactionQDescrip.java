/*
 * Holds one row of the pending transaction queue: sequence number, object id, type, object type,
 * primary key, status, try count, and two JSON payloads (modified and local). Both payloads are
 * stored as text, with null written as an empty string, and read back through Utility.decodeJSON.
 * Most fields are public; recordName, tryCount and noteId have package access, and localKey is
 * private behind its accessors.
 */
package oracle.apps.mobile.persistence.offline.cache;

import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class PendingTransactionQDescrip {
     public int seqNo;
     public int objId;
     public JSONObject modifiedPayload;
     public long timestamp;
     public String type;
     public String objectType;
     public String primaryKey;
     /**
      * Both this field and setRecordName have package access, so only code in this package can set
      * the record name.
      */
     String recordName;
     public String transactionStatus;
     /**
      * tryCount is read through getTryCount but has no setter. noteId has neither a getter nor a
      * setter and appears only in toString.
      */
     int tryCount;
     public String typeName;
     String noteId;
     public JSONObject localPayload;
     public String exception;
     private String localKey;
     
     public PendingTransactionQDescrip() {
     }


	public void setSeqNo( int seqNo ) {
		this.seqNo = seqNo;
	}


	public int getSeqNo() {
		return seqNo;
	}


	public void setObjId( int objId ) {
		this.objId = objId;
	}


	public int getObjId() {
		return objId;
	}


	public JSONObject getModifiedPayload() {
		return modifiedPayload;
	}
	
	public void setTimestamp( long timestamp ) {
		this.timestamp = timestamp;
	}


	public long getTimestamp() {
		return timestamp;
	}


	public void setType( String type ) {
		this.type = type;
	}


	public String getType() {
		return type;
	}


	public void setObjectType( String objectType ) {
		this.objectType = objectType;
	}


	public String getObjectType() {
		return objectType;
	}


	public void setPrimaryKey( String primaryKey ) {
		this.primaryKey = primaryKey;
	}


	public String getPrimaryKey() {
		return primaryKey;
	}


	void setRecordName( String recordName ) {
		this.recordName = recordName;
	}


	public String getRecordName() {
		return recordName;
	}


	public String getTransactionStatus() {
		return transactionStatus;
	}


	public int getTryCount() {
		return tryCount;
	}


	public String getTypeName() {
		return typeName;
	}


	public JSONObject getLocalPayload() {
		return localPayload;
	}


	public String getException() {
		return exception;
	}
	
	/**
	 * Writing null as an empty string lets modifiedPayloadFromString hand the stored text back to
	 * Utility.decodeJSON, which then decides what empty text yields.
	 */
	public String modifiedPayloadAsString() {
	   if ( modifiedPayload == null )
	     return "";
	   else
	     return modifiedPayload.toString();
	}

	public void modifiedPayloadFromString( String value ) {
		modifiedPayload = Utility.decodeJSON( value );
	}
	
	public String localPayloadAsString() {
	   if ( localPayload == null )
	     return "";
	   else
	     return localPayload.toString();
	}

	public void localPayloadFromString( String value ) {
		localPayload = Utility.decodeJSON( value );
	}
	
	public void setLocalKey( String localKey ) {
		this.localKey = localKey;
	}


	/**
	 * Falls back to primaryKey while no local key is set: a record with primaryKey "42" and no
	 * local key reports "42". Setting localKey to null restores this fallback.
	 */
	public String getLocalKey() {
		if ( localKey == null )
			return primaryKey;
		return localKey;
	}
	
	@Override
	public String toString() {
	     // Leaves out localKey, and the output ends with a trailing comma and space.
	     StringBuilder str = new StringBuilder();
	    str.append("seqNo="+seqNo+", ");
	    str.append("objId="+objId+", ");
	    str.append("timestamp="+timestamp+", ");
	    str.append("type="+type+", ");
	    str.append("objectType="+objectType+", ");
	    str.append("primaryKey="+primaryKey+", ");
	    str.append("recordName="+recordName+", ");
	    str.append("transactionStatus="+transactionStatus+", ");
	    str.append("tryCount="+tryCount+", ");
	    str.append("typeName="+typeName+", ");
	    str.append("noteId="+noteId+", ");
	    str.append("modifiedPayload="+modifiedPayload+", ");
	    str.append("localPayload="+localPayload+", ");
	    str.append("exception="+exception+", ");
	    return str.toString();
	}
}
