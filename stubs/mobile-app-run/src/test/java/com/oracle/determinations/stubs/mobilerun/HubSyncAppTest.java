package com.oracle.determinations.stubs.mobilerun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.stubs.crmrest.CrmRestServer;
import com.oracle.determinations.stubs.mobilerun.cg.CgHub;
import com.oracle.determinations.stubs.hubserver.MobileAssessments;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import oracle.adfmf.framework.model.MafElContext;
import oracle.adfmf.host.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The mobile app's hub integration run from the app's start (the container launcher over the app
 * descriptor), driven by EL commands as the pages would, against the hub server replacement on a
 * hub database of its own (made on the MariaDB server hub.test.jdbc.* name).
 */
public class HubSyncAppTest {

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static CgHub hub;
  /** The version the hub reports: newer than the app's. */
  private static final String HUB_VERSION = "12.2.30";
  /** One CRM server for every start of the app: the app's type definitions keep its address. */
  private static CrmRestServer crm;

  private File root;
  private MobileAppRun app;

  @BeforeClass
  public static void startHub() throws Exception {
    hub = new CgHub("<attribute name=\"store_name\" type=\"text\" text=\"the store's name\"/>"
        + "<screen id=\"s1\" title=\"Store\"><control type=\"input\" id=\"c1\" attribute=\"store_name\" text=\"Store name\"/>"
        + "</screen>", HUB_VERSION);
    crm = CrmRestServer.withShippedData().start("127.0.0.1", 0);
    // the hub the surveys come from is a profile option of the CRM user
    for (JSONObject user : crm.getResource("userSettings").getRows()) {
      user.put("ProfileOptions", "__ORACO__MOBILE_OPA_HUB_URL:" + hub.getUrl() + ";");
    }
  }

  @AfterClass
  public static void stopHub() throws Exception {
    if (hub != null) {
      hub.stop();
    }
    if (crm != null) {
      crm.stop();
    }
  }

  @After
  public void stopApp() throws Exception {
    if (app != null) {
      app.stop();
    }
  }

  //
  // the jobs
  //

  @Test
  public void hubVersionIsCheckedBeforeTheWebViewLoginOpens() throws Exception {
    startApp();
    run("set #{applicationScope.settingsPage.newHubUrl} = " + hub.getUrl() + "/");
    run("action #{applicationScope.settingsPage.handleSettingsEdit}");
    assertEquals(HUB_VERSION, run("get #{preferenceScope.application.hub.version}"));
    assertEquals(hub.getUrl() + "/authenticate/mobile?ui=min", externalLogin()[0]);

    run("set #{applicationScope.settingsPage.newHubUrl} = http://127.0.0.1:1/opa-hub");
    assertEquals("! oracle.adfmf.framework.exception.AdfException: "
        + "The hub could not be reached. Check the hub URL and its certificate.",
        app.execute("action #{applicationScope.settingsPage.handleSettingsEdit}"));
  }

  @Test
  public void webViewLoginSyncsPolicyModelsAndAssessments() throws Exception {
    hub.getServer().getMobileAssessments().open("A1", "Visit to Smith", CgHub.MODEL, "<seed/>", "ctx-1");
    startApp();
    webViewLogin(hub.getUrl());

    assertEquals("[" + CgHub.MODEL + "]", run("invoke #{applicationScope.integrationBean.persistenceService.getPolicyModelIds()}"));
    assertEquals("<seed/>", run("invoke #{applicationScope.integrationBean.persistenceService.getAssessmentById('A1').getSeedData()}"));
    assertEquals(MobileAssessments.IN_PROGRESS, hub.getServer().getMobileAssessments().get("A1").getStatus());
    assertEquals("mobile", run("get #{applicationScope.integrationBean.username}"));
    assertEquals("true", run("get #{applicationScope.integrationBean.loggedIntoHub}"));
    assertTrue(Host.getRecord().contains("invokeContainerJavaScriptFunction(" + Host.getFeatureId()
        + ", adf.mf.api.amx.doNavigation, [download])"));
  }

