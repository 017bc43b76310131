/*
 * Answers access questions in three layers: a role check against the operation alone, a check
 * against one object's collections, and filtering of object lists or collection names. The
 * per-object and filtering methods first run the operation-level check and then narrow by the
 * caller's roles. The assert forms throw and the has forms return false. No state is kept between
 * calls: every answer comes from the PermissionContext and the token it carries.
 */
package com.oracle.determinations.hub.service.impl;

import com.oracle.determinations.hub.exception.HubNotLoggedInException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.HubCollectionMember;
import com.oracle.determinations.hub.model.LocalizableMessage;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.CrudType;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Decides who may do what, from the roles in the caller's {@link AuthenticationToken}.
 * <ul>
 * <li>The internal system context may do everything.</li>
 * <li>A context with no token is not logged in.</li>
 * <li>Operations with no role bits are for the support (GSE) user only; the GSE user may do
 * nothing else.</li>
 * <li>Otherwise an operation is permitted when the caller holds any of its roles on any
 * collection. On an object, the caller must hold one of the roles on one of the object's
 * collections. A hub administrator is permitted on every object and collection.</li>
 * <li>{@link SecuredOperation#OPERATION_NEVER_ALLOWED} is never permitted.</li>
 * </ul>
 */
public class PermissionServceImpl implements PermissionService {

	@Override
	public void assertPermission(PermissionContext ctx, SecuredOperation operation) throws HubPermissionException {
		// The login test runs before the role test, so a caller with no token gets
		// HubNotLoggedInException rather than the generic permission-denied error.
		if (!ctx.isLoggedIn()) {
			throw new HubNotLoggedInException();
		}
		if (!hasPermission(ctx, operation)) {
			throw denied(operation);
		}
	}

	@Override
	public boolean hasPermission(PermissionContext ctx, SecuredOperation operation) {
		// This test runs before the internal-context shortcut, so an operation of CrudType.DUMMY
		// is refused even to the system itself.
		if (operation.getCrudType() == CrudType.DUMMY) {
			return false;
		}
		if (ctx.isInternalSystemPermissionContext()) {
			return true;
		}
		AuthenticationToken token = ctx.getUserRoles();
		if (token == null) {
			return false;
		}
		// Role-less operations and the GSE user pair only with each other. Zero bits and a GSE
		// token give true. Zero bits and an ordinary token give false. Nonzero bits and a GSE
		// token also give false, so the GSE user never reaches the role match.
		if (operation.getRoleBits() == 0 || token.isGSEUser()) {
			return operation.getRoleBits() == 0 && token.isGSEUser();
		}
		return token.matchesAnyRoles(operation.getRoleBits());
	}

	@Override
	public <T extends HubCollectionMember> List<T> filterByPermission(PermissionContext ctx, SecuredOperation operation,
			Collection<T> targets) throws HubPermissionException {
		assertPermission(ctx, operation);
		// getUserRoles is non-null here: assertPermission passed, and outside the internal context
		// that requires a token. The result is always a new list, so callers may change it without
		// touching targets.
		if (ctx.isInternalSystemPermissionContext() || ctx.getUserRoles().isAdmin()) {
			return new ArrayList<T>(targets);
		}
		return ctx.getUserRoles().filterByAny(targets, operation.getRoleBits());
	}

	@Override
	public <T extends HubCollectionMember> T filterByPermission(PermissionContext ctx, SecuredOperation operation, T target) {
		// Unlike the collection overload, this one does not throw on a missing login or role; it
		// returns null instead.
		return hasPermissionForTarget(ctx, operation, target) ? target : null;
	}

	@Override
	public <T extends HubCollectionMember> T assertPermissionForTarget(PermissionContext ctx, SecuredOperation operation,
			T target) throws HubPermissionException {
		assertPermission(ctx, operation);
		if (!hasPermissionForTarget(ctx, operation, target)) {
			throw denied(operation);
		}
		return target;
	}

	@Override
	public boolean hasPermissionForTarget(PermissionContext ctx, SecuredOperation operation, HubCollectionMember target) {
		if (target == null || !hasPermission(ctx, operation)) {
			return false;
		}
		// The order matters: the internal context is tested first because its token may be null.
		// Once hasPermission is true outside that context, a token is present.
		if (ctx.isInternalSystemPermissionContext() || ctx.getUserRoles().isGSEUser() || ctx.getUserRoles().isAdmin()) {
			return true;
		}
		return ctx.getUserRoles().acceptAny(target, operation.getRoleBits());
	}

	@Override
	public SortedSet<String> filterHubCollectionsForUser(PermissionContext ctx, SecuredOperation operation,
			Collection<String> c) throws HubPermissionException {
		assertPermission(ctx, operation);
		// The TreeSet makes the result sorted and duplicate-free. For example, if the caller may
		// edit in [A, B] and c is [B, C, B], the result is {B}.
		SortedSet<String> result = new TreeSet<String>();
		if (c == null) {
			return result;
		}
		if (ctx.isInternalSystemPermissionContext() || ctx.getUserRoles().isAdmin()) {
			result.addAll(c);
			return result;
		}
		// The names the caller holds the operation's roles on; membership is tested with
		// List.contains, one linear scan per name in c.
		List<String> permitted = ctx.getUserRoles().getHubCollectionsForRoleBits(operation.getRoleBits());
		for (String collectionName : c) {
			if (permitted.contains(collectionName)) {
				result.add(collectionName);
			}
		}
		return result;
	}

	private static HubPermissionException denied(SecuredOperation operation) {
		return new HubPermissionException(new LocalizableMessage("You do not have permission to perform that action"));
	}
}
