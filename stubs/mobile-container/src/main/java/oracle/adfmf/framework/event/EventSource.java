// Stand-in for the mobile container's event source: delivers events to its listeners.
package oracle.adfmf.framework.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventSource {
  private final String name;
  private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

  public EventSource(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void addListener(EventListener listener) {
    listeners.add(listener);
  }

  /** Hands an event to every listener (what the container does when, e.g., a custom URL opens the app). */
  public void fire(Event event) {
    for (EventListener listener : listeners) {
      listener.onMessage(event);
    }
  }
}
