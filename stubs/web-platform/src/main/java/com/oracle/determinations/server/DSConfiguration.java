/*
 * Stand-in for the rule-execution server host: the server's own settings that plugins read
 * (where requests for the previous, compatibility version are proxied to).
 */
package com.oracle.determinations.server;

public class DSConfiguration
{
    private final String compatibilityProxyURL;
    private final boolean compatibilityProxySecure;
    private final String compatibilityVersion;

    public DSConfiguration(String compatibilityProxyURL, boolean compatibilityProxySecure, String compatibilityVersion)
    {
        this.compatibilityProxyURL = compatibilityProxyURL;
        this.compatibilityProxySecure = compatibilityProxySecure;
        this.compatibilityVersion = compatibilityVersion;
    }

    public String getCompatibilityProxyURL()
    {
        return compatibilityProxyURL;
    }

    public boolean isCompatibilityProxySecure()
    {
        return compatibilityProxySecure;
    }

    public String getCompatibilityVersion()
    {
        return compatibilityVersion;
    }
}
