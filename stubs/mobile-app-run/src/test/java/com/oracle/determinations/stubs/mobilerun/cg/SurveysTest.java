package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Purpose 23: the account's surveys offered on a visit: those running today whose policy model the
 * app has from the hub (synced with the survey login of the settings).
 */
public class SurveysTest {
  private static CgHub hub;

  @BeforeClass
  public static void startHub() throws Exception {
    hub = new CgHub();
    CgApp.extraProfile = "__ORACO__MOBILE_OPA_HUB_URL:" + hub.getUrl() + ";";
  }

  @AfterClass
  public static void stopHub() throws Exception {
    hub.stop();
  }

  @Test
  public void theRunningSurveysWithASyncedPolicyModelAreOffered() throws Exception {
    CgHub.syncToTheApp(CgHub.MODEL);
    assertEquals("[" + CgHub.MODEL + "]", run("invoke #{applicationScope.integrationBean.persistenceService.getPolicyModelIds()}"));

    run("set #{pageFlowScope.partyId} = 1001");
    run("invoke #{data.CGBaseDC.fetchObjects('OrganizationDetail', ['byPartyId'])}");
    run("invoke #{surveyService.filterSurveys('OrganizationDetail', "
        + "data.CGBaseDC.OrganizationDetail.get(0).OrganizationDEO___ORACO__AccountSurveysCollection_c)}");
    // The 2025 launch survey has ended: only the store visit survey is offered.
    assertEquals("1", run("get #{applicationScope.policyModelsToDisplaySize}"));
    assertEquals("Store visit survey", run("get #{applicationScope.library.surveyTemplatesToDisplay.get(0).RecordName}"));
  }
}
