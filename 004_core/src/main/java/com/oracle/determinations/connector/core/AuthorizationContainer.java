package com.oracle.determinations.connector.core;

/**
 * An optional interface for objects that hold the user and role authorized to access data,
 * set through {@link #setAuthorizedUser(String)} and {@link #setAuthorizedRole(String)}.
 */
public interface AuthorizationContainer
{
    /**
     * Set the role that is authorized to access data.
     *
     * @param role the authorized role.
     */
    public void setAuthorizedRole(String role);

    /**
     * Get the role that is authorized to access data.
     *
     * @return the authorized role.
     */
    public String getAuthorizedRole();

    /**
     * Set the user that is authorized to access data.
     *
     * @param user the authorized user.
     */
    public void setAuthorizedUser(String user);

    /**
     * Get the user that is authorized to access data.
     *
     * @return the authorized user.
     */
    public String getAuthorizedUser();
}
