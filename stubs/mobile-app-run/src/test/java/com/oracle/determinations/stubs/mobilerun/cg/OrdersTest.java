package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.serverRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The account's orders with their derived numbers, and the reasons offered to cancel one. */
public class OrdersTest {
  @Test
  public void ordersAreListedAndCancelReasonsOffered() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("invoke #{data.Appointments.fetchOrderMaster()}");
    String orders = "#{data.Appointments.__ORACO__OrderDSD_cMaster";
    assertEquals("2", run("get " + orders + ".size()}"));
    assertEquals("ORD", run("get #{data.Appointments.getDerivedOrderNumber('ORD-5001')}"));
    run("invoke #{data.CGBaseDC.fetchOrderCancel()}");
    assertEquals("2", run("get #{pageFlowScope.OrderCancelLookupCodes.size()}"));
    // the list filtered to the orders pending delivery
    run("flow __ORACO__OrderDSD_cBean");
    run("page __ORACO__OrderDSD_cMasterPageDef");
    run("change #{pageFlowScope.__ORACO__OrderDSD_cBean.filterOrders} = Orders_Pending_Delivery");
    assertEquals("true", run("get " + orders + ".get(0).renderOrder}"));
  }

  /** An order's edit: a quantity typed on a line gives the order's amount anew; a line deleted; saved and synced. */
  @Test
  public void anOrderLinesQuantityGivesItsAmount() throws Exception {
    String id = submitAnOrder(2);
    run("flow OrderEditValidationBean");
    run("set #{pageFlowScope.orderId} = " + id);
    run("page __ORACO__OrderLineDSD_cEditPageDef");
    String lines = "#{data.Appointments.__ORACO__OrderLineDSD_cMaster";
    String amount = "get #{data.Appointments.__ORACO__OrderDSD_cDetail.get(0).__ORACO__OrderAmount_c}";
    run("set #{pageFlowScope.rowKey} = " + lines + ".get(0).key}");
    run("get #{bindings.setCurrentRowWithKey.execute}");
    run("set #{bindings.__ORACO__Quantity_c.inputValue} = 12");
    run("change #{pageFlowScope.OrderEditValidationBean.onQuantityValueChange} = 12");
    assertEquals("147.49", run(amount));
    run("set #{pageFlowScope.rowKey} = " + lines + ".get(1).key}");
    run("get #{bindings.deleteEditOrderLineItem.execute}");
    assertEquals("144.00", run(amount));
    assertEquals("backToDetail", run("get #{bindings.commitOrderEdit.execute}"));
    CgApp.sync();
    assertEquals("144.00", serverOrder(run("get #{pageFlowScope.generatedOrderIds}")).get("__ORACO__OrderAmount_c").toString());
  }

  /** A line of the order's edit opened in detail: its quantity gives the line's amount anew. */
  @Test
  public void aLineInDetailGetsItsAmount() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("flow OrderEditValidationBean");
    run("set #{pageFlowScope.orderId} = 5001");
    run("page __ORACO__OrderLineDSD_cEditPageDef");
    run("set #{pageFlowScope.rowKey} = #{data.Appointments.__ORACO__OrderLineDSD_cMaster.get(1).key}");
    assertEquals("detailEdit", run("invoke #{pageFlowScope.OrderEditValidationBean.detailNavigationActionListener()}"));
    run("page __ORACO__OrderLineDSD_cDetailEditPageDef");
    run("set #{bindings.__ORACO__Quantity_c.inputValue} = 3");
    run("change #{pageFlowScope.OrderEditValidationBean.onQuantityValueChange} = 3");
    assertEquals("36", run("get #{data.Appointments.__ORACO__OrderLineDSD_cMaster.get(1).__ORACO__TotalPrice_c}"));
  }

  /** An order split from another whose sibling is not on the device is neither edited nor cancelled. */
  @Test
  public void anOrderMissingASplitSiblingIsNotEdited() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("flow OrderDetailBean");
    run("set #{pageFlowScope.orderId} = 5003");
    run("page __ORACO__OrderLineDSD_cMasterPageDef");
    assertEquals("ORD-5002-2", run("get #{bindings.RecordName.inputValue}"));
    run("set #{pageFlowScope.editActionClicked} = Y");
    assertEquals("", run("get #{pageFlowScope.OrderDetailBean.editOrderAction}"));
    assertTrue(CgApp.recorded("All sibling orders must be present"));
  }

  /** An order of one's own delivered from the van gets its invoice; another one cancelled is gone. */
  @Test
  public void ownOrdersAreDeliveredWithAnInvoiceOrCancelled() throws Exception {
    String delivered = submitAnOrder(1);
    run("flow OrderValidation");
    run("set #{pageFlowScope.orderId} = " + delivered);
    run("page __ORACO__OrderLineDSD_cDeliverPageDef");
    assertEquals("gotoInvoice", run("get #{bindings.deliverOrder.execute}"));
    String invoice = run("get #{pageFlowScope.invRecordName}");
    submitAnOrder(1);
    String cancelled = run("get #{pageFlowScope.generatedOrderIds}");
    run("flow OrderCancelBean");
    run("page __ORACO__OrderDSD_cCancelPageDef");
    run("set #{pageFlowScope.OrderCancelReasonValue} = ORA_ACO_CUSTOMER_REQUEST");
    assertEquals("back", run("invoke #{pageFlowScope.OrderCancelBean.cancelAllSiblingOrder()}"));
    CgApp.sync();
    assertEquals("1002", serverRow("__ORACO__InvoiceDSD_c", "RecordName", invoice).get("__ORACO__Account_Id_c").toString());
    assertEquals(null, serverOrder(cancelled));
  }

  /** A quantity to deliver that only has characters a number may have but is none ("1&2") puts the order's line in error, counted once. */
  @Test
  public void aDeliveredQuantityThatIsNoNumberPutsTheLineInError() throws Exception {
    String order = submitAnOrder(1);
    // the picker's selection emptied, as the orders of the other cases expect
    run("invoke #{applicationScope.ListOfMultipleValues.clear()}");
    run("flow OrderValidation");
    run("set #{pageFlowScope.orderId} = " + order);
    run("page __ORACO__OrderLineDSD_cDeliverPageDef");
    String quantity = "change #{pageFlowScope.OrderValidation.onQuantityValueChange} = ";
    CgApp.typeQuantitiesThatAreNoNumber(quantity, "#{applicationScope.orderDeliveryErrorMessageCount}", 0);
    CgApp.typeQuantityThatIsANumber(quantity, "#{applicationScope.orderDeliveryErrorMessageCount}", 0, "1");
  }

  /** An order delivered with a quantity that is no number ("1&2"), on the phone and the tablet, stays on its page without an invoice. */
  @Test
  public void anOrderDeliveredWithAQuantityThatIsNoNumberStaysOnItsPage() throws Exception {
    String[][] controls = { { "Appointments", "__ORACO__OrderLineDSD_cDeliverPageDef" },
                            { "CGTabletDC", "__ORACO__OrderLineDSD_cDeliverTabDetailPageDef" } };
    for (String[] control : controls) {
      String order = submitAnOrder(1);
      run("invoke #{applicationScope.ListOfMultipleValues.clear()}");
      run("set #{pageFlowScope.orderId} = " + order);
      run("page " + control[1]);
      run("set #{bindings.__ORACO__QuantDelAtCreate_c.inputValue} = 1&2");
      assertEquals(control[0], "", run("invoke #{data." + control[0] + ".deliverOrder()}"));
    }
  }

  /** A quantity typed on an order's line that only has characters a number may have but is none ("1&2") puts the line in error, counted once. */
  @Test
  public void anEditedQuantityThatIsNoNumberPutsTheLineInError() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("flow OrderEditValidationBean");
    run("set #{pageFlowScope.orderId} = 5001");
    run("page __ORACO__OrderLineDSD_cEditPageDef");
    run("set #{pageFlowScope.rowKey} = #{data.Appointments.__ORACO__OrderLineDSD_cMaster.get(0).key}");
    run("get #{bindings.setCurrentRowWithKey.execute}");
    String count = run("get #{bindings.__ORACO__Quantity_c.inputValue}");
    String quantity = "change #{pageFlowScope.OrderEditValidationBean.onQuantityValueChange} = ";
    CgApp.typeQuantitiesThatAreNoNumber(quantity, "#{applicationScope.editOrderErrorMessageCount}", 0);
    CgApp.typeQuantityThatIsANumber(quantity, "#{applicationScope.editOrderErrorMessageCount}", 0, count);
  }

  /** The server's order of a number (its revisions' names start with it), or null. */
  private static org.json.JSONObject serverOrder(String number) throws Exception {
    for (org.json.JSONObject order : CgApp.server().getResource("__ORACO__OrderDSD_c").getRows()) {
      if (order.optString("RecordName").startsWith(number)) {
        return order;
      }
    }
    return null;
  }

  /** A cart of Bayside Grocers with products picked from its catalogue, submitted as an order; its id. */
  private static String submitAnOrder(int products) throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1002");
    run("invoke #{data.Appointments.createShoppingCartDSDForAccount('1002', 'Bayside Grocers', 'USD', 'Sam Roe', '')}");
    run("set #{pageFlowScope.selectedTab} = Products");
    run("invoke #{data.Appointments.fetchProductLovs()}");
    run("set #{pageFlowScope.isShoppingCart} = #{true}");
    for (int i = 0; i < products; i++) {
      run("invoke #{applicationScope.ListOfMultipleValues.addToList(data.Appointments.__ORACO__ProdAssortmentLine_cSelectManyListOfValues.get(" + i + "))}");
    }
    run("invoke #{data.Appointments.crtShppngCrtItmsFrmCtlgPckr()}");
    run("invoke #{data.Appointments.submitOrder()}");
    // the order of the number the order-complete popup shows, opened
    run("set #{pageFlowScope.orderNumber} = #{pageFlowScope.generatedOrderIds}");
    run("invoke #{data.Appointments.fetchOrderDetail('N')}");
    return run("get #{pageFlowScope.orderId}");
  }

  /** A quantity of zero typed on an order's line asks whether to delete the line. */
  @Test
  public void aZeroQuantityAsksToDeleteTheLine() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("flow OrderEditValidationBean");
    run("set #{pageFlowScope.orderId} = 5001");
    run("page __ORACO__OrderLineDSD_cEditPageDef");
    run("set #{pageFlowScope.rowKey} = #{data.Appointments.__ORACO__OrderLineDSD_cMaster.get(0).key}");
    run("get #{bindings.setCurrentRowWithKey.execute}");
    run("set #{bindings.__ORACO__Quantity_c.inputValue} = 0");
    run("change #{pageFlowScope.OrderEditValidationBean.onQuantityValueChange} = 0");
    assertEquals("bindings.deleteEditOrderLineItem.execute", run("get #{viewScope.alertActionListener}"));
  }
}
