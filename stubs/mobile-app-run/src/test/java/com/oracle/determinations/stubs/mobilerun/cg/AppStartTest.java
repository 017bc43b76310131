package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.recorded;
import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** App start (lifecycle listener), demo mode and back. */
public class AppStartTest {
  @Test
  public void startSetsPlatformAndEulaThenDemoModeIsEnteredAndLeft() throws Exception {
    assertEquals("android", run("get #{applicationScope.platform}"));
    assertEquals("Y", run("get #{applicationScope.didAcceptEULA}"));
    assertEquals("N", run("get #{preferenceScope.application.IsDisableLoginPage}"));

    run("action #{SetupBean.navigateToDemoMode}");
    assertEquals("true", run("get #{preferenceScope.application.isInDemoMode}"));
    assertEquals("INPROGRESS", run("get #{preferenceScope.application.DownloadedRouteStatus}"));
    assertTrue(recorded("Demo_Initialize"));

    run("invoke #{LoginPageUtils.proceedToDemoMode}");
    run("set #{preferenceScope.application.isInDemoMode} = false");
    assertEquals("false", run("get #{preferenceScope.application.isInDemoMode}"));
  }
}
