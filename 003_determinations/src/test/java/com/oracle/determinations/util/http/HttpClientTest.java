/*
 * Starts a small JDK HttpServer on the loopback interface and sends requests to it through
 * HttpClientRequestBuilder with each build strategy. The /echo handler replies with the method,
 * raw query, SOAPAction header and body it received, so one string shows how the builder encoded
 * every part of the request. The server is shared by every test: it is started once before them
 * and stopped after them.
 */
package com.oracle.determinations.util.http;

import static org.junit.Assert.assertEquals;

import com.oracle.determinations.util.io.StreamUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpClientTest {

    private static HttpServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 asks the system for any free port, and base() reads back the one actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            // The request body is read in full before the response is sent.
            byte[] body = StreamUtils.readUntilEnd(exchange.getRequestBody());
            String reply = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + exchange.getRequestHeaders().getFirst("SOAPAction") + " " + new String(body, StandardCharsets.UTF_8);
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Echo", "yes");
            // Paths ending in 'missing' get a 404 with the same echo body, so an error code can be
            // checked without another handler.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("missing") ? 404 : 200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.createContext("/deflate", exchange -> {
            java.io.ByteArrayOutputStream zlib = new java.io.ByteArrayOutputStream();
            // DeflaterOutputStream writes zlib-wrapped deflate data. Closing it flushes the last
            // block before the size is taken for the response headers.
            try (java.util.zip.DeflaterOutputStream os = new java.util.zip.DeflaterOutputStream(zlib)) {
                os.write("zipped".getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().add("Content-Encoding", "deflate");
            exchange.sendResponseHeaders(200, zlib.size());
            try (OutputStream os = exchange.getResponseBody()) {
                zlib.writeTo(os);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void sendsRequestsThroughBothClients() throws Exception {
        for (HttpClientRequestBuilder.BuildStrategy strategy : new HttpClientRequestBuilder.BuildStrategy[] {
                HttpClientRequestBuilder.BuildStrategy.JAVA_NET, HttpClientRequestBuilder.BuildStrategy.APACHE }) {
            // The same request goes out with both strategies, with a space in the query value and
            // non-ASCII text in the body to exercise encoding.
            HttpResponse response = new HttpClientRequestBuilder().withBuildStrategy(strategy).withMethod(HttpMethod.POST)
                    .withLocation(base() + "/echo").withQueryParameter("q", "a b").withSOAPAction("urn:act").withContentType(HttpContentType.TEXT_XML)
                    .withInputString("payload \u00e9").withConnectTimeout(5000).withReadTimeout(5000).build();
            assertEquals(strategy.toString(), 200, response.getResponseCode());
            assertEquals("yes", response.getHeader("X-Echo"));
            // The space arrives as '+', the SOAP action is wrapped in double quotes and the body
            // decodes as UTF-8.
            assertEquals("POST q=a+b \"urn:act\" payload \u00e9", new String(StreamUtils.readUntilEnd(response.getInputStream()), StandardCharsets.UTF_8));

            // A 404 must come back as a response carrying that code.
            HttpResponse missing = new HttpClientRequestBuilder().withBuildStrategy(strategy).withLocation(base() + "/echo/missing").build();
            assertEquals(404, missing.getResponseCode());

            HttpResponse deflated = new HttpClientRequestBuilder().withBuildStrategy(strategy).withLocation(base() + "/deflate").build();
            // The server marks the body as deflate-encoded, and the decompressed stream must yield
            // the original text.
            assertEquals("zipped", new String(StreamUtils.readUntilEnd(deflated.getDecompressedInputStream()), StandardCharsets.UTF_8));
        }
    }
}
