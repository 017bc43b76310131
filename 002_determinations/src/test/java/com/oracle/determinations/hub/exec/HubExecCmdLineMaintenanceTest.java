/*
 * Runs the cloud tool's maintenance commands against one shared deployment whose database is
 * created once in install and closed in drop. Most tests build a command object from props and an
 * argument list made by hub.args, run it through HubExecTestDeployment.exec, check isSuccess or
 * getErrorMessage, and then read the changed rows back with hub.query. list_properties and the
 * JSON formatter are instead run through runMain, with one program's output fed to the other as
 * input. Because all tests share the one database, the tests that insert a data service remove it
 * at the end, either by command or by deleting DATA_SERVICE_COLL rows before DATA_SERVICE rows.
 */
package com.oracle.determinations.hub.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oracle.determinations.hub.exec.cloud.ClearUserEmailCommand;
import com.oracle.determinations.hub.exec.cloud.DataServiceCmd;
import com.oracle.determinations.hub.exec.cloud.InstallLoggingCommand;
import com.oracle.determinations.hub.exec.cloud.SetPublicConfigPropertiesCommand;
import com.oracle.determinations.hub.exec.cloud.UpdateGSEPasswordCmd;
import com.oracle.determinations.hub.exec.cloud.UpdateXACMLCommand;
import com.oracle.determinations.hub.storage.memcached.MemCacheKeys;
import com.oracle.determinations.util.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.MemcachedClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The maintenance commands of the cloud tool HubExecCmdLine (properties, logging, memcached,
 * users, encryption key, data service, XACML), run as its main joins them, with the shipped
 * opahub_exec.properties, on MariaDB and memcached.
 */
public class HubExecCmdLineMaintenanceTest {

    /**
     * The single deployment that every test works on; its name also appears in the memcached key
     * prefix and the XACML policy names.
     */
    private static final HubExecTestDeployment hub = new HubExecTestDeployment("climnt");
    /**
     * Loaded once in install and passed unchanged to every command.
     */
    private static Properties props;

    @BeforeClass
    public static void install() throws Exception {
        props = HubExecTestDeployment.properties();
        // Creates the deployment's database before any test runs; the tests rely on its seeded
        // rows, such as the admin user.
        HubExecTestDeployment.exec(new InstallDatabaseCommand(props, hub.args("install_database", "-createdb")));
    }

    @AfterClass
    public static void drop() throws Exception {
        hub.close();
    }

    /**
     * Returns the string column of the named CONFIG_PROPERTY row.
     */
    private Object property(String name) throws Exception {
        return hub.query("SELECT config_property_str_value FROM CONFIG_PROPERTY WHERE config_property_name=?", name);
    }

    /**
     * Reads the integer column and goes through Number, so any numeric type the driver returns
     * converts to int.
     */
    private int intProperty(String name) throws Exception {
        return ((Number) hub.query("SELECT config_property_int_value FROM CONFIG_PROPERTY WHERE config_property_name=?", name)).intValue();
    }

    /**
     * Inserts a service named crm with a user, password, site and shared secret; several tests
     * start from this row and check it afterwards.
     */
    private void insertDataService() throws Exception {
        DataServiceCmd insert = new DataServiceCmd(props, hub.args("dataservice insert", "-serviceName=crm", "-type=RightNow",
                "-url=http://127.0.0.1:9/crm", "-cxSiteName=site1", "-dsuser=u1", "-dspass=p1", "-sharedsecret=s1"));
        HubExecTestDeployment.exec(insert);
        // The error message is the assertion text, so a failed insert shows its reason.
        assertTrue(insert.getErrorMessage(), insert.isSuccess());
    }

    @Test
    public void setPropertiesChangesPublicPropertiesThatListPropertiesPipesToTheFormatter() throws Exception {
        // Two properties in the JSON give "updated: 2"; the same values are read back through
        // list_properties below.
        SetPublicConfigPropertiesCommand set = new SetPublicConfigPropertiesCommand(props, hub.args("set_properties",
                "-jsonprops={\"log_level\":\"INFO\",\"deployment_max_size_mb\":32}"));
        assertTrue(HubExecTestDeployment.exec(set).contains("Number of properties updated: 2"));

        // list_properties ... | JSONReponseFormatter listpropertiesresponse 0, each as its own program
        HubExecTestDeployment.Run listed = HubExecTestDeployment.runMain(HubExecTestDeployment.MODULE, false, "",
                HubExecCmdLine.class.getName(), hub.args("list_properties"));
        assertEquals(listed.output, 0, listed.exit);
        // The listing's printed output is the formatter's input, and the formatter is given the
        // response name and 0 as arguments.
        HubExecTestDeployment.Run formatted = HubExecTestDeployment.runMain(HubExecTestDeployment.MODULE, false, listed.output,
                JSONReponseFormatter.class.getName(), "listpropertiesresponse", "0");
        JSONObject response = new JSONObject(formatted.output).getJSONObject("listpropertiesresponse");
        assertEquals(formatted.output, "Success", response.getString("status"));
        JSONObject properties = response.getJSONObject("properties");
        assertEquals("INFO", properties.getJSONObject("log_level").getString("value"));
        // The size was given as the JSON number 32 and comes back as an int.
        assertEquals(32, properties.getJSONObject("deployment_max_size_mb").getInt("value"));
        assertFalse("private properties are not listed", properties.has("memcached_serverList"));
    }

