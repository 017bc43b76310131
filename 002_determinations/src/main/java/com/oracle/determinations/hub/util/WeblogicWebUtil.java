/*
 * Ends a WebLogic container login and its session, and turns the container's current authenticated
 * subject into this hub's authentication token. The logoff method clears container authentication,
 * cookies and the HTTP session, while the token method looks the user name up through the user
 * service, builds a token, sets locale and CSRF token, and stores the token on the request.
 */
package com.oracle.determinations.hub.util;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.UserNotFoundException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;

import java.util.Locale;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import weblogic.security.Security;
import weblogic.security.SubjectUtils;
import weblogic.servlet.security.ServletAuthentication;

/**
 * Web utilities that depend on the weblogic libraries.
 */
public final class WeblogicWebUtil
{

    private final static Logger log = Logger.getLogger(WeblogicWebUtil.class);

    public static void doExternalLogoff(HttpServletRequest request)
    {
        log.fatal("Killing all session information");
        ServletAuthentication.logout(request);
        ServletAuthentication.invalidateAll(request);
        ServletAuthentication.killCookie(request);
        // Passing false avoids creating a new session only to invalidate it.
        HttpSession session = request.getSession(false);
        if (session != null)
        {
            session.invalidate();
        }
    }

    public static AuthenticationToken createTokenFromExternalIdentity(HttpServletRequest request, HttpServletResponse response) throws HubRuntimeException
    {
        AuthenticationToken token = null;
        Subject s = Security.getCurrentSubject();
        // With no subject or an anonymous one, nothing is stored and null is returned.
        if (s != null && !SubjectUtils.isUserAnonymous(s))
        {
            String userName = SubjectUtils.getUsername(s);
            UserService userService = ServiceLocator.getInstance().getUserService();
            try
            {
                // The lookup runs under the internal system permission context, not the caller's
                // own permissions.
                final AuthenticationEntity user = userService.getUserForExternalLogin(userName, PermissionContext.getInternalSystemPermissionContext());
                token = AuthenticationToken.makeTokenForUser(user);
                Locale locale = WebUtil.getInitialLocaleFromRequest(request);
                if (locale != null)
                {
                    WebUtil.setLocale(request, response, locale);
                }
                // Locale and CSRF token are set only when a known user was found.
                WebUtil.generateCSRFToken(request, response);
            }
            catch (UserNotFoundException e)
            {
                // An unknown user still gets a token, and it is stored below, but without locale
                // or CSRF setup.
                token = AuthenticationToken.makeTokenForUnknownExternalAuthUser(userName);
            }
            catch (HubPermissionException e)
            {
                // A permission failure propagates as a runtime exception, so no token is stored.
                throw new HubRuntimeException("Permissions Exception getting user");
            }
            WebUtil.setAuthenticationToken(request, token);
        }
        return token;
    }
}
