/*
 * Displays screen content as an error with a custom status code, which defaults to 500.
 */
package com.oracle.determinations.interview.web.v2_0.controller.responses;

public final class DisplayErrorScreenResponse extends DisplayScreenResponse {
  private final int responseCode;

  public DisplayErrorScreenResponse(final String contentType, final String content) {
    this(contentType, content, 500);
  }

  /**
   * The superclass stores a status of 200 and applies no-cache, no-store headers, but
   * getResponseCode below returns this class's own code instead.
   */
  public DisplayErrorScreenResponse(final String contentType, final String content, final int responseCode) {
    super(contentType, content);

    this.responseCode = responseCode;
  }

  @Override
  public int getResponseCode() {
    return responseCode;
  }
}
