package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import com.oracle.determinations.stubs.crmrest.Resource;

import java.io.File;

import org.json.JSONObject;

import org.junit.Test;

/**
 * Issue 24 items 2 and 3, plans, contracts and compliance: business plan KPIs and forecast attainment, a
 * contract's print template and its print, compliance history, manual condition compliance, benefit resolutions, assigned assets and bank
 * deposits, the tasks of an activity type, each on the seeded rows, then in the replacement's rows after sync.
 */
public class PlansContractsComplianceTypesTest {
  private static final String DC = "#{data.CGBaseDC.";

  @Test
  public void businessPlanShowsItsKpisAndAnAccountKpiEditIsSynced() throws Exception {
    run("set #{pageFlowScope.__ORACO__BusinessPlan_Id_c} = 701");
    run("invoke " + DC + "fetchBusinessPlanDetail()}");
    assertEquals("2027 Acme plan", run("get " + DC + "__ORACO__BusinessPlan_cDetail.get(0).RecordName}"));
    assertEquals("Active", run("get #{pageFlowScope.__ORACO__Status_cMeaning}"));
    run("invoke " + DC + "fetchBusinessPlanKPI()}");
    assertEquals("Shelf share", run("get " + DC + "__ORACO__KPIRelationship_cMaster.get(0).RecordName}"));
    assertEquals("Cases sold", run("get " + DC + "__ORACO__KPIRelationship_cMaster.get(1).RecordName}"));
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("invoke " + DC + "fetchForecastAttainment()}");
    assertEquals("96", run("get " + DC + "__ORACO__ForecastAttainment_cMaster.get(0).__ORACO__Attainment_c}"));

    run("set #{pageFlowScope.itemKey} = 912");
    run("invoke " + DC + "fetchAccountKpiEdit()}");
    assertEquals("Cases sold", run("get " + DC + "__ORACO__KPIRelationship_cDetail.get(0).RecordName}"));
    run("set " + DC + "__ORACO__KPIRelationship_cDetail.get(0).__ORACO__ActualValue_c} = 455");
    assertEquals("Back", run("invoke " + DC + "commitAccountKpiDetail()}"));
    CgApp.sync();
    assertEquals("455", row("__ORACO__KPIRelationship_c", "912").optString("__ORACO__ActualValue_c"));
  }

  @Test
  public void contractIsPrintedFromThePickedTemplateAndSignedOnIt() throws Exception {
    run("set #{pageFlowScope.contractId} = 4501");
    run("invoke " + DC + "fetchContractEdit()}");
    assertEquals("Shelf contract print", run("get #{pageFlowScope.ContractPrintTemplateRecordName}"));
    run("set #{pageFlowScope.printTemplatePickedId} = 4702");
    run("set #{pageFlowScope.ContractPrintTemplateRecordName} = Shelf contract print, short");
    run("invoke " + DC + "commitContractDetail()}");
    // the template's signature field is offered to sign
    run("invoke " + DC + "signContract()}");
    assertEquals("Y", run("get #{pageFlowScope.contractSignReq}"));
    assertEquals("Store manager", run("get #{pageFlowScope.lovlist.get(1).value}"));
    run("set #{pageFlowScope.contractsignedby} = Store manager");
    run("set #{pageFlowScope.signedpersonname} = Dana Fox");
    run("set #{applicationScope.Signature} = data:image/png;base64," +
        "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAECAIAAAA8r+mnAAAADElEQVR4nGNgoD0AAABkAAGGZDw1AAAAAElFTkSuQmCC");
    run("invoke " + DC + "saveContractSignature()}");
    // the print is the signed document kept as the contract's print document
    run("invoke " + DC + "printContract()}");
    File pdf = new File(CgApp.root(), "data/prints/contract.pdf");
    PdfReader reader = new PdfReader(pdf.getPath());
    String text = PdfTextExtractor.getTextFromPage(reader, 1);
    reader.close();
    pdf.delete();
    assertTrue(text, text.contains("Acme 2027 shelf contract") && text.contains("2027-12-31") && text.contains("12000") &&
               text.contains("Jordan Field") && text.contains("Dana Fox"));
    CgApp.sync();
    assertEquals("4702", row("__ORACO__CGContract_c", "4501").optString("__ORACO__PrintTemplate_Id_c"));
    JSONObject document = CgApp.server().getResource("__ORACO__PrintDocument_c").getRows().get(0);
    assertEquals("4501", document.optString("__ORACO__CGContract_Id_c"));
    assertEquals("ORA_ACO_PRNT_SIGNED", document.optString("__ORACO__SignatureCaptureStatus_c"));
    // its attachment is the signed PDF
    assertTrue(Resource.childRows(document, "Attachment", false).get(0).optString("FileContents").startsWith("JVBERi0"));
  }

