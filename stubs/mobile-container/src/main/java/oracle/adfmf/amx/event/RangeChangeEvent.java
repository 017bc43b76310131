// Stand-in for the mobile container's range-change event (a list asks its data control for more rows).
package oracle.adfmf.amx.event;

public class RangeChangeEvent {
  private final String accessorName;
  private final String keyAttribute;
  private final String providerKey;
  private final boolean dataExhausted;

  public RangeChangeEvent(String accessorName, String keyAttribute, String providerKey, boolean dataExhausted) {
    this.accessorName = accessorName;
    this.keyAttribute = keyAttribute;
    this.providerKey = providerKey;
    this.dataExhausted = dataExhausted;
  }

  public String getAccessorName() {
    return accessorName;
  }

  public String getKeyAttribute() {
    return keyAttribute;
  }

  public String getProviderKey() {
    return providerKey;
  }

  public boolean isDataExhausted() {
    return dataExhausted;
  }
}