    @Test
    public void installLoggingStoresTheLoggingConfigurationAndNeedsABillingId() throws Exception {
        // No record-count switch is given, so the 10000 records per file asserted below is the
        // command's own value, and the output folder comes from logging.output.dir in props.
        InstallLoggingCommand install = new InstallLoggingCommand(props, hub.args("install_logging", "-billingid=b1", "-instanceid=i1", "-trackinghost=127.0.0.1"));
        HubExecTestDeployment.exec(install);
        assertTrue(install.getErrorMessage(), install.isSuccess());
        assertEquals("b1", property("log_billingId"));
        assertEquals(props.getProperty("logging.output.dir"), property("log_outputDirectory"));
        assertEquals(10000, intProperty("log_outputRecordPerFile"));

        // The same command without -billingid must fail with this exact message.
        InstallLoggingCommand missing = new InstallLoggingCommand(props, hub.args("install_logging", "-instanceid=i1", "-trackinghost=127.0.0.1"));
        HubExecTestDeployment.exec(missing);
        assertFalse(missing.isSuccess());
        assertEquals("The 'billingid' parameter must be provided", missing.getErrorMessage());
    }

    @Test
    public void updateMemcachedPointsTheHubAtMemcachedAndKickMemcachedSignalsIt() throws Exception {
        UpdateMemcachedCommand update = new UpdateMemcachedCommand(props, hub.args("update_memcached", "-memcached.serverList=" + HubExecTestDeployment.MEMCACHED));
        HubExecTestDeployment.exec(update);
        assertTrue(update.getErrorMessage(), update.isSuccess());
        // The key prefix repeats the deployment name: for a name x, the prefix is "opahub:x:x:".
        String prefix = "opahub:" + hub.name + ":" + hub.name + ":";
        assertEquals(prefix, property("memcached_keyPrefix"));
        assertEquals(1, intProperty("memcached_enabled"));

        // kick_memcached writes the signal keys under that prefix, so it must run after
        // update_memcached has stored the server list.
        KickMemcachedCommand kick = new KickMemcachedCommand(props, hub.args("kick_memcached"));
        HubExecTestDeployment.exec(kick);
        assertTrue(kick.isSuccess());
        // The client connects to the same server list; each signal key must now hold a Long.
        MemcachedClient client = new MemcachedClient(AddrUtil.getAddresses(HubExecTestDeployment.MEMCACHED));
        try {
            for (String key : MemCacheKeys.getSignalKeys(prefix)) {
                assertTrue(key, client.get(key) instanceof Long);
            }
        } finally {
            // shutdown in finally stops the client even when an assertion fails.
            client.shutdown();
        }
    }

    @Test
    public void resetPasswordUsesAPasswordSetAfterConstruction() throws Exception {
        // No -resetpass is given at construction; the password set afterwards with setArgument
        // must be the one the command uses and prints.
        ResetPasswordCmd reset = new ResetPasswordCmd(props, hub.args("reset_password"));
        reset.setArgument("resetpass", "Admin55555");
        assertTrue(HubExecTestDeployment.exec(reset).contains("\"password\" : \"Admin55555\""));
    }

