package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Purpose 16: the van inventory of the route, with the quantities the route's shipments require. */
public class RouteInventoryTest {
  @Test
  public void vanInventoryShowsRequiredQuantitiesAndSellability() throws Exception {
    run("invoke #{data.Appointments.fetchRouteInventoryObjects()}");
    assertEquals("101", run("get #{pageFlowScope.RouteId}"));
    String inventory = "#{data.Appointments.__ORACO__RouteInventory_cMaster";
    assertEquals("3", run("get " + inventory + ".size()}"));
    assertEquals("10", run("get " + inventory + ".get(0).RequiredQty}"));
    assertEquals("false", run("get " + inventory + ".get(1).SellableProd}"));
    assertEquals("true", run("get " + inventory + ".get(2).MerchMaterial}"));
  }
}
