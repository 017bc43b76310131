package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.EndpointMap;
import com.oracle.determinations.hub.model.MemcachedProperties;

import java.util.Map;
import java.util.concurrent.Future;

/**
 * An interface for access to a memcached database
 */
public interface MemcachedDAO {

    
    /**
     * 
     * Initialize memcache with properties
     * 
     * @param props, properites of this mecache
     */
    void setProperties(MemcachedProperties props);
    
    /**
     * @return True if caching is enabled in DPS. False otherwise.
     */
    boolean isEnabled();
    
    /**
     * Returns a string listing the memcache's current server nodes
     * 
     * @return The server list
     */
    String getServerList();
    
    /**
     * Returns the key prefix used to avoid collisions in case multiple clients access the same memcached server list
     * 
     * @return the key prefix
     */
    String getKeyPrefix();
    
    /**
     * Add a message to the memcache indicating that a rulebase has been added
     * 
     * @return A Future containing the success or failure of this operation
     */
    public Future<Boolean> sendRulebaseAddedMessageAsync();

    /**
     * Add a message to the memcache indicating that a rulebase has been updated
     * 
     * @return A Future containing the success or failure of this operation
     */
    public Future<Boolean> sendRulebaseUpdatedMessageAsync();

    /**
     * Add a message to the memcache indicating that a rulebase has been removed
     * 
     * @return A Future containing the success or failure of this operation
     */
    public Future<Boolean> sendRulebaseRemovedMessageAsync();

    /**
     * Add a message to the memcache indicating that there has been a rulebase compatability change
     * 
     * @return A Future containing the success or failure of this operation
     */
    public Future<Boolean> sendRulebaseCompatibilityMessageAsync();

    /**
     * Add a message to the memcache indicating that the runtime client property has changed
     * 
     * @return A Future containing the success or failure of this operation
     */
    public Future<Boolean> sendRuntimePropertyChangeMessageAsync();

    /**
     * Add a message to the memcache indicating that the runtime users have changed
     * 
     * @return A Future containing the success or failure of this operation
     */
    public Future<Boolean> sendRuntimeUserChangeMessageAsync();

    /**
     * Add a message to the memcache indicating that the data service meta has changed
     * 
     * @return A Future containing the success or failure of this operation
     */
    public Future<Boolean> sendDataServiceMetaChangeMessageAsync();

    /**
     * Add a message to the memcache indicating that the SSL certificate meta data has changed
     *
     * @return A Future containing the success or failure of this operation
     */
    public Future<Boolean> sendSSLCertificateMetaChangeMessageAsync();


    /**
     * Add a message to the memcache indicating that the Identity Management data has changed
     *
     * @return A Future containing the success or failure of this operation
     */
    public Future<Boolean> sendIdentityManagementChangeMessageAsync();


    /**
     * Puts the interview deployment versions into memcached
     * This method is for internal use only.  Use memcachedSetInterviewDeploymentVersions when setting deployment versions
     * @param interviewVersions A map of interview QualifiedNames to their activated version numbers
     * @return A Future containing the success or failure of this operation
     */
    Future<Boolean> setInterviewDeploymentVersions(Map<String, Integer> interviewVersions);
    
    /**
     * Returns a list of the interview deployment versions
     * @return A map from the name of active interview rulebases to versions
     */
    Map<String, Integer> getInterviewDeploymentVersions();
    
    /**
     * Puts the web service deployment versions into memcached
     * This method is for internal use only.  Use memcachedSetWebServiceDeploymentVersions when setting deployment versions
     * @param webServiceVersions A map of web service rulebase QualifiedNames to their activated version numbers
     * @return A Future containing the success or failure of this operation
     */
    Future<Boolean> setWebServiceDeploymentVersions(Map<String, Integer> webServiceVersions);
    
    /**
     * @return A map from the name of active WS rulebases to versions
     */
    Map<String, Integer> getWebServiceDeploymentVersions();
    
    /**
     * Puts the compatibility deployments into memcached.
     * This method is for internal use only.  Use memcachedSetCompatibilityDeployments when setting deployment versions
     * @param compatibilityMappings A map from endpoint to deployment for those endpoints 
     * which currently have no rulebases corresponding, and so must be filled in by the scripted deployment
     * @return A Future containing the success or failure of this operation
     */
    Future<Boolean> setCompatibilityDeployments(EndpointMap compatibilityMappings);
    
    /**
     * @return A map from endpointID's to corresponding deployment full names for 
     * all endpoints with no corresponding rulebase
     */
    EndpointMap getCompatibilityDeployments();

    /**
     * Clear pending messages in the memcached. Should only be used by new clients
     * 
     */
    void clearAll() throws HubStorageException;

    /**
     * Sends pending messages to the memcached. Should only be used by the Maintenance thread
     * 
     */
    boolean sendAll() throws HubStorageException;
    
    /**
     * Gets all messages stored in memcached
     *
     * @return A map of memcached messages to versions. This will be null if the key has not yet been set
     */
    Map<String, Long> getMessages() throws HubStorageException;

    /**
     * Shutdown the memcache. In most cases, this should not be needed
     * from the client side of the memcached
     */
    void shutdown();

}
