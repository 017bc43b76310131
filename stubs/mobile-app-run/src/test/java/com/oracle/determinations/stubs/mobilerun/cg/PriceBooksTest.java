package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The account's price book, cached per price book, gives list prices and currency. */
public class PriceBooksTest {
  @Test
  public void listPriceAndCurrencyComeFromTheAccountsPriceBook() throws Exception {
    run("invoke #{data.Appointments.fetchPriceBookItemsForAccount()}");
    String price = "#{data.Appointments.fetchListPriceAndCurrencyCodeFromAccountPriceBook('1001', '2001')";
    assertEquals("3.49", run("get " + price + ".ListPrice}"));
    assertEquals("USD", run("get " + price + ".CurrencyCode}"));
    assertEquals("EA", run("get " + price + ".PriceUOMCode}"));
    // A product the price book does not list has no price.
    assertEquals("null", run("get #{data.Appointments.fetchListPriceAndCurrencyCodeFromAccountPriceBook('1001', '9999').ListPrice}"));
  }
}
