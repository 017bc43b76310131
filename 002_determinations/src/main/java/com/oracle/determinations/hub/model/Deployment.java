/*
 * Holds one deployment's identity, description, activated version and channels, versions,
 * activation history, compatibility mode and deletion date. Activation hinges on
 * activatedVersionId. When it is null, isActivated, each per-channel check and getActivationCount
 * report false or zero, whatever the channel set holds. The versions list and activation history
 * are attached through setters after construction and kept as given. Collection names start empty
 * and are exposed read-only for HubCollectionMember.
 */
package com.oracle.determinations.hub.model;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class Deployment implements HubCollectionMember {

    public static final int STATUS_NOT_DEPLOY = 0;
    public static final int STATUS_DEPLOY = 1;
    private int id;
    private String name;
    private String description;
    private Integer activatedVersionId;
    /**
     * Only the two full constructors fill this set; the name-and-versions constructor leaves it
     * null.
     */
    private EnumSet<DeploymentChannel> activatedChannels;
    private Date lastUpdated;
    private List<DeploymentVersion> versions;
    private List<DeploymentActivation> activationHistory;
    private CompatibilityType compatibilityMode;
    private Date deletedDate;

    /**
     * Defaults to an empty set so getCollectionNames works before setCollectionNames is ever
     * called.
     */
    private Set<String> collectionNames = Collections.emptySet();

    /**
     * Sets only the name and versions, leaving id at 0 and activatedVersionId null, so the result
     * reports itself as not activated.
     */
    public Deployment(String name, List<DeploymentVersion> versions) {
        this.name = name;
        setVersions(versions);
    }

    public Deployment(int id, String name, String description, Integer activatedVersionId, boolean activatedInterview, boolean activatedWebService, boolean activatedJavaScriptSessions, boolean activatedMobile, Date lastUpdated, CompatibilityType compatibilityMode, Date deletedDate) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.activatedVersionId = activatedVersionId;
        // Each true flag adds its channel. For example, activatedInterview and activatedMobile
        // true with the rest false gives {INTERVIEW, MOBILE}.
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
        this.lastUpdated = lastUpdated;
        this.compatibilityMode = compatibilityMode;
        this.deletedDate = deletedDate;
    }

    public Deployment(int id, String name, String description, Integer activatedVersionId, Set<DeploymentChannel> activatedChannels, Date lastUpdated, CompatibilityType compatibilityMode, Date deletedDate) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.activatedVersionId = activatedVersionId;
        // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, so the empty
        // case goes through noneOf. Copying also keeps later changes to the caller's set out of
        // this deployment.
        this.activatedChannels = activatedChannels.isEmpty() ? EnumSet.noneOf(DeploymentChannel.class) : EnumSet.copyOf(activatedChannels);
        this.lastUpdated = lastUpdated;
        this.compatibilityMode = compatibilityMode;
        this.deletedDate = deletedDate;
    }

    public int getIdentity() {
        return id;
    }

    public String getName() {
        return this.name;
    }

    public void setVersions(List<DeploymentVersion> versions) {
        this.versions = versions;
    }

    public List<DeploymentVersion> getVersions() {
        return this.versions;
    }

    /**
     * Scans versions in list order and returns the first with a matching id, or null when none
     * match. The versions list must have been set first.
     */
    public DeploymentVersion getVersionById(int deploymentVersionId) {
        for (DeploymentVersion version : this.versions) {
            if (version.getId() == deploymentVersionId) {
                return version;
            }
        }
        return null;
    }

    /**
     * Returns the first list element, or null when versions is null or empty.
     */
    public DeploymentVersion getLatestVersion() {
        return this.versions != null && !this.versions.isEmpty() ? this.versions.get(0) : null;
    }

    public String getDescription() {
        return this.description;
    }

    public Integer getActivatedVersionId() {
        return this.activatedVersionId;
    }

    public boolean isActivated() {
        return this.activatedVersionId != null;
    }

    /**
     * A channel counts only while some version is activated, so a channel left in the set with a
     * null activatedVersionId still yields false.
     */
    public boolean isInterviewActivated() {
        return this.activatedVersionId != null && this.activatedChannels.contains(DeploymentChannel.INTERVIEW);
    }

    public boolean isJavaScriptSessionsActivated() {
        return this.activatedVersionId != null && this.activatedChannels.contains(DeploymentChannel.JAVASCRIPT_SESSIONS);
    }

    public boolean isWebServiceActivated() {
        return this.activatedVersionId != null && this.activatedChannels.contains(DeploymentChannel.WEBSERVICE);
    }

    public boolean isMobileActivated() {
        return this.activatedVersionId != null && this.activatedChannels.contains(DeploymentChannel.MOBILE);
    }

    public EnumSet<DeploymentChannel> getActiveChannels() {
        // Returns a clone so callers cannot alter this deployment's channels.
        return this.activatedChannels.clone();
    }

    /**
     * Gives 0 with no activated version, otherwise the channel-set count from
     * getActivationCountForChannels.
     */
    public int getActivationCount() {
        int count;
        if (this.activatedVersionId == null) {
            count = 0;
        }
        else {
            count = getActivationCountForChannels(this.activatedChannels);
        }
        return count;
    }

    /**
     * MOBILE is not counted. For example, {INTERVIEW, WEBSERVICE, MOBILE} gives 3 - 1 = 2,
     * {MOBILE} gives 0, and an empty set gives 0.
     */
    public static int getActivationCountForChannels(Set<DeploymentChannel> channels) {
        return channels.size() - (channels.contains(DeploymentChannel.MOBILE) ? 1 : 0);
    }

    public CompatibilityType getCompatibilityMode() {
        return this.compatibilityMode;
    }

    public Date getLastUpdated() {
        return this.lastUpdated;
    }

    public void setActivationHistory(List<DeploymentActivation> history) {
        this.activationHistory = history;
    }

    public List<DeploymentActivation> getActivationHistory() {
        return this.activationHistory;
    }

    public Date getDeletedDate() {
        return this.deletedDate;
    }

    /**
     * A deployment counts as deleted exactly when a deletion date is present.
     */
    public boolean isDeleted() {
        return this.deletedDate != null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Deployment { ").append("id = ").append(this.id).append(", name = '").append(this.name).append("', description = '").append(this.description).append("', activatedVersionId = ").append(this.activatedVersionId).append(", activatedChannels = ").append(this.activatedChannels).append(", lastUpdated = ").append(this.lastUpdated).append(", versions = ").append(this.versions).append(", activationHistory = ").append(this.activationHistory).append(", compatibilityMode = ").append(this.compatibilityMode).append(", deletedDate = ").append(this.deletedDate).append(" }");
        return sb.toString();
    }

    public void setCollectionNames(Set<String> collectionNames) {
        // Rejects null with a NullPointerException carrying this message. The set is stored as
        // given, not copied.
        this.collectionNames = Objects.requireNonNull(collectionNames, "Collection names not set!");
    }

    @Override
    public Set<String> getCollectionNames() {
        // The view is read-only, but it reflects any later change to the set passed to
        // setCollectionNames.
        return Collections.unmodifiableSet(this.collectionNames);
    }
}
