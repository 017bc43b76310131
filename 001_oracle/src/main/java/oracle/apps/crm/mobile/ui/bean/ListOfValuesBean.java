/*
 * Copies a record picked from a list-of-values page into the current page's bindings, and creates
 * and commits child rows for one or many picked records, all through EL expressions. The pick
 * arrives in scope variables: pickedId, parentIdAttribute and pickedOtherAttributesValues, plus
 * multiSelectDone and commitSucceeded. Normal pages read them from pageFlowScope and
 * setOneToOneRelationshipTab reads them from applicationScope. The one-to-many methods invoke the
 * Create binding once per selected id or row, fill the row whose key is first in the child
 * collection model, and commit. Each of them clears ListOfMultipleValues in a finally block, so
 * the next pick starts from an empty selection. The lead-name helpers fill an empty name with a
 * source name, a space and the current date and time.
 */
package oracle.apps.crm.mobile.ui.bean;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.el.ELContext;
import javax.el.MethodExpression;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxCollectionModel;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.GenericTypeIteratorAdapter;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

/**
 * Holds no instance fields; the static methods are called as binding actions and the instance
 * methods serve as page handlers and a bean property.
 */
public class ListOfValuesBean {
    /**
     * One logger shared by every method here, for warning, info and severe messages.
     */
    private static ADFMobileLogger logger =
        ADFMobileLogger.createLogger(ListOfValuesBean.class);
    
