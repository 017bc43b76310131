/*
 * Accepts only files named for a deployment with a dash suffix and an .ear extension, e.g.
 * Sales-1.ear for deployName Sales but not Sales.ear.
 */
package com.oracle.determinations.hub.exec;

import java.io.File;
import java.io.FilenameFilter;

public class DeployNameWebappFilenameFilter implements FilenameFilter 
{
	private final String deployName;

	public DeployNameWebappFilenameFilter(String deployName)
	{
		this.deployName = deployName;
	}
	
	@Override
	public boolean accept(File dir, String name) 
	{
		return name != null && name.startsWith(deployName + "-") && name.endsWith(".ear");
	}

}