  @Test
  public void queuedAssessmentIsUploadedAtTheNextSync() throws Exception {
    hub.getServer().getMobileAssessments().open("Q1", "Visit to Jones", CgHub.MODEL, null, "ctx-q");
    startApp();
    webViewLogin(hub.getUrl());
    run("invoke #{applicationScope.integrationBean.persistenceService.updateAssessment('Q1', 'Visit to Jones', '"
        + CgHub.MODEL + "', null, 0, 'QUEUED_FOR_SUBMISSION', null, '<submitted/>', null, 'ctx-q')}");

    run("invoke #{applicationScope.downloadProgressPage.doSync()}");
    long end = System.currentTimeMillis() + 30000;
    while (!MobileAssessments.COMPLETED.equals(hub.getServer().getMobileAssessments().get("Q1").getStatus())
        && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    assertEquals(MobileAssessments.COMPLETED, hub.getServer().getMobileAssessments().get("Q1").getStatus());
    assertEquals("<submitted/>", hub.getServer().getMobileAssessments().get("Q1").getSubmitData());
    assertEquals("SUBMITTED", run("invoke #{applicationScope.integrationBean.persistenceService.getAssessmentById('Q1').getStatus()}"));
  }

  @Test
  public void assessmentTheRestartedHubListsAsCancelledIsRemovedAtTheNextSync() throws Exception {
    hub.getServer().getMobileAssessments().open("C1", "Visit to Green", CgHub.MODEL, null, "ctx-c");
    startApp();
    webViewLogin(hub.getUrl());
    assertEquals("true", run("invoke #{applicationScope.integrationBean.persistenceService.getAssessmentIds().contains('C1')}"));

    File data = folder.newFile();
    Files.write(data.toPath(), ("{\"assessments\":[{\"id\":\"C1\",\"policyModel\":\"" + CgHub.MODEL
        + "\",\"status\":\"CANCELLED\"}]}").getBytes(StandardCharsets.UTF_8));
    hub.restart(data);
    run("invoke #{applicationScope.downloadProgressPage.doSync()}");
    awaitValue("false", "invoke #{applicationScope.integrationBean.persistenceService.getAssessmentIds().contains('C1')}");
  }

  @Test
  public void passwordLoginOfTheSurveySettingsSyncsThePolicyModels() throws Exception {
    startApp();
    run("set #{preferenceScope.application.loginsetting.opaUsername} = mobile");
    run("set #{preferenceScope.application.loginsetting.opaPassword} = " + CgHub.PASSWORD);
    run("invoke #{SurveyService.cacheOPASurveys()}");
    awaitValue("[" + CgHub.MODEL + "]", "invoke #{applicationScope.integrationBean.persistenceService.getPolicyModelIds()}");
    assertEquals(hub.getUrl(), run("get #{preferenceScope.application.hub.url}"));
  }

  @Test
  public void storedRefreshTokenLogsInAtTheNextStartsAndARevokedOneAsksForTheWebViewLogin() throws Exception {
    startApp();
    webViewLogin(hub.getUrl());
    String refreshToken = run("get #{applicationScope.integrationBean.refreshToken}");

    // the app starts again, twice: the stored refresh token gets a new access token for each sync
    for (int start = 0; start < 2; start++) {
      restartApp();
      assertEquals(hub.getUrl(), run("get #{preferenceScope.application.hub.url}"));
      run("invoke #{applicationScope.downloadProgressPage.doSync()}");
      awaitValue("true", "get #{applicationScope.integrationBean.loggedIntoHub}");
      assertNull(externalLogin());
    }

    // revoked on the hub, the stored one is refused at the next start
    ServiceLocator.getInstance().getSecurityTokenService().revokeToken(refreshToken);
    restartApp();
    assertEquals(refreshToken, run("get #{applicationScope.integrationBean.refreshToken}"));
    run("invoke #{applicationScope.downloadProgressPage.doSync()}");
    String[] login = awaitExternalLogin();
    assertEquals("#{applicationScope.assessmentsPage.processSuccessfulLogin}", login[1]);
    run("invoke " + login[1].replace("}", "('" + webViewReply(login[0], CgHub.PASSWORD) + "')}"));
    awaitValue("true", "get #{applicationScope.integrationBean.loggedIntoHub}");
  }

  @Test
  public void anotherUserConfirmedAtTheSettingsLoginKeepsTheHubUrl() throws Exception {
    startApp();
    webViewLogin(hub.getUrl());
    restartApp();
    run("action #{applicationScope.settingsPage.handleLogin}");
    String[] login = externalLogin();
    JSONObject reply = new JSONObject(webViewReply(login[0], CgHub.PASSWORD));
    reply.put("OPA-Mobile-Username", "another");
    run("invoke " + login[1].replace("}", "('" + reply + "')}"));
    run("action #{applicationScope.settingsPage.handleNewUserReLoginConfirmation}");
    assertEquals("another", run("get #{applicationScope.integrationBean.username}"));
    assertEquals(hub.getUrl(), run("get #{preferenceScope.application.hub.url}"));
  }

  @Test
  public void settingsAreKeptInThePropertiesFileAcrossStarts() throws Exception {
    startApp();
    assertEquals("false", run("get #{applicationScope.integrationBean.eulaAccepted}"));
    run("set #{applicationScope.integrationBean.eulaAccepted} = true");
    run("set #{applicationScope.integrationBean.loginPromptedFirstLaunch} = true");
    assertEquals("Version 12.2.17.346", run("get #{applicationScope.integrationBean.appVersionAsString}"));
    // the version of the hub checked on the settings page is a preference the device keeps
    run("set #{applicationScope.settingsPage.newHubUrl} = " + hub.getUrl());
    run("action #{applicationScope.settingsPage.handleSettingsEdit}");

    restartApp();
    assertEquals(HUB_VERSION, run("get #{preferenceScope.application.hub.version}"));
    assertEquals("true", run("get #{applicationScope.integrationBean.eulaAccepted}"));
    assertEquals("true", run("get #{applicationScope.integrationBean.loginPromptedFirstLaunch}"));
    assertEquals("false", run("get #{applicationScope.integrationBean.hubInitialized}"));
    Properties stored = new Properties();
    try (InputStream in = new FileInputStream(new File(root, "data/mobile-determinations.properties"))) {
      stored.load(in);
    }
    assertEquals("true", stored.getProperty("eulaAccepted"));
  }

  @Test
  public void syncProgressAndLastSyncedTextAreShown() throws Exception {
    startApp();
    webViewLogin(hub.getUrl());
    assertEquals("100", run("get #{applicationScope.downloadProgressPage.syncProgress}"));
    assertEquals("Now", run("get #{PrettyDateFormatter.getTimeAgo(applicationScope.integrationBean.hubLastSynced)}"));

    run("set #{applicationScope.integrationBean.hubLastSynced} = " + (System.currentTimeMillis() - 5 * 60 * 1000 - 5000));
    assertEquals("5 minutes ago",
        run("get #{PrettyDateFormatter.getTimeAgo(applicationScope.integrationBean.hubLastSynced)}"));
  }

  @Test
  public void backgroundSyncFetchesNewAssessmentsAndLogsThem() throws Exception {
    // the app as shipped with a background sync every half second
    ClassLoader shipped = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(new ClassLoader(shipped) {
      @Override
      public InputStream getResourceAsStream(String name) {
        return ".adf/META-INF/opa/deployment.properties".equals(name)
            ? new java.io.ByteArrayInputStream("app.deployment.update.interval=500".getBytes(StandardCharsets.UTF_8))
            : super.getResourceAsStream(name);
      }
    });
    try {
      startApp();
      webViewLogin(hub.getUrl());
      hub.getServer().getMobileAssessments().open("B1", "Visit to Brown", CgHub.MODEL, null, "ctx-b");

      awaitValue("Visit to Brown",
          "invoke #{applicationScope.integrationBean.persistenceService.getAssessmentById('B1').getDescription()}");
      awaitValue("true", "invoke #{applicationScope.logs.logEntries.toString().contains('Assessment B1 (" + CgHub.MODEL + "): ADD')}");
    } finally {
      Thread.currentThread().setContextClassLoader(shipped);
    }
  }

  @Test
  public void interviewPageAnswersTheScriptsCalls() throws Exception {
    startApp();
    webViewLogin(hub.getUrl());
    launchSurvey();
    run("invoke #{viewScope.interviewPage.init()}");
    String html = run("get #{viewScope.interviewPage.html}");
    assertTrue(html, html.contains("var interviewPage = {") && html.contains("window.getUnsubmittedScreenData"));
    assertEquals(CgHub.MODEL, run("get #{viewScope.interviewPage.pageTitle}"));
    String goalState = run("get #{applicationScope.activeInterviewSession.sessionContext.currentGoalState}");

    JSONObject screen = submit(goalState, "{\"operation\":\"getScreen\"}");
    assertEquals("s1", screen.getJSONObject("screen").getString("id"));
    assertEquals("pong", submit(goalState, "{\"operation\":\"ping\"}").getString("response"));
    JSONObject submitted = submit(goalState, "{\"operation\":\"submitScreen\",\"data\":" + answer("Corner Shop") + "}");
    assertTrue(submitted.toString(), submitted.getBoolean("displayNextScreen"));
    assertTrue(run("invoke #{applicationScope.activeInterviewSession.exportData(false, false)}").contains("Corner Shop"));
    JSONObject whatIf = submit(goalState, "{\"operation\":\"whatIf\",\"data\":" + answer("Beta") + "}");
    assertFalse(whatIf.toString(), whatIf.has("error"));
    JSONObject restarted = submit(goalState, "{\"operation\":\"restart\"}");
    assertTrue(restarted.toString(), restarted.has("goalState"));
    for (String operation : new String[] {"navigate", "exit"}) {
      JSONObject navigated = submit(goalState, "{\"operation\":\"" + operation + "\",\"nextUri\":\""
          + screen.getString("jsonInvestigateUri") + "\",\"data\":" + answer("Gamma") + "}");
      assertFalse(navigated.toString(), navigated.has("rawMessage"));
    }
    assertTrue(run("invoke #{applicationScope.activeInterviewSession.exportData(false, false)}").contains("Gamma"));
    JSONObject refused = submit(goalState, "{\"operation\":\"navigate\"}");
    assertEquals("Invalid value '<undefined>' for parameter 'nextUri'.", refused.getString("rawMessage"));
  }

  @Test
  public void surveyIsSavedAndResumedByTemplateTargetAndActivity() throws Exception {
    startApp();
    webViewLogin(hub.getUrl());
    launchSurvey();
    run("invoke #{viewScope.interviewPage.init()}");
    String goalState = run("get #{applicationScope.activeInterviewSession.sessionContext.currentGoalState}");
    // the template's parameters seed the interview
    assertTrue(run("invoke #{applicationScope.activeInterviewSession.exportData(false, false)}").contains("Acme Stores"));
    submit(goalState, "{\"operation\":\"submitScreen\",\"data\":" + answer("Corner Shop") + "}");

    run("set #{viewScope.parentName} = GenericSurveyMaster");
    run("set #{applicationScope.surveyTemplateId} = 501");
    run("invoke #{applicationScope.library.saveInprogressInterview()}");
    assertEquals("IN_PROGRESS",
        run("invoke #{applicationScope.integrationBean.persistenceService.getAssessmentById('5011001A7').getStatus()}"));

    launchSurvey();
    assertTrue(run("invoke #{applicationScope.activeInterviewSession.exportData(false, false)}").contains("Corner Shop"));
  }

  @Test
  public void surveyAnswersAreSavedAsASurveyResult() throws Exception {
    startApp();
    webViewLogin(hub.getUrl());
    launchSurvey();
    run("invoke #{viewScope.interviewPage.init()}");
    String goalState = run("get #{applicationScope.activeInterviewSession.sessionContext.currentGoalState}");
    submit(goalState, "{\"operation\":\"submitScreen\",\"data\":" + answer("Corner Shop") + "}");

    run("set #{applicationScope.surveyTemplate} = " + CgHub.MODEL);
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("invoke #{data.Appointments.commitSurveyResponse('GenericSurveyMaster')}");
    List<JSONObject> results = crm.getResource("surveyResults").getRows();
    assertEquals(1, results.size());
    assertEquals("1001", results.get(0).getString("AssessedObjectId"));
    assertTrue(results.get(0).toString(), results.get(0).toString().contains("Corner Shop"));
  }

  //
  // the app and the web view
  //

  private void startApp() throws Exception {
    root = folder.newFolder();
    MafElContext.clearScopes();
    Host.clearRecord();
    app = MobileAppRun.start(false, 0, root, MobileAppRun.writeSettings(root, crm), null);
  }

  /** Stops the app and starts it again on the same storage root, with nothing kept in memory. */
  private void restartApp() throws Exception {
    app.stop();
    MafElContext.clearScopes();
    Host.clearRecord();
    app = MobileAppRun.start(false, 0, root, MobileAppRun.writeSettings(root, crm), null);
  }

  private String run(String command) {
    String result = app.execute(command);
    if (!result.startsWith("= ")) {
      fail(command + " " + result);
    }
    return result.substring(2);
  }

  private void awaitValue(String expected, String command) throws InterruptedException {
    long end = System.currentTimeMillis() + 30000;
    String value = app.execute(command);
    while (!("= " + expected).equals(value) && System.currentTimeMillis() < end) {
      Thread.sleep(100);
      value = app.execute(command);
    }
    assertEquals(command, "= " + expected, value);
  }

  /** Opens the store visit survey of template 501 for target record 1001 in activity A7, as the survey list does. */
  private void launchSurvey() throws Exception {
    run("set #{applicationScope.surveyTemplate} = Store visit survey");
    run("set #{applicationScope.surveyTemplateId} = 501");
    run("set #{applicationScope.targetRecordId} = 1001");
    run("set #{applicationScope.activityId} = A7");
    run("invoke #{applicationScope.library.launchGenericSurveyInterview()}");
    assertEquals("true", run("get #{applicationScope.showTargetSurvey}"));
  }

  /** A request of the interview script to the page bean. */
  private JSONObject submit(String goalState, String json) {
    return new JSONObject(run("invoke #{viewScope.interviewPage.submit('" + goalState + "', '" + json + "')}"));
  }

  private static String answer(String storeName) {
    return "[{\"entityId\":\"global\",\"instances\":[{\"entityId\":\"global\",\"instanceName\":\"global\","
        + "\"collected\":[],\"relationships\":[],\"uploads\":[],\"attributes\":[{\"attributeId\":\"store_name\","
        + "\"value\":\"" + storeName + "\"}]}]}]";
  }

  /** The landing URL and the EL callback of the last web-view login the app opened, or null. */
  private static String[] externalLogin() {
    String found = null;
    for (String call : Host.getRecord()) {
      if (call.contains(", externalLogin, [")) {
        found = call;
      }
    }
    if (found == null) {
      return null;
    }
    String args = found.substring(found.indexOf(", externalLogin, [") + 18, found.length() - 2);
    return args.split(", ");
  }

  private static String[] awaitExternalLogin() throws InterruptedException {
    long end = System.currentTimeMillis() + 30000;
    while (externalLogin() == null && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    assertNotNull("no web-view login opened", externalLogin());
    return externalLogin();
  }

  /** The user types the name and password into the hub's login page; the page hands back the tokens. */
  private static String webViewReply(String landingUrl, String password) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(landingUrl).openConnection();
    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    try (OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8)) {
      out.write("userName=mobile&password=" + URLEncoder.encode(password, "UTF-8"));
    }
    assertEquals(200, conn.getResponseCode());
    JSONObject reply = new JSONObject();
    for (String key : new String[] {"OPA-Mobile-AccessToken", "OPA-Mobile-AccessToken-Expiry", "OPA-Mobile-RefreshToken",
        "OPA-Mobile-Username", "OPA-Mobile-Session-ID"}) {
      reply.put(key, conn.getHeaderField(key));
    }
    return reply.toString();
  }

  /** Sets the hub on the settings page, logs in through the web view and waits for the first sync. */
  private void webViewLogin(String hubUrl) throws Exception {
    run("set #{applicationScope.settingsPage.newHubUrl} = " + hubUrl);
    run("action #{applicationScope.settingsPage.handleSettingsEdit}");
    String[] login = externalLogin();
    assertEquals("#{applicationScope.settingsPage.handleReLoginSuccess}", login[1]);
    run("invoke " + login[1].replace("}", "('" + webViewReply(login[0], CgHub.PASSWORD) + "')}"));
    awaitValue("true", "get #{applicationScope.integrationBean.hubInitialized}");
  }
}
