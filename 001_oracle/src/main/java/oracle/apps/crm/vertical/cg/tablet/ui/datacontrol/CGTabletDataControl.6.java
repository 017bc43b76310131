package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Data control for the tablet pages. It reads and writes shape collections through the base class
 * and page state through EL, then refreshes the bound providers.
 */
public class CGTabletDataControl extends CGBaseDataControl {

  /**
   * Instance field holding the runtime class, so log entries name the concrete subclass when there
   * is one.
   */
  private final Class LOG_CLASS = this.getClass();

  /**
   * Narrows the assortment lines by the page's search text. It first runs filterAssortmentLines,
   * so the collection is refetched and every row is reset to ShowProd "true" before the text match
   * is applied.
   */
  public void simpleSearchAssortmentLines()
  {
    final String LOG_METHOD = "simpleSearchAssortmentProducts()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    filterAssortmentLines();

    CollectionOfPersistenceObjects curAssortmentLines = (CollectionOfPersistenceObjects)
          super.get( "__ORACO__ProdAssortmentLine_cMaster" );

    String currentSearchText = (String)AdfmfJavaUtilities.getELValue(
      "#{pageFlowScope.searchText}");
    String productName = null;

    // Only rows whose ShowProd is "true" are changed. An empty search keeps them visible, a name
    // that does not contain the text (case-insensitive) hides them, and a matching name keeps them
    // visible.
    for ( int i=0; i< curAssortmentLines.size(); i++ )
    {
          productName = (String)(((PersistenceObject)curAssortmentLines.get(i)).get( "__ORACO__ProductName_c" ));
          String curShowProd = (String)(((PersistenceObject)curAssortmentLines.get(i)).get( "ShowProd" ));
          String showProd = "false";

          if (currentSearchText.equals("") && curShowProd.equals("true"))
          {
              showProd = "true";
              ((PersistenceObject)curAssortmentLines.get(i)).putXXX("ShowProd", showProd);
          }
          else if ((null != currentSearchText && currentSearchText.length() != 0) && curShowProd.equals("true") && productName.toLowerCase().contains(currentSearchText.toLowerCase()) == false)
          {
               showProd = "false";
               ((PersistenceObject)curAssortmentLines.get(i)).putXXX("ShowProd", showProd);
          }
          else if (curShowProd.equals("true") && productName.toLowerCase().contains(currentSearchText.toLowerCase()) == true)
          {
               showProd = "true";
               ((PersistenceObject)curAssortmentLines.get(i)).putXXX("ShowProd", showProd);
          }
    }

    // The collection is written back and the provider refreshed, so the bound list picks up the
    // changed ShowProd flags.
    super.  put( "__ORACO__ProdAssortmentLine_cMaster" , curAssortmentLines );
    providerChangeSupport.fireProviderRefresh("__ORACO__ProdAssortmentLine_cMaster");
    AdfmfJavaUtilities.flushDataChangeEvent();

    CommonLoggingUtils.logMethodExit(LOG_CLASS, "simpleSearchAssortmentProducts()");
  }


  /**
   * Refetches assortment lines with a query chosen from the route category, the product priority
   * and the search text, then marks every fetched row visible.
   */
  public void filterAssortmentLines()
  {
    ArrayList<String> queryNames = new ArrayList<String>();
    String shapeTypeName = "__ORACO__ProdAssortmentLine_cMaster";

    String currentProductPriority = ((String)AdfmfJavaUtilities.getELValue(
           "#{pageFlowScope.productPriority}"));

    String currentSearchText = (String)AdfmfJavaUtilities.getELValue(
      "#{pageFlowScope.searchText}");

    String showProd = "true";

    String routeCategory =AppUtilBean.getCurrentRouteCategory();
    // The route category is published to pageFlowScope before "categorySearch" is added. That
    // named query is then sent together with whichever query the branches below add.
    if (!StringUtils.isEmptyTrim(routeCategory)) {
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.routeCategory}", routeCategory); 
      queryNames.add("categorySearch");
    }

