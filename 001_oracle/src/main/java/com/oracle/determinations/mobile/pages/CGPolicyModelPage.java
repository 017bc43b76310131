/*
 * Launches, resumes and saves survey interviews for a mobile page. Both launch methods read a
 * survey template id and related ids from EL scopes and build a saved-session key by joining the
 * template id, a record id and the activity id. They resume the stored assessment with that key if
 * there is one, or else start a new interview, with seed data when the template has any. The
 * session goes into the static activeInterviewSession field and the application-scope EL value of
 * the same name. saveInprogressInterview later reads that value, snapshots it and stores it under
 * the same key. The persistence service is static: every constructed instance reassigns it, and
 * the static save method needs at least one instance to have been built.
 */
package com.oracle.determinations.mobile.pages;

import com.oracle.determinations.mobile.DatabasePersistenceService;
import com.oracle.determinations.mobile.InterviewRuntime;
import com.oracle.determinations.mobile.event.InterviewEventListener;
import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.model.InterviewScreen;
import com.oracle.determinations.mobile.model.InterviewSession;
import com.oracle.determinations.mobile.model.PolicyModel;
import com.oracle.determinations.mobile.platform.app.IntegrationBean;
import com.oracle.determinations.mobile.platform.app.MobileApplicationContext;
import com.oracle.determinations.mobile.platform.controller.local.MobileSessionContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.java.beans.ProviderChangeListener;
import oracle.adfmf.java.beans.ProviderChangeSupport;
import oracle.adfmf.util.BundleFactory;
import oracle.apps.crm.vertical.cg.datacontrol.SurveyDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.PersistenceObject;

public class CGPolicyModelPage implements InterviewEventListener{
    /** Class used for logging */
    private final Class LOG_CLASS = getClass();
    private final ResourceBundle bundle = BundleFactory.getBundle("com.oracle.determinations.mobile.ViewControllerBundle");

    private Assessment selectedAssessment;
    private List<Assessment> assessments;
    /**
     * Static, so all instances and the static save method share it; each constructor overwrites it
     * with the service of a freshly created IntegrationBean.
     */
    private static DatabasePersistenceService persistenceService;
    private IntegrationBean integrationBean;
    private String syncStatus;
    private String lastSyncedMessage;
    private int filterSelection;
    /**
     * Static and shared by all instances; the launch methods assign it, and the static methods
     * reload it from application scope before using it.
     */
    private static InterviewSession activeInterviewSession;
    private String selectedPolicyModelName;
    private LinkedHashMap<String, String> policyModelsForNewAssessment;
    private String newAssessmentName;
    private int numberOfAssessments;
    private String newUserLoginUsername;
    private String newUserLoginJSessionId;
    private String refreshCompleteValue;
    private MobileSessionContext context;
    private List<PolicyModel> policyModelsToDisplay;
    private List<String> policyModelIdsToDisplay;
    private List<PersistenceObject> surveyTemplatesToDisplay;
    //<editor-fold desc="Variables">

    /** Variable to hold all the policy model ids */
    private List<String> policyModelids;

    private PolicyModel selectedPolicyModel;

    private String selectedPolicyModelId;

    private DatabasePersistenceService databasePersistenceService;
    private Set<PolicyModel> policyModels;
    private boolean noPolicyModels;

    //</editor-fold>

    //<editor-fold desc="Getters and Setters for variables">

    /**
     * Set No Policy Models Available or not
     * @param noPolicyModels : Boolean value either true or false
     */
    public void setNoPolicyModels(boolean noPolicyModels) {
        this.noPolicyModels = noPolicyModels;
    }

    /**
     * Gets the no policy models value
     * @return
     */
    public boolean getNoPolicyModels() {
        return noPolicyModels;
    }

    /**
     * Gets the list of policy model ids available
     * @return
     */
    public List<String> getPolicyModelids() {
        return policyModelids;
    }

    //</editor-fold>

    public CGPolicyModelPage() {
        integrationBean = new IntegrationBean();
        // Must run before any launch or save call, because those methods reach the persistence
        // service only through this static field.
        persistenceService = integrationBean.getPersistenceService();
        policyModelids = persistenceService.getPolicyModelIds();
        // Registers this page with the application-wide context singleton; every callback it
        // receives below is empty.
        MobileApplicationContext.INSTANCE.addInterviewEventListener(this);
        filterSelection = 1;
       databasePersistenceService = new DatabasePersistenceService();
    }

