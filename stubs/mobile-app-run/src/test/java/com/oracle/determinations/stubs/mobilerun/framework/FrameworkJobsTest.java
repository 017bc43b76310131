package com.oracle.determinations.stubs.mobilerun.framework;

import com.oracle.determinations.stubs.crmrest.CrmRestServer;
import com.oracle.determinations.stubs.mobilerun.MobileAppRun;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import oracle.adfmf.host.Host;
import oracle.adfmf.host.PageDefinitions;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;

import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The mobile framework's jobs run from the app's start as a user drives it: the app is
 * started once by the container stand-in's launcher over its descriptor, against the replacement CRM REST
 * server on 127.0.0.1 (a free port), and each test types EL commands. The command-line start is in {@link CommandLineStartTest}.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrameworkJobsTest {
  private static MobileAppRun app;
  private static CrmRestServer server;

  @BeforeClass
  public static void start() throws Exception {
    app = MobileAppRun.start(true, 0, Files.createTempDirectory("framework-jobs").toFile(), null, null);
    server = app.getServer();
  }

  @AfterClass
  public static void stop() throws Exception {
    app.stop();
  }

  /** Runs a command that must succeed; returns its value. */
  private static String run(String command) {
    String result = app.execute(command);
    assertTrue(command + " gave " + result, result.startsWith("= "));
    return result.substring(2);
  }

  /** Reads an expression until it has the wanted value (20 s at most); returns the last value. */
  private static String await(String expression, String wanted) throws InterruptedException {
    String value = null;
    for (int i = 0; i < 200 && !wanted.equals(value); i++) {
      value = run("get " + expression);
      if (!wanted.equals(value)) {
        Thread.sleep(100);
      }
    }
    return value;
  }

  private static long requestsTo(String pathPart) {
    return server.getRequestLog().stream().filter(line -> line.contains(pathPart)).count();
  }

  private static JSONObject serverAccount(String name) {
    synchronized (server.getResource("accounts").getRows()) {
      for (JSONObject row : server.getResource("accounts").getRows()) {
        if (name.equals(row.optString("OrganizationName"))) {
          return row;
        }
      }
    }
    return null;
  }

  @Test
  public void j01LoadsTypesFromTheServersDescribe() {
    run("invoke #{RouterBean.loadTypes}");
    assertEquals("PartyId", run("get #{TypeLibrary.getInstance().getTypeDefinition('accounts').primaryKey}"));
    assertTrue(run("get #{TypeLibrary.getInstance().getTypeDefinition('AccountsMaster').queryMap.keySet()}")
               .contains("simpleSearch"));
    assertTrue(requestsTo("/accounts/describe") > 0);
    assertEquals("true", run("get #{TypeLibrary.getInstance().hasType('contacts')}"));
  }

  @Test
  public void j02BrowsesSearchesAndSortsAccounts() {
    run("invoke #{data.AccountsDC.fetchObjects('AccountsMaster', null)}");
    assertEquals("Acme Stores", run("get #{data.AccountsDC.AccountsMaster[0].OrganizationName}"));
    run("set #{pageFlowScope.searchText} = Ev");
    run("invoke #{data.AccountsDC.search('AccountsMaster', 'remote')}");
    assertEquals("1", run("get #{data.AccountsDC.AccountsMaster.size()}"));
    assertEquals("Evergreen Pharmacy", run("get #{data.AccountsDC.AccountsMaster[0].OrganizationName}"));
    assertTrue(requestsTo("q=OrganizationName+LIKE+'Ev*'&orderBy=lower(OrganizationName):asc") > 0);
    assertEquals("Corner Market",
                 run("get #{TypeLibrary.getInstance().getPersistenceObject('accounts', '1003').OrganizationName}"));
  }

  @Test
  public void j03CreatesUpdatesAndDeletesAnAccount() {
    run("invoke #{data.AccountsDC.addNewObject('accounts')}");
    run("set #{data.AccountsDC.accounts[0].OrganizationName} = Fresh Foods");
    run("invoke #{data.AccountsDC.commitType('accounts')}");
    JSONObject created = serverAccount("Fresh Foods");
    String id = String.valueOf(created.get("PartyId"));
    assertEquals(id, run("get #{data.AccountsDC.accounts[0].PartyId}"));

    run("set #{data.AccountsDC.accounts[0].City} = Reno");
    run("invoke #{data.AccountsDC.commitType('accounts')}");
    assertEquals("Reno", serverAccount("Fresh Foods").getString("City"));
    assertTrue(server.getRequestLog().stream().anyMatch(line -> line.startsWith("PATCH ") && line.endsWith("/accounts/" + id)));

    // a page passes the row's key
    run("invoke #{data.AccountsDC.deleteItem('accounts', data.AccountsDC.accounts[0].getKey())}");
    assertEquals(null, serverAccount("Fresh Foods"));
  }

  @Test
  public void j04ReadsTheOfflineCacheWithoutTheNetwork() {
    run("invoke #{data.AccountsDC.fetchObjects('ContactsMaster', null)}");
    run("network off");
    try {
      run("invoke #{Utility.recalculateIsOffline()}");
      long asked = requestsTo("/contacts?");
      assertEquals("2", run("get #{TypeLibrary.getInstance().getPersistenceObjects('ContactsMaster', null, 0, 15, "
                            + "'default', null, 'LOCAL').size()}"));
      run("invoke #{data.AccountsDC.fetchObjects('ContactsMaster', null)}");
      assertEquals("Ortiz", run("get #{data.AccountsDC.ContactsMaster[1].LastName}"));
      assertEquals(asked, requestsTo("/contacts?"));
    } finally {
      run("network on");
      run("invoke #{Utility.recalculateIsOffline()}");
    }
  }

  @Test
  public void j05QueuesOfflineWritesAndSendsThemOnSync() throws Exception {
    run("network off");
    run("invoke #{Utility.recalculateIsOffline()}");
    run("invoke #{data.AccountsDC.addNewObject('accounts')}");
    run("set #{data.AccountsDC.accounts[0].OrganizationName} = Offline Outfitters");
    run("invoke #{data.AccountsDC.commitType('accounts')}");
    run("invoke #{data.PendingTransactionQDataControl.refresh()}");
    assertEquals("1", run("get #{data.PendingTransactionQDataControl.pendingTransactions.size()}"));
    assertEquals(null, serverAccount("Offline Outfitters"));

    run("network on");
    run("invoke #{Utility.recalculateIsOffline()}");
    run("invoke #{data.PendingTransactionQDataControl.sync()}");
    for (int i = 0; i < 200 && serverAccount("Offline Outfitters") == null; i++) {
      Thread.sleep(100);
    }
    assertTrue(serverAccount("Offline Outfitters") != null);
    run("invoke #{data.PendingTransactionQDataControl.refresh()}");
    assertEquals("0", await("#{data.PendingTransactionQDataControl.pendingTransactions.size()}", "0"));
  }

  @Test
  public void j06ServesDemoModeFromTheDemoFiles() {
    long asked = requestsTo("/accounts");
    run("set #{preferenceScope.application.isInDemoMode} = true");
    run("invoke #{Utility.demoModeChanged()}");
    try {
      run("invoke #{data.AccountsDC.fetchObjects('accounts', null)}");
      assertEquals("Demo Bakery", run("get #{data.AccountsDC.accounts[0].OrganizationName}"));
      assertEquals(asked, requestsTo("/accounts"));
    } finally {
      run("set #{preferenceScope.application.isInDemoMode} = false");
      run("invoke #{Utility.demoModeChanged()}");
    }
  }

  @Test
  public void j07ReadsTheUsersSettingsThroughTheProfileOptionsFinder() {
    assertEquals("EMEA", run("get #{UserSettingsBean.getInstance().get('Territory')}"));
    assertTrue(requestsTo("/userSettings?") > 0 &&
               requestsTo("finder=ProfileOptionsFinder;UserName=jordan") > 0);
  }

  @Test
  public void j08KeepsSavedSearchesAndTheDefaultOne() {
    // LargeAccounts is for sales managers only; the user is a sales representative.
    assertEquals("2", run("get #{data.AccountsDC.savedSearches.size()}"));
    assertEquals("MyAccounts", run("get #{SavedSearchBean.getDefaultSavedSearch('AccountsMaster')}"));
    run("invoke #{data.AccountsDC.markSavedSearchAsDefault('AccountsMaster', 'AustinAccounts')}");
    assertEquals("AustinAccounts", run("get #{SavedSearchBean.getDefaultSavedSearch('AccountsMaster')}"));
    run("set #{pageFlowScope.savedSearch} = AustinAccounts");
    run("invoke #{data.AccountsDC.advancedSearch('AccountsMaster')}");
    assertEquals("2", run("get #{data.AccountsDC.AccountsMaster.size()}"));
    assertEquals("Austin", run("get #{data.AccountsDC.AccountsMaster[0].City}"));
    assertEquals("Austin", run("get #{data.AccountsDC.AccountsMaster[1].City}"));
  }

  @Test
  public void j09RunsTheCustomerScriptsOfAnAccount() {
    // what the app's setup does on its loader thread, here at once
    run("invoke #{CXScriptEngineManager.init()}");
    // a create page: the new row alone
    run("invoke #{data.AccountsDC.AccountsMaster.clear()}");
    run("invoke #{data.AccountsDC.addNewObject('AccountsMaster')}");
    assertEquals("Austin", run("get #{data.AccountsDC.AccountsMaster[0].City}"));
    run("set #{data.AccountsDC.AccountsMaster[0].OrganizationName} = Scripted Stores");
    run("set #{data.AccountsDC.AccountsMaster[0].Revenue} = 5");
    run("invoke #{data.AccountsDC.commit()}");
    assertEquals("Austin", serverAccount("Scripted Stores").getString("City"));

    run("invoke #{data.AccountsDC.AccountsMaster.clear()}");
    run("invoke #{data.AccountsDC.addNewObject('AccountsMaster')}");
    run("set #{data.AccountsDC.AccountsMaster[0].OrganizationName} = Negative Stores");
    run("set #{data.AccountsDC.AccountsMaster[0].Revenue} = -5");
    assertTrue(app.execute("invoke #{data.AccountsDC.commit()}").contains("Revenue cannot be negative"));
    assertEquals(null, serverAccount("Negative Stores"));
  }

  @Test
  public void j10RoutesFeaturesPagesAndIcons() {
    assertEquals("/oracle/apps/crm/mobile/ui/resources/images/accounts_48.png",
                 run("get #{IconUtil.getIconPath('Accounts')}"));
    run("feature Contacts");
    try {
      assertEquals("ContactsMaster", run("get #{FragmentBean.type}"));
      assertEquals("list", run("get #{FragmentBean.pageType}"));
    } finally {
      run("feature Accounts");
    }
    Host.clearRecord();
    run("set #{applicationScope.routerDestination} = Contacts");
    run("action #{RouterBean.GotoFeature}");
    assertTrue(Host.getRecord().toString(), Host.getRecord().contains("gotoFeature(Contacts)"));
    assertEquals("true", run("get #{RouterBean.isAndroid}"));
    run("feature Accounts");
  }

  @Test
  public void j11ReadsTheApplicationConfiguration() {
    assertEquals("Accounts", run("get #{ApplicationConfiguration.defaultFeature}"));
    assertEquals("REMOTE_IF_ONLINE", run("get #{Utility.getDataFetchPolicy()}"));
    assertEquals("true", run("get #{Utility.isScriptsEnabled() and Utility.isUsageTrackingEnabled()}"));
  }

  @Test
  public void j12FollowsDeepLinks() {
    run("invoke #{UrlSchemeRouter.initializeRouting('Account?q=Name:Acme')}");
    run("invoke #{UrlSchemeRouter.route()}");
    assertEquals("Account", run("get #{applicationScope.urlSchemeId}"));
    run("openurl oraclecg://127.0.0.1," + server.getPort() + ",127.0.0.1," + server.getPort() + ",false");
    assertEquals(String.valueOf(server.getPort()), run("get #{preferenceScope.application.loginsetting.port}"));
  }

  @Test
  public void j13ChecksTheServerConfiguration() throws Exception {
    run("invoke #{SavedSearchDataSource('UserPref').deleteRecord('shouldConfigureURL')}");
    run("invoke #{SavedSearchDataSource('UserPref').insertRecord('shouldConfigureURL', 'yes')}");
    assertEquals("yes", run("invoke #{ConfigService.shouldConfigure()}"));
    assertEquals("sb", run("invoke #{ConfigService.shouldConfigure()}"));
    Host.clearRecord();
    run("set #{applicationScope.host} = 127.0.0.1");
    run("set #{applicationScope.port} = " + server.getPort());
    run("invoke #{ConfigService.gotoLogin()}");
    assertTrue(Host.getRecord().toString(), Host.getRecord().contains("resetFeature(Springboard, false)"));
    try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      run("set #{applicationScope.port} = " + closed.getLocalPort());
    }
    assertTrue(app.execute("invoke #{ConfigService.gotoLogin()}").contains("Server is unreachable"));
  }

  @Test
  public void j14KeepsLocalKeyValuePreferences() {
    run("invoke #{SavedSearchDataSource('Prefs').deleteRecord('colour')}");
    assertEquals("true", run("invoke #{SavedSearchDataSource('Prefs').insertRecord('colour', 'red')}"));
    assertEquals("true", run("invoke #{SavedSearchDataSource('Prefs').updateRecord('colour', 'blue')}"));
    assertEquals("blue", run("get #{SavedSearchDataSource('Prefs').getRecord('colour')}"));
  }

  @Test
  public void j15SendsUsageRecordsToTheServer() throws Exception {
    run("invoke #{UsageMonitor.logMapInfo({'action': 'read', 'objectType': 'accounts'})}");
    List<JSONObject> usages = server.getResource("mobileUsages").getRows();
    for (int i = 0; i < 300 && usages.isEmpty(); i++) {
      Thread.sleep(100);
    }
    assertFalse("usage was sent", usages.isEmpty());
    assertEquals("oracle.apps.crm.vertical.cg", usages.get(0).getString("ApplicationId"));
  }

  /** The usage records an upload carries (EventLogRecord: Base64 of Base64 of the gzipped records). */
  private static String usageRecords(JSONObject usage) throws Exception {
    byte[] zipped = Base64.getDecoder().decode(Base64.getDecoder().decode(usage.getString("EventLogRecord")));
    return new String(new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  public void j15bKeepsUsageRecordsWhoseUploadFailedForTheNextPass() throws Exception {
    List<JSONObject> usages = server.getResource("mobileUsages").getRows();
    int sent = usages.size();
    // the server fails the next upload once (at the path of the uploads before)
    String path = server.getRequestLog().stream().filter(line -> line.startsWith("POST ") && line.endsWith("/mobileUsages"))
                  .findFirst().get().substring(5);
    AtomicReference<String> refused = new AtomicReference<String>();
    server.getHttpServer().createContext(path, exchange -> {
      refused.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      server.getHttpServer().removeContext(path);
      exchange.sendResponseHeaders(500, -1);
      exchange.close();
    });
    run("invoke #{UsageMonitor.logMapInfo({'action': 'read', 'objectType': 'first'})}");
    new OfflineCache().setProperty("last_sync_usage", null);
    for (int i = 0; i < 300 && refused.get() == null; i++) {
      Thread.sleep(100);
    }
    // records written before the next pass go to a new log; the refused batch is sent at that pass
    run("invoke #{UsageMonitor.logMapInfo({'action': 'read', 'objectType': 'second'})}");
    for (int i = 0; i < 300 && usages.size() == sent; i++) {
      Thread.sleep(100);
    }
    assertEquals(usageRecords(new JSONObject(refused.get())), usageRecords(usages.get(sent)));
    // the next day's pass sends the new records, and the sent batch not again
    for (int i = 0; i < 300 && new OfflineCache().getProperty("last_sync_usage") == null; i++) {
      Thread.sleep(100);
    }
    new OfflineCache().setProperty("last_sync_usage", null);
    for (int i = 0; i < 300 && usages.size() == sent + 1; i++) {
      Thread.sleep(100);
    }
    String next = usageRecords(usages.get(sent + 1));
    assertTrue(next, next.contains("\"objectType\":\"second\"") && !next.equals(usageRecords(usages.get(sent))));
  }

  @Test
  public void j16ReportsThatTheBusinessCardReaderHasNoEndpoint() {
    Host.clearRecord();
    run("invoke #{data.AccountsDC.scanBusinessCardText('FirstName|LastName', 'Address - City|PostalCode', 'aGVsbG8=')}");
    assertTrue(Host.getRecord().toString(), Host.getRecord().toString().contains("Scan error"));
  }

  @Test
  public void j17LoadsTheElasticSearchEntities() {
    run("invoke #{ElasticDefinition.getInstance().loadElasticDefinition()}");
    assertEquals("[contacts]", run("get #{ElasticDefinition.getInstance().entityMap.keySet()}"));
    assertTrue(requestsTo("/entities?limit=500") > 0);
  }

  @Test
  public void j18TimesModelTransactions() {
    run("set #{ModelStats.enableStats} = #{true}");
    run("invoke #{ModelStats.startTransaction('open contacts')}");
    assertEquals("2", run("get #{TypeLibrary.getInstance().getPersistenceObjects('contacts', null, 0, 15, null, null, "
                          + "'REMOTE').size()}"));
    run("invoke #{ModelStats.endTransaction()}");
    String stats = run("get #{ModelStats.stats}");
    assertTrue(stats, stats.contains("Transaction - open contacts") && stats.contains("Event - RequestRespone"));
  }

  @Test
  public void j19KeepsTheMessageDraftWhenItsPostFails() throws Exception {
    // a message page whose commit fails: its new row, an account, lacks its mandatory name
    PageDefinitions.load(new ByteArrayInputStream(("<pageDefinitions><page id=\"MessageCreatePageDef\">"
        + "<methodAction id=\"Create\" dataControl=\"AccountsDC\" method=\"addNewObject\"><param value=\"accounts\"/></methodAction>"
        + "<attributeValues id=\"ConversationId\"/><attributeValues id=\"Message\"/><attributeValues id=\"ModifiedDate\"/>"
        + "<methodAction id=\"Commit\" dataControl=\"AccountsDC\" method=\"commitType\"><param value=\"accounts\"/></methodAction>"
        + "</page></pageDefinitions>").getBytes(StandardCharsets.UTF_8)));
    run("page MessageCreatePageDef");
    run("set #{RouterBean.osnMessage} = See you at ten");
    run("action #{RouterBean.postOSNMessage}");
    assertEquals("See you at ten", run("get #{bindings.Message.inputValue}"));
    assertEquals("See you at ten", run("get #{RouterBean.osnMessage}"));
  }
}
