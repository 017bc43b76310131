package com.oracle.determinations.mobile;

import com.oracle.determinations.mobile.error.HubException;
import com.oracle.determinations.mobile.error.HubPermissionException;
import com.oracle.determinations.mobile.error.InvalidAccessTokenException;
import com.oracle.determinations.mobile.error.InvalidRefreshTokenException;
import com.oracle.determinations.mobile.event.SyncProgressListener;
import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.model.AssessmentSubmissionFailure;
import com.oracle.determinations.mobile.model.AssessmentSubmissionResponse;
import com.oracle.determinations.mobile.model.AssessmentSubmissionSuccess;
import com.oracle.determinations.mobile.model.AssessmentUpdate;
import com.oracle.determinations.mobile.model.HubUpdate;
import com.oracle.determinations.mobile.model.PolicyModel;
import com.oracle.determinations.mobile.model.PolicyModelUpdate;
import com.oracle.determinations.mobile.platform.util.Log;
import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
* The <code>HubUpdateService</code> class encapsulates the actions that occur when
* synchronizing with the Hub. 
*/
public class HubUpdateService {
    
    /**
     * Status value passed to SyncProgressListener while retrieving policy model
     * updates from Hub.
     */
    public static final String STATUS_RETRIEVE_POLICY_MODELS_STATUS = "Retrieving status of policy models";
    
    /**
     * Status value passed to SyncProgressListener while retrieving assessment 
     * updates from Hub.
     */
    public static final String STATUS_RETRIEVE_ASSESSMENTS_STATUS = "Retrieving status of assessments";
    
    /**
     * Status value passed to SyncProgressListener while downloading new
     * policy models.
     */
    public static final String STATUS_DOWNLOAD_POLICY_MODELS = "Downloading new and updated policy models";
    
    /**
     * Status value passed to SyncProgressListener while downloading new 
     * assessments.
     */
    public static final String STATUS_DOWNLOAD_ASSESSMENTS = "Downloading new and updated assessments";
    
    /**
     * Status value passed to SyncProgressListener while uploading completed
     * assessments.
     */
    public static final String STATUS_UPLOAD_ASSESSMENTS = "Uploading submitted assessments";
    
    /**
    * The path to the mobile login endpoint of the Hub.
    * The value of this constant is: <code>/authenticate/mobile</code>
    */
    public static final String LOGIN_URL_PATH = "/authenticate/mobile";

    private PersistenceService persistenceService;
    private HubRESTClient restClient;
    
    /**
     * Constructs a new <code>HubUpdateService</code> with the specified 
     * <code>PersistenceService</code> implementation.
     * 
     * @param persistenceService the persistence service to use when updating
     * and synchronizing data
     */
    public HubUpdateService(PersistenceService persistenceService) {
        this.persistenceService = persistenceService;
        this.restClient = new HubRESTClient();
    }
    
    HubUpdateService(PersistenceService persistenceService, HubRESTClient restClient) {
        this.persistenceService = persistenceService;
        this.restClient = restClient;
    }
    
    /**
    * Gets the URL of the Hub instance to communicate with.
    *
    * @return the URL of the Hub instance to communicate
    */
    public String getHubUrl() {
        return this.restClient.getHubUrl();
    }
    
    /**
    * Sets the URL of the Hub instance to communicate with.
    *
    * @param hubUrl the URL of the Hub instance to communicate
    */
    public void setHubUrl(String hubUrl) {
        this.restClient.setHubUrl(hubUrl);
    }

    /**
    * Gets the locally saved access token. This may be <code>null</code> if a call
    * to {@link #basicLogin basicLogin} has not been performed.
    *
    * @return the access token to use in REST API requests to Hub
    * 
    * @see #basicLogin(String, String)
    */
    public String getAccessToken() {
        return this.restClient.getAccessToken();
    }

    /**
    * Sets the locally saved access token for use in future REST API requests to
    * the Hub instance.
    *
    * @param accessToken the access token to use in REST API requests to Hub
    * @param expiry the expiry of the access token
    */
    public void setAccessToken(String accessToken, long expiry) {
        this.restClient.setAccessToken(accessToken, expiry);
    }

    /**
    * Gets the locally saved refresh token. This may be <code>null</code> if a call to
    * {@link #basicLogin basicLogin} has not been performed.
    *
    * @return the refresh token to use to generate a new access token when access token
    * expires
    *
    * @see #basicLogin(String, String)
    */
    public String getRefreshToken() {
        return this.restClient.getRefreshToken();
    }

    /**
    * Sets the locally saved refresh token for use to generate a new access token.
    *
    * @param refreshToken the refresh token to use to generate a new access token when access
    * token expires
    */
    public void setRefreshToken(String refreshToken) {
        this.restClient.setRefreshToken(refreshToken);
    }
    
    /**
     * Gets the version of the configured Hub. This is invoked to test connectivity to the Hub.
     *
     * @return string representation of the Hub version
     *
     * @throws HubException if there is a problem communicating with the Hub
     */
    public String getHubVersion() throws HubException {
        return this.restClient.getHubVersion();
    }

