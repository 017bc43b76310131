package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.runAll;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;

import org.junit.Test;

/** Purpose 14: coupons offered as payment, and the value of the one chosen. */
public class PaymentsTest {
  @Test
  public void couponsAreOfferedAndAChosenCouponGivesItsValue() throws Exception {
    run("invoke #{data.Appointments.fetchCoupon()}");
    assertEquals("4", run("get #{pageFlowScope.CouponList.size()}"));
    run("invoke #{data.Appointments.getCouponValue('6101')}");
    assertEquals("5.00", run("get #{pageFlowScope.CouponValue}"));
    assertEquals("Winter 5 off", run("get #{pageFlowScope.CouponName}"));
    // A coupon code that does not exist is worth nothing.
    run("invoke #{data.Appointments.getCouponValue('0000')}");
    assertEquals("0", run("get #{pageFlowScope.CouponValue}"));
  }

  /** A coupon picked on a payment line gives the line its amount (coupons times value); the currency picked goes to the lines; synced. */
  @Test
  public void aCouponOnAPaymentLineGivesItsAmount() throws Exception {
    String line = "#{data.Appointments.__ORACO__PaymentLineDSD_cMaster.get(0)";
    String payment = "#{data.Appointments.__ORACO__PaymentDSD_cDetail.get(0)";
    runAll("flow PaymentLineBean", "page __ORACO__PaymentDSD_cEditPageDef", "invoke #{data.Appointments.createPayment('1001', 'Acme Foods')}",
           "set #{pageFlowScope.rowKey} = " + line + ".Id}", "get #{bindings.setCurrentRowWithKey.execute}",
           "set " + line + ".__ORACO__Type_c} = ORA_ACO_PAYMENT_TYPE_COUP", "set " + line + ".__ORACO__PayFor_c} = ORA_ACO_PAYMENT_LINE_FOR_INV",
           "set " + line + ".__ORACO__PayToInvoice_c} = INV-5201",
           "set " + line + ".__ORACO__NumberOfCoupons_c} = 2", "set #{bindings.__ORACO__Coupon_Id_c.inputValue} = 6103",
           "change #{pageFlowScope.PaymentLineBean.couponValueChange} = 6103");
    assertEquals("6 Spring 3 off 6", run("get " + line + ".__ORACO__Amount_c} " + line + ".__ORACO__Coupon_c} " + payment + ".__ORACO__Amount_c}"));
    run("change #{pageFlowScope.PaymentLineBean.currencyCodeValueChange} = eur");
    run("invoke #{data.Appointments.validateAndCommitPaymentEdit(" + payment.substring(2) + ".Id)}");
    CgApp.sync();
    JSONObject served = CgApp.server().getResource("__ORACO__PaymentLineDSD_c").getRows().get(0);
    assertEquals("6103 6 EUR", served.optString("__ORACO__Coupon_Id_c") + " " + served.optString("__ORACO__Amount_c") + " " +
                 served.optString("CurrencyCode"));
    assertEquals("EUR", CgApp.server().getResource("__ORACO__PaymentDSD_c").getRows().get(0).optString("__ORACO__Currency_c"));
  }
}
