/*
 * Extends Exception directly, so a catch of HubException misses it and it needs a clause of its
 * own.
 */
package com.oracle.determinations.mobile.error;

/**
 * The hub user lacks the permissions a call needs (403). It is not a HubException: callers catch
 * the two side by side.
 */
public class HubPermissionException extends Exception
{
   public HubPermissionException(String message)
   {
      super(message);
   }
}
