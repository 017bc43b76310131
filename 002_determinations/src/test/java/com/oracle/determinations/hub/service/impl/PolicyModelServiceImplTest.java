/*
 * Checks which rulebases the policy model service hands to each runtime. Two projects are
 * deployed, one activated for interviews and one for web services. A PolicyModelServiceImpl built
 * directly on a database strategy is then queried by project name, by runtime and by version
 * number.
 */
package com.oracle.determinations.hub.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.PolicyModelService;
import com.oracle.determinations.hub.testsupport.HubServiceTestBase;

import java.util.EnumSet;
import java.util.List;

import org.junit.Test;

public class PolicyModelServiceImplTest extends HubServiceTestBase {

    @Test
    public void runtimesAreServedTheRulebasesActivatedForThem() throws Exception {
        PermissionContext deployer = userContext("pm_admin", "Project Author", "Project Admin");
        DeploymentService deployments = locator.getDeploymentService();
        deployments.createDeploymentVersion("Interviews", "Interviews", null, null, projectArchive("Interviews"), "12.2.9", null, deployer);
        deployments.createDeploymentVersion("Services", "Services", null, null, projectArchive("Services"), "12.2.9", null, deployer);
        deployments.activateDeployment(deployments.getDeploymentSummary("Interviews", deployer).getIdentity(),
                EnumSet.of(DeploymentChannel.INTERVIEW), deployer);
        deployments.activateDeployment(deployments.getDeploymentSummary("Services", deployer).getIdentity(),
                EnumSet.of(DeploymentChannel.WEBSERVICE), deployer);

        // An instance built this way, outside the locator, reports caching as off.
        PolicyModelService policyModels = new PolicyModelServiceImpl(db.createStrategy());
        assertFalse(policyModels.isCachingEnabled());
        // The boolean decides whether rulebase content is loaded: true gives data, while false
        // returns the entry without it.
        RulebaseData interview = policyModels.getDeployedInterviewByProjectName("Interviews", PolicyModelService.RUNTIME_INTERVIEW, true);
        assertTrue(interview.hasData());
        assertFalse(policyModels.getDeployedInterviewByProjectName("Interviews", PolicyModelService.RUNTIME_INTERVIEW, false).hasData());
        // Interviews is active only on the interview channel, so the web service runtime gets null
        // for it.
        assertNull(policyModels.getDeployedInterviewByProjectName("Interviews", PolicyModelService.RUNTIME_WEB_SERVICE, true));

        // The web service runtime sees only Services, while RUNTIME_ANY sees both activated
        // deployments.
        List<RulebaseData> services = policyModels.getAllDeployed(PolicyModelService.RUNTIME_WEB_SERVICE, false);
        assertEquals(1, services.size());
        assertEquals("Services", services.get(0).getName());
        assertEquals(2, policyModels.getAllDeployed(PolicyModelService.RUNTIME_ANY, false).size());

        // The activated version number is reported per runtime: 1 where the project is active, and
        // null for a runtime it was not activated on.
        assertEquals(Integer.valueOf(1), policyModels.getDeployedVersion("Services", PolicyModelService.RUNTIME_WEB_SERVICE));
        assertNull(policyModels.getDeployedVersion("Services", PolicyModelService.RUNTIME_INTERVIEW));
        // A lookup with explicit version 1 and RUNTIME_ANY finds Services, and no compatibility
        // deployments exist.
        assertNotNull(policyModels.getDeployableInterviewByProjectNameVersion("Services", 1, PolicyModelService.RUNTIME_ANY, true));
        assertEquals(0, policyModels.getCompatibilityDeployments().size());
    }
}
