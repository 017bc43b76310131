/*
 * A callback interface whose methods throw no checked exceptions; a failure arrives only as a
 * message passed to error.
 */
package com.oracle.determinations.mobile.event;

/**
 * Receives the progress of a synchronization with the hub.
 */
public interface SyncProgressListener {

  /**
   * @param percent progress so far, 0 to 100
   */
  void progress(int percent);

  /**
   * @param message what the synchronization is doing now
   */
  void status(String message);

  void started();

  void finished();

  void error(String errorMessage);

}
