package com.oracle.determinations.interview.web.common.exceptions.error;

/**
 * Common interface for all web interview errors.
 */
public interface WebInterviewError extends com.oracle.determinations.interview.engine.data.error.Error
{
}
