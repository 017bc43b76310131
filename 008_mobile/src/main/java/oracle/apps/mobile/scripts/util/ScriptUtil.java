/*
 * Static helpers that apply a script event outcome to a data control. handleScriptOutcome logs the
 * outcome messages, turns a failure result into EventOutcomeFailException, and otherwise moves the
 * outcome's modified objects into their type collections and commits each type. The current row of
 * the operation's type is pulled out first and put back afterwards, either at index 0 after a
 * failed commit or at the end after success. Its primary key is then published to
 * pageFlowScope.itemKey. The logging helpers write only when the logger's level enables the
 * matching level.
 */
package oracle.apps.mobile.scripts.util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.scripts.api.EventContext;
import oracle.apps.mobile.scripts.api.EventOutcome;
import oracle.apps.mobile.scripts.api.Message;
import oracle.apps.mobile.scripts.exception.EventHandlerException;
import oracle.apps.mobile.scripts.exception.EventOutcomeFailException;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

public class ScriptUtil {

  public ScriptUtil() {
  }

  public static void findAllCustomEventHandlers() {
  }


  
  /**
   * The message string is built by the caller before this check, so the check only controls
   * whether anything is written.
   */
  public static void logInfo(ADFMobileLogger logger,String message) {
    if (logger.isLoggable(Level.INFO)) {
      logger.info(message);
    }
  }

  public static void logWarning(ADFMobileLogger logger,String message) {
    if (logger.isLoggable(Level.WARNING)) {
      logger.warning(message);
    }
  }

  public static void logSevere(ADFMobileLogger logger,String message) {
    if (logger.isLoggable(Level.SEVERE)) {
      logger.severe(message);
    }
  }


  /**
   * Order matters: messages are logged before the failure check, so a failing outcome still leaves
   * its messages in the log. The failure exception carries the ERROR and SUCCESS text from
   * getMsgesFromScriptOutcome.
   */
  public static void handleScriptOutcome(BaseMobileDataControl dc, String featureId, String pkeyField,
                                         EventContext ctxt, EventOutcome outcome, ADFMobileLogger logger,
                                         boolean commitCurrentRow) throws EventHandlerException {
    logMessages(featureId, outcome, logger);
    if (EventOutcome.OUTCOME_QUALIFIER_FAILURE.equals(outcome.getResultAction())) {
      throw new EventOutcomeFailException(getMsgesFromScriptOutcome(outcome));
    }
    handleModifiedObjectsInOutcome(dc, featureId, pkeyField, ctxt, outcome, logger, commitCurrentRow);
  }

  /**
   * Keeps only ERROR and SUCCESS messages and appends ".\n" after each; e.g. SUCCESS "Saved", INFO
   * "Note", ERROR "Bad" gives "Saved.\nBad.\n". Null entries are skipped, and an empty list gives
   * an empty string.
   */
  public static String getMsgesFromScriptOutcome(EventOutcome outcome) {
    String concatenatedMsges = "";
    List<Message> msges = outcome.getMessages();
    for (Message msg : msges) {
      if (msg!=null
      && (msg.getType() == Message.Type.ERROR || msg.getType() == Message.Type.SUCCESS)) {
        String msgString = msg.getMessage();
        concatenatedMsges = concatenatedMsges.concat(msgString).concat(".\n");
      }
    }
    return concatenatedMsges;
  }

