/*
 * Validates signed JWT access tokens and OpenID Connect ID/access token pairs against the settings
 * of an IDCSConnection. init fetches a JWT processor from the connection, and every validation
 * sends the raw string through getClaims and getTokenFromString into an OAuthToken before running
 * claim checks. Every failure is reported as an InvalidTokenException carrying a reason. init must
 * run before any validation, because getClaims uses jwtProcessor directly. A rejected token
 * triggers one re-initialisation and retry, limited by allowReinit to once every 30 seconds.
 */
package com.oracle.determinations.hub.idcs;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.oracle.determinations.hub.idcs.InvalidTokenException.InvalidTokenReason;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import org.apache.log4j.Logger;

public class OAuthAccessTokenValidatorJWT implements OAuthTokenValidator
{
  private static final Logger log = Logger.getLogger(OAuthAccessTokenValidatorJWT.class);

  // make sure not to refresh json more then once every 30s..
  private static final long MIN_TIME_REFRESH = 1000L * 30;
  /**
   * Replaced on each init. All signature and standard claim processing goes through it, so it is
   * null until init has run.
   */
  private ConfigurableJWTProcessor<SecurityContext> jwtProcessor;

  private IDCSConnection idcsConnection;

  /**
   * Milliseconds of the last init. Zero means init has never run, and allowReinit then refuses a
   * refresh.
   */
  private long lastInitTime = 0L;

  public OAuthAccessTokenValidatorJWT(IDCSConnection idcsConnection)
  {
    this.idcsConnection = idcsConnection;
  }

  @Override
  public void init() throws IOException, OAuthCallException, ParseException
  {
    log.info("(re)initializing JWT Access Token Validator");
    lastInitTime = System.currentTimeMillis();
    jwtProcessor = idcsConnection.getJWKProcessor();
  }

  public boolean allowReinit()
  {
    // True only after a first init and once more than MIN_TIME_REFRESH has passed. Example: with
    // init at 100000 ms, a check at 125000 fails because 100000 is not below 95000, while a check
    // at 131000 passes.
    return (lastInitTime > 0) && (lastInitTime < (System.currentTimeMillis() - MIN_TIME_REFRESH));
  }

  private JWTClaimsSet getClaims(String token)
  {
    // Passed as a null context; this code keeps no per-call context for the processor.
    SecurityContext ctx = null;
    JWTClaimsSet claimsSet = null;
    boolean parsed = false;
    try
    {
      claimsSet = jwtProcessor.process(token, ctx);
      parsed = (claimsSet != null);
    }
    catch (BadJOSEException e)
    {
      // A rejection may come from keys that changed since the last load, so the processor is
      // re-fetched once and the token retried. Within 30 s of the last init, the token simply
      // fails as unparsed.
      if (allowReinit())
      {
        try
        {
          init();
          claimsSet = jwtProcessor.process(token, ctx);
          parsed = (claimsSet != null);
        }
        catch (ParseException | BadJOSEException | JOSEException innerE)
        {
          // A second rejection is only logged here; parsed stays false, so the check below reports
          // COULD_NOT_PARSE.
          log.info("Could not parse access token after reinitizing");
        }
        catch (Exception innerE)
        {
          log.error("Error reinitializing JWT", innerE);
          // Any other failure while rebuilding the processor, such as an IOException or
          // OAuthCallException from init, gets its own reason. No token is attached because none
          // was parsed.
          throw new InvalidTokenException("Error Parsing Token", InvalidTokenReason.ERROR_REINITIALISING_JWT, null);
        }
      }
    }
    catch (ParseException | JOSEException e)
    {
      log.info("Could not parse access token");
    }
    if (!parsed)
    {
      // Every parse or signature failure ends here with a null token, so callers never receive a
      // null claims set.
      throw new InvalidTokenException("Could not Parse token", InvalidTokenReason.COULD_NOT_PARSE, null);
    }
    return claimsSet;
  }

