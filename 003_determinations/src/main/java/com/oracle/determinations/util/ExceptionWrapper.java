/*
 * Holds a throwable with an optional localised message and renders its message and full printed
 * stack trace as text. getAllExceptions follows getCause downward from the wrapped throwable,
 * giving one wrapper per level.
 */
package com.oracle.determinations.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/** Wrapper object that encapsulates the details of an exception */

public class ExceptionWrapper
{
  private Throwable e;
  private String localisedMessage = null;

  public ExceptionWrapper(Throwable e, String localisedMessage)
  {
    this.e = e;
    this.localisedMessage = localisedMessage;
  }
  
  /**
   * Used only for the cause-chain entries, so their localised message stays null.
   */
  private ExceptionWrapper(Throwable e)
  {
    this.e = e;
  }
  
  public String getLocalisedMessage()
  {
    return localisedMessage;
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
  
  public List<ExceptionWrapper> getAllExceptions()
  {
    List<ExceptionWrapper> allEx = null;
      
    ArrayList<ExceptionWrapper> innerEx = new ArrayList<ExceptionWrapper>();
    // With a null throwable the loop never runs and an empty list is returned.
    for (Throwable ex = e; ex != null; ex = ex.getCause())
      innerEx.add(new ExceptionWrapper(ex));
    
    allEx = innerEx;
      
    return allEx;
  }
}
