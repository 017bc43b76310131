package oracle.apps.crm.vertical.cg.ui.datacontrol;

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
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class AppointmentDataControl extends CGBaseDataControl
{
    private final Class LOG_CLASS = getClass();
    public static final ResourceBundle resourceBundle = 
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");
    
    /**
     * Function sets the selected invoice in corresponding Rebate Payment Line
     */  
    public void setPaymentLinePayToInvoice(String payLineId)
    {
        final String LOG_METHOD = "setPaymentLinePayToInvoice()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        // The selection is read once and cleared at once, so a repeat call without a new selection
        // does nothing.
        PersistenceObject invoicePO = (PersistenceObject)AdfmfJavaUtilities.getELValue("#{applicationScope.selectedInvoicePO}");
        AdfmfJavaUtilities.setELValue("#{applicationScope.selectedInvoicePO}", null);
        // Set even when no invoice is selected, so the page scrolls back to the subheader either
        // way.
        AdfmfJavaUtilities.setELValue("#{applicationScope.scrollToSubheader}", "yes");
        if(null == invoicePO)
        {
            return;
        }
        
        try
        {
            // Get the payment line collection, which is the master VO on the page
            CollectionOfPersistenceObjects currentPaymentLineCollection = 
                (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
            
            PersistenceObject currentPaymentLine = null;
            // Without the master collection there is no line to update, and nothing is written
            // back.
            if(null == currentPaymentLineCollection)
            {
                return;
            }
            for(int i = 0; i < currentPaymentLineCollection.size(); i++)
            {
                currentPaymentLine = (PersistenceObject)currentPaymentLineCollection.get(i);
                // Lines with a null Id are skipped; payLineId must not be null or equals throws
                // and the catch logs it.
                if(null != currentPaymentLine && null != currentPaymentLine.get("Id")
                   && payLineId.equals((String)currentPaymentLine.get("Id")))
                {
                    String invoiceId = (String)invoicePO.get("Id");
                    Object leForInvoice = invoicePO.get("__ORACO__LegalEntity_Id_c");
                    // Validate the selected invoice
                    if(false == validateCreditLineForInvoice(invoiceId, leForInvoice, 
                                                             null, null, currentPaymentLine))
                    {
                        String validationMsg = resourceBundle.getString("ACO_SELECT_CREDIT_LINE");
                        // Display the validation message as an alert
                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(
                                                    AdfmfJavaUtilities.getFeatureId(), 
                                                    "navigator.notification.alert", new Object[] 
                                                    {
                                                        "\n" + validationMsg, null,
                              resourceBundle.getString("Header.Warning1"),
                              resourceBundle.getString("Action.OK3")
                            });
                        // A rejected invoice leaves the line untouched and skips the write-back
                        // below.
                        return;
                    }
                    
                    ((PersistenceObject)currentPaymentLineCollection.get(i)).put(
                        "__ORACO__PayToInvoice_c", invoicePO.get("RecordName"));
                    
                    ((PersistenceObject)currentPaymentLineCollection.get(i)).put(
                        "__ORACO__InvoiceSS_c", invoicePO.get("__ORACO__InvoiceSS_c"));

                    ((PersistenceObject)currentPaymentLineCollection.get(i)).put(
                        "__ORACO__InvoiceSSN_c", invoicePO.get("__ORACO__InvoiceSSN_c"));

                    ((PersistenceObject)currentPaymentLineCollection.get(i)).put(
                        "__ORACO__LegalEntity_Id_c", invoicePO.get("__ORACO__LegalEntity_Id_c"));

                    ((PersistenceObject)currentPaymentLineCollection.get(i)).put(
                        "__ORACO__LegalEntity_c", invoicePO.get("__ORACO__LegalEntity_c"));

                    // Construct Transient Data (Stored as JSON Object)
                    String mTransientData = (String)((PersistenceObject)currentPaymentLineCollection.get(i)).getTransientData();
                    JSONObject mTransientJson = new JSONObject();
                    
                    // Existing transient keys are kept; only Trans_InvoiceId is replaced.
                    if(null != mTransientData)
                    {
                        // Since transientData is available, read it into a JSON object
                        mTransientJson = Utility.readJsonFromString(mTransientData);
                        mTransientJson.remove("Trans_InvoiceId");
                    }
                    
                    mTransientJson.put("Trans_InvoiceId", invoiceId);
                    
                    // Store into transientData
                    ((PersistenceObject)currentPaymentLineCollection.get(i)).put("__transientData", mTransientJson.toString());
                    // Only the first line with a matching Id is updated.
                    break;
                }
            }
            // Set changes
            super.put("__ORACO__PaymentLineDSD_cMaster", currentPaymentLineCollection);
        }
        catch(Exception e)
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }
    
    /* 
    * A utility function that checks whether the credit notes of the selected
    * credit line can be used. Returns an error message, or null when they can.
    */  
    private String validateCreditNotes(String creditLineId,
                                       Integer numOfNotesAllowed, 
                                       Integer notesInUse)
    {
        String errorMsg = null;
        // Check whether notes available are 0
        Integer notesAvailableCnt = numOfNotesAllowed - notesInUse;
        // Only exactly zero stops here; a negative remainder falls through to the note checks.
        // Either Integer being null throws NullPointerException on unboxing.
        if(notesAvailableCnt == 0)
        {
            // All credit notes are used
            errorMsg = resourceBundle.getString("ACO_SELECTED_CREDIT_USED");
            return errorMsg;
        }
        
        
        // Fetch the available credit notes of this credit line
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", creditLineId);
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");     
        String shapeTypeName = "__ORACO__CreditNoteDSD_cMaster";
        // Calling fetch objects with default query for the credit notes
        fetchObjects(shapeTypeName, queryNames, 0, 499, "default",
            TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
        // Get the credit note collection
        CollectionOfPersistenceObjects creditNotesCollection = 
            (CollectionOfPersistenceObjects)super.get(shapeTypeName);
        if(null == creditNotesCollection)
        {
            // With no notes loaded the credit line passes and null is returned.
            return errorMsg;
        }
        // Iterate over the credit notes and check whether they are eligible for consumption
        for(int i = 0; i < creditNotesCollection.size(); i++)
        {
            PersistenceObject curPO = (PersistenceObject)creditNotesCollection.get(i);
            String isInDispute = (String)curPO.get("__ORACO__InDispute_c");
            Object dueDate = curPO.get("__ORACO__DueDate_c");
            // Check if this credit note is in dispute or past due
            if(null != isInDispute && isInDispute.equals("true"))
            {                
                errorMsg = "Selected credit line have credit notes in dispute.";
                return errorMsg;
            }
            else if(null != dueDate && getIsDateInPast(dueDate))
            {
                errorMsg = resourceBundle.getString("ACO_CREDIT_NOTES_PAST_DUE");
                return errorMsg;
            }
        }
        
        return errorMsg;
    }
    
    
    /**
     * Function validates the payment line that sets payment to Invoice
     * is valid or not
     */
    private boolean validateCreditLineForInvoice(Object invoiceId, Object leForInvoice, 
                                                 Object creditLineId, Object leForCreditLine,
                                                 PersistenceObject paymentLine)
    {
        final String LOG_METHOD = "validateCreditLineForInvoice()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        // Stays true unless both legal entities were resolved and differ; any exception also
        // leaves it true.
        boolean valid = true;
        
        try
        {
            // check whether type is credit
            Object paymentType = paymentLine.get("__ORACO__Type_c");
            Object payFor = paymentLine.get("__ORACO__PayFor_c");
            
            // Only credit-line payments made against an invoice are checked; every other
            // combination is valid.
            if("ORA_ACO_PAYMENT_LINE_FOR_INV".equals(payFor) && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(paymentType))
            {
                // If invoiceId and creditLineId is not set, need to find it in Transient Data
                if(null == invoiceId)
                {
                    invoiceId = getAttributeFromTransientData(paymentLine, "Trans_InvoiceId");
                }
                
                if(null == creditLineId)
                {
                    creditLineId = getAttributeFromTransientData(paymentLine, "Trans_PayTypeCreditLineId");
                }
                
                // If invoiceId and creditLineId is set fetch details if LE is not set.
                if(null != invoiceId && null != creditLineId)
                {
                    // The invoice legal entity is fetched only when the caller did not pass it;
                    // only the first row returned is used.
                    if(null == leForInvoice)
                    {
                        // Set the current invoice Id in pageFlow
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.invoiceId}", invoiceId);
                        
                        // Fetch the current invoice Details
                        ArrayList<String> queryNames = new ArrayList<String>();
                        queryNames.add("default");     
                        String shapeTypeName = "__ORACO__InvoiceDSD_cDetail";
                        fetchObjects(shapeTypeName, queryNames, 0, 499, 
                                     "default",
                                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        
                        CollectionOfPersistenceObjects invoices = 
                            (CollectionOfPersistenceObjects)super.get(shapeTypeName);
                        
                        if(null != invoices && !invoices.isEmpty())
                        {
                            PersistenceObject invoice = (PersistenceObject)invoices.get(0);
                            leForInvoice = invoice.get("__ORACO__LegalEntity_Id_c");
                        }
                    }
                    
                    // The credit line legal entity is fetched only when the caller did not pass
                    // it.
                    if(null == leForCreditLine)
                    {
                        // Set the current credit line Id in pageFlow
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.creditLineId}", creditLineId);
                        
                        // Fetch the current credit line Details
                        ArrayList<String> queryNames = new ArrayList<String>();
                        // This uses the "creditLineId" query, which binds the pageFlowScope value
                        // set just above.
                        queryNames.add("creditLineId");     
                        String shapeTypeName = "__ORACO__CreditLineDSD_cDetail";
                        fetchObjects(shapeTypeName, queryNames, 0, 499, 
                                           "default",
                                           TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        
                        CollectionOfPersistenceObjects creditLines = 
                            (CollectionOfPersistenceObjects)super.get(shapeTypeName);
                        
                        if(null != creditLines && !creditLines.isEmpty())
                        {
                            PersistenceObject creditLine = (PersistenceObject)creditLines.get(0);
                            leForCreditLine = creditLine.get("__ORACO__LegalEntity_Id_c");
                        }
                    }
                    
                    // Both legal entities are cast to String; a non-String value throws
                    // ClassCastException, the catch logs it, and valid stays true.
                    valid = StringUtils.isEqual((String)leForInvoice, (String)leForCreditLine);
                }
            }
        }
        catch(Exception e)
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return valid;
    }
    
    
         /**
         * Function returns the given attribute from the TransientData field
         * stored on the corresponding payment line.
         */
        private String getAttributeFromTransientData(PersistenceObject po, String attribute)
        {
            final String LOG_METHOD = "getAttributeFromTransientData()";
            try
            {
                String mTransientData = (String)po.getTransientData();
                JSONObject mTransientJson = new JSONObject();
                // Empty or null transient data yields an empty JSON object, so get on it fails and
                // the catch returns null.
                if(null != mTransientData && mTransientData.length() > 0)
                {
                    // Since transientData is available, read it into a JSON object
                    mTransientJson = Utility.readJsonFromString(mTransientData);
                }
                
                // With org.json, get throws on a missing key, so an absent attribute reaches the
                // catch and returns null.
                Object value = mTransientJson.get(attribute);
                if(null == value)
                {
                    return null;
                }
                else
                {
                    return value.toString();
                }
            }
            catch(Exception e)
            {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            }
            return null;
        }
    
        /**
         * Function returns if the payment due date passed in as input
         * is on a day before today's date
         */

        public Boolean getIsDateInPast(Object inputDate)
        {
            // A missing due date is never treated as past.
            if(inputDate == null)
            {
                return false;       
            }
            
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            String df = null;
            if(userSettingsBean != null)
            {
                // If the setting is absent, get returns null and toString throws.
                df = userSettingsBean.get("DateFormat").toString();
            }            
            if(df == null || df.equals(""))
            {
                df = "MM/dd/yyyy";
            }
            
            // The input is parsed as ISO 8601 with offset, e.g. "2020-03-05T10:00:00+01:00"; the
            // user DateFormat read above is not used for parsing.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
            Calendar today = Calendar.getInstance();
            Calendar day = Calendar.getInstance();
            try
            {
                // On a parse failure day keeps the current instant, so it counts as today and the
                // method returns false. A non-String input throws ClassCastException, which is not
                // caught.
                day.setTime(sdf.parse((String)inputDate));
            }
            catch(ParseException pe)
            {
                // Do Nothing
            }
            
            Boolean isDateInPast = false;
            // compareTo includes time of day, so a due time later today gives result < 0 and an
            // earlier time today gives result > 0; the same-day test catches both so today is
            // never "past".
            int result = today.getTime().compareTo(day.getTime());
            if(result < 0 || (today.get(Calendar.YEAR)==day.get(Calendar.YEAR) &&
                today.get(Calendar.DAY_OF_YEAR)==day.get(Calendar.DAY_OF_YEAR)))
            {
                isDateInPast = false;
            }
            else 
            {
                if(result > 0)
                {
                    isDateInPast = true;
                }
                else
                {
                    isDateInPast = false;
                }
            }
            return isDateInPast;
        }
    

    
    /*
    * A utility function to check whether the amount of the credit line is still
    * available after the amounts already used by other payment lines.
    * Returns "TRUE" or "FALSE".
    */
    public String validatePayTypeCreditLineAmountUsed(String creditLineId, String accountId,
                                                      String payLineId)
    {
        // Default is "TRUE"; it becomes "FALSE" only at the amount check, and every exception
        // leaves it "TRUE".
        String retVal = "TRUE";
        
        // No credit line selected means nothing to check.
        if(null == creditLineId)
        {
            return retVal;
        }
        
        // The credit line detail query binds its key from this EL value, so it must be set before
        // the fetch.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", creditLineId);
        
        fetchCreditLineDetail();
        
        CollectionOfPersistenceObjects creditLineCollection = 
            (CollectionOfPersistenceObjects)super.get("__ORACO__CreditLineDSD_cDetail");
        
        PersistenceObject creditLinePO = null;
        // An empty detail collection leaves creditLinePO null; it is not used further.
        if(null != creditLineCollection && creditLineCollection.size() > 0)
        {
            creditLinePO = (PersistenceObject)creditLineCollection.get(0);
        }
        
        
        try
        {
             // Initialize variables
            boolean creditLineAlreadyUsed = false;
            String prevCreditLimitAmtUsedStr = null;
            BigDecimal prevCreditLimitAmtUsed = new BigDecimal(0);
            BigDecimal totalPrevCreditAmtUsed = new BigDecimal(0);
            Integer totalPrevNotesUsed = new Integer(0);
            
                // Get the type library
                TypeLibrary tlib = TypeLibrary.getInstance();
            
                // Querying the VO by query name and binding account Id
                ArrayList<String> queryNames = new ArrayList<String>();
                
                // In demo mode no query name is added, so the fetch below is not narrowed by
                // account.
                if(false == isDemoMode())
                {
                    queryNames.add("ByAccountId");     
                }
            
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", accountId);
            
                CollectionOfPersistenceObjects currentPaymentLineCollection = 
                         tlib.getPersistenceObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0, 499, 
                         "default",null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            
                PersistenceObject currentPaymentLine = null;
                // Check if we have payment lines
                if(null != currentPaymentLineCollection)
                {
                    for(int j = 0; j < currentPaymentLineCollection.size(); j++)
                    {
                        PersistenceObject curRow = (PersistenceObject)currentPaymentLineCollection.get(j);
                        String curPayType = (String)curRow.get("__ORACO__Type_c");
                        String curCreditLineId = null;
                        String curPayLineId = (String)curRow.get("Id");
                        // Capture, if it is a Credit line type payment and by other than current Payline
                        
                        /*
                        * Based on PayType == Credit, 
                        * and CreditLineID we check whether selected credit
                        * line has been used else where.
                        */
                        
                        /*
                        * Credit line is only Valid (Unused) when
                        * 1. There is NO payline with same Credit Line Id + 
                        * 2. Paylines amount is <= credit lines amount available
                          
                        * If there is already a payline from different object with same creditlineId 
                        * then there might be a case where   pay line2.amount + pay line1.amount
                        * is > customer amount available
                        */
                        
                        if(null != curPayType &&
                           "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPayType)
                           && false == curPayLineId.equals(payLineId))
                        {
                            String curTransientData = (String)((PersistenceObject)currentPaymentLineCollection.get(j)).getTransientData();
                            JSONObject mTransientJson = new JSONObject();
                            // Lines with empty transient data carry no credit line Id and are
                            // ignored.
                            if(null != curTransientData && curTransientData.length() > 0)
                            {
                                // Since transientData is available, read it into a JSON object
                                mTransientJson = Utility.readJsonFromString(curTransientData);
                                // A missing key makes getString throw; the empty catch leaves
                                // curCreditLineId null so the line is skipped.
                                try
                                {
                                    curCreditLineId = mTransientJson.getString("Trans_PayTypeCreditLineId");
                                }
                                catch(Exception e)
                                {
                                    
                                }
                                
                                if(null != curCreditLineId && curCreditLineId.equals(creditLineId))
                                {
                                    creditLineAlreadyUsed = true;
                                    prevCreditLimitAmtUsedStr = (String)((PersistenceObject)currentPaymentLineCollection.get(j)).get("__ORACO__Amount_c");
                                    
                                    if(null == prevCreditLimitAmtUsedStr)
                                    {
                                        prevCreditLimitAmtUsedStr = "0";
                                    }
                                    // A non-numeric amount throws here; the outer catch then
                                    // leaves retVal at "TRUE", so a malformed amount never blocks
                                    // the credit line.
                                    prevCreditLimitAmtUsed = new BigDecimal(prevCreditLimitAmtUsedStr);
                                    totalPrevCreditAmtUsed = totalPrevCreditAmtUsed.add(prevCreditLimitAmtUsed);
                                    totalPrevNotesUsed++;
                                }
                            }
                        }
                    }
                }
                
                // Second pass reads the in-memory page collection, which may hold unsaved edits;
                // it does not skip payLineId, so the current line's own amount is added here even
                // though the first pass excluded it. A line present in both sources is counted
                // twice.
                currentPaymentLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
                currentPaymentLine = null;
                // Check if we have payment lines - from current Map (IN case only one payment line is changed
                // (Eg: User selected credit type from rebate type and assigned some other credit line Id or Amt)
                if(null != currentPaymentLineCollection)
                {
                    for(int j = 0; j < currentPaymentLineCollection.size(); j++)
                    {
                        PersistenceObject curRow = (PersistenceObject)currentPaymentLineCollection.get(j);
                        String curPayType = (String)curRow.get("__ORACO__Type_c");
                        String curCreditLineId = null;
                        // Capture, if it is a Credit line type payment
                        if(null != curPayType &&
                           "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPayType))
                        {
                            String curTransientData = (String)((PersistenceObject)currentPaymentLineCollection.get(j)).getTransientData();
                            JSONObject mTransientJson = new JSONObject();
                            if(null != curTransientData && curTransientData.length() > 0)
                            {
                                // Since transientData is available, read it into a JSON object
                                mTransientJson = Utility.readJsonFromString(curTransientData);
                                try
                                {
                                    curCreditLineId = mTransientJson.getString("Trans_PayTypeCreditLineId");
                                }
                                catch(Exception e)
                                {
                                    
                                }
                                if(null != curCreditLineId && curCreditLineId.equals(creditLineId))
                                {
                                    creditLineAlreadyUsed = true;
                                    prevCreditLimitAmtUsedStr = (String)((PersistenceObject)currentPaymentLineCollection.get(j)).get("__ORACO__Amount_c");
                                    
                                    if(null == prevCreditLimitAmtUsedStr)
                                    {
                                        prevCreditLimitAmtUsedStr = "0";
                                    }
                                    prevCreditLimitAmtUsed = new BigDecimal(prevCreditLimitAmtUsedStr);
                                    totalPrevCreditAmtUsed = totalPrevCreditAmtUsed.add(prevCreditLimitAmtUsed);
                                    totalPrevNotesUsed++;
                                }
                            }
                        }
                    }
                }
                
                OfflineCache offCache = new OfflineCache();
                String creditAvailableAmtStr = null;
                String notesAvailableStr = null;
                Integer notesAvailable = new Integer(0);
                BigDecimal creditAvailableAmt = new BigDecimal(0);
                
                if(true == creditLineAlreadyUsed)
                {
                    // The available amount and note count come from cached preferences keyed by
                    // credit line Id plus a suffix; a missing entry counts as zero, which makes
                    // any reuse with a positive amount fail.
                    creditAvailableAmtStr = offCache.getPreference(creditLineId + "_AmtAvail");
                    if(null == creditAvailableAmtStr)
                    {
                        creditAvailableAmtStr = "0";
                    }
                    creditAvailableAmt = new BigDecimal(creditAvailableAmtStr);
                    
                    notesAvailableStr = offCache.getPreference(creditLineId + "_NotesAvail");
                    if(null == notesAvailableStr)
                    {
                        notesAvailableStr = "0";
                    }
                    // A non-numeric cached value throws NumberFormatException here, which the
                    // outer catch swallows and the method returns "TRUE".
                    notesAvailable = new Integer(notesAvailableStr);
                    
                    // If existing credit line is reused
                    creditAvailableAmt = creditAvailableAmt.subtract(totalPrevCreditAmtUsed);
                    notesAvailable = notesAvailable - totalPrevNotesUsed;
                }
                
                String errorMsg = null;
                // Verify whether the credit line amount available is exceeded
                if(creditAvailableAmt.compareTo(BigDecimal.ZERO) < 0)
                {
                    // The result is "FALSE" only when the reused amount overshoots; the
                    // notesAvailable count is computed but never decides the result, and when the
                    // line is not reused elsewhere the available amount stays at zero so the check
                    // passes.
                    retVal = "FALSE";
                }
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }
       return retVal;
    }
    
    
}
