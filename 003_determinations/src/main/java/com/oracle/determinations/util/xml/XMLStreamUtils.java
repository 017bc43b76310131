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
import java.text.MessageFormat;
import java.util.Objects;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * XML Stream utility functions.
 */
public final class XMLStreamUtils
{
    private XMLStreamUtils()
    {}

    /**
     * Create an XML Stream Reader from an XML input stream.
     *
     * @param stream the stream
     *
     * @return XMLStreamReader
     *
     * @throws XMLStreamException on errors in XML reading.
     */
    public static XMLStreamReader createReader(final InputStream stream)
            throws XMLStreamException
    {
        // Only the stream is checked here; a null encoding in the two-argument overload is passed
        // straight to the factory.
        Objects.requireNonNull(stream, "XML Stream is null");

        // A new factory is built per call, so the property settings below never leak into readers
        // made elsewhere.
        final XMLInputFactory factory = XMLInputFactory.newInstance();

        // DTDs are turned off, so no DOCTYPE declaration in the input is processed.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        // External entities are never resolved, so parsing a document never opens another resource
        // named in it.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        // Entity references are reported rather than expanded; the text readers below then skip
        // them, because they fall into their default branch.
        factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.FALSE);

        return factory.createXMLStreamReader(stream);
    }

    /**
     * Create an XML Stream Reader from an XML input stream.
     *
     * @param stream the stream
     * @param encoding the stream encoding
     *
     * @return XMLStreamReader
     *
     * @throws XMLStreamException on errors in XML reading.
     */
    public static XMLStreamReader createReader(final InputStream stream, final String encoding)
            throws XMLStreamException
    {
        // The encoding overrides any encoding the factory would detect from the stream itself.
        Objects.requireNonNull(stream, "XML Stream is null");

        final XMLInputFactory factory = XMLInputFactory.newInstance();

        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.FALSE);

        return factory.createXMLStreamReader(stream, encoding);
    }

    /**
     * Create an XML Stream Reader from an XML Reader.
     *
     * @param reader the reader
     *
     * @return XMLStreamReader
     *
     * @throws XMLStreamException on errors in XML reading.
     */
    public static XMLStreamReader createReader(final Reader reader)
            throws XMLStreamException
    {
        Objects.requireNonNull(reader, "XML Reader is null");

        final XMLInputFactory factory = XMLInputFactory.newInstance();

        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.FALSE);

        return factory.createXMLStreamReader(reader);
    }

    /**
     * Create an XML Stream Reader from an XML String.
     *
     * @param xml the xml to read
     *
     * @return XMLStreamReader
     *
     * @throws XMLStreamException on errors in XML reading.
     */
    public static XMLStreamReader createReader(final String xml)
            throws XMLStreamException
    {
        Objects.requireNonNull(xml, "XML String is null");

        final XMLInputFactory factory = XMLInputFactory.newInstance();

        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.FALSE);

        // The string is wrapped in a StringReader, so it is parsed as characters and no byte
        // encoding is involved.
        return factory.createXMLStreamReader(new StringReader(xml));
    }


    /**
     * Get an attribute value for the named attribute.
     *
     * @param reader the XMLStreamReader
     * @param attributeName the name of the attribute.
     *
     * @return String, or {@code null} if the attribute does not exist.
     */
    public static String getAttribute(final XMLStreamReader reader, final String attributeName)
    {
        return getAttribute(reader, attributeName, null);
    }

    /**
     * Get an attribute value for the named attribute.
     *
     * @param reader the XMLStreamReader
     * @param attributeName the name of the attribute.
     * @param defaultValue the default value to be supplied if the attribute does not exist.
     *
     * @return String, the {@code defaultValue} if the attribute does not exist.
     */
    public static String getAttribute(final XMLStreamReader reader, final String attributeName, final String defaultValue)
    {
        // Only the local name is compared, so two attributes with the same local name in different
        // namespaces cannot be told apart; the first match wins.
        for (int idx = 0; idx < reader.getAttributeCount(); idx++)
        {
            if (attributeName.equals(reader.getAttributeLocalName(idx)))
            {
                return reader.getAttributeValue(idx);
            }
        }

        return defaultValue;
    }

    /**
     * Skip the inner XML of the current element.
     * <p/>
     * When this method is called, the reader must be positioned at the
     * start tag of the XML element to be skipped. After execution, the
     * reader will be positioned at the corresponding end tag.
     * </p>
     *
     * @param reader The XML Stream Reader
     *
     * @throws XMLStreamException on errors in XML reading.
     */
    public static void skipInnerXML(final XMLStreamReader reader)
            throws XMLStreamException
    {
        int xmlEvent;

        // The counter starts at 1 because the reader is already on the start tag being skipped;
        // for example, the events "<a><b/></a>" give 1, 2, 1, 0.
        int depth = 1;  /* Matching start */

        /*
         * Read ahead till we reach the corresponding end tag. That should be at
         * a depth of 0.
         */
        while (depth > 0)
        {
            // If the end of the document arrives before depth reaches zero, next() throws instead
            // of looping forever.
            xmlEvent = reader.next(); /* Depth increases with inner start tags. */

            if (xmlEvent == XMLStreamConstants.START_ELEMENT)
            {
                depth++;
            }
            else if (xmlEvent == XMLStreamConstants.END_ELEMENT)
            {
                depth--;
            }
        }
    }

    /**
     * Skip the reader to the end tag of the current
     * element.
     * <p/>
     * When this method is called, the reader must be on a start tag
     * and <em>must not encounter any nested elements</em>.
     * <p/>
     * After the method is invoked, the reader will be on the end tag of
     * the current element.
     * </p>
     *
     * @param reader The XMLStreamReader
     *
     * @throws XMLStreamException on errors in XML reading.
     *
     * @see #skipInnerXML(XMLStreamReader)
     */
    public static void skipToEndElement(final XMLStreamReader reader)
            throws XMLStreamException
    {
        // nextTag() itself throws if it meets non-whitespace text, so the loop below mostly sees
        // END_ELEMENT straight away.
        int xmlEvent = reader.nextTag(); // The whitespace is ignored.

        while (xmlEvent != XMLStreamConstants.END_ELEMENT)
        {
            if (xmlEvent == XMLStreamConstants.START_ELEMENT)
            {
                // A nested start tag breaks this method's precondition; use skipInnerXML when
                // children are possible.
                throw new XMLStreamException(MessageFormat.format("Unexpectedly encountered element ''{0}'' in XML", reader.getLocalName()));
            }

            xmlEvent = reader.next();
        }
    }

    /**
     * Skip the reader to the end tag of the current
     * element.
     * <p/>
     * When this method is called, the reader must be on a start tag
     * and <em>must not encounter any nested elements</em>.
     * <p/>
     * After the method is invoked, the reader will be on the end tag of
     * the current element.
     * </p>
     *
     * @param reader The XMLStreamReader
     * @param expectedEndTag the expected end tag.
     *
     * @throws XMLStreamException on errors in XML reading.
     *
     * @see #skipInnerXML(XMLStreamReader)
     */
    public static void skipToEndElement(final XMLStreamReader reader, String expectedEndTag)
            throws XMLStreamException
    {
        int xmlEvent = reader.nextTag(); // The whitespace is ignored.

        while (xmlEvent != XMLStreamConstants.END_ELEMENT)
        {
            if (xmlEvent == XMLStreamConstants.START_ELEMENT)
            {
                throw new XMLStreamException(MessageFormat.format("Unexpectedly encountered element ''{0}'' in XML", reader.getLocalName()));
            }

            xmlEvent = reader.next();
        }

        // The event type is known to be END_ELEMENT here, so getLocalName() is valid and the name
        // check cannot fail on the wrong event type.
        if (!reader.getLocalName().equals(expectedEndTag))
        {
            throw new XMLStreamException(MessageFormat.format("Failure in XML parser - not correctly positioned at the end of the ''{0}'' element", expectedEndTag));
        }
    }

    /**
     * Does the reader's current event represent a start for the named tag?
     *
     * @param reader the {@code XMLStreamReader}
     *
     * @param tag the tag
     *
     * @return {@code true} if the reader's current event is a start event for the
     *         named tag.
     */
    public static boolean isStartEventForTag(final XMLStreamReader reader, final String tag)
    {
        return reader.isStartElement() && reader.getName().getLocalPart().equals(tag);
    }

    /**
     * Does the reader's current event represent an end for the named tag?
     *
     * @param reader the {@code XMLStreamReader}
     *
     * @param tag the tag
     *
     * @return {@code true} if the reader's current event is an end event for the
     *         named tag.
     */
    public static boolean isEndEventForTag(final XMLStreamReader reader, final String tag)
    {
        return reader.isEndElement() && reader.getName().getLocalPart().equals(tag);
    }


    /**
     * Move the reader forward to the next start event for the named tag.
     *
     * @param reader
     * @param tag
     * @return the xml event type (XMLStreamConstants.START_ELEMENT)
     * @throws XMLStreamException
     */
    public static int readToStartElement(final XMLStreamReader reader, final String tag)
            throws XMLStreamException
    {
        // The reader always advances at least once, so calling this while already on the wanted
        // start tag moves to the next occurrence of it.
        int event = reader.next();

        // There is no end-of-document check; if no matching tag follows, next() eventually throws.
        while (!isStartEventForTag(reader, tag))
        {
            event = reader.next();
        }

        return event;
    }

    /**
     * Move the reader forward to the next start event.
     *
     * @param reader
     * @return the xml event type (XMLStreamConstants.START_ELEMENT)
     * @throws XMLStreamException
     */
    public static int readToNextStartElement(final XMLStreamReader reader)
            throws XMLStreamException
    {
        int event = reader.next();

        while (event != XMLStreamConstants.START_ELEMENT)
        {
            event = reader.next();
        }

        return event;
    }

    /**
     * Check that the reader is positioned at the end of the named end tag and
     * if so, return. Otherwise throw an exception.
     *
     * @param reader
     * @param expectedEndTag the expected end tag.
     *
     * @throws XMLStreamException if the event type is not END_ELEMENT, or if the
     *                            event type is, but the name does not match.
     */
    public static void checkEndTag(final XMLStreamReader reader, final String expectedEndTag)
            throws XMLStreamException
    {
        // The event type is checked first, because getLocalName() is only defined on element
        // events.
        if (reader.getEventType() != XMLStreamConstants.END_ELEMENT)
        {
            throw new XMLStreamException("Failure in XML parser - not correctly positioned at the end of an element");
        }

        if (!reader.getLocalName().equals(expectedEndTag))
        {
            throw new XMLStreamException(MessageFormat.format("Failure in XML parser - not correctly positioned at the end of the ''{0}'' element", expectedEndTag));
        }
    }

    /**
     * Get the XML Element CDATA or Characters into a String object. Do NOT use
     * if the character data could be very large.
     *
     * @param reader
     * @return String
     * @throws XMLStreamException
     */
    public static String getElementText(final XMLStreamReader reader)
            throws XMLStreamException
    {
        final StringBuilder buffer = new StringBuilder();

        boolean inElement = true;

        do
        {
            // The reader must be on the element's start tag. A return happens at the first
            // END_ELEMENT, which leaves the reader on that end tag.
            final int eventType = reader.next();

            switch (eventType)
            {
                case XMLStreamConstants.START_ELEMENT:
                case XMLStreamConstants.START_DOCUMENT:
                    // Any child element is rejected, so this reads only elements with text content
                    // alone; mixed content fails.
                    throw new XMLStreamException("Unexpected start element encountered. Expected text.");
                case XMLStreamConstants.END_ELEMENT:
                case XMLStreamConstants.END_DOCUMENT:
                    inElement = false;
                    break;
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.CDATA:
                case XMLStreamConstants.SPACE:
                    buffer.append(reader.getText());
                    break;
                // Comments, processing instructions and entity references are dropped without
                // adding text.
                default:
                    break;
            }
        }
        while (inElement);

        return buffer.toString();
    }

    /**
     * Get the XML Element CDATA or Characters into a CharBuffer object. An efficient way of getting
     * large character data without forcing it into Strings.
     *
     * @param reader
     * @return character buffer
     * @throws XMLStreamException
     */
    public static CharBuffer getElementTextBuffer(final XMLStreamReader reader)
            throws XMLStreamException
    {
        final CharBufferWriter cb = new CharBufferWriter();

        boolean inElement = true;

        do
        {
            final int eventType = reader.next();

            switch (eventType)
            {
                case XMLStreamConstants.START_ELEMENT:
                case XMLStreamConstants.START_DOCUMENT:
                    throw new XMLStreamException("Unexpected start element encountered. Expected text.");
                case XMLStreamConstants.END_ELEMENT:
                case XMLStreamConstants.END_DOCUMENT:
                    inElement = false;
                    break;
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.CDATA:
                case XMLStreamConstants.SPACE:
                    cb.write(reader.getText());
                    break;
                default:
                    break;
            }
        }
        while (inElement);

        return cb.toCharBuffer();
    }

    /**
     * Get the XML Element CDATA or Characters into a CharBuffer object. An efficient way of getting
     * large character data without forcing it into Strings.
     *
     * @param reader
     * @param preSize the pre-size - responsibility of the caller to get a good figure.
     * @return character buffer
     * @throws XMLStreamException
     */
    public static CharBuffer getElementTextBufferPresize(final XMLStreamReader reader, final int preSize)
            throws XMLStreamException
    {
        // Sizes of 16 or less, including zero and negatives, are raised to 16, so the writer never
        // gets a non-positive capacity.
        final CharBufferWriter cb = preSize > 16 ? /* Minimum */
                new CharBufferWriter(preSize) : new CharBufferWriter(16);

        boolean inElement = true;

        do
        {
            final int eventType = reader.next();

            switch (eventType)
            {
                case XMLStreamConstants.START_ELEMENT:
                case XMLStreamConstants.START_DOCUMENT:
                    throw new XMLStreamException("Unexpected start element encountered. Expected text.");
                case XMLStreamConstants.END_ELEMENT:
                case XMLStreamConstants.END_DOCUMENT:
                    inElement = false;
                    break;
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.CDATA:
                case XMLStreamConstants.SPACE:
                    cb.write(reader.getText());
                    break;
                default:
                    break;
            }
        }
        while (inElement);

        return cb.toCharBuffer();
    }

    /**
     * Get the XML Element CDATA or Characters to the writer.
     *
     * @param reader
     * @param writer
     * @throws XMLStreamException
     */
    public static void getElementText(final XMLStreamReader reader, final Writer writer)
            throws XMLStreamException
    {
        boolean inElement = true;

        try
        {
            do
            {
                final int eventType = reader.next();

                switch (eventType)
                {
                    case XMLStreamConstants.START_ELEMENT:
                    case XMLStreamConstants.START_DOCUMENT:
                        throw new XMLStreamException("Unexpected start element encountered. Expected text.");
                    case XMLStreamConstants.END_ELEMENT:
                    case XMLStreamConstants.END_DOCUMENT:
                        inElement = false;
                        break;
                    case XMLStreamConstants.CHARACTERS:
                    case XMLStreamConstants.CDATA:
                    case XMLStreamConstants.SPACE:
                        writer.write(reader.getText());
                        break;
                    default:
                        break;
                }
            }
            while (inElement);
        }
        catch (IOException io)
        {
            // Write failures are wrapped, so callers only have to handle XMLStreamException.
            throw new XMLStreamException("Unable to write character data: " + io.getMessage(), io);
        }
    }

    /**
     * Get the decoded Base64 stream from a Base64 encoded element.
     *
     * @param reader
     * @param os the OutputStream
     * @throws XMLStreamException
     */
    public static <T extends OutputStream> T getBase64Stream(final XMLStreamReader reader, T os)
            throws XMLStreamException
    {
        // Text is encoded back to UTF-8 bytes and fed to the decoder, which writes the decoded
        // bytes to os.
        final Base64DecoderOutputStream b64os = new Base64DecoderOutputStream(os);

        // Closing the BufferedWriter flushes any buffered characters into the decoder; the
        // returned stream's contents depend on that happening before the return.
        try (
            final BufferedWriter osw = new BufferedWriter(new OutputStreamWriter(b64os, StandardCharsets.UTF_8));
           )
        {
            getElementText(reader, osw);
        }
        catch (IOException ioe)
        {
            throw new XMLStreamException("Unable to decode base64 data: " + ioe.getMessage(), ioe);
        }

        return os;
    }

    /**
     * Get the decoded Base64 stream from a Base64 encoded element as a byte buffer.
     *
     * @param reader
     * @param byteSize the bytesize estimate, if known.
     * @throws XMLStreamException
     */
    public static ByteBuffer getBase64Buffer(final XMLStreamReader reader, final int byteSize)
            throws XMLStreamException
    {
        final ByteBufferOutputStream bbos = new ByteBufferOutputStream(byteSize);
        // The byte size is only an initial capacity hint; more decoded data than that still fits.
        return getBase64Stream(reader, bbos).toByteBuffer();
    }

    /**
     * Get the decoded Base64 stream from a Base64 encoded element as a byte array.
     *
     * @param reader
     * @param byteSize the byte size estimate.
     * @throws XMLStreamException
     */
    public static byte[] getBase64Bytes(final XMLStreamReader reader, final int byteSize)
            throws XMLStreamException
    {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(byteSize);
        return getBase64Stream(reader, baos).toByteArray();
    }


    /**
     * Get the inner XML characters into a String object. Do NOT use if the
     * inner character data could be very large.
     *
     * @param reader the reader
     *
     * @return the InnerText as a String
     *
     * @throws XMLStreamException
     */
    public static String getInnerText(final XMLStreamReader reader) throws XMLStreamException
    {
        final StringBuilder buffer = new StringBuilder();

        // The counter starts at 1 for the current start tag; text from all descendants is joined
        // in document order.
        int depth = 1;

        do
        {
            final int eventType = reader.next();

            switch (eventType)
            {
                case XMLStreamConstants.START_ELEMENT:
                // Text nested at any depth is collected, unlike getElementText, which rejects
                // child elements.
                case XMLStreamConstants.START_DOCUMENT:
                    depth++;
                    break;

                case XMLStreamConstants.END_ELEMENT:
                case XMLStreamConstants.END_DOCUMENT:
                    depth--;
                    break;

                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.CDATA:
                case XMLStreamConstants.SPACE:
                    buffer.append(reader.getText());
                    break;

                default:
                    break;
            }
        }
        while (depth > 0);

        return buffer.toString();
    }


}
