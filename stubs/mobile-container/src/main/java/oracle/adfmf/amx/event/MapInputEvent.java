// Stand-in for the mobile container's map input event.
package oracle.adfmf.amx.event;

public class MapInputEvent {
  private final String type;

  public MapInputEvent(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }
}
