/*
 * Handles a UI action by asking the hosting container to run its JavaScript function for showing
 * the privacy policy in the current feature, with no arguments.
 */
package oracle.apps.crm.vertical.cg.ui.bean.about;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;

public class AboutBean {
    public void openOraclePrivacyPage(ActionEvent actionEvent) {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "showOraclePrivacyPolicy", new Object[] { });
    }
}
