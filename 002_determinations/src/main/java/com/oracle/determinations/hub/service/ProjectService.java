package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.ChangeType;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Project;
import com.oracle.determinations.hub.model.ProjectVersion;
import com.oracle.determinations.hub.model.WorkSite;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides methods to support uploading and management of projects and their versions.
 */

public interface ProjectService {
  
  
  /**
   * Characters rejected in project names. This string is identical to
   * DeploymentService.INVALID_DEPLOYMENT_NAME_CHARS.
   */
  public static final String INVALID_PROJECT_NAME_CHARS = "\\/:*?\"<>|;%";
  
	/**
	 * Retrieves the project if it is available to the logged in user
	 * @param name
	 * @param ctx
	 * @return the named project, if this user has access
	 * @throws HubPermissionException
	 */
	public Project findProjectByName(String name, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;

	/**
	 * Retrieves the project, if it is available to the logged in user
	 * @param name
	 * @param ctx
	 * @return the named project
	 * @throws HubPermissionException
	 */
	public Project getProjectByName(String name, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;

	/**
	 * Returns all the projects
	 * @param ctx
	 * @return
	 * @throws HubPermissionException
	 */
	public List<Project> getAllProjects(PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;

	/**
	 * Deletes the project with the corresponding name
	 * @param name
	 * @param ctx
	 */
	public void deleteProject(String name, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;

	/**
	 * Gets the number of uploads performed by the logged in user since the indicated date.
	 * @param d the starting date
	 * @param ctx
	 * @return
	 * @throws HubRuntimeException
	 * @throws HubPermissionException
	 */
	public int getUploadsSince(Date d, PermissionContext ctx)
					throws HubRuntimeException, HubPermissionException;

  /**
	 * Creates a new empty project
	 * @param name
	 * @param description
	 * @param ctx
	 * @return
         * @throws com.oracle.determinations.hub.exception.HubRuntimeException
         * @throws com.oracle.determinations.hub.exception.HubPermissionException
	 */
	public Project createProject(String name, String description, PermissionContext ctx) 
			throws HubRuntimeException, HubPermissionException;
          
	/**
	 * Creates a new empty project and adds it to the collections.
	 * @param name
	 * @param description
	 * @param collectionNames
	 * @param ctx
	 * @return
         * @throws com.oracle.determinations.hub.exception.HubRuntimeException
         * @throws com.oracle.determinations.hub.exception.HubPermissionException
	 */
	public Project createProject(String name, String description, Collection<String> collectionNames, PermissionContext ctx) 
			throws HubRuntimeException, HubPermissionException;
        
	/**
	 * Gets all the versions of a project
	 * @param projectId
	 * @param ctx
	 * @return
	 * @throws HubPermissionException
	 */
	public List<ProjectVersion> getAllProjectVersions(int projectId, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;

	/**
	 * Creates a new version of a project.
	 * @param projectId - the id of the project
	 * @param checkSum - the checksum of the intended data
	 * @param snapshot - the data to be uploaded
	 * @param changes - the changes, if any, from the previous version. a Map where the key is the name
	 *	      of the changed entity, and the value is the ChangeType
	 * @param commitMessage - change description associated with this snapshot
	 * @param producerVersion
	 * @param ctx
	 * @return the new version
	 * @throws HubPermissionException
	 */
	public ProjectVersion createVersion(int projectId, int checkSum, byte[] snapshot,
		Map<String, ChangeType> changes, String commitMessage, String producerVersion,
		PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;

	/**
	 * Tries to change the status of an object in a project.
	 * @param projectId
	 * @param objectName
	 * @param workSite
	 * @param lockObject
	 * @param force
	 * @param ctx
	 * @return TRUE if the request was successful
         * @throws com.oracle.determinations.hub.exception.HubRuntimeException
         * @throws com.oracle.determinations.hub.exception.HubPermissionException
	 */
	public boolean trySetObjectStatus(int projectId, String objectName, WorkSite workSite, boolean lockObject, boolean force, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;

	/**
	 * Gets a list of the changed objects
	 * @param projectId
	 * @param version1
	 * @param version2
	 * @param ctx
	 * @return
	 */
	public Map<String, ChangeType> getChangedObjects(int projectId, int version1,
			int version2, PermissionContext ctx)
		throws HubRuntimeException, HubPermissionException;

	/**
	 * Gets the authoring status of the objects in a project.
	 * @param projectId
	 * @param ctx
	 * @return a map of object name to WorkSite
	 */
	public Map<String, WorkSite> getAuthoringStatus(int projectId, PermissionContext ctx)
		throws HubRuntimeException, HubPermissionException;

	/**
	 * Gets the authoring status of the objects in a project.
	 * @param projectName
	 * @param ctx
	 * @return a map of object name to WorkSite
	 */
	public Map<String, WorkSite> getAuthoringStatus(String projectName, PermissionContext ctx)
		throws HubRuntimeException, HubPermissionException;

	/**
	 * Releases all objects of the project for the requested WorkSite.
	 *
	 * @param projectId
	 * @param workSite
	 * @param ctx
	 */
	public void releaseAllObjects (int projectId, WorkSite workSite, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;

	/**
	 * Gets the binary rep of a project version as a Base64 string
         * @param projectId
         * @param versionId
         * @param ctx
         * @return 
         * @throws com.oracle.determinations.hub.exception.HubRuntimeException
         * @throws com.oracle.determinations.hub.exception.HubPermissionException
         */
	public String getSnapshotAsBase64(int projectId, int versionId, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;
	
	/**
	 * Gets the binary rep of a Project Version as a ByteBuffer
         * @param projectId
         * @param versionId
         * @param ctx
         * @return 
         * @throws com.oracle.determinations.hub.exception.HubRuntimeException
         * @throws com.oracle.determinations.hub.exception.HubPermissionException
         */
	public ByteBuffer getSnapshotAsByteBuffer(int projectId, int versionId, PermissionContext ctx) 
			throws HubRuntimeException, HubPermissionException;

	/**
	 * Sets the collections for the project.
	 * @param projectId
	 * @param collectionNames
	 * @param ctx
         * @throws com.oracle.determinations.hub.exception.HubRuntimeException
         * @throws com.oracle.determinations.hub.exception.HubPermissionException
	 */
	public void setCollectionsForProject(int projectId, Set<String> collectionNames, PermissionContext ctx)
					throws HubRuntimeException, HubPermissionException;
}
