package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oracle.determinations.stubs.crmrest.Resource;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import oracle.adfmf.host.Host;

import org.json.JSONObject;

import org.junit.Test;

/** Page bindings of the attachments, the nearby customers and the appointment data control's pages. */
public class AttachmentsAppointmentsPagesTest {
  /**
   * A file attached to an account and one to an appointment from their attachment pages: each is listed from
   * the local store and opens from the list, and sync sends its content (kept Base64-encoded in the attachment directory) as a new
   * attachment row of its record.
   */
  @Test
  public void fileAttachedToAnAccountAndToAnAppointmentIsListedAndSynced() throws Exception {
    String account = attach("set #{pageFlowScope.partyId} = 1002", "Account", "notes.txt", "shelf notes");
    String appointment = attach("set #{pageFlowScope.currentActivityId} = 3002", "Appointment", "report.pdf", "%PDF-1.4 visit");
    CgApp.sync();
    assertEquals("shelf notes", serverAttachment("organizations", "1002", account));
    assertEquals("%PDF-1.4 visit", serverAttachment("activities", "3002", appointment));
    // each goes with the content type of its kind
    assertEquals("text/plain", serverAttachmentRow("organizations", "1002", account).getString("UploadedFileContentType"));
    assertEquals("application/pdf", serverAttachmentRow("activities", "3002", appointment).getString("UploadedFileContentType"));
  }

  /** An image picked from the files is attached as the image, not as the text of its path. */
  @Test
  public void imagePickedFromTheFilesIsAttachedAsTheImage() throws Exception {
    String image = attach("set #{pageFlowScope.partyId} = 1002", "Account", "shelf.png", "PNG shelf photo");
    CgApp.sync();
    assertEquals("PNG shelf photo", serverAttachment("organizations", "1002", image));
  }

  /** A picked file that cannot be copied in (a file stands where the attachment folder was) stays where it was. */
  @Test
  public void pickedFileThatCannotBeCopiedInIsKept() throws Exception {
    File picked = new File(Files.createTempDirectory("picked").toFile(), "plan.pdf");
    Files.write(picked.toPath(), "%PDF-1.4 plan".getBytes("UTF-8"));
    File folder = new File(CgApp.root(), "data/attachments");
    File aside = new File(CgApp.root(), "data/attachments-aside");
    folder.mkdirs();
    assertTrue(folder.renameTo(aside) && folder.createNewFile());
    try {
      run("set #{pageFlowScope.partyId} = 1002");
      run("page AccountAttachmentMasterPageDef");
      run("invoke #{applicationScope.AttachmentBean.getFileChooserCallback('" + picked.getPath() + "')}");
    } finally {
      folder.delete();
      aside.renameTo(folder);
    }
    assertEquals("%PDF-1.4 plan", new String(Files.readAllBytes(picked.toPath()), "UTF-8"));
  }

  /** An attached file listed in a row without content opens from its decoded copy, found by the file's timestamped name. */
  @Test
  public void rowWithoutContentOpensTheDecodedCopyOfItsFile() throws Exception {
    String stored = attach("set #{pageFlowScope.partyId} = 1002", "Account", "aisle.csv", "aisle notes");
    String decoded = shown(stored);
    Host.clearRecord();
    run("invoke #{applicationScope.AttachmentBean.openAttachmentFileInNative('" + stored + "', '')}");
    assertEquals(decoded, shown(stored));
  }

  /** A change made to the decoded copy of an attached file is encoded back into the file kept under its timestamped name. */
  @Test
  public void changeToTheDecodedCopyIsEncodedBackIntoTheAttachedFile() throws Exception {
    String stored = attach("set #{pageFlowScope.partyId} = 1002", "Account", "bay.xml", "bay notes");
    File decoded = new File(shown(stored));
    Files.write(decoded.toPath(), "bay notes, aisle 4".getBytes("UTF-8"));
    run("invoke #{applicationScope.AttachmentUtil.encodeFileToString('" + stored + "', '" + decoded.getParent() + "/')}");
    assertEquals(Base64.getEncoder().encodeToString("bay notes, aisle 4".getBytes("UTF-8")),
                 new String(Files.readAllBytes(new File(decoded.getParent(), stored).toPath()), "UTF-8"));
  }

