package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.serverRow;
import static org.junit.Assert.assertEquals;

import java.util.Collections;

import com.oracle.determinations.stubs.crmrest.Resource;

import oracle.adfmf.host.Host;

import org.json.JSONObject;
import org.junit.Test;

/** The base data control's pages: promotion combo groups, a return order picked by barcode, contract and objective tasks. */
public class BasePagesTest {
  /**
   * The items of a combo promotion's group follow the group tapped; quantities stepped up count towards their
   * groups, and once each group has its quantity the combo goes into the cart.
   */
  @Test
  public void aComboIsPickedGroupByGroupAndAddedToTheCart() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("set #{pageFlowScope.promotionId} = 7002");
    run("page __ORACO__Promotion_cDetailPageDef");
    String items = "get #{bindings.__ORACO__ComboGroupItemCollection_cIterator.iterator.totalRowCount}";
    assertEquals("2", run("get #{bindings.__ORACO__ComboGroupDSD_cIterator.iterator.totalRowCount}"));
    assertEquals("1", run(items));
    run("set #{pageFlowScope.incrementValue} = Y");
    step("7111");
    step("7111");
    // the juice group still lacks its 1
    assertEquals("Y", run("get #{pageFlowScope.disableAddToCart}"));
    run("set #{pageFlowScope.rowKey} = 7102");
    run("get #{bindings.ComboGroupSetCurrentRowWithKey.execute}");
    assertEquals("2", run(items));
    step("7121");
    assertEquals("1", run("get #{data.Appointments.__ORACO__ComboGroupDSD_cMaster.get(1).totalQuantitySelected}"));
    assertEquals("N", run("get #{pageFlowScope.disableAddToCart}"));
    run("invoke #{bindings.addPromotionDynamicComboToCart.execute}");
    run("invoke #{data.CGBaseDC.fetchShoppingCartDSDMaster()}");
    String cart = "#{data.CGBaseDC.__ORACO__ShoppingCartDSD_cDetail.get(0).__ORACO__ShoppingCartItemCollection_c";
    String ordered = "";
    for (int i = 0; i < Integer.parseInt(run("get " + cart + ".size()}")); i++) {
      if ("7002".equals(run("get " + cart + ".get(" + i + ").__ORACO__Promotion1_Id_c}"))) {
        ordered += run("get " + cart + ".get(" + i + ").__ORACO__Product_Id_c}") + "x" +
          run("get " + cart + ".get(" + i + ").__ORACO__Quantity_c}") + " ";
      }
    }
    assertEquals("2001x2 2002x1 ", ordered);
    // both lines reach the server whole
    CgApp.sync();
    String served = "";
    for (JSONObject cartRow : CgApp.server().getResource("__ORACO__ShoppingCartDSD_c").getRows()) {
      for (JSONObject line : Resource.childRows(cartRow, "__ORACO__ShoppingCartItemCollection_c", false)) {
        if ("7002".equals(line.optString("__ORACO__Promotion1_Id_c"))) {
          served += line.optString("__ORACO__Product_Id_c") + "x" + line.optString("__ORACO__Quantity_c") + " ";
        }
      }
    }
    assertEquals("2001x2 2002x1 ", served);

