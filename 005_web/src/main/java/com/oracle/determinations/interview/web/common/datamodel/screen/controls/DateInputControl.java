/*
 * Binds a date input control in its two forms, a single calendar field or separate day, month and
 * year fields, to a YearMonthDay value in the engine. The constructor reads the stored and
 * displayed values and the regional format settings, and from them builds the day and month option
 * lists and field widths. On submission, populateValue keeps the typed strings HTML-encoded for
 * redisplay. mapValues then joins the day, month and year strings into one date, or parses the
 * single field, and writes the result to the matching engine control. When input is partial,
 * malformed or not a real date, it throws a specific error instead.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.screens.DateInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.common.exceptions.ScreenModelException;
import com.oracle.determinations.interview.web.common.exceptions.error.DateValueFormatError;
import com.oracle.determinations.interview.web.common.exceptions.error.InvalidCalendarSelectionError;
import com.oracle.determinations.interview.web.common.exceptions.error.InvalidDateError;
import com.oracle.determinations.interview.web.common.exceptions.error.MultiInputDateFormatError;
import com.oracle.determinations.interview.web.common.exceptions.error.YearFormatValueError;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.datetime.InvalidYearMonthDayException;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.datetime.YearMonthDayFormatter;
import com.oracle.determinations.util.text.StringUtils;
import com.w3c.encoding.URLUTF8Encoder;

import java.util.Map;

/**
 * Controller implementation of the date input control
 * <p>
 * Will insure that any date input values are accurately bound to the underlying engine data model.
 */
public class DateInputControl extends LocalEngineAttributeInputControl {
    /**
     * Year, month and day as shown in the fields, as strings. They are filled from the display
     * value and are later replaced by the HTML-encoded submitted strings in populateValue.
     */
    private String yearValue = "";
    private String monthValue = "";
    private String dayValue = "";

    /**
     * Year, month and day of the value actually held by the engine. They stay empty strings when
     * that value is null or uncertain.
     */
    private String actYearVal = "";
    private String actMonthVal = "";
    private String actDayVal = "";

    /**
     * Hint texts from the engine control, stored unencoded; the getters below encode them.
     */
    private String dayHintText = "";
    private String monthHintText = "";
    private String yearHintText = "";

    /**
     * Calendar date pattern from the regional configuration, "yy-mm-dd" by default.
     */
    private final String calendarFormat;
    /**
     * Order of the three fields in multi-input mode, reduced to the letters "d", "m" and "y"; for
     * example "dd;mm;yyyy" gives {"d","m","y"}.
     */
    private final String[] multiInputFormat;
    /**
     * Option lists for the day and month selects. Index 0 is an empty string, so index n holds day
     * n or month n.
     */
    private final String[] dayList;
    private final String[] monthList;

    /**
     * Pixel widths for the day and month selects. The day width stays at 70; the month width grows
     * with the longest month label.
     */
    private int dayWidth;
    private int monthWidth;

    /**
     * Message key prefixes in calendar order. Index i-1 gives month i, and "-short" or "-full" is
     * appended to form the key.
     */
    private static String[] monthKeyPrefix =
        new String[] {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};


    /**
     * Default constructor
     * @param ctrl
     * @param parent
     * @param screen
     */
    public DateInputControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
        // The superclass sets up the shared state used below, including val and formatter. A
        // control of any other engine type is rejected, because the hint text reads later cast to
        // DateInputInterviewControl.
        super(ctrl, parent, screen);

        if (!(ctrl instanceof DateInputInterviewControl))
            throw new ScreenModelException("Expected control instance of type DateInputInterviewControl");

        // Please note, when setting actual values, there is no need to concern ourselves with UTC
        // as we are only dealing with the YearMonthDay class which has no timezone concepts.
        if (val != null && val != Uncertain.INSTANCE) {
            // The components array is in year, month, day order; a stored 2024-03-05 gives
            // actYearVal "2024", actMonthVal "3" and actDayVal "5", with no zero padding.
            YearMonthDay ymd = (YearMonthDay)val;
            int[] components = ymd.getYearMonthDay();
            
            actYearVal = "" + components[0];
            actMonthVal = "" + components[1];
            actDayVal = "" + components[2];
        }
        
