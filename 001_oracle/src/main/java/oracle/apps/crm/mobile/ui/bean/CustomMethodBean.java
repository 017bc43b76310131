/*
 * Static and instance helpers read and write EL expressions in page-flow, application and binding
 * scopes, then fire named binding methods to commit, search, reload, toggle favorites or open
 * social prompts. Most patch helpers follow one pattern: split pipe-separated attribute and value
 * lists, write each value into the row that pageFlowScope.rowKey or pageFlowScope.subtabRowKey
 * picks, invoke a commit binding, and set pageFlowScope.refresh to "Y". Saved-search handlers map
 * the chosen search name to its display label through the savedSearchesIterator, run the search
 * binding and refresh map markers on nearby pages. User-dependent getters read the shared static
 * UserSettingsBean and parse its ProfileOptions and UserRoles strings. URL-scheme and check-in
 * methods pass values between page-flow and application scope, and the writers must run before
 * their readers.
 */
package oracle.apps.crm.mobile.ui.bean;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.el.ELContext;
import javax.el.MethodExpression;
import javax.el.ValueExpression;

import oracle.adf.model.datacontrols.device.DeviceDataControl;
import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxCollectionModel;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.dc.bean.ConcreteJavaBeanObject;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.exception.AdfInvocationException;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.mobile.ui.bean.attachment.AttachmentUtil;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CustomMethodBean {
  private static ADFMobileLogger logger = ADFMobileLogger.createLogger(CustomMethodBean.class);
  /**
   * Obtained once when the class is initialised and held statically, so every logged-in-user
   * getter in both static and instance methods reads from this same reference.
   */
  private static UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
   private final static String nearby="Nearby";

  /**
   * Loaded once for the class; osnListener pulls its dialogue text and button labels from it by
   * key.
   */
  private static ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.mobile.ui.resourcebundle.ViewControllerBundle");

  public CustomMethodBean() {
      super();
  }


    /**
     * Splits on unescaped '|' characters, and a backslash before a pipe keeps the pipe inside the
     * piece. For example "a|b" gives [a, b], "a\|b" gives [a|b] and "|a" gives ["", a]. Nearly
     * every multi-attribute patch method and argumentMap use it to pair attribute names with
     * values by position.
     */
    public static ArrayList splitByAndOperator(String input) {
        ArrayList<String> splitList = new ArrayList<String>();
        // Accumulates the piece being built; it is reset only when an unescaped pipe closes the
        // piece.
        String c = "";
        if (input != null) {
            for (int i = 0; i < input.length(); i++) {
                if (input.charAt(i) != '|') {
                    c += input.charAt(i);
                    // The final piece has no pipe after it to close it, so it is added here when
                    // the last character is reached.
                    if (i == input.length() - 1)
                        splitList.add(c);
                } else {
                    // The backslash was already appended on the previous step, so it is cut off
                    // and replaced by a literal pipe, leaving the piece open. Only a single
                    // backslash directly before the pipe counts as an escape.
                    if (i > 0 && input.charAt(i - 1) == '\\') {
                        c = c.substring(0, c.length() - 1) + '|';
                        if (i == input.length() - 1)
                            splitList.add(c);
                    } else {
                        // Even an empty piece is added, so two pipes in a row give an empty string
                        // between them: "a||b" gives [a, "", b].
                        splitList.add(c);
                        c = "";
                    }
                }
            }
        }
        // A null or empty input gives an empty list. A trailing unescaped pipe adds no empty
        // element, so "a|" gives just [a].
        return splitList;
    }

    /**
     * Pairs attribute names with values by position and returns an insertion-ordered map. Values
     * written as a full "#{...}" expression are evaluated now; any other value is stored as the
     * literal string.
     */
    public static Map argumentMap(String attributes, String values) {
        ArrayList<String> attributeList = splitByAndOperator(attributes);
        ArrayList<String> valuesList = splitByAndOperator(values);
        Map attributeSet = new LinkedHashMap();
        // Only the shorter list's length is used, so surplus attributes or values are silently
        // dropped: attributes "A|B|C" with values "1|2" map only A and B.
        for (int i = 0; i < Math.min(attributeList.size(), valuesList.size());
             i++) {
            String value = valuesList.get(i);
            // An empty value fails startsWith first, so charAt is never reached on an empty
            // string.
            if (value.startsWith("#{") &&
                value.charAt(value.length() - 1) == '}') {
                // The expression is evaluated at the moment the map is built, so the map holds a
                // snapshot and not a live binding.
                attributeSet.put(attributeList.get(i),
                                 AdfmfJavaUtilities.getELValue(value));
            } else {
                // A repeated attribute name overwrites the earlier value but keeps the position of
                // its first insertion, as LinkedHashMap does.
                attributeSet.put(attributeList.get(i), valuesList.get(i));
            }
        }
        return attributeSet;
    }

    /**
     * Plain entry point with no row reselection afterwards; compare savedSearchExecuteTab.
     */
    public static void savedSearchExecute(ValueChangeEvent valueChangeEvent) {
        
        handleSavedSearchExecute(valueChangeEvent);
    }

    /**
     * Runs the saved search and then, unless the pseudo-option "SetDefault" was picked,
     * re-establishes the selected master row for master-detail tab layouts. Every exception,
     * including those from the binding call, is printed and not rethrown.
     */
    public static void savedSearchExecuteTab(ValueChangeEvent valueChangeEvent) {
        
        try {
            handleSavedSearchExecute(valueChangeEvent);
            String newEntity = (String) valueChangeEvent.getNewValue();
            // "SetDefault" does not run a search (the handler restores the old value and opens a
            // popup), so reselecting the row is skipped for it. The comparison ignores case.
            if (newEntity != null &&
                !newEntity.toString().equalsIgnoreCase("SetDefault")) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("new Row key ::" +
                                AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}"));
                    logger.info("keyAttribute ::" +
                                AdfmfJavaUtilities.getELValue("#{pageFlowScope.keyAttribute}"));
                    logger.info("masterListBindingKey ::" +
                                AdfmfJavaUtilities.getELValue("#{pageFlowScope.masterListBindingKey}"));

                }

                // Invokes the page's setMasterDetailSelectedRow binding with no arguments so the
                // detail pane follows the row that pageFlowScope.rowKey names after the list was
                // re-queried.
                MethodExpression invokeMethod =
                    AdfmfJavaUtilities.getMethodExpression("#{bindings.setMasterDetailSelectedRow.execute}",
                                                           null,
                                                           new Class[0]);
                invokeMethod.invoke(AdfmfJavaUtilities.getELContext(),
                                    null);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nearby-tab counterpart of savedSearchExecuteTab: logs the row-selection state first, runs
     * the nearby search handler, then reselects the master row unless "SetDefault" was chosen.
     */
    public static void savedSearchExecuteNearbyTab(ValueChangeEvent valueChangeEvent) {
        try {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("new Row key ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}"));
                logger.info("keyAttribute ::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.keyAttribute}"));
                logger.info("masterListBindingKey ::" +
                            AdfmfJavaUtilities.getELValue("#{pageFlowScope.masterListBindingKey}"));

            }
            // Runs before the reselection below because the search replaces the list contents the
            // selection refers to.
            handleSavedSearchExecuteNearbyTab(valueChangeEvent);
            String newEntity = (String)valueChangeEvent.getNewValue();
    if( newEntity != null && !(newEntity.toString()).equalsIgnoreCase("SetDefault")){
        MethodExpression invokeMethod = AdfmfJavaUtilities.getMethodExpression("#{bindings.setMasterDetailSelectedRow.execute}",
                                                               null,
                                                               new Class[0]);
        invokeMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
    }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a saved-search choice on a nearby page. The pseudo-options "SetDefault" and
     * "SetDefaultFullMap" open a popup instead of searching. Any other name has its display label
     * looked up, then advancedSearchNearby runs and the map markers are rebuilt.
     */
    public static void handleSavedSearchExecuteNearbyTab(ValueChangeEvent valueChangeEvent) {
        
        String newEntity = (String)valueChangeEvent.getNewValue();
        String oldEntity = (String)valueChangeEvent.getOldValue();
        try {
            // A null choice or a re-selection of the same value does nothing. Note that the cast
            // to String on the event values happens before the try block.
            if (newEntity != null && !newEntity.equals(oldEntity)) {
                // The decision uses the value already pushed into pageFlowScope.savedSearch, not
                // the event's new value; the two are expected to match by the time the listener
                // fires.
                Object savedSearchValue =
                    AdfmfJavaUtilities.getELValue("#{pageFlowScope.savedSearch}");

                // Writing the old value back puts the selector back on the real search, so the
                // pseudo-option never stays selected while the popup is shown.
                if (savedSearchValue.toString().equalsIgnoreCase("SetDefault")) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.savedSearch}",
                                                  oldEntity);
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "popupUtilsShowPopup",
                                                                              new Object[] {
                                                                              "SetDefaultSavedSearch" });

                } else if (savedSearchValue.toString().equalsIgnoreCase("SetDefaultFullMap")) {
                    // Same restore-and-popup flow as above, but with the popup meant for the
                    // full-map layout.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.savedSearch}",
                                                  oldEntity);
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "popupUtilsShowPopup",
                                                                              new Object[] {
                                                                              "SetDefaultSavedSearchFullMap" });
                } else {
                    // Looks the iterator up through EL so that this static method works against
                    // whichever page bindings are active.
                    ValueExpression valueExpression =
                        AdfmfJavaUtilities.getValueExpression("#{bindings.savedSearchesIterator}",
                                                              AmxIteratorBinding.class);

                    AmxIteratorBinding iteratorBinding =
                        (AmxIteratorBinding)valueExpression.getValue(AdfmfJavaUtilities.getELContext());

                    BasicIterator basicIterator = iteratorBinding.getIterator();
                    String selectedSavedSearchName = null;
                    String selectedSavedSearchDisplayName = null;
                    // Moves to the first row before counting so the scan covers the rows from the
                    // start.
                    basicIterator.first();
                    int count = basicIterator.getTotalRowCount();
                    Boolean setValue = true;
                    // The loop runs at most totalRowCount times and stops at the first row whose
                    // name equals the saved search exactly, case included. For example, with rows
                    // named A, B, C and savedSearch "B", it reads A, then B, takes B's
                    // displayLabel and exits.
                    while (count-- > 0 && setValue) {
                        selectedSavedSearchName =
                                (String)basicIterator.getAttributeValue("name");
                        if (selectedSavedSearchName != null &&
                            selectedSavedSearchName.compareTo(savedSearchValue.toString()) ==
                            0) {
                            selectedSavedSearchDisplayName =
                                    (String)basicIterator.getAttributeValue("displayLabel");
                            setValue = false;
                        }
                        basicIterator.next();
                    }
                    // Stays null when no row's name matched, which clears any previous display
                    // name.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.savedSearchDisplayName}",
                                                  selectedSavedSearchDisplayName);

                    // Runs the nearby search binding, which needs savedSearchDisplayName already
                    // set above.
                    MethodExpression method =
                        AdfmfJavaUtilities.getMethodExpression("#{bindings.advancedSearchNearby.execute}", null,
                                                               new Class[0]);

                    method.invoke(AdfmfJavaUtilities.getELContext(), null);
                    // A fresh map bean is created each time; the marker state it works on is
                    // reached through the methods called below.
                    GoogleMapsBean mapBean = new GoogleMapsBean();
                    
                    mapBean.resetMapCard();
                    // The marker set is chosen by the master list binding key kept in page-flow
                    // scope.
                    mapBean.handleMapObjectMarkers((String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.masterListBindingKey}"));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a saved-search choice on ordinary list pages. "SetDefault" restores the old value
     * and opens a popup. Any other name has its display label looked up, runs advancedSearch and
     * then either refreshes map markers on a nearby page or shows the "Refresh" popup.
     */
    public static void handleSavedSearchExecute(ValueChangeEvent valueChangeEvent) {
        
        String newEntity = (String)valueChangeEvent.getNewValue();
        String oldEntity = (String)valueChangeEvent.getOldValue();
        try {
            // Same guard as the nearby handler: null or unchanged choices are ignored.
            if (newEntity != null && !newEntity.equals(oldEntity)) {
                Object savedSearchValue =
                    AdfmfJavaUtilities.getELValue("#{pageFlowScope.savedSearch}");

                // Only "SetDefault" is treated as a pseudo-option here; "SetDefaultFullMap" exists
                // only in the nearby handler.
                if (savedSearchValue.toString().equalsIgnoreCase("SetDefault")) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.savedSearch}",
                                                  oldEntity);
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "popupUtilsShowPopup",
                                                                              new Object[] {
                                                                              "SetDefaultSavedSearch" });

                } else {
                    ValueExpression valueExpression =
                        AdfmfJavaUtilities.getValueExpression("#{bindings.savedSearchesIterator}",
                                                              AmxIteratorBinding.class);

                    AmxIteratorBinding iteratorBinding =
                        (AmxIteratorBinding)valueExpression.getValue(AdfmfJavaUtilities.getELContext());

                    BasicIterator basicIterator = iteratorBinding.getIterator();
                    String selectedSavedSearchName = null;
                    String selectedSavedSearchDisplayName = null;
                    basicIterator.first();
                    int count = basicIterator.getTotalRowCount();
                    Boolean setValue = true;
                    // Same bounded, stop-at-first-match scan as the nearby handler, with an exact
                    // case-sensitive comparison against the saved search name.
                    while (count-- > 0 && setValue) {
                        selectedSavedSearchName =
                                (String)basicIterator.getAttributeValue("name");
                        if (selectedSavedSearchName != null &&
                            selectedSavedSearchName.compareTo(savedSearchValue.toString()) ==
                            0) {
                            selectedSavedSearchDisplayName =
                                    (String)basicIterator.getAttributeValue("displayLabel");
                            setValue = false;
                        }
                        basicIterator.next();
                    }
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.savedSearchDisplayName}",
                                                  selectedSavedSearchDisplayName);

                    // The display name is written before the search binding is invoked, so
                    // whatever the search reads from page-flow scope is already current.
                    MethodExpression method =
                        AdfmfJavaUtilities.getMethodExpression("#{bindings.advancedSearch.execute}", null,
                                                               new Class[0]);

                    ELContext context =
                        AdfmfJavaUtilities.getELContext();

                    method.invoke(context, null);
                    // The active context id decides whether this list sits on a nearby page with a
                    // map.
                    String  activePageDefContext = AdfmfJavaUtilities.getActiveContextId();
                     // The marker key is the context id up to "Master". For example
                     // "NearbyAccountMasterList" gives indexOf("Master") = 13, so markers are
                     // built for "NearbyAccount".
                     if (activePageDefContext.startsWith("Nearby")) {
                         GoogleMapsBean mapBean = new GoogleMapsBean();
                         
                         mapBean.resetMapCard();
                         String masterSubstring = new String("Master");
                         int i = activePageDefContext.indexOf(masterSubstring);

                         mapBean.handleMapObjectMarkers(activePageDefContext.substring(0, i));
                     }
                    else{
                    // On non-map pages the container shows the "Refresh" popup instead of
                    // rebuilding markers.
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "popupUtilsShowPopup",
                                                                              new Object[] {
                                                                              "Refresh" });
    	}
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeats only the label-lookup part of the saved-search handlers: finds the row whose name
     * equals pageFlowScope.savedSearch and stores its displayLabel, or null, in
     * pageFlowScope.savedSearchDisplayName. It runs no search, and every exception is swallowed
     * without logging.
     */
    public static void setDefaultSavedSearch() {
        try {
            Object savedSearchValue =
                AdfmfJavaUtilities.getELValue("#{pageFlowScope.savedSearch}");

            ValueExpression valueExpression =
                AdfmfJavaUtilities.getValueExpression("#{bindings.savedSearchesIterator}",
                                                      AmxIteratorBinding.class);

            AmxIteratorBinding iteratorBinding =
                (AmxIteratorBinding)valueExpression.getValue(AdfmfJavaUtilities.getELContext());

            BasicIterator basicIterator = iteratorBinding.getIterator();
            String selectedSavedSearchName = null;
            String selectedSavedSearchDisplayName = null;
            basicIterator.first();
            int count = basicIterator.getTotalRowCount();
            Boolean setValue = true;
            // Same bounded scan as the handlers: at most totalRowCount rows, stopping at the first
            // exact name match.
            while (count-- > 0 && setValue) {
                selectedSavedSearchName =
                        (String)basicIterator.getAttributeValue("name");
                if (selectedSavedSearchName != null &&
                    selectedSavedSearchName.compareTo(savedSearchValue.toString()) ==
                    0) {
                    selectedSavedSearchDisplayName =
                            (String)basicIterator.getAttributeValue("displayLabel");
                    setValue = false;
                }
                basicIterator.next();
            }
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.savedSearchDisplayName}",
                                          selectedSavedSearchDisplayName);
        } catch (Exception e) {
        }
    }

    /**
     * Writes one value through the given EL path (without the "#{...}" wrapper), commits through
     * commitWithParams, triggers the container's auto-dismiss timeout and flags page-flow scope
     * for refresh.
     */
    public static void patchAttribute(String elForAttribute, String value) {
        
        // For example elForAttribute "bindings.Status.inputValue" becomes
        // "#{bindings.Status.inputValue}". The value is always stored as a String.
        AdfmfJavaUtilities.setELValue("#{" + elForAttribute + "}", value);
        MethodExpression method =
            AdfmfJavaUtilities.getMethodExpression("#{bindings.commitWithParams.execute}",
                                                   null, new Class[0]);
        ELContext context = AdfmfJavaUtilities.getELContext();
        // The commit comes after the write so that it sees the new value; swapping the two would
        // commit stale data.
        method.invoke(context, null);
        // Calls the container JavaScript function autoDismissAfterTimeOut in the current feature
        // with no arguments.
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "autoDismissAfterTimeOut",
                                                                  new Object[] { });
        // pageFlowScope.refresh is set to "Y" after every successful patch in this class so that
        // pages watching it can reload.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
    }

    /**
     * Multi-value form of patchAttribute: both arguments are pipe lists split by
     * splitByAndOperator, written pairwise, then committed once.
     */
    public static void patchMultipleAttributes(String elForAttributes, String values) {

        ArrayList<String> attributeList = splitByAndOperator(elForAttributes);
        ArrayList<String> valuesList = splitByAndOperator(values);
        for (int i = 0; i < Math.min(attributeList.size(), valuesList.size());
             i++) {
            String elForAttribute = attributeList.get(i);
            String value = valuesList.get(i);
            // Here an EL source is written as "{...}" without the '#', which is added before
            // evaluation; so "{pageFlowScope.x}" copies that value. This differs from argumentMap,
            // which expects the full "#{...}" form.
            if (value.startsWith("{") &&
                value.charAt(value.length() - 1) == '}') {
                AdfmfJavaUtilities.setELValue("#{" + elForAttribute + "}",
                                              AdfmfJavaUtilities.getELValue("#" +
                                                                            value));
            } else {
                AdfmfJavaUtilities.setELValue("#{" + elForAttribute + "}",
                                              value);
            }
        }
        // One commit covers every write in the loop, so the attributes are saved together.
        MethodExpression method =
            AdfmfJavaUtilities.getMethodExpression("#{bindings.commitWithParams.execute}",
                                                          null, new Class[0]);
        ELContext context = AdfmfJavaUtilities.getELContext();
        method.invoke(context, null);
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "autoDismissAfterTimeOut",
                                                                  new Object[] { });
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
    }
    
    /**
     * Writes pairwise values into the entry with key 0 of the given iterator's provider map, not
     * into the row named by pageFlowScope.rowKey, then commits, auto-dismisses and sets refresh.
     */
    public static void patchAmultiplettributeforchild(String elForAttributes,
                                                 String values, String iterator) {
        AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}");

        ArrayList<String> attributeList = splitByAndOperator(elForAttributes);
        ArrayList<String> valuesList = splitByAndOperator(values);
       
        for (int i = 0; i < Math.min(attributeList.size(), valuesList.size());
             i++) {
            String elForAttribute = attributeList.get(i);
            String value = valuesList.get(i);
       
            if (value.startsWith("{") &&
                value.charAt(value.length() - 1) == '}') {
                // For iterator "Contacts" and attribute "Name" the target is
                // "#{bindings.Contacts.collectionModel.providerMap.get(0).Name}".
                AdfmfJavaUtilities.setELValue("#{bindings." + iterator +
                                              ".collectionModel.providerMap.get(" +
                                              0 + ")." + elForAttribute + "}",
                                              AdfmfJavaUtilities.getELValue("#" +
                                                                            value));
            } else {
            
                AdfmfJavaUtilities.setELValue("#{bindings." + iterator +
                                              ".collectionModel.providerMap.get(" +
                                              0 + ")." + elForAttribute + "}",
                                              value);
            }
        }
        MethodExpression method =
            AdfmfJavaUtilities.getMethodExpression("#{bindings.commitWithParams.execute}",
                                                          null, new Class[0]);
        ELContext context = AdfmfJavaUtilities.getELContext();
        method.invoke(context, null);
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "autoDismissAfterTimeOut",
                                                                  new Object[] { });
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
        
    }

    /**
     * Like patchMultipleAttributes, but targets the row of the fixed "objects" iterator that
     * pageFlowScope.rowKey names.
     */
    public static void patchMultipleAttributesInList(String elForAttributes, String values) {
        
        // The key is pasted as text into the EL string, so its string form becomes the argument of
        // providerMap.get(...).
        Object rowKey = AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}");
        ArrayList<String> attributeList = splitByAndOperator(elForAttributes);
        ArrayList<String> valuesList = splitByAndOperator(values);
        for (int i = 0; i < Math.min(attributeList.size(), valuesList.size());
             i++) {
            String elForAttribute = attributeList.get(i);
            String value = valuesList.get(i);
            if (value.startsWith("{") && value.charAt(value.length() - 1) == '}') {
                // With rowKey 7 and attribute "Status" the target is
                // "#{bindings.objects.collectionModel.providerMap.get(7).Status}".
                AdfmfJavaUtilities.setELValue("#{bindings.objects.collectionModel.providerMap.get(" + rowKey + ")." +
                                              elForAttribute + "}",
                                              AdfmfJavaUtilities.getELValue("#" +
                                                                            value));
            } else {
                AdfmfJavaUtilities.setELValue("#{bindings.objects.collectionModel.providerMap.get(" + rowKey + ")." +
                                              elForAttribute + "}", value);
            }
        }
        MethodExpression method =
            AdfmfJavaUtilities.getMethodExpression("#{bindings.commitWithParams.execute}", null, new Class[0]);
        ELContext context = AdfmfJavaUtilities.getELContext();
        method.invoke(context, null);
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "autoDismissAfterTimeOut",
                                                                  new Object[] { });
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
    }


    /**
     * Writes pairwise values into the pageFlowScope.rowKey row of the named iterator and commits
     * through commitWithParams. Unlike the other list patchers it does not call
     * autoDismissAfterTimeOut.
     */
    public static void patchMultipleAttributeschild(String elForAttributes,
                                              String values, String iterator) {
        Object rowKey = AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}");
        ArrayList<String> attributeList = splitByAndOperator(elForAttributes);
        ArrayList<String> valuesList = splitByAndOperator(values);
        for (int i = 0; i < Math.min(attributeList.size(), valuesList.size());
             i++) {
            String elForAttribute = attributeList.get(i);
            String value = valuesList.get(i);
            if (value.startsWith("{") &&
                value.charAt(value.length() - 1) == '}') {
                AdfmfJavaUtilities.setELValue("#{bindings." + iterator +
                                              ".collectionModel.providerMap.get(" +
                                              rowKey + ")." + elForAttribute +
                                              "}",
                                              AdfmfJavaUtilities.getELValue("#" +
                                                                            value));
            } else {
                AdfmfJavaUtilities.setELValue("#{bindings." + iterator +
                                              ".collectionModel.providerMap.get(" +
                                              rowKey + ")." + elForAttribute +
                                              "}", value);
            }
        }
        // Only the refresh flag follows the commit here;
        // patchMultipleAttributesAndResetPageFlowVars relies on this method for the patch itself.
        MethodExpression method =
            AdfmfJavaUtilities.getMethodExpression("#{bindings.commitWithParams.execute}",
                                                          null, new Class[0]);
        ELContext context = AdfmfJavaUtilities.getELContext();
        method.invoke(context, null);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
    }

    /**
     * Picks the default account type from the user's profile options string and falls back to
     * "ZCA_PROSPECT" when neither option is present.
     */
    public String getDefaultAccountType() {

        String defaultAccountType = "ZCA_PROSPECT";

        String userProfileOptions = getLoggedInUserProfileOptions();

        String DEFAULT_CUSTOMER = "ZCA_DEFAULT_ACCOUNT_TYPE:ZCA_CUSTOMER";

        String DEFAULT_PROSPECT = "ZCA_DEFAULT_ACCOUNT_TYPE:ZCA_PROSPECT";

        // The customer option is checked first, so when both strings appear the customer type
        // wins.
        if (userProfileOptions != null && userProfileOptions.contains(DEFAULT_CUSTOMER)) {

            defaultAccountType = "ZCA_CUSTOMER";

            return defaultAccountType;

        } else if (userProfileOptions != null && userProfileOptions.contains(DEFAULT_PROSPECT)) {

            defaultAccountType = "ZCA_PROSPECT";

            return defaultAccountType;

        }

        return defaultAccountType;

    }

    /**
     * Uses toString, so the PartyId setting may be any object but must be present.
     */
    public String getLoggedInUserId() {
        return userSettingsBean.get("PartyId").toString();
    }

     /**
      * Returned as stored in user settings, so it is null when the setting is absent.
      */
     public String getLoggedInUserPhoneCountryCode(){
         return (String)userSettingsBean.get("PhoneCountryCode");
     }


    /**
     * Optionally patches one attribute in the current list row and then always invokes the
     * toggleFavorite binding.
     */
    public static void patchAttributeInListAsFavorite(String attribute, String value, String iterator) {
        //do the patch first
        if (attribute != null && value != null) {
            // Skipped when either argument is null, so callers can pass nulls to only toggle.
            patchAttributeInList(attribute, value, iterator);
        }
        //now toggle the favorite
        MethodExpression method =
            AdfmfJavaUtilities.getMethodExpression("#{bindings.toggleFavorite.execute}", null, new Class[0]);
        // toggleFavorite runs even when the patch was skipped above.
        ELContext context = AdfmfJavaUtilities.getELContext();
        method.invoke(context, null);
    }
    
    /**
     * Tab counterpart: the optional patch goes through patchAttributeInListTab, which also reloads
     * and reselects the list before the toggle.
     */
    public static void patchAttributeInListAsFavoriteTab(String attribute, String value, String iterator) {
        //do the patch first
        if (attribute != null && value != null) {
            patchAttributeInListTab(attribute, value, iterator);
        }
        //now toggle the favorite
        MethodExpression method =
            AdfmfJavaUtilities.getMethodExpression("#{bindings.toggleFavorite.execute}", null, new Class[0]);
        ELContext context = AdfmfJavaUtilities.getELContext();
        method.invoke(context, null);
    }

    /**
     * Writes one attribute on the pageFlowScope.rowKey row of the named iterator, commits through
     * commitWithParams, auto-dismisses and sets refresh.
     */
    public static void patchAttributeInList(String attribute, String value,
                                              String iterator) {
        Object rowKey = AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}");
        AdfmfJavaUtilities.setELValue("#{bindings." + iterator +
                                      ".collectionModel.providerMap.get(" +
                                      rowKey + ")." + attribute + "}", value);
        MethodExpression method =
            AdfmfJavaUtilities.getMethodExpression("#{bindings.commitWithParams.execute}",
                                                          null, new Class[0]);
        ELContext context = AdfmfJavaUtilities.getELContext();
        method.invoke(context, null);
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "autoDismissAfterTimeOut",
                                                                  new Object[] { });

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
    }
    
    /**
     * Same as patchAttributeInList, plus a final reloadAndSelect so tabbed layouts re-query the
     * master list and keep the row selected.
     */
    public static void patchAttributeInListTab(String attribute, String value,
                                            String iterator) {
   
      Object rowKey = AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}");
      
      AdfmfJavaUtilities.setELValue("#{bindings." + iterator +
                                    ".collectionModel.providerMap.get(" +
                                    rowKey + ")." + attribute + "}", value);
      MethodExpression method =
          AdfmfJavaUtilities.getMethodExpression("#{bindings.commitWithParams.execute}",
                                                        null, new Class[0]);
      ELContext context = AdfmfJavaUtilities.getELContext();
      method.invoke(context, null);
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                "autoDismissAfterTimeOut",
                                                                new Object[] { });
  
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
      
      // Runs after refresh is set and reuses the commit's ELContext. It can be skipped in effect
      // when pageFlowScope.reloadMasterList is "NO" (see reloadAndSelect).
      MethodExpression reloadMethod =
          AdfmfJavaUtilities.getMethodExpression("#{bindings.reloadAndSelect.execute}",
                                                        null, new Class[0]);
      reloadMethod.invoke(context, null);
  }

  /**
   * Single-attribute child-row patch keyed by pageFlowScope.rowKey, committed through
   * commitWithParams; see patchAttributeforchildTab for the sub-tab form.
   */
  public static void patchAttributeforchild(String attribute, String value,
                                       String iterator) {

      Object rowKey = AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}");

      AdfmfJavaUtilities.setELValue("#{bindings." + iterator +
                                    ".collectionModel.providerMap.get(" +
                                    rowKey + ")." + attribute + "}", value);
      MethodExpression method =
          AdfmfJavaUtilities.getMethodExpression("#{bindings.commitWithParams.execute}",
                                                        null, new Class[0]);
      ELContext context = AdfmfJavaUtilities.getELContext();
      method.invoke(context, null);
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                "autoDismissAfterTimeOut",
                                                                new Object[] { });

      AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
  }

    /**
     * Makes the pageFlowScope.rowKey row the only primary child by setting its flag to "Y" and
     * every other row's flag to "N", then copies that row's name and id into the parent bindings.
     * Nothing is committed here.
     */
    public static void patchAttributeforSetPrimary(String childName,
                                                   String childFlagAttribute,
                                                   String childPrimaryNameAttribute,
                                                   String childPrimaryIDAttribute,
                                                   String parentPrimaryNameAttribute,
                                                   String parentPrimaryIDAttribute) {
        ValueExpression collectionModelExpression =
            AdfmfJavaUtilities.getValueExpression("#{bindings." + childName +
                                                  ".collectionModel}",
                                                  AmxCollectionModel.class);
        AmxCollectionModel model =
            (AmxCollectionModel)collectionModelExpression.getValue(AdfmfJavaUtilities.getELContext());
        Object[] keyArray = model.getKeys();
        // Clears the flag on every row first.
        for (int x = 0; x < keyArray.length; x++) {
            Object myObj = keyArray[x];
            Map provider = (Map)model.getProviders().get(myObj);
            AdfmfJavaUtilities.setELValue("#{bindings." + childName +
                                          ".collectionModel.providerMap.get(" +
                                          keyArray[x] + ")." +
                                          childFlagAttribute + "}", "N");
        }

        // The chosen row is flagged after the clearing loop; doing it before would let the loop
        // overwrite it back to "N".
        Object rowKey = AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}");
        AdfmfJavaUtilities.setELValue("#{bindings." + childName +
                                      ".collectionModel.providerMap.get(" +
                                      rowKey + ")." + childFlagAttribute +
                                      "}", "Y");

        // toString() throws when the child attribute is null, so the null checks below never see
        // null.
        String childPrimaryNameAttributeValue =
            (AdfmfJavaUtilities.getELValue("#{bindings." + childName +
                                           ".collectionModel.providerMap.get(" +
                                           rowKey + ")." +
                                           childPrimaryNameAttribute +
                                           "}")).toString();
        String childPrimaryIDAttributeValue =
            (AdfmfJavaUtilities.getELValue("#{bindings." + childName +
                                           ".collectionModel.providerMap.get(" +
                                           rowKey + ")." +
                                           childPrimaryIDAttribute +
                                           "}")).toString();

        // The parent is updated only when both the child's name and id are non-empty strings, so a
        // half-filled child never overwrites the parent primary.
        if ((childPrimaryNameAttributeValue != null) &&
            (!"".equals(childPrimaryNameAttributeValue)) &&
            (childPrimaryIDAttributeValue != null) &&
            (!"".equals(childPrimaryIDAttributeValue))) {
            AdfmfJavaUtilities.setELValue("#{bindings." +
                                          parentPrimaryNameAttribute +
                                          ".inputValue}",
                                          childPrimaryNameAttributeValue);
            AdfmfJavaUtilities.setELValue("#{bindings." +
                                          parentPrimaryIDAttribute +
                                          ".inputValue}",
                                          childPrimaryIDAttributeValue);

        }
        // Only the refresh flag is set; saving the parent and children is left to a later commit.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
    }

    /**
     * Sub-tab form of patchAttributeforSetPrimary, identical except the chosen row comes from
     * pageFlowScope.subtabRowKey.
     */
    public static void patchAttributeforSetPrimaryTab(String childName,
                                                   String childFlagAttribute,
                                                   String childPrimaryNameAttribute,
                                                   String childPrimaryIDAttribute,
                                                   String parentPrimaryNameAttribute,
                                                   String parentPrimaryIDAttribute) {
        
        ValueExpression collectionModelExpression =
            AdfmfJavaUtilities.getValueExpression("#{bindings." + childName +
                                                  ".collectionModel}",
                                                  AmxCollectionModel.class);
        AmxCollectionModel model =
            (AmxCollectionModel)collectionModelExpression.getValue(AdfmfJavaUtilities.getELContext());
        Object[] keyArray = model.getKeys();
        for (int x = 0; x < keyArray.length; x++) {
            Object myObj = keyArray[x];
            Map provider = (Map)model.getProviders().get(myObj);
            AdfmfJavaUtilities.setELValue("#{bindings." + childName +
                                          ".collectionModel.providerMap.get(" +
                                          keyArray[x] + ")." +
                                          childFlagAttribute + "}", "N");
        }

        // pageFlowScope.subtabRowKey, not rowKey, names the row in sub-tab lists.
        Object rowKey = AdfmfJavaUtilities.getELValue("#{pageFlowScope.subtabRowKey}");
        AdfmfJavaUtilities.setELValue("#{bindings." + childName +
                                      ".collectionModel.providerMap.get(" +
                                      rowKey + ")." + childFlagAttribute +
                                      "}", "Y");

        String childPrimaryNameAttributeValue =
            (AdfmfJavaUtilities.getELValue("#{bindings." + childName +
                                           ".collectionModel.providerMap.get(" +
                                           rowKey + ")." +
                                           childPrimaryNameAttribute +
                                           "}")).toString();
        String childPrimaryIDAttributeValue =
            (AdfmfJavaUtilities.getELValue("#{bindings." + childName +
                                           ".collectionModel.providerMap.get(" +
                                           rowKey + ")." +
                                           childPrimaryIDAttribute +
                                           "}")).toString();

        if ((childPrimaryNameAttributeValue != null) &&
            (!"".equals(childPrimaryNameAttributeValue)) &&
            (childPrimaryIDAttributeValue != null) &&
            (!"".equals(childPrimaryIDAttributeValue))) {
            AdfmfJavaUtilities.setELValue("#{bindings." +
                                          parentPrimaryNameAttribute +
                                          ".inputValue}",
                                          childPrimaryNameAttributeValue);
            AdfmfJavaUtilities.setELValue("#{bindings." +
                                          parentPrimaryIDAttribute +
                                          ".inputValue}",
                                          childPrimaryIDAttributeValue);

        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
    }
    
    
    /**
     * After a picker sets a new primary on the parent, syncs the child list: the child whose id
     * equals the parent's primary id is flagged "Y" and all others "N", and a new child row is
     * created when none matches. Changing the owner also updates the delegator.
     */
    public void updatePrimaryInChildList(String childName,
                                         String childFlagAttribute,
                                         String parentPrimaryNameAttribute,
                                         String parentPrimaryIDAttribute,
                                         String childPrimaryNameAttribute,
                                         String childPrimaryIDAttribute) {

        //if there was no selection made, then no need to update the primary
        Object selectionMade = AdfmfJavaUtilities.getELValue("#{pageFlowScope.pickedId}");

        // "no_selection_made" is the sentinel a picker leaves when nothing was chosen; in that
        // case, or when pickedId is null, the method does nothing.
        if ((selectionMade != null) &&
            (!selectionMade.toString().equals("no_selection_made"))) {
            String parentPrimaryIdValue =
                (AdfmfJavaUtilities.getELValue("#{bindings." + parentPrimaryIDAttribute +
                                               ".inputValue}")).toString();
            String parentPrimaryNameValue =
                (AdfmfJavaUtilities.getELValue("#{bindings." + parentPrimaryNameAttribute +
                                               ".inputValue}")).toString();

            if ((parentPrimaryIdValue == null) ||
                (parentPrimaryNameValue == null))
                return;

            //if the owner was changed, clear out or update the delegator
            if (parentPrimaryNameAttribute.equals("OwnerName")) {
                // Runs before the child list is touched, so the delegator reflects the new owner
                // name even if no child row is added.
                updateDelegatorOnOwnerChange(parentPrimaryNameValue);
            }

            ValueExpression collectionModelExpression =
                AdfmfJavaUtilities.getValueExpression("#{bindings." + childName +
                                                      ".collectionModel}",
                                                      AmxCollectionModel.class);
            AmxCollectionModel model =
                (AmxCollectionModel)collectionModelExpression.getValue(AdfmfJavaUtilities.getELContext());

            //see if the child's list already has the value as one of its list entries. if yes, set the currentPrimary flag 
            //on that entry to either "Y" (if id matches what is on parent object) or "N"
            //now loop over the provider map and set the flag on every entry.
            Boolean childPresent = false;
            // Ids are compared as strings. With a parent id of "300" and children "100" and "300",
            // the first gets "N" and the second "Y".
            Object[] keyArray = model.getKeys();
            for (int x = 0; x < keyArray.length; x++) {
                Object myObj = keyArray[x];
                Map provider = (Map)model.getProviders().get(myObj);
                String childPrimaryIdValue =
                    (provider.get(childPrimaryIDAttribute)).toString();
                (provider.get(childPrimaryNameAttribute)).toString();

                //if the id of this provider matches the primary id value then update the isPrimary flag
                if (childPrimaryIdValue.equals(parentPrimaryIdValue)) {

                    // Records a match so no new row is created; later non-matching rows still get
                    // "N".
                    childPresent = true;
                    AdfmfJavaUtilities.setELValue("#{bindings." +
                                                  childName +
                                                  ".collectionModel.providerMap.get(" +
                                                  keyArray[x] + ")." +
                                                  childFlagAttribute + "}",
                                                  "Y");
                } else {
                    AdfmfJavaUtilities.setELValue("#{bindings." +
                                                  childName +
                                                  ".collectionModel.providerMap.get(" +
                                                  keyArray[x] + ")." +
                                                  childFlagAttribute + "}",
                                                  "N");
                }
            }

            //if we selected an item on the parent object that isnt on the child list yet, add it
            if (childPresent == false) {

                //then we need to add it to the original list
                String methodBinding =
                    "#{bindings." + childName + "NewRow.execute}";

                //create a new row in the child list
                MethodExpression method =
                    AdfmfJavaUtilities.getMethodExpression(methodBinding, null,
                                                           new Class[] { });
                // The NewRow binding name is formed from the child name; for "ActivityContact" it
                // is "#{bindings.ActivityContactNewRow.execute}".
                ELContext context =
                    AdfmfJavaUtilities.getELContext();
                method.invoke(context, null);

                // must reset the collection model since method execution above changes the iterator and model data below is lost
                AmxCollectionModel collectionModel =
                    (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings." +
                                                                      childName +
                                                                      ".collectionModel}");

                // The row at index 0 is taken as the newly created one, and its key is cast to
                // String for the EL path.
                String key = (String)collectionModel.getKeys()[0];

                AdfmfJavaUtilities.setELValue("#{bindings." + childName +
                                              ".collectionModel.providerMap.get(" +
                                              key + ")." +
                                              childPrimaryIDAttribute + "}",
                                              parentPrimaryIdValue);
                AdfmfJavaUtilities.setELValue("#{bindings." + childName +
                                              ".collectionModel.providerMap.get(" +
                                              key + ")." +
                                              childPrimaryNameAttribute +
                                              "}", parentPrimaryNameValue);
                // For contacts the job title is taken from what the contact picker left in
                // application scope and is written only when non-empty.
                if (childName.equals("ActivityContact")){  //we dont know value of JobTitle so need to get it.
                    //value stored in application scope
                    Object jobTitleValue = AdfmfJavaUtilities.getELValue("#{applicationScope.contactPickerSelectedJobTitle}");
                    // String.valueOf is avoided here so that a missing title stays null instead of
                    // becoming "null".
                    String jobTitle = (jobTitleValue != null) ? jobTitleValue.toString() : null;
                    if (jobTitle != null && !"".equals(jobTitle) ) 
                        AdfmfJavaUtilities.setELValue("#{bindings." + childName +
                                                      ".collectionModel.providerMap.get(" +
                                                      key + ").ContactJobTitle}",jobTitle);
                }
                
                else if(childName.equals("ActivityAssignee")) {
                     //value stored in application scope
                    Object jobMeaningValue = AdfmfJavaUtilities.getELValue("#{applicationScope.resourcePickerSelectedJobMeaning}");
                    // For assignees the resource picker's job meaning is copied into JobName under
                    // the same non-empty rule.
                    String jobMeaning = (jobMeaningValue != null) ? jobMeaningValue.toString() : null;
                    if (jobMeaning != null && !"".equals(jobMeaning) )
                           AdfmfJavaUtilities.setELValue("#{bindings." + childName +
                                                         ".collectionModel.providerMap.get(" +
                                                         key + ").JobName}",jobMeaning);
                }
                   
                // The new row becomes the flagged primary, matching the loop's rule that the
                // parent's primary id is the "Y" child.
                AdfmfJavaUtilities.setELValue("#{bindings." + childName +
                                          ".collectionModel.providerMap.get(" +
                                          key + ")." + childFlagAttribute +
                                          "}", "Y"); 
            }
            // Set whenever a selection was made, whether or not a row was added.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
        }
    }

    /* Called by updatePrimaryInChildList when parentPrimaryNameAttribute
     * is "OwnerName": sets the logged-in user as delegator when the owner
     * differs from them, otherwise clears the delegator name.
     */
    public void updateDelegatorOnOwnerChange(String ownerName) {

        String delegatorName = getLoggedInUserName();
        String delegatorId = getLoggedInUserId();
        // Both conditions are required; when delegation is off or the owner name is null the
        // delegator is left unchanged.
        if(getTaskDelegationEnabled().equals("Y") && ownerName != null)
        {
        if (!ownerName.equals(delegatorName)) {
           
            AdfmfJavaUtilities.setELValue("#{bindings.DelegatorName.inputValue}",
                                          delegatorName);
            AdfmfJavaUtilities.setELValue("#{bindings.DelegatorId.inputValue}",
                                          delegatorId);

        } else {
            // Only DelegatorName is cleared; DelegatorId keeps its previous value.
            AdfmfJavaUtilities.setELValue("#{bindings.DelegatorName.inputValue}",
                                          "");
           
    }
        }        

    }

    /**
     * Copies the value of another EL expression into the pageFlowScope.rowKey row of the named
     * iterator, then commits through commitWithParams and sets refresh, without the auto-dismiss
     * call.
     */
    public static void patchAttributeForChildFromValueEL(String attribute, String valueEL,
                                                         String iterator) {
        
        // valueEL is given without "#{...}"; for "pageFlowScope.pickedId" the expression
        // "#{pageFlowScope.pickedId}" is read, and the object is written as is, not converted to a
        // String.
        Object value = AdfmfJavaUtilities.getELValue("#{" +  valueEL + "}");
        Object rowKey = AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}");
        AdfmfJavaUtilities.setELValue("#{bindings." + iterator +
                                      ".collectionModel.providerMap.get(" +
                                      rowKey + ")." + attribute + "}",
                                      value);

        //now do the commit

        MethodExpression method1 =
            AdfmfJavaUtilities.getMethodExpression("#{bindings.commitWithParams.execute}",
                                                          null, new Class[0]);
        ELContext context = AdfmfJavaUtilities.getELContext();
        method1.invoke(context, null);
        
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
    }

    /**
     * Returns the first color in the record's comma-separated SeverityColorCd, for example
     * "#FF0000" from "#FF0000,#00FF00".
     */
    public static String getSrDetailSeverityColor() {

        Object srSeverityColorCd =
            (AdfmfJavaUtilities.getELValue("#{bindings.SeverityColorCd.inputValue}"));

        
        return getFirstColorCode((String) srSeverityColorCd);
    }

    private static String getFirstColorCode(String srSeverityColorCodesString) {

        // String.split returns the whole string as the single element when there is no comma, so
        // "#00AA00" gives ["#00AA00"].
        String[] colors = srSeverityColorCodesString.split(",");

        return (colors != null && colors.length > 0) ? colors[0] : "#000000";
    }
    
    public String getLoggedInUserName() {
        return (String)userSettingsBean.get("PartyName");
    }

   public String getLoggedInUser() {
    return (String)userSettingsBean.get("UserName");
}

   /**
    * Returns "" when ProfileOptions is absent, so callers can call contains on the result without
    * a null check.
    */
   public static String getLoggedInUserProfileOptions(){
    String loggedInUserProfileOptions =
       (String)(userSettingsBean.get("ProfileOptions")!= null?userSettingsBean.get("ProfileOptions").toString():"");
    return loggedInUserProfileOptions;
}

