package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGTabletDataControl extends CGBaseDataControl 
{
  private final Class LOG_CLASS = this.getClass();
  public static final ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");
  /**
   * Returns "TRUE" or "FALSE" as a string, not a boolean. A null creditLineId is treated as valid
   * without any lookup.
   */
  public String validatePayTypeCreditLineAmountUsed(String creditLineId, String accountId, String payLineId)
  {
    String retVal = "TRUE";
    
    if(null == creditLineId) return retVal;
  
    //Get the Credit Line Record and its attributes
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}" , creditLineId);
    fetchCreditLineDetail();
    CollectionOfPersistenceObjects creditLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__CreditLineDSD_cDetail");
    PersistenceObject creditLinePO = null;
    if (null != creditLineCollection && creditLineCollection.size() > 0){
      creditLinePO = (PersistenceObject)creditLineCollection.get (0);
    } 
    
    try {
    
      boolean creditLineAlreadyUsed = false;
      
      String prevCreditLimitAmtUsedStr = null;
      BigDecimal prevCreditLimitAmtUsed = new BigDecimal(0);
      BigDecimal totalPrevCreditAmtUsed = new BigDecimal(0);
      Integer totalPrevNotesUsed = new Integer(0);
      CollectionOfPersistenceObjects currentPaymentLineCollection; 
      TypeLibrary tlib = TypeLibrary.getInstance();
      ArrayList<String> queryNames;    
      //Fetch the account's payment lines
      queryNames = new ArrayList<String>();
      if(!isDemoMode())
        queryNames.add("ByAccountId");
      // The "ByAccountId" query reads the account from pageFlowScope, so it is set before the
      // fetch; in demo mode no query name is added.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", accountId);
  
      // Up to 500 payment lines of the account are fetched (offset 0 to 499); lines beyond that
      // are not counted toward the credit line's usage.
      currentPaymentLineCollection = tlib.getPersistenceObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0, 499, "default", null, 
                                                                TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      PersistenceObject currentPaymentLine = null;
      if(null != currentPaymentLineCollection) {
        for(int j = 0; j < currentPaymentLineCollection.size(); j++) {
          PersistenceObject curRow = (PersistenceObject) currentPaymentLineCollection.get(j);
          
          String curPayType = (String)curRow.get("__ORACO__Type_c");
          String curCreditLineId = null;
          String curPayLineId = (String)curRow.get("Id");
  
          
          // The line being validated is skipped by Id, so its own amount is not counted twice.
          // curPayLineId is dereferenced here, so a fetched credit-line row without an Id throws
          // and the method falls through to return "TRUE".
          if(null != curPayType && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPayType) && !(curPayLineId.equals(payLineId))) {
            //Get previous Credit Line from Trans Data
            String curTransientData = (String) ((PersistenceObject)currentPaymentLineCollection.get(j)).getTransientData();
  
            JSONObject mTransientJson = new JSONObject();
            if (null != curTransientData && curTransientData.length() > 0) 
            {
              mTransientJson = Utility.readJsonFromString(curTransientData);
              try {
                curCreditLineId = mTransientJson.getString("Trans_PayTypeCreditLineId");
              } catch (Exception e) {
                //Do nothing
              }
              
              if(null != curCreditLineId && curCreditLineId.equals(creditLineId)) {
                    creditLineAlreadyUsed = true;
                    prevCreditLimitAmtUsedStr = (String) ((PersistenceObject)currentPaymentLineCollection.get(j)).get("__ORACO__Amount_c");
                    if(null == prevCreditLimitAmtUsedStr) prevCreditLimitAmtUsedStr = "0";
                    prevCreditLimitAmtUsed = new BigDecimal(prevCreditLimitAmtUsedStr);
                    totalPrevCreditAmtUsed = totalPrevCreditAmtUsed.add(prevCreditLimitAmtUsed);
                    totalPrevNotesUsed++;                                            
              }
              
            } 
          }//End If for Pay Line present
        } // End For Loop
      }
      
      //Also present in current collection               
      currentPaymentLineCollection =  (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
      currentPaymentLine = null;
      if(null != currentPaymentLineCollection) {
        for(int j = 0; j < currentPaymentLineCollection.size(); j++) {
          PersistenceObject curRow = (PersistenceObject) currentPaymentLineCollection.get(j);
          
          String curPayType = (String)curRow.get("__ORACO__Type_c");
          String curCreditLineId = null;
  
          
          if(null != curPayType && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPayType)) {
            //Get previous Credit Line from Trans Data
            String curTransientData = (String) ((PersistenceObject)currentPaymentLineCollection.get(j)).getTransientData();
  
            JSONObject mTransientJson = new JSONObject();
            if (null != curTransientData && curTransientData.length() > 0) 
            {
              mTransientJson = Utility.readJsonFromString(curTransientData);
              try {
                curCreditLineId = mTransientJson.getString("Trans_PayTypeCreditLineId");
              } catch (Exception e) {
                //Do nothing
              }
              
              if(null != curCreditLineId && curCreditLineId.equals(creditLineId)) {
                    creditLineAlreadyUsed = true;
                    prevCreditLimitAmtUsedStr = (String) ((PersistenceObject)currentPaymentLineCollection.get(j)).get("__ORACO__Amount_c");
                    if(null == prevCreditLimitAmtUsedStr) prevCreditLimitAmtUsedStr = "0";
                    prevCreditLimitAmtUsed = new BigDecimal(prevCreditLimitAmtUsedStr);
                    totalPrevCreditAmtUsed = totalPrevCreditAmtUsed.add(prevCreditLimitAmtUsed);
                    totalPrevNotesUsed++;                                            
              }
              
            } 
          }//End If for Pay Line present
        } // End For Loop
      }
  
      OfflineCache offCache = new OfflineCache();
      String creditAvailableAmtStr;
      String notesAvailableStr;
      Integer notesAvailable = new Integer(0);
      BigDecimal creditAvailableAmt = new BigDecimal(0);
      // The cached available amount is only read when some other line already uses this credit
      // line; otherwise creditAvailableAmt stays 0 and the check below passes. Example: cached
      // 1000, prior lines 600 and 500 give -100, so "FALSE".
      if(creditLineAlreadyUsed) {
        //Get the Available Values in prefs
        creditAvailableAmtStr = offCache.getPreference(creditLineId + "_AmtAvail");
        if (null == creditAvailableAmtStr) creditAvailableAmtStr = "0";
        creditAvailableAmt = new BigDecimal(creditAvailableAmtStr);
        notesAvailableStr = offCache.getPreference(creditLineId + "_NotesAvail");     
        if (null == notesAvailableStr) notesAvailableStr = "0";
        notesAvailable = new Integer(notesAvailableStr);    
        //Subtract the previously used amounts from what is available
        creditAvailableAmt = creditAvailableAmt.subtract(totalPrevCreditAmtUsed);
        notesAvailable = notesAvailable.intValue() - totalPrevNotesUsed.intValue();
      }
      
      String errorMsg = null;     
      // Only the amount decides the result; notesAvailable and errorMsg are computed but never
      // affect retVal. Any exception, including a non-numeric amount, leaves retVal at "TRUE".
      if(creditAvailableAmt.compareTo(BigDecimal.ZERO) < 0) retVal = "FALSE";
    } catch (Exception e) {
      e.printStackTrace();
    }
    return retVal;
  }
  /**
   * Applies the credit line chosen in applicationScope to the payment line payLineId, after
   * checking note count and remaining credit. Failures show an alert and leave the line unchanged.
   */
  public void setPaymentLinePayTypeCreditLine(String payLineId, String accountId)
  {   
    final String LOG_METHOD = "setPaymentLinePayTypeCreditLine()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
    //Get the CreditLine PO
    PersistenceObject creditLinePO = (PersistenceObject)AdfmfJavaUtilities.getELValue("#{applicationScope.selectedCreditLinePO}");
    //reset in Application scope
    AdfmfJavaUtilities.setELValue("#{applicationScope.selectedCreditLinePO}" , null);    
    //Scroll back to pay line Subheader
    AdfmfJavaUtilities.setELValue("#{applicationScope.scrollToSubheader}" , "yes");    
    
    if(null == creditLinePO) return;

    String creditLineId = (String)creditLinePO.get("Id");    

    String NumOfNotesAllowedStr = (String)creditLinePO.get("__ORACO__NoOfNotesAllowed_c");
    // Null or empty counts become 0; a non-numeric value throws NumberFormatException before the
    // try block and is not caught here.
    if(null == NumOfNotesAllowedStr || "".equals(NumOfNotesAllowedStr)) NumOfNotesAllowedStr = "0";
    Integer numOfNotesAllowed =  new Integer(NumOfNotesAllowedStr);                    
    String NotesInUseStr = (String)creditLinePO.get("__ORACO__NotesInUse_c");
    if(null == NotesInUseStr || "".equals(NotesInUseStr)) NotesInUseStr = "0";
    Integer notesInUse =  new Integer(NotesInUseStr); 
    String creditNoteValidationMsg = null;
    creditNoteValidationMsg = validateCreditNotes(creditLineId, numOfNotesAllowed, notesInUse);

    // A non-null message from validateCreditNotes stops the assignment before any payment line is
    // read.
    if(null != creditNoteValidationMsg){
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(
        AdfmfJavaUtilities.getFeatureId(), 
        "navigator.notification.alert", 
        new Object[] { "\n"+creditNoteValidationMsg,
        null, 
        resourceBundle.getString("Header.Warning1"), 
        resourceBundle.getString("Action.OK3") });
        return;
    }

    try {
    
      boolean creditLineAlreadyUsed = false;
      
      String prevCreditLimitAmtUsedStr = null;
      BigDecimal prevCreditLimitAmtUsed = new BigDecimal(0);
      BigDecimal totalPrevCreditAmtUsed = new BigDecimal(0);
      Integer totalPrevNotesUsed = new Integer(0);
      CollectionOfPersistenceObjects currentPaymentLineCollection; 
      TypeLibrary tlib = TypeLibrary.getInstance();
      ArrayList<String> queryNames;    
      //Fetch the account's payment lines
      queryNames = new ArrayList<String>();
      if(!isDemoMode())
        queryNames.add("ByAccountId");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", accountId);
  
      currentPaymentLineCollection = tlib.getPersistenceObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0, 499, "default", null, 
                                                                TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      PersistenceObject currentPaymentLine = null;
      // Returning here, and at the null check below, skips the success path silently without an
      // alert.
      if(null == currentPaymentLineCollection) return;
      for(int j = 0; j < currentPaymentLineCollection.size(); j++) {
        PersistenceObject curRow = (PersistenceObject) currentPaymentLineCollection.get(j);
        
        String curPayType = (String)curRow.get("__ORACO__Type_c");
        String curCreditLineId = null;
        String curPayLineId = (String)curRow.get("Id");

        
        // The target pay line itself is excluded so reassigning the same credit line does not
        // count against itself.
        if(null != curPayType && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPayType) && !(curPayLineId.equals(payLineId))) {
          //Get previous Credit Line from Trans Data
          String curTransientData = (String) ((PersistenceObject)currentPaymentLineCollection.get(j)).getTransientData();
          JSONObject mTransientJson = new JSONObject();
          if (null != curTransientData && curTransientData.length() > 0) 
          {
            mTransientJson = Utility.readJsonFromString(curTransientData);
            try {
              curCreditLineId = mTransientJson.getString("Trans_PayTypeCreditLineId");
            } catch (Exception e) {
              //Do nothing
            }
            
            if(null != curCreditLineId && curCreditLineId.equals(creditLineId)) {
                  creditLineAlreadyUsed = true;
                  prevCreditLimitAmtUsedStr = (String) ((PersistenceObject)currentPaymentLineCollection.get(j)).get("__ORACO__Amount_c");
                  if(null == prevCreditLimitAmtUsedStr) prevCreditLimitAmtUsedStr = "0";
                  prevCreditLimitAmtUsed = new BigDecimal(prevCreditLimitAmtUsedStr);
                  totalPrevCreditAmtUsed = totalPrevCreditAmtUsed.add(prevCreditLimitAmtUsed);
                  totalPrevNotesUsed++;
                                          
            }
            
          } 
        }//End If for Pay Line present
      } // End For Loop
      
      //Also present in current collection               
    
      currentPaymentLineCollection =  (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
      currentPaymentLine = null;
      if(null == currentPaymentLineCollection) return;
      for(int j = 0; j < currentPaymentLineCollection.size(); j++) {
        PersistenceObject curRow = (PersistenceObject) currentPaymentLineCollection.get(j);
        
        String curPayType = (String)curRow.get("__ORACO__Type_c");
        String curCreditLineId = null;

        
        if(null != curPayType && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPayType)) {
          //Get previous Credit Line from Trans Data
          String curTransientData = (String) ((PersistenceObject)currentPaymentLineCollection.get(j)).getTransientData();
          JSONObject mTransientJson = new JSONObject();
          if (null != curTransientData && curTransientData.length() > 0) 
          {
            mTransientJson = Utility.readJsonFromString(curTransientData);
            try {
              curCreditLineId = mTransientJson.getString("Trans_PayTypeCreditLineId");
            } catch (Exception e) {
              //Do nothing
            }
            
            if(null != curCreditLineId && curCreditLineId.equals(creditLineId)) {
                  creditLineAlreadyUsed = true;
                  prevCreditLimitAmtUsedStr = (String) ((PersistenceObject)currentPaymentLineCollection.get(j)).get("__ORACO__Amount_c");
                  if(null == prevCreditLimitAmtUsedStr) prevCreditLimitAmtUsedStr = "0";
                  prevCreditLimitAmtUsed = new BigDecimal(prevCreditLimitAmtUsedStr);
                  totalPrevCreditAmtUsed = totalPrevCreditAmtUsed.add(prevCreditLimitAmtUsed);
                  totalPrevNotesUsed++;                                            
            }
            
          } 
        }//End If for Pay Line present
      } // End For Loop
      
      OfflineCache offCache = new OfflineCache();
      String creditAvailableAmtStr;
      String notesAvailableStr;
      Integer notesAvailable = new Integer(0);
      BigDecimal creditAvailableAmt = new BigDecimal(0);
      // The first use of a credit line seeds the cache with its original available credit and free
      // notes (allowed minus in use, e.g. 5 - 2 = 3). Later uses read those seeds and subtract the
      // amounts of the other lines.
      if(creditLineAlreadyUsed) {
        //Get the Available Values in prefs
        creditAvailableAmtStr = offCache.getPreference(creditLineId + "_AmtAvail");
        if (null == creditAvailableAmtStr) creditAvailableAmtStr = "0";
     
        creditAvailableAmt = new BigDecimal(creditAvailableAmtStr);
        notesAvailableStr = offCache.getPreference(creditLineId + "_NotesAvail");     
        if (null == notesAvailableStr) notesAvailableStr = "0";
        notesAvailable = new Integer(notesAvailableStr);    
        //Subtract the previously used amounts from what is available
        creditAvailableAmt = creditAvailableAmt.subtract(totalPrevCreditAmtUsed);
        notesAvailable = notesAvailable.intValue() - totalPrevNotesUsed.intValue();
    
      }
      else {
        //Credit line not used yet...
        //Credit Line's amount available
        String origCreditAvailableAmtStr = (String)creditLinePO.get("__ORACO__AvailableCredit_c");
        if(null == origCreditAvailableAmtStr) origCreditAvailableAmtStr = "0";
        creditAvailableAmt = new BigDecimal(origCreditAvailableAmtStr);
       notesAvailable = numOfNotesAllowed.intValue() - notesInUse.intValue();
        // These preference keys are shared with validatePayTypeCreditLineAmountUsed, which reads
        // the same "_AmtAvail" and "_NotesAvail" suffixes.
        offCache.addPreference(creditLineId + "_AmtAvail" , creditAvailableAmt.toString());
        offCache.addPreference(creditLineId + "_NotesAvail" , notesAvailable.toString());
      }
      
      String errorMsg = null;     

      // Only exactly zero notes is rejected; a negative remainder passes this check.
      if(notesAvailable.intValue() == 0) {
        errorMsg = resourceBundle.getString("ACO_SELECTED_CREDIT_USED");
      }
      // The amount check runs second and overwrites the notes message when both fail, so only the
      // amount message is shown.
      if(creditAvailableAmt.compareTo(BigDecimal.ZERO) <= 0) 
        errorMsg = resourceBundle.getString("ACO_AMT_CANTBE_GREATER_CREDIT");

      if(null != errorMsg) {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(
        AdfmfJavaUtilities.getFeatureId(), 
        "navigator.notification.alert", 
        new Object[] { "\n"+errorMsg,
        null, 
        resourceBundle.getString("Header.Warning1"), 
        resourceBundle.getString("Action.OK3") });
        return;
      }


      // Changes apply to the in-memory collection, the same one scanned above, and stop at the
      // first row whose Id matches payLineId.
      for(int i=0; i < currentPaymentLineCollection.size(); i++) {
        currentPaymentLine = (PersistenceObject)currentPaymentLineCollection.get(i); 
        if (null != currentPaymentLine &&
            null != currentPaymentLine.get("Id") &&
                payLineId.equals((String)currentPaymentLine.get("Id")) 
           ) 
        {
          ((PersistenceObject)currentPaymentLineCollection.get(i)).put("__ORACO__CreditLineNumber_c", creditLinePO.get("RecordName"));
          ((PersistenceObject)currentPaymentLineCollection.get(i)).putXXX("Trans_CreditAvailable", creditAvailableAmt );
          ((PersistenceObject)currentPaymentLineCollection.get(i)).putXXX("Trans_CreditNoteAvailable", notesAvailable);
    
          Boolean isNewObject = ((PersistenceObject)currentPaymentLineCollection.get(i)).isNewObject();
    
          String prevCreditLineId = null;
          String mTransientData = (String)((PersistenceObject)currentPaymentLineCollection.get(i)).getTransientData();
          JSONObject mTransientJson = new JSONObject();
          // Existing transient keys are removed and then written again below, so stale available
          // values from an earlier selection are replaced.
          if (null != mTransientData && mTransientData.length() > 0) {
            mTransientJson = Utility.readJsonFromString(mTransientData);
            mTransientJson.remove("Trans_CreditAvailable");
            mTransientJson.remove("Trans_CreditNoteAvailable");
            // The previous credit line is taken only for rows already saved; for new rows nothing
            // is recorded as the previous one.
            if (!isNewObject)
              try {
                prevCreditLineId = (String)mTransientJson.getString("Trans_PayTypeCreditLineId");
              } catch (Exception e) {
                prevCreditLineId = null;
              }
    
            mTransientJson.remove("Trans_PayTypeCreditLineId");   
          } 
          
          mTransientJson.put("Trans_PayTypeCreditLineId", creditLineId);
          // The JSON keeps the credit line's original availability, while the putXXX calls above
          // store the figures after other lines' usage.
          mTransientJson.put("Trans_CreditAvailable" , creditLinePO.get("__ORACO__AvailableCredit_c"));
          mTransientJson.put("Trans_CreditNoteAvailable" , (numOfNotesAllowed.intValue() - notesInUse.intValue()));
    
          // The previous id is recorded only when it differs, so reselecting the same credit line
          // leaves no previous-line entry.
          if(null != prevCreditLineId && !prevCreditLineId.equals(creditLineId))
            mTransientJson.put("Trans_PrevPayTypeCreditLineId", prevCreditLineId);
          ((PersistenceObject)currentPaymentLineCollection.get(i)).putXXX("Trans_CurPayTypeCreditLineId", creditLineId);
          ((PersistenceObject)currentPaymentLineCollection.get(i)).put("__transientData", mTransientJson.toString());
          
          break;
        }
      }
      // The changed collection is put back into the data control so bindings see the update.
      super.put("__ORACO__PaymentLineDSD_cMaster", currentPaymentLineCollection);
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }    
  }
  
  /**
   * Sums __ORACO__Amount_c over the in-memory payment lines into the amount binding. Null or empty
   * amounts count as 0; a non-numeric one throws, is logged, and leaves the binding unchanged.
   */
  public void calculatePaymentLineTotal() 
{
    final String LOG_METHOD = "calculatePaymentLineTotal()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {

      CollectionOfPersistenceObjects currentPaymentLineCollection =  (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
      PersistenceObject currentPaymentLine = null;
      if(null == currentPaymentLineCollection) return;
      BigDecimal paymentTotal = new BigDecimal(0);
      for(int i=0; i < currentPaymentLineCollection.size(); i++) {
        currentPaymentLine = (PersistenceObject)currentPaymentLineCollection.get(i); 
        String curPayLineAmtStr = (String)currentPaymentLine.get("__ORACO__Amount_c");
        if(null == curPayLineAmtStr || "".equals(curPayLineAmtStr)) curPayLineAmtStr = "0";
        BigDecimal curPayLineAmount = new BigDecimal(curPayLineAmtStr);
        paymentTotal = paymentTotal.add(curPayLineAmount);
      }
      AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__Amount_c.inputValue}", paymentTotal);
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    } 
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * The coupon value defaults to "0" before the search, so an unknown or null couponId yields "0".
   * Name and id are set only on a match.
   */
  public void getCouponValue(String couponId){  
    ArrayList<String> queryNames = new ArrayList<String>();   
    // The "default" query is only added outside demo mode; the coupon fetch reads
    // pageFlowScope.couponId, so it is set before the fetch.
    if (!isDemoMode())
        queryNames.add("default");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.couponId}" , couponId);
    
    fetchObjects("__ORACO__Coupon_cMaster", queryNames, 0, 499, "default" ,TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

    
    CollectionOfPersistenceObjects couponsColl = (CollectionOfPersistenceObjects)super.get("__ORACO__Coupon_cMaster");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.CouponValue}","0");
 
    if (couponsColl != null) {
        for (int i = 0; i < couponsColl.size(); i++) {
              String couponValue = (String) ((PersistenceObject)couponsColl.get(i)).get("__ORACO__CouponValue_c");
              String curCouponId = (String)((PersistenceObject)couponsColl.get(i)).get("Id");
              String curCouponName = (String)((PersistenceObject)couponsColl.get(i)).get("RecordName");
              // The Id match ignores case, and only the first matching coupon is used.
              if(null != couponId && couponId.equalsIgnoreCase(curCouponId)){
                  AdfmfJavaUtilities.setELValue("#{pageFlowScope.CouponValue}" , couponValue);
                  AdfmfJavaUtilities.setELValue("#{pageFlowScope.CouponId}" , couponId);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.CouponName}" , curCouponName);
                  return;
              }
        }
    }
    
    
  }
  
}
