/*
 * Keeps string settings as key-value rows in one SQLite table, named "APP_SCOPE" unless the caller
 * gives a name, with columns scope_variable (primary key) and scope_value. Every constructor calls
 * createTable, which checks isTableAvailable and, only when the table is missing, creates it and
 * seeds four default rows through insertRecord. Each public method opens its own connection from
 * DBConnectionFactory, commits its own writes and closes the connection in finally, so no
 * connection is held between calls. Failures are logged and come back as false, an empty string or
 * a map that may be partial, not as exceptions. A static helper also evaluates EL expressions,
 * separate from the table.
 */
package oracle.apps.mobile.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.el.ELContext;
import javax.el.ValueExpression;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.mobile.ui.bean.helpers.SalesCloudLogger;

public class SavedSearchDataSource extends DataSource {
    /*
     * Has methods to perform different operations on table.
     * 
     * Implements abstract methods of DataSource
     * 
     */
    public static final String AROUND_ME_RADIUS = "AroundMe_Radius";
    /**
     * Keys and default values written as the first rows when the table is created; radius 20
     * paired with unit Mile.
     */
    public static final String AROUND_ME_UOM = "AroundMe_Uom";
    public static final String AROUND_ME_RADIUS_VALUE = "20";
    public static final String AROUND_ME_UOM_VALUE = "Mile";
    
    /**
     * The test latitude and longitude keys are seeded with empty strings, so getRecord on them
     * returns "" until updateRecord sets a value.
     */
    public static final String AROUND_ME_TEST_LATITUDE =  "AroundMe_TestLatitude";
    public static final String AROUND_ME_TEST_LATITUDE_VALUE = "";
    
    public static final String AROUND_ME_TEST_LONGITUDE =   "AroundMe_TestLongitude";
    public static final String AROUND_ME_TEST_LONGITUDE_VALUE = "";
    
    /**
     * Passed to every SalesCloudLogger call as the source class, including from the static
     * getVEValue.
     */
    private static Class thisClass = SavedSearchDataSource.class;
    
    /**
     * When true, FINEST logs include values (update values, lookup results); when false, only keys
     * or a fixed message are logged.
     */
    private boolean logMessage = false;

    public SavedSearchDataSource() {
        // The table name is fixed before createTable runs, because every SQL string is built from
        // getTableName().
        super("APP_SCOPE");
        createTable();
    }

    public SavedSearchDataSource(String tableName) {
        super(tableName);
        createTable();
    }
    /*
     * Initialise using parameters.
     */
    public SavedSearchDataSource(String tableName, boolean logMessage) {
        // The flag is stored before createTable, so any logging that depends on logMessage during
        // creation already uses the caller's choice.
        super(tableName);
        this.logMessage = logMessage;
        createTable();
    }    
   
