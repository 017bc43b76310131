/*
 * Runs the admin tool's commands in process against one hub database, created in BeforeClass and
 * dropped in AfterClass. All tests share that database, so each one asserts only on the rows and
 * properties it changes itself. Results are checked through the printed text, the command's
 * success flag and its error message, and direct SQL queries through hub.query.
 */
package com.oracle.determinations.hub.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oracle.determinations.hub.exec.customer.ListConfigPropertiesCustomerCommand;
import com.oracle.determinations.hub.exec.customer.SetConfigPropertiesCustomerCommand;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The commands of the admin tool HubExecAdminCmdLine (upload and download of deployments aside),
 * run as its main joins them, with the shipped opahub_exec.properties, on MariaDB. Its
 * kick_memcached is the cloud tool's command, tested with it.
 */
public class HubExecAdminCmdLineTest {

    /**
     * The "adm" name keeps this class's database apart from the databases of the other test
     * classes.
     */
    private static final HubExecTestDeployment hub = new HubExecTestDeployment("adm");
    private static Properties props;

    @BeforeClass
    public static void install() throws Exception {
        props = HubExecTestDeployment.properties();
        // -createdb makes the database itself before the schema is installed.
        HubExecTestDeployment.exec(new InstallDatabaseCommand(props, hub.args("install_database", "-createdb")));
    }

    @AfterClass
    public static void drop() throws Exception {
        hub.close();
    }

    @Test
    public void resetPasswordPrintsPlainTextAndStoresTheNewPassword() throws Exception {
        ResetPasswordCmd reset = new ResetPasswordCmd(props, hub.args("reset_password", "-resetpass=Admin98765", "-force-change-password"));
        // Plain text output is asked for, so the confirmation line can be found with contains.
        reset.setJsonOutput(false);
        String printed = HubExecTestDeployment.exec(reset);
        assertTrue(printed, printed.contains("User admin password reset"));
        // After the reset, exactly one row is in AUTHENTICATION_PWD.
        assertEquals(1L, ((Number) hub.query("SELECT COUNT(*) FROM AUTHENTICATION_PWD")).longValue());
        // -force-change-password sets change_password to 1 for the admin user.
        assertEquals(1, ((Number) hub.query("SELECT change_password FROM AUTHENTICATION WHERE user_name='admin'")).intValue());
    }

    @Test
    public void setPropertyChangesWhatListPropertiesShowsAndNeedsAName() throws Exception {
        SetConfigPropertiesCustomerCommand set = new SetConfigPropertiesCustomerCommand(props, hub.args("set_property", "-propname=log_level", "-propval=DEBUG"));
        assertTrue(HubExecTestDeployment.exec(set).contains("Property updated: log_level value set to DEBUG"));
        String listed = HubExecTestDeployment.exec(new ListConfigPropertiesCustomerCommand(props, hub.args("list_properties")));
        // The listing quotes the value, so the match is on log_level = "DEBUG" and not on the bare
        // word.
        assertTrue(listed, listed.contains("log_level = \"DEBUG\""));

        // Without -propname the command fails instead of throwing, and its error message names the
        // missing option in quotes.
        SetConfigPropertiesCustomerCommand nameless = new SetConfigPropertiesCustomerCommand(props, hub.args("set_property", "-propval=DEBUG"));
        HubExecTestDeployment.exec(nameless);
        assertFalse(nameless.isSuccess());
        assertTrue(nameless.getErrorMessage().contains("\"propname\""));
    }

    @Test
    public void externalAuthSwitchesToExternalIdentitiesWithAnAdminAndBack() throws Exception {
        SetExternalAuthCmd on = new SetExternalAuthCmd(props, hub.args("external_auth", "-external-admin=boss"));
        HubExecTestDeployment.exec(on);
        assertTrue(on.isSuccess());
        // Turning external authentication on stores 1 in the int value of
        // externally_managed_identity and makes the named user a hub admin.
        assertEquals(1, ((Number) hub.query("SELECT config_property_int_value FROM CONFIG_PROPERTY WHERE config_property_name='externally_managed_identity'")).intValue());
        assertEquals(1, ((Number) hub.query("SELECT hub_admin FROM AUTHENTICATION WHERE user_name='boss'")).intValue());

        SetExternalAuthCmd off = new SetExternalAuthCmd(props, hub.args("external_auth", "-external-off"));
        HubExecTestDeployment.exec(off);
        assertTrue(off.isSuccess());
        // -external-off sets the property back to 0, which leaves the shared database as the other
        // tests expect it.
        assertEquals(0, ((Number) hub.query("SELECT config_property_int_value FROM CONFIG_PROPERTY WHERE config_property_name='externally_managed_identity'")).intValue());
    }
}
