/*
 * Builds the checkpoint SOAP requests as strings in a StringBuffer. The first is a QueryCSV lookup
 * of the newest checkpoint's object ID and file ID, which QueryCheckpointsSoapParser reads. Then
 * come a GetFileData request for that file, and a Batch that can delete an old checkpoint, look up
 * the agent's account and create a new checkpoint object with the data attached, which
 * SetCheckpointSoapParser reads. There is also a delete-only Batch. Each public method wraps its
 * body in openSoapAction and closeSoapAction. The private helpers leave elements and the q1 prefix
 * open, and the callers must close them in order.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.RNFieldType;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SentMessages;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.GenericField;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.ObjectList;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.RNFileObject;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.RNObject;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.util.sql.DataSourceUtil;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.io.IOException;

/**
 * Writes SOAP messages relating to Checkpoint setting and getting.
 */
public class SoapWriter
{
    /**
     * These aliases name the CSV columns, and the parser expects the header "ObjectID,FileID" in
     * that order.
     */
    static final String CP_FILE_ID = "FileID";
    static final String CP_OBJECT_ID = "ObjectID";

    // namespace
    public final static String OPA_CUSTOM_OBJECT_NAMESPACE = "OPA";

    // standard checkpoint object table
    public final static String CHECKPOINTS_TABLE_NAME = "ContactCheckpoint";
    /**
     * Evaluates to "OPA.ContactCheckpoint", the name used in queries and checked by the parser.
     */
    public final static String CHECKPOINTS_FULL_TABLE_NAME = OPA_CUSTOM_OBJECT_NAMESPACE + '.' + CHECKPOINTS_TABLE_NAME;

    // agent checkpoint object table
    public final static String AGENT_CHECKPOINTS_TABLE_NAME = "AgentCheckpoint";
    /**
     * Evaluates to "OPA.AgentCheckpoint".
     */
    public final static String AGENT_CHECKPOINTS_FULL_TABLE_NAME = OPA_CUSTOM_OBJECT_NAMESPACE + '.' + AGENT_CHECKPOINTS_TABLE_NAME;

    // checkpoint object fields

    // managed automatically by RightNow
    public final static String CP_FIELD_ID = "ID";
    public final static String CP_FIELD_LOOKUPNAME = "LookupName";
    /**
     * Sorting on this field picks the most recently created checkpoint.
     */
    public final static String CP_FIELD_CREATED_TIME = "CreatedTime";
    public final static String CP_FIELD_UPDATEDTIME = "UpdatedTime";

    // checkpoint object fields, set by OPA
    public final static String CP_FIELD_POLICY_MODEL = "PolicyModel";
    /**
     * Holds the context's preseed ID, and only when an input mapping exists.
     */
    public final static String CP_FIELD_INIT_ID = "InitID";
    public final static String CP_FIELD_CONTACT = "Contact";
    public final static String CP_FIELD_ACCOUNT = "Account";

    /**
     * Used both as the relationship path in queries, as in FileAttachments.ID, and as the list
     * name when attaching the file.
     */
    public static final String CP_OBJECT_FILEATTACHMENTS = "FileAttachments";
    public static final String CP_OBJECT_FILEATTACHMENT_TYPENAME = "FileAttachment";

