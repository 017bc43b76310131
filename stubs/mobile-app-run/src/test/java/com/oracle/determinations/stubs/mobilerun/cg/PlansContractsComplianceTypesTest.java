/*
 * Each test drives the app with CgApp.run and runAll expression commands ("set", "get", "invoke",
 * "page", "flow", "change") against seeded rows. The areas covered are business plans, contracts,
 * compliance, benefits, conditions, settlements, merchandising assets, bank deposits and visit
 * tasks. Each test checks values read back and, after CgApp.sync, the rows the server resource
 * holds. Scope values set by one command, such as pageFlowScope ids, are what later commands in
 * the same test read, so their order matters. DC prefixes CGBaseDC expressions, and row looks up a
 * server row by resource and id through Resource.find.
 */
package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.runAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import com.oracle.determinations.stubs.crmrest.Resource;

import java.io.File;

import org.json.JSONObject;

import org.junit.Test;

/**
 * Plans, contracts and compliance: each job on the seeded rows through the launcher,
 * then the replacement's rows after sync.
 */
public class PlansContractsComplianceTypesTest {
  private static final String DC = "#{data.CGBaseDC.";

  @Test
  public void businessPlanShowsItsKpisAndAnAccountKpiEditIsSynced() throws Exception {
    run("set #{pageFlowScope.__ORACO__BusinessPlan_Id_c} = 701");
    assertEquals("2027 Acme plan", runAll("invoke " + DC + "fetchBusinessPlanDetail()}",
                                          "get " + DC + "__ORACO__BusinessPlan_cDetail.get(0).RecordName}"));
    assertEquals("Active", run("get #{pageFlowScope.__ORACO__Status_cMeaning}"));
    // an objective's business plan, with the consumer-goods plan it is
    assertEquals("2027 Acme plan", runAll("set #{pageFlowScope.businessPlanId} = 701", "invoke " + DC + "fetchBusinessPlanObjectiveDetail()}",
                                          "get " + DC + "businessPlansDetail.get(0).BusinessPlanName}"));
    assertEquals("Active", run("get #{pageFlowScope.StatusMeaning}"));
    assertEquals("Cases sold", runAll("invoke " + DC + "fetchBusinessPlanKPI()}",
                                      "get " + DC + "__ORACO__KPIRelationship_cMaster.get(1).RecordName}"));
    assertEquals("96", runAll("set #{applicationScope.inventoryAccountId} = 1001", "invoke " + DC + "fetchForecastAttainment()}",
                              "get " + DC + "__ORACO__ForecastAttainment_cMaster.get(0).__ORACO__Attainment_c}"));
    runAll("set #{pageFlowScope.itemKey} = 912", "invoke " + DC + "fetchAccountKpiEdit()}",
           "set " + DC + "__ORACO__KPIRelationship_cDetail.get(0).__ORACO__ActualValue_c} = 455");
    assertEquals("Back", run("invoke " + DC + "commitAccountKpiDetail()}"));
    CgApp.sync();
    assertEquals("455", row("__ORACO__KPIRelationship_c", "912").optString("__ORACO__ActualValue_c"));
  }

