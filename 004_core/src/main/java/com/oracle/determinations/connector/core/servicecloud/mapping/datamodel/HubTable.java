/*
 * Models one class row as a table with a type name, a namespace, two flags and an owning
 * ConnectorMapping. It also holds name-keyed maps of fields, list fields and relationships, filled
 * through the add calls. The primary key is kept in its own field and is also entered into the
 * field map, so getFields includes it. Every map keys on the added object's name, so adding a
 * second object with the same name replaces the first.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

import com.oracle.determinations.connector.core.servicecloud.mapping.exceptions.MappingException;

import java.util.HashMap;
import java.util.Map;

/**
 * class(rn_class) table row as object.
 *
 */
public class HubTable extends HubObject {
	private  final ConnectorMapping mapping;
	private boolean isRootMappable;
	private boolean isCustom;

	private String typeName;
	private String namespace;

	/**
	 * List fields live only in this map, because addListField does not put them into fieldsMap, so
	 * getField and getFields do not see them.
	 */
	private HashMap<String, HubField> listFieldsMap = new HashMap<String, HubField>();
	private HashMap<String, HubField> fieldsMap = new HashMap<String, HubField>();
	private HashMap<String, HubRelationship> relationshipsMapByName = new HashMap<String, HubRelationship>();
	private HubField primaryKey;


	public HubTable(final ConnectorMapping mapping) {
		this.mapping = mapping;
	}

	public ConnectorMapping getMapping(){
		return mapping;
	}

	public boolean isRootMappable() {
		return this.isRootMappable;
	}

	public void setRootMappable(boolean isRootMappable) {
		this.isRootMappable = isRootMappable;
	}

	public boolean isCustom() {
		return this.isCustom;
	}

	public void setCustom(boolean isCustom) {
		this.isCustom = isCustom;
	}
	
	public String getTypeName() {
		return this.typeName;
	}
	
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	
	public String getNamespace() {
		return this.namespace;
	}
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	/**
	 * A second call throws, so a table has at most one primary key. The check runs before
	 * addField, so a rejected key leaves the field map unchanged.
	 */
	public void addPrimaryKey(final HubField field) throws MappingException {
		if (primaryKey != null) {
			throw new MappingException("HubTable " + typeName + " has more than one primary key");
		}
		primaryKey = field;
        addField(field);
	}
	
	public HubField getPrimaryKey() {
		return this.primaryKey;
	}
	
	public void addListField(final HubField field) {
		listFieldsMap.put(field.getName(), field);
	}
	
	/**
	 * Provides the list fields of this table, keyed by name.
	 */
	public Map<String, HubField> getListFields(){
		// The backing map itself is returned, so any change the caller makes alters this table's
		// list fields.
		return listFieldsMap;
	}
	
	 public  void addField(final HubField field) {
	   this.fieldsMap.put(field.getName(), field);
	 }
	
	 public HubField getField(String name) {
	    return this.fieldsMap.get(name);
	 }

	/**
	* Provides all fields of this table, including the primary key.
	*/
	public HubField[] getFields(){
		// Builds a new array from the HashMap values, so the order of the elements is not defined.
		return fieldsMap.values().toArray(new HubField[0]);
	}
	
	public void addRel(final HubRelationship relationship){
        relationshipsMapByName.put(relationship.getName(), relationship);
	}
	
	public HubRelationship getRelByName(String relName) {
        return this.relationshipsMapByName.get(relName);
    }
	public Map<String, HubRelationship> getRelationships() {
		return this.relationshipsMapByName;
	}
}
