/*
 * Represents a file attachment to be created in Service Cloud. write emits FileName, an optional
 * Description and the Base64-encoded content as STRING and BASE64_BINARY generic fields. The save
 * type is always CREATE, there is no primary key or database ID, and hasFieldsToUpdate is false.
 * That flag only matters for UPDATE, so ObjectList still writes the add action.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save.model;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SentMessages;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.nio.ByteBuffer;

public class RNFileObject implements IServiceCloudObject
{
    /**
     * The array is stored as passed and returned as-is by getData, so later changes to it alter
     * what write encodes.
     */
    private final byte[] data;
    private final String fileName; // Includes the file extension
    private final String description;

    public RNFileObject(String fileName, byte[] data, String description)
    {
        this.data = data;
        this.fileName = fileName;
        this.description = description;
    }

    /**
     * Overrides the write method so that RNFile objects have a properly formatted XML string
     * when saving to Service Cloud
     */
    @Override
    public void write(ConnectorContext context, XMLStringBufferWriter writer, SentMessages sentMessages)
    {
        writeBasicFieldUpdateString("STRING", "FileName", "StringValue", fileName, writer);

        // A null or empty description writes no Description field at all.
        if(description != null && !description.isEmpty())
            writeBasicFieldUpdateString("STRING", "Description", "StringValue", description, writer);

        // The whole array is encoded into one string in memory; data must be non-null.
        writeBasicFieldUpdateString("BASE64_BINARY", "Data", "Base64BinaryValue", Base64.encodeToString(ByteBuffer.wrap(data)), writer);
    }

    /**
     * Unlike the GenericField version, this writes no nil handling and no named ID: the value
     * always goes as element text inside DataValue.
     */
    private void writeBasicFieldUpdateString(String typeName,
                                             String subFieldName,
                                             String RNDataTypeElement,
                                             String value,
                                             XMLStringBufferWriter writer)
    {
        GenericField.openGenericFields(typeName, subFieldName, writer);
        writer.openElement(GenericField.DATA_VALUE);
        writer.writeElement(RNDataTypeElement, value);
        writer.closeElement(GenericField.DATA_VALUE);
        writer.closeElement(GenericField.GENERIC_FIELDS);
    }

    public byte[] getData()
    {
        return data;
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getDescription()
    {
        return description;
    }

    @Override
    public SoapWriter.BatchMessageType getSaveType()
    {
        // ObjectList turns this into the add action.
        return SoapWriter.BatchMessageType.CREATE;
    }

    /**
     * This is never consulted to suppress the action, because the save type is never UPDATE.
     */
    @Override
    public boolean hasFieldsToUpdate()
    { return false; }

    @Override
    public String getDatabaseID()
    { return null; }

    @Override
    public HubField getPrimaryKey()
    { return null; }
}
