/*
 * Manages stored data service connection records and their link to hub collections, gating each
 * public operation with PermissionService. Reads fetch a record through a DAO and test it with the
 * site encoder from EncoderService. Secrets that only the default encoder can read are re-encoded
 * and saved. If a secret cannot be decoded at all, the read sleeps one second and tries again
 * until a five-minute deadline. Writes check permission, encode any secrets, store the record, set
 * its collection links and, when memcached is enabled, send an asynchronous change message so
 * other holders of the cached data service information clear it.
 */
package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.exception.InvalidCollectionsException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceMeta;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.LocalizableMessage;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.ServiceCommandConfig;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.DeploymentDAO;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Holds no mutable state of its own beyond the six collaborators fixed at construction, so
 * instances can be shared between callers as far as this class is concerned.
 */
public final class DataServiceService {

	private static final Logger log = Logger.getLogger (DataServiceService.class);

	/**
	 * Deadline for each read retry loop: 300,000 ms is five minutes, and with the one-second sleep
	 * in waitForEncryptionUpdate that allows roughly 300 attempts before giving up.
	 */
	private static final int MAX_RETRY_MILLIS = 300_000;

	/**
	 * These public length limits are not referenced anywhere in this class; callers that validate
	 * input read them from here.
	 */
	public static final int MAX_CHARACTERS_SERVICE_PASSWORD = 100;

	public static final int MAX_CHARACTERS_SERVICE_USER = 255;

	public static final int MAX_CHARACTERS_SERVICE_CX_SITE_NAME = 255;

	public static final int MAX_CHARACTERS_SERVICE_NAME = 255;

	public static final int MAX_CHARACTERS_SERVICE_URL = 1024;

	public static final int MAX_CHARACTERS_SHARED_SECRET = 100;

	public static final int MAX_CHARACTERS_BEARER_TOKEN_PARAM = 100;

	/**
	 * Each DAO is used only through the calls shown below; no DAO result is cached on this
	 * instance, so every read goes back to storage.
	 */
	private final DataServiceDAO dataServiceDAO;
	private final HubCollectionDAO hubCollectionDAO;
	private final DeploymentDAO deploymentDAO;
	private final MemcachedDAO memcachedDAO;
	private final EncoderService encoderService;
	private final PermissionService permissionService;

	/**
	 * Every collaborator is checked with requireNonNull, so a missing dependency fails here with a
	 * NullPointerException instead of on first use.
	 */
	public DataServiceService (DataServiceDAO dataServiceDAO, HubCollectionDAO hubCollectionDAO, DeploymentDAO deploymentDAO, MemcachedDAO memcachedDAO, EncoderService encoderService, PermissionService permissionService) {
		this.dataServiceDAO = Objects.requireNonNull (dataServiceDAO);
		this.hubCollectionDAO = Objects.requireNonNull (hubCollectionDAO);
		this.deploymentDAO = Objects.requireNonNull (deploymentDAO);
		this.encoderService = Objects.requireNonNull (encoderService);
		this.permissionService = Objects.requireNonNull (permissionService);
		this.memcachedDAO = Objects.requireNonNull (memcachedDAO);
	}

	public DataService getByName (String serviceName, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		// The general view permission is asserted before any storage access, so an unauthorised
		// caller never triggers a DAO read or a re-encoding write.
		this.permissionService.assertPermission (ctx, SecuredOperation.VIEW_DATASERVICE);
		return this._getByName (serviceName);
	}

	/**
	 * Returns null when no record has this id, and throws HubRuntimeException if its secrets still
	 * fail to decode after the five-minute deadline.
	 */
	public DataService getById (Integer serviceId, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		this.permissionService.assertPermission (ctx, SecuredOperation.VIEW_DATASERVICE);
		final long wait = System.currentTimeMillis () + MAX_RETRY_MILLIS;
		while (System.currentTimeMillis () < wait) {
			final DataService ds = this.dataServiceDAO.getById (serviceId);
			if (ds == null)
				return null;
			else if (this.testEncryption (ds)) {
				// Collection names are attached only after the encryption test passes, so the
				// returned object carries both its collections and the site encoder.
				final List<HubCollection> hubCollections = this.hubCollectionDAO.getCollectionsByDataServiceId (ds.getId (), true);
				ds.setCollectionNames (HubCollection.namesFromHubCollections (hubCollections));
				return ds;
			}
			// Sleeps, then re-reads the record from storage on the next pass rather than retesting
			// the same instance.
			this.waitForEncryptionUpdate ();
		}
		throw new HubRuntimeException ("DataService encryption does not match the expected key");
	}

