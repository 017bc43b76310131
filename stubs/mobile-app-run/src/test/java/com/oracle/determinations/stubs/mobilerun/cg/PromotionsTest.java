package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A volume discount promotion gives the discount of the quantity's range. */
public class PromotionsTest {
  @Test
  public void theDiscountFollowsTheQuantityRange() throws Exception {
    String discount = "#{data.CGBaseDC.calculateDiscountAndRangeForQuantityOfVolDiscPromotion('7001', 'ORA_ACO_DISCOUNT_PERCENTAGE', ";
    assertEquals("0.02", run("get " + discount + "'3').DiscountPercentage}"));
    assertEquals("0.05", run("get " + discount + "'12').DiscountPercentage}"));
    assertEquals("0.1", run("get " + discount + "'60').DiscountPercentage}"));
  }

  /** The promotion page of the account: the promotion tapped with its discount ranges, added to the cart. */
  @Test
  public void thePromotionPageGivesThePromotionAndItsRanges() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("set #{pageFlowScope.promotionId} = 7001");
    run("page __ORACO__Promotion_cDetailPageDef");
    assertEquals("ORA_ACO_VD_TIER", run("get #{bindings.__ORACO__VolumeDiscountType_c.inputValue}"));
    assertEquals("ORA_ACO_DISCOUNT_PERCENTAGE", run("get #{bindings.__ORACO__DiscountMethod_c.inputValue}"));
    assertEquals("3", run("get #{bindings.__ORACO__DiscountRangeCollection_cIterator.iterator.totalRowCount}"));
    assertEquals("1", run("get #{pageFlowScope.promoQty}"));
    assertEquals("ORA_ACO_VD", run("get #{bindings.__ORACO__DiscountType_c.inputValue}"));
    // 12 of the product typed on its counter take the discount of the range 10-49; added to the cart once.
    run("set #{data.Appointments.__ORACO__Promotion_cDetail[0].__ORACO__PromotionProductCollection_c[0].__ORACO__RequiredQty_c} = 12");
    run("set #{pageFlowScope.itemKey} = 7021");
    run("invoke #{pageFlowScope.PromotionValidation.updateQuantityCounter('N')}");
    run("invoke #{bindings.addPromotionToCart.execute}");
    run("invoke #{data.CGBaseDC.fetchShoppingCartDSDMaster()}");
    String line = "#{data.CGBaseDC.__ORACO__ShoppingCartDSD_cDetail.get(0).__ORACO__ShoppingCartItemCollection_c.get(0)";
    assertEquals("7001", run("get " + line + ".__ORACO__Promotion1_Id_c}"));
    assertEquals("2001", run("get " + line + ".__ORACO__Product_Id_c}"));
    assertEquals("12", run("get " + line + ".__ORACO__Quantity_c}"));
    assertEquals("5.00", run("get " + line + ".__ORACO__Discount_c}"));
  }
}
