package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The invoices of the account. */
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

  /** On the tablet a credit line's credit note tapped goes with its credit line to the payment made from there. */
  @Test
  public void aCreditNoteTappedOnTheTabletGoesToThePayment() throws Exception {
    String tablet = run("get #{applicationScope.tabletAccess}");
    CgApp.runAll("set #{applicationScope.tabletAccess} = Y", "set #{pageFlowScope.itemKey} = 5601", "flow __ORACO__CreditNoteDSD_cBean",
                 "page __ORACO__CreditNoteDSD_cTabMasterPageDef", "set #{pageFlowScope.rowKey} = 5701", "get #{bindings.setCurrentRowWithKey.execute}",
                 "invoke #{pageFlowScope.__ORACO__CreditNoteDSD_cBean.fetchCreditNoteParams()}");
    assertEquals("5701 CN-5701 CL-5601", run("get #{applicationScope.creditNoteParams.CreditNoteId} " +
                 "#{applicationScope.creditNoteParams.CreditNoteName} #{applicationScope.creditLineParams.CreditLineName}"));
    // the payment of the credit line made from there pays the note
    CgApp.runAll("set #{pageFlowScope.navigatedObject} = CREDITLINE", "invoke #{data.CGTabletDC.createPayment('1001', 'Acme Foods')}");
    String line = "#{data.CGTabletDC.__ORACO__PaymentLineDSD_cMaster.get(0)";
    assertEquals("CL-5601 CN-5701 CRM 5701 1", run("get " + line + ".__ORACO__PayToCreditLine_c} " + line + ".__ORACO__PayToCreditNote_c} " +
                 line + ".__ORACO__CreditNoteSS_c} " + line + ".__ORACO__CreditNoteSSN_c} " + line + ".__ORACO__CreditNoteLN_c}"));
    run("set #{applicationScope.tabletAccess} = " + tablet);
  }
}
