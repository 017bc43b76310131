package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.util.xml.XMLObject;

/**
 * One implementation per DataServiceType; MetaDataEndPointRegistry picks the one to use by the
 * service's type.
 */
public interface MetaDataEndPointFactory {
	/**
	 * Default maximum metadata request timeout.
	 */
	public static final int DEFAULT_MAX_METADATA_REQ_TIMEOUT = 120;
	/*
	 * Used by {@link MetaDataEndPointFactory#checkService(DataService, int)} to determine what kind of
	 * service checking should be performed.
	 */
	
	public static final int SERVICE_ALIVE_ONLY = 0;
	/**
	 * The check levels are meant to increase from ALIVE_ONLY (0) to ACCESSIBLE_FULL (2).
	 * MetaDataEndPointRegistry.confirmAccessible uses ACCESSIBLE_QUICK.
	 */
	public static final int SERVICE_ACCESSIBLE_QUICK = 1;
	public static final int SERVICE_ACCESSIBLE_FULL = 2;
	
	/**
	 * Return true if this factory is able to build an endpoint of the
	 * specified type.
	 * @param type
	 * @return
	 */
	public boolean builds(DataServiceType type);

	/**
	 * Given a dataService, answer an XMLObject representing a suitable
	 * endPoint interface.
	 * @param dataService
	 * @param language the language locale to fetch the metadata for
	 * @param apiVersion corresponds to the apiVersion of the service that made the request
	 * @return
	 * @throws DataServiceAccessException if error occured parsing dataService for endPoint 	 
	 */
	public XMLObject getEndPointXML( final DataService dataService, String language, String apiVersion ) throws DataServiceAccessException;
	
	/**
	 * This returns the raw metadata response from the data service and does not transform the response in any way.
	 * @param dataService
	 * @param language The language locale to fetch the metadata for
	 * @return metadata xml response
	 * @throws DataServiceAccessException
	 */
	public String getMetadataResponse( DataService dataService, String language ) throws DataServiceAccessException;
	
	/**
	 * Verify if the service is reachable and has the expected metadata.
	 * @param service
	 * @param arg int to indicate how full of check to perform SERVICE_ALIVE_ONLY | SERVICE_ACCESSIBLE_QUICK | SERVICE_ACCESSIBLE_FULL 
	 * @return
	 * @throws DataServiceAccessException
	 */
	public boolean checkService( DataService service, int arg ) throws HubRuntimeException, DataServiceAccessException;
}
