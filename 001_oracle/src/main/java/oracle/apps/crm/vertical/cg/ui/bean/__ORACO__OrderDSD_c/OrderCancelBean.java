/*
 * Handles cancelling an order: the chosen reason is kept in page flow scope, and
 * cancelAllSiblingOrder either shows a popup when several orders are involved or runs the
 * cancelOrder binding.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__OrderDSD_c;

import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;

public class OrderCancelBean {

    public OrderCancelBean() {
        super();
    }


    public void orderCancelReasonValChange(ValueChangeEvent valueChangeEvent) {
        Object mNewVal = valueChangeEvent.getNewValue();
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.OrderCancelReasonValue}", mNewVal);
    }

    public String cancelAllSiblingOrder() {
        int mNumOfOrders = 0;;
        String mNumOfOrdersString = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.NumOfOrders}");
        if(null != mNumOfOrdersString && !mNumOfOrdersString.isEmpty()){
            mNumOfOrders = Integer.parseInt(mNumOfOrdersString);
        }
        // For example, NumOfOrders "3" shows showAlertPopup and returns ""; a missing or empty
        // count is treated as 0 and the binding runs.
        if(mNumOfOrders > 1){
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),"showAlertPopup", new Object[]{});
        } else {
            String mActionEvent = (String)AdfmfJavaUtilities.getELValue("#{bindings.cancelOrder.execute}");
            if(null != mActionEvent && !mActionEvent.isEmpty()){
                // The binding's text result becomes the navigation outcome; "" keeps the current
                // page.
                return mActionEvent;
            }
        }        
        return "";
    }
}
