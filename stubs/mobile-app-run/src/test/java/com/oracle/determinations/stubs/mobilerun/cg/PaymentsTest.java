package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Purpose 14: coupons offered as payment, and the value of the one chosen. */
public class PaymentsTest {
  @Test
  public void couponsAreOfferedAndAChosenCouponGivesItsValue() throws Exception {
    run("invoke #{data.Appointments.fetchCoupon()}");
    assertEquals("3", run("get #{pageFlowScope.CouponList.size()}"));
    run("invoke #{data.Appointments.getCouponValue('6101')}");
    assertEquals("5.00", run("get #{pageFlowScope.CouponValue}"));
    assertEquals("Winter 5 off", run("get #{pageFlowScope.CouponName}"));
    // A coupon code that does not exist is worth nothing.
    run("invoke #{data.Appointments.getCouponValue('0000')}");
    assertEquals("0", run("get #{pageFlowScope.CouponValue}"));
  }
}