        // The display value can differ from the stored value, so the visible fields are seeded
        // from it separately.
        Object dispVal = super.getRawDisplayValue();
        if (dispVal != null && dispVal != Uncertain.INSTANCE) {
            YearMonthDay ymd = ((YearMonthDay)dispVal);
            int[] date = ymd.getYearMonthDay();
            yearValue = "" + date[0];
            monthValue = "" + date[1];
            dayValue = "" + date[2];
        }

        // The region is only used in the error message when the multi-input format is badly
        // formed.
        String region = screen.getSessionContext().getInterviewSession().getRulebase().getRegion();
        OPAExtendedProperties formatProps = screen.getSessionContext().getResourceManager()
            .getConfiguration("regional");

        this.calendarFormat = formatProps.getString("calendar-date-format", "yy-mm-dd");

        // The multi-input format must split into exactly three parts on ";", or construction
        // fails.
        String[] parts = StringUtils.split(formatProps.getString("multi-input-date-format", "yyyy;mm;dd"), ";");
        if (parts.length != 3)
            throw new IllegalArgumentException("invalid multi-input-date-format in formatter file in " + region);

        String monthFormat = "mm";
        String dayFormat = "dd";

        // Each part is classified by its first letter, and any part not starting with "d" or "m"
        // counts as the year. The last "d" and "m" parts seen give the day and month patterns,
        // which stay "dd" and "mm" when no such part appears.
        this.multiInputFormat = new String[parts.length];
        for (int i = 0; i < 3; ++i) {
            if (parts[i].startsWith("d")) {
                dayFormat = parts[i];
                multiInputFormat[i] = "d";
            }
            else if (parts[i].startsWith("m")) {
                monthFormat = parts[i];
                multiInputFormat[i] = "m";
            }
            else
                multiInputFormat[i] = "y";
        }
        
        // The lists depend on the patterns found above, so they must be built after the loop.
        this.monthList = generateMonthList(monthFormat, screen.getSessionContext());
        this.dayList = generateDayList(dayFormat);
        
        this.dayWidth = 70;
        this.monthWidth = 70;
        // Each label needs 10 pixels per character plus 50. A 3-character label gives 80, which
        // beats the starting 70; a 9-character label gives 140.
        for (String month : monthList) {
            if (month.length() * 10 + 50 > monthWidth)
                monthWidth = month.length() * 10 + 50;
        }
        