    /**
    * Perform basic login to the configured Hub using the specified username
    * and password.
    *
    * @param username the username
    * @param password the password
    *
    * @throws HubException if there is a problem communicating with the Hub
    */
    public void basicLogin(String username, String password) throws HubException {
        this.restClient.doClientCredentialsLogin(username, password);
    }

    /**
     * Synchronizes the local data with the configured Hub.
     * <p>
     * The following actions take place to synchronize with the Hub:
     * <ol>
     * <li>Policy model updates are retrieved from Hub and applied to the saved policy models
     * <li>Assessment updates are retrieved from Hub and applied to the saved assessments
     * <li>Assessments scheduled for upload are sent to the Hub
     * </ol>
     *
     * If an {@link InvalidAccessTokenException} is thrown from this method, the application
     * can retrieve the refresh token through {@link #getRefreshToken()} and use it to get
     * another access token by a call to the Hub and then updating the saved access token in
     * the Hub Mobile framework through a call to {@link #setAccessToken(String, long)}. This
     * method can then be called again to finish synchronization with the Hub.
     * <p>
     * This method returns a list of {@link HubUpdate HubUpdates} that were successfully applied
     * locally. Updates that failed are missing from this list. There is a special subclass of
     * <code>HubUpdate</code>, {@link AssessmentUpdate} which has a <code>getChangeType</code> method
     * to differentiate between adds, deletes, updates, etc.
     *
     * @param progressListener a listener to report the progress of the synchronization
     * @param retFailedAssessmentSubmissions Out parameter that will be populated with a list
     * of {@link AssessmentSubmissionFailure} for information on why the assessment submission
     * may have failed
     *
     * @return a list of successful updates
     *
     * @throws HubException if there is a problem communicating with the Hub
     * @throws InvalidAccessTokenException if the access token has expired
     * @throws InvalidRefreshTokenException if the refresh token has expired
     * @throws HubPermissionException if the user configured for Hub calls does not have the
     * correct permissions
     *
     * @see #getRefreshToken()
     * @see #setAccessToken(String, long)
     */
    public List<HubUpdate> synchronizeWithHub(SyncProgressListener progressListener,
            List<AssessmentSubmissionFailure> retFailedAssessmentSubmissions)
            throws HubException, InvalidAccessTokenException, InvalidRefreshTokenException, HubPermissionException {
        
        if (progressListener != null) { progressListener.started(); }

        updateSyncStatus(progressListener, STATUS_RETRIEVE_POLICY_MODELS_STATUS);
        List<PolicyModelUpdate> policyModelUpdates = getPolicyModelUpdates();
        if (progressListener != null) { progressListener.progress(10); }

        updateSyncStatus(progressListener, STATUS_RETRIEVE_ASSESSMENTS_STATUS);
        List<AssessmentUpdate> assessmentUpdates = getAssessmentUpdates();
        if (progressListener != null) { progressListener.progress(20); }

        //keep track of the number of updates applied for progress display
        int updateTasksCount = policyModelUpdates.size() + assessmentUpdates.size();
        int updateTasksCompleted = 0;

        updateSyncStatus(progressListener, STATUS_DOWNLOAD_POLICY_MODELS);
        for (PolicyModelUpdate policyModelUpdate: policyModelUpdates) {
            switch (policyModelUpdate.getChangeType()) {
                case ADD :
                    handleAddPolicyModel(policyModelUpdate);
                    break;
                case UPDATE : 
                    handleUpdatePolicyModel(policyModelUpdate);
                    break;
                case REMOVE :
                    handleRemovePolicyModel(policyModelUpdate);
                    break;
                default : break;    
            }
            updateTasksCompleted++;
            // Progress runs from 20 to 100 across all updates. For example, with 3 policy model
            // updates and 7 assessment updates, finishing the first model gives 20 + (1/10)*80 =
            // 28. If there are no policy model updates, this loop never runs, so the division here
            // never sees a zero count.
            if (progressListener != null) { progressListener.progress(20 + (int)(((0.0 + updateTasksCompleted) / updateTasksCount) * 80)); }
        }
        
        // put the locally saved policy model version in each update
        for (AssessmentUpdate update : assessmentUpdates) {
            PolicyModel pm = this.persistenceService.getPolicyModelById(update.getPolicyModelId());
            if (pm != null) { update.setPolicyModelVersion(pm.getVersion()); }
        }
        
        // add/updates and their assessment IDs for later use
        Map<String, AssessmentUpdate> assessmentUpdatesById = new HashMap<String, AssessmentUpdate>();
        // Map assessment ID to assessment update. This is used later to download seed data.
        Map<String, AssessmentUpdate> assessmentIdsForDownload = new HashMap<String, AssessmentUpdate>();
        // upload updates and their assessment IDs for later use
        Map<String, AssessmentUpdate> uploadUpdatesById = new HashMap<String, AssessmentUpdate>();
        // list of assessment updates ignored because the policy model they map to is not present
        List<AssessmentUpdate> ignoredAssessmentUpdates = new ArrayList<AssessmentUpdate>();
        // list of assessment updates that are an update to the seed data of an offline assessment
        List<AssessmentUpdate> reDownloadUpdates = new ArrayList<AssessmentUpdate>();
        // list of updates that removes a previously created and downloaded offline assessment
        List<AssessmentUpdate> removeUpdates = new ArrayList<AssessmentUpdate>();
        
        for (AssessmentUpdate assessmentUpdate : assessmentUpdates) {
            switch (assessmentUpdate.getChangeType()) {
                case ADD : 
                case UPDATE : 
                    // if it's an add or update, we need a valid policy model id
                    if (this.persistenceService.getPolicyModelIds().contains(assessmentUpdate.getPolicyModelId())) {
                        assessmentUpdatesById.put(assessmentUpdate.getAssessmentId(), assessmentUpdate);
                        assessmentIdsForDownload.put(assessmentUpdate.getAssessmentId(), assessmentUpdate);
                        // UPDATE entries are also collected separately, but reDownloadUpdates is
                        // not read later in this method.
                        if (assessmentUpdate.getChangeType() == AssessmentUpdate.AssessmentChangeType.UPDATE) {
                            reDownloadUpdates.add(assessmentUpdate);
                        }
                    }
                    else {
                        ignoredAssessmentUpdates.add(assessmentUpdate);
                    }
                    break;
                    
                case UPLOAD :
                    uploadUpdatesById.put(assessmentUpdate.getAssessmentId(), assessmentUpdate);
                    break;
    
                case DELETE :
                case CANCEL :
                    // DELETE and CANCEL are removed locally after downloads and before the upload
                    // step. listAssessmentUpdates never also produces an UPLOAD for these IDs, so
                    // a removed assessment is never uploaded.
                    removeUpdates.add(assessmentUpdate);
                    break;
                    
                default : break;
            }
        }

        updateSyncStatus(progressListener, STATUS_DOWNLOAD_ASSESSMENTS);
        
        // need a map so we have access to the data connection context later on
        Map<String, String> dataConnectionContextMap = new HashMap<String, String>();
        // seedDataMap is a map of assessment ID to its seed data
        Map<String, String> seedDataMap =
            downloadAssessments(assessmentIdsForDownload.values(), dataConnectionContextMap);

        // for the downloaded assessments, call the appropriate assessment handling method
        for (String assessmentId : seedDataMap.keySet()) {
            String assessmentSeedData = seedDataMap.get(assessmentId);
            String dataConnectionContext = dataConnectionContextMap.get(assessmentId);
            // This lookup depends on seed data keys being IDs that were requested. Both maps are
            // filled with the same IDs, so a requested ID always finds its update. An ID the Hub
            // returns that was never requested gives null here and a NullPointerException on the
            // next line.
            AssessmentUpdate update = assessmentUpdatesById.get(assessmentId);
            if (update.getChangeType() == AssessmentUpdate.AssessmentChangeType.ADD) {
                handleAddAssessment(update, assessmentSeedData, dataConnectionContext);
            }
            else if (update.getChangeType() == AssessmentUpdate.AssessmentChangeType.UPDATE) {
                handleUpdateAssessment(update, assessmentSeedData, dataConnectionContext);
            }
            else {
                // Only ADD and UPDATE updates are put in assessmentUpdatesById, so this branch is
                // reached only if that routing above is changed.
                throw new IllegalArgumentException("Processing seed data for invalid assessment update type");
            }
        }
        
        // All downloaded assessments are counted in one step, because their seed data arrives in a
        // single request. The count uses the map of requested IDs, not the seed data returned, so
        // duplicate IDs collapse to one entry. If the Hub returned fewer entries, the count still
        // moves forward by the number requested.
        updateTasksCompleted += assessmentIdsForDownload.size();
        if (progressListener != null) {
            // When no policy model or assessment updates exist, updateTasksCount is 0. The double
            // division then gives NaN, the int cast turns it into 0, and the reported progress is
            // 20, not an exception.
            progressListener.progress(20 + (int)(((0.0 + updateTasksCompleted) / updateTasksCount) * 80));
        }

        for (AssessmentUpdate cancelUpdate : removeUpdates) {
            handleRemoveAssessment(cancelUpdate);
            updateTasksCompleted++;
            if (progressListener != null) { progressListener.progress(20 + (int)(((0.0 + updateTasksCompleted) / updateTasksCount) * 80)); }
        }
        
        updateSyncStatus(progressListener, STATUS_UPLOAD_ASSESSMENTS);
        // Upload happens after downloads and removals. An assessment queued for upload is not
        // re-seeded in the same sync.
        List<AssessmentSubmissionResponse> submissionResponses = doUploadAssessments(uploadUpdatesById.values());
        
        // keep track of assessments that had their submit data uploaded unsuccessfully 
        // so we know to exclude them in the list of successful updates
        Set<String> failedUploadAssessmentIds = new HashSet<String>();
        // list of assessments with successful submission
        List<AssessmentUpdate> sucessfulSubmitUpdates = new ArrayList<AssessmentUpdate>();
        for (AssessmentSubmissionResponse submissionResponse : submissionResponses) {
            if (submissionResponse instanceof AssessmentSubmissionFailure) {
                AssessmentSubmissionFailure submissionFailure = (AssessmentSubmissionFailure)submissionResponse;
                handleFailedAssessmentSubmission(submissionFailure.getAssessmentId());
                // The caller's list is appended to, never cleared, and must not be null whenever
                // any submission fails.
                retFailedAssessmentSubmissions.add(submissionFailure);
                failedUploadAssessmentIds.add(submissionFailure.getAssessmentId());
            }
            else {
                AssessmentSubmissionSuccess resp = (AssessmentSubmissionSuccess)submissionResponse;
                handleSuccessfulAssessmentSubmission(resp);
                // Each success is matched back to its upload update by ID. A success for an ID
                // that was not sent adds null to the list passed to updateAssessmentsStatus.
                sucessfulSubmitUpdates.add(uploadUpdatesById.get(resp.getAssessmentId()));
            }
        }
        
        // if anything was downloaded or uploaded, report the assessments' status to the Hub
        if (!assessmentIdsForDownload.isEmpty() || !sucessfulSubmitUpdates.isEmpty()) {
            this.restClient.updateAssessmentsStatus(assessmentIdsForDownload.values(), sucessfulSubmitUpdates);
        }

        // Uploads are counted all at once after the responses arrive, failures included, so
        // progress still advances when a submission fails.
        updateTasksCompleted += uploadUpdatesById.size();
        if (progressListener != null) {
            progressListener.progress(20 + (int)(((0.0 + updateTasksCompleted) / updateTasksCount) * 80));
        }

        List<HubUpdate> retList = new ArrayList<HubUpdate>();
        retList.addAll(policyModelUpdates);
        retList.addAll(assessmentUpdates);
        
        // exclude failed upload assessments from the return list
        List<HubUpdate> failedUploads = new ArrayList<HubUpdate>();
        for (AssessmentUpdate uploadUpdate : uploadUpdatesById.values()) {
            if (failedUploadAssessmentIds.contains(uploadUpdate.getAssessmentId())) {
                failedUploads.add(uploadUpdate);
            }
        }
        // removeAll uses HubUpdate equality. Failed uploads and updates whose policy model is
        // missing are left out of the result, so the returned list holds only updates applied
        // locally.
        retList.removeAll(failedUploads);
        retList.removeAll(ignoredAssessmentUpdates);
        
        if (progressListener != null) {
            progressListener.progress(100);
            progressListener.finished();
        }
        return retList;
    }

