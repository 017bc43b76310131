/*
 * Passes all output unchanged to the wrapped writer while watching it for either of two marker
 * strings. Once a marker appears, logged stays true for the life of the writer.
 */
package com.oracle.determinations.server.runtime.logging;

import java.io.PrintWriter;

class ACSPrintWriter extends PrintWriter
{
  private boolean logged = false;

  ACSPrintWriter(PrintWriter w)
  {
    super(w);
  }

  public boolean isLogged()
  {
    return logged;
  }

  private void logifClientScriptDetected(final String outText)
  {
    if (!logged)
    {
      // Each call's text is checked on its own, and no more checks run once logged is true. The
      // first marker is the same key used for the session id attribute.
      if (outText.contains("opa.ACS-Session-ID"))
      {
        logged = true;
      }
      else if (outText.contains("<!-- Log Script -->"))
      {
        logged = true;
      }
    }
  }

  @Override
  public void write(char[] buf, int off, int len)
  {
    this.logifClientScriptDetected(new String(buf, off, len));
    super.write(buf, off, len);
  }

  @Override
  public void write(char[] buf)
  {
    this.logifClientScriptDetected(new String(buf));
    super.write(buf);
  }

  @Override
  public void write(String s)
  {
    this.logifClientScriptDetected(s);
    super.write(s);
  }

  @Override
  public void println(char[] x)
  {
    this.logifClientScriptDetected(new String(x));
    super.println(x);
  }

  @Override
  public void println(String s)
  {
    this.logifClientScriptDetected(s);
    super.println(s);
  }
}
