package com.oracle.determinations.util.reflection;

/**
 * An application with unchecked exceptions declared by reflected methods can catch that cause. 
 */
public class ReflectionTargetWrapperException extends ReflectionWrapperException {
	private static final long serialVersionUID = 9180578359568902632L;

	/**
	 * Constructs a ReflectionTargetWrapperException with {@code null}
	 */
	public ReflectionTargetWrapperException() {
	}

	/**
	 * Constructs a ReflectionTargetWrapperException with a detail message.
	 *
	 * @param message
	 *            the detail message
	 */
	public ReflectionTargetWrapperException(String message) {
		super(message);
	}

	/**
	 * Constructs a ReflectionTargetWrapperException with a detail message and the specified cause.
	 *
	 * @param message
	 *            the detail message
	 * @param cause
	 *            the cause of this exception.
	 */
	public ReflectionTargetWrapperException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructs a ReflectionTargetWrapperException with the specified cause.
	 *
	 * @param cause
	 *            The cause
	 */
	public ReflectionTargetWrapperException(Throwable cause) {
		super(cause);
	}

}
