/*
 * Constant version and release identifiers; the private constructor prevents instances.
 * RUNTIME_COMPATIBLE_VERSION joins major, minor and patch with dots, giving VERSION_ID without its
 * build part. The '.' chars are appended as text only because the left operand is already a
 * String.
 */
package com.oracle.determinations.hub.model;

public final class HubVersion
{
  public static final String VERSION_MAJOR         = "12";
  public static final String VERSION_MINOR         = "2";
  public static final String VERSION_PATCH         = "9";
  public static final String VERSION_BUILD         = "963";
  public static final String VERSION_ID            = "12.2.9.963";
  public static final String RUNTIME_COMPATIBLE_VERSION =
    VERSION_MAJOR + '.' + VERSION_MINOR + '.' + VERSION_PATCH;
  public static final String PREVIOUS_VERSION      = "12.2.8";
  public static final String RELEASE_DATE          = "Friday, 10 November 2017 18:16";
  public static final String RELEASE_NAME          = "17D";
  public static final String RELEASE_HELP_NAME     = "cloud17d";

  private HubVersion() {}
}