	public DataService getByType (DataServiceType serviceType, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		this.permissionService.assertPermission (ctx, SecuredOperation.VIEW_DATASERVICE);
		return this._getByType (serviceType);
	}

	public List<DataService> getAll (PermissionContext ctx, boolean forAuthoring) throws HubRuntimeException, HubPermissionException {
		// The operation chosen here is used both for the assertion and for the per-record filter
		// below, so authoring lists are filtered under their own permission.
		final SecuredOperation op = forAuthoring ? SecuredOperation.LIST_DATASERVICES_FOR_AUTHORING : SecuredOperation.LIST_DATASERVICES;
		this.permissionService.assertPermission (ctx, op);
		final long wait = System.currentTimeMillis () + MAX_RETRY_MILLIS;
		while (System.currentTimeMillis () < wait) {
			boolean encryptionTestSucceeded = true;
			List<DataService> dsList = this.dataServiceDAO.getAll ();
			// An empty result returns at once, skipping the filter and the encryption test.
			if (dsList.isEmpty ()) {
				return dsList;
			}
			// Set the collection names
			for (Object obj : dsList) {
				DataService ds = (DataService) obj;
				List<HubCollection> hubCollections = this.hubCollectionDAO.getCollectionsByDataServiceId(ds.getId(), true);
				ds.setCollectionNames(HubCollection.namesFromHubCollections(hubCollections));
			}

			// Only the records left after filtering are encryption-tested, and a single failure
			// causes the whole list to be read, filtered and tested again after the wait.
			dsList = this.permissionService.filterByPermission (ctx, op, dsList);
			for (Object obj : dsList) {
				DataService ds = (DataService) obj;
				if (!this.testEncryption (ds)) {
					encryptionTestSucceeded = false;
					break;
				}
			}
			if (encryptionTestSucceeded) {
				return dsList;
			}
			this.waitForEncryptionUpdate ();
		}
		throw new HubRuntimeException ("DataService encryption does not match the expected key");
	}

	/**
	 * Retrieves the metadata of the last update of data services.
	 */
	public DataServiceMeta getLastUpdate (PermissionContext ctx) throws HubRuntimeException {
		return this.dataServiceDAO.lastUpdate ();
	}

	/**
	 * Returns the id the DAO assigns to the new record.
	 */
	public int addService (DataService ds, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		this.permissionService.assertPermissionForTarget (ctx, SecuredOperation.CREATE_DATASERVICE, ds);
		
		// Make sure the Data Service is created in Collections that the user has permissions to, 
		// and at least one Collection remains set on the Data Service
		SortedSet<String> filteredCollections = this.permissionService.filterHubCollectionsForUser (ctx, SecuredOperation.CREATE_DATASERVICE, ds.getCollectionNames());
		// Example: ds lists collections {A, B} and the user may create only in B, so the service
		// is stored with {B}; if the user may use neither, this exception is thrown and nothing is
		// written.
		if (filteredCollections.isEmpty ()) {
			throw new HubPermissionException(new LocalizableMessage("Cannot create a data service without a collection name."));
		}
		ds.setCollectionNames(filteredCollections);
		
		// The record must exist first because its new id is the key for the collection links set
		// on the next call.
		final int dsId = this.dataServiceDAO.create (ds);

		// Add the data service to the collections being selected
		this.hubCollectionDAO.setCollectionsForDataServiceId(dsId, ds.getCollectionNames());

		// The change message goes out only after both the record and its links are stored, and it
		// is sent asynchronously, so this method does not wait for it.
		if (this.memcachedDAO.isEnabled ()) {
			// send a message on the topic to clear the cached data services information
			this.memcachedDAO.sendDataServiceMetaChangeMessageAsync ();
		}
		return dsId;
	}

