/*
 * Reads and writes named settings in the CONFIG_PROPERTY table, where each row is typed as an
 * integer property (type 1) or a string property (type 0) and only the value column for that type
 * may hold data. Every public method takes its own connection from the ConnectionFactory and
 * closes it in a finally block. Reads funnel through getFromResultSet, which builds a Property and
 * rejects rows whose type and value columns disagree. The insert methods first look the name up
 * through getProperty, then insert or update. getHubFeatureSet folds enabled feature rows into one
 * bit mask.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.util.sql.DataSourceUtil;
import com.oracle.determinations.util.sql.SQLContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/** Provide methods to access configuration properties stored in the CONFIG_PROPERTY table. */
public final class ConfigPropertyDAOImpl implements ConfigPropertyDAO {

   private static final String CONFIG_PROPERTY_DESCRIPTION_COL = "config_property_description";
   private static final String CONFIG_PROPERTY_INT_VALUE_COL = "config_property_int_value";
   private static final String CONFIG_PROPERTY_STR_VALUE_COL = "config_property_str_value";
   private static final String CONFIG_PROPERTY_NAME_COL = "config_property_name";
   private static final String CONFIG_PROPERTY_TYPE_COL = "config_property_type";
   private static final Logger log = Logger.getLogger(ConfigPropertyDAOImpl.class);
   /**
    * Selects every row with no filter, leaving getPropertySet to pick names in Java; it omits the
    * description column, so rows from it must be read with includeDescription false.
    */
   private static final String PROPERTY_SELECT = "SELECT config_property_name, config_property_type, "
         + "config_property_int_value, config_property_str_value, config_property_public FROM CONFIG_PROPERTY";
   /**
    * Only 1 marks a property public; any other value, including SQL NULL (which getInt returns as
    * 0), reads as not public.
    */
   private static final int PUBLIC_PROPERTY_VALUE = 1;
   private static final String PUBLIC_PROPERTY_SELECT = "SELECT config_property_name, config_property_type, "
           + "config_property_int_value, config_property_str_value, config_property_public, config_property_description"
           + " FROM CONFIG_PROPERTY WHERE config_property_public=1";
   /**
    * The LIKE pattern matches every name beginning with "compatibility-".
    */
   private static final String COMPATIBILITY_PROPERTY_SELECT = "SELECT config_property_name, config_property_type, "
           + "config_property_int_value, config_property_str_value, config_property_public, config_property_description"
           + " FROM CONFIG_PROPERTY WHERE config_property_name LIKE 'compatibility-%'";
   /**
    * Order must stay aligned with FEATURE_FLAGS: entry i maps to flag 2^(i+1), so
    * feature_mobile_enabled at index 2 maps to 8.
    */
   private static final String FEATURE_NAMES[] = {"feature_repository_enabled", "feature_webservice_datasource",
        "feature_mobile_enabled", "feature_deployment_stats_enabled", "feature_gse_operations_enabled",
        "feature_compatibility_mode_enabled", "feature_assess_api_enabled", "feature_javascript_sessions_enabled"};
   // bit flags matching FEATURE_NAMES by index
   private static final int FEATURE_FLAGS[] = {2, 4, 8, 16, 32, 64, 128, 256};

   /**
    * Each call borrows a connection from this factory and releases it before returning.
    */
   private final ConnectionFactory connectionFactory;
   private final DBType type;

   /**
    * Constructor
    *
    * @param connectionFactory The ConnectionFactory wherein the property is sought
    */
   public ConfigPropertyDAOImpl(final ConnectionFactory connectionFactory, DBType type) {
      this.connectionFactory = connectionFactory;
      this.type = type;
   }

   /**
    * The existence check uses mandatory false, so a missing row yields null instead of an
    * exception; it runs on its own connection before this method opens one.
    */
   @Override
   public void insertIntProperty(final String name, final Integer value, final boolean allowUpdateIfExists) throws HubStorageException {
      if (name == null) {
         throw new IllegalArgumentException("property name cannot be null");
      }

      if (log.isDebugEnabled()) {
         log.debug("inserting int property name=" + name + " value= " + value + " allow update=" + allowUpdateIfExists);
      }

      Property oldP = getProperty(name, false);
      Connection conn = connectionFactory.getConnection();
      PreparedStatement ps = null;

      try {
         if (oldP == null) {
            ps = conn.prepareStatement("INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value) VALUES(?,?,?)");
            ps.setString(1, name);
            ps.setInt(2, 1);
            ps.setInt(3, value);
            ps.executeUpdate();
         } else if (allowUpdateIfExists) {
            // Nulling the string column keeps the row valid for getFromResultSet, which throws on
            // an integer row that still has a string value.
            ps = conn.prepareStatement("UPDATE CONFIG_PROPERTY SET config_property_type=?, config_property_int_value=?, "
                  + "config_property_str_value=NULL WHERE config_property_name=?");
            ps.setInt(1, 1);
            ps.setInt(2, value);
            ps.setString(3, name);
            ps.executeUpdate();
         } else {
            // Not an SQLException, so it passes the catch unchanged while finally still closes the
            // connection; ps is still null here.
            throw new HubStorageException("Property " + name + " already exists");
         }
      } catch (SQLException e) {
         throw new HubStorageException("error setting property", e);
      } finally {
         DataSourceUtil.close(ps, conn);
      }
   }

