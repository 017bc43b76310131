package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.HubCollectionMember;
import com.oracle.determinations.hub.model.PermissionContext;

import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

/**
 * Provides methods for checking of permissions.
 */
public interface PermissionService {

	/**
	 * Checks whether the specified context has the requested permission. If not permitted, a HubPermissionException is thrown.
	 * @param ctx
	 * @param operation
	 * @throws HubPermissionException
	 */
	public void assertPermission(PermissionContext ctx, SecuredOperation operation) throws HubPermissionException;

	/**
	 * Checks whether the specified context has the requested permission. Returns TRUE if it has permission
	 * @param ctx
	 * @param operation
	 */
	public boolean hasPermission(PermissionContext ctx, SecuredOperation operation);

	/**
	 *
	 * @param ctx
	 * @param operation
	 * @param targets
	 * @return a list of target objects where the user
	 * 		  has been granted the requested permission
	 * @throws HubPermissionException
	 */
	public <T extends HubCollectionMember> List<T> filterByPermission(PermissionContext ctx, SecuredOperation operation, Collection<T> targets) throws HubPermissionException;
        
        /**
	 *
	 * @param ctx
	 * @param operation
	 * @param target
	 * @return the target object only if the user
	 * 		  has been granted the requested permission
	 */
  public <T extends HubCollectionMember> T filterByPermission(PermissionContext ctx, SecuredOperation operation, T target);
        
	/**
	 * Checks whether a given operation can be performed on the target; throws an exception if not.
	 *
	 * @param ctx
	 * @param operation
	 * @param target
	 * @return the target
	 * @throws HubPermissionException
	 */
	public <T extends HubCollectionMember> T assertPermissionForTarget(PermissionContext ctx, SecuredOperation operation, T target)
			throws HubPermissionException;
	
/**
	 * Checks whether a given operation can be performed on the target.
	 *
	 * @param ctx
	 * @param operation
	 * @param target
	 * @return TRUE if the operation is permitted on the target
 	*/
	public boolean hasPermissionForTarget(PermissionContext ctx, SecuredOperation operation, HubCollectionMember target);

	/**
	 * Removes the HubCollections where the user is not a member of any of its groups, 
	 * if it has any
	 * @param ctx
	 * @param operation
	 * @param c
	 * @return The filtered set of collections
	 * @throws HubPermissionException
	 */
		public SortedSet<String> filterHubCollectionsForUser(PermissionContext ctx, SecuredOperation operation,
				Collection<String> c) throws HubPermissionException;
}
