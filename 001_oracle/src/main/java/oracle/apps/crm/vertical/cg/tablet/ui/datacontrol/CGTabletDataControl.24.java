package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.tablet.ui.bean.__ORACO__RouteInventory_c.TabRouteInventory;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__RouteInventory_c.RouteInventoryBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.MandatoryFieldException;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

/**
 * Tablet data control for consumer-goods screens: no-service visits, route inventory saves,
 * list-of-values fetches, and organization edits that must be copied onto dependent activity
 * records.
 */
public class CGTabletDataControl extends CGBaseDataControl
{
    private final Class LOG_CLASS = getClass();
    
    public static final ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    /**
     * Handles the No Service cancel event from the UI.
     *
     * This stores the no-service reason on the current activity and sets the
     * visit status to "Not Serviced".
     *
     * @return the outcome
     */
    public String commitNoService() {
        String LOG_METHOD = "commitNoService()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        boolean beforeSaveFailure = false;
        
        try
        {
            StringBuilder scriptOutcomeMsgs = new StringBuilder();
            String cancelReason = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.noServiceProvidedReasonCode}");
            // A missing reason stops the method before any activity is loaded or changed. The
            // empty outcome keeps the page open.
            if (StringUtils.isEmpty(cancelReason))
            {
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                    "navigator.notification.alert",
                    new Object[]
                    { "Please provide a reason for No Service Provided", null,resourceBundle.getString("Header.Warning1"), resourceBundle.getString("Action.OK3") });
                return "";
            }            
            
            CollectionOfPersistenceObjects currentActivity = (CollectionOfPersistenceObjects)super.get("ActivityDetail");
            
            //if no activity is loaded yet, fetch it by its id
            if (CommonUtilBean.isEmpty(currentActivity))
            {            
                String activityId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.currentActivityId}");
                // The fetch below uses queryByActivityId, which reads the id from
                // mCurrentActivityId. The page-flow value is copied there first so the query can
                // find it.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.mCurrentActivityId}", activityId);
                ArrayList<String> queryNames = new ArrayList<String>();
                queryNames.add("queryByActivityId");
                // The range 0..1 fetches a single activity, because only the first record is
                // edited.
                fetchObjects("ActivityDetail", queryNames, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
            
                currentActivity = (CollectionOfPersistenceObjects)super.get("ActivityDetail");
                
                // If the fetch still returns nothing, the method gives up quietly with only a log
                // entry and no alert to the user.
                if (CommonUtilBean.isEmpty(currentActivity))
                {
                    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Activity collection is still empty ");
                    return "";
                }                
            }
            
            
            //put the changes on the first activity object
            PersistenceObject activityPO = (PersistenceObject)currentActivity.get(0);
            if (null != activityPO)
            {
                // put_internal is used for both fields, so the reason and the visit status are
                // written as one pair on the first activity only; any further activities in the
                // collection are left unchanged.
                activityPO.put_internal("__ORACO__NoServiceReason_c", cancelReason);
                activityPO.put_internal("__ORACO__VisitStatusFCL_c", "ORA_ACO_VISIT_STATUS_NSERVICED");
            }
            
            //commit the changes down
            super.put("ActivityDetail", currentActivity);
            
            // The commit runs only when raiseBeforeSaveEvent returns false. A true result is
            // treated as a blocking script outcome, so nothing is committed and the page stays
            // open.
            if (!this.raiseBeforeSaveEvent("Activity", "ActivityDetail", 0, scriptOutcomeMsgs)) {
                // ActivityDetail is committed before ActivityMaster, and the after-save event
                // fires only after both commits have run.
                super.commitType("ActivityDetail");
                super.commitType("ActivityMaster");
                this.raiseAfterSaveEvent("Activity", "ActivityDetail", 0, scriptOutcomeMsgs);
            }
            else {
                beforeSaveFailure = true;
            }
            
