package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import oracle.apps.mobile.persistence.offline.cache.ObjectDescrip;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The account's surveys offered on a visit: those running today whose policy model the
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

  /**
   * Surveys answered one after the other on visits, with the network on and off, are stored with
   * their answers, the first one's kept when the second is saved, and sync takes each one's answers
   * to the server once.
   */
  @Test
  public void answeredSurveysAreStoredWithTheirAnswers() throws Exception {
    CgHub.syncToTheApp(CgHub.MODEL);
    String first = answer("1001", "true");
    run("network off");
    String second;
    try {
      second = answer("1002", "false");
    } finally {
      run("network on");
    }
    assertEquals("true Excellent 40 ", storedAnswers(first));
    assertEquals("false Excellent 40 ", storedAnswers(second));
    CgApp.sync();
    assertEquals("true Excellent 40 ", serverAnswers("1001"));
    assertEquals("false Excellent 40 ", serverAnswers("1002"));
  }

  /** Answers the store visit survey of the account on a visit and saves it; returns the stored row's key. */
  private static String answer(String accountId, String stocked) throws Exception {
    run("set #{applicationScope.surveyTemplate} = Store visit survey");
    run("set #{applicationScope.surveyTemplateId} = 501");
    run("set #{applicationScope.targetRecordId} = " + accountId);
    run("set #{applicationScope.activityId} = A" + accountId);
    run("invoke #{applicationScope.library.launchGenericSurveyInterview()}");
    run("invoke #{viewScope.interviewPage.init()}");
    String goalState = run("get #{applicationScope.activeInterviewSession.sessionContext.currentGoalState}");
    run("invoke #{viewScope.interviewPage.submit('" + goalState + "', '{\"operation\":\"submitScreen\",\"data\":[{\"entityId\":\"global\","
        + "\"instances\":[{\"entityId\":\"global\",\"instanceName\":\"global\",\"collected\":[],\"relationships\":[],\"uploads\":[],"
        + "\"attributes\":[{\"attributeId\":\"shelves_stocked\",\"value\":" + stocked + "}]}]}]}')}");
    run("set #{applicationScope.inventoryAccountId} = " + accountId);
    run("invoke #{data.Appointments.commitSurveyResponse('GenericSurveyMaster')}");
    return run("get #{data.Appointments.SurveyResultsMaster[0].Id}");
  }

  /** The answers of the survey result stored under the key in the app's local store. */
  private static String storedAnswers(String key) {
    ObjectDescrip row = new ObjectDescrip();
    row.objectType = "surveyResults";
    row.primaryKey = key;
    return answers(new OfflineCache().getObject(row, 0).getPayload().getJSONArray("SurveyAnswer").toList());
  }

  /** The answers of the server's survey result of the account. */
  private static String serverAnswers(String accountId) throws Exception {
    return answers(CgApp.serverRow("surveyResults", "AssessedObjectId", accountId).getJSONArray("SurveyAnswer").toList());
  }

  private static String answers(List<?> rows) {
    StringBuilder answers = new StringBuilder();
    for (Object row : rows) {
      for (String name : new String[] { "AnswerValue", "RatingValue", "StartScore" }) {
        answers.append(((Map<?, ?>) row).get(name)).append(' ');
      }
    }
    return answers.toString();
  }
}
