/*
 * Immutable holder of one rule-outcome message: type and text are fixed at construction, read back
 * only through the getters, and either may be null.
 */
package oracle.apps.crm.vertical.cg.ui.opaRule;

/**
 * A message row of a rule outcome: its type (ORA_ACO_MESSAGE_TYPE_ERROR, _WARNING, _INFO, _DEBUG)
 * and its text.
 */
public class OPAMessage {
  private final String type;
  private final String message;

  public OPAMessage(String type, String message) {
    this.type = type;
    this.message = message;
  }

  public String getType() {
    return type;
  }

  public String getMessage() {
    return message;
  }
}
