/*
 * Checks cookies, basic credentials and bearer tokens by sending a JSON request with an action
 * name through the configuration provider's requestRuntimeAuth, and caches identities that
 * succeed. Each authenticate method builds a cache key from a type prefix, the credential and the
 * optional deployment identifier. A live cache entry answers OK at once; otherwise the remote
 * status code is mapped through AuthenticationStatus.fromCode, and the entry is cached on OK and
 * evicted on any other status. Failures are logged and returned as ERROR, while
 * generateBearerToken bypasses the cache and throws instead.
 */
package com.oracle.determinations.util.authentication;

import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Authenticate using runtime security provider. 
 * 
 */
public class CloudRuntimeSecurityProvider implements RuntimeSecurityProvider {

    private static Logger logger = LogManager.getLogger(CloudRuntimeSecurityProvider.class);
    private final RuntimeConfigurationProvider configProvider;
    /**
     * One cache serves all three credential types. The "cookie:", "basic:" and "bearer:" key
     * prefixes keep their entries apart, and clearAuthenticationCache empties them together.
     */
    private final AuthenticationCache tokenCache = new AuthenticationCache();

    /**
     * Creates the service with the given configuration provider.
     * 
     * @param configProvider
     *            the configuration provider to use
     */
    public CloudRuntimeSecurityProvider(RuntimeConfigurationProvider configProvider) {
        this.configProvider = configProvider;
    }

    public RuntimeConfigurationProvider getConfigProvider() {
        return configProvider;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.oracle.determinations.util.authentication.RuntimeSecurityProvider#authenticateCookie(java.lang.String,
     * java.lang.String, com.oracle.determinations.util.configuration.DeploymentService)
     */
    @Override
    public AuthenticationResult authenticateCookie(String cookieValue, String deploymentIdentifier, DeploymentService service) {

        // Check for identity in the cache
        String cacheKey = "cookie:" + cookieValue + ((deploymentIdentifier != null) ? ":" + deploymentIdentifier : "");
        // The key comes from the cookie and the deployment, e.g. cookie "abc" with deployment "d1"
        // gives "cookie:abc:d1", and with no deployment gives "cookie:abc".
        AuthenticationInfo cookieInfo = tokenCache.get(cacheKey);
        if (cookieInfo != null && !cookieInfo.isExpired()) {
            return new AuthenticationResult(AuthenticationStatus.OK, cookieInfo.getIdentity());
        }

        // Not found in cache, lookup in config API
        try {
            // A null service is sent as a null deploymentService value rather than causing a
            // failure here.
            JSONObject request = new JSONObject().put("action", "cookieAuth").put("cookie", cookieValue)
                    .put("deploymentService", service != null ? service.toString() : null).put("identifier", deploymentIdentifier);
            HttpResponse response = configProvider.requestRuntimeAuth(request);
            AuthenticationStatus authStatus = AuthenticationStatus.fromCode(response.getResponseCode());
            String identity = null;
            if (authStatus == AuthenticationStatus.OK) {
                String content = StreamUtils.toUTF8String(response.getInputStream());
                JSONObject result = new JSONObject(content);
                identity = result.getString("id");
                // "expires" is stored as-is and later compared with System.currentTimeMillis, so
                // it must be absolute epoch milliseconds. A past value produces an entry that the
                // next lookup discards.
                long expiryTime = result.getLong("expires");
                tokenCache.put(cacheKey, new AuthenticationInfo(identity, expiryTime));

            } else {
                // A non-OK status evicts any entry for this key, so the next call goes to the
                // remote service again.
                tokenCache.remove(cacheKey);
            }
            return new AuthenticationResult(authStatus, identity);
        } catch (Exception ex) {
            // Transport errors, unparseable JSON, a missing "id" or "expires", and unknown status
            // codes all end here as ERROR with no identity.
            logger.error("Error validating cookie", ex);
            return new AuthenticationResult(AuthenticationStatus.ERROR);
        }
    }

