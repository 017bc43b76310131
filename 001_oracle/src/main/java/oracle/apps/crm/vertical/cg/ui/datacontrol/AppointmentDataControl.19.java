package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.util.ArrayList;
import javax.el.MethodExpression;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.model.MafElContext;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__ShoppingCart_c.__ORACO__ShoppingCart_cBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Data control for appointment screens: restores delivered quantities, loads route and
 * distribution-centre data, and commits route inventory edits as inventory transactions.
 */
public class AppointmentDataControl extends CGBaseDataControl
{

  private final Class LOG_CLASS = this.getClass();



  //restore the delivered quantity of the given row to its previous value
  public void restoreOrderQuantityValue(String rowKey)
  {

    final String LOG_METHOD = "restoreQuantityValue()";

    try
    {
      CommonLoggingUtils.logMethodEntry(LOG_CLASS,
                                        LOG_METHOD);

      // The quantity is restored only when the deliver collection exists and is not empty. The
      // cart total, refresh and current-row steps below run in every case.
      if ( ( ( (CollectionOfPersistenceObjects)super.get(
          "__ORACO__OrderLineDSD_cDeliver") ) != null ) &&
           ( !( ( (CollectionOfPersistenceObjects)super.get(
          "__ORACO__OrderLineDSD_cDeliver") ).isEmpty() ) ) )
      {
        // If no row has this key, po is null and the put throws; the exception is caught and
        // logged, and the remaining steps are skipped.
        PersistenceObject po =
          _getPOFromRowKey( (CollectionOfPersistenceObjects)super.get(
                                 "__ORACO__OrderLineDSD_cDeliver") ,
                            rowKey );
        // The previous value is taken from view scope, so whatever page logic sets
        // viewScope.oldValue must do so before this method is called.
        Object oldVal = AdfmfJavaUtilities.getELValue("#{viewScope.oldValue}");
        po.put( "__ORACO__QuantDelAtCreate_c",
                oldVal );

      }
      
      calculateCartTotal();
      
      providerChangeSupport.fireProviderRefresh("__ORACO__OrderLineDSD_cDeliver");  
      // The row key is published first because the setCurrentRowWithKey binding reads it from
      // page-flow scope.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}" ,
                                    rowKey);
      MafElContext adfELContext =
        (MafElContext)AdfmfJavaUtilities.getELContext();
      MethodExpression me =
        AdfmfJavaUtilities.getMethodExpression("#{bindings.setCurrentRowWithKey.execute}",
                                               Object.class,
                                               new Class[]
                                               { });
      me.invoke(adfELContext,
                new Object[]
                { });   

      CommonLoggingUtils.logMethodExit(LOG_CLASS,
                                       LOG_METHOD);
    }
    catch (Exception e)
    {
      CommonLoggingUtils.logException(LOG_CLASS,
                                      LOG_METHOD,
                                      e);

    }
  }


  /**
   * Linear search by key. Returns null when the collection is null or no row matches.
   */
  private PersistenceObject _getPOFromRowKey(CollectionOfPersistenceObjects pos,
                                             String rowKey)
  {

    if ( pos == null )
      return null;
    for ( int i = 0; i < pos.size(); i++ )
    {
      PersistenceObject po = (PersistenceObject)pos.get(i);
      if ( po.getKey().equals( rowKey ) )
        return po;
    }
    return null;
  }

  
  
  public void setCurrentShoppingCartIds()
  {
    
    final String LOG_METHOD = "setCurrentShoppingCartIds()";
    
    CommonLoggingUtils.logMethodEntry(LOG_CLASS,
                                      LOG_METHOD);

    
    try
    {
      // Does nothing when there is no master cart collection. The bean call fills the current cart
      // IDs from that collection.
      CollectionOfPersistenceObjects currentCartCollection = (CollectionOfPersistenceObjects)super.get(
                                                                  "__ORACO__ShoppingCart_cMaster");    
      
      if (null == currentCartCollection)
      {
        return;
      }
      
      __ORACO__ShoppingCart_cBean shoppingCartService =
        new __ORACO__ShoppingCart_cBean();
        
        shoppingCartService.getCurrentCartIDs(currentCartCollection);
        
    }
    catch (Exception e)
    {
      CommonLoggingUtils.logException(LOG_CLASS,
                                      LOG_METHOD,
                                      e);

    }    
        
    CommonLoggingUtils.logMethodExit(LOG_CLASS,
                                     LOG_METHOD);
    
  }
  
  

  /**
   * Returns the first child whose childKey value contains queryParam as a substring, not an exact
   * match. Returns null when cPO is null or nothing matches.
   */
  @Override
  protected PersistenceObject fetchChildObject(PersistenceObject cPO,
                                                 String childName,
                                                 String queryParam,
                                                 String childKey)
  {
    PersistenceObject childObject = null;
    if ( null != cPO )
    {
      ArrayList<PersistenceObject> childObjects =
        (ArrayList<PersistenceObject>)cPO.get(childName);
      // Throws if cPO has no list under childName, since childObjects would be null.
      for ( int i = 0; i < childObjects.size(); i++ )
      {
        childObject = (PersistenceObject)childObjects.get(i);
        String child = (String)childObject.get(childKey);
        if ( child != null && child.contains(queryParam) )
        {
          return childObject;
        }
      }
    }
    return null;
  }


  
  /**
   * Defaults to "both" when the setting is missing, is not a String, or is empty. The result is
   * upper-cased so that it matches the DATA_FETCH_SOURCE enum constant names.
   */
  @Override
  protected String getDataFetchPolicy()
  {
    ApplicationConfiguration applicationConfiguration =
      ApplicationConfiguration.getInstance();
    String dataFetchPolicy = "both";
    if ( applicationConfiguration != null )
    {
      if ( ( null != ApplicationConfiguration.offlineSettings ) &&
           ( ApplicationConfiguration.offlineSettings.containsKey(
               "dataFetchPolicy" ) ) )
      {
        Object dataFetchPolicyObject =
          ApplicationConfiguration.offlineSettings.get("dataFetchPolicy");
        if (  dataFetchPolicyObject != null && dataFetchPolicyObject instanceof String )
        {
          dataFetchPolicy = (String)dataFetchPolicyObject;
        }
        if ( dataFetchPolicy.length() == 0 )
          dataFetchPolicy = "both";
      }
    }
    return ( dataFetchPolicy.toUpperCase() );
  }
  
  
  /**
   * Always returns null. Its work is done through the scope values it sets and the collections it
   * fetches.
   */
  public String fetchDistributeCentreObjects()
  {
  
    final String LOG_METHOD = "fetchDistributeCentreObjects()";
    
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String value = null;
    ArrayList<String> queryNames = new ArrayList<String>();
    queryNames.add("default");
    
    String distributeCentreId = null;
    
    
    String downloadedRouteId = (String)
    AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");

    // The downloaded route is copied into page-flow scope only when it is non-empty.
    if ( ( null != downloadedRouteId ) && (!("").equals(downloadedRouteId)))
    {
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}" ,
                                    downloadedRouteId);
    } 
     
    UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
    Object PartyName =
      (Object)userSettingsBean.get("PartyName");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.PartyName}" ,
                                  PartyName);
    
    String privacyPolicy = "";
    
    String userProfileOptions =
      (String)userSettingsBean.get("ProfileOptions");
    if ( ( userProfileOptions != null ) &&
         ( userProfileOptions.contains("__ORACO__PRIVACY_POLICY") ) )
    {
      // This assumes a terminating ';' follows the key. Without one, endIndex is -1 and substring
      // throws; the method does not catch it.
      int beginIndex = userProfileOptions.indexOf("__ORACO__PRIVACY_POLICY:");
      int endIndex = userProfileOptions.indexOf(";",
                                                beginIndex);
      privacyPolicy =
          userProfileOptions.substring(beginIndex + "__ORACO__PRIVACY_POLICY:".length(),
                                       endIndex);
      AdfmfJavaUtilities.setELValue("#{applicationScope.privacyPolicy}" ,
                                    privacyPolicy);
    }
 
    // Rows 0 to 499 are fetched, and only the first route is read for the distribution centre and
    // territory manager.
    fetchObjects("__ORACO__Route_cMaster", queryNames, 0, 499, "default",
        TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    
    CollectionOfPersistenceObjects curRoute =(CollectionOfPersistenceObjects)super.get(
                                                              "__ORACO__Route_cMaster");

    if ( (curRoute != null) && (curRoute.size() > 0))
    {
      distributeCentreId = (String)((PersistenceObject)curRoute.get(0)).get("__ORACO__DistributionCentre_Id_c");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.DistributionCentreId}" ,
                                    distributeCentreId);
      String terrManager = (String)((PersistenceObject)curRoute.get(0)).get("__ORACO__TerritoryManager_c");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.Manager}" ,
                                    terrManager);
    } 
    
    // The distribution centre is fetched after DistributionCentreId has been set, since the query
    // may depend on it.
    fetchObjects("__ORACO__DistributeCentre_cDetail",queryNames, 0, 499, "default",
        TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

    fetchRouteInventoryObjects();

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return value;
  }

  
  
  public void commitRouteInventory()
  {
   // checked exceptions are rethrown undeclared
   try
   {

    final String LOG_METHOD = "commitRouteInventory()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    Integer sellableQty, unSellableQty, unSellableQtyOrig, sellableQtyOrig;
    String productId, routeId;
    //Reload enhancement
    Integer loadQty, loadQtyOrig, unloadSellableQty, unloadUnsellableQty, unloadSellableQtyOrig, unloadUnsellableQtyOrig;
    
    boolean reloadFlow = false;
    
    String reloadFlowStr =
      (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.ReloadFlow}");
    if ( ( null != reloadFlowStr ) && ( !( "" ).equals( reloadFlowStr ) ) &&
         ( "TRUE".equals( reloadFlowStr ) ) )
      reloadFlow = true;

    
    String itemKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}"); 
    int rowId = 0;
    CollectionOfPersistenceObjects curRouteInventory =(CollectionOfPersistenceObjects)super.get(
                                                              "__ORACO__RouteInventory_cMaster");

    if ((null != curRouteInventory))
    {
      for (int i= 0; i < curRouteInventory.size(); i++)
      {
        // rowId is not reset when no row matches itemKey, so it stays 0 and the save logic below
        // then targets the first row instead of the edited one.
        if ( ( (PersistenceObject)curRouteInventory.get(i) ).get("Id").
             equals(itemKey))
        {
          rowId = i;
        }

        productId =
            (String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__Product_Id_c");
        // A new cache object and the route preference are read for every row; routeId is the same
        // for each row.
        OfflineCache offCache = new OfflineCache();
        routeId = (String)offCache.getPreference("__ORACO__Route_Id_c");
        sellableQty = new Integer(0);
        String  sellableQtyStr =
              (String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__SellableQuantity_c");
       
        // A missing or blank quantity counts as 0, so the null check that follows is always true.
        if ((null == sellableQtyStr) || ( "".equals((sellableQtyStr))) )
        {
          sellableQtyStr = "0";
        }
        if (null != sellableQtyStr)
        {
          sellableQty = new Integer(sellableQtyStr);
        }
        unSellableQty = new Integer(0);
        String  unSellableQtyStr =
              (String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__UnsellableQuantity_c");
        if ((null == unSellableQtyStr) || ( "".equals((unSellableQtyStr))) )
        {
          unSellableQtyStr = "0";
        }
        if (null != unSellableQtyStr)
        {
          unSellableQty = new Integer(unSellableQtyStr);
        }

        //
        //Original sellable and unsellable quantities, 0 when not set
        //
        
          String  sellableQtyOrigStr =
              (String)((PersistenceObject)curRouteInventory.get(i)).get("SellableQuantityOrig");
          
          sellableQtyOrig = new Integer(0);
          if ((null == sellableQtyOrigStr)|| ( "".equals((sellableQtyOrigStr))))
          {
            sellableQtyOrigStr = "0";
          }
          if (null != sellableQtyOrigStr)
          {
            sellableQtyOrig = new Integer(sellableQtyOrigStr);
          }
          
          String  unSellableQtyOrigStr =
              (String)((PersistenceObject)curRouteInventory.get(i)).get("UnsellableQuantityOrig");
          
          unSellableQtyOrig = new Integer(0);
          if ((null == unSellableQtyOrigStr) || ( "".equals((unSellableQtyOrigStr))))
          {
            unSellableQtyOrigStr = "0";
          }
          if (null != unSellableQtyOrigStr)
          {
            unSellableQtyOrig = new Integer(unSellableQtyOrigStr);
          }
          
        String sellableReasonStr =
              (String)((PersistenceObject)curRouteInventory.get(i)).get("SellableReason");
              
        String unSellableReasonStr =
              (String)((PersistenceObject)curRouteInventory.get(i)).get("UnsellableReason");          
        
        String sellableProd =
              (String)((PersistenceObject)curRouteInventory.get(i)).get("SellableProd");
        // For non-sellable products the unsellable reason follows the direction of change: a rise
        // is a recovery and a fall is an unload. Equal quantities keep the stored reason.
        if ("false".equals(sellableProd))
        {
          if ( unSellableQty > unSellableQtyOrig)
          {
            unSellableReasonStr = "ORA_ACO_INVTRANS_RECOVERY";
          }
          if ( unSellableQty < unSellableQtyOrig)
          {
            unSellableReasonStr = "ORA_ACO_INVTRANS_UNLOAD";
          }          
        }
        
        String inventoryType =
        (String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__InventoryType_c");
        
        String merchAllocationId =
        (String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__MerchMaterialAlloc_Id_c");        
 
        // Merchandising inventory publishes its type and allocation to page-flow scope and goes
        // back to the stored unsellable reason, overriding the reason chosen above.
        if ( ("ORA_ACO_ROUTE_INV_TYPE_MERCH").equals(inventoryType))
        {
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.routeInvType}" ,
                                        inventoryType );
          
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.merchAllocationId}" ,
                                        merchAllocationId);
          unSellableReasonStr =
                (String)((PersistenceObject)curRouteInventory.get(i)).get("UnsellableReason");
        }
        else
        {
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.routeInvType}" , "");
        }

        
        String totalQtyStr =(String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__TotalQuantity_c");
        
        if ((null == totalQtyStr)|| ( "".equals((totalQtyStr)) ))
        {
          totalQtyStr = "0";
        }
        
        Integer totalQty = new Integer(totalQtyStr);
        
  
         // Unlike the fields above, the Reload_ fields get no null or empty default; a missing or
         // blank value throws NumberFormatException, which aborts the whole commit through the
         // outer rethrow.
         String loadQtyStr = (String)((PersistenceObject)curRouteInventory.get(i)).get("Reload_LoadQty");
         loadQty= new Integer(loadQtyStr);
         String  loadQtyOrigStr = (String)((PersistenceObject)curRouteInventory.get(i)).get("Reload_LoadQtyOrig");
         loadQtyOrig= new Integer(loadQtyOrigStr);
   
         String  unloadSellableQtyStr = (String)((PersistenceObject)curRouteInventory.get(i)).get("Reload_UnloadSellableQty");
         unloadSellableQty= new Integer(unloadSellableQtyStr);
         String  unloadUnsellableQtyStr = (String)((PersistenceObject)curRouteInventory.get(i)).get("Reload_UnloadUnsellableQty");
         unloadUnsellableQty= new Integer(unloadUnsellableQtyStr);
         String  unloadSellableQtyOrigStr =(String)((PersistenceObject)curRouteInventory.get(i)).get("Reload_UnloadSellableQtyOrig");
         unloadSellableQtyOrig= new Integer(unloadSellableQtyOrigStr);
         String  unloadUnsellableQtyOrigStr = (String)((PersistenceObject)curRouteInventory.get(i)).get("Reload_UnloadUnsellableQtyOrig");
         unloadUnsellableQtyOrig= new Integer(unloadUnsellableQtyOrigStr);

         
         
       // Code to record adjustments and accordingly record a transaction.
       // In case the user changes the quantity
        String mTransientData =(String)((PersistenceObject)curRouteInventory.get(i)).getTransientData();
        JSONObject mTransientJson = new JSONObject();
        if (null!=mTransientData && mTransientData.length()>0)
        {   
            mTransientJson = Utility.readJsonFromString(mTransientData);
        }        
        
        // Outside a reload, CurrentInventoryCount records the counted stock: only unsellable for a
        // non-sellable product, otherwise sellable plus unsellable, e.g. 7 + 3 = 10.
        if(!reloadFlow)
        	{
              mTransientJson.remove("CurrentInventoryCount");
              if("false".equals(sellableProd))
              {
                 mTransientJson.put("CurrentInventoryCount", unSellableQty);
              }
              else
              {
                 mTransientJson.put("CurrentInventoryCount", sellableQty + unSellableQty);
              }        	  
        	}
       
        // The reload quantities go into the transient JSON on every pass, reload or not, and each
        // key is removed first so the new value replaces any earlier one.
        mTransientJson.remove("Reload_LoadQty");
        mTransientJson.put("Reload_LoadQty", loadQty);
        mTransientJson.remove("Reload_UnloadSellableQty");
        mTransientJson.put("Reload_UnloadSellableQty", unloadSellableQty);
        mTransientJson.remove("Reload_UnloadUnsellableQty");
        mTransientJson.put("Reload_UnloadUnsellableQty", unloadUnsellableQty);
        
        ((PersistenceObject)curRouteInventory.get(i)).put("__transientData", mTransientJson.toString());      
        
        if (!isDemoMode())
        {
         // Each direction of change produces one transaction carrying the signed delta, e.g.
         // sellable 8 against an original 10 records -2. Equal values record nothing.
         if ( sellableQty > sellableQtyOrig)
          {
            createRouteInvTrans( routeId, productId,
                                 (sellableQty - sellableQtyOrig),
                                 sellableReasonStr,
                                 (sellableQty - sellableQtyOrig));
          }
          if ( sellableQty < sellableQtyOrig)
          {
              createRouteInvTrans( routeId, productId,
                                   (sellableQty - sellableQtyOrig),
                                   sellableReasonStr,
                                   (sellableQty - sellableQtyOrig));
          }  
          
          if ( unSellableQty > unSellableQtyOrig)
          {
              createRouteInvTrans( routeId, productId,
                                   (unSellableQty - unSellableQtyOrig),
                                   unSellableReasonStr,
                                   new Integer(0));
          }  
          
          if ( unSellableQty < unSellableQtyOrig)
          {                             
              createRouteInvTrans( routeId, productId,
                                   (unSellableQty - unSellableQtyOrig),
                                   unSellableReasonStr,
                                   new Integer(0));

            }
            
          //analogous logic for Reload
          
          if ( loadQty > loadQtyOrig)
          {
            // In a reload the sellable quantity absorbs the load delta, e.g. sellable 10, load 5
            // over an original 2 gives 13, which is written back before totalQty is recomputed.
            sellableQty = (sellableQty + (loadQty - loadQtyOrig));
            ((PersistenceObject)curRouteInventory.get(i)).put( "__ORACO__SellableQuantity_c",sellableQty);
            
            
            createRouteInvTrans( routeId, productId,
                                 (loadQty - loadQtyOrig),
                                 "ORA_ACO_INVTRANS_RESTOCK_ADD",
                                 (loadQty - loadQtyOrig));
          }
          if ( loadQty < loadQtyOrig)
          {
            sellableQty = (sellableQty + (loadQty - loadQtyOrig));
            ((PersistenceObject)curRouteInventory.get(i)).put( "__ORACO__SellableQuantity_c",sellableQty);
            
            
              createRouteInvTrans( routeId, productId,
                                   (loadQty - loadQtyOrig),
                                   "ORA_ACO_INVTRANS_RESTOCK_ADD",
                                   (loadQty - loadQtyOrig));
          } 
          
          if ( unloadSellableQty > unloadSellableQtyOrig)
          {
            // Unloading removes stock, so the delta is subtracted: unload 4 over an original 1
            // takes sellable 13 down to 10.
            sellableQty = (sellableQty - (unloadSellableQty - unloadSellableQtyOrig));
            ((PersistenceObject)curRouteInventory.get(i)).put( "__ORACO__SellableQuantity_c",sellableQty); 
                                   
              createRouteInvTrans( routeId, productId,
                                   (unloadSellableQty - unloadSellableQtyOrig),
                                   "ORA_ACO_INVTRANS_UNLOAD",
                                   (unloadSellableQty - unloadSellableQtyOrig));
          }
          
          if ( unloadSellableQty < unloadSellableQtyOrig)
          {
            sellableQty = (sellableQty - (unloadSellableQty - unloadSellableQtyOrig));
            ((PersistenceObject)curRouteInventory.get(i)).put( "__ORACO__SellableQuantity_c",sellableQty);  
            
                        
            createRouteInvTrans( routeId, productId,
                                 (unloadSellableQty - unloadSellableQtyOrig),
                                 "ORA_ACO_INVTRANS_UNLOAD",
                                 (unloadSellableQty - unloadSellableQtyOrig));
          }  
          
          if ( unloadUnsellableQty > unloadUnsellableQtyOrig)
          {
            // Unsellable stock is adjusted by the unload delta only; the transaction amount passed
            // last is 0, as for the other unsellable transactions.
            unSellableQty = (unSellableQty - (unloadUnsellableQty - unloadUnsellableQtyOrig));
            ((PersistenceObject)curRouteInventory.get(i)).put( "__ORACO__UnsellableQuantity_c",unSellableQty); 
            

          
              createRouteInvTrans( routeId, productId,
                                   (unloadUnsellableQty - unloadUnsellableQtyOrig),
                                   "ORA_ACO_INVTRANS_UNLOAD",
                                   new Integer(0));
          }
          
          if ( unloadUnsellableQty < unloadUnsellableQtyOrig)
          {
            unSellableQty = (unSellableQty - (unloadUnsellableQty - unloadUnsellableQtyOrig));
            ((PersistenceObject)curRouteInventory.get(i)).put( "__ORACO__UnsellableQuantity_c",unSellableQty); 
            
          
              createRouteInvTrans( routeId, productId,
                                   (unloadUnsellableQty - unloadUnsellableQtyOrig),
                                   "ORA_ACO_INVTRANS_UNLOAD",
                                   new Integer(0));
            }
             
          // The total is recomputed only outside demo mode; in demo mode the stored total keeps
          // its earlier value.
          totalQty=sellableQty+unSellableQty;
          ((PersistenceObject)curRouteInventory.get(i)).put( "__ORACO__TotalQuantity_c",totalQty);           
          
        }//demo mode code end      
      } 
    }
    try {   
    
      super.put("__ORACO__RouteInventory_cMaster", curRouteInventory);

  StringBuilder scriptOutcomeMsges = new StringBuilder();
  // This throws a NullPointerException when the inventory collection is null. The exception is
  // caught below and only printed.
  PersistenceObject po = (PersistenceObject) curRouteInventory.get(rowId);
  if(po.isDirty()) {
    // The save goes ahead only when the before-save script does not veto it, and only for a dirty
    // row.
    if(!raiseBeforeSaveEvent("__ORACO__RouteInventory_c", "__ORACO__RouteInventory_cMaster", rowId, scriptOutcomeMsges)) {

  super.commitType("__ORACO__RouteInventory_cMaster");

      // The collection is fetched again after the commit, and the edited row is found again by Id,
      // so the after-save event gets that row's position in the fresh list.
      curRouteInventory = (CollectionOfPersistenceObjects)super.get("__ORACO__RouteInventory_cMaster");
      for (int i = 0; i < curRouteInventory.size(); i++) {
      if ((  (PersistenceObject)curRouteInventory.get(i)).get("Id").equals(itemKey)) { 
     
         rowId=i;
         break;
       }
      }
    
    
      raiseAfterSaveEvent("__ORACO__RouteInventory_c", "__ORACO__RouteInventory_cMaster", rowId, scriptOutcomeMsges);
    }
    
    //If there are any script errors then display as message alert.
    if(scriptOutcomeMsges.length() > 0) {
      String messages = scriptOutcomeMsges.toString();
      ScriptingUtil.showAlert("Activity", messages);
    }
  }
    } catch (Exception e) {
      e.printStackTrace();
    }

    
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
   }
   catch (Throwable undeclared$)
   {
     throw rethrow$(undeclared$);
   }
  }  
   
  
}
