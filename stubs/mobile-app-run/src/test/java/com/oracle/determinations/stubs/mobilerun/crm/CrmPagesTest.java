/*
 * Exercises the CRM app's pages end to end by sending text commands through run (page, set, get,
 * invoke, change, action, feature, network), await and the app's server. The tests assert on the
 * values the bindings and beans return and on the JSON rows the server then holds. serverRow finds
 * a server row by comparing the string form of one attribute with the value wanted, and throws an
 * AssertionError listing every row when none matches. All tests drive the one app reached through
 * app(), so a feature, network state, saved search, default locale or changed row left behind
 * would carry into later tests; the finally blocks put these back to the Organization feature,
 * network on, an empty saved search, the previous locale, the original revenue amount or the
 * MyAccounts list. Offline work only reaches the server after a sync, which the note test polls up
 * to 100 times at 100 ms intervals.
 */
package com.oracle.determinations.stubs.mobilerun.crm;

import static com.oracle.determinations.stubs.mobilerun.crm.CrmApp.app;
import static com.oracle.determinations.stubs.mobilerun.crm.CrmApp.await;
import static com.oracle.determinations.stubs.mobilerun.crm.CrmApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The CRM app's pages whose beans read their page bindings: deal registrations, the accounts list's saved
 * searches, a service request's messages and milestones, an organization's contacts, an account's note, an
 * opportunity's revenue lines, the tablet's accounts list, the analytics reports; run from the app's start as
 * a user runs them.
 */
public class CrmPagesTest {
  private static JSONObject serverRow(String resource, String attribute, Object value) throws Exception {
    List<JSONObject> rows = app().getServer().getResource(resource).getRows();
    for (JSONObject row : rows) {
      if (value.toString().equals(row.opt(attribute) == null ? null : row.get(attribute).toString())) {
        return row;
      }
    }
    throw new AssertionError("no " + resource + " row with " + attribute + " " + value + " in " + rows);
  }

  /** A deal's detail: pending approval known by its id, the visibility switch committed; a new deal reaches the server. */
  @Test
  public void dealChangedAndCreated() throws Exception {
    run("set #{pageFlowScope.itemKey} = 4001");
    run("page DealDetailPageDef");
    assertEquals("4001", run("get #{bindings.DealId.inputValue}"));
    assertEquals("true", run("get #{CommonUtilBean.isPendingApprovalDeal}"));
    assertEquals("false", run("get #{CommonUtilBean.switchtf}"));
    run("set #{CommonUtilBean.switchtf} = true");
    run("get #{bindings.commitWithParams.execute}");
    assertEquals("PRIVATE", serverRow("deals", "DealId", 4001).getString("VisibilityCode"));

    run("set #{pageFlowScope.itemKey} = 4002");
    run("page DealDetailPageDef");
    assertEquals("false", run("get #{CommonUtilBean.isPendingApprovalDeal}"));
    assertEquals("red", run("get #{CommonUtilBean.formatDealStatus['detail']}"));
    assertEquals("The deal registration was rejected.", run("get #{StringUtil.dealRejectedMsg}"));

    run("invoke #{data.MobileDataControl.addNewObject('DealMaster')}");
    run("page DealCreatePageDef");
    run("set #{bindings.Name.inputValue} = Harbor Deli loyalty kiosk");
    run("set #{CommonUtilBean.switchtf} = true");
    run("get #{bindings.commitWithParams.execute}");
    assertEquals("PRIVATE", serverRow("deals", "Name", "Harbor Deli loyalty kiosk").getString("VisibilityCode"));
  }