  /** Picks a file on the record's attachment page, saves it from the create page; returns its stored name. */
  private static String attach(String record, String parent, String name, String content) throws Exception {
    File picked = new File(Files.createTempDirectory("picked").toFile(), name);
    Files.write(picked.toPath(), content.getBytes("UTF-8"));
    run(record);
    run("page " + parent + "AttachmentMasterPageDef");
    int before = Integer.parseInt(run("get #{bindings.AttachmentIterator.iterator.totalRowCount}"));
    run("set #{pageFlowScope.attachRowCount} = #{bindings.AttachmentIterator.iterator.totalRowCount}");
    run("invoke #{applicationScope.AttachmentBean.getFileChooserCallback('" + picked.getPath() + "')}");
    run("page " + parent + "AttachmentCreatePageDef");
    run("invoke #{applicationScope.AttachmentBean.initializeFileAttributes}");
    assertEquals("IMG" + (before + 1), run("get #{bindings.Title.inputValue}"));
    String stored = run("get #{bindings.FileName.inputValue}");
    assertEquals("$$" + stored + "$$", run("get #{bindings.FileContents.inputValue}"));
    run("invoke #{bindings.commit.execute}");
    run("page " + parent + "AttachmentMasterPageDef");
    assertEquals(String.valueOf(before + 1), run("get #{bindings.AttachmentIterator.iterator.totalRowCount}"));
    assertEquals(stored, run("get #{bindings.FileName.inputValue}"));
    // tapped in the list, it opens in the device's viewer as the file picked (its decoded copy)
    run("set #{viewScope.listItemImageTypeSource} = attachment");
    run("action #{applicationScope.ComponentsUtil.masterListItemAction}");
    assertEquals(content, new String(Files.readAllBytes(new File(shown(stored)).toPath()), "UTF-8"));
    return stored;
  }

  /** The path of the file last shown in the device's viewer under the name given. */
  private static String shown(String name) {
    String shown = null;
    for (String call : Host.getRecord()) {
      if (call.startsWith("displayFile(file://") && call.endsWith(", " + name + ")")) {
        shown = call.substring("displayFile(file://".length(), call.lastIndexOf(", "));
      }
    }
    assertTrue("not shown: " + name, shown != null);
    return shown;
  }

  private static String serverAttachment(String resource, String id, String fileName) throws Exception {
    JSONObject row = serverAttachmentRow(resource, id, fileName);
    return row == null ? null : new String(Base64.getDecoder().decode(row.getString("FileContents")), "UTF-8");
  }

  private static JSONObject serverAttachmentRow(String resource, String id, String fileName) throws Exception {
    Resource records = CgApp.server().getResource(resource);
    for (JSONObject row : Resource.childRows(records.find(records.getRows(), id), "Attachment", false)) {
      if (fileName.equals(row.optString("FileName"))) {
        return row;
      }
    }
    return null;
  }

