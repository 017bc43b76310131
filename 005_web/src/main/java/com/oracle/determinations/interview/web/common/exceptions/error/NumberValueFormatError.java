package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DefaultFormatter;
import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.NumberInputControl;
import com.oracle.determinations.util.text.DoublePrecisionFormatter;

import java.io.Serializable;

/**
 * Subclass of <code>ControlValueFormatError</code> for indicating that a number value could not be parsed,
 * and specific format information for the number type attribute associated with the form field.
 */
public class NumberValueFormatError extends ControlValueFormatError implements Serializable
{
    /**
     * Fixed sample values fed through the chosen pattern to build a readable example for the user.
     */
    static final Double DEC_SAMPLE = new Double(1234.5678);
    static final Double INT_SAMPLE = new Double(1234);

    private static final long serialVersionUID = -5675098529774083515L;

    private final String format;
    private final String example;

    /**
     * Constructs an instance populated with related information of the form field.
     * 
     * @param ctrl      input control which generated the error
     * @param rawVal    raw, unprocessed value which could not be parsed
     * @param formatter number formatter
     */
    public NumberValueFormatError(NumberInputControl ctrl, String rawVal, Formatter formatter)
    {
        super(ctrl, rawVal);

        Attribute attr = ctrl.getAttr();
        // The cast assumes the formatter is always a DefaultFormatter; any other implementation
        // fails here with a ClassCastException. The pattern follows the attribute's display mode
        // so the hint matches what the user sees.
        DoublePrecisionFormatter numberFormat = attr.isDisplayUnformatted() ? ((DefaultFormatter)formatter).getUnformattedNumberFormat() : ((DefaultFormatter)formatter).getNumberOutputFormat();
        this.format = numberFormat.getPattern();
        // Integer-only attributes are shown a whole-number sample, since a sample with decimals
        // would suggest fractions are accepted.
        this.example = attr.isIntegerOnly() ? numberFormat.format(INT_SAMPLE) : numberFormat.format(DEC_SAMPLE);
    }

    /**
     * Gets the supported number format.
     * 
     * @return number format pattern
     */
    public String getFormat()
    {
        return format;
    }

    /**
     * Gets an example of the number format.
     * 
     * @return number format example
     */
    public String getExample()
    {
        return example;
    }
}
