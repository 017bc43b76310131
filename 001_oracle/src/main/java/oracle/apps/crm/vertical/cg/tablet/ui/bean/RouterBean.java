/*
 * Overrides the base router's navigator toggle so that the device's diagonal screen size chooses
 * between navigator and springboard.
 */
package oracle.apps.crm.vertical.cg.tablet.ui.bean;

import oracle.adf.model.datacontrols.application.ApplicationFeatures;
import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;

public class RouterBean extends oracle.apps.mobile.ui.bean.RouterBean {
    @Override
    public void toggleNavigator(ActionEvent actionEvent) {
        // A null size takes the springboard branch, as does any size of 6.1 or more; for example
        // 8.0 gives the springboard and 5.5 the navigator.
        Double size = (Double) AdfmfJavaUtilities.getELValue("#{deviceScope.hardware.screen.diagonalSize}");

        // small screens use the navigator, larger ones the springboard
        if (size != null && size < 6.1)
            super.toggleNavigator(actionEvent);
            else
            ApplicationFeatures.getInstance().toggleSpringboard();
    }
}
