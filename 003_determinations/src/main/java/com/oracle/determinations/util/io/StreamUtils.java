package com.oracle.determinations.util.io;

import com.oracle.determinations.util.Hex;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers that wrap checked IOExceptions in unchecked RuntimeExceptions, except where a
 * method declares IOException itself.
 */
public final class StreamUtils
{
    private static final Logger log = LogManager.getLogger(StreamUtils.class);
	private StreamUtils(){}
	
	public static final int READ_BUFFER_SIZE = 4096; // 4 KB
	public static final int WRITE_BUFFER_SIZE = 4096; // 4 KB
	
	/**
	 * Returns the contents of the given stream as a string encoded with UTF-8.
	 * @param stream
	 * @return
	 */
	public static String toUTF8String(final InputStream stream)
	{
		char[] cbuff = new char[READ_BUFFER_SIZE];
		StringBuilder sb = new StringBuilder();
		int length;
		
		try
		{
			// The reader is never closed here, so the caller keeps ownership of the stream and
			// must close it.
			final InputStreamReader inReader = new InputStreamReader(stream,StandardCharsets.UTF_8);
			while((length = inReader.read(cbuff)) != -1)
			{
				sb.append(cbuff,0,length);
			}
			return sb.toString();
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex.getMessage(),ex);
		}
	}
	
	/**
	 * Creates a stream whose contents correspond to the given string encoded in UTF-8.
	 * @param text
	 * @return
	 */
	public static java.io.ByteArrayInputStream fromUTF8String(String text)
	{
		try
		{
			return new java.io.ByteArrayInputStream(text.getBytes("UTF-8"));
		} catch (IOException ex)
		{
			throw new RuntimeException(ex.getMessage(),ex);
		}
	}
	
	
	public static byte[] readAll(String filePath)
	{
		return readAll(new File(filePath));
	}
	
	public static byte[] readAll(File f)
	{
		try(FileInputStream fis = new FileInputStream(f);)
		{
			return readAll(fis);
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Closes the stream even when reading fails; a failure while closing is only logged by close.
	 */
	public static byte[] readAll(final InputStream stream)
	{
		try
		{
			return readUntilEnd(stream);
		}
		finally
		{
			close(stream);
		}
	}
	
	/**
	 * Unlike readAll, this leaves the stream open, so a caller can keep reading after the end of
	 * one entry.
	 */
	public static byte[] readUntilEnd(InputStream stream)
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		int n;
		
		try
		{
			final byte[] buffer = new byte[READ_BUFFER_SIZE];
			while((n=stream.read(buffer,0,buffer.length))!=-1)
			{
				output.write(buffer,0,n);
			}
			
			output.flush();
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}
		
		return output.toByteArray();
	}
		
	/**
	 * Reads the contents of a file into a byte buffer.
	 * @param filename
	 * @return
	 */
	public static ByteBuffer readFileToBuffer(File filename)
	{
		try(final BufferedInputStream bis = new BufferedInputStream(new FileInputStream(filename));)
		{
			return readStreamToBuffer(bis);
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Reads the contents of a file into a byte buffer.
	 * @param filename
	 * @return
	 */
	public static ByteBuffer readFileToBuffer(final String filename)
	{
		try(final BufferedInputStream bis = new BufferedInputStream(new FileInputStream(filename));)
		{
			return readStreamToBuffer(bis);
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Reads the contents of a stream into a byte buffer.
	 * @param iStream
	 * @return
	 */
	public static ByteBuffer readStreamToBuffer(InputStream iStream)
	{
		ByteBufferOutputStream bbos = new ByteBufferOutputStream();
		
		try
		{
			int size;
			final byte[] buff = new byte[READ_BUFFER_SIZE];
			// Stops on a read of 0 as well as -1, so a stream that returns 0 before its end gets
			// cut short.
			for(size = iStream.read(buff);size > 0;size = iStream.read(buff))
			{
				bbos.write(buff, 0, size);
			}
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}
			
		return bbos.toByteBuffer();
		
	}
	
	/**
	 * Reads the next {@code bytes} number of bytes into a byte array. If the stream end is reached before all bytes
	 * are read, the last bytes will be returned in the returned buffer and the buffers limit will be updated appropriately.
	 * @param stream A stream to read from.
	 * @param bytes The number of bytes to read
	 * @return
	 */
	public static ByteBuffer readStreamToBuffer(final InputStream stream, final int bytes)
	{
		ByteBuffer buffer = null;
		
		try
		{
			final byte[] data = new byte[bytes];
			int readLength = 0;
			
			// Loops because a single read may return fewer bytes than asked for.
			for(int pos = 0;pos < bytes;pos+=readLength)
			{
				readLength = stream.read(data, pos, bytes-pos);
				if(readLength==-1)
				{
					buffer = ByteBuffer.wrap(data,0,pos);
					break;
				}
			}
			
			if(buffer==null)
			{
				buffer = ByteBuffer.wrap(data);
			}
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}
		
		return buffer;

	}
	
	/** Reads the next segment of bytes for the given entry
	 * 
	 * @param zipstream
	 * @param entry
	 * @return
	 */
	public static byte[] readZipEntry(ZipInputStream zipstream, ZipEntry entry)
	{
		// A size of -1 means the entry header did not record a length, so the entry is read until
		// the stream reports its end.
		if(entry.getSize()==-1)
		{
			return readUntilEnd(zipstream);
		}
		
		// The cast truncates sizes above Integer.MAX_VALUE.
		ByteBuffer buffer = readStreamToBuffer(zipstream,(int)entry.getSize());
		
		// A short read leaves zeros at the end of the array, so it is rejected rather than
		// returned.
		if(buffer.limit()<entry.getSize())
		{
			throw new RuntimeException(new EOFException("zip entry does not contain enough bytes"));
		}
		
		return buffer.array();
	}
	
	/**
	 * Copies the contents of the input stream to the output stream.
	 * @param in
	 * @param out
	 */
	public static int copyStream(final InputStream in, final OutputStream out)
	{
		int bytesRead = 0;
		
		try
		{
			int b;
			final byte[] buff = new byte[WRITE_BUFFER_SIZE];
			for(b=in.read(buff);b>=0;b=in.read(buff))
			{
				out.write(buff,0,b);
				bytesRead+=b;
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		
		return bytesRead;
	}
	
	public static int copyReader(final Reader reader, final Appendable writer)
	{
		int charsRead = 0;
		
		try
		{
			int b;
			final char[] buff = new char[WRITE_BUFFER_SIZE];
			for(b=reader.read(buff);b>=0;b=reader.read(buff))
			{
				writer.append(CharBuffer.wrap(buff, 0, b));
				charsRead+=b;
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		
		return charsRead;
	}
	
	public static int copyReader(final Reader reader, final Writer writer)
	{
		int charsRead = 0;
		
		try
		{
			int b;
			final char[] buff = new char[WRITE_BUFFER_SIZE];
			for(b=reader.read(buff);b>=0;b=reader.read(buff))
			{
				writer.write(buff, 0, b);
				charsRead+=b;
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		
		return charsRead;
	}
	
	/**
	 * Writes the contents of the given buffer to the stream
	 * @param buffer
	 * @param stream
	 */
	public static void writeBufferToStream(ByteBuffer buffer, OutputStream stream)
	{
		try
		{
			byte[] buff = new byte[WRITE_BUFFER_SIZE];
			
			int count;
			
			while(buffer.hasRemaining())
			{
				// Copies in chunks of at most WRITE_BUFFER_SIZE, so a 10000-byte buffer goes out
				// as 4096, 4096 and 1808; the buffer's position ends at its limit.
				count = Math.min(WRITE_BUFFER_SIZE, buffer.remaining());
				buffer.get(buff,0,count);
				stream.write(buff, 0, count);
			}
			
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Malformed or unmappable input becomes the charset's replacement instead of an error, so the
	 * error check below can only fire on another kind of result.
	 */
	public void writeBytesToWriter(ByteBuffer bb, Charset charset, Writer writer) throws IOException
	{
		Objects.requireNonNull(writer);

		if(bb.hasRemaining())
		{
			CharsetDecoder cd = charset.newDecoder();
			cd.onMalformedInput(CodingErrorAction.REPLACE);
			cd.onUnmappableCharacter(CodingErrorAction.REPLACE);

			CharBuffer buff = CharBuffer.allocate(WRITE_BUFFER_SIZE);
			final char[] buffArr = buff.array();
			CoderResult result;
			
			do
			{
				// endOfInput is true on every pass because the whole buffer is present; an
				// overflow only means buff is full and must be emptied before decoding resumes.
				result = cd.decode(bb, buff, true);
				// Flip exposes just the chars produced on this pass; clear then resets buff for
				// the next pass.
				buff.flip();
				writer.write(buffArr,0,buff.limit());
				buff.clear();
				
			}while(result.isOverflow());
			
			if(result.isError())
			{
				throw new IOException("Encoding error near "+bb.position());
			}
		}
	}
	
	public void writeSequenceToStream(CharSequence sequence, Charset encoding, OutputStream os) throws IOException
	{
		Objects.requireNonNull(os);
		// A CharBuffer argument is used as is, so its position moves forward as it is encoded.
		CharBuffer cb = sequence instanceof CharBuffer ?  (CharBuffer)sequence : CharBuffer.wrap(sequence);
		
		if(cb.hasRemaining())
		{
			CharsetEncoder ce = encoding.newEncoder();
			ce.onMalformedInput(CodingErrorAction.REPLACE);
			ce.onUnmappableCharacter(CodingErrorAction.REPLACE);

			ByteBuffer buff = ByteBuffer.allocate(WRITE_BUFFER_SIZE);
			final byte[] buffArr = buff.array();
			CoderResult result;

			do
			{
				// As in writeBytesToWriter, an overflow result means buff was filled and another
				// pass is needed.
				result = ce.encode(cb, buff, true);
				buff.flip();
				os.write(buffArr,0,buff.limit());
				buff.clear();

			}while(result.isOverflow());

			if(result.isError())
			{
				throw new IOException("Encoding error near "+cb.position());
			}
		}
	}
	
	/**	Generates a message digest hex string for the given bytes.
	 *  @param stream The stream of bytes to generate the digest for
	 *  @param digestName The name of the MessageDigest algorithm that should be used to generate the digest. For example, "SHA-256".
	 */
	public static String digestFromStream(final InputStream stream, final String digestName)
	{
		// The stream is always closed, whether the digest succeeds or fails.
		try
		{
			MessageDigest md = MessageDigest.getInstance(digestName);
			final byte[] buff = new byte[READ_BUFFER_SIZE];
			
			for(int size = stream.read(buff);size >= 0;size = stream.read(buff))
			{
				md.update(buff,0,size);
			}
			
			return Hex.bytesToHex(md.digest());
			
		}
		catch (IOException | NoSuchAlgorithmException e)
		{	
			throw new IllegalStateException("Cannot generate "+digestName+" value: "+e.getMessage(),e);
		}
		finally
		{
			close(stream);
		}
	}
	
	/**	Generates a message digest hex string for the given bytes.
	 *  @param buffer The buffer of bytes to generate the digest for
	 *  @param digestName The name of the MessageDigest algorithm that should be used to generate the digest. For example, "SHA-256".
	 */
	public static String digestFromBuffer(ByteBuffer buffer, String digestName)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance(digestName);
            // Consumes the buffer from its position to its limit, leaving its position at the
            // limit.
            md.update(buffer);
			return Hex.bytesToHex(md.digest());
		}
		catch (NoSuchAlgorithmException e)
		{	
			throw new IllegalStateException("Cannot generate "+digestName+" value: "+e.getMessage(),e);
		}
	}

	/**
	 * Null is ignored, and any failure while closing is logged instead of thrown, so this can run
	 * in finally blocks.
	 */
	public static void close(AutoCloseable closeable)
	{
		if(closeable != null)
		{
			try
			{
				closeable.close();
			} catch(Exception e)
			{
				log.error("Error closing Closeable",e);
			}
		}
	}


	public static void close(InputStream iStream)
	{
		close((AutoCloseable)iStream);
	}
	
	public static void close(OutputStream oStream)
	{
		close((AutoCloseable)oStream);
	}
	
	public static void close(Reader reader)
	{
		close((AutoCloseable)reader);
	}
	
	public static void close(Writer writer)
	{
		close((AutoCloseable)writer);
	}
	
	/**
	 * Writes the provided data onto a new temp file
	 *
	 * @param data
	 * @return
	 */
	public static File createTempFile(byte[] data, String prefix, String suffix) throws IOException
	{
		Objects.requireNonNull(data);
		
		File outFile = null;
		
		try
		{
			outFile = File.createTempFile(prefix, suffix);

			try (FileOutputStream outputStream = new FileOutputStream(outFile);)
			{
				outputStream.write(data, 0, data.length);
			}

			return outFile;
		}
		catch (IOException e)
		{
			if(outFile != null)
			{
				// Removes a partly written file so that a failed call leaves nothing behind.
				deleteFile(outFile);
			}
						
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Writes the provided data onto a new temp file
	 *
	 * @param data
	 * @return
	 */
	public static File createTempFile(InputStream data, String prefix, String suffix)
	{
		Objects.requireNonNull(data);
		
		File outFile = null;
		
		try
		{
			outFile = File.createTempFile(prefix, suffix);

			try (final FileOutputStream fos = new FileOutputStream(outFile);)
			{
				copyStream(data,fos);
			}

			return outFile;
		}
		catch (IOException e)
		{
			if(outFile != null)
			{
				deleteFile(outFile);
			}
						
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Removes the given directory and all of its contents, including all files and sub folders.
	 * @param item
	 * @return True if all directories and files visited were successfully removed.
	 */
	public static boolean deleteDirectoryAndContents(File item)
	{
		File[] children;
		
		if (!item.exists())
		{
			return true;
		}
		
		if (item.isDirectory())
		{
			children = item.listFiles();
			// listFiles returns null when the directory cannot be read
			if (children != null)
			{
				for (File f : children)
				{
					// Stops at the first child that cannot be removed, so the later siblings and
					// the directory itself are left in place.
					if (!deleteDirectoryAndContents(f))
					{
						return false;
					}
				}
			}
		}
		
		return item.delete();
	}
	
	/**
	 * Failures are ignored, including a false return from delete.
	 */
	public static void deleteFile(File file)
	{
		try
		{
			file.delete();
		} catch(Exception e)
		{
			// swallow something failed to clean up
		}
	}
}
