package oracle.apps.crm.vertical.cg.datacontrol;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.el.ELContext;
import javax.el.MethodExpression;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__StoreVisitTasksCollection_c.__ORACO__StoreVisitTasksCollection_cBean;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Utility;

public class CGBaseDataControl extends BaseMobileDataControl {
  // Logging Usage
  private final Class LOG_CLASS = this.getClass();
  public static final ResourceBundle resourceBundle =
    XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

  /**
   * @methodName validateAndCheckOut
   * @type void
   * @purpose validates and invoked checkout of Task
   */
  public void validateAndCheckOut() {
    String LOG_METHOD = "validateAndCheckOut()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      // validate and invoke geofence

      if (CommonConstants.DEVICE_OS.toUpperCase().contains("ANDROID")) {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "populateCoordinatesCordova", new Object[] {});
      }

      if (validateGeofence()) {
        completeCheckout();
      }

      else {

        // When the geofence check fails, the listener for the dialog is set to the same checkout
        // action first, so confirming the popup can still check the task out.
        AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}",
                                      "applicationScope.StoreVisitBean.checkOutFromTask");

        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "showDialogsPopup", new Object[] {});
      }
    } catch (Exception e) {
      e.printStackTrace();
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * @methodName completeCheckout
   * @type  void
   * @purpose complete the checkout of Task
   */
  public void completeCheckout() {
    String LOG_METHOD = "completeCheckout()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      __ORACO__StoreVisitTasksCollection_cBean storeVisitTasksCollection_cBean =
        new __ORACO__StoreVisitTasksCollection_cBean();
      // Checkout is passed a null argument because there is no UI event here.
      storeVisitTasksCollection_cBean.checkOutFromTask(null);
    } catch (Exception e) {
      e.printStackTrace();
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return;
  }

  /**
   * @Name       : setAppointmentCheckInDetails
   * @ param     : NA
   * @ returns   : NA
   */

  public void setAppointmentCheckInDetails() {
    String LOG_METHOD = "setAppointmentCheckInDetails()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {

      StringBuilder scriptOutcomeMsgs = new StringBuilder();
      // The id of the activity being checked in is copied into mCurrentActivityId. It is set
      // before queryByActivityId is fetched below.
      String activityId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.chekInActivityId}");

      AdfmfJavaUtilities.setELValue("#{pageFlowScope.mCurrentActivityId}", activityId);
      String geofenceDistance = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.geofenceDistance}");
      CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Check In Radius: " + geofenceDistance);

      ArrayList<String> queryNames = new ArrayList<String>();
      queryNames.add("queryByActivityId");
      // Only one record is fetched, and only index 0 is updated. When none is found, nothing is
      // saved and no messages are shown.
      fetchObjects("ActivityDetail", queryNames, 0, 1, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects mActivityCollection = (CollectionOfPersistenceObjects)super.get("ActivityDetail");
      if (!(CommonUtilBean.isEmpty(mActivityCollection))) {
        PersistenceObject mActivityPO = (PersistenceObject)mActivityCollection.get(0);
        mActivityPO.put_internal("__ORACO__CheckInTime_c", DateTimeUtil.getCurrentDate());
        mActivityPO.put_internal("__ORACO__VisitStatusFCL_c", "ORA_ACO_VISIT_STATUS_INPROGR");
        if (!(StringUtils.isEmpty(geofenceDistance))) {
          // The geofence distance is stored only when one was given, so an empty value leaves any
          // earlier distance on the record.
          mActivityPO.put_internal("__ORACO__CheckInGeofencingDistance_c", geofenceDistance);
        }
        super.put("ActivityDetail", mActivityCollection);

        HashMap<String, CollectionOfPersistenceObjects> objColMap =
          new HashMap<String, CollectionOfPersistenceObjects>();
        objColMap.put("Activity", mActivityCollection);
        // The OPA check-in rule runs before the before-save event. A failure in either one sets
        // beforeSaveFailureActivity to Y and skips both the commit and the after-save event. The
        // record changes above still stay in the data control.
        executeOPARule("ORA_ACO_ACTIVITY", "ORA_ACO_CHECK_IN", "Activity", objColMap);
        // If raiseBeforeSaveEvent returns true, the opaError flag is not read, because the ||
        // stops evaluating at the first true operand.
        if (raiseBeforeSaveEvent("Activity", "ActivityDetail", 0, scriptOutcomeMsgs) ||
            "Y".equals(AdfmfJavaUtilities.getELValue("#{pageFlowScope.opaError}"))) {
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.beforeSaveFailureActivity}", "Y");
        } else {
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.beforeSaveFailureActivity}", "N");
          super.commitType("ActivityDetail", false);
          raiseAfterSaveEvent("Activity", "ActivityDetail", 0, scriptOutcomeMsgs);
        }

        // Messages collected from the before-save and after-save events are shown together in a
        // single alert.
        if (scriptOutcomeMsgs.length() > 0) {
          String messages = scriptOutcomeMsgs.toString();
          ScriptingUtil.showAlert("Activity", messages);
        }
      }

    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return;
  }


  /**
   * @Name       : autoAddMandatoryPromotions
   * @ param     : NA
   * @ returns   : NA
   * @Description: only logs method entry and exit
   */

  public void autoAddMandatoryPromotions() {
    String LOG_METHOD = "autoAddMandatoryPromotions()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

  }

  /**
   * @methodName  isAllPromoProductsValid
   * @purpose  function to check if all the promo product are valid > Price, PriceBook UOM and Product UOM Compatible
   **/
  protected boolean isAllPromoProductsValid(String accountId, ArrayList<PersistenceObject> promoProdList) {
    PersistenceObject curPromoProductPO = null;
    String mProductId = null;
    for (int j = 0; j < promoProdList.size(); j++) {
      curPromoProductPO = (PersistenceObject)promoProdList.get(j);
      mProductId = (String)curPromoProductPO.get("__ORACO__SalesProduct_Id_c");
      HashMap<String, String> mListPriceAndCurrecyCode =
        fetchListPriceAndCurrencyCodeFromAccountPriceBook(accountId, mProductId);
      HashMap<String, String> mProductUOMCodeHashMap = fetchProductUOMCodeFromAssortmentLine(accountId, mProductId);
      String ListPrice = null;
      String mShoppingCartItemId = null;
      String mPriceBookUOMCode = null;
      String mProductUOMCOde = null;
      BigDecimal mListPrice = BigDecimal.ZERO;
      if (null != mListPriceAndCurrecyCode && mListPriceAndCurrecyCode.size() > 0) {
        if (mListPriceAndCurrecyCode.containsKey("PriceUOMCode")) {
          mPriceBookUOMCode = mListPriceAndCurrecyCode.get("PriceUOMCode");
        }
        if (mListPriceAndCurrecyCode.containsKey("ListPrice")) {
          ListPrice = mListPriceAndCurrecyCode.get("ListPrice");
          if (null != ListPrice) {
            // A list price that is not numeric throws NumberFormatException, and this method does
            // not catch it.
            mListPrice = new BigDecimal(ListPrice);
          }
        }
      }

      // An empty list price or price book UOM fails the check before the UOM compatibility check
      // runs.
      if (StringUtils.isEmpty(ListPrice) || StringUtils.isEmpty(mPriceBookUOMCode)) {
        return false;
      }

      if (null != mProductUOMCodeHashMap && mProductUOMCodeHashMap.size() > 0 &&
          mProductUOMCodeHashMap.containsKey("__ORACO__UOMCode_c")) {
        mProductUOMCOde = mProductUOMCodeHashMap.get("__ORACO__UOMCode_c");
      }

      // A product without an assortment UOM passes null to the compatibility check, and the result
      // of that check decides the outcome.
      Boolean mUOMValidationSuccess = validateProductUOMAngaistPricebookUOM(mProductUOMCOde, mPriceBookUOMCode);

      if (!mUOMValidationSuccess) {

        return false;
      }

    }

    return true;
  }

  /**
   * @methodName  isAllDynamicComboPromoProductsValid
   * @purpose  function to check if all the promo product(DynamicCombo) are valid > Price, PriceBook UOM and Product UOM Compatible
   **/

  protected boolean isAllDynamicComboPromoProductsValid(String accountId,
                                                        ArrayList<PersistenceObject> promoProdList) {
    PersistenceObject curPromoProductPO = null;
    String mProductId = null;
    for (int j = 0; j < promoProdList.size(); j++) {
      curPromoProductPO = (PersistenceObject)promoProdList.get(j);
      String quantitySelected = (String)curPromoProductPO.get("quantitySelected");

      // Only the exact string "0" counts as not selected, so a value such as "00" is still
      // validated.
      if (!"0".equals(quantitySelected)) {
        mProductId = (String)curPromoProductPO.get("__ORACO__Product_Id_c");
        HashMap<String, String> mListPriceAndCurrecyCode =
          fetchListPriceAndCurrencyCodeFromAccountPriceBook(accountId, mProductId);
        HashMap<String, String> mProductUOMCodeHashMap =
          fetchProductUOMCodeFromAssortmentLine(accountId, mProductId);
        String ListPrice = null;
        String mShoppingCartItemId = null;
        String mPriceBookUOMCode = null;
        String mProductUOMCOde = null;
        BigDecimal mListPrice = BigDecimal.ZERO;
        if (null != mListPriceAndCurrecyCode && mListPriceAndCurrecyCode.size() > 0) {
          if (mListPriceAndCurrecyCode.containsKey("PriceUOMCode")) {
            mPriceBookUOMCode = mListPriceAndCurrecyCode.get("PriceUOMCode");
          }
          if (mListPriceAndCurrecyCode.containsKey("ListPrice")) {
            ListPrice = mListPriceAndCurrecyCode.get("ListPrice");
            if (null != ListPrice) {
              mListPrice = new BigDecimal(ListPrice);
            }
          }
        }

        if (StringUtils.isEmpty(ListPrice) || StringUtils.isEmpty(mPriceBookUOMCode)) {
          return false;
        }

        if (null != mProductUOMCodeHashMap && mProductUOMCodeHashMap.size() > 0 &&
            mProductUOMCodeHashMap.containsKey("__ORACO__UOMCode_c")) {
          mProductUOMCOde = mProductUOMCodeHashMap.get("__ORACO__UOMCode_c");
        }

        Boolean mUOMValidationSuccess = validateProductUOMAngaistPricebookUOM(mProductUOMCOde, mPriceBookUOMCode);

        if (!mUOMValidationSuccess) {

          return false;
        }
      }

    }

    return true;
  }

  /**
   * @Name       : setLocalOrServerRouteSettlementIdForQuery
   * @ return    : String - Route Settlement Id for Query
   */

  private String setLocalOrServerRouteSettlementIdForQuery() {
    String LOG_METHOD = "setLocalOrServerRouteSettlementIdForQuery()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String mRouteSettlementSummaryId = null;
    OfflineCache offCache = new OfflineCache();
    mRouteSettlementSummaryId = offCache.getPreference("RouteSettlementSummaryId");
    boolean mWriteWhenNetworkAvailable = AppUtilBean.isWriteWhenNetworkAvailable();
    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                               "Current Route Presettlement Id :: " + mRouteSettlementSummaryId);
    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Network Available :: " + mWriteWhenNetworkAvailable);
    // A local key is swapped for its server key only while writes happen when the network is
    // available and a mapping already exists. The mapped key is written back to the preference so
    // later calls read the server key directly.
    if (Utility.isLocalPrimaryKey(mRouteSettlementSummaryId) && mWriteWhenNetworkAvailable) {
      String mServerRouteSettlementSummaryId = offCache.getRemoteKeyForLocalKey(mRouteSettlementSummaryId);
      if (null != mServerRouteSettlementSummaryId) {
        mRouteSettlementSummaryId = mServerRouteSettlementSummaryId;
        offCache.addPreference("RouteSettlementSummaryId", mRouteSettlementSummaryId);
      }
    }
    // The page flow value is set even when the id is null or still local.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.RoutePresettlementId}", mRouteSettlementSummaryId);
    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                               "Final Route Presettlement Id :: " + mRouteSettlementSummaryId);
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return mRouteSettlementSummaryId;
  }


  /**
   * @Name       : updateShoppingCartBadgeCount
   * @ param     : NA
   * @ returns   : NA
   * @Description: updateShoppingCartBadgeCount
   */

  public void updateShoppingCartBadgeCount() {
    String LOG_METHOD = "updateShoppingCartBadgeCount()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      String mActivityAccountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartAccountId}", mActivityAccountId);
      ArrayList<String> queryNames = new ArrayList<String>();
      queryNames.add("default");
      // fetch of SC DSD object
      fetchObjects("__ORACO__ShoppingCartDSD_cDetail", queryNames, 0, 1, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects mShoppingCartDSDCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");

      // When no cart record comes back, one cart is built for each account row. Each new cart is
      // inserted at index 0, so the last account row ends up first and is the one read below. If
      // the fetch returned null, the add fails and the exception is only logged.
      if (null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty()) {

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}", mActivityAccountId);
        ArrayList<String> queryNameAccount = new ArrayList<String>();
        queryNameAccount.add("default");
        // Up to 499 account rows are requested, keyed by the account id set in AccountFewerId just
        // above.
        fetchObjects("OrganizationFewerDetail", queryNameAccount, 0, 499,
                     "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects mAllAccountRecords =
          (CollectionOfPersistenceObjects)super.get("OrganizationFewerDetail");

        for (PersistenceObject mCurrentAccount : mAllAccountRecords) {

          String mAccountId = (String)mCurrentAccount.get("PartyId");

          String mAccountName = (String)mCurrentAccount.get("OrganizationName");
          String mCurrencyCode = (String)mCurrentAccount.get("CurrencyCode");
          String mContactName = (String)mCurrentAccount.get("PrimaryContactName");
          String mContactId = (String)mCurrentAccount.get("PrimaryContactPartyId");

          mShoppingCartDSDCollection.add(0,
                                         createShoppingCartDSDForAccount(mAccountId, mAccountName, mCurrencyCode,
                                                                         mContactName, mContactId));


        }


      }

      // The badge count comes only from the item collection of the first cart. An empty item
      // collection gives a count of 0.
      PersistenceObject mShoppingCartDSDPO = (PersistenceObject)mShoppingCartDSDCollection.get(0);

      CollectionOfPersistenceObjects mShoppingCartItemArrayList =
        (CollectionOfPersistenceObjects)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
      if (!(CommonUtilBean.isEmpty(mShoppingCartItemArrayList))) {
        AdfmfJavaUtilities.setELValue("#{applicationScope.ShoppingCartCount}",
                                      mShoppingCartItemArrayList.size());

      } else {
        AdfmfJavaUtilities.setELValue("#{applicationScope.ShoppingCartCount}", 0);

      }


    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);


  }

  /**
   * @Name       : fetchInventoryObjects
   * @ param     : NA
   * @ returns   : empty String
   */

  public String fetchInventoryObjects() {

    AdfmfJavaUtilities.setELValue("#{pageFlowScope.SourceObjectForMasterFragment}", "STD_ORA_INVENTORY_AUDIT");

    String value = "";
    // The cart count is recomputed only while it is still unset. Once any value is stored,
    // including 0, it is reused as it is.
    Integer cartCount = (Integer)AdfmfJavaUtilities.getELValue("#{applicationScope.ShoppingCartCount}");
    if (null == cartCount) {
      updateShoppingCartBadgeCount();
    }

    // These reset the page state before the inventories are filtered, so a page that is opened
    // again starts with saving disabled and no errors counted.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.enableSaveButton}", "N");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.mInventoryErrorCount}", 0);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "false");

    // renderCart is only ever set to true here, never cleared, so a true value from an earlier
    // visit stays in place.
    Boolean renderCart = (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.renderCartInInvAudit}");
    if (Boolean.TRUE.equals(renderCart)) {
      AdfmfJavaUtilities.setELValue("#{applicationScope.renderCart}", Boolean.TRUE);
    }

    filterInventories();

    return value;
  }

  /**
   * Reports whether any PersistenceObject in the list has the given SKU id. Entries of other types
   * are skipped. A null list, or a row whose SKU id is null, throws instead of returning false.
   */
  public boolean hasValueInArray(List listOfMultipleRows, String id) {
    int s = listOfMultipleRows.size();
    for (int i = 0; i < s; i++) {
      Object poObj = listOfMultipleRows.get(i);
      if (poObj instanceof PersistenceObject) {
        PersistenceObject po = (PersistenceObject)poObj;
        String skuId = po.get("__ORACO__SKU_Id_c").toString();
        if (skuId.equals(id)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Selects the assortment product whose barcode equals the trimmed argument, unless its SKU is
   * already in the current selection. A null or blank barcode does nothing, and in every case the
   * barcode field in pageFlowScope is cleared on exit.
   */
  public void selectItemsForPickerByBarcodeId(String searchedBarcodeId) {
    final String LOG_METHOD = "selectItemsForPickerByBarcodeId";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    try {

      CollectionOfPersistenceObjects assortmentProducts =
        (CollectionOfPersistenceObjects)super.get("__ORACO__ProdAssortmentLine_cSelectManyListOfValues");

      List currentSelectionList =
        (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");

      if (searchedBarcodeId != null) {
        searchedBarcodeId = searchedBarcodeId.trim();
      }

      // The search runs only for a non-blank barcode, so an empty scan neither selects a product
      // nor shows the not-found alert.
      if (searchedBarcodeId != null && !searchedBarcodeId.isEmpty()) {
        int s = assortmentProducts.size();
        for (int i = 0; i < s; i++) {
          PersistenceObject po = (PersistenceObject)assortmentProducts.get(i);
          String barcodeID = (String)po.get("__ORACO__BarCode_c");
          if (barcodeID != null && searchedBarcodeId.equals(barcodeID)) {
            String id = (String)po.get("__ORACO__SKU_Id_c");
            // A product that is already selected ends the method without changing its quantity or
            // adding it a second time.
            if (hasValueInArray(currentSelectionList, id)) {
              return; // already selected
            }
            AdfmfJavaUtilities.setELValue("#{viewScope.selectedId}", id);
            // A newly selected product starts with a quantity of 1 before it is passed to
            // addToList.
            po.putXXX("Quantity", "1");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isShoppingCart}", Boolean.TRUE);
            MethodExpression method =
              AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}",
                                                     null, new Class[] { Object.class });
            ELContext context = AdfmfJavaUtilities.getELContext();
            // The matched row itself is passed to addToList, so the quantity set above travels
            // with it. Only the first matching barcode is used, because the method returns here.
            method.invoke(context, new Object[] { po });
            return;
          }
        }

        // This line is reached only when no assortment row has a matching barcode.
        String errorMsg = String.format("The product with barcode \"%s\" has not been found", searchedBarcodeId);

        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "navigator.notification.alert",
                                                                  new Object[] {
                                                                    errorMsg,
                                                                    null,
                                                                    "Product not found",
                                                                    resourceBundle.getString("Action.OK3")
                                                                  });
      }
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    } finally {
      // This runs on success, on the early returns and after an exception, so the next scan always
      // starts from an empty barcode field.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.barcodeId}", "");
    }

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
}
