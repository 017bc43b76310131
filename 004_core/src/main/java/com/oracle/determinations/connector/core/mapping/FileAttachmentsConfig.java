/*
 * Stores two strings, the field name and the attachment type name, which are set once in the
 * constructor and then only read.
 */
package com.oracle.determinations.connector.core.mapping;

/**
 * Where the files attached to instances of a mapped entity are stored: the field of the table that
 * holds them and the type name of the attachment objects.
 */
public final class FileAttachmentsConfig {
	private final String fieldName;
	private final String typeName;

	public FileAttachmentsConfig(String fieldName, String typeName) {
		this.fieldName = fieldName;
		this.typeName = typeName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getTypeName() {
		return typeName;
	}
}
