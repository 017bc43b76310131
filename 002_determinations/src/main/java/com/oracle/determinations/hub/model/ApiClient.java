/*
 * Holds the mutable account state of an API client for authentication against the hub. Collection
 * names and the hub admin flag are not stored here but read from and written to the HubPermissions
 * object, so replacing that object with setPermissions changes both at once. isUser always returns
 * false, and the two last-login accessor pairs share one field.
 */
package com.oracle.determinations.hub.model;

import java.util.Date;
import java.util.Set;

/**
 * Represents an api client object in the hub.
 */
public class ApiClient implements AuthenticationEntity {
    private int id;
    private String identifier;
    private int status;
    private int invalidLogins;
    private int type;
    /**
     * Starts as a fresh HubPermissions so the delegating methods work before setPermissions is
     * called; passing null to setPermissions would make them throw NullPointerException.
     */
    private HubPermissions permissions = new HubPermissions();
    private Date lastLoginDate;
    private boolean hubManagedPassword;


    @Override
    public int getType() {
    	return type;
    }

    @Override
    public void setType(int type) {
    	// Accepts only the two client types, but the assert runs only when assertions are enabled;
    	// otherwise any int is stored.
    	assert (type == AUTH_TYPE_CLIENT || type == AUTH_TYPE_CLIENT_INTERNAL_PWD);
        this.type = type;
    }
    
    public boolean isHubManagedPassword() {
        return hubManagedPassword;
    }

    public void setHubManagedPassword(boolean hubManagedPassword) {
        this.hubManagedPassword = hubManagedPassword;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * isEnabled and isLocked each compare against a single status constant, so a disabled or
     * deleted client gets false from both.
     */
    @Override
    public boolean isEnabled() {
        return status == STATUS_ENABLED;
    }
    
    @Override
    public boolean isLocked() {
        return status == STATUS_LOCKED;
    }

    @Override
    public HubPermissions getPermissions() {
    	return permissions;
    }

    public void setPermissions(HubPermissions hubPermissions) {
    	this.permissions = hubPermissions;
    }

    @Override
    public void setId(int value) {
        this.id = value;
    }

    @Override
    public void setIdentifier(String value) {
        this.identifier = value;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public Set<String> getCollectionNames() {
    	return permissions.getCollectionNames();
    }

    @Override
    public boolean isHubAdmin() {
    	return permissions.isHubAdmin();
    }

    /**
     * Writes into the current permissions object, so the flag is lost if setPermissions later
     * replaces that object.
     */
    @Override
    public void setHubAdmin(boolean value) {
    	permissions.setHubAdmin(value);
    }
    
	@Override
    public void setInvalidLogins(int value) {
		this.invalidLogins = value;
    }

	@Override
    public int getInvalidLogins() { return invalidLogins; }
    
    @Override
    public void setLastLogin(Date value) {
    	this.lastLoginDate = value;
    }

    @Override
    public Date getLastLogin() {
    	return lastLoginDate;
    }
    
	/**
	 * Same field as getLastLogin and setLastLogin, so either pair sees the other's writes.
	 */
	public Date getLastLoginDate() {
		return lastLoginDate;
	}

	public void setLastLoginDate(Date lastLoginDate) {
		this.lastLoginDate = lastLoginDate;
	}

    @Override
    public boolean isUser() {
    	return false;
    }

}
