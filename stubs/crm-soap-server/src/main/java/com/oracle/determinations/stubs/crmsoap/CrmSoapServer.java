/*
 * Small working replacement of the CRM SOAP service that 004_core's connector calls, on this machine's
 * loopback. It answers SOAP 1.1 POSTs checked against a service user and password (WS-Security username
 * token):
 *   QueryCSV    - runs the query statements (see RoqlQuery) over the stored tables, one CSV table each;
 *   Batch       - runs its items in order: CreateMsg, UpdateMsg, DestroyMsg of generic objects and QueryCSVMsg,
 *                 with IDs chained between items; a failed item answers a RequestErrorFault;
 *   GetFileData - the Base64 data of a file attachment (FileAttachments element) of an object.
 * Errors outside an item answer HTTP 500 with a SOAP fault.
 * Settings: port (argument 1 or -Dcrm.port, default 0 = any free port), seed file (argument 2 or -Dcrm.seed,
 * default the shipped crm-seed.json), service user and password (-Dcrm.user, -Dcrm.password).
 */
package com.oracle.determinations.stubs.crmsoap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CrmSoapServer
{
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private final CrmStore store;
    private final String serviceUser;
    private final String servicePassword;
    private HttpServer server;

    public CrmSoapServer(CrmStore store, String serviceUser, String servicePassword)
    {
        this.store = store;
        this.serviceUser = serviceUser;
        this.servicePassword = servicePassword;
    }

    public CrmStore getStore()
    {
        return store;
    }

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

    /** The address to give the connector as the service URL. */
    public String getUrl()
    {
        return "http://127.0.0.1:" + getPort() + "/services/soap";
    }

    public void stop()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception
    {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("crm.port", "0"));
        String seed = args.length > 1 ? args[1] : System.getProperty("crm.seed");
        CrmStore store = new CrmStore();
        try (InputStream in = seed != null ? new FileInputStream(seed) : CrmSoapServer.class.getResourceAsStream("/crm-seed.json"))
        {
            store.load(in);
        }
        CrmSoapServer server = new CrmSoapServer(store, System.getProperty("crm.user", "opa_service"), System.getProperty("crm.password", "opa_service"));
        server.start(port);
        System.out.println("CRM SOAP server listening on " + server.getUrl());
    }

    // ------------------------------------------------------------------ requests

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
            Document doc = parse(exchange.getRequestBody().readAllBytes());
            Element envelope = doc.getDocumentElement();
            authenticate(envelope);
            Element request = GenericObjectReader.children(GenericObjectReader.child(envelope, "Body"), null).get(0);
            String messagesNs = request.getNamespaceURI();
            switch (request.getLocalName())
            {
                case "QueryCSV":
                    body = queryCSV(request, messagesNs);
                    break;
                case "Batch":
                    body = batch(request, messagesNs);
                    break;
                case "GetFileData":
                    body = getFileData(request, messagesNs);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown request " + request.getLocalName());
            }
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

    private static Document parse(byte[] xml) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(new ByteArrayInputStream(xml));
    }

    private void authenticate(Element envelope)
    {
        Element header = GenericObjectReader.child(envelope, "Header");
        Element security = header == null ? null : GenericObjectReader.child(header, "Security");
        Element token = security == null ? null : GenericObjectReader.child(security, "UsernameToken");
        if (token == null || GenericObjectReader.child(token, "Username") == null || GenericObjectReader.child(token, "Password") == null
                || !serviceUser.equals(GenericObjectReader.child(token, "Username").getTextContent())
                || !servicePassword.equals(GenericObjectReader.child(token, "Password").getTextContent()))
        {
            throw new SecurityException("Access Denied: the service user or password is not valid");
        }
    }

    private String queryCSV(Element request, String messagesNs)
    {
        String query = GenericObjectReader.child(request, "Query").getTextContent();
        List<RoqlQuery.Result> results = RoqlQuery.run(store, new HashMap<>(), query);
        return "<QueryCSVResponse xmlns=\"" + messagesNs + "\">" + csvTableSet(results) + "</QueryCSVResponse>";
    }

    private String batch(Element request, String messagesNs)
    {
        Map<String, String> variables = new HashMap<>();
        GenericObjectReader reader = new GenericObjectReader(store, variables);
        StringBuilder sb = new StringBuilder("<BatchResponse xmlns=\"" + messagesNs + "\">");
        for (Element item : GenericObjectReader.children(request, "BatchRequestItem"))
        {
            sb.append("<BatchResponseItem>");
            try
            {
                Element msg = GenericObjectReader.children(item, null).get(0);
                switch (msg.getLocalName())
                {
                    case "CreateMsg":
                        StringBuilder created = new StringBuilder("<CreateResponseMsg><RNObjectsResult>");
                        for (Element object : GenericObjectReader.children(msg, "RNObjects"))
                        {
                            created.append("<RNObjects><ID id=\"").append(reader.create(object)).append("\"/></RNObjects>");
                        }
                        sb.append(created).append("</RNObjectsResult></CreateResponseMsg>");
                        break;
                    case "UpdateMsg":
                        for (Element object : GenericObjectReader.children(msg, "RNObjects"))
                        {
                            reader.update(object);
                        }
                        sb.append("<UpdateResponseMsg/>");
                        break;
                    case "DestroyMsg":
                        for (Element object : GenericObjectReader.children(msg, "RNObjects"))
                        {
                            reader.destroy(object);
                        }
                        sb.append("<DestroyResponseMsg/>");
                        break;
                    case "QueryCSVMsg":
                        String query = GenericObjectReader.child(msg, "Query").getTextContent();
                        sb.append("<QueryCSVResponseMsg>").append(csvTableSet(RoqlQuery.run(store, variables, query))).append("</QueryCSVResponseMsg>");
                        break;
                    default:
                        throw new GenericObjectReader.RequestError("INVALID_REQUEST", "Unknown batch message " + msg.getLocalName());
                }
            }
            catch (GenericObjectReader.RequestError ex)
            {
                sb.append(fault(ex.code, ex.getMessage()));
            }
            catch (RoqlQuery.RoqlException ex)
            {
                sb.append(fault("INVALID_REQUEST", ex.getMessage()));
            }
            sb.append("</BatchResponseItem>");
        }
        return sb.append("</BatchResponse>").toString();
    }

    private static String fault(String code, String message)
    {
        return "<RequestErrorFault><exceptionCode>" + escape(code) + "</exceptionCode><exceptionMessage>" + escape(message)
                + "</exceptionMessage></RequestErrorFault>";
    }

    @SuppressWarnings("unchecked")
    private String getFileData(Element request, String messagesNs)
    {
        Element object = GenericObjectReader.child(request, "RNObject");
        String table = GenericObjectReader.tableOf(object);
        String id = GenericObjectReader.idOf(object);
        String fileId = GenericObjectReader.child(request, "FileID").getAttribute("id");
        Map<String, Object> obj = store.get(table, id);
        if (obj == null)
        {
            throw new IllegalArgumentException(table + " with ID " + id + " does not exist");
        }
        Object files = obj.get("FileAttachments");
        if (files instanceof List)
        {
            for (Map<String, Object> file : (List<Map<String, Object>>) files)
            {
                if (fileId.equals(file.get(CrmStore.ID)))
                {
                    return "<GetFileDataResponse xmlns=\"" + messagesNs + "\"><FileData>" + escape(String.valueOf(file.get("Data")))
                            + "</FileData></GetFileDataResponse>";
                }
            }
        }
        throw new IllegalArgumentException("File attachment " + fileId + " of " + table + " " + id + " does not exist");
    }

    // ------------------------------------------------------------------ answers

    private static String csvTableSet(List<RoqlQuery.Result> results)
    {
        StringBuilder sb = new StringBuilder("<CSVTableSet><CSVTables>");
        for (RoqlQuery.Result result : results)
        {
            sb.append("<CSVTable><Name>").append(escape(result.table)).append("</Name><Columns>").append(escape(csv(result.columns)))
                    .append("</Columns><Rows>");
            for (List<String> row : result.rows)
            {
                sb.append("<Row>").append(escape(csv(row))).append("</Row>");
            }
            sb.append("</Rows></CSVTable>");
        }
        return sb.append("</CSVTables></CSVTableSet>").toString();
    }

    private static String csv(List<String> values)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++)
        {
            if (i > 0)
            {
                sb.append(',');
            }
            String v = values.get(i);
            if (v == null)
            {
                continue;
            }
            if (v.indexOf(',') >= 0 || v.indexOf('"') >= 0 || v.indexOf('\n') >= 0)
            {
                sb.append('"').append(v.replace("\"", "\"\"")).append('"');
            }
            else
            {
                sb.append(v);
            }
        }
        return sb.toString();
    }

    static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
