/*
 * Gathers GenericFields under one named OBJECT generic field and writes them as an ObjectValue,
 * with an object type when typed is set. The static open and close helpers are also used by
 * ObjectList to wrap nested lists and the action value. Each open helper leaves three elements
 * open, and closeObjectValue must follow to close them in reverse order. write skips create-only
 * fields when the save type is UPDATE.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save.model;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.util.LinkedList;
import java.util.List;

public class NestedObject
{
    // common RightNow text constants
    protected static final String OBJECT_VALUE = "ObjectValue";

    protected static final String OBJECT = "OBJECT";

    private String objectName;
    private String objectTypeName;
    private boolean typed;
    private List<GenericField> fields;

    public NestedObject(String objName, String objTypeName, boolean typed)
    {
        this.objectName = objName;
        this.objectTypeName = objTypeName;
        this.typed = typed;
        fields = new LinkedList<GenericField>();
    }

    /**
     * objectTypeName stays null here; typed is false, so write never reads it.
     */
    public NestedObject(String objName)
    {
        this.objectName = objName;
        this.typed = false;
        fields = new LinkedList<GenericField>();
    }

    /**
     * Writes the object type right after ObjectValue opens, so the type comes before any fields.
     */
    protected static void openTypedObjectValue(String objName, String ns, String typeName, XMLStringBufferWriter writer)
    {
        openObjectValue(objName, writer);
        RNObject.writeObjectType(ns, typeName, writer);
    }

    protected static void openObjectValue(String objName, XMLStringBufferWriter writer)
    {
        GenericField.openGenericFields(OBJECT, objName, writer);
        writer.openElement(GenericField.DATA_VALUE);
        writer.openElement(OBJECT_VALUE);
    }

    /**
     * Closes the elements in the reverse of the order in which openObjectValue opened them.
     */
    protected static void closeObjectValue(XMLStringBufferWriter writer)
    {
        writer.closeElement(OBJECT_VALUE);
        writer.closeElement(GenericField.DATA_VALUE);
        writer.closeElement(GenericField.GENERIC_FIELDS);
    }

    public void addField(GenericField genericField)
    {
        fields.add(genericField);
    }

    public List<GenericField> getFields()
    { return fields; }

    public void write(ConnectorContext context, XMLStringBufferWriter writer, SoapWriter.BatchMessageType saveType)
    {
        if (typed)
        {
            openTypedObjectValue(objectName, context.xmlNsObjects(), objectTypeName, writer);
        }
        else
        {
            openObjectValue(objectName, writer);
        }

        for (GenericField field : fields)
        {
            // Example: on CREATE or DESTROY every field is written; on UPDATE, fields whose hub
            // field is create-only are left out.
            if(saveType != SoapWriter.BatchMessageType.UPDATE || !field.onCreateOnly())
                field.write(context, writer);
        }
        closeObjectValue(writer);
    }
}
