/*
 * Builds one Service Cloud GenericFields element from one of three sources: an engine attribute
 * read from an entity instance, a foreign key or chain reference written as a named ID, or a fixed
 * list ID string. Each constructor fixes the output type, and write switches on it to choose the
 * XML layout. The static helpers open GenericFields with dataType and name attributes and write
 * NamedIDValue or NamedIDHierarchyValue wrappers; other model classes call these too. Chaining
 * lets a field point, through a ChainDestinationID variable name, to a value produced elsewhere in
 * the batch instead of carrying a literal value.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save.model;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.conversion.DataTypeConverter;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

public class GenericField
{

    /**
     * Selects the layout in write: a converted attribute value, a named-ID foreign key, or a plain
     * preset string.
     */
    private enum OutputType {
        OPA_ATTR, FOREIGN_KEY, LIST_ID
    }

    // common RightNow text constants
    public static final String DATA_VALUE = "DataValue";
    public static final String GENERIC_FIELDS = "GenericFields";
    protected static final String GENERIC_FIELD = "GenericField";
    public static final String NAMED_ID = "NAMED_ID";
    public static final String DATA_TYPE = "dataType";
    public static final String NAME = "name";
    public static final String NAMED_ID_VALUE = "NamedIDValue";
    private static final String NAMED_ID_HIERARCHY_VALUE = "NamedIDHierarchyValue";
    private static final String NAMED_ID_HIERARCHY = "NAMED_ID_HIERARCHY";


    /**
     * Fixed by whichever constructor ran; setChainedValue only acts when this is OPA_ATTR.
     */
    private final OutputType m_Type;
    private final HubField m_Field;

    private final Attribute m_Attribute;
    private final EntityInstance m_EntityInstance;
    /**
     * Set only by the LIST_ID constructor and null for the other two types.
     */
    private String m_Value;
    /**
     * Holds the literal foreign-key id for FOREIGN_KEY, or the chain variable name after
     * setChainedValue for OPA_ATTR.
     */
    private String m_ChainedOrForeignKeyValue;
    private boolean m_Chained;

    /**
     * The attribute value is not read here; write fetches it by name from the instance, so it
     * reflects the value at write time.
     */
    public GenericField(Attribute attr, EntityInstance inst, HubField field) {
        m_Type = OutputType.OPA_ATTR;
        m_Attribute = attr;
        m_EntityInstance = inst;
        m_Field = field;
    }

    /**
     * Constructor to indicate a Generic Field that is a foreign key, meaning the foreign key
     * will be sent to Service Cloud as an id
     *
     * @param foreignKeyValue
     * @param chained
     * @param hubField
     */
    public GenericField(String foreignKeyValue, boolean chained, HubField hubField) {
        m_Type = OutputType.FOREIGN_KEY;
        m_Attribute = null;
        m_EntityInstance = null;
        m_ChainedOrForeignKeyValue = foreignKeyValue;
        m_Chained = chained;
        m_Field = hubField;
    }

    /**
     * ObjectList uses this form to write an object's primary key with its database ID as the
     * value.
     */
    public GenericField(HubField field, String fieldValue) {
        m_Type = OutputType.LIST_ID;
        m_Attribute = null;
        m_EntityInstance = null;
        m_Field = field;
        m_Value = fieldValue;
    }

    /**
     * Leaves GenericFields open; the caller writes DataValue content and must then close
     * GENERIC_FIELDS.
     */
    public static void openGenericFields(String type, String name, XMLStringBufferWriter writer)
    {
        String attrs[] = {DATA_TYPE, NAME};
        String vals[] = {type, name};
        writer.openElement(GENERIC_FIELDS, attrs, vals);
    }

    /**
     * Builds a literal reference: an id attribute plus the context's base namespace.
     */
    public static void writeNamedID(ConnectorContext context, String idValue, XMLStringBufferWriter writer)
    {
        final String[] attrs = {"id", "xmlns"};
        final String[] vals = {idValue, context.xmlNsBase()};
        writeNamedID(attrs, vals, writer);
    }
    public static void writeNamedID(String []attrs, String[] vals, XMLStringBufferWriter writer)
    {
        // attrs and vals are paired by index to form the attributes of an empty ID element inside
        // NamedIDValue.
        writer.openElement(NAMED_ID_VALUE);
        String currentPrefix = writer.getCurrentPrefix(); // Save current prefix
        writer.setCurrentPrefix(null); // Write the ID element as an unprefixed element
        writer.writeElement("ID", attrs, vals, null);
        writer.setCurrentPrefix(currentPrefix); // Restore prefix
        writer.closeElement(NAMED_ID_VALUE);
    }

    /**
     * Same as writeNamedID, but wraps the ID in NamedIDHierarchyValue for hierarchical named IDs.
     */
    public static void writeNamedIDHierarchy(ConnectorContext context, String idValue, XMLStringBufferWriter writer)
    {
        final String[] attrs = {"id", "xmlns"};
        final String[] vals = {idValue, context.xmlNsBase()};
        writeNamedIDHierarchy(attrs, vals, writer);
    }
    protected static void writeNamedIDHierarchy(String []attrs, String[] vals, XMLStringBufferWriter writer)
    {
        writer.openElement(NAMED_ID_HIERARCHY_VALUE);
        String currentPrefix = writer.getCurrentPrefix(); // Save current prefix
        writer.setCurrentPrefix(null); // Write the ID element as an unprefixed element
        writer.writeElement("ID", attrs, vals, null);
        writer.setCurrentPrefix(currentPrefix); // Restore prefix
        writer.closeElement(NAMED_ID_HIERARCHY_VALUE);
    }

    /**
     * Any other type returns without change, so a FOREIGN_KEY gets its chained flag only from its
     * constructor.
     */
    public void setChainedValue(String chainIdentifier) {
        if (m_Type != OutputType.OPA_ATTR)
            return; // only valid for opa attribute fields
        m_Chained = true;
        m_ChainedOrForeignKeyValue = chainIdentifier;
    }

    public HubField getHubField() {
        return m_Field;
    }

    public String getValue() {
        return m_Value;
    }

    public void write(ConnectorContext context, XMLStringBufferWriter writer)
    {
        switch (m_Type)
        {
            case OPA_ATTR:
                // write opa attribute audit info string
                Object attrVal = m_EntityInstance.getAttributeValue(m_Attribute.getName());
                // The hub field is passed so that the conversion can produce the string form for
                // the target RN type.
                String value = DataTypeConverter.opaToRN(m_Attribute, attrVal, m_Field);
                writeBasicFieldUpdateString(context, value, writer);
                break;
            case FOREIGN_KEY:
                // write opa foreign key audit info string
                // Check if field is custom or nested object and use subfield name if true
                String fieldName = (!m_Field.isCustomField() && !m_Field.isNestedObjectField()) ? m_Field.getName() : m_Field.getSubFieldName();
                // One check decides both the dataType attribute and the wrapper element, so the
                // two always agree.
                boolean isHierarchy = m_Field.getSubFieldTypeName().equalsIgnoreCase(NAMED_ID_HIERARCHY);
                openGenericFields(isHierarchy ? NAMED_ID_HIERARCHY : NAMED_ID, fieldName, writer);
                writer.openElement(DATA_VALUE);
                String attrs[] ;
                String vals[];
                // Example: chained with "v1" gives an ID with xmlns, xsi:type ChainDestinationID
                // and variableName v1; otherwise the ID carries id set to the foreign key.
                if (m_Chained)
                {
                    attrs = new String[]{"xmlns", "xsi:type", "variableName"};
                    vals = new String[]{context.xmlNsBase(), "ChainDestinationID", m_ChainedOrForeignKeyValue};
                }
                else
                {
                    attrs = new String[]{"id", "xmlns"};
                    vals = new String[]{m_ChainedOrForeignKeyValue, context.xmlNsBase()};
                }
                if (isHierarchy)
                {
                    writeNamedIDHierarchy(attrs, vals, writer);
                }
                else
                {
                    writeNamedID(attrs, vals, writer);
                }
                writer.closeElement(DATA_VALUE);
                writer.closeElement(GENERIC_FIELDS);
                break;
            case LIST_ID:
                // write simple id string
                writeBasicFieldUpdateString(context, m_Value, writer);
                break;
        }
    }

    /**
     * False when there is no hub field; NestedObject skips fields that return true when writing an
     * UPDATE.
     */
    public boolean onCreateOnly()
    { return m_Field != null && m_Field.onCreateOnly(); }

    /**
     * Uses the subfield's type name and name for the GenericFields element, not the field's own
     * name.
     */
    private void writeBasicFieldUpdateString(ConnectorContext context, String opaValueAsRNString, XMLStringBufferWriter writer)
    {
        openGenericFields(m_Field.getSubFieldTypeName(), m_Field.getSubFieldName(), writer);

        // if the value is to be a chained value, and we have been given a chain identifier to use
        boolean chainValue = m_Chained && m_ChainedOrForeignKeyValue != null;

        // check if the output value will be nil
        if(!chainValue && (opaValueAsRNString == null || opaValueAsRNString.length() == 0))
        {
            // Example: an unchained value of null or "" gives an empty DataValue with xsi:nil set
            // to 1. A chained field never takes this path, even with an empty value.
            final String attrs[] = { "xsi:nil" };
            final String vals[] = { "1" };
            writer.writeElement(DATA_VALUE, attrs, vals, null);
        }
        else
        {
            writer.openElement(DATA_VALUE);

            // update the chained value
            if (chainValue)
            {
                final String attrs[] = {"xmlns", "xsi:type", "variableName"};
                final String vals[] = {context.xmlNsBase(), "ChainDestinationID", m_ChainedOrForeignKeyValue};
                // Types are tested in order: named_id, then named_id_hierarchy on the subfield
                // type, then id on the field type, and otherwise the RN type's SOAP element. All
                // checks ignore case.
                if(m_Field.getSubFieldTypeName().equalsIgnoreCase("named_id"))
                {
                    writeNamedID(attrs, vals, writer);
                }
                else if(m_Field.getSubFieldTypeName().equalsIgnoreCase("named_id_hierarchy"))
                {
                    writeNamedIDHierarchy(attrs, vals, writer);
                }
                else if(m_Field.getTypeName().equalsIgnoreCase("id"))
                {
                    writer.writeElement("IDValue", attrs, vals, null);
                }
                else
                {
                    // For other types, the element named by the RN type carries the chain
                    // attributes in place of a literal value.
                    writer.writeElement(m_Field.getRnFieldType().getTypeNameForSOAP(), attrs, vals);
                }
            }
            else // output the given hard coded value
            {
                if(m_Field.getSubFieldTypeName().equalsIgnoreCase("named_id"))
                {
                    writeNamedID(context, opaValueAsRNString, writer);
                }
                else if(m_Field.getSubFieldTypeName().equalsIgnoreCase("named_id_hierarchy"))
                {
                    writeNamedIDHierarchy(context, opaValueAsRNString, writer);
                }
                else if(m_Field.getTypeName().equalsIgnoreCase("id"))
                {
                    // A plain id field puts the value in an id attribute of IDValue, not in
                    // element text.
                    final String attrs[] = {"id"};
                    final String vals[] = {opaValueAsRNString};
                    writer.writeElement("IDValue", attrs, vals, null);
                }
                else
                {
                    writer.writeElement(m_Field.getRnFieldType().getTypeNameForSOAP(), opaValueAsRNString);
                }
            }

            writer.closeElement(DATA_VALUE);
        }

        // Closes the GenericFields element opened at the start, in every branch including nil.
        writer.closeElement(GENERIC_FIELDS);
    }
}
