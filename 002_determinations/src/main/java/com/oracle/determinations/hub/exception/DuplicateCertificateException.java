/*
 * Reports a certificate that duplicates one already held, identified by its fingerprint. The code
 * is DuplicateCertificateError and the fingerprint is the sole argument, named Fingerprint, passed
 * through unchanged even when null.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;

public class DuplicateCertificateException extends HubRuntimeException implements CodedMessage {
	private static final long serialVersionUID = 1L;
	private final String fingerprint;
	
	public DuplicateCertificateException(String fingerprint) {
		super("Duplicate certificate");
		this.fingerprint = fingerprint;
	}
	public DuplicateCertificateException(Throwable cause, String fingerprint) {
		super("Duplicate certificate", cause);
		this.fingerprint = fingerprint;
	}
	public String getMessageCode() {
		return "DuplicateCertificateError";
	}
	public String[] getArgumentNames() {
		return new String[] {"Fingerprint"};
	}
	public Object[] getMessageArgs() {
		return new Object[] {this.fingerprint};
	}

}
