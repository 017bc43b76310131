/*
 * Stand-in for the web platform: a servlet plug-in that tells who made a request.
 */
package com.oracle.determinations.web.platform.plugins.security;

import com.oracle.determinations.web.platform.plugins.WebDeterminationsServletPlugin;

import javax.servlet.http.HttpServletRequest;

public interface AuthenticationPlugin extends WebDeterminationsServletPlugin
{
    /** The identity the request is authorised as, or null. */
    String getAuthorisedIdentity(HttpServletRequest request);
}
