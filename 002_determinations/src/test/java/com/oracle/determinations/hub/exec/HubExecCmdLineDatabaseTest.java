/*
 * Runs the cloud tool's database commands in this JVM against a MariaDB server, each deployment
 * under its own random name, and checks their effect by querying the tables directly. One shared
 * deployment is installed once before all tests and dropped after them. Tests that need a clean or
 * missing database make their own deployment and close it in try-with-resources. The upgrade test
 * changes the shared deployment, and the upgrade then returns the schema version and role rows to
 * what install left, so the other tests see the same state in whatever order JUnit runs them.
 */
package com.oracle.determinations.hub.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.cloud.InstallFullCmd;
import com.oracle.determinations.hub.exec.cloud.UninstallDatabaseCommandCloud;
import com.oracle.determinations.hub.exec.customer.UninstallDatabaseCommand;

import java.io.File;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The database commands of the cloud tool HubExecCmdLine, run as its main joins them, with the
 * shipped opahub_exec.properties and sql/ scripts, on MariaDB.
 */
public class HubExecCmdLineDatabaseTest {

    /**
     * Shared by every test; its name gets a random suffix, so parallel or repeated runs never meet
     * an old schema, and the database it names only exists after install() has run.
     */
    private static final HubExecTestDeployment hub = new HubExecTestDeployment("clidb");
    private static Properties props;
    private static String installOutput;

    @BeforeClass
    public static void install() throws Exception {
        props = HubExecTestDeployment.properties();
        // -doresetpassword makes install generate the admin password and print it, so the printed
        // text is kept for the first test to inspect instead of re-running install.
        installOutput = HubExecTestDeployment.exec(new InstallDatabaseCommand(props, hub.args("install_database", "-createdb", "-doresetpassword")));
    }

    @AfterClass
    public static void drop() throws Exception {
        // Drops the shared deployment's database whether or not the tests passed.
        hub.close();
    }

    @Test
    public void installDatabaseCreatesSeedsAndSetsAGeneratedAdminPassword() throws Exception {
        assertTrue(installOutput, installOutput.contains("Database was successfully created for " + hub.name));
        assertTrue(installOutput.contains("Admin password automatically generated"));
        // The counts and version here are what the shipped sql/ scripts seed; a new role or schema
        // version in those scripts has to be reflected here.
        assertEquals(5L, ((Number) hub.query("SELECT COUNT(*) FROM ROLE")).longValue());
        assertEquals("12.2.9", hub.query("SELECT config_property_str_value FROM CONFIG_PROPERTY WHERE config_property_name='schema_version'"));
        // A generated password must be changed at first login, which the install stores as
        // change_password=1 on the admin row.
        assertEquals(1, ((Number) hub.query("SELECT change_password FROM AUTHENTICATION WHERE user_name='admin'")).intValue());
        assertEquals(1L, ((Number) hub.query("SELECT COUNT(*) FROM AUTHENTICATION_PWD p JOIN AUTHENTICATION a"
                + " ON a.authentication_id=p.authentication_id WHERE a.user_name='admin'")).longValue());
    }

    @Test
    public void checkEmptyDatabaseRejectsAnInstalledDeploymentAndPassesANewOne() throws Exception {
        try {
            // Called without the exec helper, so nothing is printed or captured; the failure
            // arrives as an exception rather than through isSuccess().
            new CheckEmptyDatabaseCommand(props, hub.args("check_empty_database", "-nodb")).exec();
            fail("an installed deployment is not empty");
        } catch (HubRuntimeException e) {
            assertTrue(e.getMessage().contains("already exists"));
        }
        // A never-installed name, so the check finds no database and succeeds.
        CheckEmptyDatabaseCommand fresh = new CheckEmptyDatabaseCommand(props, new HubExecTestDeployment("clinew").args("check_empty_database", "-nodb"));
        fresh.exec();
        assertTrue(fresh.isSuccess());
    }

    @Test
    public void upgradeDatabaseRunsTheScriptsFromTheStoredVersionAndDropsTokens() throws Exception {
        // Rewinds the stored version and removes a role, so the upgrade must run the scripts after
        // 12.2.8 and re-create that role; the token row checks that upgrade clears SECURITY_TOKEN.
        hub.query("UPDATE CONFIG_PROPERTY SET config_property_str_value='12.2.8' WHERE config_property_name='schema_version'");
        hub.query("DELETE FROM ROLE WHERE role_name='Mobile User'");
        hub.query("INSERT INTO SECURITY_TOKEN (token_value, issue_date, verified_date, is_long_term) VALUES ('t1', NOW(), NOW(), 0)");

        UpgradeDatabaseCommand cmd = new UpgradeDatabaseCommand(props, hub.args("upgrade_database"));
        String printed = HubExecTestDeployment.exec(cmd);

        assertTrue(printed, cmd.isSuccess());
        // The command reports the version it read from CONFIG_PROPERTY before running any script.
        assertTrue(printed.contains("Current schema version is 12.2.8"));
        assertEquals("12.2.9", hub.query("SELECT config_property_str_value FROM CONFIG_PROPERTY WHERE config_property_name='schema_version'"));
        assertEquals(1L, ((Number) hub.query("SELECT COUNT(*) FROM ROLE WHERE role_name='Mobile User'")).longValue());
        assertEquals(0L, ((Number) hub.query("SELECT COUNT(*) FROM SECURITY_TOKEN")).longValue());
    }

