package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.data.Link;
import com.oracle.determinations.connector.core.data.Row;
import com.oracle.determinations.connector.core.data.Table;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;
import com.oracle.determinations.connector.core.servicecloud.conversion.DataTypeConverter;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.connector.core.servicecloud.utilities.MappingUtilities;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Parses QueryCSV responses into {@link InputData} tables.
 */
public final class TableDataParser {
    private final Rulebase rb;
    private final ConnectorMapping connectorMapping;
    private final List<ROQLQuery> queries;
    private final InputData data;

    private TableDataParser(
        List<ROQLQuery> queries,
        ConnectorMapping connectorMapping,
        Rulebase rb,
        InputData existingParseData) {
        this.queries = queries;
        this.connectorMapping = connectorMapping;
        this.rb = rb;
        this.data = existingParseData != null ? existingParseData : new InputData();
    }

    /**
     * This is the main entry point into this class, and will handle the parsing of the incoming TableData
     * response, including mapping the returned columns to attributes. It constructs and returns a
     * {@link InputData} object that holds the extracted response data.
     *
     * @param inStr           the stream that holds the response to be parsed - cannot be null
     * @param rb              the application datamodel object - cannot be null
     * @param connectorMapping the connector-config file to be used for data type conversion - cannot be null
     * @param queries         the queries made up this particular batch - cannot be null or empty
     * @param existingParseData previously parsed data to add to, or null to start with empty data
     * @return a parsed {@link InputData} object representing the response information
     */
    public static InputData parseData(
        InputStream inStr,
        Rulebase rb,
        ConnectorMapping connectorMapping,
        List<ROQLQuery> queries,
        InputData existingParseData) {
        TableDataParser parser = new TableDataParser(queries, connectorMapping, rb, existingParseData);
        try (XMLWalker xw = new XMLWalker(inStr)) {
            // The SOAP header is skipped without inspection; only the body content is parsed.
            enterBody(xw);
            xw.enterRequiredElement("QueryCSVResponse");
            parser.doParse(xw);
            xw.leaveElement();
            leaveBody(xw);
        }
        // When existing data is supplied it is filled in place and returned, so callers can
        // accumulate several responses into one InputData.
        return parser.data;
    }
    /**
     * This is the main entry point into this class for batch responses, and will handle the parsing of the incoming
     * BatchResponse object, including mapping the returned columns to attributes. It is similar to
     * {@link #parseData(InputStream,Rulebase,ConnectorMapping,List,InputData)}, but handles batches returning multiple
     * queries, returning a list of the parsed responses for each query.
     *
     * @param inStr           the stream that holds the response to be parsed - cannot be null or empty
     * @param rb              the application datamodel object - cannot be null
     * @param connectorMapping the connector-config file to be used for data type conversion - cannot be null
     * @param querySets       the query sets, one per batch response item - cannot be null or empty
     * @return a {@link List} of {@link InputData} objects that compose the overall response
     */
    public static List<InputData> parseBatchResponseData(
        InputStream inStr, Rulebase rb, ConnectorMapping connectorMapping, List<List<ROQLQuery>> querySets) {
        final List<InputData> data = new ArrayList<>(querySets.size());
        try (XMLWalker xw = new XMLWalker(inStr)) {
            enterBody(xw);
            xw.enterRequiredElement("BatchResponse");
            // Each batch item is matched to a query set by position and parsed into its own fresh
            // InputData, so items never share tables.
            for (List<ROQLQuery> queries : querySets) {
                xw.enterRequiredElement("BatchResponseItem");
                xw.enterRequiredElement("QueryCSVResponseMsg");
                final TableDataParser parser = new TableDataParser(queries, connectorMapping, rb, null);
                parser.doParse(xw);
                data.add(parser.data);
                xw.leaveElement();
                xw.leaveElement();
            }
            xw.leaveElement();
            leaveBody(xw);
        }
        return data;
    }

    private static void enterBody(XMLWalker xw) {
        xw.enterRequiredElement("Envelope");
        xw.enterRequiredElement("Header");
        xw.skip();
        xw.leaveElement();
        xw.enterRequiredElement("Body");
    }

    private static void leaveBody(XMLWalker xw) {
        xw.leaveElement();
        xw.leaveElement();
    }

