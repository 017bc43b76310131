/*
 * Declares storage operations for authentication entities, covering both users and API clients:
 * creation and update, lookups by id, name or identifier, status and type changes, deletion, login
 * bookkeeping and password-change flags. Login lookups return UserAuth, which is separate from the
 * User and ApiClient models returned by ordinary reads. Status and type travel as plain ints, so
 * their valid values are set by implementations and callers rather than by this interface.
 */
package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.ApiClient;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.model.UserAuth;

import java.util.Date;
import java.util.List;

public interface UserDAO 
{

	public int create(
        final AuthenticationEntity user)
    throws HubStorageException;
	
	public User getUserById(int id)
	    throws HubStorageException;
	
	public ApiClient getClientById(int id)
	    throws HubStorageException;
	
	public AuthenticationEntity getAuthEntityById(int id)
    throws HubStorageException;
	
	public void update(
        final AuthenticationEntity user)
    throws HubStorageException;
	
	public User getUserByName(String username)
			throws HubStorageException;
	
	public void changeUserStatus(
        final int userId,
        final int newStatus)
    throws HubStorageException;
	
	/**
	 * Bulk overload of changeUserStatus that takes boxed Integer ids, as deleteUsers does, so one
	 * call can change many accounts.
	 */
	public void changeUserStatus(
	        final Integer[] userIds,
	        final int newStatus)
	    throws HubStorageException;
	
	public void changeUserType(
        final Integer userId,
        final int newType)
    throws HubStorageException;
	
	public void deleteUsers(
        final Integer[] userIds)
    throws HubStorageException;
	
	public void updateLoginTimestamp(
        final int userId)
    throws HubStorageException;
	
	public int getLoginsSince(
        final Date date)
    throws HubStorageException;
	
	public void setChangePassword(final int userId, final int changePassword)
			throws HubStorageException;

	public void incrementInvalidLogin(final int userId, final boolean incrementAll, final boolean invalidPassword)
			throws HubStorageException;

	public void setInvalidLogin(final int userId, final int invalidXTimes)
			throws HubStorageException;

	public void clearAllUserEmail() throws HubStorageException;

	public UserAuth getUserForLogin(final String id)
			throws HubStorageException;

	/**
	 * Declared without public, but interface methods are public anyway, the same as the other
	 * methods below that omit the modifier.
	 */
	UserAuth getClientForLogin(final String id)
			throws HubStorageException;

	public UserAuth getAuthForLogin(final String id)
			throws HubStorageException;

	void setChangePasswordAllUsers(int changePassword)
			throws HubStorageException;

	ApiClient getClientByIdentifier(String name)
            throws HubStorageException;

	AuthenticationEntity getAuthEntityByIdentifier(String identifier)
            throws HubStorageException;

	ApiClient getApiClientByIdentifier(String name)
			throws HubStorageException;

	List<AuthenticationEntity> getAuthEntityAll(boolean showDeleted, boolean onlyLockedOrDeleted, boolean onlyActive)
			throws HubStorageException;

	/**
	 * Unlike the per-user changes, this returns an int and takes newType as a boxed Integer, so a
	 * caller can pass null; what null means is left to implementations.
	 */
	int changeAllUserStatus(int currentStatus, int newStatus, Integer newType)
			throws HubStorageException;

}