    @Test
    public void resetPasswordClearUserEmailAndResetGsePasswordChangeTheUsers() throws Exception {
        // Sets an email and three invalid logins on every user first, so the reset and clear
        // commands below have something to change.
        hub.query("UPDATE AUTHENTICATION SET email='admin@example.com', invalid_logins=3");
        Object before = hub.query("SELECT COUNT(*) FROM AUTHENTICATION_PWD");

        ResetPasswordCmd reset = new ResetPasswordCmd(props, hub.args("reset_password", "-resetpass=NewPass123"));
        assertTrue(HubExecTestDeployment.exec(reset).contains("\"password\" : \"NewPass123\""));
        // A password reset changes the number of rows in AUTHENTICATION_PWD.
        assertNotEquals(before, hub.query("SELECT COUNT(*) FROM AUTHENTICATION_PWD"));
        // The reset also sets the admin's failed-login counter back to 0.
        assertEquals(0, ((Number) hub.query("SELECT invalid_logins FROM AUTHENTICATION WHERE user_name='admin'")).intValue());

        ClearUserEmailCommand clear = new ClearUserEmailCommand(props, hub.args("clear_user_email"));
        HubExecTestDeployment.exec(clear);
        assertTrue(clear.isSuccess());
        assertNull(hub.query("SELECT email FROM AUTHENTICATION WHERE user_name='admin'"));

        UpdateGSEPasswordCmd gse = new UpdateGSEPasswordCmd(props, hub.args("reset_gse_password", "-gsepass=Support123"));
        HubExecTestDeployment.exec(gse);
        assertTrue(gse.isSuccess());
        Object stored = property("gse_auth");
        // gse_auth must be stored, and stored in a form other than the plain password.
        assertTrue(stored != null && !"Support123".equals(stored));
    }

    @Test
    public void encodingKeyCommandsReencodeAndWipeTheDataServiceSecrets() throws Exception {
        insertDataService();
        // The password encoded before any key is set, kept to show that the key update re-encodes
        // it.
        Object defaultEncoded = hub.query("SELECT service_pass FROM DATA_SERVICE");

        UpdateEncodingKeyCommand update = new UpdateEncodingKeyCommand(props, hub.args("update_encodingkey", "-key=firstkey123"));
        HubExecTestDeployment.exec(update);
        assertTrue(update.getErrorMessage(), update.isSuccess());
        // After update_encodingkey, the stored password differs from its first encoding.
        assertNotEquals(defaultEncoded, hub.query("SELECT service_pass FROM DATA_SERVICE"));

        // exec is called directly here; success with firstkey123 and failure with another key show
        // that the check decodes the stored data.
        TestEncodingKeyCommand right = new TestEncodingKeyCommand(props, hub.args("test_encodingkey", "-key=firstkey123"));
        right.exec();
        assertTrue(right.isSuccess());
        TestEncodingKeyCommand wrong = new TestEncodingKeyCommand(props, hub.args("test_encodingkey", "-key=otherkey123"));
        wrong.exec();
        assertFalse(wrong.isSuccess());
        assertEquals("Decryption key is not correct for the database", wrong.getErrorMessage());

        // reset_encoded clears the encoded secrets, leaving service_pass null.
        ResetEncodedData wipe = new ResetEncodedData(props, hub.args("reset_encoded"));
        HubExecTestDeployment.exec(wipe);
        assertTrue(wipe.isSuccess());
        assertNull(hub.query("SELECT service_pass FROM DATA_SERVICE"));
        // Rows in DATA_SERVICE_COLL are deleted before the DATA_SERVICE rows, so the next test
        // starts from empty tables.
        hub.query("DELETE FROM DATA_SERVICE_COLL");
        hub.query("DELETE FROM DATA_SERVICE");
    }

    @Test
    public void dataServiceInsertsUpdatesAndDeletesTheServiceCloudConnection() throws Exception {
        insertDataService();
        assertEquals("site1", hub.query("SELECT cx_site_name FROM DATA_SERVICE WHERE service_name='crm'"));
        // An insert also adds exactly one row to DATA_SERVICE_COLL.
        assertEquals(1L, ((Number) hub.query("SELECT COUNT(*) FROM DATA_SERVICE_COLL")).longValue());

        // The update finds the service by name and changes its site from site1 to site2.
        DataServiceCmd update = new DataServiceCmd(props, hub.args("dataservice update", "-serviceName=crm", "-type=RightNow",
                "-url=http://127.0.0.1:9/crm2", "-cxSiteName=site2"));
        HubExecTestDeployment.exec(update);
        assertTrue(update.getErrorMessage(), update.isSuccess());
        assertEquals("site2", hub.query("SELECT cx_site_name FROM DATA_SERVICE WHERE service_name='crm'"));

        // The delete is by type; with -actual-delete-dataservice the row is removed, so the count
        // drops to 0.
        DataServiceCmd delete = new DataServiceCmd(props, hub.args("dataservice delete", "-type=RightNow", "-actual-delete-dataservice"));
        HubExecTestDeployment.exec(delete);
        assertTrue(delete.isSuccess());
        assertEquals(0L, ((Number) hub.query("SELECT COUNT(*) FROM DATA_SERVICE")).longValue());
    }

