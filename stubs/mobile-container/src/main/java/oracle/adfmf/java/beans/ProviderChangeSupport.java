// Stand-in for the mobile container's provider-change support: tells listeners (the UI) that a
// data-control collection was refreshed, changed or lost a row. Each event is also recorded.
package oracle.adfmf.java.beans;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.adfmf.host.Host;

public class ProviderChangeSupport {
  private final Object source;
  private final List<ProviderChangeListener> listeners = new CopyOnWriteArrayList<>();

  public ProviderChangeSupport(Object source) {
    this.source = source;
  }

  public void addProviderChangeListener(ProviderChangeListener listener) {
    listeners.add(listener);
  }

  public void removeProviderChangeListener(ProviderChangeListener listener) {
    listeners.remove(listener);
  }

  private void fire(ProviderChangeEvent event) {
    Host.record("provider" + event.getKind() + "(" + event.getProviderName() +
                (event.getKey() == null ? "" : ", " + event.getKey()) + ")");
    for (ProviderChangeListener listener : listeners) {
      listener.providerChange(event);
    }
  }

  public void fireProviderRefresh(String providerName) {
    fire(new ProviderChangeEvent(source, "Refresh", providerName, null, null));
  }

  public void fireProviderChange(String providerName, Object key, Object provider) {
    fire(new ProviderChangeEvent(source, "Change", providerName, key, provider));
  }

  public void fireProviderDelete(String providerName, String key) {
    fire(new ProviderChangeEvent(source, "Delete", providerName, key, null));
  }
}
