package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.mobile.model.restApiSupport.RestApiVersionHandler;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__OrderDSD_c.__ORACO__OrderDSD_cBean;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__ShoppingCart_c.__ORACO__ShoppingCart_cBean;
import oracle.apps.crm.vertical.cg.ui.bean.containerProdQty.ContainerProdQtyBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

public class CGTabletDataControl extends CGBaseDataControl {
    /**
     * Holds the runtime class rather than the literal class, so a subclass logs under its own
     * name.
     */
    private final Class LOG_CLASS = getClass();   
    /**
     * Static and shared by all instances; it supplies the warning header and OK button text for
     * the over-delivery alert.
     */
    public static final ResourceBundle        resourceBundle    =
     XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    
    /**
     * Loads invoices for the current inventory account into the shape and tells bound views to
     * refresh.
     */
    public void fetchInvoiceObjects() {
        final String LOG_METHOD = "fetchInvoiceObjects()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<String> queryNames = new ArrayList<String>();
        // In demo mode no query name is passed to the fetch.
        if (!isDemoMode())
            queryNames.add("default");

        String shapeTypeName = "__ORACO__InvoiceDSD_cMaster";
        String parentAccountId =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentAccountId}");
        String inventoryAccountId =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
        // The first account opened seeds the inventory account for the whole application. Later
        // calls keep that account even if the parent account changes. If both values are null,
        // partyId is set to null.
        if (inventoryAccountId == null && parentAccountId != null) {
            AdfmfJavaUtilities.setELValue("#{applicationScope.inventoryAccountId}",
                                          parentAccountId);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",
                                          parentAccountId);
        } else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",
                                          inventoryAccountId);
        }

        // Fetch Invoice Data
        this.fetchObjects(shapeTypeName, queryNames,
                                              0, 499, "default",
                                              TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        // The fetch asks for rows 0 to 499 of the invoice shape. The collection read back here is
        // not used before the refresh.
        CollectionOfPersistenceObjects invoiceCollection =
            (CollectionOfPersistenceObjects)super.get(shapeTypeName);
        providerChangeSupport.fireProviderRefresh(shapeTypeName);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Sets itemKey from partyId before the fetch, so the organization detail fetch runs for the
     * current party. Always returns "test" as the navigation outcome.
     */
    public String fetchOrganizationObjects() {
        RestApiVersionHandler.isRestApiR131805orAbove();
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        String partyId =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.partyId}");

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", partyId);
        this.fetchObjectWithChildTypes("OrganizationDetail");
        this.processOrganization();    
        fetchSynopsisDynamicActionMenus("ORA_ACO_SYNOPSIS_LO_ACCOUNT");
        return "test";
        }
    
    /**
     * Stores the timeline row count in applicationScope.visitHistoryCount. A missing collection
     * counts as 0. Exceptions are logged and the count is left unchanged.
     */
    private void processOrganization(){
        final String LOG_METHOD = "processOrganization()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try{
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            this.fetchObjects("ActivityTimelineMaster", queryNames,
                                                0, 499, "default",
                                                TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects visitHistoryCollection =
                (CollectionOfPersistenceObjects)super.get("ActivityTimelineMaster");
                if (null != visitHistoryCollection) {
                    int visitHistoryCount = new Integer(visitHistoryCollection.size());
                    AdfmfJavaUtilities.setELValue("#{applicationScope.visitHistoryCount}", visitHistoryCount);
                }
                else {
                    AdfmfJavaUtilities.setELValue("#{applicationScope.visitHistoryCount}", 0);
                }
            }
        
        catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }
    
    /**
     * With no cart collection, the method returns at once. In that case the signature fields are
     * not cleared and no exit is logged.
     */
    public void commitShoppingCart() {
        final String LOG_METHOD = "commitShoppingCart()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            CollectionOfPersistenceObjects currentCartCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCart_cMaster");
            if (null == currentCartCollection)
                return;
            __ORACO__ShoppingCart_cBean shoppingCartService = new __ORACO__ShoppingCart_cBean();
            // Discount values are restored before the cart is put back, so the commit writes the
            // restored values.
            currentCartCollection = shoppingCartService.restoreDiscountValues(currentCartCollection);
            super.put("__ORACO__ShoppingCart_cMaster", currentCartCollection);
            super.commitType("__ORACO__ShoppingCart_cMaster");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        // These resets run even when the commit throws. The exception is caught above, so the
        // signature and error count are cleared either way.
        AdfmfJavaUtilities.setELValue("#{applicationScope.storeManager}", null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}", null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}", null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.cartErrorMessageCount}", 0);

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }


    /**
     * Returns "gotoInvoice" after an invoice is created, and also after any exception is caught
     * below. The alert paths return "", which keeps the user on the page.
     */
    public String deliverOrder() {
        final String LOG_METHOD = "deliverOrder()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        StringBuilder scriptOutcomeMsgs = new StringBuilder();
        boolean hasFailed = false;
        try {
            CollectionOfPersistenceObjects deliverOrderColl =
                (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cDeliver");
            CollectionOfPersistenceObjects deliverOrderLineColl =
                (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cDeliver");
            CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, deliverOrderLineColl);
            HashMap<String, String> prodIdsAndQuantity = new HashMap<String, String>();
            String legalEntityId = null;
            HashMap<String, Integer> VPIdsAndQuant = new HashMap<String, Integer>();
            // This check runs before anything is committed. Returning at 149 therefore leaves the
            // order and its lines unsaved.
            boolean moreQuantity =
                validateDeliveredQuantity(deliverOrderColl, deliverOrderLineColl);
            //Display message that quantity delivered is higher than quantity in order
            if (moreQuantity) {
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "navigator.notification.alert",
                                                                          new Object[] {CommonUtilBean.getMessageFailSafe("ACO_ORDER_QUANT_DELIVER_ERR"), null,
                                                                                        resourceBundle.getString("Header.Warning1"),
                                                                                        resourceBundle.getString("Action.OK3")});
                return "";
            }
            // A true result from the before-save script means it failed. Only a false result
            // commits the order and raises the after-save event.
            if (!raiseBeforeSaveEvent("__ORACO__OrderDSD_c",
                                      "__ORACO__OrderDSD_cDeliver", 0, scriptOutcomeMsgs)) {
                super.commitType("__ORACO__OrderDSD_cDeliver");
                raiseAfterSaveEvent("__ORACO__OrderDSD_c",
                                           "__ORACO__OrderDSD_cDeliver", 0, scriptOutcomeMsgs);
            } else {
                hasFailed = true;
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                             "Error with script execution for Order Edit. Do not proceed with order lines edit");
            }
            //Save order lines
            HashSet<Object> dirtyIds = new HashSet<>();
            // Order lines are saved only if the order header passed its script.
            if (!hasFailed) {
                if (!raiseBeforeSaveMultiRow((CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cDeliver"),
                                             dirtyIds, "RecordName",
                                             "__ORACO__OrderLineDSD_c",
                                             "__ORACO__OrderLineDSD_cDeliver", scriptOutcomeMsgs)) {
                    super.commitType("__ORACO__OrderLineDSD_cDeliver");
                    raiseAfterSaveMultiRow((CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cDeliver"),
                                           dirtyIds, "RecordName",
                                           "__ORACO__OrderLineDSD_c",
                                           "__ORACO__OrderLineDSD_cDeliver",
                                           scriptOutcomeMsgs);
                } else {
                    hasFailed = true;
                    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                                 "Error with script execution for Order Line before save.");
                }
            }
            // Messages from both the header scripts and the line scripts are shown together in a
            // single alert.
            ScriptingUtil.showAlert(scriptOutcomeMsgs);

            // The quantity string must parse as an integer. A null or non-numeric value throws,
            // ends in the outer catch, and the method returns "gotoInvoice". Lines with quantity 0
            // are left out, which includes lines hidden by deleteDeliverOrderItem. If two lines
            // share a product id, the later one overwrites the earlier.
            deliverOrderLineColl.forEach(deliverOrderLine -> { 
                Integer quantity = 
                    Integer.valueOf((String)deliverOrderLine.get("__ORACO__QuantDelAtCreate_c"));
                
                if(quantity > 0){
                    prodIdsAndQuantity.put((String)deliverOrderLine.get("__ORACO__Product_Id_c"), 
                                           (String)deliverOrderLine.get("__ORACO__QuantDelAtCreate_c"));
                }
                
             });
            
            // Only the first row of the deliver collection is used as the order. An empty
            // collection throws and ends in the outer catch.
            PersistenceObject orderPO = (PersistenceObject)deliverOrderColl.get(0);  
            String orderId = (String)orderPO.get("Id");
            legalEntityId = (String)orderPO.get("__ORACO__LegalEntity_Id_c");
            HashMap<String, ContainerProdQtyBean> reqContainers = new HashMap<String, ContainerProdQtyBean>();
            //Eligibility Check: Check if order placed is eligible for delivery
            reqContainers = checkShipmentEligibleForShipping(prodIdsAndQuantity,legalEntityId,orderId);
            
            Boolean isEligibleForDelivery = true;
            
            // A non-empty result means the order needs containers it cannot ship with, so delivery
            // is blocked.
            if(!reqContainers.isEmpty()){
              isEligibleForDelivery = false;
            }
            //Container Service Check to see if we can Deliver
            if(!isEligibleForDelivery){ 
                //Fetch each required container class to collect the container names for the message
                Set<String> keys = reqContainers.keySet();
                String containerName1 = "";
                String containerName2 = "";
                int keyCount = keys.size();
                int counter = 1;
                // Builds the message names. With one key, containerName1 gets that name. Otherwise
                // the last key goes to containerName2 and the rest are joined into containerName1
                // with ", ". For example, keys A, B, C give "A, B" and "C"; keys A, B give "A" and
                // "B".
                for (String key : keys) {
                    ArrayList<String> queryNames = new ArrayList<String>();
                    if (!isDemoMode()) {
                        queryNames.add("default");
                    }
                    // ContainerClassId is set before each fetch, and every fetch reuses the same
                    // shape. Each result must therefore be read within its own iteration.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContainerClassId}",key);
                    this.fetchObjects("__ORACO__ContainerClass_cMaster", queryNames, 0,
                                                          499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    CollectionOfPersistenceObjects containerClassCollection= (CollectionOfPersistenceObjects)super.get("__ORACO__ContainerClass_cMaster");
                    // If any container class is missing, the user gets an alert and the method
                    // returns. Nothing is added to the message and no invoice is created.
                    if (CommonUtilBean.isEmpty(containerClassCollection)) {
                        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                                     "Could not create invoice. Container class collection was empty for container class Id" +
                                                     key + "for Order" +
                                                     orderId);
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}",
                                                      CommonUtilBean.getMessageFailSafe("Header.Warning1"));
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}",
                                                      CommonUtilBean.getMessageFailSafe("ACO_ORDER_CONT_ERROR"));
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}",
                                                      "warning");
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}",
                                                      "");
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}",
                                                      "reloadBack");
                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                  "showAlertPopup1",
                                                                                  new Object[] {

                                                                                  });
                        return "";
                    }
                    // Only the first row of each container class result supplies the name.
                    PersistenceObject containerClassPO = (PersistenceObject)containerClassCollection.get(0); 
                    if(keyCount == 1){
                            containerName1 = (String)containerClassPO.get("RecordName");
                            
                        }
                    else if(keyCount == counter){
                        containerName2 = (String)containerClassPO.get("RecordName");
                    }
                    
                    else{
                        if((keyCount-1) == counter){
                            containerName1 = containerName1 + (String)containerClassPO.get("RecordName");
                        }
                        else{
                            containerName1 = containerName1 + (String)containerClassPO.get("RecordName") + ", ";
                        }
                    }    
                    
                    counter++;
                    
                }

                String mErrorMessage = "";
                // A single container uses the {NAME_CONTAINER} template. Two or more use
                // {CON1}/{CON2}.
                if(keyCount == 1){
                    mErrorMessage = CommonUtilBean.getMessageFailSafe("ACO_MAX_CONTINER_NUMBER");
                    mErrorMessage = mErrorMessage.replace("{NAME_CONTAINER}", containerName1);
                }
                else{
                    mErrorMessage = CommonUtilBean.getMessageFailSafe("ACO_MAX_CONTAINER_EXCEEDED");
                    mErrorMessage = mErrorMessage.replace("{CON1}", containerName1);
                    mErrorMessage = mErrorMessage.replace("{CON2}", containerName2);
                } 
                HashMap<String, Integer> prodIdsAndQuant = new HashMap<String, Integer>();
                HashMap<String, String> orderIds = new HashMap<String, String>();
                // The map is keyed by product id. If two required containers report the same
                // product, the later quantity wins.
                for (Map.Entry<String, ContainerProdQtyBean> entry : reqContainers.entrySet()) {
                      ContainerProdQtyBean prodBean = entry.getValue();
                      prodIdsAndQuant.put(prodBean.getProdId(),prodBean.getQuantity());           
                }
                // These page-flow values let the container error flow act on this order and its
                // legal entity.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.ProductIdsandQuant}",prodIdsAndQuant);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.LegalEntity}",legalEntityId);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemID}",orderId);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.isOrder}",Boolean.TRUE);
                    
                __ORACO__OrderDSD_cBean orderService = new __ORACO__OrderDSD_cBean();
                orderService.showContainerErrorMessage(mErrorMessage);
                return "";
            }

            //Create Invoice from Delivered Quantities and Order Lines
            String isInvoiceCreated = createInvoiceForOrder(null, orderId);
            
            // Only the exact string "false" counts as failure. Any other value continues to the
            // container transaction records.
            if (isInvoiceCreated.equals("false")) {
                AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}",
                                              CommonUtilBean.getMessageFailSafe("Header.Warning1"));
                AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}",
                                              CommonUtilBean.getMessageFailSafe("ACO_INVOICE_ORDER"));
                AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}",
                                              "warning");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}",
                                              "");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}",
                                              "reloadBack");
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "showAlertPopup1",
                                                                          new Object[] {

                                                                          });
                return "";

            } else { //Invoice has been created, now create ContainerClassTxn records
                
                // Container transaction records are created only after the invoice exists.
                createContainerClassTxnRecords(orderId);                
            }
            Boolean showInContactsApp =
                (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.showInContactsApp}");
            // When the contacts-app flag is set, the new invoice's id and record name from
            // pageFlowScope are passed to the contacts app for signing.
            if (showInContactsApp) {
                String accountId =
                    (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
                String invoiceId =
                    (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.invoiceId}");
                String invoiceNumber =
                    (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.invRecordName}");
                super.invokeContactsAppSignAction(invoiceId, "__ORACO__InvoiceDSD_c",
                                                  invoiceNumber, "Invoice",
                                                  accountId,
                                                  "__ORACO__InvoiceLineDSD_c");
            }

        } 
        catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

        return "gotoInvoice";
    }
    
    /**
     * The row is hidden rather than removed from the collection. Setting its delivered quantity to
     * 0 keeps it out of the delivery product map in deliverOrder.
     */
    public void deleteDeliverOrderItem(String rowKey) {
        final String LOG_METHOD = "deleteDeliverOrderItem()";
        try {
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
            PersistenceObject po =
                _getPOFromRowKey((CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cDeliver"),rowKey);
            //Want to remove the item from list
            po.putXXX("renderRow", "false");
            po.put("__ORACO__QuantDelAtCreate_c", "0");
             
            // deliverOrderSize must already be set in pageFlowScope. A null value throws here and
            // is only logged. Each call decrements it by one, so deleting the same row twice
            // counts it twice.
            Integer deliverOrderSizeTemp =
                (Integer)AdfmfJavaUtilities.getELValue("#{pageFlowScope.deliverOrderSize}");
            deliverOrderSizeTemp--;
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.deliverOrderSize}",
                                          deliverOrderSizeTemp);
            // The refresh and flush make the hidden row and the new count show up without
            // reloading the page.
            providerChangeSupport.fireProviderRefresh("__ORACO__OrderLineDSD_cDeliver");
            AdfmfJavaUtilities.flushDataChangeEvent();
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

    }

}