    private void updateSyncStatus(SyncProgressListener progressListener, String message) {
        if (progressListener != null) { progressListener.status(message); }    
    }
    
    private void handleAddPolicyModel(PolicyModelUpdate addUpdate) throws HubException,
            InvalidAccessTokenException, InvalidRefreshTokenException, HubPermissionException {
        //download the deployment from the Hub
        int version = addUpdate.getVersion();
        String id = addUpdate.getPolicyModelId();
        boolean isDataConnected = addUpdate.isDataConnected();
        byte[] policyModelData = this.restClient.downloadDeployment(id, version);
        //add model to local store
        this.persistenceService.createPolicyModel(id, version, policyModelData, isDataConnected);
    }
    
    private void handleUpdatePolicyModel(PolicyModelUpdate updateUpdate) throws HubException,
                   InvalidAccessTokenException, InvalidRefreshTokenException, HubPermissionException {
        // download the deployment from the Hub
        int version = updateUpdate.getVersion();
        String policyModelId = updateUpdate.getPolicyModelId();
        boolean isDataConnected = updateUpdate.isDataConnected();
        byte[] policyModelData = this.restClient.downloadDeployment(policyModelId, version);
        //update model in local persistence store
        this.persistenceService.updatePolicyModel(policyModelId, version, policyModelData, isDataConnected);
        
        if (isDataConnected) {
            Set<Assessment> assessments = this.persistenceService.getAssessmentsForPolicyModel(policyModelId);
            for (Assessment assessment : assessments) {
                
                // Only assessments that already have submit data and are waiting for submission or
                // complete are regenerated, so the queued submit data matches the new model
                // version.
                if (assessment.isHasSubmitData() && (assessment.getStatus() == Assessment.Status.QUEUED_FOR_SUBMISSION ||
                    assessment.getStatus() == Assessment.Status.COMPLETE)) {
                    // regenerate the submit data against the updated policy model
                    try {
                        String regeneratedSubmitData = InterviewRuntime.regenerateInterviewSubmitData(
                            policyModelId, policyModelData, assessment.getInterviewSnapshot());
                        this.persistenceService.updateAssessment(
                            assessment.getId(),
                            assessment.getDescription(),
                            assessment.getPolicyModelId(),
                            assessment.getInterviewSnapshot(),
                            assessment.getInterviewLastModified(),
                            assessment.getStatus(),
                            assessment.getSeedData(),
                            regeneratedSubmitData,
                            assessment.getLoadAfterSubmitData(),
                            assessment.getDataConnectionContext());
                    }
                    catch (Exception ex) {
                        // not critical
                        Log.severe(this, ex);
                    }
                }
            }
        }
    }
    
