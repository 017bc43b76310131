/*
 * Gives each hub data model object a mutable name, which stays null until setName is called.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

/**
 * Base of the named objects of the hub data model (tables, fields and relationships).
 */
public abstract class HubObject {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