/**
 * Returned as stored, so it is null when the setting is absent; the role checks below treat null
 * specially.
 */
public static String getLoggedInUserRoles(){
return (String)userSettingsBean.get("UserRoles");
}


/**
 * Returns the string "Y" when the profile options contain the exact token
 * "ZMM_ACTIVITY_TASK_DELEGATION:Y" and "N" otherwise. updateDelegatorOnOwnerChange compares it to
 * "Y".
 */
public static String getTaskDelegationEnabled(){
   String userProfileOptions = getLoggedInUserProfileOptions();
   String TASK_DELEGATION_PROFILE_OPTION_ENABLED = "ZMM_ACTIVITY_TASK_DELEGATION:Y";
   if(userProfileOptions != null && userProfileOptions.contains(TASK_DELEGATION_PROFILE_OPTION_ENABLED)){  
       return "Y";
   } 
   return "N";
}

public String getUserPrefferedCurrency(){
    return (String)userSettingsBean.get("Currency");
}

public  String getLoggedInUserCountry(){
    return (String)userSettingsBean.get("Territory");
}

/**
 * Returns today's date as yyyy-MM-dd, shifted forward by the day count in the
 * MOO_DEFAULT_CLOSE_WINDOW profile option when that option is present.
 */
public String getUserDefaultClosedDate(){
    
String df = "yyyy-MM-dd";
DateFormat sdf = new SimpleDateFormat(df);
Calendar today = Calendar.getInstance();
    try {
        
        String loggedInUserProfileOptions = getLoggedInUserProfileOptions();
        //Claims:MOO_DEFAULT_CLOSE_WINDOW:10;MOO_RETAIN_CLOSE_DATE:N;MOO_DISPLAY_DEFAULT_COLOR:N;
        if(loggedInUserProfileOptions.contains("MOO_DEFAULT_CLOSE_WINDOW")){
            // The offset 25 is the length of "MOO_DEFAULT_CLOSE_WINDOW:", so beginIndex points at
            // the first digit. With "MOO_DEFAULT_CLOSE_WINDOW:10;MOO_RETAIN_CLOSE_DATE:N;" it
            // lands on "10".
            int beginIndex = loggedInUserProfileOptions.indexOf("MOO_DEFAULT_CLOSE_WINDOW:") +  25;
            // The value must end in ';'. Without one, indexOf returns -1, substring throws, and
            // the catch leaves today unchanged.
            int endIndex = loggedInUserProfileOptions.indexOf(";", beginIndex);
            String userCloseWindow = loggedInUserProfileOptions.substring(beginIndex, endIndex);
            if (null != userCloseWindow) {
                // Calendar rolls over month and year boundaries, so 10 days after December 28
                // falls in January of the next year. A non-numeric value throws
                // NumberFormatException, which the catch absorbs before any shift.
                today.add(Calendar.DAY_OF_YEAR, Integer.parseInt(userCloseWindow));
            } else {
                today.add(Calendar.DAY_OF_YEAR, 20);
            }
        }
       
        
    } catch (Exception e) {
        
    }
   
    // Formatted after the try, so a missing option or any parse failure still returns today's
    // date.
    return sdf.format(today.getTime());
    
}

