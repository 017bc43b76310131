package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.ChangeType;
import com.oracle.determinations.hub.model.Project;
import com.oracle.determinations.hub.model.ProjectVersion;
import com.oracle.determinations.hub.model.WorkSite;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * DAO interface to provide access to the Projects module.
 */
public interface ProjectDAO {

    /**
     * Finds a project by its name.
     *
     * @param projectName The project name to find.
     * @return The project which matches the provided name, or null if
     *         no such project could be found.
     *
     * @throws HubStorageException if an error occurred accessing the database.
     */
    Project findProjectByName(String projectName) throws HubStorageException;

    /**
     * Gets all current projects.
     *
     * @return The list of all projects.
     *
     * @throws HubStorageException if an error occurred accessing the database.
     */
    List<Project> getAllProjects() throws HubStorageException;

    /**
     * Counts the number of uploaded files since the specified date.
     * 
     * @param startDate the date from which to count the uploads.
     * @return the number of uploaded files since the specified date.
     * @throws HubStorageException if an error occurred accessing the database.
     */
    int getUploadsSince(Date startDate) throws HubStorageException;
    
    /**
     * Creates a new project with the specified name with no versions.
     *
     * @param name The name of the project.
     * @param userId The user creating the project.
     * @return The created project with no versions uploaded.
     *
     * @throws HubStorageException if an error occurred accessing the database.
     */
    Project createProject(String name, String userId) 
		throws HubStorageException;

    /**
     * Deletes a project with the specified unique name.
     *
     * @param projectId The ID of the project to delete.
     * @param userId The ID of the user deleting the project.
     * @param deletionDate The date at which the deletion occurred.
     *
     * @throws HubStorageException if an error occurred accessing the database.
     */
    void deleteProject(int projectId, String userId, Date deletionDate) throws HubStorageException;

    /**
     * Gets all of the versions of the given project.
     *
     * @param projectId The ID of the project to get.
     * @return The list of versions  of the given project.
     *
     * @throws HubStorageException if an error occurred accessing the database.
     */
    List<ProjectVersion> getProjectVersions(int projectId) throws HubStorageException;

    /**
     * Creates a new project version with the specified properties and the provided set of object changes.
     *
     * @param projectId The unique ID of the project.
     * @param currentVersion The number of the current version before creating a new version.
     * @param content The new version content, as a byte array.
     * @param objectChanges The map of the object changes from the previous version to the
     *                      version specified by the above content.
     * @param comment An optional comment by the user when uploading the version.
     * @param userId
     *                  The user who uploaded the version.
     * @param projectPath
     *                  The previous path of the current project version.
     *
     * @return The newly created project version.
     *
     * @throws HubStorageException if an error occurred accessing the database.
     */
    ProjectVersion createVersion(int               projectId,
                                 int               currentVersion,
				 byte[]            content,
				 Map<String, ChangeType> objectChanges,
				 String            comment,
				 String            userId,
				 String            projectPath)
        throws HubStorageException;

    /**
     * Returns changes to the objects between the versions specified by the
     * current and latest version numbers.
     *
     * @param projectId The unique ID of the project.
     * @param currentVersion The current version of the project.
     * @param latestVersion The latest version to compare to.
     *
     * @return The map of the names of the changed objects to their changes.
     *
     * @throws HubStorageException if an error occurred accessing the database.
     */
    Map<String, ChangeType> getChangedObjects(int projectId, 
						 int currentVersion, 
						 int latestVersion) throws HubStorageException;

    /**
     * Tries to lock or unlock the object with the specified name and project ID.
     * 
     * @param projectId the ID of the project whose objects status will be changed.
     * @param objectName the name of the object whose status will be changed.
     * @param worksite the worksite that will link this object.
     * @param isLocked the new status of the object (locked or unlocked).
     * @param force to force the status update.
     * @param userId the ID of the user updating the change.
     * @return true if the operation has successfully changed the object's status, false otherwise.
     * @throws HubStorageException if an error occurred accessing the database.
     */
    public boolean trySetObjectStatus(int projectId, String objectName, WorkSite worksite, boolean isLocked, boolean force, int userId)
        throws HubStorageException;

    /**
     * Gets current transaction status of the project.
     *
     * @param projectId The ID of the project to get.
     * @return The map of object names to their authoring status for the given project.
     *
     * @throws HubStorageException if an error occurred accessing the database.
     */
    Map<String, WorkSite> getAuthoringStatus(int projectId) throws HubStorageException;

    /**
     * Gets current transaction status of the project.
     *
     * @param projectName The name of the project to get.
     * @return The map of object names to their authoring status for the given project.
     *
     * @throws HubStorageException if an error occurred accessing the database.
     */
    Map<String, WorkSite> getAuthoringStatus(String projectName) throws HubStorageException;

    /**
     * Releases all of the objects in the given transaction and returns them to
     * their respective repositories.
     *
     * @param projectId The ID of the project
     * @param workSite The worksite to release from.
     *
     * @throws HubStorageException if an error occurred accessing the database.
     */
    void releaseAllObjects(int projectId, WorkSite workSite) throws HubStorageException;
    
    /**
     * Releases all of the objects held by the given user.
     *
     * @param userId The ID of the user
     * @throws HubStorageException if an error occurred accessing the database.
     */
    void releaseAllObjectsByUser(int userId) throws HubStorageException;
}
