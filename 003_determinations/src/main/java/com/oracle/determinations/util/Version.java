package com.oracle.determinations.util;

/**
 * A class for current version information in a library
 */
public final class Version {
	/**
	 * Major version.
	 */
 	public static final String VERSION_MAJOR = "12";
 	
 	/**
 	 * Minor version.
 	 */
 	public static final String VERSION_MINOR = "2";

 	/**
 	 * Patch version.
 	 */
	public static final String VERSION_PATCH = "17";
	/**
	 * Build number.
	 */
 	public static final String VERSION_BUILD = "346";
	
	 /**
	  * Full version identifier: major.minor.patch.build.
	  */
 	public static final String VERSION_ID = new StringBuffer()
			.append(VERSION_MAJOR).append('.').append(VERSION_MINOR).append('.').
					append(VERSION_PATCH).append('.').append(VERSION_BUILD).toString();
 	
	/**
	 * Version to which this version is compatible.
	 */
	public static final String COMPATIBLE_VERSION =
			new StringBuffer().append(VERSION_MAJOR).append('.').append(VERSION_MINOR).
					append('.').append(VERSION_PATCH).toString();
	
	/**
	 * The release date is only echoed by main. Nothing in this class parses it.
	 */
	public static final String RELEASE_DATE = "Thursday, 27 February 2020 10:44";
	public static final String RELEASE_NAME = "19D";
	public static final String PREVIOUS_VERSION = "12.2.16";

	/**
	 * Private constructor.
	 */
    private Version() {
    	/* Empty implementation */
    }

	/**
	 * To confirm version being loaded/used.
	 */
    public static void main(String[] args) {
    	System.out.println("Oracle Policy Automation Determinations Utilities v"+VERSION_ID+" ("+RELEASE_DATE+")");
    }
}
