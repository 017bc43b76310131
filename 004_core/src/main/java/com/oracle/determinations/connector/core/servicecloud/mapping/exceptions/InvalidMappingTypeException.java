package com.oracle.determinations.connector.core.servicecloud.mapping.exceptions;

/**
 * Thrown when a mapping is not of the expected 'RightNow' type.
 *
 */
public class InvalidMappingTypeException extends MappingException{
    private static final long serialVersionUID = 1L;

    public InvalidMappingTypeException(String actType) {
        // The message quotes the type that was actually found, which may be null.
        super("Invalid Mapping. Expected type 'RightNow' but was '" + actType + "'.");
    }
}
