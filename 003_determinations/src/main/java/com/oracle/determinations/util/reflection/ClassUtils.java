package com.oracle.determinations.util.reflection;

/**
 * Provides utility methods for class manipulation.
 */
public final class ClassUtils {
	/**
	 * Returns the short name of the class, with package removed.
	 * @param oClass the class, may be null
	 * @return the simple name, or an empty string for null
	 */
	public static String getShortClassName(Class oClass) {
		// Class.getSimpleName returns an empty string for anonymous classes, so an empty result
		// does not always mean null.
		return (oClass == null) ? "" : oClass.getSimpleName();
	}

	/**
	 * Returns the short name of the class name, with package removed.
	 * @param className the fully qualified class name, may be null
	 * @return the name after the last '.', or null for null
	 */
	public static String getShortClassName(String className) {
		if (className == null)
			return null;
		// For example "java.util.Map" gives "Map"; a name with no '.' is returned unchanged.
		int lastPackage = className.lastIndexOf('.');
		if (lastPackage < 0)
			return className;
		return className.substring(lastPackage + 1);
	}
}
