/*
 * Executes one request when constructed and exposes that response's status, headers and body. It
 * owns both the response and the client that produced it; close releases them together, and a
 * second close does nothing because the response reference is cleared after the first.
 */
package com.oracle.determinations.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;

final class ApacheHttpResponse implements HttpResponse {

    private final CloseableHttpClient httpClient;

    private final HttpMethod requestMethod;

    private CloseableHttpResponse httpResponse;

    private StatusLine statusLine;

    /**
     * client.execute runs here, so connection and I/O errors surface from the constructor, and the
     * status line is read once and kept.
     */
    public ApacheHttpResponse(CloseableHttpClient client, HttpRequestBase request, HttpMethod requestMethod)
            throws IOException {
        this.httpClient = client;
        this.requestMethod = requestMethod;
        this.httpResponse = client.execute(request);
        this.statusLine = httpResponse.getStatusLine();
    }

    @Override
    public HttpMethod getRequestMethod() {
        return requestMethod;
    }

    @Override
    public int getResponseCode() {
        return statusLine.getStatusCode();
    }

    @Override
    public String getResponseMessage() {
        return statusLine.getReasonPhrase();
    }

    @Override
    public String getHeader(String name) throws IOException {
        Header header = httpResponse.getFirstHeader(name);
        return header == null ? null : header.getValue();
    }

    @Override
    public List<String> getHeaders(String name) throws IOException {

        // Values come back in the order the response lists them, as an unmodifiable list, or an
        // empty list when the header is absent.
        Header[] headers = httpResponse.getHeaders(name);

        if ((headers == null) || (headers.length == 0)) {
            return Collections.emptyList();
        }

        List<String> vals = new ArrayList<>(headers.length);

        for (int i = 0; i < headers.length; i++) {
            vals.add(headers[i].getValue());
        }

        return Collections.unmodifiableList(vals);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Returns null when the response carries no entity.
        HttpEntity entity = httpResponse.getEntity();
        if (entity != null) {
            return entity.getContent();
        }
        return null;
    }

    /**
     * Only gzip and deflate, matched without regard to case, are unwrapped; any other or missing
     * Content-Encoding returns the raw stream. This step is needed because ApacheClientBuilder
     * turns off the client's own decompression.
     */
    @Override
    public InputStream getDecompressedInputStream() throws IOException {

        InputStream orig = getInputStream();

        // Determine if the stream is compressed and decompress if it is
        if (orig != null) {

            String enc = getHeader("Content-Encoding");

            if ("gzip".equalsIgnoreCase(enc)) {
                return new GZIPInputStream(orig);
            } else if ("deflate".equalsIgnoreCase(enc)) {
                // The default Inflater reads deflate data in the standard zlib-wrapped format.
                return new InflaterInputStream(orig, new Inflater());
            }
        }

        return orig;
    }

    @Override
    public void close() throws IOException {
        if (httpResponse != null) {
            httpResponse.close();
            httpClient.close();
            httpResponse = null;
        }
    }
}
