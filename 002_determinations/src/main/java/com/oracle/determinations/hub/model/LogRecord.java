/*
 * Hub-package subclass of the utility library's log record that adds only a constructor, which
 * passes all four values straight to the parent.
 */
package com.oracle.determinations.hub.model;

/**
 * One action-capture record: which product did what (subject and verb) for which deployment and
 * session, and where the request came from. The record of the utility library, under the name the
 * hub's classes use.
 */
public class LogRecord extends com.oracle.determinations.util.logging.LogRecord
{
    private static final long serialVersionUID = 1L;

    public LogRecord(final String productName, final String productVersion, final String subject, final String verb)
    {
        super(productName, productVersion, subject, verb);
    }
}
