package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Purpose 15: returnable containers, the running balance of a container class. */
public class ContainersTest {
  @Test
  public void containerBalancesAddUpPerContainerClass() throws Exception {
    run("invoke #{data.CGBaseDC.commitCurrentBalanceForContainerClass('502', '')}");
    assertEquals("0", run("invoke #{data.CGBaseDC.fetchCurrentBalanceForContainerClass('502')}"));
    run("invoke #{data.CGBaseDC.commitCurrentBalanceForContainerClass('502', '5')}");
    run("invoke #{data.CGBaseDC.commitCurrentBalanceForContainerClass('502', '7')}");
    assertEquals("12", run("invoke #{data.CGBaseDC.fetchCurrentBalanceForContainerClass('502')}"));
  }
}
