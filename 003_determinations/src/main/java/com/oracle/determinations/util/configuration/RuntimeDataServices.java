package com.oracle.determinations.util.configuration;

/**
 * The data services of the runtime.
 */
public interface RuntimeDataServices {
}
