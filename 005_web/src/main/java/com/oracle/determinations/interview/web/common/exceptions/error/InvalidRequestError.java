/*
 * A web interview error for a request parameter with an unacceptable value. It keeps the parameter
 * name and the value, and is not tied to any control.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;

import java.io.Serializable;

public class InvalidRequestError extends WebInterviewException implements WebInterviewError, Serializable {
    private static final long serialVersionUID = -902349101660692035L;

    private final String param;
    private final String value;

    public InvalidRequestError(String param, String value){
        // A null param is printed as "<null>"; a null value is printed as "null" by string
        // concatenation. For example, param null with value "x" gives "Invalid value 'x' for
        // parameter '<null>'."
        super("Invalid value '" + value + "' for parameter '" + (param!=null ? param : "<null>") + "'.");
        this.param = param;
        this.value = value;
    }

    /**
     * Uses the caller's message as it is, and still records the parameter and the value.
     */
    public InvalidRequestError(String message, String param, String value){
        super(message);
        this.param = param;
        this.value = value;
    }

    public String getParam() {
        return param;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean isRelated(InterviewControl ctrl) {
        return false;
    }
}