	/**
	 * Reloads the record with its collections so the target-level delete check can evaluate them,
	 * after the general delete check has passed.
	 */
	public void deleteService (Integer id, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		this.permissionService.assertPermission (ctx, SecuredOperation.DELETE_DATASERVICE);

		DataService ds = this.dataServiceDAO.getById(id);
		if (ds != null) {
			final List<HubCollection> hubCollections = this.hubCollectionDAO.getCollectionsByDataServiceId(ds.getId(), true);
			ds.setCollectionNames(HubCollection.namesFromHubCollections(hubCollections));
		}
		permissionService.assertPermissionForTarget (ctx, SecuredOperation.DELETE_DATASERVICE, ds);

		final List<Deployment> deployments = this.deploymentDAO.getActivatedDeploymentsForDataServiceId (id);
		// Any activated deployment that still references the service blocks the delete before
		// anything is changed.
		if (!deployments.isEmpty ())
			throw new HubPermissionException (new LocalizableMessage ("Cannot delete the data service. An active deployment is using the data service."));

		// An empty set detaches the service from every collection, and this happens before the
		// record is deleted, so a failure here leaves the record in place.
		this.hubCollectionDAO.setCollectionsForDataServiceId(id, Collections.<String>emptySet());

		this.dataServiceDAO.deleteService (id);

		if (this.memcachedDAO.isEnabled ()) {
			// send a message on the topic to clear the cached data services information
			this.memcachedDAO.sendDataServiceMetaChangeMessageAsync ();
		}
	}

	/**
	 * Uses ds exactly as passed, including its collection names, for the target check; unlike the
	 * id overload it does not reload the record from storage.
	 */
	public void deleteService (DataService ds, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		permissionService.assertPermissionForTarget (ctx, SecuredOperation.DELETE_DATASERVICE, ds);

		final int id = ds.getId();

		final List<Deployment> deployments = this.deploymentDAO.getActivatedDeploymentsForDataServiceId (id);
		if (!deployments.isEmpty ())
			throw new HubPermissionException (new LocalizableMessage ("Cannot delete the data service. An active deployment is using the data service."));

		this.hubCollectionDAO.setCollectionsForDataServiceId(id, Collections.<String>emptySet());

		this.dataServiceDAO.deleteService (id);

		if (this.memcachedDAO.isEnabled ()) {
			// send a message on the topic to clear the cached data services information
			this.memcachedDAO.sendDataServiceMetaChangeMessageAsync ();
		}
	}

	/**
	 * The boolean flags are passed on to the DAO unchanged; when a flag is true but its value is
	 * null, nothing is encoded and null is passed with the flag still set, leaving the DAO to
	 * decide what that means.
	 */
	public void updateDataService (DataService ds, boolean updateSharedSecret, String sharedSecret, boolean updatePassword, String password, Set<String> collections, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		this.permissionService.assertPermissionForTarget (ctx, SecuredOperation.EDIT_DATASERVICE, ds);
		String encodedPassword = null;
		String encodedSharedSecret = null;
		if (updateSharedSecret && sharedSecret != null) {
			try {
				// Encodes with the same site encoder that testEncryption treats as expected, so a
				// value stored here decodes on the next read without re-encoding.
				encodedSharedSecret = this.encoderService.getEncoder ().encodeToString (sharedSecret);
			} catch (Exception e) {
				throw new HubRuntimeException ("error encrypting shared secret", e);
			}
		}
		if (updatePassword && password != null) {
			try {
				encodedPassword = this.encoderService.getEncoder ().encodeToString (password);
			} catch (Exception e) {
				throw new HubRuntimeException ("error encrypting password", e);
			}
		}
		this.dataServiceDAO.updateServiceDetails (ds.getId (), ds.getType (), ds.getName (), ds.getVersion (), ds.getUrl (), ds
			.getServiceUser (), ds.getCxSiteName (), updateSharedSecret, encodedSharedSecret, updatePassword, encodedPassword, ds
			.getSOAPActionPattern (), ds.getBearerTokenParam (), ds.getWssUseType(), ds.isUseWSSTimestamp(), ds.getMetadata(), ds.useTrustStore());

		// Rejects the new collection set if an active deployment would be left with none of its
		// collections; only after it passes are the links replaced.
		this.validateColllectionsForDataService (ds, collections);
		this.hubCollectionDAO.setCollectionsForDataServiceId(ds.getId(), collections);

		if (this.memcachedDAO.isEnabled ()) {
			// send a message on the topic to clear the cached data services information
			this.memcachedDAO.sendDataServiceMetaChangeMessageAsync ();
		}
	}

