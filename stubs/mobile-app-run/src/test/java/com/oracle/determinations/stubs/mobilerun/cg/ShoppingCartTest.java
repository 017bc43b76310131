package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.serverRow;
import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.sync;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** A shopping cart opened for an account (with its merchandising twin), kept locally until sync. */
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

  /** The cart's catalogue filtered: the priority products, or those of a name searched. */
  @Test
  public void theCataloguePickerIsFiltered() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1002");
    run("flow __ORACO__ProdAssortmentLine_cBean");
    run("page __ORACO__ProdAssortmentLine_cPickerPageDef");
    String change = "change #{pageFlowScope.__ORACO__ProdAssortmentLine_cBean.prodAssortmentChange} = ";
    run(change + "Priority_Products");
    assertEquals("1", run("get #{bindings.__ORACO__ProdAssortmentLine_cIterator.iterator.totalRowCount}"));
    assertEquals("Sparkling water", run("get #{data.Appointments.__ORACO__ProdAssortmentLine_cMaster.get(0).__ORACO__ProductName_c}"));
    run("set #{pageFlowScope.searchText} = juice");
    run(change + "All_Products");
    assertEquals("Orange juice", run("get #{data.Appointments.__ORACO__ProdAssortmentLine_cMaster.get(0).__ORACO__ProductName_c}"));
    assertEquals("1", run("get #{pageFlowScope.collectionSize}"));
  }

  /** Lines of a second assortment (162) whose products repeat three names, as the pack sizes of a product do. */
  @BeforeClass
  public static void assortmentWithSharedNames() {
    String names = "BABACCCCBABCCCCBCCBABCCCCBABCBCC";
    java.util.List<JSONObject> lines = new java.util.ArrayList<>();
    for (int i = 0; i < names.length(); i++) {
      String product = new String[] { "Apple juice", "Orange juice", "Sparkling water" }[names.charAt(i) - 'A'];
      lines.add(new JSONObject().put("Id", String.valueOf(1700 + i)).put("__ORACO__ProductAssortment_Id_c", "162")
                  .put("__ORACO__ProductName_c", product));
    }
    CgApp.extraRows.put("__ORACO__ProdAssortmentLine_c", lines);
  }

  /** The catalogue of those 32 lines is sorted by name. */
  @Test
  public void aCatalogueWhoseProductsShareNamesIsSortedByName() throws Exception {
    run("set #{pageFlowScope.productAssortmentId} = 162");
    run("set #{pageFlowScope.productPriority} = All_Products");
    run("set #{pageFlowScope.searchText} = #{null}");
    run("invoke #{data.Appointments.filterAssortmentLines()}");
    String name = "#{data.Appointments.__ORACO__ProdAssortmentLine_cMaster.get(";
    assertEquals("Apple juice Orange juice Orange juice Sparkling water",
                 run("get " + name + "4).__ORACO__ProductName_c} " + name + "5).__ORACO__ProductName_c} " +
                     name + "14).__ORACO__ProductName_c} " + name + "15).__ORACO__ProductName_c}"));
  }

  /**
   * A line deleted from the cart's page (the zero-quantity alert's yes) leaves the cart, whose total is taken anew,
   * in the local store and, after sync, on the server (as the cart's child item).
   */
  @Test
  public void aCartLineIsDeleted() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1002");
    run("set #{pageFlowScope.selectedTab} = Products");
    run("invoke #{data.Appointments.fetchProductLovs()}");
    run("set #{pageFlowScope.isShoppingCart} = #{true}");
    run("invoke #{applicationScope.ListOfMultipleValues.addToList(data.Appointments.__ORACO__ProdAssortmentLine_cSelectManyListOfValues.get(0))}");
    run("invoke #{data.Appointments.crtShppngCrtItmsFrmCtlgPckr()}");
    run("invoke #{data.Appointments.fetchShoppingCartDSDMaster()}");
    String cart = "#{data.Appointments.__ORACO__ShoppingCartDSD_cDetail.get(0)";
    assertEquals("3.49", run("get " + cart + ".__ORACO__TotalAmount_c}"));
    run("page __ORACO__ShoppingCartDSD_cDetailPageDef");
    run("set #{pageFlowScope.rowKey} = " + cart + ".__ORACO__ShoppingCartItemCollection_c.get(0).key}");
    run("get #{bindings.deleteShoppingCartItemFromCollection.execute}");
    assertEquals("0", run("get " + cart + ".__ORACO__ShoppingCartItemCollection_c.size()}"));
    assertEquals("0", run("get " + cart + ".__ORACO__TotalAmount_c}"));
    String name = run("get " + cart + ".RecordName}");
    sync();
    run("invoke #{data.Appointments.fetchShoppingCartDSDMaster()}");
    assertEquals("0", run("get " + cart + ".__ORACO__ShoppingCartItemCollection_c.size()}"));
    assertEquals(0, serverRow("__ORACO__ShoppingCartDSD_c", "RecordName", name).getJSONArray("__ORACO__ShoppingCartItemCollection_c").length());
  }
  /** A quantity typed on a cart line that only has characters a number may have but is none ("1&2") puts the line in error, counted once. */
  @Test
  public void aQuantityThatIsNoNumberPutsTheLineInError() throws Exception {
    String line = cartOfProducts(1) + ".__ORACO__ShoppingCartItemCollection_c.get(0)";
    run("set #{pageFlowScope.rowKey} = " + line + ".Id}");
    run("get #{bindings.setCurrentRowWithKey.execute}");
    String quantity = "change #{pageFlowScope.ShoppingCartValidationBean.onQuantityValueChange} = ";
    CgApp.typeQuantitiesThatAreNoNumber(quantity, "#{applicationScope.cartErrorMessageCount}", 0);
    CgApp.typeQuantityThatIsANumber(quantity, "#{applicationScope.cartErrorMessageCount}", 0, "2");
    assertEquals("2", run("get " + line + ".__ORACO__Quantity_c}"));
  }

  /** The offer discount switched on and off on two cart lines keeps each line's own discount. */
  @Test
  public void eachCartLineKeepsItsOwnOfferDiscount() throws Exception {
    String lines = cartOfProducts(2) + ".__ORACO__ShoppingCartItemCollection_c";
    run("set " + lines + ".get(0).__ORACO__Discount_c} = 5");
    run("set " + lines + ".get(1).__ORACO__Discount_c} = 2");
    String toggle = "change #{pageFlowScope.ShoppingCartValidationBean.offerDiscountEnabled} = ";
    // on and off on the first line, then on on the second
    for (String row : new String[] { "0", "0", "1" }) {
      run("set #{pageFlowScope.rowKey} = " + lines + ".get(" + row + ").Id}");
      run("get #{bindings.setCurrentRowWithKey.execute}");
      run(toggle + "x");
    }
    assertEquals("0 2", run("get " + lines + ".get(0).__ORACO__Discount_c} " + lines + ".get(1).__ORACO__Discount_c}"));
    run("set #{pageFlowScope.rowKey} = " + lines + ".get(0).Id}");
    run("get #{bindings.setCurrentRowWithKey.execute}");
    run(toggle + "x");
    assertEquals("5 2", run("get " + lines + ".get(0).__ORACO__Discount_c} " + lines + ".get(1).__ORACO__Discount_c}"));
  }

  /**
   * A cart of Acme Stores with the first products of its catalogue (the picker's selection emptied before and
   * after), read back and shown on the cart's page; the cart's EL (without its closing brace).
   */
  private static String cartOfProducts(int products) throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("set #{pageFlowScope.selectedTab} = Products");
    run("invoke #{data.CGBaseDC.fetchProductLovs()}");
    run("set #{pageFlowScope.isShoppingCart} = #{true}");
    run("invoke #{applicationScope.ListOfMultipleValues.clear()}");
    for (int i = 0; i < products; i++) {
      run("invoke #{applicationScope.ListOfMultipleValues.addToList(data.CGBaseDC.__ORACO__ProdAssortmentLine_cSelectManyListOfValues.get(" + i + "))}");
    }
    run("invoke #{data.CGBaseDC.crtShppngCrtItmsFrmCtlgPckr()}");
    run("invoke #{applicationScope.ListOfMultipleValues.clear()}");
    run("invoke #{data.CGBaseDC.fetchShoppingCartDSDMaster()}");
    run("page __ORACO__ShoppingCartDSD_cDetailPageDef");
    return "#{data.CGBaseDC.__ORACO__ShoppingCartDSD_cDetail.get(0)";
  }
}
