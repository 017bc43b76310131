/*
 * A checked exception for hub failures. Only the constructor that takes a message and a code sets
 * the internal code.
 */
package com.oracle.determinations.mobile.error;

/**
 * Checked exception for a failed exchange with the hub. It may carry the hub's internal error
 * code from the error response body.
 */
public class HubException extends Exception
{
   /**
    * Stays null unless the (message, internalCode) constructor was used, so getInternalCode can
    * return null.
    */
   private String internalCode;

   public HubException(String message)
   {
      super(message);
   }

   public HubException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public HubException(String message, String internalCode)
   {
      super(message);
      this.internalCode = internalCode;
   }

   public String getInternalCode()
   {
      return internalCode;
   }
}
