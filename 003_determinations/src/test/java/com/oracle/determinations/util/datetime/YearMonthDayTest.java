/*
 * Exercises the date and time value types. For YearMonthDay it covers calendar validity rules,
 * parsing and formatting, conversion to and from an integer date value, in-place arithmetic and
 * conversion from instants in a given time zone. DateTime and TimeOfDay are checked through round
 * trips via a Calendar and a Timestamp.
 */
package com.oracle.determinations.util.datetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class YearMonthDayTest {

    @Test
    public void datesFollowTheCalendar() {
        assertTrue(YearMonthDay.isValid(2024, 2, 29));
        assertFalse(YearMonthDay.isValid(2023, 2, 29));
        // 1900 is divisible by 100 but not 400, so it has no 29 February. A null month makes
        // isValid return false rather than throw.
        assertFalse(YearMonthDay.isValid(1900, 2, 29));
        assertFalse(YearMonthDay.isValid(2023, null, 1));
        try {
            new YearMonthDay(2023, 4, 31);
            fail();
        } catch (InvalidYearMonthDayException expected) {
        }
        try {
            YearMonthDay.fromString("2023-13-01");
            fail();
        } catch (InvalidYearMonthDayException expected) {
        }

        YearMonthDay d = YearMonthDay.fromString("2024-02-29");
        assertEquals("2024-02-29", d.toString());
        assertEquals(d, YearMonthDay.fromValue(d.getDateValue()));
        // One more than the date value is the next day, 1 March, and compareTo returns exactly 1
        // here.
        assertEquals(1, YearMonthDay.fromValue(d.getDateValue() + 1).compareTo(d));
        // 2024 + 543 gives 2567, which is not a leap year, so 29 February is clamped to 28
        // February.
        d.add(Calendar.YEAR, 543);
        assertEquals("add moves the date in place, to the month's last day", "2567-02-28", d.toString());
        assertTrue(YearMonthDay.EARLIEST.compareTo(d) < 0 && YearMonthDay.LATEST.compareTo(d) > 0);
        assertEquals("0005-01-02", YearMonthDayFormatter.makeISODateFormat(5, 1, 2));

        // 2024-03-31 01:30 GMT is still 30 March in New York
        Date moment = new Date(Timestamp.valueOf("2024-03-31 01:30:00").getTime()
                - TimeZone.getDefault().getOffset(Timestamp.valueOf("2024-03-31 01:30:00").getTime()));
        // The moment is 01:30 GMT on 31 March, built by shifting the local Timestamp by the
        // default zone's offset. New York is four hours behind GMT then, giving 21:30 on 30 March.
        assertEquals(new YearMonthDay(2024, 3, 30), YearMonthDay.fromDate(moment, TimeZone.getTimeZone("America/New_York")));
        // The GMT calendar for the epoch date sits at millisecond 0, so no local offset leaks in.
        assertEquals(0, new YearMonthDay(1970, 1, 1).getGMTCalendar().getTimeInMillis());
        YearMonthDay early = new YearMonthDay(1500, 3, 1);
        // A year before 1582, where java.util.GregorianCalendar uses Julian rules, must still give
        // the same fields after going through the GMT calendar and back.
        assertEquals(early, YearMonthDay.fromDate(early.getGMTCalendar().getTime(), TimeZone.getTimeZone("GMT")));
    }

    @Test
    public void dateTimesKeepTheirFieldsAcrossTimeZones() {
        TimeZone tz = TimeZone.getTimeZone("Australia/Sydney");
        DateTime dt = new DateTime(2001, 2, 3, 4, 5, 6);
        Timestamp ts = new Timestamp(dt.toCalendar(tz).getTimeInMillis());
        // The same zone is used in both directions, so the Sydney offset cancels out and the
        // fields are unchanged.
        assertEquals(dt, new DateTime(ts, tz));
        assertEquals(new TimeOfDay(4, 5, 6), new DateTime(ts, tz).getTime());
        // A one-digit hour is accepted and padded on output, while a lone hour without minutes
        // throws.
        assertEquals("04:05:06", TimeOfDay.parse("4:05:06").toString());
        try {
            TimeOfDay.parse("12");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
