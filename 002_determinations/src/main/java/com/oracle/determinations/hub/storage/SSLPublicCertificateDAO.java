package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DataServiceMeta;
import com.oracle.determinations.hub.model.SSLCertificateMetadata;

import java.util.Map;

/**
 * Stores SSL public certificate chains with metadata that can be looked up by id, SHA-256 or
 * alias. addCertificate identifies an existing certificate only by the SHA-256 in the metadata, so
 * the same chain stored under a new alias overrides rather than duplicates. Its int result is
 * taken as the id other methods use, though the doc does not name it. updateCertificate instead
 * finds the row by the id held in the metadata, so that id must be set before the call.
 * getAllCertificates keys its result by alias, while getAllCertificateMetadata keys by id; the two
 * maps cannot be joined directly on their keys. lastUpdate reports when the table changed, letting
 * callers decide whether cached certificates need reloading.
 */
public interface SSLPublicCertificateDAO {

    /**
     * Adds or overrides an existing SSL certificate identified by the sha256 (only from the meta data)
     * @param publicCertificate The full SSL Public certificate chain to add
     * @param sslPublicCertificateMetadata The SSL Public certificate metadata to identify the certificate
     */
    public int addCertificate(String publicCertificate, SSLCertificateMetadata sslPublicCertificateMetadata )
	    throws HubStorageException;

    /**
     * Updates an SSL certificate identified by its Id
     * @param publicCertificate The full SSL Public certificate chain to add
     * @param metaData The SSL Public certificate metadata to identify the certificate
     */
    public void updateCertificate(String publicCertificate, SSLCertificateMetadata metaData) throws HubStorageException;

    /**
     * Returns the SSL Public Certificate identified by the Id
     * @param id The Id of the SSL Certificate to retrieve 
     * @return The corresponding SSL public certificate
     * @throws HubStorageException
     */
    public String getCertificateById(int id) throws HubStorageException;

    /**
     * Returns the SSL Certificate metadata identified by the Id
     * @param id The Id of the SSL Certificate metadata
     * @return The SSl Public Certificate metadata
     * @throws HubStorageException
     */
    public SSLCertificateMetadata getCertificateMetadataById(int id) throws HubStorageException;
    
    /**
     * Returns the SSL Certificate metadata identified by the SHA-256 of the certificate
     * @param sha256 The SHA-256 of the SSL Certificate
     * @return The SSl Public Certificate metadata
     * @throws HubStorageException
     */
    public SSLCertificateMetadata getCertificateMetadataBySHA256(String sha256) throws HubStorageException;

    /**
     * Returns the SSL Certificate metadata identified by the Alias of the certificate
     * @param alias The Alias of the SSL Certificate
     * @return The SSl Public Certificate metadata
     * @throws HubStorageException
     */
    public SSLCertificateMetadata getCertificateMetadataByAlias(String alias) throws HubStorageException;

    /**
     * Get all certificates in the db.
     * 
     * @return Map of Public certificates with the key being the certificate alias and the value being the full chain public certificate.
     * @throws HubStorageException
     */
    public Map<String, String> getAllCertificates() throws HubStorageException;

    /**
     * Get all certificates in the db.
     * 
     * @return Map of Public certificates metadata with the key being the certificate Id and the value being the metadata of the certificate.
     * @throws HubStorageException
     */
    public Map<Integer, SSLCertificateMetadata> getAllCertificateMetadata() throws HubStorageException;

    /**
     * Deletes the SSL public Certificate identified by the Id.
     * 
     * @param id
     * @throws HubStorageException
     */
    public void deleteCertificate(int id) throws HubStorageException;

    /**
     * Get the time that the public certificate table was last updated.
     * @return the datetime of last update.
     * @throws HubStorageException
     */
    public DataServiceMeta lastUpdate() throws HubStorageException;

}
