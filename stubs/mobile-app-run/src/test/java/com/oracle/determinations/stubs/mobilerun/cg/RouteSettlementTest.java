package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;

import org.json.JSONObject;

import org.junit.Test;

/**
 * The route settled from the route page opens a settlement summary for the signed-in sales
 * rep; an expense saved against it is sent on sync, and the settlement print shows it.
 */
public class RouteSettlementTest {
  @Test
  public void aSettledRouteHasItsSummaryExpensesAndPrint() throws Exception {
    run("flow RouteBean");
    run("page __ORACO__Route_cMasterPageDef");
    run("invoke #{pageFlowScope.RouteBean.settleRoute()}");
    String summary = "#{data.Appointments.__ORACO__RoutePresettlement_cMaster.get(0)";
    assertEquals("ORA_ACO_SETTLEMENT_OPEN", run("get " + summary + ".__ORACO__Status_c}"));
    assertEquals("801", run("get " + summary + ".__ORACO__Resource_Id_c}"));
    assertEquals("Jordan Field", run("get " + summary + ".__ORACO__Resource_c}"));
    assertEquals("0", run("get " + summary + ".__ORACO__Balance_c}"));

    run("invoke #{data.Appointments.fetchExpenseCreateEdit()}");
    run("invoke #{data.Appointments.addNewObject('__ORACO__Expense_cDetail')}");
    run("set #{data.Appointments.__ORACO__Expense_cDetail.get(0).__ORACO__Amount_c} = 12.504");
    run("set #{pageFlowScope.ExpenseTypeValue} = ORA_ACO_FUEL");
    assertEquals("backSummary", run("invoke #{data.Appointments.commitExpense()}"));
    run("invoke #{data.PrintManager.printSettlementReport(null)}");
    File[] pdfs = new File(CgApp.root(), "data/prints").listFiles((dir, name) -> name.endsWith(".pdf"));
    assertEquals(1, pdfs.length);
    PdfReader reader = new PdfReader(pdfs[0].getPath());
    String text = PdfTextExtractor.getTextFromPage(reader, 1);
    reader.close();
    assertTrue(text, text.contains("12.5"));

    CgApp.sync();
    JSONObject expense = CgApp.server().getResource("__ORACO__Expense_c").getRows().get(0);
    assertEquals("12.5", expense.optString("__ORACO__Amount_c"));
    assertEquals("ORA_ACO_FUEL", expense.optString("__ORACO__Type_c"));
  }

  /** The settlement's documents filtered by type, and its print preview warning of an overage entered with a shortage. */
  @Test
  public void theSettlementsDocumentsAreFilteredAndItsPreviewChecked() throws Exception {
    CgApp.runAll("flow RouteBean", "page __ORACO__Route_cMasterPageDef", "invoke #{pageFlowScope.RouteBean.settleRoute()}",
                 "set #{pageFlowScope.RoutePresettlementId} = #{data.Appointments.__ORACO__RoutePresettlement_cMaster.get(0).Id}",
                 "invoke #{data.Appointments.populateDocumentVariablesForCreate()}",
                 "set #{data.Appointments.__ORACO__BankDeposit_cDetail.get(0).__ORACO__Total_c} = 20",
                 "set #{pageFlowScope.IsCreate} = CREATE", "invoke #{data.Appointments.commitDocuments()}",
                 "flow __ORACO__Document_cBean", "page __ORACO__Document_cEditPageDef");
    String documents = "get #{bindings.DocumentsIterator.iterator.totalRowCount}";
    assertEquals("1", run(documents));
    run("change #{pageFlowScope.__ORACO__Document_cBean.docTypeChange} = Checks");
    assertEquals("0", run(documents));
    run("change #{pageFlowScope.__ORACO__Document_cBean.docTypeChange} = Bank_Deposit_Receipts");
    assertEquals("1", run(documents));

    CgApp.runAll("flow RoutePresettlementPrintPreviewBean", "page __ORACO__RoutePresettlement_cPrintPreviewPageDef",
                 "set #{bindings.__ORACO__Overage_c.inputValue} = 5",
                 "change #{pageFlowScope.RoutePresettlementPrintPreviewBean.shortageAmountValChange} = 3");
    assertEquals("YES", run("get #{pageFlowScope.DisableSaveMyProgress}"));
    assertTrue(CgApp.recorded("showAlertPopup"));
  }
}