    /**
     * Write the SOAP QueryCSV call to get the checkpoint's objectId and fileId
     * @param context Connector Context
     * @return the QueryCSV call XML
     */
    public static String writeCheckpointObjIdQuery(ConnectorContext context)
    {
        String policyModelName = context.getPolicyModelName();
        StringBuffer sb =  new StringBuffer();
        XMLStringBufferWriter xml = new XMLStringBufferWriter(sb);
        SoapUtilities.openSoapQuery(context, xml);

        // This is the same condition QueryCheckpointsSoapParser tests to expect an Account table
        // before the checkpoint table.
        boolean queryAgentId = context.isAgentConnection() && !context.hasAgentId();
        boolean hasInputMapping = context.getConnectorMapping().getInputMapping() != null;
        // The agent table is queried only for agent connections whose mapping is not a contact
        // context interview.
        boolean checkAgentTable = context.isAgentConnection() && !context.getConnectorMapping().isContactContextInterview();
        // contact connections search the contact column,
        // as well as contact context interviews without an input mapping
        boolean checkContactColumn = context.isContactConnection() ||
            (context.getConnectorMapping().isContactContextInterview() && !hasInputMapping);
        // Without both an input mapping and a preseed ID, the query matches only checkpoints whose
        // InitID IS NULL.
        boolean hasInitId = hasInputMapping && context.hasPreseedId();

        StringBuilder query = new StringBuilder(200); // setup minimum size
        // The Account query runs as a separate statement ahead of the checkpoint query. Disabled
        // accounts are excluded, so a disabled agent yields no row, and the parser reports missing
        // authentication.
        if (queryAgentId) {
            query.append("SELECT ID AS AccountID")
                .append(" FROM Account")
                .append(" WHERE Login = '").append(context.getAgentLoginAsEscapedString()).append("'")
                .append(" AND Attributes.PermanentlyDisabled = 0;");
        }
        // For example, a contact connection with model Benefits, identity 42 and no input mapping
        // gives "SELECT ID AS ObjectID, FileAttachments.ID AS FileID FROM OPA.ContactCheckpoint
        // WHERE PolicyModel = 'Benefits' AND FileAttachments.FileName = 'checkpoint.dat' AND
        // Contact = 42 AND InitID IS NULL ORDER BY CreatedTime DESC, FileAttachments.CreatedTime
        // DESC LIMIT 1;". The trailing " AND " is always followed by the InitID clause.
        query.append("SELECT ID AS ").append(SoapWriter.CP_OBJECT_ID)
        .append(", ").append(CP_OBJECT_FILEATTACHMENTS).append(".ID")
        .append(" AS ").append(CP_FILE_ID)
        .append(" FROM ").append(checkAgentTable ? AGENT_CHECKPOINTS_FULL_TABLE_NAME : CHECKPOINTS_FULL_TABLE_NAME)
        .append(" WHERE ")
        .append(CP_FIELD_POLICY_MODEL).append(" = '").append(DataSourceUtil.sqlEscape(policyModelName)).append("'")
        .append(" AND ")
        .append(CP_OBJECT_FILEATTACHMENTS).append(".FileName").append(" = '").append("checkpoint.dat").append("'")
        .append(" AND ");

        // add in Contact if needed
        if (checkContactColumn) {
            query.append(CP_FIELD_CONTACT).append(" = ");
            // Agent connections filter on the preseed ID, while contact connections filter on the
            // signed-in identity's database ID.
            query.append(context.isAgentConnection() ? context.getPreseedId() : context.getIdentityDatabaseId());
            query.append(" AND ");
        }

        // handle InitId
        query.append(CP_FIELD_INIT_ID);
        if (hasInitId) {
            query.append(" = ").append(context.getPreseedId());
        }
        else {
            query.append(" IS NULL");
        }

        // Orders by the newest object, then the newest attachment. LIMIT 1 keeps the result to at
        // most one row, which the parser requires.
        query.append(" ORDER BY ").append(CP_FIELD_CREATED_TIME)
            .append(" DESC, ").append(CP_OBJECT_FILEATTACHMENTS).append(".").append(CP_FIELD_CREATED_TIME)
            .append(" DESC LIMIT 1;");
        xml.writeString(query.toString());

        SoapUtilities.closeSoapQuery(xml);
        return sb.toString();
    }



    /**
     * Write the SOAP GetFileData call to get a previously saved checkpoint data
     * @param context connectorContext
     * @param checkpointId OPA object/file IDs of the checkpoint
     * @return XML
     */
    public static String writeGetCheckpointSoap(ConnectorContext context, CheckpointService.CheckpointIdentifier checkpointId)
    {
        StringBuffer sb = new StringBuffer();
        XMLStringBufferWriter xw = new XMLStringBufferWriter(sb);

        openSoapAction(context, xw, "GetFileData");

        // The object type comes from isContactContextInterview alone and has to name the table the
        // ID was found in.
        openGetCheckpointObject(context, xw, checkpointId.objectId, context.getConnectorMapping().isContactContextInterview());

        // Asks for the FileAttachments field with an empty ObjectValue, and no value is passed.
        writeGenericField(context, "OBJECT", "FileAttachments", null, false, xw);

        // close the RNObject element
        xw.setCurrentPrefix(null);
        // The prefix is cleared first because openGetCheckpointObject left q1 active.
        xw.closeElement("RNObject");

        // FileID carries the file's ID as its id attribute, with no text content.
        xw.writeElement("FileID", new String[] { "id" }, new String[] { checkpointId.fileId.toString() });
        // Asks for the file data to come back inline rather than as an MTOM attachment.
        xw.writeElement("DisableMTOM", "true");

        closeSoapAction(xw, "GetFileData" );
        return sb.toString();
    }


    /**
     * Create the SOAP call to
     * - optionally delete an old checkpoint object
     * - look up the agent's account ID for agent connections
     * - create the new checkpoint object with its file attachment
     */
    public static String writeSetCheckpointSoap(ConnectorContext context, InterviewAttachment checkpoint, CheckpointService.CheckpointIdentifier existingCheckpointId) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        XMLStringBufferWriter xw = new XMLStringBufferWriter(sb);

