/*
 * Lets the user open a saved assessment as a determinations interview and moves the page to the
 * interview view. The constructor reads the shared integration bean from application scope. It
 * takes the persistence service from that bean and registers the page for interview events.
 * `handleLaunchInterview` reloads the selected assessment and its policy model data by id. It then
 * chooses how to open the session from the assessment's status and stored snapshot. A failed
 * resume shows a popup and stops. Any other failure is logged and rethrown as an `AdfException`
 * with a localized message.
 */
package oracle.apps.crm.vertical.cg.ui.bean.survey;

import com.oracle.determinations.mobile.DatabasePersistenceService;
import com.oracle.determinations.mobile.InterviewRuntime;
import com.oracle.determinations.mobile.error.SessionResumeException;
import com.oracle.determinations.mobile.event.InterviewEventListener;
import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.model.InterviewScreen;
import com.oracle.determinations.mobile.model.InterviewSession;
import com.oracle.determinations.mobile.platform.app.IntegrationBean;
import com.oracle.determinations.mobile.platform.app.MobileApplicationContext;
import com.oracle.determinations.mobile.platform.util.Log;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.util.BundleFactory;

/**
 * Keeps the session from the last launch in `activeInterviewSession`. The interview event
 * callbacks are left empty.
 */
public class SurveyPage implements InterviewEventListener {
    /**
     * Supplies the template for the launch error message, with the exception text placed in `{0}`.
     */
    private final ResourceBundle bundle =
        BundleFactory.getBundle("com.oracle.determinations.mobile.ViewControllerBundle");
    private Assessment selectedAssessment;
    private List<Assessment> assessments;
    private DatabasePersistenceService persistenceService;
    private IntegrationBean integrationBean;
    private String syncStatus;
    private String lastSyncedMessage;
    private int filterSelection;
    private InterviewSession activeInterviewSession;
    private String selectedPolicyModelName;
    private LinkedHashMap<String, String> policyModelsForNewAssessment;
    private String newAssessmentName;
    private int numberOfAssessments;
    private String newUserLoginUsername;
    private String newUserLoginJSessionId;
    private String refreshCompleteValue;

    /**
     * `applicationScope.integrationBean` must already be set, because its persistence service is
     * read at once. Each instance registers itself as an interview event listener.
     */
    public SurveyPage() {

        this.integrationBean =
            (IntegrationBean) AdfmfJavaUtilities.getELValue("#{applicationScope.integrationBean}");
        this.persistenceService = integrationBean.getPersistenceService();
        MobileApplicationContext.INSTANCE.addInterviewEventListener(this);
        this.filterSelection = 1;
    }

