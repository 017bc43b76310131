package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Data control for the condition detail screens: loads or creates the single condition detail
 * object and publishes its lookup lists to page flow scope.
 */
@SuppressWarnings("oracle.jdeveloper.java.insufficient-catch-block")
public class CGBaseDataControl extends BaseMobileDataControl {
 private final Class LOG_CLASS = this.getClass();

    //To Fetch the condition detail data and the lookups needed to edit it
    public void fetchConditionEdit() {

        final String LOG_METHOD = "fetchConditionEdit()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> conditionDetailQueryNames = new ArrayList<String>();
        CollectionOfPersistenceObjects mconditionDetailCollection;
        PersistenceObject mConditionDetailPO;

        conditionDetailQueryNames.add("default");

        try {
            // Only the first 500 rows (offsets 0 to 499) are fetched, and only the first one is
            // used below.
            fetchObjects("__ORACO__Condition_cDetail", conditionDetailQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            mconditionDetailCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__Condition_cDetail");
            // With no rows, the lookups are not set and the exit log is skipped.
            if (CommonUtilBean.isEmpty(mconditionDetailCollection)) {
                return;
            }
            mConditionDetailPO = (PersistenceObject) mconditionDetailCollection.get(0);
            
            //Convert Compliant_Store_Percentage into a percentage from the local fraction value
                BigDecimal compliantStorePercentage = BigDecimal.ZERO;
               // An absent or empty value leaves the field untouched; anything that is not a plain
               // decimal string throws, which skips the lookups below and is only logged.
               String compliantStorePercentageString = (String) mConditionDetailPO.get("__ORACO__CompliantStorePercentage_c");
               if (compliantStorePercentageString == null ||compliantStorePercentageString.isEmpty()) {
               } else {
                   compliantStorePercentage = new BigDecimal(compliantStorePercentageString);  
                   // Stored as a fraction, shown as a percentage: "0.8567" becomes 85.6700, then
                   // rounds half up to 85.67 and is written back as "85.67". The field is
                   // overwritten in place, so running this twice on the same object would scale it
                   // again.
                   compliantStorePercentage =  compliantStorePercentage.multiply(new   BigDecimal("100"));
                   compliantStorePercentage = compliantStorePercentage.setScale(2,RoundingMode.HALF_UP);
                   mConditionDetailPO.put("__ORACO__CompliantStorePercentage_c",compliantStorePercentage.toPlainString());
                   
               }
                                                  
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ConditionTargetCodeLookupCodes}", fetchLookupDataFromLocalDB("ORA_ACO_CONDITION_TGT_OP"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.DefaultComplianceLookupCodes}", fetchLookupDataFromLocalDB("ORA_ACO_CNTRCT_DEF_COMPLIANCE"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__Type_cLov}", fetchLookupDataFromLocalDB("ORA_ACO_CONDITION_TYPE"));
            
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }
    
    //Prepares a new, empty condition detail object and the lookups needed to create it
    @SuppressWarnings("oracle.jdeveloper.java.semantic-warning")
    public void fetchConditionCreate() {

        // This name is what appears in the entry, exit and exception logs for this method.
        final String LOG_METHOD = "fetchBenefitCreate()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
            JSONObject mJSONObject = Utility.readJsonFromString("{}");
            CollectionOfPersistenceObjects mActivityCollection = new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__Condition_cDetail"));
            PersistenceObject mActivityPO = new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__Condition_cDetail"), mJSONObject, true);
            mActivityPO.setNewObject(true);
            // The id read from conditionId is stored under the benefit id field; a missing value
            // is stored as null.
            String benefitId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.conditionId}");
            mActivityPO.putXXX("__ORACO__Benefit_Id_c", benefitId);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ConditionTargetCodeLookupCodes}", fetchLookupDataFromLocalDB("ORA_ACO_CONDITION_TGT_OP"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.DefaultComplianceLookupCodes}", fetchLookupDataFromLocalDB("ORA_ACO_CNTRCT_DEF_COMPLIANCE"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__Type_cLov}", fetchLookupDataFromLocalDB("ORA_ACO_CONDITION_TYPE"));
           
            // The new object is placed at index 0 so it is the row the screen binds to, matching
            // what the edit path reads.
            mActivityCollection.add(0, mActivityPO);
            super.put("__ORACO__Condition_cDetail", mActivityCollection);
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
}
