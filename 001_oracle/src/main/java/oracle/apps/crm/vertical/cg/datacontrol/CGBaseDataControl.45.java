package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Data control for route pre-settlement that writes Document, Coupon Transaction and
 * pre-settlement totals through the inherited persistence layer.
 */
public class CGBaseDataControl extends BaseMobileDataControl {

    /**
     * getClass() gives the runtime class, so log entries name any subclass rather than this class.
     */
    private final Class LOG_CLASS = this.getClass();
    private AppUtilBean appUtilBean = new AppUtilBean();

    /*
      * Generates Document record for Route PreSettlement based on Payment Type.
      * */
    private void createDocumentForRouteSettlement(String pRouteSettlementSummaryId, String docType,
                                                  String accountId, String accountName, String amount,
                                                  String docNumber, String currencyCode,String pStoreCreditAmount,String pCreditUsageAmount,StringBuilder scriptOutcomeMsgs)
    {
        
        PersistenceObject           newDocumentPO = null;
        TypeLibrary tlib = TypeLibrary.getInstance();
        JSONObject     empty                = Utility.readJsonFromString("{}");
        CollectionOfPersistenceObjects documentCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__Document_cMaster"));

        newDocumentPO = new PersistenceObject(tlib.getTypeDefinition("__ORACO__Document_cMaster"), empty, true);
        newDocumentPO.setNewObject(true);
        newDocumentPO.putXXX("RecordName", appUtilBean.generateRecordName());
        newDocumentPO.putXXX("__ORACO__Account_Id_c", accountId);
        newDocumentPO.putXXX("__ORACO__Account_c", accountName);
        newDocumentPO.putXXX("CurrencyCode", currencyCode);
        newDocumentPO.putXXX("__ORACO__DocumentNumber_c", docNumber);
        newDocumentPO.putXXX("__ORACO__PresettleRprtNum_Id_c", pRouteSettlementSummaryId);
        newDocumentPO.putXXX("__ORACO__Available_c", "ORA_ACO_AVAILABLE_YES");
        // A null or empty amount leaves the field unset. A non-numeric string throws
        // NumberFormatException here, outside the try block, so it reaches the caller.
        if (null != amount && !amount.isEmpty()) {
            BigDecimal mAmountBD = new BigDecimal(amount);
            // Rounds to cents, then drops trailing zeros: "12.345" becomes "12.35", "10.50"
            // becomes "10.5", and "10.00" becomes 1E+1, which toPlainString prints as "10".
            mAmountBD = mAmountBD.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            newDocumentPO.putXXX("__ORACO__Amount_c", mAmountBD.toPlainString());
        }
        if (null != pStoreCreditAmount && !pStoreCreditAmount.isEmpty()) {
            BigDecimal mStoreCreditUsageAmount = new BigDecimal(pStoreCreditAmount);
            mStoreCreditUsageAmount = mStoreCreditUsageAmount.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            newDocumentPO.putXXX("__ORACO__StoreCredAmount_c" , mStoreCreditUsageAmount.toPlainString());
        }
        if (null != pCreditUsageAmount && !pCreditUsageAmount.isEmpty()) {
            BigDecimal mCreditUsageAmount = new BigDecimal(pCreditUsageAmount);
            mCreditUsageAmount = mCreditUsageAmount.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            newDocumentPO.putXXX("__ORACO__CreditAmount_c" , mCreditUsageAmount.toPlainString());
        }
        // Any docType not listed leaves __ORACO__DocumentType_c unset. A null docType throws
        // NullPointerException before the save.
        if(docType.equals("Invoice")) {
           newDocumentPO.putXXX("__ORACO__DocumentType_c", "ORA_ACO_DOCTYPE_INVOICE");
        } else if(docType.equals("PaymentReceipts")) {
           newDocumentPO.putXXX("__ORACO__DocumentType_c", "ORA_ACO_DOCTYPE_PAYMENT"); 
        } else if(docType.equals("BankDeposit")) {
           newDocumentPO.putXXX("__ORACO__DocumentType_c", "ORA_ACO_DOCTYPE_BANKDEPOSIT");
        } else if(docType.equals("Check")) {
           newDocumentPO.putXXX("__ORACO__DocumentType_c", "ORA_ACO_DOCTYPE_CHECK"); 
        } else if(docType.equals("ProofOfPurchase")) {
           newDocumentPO.putXXX("__ORACO__DocumentType_c", "ORA_ACO_DOCTYPE_POP"); 
        } else if(docType.equals("Etransfer")) {
           newDocumentPO.putXXX("__ORACO__DocumentType_c", "ORA_ACO_DOCTYPE_ETRANSFER");
        } else if(docType.equals("Voucher")) {
           newDocumentPO.putXXX("__ORACO__DocumentType_c", "ORA_ACO_DOCTYPE_VOUCHER");    
        }
        // Inserting at index 0 is what lets the before- and after-save events below address the
        // new document as row 0.
        documentCollection.add(0, newDocumentPO);
        try{
           super.put("__ORACO__Document_cMaster",documentCollection);
                // The document is committed only when the before-save event returns false, and the
                // after-save event runs only after that commit.
                if(!raiseBeforeSaveEvent("__ORACO__Document_c","__ORACO__Document_cMaster",0,scriptOutcomeMsgs)) {
                   super.commitType("__ORACO__Document_cMaster");
                   raiseAfterSaveEvent("__ORACO__Document_c","__ORACO__Document_cMaster",0,scriptOutcomeMsgs);
                }
        }catch (Exception mProcessSummaryException) {
        }
  }

