/*
 * Handles a change on the product assortment line page. A non-null new value is stored as the
 * page-flow product priority, and the filterAssortmentLines operation binding is then run through
 * a method expression.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__ProdAssortmentLine_c;

import javax.el.ELContext;
import javax.el.MethodExpression;

import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeSupport;

public class __ORACO__ProdAssortmentLine_cBean {
    private final Class LOG_CLASS = getClass();
    private PropertyChangeSupport _propertyChangeSupport = new PropertyChangeSupport(this);

    public __ORACO__ProdAssortmentLine_cBean() {
        super();
    }
    
    public void prodAssortmentChange(ValueChangeEvent vce) {
        String oldVal = (String) vce.getOldValue();
        String newVal = (String) vce.getNewValue();
        // A null new value changes neither the priority nor the filtered list. The priority is set
        // first so it is already in page flow scope when the binding executes.
        if (null != newVal) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.productPriority}", newVal);
            // use method expression to run this command: #{bindings.filterAssortmentLines.execute}
            MethodExpression method = AdfmfJavaUtilities.getMethodExpression("#{bindings.filterAssortmentLines.execute}", null, new Class [] {});
            ELContext context = AdfmfJavaUtilities.getELContext();
            method.invoke(context, null);
        }

    }
}
