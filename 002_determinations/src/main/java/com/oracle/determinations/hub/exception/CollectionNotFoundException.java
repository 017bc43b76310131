/*
 * Signals a collection that could not be found, under the code CollectionNotFound. The collection
 * name is optional: with it, the arguments are the single name CollectionName and that
 * collection's name; without it, both arrays are empty.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;

public class CollectionNotFoundException extends HubRuntimeException implements CodedMessage {

	private static final long serialVersionUID = 4965097533132647067L;
	
	private final String collectionName;

	public CollectionNotFoundException(String message) {
		super(message);
		this.collectionName = null;
	}
	public CollectionNotFoundException(String message, Throwable t) {
		super(message, t);
		this.collectionName = null;
	}
	/**
	 * With two strings the first is the collection name; the one-string constructor treats its
	 * string as the message and leaves the name null.
	 */
	public CollectionNotFoundException(String collectionName, String message) {
		super(message);
		this.collectionName = collectionName;
	}
	public CollectionNotFoundException(String collectionName, String message, Throwable t) {
		super(message, t);
		this.collectionName = collectionName;
	}
	public String getMessageCode() {
		return "CollectionNotFound";
	}
	public String[] getArgumentNames() {
		if(this.collectionName == null) {
			return new String[0];
		}
		return new String[] {"CollectionName"};
	}
	public Object[] getMessageArgs() {
		if(this.collectionName == null) {
			return new Object[0];
		}
		return new String[] {this.collectionName};
	}

}
