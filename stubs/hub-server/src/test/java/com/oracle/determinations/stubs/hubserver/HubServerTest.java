package com.oracle.determinations.stubs.hubserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.DeployProjectCommand;
import com.oracle.determinations.hub.exec.DownloadDeploymentCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.mobile.DatabasePersistenceService;
import com.oracle.determinations.mobile.HubUpdateService;
import com.oracle.determinations.mobile.error.HubException;
import com.oracle.determinations.mobile.error.InvalidRefreshTokenException;
import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.model.AssessmentSubmissionFailure;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The hub server on a hub database of its own (made with the hub's create and seed scripts on the
 * MariaDB server that hub.test.jdbc.* name), driven by the admin tool's upload and download commands
 * and by the mobile client's sync.
 */
public class HubServerTest {

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static final String SERVER_URL = System.getProperty("hub.test.jdbc.url", "jdbc:mariadb://127.0.0.1:3306/");
  private static final String DB_USER = System.getProperty("hub.test.jdbc.user", "opahub");
  private static final String DB_PASSWORD = System.getProperty("hub.test.jdbc.password", "opahub");
  private static final String PASSWORD = "Passw0rd!x";
  private static final String DATABASE = "hubserver_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);

  private static HubServer hub;

  @BeforeClass
  public static void startHub() throws Exception {
    try (Connection c = DriverManager.getConnection(SERVER_URL, DB_USER, DB_PASSWORD); Statement s = c.createStatement()) {
      s.execute("CREATE DATABASE " + DATABASE);
    }
    String sqlDir = System.getProperty("hub.sql.dir", "../../002_determinations/sql");
    try (Connection c = DriverManager.getConnection(SERVER_URL + DATABASE, DB_USER, DB_PASSWORD)) {
      for (String script : new String[] {"opahub_create_tables_mysql.sql", "opahub_seed_data.sql"}) {
        try (InputStream in = new FileInputStream(new File(sqlDir, script))) {
          HubExecUtil.executeSQLStream(c, in);
        }
      }
    }
    Properties settings = new Properties();
    settings.setProperty(HubServerSettings.PORT, "0");
    settings.setProperty(HubServerSettings.JDBC_URL, SERVER_URL + DATABASE);
    settings.setProperty(HubServerSettings.JDBC_USER, DB_USER);
    settings.setProperty(HubServerSettings.JDBC_PASSWORD, DB_PASSWORD);
    hub = new HubServer(new HubServerSettings(settings));
    hub.start();
    createUser("deployer", "Project Author", "Project Admin");
    createUser("mobile", "Mobile User");
  }

  @AfterClass
  public static void stopHub() throws Exception {
    if (hub != null) {
      hub.stop();
    }
    try (Connection c = DriverManager.getConnection(SERVER_URL, DB_USER, DB_PASSWORD); Statement s = c.createStatement()) {
      s.execute("DROP DATABASE IF EXISTS " + DATABASE);
    }
  }

  private static void createUser(String name, String... roles) throws Exception {
    Map<String, List<String>> collections = Collections.singletonMap("Default Collection", Arrays.asList(roles));
    ServiceLocator.getInstance().getUserService().createUser(name, new java.util.HashMap<String, List<String>>(collections),
        name, null, PASSWORD, false, false, PermissionContext.getInternalSystemPermissionContext());
  }

