package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.HubCollection;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

/**
 * This interface is used to to manage collections in DPS.
 */
public interface HubCollectionDAO {

    /**
     * Create a new collection.
     * 
     * @param collection the collection to be created.
     * @return the ID of the newly created collection.
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    int create(HubCollection collection) throws HubStorageException;

    /**
     * Updates an existing collection. Collections are uniquely identified by their ID.
     * 
     * @param collection the collection to be updated.
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    void update(HubCollection collection) throws HubStorageException;
    
    /**
     * Returns a collection by its name.
     *
     * @param collectionName the name of the collection to get.
     * @return the collection with the specified name, or null if the name does not exist.
     * @throws HubStorageException thrown by the storage layer when
     *         it detects an error.
     */
    HubCollection getCollectionByName(String collectionName) throws HubStorageException;
	
    /**
     * Returns a collection by its ID.
     *
     * @param collectionId the ID of the collection to get.
     * @return the collection with the specified ID, or null if the ID does not exist.
     * @throws HubStorageException thrown by the storage layer when
     *         it detects an error.
     */
    HubCollection getCollectionById(int collectionId) throws HubStorageException;
    
    /**
     * Returns a set of collections matching the provided names.
     *
     * @param collectionNames The names of all the collections which should be returned
     * @return The requested collections
     * @throws HubStorageException thrown by the storage layer when
     *         it detects an error.
     */
    SortedMap<String, HubCollection> getCollectionsByName(Collection<String> collectionNames) throws HubStorageException;

    /**
     * Returns all collections.
     *
     * @param includeDisabled Whether disabled collections should be included
     * @return The list of collections
     * @throws HubStorageException thrown by the storage layer when
     *         it detects an error.
     */
    List<HubCollection> getAllCollections(boolean includeDisabled) throws HubStorageException;

    /**
     * Changes the status of a collection, identified by its collection ID.
     *
     * @param collectionId the ID of the collection.
     * @param status the new status of the collection.
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    void changeCollectionStatus(int collectionId, int status) throws HubStorageException;

    /**
     * Deletes a collection from DPS.
     *
     * @param collectionId the ID of the collection to delete.
     * @param userId the ID of the user that deleted the collection.
     * @param deletionDate the date the collection was deleted.
     * @throws HubStorageException thrown by the storage layer when it detects an error.
     */
    void deleteCollection(int collectionId, String userId, Date deletionDate) throws HubStorageException;

    /**
     * Returns a list of all collections attached to a specific user.
     *
     * @param userId The ID of the user whose collections you want to get
     * @param includeDisabled Whether disabled collections should be included
     * @return The set of collections belonging to this user
     * @throws HubStorageException thrown by the storage layer when
     *         it detects an error.
     */
    List<HubCollection> getCollectionsByUserId(int userId, boolean includeDisabled) throws HubStorageException;

    /**
     * Returns the IDs of all the users attached to a specific collection.
     *
     * @param collectionName The name of the collection whose IDs you want to get
     * @return The list of user IDs attached to this collection
     * @throws HubStorageException thrown by the storage layer when
     *         it detects an error.
     */
    List<Integer> getUserIdsForCollection(String collectionName) throws HubStorageException;

    /**
     * Returns a list of all collections attached to a specific data service.
     *
     * @param dataServiceId The ID of the data service whose collections you want to get
     * @param includeDisabled Whether disabled collections should be included
     * @return The set of collections belonging to this data service
     * @throws HubStorageException thrown by the storage layer when
     *         it detects an error.
     */
    List<HubCollection> getCollectionsByDataServiceId(int dataServiceId, boolean includeDisabled) throws HubStorageException;

    /**
     * Assigns a data service to a set of collections.
     *
     * @param dataServiceId The ID of the data service whose collections you want to set
     * @param collectionNames The names of all the collections to which this data service belongs
     * @throws HubStorageException thrown by the storage layer when
     *         it detects an error.
     */
    void setCollectionsForDataServiceId(int dataServiceId, Collection<String> collectionNames) throws HubStorageException;

