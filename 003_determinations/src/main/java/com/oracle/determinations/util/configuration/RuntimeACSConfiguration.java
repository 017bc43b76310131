/*
 * Getters only, for usage logging: the secure-request switch, output directory and records per
 * file, forwarder property file and key, and the identifiers and host.
 */
package com.oracle.determinations.util.configuration;

/**
 * Settings of the usage (action capture) logging of the runtime.
 */
public interface RuntimeACSConfiguration {

	Boolean isEngagementRequestSecure();

	String getOutputDirectory();

	Integer getOutputRecordsPerFile();

	String getIPForwarderPropertyFile();

	String getIPForwarderPropertyKey();

	String getBillingId();

	String getInstanceId();

	String getTrackingHost();

	String getProductFamily();
}
