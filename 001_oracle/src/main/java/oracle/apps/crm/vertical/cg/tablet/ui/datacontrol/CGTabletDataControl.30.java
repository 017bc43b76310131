package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGTabletDataControl extends CGBaseDataControl{


    private final Class LOG_CLASS = this.getClass();
    
    /**
     * Requires the name, dates, settlement frequency and currency. It commits the contract detail,
     * and on create also adds a link record between the account and the contract. It returns
     * "Save" on success, or "" on missing input or any exception.
     */
    public String saveContractDetail() {
        final String LOG_METHOD = "saveContractDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logFinest(this.getClass(),"saveContractDetail","inside funtion saveContractDetail()");
        String RecordName = (String)AdfmfJavaUtilities.getELValue("#{bindings.RecordName.inputValue}");
        String __ORACO__StartDate_c = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__StartDate_c.inputValue}");
        String __ORACO__EndDate_c = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__EndDate_c.inputValue}");
        String __ORACO__SettlementFrequency_c = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__SettlementFrequency_c.inputValue}");
        String CurrencyCode = (String)AdfmfJavaUtilities.getELValue("#{bindings.CurrencyCode.inputValue}");
        String initiatvie = (String)AdfmfJavaUtilities.getELValue("#{bindings.CG__ORACO__Initiative_c.inputValue}");
        if(isNullorEmptyString(RecordName) || isNullorEmptyString(__ORACO__StartDate_c) || isNullorEmptyString(__ORACO__EndDate_c) 
        || isNullorEmptyString(__ORACO__SettlementFrequency_c) || isNullorEmptyString(CurrencyCode)){
            return "";
        }
        try {
            String printTemplateId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.printTemplatePickedId}");
            // A print template is stored only when one was picked. The Id and record name are
            // written to the first detail record before the commit.
            if(printTemplateId != null && !printTemplateId.isEmpty()){

	    CollectionOfPersistenceObjects contractDetailsCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__CGContract_cDetail");
            if (!CommonUtilBean.isEmpty(contractDetailsCollection)) {
                 
                    PersistenceObject contractDetailsRecord = (PersistenceObject)contractDetailsCollection.get(0);
                                
                    contractDetailsRecord.put("__ORACO__PrintTemplate_Id_c", printTemplateId);
                    String recordName =  (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.ContractPrintTemplateRecordName}");
                    contractDetailsRecord.put("__ORACO__PrintTemplate_c", recordName);
                
            }
	    }
            super.commitType("__ORACO__CGContract_cDetail");
            String createCode = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");
            // The contract must be committed first so that its Id can be read from the detail
            // record and linked to the account from pageFlowScope.organizationId.
            if("Y".equals(createCode)){
                CollectionOfPersistenceObjects mActivityCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__CGContract_cDetail");
                String accountId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.organizationId}");
                if (!CommonUtilBean.isEmpty(mActivityCollection)) {
                     
                        PersistenceObject mActivityPO = (PersistenceObject)mActivityCollection.get(0);
                        String localId = (String)mActivityPO.get("Id");
                        //Create Account Contract.
                        TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
                        JSONObject mJSONObject = Utility.readJsonFromString("{}");
                        mActivityCollection = new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__AccountContract_cMaster"));
                        mActivityPO = new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__AccountContract_cMaster"),mJSONObject,true);
                        // The link record is marked as new so that commitType inserts it.
                        mActivityPO.setNewObject(true);
                        mActivityPO.putXXX("CGContract_Id___ORACO__Tgt___ORACO__CGContract_cTo__ORACO__AccountContract_c",localId);
                        mActivityPO.putXXX("Organization_Id___ORACO__Src_OrganizationTo__ORACO__AccountContract_c",accountId);
                        mActivityCollection.add(mActivityPO);
                        super.put("__ORACO__AccountContract_cMaster",mActivityCollection);
                        super.commitType("__ORACO__AccountContract_cMaster");
                    }
            }
            // The data controls are refreshed and the change events flushed so the page shows the
            // saved values before the banner flag is set.
            providerChangeSupport.fireProviderRefresh("__ORACO__CGContract_cDetail");
            providerChangeSupport.fireProviderRefresh("properties");
            AdfmfJavaUtilities.flushDataChangeEvent();
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}","Y");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            return "";
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "Save";
    }
    
    
    /**
     * Validates the benefit form, rejects a name already used by another benefit, and warns when
     * an edit is outside the guard rails. It then commits the benefit and rebuilds its
     * distribution schedule from the compliance dates and frequency. It returns "Save" on success,
     * or "" when it stays on the page.
     */
    public String saveBenefitDetail() {
        final String LOG_METHOD = "saveBenefitDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String benefitId = (String)AdfmfJavaUtilities.getELValue("#{bindings.Id.inputValue}");
        String RecordName = (String)AdfmfJavaUtilities.getELValue("#{bindings.RecordName.inputValue}");
        String __ORACO__Type_c = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Type_c.inputValue}");
        String __ORACO__ConditionRelationship_c = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ConditionRelationship_c.inputValue}");
        String __ORACO__LoyaltyLevel_c = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__LoyaltyLevel_c.inputValue}");
        String __ORACO__Amount_c = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Amount_c.inputValue}");
        String __ORACO__ComplianceScheduleInterval_c =(String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ComplianceScheduleInterval_c.inputValue}");
        String __ORACO__DiscountType_c =(String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__DiscountType_c.inputValue}");
        String __ORACO__FundingMethod_c =(String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__FundingMethod_c.inputValue}");
        String __ORACO__ComplianceFrequency_c =(String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ComplianceFrequency_c.inputValue}");
        String __ORACO__ComplianceStartDate_c=(String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ComplianceStartDate_c.inputValue}");
        String __ORACO__ComplianceEndDate_c =(String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ComplianceEndDate_c.inputValue}");
        
        // Fields are required by benefit type. Loyalty level is needed for LLA, amount for DC and
        // LP, and discount type and funding method for PD. A blank required field returns "" so
        // the page stays open.
        if(isNullorEmptyString(RecordName) || isNullorEmptyString(__ORACO__Type_c) || isNullorEmptyString(__ORACO__ConditionRelationship_c)
          || isNullorEmptyString(__ORACO__ComplianceScheduleInterval_c) || isNullorEmptyString(__ORACO__ComplianceFrequency_c) 
          || isNullorEmptyString(__ORACO__ComplianceStartDate_c) || isNullorEmptyString(__ORACO__ComplianceEndDate_c) 
          || (isNullorEmptyString(__ORACO__LoyaltyLevel_c) && "ORA_ACO_BENEFIT_TYPE_LLA".equals(__ORACO__Type_c)) 
          || (isNullorEmptyString(__ORACO__Amount_c)
            && ("ORA_ACO_BENEFIT_TYPE_DC".equals(__ORACO__Type_c) ||  "ORA_ACO_BENEFIT_TYPE_LP".equals(__ORACO__Type_c)) )
          || (isNullorEmptyString(__ORACO__DiscountType_c) && "ORA_ACO_BENEFIT_TYPE_PD".equals(__ORACO__Type_c))
          || (isNullorEmptyString(__ORACO__FundingMethod_c) && "ORA_ACO_BENEFIT_TYPE_PD".equals(__ORACO__Type_c))){
            return "";
        }else if("ORA_ACO_BENEFIT_TYPE_PD".equals(__ORACO__Type_c)){
            String __ORACO__DiscountAmount_c =(String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__DiscountAmount_c.inputValue}");
            String __ORACO__DiscountPrice_c =(String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__DiscountPrice_c.inputValue}");
            String __ORACO__DiscountPercentage_c =(String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__DiscountPercentage_c.inputValue}");
            if((isNullorEmptyString(__ORACO__DiscountAmount_c) && "ORA_ACO_DISCOUNT_AMOUNT".equals(__ORACO__DiscountType_c))
            || (isNullorEmptyString(__ORACO__DiscountPrice_c) &&  "ORA_ACO_DISCOUNT_PRICE".equals(__ORACO__DiscountType_c))
            || (isNullorEmptyString(__ORACO__DiscountPercentage_c) && "ORA_ACO_DISCOUNT_PERCENTAGE".equals(__ORACO__DiscountType_c))){
              return "";
            }
        }
        
        try {
            String createCode = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitName}",RecordName);
            // The query named queryWithRecordName reads its value from pageFlowScope.benefitName,
            // so that value must be set on the line above before this fetch runs. Only the first
            // 500 matches are fetched.
            fetchObjects("__ORACO__Benefit_cMaster", new ArrayList(Arrays.asList(new String[]{"queryWithRecordName"})), 0, 499, null, 
            TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects benefitDuplicateRecord = (CollectionOfPersistenceObjects)super.get("__ORACO__Benefit_cMaster");
            if (!CommonUtilBean.isEmpty(benefitDuplicateRecord)){
                PersistenceObject mBenefitDetailPO = (PersistenceObject)benefitDuplicateRecord.get(0);
                    // A record with the same name but a different Id is treated as a duplicate.
                    // When editing, finding the record itself is allowed.
                    if(!mBenefitDetailPO.get("Id").equals(benefitId)){
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}", CommonUtilBean.getMessageFailSafe("Header.Error1")); 
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}", "You must enter a unique Benefit Name within a Contract.");
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}", "error");
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}", "");  
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertNoActionListener}", "");
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}", "");
                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "showDialogsPopup",new Object[] {});
                        return "";
                    }
                
            }
            boolean chkforBenefitGuard = false;
          // The guard-rail check runs only when editing an existing benefit, never when creating
          // one.
          if (!"Y".equals(createCode)){
            chkforBenefitGuard = !validateBenefitWithGuardRails();
          }
          if (chkforBenefitGuard){
            AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}", CommonUtilBean.getMessageFailSafe("Header.Warning1")); 
            AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}", "Benefit value entered in not with in Guard rails");
            AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}", "warning");
            AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}", "");  
            AdfmfJavaUtilities.setELValue("#{viewScope.alertNoActionListener}", "");
            AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}", "");
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "showDialogsPopup",new Object[] {});
            return "";
          }
            // Only the value field for the chosen discount type is kept, and the other two are
            // cleared. This is done before the percentage is read, so a cleared percentage is
            // skipped below.
            if(!isNullorEmptyString(__ORACO__DiscountType_c)){
                switch (__ORACO__DiscountType_c) {
                case "ORA_ACO_DISCOUNT_AMOUNT":
                    AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__DiscountPrice_c.inputValue}",null);
                    AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__DiscountPercentage_c.inputValue}",null);
                    break;
                case "ORA_ACO_DISCOUNT_PRICE":
                    AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__DiscountAmount_c.inputValue}",null);
                    AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__DiscountPercentage_c.inputValue}",null);
                    break;
                case "ORA_ACO_DISCOUNT_PERCENTAGE":
                    AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__DiscountAmount_c.inputValue}",null);
                    AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__DiscountPrice_c.inputValue}",null);
                    break;
                }
            }
            String strDiscountPercentage = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__DiscountPercentage_c.inputValue}");
            if (!isNullorEmptyString(strDiscountPercentage)){
                 BigDecimal discountPercentage = BigDecimal.ZERO;
                 if (strDiscountPercentage != null && !strDiscountPercentage.isEmpty())
                   {
                     discountPercentage = new BigDecimal(strDiscountPercentage);
                     // Scales a whole-number percent to a fraction with two decimals before
                     // saving, e.g. "15" becomes 0.15 and "12.5" becomes 0.13 with HALF_UP
                     // rounding.
                     discountPercentage = discountPercentage.multiply(new BigDecimal("0.01"));
                     discountPercentage = discountPercentage.setScale(2, RoundingMode.HALF_UP);
                     AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__DiscountPercentage_c.inputValue}",discountPercentage.toString());
                   }
            }
            // On create, these defaults go into the pending record before commitType writes it.
            if("Y".equals(createCode)){
                CollectionOfPersistenceObjects mbenefitDetailCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__Benefit_cDetail");
                if (!CommonUtilBean.isEmpty(mbenefitDetailCollection)) {
                   
                       PersistenceObject mBenefitDetailPO = (PersistenceObject)mbenefitDetailCollection.get(0);
                        mBenefitDetailPO.put("__ORACO__ComplianceScheduleInterval_c",__ORACO__ComplianceScheduleInterval_c);
                        mBenefitDetailPO.put("__ORACO__Negotiable_c",true);
                        mBenefitDetailPO.put("__ORACO__Source_c","MOBILE");
                   
                }
             }
            // The schedule code reads the Id, dates and amount back from the committed record, so
            // it must run after this commit.
            super.commitType("__ORACO__Benefit_cDetail");
            CollectionOfPersistenceObjects mbenefitDetailCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__Benefit_cDetail");
            if (!CommonUtilBean.isEmpty(mbenefitDetailCollection)) {
                    
                        PersistenceObject mbenefitDetailPO = (PersistenceObject)mbenefitDetailCollection.get(0);
                    String complianceStartDate = (String)mbenefitDetailPO.get("__ORACO__ComplianceStartDate_c");
                    String complianceEndDate = (String)mbenefitDetailPO.get("__ORACO__ComplianceEndDate_c");
                    String complianceFrequency = (String)mbenefitDetailPO.get("__ORACO__ComplianceFrequency_c");
                    String complianceScheduleInterval =  (String)mbenefitDetailPO.get("__ORACO__ComplianceScheduleInterval_c");
                    // The schedule interval defaults to 1 when blank, and a zero or negative value
                    // is raised to 1 below. A step of zero would leave the date unchanged, and the
                    // while loops that follow would never end.
                    int interval = complianceScheduleInterval != null && !complianceScheduleInterval.isEmpty() ? Integer.valueOf(complianceScheduleInterval) : 1;
                    if(interval <= 0) interval =1;
                    Date start = new Date();
                    Date end = new Date();
                    Date cheduleStart = new Date(); // current date
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeZone(TimeZone.getDefault());
                    int index = 1;
                    Map<Integer, Date> distributionMap = new HashMap<Integer, Date>();
                    // The compliance dates are tried in the local date-time format first, then in
                    // the Zulu format read as GMT. If both parses fail, start and end stay at the
                    // current time, so any repeating frequency yields one entry dated now.
                    try {
                          start = DateTimeUtil.dateTimeFormat.parse(complianceStartDate);
                          end = DateTimeUtil.dateTimeFormat.parse(complianceEndDate);
                    } catch(Exception e) {
                      try {
                        // This sets the time zone on the shared zuluTimeFormat itself, so every
                        // later user of that formatter also parses in GMT.
                        DateTimeUtil.zuluTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                        start = DateTimeUtil.zuluTimeFormat.parse(complianceStartDate);
                        end = DateTimeUtil.zuluTimeFormat.parse(complianceEndDate);
                      } catch(Exception exc) {
                        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, exc);
                      }   
                    }
                    
                    if("ORA_ACO_BENEFIT_COMP_FRQ_MO".equals(complianceFrequency))
                    {
                        // Entries are numbered from 1 and the end date is included. For example,
                        // 15 Jan to 15 Apr with interval 1 gives four monthly dates: 15 Jan, Feb,
                        // Mar and Apr.
                        cheduleStart =  start;
                        while (cheduleStart.compareTo(end) <= 0)
                        {
                            distributionMap.put(index, cheduleStart);
                            index = index+1;
                            cal.setTimeInMillis(cheduleStart.getTime());
                            // Each step starts again from the previous entry's time, so month-end
                            // dates can drift. For example, 31 Jan plus one month is 28 or 29 Feb,
                            // and later steps keep that day.
                            cal.add(Calendar.MONTH, interval);
                            cheduleStart = cal.getTime();
                        }
                    }
                    else if("ORA_ACO_BENEFIT_COMP_FRQ_Q".equals(complianceFrequency) )
                    {
                       cheduleStart =  start;
                        while (cheduleStart.compareTo(end) <= 0)
                        {
                            distributionMap.put(index, cheduleStart);
                            index = index+1;
                            cal.setTimeInMillis(cheduleStart.getTime());
                            // Quarterly means interval*3 months, so interval 2 steps six months at
                            // a time.
                            cal.add(Calendar.MONTH, interval*3);
                            cheduleStart = cal.getTime();
                        }
                    }
                    else if("ORA_ACO_BENEFIT_COMP_FRQ_Y".equals(complianceFrequency) )
                    {
                       cheduleStart =  start;
                        while (cheduleStart.compareTo(end) <= 0)
                        {
                            distributionMap.put(index, cheduleStart);
                            index = index+1;
                            cal.setTimeInMillis(cheduleStart.getTime());
                            // Yearly steps by interval*12 months instead of years, so a 29 Feb
                            // start falls back to 28 Feb in the next year.
                            cal.add(Calendar.MONTH, interval*12);
                            cheduleStart = cal.getTime();
                        }
                    }
                    else if("ORA_ACO_BENEFIT_COMP_FRQ_W".equals(complianceFrequency) )
                    {
                       cheduleStart =  start;
                        while (cheduleStart.compareTo(end) <= 0)
                        {
                            distributionMap.put(index, cheduleStart);
                            index = index+1;
                            cal.setTimeInMillis(cheduleStart.getTime());
                            // Weekly steps by interval*7 days.
                            cal.add(Calendar.DAY_OF_MONTH, interval*7);
                            cheduleStart = cal.getTime();
                        }
                    }
                    else if("ORA_ACO_BENEFIT_COMP_FRQ_OT".equals(complianceFrequency) )
                    {
                      // A one-time frequency gives a single entry on the end date. Any frequency
                      // code not listed leaves the map empty.
                      distributionMap.put(index, end); 
                    }
                    benefitId = (String)mbenefitDetailPO.get("Id");
                    String sBenefitAmount = (String)mbenefitDetailPO.get("__ORACO__Amount_c");
                    // A blank amount is passed to the schedule as zero.
                    BigDecimal benefitAmount =  sBenefitAmount != null && !sBenefitAmount.isEmpty() ? new BigDecimal(sBenefitAmount) : new BigDecimal("0");
                    // The old schedule rows for this benefit are removed before new ones are built
                    // from distributionMap, so saving again replaces the schedule instead of
                    // adding to it. If the frequency is unknown, the old schedule is deleted and
                    // nothing takes its place.
                    deleteDistributionSchedule(benefitId);
                    createDistributionSchedule(benefitId, distributionMap, benefitAmount, (String)mbenefitDetailPO.get("__ORACO__Type_c") );
                }
             
             // Publishes the committed benefit Id to pageFlowScope. After a create, this is the Id
             // of the newly saved record.
             CollectionOfPersistenceObjects mbenefitDetailCollection1 = (CollectionOfPersistenceObjects)super.get("__ORACO__Benefit_cDetail");
              if (!CommonUtilBean.isEmpty(mbenefitDetailCollection1)) {
                  
                      PersistenceObject mBenefitDetailPO = (PersistenceObject)mbenefitDetailCollection1.get(0);
                      String mBenefitId = (String)mBenefitDetailPO.get("Id");
                	  AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}",mBenefitId);
                  
              }
             providerChangeSupport.fireProviderRefresh("__ORACO__Benefit_cMaster");
             providerChangeSupport.fireProviderRefresh("properties");
             AdfmfJavaUtilities.flushDataChangeEvent();
             AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}","Y");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            return "";
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "Save";
    }
    
   
}
