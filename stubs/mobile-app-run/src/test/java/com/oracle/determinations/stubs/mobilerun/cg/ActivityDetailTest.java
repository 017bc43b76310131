package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The tablet's appointment detail, read offline from the local store after the route's download. */
public class ActivityDetailTest {
  /** The detail of the route's second appointment is that appointment, not the first one stored. */
  @Test
  public void theDetailIsTheAppointmentAskedFor() throws Exception {
    run("set #{pageFlowScope.itemKey} = 3002");
    run("network off");
    try {
      run("invoke #{data.CGTabletDC.fetchObjectWithChildTypes('ActivityDetail', '')}");
    } finally {
      run("network on");
    }
    assertEquals("1", run("get #{data.CGTabletDC.ActivityDetail.size()}"));
    assertEquals("3002", run("get #{data.CGTabletDC.ActivityDetail[0].ActivityId}"));
  }
}
