package com.oracle.determinations.util.authentication;

import com.oracle.determinations.util.configuration.DeploymentService;

public interface RuntimeSecurityProvider {
	/**
	 * Name of the cookie whose value is passed to authenticateCookie.
	 */
	final static String HUB_AUTH_COOKIE = "opa.hub.auth";

	/**
	 * Maximum idle time of a user token: 30 minutes.
	 */
	public static final long MAX_USER_TOKEN_IDLE_TIME_MILLISECONDS = 30 * 60 * 1000;

	/**
	 * Authenticate a cookie
	 *
	 * @param cookieValue
	 *            The value of the cookie to be authenticated
	 * @param deploymentIdentifier
	 *            the name of the deployment if requesting from a {@link DeploymentService#DESIGN_STUDIO}. (May be null).
	 * @param service
	 *            the name of the deployment service
	 * @return the authentication result
	 */
	AuthenticationResult authenticateCookie(String cookieValue, String deploymentIdentifier, DeploymentService service);

	/**
	 * Authenticate a basic authentication
	 * 
	 * @param username
	 *            The user principal (aka 'username')
	 * @param password
	 *            The user secret (aka 'password')
	 * @param deploymentIdentifier
	 *            the name of the deployment if requesting from a {@link DeploymentService#DESIGN_STUDIO}. (May be null).
	 * @param service
	 *            the name of the deployment service
	 * @return the authentication result
	 */
	AuthenticationResult authenticateBasic(String username, String password, String deploymentIdentifier, DeploymentService service);

	/**
	 * Validate a bearer token.
	 * 
	 * @param token
	 *            The token to validate.
	 * @param deploymentIdentifier
	 *            the name of the deployment if requesting from a {@link DeploymentService#DESIGN_STUDIO}. (May be null).
	 * @param service
	 *            the name of the deployment service
	 * @return the authentication result
	 */
	AuthenticationResult authenticateBearerToken(String token, String deploymentIdentifier, DeploymentService service);

	/**
	 * Generates a bearer token for the given client credentials.
	 * 
	 */
	String generateBearerToken(String clientId, String clientSecret, DeploymentService service);

	/**
	 * Clears authentication cache.
	 */
	void clearAuthenticationCache();

}
