package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.rightnow.service.RightNowMetaDataFactory;
import com.oracle.determinations.hub.webservice.MetaDataOnlyMetaDataFactory;
import com.oracle.determinations.hub.webservice.WebServiceMetaDataFactory;
import com.oracle.determinations.util.xml.XMLObject;

import java.util.HashMap;

/**
 * MetaDataEndPointRegistry is a singleton class that provides access to the
 * services that offer sample endpoint metadata for authoring by the workbench.
 */
public final class MetaDataEndPointRegistry {
    /*
     * Singleton instance
     */
    public static final MetaDataEndPointRegistry INSTANCE = new MetaDataEndPointRegistry();

    /**
     * Filled only in the constructor and never changed afterwards, so concurrent get calls only
     * read it.
     */
    private HashMap<DataServiceType,MetaDataEndPointFactory> factories = new HashMap<DataServiceType,MetaDataEndPointFactory>();

    /*
     * Singleton constructor
     */
    private MetaDataEndPointRegistry() {
        // Any type without an entry here makes every lookup below throw HubRuntimeException.
        factories.put(DataServiceType.RIGHT_NOW, new RightNowMetaDataFactory());			
        factories.put(DataServiceType.WEB_SERVICE, new WebServiceMetaDataFactory());
        factories.put(DataServiceType.METADATA_ONLY_SERVICE, new MetaDataOnlyMetaDataFactory());
    }

    /*
     * Getter for singleton instance
     */

    public static final MetaDataEndPointRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Get an endPoint metadata for the requested data service.
     * @param service
     * @param language The language locale to fetch the metadata for
     * @param apiVersion The api version
     * @return
     * @throws DataServiceAccessException
     * @throws HubRuntimeException
     */
    public XMLObject getEndPointXML(final DataService service, String language, String apiVersion )
        throws HubRuntimeException, DataServiceAccessException
    {

        // Throws NullPointerException if service is null, because its type is read before any
        // check.
        MetaDataEndPointFactory factory = this.factories.get(service.getType());

        if (factory == null) {
            throw new HubRuntimeException( "Could not get factory for type " + service.getType() );
        }

        return this.factories.get( service.getType() ).getEndPointXML( service, language, apiVersion );
    }
    
    /**
     * This returns the raw metadata response from the data service and does not transform the response in any way.
     * @param service
     * @param language The language locale to fetch the metadata for
     * @return metadata xml response
     * @throws DataServiceAccessException
     */
    public String getMetadataResponse(final DataService service, String language)
        throws HubRuntimeException, DataServiceAccessException
    {
        MetaDataEndPointFactory factory = this.factories.get(service.getType());
        if (factory == null) {
            throw new HubRuntimeException( "Could not get factory for type " + service.getType() );
        }
        // A RIGHT_NOW service has a factory but is refused here, so the raw metadata response is
        // only given for the other types.
        if (service.isRightNowType()) {
            throw new HubRuntimeException( "Retrieval of metadata response is not applicable for type " + service.getType() );
        }
        
        return this.factories.get( service.getType() ).getMetadataResponse( service, language );
    }
    
	/**
	 * Test if the {@link DataService} is accessible
	 * @param service
	 * @return
	 * @throws HubRuntimeException
	 * @throws DataServiceAccessException
	 */
	public boolean confirmAccessible( final DataService service ) throws HubRuntimeException, DataServiceAccessException {

		MetaDataEndPointFactory factory = this.factories.get( service.getType() );

		if (factory == null) {
			throw new HubRuntimeException( "Could not get factory for type " + service.getType() );
		}
		// Always uses the quick accessibility check level.
		return factory.checkService(service, MetaDataEndPointFactory.SERVICE_ACCESSIBLE_QUICK);
	}
}
