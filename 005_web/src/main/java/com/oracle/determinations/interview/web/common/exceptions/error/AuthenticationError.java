/*
 * An HTTP response error whose status code is always 403 and whose message is supplied by the
 * caller.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

import java.io.Serializable;

public class AuthenticationError extends HTTPResponseError implements Serializable {
    private static final long serialVersionUID = -2434296116197177089L;

    public AuthenticationError(String message) {
        super(message, 403);
    }
}
