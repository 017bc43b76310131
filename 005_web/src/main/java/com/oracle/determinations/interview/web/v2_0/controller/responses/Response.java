/*
 * Base of every controller response: subclasses give a MIME type and status code, and all headers
 * collect in one map through setHeader.
 */
package com.oracle.determinations.interview.web.v2_0.controller.responses;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class Response {
  /**
   * Setting a name a second time replaces its earlier value.
   */
  private Map<String, Object> headers = new HashMap<String, Object>();

  public abstract String getMimeType();

  public abstract int getResponseCode();

  public final Map<String, Object> getHeaders() {
    // Callers get a read-only view, so headers can only be changed through setHeader.
    return Collections.unmodifiableMap(headers);
  }

  public final void setHeader(final String name, final Object value) {
    // Null fails every instanceof check, so it throws IllegalArgumentException like any other
    // type.
    if (value instanceof String || value instanceof Long || value instanceof Integer) {
      headers.put(name, value);
    } else {
      throw new IllegalArgumentException("header must be a String, long or int");
    }
  }
}
