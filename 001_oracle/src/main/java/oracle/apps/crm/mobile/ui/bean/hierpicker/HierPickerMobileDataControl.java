/*
 * The bean creates one of these data controls per type name to fetch picker rows. It passes the
 * type name and page type to the base class and returns without action from the update and
 * range-change callbacks, so all loading goes through the base class fetch.
 */
package oracle.apps.crm.mobile.ui.bean.hierpicker;

import java.util.ArrayList;

import oracle.adfmf.amx.event.RangeChangeEvent;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;

class HierPickerMobileDataControl extends BaseMobileDataControl {

    public HierPickerMobileDataControl(String typeNames, String pageType) {
        super(typeNames, pageType);
    }

    @Override
    public void updatedData(String typeName, CollectionOfPersistenceObjects thePos,
                            boolean isItem, ArrayList<String> queryNames, int offset,
                            int limit) {


    }


    @Override
    public void rangeChange(RangeChangeEvent rangeChangeEvent) {

    }


}