    private void handleRemovePolicyModel(PolicyModelUpdate removeUpdate) {
        this.persistenceService.deletePolicyModel(removeUpdate.getPolicyModelId());
    }
    
    private void handleAddAssessment(AssessmentUpdate addUpdate, String seedData,
        String dataConnectionContext) {
        String id = addUpdate.getAssessmentId();
        String description = addUpdate.getDescription();
        String policyModelId = addUpdate.getPolicyModelId();
        // A new assessment starts NOT_STARTED with no interview snapshot, submit data, or
        // load-after-submit data. Its last-modified time is set to the local time now.
        this.persistenceService.createAssessment(id, description, policyModelId, null, 
            System.currentTimeMillis(), Assessment.Status.NOT_STARTED, seedData, null, null,
            dataConnectionContext);
    }

    private void handleUpdateAssessment(AssessmentUpdate updateUpdate, String seedData,
        String dataConnectionContext) {
            String id = updateUpdate.getAssessmentId();
            String description = updateUpdate.getDescription();
            String policyModelId = updateUpdate.getPolicyModelId();
            // The update overwrites the local interview snapshot and submit data with null and
            // resets the status to NOT_STARTED. Any local progress on this assessment is lost in
            // favour of the new seed data.
            this.persistenceService.updateAssessment(id, description, policyModelId, null, 
                System.currentTimeMillis(), Assessment.Status.NOT_STARTED, seedData, null, null,
                dataConnectionContext);
    }
    
