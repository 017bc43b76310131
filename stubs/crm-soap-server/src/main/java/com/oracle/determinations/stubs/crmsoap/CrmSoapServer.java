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

import com.oracle.determinations.stubs.soap.LoopbackSoapServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Operations of the real CRM SOAP service other than these three, such as its single Create, Get,
 * Update or Destroy requests, are not answered by this stub and end in the exception below.
 */
public class CrmSoapServer extends LoopbackSoapServer
{
    private final CrmStore store;

    public CrmSoapServer(CrmStore store, String serviceUser, String servicePassword)
    {
        super(serviceUser, servicePassword);
        this.store = store;
    }

    public CrmStore getStore()
    {
        return store;
    }

    /** The address to give the connector as the service URL. */
    public String getUrl()
    {
        return "http://127.0.0.1:" + getPort() + "/services/soap";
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

    @Override
    protected String answer(Element request)
    {
        String messagesNs = request.getNamespaceURI();
        switch (request.getLocalName())
        {
            case "QueryCSV":
                return queryCSV(request, messagesNs);
            case "Batch":
                return batch(request, messagesNs);
            case "GetFileData":
                return getFileData(request, messagesNs);
            default:
                throw new IllegalArgumentException("Unknown request " + request.getLocalName());
        }
    }

    private String queryCSV(Element request, String messagesNs)
    {
        // Only the Query text is read, and any other QueryCSV setting in the request, such as a
        // page size or delimiter, is ignored, so results always come whole and comma-separated.
        String query = child(request, "Query").getTextContent();
        List<RoqlQuery.Result> results = RoqlQuery.run(store, new HashMap<>(), query);
        return "<QueryCSVResponse xmlns=\"" + messagesNs + "\">" + csvTableSet(results) + "</QueryCSVResponse>";
    }

    private String batch(Element request, String messagesNs)
    {
        Map<String, String> variables = new HashMap<>();
        GenericObjectReader reader = new GenericObjectReader(store, variables);
        StringBuilder sb = new StringBuilder("<BatchResponse xmlns=\"" + messagesNs + "\">");
        for (Element item : children(request, "BatchRequestItem"))
        {
            sb.append("<BatchResponseItem>");
            try
            {
                Element msg = children(item, null).get(0);
                switch (msg.getLocalName())
                {
                    case "CreateMsg":
                        StringBuilder created = new StringBuilder("<CreateResponseMsg><RNObjectsResult>");
                        for (Element object : children(msg, "RNObjects"))
                        {
                            created.append("<RNObjects><ID id=\"").append(reader.create(object)).append("\"/></RNObjects>");
                        }
                        sb.append(created).append("</RNObjectsResult></CreateResponseMsg>");
                        break;
                    case "UpdateMsg":
                        for (Element object : children(msg, "RNObjects"))
                        {
                            reader.update(object);
                        }
                        sb.append("<UpdateResponseMsg/>");
                        break;
                    case "DestroyMsg":
                        for (Element object : children(msg, "RNObjects"))
                        {
                            reader.destroy(object);
                        }
                        sb.append("<DestroyResponseMsg/>");
                        break;
                    case "QueryCSVMsg":
                        String query = child(msg, "Query").getTextContent();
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
        Element object = child(request, "RNObject");
        String table = GenericObjectReader.tableOf(object);
        String id = GenericObjectReader.idOf(object);
        String fileId = child(request, "FileID").getAttribute("id");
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
                    // The stored Data text is sent back as it is and is not Base64-encoded here,
                    // so a seed must already hold it encoded; an attachment without Data answers
                    // the text null.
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
}
