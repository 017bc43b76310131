// Stand-in for the mobile container's feature lifecycle listener interface.
package oracle.adfmf.feature;

public interface LifeCycleListener {
  void activate();

  void deactivate();
}