    /*
     * Checks if table exists.
     * 
     * createTable() creates table using this method.
     */
    @Override
    public boolean isTableAvailable() {
        boolean exist = false;
        ResultSet rs = null;
        Connection conn = null;
        try {
            conn = DBConnectionFactory.getConnection();
            // The table name is joined into the query as a quoted literal; the table counts as
            // present when sqlite_master returns any row for it.
            String selectStmt = "SELECT name FROM sqlite_master where TYPE = 'table' AND name = '" + getTableName() + "'";
            Statement stmt = conn.createStatement();
            rs = stmt.executeQuery(selectStmt);
            if (rs.next()) {
                exist = true;
            } else {
                exist = false;
            }
        } catch (Exception e) {
            // Any failure leaves exist false, so callers treat an unreachable database like a
            // missing table: writes return false.
            SalesCloudLogger.log(Level.SEVERE, thisClass, "isTableAvailable", "nrv exception while finding table");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException sqle) {
                SalesCloudLogger.log(Level.SEVERE, thisClass, "isTableAvailable", sqle.getMessage());
            }
        }
        return exist;
    } 
   
    @Override
    public boolean createTable() {
        boolean rc = true;
        Connection conn = null;
        Statement stmt = null;

        try {
            // Returns true without touching the data when the table exists, so defaults are seeded
            // only once and values changed later survive new instances.
            if (isTableAvailable() ) 
                return rc;
            
            conn = DBConnectionFactory.getConnection();
            SalesCloudLogger.log(Level.FINEST, thisClass, "createTable", "nrv table is " + getTableName());
            stmt = conn.createStatement();
            StringBuffer sb = new StringBuffer();
            // Example: for the default name the statement becomes CREATE TABLE APP_SCOPE
            // (scope_variable TEXT PRIMARY KEY, scope_value TEXT );.
            sb.append("CREATE TABLE " + getTableName());
            sb.append(" (scope_variable TEXT PRIMARY KEY, scope_value TEXT );");
           
            SalesCloudLogger.log(Level.FINEST, thisClass, "createTable", "nrv CREATE table --- " + sb.toString());
            stmt.executeUpdate(sb.toString());
            // Each seed call opens its own connection and rechecks the table. Their boolean
            // results are not checked, so createTable still returns true when a seed insert fails.
            insertRecord(AROUND_ME_RADIUS,AROUND_ME_RADIUS_VALUE);
            insertRecord(AROUND_ME_UOM,AROUND_ME_UOM_VALUE);
            insertRecord(AROUND_ME_TEST_LATITUDE,AROUND_ME_TEST_LATITUDE_VALUE);
            insertRecord(AROUND_ME_TEST_LONGITUDE,AROUND_ME_TEST_LONGITUDE_VALUE);
        } catch (Exception e) {
            SalesCloudLogger.log(Level.SEVERE, thisClass, "createTable", "nrv error while creating table " + e.getMessage());
            // Only an exception from the check, the connection or the CREATE makes createTable
            // return false.
            rc = false;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException sqle) {
                SalesCloudLogger.log(Level.SEVERE, thisClass, "createTable", sqle.getMessage());
            }
        }
        return rc;
    }
    
    /*
     * Records can be updated for existing key or 
     * inserted if there is no such key.
     */
    public boolean updateRecord(String key, String value) {
        // Works as an upsert. Example: on a seeded table updateRecord("AroundMe_Radius", "30")
        // finds the key and runs UPDATE, while updateRecord("NewKey", "x") finds no row and
        // inserts one.
        boolean rc = true;
         if (logMessage) {
             SalesCloudLogger.log(Level.FINEST, thisClass, "updateRecord", "nrv updating key-value" + key + " - " + value);
         } else {
             SalesCloudLogger.log(Level.FINEST, thisClass, "updateRecord", "nrv updating key-value" + key);
         }
        Connection conn = null;
        PreparedStatement prep = null;
        // With no table the call returns false before any lookup or insert is tried.
        if (!isTableAvailable()) {
            SalesCloudLogger.log(Level.FINEST, thisClass, "updateRecord", "nrv table does not exist to update or no values to update ");
            return false;
        }
        try {
            // A missing key, or a lookup that throws, sends the pair to insertRecord. The method
            // then returns true without looking at insertRecord's result.
            if( !isRecordAvailable(key))
            {
                SalesCloudLogger.log(Level.FINEST, thisClass, "updateRecord", "nrv not updating but inserting record :::"+ key);
                insertRecord( key,  value);
                return true;
            }
            conn = DBConnectionFactory.getConnection();
            // The value and key are bound as parameters; only the table name is joined into the
            // SQL text.
            String updateStmnt = "UPDATE "+ getTableName() + " SET scope_value=? WHERE scope_variable =?;" ;
            if (logMessage)
                SalesCloudLogger.log(Level.FINEST, thisClass, "updateRecord", "nrv Update Statement :::" + updateStmnt);
            prep = conn.prepareStatement(updateStmnt );
            prep.setString(1, value);
            prep.setString(2, key);
            
            prep.execute();
            conn.commit();
        } catch (Exception e) {
            SalesCloudLogger.log(Level.SEVERE, thisClass, "updateRecord", "nrv exception while updating a record" + e.toString());
            rc = false;
        } finally {
            try {
                if (prep != null)
                    prep.close();
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception sqle) {
                SalesCloudLogger.log(Level.FINEST, thisClass, "updateRecord", (sqle.getMessage()));
            }
        }
        return rc;
    }
    
    /*
     * Single record can be inserted into table.
     */
    public boolean insertRecord(String key, String value) {
        // Wraps the pair in a one-entry map so single and batch inserts share one code path.
        Map insertRecordsMap = new HashMap();
        insertRecordsMap.put(key, value);
        return insertRecord( insertRecordsMap);
    }
    /*
     * multiple records can be inserted in table at the same time.
     */
    public boolean insertRecord(Map insertRecordsMap) {
        Connection conn = null;
        PreparedStatement prep = null;
        boolean rc = true;
        // A missing table, a null map or an empty map returns false with nothing written.
        if ( !isTableAvailable() ||
               (insertRecordsMap == null || insertRecordsMap.size() == 0)) {
            SalesCloudLogger.log(Level.FINEST, thisClass, "insertRecord", "nrv table does not exist to insert or no values to insert "+insertRecordsMap);
            return false;
        }
        try {
            conn = DBConnectionFactory.getConnection();
            // Keys come from a HashMap, so the rows are inserted in no fixed order. Each key and
            // value is cast to String, so other types make the call fail with false.
            List list = new ArrayList(insertRecordsMap.keySet());
            for (int i = 0; i < list.size(); i++) {
                String key = (String)list.get(i);
                String value = (String)insertRecordsMap.get(key);

                // A key that already exists breaks the primary key, which makes execute throw. The
                // loop then stops, the commit is skipped and the method returns false.
                prep = conn.prepareStatement("INSERT INTO "+getTableName()+" VALUES (?,?);" );
                prep.setObject(1, key);
                prep.setObject(2, value);
                prep.execute();
            }
            // One commit after the loop covers every row inserted through this connection.
            conn.commit();
        } catch (Exception e) {
            SalesCloudLogger.log(Level.SEVERE, thisClass, "insertRecord", "nrv exception while inserting a record" + e.getMessage());
            rc = false;
        } finally {
            try {
                if(prep!= null)
                    prep.close();
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException sqle) {
                SalesCloudLogger.log(Level.SEVERE, thisClass, "insertRecord", sqle.getMessage());
            }
        }
        return rc;
    }
   
    /*
     * Checks if there exists at least one record for scope_variable = key
     */
    public boolean isRecordAvailable(String key)
    {
        Connection conn = null;
        ResultSet rs = null;
        boolean value = false;
        try {
            conn = DBConnectionFactory.getConnection();
            // Selects by the bound key; because scope_variable is the primary key at most one row
            // can match.
            String selectStmt = "SELECT scope_variable,scope_value FROM " + getTableName() + " where scope_variable=?;";

            SalesCloudLogger.log(Level.FINEST, thisClass, "isRecordAvailable", "nrv get query " + selectStmt);
            PreparedStatement stmt = conn.prepareStatement(selectStmt);
            stmt.setString(1, key);
            rs = stmt.executeQuery();
            // Any returned row sets the result to true. A query failure leaves it false, the same
            // answer as a missing key.
            while (rs.next()) {
                value = true;
            }
        } catch (Exception e) {
            SalesCloudLogger.log(Level.SEVERE, thisClass, "isRecordAvailable", "nrv error while retrieving record " + e.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException sqle) {
                SalesCloudLogger.log(Level.FINEST, thisClass, "isRecordAvailable", sqle.getMessage());
            }
        }
        if (logMessage) {
            SalesCloudLogger.log(Level.FINEST, thisClass, "isRecordAvailable", "nrv returning " + value);
        } else {
            SalesCloudLogger.log(Level.FINEST, thisClass, "isRecordAvailable", "nrv key found in db ");
        }

        return value;
    }

    /*
     * Gets value of certain key.
     * Returns an empty string if there is no record or the value is null.
     */
    public String getRecord(String key) {
        Connection conn = null;
        ResultSet rs = null;
        // Starts as "", so a missing key, a failed query and a stored empty value all return "".
        // Use isRecordAvailable to tell a missing key apart.
        String value = "";
        try {
            conn = DBConnectionFactory.getConnection();
            String selectStmt = "SELECT scope_variable,scope_value FROM " + getTableName()  + " where scope_variable=?;";

            SalesCloudLogger.log(Level.FINEST, thisClass, "getRecord", "nrv get query " + selectStmt);
            PreparedStatement stmt = conn.prepareStatement(selectStmt);
            stmt.setString(1, key);
            rs = stmt.executeQuery();
            // If several rows came back the last one would win, but the primary key allows at most
            // one.
            while (rs.next()) {
                value = rs.getString(2);
            }
        } catch (Exception e) {
            SalesCloudLogger.log(Level.FINEST, thisClass, "getRecord", "nrv error while retrieving record " + e.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException sqle) {
                SalesCloudLogger.log(Level.FINEST, thisClass, "getRecord", sqle.getMessage());
            }
        }
        // A NULL scope_value in the table is returned as "" rather than null.
        value = value == null ? "" : value;
        if (logMessage) {
            SalesCloudLogger.log(Level.FINEST, thisClass, "getRecord", "nrv returning " + value);
        } else {
            SalesCloudLogger.log(Level.FINEST, thisClass, "getRecord", "nrv key found in db ");
        }
        return value;
    }

    /*
     * Gets all records into a Map,
     * scope_variable and scope_value as key-value pairs
     */
    public Map getAllRecords() {
        Connection conn = null;
        ResultSet rs = null;
        // The map is filled row by row, so a failure partway through returns the entries read so
        // far, and a failure before the query returns an empty map.
        Map values = new HashMap();
        try {
            conn = DBConnectionFactory.getConnection();
            String selectStmt = "SELECT scope_variable,scope_value FROM " + getTableName()  + " ;";
            SalesCloudLogger.log(Level.FINEST, thisClass, "getAllRecords", "nrv get query " + selectStmt);
            Statement stmt = conn.createStatement();
            rs = stmt.executeQuery(selectStmt);
            while (rs.next()) {
                String key = rs.getString(1);
                String value = rs.getString(2);
                // Null values become "" and rows with a null key are skipped, so the map never
                // holds a null key or value.
                value = value == null ? "" : value;
                if (key != null) {
                   values.put(key, value);
                }
            }
        } catch (Exception e) {
            SalesCloudLogger.log(Level.SEVERE, thisClass, "getAllRecords", "nrv error while retrieving all records " + e.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException sqle) {
                SalesCloudLogger.log(Level.SEVERE, thisClass, "getAllRecords", sqle.getMessage());
            }
        }
        SalesCloudLogger.log(Level.FINEST, thisClass, "getAllRecords", "nrv returning size " + values.size());
        return values;
    }

    /*
     * Deletes records
     */
    
    @Override
    public boolean deleteRecord(String key) {
        Map deleteRecordsMap = new HashMap();
        // Only the keys of the map are used by deleteRecords, so the null value is just a
        // placeholder entry.
        deleteRecordsMap.put(key, null);
        return deleteRecords( deleteRecordsMap);
    }

    /*
     * Deletes all records when deleteRecordsMap is null or empty
     */
    @Override
    public boolean deleteRecords(Map deleteRecordsMap) {
        Connection conn = null;
        PreparedStatement prep = null;
        boolean rc = true;
        // A missing table returns false even when the map is null, so a delete-all needs the table
        // to exist.
        if (!isTableAvailable()) {
            SalesCloudLogger.log(Level.FINEST, thisClass, "deleteRecords", "nrv table does not exist to delete or no records in deleteRecordsMap " + deleteRecordsMap);

            return false;
        }
        try {
            conn = DBConnectionFactory.getConnection();
            
            String updateStmnt="";
            // A null or empty map deletes every row, seeded defaults included. Example:
            // deleteRecords(null) then new SavedSearchDataSource() leaves the table empty, because
            // createTable seeds only when the table is missing.
            if (deleteRecordsMap == null || deleteRecordsMap.size() == 0) {
                 updateStmnt = "DELETE FROM "+ getTableName() + "  ;" ;
                SalesCloudLogger.log(Level.FINEST, thisClass, "deleteRecords", "nrv delete Statement :::" + updateStmnt);
                prep = conn.prepareStatement(updateStmnt );
                 prep.execute();
            } else {
            List list = new ArrayList(deleteRecordsMap.keySet());
            // Runs one DELETE per key; a key that has no row deletes nothing and does not fail.
            for (int i = 0; i < list.size(); i++) {
                String key = (String)list.get(i);
                 updateStmnt = "DELETE FROM "+ getTableName() + "  WHERE scope_variable =?;" ;
                SalesCloudLogger.log(Level.FINEST, thisClass, "deleteRecords", "nrv delete Statement :::" + updateStmnt);
                 prep = conn.prepareStatement(updateStmnt );
                 prep.setString(1, key);
                 prep.execute();
            }
            }
            // One commit covers either the delete-all or every per-key delete.
            conn.commit();
        } catch (Exception e) {
            SalesCloudLogger.log(Level.SEVERE, thisClass, "deleteRecords", "nrv exception while deleting record" + e.getMessage());
            rc = false;
        } finally {
            try {
                if(prep!= null) 
                    prep.close();
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException sqle) {
                SalesCloudLogger.log(Level.SEVERE, thisClass, "deleteRecords", sqle.getMessage());
            }
        }

        return rc;
    }

    /**
     * Evaluates an EL expression in the current ADF Mobile EL context, asking for a String result.
     * A null result becomes "", so callers never get null back.
     */
    public static Object getVEValue(String expression) {
        SalesCloudLogger.log(Level.FINEST, thisClass, "getVEValue", "Expression is " + expression);
        ValueExpression ve1 =
            AdfmfJavaUtilities.getValueExpression(expression, String.class);
        ELContext context = AdfmfJavaUtilities.getELContext();
        Object val = ve1.getValue(context);
        SalesCloudLogger.log(Level.FINEST, thisClass, "getVEValue", "VE Returned is " + val);
        return (val!= null ? val: "");
    }
}
