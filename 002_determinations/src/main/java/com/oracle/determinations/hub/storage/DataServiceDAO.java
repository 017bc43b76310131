package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceMeta;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;

import java.util.List;

/**
 * Represents the storage of DataService records.
 */
public interface DataServiceDAO {

    /**
     * Persists a data service.
     * 
     * @param ds data service to be persisted.
     * @return DB-assigned ID of the new data service.
     * @throws HubStorageException thrown by the storage layer if an error occurred.
     */
    int create(DataService ds) throws HubStorageException;

    /**
     * Retrieves a data service by name.
     * 
     * @param name of the data service to retrieve.
     * @return data service with the name specified, or null if not found.
     * @throws HubStorageException thrown by the storage layer if an error occurred.
     */
    DataService getByName(String name) throws HubStorageException;

    /**
     * Retrieves a data service by type, including only those that are enabled
     * 
     * @param type of the data service to look for
     * @return a DataService if one is found, null otherwise
     * @throws HubStorageException thrown by the storage layer if an error occurred
     */
    DataService getByType(DataServiceType type) throws HubStorageException;

    /**
     * Retrieves a data service by type, optionally including those that are disabled
     * 
     * @param type of the data service to look for
     * @param includeDisabled whether disabled data services should be included
     * @return a DataService if one is found, null otherwise
     * @throws HubStorageException thrown by the storage layer if an error occurred
     */
    DataService getByType(DataServiceType type, boolean includeDisabled)
	    throws HubStorageException;

    /**
     * Retrieves a data service by type, optionally including those that are disabled, as well as the
     * normal and push connections to the database.
     * 
     * @param type of the data service to look for
     * @param includeDisabled whether disabled data services should be included
     * @param waitForConnection which connection to throw a timeout exception against if every connection to the
     *     database is busy.  Null means return null if there's no connection available.
     * @return a DataService if one is found, null otherwise
     * @throws HubStorageException thrown by the storage layer if an error occurred or if there are no
     *     connections available within the timeout specified.
     */
    DataService getByType(DataServiceType type, boolean includeDisabled,
	    ConnectionFactory.WaitForConnection waitForConnection)
	    throws HubStorageException;

    /**
     * Retrieves a data service by ID.
     * 
     * @param id ID of the data service to retrieve.
     * @return data service with the ID specified, or null if not found.
     * @throws HubStorageException thrown by the storage layer if an error occurred.
     */
    DataService getById(Integer id) throws HubStorageException;

    /**
     * Retrieves a list of all data services.
     * 
     * @return a list of all data services in DPS, sorted by name.
     * @throws HubStorageException thrown by the storage layer if an error occurred.
     */
    List<DataService> getAll() throws HubStorageException;

    /**
     * Deletes a data service.
     * 
     * @param id ID of the data service to delete.
     * @throws HubStorageException thrown by the storage layer if an error occurred.
     */
    void deleteService(Integer id) throws HubStorageException;

    /**
     * Get the last update time of the data service table, and determine if we have an index / encoding problem.
     * @return the last update datetime, the Row Count and an indicator that we have a problem.
     * @throws HubStorageException
     */
    DataServiceMeta lastUpdate() throws HubStorageException;

    /**
     * Updates the current data service status.
     * 
     * @param id ID of the data service to be updated.
     * @param status new status of the data service.
     * @throws HubStorageException thrown by the storage layer if an error occurred.
     */
    void updateStatus(Integer id, int status) throws HubStorageException;

    /**
     * Updates the service user for a data service.
     * 
     * @param id ID of the data service to be updated.
     * @param username User name of the new authentication user.
     * @throws HubStorageException thrown by the storage layer if an error occurred.
     */
    void updateServiceUser(Integer id, String username)
	    throws HubStorageException;

    /**
     * Updates the authentication password for a data service.
     * 
     * @param id ID of the data service to be updated.
     * @param password Encoded string of the new password.
     * @throws HubStorageException thrown by the storage layer if an error occurred.
     */
    void updatePassword(Integer id, String password)
	    throws HubStorageException;

    /**
     * Updates the shared secret for a data service.
     * 
     * @param id ID of the data service to be updated.
     * @param secret Encoded string of the new shared secret.
     * @throws HubStorageException thrown by the storage layer if an error occurred.
     */
    void updateSharedSecret(Integer id, String secret)
	    throws HubStorageException;

