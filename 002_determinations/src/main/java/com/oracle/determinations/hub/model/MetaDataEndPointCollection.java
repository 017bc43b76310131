package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.util.xml.XMLObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * MetaDataEndPointCollection is a singleton that caches exposed services by 
 * name for quick retrieval.  It also tracks whether the list of services has
 * changed and refreshes the mapping where necessary to reflect latest list.
 */
public final class MetaDataEndPointCollection {
	private static final Logger log = Logger.getLogger( MetaDataEndPointCollection.class );

	public static final MetaDataEndPointCollection INSTANCE = new MetaDataEndPointCollection();

	private List<DataService> dataServices = new ArrayList<DataService>();
	private HashMap<String,DataService> dataServiceMap = new HashMap<String,DataService>();
	private long lastModified = -1;
	private PermissionService permissionsService = ServiceLocator.getInstance().getPermissionService();
	private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	/**
	 * Singleton constructor
	 */
	private MetaDataEndPointCollection() {
	}

	/**
	 * Get the endPoint metadata for the requested data source.
	 * @param pc
	 * @param name
	 * @return
	 * @throws DataServiceAccessException
	 * @throws HubPermissionException
	 * @throws HubRuntimeException
	 */
	public XMLObject getXMLEndPoint( final PermissionContext pc, final String name, final String language, final String apiVersion )
		throws DataServiceAccessException, HubPermissionException, HubRuntimeException {
		// Brings the cached map up to date before the lookup, so a service saved since the last
		// call is found by name.
		refresh();
		// The read lock is held only for the map lookup; refresh swaps in a whole new map under
		// the write lock rather than changing the old one.
		readWriteLock.readLock().lock();
		DataService service = dataServiceMap.get( name );
		readWriteLock.readLock().unlock();

		// An unknown name gives null rather than an exception, and it does so before any
		// permission check runs.
		if (service == null) {
			return null;
		}
		/*
		 * Test permissions
		 */
		permissionsService.assertPermissionForTarget( pc, SecuredOperation.VIEW_DATASERVICE_FOR_AUTHORING, service );

		return MetaDataEndPointRegistry.getInstance().getEndPointXML( service, language, apiVersion );
	}

	/**
	 * Get an array of endPoints suitable for authoring
	 * @param pc
	 * @return
	 */
	public List<XMLObject> getXMLEndPoints( final PermissionContext pc, final String language ) throws DataServiceAccessException, HubPermissionException, HubRuntimeException {
	    refresh();
	    readWriteLock.readLock().lock();
        // Copies the list under the read lock, so the slow per-service metadata calls below run
        // without holding the lock.
        ArrayList<DataService> serviceClone = new ArrayList<DataService>( this.dataServices );
        readWriteLock.readLock().unlock();
        MetaDataEndPointRegistry registry = MetaDataEndPointRegistry.getInstance();
		ArrayList<XMLObject> endPoints = new ArrayList<XMLObject>(serviceClone.size());
		for (DataService service : serviceClone ) {
		    // A failure for one service is logged and skipped, so one broken service does not
		    // empty the whole list. A HubPermissionException still propagates.
		    try {
    			// Services the caller may not list are left out without raising an error. This
    			// differs from the single-service methods, which assert permission.
    			if(this.permissionsService.hasPermissionForTarget( pc, SecuredOperation.LIST_DATASERVICES_FOR_AUTHORING, service )){
    				// no apiVersion when getting the whole list, so pass in null
    				XMLObject endPoint = registry.getEndPointXML( service, language, null );
    				// A factory may return null for a service; such services are left out of the
    				// list.
    				if (endPoint != null) {
    					endPoints.add(endPoint);
    				}
    			}
		    }
		    catch ( HubRuntimeException e ) {
		        log.error( e );
		    }
		    catch ( DataServiceAccessException e ) {
		        log.error( e );
            }
		}
		return endPoints;
	}
	
	/**
	 * This returns the raw metadata response from the data service and does not transform the response in any way.
	 * @param pc
	 * @param name
	 * @return
	 * @throws DataServiceAccessException
	 * @throws HubPermissionException
	 * @throws HubRuntimeException
	 */
	public String getMetadataResponse( final PermissionContext pc, final String name, final String language )
	    throws DataServiceAccessException, HubPermissionException, HubRuntimeException {
	    refresh();
   	    // Same lookup pattern as getXMLEndPoint: the lock covers only the map read, and an unknown
   	    // name returns null.
   	    readWriteLock.readLock().lock();
   	    DataService service = dataServiceMap.get( name );
   	    readWriteLock.readLock().unlock();
        if (service == null) {
            return null;
        }
        /*
         * Test permissions
         */
        permissionsService.assertPermissionForTarget( pc, SecuredOperation.VIEW_DATASERVICE_FOR_AUTHORING, service );

        return MetaDataEndPointRegistry.getInstance().getMetadataResponse( service, language );
	}

	/**
	 * Test whether list of data services has changed and reload as necessary
	 */
	private void refresh() throws HubPermissionException, HubRuntimeException {
		// The change check uses the internal system context, not the caller's, so every caller
		// sees the same cached set of services.
		DataServiceService ds = ServiceLocator.getInstance().getDataServiceService();

		/*
		 * Test for most recent save to data sources
		 */
		log.debug("Testing last update for data service");
		DataServiceMeta dsMeta = ds.getLastUpdate( PermissionContext.getInternalSystemPermissionContext() );
		// A reload happens when either the last-modified time or the count differs. For example,
		// deleting one service can leave the timestamp unchanged, but the count drops from 5 to 4.
		long lastUpdate = dsMeta.getLastModified().getTime();
		int lastCount = dsMeta.getCount();

		// The two fields are read together under one lock so they describe the same snapshot.
		readWriteLock.readLock().lock();
		long currUpdate = this.lastModified; 
		int currCount = this.dataServices.size();
		readWriteLock.readLock().unlock();
		
		// The first call always reloads, because lastModified starts at -1.
		if( (lastUpdate == currUpdate && lastCount == currCount) ) {
			log.debug("Service mappings are current.");
			// Data services have not been updated -- do nothing
		} else {
			log.debug("Updating to latest data service mappings");
			/*
			 * get sources and register them
			 */
			List<DataService> newServices = ds.getAll( PermissionContext.getInternalSystemPermissionContext(), true );
			// If getAll returns null, the old mappings stay in place and lastModified is not
			// advanced, so the next call tries again.
			if (newServices != null) {
				// Names are keys, so a later service with the same name as an earlier one replaces
				// it in the map but not in the list.
				HashMap<String,DataService> newEndPointMap = new HashMap<String,DataService>( newServices.size() );
				for( DataService service: newServices ) {
					newEndPointMap.put( service.getName(), service );
				}

				// Map, list and timestamp are replaced together so readers never see them out of
				// step. Two threads may both reload at once; the last writer wins.
				readWriteLock.writeLock().lock();
				this.dataServiceMap = newEndPointMap;
				this.dataServices = newServices;
				this.lastModified = lastUpdate;
				readWriteLock.writeLock().unlock();
			}
		}
	}
}
