/*
 * Reads an HTTP reply body into memory and pulls the fault message out of it when it is a SOAP
 * fault. readAll drains the stream, and findFaultText runs a StAX pass over those bytes that stops
 * at the first matching element. getSOAPFault falls back to the whole body as UTF-8 text whenever
 * no fault text is found. Both helpers swallow their own exceptions, so the public method never
 * throws for unreadable or non-XML input.
 */
package com.oracle.determinations.hub.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Helpers for reading the bodies of HTTP replies.
 */
public final class InputStreamUtility
{
    private InputStreamUtility()
    {
    }

    /**
     * Reads a SOAP fault reply and returns its fault text: the faultstring of a SOAP 1.1 fault or
     * the Reason Text of a SOAP 1.2 fault. When the body is not XML or holds neither, the body is
     * returned as it is, as UTF-8 text. A body that cannot be read gives what was read of it.
     */
    public static String getSOAPFault(final InputStream in)
    {
        // The stream is read to its end but never closed here, so closing it stays with the
        // caller.
        final byte[] body = readAll(in);
        final String fault = findFaultText(body);
        return fault != null ? fault : new String(body, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(final InputStream in)
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        try
        {
            int n;
            // read returns -1 only at end of stream; an IOException part way through ends the loop
            // and keeps the bytes already copied, so a cut-off reply still yields partial text.
            while ((n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
            }
        }
        catch (IOException e)
        {
            // keep what was read
        }
        return out.toByteArray();
    }

    private static String findFaultText(final byte[] body)
    {
        try
        {
            final XMLInputFactory factory = XMLInputFactory.newInstance();
            // DTDs in the reply are not processed, so a DOCTYPE cannot pull in declarations or
            // external content while the fault is searched.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            final XMLStreamReader reader = factory.createXMLStreamReader(new ByteArrayInputStream(body));
            try
            {
                // Set when a Reason element starts and never cleared, so the next Text element
                // after it is taken as the SOAP 1.2 reason.
                boolean inReason = false;
                while (reader.hasNext())
                {
                    if (reader.next() != XMLStreamConstants.START_ELEMENT)
                    {
                        continue;
                    }
                    final String name = reader.getLocalName();
                    // The first match in document order wins; for <faultstring> Server error
                    // </faultstring> the result is "Server error" after trim.
                    if ("faultstring".equals(name) || (inReason && "Text".equals(name)))
                    {
                        // getElementText fails on an element that holds child elements; the
                        // XMLStreamException is caught below, and the caller then returns the raw
                        // body.
                        return reader.getElementText().trim();
                    }
                    if ("Reason".equals(name))
                    {
                        inReason = true;
                    }
                }
            }
            finally
            {
                reader.close();
            }
        }
        catch (XMLStreamException e)
        {
            // not XML: the caller returns the raw body
        }
        // Also reached for well-formed XML that holds no faultstring and no Reason/Text pair.
        return null;
    }
}
