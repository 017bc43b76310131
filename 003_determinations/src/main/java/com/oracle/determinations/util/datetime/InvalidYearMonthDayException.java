/*
 * Extends IllegalArgumentException, so handlers of that type also catch it; YearMonthDay and
 * YearMonthDayFormatter throw it, and the two-argument form keeps the parse exception as its
 * cause.
 */
package com.oracle.determinations.util.datetime;

/**
 * Thrown when a year, month and day do not make a date that exists (e.g. 31 February), or when a text
 * cannot be read as a date.
 */
public class InvalidYearMonthDayException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public InvalidYearMonthDayException(String message) {
        super(message);
    }

    public InvalidYearMonthDayException(String message, Throwable cause) {
        super(message, cause);
    }
}
