package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import com.oracle.determinations.stubs.crmrest.Resource;

import org.json.JSONObject;
import org.junit.Test;

/** The retail audit of the store's shelves flags products out of stock and checks the counts typed in. */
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
    // the product's audit page checks the shelf stock typed in
    run("set #{pageFlowScope.itemKey} = 4302");
    run("page __ORACO__Inventory_cEditPageDef");
    assertEquals("14", run("get #{bindings.__ORACO__ShelfStock_c.inputValue}"));
    run("change #{pageFlowScope.InventoryValidation.onShelfStockValueChange} = 1x");
    assertEquals("true", run("get #{bindings.showQuantErrorMessageInShelfStock.inputValue}"));
    run("change #{pageFlowScope.InventoryValidation.onShelfStockValueChange} = 7");
    assertEquals("false", run("get #{bindings.showQuantErrorMessageInShelfStock.inputValue}"));
  }

  /** On the audit list a shelf stock typed in a row is checked on that row (its key), not on the list's current row. */
  @Test
  public void aShelfStockTypedInTheListIsCheckedOnItsRow() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("page __ORACO__Inventory_cMasterPageDef");
    String audit = "#{data.CGBaseDC.__ORACO__Inventory_cMaster";
    run("set #{pageFlowScope.rowKey} = " + audit + ".get(1).key}");
    run("change #{pageFlowScope.InventoryValidation.onShelfStockValueChange} = 1x");
    assertEquals("true", run("get " + audit + ".get(1).showQuantErrorMessageInShelfStock}"));
    assertEquals("null", run("get " + audit + ".get(0).showQuantErrorMessageInShelfStock}"));
  }

  /** A location picked narrows the audit list to the products there; all locations bring the whole list back. */
  @Test
  public void aLocationPickedNarrowsTheAudit() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("flow __ORACO__Inventory_cBean");
    run("page __ORACO__Inventory_cMasterPageDef");
    run("change #{pageFlowScope.__ORACO__Inventory_cBean.locationChange} = Chiller");
    assertEquals("1 INV-4302", run("get #{pageFlowScope.InventoryObjRowCount} #{data.CGBaseDC.__ORACO__Inventory_cMaster.get(0).RecordName}"));
    run("change #{pageFlowScope.__ORACO__Inventory_cBean.locationChange} = All locations");
    assertEquals("2", run("get #{pageFlowScope.InventoryObjRowCount}"));
  }

  /** Products picked for a merchandising location are stored with it and reach the server on sync. */
  @Test
  public void productsPickedForAMerchandisingLocationAreSynced() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("set #{applicationScope.listOfMultipleRows} = #{[{'bindings': {'Id': {'inputValue': '4301'}}}]}");
    run("invoke #{data.CGBaseDC.addMerchLocAssoc('1302', 'Front end cap', null, null)}");
    run("invoke #{data.CGBaseDC.fetchInventoryObjects()}");
    String item = "#{data.CGBaseDC.__ORACO__Inventory_cMaster.get(0)";
    assertEquals("1302 Front end cap", run("get " + item + ".__ORACO__MerchandisingLocation_Id_c} " + item + ".__ORACO__MerchandisingLocation_c}"));
    CgApp.sync();
    JSONObject served = CgApp.server().getResource("__ORACO__Inventory_c").getRows().get(0);
    assertEquals("1302 Front end cap", served.optString("__ORACO__MerchandisingLocation_Id_c") + " " + served.optString("__ORACO__MerchandisingLocation_c"));
  }

  /** The out-of-stock flag the audit sets on an empty shelf is not in the seeded row (the server answers it null): saved, it reaches the local store and the server. */
  @Test
  public void anOutOfStockFlagFirstSetIsStoredAndSynced() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("set #{pageFlowScope.itemKey} = 4301");
    run("page __ORACO__Inventory_cEditPageDef");
    assertEquals("true", run("get #{bindings.__ORACO__OutOfStock_c.inputValue}"));
    assertEquals("backInventory", run("invoke #{data.CGBaseDC.commitInventoryAudit()}"));
    run("invoke #{data.CGBaseDC.fetchObjects('__ORACO__Inventory_cEdit', ['default'])}");
    assertEquals("true", run("get #{data.CGBaseDC.__ORACO__Inventory_cEdit.get(0).__ORACO__OutOfStock_c}"));
    CgApp.sync();
    Resource server = CgApp.server().getResource("__ORACO__Inventory_c");
    assertEquals("true", server.find(server.getRows(), "4301").optString("__ORACO__OutOfStock_c"));
  }
}
