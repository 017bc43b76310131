/*
 * Mutable holder for identity-management settings: the mode, a service URL, client id and secret,
 * audience, redirect and logout URLs, and a JWT validation flag. Each field has a plain getter and
 * setter with no checks, so any value, including null, can be stored. toString lists every field
 * but masks the client secret.
 */
package com.oracle.determinations.hub.model;

public class IdentityManagementPropertySet {

    /**
     * Starts as INTERNAL. The string fields start null and the flag starts false until set.
     */
    private IdentityManagement identityManagement = IdentityManagement.INTERNAL;
    private String idcsUrl = null;
    private String clientId = null;
    private String clientSecret = null;
    private String audience = null;
    private String redirectUrl = null;
    private boolean jwtValidation = false;
    private String logoutUrl = null;

    public String getLogoutUrl() {
        return logoutUrl;
    }

    public void setLogoutUrl(String logoutUrl) {
        this.logoutUrl = logoutUrl;
    }

    public
    void setIdentityManagement(IdentityManagement identityManagement)
    {
        this.identityManagement = identityManagement;
    }

    public
    void setIdcsUrl(String idcsUrl)
    {
        this.idcsUrl = idcsUrl;
    }

    public
    void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    public
    void setClientSecret(String clientSecret)
    {
        this.clientSecret = clientSecret;
    }

    public
    void setAudience(String audience)
    {
        this.audience = audience;
    }

    /**
     * The parameter is named redirectUri, but it is stored in redirectUrl and returned by
     * getRedirectUrl.
     */
    public
    void setRedirectUrl(String redirectUri)
    {
        this.redirectUrl = redirectUri;
    }

    public
    void setJWTValidation(boolean jwtValidation)
    {
        this.jwtValidation = jwtValidation;
    }

    public
    IdentityManagement getIdentityManagement()
    {
        return identityManagement;
    }

    public
    String getIdcsUrl()
    {
        return idcsUrl;
    }

    public
    String getClientId()
    {
        return clientId;
    }

    public
    String getClientSecret()
    {
        return clientSecret;
    }

    public
    String getAudience()
    {
        return audience;
    }

    public
    String getRedirectUrl()
    {
        return redirectUrl;
    }

    public
    boolean isJWTValidation()
    {
        return jwtValidation;
    }

    @Override
    public
    String toString()
    {
        // Prints the secret as **** when it is set and as null when it is unset, so the output
        // shows whether a secret exists but never its value. The other fields print as they are,
        // including nulls.
        return new StringBuilder()
            .append("IdentityManagementPropertySet {")
            .append(" identityManagement ")
            .append(identityManagement)
            .append(", idcsUrl ")
            .append(idcsUrl)
            .append(", clientId ")
            .append(clientId)
            .append(", clientSecret ")
            .append(clientSecret == null ? null : "****")
            .append(", audience ")
            .append(audience)
            .append(", redirectUrl ")
            .append(redirectUrl)
            .append(", logoutUrl ")
            .append(logoutUrl)
            .append(", jwtValidation ")
            .append(jwtValidation)
            .append(" }")
            .toString();
    }
}
