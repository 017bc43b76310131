/*
 * Reacts to a benefit type change on the current benefit row. It takes the persistence object
 * behind the bound iterator's current row, clears the type-dependent fields when a new type is
 * chosen, stores the type and fires a property change.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__Benefit_c;

import java.util.ResourceBundle;

import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.mobile.persistence.PersistenceObject;

public class Benefitbean {
    public static final ResourceBundle resourceBundle =
      XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");
    
    public Benefitbean() {
        super();
    }

    /**
     * Always returns an empty string; the change itself is handled by benefitTypeValueChange.
     */
    public String getBenefitTypeValueChange() {
        return "";
    }

   
   

    public void benefitTypeValueChange(ValueChangeEvent valueChange) {
        System.out.print("inside bean");
        AmxIteratorBinding ib =
            (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Benefit_cIterator}");

        ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();

        // The row wrapper holds the PersistenceObject whose fields are written below.
        PersistenceObject po = (PersistenceObject)object.getInstance();
        String newBenefitType = (String)valueChange.getNewValue();
        String oldBenefitType = (String)valueChange.getOldValue();
        // Only a non-null new type resets amount, loyalty, fund, discount, funding and product
        // fields, so values left over from the previous type are not kept.
        if (null != newBenefitType) {
            po.put("__ORACO__Amount_c", null);
            po.put("__ORACO__LoyaltyLevel_c", null);
            po.put("__ORACO__PrimaryFundAllocation_c", null);

            po.put("__ORACO__DiscountType_c", null);
            po.put("__ORACO__DiscountAmount_c", null);
            po.put("__ORACO__DiscountPercentage_c", null);
            po.put("__ORACO__DiscountPrice_c", null);

            po.put("__ORACO__FundingMethod_c", null);
            po.put("__ORACO__Product_c", null);
            po.put("__ORACO__ProductGroup_c", null);
        }
        // The type is stored even when null, and the event carries the event's old value.
        po.put("__ORACO__Type_c", newBenefitType);
        po.propertyChangeSupport.firePropertyChange("__ORACO__Type_c", valueChange.getOldValue(),
                                                         newBenefitType);
    }
}
