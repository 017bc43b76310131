package com.oracle.determinations.util;

import com.oracle.determinations.util.text.StringUtils;

import java.util.Objects;

/**
 * Helper class for version manipulation.
 */
public class VersionUtils {
	
	/**
	 * Gets whether actualVersion is the same as requiredVersion.
	 * 
	 * @param actualVersion
	 *            Actual version to check.
	 * 
	 * @param requiredVersion
	 *            Required version to check against.
	 * 
	 * @return True if actualVersion is the same as requiredVersion.
	 */
	public static boolean isVersion(final String actualVersion, final String requiredVersion) {
		return compare(actualVersion, requiredVersion) == 0;
	}

	/**
	 * Gets whether actualVersion is the same or a later version than requiredVersion.
	 * 
	 * @param actualVersion
	 *            Actual version to check.
	 * 
	 * @param requiredVersion
	 *            Required version to check against.
	 * 
	 * @return True if actualVersion is the same or a later version than requiredVersion.
	 */
	public static boolean isVersionOrHigher(final String actualVersion, final String requiredVersion) {
		return compare(actualVersion, requiredVersion) >= 0;
	}
	
	/**
	 * Gets whether actualVersion is the same or a prior version to maximumVersion.
	 * 
	 * @param actualVersion
	 *            Actual version to check.
	 * 
	 * @param maximumVersion
	 *            Maximum version to check against.
	 * 
	 * @return True if actualVersion is the same or a prior version to maximumVersion.
	 */
	public static boolean isVersionOrLower(final String actualVersion, final String maximumVersion) {
		return compare(actualVersion, maximumVersion) <= 0;
	}
	
	/**
	 * Gets whether actualVersion is a prior version to targetVersion.
	 * 
	 * @param actualVersion
	 *            Actual version to check.
	 * 
	 * @param targetVersion
	 *            Target version to check against.
	 * 
	 * @return True if actualVersion is a prior version to targetVersion.
	 */
	public static boolean isLowerVersion(final String actualVersion, final String targetVersion) {
		return compare(actualVersion, targetVersion) < 0;	
	}
	
	/**
	 * Gets whether actualVersion is a later version to targetVersion.
	 * 
	 * @param actualVersion
	 *            Actual version to check.
	 * 
	 * @param targetVersion
	 *            Target version to check against.
	 * 
	 * @return True if actualVersion is a later version to targetVersion.
	 */
	public static boolean isHigherVersion(final String actualVersion, final String targetVersion) {
		return compare(actualVersion, targetVersion) > 0;	
	}


	/**
	 * Compares two versions over the components of compareVersion.
	 * actualVersion gets padded with zeroes as needed to match the length of compareVersion.
	 * @param actualVersion the version to compare
	 * @param compareVersion the version to compare against
	 * @return -1 if first version is lower than second one, 1 if it's higher, 0 if they're equal.
	 */
	public static int compare(final String actualVersion, final String compareVersion) {
		String[] actualComponents = StringUtils.split(actualVersion, ".");
		String[] compareComponents = StringUtils.split(compareVersion, ".");
		for (int i = 0; i < compareComponents.length; i++) {
			// Pad non existent actualVersion components with zeroes so compared version numbers can be strings of different length
			final int baseComponent = i >= actualComponents.length ? 0 : Integer.parseInt(actualComponents[i]);
			// A non-numeric component, such as "latest", throws a NumberFormatException.
			final int compareComponent = Integer.parseInt(compareComponents[i]);
			if(baseComponent < compareComponent) 
				return -1;
			else if (baseComponent > compareComponent) 
				return 1;
		}
		
		return 0;
	}
	
	/**
	 * Rebuild the OPA version identifier to keep at most its first three components
	 * (MAJOR.MINOR.PATCH), omitting any build number component.
	 * @param version the version identifier
	 * @return the version truncated to patch level
	 */
	public static String getVersionToPatchLevel(String version) {
		Objects.requireNonNull(version);
		StringBuffer b = new StringBuffer();
		final String[] versionParts = version.split("\\.");
		
		final int length = versionParts.length < 3 ? versionParts.length : 3; 
		for (int i=0; i<length; ++i) {
			b.append(".").append(versionParts[i]);
		}
		return b.substring(1);
	}

}
