package com.oracle.determinations.util.xml;

import com.oracle.determinations.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * An implementation of XMLWriter writing to Strings. Also supports
 * formatted XML.
 */
public class XMLStringBufferWriter implements XMLWriter
{
    /**
     * The platform separator is used, so formatted output differs between operating systems.
     */
    private static final String NEWLINE = System.getProperty("line.separator");

    private static final String INDENT = "    ";

    /** For building up. */
    protected final StringBuffer xmlBuffer;

    /**
     * The prefix stays in effect for every later tag until it is changed. It is applied to closing
     * tags too, so it must be the same when an element is opened and when it is closed.
     */
    private String currentprefix;

    /**
     * When unformatted, neither indents nor newlines are written, but currentDepth is still
     * tracked.
     */
    private boolean formatted = false;
    private int currentDepth = 0;

    /**
     * Create a writer on the given buffer.
     * The resulting XML is unformatted.
     *
     * @param buffer a {@link java.lang.StringBuffer}. The writer object will write directly to this buffer.
     */
    public XMLStringBufferWriter(final StringBuffer buffer)
    {
        this(buffer, false);
    }

    /**
     * Create a writer on the given buffer.
     *
     * @param buffer  a {@link java.lang.StringBuffer}. The writer object will write directly to this buffer.
     * @param formatted if {@code true} the resulting XML is indented and formatted.
     */
    public XMLStringBufferWriter(final StringBuffer buffer, final boolean formatted)
    {
        // The buffer is shared, not copied; the caller sees every write and can add to it too.
        this.xmlBuffer = buffer;
        this.formatted = formatted;
    }

    /**
     * Create a new XML Generator with an empty output buffer. The resulting
     * XML is unformatted.
     */
    public XMLStringBufferWriter()
    {
        this(new StringBuffer(), false);
    }

    /**
     * Create a new XML Generator with an empty output buffer.
     *
     * @param formatted if {@code true} the resulting XML is indented and formatted.
     */
    public XMLStringBufferWriter(final boolean formatted)
    {
        this(new StringBuffer(), formatted);
    }

    /**
     * Set the text to be written by the next element call as the element prefix.
     *
     * @param currentPrefix the name of the tag prefix.
     *
     * @return the XMLWriter.
     */
    @Override
    public XMLWriter setCurrentPrefix(final String currentPrefix)
    {
        this.currentprefix = currentPrefix;
        return this;
    }

    /**
     * Return the current element prefix.
     *
     * @return the prefix that will be used by the current {code writeElement} call.
     */
    @Override
    public String getCurrentPrefix()
    {
        return currentprefix;
    }

    /**
     * Write an indent corresponding to the current element depth.
     */
    private void writeIndent()
    {
        for (int i = 0; i < currentDepth; ++i)
        {
            xmlBuffer.append(INDENT);
        }
    }

    /**
     * Write out an empty element.
     *
     * @param elementName the element name
     * @param attributes the attributes, with values.
     *
     * @return the XMLWriter.
     */
    public XMLWriter writeElement(final String elementName, final XMLAttributes attributes)
    {
        return writeElement(elementName, attributes, null);
    }

    /**
     * Write out an empty element.
     *
     * @param elementName the element name
     * @param attrNames the names of the attributes.
     * @param values the values for the attributes.
     *
     * @return the XMLWriter.
     */
    public XMLWriter writeElement(final String elementName, final List<String> attrNames, final List<String> values)
    {
        return writeElement(elementName, attrNames, values, null);
    }


    /**
     * Write out an empty element.
     *
     * @param elementName the element name
     * @param attrNames the names of the attributes.
     * @param values the values for the attributes.
     *
     * @return the XMLWriter.
     */
    @Override
    public XMLWriter writeElement(final String elementName, final String[] attrNames, final String[] values)
    {
        return writeElement(elementName, attrNames, values, null);
    }

    /**
     * Write out an unattributed element.
     *
     * @param elementName the element name
     *
     * @return the XMLWriter.
     */
    @Override
    public XMLWriter writeElement(final String elementName)
    {
        return writeElement(elementName, (String) null);
    }