  /** The accounts list's saved searches: one chosen gives its rows and its label, the other gives its own. */
  @Test
  public void savedSearchSwitched() throws Exception {
    assertEquals("2", run("get #{data.MobileDataControl.savedSearches.size()}"));
    run("page OrganizationListPageDef");
    try {
      run("set #{pageFlowScope.savedSearch} = AccountsInAustin");
      run("change #{CustomMethodBean.savedSearchExecute} = AccountsInAustin");
      // the label is the app's translation of the search's name (a name without one shows itself)
      assertEquals("AccountsInAustin", run("get #{pageFlowScope.savedSearchDisplayName}"));
      assertEquals("2", run("get #{data.MobileDataControl.CrmAccountMaster.size()}"));
      assertEquals("Austin", run("get #{data.MobileDataControl.CrmAccountMaster.get(0).City}"));
      assertEquals("Austin", run("get #{data.MobileDataControl.CrmAccountMaster.get(1).City}"));
      run("set #{pageFlowScope.savedSearch} = MyAccounts");
      run("change #{CustomMethodBean.savedSearchExecute} = MyAccounts");
      assertEquals("MyAccounts", run("get #{pageFlowScope.savedSearchDisplayName}"));
      assertEquals("3", run("get #{data.MobileDataControl.CrmAccountMaster.size()}"));
      assertEquals("Bayside Grocers", run("get #{data.MobileDataControl.CrmAccountMaster.get(1).OrganizationName}"));
    } finally {
      run("set #{pageFlowScope.savedSearch} = ");
    }
  }

  /** A service request's messages and milestones, and an organization's contacts, are the parent's rows. */
  @Test
  public void relatedListsOfTheParent() throws Exception {
    run("set #{pageFlowScope.parentId} = 8001");
    run("page ServiceRequestMessageMasterPageDef");
    assertEquals("The scanner at lane two shows no power.", run("get #{bindings.MessageContent.inputValue}"));
    assertTrue(run("get #{SRCustomBean.messageIcon[bindings.MessageTypeCd.inputValue]}").endsWith(".png"));
    run("page ServiceRequestMilestoneMasterPageDef");
    assertEquals("2", run("get #{data.MobileDataControl.ServiceRequestMilestoneMaster.size()}"));
    String resolution = "data.MobileDataControl.ServiceRequestMilestoneMaster.get(1)";
    assertEquals("Orange", run("get #{SRCustomBean.milestoneColor[" + resolution + ".MilestoneStatusCd][" + resolution
                               + ".ComplianceFlag][" + resolution + ".WarnedFlag]}"));
    run("set #{pageFlowScope.parentId} = 1001");
    run("page OrganizationPersonMasterPageDef");
    assertEquals("1", run("get #{data.MobileDataControl.OrganizationPersonMaster.size()}"));
    assertEquals("Lee", run("get #{data.MobileDataControl.OrganizationPersonMaster.get(0).LastName}"));
  }

  /** A note posted offline from the account page: kept as bytes, read back decoded, sent Base64 encoded on sync. */
  @Test
  public void notePosted() throws Exception {
    run("set #{pageFlowScope.itemKey} = 1001");
    run("page OrganizationDetailPageDef");
    run("network off");
    try {
      run("invoke #{data.PendingTransactionQDataControl.refresh}");
      run("invoke #{data.MobileDataControl.addNewChildObject('CrmAccountDetail', 'Note')}");
      run("page NoteCreatePageDef");
      run("set #{pageFlowScope.NoteTxt} = Shelf layout agreed with the owner");
      run("invoke #{RouterBean.encodeNoteText(null)}");
      run("set #{pageFlowScope.NoteTxt} = ");
      run("invoke #{RouterBean.decodeNoteText(null)}");
      assertEquals("Shelf layout agreed with the owner", run("get #{pageFlowScope.NoteTxt}"));
      run("get #{bindings.Commit.execute}");
    } finally {
      run("network on");
      run("invoke #{data.PendingTransactionQDataControl.refresh}");
    }
    String sent = "\"NoteTxt\":\"" + Base64.getEncoder().encodeToString("Shelf layout agreed with the owner".getBytes()) + "\"";
    assertFalse(serverRow("accounts", "PartyId", 1001).toString().contains(sent));
    run("invoke #{data.PendingTransactionQDataControl.sync}");
    for (int i = 0; i < 100 && !serverRow("accounts", "PartyId", 1001).toString().contains(sent); i++) {
      Thread.sleep(100);
    }
    assertTrue(serverRow("accounts", "PartyId", 1001).toString().contains(sent));
  }

