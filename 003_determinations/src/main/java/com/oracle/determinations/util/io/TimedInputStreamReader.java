package com.oracle.determinations.util.io;

import com.oracle.determinations.util.text.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads an input stream with time constraint.
 *
 */
public class TimedInputStreamReader
{
	private static final Logger LOGGER = LogManager.getLogger(TimedInputStreamReader.class);
	
	/**
	 * Polling interval used both by the timeout loop and by the wait for readable input.
	 */
	private static final int SLEEP_MILLISECONDS = 20;
	
	private final int maxReadSeconds;
	private final InputStreamReaderRunnable runner;

	/**
	 * 
	 * @param stream - InputStream that will be used.  Must be reading from a stream that contains lines of text.
	 * @param maxReadSeconds - Maximum seconds allowed for reading.  Must be zero or more.
	 * @param maxReadLines - Maximum total lines to read from the stream.  Must be greater than zero.
	 * @param returnOnBlank -  False, to read until the max time is reached or the max lines are read.  True, will also return
	 * once a blank line is read from the input stream.
	 * @throws IllegalArgumentException
	 */
	public TimedInputStreamReader(InputStream stream, int maxReadSeconds, int maxReadLines, boolean returnOnBlank) throws IllegalArgumentException
	{
		if (stream == null)
		{
			throw new IllegalArgumentException("Input stream cannot be null");
		}
		else if (maxReadSeconds < 0)
		{
			throw new IllegalArgumentException("The maximum read time must be zero or more");
		}
		else if (maxReadLines < 1)
		{
			throw new IllegalArgumentException("The maximum read lines must be greater than zero");
		}
		this.maxReadSeconds = maxReadSeconds;
		runner = new InputStreamReaderRunnable(stream, maxReadLines, returnOnBlank);
	}

	public String[] readInputStream() throws InterruptedException, IOException
	{
		Thread thread = new Thread(runner);
		thread.start();
		
		// With maxReadSeconds of 0 the deadline has already passed, so the worker is interrupted
		// at once.
		long stopAt = System.currentTimeMillis() + maxReadSeconds * 1000;
		
		while (thread.isAlive() && System.currentTimeMillis() < stopAt)
		{
			Thread.sleep(SLEEP_MILLISECONDS);
		}
		if (thread.isAlive())
		{
			LOGGER.debug("Maximum read time exceeded.");
			// Interrupting only ends the worker while it sleeps waiting for input; a readLine
			// already under way is not stopped, so the worker may keep running and keep adding to
			// inputStrings after this returns.
			thread.interrupt();
		}
		if (runner.ioException != null)
		{
			throw runner.ioException;
		}
		// Returns the lines collected so far, which may be fewer than maxReadLines when the time
		// runs out.
		return runner.inputStrings.toArray(new String[runner.inputStrings.size()]);
	}

	private final class InputStreamReaderRunnable implements Runnable
	{

		private final List<String> inputStrings = new ArrayList<>();
		private IOException ioException = null;
		private final InputStream inputStream;
		private final int maxReadLines;
		private final boolean stopOnBlank;

		private InputStreamReaderRunnable(InputStream inputStream, int maxReadLines, boolean stopOnBlank)
		{
			this.inputStream = inputStream;
			this.maxReadLines = maxReadLines;
			this.stopOnBlank = stopOnBlank;
		}

		@Override
		public void run()
		{
			ioException = null;
			// Uses the platform default charset and does not close the stream.
			BufferedReader inputReader = new BufferedReader(new InputStreamReader(inputStream));
			try
			{

				for (int i = 0; i < maxReadLines; i++)
				{
					// Polls ready() instead of blocking in readLine, so that a timeout interrupt
					// lands in sleep.
					while (!inputReader.ready())
					{
						Thread.sleep(SLEEP_MILLISECONDS);
					}

					String nextString = inputReader.readLine();
					
					// When the end of the stream is reached, readLine returns null, which this
					// check counts as blank; without returnOnBlank a null is added to the list.
					if(stopOnBlank && StringUtils.isEmpty(nextString))
					{
						return;
					}
					
					inputStrings.add(nextString);
				}
				
			}catch (InterruptedException ex)
			{
				LOGGER.debug("Reader interrupted");
			}catch (IOException ex)
			{
				ioException = ex;
			}
		}
	}
}
