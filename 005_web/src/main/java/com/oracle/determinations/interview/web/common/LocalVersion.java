package com.oracle.determinations.interview.web.common;

/**
 * Version describing this library.
 * 
 * <h2>Versioning Format</h2>
 * 
 * Versions are of the form
 * 
 * <code><em>major</em>.<em>minor</em>.<em>patch</em>.<em>build</em><em>buildLabel</em></code>
 * 
 */
public final class LocalVersion
{
	/***** Version Constants *****/

	private static final int major = 12;
	/**
	 * Each part is appended to the version string in order major, minor, patch, build, then the
	 * label.
	 */
	private static final int minor = 2;
	private static final int patch = 17;
	private static final int build = 346;
	/**
	 * Appended straight after the build number with no separator, so 346 and "19D" give "346 19D"
	 * joined as "34619D".
	 */
	private static final String buildLabel = "19D";

	/***** Metadata Constants *****/

	private static final String releaseDate = "Thursday, 27 February 2020 10:44";
	private static final String releaseName = "19D";


	/**
	 * Private constructor to prevent instantiation.
	 */
	private LocalVersion()
	{
	}

	/**
	 * Returns the major version number of the interview web common library.
	 * 
	 * @return major version number
	 */
	public static int getMajor()
	{
		return(major);
	}

	/**
	 * Returns the minor version number of the interview web common library.
	 * 
	 * @return minor version number
	 */
	public static int getMinor()
	{
		return(minor);
	}

	/**
	 * Returns the patch version number of the interview web common library.
	 * 
	 * @return patch version number
	 */
	public static int getPatch()
	{
		return(patch);
	}

	/**
	 * Returns the build version number of the interview web common library.
	 * 
	 * @return build version number
	 */
	public static int getBuild()
	{
		return(build);
	}

	/**
	 * Returns the build revision label.
	 * 
	 * @return the revision label
	 */
	public static String getBuildLabel()
	{
		return(buildLabel);
	}

	/**
	 * Returns the full string representation of the interview web common library version.
	 * 
	 * @return the version string
	 */
	public static String getVersion()
	{
		// Example with the constants above: "12.2.17.34619D".
		StringBuilder version = new StringBuilder();

		version.append(major).append('.').append(minor).append('.').append(patch).append('.').append(build).append(buildLabel);

		return(version.toString());
	}

	/**
	 * Returns the full string representation of the interview web common library version.
	 * 
	 * @return the version string
	 */
	@Override
	public String toString()
	{
		// Instances are never created because the constructor is private, so this override only
		// serves subclasses, which final forbids.
		return(getVersion());
	}

	/**
	 * Output the version string.
	 */
	public static void main(String[] args)
	{
		// Prints the product name, the version and the release date in parentheses.
		System.out.println(new StringBuilder()
			.append("Oracle Policy Automation Interview Web Common Library v")
			.append(getVersion()).append(" (").append(releaseDate)
			.append(")").toString());
	}
}
