/*
 * Contract for writing XML markup piece by piece. Every method except getCurrentPrefix returns an
 * XMLWriter so calls can be chained, and the output methods declare IOException so write failures
 * reach the caller. An element can be written whole with optional attributes and text, or opened,
 * filled with content and then closed.
 */
package com.oracle.determinations.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public interface
XMLWriter
{
   /**
    * Prefix for element names written afterwards; XMLWriterWriter treats null as no prefix.
    */
   public XMLWriter
   setCurrentPrefix(
      String prefix
   );

   public String
   getCurrentPrefix();

   public XMLWriter
   writeElement(
      String elementName,
      String[] attributes,
      String[] values
   ) throws IOException;

   public XMLWriter
   writeElement(
      String elementName
   ) throws IOException;

   public XMLWriter
   writeElement(
      String elementName,
      String data
   ) throws IOException;

   public XMLWriter
   writeElement(
      String elementName,
      XMLAttributes attributes,
      String data
   ) throws IOException;

   public XMLWriter
   writeElement(
      String elementName,
      String[] attributes,
      String[] values,
      String data
   ) throws IOException;

   public XMLWriter
   openElement(
      String elementName
   ) throws IOException;

   public XMLWriter
   openElement(
      String elementName,
      XMLAttributes attributes
   ) throws IOException;

   /**
    * attributes and values are parallel arrays: the value at each index belongs to the name at the
    * same index.
    */
   public XMLWriter
   openElement(
      String elementName,
      String[] attributes,
      String[] values
   ) throws IOException;

   /**
    * Takes the element name again rather than popping it, so it must be given the same name as the
    * matching openElement.
    */
   public XMLWriter
   closeElement(
      String elementName
   ) throws IOException;

   public XMLWriter
   writeProcessingInstruction(
      String target, 
      String data
   ) throws IOException;

   public XMLWriter
   writeProlog(
   ) throws IOException;

   public XMLWriter
   writeString(
      String s
   ) throws IOException;

   public XMLWriter
   writeCData(
      String s
   ) throws IOException;

   public XMLWriter
   writeBase64Bytes(
      byte[] buffer
   ) throws IOException;

   public XMLWriter
   writeBase64Buffer(
      ByteBuffer buffer
   ) throws IOException;

   public XMLWriter
   writeBase64Stream(
      InputStream stream
   ) throws IOException;
}
