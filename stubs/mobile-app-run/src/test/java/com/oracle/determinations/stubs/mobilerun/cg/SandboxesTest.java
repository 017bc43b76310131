package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Customization sandboxes and configuration versions offered by the configuration service. */
public class SandboxesTest {
  @Test
  public void sandboxesAndTheLatestConfigurationAreOffered() throws Exception {
    // (the configuration service of the CRM host, as the replacement ships it)
    assertEquals("[RegionalFields]", run("invoke #{ConfigServiceProxy.getAvailableSandBoxes()}"));
    assertEquals("13.18.05.2", run("invoke #{ConfigServiceProxy.getLatestVersion()}"));
    assertEquals("true", run("invoke #{ConfigServiceProxy.isThereAnyNewConfigurationChange()}"));
  }
}
