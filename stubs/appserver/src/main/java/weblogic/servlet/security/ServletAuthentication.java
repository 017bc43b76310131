/*
 * Stand-in for the application server's servlet login helpers.
 * Plain: works through the servlet API on the request and its session.
 */
package weblogic.servlet.security;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public final class ServletAuthentication
{
    /** Name of the session cookie. */
    public static final String SESSION_COOKIE_NAME = "JSESSIONID";

    private ServletAuthentication()
    {
    }

    /**
     * Logs the request's user out of the container; a container that cannot is ignored.
     */
    public static void logout(HttpServletRequest request)
    {
        try
        {
            request.logout();
        }
        catch (ServletException e)
        {
            // not logged in through the container
        }
    }

    /**
     * Ends the request's session, if it has one.
     */
    public static void invalidateAll(HttpServletRequest request)
    {
        // Only the session of this request ends here, unlike WebLogic's `invalidateAll`, which
        // ends all sessions of the current user.
        HttpSession session = request.getSession(false);
        if (session != null)
        {
            session.invalidate();
        }
    }

    /**
     * Marks the request's session cookie as expired.
     */
    public static void killCookie(HttpServletRequest request)
    {
        Cookie[] cookies = request.getCookies();
        if (cookies == null)
        {
            return;
        }
        for (Cookie cookie : cookies)
        {
            if (SESSION_COOKIE_NAME.equals(cookie.getName()))
            {
                cookie.setMaxAge(0);
                cookie.setValue("");
            }
        }
    }
}
