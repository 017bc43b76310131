/*
 * Backs the document detail page. Two change listeners copy the chosen availability and reason
 * into page flow scope, and choosing the available-yes code clears the stored reason. Both getters
 * always return an empty string.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__Document_c;

import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;

/*This is the bean used on Document detail page
 */

public class DocumentsDetailBean 
{
    
    public String getDocAvailabilityValChange()
    {
        return "";
    }
    
    public String getDocReasonValChange()
    {
        return "";
    }
    
    public void docAvailabilityValChange(ValueChangeEvent valueChangeEvent)
    {
        Object mNewVal = valueChangeEvent.getNewValue();
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.DocAvailabilityValue}",mNewVal);
        // Any other availability, including null, leaves the stored reason as it was.
        if(null != mNewVal && "ORA_ACO_AVAILABLE_YES".equals(mNewVal)){
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.DocReasonValue}",null);
        }
    }
    
    public void docReasonValChange(ValueChangeEvent valueChangeEvent)
    {
        Object mNewVal = valueChangeEvent.getNewValue();
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.DocReasonValue}",mNewVal);
    }
}
