/*
 * Decides how REST requests to the determinations server are authorized, using hub settings and
 * user services. getInstance creates a provider, and initialise registers monitor listeners that
 * keep three values current: the Web Service API restriction, the Assess API feature flag and the
 * identity management mode. isAuthorizationRequired uses the first two.
 * generateAuthenticatedSecurityToken issues a token after a password login and a role check.
 * getAuthorizedUserFromSecurityToken checks a token, and when the hub reports it expired under
 * EXTERNAL_IDCS it validates the token again through the IDCS validator. Failures become REST
 * exceptions that carry HTTP status meaning.
 */
package com.oracle.determinations.server.plugins;

import com.oracle.determinations.hub.exception.AuthenticationLockedException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.LoginFailedException;
import com.oracle.determinations.hub.exception.LoginTokenExpiredException;
import com.oracle.determinations.hub.idcs.InvalidTokenException;
import com.oracle.determinations.hub.idcs.OAuthTokenValidator;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.IdentityManagement;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.model.SecurityToken;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeFeatureSetChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeFeatureSetChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeIdentityManagerChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeIdentityManagerChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertyChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertyChangeListener;
import com.oracle.determinations.hub.service.SecurityTokenService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.web.rest.ex.RESTException;
import com.oracle.determinations.web.rest.ex.RESTForbiddenException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;
import com.oracle.determinations.web.rest.ex.RESTUnauthorizedException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * The restriction flags are written from monitor notifications and read on request threads; the
 * synchronized accessors keep the two sides consistent.
 */
public class HubDSRESTSecurityProvider implements DSRESTSecurityProvider {
    private static final Logger LOGGER = Logger.getLogger(HubDSRESTSecurityProvider.class);
    /**
     * Both services are looked up when the object is created, including for the instance used only
     * to call getInstance.
     */
    private final UserService userService = ServiceLocator.getInstance().getUserService();
    private final SecurityTokenService tokenService = ServiceLocator.getInstance().getSecurityTokenService();
    private boolean webApiRestricted = false;
    private boolean assessApiRestricted = false;
    /**
     * Set from the monitor at initialise and replaced on every identity management change;
     * tokenValidator is only fetched while this is EXTERNAL_IDCS.
     */
    private IdentityManagement identityManagement;
    private OAuthTokenValidator tokenValidator;

    /**
     * Null means not yet initialised or already destroyed; initialise and destroy both depend on
     * this.
     */
    private HubRuntimeMonitor monitor = null;
    private HubRuntimePropertyChangeListener webApiChangeListener = null;
    private HubRuntimeFeatureSetChangeListener assessFeatureSetChangeListener = null;
    private HubRuntimeIdentityManagerChangeListener idmListener = null;
    
    @Override
    public DSRESTSecurityProvider getInstance(DSRESTSecurityProviderInitArgs args) {
    	// Every call returns a separate provider with its own listener registrations; the init
    	// arguments are not used.
    	HubDSRESTSecurityProvider instance = new HubDSRESTSecurityProvider();
        instance.initialise();
        return instance;
    }
    
    private void initialise()
    {
        LOGGER.debug("Initialising instance");
        // Always true for a freshly created instance, so listeners are registered once per
        // provider.
        if(monitor==null)
        {
            monitor = HubRuntimeMonitor.getInstance();
            webApiChangeListener = new WebApiPropertyChangeListener();
            // Registering also returns the current value, which sets the starting restriction; a
            // null or wrongly named property is logged and leaves the flag false.
            Property p = monitor.addWebServiceApiPropertiesListener(webApiChangeListener);
            setWebApiRestricted(p);
            
            assessFeatureSetChangeListener = new AssessFeatureSetChangeListener();
            // The returned feature set fixes the starting Assess restriction; later changes arrive
            // through the listener.
            HubFeatureSet f = monitor.addHubFeatureSetChangeListener(assessFeatureSetChangeListener);
            setAssessApiRestricted(f);

            // On a switch to EXTERNAL_IDCS a new validator is fetched; on a switch away the old
            // validator stays but is no longer consulted, because the expired-token path checks
            // the mode first.
            idmListener = new HubRuntimeIdentityManagerChangeListener() {
                @Override
                public void notify(HubRuntimeIdentityManagerChangeEvent event) {
                    identityManagement = event.identityManagement;
                    if (event.identityManagement == IdentityManagement.EXTERNAL_IDCS) {
                        try {
                            tokenValidator = ServiceLocator.getInstance().getIdentityManagementService()
                                    .getIDCSConnection().getTokenValidator();
                        } catch (HubRuntimeException e) {
                            throw new RuntimeException("Error initializing DSRESTSecurityProvider", e);
                        }
                    }
                }
            };
            // The returned mode covers the state at registration; the try below fetches the
            // validator for it, since the listener only reacts to later changes.
            identityManagement = monitor.addIdentityManagementChangeListener(idmListener);
        }
        // A HubRuntimeException here is wrapped in an unchecked exception, so getInstance fails
        // instead of returning a provider that cannot validate IDCS tokens.
        try {
            if (identityManagement == IdentityManagement.EXTERNAL_IDCS) {
                this.tokenValidator = ServiceLocator.getInstance().getIdentityManagementService()
                        .getIDCSConnection().getTokenValidator();
            }
        } catch (HubRuntimeException e) {
            throw new RuntimeException("Error initializing DSRESTSecurityProvider", e);
        }
    }
    
