/*
 * Builds MySQL scripts that create, upgrade or drop the hub schema, or load demo features, by
 * copying fixed SQL files byte for byte into a caller-supplied ByteArrayOutputStream. Every public
 * method copies its files through writeSQLStream. That method resolves each path against the
 * process working directory and skips any file that is absent, without an error. The upgrade path
 * first asks getUpgradeSQLFiles for the ordered chain of scripts from the stored version up to
 * 12.2.9. It then appends each script followed by a newline and reports progress through the
 * command object. Nothing is templated, so the buffer holds the files' exact bytes in call order.
 */
package com.oracle.determinations.hub.exec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class MySQLScript implements DBScripts  {
    
    private static final Logger log = Logger.getLogger(MySQLScript.class);
    
    /**
     * These paths are relative, so java.io.File resolves them against the current working
     * directory. Running from a different directory turns every write into a no-op.
     */
    private static final String DEMO_FEATURES_SQL = "sql/demo_feature_set.sql";
    private static final String SEED_DATA_SQL = "sql/opahub_seed_data.sql"; 
    private static final String CREATE_TABLES_MYSQL_SQL = "sql/opahub_create_tables_mysql.sql"; 
    private static final String POST_INSTALL_SQL = "sql/post_install_mysql.sql"; 
    
    /**
     * There is one data upgrade script per version step, and the constant's name carries the
     * target version, so UPGRADE_SQL_12_2_4 moves 12.2.3 to 12.2.4.
     */
    private static final String UPGRADE_SQL_11_0_1 = "sql/upgrade/11.0.0_to_11.0.1.sql";
    private static final String UPGRADE_SQL_11_1_0 = "sql/upgrade/11.0.1_to_11.1.0.sql";
    private static final String UPGRADE_SQL_11_2_0 = "sql/upgrade/11.1.0_to_11.2.0.sql";
    private static final String UPGRADE_SQL_12_0_0 = "sql/upgrade/11.2.0_to_12.0.0.sql";
    private static final String UPGRADE_SQL_12_0_1 = "sql/upgrade/12.0.0_to_12.0.1.sql";
    private static final String UPGRADE_SQL_12_1_0 = "sql/upgrade/12.0.1_to_12.1.0.sql";
    private static final String UPGRADE_SQL_12_2_0 = "sql/upgrade/12.1.0_to_12.2.0.sql";
    private static final String UPGRADE_SQL_12_2_1 = "sql/upgrade/12.2.0_to_12.2.1.sql";
    private static final String UPGRADE_SQL_12_2_2 = "sql/upgrade/12.2.1_to_12.2.2.sql";
    private static final String UPGRADE_SQL_12_2_3 = "sql/upgrade/12.2.2_to_12.2.3.sql";
    private static final String UPGRADE_SQL_12_2_4 = "sql/upgrade/12.2.3_to_12.2.4.sql";
    private static final String UPGRADE_SQL_12_2_5 = "sql/upgrade/12.2.4_to_12.2.5.sql";
    private static final String UPGRADE_SQL_12_2_6 = "sql/upgrade/12.2.5_to_12.2.6.sql";
    private static final String UPGRADE_SQL_12_2_7 = "sql/upgrade/12.2.6_to_12.2.7.sql";
    private static final String UPGRADE_SQL_12_2_8 = "sql/upgrade/12.2.7_to_12.2.8.sql";
    private static final String UPGRADE_SQL_12_2_9 = "sql/upgrade/12.2.8_to_12.2.9.sql";
    
    /**
     * These schema scripts exist for the steps from 12.2.4 on, and getUpgradeSQLFiles lists each
     * one just before the data script of the same step.
     */
    private static final String SCHEMA_UPGRADE_SQL_12_2_4 = "sql/upgrade/mysql_12.2.3_to_12.2.4_common.sql";
    private static final String SCHEMA_UPGRADE_SQL_12_2_5 = "sql/upgrade/mysql_12.2.4_to_12.2.5_common.sql";
    private static final String SCHEMA_UPGRADE_SQL_12_2_6 = "sql/upgrade/mysql_12.2.5_to_12.2.6_common.sql";
    private static final String SCHEMA_UPGRADE_SQL_12_2_7 = "sql/upgrade/mysql_12.2.6_to_12.2.7_common.sql";
    private static final String SCHEMA_UPGRADE_SQL_12_2_8 = "sql/upgrade/mysql_12.2.7_to_12.2.8_common.sql";
    private static final String SCHEMA_UPGRADE_SQL_12_2_9 = "sql/upgrade/mysql_12.2.8_to_12.2.9_common.sql";
    
    /**
     * This single file is listed again after each step from 12.2.5 on, so a long upgrade appends
     * its bytes once per listing.
     */
    private static final String COMPATIBILITY_UPGRADE_SQL = "sql/upgrade/mysql_compatibility_mode.sql";
    
    /**
     * These are the case labels for getUpgradeSQLFiles, matched by exact String.equals, and there
     * is no label for 12.2.9.
     */
    private static final String VER_12_2_8 = "12.2.8";
    private static final String VER_12_2_7 = "12.2.7";
    private static final String VER_12_2_6 = "12.2.6";
    private static final String VER_12_2_5 = "12.2.5";
    private static final String VER_12_2_4 = "12.2.4";
    private static final String VER_12_2_3 = "12.2.3";
    private static final String VER_12_2_2 = "12.2.2";
    private static final String VER_12_2_1 = "12.2.1";
    private static final String VER_12_2_0 = "12.2.0";
    private static final String VER_12_1_0 = "12.1.0";
    private static final String VER_12_0_1 = "12.0.1";
    private static final String VER_12_0_0 = "12.0.0";
    private static final String VER_11_2_0 = "11.2.0";
    private static final String VER_11_1_0 = "11.1.0";
    private static final String VER_11_0_1 = "11.0.1";
    private static final String VER_11_0_0 = "11.0.0";
    
    private static final String DROP_TABLES_SQL = "sql/opahub_drop_tables.sql";
    
    /**
     * This object is used only by getUpdateSchemaStream, to print progress lines.
     */
    private final HubExecCommand cmd;
    
    public MySQLScript(HubExecCommand cmd) {
        this.cmd = cmd;
    }

    /**
     * Gets the stream of create commands.
     * @param baos
     * @throws IOException 
     */
    @Override
    public void getCreateSchemaStream(final ByteArrayOutputStream baos) throws IOException {
        // The three files are joined with no separator, so the last line of one file runs straight
        // into the first line of the next unless that file ends with a line break.
        writeSQLStream(baos, CREATE_TABLES_MYSQL_SQL);  
        writeSQLStream(baos, SEED_DATA_SQL);
        writeSQLStream(baos, POST_INSTALL_SQL);
    }
    
    /**
     * Gets the stream of update commands.
     * @param baos
     * @throws IOException 
     */    
    @Override
    public void getUpdateSchemaStream(final ByteArrayOutputStream baos, final String fromVersion) throws IOException {
        // The whole list is resolved before anything is written, so an unknown version throws
        // while baos is still untouched.
        List<String> upgradeSqlFiles = getUpgradeSQLFiles(fromVersion);

        for (String file : upgradeSqlFiles) {
            cmd.printlnAndLogInfo("Reading sql file: " + file);
            writeSQLStream(baos, file);
            // This newline keeps the last line of one script from merging with the first line of
            // the next.
            baos.write('\n');
            // This line is printed whenever writeSQLStream returns normally, which includes the
            // case where the file was absent and nothing was written.
            cmd.printlnAndLogInfo(". success");
        }
    }

        /**
         * This writes only the drop script, and a missing file leaves baos unchanged.
         */
        @Override
    public void getDropSchemaStream(final ByteArrayOutputStream baos) throws IOException {
        String sqlStream = DROP_TABLES_SQL;
        writeSQLStream(baos, sqlStream);
    }
    
    @Override
    public void getDemoFeatureSetStream(ByteArrayOutputStream baos) throws IOException {
        String sqlStream = DEMO_FEATURES_SQL;
        writeSQLStream(baos, sqlStream);
    }
    
    /**
     * The file is copied in 4096-byte chunks until read returns -1 at end of file, so an empty
     * file adds nothing. try-with-resources closes the input even if a read or write throws.
     */
    private void writeSQLStream(final ByteArrayOutputStream baos, String sqlStream) throws IOException {
        File sqlFile = new File(sqlStream);
        // An absent file is skipped with no exception and no log entry, so a wrong path gives a
        // shorter script rather than a failure.
        if(sqlFile.exists()){
            try (FileInputStream is = new FileInputStream(sqlFile)) {
                byte[] schemaBytes = new byte[4096];
                int len = is.read(schemaBytes);
                while (len >= 0) {
                    baos.write(schemaBytes, 0, len);
                    len = is.read(schemaBytes);
                } 
            }
        }
    }
    
    /** 
     * utility procedure used by getUpdateSchemaStream.
     * For a given version of the database, this method returns the appropriate 
     * upgrade files.
     * 
     * @param oldVersion the version from which the upgrade must be performed
     * @throws IOException if the version definied by oldVersion is not known.
     */
    private static List<String> getUpgradeSQLFiles(String oldVersion) throws IOException {
        // Example: from "12.2.6" the switch enters at VER_12_2_6 and collects nine paths: the
        // 12.2.7 schema script, the 12.2.7 data script and the compatibility file, then the same
        // trio for 12.2.8 and for 12.2.9. From "11.0.0" it collects 27 paths. A null oldVersion
        // makes the switch throw NullPointerException before the default case is reached.
        List<String> files = new ArrayList<>();
        // cases fall through so every later upgrade step is applied in order
        switch(oldVersion) {
            case VER_11_0_0:
                files.add(UPGRADE_SQL_11_0_1);
            case VER_11_0_1:
                files.add(UPGRADE_SQL_11_1_0);
            case VER_11_1_0:
                files.add(UPGRADE_SQL_11_2_0);
            case VER_11_2_0:
                files.add(UPGRADE_SQL_12_0_0);
            case VER_12_0_0:
                files.add(UPGRADE_SQL_12_0_1);
            case VER_12_0_1:
                files.add(UPGRADE_SQL_12_1_0);
            case VER_12_1_0:
                files.add(UPGRADE_SQL_12_2_0);
            case VER_12_2_0:
                files.add(UPGRADE_SQL_12_2_1);
            case VER_12_2_1:
                files.add(UPGRADE_SQL_12_2_2);
            case VER_12_2_2:
                files.add(UPGRADE_SQL_12_2_3);
            case VER_12_2_3:
                files.add(SCHEMA_UPGRADE_SQL_12_2_4);
                files.add(UPGRADE_SQL_12_2_4);
            case VER_12_2_4:
                files.add(SCHEMA_UPGRADE_SQL_12_2_5);
                files.add(UPGRADE_SQL_12_2_5);
                files.add(COMPATIBILITY_UPGRADE_SQL);                
            case VER_12_2_5:
                files.add(SCHEMA_UPGRADE_SQL_12_2_6);
                files.add(UPGRADE_SQL_12_2_6);
                files.add(COMPATIBILITY_UPGRADE_SQL);                
            case VER_12_2_6:
                files.add(SCHEMA_UPGRADE_SQL_12_2_7);
                files.add(UPGRADE_SQL_12_2_7);
                files.add(COMPATIBILITY_UPGRADE_SQL);                
            case VER_12_2_7:
                files.add(SCHEMA_UPGRADE_SQL_12_2_8);
                files.add(UPGRADE_SQL_12_2_8);
                files.add(COMPATIBILITY_UPGRADE_SQL);
            case VER_12_2_8:
                files.add(SCHEMA_UPGRADE_SQL_12_2_9);
                files.add(UPGRADE_SQL_12_2_9);
                files.add(COMPATIBILITY_UPGRADE_SQL);                
                // Only the last case breaks. Adding a version means adding its case after this one
                // and moving this break to the end of the new case.
                break;
            default:
                // This rejects the current "12.2.9" as well as any text that differs from a label,
                // such as "12.2.8 " with a trailing space.
                throw new IOException("Unknown schema version " + oldVersion);
        }
        // The file list string is built only when debug logging is on.
        if (log.isDebugEnabled()) {
            String fileList = "";
            for (String f : files) {
                fileList += " " + f ;
            }
            log.debug("Returning " + files.size() + 
                      " files" +  fileList);
        }
        return files;
    }
    
}
