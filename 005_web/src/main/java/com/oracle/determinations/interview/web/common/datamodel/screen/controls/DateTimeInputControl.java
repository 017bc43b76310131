/*
 * Binds a date-time input control to the engine by parsing its single submitted string and passing
 * the result to the matching engine control. Parse failures are turned into specific errors: a
 * date that does not exist in the session time zone becomes InvalidDateTimeError, and any other
 * failure becomes DateTimeValueFormatError. purgeValue removes the control's one parameter from
 * the map.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.DateTimeInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.common.exceptions.ScreenModelException;
import com.oracle.determinations.interview.web.common.exceptions.error.DateTimeValueFormatError;
import com.oracle.determinations.interview.web.common.exceptions.error.InvalidDateTimeError;
import com.oracle.determinations.util.text.DateNotInTimeZoneException;

import java.util.Map;

/**
 * Controller implementation of the datetime input control
 * <p>
 * Will insure that any datetime input values are accurately bound to the underlying engine data model.
 */
public class DateTimeInputControl extends LocalEngineAttributeInputControl {
    /**
     * Default constructor
     * @param ctrl
     * @param parent
     */
    public DateTimeInputControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
        // A control that is not a DateTimeInputInterviewControl is rejected during construction.
        super(ctrl, parent, screen);

        if (!(ctrl instanceof DateTimeInputInterviewControl))
            throw new ScreenModelException("Expected control of type DateTimeInputInterviewControl");
    }

    @SuppressWarnings("unchecked")
    public void mapValues(InterviewScreen iScreen, Map<String,String> inputParams) {
        // When the control's id is absent from the submission, nothing is mapped and the engine
        // value is left as it was.
        if (inputParams.containsKey(getRawId())) {
            InputInterviewControl inCtrl = getMatchingInputControl(getRawId(), iScreen);
            String rawVal = inputParams.get(getRawId());

            Object dateValue;
            try {
                dateValue = super.toObjectValue(rawVal);
            }
            catch (Exception ex) {
                // The session time zone is passed to the error so the message can say which zone
                // the date-time fell outside of.
                if (ex instanceof DateNotInTimeZoneException)
                    throw new InvalidDateTimeError(this, rawVal,
                        iScreen.getInterviewSession().getTimeZone());

                throw new DateTimeValueFormatError(this, rawVal, super.formatter);
            }

            // Only reached when parsing succeeded, because both error branches throw.
            inCtrl.setValue(dateValue);
        }
    }

    @SuppressWarnings("unchecked")
    public void purgeValue(Map<String,String> params) {
        params.remove(getRawId());
    }

}
