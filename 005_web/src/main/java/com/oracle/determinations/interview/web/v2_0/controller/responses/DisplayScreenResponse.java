/*
 * Holds rendered screen content with its content type and status code, defaulting to 200.
 * Construction always applies no-cache, no-store headers, so screen pages are never cached.
 */
package com.oracle.determinations.interview.web.v2_0.controller.responses;

public class DisplayScreenResponse extends Response {

  /**
   * The encoding is fixed and reported on its own through getCharacterEncoding; it is not part of
   * contentType.
   */
  private final String characterEncoding = "utf-8";

  private final String contentType;
  private final String content;
  private final int statusCode;

  public DisplayScreenResponse(final String contentType, final String content) {
    this(contentType, content, 200);
  }

  public DisplayScreenResponse(final String contentType, final String content, final int statusCode) {
    this.contentType = contentType;
    this.content = content;
    this.statusCode = statusCode;

    // Headers are set in the constructor, so even subclasses such as the error screen get them.
    CacheControl.NO_CACHE_NO_STORE.asHeaders(this);
  }

  public String getCharacterEncoding() {
    return characterEncoding;
  }

  public String getContent() {
    return content;
  }

  @Override
  public String toString() {
    // The debug text has three lines, for content type, encoding and content.
    String result = "";
    result += "contentType:" + getMimeType() + "'\n";
    result += "characterEncoding:" + getCharacterEncoding() + "'\n";
    result += "content:" +  getContent() + "\n";
    return result;
  }

  @Override
  public int getResponseCode() {
    return statusCode;
  }

  @Override
  public String getMimeType() {
    return contentType;
  }
}
