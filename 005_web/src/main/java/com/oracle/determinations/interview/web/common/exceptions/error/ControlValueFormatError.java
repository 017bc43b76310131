/*
 * An exception, and also a control error, recording a value entered into an input control that is
 * not in a valid format. The constructor captures the control's raw id and the raw text. When the
 * control is bound to an attribute, it also captures the attribute id and the name of the value
 * type. Subclasses add format hints or a different message on top of this shared data.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.interview.engine.data.error.ControlError;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.InputControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.LocalEngineAttributeInputControl;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;

import java.io.Serializable;

public class ControlValueFormatError extends WebInterviewException implements ControlError, Serializable {

    private final String rawVal;
    /**
     * The default message that getMessage returns; subclasses override getMessage to replace it.
     */
    private String msg = "the value is not in a valid format";
    private final String controlId;
    private final String attributeId;
    private final String valueType;

    private static final long serialVersionUID = 6857078858502594167L;

    public ControlValueFormatError(InputControl ctrl, String rawVal) {
        // Uses getRawId here, while isRelated compares the other control's getId against this
        // stored value.
        this.controlId = ctrl.getRawId();
        this.rawVal = rawVal;
        // Only attribute-backed controls have an attribute, so other controls leave the attribute
        // id and the type name null.
        if (ctrl instanceof LocalEngineAttributeInputControl) {
            LocalEngineAttributeInputControl attrCtrl = ((LocalEngineAttributeInputControl) ctrl);
            this.attributeId = attrCtrl.getRawAttributeId();
            // Converts the attribute's byte value type into its name, so the field holds text such
            // as the type's name rather than a code.
            this.valueType = AttributeType.toString(attrCtrl.getAttr().getValueType());
        } else {
            this.attributeId = null;
            this.valueType = null;
        }

    }

    public String getValueType() {
        return valueType;
    }

    public String getAttributeId() {
        return attributeId;
    }

    /**
     * Declared as Object, but it always returns the raw string given to the constructor.
     */
    public Object getValue() {
        return rawVal;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public String getMessage() {
        return msg;
    }

    @Override
    public boolean isRelated(InterviewControl ctrl) {
        return ctrl.getId().equals(controlId);
    }

}
