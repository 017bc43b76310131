/*
 * Models one field of a metadata table as a set of plain properties and writes it out as a "Field"
 * XML element. Callers build the field with one of the two constructors, fill it through setters,
 * then call writeXML. writeXML emits the attributes in a fixed order, converting strings and
 * booleans with the MetaDataXmlUtilities helpers and the compatibility-type list with
 * serialiseCompatTypes. When the field is marked flattened, a nested "flattened" element carrying
 * the five flattened properties is written inside Field. The table reference and the context
 * object are only stored and returned here.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.xml.XMLObject;
import com.oracle.determinations.util.xml.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static com.oracle.determinations.hub.model.MetaDataXmlUtilities.booleanToString;
import static com.oracle.determinations.hub.model.MetaDataXmlUtilities.stringToXmlString;

public class MetaDataField implements XMLObject {
    /**
     * Maps each non-None compatibility type to the lowercase token written into the opa-types
     * attribute. serialiseCompatTypes looks up every non-None entry here, so each such type needs
     * a token in this map.
     */
    private static HashMap<OPAFieldTypeCompatibility, String> OPATypesMap = new HashMap<>();

    static {
        OPATypesMap.put(OPAFieldTypeCompatibility.Boolean,"boolean");
        OPATypesMap.put(OPAFieldTypeCompatibility.Currency,"currency");
        OPATypesMap.put(OPAFieldTypeCompatibility.Date,"date");
        OPATypesMap.put(OPAFieldTypeCompatibility.DateTime,"datetime");
        OPATypesMap.put(OPAFieldTypeCompatibility.Number,"number");
        OPATypesMap.put(OPAFieldTypeCompatibility.Text,"text");
        OPATypesMap.put(OPAFieldTypeCompatibility.TimeOfDay,"timeofday");
    }
    private String name;
    private String dataTypeName;
    private MetaDataFieldType type;
    private boolean isRequired;
    private boolean canBeInput;
    private boolean canBeOutput;
    private boolean populateOnCreateOnly;
    private boolean isPrimaryKey;
    private boolean isList;
    private MetaDataTable table;
    /**
     * Starts as an empty list, so a new field serialises its types as "none".
     * setOPACompatibiltyTypes stores the caller's list reference itself, so later changes the
     * caller makes to that list show up here and in the output.
     */
    private List<OPAFieldTypeCompatibility> compatibilityTypes = new ArrayList<>();
    /**
     * Set only by the enumeration constructor or by setFieldEnum. writeXML reads its id whenever
     * the type is ENUMERATED_VALUE, so it must be non-null in that case.
     */
    private MetaDataEnumeration fieldEnum = null;
    /**
     * Controls whether writeXML adds the nested flattened element; the five flattened strings
     * below are written only when this is true.
     */
    private boolean isFlattened;
    private String flattenedObjectName;
    private String flattenedRelnName;
    private String flattenedTypeName;
    private String flattenedValueFieldName;
    private String flattenedValue;
    /**
     * Left null when no description is set; writeXML then passes a null value for the description
     * attribute instead of converting it.
     */
    private String description = null;
    private boolean canQuery = false;
    private Object context;

    /**
     * Joins the map tokens of all non-None entries with commas and no spaces, keeping list order.
     * It returns "none" both for an empty list and for a list made only of None. For example,
     * [Date, None, Text] gives "date,text", and [None] gives "none".
     */
    public static String serialiseCompatTypes(List<OPAFieldTypeCompatibility> compatibilityTypes) {
        String resultStr = null;
        if (compatibilityTypes.size() > 0) {
            StringBuilder bldr = null;
            for (int i = 0; i < compatibilityTypes.size(); i++) {
                OPAFieldTypeCompatibility opaType = compatibilityTypes.get(i);
                if (opaType != OPAFieldTypeCompatibility.None) {
                    String opaTypeText = OPATypesMap.get(opaType);
                    // The builder is created lazily, so a null builder afterwards means no token
                    // was added. The comma goes before every token except the first.
                    if (bldr == null) bldr = new StringBuilder();
                    else bldr.append(",");
                    bldr.append(opaTypeText);
                }
            }
            resultStr = (bldr == null) ? "none" : bldr.toString();
        } else resultStr = "none";
        return resultStr;
    }

    /**
     * Builds a field with a plain type. fieldEnum stays null and every flag starts false, so this
     * constructor must not be used with ENUMERATED_VALUE unless setFieldEnum is called before
     * writeXML.
     */
    public MetaDataField(String name,
                         MetaDataFieldType type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Builds an enumerated field; the type is forced to ENUMERATED_VALUE so writeXML writes
     * "ENUM:" plus the enumeration id.
     */
    public MetaDataField(String name,
                         MetaDataEnumeration enumValue) {
        this.name = name;
        this.type = MetaDataFieldType.ENUMERATED_VALUE;
        this.fieldEnum = enumValue;
    }

    public Object getContext() {
        return this.context;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    public MetaDataFieldType getType() {
        return this.type;
    }

    public void setType(MetaDataFieldType type) {
        this.type = type;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getIsRequired() {
        return this.isRequired;
    }

    public void setIsRequired(boolean isRequired) {
        this.isRequired = isRequired;
    }

    public boolean getCanBeInput() {
        return this.canBeInput;
    }

    public void setCanBeInput(boolean canBeInput) {
        this.canBeInput = canBeInput;
    }

    public boolean getCanBeOutput() {
        return this.canBeOutput;
    }

    public void setCanBeOutput(boolean canBeOutput) {
        this.canBeOutput = canBeOutput;
    }

    public boolean canQuery() { return this.canQuery; }

    public void setCanQuery(boolean canQuery) { this.canQuery = canQuery; }

    public boolean getPopulateOnCreateOnly() {
        return this.populateOnCreateOnly;
    }

    public void setPopulateOnCreateOnly(boolean populateOnCreateOnly) {
        this.populateOnCreateOnly = populateOnCreateOnly;
    }

    public String getDataTypeName() {
        return this.dataTypeName;
    }

    public void setDataTypeName(String dataTypeName) {
        this.dataTypeName = dataTypeName;
    }

    public boolean getIsPrimaryKey() {
        return this.isPrimaryKey;
    }

    public void setIsPrimaryKey(boolean isPrimaryKey) {
        this.isPrimaryKey = isPrimaryKey;
    }

    public boolean getIsList() {
        return this.isList;
    }

    public void setIsList(boolean isList) {
        this.isList = isList;
    }

    public MetaDataTable getTable() {
        return this.table;
    }

    public void setTable(MetaDataTable table) {
        this.table = table;
    }

    /**
     * Returns the live list, not a copy, so callers can add types in place.
     */
    public List<OPAFieldTypeCompatibility> getOPACompatibilityTypes() {
        return this.compatibilityTypes;
    }

    public void setOPACompatibiltyTypes(List<OPAFieldTypeCompatibility> compatibilityTypes) {
        this.compatibilityTypes = compatibilityTypes;
    }

    public MetaDataEnumeration getFieldEnum() {
        return this.fieldEnum;
    }

    public void setFieldEnum(MetaDataEnumeration fieldEnum) {
        this.fieldEnum = fieldEnum;
    }

    public void setFlattened(boolean isFlattened) {
        this.isFlattened = isFlattened;
    }

    public void setFlattenedObjectName(String objectName) {
        this.flattenedObjectName = objectName;
    }

    public void setFlattenedRelnName(String relnName) {
        this.flattenedRelnName = relnName;
    }

    public void setFlattenedTypeName(String typeName) {
        this.flattenedTypeName = typeName;
    }

    public void setFlattenedValueFieldName(String valueFieldName) {
        this.flattenedValueFieldName = valueFieldName;
    }

    public void setFlattenedValue(String value) {
        this.flattenedValue = value;
    }

    @Override
	public void writeXML(XMLWriter writer) throws IOException {

        // Names and values are parallel arrays matched by index, so a new attribute needs an entry
        // at the same position in both. The type value is "ENUM:" plus the enumeration id for
        // enumerated fields; otherwise it is the constant name, such as DATE_LIST. can-query is
        // written as the literal "true" or "false".
        writer.openElement(
                "Field",
                new String[]{"name", "type", "type-name", "is-required", "can-be-input", "can-be-output", "on-create-only", "is-primary-key", "is-list", "opa-types", "is-flattened", "description", "can-query"},
                new String[]{
                        stringToXmlString(this.name),
                        stringToXmlString((this.type == MetaDataFieldType.ENUMERATED_VALUE) ? "ENUM:" + this.fieldEnum.getId() : this.type.toString()),
                        stringToXmlString(this.dataTypeName),
                        booleanToString(this.isRequired),
                        booleanToString(this.canBeInput),
                        booleanToString(this.canBeOutput),
                        booleanToString(this.populateOnCreateOnly),
                        booleanToString(this.isPrimaryKey),
                        booleanToString(this.isList),
                        serialiseCompatTypes(this.compatibilityTypes),
                        booleanToString(this.isFlattened),
                        (this.description == null) ? null : stringToXmlString(this.description),
                        ((this.canQuery) ? "true" : "false")
                }
        );

        // The flattened element is opened and closed before Field is closed, which nests it inside
        // the Field element.
        if (this.isFlattened) {
            writer.openElement(
                    "flattened",
                    new String[]{"obj", "reln", "type", "value-field", "value"},
                    new String[]{
                            stringToXmlString(this.flattenedObjectName),
                            stringToXmlString(this.flattenedRelnName),
                            stringToXmlString(this.flattenedTypeName),
                            stringToXmlString(this.flattenedValueFieldName),
                            stringToXmlString(this.flattenedValue)
                    }
            );
            writer.closeElement("flattened");
        }

        writer.closeElement("Field");
    }
}
