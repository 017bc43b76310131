/*
 * Unchecked exception with the four standard constructors, raised as a RuntimeException so callers
 * need not declare it.
 */
package oracle.apps.mobile.persistence;

public class UnknownTypeException extends RuntimeException
{
    private static final long serialVersionUID = 678762553447455552L;

    public UnknownTypeException()
    {
        super();
    }

    public UnknownTypeException(String message)
    {
        super(message);
    }

    public UnknownTypeException(Throwable cause)
    {
        super(cause);
    }

    public UnknownTypeException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
