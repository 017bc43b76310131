/*
 * Stand-in for the interview engine host: an error about an attribute of an instance.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

public interface AttributeError extends Error
{
    String getAttributeId();

    InterviewInstanceIdentifier getEntityInstanceIdentifier();
}
