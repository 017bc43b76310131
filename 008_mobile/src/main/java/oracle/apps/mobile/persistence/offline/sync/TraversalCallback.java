/*
 * Exposes an entity id and an exception through two getters.
 */
package oracle.apps.mobile.persistence.offline.sync;

public interface TraversalCallback
{
    public String getEntityId();
    public Exception getException();
}
