/*
 * Opens the URL held in the page's URL binding by calling the container JavaScript function
 * launchDefaultApp in the current feature, passing the kind "URL" and the location.
 */
package oracle.apps.crm.vertical.cg.ui.bean.organization;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;

public class OrganizationDetailBean {
	public void launchURLforOrgDetail(ActionEvent actionEvent) {
	   String mLocation = (String)AdfmfJavaUtilities.getELValue("#{bindings.URL.inputValue}");
	    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
	                                                              "launchDefaultApp",
	                                                              new Object[] {"URL", mLocation});
	  }
}
