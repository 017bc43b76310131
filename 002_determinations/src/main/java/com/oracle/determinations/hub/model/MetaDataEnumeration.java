/*
 * Holds an ordered set of enumeration values of one field type, indexed both by value and by
 * optional id, and writes them as an Enumeration XML element. addValue keeps the list and both
 * maps in step, always rejecting a repeated value. A repeated id is either rejected or used to
 * replace the earlier entry. An optional child enumeration appears in the XML only as its id and
 * type; its values are not written here.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.xml.XMLObject;
import com.oracle.determinations.util.xml.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MetaDataEnumeration implements XMLObject {

    private final String id;
    private String name;
    private final MetaDataFieldType type;
    private MetaDataEnumeration childEnum = null;
    private final List<MetaDataEnumValue> enumVals = new ArrayList<MetaDataEnumValue>();
    /**
     * Maps each value to its entry and is used to reject duplicate values, so lookups rely on the
     * value objects' equals and hashCode.
     */
    private final HashMap<Object,MetaDataEnumValue> valsByVal = new HashMap<Object,MetaDataEnumValue>();
    /**
     * Only entries added with a non-null id appear here.
     */
    private final HashMap<Object,MetaDataEnumValue> valsById = new HashMap<Object,MetaDataEnumValue>();

    public MetaDataEnumeration(final String id, final String name, final MetaDataFieldType type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MetaDataFieldType getType() {
        return type;
    }

    public List<MetaDataEnumValue> getEnumVals() {
        return enumVals;
    }

    /**
     * With no id the id rules never apply; only a repeated value can make this fail.
     */
    public MetaDataEnumValue addValue(final Object value) {
        return addValue( null, value, null, true );
    }
    
    public MetaDataEnumValue addValue(final Object value, final String display) {
        return addValue( null, value, display, true );
    }

    /**
     * Add a MetaDataEnumValue to this enumeration.
     * 
     * @param id
     * @param value
     * @param display
     * @param failOnDuplicateId if true indicates fail if duplicate item id is encountered, if false indicates replace the value previously added with that id
     * @return The added MetaDataEnumValue
     */
    public MetaDataEnumValue addValue(final String id, final Object value, final String display, boolean failOnDuplicateId) {
        // The value check runs before the id check even when replacing, so re-adding an existing
        // id with the same value throws instead of replacing.
        if (this.valsByVal.containsKey(value)) {
            throw new IllegalArgumentException(String.format(
                    "Duplicate enumeration value '%s' in '%s' with IDs '%s' and '%s'",
                    value, this.name, this.valsByVal.get(value).getId(), id));
        }

        // Example with failOnDuplicateId false: after adding id "A" with value 1, adding id "A"
        // with value 2 drops the first entry from the list and both maps. getByValue(1) then
        // returns null, and the new entry goes to the end of the list.
        if (id != null && this.valsById.containsKey(id)) {
            if (failOnDuplicateId) {
                throw new IllegalArgumentException(String.format(
                        "Duplicate enumeration ID '%s' in '%s' with values '%s' and '%s'",
                        id, this.name, this.valsById.get(id).getValue(), value));
            } else {
                // remove the earlier value with this id so the id stays unambiguous
                this.enumVals.remove(this.valsByVal.remove(this.valsById.remove(id).getValue()));
            }
        }

        // Appending keeps the list in insertion order, which is the order writeXML emits values
        // in.
        MetaDataEnumValue ev = new MetaDataEnumValue(this, id, value, display);
        this.enumVals.add(ev);
        this.valsByVal.put(value, ev);
        if (id != null) {
            this.valsById.put(id, ev);
        }
        return ev;
    }

    public MetaDataEnumeration getChildEnum() {
        return childEnum;
    }

    public void setChildEnum(MetaDataEnumeration childEnum) {
        this.childEnum = childEnum;
    }

    public MetaDataEnumValue getValueById(final String id) {
        return this.valsById.get( id );
    }

    public MetaDataEnumValue getByValue(final Object value) {
        return this.valsByVal.get(value);
    }

    /**
     * XMLObject writeXML
     * @param writer
     * @throws IOException
     */
    public void writeXML(XMLWriter writer) throws IOException {
        // An enumeration with no values writes nothing, not even an empty element.
        if( enumVals.size() > 0 ) {
            String[] names;
            String[] vals;
            // A child enumeration adds its id and type as attributes; its getType() must be
            // non-null here.
            if (childEnum != null) {
                names = new String[] { "id", "name", "type", "child-enum", "child-enum-type" };
                vals = new String[] { id, name, type.toString(), childEnum.getId(), childEnum.getType().toString() };
            } else {
                names = new String[] { "id", "name", "type" };
                vals = new String[] { id, name, type.toString() };
            }
            writer.openElement("Enumeration", names, vals);

            // Each value writes its own nested Value element inside the Enumeration element.
            for( MetaDataEnumValue ev : enumVals ) {
                ev.writeXML( writer );
            }

            writer.closeElement("Enumeration");
        }
    }
}
