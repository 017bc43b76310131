/*
 * Describes how one rulebase entity maps to a backend table: its attribute-to-field mappings, its
 * relationships to other entities, an optional table query and limit, and file attachment
 * settings. The loadAfterSubmit flag splits attribute mappings into two separate sets, each
 * indexed by attribute id and by field name, and one field may carry several attributes.
 * Relationships are indexed by id and by link name. Mutators are package-private, so the mapping
 * is built within this package and read through the public getters; getEntityForMapping resolves
 * the entity id against a runtime rulebase.
 */
package com.oracle.determinations.connector.core.mapping;

import com.oracle.determinations.connector.core.webservice.exceptions.MappingException;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Rulebase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public final class EntityMapping {
	/**
	 * Relationships keyed by link name, filled together with relMappings by addRelationship.
	 */
	private final HashMap<String, RelationshipMapping> relMappingsByLink = new HashMap<String, RelationshipMapping>();
	/**
	 * Several attributes can share one field, so each field maps to a list.
	 */
	private final HashMap<String, List<AttributeMapping>> attrMappingsByField = new HashMap<String, List<AttributeMapping>>();
	private final HashMap<String, List<AttributeMapping>> afterSubmitMappingsByField = new HashMap<String, List<AttributeMapping>>();
	private final AdapterMapping adapterMapping;
	private final String tableName;
	private final String entityId;
	/**
	 * Insertion-ordered, so getRelationships, getAttributes and getAfterSubmitAttributes return
	 * mappings in the order they were added.
	 */
	private LinkedHashMap<String, RelationshipMapping> relMappings = new LinkedHashMap<String, RelationshipMapping>();
	private LinkedHashMap<String, AttributeMapping> attrMappings = new LinkedHashMap<String, AttributeMapping>();
	private LinkedHashMap<String, AttributeMapping> afterSubmitMappings = new LinkedHashMap<String, AttributeMapping>();
	private FileAttachmentsConfig fileAttachmentsConfig = null;
	private QueryExpression tableQuery = null;
	/**
	 * Stays zero until setQueryLimit is called.
	 */
	private int queryLimit = 0;

	EntityMapping(AdapterMapping adapterMapping, String entityId, final String tableName) {
		this.adapterMapping = adapterMapping;
		this.tableName = tableName;
		this.entityId = entityId;
	}

	public String getTableName() {
		return tableName;
	}

	public String getEntityId() {
		return entityId;
	}

	public AdapterMapping getAdapterMapping() {
		return adapterMapping;
	}

	public FileAttachmentsConfig getFileAttachmentsConfig() {
		return fileAttachmentsConfig;
	}

	void setFileAttachmentsConfig(String fieldName, String fileTypeName) {
		this.fileAttachmentsConfig = new FileAttachmentsConfig(fieldName, fileTypeName);
	}

	AttributeMapping addAttribute(String attrId, final String fieldName) {
		return addAttribute(attrId, fieldName, false);
	}

	/**
	 * Example: addAttribute("age", "AGE", true) stores the mapping only in the after-submit maps,
	 * so getAttributeMapping("age") returns null while getAfterSubmitFields("AGE") lists it.
	 */
	AttributeMapping addAttribute(String attrId, final String fieldName, boolean loadAfterSubmit) {

		List<AttributeMapping> fieldMappings;
		AttributeMapping attr = new AttributeMapping(this, attrId, fieldName, loadAfterSubmit);

		if (loadAfterSubmit) {
			afterSubmitMappings.put(attrId, attr);
			// A field's list is created on its first use, and later attributes on the same field
			// are appended to it.
			if ((fieldMappings = afterSubmitMappingsByField.get(attr.getFieldName())) == null) {
				afterSubmitMappingsByField.put(attr.getFieldName(), fieldMappings = new ArrayList<AttributeMapping>(3));
			}
		} else {
			attrMappings.put(attr.getAttributeId(), attr);
			if ((fieldMappings = attrMappingsByField.get(attr.getFieldName())) == null) {
				attrMappingsByField.put(attr.getFieldName(), fieldMappings = new ArrayList<AttributeMapping>(3));
			}
		}
		// fieldMappings was bound to the list from whichever branch ran, so one add covers both
		// cases.
		fieldMappings.add(attr);
		return attr;
	}

	public List<AttributeMapping> getAttributes() {
		// Returns a new list, so callers may change it without touching this mapping.
		return new ArrayList<AttributeMapping>(attrMappings.values());
	}

	public AttributeMapping getAttributeMapping(String attrName) {
		return attrMappings.get(attrName);
	}

	/**
	 * Null when no attribute maps to the field; otherwise a read-only view of the live list.
	 */
	public List<AttributeMapping> getFieldMappings(String fieldName) {
		List<AttributeMapping> attrMappings = attrMappingsByField.get(fieldName);
		return attrMappings!=null ? Collections.unmodifiableList(attrMappingsByField.get(fieldName)) : null;
	}

	public List<AttributeMapping> getAfterSubmitAttributes() {
		return new ArrayList<AttributeMapping>(afterSubmitMappings.values());
	}

	/**
	 * Same contract as getFieldMappings, but over the after-submit mappings only.
	 */
	public List<AttributeMapping> getAfterSubmitFields(String fieldName) {
		List<AttributeMapping> attrMappings = afterSubmitMappingsByField.get(fieldName);
		return attrMappings!=null ? Collections.unmodifiableList(afterSubmitMappingsByField.get(fieldName)) : null;
	}
	
	public boolean hasLoadAfterSubmitAttributes() {
		return afterSubmitMappings.size() > 0;
	}

	/**
	 * The two maps are keyed separately, so a later relationship with the same id or the same link
	 * name replaces the earlier entry only in the map where the key matches.
	 */
	void addRelationship(String relId, String linkName, String targetEntityId, String targetTableName) {
		RelationshipMapping rel = new RelationshipMapping(this, relId, linkName, targetEntityId, targetTableName);
		relMappings.put(relId, rel);
		relMappingsByLink.put(linkName, rel);
	}

	public List<RelationshipMapping> getRelationships() {
		return new ArrayList<RelationshipMapping>(relMappings.values());
	}

	public RelationshipMapping getRelationshipMapping(String relName) {
		return relMappings.get(relName);
	}

	public RelationshipMapping getLinkMapping(String linkName) {
		return relMappingsByLink.get(linkName);
	}

	public QueryExpression getTableQuery() {
		return tableQuery;
	}

	/* package */ void setTableQuery(QueryExpression tableQuery) {
		this.tableQuery = tableQuery;
	}
	
	public int getQueryLimit() {
	  return queryLimit;
	}
	
	/*package*/ void setQueryLimit(int queryLimit) {
	  this.queryLimit = queryLimit;
	}

	/**
	 * Returns the Entity corresponding to this mapping from the specified rulebase.
	 * 
	 * @param rb the runtime rulebase
	 * @return the Entity associated with this mapping
	 * @throws MappingException if the entity does not exist
	 */
	public Entity getEntityForMapping(Rulebase rb) {
		// Throws MappingException instead of returning null when the rulebase lacks the entity;
		// AttributeMapping.getAttributeForMapping calls this first.
		final Entity ent = rb.getEntity(entityId);
		if (ent == null)
			throw new MappingException("Entity '" + entityId + "' mapped to table '" + tableName + "' does not exist.");
		return ent;
	}
}
