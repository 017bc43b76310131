/*
 * Reads the QueryCSV response to the checkpoint lookup query written by
 * SoapWriter.writeCheckpointObjIdQuery, walking the XML with an XMLWalker. When the lookup also
 * asked for the agent's account, the first CSV table must be Account with one AccountID row, and
 * that ID is stored on the context. The next table must be one of the two checkpoint tables, with
 * exactly the columns ObjectID and FileID. A single row becomes a CheckpointIdentifier, and an
 * empty Rows element gives null.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.MissingAgentAuthenticationError;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.CSVParser;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.QueryCSVResponseParser;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class QueryCheckpointsSoapParser extends QueryCSVResponseParser
{
    /**
     * Parse a response to the checkpoint ID query written by SoapWriter.writeCheckpointObjIdQuery()
     * @param context connector context
     * @param response QueryCSVResponseMsg
     * @return the checkpoint's object and file IDs, or null if no checkpoint was found
     */
    public static CheckpointService.CheckpointIdentifier parseResponse(ConnectorContext context, InputStream response)
    {
        // This must be the same condition the writer uses to put the Account query first. When it
        // is true the response holds two tables, and the Account table comes first.
        boolean queryAgentId = context.isAgentConnection() && !context.hasAgentId();

        // Try-with-resources closes the walker both on return and when any of the errors below is
        // thrown.
        try (XMLWalker walker =  new XMLWalker(response))
        {
            // Check for agent ID
            enterCSVTables(walker);
            walker.enterRequiredElement("CSVTable");
            walker.enterRequiredElement("Name");
            // The name is read before the branch because both paths compare it. In the agent path
            // it is later replaced by the second table's name.
            String queryTable = walker.getString();
            walker.leaveElement();
            if (queryAgentId)
            {
                if (!queryTable.equals("Account")) {
                    throw new ServiceCloudConnectorError("OPA-RN-1", "SOAP response returned " + queryTable + " but expected Account.");
                }

                walker.enterRequiredElement("Columns");
                String cols = walker.getString();
                // The comparison is exact and case-sensitive. Any extra column, or a different
                // alias, is rejected.
                if (!cols.equals("AccountID")) {
                    throw new ServiceCloudConnectorError("OPA-RN-1", "SOAP response for Account lookup should only contain AccountID");
                }
                walker.leaveElement(); // Columns

                // Rows
                walker.enterRequiredElement("Rows");
                // With no Row, the login matched no account that is not disabled. This is reported
                // as an authentication error rather than a generic connector error.
                if (!walker.enterElement("Row")) {
                    throw new MissingAgentAuthenticationError("Account ID missing");
                }
                String row = walker.getString();
                walker.leaveElement();

                // Any further child element under Rows counts as an extra row, whatever its name.
                if (walker.enterElement() != null) {
                    throw new ServiceCloudConnectorError("OPA-RN-1", "SOAP response returned multiple rows but expected only one");
                }

                // get CSV column values
                Map<String,String> rowData = new HashMap<>(1);
                // Splits the CSV row using the header in cols and fills rowData keyed by column
                // name, so "AccountID" maps to the account's ID.
                CSVParser.parseRowColumnData(cols, row, rowData);

                // update the context
                context.setAgentId(rowData.get("AccountID"));
                walker.leaveElement(); // Rows

                walker.leaveElement(); // CSVTable

                // Moves on to the second table. queryTable is overwritten so that the check below
                // applies to the checkpoint table.
                walker.enterRequiredElement("CSVTable");
                walker.enterRequiredElement("Name");
                queryTable = walker.getString();
                walker.leaveElement();
            }

            // check the table
            if (!queryTable.equals(SoapWriter.CHECKPOINTS_FULL_TABLE_NAME) && !queryTable.equals(SoapWriter.AGENT_CHECKPOINTS_FULL_TABLE_NAME))
            {
                throw new ServiceCloudConnectorError("OPA-RN-1", "SOAP response returned " + queryTable + " but expected " + SoapWriter.CHECKPOINTS_FULL_TABLE_NAME + " or " + SoapWriter.AGENT_CHECKPOINTS_FULL_TABLE_NAME + ".");
            }

            // Columns
            walker.enterRequiredElement("Columns");
            String cols = walker.getString();
            // The order matters: the header must read exactly "ObjectID,FileID".
            if (!cols.equals(SoapWriter.CP_OBJECT_ID + "," + SoapWriter.CP_FILE_ID))
            {
                throw new ServiceCloudConnectorError("OPA-RN-1", "SOAP response should only contain the columns " + SoapWriter.CP_OBJECT_ID + " and " + SoapWriter.CP_FILE_ID);
            }
            walker.leaveElement(); // Columns

            // Rows
            walker.enterRequiredElement("Rows");
            // An empty Rows element means no matching checkpoint was saved.
            if (walker.enterElement("Row")) {
                String row = walker.getString();
                walker.leaveElement();

                if (walker.enterElement() != null) {
                    throw new ServiceCloudConnectorError("OPA-RN-1", "SOAP response returned multiple rows but expected only one");
                }

                // get CSV column values
                Map<String,String> rowData = new HashMap<>(3);
                CSVParser.parseRowColumnData(cols, row, rowData);

                // Long.parseLong throws NumberFormatException if the value is missing or not
                // numeric.
                Long objectId = Long.parseLong(rowData.get(SoapWriter.CP_OBJECT_ID));
                Long fileId = Long.parseLong(rowData.get(SoapWriter.CP_FILE_ID));

                return new CheckpointService.CheckpointIdentifier(objectId, fileId);
            }
            else {
                return null;
            }
        }
    }
}
