package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;

/**
 * Base data control for order screens that checks a split order group against minimum quantity and
 * amount, and checks that all sibling orders are present.
 */
public class CGBaseDataControl extends BaseMobileDataControl {
    private final Class LOG_CLASS = this.getClass();
    

	public Boolean validateOrderMinAmountAndQuantityInOrderEdit() {
		String LOG_METHOD = "validateOrderMinAmountAndQuantityInOrderEdit()";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
		Boolean mValidationSuccessfull = Boolean.TRUE;
		OfflineCache offCache = new OfflineCache();
		String mRouteId = offCache.getPreference("__ORACO__Route_Id_c");
		Integer mTotalQuantity = 0;
		Integer mMinimumQuantity = null;
		BigDecimal mMinimumAmount = null;
		BigDecimal mSiblingOrderTotal = BigDecimal.ZERO;
		try {
			CollectionOfPersistenceObjects mOrderDSDDetailCollection =
				(CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cDetail");
			if (!CommonUtilBean.isEmpty(mOrderDSDDetailCollection)) {
				PersistenceObject mOrderDSDDetailPO =
					(PersistenceObject)mOrderDSDDetailCollection.get(0);
				// The header amount starts the total, and sibling amounts are added to it, so the
				// minimum amount applies to the whole split group, not to one order.
				BigDecimal mTotalAmount =
					new BigDecimal((String)mOrderDSDDetailPO.get("__ORACO__OrderAmount_c"));
				String mCurrentOrderId = (String)mOrderDSDDetailPO.get("Id");
				String mAccountId = (String)mOrderDSDDetailPO.get("__ORACO__Account_Id_c");
				String mNumOfOrders = (String)mOrderDSDDetailPO.get("__ORACO__NumberOfOrders_c");
				String mParentOrderId = (String)mOrderDSDDetailPO.get("__ORACO__ParentOrderID_c");

				CollectionOfPersistenceObjects mOrderLineCollection =
					(CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
				if (!CommonUtilBean.isEmpty(mOrderLineCollection)) {
					for (PersistenceObject mOrderLinePO : mOrderLineCollection) {
						String mQuantity = (String)mOrderLinePO.get("__ORACO__Quantity_c");
						if (null != mQuantity) {
							mTotalQuantity = mTotalQuantity + Integer.parseInt(mQuantity);
						}

					}
				}

				// Minimums are checked only for orders that have a parent; an order without a
				// parent id always returns TRUE here.
				if ((null != mParentOrderId) && (!mParentOrderId.isEmpty())) {
					ArrayList<String> mOrderQueryName = new ArrayList<String>();
					mOrderQueryName.add("default");
					// The split-order query reads the parent id from page flow scope, so this must
					// be set before fetchObjects; the same holds for SplitOrderId before the line
					// fetch below.
					AdfmfJavaUtilities.setELValue("#{pageFlowScope.ParentSplitOrderId}",
																				mParentOrderId);
					fetchObjects("__ORACO__OrderDSD_cSplitOrder", mOrderQueryName, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
					CollectionOfPersistenceObjects mSplitOrderCollection =
						(CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cSplitOrder");
					if (!CommonUtilBean.isEmpty(mSplitOrderCollection)) {
						// Every split order is passed through removeOrderRevisionRedundancy before
						// any sums are taken, so the totals and counts below work on the
						// collection as it stands afterwards.
						for (int i = 0; i < mSplitOrderCollection.size(); i++) {
							removeOrderRevisionRedundancy(mSplitOrderCollection, i);
						}
						for (PersistenceObject mSplitOrderPO : mSplitOrderCollection) {
							String mOrderId = (String)mSplitOrderPO.get("Id");

							// The current order is skipped because its amount and line quantities
							// were already counted from the detail and master collections;
							// counting it again would double both totals.
							if (!mOrderId.equals(mCurrentOrderId)) {
								BigDecimal mOrderAmount =
									new BigDecimal((String)mSplitOrderPO.get("__ORACO__OrderAmount_c"));
								mTotalAmount = mTotalAmount.add(mOrderAmount);
								mSiblingOrderTotal = mSiblingOrderTotal.add(mOrderAmount);

								AdfmfJavaUtilities.setELValue("#{pageFlowScope.SplitOrderId}",
																							mOrderId);
								fetchObjects("__ORACO__OrderLineDSD_cSplitOrder", mOrderQueryName, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
								CollectionOfPersistenceObjects mSplitOrderLineCollection =
									(CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cSplitOrder");
								if (!CommonUtilBean.isEmpty(mSplitOrderLineCollection)) {
									for (PersistenceObject mSplitOrderLinePO :
											 mSplitOrderLineCollection) {
										String mQuantity =
											(String)mSplitOrderLinePO.get("__ORACO__Quantity_c");
										if (null != mQuantity) {
											mTotalQuantity =
													mTotalQuantity + Integer.parseInt(mQuantity);
										}
									}
								}
							}

						} // For
					}
					// QUERY to fetch the order min.
					HashMap<String, String> mOrderMinAmountAndQuantity =
						retreiveOrderMinAmountAndQuantityFromAccountOrRoute(mAccountId, mRouteId);
					if (null != mOrderMinAmountAndQuantity &&
							mOrderMinAmountAndQuantity.size() > 0) {
						if (mOrderMinAmountAndQuantity.containsKey("MinimumQuantity")) {
							mMinimumQuantity =
									Integer.parseInt(mOrderMinAmountAndQuantity.get("MinimumQuantity"));
						}
						if (mOrderMinAmountAndQuantity.containsKey("MinimumAmount")) {
							mMinimumAmount =
									new BigDecimal(mOrderMinAmountAndQuantity.get("MinimumAmount"));
						}
					}
					// The quantity check only runs when a minimum was found for the account or
					// route; with no minimum the order passes on quantity, even with zero lines.
					if (null != mMinimumQuantity && mMinimumQuantity > mTotalQuantity) {
						mValidationSuccessfull = Boolean.FALSE;
					}
					// compareTo is used instead of equals, so scale is ignored: a minimum of
					// 100.00 against a total of 100 passes, and failure means the minimum is
					// strictly greater.
					if (null != mMinimumAmount &&
							mMinimumAmount.compareTo(mTotalAmount) == 1) {
						mValidationSuccessfull = Boolean.FALSE;
					}

					// The message lists every minimum that is configured, not just the one that
					// failed, so the user sees both thresholds.
					if (!mValidationSuccessfull) {
						StringBuilder mValidationMessage = new StringBuilder(CommonUtilBean.getMessage("ACO_ORDER_MUST_MEET_VALIDATION"));
						mValidationMessage.append(" ");
						if (null != mMinimumQuantity) {
							String pMessage = CommonUtilBean.getMessage("ACO_ORDER_MIN_QUANTITY_VALID");
							pMessage = pMessage.replace("{MIN_QUANT_COUNT}", mMinimumQuantity.toString());
							mValidationMessage.append(pMessage);
							mValidationMessage.append(" ");
						}	
						if (null != mMinimumAmount) {
							String pMessage = CommonUtilBean.getMessage("ACO_ORDER_MIN_AMOUNT_VALID");
							pMessage = pMessage.replace("{MIN_AMT_COUNT}", mMinimumAmount.toString());
							mValidationMessage.append(pMessage); 
						}
						// The sibling total appears only when other split orders added a positive
						// amount, e.g. siblings of 40 and 60 add "Sibling order total is 100 ."
						if (null != mSiblingOrderTotal &&
								mSiblingOrderTotal.compareTo(BigDecimal.ZERO) > 0) {
							mValidationMessage.append(" Sibling order total is " +
																				mSiblingOrderTotal.toPlainString() +" .");
						}
						AdfmfJavaUtilities.setELValue("#{pageFlowScope.SubmitOrderMessage}",
																					mValidationMessage.toString());
					}
				}
			}
		} catch (Exception ex) {
			CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
		}
		CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Validation Flag :: " + mValidationSuccessfull);
		CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
		return mValidationSuccessfull;
	}

	/**
	 * Returns FALSE only when the header gives a number of orders and it differs from the number
	 * of split orders fetched for the parent; an empty fetch or a missing count leaves it TRUE.
	 */
	public Boolean validateSplitOrdersInOrderDetail() {
		String LOG_METHOD = "validateSplitOrdersInOrderDetail()";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
		Boolean mValidationSuccessfull = Boolean.TRUE;
		CollectionOfPersistenceObjects mOrderDSDDetailCollection =
			(CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cDetail");
		if (!CommonUtilBean.isEmpty(mOrderDSDDetailCollection)) {
			PersistenceObject mOrderDSDDetailPO =
				(PersistenceObject)mOrderDSDDetailCollection.get(0);
			String mNumOfOrders = (String)mOrderDSDDetailPO.get("__ORACO__NumberOfOrders_c");
			String mParentOrderId = (String)mOrderDSDDetailPO.get("__ORACO__ParentOrderID_c");
			// The number of orders is published to page flow scope before any check, even when the
			// order has no parent.
			AdfmfJavaUtilities.setELValue("#{pageFlowScope.NumberOfOrders}", mNumOfOrders);
			CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Number Of Orders :: " + mNumOfOrders);
			CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Parent Order Id :: " + mParentOrderId);

			if ((null != mParentOrderId) && (!mParentOrderId.isEmpty())) {
				ArrayList<String> mOrderQueryName = new ArrayList<String>();
				mOrderQueryName.add("default");
				AdfmfJavaUtilities.setELValue("#{pageFlowScope.ParentSplitOrderId}",
																			mParentOrderId);
				fetchObjects("__ORACO__OrderDSD_cSplitOrder", mOrderQueryName, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
				CollectionOfPersistenceObjects mSplitOrderCollection =
					(CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cSplitOrder");
				if (!CommonUtilBean.isEmpty(mSplitOrderCollection)) {
					for (int i = 0; i < mSplitOrderCollection.size(); i++) {
						removeOrderRevisionRedundancy(mSplitOrderCollection, i);
					}
					// The size is read only after the redundancy pass, so it is compared against
					// the number of orders on the header after that pass has run.
					int mSplitOrderSize = mSplitOrderCollection.size();
					CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Sibling Order Size :: " + mSplitOrderSize);					
					if (null != mNumOfOrders && !mNumOfOrders.isEmpty()) {
						int mNumOfOrderSize = Integer.parseInt(mNumOfOrders);
						if (mNumOfOrderSize == mSplitOrderSize) {
							mValidationSuccessfull = Boolean.TRUE;
						} else {
							mValidationSuccessfull = Boolean.FALSE;
						}
					}
				}
				// The alert is raised here, inside the parent-id branch, so orders without a
				// parent never see it.
				if (!mValidationSuccessfull) {
					AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "navigator.notification.alert", new Object[] { "One or more order request are not available. Cannot proceed with order update or order cancel request. All sibling orders must be present to continue." , null, "Warning", "Ok" });   
				}
			} 
		}

		CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Validation Flag :: " + mValidationSuccessfull);
		CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
		return mValidationSuccessfull;
	}
}
