/*
 * Result a script run hands back: an action name, raised messages, changed persistence objects and
 * changed properties keyed by name.
 */
package oracle.apps.mobile.scripts.api;

import java.util.List;
import java.util.Map;

import oracle.apps.mobile.persistence.PersistenceObject;

/**
 * Outcome of the script function execution
 * 
 *
 */
public interface EventOutcome {

  public String getResultAction();
    
  public List<Message> getMessages();

  public List<PersistenceObject> getModifiedObjects();
  
  public Map<String, String> getModifiedProperties();

  /**
   * Qualifier strings marking an outcome as success or failure.
   */
  public final static String OUTCOME_QUALIFIER_SUCCESS = "OUTCOME_TYPE_SUCCESS".intern();
  
  public final static String OUTCOME_QUALIFIER_FAILURE = "OUTCOME_TYPE_FAILURE".intern();

}
