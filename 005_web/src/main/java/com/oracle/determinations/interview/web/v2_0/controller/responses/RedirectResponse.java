/*
 * Builds an internal 302 redirect from the session's virtual context path and an interview URI.
 * Its path segments are encoded only up to the first empty one.
 */
package com.oracle.determinations.interview.web.v2_0.controller.responses;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.util.URI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RedirectResponse extends Response {

  private final URI uri;
  private final String contextPath;

  public RedirectResponse(final SessionContext sessionContext, final URI uri) {
    // The context path is read once, at construction, and is not looked up again later.
    this.contextPath = sessionContext.getVirtualContextPath();
    this.uri = uri;
  }

  public URI getURI() {
    return uri;
  }

  public String getContextPath() {
    return contextPath;
  }

  public String getRedirectURI() {
    return makeEncodedURIString(contextPath, uri);
  }

  @Override
  public String getMimeType() {
    return "text/html";
  }

  @Override
  public int getResponseCode() {
    return 302;
  }

  /**
   * Segments nest: a segment is added only when every earlier one is non-empty. For action
   * "start", an empty rulebase and locale "en", only "start" is kept and the locale is dropped.
   * Additional params need action, rulebase and locale.
   */
  public static String makeEncodedURIString(String contextPath, URI uri) {
    List<String> params = new ArrayList<String>();

    if (uri.getAction().length() > 0) {
      params.add(uri.getAction());
      if (uri.getRulebase().length() > 0) {
        params.add(uri.getRulebase());
        if (uri.getLocale().length() > 0) {
          params.add(uri.getLocale());
          if (uri.getAdditionalParams().length > 0) {
            Collections.addAll(params, uri.getAdditionalParams());
          }
        }
      }
    }
    // The context path is joined directly, with no separator added; query params are encoded from
    // the URI whatever segments were kept.
    return contextPath + URI.getEncodedURIPath(uri.getQueryParams(), params.toArray(new String[] {}));
  }
}
