package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import com.oracle.determinations.stubs.crmrest.Resource;

import org.junit.Test;

/**
 * The tablet's pages through the tablet data control: route (with its reports), route download, merchandising
 * locations, shipment note, order delivery, promotion, payment, product picker, van counter.
 */
public class TabletPagesTest {
  @Test
  public void theRoutePageShowsTheRouteWithItsLayoutsAndTheCentresSalesReps() throws Exception {
    run("page __ORACO__Route_cTabMasterPageDef");
    assertEquals("Austin downtown", run("get #{bindings.RecordName.inputValue}"));
    assertEquals("/oracle/apps/crm/vertical/cg/tablet/ui/fragments/RouteDetail.amx", run("get #{pageFlowScope.detailLayout}"));
    assertEquals("1", run("get #{data.CGTabletDC.ResourceMaster.size()}"));
    // its analytics subtab: the route's contextual reports
    run("set #{pageFlowScope.analyticsParentObject} = __ORACO__Route_c");
    run("invoke #{data.AnalyticsReports.loadReportLists('CONTEXTUAL_REPORTS')}");
    assertEquals("Route Sales", run("get #{data.AnalyticsReports.analyticsReports.get(0).reportName}"));
  }

  @Test
  public void theRouteDownloadListsTheRoutesOfTheRepsDistributionCentre() throws Exception {
    // the privileged user's page, who works online (InitializeBean.getSuperUser); the rep goes back offline after
    run("set #{preferenceScope.application.applicationSettings.isOffline} = false");
    run("invoke #{Utility.recalculateIsOffline()}");
    try {
      run("page __ORACO__Route_cDownloadTabMasterPageDef");
      assertEquals("2", run("get #{data.CGTabletDC.__ORACO__Route_cDownloadMaster.size()}"));
      assertEquals("Austin downtown", run("get #{bindings.RecordName.inputValue}"));
      run("get #{bindings.fetchNext.execute}");
      assertEquals("Austin north", run("get #{bindings.RecordName.inputValue}"));
      run("set #{pageFlowScope.searchText} = Austin n");
      run("get #{bindings.searchRouteDownload.execute}");
      assertEquals("1", run("get #{data.CGTabletDC.__ORACO__Route_cDownloadMaster.size()}"));
      assertEquals("102", run("get #{pageFlowScope.itemKey}"));
      assertEquals("true", run("get #{pageFlowScope.renderResources}"));
    } finally {
      run("invoke #{InitializeBean.getSuperUser()}");
    }
    assertEquals("true", run("get #{Utility.isOffline()}"));
  }

