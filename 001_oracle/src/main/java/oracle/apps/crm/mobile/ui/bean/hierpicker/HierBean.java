/*
 * Backs the hierarchical picker page: it loads the rows for the current level, keeps a list of
 * swim-lane breadcrumb models, and hands the chosen row back through page-flow and application
 * scope. handleInit resets state and adds a root model at index 0. List clicks add child models to
 * the lane and switch the query to the child listing, and swim-lane clicks trim the lane back to
 * the chosen level and reload. Every load goes through loadObjects, which fetches each type the
 * current reader names, converts the rows to maps and sorts them. pageFlowScope.parentObject
 * carries the query name from this bean to the reader, and property-change events keep the page in
 * step with objects, hierSelectionList and bindingsIterator.
 */
package oracle.apps.crm.mobile.ui.bean.hierpicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.amx.event.RangeChangeEvent;
import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.util.ADFMobileLogger;

/**
 *  Backing bean for Generic Pickers
 **/
public class HierBean {

    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(HierBean.class);

    /**
     * These query names are written to pageFlowScope.parentObject, and the reader returns the
     * current one as its REST query code.
     */
    static String PARENT_LISTING_QUERY = "parentCodeListing";
    static String CHILD_LISTING_QUERY = "childCodeListing";
    static String SEARCH_LISTING_QUERY = "search";


    List<HierModel> hierSelectionList;
    PropertyChangeSupport pChangeSupport = new PropertyChangeSupport(this);
    String DEFAULT_Q = "";
    /**
     * Holds the next swim-lane index to hand out. resetSwimLane sets it to 1 because index 0 is
     * kept for the root.
     */
    int selectionCounter = 0;

    HierModel selectedNode;
    boolean initialized = false;
    boolean returned;
    boolean collectionEmpty;
    HierModel currentItem;
    /**
     * Maps row keys to whether the row is checked; handleLOVChoice acts on every key whose value
     * is true.
     */
    Map<String, Boolean> pickerSelection = new HashMap<>();
    List<Map<String, Object>> objects;
    /**
     * True while the page list is driven by the data binding rather than by objects.
     * handleLOVChoice picks the list it searches from this flag.
     */
    boolean bindingsIterator = true;

    BaseMobileDataControl currentDataControl;

    public HierBean() {

        // A new bean starts on the parent listing query.
        DEFAULT_Q = PARENT_LISTING_QUERY;

        hierSelectionList = new ArrayList<>();
        objects = new ArrayList<>();
    }


