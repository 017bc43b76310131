/*
 * A checked exception, so every method that declares it makes its callers handle a failed answer.
 */
package com.oracle.determinations.mobile.error;

/**
 * A policy model could not answer a question: the input data or the model could not be used.
 */
public class AnswerException extends Exception
{
   public AnswerException(String message)
   {
      super(message);
   }

   public AnswerException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
