/*
 * Checks that the date, number, day and time formatters, and the HTML encoder, each turn text back
 * into the value they formatted. It also checks the rounding of doubles to fifteen significant
 * figures, and that text which does not fit a pattern raises IllegalArgumentException.
 */
package com.oracle.determinations.util.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.oracle.determinations.util.datetime.TimeFormatter;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.datetime.YearMonthDayFormatter;

import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class FormattersTest {

    @Test
    public void formatsAndParsesDatesNumbersAndText() {
        TimeZone gmt = TimeZone.getTimeZone("GMT");
        DateTimeFormatter f = new DateTimeFormatter("yyyy-MM-dd HH:mm", gmt, Locale.ENGLISH);
        // 29 February is valid in 2024, so it parses and formats back unchanged.
        Date d = f.parse("2024-02-29 13:45");
        assertEquals("2024-02-29 13:45", f.format(d));
        assertEquals(d, DateTimeFormatter.parseISOGMT(DateTimeFormatter.formatISOGMT(d)));

        DoublePrecisionFormatter n = new DoublePrecisionFormatter("#,##0.00", DecimalFormatSymbols.getInstance(Locale.GERMANY));
        // German symbols group with a dot and separate decimals with a comma, and 1234.567 rounds
        // to two places, giving 1.234,57.
        assertEquals("1.234,57", n.format(1234.567));
        // The delta of 0 demands an exact 1234.5.
        assertEquals(1234.5, n.parse("1.234,50"), 0);

        assertEquals("31/12/2023", new YearMonthDayFormatter("dd/MM/yyyy").format(new YearMonthDay(2023, 12, 31)));
        assertEquals(new YearMonthDay(2023, 12, 31), new YearMonthDayFormatter("dd/MM/yyyy").parse("31/12/2023"));
        // 13:05 in a 12-hour pattern becomes 1:05 PM.
        assertEquals("1:05 PM", new TimeFormatter("h:mm a").format(new TimeOfDay(13, 5, 0)));
        assertEquals(new TimeOfDay(7, 8, 9), TimeFormatter.DEFAULT_FORMATTER.parse("07:08:09"));

        // The characters <, >, & and " become entities, and decode restores the original string.
        assertEquals("a &lt;b&gt; &amp; &quot;c&quot;", HTMLUtils.encode("a <b> & \"c\""));
        assertEquals("a <b> & \"c\"", HTMLUtils.decode(HTMLUtils.encode("a <b> & \"c\"")));
    }

    @Test
    public void roundedFormatKeepsFifteenSignificantFigures() {
        assertEquals("1.23456789012345", DoublePrecisionFormatter.CANONICAL_ROUNDED.format(1.23456789012345));
        assertEquals("1234.5678901234", new DoublePrecisionFormatter("#0.##########",
                DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(1234.5678901234));
        // 0.1 + 0.2 is 0.30000000000000004 as a double; at fifteen significant figures it becomes
        // 0.3.
        assertEquals("0.3", DoublePrecisionFormatter.CANONICAL_ROUNDED.format(0.1 + 0.2));
    }

    @Test
    public void refusesTextThatDoesNotFit() {
        // Each lambda must throw: the text abc, slashes where dashes are expected, 31 February and
        // hour 25.
        for (Runnable r : new Runnable[] {
                () -> new DoublePrecisionFormatter("0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).parse("abc"),
                () -> new DateTimeFormatter("yyyy-MM-dd", TimeZone.getTimeZone("GMT"), Locale.ENGLISH).parse("2024/01/01"),
                () -> new YearMonthDayFormatter("dd/MM/yyyy").parse("31/02/2023"),
                () -> TimeFormatter.DEFAULT_FORMATTER.parse("25:00:00") }) {
            try {
                r.run();
                // fail throws AssertionError, which the catch below does not take, so a parse that
                // succeeds fails the test.
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
