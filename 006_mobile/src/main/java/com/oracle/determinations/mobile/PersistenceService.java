/*
 * Declares the device's store of policy models and assessments and holds no behavior of its own,
 * so the rules on missing ids, duplicates and ordering rest with the implementation. Each record
 * is read whole, by id or in bulk, and written whole: create and update take the same full set of
 * fields as the PolicyModel and Assessment constructors.
 */
package com.oracle.determinations.mobile;

import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.model.PolicyModel;

import java.util.List;
import java.util.Set;

/**
 * The local store of policy models and assessments that HubUpdateService keeps in step with the
 * hub.
 */
public interface PersistenceService {

  /**
   * @return the policy model with the given id, or null if none is saved
   */
  PolicyModel getPolicyModelById(String id);

  List<String> getPolicyModelIds();

  Set<PolicyModel> getAllPolicyModels();

  /**
   * The four parameters are PolicyModel's fields, in its constructor's order.
   */
  void createPolicyModel(String id, int version, byte[] data, boolean dataConnected);

  void updatePolicyModel(String id, int version, byte[] data, boolean dataConnected);

  /**
   * Deletes the policy model with the given id; nothing happens if none is saved.
   */
  void deletePolicyModel(String id);

  List<String> getAssessmentIds();

  /**
   * @return the assessment with the given id, or null if none is saved
   */
  Assessment getAssessmentById(String id);

  Set<Assessment> getAllAssessments();

  Set<Assessment> getAssessmentsForPolicyModel(String policyModelId);

  /**
   * Takes the ten Assessment fields in its constructor's order; interviewLastModified is in
   * milliseconds since the epoch, as Assessment reads it.
   */
  void createAssessment(String id, String description, String policyModelId, byte[] interviewSnapshot,
      long interviewLastModified, Assessment.Status status, String seedData, String submitData,
      String loadAfterSubmitData, String dataConnectionContext);

  /**
   * Takes every field, not only the changed ones, so a caller changing one value must also pass
   * the others, for example as read from getAssessmentById.
   */
  void updateAssessment(String id, String description, String policyModelId, byte[] interviewSnapshot,
      long interviewLastModified, Assessment.Status status, String seedData, String submitData,
      String loadAfterSubmitData, String dataConnectionContext);

  /**
   * Deletes the assessment with the given id; nothing happens if none is saved.
   */
  void deleteAssessment(String id);

}
