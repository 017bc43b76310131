package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Purpose 10: a shopping cart opened for an account (with its merchandising twin), kept locally until sync. */
public class ShoppingCartTest {
  @Test
  public void aCartIsCreatedForTheAccount() throws Exception {
    String cart = "#{data.CGBaseDC.createShoppingCartDSDForAccount('1002', 'Bayside Grocers', 'USD', 'Sam Roe', '')";
    assertEquals("Bayside Grocers", run("get " + cart + ".__ORACO__Account_c}"));
    String carts = "#{data.CGBaseDC.__ORACO__ShoppingCartDSD_cDetail";
    assertEquals("2", run("get " + carts + ".size()}"));
    assertEquals("ORA_ACO_SHOPCART_TYPE_MERCH", run("get " + carts + ".get(1).__ORACO__ShoppingCartType_c}"));
    // Stored in the local store under a local key until the next sync.
    assertEquals("true", run("get " + carts + ".get(0).isLocal()}"));
  }
}
