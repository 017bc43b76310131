package com.oracle.determinations.stubs.mobilerun.cg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.oracle.determinations.stubs.crmrest.CrmRestServer;
import com.oracle.determinations.stubs.mobilerun.MobileAppRun;

import java.io.File;
import java.nio.file.Files;

import oracle.adfmf.host.Host;
import oracle.adfmf.host.launcher.Launcher;

import oracle.apps.mobile.persistence.TypeLibrary;

/**
 * The consumer-goods app started once for the tests as a user starts it (the README's start): the
 * replacement CRM REST server on 127.0.0.1 (a free port), the container settings pointing every connection
 * at it, then the launcher over the app's descriptor. Tests type EL commands through {@link #run(String)}.
 */
final class CgApp {
  private static MobileAppRun app;
  private static CrmRestServer server;
  private static Launcher launcher;
  private static File root;

  private CgApp() {
  }

  static synchronized Launcher launcher() throws Exception {
    if (launcher == null) {
      root = Files.createTempDirectory("cg-app").toFile();
      app = MobileAppRun.start(true, 0, root, null, null);
      server = app.getServer();
      launcher = app.getLauncher();
      Runtime.getRuntime().addShutdownHook(new Thread(CgApp::shutdown));
      awaitTypes();
      initialDownload();
    }
    return launcher;
  }

  /**
   * The first start's initial download, as the Initialize feature runs it: the route of the signed-in
   * user and its offline packages from the server into the local store. Waits (60 s at most) for it.
   */
  private static void initialDownload() throws Exception {
    if (!extraProfile.isEmpty()) {
      profileOptions(extraProfile);
    }
    extraRows.forEach((resource, rows) -> server.getResource(resource).getRows().addAll(rows));
    // The seeded shipment is the route's shipment of the day (only today's shipments require quantities).
    for (org.json.JSONObject row : server.getResource("__ORACO__ShipmentDSD_c").getRows()) {
      row.put("__ORACO__ShipmentDate_c", java.time.LocalDate.now().toString());
    }
    // The Initialize feature loads the script engine of the customer's scripts, then downloads.
    run("invoke #{SetupBean.initScriptEngine()}");
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getClass().getName().endsWith("ScriptEngineLoader")) {
        thread.join(30000);
      }
    }
    run("invoke #{InitializeBean.initialize()}");
    long end = System.currentTimeMillis() + 60000;
    // The download ends its background task when the packages are stored and the route accepted.
    while (!recorded("endBackgroundTask") && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
  }

  /** Profile options of the user put before the seeded ones (the first of a name counts), set by a test class before the app starts. */
  static String extraProfile = "";

  /** Rows put on the server beside the seeded ones (by resource), set by a test class before the app starts. */
  static final java.util.Map<String, java.util.List<org.json.JSONObject>> extraRows = new java.util.HashMap<>();

  /** Waits (30 s at most) until the type library has built every type of its document from the server in the background. */
  private static void awaitTypes() throws Exception {
    String document = new String(Files.readAllBytes(new File(oracle.adfmf.util.Utility.getStorageLocations().getActiveDirectory(),
                                                             ".adf/META-INF/TypeLibrary.xml").toPath()), "UTF-8");
    java.util.regex.Matcher type =
      java.util.regex.Pattern.compile("<type [^>]*id=\"([^\"]+)\" resourceName=\"([^\"]+)\"").matcher(document);
    long end = System.currentTimeMillis() + 30000;
    while (type.find()) {
      // (types of resources this server does not have are never built)
      while (server.getResource(type.group(2)) != null && !TypeLibrary.getInstance().hasType(type.group(1)) &&
             !TypeLibrary.getInstance().hasType(type.group(2)) &&
             System.currentTimeMillis() < end) {
        Thread.sleep(20);
      }
    }
  }

  private static void shutdown() {
    try {
      app.stop();
    } catch (Exception e) {
      // the JVM ends anyway
    }
    delete(root);
  }

  private static void delete(File file) {
    File[] children = file.listFiles();
    for (int i = 0; children != null && i < children.length; i++) {
      delete(children[i]);
    }
    file.delete();
  }

  static CrmRestServer server() throws Exception {
    launcher();
    return server;
  }

  static File root() throws Exception {
    launcher();
    return root;
  }

  /** Runs one command and returns its result text; an error result fails the test. */
  static String run(String command) throws Exception {
    String result = launcher().execute(command);
    assertFalse(command + " gave " + result, result != null && result.startsWith("!"));
    return result == null ? null : result.substring(2);
  }

  /** Runs several commands, returning the last result. */
  static String runAll(String... commands) throws Exception {
    String result = null;
    for (String command : commands) {
      result = run(command);
    }
    return result;
  }

  /**
   * Types text that only has characters a number may have but is none, "1&2" then "2_", into a line's quantity
   * (quantity: its listener's change command, without the value): the line is in error, counted once over the
   * errors counted before (count: the EL of the page's count).
   */
  static void typeQuantitiesThatAreNoNumber(String quantity, String count, int errors) throws Exception {
    run(quantity + "1&2");
    assertEquals("true", run("get #{bindings.showQuantErrorMessage.inputValue}"));
    assertEquals(String.valueOf(errors + 1), run("get " + count));
    run(quantity + "2_");
    assertEquals(String.valueOf(errors + 1), run("get " + count));
  }

  /** Types a whole number into that line's quantity: its error is cleared and no longer counted. */
  static void typeQuantityThatIsANumber(String quantity, String count, int errors, String number) throws Exception {
    run(quantity + number);
    assertEquals("false", run("get #{bindings.showQuantErrorMessage.inputValue}"));
    assertEquals(String.valueOf(errors), run("get " + count));
  }

  /**
   * Puts profile options before the signed-in user's seeded ones on the server ("NAME:value;" pairs, as the
   * consumer-goods code reads them) and has the app read its user settings again.
   */
  private static void profileOptions(String options) throws Exception {
    for (org.json.JSONObject row : server().getResource("userSettings").getRows()) {
      if ("jordan".equals(row.optString("UserName"))) {
        row.put("ProfileOptions", options + row.optString("ProfileOptions"));
      }
    }
    run("invoke #{UserSettingsBean.reset()}");
  }

  /** Syncs as the user does from the pending-sync page and waits (20 s at most) until the queue of pending changes is empty. */
  static void sync() throws Exception {
    run("action #{PendingSyncBean.syncActionListener}");
    long end = System.currentTimeMillis() + 20000;
    while (!runAll("invoke #{PendingTransactions.refresh()}", "get #{PendingTransactions.pendingTransactions.size()}").equals("0") &&
           System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    // the sync ends as the app closes its popup and goes offline again: the user acts after that
    while (!oracle.apps.mobile.util.Utility.isOffline() && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
  }

  /** The server's row of a resource whose attribute has the value. */
  static org.json.JSONObject serverRow(String resource, String attribute, String value) throws Exception {
    for (org.json.JSONObject row : server().getResource(resource).getRows()) {
      if (value.equals(row.optString(attribute))) {
        return row;
      }
    }
    throw new AssertionError("no " + resource + " with " + attribute + " " + value);
  }

  /** Whether the container was asked for something (JavaScript, navigation, device) whose record holds the text. */
  static boolean recorded(String text) {
    for (String call : Host.getRecord()) {
      if (call.contains(text)) {
        return true;
      }
    }
    return false;
  }
}
