// Stand-in for the mobile container's event-source registry.
package oracle.adfmf.framework.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventSourceFactory {
  public static final String OPEN_URL_EVENT_SOURCE_NAME = "oracle.adfmf.framework.event.OpenURLEventSource";
  private static final Map<String, EventSource> sources = new ConcurrentHashMap<>();

  public static EventSource getEventSource(String name) {
    return sources.computeIfAbsent(name, EventSource::new);
  }
}