/**
 * Returns "N" only when the profile options contain the exact token "MOO_RETAIN_CLOSE_DATE:N"; any
 * other content, including an empty string, and any exception give "Y".
 */
public static String getClosedStatusClosedDate(){
    try{
        String loggedInUserProfileOptions = getLoggedInUserProfileOptions();
        //Claims:MOO_DEFAULT_CLOSE_WINDOW:10;MOO_RETAIN_CLOSE_DATE:N;MOO_DISPLAY_DEFAULT_COLOR:N;
        if(!loggedInUserProfileOptions.contains("MOO_RETAIN_CLOSE_DATE:N"))
            return "Y";
        else{
            return "N";
        }
    }catch(Exception e){
        return "Y";
    }
}

    /**
     * True when roles are unknown (null), when they contain the substring "ORA_SVC_", or when an
     * exception occurs; false only for a known role string without it.
     */
    public static boolean getLoggedInUserHasSRAcess() {
        try {
           String loggedInUserHasSRAcess = getLoggedInUserRoles();
            if (null == loggedInUserHasSRAcess)
                return true;
            if (!loggedInUserHasSRAcess.contains("ORA_SVC_")) 
               return false;
            else
                return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * True when roles are null, when any of the three partner job codes appears as a substring, or
     * on an exception; false otherwise.
     */
    public static boolean isLoggedInUserSalesPartner() {
        boolean bool = false;
        try {
            String loggedInUserRoles = getLoggedInUserRoles(); 
            if (null == loggedInUserRoles)
                return true;
            if (loggedInUserRoles.contains("ORA_ZPM_PARTNER_SALES_REPRESENTATIVE_JOB") ||
                loggedInUserRoles.contains("ORA_ZPM_PARTNER_SALES_MANAGER_JOB") ||
                loggedInUserRoles.contains("ORA_ZPM_PARTNER_ADMINISTRATOR_JOB")) {
                bool = true;
            }            
        } catch (Exception e) {
            bool = true;
        }
        return bool;
    }
    
    /**
     * Asks the showShareOrJoin binding whether the current record needs a NONE, SHARE or other
     * (join) action and prepares the matching prompt. When the app was opened through the "social"
     * URL sub-tab the prompt arguments are parked in application scope; otherwise the container
     * function launchSocialOrPrompt is called directly.
     */
    public void osnListener(){
      
      String shareOrJoin=null;
      
      String featureId = AdfmfJavaUtilities.getFeatureId();
      
      MethodExpression showShareOrJoinMethod = AdfmfJavaUtilities.getMethodExpression("#{bindings.showShareOrJoin.execute}",
                                               null,
                                               new Class[0]);
      ELContext shareOrJoinContext = AdfmfJavaUtilities.getELContext();
      // The binding's result is wrapped; its instance is expected to be a JSONObject holding a
      // "result" field.
      ConcreteJavaBeanObject showShareOrJoin =
                      (ConcreteJavaBeanObject)showShareOrJoinMethod.invoke(shareOrJoinContext, null);
      JSONObject response=null;
      if(showShareOrJoin!=null)
         response=(JSONObject)showShareOrJoin.getInstance();

     if(response!=null){
         try {
             // A JSON response without "result" throws here, and the catch turns it into NONE
             // below.
             shareOrJoin=response.get("result").toString();
         } catch (Exception e) {
            shareOrJoin=null;
            if (logger.isLoggable(Level.WARNING))logger.warning(e.getStackTrace().toString());
         }
    }
     // Any missing or failed response is treated as "NONE", which offers to open the app instead
     // of sharing or joining.
     shareOrJoin=shareOrJoin!=null?shareOrJoin:"NONE";    
        
        // Results are compared ignoring case; anything other than NONE or SHARE, not just "JOIN",
        // falls to the final join branch.
        if (shareOrJoin.equalsIgnoreCase("NONE")){

            String message = resourceBundle.getString("GotoOSNAppDialogue");
            String button1 = resourceBundle.getString("NoThanks");
            String button2 = resourceBundle.getString("YesPlease");
            // Only the NONE branch builds and stores the conversation URL before prompting.
            String ConversationURL = getConverstationURL();
            AdfmfJavaUtilities.setELValue("#{applicationScope.conversationUrl}", ConversationURL); 
            String OSNFeatureForUi = getOSNFeature();
            // All three branches show their prompt only when the feature id is non-null.
            if (OSNFeatureForUi != null)
            {
               String urlSchemeSubtab = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.urlSchemeSubtab}");
               // The constant is on the left, so a null urlSchemeSubtab simply fails the test.
               if ("social".equalsIgnoreCase(urlSchemeSubtab))
               {
                 AdfmfJavaUtilities.setELValue("#{applicationScope.javaToJsDUrlState}", "Social");
                 AdfmfJavaUtilities.setELValue("#{applicationScope.socialParams}", new Object[] { message, button1, button2, "NONE" });
                 // Clearing the sub-tab makes the deep-link hand-off happen once; the next call
                 // goes straight to the container function.
                 AdfmfJavaUtilities.setELValue("#{applicationScope.urlSchemeSubtab}", "");
               }
               else
               {
                 // The fourth argument tells the JavaScript side which of the three cases it is
                 // handling.
                 AdfmfContainerUtilities.invokeContainerJavaScriptFunction(featureId, "launchSocialOrPrompt", new Object[] { message,   button1, button2, "NONE" });
               }
            }
        }
        else if (shareOrJoin.equalsIgnoreCase("SHARE")){
            
            String OSNFeatureForUi = getOSNFeature();
            // The "{0}" placeholder in the bundle text is replaced by the lower-cased feature id;
            // with feature "Social" the text gets "social". The regex replacement treats '$' and
            // '\' in the feature id specially.
            String message = resourceBundle.getString("OSNnotSharedDialogue").replaceAll("\\{0\\}", OSNFeatureForUi.toLowerCase());
            //Cancel | Share
            String button1 = resourceBundle.getString("Cancel");
            String button2 = resourceBundle.getString("Share");
            
            if (OSNFeatureForUi != null)
            {
              String urlSchemeSubtab = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.urlSchemeSubtab}");
              if ("social".equalsIgnoreCase(urlSchemeSubtab))
              {
                AdfmfJavaUtilities.setELValue("#{applicationScope.javaToJsDUrlState}", "Social");
                AdfmfJavaUtilities.setELValue("#{applicationScope.socialParams}", new Object[] { message, button1, button2, "SHARE" });
                AdfmfJavaUtilities.setELValue("#{applicationScope.urlSchemeSubtab}", "");
              }
              else
              {           
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(featureId, "launchSocialOrPrompt", new Object[] { message,   button1, button2, "SHARE" });
              }
            }
        }else{           
             // Default branch: any result other than NONE or SHARE prompts the user to join, with
             // Cancel and Join buttons.
             String OSNFeatureForUi = getOSNFeature();
             String message = resourceBundle.getString("OSNnotMemberDialogue").replaceAll("\\{0\\}", OSNFeatureForUi.toLowerCase());
             //Cancel | JOIN
             String button1 = resourceBundle.getString("Cancel");
             String button2 = resourceBundle.getString("Join");
            if (OSNFeatureForUi != null)
            {
              String urlSchemeSubtab = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.urlSchemeSubtab}");
              if ("social".equalsIgnoreCase(urlSchemeSubtab))
              {
                AdfmfJavaUtilities.setELValue("#{applicationScope.javaToJsDUrlState}", "Social");
                AdfmfJavaUtilities.setELValue("#{applicationScope.socialParams}", new Object[] { message, button1, button2, "JOIN" });
                AdfmfJavaUtilities.setELValue("#{applicationScope.urlSchemeSubtab}", "");
              }
              else
              {              
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(featureId, "launchSocialOrPrompt", new Object[] { message,   button1, button2, "JOIN" });
              }
            }
        }
       
    }

    /**
     * Invokes the socialData binding and builds a URL from the Id, TrConversationType and
     * ExternalId attributes of its result, adding each part only when present.
     */
    public String getConverstationURL(){
        
        MethodExpression socialDataMethod
                         = AdfmfJavaUtilities.getMethodExpression("#{bindings.socialData.execute}", null,
                                                                  new Class[0]);
        ELContext socialDataMethodContext = AdfmfJavaUtilities.getELContext();
        ConcreteJavaMapObject conversationMap = (ConcreteJavaMapObject )socialDataMethod.invoke(socialDataMethodContext,
                                                                      null);
        //get the id from it
        Object Id = conversationMap.getAttribute("Id");
        Object ExternalId = conversationMap.getAttribute("ExternalId");
        Object ConversationType = conversationMap.getAttribute("TrConversationType");
            
         String ConversationURL = "osn://?action=open";
        
             // The Id part is appended directly to "action=open", so with Id 42 the action becomes
             // "openConversation&conversationId=42". Without an Id the action stays "open" and the
             // later parameters follow it directly.
             if(Id != null)
                ConversationURL = ConversationURL + "Conversation&conversationId=" + Id.toString();
             // Both the type and the external id must be non-null and not equal to the empty
             // string to be added; with type "X" and external id "E1" the URL gains
             // "&ConversationType=X&PrimaryExternalId=E1".
             if(ConversationType != null && !"".equals(ConversationType)){
               ConversationURL = ConversationURL + "&ConversationType=" + ConversationType.toString();
             }
            if(ExternalId != null && !"".equals(ExternalId))
                ConversationURL = ConversationURL +  "&PrimaryExternalId=" + ExternalId.toString();
            
            return ConversationURL;
        
    }

    /**
     * Runs the shareOrJoin binding, then rebuilds the conversation URL and stores it in
     * application scope, so the URL reflects the state after the action.
     */
    public void doShareOrJoin(){
       
       MethodExpression showShareOrJoinMethod = AdfmfJavaUtilities.getMethodExpression("#{bindings.shareOrJoin.execute}",
                                                null,
                                                new Class[0]);
       ELContext showShareOrJoinContext = AdfmfJavaUtilities.getELContext();
       showShareOrJoinMethod.invoke(showShareOrJoinContext, null);
            
             String ConversationURL = getConverstationURL();
            AdfmfJavaUtilities.setELValue("#{applicationScope.conversationUrl}", ConversationURL);
         
    }

    public void updateFileAttribute(){
        AttachmentUtil.updateFileAttributes();
    }
    public void updatePersonAvatarIcon(){
        AttachmentUtil.updatePersonAvatarIcon();
    }
    /* Marks the updated contact as dirty by removing it from the
       DNC map once the user saves the contact from the details page */
       public void markContactDirtyInDNCMap()
       {
       
               HashMap<String, PersistenceObject> contactDNCMap = (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.contactDNCMap}");
             //- If record exists in DNC map, Reterieve Person ID value which is stored in pageFlowAttr
               String contactId = String.valueOf(AdfmfJavaUtilities.getELValue("#{pageFlowScope.updatedPersonId}"));
               // String.valueOf turns a null id into "null".
               if(!"null".equals(contactId) && !"".equals(contactId) && contactDNCMap != null &&  contactDNCMap.containsKey(contactId))
               {
                   // Making the LOV Cache data dirty
                   contactDNCMap.remove(contactId);
                   // The updated map is stored back under the same application-scope key after the
                   // removal.
                   AdfmfJavaUtilities.setELValue("#{applicationScope.contactDNCMap}",contactDNCMap);
               }
       
       }

    public String getNullValue(){
        return null;
    }

    /**
     * Looks up the logged-in user's PartyNumber in the application-scope ownerAttributesMap, first
     * asking MobileDataControl.fetchResourceAttributes to fill the map when it is missing or lacks
     * this user. Returns null when no entry is found.
     */
    public String getPartyNumber(){
        String partyNumber = null;
        // The user id goes through pageFlowScope.personId, which the data control method below can
        // read for this user; reading it back with String.valueOf turns null into "null".
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.personId}",getLoggedInUserId());
        String resourceId = String.valueOf(AdfmfJavaUtilities.getELValue("#{pageFlowScope.personId}")) ;
        HashMap<String, PersistenceObject> ownerAttributesMap = new HashMap<String, PersistenceObject>();
        //update owner attributes map to have the party number for partyname
        if (!"null".equals(resourceId))
          {
          // The map is read from application scope; the fetch below is expected to put it there.
          ownerAttributesMap = (HashMap<String, PersistenceObject>)AdfmfJavaUtilities.getELValue("#{applicationScope.ownerAttributesMap}");
           
            //check to see if map should be populated
            if (ownerAttributesMap == null || !ownerAttributesMap.containsKey(resourceId))
            {
              try
              {
                ArrayList parmList = new ArrayList();
              
                // Called with an empty parameter list; an AdfInvocationException is ignored, and
                // the lookup below then uses whatever the map holds.
                AdfmfJavaUtilities.invokeDataControlMethod("MobileDataControl", null, "fetchResourceAttributes",
                                                           parmList, null, null);
              }
              catch (AdfInvocationException aie)
              {}
            }
            // Read again because the fetch may have replaced or created the application-scope map.
            ownerAttributesMap = (HashMap<String, PersistenceObject>)AdfmfJavaUtilities.getELValue("#{applicationScope.ownerAttributesMap}");
            PersistenceObject po = ownerAttributesMap.get(resourceId);
            if (po != null)
            {
              if (logger.isLoggable(Level.WARNING))
              {
                if (logger.isLoggable(Level.WARNING))logger.warning("Party number is " + po.get("PartyNumber"));
              }
              // Cast to String, so the PartyNumber entry must be a String or null.
              partyNumber = (String)po.get("PartyNumber");
            }
          }
        return partyNumber;
    }

    /**
     * Flattens the ChildRevenue rows into one string of name,value pairs, one row per
     * '&'-separated segment, for example
     * "RevnAmount,100,RevnAmountCurcyCode,USD,...,EffectiveDate,d1&RevnAmount,200,...". Returns
     * "Empty" when nothing was appended.
     */
    public String getRevenueDetails(){

        StringBuffer deptNamesString = new StringBuffer();
        
        try{
            ValueExpression collectionModelExpression = AdfmfJavaUtilities.getValueExpression("#{bindings.ChildRevenue.collectionModel}",
                                                              AmxCollectionModel.class);
            AmxCollectionModel model =
                (AmxCollectionModel)collectionModelExpression.getValue(AdfmfJavaUtilities.getELContext());

            Object[] myArr = model.getKeys();
            for (int x = 0; x < myArr.length; x++) {
                
                Object myObj = myArr[x];
                Map provider = (Map)model.getProviders().get(myObj);
                
                // Each row starts with '&', including the first; substring(1) below removes the
                // leading one.
                deptNamesString.append("&RevnAmount,"+provider.get("RevnAmount").toString());
                deptNamesString.append(",RevnAmountCurcyCode," + provider.get("RevnAmountCurcyCode").toString() );
                deptNamesString.append(",SplitPercent," + provider.get("SplitPercent").toString());
                deptNamesString.append(",RevnNumber," + provider.get("RevnNumber").toString());
                deptNamesString.append(",SalesChannelCd," + provider.get("SalesChannelCd").toString());
                // A null attribute throws on toString; the catch keeps every piece appended before
                // it and the remaining rows are skipped.
                deptNamesString.append(",EffectiveDate," + provider.get("EffectiveDate").toString());
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        // The "RevnAmount" check is true once any row has started, so a partly built string is
        // still returned.
        if(deptNamesString.toString().contains("RevnAmount"))
            return deptNamesString.substring(1);
        else
            return "Empty";
    }
    
    /**
     * Lets EL pass three arguments through chained lookups, as in
     * bean.exprFromIteratorForRow[iterator][rowKey][expr]. Each get captures its key and returns
     * the next map level, and the third level evaluates getExprValue. Only get is overridden, so
     * the maps stay empty and size or containsKey see nothing.
     */
    public Map<Object, Map<Object, Map<Object, Object>>> getExprFromIteratorForRow() {
        return new HashMap<Object, Map<Object, Map<Object, Object>>>(){
            @Override public Map<Object, Map<Object, Object>> get(final Object input1) {
                return new HashMap<Object, Map<Object, Object>>(){
                    @Override public Map<Object, Object> get(final Object input2) {
                        return new HashMap<Object, Object>(){
                            @Override  public Object get(final Object input3) {
                               return getExprValue(input1, input2, input3);
                            }
                        };
                    }
                };            
            }
        };
    }
    
    /**
     * Rewrites "row." and "row[" references in a row-level expression to point at the given
     * iterator's provider-map entry, evaluates it and returns the result as a String.
     */
    public String getExprValue(Object _iterator, Object _rowKey, Object _exprEL) {
        if (logger.isLoggable(Level.INFO) && logger.isLoggable(Level.INFO))logger.info("Inside getExprValue()");
        if (logger.isLoggable(Level.INFO))logger.info("Expression = " + _exprEL + ", rowKey = " + _rowKey + ", Iterator = " + _iterator);
                
        try {
            String replacedEL;
            String exprEL = String.valueOf(_exprEL), iterator = String.valueOf(_iterator);
            // A null row key or an empty expression or iterator name returns "". A null expression
            // or iterator becomes the text "null" through String.valueOf, so it does not count as
            // empty.
            if(_rowKey == null || exprEL.isEmpty() || iterator.isEmpty()) return "";
            String replaceExpr = "bindings."+iterator+".collectionModel.providerMap.get("+_rowKey+")";
            // Every occurrence is replaced, including one inside a longer name. With iterator
            // "contacts", key 5 and "row.Name" the result is
            // "bindings.contacts.collectionModel.providerMap.get(5).Name"; "row['Name']" becomes
            // "...get(5)['Name']".
            replacedEL = exprEL.replace("row.", replaceExpr+".").replace("row[", replaceExpr+"[");
            Object exprValue = AdfmfJavaUtilities.getELValue("#{"+replacedEL+"}");
            if (logger.isLoggable(Level.INFO))logger.info("Exprt value = " + exprValue);
            // A null EL result comes back as the text "null"; any exception gives "".
            return String.valueOf(exprValue);
            
        } catch (Exception e) {
          e.printStackTrace();
        } return "";
    }
    
    /**
     * Same three-level lookup trick as getExprFromIteratorForRow, feeding getSubtabExprValue for
     * sub-tab rows.
     */
    public Map<Object, Map<Object, Map<Object, Object>>> getSubtabExprFromIteratorForRow() {
        return new HashMap<Object, Map<Object, Map<Object, Object>>>(){
            @Override public Map<Object, Map<Object, Object>> get(final Object input1) {
                return new HashMap<Object, Map<Object, Object>>(){
                    @Override public Map<Object, Object> get(final Object input2) {
                        return new HashMap<Object, Object>(){
                            @Override  public Object get(final Object input3) {
                               return getSubtabExprValue(input1, input2, input3);
                            }
                        };
                    }
                };            
            }
        };
    }
    
    /**
     * Sub-tab version of getExprValue: rewrites "sub_row." and "sub_row[" instead of "row." and
     * logs without checking the log level.
     */
    public String getSubtabExprValue(Object _iterator, Object _rowKey, Object _exprEL) {
        logger.info("Inside getExprValue()");
        logger.info("Expression = " + _exprEL + ", rowKey = " + _rowKey + ", Iterator = " + _iterator);
                
        try {
            String replacedEL;
            String exprEL = String.valueOf(_exprEL), iterator = String.valueOf(_iterator);
            if(_rowKey == null || exprEL.isEmpty() || iterator.isEmpty()) return "";
            String replaceExpr = "bindings."+iterator+".collectionModel.providerMap.get("+_rowKey+")";
            // For iterator "notes", key 3 and "sub_row.Title" the expression becomes
            // "bindings.notes.collectionModel.providerMap.get(3).Title".
            replacedEL = exprEL.replace("sub_row.", replaceExpr+".").replace("sub_row[", replaceExpr+"[");
            Object exprValue = AdfmfJavaUtilities.getELValue("#{"+replacedEL+"}");
            logger.info("Exprt value = " + exprValue);
            return String.valueOf(exprValue);
           
            
        } catch (Exception e) {
          e.printStackTrace();
        } return "";
    }
    
    /**
     * Patches and commits the current child row, then copies one attribute of pageFlowScope.row
     * into another page-flow variable so the page shows the patched value.
     */
    public void patchMultipleAttributesAndResetPageFlowVars(String elForAttributes,
                                              String values, String iterator, String rowBindingAttribute, String pageFlowAttribute)  throws Exception {

        patchMultipleAttributeschild(elForAttributes,values,iterator);
        //update the rowdata in pageFlowScope based upon patched value
        Object value = AdfmfJavaUtilities.getELValue("#{pageFlowScope.row['" + rowBindingAttribute +"']}");
        // For rowBindingAttribute "Status" and pageFlowAttribute "currentStatus",
        // pageFlowScope.row['Status'] is copied into pageFlowScope.currentStatus.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope." + pageFlowAttribute + "}", value);

    }
/**
     * Gets the configured feature id for OSN, prefixed in demo mode
     * @return The OSN feature ID string
     */
    private String getOSNFeature()
    {
      // toString on the application-scope value requires OSNFeature to be set.
      String OSNFeature =  AdfmfJavaUtilities.getELValue("#{applicationScope.OSNFeature}").toString();
      if (Utility.isDemoMode())
      {
        // In demo mode "X" becomes "Demo_ZEH_X", and that prefixed value also appears in
        // osnListener's prompt text.
        OSNFeature = "Demo_ZEH_" + OSNFeature;
      }
      return OSNFeature;
    }
    
    /**
     * Starts location monitoring through a new DeviceDataControl, passing the accuracy flag,
     * update interval and listener EL through unchanged. Any exception is only printed.
     */
    public void startLocationMonitoring(boolean enableHighAccuracy, int updateInterval, String locationListener){
        DeviceDataControl ddc = new DeviceDataControl();
        try {
            ddc.startLocationMonitor(enableHighAccuracy, updateInterval, locationListener);
        } catch (Exception e) {   
            e.printStackTrace();
        }
}
/**
 * Same primary-selection flow as patchAttributeforSetPrimary, but the flag values are the strings
 * "false" and "true" instead of "N" and "Y".
 */
public static void patchAttributeforSetPrimaryInTask(String childName,
                                               String childFlagAttribute,
                                               String childPrimaryNameAttribute,
                                               String childPrimaryIDAttribute,
                                               String parentPrimaryNameAttribute,
                                               String parentPrimaryIDAttribute) {
        ValueExpression collectionModelExpression =
            AdfmfJavaUtilities.getValueExpression("#{bindings." + childName +
                                                  ".collectionModel}",
                                                  AmxCollectionModel.class);
        AmxCollectionModel model =
            (AmxCollectionModel)collectionModelExpression.getValue(AdfmfJavaUtilities.getELContext());
        Object[] keyArray = model.getKeys();
        for (int x = 0; x < keyArray.length; x++) {
            Object myObj = keyArray[x];
            Map provider = (Map)model.getProviders().get(myObj);
            // Every row is cleared to "false" before the chosen one is set to "true", so exactly
            // the pageFlowScope.rowKey row stays true.
            AdfmfJavaUtilities.setELValue("#{bindings." + childName +
                                          ".collectionModel.providerMap.get(" +
                                          keyArray[x] + ")." +
                                          childFlagAttribute + "}", "false");
        }

        Object rowKey = AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}");
        AdfmfJavaUtilities.setELValue("#{bindings." + childName +
                                      ".collectionModel.providerMap.get(" +
                                      rowKey + ")." + childFlagAttribute +
                                      "}", "true");

        String childPrimaryNameAttributeValue =
            (AdfmfJavaUtilities.getELValue("#{bindings." + childName +
                                           ".collectionModel.providerMap.get(" +
                                           rowKey + ")." +
                                           childPrimaryNameAttribute +
                                           "}")).toString();
        String childPrimaryIDAttributeValue =
            (AdfmfJavaUtilities.getELValue("#{bindings." + childName +
                                           ".collectionModel.providerMap.get(" +
                                           rowKey + ")." +
                                           childPrimaryIDAttribute +
                                           "}")).toString();

        if ((childPrimaryNameAttributeValue != null) &&
            (!"".equals(childPrimaryNameAttributeValue)) &&
            (childPrimaryIDAttributeValue != null) &&
            (!"".equals(childPrimaryIDAttributeValue))) {
            AdfmfJavaUtilities.setELValue("#{bindings." +
                                          parentPrimaryNameAttribute +
                                          ".inputValue}",
                                          childPrimaryNameAttributeValue);
            AdfmfJavaUtilities.setELValue("#{bindings." +
                                          parentPrimaryIDAttribute +
                                          ".inputValue}",
                                          childPrimaryIDAttributeValue);

        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
    }

    

    public boolean isWriteEnabled() {
        return Utility.isWriteEnabled();
    }
    
    /**
     * Stores the flag in the static offlineSettings map under "writeEnabled"; the instance is
     * obtained first, and any exception is only printed.
     */
    public void setWriteEnabled(boolean writeEnabled){
        try {
            ApplicationConfiguration.getInstance();
            ApplicationConfiguration.offlineSettings.put("writeEnabled", writeEnabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isOfflineEnabled() {
        return Utility.isOfflineEnabled();
    }
    
    
    /**
     * Sub-tab form of patchAttributeforSetPrimaryInTask: "false" and "true" flags, with the chosen
     * row from pageFlowScope.subtabRowKey.
     */
    public static void patchAttributeforSetPrimaryInTaskTab(String childName,
                                                   String childFlagAttribute,
                                                   String childPrimaryNameAttribute,
                                                   String childPrimaryIDAttribute,
                                                   String parentPrimaryNameAttribute,
                                                   String parentPrimaryIDAttribute) {
        
        ValueExpression collectionModelExpression =
            AdfmfJavaUtilities.getValueExpression("#{bindings." + childName +
                                                  ".collectionModel}",
                                                  AmxCollectionModel.class);
        AmxCollectionModel model =
            (AmxCollectionModel)collectionModelExpression.getValue(AdfmfJavaUtilities.getELContext());
        Object[] keyArray = model.getKeys();
        for (int x = 0; x < keyArray.length; x++) {
            Object myObj = keyArray[x];
            Map provider = (Map)model.getProviders().get(myObj);
            AdfmfJavaUtilities.setELValue("#{bindings." + childName +
                                          ".collectionModel.providerMap.get(" +
                                          keyArray[x] + ")." +
                                          childFlagAttribute + "}", "false");
        }

        Object rowKey = AdfmfJavaUtilities.getELValue("#{pageFlowScope.subtabRowKey}");
        AdfmfJavaUtilities.setELValue("#{bindings." + childName +
                                      ".collectionModel.providerMap.get(" +
                                      rowKey + ")." + childFlagAttribute +
                                      "}", "true");

        String childPrimaryNameAttributeValue =
            (AdfmfJavaUtilities.getELValue("#{bindings." + childName +
                                           ".collectionModel.providerMap.get(" +
                                           rowKey + ")." +
                                           childPrimaryNameAttribute +
                                           "}")).toString();
        String childPrimaryIDAttributeValue =
            (AdfmfJavaUtilities.getELValue("#{bindings." + childName +
                                           ".collectionModel.providerMap.get(" +
                                           rowKey + ")." +
                                           childPrimaryIDAttribute +
                                           "}")).toString();

        if ((childPrimaryNameAttributeValue != null) &&
            (!"".equals(childPrimaryNameAttributeValue)) &&
            (childPrimaryIDAttributeValue != null) &&
            (!"".equals(childPrimaryIDAttributeValue))) {
            AdfmfJavaUtilities.setELValue("#{bindings." +
                                          parentPrimaryNameAttribute +
                                          ".inputValue}",
                                          childPrimaryNameAttributeValue);
            AdfmfJavaUtilities.setELValue("#{bindings." +
                                          parentPrimaryIDAttribute +
                                          ".inputValue}",
                                          childPrimaryIDAttributeValue);

        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
    }

    /**
     * Selects the pageFlowScope.rowKey row in the named master list and makes it current through
     * setCurrentRowWithKey. Exceptions are printed and do not propagate.
     */
    public void setMasterDetailSelectedRow(String masterListBindingKey, String keyAttribute) {

        try {

        String rowKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}");

        // The row count is read through the list's binding, so the name must match a binding of
        // the current page.
        Integer totalRowCount = (Integer)AdfmfJavaUtilities.getELValue("#{bindings."+masterListBindingKey+".iterator.totalRowCount}");
                
                if(logger.isLoggable(Level.INFO)) {
                    logger.info("setMasterDetailSelectedRow ---> rowkey ::" + rowKey);
                    logger.info("Row count ::: "+totalRowCount);
                }

                // An empty or unknown list is left alone, so no selection is attempted on it.
                if(totalRowCount != null && totalRowCount.intValue() > 0){

                    // The selectedRow property is given an array holding just this key, so any
                    // earlier multi-selection is replaced.
                    String[] selectedRowKeys = {rowKey};


                    AdfmfJavaUtilities.setELValue("#{bindings."+masterListBindingKey+".collectionModel.selectedRow}", selectedRowKeys);

                    MethodExpression invokeMethod =
                        AdfmfJavaUtilities.getMethodExpression("#{bindings.setCurrentRowWithKey.execute}",
                                                               null,
                                                               new Class[0]);
                    invokeMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
                }
        
        } catch (Exception e) {
            e.printStackTrace();
        } 
        
    }
    
    
    
    /**
     * Delegates to ComponentsUtil.selectRowInRefreshList in application scope, passing the three
     * strings through EL in the same order.
     */
    public void selectRowInRefreshList(String masterTypeName, String masterListBindingKey, String keyAttribute) {

        try {

 
                    MethodExpression invokeMethod =
                        AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ComponentsUtil.selectRowInRefreshList}",
                                                               null,
                                                               new Class[]{String.class,String.class,String.class});
                    invokeMethod.invoke(AdfmfJavaUtilities.getELContext(), new Object[]{masterTypeName,masterListBindingKey, keyAttribute}); 

        } catch (Exception e) {
            
        e.printStackTrace();
            
        } 
        
    }

    /**
     * Re-queries the master list through ComponentsUtil.reload and keeps the current row, unless
     * pageFlowScope.reloadMasterList is "NO".
     */
    public void reloadAndSelect(String masterTypeName, String masterListBindingKey, String keyAttribute) {

        try {
            
 
            String reloadMasterList =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.reloadMasterList}");

            // setPageFlowParamsDetail sets this flag to "NO", so a detail flow that calls it first
            // suppresses the reload.
            if(reloadMasterList != null && "NO".equals(reloadMasterList)){

                if(logger.isLoggable(Level.INFO)) {
                    logger.info(" ---> skipping reloadAndSelect :: reloadMasterList ::"+reloadMasterList);
                }

                return;
            }

            String rowKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}");

            if(logger.isLoggable(Level.INFO)) {
                logger.info("reloadAndSelect ---> rowkey ::" + rowKey);
            }

            

                    MethodExpression invokeMethod =
                        AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ComponentsUtil.reload}",
                                                               null,
                                                               new Class[]{String.class,String.class,String.class});
                    // The arguments go to the application-scope ComponentsUtil in the same order
                    // they were received.
                    invokeMethod.invoke(AdfmfJavaUtilities.getELContext(), new Object[]{masterTypeName,masterListBindingKey, keyAttribute});

        } catch (Exception e) {
            
        e.printStackTrace();
            
        } 
        
    }

    
    /**
     * Sub-tab single-attribute patch: the row comes from pageFlowScope.subtabRowKey and the commit
     * goes through commitWithParamsDetail instead of commitWithParams.
     */
    public static void patchAttributeforchildTab(String attribute, String value, String iterator) {

        Object rowKey = AdfmfJavaUtilities.getELValue("#{pageFlowScope.subtabRowKey}");
    
        AdfmfJavaUtilities.setELValue("#{bindings." + iterator +
                                   ".collectionModel.providerMap.get(" +
                                   rowKey + ")." + attribute + "}", value);
        MethodExpression method =
        AdfmfJavaUtilities.getMethodExpression("#{bindings.commitWithParamsDetail.execute}",
                                               null, new Class[0]);
        method.invoke(AdfmfJavaUtilities.getELContext(), null);
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), 
                                                                  "autoDismissAfterTimeOut", 
                                                                  new Object[] { });
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
    }

    /**
     * Related-list form of the sub-tab patch: pageFlowScope.subtabRowKey row, committed through
     * commitWithParamsRelated, then auto-dismiss and refresh.
     */
    public static void patchAttributeInListSubTab(String attribute, String value,String iterator) {           
            //do the patch first
            Object rowKey = AdfmfJavaUtilities.getELValue("#{pageFlowScope.subtabRowKey}");
            AdfmfJavaUtilities.setELValue("#{bindings." + iterator + ".collectionModel.providerMap.get(" + rowKey + ")." +attribute + "}", value);
            
            MethodExpression method = AdfmfJavaUtilities.getMethodExpression("#{bindings.commitWithParamsRelated.execute}", null, new Class[0]);
            method.invoke(AdfmfJavaUtilities.getELContext(), null);
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "autoDismissAfterTimeOut", new Object[] { });
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
        }

    /**
     * Detail-tab form of patchAttribute: commits through commitWithParamsDetail, then reloads and
     * reselects the master list after the refresh flag is set.
     */
    public static void patchAttributeTab(String elForAttribute, String value) {
        
        AdfmfJavaUtilities.setELValue("#{" + elForAttribute + "}", value);
        MethodExpression method =
            AdfmfJavaUtilities.getMethodExpression("#{bindings.commitWithParamsDetail.execute}",
                                                   null, new Class[0]);
        ELContext context = AdfmfJavaUtilities.getELContext();
        method.invoke(context, null);
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "autoDismissAfterTimeOut",
                                                                  new Object[] { });
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
        
        MethodExpression reloadMethod =
            AdfmfJavaUtilities.getMethodExpression("#{bindings.reloadAndSelect.execute}",
                                                          null, new Class[0]);
        reloadMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
    }

    
    /**
     * Detail-tab form of patchMultipleAttributes: the same "{...}" EL convention, one
     * commitWithParamsDetail, then auto-dismiss, refresh and reloadAndSelect.
     */
    public static void patchMultipleAttributesTab(String elForAttributes, String values) {

        ArrayList<String> attributeList = splitByAndOperator(elForAttributes);
        ArrayList<String> valuesList = splitByAndOperator(values);
            for (int i = 0; i < Math.min(attributeList.size(), valuesList.size());
                 i++) {
                String elForAttribute = attributeList.get(i);
                String value = valuesList.get(i);
                if (value.startsWith("{") &&
                    value.charAt(value.length() - 1) == '}') {
                    AdfmfJavaUtilities.setELValue("#{" + elForAttribute + "}",
                                                  AdfmfJavaUtilities.getELValue("#" +
                                                                                value));
                } else {
                    AdfmfJavaUtilities.setELValue("#{" + elForAttribute + "}",
                                                  value);
                }
            }
            MethodExpression method =
                AdfmfJavaUtilities.getMethodExpression("#{bindings.commitWithParamsDetail.execute}",
                                                              null, new Class[0]);
            method.invoke(AdfmfJavaUtilities.getELContext(), null); 
            
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "autoDismissAfterTimeOut",
                                                                      new Object[] { });
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
        MethodExpression reloadMethod = 
                      AdfmfJavaUtilities.getMethodExpression("#{bindings.reloadAndSelect.execute}",
                                                                    null, new Class[0]);
        reloadMethod.invoke(AdfmfJavaUtilities.getELContext(), null);
        
        }

    /**
     * Sub-tab version of patchMultipleAttributesAndResetPageFlowVars: patches the
     * pageFlowScope.subtabRowKey row, copies pageFlowScope.sub_row[rowBindingAttribute] into the
     * named page-flow variable, then reloads and reselects.
     */
    public void patchMultipleAttributesAndResetPageFlowVarsSubTab(String elForAttributes,
                                                       String values, String iterator, String rowBindingAttribute, String pageFlowAttribute)  throws Exception {
        patchMultipleAttributeschildSubTab(elForAttributes,values,iterator);
        //update the rowdata in pageFlowScope based upon patched value
        Object value = AdfmfJavaUtilities.getELValue("#{pageFlowScope.sub_row['" + rowBindingAttribute + "']}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope." + pageFlowAttribute + "}", value);
        
        MethodExpression method =
            AdfmfJavaUtilities.getMethodExpression("#{bindings.reloadAndSelect.execute}",
                                                          null, new Class[0]);
        // The reload comes last so the master list is re-queried only after the commit and the
        // page-flow copy.
        method.invoke(AdfmfJavaUtilities.getELContext(), null);
        

    }

    /**
     * Pairwise sub-tab patch keyed by pageFlowScope.subtabRowKey and committed through
     * commitWithParamsRelated, with no auto-dismiss call.
     */
    public static void patchMultipleAttributeschildSubTab(String elForAttributes,
                                                    String values, String iterator) {
        Object rowKey = AdfmfJavaUtilities.getELValue("#{pageFlowScope.subtabRowKey}");
        ArrayList<String> attributeList = splitByAndOperator(elForAttributes);
        ArrayList<String> valuesList = splitByAndOperator(values);
        for (int i = 0; i < Math.min(attributeList.size(), valuesList.size());
             i++) {
            String elForAttribute = attributeList.get(i);
            String value = valuesList.get(i);
            if (value.startsWith("{") &&
                value.charAt(value.length() - 1) == '}') {
                AdfmfJavaUtilities.setELValue("#{bindings." + iterator +
                                              ".collectionModel.providerMap.get(" +
                                              rowKey + ")." + elForAttribute +
                                              "}",
                                              AdfmfJavaUtilities.getELValue("#" +
                                                                            value));
            } else {
                AdfmfJavaUtilities.setELValue("#{bindings." + iterator +
                                              ".collectionModel.providerMap.get(" +
                                              rowKey + ")." + elForAttribute +
                                              "}", value);
            }
        }
        MethodExpression method =
            AdfmfJavaUtilities.getMethodExpression("#{bindings.commitWithParamsRelated.execute}",
                                                          null, new Class[0]);
        method.invoke(AdfmfJavaUtilities.getELContext(), null);
        
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");

    }

    /**
     * Stores the Boolean true, not the string "true", in pageFlowScope.showCurrentItem.
     */
    public static void retainItemKeyInListDetail() {


            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showCurrentItem}", true);

    }

    /**
     * Sets the flag that reloadAndSelect checks, so list reloads are skipped in the current page
     * flow.
     */
    public void setPageFlowParamsDetail(){
        try {
           AdfmfJavaUtilities.setELValue("#{pageFlowScope.reloadMasterList}", "NO");
            
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE))logger.stackTrace(e);
        }

    }
    
    /**
     * Maps the value "NO" to the navigation outcome "Back"; any other value, including null, gives
     * "", which leaves navigation where it is.
     */
    public String fullDetailRejectAction(String val){
        if("NO".equals(val))
            return "Back";
        return "";

        
    }

    /**
     * Writes pipe-separated values into the first child object of the first record of typeName in
     * the data control, pairing attributes with values by index. Nothing is committed.
     */
    public static void updateChildObjectProps(BaseMobileDataControl dataControl, String typeName, String childTypeName,
                                       String toAttributes, String values) {
        ArrayList toAttributesList = new ArrayList(); 
        // This is a plain regex split with no backslash escapes, unlike splitByAndOperator, and
        // String.split drops trailing empty pieces, so "1|2|" gives [1, 2].
        if(toAttributes != null) toAttributesList.addAll(Arrays.asList(toAttributes.split("\\|")));
        ArrayList valuesList = new ArrayList(); 
        if(values != null) valuesList.addAll(Arrays.asList(values.split("\\|")));
        
        logger.info("toAttributesList"+toAttributesList);
        logger.info("valuesList"+valuesList);
        // Nothing happens when the collection is missing or empty, or when the first record has no
        // child objects.
        if (dataControl.get(typeName) != null && !((CollectionOfPersistenceObjects)dataControl.get(typeName)).isEmpty()) {
            //get first primary object
            PersistenceObject po = (PersistenceObject)((CollectionOfPersistenceObjects)dataControl.get(typeName)).get(0);
            //now get its child object
            ArrayList<PersistenceObject> childObjects = (ArrayList<PersistenceObject>) po.get(childTypeName);
            if (childObjects != null && childObjects.size() > 0) {
                //now get its first child object
                PersistenceObject child = (PersistenceObject)childObjects.get(0);
                if (toAttributesList != null){
                    for (int index=0; index < toAttributesList.size(); index++) {
                        String toAttribute = (String)toAttributesList.get(index);
                        String value = null;
                        // Attributes with no matching value get null, so "A|B|C" with "1|2" sets
                        // A=1, B=2 and C=null.
                        if(index < valuesList.size()) {
                            value = (String)valuesList.get(index);
                        }
                        child.put(toAttribute, value);
                    }
                }
            }       
        }
        
    }
    
    
    public void logURLRouterValues(){
        
        String urlSchemeObject = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.urlSchemeObjectTab}");
        String urlSchemeDrilldown = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.urlSchemeDrilldown}");
        String urlKey = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.urlSchemeKey}");
        String urlValue = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.urlSchemeValue}");
        logger.info("Url Key "+urlKey);
        logger.info("Url Value "+urlValue);
        logger.info("Url urlSchemeDrilldown "+urlSchemeDrilldown );
        logger.info("Url urlSchemeObject "+urlSchemeObject );
            
    }

    /**
     * Turns the URL-scheme values left in application scope into page-flow variables for the
     * target page, then runs the urlSchemeValidateObject binding.
     */
    public void initURLRouter(){
        
        String urlSchemeObject = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.urlSchemeObjectTab}");
        String urlSchemeDrilldown = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.urlSchemeDrilldown}");
        // Both application-scope values are cleared right after reading, so a later call does not
        // act on the same request again.
        AdfmfJavaUtilities.setELValue("#{applicationScope.urlSchemeObjectTab}","");
        AdfmfJavaUtilities.setELValue("#{applicationScope.urlSchemeDrilldown}","");
        if("Edit".equals(urlSchemeDrilldown))
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isCreate}","false");
        // For object "Account" and drilldown "Edit" this gives typeName "AccountMaster",
        // urlActionType "AccountEdit" and isCreate "false". A null object yields "nullMaster"
        // through string concatenation.
        String typeName =urlSchemeObject+"Master";
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.urlActionType}", urlSchemeObject+urlSchemeDrilldown);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.actionType}", urlSchemeDrilldown);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.typeName}", typeName);
        logger.info("-------------------------------------");
        logger.info("Url typeName "+typeName );
        logger.info("Url urlSchemeObject "+urlSchemeObject );
        logger.info("-------------------------------------");
        
        //method to validate the object
        try {
            MethodExpression invokeMethod = AdfmfJavaUtilities.getMethodExpression("#{bindings.urlSchemeValidateObject.execute}", null, new Class[0]);
            ELContext context = AdfmfJavaUtilities.getELContext();
            invokeMethod.invoke(context, null);
        } catch (Exception e) {
            logger.severe(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Copies the check-in parent and object details from page-flow to application scope, where
     * handleCheckIn reads them later, and puts the stored account name into parentDisplayName.
     */
    public void setCheckinTabObject(ActionEvent event){
        String parentObject = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentObject}");
        AdfmfJavaUtilities.setELValue("#{applicationScope.checkinTabObject}", parentObject);
        String checkInObject = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.checkInObject}");
        String checkInObjectType = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.checkInObjectType}");
        
        AdfmfJavaUtilities.setELValue("#{applicationScope.checkInObject}", checkInObject);
        AdfmfJavaUtilities.setELValue("#{applicationScope.checkInObjectType}", checkInObjectType);
        logger.info("===============setCheckinTabObject============");
        logger.info("checkInObject :: "+checkInObject+" type +checkInObjectType ::"+checkInObjectType);
        logger.info("============================");
        String accountName= (String)AdfmfJavaUtilities.getELValue("#{applicationScope.chekInAccountName}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentDisplayName}", accountName);
    }
   
    
    /**
     * Clears urlSchemeObject before switching to the configured default feature; failures are
     * logged and printed.
     */
    public void gotoDefaultFeature(){
       
        try {
            AdfmfJavaUtilities.setELValue("#{applicationScope.urlSchemeObject}", "");
            ApplicationConfiguration applicationConfiguration =
                ApplicationConfiguration.getInstance();
            AdfmfContainerUtilities.gotoFeature(applicationConfiguration.getDefaultFeature());
        } catch (Exception e) {
           if(logger.isLoggable(Level.SEVERE)) logger.severe(e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * After a check-in, refreshes the affected list: "child" types call the binding
     * "refresh"+object and "related" types call "fetchObjects"+object, both compared ignoring
     * case. For example child "Contact" gives "#{bindings.refreshContact.execute}".
     */
    public void handleCheckIn () {
        String checkInObject = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.checkInObject}");
        String checkInObjectType = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.checkInObjectType}");
        String methodName = null;
      
        logger.info("============================");
        logger.info("checkInObject"+checkInObject+" type +checkInObjectType"+checkInObjectType);
        logger.info("============================");
        if("child".equalsIgnoreCase(checkInObjectType)){
            if(checkInObject != null)
            methodName = "refresh"+checkInObject;
        } else if("related".equalsIgnoreCase(checkInObjectType)){
            if(checkInObject != null)
            methodName = "fetchObjects"+checkInObject;
        }
        
        // Without a recognised type or a non-null object name, no binding is invoked.
        if(methodName != null){
            try {
                MethodExpression invokeMethod = AdfmfJavaUtilities.getMethodExpression("#{bindings."+methodName+".execute}", null, new Class[0]);
                ELContext context = AdfmfJavaUtilities.getELContext();
                invokeMethod.invoke(context, null);
            } catch (Exception e) {
                logger.severe(e.getMessage());
                e.printStackTrace();
            }
        }
        
        // Both values are cleared even when the binding failed, so the next check-in cannot reuse
        // them.
        AdfmfJavaUtilities.setELValue("#{applicationScope.checkInObject}", null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.checkInObjectType}", null);
         
    }

}
