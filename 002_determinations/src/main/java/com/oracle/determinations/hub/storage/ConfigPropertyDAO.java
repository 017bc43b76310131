package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.Property;

import java.util.Map;
import java.util.Set;

/**
 * Encapsulates the storage of DPS properties.
 */
public interface ConfigPropertyDAO {
    /**
     * Updates (or inserts) the DPS properties.
     * 
     * @param newProperties set of properties to update in DPS.
     * @throws HubStorageException thrown by the storage layer if it detects an error.
     */
    public void updateProperties(Set<Property> newProperties) throws HubStorageException;

    /**
     * Retrieve the requested properties and their values from the database.
     *
     * @param propertyNames set of properties to retrieve.
     * @return map of properties.
     * @throws HubStorageException thrown by the storage layer if it detects an error.
     */
    public Map<String, Property> getPropertySet(String[] propertyNames) throws HubStorageException;
    
    /**
     * Retrieve the requested properties and their values from the database.
     *
     * @param propertyNames set of properties to retrieve.
     * @param includeHidden whether to include hidden properties.
     * @return map of properties.
     * @throws HubStorageException thrown by the storage layer if it detects an error.
     */
    public Map<String, Property> getPropertySet(String[] propertyNames, boolean includeHidden) throws HubStorageException;

    /**
     * Retrieve the requested property and its value from the database.
     *
     * @param propertyName property to retrieve.
     * @param includeHidden whether to include hidden properties.
     * @return the property.
     * @throws HubStorageException thrown by the storage layer if it detects an error.
     */
    public Property getProperty(String propertyName, boolean includeHidden) throws HubStorageException;

    /**
     * Insert a new property with a string value.
     * 
     * @param name property name.
     * @param value string value.
     * @param hiddenFlag whether or not property should be hidden from customer.
     * @throws HubStorageException thrown by the storage layer if it detects an error.
     */
    public void insertStringProperty(String name, String value, boolean hiddenFlag) throws HubStorageException;

    /**
     * Insert a new property with an int value.
     * 
     * @param name property name.
     * @param value int value.
     * @param hiddenFlag whether or not property should be hidden from customer.
     * @throws HubStorageException thrown by the storage layer if it detects an error.
     */
    public void insertIntProperty(String name, Integer value, boolean hiddenFlag) throws HubStorageException;

    /**
     * Remove properties from the database.
     *
     * @param propertyNames set of properties to remove.
     * @throws HubStorageException thrown by the storage layer if it detects an error.
     */
    public void clearProperties(String... propertyNames) throws HubStorageException;

    /**
     * Retrieve properties which are not hidden from the customer.
     *
     * @return map of properties.
     * @throws HubStorageException thrown by the storage layer if an error occurred.
     */
    public Map<String, Property> getPublicProperties() throws HubStorageException;

    /**
     * Retrieve schema of the storage backend.
     *
     * @return String representation of the schema version.
     * @throws HubStorageException thrown by the storage layer if it detects an error.
     */
    public String getHubSchemaVersion() throws HubStorageException;

    /**
     * Retrieve data needed for assessing project compatability
     * 
     * @return A map containing all the data necessary to check project/hub compatibility
     * @throws HubStorageException When the database is unreachable or gives any errors
     */
    public Map<String, Property> getProjectCompatibilyProperties() throws HubStorageException;

    /**
     * Retrieve hub feature set
     * @return A HubFeatureSet instance
     * @throws HubStorageException When the database is unreachable or gives any errors
     */
    public HubFeatureSet getHubFeatureSet() throws HubStorageException;

}
