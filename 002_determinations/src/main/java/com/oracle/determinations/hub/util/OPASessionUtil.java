package com.oracle.determinations.hub.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Utility methods to deal with session in OPA.
 *
 */
public final class OPASessionUtil {
    private static final String OLD_OWD_CONTEXT_KEY = "SessionContextCache";
    private static final String OLD_ODS_AUTHENTICATION_SESSION_KEY = "ODSAuthentication";

    private OPASessionUtil() {
        /* prevent instantiation */ }

    /**
     * Invalidates the specified HTTP session and recreates a new one, carrying over the OPA
     * session attributes that do not belong to the Hub.
     *
     * @param request
     *            the HTTP request associated with the HTTP session to invalidate.
     * @return the new HTTP session
     */
    public static HttpSession invalidateAndCreateSession(HttpServletRequest request) {
        // Passing false avoids creating a session only to invalidate it.
        HttpSession session = request.getSession(false);

        // if there is no session just get session
        if (session == null) {
            return request.getSession();
        }

        // Values are copied out before invalidate, because attributes can no longer be read from
        // the invalidated session.
        HashMap<String, Object> attrs = new HashMap<>();

        Enumeration<String> etr = session.getAttributeNames();

        while (etr.hasMoreElements()) {
            String key = etr.nextElement();

            // Keeps "opa." attributes and the two older keys, but drops "opa.hub." ones so they do
            // not survive into the new session.
            if (isOPASessionAttribute(key) && (!isHubSessionAttribute(key))) {
                attrs.put(key, session.getAttribute(key));
            }
        }

        session.invalidate();

        session = request.getSession();
        // Re-add the required attributes to the state
        for (Map.Entry<String, Object> entry : attrs.entrySet()) {
            session.setAttribute(entry.getKey().toString(), entry.getValue());
        }

        return session;
    }

    /**
     * Determines if the specified session attribute belongs to OPA.
     *
     * @param attribute
     *            the session attribute name
     * @return true if the attribute belongs to OPA
     */
    private static boolean isOPASessionAttribute(String attribute) {
        return (attribute.startsWith("opa.") // $NON-NLS-1$
                || OLD_OWD_CONTEXT_KEY.equals(attribute) || OLD_ODS_AUTHENTICATION_SESSION_KEY.equals(attribute));
    }

    /**
     * Determines if the specified session attribute belongs to the Hub.
     *
     * @param attribute
     *            the session attribute name
     * @return true if the attribute belongs to the Hub
     */
    private static boolean isHubSessionAttribute(String attribute) {
        return attribute.startsWith("opa.hub."); //$NON-NLS-1$
    }
}
