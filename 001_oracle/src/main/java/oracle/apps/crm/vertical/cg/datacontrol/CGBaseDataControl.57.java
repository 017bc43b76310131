package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.javax.faces.model.SelectItem;
import oracle.apps.crm.mobile.model.restApiSupport.RestApiVersionHandler;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;

public class CGBaseDataControl extends BaseMobileDataControl {
    private final Class LOG_CLASS = this.getClass();
    
    public void fetchPaymentType() {
        ArrayList<String> queryNames = new ArrayList<String>();
        // In demo mode the lookup type is not added, so the Lookups fetch runs with no query
        // names.
        if (!isDemoMode()) {
            queryNames.add("ORA_ACO_PAYMENT_TYPE");
        }
        fetchObjects("Lookups", queryNames, 0, 499,
                     "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        ArrayList<SelectItem> paymentTypeList = new ArrayList<SelectItem>();
        CollectionOfPersistenceObjects paymentTypeLookups =
            (CollectionOfPersistenceObjects)super.get("Lookups");
        // The blank first entry lets the payment type list start with nothing selected.
        SelectItem si = new SelectItem("","");
        paymentTypeList.add(si);
        //fetch the navigated page object(Credit check/cart)
        String navigatedObject = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.navigatedObject}");
        String mProofOfPurchasePaymentAuthorized = null;
        String mCouponPaymentAuthorized = null;
        String mProofOfPurchaseOrderRequire = null;            
        /*Code to fetch the payment authorization and purchase order fields of the account */
        if(RestApiVersionHandler.isRestApiR131805orAbove()) {
            String mActivityAccountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            // The OrganizationFewerDetail fetch takes its account id from this page flow value, so
            // it must be set before the fetch.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}", mActivityAccountId);
            ArrayList<String> queryNameAccount = new ArrayList<String>();
            queryNameAccount.add("default");
            fetchObjects("OrganizationFewerDetail", queryNameAccount, 0, 1, "default",
                              TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mAccountRecordCOP = (CollectionOfPersistenceObjects)super.get("OrganizationFewerDetail");
            // The three account flags stay null when the account record is missing, which hides
            // both the proof of purchase and the coupon payment types below.
            if(!CommonUtilBean.isEmpty(mAccountRecordCOP)){
                PersistenceObject mCurrentAccountPO = (PersistenceObject)mAccountRecordCOP.get(0);
                mProofOfPurchasePaymentAuthorized = (String)mCurrentAccountPO.get("OrganizationDEO___ORACO__ProofOfPurchasePaymentAuthorized_c");
                mProofOfPurchaseOrderRequire = (String)mCurrentAccountPO.get("OrganizationDEO___ORACO__PurchaseOrderRequired_c");
                mCouponPaymentAuthorized = (String)mCurrentAccountPO.get("OrganizationDEO___ORACO__CouponPaymentAuthorized_c");
            }
        }            
        if (paymentTypeLookups != null) {
           for (int i = 0; i < paymentTypeLookups.size(); i++) {
              String label =
                  (String)((PersistenceObject)paymentTypeLookups.get(i)).get("Meaning");
              String value =
                  (String)((PersistenceObject)paymentTypeLookups.get(i)).get("LookupCode");
              si = new SelectItem(value, label);
                //Only add store credit/cash/check/ET options to list if the navigated object is CreditLine.
                if(null!=navigatedObject && navigatedObject.toUpperCase().equals("CREDITLINE"))
                {
                    // value comes straight from LookupCode, so a lookup row without a code throws
                    // here.
                    if (value.equals("ORA_ACO_PAYMENT_TYPE_CASH") || value.equals("ORA_ACO_PAYMENT_TYPE_CHECK") || value.equals("ORA_ACO_PAYMENT_TYPE_ET") ||value.equals("ORA_ACO_PAYMENT_TYPE_STORECR"))
                        paymentTypeList.add(si);
                }
                else if ( RestApiVersionHandler.isRestApiR131805orAbove() && ( "ORA_ACO_PAYMENT_TYPE_POP".equals(value) || "ORA_ACO_PAYMENT_TYPE_COUP".equals(value) )){
                    // Proof of purchase is listed only when the account authorizes it with "true"
                    // or "Y". The purchase order flag for it is written only when this type is
                    // listed, so it keeps its earlier value otherwise.
                    if("ORA_ACO_PAYMENT_TYPE_POP".equals(value) && null != mProofOfPurchasePaymentAuthorized && ("true".equals(mProofOfPurchasePaymentAuthorized) || "Y".equals(mProofOfPurchasePaymentAuthorized))){
                            paymentTypeList.add(si);
                        if(null != mProofOfPurchaseOrderRequire &&  ("true".equals(mProofOfPurchaseOrderRequire) || "Y".equals(mProofOfPurchaseOrderRequire))) 
                        {
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ProofOfPurchaseOrderRequireForPOP}" , "Y");
                        }
                        else
                        {
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ProofOfPurchaseOrderRequireForPOP}" , "N");
                        }
                    }
                    else  if("ORA_ACO_PAYMENT_TYPE_COUP".equals(value) && null != mCouponPaymentAuthorized && ("true".equals(mCouponPaymentAuthorized) || "Y".equals(mCouponPaymentAuthorized))){
                        paymentTypeList.add(si);
                    }
                    
                }
                else
                    paymentTypeList.add(si);                
           }
        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.PaymentTypeList}",
                                      paymentTypeList);  
        // This runs after the list is published, so it still runs when no payment types were
        // found.
        populateEnablePhotoAccessInAttachment();
    }
    
    /*
     * This method is used to fetch the bank accounts of the activity's account for check payment
     */

    public void fetchBankAccountForCheckPayment() {
        String LOG_METHOD = "fetchBankAccountForCheckPayment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        try{
            if(RestApiVersionHandler.isRestApiR131805orAbove())
            {
                // The flag is written on both branches so the page can tell which API level is in
                // use before reading the bank account lists.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RestApiR131805orAbove}" , "Y");
                String mActivityAccountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.BankAccountOrganizationId}", mActivityAccountId);
                ArrayList<String> queryNames = new ArrayList<String>();
                queryNames.add("default");
                fetchObjects("__ORACO__BankAccount_cCanonical", queryNames, 0,
                                  499, "default",
                                  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                ArrayList<SelectItem> mBankAccountCouponPaymentTypeList = new ArrayList<SelectItem>();
                HashMap<String ,String> mBankAccountHashMap= new HashMap<String ,String>();
                CollectionOfPersistenceObjects mBankAccountCOP = (CollectionOfPersistenceObjects)super.get("__ORACO__BankAccount_cCanonical");
                // The blank first entry uses the literal "NULL" as its value, not an empty string,
                // so code reading the selection must compare against that text.
                SelectItem mSelectItem =  new SelectItem("NULL","");
                mBankAccountCouponPaymentTypeList.add(mSelectItem);
                if(!CommonUtilBean.isEmpty(mBankAccountCOP)){
                    for (PersistenceObject mBankAccountPO : mBankAccountCOP) {
                        String mBankName = (String)mBankAccountPO.get("__ORACO__BankName_c");
                        String mBankAccountNumber =
                            (String)mBankAccountPO.get("__ORACO__BankAccountNumber_c");
                        // A missing bank name or number appears as "null" in the label, for
                        // example "null-1234".
                        String mValueLabel = mBankName + "-" + mBankAccountNumber;
                        mSelectItem =  new SelectItem(mBankAccountNumber,mValueLabel);
                        // The map is keyed by account number, so a duplicate number keeps the
                        // later label while the list still shows both entries.
                        mBankAccountHashMap.put(mBankAccountNumber, mValueLabel);
                        mBankAccountCouponPaymentTypeList.add(mSelectItem);
                    }
                }
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.CheckPaymentBankAccount}",
                                              mBankAccountCouponPaymentTypeList);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.CheckPaymentBankAccountMap}",
                                              mBankAccountHashMap);
            }
            else
            {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RestApiR131805orAbove}" , "N");
            }
        }
        catch (Exception ex) {
          CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD ,ex );
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
}
    
    public void implicitSaveOnShoppingCart(){
       String LOG_METHOD = "implicitSaveOnShoppingCart()";
       CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
       try{
       Boolean mAnyErrorMessage = Boolean.FALSE;
       StringBuilder scriptOutcomeMsgs = new StringBuilder();
       CollectionOfPersistenceObjects mShoppingCartDSDCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");
       if(!CommonUtilBean.isEmpty(mShoppingCartDSDCollection)){
           PersistenceObject mShoppingCartDSDPO = (PersistenceObject)mShoppingCartDSDCollection.get(0);
           CollectionOfPersistenceObjects mShoppingCartItemCollection =
               (CollectionOfPersistenceObjects)(CollectionOfPersistenceObjects)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
           if(!CommonUtilBean.isEmpty(mShoppingCartItemCollection)) {
               for(PersistenceObject mShoppingCartItem : mShoppingCartItemCollection){
                   // The cart is saved only when no item has showQuantErrorMessage parsing to
                   // true; null or other text counts as no error.
                   Object mShowQuantErrorMessage = mShoppingCartItem.get("showQuantErrorMessage");
                   if(null != mShowQuantErrorMessage){
                       Boolean mShowErrorFlag = Boolean.parseBoolean(mShowQuantErrorMessage.toString());
                       if(mShowErrorFlag){
                       mAnyErrorMessage = Boolean.TRUE;
                       break;
                       }
                   }
               }
           }
           // When an item has a quantity error nothing is saved and no alert is shown.
           if(!mAnyErrorMessage){
               // The collection is stored again under the same key before the before-save script
               // runs against it.
               super.put("__ORACO__ShoppingCartDSD_cDetail",mShoppingCartDSDCollection);
               boolean beforeSaveStatus = raiseBeforeSaveEvent("__ORACO__ShoppingCartDSD_c",
                                                                    "__ORACO__ShoppingCartDSD_cDetail", 0,
                                                                    scriptOutcomeMsgs);
               // raiseBeforeSaveEvent returns false when the script succeeds, so a true result
               // blocks the commit.
               if (!beforeSaveStatus) { //Script outcome Success
                   super.commitType("__ORACO__ShoppingCartDSD_cDetail", false);
                   raiseAfterSaveEvent("__ORACO__ShoppingCartDSD_c",
                                        "__ORACO__ShoppingCartDSD_cDetail", 0, scriptOutcomeMsgs);
                   // Signature, store manager, signed date and error count are cleared only after
                   // a commit, so a blocked save keeps them for another try.
                   AdfmfJavaUtilities.setELValue("#{applicationScope.storeManager}" , null);
                   AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}",null);
                   AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}",null);
                   AdfmfJavaUtilities.setELValue("#{applicationScope.cartErrorMessageCount}",0);
               }
               // Runs whether or not the save went through, so messages from a blocked save are
               // still shown.
               ScriptingUtil.showAlert(scriptOutcomeMsgs);
           }
        }
       }catch(Exception e){
           CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD,e);
       }
       CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
    }
    
    /**
     * Fetches the objects and then populates the enablePhotoAccess flag
     * of the attachments
     * @return the result of fetchObjects()
     */
    public String fetchAccountTaskDetailAttachment() {
        String LOG_METHOD = "fetchAccountTaskDetailAttachment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // The enablePhotoAccess flags are set only after the fetch, since they apply to the rows
        // it loads.
        String value = super.fetchObjects();
        populateEnablePhotoAccessInAttachment();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return value;
    }
   
        public Boolean validateOrderMinAmountAndQuantity(){
            Boolean mValidationSuccessfull = Boolean.TRUE;
            // Below this API level no validation runs and the method always returns TRUE.
            if(RestApiVersionHandler.isRestApiR131805orAbove()){
                // Get the selected route from the OfflineCache
                OfflineCache offCache = new OfflineCache();
                // The route id is read before the account is known because it is needed only when
                // the account does not apply its own minimums.
                String mRouteId = offCache.getPreference("__ORACO__Route_Id_c");
                Integer mTotalQuantity = 0;
                Integer mMinimumQuantity = null;
                BigDecimal mMinimumAmount = null;
                // Fetch the Shopping cart item collection 
                CollectionOfPersistenceObjects mShoppingCartDSDCollection =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");
                if (!CommonUtilBean.isEmpty(mShoppingCartDSDCollection)) {
                    PersistenceObject mShoppingCartDSDPO =
                        (PersistenceObject)mShoppingCartDSDCollection.get(0);
                    // The cart total is parsed before any minimum is known, so a null or
                    // non-numeric total throws here even when neither the account nor the route
                    // sets a minimum amount.
                    BigDecimal mTotalAmount =
                        new BigDecimal((String)mShoppingCartDSDPO.get("__ORACO__TotalAmount_c"));
                    String mAccountId = (String)mShoppingCartDSDPO.get("__ORACO__Account_Id_c");
                    ArrayList<PersistenceObject> mShoppingCartItemCollection =
                        (ArrayList<PersistenceObject>)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
                    // Add quantity of each line item to get total quantity of order.
                    if (null != mShoppingCartItemCollection &&
                        mShoppingCartItemCollection.size() > 0) {
                        Boolean mQuantityValidationFlag = Boolean.TRUE;
                        for (PersistenceObject mShoppingCartItemPO : mShoppingCartItemCollection) {
                            String mQuantity =
                                (String)mShoppingCartItemPO.get("__ORACO__Quantity_c");
                            // A line with no quantity is skipped and adds nothing to the total, so
                            // a cart whose quantities are all null totals 0 and fails any minimum
                            // quantity above 0.
                            if (null == mQuantity) {
                                continue;
                            }
                           // stop at the first quantity that is not valid
                            mQuantityValidationFlag = validateShoppingCartQuantity(mQuantity);
                            if (!mQuantityValidationFlag) {
                                // The loop stops at the first invalid quantity, so mTotalQuantity
                                // only holds the lines before it; that sum is discarded because
                                // the method returns FALSE right after.
                                break;
                            }
                            // Reached only after validateShoppingCartQuantity accepted the string.
                            // Example: quantities "3", null and "5" give a total of 8.
                            mTotalQuantity += Integer.parseInt(mQuantity);
                        }
                        // if the quanity is not valid then show the message and return FALSE value
                        if (!mQuantityValidationFlag) {
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.SubmitOrderMessage}", AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                            mValidationSuccessfull = Boolean.FALSE;
                            return mValidationSuccessfull;
                            }
                    }
                    // Retrieve the order min quantity and min amount from Account or Route master
                    HashMap<String, String> mOrderMinAmountAndQuantity =
                        retreiveOrderMinAmountAndQuantityFromAccountOrRoute(mAccountId, mRouteId);
                    if (null != mOrderMinAmountAndQuantity &&
                        mOrderMinAmountAndQuantity.size() > 0) {
                        // Only keys the helper actually filled are parsed, so a blank minimum on
                        // the account or route leaves that check switched off instead of failing
                        // the parse.
                        if ((mOrderMinAmountAndQuantity).containsKey("MinimumQuantity")) {
                            mMinimumQuantity =
                                    Integer.parseInt(mOrderMinAmountAndQuantity.get("MinimumQuantity"));
                        }
                        if ((mOrderMinAmountAndQuantity).containsKey("MinimumAmount")) {
                            mMinimumAmount =
                                    new BigDecimal(mOrderMinAmountAndQuantity.get("MinimumAmount"));
                        }
                    }
                    // Check if the retrieved minimum quantity is greater than the total quantity, the validation fails.
                    if (null != mMinimumQuantity &&
                        mMinimumQuantity > mTotalQuantity) {
                        mValidationSuccessfull = Boolean.FALSE;
                    }
                    // Check if the retrieved minimum amount is greater than the total amount, the validation fails.
                    if (null != mMinimumAmount &&
                        (mMinimumAmount).compareTo(mTotalAmount) == 1) {
                        mValidationSuccessfull = Boolean.FALSE;
                    }
                    // If quantity or amount validations donot meet
                    // then build the validation message and set it.
                    if (!mValidationSuccessfull) {
                        // Both minimum texts are added whenever their value is known, even if only
                        // one of the two checks failed, so the message states every minimum in
                        // force.
                        StringBuilder mValidationMessage =
                            new StringBuilder(CommonUtilBean.getMessage("ACO_ORDER_MUST_MEET_VALIDATION"));
                        mValidationMessage.append(" ");
                        if (null != mMinimumQuantity) {
                            String pMessage =
                                CommonUtilBean.getMessage("ACO_ORDER_MIN_QUANTITY_VALID");
                            pMessage =
                                    pMessage.replace("{MIN_QUANT_COUNT}", mMinimumQuantity.toString());
                            mValidationMessage.append(pMessage);
                            mValidationMessage.append(" ");
                        }
                        if (null != mMinimumAmount) {
                            String pMessage =
                                CommonUtilBean.getMessage("ACO_ORDER_MIN_AMOUNT_VALID");
                            pMessage =
                                    pMessage.replace("{MIN_AMT_COUNT}", mMinimumAmount.toString());
                            mValidationMessage.append(pMessage);
                        }
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.SubmitOrderMessage}",
                                                      mValidationMessage.toString());
                    }
                }
            }
            return mValidationSuccessfull;
        }
    
    /**
     * Method to retrieve the MinimumQuantity and MinimumAmount from Route or Account. if Apply account Order minimums is true then get data from Account or else from Route
     * @param pAccountId
     * @param pRouteId
     */
    private HashMap<String, String> retreiveOrderMinAmountAndQuantityFromAccountOrRoute(String pAccountId,
                                                                            String pRouteId){
        // An empty map means neither source defines a minimum; the caller then skips both checks.
        // The map holds at most the keys MinimumQuantity and MinimumAmount, and their values are
        // never empty strings.
        HashMap<String, String> mOrderMinAmountAndQuantity = new HashMap<String, String>();
        // fetchObjects reads the account id from this page flow value, so it must be set before
        // the fetch runs.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}", pAccountId);
        ArrayList<String> queryNameAccount = new ArrayList<String>();
        queryNameAccount.add("default");
        fetchObjects("OrganizationFewerDetail", queryNameAccount, 0, 1, "default",
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects mAccountRecordCOP = (CollectionOfPersistenceObjects)super.get("OrganizationFewerDetail");
        if(!CommonUtilBean.isEmpty(mAccountRecordCOP)){
            PersistenceObject mCurrentAccountPO = (PersistenceObject)mAccountRecordCOP.get(0);
            String mApplyAccountOrderMinimums = (String)mCurrentAccountPO.get("OrganizationDEO___ORACO__ApplyAccountOrderMinimums_c");
            String mAccountMinimumOrderQuantity = (String)mCurrentAccountPO.get("OrganizationDEO___ORACO__MinimumOrderQuantity_c");
            String mAccountMinimumOrderAmount = (String)mCurrentAccountPO.get("OrganizationDEO___ORACO__MinimumOrderAmount_c");
            // The account flag is accepted as either "Y" or "true"; any other value, including
            // null, falls back to the route's minimums.
            if(null != mApplyAccountOrderMinimums && ("Y".equals(mApplyAccountOrderMinimums) || "true".equals(mApplyAccountOrderMinimums))){
                if(null != mAccountMinimumOrderQuantity && !mAccountMinimumOrderQuantity.isEmpty()){
                    mOrderMinAmountAndQuantity.put("MinimumQuantity", mAccountMinimumOrderQuantity);
                    }
                if(null != mAccountMinimumOrderAmount && !mAccountMinimumOrderAmount.isEmpty()){
                    mOrderMinAmountAndQuantity.put("MinimumAmount", mAccountMinimumOrderAmount);
                    }
            }else{
                // Same pattern as the account fetch: the route query reads RouteId from page flow
                // scope, so it is set first.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", pRouteId);
                ArrayList<String> mRouteQueryNames = new ArrayList<String>();
                mRouteQueryNames.add("default");
                fetchObjects ( "__ORACO__Route_cMaster",mRouteQueryNames, 0, 1,"default",
                                TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects mRouteCOP = (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cMaster");
                if(!CommonUtilBean.isEmpty(mRouteCOP)){
                    PersistenceObject mCurrentRoutePO = (PersistenceObject)mRouteCOP.get(0);
                    String mRouteMinimumOrderQuantity = (String)mCurrentRoutePO.get("__ORACO__MinimumOrderQuantity_c");
                    String mRouteMinimumOrderAmount = (String)mCurrentRoutePO.get("__ORACO__MinimumOrderAmount_c");
                        if(null != mRouteMinimumOrderQuantity && !mRouteMinimumOrderQuantity.isEmpty()){
                            mOrderMinAmountAndQuantity.put("MinimumQuantity", mRouteMinimumOrderQuantity);
                            }
                        if(null != mRouteMinimumOrderAmount && !mRouteMinimumOrderAmount.isEmpty()){
                            mOrderMinAmountAndQuantity.put("MinimumAmount", mRouteMinimumOrderAmount);
                            }
                    }
                }
            }
        return mOrderMinAmountAndQuantity;
        }
       

}
