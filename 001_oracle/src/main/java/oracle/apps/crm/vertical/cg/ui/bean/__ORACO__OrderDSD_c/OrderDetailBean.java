/*
 * Decides navigation from the order detail page. Each action getter reads a Y/N click flag from
 * page flow scope, resets it to N, and returns an outcome string, where "" means no navigation.
 * Edit and cancel also need validateSplitOrdersInOrderDetail to pass, which runs a method binding;
 * return order needs only the flag. populateParams separately copies the record name into page
 * flow scope.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__OrderDSD_c;

import oracle.adfmf.dc.bean.ConcreteJavaBeanObject;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;

public class OrderDetailBean {

    private final Class LOG_CLASS = this.getClass();
    
    public void populateParams() {
        String LOG_METHOD = "populateParams()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String mOrderRecordName = (String)AdfmfJavaUtilities.getELValue("#{bindings.RecordName.inputValue}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.OrderRecordName}", mOrderRecordName);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public String getEditOrderAction() {
        String LOG_METHOD = "getEditOrderAction()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String mEditActionClicked = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.editActionClicked}");
        // The flag is reset before it is tested, so one click yields at most one "edit" outcome
        // even if the getter is evaluated again.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.editActionClicked}", "N");
        // Because of &&, the validation binding runs only when the flag is Y.
        if("Y".equals(mEditActionClicked) && validateSplitOrdersInOrderDetail()){
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
            return "edit";
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "";
    }
    
    public String getCancelOrderAction() {
        String LOG_METHOD = "getCancelOrderAction()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // The variable keeps its edit name but holds the cancel flag; the reset below follows the
        // same consume-once rule.
        String mEditActionClicked = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.cancelActionClicked}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.cancelActionClicked}", "N");
        if("Y".equals(mEditActionClicked) && validateSplitOrdersInOrderDetail()){
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
            return "cancelOrder";
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "";
    }

    private Boolean validateSplitOrdersInOrderDetail() {
        String LOG_METHOD = "validateSplitOrdersInOrderDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // Stays true when the binding returns null, a null attribute or empty text.
        Boolean mValidation = true;
        try {
            ConcreteJavaBeanObject mValidationStatus = (ConcreteJavaBeanObject)AdfmfJavaUtilities.getELValue("#{bindings.validateSplitOrdersInOrderDetail.execute}");
            if(null != mValidationStatus){
                // The result is read from the first attribute of the returned bean.
                Object mResponse = mValidationStatus.getAttribute(0);
                if(null != mResponse){
                   String mValidationStatusString = mResponse.toString();
                   if(null != mValidationStatusString && !mValidationStatusString.isEmpty()){
                       // Only the text "true", in any case, gives true; "yes" or "1" give false.
                       mValidation = Boolean.parseBoolean(mValidationStatusString);
                   }
                }
            }
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Validation Flag :: "+mValidation);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return mValidation;
    }

    public String getReturnOrderAction() {
        String LOG_METHOD = "getReturnOrderAction()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String mReturnActionClicked = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.returnOrderActionClicked}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.returnOrderActionClicked}", "N");
        // Unlike edit and cancel, return order is not gated by split-order validation.
        if("Y".equals(mReturnActionClicked)){
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
            return "returnOrder";
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "";
    }
    
}