        openSoapAction(context, xw, "Batch");

        // delete old
        if (existingCheckpointId != null)
        {
            // The delete is written first, so the Destroy item comes before the Create item in the
            // batch.
            writeDeleteCheckpointObject(context, existingCheckpointId.objectId, context.getConnectorMapping().isContactContextInterview(), xw);
        }

        // look up the agent's account ID
        if (context.isAgentConnection())
        {
            xw.openElement("BatchRequestItem");
            xw.openElement("QueryCSVMsg");
            xw.openElement("Query");
            // The '@AccountID' alias defines a chain variable, and the Account field at 404 refers
            // to it by the name AccountID. That is why this query item must come before the create
            // item.
            xw.writeString("SELECT ID AS '@AccountID' FROM Account WHERE Login = '" + context.getAgentLoginAsEscapedString() + "';");
            xw.closeElement("Query");
            xw.closeElement("QueryCSVMsg");
            xw.closeElement("BatchRequestItem");
        }

        // open checkpoint object for creation
        openCheckpointObject(context, xw, context.getConnectorMapping().isContactContextInterview());

        // link to Account if needed
        if (context.isAgentConnection())
        {
            // isChainedValue is true, so the value is written as a variable name, not a literal
            // ID.
            writeGenericField(context, "NAMED_ID", CP_FIELD_ACCOUNT, "AccountID", true, xw);
        }

        // link to Contact in a contact context interview
        if (context.getConnectorMapping().isContactContextInterview()) {
            writeGenericField(context, "NAMED_ID", CP_FIELD_CONTACT, context.getIdentityDatabaseId().toString(), false, xw);
        }

        // PolicyModel
        writeGenericField(context, "STRING", CP_FIELD_POLICY_MODEL, context.getPolicyModelName(), false, xw);

        // InitID if there is an input mapping and a preseed ID
        String initID = (context.getConnectorMapping().getInputMapping() == null || !context.hasPreseedId()) ?
            null : context.getPreseedId().toString();
        // initID is non-null only with both an input mapping and a preseed ID, which mirrors
        // hasInitId in the query.
        if (initID != null ) {
            writeGenericField(context, "INTEGER", CP_FIELD_INIT_ID, initID, false, xw);
        }

        ObjectList attachmentsList = new ObjectList(null, null, CP_OBJECT_FILEATTACHMENTS, CP_OBJECT_FILEATTACHMENT_TYPENAME);
        // The attachment takes the interview attachment's own file name and content.
        attachmentsList.addObject(new  RNFileObject(checkpoint.getFileName(), checkpoint.getContent(), null));
        SentMessages sentMsgs = new SentMessages();
        // The SentMessages instance is local and dropped once the attachment XML is written.
        attachmentsList.write(context, xw, sentMsgs);

        // Ends the RNObjects element opened by openCheckpointObject, leaving CreateMsg and
        // BatchRequestItem to be closed here in reverse order.
        RNObject.closeObject(xw);

