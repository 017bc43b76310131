/*
 * Holds one cached attachment record (a url id, a timestamp, a document id and a file path), each
 * with a plain getter and setter and no checks or defaults.
 */
package oracle.apps.mobile.persistence.offline.cache;

public class AttachmentDescrip {
     /**
      * urlId has package access, unlike the other fields, so code outside this package reaches it
      * only through getUrlId and setUrlId.
      */
     int urlId;
     public long timestamp;
     public String documentId;
     public String filePath;
     
     public AttachmentDescrip() {
     }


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


	public void setDocumentId( String documentId ) {
		this.documentId = documentId;
	}


	public String getDocumentId() {
		return documentId;
	}


	public void setFilePath( String filePath ) {
		this.filePath = filePath;
	}


	public String getFilePath() {
		return filePath;
	}
}
