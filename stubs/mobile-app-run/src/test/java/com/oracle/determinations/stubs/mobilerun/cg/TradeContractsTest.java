package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Purpose 20: the trade contracts of an account, with their status meaning. */
public class TradeContractsTest {
  @Test
  public void theAccountsContractsAreListedWithTheirStatus() throws Exception {
    run("set #{pageFlowScope.organizationId} = 1001");
    run("invoke #{data.CGBaseDC.fetchCGContracts()}");
    String contracts = "#{data.CGBaseDC.__ORACO__CGContract_cMaster";
    assertEquals("1", run("get " + contracts + ".size()}"));
    assertEquals("Acme 2027 shelf contract", run("get " + contracts + ".get(0).RecordName}"));
    assertEquals("Active", run("get " + contracts + ".get(0).status}"));
  }
}
