package com.oracle.determinations.util.xml;

import com.oracle.determinations.util.io.Base64DecoderOutputStream;
import com.oracle.determinations.util.io.ByteBufferOutputStream;
import com.oracle.determinations.util.io.CharBufferWriter;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * A utility class that performs common
 * operations on Java Streaming XML (JSTX)
 * {@link XMLEvent XMLEvent} and
 * {@link XMLEventReader XMLEventReader}.
 *
 */
public final class XMLEventUtils {

  /**
   * The UTF-16 (Unicode) byte order mark.
   */
  private static final char BOM_CHAR = 0xfeff;

  /**
   * Constructs a <code>XMLEventUtils</code>
   * instance.  Private so that it cannot be
   * instantiated.
   */
  private XMLEventUtils() { }

  /**
   * Consumes a Byte Order Mark
   * (<code>javax.xml.stream.events.Characters</code>
   * that is a UTF-16 <code>BOM</code> character
   * <code>0xfeff</code>) from the
   * {@link XMLEventReader XMLEventReader} if present
   * next.  Any other values are naturally ignored.
   *
   * @param reader The {@link XMLEventReader XMLEventReader}.
   *
   * @throws XMLStreamException On error reading.
   */
  public static void consumeByteOrderMark( XMLEventReader reader )
    throws XMLStreamException
  {
    // Only peeks first, so a reader positioned on anything other than a lone BOM character event
    // is left untouched. The charAt(0) test runs before the length test, so an empty Characters
    // event would throw StringIndexOutOfBoundsException here. Requires a next event to exist:
    // peek() returns null at end of stream, which would throw NullPointerException on the next
    // line.
    XMLEvent bomEvent = reader.peek();
    if ( bomEvent.isCharacters()
         && BOM_CHAR == bomEvent.asCharacters().getData().charAt( 0 )
         && bomEvent.asCharacters().getData().length() == 1
         )
    {
      // We knew the event, so consume it
      reader.nextEvent();
    }

    // Return (done)
    return;
  }

  /**
   * Creates a {@link XMLEventReader XMLEventReader}
   * from an {@link InputStream InputStream}.
   *
   * @param  stream     The {@link InputStream InputStream}.
   *
   * @return The {@link XMLEventReader XMLEventReader}.
   *
   * @throws XMLStreamException On error parsing content.
   */
  @SuppressWarnings("resource")
  public static XMLEventReader createReader( InputStream stream )
    throws XMLStreamException
  {
    // A new factory is created on every call, so these property settings apply only to the reader
    // built here and never leak to other factories.
    XMLInputFactory factory = XMLInputFactory.newInstance();

    // Disable constructs that could be used nefariously.
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    // With DTDs off and external entities off, a document cannot pull content from outside the
    // stream through entity declarations.
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    // With replacement off, entity references arrive as separate EntityReference events rather
    // than being expanded into the character data, so callers that gather Characters events stop
    // at such a reference.
    factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.FALSE);

    // The stream is not closed here; the caller owns it and must keep it open for as long as the
    // returned reader is used.
    XMLEventReader rdr = factory.createXMLEventReader( stream );

