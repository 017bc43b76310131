/*
 * Backs mobile pages with helpers that pages reach through EL: action and value-change listeners,
 * EL-evaluated getters, and map-shaped getters whose overridden get lets a page pass several
 * arguments through chained bracket lookups. Most methods read and write pageFlowScope, viewScope
 * and applicationScope values and run data-control bindings by building EL strings such as
 * #{bindings.X.execute}, so what they do depends on which bindings the current page defines. The
 * master-list methods share one pattern: note the selected position, run a fetch or reload
 * binding, then find again the row whose keyAttribute equals pageFlowScope.itemKey and make it the
 * selected row. Private methods build an outbound interaction record from scope values and post it
 * as JSON text, and the rest drive JavaScript functions in the web container, email the log file
 * and hold notification-type state that fires property changes.
 */
package oracle.apps.crm.mobile.ui.bean;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.el.ELContext;
import javax.el.MethodExpression;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.amx.event.FilmStripPageChangeEvent;
import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.javax.faces.model.SelectItem;
import oracle.adfmf.json.JSONException;
import oracle.adfmf.json.JSONObject;
import oracle.adfmf.util.Utility;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.mobile.ui.bean.serviceRequest.SRCustomBean;
import oracle.apps.crm.mobile.ui.bean.serviceRequest.SRRestBean;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.ADFMobileLogger;

public class ComponentsUtil {

    /**
     * Localized labels read by key; getSortOrderItems takes its two labels from here.
     */
    private static ResourceBundle resourceBundle = 
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.mobile.ui.resourcebundle.ViewControllerBundle");
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(ComponentsUtil.class);

    /**
     * Attribute name shared by the contact persistence object and the JSON payload key, so the
     * lookup and the payload field stay in step.
     */
    private static final String ACCOUNT_PARTY_ID = "AccountPartyId";
    /**
     * Service name and path handed to SRRestBean.generatePost when an interaction is posted.
     */
    private static final String SERVICE_API = "serviceApi";
    private static final String INTERACTIONS = "/interactions/";
    /**
     * Values of applicationScope.outboundType compared by getChannelTypeCd and launchSmsApp; TEXT
     * below only starts the SMS app and maps to no channel code.
     */
    private static final String CHANNEL_TYPE_EMAIL = "EMAIL";
    private static final String CHANNEL_TYPE_CALL = "CALL";
    private static final String CHANNEL_TYPE_SMS = "SMS";
    /**
     * Channel codes written to the payload: EMAIL maps to the email code, CALL to the phone code
     * and SMS to the chat code.
     */
    private static final String CHANNEL_TYPE_CD_EMAIL = "ORA_SVC_EMAIL";
    private static final String CHANNEL_TYPE_CD_PHONE = "ORA_SVC_PHONE";
    private static final String CHANNEL_TYPE_CD_CHAT = "ORA_SVC_CHAT";
    /**
     * Fixed direction, description and status codes used for every posted interaction.
     */
    private static final String DIRECTION_CD_OUTBOUND = "ORA_SVC_OUTBOUND";
    private static final String ORA_SVC_CRM = "ORA_SVC_CRM";
    private static final String ORA_SVC_MOBILE = "ORA_SVC_MOBILE";
    private static final String ORA_SVC_CLOSED = "ORA_SVC_CLOSED";
    private static final String CHANNEL_TYPE_TEXT = "TEXT";

