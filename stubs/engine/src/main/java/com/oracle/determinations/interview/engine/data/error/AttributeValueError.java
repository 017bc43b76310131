/*
 * Stand-in for the interview engine host: an error about a value given for an attribute.
 */
package com.oracle.determinations.interview.engine.data.error;

public interface AttributeValueError extends AttributeError
{
    Object getValue();
}
