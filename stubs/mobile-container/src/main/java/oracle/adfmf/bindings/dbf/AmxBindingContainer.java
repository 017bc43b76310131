// Stand-in for the mobile container's page binding container.
package oracle.adfmf.bindings.dbf;

public class AmxBindingContainer {
  public AmxBindingContext getBindingContext() {
    return new AmxBindingContext();
  }
}
