package oracle.apps.crm.vertical.cg.datacontrol;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.javax.faces.model.SelectItem;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {

    private final Class LOG_CLASS = getClass();

    /**
     * Method to Validate and Commit Condition Detail screen changes.
     */
    public String commitConditionDetail() {
        final String LOG_METHOD = "commitConditionDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String RecordName=(String)AdfmfJavaUtilities.getELValue("#{bindings.RecordName.inputValue}");
        String conditionType = (String) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Type_c.inputValue}");
        String storeLevelCompliance=(String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__StoreLevelCompliance_c.inputValue}");
        String strCompliantStorePercentage=(String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__CompliantStorePercentage_c.inputValue}");
        boolean blnStoreLevelCompliant = false;
        boolean blnInvalidCompliantStorePerc = false;
        BigDecimal bigDecCompliantStorePercentage = null;
        // Record name and type are both required; without them nothing is validated or saved and
        // no message is shown.
        if(!isNullorEmptyString(RecordName) &&
            !isNullorEmptyString(conditionType)){
            String isCreateFlow = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");
            try {
                //Check if Condition is with in Guard rails
                if (!"Y".equals(isCreateFlow) && !validateConditionWithGuardRails()) {

                    AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}", CommonUtilBean.getMessageFailSafe("Header.Error1"));
                    AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}", "Condition entered is not with in Guard rails");
                    AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}", "error");
                    AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}", "");
                    AdfmfJavaUtilities.setELValue("#{viewScope.alertNoActionListener}", "");
                    AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}", "");
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "showDialogsPopup", new Object[] {});
                    return "";
                }
                
                try {
                  if (!isNullorEmptyString(storeLevelCompliance)) {
                      // Only the text "true", ignoring case, counts as compliant; any other value
                      // means not compliant.
                      blnStoreLevelCompliant = Boolean.parseBoolean(storeLevelCompliance);
                  }
                
                  if (blnStoreLevelCompliant) {
                    if (!isNullorEmptyString(strCompliantStorePercentage)) {                        
                        bigDecCompliantStorePercentage = new BigDecimal(strCompliantStorePercentage);
                        bigDecCompliantStorePercentage =
                                bigDecCompliantStorePercentage.setScale(0, RoundingMode.HALF_UP);
                        if ((bigDecCompliantStorePercentage.compareTo(BigDecimal.ZERO) < 0) ||
                            (bigDecCompliantStorePercentage.compareTo(new BigDecimal(100)) > 0)) {

                            AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}",
                                                          CommonUtilBean.getMessageFailSafe("Header.Error1"));
                            AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}",
                                                          "Enter a valid Compliant Store Percentage");
                            AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}", "error");
                            AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}", "");
                            AdfmfJavaUtilities.setELValue("#{viewScope.alertNoActionListener}", "");
                            AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}", "");
                            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                      "showDialogsPopup",
                                                                                      new Object[] {});
                            blnInvalidCompliantStorePerc = true;
                        }
                      }else{
                        // Store level compliance without a percentage blocks the commit without an
                        // alert.
                        blnInvalidCompliantStorePerc = true;
                      }
                  }else{
                    //if Store Level complaince is NO then reset the store compliance percentage value
                    AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__CompliantStorePercentage_c.inputValue}", null);
                  } 
                  
                  //Validate Target Operator and Target Value of the Condition
                  CollectionOfPersistenceObjects mConditionDetailCollection =
                      (CollectionOfPersistenceObjects)super.get("__ORACO__Condition_cDetail");
                  if (!CommonUtilBean.isEmpty(mConditionDetailCollection)) {
                      PersistenceObject mConditionDetailPO = (PersistenceObject)mConditionDetailCollection.get(0);
                      String targetOperator =
                          (String)mConditionDetailPO.get("__ORACO__TargetOperation_c");
                      // The literal "NULL" is the value of the blank choice in select lists, as
                      // built by fetchShapeTypeDataFromLocalDB, so it is treated as no operator
                      // and the target value is cleared with it.
                      if (isNullorEmptyString(targetOperator) || "NULL".equals(targetOperator)) {                    
                          mConditionDetailPO.put("__ORACO__TargetOperation_c", null);
                          mConditionDetailPO.put("__ORACO__TargetValue_c", null);
                      } else {
                      //If Target Operator is selected then , its mandatory test Target Value
                      String strTargetValue =
                          (String)mConditionDetailPO.get("__ORACO__TargetValue_c");
                      if (isNullorEmptyString(strTargetValue)) {
                          // This flag also marks a missing target value, so commit is blocked
                          // silently with no alert shown.
                          blnInvalidCompliantStorePerc = true;
                      }
                  }
                  }
             } catch (NumberFormatException e) {
             blnInvalidCompliantStorePerc = true;
             }
                             
             // All validation must finish before the percentage is converted and the type
             // committed, so a failed check leaves the bound value as the user typed it.
             if(blnInvalidCompliantStorePerc){
               return "";
             }
              
              //Compliant store percentage is stored as a fraction
              if(blnStoreLevelCompliant){
                  // The entered value is a whole percent, 0 to 100, rounded half up earlier; it is
                  // stored as a fraction, so 57.5 becomes 58 and then 0.58. This line is only
                  // reached when the flag is set and the value passed the range check, so
                  // bigDecCompliantStorePercentage is non-null here.
                  bigDecCompliantStorePercentage = bigDecCompliantStorePercentage.multiply(new BigDecimal("0.01"));
                  AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__CompliantStorePercentage_c.inputValue}", bigDecCompliantStorePercentage.toString());
              }
          
                // Commit comes before the refreshes so the master list and properties show the
                // saved detail values.
                super.commitType("__ORACO__Condition_cDetail");
                providerChangeSupport.fireProviderRefresh("__ORACO__Condition_cMaster");
                providerChangeSupport.fireProviderRefresh("properties");
                AdfmfJavaUtilities.flushDataChangeEvent();
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "Y");
            } catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                return "";
            }
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
            // "back" is returned only after a successful commit; every other path returns "" so
            // navigation does not happen.
            return "back";
        }else{
            return "";
        }
    }
    
    /**
     * Method to Check if Condition is with in Guard rails
     */
    public boolean validateConditionWithGuardRails(){
        String conditionId = (String)AdfmfJavaUtilities.getELValue("#{bindings.Id.inputValue}");
        
        if(null != conditionId && !"".equals(conditionId)){
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.conditionId}", conditionId);
            
            // Loads at most 500 guard records for the condition id placed in page flow scope just
            // above; the named query depends on that scope value being set first.
            fetchObjects("__ORACO__ConditionGuard_cDetail", new ArrayList<String>(Arrays.asList(new String[] {"queryByConditionId"})), 
                                 0, 499, null,
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects mconditionGuardCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ConditionGuard_cDetail");
        
        if(null != mconditionGuardCollection && mconditionGuardCollection.size() > 0){
            PersistenceObject conditionGuardPO = (PersistenceObject)mconditionGuardCollection.get(0);
            String strMinimumGuardTargetValue = (String)conditionGuardPO.get("__ORACO__MinimumTargetValue_c");
            String strMaximumGuardTargetValue = (String)conditionGuardPO.get("__ORACO__MaximumTargetValue_c");
            String strMinimumGuardComplPercent = (String)conditionGuardPO.get("__ORACO__MinimumCompliantStorePercentage_c");
            String strMaximumGuardComplPercent = (String)conditionGuardPO.get("__ORACO__MaximumCompliantStorePercentage_c");
            String strCompliantStorePercentage=(String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__CompliantStorePercentage_c.inputValue}");
            String strTargetValue=(String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__TargetValue_c.inputValue}");
            
            if(!StringUtils.isEmpty(strTargetValue)){
                BigDecimal targetValue = new BigDecimal(null != strTargetValue ? strTargetValue : "0");
                BigDecimal minGuardTargetVal =
                    new BigDecimal(!StringUtils.isEmpty(strMinimumGuardTargetValue) ? strMinimumGuardTargetValue : "0");
                BigDecimal maxGuardTargetVal =
                    new BigDecimal(!StringUtils.isEmpty(strMaximumGuardTargetValue) ? strMaximumGuardTargetValue : "0");
                // A guard limit of zero, or a missing one that defaults to "0", means no limit on
                // that side, so a real limit of exactly zero is never enforced. A target value
                // that is not a number throws NumberFormatException to the caller.
                if ((BigDecimal.ZERO.compareTo(minGuardTargetVal)) != 0 &&
                  (targetValue.compareTo(minGuardTargetVal)) == -1) {
                  return false;
                }else if ((BigDecimal.ZERO.compareTo(maxGuardTargetVal)) != 0 &&
                        (targetValue.compareTo(maxGuardTargetVal)) == 1) {
                  return false;
                }
            }
            
            if(!StringUtils.isEmpty(strCompliantStorePercentage)){
                //Multiplying compliant percentage value with 0.01 as DB stores compiant % value in decimals
                BigDecimal compliantStorePerc = new BigDecimal(null != strCompliantStorePercentage ? strCompliantStorePercentage : "0").multiply(new BigDecimal(".01"));
                BigDecimal minGuardComplPercent =
                    new BigDecimal(!StringUtils.isEmpty(strMinimumGuardComplPercent) ? strMinimumGuardComplPercent : "0");
                BigDecimal maxGuardComplPercent =
                    new BigDecimal(!StringUtils.isEmpty(strMaximumGuardComplPercent) ? strMaximumGuardComplPercent : "0");
                // Same rule as the target value: zero or missing limits are skipped, and only the
                // first guard record is consulted.
                if ((BigDecimal.ZERO.compareTo(minGuardComplPercent)) != 0 &&
                  (compliantStorePerc.compareTo(minGuardComplPercent)) == -1) {
                  return false;
                }else if ((BigDecimal.ZERO.compareTo(maxGuardComplPercent)) != 0 &&
                        (compliantStorePerc.compareTo(maxGuardComplPercent)) == 1) {
                  return false;
                }
            }
          }
        }
           // Returns true when there is no condition id, no guard record, or no entered values, so
           // an unguarded condition always passes.
           return true;
    }
    
    /**
     * Method to initialize Benefit settlement object Resolution_cDetail controller.
     * Resolution settlement is applicapble only for Fund and Pay.
     */
    public void fetchBenefitSettlementObject() {
        final String LOG_METHOD = "fetchBenefitSettlementObject()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
            // Starts from an empty JSON object so the new record has only the fields set below.
            JSONObject mJSONObject = Utility.readJsonFromString("{}");
            CollectionOfPersistenceObjects mActivityCollection =
                new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__Resolution_cDetail"));
            PersistenceObject mActivityPO =
                new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__Resolution_cDetail"), mJSONObject, true);
            mActivityPO.setNewObject(true);
            String benefitId =(String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.benefitId}");
            mActivityPO.putXXX("__ORACO__Benefit_Id_c", benefitId);
            mActivityPO.putXXX("__ORACO__SourceObject_c", "ORA_ACO_RESOBJ_BENEFIT");
            mActivityPO.putXXX("__ORACO__ResolutionType_c", "ORA_ACO_RESTYP_FUNDPAY");
            // Only the Fund and Pay resolution type is offered, matching the type preset on the
            // new record.
            ArrayList<SelectItem> resolutionTypes = fetchLookupDataFromLocalDB("ORA_ACO_RESOLUTION_TYPE");
            List<SelectItem> filteredResolutionTypes = null;
            filteredResolutionTypes =
                    resolutionTypes.stream()
                           .filter(resolutionType -> "ORA_ACO_RESTYP_FUNDPAY".equals(resolutionType.getValue()))
                           .collect(Collectors.toList());
            AdfmfJavaUtilities.setELValue("#{pageFlowScope." + "ResolutionTypeLookupCodes"+ "}", filteredResolutionTypes);
            //Fetch Payment method lookup values
            AdfmfJavaUtilities.setELValue("#{pageFlowScope." + "PaymentMethodLookupCodes" + "}", fetchLookupDataFromLocalDB("ORA_ACO_CNTRCT_PAY_PREF"));
            // The new record is the only element, at index 0, and replaces any earlier Resolution
            // detail collection.
            mActivityCollection.add(0, mActivityPO);
            super.put("__ORACO__Resolution_cDetail", mActivityCollection);
           
        } catch (Exception ex) {

            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Method to Commit Benefit settlement Detail screen changes.
     */
    public void commitBenefitSettlementDetail(){
        final String LOG_METHOD = "commitBenefitSettlementDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            // The extra true argument is passed on to the base commit; errors are logged and the
            // banner is then not set.
            super.commitType("__ORACO__Resolution_cDetail",true);
            providerChangeSupport.fireProviderRefresh("__ORACO__Resolution_cDetail");
            providerChangeSupport.fireProviderRefresh("properties");
            AdfmfJavaUtilities.flushDataChangeEvent();
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "Y");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    
    /**
     * Fetch the shape type data from Local DB
     * @param lovDetailCollection
     * @return ArrayList<SelectItem>
     */
    public ArrayList<SelectItem> fetchShapeTypeDataFromLocalDB(CollectionOfPersistenceObjects lovDetailCollection) {
        ArrayList<SelectItem> mLookupCodes = new ArrayList<SelectItem>();
        if (lovDetailCollection != null && !lovDetailCollection.isEmpty()) {
            // The leading blank entry carries the value "NULL" so a screen can offer no selection;
            // it is added only when the collection has rows, so an empty or null input gives an
            // empty list.
            SelectItem mEmptySelectItem = new SelectItem("NULL", "");
            mLookupCodes.add(mEmptySelectItem);
            for (int i = 0; i < lovDetailCollection.size(); i++) {
                // Both label and value come from CurrencyCode, so users see the stored code
                // itself.
                String label = (String)((PersistenceObject)lovDetailCollection.get(i)).get("CurrencyCode");
                String value = (String)((PersistenceObject)lovDetailCollection.get(i)).get("CurrencyCode");
                SelectItem mSelectItem = new SelectItem(value, label);
                mLookupCodes.add(mSelectItem);
            }
        }
        return mLookupCodes;
    }
    
}