  @Test
  public void contractIsPrintedFromThePickedTemplateAndSignedOnIt() throws Exception {
    runAll("set #{pageFlowScope.contractId} = 4501", "invoke " + DC + "fetchContractEdit()}",
           "invoke " + DC + "fetchCGContractPrintTemplates()}");
    assertEquals("2", run("get " + DC + "__ORACO__CGContractPrintTpt_cSelectOneLov.size()}"));
    assertEquals("Shelf contract print, short", runAll("set #{pageFlowScope.printTemplatePickedId} = 4702",
                                                       "invoke " + DC + "fetchPrintTemplateDetails()}",
                                                       "get #{pageFlowScope.ContractPrintTemplateRecordName}"));
    run("invoke " + DC + "commitContractDetail()}");
    // the template's signature field is offered to sign
    assertEquals("Y", runAll("invoke " + DC + "signContract()}", "get #{pageFlowScope.contractSignReq}"));
    assertEquals("Store manager", run("get #{pageFlowScope.lovlist.get(1).value}"));
    runAll("set #{pageFlowScope.contractsignedby} = Store manager", "set #{pageFlowScope.signedpersonname} = Dana Fox",
           "set #{applicationScope.Signature} = data:image/png;base64," +
           "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAECAIAAAA8r+mnAAAADElEQVR4nGNgoD0AAABkAAGGZDw1AAAAAElFTkSuQmCC",
           "invoke " + DC + "saveContractSignature()}", "invoke " + DC + "printContract()}");
    // the print is the signed document, made from the template with the contract's fields
    File pdf = new File(CgApp.root(), "data/prints/contract.pdf");
    PdfReader reader = new PdfReader(pdf.getPath());
    String text = PdfTextExtractor.getTextFromPage(reader, 1);
    reader.close();
    pdf.delete();
    assertTrue(text, text.contains("Acme 2027 shelf contract") && text.contains("12000") && text.contains("Dana Fox"));
    CgApp.sync();
    assertEquals("4702", row("__ORACO__CGContract_c", "4501").optString("__ORACO__PrintTemplate_Id_c"));
    JSONObject document = CgApp.server().getResource("__ORACO__PrintDocument_c").getRows().get(0);
    assertEquals("4501 ORA_ACO_PRNT_SIGNED", document.optString("__ORACO__CGContract_Id_c") + " " +
                 document.optString("__ORACO__SignatureCaptureStatus_c"));
    assertTrue(Resource.childRows(document, "Attachment", false).get(0).optString("FileContents").startsWith("JVBERi0"));
  }

  @Test
  public void complianceOfABenefitIsEditedAndSynced() throws Exception {
    assertEquals("1", runAll("set #{pageFlowScope.contractId} = 4501", "invoke " + DC + "fetchComplianceHistoryMaster()}",
                             "get " + DC + "__ORACO__ComplianceHistory_cMaster.size()}"));
    // no earlier distribution of the benefit has a compliance entry
    assertEquals("true", runAll("set #{pageFlowScope.complianceHistoryId} = 941", "invoke " + DC + "fetchComplianceHistoryDetail()}",
                                "get #{pageFlowScope.isEditable}"));
    runAll("invoke " + DC + "fetchComplianceHistoryEdit()}",
           "set " + DC + "__ORACO__ComplianceHistory_cDetail.get(0).__ORACO__Compliant_c} = true");
    assertEquals("back", run("invoke " + DC + "commitComplianceDetail()}"));
    CgApp.sync();
    assertEquals("true", row("__ORACO__ComplianceHistory_c", "941").optString("__ORACO__Compliant_c"));
    // the benefit accrues the distribution's scheduled amount
    assertEquals("250", row("__ORACO__Benefit_c", "4601").optString("__ORACO__AvailableValue_c"));
  }

  @Test
  public void manualConditionComplianceOfAVisitIsCapturedAndSynced() throws Exception {
    String condition = "#{data.Appointments.__ORACO__ConditionComplHist_cMaster.get(0).";
    assertEquals("Endcap display", runAll("set #{applicationScope.inventoryAccountId} = 1001", "set #{pageFlowScope.contractId} = 4501",
                                          "invoke #{data.Appointments.fetchConditionComplianceHistoryForContract()}",
                                          "get " + condition + "conditionName}"));
    assertEquals(">=", run("get " + condition + "targetOperation}"));
    // a photo taken for the condition's compliance shows on its row
    File photo = File.createTempFile("shelf", ".png");
    runAll("flow ManualConditionComplianceBean", "page __ORACO__ConditionComplHist_cMasterPageDef", "set #{pageFlowScope.conditionId} = 4801",
           "invoke #{applicationScope.AttachmentBean.getFileChooserCallback('" + photo.getPath() + "')}",
           "page __ORACO__ConditionComplHist_cAttachmentCreatePageDef",
           "set #{pageFlowScope.attachRowCount} = #{bindings.AttachmentIterator.iterator.totalRowCount}",
           "invoke #{applicationScope.AttachmentBean.initializeFileAttributes}", "invoke #{bindings.commitConditionCompHistory.execute}");
    photo.delete();
    assertTrue(run("get " + condition + "attachmentImage}").endsWith("_decode.png"));
    assertEquals(run("get " + condition + "imageName}"), run("get " + condition + "Attachment.get(0).FileName}"));
    // the value typed in the condition's row of the compliance page
    runAll("flow ManualConditionComplianceBean", "page __ORACO__ConditionComplHist_cMasterPageDef", "set #{pageFlowScope.rowKey} = 4801",
           "get #{bindings.setCurrentRowWithKey.execute}", "change #{pageFlowScope.ManualConditionComplianceBean.manualConditionValChangeList} = 3",
           "set " + condition + "__ORACO__Compliant_c} = true", "invoke #{bindings.saveManualComplianceCapture.execute}");
    CgApp.sync();
    JSONObject history = CgApp.server().getResource("__ORACO__ConditionComplHist_c").getRows().get(0);
    assertEquals("4801 true", history.optString("__ORACO__Condition_Id_c") + " " + history.optString("__ORACO__Compliant_c"));
    assertEquals("3", CgApp.server().getResource("__ORACO__AttainmentTarget_c").getRows().get(1).optString("__ORACO__Attainment_c"));
  }

