/*
 * Checks the start and end date fields bound to the current page and reports the result as an
 * integer code. Method entry, exit and any failure are logged through the shared logging helper.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__ProductBenefit_c;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;

public class ProductBenefitValidation {
    private final Class LOG_CLASS = getClass();

    public ProductBenefitValidation() {
        super();
    }
    
    /**
     * Returns 0 when both dates are set and the end date is after the start date,
     * 1 or 2 when a date is missing, 3 when the end date is not after the start date.
     */
    public int getDateValidation() {
        int dateFail = 0;
        final String LOG_METHOD = "getDateValidation()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        // Both fields must be year-month-day text, and they are parsed only when neither is null
        // or empty.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        String mStartDate = null;
        mStartDate = (String) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__StartDate_c.inputValue}");
        if (null == mStartDate || "".equals(mStartDate)) {
            dateFail = 1;
        }
        String mEndDate = null;
        mEndDate = (String) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__EndDate_c.inputValue}");
        if (null == mEndDate || "".equals(mEndDate)) {
            // Overwrites the start-date code, so when both dates are empty the result is 2, not 1.
            dateFail = 2;
        }
        
        if (dateFail == 0) {
            try {
            Date startDate = dateFormat.parse(mStartDate);
            Date endDate = dateFormat.parse(mEndDate);
            
                // compareTo is zero for the same instant, and the pattern parses to midnight, so
                // giving the same day for both dates also returns 3.
                if (endDate.compareTo(startDate) <= 0) {
                    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "End date is not after start date. Returning non-zero code");
                    dateFail = 3;
                }
                
            }
            catch (ParseException e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            }
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return dateFail;
    }
    
}
