package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Purpose 19: a volume discount promotion gives the discount of the quantity's range. */
public class PromotionsTest {
  @Test
  public void theDiscountFollowsTheQuantityRange() throws Exception {
    String discount = "#{data.CGBaseDC.calculateDiscountAndRangeForQuantityOfVolDiscPromotion('7001', 'ORA_ACO_DISCOUNT_PERCENTAGE', ";
    assertEquals("2", run("get " + discount + "'3').DiscountPercentage}"));
    assertEquals("5", run("get " + discount + "'12').DiscountPercentage}"));
    assertEquals("10", run("get " + discount + "'60').DiscountPercentage}"));
  }

  /** The promotion page of the account: the promotion tapped with its discount ranges. */
  @Test
  public void thePromotionPageGivesThePromotionAndItsRanges() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("set #{pageFlowScope.promotionId} = 7001");
    run("page __ORACO__Promotion_cDetailPageDef");
    assertEquals("ORA_ACO_VD_TIER", run("get #{bindings.__ORACO__VolumeDiscountType_c.inputValue}"));
    assertEquals("ORA_ACO_DISCOUNT_PERCENTAGE", run("get #{bindings.__ORACO__DiscountMethod_c.inputValue}"));
    assertEquals("3", run("get #{bindings.__ORACO__DiscountRangeCollection_cIterator.iterator.totalRowCount}"));
    assertEquals("1", run("get #{pageFlowScope.promoQty}"));
  }
}
