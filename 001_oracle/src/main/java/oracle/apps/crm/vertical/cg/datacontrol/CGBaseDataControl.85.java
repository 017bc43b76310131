package oracle.apps.crm.vertical.cg.datacontrol;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.ui.synopsis.OracleMobileSynopsis;
import oracle.apps.crm.vertical.cg.ui.synopsis.SynopsisUtil;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.scripts.exception.EventHandlerException;
import oracle.apps.mobile.util.Utility;

public class CGBaseDataControl extends BaseMobileDataControl {

  /**
   * Uses the runtime class, so subclasses log under their own names.
   */
  private final Class LOG_CLASS = this.getClass();

  public static final ResourceBundle resourceBundle =
    XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

  /**
   * Raises the before and after save events around the route presettlement commit and
   * remembers the id of the created route settlement summary if none is stored yet.
   *
   */
  public String raiseEventsRoutePresettlement() throws Exception {
    final String LOG_METHOD = "runBeforeSaveMultiRow";

    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    StringBuilder scriptOutcomeMsgs = new StringBuilder();
    boolean hasFailed = false;
    try {
      // Run Raise before Save event for Parent
      if (!this.raiseBeforeSaveEvent("__ORACO__RoutePresettlement_c",
                                     "__ORACO__RoutePresettlement_cMaster", 0, scriptOutcomeMsgs)) {
        // Run parent commit
        super.commitType("__ORACO__RoutePresettlement_cMaster");

        CollectionOfPersistenceObjects mRouteSettlementSummaryColl = (CollectionOfPersistenceObjects)super.get("__ORACO__RoutePresettlement_cMaster");

        OfflineCache offlineCache = new OfflineCache();
        String mRouteSettlementSummaryId = offlineCache.getPreference("RouteSettlementSummaryId");
        // Only the first summary id is stored. Later calls keep it until the preference is
        // cleared. Row 0 of the master collection is taken as the created summary, and an empty
        // collection throws into the catch below.
        if(StringUtils.isEmpty(mRouteSettlementSummaryId)){
          PersistenceObject mCurrentRouteSettlementSummaryPO = (PersistenceObject)mRouteSettlementSummaryColl.get(0);
          String mCreatedRouteSettlementId = (String)mCurrentRouteSettlementSummaryPO.get("Id");
          offlineCache.addPreference("RouteSettlementSummaryId", mCreatedRouteSettlementId);
        }

        // Run Raise after Save event
        this.raiseAfterSaveEvent("__ORACO__RoutePresettlement_c", "__ORACO__RoutePresettlement_cMaster", 0, scriptOutcomeMsgs);
      } else {
        hasFailed = true;
      }

      // Runs only when no exception was thrown, so messages gathered before an exception are not
      // shown.
      ScriptingUtil.showAlert(scriptOutcomeMsgs);

    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    // Returned as text, "true" or "false". It is "true" only when the before-save event reported
    // an error. Exceptions are logged and leave "false".
    return String.valueOf(hasFailed);
  }

  /**
   * Runs Before save multi-row rules by iterating collection of persistence objects
   *
   * @param incomingColl
   * <p>CollectionOfPersistenceObjects received to iterate</p>
   * @param dirtyIdSet A <tt>HashSet</tt> object used to store and track the ids of Modified (Dirty) PersistenceObjects within
   * the Collection of Persistence Objects
   * @param primaryKeyName
   * <p>Name of attribute which is primary key for shaped Object (i.e. Id)</p>
   * @param shapedType
   * <p>The tag name for the object business types. For example: __ORACO__OrderLineItem_c</p>
   * @param featureName
   * <p>Name of feature, such as __ORACO__Order_c</p>
   * <p>Used to locate script trigger</p>
   * @param scriptOutcomeMsgs
   * <p>StringBuilder to hold any messages received from execution of script trigger logic</p>
   *
   * @return <p>
   *         <strong>TRUE:</strong>  If error in script execution
   *         <strong>FALSE:</strong>  If no occurrence of error in script execution or if scripts not enabled for the given project
   *         </p>
   */
  @SuppressWarnings("unchecked")
  public boolean raiseBeforeSaveMultiRow(CollectionOfPersistenceObjects incomingColl, HashSet<Object> dirtyIdSet,
                                         String primaryKeyName, String featureName, String shapedType,
                                         StringBuilder scriptOutcomeMsgs) {
    final String LOG_METHOD = "runBeforeSaveMultiRow";

    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    boolean hasFailed = false;

    // With scripting off this returns false and records no ids. The caller then commits, and the
    // after-save pass finds an empty set.
    if (!Utility.isScriptsEnabled()) {
      CommonLoggingUtils.logFinest(LOG_CLASS, LOG_METHOD, "Scripting not enabled - raiseBeforeSaveEvent " + featureName);
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
      return hasFailed;
    }
    try {
      if (incomingColl != null) {
        // Walks the rows from the last index down to 0. Each dirty or new row has its key added to
        // dirtyIdSet before its before-save event runs, so a row whose event fails is still
        // recorded. The loop stops at the first failing row, and rows at lower indexes are neither
        // recorded nor raised.
        for (int j = incomingColl.size() - 1; j >= 0; j--) {
          PersistenceObject po = ((PersistenceObject)incomingColl.get(j));
          if (po.isDirty() || po.isNewObject()) {
            // The caller passes this same set to raiseAfterSaveMultiRow after the commit, so only
            // rows recorded here get an after-save event.
            dirtyIdSet.add(po.get(primaryKeyName));
            if (raiseBeforeSaveEvent(featureName, shapedType, j, scriptOutcomeMsgs, true)) {
              hasFailed = true;
              break;
            }
          }
        }
      }
    } catch (EventHandlerException e) {
      hasFailed = true;
      ScriptingUtil.showAlert(this.resourceBundle.getString("ACO_SCRIPT_EXECUTION_ERROR"));
    } catch (Exception e) {
      hasFailed = true;
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return hasFailed;
  }

  /**
   * Runs After save multi-row rules by iterating collection of persistence objects
   *
   * @param incomingColl
   * <p>CollectionOfPersistenceObjects received to iterate</p>
   * @param dirtyIdSet A <tt>HashSet</tt> object used to store and track the ids of Modified (Dirty) PersistenceObjects within
   * the Collection of Persistence Objects
   * @param primaryKeyName
   * <p>Name of attribute which is primary key for shaped Object (i.e. Id)</p>
   * @param shapedType
   * <p>The tag name for the object business types. For example: __ORACO__OrderLineItem_c</p>
   * @param featureName
   * <p>Name of feature, such as __ORACO__Order_c</p>
   * <p>Used to locate script trigger</p>
   * @param scriptOutcomeMsgs
   * <p>StringBuilder to hold any messages received from execution of script trigger logic</p>
   */
  @SuppressWarnings("unchecked")
  public void raiseAfterSaveMultiRow(CollectionOfPersistenceObjects incomingColl, HashSet<Object> dirtyIdSet,
                                     String primaryKeyName, String featureName, String shapedType,
                                     StringBuilder scriptOutcomeMsgs) {
    final String LOG_METHOD = "runAfterSaveMultiRow";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    // With scripting off no after-save events run, whatever dirtyIdSet holds.
    if (!Utility.isScriptsEnabled()) {
      CommonLoggingUtils.logFinest(LOG_CLASS, LOG_METHOD, "Scripting not enabled - raiseBeforeSaveEvent " + featureName);
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
      return;
    }

    try {
      if (incomingColl != null) {
        // After the commit, rows are matched by primary key rather than by index, because only the
        // ids were kept. Each id raises at most one after-save event, at the highest index holding
        // that key. An id with no matching row raises nothing. HashSet iteration order is not
        // defined, so the events may fire in any order.
        for (Object current_id : dirtyIdSet) {
          for (int j = incomingColl.size() - 1; j >= 0; j--) {
            PersistenceObject po = ((PersistenceObject)incomingColl.get(j));
            // A row whose key attribute is null throws here. The exception is logged below and the
            // remaining ids get no event.
            if (po.get(primaryKeyName).equals(current_id)) {
              raiseAfterSaveEvent(featureName, shapedType, j, scriptOutcomeMsgs, true);
              break;
            }
          }
        }
      }
    } catch (EventHandlerException e) {
      ScriptingUtil.showAlert(this.resourceBundle.getString("ACO_SCRIPT_EXECUTION_ERROR"));
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  public String commitMerchLoc(String action) {
    final String LOG_METHOD = "commitMerchLoc";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    StringBuilder scriptOutcomeMsges = new StringBuilder();

    if (!this.raiseBeforeSaveEvent("__ORACO__MerchLocation_c", "__ORACO__MerchLocation_cDetail", 0, scriptOutcomeMsges)) {

      CollectionOfPersistenceObjects merchLocDetail =
        (CollectionOfPersistenceObjects)super.get("__ORACO__MerchLocation_cDetail");

      // Row 0 is validated before anything is committed. If validation fails, the method returns
      // "" with no commit, no after-save event and no alert for messages already gathered.
      PersistenceObject po = (PersistenceObject)merchLocDetail.get(0);
      //validate UI hints
      if (!po.UIHintsValidate()) {
        action = "";
        return action;
      }
      try {
        super.commitType("__ORACO__MerchLocation_cDetail");

        if (po != null && !po.isEmpty()) {
          String merchId = (String)po.get("Id");
          String merchName = (String)po.get("RecordName");

          AdfmfJavaUtilities.setELValue("#{pageFlowScope.MerchLocationId}", merchId);

          // A query list holding the single name "default". Every fetched asset then gets the new
          // location's RecordName, and the assets are committed after the location itself.
          ArrayList<String> mAssignedAssetsByMerchId = new ArrayList<String>(Arrays.asList("default"));

          fetchObjects("__ORACO__AssignedAssets_cMaster", mAssignedAssetsByMerchId, 0, 499,
                       "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
          CollectionOfPersistenceObjects mAssetsCollection =
            (CollectionOfPersistenceObjects)super.get("__ORACO__AssignedAssets_cMaster");
          if (!CommonUtilBean.isEmpty(mAssetsCollection)) {
            for (PersistenceObject mAssetPO : mAssetsCollection) {
              mAssetPO.put("__ORACO__MerchandisingLocation_c", merchName);
            }
          }
          super.commitType("__ORACO__AssignedAssets_cMaster");
        }


      } catch (Exception e) {
        // A failed commit clears the action but still raises the after-save event and shows any
        // messages.
        action = "";
        e.printStackTrace();
      }
      this.raiseAfterSaveEvent("__ORACO__MerchLocation_c", "__ORACO__MerchLocation_cDetail", 0, scriptOutcomeMsges);
    } else {
      action = "";

    }

    // if there are some error messages, show alerts
    if (scriptOutcomeMsges.length() > 0) {
      String messages = scriptOutcomeMsges.toString();
      ScriptingUtil.showAlert(messages);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return action;
  }

  /**
   * For save on Account Task details
   *
   */
  public String commitAccountTaskDetails(String action) {
    final String LOG_METHOD = "commitAccountTaskDetails";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    StringBuilder scriptOutcomeMsges = new StringBuilder();

    if (!this.raiseBeforeSaveEvent("__ORACO__AccountTaskDetails_c", "__ORACO__AccountTaskDetails_cDetail", 0,
                                   scriptOutcomeMsges)) {
      // Validation runs on row 0 before the commit. A failure returns "" with no commit and no
      // after-save event.
      PersistenceObject po =
        (PersistenceObject)((CollectionOfPersistenceObjects)super.get(typeNameList[0])).get(0);
      //validate UI hints
      if (!po.UIHintsValidate()) {
        action = "";
        return action;
      }
      try {
        super.commitType("__ORACO__AccountTaskDetails_cDetail");
      } catch (Exception e) {
        // A failed commit clears the action but still raises the after-save event.
        action = "";
        e.printStackTrace();
      }
      this.raiseAfterSaveEvent("__ORACO__AccountTaskDetails_c", "__ORACO__AccountTaskDetails_cDetail", 0, scriptOutcomeMsges);
    } else {
      action = "";

    }

    // if there are some error messages, show alerts
    if (scriptOutcomeMsges.length() > 0) {
      String messages = scriptOutcomeMsges.toString();
      ScriptingUtil.showAlert(messages);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return action;
  }

  // returns the label of the first mandatory attribute without a value, or null if all are filled
  public String ValidateUIHints(PersistenceObject po) {
    String[] attributes = po.getTypeDefinition().getAttributeNames();
    for (String attribute : attributes) {
      // Key built as type, attribute and suffix joined by "___". For example, type "T" and
      // attribute "Name" give "T___Name___mandatory".
      String mandatory_key = po.getTypeDefinition().getTypeName() + "___" + attribute + "___mandatory";
      boolean mandatory_value = po.getUIHint(mandatory_key);

      if (mandatory_value) {
        // Assumes mandatory attributes hold String values. Any other type throws
        // ClassCastException here.
        String value = (String)po.get(attribute);
        if (value == null || value.trim().length() == 0) {
          return po.getTypeDefinition().getAttribute(attribute).getLabel();
        }

      }
    }
    return null;
  }

  public boolean UIHintsValidateCollection(CollectionOfPersistenceObjects collection) {
    // An empty collection counts as valid.
    if (CommonUtilBean.isEmpty(collection))
      return true;
    Iterator<PersistenceObject> iTrip = collection.iterator();
    while (iTrip.hasNext()) {
      PersistenceObject po = (PersistenceObject)iTrip.next();
      // Stops at the first row that fails, so later rows are not validated.
      if (!po.UIHintsValidate())
        return false;
    }
    return true;
  }


  /**
   * Raises the save events and commits the parent shape, then, if that succeeded,
   * raises the multi-row save events and commits the child shape.
   *
   * @return true if script execution failed for the parent or the child
   */
  public boolean raiseEventsParentChildRelated(String parentFeature, String childFeature, String parentShapeType,
                                               String childShapeType, String primaryKeyField) {

    final String LOG_METHOD = "deliverOrder()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    StringBuilder scriptOutcomeMsgs = new StringBuilder();
    boolean hasFailed = false;
    try {
      // Run Raise before Save event for Parent
      if (!this.raiseBeforeSaveEvent(parentFeature, parentShapeType, 0, scriptOutcomeMsgs)) {

        super.commitType(parentShapeType);

        // Run Raise after Save event for Parent
        this.raiseAfterSaveEvent(parentFeature, parentShapeType, 0, scriptOutcomeMsgs);
      } else {
        hasFailed = true;
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                     "Error with script execution for " + parentShapeType + ". Do not proceed with " +
                                     childShapeType);
      }

      // Run Raise before Save event for Child
      HashSet<Object> dirtyIds = new HashSet<Object>();
      // Child steps run only when the parent before-save event passed. An exception from either
      // commit skips everything after it, including the alert, and leaves hasFailed unchanged, so
      // a thrown commit error still returns false.
      if (!hasFailed) {
        // A new set on each call limits the after-save pass to rows flagged during this call.
        if (!this.raiseBeforeSaveMultiRow((CollectionOfPersistenceObjects)super.get(childShapeType), dirtyIds,
                                          primaryKeyField, childFeature, childShapeType, scriptOutcomeMsgs)) {


          // Run multi-row commit for Child
          super.commitType(childShapeType);

          // Run Raise after Save event for Child
          this.raiseAfterSaveMultiRow((CollectionOfPersistenceObjects)super.get(childShapeType), dirtyIds,
                                      primaryKeyField, childFeature, childShapeType, scriptOutcomeMsgs);

        } else {
          hasFailed = true;
          CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                       "Error with script execution for " + childShapeType);
        }
      }

      ScriptingUtil.showAlert(scriptOutcomeMsgs);

    } catch (Exception e) {
      e.printStackTrace();
    }

    return hasFailed;
  }


  public String commitShipmentEdit() {
    final String LOG_METHOD = "commitShipmentEdit";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    StringBuilder scriptOutcomeMsgs  = new StringBuilder();
    // The outcome defaults to "backToDetail" and is cleared only when the before-save event
    // reports an error. A commit exception is logged and still returns "backToDetail".
    String        action             = "backToDetail";
    try {

      // Run Raise before Save event for Parent
      if (!this.raiseBeforeSaveEvent("__ORACO__ShipmentDSD_c", "__ORACO__ShipmentDSD_cMaster", 0, scriptOutcomeMsgs)) {
        super.commitType("__ORACO__ShipmentDSD_cMaster");
        this.raiseAfterSaveEvent("__ORACO__ShipmentDSD_c", "__ORACO__ShipmentDSD_cMaster", 0, scriptOutcomeMsgs);
      } else {
        action = "";
      }
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    // Outside the try, so messages are shown even after an exception.
    ScriptingUtil.showAlert(scriptOutcomeMsgs);
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return action;
  }

  /**
   * If a synopsis profile is defined, looks up synopsis reports for the given location
   * and flags whether synopsis integration is enabled.
   */
  public void fetchSynopsisDynamicActionMenus(String locationName) {
    final String LOG_METHOD = "fetchSynopsisDynamicActionMenus()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      // The pageFlowScope flag is written only when the profile check passes. Otherwise it keeps
      // whatever value it already had.
      if (checkSynopsisProfile()) {
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                   "locationName is :" + locationName);
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("locationSearch");
        // Set before the fetch so the value is already in place when the query runs.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.synopsisLocation}",
                                      locationName);
        fetchObjects("__ORACO__SynopsisReport_cDetail", queryNames, 0,
                     499,
                     "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        CollectionOfPersistenceObjects synReportDetail =
          (CollectionOfPersistenceObjects)super.get("__ORACO__SynopsisReport_cDetail");
        if (synReportDetail != null && synReportDetail.size() > 0) {
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.isSynopsisIntegrationEnabled}",
                                        true);
        } else {
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.isSynopsisIntegrationEnabled}",
                                        false);
        }
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                   "synReportDetail received is:" +
                                   synReportDetail);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
      }
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
  }

