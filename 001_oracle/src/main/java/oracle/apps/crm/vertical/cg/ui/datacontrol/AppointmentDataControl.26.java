package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.UserSettingsBean;

/**
 * Data control behind the shopping-cart and combo-promotion pages of a store visit. It works on
 * the first ShoppingCartDSD row of "__ORACO__ShoppingCartDSD_cDetail" and ignores any later rows.
 */
public class AppointmentDataControl extends CGBaseDataControl
{
  //Create Log Class object
  private final Class LOG_CLASS = this.getClass();

  public void deleteShoppingCartItemFromCollection(String pChildRowKey)
  {
    final String LOG_METHOD = "deleteShoppingCartItemFromCollection()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try
    {      
      //Map Cleanup
      String productId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.assrtProdId}");
      // The UOM entry for the product on the current page is dropped before the line is deleted,
      // so a stale unit of measure is not reused if the product is added again.
      if(productId != null)
      {
        Map<String, String>  prodUOMValueMap =(HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.prodUOMValueMap}");
        if(prodUOMValueMap != null && !prodUOMValueMap.isEmpty() && prodUOMValueMap.containsKey(productId))
        {
          prodUOMValueMap.remove(productId);
        }
        // The map is written back even when nothing was removed. If no map existed, this stores
        // null.
        AdfmfJavaUtilities.setELValue("#{applicationScope.prodUOMValueMap}", prodUOMValueMap);
      }
      super.deleteChild("__ORACO__ShoppingCartDSD_cDetail",
                        "__ORACO__ShoppingCartItemCollection_c", 
                        pChildRowKey);
      // Flags the view that a line was removed. The total is then recalculated before the cart is
      // re-put and committed, so the saved total matches the remaining lines.
      AdfmfJavaUtilities.setELValue("#{viewScope.ShoppingCartLineDeleted}", "Y");
      calculationOfShoppingCartTotal();
      CollectionOfPersistenceObjects mShoppingCartDSDCollection = 
        (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");
      super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
      super.commitType( "__ORACO__ShoppingCartDSD_cDetail", false);
    }
    catch(Exception e)
    {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  public void deleteComboShoppingCartItemFromCollection(String pPromotionId)
  {
    final String LOG_METHOD = "deleteComboShoppingCartItemFromCollection()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try
    {
      CollectionOfPersistenceObjects 
        mShoppingCartDSDCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
      if(null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty())
      {
        return;
      }
      
      PersistenceObject mShoppingCartDSDPO = PersistenceObject.class.cast(mShoppingCartDSDCollection.get(0));
      String mShoppingCartId = (String) mShoppingCartDSDPO.get("Id");
      ArrayList<PersistenceObject> 
        mShoppingCartItemCollection = (ArrayList)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
        
      // The items are copied into a copy-on-write list because deleteChild removes rows from the
      // live child list while this loop runs. Iterating the copy avoids a
      // ConcurrentModificationException and still visits every item that existed at the start.
      CopyOnWriteArrayList<PersistenceObject> mShoppingCartItemCOW = new CopyOnWriteArrayList<PersistenceObject>();
      // A cart with no item list makes addAll throw. Nothing is deleted and the failure is only
      // logged.
      mShoppingCartItemCOW.addAll(mShoppingCartItemCollection);
      Iterator<PersistenceObject> mCurrentShoppingCartItemIterator = mShoppingCartItemCOW.iterator();
      String mChildRowKey;
      while(mCurrentShoppingCartItemIterator.hasNext())
      {
        PersistenceObject mShoppingCartItem = PersistenceObject.class.cast(mCurrentShoppingCartItemIterator.next());
        String mPromotionId = (String) mShoppingCartItem.get("__ORACO__Promotion1_Id_c");
        // pPromotionId is the receiver, so a null argument throws here and the whole method ends
        // in the catch block. Items with no promotion id are skipped.
        if(pPromotionId.equals(mPromotionId))
        {
          mChildRowKey = PersistenceObject.class.cast(mShoppingCartItem).getKey();
        
          super.deleteChild("__ORACO__ShoppingCartDSD_cDetail",
                            "__ORACO__ShoppingCartItemCollection_c", 
                            mChildRowKey);
        }
      }
      AdfmfJavaUtilities.setELValue("#{viewScope.ShoppingCartLineDeleted}", "Y");
      calculationOfShoppingCartTotal();
      mShoppingCartDSDCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
      super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
      // This commit passes true, unlike the single-line delete. The item rows are saved before the
      // promotion row is looked up and removed.
      super.commitType( "__ORACO__ShoppingCartDSD_cDetail", true);
      
      //Remove Combo Promotion Information
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartPromotionId}", pPromotionId);
      ArrayList<String> queryNames = new ArrayList<String>();
      queryNames.add("queryByPromotionId");
      // Only the first row (offset 0, size 1) of the promotion query is fetched. At most one promo
      // record is removed, and the loop stops at the first one linked to this cart.
      fetchObjects("__ORACO__ShoppingCartPromo_cMaster",
                   queryNames, 0, 1,"default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects mShoppingCartPromoDSDCollection = 
        (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartPromo_cMaster");
      CopyOnWriteArrayList<PersistenceObject> mShoppingCartPromoCOW = new CopyOnWriteArrayList<PersistenceObject>();
      mShoppingCartPromoCOW.addAll(mShoppingCartPromoDSDCollection);
      Iterator<PersistenceObject> mCurrentShoppingCartPromoIterator = mShoppingCartPromoCOW.iterator();
      while(mCurrentShoppingCartPromoIterator.hasNext())
      {
        PersistenceObject mShoppingCartPromoPO = PersistenceObject.class.cast(mCurrentShoppingCartPromoIterator.next());
        String mShoppingCartIdFromPromo = (String) mShoppingCartPromoPO.get("ShoppingCartDSD_Id___ORACO__Src___ORACO__ShoppingCartDSD_cTo__ORACO__ShoppingCartPromo_c");
        // mShoppingCartId is the receiver, so a cart without an Id throws here and the promo
        // record stays.
        if(mShoppingCartId.equals(mShoppingCartIdFromPromo))
        {
          super.deleteItem("__ORACO__ShoppingCartPromo_cMaster", mShoppingCartPromoPO.getKey());
          // The collection is put back after deleteItem so the data control shows the list without
          // the deleted row before it is committed.
          super.put("__ORACO__ShoppingCartPromo_cMaster", mShoppingCartPromoDSDCollection);
          super.commitType( "__ORACO__ShoppingCartPromo_cMaster", false);
          break;
        }
      }
    }
    catch(Exception e)
    {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  
  public void restoreShoppingCartItemQuantityValue(String pChildRowKey)
  {
    final String LOG_METHOD = "restoreShoppingCartItemQuantityValue()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
    try
    {
      CollectionOfPersistenceObjects 
        mShoppingCartDSDCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
      if(null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty())
      {
        return;
      }
      
      PersistenceObject mShoppingCartDSDPO = PersistenceObject.class.cast(mShoppingCartDSDCollection.get(0));
      ArrayList<PersistenceObject> 
        mShoppingCartItemCollection = (ArrayList)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
      for(PersistenceObject mShoppingCartItem: mShoppingCartItemCollection)
      {
        // Compares the row key to pChildRowKey. Only the first match is restored, and a null key
        // on an item throws.
        if(PersistenceObject.class.cast(mShoppingCartItem).getKey().equals(pChildRowKey))
        {
          // viewScope.oldValue must already hold the quantity from before the edit. If it is
          // absent, null is written into the quantity.
          Object oldVal = AdfmfJavaUtilities.getELValue("#{viewScope.oldValue}");
          mShoppingCartItem.put("__ORACO__Quantity_c", oldVal);
          break;
        }
      }
    }
    catch(Exception e)
    {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  
  
  public void navigateToStoreVisitTask()
  {
    final String LOG_METHOD = "navigateToStoreVisitTask()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try
    {
      String mGotoFeatureId = "__ORACO__StoreVisitTasksCollection_c";
      AdfmfContainerUtilities.gotoFeature(mGotoFeatureId);
    }
    catch(Exception ex)
    {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    }
  }
  
  public void commitShoppingCartUponBack()
  {
    final String LOG_METHOD = "commitShoppingCartUponBack()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    final StringBuilder scriptOutcomeMsgs = new StringBuilder();          
    try
    {
      String mGotoFeatureId = "__ORACO__StoreVisitTasksCollection_c";
      Boolean mAnyErrorMessage = Boolean.FALSE;
      
      CollectionOfPersistenceObjects 
        mShoppingCartDSDCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
      // With no cart loaded, nothing is committed and the user is still sent back to the store
      // visit tasks feature.
      if(null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty())
      {
        //Reset and navigate back to the store visit tasks feature
        AppUtilBean.resetNewFeatureAndDisableOldFeature(mGotoFeatureId, AdfmfJavaUtilities.getFeatureId());
        return;
      }
      
      PersistenceObject mShoppingCartDSDPO = PersistenceObject.class.cast(mShoppingCartDSDCollection.get(0));
      CollectionOfPersistenceObjects 
        mShoppingCartItemCollection = 
          (CollectionOfPersistenceObjects)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
      if(!CommonUtilBean.isEmpty(mShoppingCartItemCollection))
      {
        for(PersistenceObject mShoppingCartItem : mShoppingCartItemCollection)
        {
          Object mShowQuantErrorMessage = mShoppingCartItem.get("showQuantErrorMessage");
          if(null != mShowQuantErrorMessage)
          {
            // The flag may be stored as a Boolean or a String. Any value other than a
            // case-insensitive "true" counts as no error.
            Boolean mShowErrorFlag= Boolean.parseBoolean(mShowQuantErrorMessage.toString());
            if(mShowErrorFlag)
            {
              mAnyErrorMessage = Boolean.TRUE;
              break;
            }
          }
        }
      }
      /*
       * If no any message left to be displayed, then finally commit updates in Shopping Cart
       */
      if(!mAnyErrorMessage)
      {
        super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
        // raiseBeforeSaveEvent returning true vetoes the save. Then nothing is committed, the
        // signature data is kept, and the page does not change. Messages from the scripts are
        // collected in scriptOutcomeMsgs.
        if(!raiseBeforeSaveEvent("__ORACO__ShoppingCartDSD_c", 
                                 "__ORACO__ShoppingCartDSD_cDetail", 
                                 0, 
                                 scriptOutcomeMsgs))
        {
          super.commitType("__ORACO__ShoppingCartDSD_cDetail", false);
          raiseAfterSaveEvent("__ORACO__ShoppingCartDSD_c", 
                              "__ORACO__ShoppingCartDSD_cDetail", 
                              0, 
                              scriptOutcomeMsgs);
                              

        //
        // Removing the Manager Signature Object from application scope   
        //
        AdfmfJavaUtilities.setELValue("#{applicationScope.storeManager}",null);
        // Signature, manager and signed date are cleared only after a successful commit, so a
        // vetoed save keeps them for the next attempt.
        AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}",null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}",null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.cartErrorMessageCount}",0);
         AppUtilBean.resetNewFeatureAndDisableOldFeature(mGotoFeatureId, AdfmfJavaUtilities.getFeatureId());
        }
      }
      //Print out All messages
      ScriptingUtil.showAlert(scriptOutcomeMsgs);
    }
    catch(Exception e)
    {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  
  public void fetchShoppingCartComboPromotionDetail()
  {
    final String LOG_METHOD = "fetchShoppingCartComboPromotionDetail()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String mPromotionId = null;
    int comboProductCount = 0;
    // The account id must be in page-flow scope before fetchObjects, which runs outside the try
    // block, so a failed fetch propagates to the caller.
    String mActivityAccountId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartAccountId}",mActivityAccountId);
    super.fetchObjects();
    try
    {
      CollectionOfPersistenceObjects 
        currentPromotionCollection = 
          (CollectionOfPersistenceObjects) super.get("__ORACO__Promotion_cDetail");
      if(null == currentPromotionCollection || currentPromotionCollection.isEmpty())
      {
        return;
      }
      
      for(PersistenceObject currentPromotionPO: currentPromotionCollection)
      {
        mPromotionId = (String) currentPromotionPO.get("Id");
        
        String promoStartDt = (String) currentPromotionPO.get("__ORACO__StartDate_c");
        String promoEndDt   = (String) currentPromotionPO.get("__ORACO__EndDate_c");
         UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        // Start and end dates are stored as yyyy-MM-dd text. A null or badly formed date throws
        // and stops the method, and no later rows get their formatted date. For example,
        // 2020-01-05 and 2020-02-01 with the default format give "01/05/2020 - 02/01/2020".
        final String df = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(df);
        Date startDate = sdf.parse(promoStartDt);
        Date endDate   = sdf.parse(promoEndDt);   
        String toDateFormat = null;
        if (userSettingsBean != null && userSettingsBean.get("DateFormat") != null) {
          toDateFormat = userSettingsBean.get("DateFormat").toString();
        }

        // Falls back to MM/dd/yyyy when the user has no DateFormat setting or it is empty.
        if(null == toDateFormat || toDateFormat.isEmpty()){
          toDateFormat="MM/dd/yyyy";
        }
        SimpleDateFormat toSdf = new SimpleDateFormat(toDateFormat);
        
        String formattedDtStr = toSdf.format(startDate)+
                                " - "+ 
                                toSdf.format(endDate);
        currentPromotionPO.putXXX("FormattedDate",formattedDtStr);
      }
      super.put("__ORACO__Promotion_cDetail", currentPromotionCollection);
      
      CollectionOfPersistenceObjects 
        mShoppingCartDSDCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
      if(null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty())
      {
        return;
      }
      
      PersistenceObject mShoppingCartDSDPO = PersistenceObject.class.cast(mShoppingCartDSDCollection.get(0));
      ArrayList<PersistenceObject> mShoppingCartItemCollection = 
        (ArrayList<PersistenceObject>)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
      if(null != mShoppingCartItemCollection && mShoppingCartItemCollection.size() >0)
      {
        for(PersistenceObject mShoppingCartItemPO : mShoppingCartItemCollection)
        {
          String mShoppingCartPromotionId = 
            (String) mShoppingCartItemPO.get("__ORACO__Promotion1_Id_c");
          
          // mPromotionId holds the Id of the last promotion in the loop above. Only cart items of
          // that promotion are shown and counted.
          if(null != mShoppingCartPromotionId && mShoppingCartPromotionId.equals(mPromotionId))
          {
            mShoppingCartItemPO.putXXX("ShowShoppingCartItemOnUI", "Y");             
            comboProductCount++;
            // ComboProductCount is set only when at least one item matches. With no match it keeps
            // whatever value it had before.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ComboProductCount}", comboProductCount);
          }
          else
          {
            mShoppingCartItemPO.putXXX("ShowShoppingCartItemOnUI", "N");
          }
        }
      }
      
      super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
    }
    catch(Exception e)
    {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  
  
}
