/*
 * Mutable bean describing one version of a deployment: ids, snapshot details, creator, activatable
 * flag, mapping type, data-service link and deletion date. All fields are filled through setters;
 * setDataServiceUsed is the only one that validates, accepting just the three DATA_SERVICE_USED
 * codes. Collection names start empty and are exposed read-only for HubCollectionMember.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.VersionUtils;

import java.util.Collections;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

public class DeploymentVersion implements HubCollectionMember {

    private int id;
    private int deploymentVersion;
    private int deploymentId;
    private int snapshotId;
    private String opaVersion;
    private String description;
    private Date snapshotDate;
    private String creatorUserName;
    private boolean activatable;
    private String mappingType;
    private Integer dataServiceId;
    /**
     * Tri-state code, one of the DATA_SERVICE_USED constants below. It defaults to 0, which is
     * UNKNOWN.
     */
    private int dataServiceUsed;
    private Date deletedDate;

    /**
     * These three codes form the contiguous range 0..2 that setDataServiceUsed enforces.
     */
    public static final int DATA_SERVICE_USED_UNKNOWN = 0;
    public static final int DATA_SERVICE_USED_FALSE = 1;
    public static final int DATA_SERVICE_USED_TRUE = 2;

    /**
     * Starts as an empty set so getCollectionNames works before any setter call.
     */
    private Set<String> collectionNames = Collections.emptySet();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDeploymentVersion() {
        return deploymentVersion;
    }

    public void setDeploymentVersion(int deploymentVersion) {
        this.deploymentVersion = deploymentVersion;
    }

    public int getDeploymentId() {
        return deploymentId;
    }

    public void setDeploymentId(int deploymentId) {
        this.deploymentId = deploymentId;
    }

    public int getSnapshotId() {
        return snapshotId;
    }

    public void setSnapshotId(int snapshotId) {
        this.snapshotId = snapshotId;
    }

    public String getOpaVersion() {
        return opaVersion;
    }

    public void setOpaVersion(String opaVersion) {
        this.opaVersion = opaVersion;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getSnapshotDate() {
        return snapshotDate;
    }

    public void setSnapshotDate(Date date) {
        this.snapshotDate = date;
    }

    public void setActivatable(boolean deployable) {
        this.activatable = deployable;
    }

    public boolean isActivatable() {
        return activatable;
    }

    public boolean canUseCompatibilityMode() {
        // Passes opaVersion and the fixed threshold "12.2.9" to VersionUtils.isLowerVersion and
        // returns its answer.
        return VersionUtils.isLowerVersion(opaVersion, "12.2.9");
    }

    public String getMappingType() {
        return mappingType;
    }

    public void setMappingType(String mappingType) {
        this.mappingType = mappingType;
    }

    public String getCreatorUserName() {
        return creatorUserName;
    }

    public void setCreatorUserName(String creatorUserName) {
        this.creatorUserName = creatorUserName;
    }

    public Integer getDataServiceId() {
        return dataServiceId;
    }

    public void setDataServiceId(Integer dataServiceId) {
        this.dataServiceId = dataServiceId;
    }

    public int getDataServiceUsed() {
        return dataServiceUsed;
    }

    public void setDataServiceUsed(int dataServiceUsed) {
        // Rejects any code outside 0..2 with a bare IllegalArgumentException, leaving the stored
        // value unchanged. For example, 3 or -1 throws.
        if (dataServiceUsed < DATA_SERVICE_USED_UNKNOWN || dataServiceUsed > DATA_SERVICE_USED_TRUE) {
            throw new IllegalArgumentException();
        }
        this.dataServiceUsed = dataServiceUsed;
    }

    public Date getDeletedDate() {
        return deletedDate;
    }

    public void setDeletedDate(Date deletedDate) {
        this.deletedDate = deletedDate;
    }

    /**
     * A version counts as deleted exactly when a deletion date has been set; setDeletedDate(null)
     * undeletes it.
     */
    public boolean isDeleted() {
        return this.deletedDate != null;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("DeploymentVersion { ").append("id = ").append(this.id).append(", deploymentVersion = ").append(this.deploymentVersion).append(", deploymentId = ").append(this.deploymentId).append(", snapshotId = ").append(this.snapshotId).append(", opaVersion = '").append(this.opaVersion).append("', description = '").append(this.description).append("', snapshotDate = ").append(this.snapshotDate).append(", creatorUserName = '").append(this.creatorUserName).append("', activatable = ").append(this.activatable).append(", mappingType = '").append(this.mappingType).append("', deletedDate = ").append(this.deletedDate).append(", dataServiceId = ").append(this.dataServiceId).append(", dataServiceUsed = ").append(this.dataServiceUsed).append(" }");
        return sb.toString();
    }

    public void setCollectionNames(Set<String> collectionNames) {
        // Null is rejected with a NullPointerException. The set is stored without copying, so the
        // view from getCollectionNames tracks later changes to it.
        this.collectionNames = Objects.requireNonNull(collectionNames, "Collection names not set!");
    }

    @Override
    public Set<String> getCollectionNames() {
        // The returned view blocks modification through it, but not changes made to the underlying
        // set.
        return Collections.unmodifiableSet(this.collectionNames);
    }
}