    /**
     * Calls the container JavaScript function showAlertPopup in the current feature with no
     * arguments; the event is not read.
     */
    public void showAlertPopup(ActionEvent actionEvent) {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                  "showAlertPopup", new Object[] { });
    }

    /**
     * Null-tolerant text for pages: returns "" for null and the value unchanged otherwise,
     * whitespace included.
     */
    public String getAsString(String value) {
        if (value == null) {
            return "";
        } else {
            return value;
        }
    }

    /**
     * Wraps the text in #{...} and evaluates it only for what the evaluation triggers, such as a
     * bean getter's work; the result is discarded, and null or empty input does nothing. For
     * "bean.refresh" it evaluates #{bean.refresh}.
     */
    public void getAsEL(String value) {
        if (value != null && value.length() > 0) {
            value = "#{" + value + "}";
            AdfmfJavaUtilities.getELValue(value);
        }
    }

    /**
     * Returns the text wrapped as an EL expression without evaluating it; null comes back as null
     * and "" as "", and text that is already wrapped is wrapped again, so "#{a}" becomes
     * "#{#{a}}".
     */
    public String getAsELString(String value) {
        if (value != null && value.length() > 0) {
            value = "#{" + value + "}";
        }
        return value;
    }

    /**
     * Trims an optional EL string, adds #{...} only when it is not already wrapped, and evaluates
     * it; then it always tells the container to run handleBlur with "touchmove", even when the
     * input is null or blank.
     */
    public void valueChangeHandler(String vclStr) {
        if (vclStr != null) {
            vclStr = vclStr.trim();
            if (!vclStr.isEmpty()) {
                // check if in expression language and process it
                if (vclStr.startsWith("#{") && vclStr.endsWith("}")) {
                    // do nothing
                } else {
                    // by default, evaluate the string as an expression
                    vclStr = "#{" + vclStr + "}";
                }
                AdfmfJavaUtilities.getELValue(vclStr);

            }
        }        
        // Placed outside the null check so the blur handling runs on every value change.
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                  "handleBlur", new Object[] { "touchmove" });
    }


    /**
     * Asks the container to show the popup registered as ParentBack; the event is ignored.
     */
    public void nativeBack(ActionEvent actionEvent) {
        String BackId = "ParentBack";
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                  "popupUtilsShowPopup", new Object[] { BackId });
    }

    /**
     * Getter form of the back handling: shows the ParentBack popup only when
     * pageFlowScope.relatedFragment is a non-empty string, and always returns "", so a page can
     * bind to it as a value that prints nothing.
     */
    public String getNoAction() {
        String BackId = "ParentBack";
        String relatedFragment = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.relatedFragment}");
        if (relatedFragment != null && !relatedFragment.isEmpty())  {
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                  "popupUtilsShowPopup", new Object[] { BackId });
        }
        return "";
    }

    /**
     * Empty listeners in three signatures so an action, a plain method or a value-change binding
     * can point at a no-op; getDoNothing gives the matching empty value.
     */
    public void doNothing(ActionEvent actionEvent) {

    }

    public void doNothing() {

    }

    public void doNothing(ValueChangeEvent valueChangeEvent) {

    }

    public String getDoNothing() {
        return "";
    }

    /**
     * Handles a tap on a master list item. Navigation named in viewScope.masterListItemAction wins
     * over the binding named in viewScope.masterListItemMethodAction; both are skipped when
     * pageFlowScope.disabled is "y" in any case, and blank or whitespace-only names count as
     * absent.
     */
    public void masterListItemAction(ActionEvent event) {

        String action = (String)AdfmfJavaUtilities.getELValue("#{viewScope.masterListItemAction}");
        String disabled = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.disabled}");
        String methodAction =
            (String)AdfmfJavaUtilities.getELValue("#{viewScope.masterListItemMethodAction}");

        // The INFO guard keeps the extra EL reads for logging from running when INFO is off.
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Item Key :::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}"));
            logger.info("Action ::: " + action);
            logger.info("listAction type :::" +
                        AdfmfJavaUtilities.getELValue("#{pageFlowScope.actionType}"));
        }

        // first try navigation, then check for method actions if configured
        if (action != null && action.trim().length() > 0 && !"y".equalsIgnoreCase(disabled)) {
            // Navigation is handed to the container's adf.mf.api.amx.doNavigation with the action
            // text as the outcome.
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                      "adf.mf.api.amx.doNavigation",
                                                      new Object[] { action });
        } else if (methodAction != null && methodAction.trim().length() > 0 &&
                   !"y".equalsIgnoreCase(disabled)) {
            // The method action is a binding name, so a value of refreshList runs
            // #{bindings.refreshList.execute} with no arguments.
            MethodExpression invokeMethod =
                AdfmfJavaUtilities.getMethodExpression("#{bindings." + methodAction + ".execute}",
                                                       null, new Class[] { });
            ELContext context = AdfmfJavaUtilities.getELContext();
            invokeMethod.invoke(context, null);
        }
    }

    /**
     * Starts the SMS flow through the personSendSMS binding when the outbound channel is SMS or
     * TEXT; getSelectedChannel turns a missing value into "null", so equals can be called on it
     * directly.
     */
    private void launchSmsApp() {

        //Call launch sms app data control here if outbound type is SMS or TEXT
        String selectedChannel = getSelectedChannel();
        if (selectedChannel.equals(CHANNEL_TYPE_SMS) ||
            selectedChannel.equals(CHANNEL_TYPE_TEXT)) {
            AdfmfJavaUtilities.getELValue("#{bindings.personSendSMS.execute}");
        }
    }


    /**
     * Posts an interaction for the current service request when getSrId yields a non-empty id; any
     * exception while building or posting is caught and logged at SEVERE, so callers never see a
     * failure.
     */
    private void logInteraction() {

        String currentlySelectedSrId = getSrId();
        try {
            if (!(currentlySelectedSrId.equals("")) && !(currentlySelectedSrId.equals(null))) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("Logging interaction");
                }
                initiateInteractionRestCall();
            } else {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("Interaction not logged");
                }
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("logInteraction() failed: " + e.getMessage());
            }
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe(e.getStackTrace().toString());
            }
        }

    }

    /**
     * Gathers the interaction fields and posts them. The contact is pageFlowScope.personId as text
     * ("null" when unset); the account comes from getAccountPartyId, with the contact's cached
     * record as fallback when that gives "" or "null".
     */
    private void initiateInteractionRestCall() {
        String accountPartyId = "";
        String ownerResourceId = "";
        String contactId = String.valueOf(AdfmfJavaUtilities.getELValue("#{pageFlowScope.personId}"));

        //Extract value for Account Party Id
        accountPartyId = getAccountPartyId();

        // Fallback reads the AccountPartyId attribute of the contact's record in
        // applicationScope.contactDNCMap; if that fails it is logged and the post still goes ahead
        // with the empty or "null" account.
        if (accountPartyId.equals("") || accountPartyId.equals("null")) {
            try {
                PersistenceObject contactPersistenceObject = getContactPersistenceObject(contactId);
                if (contactPersistenceObject != null) {
                    accountPartyId = contactPersistenceObject.get(ACCOUNT_PARTY_ID).toString();
                }
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("initiateInteractionRestCall() failed: " + e.getMessage());
                }
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("Unable to capture account information");
                }
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe(e.getStackTrace().toString());
                }
            }
        } 
 
        //Get values for OwnerResourceId
        ownerResourceId = getOwnerResourceId();

        String channelTypeCd = getChannelTypeCd();

        String srId = getSrId();
        String description = getDescription();
        String statusCd = getStatusCd();
        String directionCd = getDirectionCd();

        // Status is always closed and direction always outbound, so each post records a finished
        // outbound contact tied to the current service request.
        String interactionPayload =
            constructInteractionPayload(description, channelTypeCd, contactId, ownerResourceId,
                                        accountPartyId, statusCd, directionCd, srId);
        // The JSON text is sent to the interactions path of the serviceApi service.
        SRRestBean.generatePost(SERVICE_API, INTERACTIONS, interactionPayload);
    }

    /**
     * Reads PartyId from the UserSettingsBean singleton and returns it as text.
     */
    private String getOwnerResourceId() {
        UserSettingsBean myBean = UserSettingsBean.getInstance();
        return myBean.get("PartyId").toString();
    }

    /**
     * Fixed description text: "StripeCd: ORA_SVC_CRM SourceCd: ORA_SVC_MOBILE".
     */
    private String getDescription() {
        StringBuilder descriptionBuilder = new StringBuilder();
        String description =
            descriptionBuilder.append("StripeCd: ").append(ORA_SVC_CRM).append(" SourceCd: ").append(ORA_SVC_MOBILE).toString();
        return description;
    }

    private String getStatusCd() {
        return ORA_SVC_CLOSED;
    }

    private String getDirectionCd() {
        return DIRECTION_CD_OUTBOUND;
    }

    /**
     * Looks up a contact's cached record in applicationScope.contactDNCMap. When the contact id is
     * neither "null" nor "" and the map or its entry is missing, fetchContactDNCSettings of
     * MobileDataControl is invoked first and any failure from it ignored. The map is then read
     * again so anything the fetch stored is seen, and the entry for the id is returned, null when
     * there is none.
     */
    private PersistenceObject getContactPersistenceObject(String contactId) {
        HashMap<String, PersistenceObject> contactDNCMap = new HashMap<String, PersistenceObject>();
        if (!"null".equals(contactId) && !"".equals(contactId)) {
            contactDNCMap =
 (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.contactDNCMap}");
            if (contactDNCMap == null || !contactDNCMap.containsKey(contactId)) {
                try {
                    //we are going to do this only for the details of the contact
                    AdfmfJavaUtilities.invokeDataControlMethod("MobileDataControl", null,
                                                   "fetchContactDNCSettings",
                                                   new ArrayList(), null, null);
                } catch (Exception e) {
                    // do nothing in this case because there might not be any rows for the contact
                    // and it will be displayed dynamically
                }
            }
        }
        // The re-read is needed because the map read above may have been null or lacked the
        // contact before the data control ran.
        contactDNCMap =
(HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.contactDNCMap}");
        return contactDNCMap.get(contactId);
    }

    /**
     * Finds the current service request id by trying viewScope.selectedObjectId, then
     * pageFlowScope.parentId, then bindings.SrId.inputValue. String.valueOf turns a missing value
     * into "null", which is why each level tests both "null" and ""; the bindings value is
     * returned as it is, so the result can be an id, "" or "null".
     */
    private String getSrId() {

        String bindingsSrId = "";
        String pageFlowScopeSrId = "";
        String viewScopeSrId = "";

        //Extract the service request id from the viewScope
        viewScopeSrId = String.valueOf(AdfmfJavaUtilities.getELValue("#{viewScope.selectedObjectId}"));
        
        // If there was no value in the viewScope
        if (viewScopeSrId.equals("null") || viewScopeSrId.equals("")) {

            //Attempt to extract the Id from the pageFlow scope
            try {
                pageFlowScopeSrId = String.valueOf(AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentId}"));
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("getCurrentSrId() failed: " + e.getMessage());
                }
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe(e.getStackTrace().toString());
                }
            }
        } else {
            //Viewscope had a value so return it
            return viewScopeSrId;
        }

        //If there was no value on the pageflow get from bindings
        if (pageFlowScopeSrId.equals("null") || pageFlowScopeSrId.equals("")) {
            // An evaluation error at this last level is logged and leaves the result "".
            try {
                bindingsSrId =
                        String.valueOf(AdfmfJavaUtilities.getELValue("#{bindings.SrId.inputValue}"));
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("logInteraction() failed: " + e.getMessage());
                }
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe(e.getStackTrace().toString());
                }
            }
            return bindingsSrId;
        } else {
            // pageflow contain the srId so return it.
            return pageFlowScopeSrId;
        } 
    }

    /**
     * Account party id from viewScope.relatedAccountId, else from
     * bindings.AccountPartyId.inputValue; as in getSrId a missing value shows up as "null", and an
     * evaluation error returns "".
     */
    private String getAccountPartyId() {
        String bindingsAccountPartyId = "";
        String viewScopeAccountPartyId = "";

        //Extract the account party Id value from the viewScope
        viewScopeAccountPartyId =
                String.valueOf(AdfmfJavaUtilities.getELValue("#{viewScope.relatedAccountId}"));

        // If there was not value in the viewScope
        if (viewScopeAccountPartyId.equals("null") || viewScopeAccountPartyId.equals("")) {
            
            //Attempt to extract Id from bindings
            try {
                bindingsAccountPartyId =
                        String.valueOf(AdfmfJavaUtilities.getELValue("#{bindings.AccountPartyId.inputValue}"));
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("logAccountPartyId() failed: " + e.getMessage());
                }
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe(e.getStackTrace().toString());
                }
            }
            return bindingsAccountPartyId;
        } else {
            //Viewscope has a value so return it
            return viewScopeAccountPartyId;
        }
    }

    /**
     * Maps the outbound channel to a channel code: EMAIL to ORA_SVC_EMAIL, CALL to ORA_SVC_PHONE,
     * SMS to ORA_SVC_CHAT; TEXT and any other value give "". Matching is case-sensitive.
     */
    private String getChannelTypeCd() {
        String selectedChannelTypeCd = "";
        String selectedChannel = getSelectedChannel();
        if (selectedChannel.equals(CHANNEL_TYPE_EMAIL)) {
           selectedChannelTypeCd = CHANNEL_TYPE_CD_EMAIL;
        } else if (selectedChannel.equals(CHANNEL_TYPE_CALL)) {
            selectedChannelTypeCd = CHANNEL_TYPE_CD_PHONE;
        } else if (selectedChannel.equals(CHANNEL_TYPE_SMS)) {
            selectedChannelTypeCd = CHANNEL_TYPE_CD_CHAT;
        } 
        return selectedChannelTypeCd;
    }

    /**
     * applicationScope.outboundType as text; never null, and "null" when unset.
     */
    private String getSelectedChannel() {
        return String.valueOf(AdfmfJavaUtilities.getELValue("#{applicationScope.outboundType}"));
    }

    /**
     * Builds the interaction JSON text: a flat object with seven fields followed by an
     * interactionReferences array holding one reference to the service request.
     */
    private String constructInteractionPayload(String description, String channelTypeCd,
                                               String contactPartyId, String ownerResourceId,
                                               String accountPartyId, String statusCd,
                                               String directionCd, String currentSrId) {

        if (logger.isLoggable(Level.SEVERE)) {
            logger.severe("Constructing REST payload...");
        }


        JSONObject interactionPayload = new JSONObject();
        JSONObject srReferencePayload = new JSONObject();
        StringBuilder srBuilder = new StringBuilder();
        String serviceRequestReference = "";
        String payload = "";

        try {
            // The reference ties the interaction to one service request; a put failure is logged
            // and leaves the reference partly filled.
            srReferencePayload.put("ObjectTypeCd", "SVC_SERVICE_REQUESTS");
            srReferencePayload.put("ObjectId", currentSrId);
        } catch (JSONException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("constructInteractionPayload() failed: " + e.getMessage());
            }
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe(e.getStackTrace().toString());
            }
        }
        // The brackets turn the reference into a one-element JSON array, for example
        // [{"ObjectTypeCd":"SVC_SERVICE_REQUESTS","ObjectId":"1001"}].
        serviceRequestReference = srBuilder.append("[").append(srReferencePayload).append("]").toString();

        // A JSON failure on any put is logged; fields put before it stay and the payload text is
        // still built.
        try {
            //Insert values into payload
            interactionPayload.put("Description", description);
            interactionPayload.put("ChannelTypeCd", channelTypeCd);
            interactionPayload.put("ContactPartyId", contactPartyId);
            interactionPayload.put("OwnerResourceId", ownerResourceId);
            interactionPayload.put(ACCOUNT_PARTY_ID, accountPartyId);
            interactionPayload.put("StatusCd", statusCd);
            interactionPayload.put("DirectionCd", directionCd);
            

            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe(interactionPayload.toString());
            }
  
        } catch (JSONException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("constructInteractionPayload() failed: " + e.getMessage());
            }
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe(e.getStackTrace().toString());
            }
        }
        
        // Convert the interactionPayload to string 
        payload = interactionPayload.toString();
        // Replace the closing brace character with a comma
        payload = payload.replace(payload.substring(payload.length() - 1), ",");
        // Append the string for the interactionReferences key/object pair
        payload = payload.concat("\"interactionReferences\":").concat(serviceRequestReference).concat("}");

        
        // The returned text ends with "interactionReferences": followed by the bracketed reference
        // and a closing brace.
        return payload;
    }

    /**
     * Copies the account id and name of the contact in pageFlowScope.personId from the cached DNC
     * map into pageFlowScope.ContactAccountPartyId and ContactAccountName, invoking
     * fetchContactDNCSettings first when the map lacks the contact. Any exception in that part is
     * swallowed. Afterwards, when viewScope.doNotContact was null or empty on entry, the viewScope
     * copies of those two values are set to "".
     */
    private void getContactDetails() {
        Object doNotContact = AdfmfJavaUtilities.getELValue("#{viewScope.doNotContact}");
        try {

            String contactId =
                    String.valueOf(AdfmfJavaUtilities.getELValue("#{pageFlowScope.personId}"));
            HashMap<String, PersistenceObject> contactDNCMap =
                new HashMap<String, PersistenceObject>();
            if (!"null".equals(contactId)) {
                contactDNCMap =
 (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.contactDNCMap}");
                if (contactDNCMap == null || !contactDNCMap.containsKey(contactId)) {
                    //we are going to do this only for the details of the contact
                    AdfmfJavaUtilities.invokeDataControlMethod("MobileDataControl", null,
                                                   "fetchContactDNCSettings",
                                                   new ArrayList(), null, null);
                }
                PersistenceObject po = contactDNCMap.get(contactId);
                if (po != null) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContactAccountPartyId}",
                                                  po.get("AccountPartyId"));
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContactAccountName}",
                                                  po.get("AccountName"));
                }
            }
           

        } catch (Exception e) {
           
        }
        if (doNotContact == null || "".equals(doNotContact.toString())) {
            AdfmfJavaUtilities.setELValue("#{viewScope.ContactAccountPartyId}", "");
            AdfmfJavaUtilities.setELValue("#{viewScope.ContactAccountName}", "");
        } 
    }


    /**
     * Two sort choices with values asc and desc, in that order, labelled from the bundle keys
     * Ascending and Descending.
     */
    public SelectItem[] getSortOrderItems() {

        List<SelectItem> tempOrderList = new ArrayList<SelectItem>();
        tempOrderList.add(new SelectItem("asc",  resourceBundle.getString("Ascending")));
        tempOrderList.add(new SelectItem("desc", resourceBundle.getString("Descending")));
        return tempOrderList.toArray(new SelectItem[tempOrderList.size()]);
    }


    /**
     * Exposes getRenderValue to EL as three chained map lookups, so a page can write
     * renderValue[iterator][rowKey][expr]. Each get returns a fresh map that captures the key
     * given so far, and only the last get evaluates anything; other map operations are inherited
     * and see empty maps.
     */
    public Map<Object, Map<Object, Map<Object, Object>>> getRenderValue() {
        return new HashMap<Object, Map<Object, Map<Object, Object>>>() {
            @Override
            public Map<Object, Map<Object, Object>> get(final Object iterator) {
                return new HashMap<Object, Map<Object, Object>>() {
                    @Override
                    public Map<Object, Object> get(final Object rowKey) {
                        return new HashMap<Object, Object>() {
                            @Override
                            public Object get(Object renderEL) {
                                return getRenderValue(iterator, rowKey, renderEL);
                            }
                        };
                    }
                };
            }
        };
    }

    /**
     * Evaluates a row-relative render condition for one row of a collection. Every "row." and
     * "row[" in the expression is rewritten to reach the row through the iterator's providerMap;
     * for example iterator Contacts, row key 7 and "row.Active" give
     * #{bindings.Contacts.collectionModel.providerMap.get(7).Active}. The result is true only when
     * it prints as "true" in any case; a null row key, an empty expression or iterator name, or
     * any exception yields true, so the component stays rendered.
     */
    public boolean getRenderValue(Object _iterator, Object _rowKey, Object _renderEL) {
        try {
            String renderELExpr = String.valueOf(_renderEL);
            String iterator = String.valueOf(_iterator);
            // String.valueOf turns a null expression or iterator into "null", which is not empty
            // and so passes this check.
            if (_rowKey == null || renderELExpr.isEmpty() || iterator.isEmpty() )
                return true;

            // The row key is pasted into the EL text unquoted.
            String replaceExpr =
                "bindings." + iterator + ".collectionModel.providerMap.get(" + _rowKey + ")";
            String replacedEL =
                renderELExpr.replace("row.", replaceExpr + ".").replace("row[", replaceExpr + "[");
            Object renderValue =
                AdfmfJavaUtilities.getELValue("#{" + replacedEL + "}");
            return Boolean.parseBoolean(String.valueOf(renderValue));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Same three-level EL lookup as getRenderValue, for expressions written against sub_row in
     * sub-tab lists.
     */
    public Map<Object, Map<Object, Map<Object, Object>>> getSubtabRenderValue() {
        return new HashMap<Object, Map<Object, Map<Object, Object>>>() {
            @Override
            public Map<Object, Map<Object, Object>> get(final Object iterator) {
                return new HashMap<Object, Map<Object, Object>>() {
                    @Override
                    public Map<Object, Object> get(final Object rowKey) {
                        return new HashMap<Object, Object>() {
                            @Override
                            public Object get(Object renderEL) {
                                return getSubtabRenderValue(iterator, rowKey, renderEL);
                            }
                        };
                    }
                };
            }
        };
    }

    /**
     * Like getRenderValue but rewrites "sub_row." and "sub_row[" instead; for example
     * "sub_row.Status eq 'OPEN'" with iterator Tasks and key 3 becomes
     * bindings.Tasks.collectionModel.providerMap.get(3).Status eq 'OPEN'. Missing input or an
     * error also gives true.
     */
    public boolean getSubtabRenderValue(Object _iterator, Object _rowKey, Object _renderEL) {
        try {
            String renderELExpr = String.valueOf(_renderEL);
            String iterator = String.valueOf(_iterator);
            if (_rowKey == null || renderELExpr.isEmpty() || iterator.isEmpty()) return true;

            String replaceExpr =
                "bindings." + iterator + ".collectionModel.providerMap.get(" + _rowKey + ")";
            String replacedEL =
                renderELExpr.replace("sub_row.", replaceExpr + ".").replace("sub_row[", replaceExpr + "[");
            Object renderValue =
                AdfmfJavaUtilities.getELValue("#{" + replacedEL + "}");
            return Boolean.parseBoolean(String.valueOf(renderValue));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Shows the popup registered as offlineActionDialog_button through the container.
     */
    public void invokeOfflineActionDialog(ActionEvent event) {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                  "popupUtilsShowPopup", new Object[] { "offlineActionDialog_button" });
    }

    /**
     * Dumps the page-flow values used by list and detail navigation at INFO; nothing is evaluated
     * when INFO is off, and evaluation errors are printed, not thrown.
     */
    public void logPSValuse() {
        try {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("======================================");

                logger.info("pageFlowScope.itemKey ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}"));
                logger.info("pageFlowScope.newItemKey ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.newItemKey}"));
                logger.info("pageFlowScope.foreignKey ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.foreignKey}"));
                logger.info("pageFlowScope.row ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.row}"));
                logger.info("actionType ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.actionType}"));

                logger.info("rowKey ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}"));
                logger.info("subtabRowKey ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.subtabRowKey}"));
                logger.info("pageFlowScope.parentDisplayName ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentDisplayName}"));
                logger.info("pageFlowScope.masterListItemSelectedIndex ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.masterListItemSelectedIndex}"));
                logger.info("defaultInParameters ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.defaultInParameters}"));
                logger.info("defaultInputParameters ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.defaultInputParameters}"));
                logger.info("createDefaultParams ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.createDefaultParams}"));
                logger.info("======================================");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs applicationScope.sliderPopupType at INFO only.
     */
    public void logPSValuesSliderBean() {
        try {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("======================================");
                logger.info("applicationScope.sliderPopupType :: " +
                            AdfmfJavaUtilities.getELValue("#{applicationScope.sliderPopupType}"));
                logger.info("======================================");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the detail view to the next record. It only acts when
     * pageFlowScope.masterListBindingKey names a list with at least one selected row. If the
     * iterator stands on the last loaded row, nextSet is called first; then the fetchNext binding
     * runs, the row holding pageFlowScope.itemKey is found again, and when found it becomes
     * pageFlowScope.rowKey and setMasterDetailSelectedRow runs. Errors are printed and swallowed.
     */
    public void fetchNext(ActionEvent event) {
        try {
            String masterListBindingKey =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.masterListBindingKey}");
            String keyAttribute =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.keyAttribute}");
            if (logger.isLoggable(Level.INFO)) {
                logger.info("pageFlowScope.itemKey ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}"));
                logger.info("pageFlowScope.row ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.row}"));
                logger.info("actionType ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.actionType}"));

                logger.info("rowKey ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}"));
                logger.info("keyAttribute ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.keyAttribute}"));
                logger.info("masterListBindingKey ::" + masterListBindingKey);
                logger.info("selected Row rowKey ::" +
                            AdfmfJavaUtilities.getELValue("#{bindings." + masterListBindingKey +
                                                          ".collectionModel.selectedRow}"));
            }
            if (masterListBindingKey != null && masterListBindingKey.length() > 0) {
                // The selected-row value is cast to Object[]; a null or empty array means there is
                // no selection to move from, and nothing happens.
                Object[] selectedRows =
                    (Object[])AdfmfJavaUtilities.getELValue("#{bindings." + masterListBindingKey +
                                                            ".collectionModel.selectedRow}");
                if (selectedRows != null && selectedRows.length > 0) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.info("selecte Row " + selectedRows[0]);
                        logger.info("row class" + selectedRows[0].getClass().getName());
                    }
                    AmxIteratorBinding ib =
                        (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings." +
                                                                          masterListBindingKey +
                                                                          "Iterator}");
                    if (ib != null) {
                        BasicIterator iterator = ib.getIterator();
                        if (logger.isLoggable(Level.INFO)) {
                            logger.info(" currnet Index" + iterator.getCurrentIndex() +
                                        "... total count ::" +
                                        iterator.getTotalRowCount());
                        }

                        int currentIndex = iterator.getCurrentIndex();
                        // Example: with 25 rows loaded and current index 24, nextSet runs before
                        // fetchNext so the iterator can go past the loaded rows.
                        if (currentIndex == (iterator.getTotalRowCount() - 1)) {
                            if (logger.isLoggable(Level.INFO)) {
                                logger.info("Last record of current set");
                            }
                            iterator.nextSet();
                        }
                    }

                    MethodExpression invokeMethod =
                        AdfmfJavaUtilities.getMethodExpression("#{bindings.fetchNext.execute}", null,
                                                               new Class[] { });
                    ELContext context = AdfmfJavaUtilities.getELContext();
                    invokeMethod.invoke(context, null);

                    // The row is found by item key, not by index, so the selection follows the
                    // record wherever it ends up in the list.
                    String rowKey = getRowKeyByItemKey(masterListBindingKey, keyAttribute);
                    if (rowKey != null) {
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", rowKey);
                        invokeMethod =
                                AdfmfJavaUtilities.getMethodExpression("#{bindings.setMasterDetailSelectedRow.execute}",
                                                                       null, new Class[] { });
                        invokeMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of fetchNext for the previous record: same preconditions and the same
     * reselection, but runs fetchPrev and has no nextSet step.
     */
    public void fetchPrev(ActionEvent event) {
        try {

            ELContext context = AdfmfJavaUtilities.getELContext();
            String masterListBindingKey =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.masterListBindingKey}");
            String keyAttribute =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.keyAttribute}");
            if (logger.isLoggable(Level.INFO)) {
                logger.info("pageFlowScope.itemKey ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}"));
                logger.info("pageFlowScope.row ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.row}"));
                logger.info("rowKey ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}"));
                logger.info("keyAttribute ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.keyAttribute}"));
                logger.info("masterListBindingKey ::" + masterListBindingKey);
                logger.info("selected Row rowKey ::" +
                            AdfmfJavaUtilities.getELValue("#{bindings." + masterListBindingKey +
                                                          ".collectionModel.selectedRow}"));
            }
            if (masterListBindingKey != null && masterListBindingKey.length() > 0) {
                Object[] selectedRows =
                    (Object[])AdfmfJavaUtilities.getELValue("#{bindings." + masterListBindingKey +
                                                            ".collectionModel.selectedRow}");
                if (selectedRows != null && selectedRows.length > 0) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.info("selecte Row " + selectedRows[0]);
                        logger.info("Selected row size " + selectedRows.length);
                    }
                    MethodExpression invokeMethod =
                        AdfmfJavaUtilities.getMethodExpression("#{bindings.fetchPrev.execute}", null,
                                                               new Class[] { });
                    invokeMethod.invoke(context, null);
                    String rowKey = getRowKeyByItemKey(masterListBindingKey, keyAttribute);
                    if (rowKey != null) {
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", rowKey);
                        invokeMethod =
                                AdfmfJavaUtilities.getMethodExpression("#{bindings.setMasterDetailSelectedRow.execute}",
                                                                       null, new Class[] { });
                        invokeMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps the master list iterator forward one row and returns that row's "key" attribute, or
     * null when the key or binding name is null, the iterator binding is missing, or there is no
     * next row. The iterator is left moved; selectedRowKey is only checked for null.
     */
    private String getNextRowKey(String selectedRowKey, String masterListBindingKey) {
        String rowKey = null;
        if (selectedRowKey != null && masterListBindingKey != null) {
            AmxIteratorBinding ib =
                (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings." +
                                                                  masterListBindingKey +
                                                                  "Iterator}");
            if (ib != null) {
                BasicIterator iterator = ib.getIterator();

                iterator.getCurrentIndex();
                if (logger.isLoggable(Level.INFO)) {
                    logger.info(" currnet Index" + iterator.getCurrentIndex());
                    logger.info("current row key ::: " + iterator.getCurrentRowKey());
                }
                if (iterator.hasNext()) {
                    PersistenceObject object = (PersistenceObject)iterator.next();
                    rowKey = (String)object.get("key");
                }
            }
        }
        return rowKey;
    }

    /**
     * Mirror of getNextRowKey that steps backward with hasPrevious and previous.
     */
    private String getPrevRowKey(String selectedRowKey, String masterListBindingKey) {
        String rowKey = null;
        if (selectedRowKey != null && masterListBindingKey != null) {
            AmxIteratorBinding ib =
                (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings." +
                                                                  masterListBindingKey +
                                                                  "Iterator}");
            if (ib != null) {
                BasicIterator iterator = ib.getIterator();

                iterator.getCurrentIndex();
                if (logger.isLoggable(Level.INFO)) {
                    logger.info(" currnet Index" + iterator.getCurrentIndex());
                    logger.info("current row key ::: " + iterator.getCurrentRowKey());
                }
                if (iterator.hasPrevious()) {
                    PersistenceObject object = (PersistenceObject)iterator.previous();
                    rowKey = (String)object.get("key");
                }
            }
        }
        return rowKey;
    }

    /**
     * Finds the row whose keyAttribute value equals pageFlowScope.itemKey by a linear scan from
     * the first row; on a match it makes that row the iterator's current index and current row and
     * returns its "key" attribute. It returns null when itemKey is null, the iterator binding is
     * absent, the list is empty or nothing matches, and after a scan with no match the iterator is
     * left on the last row visited.
     */
    private String getRowKeyByItemKey(String masterListBindingKey, String keyAttribute) {
        String itemKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Seleted itemKey ::: " + itemKey);
        }
        String selectedRowKey = null;
        if (itemKey != null && itemKey != null) {
            AmxIteratorBinding ib =
                (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings." +
                                                                  masterListBindingKey +
                                                                  "Iterator}");
            if (ib != null) {


                BasicIterator iterator = ib.getIterator();

                if (logger.isLoggable(Level.INFO)) {
                    logger.info(" currnet Index" + iterator.getCurrentIndex() + " total count ::" +
                                iterator.getTotalRowCount());
                }
                if (iterator.getTotalRowCount() == 0)
                    return null; // If the total row count is zero then there are no items in the list

                iterator.getCurrentIndex();
                // Starting at index 0 keeps the index counter in step with the rows returned by
                // first and next.
                iterator.setCurrentIndex(0);
                PersistenceObject object = (PersistenceObject)iterator.first();
                int index = 0;
                // index rises with each next(), so on a match it is the row's position; a match on
                // the third row sets current index 2.
                do {

                    if (object != null) {
                        String id = (String)object.get(keyAttribute);
                        if (itemKey.equals(id)) {
                            selectedRowKey = (String)object.get("key");
                            iterator.setCurrentIndex(index);
                            iterator.setCurrentRowWithKey(selectedRowKey);
                            break;
                        }
                    }

                    // Clearing object ends the loop once there is no next row.
                    object = null;
                    if (iterator.hasNext()) {
                        Object obj = iterator.next();
                        object = (PersistenceObject)obj;
                        index++;
                    }
                } while (object != null);
            }
        }
        logger.info("Selected item rowKey ::" + selectedRowKey);
        return selectedRowKey;
    }

    /**
     * Refresh gesture on a master list: reloads it using the page-flow binding key and key
     * attribute.
     */
    public void pullToRefresh(ActionEvent event) {
        String masterListBindingKey =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.masterListBindingKey}");
        String keyAttribute =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.keyAttribute}");
        if (logger.isLoggable(Level.INFO)) {
            logger.info("masterListBindingKey ::" + masterListBindingKey);
            logger.info("keyAttribute ::" + keyAttribute);
        }
        reloadList(masterListBindingKey, keyAttribute);
    }

    /**
     * Runs the reload binding, then reselects the row holding pageFlowScope.itemKey; when that
     * item is no longer in the list, pageFlowScope.rowKey keeps its old value. Errors are printed.
     */
    private void reloadList(String masterListBindingKey, String keyAttribute) {
        try {
            MethodExpression invokeMethod =
                AdfmfJavaUtilities.getMethodExpression("#{bindings.reload.execute}", null,
                                                       new Class[] { });
            invokeMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
            String rowKey = getRowKeyByItemKey(masterListBindingKey, keyAttribute);
            if (logger.isLoggable(Level.INFO)) {
                logger.info("newRowKey :::" + rowKey);
                logger.info("prevRowKey  ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}"));
            }
            if (rowKey != null) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", rowKey);
                setSelectedRow(masterListBindingKey, rowKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks one row selected in the list's collection model by writing a one-element key array to
     * selectedRow, then runs setCurrentRowWithKey; a null or empty key does nothing.
     */
    private void setSelectedRow(String masterListBindingKey, String rowKey) {
        logger.info("rowKey ... setSelectedRow ::: " + rowKey);
        if (rowKey != null && rowKey.length() > 0) {
            String[] selectedRowKeys = new String[] { rowKey };
            AdfmfJavaUtilities.setELValue("#{bindings." + masterListBindingKey +
                                          ".collectionModel.selectedRow}", selectedRowKeys);
            MethodExpression invokeMethod =
                AdfmfJavaUtilities.getMethodExpression("#{bindings.setCurrentRowWithKey.execute}",
                                                       null, new Class[] { });
            invokeMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
        }
    }

    /**
     * Reload for search views: records the iterator's current index and total row count, the
     * latter as pageFlowScope.<masterTypeName>_totalRowCount, then runs reloadSearch and reselects
     * through selectRowInReloadList. The index is taken before the binding runs so it is the
     * selection the user saw; with no iterator binding it stays -1.
     */
    public void reloadSearch(String masterTypeName, String masterListBindingKey,
                             String keyAttribute) {
        try {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("In reloadSearch :::");
            }
            AmxIteratorBinding ib =
                (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings." +
                                                                  masterListBindingKey +
                                                                  "Iterator}");
            int currentIndex = -1;
            if (ib != null) {
                BasicIterator iterator = ib.getIterator();
                // To set current order in previous iterator
                if (logger.isLoggable(Level.INFO)) {
                    logger.info(" currnet Index" + iterator.getCurrentIndex());
                }
                currentIndex = iterator.getCurrentIndex();
                // Example: a masterTypeName of Contact stores the count in
                // pageFlowScope.Contact_totalRowCount.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope." + masterTypeName +
                                              "_totalRowCount}", iterator.getTotalRowCount());
                if (logger.isLoggable(Level.INFO)) {
                    logger.info(" total Row count" +
                                AdfmfJavaUtilities.getELValue("#{pageFlowScope." +
                                                              masterTypeName +
                                                              "_totalRowCount}"));
                }
            }

            MethodExpression invokeMethod =
                AdfmfJavaUtilities.getMethodExpression("#{bindings.reloadSearch.execute}", null,
                                                       new Class[] { });
            invokeMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
            selectRowInReloadList(currentIndex, masterListBindingKey, keyAttribute, ib);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads a master list and restores the selection. A viewType of "Search" hands the work to
     * reloadSearch. Otherwise the index to restore is the position of the row holding
     * pageFlowScope.itemKey, or the iterator's current index when that row is not found; the total
     * row count is stored, the reload binding runs, and selectRowInReloadList picks the row.
     */
    public void reload(String masterTypeName, String masterListBindingKey, String keyAttribute) {
        try {
            String viewType = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.viewType}");
            if (logger.isLoggable(Level.INFO)) {
                logger.info("viewType  ::" + viewType);
            }
            if (viewType != null && "Search".equals(viewType)) {
                reloadSearch(masterTypeName, masterListBindingKey, keyAttribute);
                return;
            }
            AmxIteratorBinding ib =
                (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings." +
                                                                  masterListBindingKey +
                                                                  "Iterator}");
            int currentIndex = -1;
            if (ib != null) {
                BasicIterator iterator = ib.getIterator();
                // To set current order in previous iterator
                if (logger.isLoggable(Level.INFO)) {
                    logger.info(" currnet Index" + iterator.getCurrentIndex());
                }


                // getRowKeyByItemKey also moves the iterator onto that row, so the position is
                // read before the reload changes the list.
                String rowKey = getRowKeyByItemKey(masterListBindingKey, keyAttribute);
                if (rowKey != null) {
                    try {
                        // If the key cannot be turned into an index the error is printed and
                        // currentIndex stays -1, which in selectRowInReloadList can lead to the
                        // last row being chosen.
                        currentIndex = iterator.getIndexFromKey(rowKey);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    currentIndex = iterator.getCurrentIndex();
                }

                if (logger.isLoggable(Level.INFO)) {
                    logger.info(" currnet Index here :::" + currentIndex);
                }
                AdfmfJavaUtilities.setELValue("#{pageFlowScope." + masterTypeName +
                                              "_totalRowCount}", iterator.getTotalRowCount());
                if (logger.isLoggable(Level.INFO)) {
                    logger.info(" total Row count" +
                                AdfmfJavaUtilities.getELValue("#{pageFlowScope." +
                                                              masterTypeName +
                                                              "_totalRowCount}"));
                }
            }

            MethodExpression invokeMethod =
                AdfmfJavaUtilities.getMethodExpression("#{bindings.reload.execute}", null,
                                                       new Class[] { });
            invokeMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
            selectRowInReloadList(currentIndex, masterListBindingKey, keyAttribute, ib);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the row to show after a reload, in this order: the row holding
     * pageFlowScope.itemKey; or, when pageFlowScope.showCurrentItem is true, no reselection, just
     * fetchObjectDetail and return; or the row at the earlier index, falling back to the last row
     * when that index is not found. It then updates rowKey and itemKey and, with a non-empty
     * itemKey, fetches the detail and the related list named by
     * pageFlowScope.currentRelatedObject.
     */
    private void selectRowInReloadList(int currentIndex, String masterListBindingKey,
                                       String keyAttribute, AmxIteratorBinding ib) {
        Boolean showCurrentItem =
            (Boolean)AdfmfJavaUtilities.getELValue("#{pageFlowScope.showCurrentItem}");
        // isOfflineEnabled is only logged here.
        Object isOfflineEnabled =
            AdfmfJavaUtilities.getELValue("#{preferenceScope.application.applicationSettings.isOfflineEnabled}");
        String rowKey = getRowKeyByItemKey(masterListBindingKey, keyAttribute);
        if (logger.isLoggable(Level.INFO)) {
            logger.info("... isOfflineEnabled ::" + isOfflineEnabled);
            logger.info("showCurrentItem :::" + showCurrentItem);
            logger.info("showCurrentItem after :::" +
                        AdfmfJavaUtilities.getELValue("#{pageFlowScope.showCurrentItem}"));
            logger.info("newRowKey :::" + rowKey);
            logger.info("prevRowKey  ::" +
                        AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}"));
        }
        if (rowKey != null) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", rowKey);
            setSelectedRow(masterListBindingKey, rowKey);
        } else if (showCurrentItem != null && showCurrentItem) {
            MethodExpression invokeMethod =
                AdfmfJavaUtilities.getMethodExpression("#{bindings.fetchObjectDetail.execute}", null,
                                                       new Class[] { });
            invokeMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
            return;
        } else {

            if (ib != null) {
                BasicIterator iterator = ib.getIterator();
                // Walk the list up to the previously selected index
                int index = 0;
                boolean rowFound = false;
                PersistenceObject object = null;
                // index counts rows visited. Example: 6 rows and earlier index 2 stop on the third
                // row with rowFound; earlier index 9 or -1 runs index up to 6, and the current
                // index becomes 5, the last row.
                if (iterator.getTotalRowCount() > 0) {
                    iterator.setCurrentIndex(0);
                    object = (PersistenceObject)iterator.first();
                    do {

                        if (index == currentIndex) {
                            rowFound = true;
                            if (logger.isLoggable(Level.INFO)) {
                                logger.info("Index found... ");
                            }
                            break;
                        }

                        index++;
                        if (iterator.hasNext()) {
                            object = (PersistenceObject)iterator.next();
                        }
                    } while (!rowFound && index < iterator.getTotalRowCount());

                    // object already holds the row at the chosen position, because the walk
                    // advances it together with index.
                    if (rowFound) {
                        iterator.setCurrentIndex(currentIndex);
                    } else {
                        iterator.setCurrentIndex(index - 1);
                    }
                }
                // Writing itemKey from the chosen row lets later calls to getRowKeyByItemKey find
                // this row again.
                if (object != null) {
                    rowKey = (String)object.get("key");
                    if (logger.isLoggable(Level.INFO)) {
                        logger.info("newRowKey :::" + rowKey);
                        logger.info("prevRowKey  ::" +
                                    AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}"));
                    }
                    if (rowKey != null) {
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", rowKey);
                        setSelectedRow(masterListBindingKey, rowKey);
                    }
                    // find the item key
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}",
                                                  object.get(keyAttribute));
                }
            }
        }
        // Read again because the walk above may have replaced itemKey.
        String itemKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
        if (itemKey != null && itemKey.length() > 0) {
            MethodExpression invokeMethod =
                AdfmfJavaUtilities.getMethodExpression("#{bindings.fetchObjectDetail.execute}", null,
                                                       new Class[] { });
            invokeMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
            String currentRelatedObject =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.currentRelatedObject}");
            // The related-list binding name is built from the scope value; Notes runs
            // #{bindings.fetchObjectsNotes.execute}.
            if (currentRelatedObject != null && currentRelatedObject.length() > 0) {
                MethodExpression relatedObjectMethod =
                    AdfmfJavaUtilities.getMethodExpression("#{bindings.fetchObjects" +
                                                           currentRelatedObject + ".execute}", null,
                                                           new Class[] { });
                relatedObjectMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
            }
        }
    }

    /**
     * Restores the selection on a list that has already been refreshed: works out the index to
     * keep as reload does and stores the row count, but runs no reload binding before
     * selectRowInReloadList. showCurrentItem is then set to false, so the next reselection does
     * not take the show-current-item branch.
     */
    public void selectRowInRefreshList(String masterTypeName, String masterListBindingKey,
                                       String keyAttribute) {
        try {
            AmxIteratorBinding ib =
                (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings." +
                                                                  masterListBindingKey +
                                                                  "Iterator}");
            int currentIndex = -1;
            if (ib != null) {
                BasicIterator iterator = ib.getIterator();
                // To set current order in previous iterator
                if (logger.isLoggable(Level.INFO)) {
                    logger.info(" currnet Index" + iterator.getCurrentIndex());
                }

                String rowKey = getRowKeyByItemKey(masterListBindingKey, keyAttribute);
                if (rowKey != null) {
                    try {
                        currentIndex = iterator.getIndexFromKey(rowKey);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    currentIndex = iterator.getCurrentIndex();
                }
                AdfmfJavaUtilities.setELValue("#{pageFlowScope." + masterTypeName +
                                              "_totalRowCount}", iterator.getTotalRowCount());

                if (logger.isLoggable(Level.INFO)) {
                    logger.info(" currnet Index here :::" + currentIndex);
                    logger.info(" total Row count" +
                                AdfmfJavaUtilities.getELValue("#{pageFlowScope." +
                                                              masterTypeName +
                                                              "_totalRowCount}"));
                }
            }
            selectRowInReloadList(currentIndex, masterListBindingKey, keyAttribute, ib);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showCurrentItem}", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Id of the feature the bean runs in, for use in page EL.
     */
    public String getCurrentFeatureId() {
        return AdfmfJavaUtilities.getFeatureId();
    }


    /**
     * Returns the navigation outcome for logging an outbound contact and sets
     * pageFlowScope.actionType to TaskCreateLogOutbound. Phones, and a tablet flag that is null,
     * always get TaskCreateLogOutbound. On a tablet, a blank or Detail footer tab uses
     * pageFlowScope.logOutboundActionParam when set; another tab inside a related or child list
     * gets the tab id plus SubtabAction, so Notes becomes NotesSubtabAction; anything else gets
     * the default.
     */
    public String logOutBoundAction() {

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.actionType}", "TaskCreateLogOutbound");
        String selectedTabAction =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.footerCurSelectedId}");
        Boolean tabletEnabled =
            (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.SettingsBean.tabletEnabled}");

        // A null tabletEnabled is treated as not a tablet.
        if (tabletEnabled != null && tabletEnabled) {
            if (null == selectedTabAction || "".equals(selectedTabAction) ||
                "Detail".equalsIgnoreCase(selectedTabAction)) {
                String actionParam =
                    (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.logOutboundActionParam}");
                if (null != actionParam) {
                    selectedTabAction = actionParam;
                } else {
                    selectedTabAction = "TaskCreateLogOutbound";
                }
            } else if (null != selectedTabAction &&
                       (null != AdfmfJavaUtilities.getELValue("#{pageFlowScope.relatedTypeName}") ||
                        null != AdfmfJavaUtilities.getELValue("#{pageFlowScope.childTypeName}"))) {
                selectedTabAction = selectedTabAction + "SubtabAction";
            } else {
                selectedTabAction = "TaskCreateLogOutbound";
            }
        } else {
            selectedTabAction = "TaskCreateLogOutbound";
        }
        return selectedTabAction;

    }


    /**
     * Map-view variant of fetchNext: runs nearbyFetchNext under the same preconditions and, on a
     * match, stores the row key in viewScope.selectedRow as well as pageFlowScope.rowKey, without
     * nextSet or setMasterDetailSelectedRow.
     */
    public void mapFetchNext(ActionEvent event) {
        try {

            ELContext context = AdfmfJavaUtilities.getELContext();
            String masterListBindingKey =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.masterListBindingKey}");
            String keyAttribute =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.keyAttribute}");
            if (logger.isLoggable(Level.INFO)) {
                logger.info("pageFlowScope.itemKey ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}"));

                logger.info("rowKey ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}"));
                logger.info("keyAttribute ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.keyAttribute}"));
                logger.info("masterListBindingKey ::" + masterListBindingKey);
                logger.info("selected Row rowKey ::" +
                            AdfmfJavaUtilities.getELValue("#{bindings." + masterListBindingKey +
                                                          ".collectionModel.selectedRow}"));
            }
            if (masterListBindingKey != null && masterListBindingKey.length() > 0) {
                Object[] selectedRows =
                    (Object[])AdfmfJavaUtilities.getELValue("#{bindings." + masterListBindingKey +
                                                            ".collectionModel.selectedRow}");
                if (selectedRows != null && selectedRows.length > 0) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.info("selecte Row " + selectedRows[0]);
                        logger.info("Selected row size " + selectedRows.length);
                    }


                    MethodExpression invokeMethod =
                        AdfmfJavaUtilities.getMethodExpression("#{bindings.nearbyFetchNext.execute}",
                                                               null, new Class[] { });
                    invokeMethod.invoke(context, null);

                    String mapRowKey = getRowKeyByItemKey(masterListBindingKey, keyAttribute);
                    if (mapRowKey != null) {
                        AdfmfJavaUtilities.setELValue("#{viewScope.selectedRow}", mapRowKey);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", mapRowKey);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Backward counterpart of mapFetchNext, using nearbyFetchPrev.
     */
    public void mapFetchPrev(ActionEvent event) {
        try {

            ELContext context = AdfmfJavaUtilities.getELContext();
            String masterListBindingKey =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.masterListBindingKey}");
            String keyAttribute =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.keyAttribute}");
            if (logger.isLoggable(Level.INFO)) {
                logger.info("pageFlowScope.itemKey ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}"));
                logger.info("pageFlowScope.row ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.row}"));
                logger.info("rowKey ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}"));
                logger.info("keyAttribute ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.keyAttribute}"));
                logger.info("masterListBindingKey ::" + masterListBindingKey);
                logger.info("selected Row rowKey ::" +
                            AdfmfJavaUtilities.getELValue("#{bindings." + masterListBindingKey +
                                                          ".collectionModel.selectedRow}"));
            }
            if (masterListBindingKey != null && masterListBindingKey.length() > 0) {
                Object[] selectedRows =
                    (Object[])AdfmfJavaUtilities.getELValue("#{bindings." + masterListBindingKey +
                                                            ".collectionModel.selectedRow}");
                if (selectedRows != null && selectedRows.length > 0) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.info("selecte Row " + selectedRows[0]);
                        logger.info("Selected row size " + selectedRows.length);
                    }
                    MethodExpression invokeMethod =
                        AdfmfJavaUtilities.getMethodExpression("#{bindings.nearbyFetchPrev.execute}",
                                                               null, new Class[] { });
                    invokeMethod.invoke(context, null);
                    String mapRowKey = getRowKeyByItemKey(masterListBindingKey, keyAttribute);
                    if (mapRowKey != null) {
                        AdfmfJavaUtilities.setELValue("#{viewScope.selectedRow}", mapRowKey);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", mapRowKey);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Container JavaScript calls that show or hide the navigation pane; the portrait hide form
     * takes no event so Java code can call it directly, as masterListItemActionTab does.
     */
    public void showNavPortraitMode(ActionEvent event) {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                  "portraitShowNav", new Object[] { });
    }

    public void hideNavPortraitMode() {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                  "portraitHideNav", new Object[] { });
    }

    public void showNavLandscapeMode(ActionEvent event) {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                  "landscapeShowNav", new Object[] { });
    }


    public void hideNavLandscapeMode(ActionEvent event) {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                  "landscapeHideNav", new Object[] { });
    }


    /**
     * Tablet form of masterListItemAction: after the usual handling it hides the portrait
     * navigation pane when a method action is configured and the item is not disabled, a check
     * made again here whether or not navigation ran instead.
     */
    public void masterListItemActionTab(ActionEvent event) {

        masterListItemAction(event);
        String disabled = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.disabled}");
        String methodAction =
            (String)AdfmfJavaUtilities.getELValue("#{viewScope.masterListItemMethodAction}");
        if (methodAction != null && methodAction.trim().length() > 0 &&
            !"y".equalsIgnoreCase(disabled)) {
            hideNavPortraitMode();
        }
    }

    /**
     * Reloads the nearby list, then, when pageFlowScope.itemKey is set, fetches that item's detail
     * and stores its row key in viewScope.selectedRow and pageFlowScope.rowKey. Errors are
     * printed.
     */
    public void reloadNearby(String masterTypeName, String masterListBindingKey,
                             String keyAttribute) {
        try {

            logger.info("reloadNearby --------------");
            MethodExpression invokeMethod =
                AdfmfJavaUtilities.getMethodExpression("#{bindings.nearbyReload.execute}", null,
                                                       new Class[] { });
            invokeMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
            String itemKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
            if (itemKey != null) {
                MethodExpression invokeMethodDetail =
                    AdfmfJavaUtilities.getMethodExpression("#{bindings.fetchObjectDetail.execute}",
                                                           null, new Class[] { });
                invokeMethodDetail.invoke(AdfmfJavaUtilities.getELContext(), null);

                String mapRowKey = getRowKeyByItemKey(masterListBindingKey, keyAttribute);
                if (mapRowKey != null) {
                    AdfmfJavaUtilities.setELValue("#{viewScope.selectedRow}", mapRowKey);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", mapRowKey);
                }
            }
            logger.info("reloadNearby end--------------");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Item sizes computed by the container's gridItemWidth and gridItemHeight JavaScript
     * functions, returned as text.
     */
    public String getGridItemWidth() {
        Object object =
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                      "gridItemWidth", new Object[] { });
        return object.toString();
    }

    public String getGridItemHeight() {
        Object object =
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                      "gridItemHeight", new Object[] { });
        return object.toString();
    }


    /**
     * Width of the map navigation search area: 31% of the available width in landscape (width
     * greater than height), 41% otherwise, minus 45. Example: 1024 by 768 gives 1024*0.31-45 =
     * 272.44.
     */
    public String getMapNavSearchWidth() {
        String expr =
            "#{(deviceScope.hardware.screen.availableWidth gt deviceScope.hardware.screen.availableHeight? deviceScope.hardware.screen.availableWidth*.31 : deviceScope.hardware.screen.availableWidth*0.41)-45}";
        Object w = AdfmfJavaUtilities.getELValue(expr);
        return String.valueOf(w);
    }

    /**
     * Same sizing rule minus 14: 1024 by 768 gives 303.44, and a portrait screen 768 wide gives
     * 768*0.41-14 = 300.88.
     */
    public String getMapMessageBarWidth() {
        String expr ="#{(deviceScope.hardware.screen.availableWidth gt deviceScope.hardware.screen.availableHeight? deviceScope.hardware.screen.availableWidth*.31 : deviceScope.hardware.screen.availableWidth*0.41)-14}";
        Object w = AdfmfJavaUtilities.getELValue(expr);
        return String.valueOf(w);
    }

    /**
     * Attachment index the film strip was last known to show, kept per bean instance and shared by
     * selectedImage and pageChangeListener; while it is -1 a page change moves nothing.
     */
    int oldIndex = (-1);

    /**
     * Records the attachment iterator's current index as the starting point for the next
     * film-strip page change.
     */
    public void selectedImage(ActionEvent event) {
        AmxIteratorBinding ib =
            (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.AttachmentIterator}");
        BasicIterator iterator = ib.getIterator();

        oldIndex = iterator.getCurrentIndex();

    }

    /**
     * Keeps the AttachmentIterator in step with the film strip by moving forward or back by the
     * number of pages changed, checking hasNext or hasPrevious once before starting. Example:
     * starting point 1 and new page 4 runs NextAttachment three times. The new page always becomes
     * the starting point, and errors are ignored.
     */
    public void pageChangeListener(FilmStripPageChangeEvent pageChangeEvent) {
        try {
            int newIndex = pageChangeEvent.getDisplayedPageIndex();
            String methodBinding = null;
            AmxIteratorBinding ib =
                (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.AttachmentIterator}");
            BasicIterator iterator = ib.getIterator();
            if (oldIndex != -1 && oldIndex < newIndex) {
                if (iterator.hasNext()) {
                    methodBinding = "#{bindings.NextAttachment.execute}";
                }
            } else if (oldIndex != -1 && oldIndex > newIndex) {
                if (iterator.hasPrevious()) {
                    methodBinding = "#{bindings.PreviousAttachment.execute}";
                }
            }

            if (methodBinding != null) {
                MethodExpression method =
                    AdfmfJavaUtilities.getMethodExpression(methodBinding, null, new Class[] { });
                ELContext context = AdfmfJavaUtilities.getELContext();
                // Math.abs gives the step count in either direction; equal indexes choose no
                // binding, so nothing runs.
                for (int i = 0; i < Math.abs(oldIndex - newIndex); i++) {
                    method.invoke(context, null);
                }

            }
            oldIndex = newIndex;

        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * EL access to getAsDouble through a map lookup, such as asDouble[row.Amount].
     */
    public Map<Object,Double> getAsDouble() {
        return new HashMap<Object, Double>() {
            @Override
            public Double get(Object obj) {
                return getAsDouble(obj);
            }
        };
    }

    /**
     * Parses a number after turning every comma into a dot and trimming, so "3,5" gives 3.5. Text
     * with both separators, such as "1,234.5", becomes "1.234.5" and fails; null and unparsable
     * input give 0.0, and parse failures are logged at SEVERE.
     */
    public Double getAsDouble(Object obj) {
        if (obj != null) {
            try {

                Object objnew = obj.toString().replace(',', '.');

                return Double.parseDouble(objnew.toString().trim());

            } catch (NumberFormatException nfe) {

                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe(nfe);
                }
            }

        }
        return new Double(0);
    }


    /**
     * Tablet flag from the settings bean; returns null when unset, so callers need a null check
     * before unboxing.
     */
    public static Boolean isTablet() {
        Boolean tabletEnabled =
            (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.SettingsBean.tabletEnabled}");
        return tabletEnabled;
    }

    /**
     * Three-level EL lookup like getRenderValue, returning field text instead of a flag.
     */
    public Map<Object,Map<Object,Map<Object, Object>>> getFieldValue() {
        return new HashMap<Object,Map<Object,Map<Object, Object>>>() {
            @Override
            public Map<Object, Map<Object, Object>> get(final Object iterator) {
                return new HashMap<Object, Map<Object, Object>>() {
                    @Override
                    public Map<Object, Object> get(final Object rowKey) {
                        return new HashMap<Object, Object>() {
                            @Override
                            public Object get(Object renderEL) {
                                return getFieldValue(iterator, rowKey, renderEL);
                            }
                        };
                    }
                };
            }
        };
    }

    /**
     * Evaluates a row-relative value expression with the same "row." rewriting as getRenderValue
     * and returns it as text; a null result becomes "null", and missing input or any error gives
     * "".
     */
    public String getFieldValue(Object _iterator, Object _rowKey, Object _renderEL) {
        try {
            String renderELExpr = String.valueOf(_renderEL);
            String iterator = String.valueOf(_iterator);
            if (_rowKey == null || renderELExpr.isEmpty() || iterator.isEmpty())
                return "";
            String replaceExpr =
                "bindings." + iterator + ".collectionModel.providerMap.get(" + _rowKey + ")";
            String replacedEL =
                renderELExpr.replace("row.", replaceExpr + ".").replace("row[", replaceExpr + "[");
            return String.valueOf(AdfmfJavaUtilities.getELValue("#{" + replacedEL + "}"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * EL entry for getNamedMethodCall, used as namedMethodCall[methodName][iterator][rowKey].
     */
    public Map<Object,Map<Object,Map<Object,Object>>> getNamedMethodCall() {
        return new HashMap<Object,Map<Object,Map<Object,Object>>>() {
            @Override
            public Map<Object,Map<Object,Object>> get(final Object methodName) {
                return new HashMap<Object,Map<Object,Object>>() {
                    @Override
                    public Map<Object, Object> get(final Object iterator) {
                        return new HashMap<Object, Object>() {
                            @Override
                            public Object get(Object rowKey) {
                                return getNamedMethodCall(methodName, iterator, rowKey);
                            }
                        };
                    }
                };
            }
        };
    }

    /**
     * Calls by reflection a method of this bean's runtime class with the given name and two Object
     * parameters, passing the iterator and row key; getMilestoneColor and the other per-row
     * helpers below have that shape. A name with no such method, or a call that throws, prints the
     * error and returns "".
     */
    public Object getNamedMethodCall(Object _methodName, Object _iterator, Object _rowKey) {

        try {
            String methodName = String.valueOf(_methodName);
            // A null name arrives as "null", which is not empty, so it is looked up and ends in
            // the catch.
            if (methodName == null || methodName.isEmpty())
                return "";
            Method m =
                this.getClass().getDeclaredMethod(methodName,
                                                  new Class[] { Object.class, Object.class });
            return m.invoke(this, new Object[] { _iterator, _rowKey });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Milestone color for one row: reads ComplianceFlag, WarnedFlag and MilestoneStatusCd through
     * the providerMap and lets SRCustomBean choose; Black on missing input or error.
     */
    public String getMilestoneColor(Object _iterator, Object _rowKey) {
        try {
            String iterator = String.valueOf(_iterator);
            if (_rowKey == null || iterator.isEmpty())
                return "Black";

            String valueExpr =
                "bindings." + iterator + ".collectionModel.providerMap.get(" + _rowKey + ")";
            Object _complianceFlag =
                AdfmfJavaUtilities.getELValue("#{" + valueExpr + ".ComplianceFlag}");
            Object _warnedFlag = AdfmfJavaUtilities.getELValue("#{" + valueExpr + ".WarnedFlag}");
            Object _status = AdfmfJavaUtilities.getELValue("#{" + valueExpr + ".MilestoneStatusCd}");

            return SRCustomBean.getMilestoneColor(_status, _complianceFlag, _warnedFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "Black";
    }

    /**
     * Icon for an interaction row, chosen by SRCustomBean from its DirectionCd and ChannelTypeCd;
     * "" on missing input or error.
     */
    public String getInteractionIcon(Object _iterator, Object _rowKey) {
        try {
            String iterator = String.valueOf(_iterator);
            if (_rowKey == null || iterator.isEmpty())
                return "";

            String valueExpr =
                "bindings." + iterator + ".collectionModel.providerMap.get(" + _rowKey + ")";
            Object _directionCd =
                    AdfmfJavaUtilities.getELValue("#{" + valueExpr + ".DirectionCd}");
            Object _channelTypeCd =
                    AdfmfJavaUtilities.getELValue("#{" + valueExpr + ".ChannelTypeCd}");

            return SRCustomBean.getInteractionIcon(_directionCd, _channelTypeCd);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Milestone icon from the same three attributes as getMilestoneColor; "" on missing input or
     * error.
     */
    public String getMilestoneIcon(Object _iterator, Object _rowKey) {
        try {
            String iterator = String.valueOf(_iterator);
            if (_rowKey == null || iterator.isEmpty())
                return "";

            String valueExpr =
                "bindings." + iterator + ".collectionModel.providerMap.get(" + _rowKey + ")";
            Object _complianceFlag =
                AdfmfJavaUtilities.getELValue("#{" + valueExpr + ".ComplianceFlag}");
            Object _warnedFlag = AdfmfJavaUtilities.getELValue("#{" + valueExpr + ".WarnedFlag}");
            Object _status = AdfmfJavaUtilities.getELValue("#{" + valueExpr + ".MilestoneStatusCd}");

            return SRCustomBean.getMilestoneIcon(_status, _complianceFlag, _warnedFlag);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Ring icon from the milestone status alone; "" on missing input or error.
     */
    public String getMilestoneRingIcon(Object _iterator, Object _rowKey) {
        try {
            String iterator = String.valueOf(_iterator);
            if (_rowKey == null || iterator.isEmpty())
                return "";

            String valueExpr =
                "bindings." + iterator + ".collectionModel.providerMap.get(" + _rowKey + ")";
            Object _status = AdfmfJavaUtilities.getELValue("#{" + valueExpr + ".MilestoneStatusCd}");

            return SRCustomBean.getMilestoneRingIcon(_status);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Icon text from the status, its list-of-values entry MilestoneStatusCd_lov, the two flags and
     * DueDate.
     */
    public String getMilestoneIconText(Object _iterator, Object _rowKey) {
        try {
            String iterator = String.valueOf(_iterator);
            if (_rowKey == null || iterator.isEmpty())
                return "";

            String valueExpr =
                "bindings." + iterator + ".collectionModel.providerMap.get(" + _rowKey + ")";
            Object _complianceFlag =
                AdfmfJavaUtilities.getELValue("#{" + valueExpr + ".ComplianceFlag}");
            Object _warnedFlag = AdfmfJavaUtilities.getELValue("#{" + valueExpr + ".WarnedFlag}");
            Object _status = AdfmfJavaUtilities.getELValue("#{" + valueExpr + ".MilestoneStatusCd}");
            Object _status_lov = AdfmfJavaUtilities.getELValue("#{" + valueExpr + ".MilestoneStatusCd_lov}");
            Object _dueDate = AdfmfJavaUtilities.getELValue("#{" + valueExpr + ".DueDate}");

            return SRCustomBean.getMilestoneIconText(_status, _status_lov, _complianceFlag, _warnedFlag, _dueDate);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Static, yet still reachable through getNamedMethodCall because Method.invoke ignores the
     * target object for static methods. Passes status, its list-of-values entry, CompletionDate
     * and DueDate to SRCustomBean.
     */
    public static String getMilestoneDueDateText(Object _iterator, Object _rowKey) {
        try {
            String iterator = String.valueOf(_iterator);
            if (_rowKey == null || iterator.isEmpty())
                return "";

            String valueExpr =
                "bindings." + iterator + ".collectionModel.providerMap.get(" + _rowKey + ")";
            Object _status = AdfmfJavaUtilities.getELValue("#{" + valueExpr + ".MilestoneStatusCd}");
            Object _completionDate =
                    AdfmfJavaUtilities.getELValue("#{" + valueExpr + ".CompletionDate}");
            Object _status_lov = AdfmfJavaUtilities.getELValue("#{" + valueExpr + ".MilestoneStatusCd_lov}");
            Object _dueDate = AdfmfJavaUtilities.getELValue("#{" + valueExpr + ".DueDate}");

            return SRCustomBean.getMilestoneDueDateText(_status, _status_lov, _completionDate, _dueDate);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Ignores both arguments; the parameters only give it the shape getNamedMethodCall looks for.
     */
    public static String getMilestoneDueDateIcon(Object _iterator, Object _rowKey) {

        return SRCustomBean.getMilestoneDueDateIcon();
    }

    /**
     * Remaining time from DueDate and status; the fallback is a single space, not "".
     */
    public String getMilestoneTimeRemaining(Object _iterator, Object _rowKey) {
        try {
            String iterator = String.valueOf(_iterator);
            if (_rowKey == null || iterator.isEmpty())
                return " ";

            String valueExpr =
                "bindings." + iterator + ".collectionModel.providerMap.get(" + _rowKey + ")";
            Object _dueDate = AdfmfJavaUtilities.getELValue("#{" + valueExpr + ".DueDate}");
            Object _status = AdfmfJavaUtilities.getELValue("#{" + valueExpr + ".MilestoneStatusCd}");

            return SRCustomBean.getMilestoneTimeRemaining(_dueDate, _status);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return " ";
    }


    /**
     * Recipient of the log email sent by sendLogAsEmail.
     */
    private static final String LOG_EMAIL_RECIPIENT = "device.logs@support.example";

    /**
     * Copies the application log file to a mail accessible location and
     * sends it off device by email.
     */
    public void sendLogAsEmail(ActionEvent actionEvent)
    {
        DeviceManager dm = 
            DeviceManagerFactory.getDeviceManager();

        String path = Utility.ensureTrailingForwardSlash(AdfmfJavaUtilities.getDirectoryPathRoot(3));
        String appName = AdfmfContainerUtilities.getApplicationInformation().getName();
        String mobileOS = dm.getOs();
  
        // The log location depends on the reported OS name; for any other OS the path stays empty.
        String logFilePath = "";
        if ("iOS".equalsIgnoreCase(mobileOS))
            logFilePath = path + "/logs/application.log";
        else if ("Android".equalsIgnoreCase(mobileOS))
            logFilePath = path + "/../../../../" + appName + ".txt";

        // The copy goes to a file named after the application with a .log extension.
        String mailAccessiblePath = Utility.ensureTrailingForwardSlash(AdfmfJavaUtilities.getDirectoryPathRoot(2));
        String targetFileNameAndPath = mailAccessiblePath + appName + ".log";
            
        // A failed copy is logged and the email is still sent, naming the target path as its
        // attachment.
        try {  
            Utility.copy(new File(logFilePath), new File(targetFileNameAndPath));
        } catch ( IOException e ) {
            Utility.ApplicationLogger.logp(Level.SEVERE, "ComponentsUtil", "sendLogAsMail", 
                                           "Could not copy file " + logFilePath + " to " + targetFileNameAndPath);
            Utility.ApplicationLogger.logp(Level.SEVERE, "ComponentsUtil", "sendLogAsMail", 
                                           e.getLocalizedMessage());
        }
        
        dm.sendEmail(LOG_EMAIL_RECIPIENT, 
                     null, 
                     "device log file", 
                     "hello, please see attachment", 
                     null,
                     targetFileNameAndPath, 
                     "text/plain");
    }
 
    /**
     * Clear pushNotificationObjectId on application scope
     */
    public void clearPushNotificationObjectId() {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("**** Clearing the pushNotificationObjectId on application scope: " + AdfmfJavaUtilities.getELValue("#{applicationScope.pushNotificationObjectId}") );
        }    
        // Cleared to "" rather than null.
        AdfmfJavaUtilities.setELValue("#{applicationScope.pushNotificationObjectId}", "");
   }
       
    /**
     * This is used for the pending push notification tabs so that the action listeners can bind to the selectedNotificationType variable
     * on the ComponentUtil class.
     * 
     * @param actionEvent
     */
    public void PendingPushNotificationsActionListener(ActionEvent actionEvent) {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Pending Push Notifications Action Listener");
        }
    }

    /**
     * Selected notification tab value; changes are announced so bound components refresh.
     */
    private String selectedNotificationType;
    private SelectItem[] notificationTypesArray;
    /**
     * Notifies listeners added through addPropertyChangeListener whenever either setter runs.
     */
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);


    /**
     * Stores the value, logs it at INFO, and fires selectedNotificationType with the old and new
     * values.
     */
    public void setSelectedNotificationType(String selectedNotificationType) {
        String oldSelectedNotificationType = this.selectedNotificationType;
        this.selectedNotificationType = selectedNotificationType;
        if (logger.isLoggable(Level.INFO)) {
            logger.info("ComponentsUtil.setSelectedNotificationType: "+selectedNotificationType);
        }
        propertyChangeSupport.firePropertyChange("selectedNotificationType", oldSelectedNotificationType,
                                                 selectedNotificationType);
    }


    /**
     * Stores the array and fires notificationTypesArray with the old and new arrays.
     */
    public void setNotificationTypesArray(SelectItem[] notificationTypesArray) {
        SelectItem[] oldNotificationTypesArray = this.notificationTypesArray;
        this.notificationTypesArray = notificationTypesArray;
        propertyChangeSupport.firePropertyChange("notificationTypesArray", oldNotificationTypesArray,
                                                 notificationTypesArray);
    }

    /**
     * Adds a PropertyChangeListener to the bean
     *
     * @param l The feature to be added to the PropertyChangeListener attribute
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener(l);
    }

    /**
     * Removes a PropertyChangeListener from the bean
     *
     * @param l The feature to be removed from the PropertyChangeListener attribute
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
    }

    /**
     * Toggles rowVal in the comma separated selectedValue list
     *
     * @param selectedValue
     * @param rowVal
     */
    public String getMultiChoiceSelectedValue(String selectedValue, String rowVal) {
        // Example: "a,b,c" with b gives "a,c", and with d gives "a,b,c,d"; a null or blank
        // selectedValue gives rowVal alone. Every copy of rowVal is removed, and entries are not
        // trimmed, so " b" does not match b.
        if (selectedValue != null && selectedValue.trim().length() > 0) {
            boolean found = false;
            String[] values = selectedValue.split(",");
            StringBuilder sb = new StringBuilder();
            for (String value : values) {
                if (value != null && value.equals(rowVal)) {
                    found = true;
                } else {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(value);
                }
            }

            if (!found) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(rowVal);
            }
            selectedValue = sb.toString();
        } else {
            selectedValue = rowVal;
        }
        return selectedValue;
    }

    /**
     * Returns the style class for a row depending on whether it is in the
     * comma separated list of selected values
     */
    public Map<Object,Object> getMultiChoiceListStyle() {
        
        // Two-level EL lookup: multiChoiceListStyle[selected][rowId] returns the selected style
        // class when rowId exactly equals an entry of the comma list, and "" otherwise, including
        // for a null list; no trimming is done.
        return new HashMap<Object,Object>() {
            @Override
            public Object get(final Object selectedValues) {
                return  new HashMap<Object,Object>() {
                    @Override
                    public Object get(Object rowId) {
                        if (selectedValues != null) {
                            String[] values = ((String)selectedValues).split(",");
                            List<String> list = Arrays.asList(values);
                            if (list.indexOf((String)rowId) != -1) {
                                return "EMA_selectOneChoise-large-selected";
                            }
                        }
                        return "";
                    }
                };
            }
        };

    }
}
