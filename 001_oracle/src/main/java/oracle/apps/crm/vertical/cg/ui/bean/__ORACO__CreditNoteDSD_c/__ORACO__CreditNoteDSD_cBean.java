/*
 * Gathers the credit note shown on the page into a map at application scope, after first loading
 * the credit line it refers to. fetchCreditNoteParams stores the credit line id in page flow scope
 * and then runs the creditLineDetails action through the private getCreditLineDetails. The note id
 * and name are read from different bindings depending on the tabletAccess flag.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__CreditNoteDSD_c;

import java.util.HashMap;

import javax.el.ELContext;
import javax.el.MethodExpression;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;

public class __ORACO__CreditNoteDSD_cBean 
{

    public __ORACO__CreditNoteDSD_cBean() {
    }
   
    
    /**
     * Invokes the creditLineDetails execute action with no arguments through an EL method
     * expression. Any exception it raises propagates to fetchCreditNoteParams.
     */
    private void getCreditLineDetails() {

        MethodExpression method =
            AdfmfJavaUtilities.getMethodExpression("#{bindings.creditLineDetails.execute}", 
                                                                          null, new Class[] { });
        ELContext context = AdfmfJavaUtilities.getELContext();
        method.invoke(context, null);
    }
    
    public void fetchCreditNoteParams()
    {
        String creditLineId = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__CreditLine_Id_c.inputValue}");
        // Set before getCreditLineDetails is called, so the id is already in page flow scope when
        // that action runs.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.creditLineId}",creditLineId);
        getCreditLineDetails();
        
        String mTabletAccess = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");
        
        String creditNoteId = null;
        String creditNoteName = null;
        // Only the exact string "Y" selects the Note_ bindings; null, "N" or any other value falls
        // back to Id and RecordName. Calling equals on the literal avoids a NullPointerException
        // when the flag is unset.
        if("Y".equals(mTabletAccess)){
            creditNoteId = (String)AdfmfJavaUtilities.getELValue("#{bindings.Note_Id.inputValue}");
            creditNoteName = (String)AdfmfJavaUtilities.getELValue("#{bindings.Note_RecordName.inputValue}");
        }else{
            creditNoteId = (String)AdfmfJavaUtilities.getELValue("#{bindings.Id.inputValue}");
            creditNoteName = (String)AdfmfJavaUtilities.getELValue("#{bindings.RecordName.inputValue}");
        }
        
        // SS, SSN and LN come from the same bindings in both the tablet and non-tablet cases.
        String creditNoteSS = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__CreditNoteSS_c.inputValue}");
        String creditNoteSSN = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__CreditNoteSSN_c.inputValue}");
        String creditNoteLN = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__CreditNoteLN_c.inputValue}");
        
        HashMap creditNoteParams = new HashMap();
        creditNoteParams.put("CreditNoteId",creditNoteId);
        creditNoteParams.put("CreditNoteName",creditNoteName);
        creditNoteParams.put("CreditNoteSS",creditNoteSS);
        creditNoteParams.put("CreditNoteSSN",creditNoteSSN);
        creditNoteParams.put("CreditNoteLN",creditNoteLN);
        
        AdfmfJavaUtilities.setELValue("#{applicationScope.creditNoteParams}",creditNoteParams);
    }
}
