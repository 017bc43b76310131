/*
 * Turns one mapped attribute of an engine entity instance into a Service Cloud list entry that is
 * keyed by a fixed named ID, and decides whether that entry is created, updated or removed. The
 * constructor picks the save type from the connector context. It then reads the attribute and
 * either converts its value, or, when the attribute has no usable value, leaves the value null on
 * a create or turns an update into a destroy. write then emits a NAMED_ID generic field for the
 * entry and, except on destroy, a second generic field carrying the converted value.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save.model;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.conversion.DataTypeConverter;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SentMessages;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

public class DeflattenedObject implements IServiceCloudObject
{
    /**
     * Set only in the constructor: CREATE or UPDATE from the context flags, then possibly replaced
     * by DESTROY when the attribute has no usable value.
     */
    private SoapWriter.BatchMessageType m_SaveType;
    /**
     * Null whenever the attribute is unknown, uncertain or empty; DeflattenedObjectList drops
     * entries with a null value unless they are DESTROY.
     */
    private String m_Value;
    /**
     * Supplies the flattened type, the value field name, the RN field type and the named ID
     * returned by getDatabaseID, so write and getDatabaseID need it to be non-null.
     */
    private HubField m_DeflattenedField;

    public DeflattenedObject(ConnectorContext connectorContext,
                             HubTable objectTable,
                             Entity parentEntity,
                             EntityInstance instance,
                             AttributeMapping attrMapping)
    {
        // A null identity mapping sends every attribute down the output-create branch.
        AdapterMapping identityOutputMapping = connectorContext.getConnectorMapping().getIdentityOutputMapping();
        // Update the save type if the flattened object is on the identity entity
        if(identityOutputMapping!=null && identityOutputMapping.containsEntity(attrMapping.getContainingEntityMapping().getEntityId()))
            m_SaveType = connectorContext.isCreateForIdentity() ? SoapWriter.BatchMessageType.CREATE : SoapWriter.BatchMessageType.UPDATE;
        else
            m_SaveType = connectorContext.isCreateForOutput() ? SoapWriter.BatchMessageType.CREATE : SoapWriter.BatchMessageType.UPDATE;

        // The mapping's field name must exist in objectTable, because the result is dereferenced
        // later without a check.
        m_DeflattenedField = objectTable.getField(attrMapping.getFieldName());

        // Update the m_Value and save type for an attribute with no associated value
        Attribute opaAttr = parentEntity.getAttribute(attrMapping.getAttributeId());
        // The unknown and uncertain tests come first, so toString is only called on a known value.
        // Example: a known value of "" on an UPDATE becomes DESTROY with m_Value left null.
        if(opaAttr.isUnknown(instance) || opaAttr.isUncertain(instance) || (opaAttr.getValue(instance).toString().equals("")))
        {
            // The save type here is always CREATE or UPDATE, so one of the two branches applies.
            if(m_SaveType == SoapWriter.BatchMessageType.CREATE)
                m_Value = null;
            else if (m_SaveType == SoapWriter.BatchMessageType.UPDATE)
                m_SaveType = SoapWriter.BatchMessageType.DESTROY;
        }
        else
            m_Value = DataTypeConverter.opaToRN(opaAttr, opaAttr.getValue(instance), m_DeflattenedField);
    }

    @Override
    public SoapWriter.BatchMessageType getSaveType()
    {
        return m_SaveType;
    }

    public String getValue()
    {
        return m_Value;
    }

    @Override
    public void write(ConnectorContext context, XMLStringBufferWriter writer, SentMessages sentMessages)
    {
        // Write the friendly id
        GenericField.openGenericFields(GenericField.NAMED_ID, m_DeflattenedField.getFlattenedType(), writer);
        writer.openElement(GenericField.DATA_VALUE);
        // The ID is the field's flattened value, not anything derived from the attribute, so every
        // entry for this field shares it.
        GenericField.writeNamedID(context, getDatabaseID(), writer);
        writer.closeElement(GenericField.DATA_VALUE);
        writer.closeElement(GenericField.GENERIC_FIELDS);

        if(getSaveType() != SoapWriter.BatchMessageType.DESTROY) // ignore the string value on remove object list
        {
            // Write the associated values
            GenericField.openGenericFields("STRING", m_DeflattenedField.getFlattenedValueField(), writer);
            writer.openElement(GenericField.DATA_VALUE);
            // The element name is the SOAP type name of the field's RN type, and the value is the
            // converted string from the constructor.
            writer.writeElement(m_DeflattenedField.getRnFieldType().getTypeNameForSOAP(), getValue());
            writer.closeElement(GenericField.DATA_VALUE);
            writer.closeElement(GenericField.GENERIC_FIELDS);
        }
    }

    /**
     * Always true, so ObjectList writes an action for this entry even on UPDATE.
     */
    @Override
    public boolean hasFieldsToUpdate()
    { return true; }

    @Override
    public String getDatabaseID()
    { return m_DeflattenedField.getFlattenedValue(); }

    /**
     * With no primary key, ObjectList writes no key field, and an UPDATE becomes upsert except on
     * API v1_2.
     */
    @Override
    public HubField getPrimaryKey()
    { return null; }
}
