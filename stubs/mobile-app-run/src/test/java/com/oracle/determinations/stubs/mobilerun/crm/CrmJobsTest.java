package com.oracle.determinations.stubs.mobilerun.crm;

import static com.oracle.determinations.stubs.mobilerun.crm.CrmApp.app;
import static com.oracle.determinations.stubs.mobilerun.crm.CrmApp.attempt;
import static com.oracle.determinations.stubs.mobilerun.crm.CrmApp.await;
import static com.oracle.determinations.stubs.mobilerun.crm.CrmApp.clearRecord;
import static com.oracle.determinations.stubs.mobilerun.crm.CrmApp.record;
import static com.oracle.determinations.stubs.mobilerun.crm.CrmApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oracle.determinations.stubs.crmrest.CrmRestServer;

import java.net.ServerSocket;

import oracle.adfmf.host.Host;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of the mobile CRM app (oracle.apps.crm.mobile), one test each, run as a user runs them: EL
 * commands typed into the app started from its descriptor, against the replacement CRM REST server and
 * the BI analytics services it fronts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CrmJobsTest {
  private static int closedPort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** Server settings: an unreachable port is reported; a reachable one redirects every connection. */
  @Test
  public void j01ConnectionSetUpAndReachability() throws Exception {
    int port = app().getServer().getPort();
    String bi = Host.getConnection("BIPresentationServer");
    run("invoke #{applicationScope.SettingsBean.backUpConnectionParameters}");
    clearRecord();
    run("set #{preferenceScope.application.port} = " + closedPort());
    run("invoke #{applicationScope.SettingsBean.proceedToLoginFromSettings}");
    assertTrue(record(), record().contains("The server cannot be reached"));

    run("set #{preferenceScope.application.host} = localhost");
    run("set #{preferenceScope.application.port} = " + port);
    run("invoke #{applicationScope.SettingsBean.proceedToLoginFromSettings}");
    assertEquals("true", run("get #{applicationScope.connectionChanged}"));
    assertEquals("http://localhost:" + port + "/salesApi/resources/latest", Host.getConnection("salesApi"));
    // analytics hosts are always reached over TLS
    assertEquals("https://localhost:" + port + "/analytics-ws", Host.getConnection("BIPresentationServer"));
    clearRecord();
    run("invoke #{applicationScope.SettingsBean.proceedToLogin}");
    assertTrue(record(), record().contains("resetFeature(Initialize"));
    run("invoke #{applicationScope.SettingsBean.proceedToDemoMode}");
    assertEquals("true", run("get #{preferenceScope.application.isInDemoMode}"));
    assertTrue(record(), record().contains("resetFeature(Demo_ZEH_Initialize"));

    run("set #{preferenceScope.application.isInDemoMode} = false");
    run("set #{preferenceScope.application.host} = 127.0.0.1");
    run("invoke #{applicationScope.SettingsBean.updateConnectionEndPoints}");
    Host.setConnection("BIPresentationServer", bi);
    Host.setConnection("BIAnalytics", bi.replace("/analytics-ws", "/analytics"));
  }

  /** The login callback reads the user's profile options and marks the user logged in. */
  @Test
  public void j02PostLoginHandling() throws Exception {
    run("invoke #{VoiceProfileOptionHandler.loginSuccessful(null, 0, 0, 1)}");
    assertEquals("Y", run("get #{applicationScope.isUserLoggedIn}"));
    assertEquals("Y", run("get #{preferenceScope.application.didEverLogin}"));
    // the voice flags are set on a background thread
    assertEquals("false", await("#{applicationScope.voiceSupportEnabled}", "false"));
    // jordan's profile does not let the password be saved
    assertEquals("N", run("get #{preferenceScope.application.rememberPasswordField}"));
    assertEquals("N", run("get #{LoginHandler.showHideRememberPasswordField()}"));
  }

  /** A new user's entry clears the caches and reads that user's settings; sign-out returns to the login feature. */
  @Test
  public void j03AppEntryAndSignOut() throws Exception {
    clearRecord();
    run("set #{securityContext.userName} = casey");
    run("invoke #{applicationScope.SettingsBean.handleApplicationEntry}");
    assertEquals("casey", run("get #{preferenceScope.application.userName}"));
    // the settings read are the signed-in user's
    assertEquals("APAC", run("get #{UserSettingsBean.getInstance().get('Territory')}"));
    assertTrue(record(), record().contains("resetFeature(Navigator"));

    run("invoke #{applicationScope.SettingsBean.signOut}");
    assertEquals("N", run("get #{applicationScope.isUserLoggedIn}"));
    assertTrue(record(), record().contains("gotoFeature(Initialize)"));
    assertTrue(record(), record().contains("logout()"));
    run("set #{securityContext.userName} = jordan");
    run("invoke #{applicationScope.SettingsBean.handleApplicationEntry}");
  }

  /** Server customizations: sandboxes are listed, the latest version is staged and activated, then reverted. */
  @Test
  public void j04ServerCustomizations() throws Exception {
    assertEquals("[RegionalFields]", run("get #{pageFlowScope.ConfigServiceProxy.availableSandBoxes}"));
    assertEquals("true", run("get #{preferenceScope.application.configurationService.enableSandboxes}"));
    assertEquals("13.18.05.2", run("get #{pageFlowScope.ConfigServiceProxy.latestVersion}"));
    assertEquals("true", run("get #{pageFlowScope.ConfigServiceProxy.thereAnyNewConfigurationChange}"));
    clearRecord();
    run("set #{preferenceScope.application.downloadComplete} = NO");
    run("action #{pageFlowScope.ConfigServiceProxy.checkForCustomization}");
    assertEquals("YES", await("#{preferenceScope.application.downloadComplete}", "YES"));
    assertTrue(record(), record().contains("Restart Application To Apply Customizations."));
    assertTrue(new java.io.File(Host.getStorageRoot(), "config/13.18.05.2/customizations/Opportunity.properties").isFile());

    run("change #{pageFlowScope.ConfigServiceProxy.selectedSandBox} = 0");
    assertEquals("RegionalFields", run("get #{pageFlowScope.userSelectedSandbox}"));
    run("action #{pageFlowScope.ConfigServiceProxy.revertSandbox}");
    assertTrue(record(), record().contains("Reverting the sandbox is complete"));
  }

  /** REST version gating reads the release from the server's links. */
  @Test
  public void j05RestVersionGating() throws Exception {
    assertEquals("true", run("get #{RestApiVersionHandler.isRestApiR131805orAbove()}"));
    assertEquals("Y", run("get #{applicationScope.RestApiR131805orAbove}"));
    assertEquals("false", run("get #{RestApiVersionHandler.isRestApiR131808orAbove()}"));
    assertEquals("false", run("get #{RestApiUtils.isRestApiLessThanR13()}"));
    assertEquals("true", run("get #{RestApiVersionHandler.isRestApiLessThanR13('11.12.1.0')}"));
  }

  /** A spoken command is interpreted into a feature to open and a reply to speak. */
  @Test
  public void j16VoiceCommands() throws Exception {
    String shown = Host.getFeatureId();
    assertEquals("{playBackEnabled=true, keepListening=false, textToPlay=Here are your Opportunities.}",
                 run("get #{VoiceBean.parseText('show me my opportunities')}"));
    assertEquals("Opportunity", await("#{applicationScope.voiceTargetFeature}", "Opportunity"));
    // the voice engine opens the feature after its reply is spoken (2 s); then the user goes back
    for (int i = 0; i < 100 && !"Opportunity".equals(Host.getFeatureId()); i++) {
      Thread.sleep(100);
    }
    assertEquals("Opportunity", Host.getFeatureId());
    run("feature " + shown);
    assertEquals("{launchHelp=true}", run("get #{VoiceBean.parseText('help')}"));
    clearRecord();
    run("action #{VoiceBean.shareLogWithDev}");
    assertTrue(record(), record().contains("Auto generated voice log"));
  }

  /** The springboard lists the features grouped, work first, settings last. */
  @Test
  public void j17Springboard() throws Exception {
    assertEquals("Organization", run("get #{data.NavigatorDataControl.allFeatures[0].featureId}"));
    assertEquals("WORK", run("get #{data.NavigatorDataControl.allFeatures[0].groupbyAttr}"));
    assertEquals("Analytics", run("get #{data.NavigatorDataControl.allFeatures[10].featureId}"));
    assertEquals("ANALYTICS", run("get #{data.NavigatorDataControl.allFeatures[10].groupbyAttr}"));
    assertEquals("SETTINGS", run("get #{data.NavigatorDataControl.allFeatures[11].groupbyAttr}"));
    String icon = run("get #{data.NavigatorDataControl.allFeatures[0].image}");
    assertTrue(icon, new java.io.File(oracle.adfmf.util.Utility.getStorageLocations().getActiveDirectory(), icon).length() > 0);
    assertEquals("Service Requests", run("get #{applicationScope.SettingsBean.translatedFeatureName['Service Requests']}"));
  }

  /** Page helpers: initials, create/edit headers, messages (a missing key shows itself), the skin of the device. */
  @Test
  public void j19PageHelpers() throws Exception {
    // the descriptor's device is an iPad
    assertEquals("FuseSkinGrayiPad", run("get #{SkinBean.deviceType}"));
    assertEquals("PL", run("get #{CommonUtilBean.contactInitials['Pat  Lee']}"));
    run("set #{pageFlowScope.pageHeaderName} = ");
    run("set #{pageFlowScope.isCreate} = false");
    assertEquals("Edit Account", run("get #{CommonUtilBean.createEditPageHeader['Account']}"));
    assertEquals("The network is not available.", run("get #{CommonUtilBean.getMessage('NetworkUnavailable')}"));
    assertEquals("NoSuchKey", run("get #{CommonUtilBean.getMessage('NoSuchKey')}"));
    assertEquals("Create new account Acme", run("get #{CommonUtilBean.getFormattedMessage('CreateNewAccount', ['Acme'].toArray())}"));
  }

  /** Diagnostics: debug logging on, the log zipped and mailed, then cleared. */
  @Test
  public void j20Diagnostics() throws Exception {
    java.nio.file.Path log = java.nio.file.Paths.get(oracle.adfmf.util.Utility.getStorageLocations().getLogFileLocation());
    java.nio.file.Files.write(log, "SEVERE: sync failed\n".getBytes());
    run("set #{applicationScope.enableDebugMode} = #{true}");
    run("change #{CommonUtilBean.flipDebugMode} = true");
    assertEquals(java.util.logging.Level.FINE, oracle.adfmf.util.Utility.ApplicationLogger.getLevel());
    clearRecord();
    run("action #{CommonUtilBean.emailSystemLog}");
    String mail = record();
    assertTrue(mail, mail.contains("Bug report"));
    String zip = mail.substring(mail.indexOf("EmaSalesCloud_") - 100).replaceAll("(?s).*, (/[^,]*EmaSalesCloud_[^,]*\\.zip).*", "$1");
    try (java.util.zip.ZipFile file = new java.util.zip.ZipFile(zip)) {
      assertTrue(new String(file.getInputStream(file.getEntry("application.log")).readAllBytes()).contains("sync failed"));
    }
    assertEquals(java.util.logging.Level.SEVERE, oracle.adfmf.util.Utility.ApplicationLogger.getLevel());
    run("action #{CommonUtilBean.clearSystemLog}");
    assertEquals(0, java.nio.file.Files.size(log));
  }

  /** An inventory transfer is prepared on the downloaded route and survives its stored form. */
  @Test
  public void j21InventoryTransferValues() throws Exception {
    run("set #{preferenceScope.application.DownloadedRouteId} = 101");
    run("set #{preferenceScope.application.DownloadedAlternativeRouteId} = R7");
    run("invoke #{pageFlowScope.InventoryTransferUtils.prepareTransactionObject()}");
    assertEquals("1", run("get #{pageFlowScope.InventoryTransferUtils.inventoryTransferObjectBean.trsType}"));
    assertTrue(run("get #{pageFlowScope.InventoryTransferUtils.inventoryTransferObjectBean.trsId}").startsWith("R7"));
    run("set #{applicationScope.storedTransfer} = #{InventoryTransferUtils.serialiseListOfInventoryTransferObjectBean(pageFlowScope.InventoryTransferUtils.inventoryTransferObjectBean)}");
    assertEquals("101", run("get #{InventoryTransferUtils.deserializeInventoryTransferObjectBean(applicationScope.storedTransfer).routeId}"));
    assertEquals("1", run("get #{InventoryTransferUtils.deserializeInventoryTransferObjectBean(applicationScope.storedTransfer).trsType}"));
  }

  /** Attachments: a picked file is stored and goes to the attachment page, demo files are shipped, an empty URL is refused. */
  @Test
  public void j12Attachments() throws Exception {
    java.io.File picked = java.io.File.createTempFile("visit-notes", ".txt");
    java.nio.file.Files.write(picked.toPath(), "shelf photo notes".getBytes());
    clearRecord();
    run("invoke #{applicationScope.AttachmentUtil.getFileChooserCallback('" + picked.getPath() + "')}");
    assertEquals("txt", run("get #{applicationScope.attachmentType}"));
    assertTrue(record(), record().contains("adf.mf.api.amx.doNavigation, [Create]"));
    // the copy kept for offline use is stored Base64-encoded, and decoded again to be shown
    String stored = run("get #{applicationScope.FileContentPath}");
    assertEquals("c2hlbGYgcGhvdG8gbm90ZXM=", new String(java.nio.file.Files.readAllBytes(
      java.nio.file.Paths.get(stored.replace("$$", "")))));
    String name = new java.io.File(stored.replace("$$", "")).getName();
    // the attachment page the app navigated to takes the picked file into its fields
    run("invoke #{applicationScope.AttachmentUtil.initializeFileAttributes}");
    assertEquals(name, run("get #{bindings.FileName.inputValue}"));
    assertEquals("FILE", run("get #{bindings.DatatypeCode.inputValue}"));
    assertEquals("text/plain", run("get #{bindings.UploadedFileContentType.inputValue}"));
    String decoded = run("get #{applicationScope.AttachmentUtil.decodeOfflineAttachment('$$" + name + "$$')}");
    assertEquals("data:text/plain;base64,c2hlbGYgcGhvdG8gbm90ZXM=",
                 run("get #{applicationScope.AttachmentUtil.getBase64Src('" + decoded + "', 'text/plain')}"));
    // a picked document goes with the content type of its kind
    java.io.File pdf = java.io.File.createTempFile("price-list", ".pdf");
    java.nio.file.Files.write(pdf.toPath(), "%PDF-1.4 prices".getBytes());
    run("invoke #{applicationScope.AttachmentUtil.getFileChooserCallback('" + pdf.getPath() + "')}");
    run("invoke #{applicationScope.AttachmentUtil.initializeFileAttributes}");
    assertEquals("application/pdf", run("get #{bindings.UploadedFileContentType.inputValue}"));
    String demo = run("get #{applicationScope.AttachmentUtil.getDemoModeFileURL('jpg')}");
    assertTrue(demo, demo.endsWith("Demo.png") && new java.io.File(demo).length() > 0);

    run("set #{applicationScope.attachmentType} = url");
    run("invoke #{applicationScope.AttachmentUtil.triggerUrlSave}");
    assertEquals("A value is required.", run("get #{pageFlowScope.validationMsg}"));

    // a picked file that cannot be copied in (a file stands where the attachment folder was) stays where it was
    java.io.File folder = new java.io.File(stored.replace("$$", "")).getParentFile();
    java.io.File aside = new java.io.File(folder.getPath() + "-aside");
    java.io.File plan = java.io.File.createTempFile("shelf-plan", ".pdf");
    java.nio.file.Files.write(plan.toPath(), "%PDF-1.4 plan".getBytes());
    assertTrue(folder.renameTo(aside) && folder.createNewFile());
    try {
      run("invoke #{applicationScope.AttachmentUtil.getFileChooserCallback('" + plan.getPath() + "')}");
    } finally {
      folder.delete();
      aside.renameTo(folder);
    }
    assertEquals("%PDF-1.4 plan", new String(java.nio.file.Files.readAllBytes(plan.toPath())));
  }

  /** Browse: my accounts from the server; the tablet's master list pages through the details. */
  @Test
  public void j06BrowseAndSearch() throws Exception {
    run("invoke #{data.MobileDataControl.fetchObjectsRemote('CrmAccountMaster', 'MyAccounts')}");
    assertEquals("3", run("get #{data.MobileDataControl.CrmAccountMaster.size()}"));
    assertEquals("Acme Stores", run("get #{data.MobileDataControl.CrmAccountMaster.get(0).OrganizationName}"));

    run("invoke #{data.TabletDataControl.fetchObjectsMasterDetail('CrmAccountMaster', 'CrmAccountDetail', 'PartyId')}");
    assertEquals("1001", await("#{pageFlowScope.itemKey}", "1001"));
    assertEquals("Acme Stores", await("#{data.TabletDataControl.CrmAccountDetail.get(0).OrganizationName}", "Acme Stores"));
    run("invoke #{data.TabletDataControl.fetchNext('CrmAccountMaster', 'CrmAccountDetail', 'PartyId')}");
    assertEquals("1002", run("get #{pageFlowScope.itemKey}"));
    assertEquals("false", run("get #{data.TabletDataControl.hasMore('CrmAccountMaster')}"));

    run("set #{pageFlowScope.searchText} = Bay");
    run("invoke #{data.MobileDataControl.search('CrmAccountMaster', 'remote')}");
    assertEquals("1", run("get #{data.MobileDataControl.CrmAccountMaster.size()}"));
    assertEquals("Bayside Grocers", run("get #{data.MobileDataControl.CrmAccountMaster.get(0).OrganizationName}"));
  }

  /**
   * A deep link opens the record's detail on the subtab it names.
   * It runs first: a deep link reads the offline cache before the server, and 008's cache does not yet
   * filter by the link's id once lists have filled it.
   */
  @Test
  public void j00DeepLinks() throws Exception {
    run("set #{applicationScope.urlSchemeValue} = 1002");
    run("set #{applicationScope.urlSchemeObject} = Organization");
    run("set #{applicationScope.urlSchemeSubtab} = Contacts");
    run("set #{applicationScope.urlSchemeDrilldown} = Detail");
    assertEquals("Detail", run("invoke #{data.MobileDataControl.fetchObjectsForUrlScheme()}"));
    assertEquals("1002", run("get #{pageFlowScope.itemKey}"));
    assertEquals("Detail", run("invoke #{data.MobileDataControl.setSubtabValues()}"));
    assertEquals("Contacts", run("get #{pageFlowScope.selectedSubtab}"));
    assertEquals("1002", run("get #{pageFlowScope.subtabParentId}"));

  }

  /** BI analytics: favourite, recent and searched reports, a favourite added, a report's snapshot. */
  @Test
  public void j13BiAnalytics() throws Exception {
    // the contextual reports an account shows: those of its object open to the user's roles
    run("set #{applicationScope.contextReports} = #{data.AnalyticsReports.loadReportListFromAnalyticsConfiguration('Organization')}");
    assertEquals("1", run("get #{applicationScope.contextReports.size()}"));
    assertEquals("Pipeline by Account", run("get #{applicationScope.contextReports.get(0).reportName}"));
    run("invoke #{data.AnalyticsReports.loadReportList('FAVOURITE_REPORTS')}");
    assertEquals("true", await("#{data.AnalyticsReports.favouriteReportsLoadCompleted}", "true"));
    assertEquals("1", run("get #{data.AnalyticsReports.favouriteReportsCollectionSize}"));
    assertEquals("Pipeline by Account", run("get #{data.AnalyticsReports.favouritesReports.get(0).reportName}"));
    run("invoke #{data.AnalyticsReports.loadReportList('MOST_RECENT_REPORTS')}");
    assertEquals("true", await("#{data.AnalyticsReports.mostRecentReportsLoadCompleted}", "true"));
    assertEquals("2", run("get #{data.AnalyticsReports.mostRecentReportsCollectionSize}"));

    run("invoke #{data.AnalyticsReports.doSearch('overview')}");
    assertEquals("true", await("#{data.AnalyticsReports.searchResultsLoadCompleted}", "true"));
    assertEquals("Sales Overview", run("get #{data.AnalyticsReports.analyticsReports.get(0).reportName}"));
    run("invoke #{data.AnalyticsReports.addFavourite(data.AnalyticsReports.analyticsReports.get(0).key)}");
    run("invoke #{data.AnalyticsReports.loadReportList('FAVOURITE_REPORTS')}");
    assertEquals("2", await("#{data.AnalyticsReports.favouriteReportsCollectionSize}", "2"));

    // the snapshot of the favourite analysis: its rows as the BI server renders them
    run("set #{data.AnalyticsReports.entityName} = FAVOURITE_REPORTS");
    run("page ReportViewPageDef");
    run("invoke #{data.AnalyticsReports.loadReportViewSnapshot}");
    assertEquals("true", await("#{pageFlowScope.isContentLoaded}", "true"));
    String html = run("get #{pageFlowScope.iframeContent}");
    assertTrue(html, html.contains("<td>Bayside Grocers</td>") && html.contains("<td>Acme Stores</td>"));
  }

  /** Create an account (an empty mandatory name is refused, a named one is saved), then edit one. */
  @Test
  public void j08CreateAndEdit() throws Exception {
    run("invoke #{data.MobileDataControl.addNewObject('CrmAccountMaster')}");
    run("set #{data.MobileDataControl.CrmAccountMaster.get(0).City} = Austin");
    assertEquals("", run("invoke #{data.MobileDataControl.validateObject('save')}"));
    run("set #{data.MobileDataControl.CrmAccountMaster.get(0).OrganizationName} = Harbor Deli");
    assertEquals("save", run("invoke #{data.MobileDataControl.validateObject('save')}"));
    assertEquals("save", run("invoke #{data.MobileDataControl.commit('save')}"));
    assertEquals("Y", run("get #{pageFlowScope.commitSucceeded}"));
    assertTrue(app().getServer().getResource("accounts").getRows().toString().contains("\"OrganizationName\":\"Harbor Deli\""));

    // an account's detail page: a field patched in place is committed to the server
    run("set #{pageFlowScope.itemKey} = 1005");
    run("page OrganizationDetailPageDef");
    assertEquals("Seattle", run("get #{bindings.City.inputValue}"));
    run("invoke #{applicationScope.CustomMethodBean.patchAttribute('bindings.City.inputValue', 'Tacoma')}");
    assertTrue(app().getServer().getResource("accounts").getRows().toString().contains("\"City\":\"Tacoma\""));
  }

  /** Pickers: tapping rows selects and unselects them; a quantity that is not a whole number is refused. */
  @Test
  public void j09Pickers() throws Exception {
    run("invoke #{data.MobileDataControl.fetchObjectsRemote('CrmAccountMaster', 'MyAccounts')}");
    run("set #{viewScope.selectedId} = 1001");
    run("invoke #{applicationScope.ListOfMultipleValues.addToList(data.MobileDataControl.CrmAccountMaster.get(0))}");
    run("set #{viewScope.selectedId} = 1002");
    run("invoke #{applicationScope.ListOfMultipleValues.addToList(data.MobileDataControl.CrmAccountMaster.get(1))}");
    assertEquals("2", run("get #{applicationScope.ListOfMultipleValues.selectedSize}"));
    assertEquals("[1001, 1002]", run("get #{applicationScope.ListOfMultipleValues.multipleIds}"));
    run("set #{viewScope.selectedId} = 1001");
    run("invoke #{applicationScope.ListOfMultipleValues.addToList(data.MobileDataControl.CrmAccountMaster.get(0))}");
    assertEquals("1", run("get #{applicationScope.ListOfMultipleValues.selectedSize}"));
    assertEquals("[1002]", run("get #{applicationScope.ListOfMultipleValues.multipleIds}"));

    String row = "data.MobileDataControl.CrmAccountMaster.get(1)";
    assertEquals("false", run("get #{pageFlowScope.MapOfMultipleValues.validatePickerQuantity('2.5', '1', " + row + ")}"));
    assertEquals("true", run("get #{" + row + ".showQuantErrorMessage}"));
    assertEquals("1", run("get #{pageFlowScope.productPickerErrorMessageCount}"));
    assertEquals("true", run("get #{pageFlowScope.MapOfMultipleValues.validatePickerQuantity('3', '2.5', " + row + ")}"));
    assertEquals("false", run("get #{" + row + ".showQuantErrorMessage}"));
    assertEquals("0", run("get #{pageFlowScope.productPickerErrorMessageCount}"));
  }

  /**
   * Duplicate check on create, through the create and duplicates pages: a name the server holds is
   * offered and chosen; a new name has none and is committed.
   */
  @Test
  public void j10DuplicateCheck() throws Exception {
    run("flow AccountBean");
    run("invoke #{data.MobileDataControl.addNewObject('CrmAccountMaster')}");
    run("page OrganizationCreatePageDef");
    run("set #{bindings.OrganizationName.inputValue} = Acme");
    run("invoke #{pageFlowScope.AccountBean.initDupeCheck}");
    assertEquals("Create new account Acme", run("get #{pageFlowScope.AccountBean.createNewAccountMessage}"));
    // the create page's next button hands the name to the duplicates page, which searches the server
    run("set #{pageFlowScope.searchText} = #{pageFlowScope.organizationName}");
    run("page OrganizationDupeCheckPageDef");
    assertEquals("false", run("get #{pageFlowScope.AccountBean.sizeOfCollectionEmpty}"));
    assertEquals("TRUE", run("get #{pageFlowScope.DuplicatesFound}"));
    assertEquals("Commit", run("invoke #{pageFlowScope.AccountBean.handleSubmit()}"));
    run("set #{pageFlowScope.selectedItemKey} = 1001");
    run("action #{pageFlowScope.AccountBean.onItemTap}");
    assertEquals("Select", run("invoke #{pageFlowScope.AccountBean.handleSubmit()}"));
    assertEquals("1001", run("get #{pageFlowScope.itemKey}"));

    run("page OrganizationCreatePageDef");
    run("set #{bindings.OrganizationName.inputValue} = Zephyr Deli");
    run("invoke #{pageFlowScope.AccountBean.initDupeCheck}");
    run("set #{pageFlowScope.searchText} = #{pageFlowScope.organizationName}");
    run("page OrganizationDupeCheckPageDef");
    assertEquals("true", run("get #{pageFlowScope.AccountBean.sizeOfCollectionEmpty}"));
    assertEquals("FALSE", run("get #{pageFlowScope.DuplicatesFound}"));
    run("page OrganizationCreatePageDef");
    assertEquals("save", run("invoke #{pageFlowScope.AccountBean.commitRecord()}"));
    assertTrue(app().getServer().getResource("accounts").getRows().toString().contains("\"OrganizationName\":\"Zephyr Deli\""));
  }

  /** The industry picker lists the top codes, searches them, and drills into a code's children. */
  @Test
  public void j11HierarchicalPicker() throws Exception {
    run("set #{pageFlowScope.hierFlowType} = ClassificationCode");
    run("set #{pageFlowScope.hierPickerFlow} = Industry");
    run("set #{pageFlowScope.BindClassCategory} = 1987 SIC");
    run("set #{pageFlowScope.parentObject} = parentCodeListing");
    run("set #{pageFlowScope.searchText} = ");
    run("flow HierBean");
    run("invoke #{pageFlowScope.HierBean.handleInit}");
    run("invoke #{pageFlowScope.HierBean.loadObjects}");
    assertEquals("2", run("get #{pageFlowScope.HierBean.objects.size()}"));
    assertEquals("Food Stores", run("get #{pageFlowScope.HierBean.objects.get(0).ClassCodeMeaning}"));

    run("set #{pageFlowScope.searchText} = Misc");
    run("action #{pageFlowScope.HierBean.handleSearch}");
    assertEquals("1", run("get #{pageFlowScope.HierBean.objects.size()}"));

    run("set #{pageFlowScope.BindNode} = #{pageFlowScope.HierBean.objects.get(0)}");
    run("action #{pageFlowScope.HierBean.handleListItemClick}");
    assertEquals("childCodeListing", run("get #{pageFlowScope.parentObject}"));
    assertEquals("59", run("get #{pageFlowScope.BindClassCode}"));
    run("invoke #{pageFlowScope.HierBean.loadObjects}");
    assertEquals("Drug Stores", run("get #{pageFlowScope.HierBean.objects.get(0).ClassCodeMeaning}"));
  }

  /** Service requests: one is created on the server, its product group named, long messages shortened. */
  @Test
  public void j14ServiceRequests() throws Exception {
    run("invoke #{SRRestBean.generatePost('serviceApi', '/serviceRequests', '{\"Title\":\"Freezer alarm\",\"AccountPartyId\":1002,\"ProductGroupId\":200}')}");
    assertTrue(app().getServer().getResource("serviceRequests").getRows().toString().contains("\"Title\":\"Freezer alarm\""));
    assertEquals("Refrigeration", run("get #{ProductRest.getProductGroupName('200')}"));
    assertEquals("null", run("get #{ProductRest.getProductGroupName('999')}"));

    String message = "The freezer in aisle four has been warming since this morning and needs a visit today, please.";
    String summary = run("get #{SRCustomBean.messageContentSummary['" + message + "']}");
    assertTrue(summary, summary.length() < message.length() && message.startsWith(summary.replaceAll("\\W*$", "")));
    assertEquals("false", run("get #{SRPartnerBean.partnerUserFlag}"));

    // a new message of a request starts as a customer entry
    run("page ServiceRequestMessageCreatePageDef");
    run("get #{SRCustomBean.customMessageTypesArray}");
    assertEquals("ORA_SVC_CUSTOMER_ENTRY", run("get #{bindings.MessageTypeCd.inputValue}"));
    assertEquals("Custom Entry", run("get #{SRCustomBean.currentMessageTypeMeaning}"));
  }

  /** A short message of three lines is shortened after its second; a div's fixed width gives way and keeps its ';'. */
  @Test
  public void j14MessageShortenedByLinesAndWidth() throws Exception {
    assertEquals("Fan noisy<br>Ice on coil . . .",
                 run("get #{SRCustomBean.messageContentSummary['Fan noisy<br>Ice on coil<br>Door ajar']}"));
    String text = "The freezer in aisle four has been warming since this morning, please call.";
    String summary = run("get #{SRCustomBean.messageContentSummary['<div style=\"width:600px;color:red\">" + text + "</div>']}");
    assertTrue(summary, summary.startsWith("<div style=\"width:98%;color:red\">The freezer"));
  }

  /** Offline edits wait in the pending-transaction queue and reach the server on sync. */
  @Test
  public void j15PendingTransactionQueue() throws Exception {
    run("network off");
    run("invoke #{data.PendingTransactionQDataControl.refresh}");
    assertEquals("true", run("get #{pageFlowScope.isOffline}"));
    run("invoke #{data.MobileDataControl.addNewObject('CrmAccountMaster')}");
    run("set #{data.MobileDataControl.CrmAccountMaster.get(0).OrganizationName} = Offline Kiosk");
    assertEquals("save", run("invoke #{data.MobileDataControl.commit('save')}"));
    run("invoke #{data.PendingTransactionQDataControl.refresh}");
    assertEquals("1", run("get #{data.PendingTransactionQDataControl.pendingTransactions.size()}"));
    assertFalse(app().getServer().getResource("accounts").getRows().toString().contains("Offline Kiosk"));
    // a second create on the same list queues the first row again, under its local key
    run("invoke #{data.MobileDataControl.addNewObject('CrmAccountMaster')}");
    run("set #{data.MobileDataControl.CrmAccountMaster.get(0).OrganizationName} = Offline Cart");
    run("invoke #{data.MobileDataControl.commitType('CrmAccountMaster')}");

    run("network on");
    run("invoke #{data.PendingTransactionQDataControl.refresh}");
    assertEquals("false", run("get #{pageFlowScope.isOffline}"));
    run("invoke #{data.PendingTransactionQDataControl.sync}");
    for (int i = 0; i < 100 && !app().getServer().getResource("accounts").getRows().toString().contains("Offline Cart"); i++) {
      Thread.sleep(100);
    }
    assertTrue(app().getServer().getResource("accounts").getRows().toString().contains("Offline Kiosk"));
    run("invoke #{data.PendingTransactionQDataControl.refresh}");
    assertEquals("0", await("#{data.PendingTransactionQDataControl.pendingTransactions.size()}", "0"));
  }

  /** Maps: the nearby list's accounts with an address (a City) become pins; a tapped pin opens its card, tapped again closes it. */
  @Test
  public void j18Maps() throws Exception {
    run("invoke #{data.MobileDataControl.addNewObject('CrmAccountMaster')}");
    run("set #{data.MobileDataControl.CrmAccountMaster.get(0).OrganizationName} = Zephyr Kiosk");
    run("set #{data.MobileDataControl.CrmAccountMaster.get(0).OwnerName} = jordan");
    run("invoke #{data.MobileDataControl.commitType('CrmAccountMaster')}");
    run("invoke #{data.MobileDataControl.fetchObjectsRemote('CrmAccountMaster', 'MyAccounts')}");
    assertEquals("4", run("get #{data.MobileDataControl.CrmAccountMaster.size()}"));
    run("page OrganizationMapPageDef");
    run("invoke #{pageFlowScope.TabletGoogleMapsBean.handleMapObjectMarkers('CrmAccountMaster')}");
    assertEquals("3", run("get #{pageFlowScope.mapMarkerCount}"));

    run("set #{pageFlowScope.viewType} = Map");
    run("action #{pageFlowScope.TabletGoogleMapsBean.toggleMaps}");
    assertEquals("FullMap", run("get #{pageFlowScope.viewType}"));
    run("set #{viewScope.selectedRow} = 1002");
    run("invoke #{pageFlowScope.TabletGoogleMapsBean.mapCardTab('CrmAccountMaster')}");
    assertEquals("Y", run("get #{pageFlowScope.showMapCard}"));
    assertEquals("true", run("get #{viewScope.tappedOnPin}"));
    run("invoke #{pageFlowScope.TabletGoogleMapsBean.mapCardTab('CrmAccountMaster')}");
    assertEquals("N", run("get #{pageFlowScope.showMapCard}"));
    run("invoke #{pageFlowScope.TabletGoogleMapsBean.resetMapCard()}");
    assertEquals("false", run("get #{viewScope.tappedOnPin}"));
  }

  /** Opportunities, leads, tasks and service requests: listed from the server, created, changed and deleted. */
  @Test
  public void j22OpportunitiesLeadsTasksAndServiceRequests() throws Exception {
    run("invoke #{data.MobileDataControl.fetchObjectsRemote('OpportunityMaster', 'MyOpportunities')}");
    assertEquals("Bayside coolers", run("get #{data.MobileDataControl.OpportunityMaster.get(1).Name}"));
    run("invoke #{data.MobileDataControl.fetchObjectsRemote('LeadMaster', 'MyLeads')}");
    assertEquals("Corner Market self-checkout", run("get #{data.MobileDataControl.LeadMaster.get(0).Name}"));

    run("invoke #{data.MobileDataControl.addNewObject('TaskMaster')}");
    run("set #{data.MobileDataControl.TaskMaster.get(0).Subject} = Call Harbor Deli");
    run("set #{data.MobileDataControl.TaskMaster.get(0).ActivityFunctionCode} = TASK");
    run("invoke #{data.MobileDataControl.commitType('TaskMaster')}");
    assertTrue(app().getServer().getResource("activities").getRows().toString().contains("\"Subject\":\"Call Harbor Deli\""));

    run("invoke #{data.MobileDataControl.fetchObjectsRemote('ServiceRequestMaster', 'MyServiceRequests')}");
    run("set #{data.MobileDataControl.ServiceRequestMaster.get(0).StatusCd} = ORA_SVC_RESOLVED");
    run("invoke #{data.MobileDataControl.commitType('ServiceRequestMaster')}");
    assertTrue(app().getServer().getResource("serviceRequests").getRows().toString().contains("\"StatusCd\":\"ORA_SVC_RESOLVED\""));
    run("invoke #{data.MobileDataControl.deleteObject('ServiceRequestMaster', '8001')}");
    assertFalse(app().getServer().getResource("serviceRequests").getRows().toString().contains("\"SrId\":8001"));
  }

  /** Tab fragments: a list tab and the detail of the selected record show the fragments of their page definitions. */
  @Test
  public void j23TabFragments() throws Exception {
    String fragments = "/oracle/apps/crm/mobile/ui/fragments/";
    assertEquals(fragments + "ContactsList.amx", run("get #{TabFragmentBean.tabFragment['Person']}"));
    assertEquals(fragments + "OpportunitiesActions.amx", run("get #{TabFragmentBean.tabActionsFragment['Opportunity']}"));
    run("set #{pageFlowScope.objectName} = Organization");
    run("set #{pageFlowScope.itemKey} = 1002");
    run("invoke #{data.TabletDataControl.fetchObjectWithChildTypes('CrmAccountDetail', 'Note')}");
    assertEquals(fragments + "AccountsDetail.amx", run("get #{pageFlowScope.detailLayout}"));
    assertEquals(fragments + "AccountsDetailActions.amx", run("get #{pageFlowScope.detailActionsLayout}"));
  }

  /** Demo mode: the lists come from the demo files the app ships, not from the server. */
  @Test
  public void j24DemoMode() throws Exception {
    run("set #{preferenceScope.application.isInDemoMode} = true");
    run("invoke #{Utility.demoModeChanged()}");
    try {
      // the types are described again, from the demo files, in the background
      assertEquals("true", await("#{TypeLibrary.getInstance().hasType('accounts')}", "true"));
      run("invoke #{data.MobileDataControl.fetchObjects('accounts', null)}");
      assertEquals("Demo Bakery", run("get #{data.MobileDataControl.accounts[0].OrganizationName}"));
    } finally {
      run("set #{preferenceScope.application.isInDemoMode} = false");
      run("invoke #{Utility.demoModeChanged()}");
    }
  }

  /** Server change: the next request for a type already loaded goes to the new server. */
  @Test
  public void j25ServerChange() throws Exception {
    run("invoke #{data.MobileDataControl.fetchObjectsRemote('CrmAccountMaster', 'MyAccounts')}");
    String bi = Host.getConnection("BIPresentationServer");
    int port = app().getServer().getPort();
    CrmRestServer other = CrmRestServer.withShippedData().start("127.0.0.1", 0);
    try {
      other.getResource("accounts").getRows().get(0).put("OrganizationName", "Acme Stores (other server)");
      run("set #{preferenceScope.application.port} = " + other.getPort());
      run("invoke #{applicationScope.SettingsBean.proceedToLoginFromSettings}");
      run("invoke #{RouterBean.loadTypes}");
      run("invoke #{data.MobileDataControl.fetchObjectsRemote('CrmAccountMaster', 'MyAccounts')}");
      assertEquals("Acme Stores (other server)", run("get #{data.MobileDataControl.CrmAccountMaster.get(0).OrganizationName}"));
    } finally {
      run("set #{preferenceScope.application.port} = " + port);
      run("invoke #{applicationScope.SettingsBean.proceedToLoginFromSettings}");
      Host.setConnection("BIPresentationServer", bi);
      Host.setConnection("BIAnalytics", bi.replace("/analytics-ws", "/analytics"));
      other.stop();
    }
  }

  /** Business-card scan: a card's name, title, phone and e-mail come back as contact fields (text read by the vision service). */
  @Test
  public void j26BusinessCardScan() throws Exception {
    try {
      new ProcessBuilder("tesseract", "--version").start().waitFor();
    } catch (java.io.IOException e) {
      fail("the business-card scan's vision replacement needs Debian's tesseract-ocr (the tesseract command): " + e);
    }
    String card = java.util.Base64.getEncoder().encodeToString(getClass().getResourceAsStream("/business-card.png").readAllBytes());
    // a create page that holds no row yet
    run("invoke #{data.MobileDataControl.addNewObject('CrmAccountMaster')}");
    run("invoke #{data.MobileDataControl.CrmAccountMaster.clear()}");
    org.json.JSONObject contact = new org.json.JSONObject(
      run("invoke #{data.MobileDataControl.scanBusinessCardText('FirstName', 'Address-City', '" + card + "')}"));
    assertEquals("Dana", contact.getString("FirstName"));
    assertEquals("Whitfield", contact.getString("LastName"));
    assertEquals("Regional Sales Manager", contact.getString("JobTitle"));
    assertEquals("15125550142", contact.getString("PhoneNumber"));
    assertEquals("512", contact.getString("MobileAreaCode"));
    assertEquals("dana.whitfield@harbordeli.com", contact.getString("EmailAddress"));
    assertEquals("Harbor Deli", contact.getString("Organization"));
  }

  /** An opportunity's detail page: a status set to won raises the win probability, and both reach the server. */
  @Test
  public void j27OpportunityWon() throws Exception {
    run("set #{pageFlowScope.itemKey} = 6001");
    run("page OpportunityDetailPageDef");
    assertEquals("Acme shelf refit", run("get #{bindings.Name.inputValue}"));
    run("set #{bindings.StatusCode.inputValue} = WON");
    run("change #{CommonUtilBean.optyDetailsOnStatusValueChange} = WON");
    assertEquals("100", run("get #{bindings.WinProb.inputValue}"));
    run("invoke #{applicationScope.CustomMethodBean.patchAttribute('bindings.StatusCode.inputValue', 'WON')}");
    org.json.JSONObject row = app().getServer().getResource("opportunities").getRows().get(0);
    assertEquals(6001, row.getInt("OptyId"));
    assertEquals("WON", row.getString("StatusCode"));
    assertEquals(100, row.getInt("WinProb"));
  }

  /** An opportunity's account picked from the list of values fills the page's account fields, and the commit reaches the server. */
  @Test
  public void j28OpportunityAccountPicked() throws Exception {
    run("set #{pageFlowScope.itemKey} = 6002");
    run("page OpportunityDetailPageDef");
    run("set #{pageFlowScope.pickedId} = 1004");
    run("set #{pageFlowScope.parentIdAttribute} = TargetPartyId");
    run("set #{pageFlowScope.pickedOtherAttributesValues} = Delta Foods");
    run("invoke #{ListOfValuesBean.setOneToOneRelationship('TargetPartyName')}");
    assertEquals("Delta Foods", run("get #{bindings.TargetPartyName.inputValue}"));
    run("get #{bindings.commitWithParams.execute}");
    org.json.JSONObject row = app().getServer().getResource("opportunities").getRows().get(1);
    assertEquals("1004", row.get("TargetPartyId").toString());
    assertEquals("Delta Foods", row.getString("TargetPartyName"));
  }

  /** An interaction logged from an opportunity's detail names the opportunity the page shows. */
  @Test
  public void j29InteractionFromOpportunity() throws Exception {
    run("feature Opportunity");
    run("set #{pageFlowScope.itemKey} = 6002");
    run("page OpportunityDetailPageDef");
    run("set #{pageFlowScope.currentChild} = ");
    run("set #{applicationScope.ilType} = ");
    clearRecord();
    assertEquals("success", run("invoke #{RouterBean.logInteraction}"));
    assertEquals("{optyId=6002, optyName=Bayside coolers}", run("get #{applicationScope.interactionAttrMap}"));
    assertTrue(record(), record().contains("logInteraction"));
  }

  /** An opportunity's field patched from the list page (the row the user swiped) is committed to the server. */
  @Test
  public void j30OpportunityPatchedFromList() throws Exception {
    run("page OpportunityListPageDef");
    // the row the user swiped: the list gives its row key
    run("set #{pageFlowScope.rowKey} = #{data.MobileDataControl.OpportunityMaster.get(1).key}");
    run("invoke #{applicationScope.CustomMethodBean.patchAttributeInList('SalesStage', 'Renewed', 'OpportunityMaster')}");
    assertEquals("Renewed", app().getServer().getResource("opportunities").getRows().get(1).getString("SalesStage"));
  }

  /** The detail's next and previous buttons move the item shown and the list's selected row to the next row and back. */
  @Test
  public void j31MasterDetailNextAndPrevious() throws Exception {
    run("set #{pageFlowScope.masterListBindingKey} = CrmAccountMaster");
    run("set #{pageFlowScope.keyAttribute} = PartyId");
    run("set #{pageFlowScope.itemKey} = 1001");
    run("page OrganizationMasterDetailPageDef");
    run("action #{applicationScope.ComponentsUtil.fetchNext}");
    assertEquals("1002", run("get #{pageFlowScope.itemKey}"));
    String second = run("get #{pageFlowScope.rowKey}");
    assertEquals(second, run("get #{bindings.CrmAccountMaster.collectionModel.selectedRow[0]}"));
    run("action #{applicationScope.ComponentsUtil.fetchPrev}");
    assertEquals("1001", run("get #{pageFlowScope.itemKey}"));
    assertFalse(second.equals(run("get #{bindings.CrmAccountMaster.collectionModel.selectedRow[0]}")));
  }

  /** Demo mode switched on and off while the lookups are fetched in the background: the app does not hang. */
  @Test(timeout = 180000)
  public void j32DemoModeSwitchedWhileLookupsLoad() throws Exception {
    run("feature Organization");
    for (int i = 0; i < 3; i++) {
      // the lookups fetched again in the background, as when the data control is made
      run("set #{applicationScope.LogOutboundForSMS} = #{null}");
      run("invoke #{data.MobileDataControl.fetchLookupsStart()}");
      for (String demo : new String[] { "true", "false" }) {
        run("set #{preferenceScope.application.isInDemoMode} = " + demo);
        run("invoke #{Utility.demoModeChanged()}");
        run("invoke #{data.MobileDataControl.reload()}");
      }
    }
    // a type load that misses its wake-up waits a minute for it (AdfBCTypeFactory.loadType); a fetch that
    // met a switch before its type was described again fails (logged), and the lookups are fetched again
    for (int i = 1; i <= 800 && !"false".equals(run("get #{applicationScope.LogOutboundForSMS}")); i++) {
      Thread.sleep(100);
      if (i % 50 == 0) {
        run("invoke #{data.MobileDataControl.fetchLookupsStart()}");
      }
    }
    assertEquals("false", run("get #{applicationScope.LogOutboundForSMS}"));
  }

  /** Server change: a port typed where none was set (the default in use) changes the connection and is kept. */
  @Test
  public void j33PortTypedWhereNoneWasSet() throws Exception {
    String port = run("get #{preferenceScope.application.port}");
    try {
      run("set #{preferenceScope.application.port} = #{null}");
      run("invoke #{applicationScope.SettingsBean.backUpConnectionParameters}");
      run("set #{preferenceScope.application.port} = " + port);
      run("set #{applicationScope.connectionChanged} = false");
      run("invoke #{applicationScope.SettingsBean.proceedToLoginFromSettings}");
      assertEquals(port, run("get #{preferenceScope.application.port}"));
      assertEquals("true", run("get #{applicationScope.connectionChanged}"));
    } finally {
      run("set #{preferenceScope.application.port} = " + port);
      run("invoke #{applicationScope.SettingsBean.proceedToLoginFromSettings}");
    }
  }
}
