/*
 * Declares read access to stored snapshot bytes, fetched by project and version, by deployment
 * name and version, or by snapshot id; one project lookup returns Base64 text instead of bytes.
 */
package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;

public interface SnapshotDAO
{
    public String getProjectVersionAsBase64(
        final int projectId,
        final int versionId)
    throws HubStorageException;

    public byte[] getProjectVersionAsByteArray(
        final int projectId,
        final int versionId)
    throws HubStorageException;

    public byte[] getDeploymentVersion(
        final String deploymentName,
        final int versionId)
    throws HubStorageException;

    public byte[] getBySnapshotId(
        final int snapshotId)
    throws HubStorageException;
}