	/**
	 * Example: deployment D uses {A, B}; a new set {C} leaves D with {} and D is reported, while a
	 * new set {B} leaves {B} and D is accepted. retainAll changes the sets held in the map
	 * returned by the DAO.
	 */
	private void validateColllectionsForDataService (DataService ds, Set<String> collections)
			throws HubServiceException, InvalidCollectionsException {
		try {
			ArrayList<String> deploymentsErr = new ArrayList<String>(0);
			Map<String, Set<String>> activeDeployments = deploymentDAO.getAllActiveDeploymentCollectionsByDataServiceId(ds.getId());
			for (String deployment : activeDeployments.keySet()) {
				Set<String> deployCollections = activeDeployments.get(deployment);
				deployCollections.retainAll(collections);
				if (deployCollections.size() == 0) {
					deploymentsErr.add(deployment);
				}

			}
			if (deploymentsErr.size() > 0) {
				StringBuffer b = new StringBuffer();
				for (String deployment : deploymentsErr) {
					b.append(deployment).append(", ");
				}
				// Drops the trailing ", " left by the loop, turning "D1, D2, " into "D1, D2"; at
				// least one name is present here, so the length is at least two.
				b.delete(b.length() - 2, b.length());
				throw new InvalidCollectionsException(new LocalizableMessage ("Cannot change permission as the following active deployments needs this connection: {0}",
						new Object[] {b.toString()}));
			}
		} catch (HubStorageException e) {
			throw new HubServiceException("Error checking deployments that use this data service", e);
		}
	}

	public void updatePassword (Integer serviceId, String newPassword, PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
		this.permissionService.assertPermission (ctx, SecuredOperation.EDIT_DATASERVICE);
		String encodedPassword = null;
		try {
			// Encoding runs before the record is loaded, so an encoding failure ends the call
			// without any storage access.
			encodedPassword = this.encoderService.getEncoder ().encodeToString (newPassword);
		} catch (Exception e) {
			throw new HubRuntimeException ("error encrypting password", e);
		}
		// Setup the whole object so we have the collections as well for the permission check
		DataService ds = this.dataServiceDAO.getById(serviceId);
		final List<HubCollection> hubCollections = this.hubCollectionDAO.getCollectionsByDataServiceId(ds.getId(), true);
		ds.setCollectionNames(HubCollection.namesFromHubCollections(hubCollections));
		permissionService.assertPermissionForTarget (ctx, SecuredOperation.EDIT_DATASERVICE, ds);
		// Writes only the password column through the DAO, leaving the other stored details
		// untouched.
		this.dataServiceDAO.updatePassword (serviceId, encodedPassword);

		if (this.memcachedDAO.isEnabled ()) {
			// send a message on the topic to clear the cached data services information
			this.memcachedDAO.sendDataServiceMetaChangeMessageAsync ();
		}
	}

	public void updateSharedSecret (Integer serviceId, String newSharedSecret, PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
		this.permissionService.assertPermission (ctx, SecuredOperation.EDIT_DATASERVICE);
		String encodedSharedSecret = null;
		try {
			encodedSharedSecret = this.encoderService.getEncoder ().encodeToString (newSharedSecret);
		} catch (Exception e) {
			// Unlike the password paths, the cause is not attached to this exception, which keeps
			// the secret-encoding stack trace out of the error.
			throw new HubRuntimeException ("error encrypting shared secret. No Deeper stack trace for security reasons");
		}
		// Setup the whole object so we have the collections as well for the permission check
		DataService ds = this.dataServiceDAO.getById(serviceId);
		final List<HubCollection> hubCollections = this.hubCollectionDAO.getCollectionsByDataServiceId(ds.getId(), true);
		ds.setCollectionNames(HubCollection.namesFromHubCollections(hubCollections));
		permissionService.assertPermissionForTarget (ctx, SecuredOperation.EDIT_DATASERVICE, ds);
		this.dataServiceDAO.updateSharedSecret (serviceId, encodedSharedSecret);

		if (this.memcachedDAO.isEnabled ()) {
			// send a message on the topic to clear the cached data services information
			this.memcachedDAO.sendDataServiceMetaChangeMessageAsync ();
		}
	}

