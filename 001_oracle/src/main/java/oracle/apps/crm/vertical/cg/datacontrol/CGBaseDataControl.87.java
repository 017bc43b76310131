package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ListOfMultipleValues;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;

public class CGBaseDataControl extends BaseMobileDataControl {
    private final Class LOG_CLASS = this.getClass();

    protected void fetchPriorityProductGroups(PersistenceObject account) {
        final String LOG_METHOD = "fetchPriorityProductGroups()";

        if (null == account) {
            return;
        }

        try {
            final String portfolioId =
                (String)account.get("OrganizationDEO___ORACO__PriorityPortfolio_Id_c");

            CollectionOfPersistenceObjects collection = null;
            // With no priority portfolio, collection stays null, and null is still put and
            // committed below, so the product group type ends up empty.
            if (!StringUtils.isEmpty(portfolioId)) {
                // Set portfolioId in pageFlowScope to pull Priority Groups
                // in given Portfolio
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.priorityPortfolioId}",
                                              portfolioId);

                ArrayList<String> queryNames = new ArrayList<String>();
                queryNames.add("default");
                // All fetches here use the range 0 to 499, so at most 500 rows come back per
                // query. The collection is then read back from this data control under the same
                // type name.
                fetchObjects("__ORACO__PriorityGroup_cMaster", queryNames, 0, 499,
                                   "default",
                                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                final CollectionOfPersistenceObjects priorityGroups =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__PriorityGroup_cMaster");

                if (null != priorityGroups && !priorityGroups.isEmpty()) {
                    HashMap<String, String> existingItemsList =
                        (HashMap<String, String>)AdfmfJavaUtilities.getELValue("#{applicationScope.existingItemsList}");

                    List listOfMultipleIds =
                        ListOfMultipleValues.getListOfMultipleIds();
                    
                    TypeLibrary tlib = TypeLibrary.getInstance();
                    collection =
                            new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__ProductGroup_cMaster"));

                    for (PersistenceObject po : priorityGroups) {
                        Object productGroupId =
                            po.get("ProductGroup_Id___ORACO__Tgt___ORACO__ProductGroup_cTo__ORACO__PriorityGroup_c");

                        // The detail fetch reads productGroupId from pageFlowScope, so the value
                        // must be set for each priority group before that fetch.
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.productGroupId}",
                                                      productGroupId);

                        fetchObjects("__ORACO__ProductGroup_cDetail", queryNames, 0,
                                           499, "default",
                                           TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                        final CollectionOfPersistenceObjects productGroups =
                            (CollectionOfPersistenceObjects)super.get("__ORACO__ProductGroup_cDetail");

                        if (null != productGroups && !productGroups.isEmpty()) {
                            // Only the first detail row is used for each priority group. Groups
                            // whose detail fetch returns no rows are left out of the collection.
                            PersistenceObject pg =
                                (PersistenceObject)productGroups.get(0);

                            updateItemCountForProductGroup(pg,
                                                           existingItemsList,
                                                           listOfMultipleIds);
                            collection.add(pg);
                        }
                    }
                }
            }

            // The collection is put, then committed, then the tablet shape is refreshed; the
            // commit works on the data just put.
            super.put("__ORACO__ProductGroup_cMaster", collection);

            super.commitType("__ORACO__ProductGroup_cMaster");

