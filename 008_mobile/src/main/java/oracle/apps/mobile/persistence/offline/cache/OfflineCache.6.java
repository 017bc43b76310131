package oracle.apps.mobile.persistence.offline.cache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adf.model.datacontrols.device.Location;
import oracle.adfmf.performance.Monitor;
import oracle.adfmf.performance.MonitorFactory;
import oracle.adfmf.util.Utility;
import oracle.apps.mobile.util.ADFMobileLogger;

public class OfflineCache
{
  private static ADFMobileLogger logger =
    ADFMobileLogger.createLogger(OfflineCache.class);

  private static final ReentrantReadWriteLock _dbLock =
    new ReentrantReadWriteLock();
  private static final ReentrantReadWriteLock.ReadLock _dbReadLock =
    _dbLock.readLock();
  private static final ReentrantReadWriteLock.WriteLock _dbWriteLock =
    _dbLock.writeLock();

  private List<ObjectDescrip> getLocationList(String objectType)
  {
    Monitor monitor = null;
    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE))
    {
      MonitorFactory factory = MonitorFactory.getInstance();
      monitor =
          factory.getMonitor("OfflineCache.getLocationList", "", Level.FINE,
                             "OfflineCache.getLocationList");
      monitor.start();
    }
    List<ObjectDescrip> locationResultSet = new ArrayList<ObjectDescrip>();
    // On Android no location lookup runs at all. The method then returns an empty list, and
    // favorites fall back to count and recency only.
    if (!oracle.apps.mobile.util.Utility.isAndroid())
    {
      Connection connection = _getDBConnection();
      _dbReadLock.lock();
      try
      {
        // This waits up to 1000 for a position fix, and the second argument asks for a cached
        // position to be accepted. Any failure here is caught below, and an empty list is
        // returned.
        Location location =
          DeviceManagerFactory.getDeviceManager().getCurrentPosition(1000, true);

        double currentLatitude = location.getLatitude();
        double currentLongitude = location.getLongitude();

        // Location hits need only 3 accesses within 60 days, while getFavorites needs more than 5
        // for count-based hits.
        int countThreshold = 3;
        long time = _getTimeStamp();
        int recordLimit = 20;
        int noOfDays = 60;
        double distanceThreshold = 5.0;

        String locationQuery =
          "SELECT object.obj_type, object.etag, object.timestamp, object.data, object.pri_key, " +
          "object_access.count, object_access.last_accessed, " + " " +
          "display_object.primary_field, display_object.primary_prefix_field, display_object.primary_suffix_field, display_object.primary_display_type, " +
          "display_object.secondary_field, display_object.secondary_prefix_field, display_object.secondary_suffix_field, display_object.secondary_display_type, " +
          "display_object.tertiary_field, display_object.tertiary_prefix_field, display_object.tertiary_suffix_field, display_object.tertiary_display_type, " +
          "object_access.is_favourite, locations.latitude, locations.longitude" +
          "\n FROM object" + "\n INNER JOIN display_object" +
          "\n ON object.pri_key = display_object.pri_key AND object.obj_type = display_object.obj_type" +
          "\n INNER JOIN object_access" +
          "\n ON object.pri_key = object_access.pri_key AND object.obj_type = object_access.obj_type" +
          "\n INNER JOIN locations" +
          "\n ON display_object.obj_type = locations.obj_type AND display_object.pri_key = locations.pri_key" +
          "\n WHERE locations.count >= ? AND (? - locations.last_accessed)/(1000*60*60*24)< ? AND locations.last_accessed IS NOT NULL " +
          "\n ORDER BY locations.count DESC" + "\nLIMIT ?" +
          (objectType != null ? " AND obj_type = ?" : "");

        PreparedStatement stmt = connection.prepareStatement(locationQuery);

        stmt.setInt(1, countThreshold);
        stmt.setLong(2, time);
        stmt.setInt(3, noOfDays);
        stmt.setInt(4, recordLimit);
        if (objectType != null)
          stmt.setString(5, objectType);
        ResultSet locationResults = stmt.executeQuery();
        while (locationResults.next())
        {
          ObjectDescrip locationRecord = new ObjectDescrip();
          double distance =
            getDistanceInMiles(currentLatitude, currentLongitude,
                               locationResults.getDouble(21),
                               locationResults.getDouble(22));
          // Records 5 miles away or farther are dropped before any columns are read.
          if (distance < distanceThreshold)
          {
            locationRecord.objectType = locationResults.getString(1);
            locationRecord.primaryKey = locationResults.getString(5);
            locationRecord.count = locationResults.getInt(6);
            locationRecord.lastAccessed = locationResults.getLong(7);
            locationRecord.primaryField = locationResults.getString(8);
            locationRecord.primaryPrefixField = locationResults.getString(9);
            locationRecord.primarySuffixField = locationResults.getString(10);
            locationRecord.primaryDisplayType = locationResults.getString(11);
            locationRecord.secondaryField = locationResults.getString(12);
            locationRecord.secondaryPrefixField = locationResults.getString(13);
            locationRecord.secondarySuffixField = locationResults.getString(14);
            locationRecord.secondaryDisplayType = locationResults.getString(15);
            locationRecord.tertiaryField = locationResults.getString(16);
            locationRecord.tertiaryPrefixField = locationResults.getString(17);
            locationRecord.tertiarySuffixField = locationResults.getString(18);
            locationRecord.tertiaryDisplayType = locationResults.getString(19);
            locationRecord.isFavourite = locationResults.getString(20);
            // Closer records score higher. A record 2.5 miles away scores ceil(10/2.5) = 4, and
            // one 0.3 miles away scores 34. Only distances under 5 miles reach this point, so the
            // lowest score is 3.
            locationRecord.score = Math.ceil(10.0/distance);
            boolean isDuplicate = false;
            // Eliminating duplicate entries. Also, only those records are kept 
            // which have highest geographical proximity in case of duplicates
            for (ObjectDescrip objDescrip : locationResultSet)
            {
              if (objDescrip.objectType.equalsIgnoreCase(locationRecord.objectType) &&
                  objDescrip.primaryKey.equalsIgnoreCase(locationRecord.primaryKey))
              {
                isDuplicate = true;
                if (objDescrip.score < locationRecord.score){
                  // The loop breaks right after modifying the list, so the iterator is not
                  // advanced past the change.
                  locationResultSet.remove(objDescrip);
                  locationResultSet.add(locationRecord);
                }
                break;
              }             
            }
            if (!isDuplicate)
            {
              locationResultSet.add(locationRecord);
            }            
          }
        }
      }
      catch (SQLException e)
      {
        if (logger.isLoggable(Level.WARNING))
          logger.warning("SQLException in getLocationList " + e.toString());
      }
      catch (Exception e)
      {
        if (logger.isLoggable(Level.WARNING))
          logger.warning("Exception in getLocationList " + e.toString());
      }
      finally
      {
        // The unlock runs only when this thread holds a read lock. So an exception thrown before
        // the lock is taken does not cause an unlock.
        if (_dbLock.getReadHoldCount() > 0)
          _dbReadLock.unlock();
      }
    }
    if (monitor != null)
      monitor.addObservation();

    return locationResultSet;
  }

  public List<ObjectDescrip> getFavorites()
  {
    return getFavorites(null);
  }

  /**
   * Gets favorite objects from the cache.
   * @see #getRecents
   * @return A List of ObjectDescrip records. The objects appear in descending 
   * order of score.
   */
  public List<ObjectDescrip> getFavorites(String objectType)
  {
    Monitor monitor = null;
    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
    {
      MonitorFactory factory = MonitorFactory.getInstance();
      monitor =
          factory.getMonitor("OfflineCache.getFavorites", "", Level.INFO,
                             "OfflineCache.getFavorites");
      monitor.start();
    }
    // countResultSet is the returned list. If any exception occurs, whatever it holds so far is
    // returned, which may be empty.
    List<ObjectDescrip> countResultSet = new ArrayList<ObjectDescrip>();
    List<ObjectDescrip> accessResultSet = new ArrayList<ObjectDescrip>();
    List<ObjectDescrip> locationResultSet = new ArrayList<ObjectDescrip>();

    Connection connection = _getDBConnection();
    _dbReadLock.lock();
    try
    {
      int countThreshold = 5;
      long time = _getTimeStamp();
      int recordLimit = 20;
      int noOfDays = 60;
      // This is called while the read lock is already held. A ReentrantReadWriteLock lets the same
      // thread take the read lock again, and getLocationList releases only its own hold.
      locationResultSet = getLocationList(objectType);
      String recentQuery =
        "SELECT object.obj_type, object.etag, object.timestamp, object.data, object.pri_key, " +
        "object_access.count, object_access.last_accessed, " + " " +
        "display_object.primary_field, display_object.primary_prefix_field, display_object.primary_suffix_field, display_object.primary_display_type, " +
        "display_object.secondary_field, display_object.secondary_prefix_field, display_object.secondary_suffix_field, display_object.secondary_display_type, " +
        "display_object.tertiary_field, display_object.tertiary_prefix_field, display_object.tertiary_suffix_field, display_object.tertiary_display_type, " +
        "object_access.is_favourite" + "\n FROM object" +
        "\n INNER JOIN display_object" +
        "\n ON object.pri_key = display_object.pri_key AND object.obj_type = display_object.obj_type" +
        "\n INNER JOIN object_access" +
        "\n ON object.pri_key = object_access.pri_key AND object.obj_type = object_access.obj_type" +
        "\n WHERE (object_access.count > ? AND (? - object_access.last_accessed)/(1000*60*60*24)< ? AND object_access.last_accessed IS NOT NULL ) OR (object_access.is_favourite = 'y') " +
        "\n ORDER BY object_access.count DESC" + "\nLIMIT ?" +
        (objectType != null ? " AND obj_type = ?" : "");

      PreparedStatement stmt = connection.prepareStatement(recentQuery);

      stmt.setInt(1, countThreshold);
      stmt.setLong(2, time);
      stmt.setInt(3, noOfDays);
      stmt.setInt(4, recordLimit);
      if (objectType != null)
        stmt.setString(5, objectType);

      ResultSet results = stmt.executeQuery();

      int currentCount = 0;
      // Jumping to the last row gives the row count, so the top rank equals the number of rows.
      // beforeFirst rewinds the cursor so the loop below starts at the first row. This needs a
      // scrollable result set.
      results.last();
      int scores = results.getRow();
      results.beforeFirst();

      // Scores are a dense rank over the count-ordered rows, starting at the total row count. For
      // counts 9, 9, 7, 6 the four rows get 4, 4, 3, 2. Equal counts share a score, and each new
      // count lowers it by one.
      while (results.next())
      {
        ObjectDescrip countRecord = new ObjectDescrip();
        countRecord.objectType = results.getString(1);
        countRecord.primaryKey = results.getString(5);
        countRecord.count = results.getInt(6);
        countRecord.lastAccessed = results.getLong(7);
        countRecord.primaryField = results.getString(8);
        countRecord.primaryPrefixField = results.getString(9);
        countRecord.primarySuffixField = results.getString(10);
        countRecord.primaryDisplayType = results.getString(11);
        countRecord.secondaryField = results.getString(12);
        countRecord.secondaryPrefixField = results.getString(13);
        countRecord.secondarySuffixField = results.getString(14);
        countRecord.secondaryDisplayType = results.getString(15);
        countRecord.tertiaryField = results.getString(16);
        countRecord.tertiaryPrefixField = results.getString(17);
        countRecord.tertiarySuffixField = results.getString(18);
        countRecord.tertiaryDisplayType = results.getString(19);
        countRecord.isFavourite = results.getString(20);
        // currentCount starts at 0, so the first row never lowers the score. A later row with
        // count 0 also leaves the score unchanged.
        if (currentCount != 0 && currentCount != countRecord.count)
          scores--;
        countRecord.score = scores;
        currentCount = countRecord.count;
        countResultSet.add(countRecord);
      }

      if (!locationResultSet.isEmpty())
      {
        for (ObjectDescrip locationDescrip : locationResultSet)
        {
          boolean isDuplicateRecord = false;
          for (ObjectDescrip effectiveDescrip : countResultSet)
          {
            if (effectiveDescrip.objectType.equalsIgnoreCase(locationDescrip.objectType)
                && effectiveDescrip.primaryKey.equalsIgnoreCase(locationDescrip.primaryKey))
            {
              // A record found both by count and by location keeps the product of both scores. So
              // being close by multiplies its weight instead of adding a second entry.
              effectiveDescrip.score *= locationDescrip.score;
              isDuplicateRecord = true;
              break;
            }
          }
          
          if (!isDuplicateRecord){
            // A record found only by location enters with its proximity score alone.
            countResultSet.add(locationDescrip);
          }
        }
      }
      
      if (countResultSet.size() > 0)
      {
        // This sort orders records by count-and-proximity score. The recency pass below reorders
        // the same objects in a separate list.
        Collections.sort(countResultSet, new Comparator<ObjectDescrip>()
          {
            public int compare(ObjectDescrip ob1, ObjectDescrip ob2)
            {
              if (ob1.score < ob2.score)
                return 1;
              else if (ob1.score > ob2.score)
                return -1;
              else
                return 0;
            }
          });
      }
      // This is a second view over the same objects, sorted by last access time with the newest
      // first. It is used only to hand out recency factors.
      accessResultSet.addAll(countResultSet);
      if (accessResultSet.size() > 0)
      {
        Collections.sort(accessResultSet, new Comparator<ObjectDescrip>()
          {
            public int compare(ObjectDescrip ob1, ObjectDescrip ob2)
            {
              if (ob1.lastAccessed < ob2.lastAccessed)
                return 1;
              else if (ob1.lastAccessed > ob2.lastAccessed)
                return -1;
              else
                return 0;
            }
          });
      }
      // The recency rank again starts from the query's row count, not from the merged list size.
      // Location-only records beyond that count drive the exponent to zero or below. For example,
      // with 3 query rows and 5 merged records, the exponents are 3, 2, 1, 0, -1.
      results.last();
      scores = results.getRow();
      results.beforeFirst();
      for (ObjectDescrip accessRecord : accessResultSet)
      {
        // The exponential makes recency dominate the earlier count and proximity factors. The most
        // recent of n records gets e^n, and each following one gets about 2.7 times less.
        accessRecord.score = Math.exp(scores);
        scores--;
      }
      // accessResultSet holds the same objects as countResultSet. When this loop finds a match, it
      // is the record itself, so its score is multiplied by its own recency factor.
      for (ObjectDescrip objectDescripFromCountResult : countResultSet)
      {
        for (ObjectDescrip objectDescripFromAccessResult : accessResultSet)
        {
          if (objectDescripFromCountResult.primaryKey.equalsIgnoreCase(objectDescripFromAccessResult.primaryKey) &&
              objectDescripFromCountResult.objectType.equalsIgnoreCase(objectDescripFromAccessResult.objectType))
          {
            objectDescripFromCountResult.score *=
                objectDescripFromAccessResult.score;
            break;
          }
        }
      }
      // put favourites at the top
      for (ObjectDescrip descrip : countResultSet)
      {
        if ("y".equalsIgnoreCase(descrip.isFavourite))
        {
          // Adding 1E08 lifts every favourite above any unflagged record, as long as non-favourite
          // scores stay below that value. Favourites are still ordered among themselves by their
          // remaining score.
          descrip.score += 1E08;
        }
      }
      if (countResultSet.size() > 0)
      {
        // This is the final ordering, highest score first. It is what the getFavorites javadoc
        // promises.
        Collections.sort(countResultSet, new Comparator<ObjectDescrip>()
          {
            public int compare(ObjectDescrip ob1, ObjectDescrip ob2)
            {
              if (ob1.score < ob2.score)
                return 1;
              else if (ob1.score > ob2.score)
                return -1;
              else
                return 0;
            }
          });
      }
      results.close();
      // Trimming happens after the final sort, so the records dropped are those with the lowest
      // scores. At most recordLimit records are returned, even though location records can push
      // the merged list past it.
      if (countResultSet.size() > recordLimit)
      {
        for (int i = countResultSet.size() - 1; i >= recordLimit; i--)
        {
          countResultSet.remove(i);
        }
      }
    }
    catch (SQLException e)
    {
      if (logger.isLoggable(Level.WARNING))
        logger.warning("SQLException in getFavorites " + e.toString());
    }
    catch (Exception e)
    {
      if (logger.isLoggable(Level.WARNING))
        logger.warning("Exception in getFavorites " + e.toString());
    }
    finally
    {
      // The read hold count check keeps unlock from throwing when the lock was never taken.
      if (_dbLock.getReadHoldCount() > 0)
        _dbReadLock.unlock();
      
      if (monitor != null)
        monitor.addObservation();
    }
    
    return countResultSet;
  }

  public List<ObjectDescrip> getRecents()
  {
    return getRecents(null);
  }

  /**
   * Gets recent objects from the cache.
   * @see #getFavorites
   * @return A List of ObjectDescrip records. The first objects in the list
   *          correspond to the most recently accessed objects.
   */
  public List<ObjectDescrip> getRecents(String objectType)
  {
    Monitor monitor = null;
    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
    {
      MonitorFactory factory = MonitorFactory.getInstance();
      monitor =
          factory.getMonitor("OfflineCache.getRecents", "", Level.INFO,
                             "OfflineCache.getRecents");
      monitor.start();
    }
    List<ObjectDescrip> resultSet = new ArrayList<ObjectDescrip>();
    Connection connection = _getDBConnection();
    _dbReadLock.lock();
    try
    {
      // Rows come back newest first because of the ORDER BY. Records with a last access of zero or
      // null are excluded, so objects that were never opened never appear.
      int recordLimit = 20;
      try (PreparedStatement stmt =
        connection.prepareStatement("SELECT object.obj_type, object.etag, object.timestamp, object.data, object.pri_key, " +
                                    " display_object.primary_field, display_object.primary_prefix_field, display_object.primary_suffix_field, display_object.primary_display_type, " +
                                    "display_object.secondary_field, display_object.secondary_prefix_field, display_object.secondary_suffix_field, display_object.secondary_display_type, " +
                                    "display_object.tertiary_field, display_object.tertiary_prefix_field, display_object.tertiary_suffix_field, display_object.tertiary_display_type " +
                                    "FROM object\n" +
                                    " INNER JOIN display_object\n" +
                                    " ON object.pri_key = display_object.pri_key AND object.obj_type = display_object.obj_type\n" +
                                    " INNER JOIN object_access\n" +
                                    " ON object.pri_key = object_access.pri_key AND object.obj_type = object_access.obj_type\n" +
                                    " WHERE object_access.last_accessed IS NOT NULL AND object_access.last_accessed > 0\n" +
                                    " ORDER BY object_access.last_accessed DESC" +
                                    "\nLIMIT ?" +
                                    (objectType != null ?
                                     " AND obj_type = ?" :
                                     "")))
      {
        stmt.setInt(1, recordLimit);
        if (objectType != null)
          stmt.setString(2, objectType);
        ResultSet results = stmt.executeQuery();
        while (results.next())
        {
          ObjectDescrip cachedRecord = new ObjectDescrip();
          cachedRecord.objectType = results.getString(1);
          cachedRecord.primaryKey = results.getString(5);
          cachedRecord.primaryField = results.getString(6);
          cachedRecord.primaryPrefixField = results.getString(7);
          cachedRecord.primarySuffixField = results.getString(8);
          cachedRecord.primaryDisplayType = results.getString(9);
          cachedRecord.secondaryField = results.getString(10);
          cachedRecord.secondaryPrefixField = results.getString(11);
          cachedRecord.secondarySuffixField = results.getString(12);
          cachedRecord.secondaryDisplayType = results.getString(13);
          cachedRecord.tertiaryField = results.getString(14);
          cachedRecord.tertiaryPrefixField = results.getString(15);
          cachedRecord.tertiarySuffixField = results.getString(16);
          cachedRecord.tertiaryDisplayType = results.getString(17);
          resultSet.add(cachedRecord);
        }
        results.close();
      }
    }
    catch (SQLException e)
    {
      if (logger.isLoggable(Level.WARNING))
        logger.warning("SQLException in getRecents " + e.toString());
    }
    catch (Exception e)
    {
      if (logger.isLoggable(Level.WARNING))
        logger.warning("Exception in getRecents " + e.toString());
    }
    finally
    {
      if (_dbLock.getReadHoldCount() > 0)
        _dbReadLock.unlock();
      
      if (monitor != null)
        monitor.addObservation();
    }

    return resultSet;
  }

  /**
   * This method is used to update the favourite cache where lower is the 
   * object which was moved to a higher slot and higher is the object where
   * it has been moved.
   * 
   * @param lower
   * @param higher
   */
  public void moveFavouriteObjects(ObjectDescrip lower,
                                   ObjectDescrip higher)
  {
    Monitor monitor = null;
    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
    {
      MonitorFactory factory = MonitorFactory.getInstance();
      monitor = factory.getMonitor("OfflineCache.moveFavouriteObjects", "", Level.INFO, "OfflineCache.moveFavouriteObjects");
      monitor.start();
    }

    long lastAccessedLower = lower.lastAccessed;
    long lastAccessedHigher = higher.lastAccessed;
    // lower object hasn't been accessed for more than 50 days from now and was last accessed more than 10 days before higher.
    if (((_getTimeStamp() - lastAccessedLower) / (1000 * 60 * 60 * 24) >
        50L) &&
        ((lastAccessedHigher - lastAccessedLower) / (1000 * 60 * 60 * 24) >
         10L))
    {
      // This list is fetched with no type filter and is then used only to walk scores upward from
      // the minimum.
      List<ObjectDescrip> list = getFavorites(null); // descending order of scores
      ObjectDescrip minObject =
        list.stream().min(Comparator.comparingDouble(ObjectDescrip::getScore)).get();

      // The reshuffle runs only when lower is currently the lowest-scored favorite. Otherwise,
      // lower gets neither the 15-day bump nor the score swap.
      if (minObject.primaryKey.equalsIgnoreCase(lower.primaryKey))
      {

        boolean flag = false;

        // Each pass removes the current minimum and takes the next lowest. The walk stops either
        // on reaching higher or on finding a score below higher's score.
        while (!minObject.primaryKey.equalsIgnoreCase(higher.primaryKey))
        {
          list.remove(minObject);
          minObject =
              list.stream().min(Comparator.comparingDouble(ObjectDescrip::getScore)).get();
          // Scores here come from a fresh getFavorites call, but higher.score comes from the
          // caller's copy. The two may have been computed differently.
          if (minObject.score < higher.score)
          {
            flag = true;
            break;
          }
        }

        if (flag)
        {
          // The write lock keeps the three updates together against readers that use the same
          // lock.
          _dbWriteLock.lock();
          try
          {
            Connection connection = _getDBConnection();

            try (PreparedStatement stmt =
              connection.prepareStatement("UPDATE object\n" + "SET count = ?,\n" +
                                          "last_accessed = ?\n" +
                                          "WHERE obj_type = ? AND pri_key = ?"))
            {
              // write higher's values to lower's record

              stmt.setInt(1, higher.count);
              stmt.setLong(2, higher.lastAccessed);
              stmt.setString(3, lower.objectType);
              stmt.setString(4, lower.primaryKey);
              stmt.executeUpdate();

              // write minObject's values to higher's record

              stmt.setInt(1, minObject.count);
              stmt.setLong(2, minObject.lastAccessed);
              stmt.setString(3, higher.objectType);
              stmt.setString(4, higher.primaryKey);
              stmt.executeUpdate();

              // write lower's values to minObject's record

              stmt.setInt(1, lower.count);
              stmt.setLong(2, lower.lastAccessed);
              stmt.setString(3, minObject.objectType);
              stmt.setString(4, minObject.primaryKey);
              stmt.executeUpdate();
            }

            // Returning here skips the 15-day bump and the score swap below. The finally block
            // still records the monitor observation.
            return;
          }
          catch (SQLException e)
          {
            if (logger.isLoggable(Level.WARNING))
              logger.warning("SQLException in moveFavouriteObjects " +
                             e.toString());
          }
          catch (Exception e)
          {
            if (logger.isLoggable(Level.WARNING))
              logger.warning("Exception in moveFavouriteObjects " + e.toString());
          }
          finally
          {
            if (_dbWriteLock.isHeldByCurrentThread())
              _dbWriteLock.unlock();
            
            if (monitor != null)
            {
              monitor.addObservation();
              // Clearing the monitor stops the observation from being recorded a second time at
              // the end of the method. This matters when an exception falls through to the code
              // below.
              monitor = null;
            }
          }
        }
        // increase the effective last accessed of lower's record by 15 days
        lower.lastAccessed +=
            (15 * 24 * 60 * 60 * 1000L);
        interchangeScores(lower, higher);
      }
    }
    else
    {
      // When lower is neither stale nor well behind higher, only the two scores are swapped.
      interchangeScores(lower, higher);
    }

    if (monitor != null)
      monitor.addObservation();
  }

}
