// Stand-in for the mobile container's UI action event.
package oracle.adfmf.amx.event;

public class ActionEvent {
  public ActionEvent() {
  }
}
