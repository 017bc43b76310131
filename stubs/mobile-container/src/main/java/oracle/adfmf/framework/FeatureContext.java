// Stand-in for the mobile container's feature context: the id of the feature on screen.
package oracle.adfmf.framework;

import oracle.adfmf.host.Host;

public class FeatureContext {
  public static String getCurrentFeatureId() {
    return Host.getFeatureId();
  }

  public static void setCurrentFeatureId(String featureId) {
    Host.setFeatureId(featureId);
  }
}
