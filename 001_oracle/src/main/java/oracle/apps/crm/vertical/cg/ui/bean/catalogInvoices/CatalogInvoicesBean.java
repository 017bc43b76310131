/*
 * Action method for invoices: it reads the current row of the objectsIterator binding, unwraps the
 * PersistenceObject it holds, publishes it in application scope as selectedInvoicePO and returns
 * the "Back" outcome.
 */
package oracle.apps.crm.vertical.cg.ui.bean.catalogInvoices;

import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.PersistenceObject;

/**
 * Backing bean for Invoice presentation page
 */
public class CatalogInvoicesBean {
    private final Class LOG_CLASS = getClass();
    
    public CatalogInvoicesBean() {
        super();
    }
    
    // Action handler when a user taps on the invoice Detail page
    // to display Invoice details.
    public String getSelectedInvoicePO() {
        final String LOG_METHOD = "getSelectedInvoicePO()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        String action = ""; 
        AmxIteratorBinding ib = 
            (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.objectsIterator}");
        
        // The current row must be a ConcreteJavaMapObject whose instance is a PersistenceObject,
        // or the casts here and below throw ClassCastException.
        final ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
        final PersistenceObject po = (PersistenceObject)object.getInstance();
        
        AdfmfJavaUtilities.setELValue("#{applicationScope.selectedInvoicePO}", po);
        
        // The returned outcome is always "Back"; the empty default set above is never returned.
        action="Back";
        return action;
    }
}
