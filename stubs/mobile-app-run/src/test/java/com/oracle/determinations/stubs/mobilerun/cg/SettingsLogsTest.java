package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.recorded;
import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sharing the app's logs by mail from the settings, and a server that cannot be reached. */
public class SettingsLogsTest {
  @Test
  public void logsAreMailedWhenTheServerIsReachable() throws Exception {
    // What the app has logged so far (the container keeps the application log in its storage).
    java.nio.file.Path log = new java.io.File(CgApp.root(), "logs/application.log").toPath();
    java.nio.file.Files.createDirectories(log.getParent());
    java.nio.file.Files.write(log, "INFO: route accepted\n".getBytes("UTF-8"));
    run("set #{applicationScope.isUserLoggedIn} = N");
    run("action #{SettingBean.shareLogs}");
    assertTrue(recorded("Retail Execution Mobile Application Log"));
    assertTrue(recorded("Retail Execution.log"));

    // A wrong port in the login settings: the user is told to check the network.
    String port = run("get #{preferenceScope.application.loginsetting.port}");
    run("set #{preferenceScope.application.loginsetting.port} = 1");
    try {
      run("action #{SettingBean.shareLogs}");
      assertTrue(recorded("Please check your network connection."));
    } finally {
      run("set #{preferenceScope.application.loginsetting.port} = " + port);
    }
  }
}