    private List<AssessmentSubmissionResponse> doUploadAssessments(
            Collection<AssessmentUpdate> uploadUpdates)
            throws HubException, InvalidAccessTokenException,
            InvalidRefreshTokenException, HubPermissionException {
        
        HashMap<Assessment, PolicyModel> assessmentsToSubmit = new HashMap<Assessment, PolicyModel>();
        if (!uploadUpdates.isEmpty()) {
            for (AssessmentUpdate assessmentUpdate : uploadUpdates) {
                Assessment assessment = this.persistenceService.getAssessmentById(assessmentUpdate.getAssessmentId());
                // The assessment must exist locally, since the upload update was built from a
                // local assessment. The policy model may be null if it was removed earlier in this
                // sync.
                PolicyModel model = this.persistenceService.getPolicyModelById(assessment.getPolicyModelId());
                assessmentsToSubmit.put(assessment, model);
            }
            
            // get the responses back and only mark those assessments as submitted
            return uploadAssessments(assessmentsToSubmit);
        }
        else {
            return Collections.emptyList();
        }   
    }
    
    private void handleSuccessfulAssessmentSubmission(AssessmentSubmissionSuccess successResponse) {
        Assessment assessmentToUpdate = this.persistenceService.getAssessmentById(successResponse.getAssessmentId());
        
        // This must be non-null; the Hub response always sets it through getString.
        if (successResponse.getLoadAfterSubmitData().isEmpty()) {
            // no load after submit data was returned, so clear it locally
            this.persistenceService.updateAssessment(
                assessmentToUpdate.getId(), 
                assessmentToUpdate.getDescription(),
                assessmentToUpdate.getPolicyModelId(),
                assessmentToUpdate.getInterviewSnapshot(), 
                assessmentToUpdate.getInterviewLastModified(),
                Assessment.Status.SUBMITTED, 
                null,//seedData
                null, //submitData
                null, //loadAfterSubmitData
                null); //dataConnector context
        }
        else { 
            // keep the load after submit data returned by the Hub
            this.persistenceService.updateAssessment(
                assessmentToUpdate.getId(), 
                assessmentToUpdate.getDescription(),
                assessmentToUpdate.getPolicyModelId(),
                assessmentToUpdate.getInterviewSnapshot(),
                assessmentToUpdate.getInterviewLastModified(),
                Assessment.Status.SUBMITTED, 
                null, //seedData
                null, //submitData
                successResponse.getLoadAfterSubmitData(),
                successResponse.getDataConnectionContext()); 
        }
    }

    private void handleFailedAssessmentSubmission(String assessmentId) {
        Assessment assessment = this.persistenceService.getAssessmentById(assessmentId);
        // Failure keeps every stored field and only changes the status. QUEUED_FOR_SUBMISSION is
        // no longer set, so the assessment is not retried until it is queued again.
        this.persistenceService.updateAssessment(
            assessment.getId(), 
            assessment.getDescription(),
            assessment.getPolicyModelId(),
            assessment.getInterviewSnapshot(),
            assessment.getInterviewLastModified(),
            Assessment.Status.SUBMISSION_FAILED, 
            assessment.getSeedData(),
            assessment.getSubmitData(), 
            assessment.getLoadAfterSubmitData(),
            assessment.getDataConnectionContext()); 
    }
    
    private void handleRemoveAssessment(AssessmentUpdate removeUpdate) {
        this.persistenceService.deleteAssessment(removeUpdate.getAssessmentId());
    }