  /**
   * Does nothing for a null outcome and only logs when the outcome has no modified-object list.
   */
  private static void handleModifiedObjectsInOutcome(BaseMobileDataControl dc, String featureId, String pkField,
                                                     EventContext ctxt, EventOutcome outcome,
                                                     ADFMobileLogger logger, boolean commitCurrentRow) throws EventHandlerException {
    if (outcome == null) {
      return;
    }
    List<PersistenceObject> modifiedObjects = outcome.getModifiedObjects();
    if(modifiedObjects == null) {
      logInfo(logger, "No modified objects received in outcome from Before-save handler");
    } else {
      List<String> typeNames = new ArrayList<String>();
      // The type comes from the context, e.g. feature Contact on a non-query operation maps to
      // ContactDetail unless the properties file overrides it.
      String typeForCurrentOp = ctxt.getTypeForOperationOnFeature(featureId, ctxt.getOperation());
      // Row 0 of the operation's collection is treated as the row being saved; it is removed so
      // the commits below run without it.
      PersistenceObject currentRow = ((CollectionOfPersistenceObjects)dc.get(typeForCurrentOp)).get(0);
      ((CollectionOfPersistenceObjects)dc.get(typeForCurrentOp)).remove(0);
      // Type names are recorded once each, in first-seen order, and that order decides the commit
      // order.
      for (PersistenceObject modifiedObject : modifiedObjects) {
        logInfo(logger, "PersistenceObject modified in Before-Save event: key - " + modifiedObject.getKey() + " : ObjectId - " + modifiedObject.getObjectId());
        String typeName = modifiedObject.getTypeDefinition().getTypeName();
        if (!typeNames.contains(typeName)) {
               typeNames.add(typeName);
             }
        // A modified copy equal to the current row replaces it only when dirty; an equal but clean
        // copy is dropped. Every other object is appended to its own type's collection, which is
        // created if absent.
        if (modifiedObject.equals(currentRow)) {
              if (modifiedObject.isDirty()) {
                currentRow = modifiedObject;
              }
            }
        else {
              logInfo(logger, "PersistenceObject is New and for a Top-level object");
              if (dc.get(typeName) == null) {
                dc.createEmptyCollection(typeName);
              }
              ((CollectionOfPersistenceObjects)dc.get(typeName)).add(modifiedObject);
            }
          }
      // Each type is committed and then cleared. A failure stops the loop, puts the current row
      // back at index 0 and throws, while types committed earlier stay committed. After the loop
      // the current row is appended back to its collection.
      for (String typeName : typeNames) {
            try {
              dc.commitType(typeName);
            } catch (Exception e) {
              logWarning(logger, "XXX Exception in committing modified objects for type" + typeName + ": " + e.toString());
              ((CollectionOfPersistenceObjects)dc.get(typeForCurrentOp)).add(0, currentRow);
              throw new EventOutcomeFailException("Exception in committing modified objects for type " + typeName + ": " + e.toString());
            }
        ((CollectionOfPersistenceObjects)dc.get(typeName)).clear();
          }
      ((CollectionOfPersistenceObjects)dc.get(typeForCurrentOp)).add(currentRow);
      // The current row's own type is committed only on request; a failure here throws without any
      // further change to the collections.
      if (commitCurrentRow) {
        try {
          dc.commitType(typeForCurrentOp);
        } catch (Exception e) {
              logWarning(logger, "XXX Exception in committing currentRow for type" + typeForCurrentOp + ": " + e.toString());
              throw new EventOutcomeFailException("Exception in committing currentRow for type " + typeForCurrentOp + ": " + e.toString());
            }
        }
      // The key is read after all commits, so pageFlowScope.itemKey gets the value the row holds
      // once committing is done.
      Object newId = currentRow.get(pkField);
      Utility.setELValue("#{pageFlowScope.itemKey}", newId);
      }
  }

  /**
   * Writes SUCCESS and INFO at info level and ERROR at warning level; other message types write
   * nothing. A null outcome returns false at once.
   */
  private static boolean logMessages(String featureId, EventOutcome outcome, ADFMobileLogger logger) {
    if (outcome == null) {
      return false;
    }
    List<Message> messages = outcome.getMessages();
    boolean errorShown = false;
    for (Message mes : messages) {
      switch (mes.getType()) {
      case SUCCESS:
        logInfo(logger,"Success: " + mes.getMessage());
          break;
      case INFO:
        logInfo(logger,"Info: " + mes.getMessage());
          break;
      case ERROR:
        logWarning(logger,"WARN: " + mes.getMessage());
          break;
        }
      }

    return errorShown;
    }


}