    /**
     * Returns the IDs of all the data services attached to a specific collection.
     *
     * @param collectionName The name of the collection whose IDs you want to get
     * @return The list of data servicer IDs attached to this collection
     * @throws HubStorageException thrown by the storage layer when
     *         it detects an error.
     */
    List<Integer> getDataServiceIdsForCollection(String collectionName) throws HubStorageException;

    /**
     * Returns a list of all collections attached to a specific project.
     *
     * @param projectId The ID of the project whose collections you want to get
     * @return The set of collections belonging to this project
     * @param includeDisabled Whether disabled collections should be included
     * @throws HubStorageException thrown by the storage layer when
     *         it detects an error.
     */
    List<HubCollection> getCollectionsByProjectId(int projectId, boolean includeDisabled) throws HubStorageException;

    /**
     * Assigns a project to a set of collections.
     *
     * @param projectId The ID of the project whose collections you want to set
     * @param collectionNames The names of all the collections to which this project belongs
     * @throws HubStorageException thrown by the storage layer when
     *         it detects an error.
     */
    void setCollectionsForProjectId(int projectId, Collection<String> collectionNames) throws HubStorageException;


    /**
     * Returns the IDs of all the projects attached to a specific collection.
     *
     * @param collectionName The name of the collection whose IDs you want to get
     * @return The list of project IDs attached to this collection
     * @throws HubStorageException thrown by the storage layer when
     *         it detects an error.
     */
    List<Integer> getProjectIdsForCollection(String collectionName) throws HubStorageException;
    
    /**
     * Returns a list of all collections attached to a specific deployment.
     *
     * @param deploymentId: the ID of the deployment whose collections you want to get.
     * @param includeDisabled: Whether disabled collections should be included
     * @return The list of collections
     * @throws HubStorageException thrown by the storage layer when
     *         it detects an error.
     */
    List<HubCollection> getCollectionsByDeploymentId(int deploymentId, boolean includeDisabled) throws HubStorageException;

    /**
     * Returns a list of all collections attached to a specific deployment.
     *
     * @param deploymentName: the name of the deployment whose collections you want to get.
     * @param includeDisabled: Whether disabled collections should be included
     * @return The list of collections
     * @throws HubStorageException thrown by the storage layer when
     *         it detects an error.
     */
    List<HubCollection> getCollectionsByDeploymentName(String deploymentName, boolean includeDisabled) throws HubStorageException;

    /**
     * Assigns a deployment to a set of collections.
     * 
     * @param deploymentId the ID of the deployment.
     * @param collectionNames a set of all collection names to assign to this deployment.
     * @throws HubStorageException thrown by the storage layer when it detects an error.
     */
    void setCollectionsForDeploymentId(int deploymentId, Collection<String> collectionNames) throws HubStorageException;

    /**
     * Returns the IDs of all the deployments attached to a specific collection.
     *
     * @param collectionName The name of the collection whose IDs you want to get
     * @return The list of deployment IDs attached to this collection
     * @throws HubStorageException thrown by the storage layer when
     *         it detects an error.
     */
    List<Integer> getDeploymentIdsForCollection(String collectionName) throws HubStorageException;

    /**
     * Get a list of the collection to which deployments corresponding to a dataService belong.
     * @param dataServiceId  ID of the dataService in the database.
     * @param includeDisabled Whether disabled collections should be included
     * @return A list of the collection to which the deployments corresponding to a dataService belong.
     * @throws HubStorageException
     */
    Set<String> getDeploymentsByDataServiceId(Integer dataServiceId, boolean includeDisabled) throws HubStorageException;

    /**
     * Returns a list of all collections attached to a specific client. Wildcard collections will
     * always be returned.
     *
     * @param clientId the ID of the client whose collections you want to get
     * @param includeDisabled Whether disabled collections should be included
     * @return the set of collections belonging to this client
     * @throws HubStorageException thrown by the storage layer when it detects an error.
     */
    List<HubCollection> getCollectionsByClientId(int clientId, boolean includeDisabled) throws HubStorageException;

}