    public void loadObjects() {
        // objects is replaced rather than cleared, so a list handed out earlier keeps its old
        // rows.
        objects = new ArrayList<>();
        // Turning bindingsIterator off makes later selections search objects instead of the
        // binding collection.
        setBindingsIterator(false);

        try {
            HierModel model = new HierModel();
            // Type names come from the reader chosen for the current flow type, because each new
            // HierModel reads pageFlowScope.hierFlowType.
            List<String> typeNames = model.getTypeNames();

            if (typeNames != null) {
                //For each of the object types readers, fetch the object data.
                for (String type : typeNames) {
                    // Each type gets a new data control, and its fetch works from the query name
                    // in pageFlowScope.parentObject at this moment.
                    currentDataControl = new HierPickerMobileDataControl(type, "");
                    log("Fetching Objects for type [ " + type + "]");
                    currentDataControl.fetchObjects();

                    ArrayList<PersistenceObject> dataList =
                        (ArrayList)currentDataControl.get(type);
                    log("Returned data list of size = " +
                        (dataList != null ? dataList.size() : 0));
                    List<Map<String, Object>> newDataList = new ArrayList<>();
                    log("Converting collection of persistance objects into Map ");
                    if (dataList != null) {
                        // Each persistence object is iterated as a map and passed through the
                        // reader's mapTypeValues before it is kept.
                        for (Map<String, Object> map : dataList) {
                            HierModel m = new HierModel();
                            Map<String, Object> modMap =
                                m.mapTypeValues(type, map);
                            newDataList.add(modMap);
                        }
                    }
                    // A type that returns nothing adds no rows. If a fetch throws, the loop stops,
                    // and objects keeps only the earlier types' rows, unsorted and with no events
                    // fired.
                    if (dataList != null && dataList.size() > 0) {
                        objects.addAll(newDataList);
                    }
                }
                // Rows from all types are sorted together by the reader's display-name field.
                objects = model.sortDataList(objects);
                objects.stream().forEach(entry -> log(" *** " +
                                                      entry.get("Description")));
                pChangeSupport.firePropertyChange("objects", null, objects);
                // listIterator is set to the inverse of bindingsIterator, so after a load it is
                // "true".
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.listIterator}",
                                              Boolean.toString(!bindingsIterator));
                log("Object List Size = " + getResultSize() + ", empty ? " +
                    objects.isEmpty());
                pChangeSupport.firePropertyChange("resultSize", null,
                                                  getResultSize());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            log("*** ERROR [ " + ex.getMessage() + "]");
        }
    }


    public void handleSearch(ActionEvent e) {
        log("Inside search handler for contextID = " +
            AdfmfJavaUtilities.getActiveContextId());

        String searchText =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
        // Non-empty text switches to the search query. Empty text goes back to the parent listing
        // and sets searchEntered to "false".
        if (searchText != null && !"".equals(searchText)) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentObject}",
                                          SEARCH_LISTING_QUERY);
        } else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentObject}",
                                          PARENT_LISTING_QUERY);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchEntered}",
                                          "false");
        }

        log("Search text entered = " + searchText);
        log("Resetting swim lane !");

        // The root swim-lane path passes null, so searchEntered stays "false" there. A real button
        // event sets it to "true", even when the text was empty.
        if (e != null)
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchEntered}",
                                          "true");
        // The lane is trimmed back to the root before reloading, so results never show under a
        // child breadcrumb.
        resetSwimLane();
        loadObjectsShowIndicator();
    }

    /**
     * Surrounds loadObjects with the container's showLoading and hideLoading script functions.
     * hideLoading still runs after a failed load because loadObjects catches its own exceptions.
     */
    void loadObjectsShowIndicator() {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "showLoading",
                                                                  new Object[] {
                                                                  });
        loadObjects();
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "hideLoading",
                                                                  new Object[] {
                                                                  });
    }

    public void handleListItemClick(ActionEvent e) {
        try {
            log("Inside list item click event handler.");
            HierModel model = new HierModel();
            // Fills the model from the clicked row in BindNode and writes its bind parameters to
            // page flow, so the next fetch targets this node.
            model.readDataFromBindNode();

            log("Clicked row display name [" + model.getDisplayName() + "]");
            log("Clicked row has child nodes ? " + model.hasChild());
            // Only nodes with children become a new swim lane; a leaf still becomes currentItem.
            if (model.hasChild()) {
                addSwimLaneItem(model);
            }
            currentItem = model;
            log("Resetting query to child listing !");
            // The query switches to the child listing on every click, whether the row is a leaf or
            // not.
            resetQuery();
        } catch (Exception ex) {
            ex.printStackTrace();
            log("*** ERROR [ " + ex.getMessage() + "]");
        }
    }

    public void handleInit() {
        log("Inside init handler. Checking if the picker is already initialized. ");
        // The guard stops a return to the page from resetting it. handleCancel and handleLOVChoice
        // clear the flag, so the next visit starts fresh.
        if (!initialized) {
            log("Initializing picker for the first time !");
            initialized = true;
            resetForInit();
            HierModel m = new HierModel();
            m.setRoot(true);
            addSwimLaneItem(m);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchEntered}",
                                          "false");
        }
    }

    public boolean isLinkAvailable(String count) {
        return true;
    }

    public String returnDrillAction() {

        // currentItem is null after a reset, so this throws if no row has been clicked since then.
        if (currentItem.hasChild()) {
            return "Drill";
        }
        return "";
    }

    public void handleCancel(ActionEvent e) {
        log("Inside Cancel event handler.");
        initialized = false;
        // The return model is marked cancelled and then published, so the caller gets a cancelled
        // result rather than nothing.
        returnModel.setCancelled();
        setReturnNode();
        hierSelectionList.clear();
    }

    void resetObjects() {
        List oldObjects = objects;
        objects = new ArrayList<>();
        pChangeSupport.firePropertyChange("objects", oldObjects, objects);

    }

    /**
     * Clears the lane, the selection, the search text and the loaded rows, then returns to
     * binding-driven listing with a fresh return model.
     */
    void resetBean() {

        resetSwimLane();
        selectedNode = null;
        currentItem = null;
        pickerSelection.clear();
        resetSearchText();
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.swimLaneItem}", null);
        pChangeSupport.firePropertyChange("pickerSelection", null,
                                          pickerSelection);
        resetObjects();
        setBindingsIterator(true);
        // A new return model keeps an earlier selection or cancel flag from being handed back
        // again.
        returnModel = new HierModel();

    }

    void resetSearchText() {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchText}", "");
    }


    public void setObjects(List<Map<String, Object>> objects) {
        this.objects = objects;
    }

    public List<Map<String, Object>> getObjects() {
        return objects;
    }

    public void setBindingsIterator(boolean bindingsIterator) {
        this.bindingsIterator = bindingsIterator;
        pChangeSupport.firePropertyChange("bindingsIterator", true,
                                          this.bindingsIterator);
    }

    public boolean isBindingsIterator() {
        return bindingsIterator;
    }


    void resetForInit() {
        resetBean();
    }

    void resetQuery() {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentObject}",
                                      CHILD_LISTING_QUERY);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pChangeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        pChangeSupport.removePropertyChangeListener(l);
    }

    public void setCurrentItem(HierModel currentItem) {
        this.currentItem = currentItem;
    }

    public HierModel getCurrentItem() {
        return currentItem;
    }

    public Map<String, Boolean> getPickerSelection() {
        return pickerSelection;
    }

    public void setPickerSelection(Map<String, Boolean> value) {
        this.pickerSelection = value;
    }

    public void setSelectedNode(HierModel selectedNode) {
        this.selectedNode = selectedNode;
    }

    public HierModel getSelectedNode() {
        return selectedNode;
    }

    /**
     * Holds the node handed back to the caller. Its getKey names the field used to match the
     * checked keys.
     */
    HierModel returnModel = new HierModel();

    public void handleLOVChoice(ValueChangeEvent e) {
        try {
            log("Inside LOV selection handler.");
            log("Is any selection made ? " +
                pickerSelection.containsValue(true));
            // Each checked key's row is merged into the same return model, so with several checked
            // rows the values of later rows overwrite earlier ones.
            for (String key : pickerSelection.keySet()) {
                if (pickerSelection.get(key)) {
                    log("Selected Node key [ " + key + "]");
                    // Searches the binding rows or the loaded objects, whichever currently drives
                    // the list. findNode returns null when no row matches.
                    Map<String, Object> node =
                        HierBeanHelper.findNode(key, returnModel.getKey(),
                                                bindingsIterator ?
                                                HierBeanHelper.convertBindingsToMap() :
                                                objects);

                    returnModel.readDataFromMap(node);
                    initialized = false;
                    setReturnNode();


                }
            }
            log("Firing RETURN from picker navigation event");
            // Navigates back out of the picker even when nothing was checked.
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "adf.mf.api.amx.doNavigation",
                                                                      new Object[] {
                                                                      "return"
                                                                      });
            hierSelectionList.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
            log("*** ERROR [" + ex.getMessage() + "]");
        }
    }

    /**
     * Places the hier selection into page flow and application scope.
     */
    void setReturnNode() {
        // Both scopes receive the same map object.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.hierReturnNode}",
                                      returnModel.getDataMap());
        AdfmfJavaUtilities.setELValue("#{applicationScope.hierReturnNode}",
                                      returnModel.getDataMap());
    }

    void clearReturnNode() {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.hierReturnNode}", null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.hierReturnNode}",
                                      null);
    }

    public void setHierSelectionList(List<HierModel> hierSelectionList) {
        this.hierSelectionList = hierSelectionList;
    }

    public List<HierModel> getHierSelectionList() {
        return hierSelectionList;
    }

    /**
     * Swims back to a previous swim lane.
     * @param e
     */
    public void handleSwimLaneNavigation(ActionEvent e) {
        log("Inside swimlane navigation event handler. ");
        // Unboxing throws if the EL lookup yields null.
        boolean rootNodeClicked =
            (Boolean)AdfmfJavaUtilities.getELValue("#{pageFlowScope.rootNodeSelected}");
        HierModel selectedModel = null;
        if (rootNodeClicked) {

            // Index 0 of the lane holds the root model that handleInit added.
            selectedModel = hierSelectionList.get(0); //get root node
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchEntered}",
                                          "false");
        } else {
            selectedModel =
                    (HierModel)AdfmfJavaUtilities.getELValue("#{pageFlowScope.swimLaneItem}");
        }
        log("Swimlane selected node  [" + selectedModel.getDisplayName() + "]");
        //if the node is root reset the swimlane, reset the query and fetch items
        if (selectedModel.isRoot()) {
            // The root path reloads through handleSearch with a null event, which trims the lane,
            // resets the query and leaves searchEntered "false".
            resetSearchText();
            handleSearch(null);
            return;
        }
        // Binds the chosen node's values again so the next fetch lists its children.
        selectedModel.setPageFlowBindParams();
        int index = selectedModel.getSwimLaneIndex();
        // For example, choosing the lane item at index 2 sets the counter to 3 and drops the items
        // at 3 and above, so the next drill-down lands at index 3.
        selectionCounter = index + 1;
        //remove the next swimlanes
        hierSelectionList.removeIf(node -> node.getSwimLaneIndex() > index);
        log("Refreshing swimlane list");
        refreshList();
        setCurrentItem(selectedModel);
        loadObjectsShowIndicator();
    }


    public void addSwimLaneItem(HierModel model) {
        // The root always takes index 0. Other models take the next counter value, which equals
        // the list size as long as resetSwimLane and swim-lane navigation keep the two in step.
        int index = 0;
        if (!model.isRoot()) {
            index = getNextSwimLaneIndex();
        }
        model.setSwimLaneIndex(index);
        hierSelectionList.add(index, model);
        log("Adding model node [" + model.getDisplayName() + "] to Index = " +
            index);
        refreshList();
    }

    public int getNextSwimLaneIndex() {
        // Post-increment: returns the current value, then advances the counter.
        return selectionCounter++;
    }

    void refreshList() {
        pChangeSupport.firePropertyChange("hierSelectionList", null,
                                          hierSelectionList);
        pChangeSupport.firePropertyChange("size", null,
                                          hierSelectionList.size());
    }

    void resetSwimLane() {
        // Sets the counter back to 1 and keeps only the index-0 items, which leaves the root in
        // place.
        selectionCounter = 1;
        hierSelectionList.removeIf(node -> node.getSwimLaneIndex() > 0);
        refreshList();
    }

    public int getSize() {
        return hierSelectionList.size();
    }

    public int getResultSize() {
        // Gives zero while objects is null.
        return objects != null ? objects.size() : 0;
    }

    public void log(String msg) {
        logger.info(">>> [PICKER MODULE] - " + msg);
    }

    public String getSearchHintText() {
        // A reader is looked up fresh on each call, so the hint follows the current flow type.
        return HierModel.getReader().getSearchHintText();
    }


    public void handleRangeChange(RangeChangeEvent ev) {

    }
}