	/**
	 * A random UUID string is 36 characters, well inside MAX_CHARACTERS_SHARED_SECRET of 100.
	 */
	public static String generateSharedSecret () {
		return UUID.randomUUID ().toString ();
	}

	/**
	 * Returns the new secret in plain text; updateSharedSecret repeats the permission checks with
	 * the collections loaded, and encodes and stores the value.
	 */
	public String generateSharedSecret (Integer serviceId, PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
		this.permissionService.assertPermission (ctx, SecuredOperation.EDIT_DATASERVICE);
		final String newSharedSecret = generateSharedSecret ();
		this.updateSharedSecret (serviceId, newSharedSecret, ctx);
		if (this.memcachedDAO.isEnabled ()) {
			// send a message on the topic to clear the cached data services information
			this.memcachedDAO.sendDataServiceMetaChangeMessageAsync ();
		}
		return newSharedSecret;
	}

	/**
	 * Same lookup, encryption retry and collection loading as getById, but with no permission
	 * check, for callers that have already been authorised.
	 */
	public DataService _getById (int serviceId) throws HubRuntimeException {
		final long wait = System.currentTimeMillis () + MAX_RETRY_MILLIS;
		while (System.currentTimeMillis () < wait) {
			final DataService ds = this.dataServiceDAO.getById (serviceId);
			if (ds == null)
				return null;
			else if (this.testEncryption (ds)) {
				final List<HubCollection> hubCollections = this.hubCollectionDAO.getCollectionsByDataServiceId (ds.getId (), true);
				ds.setCollectionNames (HubCollection.namesFromHubCollections (hubCollections));
				return ds;
			}
			this.waitForEncryptionUpdate ();
		}
		throw new HubRuntimeException ("DataService encryption does not match the expected key");
	}

	public DataService _getByName (String serviceName) throws HubRuntimeException {
		final long wait = System.currentTimeMillis () + MAX_RETRY_MILLIS;
		while (System.currentTimeMillis () < wait) {
			final DataService ds = this.dataServiceDAO.getByName (serviceName);
			if (ds == null)
				return null;
			else if (this.testEncryption (ds)) {
				final List<HubCollection> hubCollections = this.hubCollectionDAO.getCollectionsByDataServiceId (ds.getId (), true);
				ds.setCollectionNames (HubCollection.namesFromHubCollections (hubCollections));
				return ds;
			}
			this.waitForEncryptionUpdate ();
		}
		throw new HubRuntimeException ("DataService encryption does not match the expected key");
	}

	public DataService _getByType (DataServiceType serviceType, ServiceCommandConfig config) throws HubRuntimeException {
		// A null config gives a null connection wait, which is passed straight to the DAO; the
		// five-minute deadline below covers only encryption retries.
		ConnectionFactory.WaitForConnection connectionWait = config != null ? config.getWaitForConnection() : null;
		final long encodingWait = System.currentTimeMillis () + MAX_RETRY_MILLIS;
		while (System.currentTimeMillis () < encodingWait) {
			final DataService ds = this.dataServiceDAO.getByType (serviceType, false, connectionWait);
			if (ds == null)
				return null;
			else if (this.testEncryption (ds)) {
				final List<HubCollection> hubCollections = this.hubCollectionDAO.getCollectionsByDataServiceId (ds.getId (), true);
				ds.setCollectionNames (HubCollection.namesFromHubCollections (hubCollections));
				return ds;
			}
			this.waitForEncryptionUpdate ();
		}
		throw new HubRuntimeException ("DataService encryption does not match the expected key");
	}

	/**
	 * Delegates with a null config, so the DAO receives a null connection wait.
	 */
	public DataService _getByType (DataServiceType serviceType) throws HubRuntimeException {
		return _getByType(serviceType, null);
	}

