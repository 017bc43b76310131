package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.w3c.encoding.URLUTF8Encoder;

import java.io.Serializable;

/**
 * Class representing an interview attachment as posted by a request.
 */
public class WebInterviewFileUpload implements Serializable {
  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = -2971839592373184062L;

  /**
   * The file name as given by the client. It is possible the file name does
   * not map to an actual file.
   */
  private final String fileName;
  /**
   * The uploaded content bytes for the file.
   */
  private final byte[] content;
  /**
   * An identifier. (We make no guarantees on the structure of it)
   */
  private final String id;
  
  /**
   * Construct an interview file uploaded file model object.
   *
   * @param fileName the file name as provided by the client.
   * @param content the content bytes of the file.
   * @param id the ID of the file.
   */
  public WebInterviewFileUpload(String fileName, byte[] content, String id) {
    this.fileName = fileName;
    // The array is kept as given, not copied, so changes to it by the caller show through
    // getContent.
    this.content  = content;
    this.id       = id;
  }

  /**
   * Getter for the file name of the uploaded file.
   * @return The file name.
   */
  public String getFileName() {
    return fileName;
  }

  /**
   * Getter for the content of the uploaded file.
   * @return The content.
   */
  public byte[] getContent() {
    return content;
  }
    
  /**
   * Get a URL encoded ID value.
   * @return The URL encoded form of the ID value.
   */
  public String getId() {
    // Encoded for use as a request parameter name in the page; map lookups on the server side use
    // getRawId.
    return URLUTF8Encoder.encode(id);
  }
  
  /**
   * Get the raw, non-encoded form of the ID value.
   * @return The raw, non-encoded form of the ID value.
   */
  public String getRawId() {
    return id;
  }
}
