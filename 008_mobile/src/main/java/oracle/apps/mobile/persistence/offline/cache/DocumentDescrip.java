/*
 * Mutable holder of one stored document's id, name, file path and timestamp, filled through
 * setters and read through getters. Nothing is validated, so an unset field reads back as 0 or
 * null.
 */
package oracle.apps.mobile.persistence.offline.cache;

/**
 * A row of the document table: a document stored on the device.
 */
public class DocumentDescrip {
  private int documentId;
  private String documentName;
  private String filePath;
  /**
   * The timestamp is kept as a plain long; this class never interprets it or its unit.
   */
  private long timestamp;

  public int getDocumentId() {
    return documentId;
  }

  public void setDocumentId(int documentId) {
    this.documentId = documentId;
  }

  public String getDocumentName() {
    return documentName;
  }

  public void setDocumentName(String documentName) {
    this.documentName = documentName;
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }
}
