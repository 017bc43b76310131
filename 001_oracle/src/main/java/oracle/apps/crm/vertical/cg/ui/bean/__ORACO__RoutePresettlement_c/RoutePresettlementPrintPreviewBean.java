/*
 * Backs the route presettlement print preview page, reading and writing ADF Mobile EL scopes and
 * bindings. processSignDateParams stamps the sign date once a signature is present in application
 * scope. The overage and shortage handlers enforce a rule between the two amounts: if both are
 * non-zero, saving progress is disabled and a container alert popup is shown. The two getters
 * return an empty string so the page has a readable property for each handler.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__RoutePresettlement_c;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;

import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;

public class RoutePresettlementPrintPreviewBean {
    public RoutePresettlementPrintPreviewBean() {
        super();
    }
    
    /**
     * Writes signedDate only when applicationScope.Signature is non-null; if there is no
     * signature, any earlier signedDate is left as it was.
     */
    public void processSignDateParams() {
        String mSign = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.Signature}");
        if (mSign != null) {
            // The time is cut to the day's minimum, so any signing moment on the same day produces
            // the same string.
            Date mTodayDate = DateTimeUtil.setMinTime(new Date());
            String mCurDate = null;
            try {
                mCurDate = DateTimeUtil.datetimeToString(mTodayDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // If formatting throws ParseException, mCurDate stays null and null is what gets
            // stored in signedDate.
            AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}", mCurDate);
        }
    }

    public String getOverageAmountValChange() {
        return "";
    }
    
    public String getShortageAmountValChange() {
        return "";
    }
    
    public void overageAmountValChange(ValueChangeEvent valueChangeEvent) {
        Object mNewVal = valueChangeEvent.getNewValue();
        String mShortageAmount = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Shortage_c.inputValue}");
        // Null or empty input is ignored. A non-numeric string makes the BigDecimal constructor
        // throw NumberFormatException.
        if(mNewVal != null && !mNewVal.toString().isEmpty()) {
            BigDecimal newValue = new BigDecimal(mNewVal.toString());
            BigDecimal mShortageAmountBD = BigDecimal.ZERO;
            if(mShortageAmount != null && !mShortageAmount.isEmpty())  
                mShortageAmountBD = new BigDecimal(mShortageAmount);
            // compareTo ignores scale, so "0.00" counts as zero. For example, overage 5 with
            // shortage "0.00" raises no alert, while overage 5 with shortage 2 does.
            if(newValue.compareTo(BigDecimal.ZERO) != 0 && mShortageAmountBD.compareTo(BigDecimal.ZERO) != 0) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.DisableSaveMyProgress}", "YES");
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "showAlertPopup", new Object[] {});
            }
        }
    }
    /**
     * Mirror of overageAmountValChange with the roles swapped: the new shortage value is checked
     * against the bound overage value.
     */
    public void shortageAmountValChange(ValueChangeEvent valueChangeEvent) {
        Object mNewVal = valueChangeEvent.getNewValue();
        String mOverageAmount = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Overage_c.inputValue}");
        if(mNewVal != null && !mNewVal.toString().isEmpty()) {
            BigDecimal newValue = new BigDecimal(mNewVal.toString());
            BigDecimal mOverageAmountBD = BigDecimal.ZERO;
            if(mOverageAmount != null && !mOverageAmount.isEmpty())  
                mOverageAmountBD = new BigDecimal(mOverageAmount);
            if(newValue.compareTo(BigDecimal.ZERO) != 0 && mOverageAmountBD.compareTo(BigDecimal.ZERO) != 0) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.DisableSaveMyProgress}", "YES");
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "showAlertPopup", new Object[] {});
            }
        }
    }
}
