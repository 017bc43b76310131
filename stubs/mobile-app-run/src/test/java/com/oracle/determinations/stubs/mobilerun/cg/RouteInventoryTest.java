package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.runAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.oracle.determinations.stubs.crmrest.Resource;

import org.junit.Test;

/** The van inventory of the route, with the quantities the route's shipments require. */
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
    // reading the van inventory queues nothing for the server
    run("invoke #{PendingTransactions.refresh()}");
    String queue = "#{PendingTransactions.pendingTransactions";
    for (int i = Integer.parseInt(run("get " + queue + ".size()}")) - 1; i >= 0; i--) {
      assertFalse(run("get " + queue + ".get(" + i + ").primaryKey}").startsWith("420"));
    }
  }

  @Test
  public void aCountIsStoredLocallyAndReachesTheServerOnSync() throws Exception {
    String inventory = "#{data.CGTabletDC.__ORACO__RouteInventory_cMaster";
    // the tablet's van inventory page: the count of product 4201 entered and saved
    run("page __ORACO__RouteInventory_cTabMasterPageDef");
    run("set #{pageFlowScope.itemKey} = 4201");
    run("set #{bindings.__ORACO__SellableQuantity_c.inputValue} = 35");
    assertEquals("save", run("invoke #{data.CGTabletDC.saveMyInventoryActualCount()}"));
    // read again from the local store: 35 sellable and 2 unsellable of product 4201
    run("invoke #{data.CGTabletDC.fetchRouteInventoryObjects()}");
    assertEquals("37", run("get " + inventory + ".get(0).__ORACO__TotalQuantity_c}"));
    CgApp.sync();
    Resource server = CgApp.server().getResource("__ORACO__RouteInventory_c");
    assertEquals("35", server.find(server.getRows(), "4201").optString("__ORACO__SellableQuantity_c"));
    run("invoke #{data.CGTabletDC.fetchRouteInventoryObjects()}");
    assertEquals("37", run("get " + inventory + ".get(0).__ORACO__TotalQuantity_c}"));
  }

  /** A count typed on the tablet's van inventory page shows the page in error only while it is not a valid quantity. */
  @Test
  public void aTypedCountPutsThePageInErrorOnlyWhenInvalid() throws Exception {
    run("page __ORACO__RouteInventory_cTabMasterPageDef");
    run("set #{pageFlowScope.itemKey} = 4201");
    String count = run("get #{bindings.__ORACO__SellableQuantity_c.inputValue}");
    run("set #{bindings.__ORACO__SellableQuantity_c.inputValue} = x");
    run("change #{viewScope.TabRouteInventoryBean.sellableValueChange} = x");
    assertEquals("true", run("get #{pageFlowScope.hasError}"));
    run("set #{bindings.__ORACO__SellableQuantity_c.inputValue} = " + count);
    run("change #{viewScope.TabRouteInventoryBean.sellableValueChange} = " + count);
    assertEquals("false", run("get #{pageFlowScope.hasError}"));
  }

  @Test
  public void aTransferReceivedByQrCodeAddsToTheVanInventory() throws Exception {
    String inventory = "#{data.CGTabletDC.__ORACO__RouteInventory_cMaster";
    run("invoke #{data.CGTabletDC.fetchRouteInventoryObjects()}");
    int first = Integer.parseInt(run("get " + inventory + ".get(0).__ORACO__TotalQuantity_c}"));
    int second = Integer.parseInt(run("get " + inventory + ".get(1).__ORACO__TotalQuantity_c}"));
    // the sending van's QR code: 2 of product 2001 (sellable) and 1 of 2002 (not sellable on this route)
    run("set #{applicationScope.scannedTransfer} = {\"trsId\":\"R7-9\",\"trsType\":1,\"trsDate\":\"2026-12-14\"," +
        "\"trsTime\":\"10:00\",\"routeId\":\"102\",\"products\":[{\"id\":2001,\"sqty\":2,\"tqty\":2},{\"id\":2002,\"sqty\":1,\"tqty\":1}]}");
    run("set #{pageFlowScope.InventoryTransferUtils.inventoryTransferObjectBean} = " +
        "#{InventoryTransferUtils.deserializeInventoryTransferObjectBean(applicationScope.scannedTransfer)}");
    for (int type : new int[] { 4, 5 }) {
      run("invoke #{pageFlowScope.InventoryTransferUtils.changeInventoryTransferTransactionType(" + type + ")}");
      run("invoke #{data.CGTabletDC.insertOrUpdateAllInventoryTransferOperation()}");
    }
    assertEquals(String.valueOf(first + 2), run("get " + inventory + ".get(0).__ORACO__TotalQuantity_c}"));
    assertEquals(String.valueOf(second + 1), run("get " + inventory + ".get(1).__ORACO__TotalQuantity_c}"));
  }

  @Test
  public void aSubmittedCountReachesTheServerAsAnAudit() throws Exception {
    run("invoke #{data.CGTabletDC.submitRouteInventory()}");
    CgApp.sync();
    assertEquals(1, CgApp.server().getResource("__ORACO__InventoryAuditDSD_c").getRows().size());
    // a line a product of the van
    assertEquals(3, CgApp.server().getResource("__ORACO__InvAuditLineDSD_c").getRows().size());
  }

  /** The vehicle inventory filtered to its surplus: the products with more sellable than the shipments require. */
  @Test
  public void theVehicleInventoryIsFilteredToItsSurplus() throws Exception {
    runAll("flow VehicleInventoryBean", "page __ORACO__RouteInventory_cMasterPageDef", "set #{pageFlowScope.savedSearch} = Surplus",
           "change #{pageFlowScope.VehicleInventoryBean.filterVehicleInventory} = Surplus");
    String inventory = "#{data.Appointments.__ORACO__RouteInventory_cMaster";
    assertEquals("1 0", run("get " + inventory + ".get(0).ShowVanInv} " + inventory + ".get(1).ShowVanInv}"));
  }

  /** A transfer to another route picks from the van's products, each with its surplus over what the shipments require. */
  @Test
  public void aTransferPicksFromTheVansProducts() throws Exception {
    run("invoke #{data.CGBaseDC.fetchRouteInventoryTransferPicker()}");
    assertEquals("3", run("get #{pageFlowScope.RouteInvCnt}"));
    String product = "#{data.CGBaseDC.__ORACO__RouteInventoryTransfer_cInventoryProductPicker.get(0)";
    assertEquals(Integer.parseInt(run("get " + product + ".__ORACO__SellableQuantity_c}")) - 10,
                 Integer.parseInt(run("get " + product + ".SurplusOrGapQty}")));
  }
}
