/*
 * Stand-in for the web platform's REST layer: 401 Unauthorized, with the reason.
 */
package com.oracle.determinations.web.rest.ex;

public class RESTUnauthorizedException extends RESTException
{
    private static final long serialVersionUID = 1L;

    public enum UnauthorizedReason
    {
        InvalidToken, ExpiredToken
    }

    private final UnauthorizedReason reason;

    public RESTUnauthorizedException(String message, UnauthorizedReason reason)
    {
        super(message, 401);
        this.reason = reason;
    }

    public UnauthorizedReason getReason()
    {
        return reason;
    }
}
