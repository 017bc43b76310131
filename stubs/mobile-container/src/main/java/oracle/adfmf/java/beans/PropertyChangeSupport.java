// Stand-in for the mobile container's property-change support: tells listeners (the UI) of bean changes.
package oracle.adfmf.java.beans;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class PropertyChangeSupport {
  private final Object source;
  private final List<PropertyChangeListener> listeners = new CopyOnWriteArrayList<>();

  public PropertyChangeSupport(Object source) {
    this.source = source;
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    listeners.add(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    listeners.remove(listener);
  }

  public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    if (oldValue != null && newValue != null && Objects.equals(oldValue, newValue)) {
      return;
    }
    PropertyChangeEvent event = new PropertyChangeEvent(source, propertyName, oldValue, newValue);
    for (PropertyChangeListener listener : listeners) {
      listener.propertyChange(event);
    }
  }
}
