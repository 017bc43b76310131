// Part of the small working replacement of the hub server: the mobile assessments the hub hands out to
// devices (seed data, statuses, submitted data), held in memory because the hub database has no store
// for them; the server starts with those of the data file its settings name.
package com.oracle.determinations.stubs.hubserver;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MobileAssessments {

  public static final String OPEN = "OPEN";
  public static final String IN_PROGRESS = "IN_PROGRESS";
  public static final String COMPLETED = "COMPLETED";

  /** One assessment: what the device is seeded with and what it submitted. */
  public static final class Assessment {
    private final String id;
    private String description;
    private String policyModel;
    private String status;
    private String seedData;
    private String dataConnectionContext;
    private String submitData;

    Assessment(String id) {
      this.id = id;
    }

    public String getId() {
      return id;
    }

    public String getDescription() {
      return description;
    }

    public String getPolicyModel() {
      return policyModel;
    }

    public String getStatus() {
      return status;
    }

    public String getSeedData() {
      return seedData;
    }

    public String getDataConnectionContext() {
      return dataConnectionContext;
    }

    public String getSubmitData() {
      return submitData;
    }
  }

  private final Map<String, Assessment> assessments = new LinkedHashMap<String, Assessment>();

  /**
   * Opens an assessment of a policy model (a deployment name) for the devices, or re-opens it with
   * new seed data; devices download it on their next sync.
   */
  public synchronized void open(String id, String description, String policyModel, String seedData,
      String dataConnectionContext) {
    Assessment assessment = assessments.get(id);
    if (assessment == null) {
      assessment = new Assessment(id);
      assessments.put(id, assessment);
    }
    assessment.description = description;
    assessment.policyModel = policyModel;
    assessment.seedData = seedData;
    assessment.dataConnectionContext = dataConnectionContext;
    assessment.submitData = null;
    assessment.status = OPEN;
  }

  /**
   * Opens the assessments of a data file, each with the status it gives (OPEN when it gives none; CANCELLED
   * has devices that downloaded it remove it):
   * {"assessments":[{"id","description","policyModel","seedData","dataConnectionContext","status"}]}.
   */
  void openAll(JSONObject data) {
    JSONArray list = data.getJSONArray("assessments");
    for (int i = 0; i < list.length(); i++) {
      JSONObject assessment = list.getJSONObject(i);
      open(assessment.getString("id"), assessment.optString("description", null), assessment.getString("policyModel"),
          assessment.optString("seedData", null), assessment.optString("dataConnectionContext", null));
      get(assessment.getString("id")).status = assessment.optString("status", OPEN);
    }
  }

  public synchronized Assessment get(String id) {
    return assessments.get(id);
  }

  synchronized List<Assessment> all() {
    return new ArrayList<Assessment>(assessments.values());
  }

  /**
   * Records the data a device submitted for an assessment; an assessment made on the device is
   * recorded here for the first time.
   */
  synchronized Assessment submit(String id, String policyModel, String submitData, String dataConnectionContext) {
    Assessment assessment = assessments.get(id);
    if (assessment == null) {
      assessment = new Assessment(id);
      assessment.policyModel = policyModel;
      assessment.status = IN_PROGRESS;
      assessments.put(id, assessment);
    } else if (!policyModel.equals(assessment.policyModel)) {
      throw new IllegalArgumentException("Assessment " + id + " belongs to policy model " + assessment.policyModel);
    }
    assessment.submitData = submitData;
    if (dataConnectionContext != null) {
      assessment.dataConnectionContext = dataConnectionContext;
    }
    return assessment;
  }

  /** Sets the status a device reports (IN_PROGRESS once downloaded, COMPLETED once submitted). */
  synchronized void setStatus(String id, String status) {
    Assessment assessment = assessments.get(id);
    if (assessment == null) {
      throw new IllegalArgumentException("No mobile assessment " + id);
    }
    if (!IN_PROGRESS.equals(status) && !COMPLETED.equals(status)) {
      throw new IllegalArgumentException("Status " + status + " cannot be set by a device");
    }
    assessment.status = status;
  }
}
