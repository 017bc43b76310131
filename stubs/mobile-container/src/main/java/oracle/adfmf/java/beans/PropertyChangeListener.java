// Stand-in for the mobile container's property-change listener interface.
package oracle.adfmf.java.beans;

public interface PropertyChangeListener {
  void propertyChange(PropertyChangeEvent event);
}