    /**
     * Write out an unattributed element with data.
     *
     * @param elementName the element name
     * @param data the content of the element. If null or empty, an empty tag is written.
     *
     * @return the XMLWriter.
     */
    @Override
    public XMLWriter writeElement(final String elementName, final String data)
    {
        if (formatted)
        {
            writeIndent();
        }

        // Null and "" both give a self-closing tag, so an empty element never round-trips as
        // "<a></a>".
        final boolean empty = (data == null || data.length() == 0);

        xmlBuffer.append('<');

        if (currentprefix != null)
        {
            xmlBuffer.append(currentprefix).append(':');
        }

        xmlBuffer.append(elementName);

        if (empty)
        {
            // Empty tag
            xmlBuffer.append("/>");
        }
        else
        {
            // Start tag
            xmlBuffer.append('>').append(XMLStringUtils.escapeXML(data));

            // End tag
            xmlBuffer.append("</");

            if (currentprefix != null)
            {
                xmlBuffer.append(currentprefix).append(':');
            }

            xmlBuffer.append(elementName).append('>');
        }

        if (formatted)
        {
            xmlBuffer.append(NEWLINE);
        }

        return this;
    }


    /**
     * Write out an attributed element with data.
     *
     * @param elementName the element name
     * @param attributes the names of the attributes, with values.
     * @param data the content of the element. If null or empty, an empty tag is written.
     *
     * @return the XMLWriter.
     */
    @Override
    public XMLWriter writeElement(final String elementName, final XMLAttributes attributes, final String data)
    {
        return writeElement(elementName, attributes.getAttrArray(), attributes.getValArray(), data);
    }


    /**
     * Write out an attributed element.
     *
     * @param elementName the element name
     * @param attrNames the names of the attributes.
     * @param values the values for the attributes.
     * @param data the content of the element. If null or empty, an empty tag is written.
     *
     * @return the XMLWriter.
     */
    public XMLWriter writeElement(final String elementName, final List<String> attrNames, final List<String> values, final String data)
    {
        if (attrNames.size() != values.size())
        {
            throw new XMLWriterException("The number of specified xml attributes does not match the number of values.");
        }
        // The toArray calls produce arrays the same size as the lists, which the size check above
        // has matched.
        final String[] attrs = attrNames.toArray(new String[0]);
        final String[] vals = values.toArray(new String[0]);
        return writeElement(elementName, attrs, vals, data);
    }

    /**
     * Write out an attributed element with data.
     *
     * @param elementName the element name
     * @param attrNames the names of the attributes.
     * @param values the values for the attributes. Attributes with null values are ignored.
     * @param data the content of the element.
     *
     * @return the XMLWriter.
     */
    @Override
    public XMLWriter writeElement(final String elementName, final String[] attrNames, final String[] values, final String data)
    {
        if (formatted)
        {
            writeIndent();
        }

        final boolean empty = (data == null || data.length() == 0);

        xmlBuffer.append('<');

        if (currentprefix != null)
        {
            xmlBuffer.append(currentprefix).append(':');
        }

        xmlBuffer.append(elementName);

        // If either array is null, every attribute is left out. Otherwise the loop is bounded by
        // attrNames, so values must be at least as long.
        if (attrNames != null && values != null)
        {
            for (int index = 0; index < attrNames.length; index++)
            {
                // A null value drops that attribute completely; an empty string still writes
                // name="".
                if (values[index] != null)
                {
                    xmlBuffer.append(' ').append(attrNames[index]).
                            append("=\"").append(XMLStringUtils.escapeXML(values[index])).
                            append('"');
                }
            }
        }

        if (empty)
        {
            // Empty tag
            xmlBuffer.append("/>");
        }
        else
        {
            // Start tag done
            xmlBuffer.append('>').append(XMLStringUtils.escapeXML(data));

            // End tag
            xmlBuffer.append("</");

            if (currentprefix != null)
            {
                xmlBuffer.append(currentprefix).append(':');
            }

            xmlBuffer.append(elementName).append('>');
        }

        if (formatted)
        {
            xmlBuffer.append(NEWLINE);
        }

        return this;
    }

    /**
     * Write the start tag of a new element, and increase the indent level.
     *
     * @param elementName the element name
     *
     * @return the XMLWriter.
     */
    @Override
    public XMLWriter openElement(final String elementName)
    {
        if (formatted)
        {
            writeIndent();
        }

        xmlBuffer.append('<');

        if (currentprefix != null)
        {
            xmlBuffer.append(currentprefix).append(':');
        }

        xmlBuffer.append(elementName).append('>');

        if (formatted)
        {
            xmlBuffer.append(NEWLINE);
        }

        // Increase the indent level
        currentDepth++;

        return this;
    }

