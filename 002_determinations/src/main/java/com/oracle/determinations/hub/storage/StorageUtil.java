/*
 * Derives a MySQL database name by appending "_opa", so "sales" becomes "sales_opa".
 */
package com.oracle.determinations.hub.storage;

public class StorageUtil 
{
	public static String getMySQLDeploymentDatabase(String deploymentName) {
		return (deploymentName + "_opa");
	}
}
