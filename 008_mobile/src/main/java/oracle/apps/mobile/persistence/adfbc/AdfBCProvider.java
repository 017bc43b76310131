/*
 * Redeclares five Provider methods without adding new ones: creating and deleting items, fetching
 * an item or a collection by key, and calling a custom method by name; only deleteItem and
 * invokeCustomMethod declare checked exceptions.
 */
package oracle.apps.mobile.persistence.adfbc;

import java.util.Map;

import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.Provider;

/**
 * ADFbc provider interface
 */
public interface AdfBCProvider extends Provider {

  @Override
  public int createItem(PersistenceObject object);

  @Override
  public int deleteItem(String itemKey) throws Exception;
  
  @Override
  public Object invokeCustomMethod(String methodName, Map parameters) throws Exception;

  @Override
  public PersistenceObject fetchItem(String key);
  
  @Override
  public CollectionOfPersistenceObjects fetchCollection(String key);

}
