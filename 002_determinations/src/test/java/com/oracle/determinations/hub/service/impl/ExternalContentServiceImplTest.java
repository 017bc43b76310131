/*
 * Checks that news is read from the URL in the hub_news_url property, that the URL used is
 * reported through the StringBuffer argument, and that the result is cached until a refresh is
 * forced. A local HTTP server on an ephemeral port answers with a counter, so each real fetch can
 * be told apart.
 */
package com.oracle.determinations.hub.service.impl;

import static org.junit.Assert.assertEquals;

import com.oracle.determinations.hub.service.ExternalContentService;
import com.oracle.determinations.hub.testsupport.HubServiceTestBase;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ExternalContentServiceImplTest extends HubServiceTestBase {

    @Test
    public void newsIsFetchedFromTheConfiguredUrlAndCached() throws Exception {
        ExternalContentService content = locator.getExternalContentService();
        // With no URL configured, the result is an empty string.
        assertEquals("", content.getNews(null, new StringBuffer()));

        AtomicInteger calls = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/news", exchange -> {
            // Each request increments the counter, so "news 1" and then "news 2" show how many
            // fetches reached the server.
            byte[] body = ("news " + calls.incrementAndGet()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/news";
            db.createStrategy().getConfigPropertyDAO().insertStringProperty("hub_news_url", url, true);
            StringBuffer used = new StringBuffer();
            assertEquals("news 1", content.getNews(null, used));
            assertEquals(url, used.toString());
            // A second plain call returns "news 1" again, so no request was made. The overload
            // taking true fetches anew and gets "news 2".
            assertEquals("news 1", content.getNews(null, new StringBuffer()));
            assertEquals("news 2", content.getNews(null, true, new StringBuffer()));
        } finally {
            // The server is stopped in finally with no delay, so the port is released even when an
            // assertion fails.
            server.stop(0);
        }
    }
}