  /**
   * Loads the synopsis attachments for the current record name, or shows an error
   * if no record name is set.
   */
  public void fetchSynopsisReport() {
    final String LOG_METHOD = "fetchSynopsisReport";

    String synopsisKey =
      (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.recordName}");
    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                               "synopsisKey received is:" + synopsisKey);
    OracleMobileSynopsis oracleMobile = null;

    try {
      if (synopsisKey != null) {
        oracleMobile = new OracleMobileSynopsis();
        oracleMobile.getSynopsisAttachments(synopsisKey);
      } else {
        // A null record name shows an error. An empty one is still passed on.
        SynopsisUtil.displayErrorMessage(CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_GET_PROJECT_ERROR"));
      }
    } catch (Exception e) {
      CommonLoggingUtils.logSevere(this.getClass(), LOG_METHOD, e);
    }
  }

  /**
   * Retrieves the pricebook collection based on the price book ID passed in.
   * If the collection does exist, return the first PersistenceObject.
   *
   * @param priceBookId The price book ID of the price book to query
   * @return the price book PersistenceObject or null if the price book does not exist
   */
  protected PersistenceObject getPricebookById(String priceBookId) {
    PersistenceObject priceBook = null;
    if (null != priceBookId) {
      CollectionOfPersistenceObjects priceBookCollection = null;
      //Set the EL values so the price book query can make use of them.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.priceBookId}",
                                    priceBookId);
      // An empty id is still written to pageFlowScope, but no fetch runs and null is returned.
      if (!priceBookId.isEmpty()) {
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("searchByPriceBookId");
        fetchObjects("priceBookHeadersMaster", queryNames, 0,
                     499,
                     "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        priceBookCollection =
          (CollectionOfPersistenceObjects)super.get("priceBookHeadersMaster");

        /* Price book found?
         * It is possible for the price book ID to not exist, return null.
         */
        if (null != priceBookCollection && !priceBookCollection.isEmpty()) {

          // Only the first returned row is used.
          priceBook = (PersistenceObject)priceBookCollection.get(0);
        }
      }
    }

    return priceBook;
  }

