/*
 * Serves a buffered binary resource with status 200, using the resource's own MIME type. It adds a
 * Last-Modified header when the time is known, then applies a cache policy that defaults to
 * PRIVATE.
 */
package com.oracle.determinations.interview.web.v2_0.controller.responses;

import com.oracle.determinations.util.io.BufferedResource;

public final class DisplayBinaryResourceResponse extends Response {

  private final BufferedResource resource;

  public DisplayBinaryResourceResponse(final BufferedResource resource) {
    this.resource = resource;
    // A modification time of -1 marks an unknown time, so no Last-Modified header is set. For
    // 1234567 the header becomes 1234000.
    if (resource.getModificationTime() != -1) {
      // Round the modification time down to whole seconds.
      super.setHeader("Last-Modified", (resource.getModificationTime() / 1000) * 1000);
    }

    // Cache headers are applied after Last-Modified, and this constructor always uses PRIVATE.
    CacheControl.PRIVATE.asHeaders(this);
  }

  public DisplayBinaryResourceResponse(final BufferedResource resource, CacheControl cc) {
    this.resource = resource;
    if (resource.getModificationTime() != -1) {
      // Round the modification time down to whole seconds.
      super.setHeader("Last-Modified", (resource.getModificationTime() / 1000) * 1000);
    }

    // The caller picks the policy here; CacheControl.NONE leaves only Last-Modified, if present.
    cc.asHeaders(this);
  }

  public BufferedResource getResource() {
    return resource;
  }

  @Override
  public int getResponseCode() {
    return 200;
  }

  @Override
  public String getMimeType() {
    return this.resource.getMimeType();
  }
}
