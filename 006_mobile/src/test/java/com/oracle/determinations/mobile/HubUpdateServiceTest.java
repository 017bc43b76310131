/*
 * Runs HubUpdateService against a LoopbackHub that records requests, status updates and uploads,
 * with a new store file for each test. Each test sets up deployments and assessments on the hub
 * and rows in the store, logs in, and runs synchronizeWithHub. It then checks the store, what the
 * hub recorded, the returned updates and the failures list. The tests cover the version check,
 * login and token refresh, which models and assessments are downloaded, later new versions and
 * removals, upload of queued assessments, regeneration of submit data, and a forbidden status.
 */
package com.oracle.determinations.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oracle.determinations.mobile.error.HubException;
import com.oracle.determinations.mobile.error.HubPermissionException;
import com.oracle.determinations.mobile.error.InvalidAccessTokenException;
import com.oracle.determinations.mobile.error.InvalidRefreshTokenException;
import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.model.AssessmentSubmissionFailure;
import com.oracle.determinations.mobile.model.AssessmentUpdate;
import com.oracle.determinations.mobile.model.HubUpdate;
import com.oracle.determinations.mobile.model.PolicyModelUpdate;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The hub jobs of the mobile library, run through HubUpdateService and HubRESTClient against a
 * loopback hub, with the device store in a temporary SQLite file.
 */