  /** An opportunity's revenue line: quantity and unit price typed give its amount, committed with the opportunity. */
  @Test
  public void opportunityRevenueLinePriced() throws Exception {
    run("set #{pageFlowScope.itemKey} = 6001");
    run("page OpportunityDetailPageDef");
    run("set #{pageFlowScope.rowKey} = 6101");
    run("page OpportunityRevenuePageDef");
    run("get #{bindings.setCurrentRowWithKey.execute}");
    assertEquals("900", run("get #{bindings.UnitPrice.inputValue}"));
    run("set #{bindings.Quantity.inputValue} = 45.5");
    run("set #{bindings.UnitPrice.inputValue} = 880.456");
    run("invoke #{CommonUtilBean.optyRevenueAmountValueChange()}");
    assertEquals("880.46", run("get #{bindings.UnitPrice.inputValue}"));
    assertEquals("40060.93", run("get #{bindings.RevnAmount.inputValue}"));
    run("get #{bindings.Commit.execute}");
    String lines = serverRow("opportunities", "OptyId", 6001).getJSONArray("ChildRevenue").toString();
    assertTrue(lines, lines.contains("\"RevnAmount\":\"40060.93\""));
  }

  /** On a device with a comma decimal separator a revenue line's amount is still computed, with dot decimals. */
  @Test
  public void opportunityRevenueLinePricedInCommaLocale() throws Exception {
    run("set #{pageFlowScope.itemKey} = 6001");
    run("page OpportunityDetailPageDef");
    run("set #{pageFlowScope.rowKey} = 6101");
    run("page OpportunityRevenuePageDef");
    run("get #{bindings.setCurrentRowWithKey.execute}");
    run("set #{bindings.Quantity.inputValue} = 2.5");
    run("set #{bindings.UnitPrice.inputValue} = 10");
    Locale locale = Locale.getDefault();
    Locale.setDefault(Locale.GERMANY);
    try {
      run("invoke #{CommonUtilBean.optyRevenueAmountValueChange()}");
    } finally {
      Locale.setDefault(locale);
    }
    assertEquals("2.5", run("get #{bindings.Quantity.inputValue}"));
    assertEquals("25.00", run("get #{bindings.RevnAmount.inputValue}"));
  }

  /**
   * The opportunities feature has its own data control, serving its type: its list fetch gives opportunities, and the
   * revenue total of its first opportunity is the sum of that opportunity's lines.
   */
  @Test
  public void opportunityFeatureRevenueTotal() throws Exception {
    run("feature Opportunity");
    try {
      assertEquals("Master", run("invoke #{data.MobileDataControl.fetchObjects()}"));
      assertEquals("6001", run("get #{data.MobileDataControl.OpportunityMaster.get(0).OptyId}"));
      run("set #{pageFlowScope.itemKey} = 6001");
      run("page OpportunityDetailPageDef");
      run("invoke #{data.MobileDataControl.updateRevenueTotalAmount()}");
      double sum = 0;
      org.json.JSONArray lines = serverRow("opportunities", "OptyId", 6001).getJSONArray("ChildRevenue");
      for (int i = 0; i < lines.length(); i++) {
        sum += lines.getJSONObject(i).getDouble("RevnAmount");
      }
      assertEquals(String.valueOf(sum), run("get #{bindings.Revenue.inputValue}"));
    } finally {
      run("feature Organization");
    }
    assertEquals("accounts", run("get #{data.MobileDataControl.savedSearches.get(0).resourceName}"));
  }

