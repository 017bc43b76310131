/*
 * Stand-in for the rules engine host: the engine version, which is the product version of the utilities.
 */
package com.oracle.determinations.engine;

public final class Version
{
    public static final String VERSION_ID = com.oracle.determinations.util.Version.VERSION_ID;

    private Version()
    {
    }
    /* ADDED-BY-005: members the web interview library calls */
    public static final String COMPATIBLE_VERSION = com.oracle.determinations.util.Version.COMPATIBLE_VERSION;
}