  /**
   * Notes posted offline on appointments, on the phone (commitNote) and on the tablet (commitNoteTextWithAction): each
   * is listed decoded with the note seeded on the server, the pending-sync list shows an activity note, and
   * sync leaves its text Base64 encoded on the server's activity.
   */
  @Test
  public void appointmentNotesArePostedOfflineAndSynced() throws Exception {
    run("network off");
    try {
      note("3001", "AppointmentNoteCreatePageDef", "Shelf layout agreed", "invoke #{applicationScope.ComponentsUtil.commitNote()}");
      note("3002", "AppointmentNoteTabCreatePageDef", "Deliver at the back door",
           "invoke #{data.CGTabletDC.commitNoteTextWithAction('AppointmentNoteMaster', 'back')}");
      run("set #{pageFlowScope.currentActivityId} = 3001");
      run("page AppointmentNoteMasterPageDef");
      assertEquals("2", run("get #{bindings.NoteIterator.iterator.totalRowCount}"));
      assertEquals("Shelf layout agreed", run("get #{bindings.NoteTxt.inputValue}"));
      assertEquals("Ask the manager for the end-cap space", run("get #{data.Appointments.AppointmentNoteMaster.get(0).Note.get(1).NoteTxt}"));
      run("invoke #{PendingSyncBean.getPtqItemList()}");
      assertEquals("ActivityNote", run("get #{pageFlowScope.psOthersList[0].cgObjType}"));
    } finally {
      run("network on");
    }
    CgApp.sync();
    assertTrue(serverNotes("3001").contains(base64("Shelf layout agreed")));
    assertTrue(serverNotes("3002").contains(base64("Deliver at the back door")));
  }

  /** Types a note on the appointment's note create page and saves it with the bean's commit. */
  private static void note(String activityId, String page, String text, String commit) throws Exception {
    run("set #{pageFlowScope.currentActivityId} = " + activityId);
    run("page " + page);
    run("set #{bindings.NoteTxt.inputValue} = " + text);
    assertEquals("back", run(commit));
  }

  private static String serverNotes(String activityId) throws Exception {
    Resource records = CgApp.server().getResource("activities");
    return Resource.childRows(records.find(records.getRows(), activityId), "Note", false).toString();
  }

  private static String base64(String text) {
    return "\"NoteTxt\":\"" + Base64.getEncoder().encodeToString(text.getBytes()) + "\"";
  }

  /** The nearby customers' page: one pin per account with an address, counted by its formatted address; none for an account without one. */
  @Test
  public void nearbyCustomersArePinnedOneAnAccountWithAnAddress() throws Exception {
    run("page NearbyCustomerMasterPageDef");
    assertEquals("3", run("get #{bindings.NearbyCustomerMasterIterator.iterator.totalRowCount}"));
    assertEquals("100 Congress Ave, Austin, TX 78701",
                 run("get #{bindings.NearbyCustomerMaster.collectionModel.providerMap.get('1001').PrimaryAddress__FormattedAddress}"));
    assertEquals("/oracle/apps/crm/mobile/ui/resources/images/func_mappins1_32_ena.png",
                 run("get #{bindings.NearbyCustomerMaster.collectionModel.providerMap.get('1002').sourceImagePath}"));
    run("invoke #{pageFlowScope.GoogleMapsBean.handleApptMapObjectMarkers('NearbyCustomerMaster')}");
    assertEquals("2", run("get #{pageFlowScope.mapMarkerCount}"));
  }

