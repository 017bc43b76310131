/*
 * Derives a status code for an order from its order-type field and an optional separate status
 * record. Return orders get the return-type code as their status. Regular orders take the status
 * record's value when a record is given, and otherwise become cancelled or submitted according to
 * the cancel-request flag. Any other type, or a null order, keeps the open default.
 */
package oracle.apps.crm.vertical.cg.ui.utils;

import oracle.apps.mobile.persistence.PersistenceObject;

public class OrderStatusDecisionUtils {
    public static String processOrderStatus(PersistenceObject pCurrentOrder, PersistenceObject pCurrentOrderStatus ) {
        final Class LOG_CLASS = OrderStatusDecisionUtils.class;
        final String LOG_METHOD = "processOrderStatus()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // The default is returned unchanged for a null order or for an order type that is missing
        // or unrecognised.
        String mOrderStatus                             = "ORA_ACO_ORDER_STATUS_OPEN";
        String mOrderType                               = null;
        String mCancelRequestString                     = null;
        String mOrderRevisionNumber                     = null;

        if (pCurrentOrder != null) {
            mOrderType      = (String)pCurrentOrder.get("__ORACO__OrderType_c");

            if ("ORA_ACO_ORDER_TYPE_RETURN".equals(mOrderType)) {
                    mOrderStatus = "ORA_ACO_ORDER_TYPE_RETURN";
            } else if ("ORA_ACO_ORDER_TYPE_ORDER".equals(mOrderType)) {
                mCancelRequestString                =
                            (String)pCurrentOrder.get("__ORACO__CancelRequestFlag_c");
                mOrderRevisionNumber                =
                            (String)pCurrentOrder.get("__ORACO__OrderRN_c");
                // When a status record exists, its field is returned as is, null included, and the
                // cancel flag is ignored.
                if (pCurrentOrderStatus != null)
                    mOrderStatus =(String)pCurrentOrderStatus.get("__ORACO__Status_c");
                else {
                    // status not found for order fallback to base
                    Boolean cancelRequest = false;
                    // Boolean.parseBoolean is true only for "true" in any case, so "Y", "1" or a
                    // missing flag all lead to submitted.
                    if (mCancelRequestString != null)
                        cancelRequest = Boolean.parseBoolean(mCancelRequestString);
                    // Cancel request is filed move order to cancelled status
                     if (cancelRequest)
                             mOrderStatus = "ORA_ACO_ORDER_STATUS_CANCELED";
                    else
                        mOrderStatus = "ORA_ACO_ORDER_STATUS_SUBMITTED";
                }
            }
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return mOrderStatus;
    }
}
