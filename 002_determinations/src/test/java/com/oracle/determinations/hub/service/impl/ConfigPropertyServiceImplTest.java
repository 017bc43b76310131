/*
 * Exercises the configuration service from the locator, checking that password policy updates are
 * stored and validated and that runtime settings round-trip. It also checks that logging
 * configuration appears once its properties exist. Each method writes through the service or the
 * configuration DAO and then reads back through the service, so the assertions check stored state
 * rather than the object that was passed in.
 */
package com.oracle.determinations.hub.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.model.LogConfiguration;
import com.oracle.determinations.hub.model.PasswordPolicy;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.testsupport.HubServiceTestBase;

import org.junit.Test;

public class ConfigPropertyServiceImplTest extends HubServiceTestBase {

    @Test
    public void passwordPolicyIsStoredAndKeptInRange() throws Exception {
        ConfigPropertyService config = locator.getConfigPropertyService();
        // Before any update, the policy reports a minimum password length of 8.
        assertEquals(8, config._getPasswordPolicy().getMinPasswordLength());

        // The constructor is positional: the reads below show the first argument becoming invalid
        // logins (3), the fifth the minimum length (12) and the last the previous-password repeat
        // count (4).
        config.updatePasswordPolicies(new PasswordPolicy(3, 90, 5, 7, 12, 2, 3, 1, 1, 1, 2, 4), SYSTEM);
        PasswordPolicy stored = config.getPasswordPolicy(SYSTEM);
        assertEquals(3, stored.getInvalidLogins());
        assertEquals(12, stored.getMinPasswordLength());
        assertEquals(4, stored.getPreviousPasswordsNoRepeat());

        try {
            // This is the same policy with the fifth argument lowered from 12 to 2, and the update
            // must throw InputValidationException. The read after the catch still gives 12, so a
            // rejected update stores nothing.
            config.updatePasswordPolicies(new PasswordPolicy(3, 90, 5, 7, 2, 2, 3, 1, 1, 1, 2, 4), SYSTEM);
            fail("a minimum length below the policy minimum");
        } catch (InputValidationException expected) {
        }
        assertEquals(12, config._getPasswordPolicy().getMinPasswordLength());
    }

    @Test
    public void runtimeSettingsAndLoggingConfiguration() throws Exception {
        ConfigPropertyService config = locator.getConfigPropertyService();
        assertEquals(ConfigPropertyService.WEB_SERVICE_API_RESTRICTED, config.getWebServiceAPIStatus());
        config.updateWebServiceAPIStatus(ConfigPropertyService.WEB_SERVICE_API_ALLOW_ANONYMOUS, SYSTEM);
        assertEquals(ConfigPropertyService.WEB_SERVICE_API_ALLOW_ANONYMOUS, config.getWebServiceAPIStatus());

        assertFalse(config._isDeploymentModelTest());
        config.setDeploymentModel(SYSTEM, ConfigPropertyService.DEPLOYMENT_TEST);
        assertTrue(config._isDeploymentModelTest());

        // Surrounding spaces are trimmed before the whitelist is stored.
        config.updateInterviewCorsWhitelist(" https://a.example ", SYSTEM);
        assertEquals("https://a.example", config.getInterviewCorsWhitelist());
        assertEquals("v1_3", config.getOSvC_ConnectApiVersionString());

        // No logging configuration exists until log_enabled and log_outputDirectory are inserted
        // through the DAO below; after that, the service builds one from them.
        assertFalse(config._hasLoggingConfiguration());
        db.runScript("sql/demo_feature_set.sql");
        assertTrue(config._getHubFeatureSet().isEnabledJavaScriptSessions());
        db.createStrategy().getConfigPropertyDAO().insertIntProperty("log_enabled", 1, true);
        db.createStrategy().getConfigPropertyDAO().insertStringProperty("log_outputDirectory", "/tmp/acs", true);
        LogConfiguration logging = config._getLoggingConfiguration();
        assertTrue(config._hasLoggingConfiguration());
        assertEquals(Boolean.TRUE, logging.isEnabled());
        assertEquals("/tmp/acs", logging.getOutputDirectory());
    }
}
