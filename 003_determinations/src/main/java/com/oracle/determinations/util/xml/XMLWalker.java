/*
 * Walks a StAX XMLStreamReader as a pull parser: callers enter an element, read its attributes,
 * read or skip its content, then leave it. m_Context is a stack of the local names of elements
 * entered so far, so leaveElement can check that each end tag matches its start tag. m_PutBack
 * gives one event of lookahead: methods such as hasElement and enterElement(String) read the next
 * event and hand it back, so a later call sees it again. Content readers stop at the current
 * element's end tag and put it back, so leaveElement consumes it after them.
 */
package com.oracle.determinations.util.xml;

import com.oracle.determinations.util.collections.OPAStack;
import com.oracle.determinations.util.io.Base64DecoderOutputStream;
import com.oracle.determinations.util.io.ByteBufferOutputStream;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.Objects;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class
XMLWalker implements AutoCloseable
{
   /**
    * Event returned by the latest real or replayed next call; getAttribute and getAttributeNames
    * test it to know the reader is on a start tag.
    */
   private int                  m_CurrentEvent;
   /**
    * When true, the next call to next returns m_CurrentEvent again instead of advancing the
    * reader; it holds at most one pending event.
    */
   private boolean              m_PutBack   = false;
   private final XMLStreamReader m_Reader;
   /**
    * Local names of the elements entered and not yet left, innermost on top; the enter methods
    * push and leaveElement pops.
    */
   private final OPAStack<String> m_Context  = new OPAStack<>();

   public
   XMLWalker(String xml)
   {
      try {
         // Any failure while building the reader, checked or unchecked, is rethrown as an
         // XMLWalkerException that carries only the message, without the original exception as its
         // cause.
         m_Reader = XMLStreamUtils.createReader(StreamUtils.fromUTF8String(xml));
      } catch (Exception ex) {
         throw new XMLWalkerException(ex.getMessage());
      }
   }

   public
   XMLWalker(InputStream stream)
   {
      try {
         m_Reader = XMLStreamUtils.createReader(stream);
      } catch (XMLStreamException e) {
         throw new XMLWalkerException(e.getMessage());
      }
   }

   public
   XMLWalker(Reader reader)
   {
      try {
         m_Reader = XMLStreamUtils.createReader(reader);
      } catch (XMLStreamException e) {
         throw new XMLWalkerException(e.getMessage());
      }
   }

   public
   XMLWalker(XMLStreamReader xmlReader)
   {
      m_Reader = Objects.requireNonNull(xmlReader);
   }

   public static XMLWalker
   parse(
      String xml
   )
   {
      // Goes through the Reader constructor with a StringReader, so the characters are parsed as
      // given rather than through the String constructor's path.
      return new XMLWalker(new StringReader(xml));
   }

   private int
   next()
   {
      // Replaying works because the underlying reader has not moved, so getLocalName and getText
      // still describe the replayed event.
      if (m_PutBack) {
         m_PutBack = false;

         return m_CurrentEvent;
      }

      try {
         m_CurrentEvent = m_Reader.next();
      } catch (XMLStreamException ex) {
         throw new XMLWalkerException(ex.getMessage());
      }

      return m_CurrentEvent;
   }

   private void
   putback()
   {
      // Calling this twice before next still replays a single event.
      m_PutBack = true;
   }

   public String
   getCurrentElementName()
   {
      if (m_Context.isEmpty()) {
         throw new XMLWalkerException("Not currently in an element");
      }

      return m_Context.peek();
   }

   public String
   getAttribute(String attributeName, String defaultValue)
   {
      // Attributes are readable only while the reader is on a start tag, as it is right after an
      // enter call; once hasElement has looked ahead to a child, the current event is that child's
      // start tag and its attributes are read instead.
      if (m_CurrentEvent == XMLStreamConstants.START_ELEMENT || m_CurrentEvent == XMLStreamConstants.ATTRIBUTE) {
         String attrLocalName;
   
         for (int idx = 0; idx < m_Reader.getAttributeCount(); idx++) {
            attrLocalName  = attributeName;
            // Matches on local name only and ignores any namespace; the first matching attribute
            // wins, and if none matches the method returns defaultValue.
            if (attrLocalName.equals(m_Reader.getAttributeLocalName(idx))) {
               return m_Reader.getAttributeValue(idx);
            }
         }
   
         return defaultValue;
      } else {
         throw new XMLWalkerException("Expected attribute " + attributeName + ", but not in an element", m_CurrentEvent);
      }
   }

   public String
   getAttribute(String attributeName)
   {
      String
      result = getAttribute(attributeName, null);

      // A null result means the attribute is absent; the message names the element the reader is
      // on.
      if (result == null) {
         String
         localName = m_Reader.getLocalName();

         throw new XMLWalkerException("Expected attribute '" + attributeName + "' is missing in element '" + localName + "'", m_CurrentEvent, localName);
      }

      return result;
   }

   public String[]
   getAttributeNames()
   {
      if (m_CurrentEvent == XMLStreamConstants.START_ELEMENT || m_CurrentEvent == XMLStreamConstants.ATTRIBUTE) {
         int
         count = m_Reader.getAttributeCount();

         String[]
         attributeNames = new String[count];

         for (int idx = 0; idx < count; idx++) {
            attributeNames[idx] = m_Reader.getAttributeLocalName(idx);
         }

         return attributeNames;
      } else {
         throw new XMLWalkerException("Expected attributes, but not in an element", m_CurrentEvent);
      }
   }

   public String
   enterElement()
   {
      // Returns null at the end of the parent or of the document, so a caller can loop until null
      // and call leaveElement after each element it enters.
      QName
      name = enterNamespaceElement();

      if (name != null) {
         return name.getLocalPart();
      }

      return null;
   }

   public QName
   enterNamespaceElement()
   {
      while (true) {
         // Text, comments and other events are skipped. An end tag or end of document is put back
         // so that a following leaveElement or hasElement still sees it. Only the local part goes
         // on the context stack, while the full name goes to the caller.
         switch (next()) {
         case XMLStreamConstants.END_DOCUMENT:
         case XMLStreamConstants.END_ELEMENT:
            putback();
            return null;
         case XMLStreamConstants.START_ELEMENT:
            QName
            name = m_Reader.getName();

            m_Context.push(name.getLocalPart());

            return name;
         }
      }
   }

   public boolean
   enterElement(String element)
   {
      while (true) {
         int
         event = next();

         switch (event) {
         case XMLStreamConstants.START_ELEMENT:
            // Only the very next start tag is compared, and no siblings are searched. Example:
            // with children <b/><a/> pending, enterElement("a") puts <b> back and returns false.
            if (m_Reader.getLocalName().equals(element)) {
               m_Context.push(element);

               return true;
            } else {
               putback();
               return false;
            }
         // Unlike an end tag, which only returns false, running out of document here throws.
         case XMLStreamConstants.END_DOCUMENT:
            throw new XMLWalkerException("Expected element " + element + ", found end of document", event);
         case XMLStreamConstants.END_ELEMENT:
            putback();

            return false;
         }
      }
   }

   public String
   enterRequiredElement()
   {
      while (true) {
         int
         event = next();

         switch (event) {
         case XMLStreamConstants.START_ELEMENT:
            String
            localName = m_Reader.getLocalName();

            m_Context.push(localName);

            return localName;
         case XMLStreamConstants.END_DOCUMENT:
            throw new XMLWalkerException("Expected element, found end of document", event);
         case XMLStreamConstants.END_ELEMENT:
            localName = m_Reader.getLocalName();

            throw new XMLWalkerException("Expected element, found end element", event, localName);
         }
      }
   }

   public void
   enterRequiredElement(String element)
   {
      enterRequiredElement(element, null);
   }

   public void
   enterRequiredElement(String element, String namespace)
   {
      while (true) {
         int
         event = next();

         switch (event) {
         case XMLStreamConstants.START_ELEMENT:
            QName
            name = m_Reader.getName();
   
            // A null namespace accepts any namespace URI, so element "a" with no namespace matches
            // <x:a>. A mismatch in name or namespace throws and does not put the tag back.
            if (name.getLocalPart().equals(element) && (namespace == null || namespace.equals(name.getNamespaceURI()))) {
               m_Context.push(element);
   
               return;
            }
   
            throw new XMLWalkerException("Expected element " + element + ", found " + name.getLocalPart(), event, name.getLocalPart());
         case XMLStreamConstants.END_DOCUMENT:
            throw new XMLWalkerException("Expected element " + element + ", found end of document", event);
         case XMLStreamConstants.END_ELEMENT:
            name = m_Reader.getName();

            throw new XMLWalkerException("Expected element " + element + ", found end element", event, name.getLocalPart());
         }
      }
   }

   public void
   leaveElement()
   {
      // The name is popped before reading, so the stack is already one level shallower even if one
      // of the checks below throws.
      String
      element = m_Context.pop();

      while (true) {
         int
         event = next();

         switch (event) {
         // Only text and other events that are not elements may remain. Unread child elements must
         // first be consumed with skip or with enter and leave pairs, or this throws.
         case XMLStreamConstants.START_ELEMENT:
            String
            localName = m_Reader.getLocalName();

            throw new XMLWalkerException("Expected end element " + element + ", found element " + localName, event, localName);
         case XMLStreamConstants.END_DOCUMENT:
            throw new XMLWalkerException("Expected end element " + element + ", found end of document", event);
         case XMLStreamConstants.END_ELEMENT:
            localName = m_Reader.getLocalName();

            if (localName.equals(element)) {
               return;
            }

            throw new XMLWalkerException("Mismatched start and end elements, expected " + element + ", found " + localName, event, localName);
         }
      }
   }

   public boolean
   kindlyLeaveElement()
   {
      // If a child start tag comes next, it stays pending and the method returns false; otherwise
      // leaveElement consumes the pending end tag. A caller can therefore loop while this returns
      // false and handle one child on each pass.
      if (hasElement()) {
         return false;
      }

      leaveElement();

      return true;
   }

   public boolean
   hasElement()
   {
      // Text is skipped and whichever tag comes first is put back, so this only peeks and never
      // changes the context stack.
      while (true) {
         switch (next()) {
         case XMLStreamConstants.START_ELEMENT:
            putback();
            return true;
         case XMLStreamConstants.END_ELEMENT:
            putback();
            return false;
         case XMLStreamConstants.END_DOCUMENT:
            throw new XMLWalkerException("Unexpected end of document", XMLStreamConstants.END_DOCUMENT);
         }
      }
   }

   public void
   skip()
   {
      // Depth 1 stands for the element already entered; each nested start adds one and each end
      // removes one. For <a><b/></a> after entering a: START b gives 2, END b gives 1, END a gives
      // 0.
      int
      depth = 1;

      String element = m_Context.peek();

      while (depth > 0) {
         int
         event = next();

         switch (event) {
         case XMLStreamConstants.START_ELEMENT:
            ++depth;
            break;
         case XMLStreamConstants.END_ELEMENT:
            --depth;
            break;
         case XMLStreamConstants.END_DOCUMENT:
            throw new XMLWalkerException("Expected end element " + element + ", found end of document", event);
         }
      }

      // The end tag that brought depth to zero is replayed so leaveElement can match and pop it;
      // skip itself leaves the context stack unchanged.
      putback();
   }

   public String
   getString()
   {
      // Usually there is one text event, so the buffer is only created when a second one arrives.
      // For "a", "&amp;", "b" the buffer starts as "a", and the final result is "a&b".
      StringBuffer
      acc = null;

      String
      text = null;

      // Text from nested elements is also collected and their tags are dropped, so reading inside
      // <a>x<b>y</b>z</a> gives "xyz".
      int
      depth = 1;

      while (depth > 0) {
         int
         event = next();

         switch (event) {
         case XMLStreamConstants.START_ELEMENT:
            ++depth;
            break;
         case XMLStreamConstants.END_ELEMENT:
            --depth;
            break;
         case XMLStreamConstants.CHARACTERS:
         case XMLStreamConstants.CDATA:
         case XMLStreamConstants.SPACE:
            if (acc == null && text != null) {
               acc = new StringBuffer(text);
            }

            text = m_Reader.getText();

            if (acc != null && text != null) {
               acc.append(text);
            }
            break;
         case XMLStreamConstants.END_DOCUMENT:
            depth = 0; // Stop reading at the end of the document
            break;
         }
      }

      // At end of document the END_DOCUMENT event is replayed instead of an end tag, so a
      // following leaveElement throws.
      putback();

      if (acc != null) {
         return acc.toString();
      }

      // An element with no text, such as <a/>, yields the empty string rather than null.
      if (text == null) {
         return "";
      }

      return text;
   }

   public void
   getStringToWriter(Writer w)
   {
      // Walks the same way as getString, but each text chunk goes straight to w, so large content
      // is never held in one string; w is neither flushed nor closed here.
      int
      depth = 1;

      try {
         while (depth > 0) {
            int
            event = next();

            switch (event) {
            case XMLStreamConstants.START_ELEMENT:
               ++depth;
               break;
            case XMLStreamConstants.END_ELEMENT:
               --depth;
               break;
            case XMLStreamConstants.CHARACTERS:
            case XMLStreamConstants.CDATA:
            case XMLStreamConstants.SPACE:
               String text = m_Reader.getText();

               if (text != null) {
                  w.write(text);
               }
               break;
            case XMLStreamConstants.END_DOCUMENT:
               depth = 0; // Stop reading at the end of the document
               break;
            }
         }
      } catch (IOException e) {
         // The wrapped exception keeps the IOException as its cause. The end event is not put back
         // on this path.
         throw new XMLWalkerException("Cannot write String to writer: " + e.getMessage(), e);
      }

      putback();
   }

   public byte[]
   getBase64Bytes()
   {
      // Element text flows through a UTF-8 writer and a buffered stream into a Base64 decoder,
      // which writes the decoded bytes into baos.
      ByteArrayOutputStream
      baos = new ByteArrayOutputStream();

      try {
         // The try-with-resources closes the chain before baos is read, which flushes the
         // characters held in the writer and in the BufferedOutputStream down to the decoder.
         try (
            OutputStreamWriter
            osw = new OutputStreamWriter(new BufferedOutputStream(new Base64DecoderOutputStream(baos)), "UTF-8")
         ) {
            getStringToWriter(osw);
         }
      } catch (IOException e) {
         throw new XMLWalkerException("Cannot decode base64 data: " + e.getMessage(), e);
      }

      return baos.toByteArray();
   }

   public ByteBuffer
   getBase64Buffer()
   {
      // Decodes through the same chain as getBase64Bytes, but collects into a
      // ByteBufferOutputStream so the result comes back as a ByteBuffer.
      ByteBufferOutputStream
      baos = new ByteBufferOutputStream();

      try {
         try (
            OutputStreamWriter
            osw = new OutputStreamWriter(new BufferedOutputStream(new Base64DecoderOutputStream(baos)), "UTF-8")
         ) {
            getStringToWriter(osw);
         }
      } catch (IOException e) {
         throw new XMLWalkerException("Cannot decode base64 data: " + e.getMessage(), e);
      }

      return baos.toByteBuffer();
   }

   @Override
   public void close()
   {
      try {
         // Under StAX, closing an XMLStreamReader does not close the stream or reader it was built
         // from, so callers still own that source.
         m_Reader.close();
      } catch (XMLStreamException ex) {
         throw new XMLWalkerException("Cannot close the underlying XML stream: " + ex.getMessage());
      }
   }
}
