package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Purposes 10 and 11: a product picked from the account's catalogue goes into its shopping cart, taxed with
 * the price book's tax codes; submitting the cart runs the rule mapped to submitting a cart (its policy
 * model synced from the hub) and makes the order from the cart's lines.
 */
public class CartOrderTest {
  /** The policy model the server's rule template names for submitting a shopping cart. */
  private static final String MODEL = "Cart Tax";
  private static CgHub hub;

  @BeforeClass
  public static void startHub() throws Exception {
    hub = new CgHub();
    // The rule files the cart under a category, which the order takes over from the cart.
    hub.deploy(MODEL, "<attribute name=\"action\" type=\"text\" text=\"the outcome action\" value=\"update\"/>"
      + "<entity name=\"__ORACO__ShoppingCartDSD_c\"><attribute name=\"__ORACO__OrderCategory_c\" type=\"text\""
      + " text=\"the category\" value=\"ORA_ACO_RULED\"/></entity>");
    CgApp.extraProfile = "__ORACO__MOBILE_OPA_HUB_URL:" + hub.getUrl() + ";";
  }

  @AfterClass
  public static void stopHub() throws Exception {
    hub.stop();
  }

  @Test
  public void aPickedProductIsOrderedFromTheCart() throws Exception {
    CgHub.syncToTheApp(MODEL);
    run("set #{applicationScope.inventoryAccountId} = 1001");
    // The picker's products tab lists the lines of the account's assortment.
    run("set #{pageFlowScope.selectedTab} = Products");
    run("invoke #{data.CGBaseDC.fetchProductLovs()}");
    String picker = "data.CGBaseDC.__ORACO__ProdAssortmentLine_cSelectManyListOfValues";
    assertEquals("Sparkling water", run("get #{" + picker + ".get(0).__ORACO__ProductName_c}"));
    run("set #{pageFlowScope.isShoppingCart} = #{true}");
    run("set #{viewScope.selectedId} = 2001");
    run("invoke #{applicationScope.ListOfMultipleValues.addToList(" + picker + ".get(0))}");
    run("invoke #{data.CGBaseDC.crtShppngCrtItmsFrmCtlgPckr()}");

    // The line is stored with the cart, taxed at the price book's 8 % VAT.
    run("invoke #{data.CGBaseDC.fetchShoppingCartDSDMaster()}");
    String cart = "#{data.CGBaseDC.__ORACO__ShoppingCartDSD_cDetail.get(0)";
    assertEquals("VAT", run("get " + cart + ".__ORACO__Tax1Code_c}"));
    String line = cart + ".__ORACO__ShoppingCartItemCollection_c.get(0)";
    assertEquals("2001", run("get " + line + ".__ORACO__Product_Id_c}"));
    assertEquals("0.2792", run("get " + line + ".__ORACO__Tax1_c}"));

    // The cart page lists the line; a quantity typed on it is checked, and a valid one goes into the line.
    run("page __ORACO__ShoppingCartDSD_cDetailPageDef");
    assertEquals("1", run("get #{bindings.__ORACO__ShoppingCartItemCollection_cIterator.iterator.totalRowCount}"));
    String quantity = "change #{pageFlowScope.ShoppingCartValidationBean.onQuantityValueChange} = ";
    run(quantity + "x");
    assertEquals("true", run("get #{bindings.showQuantErrorMessage.inputValue}"));
    run(quantity + "2");
    assertEquals("false", run("get #{bindings.showQuantErrorMessage.inputValue}"));
    assertEquals("2", run("get #{bindings.__ORACO__Quantity_c.inputValue}"));

    run("invoke #{data.CGBaseDC.submitOrder()}");
    run("invoke #{data.Appointments.fetchOrderMaster()}");
    String order = "#{data.Appointments.__ORACO__OrderDSD_cMaster.get(0)";
    assertEquals("6.98", run("get " + order + ".__ORACO__OrderAmount_c}"));
    assertEquals("ORA_ACO_RULED", run("get " + order + ".__ORACO__OrderCategory_c}"));
    assertEquals("VAT", run("get " + order + ".__ORACO__Tax1Code_c}"));
  }
}
