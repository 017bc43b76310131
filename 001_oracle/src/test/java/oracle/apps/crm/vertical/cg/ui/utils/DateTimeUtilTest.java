/*
 * Tests the date helpers used by the consumer goods jobs. It covers parsing REST date-times with
 * offsets or milliseconds, the bounds of today, round trips of plain dates, and the minute and
 * duration texts for visits.
 */
package oracle.apps.crm.vertical.cg.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/** Date rules of the consumer goods jobs: REST date-times, today's window, visit durations. */
public class DateTimeUtilTest {

    @Test
    public void restDateTimesAreReadWithAndWithoutMilliseconds() throws Exception {
        // 14:30+01:00 and 13:30:00.250Z name the same instant apart from 250 ms, so the two parsed
        // times differ by exactly 250.
        Date plain = DateTimeUtil.stringToDatetime("2020-03-05T14:30:00+01:00");
        Date millis = DateTimeUtil.stringToDatetime("2020-03-05T13:30:00.250Z");
        assertEquals(plain.getTime() + 250, millis.getTime());
        // Text in another layout gives null rather than an exception.
        assertNull(DateTimeUtil.stringToDatetime("05/03/2020"));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("2020-03-05 13:30", utc.format(plain));
    }

    @Test
    public void todaysWindowHoldsAttachmentsCreatedNowAndNotYesterday() throws Exception {
        Date min = DateTimeUtil.setMinTime(new Date());
        Date max = DateTimeUtil.setMaxTime(new Date(), 0, 23, 59, 59, 59);
        // Passing now through the REST text first means the window check also covers any precision
        // lost in formatting.
        Date created = DateTimeUtil.stringToDatetime(DateTimeUtil.datetimeToString(new Date()));
        assertFalse(created.before(min) || created.after(max));
        // One millisecond before today's midnight falls on yesterday.
        Date yesterday = new Date(min.getTime() - 1);
        assertTrue(yesterday.before(min));
        assertTrue(DateTimeUtil.isToday(created));
        assertFalse(DateTimeUtil.isToday(yesterday));
        assertFalse(DateTimeUtil.isToday(null));
    }

    @Test
    public void restDatesRoundTripAndShipmentDatesReadTheDatePart() {
        Date day = DateTimeUtil.stringToDate("2021-12-31");
        assertEquals("2021-12-31", DateTimeUtil.dateToString(day));
        // Only the date part of a date-time is read, so 08:00 on the same day gives an equal Date.
        assertEquals(day, DateTimeUtil.stringToDate("2021-12-31T08:00:00+00:00"));
        assertNull(DateTimeUtil.stringToDate("not a date"));
    }

    @Test
    public void visitDurationRoundsStartedMinutesUp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        // 61 seconds is one full minute plus a started one, so the result rounds up to 2;
        // unparsable input gives 0.
        assertEquals(2, DateTimeUtil.getDiffInMinutes("2020-03-05T10:00:00Z", "2020-03-05T10:01:01Z", format));
        assertEquals(0, DateTimeUtil.getDiffInMinutes("bad", "2020-03-05T10:01:01Z", format));
        // 62345 ms splits into 1 min, 2 sec and 345 ms. 3665000 ms is 61 minutes and 5 seconds,
        // shown as minutes:seconds with no hour field.
        assertEquals("1 min 2 sec 345 ms", DateTimeUtil.getDurationFromTimeInMilis(62345));
        assertEquals("61:05", DateTimeUtil.getDurationFromTimeInMilisforStamping(3665000));
    }
}
