package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.adf.model.datacontrols.device.Location;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.tablet.ui.bean.appointment.AppointmentsUi;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.OrderStatusDecisionUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Utility;

public class AppointmentDataControl extends CGBaseDataControl
{
    /**
     * The runtime class is used so that log entries name the actual class, including subclasses.
     */
    private final Class LOG_CLASS = getClass();


    /**
     * Fetches the latest Status of all the Orders and populates the Transient data column "__transientData" of the Order. This is then utilized by UI to display the Order Status.
     */
    public void fetchAndProcessAllOrderRecords()
    {
        String LOG_METHOD = "fetchAndProcessAllOrderRecords()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        BigDecimal bdOrdTotal = BigDecimal.ZERO;
        // Both lookups are loaded once, outside the loop, and reused for every order.
        HashMap<String, String> mStatusLookupCode = fetchLookupsInHashMap("ORA_ACO_ORDER_STATUS");
        HashMap<String, String> mOrderTypeLookupCode = fetchLookupsInHashMap("ORA_ACO_ORDER_TYPE");
        try
        {
            // If the status lookup is missing or empty, no orders are fetched or updated at all.
            if (null != mStatusLookupCode && !mStatusLookupCode.isEmpty())
            {
                final String QNAME  = "default";

                ArrayList<String> queryNames = new ArrayList<String>();

                // Only rows 0 to 499 of the order master are fetched and processed.
                fetchObjects("__ORACO__OrderDSD_cMaster", queryNames, 0, 499, QNAME,
                             TypeLibrary.DATA_FETCH_SOURCE
                                 .valueOf(getDataFetchPolicy()));

                CollectionOfPersistenceObjects mAllOrderRecords =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");

                // Each order is handled on its own. An order without an Id is skipped and left
                // without transient data.
                PersistenceObject mCurrentOrder = null;
                Iterator<PersistenceObject> mCurrentOrderIterator = mAllOrderRecords.iterator();

                // Traverse Through Each Order
                while (mCurrentOrderIterator.hasNext())
                {
                    PersistenceObject currentOrderStatus = null;
                    String mOrderStatus = null;
                    String mOrderStatusCode = null;
                    boolean isMerchOrder = Boolean.FALSE;
                    mCurrentOrder = mCurrentOrderIterator.next();

                    String mOrderId = (String)mCurrentOrder.get("Id"); //Order Number(Id) is identified separately as It is required in further steps
                    try
                    {
                        String orderCatergory =  (String)mCurrentOrder.get("__ORACO__OrderCategory_c");
                        String orderTotal =  (String)mCurrentOrder.get("__ORACO__OrderAmount_c");
                        // A merchandising order whose amount is exactly zero is shown as delivered
                        // without consulting its status history. compareTo is used so that "0",
                        // "0.00" and "-0" all count as zero. An amount that is not numeric makes
                        // BigDecimal throw. That is caught and logged below, and the order is then
                        // handled as a normal order.
                        if(null != orderCatergory && orderCatergory.equals("ORA_ACO_ORDER_CAT_MERCH") && null != orderTotal && !orderTotal.isEmpty()){

                            bdOrdTotal = new BigDecimal(orderTotal);
                            if(BigDecimal.ZERO.compareTo(bdOrdTotal) ==0)
                                isMerchOrder = Boolean.TRUE;
                        }
                    }
                    catch(Exception ex)
                    {
                        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, ex.getMessage());
                    }

                    //Process each Order only when the Order Number(Id) is found
                    if(mOrderId != null)
                    {
                        //Passing the Order Id to pageflow variable which is used to query the status of the Order
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderId}", mOrderId);
                        //Query the Latest Status Record of the Current Order
                        ArrayList<String> orderStatusQueryNames = 
                            new ArrayList<String>(Arrays.asList(new String[]
                                                            { QNAME }));

                        // The window 0..1 fetches only the newest status record for the current
                        // order.
                        fetchObjects("__ORACO__OrderStatusDSD_cMaster", orderStatusQueryNames, 0, 1,
                                                         null, TypeLibrary.DATA_FETCH_SOURCE
                                                             .valueOf(getDataFetchPolicy()));

                        CollectionOfPersistenceObjects currentOrderStatusColl =
                            (CollectionOfPersistenceObjects)super.get("__ORACO__OrderStatusDSD_cMaster");

                        //Set the latest status record found to the variable currentOrderStatus
                        if (currentOrderStatusColl != null && currentOrderStatusColl.size() > 0)
                        {
                            // If no status record exists, currentOrderStatus stays null. It is
                            // passed on as null, and processOrderStatus decides from the order
                            // alone.
                            currentOrderStatus = (PersistenceObject)currentOrderStatusColl.get(0);
                        }

                        // Get the string constant for the Order Status.
                        // Logic which should be utilized to retrieve the latest order status is implemented in this method
                        if(!isMerchOrder)
                        {
                            mOrderStatusCode =  OrderStatusDecisionUtils.processOrderStatus(mCurrentOrder,currentOrderStatus);
                        }else
                        {
                           mOrderStatusCode = "ORA_ACO_ORDER_STATUS_DELIVERED";
                        }
                        //Find label of the latest Order Status to display on the Orders page
                        //It will be either the return order type or any of the values set for __ORACO__OrderStatus_c.
                        //If RETURN is found set it based on lookup
                        if (null != mOrderStatusCode && "ORA_ACO_ORDER_TYPE_RETURN".equals(mOrderStatusCode))
                        {
                            if (mOrderTypeLookupCode.containsKey(mOrderStatusCode))
                            {
                                mOrderStatus = mOrderTypeLookupCode.get(mOrderStatusCode);
                            }
                        }else if (null != mOrderStatusCode && mStatusLookupCode.containsKey(mOrderStatusCode))
                        {
                            mOrderStatus = mStatusLookupCode.get(mOrderStatusCode);
                        }

                        //Populate the Transient data column with the latest status value
                        mCurrentOrder.put_internal("__transientData",
                                                   JSONOfOrderStatusTransient(mOrderStatusCode,
                                                                              mOrderStatus));

                    }
                }
                // The collection is stored back and then committed so that the transient status
                // values reach the UI. A failed commit is only logged, and the method still
                // completes.
                super.put("__ORACO__OrderDSD_cMaster", mAllOrderRecords);
                try
                {
                    super.commitType("__ORACO__OrderDSD_cMaster");

                }
                catch (Exception e)
                {
                    CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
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
     * Method is used to fetch the account id for the cart
     * 
     * @return account id
     */
    public String fetchCartAccountId()
    {

        String retValueAccountId = null;
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("searchById");

        // The cart query "searchById" returns rows 0 to 499. Only the first row's account id is
        // read, and the method returns null when no cart is found.
        this.fetchObjects("__ORACO__ShoppingCart_cMaster", queryNames, 0, 499,
                          "default",
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects curCart =
            (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCart_cMaster");

        if (curCart != null && curCart.size() > 0)
        {
            retValueAccountId =
                    (String)((PersistenceObject)curCart.get(0)).get("Organization_Id___ORACO__Account_ShoppingCart");
        }

        return retValueAccountId;
    }

    /**
     * Method is used to fetch the account id for the inventory
     * 
     * @return account id
     */
    public String fetchInvetoryAccountId()
    {

        String retValueAccountId = null;
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("searchById");

        // This works the same way as the cart lookup. The account id comes from the first
        // inventory row, or null when there is none.
        this.fetchObjects("__ORACO__Inventory_cMaster", queryNames, 0, 499,
                          "default",
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects curInventory =
            (CollectionOfPersistenceObjects)super.get("__ORACO__Inventory_cMaster");

        if (curInventory != null && curInventory.size() > 0)
        {
            retValueAccountId =
                    (String)((PersistenceObject)curInventory.get(0)).get("Organization_Id___ORACO__Account_Inventory");
        }

        return retValueAccountId;
    }

    /**
     * Method is used to fetch the Store visit list from the PS
     * 
     * @return CollectionOfPersistenceObjects pointing to the PS structure
     */
    public CollectionOfPersistenceObjects fetchStoreVisitList()
    {

        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("searchById");

        // The collection is returned as stored by the data control. It may be null if the fetch
        // produced nothing.
        this.fetchObjects("ActivityMaster", queryNames, 0, 499,
                          "default",
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects curStoreVisits =
            (CollectionOfPersistenceObjects)super.get("ActivityMaster");

        return curStoreVisits;
    }


    /**
       * This method is used to toggle completed flag of StoreVisitTasks
       * @param pRowKey - Primary Key of StoreVisitTasks which is toggled by user
       */
      public void commitCompletedFlagForTasks(String pRowKey)
      {
          String LOG_METHOD = "commitCompletedFlagForTasks()";
          CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
          CollectionOfPersistenceObjects currentActivity;
          PersistenceObject activityPO;
          try
          {
              currentActivity = (CollectionOfPersistenceObjects) super.get("ActivityDetail");
              // If ActivityDetail has not been fetched, the method returns without logging its
              // exit.
              if(null == currentActivity)
                  return;
            // Only the first ActivityDetail row is examined. Its task collection is searched for
            // the row key.
            activityPO = (PersistenceObject) currentActivity.get(0);
            if(null != activityPO) {
                ArrayList<PersistenceObject> storeVisitColl = (ArrayList<PersistenceObject>) activityPO.get("__ORACO__StoreVisitTasksCollection_c");
                if(null != storeVisitColl && !storeVisitColl.isEmpty()) {
                    PersistenceObject storeVisit;
                    for(Iterator itr = storeVisitColl.iterator();itr.hasNext();) {
                        storeVisit = (PersistenceObject)itr.next();
                      //Find the record having primary key same as the one sent to this method
                        if(storeVisit.getKey().equals(pRowKey)) {
                            //Toggle Completed Flag for this record
                            String completedFlagStr = (String) storeVisit.get("__ORACO__Completed_c");
                            if(null != completedFlagStr) {
                                // parseBoolean treats anything other than "true" (any case) as
                                // false, so such a value is flipped to true. A null flag is left
                                // unchanged, but the commit below still runs.
                                Boolean completedFlag = Boolean.parseBoolean(completedFlagStr);
                                if(completedFlag) {
                                    storeVisit.put("__ORACO__Completed_c", false);
                                }
                                else {
                                    storeVisit.put("__ORACO__Completed_c", true);
                                }

                            }
                            // Primary keys are unique, so the search stops at the first match.
                            break;
                        }
                    }
                    // The activity is committed and then refetched so that the task list the UI
                    // binds to reflects the toggled flag.
                    super.commitType("ActivityDetail");
                    //Re-fetch, so that the UI can show updated records
                    final String QNAME = "default";
                    ArrayList<String> queryNames = new ArrayList<String>();
                    queryNames.add(QNAME);
                    fetchObjects("ActivityDetail", queryNames, 0, 1,
                                     QNAME,
                                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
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
    * This method will create an attachment in the current route for the payment
    * image captured by the user.
    * 
    * @param pPaymentId -
    *            This will be used to query the payment record and then update the
    *            same.
    */
   public void createPaymentAttachmentInRoute(String pPaymentId) {
       String LOG_METHOD = "createPaymentAttachmentInRoute()";
       CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

       DateFormat mDateFormat = new SimpleDateFormat("MM-dd-yyyy");
       String mCurrentDateString =
           DateTimeUtil.getCurrentDate(mDateFormat);

       try {
           final String QNAME = "default";
           ArrayList<String> queryNames = new ArrayList<String>();
           queryNames.add(QNAME);

           // The payment detail query reads PaymentId from pageFlowScope, so it is set before the
           // fetch.
           AdfmfJavaUtilities.setELValue("#{pageFlowScope.PaymentId}",
                                         pPaymentId);
           fetchObjects("__ORACO__PaymentDSD_cDetail", queryNames, 0, 499,
                        QNAME,
                        TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

           CollectionOfPersistenceObjects mPaymentDetailCollection =
               (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentDSD_cDetail");

           // If the payment cannot be found, nothing is changed.
           if (null == mPaymentDetailCollection || 
               mPaymentDetailCollection.isEmpty()) {
               return;
           }

           PersistenceObject mPaymentDetailRow =
               (PersistenceObject)mPaymentDetailCollection.get(0);

           String recordName =
               (String)mPaymentDetailRow.get("RecordName");
           ArrayList<PersistenceObject> mPaymentAttachmentList =
               (ArrayList<PersistenceObject>)mPaymentDetailRow.get("Attachment");
           
           
           // If there are no attachments, the route is not fetched and nothing is committed.
           if(null != mPaymentAttachmentList && !mPaymentAttachmentList.isEmpty()) {
               //We need to create a clone of mPaymentAttachmentList as we are going to remove the item from collection when attachment is created 
               CopyOnWriteArrayList<PersistenceObject> mPaymentAttachmentListCOW = new CopyOnWriteArrayList<PersistenceObject>();
               mPaymentAttachmentListCOW.addAll(mPaymentAttachmentList);
               
               OfflineCache offCache = new OfflineCache();
               String routeId = (String)offCache.getPreference("__ORACO__Route_Id_c");
               // The route query likewise reads RouteId from pageFlowScope. The route id comes
               // from the offline cache preference.
               AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",
                                             routeId);
               ArrayList<String> mRouteQueryNames = new ArrayList<String>();
               mRouteQueryNames.add("default");

               fetchObjects("__ORACO__Route_cMaster", mRouteQueryNames, 0, 499,
                            "default",
                            TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
               CollectionOfPersistenceObjects currentRouteMasterCollection =
                   (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cMaster");
               
               PersistenceObject mAttachmentRow;
               Iterator<PersistenceObject> mCurrentPaymentAttachmentIterator = mPaymentAttachmentListCOW.iterator();
               while (mCurrentPaymentAttachmentIterator.hasNext()) {
                   Boolean mAttachmentCreated = Boolean.FALSE;
                   mAttachmentRow = mCurrentPaymentAttachmentIterator.next();
                   //Store the PK of that particular attachment row
                   String rowKey= mAttachmentRow.getKey();
                   //Read the other details to be used for the route attachment
                   String attachmentName =
                       (String)mAttachmentRow.get("Title");
                   String attachmentDescription =
                       (String)mAttachmentRow.get("Description");

                   String attachmentFileContents =
                       (String)mAttachmentRow.get("FileContents");
                   //Forming the filename for the attachment
                   String title =
                       "Payment_" + recordName + "_ORA_" + attachmentName + "_" + 
                       mCurrentDateString + ".png";

                   String fileName = title;
                   try {
                       if (!CommonUtilBean.isEmpty(currentRouteMasterCollection)) {
                           //Find the route
                           PersistenceObject routePO;
                           for(PersistenceObject data : currentRouteMasterCollection) {
                               routePO = data;
                               String currentRouteId =
                                   (String)routePO.get("Id");
                               if (currentRouteId.equals(routeId)) {
                                   //Prepare attachment for the new child row - route attachment
                                   routePO.addNewChildRow("Attachment");
                                   ArrayList<PersistenceObject> routeAttachment =
                                       (ArrayList<PersistenceObject>)routePO.get("Attachment");
                                   PersistenceObject routeAttachmentPo =
                                       (PersistenceObject)routeAttachment.get(0);
                                   //Put the data to be saved in route attachment
                                   routeAttachmentPo.put("FileName",
                                                         fileName);
                                   routeAttachmentPo.put("Title",
                                                         title);
                                   routeAttachmentPo.put("FileContents",
                                                         attachmentFileContents);
                                   routeAttachmentPo.put("Description",
                                                         attachmentDescription);
                                   //Commit the master route type
                                   super.commitType("__ORACO__Route_cMaster",
                                                    false);
                                   // The flag is set only after the route commit succeeds. If
                                   // anything in the copy throws, the flag stays false and the
                                   // payment attachment is kept.
                                   mAttachmentCreated = Boolean.TRUE;
                               }
                           }
                       }
                   } catch (Exception e) {
                       e.printStackTrace();
                   }
                   //After a successful route attachmnt creation, remove that particular child row from payment child details
                   if (mAttachmentCreated) {
                       super.deleteChild("__ORACO__PaymentDSD_cDetail", "Attachment", rowKey);
                   }
               }
               // The payment detail is committed once after the loop, even if no attachments were
               // removed.
               super.commitType("__ORACO__PaymentDSD_cDetail", false);               
           }
       } catch (Exception ex) {
           CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
       }

       CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
   }

    /**
    * Method is used to provision Geo Location values to the first row of
    * the given PS collection for the 'Check In' record
    * @param pShapeType - Name of the shape type/collection
    * @param pPrimaryKey - Primary key of the record in the shape type/collection
    * @param pLongitudeAttr - Attribute name to populate lon value
    * @param pLattitudeAttr - Attribute name to populate lat value
    * @return "Success" or "Failed"
    */
   public String populateGeoLocationForCheckInRoute(String pShapeType,
                                           String pPrimaryKey,
                                           String pLongitudeAttr,
                                           String pLattitudeAttr) {

       String LOG_METHOD = "populateGeoLocationForActivity()";
       CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

       //Start with success              
       String mSuccess = "Success";

       Location lm = null;

       //Only for non demo accounts
       if (!Utility.isDemoMode()) {
           ArrayList<String> queryNames = new ArrayList<String>();
           
           fetchObjects(pShapeType, queryNames, 0, 499,
                        "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

           CollectionOfPersistenceObjects pShapeTypeCollection = (CollectionOfPersistenceObjects)super.get(pShapeType);

           // An empty or missing collection returns "Failed" without touching any row.
           if (null == pShapeTypeCollection ||
               pShapeTypeCollection.isEmpty()) {
               return "Failed";
           }
           // Only the first row of the fetched collection is updated.
           PersistenceObject pShapeTypeCurrentRow = (PersistenceObject)pShapeTypeCollection.get(0);

           try {
               // The pattern rounds to six decimal places, for example 12.3456789 becomes
               // "12.345679". Parsing that text back yields the rounded double that is stored.
               DecimalFormat df = new DecimalFormat("#.000000");
               AppointmentsUi appUI = new AppointmentsUi();

               //Capture the check-in location from app UI bean
               double lattitude = appUI.getCheckinLattitude();
               double longitude = appUI.getCheckinLongitude();
               pShapeTypeCurrentRow.put(pLongitudeAttr,
                                        Double.parseDouble(df.format(lattitude)));
               pShapeTypeCurrentRow.put(pLattitudeAttr,
                                        Double.parseDouble(df.format(longitude)));

               // Any exception while reading the location, formatting or committing turns the
               // result into "Failed". The error is logged rather than thrown.
               super.commitType(pShapeType, false);
           } catch (Exception ex) {
               mSuccess = "Failed";
               CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
           }
       }
       CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
       return mSuccess;
   }
    
   	/**
    * Method is used to provision Geo Location values to the activity row
    * having the pPrimaryKey in the given PS collection
    * @param pShapeType - Name of the shape type/collection
    * @param pPrimaryKey - Primary key of the record in the shape type/collection
    * @param pLongitudeAttr - Attribute name to populate lon value
    * @param pLattitudeAttr - Attribute name to populate lat value
    * @return "Success" or "Failed"
    */
   public String populateGeoLocationForActivity(String pShapeType,
                                           String pPrimaryKey,
                                           String pLongitudeAttr,
                                           String pLattitudeAttr) {

       String LOG_METHOD = "populateGeoLocationForActivity()";
       CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

       //Start with success              
       String mSuccess = "Success";

       Location lm = null;

       //Only for non demo accounts
       if (!Utility.isDemoMode()) {
           ArrayList<String> queryNames = new ArrayList<String>();
           queryNames.add("queryByActivityId");
           // The query "queryByActivityId" reads the activity id from pageFlowScope, so the id
           // must be set before the fetch. The fetch is then expected to return that activity as
           // its first row.
           AdfmfJavaUtilities.setELValue("#{pageFlowScope.mCurrentActivityId}", pPrimaryKey);
           fetchObjects(pShapeType, queryNames, 0, 499,
                        "default",
                        TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

           CollectionOfPersistenceObjects pShapeTypeCollection = (CollectionOfPersistenceObjects)super.get(pShapeType);

           if(null == pShapeTypeCollection ||
               pShapeTypeCollection.isEmpty()) {
               return "Failed";
           }
           //Find the activity record having primary key that has been sent to this method
           PersistenceObject pShapeTypeCurrentRow = (PersistenceObject)pShapeTypeCollection.get(0);


           try {
               DecimalFormat df = new DecimalFormat("#.000000");
               AppointmentsUi appUI = new AppointmentsUi();

               //Capture the check-in location from app UI bean
               double lattitude = appUI.getCheckinLattitude();
               double longitude = appUI.getCheckinLongitude();
               //if both lattitude and longitude values are zero, then obtain value from getLastLocation
               if (lattitude == 0.00 && longitude == 0.00 && AdfmfJavaUtilities.getELValue("#{applicationScope.lastLatitude}") != null && AdfmfJavaUtilities.getELValue("#{applicationScope.lastLongitude}") != null) {
                  // The applicationScope values are cast to Double. A value of any other type
                  // throws here, and the method returns "Failed".
                  lattitude = (Double)AdfmfJavaUtilities.getELValue("#{applicationScope.lastLatitude}");
                  longitude = (Double)AdfmfJavaUtilities.getELValue("#{applicationScope.lastLongitude}");
                  CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,"Setting lattitude and longitude from getLastLocation lattitude : "+lattitude+" :: longitude : "+longitude);
               }
               // Longitude and latitude are both rounded to six decimals before being stored.
               pShapeTypeCurrentRow.put(pLongitudeAttr,
                                        Double.parseDouble(df.format(longitude)));
               pShapeTypeCurrentRow.put(pLattitudeAttr,
                                        Double.parseDouble(df.format(lattitude)));

               // The commit is passed false, as with the other commits in this class that use that
               // flag.
               super.commitType(pShapeType, false);
           } catch (Exception ex) {
               mSuccess = "Failed";
               CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
           }
       }
       CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
       return mSuccess;
   }

}
