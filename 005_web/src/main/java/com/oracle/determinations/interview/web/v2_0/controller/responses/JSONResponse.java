/*
 * Carries a JSON body with a status code, defaulting to 200, and always sets no-cache, no-store
 * headers. A third constructor builds the body from a single interview error.
 */
package com.oracle.determinations.interview.web.v2_0.controller.responses;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.json.JSONDataWriter;
import com.oracle.determinations.util.json.JSONObject;

import java.util.Arrays;

public final class JSONResponse extends Response {
  private final JSONObject json;
  private final int statusCode;

  public JSONResponse(JSONObject json) {
    this(json, 200);
  }

  public JSONResponse(JSONObject json, int statusCode) {
    this.json = json;
    this.statusCode = statusCode;

    CacheControl.NO_CACHE_NO_STORE.asHeaders(this);
  }

  /**
   * Wraps the one error in a one-element list, has JSONDataWriter render it with the session
   * context, and stores the result under the "errors" key of a new object.
   */
  public JSONResponse(SessionContext sc, com.oracle.determinations.interview.engine.data.error.Error e,
      final int statusCode) {
    this(new JSONObject().put("errors", JSONDataWriter.writeErrors(sc,
        Arrays.asList(new com.oracle.determinations.interview.engine.data.error.Error[] {e}))), statusCode);
  }

  public JSONObject getJson() {
    return json;
  }

  @Override
  public String getMimeType() {
    return "application/json";
  }

  @Override
  public int getResponseCode() {
    return statusCode;
  }
}
