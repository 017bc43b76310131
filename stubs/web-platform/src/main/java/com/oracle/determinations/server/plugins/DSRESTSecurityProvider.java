/*
 * Stand-in for the rule-execution server host: the plugin that guards the REST API with bearer
 * tokens: it issues tokens for a user's credentials and names the user a token belongs to.
 */
package com.oracle.determinations.server.plugins;

import com.oracle.determinations.util.plugins.Plugin;

import javax.servlet.http.HttpServletRequest;

public interface DSRESTSecurityProvider extends Plugin
{
    DSRESTSecurityProvider getInstance(DSRESTSecurityProviderInitArgs args);

    void destroy();

    boolean isAuthorizationRequired(HttpServletRequest request);

    String generateAuthenticatedSecurityToken(String userId, String password);

    String getAuthorizedUserFromSecurityToken(String securityToken);

    int getSecurityTokenExpirySeconds();
}
