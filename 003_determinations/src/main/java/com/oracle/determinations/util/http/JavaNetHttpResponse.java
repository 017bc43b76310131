/*
 * Adapts an HttpURLConnection to the HttpResponse interface and keeps the request method alongside
 * it. For status codes of 400 and above the body comes from the error stream, and otherwise from
 * the normal stream. The decompressing variant wraps that stream in gzip or zlib inflation, chosen
 * by the Content-Encoding header. Status and header calls pass straight through to the connection,
 * and close disconnects it.
 */
package com.oracle.determinations.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

final class JavaNetHttpResponse implements HttpResponse {
    private final HttpURLConnection connection;
    private final HttpMethod requestMethod;

    public JavaNetHttpResponse(HttpURLConnection connection, HttpMethod requestMethod) {
        this.connection = connection;
        this.requestMethod = requestMethod;
    }

    @Override
    public HttpMethod getRequestMethod() {
        return requestMethod;
    }

    @Override
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // HttpURLConnection.getInputStream throws an IOException for error statuses, so the error
        // stream is returned instead. That stream may be null when the server sent no body.
        if (connection.getResponseCode() >= 400) {
            return connection.getErrorStream();
        }

        return connection.getInputStream();
    }

    @Override
    public InputStream getDecompressedInputStream() throws IOException {
        InputStream orig = getInputStream();
        // A null stream, such as an error response without a body, is returned unwrapped.
        if (orig != null) {
            String enc = getHeader("Content-Encoding");
            // The header comparison ignores case. Any other or missing encoding returns the raw
            // stream.
            if ("gzip".equalsIgnoreCase(enc)) {
                // The GZIPInputStream constructor reads the gzip header at once, so a malformed
                // body fails here with an IOException.
                return new GZIPInputStream(orig);
            }else if ("deflate".equalsIgnoreCase(enc)) {
                // The standard deflate coding is zlib-wrapped, so the inflater expects the zlib header.
                return new InflaterInputStream(orig, new Inflater());
            }
        }
        return orig;
    }

    @Override
    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    @Override
    public String getHeader(String name) throws IOException {
        return connection.getHeaderField(name);
    }

    @Override
    public List<String> getHeaders(String name) throws IOException {
        Map<String, List<String>> headers = connection.getHeaderFields();
        // An absent header name yields an empty list rather than null.
        return headers.containsKey(name)? headers.get(name) : Collections.emptyList();
    }

    @Override
    public void close() {
        // After disconnecting, streams obtained from this response should no longer be read.
        connection.disconnect();
    }

}
