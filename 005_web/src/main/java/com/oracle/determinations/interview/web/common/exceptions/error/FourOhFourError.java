/*
 * An HTTP response error with its status fixed at 404, built from a message and optionally a
 * cause.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

import java.io.Serializable;

public class FourOhFourError extends HTTPResponseError implements Serializable {
    private static final long serialVersionUID = 7289500185166635434L;

    public FourOhFourError(String message) {
        super(message, 404);
    }

    public FourOhFourError(String message, Throwable cause) {
        super(message, cause, 404);
    }
}
