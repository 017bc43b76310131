// Stand-in for the mobile container's application-features data control.
package oracle.adf.model.datacontrols.application;

import oracle.adfmf.framework.ApplicationInformation;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;

public class ApplicationFeatures {
  private static final ApplicationFeatures INSTANCE = new ApplicationFeatures();

  public static ApplicationFeatures getInstance() {
    return INSTANCE;
  }

  public ApplicationInformation getApplicationInformation() {
    return AdfmfContainerUtilities.getApplicationInformation();
  }

  public void gotoFeature(String featureId) {
    AdfmfContainerUtilities.gotoFeature(featureId);
  }

  public void toggleSpringboard() {
    AdfmfContainerUtilities.toggleSpringboard();
  }
}