  /** An opportunity's revenue total leaves out a line not yet priced. */
  @Test
  public void opportunityRevenueTotalWithUnpricedLine() throws Exception {
    run("feature Opportunity");
    String lines = "#{data.MobileDataControl.OpportunityMaster.get(0).ChildRevenue";
    String amount = null;
    try {
      run("invoke #{data.MobileDataControl.fetchObjects()}");
      run("set #{pageFlowScope.itemKey} = 6001");
      run("page OpportunityDetailPageDef");
      amount = run("get " + lines + ".get(0).RevnAmount}");
      run("set " + lines + ".get(0).RevnAmount} = #{null}");
      double sum = 0;
      for (int i = 1; i < Integer.parseInt(run("get " + lines + ".size()}")); i++) {
        sum += Double.parseDouble(run("get " + lines + ".get(" + i + ").RevnAmount}"));
      }
      run("invoke #{data.MobileDataControl.updateRevenueTotalAmount()}");
      assertEquals(String.valueOf(sum), run("get #{bindings.Revenue.inputValue}"));
    } finally {
      if (amount != null) {
        run("set " + lines + ".get(0).RevnAmount} = " + amount);
      }
      run("feature Organization");
    }
  }

  /**
   * The tablet's accounts list: the detail of its second account read offline from the local store is that account;
   * reloaded, as many rows as it showed, the row of the account shown stays current.
   */
  @Test
  public void tabletListReloaded() throws Exception {
    run("page OrganizationMasterDetailPageDef");
    run("set #{pageFlowScope.itemKey} = 1002");
    run("network off");
    try {
      run("get #{bindings.fetchObjectDetail.execute}");
    } finally {
      run("network on");
    }
    assertEquals("1", run("get #{data.TabletDataControl.CrmAccountDetail.size()}"));
    assertEquals("1002", run("get #{data.TabletDataControl.CrmAccountDetail[0].PartyId}"));
    run("invoke #{ComponentsUtil.reload('CrmAccountMaster', 'CrmAccountMaster', 'PartyId')}");
    assertEquals("3", run("get #{pageFlowScope.CrmAccountMaster_totalRowCount}"));
    assertEquals("1002", run("get #{bindings.CrmAccountMasterIterator.currentRow.instance.PartyId}"));
    assertEquals(run("get #{bindings.CrmAccountMasterIterator.currentRow.instance.key}"), run("get #{pageFlowScope.rowKey}"));
  }

  /** Analytics: on the phone a list chosen is loaded and a keyword searched; on the tablet reports are stepped through. */
  @Test
  public void analyticsReportsPages() throws Exception {
    run("page AnalyticsMasterPageDef");
    run("change #{AnalyticsBean.analyticsEntityChangeListener} = MOST_RECENT_REPORTS");
    assertEquals("MOST_RECENT_REPORTS", run("get #{data.AnalyticsReports.entityName}"));
    assertEquals("true", await("#{data.AnalyticsReports.mostRecentReportsLoadCompleted}", "true"));
    run("set #{bindings.keyword.inputValue} = overview");
    run("action #{AnalyticsBean.searchListener}");
    assertEquals("true", await("#{data.AnalyticsReports.searchResultsLoadCompleted}", "true"));
    assertEquals("Sales Overview", run("get #{data.AnalyticsReports.analyticsReports.get(0).reportName}"));
    assertEquals("SEARCH_RESULTS", run("get #{bindings.entityName.inputValue}"));

    run("page AnalyticsTabMasterPageDef");
    run("set #{bindings.entityName.inputValue} = MOST_RECENT_REPORTS");
    run("invoke #{data.AnalyticsReportsTablet.loadReportList('MOST_RECENT_REPORTS')}");
    assertEquals("2", await("#{data.AnalyticsReportsTablet.mostRecentReportsCollectionSize}", "2"));
    String first = run("get #{data.AnalyticsReportsTablet.recentReports.get(0).key}");
    String second = run("get #{data.AnalyticsReportsTablet.recentReports.get(1).key}");
    run("get #{bindings.setFirstRowAsCurrent.execute}");
    run("set #{pageFlowScope.key} = #{bindings.key.inputValue}");
    run("get #{bindings.handleSelectedItem.execute}");
    assertEquals(first, run("get #{bindings.analyticsReports.collectionModel.selectedRow[0]}"));
    run("invoke #{data.AnalyticsReportsTablet.gotoNextReportTablet()}");
    assertEquals(second, run("get #{pageFlowScope.key}"));
    assertEquals(second, run("get #{bindings.analyticsReports.collectionModel.selectedRow[0]}"));
    run("invoke #{data.AnalyticsReportsTablet.gotoPreviousReportTablet()}");
    assertEquals(first, run("get #{pageFlowScope.key}"));
    assertEquals("true", await("#{pageFlowScope.isContentLoaded}", "true"));
  }

