/*
 * Contract for model objects that fill themselves from an XMLWalker and write themselves out
 * through an XMLWriter.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWriter;

import java.io.IOException;

public interface XmlParseableObject {
  public void readFromXml(XMLWalker walker)
    throws IOException;

  public void appendXml(XMLWriter writer) throws IOException;
}
