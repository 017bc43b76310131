package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.serverRow;
import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.runAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The trade contracts of an account, with their status meaning. */
public class TradeContractsTest {
  @Test
  public void theAccountsContractsAreListedWithTheirStatus() throws Exception {
    run("set #{pageFlowScope.organizationId} = 1001");
    run("invoke #{data.CGBaseDC.fetchCGContracts()}");
    String contracts = "#{data.CGBaseDC.__ORACO__CGContract_cMaster";
    assertEquals("1", run("get " + contracts + ".size()}"));
    assertEquals("Acme 2027 shelf contract", run("get " + contracts + ".get(0).RecordName}"));
    assertEquals("Active", run("get " + contracts + ".get(0).status}"));
  }

  /** A contract's edit: the settlement frequency picked sets the settlement dates from the contract's dates and interval. */
  @Test
  public void contractEditFillsItsSettlementScheduleAndIsSynced() throws Exception {
    runAll("set #{pageFlowScope.contractId} = 4501", "set #{pageFlowScope.isCreate} = N", "flow CGContractbean",
           "page __ORACO__CGContract_cEditPageDef", "set #{bindings.CurrencyCode.inputValue} = EUR",
           "set #{bindings.__ORACO__SettlementScheduleInterval_c.inputValue} = 2",
           "set #{bindings.__ORACO__SettlementFrequency_c.inputValue} = ORA_ACO_CONTR_SETTLE_FRQ_Q",
           "change #{pageFlowScope.CGContractbean.settlementFrequencyValueChange} = ORA_ACO_CONTR_SETTLE_FRQ_Q");
    // two quarters after the start of 2027
    String start = run("get #{bindings.__ORACO__SettlementStartDate_c.inputValue}");
    assertTrue(start, start.startsWith("2027-07-01"));
    assertEquals("back", run("invoke #{pageFlowScope.CGContractbean.commitContractEdit}"));
    assertEquals(start + " EUR", runAll("page __ORACO__CGContract_cEditPageDef",
                                        "get #{bindings.__ORACO__SettlementStartDate_c.inputValue} #{bindings.CurrencyCode.inputValue}"));
    CgApp.sync();
    JSONObject row = serverRow("__ORACO__CGContract_c", "Id", "4501");
    assertEquals(start + " EUR 2", row.optString("__ORACO__SettlementStartDate_c") + " " + row.optString("CurrencyCode") + " " +
                 row.optString("__ORACO__SettlementScheduleInterval_c"));
  }

  /** A new contract of the account filled from a picked template takes the template's tasks and benefits along. */
  @Test
  public void contractMadeFromATemplateTakesItsTasksAndIsSynced() throws Exception {
    runAll("set #{pageFlowScope.organizationId} = 1001", "set #{pageFlowScope.isCreate} = Y", "flow CGContractbean",
           "page __ORACO__CGContract_cCreatePageDef", "set #{pageFlowScope.pickedId} = 1701",
           "invoke #{bindings.populateContractCreateValues.execute}");
    assertEquals("Shelf share", run("get #{bindings.CG__ORACO__Initiative_c.inputValue}"));
    runAll("set #{bindings.RecordName.inputValue} = Acme listing 2027", "set #{bindings.CurrencyCode.inputValue} = USD",
           "set #{bindings.__ORACO__StartDate_c.inputValue} = 2027-02-01T00:00:00+00:00",
           "set #{bindings.__ORACO__EndDate_c.inputValue} = 2027-11-30T00:00:00+00:00");
    assertEquals("back", run("invoke #{pageFlowScope.CGContractbean.commitContractEdit}"));
    // the template's benefit is the new contract's
    assertEquals("Shelf listing allowance", runAll("set #{pageFlowScope.isCreate} = N",
                                                   "set #{pageFlowScope.contractId} = #{data.CGBaseDC.__ORACO__CGContract_cDetail.get(0).Id}",
                                                   "invoke #{data.CGBaseDC.fetchContractBenefits()}",
                                                   "get #{data.CGBaseDC.__ORACO__Benefit_cMaster.get(0).RecordName}"));
    CgApp.sync();
    JSONObject contract = serverRow("__ORACO__CGContract_c", "RecordName", "Acme listing 2027");
    JSONObject benefit = serverRow("__ORACO__Benefit_c", "__ORACO__Contract_Id_c", contract.getString("Id"));
    assertEquals("Shelf listing allowance 400 Listed on the shelf", benefit.optString("RecordName") + " " + benefit.optString("__ORACO__Amount_c") +
                 " " + serverRow("__ORACO__Condition_c", "__ORACO__Benefit_Id_c", benefit.getString("Id")).optString("RecordName"));
    assertEquals("Shelf share USD", contract.optString("__ORACO__Initiative_c") + " " + contract.optString("CurrencyCode"));
    assertEquals("Agree the listing's shelf plan",
                 serverRow("activities", "__ORACO__Contract_Id_c", contract.getString("Id")).optString("Subject"));
  }

  /** The settlement interval changed on a quarterly contract sets its settlement start as dated text. */
  @Test
  public void contractIntervalChangeSetsTheSettlementStart() throws Exception {
    runAll("set #{pageFlowScope.contractId} = 4501", "set #{pageFlowScope.isCreate} = N", "flow CGContractbean",
           "page __ORACO__CGContract_cEditPageDef",
           "set #{bindings.__ORACO__SettlementFrequency_c.inputValue} = ORA_ACO_CONTR_SETTLE_FRQ_Q",
           "change #{pageFlowScope.CGContractbean.settlementIntervalValueChange} = 2");
    String start = run("get #{bindings.__ORACO__SettlementStartDate_c.inputValue}");
    assertTrue(start, start.startsWith("2027-07-01"));
  }
}
