package com.oracle.determinations.hub.model;

import java.io.Serializable;

/**
 * Flags are single bits and can be OR-ed together, for example REPOSITORY|MOBILE equals 2|8, which
 * is 10.
 */
public final
class HubFeatureSet implements Serializable
{
  private static
  final long serialVersionUID = 1L;


  public static final int FEATURE_NONE = 0;

  public static final int FEATURE_REPOSITORY = 2;
  public static final int FEATURE_WS_DATASOURCE = 4;
  public static final int FEATURE_MOBILE = 8;
  public static final int FEATURE_DEPLOYMENT_STATS = 16;
  public static final int FEATURE_GSE_OPERATIONS = 32;
  public static final int FEATURE_COMPATIBILITY_MODE = 64;
  public static final int FEATURE_ASSESS_API = 128;
  public static final int FEATURE_JAVASCRIPT_SESSIONS = 256;


  private final int featuresEnabled;


  public
  HubFeatureSet(int featuresEnabled)
  {
    this.featuresEnabled = featuresEnabled;
  }


  /**
   * Check whether the repository should be enabled.
   *
   * @return true if repository is enabled, false otherwise
   */
  public
  boolean isEnabledRepository()
  {
    return isEnabled(FEATURE_REPOSITORY);
  }

  /**
   * Check whether Web Service datasources should be enabled.
   *
   * @return true if Web Service datasources are enabled, false otherwise
   */
  public
  boolean isEnabledWebServiceDS()
  {
    return isEnabled(FEATURE_WS_DATASOURCE);
  }

  /**
   * Check whether mobile support should be enabled.
   *
   * @return true if mobile is enabled, false otherwise
   */
  public
  boolean isEnabledMobile()
  {
    return isEnabled(FEATURE_MOBILE);
  }

  /**
   * Check whether deployment statistics should be enabled for the system.
   *
   * @return true if deployment statistics are enabled, false otherwise
   */
  public
  boolean isEnabledDeploymentStats()
  {
    return isEnabled(FEATURE_DEPLOYMENT_STATS);
  }

  /**
   * Check whether GSE operations should be enabled.
   *
   * @return true if GSE operations are enabled, false otherwise
   */
  public
  boolean isEnabledGSEOperations()
  {
    return isEnabled(FEATURE_GSE_OPERATIONS);
  }

  /**
   * Check whether Assess API should be enabled for the system.
   *
   * @return true if Assess API is enabled for the system, false otherwise
   */
  public
  boolean isEnabledAssessAPI()
  {
    return isEnabled(FEATURE_ASSESS_API);
  }

  /**
   * Check whether JavaScript sessions should be enabled for the system.
   *
   * @return true if JavaScript sessions are enabled for the system, false otherwise
   */
  public
  boolean isEnabledJavaScriptSessions()
  {
    return isEnabled(FEATURE_JAVASCRIPT_SESSIONS);
  }

  /**
   * True only when every bit in features is set. Passing FEATURE_NONE (0) always returns true, and
   * isEnabled(10) needs both bit 2 and bit 8.
   */
  public
  boolean isEnabled(int features)
  {
    return ((features & featuresEnabled) == features);
  }

  @Override
  public
  String toString()
  {
    // Compatibility mode and JavaScript sessions are not listed here.
    return "HubFeatureSet {"
           + "; repository: " + isEnabledRepository()
           + "; web service DS: " + isEnabledWebServiceDS()
           + "; mobile: " + isEnabledMobile()
           + "; deployment stats: " + isEnabledDeploymentStats()
           + "; gse operations: " + isEnabledGSEOperations()
           + "; assess api: " + isEnabledAssessAPI()
           + " }";
  }


  /**
   * Equality and hash depend only on the raw bit mask.
   */
  @Override
  public
  boolean equals(Object obj)
  {
    return obj instanceof HubFeatureSet &&
      featuresEnabled == ((HubFeatureSet)obj).featuresEnabled;
  }

  @Override
  public
  int hashCode()
  {
    return featuresEnabled;
  }
}
