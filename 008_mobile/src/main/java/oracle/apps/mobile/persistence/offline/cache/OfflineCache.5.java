package oracle.apps.mobile.persistence.offline.cache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import oracle.adfmf.performance.Monitor;
import oracle.adfmf.performance.MonitorFactory;
import oracle.adfmf.util.Utility;
import oracle.apps.mobile.persistence.DisplayAttribute;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.util.ADFMobileLogger;
import org.json.JSONObject;

public class OfflineCache{

    /**
     * Points location rows that were stored under existingPrimaryKey to the object's current
     * primary key. A failure is logged and not rethrown, so the caller continues.
     */
    private void _updateLocationsPrimaryKey(ObjectDescrip objectDescrip, Connection connection, String existingPrimaryKey) {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache._updateLocationsPrimaryKey", "", Level.FINE, "OfflineCache._updateLocationsPrimaryKey");
            m.start();
        }
        
        try (PreparedStatement stmt = connection.prepareStatement(
        "UPDATE locations\n" +
        "SET pri_key = ? WHERE obj_type = ? AND pri_key = ?"
        ) ) {
            stmt.setQueryTimeout(30);
            stmt.setString(1, objectDescrip.primaryKey);
            stmt.setString(2, objectDescrip.objectType);
            stmt.setString(3, existingPrimaryKey);
            stmt.executeUpdate();
        } catch (SQLException e) {
            if(logger.isLoggable(Level.INFO))
                logger.info("Update Locations failed");
        } finally{
            if(m != null)
            m.addObservation();
        }
        
    }

    private Object getDisplayAttributeValue(PersistenceObject po, AdfBCTypeDefinition def, String displayAttributeField,
                                            JSONObject payload) {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache.getDisplayAttributeValue", "", Level.FINE, "OfflineCache.getDisplayAttributeValue");
            m.start();
        }
        
        // Payload.get on a key that does not exist would throw; addDisplayObject calls this only
        // after checking payload.has.
        Object value = payload.get(displayAttributeField);
        // For an attribute that has an LOV, the value from the "_lov" field is preferred when it
        // is not null. Otherwise the raw payload value is used.
        if (po != null && def != null && def.getAttribute(displayAttributeField) != null &&
            def.getAttribute(displayAttributeField).getLov() != null) {
            value = po.getXXX(displayAttributeField + "_lov");
            if (value != null) {
                if(m != null)
                m.addObservation();
                return value;
            }
        }
        if(m != null)
        m.addObservation();
        return value;
    }

    private Object getDisplayAttributePrefixSuffixValue(PersistenceObject po, AdfBCTypeDefinition def,
                                                        DisplayAttribute displayAttribute, String type) {
        Object prefixSuffixFieldValue = null;
        String prefixSuffixAttribute;
        // Returns null when def is null, when neither a prefix nor a suffix is set, or when the
        // requested kind is not set. A literal given in the prefix or suffix is returned as is,
        // before any attribute lookup.
        if (def != null && (displayAttribute.getPrefix() != null || displayAttribute.getSuffix() != null)) {
            if ("prefix".equals(type) && displayAttribute.getPrefix() != null) {
                prefixSuffixAttribute = displayAttribute.getPrefix();
            } else if ("suffix".equals(type) && displayAttribute.getSuffix() != null) {
                prefixSuffixAttribute = displayAttribute.getSuffix();
            } else {
                return prefixSuffixFieldValue;
            }

            String literalString = oracle.apps.mobile.util.Utility.getFieldLiteralString(prefixSuffixAttribute);
            if (literalString != null) {
                return literalString;
            }

            // A value is read from po only when the name is a defined attribute and po holds that
            // key. Otherwise the result is null.
            if (po != null && def.getAttribute(prefixSuffixAttribute) != null &&
                po.containsKey(prefixSuffixAttribute)) {
                prefixSuffixFieldValue = po.getXXX(prefixSuffixAttribute);
            }
        }
        return prefixSuffixFieldValue;
    }

    private void addDisplayObject(ObjectDescrip objectDescrip, Map<String,DisplayAttribute> displayAttribute,
                                  Connection connection) {
        addDisplayObject(objectDescrip, displayAttribute, connection, null, null);
    }

    private void addDisplayObject(ObjectDescrip objectDescrip, Map<String,DisplayAttribute> displayAttribute,
                                      Connection connection, PersistenceObject po, AdfBCTypeDefinition def) {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache.addDisplayObject", "", Level.FINE, "OfflineCache.addDisplayObject");
            m.start();
        }
        try {
            // The storage limit is checked before any write. The resulting CacheException is
            // caught by the generic catch below and rethrown wrapped as "Add DisplayObject
            // failed".
            if (isOverStorageLimit()) {
                throw new CacheException(Message.MEMROY_FULL_MESSAGE.getText());
            }

            Object primaryField = null, secondaryField = null, tertiaryField = null, 
                   primaryPrefixField = null, secondaryPrefixField = null, tertiaryPrefixField = null,
                   primarySuffixField = null, secondarySuffixField = null,
                   tertiarySuffixField = null, primaryDisplayType = null, 
                   secondaryDisplayType = null, tertiaryDisplayType = null;
            // Each slot (primary, secondary, tertiary) is filled only when it is configured, names
            // an attribute, and that attribute is present in the payload. Otherwise all four of
            // its columns are inserted as null.
            if (displayAttribute != null) {
                if(displayAttribute.containsKey("primary")&&displayAttribute.get("primary").getAttributeName() != null &&
                    objectDescrip.payload.has(displayAttribute.get("primary").getAttributeName())) {
                    primaryField =
                            getDisplayAttributeValue(po, def, displayAttribute.get("primary").getAttributeName(), objectDescrip.payload);
                    primaryPrefixField= getDisplayAttributePrefixSuffixValue(po, def, displayAttribute.get("primary"),"prefix");
                    primarySuffixField= getDisplayAttributePrefixSuffixValue(po, def, displayAttribute.get("primary"),"suffix");
                    if(displayAttribute.get("primary").getDisplayType() != null ){
                        primaryDisplayType =displayAttribute.get("primary").getDisplayType();
                    }
                }
                if(displayAttribute.containsKey("secondary")&&displayAttribute.get("secondary").getAttributeName() != null &&
                    objectDescrip.payload.has(displayAttribute.get("secondary").getAttributeName())) {
                    secondaryField =
                            getDisplayAttributeValue(po, def, displayAttribute.get("secondary").getAttributeName(), objectDescrip.payload);
                    secondaryPrefixField= getDisplayAttributePrefixSuffixValue(po, def, displayAttribute.get("secondary"),"prefix");
                    secondarySuffixField= getDisplayAttributePrefixSuffixValue(po, def, displayAttribute.get("secondary"),"suffix");
                    if(displayAttribute.get("secondary").getDisplayType() != null ){
                            secondaryDisplayType =displayAttribute.get("secondary").getDisplayType();
                    }
                }
                if(displayAttribute.containsKey("tertiary")&&displayAttribute.get("tertiary").getAttributeName() != null &&
                    objectDescrip.payload.has(displayAttribute.get("tertiary").getAttributeName())) {
                    tertiaryField =
                            getDisplayAttributeValue(po, def, displayAttribute.get("tertiary").getAttributeName(), objectDescrip.payload);
                    tertiaryPrefixField= getDisplayAttributePrefixSuffixValue(po, def, displayAttribute.get("tertiary"),"prefix");
                    tertiarySuffixField= getDisplayAttributePrefixSuffixValue(po, def, displayAttribute.get("tertiary"),"suffix");
                    if(displayAttribute.get("tertiary").getDisplayType() != null ){
                            tertiaryDisplayType =displayAttribute.get("tertiary").getDisplayType();
                    }
                }
            }
           

            // The old display row is deleted by type and key or by object id before the new one is
            // inserted. This keeps at most one display row per object, even after its key changes.
            try (PreparedStatement stmt =
                      connection.prepareStatement("DELETE FROM display_object\n" +
                                                 " WHERE (obj_type = ? AND pri_key = ?) OR obj_id = ?")) {
                stmt.setString(1, objectDescrip.getObjectType());
                stmt.setString(2, objectDescrip.primaryKey);
                stmt.setInt(3, objectDescrip.objectId);
                stmt.executeUpdate();
            }
            
            if(logger.isLoggable(Level.INFO))
                logger.info("\nxxx addDisplayObject - primaryField: " + primaryField +
                    ", secondaryField: " + secondaryField + ", tertiaryField: " +
                    tertiaryField);
            
            try (PreparedStatement stmt = connection.prepareStatement(
                    "INSERT INTO display_object\n" +
                    "  ( obj_type, pri_key, primary_field, primary_prefix_field, primary_suffix_field, primary_display_type, " +
                    " secondary_field, secondary_prefix_field, secondary_suffix_field, secondary_display_type, " +
                    " tertiary_field, tertiary_prefix_field, tertiary_suffix_field, tertiary_display_type, obj_id )\n" +
                    "  VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )"
                    ) ) {
                stmt.setQueryTimeout(30);
                stmt.setString(1, objectDescrip.objectType);
                stmt.setString(2, objectDescrip.primaryKey);
                stmt.setObject(3, primaryField);
                stmt.setObject(4, primaryPrefixField);
                stmt.setObject(5, primarySuffixField);
                stmt.setObject(6, primaryDisplayType);                
                stmt.setObject(7, secondaryField);
                stmt.setObject(8, secondaryPrefixField);
                stmt.setObject(9, secondarySuffixField);
                stmt.setObject(10, secondaryDisplayType);                                

                stmt.setObject(11, tertiaryField);
                stmt.setObject(12, tertiaryPrefixField);
                stmt.setObject(13, tertiarySuffixField);
                stmt.setObject(14, tertiaryDisplayType);                                                

                stmt.setObject(15, Integer.valueOf(objectDescrip.objectId));
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            if(logger.isLoggable(Level.WARNING))
                logger.warning("SQLException in addDisplayObject " + e.toString());
            throw new CacheException("Add DisplayObject failed for " + objectDescrip.primaryKey, e);
        } catch (Exception e) {
            if(logger.isLoggable(Level.WARNING))
                logger.warning("Exception in addDisplayObject " + e.toString());
            throw new CacheException("Add DisplayObject failed", e);
        } finally{
            // The database size is refreshed even when the insert fails, because the delete above
            // may already have changed it.
            updateDBSize();
            if(m != null)
            m.addObservation();
        }
    }

    /**
     * Returns each column of the type's index table as {name, declared type}, in table order,
     * leaving out the first column. "LIMIT 0" reads only the metadata, no rows.
     */
    public List<String[]> getColumnsOfTable(ObjectDescrip objDescrip, Connection connection) {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache.getColumnsOfTable", "", Level.INFO, "OfflineCache.getColumnsOfTable");
            m.start();
        }      
        
        List<String[]> columns = new ArrayList<String[]>();
        // Table names cannot be bound as statement parameters
        try (PreparedStatement stmt = connection.prepareStatement(
        "SELECT * FROM " + getTableName(objDescrip) + " \n" +
        "LIMIT 0") ) {
            ResultSet result = stmt.executeQuery();
            ResultSetMetaData resultSetMetaData = result.getMetaData();
            for (int i = 1; i <= resultSetMetaData.getColumnCount(); i++) {
                String[] columnDetails = new String[2];
                columnDetails[0] = resultSetMetaData.getColumnName(i);
                columnDetails[1] = resultSetMetaData.getColumnTypeName(i);
                columns.add(i - 1, columnDetails);
            }
            //Remove pri_key column from the list of columns
            columns.remove(0);
        } catch (SQLException e) {
            if(logger.isLoggable(Level.WARNING))
                logger.warning("SQLException in getColumnsOfTable " + e.toString());
            } catch (Exception e) {
                if(logger.isLoggable(Level.WARNING))
                    logger.warning("Exception in getColumnsOfTable " + e.toString());
            }finally{
                if(m != null)
                m.addObservation();
            }
        return columns;
    }

    /**
     * The index table for a type is its type name plus "_indices". Returns null when the
     * descriptor or its object type is null.
     */
    private String getTableName(ObjectDescrip objDescrip) {
        if (objDescrip != null && objDescrip.getObjectType() != null) {
            TypeDefinition def = TypeLibrary.getInstance().getTypeDefinition(objDescrip.getObjectType());
            return def.getTypeName() + "_indices";
        }
        return null;
    }

    private void _addObjectIndices(ObjectDescrip objDescrip,
                                   Connection connection) {
        _addObjectIndices(objDescrip, connection, null);
    }

    private void _addObjectIndices(ObjectDescrip objDescrip,
                                   Connection connection, String localPrimaryKey) {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache._addObjectIndices", "", Level.FINE, "OfflineCache._addObjectIndices");
            m.start();
        }        

        try {
            if (isOverStorageLimit()) {
                throw new CacheException(Message.MEMROY_FULL_MESSAGE.getText());
            }
            // Only types whose index table name is listed in objectsWithIndices get index rows. A
            // type that is not listed is skipped without any error.
            if(objectsWithIndices!=null && objectsWithIndices.contains(getTableName(objDescrip))){
            
                List<String[]> columns = getColumnsOfTable(objDescrip, connection);
                StringBuilder appendQuery = new StringBuilder();
                StringBuilder valueQuery = new StringBuilder();
                List<Object> values = new ArrayList<Object>();

                for (int i = 0; i < columns.size(); i++) {
                    if (objDescrip.payload.has(columns.get(i)[0]) &&
                        !(objDescrip.payload.isNull(columns.get(i)[0]))) {
                        // Non-integer, non-date, non-datetime, non-boolean columns take the
                        // payload value as its string form, so a JSON number bound to a text
                        // column is stored as text, for example 42 becomes "42".
                        if (!"integer".equalsIgnoreCase(columns.get(i)[1]) &&
                            !"date".equalsIgnoreCase(columns.get(i)[1]) &&
                            !"datetime".equalsIgnoreCase(columns.get(i)[1]) &&
                            !"boolean".equalsIgnoreCase(columns.get(i)[1])) {
                            appendQuery.append("," + columns.get(i)[0]);
                            String strTest = objDescrip.payload.get(columns.get(i)[0]).toString();
                            valueQuery.append(",?");
                            values.add(strTest);
                        } else {
                            Object value = objDescrip.payload.get(columns.get(i)[0]);
                            // Empty strings are skipped for integer, date, datetime and boolean
                            // columns, so the column is left out of the INSERT instead of being
                            // bound to an empty value.
                            if (value != null &&
                                (!(value instanceof String) || value.toString().length() != 0)) {
                                appendQuery.append("," + columns.get(i)[0]);

                                // Booleans are stored as 1 or 0, so true binds as 1.
                                if (value instanceof Boolean) {
                                    if ((Boolean)value) {
                                        value = 1;
                                    } else
                                        value = 0;
                                }

                                // For integer columns a string "Y" or "true" binds as 1 and "N" or
                                // "false" as 0, in any case. Any other string, for example "7", is
                                // bound unchanged.
                                if (value instanceof String &&
                                    "integer".equalsIgnoreCase(columns.get(i)[1])) {
                                    if ("Y".equalsIgnoreCase(value.toString()) ||
                                        "true".equalsIgnoreCase(value.toString())) {
                                        value = 1;
                                    } else if ("N".equalsIgnoreCase(value.toString()) ||
                                               "false".equalsIgnoreCase(value.toString())) {
                                        value = 0;
                                    }
                                }
                                valueQuery.append(",?");
                                values.add(value);
                            }
                        }
                    }
                }
         
                // Rows under the local key are removed first, so an object that has been given a
                // new primary key does not keep a second index row under its old key.
                if (null != localPrimaryKey &&
                    !localPrimaryKey.isEmpty()) {
                    try (PreparedStatement stmt =
                              connection.prepareStatement("DELETE FROM " + getTableName(objDescrip) + " WHERE pri_key = ?")) {
                        stmt.setString(1, localPrimaryKey);
                        stmt.executeUpdate();
                }
                }
                    
                // Rows under the current key are also removed, so the INSERT below replaces any
                // earlier row for the object instead of adding a duplicate.
                if (null != objDescrip && null != objDescrip.primaryKey &&
                    !objDescrip.primaryKey.isEmpty()) {

                    try (PreparedStatement stmt =
                              connection.prepareStatement("DELETE FROM " + getTableName(objDescrip) + " WHERE pri_key = ?")) {
                        stmt.setString(1, objDescrip.primaryKey);
                        stmt.executeUpdate();
                }
                }
                 logger.info("\n***addObjectIndices - " +                                 values.toString());    
                // The column list and the placeholder list grow together in the loop, so they
                // always have the same count. For example, two kept columns give "(pri_key ,a,b)
                // VALUES (? ,?,?)".
                String recentQuery =
                    "INSERT INTO " + getTableName(objDescrip) + " \n" + "(pri_key " + appendQuery.toString() +
                    ")\n" + "VALUES (? " + valueQuery.toString() + ")";

                try (PreparedStatement stmt = connection.prepareStatement(recentQuery)) {
                    stmt.setQueryTimeout(30);
                    stmt.setString(1, objDescrip.primaryKey);
                    // Parameter 1 is pri_key, so the payload values start at index 2.
                    for (int j = 0; j < values.size(); j++) {
                        stmt.setObject(j + 2, values.get(j));
                    }
                    stmt.executeUpdate();
                }
            }
        } catch (SQLException e) {
            if(logger.isLoggable(Level.WARNING))
            logger.warning("XXX Offline: error in addObjectIndices");
            if(logger.isLoggable(Level.WARNING))
            logger.warning("XXX   object type is " + objDescrip.getObjectType());
            if(logger.isLoggable(Level.WARNING))
            logger.warning("XXX   tableName is " + getTableName(objDescrip));
            if(logger.isLoggable(Level.WARNING))
            logger.warning("XXX   primaryKey is " + objDescrip.primaryKey);
            if(logger.isLoggable(Level.WARNING))
            logger.warning("SQLException in addObjectIndices " + e.toString());
        } catch (Exception e) {
            if(logger.isLoggable(Level.WARNING))
               logger.warning("Exception in addObjectIndices " + e.toString());
           throw new CacheException("Add Object Index failed", e);
        } finally {
            if(m != null)
            m.addObservation();        
        }
    }
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(OfflineCache.class);

    /**
     * Index table names, each in the form "<type>_indices" to match getTableName.
     */
    public static List<String> objectsWithIndices = new ArrayList<String>();
    public enum Message {
        MEMROY_FULL_MESSAGE("Your offline storage is full. New objects will not be stored. Please go to Settings to increase your storage limit."),
        MEMROY_ALMOST_FULL_MESSAGE("You have used more than 90% of your offline storage. Please go to Settings to increase your storage limit.");

        private Message(String text) {
            this._text = text;
        }
        private String _text;
        
        public String getText() {
            return _text;
        }
    }



}
