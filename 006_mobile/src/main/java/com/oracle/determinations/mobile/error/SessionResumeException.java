/*
 * A checked exception. The two-argument form keeps the underlying failure as its cause.
 */
package com.oracle.determinations.mobile.error;

/**
 * An interview could not be resumed from its saved snapshot.
 */
public class SessionResumeException extends Exception
{
   public SessionResumeException(String message)
   {
      super(message);
   }

   public SessionResumeException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
