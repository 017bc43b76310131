// Stand-in for the mobile container's application information, read from the system properties
// mobile.app.id / mobile.app.name / mobile.app.vendor / mobile.app.version / mobile.app.springboard.
package oracle.adfmf.framework;

public class ApplicationInformation {
  public String getId() {
    return System.getProperty("mobile.app.id", "app");
  }

  public String getName() {
    return System.getProperty("mobile.app.name", "app");
  }

  public String getVendor() {
    return System.getProperty("mobile.app.vendor", "");
  }

  public String getVersion() {
    return System.getProperty("mobile.app.version", "1.0");
  }

  public String getSpringboardFeature() {
    return System.getProperty("mobile.app.springboard", "");
  }
}