    /**
     * This method is used to get the policy model based on the id passed in
     * @param policyModelId Identifier of the policy model
     * @return Returns the PolicyModel
     */
    public PolicyModel getPolicyModelById(final String policyModelId) {
        // Delegates to the shared static service; handleLaunchInterview calls getData() on the
        // result without a null check, so a missing model ends in the catch block there.
        return persistenceService.getPolicyModelById(policyModelId);
    }

    public void setContext(MobileSessionContext context) {
        this.context = context;
    }

    public MobileSessionContext getContext() {
        return context;
    }

    public void setPolicyModels(Set<PolicyModel> policyModels) {
        this.policyModels = policyModels;
    }

    public void setPolicyModelsToDisplay(List<PolicyModel> policyModelsToDisplay) {
        this.policyModelsToDisplay = policyModelsToDisplay;
    }

    public List<PolicyModel> getPolicyModelsToDisplay() {
        return policyModelsToDisplay;
    }

    public void setPolicyModelIdsToDisplay(List<String> policyModelIdsToDisplay) {
        this.policyModelIdsToDisplay = policyModelIdsToDisplay;
    }

    public List<String> getPolicyModelIdsToDisplay() {
        return policyModelIdsToDisplay;
    }


    public void setSelectedPolicyModel(PolicyModel selectedPolicyModel) {
        this.selectedPolicyModel = selectedPolicyModel;
    }

    public void setSurveyTemplatesToDisplay(List<PersistenceObject> surveyTemplatesToDisplay) {
        this.surveyTemplatesToDisplay = surveyTemplatesToDisplay;
    }

    public List<PersistenceObject> getSurveyTemplatesToDisplay() {
        return surveyTemplatesToDisplay;
    }

    public PolicyModel getSelectedPolicyModel() {
        return selectedPolicyModel;
    }

    public void setSelectedPolicyModelId(final String selectedPolicyModelId) {
        this.selectedPolicyModelId = selectedPolicyModelId;
    }

    public String getSelectedPolicyModelId() {
        return selectedPolicyModelId;
    }


