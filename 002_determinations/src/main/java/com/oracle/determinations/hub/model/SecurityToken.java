/*
 * Carries a token value issued to a user, together with when it was issued, when it was last
 * verified and whether it is long-term. The user name is fixed at construction, and the token
 * value, issue date and last-verified date can be replaced through setters.
 */
package com.oracle.determinations.hub.model;

import java.util.Date;

/**
 * Security token issued to a user.
 */
public class SecurityToken
{
    private final String userName;

    private String       tokenValue;

    private Date         issueDate;

    private Date         lastVerifiedDate;

    private boolean      isLongTerm;

    public void setTokenValue(String tokenValue) {
        this.tokenValue = tokenValue;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }


    /**
     * The createdDate argument becomes the issue date.
     */
    public SecurityToken(String userName, String tokenValue, Date createdDate,
            Date lastVerifiedDate, boolean isLongTerm)
    {
        this.userName = userName;
        this.tokenValue = tokenValue;
        this.issueDate = createdDate;
        this.lastVerifiedDate = lastVerifiedDate;
        this.isLongTerm = isLongTerm;
    }

    public String getUserName()
    {

        return this.userName;
    }

    public String getTokenValue()
    {

        return this.tokenValue;
    }

    public Date getIssueDate()
    {

        return this.issueDate;
    }

    public Date getLastVerifiedDate()
    {
        return this.lastVerifiedDate;
    }

    public void setLastVerifiedDate(Date lastUsedDate)
    {
        this.lastVerifiedDate = lastUsedDate;
    }


    public boolean isLongTerm()
    {
        return this.isLongTerm;
    }

    @Override
    public String toString()
    {
        // The token value itself is never written out, only its length, and a null value reports
        // length 0, so the resulting text does not reveal the token.
        final StringBuilder sb = new StringBuilder("SecurityToken { userName = '");
        sb.append(this.userName).append("', tokenValue = '********' (len=");
        sb.append((this.tokenValue == null ? 0 : this.tokenValue.length()));
        sb.append("), issueDate = ").append(this.issueDate);
        sb.append(", lastVerifiedDate = ").append(this.lastVerifiedDate);
        sb.append(", isLongTerm = ").append(this.isLongTerm).append(" }");
        return sb.toString();
    }
}
