/*
 * A fresh data control is fetched on each call and only the first entry of its objects list is
 * edited: for each key of that object, the stored value is compared with the matching page
 * binding's inputValue, blank stored values take non-blank binding values, and the data control
 * commits once if anything changed.
 */
package oracle.apps.crm.vertical.cg.ui.bean.contacts;

import java.util.ArrayList;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.PersistenceObject;

/**
 * Fills empty fields of the current contact from the page bindings and commits the change.
 */
public class ContactEditBean {


    public ContactEditBean() {
        super();
    }

    public void updateExistingContact() {
        BaseMobileDataControl dataControl = new BaseMobileDataControl();
        dataControl.fetchObject();
        ArrayList<PersistenceObject> objects =
            (ArrayList<PersistenceObject>)dataControl.get("objects");
        try {

            if (objects != null && objects.size() > 0) {

                PersistenceObject object = objects.get(0);
                boolean updated = false;

                if (object != null) {

                    for (String key : object.keySet()) {
                        String currentObjectValue = null;
                        try {
                            // A key with no readable binding throws here; the empty catch leaves
                            // the value null, so that key is skipped.
                            currentObjectValue = getELValue2("#{bindings." + key + ".inputValue}");
                        } catch (Exception e) {
                        }
                        // Existing data is never overwritten: a stored " " with binding "Ann"
                        // becomes "Ann", but a stored "Bob" stays. A non-String stored value fails
                        // the cast, and the outer catch then ends the loop without committing.
                        if (!isEmpty(currentObjectValue) && isEmpty((String)object.get(key))) {
                            updated = true;
                            object.put(key, currentObjectValue);
                        }
                    }

                }

                if (updated) {
                    dataControl.commit();
                }
            }
        } catch (Exception e) {

        }
    }


    protected String getELValue2(String key) throws Exception {
        Object value = AdfmfJavaUtilities.getELValue(key);
        if (value != null) {
            return value.toString();
        }
        return null;
    }

    protected boolean isEmpty(String str) {
        return (str == null || str.trim().length() == 0);
    }
}
