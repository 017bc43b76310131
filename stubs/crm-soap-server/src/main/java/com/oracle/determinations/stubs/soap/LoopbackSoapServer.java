/*
 * Part of the small working replacements of the SOAP servers 004_core's connectors call (the CRM SOAP
 * service and the web-service connector endpoint): the HTTP side they share, on this machine's loopback.
 * It takes SOAP 1.1 POSTs, checks the WS-Security username token against the service user and password
 * (not checked when no user is set), hands the request element (the first child of the SOAP body) to the
 * server, and wraps its answer in an envelope; a request it can not answer gets HTTP 500 with a SOAP fault.
 */
package com.oracle.determinations.stubs.soap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class LoopbackSoapServer
{
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private final String serviceUser;
    private final String servicePassword;
    private HttpServer server;

    protected LoopbackSoapServer(String serviceUser, String servicePassword)
    {
        this.serviceUser = serviceUser;
        this.servicePassword = servicePassword;
    }

    /** The content of the SOAP body that answers the request element. */
    protected abstract String answer(Element request) throws Exception;

    /** Starts listening on 127.0.0.1 at the port (0 = any free port). */
    public void start(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        int status = 200;
        String body;
        try
        {
            if (!"POST".equals(exchange.getRequestMethod()))
            {
                throw new IllegalArgumentException("Only POST is served");
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()))
                    .getDocumentElement();
            authenticate(envelope);
            body = answer(children(child(envelope, "Body"), null).get(0));
        }
        catch (Exception ex)
        {
            status = 500;
            body = "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + escape(String.valueOf(ex.getMessage())) + "</faultstring></s:Fault>";
        }
        byte[] response = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"" + SOAP_NS + "\"><s:Header/><s:Body>" + body
                + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, response.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(response);
        }
    }

    private void authenticate(Element envelope)
    {
        if (serviceUser == null)
        {
            return;
        }
        Element header = child(envelope, "Header");
        Element security = header == null ? null : child(header, "Security");
        Element token = security == null ? null : child(security, "UsernameToken");
        if (token == null || child(token, "Username") == null || child(token, "Password") == null
                || !serviceUser.equals(child(token, "Username").getTextContent())
                || !servicePassword.equals(child(token, "Password").getTextContent()))
        {
            throw new SecurityException("Access Denied: the service user or password is not valid");
        }
    }

    // ------------------------------------------------------------------ XML helpers

    /** The child elements of the parent with the local name (any name when null). */
    public static List<Element> children(Element parent, String localName)
    {
        List<Element> found = new ArrayList<>();
        if (parent == null)
        {
            return found;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
            {
                found.add((Element) n);
            }
        }
        return found;
    }

    public static Element child(Element parent, String localName)
    {
        List<Element> found = children(parent, localName);
        return found.isEmpty() ? null : found.get(0);
    }

    public static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
