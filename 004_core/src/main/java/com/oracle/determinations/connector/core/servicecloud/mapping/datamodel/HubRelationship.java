/*
 * Holds one relationship row between a source and a target table, linked by primary and foreign
 * key fields and owned by the HubTable given at construction. Its object type name is the target
 * table. For a direct relationship, the inherited name is split at its first dot into a list name
 * and a list type name.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

/**
 * relationship(rn_class_rel) table rows as objects.
 *
 */
public class HubRelationship extends HubObject {
	private  String sourceTable;
	private  String targetTable;
	private String primaryKeyField;
	private String foreignKeyField;

	private boolean isDirect;
	private HubTable tableOwner;

	
	/**
	 * The owning table is fixed here and has no setter, so getTable returns this same table for
	 * the object's whole life.
	 */
	public HubRelationship(HubTable table) {
		this.tableOwner = table;
	}
	
	public String getObjectTypeName() {
		return getTargetTable();
	}
	public String getSourceTable() {
		return this.sourceTable;
	}
	
	public void setSourceTable(String sourceTable) {
		this.sourceTable = sourceTable;
	}
	
	public String getTargetTable() {
		return this.targetTable;
	}
	
	public void setTargetTable(String targetTable) {
		this.targetTable = targetTable;
	}
	
	public String getPrimaryKeyField() {
		return this.primaryKeyField;
	}
	
	public void setPrimaryKeyField(String primaryKeyAttribute) {
		this.primaryKeyField = primaryKeyAttribute;
	}
	
	public String getForeignKeyField() {
		return this.foreignKeyField;
	}
	
	public void setForeignKeyField(String foreignKeyAttribute) {
		this.foreignKeyField = foreignKeyAttribute;
	}
	
	public HubTable getTable() {
		return tableOwner;
	}
	
	public boolean isDirect() {
	    return this.isDirect;
	}
    
    public void setDirect(boolean direct) {
        this.isDirect = direct;
    }

	// For a direct relationship named "list.type", the part after the first dot.
	public String getObjectListTypeName() {
		if (isDirect()) {
			return getName().contains(".") ? getName().substring(getName().indexOf(".") + 1) : getName();
		}
		
		return null;
	}

	// For a direct relationship named "list.type", the part before the first dot.
	public String getObjectListName() {
		// Only a direct name that contains a dot yields a list name, so a direct "item" gives
		// null.
		if (isDirect() && getName().contains(".")) {
			return getName().substring(0, getName().indexOf("."));
		}
		
		return null;
	}
}
