/*
 * Static helpers for the hub integration: a network-availability check read from the device
 * manager, and normalisation of the hub URL typed by the user.
 */
package com.oracle.determinations.mobile.platform.app;

import oracle.adf.model.datacontrols.device.DeviceManagerFactory;

/**
 * Small helpers of the hub integration: the device's network state and the hub URL the user typed.
 */
public class Utils {

  private Utils() {
  }

  /**
   * True when the device reports a network ("wifi", "2g" ... ); false when it reports none, "unknown"
   * or "NotReachable".
   */
  public static boolean isNetworkConnectivityAvailable() {
    String networkStatus = DeviceManagerFactory.getDeviceManager().getNetworkStatus();
    // The comparisons ignore case, so "NOTREACHABLE" also counts as no network; any other non-null
    // status counts as connected.
    return networkStatus != null && !networkStatus.equalsIgnoreCase("NotReachable")
        && !networkStatus.equalsIgnoreCase("unknown") && !networkStatus.equalsIgnoreCase("none");
  }

  /**
   * The hub URL without surrounding blanks and without trailing slashes, so that
   * "https://hub.example/opa/ " and "https://hub.example/opa" compare equal; null stays null.
   */
  public static String cleanHubUrl(String hubUrl) {
    if (hubUrl == null) {
      return null;
    }
    String cleanUrl = hubUrl.trim();
    while (cleanUrl.endsWith("/")) {
      cleanUrl = cleanUrl.substring(0, cleanUrl.length() - 1);
    }
    return cleanUrl;
  }
}
