package oracle.apps.crm.vertical.cg.datacontrol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.mobile.ui.bean.attachment.AttachmentUtil;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Constants;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {

  private final Class LOG_CLASS = this.getClass();

  /**
   * Reads a value by key from either a persistence object or a picker row, where a picker row
   * holds "bindings" mapped to per-key maps with "inputValue". Returns null when neither shape
   * applies or a lookup throws. On the early returns, the exit log line is not written.
   */
  public Object fetchValueFromPickerRow(final HashMap obj,
                                        final String pKey) {
    String LOG_METHOD = "fetchValueFromPickerRow(obj, pKey)";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    try {
      // persistence object
      if (null != obj && obj instanceof PersistenceObject) {
        Object objectValue = obj.get(pKey);
        return objectValue;
      } else if (null != obj && null != obj.get("bindings")) { //picker column object
        HashMap keyValuePair = (HashMap)obj.get("bindings");
        HashMap<Object, Object> object = (HashMap)keyValuePair.get(pKey);
        Object objectValue = object.get("inputValue");
        return objectValue;
      }
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return null;
  }


  /**
   * Returns TRUE when the cached MANDATORY_ACC_PROMO_PRODUCT JSON has an entry for the account
   * whose string contains the product id. This is a substring test, so an id that is part of a
   * longer id also matches. A missing preference, missing key or parse failure gives FALSE.
   */
  private Boolean isProductHasMandatoryPromotion(String pAccountId, String pProductId){
    String LOG_METHOD = "isProductHasMandatoryPromotion()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    Boolean mProductFound = Boolean.FALSE;
    OfflineCache mOfflineCache = new OfflineCache();
    String mAccountToPromotionKeyValue =
      mOfflineCache.getPreference("MANDATORY_ACC_PROMO_PRODUCT");
    try {

      if(null != mAccountToPromotionKeyValue && !mAccountToPromotionKeyValue.isEmpty()){
        JSONObject mAccountToPromotionJSONObject =
          Utility.readJsonFromString(mAccountToPromotionKeyValue);
        if(null != mAccountToPromotionJSONObject && mAccountToPromotionJSONObject.has(pAccountId)){
          String mProductList = mAccountToPromotionJSONObject.getString(pAccountId);
          if(null != mProductList && mProductList.contains(pProductId)){
          mProductFound = Boolean.TRUE;
        }
      }
    }
    } catch (Exception ex) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return mProductFound;
  }
  
  private void addMandatoryProductToShoppingCart(String pAccountId, String pProductId, String quantity) {
    String LOG_METHOD = "addMandatoryProductToShoppingCart()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try{
      Boolean mBeakLoops = Boolean.FALSE;
      StringBuilder scriptOutcomeMsgs = new StringBuilder();
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", pAccountId);
      ArrayList<String> queryNames = new ArrayList<>();
      queryNames.add("default");
      // Master fetch only asks for rows 0 to 499, so an account with more promotion links than
      // that never has the rest checked. The account id is set in page flow scope first,
      // presumably so the "default" query can filter on it.
      fetchObjects("__ORACO__AccountPromotion_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects mAccountPromotionCollection =(CollectionOfPersistenceObjects) super.get("__ORACO__AccountPromotion_cMaster");
      ArrayList<String> queryNamesAccountPromotion = new ArrayList<>();
      queryNamesAccountPromotion.add("default");
      if(!CommonUtilBean.isEmpty(mAccountPromotionCollection)){
        for (Object entry : mAccountPromotionCollection) {
          PersistenceObject mCurrentAccountPromotion = (PersistenceObject)entry;
          String mPromotionId = (String)mCurrentAccountPromotion.get("Promotion_Id___ORACO__Tgt___ORACO__Promotion_cTo__ORACO__AccountPromotion_c");
          // The promotion id is pushed into page flow scope before each detail fetch. Each pass
          // overwrites the previous id, and the detail fetch reads one row (0 to 1).
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.promotionId}", mPromotionId);
          fetchObjects("__ORACO__Promotion_cDetail", queryNamesAccountPromotion, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
          CollectionOfPersistenceObjects mPromotionDetailCollection =(CollectionOfPersistenceObjects) super.get("__ORACO__Promotion_cDetail");
            if(!CommonUtilBean.isEmpty(mPromotionDetailCollection)){
              PersistenceObject mPromotionDetailPO = (PersistenceObject)mPromotionDetailCollection.get(0);
              String mMandatoryFlag = (String)mPromotionDetailPO.get("__ORACO__MandatoryFlag_c");
              String promoDiscountType = (String)mPromotionDetailPO.get("__ORACO__DiscountType_c");
              String promoVolDiscountType = (String)mPromotionDetailPO.get("__ORACO__VolumeDiscountType_c");
              if(null != mMandatoryFlag && "true".equalsIgnoreCase(mMandatoryFlag)){
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,"*********** Found Mandatory Promotions *********** for Account");
                ArrayList<PersistenceObject> mPromotionProductCollection =
                  (ArrayList<PersistenceObject>)mPromotionDetailPO.get("__ORACO__PromotionProductCollection_c");
                if(null != mPromotionProductCollection && mPromotionProductCollection.size() > 0){
                  CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,"Processing Promotion Product for Promotion :: "+mPromotionId);
                  for (int i = 0; i < mPromotionProductCollection.size(); i++) {
                    PersistenceObject mPromotionProductPO = mPromotionProductCollection.get(i);
                    String mSalesProductId = (String)mPromotionProductPO.get("__ORACO__SalesProduct_Id_c");
                    if(pProductId.equals(mSalesProductId)){
                      // The caller's quantity overwrites the required quantity on the promotion
                      // product row in place. It is then read back, so an empty value becomes "0"
                      // before the Integer parse.
                      mPromotionProductPO.putXXX("__ORACO__RequiredQty_c", quantity);
                      String requiredQtyStr = (String)mPromotionProductPO.get("__ORACO__RequiredQty_c");
                      if (null == requiredQtyStr || "".equals(requiredQtyStr)) {
                          requiredQtyStr = "0";
                      }
                      // A non-numeric quantity throws NumberFormatException here. The outer catch
                      // logs it and the cart is left unchanged.
                      Integer requiredQty = new Integer(requiredQtyStr);
                      String stepRangeStr = null;
                      // The extra quantity stays 0 unless the promotion is a stepped volume
                      // discount with a positive step maximum. For example, a required quantity of
                      // 12 with a step maximum of 10 gives 2, and a required quantity of 8 with a
                      // step maximum of 10 gives -2.
                      Integer pExtraQuantForStepDisc = new Integer(0);
                      if (null != promoDiscountType && "ORA_ACO_VD".equals(promoDiscountType) &&
                          null != promoVolDiscountType && "ORA_ACO_VD_STEP".equals(promoVolDiscountType)) {
                          String stepMaxQtyStr =
                              (String)mPromotionProductPO.get("StepMaxQty_Trans");
                          if (null == stepMaxQtyStr || "".equals(stepMaxQtyStr)) {
                              stepMaxQtyStr = "0";
                          }
                          Integer stepMaxQty = new Integer(stepMaxQtyStr);
                          if (stepMaxQty.intValue() > 0) {
                              pExtraQuantForStepDisc = requiredQty.intValue() - stepMaxQty.intValue();
                          }
                          stepRangeStr =
                                (String)mPromotionProductPO.get("StepRangeStr_Trans");
                            // An empty step range string is passed on as null, so the callee sees
                            // only null or a non-empty range.
                            if (null != stepRangeStr && "".equals(stepRangeStr)) {
                                stepRangeStr = null;
                            }
                        }
                        applyPromotionProductsToShoppingCart(pAccountId,
                                                             promoDiscountType,
                                                             promoVolDiscountType,
                                                             mPromotionProductPO,
                                                             pExtraQuantForStepDisc.toString(),
                                                             stepRangeStr,
                                                             "1",
                                                             scriptOutcomeMsgs);
                        // Only the first promotion product whose sales product matches is applied.
                        // The flag stops both the product loop and the outer promotion loop.
                        mBeakLoops = Boolean.TRUE;
                    }
                    if(mBeakLoops){
                      break;
                    }
                  }
                }
              }
            }
            if(mBeakLoops){
              break;
            }
        }
      }
      // Any outcome messages collected while applying the promotion are shown as one alert, even
      // when no mandatory promotion matched.
      ScriptingUtil.showAlert(scriptOutcomeMsgs);
    } catch (Exception ex) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  /**
     * This method returns payLoad for Logs.
     * @param zipAttachmentPath Param for LogZip AttachmentPaths.
     * @param type Param for LogTypes.
     * @return String containing payLoad for Frwd Logs to WS.
     */
  public String getLogPayLoad(final List<String> zipAttachmentPath,final String type) {
    final String LOG_METHOD = "getLogPayLoad()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
    Utility.readJsonFromString("{}");
    PersistenceObject logPO = new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__MobileLog_cCanonical"));
            logPO.setNewObject(true);

    populateLogDetails(logPO,type);
    populateAttachments(logPO,zipAttachmentPath);
    return logPO.getUpdatePayload();
  }
    /**This method populates Log details.
     * @param logPO Param for log PO
     * @param type Param for LogType
     */
  private void populateLogDetails(final PersistenceObject logPO,final String type) {
    final String LOG_METHOD = "populateLogDetails()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    OfflineCache offCache = new OfflineCache();
    String routeNum = offCache.getPreference("__ORACO__Route_c");
    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Route Number :"+routeNum);
    logPO.put("__ORACO__LogType_c", type);
    logPO.put("__ORACO__RouteNumber_c", routeNum);
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
    /**
     * This Method populates Attachments in LogPO
     * @param logPO Param for POs.
     * @param zipAttachmentPaths Param for zip list.
     */
  private void populateAttachments(final PersistenceObject logPO,final List<String> zipAttachmentPaths) {
    final String LOG_METHOD = "populateLogDetails()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    // Each path adds a new child row and then fills element 0 of the attachment list. This relies
    // on the newly added row being at the head of that list.
    for (String zipFilepath : zipAttachmentPaths) {
      logPO.addNewChildRow("Attachment");
      ArrayList<PersistenceObject> logAttachment = (ArrayList<PersistenceObject>)logPO.get("Attachment");
      PersistenceObject logAttachmentPo = logAttachment.get(0);
      logAttachmentPo.put("FileName", zipFilepath);
      // Any path containing "log" is titled as a log file; every other path is titled as an export
      // file.
      logAttachmentPo.put("Title", (zipFilepath.contains("log"))?"Log File":"Export File");
      logAttachmentPo.put("AttachedDocumentId", null);
      AttachmentUtil.encodeFileToString(zipFilepath, Constants.ATTACHMENT_DIRECTORY);
      // The file contents hold the path wrapped in "$$" markers rather than the file bytes.
      zipFilepath = "$$"+zipFilepath+"$$";
      CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "zipFilepath : "+zipFilepath);
      logAttachmentPo.put("FileContents", zipFilepath);
      logAttachmentPo.put("UploadedFileContentType", "application/zip");
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Photo album access is disabled only when the profile value is "N", in any case. A missing or
   * any other value enables it.
   */
  public void populateEnablePhotoAccessInAttachment() {
    String LOG_METHOD = "populateEnablePhotoAccessInAttachment()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String mEnablePhotoAccessInAttachmentProfile =
      getUserProfileValue("__ORACO__ENABLE_PHOTO_ALBUM_ACCESS");
    if ("N".equalsIgnoreCase(mEnablePhotoAccessInAttachmentProfile)) {
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.EnablePhotoAccessInAttachmentProfile}", "N");
    } else {
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.EnablePhotoAccessInAttachmentProfile}", "Y");
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * This method will try to fetch all contracts attached with the organization
   */
  public void fetchCGContracts() {
    String LOG_METHOD = "fetchCGContracts()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    // When no organization is in page flow scope, the inventory account id is used and written
    // back, so later queries see the same party.
    Object partyId = AdfmfJavaUtilities.getELValue("#{pageFlowScope.organizationId}");
    if (null == partyId) {
        partyId = AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.organizationId}", partyId);
    }
    ArrayList<String> accntContractsQueryNames = new ArrayList<>();
    accntContractsQueryNames.add("default");
    TypeLibrary tlib = TypeLibrary.getInstance(); 
    CollectionOfPersistenceObjects mainCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__CGContract_cMaster"));

    try {
      fetchObjects("__ORACO__AccountContract_cMaster",
                   accntContractsQueryNames,
                   0,
                   499,
                   "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects accntContractsCollection =(CollectionOfPersistenceObjects)super.get("__ORACO__AccountContract_cMaster");

      ArrayList<String> contractsQueryNames = new ArrayList<>();
      contractsQueryNames.add("default");

      for (PersistenceObject accntContractPO : accntContractsCollection) {

          String contractId = (String) accntContractPO.get("CGContract_Id___ORACO__Tgt___ORACO__CGContract_cTo__ORACO__AccountContract_c");
          if (null != contractId && !contractId.isEmpty()) {

              AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractId}", contractId);

              // Each contract is fetched one row at a time by setting its id in page flow scope.
              // The fetch replaces the "__ORACO__CGContract_cMaster" entry, which is why results
              // build up in a separate collection.
              fetchObjects("__ORACO__CGContract_cMaster", contractsQueryNames,
                           0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

              CollectionOfPersistenceObjects contractCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__CGContract_cMaster");
              if (!CommonUtilBean.isEmpty(contractCollection)) {

                  String mStatusCode = (String)((PersistenceObject)contractCollection.get(0)).get("__ORACO__Status_c");
                  // A missing or empty status is treated as DRAFT before the OKC_STATUS lookup.
                  // When a meaning is found, it is stored as "status".
                  if(null == mStatusCode || mStatusCode.isEmpty()){
                    mStatusCode = "DRAFT";
                  }
                  HashMap<String, String> mStatusMasterLookupValues = fetchLookupsInHashMap("OKC_STATUS");
                  if(null != mStatusMasterLookupValues && mStatusMasterLookupValues.containsKey(mStatusCode)){
                    String mStatusMeaning = mStatusMasterLookupValues.get(mStatusCode);
                    ((PersistenceObject)contractCollection.get(0)).putXXX("status",mStatusMeaning);
                  }
                  // The contract row is added whether or not a status meaning was found.
                  mainCollection.addAll(contractCollection);
              }
          }
      }

      // Add all the collections to the map
      super.put("__ORACO__CGContract_cMaster", mainCollection);
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

    /**
     * This method will try to fetch active contracts attached with the organization
     */
    public void fetchCGContractsforStoreVisitTask() {
        String LOG_METHOD = "fetchCGContractsforStoreVisitTask()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        Object partyId = AdfmfJavaUtilities.getELValue("#{pageFlowScope.organizationId}");
        if (null == partyId) {
            partyId = AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.organizationId}", partyId);
        }
        ArrayList<String> accntContractsQueryNames = new ArrayList<>();
        accntContractsQueryNames.add("default");

        TypeLibrary tlib = TypeLibrary.getInstance();
        CollectionOfPersistenceObjects mainCollection =
            new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__CGContract_cMaster"));

        try {
            fetchObjects("__ORACO__AccountContract_cMaster",
                         accntContractsQueryNames,
                         0,
                         499,
                         "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects accntContractsCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__AccountContract_cMaster");

            ArrayList<String> contractsQueryNames = new ArrayList<>();
            contractsQueryNames.add("default");

            for (PersistenceObject accntContractPO : accntContractsCollection) {

                String contractId = (String)accntContractPO.get("CGContract_Id___ORACO__Tgt___ORACO__CGContract_cTo__ORACO__AccountContract_c");
                if (null != contractId && !contractId.isEmpty()) {

                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractId}", contractId);

                    fetchObjects("__ORACO__CGContract_cMaster", contractsQueryNames, 0, 1, "default",
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                    CollectionOfPersistenceObjects contractCollection =
                        (CollectionOfPersistenceObjects)super.get("__ORACO__CGContract_cMaster");
                    if (!CommonUtilBean.isEmpty(contractCollection)) {
                        String mStatusCode =
                            (String)((PersistenceObject)contractCollection.get(0)).get("__ORACO__Status_c");
                        if (null != mStatusCode && !mStatusCode.isEmpty() && mStatusCode.equals("ACTIVE")) {
                            HashMap<String, String> mStatusMasterLookupValues =
                                fetchLookupsInHashMap("OKC_STATUS");
                            if (null != mStatusMasterLookupValues &&
                                mStatusMasterLookupValues.containsKey(mStatusCode)) {
                                String mStatusMeaning =
                                    mStatusMasterLookupValues.get(mStatusCode);
                                ((PersistenceObject)contractCollection.get(0)).putXXX("status",
                                                                                      mStatusMeaning);
                            }
                            mainCollection.addAll(contractCollection);
                        }
                    }
                }
            }

            // Add all the collections to the map
            super.put("__ORACO__CGContract_cMaster", mainCollection);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    } 
  
  /**
   * This method will try to fetch the forecast attainment records
   */
  public void fetchForecastAttainment() {
    String LOG_METHOD = "fetchForecastAttainment()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    ArrayList<String> queryName = new ArrayList<>();    
    queryName.add("default");

    try {
      fetchObjects("__ORACO__ForecastAttainment_cMaster",
                   queryName,
                   0,
                   499,
                   "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      // The fetched collection is not used further here. The fetch itself leaves the records in
      // the data control under this key.
      CollectionOfPersistenceObjects objects =(CollectionOfPersistenceObjects)super.get("__ORACO__ForecastAttainment_cMaster");    
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Logs entry and exit around processContractPrintTemplate.
   */
  public void printContract() {
    String LOG_METHOD = "printContract()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    processContractPrintTemplate();
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

}