   /**
    * Mirrors insertIntProperty with type 0 and the string column.
    */
   @Override
   public void insertStringProperty(final String name, final String value, final boolean allowUpdateIfExists) throws HubStorageException {
      if (name == null) {
         throw new IllegalArgumentException("property name cannot be null");
      }

      if (log.isDebugEnabled()) {
         log.debug("inserting string property name=" + name + " value= " + value + " allow update=" + allowUpdateIfExists);
      }

      Property oldP = getProperty(name, false);
      Connection conn = connectionFactory.getConnection();
      PreparedStatement ps = null;

      try {
         if (oldP == null) {
            ps = conn.prepareStatement("INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value) VALUES(?,?,?)");
            ps.setString(1, name);
            ps.setInt(2, 0);
            ps.setString(3, value);
            ps.executeUpdate();
         } else if (allowUpdateIfExists) {
            // Nulling the integer column lets getFromResultSet accept the row as a string property
            // afterwards.
            ps = conn.prepareStatement("UPDATE CONFIG_PROPERTY SET config_property_type=?, config_property_str_value=?, "
                  + "config_property_int_value=NULL WHERE config_property_name=?");
            ps.setInt(1, 0);
            ps.setString(2, value);
            ps.setString(3, name);
            ps.executeUpdate();
         } else {
            throw new HubStorageException("Property " + name + " already exists");
         }
      } catch (SQLException e) {
         throw new HubStorageException("error setting property", e);
      } finally {
         DataSourceUtil.close(ps, conn);
      }
   }

   /**
    * Sends one UPDATE per property as a single batch in one transaction, committing only after the
    * whole batch runs, then restores the caller's auto-commit setting. The type column is not
    * touched, so a Property whose isInteger disagrees with the stored type leaves a row that
    * getFromResultSet later rejects; names with no row match nothing and change nothing.
    */
   @Override
   public void updateProperties(Set<Property> properties) throws HubStorageException {
      Connection conn = connectionFactory.getConnection();
      PreparedStatement ps = null;

      try {
         boolean oldAuto = conn.getAutoCommit();
         conn.setAutoCommit(false);
         ps = conn.prepareStatement("UPDATE CONFIG_PROPERTY SET "
            + "config_property_int_value=?, "
            + "config_property_str_value=? "
            + " WHERE config_property_name=?");
         for (Property property : properties) {
            log.debug("Preparing statement for " + property.getName() + " = " + property.getValue());
            // Integer branch: a null integer is stored as SQL NULL, and the string column is
            // always cleared.
            if (property.isInteger()) {
               log.debug("Setting integer property=" + property.getIntegerValue());
               if (property.getIntegerValue() != null) {
                  ps.setInt(1, property.getIntegerValue());
               } else {
                  ps.setNull(1, Types.INTEGER);
               }
               ps.setNull(2, Types.VARCHAR);
            } else {
               log.debug("Setting String property=" + property.getValue());
               // String branch clears the integer column so the row stays consistent with type 0.
               ps.setNull(1, Types.NUMERIC);
               ps.setString(2, (String)property.getValue());
            }

            ps.setString(3, property.getName());
            ps.addBatch();
         }

         // An empty set gives an empty batch, and the commit still runs.
         ps.executeBatch();
         conn.commit();
         conn.setAutoCommit(oldAuto);
      } catch (SQLException e) {
         throw new HubStorageException("error updating password policies", e);
      } finally {
         DataSourceUtil.close(ps, conn);
      }
   }

   /**
    * Defaults to mandatory, so any name with no row causes a HubStorageException.
    */
   @Override
   public Map<String, Property> getPropertySet(String[] propertyNames) throws HubStorageException {
      return getPropertySet(propertyNames, true);
   }

