/*
 * Provides static helpers for HTTP calls. One encodes a map as a form body. The other reads a
 * whole response body, choosing the error stream or the input stream by status and undoing gzip or
 * deflate content encoding.
 */
package com.oracle.determinations.mobile.platform.util;

import com.oracle.determinations.util.io.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Helpers for the hub's HTTP connections.
 */
public class ConnectionUtils {

  private ConnectionUtils() {
  }

  /**
   * Builds a form-encoded (application/x-www-form-urlencoded) body from the parameters, e.g.
   * "grant_type=client_credentials&client_id=a%40b".
   */
  public static String buildPostQueryString(Map<String, String> params) throws UnsupportedEncodingException {
    StringBuilder query = new StringBuilder();
    for (Map.Entry<String, String> param : params.entrySet()) {
      // The separator goes only between pairs, so an empty map gives an empty string.
      if (query.length() > 0) {
        query.append('&');
      }
      // URLEncoder writes a space as '+', as form encoding expects; for example, "a b" becomes
      // "a+b".
      query.append(URLEncoder.encode(param.getKey(), "UTF-8"));
      query.append('=');
      // A null value gives "key=", never the text "null".
      query.append(param.getValue() == null ? "" : URLEncoder.encode(param.getValue(), "UTF-8"));
    }
    return query.toString();
  }

  /**
   * Reads the whole response body: the error stream for an error status (400 and above), the input
   * stream otherwise. A body sent gzip or deflate encoded is decoded, since the caller asked for
   * those encodings itself. A response without a body gives an empty array.
   */
  public static byte[] getResponseBytes(HttpURLConnection conn) throws IOException {
    // getResponseCode sends the request if it has not been sent yet and waits for the status line;
    // 400 and above count as errors.
    InputStream in = conn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST ?
      conn.getErrorStream() : conn.getInputStream();
    // A null stream from the connection is treated as an empty body rather than an error.
    if (in == null) {
      return new byte[0];
    }
    String contentEncoding = conn.getContentEncoding();
    // equalsIgnoreCase on a null encoding is false, so a response with no Content-Encoding header
    // is read as it is.
    if ("gzip".equalsIgnoreCase(contentEncoding)) {
      in = new GZIPInputStream(in);
    } else if ("deflate".equalsIgnoreCase(contentEncoding)) {
      in = new InflaterInputStream(in);
    }
    // readAll closes the stream
    return StreamUtils.readAll(in);
  }

}