    /**
     * Write the start tag of a new attributed element, and increase the indent level.
     *
     * @param elementName the element name
     * @param attributes the names of the attributes, with values.
     *
     * @return the XMLWriter.
     */
    @Override
    public XMLWriter openElement(final String elementName, final XMLAttributes attributes)
    {
        return openElement(elementName, attributes.getAttrArray(), attributes.getValArray());
    }

    /**
     * Write the start tag of a new attributed element, and increase the indent level.
     *
     * @param elementName the element name
     * @param attrNames the names of the attributes.
     * @param values the values for the attributes.
     *
     * @return the XMLWriter.
     */
    public XMLWriter openElement(final String elementName, final List<String> attrNames, final List<String> values)
    {
        if (attrNames.size() != values.size())
        {
            throw new XMLWriterException("The number of specified xml attributes does not match the number of values.");
        }

        final String[] attrs = attrNames.toArray(new String[0]);
        final String[] vals = values.toArray(new String[0]);
        return openElement(elementName, attrs, vals);
    }

    /**
     * Write the start tag of a new attributed element, and increase the indent level.
     *
     * @param elementName the element name
     * @param attrNames the names of the attributes.
     * @param values the values for the attributes.
     *
     * @return the XMLWriter.
     */
    @Override
    public XMLWriter openElement(final String elementName, final String[] attrNames, final String[] values)
    {
        if (formatted)
        {
            writeIndent();
        }

        xmlBuffer.append('<');

        if (currentprefix != null)
        {
            xmlBuffer.append(currentprefix).append(':');
        }

        xmlBuffer.append(elementName);

        if (attrNames != null && values != null)
        {
            for (int index = 0; index < attrNames.length; index++)
            {
                if (values[index] != null)
                {
                    xmlBuffer.append(' ').append(attrNames[index]).
                            append("=\"").append(XMLStringUtils.escapeXML(values[index])).
                            append('"');
                }
            }
        }

        // Start tag done
        xmlBuffer.append('>');

        if (formatted)
        {
            xmlBuffer.append(NEWLINE);
        }

        // Increase the indent level
        currentDepth++;

        return this;
    }

    /**
     * Write the end tag for an element identified by the element name and decrease
     * the indent level.
     *
     * @param elementName the element name
     *
     * @return the XMLWriter.
     */
    @Override
    public XMLWriter closeElement(final String elementName)
    {
        // The depth is lowered before the indent, so the end tag lines up with its start tag.
        // Calls must match openElement calls one for one, or the depth goes negative and the
        // indent disappears.
        currentDepth--;

        if (formatted)
        {
            writeIndent();
        }

        // Write the end tag.
        xmlBuffer.append("</");

        if (currentprefix != null)
        {
            xmlBuffer.append(currentprefix).append(':');
        }

        xmlBuffer.append(elementName).append('>');

        if (formatted)
        {
            xmlBuffer.append(NEWLINE);
        }

        return this;
    }

    /**
     * Write out a processing instruction.
     *
     * @param target the part after the {@code <?}.
     * @param data the attributes and their values. If {@code null}, no data is written.
     * @return the XMLWriter.
     * @exception java.io.IOException thrown by underlying write.
     */
    @Override
    public XMLWriter writeProcessingInstruction(final String target, final String data) throws IOException
    {
        xmlBuffer.append("<?").append(target);

        if (data != null)
        {
            xmlBuffer.append(' ').append(data);
        }

        // A newline is always appended, even when unformatted, and no indent is written before a
        // processing instruction.
        xmlBuffer.append(" ?>").append(NEWLINE);

        return this;
    }

    /**
     * Write out the XML prolog processing instruction.
     *
     * @return the XMLWriter.
     * @exception java.io.IOException thrown by underlying write.
     */
    @Override
    public XMLWriter writeProlog() throws IOException
    {
        // No encoding declaration is written, since the output is a String and not bytes.
        return this.writeProcessingInstruction("xml", "version=\"1.0\"");
    }

    /**
     * Return the XML buffer to which the Writer has been writing.
     *
     * @return the XML buffer to which the Writer has been writing.
     */
    public String getContents()
    {
        return this.xmlBuffer.toString();
    }

    /**
     * Write directly to the XML Buffer. Use WITH EXTREME CARE!
     *
     * @param s the String to write.
     *
     * @return the XMLWriter.
     */
    public XMLWriter rawWrite(final String s)
    {
        // Nothing is escaped and the depth is not tracked; the text must already be well-formed
        // XML for the document to stay valid.
        this.xmlBuffer.append(s);
        return this;
    }