    /**
     * Synchronized on the provider, so basic and bearer checks, including their remote calls, run
     * one at a time. authenticateCookie takes no such lock and relies on the cache's own locking.
     */
    @Override
    public synchronized AuthenticationResult authenticateBasic(String username, String password, String deploymentIdentifier,
            DeploymentService service) {
        AuthenticationResult authResponse = null;
        try {
            // The key holds the username and deployment but not the password, e.g.
            // "basic:user1:d1". A different password therefore looks up the same entry.
            String cacheKey = "basic:" + username + ((deploymentIdentifier != null) ? ":" + deploymentIdentifier : "");
            // search in the cache
            AuthenticationInfo userInfo = tokenCache.get(cacheKey);
            
            if (userInfo != null && !userInfo.isExpired()) {
                // A cached entry answers only when the encoder matches the supplied password
                // against the stored encoded one. On a mismatch the code falls through to the
                // remote check, which replaces or evicts the entry.
                if(EncoderFactory.getStandardEncoder().compare(userInfo.getPassword(), password)){
                    return new AuthenticationResult(AuthenticationStatus.OK, userInfo.getIdentity());
                }
            } 
            
            JSONObject request = new JSONObject().put("action", "dsbasic")
                    .put("user", username)
                    .put("password",password)
                    .put("deploymentService", service != null ? service.toString() : null)
                    .put("identifier", deploymentIdentifier);
            HttpResponse response = configProvider.requestRuntimeAuth(request);
            AuthenticationStatus authStatus = AuthenticationStatus.fromCode(response.getResponseCode());
            String identity = null;
            if (authStatus == AuthenticationStatus.OK) {
                String content = StreamUtils.toUTF8String(response.getInputStream());
                JSONObject result = new JSONObject(content);
                identity = result.getString("id");
                long expiryTime = result.getLong("expires");
                // The password is stored in encoded form so that later calls can check it with the
                // encoder's compare instead of calling the remote service.
                tokenCache.put(cacheKey, new AuthenticationInfo(identity, EncoderFactory.getStandardEncoder().encodeToString(password), expiryTime));
            }
            else {
                tokenCache.remove(cacheKey);
            }
            authResponse = new AuthenticationResult(authStatus, identity);
        } catch (Exception ex) {
            logger.error("Exception while validate basic auth", ex);
            authResponse = new AuthenticationResult(AuthenticationStatus.ERROR);
        }
        return authResponse;
    }

    @Override
    public synchronized AuthenticationResult authenticateBearerToken(String securityToken, String deploymentIdentifier,
            DeploymentService service) {
        
        try {
            String cacheKey = "bearer:" + securityToken + ((deploymentIdentifier != null) ? ":" + deploymentIdentifier : "");
            // search in the cache
            AuthenticationInfo tokenInfo = tokenCache.get(cacheKey);
            // A token found in the cache is accepted until the expiry the service returned, with
            // no remote call.
            if (tokenInfo != null && !tokenInfo.isExpired()) {
                return new AuthenticationResult(AuthenticationStatus.OK, tokenInfo.getIdentity());
            }

            // Not found in cache, lookup in config API
            JSONObject authJson = new JSONObject().put("action", "bearerAuth")
                    .put("token", securityToken)
                    .put("deploymentService", service != null ? service.toString() : null)
                    .put("identifier", deploymentIdentifier);
            HttpResponse response = configProvider.requestRuntimeAuth(authJson);
            AuthenticationStatus authStatus = AuthenticationStatus.fromCode(response.getResponseCode());
            String identity = null;
            if (authStatus == AuthenticationStatus.OK) {
                String content = StreamUtils.toUTF8String(response.getInputStream());
                JSONObject result = new JSONObject(content);
                identity = result.getString("id");
                long expiryTime = result.getLong("expires");
                tokenCache.put(cacheKey, new AuthenticationInfo(identity, expiryTime));
            }
            else {
                tokenCache.remove(cacheKey);
            }
            return new AuthenticationResult(authStatus, identity);
        } catch (Exception ex) {
            logger.error("Error validating bearer token", ex);
            return new AuthenticationResult(AuthenticationStatus.ERROR);
        }                             
    }

	/**
	 * Unlike the authenticate methods, this reports failure by throwing AuthenticationException. A
	 * non-200 code throws "Login Failed.", and any other exception, including one from a null
	 * service, is logged and wrapped.
	 */
	@Override
	public String generateBearerToken(String clientId, String clientSecret, DeploymentService service) {
		try {
			JSONObject requestJSON = new JSONObject().put("action", "generateBearerToken").put("clientId", clientId)
					.put("clientSecret", clientSecret).put("deploymentService", service.toString());

			HttpResponse response = configProvider.requestRuntimeAuth(requestJSON);

			if (response.getResponseCode() != 200) {
				throw new AuthenticationException("Login Failed.");
			}

			String content = StreamUtils.toUTF8String(response.getInputStream());
			JSONObject result = new JSONObject(content);
			return result.getString("token");
		} catch (AuthenticationException ex) {
			// Rethrown unchanged so the login failure above is neither logged nor rewrapped as a
			// generic error.
			throw ex;
		} catch (Exception ex) {
			logger.error("Generating token", ex);
			throw new AuthenticationException("Error generating token", ex);

		}
	}

	@Override
	public void clearAuthenticationCache() {
		// Dropping every entry forces the next check of any credential to call the remote service.
		tokenCache.clear();		
	}


}
