/*
 * Produces Oracle scripts that create, upgrade or drop the schema, or load demo features, by
 * rendering each SQL file as an Apache Velocity template into a caller-supplied
 * ByteArrayOutputStream. Each public method builds a parameter map from the command's arguments.
 * In that map, "username" is the database user followed by a dot, and "tablespace" is either
 * "TABLESPACE " plus the normalised deployment name or an empty string. createTemplatedBytes
 * renders one file with that map as UTF-8 and returns the bytes, or an empty array when the file
 * is absent. Upgrades walk the ordered chain from getUpgradeSQLFiles, which starts at 12.1.0
 * rather than at the 11.x versions.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;

public final class OracleDBScript implements DBScripts  {
    
    private static final Logger log = Logger.getLogger(OracleDBScript.class);
    
    private static final String DEMO_FEATURES_SQL = "sql/demo_feature_set_oracle.sql";
    private static final String SEED_DATA_SQL = "sql/seed_data_oracle.sql"; 
    private static final String CREATE_TABLES_ORACLE_SQL = "sql/create_tables_oracle.sql"; 
    private static final String POST_INSTALL_SQL = "sql/post_install_oracle.sql"; 
    /**
     * The Oracle chain begins with the step from 12.1.0 to 12.2.0, so there is no Oracle file for
     * any earlier step.
     */
    private static final String UPGRADE_SQL_12_2_0 = "sql/upgrade/oracle_12.1.0_to_12.2.0.sql";
    private static final String UPGRADE_SQL_12_2_1 = "sql/upgrade/oracle_12.2.0_to_12.2.1.sql";
    private static final String UPGRADE_SQL_12_2_2 = "sql/upgrade/oracle_12.2.1_to_12.2.2.sql";
    private static final String UPGRADE_SQL_12_2_3 = "sql/upgrade/oracle_12.2.2_to_12.2.3.sql";
    private static final String UPGRADE_SQL_12_2_4 = "sql/upgrade/oracle_12.2.3_to_12.2.4.sql";
    private static final String UPGRADE_SQL_12_2_5 = "sql/upgrade/oracle_12.2.4_to_12.2.5.sql";
    private static final String UPGRADE_SQL_12_2_6 = "sql/upgrade/oracle_12.2.5_to_12.2.6.sql";
    private static final String UPGRADE_SQL_12_2_7 = "sql/upgrade/oracle_12.2.6_to_12.2.7.sql";
    private static final String UPGRADE_SQL_12_2_8 = "sql/upgrade/oracle_12.2.7_to_12.2.8.sql";
    private static final String UPGRADE_SQL_12_2_9 = "sql/upgrade/oracle_12.2.8_to_12.2.9.sql";
    
    /**
     * These are the schema scripts, and each is listed ahead of the data script of the same step.
     */
    private static final String SCHEMA_UPGRADE_SQL_12_2_4 = "sql/upgrade/oracle_12.2.3_to_12.2.4_common.sql";
    private static final String SCHEMA_UPGRADE_SQL_12_2_5 = "sql/upgrade/oracle_12.2.4_to_12.2.5_common.sql";
    private static final String SCHEMA_UPGRADE_SQL_12_2_6 = "sql/upgrade/oracle_12.2.5_to_12.2.6_common.sql";
    private static final String SCHEMA_UPGRADE_SQL_12_2_7 = "sql/upgrade/oracle_12.2.6_to_12.2.7_common.sql";
    private static final String SCHEMA_UPGRADE_SQL_12_2_8 = "sql/upgrade/oracle_12.2.7_to_12.2.8_common.sql";
    private static final String SCHEMA_UPGRADE_SQL_12_2_9 = "sql/upgrade/oracle_12.2.8_to_12.2.9_common.sql";
    
    /**
     * Oracle upgrades use their own compatibility file, added after each step from 12.2.5 on.
     */
    private static final String COMPATIBILITY_UPGRADE_SQL = "sql/upgrade/oracle_compatibility_mode.sql";
    
    /**
     * These labels are matched by String.equals, and none exists for 12.2.9 or for any version
     * before 12.1.0.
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
    
    private static final String DROP_TABLES_SQL = "sql/drop_tables_oracle.sql";
    
    /**
     * createTemplatedBytes returns this array for a missing file, and its zero length means
     * writing it adds nothing to baos.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];
    
    /**
     * This object supplies the dbuser, name and dbadminuser arguments and the createdb switch, and
     * receives the progress lines.
     */
    private final HubExecCommand cmd;

    public OracleDBScript(HubExecCommand cmd) {
        this.cmd = cmd;
    }
    
    /**
     * Gets the stream of create commands
     * @param baos
     * @throws IOException 
     */
    @Override
    public void getCreateSchemaStream(final ByteArrayOutputStream baos) throws IOException {
        Map<String, Object> ctx = new HashMap<>();
        String dbUser = cmd.getArgument("dbuser");
        String deployName = cmd.getArgument("name");
        boolean isCreate = cmd.hasSwitch("createdb");
        // Normalisation runs only when a name was given. A HubRuntimeException is rethrown as an
        // IOException that keeps the message but not the cause.
        if(deployName!=null){
            try {
                deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);
            }catch(HubRuntimeException e){
                throw new IOException("Cannot normalize the deployment name - "+e.getMessage());
            }
        }        
        // The dot is appended here, so dbuser OPAHUB gives "OPAHUB.". An absent dbuser gives
        // "null." because Java string concatenation renders null that way.
        ctx.put("username",dbUser+'.');
        // For create, the tablespace clause depends on the createdb switch rather than on
        // dbadminuser. Setting the key to "" otherwise means a $tablespace reference renders as
        // nothing instead of staying as literal text.
        if(deployName!=null && isCreate)
            ctx.put("tablespace","TABLESPACE "+deployName);
        else 
            ctx.put("tablespace","");
        // All three files are rendered with the same map and appended back to back with no
        // separator.
        byte[] schemaBytes = createTemplatedBytes(CREATE_TABLES_ORACLE_SQL, ctx);
        baos.write(schemaBytes, 0, schemaBytes.length);
        schemaBytes = createTemplatedBytes(SEED_DATA_SQL, ctx);
        baos.write(schemaBytes, 0, schemaBytes.length);
        schemaBytes = createTemplatedBytes(POST_INSTALL_SQL, ctx);
        baos.write(schemaBytes, 0, schemaBytes.length);
        baos.flush();
    }
    
    /**
     * Gets the stream of update commands.
     * @param baos
     * @throws IOException 
     */    
    @Override
    public void getUpdateSchemaStream(final ByteArrayOutputStream baos, final String fromVersion) throws IOException {
        // The file list is computed before any arguments are read, so an unknown version fails
        // with IOException, or a null one with NullPointerException, before any template work.
        List<String> upgradeSqlFiles = getUpgradeSQLFiles(fromVersion);
        
        Map<String, Object> ctx = new HashMap<>();
        String dbUser = cmd.getArgument("dbuser");
        String deployName = cmd.getArgument("name");
        String adminUser = cmd.getArgument("dbadminuser");
        if(deployName!=null){
            try {
                deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);
            }catch(HubRuntimeException e){
                throw new IOException("Cannot normalize the deployment name - "+e.getMessage());
            }
        }        
        ctx.put("username",dbUser+'.');
        // Here the clause needs both a deployment name and dbadminuser, and the createdb switch is
        // not consulted.
        if(deployName!=null && adminUser!=null)
            ctx.put("tablespace","TABLESPACE "+deployName);
        else 
            ctx.put("tablespace","");
        
        // Each upgrade file is rendered with the same map, so a missing file contributes only the
        // newline written after it.
        for (String file : upgradeSqlFiles) {
            cmd.printlnAndLogInfo("Reading sql file: " + file);
            byte[] upgradeBytes = createTemplatedBytes(file, ctx);
            baos.write(upgradeBytes, 0, upgradeBytes.length);
            // This newline keeps the end of one rendered script from joining the start of the
            // next.
            baos.write('\n');
            cmd.printlnAndLogInfo(". success");
        }
        baos.flush();
    }

    @Override
    public void getDropSchemaStream(final ByteArrayOutputStream baos) throws IOException {
        Map<String, Object> ctx = new HashMap<>();
        String sqlStream = DROP_TABLES_SQL;
        String dbUser = cmd.getArgument("dbuser");
        String deployName = cmd.getArgument("name");
        String adminUser = cmd.getArgument("dbadminuser");
        if(deployName!=null){
            try {
                deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);
            }catch(HubRuntimeException e){
                throw new IOException("Cannot normalize the deployment name - "+e.getMessage());
            }
        }        
        ctx.put("username",dbUser+'.');
        // Drop uses the same tablespace rule as upgrade: a name and dbadminuser are both required.
        if(deployName!=null && adminUser!=null)
            ctx.put("tablespace","TABLESPACE "+deployName);
        else 
            ctx.put("tablespace","");
        byte[] dropBytes = createTemplatedBytes(sqlStream, ctx);
        baos.write(dropBytes, 0, dropBytes.length);
        baos.flush();
    }
    
    @Override
    public void getDemoFeatureSetStream(final ByteArrayOutputStream baos) throws IOException {
        Map<String, Object> ctx = new HashMap<>();
        String dbUser = cmd.getArgument("dbuser");
        String deployName = cmd.getArgument("name");
        String adminUser = cmd.getArgument("dbadminuser");
        if(deployName!=null){
            try {
                deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);
            }catch(HubRuntimeException e){
                throw new IOException("Cannot normalize the deployment name - "+e.getMessage());
            }
        }        
        ctx.put("username",dbUser+'.');
        // The demo script follows the same dbadminuser rule as upgrade and drop, not the createdb
        // switch used by create.
        if(deployName!=null && adminUser!=null)
            ctx.put("tablespace","TABLESPACE "+deployName);
        else 
            ctx.put("tablespace","");
        cmd.printlnAndLogInfo("Reading sql file: " + DEMO_FEATURES_SQL);
        byte[] upgradeBytes = createTemplatedBytes(DEMO_FEATURES_SQL, ctx);
        baos.write(upgradeBytes, 0, upgradeBytes.length);
        cmd.printlnAndLogInfo(". success");
        baos.flush();
    }

    //Write through velocity template engine
    private static byte[] createTemplatedBytes(String templateName, Map<String, Object> parameters) throws IOException{
        // A new engine is built for each file, so nothing carries over between templates apart
        // from the parameters passed in.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(baos, "UTF-8");
            Properties props = new Properties();
            props.put("runtime.log.logsystem.class",
                    "org.apache.velocity.runtime.log.Log4JLogChute");
            props.put("runtime.log.logsystem.log4j.logger",VelocityEngine.class.getName());
            VelocityEngine engine = new VelocityEngine(props);
            File templateFile = new File(templateName);
            // The engine has already been constructed but is never initialised when the file is
            // missing, and the caller gets zero bytes rather than an exception.
            if(!templateFile.exists()){
                return EMPTY_BYTES;
            }
            Properties vp = new Properties();
            vp.put("runtime.log.logsystem.class","org.apache.velocity.runtime.log.NullLogSystem");
            engine.init(vp);
            Context ctx = new VelocityContext();
            // Each map key becomes a template reference, so "username" is read in the file as
            // $username.
            for(Map.Entry<String,Object> paramEntry : parameters.entrySet()){
                ctx.put(paramEntry.getKey(), paramEntry.getValue());
            }
            // The file is read as UTF-8 and the output is written as UTF-8, so non-ASCII text
            // keeps the same characters in the output bytes.
            try (Reader templateReader = new InputStreamReader(new FileInputStream(templateFile), "UTF-8")) {
                engine.evaluate(ctx, osw, "", templateReader);
                // OutputStreamWriter buffers encoded characters, so without this flush toByteArray
                // could miss the tail of the rendered text.
                osw.flush();
            }
            return baos.toByteArray();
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
        // Example: from "12.1.0" the list has 21 paths. It holds four single data scripts up to
        // 12.2.3, a schema and a data script for 12.2.4, then a schema script, a data script and
        // the compatibility file for each of 12.2.5 through 12.2.9. From "12.2.8" it has only
        // three.
        List<String> files = new ArrayList<>();
        // cases fall through so every later upgrade step is applied in order
        switch(oldVersion) {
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
                // Only the last case breaks, so a new version's case belongs after this one, with
                // the break moved to its end.
                break;
            default:
                // Versions such as "11.2.0", which have a MySQL path, are rejected here.
                throw new IOException("Unknown schema version " + oldVersion);
        }
        // The joined list is built only when debug logging is on.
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
