/*
 * Getters only, with no behaviour of their own: attachment limits for interviews (sizes in MB,
 * name length in characters), two connector switches and a connector API version string.
 */
package com.oracle.determinations.util.configuration;

/**
 * Runtime settings of interviews and of the connector to the customer service application.
 */
public interface RuntimeConfigurationProperties {

	/** @return the largest size of one attachment, in MB */
	int getAttachmentMaxMBSingle();

	/** @return the largest size of all attachments of an interview together, in MB */
	int getAttachmentMaxMBTotal();

	/** @return the longest attachment name allowed, in characters */
	int getAttachmentNameMaxChars();

	boolean getOSvCAllowDuplicateEmails();

	boolean getOSvCAsynchronousCheckpoints();

	String getOSvCConnectAPIVersion();
}
