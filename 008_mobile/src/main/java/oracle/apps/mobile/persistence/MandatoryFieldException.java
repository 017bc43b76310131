/*
 * Checked exception with no fields or logic of its own; each constructor passes its arguments
 * straight to the matching Exception constructor.
 */
package oracle.apps.mobile.persistence;

public class MandatoryFieldException extends Exception {

    /**
     * Exposes the Throwable constructor that can switch off suppressed-exception recording and
     * stack-trace capture.
     */
    public MandatoryFieldException(String message, Throwable cause,
                          boolean enableSuppression,
                          boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public MandatoryFieldException(Throwable cause)
    {
        super(cause);
    }

    public MandatoryFieldException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public MandatoryFieldException(String message)
    {
        super(message);
    }

    public MandatoryFieldException()
    {
        super();
    }

}
