/*
 * Holds one account's profile, status counters and permissions as a mutable bean, and supplies
 * static checks for user name, email and full name input. Status and type are plain ints read
 * through predicates: status 0 means enabled, 1 disabled and 3 locked, and any non-zero type marks
 * an API client. The admin flag and collection names are delegated to the owned HubPermissions
 * object, and the identifier required by AuthenticationEntity is the user name itself.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.exception.InputValidationException;

import java.util.Date;
import java.util.Set;
import java.util.regex.Pattern;

public final class User implements AuthenticationEntity {

  /**
   * The maximum length allowed for a username.
   */
  static final int MAX_CHARACTERS_USERNAME = 256;

  /**
   * The minimum length allowed for a username.
   */
  static final int MIN_CHARACTERS_USERNAME = 2;

  /**
   * Limits checked by validateFullName and validateEmail; a value of exactly 255 characters
   * passes, while 256 is rejected.
   */
  static final int MAX_CHARACTERS_FULLNAME = 255;
  static final int MAX_CHARACTERS_EMAIL = 255;

  private int id;
  private String userName;
  private String fullName;
  private String email;
  private int status;
  private int invalidLogins;
  private Date lastLogin;
  private int userType;
  /**
   * Created with each User and never reassigned, so isHubAdmin, setHubAdmin and getCollectionNames
   * do not see a null permissions object.
   */
  private HubPermissions permissions = new HubPermissions();

  private boolean resetPassword;
  private boolean forceChangePassword;

  @Override
  public int getInvalidLogins() {
    return invalidLogins;
  }

  @Override
  public void setInvalidLogins(int invalidLogins) {
    this.invalidLogins = invalidLogins;
  }

  @Override
    public boolean isEnabled() {
    // Only status 0 counts as enabled, so a locked user (status 3) is neither enabled nor disabled
    // by these predicates.
    return status==0;
  }

  public boolean isDisabled() {
    return status==1;
  }

  @Override
  public boolean isLocked() {
    return status==3;
  }

  @Override
    public int getStatus() {
    return status;
  }

  @Override
    public void setStatus(int status) {
    this.status = status;
  }

  public String getFullName() {
    return fullName;
  }

  public boolean hasFullName() {
    return fullName!=null;
  }

  public void setFullName(String fullName) {
    this.fullName = fullName;
  }

  public String getEmail() {
    return email;
  }

  /**
   * Checks whether this User has a non-null email value.
   *
   * @return true if this User has a non-null email value, false
   *         otherwise
   */
  public boolean hasEmail() {
    return email != null;
  }

  public void setEmail(String email) {
    this.email = email;
  }


  @Override
  public int getId() {
    return id;
  }

  @Override
  public void setId(int id) {
    this.id = id;
  }

  /**
   * Identifier and user name share the same field, so setIdentifier and setUserName overwrite each
   * other.
   */
  @Override
  public String getIdentifier() {
    return getUserName();
  }

  @Override
  public void setIdentifier(String identifier) {
    setUserName(identifier);
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  /**
   * Any non-zero type, not one specific value, makes this an API client.
   */
  public boolean isApiClient() {
    return userType!=0;
  }

  @Override
  public int getType() {
    return userType;
  }

  @Override
  public void setType(int userType) {
    this.userType = userType;
  }

  @Override
  public boolean isHubAdmin() {
    return permissions.isHubAdmin();
  }

  @Override
  public void setHubAdmin(boolean hubAdmin) {
    permissions.setHubAdmin(hubAdmin);
  }

  @Override
  public HubPermissions getPermissions() {
    return permissions;
  }

  /**
   * @return whether the password is to be reset
   */
  public boolean isResetPassword() {
    return resetPassword;
  }

  /**
   * Sets whether the password is to be reset; a reset also forces a password change.
   *
   * @param resetPassword boolean
   */
  public void setResetPassword(boolean resetPassword) {
    this.resetPassword = resetPassword;
    // Setting a reset turns forced change on, but clearing the reset leaves forceChangePassword as
    // it was; setForceChangePassword must be called to clear it.
    if (resetPassword) {
      forceChangePassword = true;
    }
  }

  public boolean isForceChangePassword() {
    return forceChangePassword;
  }

  public void setForceChangePassword(boolean forceChangePassword) {
    this.forceChangePassword = forceChangePassword;
  }

  @Override
  public Date getLastLogin() {
    return lastLogin;
  }

  @Override
  public void setLastLogin(Date lastLogin) {
    this.lastLogin = lastLogin;
  }

  @Override
  public String toString() {
    // Output includes user name, email and permissions but not the user type.
    StringBuilder sb = new StringBuilder("User { ");
    sb.append("id = ").append(id).append(", ");
    sb.append("userName = ").append("'").append(userName).append("', ");
    sb.append("fullName = ").append("'").append(fullName).append("', ");
    sb.append("email = ").append("'").append(email).append("', ");
    sb.append("status = ").append(status).append(", ");
    sb.append("invalidLogins = ").append(invalidLogins).append(", ");
    sb.append("lastLogin = ").append(lastLogin).append(", ");
    sb.append("permissions = ").append(permissions).append(", ");
    sb.append("resetPassword = ").append(resetPassword).append(", ");
    sb.append("forceChangePassword = ").append(forceChangePassword);
    sb.append(" }");
    return sb.toString();
  }

  @Override
  public Set<String> getCollectionNames() {
    return permissions.getCollectionsSet();
  }

  /**
   * Checks run in the order null, whitespace, too long, too short, so a null name never reaches
   * the regex and the first failed rule is the one reported; for example "a b" fails on whitespace
   * before length is looked at.
   */
  public static void validateUserName(String username) throws InputValidationException {
    if (username == null) {
      throw new InputValidationException(new LocalizableMessage(
          "User name cannot be null", "username", username),
          new String[] {"parameter", "value"});
    }

    // The \s pattern finds a space, tab or line break anywhere in the name.
    if (Pattern.compile("\\s").matcher(username).find()) {
      throw new InputValidationException(new LocalizableMessage(
          "User name must not contain any whitespace characters"));
    }

    int len = username.length();
    if (len > MAX_CHARACTERS_USERNAME) {
      throw new InputValidationException(new LocalizableMessage(
          "User name cannot be longer than {2} characters",
          "username", username, MAX_CHARACTERS_USERNAME),
          new String[] {"parameter", "value", "length"});
    }
    // Lengths 2 through 256 pass; "a" is rejected here, while "ab" is accepted.
    if (len < MIN_CHARACTERS_USERNAME) {
      throw new InputValidationException(new LocalizableMessage(
          "User name must be greater than {2} characters",
          "username", username, MIN_CHARACTERS_USERNAME),
          new String[] {"parameter", "value", "length"});
    }

  }

  /**
   * A null email passes without error; only the length is checked, not the address format.
   */
  public static void validateEmail(String email) throws InputValidationException {
    if (email == null) {
      return;
    }

    if (email.length() > MAX_CHARACTERS_EMAIL) {
      throw new InputValidationException(new LocalizableMessage(
          "Cannot be longer than {0} characters", new Object[] {Integer.toString(MAX_CHARACTERS_EMAIL)}),
          new String[] {"email"});
    }
  }

  /**
   * As with email, null passes and only a length over 255 characters fails.
   */
  public static void validateFullName(String fullname) throws InputValidationException {
    if (fullname == null) {
      return;
    }

    if (fullname.length() > MAX_CHARACTERS_FULLNAME) {
      throw new InputValidationException(new LocalizableMessage(
          "Cannot be longer than {0} characters", new Object[] {Integer.toString(MAX_CHARACTERS_FULLNAME)}),
          new String[] {"fullname"});
    }
  }

  /**
   * Converts a user name to lower case.
   */
  public static String normaliseUserName(String userName) {
    // Throws NullPointerException on a null name, and uses the default locale for the case
    // mapping.
    return userName.toLowerCase();
  }

  @Override
  public boolean isUser() {
    return true;
  }

}