  /** An opportunity lost for a reason: its revenue lines summed up, status and reason committed; reopened, the reason is cleared. */
  @Test
  public void opportunityLostWithReason() throws Exception {
    run("set #{pageFlowScope.itemKey} = 6004");
    run("page OpportunityDetailPageDef");
    assertEquals("RevnAmount,18000,RevnAmountCurcyCode,USD,SplitPercent,100,RevnNumber,CDRM_6401,SalesChannelCd,"
                 + "ZPM_DIRECT_CHANNEL_TYPES,EffectiveDate,2026-12-31", run("get #{CustomMethodBean.revenueDetails}"));
    run("set #{bindings.StatusCode.inputValue} = LOST");
    run("set #{bindings.ReasonWonLostCode.inputValue} = PRICE");
    run("change #{CommonUtilBean.optyDetailsOnStatusValueChange} = LOST");
    assertEquals("0", run("get #{bindings.WinProb.inputValue}"));
    run("get #{bindings.commitWithParams.execute}");
    assertEquals("PRICE", serverRow("opportunities", "OptyId", 6004).getString("ReasonWonLostCode"));
    run("set #{bindings.StatusCode.inputValue} = OPEN");
    run("change #{CommonUtilBean.optyDetailsOnStatusValueChange} = OPEN");
    assertEquals("null", run("get #{bindings.ReasonWonLostCode.inputValue}"));
  }

  /** An account's primary address: its second line edited on the detail page shows in the address and reaches the server. */
  @Test
  public void accountAddressEdited() throws Exception {
    run("set #{pageFlowScope.itemKey} = 1004");
    run("page OrganizationDetailPageDef");
    run("set #{pageFlowScope.addressKey} = #{bindings.PrimaryAddress.collectionModel.keys[0]}");
    run("set #{bindings.PrimaryAddress.collectionModel.providerMap.get(pageFlowScope.addressKey).AddressLine2} = Suite 450");
    assertEquals("1600 Wynkoop St,Suite 450, Denver, CO 80202", run("get #{pageFlowScope.AccountBean.address}"));
    run("get #{bindings.commitWithParams.execute}");
    assertEquals("Suite 450", serverRow("accounts", "PartyId", 1004).getJSONArray("PrimaryAddress").getJSONObject(0)
                                .getString("AddressLine2"));
  }

  /** Leads: an interaction logged from a lead names it; a new lead without a name is named after its primary contact. */
  @Test
  public void leadInteractionAndNewLead() throws Exception {
    run("feature Lead");
    try {
      run("set #{pageFlowScope.itemKey} = 7002");
      run("page LeadDetailPageDef");
      run("set #{pageFlowScope.currentChild} = ");
      run("set #{pageFlowScope.LeadCustomerName} = Delta Foods");
      run("set #{pageFlowScope.LeadCustomerId} = 1004");
      run("invoke #{RouterBean.logInteraction}");
      assertEquals("{accountId=1004, accountName=Delta Foods, leadName=Delta Foods loyalty cards, leadId=7002}",
                   run("get #{applicationScope.interactionAttrMap}"));
      run("invoke #{data.MobileDataControl.addNewObject('LeadMaster')}");
      run("page LeadCreatePageDef");
      run("set #{bindings.PrimaryContactPartyName.inputValue} = Sam Ortiz");
      run("change #{ListOfValuesBean.leadNameOnValueChange} = Sam Ortiz");
      String name = run("get #{bindings.Name.inputValue}");
      assertTrue(name, name.startsWith("Sam Ortiz "));
      assertTrue(run("get #{UtilMethodsBean.calculatedLeadName}").startsWith("Sam Ortiz "));
      run("get #{bindings.commitWithParams.execute}");
      assertEquals("Sam Ortiz", serverRow("leads", "Name", name).getString("PrimaryContactPartyName"));
    } finally {
      run("feature Organization");
    }
  }

