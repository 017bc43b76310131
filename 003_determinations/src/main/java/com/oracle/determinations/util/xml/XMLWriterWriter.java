/*
 * Writes XML text straight to a Writer, with no record of which elements are open. The current
 * prefix, when not null, is put as "prefix:" before every element name in start, end and
 * self-closing tags, but not before attribute names. Element text and attribute values pass
 * through XMLStringUtils.escapeXML, while CDATA, processing instruction data and rawWrite output
 * are written as given. Keeping open and close calls balanced and under the same prefix is up to
 * the caller, and output reaches its destination only as the Writer itself passes it on or when
 * flush is called.
 */
package com.oracle.determinations.util.xml;

import com.oracle.determinations.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;

public class XMLWriterWriter
   implements XMLWriter
{
   /**
    * The platform line separator, written only after processing instructions.
    */
   private static final String
   NEWLINE = System.getProperty("line.separator");

   private final Writer
   writer;

   /**
    * Null means element names are written without a prefix.
    */
   private String
   currentPrefix;

   public
   XMLWriterWriter(
      Writer writer
   )
   {
      // No method here closes the Writer; flush only flushes it.
      this.writer = writer;
   }

   @Override
   public XMLWriter
   setCurrentPrefix(
      String currentPrefix
   )
   {
      this.currentPrefix = currentPrefix;

      return this;
   }

   @Override
   public XMLWriter
   writeElement(
      String elementName,
      String[] attributes,
      String[] values
   )
      throws IOException
   {
      // Null data makes the element self-closing.
      return writeElement(elementName, attributes, values, null);
   }

   @Override
   public XMLWriter
   writeElement(
      String elementName
   )
      throws IOException
   {
      // Null data gives a self-closing tag, for example <name/>, or <p:name/> with prefix "p".
      return writeElement(elementName, null);
   }

   @Override
   public String
   getCurrentPrefix()
   {
      return currentPrefix;
   }

   @Override
   public XMLWriter
   writeElement(
      String element,
      String data
   )
      throws IOException
   {
      // Null or empty data gives a self-closing tag: writeElement("a", "") with prefix "p" writes
      // <p:a/>, while data "hi" writes <p:a>hi</p:a>.
      boolean
      empty = data == null || data.length() == 0;

      writer.write('<');

      if (currentPrefix != null) {
         writer.write(currentPrefix + ":");
      }

      writer.write(element);

      if (empty) {
         writer.write("/>");
      } else {
         writer.write('>');
         writer.write(XMLStringUtils.escapeXML(data));
         writer.write("</");
         if (currentPrefix != null) {
            writer.write(currentPrefix + ":");
         }
         writer.write(element);
         writer.write('>');
      }

      return this;
   }

   @Override
   public XMLWriter
   writeElement(
      String element,
      XMLAttributes attributes,
      String data
   )
      throws IOException
   {
      return writeElement(element, attributes.getAttrArray(), attributes.getValArray(), data);
   }

   @Override
   public XMLWriter
   writeElement(
      String element,
      String[] attributes,
      String[] values,
      String data
   )
      throws IOException
   {
      boolean
      empty = data == null || data.length() == 0;

      writer.write('<');

      if (currentPrefix != null) {
         writer.write(currentPrefix + ":");
      }

      writer.write(element);

      // Attributes are written only when both arrays are non-null, and values must be at least as
      // long as attributes. A null value leaves its attribute out entirely, and names are written
      // without escaping or prefix.
      if (attributes != null && values != null) {
         for (int index = 0; index < attributes.length; index++) {
            if (values[index] != null) {
               writer.write(' ');
               writer.write(attributes[index]);
               writer.write("=\"");
               writer.write(XMLStringUtils.escapeXML(values[index]));
               writer.write('"');
            }
         }
      }

      if (empty) {
         writer.write("/>");
      } else {
         writer.write('>');
         writer.write(XMLStringUtils.escapeXML(data));
         writer.write("</");
         if (currentPrefix != null) {
            writer.write(currentPrefix + ":");
         }
         writer.write(element);
         writer.write('>');
      }

      return this;
   }

   @Override
   public XMLWriter
   openElement(
      String element, 
      XMLAttributes attributes
   )
      throws IOException
   {
      return openElement(element, attributes.getAttrArray(), attributes.getValArray());
   }

   @Override
   public XMLWriter
   openElement(
      String element
   )
      throws IOException
   {
      writer.write('<');

      if (currentPrefix != null) {
         writer.write(currentPrefix + ":");
      }

      writer.write(element);

      writer.write('>');

      return this;
   }

   @Override
   public XMLWriter
   openElement(
      String element,
      String[] attributes,
      String[] values
   )
      throws IOException
   {
      writer.write('<');

      if (currentPrefix != null) {
         writer.write(currentPrefix + ":");
      }

      writer.write(element);

      if (attributes != null && values != null) {
         for (int index = 0; index < attributes.length; index++) {
            if (values[index] != null) {
               writer.write(' ');
               writer.write(attributes[index]);
               writer.write("=\"");
               writer.write(XMLStringUtils.escapeXML(values[index]));
               writer.write('"');
            }
         }
      }

      writer.write('>');

      return this;
   }

   @Override
   public XMLWriter
   closeElement(
      String element
   )
      throws IOException
   {
      writer.write("</");

      if (currentPrefix != null) {
         writer.write(currentPrefix + ":");
      }

      writer.write(element);

      writer.write('>');

      return this;
   }

   @Override
   public XMLWriter
   writeProcessingInstruction(
      String target,
      String data
   )
      throws IOException
   {
      writer.write("<?");
      writer.write(target);

      if (data != null) {
         writer.write(' ');
         writer.write(data);
      }

      // Data is followed by " ?>" and a newline, so writeProlog writes <?xml version="1.0" ?> on
      // its own line.
      writer.write(" ?>");
      writer.write(NEWLINE);

      return this;
   }

   @Override
   public XMLWriter
   writeProlog()
      throws IOException
   {
      return writeProcessingInstruction("xml", "version=\"1.0\"");
   }

   @Override
   public XMLWriter
   writeString(
      String s
   )
      throws IOException
   {
      writer.write(XMLStringUtils.escapeXML(s));

      return this;
   }

   @Override
   public XMLWriter
   writeCData(
      String s
   )
      throws IOException
   {
      writer.write("<![CDATA[");
      // Content goes out unchanged and is not split, so it must not contain the CDATA end marker
      // "]]>".
      writer.write(s);
      writer.write("]]>");

      return this;
   }

   /**
    * Copies the buffer's remaining characters without escaping, through a reused array of up to
    * 4096 characters, and advances b's position as it goes; 5000 remaining characters go out as
    * 4096 and then 904.
    */
   public XMLWriter
   rawWrite(
      CharBuffer b
   )
      throws IOException
   {
      char[] buffer = new char[4096];

      while (b.hasRemaining()) {
         int
         buffSize = Math.min(b.remaining(), buffer.length);

         b.get(buffer, 0, buffSize);

         writer.write(buffer, 0, buffSize);
      }

      return this;
   }

   @Override
   public XMLWriter
   writeBase64Bytes(
      byte[] buffer
   )
   {
      // A null or empty array writes nothing; an IOException from encoding does not reach the
      // caller.
      if (buffer != null && buffer.length > 0) {
         try {
            Base64.encode(buffer, 0, buffer.length, writer);
         } catch (IOException e) {
            // Ignore
         }
      }

      return this;
   }

   @Override
   public XMLWriter
   writeBase64Buffer(
      ByteBuffer buffer
   )
   {
      // A null buffer, or one whose limit is zero, writes nothing.
      if (buffer != null && buffer.limit() > 0) {
         try {
            Base64.encode(buffer, writer);
         } catch (IOException e) {
            // Ignore
         }
      }

      return this;
   }

   @Override
   public XMLWriter
   writeBase64Stream(
      InputStream stream
   )
      throws IOException
   {
      // A null stream writes nothing; unlike the byte and buffer variants, encoding failures
      // propagate to the caller.
      if (stream != null) {
         Base64.encode(stream, writer);
      }

      return this;
   }

   /**
    * Needed before the destination is read, because the Writer may hold output in its own buffer.
    */
   public void
   flush()
      throws IOException
   {
      writer.flush();
   }
}