   /**
    * Scans the whole table and keeps rows whose name is among the requested names. The loop ends
    * early once the map holds as many entries as names were requested: asking for {"a","b"}
    * against rows a, c, b stops after b. With mandatory false, absent names are just left out of
    * the map.
    */
   @Override
   public Map<String, Property> getPropertySet(final String[] propertyNames, final boolean mandatory) throws HubStorageException {
      Connection conn = connectionFactory.getConnection();
      PreparedStatement ps = null;
      ResultSet rs = null;
      Map<String, Property> properties = new HashMap<String, Property>(propertyNames.length);
      Set<String> names = new HashSet<String>(Arrays.asList(propertyNames));

      try {
         ps = conn.prepareStatement(PROPERTY_SELECT);
         rs = ps.executeQuery();

         while (rs.next() && properties.size() < propertyNames.length) {
            String name = rs.getString(CONFIG_PROPERTY_NAME_COL);

            if (names.contains(name)) {
               // PROPERTY_SELECT has no description column, so descriptions are never loaded here.
               Property property = getFromResultSet(rs, false);
               properties.put(name, property);
            }
         }

         // Example: requesting {"x","y"} when only x exists throws with "Not all properties found:
         // y, ".
         if (mandatory && properties.size() < propertyNames.length) {
            StringBuffer missingNames = new StringBuffer();

            for (String name : propertyNames) {
               if (!properties.containsKey(name)) {
                  missingNames.append(name).append(", ");
               }
            }

            throw new HubStorageException("Not all properties found: " + missingNames.toString());
         }

         // Returning inside try still runs the finally that closes the result set, statement and
         // connection.
         return properties;
      } catch (SQLException e) {
         throw new HubStorageException("error getting properties set", e);
      } finally {
         DataSourceUtil.close(rs, ps, conn);
      }
   }

   /**
    * With mandatory false a missing row gives an empty map and so null; with mandatory true
    * getPropertySet has already thrown.
    */
   @Override
   public Property getProperty(String propertyName, boolean mandatory) throws HubStorageException {
      Map<String, Property> results = getPropertySet(new String[] {propertyName}, mandatory);

      if (results.size() < 1) {
         return null;
      }

      return results.get(propertyName);
   }

   /**
    * Filtering happens in SQL; the TreeMap returns properties sorted by name, with descriptions
    * filled in.
    */
   @Override
   public Map<String, Property> getPublicProperties() throws HubStorageException {
      Connection conn = connectionFactory.getConnection();
      PreparedStatement ps = null;
      ResultSet rs = null;
      Map<String, Property> properties = new TreeMap<String, Property>();

      try {
         ps = conn.prepareStatement(PUBLIC_PROPERTY_SELECT);
         rs = ps.executeQuery();

         while (rs.next()) {
            Property p = getFromResultSet(rs, true);
            properties.put(p.getName(), p);
         }

         return properties;
      } catch (SQLException e) {
         throw new HubStorageException("error getting public properties", e);
      } finally {
         DataSourceUtil.close(rs, ps, conn);
      }
   }

   /**
    * Builds a Property from the row under the cursor, so the caller must have advanced it with
    * next(). The column not used by the row's type must be NULL, though the used value column may
    * itself be NULL.
    */
   private static Property getFromResultSet(final ResultSet rs, final boolean includeDescription) throws SQLException, HubStorageException {
      int type = rs.getInt(CONFIG_PROPERTY_TYPE_COL);
      String name = rs.getString(CONFIG_PROPERTY_NAME_COL);
      boolean configPublic = rs.getInt("config_property_public") == PUBLIC_PROPERTY_VALUE;
      Property property;

      // type 1 is an integer property, type 0 a string property
      if (type == 1) {
         if (rs.getObject(CONFIG_PROPERTY_STR_VALUE_COL) != null) {
            throw new HubStorageException("property '" + name + "' is an integer property, but had a string value");
         }

         // Read through Number so any numeric class the driver returns works, then narrowed with
         // intValue; a NULL value stays null.
         Number intValue = (Number) rs.getObject(CONFIG_PROPERTY_INT_VALUE_COL);
         property = new Property(name, intValue != null ? Integer.valueOf(intValue.intValue()) : null, type, configPublic);
      } else if (type == 0) {
         if (rs.getObject(CONFIG_PROPERTY_INT_VALUE_COL) != null) {
            throw new HubStorageException("property '" + name + "' is an string property, but had a integer value");
         }

         String strValue = rs.getString(CONFIG_PROPERTY_STR_VALUE_COL);
         property = new Property(name, strValue, type, configPublic);
      } else {
         // Any type other than 0 or 1 is rejected rather than guessed.
         throw new HubStorageException("property " + name + " had an invalid type " + type);
      }

      // Only valid when the caller's query selected the description column; otherwise getString
      // fails on the unknown column.
      if (includeDescription) {
         property.setDescription(rs.getString(CONFIG_PROPERTY_DESCRIPTION_COL));
      }

      return property;
   }

