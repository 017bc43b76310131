package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A rule mapped to an object and an action runs its policy model (synced from the hub) over
 * the object's table, and the outcome's values are put on the object.
 */
public class TaxRulesTest {
  /** The policy model the server's rule template names for submitting a sales order. */
  private static final String MODEL = "Order Tax";
  private static CgHub hub;

  @BeforeClass
  public static void startHub() throws Exception {
    hub = new CgHub();
    // The order's tax is what the model's declaration fixes; the order's total goes in and comes back.
    hub.deploy(MODEL, "<attribute name=\"action\" type=\"text\" text=\"the outcome action\" value=\"update\"/>"
      + "<entity name=\"__ORACO__OrderDSD_c\"><attribute name=\"__ORACO__TotalAmount_c\" type=\"number\" text=\"the total\"/>"
      + "<attribute name=\"__ORACO__Tax_c\" type=\"number\" text=\"the tax\" value=\"6.84\"/></entity>");
    CgApp.extraProfile = "__ORACO__MOBILE_OPA_HUB_URL:" + hub.getUrl() + ";";
  }

  @AfterClass
  public static void stopHub() throws Exception {
    hub.stop();
  }

  @Test
  public void theMappedRuleSetsTheOrdersTax() throws Exception {
    CgHub.syncToTheApp(MODEL);
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("invoke #{data.Appointments.fetchOrderMaster()}");
    String order = "data.Appointments.__ORACO__OrderDSD_cMaster.get(0)";
    String rule = "invoke #{data.Appointments.executeOPARule('ORA_ACO_SALES_ORDER', '%s', '__ORACO__OrderDSD_c', " + order + ")}";

    // No rule is mapped to cancelling an order: nothing runs.
    run(String.format(rule, "ORA_ACO_CANCEL"));
    assertEquals("0", run("get #{" + order + ".__ORACO__Tax_c}"));

    run(String.format(rule, "ORA_ACO_SUBMIT"));
    assertEquals("6.84", run("get #{" + order + ".__ORACO__Tax_c}"));
    assertEquals("82.9", run("get #{" + order + ".__ORACO__TotalAmount_c}"));
  }
}
