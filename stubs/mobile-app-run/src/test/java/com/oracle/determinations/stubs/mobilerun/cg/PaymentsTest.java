package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.runAll;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Coupons offered as payment, and the value of the one chosen. */
// by name: the first case takes the only payment it reads back; the second takes another and settles the route; the
// last pays four invoices at once
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentsTest {
  @Test
  public void couponsAreOfferedAndAChosenCouponGivesItsValue() throws Exception {
    run("invoke #{data.Appointments.fetchCoupon()}");
    assertEquals("3", run("get #{pageFlowScope.CouponList.size()}"));
    run("invoke #{data.Appointments.getCouponValue('6101')}");
    assertEquals("5", run("get #{pageFlowScope.CouponValue}"));
    assertEquals("Winter 5 off", run("get #{pageFlowScope.CouponName}"));
    // A coupon code that does not exist is worth nothing.
    run("invoke #{data.Appointments.getCouponValue('0000')}");
    assertEquals("0", run("get #{pageFlowScope.CouponValue}"));
  }

  /**
   * An invoice paid with a cash line and a line of a seeded coupon, which gives its amount (coupons times value); the
   * currency picked goes to the lines; both lines are stored and synced.
   */
  @Test
  public void aCouponOnAPaymentLineGivesItsAmount() throws Exception {
    String line = "#{data.Appointments.__ORACO__PaymentLineDSD_cMaster.get(0)";
    String payment = "data.Appointments.__ORACO__PaymentDSD_cDetail.get(0)";
    runAll("flow PaymentLineBean", "page __ORACO__PaymentDSD_cEditPageDef", "invoke #{data.Appointments.createPayment('1001', 'Acme Foods')}");
    payInvoice(line, "CASH");
    runAll("set " + line + ".__ORACO__Amount_c} = 10", "change #{pageFlowScope.PaymentLineBean.paymentLineAmountValueChange} = 10",
           "invoke #{data.Appointments.createPaymentLine('1001', 'Acme Foods', " + payment + ".Id, " + payment + ".RecordName, 'USD')}");
    payInvoice(line, "COUP");
    runAll("set " + line + ".__ORACO__NumberOfCoupons_c} = 2", "set #{bindings.__ORACO__Coupon_Id_c.inputValue} = 6102",
           "change #{pageFlowScope.PaymentLineBean.couponValueChange} = 6102");
    assertEquals("4 Loyalty 2 off 14",
                 run("get " + line + ".__ORACO__Amount_c} " + line + ".__ORACO__Coupon_c} #{" + payment + ".__ORACO__Amount_c}"));
    run("change #{pageFlowScope.PaymentLineBean.currencyCodeValueChange} = eur");
    run("invoke #{data.Appointments.validateAndCommitPaymentEdit(" + payment + ".Id)}");
    runAll("set #{pageFlowScope.PaymentId} = #{" + payment + ".Id}", "page __ORACO__PaymentDSD_cEditPageDef");
    assertEquals("2", run("get #{bindings.__ORACO__PaymentLineDSD_cIterator.iterator.totalRowCount}"));
    CgApp.sync();
    StringBuilder served = new StringBuilder();
    for (JSONObject row : CgApp.server().getResource("__ORACO__PaymentLineDSD_c").getRows()) {
      served.append(row.optString("__ORACO__Type_c") + " " + row.optString("__ORACO__Coupon_Id_c") + " " + row.optString("__ORACO__Amount_c") + " " +
                    row.optString("CurrencyCode") + ";");
    }
    assertEquals("ORA_ACO_PAYMENT_TYPE_CASH  10 EUR;ORA_ACO_PAYMENT_TYPE_COUP 6102 4 EUR;", served.toString());
    assertEquals("EUR", CgApp.server().getResource("__ORACO__PaymentDSD_c").getRows().get(0).optString("__ORACO__Currency_c"));
  }

  /**
   * The coupons taken in payment are the route's redeemed coupons at its settlement; a quantity of them that only has
   * characters a number may have but is none ("1&2") puts the line in error, counted once, and leaves its amount.
   */
  @Test
  public void aSettledCouponQuantityThatIsNoNumberPutsTheLineInError() throws Exception {
    String line = "#{data.Appointments.__ORACO__PaymentLineDSD_cMaster.get(0)";
    runAll("flow PaymentLineBean", "page __ORACO__PaymentDSD_cEditPageDef", "invoke #{data.Appointments.createPayment('1001', 'Acme Foods')}");
    payInvoice(line, "COUP");
    runAll("set " + line + ".__ORACO__NumberOfCoupons_c} = 2", "set #{bindings.__ORACO__Coupon_Id_c.inputValue} = 6102",
           "change #{pageFlowScope.PaymentLineBean.couponValueChange} = 6102",
           "invoke #{data.Appointments.validateAndCommitPaymentEdit(data.Appointments.__ORACO__PaymentDSD_cDetail.get(0).Id)}");
    runAll("flow RouteBean", "page __ORACO__Route_cMasterPageDef", "invoke #{pageFlowScope.RouteBean.settleRoute()}",
           "invoke #{data.Appointments.fetchCouponSettlementMaster()}", "flow CouponTransactionValidationBean",
           "page __ORACO__CouponTransaction_cMasterPageDef");
    String coupon = "get #{data.Appointments.__ORACO__CouponTransaction_cMaster.get(0)";
    String amount = run(coupon + ".__ORACO__Amount_c}");
    String quantity = "change #{pageFlowScope.CouponTransactionValidationBean.onQuantityValueChange} = ";
    CgApp.typeQuantitiesThatAreNoNumber(quantity, "#{pageFlowScope.errorMessageCount}", 0);
    assertEquals(amount, run(coupon + ".__ORACO__Amount_c}"));
    CgApp.typeQuantityThatIsANumber(quantity, "#{pageFlowScope.errorMessageCount}", 0, "3");
    assertEquals(String.valueOf(3 * Integer.parseInt(run(coupon + ".OriginalCouponValue}"))), run(coupon + ".__ORACO__Amount_c}"));
  }

  /**
   * A payment of four invoices at once, on the phone and on the tablet, has a line of its own for each: the credit line
   * picked for each line in turn goes to that line.
   */
  @Test
  public void severalInvoicesPaidAtOnceGiveLinesOfTheirOwn() throws Exception {
    for (String dc : new String[] { "data.Appointments", "data.CGTabletDC" }) {
      String line = dc + ".__ORACO__PaymentLineDSD_cMaster.get(";
      runAll("set #{applicationScope.inventoryAccountId} = 1001",
             "invoke #{" + dc + ".fetchMultiInvoiceParams(['5201', '5201', '5201', '5201'])}",
             "set #{pageFlowScope.navigatedObject} = MULTI_INVOICE", "invoke #{" + dc + ".createPayment('1001', 'Acme Foods')}",
             "invoke #{" + dc + ".checkCreditLinesAmoutDue()}");
      String picked = "get";
      for (int i = 0; i < 4; i++) {
        runAll("set #{applicationScope.selectedCreditLinePO} = #{" + dc + ".__ORACO__CreditLineDSD_cMaster.get(0)}",
               "invoke #{" + dc + ".setPaymentLinePayToCreditLine(" + line + i + ").Id)}");
        picked += " [#{" + line + i + ").__ORACO__PayToCreditLine_c}]";
      }
      assertEquals(dc, "[CL-5601] [CL-5601] [CL-5601] [CL-5601]", run(picked));
    }
  }

  /** Picks the payment's newest line and makes it a line of the payment type that pays invoice INV-5201. */
  private static void payInvoice(String line, String type) throws Exception {
    runAll("set #{pageFlowScope.rowKey} = " + line + ".Id}", "get #{bindings.setCurrentRowWithKey.execute}",
           "set " + line + ".__ORACO__Type_c} = ORA_ACO_PAYMENT_TYPE_" + type, "set " + line + ".__ORACO__PayFor_c} = ORA_ACO_PAYMENT_LINE_FOR_INV",
           "set " + line + ".__ORACO__PayToInvoice_c} = INV-5201");
  }
}
