package com.oracle.determinations.util.http;

/**
 * Service provider interface for creating HTTP request builders.  Code implementing HTTP requests
 * should call {@link HttpClientRequestBuilderFactory#getBuilder()} and then call methods on the result to initialize and set up the HTTP request.
 */
public interface HttpClientRequestBuilderFactory
{
 /**
  * Create an http client request builder
  * @return a new builder
  */
 public HttpClientRequestBuilder getBuilder();
}