	/**
	 * Checks the password, the shared secret and the RN shared secret, each only when present.
	 * Each is first decoded with the site encoder; if that fails, it is decoded with the default
	 * encoder, re-encoded with the site encoder, saved and updated on ds. Returns false as soon as
	 * one present value cannot be decoded by either encoder, and true when every present value
	 * decodes.
	 */
	private boolean testEncryption (DataService ds) throws HubRuntimeException {
		if (ds == null) {
			// A null record counts as passing, although the callers shown return before calling
			// with null.
			return true;
		}
		DecodingEncoder defaultEncoder = null;
		try {
			// The default encoder is fetched on every call, even when no fallback is needed, and
			// failing to obtain it is fatal rather than a retryable false.
			defaultEncoder = EncoderFactory.getDefaultDecodingEncoder ();
		} catch (HubEncodingException e) {
			throw new HubRuntimeException ("Error getting default decoding encoder", e);
		}
		final DecodingEncoder expectedEncoder = this.encoderService.getEncoder ();
		if (ds.hasServicePassword ()) {
			try {
				expectedEncoder.decode (ds.getEncodedServicePassword ());
			} catch (HubEncodingException | HubIncorrectKeyEncodingException e) {
				log.info ("Expected encoder failed");
				try {
					final String servicePass = defaultEncoder.decode (ds.getEncodedServicePassword ());
					log.info ("default encoder has been used, updating to the site encoder");
					final String encodedPassword = expectedEncoder.encodeToString (servicePass);
					// Saving the re-encoded value means later reads decode it with the site
					// encoder directly, and updating the instance keeps the returned object
					// consistent with storage.
					this.dataServiceDAO.updatePassword (ds.getId (), encodedPassword);
					ds.setEncodedPassword (encodedPassword); // put the re-encoded password into the DataService object instance
				} catch (HubEncodingException | HubIncorrectKeyEncodingException e2) {
					log.info ("tried both encoding keys and failed to decode password", e2);
					return false;
				}
			}
		}
		if (ds.hasSharedSecret ()) {
			try {
				expectedEncoder.decode (ds.getEncodedSharedSecret ());
			} catch (HubIncorrectKeyEncodingException e) {
				log.info ("Expected encoder failed to decode shared secret");
				try {
					final String sharedSecret = defaultEncoder.decode (ds.getEncodedSharedSecret ());
					log.info ("default encoder has been used, updating to the site encoder");
					final String encodedSharedSecret = expectedEncoder.encodeToString (sharedSecret);
					this.dataServiceDAO.updateSharedSecret (ds.getId (), encodedSharedSecret);
					ds.setEncodedSharedSecret (encodedSharedSecret); // put the re-encoded shared secret into the DataService object instance
				} catch (HubEncodingException | HubIncorrectKeyEncodingException e2) {
					log.info ("tried both encoding keys and failed to decode shared secret", e2);
					return false;
				}
			} catch (HubEncodingException e) {
				log.info ("tried both encoding keys and failed to decode  shared secret", e);
				return false;
			}
		}
		// Follows the same steps as the shared secret, writing through updateRNSharedSecret
		// instead.
		if (ds.hasRNSharedSecret ()) {
			try {
				expectedEncoder.decode (ds.getEncodedRNSharedSecret ());
			} catch (HubIncorrectKeyEncodingException e) {
				log.info ("Expected encoder failed to decode RN Shared Secret");
				try {
					final String rnSharedSecret = defaultEncoder.decode (ds.getEncodedRNSharedSecret ());
					log.info ("default encoder has been used, updating to the site encoder");
					final String encodedRNSharedSecret = expectedEncoder.encodeToString (rnSharedSecret);
					this.dataServiceDAO.updateRNSharedSecret (ds.getId (), encodedRNSharedSecret);
					ds.setEncodedRNSharedSecret (encodedRNSharedSecret); // put the re-encoded RN shared secret into the DataService object instance
				} catch (HubEncodingException | HubIncorrectKeyEncodingException e2) {
					log.info ("tried both encoding keys and failed to decode password", e2);
					return false;
				}
			} catch (HubEncodingException e) {
				log.info ("tried both encoding keys and failed to decode password", e);
				return false;
			}
		}
		// Reached only when every present secret decodes with the site encoder, possibly after
		// re-encoding, so callers receive a record tied to that encoder.
		ds.setEncoder (expectedEncoder);
		return true;
	}

	/**
	 * Pauses one second between retry attempts; an interrupt is only logged, and the caller's loop
	 * continues until its deadline.
	 */
	private void waitForEncryptionUpdate () {
		log.warn ("Data Service encryption does not match, should be in the process of being updated. Waiting...");
		try {
			Thread.sleep (1000);
		} catch (InterruptedException e) {
			log.error ("Error while waiting for data service encryption to update", e);
		}
	}

}
