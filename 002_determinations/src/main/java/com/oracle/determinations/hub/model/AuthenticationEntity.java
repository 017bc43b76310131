package com.oracle.determinations.hub.model;

import java.util.Date;

/**
 * This interface holds common data and methods related to identifiable entities
 * that can authenticate to the hub. These entities are users and api clients.
 */
public interface AuthenticationEntity extends HubCollectionMember {

    /**
     * Types are plain ints. ApiClient.setType accepts only the two client values.
     */
    public static final int AUTH_TYPE_USER = 0;
    public static final int AUTH_TYPE_CLIENT_INTERNAL_PWD = 1;
    public static final int AUTH_TYPE_CLIENT = 2;
    
    /**
     * Exactly one status applies at a time. isEnabled and isLocked each test for a single value.
     */
    public static final int STATUS_ENABLED = 0;
    public static final int STATUS_DISABLED = 1;
    public static final int STATUS_DELETED = 2;
    public static final int STATUS_LOCKED = 3;

    public static final int NO_CHANGE_PASSWORD = 0;
    public static final int CHANGE_PASSWORD = 1;

    public static final int PASSWORD_STATUS_PREVIOUS = 0;
    public static final int PASSWORD_STATUS_CURRENT = 1;

    /**
     * Set the type of the entity.
     * 
     * @param value one of the AUTH_TYPE_* constants.
     */
    public void setType(int value);

    /**
     * 
     * @return the type of entity, e.g., user or client; one of the
     *         AUTH_TYPE_* constants.
     */
    public int getType();

    public void setId(int value);

    public int getId();

    public void setIdentifier(String value);

    public String getIdentifier();

    public void setStatus(int value);

    public int getStatus();

    public boolean isEnabled();

    public boolean isLocked();
    
    public void setInvalidLogins(int value);

    public int getInvalidLogins();

    /**
     * @param value
     *            the hubAdmin status of the entity
     */
    public void setHubAdmin(boolean value);

    public boolean isHubAdmin();
    
    public void setLastLogin(Date value);

    public Date getLastLogin();

    public HubPermissions getPermissions(); 

    /**
     * Returns true only for users; ApiClient always returns false.
     */
    public boolean isUser();
}