  /**
   * The appointment data control's page bindings: check-in from an appointment's detail, the account's visit
   * history, and the catalogue (a row tapped or scanned is picked) and contract account pickers.
   */
  @Test
  public void appointmentPagesRunTheirBindings() throws Exception {
    System.setProperty("mobile.device.latitude", "30.2675");
    System.setProperty("mobile.device.longitude", "-97.7435");
    run("set #{pageFlowScope.itemKey} = 3001");
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("page ActivityDetailPageDef");
    assertEquals("Acme Foods", run("get #{bindings.AccountName.inputValue}"));
    run("invoke #{bindings.commitCheckinFrmActivityDetail.execute}");
    assertEquals("N", run("get #{pageFlowScope.beforeSaveFailureActivity}"));
    assertEquals("ORA_ACO_VISIT_STATUS_INPROGR", run("get #{data.Appointments.ActivityDetail.get(0).__ORACO__VisitStatusFCL_c}"));
    assertTrue(run("get #{data.Appointments.ActivityDetail.get(0).__ORACO__CheckInTime_c}").startsWith("20"));

    run("set #{applicationScope.chekInAccountId} = 1001");
    run("invoke #{data.Appointments.fetchInfoletVisitHistory()}");
    assertEquals("Store visit Acme Foods", run("get #{data.Appointments.ActivityTimelineMaster.get(0).Subject}"));

    run("page __ORACO__ProdAssortmentLine_cPickerPageDef");
    run("set #{pageFlowScope.rowKey} = 1612");
    run("invoke #{bindings.setCurrentRowWithKey.execute}");
    run("invoke #{bindings.selectItemsForPicker.execute}");
    assertEquals("1612", run("get #{applicationScope.listOfMultipleRows.get(applicationScope.listOfMultipleRows.size() - 1).Id}"));
    assertEquals("1", run("get #{applicationScope.listOfMultipleRows.get(applicationScope.listOfMultipleRows.size() - 1).Quantity}"));
    // a product scanned is picked by its bar code
    run("set #{pageFlowScope.barcodeId} = 0012345000017");
    run("invoke #{bindings.selectItemsForPickerByBarcodeId.execute}");
    assertEquals("1611", run("get #{applicationScope.listOfMultipleRows.get(applicationScope.listOfMultipleRows.size() - 1).Id}"));
    assertEquals("", run("get #{pageFlowScope.barcodeId}"));
    run("page OrganizationMasterPickerPageDef");
    run("set #{pageFlowScope.rowKey} = 1002");
    run("invoke #{bindings.setCurrentRowWithKey.execute}");
    run("invoke #{bindings.selectItemsForContractAccountPicker.execute}");
    assertEquals("Bayside Grocers", run("get #{applicationScope.listOfMultipleRows.get(applicationScope.listOfMultipleRows.size() - 1).OrganizationName}"));
  }

  /**
   * The tablet's next and previous through the accounts list and through the nearby customers' pins: the account
   * shown (read by its party id) and the row selected move to the next row and back; a reload keeps the account shown.
   */
  @Test
  public void tabletNextAndPreviousMoveTheAccountShown() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    for (String list : new String[] {"OrganizationMaster", "NearbyCustomerMaster"}) {
      boolean map = list.startsWith("Nearby");
      run("set #{pageFlowScope.masterListBindingKey} = " + list);
      run("set #{pageFlowScope.keyAttribute} = PartyId");
      run("set #{pageFlowScope.itemKey} = 1001");
      run("page " + (map ? "NearbyCustomerTabMasterPageDef" : "OrganizationTabMasterPageDef"));
      run("set #{pageFlowScope.rowKey} = #{data.CGTabletDC." + list + ".get(0).key}");
      run("invoke #{bindings.setCurrentRowWithKey.execute}");
      String first = run("get #{pageFlowScope.rowKey}");
      run("action #{applicationScope.ComponentsUtil." + (map ? "mapFetchNext" : "fetchNext") + "}");
      assertEquals("1002", run("get #{pageFlowScope.itemKey}"));
      assertEquals("Bayside Grocers", run("get #{data.CGTabletDC.OrganizationDetail.get(0).OrganizationName}"));
      String second = run("get #{pageFlowScope.rowKey}");
      assertEquals(second, run("get #{bindings." + list + ".collectionModel.selectedRow[0]}"));
      if (!map) {
        run("invoke #{applicationScope.ComponentsUtil.reload('OrganizationMaster', 'OrganizationMaster', 'PartyId')}");
        assertEquals("3", run("get #{pageFlowScope.OrganizationMaster_totalRowCount}"));
        assertEquals(second, run("get #{bindings.OrganizationMaster.collectionModel.selectedRow[0]}"));
      }
      run("action #{applicationScope.ComponentsUtil." + (map ? "mapFetchPrev" : "fetchPrev") + "}");
      assertEquals("1001", run("get #{pageFlowScope.itemKey}"));
      assertEquals("Acme Foods", run("get #{data.CGTabletDC.OrganizationDetail.get(0).OrganizationName}"));
      assertEquals(first, run("get " + (map ? "#{viewScope.selectedRow}" : "#{bindings." + list + ".collectionModel.selectedRow[0]}")));
      assertFalse(first.equals(second));
    }
  }
}
