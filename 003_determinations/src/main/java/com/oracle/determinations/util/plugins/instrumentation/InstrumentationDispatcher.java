package com.oracle.determinations.util.plugins.instrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Registers log plugins and forwards the log events.
 */
public class InstrumentationDispatcher {
	private final List<InstrumentationPlugin> instrumentationPlugins;
	private final ReentrantReadWriteLock lock;
	
	/**
	 * Constructor for the log dispatcher.
	 */
	public InstrumentationDispatcher() {
		instrumentationPlugins = new ArrayList<InstrumentationPlugin>();
		lock = new ReentrantReadWriteLock();
	}

	/**
	 * Registers a logging plugin.
	 * @param plugin The plugin to use.
	 */
	public void registerInstrumentationPlugin(InstrumentationPlugin plugin) {
		// Writers take the write lock so a registration never overlaps a log pass and no
		// concurrent modification of the list can occur.
		lock.writeLock().lock();
		try {
			instrumentationPlugins.add(plugin);
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Logs the event by forwarding it to all the plugins in their specified order.
	 * @param sender The object requesting the log.
	 * @param e The event to log.
	 */
	public void log(Object sender, InstrumentationEvent e) {
		// Several threads may log at once under the read lock, but a plugin that registers another
		// plugin from inside log would block, since the read lock cannot be upgraded.
		lock.readLock().lock();
		try {
			// Plugins run in registration order, and an exception from one stops the rest and
			// propagates to the caller.
			for (InstrumentationPlugin plugin : instrumentationPlugins) 
				plugin.log(sender, e);
		} finally {
			lock.readLock().unlock();
		}
	}
}
