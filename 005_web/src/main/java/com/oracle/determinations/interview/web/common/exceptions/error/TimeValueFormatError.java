package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.engine.DefaultFormatter;
import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.TimeOfDayInputControl;
import com.oracle.determinations.util.datetime.TimeFormatter;
import com.oracle.determinations.util.datetime.TimeOfDay;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Subclass of <code>ControlValueFormatError</code> for indicating that a time value could not be parsed,
 * and specific format information for the time of day attribute associated with the form field.
 */
public class TimeValueFormatError extends ControlValueFormatError implements Serializable
{
    private static final long serialVersionUID = -736578410563678554L;

    private final String format;
    private final String example;

    /**
     * Constructs an instance populated with related information of the form field.
     * 
     * @param ctrl      input control which generated the error
     * @param rawVal    raw, unprocessed value which could not be parsed
     * @param formatter formatter providing the time format
     */
    public TimeValueFormatError(TimeOfDayInputControl ctrl, String rawVal, Formatter formatter)
    {
        super(ctrl, rawVal);

        // The cast assumes a DefaultFormatter; any other formatter fails here with a
        // ClassCastException.
        TimeFormatter timeFormat = ((DefaultFormatter)formatter).getTimeOutputFormat();
        this.format = timeFormat.getPattern();

        // the example is the current time in the rulebase's time zone
        TimeZone tz = ctrl.getScreen().getInterviewSession().getRulebase().getRulebase().getTimeZone();
        // The rulebase time zone is used rather than the server's, so the example matches the time
        // the rulebase would show.
        Calendar calendar = new GregorianCalendar(tz);
        // Non-lenient so out-of-range fields are rejected rather than rolled over.
        calendar.setLenient(false);
        calendar.setTime(new Date());
        // Only hour, minute and second are kept; the date part of now is dropped. For example
        // 14:05:09 in that zone gives TimeOfDay(14, 5, 9), formatted with the pattern above.
        TimeOfDay time = new TimeOfDay(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        this.example = timeFormat.format(time);
    }

    /**
     * Gets the supported time format.
     * 
     * @return time format pattern
     */
    public String getFormat()
    {
        return format;
    }

    /**
     * Gets an example of the time format.
     * 
     * @return time format example
     */
    public String getExample()
    {
        return example;
    }
}
