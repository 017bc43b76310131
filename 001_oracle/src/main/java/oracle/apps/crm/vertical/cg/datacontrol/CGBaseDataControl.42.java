package oracle.apps.crm.vertical.cg.datacontrol;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__ShipmentDSD_c.__ORACO__ShipmentDSD_cBean;
import oracle.apps.crm.vertical.cg.ui.bean.containerProdQty.ContainerProdQtyBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;

public class CGBaseDataControl extends BaseMobileDataControl {

    private final Class LOG_CLASS = this.getClass();

    
    /**
     * Delivers the given shipments and orders and returns a navigation outcome: "gotoPayments"
     * once invoices exist, or "false" when a container popup must be answered first. With
     * deliverWithoutPrompt the container checks are skipped. With buyContainers, required
     * containers are invoiced with each shipment or order. Otherwise eligibility is only checked,
     * and delivery happens only if every item passes and no returnable containers are present.
     */
    public String deliverMultipleShipments(List<String> shipmentIds,
                                           List<String> orderIds,
                                           boolean buyContainers,
                                           boolean deliverWithoutPrompt) {
        
        final String LOG_METHOD =
            "deliverMultipleShipments() - " + shipmentIds + " ;" + orderIds + " ;" + buyContainers;
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "deliverMultipleShipments() called with params: " +
                shipmentIds + " ;" + orderIds + " ;" + buyContainers + " ;" + deliverWithoutPrompt);
        boolean canDeliverShipments = true;
        boolean canDeliverOrders = true;
        List<String> invoiceList = new ArrayList<String>();
        ArrayList<String> shipmentDSDQueryNames =
            new ArrayList<String>(Arrays.asList(new String[] { "searchByShipmentId" }));
        ArrayList<String> shipmentLineDSDQueryNames =
            new ArrayList<String>(Arrays.asList(new String[] { "default" }));
        ArrayList<String> defaultQueryNames =
            new ArrayList<String>(Arrays.asList(new String[] { "default" }));
        
