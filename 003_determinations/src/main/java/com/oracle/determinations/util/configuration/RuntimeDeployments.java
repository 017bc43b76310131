package com.oracle.determinations.util.configuration;

/**
 * The deployments of the runtime.
 */
public interface RuntimeDeployments {
}
