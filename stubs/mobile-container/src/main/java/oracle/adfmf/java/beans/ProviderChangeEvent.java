// Stand-in for the mobile container's provider-change event (a data-control collection changed).
package oracle.adfmf.java.beans;

public class ProviderChangeEvent {
  private final Object source;
  private final String kind;
  private final String providerName;
  private final Object key;
  private final Object provider;

  public ProviderChangeEvent(Object source, String kind, String providerName, Object key, Object provider) {
    this.source = source;
    this.kind = kind;
    this.providerName = providerName;
    this.key = key;
    this.provider = provider;
  }

  public Object getSource() {
    return source;
  }

  /** "refresh", "change" or "delete". */
  public String getKind() {
    return kind;
  }

  public String getProviderName() {
    return providerName;
  }

  public Object getKey() {
    return key;
  }

  public Object getProvider() {
    return provider;
  }
}