    /**
     * Launches the generic survey from application-scope values (surveyTemplate, surveyTemplateId,
     * targetRecordId and activityId) and resumes or starts the interview. It sets showTargetSurvey
     * back to true only after the session has been published; any exception is logged and leaves
     * it false.
     */
    public void launchGenericSurveyInterview() {
        final String LOG_METHOD = "launchGenericSurveyInterview()";
        PersistenceObject surveyTemplatePO;
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String mSurveyName = "";
        String policyModelName = "";
        String mSavedSessionName = "";
        String activityId = "";
        String targetRecordId = "";
        PolicyModel selectedModel = null;
        Assessment assessmentToLaunch = null;
        SurveyDataControl surveyDataControl = new SurveyDataControl();
        try{

            // Hidden first, so that an early return or an exception leaves the target survey
            // hidden.
            AdfmfJavaUtilities.setELValue("#{applicationScope.showTargetSurvey}", false);
            mSurveyName = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.surveyTemplate}");
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "selected Survey Name ---------" + mSurveyName);
            final String surveyTemplateId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.surveyTemplateId}");
            surveyTemplatePO = surveyDataControl.getSurveyTemplate(surveyTemplateId);
            // The value read from the template is passed to getPolicyModelById below, so this
            // template field has to hold a policy model id.
            policyModelName = (String)surveyTemplatePO.get("__ORACO__OPAPolicyModelName_c");
            activityId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.activityId}");
            targetRecordId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.targetRecordId}");
            // Key with no separators, for example template "T1", target "R9" and activity "A3"
            // give "T1R9A3". A null part becomes the text "null". It must match the generic branch
            // of saveInprogressInterview so that a saved session can be found again.
            mSavedSessionName = surveyTemplateId + targetRecordId + activityId;
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "mSavedSessionName ---------" + mSavedSessionName);


            selectedModel = persistenceService.getPolicyModelById(policyModelName);
            if(null == selectedModel) {
                // With no matching model the method returns silently, skipping the exit log and
                // leaving showTargetSurvey false.
                return;
            }
            final byte[] policyModelData = selectedModel.getData();
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "mSavedSessionName during  launch" + mSavedSessionName);
            // A stored assessment under the key means a save was made earlier, so that snapshot is
            // resumed instead of starting fresh.
            assessmentToLaunch = persistenceService.getAssessmentById(mSavedSessionName);
            if (assessmentToLaunch != null) {
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Resuming session: " + mSavedSessionName);
                // The policy model id comes from the stored assessment, while the model bytes come
                // from the model found through the template.
                activeInterviewSession =
                        InterviewRuntime.resumeInterview(assessmentToLaunch.getPolicyModelId(), policyModelData,
                                                                 assessmentToLaunch.getInterviewSnapshot());
            }else {
                final String seedData = surveyDataControl.getSeedData(surveyTemplateId);
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Starting new session: " + mSavedSessionName);
                // A template with no seed data starts an empty interview; otherwise the seed data
                // pre-populates it.
                if(StringUtils.isEmpty(seedData)) {
                    activeInterviewSession = InterviewRuntime.startInterview(selectedModel.getId(), policyModelData);
                } else {
                    activeInterviewSession = InterviewRuntime.startInterview(selectedModel.getId(), policyModelData,seedData);
                }
            }
            // Publishing the session here is how saveInprogressInterview and
            // getActiveInterviewData find it later.
            AdfmfJavaUtilities.setELValue("#{applicationScope.activeInterviewSession}",activeInterviewSession);
            AdfmfJavaUtilities.setELValue("#{applicationScope.showTargetSurvey}", true);
            }catch (Exception ex) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
            }
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * Action handler for account and promotion surveys. The template id comes from page-flow scope
     * and the model from the library selection in application scope. The key's middle part depends
     * on the view-scope parentName.
     */
    public void handleLaunchInterview(ActionEvent event) {
        String mSurveyName = "";
        String policyModelName = "";
        String mSavedSessionName = "";
        String partyOrPromoId = "";
        String activityId = "";
        PersistenceObject surveyTemplatePO;
        SurveyDataControl surveyDataControl = new SurveyDataControl();
        final String LOG_METHOD = "handleLaunchInterview()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        final String SEED_DATA_START =
            "<?xml version=\"1.0\" ?><session-data locale=\"en-US\"><entity id=\"global\"><instance id=\"global\">";
        final String SEED_DATA_END = "</instance></entity></session-data>";
        try{
            final String surveyTemplateId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedSurveyTemplateId}");
            surveyTemplatePO = surveyDataControl.getSurveyTemplate(surveyTemplateId);
            policyModelName = (String)surveyTemplatePO.get("__ORACO__OPAPolicyModelName_c");
            // The model is picked by the library's selected id, not by the template, and this call
            // also updates the selectedPolicyModelId property.
            selectedPolicyModelId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.library.selectedPolicyModelId}");
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "selectedPolicyModel ---------" + selectedPolicyModelId);
            final byte[] policyModelData = getPolicyModelById(selectedPolicyModelId).getData();
            final String partyId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            String pParentName = (String)AdfmfJavaUtilities.getELValue("#{viewScope.parentName}");
             // For a promotion parent, the promotion id is looked up by template id. If the map is
             // missing, empty or lacks the key, partyOrPromoId stays "". Example: map {T1→P5} with
             // activity A3 gives key "T1P5A3"; without the entry it gives "T1A3".
             if("__ORACO__Promotion_cMaster".equals(pParentName)) {
                mSurveyName = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedPromotionSurvey}");
                HashMap<String,String> mPromotionToSurvey = (HashMap) AdfmfJavaUtilities.getELValue("#{pageFlowScope.PromotionToSurveyMap}");
                if(null != mPromotionToSurvey && mPromotionToSurvey.size() > 0 && mPromotionToSurvey.containsKey(surveyTemplateId)) {

                   partyOrPromoId = mPromotionToSurvey.get(surveyTemplateId);
                }

            } else if("OrganizationDetail".equals(pParentName)) {
                partyOrPromoId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
                mSurveyName =  (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedAccountSurvey}");
            }
           activityId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.activityId}");
            // Must equal the key built in the non-generic branch of saveInprogressInterview for a
            // resume to find the saved snapshot.
            mSavedSessionName = surveyTemplateId + partyOrPromoId + activityId;
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "mSavedSessionName during  launch" + mSavedSessionName);
            Assessment assessmentToLaunch = null;
            assessmentToLaunch = persistenceService.getAssessmentById(mSavedSessionName);
            // Resuming uses the model id stored in the assessment, together with the bytes of the
            // library-selected model.
            if (assessmentToLaunch != null) {
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Resuming session: " + mSavedSessionName);
                activeInterviewSession =
                        InterviewRuntime.resumeInterview(assessmentToLaunch.getPolicyModelId(), policyModelData,
                                                                 assessmentToLaunch.getInterviewSnapshot());
            } else {
                final String seedData = surveyDataControl.getSeedData(surveyTemplateId);
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Starting new session: " + mSavedSessionName + " with seed data " + seedData);
               // Same choice as the generic launch: without seed data the interview starts empty,
               // otherwise it is seeded.
               if (StringUtils.isEmpty(seedData)) {
                    activeInterviewSession =
                            InterviewRuntime.startInterview(selectedPolicyModelId, policyModelData);
                } else {
                    activeInterviewSession =
                            InterviewRuntime.startInterview(selectedPolicyModelId, policyModelData, seedData);
                }
            }
            // Unlike the generic launch, this method does not toggle showTargetSurvey. It only
            // publishes the session for the save and export methods.
            AdfmfJavaUtilities.setELValue("#{applicationScope.activeInterviewSession}",activeInterviewSession);
        }catch (Exception e) {
           CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD,e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Same value as getNoPolicyModels, exposed under the boolean "is" accessor name.
     */
    public boolean isNoPolicyModels() {
        return noPolicyModels;
    }

    /**
     * Every InterviewEventListener callback here is a no-op, so interview start, resume and exit
     * happen only through the explicit launch and save methods.
     */
    @Override
    public void onStartInterview(InterviewSession interviewSession) throws Exception {

    }

    @Override
    public void onResumeInterview(InterviewSession interviewSession) throws Exception {

    }

    @Override
    public void beforeRenderScreen(InterviewScreen interviewScreen) throws Exception {

    }

    @Override
    public void onDataChange(InterviewScreen interviewScreen) throws Exception {

    }

    @Override
    public void onInterviewSubmit(InterviewSession interviewSession) throws Exception {

    }

    @Override
    public void onCheckpoint(byte[] checkpointData) throws Exception {

    }

    @Override
    public void onRestart() throws Exception {

    }

    @Override
    public void onExit(String exitReason) throws Exception {

    }

    /**
     * Backs the add and remove listener methods below.
     */
    protected transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    protected transient ProviderChangeSupport providerChangeSupport = new ProviderChangeSupport(this);


    /**
     * UI action wrapper, so the static save can be bound to a control and also called without a
     * page instance.
     */
    public void saveInprogressInterview(ActionEvent event) {
        saveInprogressInterview();
    }

    /**
     * Rebuilds the same key as the launch that created the session and stores the current
     * interview snapshot under it as IN_PROGRESS. It replaces any earlier save. The generic survey
     * takes its template id from application scope, and every other parent takes it from page-flow
     * scope.
     */
    public static void saveInprogressInterview() {
        String mSurveyName="";
        String mSavedSessionName="";
        String partyOrPromoId = "";
        String activityId = "";
        String targetRecordId = "";
        boolean genericSurvey = false;
        String policyModelName = "";
        final String LOG_METHOD = "saveInprogressInterview()";

        CommonLoggingUtils.logMethodEntry(CGPolicyModelPage.class, LOG_METHOD);
        String pParentName = (String)AdfmfJavaUtilities.getELValue("#{viewScope.parentName}");
        SurveyDataControl surveyDataControl = new SurveyDataControl();
        try{

             // The same promotion and account rules as handleLaunchInterview, so the two methods
             // produce identical keys for the same screen state.
             if("__ORACO__Promotion_cMaster".equals(pParentName)) {
                 mSurveyName = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedPromotionSurvey}");
                 final String surveyTemplateId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedSurveyTemplateId}");
                 HashMap<String,String> mPromotionToSurvey = (HashMap) AdfmfJavaUtilities.getELValue("#{pageFlowScope.PromotionToSurveyMap}");
                 if(null != mPromotionToSurvey && mPromotionToSurvey.size() > 0 && mPromotionToSurvey.containsKey(surveyTemplateId)) {
                    partyOrPromoId = mPromotionToSurvey.get(surveyTemplateId);
                 }

            } else if("OrganizationDetail".equals(pParentName)) {
                partyOrPromoId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
                mSurveyName =  (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedAccountSurvey}");
            } else  if("GenericSurveyMaster".equals(pParentName)) {
                CommonLoggingUtils.logInfo(CGPolicyModelPage.class, LOG_METHOD, "Inside Generic Survey Loop ");
                targetRecordId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.targetRecordId}");
                mSurveyName = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.surveyTemplate}");
                genericSurvey = true;
            }

            activityId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.activityId}");
            // The flag picks the scope that holds the template id. Reading the wrong scope would
            // give a different key and create a separate assessment.
            if(genericSurvey) {
                final String surveyTemplateId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.surveyTemplateId}");
                PersistenceObject surveyTemplatePO = surveyDataControl.getSurveyTemplate(surveyTemplateId);
                policyModelName = (String)surveyTemplatePO.get("__ORACO__OPAPolicyModelName_c");
                mSavedSessionName = surveyTemplateId + targetRecordId + activityId;
            } else {
                final String surveyTemplateId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedSurveyTemplateId}");
                PersistenceObject surveyTemplatePO = surveyDataControl.getSurveyTemplate(surveyTemplateId);
                policyModelName = (String)surveyTemplatePO.get("__ORACO__OPAPolicyModelName_c");
                mSavedSessionName = surveyTemplateId + partyOrPromoId + activityId;
            }
            CommonLoggingUtils.logInfo(CGPolicyModelPage.class, LOG_METHOD, "mSavedSessionName is " + mSavedSessionName);
            // Reads the session from application scope, so a session published by any instance is
            // saved. With no session the method returns, the finally block still clears the
            // template id, and the exit log is skipped.
            activeInterviewSession = (InterviewSession)AdfmfJavaUtilities.getELValue("#{applicationScope.activeInterviewSession}");
            if(activeInterviewSession == null)
                return;
            byte[] generateSnapshot = activeInterviewSession.generateSnapshot(true);
            // Deleting first means the key holds only the latest save, so the next launch resumes
            // this snapshot.
            persistenceService.deleteAssessment(mSavedSessionName);
            CommonLoggingUtils.logInfo(CGPolicyModelPage.class, LOG_METHOD, "Saving in progress session: " + mSavedSessionName);
            // The key serves as both the assessment id and its name, stamped with the current
            // time. The model name from the template is what a later resume reads back as the
            // policy model id.
            persistenceService.createAssessment(mSavedSessionName,mSavedSessionName,policyModelName,generateSnapshot,
                                                System.currentTimeMillis(),Assessment.Status.IN_PROGRESS,null,null,null,null);
        }catch (Exception ex) {
            CommonLoggingUtils.logException(CGPolicyModelPage.class, LOG_METHOD, ex);
        } finally {
            // Runs after success, early return or exception alike, so a later generic launch or
            // save needs surveyTemplateId set again.
            AdfmfJavaUtilities.setELValue("#{applicationScope.surveyTemplateId}", "");
        }

        CommonLoggingUtils.logMethodExit(CGPolicyModelPage.class, LOG_METHOD);
    }


    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    public void addProviderChangeListener(ProviderChangeListener listener) {
        providerChangeSupport.addProviderChangeListener(listener);
    }

    public void removeProviderChangeListener(ProviderChangeListener listener) {
        providerChangeSupport.removeProviderChangeListener(listener);
    }


    /**
     * Exports the data of the session currently in application scope. An XMLStreamException is
     * printed and gives "". Only that exception is caught, so a missing session raises
     * NullPointerException to the caller.
     */
    public static String getActiveInterviewData() {
        try{
            activeInterviewSession = (InterviewSession)AdfmfJavaUtilities.getELValue("#{applicationScope.activeInterviewSession}");
            return activeInterviewSession.exportData(true, true);
        }catch (XMLStreamException e) {
            e.printStackTrace();
            return "";
        }
    }
}