        // Any exception is logged and the method still falls through to "gotoPayments" with
        // whatever invoices were collected before the failure.
        try {
            if (deliverWithoutPrompt) {
                invoiceList = directDeliverMultipleShipment(shipmentIds, orderIds);
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Invoice List: " + invoiceList);
                fetchMultiInvoiceParams(invoiceList);
                return "gotoPayments";
            } else {
                HashMap<String, ContainerProdQtyBean> reqContainers =
                    new HashMap<String, ContainerProdQtyBean>();
                // These two maps are shared across all shipments and orders, so limits are checked
                // against the running totals of the whole batch, not per item.
                HashMap<String, Integer> allContReturnsMap = new HashMap<String, Integer>();
                HashMap<String, Integer> cumulativeQuantities = new HashMap<String, Integer>();
                for (String currShipmentId : shipmentIds) {
                    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "currShipmentId: " + currShipmentId);
                    HashMap<String, String> prodIdsAndQuantity =
                        new HashMap<String, String>();
                    // The shipment query reads its key from pageFlowScope.itemKey, so it has to be
                    // set before the fetch on each pass.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", currShipmentId);
                    fetchObjects("__ORACO__ShipmentDSD_cMaster",
                                 shipmentDSDQueryNames, 0, 1, null,
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    // Shipment lines are fetched with a range of 0 to 499; lines beyond that range
                    // are not counted.
                    fetchObjects("__ORACO__ShipmentLineDSD_cMaster",
                                 shipmentLineDSDQueryNames, 0, 499,
                                 null,
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    CollectionOfPersistenceObjects shipmentCollection =
                        (CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentDSD_cMaster");
                    CollectionOfPersistenceObjects shipmentLineCollection =
                        (CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentLineDSD_cMaster");

                    if (!CommonUtilBean.isEmpty(shipmentCollection)) {
                        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, shipmentCollection);

                        PersistenceObject currentShipment =
                            (PersistenceObject)shipmentCollection.get(0);
                        String legalEntityId =
                            (String)currentShipment.get("__ORACO__LegalEntity_Id_c");
                        for (int j = 0; j < shipmentLineCollection.size(); j++) {
                            PersistenceObject currentShipmentLine =
                                (PersistenceObject)shipmentLineCollection.get(j);
                            // If two lines carry the same product, the later line's quantity
                            // replaces the earlier one in this map.
                            prodIdsAndQuantity.put((String)currentShipmentLine.get("__ORACO__Product_Id_c"),
                                                    (String)currentShipmentLine.get("__ORACO__Quantity_c"));
                        }
                        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "prodIdsAndQuantity: " +
                                prodIdsAndQuantity);
                        // Without buyContainers, this overload also adds this item's quantities
                        // into the shared cumulative and returns maps.
                        if (!buyContainers) {
                            reqContainers =
                                checkShipmentEligibleForShipping(prodIdsAndQuantity,
                                                                 legalEntityId,
                                                                 currShipmentId,
                                                                 cumulativeQuantities,
                                                                 allContReturnsMap);
                            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "reqContainers: " + reqContainers);
                        }
                        // With buyContainers, every shipment is invoiced right away, one at a
                        // time, and its status is set to delivered as soon as its invoice is
                        // created.
                        if (buyContainers) {
                            reqContainers =
                                    checkShipmentEligibleForShipping(prodIdsAndQuantity,
                                                                     legalEntityId,
                                                                     currShipmentId);
                            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "reqContainers: " + reqContainers);

                            HashMap<String, Integer> finalProductIdsAndQuant =
                                new HashMap<String, Integer>();
                            HashMap<String, Integer> containerIdsAndQuant =
                                new HashMap<String, Integer>();

                            for (Map.Entry<String, ContainerProdQtyBean> entry :
                                 reqContainers.entrySet()) {
                                ContainerProdQtyBean prodBean = entry.getValue();
                                finalProductIdsAndQuant.put(prodBean.getProdId(),
                                                            prodBean.getQuantity());
                            }
                            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "finalProductIdsAndQuant: " +
                                    finalProductIdsAndQuant);
                            // getProdIdsForContainers hands its result back through
                            // pageFlowScope.containerIdsAndQuant, which is read right after. When
                            // nothing is required, the empty map goes to invoice creation instead.
                            if (!finalProductIdsAndQuant.isEmpty()) {
                                getProdIdsForContainers(finalProductIdsAndQuant, legalEntityId,
                                                        currShipmentId);
                                containerIdsAndQuant =
                                        (HashMap<String, Integer>)AdfmfJavaUtilities.getELValue("#{pageFlowScope.containerIdsAndQuant}");
                            }
                            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "containerIdsAndQuant: " +
                                    containerIdsAndQuant);

                            String invoiceId =
                                createInvoiceForShipment(containerIdsAndQuant, currShipmentId);
                            // Invoice creation reports failure with the string "false" instead of
                            // an id; the shipment status is changed only on success.
                            if (!invoiceId.equals("false")) {
                                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "NewInvoiceId: " + invoiceId);
                                invoiceList.add(invoiceId);
                                changeShipmentStatus(shipmentCollection, currentShipment);
                                createContainerClassTxnRecords(currShipmentId);
                            } else {
                                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                        "Invoice Not created for shipment: " + currShipmentId);
                            }
                        } else {
                            // A shipment that needs containers blocks delivery of the whole batch,
                            // but the loop goes on so that every item's needs are collected for
                            // the popup.
                            if (!reqContainers.isEmpty()) {
                                canDeliverShipments = false;
                                updateAllContReturnsMap(allContReturnsMap, reqContainers);
                            }
                        }
                    }
                }
                for (String currOrderId : orderIds) {
                    HashMap<String, String> prodIdsAndQuantity =
                        new HashMap<String, String>();
                    // The order queries read their key from pageFlowScope.orderId.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderId}", currOrderId);
                    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "currOrderId: " + currOrderId);
                    fetchObjects("__ORACO__OrderDSD_cDeliver", defaultQueryNames, 0, 1,
                                 null,
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    fetchObjects("__ORACO__OrderLineDSD_cDeliver",
                                 defaultQueryNames, 0, 499, null,
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    CollectionOfPersistenceObjects deliverOrderColl =
                        (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cDeliver");
                    CollectionOfPersistenceObjects deliverOrderLineColl =
                        (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cDeliver");
                    // Blank order ids are skipped here as well as when orders are delivered
                    // directly.
                    if (!(CommonUtilBean.isEmpty(deliverOrderColl) || StringUtils.isEmptyTrim(currOrderId))) {
                        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "deliverOrderColl: " + deliverOrderColl);
                        PersistenceObject orderPO = (PersistenceObject)deliverOrderColl.get(0);
                        String legalEntityId =
                            (String)orderPO.get("__ORACO__LegalEntity_Id_c");

                        String objectName = "Order";
                        PersistenceObject pOrderPO =
                            (PersistenceObject)deliverOrderColl.get(0);
                        // The order's signature is copied and both order types are committed
                        // before the container check, so this happens even if the order is not
                        // delivered in this call.
                        copySignatureToAttachment(pOrderPO, objectName, Boolean.FALSE);
                        super.commitType("__ORACO__OrderDSD_cDeliver");
                        super.commitType("__ORACO__OrderLineDSD_cDeliver");

                        for (PersistenceObject deliverOrderLine : deliverOrderLineColl) {
                            String quantityStr =
                                (String)deliverOrderLine.get("__ORACO__QuantDelAtCreate_c");
                            Integer quantity = 0;
                            // Lines with a blank or zero quantity at creation are left out, so
                            // they add nothing to the container needs.
                            if (null != quantityStr && !quantityStr.isEmpty()) {
                                quantity = Integer.valueOf(quantityStr);
                            }
                            if (quantity > 0) {
                                prodIdsAndQuantity.put((String)deliverOrderLine.get("__ORACO__Product_Id_c"),
                                                        (String)deliverOrderLine.get("__ORACO__QuantDelAtCreate_c"));
                            }
                        }
                        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "prodIdsAndQuantity: " +
                                prodIdsAndQuantity);
                        if (!buyContainers) {
                            reqContainers =
                                    checkShipmentEligibleForShipping(prodIdsAndQuantity,
                                                                     legalEntityId,
                                                                     currOrderId,
                                                                     cumulativeQuantities,
                                                                     allContReturnsMap);
                            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "reqContainers: " + reqContainers);
                        }
                        if (buyContainers) {
                            reqContainers =
                                    checkShipmentEligibleForShipping(prodIdsAndQuantity,
                                                                     legalEntityId,
                                                                     currOrderId);
                            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "reqContainers: " + reqContainers);

                            HashMap<String, Integer> finalProductIdsAndQuant =
                                new HashMap<String, Integer>();
                            HashMap<String, Integer> containerIdsAndQuant =
                                new HashMap<String, Integer>();

                            for (Map.Entry<String, ContainerProdQtyBean> entry :
                                 reqContainers.entrySet()) {
                                ContainerProdQtyBean prodBean = entry.getValue();
                                finalProductIdsAndQuant.put(prodBean.getProdId(),
                                                            prodBean.getQuantity());
                            }
                            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "finalProductIdsAndQuant: " +
                                    finalProductIdsAndQuant);
                            if (!finalProductIdsAndQuant.isEmpty()) {
                                getProdIdsForContainers(finalProductIdsAndQuant, legalEntityId,
                                                        currOrderId);
                                containerIdsAndQuant =
                                        (HashMap<String, Integer>)AdfmfJavaUtilities.getELValue("#{pageFlowScope.containerIdsAndQuant}");
                            }
                            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "containerIdsAndQuant: " +
                                    containerIdsAndQuant);

                            String invoiceId =
                                createInvoiceForOrder(containerIdsAndQuant, currOrderId);
                            if (!invoiceId.equals("false")) {
                                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "NewInvoiceId: " + invoiceId);
                                invoiceList.add(invoiceId);
                                createContainerClassTxnRecords(currOrderId);
                            } else {
                                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                        "Invoice Not created for order: " + currOrderId);
                            }
                        } else {
                            if (!reqContainers.isEmpty()) {
                                canDeliverOrders = false;
                                updateAllContReturnsMap(allContReturnsMap, reqContainers);
                            }
                        }
                    }
                }
                if (!buyContainers) {
                    // Container limits exceeded or returnable containers present: let the user decide first
                    if (!canDeliverShipments || !canDeliverOrders) {
                        // The popup reads the combined container needs from
                        // applicationScope.allContReturnsHashMap, so the map must be stored before
                        // the popup is shown.
                        AdfmfJavaUtilities.setELValue("#{applicationScope.allContReturnsHashMap}",
                                   allContReturnsMap);
                        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "allContReturnsMap: " + allContReturnsMap);
                        Object jsOutput =
                            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                      "showContainerAlertPopup",
                                                                                      new Object[] { });
                        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Output of invoke js is " +
                                jsOutput);
                        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                "Max allowable limit exceeded!!! ");
                        return "false";
                    } else if (__ORACO__ShipmentDSD_cBean.containsReturnableContainers(shipmentIds, orderIds)) {
                            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                      "showContainerAlertPopup2",
                                                                                      new Object[] { });
                            return "false";
                    } else {
                        // Direct delivery is reached only when every item passed the checks. With
                        // buyContainers the items were already invoiced inside the loops, so
                        // nothing more is done here.
                        invoiceList = directDeliverMultipleShipment(shipmentIds, orderIds);

                    }
                }
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Invoice List: " + invoiceList);
        fetchMultiInvoiceParams(invoiceList);
        return "gotoPayments";
    }

    /**
     * Creates invoices with no container quantities for every shipment and every non-blank order,
     * and marks each invoiced shipment as delivered. An exception stops the rest of the batch, and
     * the invoices created before it are still returned.
     */
    private List<String> directDeliverMultipleShipment(List<String> shipmentIds,
                                                       List<String> orderIds) {
        final String LOG_METHOD = "directDeliverMultipleShipment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "directDeliverMultipleShipment()");
        ArrayList<String> shipmentDSDQueryNames =
            new ArrayList<String>(Arrays.asList(new String[] { "searchByShipmentId" }));
        List<String> invoiceList = new ArrayList<String>();
        try {
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                    "Non Payment Flow: can deliver shipments and orders ");
            for (String currShipmentId : shipmentIds) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", currShipmentId);
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "currShipmentId: " + currShipmentId);
                fetchObjects("__ORACO__ShipmentDSD_cMaster",
                             shipmentDSDQueryNames, 0, 1, null,
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects shipmentCollection =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentDSD_cMaster");
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "shipmentCollection: " + shipmentCollection);
                String invoiceId = createInvoiceForShipment(null, currShipmentId);
                if (!invoiceId.equals("false")) {
                    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "NewInvoiceId: " + invoiceId);
                    invoiceList.add(invoiceId);
                    // This assumes the fetch returned at least one shipment; an empty collection
                    // throws and ends the batch.
                    changeShipmentStatus(shipmentCollection,
                                         (PersistenceObject)shipmentCollection.get(0));
                    createContainerClassTxnRecords(currShipmentId);
                } else {
                    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                            "Invoice Not created for shipment: " + currShipmentId);
                }
            }
            for (String currentOrderId : orderIds) {
                if (StringUtils.isEmptyTrim(currentOrderId)) {
                    continue;
                }
                String invoiceId = createInvoiceForOrder(null, currentOrderId);
                if (!invoiceId.equals("false")) {
                    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "NewInvoiceId: " + invoiceId);
                    invoiceList.add(invoiceId);
                    createContainerClassTxnRecords(currentOrderId);
                } else {
                    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                            "Invoice Not created for order: " + currentOrderId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return invoiceList;
    }

    /**
     * Turns the loan map cached under the item id into container-class transactions and account
     * balance updates. The cached value is a map's toString form, e.g. "{C1=2, C2=5}", giving C1
     * to 2 and C2 to 5; an entry without "=" or with a non-integer quantity throws here and is not
     * caught.
     */
    protected void createContainerClassTxnRecords(String itemId) {
        OfflineCache offCache = new OfflineCache();
        String containersToLoanStr = offCache.getPreference(itemId);
        HashMap<String, Integer> containersToLoan =
            new HashMap<String, Integer>();
        HashMap<String, String> containerTxnParams =
            new HashMap<String, String>();
        if (containersToLoanStr != null && !containersToLoanStr.isEmpty()) {
            // The cached value is cleared before parsing so the same loans are not booked again
            // for this item on a later call.
            offCache.addPreference(itemId, "");
            // Remove curly brackets from both ends
            containersToLoanStr =
                    containersToLoanStr.substring(1, containersToLoanStr.length() - 1);
            //Create key value pair
            String[] keyValuePairs = containersToLoanStr.split(",");
            for (String pair : keyValuePairs) {
                String[] entry = pair.split("=");
                containersToLoan.put(entry[0].trim(),
                                     new Integer(entry[1].trim()));
            }
        }
        if (!containersToLoan.isEmpty()) {
            for (Map.Entry<String, Integer> entry :
                 containersToLoan.entrySet()) {
                String containerClassId = entry.getKey();
                Integer quantity = entry.getValue();
                // The delivered quantity is added to the stored balance, e.g. balance "10" plus 2
                // becomes "12". A null or non-numeric balance makes Integer.valueOf throw.
                Integer updatedQuantity = null;
                // The same params map is reused for every container class; each put overwrites the
                // previous entry's values before the transaction is created.
                containerTxnParams.put("__ORACO__ContainerClass_Id_c",
                                       containerClassId);
                containerTxnParams.put("__ORACO__Quantity_c",
                                       quantity.toString());
                containerTxnParams.put("__ORACO__TransactionType_c",
                                       "ORA_ACO_DELIVERY");
                createContainerClassTxn(containerTxnParams);
                String accountId =
                    (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
                String curBalance =
                    fetchCurrentBalanceFromAccountContainerClass(accountId,
                                                                 containerClassId);
                
                updatedQuantity =
                        Integer.valueOf(curBalance) + quantity;
                commitCurrentBalanceFromAccountContainerClass(accountId,containerClassId,updatedQuantity.toString());                    
            }
        }
    }

    /**
     * Marks the shipment as processed and delivered, then saves it only if the before-save scripts
     * allow it. The UI status is refreshed only after a save. Script messages are shown whether or
     * not the save happens.
     */
    protected void changeShipmentStatus(CollectionOfPersistenceObjects shipmentCollection,
                                        PersistenceObject currentShipment) {
        StringBuilder scriptOutcomeMsgs = new StringBuilder();
        currentShipment.put_internal("__ORACO__ProcessStatus_c",
                                     "ORA_ACO_PROCESS_STATUS_PROCESS");
        currentShipment.put_internal("__ORACO__ShipmentStatus_c",
                                     "ORA_ACO_SHIPMENT_DELIVERED");
        try {
            super.put("__ORACO__ShipmentDSD_cMaster", shipmentCollection);
            // The index 0 refers to the shipment held at the first position of the collection
            // stored just above.
            if (!raiseBeforeSaveEvent("__ORACO__ShipmentDSD_c",
                                      "__ORACO__ShipmentDSD_cMaster", 0,
                                      scriptOutcomeMsgs)) {
                super.commitType("__ORACO__ShipmentDSD_cMaster");
                raiseAfterSaveEvent("__ORACO__ShipmentDSD_c",
                                    "__ORACO__ShipmentDSD_cMaster", 0,
                                    scriptOutcomeMsgs);
                HashMap<String, String> mStatusLookupCode =
                    fetchLookupsInHashMap("ORA_ACO_SHIPMENT_DELIVERED");
                // Only the display field is set to the lookup's meaning; the change event is fired
                // by hand so that bound UI picks it up.
                currentShipment.putXXX("ShipmentStatus",
                                       mStatusLookupCode.get("ORA_ACO_SHIPMENT_DELIVERED"));
                currentShipment.propertyChangeSupport.firePropertyChange("ShipmentStatus",
                                                                         "",
                                                                         currentShipment.get("ShipmentStatus"));
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShipmentStatus}",
                           mStatusLookupCode.get("ORA_ACO_SHIPMENT_DELIVERED"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ScriptingUtil.showAlert(scriptOutcomeMsgs);
    }
    
}
