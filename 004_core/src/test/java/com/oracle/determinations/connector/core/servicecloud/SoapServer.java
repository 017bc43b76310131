/*
 * Runs a JDK HttpServer on a loopback port chosen by the system. It records each request's
 * SOAPAction header and body, and answers from a first-in, first-out queue of replies. Once the
 * queue is empty, it falls back to a 404 with no body. Tests queue replies with reply or
 * replyUnavailable before the call under test, read actions and requests afterwards, and close the
 * server through try-with-resources. Static helpers build SOAP envelopes, QueryCSV responses and
 * faults as plain strings for those replies.
 */
package com.oracle.determinations.connector.core.servicecloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Loopback HTTP endpoint standing in for the CRM SOAP endpoint in tests: records each request
 * (SOAPAction and body) and answers with the queued replies in turn.
 */
final class SoapServer implements AutoCloseable
{
    /**
     * One queued answer. A null retryAfter means no Retry-After header is sent.
     */
    static final class Reply
    {
        final int status;
        final String body;
        final String retryAfter;

        Reply(int status, String body, String retryAfter)
        {
            this.status = status;
            this.body = body;
            this.retryAfter = retryAfter;
        }
    }

    /**
     * handle appends to actions and requests together, so index i in both lists belongs to the
     * same request.
     */
    final List<String> actions = new ArrayList<String>();
    final List<String> requests = new ArrayList<String>();
    /**
     * Consumed from the front by handle. Because handle is synchronized, concurrent requests take
     * replies strictly in turn.
     */
    private final LinkedList<Reply> replies = new LinkedList<Reply>();
    private final HttpServer server;

    SoapServer() throws IOException
    {
        // Port 0 asks the system for a free port, and a backlog of 0 leaves the queue length to
        // the system default. The single context "/" receives every path.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String getUrl()
    {
        // The port is read back from the bound address, because port 0 was requested. The path is
        // only for the client, since the "/" context matches any path.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/services/soap/connect/soap";
    }

    SoapServer reply(int status, String body)
    {
        replies.add(new Reply(status, body, null));
        return this;
    }

    SoapServer replyUnavailable(String retryAfter)
    {
        // A 503 with an empty body and a Retry-After header carrying the given value.
        replies.add(new Reply(503, "", retryAfter));
        return this;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        // The whole request body is read and logged before any reply is chosen, so a request is
        // recorded even when it hits the 404 fallback.
        try (InputStream in = exchange.getRequestBody())
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            actions.add(exchange.getRequestHeaders().getFirst("SOAPAction"));
            requests.add(bytes.toString(StandardCharsets.UTF_8));
        }
        // With nothing queued, an extra request gets a 404 rather than reusing an earlier reply.
        Reply reply = replies.isEmpty() ? new Reply(404, "", null) : replies.removeFirst();
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        if (reply.retryAfter != null)
        {
            exchange.getResponseHeaders().add("Retry-After", reply.retryAfter);
        }
        // A length of -1 tells HttpExchange that no body follows. Passing 0 would instead start
        // chunked encoding, so empty replies use -1.
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            // Closing the response stream completes the exchange.
            out.write(body);
        }
    }

    /** A SOAP envelope with an empty header around the body content. */
    static String envelope(String bodyContent)
    {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header/><soapenv:Body>"
                + bodyContent + "</soapenv:Body></soapenv:Envelope>";
    }

    /** A QueryCSV response holding one table per {name, columns, row...} array. */
    static String queryCsvResponse(String[]... tables)
    {
        // Each array is one table: element 0 is the name, element 1 the column line, and the rest
        // are rows. For example, {"Contact", "ID,Name", "42,Ann"} gives one table with one row.
        StringBuilder sb = new StringBuilder("<n0:QueryCSVResponse xmlns:n0=\"urn:messages.ws.rightnow.com/v1_4\"><n0:CSVTableSet><n0:CSVTables>");
        for (String[] table : tables)
        {
            sb.append(csvTable(table));
        }
        return envelope(sb.append("</n0:CSVTables></n0:CSVTableSet></n0:QueryCSVResponse>").toString());
    }

    static String csvTable(String[] table)
    {
        StringBuilder sb = new StringBuilder("<n0:CSVTable><n0:Name>").append(table[0]).append("</n0:Name><n0:Columns>")
                .append(table[1]).append("</n0:Columns><n0:Rows>");
        // Rows start at index 2, after the name and columns. An array of length 2 gives a table
        // with an empty Rows element.
        for (int i = 2; i < table.length; i++)
        {
            sb.append("<n0:Row>").append(table[i]).append("</n0:Row>");
        }
        return sb.append("</n0:Rows></n0:CSVTable>").toString();
    }

    static String fault(String message)
    {
        // A client fault whose faultstring is the given message, which the connector reports as
        // the error message (see LoadServiceTest).
        return envelope("<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + message + "</faultstring></soapenv:Fault>");
    }

    @Override
    public void close()
    {
        // stop(0) returns without waiting for open exchanges to finish.
        server.stop(0);
    }
}
