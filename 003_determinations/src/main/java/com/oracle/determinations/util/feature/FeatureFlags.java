package com.oracle.determinations.util.feature;

/**
 * This is a central point for dealing with feature flagging for the various features across the OPA eco-system.
 */
public class FeatureFlags {

    // ODS hub login
    public static boolean ODS_HUB_LOGIN = true;

    // OPA hub operations will not require session; read from the OPA_HUB_SESSIONLESS environment variable
    public static boolean OPA_HUB_SESSIONLESS = Boolean.parseBoolean(System.getenv("OPA_HUB_SESSIONLESS"));

    // OPA running in kubernetes mode
    public static boolean KUBERNETES = false;
}