  /** A service request's severity colour is the first of its colours; a deal the user may update is marked so. */
  @Test
  public void serviceRequestSeverityAndDealUpdateFlag() throws Exception {
    run("set #{pageFlowScope.itemKey} = 8003");
    run("page ServiceRequestDetailPageDef");
    assertEquals("#D8000C", run("get #{CustomMethodBean.getSrDetailSeverityColor()}"));
    run("set #{pageFlowScope.itemKey} = 4004");
    run("page DealDetailPageDef");
    run("get #{CommonUtilBean.dealParameters}");
    assertEquals("ORA_DRAFT", run("get #{applicationScope.dealStatusCode}"));
    assertEquals("true", run("get #{applicationScope.dealUpdateFlag}"));
  }

  /** A deal's product: quantity and registered price typed give its amount, committed with the deal. */
  @Test
  public void dealProductPriced() throws Exception {
    run("set #{pageFlowScope.itemKey} = 4004");
    run("page DealDetailPageDef");
    run("set #{pageFlowScope.rowKey} = 4401");
    run("page DealProductPageDef");
    run("get #{bindings.setCurrentRowWithKey.execute}");
    run("set #{bindings.Quantity.inputValue} = 3");
    run("set #{bindings.RegisteredPrice.inputValue} = 3999.999");
    run("invoke #{CommonUtilBean.dealProductAmountValueChange()}");
    assertEquals("4000.00", run("get #{bindings.RegisteredPrice.inputValue}"));
    run("get #{bindings.Commit.execute}");
    String products = serverRow("deals", "DealId", 4004).getJSONArray("DealProduct").toString();
    assertTrue(products, products.contains("\"Amount\":\"12000.00\""));
  }

  /** A new task: a new account clears its primary contact; the contact picked then and the user are its contact and assignee. */
  @Test
  public void taskPrimaryContact() throws Exception {
    run("feature Task");
    try {
      run("invoke #{data.MobileDataControl.addNewObject('TaskMaster')}");
      run("page ActivityEditPageDef");
      run("set #{bindings.Subject.inputValue} = Fridge check at Bayside");
      run("set #{bindings.PrimaryContactId.inputValue} = 2001");
      run("set #{pageFlowScope.pickedId} = 1002");
      run("set #{pageFlowScope.parentIdAttribute} = AccountId");
      run("set #{pageFlowScope.pickedOtherAttributesValues} = Bayside Grocers");
      run("invoke #{ListOfValuesBean.setOneToOneRelationship('AccountName')}");
      assertEquals("null", run("get #{bindings.PrimaryContactId.inputValue}"));
      run("set #{bindings.PrimaryContactId.inputValue} = 2002");
      run("set #{bindings.PrimaryContactName.inputValue} = Sam Ortiz");
      run("set #{pageFlowScope.isCreate} = true");
      run("get #{bindings.addDefaultChildItem.execute}");
      run("get #{bindings.commitWithParams.execute}");
      JSONObject task = serverRow("activities", "Subject", "Fridge check at Bayside");
      assertEquals("Bayside Grocers", task.getString("AccountName"));
      assertEquals("2002", task.getJSONArray("ActivityContact").getJSONObject(0).get("ContactId").toString());
      assertEquals("Y", task.getJSONArray("ActivityAssignee").getJSONObject(0).getString("PrimaryAssigneeFlag"));
    } finally {
      run("feature Organization");
    }
  }