            this.refreshShapeTypeAndFlushChangesForTablet("__ORACO__ProductGroup_cMaster");

        } catch (Exception e) {
            CommonLoggingUtils.logException(this.LOG_CLASS, LOG_METHOD,
                                            e);
        }
    }


    protected void updateItemCountForProductGroup(PersistenceObject pg,
                                                  HashMap<String,
                                                      String> existingItemsList,
                                                  List listOfMultipleIds) {
        // Get collection of products in Product Group and perform
        // cross-validation between existing and selected values
        // and calculate TotalItemsCount and SelectedItemsCount
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.productGroupId}",
                                      pg.get("Id"));

        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        fetchObjects("__ORACO__ProductGroupPdt_cMaster", queryNames, 0,
                           499, "default",
                           TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        final CollectionOfPersistenceObjects associatedProducts =
            (CollectionOfPersistenceObjects)super.get("__ORACO__ProductGroupPdt_cMaster");
        
      
        // This filtering runs before both counts, so the total and the selected count come from
        // the same filtered set.
        this.filterProductGroupProducts(associatedProducts);

        Integer totalCount = 0;
        Integer selectedCount = 0;

        // With no associated products, both counts stay 0 and the text reads "0 of 0 products are
        // selected".
        if (null != associatedProducts) {
            // The account's assortment id is read once and shared by every product in this group.
            PersistenceObject account = this.fetchAccountDetail();
            
            String prodAssortmentId =
                    (String)account.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
            String routeCategory = AppUtilBean.getCurrentRouteCategory();
            for (PersistenceObject po : associatedProducts) {

                String productId =
                    (String)po.get("Product_Id___ORACO__Tgt_ProductTo__ORACO__ProductGroupPdt_c");

                // A product counts toward the total only if no route category is set or the
                // assortment has a line for that category. The selected count below does not apply
                // this check, so it can be larger than the total.
                if (routeCategory == null ||
                    this.matchingAsstLineForCateogry(productId,
                                                     prodAssortmentId,
                                                     routeCategory)) {
                    totalCount++;
                }
            }
            
            for (PersistenceObject assocProd : associatedProducts) {
                String productId =
                    (String)assocProd.get("Product_Id___ORACO__Tgt_ProductTo__ORACO__ProductGroupPdt_c");

                // If key is present in "existingItemsList" map then we can 
                // directly increment selected count
                if (null != existingItemsList &&
                    null != existingItemsList.get(productId)) {
                    selectedCount++;
                } else if (null != listOfMultipleIds &&
                           listOfMultipleIds.contains(productId)) {
                    selectedCount++;
                }
            }
        }
        this.updateItemCountForProductGroup(pg, totalCount, selectedCount);
    }
    
    
    /**
     * Fills the template, for example 3 selected of 10 gives "3 of 10 products are selected", and
     * stores both counts with the text on the group.
     */
    private void updateItemCountForProductGroup(PersistenceObject pg, Integer totalCount, Integer selectedCount){
        String supportText =
            "{SELECTED_COUNT} of {TOTAL_COUNT} products are selected";

        supportText =
                supportText.replace("{SELECTED_COUNT}", selectedCount.toString());
        supportText =
                supportText.replace("{TOTAL_COUNT}", totalCount.toString());


        pg.putXXX("TotalItemsCount", totalCount);
        pg.putXXX("SelectedItemsCount", selectedCount);
        pg.putXXX("SupportText", supportText);
    }


    public void refreshProductGroups() {
        final String LOG_METHOD = "refreshProductGroups()";

        try {
            HashMap<String, String> existingItemsList =
                (HashMap<String, String>)AdfmfJavaUtilities.getELValue("#{applicationScope.existingItemsList}");

            List listOfMultipleIds =
                ListOfMultipleValues.getListOfMultipleIds();

            final CollectionOfPersistenceObjects collections =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ProductGroup_cMaster");

            // Counts are recomputed only when cached product groups exist. The tab check below
            // runs either way.
            if (null != collections && !collections.isEmpty()) {

                for (PersistenceObject pg : collections) {
                    this.updateItemCountForProductGroup(pg, existingItemsList,
                                                        listOfMultipleIds);
                }

                // The commit must come before the refresh so the UI reads the updated counts.
                super.commitType("__ORACO__ProductGroup_cMaster");

                // Refresh the collection to view updated data in UI
                this.providerChangeSupport.fireProviderRefresh("__ORACO__ProductGroup_cMaster");

                // Pushes the queued change events to the UI right away.
                AdfmfJavaUtilities.flushDataChangeEvent();
            }

            Object selectedTab =
                AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedTab}");

            // The product lists are fetched only on the "Products" and "Template" tabs.
            if ("Products".equals(selectedTab) ||
                "Template".equals(selectedTab)) {
                // Fetch Product LOVs for the Products and Template tabs
                this.fetchProductLovs();
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(this.LOG_CLASS, LOG_METHOD,
                                            e);
        }
    }
    
    /**
        * Method to populate Shopping Cart Template Items of all accounts
        * into the offline cache
        */
       public void populateShoppingCartTmplItemsForPicker(){
           
           final String LOG_METHOD = "fetchShoppingCartTmplItems()";
           CommonLoggingUtils.logMethodEntry(this.LOG_CLASS,
                                             "fetchShoppingCartTmplItems()");
           try{
               final ArrayList<String> queryNames = new ArrayList<String>(); 
               
               // The query list is empty here, unlike the other fetches in this class, which pass
               // "default". At most 500 accounts (rows 0 to 499) are read.
               fetchObjects("OrganizationDetail",queryNames,0,499,
                                  "default",
                                  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
               
               final CollectionOfPersistenceObjects mAllAccountRecords =(CollectionOfPersistenceObjects) super.get("OrganizationDetail");
               // With no accounts, the method returns without writing any cache entries.
               if(null == mAllAccountRecords ||
                       mAllAccountRecords.isEmpty()) {
                    return;
               }
               for(PersistenceObject account : mAllAccountRecords){
                       final HashMap<String, String> prodsAndQuant = new HashMap();
                       String accountId = (String) account.get("PartyId");
                       String prodAssortmentId = (String) account.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
                       String routeCategory = null;
                       // The route category comes from the current route and does not depend on
                       // the account. It is the same value on every pass through the loop.
                       routeCategory = AppUtilBean.getCurrentRouteCategory();
                   final ArrayList<String> shoppingCartTemplateQueryNames = new ArrayList<String>(); 
                   shoppingCartTemplateQueryNames.add("default");
                   // The template fetch reads sctAccountId from pageFlowScope, so this must be set
                   // before fetchObjects for each account.
                   AdfmfJavaUtilities.setELValue("#{pageFlowScope.sctAccountId}",accountId);
                   fetchObjects("__ORACO__ShoppingCartTmpl_cMaster",shoppingCartTemplateQueryNames,0,499,
                                      "default",
                                      TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                   
                   final CollectionOfPersistenceObjects pShoppingCartTempCollection =(CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartTmpl_cMaster");
                   if(!CommonUtilBean.isEmpty(pShoppingCartTempCollection)){
                       for(PersistenceObject pShoppingCartTempCurrentRow : pShoppingCartTempCollection){
                           String mProductId  = (String)pShoppingCartTempCurrentRow.get("__ORACO__Product_Id_c");
                           String mQuantity = (String)pShoppingCartTempCurrentRow.get("__ORACO__Quantity_c");
                           // A missing, empty or "0" quantity is stored as "1", so every template
                           // product kept in the map has a quantity of at least 1.
                           if(null==mQuantity || mQuantity.isEmpty() || "0".equals(mQuantity)){
                               mQuantity = "1";
                           }
                           // When a route category is set, a product is kept only if the account's
                           // assortment has a line for that category. With no category, every
                           // template product is kept.
                           if(routeCategory != null){
                              boolean isAsstLineExist = this.matchingAsstLineForCateogry(mProductId,prodAssortmentId,routeCategory);
                              if(!isAsstLineExist){//Do not add to shoppingcart templatemap until the Assortmentline is present
                                  continue;
                              }
                           }
                           
                           prodsAndQuant.put(mProductId, mQuantity);
                           
                           // The preference key is "Shop_Tmpl" plus the account id, and it is
                           // rewritten after each product. The last write holds the whole map for
                           // the account as its toString text, for example "{P1=2, P2=1}".
                           final OfflineCache offCache = new OfflineCache();
                           offCache.addPreference("Shop_Tmpl"+accountId, prodsAndQuant.toString());
                     }
                 }
               }
               
           }catch(Exception e){
               CommonLoggingUtils.logException(this.LOG_CLASS, LOG_METHOD,
                                               e);
           }
       }
       
       /**
        * Method to return if String is null or Empty
        * @param in : String to check
        * @return : true if the String is null or empty
        */
       public static boolean isNullorEmptyString(String in){
           // Returns true for null and for "". Strings with only whitespace count as non-empty.
           if(null != in && !in.isEmpty()){
               return false;
           }
           return true;
       }
       
       /**
        * Applies the active off-invoice product benefits of the account's contracts
        * to the list price and appends the applied discounts to mBenefitDiscounts
        */
       private BigDecimal getBenefitAppliedDiscountedPrice(String mActivityAccountId,String mProductId, BigDecimal mListPrice, 
                                                           StringBuilder mBenefitDiscounts){
           
           final String LOG_METHOD = "getBenefitAppliedDiscountedPrice()";
           CommonLoggingUtils.logMethodEntry(this.LOG_CLASS,
                                             "getBenefitAppliedDiscountedPrice()");
           
           ArrayList<String> accntContractsQueryNames = new ArrayList<String>();
           accntContractsQueryNames.add("default");  
           // The fetches below are driven by pageFlowScope values. Each value must be set before
           // its fetchObjects call, and inner loops overwrite contractId, so later fetches read
           // the latest value.
           AdfmfJavaUtilities.setELValue("#{pageFlowScope.organizationId}",mActivityAccountId);
           try{
               fetchObjects("__ORACO__AccountContract_cMaster",
                                  accntContractsQueryNames, 0, 499, "default",
                                  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
               CollectionOfPersistenceObjects accntContractsCollection =(CollectionOfPersistenceObjects) super.get("__ORACO__AccountContract_cMaster");
               for(PersistenceObject accntContractPO : accntContractsCollection){
                   String contractId =
                       (String)accntContractPO.get("CGContract_Id___ORACO__Tgt___ORACO__CGContract_cTo__ORACO__AccountContract_c");
                   if(!isNullorEmptyString(contractId)) {
                       ArrayList<String> contractsQueryNames = new ArrayList<String>();
                       contractsQueryNames.add("findByStatusAndId");
                       AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractId}",contractId);
                       AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractStatus}","ACTIVE");
                       fetchObjects("__ORACO__CGContract_cMaster",
                                          contractsQueryNames, 0, 499, "default",
                                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                       CollectionOfPersistenceObjects contractsCollection =(CollectionOfPersistenceObjects) super.get("__ORACO__CGContract_cMaster");
                       for(PersistenceObject contractPO : contractsCollection){
                           // contractId is reused to hold the Id of the fetched contract. The
                           // benefit query then uses that Id, not the id from the account link.
                           contractId = (String)contractPO.get("Id");
                           if(!isNullorEmptyString(contractId)){  
                               ArrayList<String> benefitMasterQueryNames = new ArrayList<String>();
                               benefitMasterQueryNames.add("findByTypeAndContract");
                               AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractId}",contractId);
                               AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitType}","ORA_ACO_BENEFIT_TYPE_PD");
                               AdfmfJavaUtilities.setELValue("#{pageFlowScope.fundingMethod}","ORA_ACO_FUNDING_OFFINVOICE");
                               fetchObjects("__ORACO__Benefit_cDetail",
                                                  benefitMasterQueryNames, 0, 499, "default",
                                                  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                               final CollectionOfPersistenceObjects benefitMasterCollection =(CollectionOfPersistenceObjects) super.get("__ORACO__Benefit_cDetail");
                               for(PersistenceObject benefitPO : benefitMasterCollection){
                                   String benefitId = (String)benefitPO.get("Id");
                                   if(!isNullorEmptyString(benefitId)){
                                       ArrayList<String> benefitProdMasterQueryNames = new ArrayList<String>();
                                       benefitProdMasterQueryNames.add("findByBenefitAndProduct");
                                       AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}",benefitId);
                                       AdfmfJavaUtilities.setELValue("#{pageFlowScope.productId}",mProductId);
                                       final DateFormat dateFormat =
                                           CommonConstants.ISO_8601_SDF;
                                       final Date date = new Date();
                                       // The benefit-product query receives today's date in ISO
                                       // 8601 form. It is rebuilt for each benefit.
                                       String currentDate =
                                           dateFormat.format(date);
                                       AdfmfJavaUtilities.setELValue("#{pageFlowScope.currentDate}",currentDate);
                                       fetchObjects("__ORACO__ProductBenefit_cMaster",
                                                          benefitProdMasterQueryNames, 0, 499, "default",
                                                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                                       CollectionOfPersistenceObjects prodBenefitMasterCollection =(CollectionOfPersistenceObjects) super.get("__ORACO__ProductBenefit_cMaster");
                                       if (CommonUtilBean.isEmpty(prodBenefitMasterCollection)){
                                           continue;
                                       }  
                                       ArrayList<String> complianceHistMasterQueryNames = new ArrayList<String>();
                                       complianceHistMasterQueryNames.add("default");
                                       fetchObjects("__ORACO__ComplianceHistory_cMaster",
                                                          complianceHistMasterQueryNames, 0, 499, "evaluationDateDESC",
                                                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                                       CollectionOfPersistenceObjects complHistMasterCollection =(CollectionOfPersistenceObjects) super.get("__ORACO__ComplianceHistory_cMaster");
                                       if(CommonUtilBean.isEmpty(complHistMasterCollection)){
                                           continue;
                                       } 
                                       // The compliance rows are fetched with
                                       // "evaluationDateDESC", so row 0 is treated as the latest
                                       // evaluation. Only that row decides whether this benefit
                                       // applies.
                                       PersistenceObject complianceHist = (PersistenceObject)complHistMasterCollection.get(0);
                                       String compliantFlag = (String)complianceHist.get("__ORACO__Compliant_c");
                                       if("true".equals(compliantFlag)){
                                           String discountType = (String)benefitPO.get("__ORACO__DiscountType_c");
                                           if("ORA_ACO_DISCOUNT_PERCENTAGE".equals(discountType)){
                                               String discountPercentage = (String)benefitPO.get("__ORACO__DiscountPercentage_c");
                                               // A percentage benefit multiplies by (1 - value), so
                                               // the stored value is a fraction: 0.15 gives 100 *
                                               // 0.85 = 85.00, and the text gets " -15.00%". The
                                               // benefits compound, so 0.10 then 0.10 gives 81, not
                                               // 80.
                                               mListPrice = mListPrice.multiply(new BigDecimal("1").subtract(new BigDecimal(discountPercentage))); 
                                               mBenefitDiscounts.append(" -"+new BigDecimal(discountPercentage).multiply(new BigDecimal("100"))+"%");
                                           }else if("ORA_ACO_DISCOUNT_AMOUNT".equals(discountType)){
                                               String discountAmount = (String)benefitPO.get("__ORACO__DiscountAmount_c");
                                               mListPrice = mListPrice.subtract(new BigDecimal(discountAmount));
                                               mBenefitDiscounts.append(" -"+discountAmount+"");
                                           }else if("ORA_ACO_DISCOUNT_PRICE".equals(discountType)){
                                               String discountPrice = (String)benefitPO.get("__ORACO__DiscountPrice_c");
                                               // A price benefit replaces the running price
                                               // outright, so any discount applied before it is
                                               // lost. Later benefits then apply to the new price.
                                               mListPrice = new BigDecimal(discountPrice);
                                               mBenefitDiscounts.append(" ="+discountPrice+"");
                                           }
                                           // Reset to 0 if final price is negative
                                           if(mListPrice.compareTo(new BigDecimal("0")) < 0){
                                               mListPrice = new BigDecimal("0");
                                           } 
                                       }
                                       
                                   } 
                               }
                           }
                       } 
                   }
               } 
               // The closing " ]" is added only when some discount text exists, whether it came
               // from this call or was passed in by the caller. An untouched empty builder stays
               // empty.
               if(mBenefitDiscounts.length() > 0){
                   mBenefitDiscounts = mBenefitDiscounts.append(" ]");
               }
           }catch(Exception e){
               CommonLoggingUtils.logException(this.LOG_CLASS, LOG_METHOD,
                                               e);
           }
           CommonLoggingUtils.logMethodExit(this.LOG_CLASS,
                                             "getBenefitAppliedDiscountedPrice()");
           // If an exception is logged partway through, the price returned already includes the
           // discounts applied before the failure.
           return mListPrice;
       }
       
    
    /**
        * Method to copy the attachment and image details of the condition
        * compliance history detail onto the matching master record
        */
    
       public void commitConditionCompHistory(){
           
           final String LOG_METHOD = "commitConditionCompHistory()";
           CommonLoggingUtils.logMethodEntry(this.LOG_CLASS,
                                             "commitConditionCompHistory()");
           
           // Only master rows whose condition id matches this value get the detail's attachment.
           String conditionId  = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.conditionId}");
           TypeLibrary tlib = TypeLibrary.getInstance();
           final CollectionOfPersistenceObjects mainCollection =
               new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__ConditionComplHist_cMaster"));
           try{
               final CollectionOfPersistenceObjects manualConditionDetail = (CollectionOfPersistenceObjects) super.get("__ORACO__ConditionComplHist_cDetail");
               // The attachment list is read from the first detail row only.
               ArrayList<PersistenceObject> mDetailAttachments = (ArrayList)((PersistenceObject) manualConditionDetail.get(0)).get("Attachment");
               final CollectionOfPersistenceObjects manualConditionMaster = (CollectionOfPersistenceObjects) super.get("__ORACO__ConditionComplHist_cMaster");
               ArrayList<PersistenceObject> mMasterAttachments = null;
               for(PersistenceObject complHistPO : manualConditionMaster){
                   ArrayList<PersistenceObject> mAttachments = (ArrayList)complHistPO.get("Attachment");
                   String FileContentPreFetchURL = null;
                   String uploadedImage = null;
                   // Master rows are changed only when the detail row has attachments and the
                   // condition matches. Every master row, changed or not, is added to the new
                   // collection.
                   if(null != mDetailAttachments && mDetailAttachments.size()>0 && conditionId.equals(complHistPO.get("__ORACO__Condition_Id_c"))){
                       mMasterAttachments = (ArrayList)complHistPO.get("Attachment");
                       if(null != mMasterAttachments && mMasterAttachments.size()>0){
                           // Only the master's first attachment is deleted before the detail's
                           // attachments are copied onto the row.
                           deleteChild("__ORACO__ConditionComplHist_cMaster","Attachment",mMasterAttachments.get(0).getKey());
                       }
                           // The image fields are read from the current page bindings, not from
                           // the detail row.
                           complHistPO.putXXX("attachmentImage", (String)AdfmfJavaUtilities.getELValue("#{bindings.FileContents_prefetchedURL.inputValue}"));
                           complHistPO.putXXX("uploadedImage", (String)AdfmfJavaUtilities.getELValue("#{bindings.UploadedFileContentType.inputValue}") );
                           complHistPO.putXXX("imageName", (String)AdfmfJavaUtilities.getELValue("#{bindings.FileName.inputValue}"));
                           complHistPO.put("Attachment", mDetailAttachments);                                
                   }
                   mainCollection.add(complHistPO);   
               }
               // The rebuilt collection replaces the cached master type. Nothing is committed
               // here.
               super.put("__ORACO__ConditionComplHist_cMaster", mainCollection);
           }catch(Exception e){
               e.printStackTrace();
           }
           CommonLoggingUtils.logMethodExit(this.LOG_CLASS,
                                             "commitConditionCompHistory()");
       }
}