    /**
     * `selectedAssessment` must be set before this runs. The assessment is fetched again by its
     * id, and its status is read from that copy.
     */
    public void handleLaunchInterview(ActionEvent event) {
        // Handle when user presses "Launch Interview" for a selected assessment
        Assessment assessmentToLaunch =
            persistenceService.getAssessmentById(selectedAssessment.getId());
        // Loads the policy model archive bytes. Every start or resume call below receives them
        // together with the model id.
        byte[] policyModelData =
            persistenceService.getPolicyModelById(assessmentToLaunch.getPolicyModelId()).getData();
        // The branches are checked in order. A SUBMITTED assessment without load-after-submit data
        // is not handled by the second branch. It falls through to the snapshot check, or to a
        // fresh start.
        try {
            // If we're running an Assessment that has yet to be started, start it using our
            // policy model archive data and seed data
            if (assessmentToLaunch.getStatus() == Assessment.Status.NOT_STARTED) {
                activeInterviewSession =
                        InterviewRuntime.startInterview(assessmentToLaunch.getPolicyModelId(),
                                                        policyModelData,
                                                        assessmentToLaunch.getSeedData());
                // A fresh start of a NOT_STARTED assessment marks it IN_PROGRESS. The start in the
                // final else branch does not update the status.
                integrationBean.getPersistenceService().updateAssessmentStatus(assessmentToLaunch.getId(),
                                                                               Assessment.Status.IN_PROGRESS);
            } else if (assessmentToLaunch.getStatus() == Assessment.Status.SUBMITTED &&
                       assessmentToLaunch.getLoadAfterSubmitData() != null) {
                // Here we handle the case where we have previously submitted and have
                // load-after-submit data.  We're simply going to resume the
                // session and immediately call completeSubmit on the session
                // Note that we're capturing any SessionResumeException that might be thrown
                // and will show a popup in this case rather than just throwing an exception
                try {
                    // The load-after-submit data is passed in along with the snapshot when the
                    // session is resumed.
                    activeInterviewSession =
                            InterviewRuntime.resumeInterview(assessmentToLaunch.getPolicyModelId(),
                                                             policyModelData, assessmentToLaunch.getInterviewSnapshot(),
                                                             assessmentToLaunch.getLoadAfterSubmitData());
                    // If a submit is pending, complete it
                    if (activeInterviewSession.hasPendingSubmit()) {
                        activeInterviewSession.completeSubmit();
                    }
                } catch (SessionResumeException ex) {
                    Log.severe(this, ex);
                    // Opens the resume-failed popup by tapping its hidden launcher element in the
                    // current feature. The return skips navigation to the interview view.
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "application.tapElement", new Object[] { "resume_failed_popup_launcher" });
                    return;
                }
            } else if (assessmentToLaunch.getStatus() ==
                       Assessment.Status.SUBMISSION_FAILED) {
                // Here we handle the case where a previous submit has failed.  We need to
                // rollback the submit on the interview session if we want to resume
                activeInterviewSession =
                        InterviewRuntime.resumeInterview(assessmentToLaunch.getPolicyModelId(),
                                                         policyModelData, assessmentToLaunch.getInterviewSnapshot());
                // The failed submit must be rolled back before the session can carry on. The
                // assessment is then stored as IN_PROGRESS again. This branch has no local catch,
                // so a resume failure here reaches the outer handler as an `AdfException` rather
                // than the popup.
                activeInterviewSession.rollbackSubmit();
                integrationBean.getPersistenceService().updateAssessmentStatus(assessmentToLaunch.getId(),
                                                                               Assessment.Status.IN_PROGRESS);
            } else if (assessmentToLaunch.getInterviewSnapshot() != null) {
                // A snapshot exists, so simply resume the interview
                try {
                    activeInterviewSession =
                            InterviewRuntime.resumeInterview(assessmentToLaunch.getPolicyModelId(),
                                                             policyModelData, assessmentToLaunch.getInterviewSnapshot());
                } catch (SessionResumeException ex) {
                    Log.severe(this, ex);
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "application.tapElement", new Object[] { "resume_failed_popup_launcher" });
                    return;
                }
            } else {
                // No snapshot to resume from, so start the interview from scratch
                activeInterviewSession =
                        InterviewRuntime.startInterview(assessmentToLaunch.getPolicyModelId(),
                                                        policyModelData,
                                                        assessmentToLaunch.getSeedData());
            }
            // Runs only after a session has been started or resumed. The early returns above leave
            // the user on this page.
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "adf.mf.api.amx.doNavigation", new Object[] { "interview" });
        } catch (Exception ex) {
            Log.severe(this, ex);
            // The template receives the exception's message. The rethrown `AdfException` carries
            // the severity "WARNING".
            String msgTemplate =
                bundle.getString("MsgFatalErrorLaunchingInterview");
            String msg = MessageFormat.format(msgTemplate, ex.getMessage());
            throw new AdfException(msg,
                                   "WARNING");
        }
    }

    // InterviewEventListener Interface implementation
    public void onStartInterview(InterviewSession interviewSession) throws Exception {}

    /**
     * Every callback has an empty body. The registration only satisfies the listener contract, and
     * no session event changes this page's state.
     */
    public void onResumeInterview(InterviewSession interviewSession) throws Exception {}

    public void beforeRenderScreen(InterviewScreen interviewScreen) throws Exception {}

    public void onDataChange(InterviewScreen interviewScreen) throws Exception {}

    public void onInterviewSubmit(InterviewSession interviewSession) throws Exception {}

    public void onCheckpoint(byte[] checkpointData) throws Exception {}

    public void onRestart() throws Exception {}

    public void onExit(String reason) throws Exception {}

}
