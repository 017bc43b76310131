package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import javax.el.MethodExpression;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.model.MafElContext;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__ShipmentDSD_c.__ORACO__ShipmentDSD_cBean;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__ShoppingCart_c.__ORACO__ShoppingCart_cBean;
import oracle.apps.crm.vertical.cg.ui.bean.containerProdQty.ContainerProdQtyBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class AppointmentDataControl extends CGBaseDataControl {

    public static final ResourceBundle resourceBundle =
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");
    private final Class LOG_CLASS = this.getClass();

    /**
     * commitDeliverShipment
     * @return navcontext
     */
    public String commitDeliverShipment() {

        final String LOG_METHOD = "commitDeliverShipment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            CollectionOfPersistenceObjects shipmentCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentDSD_cMaster");
            CollectionOfPersistenceObjects shipmentLineCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentLineDSD_cMaster");

            // With no shipment collection loaded there is nothing to invoice. Clearing gotoInvoice
            // keeps the page from navigating.
            if (null == shipmentCollection) {
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "navigator.notification.alert",
                                                                          new Object[] {
                                                                          CommonUtilBean.getMessageFailSafe("ACO_INVOICE_SHIPMENT"),
                                                                          null,
                                                                          resourceBundle.getString("Header.Warning1"),
                                                                          resourceBundle.getString("Action.OK3") });
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.gotoInvoice}", "");
                return "";
            }

            // itemKey must hold the id of the shipment being delivered. If it is null, the equals
            // call throws and the catch navigates to the invoice.
            String shipmentId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");


            PersistenceObject currentShipment = null;
            PersistenceObject currentShipmentLine = null;
            HashMap<String, Integer> prodIdsAndQty = new HashMap<String, Integer>();
            for (int i = 0; i < shipmentCollection.size(); i++) {
                currentShipment = (PersistenceObject)shipmentCollection.get(i);
                String currentShipmentId = (String)currentShipment.get("Id");
                HashMap<String, String> prodIdsAndQuantity = new HashMap<String, String>();
                String legalEntityId = null;

                if (shipmentId.equals(currentShipmentId)) {
                    // Every line in the shipment line collection is added here; nothing is checked
                    // against the shipment id. A repeated product id keeps only the last quantity
                    // seen.
                    for (int j = 0; j < shipmentLineCollection.size(); j++) {
                        currentShipmentLine = (PersistenceObject)shipmentLineCollection.get(j);
                        prodIdsAndQuantity.put((String)currentShipmentLine.get("__ORACO__Product_Id_c"),
                                               (String)currentShipmentLine.get("__ORACO__Quantity_c"));
                    }

                    legalEntityId = (String)currentShipment.get("__ORACO__LegalEntity_Id_c");
                    HashMap<String, ContainerProdQtyBean> reqContainers = new HashMap<String, ContainerProdQtyBean>();
                    reqContainers =
                            checkShipmentEligibleForShipping(prodIdsAndQuantity, legalEntityId, shipmentId);
                    // The shipment is deliverable only when the eligibility check returns no
                    // containers over their limit.
                    Boolean isEligibleForDelivery = true;
                    if (!reqContainers.isEmpty()) {
                        isEligibleForDelivery = false;
                    }

                    // At least one container class is over its limit, so no invoice is created.
                    // The shipment context is stored in pageFlowScope so the container error flow
                    // can pick it up, and the method returns an empty outcome.
                    if (!isEligibleForDelivery) {
                        //Container limits exceeded: store the shipment context and show the container error message.
                        String containerName1 = "", containerName2="";
                        PersistenceObject containerClassPO = null;
                        Set<String> keys = reqContainers.keySet();
                        int keyCount = keys.size(), counter=1;
                        for(String key: keys){
                            ArrayList<String> queryNames2 = new ArrayList<String>();
                            if (!isDemoMode()) {
                                queryNames2.add("default");
                            }
                            // The container class id is stored before each fetch. Only row 0 of
                            // the fetched collection is then read as that class.
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContainerClassId}",
                                                  key);
                            fetchObjects("__ORACO__ContainerClass_cMaster",
                                                 queryNames2, 0, 499, "default",
                                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                            CollectionOfPersistenceObjects containerClassCollection =
                                (CollectionOfPersistenceObjects)super.get("__ORACO__ContainerClass_cMaster");
                            // If any container class cannot be loaded, the whole delivery stops
                            // with an alert. No invoice is created and no pageFlowScope context is
                            // stored.
                            if (CommonUtilBean.isEmpty(containerClassCollection)) {
                                CommonLoggingUtils.logSevere(LOG_CLASS, "commitDeliverShipment()",
                                                                 "Could not create invoice. Container class collection was empty for container class Id"+
                                                                 key+"for shipment"+currentShipmentId);
                                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "navigator.notification.alert",
                                                                          new Object[] {
                                                                          "Container class data is missing for this account",
                                                                          null,
                                                                          resourceBundle.getString("Header.Warning1"),
                                                                          resourceBundle.getString("Action.OK3") });
                                return "";
                            }
                            containerClassPO = (PersistenceObject)containerClassCollection.get(0);
                            // These branches build the two names for the message. With one key,
                            // only containerName1 is set. With several keys, the last name goes to
                            // containerName2 and the others are joined into containerName1. Only
                            // the second-to-last name gets no trailing ", ". For keys A, B and C
                            // this gives containerName1 "A, B" and containerName2 "C". The order
                            // follows the HashMap key set, so it is not stable.
                            if(keyCount==1){
                                containerName1 = (String)containerClassPO.get("RecordName");
                            }else if(keyCount == counter){
                                containerName2 = (String)containerClassPO.get("RecordName");
                            }else if((keyCount-1)==counter){
                                containerName1 += (String)containerClassPO.get("RecordName");
                            }else{
                                containerName1 += (String)containerClassPO.get("RecordName")+", ";
                            }
                            counter++;
                        }
                        String mErrorMessage = "";
                        // A single container uses the one-name message. Any larger count uses the
                        // two-placeholder message built above.
                        if (keyCount == 1){
                            mErrorMessage = CommonUtilBean.getMessageFailSafe("ACO_MAX_CONTINER_NUMBER");
                            mErrorMessage = mErrorMessage.replace("{NAME_CONTAINER}", containerName1);
                        }else{
                            mErrorMessage = CommonUtilBean.getMessageFailSafe("ACO_MAX_CONTAINER_EXCEEDED");
                            mErrorMessage = mErrorMessage.replace("{CON1}", containerName1);
                            mErrorMessage = mErrorMessage.replace("{CON2}", containerName2);
                        }

                        // This is keyed by product id. If two container entries carry the same
                        // product, the later one overwrites the earlier.
                        HashMap<String, Integer> prodIdsAndQuant =
                        new HashMap<String, Integer>();
                        for (Map.Entry<String, ContainerProdQtyBean> entry : reqContainers.entrySet()) {
                            ContainerProdQtyBean prodBean = entry.getValue();
                            prodIdsAndQuant.put(prodBean.getProdId(),
                                prodBean.getQuantity());
                        }
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ProductIdsandQuant}",
                                              prodIdsAndQuant);
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.LegalEntity}",
                                                  legalEntityId);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemID}",
                                                  shipmentId);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.isOrder}",
                                                      Boolean.FALSE);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.shipmentCollection}",
                                                      shipmentCollection);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.shipmentPO}",
                                                      currentShipment);
                        __ORACO__ShipmentDSD_cBean shipmentService =
                                new __ORACO__ShipmentDSD_cBean();
                        shipmentService.showContainerErrorMessage(mErrorMessage);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.gotoInvoice}",
                                                      "");
                        return "";
                    } else {
                        //Create the invoice for the shipment
                        String isInvoiceCreated =
                                createInvoiceForShipment(null, shipmentId);
                        // The invoice result is compared as the string "false". Any other value,
                        // including "true", goes on to the status change.
                        if (isInvoiceCreated.equals("false")) {
                            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                      "navigator.notification.alert",
                                                                                      new Object[] {
                                                                                      CommonUtilBean.getMessageFailSafe("ACO_INVOICE_SHIPMENT"),
                                                                                      null,
                                                                                      resourceBundle.getString("Header.Warning1"),
                                                                                      resourceBundle.getString("Action.OK3") });
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.gotoInvoice}",
                                                          "");
                            return "";
                        }
                        changeShipmentStatus(shipmentCollection,
                                             currentShipment);
                        // This stops at the first shipment whose Id matches itemKey. If no
                        // shipment matches, the loop ends without an invoice, and the steps below
                        // still run.
                        break;
                    }

                }
            }
            // This runs after the matching shipment has been invoiced and its status changed, and
            // before the optional signature action.
            createContainerClassTxnRecords(shipmentId);

            Boolean showInContactsApp = (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.showInContactsApp}");
            // A null flag here throws on unboxing. The catch below then still navigates to the
            // invoice.
            if (showInContactsApp) {
                String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
                String invoiceId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.invoiceId}");
                String invoiceNumber = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.invRecordName}");
                // The invoice id and number are read from pageFlowScope. They are expected to have
                // been set while the invoice was created.
                super.invokeContactsAppSignAction(invoiceId,"__ORACO__InvoiceDSD_c",invoiceNumber,"Invoice",accountId,"__ORACO__InvoiceLineDSD_c");
            }
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.gotoInvoice}", "gotoInvoice");
            return "gotoInvoice";
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.gotoInvoice}", "gotoInvoice");
            return "gotoInvoice";
        }

    }


    /**
     * addInventoryToCart
     */
    public void addInventoryToCart() {
        final String LOG_METHOD = "addInventoryToCart()";
        try {
            CollectionOfPersistenceObjects shoppingCartCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCart_cMaster");

            // An empty collection is created so that the cart bean always receives a non-null
            // collection to add to.
            if (null == shoppingCartCollection || shoppingCartCollection.isEmpty()) {
                createEmptyCollection("__ORACO__ShoppingCart_cMaster");
                shoppingCartCollection =
                        (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCart_cMaster");
            }

            // Instantiate bean service
            __ORACO__ShoppingCart_cBean shoppingCartService =
                new __ORACO__ShoppingCart_cBean();

            // Add the inventory items to shopping cart
            shoppingCartCollection =
                    shoppingCartService.addInventoryToCart(shoppingCartCollection);
            // The collection returned by the bean is put back before the commit, so the commit
            // covers the added items.
            super.put("__ORACO__ShoppingCart_cMaster", shoppingCartCollection);

            // Commit the add to the cart operation
            super.commitType("__ORACO__ShoppingCart_cMaster");
        } catch (Exception e) {

            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * deletePaymentLine
     */
    public void deletePaymentLine(String rowKey) {
        final String LOG_METHOD = "deletePaymentLine()";
        try {
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

            CollectionOfPersistenceObjects curPaymentLines =
                (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
            PersistenceObject curPaymentLinePO = null;
            if (null != curPaymentLines) {
                for (int i = 0; i < curPaymentLines.size(); i++) {

                    String curRowKey =
                        ((PersistenceObject)curPaymentLines.get(i)).getKey();

                    String curPaymentLineId =
                        (String)((PersistenceObject)curPaymentLines.get(i)).get("Id");
                    if (curRowKey.equals(rowKey)) {
                        // A line that was never saved is only removed from the in-memory list. Its
                        // store credit is restored first, while the line is still available, and
                        // deleteItem is not called for it.
                        if (((PersistenceObject)curPaymentLines.get(i)).isNewObject()) {
                            // For a newly created payment line, restore the store credit balance and drop the line
                           
                            restoreStoreCreditBalance((PersistenceObject)curPaymentLines.get(i),
                                                      true);

                            curPaymentLines.remove(i);

                            break;
                        } else {
                            // For an existing payment line
                            // Get previous payment type
                            String prevPayType =
                                getPreviousFieldvalue(curPaymentLineId,
                                                      "__ORACO__PaymentLineDSD_c",
                                                      "__ORACO__Type_c");
                            String prevAmountStr =
                                getPreviousFieldvalue(curPaymentLineId,
                                                      "__ORACO__PaymentLineDSD_c",
                                                      "__ORACO__Amount_c");
                            // A missing stored amount counts as zero. The amount is negated so the
                            // credit helpers below reverse what the line had applied.
                            if (null == prevAmountStr) {
                                prevAmountStr = "0";
                            }
                            BigDecimal prevAmount =
                                new BigDecimal(prevAmountStr);
                            prevAmount = prevAmount.negate();

                            if (null != prevPayType &&
                                "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(prevPayType)) {
                                // If it was a credit line, restore the credit line amount
                                // Get Credit Line Id
                                String mTransientData =
                                    (String)((PersistenceObject)curPaymentLines.get(i)).getTransientData();
                                JSONObject mTransientJson = new JSONObject();

                                if (null != mTransientData &&
                                    mTransientData.length() > 0) {
                                    mTransientJson =
                                            Utility.readJsonFromString(mTransientData);
                                }
                                // org.json get throws when the key is absent. A line of this type
                                // therefore needs this key, or the whole delete ends in the outer
                                // catch.
                                String creditLineId =
                                    (String)mTransientJson.get("Trans_PayTypeCreditLineId");
                                String prevCreditLineId = null;
                                // The previous credit line id is optional. When it is absent, the
                                // empty catch leaves it null.
                                try {
                                    prevCreditLineId =
                                            (String)mTransientJson.get("Trans_PrevPayTypeCreditLineId");
                                } catch (Exception exp) {
                                }

                                // When the stored previous credit line differs from the current
                                // one, the amount is returned to the previous line. That is the
                                // line it was originally taken from.
                                if (null != prevCreditLineId &&
                                    !creditLineId.equals(prevCreditLineId)) {
                                    creditLineId = prevCreditLineId;
                                }
                                incrementWithCreditLine(creditLineId,
                                                        prevAmount, true);
                            } else if (null != prevPayType &&
                                       "ORA_ACO_PAYMENT_TYPE_STORECR".equals(prevPayType)) {
                                // If it was a store credit, restore the credit amount used. but first delete the store credit transaction
                               
                                deleteStoreCreditTransaction((PersistenceObject)curPaymentLines.get(i));
                                
                                restoreStoreCreditBalance((PersistenceObject)curPaymentLines.get(i),
                                                          false);
                               
                            }

                            // For credit memo
                            String prevPayFor =
                                getPreviousFieldvalue(curPaymentLineId,
                                                      "__ORACO__PaymentLineDSD_c",
                                                      "__ORACO__PayFor_c");
                            // This check is separate from the payment type check, so a line can go
                            // through both reversals.
                            if (null != prevPayFor &&
                                "ORA_ACO_PAYMENT_LINE_FOR_CR".equals(prevPayFor)) {
                                // There was a credit note and credit line used:
                                // Get transient JSON data with creditlines & credit note
                                String mTransientData =
                                    (String)((PersistenceObject)curPaymentLines.get(i)).getTransientData();
                                JSONObject mTransientJson = new JSONObject();

                                if (null != mTransientData &&
                                    mTransientData.length() > 0) {
                                    mTransientJson =
                                            Utility.readJsonFromString(mTransientData);
                                }
                                // The credit line and credit note ids must both be present in the
                                // transient data. Their previous ids are optional and override
                                // them when they differ.
                                String creditLineId =
                                    (String)mTransientJson.get("Trans_CreditLineId");
                                String creditNoteId =
                                    (String)mTransientJson.get("Trans_CreditNoteId");
                                // If there are previous credit lines and notes, fetch the values and do the calc
                                String prevCreditLineId = null;
                                String prevCreditNoteId = null;
                                try {
                                    prevCreditLineId =
                                            (String)mTransientJson.get("Trans_PrevCreditLineId");
                                } catch (Exception exp) {
                                }
                                try {
                                    prevCreditNoteId =
                                            (String)mTransientJson.get("Trans_PrevCreditNoteId");
                                } catch (Exception exp) {

                                }

                                if (null != prevCreditLineId &&
                                    !creditLineId.equals(prevCreditLineId)) {
                                    creditLineId = prevCreditLineId;
                                }

                                if (null != prevCreditNoteId &&
                                    !creditNoteId.equals(prevCreditNoteId)) {
                                    creditNoteId = prevCreditNoteId;
                                }

                                decrementWithCreditLineCreditNote(creditLineId,
                                                                  creditNoteId,
                                                                  prevAmount,
                                                                  true);
                            }
                        }
                        // Saved lines are deleted through the data control rather than removed
                        // from the list, so the delete can be persisted.
                        super.deleteItem("__ORACO__PaymentLineDSD_cMaster",
                                         rowKey);

                        break;
                    }
                }
            }


            // Recalculate payment line total
            calculatePaymentLineTotal();

            providerChangeSupport.fireProviderRefresh("__ORACO__PaymentLineDSD_cMaster");

            CollectionOfPersistenceObjects currentPaymentLineCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
            // If the payment line collection is null here, this throws and is only logged.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.paymentLineRowCount}",
                                          currentPaymentLineCollection.size());
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.paymentLineErrorMessageCount}",
                                          0);

            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }

    private void deleteStoreCreditTransaction(PersistenceObject curPaymentLinePO){
        
        try{  
            // In the create flow no store credit transaction is looked up or deleted.
            Boolean isCreate = (Boolean)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");
            if(isCreate!=null &&isCreate) return;
            String amount = (String)curPaymentLinePO.get("__ORACO__Amount_c");
            String accountId= (String)curPaymentLinePO.get("__ORACO__Account_Id_c");
            String legalEntityId = (String)curPaymentLinePO.get("__ORACO__LegalEntity_Id_c");
            CollectionOfPersistenceObjects storeCreditTransPOS = (CollectionOfPersistenceObjects)super.get("__ORACO__StoreCreditTrans_cMaster");
            // The transactions are fetched only when no collection is loaded yet. An existing
            // empty collection is not refetched.
            if(null == storeCreditTransPOS ){
               
                ArrayList<String> queryNames = new ArrayList<String>();
                if (!isDemoMode()) {
                    queryNames.add("default");
                }
                fetchObjects("__ORACO__StoreCreditTrans_cMaster", queryNames, 0, 499,
                             "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
               
                storeCreditTransPOS = (CollectionOfPersistenceObjects)super.get("__ORACO__StoreCreditTrans_cMaster");
            }
            if(storeCreditTransPOS!=null && !storeCreditTransPOS.isEmpty()){
                String keyToRemove = null;
                for(int i=0;i<storeCreditTransPOS.size();i++){
                    PersistenceObject sctPO = (PersistenceObject)storeCreditTransPOS.get(i);
                    String sctAmount = (String)sctPO.get("__ORACO__TransactionAmount_c");
                    String sctAccountId = (String)sctPO.get("__ORACO__Account_Id_c");
                    String sctLegalEntityId = (String)sctPO.get("__ORACO__LegalEntity_Id_c");
                    boolean isMatching =false;
                    // A transaction matches when the account, the legal entity and the amount
                    // string are all equal. Nulls match only other nulls. The amount is compared
                    // as text, so "5" and "5.00" differ.
                    isMatching = (accountId==null)?(sctAccountId==null):accountId.equals(sctAccountId);
                    isMatching = isMatching &&( (legalEntityId==null)?(sctLegalEntityId==null):legalEntityId.equals(sctLegalEntityId));
                    isMatching = isMatching && ((amount==null)?(sctAmount==null):amount.equals(sctAmount));
                    // Only credit-type transactions count, and only the first match is removed.
                    if(isMatching && ("ORA_ACO_CREDIT_TXN_TYPE_CDT".equals(sctPO.get("__ORACO__TransactionType_c")))){
                        keyToRemove = sctPO.getKey();
                        break;
                    
                    }
                }
                super.deleteItem("__ORACO__StoreCreditTrans_cMaster", keyToRemove);
                    
            }
        }catch (Exception e){
            // Any failure here is dropped without logging. Deleting the payment line then goes on.
            e.getMessage();
        }
    }
    /**
     * deleteCartItem
     */
    public void deleteCartItem(String rowKey) {
        final String LOG_METHOD = "deleteCartItem()";
        try {

            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);


            // The row is deleted before the total is recalculated, so the total leaves that item
            // out.
            super.deleteItem("__ORACO__ShoppingCart_cMaster", rowKey);

            // Recalculate cart total
            calculateCartTotal();

            providerChangeSupport.fireProviderRefresh("__ORACO__ShoppingCart_cMaster");

            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }


    /**
     * This method restores the quantity of the given cart item to its previous
     * value and makes that row the current row.
     */
    public void restoreQuantityValue(String rowKey) {
        final String LOG_METHOD = "restoreQuantityValue()";
        try {

            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

            // The quantity is restored only when the cart has rows. The total is recalculated and
            // the row made current in either case.
            if (super.get("__ORACO__ShoppingCart_cMaster") != null &&
                !((CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCart_cMaster")).isEmpty()) {

                PersistenceObject po =
                    _getPOFromRowKey((CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCart_cMaster"),
                                     rowKey);

                // viewScope.oldValue is expected to hold the quantity captured before the edit. It
                // is written back as is, so a null clears the quantity.
                Object oldVal =
                    AdfmfJavaUtilities.getELValue("#{viewScope.oldValue}");
                po.put("__ORACO__Quantity_c", oldVal);
            }

            // Recalculate cart total
            calculateCartTotal();

            providerChangeSupport.fireProviderRefresh("__ORACO__ShoppingCart_cMaster");

            // The row key is stored before the setCurrentRowWithKey binding is invoked.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", rowKey);
            MafElContext adfELContext =
                (MafElContext)AdfmfJavaUtilities.getELContext();
            MethodExpression me =
                AdfmfJavaUtilities.getMethodExpression("#{bindings.setCurrentRowWithKey.execute}",
                                                       Object.class,
                                                       new Class[] { });

            me.invoke(adfELContext, new Object[] { });
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }
}
