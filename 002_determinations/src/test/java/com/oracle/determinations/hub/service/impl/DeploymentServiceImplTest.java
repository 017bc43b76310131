/*
 * Drives the deployment service from upload through activation and deactivation, and checks the
 * configured cap on active deployments. Versions are created from project archives and looked up
 * by project name. They are activated by the deployment identity for a set of channels, then read
 * back through summaries, activation history and version lists. The acting user holds both Project
 * Author and Project Admin.
 */
package com.oracle.determinations.hub.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oracle.determinations.hub.exception.MaximumActivactionsExceededException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.PaginationInfo;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.testsupport.HubServiceTestBase;

import java.util.EnumSet;

import org.junit.Test;

public class DeploymentServiceImplTest extends HubServiceTestBase {

    @Test
    public void uploadActivateAndDeactivateADeployment() throws Exception {
        PermissionContext deployer = userContext("dep_admin", "Project Author", "Project Admin");
        DeploymentService deployments = locator.getDeploymentService();
        byte[] archive = projectArchive("Benefits");
        // The first upload of a project becomes version 1 and is activatable because the archive
        // holds a rulebase. Its stored snapshot comes back byte for byte.
        DeploymentVersion version = deployments.createDeploymentVersion("Benefits", "Benefits", "first", null,
                archive, "12.2.9", null, deployer);
        assertEquals(1, version.getDeploymentVersion());
        assertTrue(version.isActivatable());
        assertArrayEquals(archive, deployments.getDeploymentSnapshot("Benefits", 1, deployer));

        // An archive holding only a text file still creates a version, but one that cannot be
        // activated.
        DeploymentVersion noRulebase = deployments.createDeploymentVersion("Benefits", "Benefits", "docs only", null,
                zip("readme.txt", "no rulebase"), "12.2.9", null, deployer);
        assertFalse(noRulebase.isActivatable());

        // The summary is fetched again after activation so the assertions read the stored state
        // rather than the object from before the call.
        Deployment deployment = deployments.getDeploymentSummary("Benefits", deployer);
        deployments.activateDeployment(deployment.getIdentity(), EnumSet.of(DeploymentChannel.INTERVIEW), deployer);
        deployment = deployments.getDeploymentSummary("Benefits", deployer);
        // Activation chose the first, activatable version rather than the later docs-only one; the
        // value compared is the version's database id, not its number.
        assertEquals(Integer.valueOf(version.getId()), deployment.getActivatedVersionId());
        assertTrue(deployment.isInterviewActivated());
        RulebaseData rulebase = deployments.getActivatedRulebase("Benefits", deployer);
        assertTrue(rulebase.hasData());
        // getActivatedDeploymentVersions maps each project name to its activated version number,
        // here 1 for Benefits.
        assertEquals(Integer.valueOf(1), deployments.getActivatedDeploymentVersions(
                deployments.getAllDeploymentSummaries(deployer), deployer).get("Benefits"));

        deployments.deactivateDeployment(deployment.getIdentity(), deployer);
        // Deactivation sets the activated version id back to null.
        assertNull(deployments.getDeploymentSummary("Benefits", deployer).getActivatedVersionId());
        // With a page size of 1, the activation history returns one entry. The versions list holds
        // both uploads, the docs-only one included.
        PaginationInfo page = new PaginationInfo();
        page.setPageSize(1);
        assertEquals(1, deployments.getDeploymentWithActivationHistory("Benefits", page, deployer).getActivationHistory().size());
        assertEquals(2, deployments.getDeploymentWithVersions("Benefits", deployer).getVersions().size());
    }

    @Test
    public void activationsAreLimitedByTheConfiguredMaximum() throws Exception {
        PermissionContext deployer = userContext("dep_max", "Project Author", "Project Admin");
        DeploymentService deployments = locator.getDeploymentService();
        deployments.createDeploymentVersion("One", "One", null, null, projectArchive("One"), "12.2.9", null, deployer);
        deployments.createDeploymentVersion("Two", "Two", null, null, projectArchive("Two"), "12.2.9", null, deployer);
        // The cap of 1 is written straight through the configuration DAO after both versions
        // exist. Activating One takes the single slot, so activating Two throws
        // MaximumActivactionsExceededException.
        db.createStrategy().getConfigPropertyDAO().insertIntProperty("max_active_deployments", 1, true);
        try {
            deployments.activateDeployment(deployments.getDeploymentSummary("One", deployer).getIdentity(),
                    EnumSet.of(DeploymentChannel.WEBSERVICE), deployer);
            try {
                deployments.activateDeployment(deployments.getDeploymentSummary("Two", deployer).getIdentity(),
                        EnumSet.of(DeploymentChannel.WEBSERVICE), deployer);
                fail("second activation over the maximum of 1");
            } catch (MaximumActivactionsExceededException expected) {
            }
        } finally {
            // This runs even when an assertion fails, setting the cap back to 0 so the limit of 1
            // does not outlast this method.
            db.createStrategy().getConfigPropertyDAO().insertIntProperty("max_active_deployments", 0, true);
        }
    }
}
