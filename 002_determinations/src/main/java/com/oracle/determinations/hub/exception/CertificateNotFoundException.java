/*
 * Signals a missing certificate, always under the code CertificateNotFound. When a certificate
 * name is given it becomes the single message argument. The optional messageCode leaves the code
 * unchanged and instead replaces the argument name, which is otherwise Certificate. Without a name
 * both argument arrays are empty.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;

public class CertificateNotFoundException extends HubRuntimeException implements CodedMessage {
	private static final long serialVersionUID = 2839956518329796913L;
	
	private final String certificateName;
	private final String messageCode;

	public CertificateNotFoundException(String message) {
		super(message);
		this.certificateName = null;
		this.messageCode = null;
	}
	public CertificateNotFoundException(String message, Throwable t) {
		super(message, t);
		this.certificateName = null;
		this.messageCode = null;
	}
	/**
	 * With two plain strings the first is the certificate name and the second the message; the
	 * single-string constructor takes only a message and leaves the name null.
	 */
	public CertificateNotFoundException(String certificateName, String message) {
		super(message);
		this.certificateName = certificateName;
		this.messageCode = null;
	}
	public CertificateNotFoundException(String certificateName, String message, String messageCode) {
		super(message);
		this.certificateName = certificateName;
		this.messageCode = messageCode;
	}
	public CertificateNotFoundException(String certificateName, String message, Throwable t) {
		super(message, t);
		this.certificateName = certificateName;
		this.messageCode = null;
	}
	public String getMessageCode() {
		return "CertificateNotFound";
	}
	public String[] getArgumentNames() {
		// A null name yields empty arrays here and in getMessageArgs, so names and values keep the
		// same length.
		if(this.certificateName == null) {
			return new String[0];
		}
		return new String[] {this.messageCode == null ? "Certificate" : this.messageCode};
	}
	public Object[] getMessageArgs() {
		if(this.certificateName == null) {
			return new Object[0];
		}
		return new String[] {this.certificateName};
	}
	
}
