/*
 * Fetches a survey template by id through the inherited fetchObjects/get machinery and returns it
 * either as the raw persistence object or as an XML seed-data document built from its parameter
 * collection. Both methods write the id to pageFlowScope.surveyTemplateId before fetching, because
 * fetchObjects is not given the id as an argument. Both then read only the first entry of the
 * "__ORACO__SurveyTemplate_cDetail" collection. In demo mode the query-name list passed to the
 * fetch stays empty. Exceptions are logged and swallowed, so callers get an empty string or null
 * instead of an error.
 */
package oracle.apps.crm.vertical.cg.datacontrol;

import java.util.ArrayList;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

/*
 * SurveyDataControl
 */
public class SurveyDataControl extends CGBaseDataControl {

    /**
     * Resolved from the runtime class, so a subclass instance logs under its own class name.
     */
    private final Class LOG_CLASS = this.getClass();

    /***************************************************************************
     * Method to build seed data
     * @return seedData
     */
    public String getSeedData(String surveyTemplateId) {
        final String LOG_METHOD = "getSeedData()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // Fixed XML prologue and wrapper. The per-parameter attributes built below are placed
        // between SEED_DATA_START and SEED_DATA_END.
        final String SEED_DATA_START = "<?xml version=\"1.0\" ?>" +
                "<session-data locale=\"en-US\">" +
                "<entity id=\"global\">" +
                "<instance id=\"global\">";
        final String SEED_DATA_END = "</instance></entity></session-data>";
        // The placeholders are replaced textually. For example, name "A" and value "B" give
        // <attribute id="A"><text-val>B</text-val></attribute>.
        final String SEED_DATA_ATTR_TEMPLATE =
            "<attribute id=\"{seedParamName}\"><text-val>{seedParamValue}</text-val></attribute>";
        StringBuffer seedData = new StringBuffer();
        String paramName = null;
        String paramValue = null;
        ArrayList<String> queryNames = new ArrayList<>();
        try {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.surveyTemplateId}", surveyTemplateId);
            // Only outside demo mode is the "default" query name added. In demo mode fetchObjects
            // receives an empty list.
            if (!isDemoMode()) {
                queryNames.add("default");
            }
            // Rows 0 to 499 are requested. DATA_FETCH_SOURCE.valueOf throws
            // IllegalArgumentException if the policy string matches no constant, and that
            // exception ends in the catch block below.
            fetchObjects("__ORACO__SurveyTemplate_cDetail", queryNames, 0, 499, "default",
                    TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects surveyTemplateList =
                (CollectionOfPersistenceObjects)super.get("__ORACO__SurveyTemplate_cDetail");
            if (!CommonUtilBean.isEmpty(surveyTemplateList)) {
                // Only the first template in the collection is used, even if the fetch returned
                // more.
                PersistenceObject surveyTemplate = (PersistenceObject)surveyTemplateList.get(0);
                CollectionOfPersistenceObjects surveyParams = (CollectionOfPersistenceObjects)surveyTemplate.get("__ORACO__SurveyTempParamCollection_c");
                // The loop assumes the parameter collection is present. If it is null, iteration
                // throws, and the catch block logs the exception.
                for (PersistenceObject currParam : surveyParams) {
                    paramName = (String)currParam.get("__ORACO__ParameterName_c");
                    paramValue = (String)currParam.get("__ORACO__ParameterValue_c");
                    seedData.append(SEED_DATA_ATTR_TEMPLATE.replace("{seedParamName}",
                                                                    paramName).replace("{seedParamValue}",
                                                                                       paramValue));
                }
            }
            // The wrapper is added only when at least one attribute was appended. For two
            // parameters the result is SEED_DATA_START, then two attribute elements, then
            // SEED_DATA_END. This early return skips the exit log, though the finally block still
            // logs seedData.
            if (seedData != null && seedData.length() > 0) {
                return SEED_DATA_START + seedData + SEED_DATA_END;
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        } finally {
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "seedData: " + seedData);
        }
        // Reached when nothing was appended or an exception occurred. The result is then the empty
        // string, or the attributes appended before the failure, without the XML wrapper.
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return seedData.toString();
    }

    /***************************************************************************
     *   getter method for surveyTemplate
     * @return surveyTemplate
     */
    public PersistenceObject getSurveyTemplate(String surveyTemplateId) {
        final String LOG_METHOD = "getSurveyTemplate()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<String> queryNames = new ArrayList<>();
        try {
            // Same scope write and fetch as getSeedData, so calling both methods for one id
            // performs the fetch twice.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.surveyTemplateId}", surveyTemplateId);
            if (!isDemoMode()) {
                queryNames.add("default");
            }
            fetchObjects("__ORACO__SurveyTemplate_cDetail", queryNames, 0, 499, "default",
                    TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects surveyTemplateList =
                (CollectionOfPersistenceObjects)super.get("__ORACO__SurveyTemplate_cDetail");
            if (!CommonUtilBean.isEmpty(surveyTemplateList)) {
                // Returns the first template only. This path also skips the exit log.
                return (PersistenceObject)surveyTemplateList.get(0);
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        // Null means either the fetch produced no templates or an exception was logged above.
        return null;
    }

}
