package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** A synopsis report whose enrichment script (JavaScript) writes the report's data. */
public class AnalyticsTest {
  @Test
  public void theEnrichmentScriptWritesTheReportData() throws Exception {
    run("set #{pageFlowScope.recordName} = Acme sales");
    run("invoke #{data.CGBaseDC.fetchSynopsisReport()}");
    File data = new File(CgApp.root(), "downloads/AcmeSalesEnriched.csv");
    assertEquals("Product,Units\nSparkling water 12x330ml,10\nOrange juice 6x1l,4",
                 new String(Files.readAllBytes(data.toPath()), "UTF-8").replace(System.lineSeparator(), "\n"));
  }
}