  @Test
  public void benefitCreatedWithItsTypeAndDiscountIsSynced() throws Exception {
    // a new benefit of the contract (the create page is opened with the contract's id)
    runAll("set #{pageFlowScope.benefitId} = 4501", "set #{pageFlowScope.isCreate} = Y", "flow Benefitbean", "page __ORACO__Benefit_cCreatePageDef",
           "set #{bindings.RecordName.inputValue} = Listing allowance", "set #{bindings.__ORACO__Amount_c.inputValue} = 300",
           "change #{pageFlowScope.Benefitbean.benefitTypeValueChange} = ORA_ACO_BENEFIT_TYPE_PD");
    // the amount of the former type is cleared
    assertEquals("null", run("get #{bindings.__ORACO__Amount_c.inputValue}"));
    runAll("set #{bindings.__ORACO__DiscountType_c.inputValue} = ORA_ACO_DISCOUNT_PERCENTAGE", "set #{bindings.__ORACO__DiscountAmount_c.inputValue} = 9",
           "set #{bindings.__ORACO__DiscountPercentage_c.inputValue} = 15",
           "set " + DC + "__ORACO__Benefit_cDetail.get(0).__ORACO__ComplianceFrequency_c} = ORA_ACO_BENEFIT_COMP_FRQ_Q");
    assertEquals("back", run("invoke #{bindings.commitBenefitDetail.execute}"));
    run("set #{pageFlowScope.isCreate} = N");
    // its distribution schedule (dated by day) leaves the compliance list of the contract's visit filled
    assertEquals("Endcap display", runAll("set #{applicationScope.inventoryAccountId} = 1001", "set #{pageFlowScope.contractId} = 4501",
                                          "invoke #{data.Appointments.fetchConditionComplianceHistoryForContract()}",
                                          "get #{data.Appointments.__ORACO__ConditionComplHist_cMaster.get(0).conditionName}"));
    CgApp.sync();
    JSONObject created = CgApp.serverRow("__ORACO__Benefit_c", "RecordName", "Listing allowance");
    assertEquals("Listing allowance 4501 ORA_ACO_BENEFIT_TYPE_PD 0.15 MOBILE", created.optString("RecordName") + " " +
                 created.optString("__ORACO__Contract_Id_c") + " " + created.optString("__ORACO__Type_c") + " " +
                 created.optString("__ORACO__DiscountPercentage_c") + " " + created.optString("__ORACO__Source_c"));
    assertEquals("", created.optString("__ORACO__DiscountAmount_c"));
  }

  @Test
  public void conditionWithStoreLevelComplianceIsSynced() throws Exception {
    runAll("set #{pageFlowScope.conditionId} = 4801", "set #{pageFlowScope.isCreate} = N", "page __ORACO__Condition_cEditPageDef",
           "set #{bindings.__ORACO__StoreLevelCompliance_c.inputValue} = true",
           "set #{bindings.__ORACO__CompliantStorePercentage_c.inputValue} = 80");
    assertEquals("back", run("invoke #{bindings.commitConditionDetail.execute}"));
    CgApp.sync();
    JSONObject condition = row("__ORACO__Condition_c", "4801");
    assertEquals("true 0.80", condition.optString("__ORACO__StoreLevelCompliance_c") + " " +
                 condition.optString("__ORACO__CompliantStorePercentage_c"));
  }

