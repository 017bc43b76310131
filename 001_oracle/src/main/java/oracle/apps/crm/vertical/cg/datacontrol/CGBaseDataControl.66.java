package oracle.apps.crm.vertical.cg.datacontrol;
import com.oracle.determinations.mobile.InterviewRuntime;
import com.oracle.determinations.mobile.error.AnswerException;
import com.oracle.determinations.mobile.model.PolicyModel;
import com.oracle.determinations.mobile.pages.CGPolicyModelPage;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.opaRule.OPARuleInputDataWriter;
import oracle.apps.crm.vertical.cg.ui.opaRule.OPARuleOutcomeHandler;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.UserSettingsBean;

public class CGBaseDataControl extends BaseMobileDataControl {

    private final Class LOG_CLASS = this.getClass();

    private void processPromoDetailForOrderEdit () {

        final String LOG_METHOD = "processPromoDetailForOrderEdit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {

            final String promotionCollection = "__ORACO__Promotion_cDetail";
            final String promoProductCollection = "__ORACO__PromotionProductCollection_c";

            CollectionOfPersistenceObjects currentPromotions = 
                 (CollectionOfPersistenceObjects)super.get(promotionCollection);
            PersistenceObject currentPromo = null;

            if (null == currentPromotions) {
                return;
            }

            Integer cartCount =
                (Integer)AdfmfJavaUtilities.getELValue("#{applicationScope.ShoppingCartCount}");
            if (null == cartCount)
                updateShoppingCartBadgeCount();

            for (int i = 0; i < currentPromotions.size(); i++) {
                
                currentPromo =(PersistenceObject)currentPromotions.get(i);
                
                String mPromotionId =
                    (String)((PersistenceObject)currentPromotions.get(i)).get("Id");
                String promoStartDt = (String)((PersistenceObject)currentPromotions.get(i)).get("__ORACO__StartDate_c");
                String promoEndDt = (String)((PersistenceObject)currentPromotions.get(i)).get("__ORACO__EndDate_c");
                UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
                String df = "yyyy-MM-dd";
                SimpleDateFormat sdf = new SimpleDateFormat(df);
                // Promotion dates must be stored as yyyy-MM-dd. A null or malformed date throws,
                // and the outer catch then skips saving every promotion.
                Date startDate = sdf.parse(promoStartDt);
                Date endDate = sdf.parse(promoEndDt);
                String toDf = null;
                if (userSettingsBean != null && userSettingsBean.get("DateFormat") != null){
                    toDf = userSettingsBean.get("DateFormat").toString();
                }
                //If date format is not set in user profile, set the default one
                if (toDf == null || toDf.equals("")){
                    toDf = "MM/dd/yyyy";
                }
                SimpleDateFormat toSdf = new SimpleDateFormat(toDf);
                String formattedDtStr = toSdf.format(startDate) + " - " + toSdf.format(endDate);
                ((PersistenceObject)currentPromotions.get(i)).putXXX("FormattedDate",formattedDtStr);
                String promoDiscountType = (String)((PersistenceObject)currentPromotions.get(i)).get("__ORACO__DiscountType_c");
                
                PersistenceObject curPromoProductPO = null;
                int promoProdCnt = 0;
                int validPromoSize = 0;
                ArrayList<PersistenceObject> promoProdList =
                    (ArrayList)((PersistenceObject)currentPromotions.get(i)).get(promoProductCollection);

                String promoId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.promotionId}");

                if (null != promoProdList) {
                    
                    HashMap<String, HashMap<String, String>> promoProductMap = new HashMap<String, HashMap<String, String>>();
                    promoProductMap = (HashMap<String, HashMap<String, String>>)AdfmfJavaUtilities.getELValue("#{applicationScope.PromotionProductsKeyVal}");
                    // The map is looked up by the page-flow promotionId, not by this promotion's
                    // own Id, so every promotion in the loop reads the same product entry.
                    // Dereferencing promoProductMap or the inner map throws if either is missing,
                    // and the outer catch then skips the save.
                    HashMap<String, String> promoProdIdsandQuant = promoProductMap.get(promoId);

                    // A fixed combo is checked as a whole before any product row is touched. If it
                    // fails, the break leaves the whole promotion loop, so later promotions get no
                    // formatted date or flags, but the collection is still saved below.
                    if (promoDiscountType.equals("ORA_ACO_FC")) {
                        
                        boolean isValid = validateFixedComboForOrderEdit(promoProdIdsandQuant,promoProdList);

                        if(!isValid) {
                             AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableCart}", true);
                             AdfmfJavaUtilities.setELValue("#{pageFlowScope.multipleFixedComboProducts}","Y");
                             AdfmfJavaUtilities.setELValue("#{pageFlowScope.multipleFixedComboProductsOrderMsg}", "Cannot edit order because some of the orderlines for modifying fixed combo are not part of this order.");
                             break;
                        }
                    }

                    for (int j = 0; j < promoProdList.size(); j++) {
                        
                        curPromoProductPO = promoProdList.get(j);
                        
                        String promoProdId = (String)curPromoProductPO.get("__ORACO__Item_Id1_c");

                        // Fixed-combo products keep their own required quantity. Other promotion
                        // types take the quantity from the map entry for this product, which may
                        // be null and then becomes 0 below.
                        if (!promoDiscountType.equals("ORA_ACO_FC")) {
                            
                            String quantity = null;
                            quantity = promoProdIdsandQuant.get(promoProdId);
                            curPromoProductPO.put("__ORACO__RequiredQty_c", quantity);
                        }

                        // Products present in the promotion's id-to-quantity map keep disablePromo
                        // true and count as valid. The others are set to false.
                        curPromoProductPO.putXXX("disablePromo", true);
                         
                        if ((!promoProdIdsandQuant.containsKey(promoProdId))) {
                            curPromoProductPO.putXXX("disablePromo", false);
                        }
                        else
                            validPromoSize++;
                        
                        String promoProdReqQtyStr =  (String)curPromoProductPO.get("__ORACO__RequiredQty_c");
                        if  (null == promoProdReqQtyStr || "".equals(promoProdReqQtyStr))
                        promoProdReqQtyStr = "0";
                        // The required quantity is stored back as an Integer, so readers of this
                        // field after this point must not cast it to String. A non-numeric value
                        // throws and aborts the whole method.
                        curPromoProductPO.put("__ORACO__RequiredQty_c", new Integer(promoProdReqQtyStr));

                        String tacticType = (String)curPromoProductPO.get("__ORACO__TacticType_c");

                        if (null != tacticType && tacticType.equals("ORA_ACO_PROMO_TACTICTYPE_VAR")) {
                            promoProdCnt++; //increment variable promo prod count
                        }
                    }

                    // productPromotionSize is set only when the promotion has a product list.
                    // promoProductCnt below is set on every pass, so each page-flow value keeps
                    // the count from the last promotion processed.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.productPromotionSize}",validPromoSize);
                }
                

