/*
 * Defines a checked exception that carries a hub version string for callers to read.
 */
package com.oracle.determinations.mobile.error;

public class HubVersionException extends Exception
{
   private String version;

   public String getVersion()
   {
      return version;
   }

   public HubVersionException(String version)
   {
      this.version = version;
   }
}
