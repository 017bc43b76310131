package com.oracle.determinations.hub.idcs;

import java.io.IOException;
import java.text.ParseException;

/**
 * init() must be called before either validate method, because the JWT implementation keeps a null
 * processor until then.
 */
public interface OAuthTokenValidator
{

  /**
   * Initialise the validator. Usually first used to connect and extract data needed to do real validations, for
   * example obtaining JWK keys for a JWT processor.
   * @throws IOException
   * @throws OAuthCallException
   * @throws ParseException
   */
  public void init() throws IOException, OAuthCallException, ParseException;

  /**
   * Check if access Token is valid for this application. The scopes supplied act as roles required for the
   * token. If checkAudience is set, the token's audience must also match.
   * @return the validated access token
   */
  public OAuthToken validateAccessToken(String accessToken, boolean checkAudience, String... scopes)
      throws InvalidTokenException;

  /**
   *
   * @param idTokenString
   * @param accessTokenString
   * @param nonce
   * @return the OAuth tokens. If this method returns normally will be two OAuth tokens, first the Identity token, then
   *         access token.
   * @throws InvalidTokenException
   */
  public OAuthToken[] validateOpenIdTokenResponse(String idTokenString, String accessTokenString, String nonce)
      throws InvalidTokenException;

}
