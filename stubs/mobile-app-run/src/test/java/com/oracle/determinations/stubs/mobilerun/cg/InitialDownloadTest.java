package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The initial download of the user's route and its offline packages into the local store. */
public class InitialDownloadTest {
  @Test
  public void theRoutePackagesAreDownloadedAndReadLocally() throws Exception {
    assertNotEquals("null", run("get #{preferenceScope.application.lastDownloadTime}"));
    assertEquals("101", run("get #{pageFlowScope.RouteId}"));
    List<String> requests = CgApp.server().getRequestLog();
    for (String zip : new String[] { "131", "132", "133", "141" }) {
      assertTrue(zip, requests.stream().anyMatch(r -> r.contains(zip + "/enclosure/FileContents")));
    }
    // After the download the app works on its local store and queues its writes.
    assertEquals("true", run("get #{preferenceScope.application.applicationSettings.isOffline}"));
    assertEquals("", run("get #{preferenceScope.application.traversalErrorMsg}"));

    // The accounts are now read from the local store only.
    run("invoke #{data.CGBaseDC.fetchOrganizationMaster()}");
    assertEquals("3", run("get #{data.CGBaseDC.OrganizationMaster.size()}"));
  }
}
