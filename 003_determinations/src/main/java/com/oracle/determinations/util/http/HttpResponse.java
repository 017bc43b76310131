/*
 * Gives read access to the outcome of an HTTP request: status, message, headers and body streams,
 * and it must be closed once read.
 */
package com.oracle.determinations.util.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Representing an HTTP response.
 */
public interface HttpResponse extends Closeable
{
 public HttpMethod getRequestMethod();

 public int getResponseCode() throws IOException;
 
 public InputStream getInputStream() throws IOException;
 
 public String getResponseMessage() throws IOException;
 
 public String getHeader(String name) throws IOException;

 public Iterable<String> getHeaders(String name) throws IOException;
 
 public InputStream getDecompressedInputStream() throws IOException;
}
