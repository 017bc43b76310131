/*
 * Copies the credit line fields on the current page (id, name, SS, SSN, and legal entity id and
 * name) from the page bindings into one map. It then publishes that map at application scope, so
 * other pages can read the values without these bindings.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__CreditLineDSD_c;

import java.util.HashMap;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;

public class __ORACO__CreditLineDSD_cBean 
{

    public __ORACO__CreditLineDSD_cBean() {
    }

    
    public void fetchCreditLineParams()
    {
        // Each value is cast to String, so a binding holding another type throws
        // ClassCastException. A null value is stored in the map as null.
        String creditLineId = (String)AdfmfJavaUtilities.getELValue("#{bindings.Id.inputValue}");
        String creditLineName = (String)AdfmfJavaUtilities.getELValue("#{bindings.RecordName.inputValue}");
        String creditLineSS = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__CreditLineSS_c.inputValue}");
        String creditLineSSN = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__CreditLineSSN_c.inputValue}");
        String legalEntityId = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__LegalEntity_Id_c.inputValue}");
        String legalEntityName = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__LegalEntity_c.inputValue}");
        
        HashMap creditLineParams = new HashMap();
        creditLineParams.put("CreditLineId",creditLineId);
        creditLineParams.put("CreditLineName",creditLineName);
        creditLineParams.put("CreditLineSS",creditLineSS);
        creditLineParams.put("CreditLineSSN",creditLineSSN);
        creditLineParams.put("legalEntityId",legalEntityId);
        creditLineParams.put("legalEntityName",legalEntityName);
        
        // Replaces any map stored under this key by an earlier call, so only the most recently
        // fetched credit line is kept.
        AdfmfJavaUtilities.setELValue("#{applicationScope.creditLineParams}",creditLineParams);
    }
}
