/*
 * Processes a session start. It looks up the rulebase name as a deployment with internal system
 * permissions, creates a statistics row for that deployment and stores the new id on the plugin.
 * Render and submit events of the same session write only when that id is present, so this event
 * must be processed before them.
 */
package com.oracle.determinations.hub.runtime.instrumentation.event;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ServiceLocator;

import org.apache.log4j.Logger;

/**
 * A new session (an interview, a web service request or a batch of cases) started: records a new
 * session statistics row for the version of the rulebase's deployment that answered and hands its id to the plugin, so the
 * session's later screen events add to it.
 */
public class HubStartNewSessionStatisticsEvent extends HubSessionStatisticsEvent {

    private static final Logger LOGGER = Logger.getLogger(HubStartNewSessionStatisticsEvent.class);

    @Override
    public void process() throws HubServiceException {
        final Deployment deployment;
        try {
            deployment = ServiceLocator.getInstance().getDeploymentService().findDeploymentSummary(getRulebaseName(),
                    PermissionContext.getInternalSystemPermissionContext());
        } catch (HubRuntimeException | HubPermissionException e) {
            // Lookup failures are rethrown as HubServiceException, so callers of process() deal
            // with a single checked type.
            throw new HubServiceException("Could not find deployment '" + getRulebaseName() + "'", e);
        }
        if (deployment == null) {
            // a rulebase that is not a hub deployment has no statistics
            LOGGER.debug("No deployment named '" + getRulebaseName() + "'; session not recorded");
            // The plugin's session id is left as it was, and no row is created for this session.
            return;
        }
        // The rulebase version may be null when it is not known; the two literal nulls are
        // arguments this event has no value for.
        final long sessionId = getStatisticsService()._initialiseSessionStatistics(null, deployment.getIdentity(),
                getRulebaseVersion(), getProductType(), null, getFunctionType(), getEventDate());
        getPlugin().setSessionId(sessionId);
    }
}