  /**
   * Returns the list price from the price book
   *
   * @param priceBook The price book
   * @param skuId The sku ID of the item.
   * @return The list price.
   */
  @SuppressWarnings("unchecked")
  protected String getListPriceFromPricebook(PersistenceObject priceBook,
                                             String skuId) {

    String listPrice = null;
    if (null != priceBook) {
      ArrayList<PersistenceObject> priceBookItems =
        (ArrayList<PersistenceObject>)priceBook.get("PriceBookItem");

      if (null != priceBookItems && !priceBookItems.isEmpty()) {
        PersistenceObject priceBookItem;
        String productId;

        // Returns the first item whose InvItemId equals skuId. An item with a null InvItemId
        // throws here, and a null skuId never matches.
        for (Iterator i = priceBookItems.iterator(); i.hasNext();) {
          priceBookItem = (PersistenceObject)i.next();
          productId = (String)priceBookItem.get("InvItemId");

          if (productId.equals(skuId)) {
            listPrice = (String)priceBookItem.get("ListPrice");
            break;
          }
        }
      }
    }
    return listPrice;
  }
  
  /**
   * Retrieve the lovs for the shopping cart items
   */
  public void fetchProductLovs() {

    final String LOG_METHOD = "fetchProductLovs()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    try {
      Object selectedTab =
        AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedTab}");
      String accountId =
        (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
      OfflineCache offCache = new OfflineCache();
      // Without an inventory account id, neither the tabs nor the lists are set.
      if (StringUtils.isEmpty(accountId))
        return;

      LinkedHashMap<String, String> allPickerTabValues =
        new LinkedHashMap<String, String>();
      String prodIdsAndQuant = offCache.getPreference("Shop_Tmpl" + accountId);
      // A default tab is chosen only when none is set. It is "Template" if a shopping template
      // preference exists for this account, and "Priorities" otherwise.
      if (null == selectedTab) {
        if (null == prodIdsAndQuant)
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedTab}",
                                        "Priorities");
        else
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedTab}",
                                        "Template");
      }
      // LinkedHashMap keeps insertion order, so the picker lists Template, Priorities, Products.
      allPickerTabValues.put("Template",
                             CommonUtilBean.getMessageFailSafe("OLabel.Template7"));
      allPickerTabValues.put("Priorities",
                             CommonUtilBean.getMessageFailSafe("OLabel.Priorities"));
      allPickerTabValues.put("Products",
                             CommonUtilBean.getMessageFailSafe("OLabel.Products4"));

      AdfmfJavaUtilities.setELValue("#{pageFlowScope.getPickerList}",
                                    allPickerTabValues);

      //Get the account detail
      PersistenceObject account = this.fetchAccountDetail();

      if (null != account) {
        String priceBookId =
          (String)account.get("OrganizationDEO___ORACO__PriceBook_Id_c");
        PersistenceObject priceBook = getPricebookById(priceBookId);

        //Get the product list based on the price book
        if (null != selectedTab && !"Template".equals(selectedTab))
          fetchProdAssortmentLineLovs(account, priceBook);
        else
          fetchShoppingCartTemplatesLovs();
        // Priority product groups load for every account, whichever tab is selected.
        fetchPriorityProductGroups(account);
      }

    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

  }

}
