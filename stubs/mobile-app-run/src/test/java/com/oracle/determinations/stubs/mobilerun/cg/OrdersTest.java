package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Purpose 11: the account's orders with their derived numbers, and the reasons offered to cancel one. */
public class OrdersTest {
  @Test
  public void ordersAreListedAndCancelReasonsOffered() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("invoke #{data.Appointments.fetchOrderMaster()}");
    String orders = "#{data.Appointments.__ORACO__OrderDSD_cMaster";
    assertEquals("1", run("get " + orders + ".size()}"));
    assertEquals("ORD", run("get #{data.Appointments.getDerivedOrderNumber('ORD-5001')}"));
    run("invoke #{data.CGBaseDC.fetchOrderCancel()}");
    assertEquals("2", run("get #{pageFlowScope.OrderCancelLookupCodes.size()}"));
  }
}
