package oracle.apps.crm.vertical.cg.datacontrol;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import javax.el.MethodExpression;
import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.bindings.dbf.AmxCollectionModel;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__Inventory_c.InventoryValidation;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

/**
 * Base data control for consumer-goods screens. It drives inventory audit by barcode, product
 * picking by barcode, and the inventory edit fetch and commit, all through EL scopes and named
 * persistence collections.
 */
public class CGBaseDataControl extends BaseMobileDataControl {

  /**
   * Uses the runtime class, so a subclass logs under its own name rather than this one.
   */
  private final Class LOG_CLASS = this.getClass();

  //Default ResourceBundle
  public static final ResourceBundle resourceBundle =
    XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

  /**
   * Processes barcode scan event for inventory audit.
   * If a matching inventory item found by barcode then navigates to the inventory edit screen.
   * if no items found by barcode then a popup displayed to user
   */
  public void processBarcodeScanForInventoryAudit() {
    final String LOG_METHOD = "processBarcodeScanForInventoryAudit";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      String scannedBarcode =
        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.scannedBarcode}");
      if (scannedBarcode != null)
        scannedBarcode = scannedBarcode.trim();
      // A barcode that is null, empty or only whitespace does nothing here. The finally block
      // still clears it from the page flow.
      if (scannedBarcode != null && !scannedBarcode.isEmpty()) {
        ArrayList<String> mInventoryQueryNames = new ArrayList<String>();
        mInventoryQueryNames.add("default");
        // Only rows 0 to 499 of the "default" query are loaded, so items beyond that range can
        // never match a scan.
        fetchObjects("__ORACO__Inventory_cMaster", mInventoryQueryNames, 0,
                     499, null,
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects pos =
          (CollectionOfPersistenceObjects)super.get("__ORACO__Inventory_cMaster");
        int s = pos.size();
        // Matching is exact and case-sensitive after trimming only the scanned value. The first
        // match wins, and any later item with the same barcode is ignored.
        for (int i = 0; i < s; i++) {
          String barcode =
            (String)((PersistenceObject)pos.get(i)).get("__ORACO__BarCode_c");
          if (barcode != null && !barcode.isEmpty() &&
              barcode.equals(scannedBarcode)) {
            //Put the key of the inventory and open in navigate to Edit screen
            AdfmfJavaUtilities.setELValue("#{viewScope.masterListItemAction}",
                                          "editInventory");
            // The edit screen reads this key to decide which inventory row to open.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}",
                                          ((PersistenceObject)pos.get(i)).get("Id"));
            // This flag lets fetchInventoryEdit show a quantity of 1 for a scanned item instead of
            // the stored shelf stock.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isInventoryItemBarcodeScanned}",
                                          "true");
            MethodExpression method =
              AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ComponentsUtil.masterListItemAction}",
                                                     null,
                                                     new Class[] { ActionEvent.class });
            method.invoke(AdfmfJavaUtilities.getELContext(),
                          new Object[] { null });
            // Returning here skips the exit log, but the finally block still clears the scanned
            // barcode.
            return;
          }
        }
        //No inventory item found by barcode so display message
        String errorMsg =
          String.format("The inventroy item with barcode \"%s\" has not been found",
                        scannedBarcode);
        // The alert runs only when no item matched. An exception in the lookup is logged without
        // any alert.
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "navigator.notification.alert",
                                                                  new Object[] {
                                                                  errorMsg,
                                                                  null,
                                                                  "Inventory item not found",
                                                                  resourceBundle.getString("Action.OK3")
                                                                  });
      }
    } catch (Exception ex) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    } finally {
      //Reset the barcode value
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.scannedBarcode}", "");
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  public void selectItemsForPickerByBarcodeIdForOrderEdit(String searchedBarcodeId) {

    final String LOG_METHOD = "selectItemsForPickerByBarcodeId";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      //Get list of items from bindings
      AmxCollectionModel model =
        (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings.objects.collectionModel}");
      Object[] keys = model.getKeys();
      //Find item in list which matches barcodeId and add to the list of multiple selected items
      if (searchedBarcodeId != null)
        searchedBarcodeId = searchedBarcodeId.trim();
      if (searchedBarcodeId != null && !searchedBarcodeId.isEmpty()) {
        for (int i = 0; i < keys.length; i++) {
          // Each key is cast to String and spliced directly into the EL expression text used to
          // read that row.
          String keyStr = (String)keys[i];
          Object barcodeIDValue =
            AdfmfJavaUtilities.getELValue("#{bindings.objects.collectionModel.providerMap.get(" +
                                          keyStr + ").__ORACO__BarCode_c}");
          if (barcodeIDValue != null &&
              searchedBarcodeId.equals(barcodeIDValue)) {
            Object curRow =
              AdfmfJavaUtilities.getELValue("#{bindings.objects.collectionModel.providerMap.get(" +
                                            keyStr + ")}");
            List currentSelectionList =
              (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");
            // A row that is already selected ends the method silently. It is not added twice and
            // no alert is shown.
            if (currentSelectionList.contains(curRow)) {
              return;
            }
            // The SKU id is published before the row is added to the multi-selection list, so it
            // is in place when addToList runs.
            AdfmfJavaUtilities.setELValue("#{viewScope.selectedId}",
                                          (String)AdfmfJavaUtilities.getELValue("#{bindings.objects.collectionModel.providerMap.get(" +
                                                                                keyStr +
                                                                                ").__ORACO__SKU_Id_c}"));
            // Set the isShoppingCart to FALSE as the selected object is not a cart
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isShoppingCart}",
                                          Boolean.FALSE);

            MethodExpression method =
              AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}",
                                                     null,
                                                     new Class[] { Object.class });
            method.invoke(AdfmfJavaUtilities.getELContext(),
                          new Object[] { curRow });
            // Same as above: only the first row with a matching barcode is added.
            return;
          }
        }
        //No product found by barcode so display message
        String errorMsg =
          String.format("The product with barcode \"%s\" has not been found",
                        searchedBarcodeId);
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
      //Reset barcode value
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.barcodeId}", "");
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

  }

  public String commitInventoryAudit() {
    final String LOG_METHOD = "commitInventoryAudit()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    Boolean mCurrentValidationFail =
      Boolean.FALSE; //Used to capture validation error on a field
    String action = "";
    StringBuilder scriptOutcomeMsgs = new StringBuilder();
    try {
      CollectionOfPersistenceObjects mInventoryCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__Inventory_cEdit");
      InventoryValidation mInventoryValidation =
        new InventoryValidation();
      //Group Field Validations
      mCurrentValidationFail =
          mInventoryValidation.getShelfStockFacingValidation(); //Validate field Shelfstock and Facing

      // An empty outcome keeps the user on the current page. This happens when the shelf
      // stock/facing validation fails or there is nothing to save.
      if (mCurrentValidationFail ||
          CommonUtilBean.isEmpty(mInventoryCollection)) {
        return action;
      }

      PersistenceObject mInventoryPO =
        (PersistenceObject)mInventoryCollection.get(0);

      if (null == mInventoryPO) {
        return action;
      }
      //Invoking the UIHintsValidate method to validate the object before saving

      if (mInventoryPO.UIHintsValidate()) {
        String merchLocId =
          (String)mInventoryPO.get("__ORACO__MerchandisingLocation_Id_c");
        // Without a merchandising location, the dependent location fields are cleared so no stale
        // values are saved with the record.
        if (null == merchLocId || merchLocId.isEmpty() == true) {
          mInventoryPO.put_internal("__ORACO__Location_c", null);
          mInventoryPO.put_internal("__ORACO__MLocationSS_c", null);
          mInventoryPO.put_internal("__ORACO__MLocationSSN_c", null);
        }
        ArrayList<PersistenceObject> mAttachments =
          (ArrayList<PersistenceObject>)(ArrayList<PersistenceObject>)mInventoryPO.get("Attachment");
        if (null != mAttachments) {
          Integer mAttachmentCount = mAttachments.size();
          // The attachment count travels as transient data for the before/after save scripts, not
          // as a stored field.
          mInventoryPO.put("__transientData",
                           JSONOfTransient("ATTACHMENT_COUNT",
                                                     mAttachmentCount.toString()));
        }
        // The modified collection is put back before the save events run, so the scripts see the
        // current values.
        super.put("__ORACO__Inventory_cEdit", mInventoryCollection);

        // The navigation outcome is set only when the before-save event does not report failure.
        // Otherwise the user stays on the page.
        if (!raiseBeforeSaveEvent("__ORACO__Inventory_c",
                                            "__ORACO__Inventory_cEdit", 0,
                                            scriptOutcomeMsgs)) {
          action = "backInventory";
          //Save only if raiseBeforeSaveEvent() does not fail
          super.commitType("__ORACO__Inventory_cEdit",
                                false);
          raiseAfterSaveEvent("__ORACO__Inventory_c",
                                              "__ORACO__Inventory_cEdit", 0,
                                              scriptOutcomeMsgs);
        }
        // Script messages are shown whether or not the save went ahead. They can come from the
        // before-save or the after-save event.
        if (scriptOutcomeMsgs.length() > 0) {
          String messages = scriptOutcomeMsgs.toString();
          ScriptingUtil.showAlert("__ORACO__Inventory_c",
                                            messages);

        }
      }
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    return action;
  }

  public void fetchInventoryEdit() {
    final String LOG_METHOD = "fetchInventoryEdit()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    ArrayList<PersistenceObject> mAttachments = null;
    try {
      String inventoryId =
        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
      // Previous/next navigation state is resolved from the item key before the edit row is
      // fetched.
      checkPrevNextInventory(inventoryId);
      ArrayList<String> queryNames = new ArrayList<String>();
      // In demo mode no query name is passed to the fetch.
      if (!isDemoMode()) {
        queryNames.add("default");
      }
      fetchObjects("__ORACO__Inventory_cEdit", queryNames, 0, 499, null,
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      //Get all the persistence object within the PO
      CollectionOfPersistenceObjects currentInventoriesCOP =
        (CollectionOfPersistenceObjects)super.get("__ORACO__Inventory_cEdit");
      //Get the persistence object
      if (!CommonUtilBean.isEmpty(currentInventoriesCOP)) {
        PersistenceObject currentInventoryPO =
          (PersistenceObject)currentInventoriesCOP.get(0);
        mAttachments =
            (ArrayList<PersistenceObject>)(ArrayList<PersistenceObject>)currentInventoryPO.get("Attachment");
        String facing =
          (String)currentInventoryPO.get("__ORACO__Facing_c");
        //Out of Stock flag evaluation
        String shelfStock =
          (String)currentInventoryPO.get("__ORACO__ShelfStock_c");

        // Out of stock only when both facing and shelf stock are exactly "0". A value such as "00"
        // or " 0" does not count.
        if (null != facing && !facing.isEmpty() &&
            "0".equals(facing) && null != shelfStock && !shelfStock.isEmpty() &&
            "0".equals(shelfStock)) {
          // The flag is set both as a non-persisted value and on the stored field, so the UI and
          // the saved record agree.
          currentInventoryPO.putXXX("OutOfStock",Boolean.TRUE);
          currentInventoryPO.put("__ORACO__OutOfStock_c",Boolean.TRUE);
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableInputField}",
                                        Boolean.TRUE);
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableCommandField}",
                                        Boolean.TRUE);
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.showAddtoCart}",
                                        Boolean.TRUE);
        } else {
          currentInventoryPO.putXXX("OutOfStock", Boolean.FALSE);
          currentInventoryPO.put("__ORACO__OutOfStock_c", Boolean.FALSE);
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableInputField}",
                                        Boolean.FALSE);
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableCommandField}",
                                        Boolean.FALSE);
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.showAddtoCart}",
                                        Boolean.FALSE);
        }
        //This code is to show the quantity value as 1 on inventory edit screen by barcode scan feature
        //Getting the barcode scan flag, null if not barcode search
        String isBarcodeScanned =
          (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isInventoryItemBarcodeScanned}");
        // Example: scanned with shelf stock "5" shows 1. Scanned with "0" shows "0". Not scanned
        // shows the stored shelf stock, which may be null.
        if (isBarcodeScanned != null && isBarcodeScanned.equals("true") &&
            !"0".equals(shelfStock)) {
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryQty}", "1");
          //Reset the value so next time we fetch it from the DB
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.isInventoryItemBarcodeScanned}",
                                        "false");
        } else {
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryQty}",
                                        shelfStock);
        }
        // The collection is put back so the bindings pick up the flag changes before the refresh
        // below.
        super.put("__ORACO__Inventory_cEdit", currentInventoriesCOP);
      }

      providerChangeSupport.fireProviderRefresh("__ORACO__Inventory_cEdit");
      AdfmfJavaUtilities.flushDataChangeEvent();
    } catch (Exception ex) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    } finally {
      //Reset the barcode value
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.scannedBarcode}", "");

      // The scan flag is cleared even when the fetch fails, so a later manual open does not
      // default the quantity to 1.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.isInventoryItemBarcodeScanned}",
                                    "");
    }
    // This runs outside the try block, so it still happens after a fetch failure. In that case the
    // attachments are null and no filtering takes place.
    String mInventoryAttachmentProfile =
      getUserProfileValue("__ORACO__ENABLE_PHOTO_FOR_INVENTORY_AUDIT");
    if ("Y".equalsIgnoreCase(mInventoryAttachmentProfile)) {
      // The category lookup codes are published only when photo capture for inventory audit is
      // enabled in the user profile.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AttachmentCategoryLookupCodes}",
                                    fetchLookupDataFromLocalDB("ORA_ACO_INV_AUDIT_PHOTO_CAT"));
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.EnableInventoryAttachment}",
                                    "Y");
      if (null != mAttachments && mAttachments.size() > 0) {
        HashMap InvAuditAttachCategory =
          fetchLookupsInHashMap("ORA_ACO_INV_AUDIT_PHOTO_CAT");
        Iterator<PersistenceObject> mAttachmentsIterator =
          mAttachments.iterator();
        //Keep only today's attachments and set their photo category
        while (mAttachmentsIterator.hasNext()) {
          PersistenceObject mAttachmentPO = mAttachmentsIterator.next();
          String CreationDate =
            (String)mAttachmentPO.get("CreationDate");
          // Example window: today from 00:00:00 to 23:59:59, with the bounds built fresh on each
          // pass.
          Date todayMinDate = DateTimeUtil.setMinTime(new Date());
          Date todayMaxDate =
            DateTimeUtil.setMaxTime(new Date(), 0, 23, 59, 59,
                                                59);
          Date attachmentCreationDate =
            DateTimeUtil.stringToDatetime(CreationDate);
          // Attachments created outside today are removed from the row's own attachment list, not
          // from a copy made here.
          if (attachmentCreationDate.before(todayMinDate) ||
              attachmentCreationDate.after(todayMaxDate)) {
            mAttachmentsIterator.remove();
            continue;
          }
          String mDescription =
            (String)mAttachmentPO.get("Description");
          // The photo category is matched by the attachment description against the lookup codes.
          // An unmatched description leaves the category unset.
          if (null != mDescription && mDescription.isEmpty() == false &&
              InvAuditAttachCategory.containsKey(mDescription)) {
            mAttachmentPO.putXXX("CG_PhotoCategoryLookup",
                                               InvAuditAttachCategory.get(mDescription));
          }
        }
      }
    } else {
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.EnableInventoryAttachment}",
                                    "N");
    }
    //Set the photo access for attachments
    populateEnablePhotoAccessInAttachment();
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

}
