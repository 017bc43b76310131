package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

/**
 * Base data control whose fetch methods load records under fixed type keys through fetchObjects,
 * then read them back with super.get and publish derived values to page flow scope or back into
 * the stored data.
 */
public class CGBaseDataControl extends BaseMobileDataControl {

    /**
     * Taken from the runtime class, so log lines from a subclass carry the subclass name.
     */
    private final Class LOG_CLASS = this.getClass();


    /**
     * Fetches Benefit Detail Object
     */
    public void fetchBenefitDetail() {
        // Log method entry
        final String LOG_METHOD = "fetchBenefitDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<String> benefitDetailQueryNames = new ArrayList<String>();
        benefitDetailQueryNames.add("default");

        try {
            fetchObjects("__ORACO__Benefit_cDetail", benefitDetailQueryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects mbenefitDetailCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__Benefit_cDetail");

            // An empty result returns before any lookup is fetched, so no page flow meaning is
            // set.
            if (CommonUtilBean.isEmpty(mbenefitDetailCollection)) {
                return;
            }

            // Only the first record is read, since the detail fetch is expected to return one
            // benefit.
            final PersistenceObject mBenefitDetailPO = (PersistenceObject)mbenefitDetailCollection.get(0);

            // Fetch codes of the fields which has to be fetched from lookups
            String mVisitStatusCode = (String)mBenefitDetailPO.get("__ORACO__Type_c");
            String mComplainceCode = (String)mBenefitDetailPO.get("__ORACO__ComplianceFrequency_c");
            String mBenefitApplyCode = (String)mBenefitDetailPO.get("__ORACO__ConditionRelationship_c");
            String mFundingMethodCode = (String)mBenefitDetailPO.get("__ORACO__FundingMethod_c");
            String mDiscountTypeCode = (String)mBenefitDetailPO.get("__ORACO__DiscountType_c");
            String mLoyaltyLevelCode = (String)mBenefitDetailPO.get("__ORACO__LoyaltyLevel_c");
            String mBenefitPayPrefCode = (String)mBenefitDetailPO.get("__ORACO__PaymentPreference_c");
            
            //Convert fraction discount percentage in whole number and percentage
            BigDecimal discountPercentage = BigDecimal.ZERO;
            String discountPercentageString =
                (String)mBenefitDetailPO.get("__ORACO__DiscountPercentage_c");
            // A null or empty percentage leaves the field untouched, with no "%" added.
            if(discountPercentageString != null && !discountPercentageString.isEmpty()) {
            // The stored fraction becomes a display string, for example "0.125" gives 12.50 and is
            // written back as "12.50%", and "0.12345" rounds HALF_UP to "12.35%". A value that is
            // not numeric throws here, the outer catch logs it, and none of the lookup meanings
            // below get set.
            discountPercentage = new BigDecimal(discountPercentageString);          
            discountPercentage = discountPercentage.multiply(new BigDecimal("100"));
            discountPercentage = discountPercentage.setScale(2,RoundingMode.HALF_UP);
            mBenefitDetailPO.put("__ORACO__DiscountPercentage_c", discountPercentage.toString()+"%");
            }

            /* Fetch & set benefit type meaning and code */

            final HashMap<String, String> mStatusCodeLookupValues =
                fetchLookupsInHashMap("ORA_ACO_BENEFIT_TYPE");
            // Each meaning is published only when its code is found in the lookup. A null or
            // unknown code leaves any earlier page flow value in place rather than clearing it.
            if (null != mStatusCodeLookupValues && mStatusCodeLookupValues.containsKey(mVisitStatusCode)) {
                String mStatusMeaning = mStatusCodeLookupValues.get(mVisitStatusCode);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__Type_cMeaning}", mStatusMeaning);
                // The raw type code is published next to its meaning. The other fields publish
                // only the meaning.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__Type_c}", mVisitStatusCode);
            }

            final HashMap<String, String> mLoyaltyLookupValues =
                fetchLookupsInHashMap("ORA_ACO_ACCOUNT_LOYALTY_LEVEL");
            if (null != mLoyaltyLookupValues && mLoyaltyLookupValues.containsKey(mLoyaltyLevelCode)) {
                String mLoyaltyLevel = mLoyaltyLookupValues.get(mLoyaltyLevelCode);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__LoyaltyLevel_cLov}", mLoyaltyLevel);
            }

            final HashMap<String, String> mComplainceCodeLookupValues =
                fetchLookupsInHashMap("ORA_ACO_BENEFIT_COMP_FRQ");
            if (null != mComplainceCodeLookupValues &&
                mComplainceCodeLookupValues.containsKey(mComplainceCode)) {
                String mComplainceMeaning = mComplainceCodeLookupValues.get(mComplainceCode);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__ComplianceFrequency_cMeaning}",
                                              mComplainceMeaning);
            }
            
            final HashMap<String, String> mBenefitPayPrefLookupValues =
                fetchLookupsInHashMap("ORA_ACO_CNTRCT_PAY_PREF");
            if (null != mBenefitPayPrefLookupValues &&
                mBenefitPayPrefLookupValues.containsKey(mBenefitPayPrefCode)) {
                String mBenefitPayPrefMeaning = mBenefitPayPrefLookupValues.get(mBenefitPayPrefCode);
                // This key carries a "CG" prefix that the other meaning keys lack, so the page
                // must read it under this exact name.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.CG__ORACO__PaymentPreference_cMeaning}",
                                              mBenefitPayPrefMeaning);
            }

            final HashMap<String, String> mBenefitApplyLookupValues =
                fetchLookupsInHashMap("ORA_ACO_BENEFIT_COND_REL");
            if (null != mBenefitApplyLookupValues &&
                mBenefitApplyLookupValues.containsKey(mBenefitApplyCode)) {
                String mBenefitApplyMeaning = mBenefitApplyLookupValues.get(mBenefitApplyCode);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__ConditionRelationship_cMeaning}",
                                              mBenefitApplyMeaning);
            }

            final HashMap<String, String> mFundingMethodLookupValues =
                fetchLookupsInHashMap("ORA_ACO_FUNDING_METHOD");
            if (null != mFundingMethodLookupValues &&
                mFundingMethodLookupValues.containsKey(mFundingMethodCode)) {
                String mFundingMethodMeaning = mFundingMethodLookupValues.get(mFundingMethodCode);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__FundingMethod_cMeaning}",
                                              mFundingMethodMeaning);
            }

            final HashMap<String, String> mDiscoundTypeLookupValues =
                fetchLookupsInHashMap("ORA_ACO_DISCOUNT_METHOD_2");
            if (null != mDiscoundTypeLookupValues &&
                mDiscoundTypeLookupValues.containsKey(mDiscountTypeCode)) {
                String mDiscoundTypeMeaning = mDiscoundTypeLookupValues.get(mDiscountTypeCode);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__DiscountType_cMeaning}",
                                              mDiscoundTypeMeaning);
            }
        } catch (final Exception e) {
            // Log exception
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        // Log method exit
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Fetches Contract Term Detail Object
     */
    public void fetchContractTermDetail() {
        // Log method entry
        final String LOG_METHOD = "fetchContractTermDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        String itemKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
        try {
            fetchObjects("__ORACO__Term_cDetail", queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects mConditionCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__Term_cDetail");

            // The fetch is made only to load the stored collection. Nothing is read from it here,
            // and the empty check just stops early.
            if (CommonUtilBean.isEmpty(mConditionCollection)) {
                return;
            }
        } catch (final Exception e) {
            // Log exception
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        // Log method exit
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Fetches ComplianceHistory Object as Master
     */
    public void fetchComplianceHistoryMaster() {
        // Log method entry
        final String LOG_METHOD = "fetchComplianceHistoryMaster()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<String> complianceHistoryMasterQueryNames = new ArrayList<String>();
        complianceHistoryMasterQueryNames.add("default");

        // This call sits outside any try block, so an exception thrown by the fetch reaches the
        // caller and the exit log is not written.
        fetchObjects("__ORACO__ComplianceHistory_cMaster", complianceHistoryMasterQueryNames, 0, 499,
                         "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        // Log method exit
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * Fetches ComplianceHistory Object as Details
     */
    public void fetchComplianceHistoryDetail() {
        // Log method entry
        final String LOG_METHOD = "fetchComplianceHistoryDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<String> complianceHistoryDetailQueryNames = new ArrayList<String>();
        complianceHistoryDetailQueryNames.add("default");

        fetchObjects("__ORACO__ComplianceHistory_cDetail", complianceHistoryDetailQueryNames, 0, 499,
                         "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            // Get the compliance history detail record
            CollectionOfPersistenceObjects compliantsCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ComplianceHistory_cDetail");
            // With no detail record, isEditable, benefitId and distributionIndex keep whatever
            // values they had before.
            if(!CommonUtilBean.isEmpty(compliantsCollection)) {
            PersistenceObject complianceRecord  = (PersistenceObject)compliantsCollection.get(0);
          //Keep the benefit Id and distribution index to fetch the last distribution for that benefit. 
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}", complianceRecord.get("__ORACO__Benefit_Id_c"));
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.distributionIndex}", complianceRecord.get("__ORACO__DistributionIndex_c"));
          ArrayList<String> complianceHistoryMasterQueryNames = new ArrayList<String>();
              complianceHistoryMasterQueryNames.add("latestcompliancequery");
              // This replaces whatever the earlier master fetch stored under the same key with the
              // "latestcompliancequery" result.
              fetchObjects("__ORACO__ComplianceHistory_cMaster", complianceHistoryMasterQueryNames, 0, 499,
                               "default",
                               TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
              CollectionOfPersistenceObjects compliantsMasterCollection =
                  (CollectionOfPersistenceObjects)super.get("__ORACO__ComplianceHistory_cMaster");

              // The record stays editable only when no earlier compliance entry exists for the
              // benefit. Any match locks it.
              if (CommonUtilBean.isEmpty(compliantsMasterCollection)) {
                  AdfmfJavaUtilities.setELValue("#{pageFlowScope.isEditable}", true);
              }else {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.isEditable}", false);
                }
            }
        // Log method exit
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Fetches ComplianceHistory Object on Edit
     */
    public void fetchComplianceHistoryEdit() {
        // Log method entry
        final String LOG_METHOD = "fetchComplianceHistoryEdit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String demoMode =(String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.complianceHistoryId}");
        ArrayList<String> complianceHistoryDetailQueryNames = new ArrayList<String>();
        complianceHistoryDetailQueryNames.add("default");

        fetchObjects("__ORACO__ComplianceHistory_cDetail", complianceHistoryDetailQueryNames, 0, 499,
                         "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects compliantsCollection =
            (CollectionOfPersistenceObjects)super.get("__ORACO__ComplianceHistory_cDetail");
        // With no record, the old value keys are not reset and keep any earlier values.
        if(!CommonUtilBean.isEmpty(compliantsCollection)) {
        PersistenceObject complianceRecord  = (PersistenceObject)compliantsCollection.get(0);
        
        // The current compliant flag and attainment percentage are kept before editing, so they
        // can later be compared with the edited values.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.compliantOldValue}", complianceRecord.get("__ORACO__Compliant_c"));
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.percentageOldValue}", complianceRecord.get("__ORACO__BenefitAttainmentPerc_c"));
        }

        // Log method exit
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Fetches Conditions
     */
    public void fetchCondition() {
        // Log method entry
        final String LOG_METHOD = "fetchCondition()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<String> conditionMasterQueryNames = new ArrayList<String>();
        conditionMasterQueryNames.add("default");

        TypeLibrary tlib = TypeLibrary.getInstance();
        // A fresh collection of the same type is filled below and then replaces the stored one.
        // This way the fetched collection is not changed while it is being iterated.
        CollectionOfPersistenceObjects mainCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__Condition_cMaster"));
        try {
            fetchObjects("__ORACO__Condition_cMaster", conditionMasterQueryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects mConditionCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__Condition_cMaster");

            // On an empty result the stored collection is not replaced.
            if (CommonUtilBean.isEmpty(mConditionCollection)) {
                return;
            }

            final HashMap<String, String> mConditionTypeLookupValues =
                fetchLookupsInHashMap("ORA_ACO_CONDITION_TYPE");

            final HashMap<String, String> mTargetLookupValues =
                fetchLookupsInHashMap("ORA_ACO_CONDITION_TGT_OP");
            
            //set lookup meanings on each condition
            for (final PersistenceObject conditionPO : mConditionCollection) {
                    String mTypeCode = (String)conditionPO.get("__ORACO__Type_c");
                String mTargetCode = (String)conditionPO.get("__ORACO__TargetOperation_c");
                // A condition whose type or target code has no lookup entry is still added, just
                // without that display value.
                if (null != mConditionTypeLookupValues && mConditionTypeLookupValues.containsKey(mTypeCode)) {
                    String mTypeMeaning = mConditionTypeLookupValues.get(mTypeCode);
                    conditionPO.putXXX("conditionType",mTypeMeaning);
                    
                }
                    if (null != mTargetLookupValues && mTargetLookupValues.containsKey(mTargetCode)) {
                        String mTargetMeaning = mTargetLookupValues.get(mTargetCode);
                        conditionPO.putXXX("target",mTargetMeaning);
                }
                    // Every condition is added whether or not a lookup matched, so the rebuilt
                    // list keeps the count and order of the fetched one.
                    mainCollection.add(conditionPO);
                }
            // This runs only after every condition is processed. If an exception is thrown
            // mid-loop, the stored collection stays as fetched.
            super.put("__ORACO__Condition_cMaster", mainCollection);                

        } catch (final Exception e) {
            // Log exception
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        // Log method exit
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

}
