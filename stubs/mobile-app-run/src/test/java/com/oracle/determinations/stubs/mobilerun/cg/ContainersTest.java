package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Returnable containers, the running balance of a container class. */
public class ContainersTest {
  @Test
  public void containerBalancesAddUpPerContainerClass() throws Exception {
    run("invoke #{data.CGBaseDC.commitCurrentBalanceForContainerClass('502', '')}");
    assertEquals("0", run("invoke #{data.CGBaseDC.fetchCurrentBalanceForContainerClass('502')}"));
    run("invoke #{data.CGBaseDC.commitCurrentBalanceForContainerClass('502', '5')}");
    run("invoke #{data.CGBaseDC.commitCurrentBalanceForContainerClass('502', '7')}");
    assertEquals("12", run("invoke #{data.CGBaseDC.fetchCurrentBalanceForContainerClass('502')}"));
  }

  /** Containers returned at the account: picked, a quantity typed takes them off its loan; saved and synced. */
  @Test
  public void containersAreReturned() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1002");
    // the account has 7 kegs on loan
    run("invoke #{data.Appointments.commitCurrentBalanceFromAccountContainerClass('1002', '502', '7')}");
    run("page __ORACO__AccContainerClass_cSelectManyListOfValuesPageDef");
    run("set #{viewScope.selectedId} = 5501");
    run("invoke #{applicationScope.ListOfMultipleValues.addToList(bindings.objects.collectionModel.providerMap.get('5501'))}");
    run("get #{bindings.crtCntnrTxnFrmCntnrPrdctPckr.execute}");
    run("flow ContainerClassTxnValidationBean");
    run("page __ORACO__ContainerClassTxn_cMasterPageDef");
    run("set #{pageFlowScope.rowKey} = #{data.Appointments.__ORACO__ContainerClassTxn_cMaster.get(0).key}");
    run("get #{bindings.setCurrentRowWithKey.execute}");
    assertEquals("6", run("get #{bindings.Loaned.inputValue}"));
    run("set #{bindings.__ORACO__Quantity_c.inputValue} = 3");
    run("change #{pageFlowScope.ContainerClassTxnValidationBean.onQuantityValueChange} = 3");
    assertEquals("4", run("get #{bindings.Loaned.inputValue}"));
    run("get #{bindings.commit.execute}");
    assertEquals("4", run("invoke #{data.Appointments.fetchCurrentBalanceFromAccountContainerClass('1002', '502')}"));
    CgApp.sync();
    assertEquals("3", CgApp.serverRow("__ORACO__ContainerClassTxn_c", "__ORACO__Account_Id_c", "1002").get("__ORACO__Quantity_c").toString());
    // the express delivery's containers: a quantity below zero typed there is an error
    run("set #{pageFlowScope.ContSourceCaller} = EXPRESS_ORDER_DELIVERY");
    run("page BulkShipmentDeliveryOrderLineMasterPageDef");
    run("get #{bindings.setCurrentRowWithKey.execute}");
    run("set #{bindings.ContainerQuantity.inputValue} = -1");
    run("get #{pageFlowScope.ContainerClassTxnValidationBean.onQuantityActionListener}");
    assertEquals("true", run("get #{bindings.ContainerShowQuantErrorMessage.inputValue}"));
  }

  /** A quantity of containers returned that only has characters a number may have but is none ("1&2") puts the line in error, counted once. */
  @Test
  public void aReturnedQuantityThatIsNoNumberPutsTheLineInError() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1002");
    run("invoke #{data.Appointments.commitCurrentBalanceFromAccountContainerClass('1002', '502', '7')}");
    run("page __ORACO__AccContainerClass_cSelectManyListOfValuesPageDef");
    run("invoke #{applicationScope.ListOfMultipleValues.clear()}");
    run("invoke #{applicationScope.ListOfMultipleValues.addToList(bindings.objects.collectionModel.providerMap.get('5501'))}");
    run("get #{bindings.crtCntnrTxnFrmCntnrPrdctPckr.execute}");
    run("invoke #{applicationScope.ListOfMultipleValues.clear()}");
    run("flow ContainerClassTxnValidationBean");
    // the return's page, not the express delivery's
    run("set #{pageFlowScope.ContSourceCaller} = #{null}");
    run("page __ORACO__ContainerClassTxn_cMasterPageDef");
    run("set #{pageFlowScope.rowKey} = #{data.Appointments.__ORACO__ContainerClassTxn_cMaster.get(0).key}");
    run("get #{bindings.setCurrentRowWithKey.execute}");
    // the lines in error counted so far (an earlier case may have left one)
    String before = run("get #{pageFlowScope.errorMessageCount}");
    int errors = before == null || "null".equals(before) ? 0 : Integer.parseInt(before);
    String quantity = "change #{pageFlowScope.ContainerClassTxnValidationBean.onQuantityValueChange} = ";
    CgApp.typeQuantitiesThatAreNoNumber(quantity, "#{pageFlowScope.errorMessageCount}", errors);
    CgApp.typeQuantityThatIsANumber(quantity, "#{pageFlowScope.errorMessageCount}", errors, "3");
    assertEquals("4", run("get #{bindings.Loaned.inputValue}"));
  }
}
