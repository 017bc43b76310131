package oracle.apps.crm.vertical.cg.datacontrol;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Data control for the document screens. It prepares display-only attributes on the fetched
 * documents and sets up the page flow scope for creating and editing documents. Every public
 * method logs entry, and any exception is logged rather than thrown.
 */
public class CGBaseDataControl extends BaseMobileDataControl {

   private final Class LOG_CLASS       = this.getClass() ;
   private AppUtilBean appUtilBean     = new AppUtilBean();
   
   
   /**
    * Loads the document master list for the selected filter. It then adds display text for
    * availability, missing reason and document type, and refreshes the UI. A null filter is
    * treated as All_Documents.
    */
   public void filterDocuments()
   {
       String LOG_METHOD = "filterDocuments()";
       CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
       
       String shapeTypeName = "__ORACO__Document_cMaster";
       ArrayList<String> queryNames1 = new ArrayList<String>();
       // In demo mode both query lists stay empty, so fetchObjects runs with no named query.
       if (!(isDemoMode()))
       {
       queryNames1.add("default");
       }
       
       ArrayList<String> queryNames2 = new ArrayList<String>();
         if (!(isDemoMode()))
         {
          queryNames2.add("filterbyDocType");
         }
       
       String currentDocumentFilter = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedDocType}");
       
       if ( null == currentDocumentFilter) 
       	currentDocumentFilter = "All_Documents";
       
       //Assign the correct LOV value to 'DocType' based on 'selectedDocType' 
       if(currentDocumentFilter.equals("Invoices"))
       {
    	   AdfmfJavaUtilities.setELValue("#{pageFlowScope.DocType}","ORA_ACO_DOCTYPE_INVOICE");
       }
       else if (currentDocumentFilter.equals("Payment_Receipts"))
       {
    	   AdfmfJavaUtilities.setELValue("#{pageFlowScope.DocType}","ORA_ACO_DOCTYPE_PAYMENT");
       }
       else if (currentDocumentFilter.equals("Bank_Deposit_Receipts"))
       {
    	   AdfmfJavaUtilities.setELValue("#{pageFlowScope.DocType}","ORA_ACO_DOCTYPE_BANKDEPOSIT");
       }
       else if (currentDocumentFilter.equals("Checks"))
       {
    	   AdfmfJavaUtilities.setELValue("#{pageFlowScope.DocType}","ORA_ACO_DOCTYPE_CHECK");
       }
       else if (currentDocumentFilter.equals("Proof_of_Purchase_Documents"))
       {
    	   AdfmfJavaUtilities.setELValue("#{pageFlowScope.DocType}","ORA_ACO_DOCTYPE_POP");
       }
       else if (currentDocumentFilter.equals("Electronic_Transfer_Receipts"))
       {
    	   AdfmfJavaUtilities.setELValue("#{pageFlowScope.DocType}","ORA_ACO_DOCTYPE_ETRANSFER");
       }
       else if (currentDocumentFilter.equals("Vouchers"))
       {
    	   AdfmfJavaUtilities.setELValue("#{pageFlowScope.DocType}","ORA_ACO_DOCTYPE_VOUCHER");
       }
       
       // Both branches set this to "true", so every fetched document gets ShowDoc "true".
       String showDoc = "false";
       