  /**
   * Check the token has all of the supplied scopes. Throws an InvalidToken exception
   * @param token
   * @param scopes the scopes required.
   * @throws InvalidTokenException
   */
  private void checkScopes(OAuthToken token, String... scopes) throws InvalidTokenException
  {

    for (String s : scopes)
    {
      // An empty scopes array passes at once. When the token has no scope claim, any required
      // scope fails, e.g. requiring "openid" of a token whose scope set is null.
      if (token.getScope() == null || !token.getScope().contains(s))
      {
        throw new InvalidTokenException("Token did not have required scope " + s, InvalidTokenReason.SCOPE_MISSING,
            token);
      }
    }

  }

  private OAuthToken getTokenFromString(String tokenString) throws ParseException
  {
    JWTClaimsSet claims = getClaims(tokenString);

    // getStringClaim throws ParseException when a claim is not a string. Both public callers turn
    // that into COULD_NOT_PARSE.
    OAuthToken.TokenType type = OAuthToken.getTokenType(claims.getStringClaim("tok_type"));
    OAuthToken token = new OAuthToken(type, tokenString);
    token.setSubject(claims.getSubject());
    token.setExpiryDate(claims.getExpirationTime());
    token.setNotBeforeDate(claims.getNotBeforeTime());
    token.setAuthorizingParty(claims.getStringClaim("azp"));
    token.setIssuer(claims.getIssuer());
    token.setAudience(new HashSet<String>(claims.getAudience()));
    token.setNonce(claims.getStringClaim("nonce"));
    String tokenScope = (String) claims.getClaim("scope");
    if (tokenScope != null)
    {
      // The space-separated scope claim becomes a set, e.g. "openid opa-hub/api" gives {"openid",
      // "opa-hub/api"}. Without the claim, scope stays null.
      token.setScope(new HashSet<String>(Arrays.asList(tokenScope.split(" "))));
    }
    return token;
  }

  @Override
  public OAuthToken validateAccessToken(String accessTokenString, boolean checkAudience, String... scopes)
      throws InvalidTokenException
  {
    try
    {
      OAuthToken token = getTokenFromString(accessTokenString);
      // Checks run in a fixed order and stop at the first failure: type, subject, issuer, optional
      // audience, scopes, not-before, expiry. The reason reported is the first one that fails.
      if (token.getTokenType() != OAuthToken.TokenType.ACCESS_TOKEN)
      {
        throw new InvalidTokenException("Not an Access Token", InvalidTokenReason.UNEXPECTED_TOKEN_TYPE, token);
      }
      if (token.getSubject() == null)
      {
        throw new InvalidTokenException("No Subject found in accessToken", InvalidTokenReason.NO_SUBJECT, token);
      }

      // Requires an exact string match with the issuer the connection reports; a missing issuer
      // claim fails too.
      if (token.getIssuer() == null || !token.getIssuer().equals(idcsConnection.getIssuer()))
      {
        throw new InvalidTokenException("Issuer in id_token did not match", InvalidTokenReason.ISSUER_DID_NOT_MATCH, token);
      }

      if (checkAudience)
      {
        String audienceUri = idcsConnection.getAudience();
        if (!token.getAudience().contains(audienceUri))
        {
          throw new InvalidTokenException("Token did not have required audience " + audienceUri,
              InvalidTokenReason.AUDIENCE_MISSING, token);
        }
      }

      checkScopes(token, scopes);
      // maybe not always ideal - works if the token/server are in different time zones, not if the time is not well
      // synchronized.
      Date now = Calendar.getInstance().getTime();
      // A missing not-before or expiry date skips that time check here. The OpenID path below
      // handles the access token differently.
      if (token.getNotBeforeDate() != null && token.getNotBeforeDate().after(now))
      {
        throw new InvalidTokenException("Token will only be valid after" + token.getNotBeforeDate(),
            InvalidTokenReason.NOT_VALID_YET, token);
      }
      if (token.getExpiryDate() != null && token.getExpiryDate().before(now))
      {
        throw new InvalidTokenException("Token has expired. Expiry = " + token.getExpiryDate(),
            InvalidTokenReason.EXPIRED, token);
      }
      log.debug("accessToken is valid");
      return token;
    }
    catch (ParseException e)
    {
      log.error("error parsing token", e);
      throw new InvalidTokenException("Could not parse token", InvalidTokenReason.COULD_NOT_PARSE, null);
    }
  }

