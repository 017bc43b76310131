package oracle.apps.crm.vertical.cg.ui.datacontrol;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import javax.el.ELContext;
import javax.el.MethodExpression;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class AppointmentDataControl extends CGBaseDataControl
{
  /**
   * This uses the runtime class, so log entries name a subclass when one is used.
   */
  private final Class LOG_CLASS = this.getClass();

  public void populatePDforPG()
  {
    final String LOG_METHOD = "populatePDforPG";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    String pickedId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.pickedId}");
    String isCreate = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");
    ArrayList<String> pickerIdQueryNames = new ArrayList<String>();
    pickerIdQueryNames.add("queryById");
    ArrayList<String> pdQuery=new ArrayList<String>();
    pdQuery.add("findprodDetailingById");
    
    String manufId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedManId}");
    String manufName = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.ManufacturerName}");
    try
    {
      fetchObjects("__ORACO__DetailingPrdGrp_cSelectOneLov", pickerIdQueryNames, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      //if mode is create, then no need to fetch the collection again
      if(!"Y".equals(isCreate))
        fetchObjects("__ORACO__ProductDetailing_cDetail", pdQuery, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    
      CollectionOfPersistenceObjects prodGrpCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__DetailingPrdGrp_cSelectOneLov");

      CollectionOfPersistenceObjects main = (CollectionOfPersistenceObjects)super.get("__ORACO__ProductDetailing_cDetail");
      CollectionOfPersistenceObjects updated = (CollectionOfPersistenceObjects)super.get("__ORACO__ProductDetailing_cDetail");
      PersistenceObject pdPO = null;
     
      // When there is no detail record, the method returns before any refresh event, so the page
      // keeps its current values.
      if( CommonUtilBean.isEmpty( main ) )
        return;
      
      pdPO = (PersistenceObject) main.get(0);
            
      // If the product group lookup finds nothing, the detail record is still put back and
      // refreshed, just without product group changes.
      if(!CommonUtilBean.isEmpty(prodGrpCollection))
      {
        PersistenceObject pGroup = (PersistenceObject)prodGrpCollection.get(0);
        
        String productName = (String)pGroup.get("RecordName");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ProductGroupName}", productName);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedPGId}", pickedId);
          
        // The manufacturer values are copied back from page flow scope here, so choosing a product
        // group does not lose an earlier manufacturer choice.
        pdPO.put("__ORACO__DetailPrdGrp_Id_c", pickedId);
        pdPO.put("__ORACO__DetailPrdGrp_c", productName);
        pdPO.put("__ORACO__Manufacturer_Id_c",manufId);
        pdPO.put("__ORACO__Manufacturer_c",manufName);
        
      } 
     
      updated.clear();
      updated.add(0, pdPO);
      super.put("__ORACO__ProductDetailing_cDetail", main);
      // The detail collection and "properties" are both refreshed so that bindings on either one
      // show the new values.
      providerChangeSupport.fireProviderRefresh("__ORACO__ProductDetailing_cDetail");
      providerChangeSupport.fireProviderRefresh("properties");
      AdfmfJavaUtilities.flushDataChangeEvent();
    }
    catch(Exception e)
    {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  public void populatePDCreateValuesforManuf()
  {
    final String LOG_METHOD = "populatePDCreateValuesforManuf() ";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String isCreate = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");
    ArrayList<String> pickerIdQueryNames = new ArrayList<String>();
    pickerIdQueryNames.add("queryById");
    String pickedId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.pickedId}");
    try
    {
      fetchObjects("__ORACO__Manufacturer_cSelectOneLov", pickerIdQueryNames, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
 
      CollectionOfPersistenceObjects manufacturerCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__Manufacturer_cSelectOneLov");
      
      CollectionOfPersistenceObjects main = (CollectionOfPersistenceObjects)super.get("__ORACO__ProductDetailing_cDetail");
      CollectionOfPersistenceObjects updated = (CollectionOfPersistenceObjects)super.get("__ORACO__ProductDetailing_cDetail");
      PersistenceObject pdPO = null;
      
      if( CommonUtilBean.isEmpty( main ) )
        return;

      pdPO = (PersistenceObject) main.get(0);
      String oldVal = (String)pdPO.get("__ORACO__Manufacturer_Id_c");
      // Product group fields are cleared only when a manufacturer was already set, the pick
      // differs from it, and the pick is not the "no_selection_made" marker. Choosing the same
      // manufacturer again, or making the first choice, keeps the product group.
      if ((!StringUtils.isEmpty(oldVal)) && (!oldVal.equals(pickedId))&&(!pickedId.equals("no_selection_made"))){
      //re-setting of the product values when there is a change in Manufacturer picked item
        pdPO.put("__ORACO__DetailPrdGrp_Id_c", null);
        pdPO.put("__ORACO__DetailPrdGrp_c", null);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ProductGroupName}", null);
        }
      
        // Manufacturer fields are written only when the lookup returned a row. Otherwise only the
        // clearing above, if any, takes effect.
        if(!CommonUtilBean.isEmpty(manufacturerCollection))
        {
        
          PersistenceObject manuf = (PersistenceObject)manufacturerCollection.get(0);
        
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.ManufacturerName}", manuf.get("__ORACO__ManufacturerName_c"));
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedManId}", pickedId);
          pdPO.put("__ORACO__Manufacturer_c",manuf.get("__ORACO__ManufacturerName_c"));
          pdPO.put("__ORACO__Manufacturer_Id_c",pickedId);
        }
        // Slot 0 is replaced in place so the detail collection still holds exactly the one edited
        // record.
        updated.set(0, pdPO);
        super.put("__ORACO__ProductDetailing_cDetail", updated);
        providerChangeSupport.fireProviderRefresh("__ORACO__ProductDetailing_cDetail");
        providerChangeSupport.fireProviderRefresh("properties");
        AdfmfJavaUtilities.flushDataChangeEvent();
      }
    
    catch(Exception e)
    {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  public void deleteProductDetailing(String rowKey){

      final String LOG_METHOD = "deleteProductDetailing()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      // The row is looked up in the master collection before the try block. A failure here is not
      // caught by the handler below.
      PersistenceObject pdPO = _getPOFromRowKey((CollectionOfPersistenceObjects)super.get("__ORACO__ProductDetailing_cMaster"), rowKey);
      try{
        if( null != pdPO && ! pdPO.isEmpty() ){
          // The row key is replaced with the object's own key, and the delete runs only when that
          // key is not null.
          rowKey = pdPO.getKey();
          if (rowKey != null) {
             super.deleteItem("__ORACO__ProductDetailing_cMaster", rowKey);
          }
        }        
        
        // Refresh runs even when nothing was deleted, so the list always redraws.
        providerChangeSupport.fireProviderRefresh("__ORACO__ProductDetailing_cMaster");
        providerChangeSupport.fireProviderRefresh("__ORACO__ProductDetailing_cMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();
      }
      catch(Exception e){
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
      }
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
  
  @Override
  public void commitOrderEditForPromoComboGroup(){
    // Only delegates. Overriding keeps the method public on this data control.
    super.commitOrderEditForPromoComboGroup();    
  }
  
  /**
   * Function to fetch Merchandising Shopping Cart Detail Data
  */
  @Override
  public void fetchMerchandisingShoppingCartMaster(){
      String LOG_METHOD = "fetchShoppingCartDSDMaster()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      super.fetchMerchandisingShoppingCartMaster();    
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  
  /**
   * Commits the merchandising shopping cart when the user navigates back, unless a cart line shows a quantity error.
  */       
  public void commitMerchShoppingCartUponBack(){
      
      final String LOG_METHOD = "commitMerchShoppingCartUponBack()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      final StringBuilder scriptOutcomeMsgs = new StringBuilder();
      
      try
      {
          final String mGotoFeatureId = "__ORACO__StoreVisitTasksCollection_c";
          Boolean mAnyErrorMessage = Boolean.FALSE;
          CollectionOfPersistenceObjects merchShoppingCartMasterCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");
          // With no cart there is nothing to commit, so the method switches features right away
          // and skips the events and the alert.
          if( null == merchShoppingCartMasterCollection || merchShoppingCartMasterCollection.isEmpty() )
          {
              AppUtilBean.resetNewFeatureAndDisableOldFeature(mGotoFeatureId, AdfmfJavaUtilities.getFeatureId());
              return;
          }
          PersistenceObject merchShoppingCartMasterPO = ( PersistenceObject )merchShoppingCartMasterCollection.get(0);
          CollectionOfPersistenceObjects mShoppingCartItemCollection = ((CollectionOfPersistenceObjects) (CollectionOfPersistenceObjects) merchShoppingCartMasterPO.get("__ORACO__ShoppingCartItemCollection_c") );
          
          if( !CommonUtilBean.isEmpty(mShoppingCartItemCollection) ){
              for( PersistenceObject mShoppingCartItem : mShoppingCartItemCollection ){
                  Object mShowQuantErrorMessage= mShoppingCartItem.get("showQuantErrorMessage");
                  if(null != mShowQuantErrorMessage){
                      // parseBoolean treats only "true", in any letter case, as set. Any other
                      // text, such as "Y" or "1", does not block the commit.
                      Boolean mShowErrorFlag = Boolean.parseBoolean(mShowQuantErrorMessage.toString());
                      if(mShowErrorFlag){
                          mAnyErrorMessage = Boolean.TRUE;
                          break;
                      }
                  }
              }
          }
          // The cart is committed only if no line flagged a quantity error and the before-save
          // event returns false. The alert below is shown in every case, including when the commit
          // was skipped.
          if( ! mAnyErrorMessage ){
              super.put("__ORACO__ShoppingCartDSD_cDetail",merchShoppingCartMasterCollection);
              if(!raiseBeforeSaveEvent("__ORACO__ShoppingCartDSD_c", "__ORACO__ShoppingCartDSD_cDetail", 0,scriptOutcomeMsgs))
              {
                  super.commitType("__ORACO__ShoppingCartDSD_cDetail", false);
                  raiseAfterSaveEvent("__ORACO__ShoppingCartDSD_c", "__ORACO__ShoppingCartDSD_cDetail", 0,scriptOutcomeMsgs);
                              
                  //Clearing signature related context values after commit operation
                  AdfmfJavaUtilities.setELValue("#{applicationScope.storeManager}", null);
                  AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}", null);
                  AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}", null);
                  // The cart error count is reset to 0 so the next cart starts with no errors.
                  AdfmfJavaUtilities.setELValue("#{applicationScope.cartErrorMessageCount}",0);
                  // The feature switch happens only after a successful commit path, so a blocked
                  // save keeps the user on the cart.
                  AppUtilBean.resetNewFeatureAndDisableOldFeature(mGotoFeatureId, AdfmfJavaUtilities.getFeatureId());
              }
              

          }
          ScriptingUtil.showAlert(scriptOutcomeMsgs);

      }
      catch ( Exception ex )
      {
          CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
      }
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
    
    /**
     * Deletes a line item from the merchandising shopping cart and commits the cart.
     */
    
    public void deleteMerchOrderLineItem( String pChildRowKey)
        {
            final String LOG_METHOD = "deleteMerchOrderLineItem()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
            
            try
            {                
                super.deleteChild( "__ORACO__ShoppingCartDSD_cDetail", "__ORACO__ShoppingCartItemCollection_c", pChildRowKey );
                // This flag is set before the commit, so it is already "Y" even if the commit then
                // throws.
                AdfmfJavaUtilities.setELValue("#{viewScope.ShoppingCartLineDeleted}", "Y");
                super.commitType( "__ORACO__ShoppingCartDSD_cDetail", false );
                providerChangeSupport.fireProviderRefresh("__ORACO__ShoppingCartDSD_cDetail");
                AdfmfJavaUtilities.flushDataChangeEvent();
                //Updating current merch product details count after line item delete
                Integer currentProdCount = (Integer)AdfmfJavaUtilities.getELValue("#{pageFlowScope.merchProductCount}");
                // The count is decremented only after the delete and commit succeed. An exception
                // earlier leaves it unchanged. If merchProductCount is unset, unboxing throws and
                // the exception is logged.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.merchProductCount}",--currentProdCount);
                
            }
            catch ( Exception e )
            {            
                CommonLoggingUtils.logException( LOG_CLASS, LOG_METHOD, e );
            }
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        }

    /**
     * Function for putting selected items to applicationScope for Merchandising Material Picker
    */
    public void selectItemsForMerchMaterialPicker()
    {
        String LOG_METHOD = "selectItemsForMerchMaterialPicker()";
        try
        {
            AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__RouteInventory_cIterator}");
            ConcreteJavaMapObject object = ( ConcreteJavaMapObject )ib.getCurrentRow();
            PersistenceObject curMerchMaterialItemPO = ( PersistenceObject )object.getInstance();
            // Each picked material starts with quantity "1" before it is handed to the shared
            // multi-select list.
            curMerchMaterialItemPO.putXXX("Quantity", "1");
            providerChangeSupport.fireProviderRefresh("__ORACO__RouteInventory_cSelectManyListOfValues");
            AdfmfJavaUtilities.flushDataChangeEvent();
            // invoke EL
            MethodExpression method =
                AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}",
                                                       null, new Class[] {Object.class});
            ELContext elContext = AdfmfJavaUtilities.getELContext();
            // The current row object itself is passed to addToList, not a copy made here.
            method.invoke(elContext, new Object[] { curMerchMaterialItemPO });
            
        }
        catch ( Exception e )
        {
            CommonLoggingUtils.logException( LOG_CLASS, LOG_METHOD, e );
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    /**
     * Creates a merchandising shopping cart for each account.
    */
    public void createMerchShoppingCartForAccounts()
    {
        
        final String LOG_METHOD = "createMerchShoppingCartForAccounts()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try
        {
            ArrayList<String> queryNames = new ArrayList<String>();
            // All accounts come from this one fetch call, and each returned account gets its own
            // cart in turn.
            fetchObjects("OrganizationFewerDetail", queryNames, 0, 499, "default", 
                              TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            
            CollectionOfPersistenceObjects mAllAccountRecords = (CollectionOfPersistenceObjects)super.get("OrganizationFewerDetail");
            // An exception for one account ends the loop, so accounts after it get no cart.
            for(PersistenceObject mCurrentAccount:mAllAccountRecords)
            {
                String mAccountId = (String)mCurrentAccount.get("PartyId");
                String mAccountName = (String)mCurrentAccount.get("OrganizationName");
                String mCurrencyCode = (String)mCurrentAccount.get("CurrencyCode");
                createMerchShoppingCartForAccount(mAccountId,mAccountName,mCurrencyCode);
            }
         }
         catch(Exception ex)
         {
            CommonLoggingUtils.logException( LOG_CLASS, LOG_METHOD, ex );
         }
        
    }
    
    /**
       * Function to populate Product Ids for the Catalog Picker from the Merch Shopping Cart
     */
    @Override
    public void ppltPrdctIdsFrCtlgPckrFrmMerchShppngCrt(){
        final String LOG_METHOD = "ppltPrdctIdsFrCtlgPckrFrmShppngCrt()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        super.ppltPrdctIdsFrCtlgPckrFrmMerchShppngCrt();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
       * Function to Populate __ORACO__MobileLog_c table
    */
    public void populateLogin() {
        final String LOG_METHOD = "populateLogin()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String mObjectName = "__ORACO__MobileLog_c";
        TypeLibrary tlib = TypeLibrary.getInstance();
        TypeDefinition def = tlib.getTypeDefinition(mObjectName);
        boolean _uploadStat = true;
        JSONObject empty = Utility.readJsonFromString("{}");
        // Builds the log label from a fixed prefix, " in " and the download time. If downloadTime
        // is unset, Java string concatenation gives "... in null".
        String mRecordstatus = "AnalyticsReports @ 11.13.19.10.200320" + " in "+ AdfmfJavaUtilities.getELValue("#{applicationScope.downloadTime}");
        CollectionOfPersistenceObjects collection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition(mObjectName + "Canonical"));
        try {
            PersistenceObject mNewLoginInfo =
                new PersistenceObject(tlib.getTypeDefinition(mObjectName + "Canonical"),
                                      empty, Boolean.valueOf(true));
            mNewLoginInfo.setNewObject(true);
            OfflineCache offCache = new OfflineCache();
            String routeNum = offCache.getPreference("__ORACO__Route_c");
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,"Route Number :"+routeNum);
            mNewLoginInfo.put("__ORACO__LogType_c", mRecordstatus);
            mNewLoginInfo.put("__ORACO__RouteNumber_c",routeNum);
            String payload = mNewLoginInfo.getUpdatePayload();
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, payload);
            // The payload is sent directly through the type library. The local collection built
            // above is never filled or committed.
            tlib._invokeCreateForLogUpload(def, payload);
        }
        catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
            _uploadStat = false;
        }
        // This is true only if every step in the try block finished without throwing, including
        // the upload call.
        if(_uploadStat) 
        {
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Login entry uploaded successfully.....");
                
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    static class AppointmentComparator implements Comparator
     {
       private int _sortOrder = 1;
      
       AppointmentComparator(int sortOrder)
       {
         this._sortOrder = sortOrder;
       }
      
       /**
        * This result is kept across calls, so an equal or unreadable pair returns whatever the
        * previous comparison returned. Use a fresh instance for each sort and don't share one
        * between threads.
        */
       int lastCompareResult = 0;
      
       @Override
       public int compare(Object x, Object y)
       {
         String val1 = null;
         String val2 = null;
         // If either argument is null, no names are read and the previous result is returned
         // unchanged.
         if( (x != null) && (y != null) )
         {
           PersistenceObject oValue1 = (PersistenceObject)x;
           PersistenceObject oValue2 = (PersistenceObject)y;
             
           try
           {
               // An exception here, for example a missing name, leaves val1 or val2 null, so the
               // pair falls back to the previous result.
               val1 = oValue1.get("__ORACO__ProductName_c").toString();
               val2 = oValue2.get("__ORACO__ProductName_c").toString();
           }
           catch(Exception e) { }
             
           // Equal or missing product names keep the previous result
           if( val1 != null && val2 != null && ! val1.equals(val2))
           {
               lastCompareResult = val1.compareTo(val2);
           }
         }
           
         return lastCompareResult;
         
       }
     }



    @Override
    public void fetchRouteInventoryTransferObjects() {
        super.fetchRouteInventoryTransferObjects();
    }

    @Override
    public void fetchRouteInventoryTransferPicker() {
        super.fetchRouteInventoryTransferPicker();
    }

    @Override
    public String getProductName(String productId) {
        return super.getProductName(productId);
    }

    @Override
    public void searchRouteInventoryTransferPicker() {
        super.searchRouteInventoryTransferPicker();
    }

    @Override
    public void insertOrUpdateAllInventoryTransferOperation() {
        super.insertOrUpdateAllInventoryTransferOperation();
    }
    
/**
   * Returns the meaning of the given tax code from the tax code lookup, or an empty string.
   */
  public String fetchTaxCodeValues(String taxCode){
  // The lookup map is built again on every call.
  HashMap<String, String> mCodeLookupValues = fetchLookupsInHashMap("ORA_ACO_TAX_CODE");
  String mCodeMeaning="";
  // Returns an empty string when the lookup is unavailable or the code is not in it, never null
  // from this path.
  if((null!=mCodeLookupValues)&&mCodeLookupValues.containsKey(taxCode))
    mCodeMeaning=mCodeLookupValues.get(taxCode);
      return mCodeMeaning;
  }

    @Override
    public void fetchPriceBookItemsForAccount() {
        super.fetchPriceBookItemsForAccount();
    }
}
