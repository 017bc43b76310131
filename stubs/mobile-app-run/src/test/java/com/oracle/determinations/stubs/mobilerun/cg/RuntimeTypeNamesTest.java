package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Types the app names by building their names at run time (a table name and a suffix, say). */
public class RuntimeTypeNamesTest {
  @Test
  public void aSynopsisScriptReadsTheRoutesAccountsAndVisitsThroughTheQueryApi() throws Exception {
    // the script queries the tables "Organization" and "Activity": their "<table>Canonical" types
    String csv = synopsisData("Route visits", "RouteVisits");
    assertTrue(csv, csv.startsWith("Account,Visit\n"));
    assertTrue(csv, csv.contains("\nAcme Foods,Store visit Acme Foods\nBayside Grocers,Delivery Bayside Grocers"));
  }

  @Test
  public void aSynopsisScriptReadsRowsByTheirIds() throws Exception {
    // a row of "Resource" and of "__ORACO__Inventory_c" by its id: their "<table>Detail" types
    String csv = synopsisData("Shelf check", "ShelfCheck");
    assertTrue(csv, csv.startsWith("Product,Shelf stock,Checked by\n"));
    assertTrue(csv, csv.matches("(?s).*\nSparkling water 12x330ml,\\d+,Jordan Field\nOrange juice 6x1l,\\d+,Jordan Field.*"));
  }

  /** The data the enrichment script of the synopsis report writes, as the report's page has it run. */
  private static String synopsisData(String report, String project) throws Exception {
    run("set #{pageFlowScope.recordName} = " + report);
    run("invoke #{data.CGBaseDC.fetchSynopsisReport()}");
    File data = new File(CgApp.root(), "downloads/" + project + "Enriched.csv");
    return new String(Files.readAllBytes(data.toPath()), "UTF-8").replace(System.lineSeparator(), "\n");
  }
}