  @Override
  public OAuthToken[] validateOpenIdTokenResponse(String idTokenString, String accessTokenString, String nonce)
      throws InvalidTokenException
  {
    try
    {
      // Both strings are fully parsed and signature-checked before any claim check, so a bad
      // access token fails as COULD_NOT_PARSE even when the ID token is fine.
      OAuthToken idtoken = getTokenFromString(idTokenString);
      OAuthToken atToken = getTokenFromString(accessTokenString);

      if (idtoken.getTokenType() != OAuthToken.TokenType.IDENTITY_TOKEN)
      {
        throw new InvalidTokenException("Not an Identity Token", InvalidTokenReason.UNEXPECTED_TOKEN_TYPE, idtoken);
      }

      if (idtoken.getIssuer() == null || !idtoken.getIssuer().equals(idcsConnection.getIssuer()))
      {
        throw new InvalidTokenException("Issuer in id_token did not match", InvalidTokenReason.ISSUER_DID_NOT_MATCH, idtoken);
      }

      // The authorized party must equal this client's ID, so an ID token issued to another client
      // is rejected even when the issuer matches.
      if (idtoken.getAuthorizingParty() == null || !idtoken.getAuthorizingParty().equals(idcsConnection.getClientId()))
      {
        throw new InvalidTokenException("Authorized party in id_token did not match",
            InvalidTokenReason.AUTHORIZED_PARTY_DID_NOT_MATCH, idtoken);
      }

      final String audienceUri = idcsConnection.getOpenIdAudience();
      if (!idtoken.getAudience().contains(audienceUri))
      {
        throw new InvalidTokenException("Token did not have required audience " + audienceUri,
            InvalidTokenReason.AUDIENCE_MISSING, idtoken);
      }

      // With several audiences, the authorized party must also be one of them. A single matching
      // audience is enough without it.
      if (idtoken.getAudience().size() > 1 && (idtoken.getAuthorizingParty() == null
          || !idtoken.getAudience().contains(idtoken.getAuthorizingParty())))
      {
        throw new InvalidTokenException("authorized party not present or is not in audience " + audienceUri,
            InvalidTokenReason.AUDIENCE_MISSING, idtoken);
      }
      // The nonce is the value this side generated when redirecting to the login page. Comparing
      // it ties the ID token to that login attempt.
      if (!nonce.equals(idtoken.getNonce()))
      {
        throw new InvalidTokenException("Nonce in id token did not match", InvalidTokenReason.NONCE_DID_NOT_MATCH,
            idtoken);
      }

      // maybe not always ideal - works if the token/server are in different time zones, not if the time is not well
      // synchronized.
      Date now = Calendar.getInstance().getTime();
      if (idtoken.getExpiryDate() != null && idtoken.getExpiryDate().before(now))
      {
        throw new InvalidTokenException("Identity Token has expired. Expiry = " + idtoken.getExpiryDate(),
            InvalidTokenReason.EXPIRED, idtoken);
      }
      if (idtoken.getNotBeforeDate() != null && idtoken.getNotBeforeDate().after(now))
      {
        throw new InvalidTokenException("Identity Token will only be valid after" + idtoken.getNotBeforeDate(),
            InvalidTokenReason.NOT_VALID_YET, idtoken);
      }
      // Unlike the ID token, the access token must carry an expiry here; a missing expiry is
      // reported as EXPIRED.
      if (atToken.getExpiryDate() == null || atToken.getExpiryDate().before(now))
      {
        throw new InvalidTokenException("Access Token has expired. Expiry = " + atToken.getExpiryDate(),
            InvalidTokenReason.EXPIRED, atToken);
      }
      if (atToken.getNotBeforeDate() != null && atToken.getNotBeforeDate().after(now))
      {
        throw new InvalidTokenException("Access Token will only be valid after" + atToken.getNotBeforeDate(),
            InvalidTokenReason.NOT_VALID_YET, atToken);
      }
      // at least openid scope is required
      checkScopes(atToken, OAuthUtil.OPEN_ID_SCOPE);

      // The order is fixed: the ID token first, then the access token, as callers index the array.
      return new OAuthToken[] { idtoken, atToken };

    }
    catch (ParseException e)
    {
      log.error("error parsing token", e);
      throw new InvalidTokenException("Could not parse token", InvalidTokenReason.COULD_NOT_PARSE, null);
    }
  }
}
