/*
 * Puts invoice data into application scope: processSignDateParams stores a signed date only when a
 * Signature value is already there, and fetchInvoiceParams gathers six fields of the current
 * invoice bindings into one map under invoiceParams. The methods share nothing but application
 * scope, so their order does not matter.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__InvoiceDSD_c;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;

public class __ORACO__InvoiceDSD_cBean {

    public void processSignDateParams() {
        String signature = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.Signature}");
        // Without a signature, signedDate keeps whatever value it had.
        if (null!=signature){
            Date todayDate = DateTimeUtil.setMinTime( new Date());
            String todayDateString=null;
            try {
                todayDateString = DateTimeUtil.datetimeToString(todayDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // If formatting threw, null is stored.
            AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}",todayDateString);
        }
    }
    public void fetchInvoiceParams()  
    {
        // The other overload does not read the event, so null is passed.
        fetchInvoiceParams(null);
    }

    public void fetchInvoiceParams(ActionEvent actionEvent)
    {
        String invoiceId = (String)AdfmfJavaUtilities.getELValue("#{bindings.Id.inputValue}");
        String invoiceName = (String)AdfmfJavaUtilities.getELValue("#{bindings.RecordName.inputValue}");
        String invoiceSS = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__InvoiceSS_c.inputValue}");
        String invoiceSSN = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__InvoiceSSN_c.inputValue}");
        String legalEntityId = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__LegalEntity_Id_c.inputValue}") ;
        String legalEntityName = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__LegalEntity_c.inputValue}");
        // Readers must use these exact keys, including the lower-case legalEntity ones; an unbound
        // field becomes a null entry.
        HashMap<String,String> invoiceParams = new HashMap<>();
        invoiceParams.put("InvoiceId",invoiceId);
        invoiceParams.put("InvoiceName",invoiceName);
        invoiceParams.put("InvoiceSS",invoiceSS);
        invoiceParams.put("InvoiceSSN",invoiceSSN);
        invoiceParams.put("legalEntityId",legalEntityId);
        invoiceParams.put("legalEntityName",legalEntityName);
        AdfmfJavaUtilities.setELValue("#{applicationScope.invoiceParams}",invoiceParams);
    }
}
