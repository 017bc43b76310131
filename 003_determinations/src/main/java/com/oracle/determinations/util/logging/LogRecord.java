/*
 * Carries the facts of one logged action from where it happens to the logger. The product,
 * version, subject and verb are fixed at construction. Deployment, user, object, session and the
 * request details are filled in later through setters and stay null when never set.
 */
package com.oracle.determinations.util.logging;

import java.io.Serializable;

/**
 * One logged action: who (subject, user) did what (verb) on what (object value), through which product,
 * with the request details. Serializable because the hub keeps it as a request attribute.
 */
public class LogRecord implements Serializable {

    /**
     * Serialized records are checked against this value when read back, so changing it makes
     * already serialized records unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * These four are required to describe the action and cannot change once the record exists.
     */
    private final String productName;
    private final String productVersion;
    private final String subject;
    private final String verb;
    /**
     * Optional details that may be set at any time before logging; each is null until set.
     */
    private String deploymentName;
    private String userId;
    private String objectValue;
    private String sessionId;
    private String userAgent;
    private String url;
    private String referrer;
    private String ipSender;
    private String ipForwardedFor;

    public LogRecord(String productName, String productVersion, String subject, String verb) {
        this.productName = productName;
        this.productVersion = productVersion;
        this.subject = subject;
        this.verb = verb;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getSubject() {
        return subject;
    }

    public String getVerb() {
        return verb;
    }

    public String getDeploymentName() {
        return deploymentName;
    }

    public void setDeploymentName(String deploymentName) {
        this.deploymentName = deploymentName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getObjectValue() {
        return objectValue;
    }

    public void setObjectValue(String objectValue) {
        this.objectValue = objectValue;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public String getIpSender() {
        return ipSender;
    }

    public void setIpSender(String ipSender) {
        this.ipSender = ipSender;
    }

    public String getIpForwardedFor() {
        return ipForwardedFor;
    }

    public void setIpForwardedFor(String ipForwardedFor) {
        this.ipForwardedFor = ipForwardedFor;
    }

    @Override
    public String toString() {
        // Unset fields print as "null", so the text always lists every field in the same order.
        return "LogRecord[product=" + productName + " " + productVersion + ", deployment=" + deploymentName
                + ", subject=" + subject + ", verb=" + verb + ", user=" + userId + ", object=" + objectValue
                + ", session=" + sessionId + ", url=" + url + ", referrer=" + referrer + ", ipSender=" + ipSender
                + ", ipForwardedFor=" + ipForwardedFor + ", userAgent=" + userAgent + "]";
    }
}
