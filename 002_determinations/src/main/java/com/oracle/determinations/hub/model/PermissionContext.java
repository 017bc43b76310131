package com.oracle.determinations.hub.model;

/**
 * Class which contains the user credentials and any other object context
 * required for permissions to be evaluated.
 */
public final class PermissionContext {

    /**
     * Null when nobody is logged in, and always null in the internal system context.
     */
    private final AuthenticationToken userRoles;
    private final Object objectContext;
    private final boolean internalSystemPermissionContext;
    private final boolean mobileContext;


    /**
     * Creates an ordinary non-mobile user context.
     */
    public PermissionContext(final AuthenticationToken userRoles, // can be null!
                             final Object objectContext) {
        this.userRoles = userRoles;
        this.objectContext = objectContext;
        this.mobileContext = false;
        this.internalSystemPermissionContext = false;
    }

    public PermissionContext(final AuthenticationToken userRoles, // can be null!
                             final Object objectContext, boolean mobileContext) {
        this.userRoles = userRoles;
        this.objectContext = objectContext;
        this.mobileContext = mobileContext;
        this.internalSystemPermissionContext = false;
    }


    /**
     * Private so the system context can only come from getInternalSystemPermissionContext.
     */
    private PermissionContext(final boolean internalSystemPermissionContext) {
        this.internalSystemPermissionContext = internalSystemPermissionContext;
        this.mobileContext = false;
        this.userRoles = null;
        this.objectContext = null;
    }

    /**
     * For obtaining Object permissions as an internal system context, to implement internal 'system' functionality.
     *
     * @return PermissionContext internal system context
     */
    public static PermissionContext getInternalSystemPermissionContext() {
        return new PermissionContext(true);
    }

    // null indicates not-logged-in (or the internal system context)
    public AuthenticationToken getUserRoles() {
        return this.userRoles;
    }

    public Object getObjectContext() {
        return this.objectContext;
    }

    public boolean isMobileContext() {
        return mobileContext;
    }

    public boolean isInternalSystemPermissionContext() {
        return internalSystemPermissionContext;
    }

    /**
     * The internal system context counts as logged in even without user roles.
     */
    public boolean isLoggedIn() {
        return userRoles != null || internalSystemPermissionContext;
    }

    /**
     * Throws a NullPointerException when there are no user roles, which includes the not-logged-in
     * and internal system contexts; check isLoggedIn and the system flag first.
     */
    public boolean isGSEUser() {
        return userRoles.isGSEUser();
    }
}
