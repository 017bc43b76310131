/*
 * Small working replacement of a web-service connector endpoint (the outside system 004_core's generic
 * web-service connector loads from and submits to), on this machine's loopback. It keeps tables of rows
 * (an id, typed field values, links to rows of other tables, attachments) and answers SOAP 1.1 POSTs,
 * checked against a service user and password (WS-Security username token) when one is set:
 *   load-request           - parameters and the seedable tables (fields with their types, links); answers
 *                            load-response with the rows: all rows, or when a parameter names a table, the
 *                            row of that id and the rows reachable from it through links;
 *   submit-request         - tables of rows to create, update or delete (input fields, output fields, links,
 *                            attachments) and audit reports; new rows get new ids; answers submit-response
 *                            with every table of the request and each row kept (orig-id when its id
 *                            changed), the values of its output fields (the field "id" is the row's id)
 *                            and its links;
 *   set-checkpoint-request - stores checkpoint data (Base64), answers its checkpoint id;
 *   get-checkpoint-request - answers the checkpoint data of an id.
 * Settings: port (argument 1 or -Dws.port, default 0 = any free port), seed file (argument 2 or -Dws.seed,
 * default the shipped ws-seed.json), service user and password (-Dws.user, -Dws.password; none = not checked).
 */
package com.oracle.determinations.stubs.wsconnector;