    /**
     * Write directly to the XML Buffer. Use WITH EXTREME CARE!
     *
     * @param cs the CharSequence to write.
     *
     * @return the XMLWriter.
     */
    public XMLWriter rawWrite(final CharSequence cs)
    {
        this.xmlBuffer.append(cs);
        return this;
    }

    /**
     * Write directly to the XML Buffer. Use WITH EXTREME CARE!
     *
     * @param data the char array to write.
     *
     * @return the XMLWriter.
     */
    public XMLWriter rawWrite(final char[] data)
    {
        this.xmlBuffer.append(data);
        return this;
    }

    /**
     * Write directly to the XML Buffer. Use WITH EXTREME CARE!
     *
     * @param xw the XMLStringBufferWriter whose contents will be written.
     *
     * @return the XMLWriter.
     */
    public XMLWriter rawWrite(final XMLStringBufferWriter xw)
    {
        // The other writer's buffer is copied as it is now; its prefix and depth are not taken
        // over.
        this.xmlBuffer.append(xw.getContents());
        return this;
    }

    /**
     * Write bytes base64 encoded, writing to the StringBuffer.
     *
     * @param buffer the bytes to encode.
     *
     * @return the XMLWriter.
     */
    @Override
    public XMLWriter writeBase64Bytes(final byte[] buffer)
    {
        // Null and zero-length input write nothing at all, not even an empty encoding.
        if (buffer != null && buffer.length > 0)
        {
            try
            {
                // An IOException from the encoder is swallowed here, so any partial output stays
                // in the buffer.
                Base64.encode(buffer, 0, buffer.length, xmlBuffer);
            }
            catch (IOException io)
            {
            }
        }

        return this;
    }

    /**
     * Write bytes base64 encoded, writing to the StringBuffer.
     *
     * @param buffer the buffer to encode. Does not flip or rewind the buffer.
     *
     * @return the XMLWriter.
     */
    @Override
    public XMLWriter writeBase64Buffer(final ByteBuffer buffer)
    {
        // Only the limit is checked, so a buffer whose position equals its limit still reaches the
        // encoder.
        if (buffer != null && buffer.limit() > 0)
        {
            try
            {
                Base64.encode(buffer, xmlBuffer);
            }
            catch (IOException io)
            {
            }
        }

        return this;
    }

    /**
     * Write an InputStream base64 encoded, writing to the target StringBuffer.
     *
     * @param is the input stream.
     * @return the XMLWriter.
     * @exception java.io.IOException thrown by the underlying Base64.encode.
     */
    @Override
    public XMLWriter writeBase64Stream(final InputStream is) throws IOException
    {
        if (is != null)
        {
            // Unlike the byte variants, IOException from reading the stream is passed on to the
            // caller.
            Base64.encode(is, xmlBuffer);
        }

        return this;
    }

    /**
     * Write a string, escaping its content.
     *
     * @param s the string
     * @return the XMLWriter.
     */
    @Override
    public XMLWriter writeString(final String s)
    {
        if (formatted)
        {
            writeIndent();
        }

        // The caller still owns the text. If s is null, escapeXML returns null and StringBuffer
        // appends the text "null".
        xmlBuffer.append(XMLStringUtils.escapeXML(s));

        if (formatted)
        {
            xmlBuffer.append(NEWLINE);
        }

        return this;
    }

    /**
     * Write a CDATA section contents to the Writer.
     * To write a document that contains CDATA, use the following method calls
     * in sequence:
     * <pre>
     * openElement(&lt;ELEMENT-NAME&gt;);
     *   writeString(header + data);
     *   writeCData(data);
     *   writeString(footer + data);
     * closeElement(&lt;ELEMENT-NAME&gt;);
     * </pre>
     *
     * @param s the String to be written.
     *
     * @return the XMLWriter.
     */
    @Override
    public XMLWriter writeCData(final String s)
    {
        if (formatted)
        {
            writeIndent();
        }

        xmlBuffer.append("<![CDATA[");
        // The content is not escaped or split; text containing "]]>" would end the section early.
        xmlBuffer.append(s);
        xmlBuffer.append("]]>");

        if (formatted)
        {
            xmlBuffer.append(NEWLINE);
        }

        return this;
    }

    /**
     * Return the contents of the buffer.
     *
     * @return the buffer contents as a String.
     */
    @Override
    public String toString()
    {
        return xmlBuffer.toString();
    }
}
