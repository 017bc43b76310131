package com.oracle.determinations.hub.idcs;

/**
 * Indicates that a supplied {@link OAuthToken} was invalid.
 */
public class InvalidTokenException extends RuntimeException
{
  private static final long serialVersionUID = 1L;
  private final OAuthToken token;
  public enum InvalidTokenReason
  {
    /**
     * Both validators in this package raise every failure through this enum; callers that report
     * or branch on a failure switch on it, so adding a constant can leave their switch without a
     * case.
     */
    NO_SUBJECT, EXPIRED, NOT_VALID_YET, SCOPE_MISSING, AUDIENCE_MISSING, COULD_NOT_PARSE, NOT_ACTIVE, REMOTE_FAILURE, OTHER, ERROR_REINITIALISING_JWT, NONCE_DID_NOT_MATCH, ISSUER_DID_NOT_MATCH, AUTHORIZED_PARTY_DID_NOT_MATCH, UNEXPECTED_TOKEN_TYPE
  }

  private final InvalidTokenReason reason;

  /**
   * Indicates a specific problem with a token.
   * @param message
   * @param reason
   * @param token the offending token, may be null
   */
  public InvalidTokenException(String message, InvalidTokenReason reason, OAuthToken token)
  {
    super(message);
    // May be null when the failure came before any token could be built, e.g. COULD_NOT_PARSE or
    // ERROR_REINITIALISING_JWT.
    this.token = token;
    this.reason = reason;
  }

  public InvalidTokenReason getReason()
  {
    return reason;
  }

  /**
   *
   * May return null if the token could not be parsed.
   * @return the offending token
   */
  public OAuthToken getToken()
  {
    return token;
  }

}
