package oracle.apps.crm.vertical.cg.datacontrol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.ui.bean.scripting.CGEventContextImpl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.scripts.CXScriptConfigurationManager;
import oracle.apps.mobile.scripts.CXScriptEngineManager;
import oracle.apps.mobile.scripts.api.EventContext;
import oracle.apps.mobile.scripts.api.EventOutcome;
import oracle.apps.mobile.scripts.api.Message;
import oracle.apps.mobile.scripts.exception.EventHandlerException;
import oracle.apps.mobile.scripts.exception.EventOutcomeFailException;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {
  private final Class LOG_CLASS = getClass();
  public static final ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

  /**
   * Creates one condition-product row for each picked catalog row, each linked to the condition id
   * in page flow scope.
   */
  public void populateConditionProduct() {
    final String LOG_METHOD = "populateConditionProduct()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
    try{
      List listOfSelectedProductCatalog = (List)
        AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");
      if (null != listOfSelectedProductCatalog
        && listOfSelectedProductCatalog.size() > 0) {

        Iterator listOfSelectedProductCatalogIterator = listOfSelectedProductCatalog.iterator();
        String mConditionId =   (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.conditionId}");
        TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
        // The same empty JSON object is passed to every new row created in the loop.
        JSONObject mJSONObject = Utility.readJsonFromString("{}");
        while(listOfSelectedProductCatalogIterator.hasNext()) {

          HashMap<Object, Object> mCatalogProductPickerRow =(HashMap) listOfSelectedProductCatalogIterator.next();
          String mProductId=(String)fetchValueFromPickerRow(mCatalogProductPickerRow, "__ORACO__SKU_Id_c");
          // A fresh collection is built for each product and committed right away, so every
          // product is saved in its own commit.
          CollectionOfPersistenceObjects mConditionProductCollection =
            new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__ConditionProduct_cMaster"));
          
            PersistenceObject mConditionProductPO =
              new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__ConditionProduct_cMaster"),mJSONObject,true);

            mConditionProductPO.setNewObject(true);
            mConditionProductPO.putXXX("Condition_Id___ORACO__Src___ORACO__Condition_cTo__ORACO__ConditionProduct_c",  mConditionId);
            mConditionProductPO.putXXX("Product_Id___ORACO__Tgt_ProductTo__ORACO__ConditionProduct_c", mProductId);
            mConditionProductCollection.add(mConditionProductPO);
            super.put("__ORACO__ConditionProduct_cMaster", mConditionProductCollection);
             super.commitType("__ORACO__ConditionProduct_cMaster");   
          
     }
      }
      // These refreshes run even when nothing was picked, so the page is reloaded and the banner
      // flag is set to Y either way.
      providerChangeSupport.fireProviderRefresh("__ORACO__ProductBenefit_cMaster"); 
      providerChangeSupport.fireProviderRefresh("properties");
      AdfmfJavaUtilities.flushDataChangeEvent();
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "Y");
    }
      catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD,e);
    }
      CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
  }  

  public boolean checkSynopsisProfile() {
    final String LOG_METHOD = "checkSynopsisProfile()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
    
    String synopsisProfile = getUserProfileValue("__ORACO__ENABLE_SYNOPSIS");
    CommonLoggingUtils.logInfo(LOG_CLASS,LOG_METHOD,"synopsisProfile is set to:" +
                        synopsisProfile);
    boolean isSynopsisIntegrationEnabled = false;
    // Only Y in any case enables the integration. A null or other value leaves it disabled.
    if ("Y".equalsIgnoreCase(synopsisProfile)) {
      isSynopsisIntegrationEnabled = true;
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
    return isSynopsisIntegrationEnabled;
  }

  /**
   * This overload passes multiRow false, so an EventHandlerException is handled inside and never
   * reaches the catch below. The row index is normally 0 because a new record is the only row in
   * the table.
   */
  public boolean raiseBeforeSaveEvent(String featureId, String shapedType ,
                                      int rowId,
                                      StringBuilder scriptOutcomeMsgs) {
    // This is used on save of a new record as there will now be only be one record in the ADF table
    // Instead of finding its index we can pass 0 to this function
    final String LOG_METHOD="raiseBeforeSaveEvent - not multi row : " + shapedType;
    CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
    try {
      return raiseBeforeSaveEvent(featureId, shapedType , rowId, scriptOutcomeMsgs, false);
    } catch (EventHandlerException e) {
      // Now this will never get called
      CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD,e);
      return true;
    }
  }
  
  /**
   * Returns true when a script failed or threw, and false when scripting is off or no before-save
   * handler exists for featureId. Callers commit only on false.
   */
  public boolean raiseBeforeSaveEvent(String featureId, String shapedType ,
                                      int rowId,
                                      StringBuilder scriptOutcomeMsgs,
                                      boolean multiRow) throws EventHandlerException {
    final String LOG_METHOD="raiseBeforeSaveEvent";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    boolean failure = false;

    if (Utility.isScriptsEnabled() && CXScriptConfigurationManager.getInstance().hasBeforeSaveEventForType(featureId)) {
      CommonLoggingUtils.logInfo(LOG_CLASS,LOG_METHOD, "Before save shapedType:" + featureId);
      try {
        EventContext ctxt = new CGEventContextImpl(shapedType);
        ctxt.setOperation("OPERATION_EDIT");
        List<EventOutcome> outcomes =
          CXScriptEngineManager.INSTANCE.executeBeforeSaveEventForObject(this, featureId , rowId,
                                                                         ctxt);
        if (outcomes != null) {
          CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"Outcomes received from Before_Save event-handler for " +
                              featureId);
          for (EventOutcome outcome : outcomes) {
            if (outcome != null) {
              try {
                // Passing false keeps the current row uncommitted here. The caller commits it
                // after this returns false.
                handleScriptOutcome(featureId, ctxt, outcome, false,  rowId);
              } catch (Exception e) {
                failure = true;
                CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD,e);
              }
              // Messages are appended whether or not handleScriptOutcome threw, so failure texts
              // reach the caller's alert.
              scriptOutcomeMsgs.append(ScriptingUtil.getMsgsFromScriptOutcome(outcome));
            }
          }
        } else
          CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"Outcomes NOT received from Before_Save Event-handler for " +
                              featureId);
      } catch (EventHandlerException e) {
        failure = true;
        CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD,e);
        // With multiRow the exception goes to the caller, which gathers the failures of all rows
        // into one alert. Otherwise a generic alert is shown here and true is returned.
        if (multiRow) {
          // in case of multi row add the calling method will handle the alert to be shown for all fail messages. 
          throw e;
        }
        ScriptingUtil.showAlert(resourceBundle.getString("ACO_SCRIPT_EXECUTION_ERROR"));
      } catch (Exception e) {
        failure = true;
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
      }
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
      return failure;
    } else {
      CommonLoggingUtils.logFinest(LOG_CLASS, LOG_METHOD,
                  "Scripting not enabled - raiseBeforeSaveEvent " + featureId);
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
      return failure;
    }
  }

  public void raiseAfterSaveEvent(String featureId, String shapedType ,
                                  int rowId, StringBuilder scriptOutcomeMsgs) {
    // This is used on save of a new record as there will now be only be one record in the ADF table
    // Instead of finding its index we can pass 0 to this function
    final String LOG_METHOD = "raiseAfterSaveEvent- not multi row";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      raiseAfterSaveEvent(featureId, shapedType ,   rowId, scriptOutcomeMsgs, false);
    } catch (EventHandlerException e) {
      // Now this will never get called
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  
  /**
   * Has no return value. Script failures are logged and cannot stop a save that has already been
   * committed.
   */
  public void raiseAfterSaveEvent(String featureId, String shapedType ,
                                  int rowId, StringBuilder scriptOutcomeMsgs, boolean multiRow) throws EventHandlerException {
    final String LOG_METHOD = "raiseAfterSaveEvent";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    if (Utility.isScriptsEnabled() &&
        CXScriptConfigurationManager.getInstance().hasAfterSaveEventForType(featureId)) {

      CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "After save shapedType:" + featureId);
      try {
        EventContext ctxt = new CGEventContextImpl(shapedType);
        ctxt.setOperation("OPERATION_EDIT");
        List<EventOutcome> outcomes =
          CXScriptEngineManager.INSTANCE.executeAfterSaveEventForObject(this, featureId , rowId,
                                                                        ctxt);
        if (outcomes != null) {
          CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                      "Outcomes received from After_Save event-handler for " + featureId);
          for (EventOutcome outcome : outcomes) {
            if (outcome != null) {
              try {
                // Passing true commits the current row again after the script's modified objects
                // are applied.
                handleScriptOutcome(featureId, ctxt, outcome, true,  rowId);
              } catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
              }
              scriptOutcomeMsgs.append(ScriptingUtil.getMsgsFromScriptOutcome(outcome));                
            }
          }
        } else
          CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"Outcomes NOT received from After_Save Event-handler for " +
                    featureId);
      } catch (EventHandlerException e) {
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        if (multiRow) {
          // in case of multi row add the calling method will handle the alert to be shown for all fail messages. 
          throw e;
        }
        ScriptingUtil.showAlert(resourceBundle.getString("ACO_SCRIPT_EXECUTION_ERROR"));
      } catch (Exception e) {
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
      }
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
      return;
    } else {
      CommonLoggingUtils.logFinest(LOG_CLASS, LOG_METHOD,
                  "Scripting not enabled - raiseAfterSaveEvent " + featureId);
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
  }

  /**
   * Returns the collected script messages, or an empty string when scripting is off or there is no
   * on-create handler. A handler exception shows an alert, and any messages collected before it
   * are still returned.
   */
  public String raiseOnCreateEvent(String featureId, int rowId) {
    final String LOG_METHOD = "raiseOnCreateEvent";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
    StringBuilder scriptOutcomeMsgs = new StringBuilder();

    if (Utility.isScriptsEnabled() &&
        CXScriptConfigurationManager.getInstance().hasOnCreateEventForType(featureId)) {
      CommonLoggingUtils.logInfo(LOG_CLASS,LOG_METHOD,"Oncreate featureId:" + featureId);
      EventContext ctxt = new CGEventContextImpl();
      ctxt.setOperation("OPERATION_CREATE");
      HashMap input = new HashMap();

      try {
        List<EventOutcome> outcomes =
          CXScriptEngineManager.INSTANCE.executeOnCreateEventForObject(this, featureId , rowId, ctxt);
        if (outcomes != null) {
          CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"Outcomes received from On_Create event-handler for " +
                              featureId);
          for (EventOutcome outcome : outcomes) {
            if (outcome != null) {
              try {
                // False here: the row is still being created, so its commit is left to the save
                // path.
                handleScriptOutcome(featureId, ctxt, outcome, false,  rowId);
              } catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD,e);
              }
              scriptOutcomeMsgs.append(ScriptingUtil.getMsgsFromScriptOutcome(outcome));
              
            } else
              CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"Outcome is null");
          }
        } else
          CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"Outcomes NOT received from On-Create Event-handler for " + featureId);
      } catch (EventHandlerException e) {
        ScriptingUtil.showAlert(resourceBundle.getString("ACO_SCRIPT_EXECUTION_ERROR"));
        CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD,e);
      }      
      CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
      return scriptOutcomeMsgs.toString();
    } else
      CommonLoggingUtils.logFinest(LOG_CLASS,LOG_METHOD,"Scripting not enabled - raiseOnCreateEvent ");
      CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
    return "";
  }

  private void handleScriptOutcome(String featureId, EventContext ctxt,
                                   EventOutcome outcome,boolean commitCurrentRow,  int rowId) throws EventHandlerException {
    final String LOG_METHOD="handleScriptOutcome";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
    // A failure outcome throws before any modified objects are applied, so a failing script
    // changes no data. Callers catch this and still append the outcome's messages.
    if (EventOutcome.OUTCOME_QUALIFIER_FAILURE.equals(outcome.getResultAction())) {
      throw new EventOutcomeFailException(ScriptingUtil.getMsgsFromScriptOutcome(outcome));
    }
    
    handleModifiedObjectsInOutcome(featureId,  ctxt, outcome,commitCurrentRow, rowId);
    CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
  }

  /**
   * Returns true once an ERROR message is met, and false for a null outcome or only success and
   * info messages. With alertOnError it also sets the page flag and shows a native alert.
   */
  private boolean handleMessages(String featureId, EventOutcome outcome , boolean alertOnError) {
    final String LOG_METHOD = "handleMessages";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
    if (outcome == null)
      return false;
    List<Message> messages = outcome.getMessages();
    boolean errorShown = false; 
    for (Message mes : messages)
    {
      switch (mes.getType())   {
      case SUCCESS:
          CommonLoggingUtils.logSevere(getClass(),LOG_METHOD,"Success: " + mes.getMessage());
        break;
      case INFO:
          CommonLoggingUtils.logSevere(getClass(),LOG_METHOD,"Info: " + mes.getMessage());
        break;
      case ERROR:
          CommonLoggingUtils.logSevere(getClass(),LOG_METHOD,"Info: " + mes.getMessage());

          if(alertOnError){
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.ScriptValidationError}", "Y");
              AdfmfContainerUtilities.invokeContainerJavaScriptFunction(featureId,
                                                                       "navigator.notification.alert",
                                                                      new Object[] {mes.getMessage(),
                                                                                    null,
                                                                                    resourceBundle.getString("Header.Error1"),
                                                                                    resourceBundle.getString("Action.OK3")});
           }
        errorShown = true;
        break;
      }
      // Stops after the first error, so the user sees only one alert per outcome.
      if(errorShown){
        //Show only one error message.
        break;
      }
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
    return errorShown;
  }

  /* 
   * Takes the current row out of its collection at rowId, commits the modified objects
   * of the outcome type by type, and puts the current row back at rowId.
   */

  private void handleModifiedObjectsInOutcome(String featureId, EventContext ctxt,
                                              EventOutcome outcome,boolean commitCurrentRow,  int rowId) throws EventHandlerException {

    final String LOG_METHOD="handleModifiedObjectsInOutcome";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
    if (outcome == null)
      return;
    List<PersistenceObject> modifiedObjects = outcome.getModifiedObjects();
    if (modifiedObjects == null)
      CommonLoggingUtils.logInfo(LOG_CLASS,LOG_METHOD,"No modified objects received in outcome");
    else {
      List<String> typeNames = new ArrayList<String>();
      String typeForCurrentOp =ctxt.getTypeForOperationOnFeature(featureId,ctxt.getOperation());
      // The current row is read before any removal so it can be put back at the same index once
      // the modified objects are committed.
      PersistenceObject currentRow  = (PersistenceObject)((CollectionOfPersistenceObjects)super.get(typeForCurrentOp)).get(rowId);

      ((CollectionOfPersistenceObjects)super.get(typeForCurrentOp)).remove(rowId);
      CommonLoggingUtils.logInfo(LOG_CLASS,LOG_METHOD,"Removing currentRow at: " + rowId);


      for (PersistenceObject modifiedObject : modifiedObjects) { 
         CommonLoggingUtils.logInfo(LOG_CLASS,LOG_METHOD,"PersistenceObject modified in  event: key - " + modifiedObject.getKey() + " : ObjectId - "
                                +modifiedObject.getObjectId());
        String typeName = modifiedObject.getTypeDefinition().getTypeName();
        if(!typeNames.contains(typeName))
          typeNames.add(typeName);
         
        // A modified object equal to the current row is not added to a collection. Only a dirty
        // copy replaces the row that is put back at rowId, so script changes to the row itself
        // survive.
        if (modifiedObject.equals(currentRow)) {
          if (modifiedObject.isDirty()) {
            currentRow =  modifiedObject;
          }
        } else { // Add it to the root collection of its type
       CommonLoggingUtils.logInfo(LOG_CLASS,LOG_METHOD,"PersistenceObject is New and for a Top-level object");
       // A type the data control has not loaded yet gets an empty collection first, so the add
       // below has a collection to go into.
       if(super.get(typeName) == null)
         super.createEmptyCollection(typeName);
          ((CollectionOfPersistenceObjects)super.get(typeName)).add(modifiedObject);
        }
      }

      // Each type is committed once, however many of its objects the outcome holds. A failed
      // commit is logged and the loop moves on to the next type.
      for(String typeName: typeNames) { 
        try {
          super.commitType(typeName);
        } catch (Exception e) {
          CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD,e);
        }
         ((CollectionOfPersistenceObjects)super.get(typeName)).clear();  
      }
     
      ((CollectionOfPersistenceObjects)super.get(typeForCurrentOp)).add(rowId, currentRow);
      CommonLoggingUtils.logInfo(LOG_CLASS,LOG_METHOD,"Adding currentRow at: " + rowId);
     // Only after-save passes true here. Before-save and on-create leave the current row
     // uncommitted, and after-save commits it again with the script's changes.
     if(commitCurrentRow){
        // OnCreate event will not handle the currentRow commits here
          try {
              super.commitType(typeForCurrentOp);
            } catch (Exception e) {
              CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD,e);
            }
      }
         
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
  }
  
  /**
   * Checks required fields, runs before-save, commits, then runs after-save. Script messages are
   * shown before any exception is thrown.
   */
  public void commitActivity() throws Exception {
    final String LOG_METHOD="commitActivity";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
    CollectionOfPersistenceObjects pos =
      (CollectionOfPersistenceObjects)super.get("ActivityDetail");
    // Only the first ActivityDetail row is checked, and only if it is not empty.
    if (!CommonUtilBean.isEmpty(pos)) {
      PersistenceObject po = (PersistenceObject)pos.get(0);
      if (!po.isEmpty()) {
        if (!po.UIHintsValidate()) {
          throw new Exception("Required field validation failed");
        }
      }
    }
    StringBuilder scriptOutcomeMsges = new StringBuilder();
    boolean throwException = false;

    // A true result means before-save failed, so the commit and after-save are skipped.
    if (!(raiseBeforeSaveEvent("Activity", "ActivityDetail", 0, scriptOutcomeMsges))) {
      super.commitType("ActivityDetail");
      raiseAfterSaveEvent("Activity", "ActivityDetail", 0, scriptOutcomeMsges);
    } else {
      throwException = true;
    }
    // The alert is shown even on failure, so the user sees the script's reasons before the
    // exception is thrown.
    if (scriptOutcomeMsges.length() > 0) {
      String messages = scriptOutcomeMsges.toString();
      ScriptingUtil.showAlert("Activity", messages);
    }
    if (throwException) {
      throw new Exception("Before Save on Activity failed");
    }

    CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
  }
}
