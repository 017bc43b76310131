/*
 * Stand-in for the interview engine host: why the state of a data adaptor is being persisted.
 */
package com.oracle.determinations.interview.engine.plugins.data;

public enum PersistenceContext
{
    /** saved with a checkpoint of the interview */
    Checkpoint,
    /** kept by a mobile client between its sessions */
    Mobile
}
