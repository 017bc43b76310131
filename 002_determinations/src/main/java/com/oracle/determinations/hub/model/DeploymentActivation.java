/*
 * Immutable record of one activation event for a deployment version: which channels were switched
 * on, by which user and when. Channels are held as a private EnumSet and handed out only as clones
 * or per-channel booleans.
 */
package com.oracle.determinations.hub.model;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

public class DeploymentActivation {

    private final int id;
    private final int deploymentId;
    private final int deploymentVersionId;
    private final int deploymentVersion;
    private final String deploymentDescription;
    private final EnumSet<DeploymentChannel> activatedChannels;
    private final String userName;
    private final Date actionDate;

    /**
     * The boolean flags come in the order web service, interview, JavaScript sessions, mobile.
     * That differs from Deployment's constructor, so callers must match positions carefully.
     */
    public DeploymentActivation(int id, int deploymentId, int deploymentVersionId, int deploymentVersion, String deploymentDescription, String userName, Date lastUpdated, boolean activatedWebService, boolean activatedInterview, boolean activatedJavaScriptSessions, boolean activatedMobile) {
        this.id = id;
        this.deploymentId = deploymentId;
        this.deploymentVersionId = deploymentVersionId;
        this.deploymentVersion = deploymentVersion;
        this.deploymentDescription = deploymentDescription;
        this.userName = userName;
        // The lastUpdated argument is kept as the action date.
        this.actionDate = lastUpdated;

        // Each true flag adds its channel; all flags false leaves an empty set, which isActivated
        // reports as false.
        this.activatedChannels = EnumSet.noneOf(DeploymentChannel.class);
        if (activatedInterview) {
            this.activatedChannels.add(DeploymentChannel.INTERVIEW);
        }
        if (activatedWebService) {
            this.activatedChannels.add(DeploymentChannel.WEBSERVICE);
        }
        if (activatedMobile) {
            this.activatedChannels.add(DeploymentChannel.MOBILE);
        }
        if (activatedJavaScriptSessions) {
            this.activatedChannels.add(DeploymentChannel.JAVASCRIPT_SESSIONS);
        }
    }

    public DeploymentActivation(int id, int deploymentId, int deploymentVersionId, int deploymentVersion, String deploymentDescription, String userName, Date lastUpdated, Set<DeploymentChannel> activatedChannels) {
        this.id = id;
        this.deploymentId = deploymentId;
        this.deploymentVersionId = deploymentVersionId;
        this.deploymentVersion = deploymentVersion;
        this.deploymentDescription = deploymentDescription;
        this.userName = userName;
        this.actionDate = lastUpdated;
        // Empty input goes through noneOf because EnumSet.copyOf rejects an empty non-EnumSet
        // collection. The copy also detaches the caller's set.
        this.activatedChannels = activatedChannels.isEmpty() ? EnumSet.noneOf(DeploymentChannel.class) : EnumSet.copyOf(activatedChannels);
    }

    public boolean isActivatedWebService() {
        return this.activatedChannels.contains(DeploymentChannel.WEBSERVICE);
    }

    public boolean isActivatedInterview() {
        return this.activatedChannels.contains(DeploymentChannel.INTERVIEW);
    }

    public boolean isActivatedJavaScriptSessions() {
        return this.activatedChannels.contains(DeploymentChannel.JAVASCRIPT_SESSIONS);
    }

    public boolean isActivatedMobile() {
        return this.activatedChannels.contains(DeploymentChannel.MOBILE);
    }

    /**
     * An activation record counts as activated when it lists any channel at all. This differs from
     * Deployment, which keys on a non-null activated version id.
     */
    public boolean isActivated() {
        return !this.activatedChannels.isEmpty();
    }

    public EnumSet<DeploymentChannel> getActivatedChannels() {
        // Returns a clone so the record's channel set cannot be changed from outside.
        return this.activatedChannels.clone();
    }

    public Date getActionDate() {
        return this.actionDate;
    }

    public int getDeploymentId() {
        return deploymentId;
    }

    public int getId() {
        return id;
    }

    public int getDeploymentVersionId() {
        return deploymentVersionId;
    }

    public int getDeploymentVersion() {
        return deploymentVersion;
    }

    public String getDeploymentDescription() {
        return deploymentDescription;
    }

    public String getUserName() {
        return userName;
    }
}
