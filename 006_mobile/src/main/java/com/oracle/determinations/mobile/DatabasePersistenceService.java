/*
 * Stores policy models, assessments and string settings in three SQLite tables that the
 * constructor creates, using plain JDBC through a URL built from the database file. Every
 * interface method goes through update, queryIds, queryPolicyModels or queryAssessments, which
 * open a fresh connection, bind parameters by position and close everything with
 * try-with-resources. Reads map rows back through fixed column lists, so the column order in
 * SELECT, INSERT and the row readers must stay aligned. Failures in the interface methods surface
 * as IllegalStateException, while the key-value methods pass SQLException to the caller.
 */
package com.oracle.determinations.mobile;

import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.model.PolicyModel;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;

/**
 * Keeps policy models, assessments and a few key-value settings (tokens, user name) in the
 * device's SQLite database. A connection is opened for each call, so one service may be used from
 * the sync thread and the pages at once.
 */
public class DatabasePersistenceService implements PersistenceService {

  /**
   * File name of the database inside the application directory of the device.
   */
  private static final String DATABASE_FILE_NAME = "mobile-determinations.db";

  /**
   * Shared by SELECT and INSERT; queryPolicyModels reads columns 1 to 4 in exactly this order, so
   * reordering here means changing that reader too.
   */
  private static final String POLICY_MODEL_COLUMNS = "ID, VERSION, DATA, DATA_CONNECTED";
  /**
   * This order fixes both the INSERT placeholders in createAssessment and the indexes 1 to 10 read
   * back in queryAssessments.
   */
  private static final String ASSESSMENT_COLUMNS = "ID, DESCRIPTION, POLICY_MODEL_ID, INTERVIEW_SNAPSHOT, " +
    "INTERVIEW_LAST_MODIFIED, STATUS, SEED_DATA, SUBMIT_DATA, LOAD_AFTER_SUBMIT_DATA, DATA_CONNECTION_CONTEXT";

  private String databaseUrl;

  /**
   * Opens the database in the application directory of the device, creating it on first use.
   */
  public DatabasePersistenceService() {
    // Delegates to the file constructor, so the tables are created the same way for the device
    // path.
    this(new File(AdfmfJavaUtilities.getDirectoryPathRoot(1), DATABASE_FILE_NAME).getPath());
  }

  /**
   * Opens the database in the given file, creating it on first use.
   */
  public DatabasePersistenceService(String databaseFile) {
    // For example, the file db/test.db gives the URL jdbc:sqlite:db/test.db.
    this.databaseUrl = "jdbc:sqlite:" + databaseFile;
    // IF NOT EXISTS lets an existing database file be opened again with its rows kept; a table
    // that already exists is left as it is, even if its columns differ.
    try (Connection conn = openConnection(); Statement stmt = conn.createStatement()) {
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS POLICY_MODEL (ID TEXT PRIMARY KEY, VERSION INTEGER NOT NULL, " +
        "DATA BLOB, DATA_CONNECTED INTEGER NOT NULL)");
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS ASSESSMENT (ID TEXT PRIMARY KEY, DESCRIPTION TEXT, " +
        "POLICY_MODEL_ID TEXT, INTERVIEW_SNAPSHOT BLOB, INTERVIEW_LAST_MODIFIED INTEGER, STATUS TEXT NOT NULL, " +
        "SEED_DATA TEXT, SUBMIT_DATA TEXT, LOAD_AFTER_SUBMIT_DATA TEXT, DATA_CONNECTION_CONTEXT TEXT)");
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS KEY_VALUE (KEY TEXT PRIMARY KEY, VALUE TEXT)");
    } catch (SQLException ex) {
      // The checked SQLException is rethrown unchecked, so a file that cannot be opened leaves the
      // caller with no service object.
      throw new IllegalStateException("Could not open the database " + databaseFile, ex);
    }
  }

  private Connection openConnection() throws SQLException {
    return DriverManager.getConnection(databaseUrl);
  }

  @Override
  public PolicyModel getPolicyModelById(String id) {
    Set<PolicyModel> found = queryPolicyModels("SELECT " + POLICY_MODEL_COLUMNS + " FROM POLICY_MODEL WHERE ID = ?", id);
    // ID is the primary key, so the set holds at most one row; an empty set means there is no such
    // model and gives null.
    return found.isEmpty() ? null : found.iterator().next();
  }

  @Override
  public List<String> getPolicyModelIds() {
    // Sorted as text, so an id 10 comes before an id 9.
    return queryIds("SELECT ID FROM POLICY_MODEL ORDER BY ID");
  }

