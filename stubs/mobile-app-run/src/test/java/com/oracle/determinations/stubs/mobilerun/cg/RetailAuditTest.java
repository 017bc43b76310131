package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Purpose 18: the retail audit of the store's shelves flags products out of stock. */
public class RetailAuditTest {
  @Test
  public void emptyShelvesAreFlaggedOutOfStock() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("invoke #{data.CGBaseDC.fetchInventoryObjects()}");
    String audit = "#{data.CGBaseDC.__ORACO__Inventory_cMaster";
    assertEquals("2", run("get " + audit + ".size()}"));
    assertEquals("STD_ORA_INVENTORY_AUDIT", run("get #{pageFlowScope.SourceObjectForMasterFragment}"));
    assertEquals("true", run("get " + audit + ".get(0).OutOfStock}"));
    assertEquals("false", run("get " + audit + ".get(1).OutOfStock}"));
  }
}
