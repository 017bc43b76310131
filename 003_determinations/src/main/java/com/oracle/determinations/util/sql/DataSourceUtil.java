/*
 * Offers two static helpers for JDBC code: one closes resources without letting one failure stop
 * the rest, and one escapes text for a quoted SQL literal.
 */
package com.oracle.determinations.util.sql;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers for JDBC code.
 */
public final class DataSourceUtil {

    private static final Logger logger = LogManager.getLogger(DataSourceUtil.class);

    private DataSourceUtil() {
    }

    /**
     * Closes each of the given objects in the order given (result sets, statements, connections...). Null
     * entries are skipped; a failure to close one is logged and does not stop the others from being closed.
     */
    public static void close(AutoCloseable... closeables) {
        // A null array is ignored just like null entries.
        if (closeables == null) {
            return;
        }
        for (AutoCloseable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception ex) {
                    // Only logged, so later entries such as the connection are still closed.
                    logger.warn("Could not close " + closeable.getClass().getName(), ex);
                }
            }
        }
    }

    /**
     * Escapes a value for use inside a single quoted SQL string literal: each single quote is doubled.
     *
     * @return the escaped value, or null for null
     */
    public static String sqlEscape(String value) {
        // For example it's becomes it''s; nothing else in the value is changed.
        return value == null ? null : value.replace("'", "''");
    }
}
