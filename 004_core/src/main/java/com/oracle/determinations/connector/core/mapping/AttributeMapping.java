package com.oracle.determinations.connector.core.mapping;

import com.oracle.determinations.connector.core.webservice.exceptions.MappingException;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Rulebase;

@SuppressWarnings("serial")
public final class AttributeMapping {

	public AttributeMapping(EntityMapping entityMapping, String attributeId, String fieldName, boolean loadAfterSubmit) {
		this.fieldName = fieldName;
		this.attributeId = attributeId;
		this.entityMapping = entityMapping;
		this.loadAfterSubmit = loadAfterSubmit;
	}

	public boolean isLoadAfterSubmit() {
		return loadAfterSubmit;
	}

	public EntityMapping getContainingEntityMapping() {
		return entityMapping;
	}

	/**
	 * Returns the Attribute corresponding to this mapping from the specified rulebase.
	 * 
	 * @param rb the runtime rulebase
	 * @return the Attribute associated with this mapping
	 * @throws MappingException if the containing entity or the attribute does not exist in the rulebase
	 */
	public Attribute getAttributeForMapping(Rulebase rb) {
		final Attribute attr = entityMapping.getEntityForMapping(rb).getAttribute(getAttributeId());
		if (attr == null)
			throw new MappingException(
					"Attribute '" + attributeId + "' mapped to field '" + fieldName + "' in table '" + entityMapping.getTableName() + "' not exist.");
		return attr;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getAttributeId() {
		return attributeId;
	}

	private final EntityMapping entityMapping;
	private final boolean loadAfterSubmit;
	private final String fieldName;
	private final String attributeId;
}
