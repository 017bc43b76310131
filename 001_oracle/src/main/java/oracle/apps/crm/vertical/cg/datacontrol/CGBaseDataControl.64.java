package oracle.apps.crm.vertical.cg.datacontrol;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.ui.synopsis.SynopsisDisplayEvent;
import oracle.apps.crm.vertical.cg.ui.synopsis.SynopsisUtil;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

public class CGBaseDataControl extends BaseMobileDataControl {
    private final Class LOG_CLASS = this.getClass();
    /**
     * ResourceBundle
     */
    public static final ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    /**
     * metadata 2 column tow levels one to many relationship.
     */
    private List<String> getChildColumnData(CollectionOfPersistenceObjects queryData, String childName,
                                            List<String> columnList) {
        final String LOG_METHOD = "getChildColumnData";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        List<String> dataList = new ArrayList<String>();
        // Builds one comma-separated string per child row, with the columns in columnList order,
        // e.g. columns [A,B] give "a,b". A null child list throws.
        for (PersistenceObject mCurrentData : queryData) {
            ArrayList<PersistenceObject> childData =
                (ArrayList<PersistenceObject>)mCurrentData.get(childName);
            for (PersistenceObject mChildData : childData) {
                StringBuilder rowData = new StringBuilder();
                for (String coulmn : columnList) {
                    // A null column value is appended as the text "null".
                    rowData.append(mChildData.get(coulmn));
                    CommonLoggingUtils.logFinest(LOG_CLASS, LOG_METHOD,
                                                 "mChildData.get(" + coulmn + "):" +
                                                 mChildData.get(coulmn));
                    rowData.append(",");
                }
                //Remove last character
                rowData = SynopsisUtil.removeLastCharacter(rowData);
                dataList.add(rowData.toString());

            }
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return dataList;
    }

    /**
     * Get account from Synopsis Report object show the synopsis attachments
     */
    public SynopsisDisplayEvent getSynopsisAttachments(String primaryValue) {
        final String LOG_METHOD = "getSynopsisAttachments()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        SynopsisDisplayEvent synopsisDisplayEvent = new SynopsisDisplayEvent();
        Map<String, List<String>> synopsisDataMap = new HashMap<String, List<String>>();
        Map<String, String> attachmentMap = new HashMap<String, String>();
        ArrayList<String> queryName = new ArrayList<String>();
        queryName.add("simpleSearch");
        // The synopsis name is placed in pageFlowScope before the fetch, presumably as the value
        // the simpleSearch query uses.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.synopsisName}",
                                      primaryValue);

        // Fetches rows 0 to 499, which limits how many report records can be returned.
        fetchObjects("__ORACO__SynopsisReport_cDetail", queryName, 0, 499,
                     "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects synopsisAttachmentCollection =
            (CollectionOfPersistenceObjects)super.get("__ORACO__SynopsisReport_cDetail");
        
        for (PersistenceObject mCurrentData : synopsisAttachmentCollection) {
            String recordName = (String)mCurrentData.get("RecordName");
            ArrayList<PersistenceObject> attachmentDataList =
                (ArrayList<PersistenceObject>)mCurrentData.get("Attachment");
            if (null != attachmentDataList && !attachmentDataList.isEmpty()) {
                for (PersistenceObject attachmentData : attachmentDataList) {
                    String attachmentName =
                        (String)attachmentData.get("FileName");
                    String attachmentUploadedFileContentType =
                        (String)attachmentData.get("UploadedFileContentType");
                    // Only the attachment typed Application/syn sets the project name; when
                    // several match, the last one wins. A null content type throws here.
                    if (attachmentUploadedFileContentType.equalsIgnoreCase("Application/syn")) {
                        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                                   "Inside Application/syn,ProjectName is set to:" +
                                                   attachmentName);
                        synopsisDisplayEvent.setProjectName(attachmentName);
                    }
                    // The attachment typed Application/js sets the script file name, with the last
                    // match winning. The log text repeats the syn wording.
                    if (attachmentUploadedFileContentType.equalsIgnoreCase("Application/js")) {
                        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                                   "Inside Application/syn,JsFileName is set to:" +
                                                   attachmentName);
                        synopsisDisplayEvent.setJsFileName(attachmentName);
                        
                    }
                    
                    String attachmentFileContents =
                        (String)attachmentData.get("FileContents");
                    // Every attachment is copied, whatever its type; attachments with the same
                    // file name overwrite earlier ones.
                    attachmentMap.put(attachmentName, attachmentFileContents);
                    SynopsisUtil.copySynopsisFile(attachmentName,
                                                  attachmentFileContents);
                }
            }
        }
      
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return synopsisDisplayEvent;
    }

    /**
       * Method which save all inventory lines.
       */
    public void saveAllInventoryLines() {
        final String LOG_METHOD = "saveAllInventoryLines()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            Integer mErrorCount = 0;
            StringBuilder scriptOutcomeMsgs = new StringBuilder();
            //Fetch error count and enableSave button from pageFlowScope.
            Object mInventoryErrorCount =
                AdfmfJavaUtilities.getELValue("#{pageFlowScope.mInventoryErrorCount}");
            // Only an Integer value counts; any other type leaves the error count at zero and so
            // does not block the save.
            if (null != mInventoryErrorCount &&
                mInventoryErrorCount instanceof Integer) {
                mErrorCount = Integer.parseInt(mInventoryErrorCount.toString());
            }
            String mEnableSaveButton =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.enableSaveButton}");
            //If error count is equal to zero and Enable save button is "Y", it should be able to save multiple rows
            if (mErrorCount == 0 && "Y".equals(mEnableSaveButton)) {
                CollectionOfPersistenceObjects collection =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__Inventory_cMaster");
                HashSet<Object> dirtyIds = new HashSet<Object>();
                // A true result from the before-save scripts vetoes the save; the collected
                // messages are still shown below either way.
                if (!raiseBeforeSaveMultiRow(collection, dirtyIds, "Id", "__ORACO__Inventory_c",
                                             "__ORACO__Inventory_cMaster", scriptOutcomeMsgs)) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.bannerMessage}",
                                                  resourceBundle.getString("ACO_CHANGES_SAVED"));
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}",
                                                  "true");
                    //Save Data
                    super.commitType("__ORACO__Inventory_cMaster", false);
                    // After-save scripts receive the same dirtyIds that were collected before the
                    // commit, so they see the rows that were actually changed.
                    raiseAfterSaveMultiRow(collection, dirtyIds, "Id", "__ORACO__Inventory_c", "__ORACO__Inventory_cMaster",
                                           scriptOutcomeMsgs);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableSave}",
                                                  false);
                    // Turning the save button off means a second call does nothing until the page
                    // sets it back to "Y".
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.enableSaveButton}",
                                                  "N");
                    //Re-fetch the inventory lines.
                    filterInventories();
                    providerChangeSupport.fireProviderRefresh("__ORACO__Inventory_cMaster");
                    AdfmfJavaUtilities.flushDataChangeEvent();
                    // Asks the container page to hide the saved banner after its timeout.
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "autoDismissAfterTimeOut",
                                                                              new Object[0]);
                }
                // Runs whether or not the save was vetoed, so veto reasons reach the user.
                ScriptingUtil.showAlert(scriptOutcomeMsgs);
            }

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Method which process search behavior for account and contact lov.
     */
    public void filterContactsListOfValues() {
        final String LOG_METHOD = "filterContactsListOfValues()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String mSearchString =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
        String mAccountId =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.filterObjectId}");
        ArrayList<String> mQueryNames = new ArrayList<String>();
        mQueryNames.add("Account_f");
        // The account filter is always applied; text search is added only when search text is
        // present.
        if (null != mSearchString && !mSearchString.isEmpty()) {
            mQueryNames.add("simpleSearch");
        }
        fetchObjects("PersonSelectOneListOfValues", mQueryNames, 0, 499,
                     "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        providerChangeSupport.fireProviderRefresh("PersonSelectOneListOfValues");
        AdfmfJavaUtilities.flushDataChangeEvent();
        // Resets the hasSearched flag to "n" after each fetch.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.hasSearched}", "n");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
       * This method is used to fetch the promotion details and process it accordingly.
       */
    public void fetchPromotionDetail() {
        final String LOG_METHOD = "fetchPromotionDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            // Promotion and combo-group data are both loaded before either process step runs.
            fetchObjects("__ORACO__Promotion_cDetail", queryNames, 0, 499,
                         "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            
            fetchObjects("__ORACO__ComboGroupDSD_cMaster", queryNames, 0, 499,
                            "default",
                            TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.discRangeExpanded}",
                                          false);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.discRangeRender}",
                                          false);
            //Method which process the promotion details
            processPromotionDetails();
            //Method which process the combo group details
            processComboGroup();
            // Sets promoQty only after processing, so processComboGroup sees whatever value
            // promoQty held before this call.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.promoQty}", "1");
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchPromotionDetail()");
    }

    /**
       * This method is used to fetch the promotion details and process it accordingly for order edit case.
       */
    public void fetchPromoDetailForOrderEdit() {
        final String LOG_METHOD = "fetchPromoDetailForOrderEdit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            //Set the expand state of shopping cart in edit order case
            Boolean renderCart =
                (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.renderCart}");
            // Saves the cart's expand state so it can be restored later in the order edit flow,
            // then collapses the cart.
            AdfmfJavaUtilities.setELValue("#{applicationScope.renderCartOrderEdit}",
                                          renderCart);
            AdfmfJavaUtilities.setELValue("#{applicationScope.renderCart}",
                                          false);
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            fetchObjects("__ORACO__Promotion_cDetail", queryNames, 0, 499,
                         "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            fetchObjects("__ORACO__ComboGroupDSD_cMaster", queryNames, 0, 499,
                         "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            // Sets promoQty to 1 before processing, so the combo logic reads a valid multiplier.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.promoQty}", "1");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.discRangeExpanded}",
                                          false);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.discRangeRender}",
                                          false);
            //Processing the fetched promotion details and combo group details
            processPromoDetailForOrderEdit();
            processComboGroupForOrderEdit();
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
       * This method calculate the selected quantity from all the product items selected.
       */
    public void populateSelectedQuantityForComboGroup() {
        final String LOG_METHOD = "populateSelectedQuantityForComboGroup()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            Boolean mValidationFail = Boolean.FALSE;

            CollectionOfPersistenceObjects mDynamicComboGroupCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ComboGroupDSD_cMaster");
            if (!CommonUtilBean.isEmpty(mDynamicComboGroupCollection)) {
                for (PersistenceObject mDynamicComboGroupPO : mDynamicComboGroupCollection) {
                    int mSelectedQuantityInt = 0;
                    int mRequiredQuantityInt = 0;
                    String mRequiredQuantity =
                        (String)mDynamicComboGroupPO.get("__ORACO__RequiredQuantity_c");
                    if (mRequiredQuantity == null ||
                        mRequiredQuantity.isEmpty()) {
                        // A blank required quantity counts as zero, so the group passes in
                        // non-exact mode and in exact mode passes only when nothing is selected.
                        mRequiredQuantity = "0";
                    }
                    //Get Number of times combo group has been applied
                    String mNumTimesToApply =
                        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.promoQty}");
                    //Multiply with number of time to apply to get correct number of quantity
                    mRequiredQuantityInt =
                            Integer.parseInt(mRequiredQuantity) * Integer.parseInt(mNumTimesToApply);
                    ArrayList<PersistenceObject> mDynamicComboGroupItemCollection =
                        (ArrayList<PersistenceObject>)(ArrayList<PersistenceObject>)mDynamicComboGroupPO.get("__ORACO__ComboGroupItemCollection_c");
                    if (null != mDynamicComboGroupItemCollection &&
                        mDynamicComboGroupItemCollection.size() > 0) {
                        for (int i =
                                0; i < mDynamicComboGroupItemCollection.size();
                             i++) {
                            PersistenceObject mComboGroupItemPO =
                                mDynamicComboGroupItemCollection.get(i);
                            String mQuantity =
                                (String)mComboGroupItemPO.get("quantitySelected");
                            if (null != mQuantity && !mQuantity.isEmpty()) {
                                // Blank quantities are skipped, but a non-numeric value throws and
                                // abandons validation for all groups.
                                mSelectedQuantityInt =
                                        mSelectedQuantityInt + Integer.parseInt(mQuantity);
                            }
                        }
                    }
                    // Stores the selected total on the group for display; the two provider
                    // refreshes below redraw the groups and their items.
                    mDynamicComboGroupPO.putXXX("totalQuantitySelected",
                                                String.valueOf(mSelectedQuantityInt));
                    //check for use exact quanity for dynamic combo group profile
                    String profileName =
                        "__ORACO__USE_EXACT_QUANTITY_FOR_DYNAMIC_COMBO";
                    String profileValue = getUserProfileValue(profileName);
                    if ("Y".equals(profileValue)) {
                        // The nested condition is equivalent to required != selected, so with the
                        // profile set to "Y" the total must match exactly; any excess also fails.
                        if (!(mRequiredQuantityInt <= mSelectedQuantityInt &&
                              mRequiredQuantityInt >= mSelectedQuantityInt)) {
                            mValidationFail = Boolean.TRUE;
                        }
                    } else {
                        // Without the exact-quantity profile, only a shortfall fails; selecting
                        // more than the required total is accepted.
                        if (mRequiredQuantityInt > mSelectedQuantityInt) {
                            mValidationFail = Boolean.TRUE;
                        }
                    }
                }
            }
            // One failing group disables add-to-cart for the whole promotion; the flag is never
            // reset to false inside the loop.
            if (mValidationFail) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableAddToCart}",
                                              "Y");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableAddToCartErrorMessage}",
                                              CommonUtilBean.getMessageFailSafe("ACO_REQUIRED_QTY"));
            } else {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableAddToCart}",
                                              "N");
            }
            providerChangeSupport.fireProviderRefresh("__ORACO__ComboGroupDSD_cMaster");
            providerChangeSupport.fireProviderRefresh("__ORACO__ComboGroupItemCollection_c");
            AdfmfJavaUtilities.flushDataChangeEvent();
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
       * This method calculate the required quantity according to number of times combo group  applied .
       */
    public void populateRequiredQuantityForComboGroup() {
        final String LOG_METHOD = "populateRequiredQuantityForComboGroup()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            Boolean mValidationFail = Boolean.FALSE;

            CollectionOfPersistenceObjects mDynamicComboGroupCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ComboGroupDSD_cMaster");
            if (!CommonUtilBean.isEmpty(mDynamicComboGroupCollection)) {
                for (PersistenceObject mDynamicComboGroupPO : mDynamicComboGroupCollection) {
                    int mRequiredQuantityInt = 0;
                    int mSelectedQuantityInt = 0;
                    String mRequiredQuantity =
                        (String)mDynamicComboGroupPO.get("__ORACO__RequiredQuantity_c");
                    if (mRequiredQuantity == null ||
                        mRequiredQuantity.isEmpty()) {
                        // A blank required quantity counts as zero, so only the exact-quantity
                        // profile can fail this group.
                        mRequiredQuantity = "0";
                    }
                    //Get Number of times combo group has been applied
                    String mNumTimesToApply =
                        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.promoQty}");
                    //Multiply with number of time to apply to get correct number of quantity
                    mRequiredQuantityInt =
                            Integer.parseInt(mRequiredQuantity) * Integer.parseInt(mNumTimesToApply);
                    //Calculate the selected item total
                    ArrayList<PersistenceObject> mDynamicComboGroupItemCollection =
                        (ArrayList<PersistenceObject>)(ArrayList<PersistenceObject>)mDynamicComboGroupPO.get("__ORACO__ComboGroupItemCollection_c");
                    if (null != mDynamicComboGroupItemCollection &&
                        mDynamicComboGroupItemCollection.size() > 0) {
                        for (int i =
                                0; i < mDynamicComboGroupItemCollection.size();
                             i++) {
                            PersistenceObject mComboGroupItemPO =
                                mDynamicComboGroupItemCollection.get(i);
                            String mQuantity =
                                (String)mComboGroupItemPO.get("quantitySelected");
                            if (null != mQuantity && !mQuantity.isEmpty()) {
                                mSelectedQuantityInt =
                                        mSelectedQuantityInt + Integer.parseInt(mQuantity);
                            }
                        }
                    }
                    // RequiredQuantity holds the scaled total for display, while
                    // __ORACO__RequiredQuantity_c keeps the per-application value, so repeated
                    // calls do not compound the multiplier.
                    mDynamicComboGroupPO.putXXX("RequiredQuantity",
                                                String.valueOf(mRequiredQuantityInt));
                    mDynamicComboGroupPO.putXXX("totalQuantitySelected",
                                                String.valueOf(mSelectedQuantityInt));
                    //check for use exact quanity for dynamic combo group profile
                    String profileName =
                        "__ORACO__USE_EXACT_QUANTITY_FOR_DYNAMIC_COMBO";
                    String profileValue = getUserProfileValue(profileName);
                    if ("Y".equals(profileValue)) {
                        if (!(mRequiredQuantityInt <= mSelectedQuantityInt &&
                              mRequiredQuantityInt >= mSelectedQuantityInt)) {
                            mValidationFail = Boolean.TRUE;
                        }
                    } else {
                        if (mRequiredQuantityInt > mSelectedQuantityInt) {
                            mValidationFail = Boolean.TRUE;
                        }
                    }
                }
            }
            if (mValidationFail) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableAddToCart}",
                                              "Y");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableAddToCartErrorMessage}",
                                              CommonUtilBean.getMessageFailSafe("ACO_REQUIRED_QTY"));
            } else {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableAddToCart}",
                                              "N");
            }
            providerChangeSupport.fireProviderRefresh("__ORACO__ComboGroupDSD_cMaster");
            providerChangeSupport.fireProviderRefresh("__ORACO__ComboGroupItemCollection_c");
            AdfmfJavaUtilities.flushDataChangeEvent();
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
}
