/*
 * A mutable holder pairing a token value with the Date it was issued; both fields start null when
 * the no-argument constructor is used.
 */
package com.oracle.determinations.hub.soap.auth;

import java.util.Date;

public class SoapSecurityToken {
	private String tokenValue;
	private Date issueDate;
	
	// Public Methods
	public SoapSecurityToken() {
		
	}

	/**
	 * The Date reference is stored as passed, so if the caller later mutates that Date, this
	 * token's issue date changes too.
	 */
	public SoapSecurityToken(String tokenValue, Date issueDate) {
		super();
		this.tokenValue = tokenValue;
		this.issueDate = issueDate;
	}
	
	public String getTokenValue() {
		return tokenValue;
	}

	public void setTokenValue(String tokenValue) {
		this.tokenValue = tokenValue;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}
}
