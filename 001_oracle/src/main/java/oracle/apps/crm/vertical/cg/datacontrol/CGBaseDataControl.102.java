package oracle.apps.crm.vertical.cg.datacontrol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.PersistenceObjectComparator;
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

  /*
   * Logging
   */
  private final Class LOG_CLASS = this.getClass();

  /**
   * Deletes one contact row of the given shape. Any exception is logged and swallowed, so callers
   * cannot tell whether the delete or the follow-up clearing happened.
   */
  public void deleteContact(String pShapeType, String pRowKey)
  {
    final String LOG_METHOD = "deleteContact()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try
    {
      Boolean mDeletingPrimaryContact = Boolean.FALSE;
      // The primary-contact check must read the row before deleteItem runs, because after deletion
      // the row key no longer resolves to the person.
      CollectionOfPersistenceObjects mCurrentContactsCollection = (CollectionOfPersistenceObjects) super.get(pShapeType);
      // Get the Collection row for the row key, check if it is a Primary Contact , if yes then reset at Org level for other
      // Shapetype data models
      PersistenceObject mCurrentContactPO = this._getPOFromRowKey(mCurrentContactsCollection, pRowKey);
      if (null != mCurrentContactPO && !mCurrentContactPO.isEmpty())
      {
        String mPersonProfileId = (String) mCurrentContactPO.get("PersonProfileId");
        String mPrimaryContactId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.PrimaryContactPartyId}");
        if (null != mPrimaryContactId && mPrimaryContactId.equalsIgnoreCase(mPersonProfileId))
        {
          mDeletingPrimaryContact = Boolean.TRUE;
        }
      }
      // Delete the Row in pShapeType
      super.deleteItem(pShapeType, pRowKey);

      if (mDeletingPrimaryContact)
      {
        // Runs only once the row is deleted and only when the deleted person's PersonProfileId
        // matched pageFlowScope.PrimaryContactPartyId, ignoring case; a null primary contact id
        // never triggers it.
        this.updateOtherObjectPrimaryContact();
      }
    }
    catch (Exception ex)
    {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Make Primary contact as null for Organization, ShoppingCart and Activity Shape Collection Objects.
   * Called when the primary person is deleted.
   */
  protected void updateOtherObjectPrimaryContact()
  {
    // Clears the primary contact on the parent organization, its first ShoppingCartDSD and its
    // activities. An exception in any step stops the later steps and is only logged.
    final String LOG_METHOD = "updateOtherObjectPrimaryContact()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    StringBuilder scriptOutcomeMsgs = new StringBuilder();
    try
    {
      String mPartyId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentId}");
      // The byPartyId query below reads pageFlowScope.partyId, so it is copied from parentId
      // before fetching.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", mPartyId);

      // Step1 : Find the organization for PartyId
      // --------------------------------------
      ArrayList<String> mQueryNames = new ArrayList<String>();
      mQueryNames.add("byPartyId");
      // Fetches at most one organization row (offset 0, count 1); only index 0 is touched below.
      this.fetchObjects("OrganizationDetail", mQueryNames, 0, 1, "default",
                        TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
      
      CollectionOfPersistenceObjects mOrganizationDetailCollection = (CollectionOfPersistenceObjects) super.get("OrganizationDetail");
      // If there is an Organization detail present, reset the primary person to null and save it
      if (!CommonUtilBean.isEmpty(mOrganizationDetailCollection))
      {
        PersistenceObject mOrganizationDetailPO = (PersistenceObject) mOrganizationDetailCollection.get(0);
        mOrganizationDetailPO.put_internal("PrimaryContactName", null);
        mOrganizationDetailPO.put_internal("PrimaryContactPartyId", null);

        // Make sure the call to script happens before Offline SaveType.execute()
        // --------------------------------------
        boolean scriptExecutionReturnValue = this.raiseBeforeSaveEvent("Organization", "OrganizationDetail", 0, scriptOutcomeMsgs);
        if (!scriptExecutionReturnValue)
        {
          super.commitType("OrganizationDetail", false);
          // Make sure the call to script happens after Offline SaveType.execute()
          this.raiseAfterSaveEvent("Organization", "OrganizationDetail", 0, scriptOutcomeMsgs);
          // tabletAccess is "Y" only on tablet; on other values the organization provider is not
          // refreshed here.
          String tabletAccess =
            (String) AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");

          if ("Y".equals(tabletAccess))
          {
            providerChangeSupport.fireProviderRefresh("OrganizationDetail");
            AdfmfJavaUtilities.flushDataChangeEvent();
          }
        }
      }

      // Step2 : Find ShoppingCartDSD for PartyId
      // --------------------------------------
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartAccountId}", mPartyId);
      ArrayList<String> shoppingCartDSDQueryNames = new ArrayList<String>();
      shoppingCartDSDQueryNames.add("default");
      // Fetches up to 499 carts but only the first one has its order contact changed and saved.
      this.fetchObjects("__ORACO__ShoppingCartDSD_cDetail", shoppingCartDSDQueryNames, 0, 499, "default",
                        TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
      CollectionOfPersistenceObjects mShoppingCartDSDCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
      if (!CommonUtilBean.isEmpty(mShoppingCartDSDCollection))
      {
        PersistenceObject mShoppingCartDSDPO = (PersistenceObject) mShoppingCartDSDCollection.get(0);
        mShoppingCartDSDPO.put_internal("__ORACO__OrderContact_c", null);
        mShoppingCartDSDPO.put_internal("__ORACO__OrderContact_Id_c", null);
        // Make sure the call to script happens before Offline SaveType.execute()
        boolean scriptExecutionReturnValue = this.raiseBeforeSaveEvent("__ORACO__ShoppingCartDSD_c", "__ORACO__ShoppingCartDSD_cDetail", 0, scriptOutcomeMsgs);
        if (!scriptExecutionReturnValue)
        {
          // The collection is put back before commitType so the edited row is the one that gets
          // saved.
          super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
          super.commitType("__ORACO__ShoppingCartDSD_cDetail", false);
          // Make sure the call to script happens after Offline SaveType.execute()
          this.raiseAfterSaveEvent("__ORACO__ShoppingCartDSD_c", "__ORACO__ShoppingCartDSD_cDetail", 0, scriptOutcomeMsgs);
        }
        
      }
      // Step3 Find Activity for PartyId
      // --------------------------------------
      OfflineCache offCache = new OfflineCache();
      // Activities are filtered by both account and route, so RouteId is read from the offline
      // preferences and set alongside ActivityAccountId.
      String mRouteId = offCache.getPreference("__ORACO__Route_Id_c");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.ActivityAccountId}", mPartyId);
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", mRouteId);
      ArrayList<String> mActivityQueryNames = new ArrayList<String>();
      mActivityQueryNames.add("byAccountId");
      this.fetchObjects("ActivityCount", mActivityQueryNames, 0, 499, "default",
                        TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
      CollectionOfPersistenceObjects mActivityCollection = (CollectionOfPersistenceObjects) super.get("ActivityCount");
      if (!CommonUtilBean.isEmpty(mActivityCollection))
      {
        // Every fetched activity (up to 499) loses its primary contact; unlike the organization
        // and cart, no before or after save script runs for activities.
        for (PersistenceObject mActivityPO : mActivityCollection)
        {
          mActivityPO.put_internal("PrimaryContactName", null);
          mActivityPO.put_internal("PrimaryContactId", null);
        }
        super.put("ActivityCount", mActivityCollection);
        super.commitType("ActivityCount", false);
      }
      // Messages collected from all script events in this method are shown together in one alert
      // at the end, even when a step was skipped.
      ScriptingUtil.showAlert(scriptOutcomeMsgs);
    }
    catch (Exception ex)
    {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

  }

  /**
   * Populate Selected PrimaryContactName to Organization, ShoppingCart and Activity Shape Collection Objects
   * @param pRowKey
   */
  public void populateOrgDetailWithPrimaryContact(String pRowKey)
  {
    final String LOG_METHOD = "populateOrgDetailWithPrimaryContact()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    StringBuilder scriptOutcomeMsgs = new StringBuilder();
    // Step 0.1 : Figure out which contact shape is getting used depending on Tablet vs Web
    // --------------------------------------
    String mContactPersonShapeType = null;
    String mOrganizationShapeType = "OrganizationDetail";

    String tabletAccess =
      (String) AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");

    // Tablet and other layouts list contacts in different shapes, so the row key must be resolved
    // against the matching one.
    if ("Y".equals(tabletAccess))
    {
      mContactPersonShapeType = "OrganizationPersonMaster";
    }
    else
    {
      mContactPersonShapeType = "PersonMaster";
    }
   
    try
    {

      // Step1 : Find the details of the Selected Primary Contact
      // --------------------------------------
      CollectionOfPersistenceObjects mCurrentContactsCollection = (CollectionOfPersistenceObjects) super.get(mContactPersonShapeType);
      PersistenceObject mCurrentContactPO = this._getPOFromRowKey(mCurrentContactsCollection, pRowKey);
      if (null != mCurrentContactPO && !mCurrentContactPO.isEmpty())
      {
        String mPersonProfileId = (String) mCurrentContactPO.get("PersonProfileId");
        String mContactName = (String) mCurrentContactPO.get("ContactName");
        String mPartyId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentId}");

        // Step2 : Find the organization for PartyId
        // --------------------------------------
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", mPartyId);
        ArrayList<String> mQueryNames = new ArrayList<String>();
        mQueryNames.add("byPartyId");
        this.fetchObjects("OrganizationDetail", mQueryNames, 0, 1, "default",
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        CollectionOfPersistenceObjects mOrganizationDetailCollection = (CollectionOfPersistenceObjects) super.get(mOrganizationShapeType);
        // If there is an Organization detail present, set the selected primary person and save it
        if (null != mOrganizationDetailCollection && mOrganizationDetailCollection.size() > 0)
        {
          PersistenceObject mOrganizationDetailPO = (PersistenceObject) mOrganizationDetailCollection.get(0);
          if (null != mOrganizationDetailPO)
          {
            String primaryContactName = (String) mOrganizationDetailPO.get("PrimaryContactName");
            // Skips the organization save when the name is unchanged or the contact has no name;
            // the cart and activity steps still run in both cases.
            if (null != mContactName && !mContactName.equals(primaryContactName))
            {
              mOrganizationDetailPO.put_internal("PrimaryContactName", mContactName);
              mOrganizationDetailPO.put_internal("PrimaryContactPartyId", mPersonProfileId);
              // Make sure the call to script happens before Offline commit
              boolean scriptExecutionReturnValue = this.raiseBeforeSaveEvent("Organization", mOrganizationShapeType, 0, scriptOutcomeMsgs);
              if (!scriptExecutionReturnValue)
              {
                // Make sure the call to script happens after Offline commit
                super.commitType(mOrganizationShapeType, false);
                this.raiseAfterSaveEvent("Organization", mOrganizationShapeType, 0, scriptOutcomeMsgs);
                // Update PageFlowScope variable
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.PrimaryContactPartyId}", mPersonProfileId);
                providerChangeSupport.fireProviderRefresh(mContactPersonShapeType);
                if ("Y".equals(tabletAccess))
                {
                  providerChangeSupport.fireProviderRefresh(mOrganizationShapeType);
                }
                AdfmfJavaUtilities.flushDataChangeEvent();
              }
            }
          }
        }

        // Step3: Find ShoppingCartDSD for PartyId
        // ----------------------------
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartAccountId}", mPartyId);
        ArrayList<String> shoppingCartDSDQueryNames = new ArrayList<String>();
        shoppingCartDSDQueryNames.add("default");
        this.fetchObjects("__ORACO__ShoppingCartDSD_cDetail", shoppingCartDSDQueryNames, 0, 499, "default",
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        CollectionOfPersistenceObjects mShoppingCartDSDCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
        if (!CommonUtilBean.isEmpty(mShoppingCartDSDCollection))
        {
          PersistenceObject mShoppingCartDSDPO = (PersistenceObject) mShoppingCartDSDCollection.get(0);
          // A null mContactName here is written through to the cart and activities even though the
          // organization step skipped it.
          mShoppingCartDSDPO.put_internal("__ORACO__OrderContact_c", mContactName);
          mShoppingCartDSDPO.put_internal("__ORACO__OrderContact_Id_c", mPersonProfileId);
          // Make sure the call to script happens before Offline commit
          boolean scriptExecutionReturnValue = this.raiseBeforeSaveEvent("__ORACO__ShoppingCartDSD_c", "__ORACO__ShoppingCartDSD_cDetail", 0, scriptOutcomeMsgs);
          if (!scriptExecutionReturnValue)
          {
            super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
            super.commitType("__ORACO__ShoppingCartDSD_cDetail", false);
            // Make sure the call to script happens after Offline commit
            this.raiseAfterSaveEvent("__ORACO__ShoppingCartDSD_c", "__ORACO__ShoppingCartDSD_cDetail", 0, scriptOutcomeMsgs);
          }
        }
        // Step4 Find Activity for PartyId
        // --------------------------------------
        OfflineCache offCache = new OfflineCache();
        String mRouteId = offCache.getPreference("__ORACO__Route_Id_c");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ActivityAccountId}", mPartyId);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", mRouteId);
        ArrayList<String> mActivityQueryNames = new ArrayList<String>();
        mActivityQueryNames.add("byAccountId");
        this.fetchObjects("ActivityCount", mActivityQueryNames, 0, 499, "default",
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        CollectionOfPersistenceObjects mActivityCollection = (CollectionOfPersistenceObjects) super.get("ActivityCount");
        if (!CommonUtilBean.isEmpty(mActivityCollection))
        {
          for (PersistenceObject mActivityPO : mActivityCollection)
          {
            mActivityPO.put_internal("PrimaryContactName", mContactName);
            mActivityPO.put_internal("PrimaryContactId", mPersonProfileId);
          }
          super.put("ActivityCount", mActivityCollection);
          super.commitType("ActivityCount", false);
        }
      }
      ScriptingUtil.showAlert(scriptOutcomeMsgs);
    }
    catch (Exception ex)
    {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Set visit status to completed.
   */
  public void activityStatusChange()
  {
    final String LOG_METHOD = "activityStatusChange()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try
    {
      // Fetch the activity.
      ArrayList<String> queryNames = new ArrayList<String>();
      queryNames.add("default");
      this.fetchObjects("ActivityDetail", queryNames, 0, 1, "default",
                        TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
      CollectionOfPersistenceObjects currentActivity = (CollectionOfPersistenceObjects) super.get("ActivityDetail");

      if (CommonUtilBean.isEmpty(currentActivity))
      {
        return;
      }

      PersistenceObject activityPO = (PersistenceObject) currentActivity.get(0);
      // Set visit status.
      if (null != activityPO)
      {
        ((PersistenceObject) currentActivity.get(0)).put_internal("__ORACO__VisitStatusFCL_c",
                                                                  "ORA_ACO_VISIT_STATUS_COMPLETED");
      }
      // The commit runs even when the first row is null, in which case nothing was changed.
      super.commitType("ActivityDetail");
    }
    catch (Exception ex)
    {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    }
  }
  
  /**
   * This method provides a way to search on multiple fields for data that has been fetched.
   * Records whose value in any of the search fields contains the search text (ignoring case)
   * are kept, sorted by the first search field.
   */
  public void simpleSearchUsingFieldList(String[] searchFields,
                                         String typeName)
  {
    final String LOG_METHOD = "simpleSearchUsingFieldList";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String searchText =
      (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
    // Search only when searchText is not null
    if (searchText == null || searchText.trim().length() == 0)
    {
      return;
    }
    // Query all POs and initialize the list to store the POs matching the search criteria
    CollectionOfPersistenceObjects records =
      (CollectionOfPersistenceObjects)super.get(typeName);

    if (records == null)
    {
      return;
    }
   
    // Both sides are lowercased with the default locale so the contains check ignores case.
    searchText = searchText.toLowerCase();
    
    int displayRowCount = 0;
    List<PersistenceObject> searchResultList = new ArrayList<PersistenceObject>();

    for (PersistenceObject po: records)
    {
      for (String searchField: searchFields)
      {
        String fieldValue = (String) po.get(searchField);
        if (null != fieldValue)
        {
          if (fieldValue.toLowerCase().contains(searchText))
          {
            displayRowCount++;
            searchResultList.add(po);
            // Stops at the first matching field so a record matching several fields is counted and
            // added once.
            break;
          }
        }
      }
    }

    // Each query returns the POs count, setting the same to be displayed on UI
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.displayRowCount}",
                                  displayRowCount);
    Collections.sort(searchResultList, new PersistenceObjectComparator(searchFields[0]));
   
    // The typed collection is replaced by the filtered list, so a later search only sees the
    // previous results unless the data is fetched again.
    super.put(typeName, searchResultList);
   
    providerChangeSupport.fireProviderRefresh(typeName);
    AdfmfJavaUtilities.flushDataChangeEvent();
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * This method will fetch available product inventory and add it in pickerRowData
   * @param po: PO of ProductPicker
   * @param productId: Product Id of picker row
   */
  public void setVanInventoryInPicker(PersistenceObject po, String productId)
  {
    final String LOG_METHOD = "setVanInventoryInPicker()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try
    {
      // Show the inventory count only when the profile allows it
      String profileName = "ACO_RE_MAF_SHOW_INV_AVAILABILITY";
      String profileValue = AppUtilBean.getUserProfileValue(profileName);
      if ("Y".equalsIgnoreCase(profileValue))
      {
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Going to Set Available Inventory");
        Integer spareCount = this.getProductSpareCount(productId);
        // Any count of zero or less shows the zero-spare message; for example 3 gives the message
        // with {SPARE_QTY} replaced by "3", and -2 gives the zero text.
        int signValue = Integer.signum(spareCount);
        if (signValue > 0)
        {
          String mSpareValueMsg = CommonUtilBean.getMessage("OText.SPAREQTYspare");
          mSpareValueMsg = mSpareValueMsg.replace("{SPARE_QTY}", spareCount.toString());
          po.putXXX("AvailInventory", mSpareValueMsg);
        }
        else if (signValue <= 0)
        {
          String mSpareValueMsg = CommonUtilBean.getMessage("OText.0spare");
          po.putXXX("AvailInventory", mSpareValueMsg);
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
   * Validate UI entered delivered quantity with ordered quantity of that item.
   * If delivered quantity is greater than ordered quantity then return true else false
   * Transient Data Format:
   *    {"<order line Id>": "<delivered quantity>", ...}
   * 
   * @param orderPo:       Collection of order PO
   * @param orderLinePo:   Details of all order line items
   */  
   public boolean validateDeliveredQuantity(CollectionOfPersistenceObjects orderPo, CollectionOfPersistenceObjects orderLinePo)
   {
     final String LOG_METHOD = "validateDeliveredQuantity()";
     CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      try
     {
       // #1: Check Profile to Skip or Perform Quantity Validation
      // -------------------------------------------
       String profileValue =
         AppUtilBean.getUserProfileValue("ACO_RE_MAF_VALIDATE_MULTI_ORDER_DELIVERY");
       // Any profile value other than exactly "Y" skips validation and reports no excess.
       if (!"Y".equals(profileValue)) return false;
 
       // #2: Read the Transient Data of the Order into a JSON object
      // -------------------------------------------
       PersistenceObject currentOrderPO = (PersistenceObject) orderPo.get(0);
       // Transient data maps order line Id to the delivered quantity already counted; when it is
       // empty every line starts from zero.
       String mTransientData = (String) currentOrderPO.getTransientData();
       JSONObject mTransientJson = new JSONObject();
       if (null != mTransientData && mTransientData.length() > 0)
       {
         mTransientJson = Utility.readJsonFromString(mTransientData);
       }
      
      // #3: Iterate Through Order Line items & Compare the Quantity
      // -------------------------------------------
       for (PersistenceObject orderLine : orderLinePo)
       {
         String qtyDelFromCache = null;
         Integer totalDelQuantity = null;
         String id = (String) orderLine.get("Id");
         try
         {
           // JSONObject.get throws when the key is absent, so a line never seen before starts from
           // "0".
           qtyDelFromCache = (String) mTransientJson.get(id);
         }
         catch (Exception ex)
         {
           // Set Transiet Quantity as zero
           qtyDelFromCache = "0";
           CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Missing product in trancient data");
         }
         Integer currentDelQuantity = Integer.valueOf((String) orderLine.get("__ORACO__QuantDelAtCreate_c"));
         Integer orderQuantity = Integer.valueOf((String) orderLine.get("__ORACO__Quantity_c"));
         totalDelQuantity = Integer.valueOf(qtyDelFromCache);
         // #4: Compare Quantity
        // -------------------------------------------
         if ((totalDelQuantity.intValue() + currentDelQuantity.intValue()) <= orderQuantity.intValue())
         {
           totalDelQuantity = totalDelQuantity.intValue() + currentDelQuantity.intValue();
           // Stored back as a string so the next read through the cast to String keeps working.
           mTransientJson.put(id, Integer.toString(totalDelQuantity.intValue()));
         }
         else
         {
           // Returning early leaves the transient data unsaved, so totals added for earlier lines
           // in this pass are not kept.
           return true;
         }
       }
       // #5: Set Transient-Data to Collection
      // -------------------------------------------
       currentOrderPO.put("__transientData", mTransientJson.toString());
     }
     catch (Exception ex)
     {
       CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
     }
     CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
     return false;
   }
   
  /**
   * Set Preferred UOM
   */
public void setPreferredUOM(PersistenceObject mNewShoppingCartItemRow,
                              HashMap<Object, Object> mCatalogProductPickerRow) {
         final String LOG_METHOD = "setPreferredUOM()";
         CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
         try {
             String uomProfile = this.getUserProfileValue("__ORACO__USE_ORDER_UOM");
             // A null profile value throws here; the exception is logged and the row is left
             // unchanged.
             if (uomProfile.equals("Y")) {
                 String preferredUOMId =
                     (String) this.fetchValueFromPickerRow(mCatalogProductPickerRow,
                                                           "__ORACO__PreferredUOM_Id_c");
                 if (null != preferredUOMId && !preferredUOMId.isEmpty()) {
                     ArrayList<String> queryName = new ArrayList<String>();
                     queryName.add("default");
                     HashMap<String, String> mUomCodeLookupValues =
                         this.fetchLookupsInHashMap("ORA_ACO_SOURCE_UOM_TYPE");
                     String preferredUOM =
                         (String) this.fetchValueFromPickerRow(mCatalogProductPickerRow,
                                                               "__ORACO__PreferredUOM_c");
                     mNewShoppingCartItemRow.putXXX("__ORACO__OrderUOMType_c",
                                                    preferredUOM);
                     // OrderUOM is the lookup name for the preferred UOM code, and stays null when
                     // that code is not among the lookups.
                     mNewShoppingCartItemRow.putXXX("OrderUOM",
                                                    mUomCodeLookupValues.get(preferredUOM));
                     mNewShoppingCartItemRow.putXXX("__ORACO__OrderQuantity_c",
                                                    this.fetchValueFromPickerRow(mCatalogProductPickerRow,
                                                                                 "Quantity"));
                 }
             }
         } catch (Exception e) {
             CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
         }
     }
}