  @Test
  public void complianceOfABenefitIsEditedAndSynced() throws Exception {
    run("set #{pageFlowScope.contractId} = 4501");
    run("invoke " + DC + "fetchComplianceHistoryMaster()}");
    assertEquals("1", run("get " + DC + "__ORACO__ComplianceHistory_cMaster.size()}"));
    run("set #{pageFlowScope.complianceHistoryId} = 941");
    run("invoke " + DC + "fetchComplianceHistoryDetail()}");
    // no earlier distribution of the benefit has a compliance entry
    assertEquals("true", run("get #{pageFlowScope.isEditable}"));
    run("invoke " + DC + "fetchComplianceHistoryEdit()}");
    assertEquals("false", run("get #{pageFlowScope.compliantOldValue}"));
    run("set " + DC + "__ORACO__ComplianceHistory_cDetail.get(0).__ORACO__Compliant_c} = true");
    assertEquals("back", run("invoke " + DC + "commitComplianceDetail()}"));
    CgApp.sync();
    assertEquals("true", row("__ORACO__ComplianceHistory_c", "941").optString("__ORACO__Compliant_c"));
    // the benefit accrues the distribution's scheduled amount
    assertEquals("250", row("__ORACO__Benefit_c", "4601").optString("__ORACO__AvailableValue_c"));
  }

