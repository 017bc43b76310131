// Stand-in for the mobile container's container utilities: JavaScript calls, feature navigation, springboard
// and background tasks are recorded (Host.record) and logged, not rendered.
package oracle.adfmf.framework.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import oracle.adfmf.framework.ApplicationInformation;
import oracle.adfmf.framework.FeatureContext;
import oracle.adfmf.framework.FeatureInformation;
import oracle.adfmf.host.Host;
import oracle.adfmf.host.PageDefinitions;

public class AdfmfContainerUtilities {
  public enum STATUS_BAR_STYLE {
    DEFAULT,
    LIGHT
  }

  /**
   * Apart from the connection check, no JavaScript runs and the answer is null. The container
   * calls the function in the feature's web view and returns its result.
   */
  public static Object invokeContainerJavaScriptFunction(String featureId, String method, Object[] args) {
    Host.record("invokeContainerJavaScriptFunction(" + featureId + ", " + method + ", [" + Host.join(args) + "])");
    if ("application.checkConnection".equals(method)) {
      // The container answers the network query itself.
      return "{\"isConnected\":" + Host.isNetworkConnected() + "}";
    }
    if ("adf.mf.api.amx.doNavigation".equals(method) && args != null && args.length > 0) {
      PageDefinitions.navigate(args[0]);
    }
    return null;
  }

  public static void gotoFeature(String featureId) {
    Host.record(Host.describe("gotoFeature", featureId));
    FeatureContext.setCurrentFeatureId(featureId);
  }

  public static void resetFeature(String featureId) {
    resetFeature(featureId, false);
  }

  public static void resetFeature(String featureId, boolean gotoFeature) {
    Host.record(Host.describe("resetFeature", featureId, gotoFeature));
    if (gotoFeature) {
      FeatureContext.setCurrentFeatureId(featureId);
    }
  }

  public static void resetApplication(String message) {
    Host.record(Host.describe("resetApplication", message));
  }

  public static void showSpringboard() {
    Host.record("showSpringboard()");
  }

  public static void hideSpringboard() {
    Host.record("hideSpringboard()");
  }

  public static void toggleSpringboard() {
    Host.record("toggleSpringboard()");
  }

  public static void setStatusBarStyle(STATUS_BAR_STYLE style) {
    Host.record(Host.describe("setStatusBarStyle", style));
  }

  public static void sendEmail(Map<String, String> options) {
    Host.record(Host.describe("sendEmail", options));
  }

  public static ApplicationInformation getApplicationInformation() {
    return new ApplicationInformation();
  }

  public static FeatureInformation[] getFeatures() {
    List<String> ids = Host.getFeatures();
    FeatureInformation[] result = new FeatureInformation[ids.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = new FeatureInformation(ids.get(i));
    }
    return result;
  }

  public static FeatureInformation getFeatureById(String id) {
    return Host.getFeatures().contains(id) ? new FeatureInformation(id) : null;
  }

  /** Starts a background task; the returned id is handed to endBackgroundTask, then to the consumer. */
  public static Object beginBackgroundTask(String reason, Consumer consumer) {
    String id = UUID.randomUUID().toString();
    Host.record(Host.describe("beginBackgroundTask", reason, id));
    return id;
  }

  public static void endBackgroundTask(Object taskId) {
    Host.record(Host.describe("endBackgroundTask", taskId));
  }
}
