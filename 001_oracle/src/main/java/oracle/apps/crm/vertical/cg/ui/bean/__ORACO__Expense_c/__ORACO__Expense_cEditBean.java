/*
 * Stores the expense type from the edit page's value change event in page flow scope, including a
 * null new value.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__Expense_c;

import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;

public class __ORACO__Expense_cEditBean {

    public void expenseTypeValChange(ValueChangeEvent valueChangeEvent) 
    {
        Object mNewVal = valueChangeEvent.getNewValue();
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ExpenseTypeValue}",mNewVal);
    }
}
