// Stand-in for the mobile container's event (e.g. an open-URL event) carrying a payload.
package oracle.adfmf.framework.event;

public class Event {
  private final String payload;

  public Event(String payload) {
    this.payload = payload;
  }

  public String getPayload() {
    return payload;
  }
}
