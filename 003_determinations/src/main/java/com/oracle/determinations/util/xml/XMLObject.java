package com.oracle.determinations.util.xml;

import java.io.IOException;

/**
 * An interface that defines objects that
 * know how to render themselves into XML.
 *
 */
public interface XMLObject
{
  /**
   * Renders an object as XML into an XML writer.
   *
   * @param  writer  The {@link XMLWriter XMLWriter}.
   *
   * @throws IOException  On error writing.
   */
  void writeXML( XMLWriter writer )
    throws IOException;
}
