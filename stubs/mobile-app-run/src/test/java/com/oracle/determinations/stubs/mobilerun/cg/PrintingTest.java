package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;

import org.junit.Test;

/** Purpose 26: printing the van inventory as a PDF receipt in the app's print folder. */
public class PrintingTest {
  @Test
  public void theVanInventoryPrintsAsAPdfWithItsProducts() throws Exception {
    File prints = new File(CgApp.root(), "data/prints");
    run("action #{data.PrintManager.printMyInventory}");
    File[] pdfs = prints.listFiles((dir, name) -> name.startsWith("MyInv_") && name.endsWith(".pdf"));
    assertEquals(1, pdfs.length);
    PdfReader reader = new PdfReader(pdfs[0].getPath());
    String text = PdfTextExtractor.getTextFromPage(reader, 1);
    reader.close();
    assertTrue(text, text.contains("Austin distribution centre") && text.contains("Jordan Field") && text.contains("Sparklin"));
  }
}
