package com.oracle.determinations.util.reflection;

/**
 * Exception thrown from the framework class wrapper. An application can catch the wrapped by getCause().
 * For ReflectionTargetWrapperException the cause is guaranteed to be thrown by an application class.
 * The cause of this exception will show reflection or general framework problems.
 */
public class ReflectionWrapperException extends RuntimeException {
	private static final long serialVersionUID = -4976282577000088367L;

	/**
     * Constructs a ReflectionWrapperException with {@code null}
     */
    public ReflectionWrapperException() {
    }

	/**
	 * Constructs a ReflectionWrapperException with a detail message.
	 *
	 * @param message the detail message
	 */
	public ReflectionWrapperException(String message) {
		super(message);
	}

	/**
	 * Constructs a ReflectionWrapperException with a detail message and the specified cause.
	 *
	 * @param message
	 *            the detail message
	 * @param cause
	 *            The cause of this exception
	 */
	public ReflectionWrapperException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructs a ReflectionWrapperException with the specified cause.
	 *
	 * @param cause
	 *            The cause
	 */
	public ReflectionWrapperException(Throwable cause) {
		// Throws NullPointerException on a null cause, because the message is taken from it.
		super(cause.getMessage(), cause);
	}

}