                AdfmfJavaUtilities.setELValue("#{pageFlowScope.promoProductCnt}",validPromoSize);
                
                String mAccountId =
                    (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");

                Boolean showPromo = Boolean.FALSE;

                AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", mAccountId);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.PromotionId}", mPromotionId);
               
               ArrayList<String> queryNames = new ArrayList<String>();
                queryNames.add("queryByAccountPromoId");

               // The query fetches at most one account-promotion row, using the AccountId and
               // PromotionId page-flow values set just above, so those values must be set before
               // this call.
               fetchObjects("__ORACO__AccountPromotion_cMaster", queryNames, 0, 1, "default",
                    TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
               CollectionOfPersistenceObjects mAccountPromotionCollection = 
                   (CollectionOfPersistenceObjects)super.get("__ORACO__AccountPromotion_cMaster");


                if (null != mAccountPromotionCollection && !mAccountPromotionCollection.isEmpty()) {
                    for (PersistenceObject mAccountPromotionPO : mAccountPromotionCollection) {
                        // If any matching row is found, ShowPromo becomes true. Missing discount
                        // totals default to "0" so the page always has a value to show.
                        showPromo = Boolean.TRUE;
                        
                    String __ORACO__TotalNumberDiscGivn_cTrans =  (String)mAccountPromotionPO.get("__ORACO__TotalNumberDiscGivn_c");
                    if  (null == __ORACO__TotalNumberDiscGivn_cTrans || "".equals(__ORACO__TotalNumberDiscGivn_cTrans))
                    __ORACO__TotalNumberDiscGivn_cTrans = "0";
                    ((PersistenceObject)currentPromotions.get(i)).putXXX("__ORACO__TotalNumberDiscGivn_cTrans", __ORACO__TotalNumberDiscGivn_cTrans); 

                    String __ORACO__TotalAmountDiscGivn_cTrans =  (String)mAccountPromotionPO.get("__ORACO__TotalAmountDiscGivn_c");
                    if  (null == __ORACO__TotalAmountDiscGivn_cTrans || "".equals(__ORACO__TotalAmountDiscGivn_cTrans))
                    __ORACO__TotalAmountDiscGivn_cTrans = "0";
                    ((PersistenceObject)currentPromotions.get(i)).putXXX("__ORACO__TotalAmountDiscGivn_cTrans", __ORACO__TotalAmountDiscGivn_cTrans); 
                    
                    String __ORACO__TotalQtyDiscGivn_cTrans =  (String)mAccountPromotionPO.get("__ORACO__TotalQtyDiscGivn_c");
                    if  (null == __ORACO__TotalQtyDiscGivn_cTrans || "".equals(__ORACO__TotalQtyDiscGivn_cTrans))
                    __ORACO__TotalQtyDiscGivn_cTrans = "0";
                    ((PersistenceObject)currentPromotions.get(i)).putXXX("__ORACO__TotalQtyDiscGivn_cTrans", __ORACO__TotalQtyDiscGivn_cTrans);

                    }
                }

                
                ((PersistenceObject)currentPromotions.get(i)).putXXX("ShowPromo", showPromo);


                PersistenceObject curPromoDiscRangesPO = null;

                ArrayList<PersistenceObject> promoDiscRangesList =(ArrayList)((PersistenceObject)currentPromotions.get(i)).get("__ORACO__DiscountRangeCollection_c");

                if (null != promoDiscRangesList) {
                    
                    for (int k = 0; k < promoDiscRangesList.size(); k++) {

                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.discRangeExpanded}", true);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.discRangeRender}", true);

                        curPromoDiscRangesPO = promoDiscRangesList.get(k);
                        String minDiscRange =  (String)curPromoDiscRangesPO.get("__ORACO__MinimumQuantity_c");
                    
                        // A blank minimum shows as 0 in the label, but the sort reads the raw
                        // field and would still fail on it.
                        if  (minDiscRange == null || "".equals(minDiscRange))
                        minDiscRange = "0";
                        
                        String maxDiscRange =  (String)curPromoDiscRangesPO.get("__ORACO__MaximumQuantity_c");
                        if  (null == maxDiscRange || "".equals(maxDiscRange))
                        maxDiscRange = " or more";

                        // A bounded range reads as "5 - 10". An open range has no dash, as in "5
                        // or more".
                        String discountLabel = minDiscRange + " - " + maxDiscRange;
                        if (" or more".equals(maxDiscRange))
                            discountLabel = minDiscRange + maxDiscRange;
                        curPromoDiscRangesPO.putXXX("DiscountLabel_Trans", discountLabel);

                     }

