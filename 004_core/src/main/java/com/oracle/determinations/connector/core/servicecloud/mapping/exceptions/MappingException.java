/*
 * Unchecked exception for mapping errors that can wrap a cause; as a RuntimeException, it does not
 * have to be declared or caught.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.exceptions;

/**
 * Runtime exception for mapping errors.
 *
 */
public class MappingException extends RuntimeException {
    private static final long serialVersionUID = -2130403070141202176L;

	public MappingException(String message) {
        super(message);
    }

    public MappingException(String message, final Exception ex) {
        super(message, ex);
    }
}