    @Override
    public void destroy()
    {
        LOGGER.debug("Destroying instance");
        // Only the Web API and feature-set listeners are removed here, and monitor is reset to
        // null.
        if(monitor!=null){
            if(webApiChangeListener!=null) {
                monitor.removeWebServiceAPIPropertyListener(webApiChangeListener);
                webApiChangeListener = null;
            }
            if(assessFeatureSetChangeListener!=null) {
                monitor.removeHubFeatureSetChangeListener(assessFeatureSetChangeListener);
                assessFeatureSetChangeListener = null;
            }
            monitor = null;
        }
    }
    
    /**
     * Updates whether the Web Service API is restricted to only authorized users.
     * Restricted when the 'web_service_api_status' property is 1 ('On').
     * @param property - The property containing the status, expects 'web_service_api_status'
     */
    private synchronized void setWebApiRestricted(Property property) {
        // Only a property named web_service_api_status is accepted; for anything else, including
        // null, the previous flag is kept and an error is logged.
        if(property!=null && property.getName().equals("web_service_api_status")) {
            // The null check comes first because comparing a null Integer with 1 would throw on
            // unboxing. For example, 1 means restricted, while 0 or null means unrestricted.
            webApiRestricted = property.getIntegerValue()!=null &&
                    property.getIntegerValue()==1;
            LOGGER.debug("Changed configuration for Web Service API Restriction. " +
                    "Value = '" + property.getIntegerValue() + "', " +
                    "Restricted = '" + webApiRestricted + "'");
        } else {
            LOGGER.error("Unexpected property '"+property+"' passed. " +
                    "Expected '"+"web_service_api_status"+"'");
        }
    }
    
    private synchronized boolean isWebApiRestricted() {
        return webApiRestricted;
    }
    
    private synchronized void setAssessApiRestricted(HubFeatureSet featureSet) {
        // Restricted is the inverse of the feature flag, so a feature set with the Assess API
        // disabled makes batch requests forbidden.
        assessApiRestricted = !featureSet.isEnabledAssessAPI();
        LOGGER.debug("Changed feature configuration for Assess API. " +
                "Enabled = " + featureSet.isEnabledAssessAPI());
    }
    
    private synchronized boolean isAssessApiRestricted() {
        return assessApiRestricted;
    }
    
    private boolean isBatchRequest(HttpServletRequest request)
    {
    	String servletPath = request.getServletPath();
    	// One leading slash is dropped before comparing, so "/batch" and "batch" match but
    	// "/batch/run" does not.
    	if(servletPath.startsWith("/"))
    	{
    		servletPath = servletPath.substring(1);
    	}
    	LOGGER.debug("Confirming batch request. Batch URI = 'batch, "+
                "Servlet Path = '"+servletPath+"'");
    	return servletPath.equals("batch");
    }
    
    @Override
    public boolean isAuthorizationRequired(HttpServletRequest request) {
        LOGGER.debug("Authorizing request: " + request.getRequestURI());
        // A batch request is refused with a 403 whenever the Assess API is off, even if the Web
        // API needs no authorization.
        if(isBatchRequest(request) && isAssessApiRestricted())
        {
        	LOGGER.debug("Denying access to batch service.");
        	throw new RESTForbiddenException("Assess API cannot be accessed");
        }
    	LOGGER.debug("Checking Web API restriction");
        // For all other requests, authorization is required only while the Web Service API is
        // restricted.
        return isWebApiRestricted();
    }
    
    /**
     * Inner (non-static) classes, so notifications go through the provider's synchronized setters.
     */
    private class WebApiPropertyChangeListener implements HubRuntimePropertyChangeListener {
        /** {@inheritDoc}
         Listens for 'web_service_api_status'
         */
        @Override
        public void notify(HubRuntimePropertyChangeEvent event) {
            setWebApiRestricted(event.getProperty());
        }        
    }
    
    private class AssessFeatureSetChangeListener implements HubRuntimeFeatureSetChangeListener
    {
        @Override
        public void notify(HubRuntimeFeatureSetChangeEvent event) {
            setAssessApiRestricted(event.getFeatureSet());
        }
    }
    