    @Test
    public void dataServiceUpdateOfTheUrlAloneKeepsTheStoredSettingsAndAMistypedCommandFails() throws Exception {
        insertDataService();
        // Only the url is given, and the stored user u1 and site site1 must stay unchanged.
        DataServiceCmd update = new DataServiceCmd(props, hub.args("dataservice update", "-type=RightNow", "-url=http://127.0.0.1:9/crm2"));
        HubExecTestDeployment.exec(update);
        assertTrue(update.getErrorMessage(), update.isSuccess());
        assertEquals("http://127.0.0.1:9/crm2", hub.query("SELECT url FROM DATA_SERVICE WHERE service_name='crm'"));
        assertEquals("u1", hub.query("SELECT service_user FROM DATA_SERVICE WHERE service_name='crm'"));
        assertEquals("site1", hub.query("SELECT cx_site_name FROM DATA_SERVICE WHERE service_name='crm'"));

        // updte is not one of insert, update or delete, so the command fails and names the three
        // words it accepts.
        DataServiceCmd mistyped = new DataServiceCmd(props, hub.args("dataservice updte", "-type=RightNow", "-url=http://127.0.0.1:9/crm3"));
        HubExecTestDeployment.exec(mistyped);
        assertFalse(mistyped.isSuccess());
        assertTrue(mistyped.getErrorMessage(), mistyped.getErrorMessage().contains("Expected insert, update or delete as second argument"));
        hub.query("DELETE FROM DATA_SERVICE_COLL");
        hub.query("DELETE FROM DATA_SERVICE");
    }

    @Test
    public void dataServiceInsertOfAnotherTypeLeavesTheDeletedServiceCloudConnectionAlone() throws Exception {
        insertDataService();
        // This delete has no -actual-delete-dataservice, so the crm row stays in the table.
        HubExecTestDeployment.exec(new DataServiceCmd(props, hub.args("dataservice delete", "-type=RightNow")));

        DataServiceCmd insert = new DataServiceCmd(props, hub.args("dataservice insert", "-serviceName=ws1", "-type=WebService",
                "-url=http://127.0.0.1:9/ws", "-cxSiteName=site1"));
        HubExecTestDeployment.exec(insert);
        assertTrue(insert.getErrorMessage(), insert.isSuccess());
        assertEquals("WebService", hub.query("SELECT service_type FROM DATA_SERVICE WHERE service_name='ws1'"));
        // After a service of another type is inserted, the crm row still has status 1.
        assertEquals(1, ((Number) hub.query("SELECT status FROM DATA_SERVICE WHERE service_name='crm'")).intValue());
        hub.query("DELETE FROM DATA_SERVICE_COLL");
        hub.query("DELETE FROM DATA_SERVICE");
    }

    @Test
    public void updateXacmlWritesThePoliciesOfTheDeploymentsSite() throws Exception {
        insertDataService();
        // A fresh temporary folder under target keeps each run's policy files apart.
        File out = Files.createTempDirectory(new File("target").toPath(), "xacml").toFile();
        UpdateXACMLCommand xacml = new UpdateXACMLCommand(props, hub.args("update_xacml", "-out=" + out, "-xacmlTemplates=xacml"));
        HubExecTestDeployment.exec(xacml);
        assertTrue(xacml.getErrorMessage(), xacml.isSuccess());

        // The owda policy file carries the context path /<name>/owda, a policy id built from the
        // deployment name, and the site site1 taken from the inserted service.
        String current = new String(Files.readAllBytes(new File(out, "xacml-owda.dat").toPath()), StandardCharsets.UTF_8);
        assertTrue(current, current.contains("contextPath=/" + hub.name + "/owda"));
        assertTrue(current.contains("PolicyId=\"urn:opahub:" + hub.name + "-opa:" + hub.name + "@Uowda\""));
        assertTrue(current.contains(">site1<"));
        assertTrue(new File(out, "xacml-owdb.dat").isFile());
        // The role file maps the application <name>-opa to the opa-user role.
        String role = new String(Files.readAllBytes(new File(out, "xacml_role-" + hub.name + ".dat").toPath()), StandardCharsets.UTF_8);
        assertTrue(role.contains("application=" + hub.name + "-opa, role=opa-user"));
        hub.query("DELETE FROM DATA_SERVICE_COLL");
        hub.query("DELETE FROM DATA_SERVICE");
    }
}
