/*
 * Runs the filterVehicleInventory binding's execute action, as a no-argument EL method expression,
 * whenever the watched input changes; the event's contents are never read.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__VehicleInventory_c;

import javax.el.ELContext;
import javax.el.MethodExpression;

import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;

public class VehicleInventoryBean {
    public void filterVehicleInventory(ValueChangeEvent vce) {
        
        MethodExpression method = AdfmfJavaUtilities.getMethodExpression("#{bindings.filterVehicleInventory.execute}", null, new Class[]{});
        ELContext context = AdfmfJavaUtilities.getELContext();
        method.invoke(context, null);
    }
}