       if (currentDocumentFilter.equals("All_Documents"))
       {
    	   showDoc = "true";
           // Fetch range 0 to 499, the same as the filtered branch.
           fetchObjects(shapeTypeName,queryNames1,0, 499,null,TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
       }
       else
       {
    	   showDoc = "true";
    	   fetchObjects(shapeTypeName,queryNames2,0, 499,null,TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
       }
       
       CollectionOfPersistenceObjects mDocumentMasterCollection = (CollectionOfPersistenceObjects)super.get(shapeTypeName);
       // Lookup maps from code to display text. A code with no entry gives null as the display
       // text.
       HashMap<String, String> mDocAvailabilityLookupCode=fetchLookupsInHashMap("ORA_ACO_DOCUMENT_AVAILABILTY");
       HashMap<String, String> mDocMissingReasonLookupCode=fetchLookupsInHashMap("ORA_ACO_DOC_MISSING_REASON");
       
       if (!CommonUtilBean.isEmpty(mDocumentMasterCollection))
       {
       for (int i = 0; i < mDocumentMasterCollection.size(); i++)
       {
    	   ((PersistenceObject)mDocumentMasterCollection.get(i)).putXXX("ShowDoc", showDoc);
           String mAvailableCode = (String)((PersistenceObject)mDocumentMasterCollection.get(i)).get("__ORACO__Available_c");
           String mMissingReasonCode = (String)((PersistenceObject)mDocumentMasterCollection.get(i)).get("__ORACO__ReasonForNotAvailable_c");
           
           // A missing or empty availability code is shown as the YES text. That branch does not
           // set showReason, so any earlier value on the object stays.
           if (null != mAvailableCode && !mAvailableCode.isEmpty())
           {
               ((PersistenceObject)mDocumentMasterCollection.get(i)).putXXX("AvailableCodeTxt",mDocAvailabilityLookupCode.get(mAvailableCode));
               if ("ORA_ACO_AVAILABLE_NO".equals(mAvailableCode))
                   ((PersistenceObject)mDocumentMasterCollection.get(i)).putXXX("showReason","Yes");
               else
                   ((PersistenceObject)mDocumentMasterCollection.get(i)).putXXX("showReason","No");
           }
           else
           {
               ((PersistenceObject)mDocumentMasterCollection.get(i)).putXXX("AvailableCodeTxt",mDocAvailabilityLookupCode.get("ORA_ACO_AVAILABLE_YES"));
           }
           
           // The reason text is cleared to "" rather than left unset, so the text from an earlier
           // fetch of the same object does not carry over.
           if (null != mMissingReasonCode && !mMissingReasonCode.isEmpty())
               ((PersistenceObject)mDocumentMasterCollection.get(i)).putXXX("MissingReasonCodeTxt",mDocMissingReasonLookupCode.get(mMissingReasonCode));
           else
               ((PersistenceObject)mDocumentMasterCollection.get(i)).putXXX("MissingReasonCodeTxt","");
       }
       }
       
   // Must run after the loop above, since it reads the same cached collection and writes it back.
   // Refresh and flush come last so the UI sees every attribute set here.
   processDocType();       
   providerChangeSupport.fireProviderRefresh(shapeTypeName);
   AdfmfJavaUtilities.flushDataChangeEvent();
       
   }
   
   
   /**
    * Sets documentType display text and isBankDeposit on each cached document master row. Only
    * payment documents get the credit usage labels. Rows with a null or unknown type keep their
    * earlier documentType and isBankDeposit.
    */
   private void processDocType()
   {
       String LOG_METHOD = "processDocType()";
       CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
       CollectionOfPersistenceObjects currentDocuments = (CollectionOfPersistenceObjects)super.get("__ORACO__Document_cMaster");
       PersistenceObject currentDocumentPO = null;
       if (null == currentDocuments) {
    	   return;
       }
       
       if (!CommonUtilBean.isEmpty(currentDocuments))
       {
           try{
           for (int i = 0; i < currentDocuments.size(); i++)
           {
               currentDocumentPO = (PersistenceObject)currentDocuments.get(i);
               // Both labels are reset first, so a row that is no longer a payment does not keep
               // the payment labels.
               currentDocumentPO.putXXX("CreditAmountTxt",null);
               currentDocumentPO.putXXX("StoreCreditAmountTxt",null);
               if ( null != currentDocumentPO.get("__ORACO__DocumentType_c") 
                    && currentDocumentPO.get("__ORACO__DocumentType_c").equals("ORA_ACO_DOCTYPE_INVOICE"))
               {
                 // The lookup is fetched again for every matching row, once per row.
                 HashMap<String, String> mStatusLookupCode=fetchLookupsInHashMap("ORA_ACO_DOCTYPE_INVOICE");   
                 String documentType = mStatusLookupCode.get("ORA_ACO_DOCTYPE_INVOICE");
                 currentDocumentPO.putXXX("documentType",documentType);
                 currentDocumentPO.putXXX("isBankDeposit",Boolean.FALSE);
               }
               else if ( null != currentDocumentPO.get("__ORACO__DocumentType_c") 
                         && currentDocumentPO.get("__ORACO__DocumentType_c").equals("ORA_ACO_DOCTYPE_PAYMENT"))
               {
                 HashMap<String, String> mStatusLookupCode=fetchLookupsInHashMap("ORA_ACO_DOCTYPE_PAYMENT");   
                 String documentType = mStatusLookupCode.get("ORA_ACO_DOCTYPE_PAYMENT");
                 currentDocumentPO.putXXX("documentType",documentType);
                 currentDocumentPO.putXXX("isBankDeposit",Boolean.FALSE);
                 currentDocumentPO.putXXX("CreditAmountTxt","Credit Usage");
                 currentDocumentPO.putXXX("StoreCreditAmountTxt","Store Credit Usage");
               }
               else if ( null != currentDocumentPO.get("__ORACO__DocumentType_c") 
                         && currentDocumentPO.get("__ORACO__DocumentType_c").equals("ORA_ACO_DOCTYPE_BANKDEPOSIT"))
               {
                 HashMap<String, String> mStatusLookupCode=fetchLookupsInHashMap("ORA_ACO_DOCTYPE_BANKDEPOSIT");   
                 String documentType = mStatusLookupCode.get("ORA_ACO_DOCTYPE_BANKDEPOSIT"); 
                 currentDocumentPO.putXXX("documentType",documentType);
                 currentDocumentPO.putXXX("isBankDeposit",Boolean.TRUE);
               }
               else if ( null != currentDocumentPO.get("__ORACO__DocumentType_c") 
                         && currentDocumentPO.get("__ORACO__DocumentType_c").equals("ORA_ACO_DOCTYPE_CHECK"))
               {
                 HashMap<String, String> mStatusLookupCode=fetchLookupsInHashMap("ORA_ACO_DOCTYPE_CHECK");   
                 String documentType = mStatusLookupCode.get("ORA_ACO_DOCTYPE_CHECK");
                 currentDocumentPO.putXXX("documentType",documentType);
                 currentDocumentPO.putXXX("isBankDeposit",Boolean.FALSE);
               }
               else if ( null != currentDocumentPO.get("__ORACO__DocumentType_c") 
                         && currentDocumentPO.get("__ORACO__DocumentType_c").equals("ORA_ACO_DOCTYPE_POP"))
               {
                 HashMap<String, String> mStatusLookupCode=fetchLookupsInHashMap("ORA_ACO_DOCTYPE_POP");   
                 String documentType = mStatusLookupCode.get("ORA_ACO_DOCTYPE_POP");
                 currentDocumentPO.putXXX("documentType",documentType);
                 currentDocumentPO.putXXX("isBankDeposit",Boolean.FALSE);
               }
               else if ( null != currentDocumentPO.get("__ORACO__DocumentType_c") 
                         && currentDocumentPO.get("__ORACO__DocumentType_c").equals("ORA_ACO_DOCTYPE_ETRANSFER"))
               {
                 HashMap<String, String> mStatusLookupCode=fetchLookupsInHashMap("ORA_ACO_DOCTYPE_ETRANSFER");   
                 String documentType = mStatusLookupCode.get("ORA_ACO_DOCTYPE_ETRANSFER");
                 currentDocumentPO.putXXX("documentType",documentType);
                 currentDocumentPO.putXXX("isBankDeposit",Boolean.FALSE);
               }
               else if ( null != currentDocumentPO.get("__ORACO__DocumentType_c") 
                         && currentDocumentPO.get("__ORACO__DocumentType_c").equals("ORA_ACO_DOCTYPE_VOUCHER"))
               {
                 HashMap<String, String> mStatusLookupCode=fetchLookupsInHashMap("ORA_ACO_DOCTYPE_VOUCHER");   
                 String documentType = mStatusLookupCode.get("ORA_ACO_DOCTYPE_VOUCHER");
                 currentDocumentPO.putXXX("documentType",documentType);
                 currentDocumentPO.putXXX("isBankDeposit",Boolean.FALSE);
               }
           }
           // The write-back only happens if every row succeeds. If an exception occurs, rows
           // already processed keep their changes and the put is skipped.
           super.put("__ORACO__Document_cMaster",currentDocuments);
           }
           catch(Exception  e)
           {
               CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
           }
       }
       
   }
   
   
   
   /**
    * Builds a new bank deposit object and puts it at the front of the cached bank deposit detail
    * collection. It defaults availability to YES, fills source system fields, today's date and the
    * route's bank details, then runs the onCreate script.
    */
   public void populateDocumentVariablesForCreate() 
   {
       String LOG_METHOD = "populateDocumentVariablesForCreate()";
       CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      
        try{
                ArrayList<String> queryNamesMaster = new ArrayList<String>();
                if (!(isDemoMode()))
                queryNamesMaster.add("default");
             
                // In demo mode the query list is empty, as in filterDocuments.
                fetchObjects("__ORACO__BankDeposit_cDetail",queryNamesMaster, 0, 499,"default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects currentBankDepositDocument = (CollectionOfPersistenceObjects)super.get("__ORACO__BankDeposit_cDetail");   
                JSONObject empty = Utility.readJsonFromString("{}");
                TypeLibrary tlib = TypeLibrary.getInstance();
                // Starts from an empty JSON object, so every attribute must be set through putXXX
                // below.
                PersistenceObject bankDepositDocumentPO = new PersistenceObject(tlib.getTypeDefinition("__ORACO__BankDeposit_cDetail"), 
                                                                                empty, Boolean.valueOf(true));
                bankDepositDocumentPO.setNewObject(true);
                String currencyCode=(String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.RouteSettlementCurrencyCode}"); 
                if (null != bankDepositDocumentPO)
                {
                   AdfmfJavaUtilities.setELValue("#{pageFlowScope.DocAvailabilityValue}","ORA_ACO_AVAILABLE_YES");
                   bankDepositDocumentPO.putXXX("__ORACO__RouteSettlement_Id_c",AdfmfJavaUtilities.getELValue("#{pageFlowScope.RoutePresettlementId}"));
                   bankDepositDocumentPO.putXXX("RecordName",appUtilBean.generateRecordName());
                   // A null or empty currency code from scope leaves __ORACO__Currency_c unset.
                   if ( null != currencyCode && !currencyCode.isEmpty())
                   {
                       bankDepositDocumentPO.putXXX("__ORACO__Currency_c",currencyCode); 
                   }
                   bankDepositDocumentPO.putXXX("__ORACO__DepositSS_c",AppUtilBean.getSourceSystem());
                   bankDepositDocumentPO.putXXX("__ORACO__DepositSSN_c",appUtilBean.generateSourceSystemNumber());
                   // The time part is set to its minimum, so the deposit date carries only today's
                   // date. If formatting throws ParseException, the date attribute is stored as
                   // null.
                   Date todayDate = DateTimeUtil.setMinTime(new Date());
                   String todayDateString = null;
                   try {
                       todayDateString = DateTimeUtil.datetimeToString(todayDate);
                   } catch (ParseException e) {
                       e.printStackTrace();
                   }
                   bankDepositDocumentPO.putXXX("__ORACO__DepositDate_c",todayDateString);
                   OfflineCache offCache=new OfflineCache();
                   String routeId = offCache.getPreference("__ORACO__Route_Id_c");
                   // RouteId is put in scope before the route fetch below.
                   AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",routeId);
                   ArrayList<String> routeQueryName = new ArrayList<String>();
                   routeQueryName.add("default");
                   // Range 0 to 1; only the first route row is read. With no route row, the bank
                   // fields stay unset.
                   fetchObjects("__ORACO__Route_cDetail", routeQueryName, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));            
                   CollectionOfPersistenceObjects mRouteColl = (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cDetail");
                   if (!CommonUtilBean.isEmpty(mRouteColl))
                   {
                       PersistenceObject mRoutePO = (PersistenceObject)mRouteColl.get(0);
                       bankDepositDocumentPO.putXXX("__ORACO__BankName_c",mRoutePO.get("__ORACO__BankName_c"));
                       bankDepositDocumentPO.putXXX("__ORACO__AccountNumber_c",mRoutePO.get("__ORACO__AccountNumber_c"));
                       bankDepositDocumentPO.putXXX("__ORACO__RoutingNumber_c",mRoutePO.get("__ORACO__RoutingNumber_c"));   
                   }
                   // Inserted at index 0, so it is the row that raiseOnCreateEvent refers to with
                   // index 0.
                   currentBankDepositDocument.add(0,bankDepositDocumentPO);
                   super.put("__ORACO__BankDeposit_cDetail",currentBankDepositDocument);
                   StringBuilder scriptOutcomeMsges = new StringBuilder();
                   // An empty script result shows no alert.
                   scriptOutcomeMsges.append(raiseOnCreateEvent("__ORACO__BankDeposit_c",0));
                   //Display 'onCreate' messages
                   if(scriptOutcomeMsges.length()>0)
                   {
                       String messages = scriptOutcomeMsges.toString();
                       ScriptingUtil.showAlert("Activity", messages);
                   }
                }
        }
        catch (Exception ex)
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
       CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
   
   /**
    * Copies availability, reason and document number of the first document detail row into page
    * flow scope. It then fetches the matching bank deposit detail. If no row is found, scope is
    * left unchanged.
    */
   public void populateDocumentVariablesForEdit()
   {
       String LOG_METHOD = "populateDocumentVariablesForEdit()";
       CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
       try {
           String mDocumentId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.DocumentId}");  
           // DocumentId is written back to the same scope key before the document fetch.
           AdfmfJavaUtilities.setELValue("#{pageFlowScope.DocumentId}",mDocumentId);
           ArrayList<String> mDocumentQueryName = new ArrayList<String>();
           mDocumentQueryName.add("default");
           fetchObjects("__ORACO__Document_cDetail", mDocumentQueryName, 0, 1,"default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
           CollectionOfPersistenceObjects currentDocumentColl = (CollectionOfPersistenceObjects)super.get("__ORACO__Document_cDetail");    
           if (!CommonUtilBean.isEmpty(currentDocumentColl)){
               PersistenceObject DocumentPO = (PersistenceObject)currentDocumentColl.get(0);
               if(null != DocumentPO)
               {
                   String mAvailableVal = (String)DocumentPO.get("__ORACO__Available_c");
                   String mReasonVal = (String)DocumentPO.get("__ORACO__ReasonForNotAvailable_c");
                   AdfmfJavaUtilities.setELValue("#{pageFlowScope.DocAvailabilityValue}",mAvailableVal);
                   AdfmfJavaUtilities.setELValue("#{pageFlowScope.DocReasonValue}",mReasonVal);
                   String mDocumentNumber=(String) DocumentPO.get("__ORACO__DocumentNumber_c");
                   AdfmfJavaUtilities.setELValue("#{pageFlowScope.DocumentReferenceNumber}",mDocumentNumber);
                   ArrayList<String> mBankDepositQueryName = new ArrayList<String>();
                   mBankDepositQueryName.add("QueryBySettlementReference");
                   // This runs after DocumentReferenceNumber is set in scope, and fetches only the
                   // first row.
                   fetchObjects("__ORACO__BankDeposit_cDetail", mBankDepositQueryName, 0, 1,"default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
               }
           }
       }
       catch (Exception ex)
       {
           CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
       }
       CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
   }
   

   /**
    * Returns the navigation outcome "editBankDeposit" for bank deposit documents and
    * "editDocument" for any other type. It returns null when no document is found or an exception
    * occurs.
    */
   public String navigateToDocumentEdit()
   {
       String LOG_METHOD = "navigateToDocumentEdit()";
       CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
       try {
           ArrayList<String> queryNames1 = new ArrayList<String>();
           queryNames1.add("navigate");
           String shapeTypeName1 = "__ORACO__Document_cDetail";
           fetchObjects(shapeTypeName1,queryNames1,0, 499,"default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
           CollectionOfPersistenceObjects currentDocument = (CollectionOfPersistenceObjects)super.get("__ORACO__Document_cDetail");
           if(null == currentDocument || currentDocument.isEmpty())
           {
               // This early return skips the method exit log.
               return null;
           }
           PersistenceObject documentPO = (PersistenceObject)currentDocument.get(0);
           if(null != documentPO)
           {
               String mDocType = (String) documentPO.get("__ORACO__DocumentType_c");
               // A null document type throws here. The catch below logs it and the method returns
               // null.
               if(!mDocType.equals("ORA_ACO_DOCTYPE_BANKDEPOSIT"))
               {
                   return "editDocument";
               }
               else
                   return "editBankDeposit";
           }
       }
       catch (Exception ex)
       {
           CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
       }
       CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
       return null;
   }
}
