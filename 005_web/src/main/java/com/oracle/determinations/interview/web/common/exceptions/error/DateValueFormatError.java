/*
 * Extends the control format error with the date pattern, an example built from today's date, and
 * the lowest year the user may enter. Today is taken in the rulebase's time zone, so the example
 * matches the calendar the rulebase uses. For the th-TH region the example year and the minimum
 * year are both shifted by 543.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.engine.DefaultFormatter;
import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.DateInputControl;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.datetime.YearMonthDayFormatter;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateValueFormatError extends ControlValueFormatError implements Serializable {
    private static final long serialVersionUID = 5565913283801068717L;
    private final String format;
    private final String example;
    private final int minimumYear;

    public DateValueFormatError(DateInputControl ctrl, String rawVal, Formatter formatter) {
        super(ctrl, rawVal);
        YearMonthDayFormatter f = ((DefaultFormatter)formatter).getDateOutputFormat();
        this.format = f.getPattern();
        // The rulebase time zone, rather than the server's, decides which day counts as today.
        TimeZone tz = ctrl.getScreen().getInterviewSession().getRulebase().getRulebase().getTimeZone();
        YearMonthDay date = YearMonthDay.fromDate(new Date(),tz);

        // Thai locale uses the Buddhist calendar, 543 years ahead of the Gregorian one
        if("th-TH".equals(ctrl.getScreen().getInterviewSession().getRulebase().getRulebase().getRegion())) {
            // Year 1 of the Gregorian calendar plus 543 gives 544, so a year below 544 cannot be
            // valid in that calendar.
            minimumYear = 544;
            // Shifts the example forward so that a Gregorian year Y is shown as Y + 543.
            date.add(Calendar.YEAR, 543);
        } else {
            // For every other region, any year from 1 upward is allowed.
            minimumYear = 1;
        }

        // Formats the example only after the shift, so a Thai example already shows the shifted
        // year.
        this.example = f.format(date);
    }

    public String getFormat() {
        return this.format;
    }

    public String getExample() {
        return this.example;
    }

    public int getMinimumYear() {
        return minimumYear;
    }
}
