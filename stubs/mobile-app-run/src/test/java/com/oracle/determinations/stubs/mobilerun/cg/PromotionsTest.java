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
}