    @Test
    public void uninstallDatabaseCloudDropsTheTablesAndUninstallDatabaseTheSchema() throws Exception {
        // A private deployment, because uninstalling the shared one would break the other tests.
        try (HubExecTestDeployment gone = new HubExecTestDeployment("clidrop")) {
            HubExecTestDeployment.exec(new InstallDatabaseCommand(props, gone.args("install_database", "-createdb")));
            assertEquals(5L, ((Number) gone.query("SELECT COUNT(*) FROM ROLE")).longValue());

            UninstallDatabaseCommandCloud cloud = new UninstallDatabaseCommandCloud(props, gone.args("uninstall_database_cloud"));
            HubExecTestDeployment.exec(cloud);
            assertTrue(cloud.getErrorMessage(), cloud.isSuccess());
            // query() returns null when SHOW TABLES matches no row, so null means the ROLE table
            // is gone while the database remains.
            assertNull(gone.query("SHOW TABLES LIKE 'ROLE'"));

            UninstallDatabaseCommand drop = new UninstallDatabaseCommand(props, gone.args("uninstall_database", "-dropdb"));
            HubExecTestDeployment.exec(drop);
            assertTrue(drop.isSuccess());
            // Checked on a server-level connection, since the deployment's own database can no
            // longer be connected to.
            assertFalse(gone.databaseExists());
        }
    }

    @Test
    public void uninstallDatabaseDropsTheUserInstallDatabaseCreatedSoItCanBeCreatedAgain() throws Exception {
        try (HubExecTestDeployment own = new HubExecTestDeployment("cliu")) {
            // These replace the default -dbuser and -dbpass from args(), so install creates a user
            // named after the deployment, and the admin arguments reuse the same server login that
            // HubExecTestDeployment falls back to.
            String u = "-dbuser=" + own.name, p = "-dbpass=Pw" + own.name;
            String au = "-dbadminuser=" + System.getProperty("hub.test.jdbc.user", "opahub");
            String ap = "-dbadminpass=" + System.getProperty("hub.test.jdbc.password", "opahub");
            // Two rounds: the second install with -createuser only succeeds if the first uninstall
            // dropped the user the first install created.
            for (int i = 0; i < 2; i++) {
                InstallDatabaseCommand install = new InstallDatabaseCommand(props, own.args("install_database", u, p, au, ap, "-createdb", "-createuser"));
                HubExecTestDeployment.exec(install);
                assertTrue(install.getErrorMessage(), install.isSuccess());
                UninstallDatabaseCommand drop = new UninstallDatabaseCommand(props, own.args("uninstall_database", u, p, au, ap, "-dropdb"));
                HubExecTestDeployment.exec(drop);
                assertTrue(drop.getErrorMessage(), drop.isSuccess());
            }
        }
    }

    @Test
    public void uninstallDatabaseFailsWhenTheSchemaCannotBeDropped() throws Exception {
        // Never installed, so there is no schema for uninstall to drop and the command must report
        // failure.
        UninstallDatabaseCommand none = new UninstallDatabaseCommand(props, new HubExecTestDeployment("clinone").args("uninstall_database"));
        HubExecTestDeployment.exec(none);
        assertFalse(none.isSuccess());
    }

    @Test
    public void installFullInstallsDatabaseLoggingMemcachedPasswordsAndBuildsTheEar() throws Exception {
        try (HubExecTestDeployment full = new HubExecTestDeployment("clifull")) {
            // The ear is written under target/exec-test/<name>, so each run gets its own folder
            // and only the expected file name is checked.
            File out = new File("target/exec-test/" + full.name);
            InstallFullCmd cmd = new InstallFullCmd(props, full.args("install_full", "-createdb", "-out=" + out, "-key=fullkey12345",
                    "-billingid=b1", "-instanceid=i1", "-trackinghost=127.0.0.1", "-memcached.serverList=" + HubExecTestDeployment.MEMCACHED,
                    "-resetpass=Admin12345", "-gsepass=Support123"));
            String printed = HubExecTestDeployment.exec(cmd);

            assertTrue(printed, cmd.isSuccess());
            assertTrue(new File(out, full.name + "-opa.ear").isFile());
            assertEquals("b1", full.query("SELECT config_property_str_value FROM CONFIG_PROPERTY WHERE config_property_name='log_billingId'"));
            assertEquals(1, ((Number) full.query("SELECT config_property_int_value FROM CONFIG_PROPERTY WHERE config_property_name='memcached_enabled'")).intValue());
            assertTrue(full.query("SELECT config_property_str_value FROM CONFIG_PROPERTY WHERE config_property_name='gse_auth'") != null);
            // The -resetpass value comes back in the printed JSON, which shows install_full ran
            // the password reset with the given password.
            assertTrue(printed.contains("\"password\" : \"Admin12345\""));
        }
    }
}
