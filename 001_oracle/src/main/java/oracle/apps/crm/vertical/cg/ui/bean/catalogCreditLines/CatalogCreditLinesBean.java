/*
 * Action method for the credit line list: it reads the current row of the page's objectsIterator
 * binding, unwraps the persistence object behind it and publishes it in application scope as
 * selectedCreditLinePO, where the details view can read it, before returning the "Back" outcome.
 */
package oracle.apps.crm.vertical.cg.ui.bean.catalogCreditLines;

import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.PersistenceObject;

public class CatalogCreditLinesBean {
    private final Class LOG_CLASS = getClass();
    
    public CatalogCreditLinesBean() {
        super();
    }

    // Action handler when a user taps on the credit line in Credit line List view
    // to display Credit Line details.
    public String getSelectedCreditLinePO() {
        final String LOG_METHOD = "selectedCreditLinePO()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        String action = ""; 
        AmxIteratorBinding ib = 
            (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.objectsIterator}");
        final ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
        // Both casts require the iterator rows to be ConcreteJavaMapObject wrappers around a
        // PersistenceObject; any other row type throws ClassCastException.
        final PersistenceObject po = (PersistenceObject)object.getInstance();
        AdfmfJavaUtilities.setELValue("#{applicationScope.selectedCreditLinePO}", po);
        action="Back";
        return action;
    }
}
