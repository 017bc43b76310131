/*
 * Declares the listener that Synchronize passes to Traversal.traverse on each run. It has paired
 * start and finish hooks for entity and attachment loading, registration of TraversalCallback
 * objects, and a list of executor services.
 */
package oracle.apps.mobile.persistence.offline.sync;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * This interface defines the interface for the Traversal listener.
 */
public interface ITraversalListener
{
  public void addTraversalCallback(TraversalCallback traversalCallback);
  public void removeTraversalCallback(TraversalCallback traversalCallback);
  public void startLoadingEntity();
  public void finishLoadingEntity();
  public void startLoadingAttachments();
  public void finishLoadingAttachments();
  public void addExecutor(ExecutorService executor);
  public List<ExecutorService> getAllExecutors();

} // ITraversalListener
