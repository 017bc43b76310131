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
    run("set #{pageFlowScope.recordName} = Route visits");
    run("invoke #{data.CGBaseDC.fetchSynopsisReport()}");
    File data = new File(CgApp.root(), "downloads/RouteVisitsEnriched.csv");
    String csv = new String(Files.readAllBytes(data.toPath()), "UTF-8").replace(System.lineSeparator(), "\n");
    assertTrue(csv, csv.startsWith("Account,Visit\n"));
    assertTrue(csv, csv.contains("\nAcme Foods,Store visit Acme Foods\nBayside Grocers,Delivery Bayside Grocers"));
  }
}
