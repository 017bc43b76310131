package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The changes queued while working offline are uploaded to the server on sync. */
public class UploadTest {
  @Test
  public void pendingChangesReachTheServerOnSync() throws Exception {
    // Without network the new cart waits in the queue of pending changes.
    run("network off");
    run("invoke #{Utility.updateConnectionStatus()}");
    run("invoke #{data.CGBaseDC.createShoppingCartDSDForAccount('1001', 'Acme Foods', 'USD', 'Pat Lee', '')}");
    run("invoke #{PendingTransactions.refresh()}");
    assertTrue(Integer.parseInt(run("get #{PendingTransactions.pendingTransactions.size()}")) > 0);
    run("network on");
    CgApp.sync();
    assertEquals("0", run("get #{PendingTransactions.pendingTransactions.size()}"));
    assertTrue(CgApp.server().getResource("__ORACO__ShoppingCartDSD_c").getRows().stream()
               .anyMatch(row -> "Acme Foods".equals(row.optString("__ORACO__Account_c"))));
  }
}
