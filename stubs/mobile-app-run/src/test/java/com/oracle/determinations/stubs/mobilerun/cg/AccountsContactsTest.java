package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import oracle.adfmf.host.Host;

import org.junit.Test;

/** Accounts with their addresses, and a contact opened for editing. */
public class AccountsContactsTest {
  @Test
  public void accountsShowAddressesAndContactsOpenForEditing() throws Exception {
    run("invoke #{data.CGBaseDC.fetchOrganizationMaster()}");
    assertEquals("100 Congress Ave, Austin",
                 run("get #{data.CGBaseDC.OrganizationMaster.get(0).AccountAddress}"));

    run("set #{pageFlowScope.itemKey} = 1101");
    run("invoke #{data.CGBaseDC.loadContactsEditObject()}");
    assertEquals("Pat", run("get #{data.CGBaseDC.PersonDetail.get(0).FirstName}"));
    assertEquals("2", run("get #{data.CGBaseDC.CountriesLOV.size()}"));
    run("invoke #{data.CGBaseDC.fetchContactsEdit()}");
    assertEquals("3", run("get #{pageFlowScope.ContactTitleLookupCodes.size()}"));
  }

  /** An account's detail opens its primary address in the maps app and its web address in the browser. */
  @Test
  public void theAccountsAddressAndWebAddressAreOpened() throws Exception {
    run("set #{pageFlowScope.partyId} = 1001");
    run("page OrganizationDetailPageDef");
    Host.clearRecord();
    run("action #{applicationScope.AppUtilBean.launchMapForAcct}");
    run("action #{pageFlowScope.OrganizationDetailBean.launchURLforOrgDetail}");
    assertTrue(Host.getRecord().toString(), CgApp.recorded("launchDefaultApp, [GMAPS, 100 Congress Ave, Austin, TX 78701]"));
    assertTrue(Host.getRecord().toString(), CgApp.recorded("launchDefaultApp, [URL, http://www.acmefoods.example]"));
  }
}
