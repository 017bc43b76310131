package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.javax.faces.model.SelectItem;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Data control for tablet payment screens. It creates Payment and PaymentLine records, keeps
 * credit line and credit note totals in step with payment amounts, and builds the Pay For and
 * Coupon lists for the page.
 */
public class CGTabletDataControl extends CGBaseDataControl 
{
  private AppUtilBean appUtilBean = new AppUtilBean();
  /**
   * getClass() returns the runtime class, so log entries name a subclass when one is in use.
   */
  private final Class LOG_CLASS = this.getClass();
  private static final String DEFAULT = "default";
  private static final String NAVIGATED_OBJECT = "#{pageFlowScope.navigatedObject}";
  private static final String MULTI_INVOICE = "MULTI_INVOICE";
  private static final String INVOICE_ID = "#{pageFlowScope.invoiceId}";
  private static final String CREDIT_LINE_ID = "#{pageFlowScope.creditLineId}";
  private static final String CREDIT_NOTE_ID = "#{pageFlowScope.creditNoteId}";

  /**
  * This function is being used to decrement the credit line decrement the amount used
  * and increment the available the credit based on the amount
  * @param creditLineId
  * @param creditNoteId
  * @param amount
  * @param updateNotesInUse
  */  
  private void decrementWithCreditLineCreditNote(String creditLineId, String creditNoteId, BigDecimal amount, Boolean updateNotesInUse)
  {
    String LOG_METHOD = "paymentLineWithCreditLineCreditNote()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS , LOG_METHOD);
    try
    {
      // The searchByCreditLineId query reads its id from this page flow value, so it must be set
      // before the fetch.
      AdfmfJavaUtilities.setELValue(CREDIT_LINE_ID, creditLineId);
      ArrayList<String> queryNames1 = new ArrayList<String>(Arrays.asList("searchByCreditLineId"));
      this.fetchObjects("__ORACO__CreditLineDSD_cMaster", queryNames1, 0, 499,
                      DEFAULT, 
                      TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects creditLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__CreditLineDSD_cMaster");
      // The credit note query reads its id from page flow scope, so this value is set just before
      // that fetch.
      AdfmfJavaUtilities.setELValue(CREDIT_NOTE_ID, creditNoteId);
      ArrayList<String> queryNames2 = new ArrayList<String>(Arrays.asList("searchByCreditNoteId"));
      this.fetchObjects("__ORACO__CreditNoteDSD_cMaster", queryNames2, 0, 499,
                      DEFAULT, 
                      TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects creditNoteCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__CreditNoteDSD_cMaster");
      // Only a null collection returns early. An empty result makes get(0) throw, and the catch
      // below logs it without committing anything.
      if(null == creditLineCollection || null == creditNoteCollection)
      {
        return;
      }
      PersistenceObject creditLine = (PersistenceObject) creditLineCollection.get(0);
      PersistenceObject creditNote = (PersistenceObject) creditNoteCollection.get(0);
      
      String creditNoteBalance = null;
      BigDecimal creditNoteBal = null;
      BigDecimal finalBalance = null;
      BigDecimal availableCrdAmt = null;
      BigDecimal finalAvailableCredit = null;
      BigDecimal amtUsd = null;      
      BigDecimal finalAmountUsed = null;
      BigDecimal amtDue = null;
      BigDecimal finalAmountDue=null;
      String notesInUse = null;
      int finalNotesInUse = 0;
      String availableCreditAmount = null;
      String amountUsed = null;
      String amountDue = null;
      
      // Balances are stored as strings and parsed here. A non-numeric value throws before any put,
      // so nothing is written. Example: balance 100 and amount 30 give a balance of 70, available
      // credit +30, amount used -30 and amount due -30. A negative amount reverses every one of
      // these changes.
      creditNoteBalance = (String) creditNote.get("__ORACO__Balance_c");
      creditNoteBal = new BigDecimal(creditNoteBalance);
      finalBalance =  creditNoteBal.subtract(amount);
      
      //decrease notes in use
      if(finalBalance.compareTo(BigDecimal.ZERO) == 0 && updateNotesInUse.equals(true)){
        notesInUse = (String)creditLine.get("__ORACO__NotesInUse_c");
        finalNotesInUse = Integer.parseInt(notesInUse);
        finalNotesInUse = finalNotesInUse -1;
        creditLine.put("__ORACO__NotesInUse_c", finalNotesInUse);
      }
      
      //increase notes in use
      if(creditNoteBal.compareTo(BigDecimal.ZERO) == 0 && finalBalance.compareTo(BigDecimal.ZERO) > 0 && amount.compareTo(BigDecimal.ZERO) < 0)
      {
        notesInUse = (String)creditLine.get("__ORACO__NotesInUse_c");
        finalNotesInUse = Integer.parseInt(notesInUse);
        finalNotesInUse = finalNotesInUse +1;
        creditLine.put("__ORACO__NotesInUse_c", finalNotesInUse);
      }
      
      availableCreditAmount = (String) creditLine.get("__ORACO__AvailableCredit_c");
      availableCrdAmt = new BigDecimal(availableCreditAmount);
      finalAvailableCredit = availableCrdAmt.add(amount);      
      
      amountUsed = (String) creditLine.get("__ORACO__AmountUsed_c");
      amtUsd = new BigDecimal(amountUsed);
      finalAmountUsed = amtUsd.subtract(amount);
      
      
      amountDue = (String) creditLine.get("__ORACO__AmountDue_c");
      amtDue = new BigDecimal(amountDue);
      finalAmountDue = amtDue.subtract(amount);
      
      // All values are put before either commit. The credit note is committed before the credit
      // line. If the first commit throws, the second is skipped.
      creditNote.put("__ORACO__Balance_c", finalBalance);
      creditLine.put("__ORACO__AvailableCredit_c", finalAvailableCredit);
      creditLine.put("__ORACO__AmountUsed_c", finalAmountUsed);
      creditLine.put("__ORACO__AmountDue_c",finalAmountDue);
      super.commitType("__ORACO__CreditNoteDSD_cMaster");
      super.commitType("__ORACO__CreditLineDSD_cMaster");
    } catch (Exception e) 
    {
      CommonLoggingUtils.logException(LOG_CLASS , LOG_METHOD,e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS , LOG_METHOD);
  }  
  /**
  * This function is being used to increment the amount due of the credit line
  * and decrement the available the credit based on the amount
  * @param creditLineId
  * @param amount
  * @param updateNotesInUse
  */  
  private void incrementWithCreditLine(String creditLineId, BigDecimal amount, Boolean updateNotesInUse )
  {
    String LOG_METHOD = "paymentLineWithCreditLine()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS , LOG_METHOD);
    try
    {
      AdfmfJavaUtilities.setELValue(CREDIT_LINE_ID, creditLineId);
      ArrayList<String> queryNames1 = new ArrayList<String>(Arrays.asList("searchByCreditLineId"));
      this.fetchObjects("__ORACO__CreditLineDSD_cMaster", queryNames1, 0, 499,
                      DEFAULT, 
                      TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects creditLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__CreditLineDSD_cMaster");
      if(null == creditLineCollection)
      {
        return;
      }
      PersistenceObject creditLine = (PersistenceObject) creditLineCollection.get(0);
      String availableCreditAmount = null;
      String notesInUse = null;
      String amountDue = null;
      int finalNotesInUse=0;
      BigDecimal finalBalance = null;
      BigDecimal finalAmountDue = null;
      
      // The sign is taken from the decimal string. A zero amount does not start with "-", so it
      // counts as an increment.
      String amountStr = amount.toString();
      availableCreditAmount = (String) creditLine.get("__ORACO__AvailableCredit_c");
      BigDecimal availableCrdAmt = new BigDecimal(availableCreditAmount);
      // Example: available credit 500 and amount 120 give 380 available and amount due +120. A
      // negative amount gives back credit and lowers the amount due.
      finalBalance = availableCrdAmt.subtract(amount);
      
      if(updateNotesInUse.equals(true))
      {
        notesInUse = (String)creditLine.get("__ORACO__NotesInUse_c");
        finalNotesInUse = Integer.parseInt(notesInUse);
        
        // Only the notes-in-use count branches on the sign. Both totals below apply the amount as
        // it is, sign included.
        if(amountStr.startsWith("-")) // incrementing -ve number is decreasing the value
        {
          finalNotesInUse = finalNotesInUse -1;
        }
        else
        {
          finalNotesInUse = finalNotesInUse +1;
        }
        creditLine.put("__ORACO__NotesInUse_c", finalNotesInUse);
      }
      
      amountDue = (String) creditLine.get("__ORACO__AmountDue_c");
      BigDecimal amtDue = new BigDecimal(amountDue);
      finalAmountDue = amtDue.add(amount);
      
      creditLine.put("__ORACO__AvailableCredit_c", finalBalance);
      creditLine.put("__ORACO__AmountDue_c",finalAmountDue);
      super.commitType("__ORACO__CreditLineDSD_cMaster");
    } catch (Exception e) 
    {
      CommonLoggingUtils.logException(LOG_CLASS , LOG_METHOD,e);
    } 
    CommonLoggingUtils.logMethodExit(LOG_CLASS , LOG_METHOD);
  }
  /**
   * This method will validate if the given invoice(from the paymentline who have payfor field has 'For an Invoice' and Type is 'ORA_ACO_PAYMENT_TYPE_CRLINE')
   * and creditline belongs to the same legal entity or not. If a null value is passed in place of invoiceId
   * or creditLineId, it will be taken from the transient data of the payment line; if a legal entity is not passed, a search based on these ids is done to get it, and then the validation continues.
   * If the invoiceId or creditLineId is still not available, the validation is skipped.
   *
   * @param invoiceId  - Invoice Id
   * @param leIdForInvoice - Legal Entity for the Invoice, if already has it.
   * @param creditLineId - Credit Line Id
   * @param leIdForCreditLine - Legal entity for the Credit Line, if already has it.
   * @param plpo - peristance object of the payment line
   * @return boolean - true, if the payment type is credit line and creditLineId belongs to the same legal entity that of the invoice.
   * this will also return true, if the payment line is not for an invoice paid by credit line, if the validation is skipped, or if an error occurs before the comparison.
   */
  private boolean validateCreditLineForInvoice(Object invoiceId, Object leIdForInvoice, Object creditLineId, Object leIdForCreditLine, PersistenceObject plpo) {
    String LOG_METHOD = "validateCreditLineForInvoice()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS , LOG_METHOD);
        
    // The default is true, so any skipped path or caught exception lets the payment line pass.
    boolean retRes = true;
    try
      {
        
        Object payType=plpo.get("__ORACO__Type_c");
        
        Object payFor=plpo.get("__ORACO__PayFor_c");
        // if pay for is for an invoice and type is credit line, only than do the validation.
        if("ORA_ACO_PAYMENT_LINE_FOR_INV".equals(payFor) && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(payType))
        {
          // if invoice id is not available, get it from the transient data.
          if(null == invoiceId)
            {
              invoiceId = getAttributeFromTransientData(plpo, "Trans_InvoiceId");
            }
          
          // if credit line id is not available, get it from the transient data.
          if(null == creditLineId)
            {
              creditLineId = getAttributeFromTransientData(plpo, "Trans_PayTypeCreditLineId");
            }
          
          // if credit line id or invoice id is null, ignore the validation
          if(null != invoiceId && null != creditLineId)
            {
              //if le id is not available for invoice
              if(null == leIdForInvoice)
                {
                  // The invoice detail query reads its id from this page flow value.
                  AdfmfJavaUtilities.setELValue(INVOICE_ID, invoiceId);
                  ArrayList<String> queryNames1 = new ArrayList<String>();
                  queryNames1.add(DEFAULT);
                  String shapeTypeName1 = "__ORACO__InvoiceDSD_cDetail";
                  fetchObjects(shapeTypeName1, queryNames1, 0, 499,
                            DEFAULT, 
                            TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                  CollectionOfPersistenceObjects invoices = (CollectionOfPersistenceObjects)super.get(shapeTypeName1);
                  if(null != invoices && !invoices.isEmpty())
                  {
                    PersistenceObject invoice = (PersistenceObject) invoices.get(0);
                    leIdForInvoice = invoice.get("__ORACO__LegalEntity_Id_c");
                    
                  }
                }
              //if le id is not available for credit line
              if(null == leIdForCreditLine)
                {
                  // The credit line detail query reads its id from this page flow value.
                  AdfmfJavaUtilities.setELValue(CREDIT_LINE_ID, creditLineId);
                  ArrayList<String> queryNames2 = new ArrayList<String>();
                  queryNames2.add("creditLineId");
                  String shapeTypeName2 = "__ORACO__CreditLineDSD_cDetail";
                  fetchObjects(shapeTypeName2, queryNames2, 0, 499,
                            DEFAULT, 
                            TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                  CollectionOfPersistenceObjects creditLines = (CollectionOfPersistenceObjects)super.get(shapeTypeName2);
                  if(null != creditLines && !creditLines.isEmpty())
                  {
                    PersistenceObject creditLine = (PersistenceObject) creditLines.get(0);
                    leIdForCreditLine = creditLine.get("__ORACO__LegalEntity_Id_c");
                  }
                }
              
              //validated le Ids
              retRes = StringUtils.isEqual((String)leIdForInvoice,(String) leIdForCreditLine);
            }
        }
      }
      catch (Exception e) {
        CommonLoggingUtils.logException(LOG_CLASS , LOG_METHOD,e);
      }
    CommonLoggingUtils.logMethodExit(LOG_CLASS , LOG_METHOD);
    return retRes;
    }

  /**
   * This method will return the value for the passed attribute from the Transient data of the the PersistenceObject.
   * In case of exception will return null.
   * Note: An error will be logged only in case of an exception. 
   * @param po - PesistenceObject to get the transient data
   * @param attribute - to get the value from json.
   * @return Returns the value for the passed attribute from the Transient data of the the PersistenceObject.
   */
  private String getAttributeFromTransientData(PersistenceObject po, String attribute)
    {
    String LOG_METHOD = "getAttributeFromTransientData()";
    
    try 
      {
        // Missing or empty transient data is parsed as an empty JSON object.
        String mTransientData = (String) po.getTransientData();
        JSONObject mTransientJson = new JSONObject();
        if (null != mTransientData && mTransientData.length() > 0) 
          {
            mTransientJson = Utility.readJsonFromString(mTransientData);
          }
      
        // With org.json, get throws when the key is absent, so a missing attribute reaches the
        // catch. It is logged and null is returned.
        Object value = mTransientJson.get(attribute);
        
        //value is null return null
        if(null == value)
          {
            return null;
          }        
        
        return value.toString();
      }
    catch (Exception e) {
        CommonLoggingUtils.logException(LOG_CLASS , LOG_METHOD,e);
        return null;
      }
    }

    
  /**
   * This function is being used for Payment 
   * creating a Payment record and its PaymentLine record
   * for the given account, and returns the row key of the new Payment
   */
  public String createPayment(String accountId, String accountName)
  {
    String LOG_METHOD = "createPayment()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS , LOG_METHOD);    
    
    String retPaymentRowKey = null;    
    UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
    Object PartyName = userSettingsBean.get("PartyName");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.PartyName}", PartyName);   
    // A missing amount due becomes "0", so Trans_AmountDue is never null.
    String amountDue = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.amountDue}");
    if (null ==  amountDue)
    {
        amountDue = "0";
    }
    ArrayList<String> queryNamesMaster = new ArrayList<String>();
    // In demo mode no query names are passed to fetches.
    if (!isDemoMode()) 
    {
        queryNamesMaster.add(DEFAULT);
    }
    fetchObjects("__ORACO__PaymentDSD_cDetail", queryNamesMaster, 0, 499,
        DEFAULT, 
        TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    
    CollectionOfPersistenceObjects curPayments = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentDSD_cDetail");
    PersistenceObject curPaymentPO = null;
    // If the first fetch gives no collection, it is retried with the account id placed in page
    // flow scope.
    if (null == curPayments)
      {        
        ArrayList<String> queryNames = new ArrayList<String>();
        if (!isDemoMode()) 
        {
            queryNames.add(DEFAULT);
        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", accountId);
        this.fetchObjects("__ORACO__PaymentDSD_cDetail", queryNames, 0, 499,
            DEFAULT, 
            TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
        curPayments = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentDSD_cDetail");         
      }    
    
    // When no collection could be fetched, no payment or line is created and the method returns
    // null. The currency fetch, the credit line check and the OPA rule still run.
    if(null != curPayments)
    {    
      // Create a PersistenceObject to represent the new Payment
      JSONObject empty = Utility.readJsonFromString("{}");
      TypeLibrary tlib = TypeLibrary.getInstance();
      // The second parameter to the PersistenceObject constructor is the full set of data for the PersistenceObject.
      // Since we do not know its values, pass in an empty JSON object, but then set the newObject property to indicate
      // that this object was newly created.
      curPaymentPO = new PersistenceObject(tlib.getTypeDefinition("__ORACO__PaymentDSD_cDetail"), empty, true);       
      // Marks the record for insert, because its data started as an empty JSON object.
      curPaymentPO.setNewObject(true);
      
      try
      {
        // We need our own way to generate unique IDs        
    
          curPaymentPO.putXXX("__ORACO__PaymentSSN_c", appUtilBean.generateSourceSystemNumber());
          curPaymentPO.putXXX("__ORACO__PaymentSS_c", appUtilBean.getSourceSystem());
          curPaymentPO.putXXX("RecordName", appUtilBean.generateShortRecordName(curPaymentPO.get("__ORACO__PaymentSSN_c"), 1));
          // The Id is the current time in milliseconds wrapped in double parentheses. Two payments
          // created in the same millisecond would get the same Id.
          curPaymentPO.put("Id","((" + new Date().getTime() + "))");  
          curPaymentPO.put("__ORACO__Account_Id_c", accountId);
          curPaymentPO.putXXX("LastUpdateDate", new Date().getTime());
          //Initialize currency
          String currencyCode = getPriceBookCurrencycode();
          // The currency falls back to USD when the price book gives none.
          if(null==currencyCode)
          {
            currencyCode="USD";
          }
          
          curPaymentPO.putXXX("__ORACO__Currency_c", currencyCode);
          
          curPaymentPO.put("__ORACO__PaymentDate_c",DateTimeUtil.dateToString(new Date()));
          curPaymentPO.put("__ORACO__Amount_c",new BigDecimal(0));
          curPaymentPO.putXXX("Trans_AmountDue", amountDue);
          String navigatedObject = (String) AdfmfJavaUtilities.getELValue(NAVIGATED_OBJECT);
          // Transient data with the amount due is written only when the page came from an invoice
          // or a credit line. Writing it replaces any transient JSON already on the record.
          if(null != navigatedObject && (navigatedObject.toUpperCase().contains("INVOICE") || navigatedObject.toUpperCase().equals("CREDITLINE")))
          {
            JSONObject mTransientJson = new JSONObject();  
            mTransientJson.put("Trans_AmountDue", amountDue);
            curPaymentPO.put("__transientData", mTransientJson.toString());
          }
          
          curPayments.add(curPaymentPO);
          // The row key is taken after the record is added to the collection, and it is what the
          // caller gets back.
          retPaymentRowKey = curPaymentPO.getKey();
          super.put("__ORACO__PaymentDSD_cDetail", curPayments);
          StringBuilder scriptOutcomeMsges = new StringBuilder();
          //raise the on create event
          scriptOutcomeMsges.append(raiseOnCreateEvent("__ORACO__PaymentDSD_c", 0));
          // An alert is shown only when the on-create scripts return message text.
          if(scriptOutcomeMsges.length() > 0)
          {
            String messages = scriptOutcomeMsges.toString();
            ScriptingUtil.showAlert("Activity", messages);
          }      
          
          // MULTI_INVOICE must match exactly after upper-casing. Every other value, including
          // null, gets a single payment line.
          if(null != navigatedObject && navigatedObject.toUpperCase().equals(MULTI_INVOICE))
          {
            createPaymentLineMultiInvoice(accountId,accountName,(String)curPaymentPO.get("Id"),(String)curPaymentPO.get("RecordName"),currencyCode);                    
          }
          else                      
          {
            createPaymentLine(accountId,accountName,(String)curPaymentPO.get("Id"),(String)curPaymentPO.get("RecordName"),currencyCode);
          }
        }catch(Exception e)
        {
          // A failure here is only printed. The payment may already be in the collection, and its
          // row key is still returned.
          e.printStackTrace();
        }
      }
    // This reuses the payment query list, so demo mode also fetches currencies with no query
    // names.
    fetchObjects("CurrenciesSelectOneListOfValues", queryNamesMaster, 0, 499,
        DEFAULT, 
        TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        checkCreditLinesAmoutDue();
    
    HashMap<String,CollectionOfPersistenceObjects> paymentColMap = new HashMap<String,CollectionOfPersistenceObjects>();
    paymentColMap.put("__ORACO__PaymentDSD_c", curPayments);
    // The OPA rule gets payments and lines under parent and parent/child names. The line
    // collection is read as it stands after the lines were created.
    paymentColMap.put("__ORACO__PaymentDSD_c/__ORACO__PaymentLineDSD_c", (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster"));
    super.executeOPARule("ORA_ACO_PAYMENT", "ORA_ACO_CREATE", "__ORACO__PaymentDSD_c", paymentColMap);
    CommonLoggingUtils.logMethodExit(LOG_CLASS , LOG_METHOD);
    return retPaymentRowKey;
  }
  
  /**
     * This method is to fetch PayFor LOV
     */
    public void fetchPayFor(){
        ArrayList<String> queryNames = new ArrayList<String>();
        if (!isDemoMode()) {
         // In demo mode the lookup fetch has no lookup type.
         queryNames.add("ORA_ACO_PAYMENT_LINE_PAY_FOR");
        } 
      fetchObjects("Lookups", queryNames, 0, 499,DEFAULT, 
              TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
      ArrayList<SelectItem> payForList = new ArrayList<SelectItem>();
      CollectionOfPersistenceObjects paymentTypeLookups = (CollectionOfPersistenceObjects)super.get("Lookups");
      // A blank first item lets the list start with no selection.
      SelectItem si = new SelectItem("", "");
      payForList.add(si);
      String navigatedObject = (String)AdfmfJavaUtilities.getELValue(NAVIGATED_OBJECT);
      
      if (paymentTypeLookups != null) 
      {
          for (int i = 0; i < paymentTypeLookups.size(); i++) 
          {
              String label = (String)((PersistenceObject)paymentTypeLookups.get(i)).get("Meaning");
              String value = (String)((PersistenceObject)paymentTypeLookups.get(i)).get("LookupCode");
              si = new SelectItem(value, label);
              // CREDITLINE is checked first and must match exactly. Any value containing INVOICE,
              // MULTI_INVOICE included, is limited to the invoice pay-for code. All other pages
              // get every lookup code.
              if(null != navigatedObject && navigatedObject.toUpperCase().equals("CREDITLINE"))
                {
                  // A lookup with a null code throws here and stops the list from being built.
                  if (value.equals("ORA_ACO_PAYMENT_LINE_FOR_CR"))
                  {
                  payForList.add(si);
                  }
                }
              else if(null != navigatedObject && navigatedObject.toUpperCase().contains("INVOICE"))
                {
                  if (value.equals("ORA_ACO_PAYMENT_LINE_FOR_INV"))
                  {
                    payForList.add(si);
                  }
                }
              else
                {
                  payForList.add(si);
                }
             
          }
      }
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.PayForList}",payForList);
  }
  
  /**
     * This method is to fetch Coupon LOV
     */
    public void fetchCoupon(){
        ArrayList<String> queryNames = new ArrayList<String>();
        if (!isDemoMode()) {
         queryNames.add(DEFAULT);
        } 
      fetchObjects("__ORACO__Coupon_cMaster", queryNames, 0, 499,DEFAULT, 
              TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      ArrayList<SelectItem> couponList = new ArrayList<SelectItem>();
      // A blank first item lets the coupon list start with no selection.
      SelectItem si = new SelectItem("", "");
      couponList.add(si);
      CollectionOfPersistenceObjects couponsColl = (CollectionOfPersistenceObjects)super.get("__ORACO__Coupon_cMaster");
      
      if (couponsColl != null) 
      {
        for (int i = 0; i < couponsColl.size(); i++) {
          String label = (String)((PersistenceObject)couponsColl.get(i)).get("RecordName");
          String couponValue = (String)((PersistenceObject)couponsColl.get(i)).get("__ORACO__CouponValue_c");
          String value = (String)((PersistenceObject)couponsColl.get(i)).get("Id");
          // The item value is the coupon Id and the label is its record name.
          si = new SelectItem(value, label);
          couponList.add(si);
          
        }
      }
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.CouponList}",couponList);
  }
}
