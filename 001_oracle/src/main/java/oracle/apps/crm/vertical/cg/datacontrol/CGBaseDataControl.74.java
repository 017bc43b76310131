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
 * Data control for the condition, guard, accrual schedule and contract pages. Each fetch method
 * loads one collection and then rewrites some of its fields in place into display form, such as
 * percentages or lookup meanings, before the page binds to them.
 */
public class CGBaseDataControl extends BaseMobileDataControl {
  private final  Class LOG_CLASS = this.getClass();

  public void fetchConditionDetail() {
    final String LOG_METHOD = "fetchConditionDetail()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    // The condition detail query reads pageFlowScope.conditionId. When it is null or empty, it is
    // filled from the itemKey expression and read back before the fetch runs.
    String demoMode = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.conditionId}");
    if (null == demoMode || demoMode.isEmpty()) {
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.conditionId}", "#{pageFlowScope.itemKey}");
      demoMode = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.conditionId}");
    }

    ArrayList<String> conditionDetailQueryNames = new ArrayList<String>();
    conditionDetailQueryNames.add("default");

    try {
      // Up to 500 rows (indexes 0 to 499) may load, but only the first record is used below.
      this.fetchObjects("__ORACO__Condition_cDetail", conditionDetailQueryNames, 0, 499, "default",
                        TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects mconditionDetailCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__Condition_cDetail");

      // With no record there is nothing to format, so the method returns without setting any
      // page-flow values. Values from an earlier call stay in place.
      if (CommonUtilBean.<Object>isEmpty(mconditionDetailCollection)) {
        return;
      }

      PersistenceObject mConditionDetailPO = mconditionDetailCollection.get(0);

      String mConditionVisitStatusCode = (String)mConditionDetailPO.get("__ORACO__Type_c");
      String mCOnditionTargetCode = (String)mConditionDetailPO.get("__ORACO__TargetOperation_c");
      String mDefaultComplianceCode = (String)mConditionDetailPO.get("__ORACO__DefaultCompliance_c");

      BigDecimal compliantStorePercentage = BigDecimal.ZERO;
      String compliantStorePercentageString = (String)mConditionDetailPO.get("__ORACO__CompliantStorePercentage_c");

      // The stored value is a fraction and is shown as a whole-number percent. For example,
      // "0.875" times 100 gives 87.500, which rounds HALF_UP at scale 0 to 88 and is stored as
      // "88%". A null or empty value leaves the field untouched.
      if (compliantStorePercentageString != null && !compliantStorePercentageString.isEmpty()) {
        compliantStorePercentage = new BigDecimal(compliantStorePercentageString);
        compliantStorePercentage = compliantStorePercentage.multiply(new BigDecimal("100"));
        compliantStorePercentage = compliantStorePercentage.setScale(0, RoundingMode.HALF_UP);
        // This overwrites the record field itself, so the field now holds display text and no
        // longer parses as a number. The conversion must not run twice on the same loaded record.
        mConditionDetailPO.put("__ORACO__CompliantStorePercentage_c", compliantStorePercentage.toPlainString() + '%');
      }

      HashMap<String, String> mTypeStatusCodeLookupValues = fetchLookupsInHashMap("ORA_ACO_CONDITION_TYPE");
      // The type meaning and the raw type code are published only when the code is found in the
      // lookup. Otherwise both keep any earlier page-flow value.
      if (null != mTypeStatusCodeLookupValues && mTypeStatusCodeLookupValues.containsKey(mConditionVisitStatusCode)) {
        String mCOnditionTypeStatusMeaning = mTypeStatusCodeLookupValues.get(mConditionVisitStatusCode);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.Condition__ORACO__Type_cMeaning}", mCOnditionTypeStatusMeaning);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.Condition__ORACO__Type_c}", mConditionVisitStatusCode);
      }
      HashMap<String, String> mConditionTargetCodeLookupValues = fetchLookupsInHashMap("ORA_ACO_CONDITION_TGT_OP");
      if (null != mConditionTargetCodeLookupValues && mConditionTargetCodeLookupValues.containsKey(mCOnditionTargetCode)) {
        String mConditionTargetMeaning = mConditionTargetCodeLookupValues.get(mCOnditionTargetCode);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__TargetOperation_cMeaning}", mConditionTargetMeaning);
      } else {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__TargetOperation_cMeaning}", null);
      }
      HashMap<String, String> mDefaultComplianceLookupValues = fetchLookupsInHashMap("ORA_ACO_CNTRCT_DEF_COMPLIANCE");
      if (null != mDefaultComplianceLookupValues && mDefaultComplianceLookupValues.containsKey(mDefaultComplianceCode)) {
        String mDefaultComplianceMeaning = mDefaultComplianceLookupValues.get(mDefaultComplianceCode);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__DefaultCompliance_cMeaning}", mDefaultComplianceMeaning);
      }
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, "fetchConditionDetail()", e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchConditionDetail()");
    CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchConditionDetail()");
  }
  
  /**
   * Formats the min and max compliant store percentages of the first guard record. Here the format
   * uses two decimals and a spaced suffix, unlike the whole-number "%" used on the condition
   * detail.
   */
  public void fetchConditionGuardList() {    
    final String LOG_METHOD = "fetchConditionGuardList()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);     
    
    ArrayList<String> conditionGuardMasterQueryNames = new ArrayList<String>();
    conditionGuardMasterQueryNames.add("default");
    
    this.fetchObjects("__ORACO__ConditionGuard_cMaster", conditionGuardMasterQueryNames, 0, 499, "default",
                      TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    
    CollectionOfPersistenceObjects mconditionGuardCollection = 
      (CollectionOfPersistenceObjects)super.get("__ORACO__ConditionGuard_cMaster");

    if (CommonUtilBean.<Object>isEmpty(mconditionGuardCollection)) {
      return;
    }
    
    PersistenceObject mConditionGuardPO = mconditionGuardCollection.get(0);
      
    BigDecimal mincompliantStorePercentage = BigDecimal.ZERO;
    String mincompliantStorePercentageString = (String)mConditionGuardPO.get("__ORACO__MinimumCompliantStorePercentage_c");

    // For example, "0.12345" times 100 gives 12.34500, which rounds HALF_UP at scale 2 to 12.35
    // and is stored as "12.35 %". A null or empty value is left as is. A non-numeric value throws
    // NumberFormatException, which this method does not catch.
    if (mincompliantStorePercentageString != null && !mincompliantStorePercentageString.isEmpty()) {
      mincompliantStorePercentage = new BigDecimal(mincompliantStorePercentageString);
      mincompliantStorePercentage = mincompliantStorePercentage.multiply(new BigDecimal("100"));
      mincompliantStorePercentage = mincompliantStorePercentage.setScale(2, RoundingMode.HALF_UP);
      mConditionGuardPO.put("__ORACO__MinimumCompliantStorePercentage_c", mincompliantStorePercentage.toString() + " %");
    }
    
    BigDecimal maxcompliantStorePercentage = BigDecimal.ZERO;
    String maxcompliantStorePercentageString = (String)mConditionGuardPO.get("__ORACO__MaximumCompliantStorePercentage_c");

    if (maxcompliantStorePercentageString != null && !maxcompliantStorePercentageString.isEmpty()) {
      maxcompliantStorePercentage = new BigDecimal(maxcompliantStorePercentageString);
      maxcompliantStorePercentage = maxcompliantStorePercentage.multiply(new BigDecimal("100"));
      maxcompliantStorePercentage = maxcompliantStorePercentage.setScale(2, RoundingMode.HALF_UP);
      mConditionGuardPO.put("__ORACO__MaximumCompliantStorePercentage_c", maxcompliantStorePercentage.toString() + " %");
    }    
           
    CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchConditionGuardList()"); 
  }
  
  /**
   * Same percentage formatting as fetchConditionGuardList, but applied to the detail collection.
   */
  public void fetchConditionGuardDetail() {
    final String LOG_METHOD = "fetchConditionGuardDetail()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
    ArrayList<String> conditionGuardDetailQueryNames = new ArrayList<String>();
    conditionGuardDetailQueryNames.add("default");
    this.fetchObjects("__ORACO__ConditionGuard_cDetail", conditionGuardDetailQueryNames, 0, 499, "default",
                    TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    
    CollectionOfPersistenceObjects mconditionGuardDetailCollection = 
      (CollectionOfPersistenceObjects)super.get("__ORACO__ConditionGuard_cDetail");

    if (CommonUtilBean.<Object>isEmpty(mconditionGuardDetailCollection)) {
      return;
    }
    
    PersistenceObject mConditionGuardDetailPO = mconditionGuardDetailCollection.get(0);

    BigDecimal mincompliantStorePercentage = BigDecimal.ZERO;
    String mincompliantStorePercentageString = (String)mConditionGuardDetailPO.get("__ORACO__MinimumCompliantStorePercentage_c");

    if (mincompliantStorePercentageString != null && !mincompliantStorePercentageString.isEmpty()) {
      mincompliantStorePercentage = new BigDecimal(mincompliantStorePercentageString);
      mincompliantStorePercentage = mincompliantStorePercentage.multiply(new BigDecimal("100"));
      mincompliantStorePercentage = mincompliantStorePercentage.setScale(2, RoundingMode.HALF_UP);
      mConditionGuardDetailPO.put("__ORACO__MinimumCompliantStorePercentage_c", mincompliantStorePercentage.toString() + " %");
    }
    
    BigDecimal maxcompliantStorePercentage = BigDecimal.ZERO;
    String maxcompliantStorePercentageString = (String)mConditionGuardDetailPO.get("__ORACO__MaximumCompliantStorePercentage_c");

    if (maxcompliantStorePercentageString != null && !maxcompliantStorePercentageString.isEmpty()) {
      maxcompliantStorePercentage = new BigDecimal(maxcompliantStorePercentageString);
      maxcompliantStorePercentage = maxcompliantStorePercentage.multiply(new BigDecimal("100"));
      maxcompliantStorePercentage = maxcompliantStorePercentage.setScale(2, RoundingMode.HALF_UP);
      mConditionGuardDetailPO.put("__ORACO__MaximumCompliantStorePercentage_c", maxcompliantStorePercentage.toString() + " %");
    }   
    
    CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchConditionGuardDetail()");
  }
  
  /**
   * Builds display fields minimumValue, maximumValue and guardType on the first benefit guard.
   * Which source fields are used depends on the guard type code.
   */
  public void fetchBenefitGuardMaster() {    
    final String LOG_METHOD = "fetchBenefitGuardMaster()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
    ArrayList<String> benefitGuardMasterQueryNames = new ArrayList<String>();
    benefitGuardMasterQueryNames.add("default");
    
    this.fetchObjects("__ORACO__BenefitGuard_cMaster", benefitGuardMasterQueryNames, 0, 499, "default",
                              TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    
    CollectionOfPersistenceObjects mbenefitGuardCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__BenefitGuard_cMaster");
    
    if (CommonUtilBean.<Object>isEmpty(mbenefitGuardCollection)) {
      return;
    }
    
    PersistenceObject mbenefitGuardPO = mbenefitGuardCollection.get(0);     
    String mGuardTypeCode = (String)mbenefitGuardPO.get("__ORACO__GuardType_c");
    
    String minimumValue = "";
    String maximumValue = "";
    
    // Only percentage guards get a "%" suffix, with no space. Amount and price values are copied
    // as stored. Any other code leaves both values empty.
    switch (mGuardTypeCode) {
          case "ORA_ACO_DISCOUNT_PERCENTAGE":
              // A blank percentage becomes null here instead of "%" alone. The null is turned into
              // "" below.
              minimumValue = isNullorEmptyString(((String)mbenefitGuardPO.get("__ORACO__MinimumPercentage_c")))?null:(mbenefitGuardPO.get("__ORACO__MinimumPercentage_c")+"%"); 
               maximumValue = isNullorEmptyString((String)mbenefitGuardPO.get("__ORACO__MaximumPercentage_c"))?null:(mbenefitGuardPO.get("__ORACO__MaximumPercentage_c")+"%");
              break;
          case "ORA_ACO_DISCOUNT_AMOUNT":
              minimumValue = (String)mbenefitGuardPO.get("__ORACO__MinimumAmount_c");
              maximumValue = (String)mbenefitGuardPO.get("__ORACO__MaximumAmount_c");
              break;
        case "ORA_ACO_DISCOUNT_PRICE":
              minimumValue = (String)mbenefitGuardPO.get("__ORACO__MinimumPrice_c");
              maximumValue = (String)mbenefitGuardPO.get("__ORACO__MaximumPrice_c");
              break;
    }
    
    // The page always receives a string, never null, for both bounds.
    minimumValue = isNullorEmptyString(minimumValue) ? "":minimumValue;
    maximumValue = isNullorEmptyString(maximumValue) ? "":maximumValue;
    
    // These are extra attributes written with putXXX rather than stored fields. The guard type
    // code itself is left unchanged.
    mbenefitGuardPO.putXXX("minimumValue", minimumValue);
    mbenefitGuardPO.putXXX("maximumValue", maximumValue);
    
    HashMap<String, String> mGuardTypeLookupValues = fetchLookupsInHashMap("ORA_ACO_DISCOUNT_METHOD_2");
    // The guardType attribute is set only when the code has a meaning in the discount-method
    // lookup.
    if (null != mGuardTypeLookupValues && mGuardTypeLookupValues.containsKey(mGuardTypeCode)) {
      String mGuardTypeMeaning = mGuardTypeLookupValues.get(mGuardTypeCode);
      mbenefitGuardPO.putXXX("guardType", mGuardTypeMeaning);      
    } 
    
    CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchBenefitGuardMaster()");
  }
  
  public void fetchDistributionScheduleMaster() { 
    final String LOG_METHOD = "fetchDistributionScheduleMaster()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
    ArrayList<String> distributionScheduleMasterQueryNames = new ArrayList<String>();
    distributionScheduleMasterQueryNames.add("default");
    
    this.fetchObjects("__ORACO__ManualAccrualSched_cMaster", distributionScheduleMasterQueryNames, 0, 499, "default",
                        TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    
    CollectionOfPersistenceObjects mdistributionScheduleCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ManualAccrualSched_cMaster");

    if (CommonUtilBean.<Object>isEmpty(mdistributionScheduleCollection)) {
      return;
    }

    // Unlike the other fetches, every loaded schedule row is formatted, not just the first. Rows
    // with an empty accrual percentage are left as stored.
    for (PersistenceObject mDSDetailPO : mdistributionScheduleCollection) {
      BigDecimal accrualPercentage = BigDecimal.ZERO;
      String accrualPercentageString = (String)mDSDetailPO.get("__ORACO__AccrualPercentage_c");
      
      if (accrualPercentageString != null && !accrualPercentageString.isEmpty()) {
        accrualPercentage = new BigDecimal(accrualPercentageString);
        // For example, "0.25" becomes 25.00 and then "25.00 %".
        accrualPercentage = accrualPercentage.multiply(new BigDecimal("100"));
        accrualPercentage = accrualPercentage.setScale(2, RoundingMode.HALF_UP);
        mDSDetailPO.put("__ORACO__AccrualPercentage_c", accrualPercentage.toString() + " %");  
      }          
    }

    CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchDistributionScheduleMaster()");  
  }
    
  /**
   * Same accrual formatting as the master list, applied only to the first detail record.
   */
  public void fetchDistributionScheduleDetail() {    
    final String LOG_METHOD = "fetchDistributionScheduleDetail()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
    ArrayList<String> distributionScheduleDetailQueryNames = new ArrayList<String>();
    distributionScheduleDetailQueryNames.add("default");
    
    this.fetchObjects("__ORACO__ManualAccrualSched_cDetail", distributionScheduleDetailQueryNames, 0, 499, "default",
                        TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    
    CollectionOfPersistenceObjects mdistributionScheduleDetailCollection = 
      (CollectionOfPersistenceObjects)super.get("__ORACO__ManualAccrualSched_cDetail");

    if (CommonUtilBean.<Object>isEmpty(mdistributionScheduleDetailCollection)) {
      return;
    }

    PersistenceObject mDSDetailPO = mdistributionScheduleDetailCollection.get(0);
    
    BigDecimal accrualPercentage = BigDecimal.ZERO;
    String accrualPercentageString = (String)mDSDetailPO.get("__ORACO__AccrualPercentage_c");

    if (accrualPercentageString != null && !accrualPercentageString.isEmpty()) {
      accrualPercentage = new BigDecimal(accrualPercentageString);
      accrualPercentage = accrualPercentage.multiply(new BigDecimal("100"));
      accrualPercentage = accrualPercentage.setScale(2, RoundingMode.HALF_UP);
      mDSDetailPO.put("__ORACO__AccrualPercentage_c", accrualPercentage.toString() + " %");  
    }      

    CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchDistributionScheduleDetail()");
  }
   
  public void fetchContractEdit() {
    final String LOG_METHOD = "fetchContractEdit()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    try {

      ArrayList<String> contractsQueryNames = new ArrayList<String>();
      contractsQueryNames.add("default");
      
      // Only one contract row is requested (range 0 to 1). The edit page works on a single record.
      this.fetchObjects("__ORACO__CGContract_cDetail", contractsQueryNames, 0, 1, "default",
                        TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects mcontractDetailCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__CGContract_cDetail");
      
      ArrayList<String> queryNames = new ArrayList<String>();
      queryNames.add("default");

      this.fetchObjects("CurrenciesSelectOneListOfValues", queryNames, 0, 499, "default",
                           TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects lovDetailCollection = (CollectionOfPersistenceObjects)super.get("CurrenciesSelectOneListOfValues");  
      
      // The currency list is built from the CurrenciesSelectOneListOfValues collection, which is
      // fetched just above. The frequency and initiative lists come from local lookup data.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.CurrencyLookupCodes}",
                                            fetchShapeTypeDataFromLocalDB(lovDetailCollection));
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContractFrequencyLookupCodes}",
                                            fetchLookupDataFromLocalDB("ORA_ACO_CONTR_SETTLE_FRQ"));
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.InitiativeLookupCodes}",
                                            fetchLookupDataFromLocalDB("ORA_ACO_CNTRCT_INI_TYPE"));

      // The same page-flow key is used on the condition detail page for a single meaning. Here it
      // receives the full default-compliance lookup data.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__DefaultCompliance_cMeaning}",
                                 fetchLookupDataFromLocalDB("ORA_ACO_CNTRCT_DEF_COMPLIANCE"));                                            
                                 
      // This assumes the contract fetch returned a row. If the collection is empty, the exception
      // goes to the catch below and the status lookup is skipped.
      PersistenceObject mContractDetailPO = mcontractDetailCollection.get(0);

      String mStatusCode = (String) mContractDetailPO.get("__ORACO__Status_c");
      
      // A blank status is treated as DRAFT so that a new contract still resolves to a status
      // meaning.
      if (null == mStatusCode || mStatusCode.isEmpty()) mStatusCode = "DRAFT";
      
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContractPrintTemplateRecordName}",
                                 mContractDetailPO.get("__ORACO__PrintTemplate_c")); 

      HashMap<String, String> mStatusLookupValues = fetchLookupsInHashMap("OKC_STATUS");

      // The status meaning is published only when the OKC_STATUS lookup contains the code.
      if (null != mStatusLookupValues && mStatusLookupValues.containsKey(mStatusCode)) {
        String mStatusMeaning = mStatusLookupValues.get(mStatusCode);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.C__ORACO__Status_cMeaning}", mStatusMeaning);
      }      
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, "fetchContractEdit()", e);
    };
    CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchContractEdit()");
  }
}
