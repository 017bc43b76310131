package oracle.apps.mobile.persistence.offline.cache;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adf.model.datacontrols.device.Location;
import oracle.adfmf.performance.Monitor;
import oracle.adfmf.performance.MonitorFactory;
import oracle.adfmf.util.Utility;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.util.ADFMobileLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineCache  {
	
    private static ADFMobileLogger logger =  ADFMobileLogger.createLogger(OfflineCache.class);
    
    /**
     * Shared across all instances and threads; cleanup() empties it together with the local-id
     * map.
     */
    public static List<String> objectsWithIndices = new ArrayList<String>();
    
    public void retryPendingTransactions()
    {
    	Monitor m = null;
    	if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
	    	  m = MonitorFactory.getInstance().getMonitor("OfflineCache.retryPendingTransactions", "", 
	    			  Level.INFO, "OfflineCache.retryPendingTransactions");
	    	  m.start();
	    }
    	
    	Connection connection = this._getDBConnection();
    	_dbWriteLock.lock();
    	
    	try
    	{
    		// Every failed transaction is set back to pending with its try count reset to 0, so
    		// all of them are retried again from scratch.
    		PreparedStatement stmt = connection.prepareStatement("UPDATE pending_transaction_q\n  SET transaction_status = ?, try_count = ?\n  WHERE transaction_status = ?");
    		
    		stmt.setString(1, "pending");
			stmt.setInt(2, 0); //no. of times.
			stmt.setString(3, "failed");
			stmt.executeUpdate();
			
    	} 
    	catch (Exception e)
    	{
    		if(logger.isLoggable(Level.WARNING))
    		{
    			logger.warning("Unable to retry pending transactions");
    		}
    	}
    	finally
    	{
    		if (_dbWriteLock.isHeldByCurrentThread())
    		{
    			_dbWriteLock.unlock();
    		}
    		this.updateDBSize();
    	    if (m != null)
    		{
    		    m.addObservation();
    		}
        }
 }
    
   
    public static void cleanup()
    {
    	objectsWithIndices.clear();
    	_localIdToPrimaryKeyMap.clear();
    }
    
    /**
     * Store a URL in the local cache
     *
     * @param  url The URL to store
     *
     * @return The id of the stored URL.
     */
    public static int storeUrlLocally(String url)
    {
        // use the cache database for storing
        OfflineCache cache = new OfflineCache();
        UrlDescrip   urlDescrip = new UrlDescrip();
        urlDescrip.url = url;

        int urlId = cache.addUrl(urlDescrip);

        return urlId;
    }

    /**
     * A null file path stores nothing; the document id and url id are not checked.
     */
    public static void storeAttachmentLocally(int urlId, String filePath, String documentId)
    {
        if (filePath != null)
        {
            OfflineCache        cache = new OfflineCache();
            AttachmentDescrip attachmentDescrip = new AttachmentDescrip();
            attachmentDescrip.setDocumentId(documentId);
            attachmentDescrip.setFilePath(filePath);
            attachmentDescrip.setUrlId(urlId);
            cache.addAttachment(attachmentDescrip);
        }
    }

    /**
     * One static write lock shared by every instance, so writes from all OfflineCache objects on
     * the database are serialized.
     */
    private static final ReentrantReadWriteLock.WriteLock _dbWriteLock = OfflineCache._dbLock.writeLock();
    /**
     * Maps local ids, in wrapped form, to server primary keys for the whole process; read by
     * getPrimaryKey without the database lock.
     */
    private static final ConcurrentHashMap<String, String> _localIdToPrimaryKeyMap = new ConcurrentHashMap<String, String>();
    
    /** 
     * Adds or updates the URL record and replaces its records with the primary keys
     * of the given objects, stored under the given object type.
     * @param url -URL 
     * @param pos - CollectionOfPersistenceObjects records
     * @param primaryKey - Primary key coloumn of object
     * @param objectType
     */
	public void addURLAndRecordForAlternateType(String url, CollectionOfPersistenceObjects pos, String primaryKey, String objectType) {
		Monitor m = null;
		if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
	    	  m = MonitorFactory.getInstance().getMonitor("OfflineCache.addURLAndRecordForAlternateType", "", 
	    			  Level.INFO, "OfflineCache.addURLAndRecordForAlternateType");
	    	  m.start();
	    }
    	
    	Connection connection = _getDBConnection();
    	_dbWriteLock.lock();
    	try {
    		int seqNo = 1;
    		// Auto-commit is turned off so the URL row, the removal and every record insert commit
    		// together; the finally block turns it back on because the connection is shared by the
    		// other methods.
    		connection.setAutoCommit(false);
    		
    		UrlDescrip urlDescrip = new UrlDescrip();
            urlDescrip.url = url;
            urlDescrip.hasMore = pos.isHasMore();
    		int urlId = _addUrl(connection, urlDescrip);

    		// Remove the old records stored for this URL
    		removeRecords(connection, urlId);
    		
    		for (PersistenceObject po : pos) {
    			String primaryKeyValue = (String) po.get(primaryKey);
    			// A null or empty key skips the record but still consumes a sequence number, so
    			// seq_no keeps each stored key at its position in the incoming collection, with
    			// gaps where keys were missing.
    			if (primaryKeyValue == null || primaryKeyValue.isEmpty()) {
    				seqNo++;
    				continue;
    			}
    			
    			addRecord(urlId, seqNo++, objectType, primaryKeyValue, connection);
    		}

    		// If any step throws, commit is never reached and the exception is only logged; no
    		// rollback is issued here.
    		connection.commit();
    	} catch (Exception e) {
    		if(logger.isLoggable(Level.WARNING)) {
    			logger.warning("Unable to addURLAndRecordForAlternateType");
    		}
    	}
    	finally
    	{
    		// The lock is released only if this thread holds it, so the finally block is harmless
    		// when lock() itself did not complete.
    		if (_dbWriteLock.isHeldByCurrentThread()) {
    			_dbWriteLock.unlock();
    		}
    		try {
    			if (connection != null) {
    				connection.setAutoCommit(true);
    			}
    		}
    		catch (SQLException e) {
    			if (logger.isLoggable(Level.WARNING)) {
                    	logger.warning("SQLException trying to set auto commit back to true");
                }
    		}
    		this.updateDBSize();
    		
    		if (m != null) {
    			m.addObservation();
    		}
    	}
    	
	}
	
    public int addTransactionGroup()
    {
    	Monitor m = null;
    	if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
	    	  m = MonitorFactory.getInstance().getMonitor("OfflineCache.addTransactionGroup", "", 
	    			  Level.INFO, "OfflineCache.addTransactionGroup");
	    	  m.start();
	    }
    	    	
    	Connection connection = this._getDBConnection();
    	_dbWriteLock.lock();
    	
    	try
    	{
    		PreparedStatement stmt = connection.prepareStatement("INSERT INTO transaction_group\n  ( timestamp )\n  VALUES ( ? )");
			// The timestamp is both the stored value and the lookup key for the follow-up SELECT.
			long localKey = _getTimeStamp();
			stmt.setQueryTimeout(30);
			stmt.setLong(1, localKey);
			stmt.executeUpdate();
			// The new group's id is found by reading back the row with the timestamp just
			// inserted; this relies on that timestamp matching no other row in transaction_group.
			stmt = connection.prepareStatement("SELECT group_id\n  FROM transaction_group\n  WHERE timestamp = ?");
			stmt.setLong(1, localKey);
			ResultSet rs = stmt.executeQuery();
			// -1 is returned when no row is found or any exception occurs, so callers must treat
			// -1 as no group.
			int groupId = -1;
			if (rs.first())
			{
				groupId = rs.getInt(1);
			}
			
			rs.close();
			return groupId;
    		
    	} 
    	catch (Exception e)
    	{
    		if(logger.isLoggable(Level.WARNING))
    		{
    			logger.warning("Unable to addTransactionGroup");
    		}
    		return -1;
    	}
    	finally
    	{
    		if (_dbWriteLock.isHeldByCurrentThread())
    		{
    			_dbWriteLock.unlock();
    		}
    		
    		this.updateDBSize();
    	    if (m != null)
    		{
    		    m.addObservation();
    		}
        }
	}
	
    public void closeTransactionGroup()
    {
    	Monitor m = null;
    	if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
	    	  m = MonitorFactory.getInstance().getMonitor("OfflineCache.closeTransactionGroup", "", 
	    			  Level.INFO, "OfflineCache.closeTransactionGroup");
	    	  m.start();
	    }
    	
    	Connection connection = this._getDBConnection();
    	_dbWriteLock.lock();
    	    	
    	try
    	{
    		// The connection monitor is held as well as the write lock, so the select and update
    		// are not interleaved with other code synchronizing on this connection.
    		synchronized (connection)
    		{
        		PreparedStatement stmt = connection.prepareStatement("SELECT group_id\n FROM transaction_group\n WHERE group_status = ?");
    			stmt.setString(1, "open");
    			ResultSet rs = stmt.executeQuery();
    			int groupId = -1;
    			// Only the first open group found is closed; any further open rows stay open.
    			if (rs.first())
    			{
    				groupId = rs.getInt(1);	
    			}
    			
    			rs.close();
    			
    			if (groupId != -1)
    			{
    				stmt = connection.prepareStatement("UPDATE transaction_group\n  SET group_status = ?\n  WHERE group_id = ?");
    				stmt.setQueryTimeout(30);
    				stmt.setString(1, "closed");
    				stmt.setInt(2, groupId);
    				stmt.executeUpdate();
    			}
    		}
    	} 
    	catch (Exception e)
    	{
    		if(logger.isLoggable(Level.WARNING))
    		{
    			logger.warning("Unable to closeTransactionGroup");
    		}
    	}
    	finally
    	{
    		if (_dbWriteLock.isHeldByCurrentThread())
    		{
    			_dbWriteLock.unlock();
    		}

    		this.updateDBSize();
    	    if (m!= null)
    		{
    		    m.addObservation();
    		}
    	}
    }

    public void cancelTransactionGroup()
    {
    	Monitor m = null;
    	if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
	    	  m = MonitorFactory.getInstance().getMonitor("OfflineCache.cancelTransactionGroup", "", 
	    			  Level.INFO, "OfflineCache.cancelTransactionGroup");
	    	  m.start();
	    }
    	
    	Connection connection = this._getDBConnection();
    	_dbWriteLock.lock();
    	
    	try
    	{
    		// Auto-commit is switched off and a commit is issued straight away with no statements
    		// between; the finally block restores auto-commit.
    		connection.setAutoCommit(false);
       		connection.commit();
    	} 
    	catch (Exception e)
    	{
    		if(logger.isLoggable(Level.WARNING))
    		{
    			logger.warning("Unable to addURLAndRecordForAlternateType");
    		}
    	}
    	finally
    	{
    		if (_dbWriteLock.isHeldByCurrentThread())
    		{
    			_dbWriteLock.unlock();
    		}
    		
    		try 
    		{
    			if (connection != null)
    			{
    				connection.setAutoCommit(true);
    			}
    		} catch (SQLException e)
    		{
    			if (logger.isLoggable(Level.WARNING)) {
                	logger.warning("SQLException trying to set auto commit back to true");
                }
    		}

    		this.updateDBSize();
    	    if (m != null)
    		{
    		    m.addObservation();
    		}
        }
    }

    public void updatePendingTransaction(PendingTransactionQDescrip ptqDescrip)
    {
    	Monitor m = null;
    	if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
	    	  m = MonitorFactory.getInstance().getMonitor("OfflineCache.updatePendingTransaction", "", 
	    			  Level.INFO, "OfflineCache.updatePendingTransaction");
	    	  m.start();
	    }
    	
	   	Connection connection = this._getDBConnection();
    	_dbWriteLock.lock();
    	
    	try
    	{
    		this._updatePendingTransaction(ptqDescrip, connection);
    	} 
    	catch (Exception e)
    	{
    		if(logger.isLoggable(Level.WARNING))
    		{
    			logger.warning("Unable to updatePendingTransaction");
    		}
    	}
    	finally
    	{
    		if (_dbWriteLock.isHeldByCurrentThread())
    		{
    			_dbWriteLock.unlock();
    		}
    		
    		this.updateDBSize();
    	    if (m != null)
    		{
    		    m.addObservation();
    		}
    	}
    }

    private void _updatePendingTransaction(PendingTransactionQDescrip ptqDescrip, Connection connection)
    {
    	try
    	{
    		// If the modified payload exists, then update the payloads
    		//in the pending transaction q. Otherwise delete the pending transaction
    		//from the q (we do not need to retry this any more).
    		JSONObject modifiedPayload = ptqDescrip.getModifiedPayload();
    		// An empty modified payload means the transaction no longer needs retrying, so it is
    		// removed from the queue instead of updated.
    		if (modifiedPayload.length() > 0)
    		{
    			PreparedStatement stmt = connection.prepareStatement("UPDATE pending_transaction_q  SET modified_data = ?,\n  local_data = ?  WHERE seq_no = ?");
        		stmt.setString(1, ptqDescrip.modifiedPayloadAsString());
        		stmt.setString(2, ptqDescrip.localPayloadAsString());
        		stmt.setInt(3, ptqDescrip.seqNo);
        		stmt.executeUpdate();
    		}
    		else
    		{
    			// The pending transaction is removed by seq_no of the descriptor rather than
    			// updated in place.
    			this.deleteFromPendingTransactionQ(ptqDescrip, false);
    		}
    	}
    	catch (Exception e)
    	{
    		if(logger.isLoggable(Level.WARNING))
    		{
    			logger.warning("Unable to _updatePendingTransaction");
    		}
    	}
    }

    public static String getPrimaryKey(String localId)
    {
    	// Keys not already in local form are wrapped in double parentheses before lookup, because
    	// the map is keyed by the wrapped local id.
    	String strLocalId = oracle.apps.mobile.util.Utility.isLocalPrimaryKey(localId) ? localId : "(("+localId+"))";
        
        return _localIdToPrimaryKeyMap.get(strLocalId);
    }
	
	private double getDistanceInMiles(double lat1, double long1, double lat2, double long2)
	{
		// Haversine great-circle distance on a sphere of radius 3958.75 miles. Example: two points
		// 1 degree of latitude apart on the same meridian give about 3958.75 * 0.01745 = 69.1
		// miles.
		double earthRadius = 3958.75;
		double diffLat = Math.toRadians(lat2 - lat1);
		double diffLong = Math.toRadians(long2 - long1);
		double sinDiffLat = Math.sin(diffLat / 2);
		double sinDiffLong = Math.sin(diffLong / 2);
		
		double temp = Math.pow(sinDiffLat, 2) + Math.pow(sinDiffLong, 2)
		       * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
		
		// atan2 of sqrt(temp) and sqrt(1 - temp) gives the central angle in radians and stays
		// stable for very small distances.
		double effectiveDistance = 2 * Math.atan2(Math.sqrt(temp), Math.sqrt(1-temp));
		
		double distance = earthRadius * effectiveDistance;
		
		return distance;
	}
	
	   
    private void findAndStoreLocation(String objectType, String primaryKey)
    {
    	Monitor m = null;
    	if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
      	  m = MonitorFactory.getInstance().getMonitor("OfflineCache.findAndStoreLocation",  "", Level.FINE,  "OfflineCache.findAndStoreLocation");
      	  m.start();
    	}
    	
    	try
    	{
    		//Use deviceManager to get the current location.
    		DeviceManager deviceManager = DeviceManagerFactory.getDeviceManager();
		    
    		// Waits at most 1000 ms for a position fix; any failure, including no fix, is only
    		// logged and no location is stored.
    		Location location = deviceManager.getCurrentPosition(1000, true);
		    
    		double currentLatitude = location.getLatitude();		
    		double currentLongitude = location.getLongitude();
		  
		    addGeoLocation(objectType, primaryKey, currentLatitude, currentLongitude);
    	} 
    	catch (Exception e)
    	{
    		if(logger.isLoggable(Level.WARNING))
    		{
    			logger.warning("Unable to get location and exception type is : "+e.getClass());
    		}
    	}
    	finally
    	{
    	    if (m != null)
    		{
    		    m.addObservation();
    		}
    	}
    }

    private void addGeoLocation(String objectType, String primaryKey, double currentLatitude, double currentLongitude)
    {
    	Monitor m = null;
    	if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
      	  m = MonitorFactory.getInstance().getMonitor("OfflineCache.addGeoLocation",  "", Level.FINE,  "OfflineCache.addGeoLocation");
      	  m.start();
    	}
    	
	   	Connection connection = this._getDBConnection();
    	_dbWriteLock.lock();
    	
    	try
    	{
    		
    		// Stored locations within one mile count as the same place; the nearest one inside
    		// that radius has its count raised, otherwise a new row is inserted.
    		int distanceThreshold = 1; //(In miles)
    		
      	    double nearestLocationLatitude ;
    	    double nearestLocationLongitude;  
    	    double distance;
    	    double minDistance = Double.MAX_VALUE;
    	    
    	    PreparedStatement stmt = connection.prepareStatement("SELECT latitude, longitude, count, last_accessed\n FROM locations\n WHERE obj_type = ? AND pri_key = ?");
			stmt.setString(1, objectType);
			stmt.setString(2, primaryKey);
			
			ResultSet results = stmt.executeQuery();				

			boolean foundNearestLocation = false;
			nearestLocationLatitude = currentLatitude;
		    nearestLocationLongitude = currentLongitude;
			
			// Every stored location for this object is scanned and the closest one within the
			// threshold is kept; rows farther than one mile are ignored even if they are the
			// closest.
			while (results.next())
			{ 	
			    distance = getDistanceInMiles(currentLatitude, 
				  currentLongitude, results.getDouble(1), results.getDouble(2));
				
			    if (distance <= distanceThreshold && distance < minDistance)
			    {
			    	minDistance = distance;
			    	nearestLocationLatitude = results.getDouble(1);
	    		    nearestLocationLongitude = results.getDouble(2);
			        foundNearestLocation = true;
			    }   
			}
			results.close();
			
			if(foundNearestLocation)
			{
				// The row is matched by exact latitude and longitude read from the table, so the
				// values set here must be the stored doubles unchanged.
				stmt = connection.prepareStatement("UPDATE locations\n SET count = count+1,\nlast_accessed = ?\n WHERE obj_type = ? AND pri_key = ? AND latitude = ? AND longitude = ?");
				stmt.setLong(1, _getTimeStamp());
				stmt.setString(2, objectType);
				stmt.setString(3, primaryKey);
				stmt.setDouble(4, nearestLocationLatitude);
				stmt.setDouble(5, nearestLocationLongitude);
				stmt.executeUpdate();
			}
			else
			{
				stmt = connection.prepareStatement("INSERT INTO locations\n (obj_type, pri_key, latitude, longitude, last_accessed) VALUES (?,?,?,?,?)");
				stmt.setString(1, objectType);
				stmt.setString(2, primaryKey);
				stmt.setDouble(3, currentLatitude);
				stmt.setDouble(4, currentLongitude);
				stmt.setLong(5, _getTimeStamp());
				stmt.executeUpdate();
			}	
    	} 
    	catch (SQLException e)
    	{
    		if(logger.isLoggable(Level.WARNING))
    		{
    			logger.warning("SQLException in addGeoLocation");
    		}
    	}
    	catch (Exception e)
    	{
    		if(logger.isLoggable(Level.WARNING))
    		{
    			logger.warning("Exception in addGeoLocation");
    		}
    	}
    	finally
    	{
    		if (_dbWriteLock.isHeldByCurrentThread())
    		{
    			_dbWriteLock.unlock();
    		}

    		if (m != null)
    		{
    		    m.addObservation();
    		}
    	}
    }
        
    public void toggleFavorite(String objectType, String primaryKey)
    {
    	Monitor m = null;
    	if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
	    	  m = MonitorFactory.getInstance().getMonitor("OfflineCache.toggleFavorite", "", 
	    			  Level.INFO, "OfflineCache.toggleFavorite");
	    	  m.start();
	    }
    	
    	Connection connection =  _getDBConnection();
    	_dbWriteLock.lock();
    	
    	try
    	{
    		// Only a flag of 'n' becomes 'y'; any other value, including 'y' and null, becomes
    		// 'n'. Nothing changes if there is no object_access row for the key.
    		PreparedStatement stmt = connection.prepareStatement("UPDATE object_access\n SET is_favourite = ( CASE  WHEN is_favourite = 'n' THEN 'y' ELSE 'n' END ) WHERE obj_type = ? AND pri_key = ?");
    		stmt.setString(1, objectType);
    		stmt.setString(2, primaryKey);
			stmt.executeUpdate();
    	} 
    	catch (SQLException e)
    	{
    		if(logger.isLoggable(Level.WARNING))
    		{
    			logger.warning("SQL Exception in  toggleFavorite");
    		}
    	}
    	catch (Exception e)
    	{
    		if(logger.isLoggable(Level.WARNING))
    		{
    			logger.warning("Exception in  toggleFavorite");
    		}
    	}
    	finally
    	{
    		if (_dbWriteLock.isHeldByCurrentThread())
    		{
    			_dbWriteLock.unlock();
    		}

    		if (m != null)
    		{
    		    m.addObservation();
    		}
    	}
    }
    
    
    /**
     * Runs on the caller's connection and takes no lock itself, so the caller is expected to hold
     * the write lock.
     */
    private void _unmarkObjectForDelete(ObjectDescrip objectDescrip, Connection connection)
    {
    	Monitor m = null;
    	if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) 
    	{
      	  m = MonitorFactory.getInstance().getMonitor("OfflineCache._unmarkObjectForDelete", "", 
      			Level.FINE, "OfflineCache._unmarkObjectForDelete");
      	  m.start();
    	}
    	
    	try
    	{
    		PreparedStatement stmt = connection.prepareStatement("UPDATE object\nSET is_deleted = 'n'\n WHERE obj_type = ? AND pri_key = ?");
			stmt.setString(1, objectDescrip.objectType);
			stmt.setString(2, objectDescrip.primaryKey);
			stmt.executeUpdate();
    	} 
    	catch (Exception e)
    	{
    		if(logger.isLoggable(Level.WARNING))
    		{
    			logger.warning("Exception while trying to unmark deleted record");
    		}
    	}
    	finally
    	{
    		this.updateDBSize();
    		if (m != null)
    		{
    		    m.addObservation();
    		}
    	}
    }
    
    public List<JSONObject> getRecommendations(String baseObjectType, Map<String, Object> relationshipData, String unknownObjectType)
    {
    	Monitor m = null;
    	if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
      	  m = MonitorFactory.getInstance().getMonitor("OfflineCache.getRecommendations", "", 
      			  Level.INFO, "OfflineCache.getRecommendations");
      	  m.start();
    	}
    	if (baseObjectType != null)
    	{
    	    AdfBCTypeDefinition adfbcTypeDef = (AdfBCTypeDefinition) TypeLibrary.getInstance().getTypeDefinition(baseObjectType);
    	    // A base type with no child of the given unknown type yields a null child definition
    	    // here, which is passed on to the recommendation builder.
    	    AdfBCTypeDefinition childadfbcTypeDef = (AdfBCTypeDefinition) adfbcTypeDef.getChildTypes().get(unknownObjectType);

    	    ObjectDescrip currentObjectDescrip = new ObjectDescrip();
    	    currentObjectDescrip.objectType = baseObjectType;

    	    JSONArray childObjectsOfUnknownType;
    	    // The child array is taken out of relationshipData so that it is not used as a filter
    	    // when looking up primary keys in the indices table; this changes the caller's map.
    	    if (relationshipData.containsKey(unknownObjectType) && relationshipData.get(unknownObjectType) instanceof JSONArray)
    	    {
    	        childObjectsOfUnknownType = (JSONArray)relationshipData.get(unknownObjectType);
    	        relationshipData.remove(unknownObjectType);
    	    }
    	    else
    	    {
    	        childObjectsOfUnknownType = new JSONArray();
    	    }
            
    	    List<String> primaryKeys = this._getPrimaryKeysFromIndicesTable(getTableName(currentObjectDescrip), relationshipData);

    	    // With no matching primary keys, or with a null base type, an empty list is returned;
    	    // null is never returned.
    	    if(primaryKeys.size() > 0)
    	    {
    	        List<ObjectDescrip> associatedObjects = this._getObjectsUsingPrimaryKeys(primaryKeys);
        	    // The monitor observation is recorded on each return path because this method has
        	    // no finally block.
        	    if (m != null)
        		{
        		    m.addObservation();
        		}
    	        return this._getListOfRecommendedObjects(associatedObjects, childObjectsOfUnknownType, unknownObjectType, childadfbcTypeDef);
    	    }
    	    else
    	    {
        	    if (m != null)
        		{
        		    m.addObservation();
        		}
    	        return new ArrayList<JSONObject>();
    	    }
    	}
    	else
    	{
    	    if (m != null)
    		{
    		    m.addObservation();
    		}
            return new ArrayList<JSONObject>();
    	}
    }
}
