/*
 * The base web interview error that carries an HTTP status code for the response. The four
 * constructors combine an optional message and an optional cause with the required code. It never
 * relates to a screen control.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;

import java.io.Serializable;

public class HTTPResponseError extends WebInterviewException implements WebInterviewError, Serializable {
    private static final long serialVersionUID = -7613470077359709055L;

    /**
     * Only the constructors set this field, so the code stays fixed for the life of the error.
     */
    private int responseCode;

    public HTTPResponseError(int responseCode) {
        super();
        this.responseCode = responseCode;
    }

    public HTTPResponseError(String message, int responseCode) {
        super(message);
        this.responseCode = responseCode;
    }

    public HTTPResponseError(String message, Throwable cause, int responseCode) {
        super(message, cause);
        this.responseCode = responseCode;
    }

    public HTTPResponseError(Throwable cause, int responseCode) {
        super(cause);
        this.responseCode = responseCode;
    }

    @Override
    public boolean isRelated(InterviewControl ctrl) {
        // Returning false keeps HTTP-level errors from being attached to any control on the
        // screen.
        return false;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
