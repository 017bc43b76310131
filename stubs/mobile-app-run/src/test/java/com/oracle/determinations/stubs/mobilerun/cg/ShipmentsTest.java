package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The shipments to deliver at the account, with their lines. */
public class ShipmentsTest {
  @Test
  public void theAccountsShipmentsAndLinesAreGatheredForDelivery() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("invoke #{data.CGBaseDC.fetchAllShipmentsForAccount()}");
    assertEquals("Acme Foods", run("get #{pageFlowScope.accountName}"));
    assertEquals("1", run("get #{pageFlowScope.BulkShipmentCollectionCount}"));
    assertEquals("Ready", run("get #{data.CGBaseDC.__ORACO__ShipmentDSD_cMaster.get(0).ShipmentStatus}"));
    assertEquals("2", run("get #{data.CGBaseDC.__ORACO__ShipmentLineDSD_cMaster.size()}"));

    // on the shipments page a tap on a shipment collapses its lines
    run("page __ORACO__ShipmentDSD_cMasterPageDef");
    String shipment = "#{data.Appointments.__ORACO__ShipmentDSD_cMaster.get(0)";
    assertEquals("true", run("get " + shipment + ".isExpand}"));
    run("invoke #{pageFlowScope.__ORACO__ShipmentDSD_cBean.isExpanded('4001')}");
    assertEquals("false", run("get " + shipment + ".isExpand}"));
  }

  /** Products looked for among the account's shipment lines, on the phone and the tablet, leave the van inventory as it is. */
  @Test
  public void searchingTheShipmentLinesLeavesTheVanInventory() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    try {
      for (String control : new String[] { "#{data.Appointments.", "#{data.CGTabletDC." }) {
        run("invoke " + control + "fetchRouteInventoryObjects()}");
        run("invoke " + control + "fetchAllShipmentsForAccount()}");
        run("set #{pageFlowScope.searchText} = a");
        run("invoke " + control + "searchShipmentLineProduct()}");
        assertEquals(control, "3", run("get " + control + "__ORACO__RouteInventory_cMaster.size()}"));
      }
    } finally {
      run("set #{pageFlowScope.searchText} = #{null}");
    }
  }

  /** A shipment delivered at the account: its invoice is made from its order's lines and it is delivered, here and on the server. */
  @Test
  public void aDeliveredShipmentIsInvoiced() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("flow __ORACO__ShipmentDSD_cBean");
    run("page __ORACO__ShipmentDSD_cMasterPageDef");
    run("set #{pageFlowScope.itemKey} = 4001");
    assertEquals("gotoInvoice", run("get #{bindings.commitDeliverShipment.execute}"));
    String invoice = run("get #{pageFlowScope.invRecordName}");
    CgApp.sync();
    assertEquals("ORA_ACO_SHIPMENT_DELIVERED", CgApp.serverRow("__ORACO__ShipmentDSD_c", "Id", "4001").getString("__ORACO__ShipmentStatus_c"));
    assertEquals("ORD-5001", CgApp.serverRow("__ORACO__InvoiceDSD_c", "RecordName", invoice).getString("__ORACO__OrderNumber_c"));
  }
}
