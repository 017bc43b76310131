/*
 * Redirects with status 302 to an absolute target URL that is kept exactly as given.
 */
package com.oracle.determinations.interview.web.v2_0.controller.responses;

public final class ExternalRedirectResponse extends Response {

  private final String targetURL;

  @Override
  public String getMimeType() {
    return "text/html";
  }

  @Override
  public int getResponseCode() {
    return 302;
  }

  public ExternalRedirectResponse(final String targetURL) {
    // Unlike RedirectResponse, it adds no context path and does no encoding.
    this.targetURL = targetURL;
  }

  public String getTargetURL() {
    return targetURL;
  }

}
