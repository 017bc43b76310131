// Stand-in for the mobile container's provider-change listener interface.
package oracle.adfmf.java.beans;

public interface ProviderChangeListener {
  void providerChange(ProviderChangeEvent event);
}