    private void doParse(XMLWalker xw) {
        xw.enterRequiredElement("CSVTableSet");
        xw.enterRequiredElement("CSVTables");
        // Query order must match the table order in the response, as each call consumes the next
        // CSVTable.
        for (ROQLQuery query : queries) {
            parseQueryData(xw, query);
        }
        xw.leaveElement();
        xw.leaveElement();
    }
    private void parseQueryData(XMLWalker xr, ROQLQuery query) {  //NOPMD - Complexity of this logic makes this method fairly hard to refactor
        xr.enterRequiredElement("CSVTable");
        xr.enterRequiredElement("Name");
        // The table name is skipped; the query itself decides which table the rows belong to.
        xr.leaveElement();
        xr.enterRequiredElement("Columns");
        List<String> colNames = CSVParser.parseCSV(xr.getString());
        xr.leaveElement();

        EntityMapping entMap = query.getMapping();
        Entity ent = entMap.getEntityForMapping(rb);
        HubTable hubTable = MappingUtilities.getTableForMapping(connectorMapping, entMap);
        Table table = data.getTable(entMap.getTableName());
        if (table == null) {
            table = data.addTable(entMap.getTableName());
        }
        // A parent mapping is only used for contained, non-global entities queried without a table
        // query; its table must already hold rows from an earlier query in this list.
        EntityMapping parentEntMapping =
            entMap.getTableQuery() == null && !ent.isGlobal()
                ? entMap.getAdapterMapping().getEntity(ent.getParentEntity().getName())
                : null;
        Table parentTable = parentEntMapping != null ? data.getTable(parentEntMapping.getTableName()) : null;
        RelationshipMapping containRelMap = parentEntMapping != null
            ? parentEntMapping.getRelationshipMapping(ent.getContainingRelationship().getName())
            : null;

        int rowIdx = 0;
        xr.enterElement("Rows");
        while (xr.enterElement("Row")) {
            List<String> rowData = CSVParser.parseCSV(xr.getString());
            if (colNames.size() != rowData.size()) {
                throw new ServiceCloudConnectorError(
                    "OPA-RN-108",
                    "Number of columns returned does not match number of data values");
            }
            HashMap<String, String> rowVals = new HashMap<>(colNames.size());
            for (int i = 0; i < colNames.size(); i++) {
                rowVals.put(colNames.get(i), rowData.get(i));
            }
            String primaryKey = rowVals.get("This_ID");
            // An empty This_ID is treated like a missing one, marking an empty outer-join row.
            if ("".equals(primaryKey)) {
                primaryKey = null;
            }

            // Rows are kept when there is no This_ID column at all, or when the ID is non-empty.
            if (!rowVals.containsKey("This_ID") || primaryKey != null) {
                // Child rows whose Parent_ID is not among the parent table's rows are dropped, so
                // children only attach to parents already loaded.
                if (query.isDeflattened() || parentEntMapping == null || parentTable.getRow(rowVals.get("Parent_ID")) != null) {
                    Row row;
                    if (query.isDeflattened()) {
                        // Deflattened rows only enrich rows created by an earlier query; unknown
                        // keys are skipped but the row index still advances.
                        row = table.getRow(primaryKey);
                        if (row == null) {
                            xr.leaveElement();
                            rowIdx++;
                            continue;
                        }
                    } else {
                        Row parentRow = parentEntMapping != null ? parentTable.getRow(rowVals.get("Parent_ID")) : null;
                        String rowId = primaryKey;
                        if (rowId == null) {
                            // Without a key the id is built from position, e.g. row 3 of table
                            // Child under parent Parent:7 becomes Parent:7_Child:3.
                            rowId =
                                (parentRow != null ? parentRow.getTable().getName() + ":" + parentRow.getId() + "_" : "") +
                                    table.getName() + ":" + rowIdx;
                        }
                        row = table.addNewRow(rowId, rowId);
                        if (parentRow != null) {
                            Link l = parentRow.getLink(containRelMap.getLinkName());
                            if (l == null) {
                                l = parentRow.addNewLink(containRelMap.getLinkName(), containRelMap.getTargetTableName());
                            }
                            l.addRef(rowId);
                        }
                    }

                    for (AttributeMapping attrMap : entMap.getAttributes()) {
                        // A field already set on the row is never overwritten, so the first query
                        // to supply it wins.
                        if (row.getField(attrMap.getFieldName()) != null) {
                            continue;
                        }
                        Attribute attr = ent.getAttribute(attrMap.getAttributeId());
                        HubField hubField = hubTable.getField(attrMap.getFieldName());

                        if (query.isDeflattened() && hubField.isFlattened()) {
                            String indexVal = rowVals.get(hubField.getQueryFlattenedTypeAlias());
                            if (indexVal != null && indexVal.equals(hubField.getFlattenedValue())) {
                                Object val = DataTypeConverter.rnToOPA(
                                    hubField,
                                    rowVals.get(hubField.getQueryFlattenedValueAlias()),
                                    attr);
                                row.addNewField(attrMap.getFieldName(), val);
                            }
                        } else if (!query.isDeflattened() && !hubField.isFlattened()) {
                            Object val = DataTypeConverter.rnToOPA(hubField, rowVals.get(hubField.getQueryAlias()), attr);
                            row.addNewField(attrMap.getFieldName(), val);
                        }
                    }
                }
            }
            xr.leaveElement();
            rowIdx++;
        }
        xr.leaveElement();
        xr.leaveElement();
        // Every parent row gets the containment link, even if empty, so no children is recorded
        // explicitly rather than left absent.
        if (containRelMap != null) {
            for (Row r : parentTable.getRows()) {
                if (r.getLink(containRelMap.getLinkName()) == null) {
                    r.addNewLink(containRelMap.getLinkName(), containRelMap.getTargetTableName());
                }
            }
        }
    }
}