  /** A product picked in a benefit's product picker is added to the benefit and synced. */
  @Test
  public void productPickedForABenefitIsAddedAndSynced() throws Exception {
    runAll("set #{pageFlowScope.benefitId} = 4601", "invoke #{applicationScope.ListOfMultipleValues.clear()}",
           "page __ORACO__ProductBenefit_cProductsPickerPageDef", "set #{pageFlowScope.rowKey} = 2002",
           "get #{bindings.setCurrentRowWithKey.execute}", "set #{viewScope.selectedId} = 2002",
           "invoke #{bindings.selectProductsForPicker.execute}", "invoke #{bindings.addProductToBenefits.execute}");
    CgApp.sync();
    assertEquals("4601", CgApp.serverRow("__ORACO__ProductBenefit_c", "Product_Id___ORACO__Tgt_ProductTo__ORACO__ProductBenefit_c",
                                                      "2002").optString("Benefit_Id___ORACO__Src___ORACO__Benefit_cTo__ORACO__ProductBenefit_c"));
  }

  @Test
  public void conditionCreatedFromAPickedTemplateIsSynced() throws Exception {
    assertEquals("Endcap template", runAll("invoke #{data.Appointments.fetchConditionTemplate()}",
                                           "get #{data.Appointments.__ORACO__ConditionTemplate_cSelectOneLov.get(0).RecordName}"));
    assertEquals("Endcap template", runAll("set #{pageFlowScope.conditionId} = 4601", "invoke " + DC + "fetchConditionCreate()}",
                                           "set #{pageFlowScope.pickedId} = 4851", "invoke " + DC + "populateConditionCreateValues()}",
                                           "get #{pageFlowScope.ConditionTemplateRecordName}"));
    runAll("set " + DC + "__ORACO__Condition_cDetail.get(0).RecordName} = Endcap of June", "invoke " + DC + "commitConditionTemplate()}");
    CgApp.sync();
    JSONObject created = CgApp.serverRow("__ORACO__Condition_c", "RecordName", "Endcap of June");
    assertEquals("4601 ORA_ACO_CONDITION_TGT_OP_GE 3", created.optString("__ORACO__Benefit_Id_c") + " " +
                 created.optString("__ORACO__TargetOperation_c") + " " + created.optString("__ORACO__TargetValue_c"));
  }

  @Test
  public void benefitSettlementListsResolutionsAndANewOneIsSynced() throws Exception {
    assertEquals("Paid", runAll("set #{pageFlowScope.benefitId} = 4601", "invoke " + DC + "fetchBenefitSettlement()}",
                                "get " + DC + "__ORACO__Resolution_cMaster.get(0).status}"));
    runAll("invoke " + DC + "fetchBenefitSettlementObject()}", "set " + DC + "__ORACO__Resolution_cDetail.get(0).__ORACO__Amount_c} = 75",
           "invoke " + DC + "commitBenefitSettlementDetail()}");
    CgApp.sync();
    JSONObject created = CgApp.server().getResource("__ORACO__Resolution_c").getRows().get(1);
    assertEquals("75 4601 ORA_ACO_RESTYP_FUNDPAY", created.optString("__ORACO__Amount_c") + " " +
                 created.optString("__ORACO__Benefit_Id_c") + " " + created.optString("__ORACO__ResolutionType_c"));
    // the resolution detail's pickers: funds and product groups
    assertEquals("FUND-2", runAll("invoke #{data.Appointments.fetchFunds()}", "get #{data.Appointments.primaryFundSelectOneListOfValues.get(1).RecordName}"));
    assertEquals("Juices", runAll("invoke #{data.Appointments.fetchProductGroupLov()}",
                                  "get #{data.Appointments.productGroupSelectOneListOfValues.get(1).RecordName}"));
  }

