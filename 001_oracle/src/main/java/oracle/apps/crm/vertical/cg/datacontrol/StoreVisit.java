/*
 * Mutable bean holding fifteen String properties. Each property has one setter and one getter that
 * store and return the value exactly as given, with no validation, conversion or defaulting.
 */
package oracle.apps.crm.vertical.cg.datacontrol;

/*
 * Store visit Bean class
 */
public class StoreVisit {
    /**
     * Every field starts as null and stays null until its setter runs. No getter substitutes a
     * default.
     */
    private String taskId;
    private String taskCode;
    private String taskName;
    /**
     * This value, taskMandatory and isOwner are flag-like but kept as raw strings, so callers must
     * compare the text themselves; nothing here converts them to booleans.
     */
    private String taskCompleted;
    private String activityId;
    private String taskMandatory;
    /**
     * taskReason and rawTaskReason are independent fields: setting one never touches the other.
     */
    private String taskReason;
    private String rawTaskReason;
    private String accountTaskDetailsId;
    private String rowKey;
    private String isOwner;
    private String targetObject;
    private String targetRecordId;
    /**
     * surveyTemplate and surveyTemplateId are stored separately, so keeping them consistent is up
     * to whoever fills the bean.
     */
    private String surveyTemplate;
    private String surveyTemplateId;

    /**
     * Leaves every property null; the bean is populated afterwards through its setters.
     */
    public StoreVisit() {
        super();
    }

    public void setTaskCode(String taskCode) {
        this.taskCode = taskCode;
    }

    public String getTaskCode() {
        return taskCode;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskCompleted(String taskCompleted) {
        this.taskCompleted = taskCompleted;
    }

    public String getTaskCompleted() {
        return taskCompleted;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setTaskMandatory(String taskMandatory) {
        this.taskMandatory = taskMandatory;
    }

    public String getTaskMandatory() {
        return taskMandatory;
    }

    public void setTaskReason(String taskReason) {
        this.taskReason = taskReason;
    }

    public String getTaskReason() {
        return taskReason;
    }

    public void setRawTaskReason(String rawTaskReason) {
        this.rawTaskReason = rawTaskReason;
    }

    public String getRawTaskReason() {
        return rawTaskReason;
    }

    public void setAccountTaskDetailsId(String accountTaskDetailsId) {
        this.accountTaskDetailsId = accountTaskDetailsId;
    }

    public String getAccountTaskDetailsId() {
        return accountTaskDetailsId;
    }
    
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setRowKey(String rowKey) {
        this.rowKey = rowKey;
    }

    public String getRowKey() {
        return rowKey;
    }
    
    public void setIsOwner(String isOwner) {
        this.isOwner = isOwner;
    }

    public String getIsOwner() {
        return isOwner;
    }
    
    public void setTargetObject(String targetObject) {
        this.targetObject = targetObject;
    }

    public String getTargetObject() {
        return targetObject;
    }

    public void setTargetRecordId(String targetRecordId) {
        this.targetRecordId = targetRecordId;
    }

    public String getTargetRecordId() {
        return targetRecordId;
    }
    
    public void setSurveyTemplate(String surveyTemplate) {
        this.surveyTemplate = surveyTemplate;
    }

    public String getSurveyTemplate() {
        return surveyTemplate;
    }
    
    public void setSurveyTemplateId(String surveyTemplateId) {
        this.surveyTemplateId = surveyTemplateId;
    }

    public String getSurveyTemplateId() {
        return surveyTemplateId;
    }

}
