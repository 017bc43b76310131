package oracle.apps.crm.vertical.cg.datacontrol;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.bean.scripting.ScriptException;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.DateUtils;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Data control for consumer-goods orders; adds the flow that turns a booked order into a new
 * revision and returns its shipped stock to van inventory.
 */
public class CGBaseDataControl extends BaseMobileDataControl {

    private final Class LOG_CLASS = getClass();
    
    private AppUtilBean appUtilBean = new AppUtilBean();

    /**
     * Creates a revision of a booked order: copies the header and its lines into new rows, marks
     * the old header obsolete, fires the save scripts, then marks the order's shipments updated
     * and restocks their quantities. Returns the new header, or null when the order detail
     * collection is empty or when a non-script exception is caught and logged. Throws
     * ScriptException when a before-save script fails, after the header may already be committed.
     */
    public PersistenceObject editBookedOrder(
        PersistenceObject mCurrentOrder, 
        String pEditOrderSource) throws ScriptException {

        final String LOG_METHOD = "editBookedOrder()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        PersistenceObject mOrderEditBooked = null;
        String mEditOrderId = null;
        String mOrderName = null;
        String mOldOrderId = null;
        // Read before the try so that express-delivery edits can point the new order at the
        // shipment being delivered.
        final String mShipmentId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.ShipmentId}");
        final String mShipmentName = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.ShipmentName}");
        StringBuilder scriptOutcomeMsgs = new StringBuilder();
        boolean hasFailed = false;

        try {
            // Fetch the header of the current order
            CollectionOfPersistenceObjects mCurrentOrderCollection  = 
                (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cDetail");          
            if (CommonUtilBean.isEmpty(mCurrentOrderCollection)) {
                // Nothing to edit; returns null without logging method exit.
                return mOrderEditBooked;
            }
            CollectionOfPersistenceObjects accountCollection  = (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
            PersistenceObject priceBookPO = null;
            String taxRule = null;
            PersistenceObject curAccount = null;
            PersistenceObject mpriceBookItem = null;
            if(!CommonUtilBean.isEmpty(accountCollection)){
                curAccount = (PersistenceObject)accountCollection.get(0);
            }

            // Fails when the account collection is empty, since curAccount stays null; the
            // exception is caught below and the method returns null.
            String mActivityAccountId = (String)curAccount.get("Id");

            String fromSource = "order";
            // Tax helpers read this scope value to know they are pricing an order.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.fromSourceforTaxCalculation}", fromSource);
            
            String priceBookId = 
                (String)curAccount.get("OrganizationDEO___ORACO__PriceBook_Id_c");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.priceBookId}", priceBookId);
            CollectionOfPersistenceObjects priceBookCollection = null;
            // A null price book id throws here and ends the edit through the generic catch.
            if(!priceBookId.isEmpty()){
                ArrayList<String> queryNames4 = new ArrayList<String>();
                // In demo mode no query name is passed, so the fetch uses the unfiltered default.
                if (!isDemoMode()) {
                    queryNames4.add("searchByPriceBookId");
                }
                fetchObjects("priceBookHeadersMaster", 
                             queryNames4, 0, 499, 
                             "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                priceBookCollection = 
                        (CollectionOfPersistenceObjects)super.get("priceBookHeadersMaster");
                if (CommonUtilBean.isEmpty(priceBookCollection)) {
                        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, 
                                                   "Pricebook collection was empty for account " +
                                                   mActivityAccountId +
                                                   " for Order ");
                }
            }
            // Only the first price book header is used; priceBookPO stays null when none was
            // fetched.
            if(null!=priceBookCollection && priceBookCollection.size()>0){
                priceBookPO = (PersistenceObject)priceBookCollection.get(0);
            }
                  
            CollectionOfPersistenceObjects mCurrentOrderLineCollection = null;
            // Snapshot of the old lines, because the live line collection is replaced by an empty
            // one before the new lines are built.
            CopyOnWriteArrayList<PersistenceObject> mCurrentOrderLineCOW = new CopyOnWriteArrayList<PersistenceObject>();
            int mRevisionNumber = 0;
            
            if(null!=mCurrentOrder){
                mOrderName = (String)mCurrentOrder.get("RecordName");
                mOldOrderId = (String)mCurrentOrder.get("Id");
                 
                /*
                 * Fetch PO OrderLines
                 */                
                 mCurrentOrderLineCollection  = 
                    (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");     
                 // Throws if the order line collection is absent; the failure is logged and null
                 // is returned.
                 mCurrentOrderLineCOW.addAll(mCurrentOrderLineCollection);
                                
            /**
             * Create New PO
             * 
             */
                JSONObject empty = Utility.readJsonFromString("{}");
                TypeLibrary tlib = TypeLibrary.getInstance();
                
                PersistenceObject mEditOrderRow = new PersistenceObject(tlib.getTypeDefinition("__ORACO__OrderDSD_cDetail"),
                                                                        empty, Boolean.valueOf(true));
                // Marked new so commit inserts a separate header instead of updating the old one.
                mEditOrderRow.setNewObject(true);               
                for(Map.Entry<String, Object> entry : mCurrentOrder.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    // Keys in ORDER_ATTRIBUTE_EXCEPTION are left out of the copy, so the new row
                    // gets its own values for them.
                    if(!CommonConstants.ORDER_ATTRIBUTE_EXCEPTION.contains(key)){
                        mEditOrderRow.putXXX(key, value); 
                    }
                }
                // The revision is flagged as an update request, not a cancellation.
                mEditOrderRow.putXXX("__ORACO__UpdateRequestFlag_c", true); 
                mEditOrderRow.putXXX("__ORACO__CancelRequestFlag_c", false);
                mEditOrderRow.putXXX("LastUpdateDate",DateUtils.currentTimeToString());                
                
                //Increment Revision Number on Order
                String mOrderRNString = (String)mEditOrderRow.get("__ORACO__OrderRN_c");
                if(null!=mOrderRNString){
                    // Assumes a numeric revision; for example "2" gives revision 3. A non-numeric
                    // value throws and ends the edit through the generic catch.
                    int mOrderRNInt = Integer.parseInt(mOrderRNString);
                    mRevisionNumber = mOrderRNInt + 1;
                    mEditOrderRow.putXXX("__ORACO__OrderRN_c", mRevisionNumber);
                    mEditOrderRow.putXXX("__ORACO__OrderRevisionDate_c", DateTimeUtil.dateToString(new Date()));
                    
                    // The record name is rebuilt from the order SSN and the new revision number,
                    // so each revision gets a distinct name.
                    mEditOrderRow.putXXX("RecordName", appUtilBean.generateShortRecordName(mEditOrderRow.get("__ORACO__OrderSSN_c"),mRevisionNumber));
                }
                
                // For express delivery, the revision keeps a reference to the shipment that
                // triggered it.
                if("EXPRESS_ORDER_DELIVERY".equals(pEditOrderSource)){
                    mEditOrderRow.putXXX("__ORACO__RefOrderSS_c", mShipmentId);
                    mEditOrderRow.putXXX("__ORACO__RefOrderSSN_c", mShipmentName);
                }
                //Set Order status as "Pending order Update"
                HashMap <String,String> mStatusLookupCode = fetchLookupsInHashMap("ORA_ACO_ORDER_STATUS");
                // The transient status shows the new header as pending update until the server
                // replies.
                mEditOrderRow.put("__transientData",JSONOfOrderStatusTransient("ORA_ACO_ORDER_STATUS_UPDATEREQ", mStatusLookupCode.get("ORA_ACO_ORDER_STATUS_UPDATEREQ")));
                
                // Inserted at index 0 because the before-save event and the read after commit both
                // address row 0.
                mCurrentOrderCollection.add(0, mEditOrderRow);
                               
                // Discards unsaved edits on the old header before it is marked obsolete.
                mCurrentOrder.reset();
                mCurrentOrder.put("__transientData",JSONOfOrderStatusTransient("OBSOLETE", "OBSOLETE"));
                super.put("__ORACO__OrderDSD_cDetail",mCurrentOrderCollection);    
                String recordName = (String)mEditOrderRow.get("RecordName");
                
                // All ten tax fields and the taxed total are zeroed so the tax pass below sums
                // them again from scratch instead of adding to the old amounts.
                mCurrentOrder.put("__ORACO__Tax1_c", BigDecimal.ZERO);
                mCurrentOrder.put("__ORACO__Tax2_c", BigDecimal.ZERO);
                mCurrentOrder.put("__ORACO__Tax3_c", BigDecimal.ZERO);
                mCurrentOrder.put("__ORACO__Tax4_c", BigDecimal.ZERO);
                mCurrentOrder.put("__ORACO__Tax5_c", BigDecimal.ZERO);
                mCurrentOrder.put("__ORACO__Tax6_c", BigDecimal.ZERO);
                mCurrentOrder.put("__ORACO__Tax7_c", BigDecimal.ZERO);
                mCurrentOrder.put("__ORACO__Tax8_c", BigDecimal.ZERO);
                mCurrentOrder.put("__ORACO__Tax9_c", BigDecimal.ZERO);
                mCurrentOrder.put("__ORACO__Tax10_c", BigDecimal.ZERO);
                mCurrentOrder.put("__ORACO__TotalOrderAmountWithTax_c",BigDecimal.ZERO);

                // Line-level tax is added only when the price book has no tax rule; otherwise the
                // OPA pass below computes tax. Quantity, unit price and total price must be
                // numeric strings.
                for (PersistenceObject mCurrentOrderLineRow : mCurrentOrderLineCollection) {

                    String orderLineProdId = (String)mCurrentOrderLineRow.get("__ORACO__Product_Id_c");
                    String quantity = (String)mCurrentOrderLineRow.get("__ORACO__Quantity_c");
                    String listPrice = (String)mCurrentOrderLineRow.get("__ORACO__UnitPrice_c");
                    String subTotalInvLine = (String)mCurrentOrderLineRow.get("__ORACO__TotalPrice_c"); 
                    // Looked up for each line product against the current account.
                    mpriceBookItem = fetchPriceBookItem(curAccount, orderLineProdId);
                    if (null != mpriceBookItem && !mpriceBookItem.isEmpty()) {
                        // Throws when the item is found but no price book header was fetched.
                        // taxRule keeps the value from the last line that had a price book item.
                        taxRule = (String)priceBookPO.get("__ORACO__TaxRule_c");
                        if(StringUtils.isEmpty(taxRule)){
                        addTaxForHeaderAndLines(mpriceBookItem, priceBookPO, mCurrentOrder, mCurrentOrderLineRow,
                                                    new BigDecimal(listPrice), new BigDecimal(subTotalInvLine), fromSource, Integer.parseInt(quantity));
                        }
                    }
                    
                }

              
                
                super.put("__ORACO__OrderLineDSD_cMaster",mCurrentOrderLineCollection); 
                //Calculate Tax using OPA
                if(!StringUtils.isEmpty(taxRule)){
                            populateInputOPABufferforOE(priceBookPO, curAccount, mCurrentOrderLineCollection, recordName);
                        calculateTaxUsingOPA();
                       }
                                        
                //Fire before save for New Order header   
                if(!raiseBeforeSaveEvent("__ORACO__OrderDSD_c", 
                                          "__ORACO__OrderDSD_cDetail", 
                                          0, 
                                          scriptOutcomeMsgs)) {
                    super.commitType("__ORACO__OrderDSD_cDetail",false);
                    //Fire After save for New Order header
                    raiseAfterSaveEvent("__ORACO__OrderDSD_c", 
                                        "__ORACO__OrderDSD_cDetail", 
                                        0, 
                                        scriptOutcomeMsgs);
                } else {
                    hasFailed = true;
                    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, 
                                                 "Error with script execution for Order Edit. Do not proceed with order lines edit");
                }
                
                // Read back after commit so the id is the one the commit assigned; the lines below
                // are linked to it.
                mEditOrderRow = (PersistenceObject)mCurrentOrderCollection.get(0);
                mOrderEditBooked = mEditOrderRow;
                mEditOrderId = (String)mEditOrderRow.get("Id");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.EditOrderId}",mEditOrderId);
                
                /*
                 * Create New PO lines
                 */
                int mLineNumber = 1;
                // The old line collection is replaced, so only the revision lines are saved under
                // this type.
                createEmptyCollection("__ORACO__OrderLineDSD_cMaster");
                CollectionOfPersistenceObjects mNewOrderLineCollection  = 
                    (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");                 
                Iterator<PersistenceObject> mCurrentOrderLineIterator = mCurrentOrderLineCOW.iterator();
                while(mCurrentOrderLineIterator.hasNext()){
                    PersistenceObject mEditOrderLine = mCurrentOrderLineIterator.next();
                    String mOrderLineId = (String)mEditOrderLine.get("Id");
                    // Each old line becomes a new line row on the revision, copied except for the
                    // excluded keys.
                    PersistenceObject mEditNewOrderLineRow = new PersistenceObject(tlib.getTypeDefinition("__ORACO__OrderLineDSD_cMaster"),
                                                                                   empty, Boolean.valueOf(true));
                    mEditNewOrderLineRow.setNewObject(true);
                    for(Map.Entry<String, Object> entry : mEditOrderLine.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        if(!CommonConstants.ORDER_ATTRIBUTE_EXCEPTION.contains(key)){
                            mEditNewOrderLineRow.putXXX(key, value); 
                        }
                    }
                    mEditNewOrderLineRow.putXXX("__ORACO__Order_Id_c", mEditOrderId);
                    // Only lines the user changed are flagged as update requests.
                    mEditNewOrderLineRow.putXXX("__ORACO__UpdateRequestFlag_c",mEditOrderLine.isDirty());
                    
                    // Line numbers restart at 1 for the revision, and only when the header carries
                    // a revision number.
                    if(null!=mOrderRNString){
                        //Set Increment Line Number and Revision Number
                        mEditNewOrderLineRow.putXXX("__ORACO__OrderLineLN_c", mLineNumber++);
                        mEditNewOrderLineRow.putXXX("__ORACO__OrderLineRN_c", mRevisionNumber);
                        mEditNewOrderLineRow.putXXX("__ORACO__OrderLRevisionDate_c", DateTimeUtil.dateToString(new Date()));
                        mEditNewOrderLineRow.putXXX("RecordName", appUtilBean.generateRecordName());
                    }
                    
                    if("EXPRESS_ORDER_DELIVERY".equals(pEditOrderSource)){

                        String mQuantity = (String)mEditOrderLine.get("__ORACO__Quantity_c");
                        // Null or blank quantity is stored as "0", so the delivered-at-create
                        // field always holds a numeric string.
                        if(null != mQuantity && !mQuantity.isEmpty())
                            mEditNewOrderLineRow.putXXX("__ORACO__QuantDelAtCreate_c", mQuantity);
                        else
                            mEditNewOrderLineRow.putXXX("__ORACO__QuantDelAtCreate_c", "0");
                    }
                    // Set Order line source                
                    if(Utility.isLocalPrimaryKey(mOrderLineId)){
                        mEditNewOrderLineRow.put("__transientData",JSONOfOrderLineSourceTransient("LOCAL"));
                    }else{
                        mEditNewOrderLineRow.put("__transientData",JSONOfOrderLineSourceTransient("SERVER"));
                    }
                    mNewOrderLineCollection.add(mEditNewOrderLineRow);
                    // Clears pending edits on the old line once they have been copied into the new
                    // one.
                    mEditOrderLine.reset();
                }
                
                /*
                 * Create New PO lines when deleting an existing PO line
                 */
                ArrayList<String> deleteRowKeyListForOrderLine = 
                    (ArrayList<String>)AdfmfJavaUtilities.getELValue("#{applicationScope.deleteRowKeyList}");
                // Lines the user deleted are still sent, as zero-quantity update requests, so the
                // server sees them removed in the new revision.
                if(null!=deleteRowKeyListForOrderLine && deleteRowKeyListForOrderLine.size()>0){
                    // The scope order id points the default query at the old order's lines.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderId}",mOldOrderId);
                    ArrayList<String> mOldOrderLineQueryNames = new ArrayList<String>(Arrays.asList("default"));
                    
                    // This fetch replaces the line collection held by the data control;
                    // mNewOrderLineCollection keeps the new rows and is put back afterward.
                    fetchObjects("__ORACO__OrderLineDSD_cMaster", mOldOrderLineQueryNames, 
                                         0, 499, "default",
                                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    CollectionOfPersistenceObjects mOldOrderLinesCollection = 
                        (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");  
                    CopyOnWriteArrayList<PersistenceObject> mOldOrderLineCOW = new CopyOnWriteArrayList<PersistenceObject>();
                    mOldOrderLineCOW.addAll(mOldOrderLinesCollection); 

                    Iterator<PersistenceObject> mOldOrderLineIterator = mOldOrderLineCOW.iterator();
                    while(mOldOrderLineIterator.hasNext()){
                        PersistenceObject mOldOrderLine = mOldOrderLineIterator.next();
                        String mOldOrderLineId = (String)mOldOrderLine.get("Id");
                        if(deleteRowKeyListForOrderLine.contains(mOldOrderLineId)){
                            PersistenceObject mEditDeletedOrderLineRow = 
                                new PersistenceObject(tlib.getTypeDefinition("__ORACO__OrderLineDSD_cMaster"),
                                                      empty, Boolean.valueOf(true));
                            mEditDeletedOrderLineRow.setNewObject(true);
                            for(Map.Entry<String, Object> entry : mOldOrderLine.entrySet()) {
                                String key = entry.getKey();
                                Object value = entry.getValue();
                                if(!CommonConstants.ORDER_ATTRIBUTE_EXCEPTION.contains(key)){
                                    mEditDeletedOrderLineRow.putXXX(key, value); 
                                }
                            }
                            /*
                             *Set Update Request flag to true and Quantity to 0
                             */
                            mEditDeletedOrderLineRow.putXXX("__ORACO__UpdateRequestFlag_c",Boolean.TRUE);
                            // Both the quantity and the delivered-at-create quantity go to zero
                            // for a deleted line.
                            mEditDeletedOrderLineRow.putXXX("__ORACO__Quantity_c", "0");
                            mEditDeletedOrderLineRow.putXXX("__ORACO__QuantDelAtCreate_c", "0");
                            mEditDeletedOrderLineRow.putXXX("__ORACO__Order_Id_c",mEditOrderId);
                            
                            if(null!=mOrderRNString){
                                //Set Increment Line Number and Revision Number
                                mEditDeletedOrderLineRow.putXXX("__ORACO__OrderLineLN_c", mLineNumber++);
                                mEditDeletedOrderLineRow.putXXX("__ORACO__OrderLineRN_c", mRevisionNumber);
                                mEditDeletedOrderLineRow.putXXX("__ORACO__OrderLRevisionDate_c", DateTimeUtil.dateToString(new Date()));
                                mEditDeletedOrderLineRow.putXXX("RecordName", appUtilBean.generateRecordName());
                            }
                            // Set Order line source                
                            if(Utility.isLocalPrimaryKey(mOldOrderLineId)){
                                mEditDeletedOrderLineRow.put("__transientData",JSONOfOrderLineSourceTransient("LOCAL"));
                            }else{
                                mEditDeletedOrderLineRow.put("__transientData",JSONOfOrderLineSourceTransient("SERVER"));
                            }                            
                            
                            mNewOrderLineCollection.add(mEditDeletedOrderLineRow);
                        }
                    }
                }
                // Restores the revision lines, which the old-line fetch had replaced.
                super.put("__ORACO__OrderLineDSD_cMaster",mNewOrderLineCollection); 
                // Filled by the before-save pass and handed to the after-save pass.
                HashSet<Object> dirtyIds = new HashSet<Object>();
                
                //Fire before save for New Order lines   
                if(!hasFailed) {
    
                    // The save scripts run once for each line, keyed by RecordName.
                    if(!raiseBeforeSaveMultiRow((CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster"), 
                                             dirtyIds,
                                             "RecordName", 
                                             "__ORACO__OrderLineDSD_c", 
                                             "__ORACO__OrderLineDSD_cMaster", 
                                             scriptOutcomeMsgs)){
                        super.commitType("__ORACO__OrderLineDSD_cMaster",false);
                        //Fire After save for New Order lines
                        raiseAfterSaveMultiRow((CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster"), 
                                             dirtyIds,
                                             "RecordName", 
                                             "__ORACO__OrderLineDSD_c",  
                                             "__ORACO__OrderLineDSD_cMaster", 
                                             scriptOutcomeMsgs);
                    } else {
                        hasFailed = true;
                        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, 
                                                     "Error with script execution for Order Line before save.");
                    }
                } 
                // Script messages are shown whether or not a script failed.
                ScriptingUtil.showAlert(scriptOutcomeMsgs);
            }           
            if(hasFailed) {
                // Raised only after the alert, so the user sees the script messages before the
                // exception.
                throw new ScriptException("Error executing before save script - " + LOG_METHOD);
            }
            
            /*
             * Find the shipment and return the stock back into the inventory 
             */
            if (null != mEditOrderId) {
                
                ArrayList<String> mQueryNames = new ArrayList<String>();
                ArrayList<String> mQueryNamesShipmentLine = new ArrayList<String>();
                String mShipmentShapedTypeName = "__ORACO__ShipmentDSD_cMaster";
                String mShipmentLineShapedTypeName = "__ORACO__ShipmentLineDSD_cMaster";
                                     
                // Express delivery looks up the single shipment by id; other sources look up all
                // shipments by order number.
                if("EXPRESS_ORDER_DELIVERY".equals(pEditOrderSource)){
                    //If the source is Express Order Delivery:
                    mQueryNames.add("QBEShipmentId");
                    mQueryNamesShipmentLine.add("QBEShipmentId");                    
                 }else{
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderNumber}", mOrderName);
                    mQueryNames.add("searchByOrderNumber");
                    mQueryNamesShipmentLine.add("default"); 
                }
                
                fetchObjects(mShipmentShapedTypeName, mQueryNames, 0, 499, null,
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects mCurrentShipments = 
                    (CollectionOfPersistenceObjects)super.get(mShipmentShapedTypeName);
                if(null!=mCurrentShipments && mCurrentShipments.size()>0){
                    for(PersistenceObject mCurrentShipment : mCurrentShipments){
                        /*
                         * Set its status to Obsolete
                         */
                        mCurrentShipment.put("__transientData",JSONOfOrderStatusTransient("OBSOLETE", "Obsolete"));
                        
                        // The old shipment is marked updated so it is superseded by the shipment
                        // of the revision.
                        mCurrentShipment.put("__ORACO__ShipmentStatus_c", 
                                             "ORA_ACO_SHIPMENT_UPDATED");
                        
                        mCurrentShipment.put("__ORACO__ShipToAddress1_c","false");
                        String mCurrentShipmentId = (String)mCurrentShipment.get("Id");
                        // The shipment line query reads this scope value, so it must be set before
                        // each line fetch.
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}",mCurrentShipmentId);                        
                        fetchObjects(mShipmentLineShapedTypeName, mQueryNamesShipmentLine, 0, 499, 
                                         null,TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        CollectionOfPersistenceObjects mCurrentShipmentLines = 
                            (CollectionOfPersistenceObjects)super.get(mShipmentLineShapedTypeName);   
                        for(PersistenceObject mCurrentShipmentLine : mCurrentShipmentLines){
                            // Each shipped quantity goes back to sellable van stock as a restock
                            // addition. A null or non-numeric quantity throws and stops the
                            // remaining restocks.
                            updateVanInventoryCount(
                                        (String)mCurrentShipmentLine.get("__ORACO__Product_Id_c"), 
                                        (String)mCurrentShipmentLine.get("__ORACO__Product_c"), 
                                        Integer.valueOf((String)mCurrentShipmentLine.get("__ORACO__Quantity_c")), 
                                        "__ORACO__SellableQuantity_c", 
                                        "ORA_ACO_INVTRANS_RESTOCK_ADD", 
                                        Boolean.TRUE);
                        }
                    }
                    /*
                     * Apply changes to the shipments
                     */
                    super.put(mShipmentShapedTypeName, mCurrentShipments);
                    // Shipments are committed after all their lines are restocked.
                    super.commitType(mShipmentShapedTypeName, false);
                }
            }
        } catch (ScriptException se) {
            // Rethrown so callers can tell script failures apart from other errors, which are only
            // logged.
            throw se;
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return mOrderEditBooked;
    }
    



}