  @Override
  public Set<PolicyModel> getAllPolicyModels() {
    return queryPolicyModels("SELECT " + POLICY_MODEL_COLUMNS + " FROM POLICY_MODEL");
  }

  @Override
  public void createPolicyModel(String id, int version, byte[] data, boolean dataConnected) {
    // The boolean is stored as 1 or 0; a duplicate id breaks the primary key and ends as
    // IllegalStateException.
    update("INSERT INTO POLICY_MODEL (ID, VERSION, DATA, DATA_CONNECTED) VALUES (?, ?, ?, ?)",
      id, version, data, dataConnected ? 1 : 0);
  }

  @Override
  public void updatePolicyModel(String id, int version, byte[] data, boolean dataConnected) {
    // Parameters follow the SET clause, with id last for the WHERE; an unknown id changes no row
    // and raises nothing, because the update count is ignored.
    update("UPDATE POLICY_MODEL SET VERSION = ?, DATA = ?, DATA_CONNECTED = ? WHERE ID = ?",
      version, data, dataConnected ? 1 : 0, id);
  }

  @Override
  public void deletePolicyModel(String id) {
    // Only the policy model row goes; assessments whose POLICY_MODEL_ID names it stay in their
    // table.
    update("DELETE FROM POLICY_MODEL WHERE ID = ?", id);
  }

  @Override
  public List<String> getAssessmentIds() {
    return queryIds("SELECT ID FROM ASSESSMENT ORDER BY ID");
  }

  @Override
  public Assessment getAssessmentById(String id) {
    Set<Assessment> found = queryAssessments("SELECT " + ASSESSMENT_COLUMNS + " FROM ASSESSMENT WHERE ID = ?", id);
    return found.isEmpty() ? null : found.iterator().next();
  }

  @Override
  public Set<Assessment> getAllAssessments() {
    return queryAssessments("SELECT " + ASSESSMENT_COLUMNS + " FROM ASSESSMENT");
  }

  @Override
  public Set<Assessment> getAssessmentsForPolicyModel(String policyModelId) {
    return queryAssessments("SELECT " + ASSESSMENT_COLUMNS + " FROM ASSESSMENT WHERE POLICY_MODEL_ID = ?",
      policyModelId);
  }

  @Override
  public void createAssessment(String id, String description, String policyModelId, byte[] interviewSnapshot,
      long interviewLastModified, Assessment.Status status, String seedData, String submitData,
      String loadAfterSubmitData, String dataConnectionContext) {
    // Status is stored by its enum name, which queryAssessments turns back with valueOf, so
    // renaming a constant leaves older rows unreadable.
    update("INSERT INTO ASSESSMENT (" + ASSESSMENT_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
      id, description, policyModelId, interviewSnapshot, interviewLastModified, status.name(), seedData,
      submitData, loadAfterSubmitData, dataConnectionContext);
  }

  @Override
  public void updateAssessment(String id, String description, String policyModelId, byte[] interviewSnapshot,
      long interviewLastModified, Assessment.Status status, String seedData, String submitData,
      String loadAfterSubmitData, String dataConnectionContext) {
    update("UPDATE ASSESSMENT SET DESCRIPTION = ?, POLICY_MODEL_ID = ?, INTERVIEW_SNAPSHOT = ?, " +
      "INTERVIEW_LAST_MODIFIED = ?, STATUS = ?, SEED_DATA = ?, SUBMIT_DATA = ?, LOAD_AFTER_SUBMIT_DATA = ?, " +
      "DATA_CONNECTION_CONTEXT = ? WHERE ID = ?",
      description, policyModelId, interviewSnapshot, interviewLastModified, status.name(), seedData, submitData,
      loadAfterSubmitData, dataConnectionContext, id);
  }

  /**
   * Changes only the status of the assessment, keeping all its other values.
   */
  public void updateAssessmentStatus(String id, Assessment.Status status) {
    // With no row for the id, nothing changes and nothing is reported.
    update("UPDATE ASSESSMENT SET STATUS = ? WHERE ID = ?", status.name(), id);
  }

  @Override
  public void deleteAssessment(String id) {
    update("DELETE FROM ASSESSMENT WHERE ID = ?", id);
  }

