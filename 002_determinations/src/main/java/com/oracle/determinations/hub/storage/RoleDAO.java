package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Role;

import java.util.Collection;
import java.util.SortedMap;

/**
 * Reads and assigns roles per user and collection, and removes roles by user type. Role codes are
 * the map keys in the returned maps.
 */
public interface RoleDAO {

    /**
     * Retrieves a map of role IDs to their corresponding {@link Role}.
     *
     * @param roleCodes one or more role codes to retrieve.
     * @return the associated map.
     * @throws HubStorageException if there was an error retrieving the {@link Role}s.
     */
    SortedMap<String, Role> getRolesByName(String... roleCodes)
            throws HubStorageException;

    /**
     * Assigns a set of roles to a single user on a single collection.
     * 
     * @param userId the ID of the user.
     * @param collectionId the ID of the collection.
     * @param rolesToBeSet the set of rules to give to the user and collection.
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    void setRolesForUserCollection(int userId, int collectionId,
            Collection<String> rolesToBeSet) throws HubStorageException;

    /**
     * Gets the role IDs assigned to a single user on a single collection.
     *
     * @param userId the ID of the user.
     * @param collectionId the ID of the collection.
     * @return a {@link SortedMap} representing the retrieved role IDs, sorted
     *         by their order in the database. If user or collection IDs cannot
     *         be found, it returns an empty map.
     * @throws HubStorageException
     *             if there was an error retrieving the role IDs.
     */
    SortedMap<String, Role> getRoleIdsForUserCollection(int userId,
            int collectionId) throws HubStorageException;

    /**
     * Delete a role permission for a user of a specified type.
     * 
     * @param privilege privilege string (as a role name) to delete. Must be a valid role.
     * @param userType 0 = admin, 1 = advanced, 2 = basic.
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    void deleteRoleForUserType(String privilege, int userType)
	    throws HubStorageException;
}
