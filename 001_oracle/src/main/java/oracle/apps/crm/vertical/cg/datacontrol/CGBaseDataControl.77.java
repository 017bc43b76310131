package oracle.apps.crm.vertical.cg.datacontrol;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {
    //Logging
    private final Class LOG_CLASS = this.getClass() ;   

    /**
     * Prepare a new benefit for the selected contract, with its lookup lists
     * and compliance dates taken from the contract's start and end dates.
     */
    public void fetchBenefitCreate() {
        final String LOG_METHOD = "fetchBenefitCreate()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
                 SimpleDateFormat mIsoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
           
                    String mAccountId = null;
                    String mAccountName = null;
                    String mContactId = null;
                    String mContactName = null;
                    String mStartDateStr = null;  
                    String mEndDateStr = null;  
                    String mSubjectStr = null;
                    String mLocationStr = null;
                                        
                    // This method prepares one new benefit for the selected contract, with its
                    // lookup lists and compliance dates taken from the contract's start and end
                    // dates.
                    TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
                    JSONObject mJSONObject = Utility.readJsonFromString("{}");
                        
                    CollectionOfPersistenceObjects mActivityCollection = 
                        new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__Benefit_cDetail"));
                    // The object is built from an empty JSON object and flagged as new, so every
                    // field comes from the putXXX calls below.
                    PersistenceObject mActivityPO =
                        new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__Benefit_cDetail"),
                                              mJSONObject, Boolean.valueOf(true));
                    mActivityPO.setNewObject(true);                
                    // Each lookup list is stored in pageFlowScope under its own key, so the create
                    // page can read it.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__LoyaltyLevel_cLov}",fetchLookupDataFromLocalDB("ORA_ACO_ACCOUNT_LOYALTY_LEVEL"));
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__DiscountType_cLov}",fetchLookupDataFromLocalDB("ORA_ACO_DISCOUNT_METHOD_2"));
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__FundingMethod_cLov}",fetchLookupDataFromLocalDB("ORA_ACO_FUNDING_METHOD"));
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__ComplianceFrequency_cLov}",fetchLookupDataFromLocalDB("ORA_ACO_BENEFIT_COMP_FRQ"));
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__ConditionRelationship_cLov}",fetchLookupDataFromLocalDB("ORA_ACO_BENEFIT_COND_REL"));
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__Type_cLov}",fetchLookupDataFromLocalDB("ORA_ACO_BENEFIT_TYPE"));
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.CG__ORACO__PaymentPreference_cLov}",fetchLookupDataFromLocalDB("ORA_ACO_CNTRCT_PAY_PREF"));
                    
                    // The contract id is read from pageFlowScope.benefitId and published again as
                    // pageFlowScope.contractId before the contract fetch below. Keep that order,
                    // because the fetch runs after the scope value is set.
                    String contractId =(String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.benefitId}");
                    mActivityPO.putXXX("__ORACO__Contract_Id_c", contractId);
                                     
                    // New benefits default to negotiable and not renewable.
                    mActivityPO.putXXX("__ORACO__Negotiable_c", true);
                    mActivityPO.putXXX("__ORACO__Renewable_c", false);
                    ArrayList<String> contractsQueryNames = new ArrayList<String>();
                   
                    contractsQueryNames.add("default");
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractId}", contractId);
                        // The window 0 to 1 is meant to fetch a single contract row. Only the row
                        // at index 0 is read afterwards.
                        fetchObjects("__ORACO__CGContract_cMaster", contractsQueryNames,
                                0, 1, "default",  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                    CollectionOfPersistenceObjects mcontractDetailCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__CGContract_cMaster");
                    if (!CommonUtilBean.isEmpty(mcontractDetailCollection)) {
                        PersistenceObject mContractDetailPO=(PersistenceObject)mcontractDetailCollection.get(0);
                         mStartDateStr =  (String)mContractDetailPO.get("__ORACO__StartDate_c");
                         mEndDateStr =  (String)mContractDetailPO.get("__ORACO__EndDate_c");
                    }
                    
                    // ComplianceStartDate is filled only when a contract row was found and its
                    // start date is not null. Otherwise the field is left unset on the new
                    // benefit.
                    if (null != mStartDateStr) {
                        Date mStartDate = null;
                        try {
                            // The date is parsed first with the ISO 8601 format that has no
                            // milliseconds. If that fails, the format with milliseconds is tried.
                            // Each failure is logged, and the first format that succeeds wins.
                            mStartDate = CommonConstants.ISO_8601_SDF.parse(mStartDateStr);
                        } catch (Exception ex) {
                            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
                            try {
                                mStartDate = CommonConstants.ISO_8601_WITH_MILISEC_SDF.parse(mStartDateStr); 
                            } catch (Exception ex1) {
                                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex1);
                            }
                        }
                        // The Calendar round trip sets and reads back the same instant, so the
                        // Date value does not change. The string below comes from
                        // DateTimeUtil.datetimeToString.
                        Calendar cal = Calendar.getInstance();
                       
                        cal.setTimeInMillis(mStartDate.getTime());
                        mStartDate = cal.getTime();
                        
                        mStartDateStr = DateTimeUtil.datetimeToString(mStartDate);
                        mActivityPO.putXXX("__ORACO__ComplianceStartDate_c", mStartDateStr);
                    }
                    
                    // Same handling as the start date, applied to the contract end date and stored
                    // as ComplianceEndDate.
                    if (null != mEndDateStr) {
                        Date mEndDate = null;
                        try {
                            mEndDate = CommonConstants.ISO_8601_SDF.parse(mEndDateStr);
                        } catch (Exception ex) {
                            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
                            try {
                                mEndDate = CommonConstants.ISO_8601_WITH_MILISEC_SDF.parse(mEndDateStr); 
                            } catch (Exception ex1) {
                                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex1);
                            }
                        }
                        // The Calendar round trip leaves the instant unchanged, as it does for the
                        // start date.
                        Calendar cal = Calendar.getInstance();
                       
                        cal.setTimeInMillis(mEndDate.getTime());
                        mEndDate = cal.getTime();
                        
                        mEndDateStr = DateTimeUtil.datetimeToString(mEndDate);
                        mActivityPO.putXXX("__ORACO__ComplianceEndDate_c", mEndDateStr);
                    }
                // The new, unsaved benefit is the only element, at index 0, of the collection
                // published under __ORACO__Benefit_cDetail.
                mActivityCollection.add(0,mActivityPO);
                super.put("__ORACO__Benefit_cDetail", mActivityCollection);
                
            
        }
        catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD,ex);
        }        
        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
    }
    
    /**
     * Fetch the settlement data of every benefit of the selected contract.
     */
    public void fetchContractSettlement() {
        final String LOG_METHOD = "fetchContractSettlement()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        String demoMode =(String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.contractId}");
        

            
           
            ArrayList<String> resolutionMasterQueryNames = new ArrayList<String>();
            resolutionMasterQueryNames.add("default");
            
            TypeLibrary tlib = TypeLibrary.getInstance();
            CollectionOfPersistenceObjects mainCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__Resolution_cMaster"));


            
        try {
        fetchObjects("__ORACO__Benefit_cMaster", resolutionMasterQueryNames,
                                0, 499, "default",  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                                CollectionOfPersistenceObjects benefitMasterCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__Benefit_cMaster");
                
            // When no benefits are found, the method returns before publishing mainCollection, and
            // the data control keeps the fetched empty result.
            if (CommonUtilBean.isEmpty(benefitMasterCollection)) {
                
                return;
            }
                    
            
            for (PersistenceObject benefitPO : benefitMasterCollection) {
                
            String mbenefit = (String)benefitPO.get("Id");
           
                   // Each benefit's id is published to pageFlowScope.benefitId before its
                   // resolution fetch, so the fetch runs once per benefit. After the loop,
                   // benefitId holds the id of the last benefit.
                   AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}", mbenefit);
                                    ArrayList<String> resolutionQueryNames = new ArrayList<String>();
                        resolutionQueryNames.add("default");
                        fetchObjects("__ORACO__Resolution_cMaster", resolutionQueryNames,
                                                    0, 499, "default",  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        // Each fetch replaces what super.get returns, so rows are copied into
                        // mainCollection inside the loop to keep them across benefits.
                        CollectionOfPersistenceObjects contractMasterCollection=(CollectionOfPersistenceObjects)super.get("__ORACO__Resolution_cMaster");
            
          
            for (PersistenceObject contractPO : contractMasterCollection) {
                String mStatusCode = (String)contractPO.get("__ORACO__Status_c");
                // The status lookup map is fetched again for every resolution row.
                HashMap<String,String> mStatusMasterLookupValues = fetchLookupsInHashMap("ORA_ACO_RESOLUTION_STATUS");
                // A status code found in the lookup is replaced by its meaning under "status". A
                // local row with no status code gets the meaning of ORA_ACO_RESSTA_DRAFT instead.
                // Every row is added to the result, whether or not it received a status meaning.
                if (null != mStatusMasterLookupValues  && mStatusMasterLookupValues.containsKey(mStatusCode)) {
                    String mStatusMeaning = mStatusMasterLookupValues.get(mStatusCode);
                    contractPO.putXXX("status", mStatusMeaning);
                } else if (contractPO.isLocal() && (null == mStatusCode || mStatusCode.isEmpty())) {
                    String mStatusMeaning = mStatusMasterLookupValues.get("ORA_ACO_RESSTA_DRAFT");
                    contractPO.putXXX("status", mStatusMeaning);
                }
                mainCollection.add(contractPO);
            }
                }
        // The rows combined from all benefits replace the collection of the last fetch under
        // __ORACO__Resolution_cMaster.
        super.put("__ORACO__Resolution_cMaster", mainCollection);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }           	
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);            
    }
    
    /**
     * Fetch the contract settlement detail data.
     */
    public void fetchContractSettlementDetail() {
        final String LOG_METHOD = "fetchContractSettlementDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
                    ArrayList<String> resolutionDetailQueryNames = new ArrayList<String>();
                    resolutionDetailQueryNames.add("default");
                    // Resolution detail rows, up to the window 0 to 499, are left in the data
                    // control under __ORACO__Resolution_cDetail.
                    fetchObjects("__ORACO__Resolution_cDetail", resolutionDetailQueryNames,
                                                0, 499, "default",  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));                
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);            
    }
    
    /**
     * Fetch the benefit settlement data for the selected benefit.
     */
    public void fetchBenefitSettlement() {
        final String LOG_METHOD = "fetchBenefitSettlement()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
            

            TypeLibrary tlib = TypeLibrary.getInstance();
            CollectionOfPersistenceObjects mainCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__Resolution_cMaster"));
            ArrayList<String> defaultQueryNames = new ArrayList<String>();
            defaultQueryNames.add("default");
            
            try {
                        
                
                
                fetchObjects("__ORACO__Benefit_cDetail",
                             defaultQueryNames, 0, 499,"default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects benefitDetailCollection = 
                    (CollectionOfPersistenceObjects)super.get("__ORACO__Benefit_cDetail");
                
                // showSettlementCreate is set only when a benefit detail row exists. In that case
                // it is true only when the primary fund allocation is non-empty. When there is no
                // detail row, the flag keeps its previous scope value.
                if (!CommonUtilBean.isEmpty(benefitDetailCollection)) {
                    PersistenceObject benefitDetailPO = (PersistenceObject)benefitDetailCollection.get(0);
                    String primaryFundAlloc = (String)benefitDetailPO.get("__ORACO__PrimaryFundAllocation_c");
                    if (!isNullorEmptyString(primaryFundAlloc)) {
                        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, 
                                "Primary fund allocation present. Show Create Settlement option");
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showSettlementCreate}", true);
                    } else {
                        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, 
                                "Primary fund allocation not present");
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showSettlementCreate}", false);
                    }
                }
                fetchObjects("__ORACO__Resolution_cMaster",
                             defaultQueryNames, 0, 499,"default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects benefitMasterCollection = 
                    (CollectionOfPersistenceObjects)super.get("__ORACO__Resolution_cMaster");
                
                // With no resolutions, the method returns early, and the fetched empty collection
                // stays in place.
                if (CommonUtilBean.isEmpty(benefitMasterCollection)) {
                    
                    return;
                }
                             
                        
                for (PersistenceObject benefitPO : benefitMasterCollection) {
                        
                    String mTypeCode = (String)benefitPO.get("__ORACO__Status_c");
                    
                    // A local row without a status is treated as ORA_ACO_RESSTA_DRAFT before the
                    // lookup, so it gets the draft meaning.
                    if (benefitPO.isLocal() && (null == mTypeCode || mTypeCode.isEmpty())) {
                        mTypeCode = "ORA_ACO_RESSTA_DRAFT";
                    }
                    HashMap<String,String> mTypeMasterLookupValues = fetchLookupsInHashMap("ORA_ACO_RESOLUTION_STATUS");
                    // Only rows whose status code is found in the lookup are kept. Any other row
                    // is left out of the published collection.
                    if (null != mTypeMasterLookupValues  && mTypeMasterLookupValues.containsKey(mTypeCode)) {
                        String mTypeMeaning = mTypeMasterLookupValues.get(mTypeCode);
                        benefitPO.putXXX("status", mTypeMeaning);
                        mainCollection.add(benefitPO);
                    }
                }
                // The filtered rows replace the fetched resolution master collection.
                super.put("__ORACO__Resolution_cMaster", mainCollection);
            } catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            }
       	
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);            
    }   
    
    /**
     * Fetch the benefit settlement detail data.
     */
    public void fetchBenefitSettlementDetail() {
        final String LOG_METHOD = "fetchBenefitSettlementDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
          
        ArrayList<String> resolutionDetailQueryNames = new ArrayList<String>();
        resolutionDetailQueryNames.add("default");
        // Same fetch as fetchContractSettlementDetail, using the same key and window.
        fetchObjects("__ORACO__Resolution_cDetail", resolutionDetailQueryNames,
                                    0, 499, "default",  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);            
    } 
    
    
    /**
     * Fetch the product details if they are associated with the benefit
     */    
    public void fetchProductBenefit() {
        
        final String LOG_METHOD = "fetchProductBenefit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        ArrayList<String> productBenefitQueryNames = new ArrayList<String>();
        productBenefitQueryNames.add("default");
        try { 
           fetchObjects("__ORACO__ProductBenefit_cMaster", productBenefitQueryNames,
                                        0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
           CollectionOfPersistenceObjects productBenefitsCollection=(CollectionOfPersistenceObjects)super.get("__ORACO__ProductBenefit_cMaster");
           ArrayList<String> productsMasterQueryNames = new ArrayList<String>();
           productsMasterQueryNames.add("default");  
            
            // For every product benefit that has a product id, the id is published as
            // pageFlowScope.InventoryItemId and productsMaster is fetched. Name and ItemNumber are
            // then copied from the first product row onto the benefit row.
            for (PersistenceObject productBenefitPO : productBenefitsCollection) {
                String productId = (String)productBenefitPO.get("Product_Id___ORACO__Tgt_ProductTo__ORACO__ProductBenefit_c");
                if (null != productId && !productId.isEmpty()) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryItemId}", productId);
                    fetchObjects("productsMaster", productsMasterQueryNames,
                                                 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));          
                    CollectionOfPersistenceObjects productMasterCollection=(CollectionOfPersistenceObjects)super.get("productsMaster");
                    // If no product row is returned, the benefit row keeps no Name or ItemNumber.
                    if (!CommonUtilBean.isEmpty(productMasterCollection)){
                        productBenefitPO.putXXX("Name", ((PersistenceObject)productMasterCollection.get(0)).get("Name"));
                        productBenefitPO.putXXX("ItemNumber", ((PersistenceObject)productMasterCollection.get(0)).get("ItemNumber"));
                    }
                }
            }
           // The enriched rows are put back under the same key. The current benefit's product list
           // is built after that, from the enriched rows.
           super.put("__ORACO__ProductBenefit_cMaster",productBenefitsCollection); 
           
           populateCurrentBenefitProductList();
           
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD,e);
        }          
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
        
        } 
    
    /**
     * Fetch the condition products and add each product's name and item number.
     */    
    public void fetchConditionProduct() {
        
        final String LOG_METHOD = "fetchConditionProduct()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> accntContractsQueryNames = new ArrayList<String>();
        accntContractsQueryNames.add("default");

        try {
            fetchObjects("__ORACO__ConditionProduct_cMaster", accntContractsQueryNames,
                                        0, 499, "default",  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects productConditionCollection=(CollectionOfPersistenceObjects)super.get("__ORACO__ConditionProduct_cMaster");

            ArrayList<String> productsMasterQueryNames = new ArrayList<String>();
            productsMasterQueryNames.add("default");

            // Same enrichment as fetchProductBenefit, applied to condition products. Rows without
            // a product id are left unchanged.
            for(PersistenceObject accntContractPO : productConditionCollection){
                String productId = (String)accntContractPO.get("Product_Id___ORACO__Tgt_ProductTo__ORACO__ConditionProduct_c");

                if(null != productId && !productId.isEmpty()){

                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryItemId}", productId);
                    fetchObjects("productsMaster", productsMasterQueryNames,
                                                 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    CollectionOfPersistenceObjects contractAccountCollection=(CollectionOfPersistenceObjects)super.get("productsMaster");
                    if (!CommonUtilBean.isEmpty(contractAccountCollection)) {
                        accntContractPO.putXXX("Name", ((PersistenceObject)contractAccountCollection.get(0)).get("Name"));
                        accntContractPO.putXXX("ItemNumber", ((PersistenceObject)contractAccountCollection.get(0)).get("ItemNumber"));
                    }
                }
            }
            super.put("__ORACO__ConditionProduct_cMaster", productConditionCollection);

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD,e);
        }   
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
        
        }
    
    
    /**
     * Fetch the accounts linked to the selected contract.
     */    
    public void fetchContractAccount() {
        
        final String LOG_METHOD = "fetchContractAccount()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        HashMap<String,String> mExistingAccountIds = new HashMap<String,String>();
        ArrayList<String> accntContractsQueryNames = new ArrayList<String>();
        // Account links are fetched with the queryByContractId query, while the fetch itself uses
        // the "default" query name.
        accntContractsQueryNames.add("queryByContractId");

        TypeLibrary tlib = TypeLibrary.getInstance();
        CollectionOfPersistenceObjects mainCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("OrganizationDetail"));
    
        try {
            fetchObjects("__ORACO__AccountContract_cMaster", accntContractsQueryNames,
                                        0, 499, "default",  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        
            CollectionOfPersistenceObjects accntContractsCollection=(CollectionOfPersistenceObjects)super.get("__ORACO__AccountContract_cMaster");
                
            ArrayList<String> contractsQueryNames = new ArrayList<String>();
            contractsQueryNames.add("byPartyId");
                
            for(PersistenceObject accntContractPO : accntContractsCollection){
           
                String accountId = (String)accntContractPO.get("Organization_Id___ORACO__Src_OrganizationTo__ORACO__AccountContract_c");
                String isPrimary = (String)accntContractPO.get("__ORACO__IsPrimary_c");
                // The map is used as a set, with each account id as both key and value. Ids are
                // recorded before the empty check, so a null id is stored too.
                mExistingAccountIds.put(accountId, accountId);
                
                if(null != accountId && !accountId.isEmpty()){
                    // Each account id is published as pageFlowScope.partyId before its
                    // OrganizationDetail fetch, which runs once per linked account.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
                    fetchObjects("OrganizationDetail", contractsQueryNames,
                                                 0, 499, "default",  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    CollectionOfPersistenceObjects contractAccountCollection=(CollectionOfPersistenceObjects)super.get("OrganizationDetail");
                    ((PersistenceObject)contractAccountCollection.get(0)).putXXX("isPrimary", isPrimary);
                    mainCollection.addAll(contractAccountCollection);
                }  
                // The same map instance is stored in applicationScope after every row, so after
                // the loop it holds all ids seen.
                AdfmfJavaUtilities.setELValue("#{applicationScope.existingItemsList}", mExistingAccountIds);
            }
            // The organizations combined from all links replace the result of the last per-account
            // fetch.
            super.put("OrganizationDetail", mainCollection);
            
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD,e);
        }  
         
        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
        
        }

}