    @Override
    public String generateAuthenticatedSecurityToken(String userId, String password) {
        LOGGER.debug("Generating authenticated security token for user '"+userId+"'");
        try {
            // The password login happens before the role check, so bad credentials fail here
            // before any permission is looked at.
            AuthenticationEntity client = userService.authenticateAndGetClient(userId, password);
			// A user who logs in correctly but lacks the Web Service API role gets a 403 and no
			// token.
			if(!client.getPermissions().hasRole("Web Service API")) {
            	LOGGER.debug("Access denied as API is restricted to users with '"+
                        "Determinations API"+"' role.");
            	throw new RESTForbiddenException("User '"+userId+"' does not"+
                        " have '"+"Determinations API"+"' permission.");
            }
            // Tokens are issued by user ID only after both checks pass;
            // getSecurityTokenExpirySeconds gives their advertised lifetime.
            SecurityToken token = tokenService.issueUserToken(userId);
            LOGGER.debug("Security token generated");
            return token.getTokenValue();
        } catch (LoginFailedException | AuthenticationLockedException ex) {
            // Failed or locked logins map to 403 Forbidden, not 401.
            LOGGER.debug("Denying access as authentication failed or is locked");
            throw new RESTForbiddenException(ex.getMessage());
        }
        catch (RESTException ex)
        {
        	// This catch must stay ahead of the generic one, so the role check's 403 passes
        	// through unchanged instead of becoming a 500.
        	throw ex;
        }
        catch (Exception ex) {
            // Any other failure is logged and reported as a 500 carrying the original message.
            LOGGER.error("Unexpected error occurred while generating security token", ex);
            throw new RESTInternalServerException(ex.getMessage());
        }

    }
    
    /**
     * @param securityToken A security token previously generated by {@link #generateAuthenticatedSecurityToken} 
     * @return The ID of the authorized user for the security-token
     * @throws RESTUnauthorizedException if the token is invalid or has expired.
     */
    @Override
    public String getAuthorizedUserFromSecurityToken(String securityToken) {
    	try {
    		// The hub token service checks the token first, and the same role check follows, so a
    		// valid token alone is not enough.
    		AuthenticationEntity client = tokenService.verifyToken(securityToken);
			if(!client.getPermissions().hasRole("Web Service API")) {
            	LOGGER.debug("Access denied as API is restricted to users with '"+
                        "Determinations API"+"' role.");
            	throw new RESTForbiddenException("API Client '"+client.getIdentifier()+"' does"+
                        " not have '"+"Determinations API"+"' permission.");
            }
    		return client.getIdentifier();
		} catch (LoginTokenExpiredException e) {
		    // Expiry gets a second chance only under EXTERNAL_IDCS; in other modes an expired
		    // token always ends in a 401 marked ExpiredToken.
		    if (this.identityManagement == IdentityManagement.EXTERNAL_IDCS) {
	            String identifier = null;
	            try {
                    // In this path the token is treated as an IDCS access token and checked by the
                    // validator with "determinations-server"; the subject it returns becomes the
                    // user ID.
                    identifier = this.tokenValidator.validateAccessToken(securityToken, true,
                            "determinations-server").getSubject();
                    // The user is loaded and the login recorded before the role check, so a user
                    // without the role is still recorded as logged in before being refused.
                    AuthenticationEntity client = userService.getAuthEntityAndRecordLogin(identifier);

                    if(!client.getPermissions().hasRole("Web Service API")) {
                        LOGGER.debug("Access denied as API is restricted to users with '" + 
                                "Determinations API"+"' role.");
                        throw new RESTForbiddenException("User '" + client.getIdentifier()+"' does"+
                                " not have '"+"Determinations API"+"' permission.");
                    }
                    return client.getIdentifier();
	            } catch (InvalidTokenException e1) {
                    // Exceptions thrown inside this catch block are not caught by the outer try's
                    // later clauses, so each leaves the method as thrown.
                    throw new RESTUnauthorizedException("Bearer token is invalid",
                            RESTUnauthorizedException.UnauthorizedReason.InvalidToken);
                } catch (LoginFailedException e1) {
	                // A valid token whose subject cannot be resolved to a client gives a 403
	                // naming the subject.
	                throw new RESTForbiddenException("Could not authorize API Client '" + identifier + "'");
                } catch (HubRuntimeException e1) {
                    // Hub errors while resolving the client are logged and reported as an
                    // expired-token 401, not a 500.
                    LOGGER.error("error getting API Client", e1);
                    throw new RESTUnauthorizedException("Bearer token is invalid",
                            RESTUnauthorizedException.UnauthorizedReason.ExpiredToken);
                }
            }
            throw new RESTUnauthorizedException("Bearer token is invalid",
                    RESTUnauthorizedException.UnauthorizedReason.ExpiredToken);
		} catch (RESTException e) {
			// REST exceptions from the try body, such as the role-check 403, pass through
			// unchanged before the generic catch can wrap them.
			throw e;
		} catch (Exception e) {
            // Any other failure during verification becomes a 500 with the cause's message.
            throw new RESTInternalServerException("Unabled to validate bearer token: " + e.getMessage());
        }
    }
    
    @Override
    public int getSecurityTokenExpirySeconds() {
        // 60 × 30 = 1800 seconds, which is 30 minutes, returned the same for every token and user.
        return 60*30;
    }
    
}