import com.oracle.determinations.stubs.soap.LoopbackSoapServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class WsConnectorServer extends LoopbackSoapServer
{
    /** One stored row. A field value is the name of its value element and its text. */
    public static final class StoredRow
    {
        public final String id;
        public final Map<String, String[]> fields = new LinkedHashMap<>();
        public final Map<String, List<String>> links = new LinkedHashMap<>();
        public final Map<String, byte[]> attachments = new LinkedHashMap<>();

        StoredRow(String id)
        {
            this.id = id;
        }

        /** The text of the field's value, or null when it has none. */
        public String getValue(String field)
        {
            String[] value = fields.get(field);
            return value == null ? null : value[1];
        }
    }

    private final Map<String, LinkedHashMap<String, StoredRow>> tables = new HashMap<>();
    private final Map<String, byte[]> checkpoints = new HashMap<>();
    private final List<String> auditReports = new ArrayList<>();
    private long nextId = 1;

    public WsConnectorServer(String serviceUser, String servicePassword)
    {
        super(serviceUser, servicePassword);
    }

    /**
     * Reads a seed file: {"tables": {"Applicant": [{"id": "A1", "fields": {"name": "Grace", "income": 52000},
     * "links": {"children": ["C1"]}}], ...}}. Booleans, numbers and text keep their types.
     */
    public synchronized void load(InputStream seed) throws IOException
    {
        JSONObject json = new JSONObject(new String(seed.readAllBytes(), StandardCharsets.UTF_8));
        JSONObject seedTables = json.getJSONObject("tables");
        for (String table : seedTables.keySet())
        {
            JSONArray rows = seedTables.getJSONArray(table);
            LinkedHashMap<String, StoredRow> stored = tables.computeIfAbsent(table, t -> new LinkedHashMap<>());
            for (int i = 0; i < rows.length(); i++)
            {
                JSONObject row = rows.getJSONObject(i);
                StoredRow storedRow = new StoredRow(row.getString("id"));
                JSONObject fields = row.optJSONObject("fields");
                if (fields != null)
                {
                    for (String name : fields.keySet())
                    {
                        Object value = fields.get(name);
                        String element = value instanceof Boolean ? "boolean-val" : value instanceof Number ? "number-val" : "text-val";
                        storedRow.fields.put(name, new String[] { element, value.toString() });
                    }
                }
                JSONObject links = row.optJSONObject("links");
                if (links != null)
                {
                    for (String name : links.keySet())
                    {
                        List<String> refs = new ArrayList<>();
                        for (Object ref : links.getJSONArray(name))
                        {
                            refs.add(ref.toString());
                        }
                        storedRow.links.put(name, refs);
                    }
                }
                stored.put(storedRow.id, storedRow);
            }
        }
    }

    public synchronized StoredRow getRow(String table, String id)
    {
        LinkedHashMap<String, StoredRow> rows = tables.get(table);
        return rows == null ? null : rows.get(id);
    }

    public synchronized List<StoredRow> getRows(String table)
    {
        LinkedHashMap<String, StoredRow> rows = tables.get(table);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows.values());
    }

    /** The audit-reports elements of the submits received, as XML text. */
    public synchronized List<String> getAuditReports()
    {
        return new ArrayList<>(auditReports);
    }

    public String getUrl()
    {
        return "http://127.0.0.1:" + getPort() + "/connector";
    }

    public static void main(String[] args) throws Exception
    {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("ws.port", "0"));
        String seed = args.length > 1 ? args[1] : System.getProperty("ws.seed");
        WsConnectorServer server = new WsConnectorServer(System.getProperty("ws.user"), System.getProperty("ws.password"));
        try (InputStream in = seed != null ? new FileInputStream(seed) : WsConnectorServer.class.getResourceAsStream("/ws-seed.json"))
        {
            server.load(in);
        }
        server.start(port);
        System.out.println("Web-service connector endpoint listening on " + server.getUrl());
    }

    // ------------------------------------------------------------------ requests

    @Override
    protected synchronized String answer(Element request)
    {
        switch (request.getLocalName())
        {
            case "load-request":
                return load(request);
            case "submit-request":
                return submit(request);
            case "set-checkpoint-request":
                return setCheckpoint(request);
            case "get-checkpoint-request":
                return getCheckpoint(request);
            default:
                throw new IllegalArgumentException("Unknown request " + request.getLocalName());
        }
    }

    private String load(Element request)
    {
        Map<String, String> parameters = new HashMap<>();
        for (Element parameter : children(request, "parameter"))
        {
            parameters.put(parameter.getAttribute("name"), parameter.getAttribute("value"));
        }
        Map<String, Element> requested = new LinkedHashMap<>();
        for (Element table : children(child(request, "tables"), "table"))
        {
            requested.put(table.getAttribute("name"), table);
        }
        // the rows to answer per table: chosen by parameters (and links from them), or all
        Map<String, Set<String>> chosen = new HashMap<>();
        boolean selecting = false;
        for (String table : requested.keySet())
        {
            if (parameters.containsKey(table))
            {
                selecting = true;
                if (getRow(table, parameters.get(table)) == null)
                {
                    throw new IllegalArgumentException("No row " + parameters.get(table) + " in table " + table);
                }
                reach(table, parameters.get(table), requested, chosen);
            }
        }
        StringBuilder sb = new StringBuilder("<load-response><tables>");
        for (Map.Entry<String, Element> entry : requested.entrySet())
        {
            String table = entry.getKey();
            sb.append("<table name=\"").append(escape(table)).append("\">");
            for (StoredRow row : getRows(table))
            {
                if (selecting && (chosen.get(table) == null || !chosen.get(table).contains(row.id)))
                {
                    continue;
                }
                sb.append("<row id=\"").append(escape(row.id)).append("\">");
                for (Element field : children(entry.getValue(), "field"))
                {
                    String name = field.getAttribute("name");
                    sb.append("<field name=\"").append(escape(name)).append("\">")
                            .append(value(row, name, field.hasAttribute("field-type") ? field.getAttribute("field-type") : null)).append("</field>");
                }
                for (Element link : children(entry.getValue(), "link"))
                {
                    String name = link.getAttribute("name");
                    sb.append("<link name=\"").append(escape(name)).append("\" target=\"").append(escape(link.getAttribute("target"))).append("\">");
                    for (String ref : row.links.getOrDefault(name, new ArrayList<>()))
                    {
                        sb.append("<ref id=\"").append(escape(ref)).append("\"/>");
                    }
                    sb.append("</link>");
                }
                sb.append("</row>");
            }
            sb.append("</table>");
        }
        return sb.append("</tables></load-response>").toString();
    }

    private void reach(String table, String id, Map<String, Element> requested, Map<String, Set<String>> chosen)
    {
        if (!chosen.computeIfAbsent(table, t -> new HashSet<>()).add(id))
        {
            return;
        }
        StoredRow row = getRow(table, id);
        for (Element link : children(requested.get(table), "link"))
        {
            String target = link.getAttribute("target");
            if (requested.containsKey(target))
            {
                for (String ref : row.links.getOrDefault(link.getAttribute("name"), new ArrayList<>()))
                {
                    reach(target, ref, requested, chosen);
                }
            }
        }
    }

    /** The value element of a field of the row, in the requested type (or its stored one). */
    private String value(StoredRow row, String field, String fieldType)
    {
        String[] value = field.equals("id") ? new String[] { "text-val", row.id } : row.fields.get(field);
        if (value == null)
        {
            return "<unknown-val/>";
        }
        String element = fieldType == null ? value[0] : valueElement(fieldType);
        String text = value[1];
        if (element.equals("number-val") || element.equals("currency-val"))
        {
            text = new BigDecimal(text).stripTrailingZeros().toPlainString();
        }
        return "<" + element + ">" + escape(text) + "</" + element + ">";
    }

    private static String valueElement(String fieldType)
    {
        switch (fieldType)
        {
            case "number":
                return "number-val";
            case "currency":
                return "currency-val";
            case "boolean":
                return "boolean-val";
            case "date":
                return "date-val";
            case "datetime":
                return "datetime-val";
            case "timeofday":
                return "time-val";
            default:
                return "text-val";
        }
    }

    private String submit(Element request)
    {
        Map<String, String> newIds = new HashMap<>();
        List<Object[]> kept = new ArrayList<>();
        // first the rows, then their links (which may name rows created by this submit)
        for (Element table : children(child(request, "tables"), "table"))
        {
            String tableName = table.getAttribute("name");
            LinkedHashMap<String, StoredRow> rows = tables.computeIfAbsent(tableName, t -> new LinkedHashMap<>());
            for (Element rowEl : children(table, "row"))
            {
                String id = rowEl.getAttribute("id");
                String action = rowEl.getAttribute("action");
                if (action.equals("delete"))
                {
                    if (rows.remove(id) == null)
                    {
                        throw new IllegalArgumentException("No row " + id + " in table " + tableName + " to delete");
                    }
                    continue;
                }
                StoredRow row;
                if (action.equals("create"))
                {
                    row = new StoredRow(tableName + "-" + nextId++);
                    newIds.put(tableName + "%" + id, row.id);
                    rows.put(row.id, row);
                }
                else
                {
                    row = rows.get(id);
                    if (row == null)
                    {
                        throw new IllegalArgumentException("No row " + id + " in table " + tableName + " to update");
                    }
                }
                for (Element field : children(rowEl, "input-field"))
                {
                    List<Element> values = children(field, null);
                    if (values.isEmpty() || values.get(0).getLocalName().equals("unknown-val") || values.get(0).getLocalName().equals("uncertain-val"))
                    {
                        row.fields.remove(field.getAttribute("name"));
                    }
                    else
                    {
                        row.fields.put(field.getAttribute("name"), new String[] { values.get(0).getLocalName(), values.get(0).getTextContent() });
                    }
                }
                Element attachments = child(rowEl, "attachments");
                if (attachments != null)
                {
                    for (Element attachment : children(attachments, "attachment"))
                    {
                        row.attachments.put(attachment.getAttribute("filename"), Base64.getMimeDecoder().decode(attachment.getTextContent().trim()));
                    }
                }
                kept.add(new Object[] { tableName, id, row, rowEl });
            }
        }
        for (Object[] k : kept)
        {
            StoredRow row = (StoredRow) k[2];
            for (Element link : children((Element) k[3], "link"))
            {
                List<String> refs = new ArrayList<>();
                for (Element ref : children(link, "ref"))
                {
                    String target = link.getAttribute("target") + "%" + ref.getAttribute("id");
                    refs.add(newIds.getOrDefault(target, ref.getAttribute("id")));
                }
                row.links.put(link.getAttribute("name"), refs);
            }
        }
        Element audit = child(request, "audit-reports");
        if (audit != null)
        {
            auditReports.add(serialise(audit));
        }
        StringBuilder sb = new StringBuilder("<submit-response><tables>");
        for (Element table : children(child(request, "tables"), "table"))
        {
            String tableName = table.getAttribute("name");
            sb.append("<table name=\"").append(escape(tableName)).append("\">");
            for (Object[] k : kept)
            {
                if (!k[0].equals(tableName))
                {
                    continue;
                }
                String requestId = (String) k[1];
                StoredRow row = (StoredRow) k[2];
                sb.append("<row id=\"").append(escape(row.id)).append('"');
                if (!row.id.equals(requestId))
                {
                    sb.append(" orig-id=\"").append(escape(requestId)).append('"');
                }
                sb.append('>');
                for (Element output : children((Element) k[3], "output-field"))
                {
                    String name = output.getAttribute("name");
                    sb.append("<field name=\"").append(escape(name)).append("\">")
                            .append(value(row, name, output.hasAttribute("field-type") ? output.getAttribute("field-type") : null)).append("</field>");
                }
                for (Element link : children((Element) k[3], "link"))
                {
                    String name = link.getAttribute("name");
                    sb.append("<link name=\"").append(escape(name)).append("\" target=\"").append(escape(link.getAttribute("target"))).append("\">");
                    for (String ref : row.links.get(name))
                    {
                        sb.append("<ref id=\"").append(escape(ref)).append("\"/>");
                    }
                    sb.append("</link>");
                }
                sb.append("</row>");
            }
            sb.append("</table>");
        }
        return sb.append("</tables></submit-response>").toString();
    }

    private String setCheckpoint(Element request)
    {
        Element idEl = child(request, "checkpoint-id");
        String id = idEl != null && !idEl.getTextContent().trim().isEmpty() ? idEl.getTextContent().trim() : "checkpoint-" + nextId++;
        checkpoints.put(id, Base64.getMimeDecoder().decode(child(request, "checkpoint-data").getTextContent().trim()));
        return "<set-checkpoint-response><checkpoint-id>" + escape(id) + "</checkpoint-id></set-checkpoint-response>";
    }

    private String getCheckpoint(Element request)
    {
        String id = child(request, "checkpoint-id").getTextContent().trim();
        byte[] data = checkpoints.get(id);
        if (data == null)
        {
            throw new IllegalArgumentException("No checkpoint " + id);
        }
        return "<get-checkpoint-response><checkpoint-data>" + Base64.getEncoder().encodeToString(data) + "</checkpoint-data></get-checkpoint-response>";
    }

    // ------------------------------------------------------------------ XML helpers

    private static String serialise(Element element)
    {
        try
        {
            javax.xml.transform.Transformer transformer = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
            java.io.StringWriter sw = new java.io.StringWriter();
            transformer.transform(new javax.xml.transform.dom.DOMSource(element), new javax.xml.transform.stream.StreamResult(sw));
            return sw.toString();
        }
        catch (javax.xml.transform.TransformerException ex)
        {
            throw new IllegalStateException(ex);
        }
    }
}
