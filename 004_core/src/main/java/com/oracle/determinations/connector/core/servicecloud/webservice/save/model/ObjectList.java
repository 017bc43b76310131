package com.oracle.determinations.connector.core.servicecloud.webservice.save.model;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SentMessages;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * An OBJECT_LIST GenericFields element. When both parent name and type are given, it is wrapped in
 * a typed parent object.
 */
public class ObjectList
{
    // common RightNow text constants
    protected static final String OBJECT_VALUE_LIST = "ObjectValueList";
    protected static final String OBJECT_LIST = "OBJECT_LIST";
    private static final String ADD_ACTION = "add";
    private static final String UPDATE_ACTION = "update";
    private static final String UPSERT_ACTION = "upsert";
    private static final String REMOVE_ACTION = "remove";
    private static final String ACTION_ENUM = "ActionEnum";
    private static final String ACTION = "action";
    private static final String STRING = "STRING";
    private static final String STRING_VALUE = "StringValue";

    private final boolean m_IsNestedObjectList;
    private final String m_ParentObjectName;
    private final String m_ParentObjectTypeName;
    private final String m_ObjectListName;
    private final String m_ObjectListTypeName;
    private List<IServiceCloudObject> m_Objects = new LinkedList<>();

    public ObjectList(String parentObjName, String parentObjTypeName, String objListName, String objListTypeName)
    {
        // Both parent values must be non null to nest; with only one, neither is kept.
        m_IsNestedObjectList = (parentObjName != null) && (parentObjTypeName != null);
        m_ParentObjectName = m_IsNestedObjectList ? parentObjName : null;  // Sets parent only if nested instance - used as name of typed object in RN Standard value field
        m_ParentObjectTypeName = m_IsNestedObjectList ? parentObjTypeName : null;  // Sets parent only if nested instance - used for TYPE named object in Object value
        m_ObjectListName = objListName;
        m_ObjectListTypeName = objListTypeName;
    }


    protected static void openObjectValueList(String ns, String typeName, XMLStringBufferWriter writer)
    {
        writer.openElement(OBJECT_VALUE_LIST);
        RNObject.writeObjectType(ns, typeName, writer);
    }

    /**
     * Adds the RN object to a list of objects that will be sent to Service Cloud as part of an object list
     * object.
     *
     * @param     object RN object to add to the object list.
     *
     */
    public void addObject(IServiceCloudObject object)
    {
        m_Objects.add(object);
    }

    /**
     * Returns an unmodifiable view of the list of RN objects.
     *
     * @return     the list of RN objects.
     *
     */
    public List<IServiceCloudObject> getObjects()
    {
        return Collections.unmodifiableList(m_Objects);
    }


    /**
     * Returns a new list of the flattened objects.
     *
     * @return     the list of flattened objects.
     *
     */
    public List<RNObject> getFlattenedObjects()
    {
        List<RNObject> flattenedObjects = new ArrayList<>();
        for (IServiceCloudObject obj : m_Objects)
        {
            if(obj instanceof RNObject)
                flattenedObjects.add((RNObject)obj);
        }

        return flattenedObjects;
    }

    /**
     * Writes the object list to the string writer currently being used to populate the SOAP XML message.
     *
     * @param     context A utility class that holds the context of this particular message request.
     *
     * @param     writer A XMLStringBufferWriter instance currently being used to populate the SOAP XML message.
     *
     * @param     sentMessages A SentMessages instance that stores information about the SOAP XML message
     *            that is currently being populated.
     */
    public void write(ConnectorContext context, XMLStringBufferWriter writer, SentMessages sentMessages)
    {
        // An empty list writes nothing at all, not even the list element.
        if (m_Objects.size() > 0)
        {
            openList(context, writer);

            for (IServiceCloudObject object : m_Objects)
            {
                openObjectValueList(context.xmlNsObjects(), m_ObjectListTypeName, writer);

                // an update with no fields to update gets no action or primary key
                if(object.getSaveType() != SoapWriter.BatchMessageType.UPDATE || object.hasFieldsToUpdate())
                {
                    writeAction(context, writer, object.getSaveType(), object.getPrimaryKey());
                    // The key is written only when both the key field and the database id exist.
                    if(object.getPrimaryKey() != null && object.getDatabaseID() != null) {
                        GenericField pk = new GenericField(object.getPrimaryKey(), object.getDatabaseID());
                        pk.write(context, writer);
                    }
                }
                // The object's fields follow the action and key inside the same ObjectValueList.
                object.write(context, writer, sentMessages);

                writer.closeElement(OBJECT_VALUE_LIST);
            }

            closeList(writer);
        }

    }

    /**
     * Opening order must mirror closeList: parent object, then GenericFields, then DataValue.
     */
    protected void openList(ConnectorContext context, XMLStringBufferWriter writer)
    {
        // if this is a list of nested objects, write out the nested object
        if (m_IsNestedObjectList)
            NestedObject.openTypedObjectValue(m_ParentObjectName, context.xmlNsObjects(), m_ParentObjectTypeName, writer);

        GenericField.openGenericFields(OBJECT_LIST, m_ObjectListName, writer);
        writer.openElement(GenericField.DATA_VALUE);
    }

    protected void closeList(XMLStringBufferWriter writer)
    {
        writer.closeElement(GenericField.DATA_VALUE);
        writer.closeElement(GenericField.GENERIC_FIELDS);

        // The parent wrapper is closed last because it was opened first.
        if (m_IsNestedObjectList)
            NestedObject.closeObjectValue(writer);
    }

    protected static void writeAction(ConnectorContext context, XMLStringBufferWriter writer, SoapWriter.BatchMessageType saveType,
                                      HubField primaryKeyField)
    {
        // A null save type writes no action element.
        if(saveType == null)
            return;
        String action = null;
        switch(saveType)
        {
            case CREATE:
                action = ObjectList.ADD_ACTION;
                break;
            case UPDATE:
                // Upsert when there is no primary key, except on API version v1_2
                action = primaryKeyField == null && !context.getApiVersion().equals("v1_2") ? ObjectList.UPSERT_ACTION : ObjectList.UPDATE_ACTION;
                break;
            case DESTROY:
                action = ObjectList.REMOVE_ACTION;
                break;
        }
        // The action is written as a typed ActionEnum object holding one STRING field.
        NestedObject.openTypedObjectValue(ObjectList.ACTION, context.xmlNsBase(), ObjectList.ACTION_ENUM, writer);
        GenericField.openGenericFields(ObjectList.STRING, ObjectList.ACTION_ENUM, writer);
        writer.openElement(GenericField.DATA_VALUE);
        writer.writeElement(ObjectList.STRING_VALUE, action);
        writer.closeElement(GenericField.DATA_VALUE);
        writer.closeElement(GenericField.GENERIC_FIELDS);
        NestedObject.closeObjectValue(writer);
    }
}
