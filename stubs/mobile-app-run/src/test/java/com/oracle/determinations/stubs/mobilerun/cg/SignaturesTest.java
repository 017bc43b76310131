package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The store manager's signature on an order is kept as an attachment of the route. */
public class SignaturesTest {
  @Test
  public void aSignatureIsStoredAsAnAttachmentFile() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("invoke #{data.Appointments.fetchOrderMaster()}");
    run("set #{applicationScope.Signature} = data:image/png;base64,iVBORw0KGgo=");
    run("set #{applicationScope.storeManager} = Pat Lee");
    run("set #{applicationScope.signedDate} = 2026-12-14T10:00:00");
    run("invoke #{data.Appointments.copySignatureToAttachment(data.Appointments.__ORACO__OrderDSD_cMaster.get(0), 'Order', true)}");
    assertEquals("Order_ORD-5001_ORA_2026-12-14.png", run("get #{applicationScope.attachmentTitle}"));
    File signature = new File(CgApp.root(), "data/attachments/Order_ORD-5001_ORA_2026-12-14.png");
    assertTrue(signature.isFile());
    assertEquals("iVBORw0KGgo=", new String(Files.readAllBytes(signature.toPath()), "UTF-8"));
    assertEquals("null", run("get #{applicationScope.Signature}"));
  }
}
