package com.oracle.determinations.util.configuration;

/**
 * The service through which a deployment is reached; sent by name to the runtime authentication API.
 */
public enum DeploymentService {
	/** the web interview */
	INTERVIEW,
	/** the design studio (requests name the deployment they are for) */
	DESIGN_STUDIO
}