    // Return (done)
    return rdr;
  }

  /**
   * Creates a {@link XMLEventReader XMLEventReader}
   * from an {@link InputStream InputStream} with
   * a "per application encoding scheme".
   *
   * @param  stream     The {@link InputStream InputStream}.
   * @param  encoding   The "per application encoding scheme"
   *                    of the character data in the stream,
   *                    if known.
   *
   * @return The {@link XMLEventReader XMLEventReader}.
   *
   * @throws XMLStreamException On error parsing content.
   */
  @SuppressWarnings("resource")
  public static XMLEventReader createReader( InputStream stream, String encoding )
    throws XMLStreamException
  {
    // Same restrictions as the single-argument overload; only the encoding hint differs.
    XMLInputFactory factory = XMLInputFactory.newInstance();

    // Disable constructs that could be used nefariously.
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.FALSE);

    // The encoding names the character set of the stream and is passed straight to the factory; an
    // unknown name surfaces as the factory's exception.
    XMLEventReader rdr = factory.createXMLEventReader( stream, encoding );

    // Return (done)
    return rdr;
  }

  /**
   * Creates a {@link XMLEventReader XMLEventReader}
   * from a {@link Reader Reader}.
   *
   * @param  rdr        The {@link Reader Reader}.
   *
   * @return The {@link XMLEventReader XMLEventReader}.
   *
   * @throws XMLStreamException On error parsing content.
   */
  public static XMLEventReader createReader( Reader rdr )
    throws XMLStreamException
  {
    // Same restrictions as the stream overloads, so a Reader source parses under identical rules.
    XMLInputFactory factory = XMLInputFactory.newInstance();

    // Disable constructs that could be used nefariously.
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.FALSE);

    // The caller keeps ownership of the Reader and must leave it open while events are read.
    XMLEventReader xmlReader = factory.createXMLEventReader( rdr );

    // Return (done)
    return xmlReader;
  }

  /**
   * Creates a {@link XMLEventReader XMLEventReader}
   * from an XML string.
   *
   * @param  xml        The XML in string form.
   *
   * @return The {@link XMLEventReader XMLEventReader}.
   *
   * @throws XMLStreamException On error parsing content.
   */
  public static XMLEventReader createReader( String xml )
    throws XMLStreamException
  {
    // Same restrictions again, so string, stream and Reader input all behave alike.
    XMLInputFactory factory = XMLInputFactory.newInstance();

    // Disable constructs that could be used nefariously.
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.FALSE);

    // The StringReader is never closed; it holds no external resource, so leaving it to the
    // garbage collector is harmless.
    XMLEventReader rdr = factory.createXMLEventReader( new StringReader( xml ) );

    // Return (done)
    return rdr;
  }

  /**
   * Gets the next <i>significant</i> {@link XMLEvent XMLEvent} from an a
   * {@link XMLEventReader XMLEventReader}.
   *
   * <p>A <i>significant</i> event is one that is <i>not</i>:</p>
   * <ul>
   *   <li>A comment</li>
   *   <li>Whitespace</li>
   * </ul>
   *
   * @param  reader     The
   *                    {@link XMLEventReader XMLEventReader}.
   *
   * @return The next <i>significant</i>
   *         {@link XMLEvent XMLEvent}.
   *
   * @throws XMLStreamException On error reading an event.
   *
   * @see javax.xml.stream.events.XMLEvent XMLEvent
   * @see javax.xml.stream.events.Characters#isWhiteSpace Characters.isWhiteSpace()
   * @see javax.xml.stream.events.XMLEvent#COMMENT Comment Event ID
   */
  public static XMLEvent getNextSignificantEvent( XMLEventReader reader )
    throws XMLStreamException
  {
    // Consuming form: each skipped comment or whitespace event and the returned event are all
    // removed from the reader.
    return getNextSignificantEvent( reader, false );
  }

  /**
   * Gets the next <i>significant</i> {@link XMLEvent XMLEvent} from an a
   * {@link XMLEventReader XMLEventReader} either by reading or via a peek.
   *
   * <p>A <i>significant</i> event is one that is <i>not</i>:</p>
   * <ul>
   *   <li>A comment</li>
   *   <li>Whitespace</li>
   * </ul>
   *
   * @param  reader     The
   *                    {@link XMLEventReader XMLEventReader}.
   * @param  peek       <code>true</code> to just peek
   *                    or <code>false</code> to read
   *                    the events from the
   *                    {@link XMLEventReader XMLEventReader}.
   *
   * @return The next <i>significant</i>
   *         {@link XMLEvent XMLEvent}.
   *
   * @throws XMLStreamException On error reading an event.
   *
   * @see javax.xml.stream.events.XMLEvent XMLEvent
   * @see javax.xml.stream.events.Characters#isWhiteSpace Characters.isWhiteSpace()
   * @see javax.xml.stream.events.XMLEvent#COMMENT Comment Event ID
   */
  public static XMLEvent getNextSignificantEvent( XMLEventReader reader, boolean peek )
    throws XMLStreamException
  {
    // Check each event
    XMLEvent nextEvent = null;
    // Returns null when the reader runs out before a significant event appears, including an empty
    // stream. Callers that go on to call isCharacters() on the result will then throw
    // NullPointerException.
    while ( reader.hasNext() )
    {
      // Get the event
      if ( peek )
        nextEvent = reader.peek();
      else
        nextEvent = reader.nextEvent();

      // Is this a significant event?
      if ( nextEvent.getEventType() != XMLEvent.COMMENT
           && (
              ! nextEvent.isCharacters()
              || ! nextEvent.asCharacters().isWhiteSpace()
              )
         )
      {
        // Yes: break with the event.
        // Note: When peeking, this will leave the event
        // in the stream.
        break;
      }
      else
      {
        // No: just skip over this insignificant event
        // (comment or whitespace)
        nextEvent = null;

        // When peeking, an insignificant event must still be consumed explicitly. Without this,
        // peek() would return the same comment forever and the loop would never end.
        if ( peek )
        {
          // Only insignificant events are consumed while peeking, so a significant event found by
          // peek is always left as the next event in the reader.
          reader.nextEvent();
        }
      }
    }

    // Return
    return nextEvent;
  }

  /**
   * Gets the next {@link java.lang.String String} from all
   * continuous <code>javax.xml.stream.events.Characters</code>
   * events.
   *
   * @param  reader     The
   *                    {@link XMLEventReader XMLEventReader}.
   *
   * @return The {@link java.lang.String String} of characters.
   *
   * @throws XMLStreamException On error reading an event.
   *
   * @see javax.xml.stream.events.Characters Characters
   */
  public static String getAllCharacters( XMLEventReader reader )
    throws XMLStreamException
  {
    // Instantiate the string buffer
    StringBuilder sb = new StringBuilder();

    // Get the next event, *peeking*
    for ( XMLEvent event = getNextSignificantEvent( reader, true ) ;
          event.isCharacters();
          event = getNextSignificantEvent( reader, true ) )
    {
      // Consume the event
      event = reader.nextEvent();

      // Append the characters
      sb.append( event.asCharacters().getData() );
    }

    // Return (done)
    return sb.toString();
  }

  /**
   * Gets the next {@link java.nio.CharBuffer CharBuffer} from all
   * continuous <code>javax.xml.stream.events.Characters</code>
   * events.
   *
   * @param  reader     The
   *                    {@link XMLEventReader XMLEventReader}.
   *
   * @return The {@link java.nio.CharBuffer CharBuffer} of characters.
   *
   * @throws XMLStreamException On error reading an event.
   *
   * @see javax.xml.stream.events.Characters Characters
   */
  public static CharBuffer getAllCharBuffer( XMLEventReader reader )
    throws XMLStreamException
  {
    // Instantiate the string buffer
    try ( CharBufferWriter cb = new CharBufferWriter() )
    {
      // Get the next event, *peeking*
      for ( XMLEvent event = getNextSignificantEvent( reader, true ) ;
            event.isCharacters();
            event = getNextSignificantEvent( reader, true ) )
      {
        // Consume the event
        event = reader.nextEvent();

        // Append the characters
        cb.append( event.asCharacters().getData() );
      }

      // Return (done)
      return cb.toCharBuffer();
    }
  }

  /**
   * Gets the next {@link java.nio.CharBuffer CharBuffer} from all
   * continuous <code>javax.xml.stream.events.Characters</code>
   * events.
   *
   * @param  reader     The
   *                    {@link XMLEventReader XMLEventReader}.
   * @param initSize    The initial size of the character buffer.
   *
   * @return The {@link java.nio.CharBuffer CharBuffer} of characters.
   *
   * @throws XMLStreamException On error reading an event.
   *
   * @see javax.xml.stream.events.Characters Characters
   */
  public static CharBuffer getAllCharBufferPresize( XMLEventReader reader, int initSize )
    throws XMLStreamException
  {
    // Instantiate the string buffer
    try ( CharBufferWriter cb = ( initSize > 16 ? new CharBufferWriter( initSize ) : new CharBufferWriter() ) )
    {
      // Get the next event, *peeking*
      for ( XMLEvent event = getNextSignificantEvent( reader, true ) ;
            event.isCharacters();
            event = getNextSignificantEvent( reader, true ) )
      {
        // Consume the event
        event = reader.nextEvent();

        // Append the characters
        cb.append( event.asCharacters().getData() );
      }

      // Return (done)
      return cb.toCharBuffer();
    }
  }

  /**
   * Gets the next {@link java.lang.String String} from all
   * continuous <code>javax.xml.stream.events.Characters</code>
   * events.
   *
   * @param  reader     The
   *                    {@link XMLEventReader XMLEventReader}.
   * @param  event      The current
   *                    {@link XMLEvent XMLEvent}.
   *
   * @return The {@link java.lang.String String} of characters.
   *
   * @throws XMLStreamException On error reading an event.
   *
   * @see javax.xml.stream.events.Characters Characters
   */
  public static String getAllCharacters( XMLEventReader reader, XMLEvent event )
    throws XMLStreamException
  {
    // Instantiate the string buffer
    StringBuilder sb = new StringBuilder();

    // Characters?
    if ( event.isCharacters() )
    {
      // We are on character data, so let's go ahead and grab it
      sb.append( event.asCharacters().getData() );

      // Done when we are no longer characters OR we
      // hit the end of the line
      while ( event.isCharacters() )
      {
        // Get the next event, *peeking*
        event = getNextSignificantEvent( reader, true );

        // Done when not characters OR end-of-line
        if ( event.isCharacters() )
        {
          // Get for real and append
          event = getNextSignificantEvent( reader, false );
          // Runs of characters split by comments or whitespace-only events are joined;
          // whitespace-only runs are dropped entirely. For example, "ab", a comment, then "cd"
          // yields "abcd".
          sb.append( event.asCharacters().getData() );
        }
      }
    }

    // Return
    return sb.toString();
  }

  /**
   * Gets the next {@link java.nio.CharBuffer CharBuffer} from all
   * continuous <code>javax.xml.stream.events.Characters</code>
   * events.
   *
   * @param  reader     The
   *                    {@link XMLEventReader XMLEventReader}.
   * @param  event      The current
   *                    {@link XMLEvent XMLEvent}.
   *
   * @return The {@link java.nio.CharBuffer CharBuffer} of characters.
   *
   * @throws XMLStreamException On error reading an event.
   *
   * @see javax.xml.stream.events.Characters Characters
   */
  public static CharBuffer getAllCharBuffer( XMLEventReader reader, XMLEvent event )
    throws XMLStreamException
  {
    // Instantiate the string buffer
    try ( CharBufferWriter cb = new CharBufferWriter() )
    {
      // Characters?
      if ( event.isCharacters() )
      {
        // We are on character data, so let's go ahead and grab it
        cb.append( event.asCharacters().getData() );

        // Done when we are no longer characters OR we
        // hit the end of the line
        while ( event.isCharacters() )
        {
          // Get the next event, *peeking*
          event = getNextSignificantEvent( reader, true );

          // Done when not characters OR end-of-line
          if ( event.isCharacters() )
          {
            // Get for real and append
            event = getNextSignificantEvent( reader, false );

            // The writer is closed explicitly and then again by try-with-resources, so
            // CharBufferWriter.close() must tolerate a second call, and toCharBuffer() must still
            // work after close.
            cb.append( event.asCharacters().getData() );
          }
        }
      }

      // Close the CharBufferWriter
      cb.close();

      // Return the CharBuffer
      return cb.toCharBuffer();
    }
  }

  /**
   * Gets the next {@link java.nio.CharBuffer CharBuffer} from all
   * continuous <code>javax.xml.stream.events.Characters</code>
   * events.
   *
   * @param  reader     The
   *                    {@link XMLEventReader XMLEventReader}.
   * @param  event      The current
   *                    {@link XMLEvent XMLEvent}.
   * @param initSize    The initial size of the character buffer.
   *
   * @return The {@link java.nio.CharBuffer CharBuffer} of characters.
   *
   * @throws XMLStreamException On error reading an event.
   *
   * @see javax.xml.stream.events.Characters Characters
   */
  public static CharBuffer getAllCharBufferPresize( XMLEventReader reader, XMLEvent event, int initSize )
    throws XMLStreamException
  {
    // Instantiate the string buffer
    try ( CharBufferWriter cb = ( initSize > 16 ? new CharBufferWriter( initSize ) : new CharBufferWriter() ) )
    {
      // Characters?
      if ( event.isCharacters() )
      {
        // We are on character data, so let's go ahead and grab it
        cb.append( event.asCharacters().getData() );

        // Done when we are no longer characters OR we
        // hit the end of the line
        while ( event.isCharacters() )
        {
          // Get the next event, *peeking*
          event = getNextSignificantEvent( reader, true );

          // Done when not characters OR end-of-line
          if ( event.isCharacters() )
          {
            // Get for real and append
            event = getNextSignificantEvent( reader, false );

            // Sizes of 16 or less fall back to the default constructor, so the presize only takes
            // effect for larger values.
            cb.append( event.asCharacters().getData() );
          }
        }
      }

      // Return the CharBuffer
      return cb.toCharBuffer();
    }
  }

  /**
   * Writes all continuous
   * <code>javax.xml.stream.events.Characters</code>
   * events to a {@link Writer Writer}.
   *
   * @param  reader     The
   *                    {@link XMLEventReader XMLEventReader}.
   * @param  event      The current
   *                    {@link XMLEvent XMLEvent}.
   * @param  writer     The {@link Writer Writer}.
   *
   * @throws XMLStreamException On error reading an event.
   *
   * @see javax.xml.stream.events.Characters Characters
   */
  public static void getAllCharacters( XMLEventReader reader, XMLEvent event, Writer writer )
    throws XMLStreamException
  {
    // Writes nothing and consumes nothing unless the given event is Characters. The event itself
    // is assumed to be consumed already; only the following events are read from the reader.
    if ( event.isCharacters() )
    {
      // Both the write and the reads can fail. An IOException is wrapped so that callers only deal
      // with XMLStreamException.
      try
      {
        // We are on character data, so let's go ahead and grab it
        writer.write( event.asCharacters().getData() );

        // Done when we are no longer characters OR we
        // hit the end of the line
        while ( event.isCharacters() )
        {
          // Get the next event, *peeking*
          event = getNextSignificantEvent( reader, true );

          // Done when not characters OR end-of-line
          if ( event.isCharacters() )
          {
            // Get for real and append
            event = getNextSignificantEvent( reader, false );
            // As in the other collectors, whitespace-only events between chunks are skipped and
            // never written.
            writer.write( event.asCharacters().getData() );
          }
        }
      }
      catch ( IOException e )
      {
        // The original IOException is kept as the cause so its stack trace survives the wrapping.
        throw new XMLStreamException( "Cannot write character data: " + e.getMessage(), e );
      }
    }
  }

  /**
   * Retrieves the Base64 data as a stream of bytes and writes
   * them to the output stream, returning the output stream.
   * It is required that the
   * {@link XMLEventReader XMLEventReader} have the current
   * event set on the first value of the character return.  If not,
   * an error will be thrown.
   *
   * @param  eventReader  The {@link XMLEventReader XMLEventReader}.
   * @param  event        The current {@link XMLEvent XMLEvent} with value
   *                      of the first value of the character return.
   * @param  os           The {@link OutputStream OutputStream} for
   *                      the decoded bytes.
   *
   * @return The {@link OutputStream OutputStream} passed in.
   *
   * @throws XMLStreamException On any error.
   */
  public static <T extends OutputStream> T getBase64Stream( XMLEventReader eventReader, XMLEvent event, T os )
    throws XMLStreamException
  {
    // Get a Base64DecoderOutputStream based on the
    // output stream passed in
    Base64DecoderOutputStream b64os = new Base64DecoderOutputStream( os );

    // The nested writers turn characters into UTF-8 bytes, which feed the base64 decoder, which in
    // turn writes decoded bytes into os.
    try
    {
      // Get the OutputStreamWriter for this OutputStream
      try ( BufferedWriter osw = new BufferedWriter( new OutputStreamWriter( b64os, StandardCharsets.UTF_8 ) ) )
      {
        // Now get all characters from the input and write them
        // to the OutputStreamWriter
        getAllCharacters( eventReader, event, osw );
      }
    }
    catch ( IOException e )
    {
      // Closing the BufferedWriter flushes it and closes the whole chain, including the decoder
      // and os. That flush is what pushes the final base64 group through the decoder, so os is
      // complete only after the try block exits.
      throw new XMLStreamException( "Unable to decode base64 data: " + e.getMessage(), e );
    }

    // Return the decoded bytes
    return os;
  }

  /**
   * Retrieves the Base64 data from the start of the element
   * until the end event.  It is required that the
   * {@link XMLEventReader XMLEventReader} have the current
   * event set on the first value of the character return.  If not,
   * an error will be thrown.
   *
   * @param  eventReader  The {@link XMLEventReader XMLEventReader}.
   * @param  event        The current {@link XMLEvent XMLEvent} with value
   *                      of the first value of the character return.
   * @param  byteSize     The size of the buffer in bytes.
   *
   * @return The {@link ByteBuffer ByteBuffer} on success.
   *
   * @throws XMLStreamException On any error.
   */
  public static ByteBuffer getBase64Buffer( XMLEventReader eventReader, XMLEvent event, int byteSize )
    throws XMLStreamException
  {
    // Get the output stream buffer
    ByteBufferOutputStream bbos = new ByteBufferOutputStream( byteSize );

    // Return the decoded bytes from the stream
    return getBase64Stream( eventReader, event, bbos ).toByteBuffer();
  }

  /**
   * Retrieves the Base64 data and return as an array of
   * bytes.  It is required that the
   * {@link XMLEventReader XMLEventReader} have the current
   * event set on the first value of the character return.  If not,
   * an error will be thrown.
   *
   * @param  eventReader  The {@link XMLEventReader XMLEventReader}.
   * @param  event        The current {@link XMLEvent XMLEvent} with value
   *                      of the first value of the character return.
   * @param  byteSize     The size of the buffer in bytes.
   *
   * @return The decoded byte array on success.  If
   *         there is no data, a zero-length array is returned.
   *
   * @throws XMLStreamException On any error.
   */
  public static byte[] getBase64Bytes( XMLEventReader eventReader, XMLEvent event, int byteSize )
    throws XMLStreamException
  {
    // Get the output stream buffer
    ByteArrayOutputStream baos = new ByteArrayOutputStream( byteSize );

    // Return the decoded bytes from the stream
    return getBase64Stream( eventReader, event, baos ).toByteArray();
  }

  /**
   * Determines if the current event is the start of the given tag.
   *
   * @param  tagContents The current event.
   * @param  tag         The tag to compare it to.
   *
   * @return <code>true</code> if it is the same, <code>false</code> otherwise.
   */
  public static boolean isStartEventForTag( XMLEvent tagContents, String tag )
  {
    // Return (done)
    return tagContents.isStartElement() && tagContents.asStartElement().getName().getLocalPart().equals( tag );
  }

  /**
   * Determines if the current event is the end of the given tag.
   *
   * @param  tagContents The current event.
   * @param  tag         The tag to compare it to.
   *
   * @return <code>true</code> if it is the same, <code>false</code> otherwise.
   */
  public static boolean isEndEventForTag( XMLEvent tagContents, String tag )
  {
    // Return (done)
    return tagContents.isEndElement() && tagContents.asEndElement().getName().getLocalPart().equals( tag );
  }

  /**
   * Reads the stream until it finds the next tag with
   * the <code>tag</code> local name and returns the current
   * {@link StartElement StartElement}.
   *
   * @param  reader The {@link XMLEventReader XMLEventReader}.
   * @param  tag    The tag to find.
   *
   * @return The {@link StartElement StartElement}.
   *
   * @throws XMLStreamException On error reading stream.
   */
  public static StartElement readToStartElement( XMLEventReader reader, String tag )
    throws XMLStreamException
  {
    // Always consumes at least one event, so if the current event is already the wanted start tag
    // it is skipped over. Matching uses the local name only and ignores namespace. If the tag
    // never appears, nextEvent() throws at end of stream.
    XMLEvent event = reader.nextEvent();

    // Until we find the next tag
    while ( ! isStartEventForTag( event, tag ) )
    {
      // Get the next event
      event = reader.nextEvent();
    }

    // Return the StartElement
    return event.asStartElement();
  }

  /**
   * Reads the stream until it finds the next
   * {@link StartElement StartElement} and returns the current
   * {@link StartElement StartElement}.
   *
   * @param  reader The {@link XMLEventReader XMLEventReader}.
   *
   * @return The {@link StartElement StartElement}.
   *
   * @throws XMLStreamException On error reading stream.
   */
  public static StartElement readToNextStartElement( XMLEventReader reader )
    throws XMLStreamException
  {
    // Consumes events up to and including the next start element of any name. Like
    // readToStartElement, it throws once the stream is exhausted.
    XMLEvent event = reader.nextEvent();

    // Until we find the next tag
    while ( ! event.isStartElement() )
    {
      // Get the next event
      event = reader.nextEvent();
    }

    // Return the StartElement
    return event.asStartElement();
  }

  /**
   * Requires a start tag and returns it.  This will
   * throw an exception if not the next significant
   * tag from the {@link XMLEvent XMLEvent}.
   *
   * @param  reader The {@link XMLEventReader XMLEventReader}.
   *
   * @return The {@link StartElement StartElement}.
   */
  public static StartElement requireStartElement( XMLEventReader reader )
    throws XMLStreamException
  {
    // Initialize the current tag
    XMLEvent startTag = XMLEventUtils.getNextSignificantEvent( reader );

    // Ensure tag is a start tag
    if ( ! startTag.isStartElement() )
      throw new IllegalArgumentException( "Start element expected" );

    // Return the tag
    return startTag.asStartElement();
  }

  /**
   * Requires an end tag.  This will
   * throw an exception if not the next significant
   * tag from the {@link XMLEvent XMLEvent}.
   *
   * @param  reader The {@link XMLEventReader XMLEventReader}.
   */
  public static void requireEndElement( XMLEventReader reader )
    throws XMLStreamException
  {
    // Initialize the current tag
    XMLEvent startTag = XMLEventUtils.getNextSignificantEvent( reader );

    // Ensure tag is an end tag
    if ( ! startTag.isEndElement() )
      throw new IllegalArgumentException( "End element expected" );
  }

  /**
   * Skips to the end of the current element.
   *
   * @param  reader        The {@link XMLEventReader XMLEventReader}.
   */
  public static void skipToEndElement( XMLEventReader reader )
    throws XMLStreamException
  {
    // Assumes the start element has already been consumed, which is why the count begins at one.
    // For example, with the events <b/> </a>, the count goes 1 to 2 to 1 to 0, ending just after
    // </a>.
    int openCnt = 1;
    // The loop stops right after the matching end element is consumed, leaving the reader on the
    // event that follows.
    while ( openCnt > 0 )
    {
      // Reading past the end of the stream makes nextEvent() throw, so malformed nesting ends in
      // an exception rather than an endless loop.
      XMLEvent xmlEvent = reader.nextEvent();

      if ( xmlEvent.isStartElement() )
      {
        openCnt++;
      }
      else if ( xmlEvent.isEndElement() )
      {
        openCnt--;
      }
    }
  }

  /**
   * Gets the string value for an attribute given its
   * name and a default value.
   *
   * @param  element       The {@link StartElement StartElement}.
   * @param  name          The attribute name.
   * @param  defaultValue  The default value to use if not found.
   *
   * @return The value.
   */
  public static String getAttributeValue( StartElement element, QName name, String defaultValue )
  {
    // Matching is by full QName, so both the namespace and the local part must match.
    String attrValue = defaultValue;
    Attribute attr = element.getAttributeByName( name );
    // An attribute that is present but empty returns "" rather than the default value.
    if ( attr != null )
      attrValue = attr.getValue();

    // Return the value
    return attrValue;
  }
}
