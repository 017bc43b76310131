/*
 * Reads up to maxArgs arguments from standard input, waiting up to waitSecs, by passing checked
 * bounds to the timed stream reader it extends and returning what that reader produces.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.util.io.TimedInputStreamReader;

import java.io.IOException;

public class StdinTimedReader extends TimedInputStreamReader
{

	public StdinTimedReader(int maxArgs, int waitSecs)
	{
		// Both limits are checked before the superclass constructor runs, so maxArgs of 0 or
		// waitSecs of -1 fail with IllegalArgumentException.
		super(System.in, validateWaitSecs(waitSecs), validateMaxArgs(maxArgs), false);
	}

	private final static int validateMaxArgs(int maxArgs) throws IllegalArgumentException
	{
		if (maxArgs < 1)
			throw new IllegalArgumentException("maxArgs must be a greater than 0");
		return maxArgs;
	}

	private final static int validateWaitSecs(int waitSecs) throws IllegalArgumentException
	{
		if (waitSecs < 0)
			throw new IllegalArgumentException("waitSecs must be 0 or more");
		return waitSecs;
	}

	public String[] getStdinArgs() throws IOException, InterruptedException
	{
		return readInputStream();
	}

}
