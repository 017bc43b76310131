/*
 * Signals that a snapshot with a given numeric id is missing, and describes itself as a coded
 * message: the code SnapshotNotFound plus one argument, named SnapshotId, holding that id.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;

/**
 * Exception indicating that a snapshot couldn't be found.
 *
 */
public class SnapshotNotFoundException extends HubRuntimeException implements CodedMessage 
{
	private static final long serialVersionUID = 1L;
	
	private final int snapshotId;

	public SnapshotNotFoundException(int snapshotId)
	{
		this.snapshotId = snapshotId;
	}

	public SnapshotNotFoundException(String message, int snapshotId)
	{
		super(message);
		this.snapshotId = snapshotId;
	}

	public SnapshotNotFoundException(String message, Throwable cause, int snapshotId)
	{
		super(message, cause);
		this.snapshotId = snapshotId;
	}
	
	public int getSnapshotId() {
		return snapshotId;
	}

	/*
	 * Messages
	 */

	@Override
	public String getMessageCode() {
		return "SnapshotNotFound";
	}

	@Override
	public String[] getArgumentNames() {
		// The names line up by index with getMessageArgs, so SnapshotId labels element 0 there;
		// both arrays must keep the same length and order.
		return new String[] { "SnapshotId" };
	}

	@Override
	public Object[] getMessageArgs() {
		return new Object[] { this.snapshotId };
	}

}