public class HubUpdateServiceTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private LoopbackHub hub;
  private DatabasePersistenceService store;
  private HubUpdateService service;
  /**
   * The sync adds upload failures to this list, and it is shared by every sync call within one
   * test.
   */
  private final List<AssessmentSubmissionFailure> failures = new ArrayList<AssessmentSubmissionFailure>();

  @Before
  public void setUp() throws Exception {
    // Each test gets a new hub, which tearDown stops.
    hub = new LoopbackHub();
    store = new DatabasePersistenceService(folder.newFile("device.db").getPath());
    service = new HubUpdateService(store);
    service.setHubUrl(hub.url());
  }

  @After
  public void tearDown() {
    hub.stop();
  }

  @Test
  public void hubVersionIsReadAndAFailedCheckIsAHubException() throws Exception {
    // This is the version the loopback hub reports.
    assertEquals("12.2.17", service.getHubVersion());

    // An unknown path makes the hub answer 404. The HubException's cause carries the status as
    // "(404)" in its message.
    service.setHubUrl(hub.url() + "/nothing-here");
    try {
      service.getHubVersion();
      fail();
    } catch (HubException ex) {
      assertTrue(ex.getCause().getMessage(), ex.getCause().getMessage().contains("(404)"));
    }
  }

  @Test
  public void loginGetsAnAccessTokenAndAnExpiringTokenIsRefreshed() throws Exception {
    try {
      service.basicLogin(LoopbackHub.USER, "wrong");
      fail();
    } catch (HubException ex) {
      // The message joins the status text and the hub's detail with " : ".
      assertEquals("Unauthorized : Bad credentials for client_credentials", ex.getMessage());
    }
    service.basicLogin(LoopbackHub.USER, LoopbackHub.SECRET);
    assertEquals(hub.validAccessToken, service.getAccessToken());
    service.synchronizeWithHub(null, failures);
    // The only auth posts are the two logins, the failed one and the good one. A sync with a fresh
    // token makes no further auth call.
    assertEquals(2, hub.requests.stream().filter(r -> r.equals("POST /api/auth")).count());

    // within two minutes of expiry the token counts as expired: it is refreshed first
    service.setAccessToken(service.getAccessToken(), 60);
    service.setRefreshToken("refresh-1");
    service.synchronizeWithHub(null, failures);
    assertEquals(hub.validAccessToken, service.getAccessToken());
    // The stored refresh token is replaced by the new one from the hub, not kept as "refresh-1".
    assertEquals(hub.validRefreshToken, service.getRefreshToken());
    assertEquals("refresh-3", service.getRefreshToken());

    // a refused refresh token, and an expired token with no refresh token
    service.setAccessToken(service.getAccessToken(), 0);
    service.setRefreshToken("refresh-1");
    try {
      service.synchronizeWithHub(null, failures);
      fail();
    } catch (InvalidRefreshTokenException expected) {
    }
    // With no refresh token, the expired access token cannot be renewed, and the sync fails on the
    // access token itself.
    service.setRefreshToken(null);
    try {
      service.synchronizeWithHub(null, failures);
      fail();
    } catch (InvalidAccessTokenException expected) {
    }
  }

  @Test
  public void syncDownloadsMobilePolicyModelsAndOpenAssessments() throws Exception {
    byte[] rulebase = "zip bytes".getBytes(StandardCharsets.UTF_8);
    // Only "Home Visit" ends up in the store. "Web Only" differs by its fourth argument being
    // false, and "Too New" by its version "12.2.99".
    hub.addDeployment("Home Visit", 3, "12.2.17", true, false, rulebase);
    hub.addDeployment("Web Only", 1, "12.2.17", false, false, rulebase);
    hub.addDeployment("Too New", 1, "12.2.99", true, false, rulebase);
    // A1 is downloaded. A2 names a model that is not on the device, and A3 is cancelled, so
    // neither is stored.
    hub.addAssessment("A1", "OPEN", "Visit to Smith", "Home Visit", "<seed/>");
    hub.addAssessment("A2", "OPEN", "Model not here", "Unknown", "<seed/>");
    hub.addAssessment("A3", "CANCELLED", "Never downloaded", "Home Visit", null);
    service.basicLogin(LoopbackHub.USER, LoopbackHub.SECRET);
    RecordingListener listener = new RecordingListener();

    List<HubUpdate> updates = service.synchronizeWithHub(listener, failures);

    assertEquals(Arrays.asList("Home Visit"), store.getPolicyModelIds());
    assertArrayEquals(rulebase, store.getPolicyModelById("Home Visit").getData());
    assertEquals(3, store.getPolicyModelById("Home Visit").getVersion());
    assertEquals(Arrays.asList("A1"), store.getAssessmentIds());
    Assessment a1 = store.getAssessmentById("A1");
    // On the device the new assessment is NOT_STARTED, while the hub receives IN_PROGRESS with
    // policy model version 3.
    assertEquals(Assessment.Status.NOT_STARTED, a1.getStatus());
    assertEquals("<seed/>", a1.getSeedData());
    // The data connection context comes from the loopback hub's assessment list.
    assertEquals("ctx-A1", a1.getDataConnectionContext());
    assertEquals("Visit to Smith", a1.getDescription());
    assertEquals(1, hub.statusUpdates.size());
    assertEquals("IN_PROGRESS", hub.statusUpdates.get(0).getString("status"));
    assertEquals(3, hub.statusUpdates.get(0).getInt("policyModelVersion"));
    // The model add comes before the assessment update in the returned list.
    assertEquals(2, updates.size());
    assertEquals(PolicyModelUpdate.PolicyModelChangeType.ADD, ((PolicyModelUpdate)updates.get(0)).getChangeType());
    assertEquals("A1", ((AssessmentUpdate)updates.get(1)).getAssessmentId());
    assertEquals("started", listener.events.get(0));
    // Progress ends at 100, followed by the finished event.
    assertEquals(Arrays.asList("100", "finished"), listener.events.subList(listener.events.size() - 2, listener.events.size()));
    assertTrue(failures.isEmpty());
  }

  @Test
  public void laterSyncsFollowNewVersionsCancellationsAndRemovals() throws Exception {
    hub.addDeployment("Home Visit", 3, "12.2.17", true, false, new byte[] {1});
    hub.addDeployment("Retired", 1, "12.2.17", true, false, new byte[] {2});
    hub.addAssessment("A1", "OPEN", "Visit", "Home Visit", null);
    service.basicLogin(LoopbackHub.USER, LoopbackHub.SECRET);
    service.synchronizeWithHub(null, failures);
    // An assessment listed without seed data is stored with null seed data.
    assertNull(store.getAssessmentById("A1").getSeedData());

    // Replacing the hub's arrays gives it a new state: "Retired" is gone, "Home Visit" is at
    // version 4, and A1 is cancelled.
    hub.deployments = new JSONArray();
    hub.addDeployment("Home Visit", 4, "12.2.17", true, false, new byte[] {4});
    hub.assessments = new JSONArray();
    hub.addAssessment("A1", "CANCELLED", "Visit", "Home Visit", null);
    service.synchronizeWithHub(null, failures);

    // "Retired" is removed from the device, "Home Visit" takes the new version and data, and the
    // cancelled A1 is deleted.
    assertEquals(Arrays.asList("Home Visit"), store.getPolicyModelIds());
    assertEquals(4, store.getPolicyModelById("Home Visit").getVersion());
    assertArrayEquals(new byte[] {4}, store.getPolicyModelById("Home Visit").getData());
    assertTrue(store.getAssessmentIds().isEmpty());
  }

  @Test
  public void queuedAssessmentsAreUploadedAndMarkedSubmittedOrFailed() throws Exception {
    hub.addDeployment("Home Visit", 3, "12.2.17", true, false, new byte[] {1});
    store.createPolicyModel("Home Visit", 3, new byte[] {1}, false);
    // Q1 and Q2 are queued, with submit data and one differing context; N1 is in progress and must
    // not be uploaded.
    store.createAssessment("Q1", "Queued one", "Home Visit", new byte[] {9}, 5L,
      Assessment.Status.QUEUED_FOR_SUBMISSION, null, "<submit id=\"Q1\"/>", null, "ctx-Q1");
    store.createAssessment("Q2", "Queued two", "Home Visit", new byte[] {9}, 5L,
      Assessment.Status.QUEUED_FOR_SUBMISSION, null, "<submit id=\"Q2\"/>", null, null);
    store.createAssessment("N1", "Not queued", "Home Visit", null, 5L, Assessment.Status.IN_PROGRESS, null, null, null, null);
    // Only Q1 is listed on the hub, yet Q2 is uploaded too, because the upload depends on the
    // device's queued status.
    hub.addAssessment("Q1", "IN_PROGRESS", "Queued one", "Home Visit", null);
    // The hub rejects Q2's upload with this message.
    hub.uploadErrors.put("Q2", "Rejected by the connection");
    service.basicLogin(LoopbackHub.USER, LoopbackHub.SECRET);

    List<HubUpdate> updates = service.synchronizeWithHub(null, failures);

    assertEquals(2, hub.uploads.size());
    for (JSONObject upload : hub.uploads) {
      assertEquals(3, upload.getInt("policyModelVersion"));
      assertEquals("<submit id=\"" + upload.getString("assessmentId") + "\"/>", upload.getString("submitData"));
    }
    Assessment q1 = store.getAssessmentById("Q1");
    // A successful upload clears the submit data and stores the hub's load-after-submit data and
    // its new context.
    assertEquals(Assessment.Status.SUBMITTED, q1.getStatus());
    assertNull(q1.getSubmitData());
    assertEquals("<loaded id=\"Q1\"/>", q1.getLoadAfterSubmitData());
    assertEquals("ctx-after-Q1", q1.getDataConnectionContext());
    Assessment q2 = store.getAssessmentById("Q2");
    // A failed upload is marked SUBMISSION_FAILED, keeps its submit data, and adds one entry to
    // the failures list.
    assertEquals(Assessment.Status.SUBMISSION_FAILED, q2.getStatus());
    assertEquals("<submit id=\"Q2\"/>", q2.getSubmitData());
    assertEquals(Assessment.Status.IN_PROGRESS, store.getAssessmentById("N1").getStatus());
    assertEquals(1, failures.size());
    assertEquals("Rejected by the connection", failures.get(0).getErrorMessage());
    // Only the accepted upload produces a status update, and it is COMPLETED.
    assertEquals(1, hub.statusUpdates.size());
    assertEquals("Q1", hub.statusUpdates.get(0).getString("id"));
    assertEquals("COMPLETED", hub.statusUpdates.get(0).getString("status"));
    assertEquals(1, updates.size());
    assertEquals("Q1", ((AssessmentUpdate)updates.get(0)).getAssessmentId());
  }

  @Test
  public void aQueuedAssessmentTheHubListsAsOpenIsUploadedWithItsSubmitData() throws Exception {
    hub.addDeployment("Home Visit", 3, "12.2.17", true, false, new byte[] {1});
    store.createPolicyModel("Home Visit", 3, new byte[] {1}, false);
    store.createAssessment("Q1", "Queued one", "Home Visit", new byte[] {9}, 5L,
      Assessment.Status.QUEUED_FOR_SUBMISSION, null, "<submit id=\"Q1\"/>", null, "ctx-Q1");
    // The hub lists Q1 as OPEN with seed data, as if it were new. The queued row on the device is
    // still uploaded and marked submitted rather than seeded again.
    hub.addAssessment("Q1", "OPEN", "Queued one", "Home Visit", "<seed/>");
    service.basicLogin(LoopbackHub.USER, LoopbackHub.SECRET);

    service.synchronizeWithHub(null, failures);

    assertEquals(1, hub.uploads.size());
    assertEquals("<submit id=\"Q1\"/>", hub.uploads.get(0).getString("submitData"));
    assertEquals(Assessment.Status.SUBMITTED, store.getAssessmentById("Q1").getStatus());
  }

  @Test
  public void aNewVersionOfADataConnectedModelRegeneratesSubmitDataAndDropsAssessmentsTheHubLost() throws Exception {
    // The two versions differ only in their timezone attribute.
    byte[] version3 = policyModel("Home Visit", "GMT");
    byte[] version4 = policyModel("Home Visit", "UTC");
    store.createPolicyModel("Home Visit", 3, version3, true);
    // Both assessments hold the snapshot of a new interview on version 3.
    byte[] snapshot = InterviewRuntime.startInterview("Home Visit", version3).generateSnapshot(true);
    store.createAssessment("C1", "Complete", "Home Visit", snapshot, 5L, Assessment.Status.COMPLETE, null,
      "<old-submit/>", null, "ctx-C1");
    store.createAssessment("L1", "Lost on the hub", "Home Visit", snapshot, 5L, Assessment.Status.COMPLETE, null,
      "<old-submit/>", null, "ctx-L1");
    // The fifth argument true makes version 4 data-connected, as the assertion below checks.
    hub.addDeployment("Home Visit", 4, "12.2.17", true, true, version4);
    // The hub lists only C1, so L1 is dropped from the device.
    hub.addAssessment("C1", "IN_PROGRESS", "Complete", "Home Visit", null);
    service.basicLogin(LoopbackHub.USER, LoopbackHub.SECRET);

    service.synchronizeWithHub(null, failures);

    assertTrue(store.getPolicyModelById("Home Visit").isDataConnected());
    assertEquals(Arrays.asList("C1"), store.getAssessmentIds());
    String submitData = store.getAssessmentById("C1").getSubmitData();
    // C1's submit data is generated again from its snapshot under version 4, replacing the old
    // value, and its status stays COMPLETE.
    assertTrue(submitData, submitData.startsWith("<") && !submitData.equals("<old-submit/>"));
    assertEquals(Assessment.Status.COMPLETE, store.getAssessmentById("C1").getStatus());
  }

  private static byte[] policyModel(String name, String timeZone) throws Exception {
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
      zip.putNextEntry(new java.util.zip.ZipEntry("rulebase.xml"));
      zip.write(("<rulebase name=\"" + name + "\" timezone=\"" + timeZone + "\"/>").getBytes(StandardCharsets.UTF_8));
      zip.closeEntry();
    }
    return bytes.toByteArray();
  }

  @Test
  public void aForbiddenCallIsReportedAsMissingPermission() throws Exception {
    service.basicLogin(LoopbackHub.USER, LoopbackHub.SECRET);
    // From here on every hub call answers 403, which the sync reports as HubPermissionException
    // with the hub's message.
    hub.forcedStatus = 403;
    try {
      service.synchronizeWithHub(null, failures);
      fail();
    } catch (HubPermissionException ex) {
      assertEquals("Forbidden : User lacks the Mobile Assessor role", ex.getMessage());
    }
  }

  /**
   * Records "started", each progress percent, "finished" and errors, in the order they arrive;
   * status messages are ignored.
   */
  private static class RecordingListener implements com.oracle.determinations.mobile.event.SyncProgressListener {
    final List<String> events = new ArrayList<String>();

    public void progress(int percent) {
      events.add(Integer.toString(percent));
    }

    public void status(String message) {
    }

    public void started() {
      events.add("started");
    }

    public void finished() {
      events.add("finished");
    }

    public void error(String errorMessage) {
      events.add("error " + errorMessage);
    }
  }
}
