package com.oracle.determinations.stubs.mobilerun;

import static org.junit.Assert.assertEquals;

import com.oracle.determinations.stubs.hubserver.MobileAssessments;
import com.oracle.determinations.stubs.mobilerun.cg.CgHub;

import oracle.adfmf.framework.model.MafElContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The mobile assessments the hub server replacement starts with (its shipped data file) reach the
 * app that syncs the policy model they belong to, as the README's hub-sync script runs it.
 */
public class ShippedAssessmentsAppTest {

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static CgHub hub;

  @BeforeClass
  public static void startHub() throws Exception {
    hub = new CgHub("<attribute name=\"store_name\" type=\"text\" text=\"the store's name\"/>");
  }

  @AfterClass
  public static void stopHub() throws Exception {
    hub.stop();
  }

  @Test
  public void passwordSyncDownloadsTheSeededAssessmentsOfTheSyncedModel() throws Exception {
    MafElContext.clearScopes();
    MobileAppRun app = MobileAppRun.start(false, 0, folder.newFolder(), null, null);
    try {
      app.execute("set #{applicationScope.integrationBean.eulaAccepted} = true");
      app.execute("set #{applicationScope.settingsPage.newHubUrl} = " + hub.getUrl());
      app.execute("action #{applicationScope.settingsPage.handleSettingsEdit}");
      app.execute("set #{applicationScope.integrationBean.username} = mobile");
      app.execute("set #{applicationScope.integrationBean.hubPassword} = " + CgHub.PASSWORD);
      app.execute("invoke #{applicationScope.downloadProgressPage.doSync()}");

      // the sync reports the downloaded ones to the hub last
      long end = System.currentTimeMillis() + 30000;
      while (!MobileAssessments.IN_PROGRESS.equals(hub.getServer().getMobileAssessments().get("SV-1002").getStatus())
          && System.currentTimeMillis() < end) {
        Thread.sleep(100);
      }
      assertEquals(MobileAssessments.IN_PROGRESS, hub.getServer().getMobileAssessments().get("SV-1002").getStatus());
      // MM-1 belongs to a policy model the hub does not have
      assertEquals("= [SV-1001, SV-1002]",
          app.execute("invoke #{applicationScope.integrationBean.persistenceService.getAssessmentIds()}"));
      assertEquals("= Store visit: Corner Shop",
          app.execute("invoke #{applicationScope.integrationBean.persistenceService.getAssessmentById('SV-1001').getDescription()}"));
    } finally {
      app.stop();
    }
  }
}
