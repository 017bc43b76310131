package oracle.apps.crm.vertical.cg.datacontrol;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

public class CGBaseDataControl extends BaseMobileDataControl
{
  private final Class LOG_CLASS =
    this.getClass();

  /*************************************************
   * LOCAL INSTANCE variables
   **************************************************/
  private AppUtilBean appUtilBean = new AppUtilBean();

  /** 
   Method Name: commitDocuments()
   Purpose:This method will save/commit the bank deposit and its Document record.
      
   Called from: commits/save the new/edit Document records
   
   * Steps: 
   * 1. will round and save the bank deposit total
   * 2. will read document values from page flow scope
   * 3. create or update Document record depending upon mode create/edit 
   *
   * catch: Exception - Will catch any runtime exception
   *
   * @return No returns
   */
  public void commitDocuments()
  {
    // The logged method name differs from the method's own name, so log entries for this method
    // appear under this label.
    final String LOG_METHOD = "commitBankDepositDocument()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    StringBuilder scriptOutcomeMsgs = new StringBuilder();
    try
    {
      CollectionOfPersistenceObjects currentBankDepositDocument =
        (CollectionOfPersistenceObjects)super.get("__ORACO__BankDeposit_cDetail");
      if (null == currentBankDepositDocument ||
          currentBankDepositDocument.isEmpty())
      {
        return;
      }

      PersistenceObject bankDepositDocumentPO =
        (PersistenceObject)currentBankDepositDocument.get(0);

      // The total is read as a String; a null or non-numeric total throws here, is logged by the
      // catch below, and nothing is committed.
      BigDecimal mAmount =
        new BigDecimal((String)bankDepositDocumentPO.get("__ORACO__Total_c"));
      //Rounding
      mAmount = mAmount.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
      // The rounded total is written back before the save events so the scripts, the commit and
      // the Document amount copied below all see the same rounded value.
      bankDepositDocumentPO.putXXX("__ORACO__Total_c",
                                   mAmount.toPlainString());
      
      // A second buffer, separate from scriptOutcomeMsgs, so the bank deposit script messages are
      // shown on their own under the "Activity" title before the Document is handled.
      StringBuilder scriptOutcomeMsges = new StringBuilder();
      boolean scriptFail = false;
      // A true result from the before-save event means the script rejected the save; the bank
      // deposit is then neither committed nor given its after-save event.
      if(!raiseBeforeSaveEvent("__ORACO__BankDeposit_c","__ORACO__BankDeposit_cDetail", 0, scriptOutcomeMsges)){
        super.commitType("__ORACO__BankDeposit_cDetail", false);
        raiseAfterSaveEvent("__ORACO__BankDeposit_c","__ORACO__BankDeposit_cDetail", 0, scriptOutcomeMsges);
      }else{
        scriptFail = true;
      }
     if(scriptOutcomeMsges.length() > 0){
       String messages =  scriptOutcomeMsges.toString();
        ScriptingUtil.showAlert("Activity",messages);
        // Returns only when there were messages and the script failed; a failed script with no
        // messages falls through and the Document is still created or updated.
        if(scriptFail) return;
      }

      // Now set the new document
      if (null != bankDepositDocumentPO)
      {

        String mIsCreate =
          (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.IsCreate}");
        String mDocReason =
          (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.DocReasonValue}");
        String mDocAvailability =
          (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.DocAvailabilityValue}");
        // Any value other than "CREATE", including null, is handled as edit mode.
        if (null != mIsCreate && "CREATE".equals(mIsCreate))
        {
          // A new Document row is added first; the code takes element 0 of the collection as that
          // new row.
          super.addNewObject("__ORACO__Document_cDetail");
          CollectionOfPersistenceObjects currentDocumentColl =
            (CollectionOfPersistenceObjects)super.get("__ORACO__Document_cDetail");
          if (!CommonUtilBean.isEmpty(currentDocumentColl))
          {
            PersistenceObject currentDocumentPO =
              (PersistenceObject)currentDocumentColl.get(0);
            currentDocumentPO.putXXX("RecordName",
                                     appUtilBean.generateRecordName());
            // Links the Document to the route settlement of the bank deposit; the amount and
            // document number are copied from the deposit so both records hold the same values.
            currentDocumentPO.putXXX("__ORACO__PresettleRprtNum_Id_c",
                                     bankDepositDocumentPO.get("__ORACO__RouteSettlement_Id_c"));
            
            // Setting the currencyCode
            String currencyCode =
              (String)bankDepositDocumentPO.get("__ORACO__Currency_c");
            // CurrencyCode is set only when the deposit has a non-empty currency; otherwise the
            // new row keeps whatever the add step gave it.
            if (null != currencyCode && !currencyCode.isEmpty())
            {
              currentDocumentPO.putXXX("CurrencyCode", currencyCode);
            }
            currentDocumentPO.putXXX("__ORACO__DocumentType_c",
                                     "ORA_ACO_DOCTYPE_BANKDEPOSIT");
            currentDocumentPO.putXXX("__ORACO__Amount_c",
                                     bankDepositDocumentPO.get("__ORACO__Total_c"));
            currentDocumentPO.putXXX("__ORACO__DocumentNumber_c",
                                     bankDepositDocumentPO.get("__ORACO__ReferenceNumber_c"));
            currentDocumentPO.putXXX("__ORACO__Available_c",
                                     mDocAvailability);
            currentDocumentPO.putXXX("__ORACO__ReasonForNotAvailable_c",
                                     mDocReason);
            // The Document commit is skipped when its before-save script fails, even though the
            // bank deposit may already have been committed above; both records are not saved
            // together.
            if(!raiseBeforeSaveEvent("__ORACO__Document_c","__ORACO__Document_cDetail", 0, scriptOutcomeMsgs)){
              super.commitType("__ORACO__Document_cDetail", false);
              raiseAfterSaveEvent("__ORACO__Document_c","__ORACO__Document_cDetail", 0, scriptOutcomeMsgs);
            }
          }
        }
        else
        { // This was EDIT mode
          CollectionOfPersistenceObjects currentDocumentColl =
            (CollectionOfPersistenceObjects)super.get("__ORACO__Document_cDetail");
          if (!CommonUtilBean.isEmpty(currentDocumentColl))
          {
            PersistenceObject currentDocumentPO =
              (PersistenceObject)currentDocumentColl.get(0);
            // In edit mode put_internal is used in place of putXXX, and the record name, currency
            // and document type are left as they were.
            currentDocumentPO.put_internal("__ORACO__Amount_c",
                                     bankDepositDocumentPO.get("__ORACO__Total_c"));
            currentDocumentPO.put_internal("__ORACO__DocumentNumber_c",
                                     bankDepositDocumentPO.get("__ORACO__ReferenceNumber_c"));
            currentDocumentPO.put_internal("__ORACO__Available_c",
                                     mDocAvailability);
            currentDocumentPO.put_internal("__ORACO__ReasonForNotAvailable_c",
                                     mDocReason);
           if(!raiseBeforeSaveEvent("__ORACO__Document_c","__ORACO__Document_cDetail", 0, scriptOutcomeMsgs)){
              super.commitType("__ORACO__Document_cDetail", false);
              raiseAfterSaveEvent("__ORACO__Document_c","__ORACO__Document_cDetail", 0, scriptOutcomeMsgs);
            }
          }
        }
      }
      // Shows the Document script messages collected in either branch; an empty buffer is passed
      // as is.
      ScriptingUtil.showAlert(scriptOutcomeMsgs);
    }
    catch (Exception ex)
    {
      // Any exception, including a failed number parse or cast, is only logged; the caller gets no
      // sign of failure and part of the work may already be committed.
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /** 
   Method Name: deleteBankDepositDocument()
   Purpose:This method will delete a Document record and its bank deposit record.
   
   Parameters:
   String - pRowKey    - ID of Document row.
   String - pDocumentId  - ID of the Document.
   
   Called from: delete Document record of a bank deposit
   
   * Steps: 
   * 1. Will fetch the Document record and its bank deposit record
   * 2. deletes the bank deposit record and the Document record based on row key 
   *
   * catch: Exception - Will catch any runtime exception
   *
   * @return No returns
   */
  public void deleteBankDepositDocument(String pRowKey, String pDocumentId)
  {
    final String LOG_METHOD = "deleteBankDepositDocument()";
    try
    {
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      // The Document id is put in page flow scope before the fetch, so the "default" query can
      // read it from there.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.DocumentId}", 
                                    pDocumentId);
      
      // fetch Document
      ArrayList<String> mDocumentQueryName = new ArrayList<String>();
      mDocumentQueryName.add("default");
      // Fetches at most one Document, starting at index 0.
      fetchObjects("__ORACO__Document_cDetail", mDocumentQueryName, 
                   0, 1, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      
      CollectionOfPersistenceObjects currentDocumentColl =
        (CollectionOfPersistenceObjects)super.get("__ORACO__Document_cDetail");
      
      if (!CommonUtilBean.isEmpty(currentDocumentColl))
      {
        PersistenceObject DocumentPO =
          (PersistenceObject)currentDocumentColl.get(0);
        if (null != DocumentPO)
        {
          String mDocumentReferenceNumber =
            (String)DocumentPO.get("__ORACO__DocumentNumber_c");
          // The reference number is put in page flow scope so the bank deposit query that follows
          // can find the deposit tied to this Document.
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.DocumentReferenceNumber}", 
                                        mDocumentReferenceNumber);
          
            // fetch BankDeposit
            ArrayList<String> mBankDepositQueryName = new ArrayList<String>();
            mBankDepositQueryName.add("default");
            fetchObjects("__ORACO__BankDeposit_cDetail", mBankDepositQueryName, 
                         0, 1, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects currentBankDepositColl =
              (CollectionOfPersistenceObjects)super.get("__ORACO__BankDeposit_cDetail");
            // Nothing is deleted unless both the Document and its bank deposit are found.
            if (!CommonUtilBean.isEmpty(currentBankDepositColl))
            {
              // The bank deposit is deleted first, by its own key; the Document is then deleted
              // from the master collection by the row key passed in, not by the key of the fetched
              // row.
              super.deleteItem("__ORACO__BankDeposit_cDetail",((PersistenceObject)currentBankDepositColl.get(0))
                            .getKey());
              super.deleteItem("__ORACO__Document_cMaster", pRowKey);
            }
      
        }
      }
    }
    catch (Exception e)
    {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  
  
  /**
   Method Name: fetchDocumentEdit()
   *
   * Parameters: No parameters
   *
   * Purpose: This method is used to set the Document Available and Reason parameters
   *
   * Called from:When user edits an existing Document.
   *
   * Steps:
   * 1.Set the availability and reason 
   * 2.Set the document type text from the lookups
   * 3.Fetch the lookups for availability and missing reason
   */
  public void fetchDocumentEdit()
  {
    final String LOG_METHOD = "fetchDocumentEdit()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    ArrayList<String> queryNames1 = new ArrayList<String>();
    queryNames1.add("default");
    String shapeTypeName1 = "__ORACO__Document_cDetail";
    // Fetches up to 499 Documents, but only the first is used below.
    fetchObjects(shapeTypeName1, queryNames1, 0, 499,
                 "default",
                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    CollectionOfPersistenceObjects currentDocuments =
      (CollectionOfPersistenceObjects)super.get("__ORACO__Document_cDetail");
    PersistenceObject currentDocumentPO = null;

    if (CommonUtilBean.isEmpty(currentDocuments))
    {
      return;
    }
    currentDocumentPO = (PersistenceObject)currentDocuments.get(0);

    String mAvailableVal =
      (String)currentDocumentPO.get("__ORACO__Available_c");
    String mReasonVal =
      (String)currentDocumentPO.get("__ORACO__ReasonForNotAvailable_c");

    // Copies the stored availability and reason into page flow scope, where commitDocuments reads
    // them back when the edit is saved.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.DocAvailabilityValue}", 
                                  mAvailableVal);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.DocReasonValue}", 
                                  mReasonVal);

    // Throws if the document type is null; the exception is not caught in this method. A type that
    // matches none of the branches leaves documentType unset.
    if(currentDocumentPO.get("__ORACO__DocumentType_c").equals("ORA_ACO_DOCTYPE_INVOICE")){
      HashMap<String, String> mStatusLookupCode = 
          fetchLookupsInHashMap("ORA_ACO_DOCTYPE_INVOICE");
      String documentType = mStatusLookupCode.get("ORA_ACO_DOCTYPE_INVOICE");
      // documentType holds the display text looked up for the type code; it is null when the
      // lookup has no entry for that code.
      currentDocumentPO.putXXX("documentType",documentType);
     
    }
    else if(currentDocumentPO.get("__ORACO__DocumentType_c").equals("ORA_ACO_DOCTYPE_PAYMENT"))
    {
      HashMap<String, String> mStatusLookupCode = 
          fetchLookupsInHashMap("ORA_ACO_DOCTYPE_PAYMENT");
      String documentType = mStatusLookupCode.get("ORA_ACO_DOCTYPE_PAYMENT");
      currentDocumentPO.putXXX("documentType",documentType);
      
    }else if(currentDocumentPO.get("__ORACO__DocumentType_c").equals("ORA_ACO_DOCTYPE_BANKDEPOSIT")){
      HashMap<String, String> mStatusLookupCode = 
          fetchLookupsInHashMap("ORA_ACO_DOCTYPE_BANKDEPOSIT");
      String documentType = mStatusLookupCode.get("ORA_ACO_DOCTYPE_BANKDEPOSIT");
      currentDocumentPO.putXXX("documentType",documentType);
    }else if(currentDocumentPO.get("__ORACO__DocumentType_c").equals("ORA_ACO_DOCTYPE_CHECK")){
      HashMap<String, String> mStatusLookupCode = 
          fetchLookupsInHashMap("ORA_ACO_DOCTYPE_CHECK");
      String documentType = mStatusLookupCode.get("ORA_ACO_DOCTYPE_CHECK");
      currentDocumentPO.putXXX("documentType",documentType);
    }else if(currentDocumentPO.get("__ORACO__DocumentType_c").equals("ORA_ACO_DOCTYPE_POP")){
      HashMap<String, String> mStatusLookupCode = 
          fetchLookupsInHashMap("ORA_ACO_DOCTYPE_POP");
      String documentType = mStatusLookupCode.get("ORA_ACO_DOCTYPE_POP");
      currentDocumentPO.putXXX("documentType",documentType);
    }else if(currentDocumentPO.get("__ORACO__DocumentType_c").equals("ORA_ACO_DOCTYPE_ETRANSFER")){
      HashMap<String, String> mStatusLookupCode = 
          fetchLookupsInHashMap("ORA_ACO_DOCTYPE_ETRANSFER");
      String documentType = mStatusLookupCode.get("ORA_ACO_DOCTYPE_ETRANSFER");
      currentDocumentPO.putXXX("documentType",documentType);
    }else if(currentDocumentPO.get("__ORACO__DocumentType_c").equals("ORA_ACO_DOCTYPE_VOUCHER")){
      HashMap<String, String> mStatusLookupCode = 
          fetchLookupsInHashMap("ORA_ACO_DOCTYPE_VOUCHER");
      String documentType = mStatusLookupCode.get("ORA_ACO_DOCTYPE_VOUCHER");
      currentDocumentPO.putXXX("documentType",documentType);
    }

    // The availability and reason lookup lists are loaded even when no document type matched, but
    // not when no Document was found, because of the early return above.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.DocAvailableLookupCodes}", 
                                  fetchLookupDataFromLocalDB("ORA_ACO_DOCUMENT_AVAILABILTY"));
    
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.DocReasonLookupCodes}", 
                                  fetchLookupDataFromLocalDB("ORA_ACO_DOC_MISSING_REASON"));

  }
  
  /**
   * Method Name:fetchBankDepositCreateEdit 
   * Purpose: Fetches data required on create and edit of a Bank Deposit record
   * 
   Steps: 1. Fetches Document based on bank deposit
           2. Fetches look ups for documents availability and missing reason
   *
   * Parameters: No parameters
   * @return value
   */
  public String fetchBankDepositCreateEdit(){
    final String LOG_METHOD = "fetchBankDepositCreateEdit()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String value = "";
    
    // Sets the route settlement id in page flow scope first, so the "default" Document query below
    // is filtered by it.
    setLocalOrServerRouteSettlementIdForQuery();
    
    //fetch Document
    ArrayList<String> mDocumentQueryName = new ArrayList<String>();
    mDocumentQueryName.add("default");
    fetchObjects("__ORACO__Document_cDetail", mDocumentQueryName, 0, 1, 
                 "default", 
                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                   
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.DocAvailableLookupCodes}", 
                                  fetchLookupDataFromLocalDB("ORA_ACO_DOCUMENT_AVAILABILTY"));
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.DocReasonLookupCodes}", 
                                  fetchLookupDataFromLocalDB("ORA_ACO_DOC_MISSING_REASON"));
    
    // Always returns an empty string.
    return value;
  }
  
  /** 
   * Method Name: fetchExpenseMaster()
   * Purpose: This method will fetch Expense record/records.
   *   
   * Called from: fetch Expense records on expense summary page for a route
   *
   * Steps:
   * 1. reset route presettlement Id in pageFlowScope adf bindings on the basis of location
   * 2. Fetch Expense details for the route 
   * 3. put Expense records into collection
   * 
   * @return String - empty string
   *
   */
  public String fetchExpenseMaster(){
    final String LOG_METHOD = "fetchExpenseMaster()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String value = "";
    
    // The route settlement id must be set before the fetch so the expense query is limited to this
    // route.
    setLocalOrServerRouteSettlementIdForQuery(); 
    
    ArrayList<String> queryNames = new ArrayList<String>();
    queryNames.add("default");
    //fetch Expense List
    super.fetchObjects("__ORACO__Expense_cMaster", queryNames, 
                       0, 499, "default",
                       TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.ExpenseTypeLookupCodes}", 
                                  fetchLookupDataFromLocalDB("ORA_ACO_EXPENSE_TYPE"));
    
    
    CollectionOfPersistenceObjects mExpenseCollection =
      (CollectionOfPersistenceObjects)super.get("__ORACO__Expense_cMaster");
    // With no expenses the method returns without logging its exit.
    if (null != mExpenseCollection && !mExpenseCollection.isEmpty())
    {
      HashMap<String, String> mExpenseLookupCode =
        fetchLookupsInHashMap("ORA_ACO_EXPENSE_TYPE");

      for (PersistenceObject mCurrentExpense : mExpenseCollection)
      {
        String mExpenseType =
          (String)mCurrentExpense.get("__ORACO__Type_c");
        // Adds the display text for each expense type code; a code missing from the lookup gives
        // null.
        mCurrentExpense.putXXX("ExpenseTypeTxt",
                               mExpenseLookupCode.get(mExpenseType));
      }
      // Puts the collection back so the added ExpenseTypeTxt values are seen by the bindings.
      super.put("__ORACO__Expense_cMaster",
                mExpenseCollection);
      
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
      return value;
    }
    else
    {
      return value;
    }
    
  }
  
  /**
   * Method Name:fetchExpenseCreateEdit 
   * Purpose: Fetches data required on create and edit of a Expense record
   * 
   Steps: 1. Fetches Expense record and Expense look ups
   *
   * Parameters: No parameters
   * @return value
   */
  public String fetchExpenseCreateEdit(){
    final String LOG_METHOD = "fetchExpenseCreateEdit()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String value = "";
    
    setLocalOrServerRouteSettlementIdForQuery();
    
    ArrayList<String> queryNames = new ArrayList<String>();
    queryNames.add("default");
    //fetch Expense collection
    super.fetchObjects("__ORACO__Expense_cDetail", queryNames, 
                       0, 499, "default",
                       TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.ExpenseTypeLookupCodes}", 
                                  fetchLookupDataFromLocalDB("ORA_ACO_EXPENSE_TYPE"));
    
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return value;
  }
  
  /** 
   Method Name: populateExpenseVariablesForEdit()
   Purpose:This method will set the expense type field in page flow scope.
    
   Called from: to set expense type fields on load of page
   
   * Steps: 
   * 1. set expense type from collection to page flow scope. 
   *
   * catch: Exception - Will catch any runtime exception
   *
   * @return No returns
   */
  public void populateExpenseVariablesForEdit(){
    final String LOG_METHOD = "populateExpenseVariablesForEdit()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try{
      CollectionOfPersistenceObjects currentExpense =
        (CollectionOfPersistenceObjects)super.get("__ORACO__Expense_cDetail");
      // Leaves ExpenseTypeValue in page flow scope unchanged when there is no expense.
      if (null == currentExpense || currentExpense.isEmpty())
      {
        return;
      }
      PersistenceObject expensePO =
        (PersistenceObject)currentExpense.get(0);
      if(null != expensePO){
        String expenseTypeVal =
          (String)expensePO.get("__ORACO__Type_c");
        // commitExpense reads this value back and writes it to __ORACO__Type_c, so it must be set
        // before the save.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ExpenseTypeValue}", 
                                      expenseTypeVal);
      }
    }catch(Exception ex){
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    } 
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  
  /** 
   Method Name: commitExpense()
   Purpose:This method will save/commit the Expense record.
    
   Called from: commits/save the new / edit Expense record
   
   * Steps: 
   * 1. Fetch the expense from collection
   * 2. Create or update the expense record in collection 
   *
   * catch: Exception - Will catch any runtime exception
   *
   * @return String - "backSummary" to go back to the summary page, or empty when the before save script fails
   */
  public String commitExpense(){
    final String LOG_METHOD = "commitExpense()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    StringBuilder scriptOutcomeMsgs = new StringBuilder();
    boolean beforeSaveFailure = false;
    try{
      CollectionOfPersistenceObjects currentExpense =
        (CollectionOfPersistenceObjects)super.get("__ORACO__Expense_cDetail");
      if (null == currentExpense || currentExpense.isEmpty())
      {
        // An empty collection counts as success and leads back to the summary page.
        return "backSummary";
      }
      PersistenceObject expensePO =
        (PersistenceObject)currentExpense.get(0);
      String currencyCode = getPriceBookCurrencycode();
      if(null != expensePO){
        String mExpenseType = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.ExpenseTypeValue}");
        String mRoutePreSettlementId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.RoutePresettlementId}");
        
        expensePO.putXXX("__ORACO__Type_c", mExpenseType);
        // The type and route settlement id come from page flow scope, not from the row, so they
        // overwrite what the row held.
        expensePO.putXXX("__ORACO__PresettleRprtNum_Id_c", mRoutePreSettlementId);
        // Record Name
        expensePO.putXXX("RecordName", appUtilBean.generateRecordName());
        // Setting the currencyCode
        if (null != currencyCode && !currencyCode.isEmpty())
        {
          expensePO.putXXX("CurrencyCode", currencyCode);
        }
        // Same rounding as the bank deposit total; a null or non-numeric amount throws, is logged,
        // and "backSummary" is still returned.
        BigDecimal mAmount =
          new BigDecimal((String)expensePO.get("__ORACO__Amount_c"));
        // rounding
        mAmount =
            mAmount.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
        expensePO.putXXX("__ORACO__Amount_c",
                         mAmount.toPlainString());
        if(!raiseBeforeSaveEvent("__ORACO__Expense_c","__ORACO__Expense_cDetail", 0, scriptOutcomeMsgs)){
          // Unlike the Document commits, this uses the one-argument commitType.
          super.commitType("__ORACO__Expense_cDetail");
          raiseAfterSaveEvent("__ORACO__Expense_c","__ORACO__Expense_cDetail", 0, scriptOutcomeMsgs);
          // showBanner is "Y" only after a commit whose before-save script passed.
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "Y");
        } else{
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "N");
          beforeSaveFailure = true;
        }
        ScriptingUtil.showAlert(scriptOutcomeMsgs);
      }
    }
    catch(Exception ex){
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    }
    
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    // Only a before-save script failure keeps the user on the page; an exception caught above
    // still returns "backSummary".
    if(!beforeSaveFailure){
     return "backSummary"; 
    }else{
      return "";
    }
  }
  

}
