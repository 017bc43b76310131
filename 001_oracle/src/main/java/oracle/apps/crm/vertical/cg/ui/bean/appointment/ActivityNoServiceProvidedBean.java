/*
 * Turns the multi-selected no-service-provided reason codes into two page-flow values: one string
 * of the codes joined by commas, and the selection array with each code replaced by its display
 * value.
 */
package oracle.apps.crm.vertical.cg.ui.bean.appointment;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;

public class ActivityNoServiceProvidedBean {
    
    AppointmentDataControl aptDC = new AppointmentDataControl();
    
    public void noServiceProvidedReasonValChange(ValueChangeEvent valueChangeEvent) {
        Object[] mNewVal = (Object[]) valueChangeEvent.getNewValue();
        StringBuffer finalMCancelReason = new StringBuffer();
        String cancelReason = "";
        if (mNewVal.length != 0) {
            for (Object newVal : mNewVal) {
                finalMCancelReason.append(newVal);
                finalMCancelReason.append(",");
            }
            // Drops the trailing comma, so codes A and B give "A,B"; with nothing selected the
            // loop is skipped and an empty string is stored.
            cancelReason = finalMCancelReason.substring(0, finalMCancelReason.length() - 1);
            
        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.noServiceProvidedReasonCode}", cancelReason);

        ArrayList lookupCodes = (ArrayList)AdfmfJavaUtilities.getELValue("#{pageFlowScope.NoServiceProvidedLookupCodes}");
        HashMap<String, String> lookupCode = new HashMap<String, String> ();
        for (int i=0; i < mNewVal.length; i++) {
            // Replace each selected code with its display value
            lookupCode = aptDC.fetchLookupsInHashMap((String) mNewVal[i]);
            // Writes into the event's own array, so the codes are gone after this loop; a code
            // missing from the fetched map becomes null.
            mNewVal[i] = lookupCode.get(mNewVal[i]);
                        
        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.noServiceProvidedReasonValue}", mNewVal);
    }
}
