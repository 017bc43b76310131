package com.oracle.determinations.util.configuration;

/**
 * The configuration of one integration of the runtime.
 */
public interface RuntimeIntegrationConfiguration {
}
