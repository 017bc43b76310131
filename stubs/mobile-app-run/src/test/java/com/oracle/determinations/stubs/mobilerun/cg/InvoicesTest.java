package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Purpose 13: the invoices of the account. */
public class InvoicesTest {
  @Test
  public void theAccountsInvoicesAreListed() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("invoke #{data.Appointments.fetchInvoiceObjects()}");
    assertEquals("1001", run("get #{pageFlowScope.partyId}"));
    assertEquals("82.90", run("get #{data.Appointments.__ORACO__InvoiceDSD_cMaster.get(0).__ORACO__AmountDue_c}"));
  }

  /** The invoice page of the shipment delivered: its fields go along with its payment. */
  @Test
  public void theInvoicePageGivesItsFieldsToThePayment() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("set #{pageFlowScope.shipmentId} = 4001");
    run("page __ORACO__InvoiceDSD_cDetailPageDef");
    run("invoke #{pageFlowScope.__ORACO__InvoiceDSD_cBean.fetchInvoiceParams()}");
    assertEquals("5201", run("get #{applicationScope.invoiceParams.InvoiceId}"));
    assertEquals("INV-5201", run("get #{applicationScope.invoiceParams.InvoiceName}"));
    assertEquals("171", run("get #{applicationScope.invoiceParams.legalEntityId}"));
  }
}
