package com.oracle.determinations.mobile;

/**
 * Static holder of version numbers; it cannot be instantiated.
 */
public class Version {

  private Version() {
  }

  /**
   * @return The major version as an int e.g. version 12.2.15 would have major version 12
   */
  public static int getMajor() {
    return Integer.parseInt("12");
  }

  /**
   * @return The minor version as an int e.g. version 12.2.15 would have minor version 2
   */
  public static int getMinor() {
    return Integer.parseInt("2");
  }

  /**
   * @return The patch version as an int. e.g. for version 12.2.15, patch = 15
   */
  public static int getPatch() {
    return Integer.parseInt("17");
  }

  /** 
   * @return The build number for this version
   */
  public static int getBuild() {
    return Integer.parseInt("346");
  }

  /**
   * @return The engine version string
   */
  public static String getVersionAsString() {
    return com.oracle.determinations.engine.Version.VERSION_ID;
  }

}
