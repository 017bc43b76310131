package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/** Purpose 2: customization sandboxes and configuration versions offered by the configuration service. */
public class SandboxesTest {
  @Test
  public void sandboxesAndTheLatestConfigurationAreOffered() throws Exception {
    File server = new File(CgApp.root(), "configserver");
    for (String folder : new String[] { "1.0", "1.1", "sandboxes/SummerPromo" }) {
      new File(server, folder).mkdirs();
    }
    assertEquals("[SummerPromo]", run("invoke #{ConfigServiceProxy.getAvailableSandBoxes()}"));
    assertEquals("1.1", run("invoke #{ConfigServiceProxy.getLatestVersion()}"));
    assertEquals("true", run("invoke #{ConfigServiceProxy.isThereAnyNewConfigurationChange()}"));
  }
}
