// Stand-in for the mobile container's feature information (one feature of the application).
package oracle.adfmf.framework;

public class FeatureInformation {
  private final String id;

  public FeatureInformation(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return id;
  }

  public String getIcon() {
    return null;
  }

  public boolean isAvailable() {
    return true;
  }
}
