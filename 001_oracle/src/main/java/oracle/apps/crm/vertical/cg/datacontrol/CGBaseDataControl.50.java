package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {

    // Logging Constants
    private final Class LOG_CLASS = this.getClass();

    /**
     * Fetches the coupon transactions for settlement and fills in their original coupon values.
     */
    public void  fetchCouponSettlementMaster(){
        try {
        final String LOG_METHOD = "fetchCouponSettlementMaster()";
        // Method Logging
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        
        // method which checks if we want to fetch data from local or server.
        setLocalOrServerRouteSettlementIdForQuery();
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
       
        // Only rows 0 through 499 are fetched, so at most 500 coupon transactions are processed.
        super.fetchObjects("__ORACO__CouponTransaction_cMaster",queryNames,0,499,
                           "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects mCouponTransactionCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__CouponTransaction_cMaster");
        if(!CommonUtilBean.isEmpty(mCouponTransactionCollection))
        {
                OfflineCache mOfflineCache = new OfflineCache();
                String mCouponTransactionAmount = mOfflineCache.getPreference("COUPON_TRANS_AMOUNT");
                // If the preference is missing or empty, the coupons keep no OriginalCouponValue
                // and the collection is not put back.
                if(null!=mCouponTransactionAmount && !mCouponTransactionAmount.isEmpty())
                {
                JSONObject mCouponTransactionAmountJSONObject = Utility.readJsonFromString(mCouponTransactionAmount);
                for(PersistenceObject mCouponTransactionPO : mCouponTransactionCollection)
                    {
                        String mCouponId = ((String)mCouponTransactionPO.get("__ORACO__Coupon_Id_c"));
                       // getString throws when the JSON has no entry for this coupon id. The
                       // Throwable catch then rethrows it, so one unmatched coupon aborts the
                       // whole fetch and the collection is never put back.
                       mCouponTransactionPO.putXXX("OriginalCouponValue",mCouponTransactionAmountJSONObject.getString(mCouponId));
                    }
                super.put("__ORACO__CouponTransaction_cMaster",mCouponTransactionCollection);
            }
            
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
        } catch (Throwable undeclared) {
            // Every Throwable, checked ones included, is passed on unchanged to the caller instead
            // of being logged and swallowed.
            throw rethrow$(undeclared);
        }
    }

    /**
     * This method fetches all details of route for print preview.
     */
    public void fetchRoutePresettlementPrintPreview() {
        try {
        final String LOG_METHOD = "fetchRoutePresettlementPrintPreview()";
        // Method Logging
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        String mOverageOrShortage = null;
        
        // Fetch presettlement, documents, expenses and coupons
        setLocalOrServerRouteSettlementIdForQuery();
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        // Only the first presettlement row is fetched and read. One summary per route settlement
        // is assumed.
        super.fetchObjects("__ORACO__RoutePresettlement_cMaster",
                           queryNames,0,1,"default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        super.fetchObjects("__ORACO__Document_cMaster",queryNames,0,499,
                           "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        super.fetchObjects("__ORACO__Expense_cMaster",queryNames,0,499,
                           "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        super.fetchObjects("__ORACO__CouponTransaction_cMaster",queryNames,0,499,
                           "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));   
       
       // The balance must be recalculated after the four fetches and before the presettlement row
       // is read, because the overage or shortage flag below comes from __ORACO__Balance_c.
       calculateBalanceForSettlementBeforePrintPreview();
       
       // Flag overage, shortage or balance for the page
       CollectionOfPersistenceObjects currentPreSettlementSummary = (CollectionOfPersistenceObjects) super.get("__ORACO__RoutePresettlement_cMaster");
       if (!CommonUtilBean.isEmpty(currentPreSettlementSummary)) 
       { PersistenceObject currentPreSettlementSummaryRow = (PersistenceObject)currentPreSettlementSummary.get(0);
         // A null or non-numeric balance throws here. The outer catch rethrows it, so the
         // document, expense and coupon labels are not filled either.
         BigDecimal ExistingTotalBalance = new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__Balance_c"));
           
           String mTransientData = (String) currentPreSettlementSummaryRow.getTransientData();
           // The balance sign is consulted only when transient data exists. Without it
           // mOverageOrShortage stays null and none of the page flags below are set.
           if(null!=mTransientData)
                       {
                           JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
                           if (mTransientJson.has("OverageOrShortage")) 
                           {                        
                               mOverageOrShortage = (String) mTransientJson.get("OverageOrShortage");
                           }
                           // An OverageOrShortage value stored in the transient JSON takes
                           // precedence over the sign of the balance. Balance 12.50 gives OVERAGE,
                           // -3 gives SHORTAGE and 0 gives BALANCED.
                           if(null == mOverageOrShortage)
                           {
                               if(ExistingTotalBalance.compareTo(BigDecimal.ZERO) > 0)
                               {
                                   mOverageOrShortage = "OVERAGE";
                               }
                               else if(ExistingTotalBalance.compareTo(BigDecimal.ZERO) < 0)
                               {
                                   mOverageOrShortage = "SHORTAGE";
                               }
                               else if(ExistingTotalBalance.compareTo(BigDecimal.ZERO) == 0)
                               {
                                   mOverageOrShortage = "BALANCED";
                               }
                           }
                       }
               // OVERAGE and SHORTAGE each set only their own show flag. The opposite flag keeps
               // whatever value the page flow scope already held.
               if("OVERAGE".equals(mOverageOrShortage))
           {
               AdfmfJavaUtilities.setELValue("#{pageFlowScope.showOverageAmount}", "Y");
               AdfmfJavaUtilities.setELValue("#{pageFlowScope.IsAmountBalanced}", "OVERAGE");
           }
           else if("SHORTAGE".equals(mOverageOrShortage))
           {
               AdfmfJavaUtilities.setELValue("#{pageFlowScope.showShortageAmount}", "Y");
               AdfmfJavaUtilities.setELValue("#{pageFlowScope.IsAmountBalanced}", "SHORTAGE");
           }
           else if("BALANCED".equals(mOverageOrShortage))
           {
               AdfmfJavaUtilities.setELValue("#{pageFlowScope.showOverageAmount}", "N");
               AdfmfJavaUtilities.setELValue("#{pageFlowScope.showShortageAmount}", "N");
               AdfmfJavaUtilities.setELValue("#{pageFlowScope.IsAmountBalanced}", "BALANCED");
           }
       }
       
        // Fill the UI codes for documents
        CollectionOfPersistenceObjects currentDocuments = (CollectionOfPersistenceObjects) super.get("__ORACO__Document_cMaster");
        if (!CommonUtilBean.isEmpty(currentDocuments)) {
            // Get the document lookup values
            HashMap<String, String> mDocAvailabilityLookupCode =
                fetchLookupsInHashMap("ORA_ACO_DOCUMENT_AVAILABILTY");
            HashMap<String, String> mDocMissingReasonLookupCode =
                fetchLookupsInHashMap("ORA_ACO_DOC_MISSING_REASON");
            HashMap<String, String> mStatusLookupCode =
                fetchLookupsInHashMap("ORA_ACO_DOCUMENT_TYPE");
            for (PersistenceObject currentDocumentPO : currentDocuments) {
                String mAvailableCode =
                    (String) currentDocumentPO.get("__ORACO__Available_c");
                String mMissingReasonCode =
                    (String) currentDocumentPO.get("__ORACO__ReasonForNotAvailable_c");
                
                
                // Both credit labels are cleared first for each document, so only payment
                // documents end up with them set.
                currentDocumentPO.putXXX("CreditAmountTxt", null);
                currentDocumentPO.putXXX("StoreCreditAmountTxt", null);
                if (null != mAvailableCode && !mAvailableCode.isEmpty()) {
                    // A code with no entry in the lookup stores null. A missing or empty code
                    // stores "".
                    currentDocumentPO.putXXX("AvailableCodeTxt",
                                             mDocAvailabilityLookupCode.get(mAvailableCode));
                } else {
                    currentDocumentPO.putXXX("AvailableCodeTxt", "");
                }
                if (null != mMissingReasonCode && !mMissingReasonCode.isEmpty()) {
                    currentDocumentPO.putXXX("MissingReasonCodeTxt",
                                             mDocMissingReasonLookupCode.get(mMissingReasonCode));
                } else {
                    currentDocumentPO.putXXX("MissingReasonCodeTxt", "");
                }

                String mDocumentTypeCode =
                    (String) currentDocumentPO.get("__ORACO__DocumentType_c");
                String documentType = null;
                // A null or unlisted document type sets no documentType at all, so any earlier
                // value on the row stays.
                if (null != mDocumentTypeCode) {
                    switch (mDocumentTypeCode) {
                    case "ORA_ACO_DOCTYPE_INVOICE":
                        documentType =
                                mStatusLookupCode.get("ORA_ACO_DOCTYPE_INVOICE");
                        currentDocumentPO.putXXX("documentType", documentType);
                        break;
                    case "ORA_ACO_DOCTYPE_PAYMENT":
                        documentType =
                                mStatusLookupCode.get("ORA_ACO_DOCTYPE_PAYMENT");
                        currentDocumentPO.putXXX("documentType", documentType);
                        currentDocumentPO.putXXX("CreditAmountTxt",
                                     "Credit Usage");
                        currentDocumentPO.putXXX("StoreCreditAmountTxt",
                                     "Store Credit Usage");
                        break;
                    case "ORA_ACO_DOCTYPE_BANKDEPOSIT":
                        documentType =
                                mStatusLookupCode.get("ORA_ACO_DOCTYPE_BANKDEPOSIT");
                        currentDocumentPO.putXXX("documentType", documentType);
                        break;
                    case "ORA_ACO_DOCTYPE_CHECK":
                        documentType =
                                mStatusLookupCode.get("ORA_ACO_DOCTYPE_CHECK");
                        currentDocumentPO.putXXX("documentType", documentType);
                        break;
                    case "ORA_ACO_DOCTYPE_POP":
                        documentType =
                                mStatusLookupCode.get("ORA_ACO_DOCTYPE_POP");
                        currentDocumentPO.putXXX("documentType", documentType);
                        break;
                    case "ORA_ACO_DOCTYPE_ETRANSFER":
                        documentType =
                                mStatusLookupCode.get("ORA_ACO_DOCTYPE_ETRANSFER");
                        currentDocumentPO.putXXX("documentType", documentType);
                        break;
                    case "ORA_ACO_DOCTYPE_VOUCHER":
                        documentType =
                                mStatusLookupCode.get("ORA_ACO_DOCTYPE_VOUCHER");
                        currentDocumentPO.putXXX("documentType", documentType);
                        break;
                    }
                }
               
            }
            super.put("__ORACO__Document_cMaster", currentDocuments);
        }
        
        // Fill the UI codes for expenses
        CollectionOfPersistenceObjects mExpenseCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__Expense_cMaster");
        if (!CommonUtilBean.isEmpty(mExpenseCollection)) {
            HashMap<String, String> mExpenseLookupCode = fetchLookupsInHashMap("ORA_ACO_EXPENSE_TYPE");
            for (PersistenceObject mCurrentExpense : mExpenseCollection) {
                String mExpenseType = (String) mCurrentExpense.get("__ORACO__Type_c"); // ORA_ACO_EXPENSE_TYPE
                // An expense type with no lookup entry, or a null type, stores null as its label.
                mCurrentExpense.putXXX("ExpenseTypeTxt", mExpenseLookupCode.get(mExpenseType));
            }
            super.put("__ORACO__Expense_cMaster", mExpenseCollection);
        }
        
        // Fill the UI codes for Coupons
        CollectionOfPersistenceObjects mCouponCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__CouponTransaction_cMaster");
        if (!CommonUtilBean.isEmpty(mCouponCollection)) {
            
            for (PersistenceObject mCurrentCoupon : mCouponCollection) {
                String mQuantity = (String) mCurrentCoupon.get("__ORACO__Quantity_c"); 
                String mQuantityResourceString = CommonUtilBean.getMessage("OLabel.Quantity.CouponQuantity");
                String mTotalResourceString = CommonUtilBean.getMessage("OLabel.Total.OrderTotal");
                // The quantity is appended as-is, so a null quantity shows the literal text
                // "null".
                mCurrentCoupon.putXXX("QuantityTxt", mTotalResourceString + " " + mQuantityResourceString + " " + mQuantity);                
                String mDueQuantity = (String) mCurrentCoupon.get("__ORACO__DueQuantity_c");
                String mDueQuantityResourceString = CommonUtilBean.getMessage("OLabel.Quantity.CouponQuantity");
                mCurrentCoupon.putXXX("DueQuantityTxt", "Due" + " " + mDueQuantityResourceString + " " + mDueQuantity);                
            }
            super.put("__ORACO__CouponTransaction_cMaster", mCouponCollection);
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }
    
    /**
     * The balance calculation is wrapped here so the print preview has its own logged entry point.
     */
    public void calculateBalanceForSettlementBeforePrintPreview()
    {
        final String LOG_METHOD = "calculateBalanceForSettlementBeforePrintPreview()";
        // Method Logging
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        calculateBalanceForRouteSettlement();
        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
    }

    /**
     * Commit shape changes to document.
     */
    public String commitDocumentsEdit() {
        final String LOG_METHOD = "commitDocumentsEdit()";
        // Method Logging
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        StringBuilder scriptOutcomeMsgs = new StringBuilder();
        boolean beforeSaveFailure = false;

        try {
            //Fetch Details
            ArrayList<String> queryNames1 = new ArrayList<String>();
            queryNames1.add("default");
            String shapeTypeName1 = "__ORACO__Document_cDetail";
            fetchObjects(shapeTypeName1, queryNames1, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects currentDocuments =
                (CollectionOfPersistenceObjects) super.get("__ORACO__Document_cDetail");
            // With no document detail row, nothing is saved and the page simply navigates back.
            if (CommonUtilBean.isEmpty(currentDocuments))
                return "back";

            // Get the document row
            PersistenceObject currentDocumentPO =
                (PersistenceObject) currentDocuments.get(0);

            // Set the edited values for PersistenceObject
            String mAvailableVal =
                (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.DocAvailabilityValue}");
            String mReasonVal =
                (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.DocReasonValue}");

            // put_internal writes the edited availability and reason onto the row before the
            // before-save event, so scripts see the new values.
            currentDocumentPO.put_internal("__ORACO__Available_c", mAvailableVal);
            currentDocumentPO.put_internal("__ORACO__ReasonForNotAvailable_c",
                                  mReasonVal);
            
            // Commit shape changes by calling super.commitType
            if (raiseBeforeSaveEvent("__ORACO__Document_c", "__ORACO__Document_cDetail",
                                     0, scriptOutcomeMsgs)) {
                beforeSaveFailure = true;
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "N");
            } else {
                // The after-save event runs only after the commit has returned.
                super.commitType("__ORACO__Document_cDetail", false);
                raiseAfterSaveEvent("__ORACO__Document_c", "__ORACO__Document_cDetail", 0,
                                    scriptOutcomeMsgs);

                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "Y");
                
            }
            // Raise script messages
            ScriptingUtil.showAlert(scriptOutcomeMsgs);
        } catch (Exception e) {
            // Exceptions are logged and swallowed. Since beforeSaveFailure is still false, the
            // method returns "back" even though nothing may have been saved.
            CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD,e);
            
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
        if(!beforeSaveFailure)
        {
            return "back";
        }
        else
        {
            return "";
        }
    }
    public void fetchOrderLineDetailEdit()
    {
        final String LOG_METHOD = "fetchOrderLineDetailEdit()";
        // Method Logging
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        
        // This records which method opened the order edit, so later edit steps can tell the caller
        // apart through pageFlowScope.orderEditCallerApi.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderEditCallerApi}", "fetchOrderLineDetailEdit");
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
    }
    public void calculateOrderLineAmountForDetailEdit()
    {
        final String LOG_METHOD = "calculateOrderLineAmountForDetailEdit()";
        // Method Logging
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        try
        {
        //Fetch Details
        CollectionOfPersistenceObjects mEditOrderLineCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cMaster");
        String rowKey =
            (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.OrderLineRowKey}");
            
        if(!CommonUtilBean.isEmpty(mEditOrderLineCollection))
        {
            // The row is looked up by the key held in page flow scope. A key with no match yields
            // null, and the line is left unchanged.
            PersistenceObject mEditOrderLinePO =
                _getPOFromRowKey((CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster"), rowKey);
            if(null != mEditOrderLinePO)
            {
                String mQuantity = (String)mEditOrderLinePO.get("__ORACO__Quantity_c");
                if(validateShoppingCartQuantity(mQuantity))
                {
                    // A null or non-numeric unit price throws here, before any field is changed.
                    // The catch then only logs, and the refresh below still runs.
                    BigDecimal mListPrice = new BigDecimal((String)mEditOrderLinePO.get("__ORACO__UnitPrice_c"));
                    String mDiscount = (String)mEditOrderLinePO.get("__ORACO__Discount_c");
                    BigDecimal mDiscountPercentageBD = BigDecimal.ZERO;
                    if(null != mDiscount && !mDiscount.isEmpty())
                    {
                        mDiscountPercentageBD = new BigDecimal(mDiscount);
                    }
                    // Quantity and discounted quantity are written only after
                    // validateShoppingCartQuantity accepts the string. A string that passes
                    // validation but is not numeric makes new BigDecimal throw, and the catch
                    // below logs it, leaving earlier puts in place.
                    mEditOrderLinePO.put("__ORACO__Quantity_c",new BigDecimal(mQuantity));
                    mEditOrderLinePO.put("__ORACO__DiscountedQuantity_c",new BigDecimal(mQuantity));
                    // The discount is used as a fraction, not a whole percent: price 10 with
                    // discount 0.15 gives 8.5. A value of 15 would give -140.
                    BigDecimal mProductDiscountedPrice = mListPrice.subtract(mListPrice.multiply(mDiscountPercentageBD));
                    mEditOrderLinePO.putXXX("__ORACO__DiscountedPrice_c",mProductDiscountedPrice);
                    BigDecimal mTotalDiscount = mListPrice.multiply(mDiscountPercentageBD).multiply(new BigDecimal(mQuantity));
                    // Total discount = unit price × discount × quantity, rounded half-up to 2
                    // places, then trailing zeros are stripped so toPlainString gives "3" rather
                    // than "3.00". Example: price 10, discount 0.15, quantity 2 gives 3.00, stored
                    // as "3".
                    mTotalDiscount = mTotalDiscount.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                    mEditOrderLinePO.put("__ORACO__TotalDiscount_c",mTotalDiscount.toPlainString());
                    // The total price uses the rounded discount, so total discount and total price
                    // always add up to price × quantity. Example: 10 × 2 − 3 = 17. The total gets
                    // the same rounding and zero stripping.
                    BigDecimal mTotalPrice = (mListPrice.multiply(new BigDecimal(mQuantity))).subtract(mTotalDiscount);
                    mTotalPrice = mTotalPrice.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                    mEditOrderLinePO.put("__ORACO__TotalPrice_c",mTotalPrice.toPlainString());
            
                }
            }
        }
        }
        catch(Exception e)
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        // The refresh runs even when the row is missing, the quantity is invalid or parsing
        // failed, so the page always reloads the shape's current state.
        refreshShapeTypeAndFlushChangesForTablet("__ORACO__OrderLineDSD_cMaster");
        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
    }
    public void revertOrderLineForDetailEditUponCancel(String pOldQuantity)
    {
        final String LOG_METHOD = "revertOrderLineForDetailEditUponCancel()";
        // Method Logging
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        try
        {
        //Fetch Details
        CollectionOfPersistenceObjects mEditOrderLineCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cMaster");
        String rowKey =
            (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.OrderLineRowKey}");
            
        if(!CommonUtilBean.isEmpty(mEditOrderLineCollection))
        {
            PersistenceObject mEditOrderLinePO =
                _getPOFromRowKey((CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster"), rowKey);
            if(null != mEditOrderLinePO)
            {
                // The line is recomputed from the quantity the caller saved before the edit. The
                // same pricing steps as calculateOrderLineAmountForDetailEdit are used, so the
                // discount and totals return to their values for that quantity.
                String mQuantity = pOldQuantity;
                if(validateShoppingCartQuantity(mQuantity))
                {
                    BigDecimal mListPrice = new BigDecimal((String)mEditOrderLinePO.get("__ORACO__UnitPrice_c"));
                    String mDiscount = (String)mEditOrderLinePO.get("__ORACO__Discount_c");
                    BigDecimal mDiscountPercentageBD = BigDecimal.ZERO;
                    if(null != mDiscount && !mDiscount.isEmpty())
                    {
                        mDiscountPercentageBD = new BigDecimal(mDiscount);
                    }
                    mEditOrderLinePO.put("__ORACO__Quantity_c",new BigDecimal(mQuantity));
                    mEditOrderLinePO.put("__ORACO__DiscountedQuantity_c",new BigDecimal(mQuantity));
                    BigDecimal mProductDiscountedPrice = mListPrice.subtract(mListPrice.multiply(mDiscountPercentageBD));
                    mEditOrderLinePO.putXXX("__ORACO__DiscountedPrice_c",mProductDiscountedPrice);
                    // This must match the rounding and formula in
                    // calculateOrderLineAmountForDetailEdit, or a cancel would leave totals that
                    // differ from the ones the edit showed.
                    BigDecimal mTotalDiscount = mListPrice.multiply(mDiscountPercentageBD).multiply(new BigDecimal(mQuantity));
                    mTotalDiscount = mTotalDiscount.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                    mEditOrderLinePO.put("__ORACO__TotalDiscount_c",mTotalDiscount.toPlainString());
                    BigDecimal mTotalPrice = (mListPrice.multiply(new BigDecimal(mQuantity))).subtract(mTotalDiscount);
                    mTotalPrice = mTotalPrice.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                    mEditOrderLinePO.put("__ORACO__TotalPrice_c",mTotalPrice.toPlainString());
            
                }
            }
        }
        }
        catch(Exception e)
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        refreshShapeTypeAndFlushChangesForTablet("__ORACO__OrderLineDSD_cMaster");
        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
    }
}
