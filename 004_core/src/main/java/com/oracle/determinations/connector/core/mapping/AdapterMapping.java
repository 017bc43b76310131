/*
 * Holds one adapter's entity-to-table mappings, indexed by entity id and by table name, where one
 * table can carry several entities in the order they were added. addEntity is the only method that
 * writes to either index and fills both, so they stay in step. Because the constructor and
 * addEntity are package-private, a mapping is built within this package. Type, root table id,
 * optional flag and relToIdentity are fixed at construction.
 */
package com.oracle.determinations.connector.core.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("serial")
public final class AdapterMapping {
	private final HashMap<String, EntityMapping> entityMappings = new HashMap<String, EntityMapping>();
	private final HashMap<String, List<EntityMapping>> mappingsByTable = new HashMap<String, List<EntityMapping>>();
	private final MappingType type;
	private final String rootTableId;
	private final boolean isOptional;
	private final String relToIdentity;

	AdapterMapping(MappingType type, boolean isOptional, String rootTableId, String relToIdentity) {
		this.type = type;
		this.rootTableId = rootTableId;
		this.isOptional = isOptional;
		this.relToIdentity = relToIdentity;
	}

	public MappingType getType() {
		return type;
	}

	EntityMapping addEntity(String entityId, String tableName) {

		EntityMapping mapping = new EntityMapping(this, entityId, tableName);
		// A second entity with the same id replaces the first in entityMappings, but both stay in
		// the table's list.
		entityMappings.put(mapping.getEntityId(), mapping);
		List<EntityMapping> hubIdEntityList = mappingsByTable.get(mapping.getTableName());
		if (hubIdEntityList == null)
			mappingsByTable.put(mapping.getTableName(), hubIdEntityList = new ArrayList<EntityMapping>());
		hubIdEntityList.add(mapping);
		return mapping;
	}

	public Collection<EntityMapping> getEntities() {
		return entityMappings.values();
	}

	public EntityMapping getEntity(String entityId) {
		return entityMappings.get(entityId);
	}
	
	/**
	 * Returns null rather than an empty list for a table with no entities; otherwise returns a
	 * read-only view of the live list.
	 */
	public List<EntityMapping> getTableMappings(String tableName){
		List<EntityMapping> mappings = mappingsByTable.get(tableName);
		return mappings!=null ? Collections.unmodifiableList(mappingsByTable.get(tableName)) : null;
	}

	@Deprecated
	public EntityMapping getMappingByTableName(String hubId) {
		List<EntityMapping> entities = mappingsByTable.get(hubId);
		// Picks the entity added most recently for that table.
		if (entities != null && !entities.isEmpty())
			return entities.get(entities.size() - 1);
		return null;
	}

	public boolean containsEntity(String entityId) {
		return entityMappings.containsKey(entityId);
	}

	/**
	 * Looks up the entity whose id is the literal "global".
	 */
	public EntityMapping getGlobalEntityMapping() {
		return getEntity("global");
	}

	public String getRootTableId() {
		return rootTableId;
	}

	public String getRelToIdentity() {
		return relToIdentity;
	}

	public boolean isOptional() {
		return isOptional;
	}

	/**
	 * True until the first addEntity call.
	 */
	public boolean isEmpty() {
		return entityMappings.size() == 0;
	}
}
