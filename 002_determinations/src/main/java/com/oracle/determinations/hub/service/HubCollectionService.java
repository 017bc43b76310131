package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.PermissionContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Provides methods for interaction with HubCollection objects.
 */
public interface HubCollectionService {

	/**
	 * Upper bound on the length of a collection description.
	 */
	public static final int MAX_CHARACTERS_DESCRIPTION = 255;

	/**
	 * Upper bound on the length of a collection name. Names must have between 2 and 63 characters.
	 */
	public static final int MAX_CHARACTERS_NAME = 63;

	/**
	 * Lower bound on the length of a collection name.
	 */
	public static final int MIN_CHARACTERS_NAME = 2;
	
	/**
	 * Adds a HubCollection.
	 * @param name
	 * @param description
	 * @param status
	 * @param references map of entity type to a list of collection names
	 * @param ctx
	 * @throws HubPermissionException
	 * @throws HubRuntimeException
	 * @return this new hub collection's id
	 */
        public int addCollection(String name, String description, int status,
                Map<String, List<String>> references, PermissionContext ctx) throws HubPermissionException,
                        HubRuntimeException;

	/**
	 * Returns the HubCollection with the corresponding name
	 * @param name
	 * @param ctx
	 * @return
	 * @throws HubPermissionException
	 * @throws HubRuntimeException
	 */
	public HubCollection getCollectionByName(String name, PermissionContext ctx) 
			throws HubPermissionException, HubRuntimeException;
	
	/**
	 * Returns the HubCollection with the corresponding id
	 * @param id
	 * @param ctx
	 * @return
	 * @throws HubPermissionException
	 * @throws HubRuntimeException
	 */
	public HubCollection getCollectionById(int id, PermissionContext ctx) 
			throws HubPermissionException, HubRuntimeException;
	
	/**
	 * Returns the immediate collection references for the specified collection.
	 * @param collectionName
	 * @param ctx
	 * @return a map of collection type to a list of collection names
	 * @throws HubPermissionException
	 * @throws HubRuntimeException
	 */
	public Map<String, List<String>> getReferenceNames(String collectionName, PermissionContext ctx) 
			throws HubPermissionException, HubRuntimeException;
	
	/**
	 * Returns all collections visible to the context. When filterForSelectable is TRUE, only
	 * collections that may be selected are included.
	 */
	public List<HubCollection> getAllCollections(boolean filterForSelectable, PermissionContext ctx) 
			throws HubPermissionException, HubRuntimeException;
        
	/**
	* Returns all the dataservices contained within all collections included in collectionNames
	* @param collectionNames
	* @param ctx
	* @return
	* @throws HubPermissionException
	* @throws HubRuntimeException
	*/
  public Map<String, List<String>> getDataServiceNamesByCollection(Collection<String> collectionNames, PermissionContext ctx)
    throws HubPermissionException, HubRuntimeException; 
        
/**
 * Returns all the users contained within all collections included in collectionNames
 * @param collectionNames
 * @param ctx
 * @return
 * @throws HubPermissionException
 * @throws HubRuntimeException
 */
  public Map<String, List<String>> getUserNamesByCollection(Collection<String> collectionNames, PermissionContext ctx)
    throws HubPermissionException, HubRuntimeException;

  /**
   * Returns the authentication entities that are members of a single named collection.
   */
  public List<AuthenticationEntity> getUsersByCollectionName(String collectionName, PermissionContext ctx)
    throws HubPermissionException, HubRuntimeException;            
        
/**
 * Returns all the projects contained within all collections included in collectionNames
 * @param collectionNames
 * @param ctx
 * @return
 * @throws HubPermissionException
 * @throws HubRuntimeException
 */
	public Map<String, List<String>> getProjectNamesByCollection(Collection<String> collectionNames, PermissionContext ctx)
		throws HubPermissionException, HubRuntimeException;
    
/**
 * Returns all the deployments contained within all collections included in collectionNames
 * @param collectionNames
 * @param ctx
 * @return
 * @throws HubPermissionException
 * @throws HubRuntimeException
 */
	public Map<String, List<String>> getDeploymentNamesByCollection(Collection<String> collectionNames, PermissionContext ctx)
					throws HubPermissionException, HubRuntimeException;        
        
/**
	 * Edits the description of a collection
	 * @param id
	 * @param name
	 * @param description
	 * @param ctx
	 * @throws HubPermissionException
	 * @throws HubRuntimeException
	 */
	public void editCollection(int id, String name, String description, PermissionContext ctx) 
			throws HubPermissionException, HubRuntimeException;
	
	/**
	 * Edits the description and references of a collection
	 * @param id
	 * @param name
	 * @param description
	 * @param references map of the entity type to a list of collection names
	 * @param ctx
	 * @throws HubPermissionException
	 * @throws HubRuntimeException
	 */
	public void editCollection(int id, String name, String description, 
			Map<String, List<String>> references, PermissionContext ctx) 
			throws HubPermissionException, HubRuntimeException;
	
	/**
	 * Changes the status of a HubCollection (active or inactive)
	 * @param name
	 * @param status
	 * @param ctx
	 * @throws HubPermissionException
	 * @throws HubRuntimeException
	 */
	public void changeStatus(String name, int status, PermissionContext ctx) 
			throws HubPermissionException, HubRuntimeException;
	
	/**
	 * Removes a collection.
	 * 
	 * @param name
	 * @param id
	 * @param ctx
	 * @throws HubPermissionException 
	 * @throws HubRuntimeException
	 */
	public void deleteCollection(String name, int id, PermissionContext ctx) throws HubRuntimeException, HubPermissionException;
	
}
