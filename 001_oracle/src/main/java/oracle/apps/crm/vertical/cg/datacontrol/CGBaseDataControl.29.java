package oracle.apps.crm.vertical.cg.datacontrol;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Constants;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Base data control that turns captured signatures into attachment rows and records store credit
 * for return orders. The signature state is read from and cleared in applicationScope.
 */
public class CGBaseDataControl extends BaseMobileDataControl {

    private final Class LOG_CLASS=this.getClass();

    private AppUtilBean appUtilBean = new AppUtilBean();
    public static final String ATTACHMENT_DIRECTORY = Constants.ATTACHMENT_DIRECTORY;

    /**
     * Wraps the order line source in a one-key JSON text, e.g. "X" gives
     * {"ORDER_LINE_SOURCE":"X"}. Any throwable is passed to rethrow$ and rethrown.
     */
    protected String JSONOfOrderLineSourceTransient(String pOrderLineSourceValue) {
        try {
            final String LOG_METHOD = "JSONOfOrderLineSourceTransient()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
            String mOrderStatusTransientValue = null;

            JSONObject mOrderStatusJSONObj = new JSONObject();
            mOrderStatusJSONObj.put("ORDER_LINE_SOURCE",pOrderLineSourceValue);
            mOrderStatusTransientValue = mOrderStatusJSONObj.toString();
            
            CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
            return mOrderStatusTransientValue;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Saves the pending signature as a file and adds an attachment row to every route whose Id
     * equals the cached route id, then commits the route type. The order object only gates the
     * work and supplies RecordName.
     */
    protected void copySignatureToAttachment(PersistenceObject pOrderPO,String objectName,Boolean pSetSignatureNull){
        final String LOG_METHOD = "saveSignatureAttachment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);      

        String storeManager = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.storeManager}");
        String signature = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.Signature}");
        String signedDate = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.signedDate}");
        String mOriginalSignatureCanvas = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.OriginalSignatureCanvas}");

        // A null order object skips the whole save, but the scope values may still be cleared
        // below.
        if(null!=pOrderPO)
        { 
            // No new or changed signature: leave everything as it is
            if (null == signature || signature.isEmpty() || signature.equals(mOriginalSignatureCanvas)){
                return;
            }
            if (signature != null && !signature.equalsIgnoreCase("")){
                // Drops everything up to the first comma, such as a data-URL header. With no
                // comma, indexOf gives -1, so the whole string is kept.
                signature = signature.substring(signature.indexOf(",") + 1);
            }
            
            if (storeManager != null){
               // All whitespace is removed, e.g. "Store A" becomes "StoreA". This value only goes
               // into the description text.
               storeManager = storeManager.replaceAll("\\s+", "");
            } else {
                storeManager = "";
            }

            if (signedDate != null){
                // Keeps the first ten characters. A value shorter than ten characters throws here.
                signedDate = signedDate.substring(0, 10);
            } else {
                signedDate = "";
            }
            
            final String recordName=(String) pOrderPO.get("RecordName");
            // For example, objectName "O", RecordName "R" and date "D" give "O_R_ORA_D.png". The
            // same string is used as the title and the file name.
            final String title=objectName+"_"+recordName+"_ORA_"+signedDate+".png";
            final String fileName = title;
            String filePath = ATTACHMENT_DIRECTORY + fileName;

            AdfmfJavaUtilities.setELValue("#{applicationScope.attachmentTitle}", title);

            saveSignatureAttachment(filePath, signature);

            // The attachment stores only the file name inside $$ markers, e.g.
            // "$$O_R_ORA_D.png$$", not the full directory path.
            filePath = filePath.substring(ATTACHMENT_DIRECTORY.length());
            filePath = "$$" + filePath + "$$";

            try{      
                OfflineCache offCache = new OfflineCache();
                String routeId= offCache.getPreference("__ORACO__Route_Id_c");
			
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",routeId);				
                ArrayList<String> queryNames = new ArrayList<String>();
                // In demo mode the query list stays empty.
                if (!isDemoMode())
                    queryNames.add("default");
                // Fetches rows 0 to 499 of the route master.
                fetchObjects("__ORACO__Route_cMaster", queryNames, 0,
                             499, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects curRouteInventory = (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cMaster");						
			
                if (null != curRouteInventory)
                {					
                    for (int i = 0; i < curRouteInventory.size(); i++)
                    {					
                        PersistenceObject routePO = (PersistenceObject)curRouteInventory.get(i);					
                        String currentRouteId = (String)routePO.get("Id");						
                        if (currentRouteId.equals(routeId))
                        {
                            // The new child row is expected at index 0 of the Attachment list,
                            // since the next lines fill element 0.
                            routePO.addNewChildRow("Attachment");
                            ArrayList<PersistenceObject> routeAttachment = (ArrayList)routePO.get("Attachment");
                            PersistenceObject routeAttachmentPo = (PersistenceObject)routeAttachment.get(0);
                            routeAttachmentPo.put("FileName", fileName);
                            routeAttachmentPo.put("Title", title);
                            routeAttachmentPo.put("FileContents", filePath);
                            routeAttachmentPo.put("Description", "Signed By " + storeManager);
                        }						
                    }
                }
                super.commitType("__ORACO__Route_cMaster");
             }
            catch (Exception e){
                // A failure here is only printed. The file written above stays on disk.
                e.printStackTrace();
            }
        }

        if (pSetSignatureNull){    
            AdfmfJavaUtilities.setELValue("#{applicationScope.storeManager}", null);
            AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}", null);
            AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}", null);
            AdfmfJavaUtilities.setELValue("#{applicationScope.OriginalSignatureCanvas}", null);
         }
                 
        // Logs entry again, not exit.
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD); 
    }

    
   /**
    * Same flow as copySignatureToAttachment, but the attachment goes on the first contract detail
    * row. contractId is used only in the title.
    */
   public void copyContractSignatureToAttachment(String contractId,Boolean pSetSignatureNull){
                
        ArrayList<String> contractDtlQueryNames =new ArrayList<String>();
        contractDtlQueryNames .add("default");
        fetchObjects("__ORACO__CGContract_cDetail", contractDtlQueryNames, 0, 499,
                     "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects mcontractDetailCollection =
            (CollectionOfPersistenceObjects)super.get("__ORACO__CGContract_cDetail");
        // With no contract detail, the method returns before the signature scope values are read
        // or cleared.
        if (CommonUtilBean.isEmpty(mcontractDetailCollection))
            return;
            
        // Only the first fetched detail row is used.
        PersistenceObject mContractDetailPO = (PersistenceObject)mcontractDetailCollection.get(0);
        String mStatusCode = (String)mContractDetailPO.get("__ORACO__Status_c");
        final String LOG_METHOD = "saveSignatureAttachment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);      

        String storeManager = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.storeManager}");
        String signature = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.Signature}");
        String signedDate = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.signedDate}");
        String mOriginalSignatureCanvas = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.OriginalSignatureCanvas}");

        if(null!=mContractDetailPO)
        { 
            // No new or changed signature: leave everything as it is
            if (null == signature || signature.isEmpty() || signature.equals(mOriginalSignatureCanvas)){
                return;
            }
            if (signature != null && !signature.equalsIgnoreCase("")){
                signature = signature.substring(signature.indexOf(",") + 1);
            }
            
            if (storeManager != null){
               storeManager = storeManager.replaceAll("\\s+", "");
            } else {
                storeManager = "";
            }

            if (signedDate != null){
                signedDate = signedDate.substring(0, 10);
            } else {
                signedDate = "";
            }
            
            final String recordName=(String) mContractDetailPO.get("RecordName");
            final String title=contractId+"_"+recordName+"_ORA_"+signedDate+".png";
            final String fileName = title;
            String filePath = ATTACHMENT_DIRECTORY + fileName;

            AdfmfJavaUtilities.setELValue("#{applicationScope.attachmentTitle}", title);

            saveSignatureAttachment(filePath, signature);

            filePath = filePath.substring(ATTACHMENT_DIRECTORY.length());
            filePath = "$$" + filePath + "$$";

            try{      
                // This cache instance is not read afterwards.
                OfflineCache offCache = new OfflineCache();
			  				    
                // As with routes, the new attachment is taken as element 0 of the list.
                mContractDetailPO.addNewChildRow("Attachment");
                ArrayList<PersistenceObject> routeAttachment = (ArrayList)mContractDetailPO.get("Attachment");
                PersistenceObject routeAttachmentPo = (PersistenceObject)routeAttachment.get(0);
                routeAttachmentPo.put("FileName", fileName);
                routeAttachmentPo.put("Title", title);
                routeAttachmentPo.put("FileContents", filePath);
                routeAttachmentPo.put("Description", "Signed By " + storeManager);
                super.commitType("__ORACO__CGContract_cDetail");
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        if (pSetSignatureNull){    
            AdfmfJavaUtilities.setELValue("#{applicationScope.storeManager}", null);
            AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}", null);
            AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}", null);
            AdfmfJavaUtilities.setELValue("#{applicationScope.OriginalSignatureCanvas}", null);
         }
                 
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD); 
    } 
        


    /**
     * Adds an attachment for a new or changed signature to the given order without committing. The
     * scope values are cleared only in that case.
     */
    protected void copySignatureToOrderAttachment(PersistenceObject pOrderPO){
        final String LOG_METHOD = "saveSignatureAttachment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);      

        String storeManager = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.storeManager}");
        String signature = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.Signature}");
        String signedDate = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.signedDate}");
        String mOriginalSignatureCanvas = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.OriginalSignatureCanvas}");

        if (null != signature && !signature.isEmpty() && !signature.equals(mOriginalSignatureCanvas)){
                        
            signature = signature.substring(signature.indexOf(",") + 1);
            
            if (storeManager != null){
               storeManager = storeManager.replaceAll("\\s+", "");
            } else {
                storeManager = "";
            }

            if (signedDate != null){
                signedDate = signedDate.substring(0, 10);
            } else {
                 signedDate = "";
            }
                
            // The title carries the store manager name with whitespace removed, and the file name
            // adds the date, e.g. "Signature_StoreA_D.png".
            final String title="Signature_"+storeManager;
            final String fileName = title+"_"+signedDate+".png";
            String filePath = ATTACHMENT_DIRECTORY + fileName;
          
            saveSignatureAttachment(filePath, signature);

            filePath = filePath.substring(ATTACHMENT_DIRECTORY.length());
            filePath = "$$" + filePath + "$$";

            try{      
                pOrderPO.addNewChildRow("Attachment");
                ArrayList<PersistenceObject> orderAttachment = (ArrayList)pOrderPO.get("Attachment");
                PersistenceObject orderAttachmentPo = (PersistenceObject)orderAttachment.get(0);
                orderAttachmentPo.put("FileName", fileName);
                orderAttachmentPo.put("Title", title);
                orderAttachmentPo.put("FileContents", filePath);
                orderAttachmentPo.put("Description", "Signed By " + storeManager);
            }
            catch (Exception e){
                    e.printStackTrace();
            }
                        
            AdfmfJavaUtilities.setELValue("#{applicationScope.storeManager}", null);
            AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}", null);
            AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}", null);
            AdfmfJavaUtilities.setELValue("#{applicationScope.OriginalSignatureCanvas}", null);
                
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD); 
            
        }
                
    }

    /**
     * Writes the signature string as UTF-8 text, without decoding it to image bytes. An existing
     * file is overwritten. Errors are only logged, so callers go on to build the attachment row
     * anyway.
     */
    protected void saveSignatureAttachment(String filePath, String base64ImageString) {
        final String LOG_METHOD = "saveSignatureAttachment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD); 
        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "File Path Location :: " + filePath);
    
        try {
            File file = new File(filePath);
            if (file.exists()) {
                file = new File(filePath);
            }
          
            // Parent directories are created only when the attachment directory itself is missing.
            if (!new File(ATTACHMENT_DIRECTORY).exists()) {
                file.getParentFile().mkdirs();
            }

            try {
                file.createNewFile();
            } catch (IOException e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            }
          
            Writer out = new BufferedWriter( new OutputStreamWriter(new FileOutputStream(filePath), "UTF8"));
            
            out.append(base64ImageString);          
            out.flush();
            out.close();
        } 
        catch (Exception e){
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }   

    /**
     * Adds the order total to the store credit row that matches the account and legal entity, or
     * creates that row. It then records a transaction and commits.
     */
    protected void createStoreCreditForReturnOrder(int orderRevisionNumber, String orderSourceSystem, int orderSourceSystemNumber,
                                                   PersistenceObject orderPO, String accountId){
                
        boolean matched = false;
        ArrayList<String> queryNames1 = new ArrayList<String>();
        queryNames1.add("default");
        super.fetchObjects("__ORACO__StoreCredit_cMaster", queryNames1, 0, 499,
                           "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects mStoreCreditCollection =
            (CollectionOfPersistenceObjects)super.get("__ORACO__StoreCredit_cMaster");
        if (mStoreCreditCollection.size() > 0){            
            for (int index = 0; index < mStoreCreditCollection.size(); index++) {
                String scaccountId = (String)
                        ((PersistenceObject)mStoreCreditCollection.get(index)).get("__ORACO__Account_Id_c");
                String scLegalEntityId =
                    (String)((PersistenceObject)mStoreCreditCollection.get(index)).get("__ORACO__LegalEntity_Id_c");
                String legalEntityId = (String)
                        orderPO.get("__ORACO__LegalEntity_Id_c");
                // Legal entities match when they are equal, or when both are empty. The account
                // must always be equal, and accountId must be non-null.
                if ((accountId.equals(scaccountId)) && ((((null != legalEntityId) && legalEntityId.equals(scLegalEntityId)) ||
                                           (StringUtils.isEmpty(legalEntityId) &&
                                            StringUtils.isEmpty(scLegalEntityId))))) {
                    // Both amounts are parsed as decimal strings. For example, a balance of
                    // "10.50" plus a total of "4.25" gives 14.75, which is stored as a BigDecimal,
                    // while new rows below store the String total.
                    BigDecimal oldStoreCreditBalance = new BigDecimal((String)((PersistenceObject)mStoreCreditCollection.get(index)).get("__ORACO__Amount_c"));
                    BigDecimal paymentAmount = new BigDecimal((String)orderPO.get("__ORACO__TotalPrice_c"));
                    BigDecimal newStoreCreditBalance = oldStoreCreditBalance.add(paymentAmount);
                    ((PersistenceObject)mStoreCreditCollection.get(index)).put("__ORACO__Amount_c", newStoreCreditBalance);
                    matched = true;
                    // Only the first matching row is credited.
                    break;
                }
                
            }
            if (!matched){
                JSONObject empty = Utility.readJsonFromString("{}");
                TypeLibrary tlib = TypeLibrary.getInstance();
                PersistenceObject storeCreditPO =
                    new PersistenceObject(tlib.getTypeDefinition("__ORACO__StoreCredit_cMaster"), empty,
                                          Boolean.valueOf(true));
                storeCreditPO.setNewObject(true);
                storeCreditPO.put("RecordName", appUtilBean.generateRecordName());
                storeCreditPO.put("__ORACO__Account_Id_c", accountId);
                String legalEntityId = (String)orderPO.get("__ORACO__LegalEntity_Id_c");
                storeCreditPO.put("__ORACO__LegalEntity_Id_c", legalEntityId);
                String amount = (String)orderPO.get("__ORACO__TotalPrice_c");
                storeCreditPO.put("__ORACO__Amount_c", amount);
                // When there is no match, the new row is appended at the end of the collection.
                mStoreCreditCollection.add(mStoreCreditCollection.size(), storeCreditPO);
            }
                
        }
        else if (mStoreCreditCollection.size() == 0) {
            JSONObject empty = Utility.readJsonFromString("{}");
            TypeLibrary tlib = TypeLibrary.getInstance();
            PersistenceObject storeCreditPO =
                new PersistenceObject(tlib.getTypeDefinition("__ORACO__StoreCredit_cMaster"), empty,
                                      Boolean.valueOf(true));
            storeCreditPO.setNewObject(true);
            storeCreditPO.put("RecordName", appUtilBean.generateRecordName());
            storeCreditPO.put("__ORACO__Account_Id_c", accountId);
            String legalEntityId = (String)orderPO.get("__ORACO__LegalEntity_Id_c");
            storeCreditPO.put("__ORACO__LegalEntity_Id_c", legalEntityId);
            String amount = (String)orderPO.get("__ORACO__TotalPrice_c");
            storeCreditPO.put("__ORACO__Amount_c", amount);
            mStoreCreditCollection.add(0, storeCreditPO);
        }
        // A transaction row is written whether an existing balance was updated or a new row was
        // created. It is committed before the store credit type is committed.
        createStoreCreditTransactionForReturnOrder(orderRevisionNumber, orderSourceSystem, orderSourceSystemNumber, orderPO);
        super.put("__ORACO__StoreCredit_cMaster", mStoreCreditCollection);
        try {
            super.commitType("__ORACO__StoreCredit_cMaster");
        } catch (Exception e) {
            // A commit failure is discarded without being logged.
            e.getMessage();
        }
    }
    
    
    /**
     * Prepends a new store credit transaction for the order and commits it. Failures are printed
     * and not rethrown.
     */
    protected void createStoreCreditTransactionForReturnOrder(int orderRevisionNumber, String orderSourceSystem, int orderSourceSystemNumber, PersistenceObject orderPO){
        final String LOG_METHOD = "createStoreCreditTransactionForReturnOrder()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);      
        try { 
            // An already loaded collection is reused. The fetch runs only when none is loaded.
            CollectionOfPersistenceObjects storeCreditTransPOS=(CollectionOfPersistenceObjects)super.get("__ORACO__StoreCreditTrans_cMaster");      
            if(null==storeCreditTransPOS){
                ArrayList<String> queryNames = new ArrayList<String>();
                if (!isDemoMode())
                    queryNames.add("default");
                fetchObjects("__ORACO__StoreCreditTrans_cMaster", queryNames, 0,
                             499, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                storeCreditTransPOS =
                        (CollectionOfPersistenceObjects)super.get("__ORACO__StoreCreditTrans_cMaster");
            }
                        
            if(null!=storeCreditTransPOS){
    
                JSONObject empty = Utility.readJsonFromString("{}");
                TypeLibrary tlib = TypeLibrary.getInstance();
                PersistenceObject storeCreditTransPO =
                    new PersistenceObject(tlib.getTypeDefinition("__ORACO__StoreCreditTrans_cMaster"), empty,
                                          Boolean.valueOf(true));            
                storeCreditTransPO.setNewObject(true);
                          
                // The type is set to the code "ORA_ACO_CREDIT_TXN_TYPE_DBT" as shown.
                storeCreditTransPO.put("__ORACO__TransactionType_c", "ORA_ACO_CREDIT_TXN_TYPE_DBT");
                
                int mSourceSystemNumber=AppUtilBean.generateSourceSystemNumber();
                String mSourceSystem=appUtilBean.getSourceSystem();
                // The order's revision number, source system and source number tie this
                // transaction back to the order.
                storeCreditTransPO.putXXX("__ORACO__OrderRN_c",orderRevisionNumber);
                storeCreditTransPO.putXXX("__ORACO__OrderSS_c",orderSourceSystem);
                storeCreditTransPO.putXXX("__ORACO__OrderSSN_c",orderSourceSystemNumber);
                storeCreditTransPO.putXXX("__ORACO__StoreCreditTransSS_c",mSourceSystem);
                storeCreditTransPO.putXXX("__ORACO__StoreCreditTransSSN_c",mSourceSystemNumber);
                
                final String mRecordName=AppUtilBean.generateRecordName();
                storeCreditTransPO.put("RecordName",mRecordName);
                String amount = (String)orderPO.get("__ORACO__TotalPrice_c");
                storeCreditTransPO.put("__ORACO__TransactionAmount_c", amount);
                // The account comes from applicationScope, not from the caller's account id.
                String accountId=(String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
                storeCreditTransPO.put("__ORACO__Account_Id_c",accountId);
                String legalEntityId=(String)orderPO.get("__ORACO__LegalEntity_Id_c");
                storeCreditTransPO.put("__ORACO__LegalEntity_Id_c",legalEntityId);
          
                // New transactions go to the front of the collection.
                storeCreditTransPOS.add(0, storeCreditTransPO);
                
                super.put("__ORACO__StoreCreditTrans_cMaster",storeCreditTransPOS);
                super.commitType("__ORACO__StoreCreditTrans_cMaster");
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
}
