package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.recorded;
import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The customer's before-save script on retail audit lines refuses a negative shelf stock. */
public class ScriptHooksTest {
  @Test
  public void theBeforeSaveScriptRefusesANegativeShelfStock() throws Exception {
    run("set #{pageFlowScope.itemKey} = 4302");
    run("invoke #{data.CGBaseDC.fetchInventoryEdit()}");
    String line = "#{data.CGBaseDC.__ORACO__Inventory_cEdit.get(0).__ORACO__ShelfStock_c}";
    run("set " + line + " = -2");
    assertEquals("", run("invoke #{data.CGBaseDC.commitInventoryAudit()}"));
    assertTrue(recorded("Shelf stock cannot be negative"));

    run("set " + line + " = 12");
    assertEquals("backInventory", run("invoke #{data.CGBaseDC.commitInventoryAudit()}"));
  }
}
