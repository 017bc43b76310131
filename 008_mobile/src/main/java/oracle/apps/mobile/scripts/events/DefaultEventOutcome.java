/*
 * Mutable outcome filled from script objects: addMessage, setModifiedObject and
 * setModifiedProperty check or unwrap their values and append them, and the getters return the
 * live backing collections rather than copies. BaseEventHandler.execute takes an instance of this
 * class out of the script's result mirror and logs each of its messages.
 */
package oracle.apps.mobile.scripts.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.scripts.CXScriptConstants;
import oracle.apps.mobile.scripts.api.EventOutcome;
import oracle.apps.mobile.scripts.api.Message;
import oracle.apps.mobile.scripts.exception.InvalidOutcomeException;

public class DefaultEventOutcome implements EventOutcome {
  
  private CollectionOfPersistenceObjects modifiedObjects =
            new CollectionOfPersistenceObjects();
  
  private ArrayList<Message> messages = new ArrayList<Message>();
  
  private HashMap<String, String> modifiedProperties = new HashMap<String, String>();
  
  private String resultAction;

  @Override
  public String getResultAction() {
    return resultAction;
  }


  public void setResultAction(String resultAction) {
    this.resultAction = resultAction;
  }


  @Override
  public List<Message> getMessages() {
    return messages;
  }

  @Override
  public List<PersistenceObject> getModifiedObjects() {
    return modifiedObjects;
  }
  
  @Override
  public Map<String, String> getModifiedProperties() {

    return modifiedProperties;
  }

  public void addMessage(ScriptObjectMirror msgMirror) throws InvalidOutcomeException {
    // Stores the Message held under the mirror's message key; a value of another type fails the
    // cast.
    if (msgMirror == null)
      throw new InvalidOutcomeException("Message being associated with to outcome is null");
    else
      messages.add((Message)msgMirror.get(CXScriptConstants.SCRIPT_MIRROR_MESSAGE_KEY));
  }
  
  public void setModifiedProperty(String key, String value) throws InvalidOutcomeException {
    // A null key or value fails in isEmpty with a NullPointerException; a repeated key replaces
    // its earlier value.
    if (key.isEmpty() || value.isEmpty())
      throw new InvalidOutcomeException("Key/Value of modified property is empty: '" + key + "' : '" + value + "'");
    else
      modifiedProperties.put(key, value);
  }

  public void setModifiedObject(ScriptObjectMirror poMirror) throws InvalidOutcomeException {
    // Appends the PersistenceObject held under the row mirror's PO key; no duplicate check is
    // made.
    if (poMirror == null)
      throw new InvalidOutcomeException("PO set as modified is null");
    else
      modifiedObjects.add((PersistenceObject)poMirror.get(CXScriptConstants.ROW_MIRROR_PO_KEY));
  }
}
