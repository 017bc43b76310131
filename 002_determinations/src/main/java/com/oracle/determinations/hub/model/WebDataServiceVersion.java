/*
 * Defines a fixed set of hub web data service versions, each pairing a dotted version string with
 * its metadata types namespace URI. The constructor is private, so the seven constants are the
 * only instances that exist. Because fromString returns those same shared objects, callers can
 * compare its results by identity. ALL_SUPPORTED lists the constants newest first. The constructor
 * also splits each version string into its integer parts.
 */
package com.oracle.determinations.hub.model;

public final class WebDataServiceVersion {

  public static final WebDataServiceVersion VERSION_12_0 =
    new WebDataServiceVersion("12.0", "http://xmlns.oracle.com/policyautomation/hub/12.0/metadata/types");
  public static final WebDataServiceVersion VERSION_12_1 =
    new WebDataServiceVersion("12.1", "http://xmlns.oracle.com/policyautomation/hub/12.1/metadata/types");
  public static final WebDataServiceVersion VERSION_12_2 =
    new WebDataServiceVersion("12.2", "http://xmlns.oracle.com/policyautomation/hub/12.2/metadata/types");
  public static final WebDataServiceVersion VERSION_12_2_1 =
    new WebDataServiceVersion("12.2.1", "http://xmlns.oracle.com/policyautomation/hub/12.2.1/metadata/types");
  public static final WebDataServiceVersion VERSION_12_2_2 =
    new WebDataServiceVersion("12.2.2", "http://xmlns.oracle.com/policyautomation/hub/12.2.2/metadata/types");
  public static final WebDataServiceVersion VERSION_12_2_5 =
    new WebDataServiceVersion("12.2.5", "http://xmlns.oracle.com/policyautomation/hub/12.2.5/metadata/types");
  public static final WebDataServiceVersion VERSION_12_2_9 =
    new WebDataServiceVersion("12.2.9", "http://xmlns.oracle.com/policyautomation/hub/12.2.9/metadata/types");

  /**
   * Ordered from newest to oldest, so the first element is the latest version, 12.2.9, and the
   * last is 12.0.
   */
  public static final WebDataServiceVersion[] ALL_SUPPORTED = new WebDataServiceVersion[] {
    VERSION_12_2_9,
    VERSION_12_2_5,
    VERSION_12_2_2,
    VERSION_12_2_1,
    VERSION_12_2,
    VERSION_12_1,
    VERSION_12_0
  };

  private final String version;
  private final String namespace;
  /**
   * Numeric parts of the version string, for example {12, 2, 1} for "12.2.1".
   */
  private final int[] components;

  private WebDataServiceVersion(final String version, final String namespace)
  {
    this.version = version;
    this.namespace = namespace;
    // The dot is regex-escaped because split takes a pattern. A non-numeric part would make
    // parseInt throw NumberFormatException while the constants are being built.
    final String[] parts = version.split("\\.");
    components = new int[parts.length];
    for (int i = 0; i < parts.length; i++) {
      components[i] = Integer.parseInt(parts[i]);
    }
  }

  /**
   * Matches by exact, case-sensitive string equality against each constant's toString, so "12.2.0"
   * is rejected even though it names the same number as "12.2". A null argument throws
   * NullPointerException on the first equals call, and any unmatched string throws
   * IllegalArgumentException.
   */
  public static WebDataServiceVersion fromString(final String version)
  {
    if (version.equals(VERSION_12_0.toString())) {
      return VERSION_12_0;
    }
    if (version.equals(VERSION_12_1.toString())) {
      return VERSION_12_1;
    }
    if (version.equals(VERSION_12_2.toString())) {
      return VERSION_12_2;
    }
    if (version.equals(VERSION_12_2_1.toString())) {
      return VERSION_12_2_1;
    }
    if (version.equals(VERSION_12_2_2.toString())) {
      return VERSION_12_2_2;
    }
    if (version.equals(VERSION_12_2_5.toString())) {
      return VERSION_12_2_5;
    }
    if (version.equals(VERSION_12_2_9.toString())) {
      return VERSION_12_2_9;
    }

    throw new IllegalArgumentException("Invalid web service version: " + version);
  }

  public String getNamespace()
  {
    return namespace;
  }

  public String getVersion()
  {
    return version;
  }

  @Override
  public String toString()
  {
    // Returns the bare version string, which is exactly what fromString compares against, so
    // fromString(v.toString()) gives back v.
    return getVersion();
  }
}
