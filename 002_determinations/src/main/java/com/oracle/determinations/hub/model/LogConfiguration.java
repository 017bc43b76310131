/*
 * Immutable bundle of logging settings: an on/off flag, output directory, records per file,
 * rollover interval, billing, instance and product-family identifiers, a tracking host, a
 * secure-request flag, and the file and key for IP forwarder properties. The constructor stores
 * each argument without checks, and every getter returns its field as it is.
 */
package com.oracle.determinations.hub.model;

public
class LogConfiguration
{
  /**
   * The boxed Boolean and Integer fields may hold null, and the getters return it unchanged, so
   * callers that unbox must check for null first.
   */
  private final Boolean enabled;
  private final String outputDirectory;
  private final Integer rolloverInterval;
  private final Integer recordsPerFile;

  private final String billingId;
  private final String instanceId;
  private final String productFamily;

  private final String trackingHost;

  private final Boolean engagementRequestSecure;

  private final String ipForwarderPropertyFile;
  private final String ipForwarderPropertyKey;


  /**
   * The parameter order puts recordsPerFile before rolloverInterval, unlike the field
   * declarations. Both are Integer, so swapped arguments compile without error.
   */
  public
  LogConfiguration(Boolean enabled,
                   String outputDirectory,
                   Integer recordsPerFile,
                   Integer rolloverInterval,
                   String billingId,
                   String instanceId,
                   String productFamily,
                   String trackingHost,
                   Boolean engagementRequestSecure,
                   String ipForwarderPropertyFile,
                   String ipForwarderPropertyKey)
  {
    this.enabled = enabled;
    this.outputDirectory = outputDirectory;
    this.recordsPerFile = recordsPerFile;
    this.rolloverInterval = rolloverInterval;
    this.billingId = billingId;
    this.instanceId = instanceId;
    this.productFamily = productFamily;
    this.trackingHost = trackingHost;
    this.engagementRequestSecure = engagementRequestSecure;
    this.ipForwarderPropertyFile = ipForwarderPropertyFile;
    this.ipForwarderPropertyKey = ipForwarderPropertyKey;
  }

  public
  Boolean isEnabled()
  {
    return enabled;
  }

  public
  String getOutputDirectory()
  {
    return outputDirectory;
  }

  public
  Integer getRecordsPerFile()
  {
    return recordsPerFile;
  }

  public
  Integer getRolloverInterval()
  {
    return rolloverInterval;
  }

  public
  String getBillingId()
  {
    return billingId;
  }

  public
  String getInstanceId()
  {
    return instanceId;
  }

  public
  String getProductFamily()
  {
    return productFamily;
  }

  public
  String getTrackingHost()
  {
    return trackingHost;
  }

  public
  Boolean isEnagementRequestSecure()
  {
    return engagementRequestSecure;
  }

  public
  String getIpForwarderPropertyFile()
  {
    return ipForwarderPropertyFile;
  }

  public
  String getIpForwarderPropertyKey()
  {
    return ipForwarderPropertyKey;
  }
}
