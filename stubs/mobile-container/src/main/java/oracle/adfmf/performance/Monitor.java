// Stand-in for the mobile container's performance monitor: times an observation and logs it.
package oracle.adfmf.performance;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Monitor {
  private static final Logger LOG = Logger.getLogger("oracle.adfmf.performance");

  /** The identity of a monitor. */
  public static class MonitorId {
    private final String id;

    MonitorId(String id) {
      this.id = id;
    }

    public String getId() {
      return id;
    }
  }

  private final MonitorId id;
  private final Level level;
  private final String description;
  private long startNanos;

  Monitor(String id, Level level, String description) {
    this.id = new MonitorId(id);
    this.level = level;
    this.description = description;
  }

  public MonitorId getId() {
    return id;
  }

  public void start() {
    startNanos = System.nanoTime();
  }

  public void addObservation() {
    long micros = (System.nanoTime() - startNanos) / 1000;
    LOG.log(level, id.getId() + " " + description + ": " + micros + " us");
  }
}
