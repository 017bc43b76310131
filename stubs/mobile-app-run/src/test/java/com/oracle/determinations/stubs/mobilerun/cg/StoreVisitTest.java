package com.oracle.determinations.stubs.mobilerun.cg;

import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.run;
import static com.oracle.determinations.stubs.mobilerun.cg.CgApp.runAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oracle.determinations.stubs.crmrest.Resource;

import org.junit.Test;

/** Store visit check-in against the store's geofence, kept locally and synced. */
public class StoreVisitTest {
  @Test
  public void checkInIsAllowedInsideTheGeofenceAndWarnedOutsideIt() throws Exception {
    run("set #{applicationScope.inventoryAccountId} = 1001");
    System.setProperty("mobile.device.latitude", "30.2675");
    System.setProperty("mobile.device.longitude", "-97.7435");
    assertEquals("true", run("invoke #{data.CGBaseDC.validateGeofence()}"));

    // The device is in Boston, far from the Austin store: a warning names the radius and the store.
    System.setProperty("mobile.device.latitude", "42.3601");
    System.setProperty("mobile.device.longitude", "-71.0589");
    assertEquals("false", run("invoke #{data.CGBaseDC.validateGeofence()}"));
    String warning = run("get #{viewScope.alertContent}");
    assertTrue(warning, warning.contains("500") && warning.contains("Acme Foods"));
    assertEquals("1001", run("get #{pageFlowScope.partyId}"));
  }

  /** Check-in from the appointments page: its check-in binding starts the visit of the appointment tapped,
   *  stores the check-in time locally and sync sends it to the server. */
  @Test
  public void checkInStartsTheVisitOfTheAppointmentTappedAndReachesTheServerOnSync() throws Exception {
    run("page ActivityMasterPageDef");
    run("set #{pageFlowScope.rowKey} = 3002");
    run("get #{bindings.setCurrentRowWithKey.execute}");
    assertEquals("Bayside Grocers", run("get #{bindings.AccountName.inputValue}"));
    // the check-in button names the visit checked in, then runs the page's check-in
    run("set #{applicationScope.chekInActivityId} = #{bindings.ActivityId.inputValue}");
    run("action #{pageFlowScope.AppointmentsUi.appointmentCheckInAction}");
    // the check-in ran for that visit and saved it; the visit's tasks open next
    assertEquals("3002", run("get #{pageFlowScope.mCurrentActivityId}"));
    assertEquals("N", run("get #{pageFlowScope.beforeSaveFailureActivity}"));
    assertTrue(CgApp.recorded("resetFeature(__ORACO__StoreVisitTasksCollection_c"));
    run("invoke #{data.CGBaseDC.fetchObjects('ActivityDetail', ['queryByActivityId'])}");
    assertEquals("ORA_ACO_VISIT_STATUS_INPROGR", run("get #{data.CGBaseDC.ActivityDetail.get(0).__ORACO__VisitStatusFCL_c}"));
    String checkIn = run("get #{data.CGBaseDC.ActivityDetail.get(0).__ORACO__CheckInTime_c}");
    assertTrue(checkIn, checkIn.startsWith("20"));
    CgApp.sync();
    Resource activities = CgApp.server().getResource("activities");
    assertEquals(checkIn, activities.find(activities.getRows(), "3002").optString("__ORACO__CheckInTime_c"));
  }

  /** A task picked in a visit's tasks picker is added to the visit and synced. */
  @Test
  public void aTaskPickedForAVisitIsAddedAndSynced() throws Exception {
    runAll("invoke #{applicationScope.ListOfMultipleValues.clear()}", "set #{pageFlowScope.filterObjectID} = 3001",
           "page __ORACO__ActivityTasks_cSelectManyListOfValuesPageDef", "set #{pageFlowScope.rowKey} = 982",
           "get #{bindings.setCurrentRowWithKey.execute}", "invoke #{bindings.selectItemsForActivityTasksPicker.execute}",
           "invoke #{bindings.addTaskToActivity.execute}");
    CgApp.sync();
    Resource activities = CgApp.server().getResource("activities");
    java.util.List<org.json.JSONObject> tasks =
      Resource.childRows(activities.find(activities.getRows(), "3001"), "__ORACO__StoreVisitTasksCollection_c", false);
    assertEquals("TASK-982 Photograph the display", tasks.get(tasks.size() - 1).optString("__ORACO__Task_c") + " " +
                 tasks.get(tasks.size() - 1).optString("__ORACO__Name_c"));
  }
}
