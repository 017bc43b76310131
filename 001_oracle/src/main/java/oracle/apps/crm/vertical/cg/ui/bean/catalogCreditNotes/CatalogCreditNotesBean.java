/*
 * Action method for credit notes: it takes the row that is current in the objectsIterator binding,
 * stores the PersistenceObject that row wraps in application scope under selectedCreditNotePO, and
 * returns "Back"; pages bound to that key then show the chosen note.
 */
package oracle.apps.crm.vertical.cg.ui.bean.catalogCreditNotes;

import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.PersistenceObject;

/**
 * Backing bean for Credit Note presentation page
 */
public class CatalogCreditNotesBean {
    private final Class LOG_CLASS = getClass();
    
    public CatalogCreditNotesBean() {
        super();
    }
    
    // Action handler when a user taps on the credit note Detail page
    // to display Credit Note details.
    public String getSelectedCreditNotePO() {
        final String LOG_METHOD = "getSelectedCreditNotePO()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        String action = ""; 
        AmxIteratorBinding ib = 
            (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.objectsIterator}");
        
        final ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
        final PersistenceObject po = (PersistenceObject)object.getInstance();
        
        // Each call overwrites the value kept under this key by the previous tap.
        AdfmfJavaUtilities.setELValue("#{applicationScope.selectedCreditNotePO}", po);
        
        action="Back";
        return action;
    }
}