        xw.closeElement("CreateMsg");
        xw.closeElement("BatchRequestItem");
        closeSoapAction(xw, "Batch");
        return sb.toString();
    }

    /**
     * Create the SOAP call to
     * delete the specified checkpoint
     */
    public static String writeDeleteCheckpointSoap(ConnectorContext context, CheckpointService.CheckpointIdentifier existingCheckpointId) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        XMLStringBufferWriter xw = new XMLStringBufferWriter(sb);

        openSoapAction(context, xw, "Batch");

        // Writes one self-contained Destroy item, the only item in this batch.
        writeDeleteCheckpointObject(context, existingCheckpointId.objectId, context.getConnectorMapping().isContactContextInterview(), xw);

        closeSoapAction(xw, "Batch");
        return sb.toString();
    }


    private static void openSoapAction(ConnectorContext context,  XMLStringBufferWriter xw, String soapAction)
    {
        // SoapUtilities opens the body. The prefix is then cleared so that the action element is
        // unprefixed, with the messages namespace as its default.
        SoapUtilities.openSoapBody(context, xw);
        xw.setCurrentPrefix(null);
        String[] attrs = new String[] { "xmlns" };
        String[] vals = new String[] { context.xmlNsMessages() };
        xw.openElement(soapAction, attrs, vals);
    }


    /**
     * Open the RNObject element of a checkpoint object for a GetFileData call
     */
    private static void openGetCheckpointObject(ConnectorContext context, XMLStringBufferWriter writer, Long checkpointObjectId, boolean isContactCheckpoint)
    {
        String[] attrs = new String[] { "xsi:type", "xmlns:q1" };
        String[] vals = new String[] { "q1:GenericObject", context.xmlNsGeneric() };
        // RNObject stays open, and writeGetCheckpointSoap closes it after adding the field.
        writer.openElement("RNObject", attrs, vals);

        attrs = new String[] { "xmlns", "id" };
        vals = new String[] { context.xmlNsBase(), checkpointObjectId.toString() };
        writer.writeElement("ID", attrs, vals, null);

        // write the RNObjectType
        writer.setCurrentPrefix("q1");
        RNObject.writeObjectType(OPA_CUSTOM_OBJECT_NAMESPACE, isContactCheckpoint ?
            CHECKPOINTS_TABLE_NAME : AGENT_CHECKPOINTS_TABLE_NAME, writer);
    }

    /**
     * Open a checkpoint object for creation
     */
    private static void openCheckpointObject(ConnectorContext context, XMLStringBufferWriter writer, boolean isContactCheckpoint)
    {
        // Leaves BatchRequestItem, CreateMsg and RNObjects open with q1 set.
        // writeSetCheckpointSoap writes the fields and closes all three.
        writer.openElement("BatchRequestItem");
        writer.openElement("CreateMsg");

        String[] attrs = new String[] { "xsi:type", "xmlns:q1" };
        String[] vals = new String[] { "q1:GenericObject", context.xmlNsGeneric() };
        writer.openElement("RNObjects", attrs, vals);

        // write the RNObjectType
        writer.setCurrentPrefix("q1");
        RNObject.writeObjectType(OPA_CUSTOM_OBJECT_NAMESPACE, isContactCheckpoint ?
            CHECKPOINTS_TABLE_NAME : AGENT_CHECKPOINTS_TABLE_NAME, writer);
    }


    /**
     * dataType is compared ignoring case. NAMED_ID writes either a chain variable reference or a
     * direct ID, OBJECT writes an empty ObjectValue and ignores value, and any other type is
     * mapped through RNFieldType to its SOAP element name.
     */
    private static void writeGenericField(ConnectorContext context, String dataType, String name, String value, boolean isChainedValue, XMLStringBufferWriter writer)
    {
        GenericField.openGenericFields(dataType, name, writer);
        writer.openElement("DataValue");

        if (dataType.equalsIgnoreCase("named_id"))
        {
            if (isChainedValue) {
                String[] attrs = new String[] { "xmlns", "xsi:type", "variableName" };
                String[] vals = new String[] { context.xmlNsBase(), "ChainDestinationID", value };
                GenericField.writeNamedID(attrs, vals, writer);
            }
            else {
                GenericField.writeNamedID(context, value, writer);
            }
        }
        else if (dataType.equalsIgnoreCase("object")) {
            writer.writeElement("ObjectValue");
        }
        else
        {
            // The type name is lower-cased before RNFieldType maps it. For example, "STRING"
            // becomes "string" before the lookup.
            writer.writeElement((new RNFieldType(dataType.toLowerCase())).getTypeNameForSOAP(), value);
        }

        writer.closeElement("DataValue");
        // Closes the GenericFields element opened by GenericField.openGenericFields.
        writer.closeElement("GenericFields");
    }

    private static void closeSoapAction(XMLStringBufferWriter  xw, String soapAction) {
        // Closes in reverse order of openSoapAction: first the action element, then the body.
        xw.closeElement(soapAction);
        SoapUtilities.closeSoapBody(xw);
    }

    /**
     * Delete a checkpoint object from RN
     */
    private static void writeDeleteCheckpointObject(ConnectorContext context, Long checkpointObjectId, boolean isContactCheckpoint,  XMLStringBufferWriter writer)
    {
        // Opens and closes everything it writes, so the item can sit anywhere in a Batch.
        writer.openElement("BatchRequestItem");
        writer.openElement("DestroyMsg");

        String[] attrs = new String[] { "xsi:type", "xmlns:q1" };
        String[] vals = new String[] { "q1:GenericObject", context.xmlNsGeneric() };
        writer.openElement("RNObjects", attrs, vals);

        attrs = new String[] { "xmlns", "id" };
        vals = new String[] { context.xmlNsBase(), checkpointObjectId.toString() };
        writer.writeElement("ID", attrs, vals, null);

        // write the RNObjectType
        writer.setCurrentPrefix("q1");
        RNObject.writeObjectType(OPA_CUSTOM_OBJECT_NAMESPACE, isContactCheckpoint ?
            CHECKPOINTS_TABLE_NAME : AGENT_CHECKPOINTS_TABLE_NAME, writer);

        // The prefix is cleared before closing, mirroring the order in writeGetCheckpointSoap.
        writer.setCurrentPrefix(null);
        writer.closeElement("RNObjects");
        writer.closeElement("DestroyMsg");
        writer.closeElement("BatchRequestItem");
    }
}
