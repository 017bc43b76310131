/*
 * Pairs the request and response entity trees of an operation; hasRequest and hasResponse only
 * test for null, so callers check them before walking either tree.
 */
package com.oracle.determinations.connector.core.integration.mapping;

/**
 * The model of an integration operation: the entity tree sent in its request and the one read from its
 * response. Either may be absent (null).
 */
public class OperationModel {

  private final OperationEntity request;
  private final OperationEntity response;

  public OperationModel(OperationEntity request, OperationEntity response) {
    this.request = request;
    this.response = response;
  }

  public boolean hasRequest() {
    return request != null;
  }

  public boolean hasResponse() {
    return response != null;
  }

  public OperationEntity getRequest() {
    return request;
  }

  public OperationEntity getResponse() {
    return response;
  }
}
