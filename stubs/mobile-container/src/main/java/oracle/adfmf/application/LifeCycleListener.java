// Stand-in for the mobile container's application lifecycle listener interface.
package oracle.adfmf.application;

public interface LifeCycleListener {
  void start();

  void stop();

  void activate();

  void deactivate();
}
