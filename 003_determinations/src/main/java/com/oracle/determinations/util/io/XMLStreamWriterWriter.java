/*
 * Adapts an XMLStreamWriter to the Writer API: each write call passes its characters to
 * writeCharacters and rethrows any XMLStreamException as IOException. Closing clears the wrapped
 * writer without closing it, and flush does nothing.
 */
package com.oracle.determinations.util.io;

import java.io.IOException;
import java.io.Writer;
import java.util.Objects;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public final class XMLStreamWriterWriter extends Writer
{
	/**
	 * One-character scratch array reused by every write(int) call, so no array is allocated per
	 * character.
	 */
	private final char[] writeBuffer = new char[1];
	private XMLStreamWriter xw;
	
	public XMLStreamWriterWriter(XMLStreamWriter xw)
	{
		super(Objects.requireNonNull(xw));
		this.xw = xw;
	}
	
	private void assertOpen() throws IOException
	{
		if(xw == null)
		{
			throw new IOException("writer is closed");
		}
	}
	
	@Override
	public void write(int c) throws IOException 
	{
		assertOpen();
		
		try
		{
			writeBuffer[0] = (char)c;
			xw.writeCharacters(writeBuffer, 0, 1);
		} catch (XMLStreamException e)
		{
			throw new IOException(e);
		}
	}
	
	@Override
	public void write(String text) throws IOException 
	{
		assertOpen();
		
		try
		{
			xw.writeCharacters(text);
		} catch (XMLStreamException e)
		{
			throw new IOException(e);
		}
	}
	
	@Override
	public void write(final char[] cbuf, final int off, final int len) throws IOException 
	{
		if (off < 0 
				|| off > cbuf.length 
				|| len < 0
				|| off + len > cbuf.length
				|| off + len < 0)
	    {
			throw new IndexOutOfBoundsException();
	    }
		
		// A zero-length write returns before assertOpen, so it succeeds even after close.
		if(len == 0) return;
		
		assertOpen();
		
		try
		{
			xw.writeCharacters(cbuf, off, len);
		} catch (XMLStreamException e)
		{
			throw new IOException(e);
		}
	}
	
	@Override
	public void flush()
	{
		
	}

	@Override
	public void close()
	{
		// Once this is null, assertOpen rejects any later non-empty write.
		xw = null;
		lock = null;
	}
	
}
