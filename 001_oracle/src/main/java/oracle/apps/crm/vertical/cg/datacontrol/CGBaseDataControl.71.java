package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl

{
    private final Class LOG_CLASS = this.getClass();
    

    /**
     * Fetches the CG contract detail, resolves its lookup meanings and computes the contract value from its benefits.
     */
    public void fetchCGContractDetail() 
    {
        final String LOG_METHOD = "fetchCGContracts()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        //Query default contract details
        ArrayList<String> contractDtlQueryNames = new ArrayList<String>();
        contractDtlQueryNames.add("default");
        
        try
        {

            // Up to 500 rows are fetched (indexes 0 to 499), but only the first detail record is
            // used below.
            fetchObjects("__ORACO__CGContract_cDetail", contractDtlQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
            CollectionOfPersistenceObjects mcontractDetailCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__CGContract_cDetail");          
            if (CommonUtilBean.isEmpty(mcontractDetailCollection))
            {
                return;
            }
            
                // Only the first contract detail record is read.
                PersistenceObject mContractDetailPO = mcontractDetailCollection.get(0);
                //Get contract status Code
                String mStatusCode = (String) mContractDetailPO.get("__ORACO__Status_c");
                
                // A missing status is treated as DRAFT. It therefore gets no status meaning unless
                // the lookup has DRAFT, and the contract is editable.
                if(null == mStatusCode || mStatusCode.isEmpty()) 
                {
                    mStatusCode = "DRAFT";
                }
                
                //Get transient account name from JSON
                String s = (String) mContractDetailPO.getTransientData();
                if( s != null ) 
                {
                    JSONObject mTransientJson = Utility.readJsonFromString(s);
                    String mAccountName = (String) mTransientJson.get("AccountName");
                }
                String mSettlementFrequencyCode = (String) mContractDetailPO.get("__ORACO__SettlementFrequency_c");
               
                String mDefaultComplianceCode = (String) mContractDetailPO.get("__ORACO__DefaultCompliance_c");
               
                String contractStartDate = (String) mContractDetailPO.get("__ORACO__StartDate_c");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractStartDate}", contractStartDate);
                //Calling Lookup for Status
                HashMap<String, String> mStatusLookupValues = this.fetchLookupsInHashMap("OKC_STATUS");                
                if ((null != mStatusLookupValues) && mStatusLookupValues.containsKey(mStatusCode))
                {
                        String mStatusMeaning = mStatusLookupValues.get(mStatusCode);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.C__ORACO__Status_cMeaning}", mStatusMeaning);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractStatus}", mStatusCode);
                        
                }
                
                
                //Invoking Lookup for Settlement Frequency
                HashMap<String,String> mSettlmentFrequencyCodeLookupValues = this.fetchLookupsInHashMap("ORA_ACO_CONTR_SETTLE_FRQ");
                
                // The monthly frequency default applies only to local records. Server records with
                // a blank frequency get no meaning.
                if ( (mContractDetailPO.isLocal()) && (null == mSettlementFrequencyCode || mSettlementFrequencyCode.isEmpty())) 
                {   
                        mSettlementFrequencyCode = "ORA_ACO_CONTR_SETTLE_FRQ_M";
                }
                //Set Settlement Frequency meaning if the code is found
                if ( (null != mSettlmentFrequencyCodeLookupValues) && mSettlmentFrequencyCodeLookupValues.containsKey(mSettlementFrequencyCode))
                {    
                       String mSettlementMeaning = mSettlmentFrequencyCodeLookupValues.get(mSettlementFrequencyCode);
                       AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__SettlementFrequency_cMeaning}", mSettlementMeaning);
                }
                
                
                //Invoking Look up for Default Compliance
                HashMap<String,String> mDefaultComplianceLookupValues = this.fetchLookupsInHashMap("ORA_ACO_CNTRCT_DEF_COMPLIANCE");
                // A null compliance code finds no match, so no meaning is set.
                if ( (null != mDefaultComplianceLookupValues) && mDefaultComplianceLookupValues.containsKey(mDefaultComplianceCode))
                {
                    String mDefaultComplianceMeaning = mDefaultComplianceLookupValues.get(mDefaultComplianceCode);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__DefaultCompliance_cMeaning}", mDefaultComplianceMeaning);
                }
                
                //Set Contract Editable For Any Status except Active or Cancelled or Pending Approval
                if(!"ACTIVE".equals(mStatusCode) && !"CANCELED".equals(mStatusCode) && !"PENDING_APPROVAL".equals(mStatusCode)) 
                {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractEditbale}", "Y");
                }
                else{
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractEditbale}", "N");
                }
                
                
                //Invoking Look Up for Initiative
                String initiativeCode = ((String) mContractDetailPO.get("__ORACO__Initiative_c"));
                HashMap<String,String> mInitiativeLookupValues = this.fetchLookupsInHashMap("ORA_ACO_CNTRCT_INI_TYPE");
                
                // The initiative default applies only to local records, in the same way as the
                // settlement frequency.
                if ( (mContractDetailPO.isLocal()) && (null == (initiativeCode)  || initiativeCode.isEmpty()) ) 
                {    
                        initiativeCode = "ORA_ACO_CNTRCT_INI_TYPE_C";
                }
               
                if ( (null != mInitiativeLookupValues) && mInitiativeLookupValues.containsKey(initiativeCode))
                {
                       String initiativeMeaning = mInitiativeLookupValues.get(initiativeCode);
                       AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__Initiative_cMeaning}", initiativeMeaning);
                } 
                
                //Code for contract Amount
                BigDecimal forecastAmount = BigDecimal.ZERO;
                ArrayList<String> queryNames = new ArrayList<String>();
                queryNames.add("default");
                TypeLibrary lib = TypeLibrary.getInstance();
                final String BENEFIT_PD_MASTER = "__ORACO__Benefit_cMaster";
                final String PRODUCT_BENEFIT_MASTER = "__ORACO__ProductBenefit_cMaster";
                final String FORECASTATTAINMENT_MASTER = "__ORACO__ForecastAttainment_cMaster";
                final String CONTRACT_ID = "Id";
                final String CONT_PRIMARY_ACC_ID = "__ORACO__PrimaryAccount_Id_c";
                final String BENEFIT_PD_TYPE = "ORA_ACO_BENEFIT_TYPE_PD";
                final String BENEFIT_DC_TYPE = "ORA_ACO_BENEFIT_TYPE_DC";
                final String DISCOUNT_AMOUNT = "ORA_ACO_DISCOUNT_AMOUNT";
                final String DISCOUNT_PERCENT = "ORA_ACO_DISCOUNT_PERCENTAGE";
                final String DISCOUNT_PRICE = "ORA_ACO_DISCOUNT_PRICE";
                final String OPPORTUNITY_ACCOUNT = "OrganizationFewerDetail";
                final String DEFAULT_FORECAST_ATTAINMENT = "OrganizationDEO__ORACO__DefaultForecastAttainment_c";
                

                //Get contract Id From Detail Object
                String contractId =  ((String) mContractDetailPO.get(CONTRACT_ID));               
                
                //Get Contract Account ID.
                String primaryAccountId =  ((String) mContractDetailPO.get(CONT_PRIMARY_ACC_ID));
                // The party id is set before the byPartyId account fetch below, which always reads
                // local data.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", primaryAccountId); 
                 
                 //Querying the account once for its default forecast attainment
                 ArrayList<String> accountQueryNames = new ArrayList<String>();
                 accountQueryNames.add("byPartyId");
                 this.fetchObjects(OPPORTUNITY_ACCOUNT, accountQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.LOCAL);            
                 CollectionOfPersistenceObjects mAllAccountRecords = (CollectionOfPersistenceObjects) super.get(OPPORTUNITY_ACCOUNT);              
                 // With no account record, the method returns here. The contract value is then
                 // neither computed nor stored, but the lookup meanings and editability set above
                 // remain.
                 if (CommonUtilBean.isEmpty(mAllAccountRecords))
                 {
                        return;
                 }              
                 PersistenceObject accountPO = mAllAccountRecords.get(0);
                 // The account default attainment starts at "0" and stays "0" when the field is
                 // blank. This keeps it parseable by BigDecimal in the sums below.
                 String accountAttaintmentDef = "0";
                 if ( accountPO != null )
                 {
                     accountAttaintmentDef = (String) accountPO.get(DEFAULT_FORECAST_ATTAINMENT);
                     if( accountAttaintmentDef == null || accountAttaintmentDef.isEmpty() )
                     { 
                         accountAttaintmentDef = "0"; 
                     }
                 }
               
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractId}", contractId);
                // The contract id is set in page flow scope before the benefit fetch that follows.
                this.fetchObjects(BENEFIT_PD_MASTER, queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
                 
                 
                 CollectionOfPersistenceObjects benefitMasterCollection = (CollectionOfPersistenceObjects) super.get(BENEFIT_PD_MASTER);
                 // With no benefits, the contract value is not written at all, rather than written
                 // as zero.
                 if (CommonUtilBean.isEmpty(benefitMasterCollection))
                 {
                     return;
                 }
                 for (PersistenceObject benefitPO : benefitMasterCollection)
                 {
                     //Get Benefit Details
                     String benefitType = (String) benefitPO.get("__ORACO__Type_c");
                     if(BENEFIT_PD_TYPE.equals(benefitType))
                     {
                         String discountType = (String) benefitPO.get("__ORACO__DiscountType_c");
                         String discountAmount = (String) benefitPO.get("__ORACO__DiscountAmount_c");
                         String discountPercentage = (String) benefitPO.get("__ORACO__DiscountPercentage_c");
                         String discountPrice = (String) benefitPO.get("__ORACO__DiscountPrice_c");                        
                         //Get Linked Product Master Detail
                         ArrayList<String> proBenefitQueryNames  = new ArrayList<String>();                    
                         proBenefitQueryNames.add("default");
                         String benefitId = (String) benefitPO.get("Id");
                         
                         // The product benefit fetch below runs with this benefit id already in
                         // page flow scope, so it must be set first.
                         AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}", benefitId);     
                         this.fetchObjects(PRODUCT_BENEFIT_MASTER, proBenefitQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));                        
                         CollectionOfPersistenceObjects productBenefitsCollection = (CollectionOfPersistenceObjects) super.get(PRODUCT_BENEFIT_MASTER);
                         if (CommonUtilBean.isEmpty(productBenefitsCollection))
                         {
                             // A PD benefit with no linked products contributes nothing, and the
                             // loop moves on to the next benefit.
                             continue;
                         }
                         
                         //Querying forecast attainment by account and product
                          ArrayList<String> forecastQueryNames = new ArrayList<String>();
                          forecastQueryNames.add("findByAccountAndProduct");
                          // The organization id is set once per benefit, before any forecast fetch
                          // in the product loop.
                          AdfmfJavaUtilities.setELValue("#{pageFlowScope.organizationId}", primaryAccountId);     
                         for(PersistenceObject prodBenefitPO : productBenefitsCollection) 
                          {
                              
                              //Get Product Id  
                               BigDecimal mListPrice = BigDecimal.ZERO;
                               String prodId = (String) prodBenefitPO.get("Product_Id___ORACO__Tgt_ProductTo__ORACO__ProductBenefit_c");
                               // The list price is read as text, and a non-numeric value makes the
                               // BigDecimal constructor throw. That ends the whole calculation
                               // through the catch below.
                               HashMap mListPriceAndCurrecyCode =fetchListPriceAndCurrencyCodeFromAccountPriceBook(primaryAccountId,prodId);                  
                
                                if(mListPriceAndCurrecyCode.containsKey("ListPrice"))
                                {
                                    String ListPrice = (String) mListPriceAndCurrecyCode.get("ListPrice");
                                    if(null != ListPrice)
                                    {                                        
                                        mListPrice = new BigDecimal(ListPrice);                   
                                    }
                                    
                                }
                                
                                
                              
                              // Only products with a positive list price add to the contract
                              // value. A zero, negative or missing price (left at zero) skips the
                              // forecast query and the product entirely, even for amount discounts
                              // that never use the price.
                              if(mListPrice.compareTo(new BigDecimal("0")) > 0) 
                              {
                                  // The product id is placed in page flow scope before each
                                  // forecast fetch, so every iteration queries with the current
                                  // product.
                                  AdfmfJavaUtilities.setELValue("#{pageFlowScope.productId}", prodId);                             
                                  this.fetchObjects(FORECASTATTAINMENT_MASTER, forecastQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));                        
                                  CollectionOfPersistenceObjects forecastMasterCollection = (CollectionOfPersistenceObjects) super.get(FORECASTATTAINMENT_MASTER);
                                  // With no forecast attainment row for this account and product,
                                  // the account default attainment stands in as the quantity.
                                  if (CommonUtilBean.isEmpty(forecastMasterCollection))
                                  { 
                                        //No forecast attainment found: use the account default
                                        if (DISCOUNT_AMOUNT.equals(discountType)) 
                                        {
                                            discountAmount = discountAmount != null && !discountAmount.isEmpty() ? discountAmount : "0";
                                            BigDecimal discountB = new BigDecimal(discountAmount);
                                            // For an amount discount, each product adds attainment
                                            // × amount. For example, 10 × 3 = 30. A blank amount
                                            // counts as 0.
                                            forecastAmount = forecastAmount.add( (new BigDecimal(accountAttaintmentDef)).multiply(discountB));
                                      
                                        }
                                        else if (DISCOUNT_PERCENT.equals(discountType)) 
                                        {
                                            discountPercentage = discountPercentage != null && !discountPercentage.isEmpty() ? discountPercentage : "0";
                                            BigDecimal discountB = new BigDecimal(discountPercentage);
                                            // For a percentage discount, each product adds
                                            // attainment × list price × percentage as stored, with
                                            // no scaling. For example, attainment 10, price 20 and
                                            // percentage 5 give 10 × (20 × 5) = 1000.
                                            forecastAmount = forecastAmount.add((new BigDecimal(accountAttaintmentDef)).multiply(mListPrice.multiply(discountB)));

                                        }
                                        else if(DISCOUNT_PRICE.equals(discountType)) 
                                        {
                                            discountPrice = discountPrice != null && !discountPrice.isEmpty() ? discountPrice : "0";                                       
                                            BigDecimal discountB = new BigDecimal(discountPrice);
                                            // For a discount price, each product adds attainment ×
                                            // (list price − discount price). For example, 10 × (20
                                            // − 15) = 50. A discount price above the list price
                                            // makes the term negative.
                                            forecastAmount = forecastAmount.add(( new BigDecimal(accountAttaintmentDef)).multiply( mListPrice.subtract(discountB)));

                                          }
                                      
                                          
                                       
                                   }
                                  else 
                                  { 
                                      // Only the first forecast row is used when several match.
                                      PersistenceObject forecastMaster = forecastMasterCollection.get(0);
                                      if(forecastMaster != null) 
                                      {
                                        String quantity = (String) forecastMaster.get("__ORACO__Attainment_c");
                                        // A forecast row with a blank attainment falls back to the
                                        // account default, so both branches use the same quantity
                                        // rule.
                                        quantity = (quantity != null && !quantity.isEmpty()) ? quantity : accountAttaintmentDef;
                                        
                                        if (DISCOUNT_AMOUNT.equals(discountType)) 
                                        {
                                            discountAmount = discountAmount != null && !discountAmount.isEmpty() ? discountAmount : "0";
                                            BigDecimal discountB = new BigDecimal(discountAmount);
                                            forecastAmount = forecastAmount.add(( new BigDecimal(quantity)).multiply(discountB));
                                       
                                        }
                                        else if(DISCOUNT_PERCENT.equals(discountType)) 
                                        {
                                            discountPercentage = discountPercentage != null && !discountPercentage.isEmpty() ? discountPercentage : "0";
                                            BigDecimal discountB = new BigDecimal(discountPercentage);                                         
                                            forecastAmount = forecastAmount.add((new BigDecimal(quantity)).multiply( mListPrice.multiply(discountB)));
                                            
                                          
                                         }
                                         else if (DISCOUNT_PRICE.equals(discountType)) 
                                         {
                                            discountPrice = discountPrice != null && !discountPrice.isEmpty() ? discountPrice : "0";                                       
                                            BigDecimal discountB = new BigDecimal(discountPrice);
                                            forecastAmount = forecastAmount.add((new BigDecimal(quantity)).multiply( mListPrice.subtract(discountB)));
                                           
                                         }
                                      }
                                 
                                 }
                              }
                              
                          }
        
                     }
                     else if(BENEFIT_DC_TYPE.equals(benefitType)) 
                     {
                        String amount = (String) benefitPO.get("__ORACO__Amount_c");
                        amount = amount != null && !amount.isEmpty() ? amount : "0";
                        BigDecimal amountB = new BigDecimal(amount);
                        // A DC benefit adds its flat amount once, regardless of products or
                        // attainment. A blank amount counts as 0.
                        forecastAmount = forecastAmount.add(amountB);
                        
                     } 
         
                     
                     
                 }
                 // The total is stored both on the detail record and in page flow scope. Both
                 // writes happen only when the loop completes without an exception.
                 mContractDetailPO.put("__ORACO__ContractValue_c", forecastAmount);
                  AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__ContractValue_c}", forecastAmount);
           
        }
        
        catch (Exception e) 
        {
        
            // Any failure is logged and swallowed. Page flow values already set stay as they are,
            // and the contract value is not updated.
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                     
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        
        
        
    }
    /**
     * Fetches contract benefits and sets the meaning of their benefit type.
     */
    public void fetchContractBenefits() 
    {
        final String LOG_METHOD = "fetchContractBenefits()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        ArrayList<String> benefitMasterQueryNames = new ArrayList<String>();
        benefitMasterQueryNames.add("default");
        TypeLibrary tlib = TypeLibrary.getInstance();
        // Benefits are collected into this new collection, which replaces the fetched one at the
        // end.
        CollectionOfPersistenceObjects mainCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__Benefit_cMaster"));
        try
        {
            this.fetchObjects("__ORACO__Benefit_cMaster", benefitMasterQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
            CollectionOfPersistenceObjects benefitMasterCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__Benefit_cMaster");
 
            if (CommonUtilBean.isEmpty(benefitMasterCollection))
            {
                return;
            }
            
            for (PersistenceObject benefitPO : benefitMasterCollection)
            {
                String mTypeCode = (String) benefitPO.get("__ORACO__Type_c");
                HashMap<String, String> mTypeMasterLookupValues = this.fetchLookupsInHashMap("ORA_ACO_BENEFIT_TYPE");
                if ((null != mTypeMasterLookupValues) && mTypeMasterLookupValues.containsKey(mTypeCode))
                {
                    String mTypeMeaning = mTypeMasterLookupValues.get(mTypeCode);
                    benefitPO.putXXX("benefitType", mTypeMeaning);
                    // Only benefits whose type has a lookup meaning are kept. Others are dropped
                    // from the collection put back below.
                    mainCollection.add(benefitPO);
                }
              //An available value of zero is shown as empty
                 
                String mTotal = (String) benefitPO.get("__ORACO__AvailableValue_c");
               
                if(mTotal != null)  
                {
                    // The available value must be an integer string. Text such as "12.5" throws,
                    // which is caught below, so the fetched collection is then not replaced. A
                    // zero value is stored as null so it shows as empty.
                    if(Integer.valueOf(mTotal) == 0) 
                    {
                        benefitPO.putXXX("AvailableValue", null);
                    }
                   else{
                      
                       benefitPO.putXXX("AvailableValue", mTotal);
                       
                    }
               
                }
                
                
            }
            // The collection is replaced only after every benefit has been processed. An exception
            // in the loop leaves the fetched collection in place.
            super.put("__ORACO__Benefit_cMaster", mainCollection);
        }
        
        catch (Exception e) 
        {
        
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    /**
     * Fetches contract terms.
     */
    public void fetchContractTerms() 
    {
        final String LOG_METHOD = "fetchContractTerms()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<String> masterQueryNames = new ArrayList<String>();
        masterQueryNames.add("default");
        try
        {
            // Up to 500 terms are fetched with the data fetch policy. Results stay in the data
            // control under this name.
            this.fetchObjects("__ORACO__Term_cMaster", masterQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        }
        
        catch (Exception e) 
        {
        
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
   /**
     * Fetches the term detail.
     */
    public void fetchTermDetail() 
    {
        final String LOG_METHOD = "fetchTermDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<String> detailQueryNames = new ArrayList<String>();
        detailQueryNames.add("default");
        try
        {
            // Up to 500 term detail rows are fetched with the data fetch policy. Failures are only
            // logged.
            this.fetchObjects("__ORACO__Term_cDetail", detailQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        }
        
        catch (Exception e) 
        {
        
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
}
