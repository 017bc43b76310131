package com.oracle.determinations.hub.model;

import java.io.Serializable;

/**
 * One action-capture record: which product did what (subject and verb) for which deployment and
 * session, and where the request came from. Serializable because it is kept as a request attribute.
 */
public class LogRecord implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String productName;

    private final String productVersion;

    private final String subject;

    private final String verb;

    private String       deploymentName;

    private String       objectValue;

    private String       sessionId;

    private String       ipSender;

    private String       ipForwardedFor;

    private String       userAgent;

    private String       referrer;

    private String       url;

    private String       userId;

    public LogRecord(final String productName, final String productVersion, final String subject, final String verb)
    {
        this.productName = productName;
        this.productVersion = productVersion;
        this.subject = subject;
        this.verb = verb;
    }

    public String getProductName()
    {
        return this.productName;
    }

    public String getProductVersion()
    {
        return this.productVersion;
    }

    public String getSubject()
    {
        return this.subject;
    }

    public String getVerb()
    {
        return this.verb;
    }

    public String getDeploymentName()
    {
        return this.deploymentName;
    }

    public void setDeploymentName(final String deploymentName)
    {
        this.deploymentName = deploymentName;
    }

    public String getObjectValue()
    {
        return this.objectValue;
    }

    public void setObjectValue(final String objectValue)
    {
        this.objectValue = objectValue;
    }

    public String getSessionId()
    {
        return this.sessionId;
    }

    public void setSessionId(final String sessionId)
    {
        this.sessionId = sessionId;
    }

    public String getIpSender()
    {
        return this.ipSender;
    }

    public void setIpSender(final String ipSender)
    {
        this.ipSender = ipSender;
    }

    public String getIpForwardedFor()
    {
        return this.ipForwardedFor;
    }

    public void setIpForwardedFor(final String ipForwardedFor)
    {
        this.ipForwardedFor = ipForwardedFor;
    }

    public String getUserAgent()
    {
        return this.userAgent;
    }

    public void setUserAgent(final String userAgent)
    {
        this.userAgent = userAgent;
    }

    public String getReferrer()
    {
        return this.referrer;
    }

    public void setReferrer(final String referrer)
    {
        this.referrer = referrer;
    }

    public String getUrl()
    {
        return this.url;
    }

    public void setUrl(final String url)
    {
        this.url = url;
    }

    public String getUserId()
    {
        return this.userId;
    }

    public void setUserId(final String userId)
    {
        this.userId = userId;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("LogRecord { product = '");
        sb.append(this.productName).append(' ').append(this.productVersion);
        sb.append("', subject = '").append(this.subject);
        sb.append("', verb = '").append(this.verb);
        sb.append("', deploymentName = '").append(this.deploymentName);
        sb.append("', objectValue = '").append(this.objectValue);
        sb.append("', sessionId = '").append(this.sessionId);
        sb.append("', url = '").append(this.url).append("' }");
        return sb.toString();
    }
}
