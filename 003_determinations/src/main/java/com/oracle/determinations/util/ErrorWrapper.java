/*
 * Wraps a throwable with an optional localised message and exposes its class name, message and
 * printed stack trace as strings. getAllExceptions follows the cause chain, wrapping each
 * throwable with no localised message, so every nested level can be shown.
 */
package com.oracle.determinations.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class ErrorWrapper
{
  private Throwable e;
  private String localisedMessage = null;

  public ErrorWrapper(Throwable e, String localisedMessage)
  {
    this.e = e;
    this.localisedMessage = localisedMessage;
  }
  
  private ErrorWrapper(Throwable e)
  {
    this.e = e;
  }
  
  public String getLocalisedMessage()
  {
    return localisedMessage;
  }

  public String getExceptionSimpleName()
  {
    // A null throwable gives an empty name here, while getMessage and getStackTrace return null
    // instead.
    return (e != null) ? e.getClass().getSimpleName() : "";
  }
  
  public Throwable getException()
  {
    return e;
  }
  
  public String getMessage()
  {
    return (e != null) ? e.getMessage() : null;
  }

  public String getStackTrace()
  {
    if (e != null)
    {
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter  = new PrintWriter(stringWriter);
      e.printStackTrace(printWriter);
      return stringWriter.getBuffer().toString();
    }
    return null;
  }
  
  public List<ErrorWrapper> getAllExceptions()
  {
    List<ErrorWrapper> allEx = null;
      
    ArrayList<ErrorWrapper> innerEx = new ArrayList<ErrorWrapper>();
    // The list starts with the wrapped throwable itself, and is empty when that is null.
    for (Throwable ex = e; ex != null; ex = ex.getCause())
      innerEx.add(new ErrorWrapper(ex));
    
    allEx = innerEx;
      
    return allEx;
  }
}