  @Test
  public void uploadThenDownloadThroughTheAdminTool() throws Exception {
    File project = project("Benefits", "12.2.17.346");

    // a new deployment needs -confirmCreate
    DeployProjectCommand refused = upload("Benefits", project, "-activate");
    assertTrue(refused.isSuccess());
    assertFalse(download("Benefits", "1", folder.newFile()).isSuccess());

    assertTrue(upload("Benefits", project, "-activate", "-confirmCreate").isSuccess());
    File downloaded = new File(folder.getRoot(), "Benefits-1.zip");
    DownloadDeploymentCommand download = download("Benefits", "1", downloaded);
    assertTrue(download.getErrorMessage(), download.isSuccess());
    assertArrayEquals(Files.readAllBytes(project.toPath()), Files.readAllBytes(downloaded.toPath()));

    // replacing the active version needs -confirmReplaceActive; the latest version is downloaded without -version
    File second = project("Benefits", "12.2.17.346", "second");
    upload("Benefits", second, "-activate");
    assertTrue(upload("Benefits", second, "-activate", "-confirmReplaceActive").isSuccess());
    File latest = new File(folder.getRoot(), "Benefits-latest.zip");
    assertTrue(download("Benefits", null, latest).isSuccess());
    assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(latest.toPath()));
    assertEquals(2, ServiceLocator.getInstance().getDeploymentService()
        .getActivatedDeploymentVersion("Benefits", PermissionContext.getInternalSystemPermissionContext()).getDeploymentVersion());
  }

  @Test
  public void mobileSyncReceivesTheUploadedPolicyModel() throws Exception {
    assertTrue(upload("Home Visit", project("Home Visit", "12.2.17.346"), "-activate", "-confirmCreate").isSuccess());
    hub.getMobileAssessments().open("A1", "Visit to Smith", "Home Visit", "<seed/>", "ctx-1");
    DatabasePersistenceService store = new DatabasePersistenceService(folder.newFile().getPath());
    HubUpdateService sync = new HubUpdateService(store);
    sync.setHubUrl(hub.getUrl());
    assertEquals("12.2.17", sync.getHubVersion());
    sync.basicLogin("mobile", PASSWORD);

    List<AssessmentSubmissionFailure> failures = new ArrayList<AssessmentSubmissionFailure>();
    sync.synchronizeWithHub(null, failures);

    assertTrue(store.getPolicyModelIds().contains("Home Visit"));
    assertArrayEquals(rulebase("Home Visit"), store.getPolicyModelById("Home Visit").getData());
    assertEquals("<seed/>", store.getAssessmentById("A1").getSeedData());
    assertEquals("ctx-1", store.getAssessmentById("A1").getDataConnectionContext());
    assertEquals(MobileAssessments.IN_PROGRESS, hub.getMobileAssessments().get("A1").getStatus());

    // the completed assessment's data is uploaded on the next sync
    Assessment a1 = store.getAssessmentById("A1");
    store.updateAssessment("A1", a1.getDescription(), "Home Visit", new byte[] {1}, a1.getInterviewLastModified(),
        Assessment.Status.QUEUED_FOR_SUBMISSION, a1.getSeedData(), "<submit/>", null, a1.getDataConnectionContext());
    sync.synchronizeWithHub(null, failures);
    assertEquals("<submit/>", hub.getMobileAssessments().get("A1").getSubmitData());
    assertEquals(MobileAssessments.COMPLETED, hub.getMobileAssessments().get("A1").getStatus());
    assertEquals(Assessment.Status.SUBMITTED, store.getAssessmentById("A1").getStatus());
    assertTrue(failures.isEmpty());
  }

  @Test
  public void webLoginTokensAreRefreshedAndARefreshTokenStaysValidUntilRevoked() throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(hub.getUrl() + "/authenticate/mobile?ui=min").openConnection();
    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    try (OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8)) {
      out.write("userName=mobile&password=" + java.net.URLEncoder.encode(PASSWORD, "UTF-8"));
    }
    assertEquals(200, conn.getResponseCode());
    assertEquals("mobile", conn.getHeaderField("OPA-Mobile-Username"));
    String refreshToken = conn.getHeaderField("OPA-Mobile-RefreshToken");

    HubUpdateService sync = new HubUpdateService(new DatabasePersistenceService(folder.newFile().getPath()));
    sync.setHubUrl(hub.getUrl());
    sync.setAccessToken(conn.getHeaderField("OPA-Mobile-AccessToken"), 0);
    sync.setRefreshToken(refreshToken);
    sync.synchronizeWithHub(null, new ArrayList<AssessmentSubmissionFailure>());
    assertEquals(refreshToken, sync.getRefreshToken());
    sync.setAccessToken(sync.getAccessToken(), 0);
    sync.synchronizeWithHub(null, new ArrayList<AssessmentSubmissionFailure>());

    ServiceLocator.getInstance().getSecurityTokenService().revokeToken(refreshToken);
    sync.setAccessToken(sync.getAccessToken(), 0);
    try {
      sync.synchronizeWithHub(null, new ArrayList<AssessmentSubmissionFailure>());
      fail();
    } catch (InvalidRefreshTokenException expected) {
    }
  }

  @Test
  public void wrongPasswordIsRefused() throws Exception {
    HubUpdateService sync = new HubUpdateService(new DatabasePersistenceService(folder.newFile().getPath()));
    sync.setHubUrl(hub.getUrl());
    try {
      sync.basicLogin("mobile", "wrong");
      fail();
    } catch (HubException ex) {
      assertEquals("Unauthorized : Bad credentials for client_credentials", ex.getMessage());
    }
    assertNull(sync.getAccessToken());

    try {
      upload("Refused", project("Refused", "12.2.17.346"), "-confirmCreate", "-hubpass=wrong");
      fail();
    } catch (HubRuntimeException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("Authentication failed"));
    }
    DownloadDeploymentCommand download = new DownloadDeploymentCommand(new Properties(), new String[] {
        "-huburl=" + hub.getUrl(), "-hubuser=deployer", "-hubpass=wrong", "-deployname=Refused"});
    download.exec();
    assertFalse(download.isSuccess());
  }

  //
  // the admin tool's commands, as its command line runs them
  //

  private static DeployProjectCommand upload(String name, File project, String... switches) throws Exception {
    List<String> args = new ArrayList<String>(Arrays.asList("-huburl=" + hub.getUrl(), "-hubuser=deployer",
        "-deployname=" + name, "-deployzip=" + project.getPath(), "-message=uploaded by the test"));
    args.addAll(Arrays.asList(switches));
    if (!args.stream().anyMatch(a -> a.startsWith("-hubpass="))) {
      args.add("-hubpass=" + PASSWORD);
    }
    DeployProjectCommand command = new DeployProjectCommand(new Properties(), args.toArray(new String[0]));
    command.exec();
    return command;
  }

  private static DownloadDeploymentCommand download(String name, String version, File target) throws Exception {
    List<String> args = new ArrayList<String>(Arrays.asList("-huburl=" + hub.getUrl(), "-hubuser=deployer",
        "-hubpass=" + PASSWORD, "-deployname=" + name, "-deployzip=" + target.getPath()));
    if (version != null) {
      args.add("-version=" + version);
    }
    DownloadDeploymentCommand command = new DownloadDeploymentCommand(new Properties(), args.toArray(new String[0]));
    command.exec();
    return command;
  }

  //
  // project archives
  //

  /** The compiled rulebase of a policy model: what the mobile client syncs. */
  private static byte[] rulebase(String name) throws Exception {
    return zip("rulebase.xml", ("<rulebase name=\"" + name + "\"/>").getBytes(StandardCharsets.UTF_8));
  }

  /** A project archive as the authoring tool exports it: project file and compiled rulebase. */
  private static File project(String name, String productVersion, String... notes) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      zip.putNextEntry(new ZipEntry(name + ".xprj"));
      zip.write(("<project product-version=\"" + productVersion + "\" notes=\"" + String.join(" ", notes) + "\"/>")
          .getBytes(StandardCharsets.UTF_8));
      zip.putNextEntry(new ZipEntry("output/" + name + ".zip"));
      zip.write(rulebase(name));
    }
    File file = folder.newFile();
    Files.write(file.toPath(), out.toByteArray());
    return file;
  }

  private static byte[] zip(String entry, byte[] content) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      ZipEntry zipEntry = new ZipEntry(entry);
      zipEntry.setTime(0L); // the same bytes each time it is made
      zip.putNextEntry(zipEntry);
      zip.write(content);
    }
    return out.toByteArray();
  }
}
