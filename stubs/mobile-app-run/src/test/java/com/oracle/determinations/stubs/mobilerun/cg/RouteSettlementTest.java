package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Purpose 17: the route settlement summary opened for the signed-in sales rep. */
public class RouteSettlementTest {
  @Test
  public void aSettlementSummaryIsOpenedForTheSalesRep() throws Exception {
    run("invoke #{data.CGBaseDC.generateSummaryForRouteSettlement()}");
    String summary = "#{data.CGBaseDC.__ORACO__RoutePresettlement_cMaster.get(0)";
    assertEquals("ORA_ACO_SETTLEMENT_OPEN", run("get " + summary + ".__ORACO__Status_c}"));
    assertEquals("801", run("get " + summary + ".__ORACO__Resource_Id_c}"));
    assertEquals("Jordan Field", run("get " + summary + ".__ORACO__Resource_c}"));
    assertEquals("0", run("get " + summary + ".__ORACO__Balance_c}"));
  }
}