  @Test
  public void manualConditionComplianceOfAVisitIsCapturedAndSynced() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    run("set #{pageFlowScope.contractId} = 4501");
    run("invoke #{data.Appointments.fetchConditionComplianceHistoryForContract()}");
    String condition = "#{data.Appointments.__ORACO__ConditionComplHist_cMaster.get(0).";
    assertEquals("Endcap display", run("get " + condition + "conditionName}"));
    assertEquals("At least", run("get " + condition + "targetOperation}"));
    run("set " + condition + "__ORACO__AttainedValue_c} = 3");
    run("set " + condition + "__ORACO__Compliant_c} = true");
    run("invoke #{data.Appointments.saveManualComplianceCapture()}");
    assertEquals("Save Successful", run("get #{pageFlowScope.bannerMessage}"));
    CgApp.sync();
    JSONObject history = CgApp.server().getResource("__ORACO__ConditionComplHist_c").getRows().get(0);
    assertEquals("4801", history.optString("__ORACO__Condition_Id_c"));
    assertEquals("true", history.optString("__ORACO__Compliant_c"));
    JSONObject attainment = CgApp.server().getResource("__ORACO__AttainmentTarget_c").getRows().get(1);
    assertEquals("3", attainment.optString("__ORACO__Attainment_c"));
    assertEquals("1", attainment.optString("__ORACO__DistributionIndex_c"));
  }

  @Test
  public void benefitSettlementListsResolutionsAndANewOneIsSynced() throws Exception {
    run("set #{pageFlowScope.benefitId} = 4601");
    run("invoke " + DC + "fetchBenefitSettlement()}");
    assertEquals("Paid", run("get " + DC + "__ORACO__Resolution_cMaster.get(0).status}"));
    run("invoke " + DC + "fetchBenefitSettlementObject()}");
    run("set " + DC + "__ORACO__Resolution_cDetail.get(0).__ORACO__Amount_c} = 75");
    run("invoke " + DC + "commitBenefitSettlementDetail()}");
    assertEquals("Y", run("get #{pageFlowScope.showBanner}"));
    CgApp.sync();
    JSONObject created = CgApp.server().getResource("__ORACO__Resolution_c").getRows().get(1);
    assertEquals("75", created.optString("__ORACO__Amount_c"));
    assertEquals("4601", created.optString("__ORACO__Benefit_Id_c"));
    assertEquals("ORA_ACO_RESTYP_FUNDPAY", created.optString("__ORACO__ResolutionType_c"));
  }

  @Test
  public void assignedAssetsOfAMerchandisingLocation() throws Exception {
    run("set #{pageFlowScope.MerchLocationId} = 1501");
    run("set #{pageFlowScope.itemKey} = ");
    run("invoke " + DC + "fetchAssignedAssetsObject()}");
    assertEquals("Cooler CX-200", run("get " + DC + "__ORACO__AssignedAssets_cMaster.get(0).RecordName}"));
    assertEquals("CX200-0042", run("get " + DC + "__ORACO__AssignedAssets_cDetail.get(0).__ORACO__SerialNumber_c}"));
  }

  @Test
  public void bankDepositOfTheRouteSettlementIsSynced() throws Exception {
    run("flow RouteBean");
    run("page __ORACO__Route_cMasterPageDef");
    run("invoke #{pageFlowScope.RouteBean.settleRoute()}");
    run("set #{pageFlowScope.RoutePresettlementId} = #{data.Appointments.__ORACO__RoutePresettlement_cMaster.get(0).Id}");
    String deposit = "#{data.Appointments.__ORACO__BankDeposit_cDetail.get(0).";
    run("invoke #{data.Appointments.populateDocumentVariablesForCreate()}");
    run("set " + deposit + "__ORACO__Total_c} = 182.456");
    run("set #{pageFlowScope.IsCreate} = CREATE");
    run("invoke #{data.Appointments.commitDocuments()}");
    assertEquals("ORA_ACO_DOCTYPE_BANKDEPOSIT", run("get #{data.Appointments.__ORACO__Document_cDetail.get(0).__ORACO__DocumentType_c}"));
    CgApp.sync();
    JSONObject row = CgApp.server().getResource("__ORACO__BankDeposit_c").getRows().get(0);
    assertEquals("182.46", row.optString("__ORACO__Total_c"));
    // the deposit names the settlement by the id the server gave it
    assertEquals(CgApp.server().getResource("__ORACO__RoutePresettlement_c").getRows().get(0).optString("Id"),
                 row.optString("__ORACO__RouteSettlement_Id_c"));
  }

  @Test
  public void activityTypePickedForAVisitGivesItsTasksWhichAreSynced() throws Exception {
    run("invoke " + DC + "fetchActivityTypeListOfValues()}");
    assertEquals("991", run("get " + DC + "__ORACO__ActivityType_cSelectOneListOfValues.get(0).Id}"));
    run("set #{pageFlowScope.mCurrentActivityId} = 3002");
    run("invoke " + DC + "fetchObjects('ActivityDetail', ['queryByActivityId'])}");
    run("set #{pageFlowScope.pickedId} = 991");
    run("invoke " + DC + "populateStoreVisitCollectionToAppointment()}");
    String tasks = DC + "ActivityDetail.get(0).__ORACO__StoreVisitTasksCollection_c";
    assertEquals("2", run("get " + tasks + ".size()}"));
    assertEquals("Count the shelf", run("get " + tasks + ".get(1).__ORACO__Name_c}"));
    assertEquals("true", run("get " + tasks + ".get(1).__ORACO__Mandatory_c}"));
    run("invoke " + DC + "commitType('ActivityDetail')}");
    CgApp.sync();
    java.util.List<JSONObject> synced = Resource.childRows(row("activities", "3002"), "__ORACO__StoreVisitTasksCollection_c", false);
    assertEquals(2, synced.size());
    assertEquals("TASK-981", synced.get(1).optString("__ORACO__Task_c"));
  }

  private static JSONObject row(String resource, String id) throws Exception {
    Resource rows = CgApp.server().getResource(resource);
    return rows.find(rows.getRows(), id);
  }
}