  @Test
  public void assignedAssetsOfAMerchandisingLocation() throws Exception {
    runAll("set #{pageFlowScope.MerchLocationId} = 1501", "set #{pageFlowScope.itemKey} = ",
           "invoke " + DC + "fetchAssignedAssetsObject()}");
    assertEquals("Cooler CX-200", run("get " + DC + "__ORACO__AssignedAssets_cMaster.get(0).RecordName}"));
    assertEquals("CX200-0042", run("get " + DC + "__ORACO__AssignedAssets_cDetail.get(0).__ORACO__SerialNumber_c}"));
  }

  @Test
  public void bankDepositOfTheRouteSettlementIsSynced() throws Exception {
    runAll("flow RouteBean", "page __ORACO__Route_cMasterPageDef", "invoke #{pageFlowScope.RouteBean.settleRoute()}",
           "set #{pageFlowScope.RoutePresettlementId} = #{data.Appointments.__ORACO__RoutePresettlement_cMaster.get(0).Id}",
           "invoke #{data.Appointments.populateDocumentVariablesForCreate()}",
           "set #{data.Appointments.__ORACO__BankDeposit_cDetail.get(0).__ORACO__Total_c} = 182.456",
           "set #{pageFlowScope.IsCreate} = CREATE", "invoke #{data.Appointments.commitDocuments()}");
    assertEquals("ORA_ACO_DOCTYPE_BANKDEPOSIT", run("get #{data.Appointments.__ORACO__Document_cDetail.get(0).__ORACO__DocumentType_c}"));
    CgApp.sync();
    JSONObject row = CgApp.server().getResource("__ORACO__BankDeposit_c").getRows().get(0);
    assertEquals("182.46", row.optString("__ORACO__Total_c"));
    // the bank of the deposit is the route's
    assertEquals("Lakeside Savings 7700012345 000123456", row.optString("__ORACO__BankName_c") + " " +
                 row.optString("__ORACO__AccountNumber_c") + " " + row.optString("__ORACO__RoutingNumber_c"));
    // the deposit names the settlement by the id the server gave it
    assertEquals(CgApp.server().getResource("__ORACO__RoutePresettlement_c").getRows().get(0).optString("Id"),
                 row.optString("__ORACO__RouteSettlement_Id_c"));
  }

  @Test
  public void activityTypePickedForAVisitGivesItsTasksWhichAreSynced() throws Exception {
    assertEquals("991", runAll("invoke " + DC + "fetchActivityTypeListOfValues()}",
                               "get " + DC + "__ORACO__ActivityType_cSelectOneListOfValues.get(0).Id}"));
    String tasks = DC + "ActivityDetail.get(0).__ORACO__StoreVisitTasksCollection_c";
    assertEquals("2", runAll("set #{pageFlowScope.mCurrentActivityId} = 3002", "invoke " + DC + "fetchObjects('ActivityDetail', ['queryByActivityId'])}",
                             "set #{pageFlowScope.pickedId} = 991", "invoke " + DC + "populateStoreVisitCollectionToAppointment()}",
                             "get " + tasks + ".size()}"));
    assertEquals("Count the shelf true", run("get " + tasks + ".get(1).__ORACO__Name_c} " + tasks + ".get(1).__ORACO__Mandatory_c}"));
    run("invoke " + DC + "commitType('ActivityDetail')}");
    CgApp.sync();
    java.util.List<JSONObject> synced = Resource.childRows(row("activities", "3002"), "__ORACO__StoreVisitTasksCollection_c", false);
    assertEquals("2 TASK-981", synced.size() + " " + synced.get(1).optString("__ORACO__Task_c"));
    // the tasks picker of the visit offers every task but the target survey, and knows those the visit has
    runAll("set #{pageFlowScope.filterObjectID} = 3002", "invoke " + DC + "fetchActivityTasksLov()}");
    assertEquals("2 TASK-982", run("get " + DC + "__ORACO__ActivityTasks_cSelectLov.size()}") + " " +
                 run("get " + DC + "__ORACO__ActivityTasks_cSelectLov.get(1).RecordName}"));
    assertEquals("true", run("get #{applicationScope.existingItemsList.containsKey('981')}"));
  }

  private static JSONObject row(String resource, String id) throws Exception {
    Resource rows = CgApp.server().getResource(resource);
    return rows.find(rows.getRows(), id);
  }
}
