package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The catalogue types of account 1002 (Bayside Grocers): priority product groups, unit conversions, product
 * detailing, distributors and clusters; the tax its price book's tax rule (a policy model synced from the
 * hub) puts on an order submitted from its cart; the order rule writing its line statuses; the account, contact,
 * resource and product detailing pickers.
 */
public class CatalogueTaxTypesTest {
  /** The policy model price book 152 names as its tax rule. */
  private static final String MODEL = "Line Tax";
  private static final String DC = "#{data.Appointments.";
  private static CgHub hub;

  @BeforeClass
  public static void startHub() throws Exception {
    hub = new CgHub();
    String update = "<attribute name=\"action\" type=\"text\" text=\"the outcome action\" value=\"update\"/>";
    // Every buffer line of the rule's input is taxed 0.5 in the first tax.
    hub.deploy(MODEL, update + "<entity name=\"__ORACO__InputOPABuffer_c\"><entity name=\"__ORACO__InputLineOPABufferCollection_c\">"
      + "<attribute name=\"__ORACO__Tax1_c\" type=\"text\" text=\"the line tax\" value=\"0.5\"/></entity></entity>");
    // Submitting an order cancels the statuses of its lines.
    hub.deploy("Order Tax", update + "<entity name=\"__ORACO__OrderDSD_c\"><entity name=\"__ORACO__OrderLStatusDSD_c\">"
      + "<attribute name=\"__ORACO__Status_c\" type=\"text\" text=\"the status\" value=\"ORA_ACO_ORDER_STATUS_CANCELED\"/>"
      + "</entity></entity>");
    CgApp.extraProfile = "__ORACO__MOBILE_OPA_HUB_URL:" + hub.getUrl() + ";";
    // Bayside Grocers is in a second cluster, one with no contract templates.
    CgApp.extraRows.put("__ORACO__AccountCluster_c", java.util.Arrays.asList(new org.json.JSONObject().put("Id", "1982")
      .put("Cluster_Id___ORACO__Tgt___ORACO__Cluster_cTo__ORACO__AccountCluster_c", "1962")
      .put("Organization_Id___ORACO__Src_OrganizationTo__ORACO__AccountCluster_c", "1002")));
  }

  @AfterClass
  public static void stopHub() throws Exception {
    hub.stop();
  }

  @Test
  public void theCatalogueOfTheAccount() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1002");
    // The priorities tab lists the groups of the account's priority portfolio, counting their products.
    run("set #{pageFlowScope.selectedTab} = Priorities");
    run("invoke " + DC + "searchPriorityProductGroupLovs()}");
    assertEquals("Summer drinks", run("get " + DC + "__ORACO__ProductGroup_cMaster.get(0).RecordName}"));
    assertEquals("0 of 2 products are selected", run("get " + DC + "__ORACO__ProductGroup_cMaster.get(0).SupportText}"));
    run("set #{pageFlowScope.productGroupId} = 1921");
    run("invoke " + DC + "fetchProductGroupProductLovs()}");
    assertEquals("Orange juice", run("get " + DC + "productsSelectManyListOfValues.get(1).__ORACO__ProductName_c}"));
    assertEquals("12.00", run("get " + DC + "productsSelectManyListOfValues.get(1).ListPrice}"));

    // The unit conversion list of a product: its case conversion by the unit's meaning, then the unit picked for it.
    run("set #{pageFlowScope.uomValue} = Each");
    run("set #{pageFlowScope.InventoryItemId} = 2001");
    run("invoke " + DC + "fetchUOMConversionLov()}");
    String lov = "get " + DC + "__ORACO__UOMConversion_cSelectOneLov.get(";
    assertEquals("Case 12", run(lov + "0).SourceUOMType}") + " " + run(lov + "0).__ORACO__ConversionValue_c}"));
    assertEquals("Each 1", run(lov + "1).SourceUOMType}") + " " + run(lov + "1).__ORACO__ConversionValue_c}"));

    // The product detailing of the store visit, with the meanings of its audience and adoption.
    run("set #{pageFlowScope.activityId} = 3001");
    run("invoke " + DC + "fetchProductDetailingList()}");
    assertEquals("Summer drinks", run("get " + DC + "__ORACO__ProductDetailing_cMaster.get(0).__ORACO__DetailPrdGrp_c}"));
    run("set #{pageFlowScope.prodDetailId} = 1997");
    run("invoke " + DC + "fetchProductDetailingDetail()}");
    assertEquals("Store manager", run("get #{pageFlowScope.audienceMeaning}"));
    assertEquals("Aware", run("get #{pageFlowScope.adoptionMeaning}"));

