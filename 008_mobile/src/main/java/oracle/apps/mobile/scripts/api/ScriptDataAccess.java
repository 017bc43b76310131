package oracle.apps.mobile.scripts.api;

import java.util.Map;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;

/**
 * Data and device access offered to scripts.
 */
public interface ScriptDataAccess {
    
    /**
     * Creates a new PersistenceObject for the given MobileDcList of the named data control.
     *
     * @param  isTransient - true if Object being created is to be marked as transient
     * @param  dataControlName  name of the Data Control in which the object is to be
     *                          created
     * @param  mobileDcListName name of the MobileDcList in the Data Control
     *         for which the Persistence Object is to be created
     * @return PersistenceObject representing the construction MobileDcList
     */
    public PersistenceObject createNewRow(Boolean isTransient, String dataControlName, String mobileDcListName);

    /**
     * Execute and return the result of the query.
     * @param queryName query for which execution is to be performed
     * @param lineValues values that are to be used for the line filters defined in the query
     * @return CollectionOfPersistenceObjects holding the query result
     */
  public CollectionOfPersistenceObjects executeScriptQuery(String queryName, Map<String, String> lineValues);

    /**
     * Get a script query definition defined to the DataControl directly
     * @return ScriptQuery
     */
  public ScriptQuery getScriptQuery(String queryName);

    /**
     * Looks up the specified key in the user preferences and returns the value
     * @param userpreferenceKey the preference for which value is being requested
     * @return value of user preference
     */
  public String getUserPreferenceForKey(String userpreferenceKey);
  
    /**
     * Retrieves a device manager to access device APIs
     * @see oracle.adf.model.datacontrols.device.DeviceManager
     * @return instance of DeviceManager
     */
  public DeviceManager getDeviceInformation();
}
