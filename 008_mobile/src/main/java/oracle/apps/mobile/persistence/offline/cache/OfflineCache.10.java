package oracle.apps.mobile.persistence.offline.cache;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import oracle.adfmf.performance.Monitor;
import oracle.adfmf.performance.MonitorFactory;
import oracle.adfmf.util.Utility;
import oracle.apps.mobile.persistence.DisplayAttribute;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.persistence.offline.offlinePackage.PackageUtilities;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.ADFMobileLogger;
import org.json.JSONObject;

public class OfflineCache
{
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(OfflineCache.class);
    private static final ReentrantReadWriteLock.WriteLock _dbWriteLock = OfflineCache._dbLock.writeLock();

    public void addToPendingNotificationQ(PendingNotificationQDescrip pnqDescrip)
    {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE))
        {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache.addToPendingNotificationQ", "", Level.FINE, "OfflineCache.addToPendingNotificationQ");
            m.start();
        }

        Connection connection = _getDBConnection();
        _dbWriteLock.lock();
        try
        {
            _addToPendingNotificationQ(connection, pnqDescrip);
        }
        catch(Exception e)
        {
            if (logger.isLoggable(Level.WARNING)) logger.warning("Exception in addToPendingNotificationQ");
        }
        finally
        {
            if(_dbWriteLock.isHeldByCurrentThread())
            {
                 _dbWriteLock.unlock();
            }
            if (m != null) m.addObservation();
        }
    }
    
    private void _addToPendingNotificationQ(Connection connection, PendingNotificationQDescrip pnqDescrip)
    {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE))
        {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache._addToPendingNotificationQ", "", Level.FINE, "OfflineCache._addToPendingNotificationQ");
            m.start();
        }

        try 
        {
            try (PreparedStatement stmt = connection.prepareStatement(
                "INSERT INTO pending_notification_q\n" +
                "  ( timestamp, obj_type, pri_key, message )\n" +
                "  VALUES ( ?, ?, ?, ? )"))
            {
                stmt.setLong(1, _getTimeStamp());
                stmt.setString(2, pnqDescrip.objectType);
                stmt.setString(3, pnqDescrip.primaryKey);
                stmt.setString(4, pnqDescrip.message);
                stmt.executeUpdate();
            }
        }
        catch(SQLException e)
        {
            if (logger.isLoggable(Level.WARNING)) logger.warning("SQLException in adding to pending notification q " + e.toString()); 
            if (logger.isLoggable(Level.WARNING)) logger.warning("Error establishing connection to database");
        }
        catch(Exception e)
        {
            if (logger.isLoggable(Level.WARNING)) logger.warning("Exception in adding to pending notification q " + e.toString());
            if (logger.isLoggable(Level.WARNING)) logger.warning(e.getStackTrace().toString());
        }
        finally
        {
            if (m != null) m.addObservation();
        }
    }

    public void deleteFromPendingNotificationQ(List<Integer> notificationSeqNos)
    {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE))
        {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache._deleteFromPendingNotificationQ", "", Level.FINE, "OfflineCache._deleteFromPendingNotificationQ");
            m.start();
        }

        Connection connection = _getDBConnection();
        _dbWriteLock.lock();
        try
        {
            _deleteFromPendingNotificationQ(connection, notificationSeqNos);
        }
        catch(Exception e)
        {
            if (logger.isLoggable(Level.WARNING)) logger.warning("Exception in _deleteFromPendingNotificationQ");
        }
        finally
        {
            if(_dbWriteLock.isHeldByCurrentThread())
            {
                 _dbWriteLock.unlock();
            }
            if (m != null) m.addObservation();
        }
    }
    
    private void _deleteFromPendingNotificationQ(Connection connection, List<Integer> notificationSeqNos)
    {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE))
        {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache._deleteFromPendingNotificationQ", "", Level.FINE, "OfflineCache._deleteFromPendingNotificationQ");
            m.start();
        }

        try
        {
            StringBuilder seqNos = new StringBuilder();
            boolean hasAddedSeqNo = false;
            if(notificationSeqNos != null)
            {
                for(int notificationSeqNo : notificationSeqNos)
                {
                    if(hasAddedSeqNo)
                    {
                        seqNos.append(",");
                    }
                    seqNos.append(notificationSeqNo);
                    hasAddedSeqNo = true;
                }

                if(seqNos.length() > 0)
                {
                    PreparedStatement stmt = 
                        connection.prepareStatement(
                            "DELETE FROM pending_notification_q\n"+
                            "  WHERE seq_no IN ("+ seqNos.toString() + ")");
                    stmt.executeUpdate();
                }
            }
            else
            {
                // no sequence numbers given: clear the whole queue
                PreparedStatement stmt = 
                    connection.prepareStatement(
                        "DELETE FROM pending_notification_q\n");    
                stmt.executeUpdate();
            }
        }
        catch(SQLException e)
        {
            if (logger.isLoggable(Level.WARNING)) logger.warning("SQLException in deleting from pending notification q " + e.toString()); 
            if (logger.isLoggable(Level.WARNING)) logger.warning("Error establishing connection to database");
        }
        catch(Exception e)
        {
            if (logger.isLoggable(Level.WARNING)) logger.warning("Exception in deleting from pending notification q " + e.toString());
            if (logger.isLoggable(Level.WARNING)) logger.warning(e.getStackTrace().toString());
        }
        finally
        {
            if (m != null) m.addObservation();
        }
    }

    private void _markObjectForDelete(Connection connection, ObjectDescrip objectDescrip)
    {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE))
        {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache._markObjectForDelete", "", Level.FINE, "OfflineCache._markObjectForDelete");
            m.start();
        }

        try
        {
            PreparedStatement stmt = 
                connection.prepareStatement(
                    "UPDATE object\n" +
                    "SET is_deleted = 'y'\n" +
                    " WHERE obj_type = ? AND pri_key = ?");
            stmt.setString(1, objectDescrip.objectType);
            stmt.setString(2, objectDescrip.primaryKey);
            stmt.executeUpdate();
        }
        catch(Exception e)
        {
            // failures are silently ignored
        }
        finally
        {
            updateDBSize();
            if (m != null) m.addObservation();
        }
    }

    private String constructQueryString(ObjectDescrip descrip, LinkedHashMap<String, String[]> querySet, List<String[]> columns)

    {        
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE))
        {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache.constructQueryString", "", Level.FINE, "OfflineCache.constructQueryString");
            m.start();
        }

        String strQuery = "";
        String queryFields[] = new String[columns.size()];
        int i;
        for(i = 0;i < columns.size(); i++)
        {
            queryFields[i] = "";
        }
        List<Integer>colIndex = new ArrayList<Integer> ();
        for (String k: querySet.keySet())
        {
           for(i = 0;i < columns.size(); i++)
           {
                if(k.equalsIgnoreCase(columns.get(i)[0]))
                {
                    queryFields[i] = querySet.get(k)[1];
                    colIndex.add(i);
                    break;
                }
           }
        }
        
        boolean addConjunction = false;
        List<String> queryList = new ArrayList<String>();
        queryList.add(" ");
        int openParanthesisIndex = 0;
        boolean handlingOR = false;
        for(Integer ii: colIndex)
        {
            i = ii.intValue();
            boolean orParenthesis = false;
            if(!queryFields[i].isEmpty())
            {
                if(addConjunction)
                {
                    String conjunction = querySet.get(columns.get(i)[0])[2];
                    if("or".equalsIgnoreCase(conjunction))
                    {
                        // wrap the run of OR-ed conditions in parentheses
                        if(!handlingOR)
                        {
                            openParanthesisIndex = queryList.size()-1;
                        }
                        handlingOR = true;
                        queryList.set(openParanthesisIndex, "(" + queryList.get(openParanthesisIndex));                        
                        orParenthesis = true;
                    }
                    else 
                    {  
                        handlingOR = false;
                    }
                    queryList.add(querySet.get(columns.get(i)[0])[2] + " ");
                }
                queryList.add(_calculateQueryOnColumn(getTableName(descrip) + "." + columns.get(i)[0], columns.get(i)[1], querySet.get(columns.get(i)[0])[0], queryFields[i]));
                if(orParenthesis)
                {
                    queryList.add(")");
                }
                addConjunction = true;
            }
        }
        strQuery = "";
        for(String str : queryList)
        {
            strQuery = strQuery + " " + str;
        }     
        
        if (m != null) m.addObservation();
        return strQuery;
    }

    private static String escapeSQLString(String str)
    {
        if (str == null)
        {
            return str;
        }
        else
        {
            String strReturn;
            strReturn = str.replaceAll("'", "''");
            return strReturn;
        }
    }

    public static String getTimeFormat()
    {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
        {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache.getTimeFormat", "", Level.INFO, "OfflineCache.getTimeFormat");
            m.start();
        }

        try 
        {
            UserSettingsBean userSettings = 
                        UserSettingsBean.getInstance();
            if( (userSettings.get("DateFormat") != null) && (userSettings.get("TimeFormat") != null))
            {   
                return (String) userSettings.get("DateFormat") + " " + (String) userSettings.get("TimeFormat");
            }
            else
            {
                return "MMM d hh:mm aaa";
            }
        }
        catch(Exception e)
        {
            return "MMM d hh:mm aaa";
        }
        finally
        {
            if (m != null) m.addObservation();
        }
    }

    
    public String createObjectLocally(PendingTransactionQDescrip ptqDescrip, ObjectDescrip objectDescrip, String primaryKeyField, HashMap<String, DisplayAttribute> displayAttributes, PersistenceObject po)
    {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
        {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache.createObjectLocally", "", Level.INFO, "OfflineCache.createObjectLocally");
            m.start();
        }

        Connection connection = _getDBConnection();
        String createdPrimaryKey = "";
        _dbWriteLock.lock();
        try
        {
            TypeDefinition def = TypeLibrary.getInstance().getTypeDefinition(objectDescrip.getObjectType());
            objectDescrip.hasCanonical = "y";
            int objectId = _addObject(objectDescrip, connection);
            objectDescrip.objectId = objectId;
            // locally created objects get a temporary key of the form ((objectId))
            objectDescrip.primaryKey = "((" + String.valueOf(objectId) + "))";
            JSONObject modifiedPayload = ptqDescrip.getModifiedPayload();
            modifiedPayload.put(primaryKeyField, objectDescrip.primaryKey);
            if("contacts".equalsIgnoreCase(objectDescrip.getObjectType()))
            {
                JSONObject localPayload = ptqDescrip.getLocalPayload();
                if(localPayload == null)
                {
                    localPayload = new JSONObject();
                }
                localPayload.put("PartyId", objectDescrip.primaryKey);
                ptqDescrip.localPayload = localPayload;
            }
            ptqDescrip.setObjId(objectId);
            ptqDescrip.primaryKey = objectDescrip.primaryKey;
            ptqDescrip.modifiedPayload = modifiedPayload;
            ptqDescrip.setObjId(objectId);
            if(ptqDescrip.getType() == null)
            {
                ptqDescrip.setType("c");
            }
            _addToPendingTransactionQ(connection, ptqDescrip);
            objectDescrip.payload = oracle.apps.mobile.util.Utility.mergeData(ptqDescrip.getLocalPayload(), modifiedPayload, def);
            addDisplayObject(objectDescrip, displayAttributes, connection, po, (AdfBCTypeDefinition)def);
            _addObjectIndices(objectDescrip, connection);
            _updateObjectAccess(objectDescrip, connection);
            connection.commit();
            createdPrimaryKey = objectDescrip.primaryKey;
            return createdPrimaryKey;
        }
        catch(Exception e)
        {
            if (logger.isLoggable(Level.WARNING)) logger.warning("Unable to create object locally");
        }
        finally
        {
            if(_dbWriteLock.isHeldByCurrentThread())
            {
                 _dbWriteLock.unlock();
            }
            try
            {
                if(connection != null)
                {
                    connection.setAutoCommit(true);
                }                               
            }
            catch(SQLException e)
            {
               logger.warning("SQLException trying to set auto commit back to true");
            }  
            updateDBSize();
            if (m != null) m.addObservation();
        }
        return createdPrimaryKey;
    }

    public void deleteObjectLocally(ObjectDescrip objectDescrip, String typeName)
    {
        deleteObjectLocally(objectDescrip, false, typeName);
    }
    public void deleteObjectLocally(ObjectDescrip objectDescrip, boolean ignoreWrite, String typeName)
    {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
        {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache.deleteObjectLocally", "", Level.INFO, "OfflineCache.deleteObjectLocally");
            m.start();
        }

        Connection connection = _getDBConnection();
        _dbWriteLock.lock();
        try
        {
            ObjectDescrip dbObjectDescrip = getObject(objectDescrip, 0);
            objectDescrip.objectId = dbObjectDescrip.getObjectId();
            connection.setAutoCommit(false);
            int objectId = objectDescrip.getObjectId();
            if(objectId > 0)
            {
                _deleteFromPendingTransactionQ(connection, objectId, true);
                // objects that only exist locally are removed outright, others are marked and queued for deletion
                if(("((" + String.valueOf(objectId) + "))").equals(objectDescrip.getPrimaryKey()))
                {
                    _deleteObject(objectDescrip, connection);
                }
                else
                {
                    _markObjectForDelete(connection, objectDescrip);
                    PendingTransactionQDescrip ptqDescrip = new PendingTransactionQDescrip();
                    ptqDescrip.setType("d");
                    ptqDescrip.setObjId(objectId);
                    ptqDescrip.primaryKey = objectDescrip.primaryKey;
                    ptqDescrip.transactionStatus = PackageUtilities.selectPendingStatus(objectDescrip.objectType);
                    ptqDescrip.objectType = objectDescrip.objectType;
                    if(ignoreWrite)
                    {
                        ptqDescrip.transactionStatus = "ignore_write";
                    }
                    ptqDescrip.typeName = typeName;
                    _addToPendingTransactionQ(connection, ptqDescrip);
                }
                connection.commit();
            }
        }
        catch(Exception e)
        {
            if (logger.isLoggable(Level.WARNING)) logger.warning("Unable to delete object locally");
        }
        finally
        {
            if(_dbWriteLock.isHeldByCurrentThread())
            {
                 _dbWriteLock.unlock();
            }
            try
            {
                if(connection != null)
                {
                    connection.setAutoCommit(true);
                }                               
            }
            catch(SQLException e)
            {
               if (logger.isLoggable(Level.WARNING)) logger.warning("SQLException trying to set auto commit back to true");
            }  
            updateDBSize();
            if (m != null) m.addObservation();
        }
    }
}