  /**
   * A new task given to another owner: the owner becomes its primary assignee and the user its delegator; its completed
   * flag kept before a flow is restored after it; all on the server.
   */
  @Test
  public void taskDelegated() throws Exception {
    run("feature Task");
    try {
      run("invoke #{data.MobileDataControl.addNewObject('TaskMaster')}");
      run("page ActivityEditPageDef");
      run("set #{bindings.Subject.inputValue} = Cooler audit at Evergreen");
      run("set #{pageFlowScope.isCreate} = true");
      run("get #{bindings.addDefaultChildItem.execute}");
      run("set #{pageFlowScope.pickedId} = 9002");
      run("set #{bindings.OwnerId.inputValue} = 9002");
      run("set #{bindings.OwnerName.inputValue} = Casey Lane");
      run("set #{applicationScope.resourcePickerSelectedJobMeaning} = Sales Manager");
      run("invoke #{applicationScope.CustomMethodBean.updatePrimaryInChildList('ActivityAssignee', 'PrimaryAssigneeFlag',"
          + " 'OwnerName', 'OwnerId', 'AssigneeName', 'AssigneeId')}");
      // the completed flag kept before a flow is put back after it
      run("set #{bindings.CompletedFlag.inputValue} = Y");
      run("invoke #{data.MobileDataControl.storeAttributes()}");
      run("set #{bindings.CompletedFlag.inputValue} = N");
      run("set #{pageFlowScope.restore} = true");
      run("invoke #{data.MobileDataControl.restoreAttributes()}");
      run("get #{bindings.commitWithParams.execute}");
      JSONObject task = serverRow("activities", "Subject", "Cooler audit at Evergreen");
      assertEquals("Y", task.getString("CompletedFlag"));
      assertEquals("Jordan Field", task.getString("DelegatorName"));
      assertEquals("9001", task.get("DelegatorId").toString());
      String assignees = task.getJSONArray("ActivityAssignee").toString();
      assertTrue(assignees, assignees.contains("\"AssigneeId\":\"9002\"") && assignees.contains("\"PrimaryAssigneeFlag\":\"Y\""));
    } finally {
      run("feature Organization");
    }
  }

  /** A new task given to another owner whose job name the picker left unset: the owner still becomes its primary assignee. */
  @Test
  public void taskDelegatedWithoutJobName() throws Exception {
    run("feature Task");
    try {
      run("invoke #{data.MobileDataControl.addNewObject('TaskMaster')}");
      run("page ActivityEditPageDef");
      run("set #{bindings.Subject.inputValue} = Ice machine check");
      run("set #{pageFlowScope.isCreate} = true");
      run("get #{bindings.addDefaultChildItem.execute}");
      run("set #{pageFlowScope.pickedId} = 9002");
      run("set #{bindings.OwnerId.inputValue} = 9002");
      run("set #{bindings.OwnerName.inputValue} = Casey Lane");
      run("set #{applicationScope.resourcePickerSelectedJobMeaning} = #{null}");
      run("invoke #{applicationScope.CustomMethodBean.updatePrimaryInChildList('ActivityAssignee', 'PrimaryAssigneeFlag',"
          + " 'OwnerName', 'OwnerId', 'AssigneeName', 'AssigneeId')}");
      run("get #{bindings.commitWithParams.execute}");
      String assignees = serverRow("activities", "Subject", "Ice machine check").getJSONArray("ActivityAssignee").toString();
      assertTrue(assignees, assignees.contains("\"AssigneeId\":\"9002\"") && assignees.contains("\"PrimaryAssigneeFlag\":\"Y\""));
    } finally {
      run("feature Organization");
    }
  }

