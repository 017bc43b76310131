package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__OrderDSD_c.__ORACO__OrderDSD_cBean;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__ShoppingCart_c.__ORACO__ShoppingCart_cBean;
import oracle.apps.crm.vertical.cg.ui.bean.containerProdQty.ContainerProdQtyBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

/**
 * Backs the Deliver Order, shopping cart and No Service screens; each public action logs its
 * exceptions instead of rethrowing, so callers get a navigation outcome rather than an error.
 */
public class AppointmentDataControl extends CGBaseDataControl {
    private final Class LOG_CLASS = getClass();
    public static final ResourceBundle resourceBundle = XliffResourceBundle
                                                        .getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");


    /**
     * This method submits the Deliver Order screen. The method will do
     * the following
     * <ul>
     *   <li>Validate if we have exceeded the available quantity and show alert if we have exceeded</li>
     *   <li>Copy the signature from the Order Object, as an attachment</li>
     *   <li>Fire Javascript event before save in ORDER and ORDER LINE</li>
     *   <li>Commit changes to the entity objects</li>
     *   <li>Fire Javascript event after save in ORDER and ORDER LINE</li>
     *   <li>Check the containers needed for the delivered products and show an error if they are exceeded</li>
     *   <li>Create an Invoice from the Order</li>
     *   <li>Create a Container Transaction for the Order</li>
     *   <li>Sign Invoice in the Contact's app if applicable</li>
     * </ul>
     * @return 'gotoInvoice', or an empty string when the delivery stops with an alert
     */
    public String deliverOrder() {
        
                    final String LOG_METHOD = "deliverOrder()";
                    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
                    StringBuilder scriptOutcomeMsgs = new StringBuilder();
                    boolean hasFailed = false;
                    try {
                        final CollectionOfPersistenceObjects deliverOrderColl = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderDSD_cDeliver");
                        CollectionOfPersistenceObjects deliverOrderLineColl = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cDeliver");
                        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, deliverOrderLineColl);
                        HashMap<String, String> prodIdsAndQuantity = new HashMap<String, String>();
                        String legalEntityId = null;
                        HashMap<String, ContainerProdQtyBean> reqContainers = new HashMap<String, ContainerProdQtyBean>();
                        
                        boolean moreQuantity = validateDeliveredQuantity(deliverOrderColl, deliverOrderLineColl);
                        
                        if (moreQuantity){
                            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), 
                                                                      "navigator.notification.alert", new Object[] { CommonUtilBean.getMessageFailSafe("ACO_ORDER_QUANT_DELIVER_ERR"), null,
                                                                                                                     resourceBundle.getString("Header.Warning1"),
                                                                                                                     resourceBundle.getString("Action.OK3") });
                            return "";
                            
                            
                        }
                        
                        //Copy the Signature from the Order object into Attachment
                                          
                        String objectName="Order";
                        copySignatureToAttachment((PersistenceObject) deliverOrderColl.get(0),objectName,Boolean.FALSE);
                                  
                        //BEGIN BEFORE SAVE
                        if (!raiseBeforeSaveEvent("__ORACO__OrderDSD_c", "__ORACO__OrderDSD_cDeliver", 0, scriptOutcomeMsgs)) {
                                
                                // The order header is committed only when the before save script
                                // reports no failure; raiseBeforeSaveEvent returns true on
                                // failure, hence the negation.
                                super.commitType("__ORACO__OrderDSD_cDeliver");
                                                      
                        
                        //BEGIN AFTER SAVE
                        raiseAfterSaveEvent("__ORACO__OrderDSD_c", "__ORACO__OrderDSD_cDeliver", 0, scriptOutcomeMsgs);
                                
                        } else {
                            //TODO ADFmf Script execution error
                            hasFailed = true;
                            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Error with script execution for Order Edit. Do not proceed with order lines edit");
                        }
       
                        // Filled by raiseBeforeSaveMultiRow and read by raiseAfterSaveMultiRow, so
                        // the after save events fire for the same rows as the before save events.
                        // It must be the same set instance for both calls.
                        HashSet<Object> dirtyIds = new HashSet<Object>(); //Marks the rows that are dirty
                        // Order lines are saved only if the header save went through, so a failing
                        // header script leaves the lines uncommitted as well.
                        if (!hasFailed) {
                            if (!raiseBeforeSaveMultiRow((CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cDeliver"), dirtyIds, "RecordName",
                                                         "__ORACO__OrderLineDSD_c", "__ORACO__OrderLineDSD_cDeliver", scriptOutcomeMsgs)) {
                                super.commitType("__ORACO__OrderLineDSD_cDeliver");
                                raiseAfterSaveMultiRow((CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cDeliver"), dirtyIds, "RecordName",
                                                       "__ORACO__OrderLineDSD_c", "__ORACO__OrderLineDSD_cDeliver", scriptOutcomeMsgs);
                            } else {
                                //TODO ADFmf Script execution error
                                hasFailed = true;
                                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Error with script execution for Order Line before save.");
                            }
                        }
                        // Shown whether the saves succeeded or not; the invoice and container
                        // checks below still run after a script failure.
                        ScriptingUtil.showAlert(scriptOutcomeMsgs);
                        //Collect the products of the order lines with a delivered quantity
                        
                        deliverOrderLineColl.forEach(deliverOrderLine -> {
                            // The delivered quantity is stored as a string. A null or non-numeric
                            // value throws here, which is caught by the outer handler and still
                            // ends in "gotoInvoice".
                            Integer quantity = Integer.valueOf((String) deliverOrderLine.get("__ORACO__QuantDelAtCreate_c"));
                            // Lines with zero delivered quantity, including rows hidden by
                            // deleteDeliverOrderItem, are left out of the container check.
                            if (quantity > 0) {
                                // Keyed by product id, so two lines of the same product keep only
                                // the quantity of the last one visited.
                                prodIdsAndQuantity.put((String) deliverOrderLine.get("__ORACO__Product_Id_c"), (String) deliverOrderLine.get("__ORACO__QuantDelAtCreate_c"));
                            }
                        });
                        PersistenceObject orderPO = (PersistenceObject) deliverOrderColl.get(0);
                        String orderId = (String) orderPO.get("Id");
                        legalEntityId = (String) orderPO.get("__ORACO__LegalEntity_Id_c");
                        // A non-empty result means at least one container class cannot hold the
                        // delivered products; its keys are container class ids.
                        reqContainers = checkShipmentEligibleForShipping(prodIdsAndQuantity, legalEntityId, orderId);
                        Boolean isEligibleForDelivery = true;
                        if (!reqContainers.isEmpty()) {
                            isEligibleForDelivery = false;
                        }
                        if (!isEligibleForDelivery) { //Throwing error message for no containers is available for product
                            Set<String> keys = reqContainers.keySet();
                            String containerName1 = "";
                             String containerName2 = "";
                            int keyCount = keys.size();
                            // Counter is 1-based so that it equals keyCount on the last key and
                            // keyCount - 1 on the one before it.
                            int counter = 1;
                            // Builds the names for the message. With one key only containerName1
                            // is set. With several keys, all but the last two get ", " appended,
                            // the second to last is appended without a separator, and the last
                            // goes to containerName2. For three keys A, B, C this gives
                            // containerName1 "A, B" and containerName2 "C".
                            for (String key : keys) {
                                ArrayList<String> queryNames2 = new ArrayList();
                                // In demo mode no query name is passed, so the fetch uses no named
                                // query.
                                if (!isDemoMode()) {
                                    queryNames2.add("default");
                                }
                                // The container class fetch reads its filter id from this page
                                // flow value, so it must be set before fetchObjects.
                                AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContainerClassId}", key);
                                this.fetchObjects("__ORACO__ContainerClass_cMaster", queryNames2, 0, 499, "default",
                                                  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                                CollectionOfPersistenceObjects containerClassCollection =
                                    (CollectionOfPersistenceObjects) super.get("__ORACO__ContainerClass_cMaster");
                                // A container class that cannot be loaded stops the whole delivery
                                // with an alert; the order and its lines are already committed at
                                // this point.
                                if (CommonUtilBean.isEmpty(containerClassCollection)){
                                                    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Could not create invoice. Container class collection was empty for container class Id" + key + "for Order" + orderId);
                                                    AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}", 
                                                                                  CommonUtilBean.getMessageFailSafe("Header.Warning1"));
                                                    
                                                    AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}", 
                                                                                  CommonUtilBean.getMessageFailSafe("ACO_ORDER_CONT_ERROR")); 
                                                    
                                                    AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}", "warning");
                                                    AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}", "");
                                                    // "reloadBack" is the action the alert popup runs
                                                    // when it is dismissed.
                                                    AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}", "reloadBack");
                                                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                      "showAlertPopup1", new Object[] { });return ""; 
                                    
                                }
                                // Only the first record is used; the fetch is filtered by the
                                // single container class id.
                                PersistenceObject containerClassPO = (PersistenceObject) containerClassCollection.get(0);
                                if (keyCount == 1) {
                                   
                                    containerName1 = (String) containerClassPO.get("RecordName");
                                } else if (keyCount == counter){
                                    containerName2= (String) containerClassPO.get("RecordName");
                                }else if (keyCount -1 == counter){
                                     containerName1 =containerName1+ (String) containerClassPO.get("RecordName");
                                } else {
                                    containerName1 = containerName1 +(String) containerClassPO.get("RecordName") + ", ";
                                }
                                counter++;
                                
                            }
                            String mErrorMessage = "";
                            // One container uses the message with the {NAME_CONTAINER}
                            // placeholder; several use the one with {CON1} and {CON2}, where
                            // {CON1} holds all names but the last.
                            if (keyCount == 1) { // For only One container
                            mErrorMessage = CommonUtilBean.getMessageFailSafe("ACO_MAX_CONTINER_NUMBER");
                            mErrorMessage =mErrorMessage.replace("{NAME_CONTAINER}",containerName1); 
                            }else {//Multiple containers
                                mErrorMessage = CommonUtilBean.getMessageFailSafe("ACO_MAX_CONTAINER_EXCEEDED");
                                mErrorMessage =mErrorMessage.replace("{CON1}",containerName1); 
                                mErrorMessage =mErrorMessage.replace("{CON2}",containerName2);                                
                            }
                            
                            // Reduces the container result to product id and quantity for the
                            // error page. Entries with the same product id overwrite each other.
                            HashMap<String, Integer> prodIdsAndQuant = new HashMap<String, Integer>();
                            for (Map.Entry<String, ContainerProdQtyBean> entry: reqContainers.entrySet()) {
                                ContainerProdQtyBean prodBean = entry.getValue();
                                prodIdsAndQuant.put(prodBean.getProdId(), prodBean.getQuantity());
                            }
                            // These page flow values are set before the error message is shown so
                            // that it can read them.
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ProductIdsandQuant}",prodIdsAndQuant);
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.LegalEntity}", legalEntityId);
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemID}",orderId);  
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isOrder}",Boolean.TRUE);  
                            __ORACO__OrderDSD_cBean orderService = new __ORACO__OrderDSD_cBean();
                            orderService.showContainerErrorMessage(mErrorMessage); 
                            return ""; 
                            
                        } else {
                            // The result is compared as the string "false"; any other value,
                            // including "true", lets the delivery go on.
                            String isInvoiceCreated = createInvoiceForOrder(null, orderId);
                            if (isInvoiceCreated.equals("false")){
                                AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}", 
                                                              CommonUtilBean.getMessageFailSafe("Header.Warning1"));
                                AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}", 
                                                              CommonUtilBean.getMessageFailSafe("ACO_INVOICE_ORDER"));
                                AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}", "warning");
                                AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}", "");
                                AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}", "reloadBack");
                                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                  "showAlertPopup1", new Object[] { });
                                return ""; 
                            }
                            // Runs only after the invoice exists, so the container transactions
                            // belong to a delivered order.
                            createContainerClassTxnRecords(orderId);
                            
                            // A null value here throws on unboxing; the outer handler catches
                            // that.
                            Boolean showInContactsApp =
                                (Boolean) AdfmfJavaUtilities.getELValue("#{applicationScope.showInContactsApp}");
                            if (showInContactsApp) {
                                //Here we want to sign invoice.
                                String accountId =
                                    (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
                                // The invoice id and number are read from page flow scope, where
                                // the invoice creation above is expected to have left them.
                                String invoiceId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.invoiceId}");
                                String invoiceNumber =
                                    (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.invRecordName}");
                                super.invokeContactsAppSignAction(invoiceId, "__ORACO__InvoiceDSD_c", invoiceNumber,
                                                                "Invoice", accountId, "__ORACO__InvoiceLineDSD_c");
                            }
                        } 
                        
                      } catch (Exception e) {
                            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                        }
                    
                    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
                    // This outcome is reached after any exception caught above as well, so a
                    // failure before the invoice step still navigates to the invoice screen. Only
                    // the explicit early returns keep the user on the page.
                    return "gotoInvoice";
        
    }
    
    /**
     * Hides an Order Item in Deliver Order Screen and sets its delivered quantity to 0
     * @param rowKey key of the order line row to remove
     */
    public void deleteDeliverOrderItem(String rowKey) {
        final String LOG_METHOD = "deleteDeliverOrderItem()";
        try {
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
            PersistenceObject po =
                _getPOFromRowKey((CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cDeliver"), rowKey);
            // The row stays in the collection but is hidden and counts as zero delivered, so
            // deliverOrder skips it in the container check.
            po.putXXX("renderRow", "false");
            po.put("__ORACO__QuantDelAtCreate_c", "0");
            Integer deliverOrderSizeTemp =
                (Integer) AdfmfJavaUtilities.getELValue("#{pageFlowScope.deliverOrderSize}");
            // A null deliverOrderSize throws on unboxing; the outer handler catches it and the row
            // stays hidden with quantity 0.
            deliverOrderSizeTemp--;
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.deliverOrderSize}", deliverOrderSizeTemp);
            // Refresh and flush so the list redraws without the hidden row.
            providerChangeSupport.fireProviderRefresh("__ORACO__OrderLineDSD_cDeliver");
            AdfmfJavaUtilities.flushDataChangeEvent();
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }
    
    /**
     * Sets visitHistoryCount to the number of fetched timeline records, or 0 when the collection
     * is null.
     */
    private void processOrganization() {
        final String LOG_METHOD = "processOrganization()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            final ArrayList<String> queryNames = new ArrayList();
            queryNames.add("default");
            this.fetchObjects("ActivityTimelineMaster", queryNames,0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects visitHistoryCollection =
                (CollectionOfPersistenceObjects) super.get("ActivityTimelineMaster");
            if (null != visitHistoryCollection) {
                int visitHistoryCount = new Integer(visitHistoryCollection.size());
                 AdfmfJavaUtilities.setELValue("#{applicationScope.visitHistoryCount}", visitHistoryCount);
            } else {
                AdfmfJavaUtilities.setELValue("#{applicationScope.visitHistoryCount}", 0);
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }
    
    /**
     * This method commits the Shopping Cart with the current state of data
     */
    public void commitShoppingCart() {
        final String LOG_METHOD = "commitShoppingCart()";
        
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            CollectionOfPersistenceObjects currentCartCollection =
                (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCart_cMaster");
            if (null == currentCartCollection) {
                return;
            }
           
            __ORACO__ShoppingCart_cBean shoppingCartService = new __ORACO__ShoppingCart_cBean();
            
            // Discount values are restored before the cart is written back and committed.
            currentCartCollection = shoppingCartService.restoreDiscountValues(currentCartCollection);
            
            super.put("__ORACO__ShoppingCart_cMaster", currentCartCollection);
            // The false argument is passed through to commitType; its meaning is defined in
            // CGBaseDataControl.
            super.commitType("__ORACO__ShoppingCart_cMaster",false);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        // These application scope values are cleared even when the commit failed or there was no
        // cart to commit.
        AdfmfJavaUtilities.setELValue("#{applicationScope.storeManager}", null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}", null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}", null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.cartErrorMessageCount}", 0);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Stores the No Service reason on the Activity, triggers Before and After Save events and commits the 
     * Activity Object to the local database 
     * @return 'Back', or an empty string when no reason is given, there is no activity or the before save script fails
     */
    public String commitNoService() { 
        
        final String LOG_METHOD = "commitNoService()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        boolean beforeSaveFailure = false;
        try {
            StringBuilder scriptOutcomeMsgs = new StringBuilder();
            String cancelReason =(String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.noServiceProvidedReasonCode}");
            // A null or empty reason stops here with an alert and nothing is saved.
            if (StringUtils.isEmpty(cancelReason)) {
            
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "navigator.notification.alert", 
                                                          new Object[] {"Please provide a reason for No Service Provided", 
                                                                       null, resourceBundle.getString("Header.Warning1"), resourceBundle.getString("Action.OK3")});
                return ""; 
            }          
            CollectionOfPersistenceObjects currentActivity = (CollectionOfPersistenceObjects) super.get("ActivityDetail");            
            // No activity loaded means nothing is saved and the screen stays open.
            if(CommonUtilBean.isEmpty(currentActivity))return ""; 
            PersistenceObject activityPO = (PersistenceObject)currentActivity.get(0);
            if (null != activityPO) {
                activityPO.put_internal("__ORACO__NoServiceReason_c", cancelReason);
                activityPO.put_internal("__ORACO__VisitStatusFCL_c", "ORA_ACO_VISIT_STATUS_NSERVICED");
            }
            super.put("ActivityDetail", currentActivity);
            // The activity is committed before the before save script runs, so the reason and
            // status are stored even if the script then fails.
            super.commitType("ActivityDetail");
            if (!raiseBeforeSaveEvent("Activity", "ActivityDetail", 0, scriptOutcomeMsgs)) {
                // A second commit takes in any changes the before save script made.
                super.commitType("ActivityDetail");
                raiseAfterSaveEvent("Activity", "ActivityDetail", 0, scriptOutcomeMsgs);
            } else {
                beforeSaveFailure = true;
            }
            
            if (scriptOutcomeMsgs.length() > 0) {
                String messages = scriptOutcomeMsgs.toString();
                ScriptingUtil.showAlert(messages);
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    
        // Only a before save failure keeps the screen open; an exception still returns "Back".
        if(beforeSaveFailure)return "";
       
       return "Back";
    }
   
}