    // The account's distributors, and the cluster of a contract template with its accounts.
    run("set #{pageFlowScope.AccountFewerId} = 1002");
    run("invoke " + DC + "fetchAccountDistributor()}");
    assertEquals("Lone Star Distribution", run("get " + DC + "__ORACO__Distributor_cMaster.get(0).RecordName}"));
    run("set #{pageFlowScope.contractTemplateId} = 1701");
    run("invoke " + DC + "fetchTemplateCluster()}");
    assertEquals("Texas stores", run("get " + DC + "__ORACO__Cluster_cMaster.get(0).RecordName}"));
    run("set #{pageFlowScope.clusterId} = 1961");
    run("invoke " + DC + "fetchContractTemplateAccount()}");
    assertEquals("Bayside Grocers", run("get " + DC + "OrganizationCanonical.get(0).OrganizationName}"));
    // The contract template picker of the account offers the templates of its clusters only (of both, the second has none).
    run("set #{pageFlowScope.organizationId} = 1002");
    run("invoke " + DC + "fetchCGContractTemplate()}");
    String templates = DC + "__ORACO__CGContractTemplate_cSelectOneLov";
    assertEquals("1 Texas shelf programme", run("get " + templates + ".size()}") + " " + run("get " + templates + ".get(0).RecordName}"));

