package oracle.apps.crm.vertical.cg.datacontrol;

import java.util.ArrayList;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.mobile.model.restApiSupport.RestApiVersionHandler;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {
    private final Class LOG_CLASS = this.getClass();

    public void fetchCheckinDetail() {
        final String LOG_METHOD = "fetchCheckinDetail()";
        CommonLoggingUtils.logMethodEntry(this.LOG_CLASS, LOG_METHOD);

        try {
            String activityId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.chekInActivityId}");
            String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.chekInAccountId}");
            String accountName = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.chekInAccountName}");
            String nestedFromParent = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.NestedFromParent}");

            // When a parent page passed NestedFromParent, the page flow values override the
            // check-in values from application scope; otherwise the flow is marked "MASTER" so
            // later reads of NestedFromParent see a non-empty value.
            if (null != nestedFromParent && !"".equals(nestedFromParent)) {
                CommonLoggingUtils.logSevere(this.LOG_CLASS, LOG_METHOD,
                        "nestedFromParent is NOT null : " + nestedFromParent);

                activityId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.currentActivityId}");
                accountId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.AccountId}");
                accountName = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.DisplayName}");
            } else {
                CommonLoggingUtils.logSevere(this.LOG_CLASS, LOG_METHOD,
                        "nestedFromParent is empty or null .. setting to MASTER");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.NestedFromParent}", "MASTER");
            }

            // The same activity and account values are written under several page flow names
            // (current, parent, party and account keys) so every reader of those names sees the
            // resolved ids.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.currentActivityId}", activityId);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.activityId}", activityId);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", accountId);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.DisplayName}", accountName);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentActivityId}", activityId);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentAccountName}", accountName);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentAccountId}", accountId);
            AdfmfJavaUtilities.setELValue("#{applicationScope.voiceMicOpacity}", 0.8);
            AdfmfJavaUtilities.setELValue("#{applicationScope.callerFeature}", null);
            AdfmfJavaUtilities.setELValue("#{applicationScope.RenderLauncher}", RestApiVersionHandler.isRestApiR131901orAbove());


            CommonLoggingUtils.logSevere(this.LOG_CLASS, LOG_METHOD,
                    "#{applicationScope.chekInActivityId}: " + activityId);
            CommonLoggingUtils.logSevere(this.LOG_CLASS, LOG_METHOD,
                    "#{applicationScope.chekInAccountId}: " + accountId);
            CommonLoggingUtils.logSevere(this.LOG_CLASS, LOG_METHOD,
                    "#{applicationScope.chekInAccountName}: " + accountName);

            // This reads back the value written just above, so it equals activityId; parentId and
            // itemKey are only replaced when they already hold a non-empty value, never created.
            String mCurrentActivityId =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.currentActivityId}");
            if (null != mCurrentActivityId && !mCurrentActivityId.isEmpty()) {
                String mParentId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentId}");
                if (null != mParentId && !mParentId.isEmpty()) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentId}", mCurrentActivityId);
                }

                String mItemKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
                if (null != mItemKey && !mItemKey.isEmpty()) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", mCurrentActivityId);
                }
            }
            // Get the header. Check if there's a Header
            Boolean renderCart = false;
            ArrayList<String> queryNames = new ArrayList();
            queryNames.add("default");

            // One row of ActivityDetail is requested starting at -1 with the "default" query; only
            // the first row of the result is used below.
            fetchObjects("ActivityDetail", queryNames, -1, 1, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy() ));

            CollectionOfPersistenceObjects currentActivity =
                (CollectionOfPersistenceObjects)super.get("ActivityDetail");

            // With no activity the method returns early, so StoreVisitList, subTabList and the
            // cart flags keep whatever values they held before.
            if (CommonUtilBean.isEmpty(currentActivity)) {
                return;
            }
            
            PersistenceObject activityPO = (PersistenceObject)currentActivity.get(0);

            ArrayList<StoreVisit> storeVisitList = new ArrayList();
            ArrayList<String> subTabList = new ArrayList();

            // The list always holds the 30 strings "0" through "29"; nothing here ties its length
            // to the number of tasks.
            for (int i = 0; i < 30; i++) {

                subTabList.add(new Integer(i).toString());

            }
            AdfmfJavaUtilities.setELValue("#{applicationScope.subTabList}", subTabList);

            boolean reqTaskNotComplete = false;
            if (null != activityPO) {
                ArrayList<PersistenceObject> storeVisit =
                    (ArrayList)activityPO.get("__ORACO__StoreVisitTasksCollection_c");
                String mVisitStatus = (String)activityPO.get("__ORACO__VisitStatusFCL_c");
                // The visit status meaning is only published when the lookup holds the status
                // code; otherwise the previous meaning in page flow scope is left unchanged.
                HashMap<String,String> mStatusCodeLookupValues = fetchLookupsInHashMap("ORA_ACO_VISIT_STATUS");
                if( null != mStatusCodeLookupValues && mStatusCodeLookupValues.containsKey(mVisitStatus)) {
                    String mStatusMeaning = mStatusCodeLookupValues.get(mVisitStatus);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__VisitStatusFCL_cMeaning}", mStatusMeaning);
                    }
                    
                if (null != storeVisit && storeVisit.size() > 0) {

                    CommonLoggingUtils.logFine(this.LOG_CLASS, LOG_METHOD,
                            "Appoinment Visit Status :: " + mVisitStatus);
                    // A completed visit disables every task checkbox; any other status, including
                    // null, enables them. Both branches set renderCart when an order capture task
                    // is present.
                    if ("ORA_ACO_VISIT_STATUS_COMPLETED".equals(mVisitStatus)) {
                        for (PersistenceObject currentStoreVisit: storeVisit) {
                            currentStoreVisit.putXXX("DisableCheckbox", true);
                            if ("STD_ORA_ORDER_CAPTURE".equals(currentStoreVisit.get("__ORACO__Code_c")))
                                renderCart = true;
                        }
                    } else {
                        for (PersistenceObject currentStoreVisit: storeVisit) {
                            currentStoreVisit.putXXX("DisableCheckbox", false);
                            if ("STD_ORA_ORDER_CAPTURE".equals(currentStoreVisit.get("__ORACO__Code_c")))
                                renderCart = true;
                        }
                    }

                    // retryCount is reset to 0 only when the signature retry count is missing or
                    // empty; a present value leaves retryCount untouched.
                    String incrementCount = (String)activityPO.get("__ORACO__SignatureRetryCount_c");
                    if (null == incrementCount || incrementCount.isEmpty())
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.retryCount}", 0);
                    // The activity collection is put back so the DisableCheckbox values just set
                    // on its tasks are visible through ActivityDetail.
                    super.put("ActivityDetail", currentActivity);
                    if (!renderCart)
                        CommonLoggingUtils.logSevere(this.LOG_CLASS, LOG_METHOD,
                                "Order Capture Store Visit Task is not present. Disabling Cart Icon.");
                    AdfmfJavaUtilities.setELValue("#{applicationScope.renderCart}", renderCart);
                    AdfmfJavaUtilities.setELValue("#{applicationScope.renderCartInInvAudit}", renderCart);
                    

                    String promoTaskId = null;
                    String cartTaskId = null;

                    // A failure on one task stops the loop and skips publishing the list, promo
                    // and cart ids and reqTaskNotComplete, while the cart flags set above stay in
                    // place.
                    try {
                        for (PersistenceObject task: storeVisit) {
                            StoreVisit storeVisitObj = new StoreVisit();

                            storeVisitObj.setTaskId((String)task.get("Id"));
                            storeVisitObj.setTaskCode((String)task.get("__ORACO__Code_c"));
                            storeVisitObj.setTaskName((String)task.get("__ORACO__Name_c"));
                            storeVisitObj.setTaskCompleted((String)task.get("__ORACO__Completed_c"));
                            storeVisitObj.setActivityId((String)task.get("__ORACO__Activity_Id_c"));
                            storeVisitObj.setTaskMandatory((String)task.get("__ORACO__Mandatory_c"));
                            storeVisitObj.setRawTaskReason((String)task.get("__ORACO__Reason_c"));
                            storeVisitObj.setAccountTaskDetailsId((String)task.get("__ORACO__AccountTaskDetails_Id_c"));
                            storeVisitObj.setTargetObject((String)task.get("__ORACO__TargetObject_c"));
                            storeVisitObj.setTargetRecordId((String)task.get("__ORACO__TargetId_c"));
                            storeVisitObj.setSurveyTemplate((String)task.get("__ORACO__SurveyTemplate_c"));
                            storeVisitObj.setSurveyTemplateId((String)task.get("__ORACO__SurveyTemplate_Id_c"));
                            storeVisitObj.setRowKey((String)task.get("Id"));
                            storeVisitObj.setIsOwner((String)task.get("IsOwner"));
                            String tskCompleted = (String)task.get("__ORACO__Completed_c");
                            String tskMandatory = (String)task.get("__ORACO__Mandatory_c");
                            String tskReason = (String)task.get("__ORACO__Reason_c");

                            // If several tasks share the promo or order capture code, the last one
                            // in the collection wins.
                            if ("STD_ORA_PROMO_PRESENT".equals((String)task.get("__ORACO__Code_c")))
                                promoTaskId = (String)task.get("Id");
                            if ("STD_ORA_ORDER_CAPTURE".equals((String)task.get("__ORACO__Code_c")))
                                cartTaskId = (String)task.get("Id");

                            CommonLoggingUtils.logInfo(this.LOG_CLASS, LOG_METHOD,
                                    "tskCompleted: " + tskCompleted);
                            CommonLoggingUtils.logInfo(this.LOG_CLASS, LOG_METHOD,
                                    "tskMandatory: " + tskMandatory);
                            CommonLoggingUtils.logInfo(this.LOG_CLASS, LOG_METHOD,
                                    "tskReason: " + tskReason);
                            // A mandatory task counts as blocking only when its completed flag is
                            // exactly "FALSE" (any case) and no reason was given; a null or other
                            // completed value does not block, and a task with a reason never
                            // blocks even when incomplete.
                            if (null != tskMandatory && "TRUE".equalsIgnoreCase(tskMandatory) &&
                                    "FALSE".equalsIgnoreCase(tskCompleted) &&
                                    (null == tskReason || "".equals (tskReason))) {
                                reqTaskNotComplete = true;
                                CommonLoggingUtils.logSevere(this.LOG_CLASS, LOG_METHOD,
                                        "Setting reqTaskNotComplete to TRUE - " + reqTaskNotComplete);
                            }

                            // A missing reason becomes the literal "NULL" so the combined value
                            // below always has the form "<taskId>:<reason>", for example
                            // "A1:NULL".
                            if (null == tskReason || "".equals (tskReason)) {
                                tskReason = "NULL";
                            }

                            // This runs after the blocking check above, so replacing an empty
                            // reason with "NULL" cannot change that result.
                            storeVisitObj.setTaskReason((String)task.get("Id") + ":" + tskReason);

                            storeVisitList.add(storeVisitObj);
                        }
                        AdfmfJavaUtilities.setELValue("#{applicationScope.promoTaskId}", promoTaskId);
                        AdfmfJavaUtilities.setELValue("#{applicationScope.cartTaskId}", cartTaskId);
                        AdfmfJavaUtilities.setELValue("#{applicationScope.StoreVisitList}", storeVisitList);
                        if (null != storeVisitList)
                            AdfmfJavaUtilities.setELValue("#{applicationScope.StoreVisitListSize}", storeVisitList.size());
                        AdfmfJavaUtilities.setELValue("#{applicationScope.reqTaskNotComplete}",
                                                      reqTaskNotComplete);
                        CommonLoggingUtils.logSevere(this.LOG_CLASS, LOG_METHOD,
                                "applicationScope.reqTaskNotComplete: " + reqTaskNotComplete);
                    } catch (Exception e) {
                        CommonLoggingUtils.logSevere(this.LOG_CLASS, LOG_METHOD,
                                "Error getting list of StoreVisitTasks for header ***" + activityPO);
                    }
                } else {

                    AdfmfJavaUtilities.setELValue("#{applicationScope.StoreVisitList}", storeVisitList);
                    if (null != storeVisitList)
                        AdfmfJavaUtilities.setELValue("#{applicationScope.StoreVisitListSize}", storeVisitList.size());
                    AdfmfJavaUtilities.setELValue("#{applicationScope.reqTaskNotComplete}", reqTaskNotComplete);
                    CommonLoggingUtils.logSevere(this.LOG_CLASS, LOG_METHOD,
                            "applicationScope.reqTaskNotComplete: " + reqTaskNotComplete);
                }
            }
        } catch (Exception ex) {
            CommonLoggingUtils.logException(this.LOG_CLASS, LOG_METHOD, ex);
        }

        CommonLoggingUtils.logMethodExit(this.LOG_CLASS, LOG_METHOD);
    }

    /**
     * Loads the merchandising shopping cart for the inventory account and publishes its id, item
     * count and per-item MaxAllocation values.
     */
    public void fetchMerchandisingShoppingCartMaster() {
        final String LOG_METHOD = "fetchMerchandisingShoppingCartMaster()";
        CommonLoggingUtils.logMethodEntry(this.LOG_CLASS, LOG_METHOD);

        ArrayList<String> merchShoppingCartMasterQueryNames = new ArrayList();
        merchShoppingCartMasterQueryNames.add("merchMatetialCart");

        String mActivityAccountId =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");

        // The account id and merchandisingCart flag are set in page flow scope before the fetch,
        // which runs the "merchMatetialCart" query for up to 499 rows starting at 0.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartAccountId}", mActivityAccountId);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.merchandisingCart}", "Y");

        fetchObjects("__ORACO__ShoppingCartDSD_cDetail", merchShoppingCartMasterQueryNames, 0,
                     499, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy() ));

        try {
            CollectionOfPersistenceObjects merchShoppingCartMasterCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");

            // With no cart the method returns without setting ShoppingCartId or the item counts,
            // but ListPriceProductsExpanded is also skipped because the return bypasses the final
            // line.
            if (null == merchShoppingCartMasterCollection || merchShoppingCartMasterCollection.isEmpty())
                return;

            PersistenceObject merchShoppingCartMasterPO =
                (PersistenceObject)merchShoppingCartMasterCollection.get(0);
            
            HashMap<String, String> mShoppngCartItemType = new HashMap();

            String mTransientData = (String)merchShoppingCartMasterPO.getTransientData();
            // Transient data is a JSON string whose SHOPPING_CART_TYPE_MAP entry maps cart item
            // ids to a value used as MaxAllocation; with no transient data the map stays empty.
            if( null != mTransientData && !mTransientData.isEmpty() ) {

                // get transient information - SHOPPING_CART_TYPE_MAP

                JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
                String mShoppingCartJSONString = (String)mTransientJson.get("SHOPPING_CART_TYPE_MAP");
                mShoppngCartItemType.clear();
                mShoppngCartItemType.putAll(HashMapOfShoppingCartTransient(mShoppingCartJSONString));
                
                
            }

            String merchShoppingCartId = (String)merchShoppingCartMasterPO.get("Id");

            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartId}", merchShoppingCartId);

            

            CollectionOfPersistenceObjects mShoppingCartItemCollection =
                (CollectionOfPersistenceObjects)(CollectionOfPersistenceObjects)merchShoppingCartMasterPO.get("__ORACO__ShoppingCartItemCollection_c");

            if (null != mShoppingCartItemCollection && !mShoppingCartItemCollection.isEmpty()) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.merchProductCount}",
                                              mShoppingCartItemCollection.size());
                // Items whose id is absent from the map get a null MaxAllocation.
                mShoppingCartItemCollection.forEach(po -> po.putXXX("MaxAllocation", mShoppngCartItemType.get(po.get("Id"))));
            } else {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.merchProductCount}", 0);
            }

            // MerchandisingItemCount repeats merchProductCount in application scope, so both read
            // the same size, for example 3 items gives 3 in each.
            if (!CommonUtilBean.isEmpty(mShoppingCartItemCollection)) {
                AdfmfJavaUtilities.setELValue("#{applicationScope.MerchandisingItemCount}",
                                              mShoppingCartItemCollection.size());
            }

            else {
                AdfmfJavaUtilities.setELValue("#{applicationScope.MerchandisingItemCount}", 0);
            }

            // The cart is put back and the provider refreshed after MaxAllocation is set on its
            // items so bound pages redraw with the new values.
            super.put("__ORACO__ShoppingCartDSD_cDetail", merchShoppingCartMasterCollection);
            this.providerChangeSupport.fireProviderRefresh("__ORACO__ShoppingCartDSD_cDetail");
            this.providerChangeSupport.fireProviderRefresh("properties");

            AdfmfJavaUtilities.flushDataChangeEvent();

        } catch (Exception ex) {
            CommonLoggingUtils.logException(this.LOG_CLASS, LOG_METHOD, ex);
        }
        // This runs even when loading fails with an exception, since the catch above does not
        // return.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ListPriceProductsExpanded}", true);
        CommonLoggingUtils.logMethodExit(this.LOG_CLASS, LOG_METHOD);
    }

}