    // back from the promotion list to the visit's tasks
    run("page __ORACO__Promotion_cMasterPageDef");
    String back = "gotoFeature(__ORACO__StoreVisitTasksCollection_c)";
    int before = Collections.frequency(Host.getRecord(), back);
    run("invoke #{pageFlowScope.PromotionMasterBean.backNavigationFromPromotionMaster(null)}");
    assertEquals(before + 1, Collections.frequency(Host.getRecord(), back));
  }

  /** The + of a combo item of the group in use. */
  private static void step(String item) throws Exception {
    run("set #{pageFlowScope.itemKey} = " + item);
    run("get #{bindings.ComboGroupItemSetCurrentRowWithKey.execute}");
    run("invoke #{pageFlowScope.PromotionDynamicComboBean.onDynamicComboItemQuantityActionListener(null)}");
  }

  /**
   * Products scanned in the catalogue picker go into the tablet's return order; the line tapped stays current when
   * another new line is deleted; the order is submitted and synced.
   */
  @Test
  public void aScannedProductIsReturned() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("set #{applicationScope.tabletAccess} = Y");
    try {
      run("invoke #{applicationScope.ListOfMultipleValues.clear()}");
      run("set #{pageFlowScope.selectedTab} = Products");
      run("page __ORACO__ProdAssortmentLine_cSelectManyListOfValuesPageDef");
      for (String barcode : new String[] { "0012345000017", "0012345000024" }) {
        run("set #{pageFlowScope.scannedBarcode} = " + barcode);
        run("invoke #{bindings.selectItemsForPickerByBarcodeIdForOrderEdit.execute}");
      }
      run("page __ORACO__OrderLineDSD_cReturnEditPageDef");
      run("invoke #{bindings.addInventoryToReturnOrder.execute}");
      assertEquals("2", run("get #{pageFlowScope.returnOrderSize}"));
      String lines = "#{data.Appointments.__ORACO__OrderLineDSD_cReturn";
      String current = "get #{bindings.__ORACO__OrderLineDSD_cReturnIterator.currentRow.instance.__ORACO__Product_Id_c}";
      int water = "2001".equals(run("get " + lines + ".get(0).__ORACO__Product_Id_c}")) ? 0 : 1;
      // the water line (new, without Id) is tapped and expanded, the juice line deleted
      run("set #{pageFlowScope.rowKey} = " + lines + ".get(" + water + ").rowKey}");
      run("set #{pageFlowScope.expanded} = #{pageFlowScope.rowKey}");
      run("get #{bindings.setCurrentRowWithKey1.execute}");
      assertEquals("2001", run(current));
      run("invoke #{data.Appointments.deleteReturnOrderItem(data.Appointments.__ORACO__OrderLineDSD_cReturn.get(" +
          (1 - water) + ").rowKey)}");
      assertEquals("1", run("get #{pageFlowScope.returnOrderSize}"));
      assertEquals("2001", run(current));
      assertEquals("3.49", run("get #{pageFlowScope.totalOrderAmount}"));
      run("set #{pageFlowScope.OrderReturnReasonValue} = DAMAGED");
      run("invoke #{bindings.submitReturnOrder.execute}");
    } finally {
      run("set #{applicationScope.tabletAccess} = #{null}");
    }
    CgApp.sync();
    JSONObject order = serverRow("__ORACO__OrderDSD_c", "__ORACO__ReturnReason_c", "DAMAGED");
    assertEquals("1001", order.getString("__ORACO__Account_Id_c"));
    assertEquals("3.49", order.get("__ORACO__OrderAmount_c").toString());
  }

  /** A contract's tasks and the account's objective tasks are listed; a task completed on its page reaches the server. */
  @Test
  public void contractAndObjectiveTasks() throws Exception {
    run("set #{pageFlowScope.contractId} = 4501");
    run("page ContractTaskMasterPageDef");
    assertEquals("1", run("get #{bindings.ContractTaskMasterIterator.iterator.totalRowCount}"));
    run("set #{pageFlowScope.itemKey} = 3101");
    run("page ContractTaskDetailPageDef");
    assertEquals("Acme 2027 shelf contract", run("get #{bindings.__ORACO__Contract_c.inputValue}"));

    run("set #{pageFlowScope.partyId} = 1001");
    run("page ObjectiveTaskMasterPageDef");
    assertEquals("601", run("get #{data.CGBaseDC.ObjectiveTaskMaster.get(0).__ORACO__AccountObjective_Id_c}"));
    run("set #{pageFlowScope.itemKey} = 3102");
    run("page ObjectiveTaskDetailPageDef");
    assertEquals("Place the end-cap display", run("get #{bindings.Subject.inputValue}"));
    run("set #{bindings.StatusCode.inputValue} = COMPLETE");
    run("invoke #{data.CGBaseDC.commitType('ObjectiveTaskDetail')}");
    CgApp.sync();
    assertEquals("COMPLETE", serverRow("activities", "ActivityId", "3102").getString("StatusCode"));
    // the local store holds it too
    run("page ObjectiveTaskDetailPageDef");
    assertEquals("COMPLETE", run("get #{bindings.StatusCode.inputValue}"));
  }
}
