package com.oracle.determinations.stubs.mobilerun.crm;

import static org.junit.Assert.assertFalse;

import com.oracle.determinations.stubs.mobilerun.MobileAppRun;

import java.io.File;
import java.nio.file.Files;

import oracle.adfmf.host.Host;

/**
 * The mobile CRM app started once for the tests as a user starts it (the README's start): the replacement
 * CRM REST server with the BI analytics services it fronts on 127.0.0.1 (a free port), then the launcher
 * over the CRM app's descriptor. Tests type EL commands through {@link #run(String)}.
 */
final class CrmApp {
  static final String DESCRIPTOR = "META-INF/crm-mobile-application.xml";
  private static MobileAppRun app;

  private CrmApp() {
  }

  static synchronized MobileAppRun app() throws Exception {
    if (app == null) {
      File root = Files.createTempDirectory("crm-app").toFile();
      app = MobileAppRun.start(true, 0, root, null, DESCRIPTOR);
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        try {
          app.stop();
        } catch (Exception e) {
          // the JVM ends anyway
        }
      }));
    }
    return app;
  }

  /** Runs one command and returns its result text; an error result fails the test. */
  static String run(String command) throws Exception {
    String result = app().execute(command);
    assertFalse(command + " gave " + result, result != null && result.startsWith("!"));
    return result == null ? null : result.substring(2);
  }

  /** Runs one command and returns what it printed, "= value" or "! error". */
  static String attempt(String command) throws Exception {
    return app().execute(command);
  }

  /** The calls the container recorded (JavaScript, navigation, device) since the last clear. */
  static String record() {
    return String.join("\n", Host.getRecord());
  }

  static void clearRecord() {
    Host.clearRecord();
  }

  /** Waits up to ten seconds for an expression to give the value wanted; returns the last value. */
  static String await(String expression, String wanted) throws Exception {
    String value = null;
    for (int i = 0; i < 100; i++) {
      value = run("get " + expression);
      if (wanted.equals(value)) {
        break;
      }
      Thread.sleep(100);
    }
    return value;
  }
}