    /**
     * Downloads seed data for the assessments specified.
     *
     * @param assessmentUpdates Collection of assessments for which seed data needs to be loaded
     * @param retDataConnectionContexts Out parameter for getting the dataConnectionContext value
     * of each assessment.
     * @return seedDataMap Map of assessment id to seed data
     */
    private Map<String, String> downloadAssessments(
        Collection<AssessmentUpdate> assessmentUpdates, Map<String,String> retDataConnectionContexts)
        throws HubException, InvalidAccessTokenException,
               InvalidRefreshTokenException, HubPermissionException {

        // Returning early avoids a Hub request when there is nothing to download.
        if (assessmentUpdates.isEmpty()) {
            return Collections.emptyMap();
        }

        String downloadPayloadJson = this.restClient.downloadAssessmentSeedDataJson(assessmentUpdates);
        JSONObject downloadPayload = new JSONObject(downloadPayloadJson);
        JSONArray dataArray = downloadPayload.getJSONArray("data");

        Map<String,String> retMap = new HashMap<String,String>();

        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject assessmentObj = dataArray.getJSONObject(i);
            String assessmentId = assessmentObj.getString("assessmentId");
            String seedData = null;
            // seedData may be JSON null, and is then stored as null. dataConnectionContext, by
            // contrast, is required and must be a string.
            if (!assessmentObj.isNull("seedData")) {
                seedData = assessmentObj.getString("seedData");
            }
            String dataConnectionContext = assessmentObj.getString("dataConnectionContext");
            
            retMap.put(assessmentId, seedData);
            retDataConnectionContexts.put(assessmentId, dataConnectionContext);
        }
        return retMap;
    }

    /*
     * Gathers required information from each local Assessment and upload to Hub.
     * @return List of <code>AssessmentSubmissionResponse</code> for each of the assessments
     * uploaded.
     */
    private List<AssessmentSubmissionResponse> uploadAssessments(HashMap<Assessment, PolicyModel> assessments)
        throws HubException, InvalidAccessTokenException, 
               InvalidRefreshTokenException, HubPermissionException {
        
        if (assessments.isEmpty()) {
            return Collections.emptyList();
        }

        List<AssessmentSubmissionResponse> retList = new ArrayList<AssessmentSubmissionResponse>();
        String responseJsonString = this.restClient.uploadAssessments(assessments);
        JSONObject responseJsonObj = new JSONObject(responseJsonString);

        JSONArray updateDataArray = responseJsonObj.getJSONArray("data");
        for (int i = 0; i < updateDataArray.length(); i++) {
            JSONObject assessmentUploadResponse = updateDataArray.getJSONObject(i);
            
            String assessmentId = assessmentUploadResponse.getString("assessmentId");
            // Each entry is either a failure carrying "error" or a success. A success must carry
            // both loadAfterSubmitData and dataConnectionContext, or parsing throws.
            if (assessmentUploadResponse.has("error")) {
                String errorMessage = assessmentUploadResponse.getString("error");
                AssessmentSubmissionFailure failureResponse = new AssessmentSubmissionFailure(
                    assessmentId, errorMessage, new Date()); 
                retList.add(failureResponse);
            }
            else {
                String loadAfterSubmitData = assessmentUploadResponse.getString("loadAfterSubmitData");
                String dataConnectionContext = assessmentUploadResponse.getString("dataConnectionContext");
                AssessmentSubmissionSuccess successResponse = new AssessmentSubmissionSuccess(
                    assessmentId, loadAfterSubmitData, dataConnectionContext);
                retList.add(successResponse);
            }
        }

        return retList;
    }

    /*
     * Issues a call to the Hub for getting the policy models (encoded as deployment names on
     * the Hub) and pulls out the ones that have a version <= the Hub Mobile engine supported version.
     * It cross references these deployments with the locally stored policy models and creates
     * add, delete and update PolicyModelUpdates.
     * @return A list of PolicyModelUpdates
     */
    private List<PolicyModelUpdate> getPolicyModelUpdates() throws HubException,
            InvalidAccessTokenException, InvalidRefreshTokenException, HubPermissionException {

        String deploymentDetailsJson = this.restClient.getDeploymentDetailsJson();
        return listDeploymentUpdates(deploymentDetailsJson);
    }
    
    private List<PolicyModelUpdate> listDeploymentUpdates(String deploymentsJson) {
        //key = id,  value = version
        Set<PolicyModel> savedPolicyModels = this.persistenceService.getAllPolicyModels();
        Map<String, Integer> savedPolicyModelVersions = new HashMap<String, Integer>();
        for (PolicyModel pm : savedPolicyModels) {
            savedPolicyModelVersions.put(pm.getId(), pm.getVersion());
        }
        
        JSONObject deploymentDetails = new JSONObject(deploymentsJson);
        JSONArray deploymentDetailsList = deploymentDetails.getJSONArray("items");
        
        //key = id,  value = version
        Map<String, Integer> deploymentVersions = new HashMap<String, Integer>();
        // key = id,  value = isDataConnected
        Map<String, Boolean> deploymentsConnectedStatus = new HashMap<String, Boolean>();
        
        for (int i = 0; i < deploymentDetailsList.length(); i++) {
            JSONObject deployment =
                deploymentDetailsList.getJSONObject(i);
            
            JSONArray deploymentServices = deployment.getJSONArray("services");
            
            // Only deployments exposed to the mobile service and with an active version are
            // considered. Anything else is treated as absent from the Hub, so a matching local
            // model is removed.
            if (deploymentServices.contains("mobile")) {
                String policyModelId = deployment.getString("name");
                if (!deployment.isNull("activeVersion")) {
                    JSONObject activeVersionDetails =
                        deployment.getJSONObject("activeVersion");
                        
                    /* The deployed engine version should be <= the latest engine version supported by the
                     * Hub Mobile framework.
                     */
                    String opaVersion = activeVersionDetails.getString("opaVersion");
                    // Deployments built for a newer engine than this one are skipped. They then
                    // count as absent, which means a local copy of that model is removed instead
                    // of being updated.
                    if (VersionUtils.isVersionOrLower(opaVersion, com.oracle.determinations.engine.Version.VERSION_ID)) {
                        int policyModelVersion =
                            activeVersionDetails.getInt("versionNo");
                        
                        deploymentVersions.put(policyModelId, policyModelVersion);
                        
                        if (activeVersionDetails.has("dataSource")) {
                            // if the deployment has data connections
                            JSONObject dataSourceDetails = activeVersionDetails.getJSONObject("dataSource");
                            if (dataSourceDetails.has("type")) {
                                // if the type is RightNow, then this deployment is data connected
                                boolean isDataConnected = activeVersionDetails.getJSONObject("dataSource")
                                    .getString("type").equals("RightNow");
                                deploymentsConnectedStatus.put(policyModelId, isDataConnected);
                            }
                            else {
                                // has dataSource but no type so it can't be data connected
                                deploymentsConnectedStatus.put(policyModelId, false);
                            }
                        }
                        else {
                            // no dataSource
                            deploymentsConnectedStatus.put(policyModelId, false);
                        }
                    }
                }
            }
        }

        //deployments that we don't have but exist on the Hub
        Set<String> addedPolicyModels = new HashSet<String>(deploymentVersions.keySet());
        addedPolicyModels.removeAll(savedPolicyModelVersions.keySet());

        // models that exist locally, but not on the Hub
        Set<String> removedPolicyModels = new HashSet<String>(savedPolicyModelVersions.keySet());
        removedPolicyModels.removeAll(deploymentVersions.keySet());

        // deployments that exist locally and on the Hub, but have different versions
        Set<String> modifiedPolicyModels = new HashSet<String>();
        // Any version difference counts as a modification, a downgrade included, so the local
        // model always follows the Hub's active version.
        for (String id : savedPolicyModelVersions.keySet()) {
            if (deploymentVersions.containsKey(id)) {
                int savedVersion = savedPolicyModelVersions.get(id);
                int deploymentVersion = deploymentVersions.get(id);
                if (savedVersion != deploymentVersion) {
                    modifiedPolicyModels.add(id);
                }
            }
        }

        List<PolicyModelUpdate> retList = new ArrayList<PolicyModelUpdate>();
        
        for (String addedPolicyModelId : addedPolicyModels) {
            retList.add(new PolicyModelUpdate(
                addedPolicyModelId,
                deploymentVersions.get(addedPolicyModelId),
                deploymentsConnectedStatus.get(addedPolicyModelId),
                new Date(), 
                PolicyModelUpdate.PolicyModelChangeType.ADD));
        }
        
        for (String removedPolicyModelId : removedPolicyModels) {
            PolicyModel removedPolicyModel = 
                this.persistenceService.getPolicyModelById(removedPolicyModelId);
            // The ID came from the saved models, so this lookup returns a model unless the store
            // changed meanwhile.
            retList.add(new PolicyModelUpdate(
                removedPolicyModelId,
                removedPolicyModel.getVersion(),
                removedPolicyModel.isDataConnected(),
                new Date(), 
                PolicyModelUpdate.PolicyModelChangeType.REMOVE));
        }

        for (String modifiedPolicyModelId : modifiedPolicyModels) {
            retList.add(new PolicyModelUpdate(
                modifiedPolicyModelId, 
                deploymentVersions.get(modifiedPolicyModelId),
                deploymentsConnectedStatus.get(modifiedPolicyModelId),
                new Date(), 
                PolicyModelUpdate.PolicyModelChangeType.UPDATE));
        }
        
        return retList;
    }

    /*
     * Retrieve the latest status of all the assessments from the Hub and build
     * the list of assessment updates.
     */
    private List<AssessmentUpdate> getAssessmentUpdates() throws HubException,
            InvalidAccessTokenException, InvalidRefreshTokenException, HubPermissionException {
        
        String assessmentDetailsJson = this.restClient.getAssessmentsListJson();
        return listAssessmentUpdates(assessmentDetailsJson);
    }
    
    private List<AssessmentUpdate> listAssessmentUpdates(String assessmentsJson) {
        
        JSONObject assessmentsObject = new JSONObject(assessmentsJson);
        JSONArray assessmentsArray = assessmentsObject.getJSONArray("assessments");

        //create or update assessments based on status
        List<AssessmentUpdate> retList = new ArrayList<AssessmentUpdate>();

        List<String> localAssessmentIds = this.persistenceService.getAssessmentIds();
        List<String> remoteAssessmentIds = new ArrayList<String>();
        List<String> cancelledAssessmentIds = new ArrayList<String>();
        List<String> deletedAssessmentIds = new ArrayList<String>();

        for (int i = 0; i < assessmentsArray.length(); i++) {
            JSONObject assessmentInfoObj = assessmentsArray.getJSONObject(i);
            String assessmentId = assessmentInfoObj.getString("id");
            String assessmentStatus = assessmentInfoObj.getString("status");
            remoteAssessmentIds.add(assessmentId);
        
            if (assessmentStatus.equals("OPEN")) {
                String description = assessmentInfoObj.getString("description");
                String rulebaseName = assessmentInfoObj.getString("policyModel");

                if (localAssessmentIds.contains(assessmentId)) {
                    // local assessment found => update
                    Assessment updatedAssessment = this.persistenceService.getAssessmentById(assessmentId);
                    // The fallback applies only when both the description and the policy model are
                    // empty. If just one is empty, the empty value is kept.
                    if (description.isEmpty() && rulebaseName.isEmpty()) {
                        // Description and policy model name may be empty; fall back to the local values
                        description = updatedAssessment.getDescription();
                        rulebaseName = updatedAssessment.getPolicyModelId();
                    }
                    // an assessment queued for submission keeps its local data until uploaded
                    if (updatedAssessment.getStatus() != Assessment.Status.QUEUED_FOR_SUBMISSION ||
                        updatedAssessment.getSubmitData() == null) {
                        retList.add(new AssessmentUpdate(
                            assessmentId,
                            rulebaseName,
                            description,
                            new Date(),
                            AssessmentUpdate.AssessmentChangeType.UPDATE));
                    }
                }
                else {
                    retList.add(new AssessmentUpdate(
                        assessmentId,
                        rulebaseName,
                        description,
                        new Date(),
                        AssessmentUpdate.AssessmentChangeType.ADD));
                }
            }
            else if (assessmentStatus.equals("CANCELLED")) {
                // A cancelled assessment is only turned into an update if it exists locally.
                // Unknown cancelled IDs are dropped.
                Assessment cancelledAssessment = this.persistenceService.getAssessmentById(assessmentId);
                if (cancelledAssessment != null) {
                    retList.add(new AssessmentUpdate(
                        assessmentId,
                        cancelledAssessment.getPolicyModelId(),
                        cancelledAssessment.getDescription(),
                        new Date(),
                        AssessmentUpdate.AssessmentChangeType.CANCEL));
                    cancelledAssessmentIds.add(assessmentId);
                }
            }
            // else ignore this assessment update
        }

        // Check for locally deleted assessments by comparing local and remote IDs
        // This check is only relevant for data connected assessments
        for (String localAssessmentId : localAssessmentIds) {
            // A local assessment that no longer appears remotely is deleted only when its policy
            // model is data connected. Others are kept as offline assessments. This assumes the
            // policy model is still stored locally; a missing model makes this throw.
            if (!remoteAssessmentIds.contains(localAssessmentId)) {
                Assessment deletedAssessment =
                    this.persistenceService.getAssessmentById(localAssessmentId);
                PolicyModel policyModelForAssessment = 
                    this.persistenceService.getPolicyModelById(deletedAssessment.getPolicyModelId());
                if (policyModelForAssessment.isDataConnected()) {
                    retList.add(new AssessmentUpdate(
                        localAssessmentId,
                        deletedAssessment.getPolicyModelId(),
                        deletedAssessment.getDescription(),
                        new Date(),
                        AssessmentUpdate.AssessmentChangeType.DELETE));
                    deletedAssessmentIds.add(localAssessmentId);
                }
            }
        }

        // check for locally saved assessments that are to be submitted and need to have
        // their submit data uploaded to the Hub

        for (Assessment assessment : this.persistenceService.getAllAssessments()) {
            String assessmentId = assessment.getId();
            
            // ignore assessments that were cancelled or deleted by the above logic
            if (cancelledAssessmentIds.contains(assessmentId) ||
                deletedAssessmentIds.contains(assessmentId)) {
                continue;
            }

            String submitData = assessment.getSubmitData();
            // Only assessments queued for submission with non-null submit data are uploaded. Such
            // an assessment is given no UPDATE in the same list.
            if (assessment.getStatus() == Assessment.Status.QUEUED_FOR_SUBMISSION &&
                submitData != null) {
                // assessment is queued for submission and has submit data available
                retList.add(new AssessmentUpdate(
                    assessmentId,
                    assessment.getPolicyModelId(),
                    assessment.getDescription(),
                    new Date(),
                    AssessmentUpdate.AssessmentChangeType.UPLOAD));
            }
       }

        return retList;
    }

}
