// Stand-in for the mobile container's performance monitor factory.
package oracle.adfmf.performance;

import java.util.logging.Level;

public class MonitorFactory {
  private static final MonitorFactory INSTANCE = new MonitorFactory();

  public static MonitorFactory getInstance() {
    return INSTANCE;
  }

  public Monitor getMonitor(String id, Level level, String description) {
    return new Monitor(id, level, description);
  }

  public Monitor getMonitor(String id, String name, Level level, String description) {
    return new Monitor(id + "/" + name, level, description);
  }
}
