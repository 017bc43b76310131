package oracle.apps.mobile.persistence.offline.sync;

/**
 * This interface defines the interface for the Traversal progress listener.
 */
public interface ITraversalProgessListener
{
  
/**
 * Called when an entity has been loaded.
 */
  public abstract void entityLoaded();  
  
} // ITraversalProgessListener
