package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGTabletDataControl extends CGBaseDataControl
{
  /**
   * The class object is captured once so that every log entry from this control names the runtime
   * class, including any subclass.
   */
  private final Class LOG_CLASS = this.getClass(); 
  public static final ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");
  
  public void setPaymentLinePayToCreditLine(String payLineId){
    String LOG_METHOD = "setPaymentLinePayToCreditLine()"; 
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    // The selection is read and then cleared before the null check, so each pick is used at most
    // once, even if no payment line matches or an exception follows.
    PersistenceObject creditLinePO = (PersistenceObject)AdfmfJavaUtilities.getELValue("#{applicationScope.selectedCreditLinePO}");
    AdfmfJavaUtilities.setELValue("#{applicationScope.selectedCreditLinePO}", null);
    // This flag is set before the null check, so it is raised even when nothing was selected.
    AdfmfJavaUtilities.setELValue("#{applicationScope.scrollToSubheader}","yes");
    if(null == creditLinePO) 
      return;
    try{
        
         
        CollectionOfPersistenceObjects currentPaymentLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
        PersistenceObject currentPaymentLine = null;
        if(null == currentPaymentLineCollection)
          return;
        for(int i = 0; i<currentPaymentLineCollection.size(); i++) {
          currentPaymentLine = (PersistenceObject)currentPaymentLineCollection.get(i);
          if( null != currentPaymentLine && null != currentPaymentLine.get("Id") && payLineId.equals((String)currentPaymentLine.get("Id"))){
            
            String creditLineId = (String) creditLinePO.get("Id");
            
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__PayToCreditLine_c", creditLinePO.get("RecordName"));
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__ForCreditLineSS_c", creditLinePO.get("__ORACO__CreditLineSS_c"));
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__ForCreditLineSSN_c", creditLinePO.get("__ORACO__CreditLineSSN_c"));            
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__LegalEntity_Id_c", creditLinePO.get("__ORACO__LegalEntity_Id_c"));
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__LegalEntity_c", creditLinePO.get("__ORACO__LegalEntity_c"));
                        
            //  reset CreditNote values in PL if changing CreditLine
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__PayToCreditNote_c", null);
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__CreditNoteSS_c", null);
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__CreditNoteSSN_c", null);
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__CreditNoteLN_c", null);

            
            Boolean isNewObject = ((PersistenceObject)(currentPaymentLineCollection.get(i))).isNewObject();
            String prevCreditLineId = null;
            String prevCreditNoteId = null;
            String mTransientData = (String)((PersistenceObject)(currentPaymentLineCollection.get(i))).getTransientData();
            // A line with no transient data starts from an empty JSON object, so the id keys below
            // are always written into a valid document.
            JSONObject mTransientJson = new JSONObject();
            if(null != mTransientData){
              mTransientJson =  Utility.readJsonFromString(mTransientData);
              // Previous ids are read only for lines that already exist in storage. A new line has
              // no stored assignment to reverse.
              if (!isNewObject) {
                try{
                  // getString throws when the key is absent. The catch below then leaves the
                  // previous credit line id null, so no "previous" keys are recorded for that
                  // line.
                  prevCreditLineId = mTransientJson.getString("Trans_CreditLineId");
                  prevCreditNoteId = mTransientJson.getString("Trans_CreditNoteId");
                }catch(Exception e){
                  prevCreditLineId = null;
                }
              }
              // The old key is removed before the put below, so the transient data holds exactly
              // one current credit line id.
              mTransientJson.remove("Trans_CreditLineId");
            }           
            
            mTransientJson.put("Trans_CreditLineId", creditLineId);
            
            // The previous ids are recorded only when the credit line actually changes. Picking
            // the same line again keeps any earlier "previous" entries.
            if (null != prevCreditLineId && !creditLineId.equals(prevCreditLineId)) {
              mTransientJson.put("Trans_PrevCreditLineId", prevCreditLineId);
              mTransientJson.put("Trans_PrevCreditNoteId", prevCreditNoteId);
            }
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__transientData",mTransientJson.toString());    
            // Only the first line whose Id matches is updated. Duplicate Ids beyond it are left
            // alone.
            break;
          }                      
        }  
        // The changed collection is stored back under the same key so the data control reflects
        // the edits. This is skipped on the early returns.
        super.put("__ORACO__PaymentLineDSD_cMaster",currentPaymentLineCollection);
        
      }catch(Exception e){
        // Any failure is only logged. Fields already written to the line stay changed.
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
      }
      
    }
  
  public void setPaymentLinePayToCreditNote(String payLineId){
    String LOG_METHOD = "setPaymentLinePayToCreditNote()"; 
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    // The selection is consumed in the same way as the credit line selection, before the null
    // check.
    PersistenceObject creditNotePO = (PersistenceObject)AdfmfJavaUtilities.getELValue("#{applicationScope.selectedCreditNotePO}");
    AdfmfJavaUtilities.setELValue("#{applicationScope.selectedCreditNotePO}", null);
    AdfmfJavaUtilities.setELValue("#{applicationScope.scrollToSubheader}","yes");
    if(null == creditNotePO) 
      return;
    try{
        
        
        CollectionOfPersistenceObjects currentPaymentLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
        PersistenceObject currentPaymentLine = null;
        if(null == currentPaymentLineCollection)
          return;
        for(int i = 0; i<currentPaymentLineCollection.size(); i++) {
          currentPaymentLine = (PersistenceObject)currentPaymentLineCollection.get(i);
          if( null != currentPaymentLine && null != currentPaymentLine.get("Id") && payLineId.equals((String)currentPaymentLine.get("Id"))){
            //    do not update LegalEntity values, those should match
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__PayToCreditNote_c", creditNotePO.get("RecordName"));
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__CreditNoteSS_c", creditNotePO.get("__ORACO__CreditNoteSS_c"));
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__CreditNoteSSN_c", creditNotePO.get("__ORACO__CreditNoteSSN_c"));
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__CreditNoteLN_c", creditNotePO.get("__ORACO__CreditNoteLN_c"));
            
          Boolean isNewObject = ((PersistenceObject)(currentPaymentLineCollection.get(i))).isNewObject();
          String prevCreditNoteId = null;            
            String creditNoteId = (String) creditNotePO.get("Id");

            String mTransientData = (String)((PersistenceObject)(currentPaymentLineCollection.get(i))).getTransientData();
            JSONObject mTransientJson = new JSONObject();
            if(null != mTransientData){
              mTransientJson =  Utility.readJsonFromString(mTransientData);
              // As for credit lines, a new line never records a previous credit note id. A missing
              // key yields null through the catch.
              if (!isNewObject) {
                try{
                  prevCreditNoteId = mTransientJson.getString("Trans_CreditNoteId");
                }catch(Exception e){
                  prevCreditNoteId = null;
                }
              }
              mTransientJson.remove("Trans_CreditNoteId");
            }           
                      
            mTransientJson.put("Trans_CreditNoteId", creditNoteId);

            // The previous note id is kept only when the note really changes, so deletion can
            // later restore the original note.
            if (null != prevCreditNoteId && !creditNoteId.equals(prevCreditNoteId)) {
              mTransientJson.put("Trans_PrevCreditNoteId", prevCreditNoteId);
            }
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__transientData",mTransientJson.toString());    
            // Only the first matching line is updated.
            break;
          }                      
        }  
        super.put("__ORACO__PaymentLineDSD_cMaster",currentPaymentLineCollection);

      }catch(Exception e){
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
      }
    
    }
  
  public void setPaymentLinePayToInvoice(String payLineId){
    String LOG_METHOD = "setPaymentLinePayToInvoice()"; 
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    PersistenceObject invoicePO = (PersistenceObject)AdfmfJavaUtilities.getELValue("#{applicationScope.selectedInvoicePO}");
    AdfmfJavaUtilities.setELValue("#{applicationScope.selectedInvoicePO}", null);
    AdfmfJavaUtilities.setELValue("#{applicationScope.scrollToSubheader}","yes");
    // As above, the selected invoice is cleared before this check, so a cancelled or repeated call
    // does nothing.
    if(null == invoicePO) 
      return;
    try{
        
        
        CollectionOfPersistenceObjects currentPaymentLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
        PersistenceObject currentPaymentLine = null;
        if(null == currentPaymentLineCollection)
          return;        
        for(int i = 0; i<currentPaymentLineCollection.size(); i++) {
          currentPaymentLine = (PersistenceObject)currentPaymentLineCollection.get(i);
          if( null != currentPaymentLine && null != currentPaymentLine.get("Id") && payLineId.equals((String)currentPaymentLine.get("Id"))){
            String invoiceId=(String)invoicePO.get("Id");
            Object leForInvoice = invoicePO.get("__ORACO__LegalEntity_Id_c");
            
            // Validation runs before any field is written. A rejected invoice leaves the payment
            // line and the stored collection untouched, because the return skips the put at the
            // end.
            if (!validateCreditLineForInvoice(invoiceId, leForInvoice, null, null, currentPaymentLine))
            {
              String validationMsg = resourceBundle.getString("ACO_SELECT_CREDIT_LINE");                 
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),"navigator.notification.alert",
                    new Object[]{ "\n"+ validationMsg ,
                                 null,
                               resourceBundle.getString("Header.Warning1"),
                               resourceBundle.getString("Action.OK3")}); 
                return;
            }
            
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__PayToInvoice_c", invoicePO.get("RecordName"));
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__InvoiceSS_c", invoicePO.get("__ORACO__InvoiceSS_c"));
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__InvoiceSSN_c", invoicePO.get("__ORACO__InvoiceSSN_c"));
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__LegalEntity_Id_c", invoicePO.get("__ORACO__LegalEntity_Id_c"));
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__LegalEntity_c", invoicePO.get("__ORACO__LegalEntity_c"));
            
                
            String mTransientData = (String)((PersistenceObject)(currentPaymentLineCollection.get(i))).getTransientData();
            JSONObject mTransientJson = new JSONObject();
            if(null != mTransientData){
              mTransientJson =  Utility.readJsonFromString(mTransientData);
              // Only the invoice id key is replaced. Other transient keys, such as credit line or
              // note ids, survive.
              mTransientJson.remove("Trans_InvoiceId");
            }
            mTransientJson.put("Trans_InvoiceId", invoiceId);
            
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__transientData",mTransientJson.toString());    
            break;
            
          }                      
        }  
        super.put("__ORACO__PaymentLineDSD_cMaster",currentPaymentLineCollection);
        
      }catch(Exception e){
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
      }
    
    }

  // Returns null string if credit lines are available
  // Returns string with error message if credit lines are not available for below conditions:
  // - credit notes availale to use is zero
  // - credit notes in dispute
  // - credit notes past due date
  private String validateCreditNotes(String creditLineId, Integer numOfNotesAllowed, Integer notesInUse) {  
    // A null result means the credit line can be used. The first failing rule found decides the
    // message.
    String errorMsg = null;
    
    // Both counts are unboxed here, so a null count throws. Only an exact zero is rejected; a
    // negative difference passes this check. For example, 3 allowed minus 3 in use gives 0, which
    // is rejected.
    Integer notesAvailableCnt = numOfNotesAllowed - notesInUse;
    if (notesAvailableCnt == 0) {
      errorMsg = resourceBundle.getString("ACO_SELECTED_CREDIT_USED");
      return (errorMsg);
    }
    
    // The credit line id must be in pageFlowScope before the fetch, because the "default" query is
    // run after it is set.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", creditLineId);
    ArrayList<String> queryNames1 = new ArrayList<String>();
    queryNames1.add("default");
    String shapeTypeName2 = "__ORACO__CreditNoteDSD_cMaster";
    
    // This fetches rows 0 to 499 only. Notes beyond that range are not checked.
    fetchObjects(shapeTypeName2, queryNames1, 0, 499,"default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    
    CollectionOfPersistenceObjects creditNotesCollection = (CollectionOfPersistenceObjects)super.get(shapeTypeName2);
    
    if (null != creditNotesCollection) 
    {
      for(int i=0; i<creditNotesCollection.size(); i++)
      {
        PersistenceObject curPO = (PersistenceObject)creditNotesCollection.get(i);

        String isInDispute = (String)curPO.get("__ORACO__InDispute_c");
        Object dueDate = curPO.get("__ORACO__DueDate_c");

        // The dispute check comes before the due-date check, so a note that is both disputed and
        // overdue reports the dispute.
        if (null!=isInDispute && isInDispute.equals("true"))
        {
          errorMsg = "Selected credit line have credit notes in dispute.";
          return (errorMsg);
        }
        else if (null!=dueDate && getIsDateInPast(dueDate))
        {
          errorMsg = resourceBundle.getString("ACO_CREDIT_NOTES_PAST_DUE");
          return (errorMsg);
        }
      }
    }

    return (errorMsg);
  }

  /**
   * Dates are parsed as ISO timestamps with a zone offset, e.g. "yyyy-MM-ddTHH:mm:ss+hh:mm". The
   * user date format read below does not affect parsing.
   */
  public Boolean getIsDateInPast(Object inputDate) 
  {

    if (inputDate == null)
      return false;

    UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
    String df = null;
    
    if (userSettingsBean != null) {
      // This throws if the setting is missing, since toString is called on the value directly.
      df = userSettingsBean.get("DateFormat").toString();
    }

    if (df == null || df.equals("")) {
      df = "MM/dd/yyyy";
    }

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
    Calendar today = Calendar.getInstance();
    Calendar day = Calendar.getInstance();
    
    try {
      // A non-String input fails this cast with an exception the catch does not handle.
      day.setTime(sdf.parse((String)inputDate));
    } catch (ParseException e) {
    }

    Boolean isDateInPast = false;

    // The result is positive when the date lies before now.
    int result = today.getTime().compareTo(day.getTime());
    
    // A date is in the past only if it is strictly earlier and on a different calendar day. Any
    // time earlier today counts as not past. Year and day-of-year are compared so that the same
    // day number in another year still differs.
    if ((result >= 0) && (today.get(Calendar.YEAR) != day.get(Calendar.YEAR) || (today.get(Calendar.DAY_OF_YEAR) != day.get(Calendar.DAY_OF_YEAR)))) 
    {
      if (result > 0) 
      {
        isDateInPast = true;
      }
      else 
      {
        isDateInPast = false;
      }
    }

    return (isDateInPast);
  } 
  
  /**
   * Returns the credit line id stored in the line's transient data. Returns null when there is no
   * collection, no matching line, or no stored id.
   */
  public String getPaymentLineCurCreditLineId(String payLineId){
    String LOG_METHOD = "getPaymentLineCurCreditLineId()"; 
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String creditLineId = null;
    try{
          
          CollectionOfPersistenceObjects currentPaymentLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
          PersistenceObject currentPaymentLine = null;
          if(null == currentPaymentLineCollection)
            return null;
          
          for(int i = 0; i<currentPaymentLineCollection.size(); i++) {
            currentPaymentLine = (PersistenceObject)currentPaymentLineCollection.get(i);
            if( null != currentPaymentLine && null != currentPaymentLine.get("Id") && payLineId.equals((String)currentPaymentLine.get("Id"))){        
              String mTransientData = (String)((PersistenceObject)(currentPaymentLineCollection.get(i))).getTransientData();
              JSONObject mTransientJson =  new JSONObject();
              if(null != mTransientData){
                mTransientJson =  Utility.readJsonFromString(mTransientData);                
              }
              // getString throws when the key is absent. The exception is logged and null is
              // returned.
              creditLineId = mTransientJson.getString("Trans_CreditLineId");  
              return creditLineId;
            }                      
          }  
      
      }catch(Exception e){
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    return creditLineId;
  }
  
 /**
  * Reverses the line's effect on credit lines, credit notes and store credit before deleting it.
  * Totals and row counts are then refreshed, even when no row matches.
  */
 public void deletePaymentLine(String rowKey) 
 {  
    String LOG_METHOD = "deletePaymentLine()";
    try {
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CollectionOfPersistenceObjects curPaymentLines = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
        
        PersistenceObject curPaymentLinePO = null;
        
        if (null != curPaymentLines) {
            for (int i = 0; i<curPaymentLines.size(); i++) {
                String curRowKey = ((PersistenceObject)( curPaymentLines.get(i) )).getKey();
                String curPaymentLineId =(String) ((PersistenceObject)( curPaymentLines.get(i) )).get("Id");
                
                // The key is checked against the row key, not the Id.
                if(curRowKey.equals(rowKey)) {
                    // A new line was never saved, so only the store credit balance is restored. It
                    // is then dropped from the in-memory collection without calling deleteItem.
                    if(((PersistenceObject)( curPaymentLines.get(i) )).isNewObject()) {
                      // if payment line is new then we can just delete it without worrying about the credit line and credit note details.                     
                        restoreStoreCreditBalance((PersistenceObject)( curPaymentLines.get(i) ), true);
                        curPaymentLines.remove(i);                        
                        break;
                    }    
                    
                    String prevPayType;
                    String prevAmountStr;
                    BigDecimal prevAmount;

                    // Stored values are used, not the edited ones, so the reversal matches what
                    // was actually applied.
                    prevPayType = getPreviousFieldvalue(curPaymentLineId,"__ORACO__PaymentLineDSD_c","__ORACO__Type_c");
                    prevAmountStr = getPreviousFieldvalue(curPaymentLineId,"__ORACO__PaymentLineDSD_c","__ORACO__Amount_c");  
                    // A missing stored amount reverses nothing, because it is treated as zero.
                    if (null == prevAmountStr)
                      prevAmountStr = "0";
                      
                    prevAmount = new BigDecimal(prevAmountStr);
                    // The amount is negated to undo the payment. For example, a stored 25.00
                    // becomes -25.00 when passed to the credit updates below.
                    prevAmount = prevAmount.negate();
                    
                    if (null != prevPayType && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(prevPayType)) 
                    {                  
                          //  For the original credit line, add back amount of payment
                           //   JSON data has old creditlineid if changed, otherwise has new/original cl
                          String mTransientData = (String)((PersistenceObject)(curPaymentLines.get(i))).getTransientData();
                          JSONObject mTransientJson = new JSONObject();
                          if(null != mTransientData && mTransientData.length() > 0){
                            mTransientJson =  Utility.readJsonFromString(mTransientData);                
                          }
                          String creditLineId = (String) mTransientJson.get("Trans_PayTypeCreditLineId");
                          String prevCreditLineId = null;
                          try{
                            prevCreditLineId = (String) mTransientJson.get("Trans_PrevPayTypeCreditLineId");
                          }catch(Exception e){};   
                          
                          // If the credit line changed since saving, the original line is the one
                          // credited back.
                          if (null != prevCreditLineId && !creditLineId.equals(prevCreditLineId))  
                            creditLineId = prevCreditLineId;
                          
                          incrementWithCreditLine(creditLineId, prevAmount, true);                          
                          
                    } else if (null != prevPayType && "ORA_ACO_PAYMENT_TYPE_STORECR".equals(prevPayType)) {  
                        // The transaction is deleted before the balance is restored, in this
                        // order.
                        deleteStoreCreditTransaction((PersistenceObject)(curPaymentLines.get(i)));
                        restoreStoreCreditBalance((PersistenceObject)( curPaymentLines.get(i) ), false);
                    }

                    String prevPayFor;
                    prevPayFor = getPreviousFieldvalue(curPaymentLineId,"__ORACO__PaymentLineDSD_c","__ORACO__PayFor_c");
                    if (null != prevPayFor && "ORA_ACO_PAYMENT_LINE_FOR_CR".equals(prevPayFor)) {
                      //For the original credit line / note, add back amount of payment
                      String mTransientData = (String)((PersistenceObject)(curPaymentLines.get(i))).getTransientData();
                      JSONObject mTransientJson = new JSONObject();
                      if(null != mTransientData && mTransientData.length() > 0){
                        mTransientJson =  Utility.readJsonFromString(mTransientData);                
                      }


                      String creditLineId = (String) mTransientJson.get("Trans_CreditLineId");
                      String creditNoteId = (String) mTransientJson.get("Trans_CreditNoteId");
                      String prevCreditLineId = null;
                      String prevCreditNoteId = null;
                      
                      try{
                        prevCreditLineId = (String) mTransientJson.get("Trans_PrevCreditLineId");
                      }catch(Exception e){};   
                      
                      try{
                        prevCreditNoteId = (String) mTransientJson.get("Trans_PrevCreditNoteId");
                      }catch(Exception e){};   
                      
                      // For both ids, the original stored credit line and credit note take
                      // precedence over the ones chosen since.
                      if (null != prevCreditLineId && !creditLineId.equals(prevCreditLineId))  
                        creditLineId = prevCreditLineId;
                      if (null != prevCreditNoteId && !creditNoteId.equals(prevCreditNoteId))  
                        creditNoteId = prevCreditNoteId;
                                                       
                      decrementWithCreditLineCreditNote(creditLineId, creditNoteId, prevAmount, true);           

                    }
                   
                    // This runs only for lines already stored, after all balance reversals.
                    super.deleteItem("__ORACO__PaymentLineDSD_cMaster", rowKey);
                    break;
                }
            }
        }
        // The total is recalculated before the refresh, so the UI shows the reduced total.
        calculatePaymentLineTotal();
        providerChangeSupport.fireProviderRefresh("__ORACO__PaymentLineDSD_cMaster");

        CollectionOfPersistenceObjects currentPaymentLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
        // This assumes the collection exists. If it is null, the exception is caught and logged,
        // and the counts are not updated.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.paymentLineRowCount}",currentPaymentLineCollection.size());
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.paymentLineErrorMessageCount}",0);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);       
    }catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
  }
}
