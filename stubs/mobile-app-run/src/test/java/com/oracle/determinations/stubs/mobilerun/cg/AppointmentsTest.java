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

  /** The route checked in again, on the phone and the tablet, keeps the id of the check-in just made, not of an older one. */
  @Test
  public void aRouteCheckedInAgainKeepsTheNewCheckInsId() throws Exception {
    run("invoke #{data.Appointments.checkInRoute('P-1')}");
    for (String control : new String[] { "#{data.Appointments.", "#{data.CGTabletDC." }) {
      String plate = control.contains("Tablet") ? "T-1" : "P-2";
      run("invoke " + control + "checkInRoute('" + plate + "')}");
      String history = "get " + control + "__ORACO__RouteCheckInHist_cDetail";
      String checkedIn = null;
      for (int i = 0; i < Integer.parseInt(run(history + ".size()}")); i++) {
        if (run(history + ".get(" + i + ").Id}").equals(run("get #{pageFlowScope.RouteCheckInId}"))) {
          checkedIn = run(history + ".get(" + i + ").__ORACO__Plate_c}");
        }
      }
      assertEquals(control, plate, checkedIn);
    }
  }
}