  @Test
  public void aMerchandisingLocationEditedIsStoredAndReachesTheServerOnSync() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("page __ORACO__MerchLocation_cTabMasterPageDef");
    assertEquals("2", run("get #{pageFlowScope.__ORACO__MerchLocation_cMaster_totalRowCount}"));
    run("set #{pageFlowScope.MerchLocationId} = 1302");
    run("page __ORACO__MerchLocation_cTabAttachmentMasterPageDef");
    assertEquals("Front end cap", run("get #{bindings.RecordName.inputValue}"));
    // an edit cancelled gives the row back as it was
    String iterator = "('__ORACO__MerchLocation_cDetailIterator')}";
    run("get #{data.CGTabletDC.initWideListDetail" + iterator);
    run("set #{bindings.__ORACO__Description_c.inputValue} = scratch");
    run("get #{data.CGTabletDC.cancelWideListDetail" + iterator);
    assertEquals("Aisle 1 by the entrance", run("get #{bindings.__ORACO__Description_c.inputValue}"));
    run("set #{bindings.__ORACO__Description_c.inputValue} = Aisle 1, left of the entrance");
    run("get #{bindings.commitMerchLocationDetail.execute}");
    run("page __ORACO__MerchLocation_cTabAttachmentMasterPageDef");
    assertEquals("Aisle 1, left of the entrance", run("get #{bindings.__ORACO__Description_c.inputValue}"));
    CgApp.sync();
    Resource server = CgApp.server().getResource("__ORACO__MerchLocation_c");
    assertEquals("Aisle 1, left of the entrance",
                 server.find(server.getRows(), "1302").optString("__ORACO__Description_c"));
  }

  @Test
  public void aShipmentNoteIsStoredAndReachesTheServerOnSync() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("page __ORACO__ShipmentDSD_cTabMasterPageDef");
    run("set #{bindings.__ORACO__Comments_c.inputValue} = Leave at the back door");
    assertEquals("backToDetail", run("get #{bindings.commitShipmentNotes.execute}"));
    run("page __ORACO__ShipmentDSD_cTabMasterPageDef");
    assertEquals("Leave at the back door", run("get #{bindings.__ORACO__Comments_c.inputValue}"));
    CgApp.sync();
    Resource server = CgApp.server().getResource("__ORACO__ShipmentDSD_c");
    assertEquals("Leave at the back door", server.find(server.getRows(), "4001").optString("__ORACO__Comments_c"));
  }

  @Test
  public void aDeliveryLineTappedIsCurrentAndItsQuantityIsRestoredOrRemoved() throws Exception {
    run("set #{pageFlowScope.orderId} = 5001");
    run("page __ORACO__OrderLineDSD_cDeliverTabDetailPageDef");
    assertEquals("Sparkling water 12x330ml", run("get #{bindings.__ORACO__Product_c.inputValue}"));
    // the van holds the water to deliver, not the juice
    assertEquals("1", run("get #{pageFlowScope.deliverOrderSize}"));
    run("set #{pageFlowScope.lineKey} = #{data.CGTabletDC.__ORACO__OrderLineDSD_cDeliver.get(1).key}");
    assertEquals("orderDeliverOrderDetail", run("invoke #{data.CGTabletDC.setCurrentOrderItem(pageFlowScope.lineKey)}"));
    assertEquals("Orange juice 6x1l", run("get #{bindings.__ORACO__Product_c.inputValue}"));
    run("set #{viewScope.oldValue} = 1");
    run("invoke #{data.CGTabletDC.restoreOrderQuantityValue(pageFlowScope.lineKey)}");
    assertEquals("1", run("get #{bindings.__ORACO__QuantDelAtCreate_c.inputValue}"));
    run("get #{bindings.deleteDeliverOrderItem.execute}");
    assertEquals("0", run("get #{bindings.__ORACO__QuantDelAtCreate_c.inputValue}"));
  }

  @Test
  public void theQuantityTypedInAPromotionsProductListGoesToTheCart() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("set #{pageFlowScope.promotionId} = 7001");
    run("page __ORACO__Promotion_cTabDetailPageDef");
    run("set #{bindings.__ORACO__RequiredQty_c.inputValue} = 12");
    run("set #{pageFlowScope.itemKey} = 7021");
    run("invoke #{pageFlowScope.PromotionValidation.updateQuantityCounter('N')}");
    run("get #{bindings.addPromotionToCart.execute}");
    run("invoke #{data.CGBaseDC.fetchShoppingCartDSDMaster()}");
    String line = "#{data.CGBaseDC.__ORACO__ShoppingCartDSD_cDetail.get(0).__ORACO__ShoppingCartItemCollection_c.get(0)";
    assertEquals("7001", run("get " + line + ".__ORACO__Promotion1_Id_c}"));
    assertEquals("12", run("get " + line + ".__ORACO__Quantity_c}"));
    assertEquals("5.00", run("get " + line + ".__ORACO__Discount_c}"));
  }

  @Test
  public void aPaymentsAmountIsTheTotalOfItsLinesAndReachesTheServerOnSync() throws Exception {
    run("invoke #{data.CGTabletDC.createPayment('1001','Acme Foods')}");
    run("set #{pageFlowScope.paymentId} = #{data.CGTabletDC.__ORACO__PaymentDSD_cDetail.get(0).Id}");
    // the payment comes with its first line; a second one added
    run("invoke #{data.CGTabletDC.createPaymentLine('1001','Acme Foods',pageFlowScope.paymentId,'P1','USD')}");
    run("page __ORACO__PaymentDSD_cTabEditPageDef");
    String[] amounts = {"20.50", "10"};
    for (int i = 0; i < amounts.length; i++) {
      String lineField = "set #{data.CGTabletDC.__ORACO__PaymentLineDSD_cMaster.get(" + i + ").__ORACO__";
      run(lineField + "Amount_c} = " + amounts[i]);
      run(lineField + "Type_c} = ORA_ACO_PAYMENT_TYPE_CASH");
      run(lineField + "PayFor_c} = ORA_ACO_PAYMENT_LINE_FOR_INV");
      run(lineField + "PayToInvoice_c} = INV-5201");
    }
    run("get #{bindings.calculatePaymentLineTotal.execute}");
    assertEquals("30.50", run("get #{bindings.__ORACO__Amount_c.inputValue}"));
    String name = run("get #{data.CGTabletDC.__ORACO__PaymentDSD_cDetail.get(0).RecordName}");
    assertEquals("PaymentSummary", run("invoke #{data.CGTabletDC.validateAndCommitPaymentEdit(pageFlowScope.paymentId)}"));
    CgApp.sync();
    String paymentId = null;
    for (org.json.JSONObject payment : CgApp.server().getResource("__ORACO__PaymentDSD_c").getRows()) {
      if (name.equals(payment.optString("RecordName"))) {
        assertEquals("30.50", payment.optString("__ORACO__Amount_c"));
        paymentId = payment.optString("Id");
      }
    }
    int lines = 0;
    for (org.json.JSONObject row : CgApp.server().getResource("__ORACO__PaymentLineDSD_c").getRows()) {
      lines += paymentId != null && paymentId.equals(row.optString("__ORACO__Payment_Id_c")) ? 1 : 0;
    }
    assertEquals(2, lines);
  }

  @Test
  public void productsArePickedForTheCartByBarcodeAndByTap() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("set #{pageFlowScope.selectedTab} = Products");
    run("page __ORACO__ProdAssortmentLine_cTabMasterPageDef");
    run("invoke #{applicationScope.ListOfMultipleValues.clear()}");
    run("set #{pageFlowScope.barcodeId} = 0012345000024");
    run("get #{bindings.selectItemsForPickerByBarcodeId.execute}");
    assertEquals("Orange juice", run("get #{applicationScope.listOfMultipleRows.get(0).__ORACO__ProductName_c}"));
    String water = "#{data.CGTabletDC.__ORACO__ProdAssortmentLine_cSelectManyListOfValues.get(0)";
    run("set #{pageFlowScope.rowKey} = " + water + ".key}");
    run("set #{viewScope.selectedId} = " + water + ".__ORACO__SKU_Id_c}");
    run("get #{bindings.setCurrentRowWithKey.execute}");
    run("get #{bindings.selectItemsForPicker.execute}");
    assertEquals("Sparkling water", run("get #{applicationScope.listOfMultipleRows.get(1).__ORACO__ProductName_c}"));
  }

  @Test
  public void theTabletCounterFlagsANegativeQuantityOnItsRow() throws Exception {
    run("page __ORACO__RouteInventory_cTabMasterPageDef");
    run("set #{pageFlowScope.itemKey} = 4201");
    run("set #{bindings.__ORACO__SellableQuantity_c.inputValue} = -3");
    run("change #{viewScope.TabRouteInventoryBean.sellableValueChange} = -3");
    assertEquals("true", run("get #{bindings.showNegativeSellableQuantityFlag.inputValue}"));
    assertEquals("false", run("get #{bindings.showInvalidSellableQuantityFlag.inputValue}"));
  }
}