         /**
  * Generates Coupon Transactions for Route PreSettlement based on Payment Type.
  * */
 private void processCouponsForRouteSettlement(String pPreSettlementSummaryId) {
   try {
     final String LOG_METHOD = "processCouponsForRouteSettlement()";
     CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

     ArrayList<String> queryNames = new ArrayList<String>();
     // The 0 to 499 range limits each fetch to at most 500 rows; further accounts, payments or
     // lines are not processed.
     fetchObjects("OrganizationDetail", queryNames, 0, 499, "default",
                  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

     CollectionOfPersistenceObjects mAllAccountRecords = (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
     PersistenceObject curAccount = null;
     String partyId = null;
     String accountName = null;
     
     PersistenceObject curPaymentPO = null;
     PersistenceObject curPaymentLinePO= null;
     String paymentId = null;
     String pmtDocType = null;
     String pmtAmount = null;
     String couponId = null;
     String couponName = null;
     String quantity = null;
     String currencyCode = null;
     BigDecimal mTotalCoupon = BigDecimal.ZERO;
     // Created once, outside the account loop, so it accumulates coupon values across every
     // account processed.
     JSONObject mCouponIdAndAmountJSONObject = new JSONObject();
     if(!CommonUtilBean.isEmpty(mAllAccountRecords)) {
      for(int i=0;i < mAllAccountRecords.size();i++) {
            curAccount = (PersistenceObject)mAllAccountRecords.get(i);
            partyId = (String)curAccount.get("PartyId");
            accountName = (String)curAccount.get("OrganizationName");
            // The account queries read their bind values from pageFlowScope, so these EL values
            // must be set before fetchObjects runs.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", partyId);
            ArrayList<String> queryNames2 = new ArrayList<String>();

            queryNames2.add("default");
            String shapeTypeName2 = "__ORACO__PaymentDSD_cMaster";
            // AccountId feeds the default query of the payment shape and must hold this account's
            // PartyId before the fetch.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}",partyId);
            fetchObjects(shapeTypeName2,queryNames2,0,499,"default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mAllPayments = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentDSD_cMaster");
            if(!CommonUtilBean.isEmpty(mAllPayments)) {
             // The coupon collection is created per account, so coupons are merged only within one
             // account's payments and committed once per account.
             TypeLibrary tlib = TypeLibrary.getInstance();
             JSONObject empty = Utility.readJsonFromString("{}");
             CollectionOfPersistenceObjects couponCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__CouponTransaction_cMaster"));
               for(int j=0;j< mAllPayments.size();j++) {
                curPaymentPO= (PersistenceObject)mAllPayments.get(j);
                paymentId = (String)curPaymentPO.get("Id");
                // PaymentId must be set before the payment-line fetch, or the lines of the
                // previous payment are queried.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.PaymentId}", paymentId);
                ArrayList<String> queryNames3 = new ArrayList<String>();
                queryNames3.add("default");
                fetchObjects("__ORACO__PaymentLineDSD_cMaster",queryNames3,0,499,"default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects mAllPaymentLines = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster") ; 
                if(!CommonUtilBean.isEmpty(mAllPaymentLines)) {
                   for(int k=0;k< mAllPaymentLines.size();k++) {
                        curPaymentLinePO= (PersistenceObject)mAllPaymentLines.get(k);
                        pmtDocType = (String)curPaymentLinePO.get("__ORACO__Type_c");
                        pmtAmount = (String)curPaymentLinePO.get("__ORACO__Amount_c");
                        if("ORA_ACO_PAYMENT_TYPE_COUP".equals(pmtDocType)){
                                BigDecimal couponAmount = new BigDecimal(pmtAmount);
                                // The total spans all accounts and every coupon line, including
                                // lines merged into an existing transaction. It stays unrounded
                                // until it is stored.
                                mTotalCoupon = mTotalCoupon.add(couponAmount);
                             //Process Coupon Transactions now,
                            couponId = (String)curPaymentLinePO.get("__ORACO__Coupon_Id_c");
                            couponName = (String)curPaymentLinePO.get("__ORACO__Coupon_c");
                            quantity  = (String)curPaymentLinePO.get("__ORACO__NumberOfCoupons_c");
                            currencyCode = (String)curPaymentLinePO.get("CurrencyCode");

                            PersistenceObject           newCouponPO = null;
                            PersistenceObject           existingCouponPO = null;
                            String                      existingCouponId = null;
                            int                         exitingCouponQuantity = 0;
                            int                         newCouponQuantity = 0;
                            BigDecimal                  existingCouponAmount = BigDecimal.ZERO;
                            BigDecimal                  newCouponAmount = BigDecimal.ZERO;
                            boolean                     isUpdatedFlag = false;
                            /* Lets see if any coupon exists already. */                                
                            for (int couponIndex=0; couponIndex<couponCollection.size(); couponIndex++) {
                                existingCouponPO = (PersistenceObject)couponCollection.get(couponIndex);
                                existingCouponId = (String)existingCouponPO.get("__ORACO__Coupon_Id_c");
                                if(existingCouponId.equals(couponId)){
                                // Exact match for Coupon found. 
                                // Increment number of Quantity and Amount-value.
                                 exitingCouponQuantity =  Integer.parseInt((String)existingCouponPO.get("__ORACO__Quantity_c"));
                                 // Quantities are added as integers, for example 2 existing plus 3
                                 // new gives 5. Quantity and DueQuantity are both set to the sum.
                                 newCouponQuantity = exitingCouponQuantity + Integer.parseInt(quantity);    
                                 existingCouponPO.put("__ORACO__DueQuantity_c", newCouponQuantity);    
                                 existingCouponPO.put("__ORACO__Quantity_c", newCouponQuantity);   
                                 existingCouponAmount = new BigDecimal((String)existingCouponPO.get("__ORACO__Amount_c"));      
                                 // Amounts are summed before rounding, for example 4.5 plus 3.25
                                 // gives 7.75, which is written to both Amount and DueAmount.
                                 newCouponAmount = existingCouponAmount.add(couponAmount);  
                                 newCouponAmount = newCouponAmount.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();   
                                 existingCouponPO.put("__ORACO__DueAmount_c", newCouponAmount.toPlainString());   
                                 existingCouponPO.put("__ORACO__Amount_c", newCouponAmount.toPlainString());           
                                 isUpdatedFlag = true;
                                 break;
                               }
                            } 
                            if(!isUpdatedFlag) {
                             //Couldn't find any existing coupon. New Coupon needs to be created now.
                                          couponAmount = couponAmount.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
                                 newCouponPO = new PersistenceObject(tlib.getTypeDefinition("__ORACO__CouponTransaction_cMaster"),empty,true) ;
                                 newCouponPO.setNewObject(true);
                                 newCouponPO.putXXX("RecordName",appUtilBean.generateRecordName());
                                 newCouponPO.putXXX("CurrencyCode",currencyCode);
                                 newCouponPO.putXXX("__ORACO__DueAmount_c",couponAmount.toPlainString());
                                 newCouponPO.putXXX("__ORACO__DueQuantity_c",quantity);
                                 newCouponPO.putXXX("__ORACO__Amount_c",couponAmount.toPlainString());
                                 newCouponPO.putXXX("__ORACO__Quantity_c",quantity);
                                 newCouponPO.putXXX("__ORACO__Coupon_Id_c",couponId);
                                 newCouponPO.putXXX("__ORACO__Coupon_c",couponName);
                                 newCouponPO.putXXX("__ORACO__PresettleRprtNum_Id_c",pPreSettlementSummaryId);
                                 //Remember the coupon's value from the Coupon Master.
                                 AdfmfJavaUtilities.setELValue("#{pageFlowScope.CouponId}", couponId);
                                 ArrayList<String> mCouponQueryName =  new ArrayList<String>();
                                 mCouponQueryName.add("QueryById");
                                 fetchObjects("__ORACO__Coupon_cMaster", mCouponQueryName, 0, 1, "default",
                                              TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                                 CollectionOfPersistenceObjects currentCouponColl = (CollectionOfPersistenceObjects)super.get("__ORACO__Coupon_cMaster");
                                 if (!CommonUtilBean.isEmpty(currentCouponColl)) {
                                       PersistenceObject currentCouponPO = (PersistenceObject)currentCouponColl.get(0);
                                       String mCouponValue = (String)currentCouponPO.get("__ORACO__CouponValue_c");
                                       BigDecimal mCouponValueBD = new BigDecimal(mCouponValue);
                                       mCouponValueBD = mCouponValueBD.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
                                       // The coupon value is keyed by coupon id, so a coupon seen
                                       // in several accounts keeps a single entry, and the last
                                       // one written is kept.
                                       mCouponIdAndAmountJSONObject.put(couponId,mCouponValueBD.toPlainString());
                                 }
                            couponCollection.add(newCouponPO); 
                            }
                    }
                }
                }
               }
              try{    
                OfflineCache mOfflineCache = new OfflineCache();
                // Written once per account from the shared JSON object, so each write replaces the
                // preference with every coupon value gathered so far.
                mOfflineCache.addPreference("COUPON_TRANS_AMOUNT",mCouponIdAndAmountJSONObject.toString());                
                super.put("__ORACO__CouponTransaction_cMaster",couponCollection);
                super.commitType("__ORACO__CouponTransaction_cMaster");
              }catch (Exception e) {
                  CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD,e);
              }
            }
          }
    }
       //Update RoutePreSettlement record with total Coupon-amount now.
      try{
         if(!mTotalCoupon.equals(BigDecimal.ZERO)) {
            // Sets the pre-settlement id in pageFlowScope before the summary collection is read.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RoutePresettlementId}", pPreSettlementSummaryId);
            ArrayList<String> reouteSettlementQueryName =  new ArrayList<String>();
            reouteSettlementQueryName.add("default");
            CollectionOfPersistenceObjects mRouteSettlementSummaryColl =  (CollectionOfPersistenceObjects)super.get("__ORACO__RoutePresettlement_cMaster");
            if(null != mRouteSettlementSummaryColl && !mRouteSettlementSummaryColl.isEmpty())
            {
               PersistenceObject mRouteSettlementSummary = (PersistenceObject)mRouteSettlementSummaryColl.get(0);
               //Update Total Coupon on the pre-settlement record
               mTotalCoupon = mTotalCoupon.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
               mRouteSettlementSummary.put("__ORACO__DueCoupons_c", mTotalCoupon.toPlainString());
               mRouteSettlementSummary.put("__ORACO__TotalCoupons_c", mTotalCoupon.toPlainString());
               super.put("__ORACO__RoutePresettlement_cMaster",mRouteSettlementSummaryColl);
            }
            else
            {
               // Returning here skips the method-exit log entry.
               return;
            }
         }
      }catch (Exception mProcessSummaryException) {
       CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD,mProcessSummaryException);
      }
     CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
   } catch (Throwable thrown) {
     // Checked exceptions are passed on without being declared.
     throw rethrow$(thrown);
   }
 }        
  
         /**
  * Calculates the total inventory shortage of the route from its loss transactions
  * and stores it on the Route PreSettlement record.
  * */
     private void calculateInventoryShortageForRouteSettlement(String pRouteSettlementSummaryId) {
          final String LOG_METHOD = "calculateInventoryShortageForRouteSettlement()";
          CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
          //Get the Route record first.
        BigDecimal TotalInventoryShortage = BigDecimal.ZERO;
        try
        {
          OfflineCache offCache = new OfflineCache();
          // The route id comes from the offline preference store and selects the route whose price
          // book prices the losses.
          String routeId = (String)offCache.getPreference("__ORACO__Route_Id_c");
          //Set the PageFlow-Variable so that Query can work on it. 
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", routeId);
          ArrayList<String> routeQueryName =  new ArrayList<String>();
          routeQueryName.add("default");
          fetchObjects("__ORACO__Route_cDetail", routeQueryName, 0, 1, "default",
                       TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
          CollectionOfPersistenceObjects mRouteColl = (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cDetail");
          if(null != mRouteColl && !mRouteColl.isEmpty())
          {
             PersistenceObject mRouteRow = (PersistenceObject)mRouteColl.get(0);
             String mPriceBookId = (String)mRouteRow.get("__ORACO__PriceBook_Id_c");
            //Get Price Book of the selected Route record
             ArrayList<String> mPriceBookQueryNames =  new ArrayList<String>();
             mPriceBookQueryNames.add("searchByPriceBookId");
             AdfmfJavaUtilities.setELValue("#{pageFlowScope.priceBookId}", mPriceBookId);
             // Only the first matching price book header is fetched, and its PriceBookItem list
             // supplies the unit prices.
             fetchObjects("priceBookHeadersMaster", mPriceBookQueryNames, 0, 1, "default",
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));            
             CollectionOfPersistenceObjects mPriceBookCollection = (CollectionOfPersistenceObjects)super.get("priceBookHeadersMaster");
             if(null != mPriceBookCollection && !mPriceBookCollection.isEmpty())
             {
                PersistenceObject mPriceBookCurrentRow = (PersistenceObject)mPriceBookCollection.get(0);
                ArrayList<PersistenceObject> mPriceBookItemCollection = (ArrayList<PersistenceObject>)mPriceBookCurrentRow.get("PriceBookItem");  
               
                //Lets check if there an Inventory shortage for this route first.
                //Query'em
                ArrayList<String> routeInvTransQueryName =  new ArrayList<String>();
                routeInvTransQueryName.add("default"); 
                fetchObjects("__ORACO__RouteInvTransDSD_cMaster", routeInvTransQueryName, 0, 499, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));        
                CollectionOfPersistenceObjects mRouteInvTransColl = (CollectionOfPersistenceObjects)super.get("__ORACO__RouteInvTransDSD_cMaster");
                if(null != mRouteInvTransColl && !mRouteInvTransColl.isEmpty())
                {
                  // Only ORA_ACO_INVTRANS_LOSS transactions count. A product with no price book
                  // item adds nothing to the shortage.
                  for(PersistenceObject mRouteInvTrans : mRouteInvTransColl) 
                  {
                     String  TransactionType = (String)mRouteInvTrans.get("__ORACO__TransactionType_c");
                     if("ORA_ACO_INVTRANS_LOSS".equals(TransactionType))
                     {
                        String mQuantity =  (String)mRouteInvTrans.get("__ORACO__TransactionQuantity_c");
                        String mProductId = (String)mRouteInvTrans.get("__ORACO__Product_Id_c");
                        //Get the price-book Unit price of the product from Price Book item
                        if(null != mPriceBookItemCollection  && mPriceBookItemCollection.size() > 0)
                        {
                          for(PersistenceObject mPriceBookItem : mPriceBookItemCollection) {
                             String mInvItemId = (String)mPriceBookItem.get("InvItemId");
                             if(mProductId.equals(mInvItemId))
                             {
                                 String mUnitPriceStr = (String)mPriceBookItem.get("ListPrice");
                                 BigDecimal mUnitPrice = new BigDecimal(mUnitPriceStr);
                                 // The loss quantity is taken as an absolute value, so a quantity
                                 // of -3 at a list price of 2.50 adds 7.50.
                                 Integer mQuantityInteger = Math.abs(Integer.valueOf(mQuantity));
                                 BigDecimal mTotalPrice = mUnitPrice.multiply(new BigDecimal(mQuantityInteger.toString()));
                                 TotalInventoryShortage = TotalInventoryShortage.add(mTotalPrice);      
                                // The first price book item with a matching InvItemId sets the
                                // price, and any later duplicates are ignored.
                                break;
                             }
                          } 
                        }
                     }
                  }
                }
                else
                {
                   // With no inventory transactions, or below with no price book or route, the
                   // stored shortage is left as it is and the exit log entry is skipped.
                   return;
                }
             }
             else
             {
                return;
             }
          }
          else
          {
             return;
          }
          //Got Total Inventory-Shortage for current pre-settlements as of now.
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.RoutePresettlementId}", pRouteSettlementSummaryId);
          ArrayList<String> routeSettlementQueryName =  new ArrayList<String>();
          routeSettlementQueryName.add("default");
          CollectionOfPersistenceObjects mRouteSettlementSummaryColl =  (CollectionOfPersistenceObjects)super.get("__ORACO__RoutePresettlement_cMaster");
          if(null != mRouteSettlementSummaryColl && !mRouteSettlementSummaryColl.isEmpty())
          {
             PersistenceObject mRouteSettlementSummary = (PersistenceObject)mRouteSettlementSummaryColl.get(0);
             // The stored shortage must be a numeric string. Otherwise the constructor throws and
             // the catch below logs it.
             BigDecimal  ExistingTotalInvShortage =  new BigDecimal((String)mRouteSettlementSummary.get("__ORACO__TotalInvShortage_c"));
             if(!ExistingTotalInvShortage.equals(TotalInventoryShortage))
             {
                // Rounded only when the value changed, for example a summed 12.345 is stored as
                // "12.35".
                TotalInventoryShortage = TotalInventoryShortage.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();     
                mRouteSettlementSummary.put("__ORACO__TotalInvShortage_c", TotalInventoryShortage.toPlainString());  
                super.put("__ORACO__RoutePresettlement_cMaster",mRouteSettlementSummaryColl);
             }
          }
          else
          {
             return;
          }
        }catch (Exception ex) {
          CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD,ex);
          
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
 
}