    //   This is a generic method that uses the picked row to populate the parent destination object.
    public static void setOneToOneRelationship(String otherAttributesNames) {
        // parentIdAttribute names the binding that receives the picked id; for example "AccountId"
        // becomes the expression "#{bindings.AccountId.inputValue}".
        String pickedId =
        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.pickedId}");
        String parentAttributeId =
        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentIdAttribute}");
        // Stays null unless a real pick is written, so the contact-clearing test further down can
        // tell whether the pick changed the value.
        Object oldParentId = null;
        // A null id, an empty id or the sentinel "no_selection_made" leaves the parent attribute
        // unchanged.
        if(pickedId!=null && !"".equals(pickedId) && !"no_selection_made".equals(pickedId)) {
        // The current value is read before it is overwritten, since the overwrite would lose it.
        oldParentId = AdfmfJavaUtilities.getELValue("#{bindings." + parentAttributeId +".inputValue}");
        AdfmfJavaUtilities.setELValue("#{bindings." + parentAttributeId +".inputValue}", pickedId);
        }
        
        // The other attributes are copied only when names were passed and the picked values are
        // present and not the sentinel.
        if(otherAttributesNames!=null && otherAttributesNames.length() > 0){
            String otherAttributesValues =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.pickedOtherAttributesValues}");
            if(otherAttributesValues!=null && otherAttributesValues.length() > 0 && !"no_selection_made".equals(otherAttributesValues)){
                // Names and values are paired by index in the lists that
                // CustomMethodBean.splitByAndOperator returns.
                List<String> names=CustomMethodBean.splitByAndOperator(otherAttributesNames);
                List<String> values=CustomMethodBean.splitByAndOperator(otherAttributesValues);
                for (int i = 0; i < names.size(); i++) {
                    // A name already written as EL ("#{...}") is used as is; any other name is
                    // wrapped as a binding input value, for example "PartyName" becomes
                    // "#{bindings.PartyName.inputValue}".
                    String attribute = names.get(i).startsWith("#{")?names.get(i):"#{bindings." + names.get(i) + ".inputValue}";
                    String value;
                    // Names without a matching value get the empty string, and surplus values are
                    // ignored; with three names and two values, the third attribute is set to "".
                    if(i>=values.size()) 
                        value = "";
                    else
                        value = values.get(i);
                    AdfmfJavaUtilities.setELValue(attribute, value);
                }
            }
        }
        // The active page definition id decides whether the contact clearing applies;
        // String.valueOf turns a null old id into "null", so a pick over an empty account counts
        // as a change.
        String mActiveContextPageDefId = AdfmfJavaUtilities.getActiveContextId();
        // After the account changes on an activity edit page, the old primary contact may belong
        // to another account, so both contact fields are cleared; a cancelled pick or the same
        // account picked again keeps them.
        if(pickedId!=null && !"".equals(pickedId) && !"no_selection_made".equals(pickedId) && !pickedId.equals(String.valueOf(oldParentId)) && "AccountId".equals(parentAttributeId) && ("ActivityEditPageDef".equals(mActiveContextPageDefId) || "ActivityTabEditPageDef".equals(mActiveContextPageDefId))){
                 AdfmfJavaUtilities.setELValue("#{bindings.PrimaryContactId.inputValue}", null);
                 AdfmfJavaUtilities.setELValue("#{bindings.PrimaryContactName.inputValue}", null);
             }
    }
    
    //   Same as setOneToOneRelationship, but leaves CustomerPartyName and CustomerId untouched.
    public static void setOneToOneRelationshipForOrgLead(String otherAttributesNames) {
        // Takes the same inputs as setOneToOneRelationship but keeps no old value and clears no
        // contact fields.
        String pickedId =
        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.pickedId}");
        String parentAttributeId =
        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentIdAttribute}");
        if(pickedId!=null && !"".equals(pickedId) && !"no_selection_made".equals(pickedId))
        AdfmfJavaUtilities.setELValue("#{bindings." + parentAttributeId +".inputValue}", pickedId);
        
        if(otherAttributesNames!=null && otherAttributesNames.length() > 0){
            String otherAttributesValues =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.pickedOtherAttributesValues}");
            if(otherAttributesValues!=null && otherAttributesValues.length() > 0 && !"no_selection_made".equals(otherAttributesValues)){
                List<String> names=CustomMethodBean.splitByAndOperator(otherAttributesNames);
                List<String> values=CustomMethodBean.splitByAndOperator(otherAttributesValues);
                for (int i = 0; i < names.size(); i++) {
                    // The two customer names are skipped while i keeps counting, so later names
                    // still take the value at their own position; with names [CustomerId, Phone]
                    // and values [v0, v1], Phone still gets v1.
                    if(("CustomerPartyName".equals(names.get(i)))||("CustomerId".equals(names.get(i)))){
                    }else{
                    String attribute = names.get(i).startsWith("#{")?names.get(i):"#{bindings." + names.get(i) + ".inputValue}";
                    String value;
                    if(i>=values.size()) 
                        value = "";
                    else
                        value = values.get(i);
                    AdfmfJavaUtilities.setELValue(attribute, value);
                }
            }
        }
       }
    }
    
    // The case of many to one relationship
    public static void setOneToManyRelationship(String childName, String childItemKey){
        // Builds one child row per id collected in ListOfMultipleValues and writes that id into
        // the childItemKey attribute of the row.
        String methodBinding = null;
        try{
            // A flag of "Y" in any letter case starts the creation; a null flag throws inside the
            // try, the catch prints it, and the finally block still clears the list.
            String multiSelectDone = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.multiSelectDone}");
            if (multiSelectDone.equalsIgnoreCase("Y")) {
                methodBinding = "#{bindings.Create.execute}";
                // The Create method and the EL context are resolved once and reused for every id.
                MethodExpression method =
                    AdfmfJavaUtilities.getMethodExpression(methodBinding,
                                                           null, new Class[] { });
                ELContext context = AdfmfJavaUtilities.getELContext();
                // Each pass creates a row and then writes the id into the row whose key is first
                // in the child collection model after that Create.
                for(Object listofMultipleId: ListOfMultipleValues.getListofMultipleIds()) {
                    String id = (String)listofMultipleId;  
                    method.invoke(context, null);
                    AmxCollectionModel collectionModel =
                        (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings." + childName +
                                                                          ".collectionModel}");
                    // The key is spliced into the EL path as providerMap.get(key), so the setter
                    // targets that single row.
                    String key = (String)collectionModel.getKeys()[0];
                    AdfmfJavaUtilities.setELValue("#{bindings." + childName +
                                                  ".collectionModel.providerMap.get(" + key + ")." + childItemKey +
                                                  "}", id);
                }
                // One commit runs after all rows are created, so every row created in this call
                // goes out in the same commit.
                MethodExpression commitMethod =
                    AdfmfJavaUtilities.getMethodExpression("#{bindings.commit.execute}",
                                                           null, new Class[] { });
                commitMethod.invoke(context, null);
            }
        }catch(Exception e){
        // Any failure, including a null flag or an empty key array, skips the commit and only
        // prints the stack trace.
        e.printStackTrace();
        }
        finally{
            // Runs on success and on failure alike, so the collected ids are never reused by a
            // later call.
            ListOfMultipleValues.clearList();
        }
       
    }
    
    // Extension method for one to many relationship with to and from attribute
    public static void setOneToManyRelationship(String childName, String fromAttributes, String toAttributes){
        // Creates one child row per selected row map; every from-attribute value of that map is
        // copied into the to-attribute at the same index.
        String methodBinding = null;
        try{
            String multiSelectDone = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.multiSelectDone}");
            // For example, fromAttributes naming "PartyId" and toAttributes naming "ContactId"
            // copy row.get("PartyId") into the child attribute ContactId.
            ArrayList toAttributesList = CustomMethodBean.splitByAndOperator(toAttributes);
            ArrayList fromAttributesList = CustomMethodBean.splitByAndOperator(fromAttributes);
            // The literal comes first, so a null flag simply fails the test; rows are built only
            // for "Y", lists of equal size and at least one pair, and otherwise only the finally
            // block runs.
            if ("Y".equalsIgnoreCase(multiSelectDone) && toAttributesList.size() == fromAttributesList.size() && toAttributesList.size()>0) {
                methodBinding = "#{bindings.Create.execute}";
                MethodExpression method =
                    AdfmfJavaUtilities.getMethodExpression(methodBinding,
                                                           null, new Class[] { });
                ELContext context = AdfmfJavaUtilities.getELContext();
                // Each element is cast to Map, so the selected rows must be maps keyed by the
                // from-attribute names.
                for(Object listOfMultipleRow : ListOfMultipleValues.getListOfMultipleRows()) {
                     
                    method.invoke(context, null);
                    for(int i = 0; i < fromAttributesList.size();i++){ 
                    // The try wraps a single attribute: a missing key, a non-String value or a
                    // missing row logs a warning and the loop moves on to the next attribute of
                    // the same row.
                    try{
                    // The cast to String means a non-String attribute value raises
                    // ClassCastException, which the inner catch absorbs.
                    String value = (String)((Map)listOfMultipleRow).get(fromAttributesList.get(i));
                    AmxCollectionModel collectionModel =
                        (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings." + childName +
                                                                          ".collectionModel}");
                    String key = (String)collectionModel.getKeys()[0];
                    AdfmfJavaUtilities.setELValue("#{bindings." + childName +
                                                  ".collectionModel.providerMap.get(" + key + ")." + (String)toAttributesList.get(i) +
                                                  "}", value);
                    }catch(Exception e){
                      if(logger.isLoggable(Level.WARNING)){
                        logger.warning("setOneToManyRelationship with to and from attributes for association of " + childName + " fails");
                      }
                    }
                }
                 }
                // A single commit after all rows, as in the id-based overload.
                MethodExpression commitMethod =
                    AdfmfJavaUtilities.getMethodExpression("#{bindings.commit.execute}",
                                                           null, new Class[] { });
                commitMethod.invoke(context, null);
            }
        }catch(Exception e){
        // Failures outside the per-attribute try, such as a failed Create or commit, are only
        // logged at warning level.
        if(logger.isLoggable(Level.WARNING)){
        if(logger.isLoggable(Level.WARNING)){
                logger.warning("Excpetion while adding multiple values");
                }
        }
         }
        finally{
            // The selection is cleared even when nothing was created.
            ListOfMultipleValues.clearList(); 
        }
       
    }
    
    // Extension method for one to many relationship with to and from attribute for tab details
    public static void setOneToManyRelationshipTab(String childName, String fromAttributes, String toAttributes){
        // The tab variant of the row-map overload; it commits each row on its own and reloads the
        // detail when the commit reports failure.
        String methodBinding = null;
        try{
            String multiSelectDone =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.multiSelectDone}");
            ArrayList toAttributesList =
            CustomMethodBean.splitByAndOperator(toAttributes);
            ArrayList fromAttributesList =
            CustomMethodBean.splitByAndOperator(fromAttributes);
            // Nothing is created in demo mode; equal sizes include two empty lists, and a null
            // flag throws here into the outer catch.
            if (multiSelectDone.equalsIgnoreCase("Y") && !Utility.isDemoMode() && toAttributesList.size() ==
                fromAttributesList.size()) {
                methodBinding = "#{bindings.Create.execute}";
                MethodExpression method =
                    AdfmfJavaUtilities.getMethodExpression(methodBinding,
                                                           null, new Class[] { });

                for (Object listOfMultipleRow :
                     ListOfMultipleValues.getListOfMultipleRows()) {
                    // The EL context is fetched again on each call instead of being cached.
                    method.invoke(AdfmfJavaUtilities.getELContext(), null);
                    // Same per-attribute pairing and per-attribute error handling as
                    // setOneToManyRelationship.
                    for (int i = 0; i < fromAttributesList.size(); i++) {
                        try{
                            String value =
                            (String)((Map)listOfMultipleRow).get(fromAttributesList.get(i));
                            AmxCollectionModel collectionModel =
                            (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings." +
                                                                              childName +
                                                                              ".collectionModel}");
                            String key =
                            (String)collectionModel.getKeys()[0];
                            AdfmfJavaUtilities.setELValue("#{bindings." +
                                                          childName +
                                                          ".collectionModel.providerMap.get(" +
                                                          key + ")." +
                                                          (String)toAttributesList.get(i) +
                                                          "}", value);
                        } catch (Exception e) {
                            logger.warning("setOneToManyRelationship with to and from attributes for association of " +
                                           childName + " fails");
                        }
                    }
                    // commitWithParamsDetail runs inside the loop, so each row is committed right
                    // after its attributes are set, before the next Create.
                    MethodExpression commitMethod =
                        AdfmfJavaUtilities.getMethodExpression("#{bindings.commitWithParamsDetail.execute}",
                                                               null, new Class[] { });
                    commitMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
                }
            }
        } catch (Exception e) {
            // The exception is only printed; the finally block still runs the reload check and the
            // clearing.
            e.printStackTrace();
        } finally {
            // commitSucceeded is read even when no commit ran in this call, so a value of "N" left
            // from earlier still triggers the reload.
            String commitSucceeded =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.commitSucceeded}");
            if ("N".equals(commitSucceeded)){
                // fetchObjectDetail reloads the detail data when commitSucceeded is exactly "N"; a
                // null or any other value skips it.
                MethodExpression reloadMethod =
                AdfmfJavaUtilities.getMethodExpression("#{bindings.fetchObjectDetail.execute}",
                                                       null, new Class[] { });
                reloadMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
            }
            // The selection is cleared last, after the reload check.
            ListOfMultipleValues.clearList();
        }
    }

    // The case of many to one relationship for tab details
    public static void setOneToManyRelationshipTab(String childName, String childItemKey){
        // Tab variant of the id-based overload: ids go into childItemKey and a single
        // commitWithParamsDetail follows the loop.
        String methodBinding = null;
        try{
            String multiSelectDone =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.multiSelectDone}");
            // In demo mode nothing is created; a null flag throws into the catch, and the finally
            // block still runs.
            if (multiSelectDone.equalsIgnoreCase("Y") && !Utility.isDemoMode()) {
                methodBinding = "#{bindings.Create.execute}";
                MethodExpression method =
                    AdfmfJavaUtilities.getMethodExpression(methodBinding,
                                                           null, new Class[] { });

                for (Object listofMultipleId :
                     ListOfMultipleValues.getListofMultipleIds()) {
                    // Each collected id must be a String, or the cast fails and the rest of the
                    // ids are skipped.
                    String id = (String)listofMultipleId;
                    method.invoke(AdfmfJavaUtilities.getELContext(), null);
                    // The model is looked up again after each Create, so the first key reflects
                    // the rows as they stand after that call.
                    AmxCollectionModel collectionModel =
                        (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings." +
                                                                          childName +
                                                                          ".collectionModel}");
                    String key =
                        (String)collectionModel.getKeys()[0];
                    AdfmfJavaUtilities.setELValue("#{bindings." +
                                                  childName +
                                                  ".collectionModel.providerMap.get(" +
                                                  key +
                                                  ")." +
                                                  childItemKey +
                                                  "}", id);
                }
                // A single commit for all created rows, unlike the row-map tab overload, which
                // commits per row.
                MethodExpression commitMethod =
                    AdfmfJavaUtilities.getMethodExpression("#{bindings.commitWithParamsDetail.execute}",
                                                           null, new Class[] { });
                commitMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
            }
        }catch(Exception e){
         e.printStackTrace();
        }
        finally{
            // Same reload rule as the other tab overload: only the exact value "N" triggers
            // fetchObjectDetail.
            String commitSucceeded = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.commitSucceeded}");
            if("N".equals(commitSucceeded)){
                MethodExpression reloadMethod =
                AdfmfJavaUtilities.getMethodExpression("#{bindings.fetchObjectDetail.execute}",
                                                       null, new Class[] { });
                reloadMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
            }
            ListOfMultipleValues.clearList();
        }
        
    }

    // The case of many to one one to one relationship
    public static void setChildRelationship(String childName,
                                            String childAttribute) {
        // Creates one child row that points back to the current record through
        // pageFlowScope.itemKey, then commits; it has no try, so any failure goes to the caller.
        String methodBinding = null;
        methodBinding = "#{bindings.Create.execute}";
        MethodExpression method =
            AdfmfJavaUtilities.getMethodExpression(methodBinding, null,
                                                   new Class[] { });
        ELContext context = AdfmfJavaUtilities.getELContext();
        method.invoke(context, null);

        // current active record id
        String id = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");

        // child record's attribute
        AmxCollectionModel collectionModel =
            (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings." + childName +
                                                              ".collectionModel}");
        // The row with the first key is assumed to be the one Create just made, as in the
        // one-to-many methods.
        String key = (String)collectionModel.getKeys()[0];
        AdfmfJavaUtilities.setELValue("#{bindings." + childName +
                                      ".collectionModel.providerMap.get(" + key + ")." + childAttribute +
                                      "}", id);
        // The commit follows the attribute write, so the new row is committed with the parent id
        // set.
        MethodExpression commitMethod =
            AdfmfJavaUtilities.getMethodExpression("#{bindings.commit.execute}",
                                                   null, new Class[] { });
        commitMethod.invoke(context, null);
    }


    // The case of many to one one to one relationship for tab details
    
    public static void setChildRelationshipTab(String childName,
                                               String childAttributes) {
        // childAttributes must yield at least two names: the first receives the sub-tab item key
        // and the second the item name; with fewer names, get(1) throws to the caller.
        ArrayList<String> names =
            CustomMethodBean.splitByAndOperator(childAttributes);
        String methodBinding = null;
        methodBinding = "#{bindings.Create.execute}";
        MethodExpression method =
            AdfmfJavaUtilities.getMethodExpression(methodBinding, null,
                                                   new Class[] { });
        method.invoke(AdfmfJavaUtilities.getELContext(), null);


        // current active record id
        String id =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.subtabItemKey}");
        // itemName comes from pageFlowScope, while the id comes from subtabItemKey rather than
        // itemKey.
        String name =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemName}");
        // child record's attribute
        AmxCollectionModel collectionModel =
            (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings." +
                                                              childName +
                                                              ".collectionModel}");
        String key =
            (String)collectionModel.getKeys()[0];
        AdfmfJavaUtilities.setELValue("#{bindings." +
                                      childName +
                                      ".collectionModel.providerMap.get(" +
                                      key +
                                      ")." +
                                      names.get(0) +
                                      "}", id);
        AdfmfJavaUtilities.setELValue("#{bindings." +
                                      childName +
                                      ".collectionModel.providerMap.get(" +
                                      key +
                                      ")." +
                                      names.get(1) +
                                      "}", name);

        // The tab pages commit through commitWithParamsDetail instead of commit.
        MethodExpression commitMethod =
            AdfmfJavaUtilities.getMethodExpression("#{bindings.commitWithParamsDetail.execute}",
                                                   null, new Class[] { });
        commitMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
    }

    // Creates a child row holding the current record's id and name, then commits
    public static void setChildRelationshipWithObjectName(String childName, String childAttributes) {
        // Everything runs inside one try, so unlike setChildRelationshipTab a failure is only
        // logged and the caller continues.
        try{
        // The first name receives pageFlowScope.itemKey and the second receives
        // pageFlowScope.itemName; a single name makes get(1) throw, which is logged after the row
        // was created but not committed.
        ArrayList<String> names = CustomMethodBean.splitByAndOperator(childAttributes);
        String methodBinding = null;
        methodBinding = "#{bindings.Create.execute}";
        MethodExpression method = AdfmfJavaUtilities.getMethodExpression(methodBinding, null,
                                                                         new Class[] { });
        method.invoke(AdfmfJavaUtilities.getELContext(), null);

       
        // current active record id
        String id = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
        String name = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemName}");

        // child record's attribute
        AmxCollectionModel collectionModel =
                (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings." + childName +
                                                                  ".collectionModel}");
        String key = (String)collectionModel.getKeys()[0];
         AdfmfJavaUtilities.setELValue("#{bindings." + childName + ".collectionModel.providerMap.get(" + key +
                                       ")." + names.get(0) + "}", id);
               AdfmfJavaUtilities.setELValue("#{bindings." + childName + ".collectionModel.providerMap.get(" + key +
                                       ")." + names.get(1) + "}", name);

                // commit, rather than commitWithParamsDetail, is used for the non-tab page.
                MethodExpression commitMethod =
                    AdfmfJavaUtilities.getMethodExpression("#{bindings.commit.execute}",
                                                           null, new Class[] { });
                commitMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
        }catch (Exception e){
            if(logger.isLoggable(Level.WARNING)){
            if(logger.isLoggable(Level.WARNING)){
                logger.warning("Exception while trying to associate child relationship with record name");
                }
            }
        }
    }

    // Collects the given attribute of every row in the collection into the selected ids
    public static void setSelectedIds(String collectionName, String id) {
        // Walks every row of the named iterator and adds the value of the attribute named by id to
        // ListOfMultipleValues' selected ids.
        GenericTypeIteratorAdapter newCollection =
            (GenericTypeIteratorAdapter)AdfmfJavaUtilities.getELValue("#{bindings." +
                                                                      collectionName +
                                                                      ".iterator}");
        // The count is fixed before the walk, so the loop runs once per row; with zero rows
        // nothing is added.
        int count = newCollection.getTotalRowCount();
        ConcreteJavaMapObject objectiveRow = null;
        // first() positions the iterator so the walk covers all rows from the start.
        newCollection.first();
        String fromId = null;
        while (count-- > 0) {
            objectiveRow =
                    (ConcreteJavaMapObject)newCollection.getCurrentRow();
            // Each row must be a ConcreteJavaMapObject and the attribute a String; a null
            // attribute value is added as null.
            fromId = (String)objectiveRow.getAttribute(id);
            ListOfMultipleValues.addToSelectedIds(fromId);
            newCollection.next();
        }
    }
    
    // in case of objective
    public static void setIdsAndInitialiazeObjectives(String collectionName,
                                                      String id) {
        // Ids are collected first, so they are already in ListOfMultipleValues when
        // initializeForCustomObjectives runs.
        setSelectedIds(collectionName, id);
        MethodExpression initialiazeMethod =
            AdfmfJavaUtilities.getMethodExpression("#{bindings.initializeForCustomObjectives.execute}",
                                                   null, new Class[] { });
        initialiazeMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
    }

    // in case of objective
    public static void putSelectedIds() {
        // Every selected id is passed on its own to the EL setter handleAddToOldMap of
        // pageFlowScope.MapOfMultipleValues.
        List selectedIds = ListOfMultipleValues.getListOfSelectedIds();
        for (Object selectedId: selectedIds) {
            String fromid = (String)selectedId;
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.MapOfMultipleValues.handleAddToOldMap}", fromid);
        }
        // Clearing afterwards keeps a second call from adding the same ids again.
        ListOfMultipleValues.clearSelectedList();
    }
    
    // method to update Lead Name and set the Primary Contact Customer Id
    public static void setLeadNameAndOneToOneRelationShip(String otherAttributesNames,String fromNameAttribute,String toNameAttribute){
    // organization leads keep their customer attributes
    Boolean isAccountParent =
    (Boolean)AdfmfJavaUtilities.getELValue("#{(pageFlowScope.isCreate == true and (pageFlowScope.navigatedObject == 'Organization' or pageFlowScope.parentObject == 'Organization'))?true:false}");
    // The flag is true only on create when either the navigated object or the parent object is
    // Organization.
    if(logger.isLoggable(Level.SEVERE)){
    logger.severe("JDOE :" + isAccountParent);
    }
    // The organization-lead path needs the flag and a non-empty names string; a null flag or empty
    // names falls back to setOneToOneRelationship.
    if(null != isAccountParent && isAccountParent && null != otherAttributesNames && !otherAttributesNames.isEmpty())
    {
        setOneToOneRelationshipForOrgLead(otherAttributesNames);
        }
    else
    {
    // set the Primary Contact Customer Id 
    setOneToOneRelationship(otherAttributesNames);
        }
    // The lead name is touched only when the target is null or blank, so a name the user already
    // typed is kept.
    try {
      //Update Lead Name
    String toNameValue =
      (String)AdfmfJavaUtilities.getELValue("#{bindings." + toNameAttribute +
                                            ".inputValue}");
    if(toNameValue==null || toNameValue.trim().length()==0){
      String fromNameValue =
          (String)AdfmfJavaUtilities.getELValue("#{bindings." + fromNameAttribute +
                                                ".inputValue}");
      // The target expression is built from toNameAttribute, the same binding that was just read
      // and found blank.
      String attribute = "#{bindings." + toNameAttribute + ".inputValue}";
      String value = "";
      // An empty or null source name stores the empty string; otherwise the value is the source
      // name, a space and the current time stamp.
      if (fromNameValue != null && fromNameValue.length() > 0) {
          value = fromNameValue + " " + getFormattedTodayDate();
      }
      //set the Lead Name Value
      AdfmfJavaUtilities.setELValue(attribute, value);
    }
    } catch (Exception e) {
      // DO NOTHING
    }
    }    
    
    //get the today's date with the given format
    public static String getFormattedTodayDate(){
        // Month/day/four-digit year, then the 12-hour clock hour, minutes and the AM/PM marker, in
        // the default locale and time zone.
        String df = "MM/dd/yyyy hh:mm a";
        // A new formatter is built on each call, so no formatter instance is shared between
        // callers.
        DateFormat sdf = new SimpleDateFormat(df);
        Calendar today = Calendar.getInstance();
        return sdf.format(today.getTime());
}
    
    //bean property onValue Change
    public String getLeadNameOnValueChange() {
            // Always returns the empty string, so the property gives the page nothing; the change
            // work happens in leadNameOnValueChange.
            return "";
        }

    // Fills in an empty lead name from the primary contact name and today's date.
    public void leadNameOnValueChange(ValueChangeEvent valueChangeEvent) {
       // Any failure, such as a non-String binding value, is logged at info level and the field is
       // left as it was.
       try {
         String leadNameValue =
         (String)AdfmfJavaUtilities.getELValue("#{bindings.Name.inputValue}");
         // Runs only while Name is null or blank, so an existing lead name is never replaced.
         if(leadNameValue==null || leadNameValue.trim().length()==0){
             String contactNameValue = (String)AdfmfJavaUtilities.getELValue("#{bindings.PrimaryContactPartyName.inputValue}");
             // A blank contact name leaves Name empty; otherwise Name becomes the contact name, a
             // space and the current time stamp.
             if(contactNameValue!=null && contactNameValue.trim().length()>0){
                 AdfmfJavaUtilities.setELValue("#{bindings.Name.inputValue}",contactNameValue
             + " " + getFormattedTodayDate());
             }
         }
       } catch (Exception e) {
         // The localized message is appended directly after the text, with no separator.
         if(logger.isLoggable(Level.INFO)){
         if(logger.isLoggable(Level.INFO)){
           logger.info("Unable to set lead name" + e.getLocalizedMessage());
           }
         }
       }  
    }
    
    //This method is used to launch the Large Action popup.
    public static void lovLargeAction(ActionEvent event) {
      // The pageFlowScope value is passed as the single argument to the JavaScript function
      // popupUtilsShowPopup in the current feature; a null value shows no popup.
      String lovLargeAction = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.lovLargeAction}");
      if(lovLargeAction!=null){
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),"popupUtilsShowPopup",new Object[] {lovLargeAction});
      }
    }

    /*
     * Sets given attributes for an Activity tab. 
     * This is similar to setOneToOneRelationship
     * but attributes are for tabs instead of normal
     * pages hence they are in applicationScope
     * instead of pageFlowScope
     * 
     * @param otherAttributesNames
     */
    public static void setOneToOneRelationshipTab(String otherAttributesNames) {
        // Reads the pick from applicationScope; the parent attribute is written only for a real
        // pick, as in setOneToOneRelationship.
        String pickedId =
        (String)AdfmfJavaUtilities.getELValue("#{applicationScope.pickedId}");
        String parentAttributeId =
        (String)AdfmfJavaUtilities.getELValue("#{applicationScope.parentIdAttribute}");
        if(pickedId!=null && !"".equals(pickedId) && !"no_selection_made".equals(pickedId))
        AdfmfJavaUtilities.setELValue("#{bindings." + parentAttributeId +".inputValue}", pickedId);
        
        if(otherAttributesNames!=null && otherAttributesNames.length() > 0){
            String otherAttributesValues =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.pickedOtherAttributesValues}");
            // Values that are null, empty or the sentinel "no_selection_made" leave the other
            // attributes unchanged.
            if(otherAttributesValues!=null && otherAttributesValues.length() > 0 && !"no_selection_made".equals(otherAttributesValues)){
                List<String> names=CustomMethodBean.splitByAndOperator(otherAttributesNames);
                List<String> values=CustomMethodBean.splitByAndOperator(otherAttributesValues);
                for (int i = 0; i < names.size(); i++) {
                    String attribute = null;
                    // Names come in three forms: full EL is used as is, a name that starts with
                    // applicationScope or pageFlowScope is wrapped as "#{...}" (so
                    // "applicationScope.x" becomes "#{applicationScope.x}"), and any other name
                    // becomes a binding input value.
                    if(names.get(i).startsWith("#{")) {
                        attribute = names.get(i);
                    } else if(names.get(i).startsWith("applicationScope") || names.get(i).startsWith("pageFlowScope")) {
                        attribute = "#{" + names.get(i) + "}";
                    } else {
                        attribute = "#{bindings." + names.get(i) + ".inputValue}";
                    }
                    String value;
                    // Missing values become the empty string, as in setOneToOneRelationship.
                    if(i>=values.size()) 
                        value = "";
                    else
                        value = values.get(i);
                    AdfmfJavaUtilities.setELValue(attribute, value);
                }
            }
        }
    }
    
    
    /**
     * Runs the prepareDataForSuggestionsForContacts binding action, then copies
     * pageFlowScope.relatedData into applicationScope.relatedData so that scope can read it too.
     */
    public void prepareDataForSuggestionsForContacts(){
        try {
            if(logger.isLoggable(Level.INFO)){
            logger.info("** prepareDataForSuggestionsForContacts " );
            }
            MethodExpression invokeMethod =
                AdfmfJavaUtilities.getMethodExpression("#{bindings.prepareDataForSuggestionsForContacts.execute}",
                                                       null, new Class[] {  });
            ELContext context = AdfmfJavaUtilities.getELContext();
            invokeMethod.invoke(context, null);
            if(logger.isLoggable(Level.INFO)){
            logger.info((String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.relatedData}"));
            }
            // The copy reads relatedData only after the action has run, so it takes whatever the
            // action left in pageFlowScope.
            AdfmfJavaUtilities.setELValue("#{applicationScope.relatedData}",AdfmfJavaUtilities.getELValue("#{pageFlowScope.relatedData}"));
        } catch (Exception e) {
            // A failure is logged at severe level and printed; applicationScope.relatedData then
            // keeps its previous value unless the failure came from the copy itself.
            if(logger.isLoggable(Level.SEVERE)){
            logger.severe(e.getMessage());
            }
            e.printStackTrace();
        }
    }
    
    /**
     * Same steps as prepareDataForSuggestionsForContacts, but the
     * prepareDataForSuggestionsForResources action fills relatedData.
     */
    public void prepareDataForSuggestionsForResources(){
        try {
            if(logger.isLoggable(Level.INFO)){
            logger.info("** prepareDataForSuggestionsForResources " );
            }
            MethodExpression invokeMethod =
                AdfmfJavaUtilities.getMethodExpression("#{bindings.prepareDataForSuggestionsForResources.execute}",
                                                       null, new Class[] { });
            ELContext context = AdfmfJavaUtilities.getELContext();
            invokeMethod.invoke(context, null);
            if(logger.isLoggable(Level.INFO)){
            logger.info((String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.relatedData}"));
            }
            // Copies pageFlowScope.relatedData, the same variable the contacts method uses, so the
            // later of the two calls decides the applicationScope value.
            AdfmfJavaUtilities.setELValue("#{applicationScope.relatedData}",AdfmfJavaUtilities.getELValue("#{pageFlowScope.relatedData}"));
        } catch (Exception e) {
            if(logger.isLoggable(Level.SEVERE)){
            logger.severe(e.getMessage());
            }
            e.printStackTrace();
        }
    }

}
