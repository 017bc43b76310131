/*
 * Contract for a source of persistence objects: create, delete by primary key, fetch single items
 * or collections, and run custom or Action-based operations. Create and delete report an int
 * result whose meaning is left to implementations.
 */
package oracle.apps.mobile.persistence;

import java.util.Map;

public interface Provider {

    public abstract int createItem(PersistenceObject item);

    public abstract int deleteItem(String primaryKey) throws Exception;

    public abstract int deleteItem(String primaryKey, boolean confirm) throws Exception;

    public abstract Object invokeCustomMethod(String payload, Map parameters) throws Exception;

    public abstract PersistenceObject getItem(String primaryKey) throws Exception;

    public abstract PersistenceObject fetchItem(String name);

    public abstract CollectionOfPersistenceObjects fetchCollection(String inputName);

    public abstract Object invoke(Action action, Object parameter);
}
