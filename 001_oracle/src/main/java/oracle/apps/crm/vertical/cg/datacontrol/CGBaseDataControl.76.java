package oracle.apps.crm.vertical.cg.datacontrol;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {
    private final Class<?> LOG_CLASS = this.getClass();

    /**
     * Method to validation benefit guard rails
     */
    public boolean validateBenefitWithGuardRails(){
        
        String benefitType = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Type_c.inputValue}");
        String benefitId = (String)AdfmfJavaUtilities.getELValue("#{bindings.Id.inputValue}");
        
        // A benefit without an Id skips guard checks entirely and is reported as valid.
        if(null == benefitId || "".equals(benefitId)){
            return true;
        }
        
        // The queryByBenefitId fetch reads the benefit Id from page-flow scope, so it has to be
        // set before fetchObjects runs.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}",benefitId);
        fetchObjects("__ORACO__BenefitGuard_cDetail",
                     new ArrayList<String>(Arrays.asList("queryByBenefitId")),
                     0, 499,null,
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
     
        CollectionOfPersistenceObjects mbenefitGuardCollection =
            (CollectionOfPersistenceObjects)super.get("__ORACO__BenefitGuard_cDetail");
        
        if(null != mbenefitGuardCollection && mbenefitGuardCollection.size() > 0){
            
            // Only the first guard record returned is checked. Any further guard rows for the same
            // benefit are ignored.
            PersistenceObject benfitGuardPO = (PersistenceObject)mbenefitGuardCollection.get(0);
            
            String strMinimumGuardAmount = (String) benfitGuardPO.get("__ORACO__MinimumAmount_c");
            String strMaximumGuardAmount = (String) benfitGuardPO.get("__ORACO__MaximumAmount_c");
            String strMinimumGuardPrice = (String) benfitGuardPO.get("__ORACO__MinimumPrice_c");
            String strMaximumGuardPrice = (String) benfitGuardPO.get("__ORACO__MaximumPrice_c");
            String strMinimumGuardPercent = (String) benfitGuardPO.get("__ORACO__MinimumPercentage_c");
            String strMaximumGuardPercent = (String) benfitGuardPO.get("__ORACO__MaximumPercentage_c");
            
            String guardType =(String)benfitGuardPO.get("__ORACO__GuardType_c");
            
  
           // The DC and LP types compare the benefit amount with the guard amount limits. Benefit
           // types other than DC, LP and PD are never rejected.
           if("ORA_ACO_BENEFIT_TYPE_DC".equals(benefitType) || "ORA_ACO_BENEFIT_TYPE_LP".equals(benefitType)){
               String strAmount = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Amount_c.inputValue}");
               
               // An empty input is treated as 0. Non-numeric text makes BigDecimal throw
               // NumberFormatException, and nothing in this method catches it.
               BigDecimal amount = new BigDecimal(!StringUtils.isEmpty(strAmount)?strAmount:"0");
               BigDecimal minGuardAmount = new BigDecimal(!StringUtils.isEmpty(strMinimumGuardAmount)?strMinimumGuardAmount:"0");
               BigDecimal maxGuardAmount = new BigDecimal(!StringUtils.isEmpty(strMaximumGuardAmount)?strMaximumGuardAmount:"0");
               
               // A guard bound of zero, or one left empty, counts as unset and is skipped. The
               // minimum is inclusive (amount equal to min passes) but the maximum is exclusive,
               // so an amount equal to max fails. For example, with min 10 and max 100, 10 passes
               // and 100 fails.
               if(BigDecimal.ZERO.compareTo(minGuardAmount)!=0 && amount.compareTo(minGuardAmount)==-1){
                   return false;
               } else if(BigDecimal.ZERO.compareTo(maxGuardAmount)!=0 && amount.compareTo(maxGuardAmount)>=0){
                   return false;
               }
               
           } else if ("ORA_ACO_BENEFIT_TYPE_PD".equals(benefitType)) {
               
                String discountType = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__DiscountType_c.inputValue}");
               if("ORA_ACO_DISCOUNT_PRICE".equals(discountType)){
                   // A price discount is only checked against a guard of the same type. If the
                   // guard type differs, the benefit passes unchecked.
                   if("ORA_ACO_DISCOUNT_PRICE".equals(guardType)){
                       
                   String strDiscountPrice = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__DiscountPrice_c.inputValue}");
                   BigDecimal disPrice = new BigDecimal(!StringUtils.isEmpty(strDiscountPrice)?strDiscountPrice:"0");
                   BigDecimal minGuardPrice = new BigDecimal(!StringUtils.isEmpty(strMinimumGuardPrice)?strMinimumGuardPrice:"0");
                   BigDecimal maxGuardPrice= new BigDecimal(!StringUtils.isEmpty(strMaximumGuardPrice)?strMaximumGuardPrice:"0");
                   
                   
                   if(BigDecimal.ZERO.compareTo(minGuardPrice)!=0 && disPrice.compareTo(minGuardPrice)==-1){
                       return false;
                   } else if(BigDecimal.ZERO.compareTo(maxGuardPrice)!=0&& disPrice.compareTo(maxGuardPrice)>=0){
                       return false;
                   }
               }
                   
               } else if ("ORA_ACO_DISCOUNT_PERCENTAGE".equals(discountType)) {
                    if("ORA_ACO_DISCOUNT_PERCENTAGE".equals(guardType)){
                   String strDiscountPercentage = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__DiscountPercentage_c.inputValue}");
                   BigDecimal disPercentage = new BigDecimal(!StringUtils.isEmpty(strDiscountPercentage)?strDiscountPercentage:"0");
                   BigDecimal minGuardPercent = new BigDecimal(!StringUtils.isEmpty(strMinimumGuardPercent)?strMinimumGuardPercent:"0");
                   BigDecimal maxGuardPercent = new BigDecimal(!StringUtils.isEmpty(strMaximumGuardPercent)?strMaximumGuardPercent:"0");
                   
                   
                   if(BigDecimal.ZERO.compareTo(minGuardPercent)!=0 && disPercentage.compareTo(minGuardPercent)==-1){
                       return false;
                   } else if(BigDecimal.ZERO.compareTo(maxGuardPercent)!=0 && disPercentage.compareTo(maxGuardPercent)>=0){
                       return false;
                   }
                }
                    
               } else if ("ORA_ACO_DISCOUNT_AMOUNT".equals(discountType)) {
                    if("ORA_ACO_DISCOUNT_AMOUNT".equals(guardType)){
                   String strDiscountAmount = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__DiscountAmount_c.inputValue}");
                   
                   BigDecimal disAmount = new BigDecimal(!StringUtils.isEmpty(strDiscountAmount)?strDiscountAmount:"0");
                   BigDecimal minGuardAmount = new BigDecimal(!StringUtils.isEmpty(strMinimumGuardAmount)?strMinimumGuardAmount:"0");
                   BigDecimal maxGuardAmount = new BigDecimal(!StringUtils.isEmpty(strMaximumGuardAmount)?strMaximumGuardAmount:"0");
                   
                   if(BigDecimal.ZERO.compareTo(minGuardAmount)!=0 && disAmount.compareTo(minGuardAmount)==-1){
                       return false;
                   } else if(BigDecimal.ZERO.compareTo(maxGuardAmount)!=0 && disAmount.compareTo(maxGuardAmount)>=0){
                       return false;
                   }
                    }                
                }
            }        
        }
        return true;
    }
    /**
     * Method to delete existing Distribution Schedule
     */
    public void deleteDistributionSchedule(String benefitId){
        
        final String LOG_METHOD ="deleteDistributionSchedule()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        try{   
            
                
            // The default query for the schedule master picks up the benefit Id from page-flow
            // scope, so it must be set first.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}",benefitId);
            ArrayList<String> queryName = new ArrayList<String>();
          
                queryName.add("default");
           
            this.fetchObjects("__ORACO__ManualAccrualSched_cMaster", queryName,
                                  0, 499, "default",
                                  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            
            
            CollectionOfPersistenceObjects currentColl =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ManualAccrualSched_cMaster");
            
            if (!CommonUtilBean.isEmpty(currentColl)) {
    
                // The loop always removes element 0 and re-reads the size, so it relies on
                // deleteItem shrinking currentColl. If the delete does not remove the item from
                // this collection, the loop never ends.
                while (currentColl.size()>0) {
                    super.deleteItem("__ORACO__ManualAccrualSched_cMaster",
                    ((PersistenceObject) currentColl.get(0)).getKey());
                    
                }
             
            }
        }catch(Exception ex){
            // Failures are only logged, so the caller cannot tell whether the old schedule was
            // removed.
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
    }
    /**
     * Method to create new Distribution Schedule.
     * @param benefitId Benefit Id
     * @param distributionMap Map containing Index and corresponding Dates
     * @param benefitAmount newBenefit amount
     * @param benefitType new Benefit Type
     */
    public void createDistributionSchedule(String benefitId,Map<Integer,Date>distributionMap,
                                           BigDecimal benefitAmount,String benefitType){
        
        final String LOG_METHOD ="createDistributionSchedule()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        TypeLibrary tlib = TypeLibrary.getInstance();
        JSONObject empty = Utility.readJsonFromString("{}");
        BigDecimal perPercentage = BigDecimal.ZERO;
        BigDecimal lastPercentage = BigDecimal.ZERO;
        BigDecimal perAmount = BigDecimal.ZERO;
        BigDecimal lastAmount = BigDecimal.ZERO;
        
            // Each entry gets 1/n rounded to four places, and the last entry absorbs the remainder
            // so the shares sum to exactly 1. With n = 3 that gives 0.3333, 0.3333 and 0.3334. An
            // empty map makes n zero and the divide throws ArithmeticException, which is outside
            // the try block and so reaches the caller.
            perPercentage = new BigDecimal("1").divide(new BigDecimal(distributionMap.size()+""),4, BigDecimal.ROUND_HALF_UP);
            lastPercentage = new BigDecimal("1").subtract(perPercentage.multiply(new BigDecimal((distributionMap.size()-1)+"")));
           // Rescaling keeps both percentages at four decimals. The subtraction on the line above
           // can already yield that scale, so this step does not change the value.
           perPercentage =  perPercentage.setScale(4,BigDecimal.ROUND_HALF_UP);
           lastPercentage = lastPercentage.setScale(4,BigDecimal.ROUND_HALF_UP);

            if("ORA_ACO_BENEFIT_TYPE_DC".equals(benefitType) || "ORA_ACO_BENEFIT_TYPE_LP".equals(benefitType)){
                 perAmount = benefitAmount.multiply(perPercentage).setScale(2,BigDecimal.ROUND_HALF_UP);
                 // The last amount is the benefit amount minus the rounded per-entry amounts, so
                 // the total matches exactly. For example, 100.00 over 3 entries gives 33.33,
                 // 33.33 and 33.34. A null benefitAmount throws here for DC and LP benefit types
                 // only.
                 lastAmount = benefitAmount.subtract(perAmount.multiply(new BigDecimal((distributionMap.size()-1)+"")));
            }
           
      
        CollectionOfPersistenceObjects mDistributionScheduleCollection =
            new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__ManualAccrualSched_cDetail"));

        try{
        // Records are added in the map's iteration order. Only the key decides which entry gets
        // the remainder, not its position in that order.
        for(Map.Entry<Integer, Date> entry:distributionMap.entrySet()){
            

        PersistenceObject mDistributionScheduleRecord =
            new PersistenceObject(tlib.getTypeDefinition("__ORACO__ManualAccrualSched_cDetail"), empty, true);
            mDistributionScheduleRecord.setNewObject(true);
            
            mDistributionScheduleRecord.putXXX("RecordName",entry.getKey());
            
            mDistributionScheduleRecord.putXXX("__ORACO__Benefit_Id_c", benefitId);
            mDistributionScheduleRecord.putXXX("__ORACO__Date_c", DateTimeUtil.dateToString(entry.getValue()));
        
        // The entry whose key equals the map size takes the remainder values, so keys are expected
        // to run 1..n. If no key equals n, no entry gets the remainder and the totals drift from 1
        // and from the benefit amount. If several keys equal n, each of those entries gets the
        // remainder.
        if(distributionMap.size() == entry.getKey()){
            mDistributionScheduleRecord.putXXX("__ORACO__AccrualPercentage_c", lastPercentage.toString());
            if("ORA_ACO_BENEFIT_TYPE_DC".equals(benefitType) || "ORA_ACO_BENEFIT_TYPE_LP".equals(benefitType)){
                mDistributionScheduleRecord.putXXX("__ORACO__AccrualAmount_c", lastAmount);
          }
            
        } else {
            mDistributionScheduleRecord.putXXX("__ORACO__AccrualPercentage_c", perPercentage.toString());
            
            if("ORA_ACO_BENEFIT_TYPE_DC".equals(benefitType) || "ORA_ACO_BENEFIT_TYPE_LP".equals(benefitType)){
                mDistributionScheduleRecord.putXXX("__ORACO__AccrualAmount_c", perAmount);
            }
        }
            mDistributionScheduleCollection.add(mDistributionScheduleRecord);
             
        }
        
        super.put("__ORACO__ManualAccrualSched_cDetail", mDistributionScheduleCollection);
        // The collection is put and then committed, so the new schedule rows are persisted
        // together.
        super.commitType("__ORACO__ManualAccrualSched_cDetail");
            
            
        }catch(Exception e){
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }    
        
    }

/**
     * Method to prepare a new contract record for creation.
     */
    public void fetchContractCreate()
    {
      final String LOG_METHOD ="fetchContractCreate()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      try
      {
          SimpleDateFormat isoSdf = new SimpleDateFormat(
              "yyyy-MM-dd'T'HH:mm:ssXXX");
        // Both date strings start as null and are never assigned before the checks below, so the
        // start and end date branches never run here.
        String mStartDateStr=null,mEndDateStr=null;
        TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
        JSONObject mJSONObject = Utility.readJsonFromString("{}");
        CollectionOfPersistenceObjects mContractCollection = new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__CGContract_cDetail"));
        PersistenceObject mContractPO = new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__CGContract_cDetail"), mJSONObject, true);
        mContractPO.setNewObject(true);

          //Set Primary Account
          String accountId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.organizationId}");
          String accountName = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.displayName}");

          //Fetch currency list of values
          ArrayList<String> queryNames = new ArrayList<String>();
          queryNames.add("default");
          // Currency values are fetched into the local collection first and then converted for the
          // page's select list.
          fetchObjects("CurrenciesSelectOneListOfValues", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
          CollectionOfPersistenceObjects lovDetailCollection = (CollectionOfPersistenceObjects)super.get("CurrenciesSelectOneListOfValues");
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.CurrencyLookupCodes}",fetchShapeTypeDataFromLocalDB(lovDetailCollection));

          AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContractFrequencyLookupCodes}",fetchLookupDataFromLocalDB("ORA_ACO_CONTR_SETTLE_FRQ"));
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.InitiativeLookupCodes}",fetchLookupDataFromLocalDB("ORA_ACO_CNTRCT_INI_TYPE"));
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__DefaultCompliance_cMeaning}",fetchLookupDataFromLocalDB("ORA_ACO_CNTRCT_DEF_COMPLIANCE"));

          mContractPO.put("__ORACO__PrimaryAccount_Id_c", accountId);
          mContractPO.put("__ORACO__PrimaryAccount_c", accountName);

          //   Set Primary account indicator
          mContractPO.put("__ORACO__IsPrimary_c", "Y");
          // New contracts default to a settlement interval of 1, no frequency, and not renewable,
          // so these must be set before the rules run.
          mContractPO.put("__ORACO__SettlementScheduleInterval_c", 1);
          mContractPO.put("__ORACO__SettlementFrequency_c", null);
          mContractPO.put("__ORACO__Renewable_c", false);

          // If both parse attempts fail, mStartDate stays null and the getTime call below throws.
          // That exception is caught by the outer handler, which means the contract is never
          // stored.
          if(null != mStartDateStr)
          {
            Date mStartDate = null;
            try
            {
              mStartDate = CommonConstants.ISO_8601_SDF.parse(mStartDateStr);
            }
            catch (Exception ex)
            {
              CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
              try
              {
                mStartDate = CommonConstants.ISO_8601_WITH_MILISEC_SDF.parse(mStartDateStr);
              }
              catch (Exception ex1)
              {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex1);
              }
            }
            // Adding Two weeks to current start date
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(mStartDate.getTime());
            // Calendar.WEEK_OF_MONTH moves the date forward by two weeks, rolling into the next
            // month when needed.
            cal.add(Calendar.WEEK_OF_MONTH, 2);
            mStartDate = cal.getTime();
            mStartDateStr = DateTimeUtil.datetimeToString(mStartDate);
            mContractPO.put("__ORACO__StartDate_c", mStartDateStr);
          }

          if(null != mEndDateStr)
          {
            Date mEndDate = null;
            try
            {
              mEndDate = CommonConstants.ISO_8601_SDF.parse(mEndDateStr);
            }
            catch (Exception ex)
            {
              CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
              try
              {
                mEndDate = CommonConstants.ISO_8601_WITH_MILISEC_SDF.parse(mEndDateStr);
              }
              catch (Exception ex1)
              {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex1);
              }
            }
            // Adding Two weeks to current end date
            Calendar cal = Calendar.getInstance();
            // As with the start date, a failed parse leaves mEndDate null and aborts the whole
            // contract setup.
            cal.setTimeInMillis(mEndDate.getTime());
            cal.add(Calendar.WEEK_OF_MONTH, 2);
            mEndDate = cal.getTime();
            mEndDateStr = DateTimeUtil.datetimeToString(mEndDate);
            mContractPO.put("__ORACO__EndDate_c", mEndDateStr);
          }
          // The contract is placed at index 0 so it is the record the create rule below works on.
          mContractCollection.add(0,mContractPO);
          // The rule runs before the collection is stored under the detail type, so its changes
          // are included in what the page sees.
          executeOPARule("ORA_ACO_CONTRACT", "ORA_ACO_CREATE", "__ORACO__CGContract_c", mContractCollection);
          super.put("__ORACO__CGContract_cDetail", mContractCollection);
        
      }
      catch(Exception ex)
      {
          // Any failure leaves the contract detail unstored, but exit is still logged because the
          // logging call sits after the try block.
          CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
      }
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
}
