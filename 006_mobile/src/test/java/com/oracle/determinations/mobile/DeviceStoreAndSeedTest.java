/*
 * Contains two tests. One writes a policy model and an assessment into a new SQLite file through
 * DatabasePersistenceService and checks that their bytes come back unchanged. The other starts an
 * interview from session-data XML and checks that only an attribute the policy model declares
 * reaches the exported data.
 */
package com.oracle.determinations.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.model.InterviewSession;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What the sync and the survey pages rest on: the device store read through the device's own SQLite
 * driver, and interviews seeded with session data as the app and the hub give it.
 */
public class DeviceStoreAndSeedTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void policyModelAndSnapshotBytesComeBackThroughTheDevicesDriver() throws Exception {
    // Loading the driver class registers it for JDBC. If the device driver is missing from the
    // class path, the test fails here with ClassNotFoundException.
    Class.forName("SQLite.JDBCDriver");
    // The store uses a new empty file in a folder that is removed after the test.
    DatabasePersistenceService store = new DatabasePersistenceService(folder.newFile().getPath());
    store.createPolicyModel("Visit", 3, new byte[] {1, 2, 3}, true);
    store.createAssessment("A1", "Visit to Smith", "Visit", new byte[] {4, 5}, 7L, Assessment.Status.IN_PROGRESS,
      null, null, null, null);
    assertArrayEquals(new byte[] {1, 2, 3}, store.getPolicyModelById("Visit").getData());
    assertArrayEquals(new byte[] {4, 5}, store.getAssessmentById("A1").getInterviewSnapshot());
  }

  @Test
  public void sessionDataSeedSetsTheKnownAttributesOnly() throws Exception {
    // The seed sets one attribute the model declares, store_name, and one it does not.
    InterviewSession session = InterviewRuntime.startInterview("Seeded", policyModel("Seeded"),
      "<?xml version=\"1.0\" ?><session-data locale=\"en-US\"><entity id=\"global\"><instance id=\"global\">"
        + "<attribute id=\"store_name\"><text-val>Acme Stores</text-val></attribute>"
        + "<attribute id=\"no_such_attribute\"><text-val>x</text-val></attribute></instance></entity></session-data>");
    String data = session.exportData(false, false);
    // The exported data is the assertion message, so a failure shows what was exported.
    assertTrue(data, data.contains(">Acme Stores<") && !data.contains("no_such_attribute"));
  }

  /**
   * Builds a zip holding only rulebase.xml, which declares the one text attribute store_name.
   */
  private static byte[] policyModel(String name) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("rulebase.xml"));
      zip.write(("<rulebase name=\"" + name + "\"><attribute name=\"store_name\" type=\"text\" text=\"the store's name\"/>"
        + "</rulebase>").getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }
}
