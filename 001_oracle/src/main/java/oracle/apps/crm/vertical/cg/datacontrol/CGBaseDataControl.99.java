package oracle.apps.crm.vertical.cg.datacontrol;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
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
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {

  /*
   * Log class reference
   */

  private final Class LOG_CLASS =
      this.getClass();
  private AppUtilBean appUtilBean = new AppUtilBean();

  public void loadContactsCreateObject() {

    final String LOG_METHOD = "loadContactsCreateObject()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {

      UserSettingsBean userSettingsBean =
        UserSettingsBean.getInstance();
      String mLoginUserName =
        (String)userSettingsBean.get("PartyName");
      String mLoginUserId =
        (String)userSettingsBean.get("PartyId");
      String mLoginUserCountryCode =
        (String)userSettingsBean.get("Territory");
      String mLoginUserPhoneCode =
        (String)userSettingsBean.get("PhoneCountryCode");

      String mAccountId =
        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.AccountId}");
      String mAccountName =
        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.AccountName}");

      TypeLibrary mTypeLibrary =
        TypeLibrary.getInstance();

      /*
       * Creation of new Contacts Collection and Setting the Default values
       */

      JSONObject mJSONObject =
        Utility.readJsonFromString("{}");
      CollectionOfPersistenceObjects mContactsCollection =
        new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("PersonDetail"));
      PersistenceObject mContactsPO =
        new PersistenceObject(mTypeLibrary.getTypeDefinition("PersonDetail"),
                              mJSONObject, true);
      mContactsPO.setNewObject(true);

      /*
       * Adding Values to Contacts PO
       */
      mContactsPO.putXXX("WorkPhoneCountryCode",
                         mLoginUserPhoneCode);
      mContactsPO.putXXX("MobileCountryCode",
                         mLoginUserPhoneCode);
      mContactsPO.putXXX("AccountName",
                         mAccountName);
      mContactsPO.putXXX("AccountPartyId",
                         mAccountId);
      mContactsPO.putXXX("OwnerName",
                         mLoginUserName);
      mContactsPO.putXXX("OwnerPartyId",
                         mLoginUserId);
      // The "(none)" values act as placeholder selections for these code fields.
      mContactsPO.putXXX("SalesAffinityCode",
                         "(none)");
      mContactsPO.putXXX("SalesBuyingRoleCode",
                         "(none)");
      mContactsPO.putXXX("Title",
                         "(none)");

      // A contact is created with one primary address row, defaulted to the user's territory so
      // the country field starts filled.
      mContactsPO.addNewChildRow("PrimaryAddress");
      ArrayList<PersistenceObject> mContactsPrimaryAddressCollection =
        (ArrayList<PersistenceObject>)mContactsPO.get("PrimaryAddress");
      PersistenceObject mContactsPrimaryAddressPO =
        (PersistenceObject)mContactsPrimaryAddressCollection.get(0);
      mContactsPrimaryAddressPO.putXXX("Country",
                                       mLoginUserCountryCode);
      mContactsCollection.add(0, mContactsPO);
      super.put("PersonDetail",
                mContactsCollection);
      ArrayList<String> queryNames = new ArrayList<String>();
      // Preloads up to 500 countries (rows 0 to 499) for the address country list.
      fetchObjects("CountriesLOV",
                   queryNames, 0, 499, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    } catch (Exception ex) {
      // Any failure is only logged; a partly built contact may then be left unset in the data
      // control.
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  public void fetchContactsResolveDuplicateDetail(String pMode) {

    final String LOG_METHOD = "fetchContactsResolveDuplicateDetail()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    // Fetches the current object first; the duplicate query below reads firstName and lastName
    // from pageFlowScope, which must already be set by the page.
    super.fetchObject();

    String mContactFirstName =
      (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.firstName}");
    String mContactLastName =
      (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.lastName}");

    ArrayList<String> mQueryNames =
      new ArrayList<String>();
    mQueryNames.add("contactDuplicateCheck");
    fetchObjects("PersonMaster",
                 mQueryNames, 0, 499, "default",
                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    CollectionOfPersistenceObjects mContactsCollection =
      (CollectionOfPersistenceObjects)super.get("PersonMaster");
    /*
     * Logic for Setting ContactsDuplicateFound Value if on Save and Save Call
     * from Resolve Duplicates Page.
     * pMode is Y from Submit Button N from Save Button
     */
    if ("Y".equals(pMode)) {
      // On submit the new contact is not yet stored, so any match counts as a duplicate; size() is
      // called without a null check, so a missing "PersonMaster" collection throws here.
      if (mContactsCollection.size() > 0) {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContactsDuplicateFound}",
                                      "Y");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.DuplicatesFound}",
                                      "TRUE");
      } else {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContactsDuplicateFound}",
                                      "N");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.DuplicatesFound}",
                                      "FALSE");
      }
    } else if ("N".equals(pMode)) {
      // On save the contact already exists locally and matches itself, so only a second match
      // (size above 1) counts as a duplicate.
      if (mContactsCollection.size() > 1) {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContactsDuplicateFound}",
                                      "Y");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.DuplicatesFound}",
                                      "TRUE");
      } else {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContactsDuplicateFound}",
                                      "N");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.DuplicatesFound}",
                                      "FALSE");
      }
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /*
   *  Description:
               Keeps count of how many times the sign off activity has been retried.
               Also stores this count in pageFlowScope for use in the 
               metadata and other data control methods.
  */

  public String captureActivityRetryCount() {
    final String LOG_METHOD =
      "captureActivityRetryCount()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    String taskActivityId =
      (String)AdfmfJavaUtilities.getELValue("#{applicationScope.activityId}");

    try{
      // The ActivityDetail "default" query is expected to filter on parentId, so it must be set
      // before the fetch.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentId}",
                                    taskActivityId);
      ArrayList<String> queryNames = new ArrayList<String>();
      queryNames.add("default");

      // Only the first row (range 0 to 1) is needed, since a single activity is being signed off.
      fetchObjects("ActivityDetail",
                   queryNames, 0,1,"default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects currentActivity =
        (CollectionOfPersistenceObjects)super.get("ActivityDetail");

      // No activity row for applicationScope.activityId means there is nothing to count; the empty
      // string is returned either way.
      if(CommonUtilBean.isEmpty(currentActivity)){
          return "";
      }
      PersistenceObject activityPO =
              (PersistenceObject) currentActivity.get(0);
      String count = null;
      String mTransientData =
        (String) activityPO.getTransientData();
      JSONObject mTransientJson =
        new JSONObject();
      // The retry count is kept inside the activity's transient JSON, so other transient keys are
      // read here and written back unchanged along with the new count.
      if(null != mTransientData && mTransientData.length() > 0){
          mTransientJson =
              Utility.readJsonFromString(mTransientData);
          try{
              count =
                      (String) mTransientJson.get("SignatureRetryCount");
          }catch (Exception ex){
            // A key that is absent or not a string falls back to "0", so the next retry is
            // recorded as 1.
            count = "0";
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
          }

      }

      // The stored count is a string; a value of "2" becomes 3, and a missing, empty or unreadable
      // count restarts at 1.
      if (null != activityPO) {
        int incrementCount;
          if(null != count && !count.isEmpty()) {
              // A stored count that is not numeric makes parseInt throw, which the outer catch
              // only logs, so the count is neither incremented nor committed.
              incrementCount = Integer.parseInt(count) + 1;
          } else {
              incrementCount = 1;    
          }
          mTransientJson.put("SignatureRetryCount", Integer.toString(incrementCount));
          ( (PersistenceObject)currentActivity.get(0) ).put("__transientData", mTransientJson.toString());
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.retryCount}", incrementCount);
          super.put("ActivityDetail", currentActivity);
          // Committing persists the incremented count, so later retries in this or a later session
          // continue from it.
          super.commitType("ActivityDetail");
      }
    }catch (Exception ex){
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return "";
  }

  /*
   * Functionality to save the order including the corresponding
   * detail records to the table.(__ORACO__OrderDSD_c and __ORACO__OrderLineDSD_c)
   * from the ShoppingCart table.
   */

  public void submitMerchMaterialOrder() {

    final String LOG_METHOD = "submitMerchMaterialOrder()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    AdfmfJavaUtilities.setELValue("#{pageFlowScope.merchandisingCart}","Y");
    // Validation runs with merchandisingCart set to "Y", which it is expected to read from
    // pageFlowScope.
    Boolean mValidationMinAmtQntSuccess= validateMerchMaterialOrder();

    boolean hasFailed = false; //Script errors found below abort the rest of the order submission.

    String OrderIdsList = null;
    if (mValidationMinAmtQntSuccess) {

      TypeLibrary tlib = TypeLibrary.getInstance();
      JSONObject empty = Utility.readJsonFromString("{}");
      String cartHeaderId = null;
      ArrayList<String> queryNames = new ArrayList<String>();
      queryNames.add("default");

      StringBuilder scriptOutcomeMsgs = new StringBuilder();
      try {
        HashMap<String,String> mStatusLookupCode =
          fetchLookupsInHashMap("ORA_ACO_ORDER_STATUS");
        
        CollectionOfPersistenceObjects orderCollection = 
          new CollectionOfPersistenceObjects( tlib.getTypeDefinition("__ORACO__OrderDSD_cMaster"));
        CollectionOfPersistenceObjects orderLineCollection = 
          new CollectionOfPersistenceObjects( tlib.getTypeDefinition("__ORACO__OrderLineDSD_cMaster"));

        CollectionOfPersistenceObjects merchCartMasterCollection = 
            (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");

        PersistenceObject merchCartHeader = 
          (PersistenceObject)merchCartMasterCollection.get(0);
        cartHeaderId = 
            (String)merchCartHeader.get("Id");
        
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartId}",
                                      cartHeaderId);
        CollectionOfPersistenceObjects currentCartCollectionCopy = 
            (CollectionOfPersistenceObjects)merchCartHeader.get("__ORACO__ShoppingCartItemCollection_c");
        
        // Items are read from a clone of the cart item collection, so the loops below work on a
        // separate collection object.
        CollectionOfPersistenceObjects currentCartCollection = 
            (CollectionOfPersistenceObjects)currentCartCollectionCopy.clone();

        if (null != currentCartCollection) {
          String accountId = 
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
          String currencyCode = null;
          String mParentOrderId = 
            appUtilBean.generateShortRecordName();
          String orderNumberList = "";
          List<PersistenceObject> itemsForOrder = currentCartCollection;
          BigDecimal totalPrice = BigDecimal.ZERO;

          PersistenceObject newOrderPO = 
            new PersistenceObject(tlib.getTypeDefinition("__ORACO__OrderDSD_cMaster"),
                                  empty, true);
          newOrderPO.setNewObject(true);

          newOrderPO.put_internal("__ORACO__Account_Id_c",
                                  accountId);
          newOrderPO.put_internal("__ORACO__ParentOrderID_c",
                                  mParentOrderId);
          newOrderPO.put_internal("__ORACO__OrderType_c",
                                  "ORA_ACO_ORDER_TYPE_ORDER");
          newOrderPO.put_internal("__ORACO__RequestedDate_c",
                                  DateTimeUtil.dateToString(new Date()));
          newOrderPO.put_internal("__ORACO__OrderRevisionDate_c",
                                  DateTimeUtil.dateToString(new Date()));
          newOrderPO.put_internal("LastUpdateDate",
                                  DateUtils.currentTimeToString());
          newOrderPO.put_internal("__ORACO__CreationTime_c",
                                  DateUtils.currentTimeToString());
          int mRevisionNumber = 1;
          int mSourceSystemNumber = 
            appUtilBean.generateSourceSystemNumber();
          String mSourceSystem = 
            AppUtilBean.getSourceSystem();

          newOrderPO.put_internal("__ORACO__OrderRN_c",
                                  mRevisionNumber);
          newOrderPO.put_internal("__ORACO__OrderSSN_c",
                                  mSourceSystemNumber);
          newOrderPO.put_internal("__ORACO__OrderSS_c",
                                  mSourceSystem);

          // The order's record name is built from the stored source system number and the
          // revision, and is reused below as the order number on every line.
          String mRecordName = 
            appUtilBean.generateShortRecordName(newOrderPO.get("__ORACO__OrderSSN_c"),
                                                mRevisionNumber);

          newOrderPO.put_internal("RecordName",
                                  mRecordName);
          orderNumberList = orderNumberList + mRecordName + ",";
          newOrderPO.put_internal("__ORACO__CancelRequestFlag_c",
                                  false);
          newOrderPO.put_internal("__ORACO__UpdateRequestFlag_c",
                                  false);
          newOrderPO.put_internal("__ORACO__OrderCategory_c",
                                  "ORA_ACO_ORDER_CAT_MERCH");
          newOrderPO.put_internal("__ORACO__ProcessStatus_c",
                                  "ORA_ACO_PROCESS_STATUS_READY");
          UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
          String mUserName = 
            (String)userSettingsBean.get("UserName");
          
          newOrderPO.put_internal("__ORACO__Owner_c",
                                  (String)mUserName);
          OfflineCache offCache = new OfflineCache();
          String mRouteId =
            offCache.getPreference("__ORACO__Route_Id_c");
          newOrderPO.put_internal("__ORACO__Route_Id_c",
                                  mRouteId);
          for (PersistenceObject currentCart : itemsForOrder) {
            // Currency is taken from the last cart line, so the cart is assumed to hold a single
            // currency; an empty cart leaves it null.
            currencyCode = 
                (String)currentCart.get("CurrencyCode");
            String price = 
              (String)currentCart.get("__ORACO__TotalPrice_c");
            // An empty or missing line price counts as zero rather than failing the BigDecimal
            // parse.
            if(null == price || "".equals(price)){
                price = "0";
            }
            totalPrice =
                    totalPrice.add(new BigDecimal(price));
          }

          newOrderPO.put_internal("CurrencyCode",
                                  currencyCode);
          newOrderPO.put_internal("__ORACO__Currency_c",
                                  currencyCode);
          
          // Rounds to cents and then drops trailing zeros, so 12.500 becomes 12.5 and 10.00
          // becomes "10" via toPlainString, which also avoids exponent notation such as 1E+1.
          totalPrice = totalPrice.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();

          newOrderPO.put_internal("__ORACO__OrderAmount_c",
                                  totalPrice.toPlainString());
          
          // Adding transient data
          newOrderPO.put("__transientData", JSONOfOrderStatusTransient("ORA_ACO_ORDER_STATUS_DELIVERED",mStatusLookupCode.get("ORA_ACO_ORDER_STATUS_DELIVERED")));

          // The order is at index 0; the script events and the later read of its Id both address
          // it by that index.
          orderCollection.add(0,(PersistenceObject)newOrderPO);

          // Derive order name and add to collection of ordernames for display on success page
          String recordName = 
            (String)getDerivedOrderNumber(newOrderPO.get("RecordName"));
          if (null == OrderIdsList)
            OrderIdsList = recordName;
          else
            OrderIdsList = OrderIdsList + System.lineSeparator() + recordName;
          // Adding orderline records after updating input pricing attributes of the order record
          int lineNumber = 1;

          for (PersistenceObject currentCart : itemsForOrder) {
            PersistenceObject newOrderLinePO = 
              new PersistenceObject(tlib.getTypeDefinition("__ORACO__OrderLineDSD_cMaster"),
                                    empty, true);
            newOrderLinePO.setNewObject(true);
            String mQuantity = 
                (String)currentCart.get("__ORACO__Quantity_c");
            newOrderLinePO.put_internal("__ORACO__TotalDiscount_c",
                                        currentCart.get("__ORACO__TotalDiscount_c"));     
            newOrderLinePO.put_internal("__ORACO__OrderNumber_c",
                                        mRecordName);
            newOrderLinePO.put_internal("__ORACO__Account_Id_c",
                                        accountId);
            newOrderLinePO.put_internal("__ORACO__Quantity_c",
                                        mQuantity);
            newOrderLinePO.put_internal("__ORACO__QuantDelAtCreate_c",
                                        mQuantity);
            newOrderLinePO.put_internal("__ORACO__TotalPrice_c",
                                        currentCart.get("__ORACO__TotalPrice_c"));

            newOrderLinePO.put_internal("__ORACO__DiscountedPrice_c",
                                        currentCart.get("__ORACO__DiscountedPrice_c"));

            newOrderLinePO.put_internal("__ORACO__UnitPrice_c",
                                        currentCart.get("__ORACO__ListPrice_c"));
            newOrderLinePO.put_internal("__ORACO__UOM_c",
                                        currentCart.get("__ORACO__UOMValue_c"));
            newOrderLinePO.put_internal("CurrencyCode",
                                        currentCart.get("CurrencyCode"));
            newOrderLinePO.put_internal("__ORACO__Currency_c",
                                        currentCart.get("CurrencyCode"));
            // Line numbers start at 1 and follow the cart's item order.
            newOrderLinePO.put_internal("__ORACO__OrderLineLN_c",
                                        lineNumber++);
            newOrderLinePO.put_internal("__ORACO__OrderLineRN_c",
                                        mRevisionNumber);
            newOrderLinePO.put_internal("__ORACO__OrderLRevisionDate_c",
                                        DateTimeUtil.dateToString(new Date()));
            newOrderLinePO.put_internal("__ORACO__OrderLineSS_c",
                                        mSourceSystem);
            newOrderLinePO.put_internal("__ORACO__OrderLineSSN_c",
                                        mSourceSystemNumber);

            newOrderLinePO.put_internal("RecordName",
                                        appUtilBean.generateRecordName());

            newOrderLinePO.put_internal("__ORACO__Product_Id_c",
                                        currentCart.get("__ORACO__Product_Id_c"));  
            newOrderLinePO.put_internal("__ORACO__Product_c",
                                        currentCart.get("__ORACO__Product_c")); 
             orderLineCollection.add((PersistenceObject)newOrderLinePO);

            // The order collection is put on every loop pass; with an empty cart it is never put,
            // and the order commit below works on whatever is stored under that key.
            super.put("__ORACO__OrderDSD_cMaster",
                      orderCollection);
          }

          String mTotalWithTaxStr = 
              (String) newOrderPO.get("__ORACO__TotalOrderAmountWithTax_c");
          if (!StringUtils.isEmpty(mTotalWithTaxStr)) {
              BigDecimal mTotalWithTax = 
              new BigDecimal(mTotalWithTaxStr);
              // A tax total of exactly zero is replaced by the untaxed total so the order never
              // shows a zero amount with tax while lines have prices.
              if (mTotalWithTax.compareTo(BigDecimal.ZERO) == 0)
            {
               newOrderPO.put("__ORACO__TotalOrderAmountWithTax_c", 
                            totalPrice.toPlainString()); 
              }
          }
          
          // A true result from the before-save script means the script reported an error; the
          // order is then not committed, though the line steps below still run.
          if (!raiseBeforeSaveEvent("__ORACO__OrderDSD_c", 
                                    "__ORACO__OrderDSD_cMaster", 0, scriptOutcomeMsgs)) {               
            super.commitType("__ORACO__OrderDSD_cMaster");
            raiseAfterSaveEvent("__ORACO__OrderDSD_c", 
                                "__ORACO__OrderDSD_cMaster", 0, scriptOutcomeMsgs);            
          } else {
              // Scripting Script Event Error Handling.
              hasFailed = true;
              CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Error with script execution for Order. Do not proceed with order lines");
          }          
          // The order is read back after the commit so that its Id, assigned on save, can be
          // copied into each line.
          newOrderPO = (PersistenceObject) orderCollection.get(0);
          String orderId =(String) newOrderPO.get("Id");
          for(PersistenceObject newOrderLinePO:orderLineCollection)
          {
              // Lines get the order Id only after the header is saved; without it they would not
              // reference their parent order.
              newOrderLinePO.putXXX("__ORACO__Order_Id_c",
                                   orderId);            
          }

          super.put("__ORACO__OrderLineDSD_cMaster", orderLineCollection);    

          /*--------------Commiting Order Line ----------------------*/
          
          CollectionOfPersistenceObjects collection = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
          // dirtyIds collects the ids of the dirty rows in the collection
          HashSet<Object> dirtyIds = new HashSet<Object>(); 
          // dirtyIds is filled by the before-save step and handed to the after-save step, so the
          // same rows are reported by both.
          if (!raiseBeforeSaveMultiRow(collection, dirtyIds, "RecordName", 
                                       "__ORACO__OrderLineDSD_c", 
                                       "__ORACO__OrderLineDSD_cMaster", scriptOutcomeMsgs)) {
          super.commitType("__ORACO__OrderLineDSD_cMaster");
            raiseAfterSaveMultiRow(collection, dirtyIds, "RecordName", 
                                 "__ORACO__OrderLineDSD_c", 
                                 "__ORACO__OrderLineDSD_cMaster", scriptOutcomeMsgs);
          } else
              {
            hasFailed = true;
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Error with script execution for Order Line before save.");
          }
          // Messages from all script events are shown together, whether or not any failed.
          ScriptingUtil.showAlert(scriptOutcomeMsgs);
         
          // The cart is cleared and an invoice created only when neither script event failed, so a
          // failed submission leaves the cart intact.
          if (!hasFailed) {
            // In demo mode the task feature is reset instead of opening the order-complete popup.
            if(Utility.isDemoMode()){
                AppUtilBean.resetNewFeatureAndDisableOldFeature("__ORACO__StoreVisitTasksCollection_c",
                                                                  AdfmfJavaUtilities.getFeatureId());
            } else{
                AdfmfJavaUtilities.setELValue("#{applicationScope.taskSelectedId}", null);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.generatedOrderIds}", OrderIdsList);
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),   
                                                                          "popupUtilsShowPopup",   
                                                                          new Object[] {"showOrderComplete"});
              }       
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showSuccessBanner}", null);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.SubmitOrderMessage}", null);  
                String AccountId =(String) merchCartHeader.get("__ORACO__Account_Id_c");
                String AccountName = (String) merchCartHeader.get("__ORACO__Name_c");
                String CurrencyCode = (String) merchCartHeader.get("__ORACO__Currency_c");
                // Account and currency are read from the cart header before cleanup, which needs
                // them to rebuild an empty cart.
                cleanupMerchShoppingCartData(cartHeaderId,AccountId,AccountName,CurrencyCode);
                createInvoiceForMerchOrder(orderId);
          }
          }
        } catch (Exception e) {
        e.printStackTrace();
      }
    } else{
        // A failed minimum amount or quantity check only sets the banner flag; nothing is saved.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showSuccessBanner}", "Y");
    }
  }

}
