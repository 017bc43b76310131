/*
 * Places the SQLite file oscm.db under APPLICATION_DIRECTORY, gives the table-existence query up
 * to an open quote (callers append the table name and closing quote), and names the folder that
 * holds the table scripts.
 */
package oracle.apps.mobile.model;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;

public interface DBConstants {
    public static final String APPLICATION_DIRECTORY = AdfmfJavaUtilities.getDirectoryPathRoot(1);
    public static final String CONNECTION = "jdbc:sqlite:" + APPLICATION_DIRECTORY + "/oscm.db";
    
    public static final String TABLE_EXISTS_QUERY = "SELECT name FROM sqlite_master where TYPE = 'table' AND name = '";
    public static final String SQL_PATH = ".adf/META-INF/";
}
