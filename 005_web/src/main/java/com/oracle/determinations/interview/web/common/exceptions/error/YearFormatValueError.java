package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.web.common.datamodel.screen.controls.InputControl;

import java.io.Serializable;

/**
 * Subclass of <code>ControlValueFormatError</code> for indicating that a year value could not be parsed.
 */
public class YearFormatValueError extends ControlValueFormatError implements Serializable
{
    private static final long serialVersionUID = 8435968275754239461L;

    /**
     * Constructs an instance populated with related information of the form field.
     * 
     * @param ctrl      input control which generated the error
     * @param rawVal    raw, unprocessed value which could not be parsed
     */
    public YearFormatValueError(InputControl ctrl, String rawVal)
    {
        super(ctrl, rawVal);
    }

    @Override
    public String getValueType()
    {
        // Reported as an integer type so the year field is described to the user as a whole
        // number.
        return "integer";
    }

    @Override
    public String getMessage()
    {
        // Overridden to give a year-specific text built from the raw value that was rejected.
        return "Invalid year value: " + getValue();
    }
}
