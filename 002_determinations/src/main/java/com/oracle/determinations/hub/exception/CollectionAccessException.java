/*
 * Reports that a named collection may not reach a named object. Both names are exposed, in
 * matching order, as the arguments collectionName and objectName under the code
 * CollectionAccessException, and through their own getters.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;

import java.util.Objects;

public class CollectionAccessException extends HubRuntimeException implements CodedMessage{

	private static final long serialVersionUID = 1L;
	
	private final String collectionName;
	private final String objectName;
	public CollectionAccessException(String collectionName, String objectName) {
		super("Collection does not have access to object.");
		// requireNonNull throws NullPointerException for a null name before the object is usable,
		// so the getters and message arguments never return null.
		this.collectionName = Objects.requireNonNull(collectionName);
		this.objectName = Objects.requireNonNull(objectName);
	}

	public CollectionAccessException(Throwable cause, String collectionName, String objectName) {
		super("Collection does not have access to object.", cause);
		this.collectionName = Objects.requireNonNull(collectionName);
		this.objectName = Objects.requireNonNull(objectName);
	}
	
	public String getMessageCode() {
		return "CollectionAccessException";
	}

	public String[] getArgumentNames() {
		return new String [] {"collectionName", "objectName"};
	}

	public Object[] getMessageArgs() {
		return new Object[] {collectionName, objectName};
	}
	
	public String getCollectionName() {
		return this.collectionName;
	}
	
	public String getObjectName() {
		return this.objectName;
	}
}
