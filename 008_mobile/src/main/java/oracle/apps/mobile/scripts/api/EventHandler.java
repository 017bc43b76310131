package oracle.apps.mobile.scripts.api;

import java.util.Map;
import java.util.concurrent.Callable;

import oracle.apps.mobile.scripts.exception.EventHandlerException;
import oracle.apps.mobile.scripts.exception.InvalidBindingsException;

/**
 *  Scriptlet function interface definition.
 */
public interface EventHandler extends Callable {

    /**
 * Enum defining the supported events corresponding to Custom-X APIs
 * One-to-one mapped with the respective vocabulary terms
 *
 */
  public enum Event {
    /**
     * Each constant names the event a handler reports through getEvent; CUSTOM is what
     * CustomEventHandler reports.
     */
    ONCREATE,
    ONFIELDVALUECHANGE,
    BEFORESAVE,
    AFTERSAVE,
    BEFOREDELETE,
    BEFORECALL,
    AFTERCALL,
    BEFOREEMAIL,
    AFTEREMAIL,
    ONMEDIACAPTURE,
    CUSTOM
  };

  /**
   * Returns the Event-type for which this EventHandler
   * has been tendered
   * @return Event
   */
  public Event getEvent ();

  /**
   * Sets the bindings for script function to bind to and
   * validate the bindings for necessity
   *
   * Must be implemented by individual Event handlers to validate
   * based on specific usage criteria
   *
   * @param bindings map of bindings
   * @return TRUE if validation is successful
   * @throws InvalidBindingsException
   */
  public boolean setAndValidateBindings(Map<String, Object> bindings) throws InvalidBindingsException;

  /**
   * This methods sets the content for the script node and
   * is intended to be used if the script function is not
   * present and needs to be set prior to execution
   *
   * @param content script function as a String
   */
  public void setContent(final String content);
    
  /**
   * Execution method to invoke the script function
   *
   * @return EventOutcome result of script execution (actions, error messages etc.), can be null
   * @throws EventHandlerException
   */
  public EventOutcome execute() throws EventHandlerException;
 }
