/*
 * Checks PrettyDateFormatter.getTimeAgo by passing a time a fixed span before the current clock
 * and comparing the text bucket it falls in. A time in the future and the value -1 both give null.
 */
package com.oracle.determinations.mobile.platform.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The "last synced" text of the hub settings: the bucket a past time falls in. */
public class PrettyDateFormatterTest {

  private static final long MINUTE = 60 * 1000L;
  private static final long HOUR = 60 * MINUTE;

  /**
   * Reads the clock when the helper is called, so each span is measured back from about now. The
   * short delay before getTimeAgo reads its own clock only lengthens the span, and every span sits
   * far enough inside its bucket for that not to matter.
   */
  private static String ago(long millis) {
    return PrettyDateFormatter.getTimeAgo(System.currentTimeMillis() - millis);
  }

  @Test
  public void eachRangeGetsItsOwnText() {
    assertEquals("Now", ago(10 * 1000L));
    assertEquals("1 minute ago", ago(90 * 1000L));
    assertEquals("10 minutes ago", ago(10 * MINUTE + 5000));
    assertEquals("1 hour ago", ago(60 * MINUTE));
    assertEquals("5 hours ago", ago(5 * HOUR + MINUTE));
    assertEquals("Yesterday", ago(30 * HOUR));
  }

  @Test
  public void pastTwoDaysCountsDays() {
    assertEquals("3 days ago", ago(72 * HOUR + MINUTE));
  }

  @Test
  public void futureAndNeverSyncedGiveNoText() {
    assertNull(PrettyDateFormatter.getTimeAgo(System.currentTimeMillis() + HOUR));
    assertNull(PrettyDateFormatter.getTimeAgo(-1));
  }
}
