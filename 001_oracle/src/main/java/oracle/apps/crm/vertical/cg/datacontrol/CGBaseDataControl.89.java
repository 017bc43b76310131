package oracle.apps.crm.vertical.cg.datacontrol;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.DateUtils;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl 
{

    private final Class LOG_CLASS = this.getClass();
    
    private AppUtilBean appUtilBean = new AppUtilBean();
    

    // Cancels the current order and all of its split orders: open orders are deleted,
    // others get a cancel request (as a new revision unless an update was requested).
    public String cancelOrder(String pOrderId) 
    {
        final String LOG_METHOD = "cancelOrder()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        StringBuilder scriptOutcomeMsgs = new StringBuilder();
        boolean hasFailed=false;
        try 
        {
            ArrayList<String> mAllOrderIds = new ArrayList<String>();
            ArrayList<String> orderDSDQueryNames =  new ArrayList<String>(Arrays.asList("searchByOrderId"));
            // The first fetch loads the detail for the order id already held in page scope; the
            // parameter given to this method is not used. An empty result navigates back and does
            // nothing.
            fetchObjects("__ORACO__OrderDSD_cDetail", orderDSDQueryNames, 
                                                0, 1, null,  
                                                TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
            CollectionOfPersistenceObjects mCurrentOrderCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderDSD_cDetail");
            if(CommonUtilBean.isEmpty(mCurrentOrderCollection))
            {
                 return "back";
            }
            else
            {
                PersistenceObject mCurrentOrder = (PersistenceObject) mCurrentOrderCollection.get(0);
                if(null != mCurrentOrder)
                {
                    String mCurrentOrderId = (String) mCurrentOrder.get("Id");
                    String mNumOfOrdersString = (String) mCurrentOrder.get("__ORACO__NumberOfOrders_c");
                    String mParentOrderId = (String) mCurrentOrder.get("__ORACO__ParentOrderID_c");
                    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Number Of Orders :: " + mNumOfOrdersString);
                    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Parent Order Id :: " + mParentOrderId);
                    // No order count means this is a single order that was never split. Only that
                    // order is checked and added.
                    if(null == mNumOfOrdersString || mNumOfOrdersString.isEmpty())
                    {
                        mAllOrderIds.add(mCurrentOrderId);
                        String mOrderTransientData = (String)mCurrentOrder.getTransientData();
                        JSONObject mOrderTransientJson = Utility.readJsonFromString(mOrderTransientData);
                        // Delivered or partially delivered orders cannot be cancelled. In that
                        // case the user is alerted, and an empty outcome keeps them on the page.
                        String mSplitOrderStatusCode = (String)mOrderTransientJson.get("OrderStatusCode");
                        if("ORA_ACO_ORDER_STATUS_DELIVERED".equals(mSplitOrderStatusCode) || "ORA_ACO_ORDER_STATUS_PARTIAL".equals(mSplitOrderStatusCode))
                        {
                            String mOrdercancelledFeature = AdfmfJavaUtilities.getFeatureId();
                            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(mOrdercancelledFeature, "navigator.notification.alert",
                                                                          new Object[]{"One or more order request have been delivered or partially delivered. Cannot process cancellation request.", 
                                                                                          null, "Warning", "Ok"});
                            return "";
                        }
                        ArrayList<String> mOrderQueryName = new ArrayList<String>();    
                        mOrderQueryName.add("default");
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.SplitOrderId}", mCurrentOrderId);
                        fetchObjects("__ORACO__OrderLineDSD_cSplitOrder", 
                                                                          mOrderQueryName, 
                                                                          0, 499, 
                                                                          "default",  
                                                                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
                        CollectionOfPersistenceObjects mSplitOrderLineCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cSplitOrder");
                        if(!CommonUtilBean.isEmpty(mSplitOrderLineCollection))
                        {
                            for(PersistenceObject mSplitOrderLinePO : mSplitOrderLineCollection)
                            {
                                String mQuantDelAtCreateString = (String)mSplitOrderLinePO.get("__ORACO__QuantDelAtCreate_c");
                                if(null != mQuantDelAtCreateString && !mQuantDelAtCreateString.isEmpty())
                                {
                                    // Any line with a quantity above 0 already delivered at
                                    // creation blocks the cancel, even if the order status is
                                    // still open. A value that is not numeric throws and ends in
                                    // the outer catch.
                                    int mQuantDelAtCreate = Integer.parseInt(mQuantDelAtCreateString);
                                    if(mQuantDelAtCreate > 0)
                                    {
                                        String mOrdercancelledFeature = AdfmfJavaUtilities.getFeatureId();
                                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(mOrdercancelledFeature, "navigator.notification.alert",
                                                                                      new Object[]{"One or more order request have been delivered or partially delivered. Cannot process cancellation request.", 
                                                                                                      null, "Warning", "Ok"});
                                        return "";
                                    }
                                }
                            }
                        }                        
                        
                    }
                    else
                    {
                        // A count of 1 or less is treated as a single order. A larger count
                        // fetches every sibling that shares the parent id.
                        int mNumOfOrders = Integer.parseInt(mNumOfOrdersString);
                        if(mNumOfOrders > 1)
                        {
                            ArrayList<String> mOrderQueryName = new ArrayList<String>();    
                            mOrderQueryName.add("default");
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ParentSplitOrderId}", mParentOrderId);
                            fetchObjects("__ORACO__OrderDSD_cSplitOrder", 
                                                                              mOrderQueryName, 
                                                                              0, 499, 
                                                                              "default",  
                                                                              TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
                            CollectionOfPersistenceObjects mSplitOrderCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderDSD_cSplitOrder");
                            if(!CommonUtilBean.isEmpty(mSplitOrderCollection))
                            {
                                // Runs before the status checks, so superseded revisions of one
                                // split are not checked or cancelled twice.
                                for(int i = 0; i < mSplitOrderCollection.size(); i++)
                                {
                                    removeOrderRevisionRedundancy(mSplitOrderCollection, i);
                                }
                                // Checks stop at the first delivered split, but only after earlier
                                // splits were added to the list. Nothing is changed until every
                                // split has passed.
                                for(PersistenceObject mSplitOrderPO : mSplitOrderCollection)
                                {
                                    String mOrderId = (String) mSplitOrderPO.get("Id");
                                    String mOrderTransientData = (String)mSplitOrderPO.getTransientData();
                                    JSONObject mOrderTransientJson = Utility.readJsonFromString(mOrderTransientData);
                                    String mSplitOrderStatusCode = (String)mOrderTransientJson.get("OrderStatusCode");
                                    if("ORA_ACO_ORDER_STATUS_DELIVERED".equals(mSplitOrderStatusCode) || "ORA_ACO_ORDER_STATUS_PARTIAL".equals(mSplitOrderStatusCode))
                                    {
                                        String mOrdercancelledFeature = AdfmfJavaUtilities.getFeatureId();
                                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(mOrdercancelledFeature, "navigator.notification.alert",
                                                                                      new Object[]{"One or more order request have been delivered or partially delivered. Cannot process cancellation request.", 
                                                                                                      null, "Warning", "Ok"});
                                        return "";
                                    }
                                    mAllOrderIds.add(mOrderId);
                                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.SplitOrderId}", mOrderId);
                                    fetchObjects("__ORACO__OrderLineDSD_cSplitOrder", 
                                                                                      mOrderQueryName, 
                                                                                      0, 499, 
                                                                                      "default",  
                                                                                      TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
                                    CollectionOfPersistenceObjects mSplitOrderLineCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cSplitOrder");
                                    if(!CommonUtilBean.isEmpty(mSplitOrderLineCollection))
                                    {
                                        for(PersistenceObject mSplitOrderLinePO : mSplitOrderLineCollection)
                                        {
                                            String mQuantDelAtCreateString = (String)mSplitOrderLinePO.get("__ORACO__QuantDelAtCreate_c");
                                            if(null != mQuantDelAtCreateString && !mQuantDelAtCreateString.isEmpty())
                                            {
                                                int mQuantDelAtCreate = Integer.parseInt(mQuantDelAtCreateString);
                                                if(mQuantDelAtCreate > 0)
                                                {
                                                    String mOrdercancelledFeature = AdfmfJavaUtilities.getFeatureId();
                                                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(mOrdercancelledFeature, "navigator.notification.alert",
                                                                                                  new Object[]{"One or more order request have been delivered or partially delivered. Cannot process cancellation request.", 
                                                                                                                  null, "Warning", "Ok"});
                                                    return "";
                                                }
                                            }
                                        }
                                    }                                    
                                }
                            }                            
                        }
                        else
                        {
                            mAllOrderIds.add(mCurrentOrderId);
                        }
                    }
                    
                    // A second pass changes data only after every order passed the delivery
                    // checks, so a blocked cancel leaves all orders untouched.
                    if ( null != mAllOrderIds && mAllOrderIds.size()> 0) 
                    {
                        for(int i = 0; i < mAllOrderIds.size(); i++)
                        {
                            String mOrderId = mAllOrderIds.get(i);
                            // This sets the orderId parameter read by the searchByOrderId fetch
                            // that follows, and that fetch replaces the detail collection for each
                            // order.
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderId}", mOrderId);
                            ArrayList<String> orderSplitQueryNames =  new ArrayList<String>(Arrays.asList("searchByOrderId"));
                            
                            fetchObjects("__ORACO__OrderDSD_cDetail", orderSplitQueryNames, 
                                                                0, 1, null,  
                                                                TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
                            CollectionOfPersistenceObjects mOrderCollectionOfSplitOrder = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderDSD_cDetail");
                            ArrayList<String> orderLineQueryNames =  new ArrayList<String>(Arrays.asList("default"));
                            
                            //read all the order lines for the current order
                            fetchObjects("__ORACO__OrderLineDSD_cMaster", orderLineQueryNames, 
                                                                              0, 499, "default",  
                                                                              TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
                            CollectionOfPersistenceObjects mOrderLineCollectionOfSplitOrder = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cMaster");
                            // The lines are copied into a separate list because the originals are
                            // deleted, or the collection gets new rows at index 0, while this list
                            // is walked. Walking a snapshot keeps the loop from seeing its own
                            // inserts.
                            CopyOnWriteArrayList<PersistenceObject> mCurrentOrderLineCOW = new CopyOnWriteArrayList<PersistenceObject>();
                            mCurrentOrderLineCOW.addAll(mOrderLineCollectionOfSplitOrder);
                            // Looked up once for each order, so the CANCELREQ display value
                            // matches the lookup table. A missing entry gives null as the meaning.
                            HashMap<String, String> mStatusLookupCode = fetchLookupsInHashMap("ORA_ACO_ORDER_STATUS");
                            if(!CommonUtilBean.isEmpty(mOrderCollectionOfSplitOrder))
                            {
                                PersistenceObject mSplitOrderPO = (PersistenceObject)mOrderCollectionOfSplitOrder.get(0);
                                String mTransientData = (String)mSplitOrderPO.getTransientData();
                                JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
                                String mOrderStatusCode = (String)mTransientJson.get("OrderStatusCode");
                                // Open orders have never been sent, so they are removed outright
                                // with their lines and route attachment. Orders waiting on an
                                // update request are changed in place. Every other status gets a
                                // new cancel-request revision while the old row stays kept.
                                if("ORA_ACO_ORDER_STATUS_OPEN".equals(mOrderStatusCode))
                                {
                                    // Promotion totals are reversed before the delete because the
                                    // order row must still exist for that step.
                                    calculateCumulativePromotionForOrder(mSplitOrderPO, "Cancel", Boolean.TRUE);
                                    super.deleteItem("__ORACO__OrderDSD_cDetail",mSplitOrderPO.getKey());
                                    Iterator<PersistenceObject> mCurrentOrderLineIterator = mCurrentOrderLineCOW.iterator();
                                    while (mCurrentOrderLineIterator.hasNext())
                                    {
                                        PersistenceObject mCurrentOrderLine = mCurrentOrderLineIterator.next();
                                        super.deleteItem("__ORACO__OrderLineDSD_cMaster", mCurrentOrderLine.getKey());
                                    }
                                    
                                    // Delete the route attachment titled with the order's record name
                                    OfflineCache offCache = new OfflineCache();
                                    String routeId = offCache.getPreference("__ORACO__Route_Id_c");
                                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", routeId);
                                    ArrayList<String> routeMasterQueryNames =  new ArrayList<String>();
                                    // In demo mode no query name is passed, so the fetch is not
                                    // narrowed by RouteId.
                                    if(!isDemoMode())
                                    {
                                        routeMasterQueryNames.add("default");
                                    }
                                    fetchObjects("__ORACO__Route_cMaster", routeMasterQueryNames, 
                                                                                  0, 1, "default", 
                                                                                  TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));  
                                    CollectionOfPersistenceObjects mCurrentRouteMasterCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__Route_cMaster");
                                    // The attachment is matched on Title against the order's
                                    // RecordName, so renaming either one breaks this deletion.
                                    for(PersistenceObject mCurrentRouteMasterPO: mCurrentRouteMasterCollection)
                                    {
                                        String title = (String)mSplitOrderPO.get("RecordName");
                                        deleteChildObject(mCurrentRouteMasterPO,"Attachment",title,"Title");
                                    }
                                    
                                }
                                else if("ORA_ACO_ORDER_STATUS_UPDATEREQ".equals(mOrderStatusCode))
                                {
                                    // The cancel reason comes from page-flow scope and must be set
                                    // before this method runs; if not, null is stored.
                                    String mCancelReason = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.OrderCancelReasonValue}");
                                    mSplitOrderPO.put("__ORACO__CancelReason_c", mCancelReason);     
                                    mSplitOrderPO.put("__ORACO__CancelRequestFlag_c",Boolean.valueOf(true));
                                    mSplitOrderPO.put("__ORACO__UpdateRequestFlag_c",Boolean.valueOf(false));
                                    mSplitOrderPO.put("LastUpdateDate", DateUtils.currentTimeToString());
                                    mSplitOrderPO.put("__transientData",JSONOfOrderStatusTransient("ORA_ACO_ORDER_STATUS_CANCELREQ", mStatusLookupCode.get("ORA_ACO_ORDER_STATUS_CANCELREQ")));
                                    super.put("__ORACO__OrderDSD_cDetail", mOrderCollectionOfSplitOrder);
                                    // The before-save script returns true to stop the save; in
                                    // that case nothing is committed and promotions are left
                                    // alone.
                                    if (!raiseBeforeSaveEvent("__ORACO__OrderDSD_c", "__ORACO__OrderDSD_cDetail", 0, scriptOutcomeMsgs)) 
                                    {
                                    super.commitType("__ORACO__OrderDSD_cDetail");
                                        raiseAfterSaveEvent("__ORACO__OrderDSD_c", "__ORACO__OrderDSD_cDetail", 0, scriptOutcomeMsgs);
                                        calculateCumulativePromotionForOrder(mSplitOrderPO, "Cancel", Boolean.FALSE);
                                    }
                                    else
                                    {
                                        hasFailed = true;
                                        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Error with script execution for Order Edit. Do not proceed with order lines edit");
                                    }           
                                }
                                else
                                {
                                    // Revision number stays 0 when the source order has no
                                    // revision field; the new order lines then keep their copied
                                    // revision fields.
                                    int mRevisionNumber = 0;
                                        JSONObject empty = Utility.readJsonFromString("{}");
                                        TypeLibrary tlib = TypeLibrary.getInstance();
                                        PersistenceObject mCancelOrderRow = new PersistenceObject(tlib.getTypeDefinition("__ORACO__OrderDSD_cDetail"), empty, Boolean.valueOf(true));
                                        mCancelOrderRow.setNewObject(true);
                                        for (Map.Entry<String, Object> entry : mSplitOrderPO.entrySet())
                                        {
                                            String key = entry.getKey();
                                            Object value = entry.getValue();
                                            // Attributes listed in ORDER_ATTRIBUTE_EXCEPTION are
                                            // not copied, so the new row gets its own values for
                                            // them instead of the source's.
                                            if(!CommonConstants.ORDER_ATTRIBUTE_EXCEPTION.contains(key))
                                            {
                                                mCancelOrderRow.putXXX(key, value);
                                            }
                                        }
                                        String mCancelReason = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.OrderCancelReasonValue}");
                                        mCancelOrderRow.put("__ORACO__CancelReason_c", mCancelReason);     
                                        mCancelOrderRow.put("__ORACO__CancelRequestFlag_c",Boolean.valueOf(true));
                                        mCancelOrderRow.put("__ORACO__UpdateRequestFlag_c",Boolean.valueOf(false));
                                        mCancelOrderRow.put("LastUpdateDate", DateUtils.currentTimeToString());
                                        // Example: an order at revision 2 produces a cancel
                                        // request at revision 3, and each copied line is stamped
                                        // with revision 3 too. A revision value that is not an
                                        // integer throws here, and the outer catch turns that into
                                        // "back" with nothing committed for this order.
                                        String mOrderRNString = (String)mCancelOrderRow.get("__ORACO__OrderRN_c");
                                        if(null != mOrderRNString)
                                        {
                                            int mOrderRNInt = Integer.parseInt(mOrderRNString);
                                            mRevisionNumber = mOrderRNInt+1;
                                            mCancelOrderRow.put("__ORACO__OrderRN_c",Integer.valueOf(mRevisionNumber));
                                            mCancelOrderRow.put("__ORACO__OrderRevisionDate_c", DateTimeUtil.dateToString(new Date()));
                                            mCancelOrderRow.put("RecordName",AppUtilBean.generateRecordNameRevision(mCancelOrderRow.get("RecordName"), mRevisionNumber));
                                        }
                                        mCancelOrderRow.put("__transientData", JSONOfOrderStatusTransient("ORA_ACO_ORDER_STATUS_CANCELREQ", mStatusLookupCode.get("ORA_ACO_ORDER_STATUS_CANCELREQ")));
                                        // The new row goes in at index 0, so the commit below
                                        // saves it and get(0) afterwards returns it. The old row
                                        // stays in the collection but is marked OBSOLETE.
                                        mOrderCollectionOfSplitOrder.add(0, mCancelOrderRow);
                                        mSplitOrderPO.put("__transientData", JSONOfOrderStatusTransient("OBSOLETE", "OBSOLETE"));
                                        super.put("__ORACO__OrderDSD_cDetail", mOrderCollectionOfSplitOrder);
                                        
                                        if (!raiseBeforeSaveEvent("__ORACO__OrderDSD_c", "__ORACO__OrderDSD_cDetail", 0, scriptOutcomeMsgs)) 
                                        {
                                            super.commitType("__ORACO__OrderDSD_cDetail");
                                        raiseAfterSaveEvent("__ORACO__OrderDSD_c", "__ORACO__OrderDSD_cDetail", 0, scriptOutcomeMsgs);
                                            
                                        }
                                        else
                                        {
                                            hasFailed = true;
                                            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Error with script execution for Order Edit. Do not proceed with order lines edit");
                                        }                                        
                                        // The row is read back after the commit so that the Id it
                                        // got on save is used as the parent of the copied lines.
                                        // If the before-save script vetoed the commit, this Id may
                                        // not be set.
                                        mCancelOrderRow = (PersistenceObject)mOrderCollectionOfSplitOrder.get(0);
                                        String mCancelOrderId = (String) mCancelOrderRow.get("Id");
                                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.cancelOrderId}", mCancelOrderId);
                                        Iterator<PersistenceObject> mCurrentOrderLineIterator = mCurrentOrderLineCOW.iterator();
                                        while (mCurrentOrderLineIterator.hasNext())
                                        {
                                            PersistenceObject mCurrentOrderLine = mCurrentOrderLineIterator.next();
                                            PersistenceObject mCancelOrderLineRow = new PersistenceObject(tlib.getTypeDefinition("__ORACO__OrderLineDSD_cMaster"), empty, Boolean.valueOf(true));
                                            mCancelOrderLineRow.setNewObject(true);
                                            for (Map.Entry<String, Object> entry : mCurrentOrderLine.entrySet())
                                            {
                                                String key = entry.getKey();
                                                Object value = entry.getValue();
                                                if(!CommonConstants.ORDER_ATTRIBUTE_EXCEPTION.contains(key))
                                                {
                                                    mCancelOrderLineRow.putXXX(key, value);
                                                }
                                            }
                                            if(null != mOrderRNString)
                                            {
                                                mCancelOrderLineRow.put("__ORACO__OrderLineRN_c", Integer.valueOf(mRevisionNumber));
                                                mCancelOrderLineRow.put("RecordName",AppUtilBean.generateRecordName());
                                                mCancelOrderLineRow.put("__ORACO__OrderLRevisionDate_c", DateTimeUtil.dateToString(new Date()));
                                            }
                                            mCancelOrderLineRow.put("__ORACO__Order_Id_c", mCancelOrderId);
                                            mOrderLineCollectionOfSplitOrder.add(0, mCancelOrderLineRow);
                                        }
                                        super.put("__ORACO__OrderLineDSD_cMaster", mOrderLineCollectionOfSplitOrder);
                                        HashSet<Object> dirtyIds = new HashSet<Object>();            
                                        
                                        // Lines are saved only when the header save succeeded;
                                        // otherwise they stay in the collection but are never
                                        // committed.
                                        if(!hasFailed)
                                        {
                                            if (!raiseBeforeSaveMultiRow((CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cMaster"), 
                                                                  dirtyIds, "RecordName", "__ORACO__OrderLineDSD_c", "__ORACO__OrderLineDSD_cMaster", scriptOutcomeMsgs))
                                            {
                                                super.commitType("__ORACO__OrderLineDSD_cMaster");
                                                raiseAfterSaveMultiRow((CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cMaster"), 
                                                                    dirtyIds, "RecordName", "__ORACO__OrderLineDSD_c", "__ORACO__OrderLineDSD_cMaster", scriptOutcomeMsgs);
                                                calculateCumulativePromotionForOrder(mSplitOrderPO, "Cancel", Boolean.FALSE);                    
                                            }
                                            else
                                            {
                                                hasFailed = true;
                                                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Error with script execution for Order Line before save.");
                                            }
                                        }
                                 }
                                // Script messages are shown after each order is handled. A failure
                                // stops the loop, so the orders after it are not cancelled, while
                                // earlier orders stay committed.
                                ScriptingUtil.showAlert(scriptOutcomeMsgs);
                                if(hasFailed)
                                {
                                    return "";
                                }
                            }
                        }
                    }
                }
            }

        }
        catch (Exception e) 
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
         return "back";
    }

  
}
