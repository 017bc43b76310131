/*
 * Maps each caching policy to the HTTP headers that a Response carries. The constructors of the
 * response classes call asHeaders to apply it.
 */
package com.oracle.determinations.interview.web.v2_0.controller.responses;

public enum CacheControl {
  NONE, PRIVATE, NO_CACHE, NO_CACHE_NO_STORE;
  
  /**
   * NONE has no case, so it adds no headers at all.
   */
  public void asHeaders(final Response response) {
    switch (this) {
    case PRIVATE:
      response.setHeader("Cache-Control", "private");
      break;
    case NO_CACHE:
      response.setHeader("Cache-Control", "no-cache");
      // Passes -1 as an Integer, one of the three value types setHeader accepts.
      response.setHeader("Expires", -1);
      response.setHeader("Pragma", "no-cache");
      break;
    case NO_CACHE_NO_STORE:
      response.setHeader("Cache-Control", "no-cache, no-store");
      response.setHeader("Expires", -1);
      response.setHeader("Pragma", "no-cache");
      break;
    }
  }
}
