package com.oracle.determinations.hub.exec;

/**
 * Command whose arguments and switches can be read and set programmatically
 */
public interface SettableExecCommand {
	String getArgument(String name);

	void setArgument(String name, String value);

	boolean hasSwitch(String name);

	/**
	 * True adds the switch and false removes it.
	 */
	void setSwitch(String name, boolean value);
}
