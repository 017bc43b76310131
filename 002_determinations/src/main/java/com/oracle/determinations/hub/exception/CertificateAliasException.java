/*
 * Reports a certificate alias that cannot be used, exposing the alias as the single message
 * argument named Alias. Callers may supply their own message code; otherwise getMessageCode falls
 * back to CertificateAliasError. Every constructor fixes the exception text to Certificate alias,
 * so the alias and the code, not the message, carry the detail.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;

/**
 * Denotes an attempt to use an invalid certificate alias
 */
public class CertificateAliasException extends HubRuntimeException implements CodedMessage {
	private static final long serialVersionUID = 1L;
	private final String alias;
	private final String messageCode;
	public CertificateAliasException(String alias) {
		super("Certificate alias");
		this.alias = alias;
		this.messageCode = null;
	}
	public CertificateAliasException(String alias, String messageCode) {
		super("Certificate alias");
		this.alias = alias;
		this.messageCode = messageCode;
	}
	public CertificateAliasException(Throwable cause, String alias) {
		super("Certificate alias", cause);
		this.alias = alias;
		this.messageCode = null;
	}
	public CertificateAliasException(Throwable cause, String alias, String messageCode) {
		super("Certificate alias", cause);
		this.alias = alias;
		this.messageCode = messageCode;
	}
	public String getMessageCode() {
		// The constructors without a code leave it null, which becomes CertificateAliasError; new
		// CertificateAliasException("a", "X") reports X instead.
		return this.messageCode == null ? "CertificateAliasError" : this.messageCode;
	}
	public String[] getArgumentNames() {
		return new String[] {"Alias"};
	}
	public Object[] getMessageArgs() {
		return new Object[] {this.alias};
	}
}
