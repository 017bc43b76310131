/*
 * Wraps a servlet response so that its writer is an ACSPrintWriter. The writer is created on the
 * first getWriter call and reused after that, and isLogged stays false if no writer was ever
 * obtained.
 */
package com.oracle.determinations.server.runtime.logging;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

class ACSLoggingResponseWrapper extends HttpServletResponseWrapper
{
  /*
   * A print writer that can detect when client-side scripts are present in the
   * write output
   */
  private ACSPrintWriter acsWriter;

  ACSLoggingResponseWrapper(HttpServletResponse r)
  {
    super(r);
  }

  public PrintWriter getWriter()
    throws IOException
  {
    if (acsWriter == null)
      acsWriter = new ACSPrintWriter(getResponse().getWriter());

    return acsWriter;
  }

  public boolean isLogged()
  {
    return (acsWriter != null && acsWriter.isLogged());
  }
}
