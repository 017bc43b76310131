/*
 * Carries an immutable snapshot of one login's credentials and account state. The realUser flag
 * splits the accessors: user name, id, password and auth type are always readable, while every
 * status, login-count and date accessor throws HubRuntimeException when realUser is false, so
 * callers must check isRealUser first. Status uses the same codes as User: 0 enabled, 1 disabled,
 * 3 locked.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.exception.HubRuntimeException;

import java.util.Date;

public class UserAuth {

  /**
   * These two fields are public as well as exposed through getters, so callers may read either.
   */
  public final String userName;
  public final int userId;
  private final String password;
  private final int status;
  private final int invalidLogins;
  private final Date lastLogin;
  private final Date passwordCreatedDate;
  private final int authType;
  private final boolean realUser;

  public UserAuth(
      boolean realUser,
      String userName,
      int userId,
      int authType,
      String password,
      int status,
      int invalidLogins,
      Date lastLogin,
      Date passwordCreatedDate) {
    this.realUser = realUser;
    this.userName = userName;
    this.userId = userId;
    this.authType = authType;
    this.password = password;
    this.status = status;
    this.invalidLogins = invalidLogins;
    this.lastLogin = lastLogin;
    this.passwordCreatedDate = passwordCreatedDate;
  }

  public boolean isRealUser() {
    return realUser;
  }

  public String getUserName() {
    return userName;
  }

  public int getUserId() {
    return userId;
  }

  public String getPassword() {
    return password;
  }

  public int getAuthType() {
    return authType;
  }

  /**
   * Guard repeated in each state accessor below; for a non-real entry the call fails rather than
   * returning the stored value.
   */
  public boolean isEnabled() throws HubRuntimeException {
    if (!realUser) {
      throw new HubRuntimeException("Should not be asking this for a fake user");
    }
    return status==0;
  }

  public boolean isDisabled() throws HubRuntimeException {
    if (!realUser) {
      throw new HubRuntimeException("Should not be asking this for a fake user");
    }
    return status==1;
  }

  public boolean isLocked() throws HubRuntimeException {
    if (!realUser) {
      throw new HubRuntimeException("Should not be asking this for a fake user");
    }
    // After the guard realUser is true, so this reduces to status 3.
    return !realUser || status==3;
  }

  public int getInvalidLogins() throws HubRuntimeException {
    if (!realUser) {
      throw new HubRuntimeException("Should not be asking this for a fake user");
    }
    return invalidLogins;
  }

  public Date getLastLogin() throws HubRuntimeException {
    if (!realUser) {
      throw new HubRuntimeException("Should not be asking this for a fake user");
    }
    return lastLogin;
  }

  public Date getPasswordCreated() throws HubRuntimeException {
    if (!realUser) {
      throw new HubRuntimeException("Should not be asking this for a fake user");
    }
    return passwordCreatedDate;
  }
}