        // Hint texts come straight from the engine control, so the cast relies on the type check
        // at the top.
        this.dayHintText = ((DateInputInterviewControl)ctrl).getDayHintText();
        this.monthHintText = ((DateInputInterviewControl)ctrl).getMonthHintText();
        this.yearHintText = ((DateInputInterviewControl)ctrl).getYearHintText();
    }

    /**
     * Builds 32 entries, an empty first one and then days 1 to 31. A pattern longer than one
     * character, such as "dd", zero-pads days below 10 ("01".."09"); the pattern "d" gives
     * "1".."9".
     */
    private static String[] generateDayList(String format) {
        String[] list = new String[32];

        list[0] = "";
        for (int i = 1; i < 32; ++i) {
            if (format.length() > 1 && i < 10)
                list[i] = "0" + i;
            else
                list[i] = "" + i;
        }

        return list;
    }

    /**
     * Builds 13 entries, an empty first one and then months 1 to 12. Patterns of one or two
     * characters give numbers, with "mm" zero-padding as for days. Three characters use short
     * names from the message properties, and four or more use full names.
     */
    private static String[] generateMonthList(String format, SessionContext sessionCtx) {
        String[] list = new String[13];

        list[0] = "";

        if (format.length() < 3) {
            for (int i = 1; i < 13; ++i) {
                if (format.length() > 1 && i < 10)
                    list[i] = "0" + i;
                else
                    list[i] = "" + i;
            }
        }
        else {
            String postFix;
            // For example "mmm" reads keys like "jan-short" and "mmmm" reads "jan-full". A missing
            // key gives an empty label.
            if (format.length() == 3)
                postFix = "-short";
            else
                postFix = "-full";

            OPAExtendedProperties messageProps = sessionCtx.getMessageService().getAllMessageProperties();
            for (int i = 1; i < 13; ++i) {
                String key = monthKeyPrefix[i - 1] + postFix;
                list[i] = messageProps.getString(key, "");
            }
        }

        return list;
    }

    /**
     * Returns the parameter as an Integer, or null when it is absent, empty or not a whole number.
     * For example "07" gives 7 and "x" gives null, so mapValues treats an unparseable field the
     * same as a missing one.
     */
    static Integer getIntValue(Map inputParams, String id, Attribute attr) {
        String val = (String)inputParams.get(id);
        if (val != null && val.length() != 0) {
            try {
                return Integer.parseInt((String)inputParams.get(id));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        else {
            return null;
        }
    }

    /**
     * @return year string value
     */
    public String getYearValue() {
        return this.yearValue;
    }

    /**
     * @return month string value
     */
    public String getMonthValue() {
        return this.monthValue;
    }

    /**
     * @return day string value
     */
    public String getDayValue() {
        return this.dayValue;
    }

    /**
     * @return The actual value of the year component
     */
    public String getActYearValue() {
        return this.actYearVal;
    }

    /**
     * @return The actual value of the month component
     */
    public String getActMonthValue() {
        return this.actMonthVal;
    }

    /**
     * @return the actual value of the day component
     */
    public String getActDayValue() {
        return this.actDayVal;
    }

    /**
     * Keeps each submitted day, month and year string, HTML-encoded, so the fields can be
     * redisplayed after a failed submission. Fields not present in the map keep their current
     * value.
     */
    public void populateValue(Map<String,String> inputParams) {
        String val = inputParams.get(getRawDayId());
        if (val != null) {
            this.dayValue = EncodingUtils.htmlEncode(val);
        }

        val = inputParams.get(getRawMonthId());
        if (val != null) {
            this.monthValue = EncodingUtils.htmlEncode(val);
        }

        val = inputParams.get(getRawYearId());
        if (val != null) {
            this.yearValue = EncodingUtils.htmlEncode(val);
        }

        super.populateValue(inputParams);
    }

    /**
     * The multi-input path runs when any of the three part fields was submitted; otherwise the
     * single calendar field is parsed. Zero in the day or month counts as not supplied.
     */
    public void mapValues(InterviewScreen iScreen, Map<String,String> inputParams) {
        if (inputParams.containsKey(getRawDayId()) ||
            inputParams.containsKey(getRawMonthId()) ||
            inputParams.containsKey(getRawYearId())) {

            InputInterviewControl ctrlInst = getMatchingInputControl(getRawId(), iScreen);

            Integer dVal = getIntValue(inputParams, getRawDayId(), attr);
            Integer mVal = getIntValue(inputParams, getRawMonthId(), attr);
            Integer yVal = getIntValue(inputParams, getRawYearId(), attr);

            Object ymdVal;
            // Some part was given but another is missing or unparseable. For example day 5, month
            // 3 and year "abc" leaves yVal null; the day and month are valid and the year string
            // is non-empty, so the error names the bad year. Day 5 with a blank month gives the
            // general multi-input error.
            if (((dVal != null && dVal != 0) || (mVal != null && mVal != 0) || yVal != null) &&
                (dVal == null || dVal == 0 || mVal == null || mVal == 0 || yVal == null)) {
                if(dVal != null && dVal > 0 && mVal != null && mVal > 0 && inputParams.containsKey(getRawYearId()) &&
                   !inputParams.get(getRawYearId()).equals(""))
                    throw new YearFormatValueError(this, inputParams.get(getRawYearId()).toString());
                else
                    throw new MultiInputDateFormatError(this);
            }
            else if(dVal != null && dVal != 0 && mVal != null && mVal != 0 && yVal != null) {
                // All three parts are present but may still be out of range. For example 2023, 2
                // and 30 fail isValid, and the error reports the ISO form of what was typed.
                if (!YearMonthDay.isValid(yVal, mVal, dVal))
                    throw new InvalidDateError(this,
                        YearMonthDayFormatter.makeISODateFormat(yVal, mVal, dVal), super.formatter);

                ymdVal = new YearMonthDay(yVal, mVal, dVal);
            }
            else {
                // Nothing usable was entered in the parts. In Calendar mode a non-empty single
                // field is an unrecognised selection; otherwise the value is cleared to null.
                if(this.getInputType().equals("Calendar") && inputParams.get(getRawId()) != null &&
                   !inputParams.get(getRawId()).equals(""))
                    throw new InvalidCalendarSelectionError(this, inputParams.get(getRawId()).toString());
                else
                    ymdVal = null;
            }

            // The engine value is only set once no error was thrown, so a bad submission leaves
            // the previous value in place.
            ctrlInst.setValue(ymdVal);
        }
        else {
            // Single-field path: the raw string is parsed by the inherited converter. A
            // well-formed but impossible date becomes InvalidDateError, and any other parse
            // failure becomes DateValueFormatError.
            if (inputParams.containsKey(getRawId())) {
                InputInterviewControl ctrlInst = getMatchingInputControl(getRawId(), iScreen);
                String rawVal = inputParams.get(getRawId());
                try {
                    Object ymdValue = toObjectValue(rawVal);
                    ctrlInst.setValue(ymdValue);
                }
                catch (Exception ex) {
                    if (ex instanceof InvalidYearMonthDayException)
                        throw new InvalidDateError(this, rawVal, super.formatter);

                    throw new DateValueFormatError(this,
                            inputParams.get(getRawId()).toString(),
                            super.formatter);
                }
            }
        }
    }

    /**
     * Removes all four possible keys, so neither input path sees stale values on a later mapValues
     * call.
     */
    @SuppressWarnings("unchecked")
    public void purgeValue(Map params) {
        params.remove(getRawDayId());
        params.remove(getRawMonthId());
        params.remove(getRawYearId());
        params.remove(getRawId());
    }

    /**
     * @return the raw string identifying the control year input field
     */
    public String getRawYearId() {
        // The raw ids prefix the control id with "year:", "month:" or "day:". These are the keys
        // that populateValue, mapValues and purgeValue read.
        return "year:" + super.getRawId();
    }

    /**
     * @return the raw string identifying the control month input field
     */
    public String getRawMonthId() {
        return "month:" + super.getRawId();
    }

    /**
     * @return the raw string identifying the control day input field
     */
    public String getRawDayId() {
        return "day:" + super.getRawId();
    }

    /**
     * @return the string identifying the control year input field
     */
    public String getYearId() {
        // URL-encoded forms of the raw ids, for use as field names in markup.
        return URLUTF8Encoder.encode(getRawYearId());
    }

    /**
     * @return the string identifying the control month input field
     */
    public String getMonthId() {
        return URLUTF8Encoder.encode(getRawMonthId());
    }

    /**
     * @return the string identifying the control day input field
     */
    public String getDayId() {
        return URLUTF8Encoder.encode(getRawDayId());
    }

    /**
     * @return The format to be used for Calendar mode.
     */
    public String getCalendarFormat() {
        return this.calendarFormat;
    }

    /**
     * @return An array of three strings indicating the layout format used for multi-input mode.
     */
    public String[] getMultiInputFormat() {
        return this.multiInputFormat;
    }

    /**
     * @return The values present in the days select list
     */
    public String[] getDayList() {
        return this.dayList;
    }

    /**
     * @return The values present in the months select list
     */
    public String[] getMonthList() {
        return this.monthList;
    }
    
    /**
     * In "dmy-inputs" mode the hint shows when any of the three per-field hints is non-empty;
     * other modes defer to the superclass rule.
     */
    public boolean showHintText() {
        if (getInputType().equals("dmy-inputs")) {
        	return this.dayHintText.length() > 0 || this.monthHintText.length() > 0 || this.yearHintText.length() > 0; 
        } else {
            return super.showHintText();
        }
    }
    
    /**
     * The encoded getters are for HTML output, and the raw getters below return the same text
     * unencoded.
     */
    public String getDayHintText() {
        return EncodingUtils.htmlEncode(this.dayHintText);
    }
    
    public String getMonthHintText() {
        return EncodingUtils.htmlEncode(this.monthHintText);
    }
    
    public String getYearHintText() {
        return EncodingUtils.htmlEncode(this.yearHintText);
    }
    
    public String getRawDayHintText() {
        return this.dayHintText;
    }
    
    public String getRawMonthHintText() {
        return this.monthHintText;
    }
    
    public String getRawYearHintText() {
        return this.yearHintText;
    }
    
    public int getDayWidth() {
        return this.dayWidth;
    }
    
    public int getMonthWidth() {
        return this.monthWidth;
    }
}