    // "All_Products" with no search text uses "default". With search text, "simpleSearch3" or
    // "simpleSearch4" is used, depending on the priority. Any other priority without search text
    // uses "simpleSearch". A search text with a priority that is neither value adds no query and
    // fetches nothing.
    if ((currentProductPriority.equals("All_Products")) && (null == currentSearchText || currentSearchText.equals("")))
    {
        queryNames.add("default");
        // Rows 0 to 499 are requested, so at most 500 lines come back.
        fetchObjects(shapeTypeName, queryNames, 0, 499, null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    }
    else if (null != currentSearchText && !currentSearchText.equals(""))
    {
        if (currentProductPriority.equals("All_Products") && null != currentSearchText)
        {
            queryNames.add("simpleSearch3");
            fetchObjects(shapeTypeName, queryNames, 0, 499, null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        }
        else if (currentProductPriority.equals("Priority_Products") && null != currentSearchText)
        {
            queryNames.add("simpleSearch4");
            fetchObjects(shapeTypeName, queryNames, 0, 499, null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        }
    }
    else
    {
        queryNames.add("simpleSearch");
        fetchObjects(shapeTypeName, queryNames, 0, 499, null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    }

    // showProd is always "true" here, so displayRowCount ends equal to the collection size.
    int displayRowCount = 0;
    CollectionOfPersistenceObjects collection = (CollectionOfPersistenceObjects)super.get(shapeTypeName);
    // Setting the showProd flag
    for (int i = 0; i < collection.size(); i++) {
          ((PersistenceObject)collection.get(i)).putXXX("ShowProd",showProd);
          if ("true".equals(showProd)) {
            displayRowCount ++;
          }
    }
    // The flags are committed before the refresh, so the refreshed view and the stored shape
    // agree. Any failure is logged, and displayRowCount is then left unset.
    try {
       super.put( shapeTypeName , collection );
       super.commitType(shapeTypeName);
       providerChangeSupport.fireProviderRefresh(shapeTypeName);
       AdfmfJavaUtilities.flushDataChangeEvent();
       
       AdfmfJavaUtilities.setELValue("#{pageFlowScope.displayRowCount}", new Integer(displayRowCount)); 
    } catch(Exception e) {
       CommonLoggingUtils.logSevere(this.getClass(),
       "filterAssortmentLines()", e);
    }
  }


  /**
   * Loads orders, derives display fields, applies the stored order filter and drops the orders
   * marked not to render. Elapsed milliseconds are logged at severe level as the end marker.
   */
  public void processOrders() {

    CommonLoggingUtils.logMethodEntry(this.getClass(), "processOrders()");
    long startTime = System.currentTimeMillis();
    CommonLoggingUtils.logSevere(this.getClass(), "processOrders() --- start", startTime);
    String mOrderStatusCode = null;
    String mOrderStatus = null;
    String recordName = null;
    String derivedOrderNum = null;

    try {
      ArrayList<String> mOrderByAccountIdQueryName = new ArrayList<String>(Arrays.asList("default"));
      fetchObjects("__ORACO__OrderDSD_cMaster",
                   mOrderByAccountIdQueryName, 0,
                   499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects currentOrders =
        (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");

      // With no orders, the method returns before the filter default is stored and before the
      // collection is put back.
      if ((null == currentOrders) || (currentOrders.isEmpty()))
        return;

      String mOrderFilterValue = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.OrderFilterValue}");
      // When no filter has been chosen yet, "Orders_Pending_Delivery" is stored application-wide,
      // so later pages see the same default.
      if(null == mOrderFilterValue) {
        AdfmfJavaUtilities.setELValue("#{applicationScope.OrderFilterValue}", "Orders_Pending_Delivery");
        mOrderFilterValue = "Orders_Pending_Delivery";
      }

      // Iterate over the list of orders in the data collection, fetch
      // the status, and render orders as per the filter
      for (int i = 0; i < currentOrders.size(); i++) {
        mOrderStatusCode = null;
        mOrderStatus = null;
        recordName = null;
        derivedOrderNum = null;
        String mTransientData = null;
        boolean merchOrder = false;
        String orderCategory = null;

        PersistenceObject currentOrder  = (PersistenceObject)currentOrders.get(i);

        recordName = (String)currentOrder.get("RecordName");
        derivedOrderNum = (String)getDerivedOrderNumber(recordName);
          currentOrder.putXXX("DerivedOrderNum", derivedOrderNum);
          
          orderCategory = (String)currentOrder.get("__ORACO__OrderCategory_c");
          if((null != orderCategory) && (!orderCategory.isEmpty())) {
            if("ORA_ACO_ORDER_CAT_MERCH".equals(orderCategory)) {
              merchOrder = true;
            }
            // The category lookup map is fetched again for each order that has a category. A code
            // missing from the lookup gives a null OrderType.
            HashMap<String, String> mStatusLookupCode = fetchLookupsInHashMap("ORA_ACO_ORDER_CATEGORY");
            currentOrder.putXXX("OrderType", mStatusLookupCode.get(orderCategory));
          }

        mTransientData = (String)currentOrder.getTransientData();
        // Without transient data, all order records are fetched and processed again. The
        // collection is then re-read, because the earlier reference may no longer hold the updated
        // objects. The same index i is assumed to address the same order afterwards.
        if(null == mTransientData) {
          fetchAndProcessAllOrderRecords();
          currentOrders =  (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");
          mTransientData = (String)((PersistenceObject)currentOrders.get(i)).getTransientData();
        }

        // Status code and status text come from the transient JSON, not from stored attributes.
        JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
        mOrderStatusCode = (String)mTransientJson.get("OrderStatusCode");
        mOrderStatus = (String)mTransientJson.get("OrderStatus");

        ((PersistenceObject)currentOrders.get(i)).putXXX("OrderStatusCode", mOrderStatusCode);
        ((PersistenceObject)currentOrders.get(i)).putXXX("OrderStatus", mOrderStatus);

        // Render only given user filter ..
        if("Orders_Pending_Delivery".equals(mOrderFilterValue)) {
          if(CommonConstants.ORDER_FILTER_PENDINGORDER.contains(mOrderStatusCode)) {
            ((PersistenceObject)currentOrders.get(i)).putXXX("renderOrder", "true");
          } else {
            ((PersistenceObject)currentOrders.get(i)).putXXX("renderOrder", "false");
          }
        }
        // Recent orders would be to render all action complete orders
        else if("Recent_Orders".equals(mOrderFilterValue)) {
          if(CommonConstants.ORDER_FILTER_RECENTORDER.contains(mOrderStatusCode)) {
            ((PersistenceObject)currentOrders.get(i)).putXXX("renderOrder", "true");
          } else {
            ((PersistenceObject)currentOrders.get(i)).putXXX("renderOrder", "false");
          }
        }
        // End filter on orders

        // Removing orders which are with redundant revision numbers
        if(!merchOrder) {
          removeOrderRevisionRedundancy(currentOrders, i);  
        }
      }

      // Iterate over the data collection again to remove the order nodes
      // which needs to not be rendered.
      Iterator mCurrentOrderIterator = currentOrders.iterator();
      while(mCurrentOrderIterator.hasNext()) {
        PersistenceObject mCurrentOrderPO = (PersistenceObject)mCurrentOrderIterator.next();
        String mRenderOrder = (String)mCurrentOrderPO.get("renderOrder");
        if("false".equals(mRenderOrder)) {
          mCurrentOrderIterator.remove();
        }
      }

      // Exceptions skip this put. Objects already changed in place keep their new attributes.
      super.put("__ORACO__OrderDSD_cMaster", currentOrders);

    } catch (Exception e) {
         CommonLoggingUtils.logSevere(this.getClass(), "processOrders()", e);
    }
    CommonLoggingUtils.logSevere(this.getClass(), "processOrders() --- end", (System.currentTimeMillis() - startTime));
    CommonLoggingUtils.logMethodExit(this.getClass(), "processOrders()");

  }

  /**
   * Same as processOrders, but the filter comes from the caller and is not stored. There is no
   * fallback fetch of transient data, and an empty collection is still put back and refreshed.
   */
  public void filterOrders(String pOrderFilterValue) {

    CommonLoggingUtils.logMethodEntry(this.getClass(), "filterOrders()");
    String mOrderStatusCode = null;
    String mOrderStatus = null;

    try {
      ArrayList<String> mOrderByAccountIdQueryName = new ArrayList<String>(Arrays.asList("default"));
      fetchObjects("__ORACO__OrderDSD_cMaster",
                   mOrderByAccountIdQueryName, 0,
                   499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects currentOrders =
        (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");

      if (null == currentOrders)
        return;

      // Iterate over the list of orders in the data collection, fetch
      // the status, and render orders as per the filter
      for (int i = 0; i < currentOrders.size(); i++) {
        String recordName = null;
        String derivedOrderNum = null;
        boolean merchOrder = false;
        String orderCategory = null;

        PersistenceObject currentOrder  = (PersistenceObject)currentOrders.get(i);

        recordName = (String)currentOrder.get("RecordName");
        derivedOrderNum = (String)getDerivedOrderNumber(recordName);
        currentOrder.putXXX("DerivedOrderNum", derivedOrderNum);

        orderCategory = (String)currentOrder.get("__ORACO__OrderCategory_c");
        if((null != orderCategory) && (!orderCategory.isEmpty()))
        {
          if("ORA_ACO_ORDER_CAT_MERCH".equals(orderCategory)) {
            merchOrder = true;
          }
          HashMap<String, String> mStatusLookupCode = fetchLookupsInHashMap("ORA_ACO_ORDER_CATEGORY");
          currentOrder.putXXX("OrderType", mStatusLookupCode.get(orderCategory));
        }

        String mTransientData = (String)currentOrder.getTransientData();
        JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
        mOrderStatusCode = (String)mTransientJson.get("OrderStatusCode");
        mOrderStatus = (String)mTransientJson.get("OrderStatus");

        ((PersistenceObject)currentOrders.get(i)).putXXX("OrderStatusCode", mOrderStatusCode);
        ((PersistenceObject)currentOrders.get(i)).putXXX("OrderStatus", mOrderStatus);

        // Render only given user filter ..
        if("Orders_Pending_Delivery".equals(pOrderFilterValue)) {
          if(CommonConstants.ORDER_FILTER_PENDINGORDER.contains(mOrderStatusCode)) {
            ((PersistenceObject)currentOrders.get(i)).putXXX("renderOrder", "true");
          } else {
            ((PersistenceObject)currentOrders.get(i)).putXXX("renderOrder", "false");
          }
        }
        // Recent orders would be to render all action complete orders
        else if("Recent_Orders".equals(pOrderFilterValue)) {
          if(CommonConstants.ORDER_FILTER_RECENTORDER.contains(mOrderStatusCode)) {
            ((PersistenceObject)currentOrders.get(i)).putXXX("renderOrder", "true");
          } else {
            ((PersistenceObject)currentOrders.get(i)).putXXX("renderOrder", "false");
          }
        }
        // Removing orders which are with redundant revision numbers
        if(!merchOrder) {
          removeOrderRevisionRedundancy(currentOrders, i);  
        }
      }

      // Iterate over the data collection again to remove the order nodes
      // which needs to not be rendered.
      Iterator mCurrentOrderIterator = currentOrders.iterator();
      while(mCurrentOrderIterator.hasNext()) {
        PersistenceObject mCurrentOrderPO = (PersistenceObject)mCurrentOrderIterator.next();
        String mRenderOrder = (String)mCurrentOrderPO.get("renderOrder");
        if("false".equals(mRenderOrder)) {
          mCurrentOrderIterator.remove();
        }
      }

      super.put("__ORACO__OrderDSD_cMaster", currentOrders);

    } catch (Exception e) {
         CommonLoggingUtils.logSevere(this.getClass(), "processOrders()", e);
    }

    // The refresh runs even after an exception, so the view redraws whatever state the collection
    // reached.
    providerChangeSupport.fireProviderRefresh("__ORACO__OrderDSD_cMaster");
    CommonLoggingUtils.logMethodExit(this.getClass(), "filterOrders()");

  }

  /**
   * Method - processPromotions
   * Description - This method will set the transient values from AccountPromotion
   * to Promotion for given Promotion ID
   */
  private void processPromotions(String typeName) {

    final String LOG_METHOD = "processPromotions()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    try {

      // Stores Promotion Id as a key and corresponding attribute valuest from
      // AccountPromotion for given account
      HashMap<String, HashMap<String, String>> mPromotionIdListForGivenAccount = new HashMap<String, HashMap<String, String>>();
      mPromotionIdListForGivenAccount.clear();

      // Get the currentShoppingCart count for the Cart badge upgrade
      Integer cartCount = (Integer)AdfmfJavaUtilities.getELValue("#{applicationScope.ShoppingCartCount}");
      // The cart badge count is computed only when it is not already in application scope.
      if(null == cartCount) {
        super.updateShoppingCartBadgeCount();
      }

      String mAccountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", mAccountId);

      // Prepare the list of Promotions for the given Account, coming from AccountPromotion
      ArrayList<String> queryNames = new ArrayList<String>();
      queryNames.add("default");
      // Make a query to collect all Promotion Ids for given account
      fetchObjects("__ORACO__AccountPromotion_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects mAccountPromotionCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__AccountPromotion_cMaster");

      if (null != mAccountPromotionCollection && !mAccountPromotionCollection.isEmpty()) {
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "xxxxxxxx Promotion Count :: "+mAccountPromotionCollection.size());
        // Stores value of given attributes for given Promotion. This HashMap can directly
        // be set as a transient value
        Iterator<PersistenceObject> mAccountPromotionPOIterator = mAccountPromotionCollection.iterator();

        while (mAccountPromotionPOIterator.hasNext()) {

          HashMap<String, String> mNeededValueFromAccountPromotion = new HashMap<String, String>();
          mNeededValueFromAccountPromotion.clear();

          PersistenceObject mAccountPromotionPO = mAccountPromotionPOIterator.next();
          // When two AccountPromotion rows share a promotion id, the later row's totals overwrite
          // the earlier ones in the map.
          String mPromotionId = (String)mAccountPromotionPO.get("Promotion_Id___ORACO__Tgt___ORACO__Promotion_cTo__ORACO__AccountPromotion_c");
          String __ORACO__TotalNumberDiscGivn_cTrans = (String)mAccountPromotionPO.get("__ORACO__TotalNumberDiscGivn_c");
          // Missing or empty totals default to "0", so the transient attributes are never null for
          // matched promotions.
          if (null == __ORACO__TotalNumberDiscGivn_cTrans || "".equals(__ORACO__TotalNumberDiscGivn_cTrans)) {
            __ORACO__TotalNumberDiscGivn_cTrans = "0";
          }
          String __ORACO__TotalAmountDiscGivn_cTrans = (String)mAccountPromotionPO.get("__ORACO__TotalAmountDiscGivn_c");
          if (null == __ORACO__TotalAmountDiscGivn_cTrans || "".equals(__ORACO__TotalAmountDiscGivn_cTrans)) {
            __ORACO__TotalAmountDiscGivn_cTrans = "0";
          }
          String __ORACO__TotalQtyDiscGivn_cTrans = (String)mAccountPromotionPO.get("__ORACO__TotalQtyDiscGivn_c");
          if (null == __ORACO__TotalQtyDiscGivn_cTrans || "".equals(__ORACO__TotalQtyDiscGivn_cTrans)) {
            __ORACO__TotalQtyDiscGivn_cTrans = "0";
          }
          
          mNeededValueFromAccountPromotion.put("__ORACO__TotalNumberDiscGivn_c",
                                               __ORACO__TotalNumberDiscGivn_cTrans);
          mNeededValueFromAccountPromotion.put("__ORACO__TotalAmountDiscGivn_c",
                                               __ORACO__TotalAmountDiscGivn_cTrans);
          mNeededValueFromAccountPromotion.put("__ORACO__TotalQtyDiscGivn_c",
                                               __ORACO__TotalQtyDiscGivn_cTrans);

          mPromotionIdListForGivenAccount.put(mPromotionId, mNeededValueFromAccountPromotion);

        }
      }

      CollectionOfPersistenceObjects newPromoCollection = new CollectionOfPersistenceObjects();

      // With no account promotions, this block is skipped and an empty collection replaces the
      // Promotion master, so no promotions show.
      if ((null != mPromotionIdListForGivenAccount) && (mPromotionIdListForGivenAccount.size() > 0))  {
        // Prepare the list of Promotion from Promotion transient attribute collection
        CollectionOfPersistenceObjects mCurrentPromotionsCollections =
          (CollectionOfPersistenceObjects)super.get("__ORACO__Promotion_cMaster");

        // Check to make sure what coming from ADF is not null or empty
        if (null == mCurrentPromotionsCollections || mCurrentPromotionsCollections.isEmpty())
          return;

        for (PersistenceObject mCurrentPromotionPO : mCurrentPromotionsCollections) {
          String mPromotionId = (String)mCurrentPromotionPO.get("Id");
          if (mPromotionIdListForGivenAccount.containsKey(mPromotionId)) {
            HashMap<String, String> mNeededValueFromAccountPromotion = mPromotionIdListForGivenAccount.get(mPromotionId);
            //format start date and end date for display
            String promoStartDt = (String)mCurrentPromotionPO.get("__ORACO__StartDate_c");
            String promoEndDt = (String)mCurrentPromotionPO.get("__ORACO__EndDate_c");
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            String df = "yyyy-MM-dd";
            SimpleDateFormat sdf = new SimpleDateFormat(df);
            // Dates must be in yyyy-MM-dd form. A parse failure is caught below, and it skips the
            // final put, so the matches gathered so far are discarded.
            Date startDate = sdf.parse(promoStartDt);
            Date endDate = sdf.parse(promoEndDt);

            String toDf = null;
            if (userSettingsBean != null  &&
                userSettingsBean.get("DateFormat") != null)
              toDf = userSettingsBean.get("DateFormat").toString();
            // The user's DateFormat setting is used when present. Otherwise the range is shown as
            // MM/dd/yyyy, with start and end joined by " - ".
            if (toDf == null ||
                toDf.equals(""))
              toDf = "MM/dd/yyyy";

            SimpleDateFormat toSdf = new SimpleDateFormat(toDf);
            String formattedDtStr = toSdf.format(startDate)+" - "+toSdf.format(endDate);
            mCurrentPromotionPO.putXXX("FormattedDate", formattedDtStr);

            mCurrentPromotionPO.putXXX("__ORACO__TotalNumberDiscGivn_cTrans",
                                       mNeededValueFromAccountPromotion.get("__ORACO__TotalNumberDiscGivn_c"));

            mCurrentPromotionPO.putXXX("__ORACO__TotalAmountDiscGivn_cTrans",
                                       mNeededValueFromAccountPromotion.get("__ORACO__TotalAmountDiscGivn_c"));

            mCurrentPromotionPO.putXXX("__ORACO__TotalQtyDiscGivn_cTrans",
                                       mNeededValueFromAccountPromotion.get("__ORACO__TotalQtyDiscGivn_c"));

           // ShowPromo is stored as a Boolean, not the "true" string used for the other flags in
           // this class.
           mCurrentPromotionPO.putXXX("ShowPromo", Boolean.TRUE);

            newPromoCollection.add(mCurrentPromotionPO);
            
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "xxxxxxxx ShowPromo: TRUE");
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "xxxxxxxx newPromoCollection.size(): "+newPromoCollection.size());
          }
        }
      }

      CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "xxxxxx Final newPromoCollection.size(): "+newPromoCollection.size());

      super.put("__ORACO__Promotion_cMaster", newPromoCollection);

    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

  }
}