    /**
     * Updates the rn shared secret for a data service.
     * 
     * @param id ID of the data service to be updated.
     * @param secret Encoded string of the new shared secret.
     * @throws HubStorageException thrown by the storage layer if an error occurred.
     */
    void updateRNSharedSecret(Integer id, String secret)
	    throws HubStorageException;

    /**
     * Updates certain details for a data service.
     * 
     * @param id ID of the data service to be updated.
     * @param name New name of the data service.
     * @param version New version of the data service.
     * @param url New service URL of the data service.
     * @param user New user name of the data service.
     * @param secured Flag to indicate whether the data service is secured.
     * @throws HubStorageException thrown by the storage layer if an error occurred.
     */
    void updateServiceDetails(Integer id, String name,
	    WebDataServiceVersion version, String url, String user,
	    boolean secured) throws HubStorageException;

    /**
     * Alternative method to update all details for a data service.
     * 
     * @param id ID of the data service to be updated.
     * @param type Type of the data service.
     * @param name Name of the data service.
     * @param version Version of the data service.
     * @param url Service URL of the data service.
     * @param description Description of the data service.
     * @param user User name of the data service.
     * @param secured Flag to indicate whether the data service is secured.
     * @param pass Encoded password for the data service.
     * @param authentication Flag to indicate whether the data service is to be used for authentication.
     * @param secret Encoded shared secret for the data service.
     * @param rnSecret Encoded RN shared secret for the data service.
     * @param wsdlURL Document URL of the WSDL description of the data service.
     * @param useWSSecurity WS Security configuration of the data service.
     * @param enabled Flag to indicate whether the data service is enabled.
     * @param status New status of the data service.
     * @param shared Flag to indicate whether the data service is shared.
     * @throws HubStorageException thrown by the storage layer if an error occurred.
     */
    void updateServiceDetails(Integer id, DataServiceType type, String name,
	    WebDataServiceVersion version, String url, String description,
	    String user, boolean secured, String pass, boolean authentication,
	    String secret, String rnSecret, String wsdlURL,
	    WSSecurityUseType useWSSecurity, boolean enabled, String status,
	    boolean shared) throws HubStorageException;

    /**
     * Updates all encoded user data for all data services in DPS.
     * 
     * @param userDecoder decoder for encoded data.
     * @param userEncoder encoder for encoded data.
     * @param oldUserDecoder decoder for previously encoded data.
     * @param force should old password survive if there is already an existing one.  If false, old passwords are
     *     replaced by the previous password, overriding the previous one.
     * @return an int-valued error code. A value of zero indicates that updateUserKey completed successfully. Any other
     *     value means an error occurred.
     * @throws HubStorageException thrown by the storage layer if an error occurred.
     * @throws HubIncorrectKeyEncodingException if something odd happen with the supplied keys
     */
    public int updateUserKey(DecodingEncoder userDecoder,
	    DecodingEncoder userEncoder, DecodingEncoder oldUserDecoder,
	    boolean force) throws HubStorageException,
    HubIncorrectKeyEncodingException;

    /**
     * Test decoders and encoder against existing DS records.
     * 
     * @param userDecoder
     *            decoder for encoded data.
     * @param userEncoder
     *            encoder for encoded data.
     * @param oldUserDecoder
     *            decoder for previously encoded data.
     * @throws HubStorageException thrown by the storage layer if an error occurred.
     * @throws HubIncorrectKeyEncodingException if something odd happen with the supplied keys
     */
    public void testUserKey(DecodingEncoder userDecoder,
	    DecodingEncoder userEncoder, DecodingEncoder oldUserDecoder)
		    throws HubStorageException, HubIncorrectKeyEncodingException;

    /**
     * Sets encoded data (username, password, secret) to null for all data services in DPS.
     * 
     * @throws HubStorageException thrown by the storage layer if an error occurred.
     */
    void clearEncoded() throws HubStorageException;

    /**
     * Indicate that this data service's definition file has been updated recently.
     * @param id ID of the data service in the database.
     * @throws HubStorageException
     */
    void updateDataServiceLastUpdate(Integer id) throws HubStorageException;

}