                    // Keep the discount ranges sorted by minimum quantity
                    ((PersistenceObject)currentPromotions.get(i)).put("__ORACO__DiscountRangeCollection_c", sortPromotionDetailCollection(promoDiscRangesList));
                    
                    
                }
               
            }

            // The collection is written back and flushed once, after all promotions are processed,
            // including when the loop ends early through the fixed-combo break.
            super.put(promotionCollection, currentPromotions);
            refreshShapeTypeAndFlushChangesForTablet(promotionCollection);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }

    // Insertion sort of the discount ranges by ascending minimum quantity
    private ArrayList<PersistenceObject> sortPromotionDetailCollection(ArrayList<PersistenceObject> promoDiscRangesList) {
        ArrayList<PersistenceObject> sortedPO = new ArrayList<PersistenceObject>();
        PersistenceObject curPromoDiscRangesPO = null;
        String prevMinDiscRange = null;
        
        if (null != promoDiscRangesList) {
            for (int k = 0; k < promoDiscRangesList.size(); k++){
                curPromoDiscRangesPO = promoDiscRangesList.get(k);
                String minDiscRange =  (String)curPromoDiscRangesPO.get("__ORACO__MinimumQuantity_c");
                // Throws NumberFormatException when a minimum quantity is null, empty or not
                // numeric; unlike the caller, this method does not default a blank minimum to "0".
                Integer minDiscVal = new Integer(minDiscRange);
                // The first row seeds the list, and every later row is placed by scanning it.
                // Empty or null input returns an empty list, never null.
                if (k == 0){
                    sortedPO.add(0,curPromoDiscRangesPO);
                }
                if (k > 0){
                    boolean rowInserted = false;
                    for (int l = 0; l < sortedPO.size(); l++){
                        String sortedMinRange =  (String)sortedPO.get(l).get("__ORACO__MinimumQuantity_c");
                        Integer sortedMinVal = new Integer(sortedMinRange);
                        // Strict less-than puts a row after any existing rows with the same
                        // minimum, so equal minimums keep their input order. For example, minimums
                        // 5, 1, 5, 3 sort to 1, 3, 5, 5 with the two 5s in their original order.
                        if (minDiscVal.intValue() < sortedMinVal.intValue()){
                            sortedPO.add(l,curPromoDiscRangesPO);
                            rowInserted = true;
                            break;
                        }
                    }
                    // A row whose minimum is not below any sorted row goes to the end, which also
                    // covers the largest value so far.
                    if (!rowInserted){
                        sortedPO.add(curPromoDiscRangesPO);
                    }
                }
            }
        }
        return sortedPO;
    }

    public void createHashMapForDynamicCombo() {}

    public void resetPromotionDynamicCombo() {}


    public void executeOPARule(String objectNameLookup, String action, String resource, PersistenceObject po) {
        final String LOG_METHOD = "executeOPARule()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CollectionOfPersistenceObjects colPO = new CollectionOfPersistenceObjects();
        colPO.add(po);
        executeOPARule(objectNameLookup, action, resource, colPO);
    }

    private void executeOPARule(String objectNameLookup, String action, String resource, 
                                CollectionOfPersistenceObjects colPO) {
        HashMap<String,CollectionOfPersistenceObjects> objColMap= new HashMap<String,CollectionOfPersistenceObjects>();
        objColMap.put(resource, colPO);
        executeOPARule(objectNameLookup, action, resource, objColMap);
    }

    public void executeOPARule(String objectNameLookup, String objectAction, String resourceName, 
                               HashMap<String,CollectionOfPersistenceObjects> objColMap) {
        final String LOG_METHOD = "executeOPARule()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            boolean doCommit = true;
            
            // Create and return-products actions run the rule without committing. The outcome
            // handler gets this flag, and every other action commits.
            if("ORA_ACO_CREATE".equals(objectAction) || "ORA_ACO_RETURN_PRODUCTS".equals(objectAction))
                doCommit = false;
            
            String ruleMapping = getOPARuleMapping(objectNameLookup, objectAction);
            String dataDefinitionString = null;
            byte[] modelData = null;
            // Nothing runs when no rule mapping exists for the object and action, or when the
            // mapped policy model is not among the deployed ids.
            if (ruleMapping != null) {
                CGPolicyModelPage policyModelPage = new CGPolicyModelPage();
                List<String> policyModelids = policyModelPage.getPolicyModelids();
                for (String policyModelId : policyModelids) {
                    if (!policyModelId.equals(ruleMapping)) {
                        continue;
                    } else {
                        PolicyModel policyModel = policyModelPage.getPolicyModelById(policyModelId);
                        modelData = policyModel.getData();
                        dataDefinitionString =
                                InterviewRuntime.getInputDataDefinition(ruleMapping, modelData);
                        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, 
                                                   ruleMapping + " found for the action");
                        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, dataDefinitionString);
                        break;
                    }
                }
                if (dataDefinitionString != null) {
                    String inputDataXml =
                        new OPARuleInputDataWriter(resourceName, objColMap, this,
                                                   dataDefinitionString).getInputDataXml();
                    CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, inputDataXml);
                    // The answer is always asked for in en-US, whatever the user's locale.
                    String answer = InterviewRuntime.getAnswer(ruleMapping, modelData, inputDataXml, "en-US");
                    CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, answer);
                    new OPARuleOutcomeHandler(resourceName, objColMap, this, answer, objectAction, doCommit);
                }
            }
        } catch (AnswerException e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * This variant looks up the policy model directly by the tax rule name instead of through a
     * rule mapping. It always commits and passes no action to the outcome handler.
     */
    public void executeOPARule(String taxRuleName, String resourceName, 
                               HashMap<String, CollectionOfPersistenceObjects> objColMap) {
        final String LOG_METHOD = "executeOPARule()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            boolean doCommit = true;
            
            String dataDefinitionString = null;
            byte[] modelData = null;
            if (taxRuleName != null) {
                CGPolicyModelPage policyModelPage = new CGPolicyModelPage();
                List<String> policyModelids = policyModelPage.getPolicyModelids();
                for (String policyModelId : policyModelids) {
                    if (!policyModelId.equals(taxRuleName)) {
                        continue;
                    } else {
                        PolicyModel policyModel = policyModelPage.getPolicyModelById(policyModelId);
                        modelData = policyModel.getData();
                        dataDefinitionString =
                                InterviewRuntime.getInputDataDefinition(taxRuleName, modelData);
                        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, 
                                                   taxRuleName + " found for the action");
                        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, dataDefinitionString);
                        break;
                    }
                }
                if (dataDefinitionString != null) {
                    String inputDataXml =
                        new OPARuleInputDataWriter(resourceName, objColMap, this,
                                                   dataDefinitionString).getInputDataXml();
                    CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, inputDataXml);
                    String answer = InterviewRuntime.getAnswer(taxRuleName, modelData, inputDataXml, "en-US");
                    CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, answer);
                    new OPARuleOutcomeHandler(resourceName, objColMap, this, answer, doCommit);
                }
            }
        } catch (AnswerException e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public void fetchTaxCodeValues(String taxCode, String taxCodeNumber) {

        HashMap<String, String> mCodeLookupValues =
            fetchLookupsInHashMap("ORA_ACO_TAX_CODE");
        if (null != mCodeLookupValues && mCodeLookupValues.containsKey(taxCode)) {
            String mCodeMeaning = mCodeLookupValues.get(taxCode);
            // The page-flow variable name comes from the caller, so taxCodeNumber must be a valid
            // EL identifier. An unknown tax code leaves the variable unchanged.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope." + taxCodeNumber + "}", mCodeMeaning);
        }
    }

    public String getOPARuleMapping(String objectName, String objectAction) {
        final String LOG_METHOD = "getOPARuleMapping()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String ruleMapping = null;
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("findByObjectNameAndAction");
        
        // The findByObjectNameAndAction query reads these page-flow values, so they must be set
        // before the fetch.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__ObjectName_c}", objectName);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__ObjectAction_c}", objectAction);
        try {
            fetchObjects("__ORACO__RuleMapping_cMaster", queryNames, 0, 1, "default",
                TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects ruleMappingCol = (CollectionOfPersistenceObjects)super.get("__ORACO__RuleMapping_cMaster");
            if (ruleMappingCol != null && !ruleMappingCol.isEmpty()) {
                // Only the first matching mapping is used, and its template id feeds the next
                // query through the RuleTemplateId page-flow value.
                PersistenceObject ruleMapPO = (PersistenceObject)ruleMappingCol.get(0);
                queryNames = new ArrayList<String>();
                queryNames.add("default");
                String ruleTemplateId = (String)ruleMapPO.get("__ORACO__RuleTemplate_Id_c");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RuleTemplateId}", ruleTemplateId);
                fetchObjects("__ORACO__RuleTemplate_cMaster", queryNames, 0, 499, "default",
                    TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects ruleTemplateColl = (CollectionOfPersistenceObjects)super.get("__ORACO__RuleTemplate_cMaster");
                if (ruleTemplateColl != null && !ruleTemplateColl.isEmpty()){
                    // Returns the template's RecordName, which is compared with the policy model
                    // ids. The method returns null on no match or on any exception, since
                    // exceptions are logged rather than rethrown.
                    ruleMapping = (String)((PersistenceObject)ruleTemplateColl.get(0)).get("RecordName");
                    
                }
            }
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return ruleMapping;
    }
    /**
     * Fetches up to 499 rows into the given shaped type, using the same fetch policy as the other
     * queries in this class.
     */
    public void queryRecords(String shapedType, ArrayList<String> queryNames){
         fetchObjects(shapedType, queryNames, 0, 499, "default",
             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    }
}
