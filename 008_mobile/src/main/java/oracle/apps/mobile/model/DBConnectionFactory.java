/*
 * Hands out one shared SQLite connection to the DBConstants.CONNECTION database, opening a new one
 * only when none exists yet or the last one was closed; if opening fails, the previous value, null
 * or closed, is returned.
 */
package oracle.apps.mobile.model;

import SQLite.JDBCDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.apps.mobile.util.ADFMobileLogger;

public class DBConnectionFactory{
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(DBConnectionFactory.class);
    protected static Connection conn = null;
    
    public static Connection getConnection() throws Exception {
        if (conn == null || conn.isClosed()) {
            try {
                conn = new JDBCDataSource(DBConstants.CONNECTION).getConnection();
            } catch (SQLException e) {
            }
        }
        
        return conn;
        
    }
    
}
