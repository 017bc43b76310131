package oracle.apps.crm.vertical.cg.datacontrol;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.mobile.model.restApiSupport.RestApiVersionHandler;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

//
// All Series Common Base DataControl
//


public class CGBaseDataControl extends BaseMobileDataControl {

  // used for logging
  private final Class LOG_CLASS = getClass();

    /**
     * Sets SuggQuantity to the smaller of the current inventory count and the allocation amount.
     * For example, a count of 12 with an allocation of "10" gives 10, and a count of 7 gives 7.
     * When there is no allocation amount, SuggQuantity is left unchanged.
     */
    private void processMerchMaterialRouteInv(PersistenceObject po) {
        String LOG_METHOD = "processMerchMaterialRouteInv()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {            
            String mTransientData = (String)po.getTransientData();
            JSONObject mTransientJson = new JSONObject();

            // parse the transient data, if any, into a JSON object
            if (null != mTransientData && mTransientData.length() > 0) {
                mTransientJson = (JSONObject)Utility.readJsonFromString(mTransientData);
            }

            // A missing CurrentInventoryCount key, or a value that is not an Integer, throws. The
            // catch treats that as a count of 0, so the suggestion becomes 0 whenever an
            // allocation exists.
            Integer currentInvCount = null;
            try {
                  currentInvCount = (Integer)mTransientJson.get("CurrentInventoryCount");
                } catch (Exception e) {
                  currentInvCount = new Integer("0");
                }

            //Cap suggested quantity to max allocation
            String maxAlloc = (String)po.get("__ORACO__AllocationAmount_c");
            if (null != maxAlloc && !maxAlloc.isEmpty()) {
                // An allocation that is not a whole number throws NumberFormatException. The outer
                // catch only logs it, and SuggQuantity stays unset.
                Integer maxAllocInt = Integer.parseInt(maxAlloc);
                if (currentInvCount < maxAllocInt)
                  po.putXXX("SuggQuantity", currentInvCount);
                else
                  po.putXXX("SuggQuantity", maxAllocInt);
            }
        } catch(Exception ex){
          CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, ex.getMessage());
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);        
    }

    /**
     * Returns false when the inventory count is below 1 or when today falls outside the allocation
     * window. The window includes the start date and excludes the end date. Any parse or cast
     * failure is logged, and the row is kept as valid.
     */
    public boolean filterRouteInventory(PersistenceObject po) {
        String LOG_METHOD = "filterRouteInventory()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        boolean valid = true;
        // The pattern expects an offset, as in yyyy-MM-ddT08:00:00+02:00. LocalDate.parse keeps
        // only the date as written and ignores the offset.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
        try {            
            String mTransientData = (String)po.getTransientData();
            JSONObject mTransientJson = new JSONObject();
            
            // parse the transient data, if any, into a JSON object
            if (null != mTransientData && mTransientData.length() > 0) {
                mTransientJson = (JSONObject)Utility.readJsonFromString(mTransientData);
            }

            Integer currentInvCount = null;
            try {
                  currentInvCount = (Integer)mTransientJson.get("CurrentInventoryCount");
                  // This early return skips logMethodExit. It only rejects a count that is present
                  // and below 1. A missing or non-Integer count falls into the catch and still
                  // passes.
                  if (currentInvCount < 1) return false;
              } catch (Exception e) {
                  currentInvCount = new Integer("0");
              }
            
            //Filter out based on allocation dates
            String allocStartDt = (String)po.get("__ORACO__AllocationStartDate_c");
            String allocEndDt = (String)po.get("__ORACO__AllocationEndDate_c");
            LocalDate today = LocalDate.now();
            if (null != allocStartDt && !allocStartDt.isEmpty()) {
                LocalDate startDate = LocalDate.parse(allocStartDt, formatter);
                // A start date of today counts as already started.
                if (startDate.equals(today) || startDate.isBefore(today))
                  valid = true;
                else
                  return false;
            }
            if (null != allocEndDt && !allocEndDt.isEmpty()) {
                LocalDate endDate = LocalDate.parse(allocEndDt, formatter);
                // A row whose end date is today is rejected, because the end date itself is
                // outside the window.
                if (today.isBefore(endDate))
                  valid = true;
                else
                  return false;
            }
        } catch(Exception ex){
          CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, ex.getMessage());
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return valid;
    }

  /**
   * Adds one cart line to the first shopping cart record for each row selected in the picker. The
   * cart is fetched again for every row, so each line is added to the stored state left by the
   * previous commit. An exception on any row logs and stops the rows that follow.
   */
  public void createMerchMaterialShoppingCart() {
        String LOG_METHOD = "createMerchMaterialShoppingCart()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
     try {            
          StringBuilder scriptOutcomeMsgs = new StringBuilder();
          List listOfSelectedMerchMaterials = (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");
          String recordName = null;
          ArrayList<PersistenceObject> merchandisingOrdLineList = null;
          CollectionOfPersistenceObjects merchOrderCollection = null;

          if(null != listOfSelectedMerchMaterials && listOfSelectedMerchMaterials.size() > 0) {
              Iterator listOfSelectedMerchMaterialsIterator = listOfSelectedMerchMaterials.iterator();
              String mActivityAccountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartAccountId}", mActivityAccountId);
              ArrayList<String> queryNames = new ArrayList<String>();
              // Query name passed to fetchObjects as spelled, with offset 0 and limit 1, so only
              // the first cart record is used.
              queryNames.add("merchMatetialCart");
              while (listOfSelectedMerchMaterialsIterator.hasNext()) {
                  HashMap<Object, Object> merchMaterialPickerRow = (HashMap)listOfSelectedMerchMaterialsIterator.next();
                  String mProductName = (String)fetchValueFromPickerRow(merchMaterialPickerRow, "__ORACO__Product_c");
                  String mProductId = (String)fetchValueFromPickerRow(merchMaterialPickerRow, "__ORACO__Product_Id_c");
                  String quantity = (String)fetchValueFromPickerRow(merchMaterialPickerRow, "Quantity");
                  String maxAllocation = (String)fetchValueFromPickerRow(merchMaterialPickerRow, "SuggQuantity");
                  
                  //fetch offline DB collection
                  fetchObjects("__ORACO__ShoppingCartDSD_cDetail" , queryNames, 
                                                                0, 1, "default", 
                                                                TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                  merchOrderCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");
                  // When no cart record exists, the selected row is skipped silently.
                  if (null != merchOrderCollection && !merchOrderCollection.isEmpty()) {
                      PersistenceObject merchOrderPO = (PersistenceObject)merchOrderCollection.get(0);
                      String mShoppingCartId = (String)merchOrderPO.get("Id");
                      String mTransientData = (String)merchOrderPO.getTransientData();                      
                      recordName = (String)merchOrderPO.get("RecordName");
                      
                      AdfmfJavaUtilities.setELValue("#{pageFlowScope.recordName}", recordName);
                      String mShoppingCartItemId = null;
                      String mShoppingCartTypeMapStr = null;
                      BigDecimal mListPrice = BigDecimal.ZERO;
                      BigDecimal mQuantityBD = BigDecimal.ZERO;
                      BigDecimal mTotalPrice = BigDecimal.ZERO;                     

                      // An empty quantity is stored as zero. A non-numeric one throws and ends the
                      // whole loop.
                      if(!StringUtils.isEmpty(quantity)){
                        mQuantityBD = new BigDecimal(quantity);
                      }         
                      //Create new row for shopping cart line item
                      merchOrderPO.addNewChildRow("__ORACO__ShoppingCartItemCollection_c");
                      merchandisingOrdLineList = (ArrayList<PersistenceObject>)merchOrderPO.get("__ORACO__ShoppingCartItemCollection_c");
                      // Reads the new child row from index 0. This relies on addNewChildRow
                      // placing the row it creates first in the collection.
                      PersistenceObject mNewShoppingCartItemRow = merchandisingOrdLineList.get(0);
                      mShoppingCartItemId = (String)mNewShoppingCartItemRow.get("Id");

                      mNewShoppingCartItemRow.put("RecordName", mProductName);
                      mNewShoppingCartItemRow.put("__ORACO__ShoppingCartDSD_Id_c", mShoppingCartId);
                      mNewShoppingCartItemRow.put("CurrencyCode", merchOrderPO.get("__ORACO__Currency_c"));
                      mNewShoppingCartItemRow.put("__ORACO__Product_Id_c", mProductId);
                      mNewShoppingCartItemRow.put("__ORACO__Product_c", mProductName);
                      mNewShoppingCartItemRow.put("__ORACO__UOMValue_c", fetchValueFromPickerRow(merchMaterialPickerRow, "__ORACO__UOM_c"));
                      mNewShoppingCartItemRow.put("__ORACO__Quantity_c", mQuantityBD);
                      mNewShoppingCartItemRow.put("__ORACO__DiscountedQuantity_c", mQuantityBD);
                      // List, total and discounted prices all start at zero, and the cart total is
                      // set to zero below.
                      mNewShoppingCartItemRow.put("__ORACO__ListPrice_c", mListPrice);
                      mNewShoppingCartItemRow.put("__ORACO__TotalPrice_c", mTotalPrice.toPlainString());
                      mNewShoppingCartItemRow.put("__ORACO__DiscountedPrice_c", mTotalPrice.toPlainString());
                      HashMap<String, String> maxAllocationMap = new HashMap<String, String>();
                      // An empty SuggQuantity leaves the type map null, and null is what gets
                      // passed on to the transient update after the commit.
                      if (null != maxAllocation && !maxAllocation.isEmpty()) {
                        if (null == mTransientData) {
                          maxAllocationMap.put(mShoppingCartItemId, maxAllocation);     
                          // HashMap.toString gives the form {itemId=quantity}. This string is what
                          // is stored as the cart's SHOPPING_CART_TYPE_MAP.
                          mShoppingCartTypeMapStr = maxAllocationMap.toString();
                        } else {
                          // Existing entries are kept, and the new item id is added to them, so
                          // earlier lines keep their maximum.
                          JSONObject mTransientJson = (JSONObject)Utility.readJsonFromString(mTransientData);
                          String mShoppingCartJSONString = (String)mTransientJson.get("SHOPPING_CART_TYPE_MAP");
                          maxAllocationMap = HashMapOfShoppingCartTransient(mShoppingCartJSONString);
                          maxAllocationMap.put(mShoppingCartItemId, maxAllocation);
                          mShoppingCartTypeMapStr = maxAllocationMap.toString();
                        }
                      }

                      merchOrderPO.put("__ORACO__TotalAmount_c", mTotalPrice);
                      merchOrderPO.put("__ORACO__TotalDiscount_c", BigDecimal.ZERO);
                                                               
                      super.put("__ORACO__ShoppingCartDSD_cDetail", merchOrderCollection);
                      
                      //Commit updated to local DB
                      if(!raiseBeforeSaveEvent("__ORACO__ShoppingCartDSD_c", 
                                                                "__ORACO__ShoppingCartDSD_cDetail", 0, scriptOutcomeMsgs)){
                          super.commitType("__ORACO__ShoppingCartDSD_cDetail", false);
                          raiseAfterSaveEvent("__ORACO__ShoppingCartDSD_c",
                                                              "__ORACO__ShoppingCartDSD_cDetail", 0, scriptOutcomeMsgs);
                          updateTrasientDataForShoppingCartDSD(mShoppingCartId, mShoppingCartTypeMapStr);
                      }
                      
                  }
              }
          }
        } catch(Exception e){
          CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

  /**
   * Only runs on REST API R131805 or later. Otherwise, and when there is no cart, it returns TRUE.
   * It checks each line in turn. The first quantity that is not valid sets the ACO_VALID_NUM
   * message and returns at once. Otherwise the first line above its MaxAllocation sets a message
   * naming that product.
   */
  public Boolean validateMerchMaterialOrder() {
        Boolean mValidationSuccessfull = Boolean.TRUE;
        if(RestApiVersionHandler.isRestApiR131805orAbove()){
            StringBuilder validationMessage = new StringBuilder ("");
            //Fetch Merch Material Order
            CollectionOfPersistenceObjects mShoppingCartDSDCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");
            if(!CommonUtilBean.isEmpty(mShoppingCartDSDCollection)){
                PersistenceObject mShoppingCartDSDPO = (PersistenceObject)mShoppingCartDSDCollection.get(0);
                ArrayList<PersistenceObject> mShoppingCartItemCollection = (ArrayList<PersistenceObject>)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
                if(null != mShoppingCartItemCollection && mShoppingCartItemCollection.size() > 0){
                    Boolean mQuantityValidationFlag = Boolean.TRUE;
                    for (PersistenceObject mShoppingCartItemPO : mShoppingCartItemCollection) {
                        String mQuantity = (String)mShoppingCartItemPO.get("__ORACO__Quantity_c");
                        String maxAlloc = (String)mShoppingCartItemPO.get("MaxAllocation");
                        String productName = (String)mShoppingCartItemPO.get("__ORACO__Product_c");
                        if (null != mQuantity) {
                          // A quantity that is not valid ends the loop before the allocation check
                          // for that line.
                          mQuantityValidationFlag = validateShoppingCartQuantity(mQuantity);
                          if(!mQuantityValidationFlag)
                            break;
                        }
                        if (null != maxAlloc && !maxAlloc.isEmpty()) {
                          boolean validQuant = validateShoppingCartQuantity(maxAlloc);
                          // Only compares when the maximum itself passes validation. A maximum
                          // that is not valid is ignored for that line.
                          if ((validQuant) && ((Integer.parseInt(mQuantity)) > Integer.parseInt(maxAlloc))) {
                            mValidationSuccessfull = Boolean.FALSE;
                            validationMessage = validationMessage.append("Order quantity for ").append(productName).append(" exceeds the maximum permitted value of ").append(maxAlloc).append('.');
                            break;
                          }
                        }
                    }
                    // A quantity format error takes precedence over an allocation message and
                    // returns before that message is written.
                    if(!mQuantityValidationFlag){
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.SubmitOrderMessage}", AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                        mValidationSuccessfull = Boolean.FALSE;
                        return mValidationSuccessfull;
                    }
                }
                if (!mValidationSuccessfull)
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.SubmitOrderMessage}", validationMessage.toString());
            }   
        }
        return mValidationSuccessfull;
    }

  /**
   * Publishes the product ids already in the cart as a map keyed by id, so the catalog picker can
   * look an id up directly. Duplicate products collapse into one entry. It ends by committing the
   * cart.
   */
  public void ppltPrdctIdsFrCtlgPckrFrmMerchShppngCrt() {
        String LOG_METHOD = "ppltPrdctIdsFrCtlgPckrFrmMerchShppngCrt()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            CollectionOfPersistenceObjects mShoppingCartDSDCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");
            // With no cart record, existingItemsList keeps its previous value.
            if (null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty()) {
                return;
            }
            
            // A line with no product id adds a null key, which HashMap accepts.
            HashMap<String, String> mExistingProductIds = new HashMap<String, String>();
            PersistenceObject mShoppingCartDSDPO = (PersistenceObject)mShoppingCartDSDCollection.get(0);
            ArrayList<PersistenceObject> mShoppingCartItemCollection = (ArrayList<PersistenceObject>)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
            if (null != mShoppingCartItemCollection && mShoppingCartItemCollection.size() > 0) {
                for (PersistenceObject mShoppingCartItemPO : mShoppingCartItemCollection) {
                     String mProductId = (String)mShoppingCartItemPO.get("__ORACO__Product_Id_c");
                     mExistingProductIds.put(mProductId, mProductId);
                }
            }
            
            AdfmfJavaUtilities.setELValue("#{applicationScope.existingItemsList}", mExistingProductIds);
            super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
            super.commitType("__ORACO__ShoppingCartDSD_cDetail", false);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

  /**
   * Fetches the current Inventory Audit object and keeps only
   * the attachments created today.
   */
  public void fetchInventoryEditForAttachment() {
    String LOG_METHOD = "fetchInventoryEditForAttachment()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String inventoryId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.InventoryId}");
    ArrayList<String> queryNames = new ArrayList<String>();
    queryNames.add("byInventoryId");
    fetchObjects("__ORACO__Inventory_cEdit", queryNames, 0, 1, null, 
                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    
    //Fetch Inventory edit from Local DB
    CollectionOfPersistenceObjects currentInventoriesCOP = (CollectionOfPersistenceObjects)super.get("__ORACO__Inventory_cEdit");
    if (!CommonUtilBean.isEmpty(currentInventoriesCOP)) {
      //Fetch Attachment Category values
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AttachmentCategoryLookupCodes}", fetchLookupDataFromLocalDB("ORA_ACO_INV_AUDIT_PHOTO_CAT"));
      PersistenceObject currentInventoryPO = (PersistenceObject)currentInventoriesCOP.get(0);
      ArrayList<PersistenceObject> mAttachments =
        (ArrayList<PersistenceObject>)currentInventoryPO.get("Attachment");
      if (null != mAttachments && mAttachments.size() > 0) {
        // Removal goes through the iterator so the list can shrink during the loop without a
        // ConcurrentModificationException. The removal only affects the in-memory list and is not
        // committed here.
        Iterator<PersistenceObject> mAttachmentsIterator = mAttachments.iterator();
        while (mAttachmentsIterator.hasNext()) {
          PersistenceObject mAttachmentPO = mAttachmentsIterator.next();
          String CreationDate = (String)mAttachmentPO.get("CreationDate");
          // The bounds are computed again for every attachment. An attachment is kept when its
          // creation time lies between the start and the end of the current day, both included.
          Date todayMinDate = DateTimeUtil.setMinTime(new Date());
          Date todayMaxDate = DateTimeUtil.setMaxTime(new Date(), 0, 23, 59, 59, 59);
          // If CreationDate is missing or cannot be parsed, the result can be null, and the before
          // call then throws. No catch surrounds this method.
          Date attachmentCreationDate = DateTimeUtil.stringToDatetime(CreationDate);
          //Remove the Attachment not created today
          if (!(attachmentCreationDate.before(todayMinDate) || attachmentCreationDate.after(todayMaxDate)))
            continue;
          else
            mAttachmentsIterator.remove();
        }
        // The count is taken after filtering, so it covers only today's attachments.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.attachRowCount}", mAttachments.size());
      } else
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.attachRowCount}", 0);
    }
  }

  /**
   * Stores the attachment count and commits the current Inventory Audit object
   */
  public void commitInventoryEditForAttachment() {
    String LOG_METHOD = "commitInventoryEditForAttachment()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      //Fetch the object from local database    
      CollectionOfPersistenceObjects mInventoryCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__Inventory_cEdit");
      if (!CommonUtilBean.isEmpty(mInventoryCollection)) {
        PersistenceObject mCurrentInventoryPO = (PersistenceObject)mInventoryCollection.get(0);
        ArrayList<PersistenceObject> mAttachments =
          (ArrayList<PersistenceObject>)mCurrentInventoryPO.get("Attachment");
        // No count is stored when the attachment list is null. An empty list stores "0".
        if (null != mAttachments) {
          Integer mAttachmentCount = mAttachments.size();
          // The whole __transientData value is replaced with a JSON object holding only
          // ATTACHMENT_COUNT, stored as a string such as "3".
          mCurrentInventoryPO.put("__transientData",
                                  JSONOfTransient("ATTACHMENT_COUNT", mAttachmentCount.toString()));
          super.put("__ORACO__Inventory_cEdit", mInventoryCollection);

          //Commit the object
          super.commitType("__ORACO__Inventory_cEdit", false);
        }
      }
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }

  }

  /**
   * Locally refreshes the photo category of the current Inventory attachments
   * from the attachment descriptions.
   */
  public void locallyRefreshInventoryEditAttachment() {
    String LOG_METHOD = "locallyRefreshInventoryEditAttachment()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      CollectionOfPersistenceObjects currentInventoriesCOP =
        (CollectionOfPersistenceObjects)super.get("__ORACO__Inventory_cEdit");
      if (!CommonUtilBean.isEmpty(currentInventoriesCOP)) {
        PersistenceObject currentInventoryPO = (PersistenceObject)currentInventoriesCOP.get(0);
        ArrayList<PersistenceObject> mAttachments =
          (ArrayList<PersistenceObject>)currentInventoryPO.get("Attachment");
        if (null != mAttachments && mAttachments.size() > 0) {
          HashMap InvAuditAttachCategory = fetchLookupsInHashMap("ORA_ACO_INV_AUDIT_PHOTO_CAT");

          Iterator<PersistenceObject> mAttachmentsIterator = mAttachments.iterator();
          while (mAttachmentsIterator.hasNext()) {
            PersistenceObject mAttachmentPO = mAttachmentsIterator.next();
            String mDescription = (String)mAttachmentPO.get("Description");
            if (null != mDescription && !mDescription.isEmpty() &&
                InvAuditAttachCategory.containsKey(mDescription))
              mAttachmentPO.putXXX("CG_PhotoCategoryLookup",
                                   InvAuditAttachCategory.get(mDescription));

          }
        }
        // The collection is put back even when there are no attachments. This keeps the data
        // control holding the same object.
        super.put("__ORACO__Inventory_cEdit", currentInventoriesCOP);
      }
    } catch (Exception ex) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
    }
