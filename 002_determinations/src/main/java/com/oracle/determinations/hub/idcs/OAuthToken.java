/*
 * Holds the claims read from one signed token alongside its raw string. The type and raw string
 * are fixed at construction. The validator fills the other fields with setters after parsing and
 * reads them back for its checks, so any field may be null when the claim was absent.
 */
package com.oracle.determinations.hub.idcs;

import java.util.Date;
import java.util.Set;

public class OAuthToken
{
  public enum TokenType
  {
    ACCESS_TOKEN, IDENTITY_TOKEN
  }

  private final TokenType tokenType;
  private final String token;
  private String subject;
  private Date expiryDate;
  private Set<String> audience;
  private Set<String> scope;
  private Date notBeforeDate;
  private String issuer;
  private String authorizingParty;
  private String nonce;

  /**
   * The assertions only run when Java assertions are enabled; otherwise null arguments are stored
   * as given.
   */
  public OAuthToken(TokenType tokenType, String token)
  {
    assert tokenType != null;
    assert token != null;
    this.tokenType = tokenType;
    this.token = token;
  }

  public static TokenType getTokenType(String tokenType)
  {
    // Maps the token-type claim: "AT" gives ACCESS_TOKEN, "IT" gives IDENTITY_TOKEN, and any other
    // value gives null. A null argument makes the string switch throw NullPointerException.
    switch (tokenType)
    {
    case "AT":
      return TokenType.ACCESS_TOKEN;
    case "IT":
      return TokenType.IDENTITY_TOKEN;
    default:
      return null;
    }
  }

  public String getToken()
  {
    return token;
  }

  public TokenType getTokenType()
  {
    return tokenType;
  }

  public String getAuthorizingParty()
  {
    return authorizingParty;
  }

  public String getIssuer()
  {
    return issuer;
  }

  public Set<String> getScope()
  {
    return scope;
  }

  public void setScope(Set<String> scope)
  {
    // Keeps the given set itself, so later changes to that set show through getScope.
    this.scope = scope;
  }

  public Date getExpiryDate()
  {
    return expiryDate;
  }

  public void setExpiryDate(Date expiryDate)
  {
    this.expiryDate = expiryDate;
  }

  public Set<String> getAudience()
  {
    return audience;
  }

  public void setAudience(Set<String> audienceSet)
  {
    // Stores the caller's set by reference, like setScope; the validator passes a fresh HashSet.
    this.audience = audienceSet;
  }

  public String getSubject()
  {
    return subject;
  }

  public Date getNotBeforeDate()
  {
    return notBeforeDate;
  }

  public void setNotBeforeDate(Date notBeforeDate)
  {
    this.notBeforeDate = notBeforeDate;
  }

  public void setIssuer(String issuer)
  {
    this.issuer = issuer;
  }

  public void setAuthorizingParty(String authorizingParty)
  {
    this.authorizingParty = authorizingParty;
  }

  public void setSubject(String subject)
  {
    this.subject = subject;
  }

  public String getNonce()
  {
    return nonce;
  }

  public void setNonce(String nonce)
  {
    this.nonce = nonce;
  }

}