    // A detailing made in the visit is stored with it and sent on sync.
    run("invoke " + DC + "fetchNewProdDetailingRecord()}");
    run("set " + DC + "__ORACO__ProductDetailing_cDetail.get(0).__ORACO__Comments_c} = Juices shown");
    run("invoke " + DC + "commitProductDetailEdit()}");
    run("invoke " + DC + "fetchProductDetailingList()}");
    assertEquals("Juices shown", run("get " + DC + "__ORACO__ProductDetailing_cMaster.get(0).__ORACO__Comments_c}"));
    CgApp.sync();
    assertEquals("3001", CgApp.server().getResource("__ORACO__ProductDetailing_c").getRows().get(1).optString("__ORACO__Activity_Id_c"));
  }

  @Test
  public void thePickers() throws Exception {
    // The account picker lists every account and, searched by name, the one matching.
    run("invoke #{data.CGBaseDC.fetchOrganizationListOfValues()}");
    assertEquals("3", run("get #{data.CGBaseDC.OrganizationSelectOneListOfValues.size()}"));
    run("set #{pageFlowScope.searchText} = Bay");
    run("invoke #{data.CGBaseDC.searchOrganizationListOfValues()}");
    assertEquals("1002", run("get #{data.CGBaseDC.OrganizationSelectOneListOfValues.get(0).PartyId}"));
    // The contact picker offers the contacts of its account; the resource picker, searched by name, the resource.
    run("set #{pageFlowScope.filterObjectId} = 1002");
    run("invoke " + DC + "fetchContactsListOfValues()}");
    assertEquals("1 Sam Ortiz", run("get " + DC + "PersonSelectOneListOfValues.size()}") + " "
      + run("get " + DC + "PersonSelectOneListOfValues.get(0).ContactName}"));
    run("set #{pageFlowScope.searchText} = Cas");
    run("invoke #{data.CGTabletDC.search('ResourceSelectOneListOfValues', 'local')}");
    assertEquals("802", run("get #{data.CGTabletDC.ResourceSelectOneListOfValues.get(0).ResourceProfileId}"));

    // The tablet's product detailing of a visit: a manufacturer picked, then one of its product groups; stored and synced.
    String tab = "#{data.CGTabletDC.";
    run("set #{pageFlowScope.activityId} = 3002");
    run("invoke " + tab + "createNewPDrecord()}");
    run("invoke " + tab + "fetchManufacturer()}");
    assertEquals("2", run("get " + tab + "__ORACO__Manufacturer_cSelectOneLov.size()}"));
    run("set #{pageFlowScope.pickedId} = 1984");
    run("invoke " + tab + "populatePDCreateValuesforManuf()}");
    run("invoke " + tab + "fetchProductGroup()}");
    assertEquals("1 Mineral waters", run("get " + tab + "__ORACO__DetailingPrdGrp_cSelectOneLov.size()}") + " "
      + run("get " + tab + "__ORACO__DetailingPrdGrp_cSelectOneLov.get(0).RecordName}"));
    run("set #{pageFlowScope.pickedId} = 1987");
    run("invoke " + tab + "populatePDforPG()}");
    run("invoke " + tab + "commitProductDetailEdit()}");
    run("invoke " + tab + "fetchProductDetailingList()}");
    assertEquals("Clear Springs Mineral waters", run("get " + tab + "__ORACO__ProductDetailing_cMaster.get(0).__ORACO__Manufacturer_c}")
      + " " + run("get " + tab + "__ORACO__ProductDetailing_cMaster.get(0).__ORACO__DetailPrdGrp_c}"));
    CgApp.sync();
    String synced = null;
    for (org.json.JSONObject row : CgApp.server().getResource("__ORACO__ProductDetailing_c").getRows()) {
      if ("3002".equals(row.optString("__ORACO__Activity_Id_c"))) {
        synced = row.optString("__ORACO__Manufacturer_Id_c") + " " + row.optString("__ORACO__DetailPrdGrp_Id_c");
      }
    }
    assertEquals("1984 1987", synced);
  }

  @Test
  public void theTaxRuleTaxesTheOrderLines() throws Exception {
    CgHub.syncToTheApp(MODEL);
    sparklingWaterInTheCart();
    run("invoke #{data.CGBaseDC.submitOrder()}");
    // The rule's 0.5 on the line is the order's tax, and its total with tax, in the local store ...
    run("invoke #{data.Appointments.fetchOrderMaster()}");
    String order = "#{data.Appointments.__ORACO__OrderDSD_cMaster.get(0)";
    assertEquals("0.5", run("get " + order + ".__ORACO__Tax1_c}"));
    assertEquals("3.99", run("get " + order + ".__ORACO__TotalOrderAmountWithTax_c}"));
    String orderId = run("get " + order + ".Id}");

    // ... and, after sync, on the server's order and its line.
    CgApp.sync();
    String tax = null;
    for (org.json.JSONObject row : CgApp.server().getResource("__ORACO__OrderDSD_c").getRows()) {
      if ("1002".equals(row.optString("__ORACO__Account_Id_c"))) {
        assertEquals("3.99", row.optString("__ORACO__TotalOrderAmountWithTax_c"));
        orderId = row.optString("Id");
      }
    }
    for (org.json.JSONObject row : CgApp.server().getResource("__ORACO__OrderLineDSD_c").getRows()) {
      if (orderId.equals(row.optString("__ORACO__Order_Id_c"))) {
        tax = row.optString("__ORACO__Tax1_c") + " " + row.optString("__ORACO__TotalPriceWithTax_c");
      }
    }
    assertEquals("0.5 3.99", tax);
  }

  /** Product 2001 picked from the catalogue of account 1002 into its cart, and the cart read. */
  private static void sparklingWaterInTheCart() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1002");
    // The picker opens with nothing selected (its list of values bean clears the selection).
    run("invoke #{applicationScope.ListOfMultipleValues.clear()}");
    run("set #{pageFlowScope.selectedTab} = Products");
    run("invoke #{data.CGBaseDC.fetchProductLovs()}");
    String picker = "data.CGBaseDC.__ORACO__ProdAssortmentLine_cSelectManyListOfValues";
    run("set #{pageFlowScope.isShoppingCart} = #{true}");
    run("set #{viewScope.selectedId} = 2001");
    run("invoke #{applicationScope.ListOfMultipleValues.addToList(" + picker + ".get(0))}");
    run("invoke #{data.CGBaseDC.crtShppngCrtItmsFrmCtlgPckr()}");
    run("invoke #{data.CGBaseDC.fetchShoppingCartDSDMaster()}");
  }

  @Test
  public void aLineOrderedInCasesIsConverted() throws Exception {
    sparklingWaterInTheCart();
    // The line's order unit is the product's case conversion (12 each): the cart's total counts 12 of it.
    run("set #{pageFlowScope.pickedId} = 1941");
    run("set #{pageFlowScope.InventoryItemId} = 2001");
    run("invoke #{data.CGBaseDC.populateUOMValue()}");
    run("invoke #{data.CGBaseDC.calculationOfShoppingCartTotal()}");
    String line = "#{data.CGBaseDC.__ORACO__ShoppingCartDSD_cDetail.get(0).__ORACO__ShoppingCartItemCollection_c.get(0)";
    assertEquals("Case 1 12 41.88", run("get " + line + ".OrderUOM}") + " " + run("get " + line + ".__ORACO__OrderQuantity_c}")
      + " " + run("get " + line + ".__ORACO__Quantity_c}") + " " + run("get " + line + ".__ORACO__TotalPrice_c}"));
    // The order made from the cart has the converted line, on the server after sync.
    run("invoke #{data.CGBaseDC.submitOrder()}");
    CgApp.sync();
    String ordered = null;
    for (org.json.JSONObject row : CgApp.server().getResource("__ORACO__OrderLineDSD_c").getRows()) {
      if (row.optString("__ORACO__Order_Id_c").startsWith("K")) {
        ordered = row.optString("__ORACO__Quantity_c") + " " + row.optString("__ORACO__TotalPrice_c");
      }
    }
    assertEquals("12 41.88", ordered);
  }

  @Test
  public void theOrderRuleSetsItsLineStatuses() throws Exception {
    CgHub.syncToTheApp("Order Tax");
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("invoke " + DC + "fetchOrderMaster()}");
    run("invoke " + DC + "executeOPARule('ORA_ACO_SALES_ORDER', 'ORA_ACO_SUBMIT', '__ORACO__OrderDSD_c', "
      + "data.Appointments.__ORACO__OrderDSD_cMaster.get(0))}");
    assertEquals("ORA_ACO_ORDER_STATUS_CANCELED", run("get " + DC + "__ORACO__OrderLineStatusDSD_cMaster.get(0).__ORACO__Status_c}"));
    CgApp.sync();
    assertEquals("ORA_ACO_ORDER_STATUS_CANCELED",
      CgApp.server().getResource("__ORACO__OrderLStatusDSD_c").getRows().get(0).optString("__ORACO__Status_c"));
  }
}
