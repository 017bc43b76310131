/*
 * Turns a past millisecond timestamp into a localized relative phrase such as now, minutes, hours
 * or days ago, reading message templates from the shared resource bundle.
 */
package com.oracle.determinations.mobile.platform.app;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import oracle.adfmf.util.BundleFactory;

public class PrettyDateFormatter {

  /**
   * The private constructor blocks instances, so the class is used only through its static method.
   */
  private PrettyDateFormatter() {
  }

  private static final int SECOND_MILLIS = 1000;
  private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
  private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
  private static final int DAY_MILLIS = 24 * HOUR_MILLIS;


  /**
   * Resource bundle used to read localized messages
   */
  private static final ResourceBundle bundle = BundleFactory.getBundle("com.oracle.determinations.mobile.ViewControllerBundle");

  public static String getTimeAgo(long time) {
    long now = System.currentTimeMillis();
    // Times in the future, zero or negative give null, so callers must handle a null result.
    if (time > now || time <= 0) {
      return null;
    }

    // get diff in milliseconds
    final long diff = now - time;
    if (diff < MINUTE_MILLIS) {
      return bundle.getString("Now");
    } else if (diff < 2 * MINUTE_MILLIS) {
      return bundle.getString("OneMinuteAgo");
    } else if (diff < 50 * MINUTE_MILLIS) {
      // The count is truncated, so 49 minutes 59 seconds gives 49; from 50 minutes the one-hour
      // phrase applies until 90 minutes.
      return MessageFormat.format(bundle.getString("MinutesAgo"), diff / MINUTE_MILLIS);
    } else if (diff < 90 * MINUTE_MILLIS) {
      return bundle.getString("OneHourAgo");
    } else if (diff < 24 * HOUR_MILLIS) {
      // Integer division truncates here too, so 90 minutes up to just under 2 hours gives 1.
      return MessageFormat.format(bundle.getString("HoursAgo"), diff / HOUR_MILLIS);
    } else if (diff < 48 * HOUR_MILLIS) {
      return bundle.getString("Yesterday");
    } else {
      // Past 48 hours whole days are counted. For example, 72 hours gives 3.
      return MessageFormat.format(bundle.getString("DaysAgo"), diff / DAY_MILLIS);
    }
  }
}
