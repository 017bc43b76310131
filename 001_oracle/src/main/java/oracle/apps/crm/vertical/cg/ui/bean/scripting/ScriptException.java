/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package oracle.apps.crm.vertical.cg.ui.bean.scripting;

/**
 * Thrown when a custom script run on a data event (for example before save) fails.
 */
public class ScriptException extends Exception {
    public ScriptException(String message) {
        super(message);
    }
}
