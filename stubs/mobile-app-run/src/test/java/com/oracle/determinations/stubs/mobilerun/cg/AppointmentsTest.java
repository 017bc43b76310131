package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Purpose 6: the calendar of appointments from the downloaded route. */
public class AppointmentsTest {
  @Test
  public void theAppointmentsOfTheRouteAreListed() throws Exception {
    run("invoke #{data.Appointments.searchAppointments()}");
    String appointments = "#{data.Appointments.ActivityMaster";
    assertEquals("2", run("get " + appointments + ".size()}"));
    assertEquals("Store visit Acme Foods", run("get " + appointments + ".get(0).Subject}"));
    assertEquals("null", run("get #{pageFlowScope.ApptSearchMessage}"));
  }
}
