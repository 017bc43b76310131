/*
 * Helpers for account and contact pages. They build initials from a contact name, expose those
 * initials as a map that EL can index, and copy a bound primary address into page-flow scope.
 */
package oracle.apps.crm.vertical.cg.ui.utils;

import java.util.HashMap;
import java.util.Map;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;

public class CommonUtilBeanAccount {
    
    /**
     * Collapses runs of spaces, then takes the first letter of the first word and the first letter
     * of everything after it, so Ann  Lee Smith gives AL. A one-word name makes initials[1] fail,
     * and the catch returns only its first letter, so Ann gives A. A null name gives an empty
     * string.
     */
    public String getContactInitials(Object contactName) {
        String name=(String)contactName;
        String contactInitials=null;
        try {
            String inviteeName=name;
            inviteeName = inviteeName.replaceAll(" +"," ");
            String[] initials = inviteeName.split(" ",2);
            
            contactInitials = String.valueOf(initials[0].charAt(0));
            contactInitials = contactInitials + String.valueOf(initials[1].charAt(0));
        } catch (Exception e) {
            return (name != null && name.length()>0) ?  String.valueOf(name.charAt(0)) : "";
        }
            
        return contactInitials;
    }
    
    public Map<Object,Object> getContactInitials() {
   
        // get is overridden so that an EL expression indexing this map by a name computes the
        // initials on each lookup. Nothing is ever stored in the map.
        return new HashMap<Object,Object>(){
            @Override
            public Object get(Object key) {
                return getContactInitials(key);
            }
        };
    }
    
    public void getAccountMapAddress(ActionEvent actionEvent) {
        // get formatted address from programmatically populated binding collection
        String value=(String)AdfmfJavaUtilities.getELValue("#{bindings.PrimaryAddress.collectionModel.providerMap.get(0).FormattedAddress}");

        //set value to the passed page variable
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.Address}",value);
    }


}
