/*
 * Drives the contact version of the duplicate-check selection screen on top of the shared checkbox
 * map in BaseDupeCheck, reading and writing pageFlowScope through EL. initDupeCheckView seeds the
 * map with either the contact already chosen in a deal flow or the NEW entry. handleSubmit then
 * turns whichever entry is checked into pageFlowScope.itemKey and a navigation outcome. Other
 * members mark the CONTACT step of the shared progress bar, build name-based messages, and copy
 * bound input values into blank fields of the first fetched object before committing.
 */
package oracle.apps.crm.mobile.ui.bean.contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.mobile.ui.CommonUtilBean;
import oracle.apps.crm.mobile.ui.bean.common.ProgressBar;
import oracle.apps.crm.mobile.ui.bean.common.ProgressBarStep;
import oracle.apps.crm.mobile.ui.bean.dupeCheck.BaseDupeCheck;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.util.ADFMobileLogger;

public class ContactBean extends BaseDupeCheck {
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(ContactBean.class);
    
    public ContactBean() {
        super();
    }

    /**
     * Clears the map first, so exactly one entry is checked afterwards. For example, a deal flow
     * with selectedContact "123" gives {123=true} and selectedItem "123"; with no selected
     * contact, or outside a deal flow, it gives {NEW=true}.
     */
    protected void initDupeCheckView() {
        list.clear();
        boolean selectedContactExits = false;
        if(isDealFlow()) {
            String selectedContact = getELValue("#{pageFlowScope.selectedContact}");
            if (!isEmpty(selectedContact)) {
                list.put(selectedContact, Boolean.TRUE);
                setELValue("#{pageFlowScope.selectedItem}", selectedContact);
                selectedContactExits = true;
            }
        }
        if( !selectedContactExits) {
            list.put(NEW_VALUE, Boolean.TRUE);
        }

    }

    /**
     * Only the first fetched object is considered. The commit runs only when at least one blank
     * property was filled from the bindings, and any exception is rethrown unchecked.
     */
    public void updateSelectedContact() {
        BaseMobileDataControl dataControl = new BaseMobileDataControl();
        dataControl.fetchObject();
        ArrayList<PersistenceObject> objects = ( ArrayList ) dataControl.get("objects");
        Map<String, String> params = new HashMap<String, String>();
        try {
            if (objects != null && objects.size() > 0) {
                PersistenceObject o = objects.get(0);
                boolean updated = super.updatePersistentObjectProperties(o);
                if (updated) {
                    dataControl.commit();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public void resetCreateContactParams() {
        try {
            // showBanner becomes 'c' when isCreate is still true and 'e' otherwise. This must be
            // read before the next line resets isCreate, or it would always be 'e'. Any exception
            // is swallowed, so writes after a failing one are skipped.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", getELValue("#{pageFlowScope.isCreate ? 'c' : 'e'}"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isCreate}", false); 
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y"); 
            setELValue("#{pageFlowScope.isCommitDisabled}", "Y");
        } catch (Exception e) {
        }
    }

    /**
     * The base class compares list keys against this field of each row, and uses it to build
     * property-change names.
     */
    public String getKeyFieldName() {
        if(isDealFlow()) {
            return "PartyId";   
        } else {
            return "PersonProfileId";
        }    

    }

    /**
     * Takes the first key mapped to true in HashMap iteration order. For example, {NEW=true}
     * clears itemKey and returns "Commit", while {456=true, NEW=false} sets itemKey to "456" and
     * returns "Select". If no entry is checked, itemKey is set to null but "Select" is still
     * returned.
     */
    public String handleSubmit() {
        String selectedKey = null;
        for (String key : list.keySet()) {

            if (list.get(key)) {
                selectedKey = key;
                break;
            }
        }
        
        if(NEW_VALUE.equals(selectedKey)) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", null);
            return "Commit";
        } else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", selectedKey);
            return "Select";
        }
    }

    /**
     * Restyles the progress bar stored in pageFlowScope in place and returns its own step list.
     * When none is stored, it returns a new empty list.
     */
    public List<ProgressBarStep> getProgressBar()
    {
        List<ProgressBarStep> steps = new ArrayList<ProgressBarStep>();
        Object obj = AdfmfJavaUtilities.getELValue("#{pageFlowScope.progressBar}");
        if( obj != null) {
            ProgressBar progress = (ProgressBar)obj;
            super.updateProgressBarStage("CONTACT", progress);
            return progress.getSteps();
        } 

        return steps;
    }
    
    /**
     * In a deal flow, a blank existingContact and the literal "NA" both count as no existing
     * contact. Outside a deal flow the result is always true.
     */
    public boolean isNewContact() {
        if(isDealFlow()) {
            String existingContact = getELValue("#{pageFlowScope.existingContact}");
            if( !isEmpty(existingContact) && !"NA".equals(existingContact)) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }
    
    /**
     * The first and last names are read from pageFlowScope and may be null when unset.
     */
    public String getCreateNewContactMessage() {
        String firstName = getELValue( "#{pageFlowScope.firstName}");
        String lastName = getELValue( "#{pageFlowScope.lastName}");
        return CommonUtilBean.getFormattedMessage("CreateNewContact", new Object[] {firstName, lastName});
    }

    public String getUseContactMessage() {
        String firstName = getELValue( "#{pageFlowScope.firstName}");
        String lastName = getELValue( "#{pageFlowScope.lastName}");
        return CommonUtilBean.getFormattedMessage("UseContact", new Object[] {firstName, lastName});
    }

}
