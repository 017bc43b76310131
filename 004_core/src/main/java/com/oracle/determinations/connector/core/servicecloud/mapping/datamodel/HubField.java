/*
 * Describes one field of a hub table as read from the mapping file: its type, input, output and
 * key flags, its enumeration id and optional flattened-relationship details. The parser calls the
 * setters first, then finaliseField derives the custom-field, nested-object and query-alias values
 * from the name, type name and flattened settings. The getters for those derived values return
 * null or false until finaliseField has run.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

public class HubField extends HubObject {
	private RNFieldType rnFieldType;
    private boolean canBeInput;
    private boolean canBeOutput;
    private boolean isRequired;
    private boolean isPrimaryKey;
    private boolean onCreateOnly;
    private String typeName;
    /**
     * Back-reference to the table the field belongs to, fixed at construction.
     */
    private HubTable containingTable;

    private Boolean isCustomField = false;
	private Boolean isNestedObjectField = false;

    /**
     * Derived by finaliseField; objectName stays null for a field that is not nested, and
     * customFieldNamespace stays null for a field that is not custom.
     */
    private String objectName = null;
    private String customFieldNamespace = null;
    private String subFieldName = null;
    private String objectTypeName = null;
    private String subFieldTypeName = null;
    
    private Boolean isFlattened = false;
    private String flattenedObj = null;
    private String flattenedReln = null;
    private String flattenedType = null;
    private String flattenedValueField = null;    
    private String flattenedValue = null;
    
    // If this field has an enumeration type then this is the id of the associated enumeration.
    private String enumMappingId = null;

    /**
     * Derived by finaliseField; the two flattened aliases stay null unless the field is flattened.
     */
    private String queryAlias = null;
    private String queryFlattenedTypeAlias = null;
    private String queryFlattenedValueAlias = null;
    
    public HubField(HubTable containingTable) {
    	this.containingTable = containingTable;
    }
    
    /**
     * Generates a field alias by doubling underscores and replacing periods with underscores.
     * @param fieldName the field name to be aliased, for example ServiceAccess.FeeAmount.
     * @return the transformed fieldName, for example ServiceAccess_FeeAmount would be returned for ServiceAccess.FeeAmount.
     */
    private static String generateFieldAlias(String fieldName) {
    	// Underscores are doubled before periods become underscores, so aliases stay distinct:
    	// "A.B" gives "A_B" while "A_B" gives "A__B". In the reverse order both names would end as
    	// "A__B".
    	return fieldName.replace("_", "__").replace(".", "_");
    }
    
    /**
     * Call this once the field has been constructed. This will generate aliases for the field and its flattened
     * fields.
     */
    public void finaliseField() {
    	// Custom fields are named CustomFields.<namespace>.<field>.
    	if (this.getName().startsWith("CustomFields.")) {
    		isCustomField = true;
    		// Example: "CustomFields.c.Score" gives the namespace "c", the text between the prefix
    		// and the last period.
    		customFieldNamespace = this.getName().substring("CustomFields.".length(), this.getName().lastIndexOf("."));
    	}
    	
    	// A nested field has a period in both its name and its type name, e.g. ServiceAccess.FeeAmount.
    	if (this.getName().contains(".") && this.getTypeName().contains(".")) {
    		isNestedObjectField = true;
    		// Example: name "ServiceAccess.FeeAmount" with type name "SA.Decimal" gives objectName
    		// "ServiceAccess", subFieldName "FeeAmount", objectTypeName "SA" and subFieldTypeName
    		// "Decimal". Each first part runs up to the first period, and each second part starts
    		// after the last one.
    		objectName = this.getName().substring(0, this.getName().indexOf("."));
    		subFieldName = this.getName().substring(this.getName().lastIndexOf(".") + 1);
    		objectTypeName = this.getTypeName().substring(0, this.getTypeName().indexOf("."));
    		subFieldTypeName = this.getTypeName().substring(this.getTypeName().lastIndexOf(".") + 1);
    	}
		
    	// For a plain field these defaults make subFieldName the full name and both type-name
    	// parts the full type name, so callers can read them without checking isNestedObjectField.
    	if (subFieldName == null) {
    		subFieldName = this.getName();
    	}
    	
    	if (objectTypeName == null) {
    		objectTypeName = this.getTypeName();
    	}
    	
    	if (subFieldTypeName == null) {
    		subFieldTypeName = this.getTypeName();
    	}
    	
    	queryAlias = generateFieldAlias(this.getName());
    	if (isFlattened) {
    		// Example: flattenedReln "Rel" with flattened type "Type" gives the alias "Rel_Type".
    		queryFlattenedTypeAlias = generateFieldAlias(flattenedReln + "." + this.getFlattenedType());
    		queryFlattenedValueAlias = generateFieldAlias(flattenedReln + "." + this.getFlattenedValueField());
    	}
	}
    
	public String getEnumMappingId() {
		return enumMappingId;
	}

	public void setEnumMappingId(String id) {
		this.enumMappingId = id;
	}
	
	/**
	 * True once setEnumMappingId has stored a non-null id; the parser stores the id only for ENUM:
	 * field types, and it names an EnumMapping held by ConnectorMapping.
	 */
	public boolean hasEnumeration() {
		return enumMappingId != null;
	}
	
	public boolean isNestedObjectField() {
		return isNestedObjectField;
	}

	public boolean isCustomField() {
		return isCustomField;
	}

	public boolean isFlattened() {
		return isFlattened;
	}


	public void setFlattened(boolean flattened) {
		this.isFlattened = flattened;
	}


	public String getFlattenedObj() {
		return flattenedObj;
	}


	public void setFlattenedObj(String flattenedObj) {
		this.flattenedObj = flattenedObj;
	}


	public String getFlattenedReln() {
		return flattenedReln;
	}


	public void setFlattenedReln(String flattenedReln) {
		this.flattenedReln = flattenedReln;
	}


	public String getFlattenedType() {
		return flattenedType;
	}


	public void setFlattenedType(String flattenedType) {
		this.flattenedType = flattenedType;
	}


	public String getFlattenedValueField() {
		return flattenedValueField;
	}


	public void setFlattenedValueField(String flattenedValueField) {
		this.flattenedValueField = flattenedValueField;
	}


	public String getFlattenedValue() {
		return flattenedValue;
	}


	public void setFlattenedValue(String flattenedValue) {
		this.flattenedValue = flattenedValue;
	}


	public String getObjectName() {
		return objectName;
	}
	
	public String getSubFieldName() {
		return subFieldName;
	}

	public String getObjectTypeName() {
		return objectTypeName;
	}

	public String getSubFieldTypeName() {
		return subFieldTypeName;
	}

	public String getCustomFieldNamespace() {
		return customFieldNamespace;
	}

	public RNFieldType getRnFieldType() {
		return rnFieldType;
	}

	public void setRnFieldType(String rnFieldTypeStr) {
		// Each call stores a new RNFieldType built from the given type string.
		this.rnFieldType = new RNFieldType(rnFieldTypeStr);
	}
	
	public boolean isCanBeInput() {
		return canBeInput;
	}

	public void setCanBeInput(boolean canBeInput) {
		this.canBeInput = canBeInput;
	}

	public boolean isCanBeOutput() {
		return canBeOutput;
	}

	public void setCanBeOutput(boolean canBeOutput) {
		this.canBeOutput = canBeOutput;
	}

	public boolean onCreateOnly() {
		return onCreateOnly;
	}

	public void setOnCreateOnly(boolean onCreateOnly) {
		this.onCreateOnly = onCreateOnly;
	}

	public boolean isRequired() {
		return isRequired;
	}

	public void setRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}

	public boolean isPrimaryKey() {
		return isPrimaryKey;
	}

	public void setPrimaryKey(boolean isPrimaryKey) {
		this.isPrimaryKey = isPrimaryKey;
	}
	
	public HubTable getTable() {
		return containingTable;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getQueryAlias() {
		return queryAlias;
	}

	public String getQueryFlattenedTypeAlias() {
		return queryFlattenedTypeAlias;
	}

	public String getQueryFlattenedValueAlias() {
		return queryFlattenedValueAlias;
	}   
}