            // Script messages are shown whether the save went through or was blocked, so the user
            // sees why a before-save script stopped it.
            if (scriptOutcomeMsgs.length() > 0) {
                String messages = scriptOutcomeMsgs.toString();
                ScriptingUtil.showAlert(messages);
            }
            
            
        }
        catch (Exception e)
        {
            // Any exception is logged and swallowed. beforeSaveFailure is still false at that
            // point, so the user is sent "Back" even though nothing may have been saved.
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        
        // An empty outcome keeps the user on the current page. "Back" navigates away.
        if (beforeSaveFailure) {            
            return "";
        }
        else {
            return "Back";
        }
        
    }

    /**
     * Converts a String or Integer value to an int; null or unparsable
     * strings give 0.
     */
    private int getIntegerValue(Object obj)
    {
        if (null == obj)
            return 0;
        
        int DEFAULT_VALUE = 0;
        int value = DEFAULT_VALUE;
        if (obj instanceof String)
        {
            try
            {
                value = Integer.parseInt((String)obj);
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            value = (Integer)obj;
        }
        
        return value;
    }
    
    private String getAsString(Object obj)
    {
        if (null == obj) {
            return null;
        }
        
        return obj.toString();
    }
    


    /**
     * Only the person and resource lists get the merged fetch. The resource list has no direct
     * query and relies on the association alone.
     */
    private void fetchObjectsForListOfValues(String type)
    {
        if ("PersonSelectOneListOfValues".equals(type))
        {
            fetchObjectsForListOfValues(type, "Account_f", "Relationship", "SubjectPartyId", "PartyId");
        }
        else if ("ResourceSelectOneListOfValues".equals(type))
        {
            fetchObjectsForListOfValues(type, null, "SalesTeamMember", "ResourceId", "PartyId");
        }
        else 
        {
            //just use the vanilla fetch
            super.fetchObjects();
        }
    }
    
    /**
     * Builds the list of values for a type from two sources and merges them without duplicate ids.
     * The direct query, when given, contributes every row it returns. The association list on the
     * first OrganizationDetail record contributes only the ids it names. For example, if the
     * direct query gives ids {A, B} and the association lists {B, C}, C is fetched and added and B
     * is skipped. Both fetches are capped at rows 0..499.
     */
    private void fetchObjectsForListOfValues(String type, String directQuery, String associationName, String associatedObjIdField, String targetObjIdField)
    {
        Object filterObjectId = AdfmfJavaUtilities.getELValue("#{applicationScope.filterObjectId}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.filterObjectId}", filterObjectId);
        // The same filter id is published under two page-flow names because different queries read
        // different names.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", filterObjectId);   
        
        CollectionOfPersistenceObjects pos = null;
        Set<String> targetObjectIds = new HashSet<String>();
        
        //query from N to N
        if (null != directQuery)
        {
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add(directQuery);
            fetchObjects(type, queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
            pos = (CollectionOfPersistenceObjects)super.get(type);
            
            //pull out the ids of the objects we queried
            if (null != pos) 
            {
                for (PersistenceObject po: pos)
                {
                    // The id set is seeded here so that ids found through the association are not
                    // added a second time.
                    String targetObjectId = (String)po.get(targetObjIdField);
                    targetObjectIds.add(targetObjectId);
                }
            }
        }
        
        //traverse from 1 to N.  ie, the relationship is stored on the associated side (for example, the team info is on Account)
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        fetchObjects("OrganizationDetail", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        CollectionOfPersistenceObjects detailRecords = (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
        
        List<String> associatedObjectIds = new ArrayList<String>();
        if ((null != detailRecords) && (detailRecords.isEmpty() == false))
        {
            PersistenceObject detailRecord = (PersistenceObject)detailRecords.get(0);
            
            //if we have no associated objects, there is nothing to collect
            if (null == detailRecord.get(associationName))
            {
                
            }
            else
            {
                List<PersistenceObject> associatedObjList = (List)detailRecord.get(associationName);
                
                if (null != associatedObjList) {
                    for (PersistenceObject assocPo: associatedObjList)
                    {
                        String targetObjectId = (String)assocPo.get(associatedObjIdField);
                        
                        //don't add to our list if we've already seen it
                        if (!targetObjectIds.contains(targetObjectId))
                        {
                            associatedObjectIds.add(targetObjectId);
                            targetObjectIds.add(targetObjectId);
                        }
                    }
                }
            }
            
            //only fetch if we need to
            if (!associatedObjectIds.isEmpty())
            {
                // queryNames here holds "default", not the direct query, so this fetch returns the
                // type unfiltered. It is narrowed to the associated ids below.
                fetchObjects(type, queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
                CollectionOfPersistenceObjects newPos = (CollectionOfPersistenceObjects)super.get(type);
                
                //now, filter down our result with what we expect it to be
                if ((null != newPos) && (newPos.isEmpty() == false))
                {
                    // Matching rows are collected first and removed afterwards, because removing
                    // while iterating the collection could fail.
                    List<PersistenceObject> removalList = new ArrayList<PersistenceObject>(); //we can't remove while we're iterating
                    for (PersistenceObject po: newPos)
                    {
                        if (!associatedObjectIds.contains(po.get(targetObjIdField)))
                        {
                            removalList.add(po); 
                        }
                    }
                    
                    newPos.removeAll(removalList);
                    
                    if (null != pos)
                    {
                        // Appends the filtered rows to the direct-query result. That result is
                        // already free of the same ids because of the seeded set.
                        pos.addAll(newPos);
                    }
                    else
                    {
                        pos = newPos;
                    }
                }
            }

        }
        
        // pos can be null, for example with no direct query and no associated ids. In that case
        // null is stored for the type.
        super.put(type, pos);
    }
    
    public String saveMyInventoryActualCount()
    {
        String LOG_METHOD = "saveMyInventoryActualCount()";
        try {
            // The tablet bean validates the entered counts first. If validation fails, the empty
            // outcome keeps the page open and nothing is saved.
            TabRouteInventory tabRouteInventory = (TabRouteInventory)AdfmfJavaUtilities.getELValue("#{viewScope.TabRouteInventoryBean}");
            boolean valid = tabRouteInventory.validateActualCount();
            
                       
            if (!valid) {
                return "";
            }
            
            RouteInventoryBean  routeInventoryBean = (RouteInventoryBean)AdfmfJavaUtilities.getELValue("#{viewScope.RouteInventoryBean}");
            
            
            // The outcome is whatever the shared inventory bean returns for the save.
            return routeInventoryBean.actualCountSaveActionListener();
            
        }
        catch (Exception e)
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD , e);
            
        }
        
        return "";
        
    }

    public String saveReloadRouteInventory()
    {
        // This log name differs from the method name, so log searches must use
        // "saveReloadInventory()".
        String LOG_METHOD = "saveReloadInventory()";
        try
        {
            TabRouteInventory tabRouteInventory =
                (TabRouteInventory)AdfmfJavaUtilities.getELValue("#{viewScope.TabRouteInventoryBean}");
            boolean valid = tabRouteInventory.validateReloadLoadCount();

            if (!valid)
            {
                return "";
            }

            RouteInventoryBean routeInventoryBean =
                (RouteInventoryBean)AdfmfJavaUtilities.getELValue("#{viewScope.RouteInventoryBean}");


            // A fresh ActionEvent is passed only because the listener signature requires one.
            routeInventoryBean.loadSaveActionListener(new ActionEvent());
            return "Back";
                      
        }
        catch (Exception e)
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        return "";
    }
    
    public String saveReloadInventoryUnloadCount()
    {
        String LOG_METHOD = "saveReloadInventoryUnloadCount()";
        try
        {
            TabRouteInventory tabRouteInventory =
                (TabRouteInventory)AdfmfJavaUtilities.getELValue("#{viewScope.TabRouteInventoryBean}");
            boolean valid = tabRouteInventory.validateReloadUnloadCount();
           
            if (!valid)
            {
                return "";
            }

            RouteInventoryBean routeInventoryBean =
                (RouteInventoryBean)AdfmfJavaUtilities.getELValue("#{viewScope.RouteInventoryBean}");
            routeInventoryBean.unloadSaveActionListener(new ActionEvent());
            return "save";
        }
        catch (Exception e)
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        return "";
    }
    

    /**
     * Filled by populateCalculatedFieldsForOrganization when the account name changes, and emptied
     * after every updateTargetTypes run.
     */
    private List<String> targetTypesToBeUpdated = new ArrayList<String>();
    private static final String showQuantErrorMessage =
        "showQuantErrorMessage";
    private static final String quantErrorMessage =
        "quantErrorMessage";
    /**
     * Saves the object.
     * 
     * @return the outcome
     */
    public String saveObject() {
        String LOG_METHOD = "saveObject()";
                
        String SAVE_ACTION = "Save";
        String action = null;
        String isAccountCreate =             (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.IsAccountCreate}");
        
          // An account being created skips validateObject here and goes through
          // commitOrganizationDetail instead.
          if ("Y".equals(isAccountCreate))
        {
            
              action = commitOrganizationDetail();    
        }
        else
        {   
        
            // validateObject returns the action only when every record passes validation. On
            // failure the action stays null.
            if (SAVE_ACTION.equals(validateObject(SAVE_ACTION))) {
                
                try
                {
                    action = super.commit(SAVE_ACTION);
                    // An organization save always navigates back, whatever outcome commit
                    // returned.
                    if ("OrganizationDetail".equals(typeNameList[0])) {
                        action = "Back";
                    }
                    providerChangeSupport.fireProviderRefresh(typeNameList[0]);
                    AdfmfJavaUtilities.flushDataChangeEvent();
                    
                    // Dependent types are updated only after the main commit, so the new name is
                    // already saved before it is copied into them.
                    if (null != targetTypesToBeUpdated && targetTypesToBeUpdated.size() > 0) {
                        updateTargetTypes();
                    }
                    
                }
                catch (Exception e)
                {
                    CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                }
                
                
            }
        
        }
        
        return action;
    }
    
    private void updateTargetTypes()
    {
        String LOG_METHOD = "updateTargetTypes()";
        try 
        {            
            // Only an OrganizationDetail save propagates its name. The list is still cleared in
            // the finally block for any type.
            if ("OrganizationDetail".equals(typeNameList[0]))
            {
                CollectionOfPersistenceObjects collection = (CollectionOfPersistenceObjects)super.get(typeNameList[0]);
                if ( null != collection)
                {
                    PersistenceObject po = (PersistenceObject)collection.get(0);
                    Object tgtObjectId = po.get("PartyId");
                    Object tgtObjectName = po.get("PartyUniqueName");
                    
                    // Both the id and the name must be present, otherwise nothing is updated.
                    if (null != tgtObjectId && null != tgtObjectName) 
                    {
                        for (String type : targetTypesToBeUpdated)
                        
                        {
                       
                            if (type.equals("ActivityMaster"))
                            {
                                // The default ActivityMaster query reads accountId, so it is set
                                // before the fetch inside updateTargetObjectName.
                                AdfmfJavaUtilities.setELValue("#{pageFlowScope.accountId}",tgtObjectId);
                                String tgtObjectIdField = "AccountId";
                                String tgtObjectNameField = "AccountName";
                                String queryName = null;
                                updateTargetObjectName(type, queryName, tgtObjectIdField, 
                                                       tgtObjectNameField, (String)tgtObjectId, 
                                                       (String)tgtObjectName);
                            }
        
                        }
                    } 
                    
                }
                
            }
        } 
        catch (Exception e)
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            return;
        }
        finally
        {
            targetTypesToBeUpdated.clear();
        }
        
    }
    
    /**
     * Rewrites the name field on every fetched row whose id field matches. It commits only if at
     * least one row changed, so no empty commit is made. Only rows 0..499 are examined.
     */
    private void updateTargetObjectName(String typeName, String queryName, String tgtObjectIdField, String tgtObjectNameField, String tgtObjectId, String tgtObjectName)
    {
        String LOG_METHOD = "updateTargetObjectName()";
        try 
        {
            boolean updated = false;
            ArrayList<String> queryNames = new ArrayList<String>();
            if (null != queryName) 
            {
                queryNames.add(queryName);
            } 
            else 
            {
                queryNames.add("default");
            }
            
            fetchObjects(typeName, queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
            
            CollectionOfPersistenceObjects srcCollection  =
                (CollectionOfPersistenceObjects)super.get(typeName);
            if ( null != srcCollection) {
                for (int i = 0; i < srcCollection.size(); i++) 
                {
                    PersistenceObject po = (PersistenceObject)srcCollection.get(i);
                    Object existingId = po.get(tgtObjectIdField);
                    // The target id is a String, so an id stored as another type never matches.
                    if (null != existingId && existingId.equals(tgtObjectId)) {
                        po.put(tgtObjectNameField, tgtObjectName);
                        updated = true;
                    }
                }
            }
            
            if (updated) {
                super.commitType(typeName);
            }
        } 
        catch (Exception e)
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }
 
    /**
     * This method populate the CountriesLOV POJO collection. 
     * */
    private void fetchCountriesLOV() {
        
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        fetchObjects("CountriesLOV", queryNames);
    }
    
    /**
     * Identify if the input collection of Phone Components(CountryCode, AreaCode, PhoneNumber) is empty or not. 
     * If the collection is empty, this method populates the collection with the default value based on Logged-In users Mobile country code.
     * */
    public void setDefaultCountry(){
        try
        {
            fetchCountriesLOV();
            TypeLibrary.getInstance();
            String[] attrNames;
            String typeName = typeNameList[0];

            CollectionOfPersistenceObjects pos =
                (CollectionOfPersistenceObjects)super.get(typeNameList[0]);

            String defaultCountryCode = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.CustomMethodBean.loggedInUserPhoneCountryCode}");

            if (null != pos && !pos.isEmpty())
            {
                PersistenceObject po = (PersistenceObject)pos.get(0);
                attrNames = TypeLibrary.getInstance().getTypeDefinition(typeName).getAttributeNames();
                for (String attribute : attrNames)
                {
                    String value = (String)po.get(attribute);

                    String suffix = "CountryCode";

                    if (attribute.endsWith(suffix))
                    {
                        String countryCodeValue = (String)po.get(attribute);
                        countryCodeValue = (null == countryCodeValue) ? "" : countryCodeValue;

                        // indexOf finds the first "CountryCode", so a prefix that itself contains
                        // that word would be cut short.
                        String prefix = attribute.substring(0, attribute.indexOf(suffix));
                        String areaCodeAttribute = prefix + "AreaCode";
                        String areaCodeValue = (String)po.get(areaCodeAttribute);
                        areaCodeValue = (null == areaCodeValue) ? "" : areaCodeValue.trim();
                        String numberAttribute = prefix + "Number";
                        String phoneNumberValue = (String)po.get(numberAttribute);
                        phoneNumberValue = (null == phoneNumberValue) ? "" : phoneNumberValue.trim();
                        // Take default Country Code only if all 3 (country code, area code, number) are empty.
                        if (true == areaCodeValue.isEmpty() && true == phoneNumberValue.isEmpty() &&
                            true == countryCodeValue.isEmpty())
                        {
                            // Both the binding and the record are set, so the screen shows the
                            // default and the saved record carries it.
                            AdfmfJavaUtilities.setELValue("#{bindings." + attribute +
                                                          ".inputValue}",
                                                          defaultCountryCode);
                            po.put(attribute, defaultCountryCode);
                        }
                    }
                }

            }
        }catch(Exception e){}
    }
    
    /**
     * Identify if the input collection of Phone Components(CountryCode, AreaCode, PhoneNumber) is empty or not. 
     * If both the Area Code and the Phone Number are empty, we don't want to save the country code to the Database. 
       In that case , this method assigns "NULL" to the country code POJO's value, so as to make it blank in Database.
     * */
    public void validateInputValues(){
        try{
        TypeLibrary.getInstance();
        String[] attrNames;
        String typeName = typeNameList[0];

        CollectionOfPersistenceObjects pos =
            (CollectionOfPersistenceObjects)super.get(typeNameList[0]);

        String defaultCountryCode = "1";

        if (null != pos && !pos.isEmpty())
        {
            PersistenceObject po = (PersistenceObject)pos.get(0);
            attrNames = TypeLibrary.getInstance().getTypeDefinition(typeName).getAttributeNames();
            for (String attribute : attrNames)
            {
                String value = (String)po.get(attribute);

                String suffix = "CountryCode";

                if (attribute.endsWith(suffix))
                {
                    String countryCodeValue = (String)po.get(attribute);
                    countryCodeValue = (null == countryCodeValue) ? "" : countryCodeValue;

                    String prefix = attribute.substring(0, attribute.indexOf(suffix));
                    String areaCodeAttribute = prefix + "AreaCode";
                    String areaCodeValue = (String)po.get(areaCodeAttribute);
                    areaCodeValue = (null == areaCodeValue) ? "" : areaCodeValue.trim();
                    String numberAttribute = prefix + "Number";
                    String phoneNumberValue = (String)po.get(numberAttribute);
                    phoneNumberValue = (null == phoneNumberValue) ? "" : phoneNumberValue.trim();
                    // Clear the Country Code when both the AreaCode and the Phone Number are empty
                    if ( false == countryCodeValue.isEmpty() &&
                        true == areaCodeValue.isEmpty() && true == phoneNumberValue.isEmpty() )
                    {

                        po.put(attribute, null);
                    }
                }
            }

        }
        }catch(Exception e){}

    }

    /**
     * Validates the object for mandatory fields.
     * 
     * @param action the action
     * 
     * @return the outcome, or an empty string if validation fails
     */
    public String validateObject(String action)
    {    
        try
        {
            // Country codes are cleared first, so a lone country code does not count as data
            // during validation.
            validateInputValues();
            CollectionOfPersistenceObjects collection = (CollectionOfPersistenceObjects) super.get(typeNameList[0]);
            TypeLibrary.getInstance();

            if (collection != null)
            {
                PersistenceObject po;

                for (int i = (collection.size()-1); i >=0  ; i--)
                {
                    po = (PersistenceObject)collection.get(i);
                    if (!po.validate())
                    {
                        throw new MandatoryFieldException();
                    }
                }
            }
            return action;
        }
        catch(Exception e)
        {
            return "";
        }
    }
    
    /**
     * Synchronize the organization name with the display name and build the
     * formatted primary address
     */
    public void populateCalculatedFieldsForOrganization()
    {
        String LOG_METHOD = "populateCalculatedFieldsForOrganization()";
        try
        {
            if (typeNameList != null) 
            {
                String typeName = typeNameList[0];

                CollectionOfPersistenceObjects collection =
                    (CollectionOfPersistenceObjects)super.get(typeName);

                if (collection != null && collection.size() > 0)
                {
                    PersistenceObject po = (PersistenceObject)collection.get(0);
                    if (null != po)
                    {
                        Object partyUniqueNameObj =
                            po.get("PartyUniqueName");
                        if (null != partyUniqueNameObj)
                        {
                            String partyUniqueName =
                                (String)partyUniqueNameObj;
                            String updatedPartyUniqueName = partyUniqueName;
                            // lastIndexOf keeps only the final parenthesised part as the suffix.
                            int endIndex = partyUniqueName.lastIndexOf("(");
                            if (0 <= endIndex)
                            {
                                String suffix =
                                    partyUniqueName.substring(endIndex);
                                updatedPartyUniqueName =
                                        (String)po.get("OrganizationName") +
                                        " " + suffix;
                            }
                            else
                            {
                                updatedPartyUniqueName =
                                        (String)po.get("OrganizationName");
                            }

                            if (partyUniqueName.equals(updatedPartyUniqueName) ==
                                false)
                            {
                                po.put("PartyUniqueName",
                                       updatedPartyUniqueName);
                                Object partyId = po.get("PartyId");
                                AdfmfJavaUtilities.setELValue("#{pageFlowScope.updatedAccountId}",
                                                              partyId);
                                AdfmfJavaUtilities.setELValue("#{pageFlowScope.updatedAccountName}",
                                                              updatedPartyUniqueName);
                                targetTypesToBeUpdated.add("ActivityMaster");
                            }
                        }

                     // Only the first primary address is formatted.
                     ArrayList <PersistenceObject> primaryAddressSet = (ArrayList <PersistenceObject>) po.get("PrimaryAddress");
                     if(primaryAddressSet!=null && primaryAddressSet.size()>0){
                     PersistenceObject primaryAddress = (PersistenceObject)primaryAddressSet.get(0);
                    
                     String formattedAddress = "";
                     boolean valueAdded = false;
                     if(primaryAddress!=null){
                         
                         if(primaryAddress.containsKey("AddressLine1")){
                             Object value = primaryAddress.get("AddressLine1");
                             // Only non-empty String parts are used. Each part after the first is
                             // preceded by " ,", for example "1 Main St ,Springfield ,IL".
                             if(value!=null && value instanceof String && value.toString().length()>0){
                                 formattedAddress+=value;
                                 valueAdded = true;

                             }
                         }                      
                         if(primaryAddress.containsKey("AddressLine2")){
                             Object value = primaryAddress.get("AddressLine2");
                             if(value!=null && value instanceof String && value.toString().length()>0){
                                 if(valueAdded){
                                     formattedAddress += " ,";
                                 }
                                 formattedAddress+=value;
                                 valueAdded = true;

                             }
                         }  
                         if(primaryAddress.containsKey("City")){
                             Object value = primaryAddress.get("City");
                             if(value!=null && value instanceof String && value.toString().length()>0){
                                 if(valueAdded){
                                     formattedAddress += " ,";
                                 }
                                 formattedAddress+=value;
                                 valueAdded = true;

                             }
                         }  
                         if(primaryAddress.containsKey("State")){
                             Object value = primaryAddress.get("State");
                             if(value!=null && value instanceof String && value.toString().length()>0){
                                 if(valueAdded){
                                     formattedAddress += " ,";
                                 }
                                 formattedAddress+=value;
                                 valueAdded = true;

                             }
                         }  
                         if(primaryAddress.containsKey("PostalCode")){
                             Object value = primaryAddress.get("PostalCode");
                             if(value!=null && value instanceof String && value.toString().length()>0){
                                 if(valueAdded){
                                     formattedAddress += " ,";
                                 }
                                 formattedAddress+=value;
                                 valueAdded = true;

                             }
                         }                                                  
                         
                         }
                         // FormattedAddress is left untouched when no part has a value, so an
                         // earlier value is not cleared.
                         if(valueAdded){
                             primaryAddress.put("FormattedAddress",formattedAddress);    
                         }
                    }                    
                  }                  
               }
            }
        } 
        catch (Exception e) 
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }
    
}
