package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Business plans behind an account's objectives, with their status meaning. */
public class BusinessPlansTest {
  @Test
  public void accountObjectivesLeadToTheirBusinessPlans() throws Exception {
    run("set #{pageFlowScope.partyId} = 1001");
    run("invoke #{data.CGBaseDC.fetchBusinessPlanObjective()}");
    assertEquals("Y", run("get #{applicationScope.RestApiR131805orAbove}"));
    assertEquals("1", run("get #{data.CGBaseDC.businessPlansMaster.size()}"));
    assertEquals("2027 Acme plan", run("get #{data.CGBaseDC.businessPlansMaster.get(0).Name}"));
    assertEquals("Active", run("get #{data.CGBaseDC.businessPlansMaster.get(0).StatusMeaning}"));
  }
}