  /**
   * The tablet's detail: a field and a note of the related subtab patched reach the server; a URL scheme's id is looked
   * up; a search list reloaded is searched again.
   */
  @Test
  public void tabletDetailPatchedAndUrlScheme() throws Exception {
    run("set #{pageFlowScope.masterListBindingKey} = CrmAccountMaster");
    run("set #{pageFlowScope.keyAttribute} = PartyId");
    run("set #{pageFlowScope.itemKey} = 1002");
    run("page OrganizationMasterDetailPageDef");
    run("get #{bindings.fetchObjectDetail.execute}");
    run("invoke #{CustomMethodBean.patchAttributeTab('bindings.CrmAccountDetailIterator.currentRow.instance.City', 'Cambridge')}");
    assertEquals("Cambridge", serverRow("accounts", "PartyId", 1002).getString("City"));
    assertEquals("1002", run("get #{bindings.CrmAccountMasterIterator.currentRow.instance.PartyId}"));
    run("set #{pageFlowScope.itemKey} = 1001");
    run("get #{bindings.fetchObjectDetail.execute}");
    run("set #{pageFlowScope.subtabRowKey} = 5001");
    run("invoke #{CustomMethodBean.patchAttributeInListSubTab('NoteTxt', 'Shelf layout signed off', 'Note')}");
    assertTrue(serverRow("accounts", "PartyId", 1001).toString().contains("\"NoteTxt\":\"Shelf layout signed off\""));
    run("set #{applicationScope.urlSchemeObjectTab} = CrmAccount");
    run("set #{applicationScope.urlSchemeKey} = PartyId");
    run("set #{applicationScope.urlSchemeValue} = 1005");
    try {
      run("invoke #{CustomMethodBean.initURLRouter()}");
      assertEquals("1005", run("get #{pageFlowScope.itemKey}"));
      // a search list reloaded is searched again
      run("set #{pageFlowScope.viewType} = Search");
      run("set #{pageFlowScope.searchText} = Bay");
      run("invoke #{ComponentsUtil.reload('CrmAccountMaster', 'CrmAccountMaster', 'PartyId')}");
      assertEquals("Bayside Grocers", run("get #{data.TabletDataControl.CrmAccountMaster[0].OrganizationName}"));
      assertEquals("1002", run("get #{pageFlowScope.itemKey}"));
    } finally {
      // the list the user had (the lookup and the search left only the accounts found)
      run("set #{pageFlowScope.viewType} = ");
      run("invoke #{data.TabletDataControl.fetchObjects('CrmAccountMaster', ['MyAccounts'])}");
    }
  }

  /** The accounts map: a saved search chosen searches the accounts again, one pin per account found. */
  @Test
  public void nearbySavedSearch() throws Exception {
    run("page OrganizationMapPageDef");
    try {
      run("set #{pageFlowScope.masterListBindingKey} = CrmAccountMaster");
      run("set #{pageFlowScope.savedSearch} = AccountsInAustin");
      run("change #{CustomMethodBean.savedSearchExecuteNearbyTab} = AccountsInAustin");
      assertEquals("AccountsInAustin", run("get #{pageFlowScope.savedSearchDisplayName}"));
      assertEquals("2", run("get #{pageFlowScope.mapMarkerCount}"));
      assertEquals("Austin", run("get #{data.MobileDataControl.CrmAccountMaster.get(1).City}"));
    } finally {
      run("set #{pageFlowScope.savedSearch} = ");
    }
  }

  /** Analytics: a report opened from the list goes to the viewer, which loads the snapshot and properties of the list's first report. */
  @Test
  public void analyticsReportViewer() throws Exception {
    run("page AnalyticsMasterPageDef");
    run("change #{AnalyticsBean.analyticsEntityChangeListener} = MOST_RECENT_REPORTS");
    assertEquals("true", await("#{data.AnalyticsReports.mostRecentReportsLoadCompleted}", "true"));
    CrmApp.clearRecord();
    run("invoke #{AnalyticsBean.gotoAnalyticsReportViewer()}");
    assertTrue(CrmApp.record(), CrmApp.record().contains("gotoFeature(AnalyticsReportViewer)"));
    assertEquals("MOST_RECENT_REPORTS", run("get #{applicationScope.reportDetailEntityName}"));
    run("page ReportViewPageDef");
    run("change #{AnalyticsBean.analyticsEntityChangeListenerCarousalView} = FAVOURITE_REPORTS");
    run("change #{AnalyticsBean.analyticsEntityChangeListenerCarousalView} = MOST_RECENT_REPORTS");
    assertEquals("true", await("#{pageFlowScope.isContentLoaded}", "true"));
    run("invoke #{AnalyticsBean.callPropertyResolver(null)}");
    assertEquals(run("get #{bindings.recreportName.inputValue}"), run("get #{AnalyticsBean.detailViewReportName}"));
    assertEquals(run("get #{data.AnalyticsReports.recentReports.get(0).reportName}"), run("get #{AnalyticsBean.detailViewReportName}"));
  }
}