   /**
    * Sets the flag of each listed feature whose row has int value 1; absent rows or other values
    * leave the bit clear. If only repository and mobile are enabled the mask is 2 | 8 = 10. The
    * whole FEATURE_NAMES array goes to SQLContext as the single parameter of the IN clause.
    */
   @Override
   public HubFeatureSet getHubFeatureSet() throws HubStorageException {
      SQLContext ctx = new SQLContext(connectionFactory.getConnection());
      try {
         int featuresEnabled = 0;
         ResultSet rs = ctx.select("SELECT config_property_name, config_property_int_value FROM CONFIG_PROPERTY " +
                 "WHERE config_property_name in ? and config_property_int_value=1", new Object[] {FEATURE_NAMES});
         while (rs.next()) {
            String featureName = rs.getString("config_property_name");
            // Linear search for the row's name, stopping at the first match to pick its flag.
            for (int i = 0; i < FEATURE_NAMES.length; ++i) {
               if (featureName.equals(FEATURE_NAMES[i])) {
                  featuresEnabled |= FEATURE_FLAGS[i];
                  break;
               }
            }
         }

         return new HubFeatureSet(featuresEnabled);
  
      } catch (SQLException ex) {
         throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
      } finally {
         // The context is closed whether the query succeeds or throws.
         ctx.close();
      }
   }

   /**
    * Reads the string column directly, bypassing getFromResultSet and its type checks; returns
    * null when no schema_version row exists.
    */
   @Override
   public String getHubSchemaVersion() throws HubStorageException {
      Connection conn = connectionFactory.getConnection();
      PreparedStatement ps = null;
      ResultSet rs = null;

      try {
         ps = conn.prepareStatement("SELECT config_property_name, config_property_str_value FROM CONFIG_PROPERTY "
              + "WHERE config_property_name='schema_version'");
         rs = ps.executeQuery();
         if (!rs.next()) {
            return null;
         }

         return rs.getString("config_property_str_value");
      } catch (SQLException e) {
         throw new HubStorageException("Error getting schema version", e);
      } finally {
         DataSourceUtil.close(rs, ps, conn);
      }
   }

   /**
    * Same reading as getPublicProperties, but the result is an unordered HashMap keyed by name.
    */
   @Override
   public Map<String, Property> getProjectCompatibilyProperties() throws HubStorageException {
      Connection conn = connectionFactory.getConnection();
      PreparedStatement ps = null;
      ResultSet rs = null;
      Map<String, Property> properties = new HashMap<String, Property>();

      try {
         ps = conn.prepareStatement(COMPATIBILITY_PROPERTY_SELECT);
         rs = ps.executeQuery();

         while (rs.next()) {
            Property p = getFromResultSet(rs, true);
            properties.put(p.getName(), p);
         }

         return properties;
      } catch (SQLException e) {
         throw new HubStorageException("error getting public properties", e);
      } finally {
         DataSourceUtil.close(rs, ps, conn);
      }
   }

   /**
    * Nulls both value columns for each name in one batched transaction, like updateProperties;
    * rows and their types remain, so a cleared property reads back with a null value. Passing no
    * names runs an empty batch.
    */
   @Override
   public void clearProperties(String ... names) throws HubStorageException {
      Connection conn = connectionFactory.getConnection();
      PreparedStatement ps = null;

      try {
         boolean oldAuto = conn.getAutoCommit();
         conn.setAutoCommit(false);
         ps = conn.prepareStatement("UPDATE CONFIG_PROPERTY SET "
            + "config_property_int_value=null, "
            + "config_property_str_value=null "
            + " WHERE config_property_name=?");
         for (String propName : names) {
            log.debug("Preparing statement for " + propName);
            ps.setString(1, propName);
            ps.addBatch();
         }

         ps.executeBatch();
         conn.commit();
         conn.setAutoCommit(oldAuto);
      } catch (SQLException e) {
         throw new HubStorageException("error updating password policies", e);
      } finally {
         DataSourceUtil.close(ps, conn);
      }
   }
}
