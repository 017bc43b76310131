package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import oracle.adfmf.host.Host;

import org.junit.Test;

/** The calendar of appointments from the downloaded route. */
public class AppointmentsTest {
  @Test
  public void theAppointmentsOfTheRouteAreListed() throws Exception {
    run("invoke #{data.Appointments.searchAppointments()}");
    String appointments = "#{data.Appointments.ActivityMaster";
    assertEquals("2", run("get " + appointments + ".size()}"));
    assertEquals("Store visit Acme Foods", run("get " + appointments + ".get(0).Subject}"));
    assertEquals("null", run("get #{pageFlowScope.ApptSearchMessage}"));
  }

  /** An appointment's detail opens its location in the maps app and as a link. */
  @Test
  public void theAppointmentsLocationIsOpened() throws Exception {
    run("set #{pageFlowScope.itemKey} = 3001");
    run("page ActivityDetailPageDef");
    Host.clearRecord();
    run("action #{applicationScope.AppUtilBean.launchMapForAppt}");
    run("action #{applicationScope.AppUtilBean.launchUrlForAppt}");
    assertTrue(Host.getRecord().toString(), CgApp.recorded("launchDefaultApp, [GMAPS, 100 Congress Ave, Austin, TX 78701]"));
    assertTrue(Host.getRecord().toString(), CgApp.recorded("launchDefaultApp, [URL, 100 Congress Ave, Austin, TX 78701]"));
  }
}
