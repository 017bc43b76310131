package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;

import org.junit.Test;

/** Printing the van inventory, an order and an invoice as PDF receipts in the app's print folder. */
public class PrintingTest {
  @Test
  public void theVanInventoryPrintsAsAPdfWithItsProducts() throws Exception {
    run("action #{data.PrintManager.printMyInventory}");
    String text = print("MyInv_");
    assertTrue(text, text.contains("Austin distribution centre") && text.contains("Jordan Field") && text.contains("Sparklin"));
  }

  @Test
  public void anOrderPrintsWithItsLinesAndAmount() throws Exception {
    // the order opened (its number, as the order list's tap gives it)
    run("set #{pageFlowScope.orderNumber} = ORD-5001");
    run("invoke #{data.PrintManager.printOrderDetails()}");
    String text = print("Order_");
    assertTrue(text, text.contains("Account: Acme Foods (CG-1001)") && text.contains("Orange juice 6x1l $48.00") && text.contains("Total: $82.90"));
  }

  @Test
  public void aSignedOrderPrintsAsAReceiptWithItsNumber() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("invoke #{data.Appointments.fetchOrderMaster()}");
    run("set #{applicationScope.Signature} = data:image/png;base64,"
        + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    run("set #{applicationScope.storeManager} = Pat Lee");
    run("set #{applicationScope.signedDate} = 2026-12-14T10:00:00");
    run("invoke #{data.Appointments.copySignatureToAttachment(data.Appointments.__ORACO__OrderDSD_cMaster.get(0), 'Order', true)}");
    run("set #{pageFlowScope.orderNumber} = ORD-5001");
    run("action #{data.PrintUtil.printOrderDetails}");
    // the receipt data control writes to the device's shared storage
    PdfReader reader = new PdfReader("/sdcard/cgprint/Order_ORD-5001.pdf");
    try {
      String text = PdfTextExtractor.getTextFromPage(reader, 1);
      assertTrue(text, text.contains("Order Number:ORD-5001"));
    } finally {
      reader.close();
    }
  }

  @Test
  public void anOrderReceiptThatCannotBeMadeIsReportedToItsCaller() throws Exception {
    // the order's store manager has not signed yet: the receipt's signature block has nothing to read
    run("set #{pageFlowScope.orderNumber} = ORD-5002-2");
    String result = CgApp.launcher().execute("action #{data.PrintUtil.printOrderDetails}");
    assertTrue(result, result.startsWith("!"));
  }

  @Test
  public void anInvoicePrintsWithItsLinesAndLegalEntity() throws Exception {
    run("set #{pageFlowScope.invoiceId} = 5201");
    run("invoke #{data.PrintManager.printInvoice()}");
    String text = print("Invoice_INV-5201");
    assertTrue(text, text.contains("Austin Beverages LLC") && text.contains("OJ-6 Orange juice 6x1l $48.00") && text.contains("Total due $82.90"));
  }

  /** The text of the first page of the one print whose name starts with the prefix. */
  private static String print(String prefix) throws Exception {
    File[] pdfs = new File(CgApp.root(), "data/prints").listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".pdf"));
    assertEquals(1, pdfs.length);
    PdfReader reader = new PdfReader(pdfs[0].getPath());
    try {
      return PdfTextExtractor.getTextFromPage(reader, 1);
    } finally {
      reader.close();
    }
  }
}