  /**
   * @return the value saved under the key, or null if there is none
   */
  public String getKeyValue(String key) throws SQLException {
    // Unlike the interface methods, this passes SQLException straight to the caller.
    try (Connection conn = openConnection();
         PreparedStatement stmt = conn.prepareStatement("SELECT VALUE FROM KEY_VALUE WHERE KEY = ?")) {
      stmt.setString(1, key);
      try (ResultSet rs = stmt.executeQuery()) {
        // No row gives null; a stored value is never null, since setKeyValue deletes the key
        // instead of storing null.
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }

  /**
   * Saves the value under the key, replacing any earlier value. A null value removes the key.
   */
  public void setKeyValue(String key, String value) throws SQLException {
    try (Connection conn = openConnection()) {
      if (value == null) {
        try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM KEY_VALUE WHERE KEY = ?")) {
          stmt.setString(1, key);
          stmt.executeUpdate();
        }
      } else {
        // SQLite's INSERT OR REPLACE swaps out any row with the same KEY, so saving a key twice
        // keeps only the second value.
        try (PreparedStatement stmt = conn.prepareStatement("INSERT OR REPLACE INTO KEY_VALUE (KEY, VALUE) VALUES (?, ?)")) {
          stmt.setString(1, key);
          stmt.setString(2, value);
          stmt.executeUpdate();
        }
      }
    }
  }

  /**
   * Removes all policy models, assessments and key-value settings.
   */
  public void clearDatabase() {
    // Each delete runs on its own connection and commits alone, so a failure on a later table
    // leaves the earlier tables already empty.
    update("DELETE FROM ASSESSMENT");
    update("DELETE FROM POLICY_MODEL");
    update("DELETE FROM KEY_VALUE");
  }

  /**
   * Every write ends here: parameters are bound by position, the row count is dropped, and
   * SQLException becomes IllegalStateException.
   */
  private void update(String sql, Object... params) {
    try (Connection conn = openConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
      setParameters(stmt, params);
      stmt.executeUpdate();
    } catch (SQLException ex) {
      throw new IllegalStateException("Database update failed", ex);
    }
  }

  /**
   * Takes no parameters; no matching rows gives an empty list, not null.
   */
  private List<String> queryIds(String sql) {
    List<String> ids = new ArrayList<String>();
    try (Connection conn = openConnection(); PreparedStatement stmt = conn.prepareStatement(sql);
         ResultSet rs = stmt.executeQuery()) {
      while (rs.next()) {
        ids.add(rs.getString(1));
      }
    } catch (SQLException ex) {
      throw new IllegalStateException("Database query failed", ex);
    }
    return ids;
  }

  private Set<PolicyModel> queryPolicyModels(String sql, Object... params) {
    // Collected into a HashSet, so the result has no order.
    Set<PolicyModel> policyModels = new HashSet<PolicyModel>();
    try (Connection conn = openConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
      setParameters(stmt, params);
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          // DATA_CONNECTED reads back as true for any non-zero value, matching the 1 or 0 written
          // on save.
          policyModels.add(new PolicyModel(rs.getString(1), rs.getInt(2), getBytes(rs, 3), rs.getInt(4) != 0));
        }
      }
    } catch (SQLException ex) {
      throw new IllegalStateException("Database query failed", ex);
    }
    return policyModels;
  }

  private Set<Assessment> queryAssessments(String sql, Object... params) {
    Set<Assessment> assessments = new HashSet<Assessment>();
    try (Connection conn = openConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
      setParameters(stmt, params);
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          // An INTERVIEW_LAST_MODIFIED that is SQL NULL reads as 0 through getLong; an unknown
          // STATUS name makes valueOf throw IllegalArgumentException, which is not caught here
          // because only SQLException is handled.
          assessments.add(new Assessment(rs.getString(1), rs.getString(2), rs.getString(3), getBytes(rs, 4),
            rs.getLong(5), Assessment.Status.valueOf(rs.getString(6)), rs.getString(7), rs.getString(8),
            rs.getString(9), rs.getString(10)));
        }
      }
    } catch (SQLException ex) {
      throw new IllegalStateException("Database query failed", ex);
    }
    return assessments;
  }

  /**
   * A BLOB column's bytes, or null. Read as an object: the device's SQLite driver hands query results
   * over in memory, where a BLOB column is not read by getBytes.
   */
  private static byte[] getBytes(ResultSet rs, int column) throws SQLException {
    Object value = rs.getObject(column);
    if (value instanceof java.sql.Blob) {
      java.sql.Blob blob = (java.sql.Blob) value;
      // Blob positions start at 1, and the length is cast to int to size the array.
      return blob.getBytes(1, (int) blob.length());
    }
    // SQL NULL gives null here; any other value that is not a byte array fails the cast.
    return (byte[]) value;
  }

  private static void setParameters(PreparedStatement stmt, Object... params) throws SQLException {
    for (int i = 0; i < params.length; i++) {
      // JDBC parameters count from 1, so params[0] binds to the first question mark; setObject
      // lets the driver choose the SQL type from the Java type.
      stmt.setObject(i + 1, params[i]);
    }
  }

}
