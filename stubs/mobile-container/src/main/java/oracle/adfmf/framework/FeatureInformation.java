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

  /**
   * Returns the id, while the container gives the feature's name from its descriptor.
   */
  public String getName() {
    return id;
  }

  /** The springboard icon the app descriptor names for the feature, or null. */
  public String getIcon() {
    return oracle.adfmf.host.Host.getFeatureIcon(id);
  }

  public boolean isAvailable() {
    return true;
  }
}
