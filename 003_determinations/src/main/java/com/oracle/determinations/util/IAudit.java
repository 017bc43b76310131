package com.oracle.determinations.util;

/**
 * Audit sink whose buffer is flushed by commit.
 */
public interface IAudit
{
    /**
     * Commit audit buffer.
     */
    boolean commit();
}
