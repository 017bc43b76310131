/*
 * Drives tablet master-detail screens on top of MobileDataControl. It fetches, searches, sorts and
 * reloads master collections held by the parent, picks a current record, loads that record's
 * detail and child collections, and writes navigation state into pageFlowScope for pages to bind
 * to: itemKey, rowKey, first and last row keys, and a "<type>_totalRowCount" per type. Prev/next
 * steps set fetchNextPrevTypeName so that updatedData can drop a late detail update for a record
 * no longer shown. fetchFirstRecordDetail runs in the background and sends each EL step to
 * MafExecutorService in a fixed order. The class also handles commits with error display, voice
 * and URL searches, map marker images and task status toggling.
 */
package oracle.apps.crm.mobile.ui.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;

import javax.el.MethodExpression;

import oracle.adfmf.amx.event.RangeChangeEvent;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.api.MafExecutorService;
import oracle.apps.crm.mobile.ui.bean.voice.VoiceMetadata;
import oracle.apps.crm.mobile.ui.bean.voice.VoiceUtil;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.ui.bean.helpers.SalesCloudLogger;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

public class TabletDataControl extends MobileDataControl {
	
    @SuppressWarnings("compatibility:7920298272992852181")
	private static final long serialVersionUID = 1L;
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(TabletDataControl.class);
    /**
     * Shadows the parent's rangeSize. The fetch paths in this class set super.rangeSize, so
     * changing this field alone does not change the page size of any fetch made here.
     */
    protected int rangeSize = 20;
    /**
     * The value super.rangeSize is put back to after reload and before master-detail fetches and
     * searches, so a range raised temporarily in reload does not carry over.
     */
    protected int DEFAULT_RANGE_SIZE = 20;
	/**
	 * Supplies two lookups used here: fragment paths keyed by "<objectName>TabDetail" for the
	 * detail and detail-actions layouts, and the type name for the active context id, which
	 * updatedData checks.
	 */
	protected TabFragmentBean tabFragmentBean = new TabFragmentBean();
    /**
     * Prefix cut off an exception cause's text before that text is shown to the user in
     * commitTypeWithAction.
     */
    private static final String ERROR_TEXT = "ERROR [oracle.adfmf.framework.exception.AdfException] - ";
    /**
     * Five-thread pool used only by fetchFirstRecordDetail, so callers of that method return at
     * once while the detail load continues in the background.
     */
    ExecutorService service = Executors.newFixedThreadPool(5);
	
    @SuppressWarnings("unchecked")
    @Override
    public void fetchObject(String typeName) {
        logger.info("fetchObject :: type name ::::" + typeName);
		
        // Always uses the single query "default". The -1 offset and limit and the null fourth
        // argument are passed unchanged to the parent's fetchObjects, with fetch source BOTH.
        String query = "default";
		
        ArrayList queryNames = new ArrayList();
        queryNames.add(query);
        fetchObjects(typeName, queryNames, -1, -1, null, TypeLibrary.DATA_FETCH_SOURCE.BOTH);
        logger.info("fetchObject:: Item Key :::" + AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}"));
    }
    /**
     * Convenience overload that always refreshes the provider and recomputes the child row counts.
     */
    public void fetchObjectWithChildTypes (String typeName, String childTypes) { 
        fetchObjectWithChildTypes(typeName, childTypes, true); 
    }
    
	/**
	 * Points the detail and detail-actions layouts at the fragments registered for the current
	 * objectName. For example, objectName "Customer" looks up "CustomerTabDetail" in both maps.
	 * When objectName is unset, both layout values keep what they held before.
	 */
	private void setDetailLayout(String typeName){
		String objectName =
          (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.objectName}");
        if(objectName!=null){
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.detailLayout}",tabFragmentBean.getTabFragment().get(objectName+"TabDetail"));
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.detailActionsLayout}",tabFragmentBean.getTabActionsFragment().get(objectName+"TabDetail"));
        }
    }
    
    /** @param typeName
    *            - type name
    */
    @SuppressWarnings("unchecked")
    public void fetchObjectWithChildTypes(String typeName, String childTypes, boolean updateChildTotalRowCount) {
        // The detail record is loaded first so that the refresh and child counts below see the
        // fresh data. The layout is set on every call, even when the counts are skipped.
        fetchObject(typeName);
        logger.info("fetchObjectWithChildTypes:: type name ::" + typeName);
        logger.info("fetchObjectWithChildTypes:: childTypes name ::" + childTypes);

        // When false, neither the provider refresh nor the child counts run, so the caller has to
        // do both. fetchFirstRecordDetail passes true and then repeats both steps on the framework
        // executor.
        if(updateChildTotalRowCount){
            providerChangeSupport.fireProviderRefresh(typeName);
            updateChildTypeTotalRowCount(typeName, childTypes);
        }
        setDetailLayout(typeName);
    }
    
    
    /**
     * Writes "<child>_totalRowCount" for each comma-separated child type by counting the child
     * list held on the first record of typeName's collection. A missing list writes the string
     * "0", while a found list writes an int. Blank entries are skipped, so "Notes,,Tasks" yields
     * two counts. If the collection is absent or empty, nothing is written and earlier counts
     * stay.
     */
    @SuppressWarnings("unchecked")
    private void updateChildTypeTotalRowCount (String typeName, String childTypes) {
        if ( (childTypes != null) && (childTypes.length() > 0) ) {
            String[] types = childTypes.split(",");
            if (types != null) {
                for (String childTypeName : types) {
                    if ( (childTypeName != null) && (childTypeName.trim().length() != 0) ){
                        // The collection is looked up again for each child type. Its first record
                        // is the detail record whose child lists are counted.
                        CollectionOfPersistenceObjects existingDataCollection = (CollectionOfPersistenceObjects)super.get(typeName);
                        if ((existingDataCollection != null) && (existingDataCollection.size() > 0)) {
                            ArrayList subtabList = (ArrayList)((PersistenceObject)existingDataCollection.get(0)).get(childTypeName);
                            if (subtabList != null) {
                                AdfmfJavaUtilities.setELValue("#{pageFlowScope." + childTypeName + "_totalRowCount}", subtabList.size());
                            } else {
                                AdfmfJavaUtilities.setELValue("#{pageFlowScope." + childTypeName + "_totalRowCount}", "0");
                            }
                        }
                    }
                }
            }
        }
    }
    
	
    /**
     * Fetches the first 20 rows (offset 0) of a sub-tab type for one query. It then stores the
     * size of the collection now held as that type's _totalRowCount, not a server-side total, and
     * refreshes the provider. Any exception is printed and rethrown to the caller.
     */
    @SuppressWarnings("unchecked")
    public void fetchObjectsSubTab(String typeName, String queryName) {
        try {
            ArrayList queryNames = new ArrayList();
            queryNames.add(queryName);
            super.fetchObjects(typeName, queryNames, 0, 20, "default", TypeLibrary.DATA_FETCH_SOURCE.BOTH);
            CollectionOfPersistenceObjects existingDataCollection =
                (CollectionOfPersistenceObjects)super.get(typeName);
            if (logger.isLoggable(Level.INFO)) {
                logger.info("fetchObjectsSubTab :: existingDataCollection :::" + (existingDataCollection != null ?
                                                                                  existingDataCollection.size() : 0));
                logger.info(typeName);
            }
            if (existingDataCollection != null) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope." + typeName + "_totalRowCount}",
                                              existingDataCollection.size());
            }
            providerChangeSupport.fireProviderRefresh(typeName);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /** @param masterTypeName
    *            - type name
    * @param detailTypeName
    *            - detail type name
    * @param keyName
    *            - key name
    * ex: fetchObjectsMasterDetail(CustomerMaster/CustomerMasterSearch, CustomerMasterDetail, "PartyId")
    */

    public void fetchObjectsMasterDetail(String masterTypeName, String detailTypeName, String keyName) {
        fetchObjectsMasterDetail(masterTypeName, detailTypeName, keyName, null);
    }
    
    /**
     * Overload that also loads the first record's detail.
     */
    public void fetchObjectsMasterDetail(String masterTypeName, String detailTypeName, String keyName, String childTypes) {
        fetchObjectsMasterDetail(masterTypeName, detailTypeName, keyName, childTypes, true);
    }
    
	/**
	 * Resets the parent range size to 20 and calls the parent's fetchObjects that takes no
	 * arguments, so masterTypeName reaches only fetchFirstRecordDetail. When fetchFirstRecord is
	 * true, the first master record is selected and its detail is loaded in the background, so the
	 * detail may not be ready when this method returns.
	 */
	@SuppressWarnings("unchecked")
    public void fetchObjectsMasterDetail(String masterTypeName, String detailTypeName, String keyName, String childTypes, boolean fetchFirstRecord )
    {
       super.rangeSize =DEFAULT_RANGE_SIZE;
       super.fetchObjects();
       
       if ( fetchFirstRecord ) {
           fetchFirstRecordDetail(masterTypeName, detailTypeName, keyName, childTypes, false);
       }
    }
    
     /**
      * Runs the parent's advanced search on the master type, stores keyName as masterTypeKeyName,
      * and only then updates the first and last row keys, which read that key name. No detail is
      * loaded here. Exceptions are printed and rethrown.
      */
     @SuppressWarnings("unchecked")
    public void fetchObjectsNearby(String masterTypeName, String queryName, String detailTypeName, String keyName,
                                         String childTypes) {
     
         try {
             super.advancedSearch(masterTypeName);
            
             AdfmfJavaUtilities.setELValue("#{pageFlowScope.masterTypeKeyName}", keyName);
             updateFirstAndLastItemRowKeys(masterTypeName);
         } catch (Exception e) {
             e.printStackTrace();
             throw e;
         }
     }
    
    

    /** @param masterTypeName
     *            - type name
     * @param detailTypeName
     *            - detail type name
     * @param keyName
     *            - key name
     * ex: fetchPrev(CustomerMaster/CustomerMasterSearch, CustomerMasterDetail, "PartyId")
     */
    public void fetchPrev(String masterTypeName, String detailTypeName, String keyName) {
        fetchPrev(masterTypeName, detailTypeName, keyName, null);
    }
	
    /**
     * Moves the selection back one record. Example: if the current itemKey is at index 3, index 2
     * becomes itemKey, the detail is reloaded, and rows 2 and 3 get change events so both list
     * entries redraw without refreshing the whole list. At index 0, or when itemKey is not in the
     * list, prevIndex is -1 and nothing happens.
     */
    @SuppressWarnings("unchecked")
	public void fetchPrev(String masterTypeName, String detailTypeName, String keyName, String childTypes) {
	    CollectionOfPersistenceObjects existingDataCollection = (CollectionOfPersistenceObjects)super.get(masterTypeName);
	    if (existingDataCollection != null) {
	        int currentIndex = getCurrentIndex(existingDataCollection, keyName);
	        int prevIndex = -1;
	        if (currentIndex != -1) {
	            prevIndex = currentIndex - 1;
	        }
	        if (prevIndex != -1) {
	            if (prevIndex >= 0) {
	                AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", ((PersistenceObject)existingDataCollection.get(prevIndex)).get(keyName));
	                //do not refresh the entire list. 
					AdfmfJavaUtilities.setELValue("#{pageFlowScope.fetchNextPrevTypeName}", detailTypeName);
					// These two values, set before the detail fetch starts, mark the next
					// updatedData call for detailTypeName as coming from this step. updatedData
					// can then drop an update that carries a different record.
					AdfmfJavaUtilities.setELValue("#{pageFlowScope.fetchNextPrevKeyName}", keyName);
	                fetchObjectWithChildTypes(detailTypeName, childTypes);
	                // Change events go to the new current row (prevIndex) and to the row left
	                // behind (prevIndex + 1), each identified by its record's "key" attribute.
	                providerChangeSupport.fireProviderChange(masterTypeName, ((PersistenceObject)existingDataCollection.get(prevIndex)).get("key"), existingDataCollection.get(prevIndex));
				    providerChangeSupport.fireProviderChange(masterTypeName, ((PersistenceObject)existingDataCollection.get(prevIndex+1)).get("key"), existingDataCollection.get(prevIndex + 1));
		        }
	        }
	   }
	    
	}
    
    /**
     * Linear scan for the first record whose keyName value equals the itemKey in pageFlowScope. It
     * returns that position, or -1 if there is none. A record with a null key never matches, and a
     * null itemKey matches nothing.
     */
    @SuppressWarnings("unchecked")
    private int getCurrentIndex (CollectionOfPersistenceObjects existingDataCollection, String keyName) {
        int index = 0;
        String selectedItemKey = (String)(AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}"));
        for (PersistenceObject po : existingDataCollection) {   
            String key = (String)po.get(keyName);
            if ( (key != null) && key.equals(selectedItemKey) ) {
                return index;
            }
            index ++;
        }
        return -1;
    }
	
    /** @param masterTypeName
     *            - type name
     * @param detailTypeName
     *            - detail type name
     * @param keyName
     *            - key name
     * ex: fetchNext(CustomerMaster/CustomerMasterSearch, CustomerMasterDetail, "PartyId")
     */
    public void fetchNext(String masterTypeName, String detailTypeName, String keyName) {
        fetchNext(masterTypeName, detailTypeName, keyName, null);
    }
	
    /**
     * Moves the selection forward one record. Example: with 10 records and the current one at
     * index 9, nextIndex 10 is not below 10, so nothing changes. An itemKey not found in the list
     * also leaves everything as it was. Unlike fetchPrev, no row change events are fired here.
     */
    @SuppressWarnings("unchecked")
    public void fetchNext(String masterTypeName, String detailTypeName, String keyName, String childTypes) {
	    CollectionOfPersistenceObjects existingDataCollection = (CollectionOfPersistenceObjects)super.get(masterTypeName);
	    if (existingDataCollection != null) {
	        int currentIndex = getCurrentIndex(existingDataCollection, keyName);
	        int nextIndex = -1;
	        if (currentIndex != -1) {
	            nextIndex = currentIndex + 1;
	        }
	        if (nextIndex != -1) {
	            if (nextIndex < existingDataCollection.size()) {
	                AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", ((PersistenceObject)existingDataCollection.get(nextIndex)).get(keyName));
                   //do not refresh the entire list. 
                   AdfmfJavaUtilities.setELValue("#{pageFlowScope.fetchNextPrevTypeName}", detailTypeName);
                   AdfmfJavaUtilities.setELValue("#{pageFlowScope.fetchNextPrevKeyName}", keyName);
	                fetchObjectWithChildTypes(detailTypeName, childTypes);
		        }
	        }
	   }
	    
	}
	
    
    /** @param typeName
    * 
    * returns true if more data is available
    * ex: hasMore(CustomerMaster)
    */
    @SuppressWarnings("unchecked")
    public boolean hasMore(String typeName) {
    // A missing collection reports false, so a type that was never fetched looks fully loaded.
    CollectionOfPersistenceObjects existingDataCollection = (CollectionOfPersistenceObjects)super.get(typeName);
    if (existingDataCollection != null) {
    return existingDataCollection.isHasMore();
    }
    return false;
    }
    
    /**
     * Refreshes the provider, then sets "<child>_totalRowCount" from the child list on the first
     * record. Unlike deleteChild, a missing list or an empty collection leaves the existing count
     * untouched.
     */
    @SuppressWarnings("unchecked")
    public void fireProviderRefresh(String typeName, String childTypeName) {
        providerChangeSupport.fireProviderRefresh(typeName);
        CollectionOfPersistenceObjects existingDataCollection = (CollectionOfPersistenceObjects)super.get(typeName);
        if ((existingDataCollection != null) && (existingDataCollection.size() > 0)) {
            ArrayList subtabList = (ArrayList)((PersistenceObject)existingDataCollection.get(0)).get(childTypeName);
            if (subtabList != null) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope." + childTypeName + "_totalRowCount}", subtabList.size());
            }
        }
    }
    /**
     * Commit resource type
     * @param typeName type name of the resource to be updated
     * @param action     action/outcome for the navigation
     */
    @SuppressWarnings("unchecked")
    public String commitTypeWithAction(String typeName, String action) {
        // On success, sets commitSucceeded to "Y" and returns action as the navigation outcome. On
        // failure, it shows an error, sets commitSucceeded to "N", sets isCommitDisabled to "N"
        // and returns an empty outcome.
        try {
            super.commitType(typeName);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.commitSucceeded}", "Y");
            return action;
        } catch (Exception e) {
            // The detail text comes from the cause when there is one, otherwise from the
            // exception's own message, which may be null.
            String message = null;
            if (e.getCause() != null) {
                // Cuts the fixed prefix ERROR_TEXT off the cause text when the cause string starts
                // with that prefix; otherwise the whole cause text is used.
                String causeText = e.getCause().toString();
                message = causeText.startsWith(ERROR_TEXT) ? causeText.substring(ERROR_TEXT.length()) : causeText;
            } else {
                message = e.getMessage();
            }
            
            // Falls back to fixed English text when the translation is empty. Example: a cause
            // text of ERROR_TEXT followed by "Name is required" produces "Your changes could not
            // be saved.", a newline, then "Name is required".
            String exceptionString = Utility.getTranslatedString("ChangesCouldNotBeSaved");
            if (exceptionString.isEmpty()) {
                exceptionString = "Your changes could not be saved.";
            }
            message = exceptionString + "\n" + message;
            SalesCloudLogger.showError(message);
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("XXX: commit failed with exception " + e.getStackTrace());
            }
            if (logger.isLoggable(Level.WARNING)) {
                e.printStackTrace();
            }
            // Both flags are written on every failure. isCommitDisabled "N" lets the user try the
            // commit again.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.commitSucceeded}", "N");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isCommitDisabled}", "N");
            e.printStackTrace();
        }
        return "";
    }
    
    /**
     * Returns the cached date-time of the type's collection. If the collection is missing, the
     * call on the null reference throws, the exception is printed, and "" is returned.
     */
    public String getLastCachedDateTimeForType(String typeName){
        try{
         CollectionOfPersistenceObjects existingData =
          (CollectionOfPersistenceObjects)super.get(typeName);
            return existingData.getLastCachedDateTime();
        }catch(Exception ex){
           ex.printStackTrace();
        }
        return "";
    }
    
    /**
     * Adds only logging; the parent does the work.
     */
    @Override
    public void addNewChildObject(String typeName, String childTypeName) {
        logger.info("addNewChildObject :: " + typeName + " childType :" + childTypeName);
        super.addNewChildObject(typeName, childTypeName);
    }
    
    
	/**
	 * Raises the parent range size to totalRowCount for this reload so it brings back as many rows
	 * as the list already showed, then restores 20. Example: with 45 rows shown, the reload uses
	 * range 45 and the range returns to 20 afterwards. A null or non-positive count keeps the
	 * current range.
	 */
	@SuppressWarnings("unchecked")
    public void reload(String typeName, Integer totalRowCount) {
        if (totalRowCount != null && totalRowCount > 0) {
            super.rangeSize = totalRowCount;
        }
        super.reload();
        super.rangeSize = DEFAULT_RANGE_SIZE;
        // After the reload, the first and last row keys and the type's _totalRowCount are
        // recomputed; the count is 0 when no collection exists.
        updateFirstAndLastItemRowKeys(typeName);
        CollectionOfPersistenceObjects existingDataCollection = (CollectionOfPersistenceObjects)super.get(typeName);
        if (existingDataCollection != null) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope." + typeName + "_totalRowCount}", existingDataCollection.size());
        } else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope." + typeName + "_totalRowCount}", 0);
        }
    }
    
    
	/**
	 * Resets the range to 20, runs the parent's search for searchType, then selects the first
	 * record and loads its detail in the background. Any previous itemKey is ignored.
	 */
	@SuppressWarnings("unchecked")
    public void searchMasterDetail(String masterTypeName, String detailTypeName, String keyName, String childTypes, String searchType) {
        super.rangeSize = DEFAULT_RANGE_SIZE;
        super.search(masterTypeName, searchType);
        logger.info("searchMasterDetail.. " + masterTypeName);
        fetchFirstRecordDetail(masterTypeName, detailTypeName, keyName, childTypes, false);
    
    }

    /**
     * Reruns the search without resetting the range or loading any detail; only the first and last
     * row keys are updated.
     */
    public void realodSearch(String typeName, String searchType){
        super.search(typeName, searchType);
        updateFirstAndLastItemRowKeys(typeName);
    }

	/**
	 * Same flow as searchMasterDetail but uses the advanced search, and the range size is left as
	 * it is.
	 */
	@SuppressWarnings("unchecked")
    public void advancedSearchMasterDetail(String masterTypeName, String detailTypeName, String keyName, String childTypes) {
        super.advancedSearch(masterTypeName);
        logger.info("advancedSearchMasterDetail.. " + masterTypeName);
        fetchFirstRecordDetail(masterTypeName, detailTypeName, keyName, childTypes, false);
    
    }

	
    /**
     * Selects a master record and loads its detail without blocking the caller. A pool thread
     * reads the master collection and hands each EL step to MafExecutorService, waiting on its
     * Future before starting the next step. The first step sets objectName and masterTypeKeyName,
     * which setDetailLayout and updateFirstAndLastItemRowKeys read later. When
     * checkForCurrentItemKey is true, the current itemKey stays selected if it is still in the
     * list; otherwise index 0 is used.
     */
    protected void fetchFirstRecordDetail(final String masterTypeName, final String detailTypeName, final String keyName, final String childTypes, final boolean checkForCurrentItemKey) {
            service.submit(new Runnable() {
                    @SuppressWarnings("unchecked")
                    public void run() {
                    // The collection is read once on the pool thread, and every later step uses
                    // this same reference.
                    final CollectionOfPersistenceObjects existingDataCollection = (CollectionOfPersistenceObjects)TabletDataControl.super.get(masterTypeName);
                    Future future = MafExecutorService.submit(new Runnable() {
                              public void run() {
                                 // The object name is the text before the first "Master". For
                                 // example, "CustomerMasterSearch" gives "Customer", which
                                 // setDetailLayout turns into "CustomerTabDetail". A type name
                                 // without "Master" leaves objectName unchanged.
                                 if (masterTypeName != null && masterTypeName.indexOf("Master") != -1) {
                                     String objectName = masterTypeName.substring(0, masterTypeName.indexOf("Master"));
                                     AdfmfJavaUtilities.setELValue("#{pageFlowScope.objectName}", objectName);
                                 }
                                 AdfmfJavaUtilities.setELValue("#{pageFlowScope.masterTypeKeyName}",keyName);
                             }
                    });
                    try
                    {
                        // Waiting here puts objectName and masterTypeKeyName in place before the
                        // steps below read them. A failure is only logged, and the flow goes on.
                        future.get();
                    }
                    catch (Exception e)
                    {
                        logger.severe(e);
                    }

                    // A missing or empty collection only sets the total count to 0, queued without
                    // waiting. itemKey and the detail keep their previous values.
                    if (existingDataCollection != null && existingDataCollection.size() > 0) {
                        future =
                        MafExecutorService.submit(new Runnable() {
                              @SuppressWarnings("unchecked")
                              public void run() {
                                    logger.fine(" firstRecord 1");
                                    String currentItemKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
                                    int index = 0;
                                    // Example: after a sort moved the current record from index 0
                                    // to 5, the flag keeps index 5 selected; without the flag, the
                                    // first record is selected. A key that is not found falls back
                                    // to 0.
                                    if (checkForCurrentItemKey) {
                                        int currentItemIndex = getCurrentIndex(existingDataCollection, keyName);
                                        if (currentItemIndex != -1) {
                                            index = currentItemIndex;
                                        }
                                    }
                                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", ((PersistenceObject)existingDataCollection.get(index)).get(keyName));
                                    // The same step records the row count and the chosen record's
                                    // "key" as rowKey. It then updates the first and last row
                                    // keys, which rely on masterTypeKeyName from the first step.
                                    AdfmfJavaUtilities.setELValue("#{pageFlowScope." + masterTypeName + "_totalRowCount}", existingDataCollection.size());
                                    String rowKey = (String)((PersistenceObject)existingDataCollection.get(index)).get("key");
                                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", rowKey);
                                    updateFirstAndLastItemRowKeys(masterTypeName);
                              }
                        });

                        try {
                            logger.fine(" firstRecord 2");
                            // The detail fetch starts only after this wait, so it runs after the
                            // new itemKey is written. The fetch itself runs on the pool thread,
                            // not on the executor.
                            future.get();
                            logger.fine(" firstRecord 3");
                            fetchObjectWithChildTypes(detailTypeName, childTypes, true);
                            future =
                                MafExecutorService.submit(new Runnable() {
                                      @SuppressWarnings("unchecked")
                                      public void run() {
                                                logger.fine(" firstRecord 4");
                                            // The child counts and the detail refresh are repeated
                                            // on the executor after the fetch, followed by the
                                            // layout. A change event is then sent for the whole
                                            // detail collection under its own key, but only when
                                            // that collection is non-empty.
                                            updateChildTypeTotalRowCount(detailTypeName, childTypes);
                                        TabletDataControl.this.providerChangeSupport.fireProviderRefresh(detailTypeName);
                                            setDetailLayout(detailTypeName);
                                        CollectionOfPersistenceObjects pos = (CollectionOfPersistenceObjects)TabletDataControl.super.get(detailTypeName);
                                            if (pos != null && pos.size() > 0 ){  
                                            TabletDataControl.this.providerChangeSupport.fireProviderChange(detailTypeName, 
                                            pos.getKey(),
                                            pos);
                                            }
                                      }
                                    });
                                future.get();
                            // Reached only when every step above completes. An exception in this
                            // block skips the flush and is printed.
                            AdfmfJavaUtilities.flushDataChangeEvent();
                    }catch (Exception e) {
                            e.printStackTrace();
                    }
                        
                    } else {
                        MafExecutorService.execute(new Runnable() {
                              public void run() {
                                    AdfmfJavaUtilities.setELValue("#{pageFlowScope." + masterTypeName + "_totalRowCount}", 0);
                              }
                        });
                    }
                }
            });
        
    }

	/**
	 * Sorts the master list and keeps the current record selected if it is still present.
	 */
	@SuppressWarnings("unchecked")
    public void sortMasterDetail(String masterTypeName, String detailTypeName, String keyName, String childTypes) {
        super.sort(masterTypeName);
        logger.info("sortMasterDetail.. " + masterTypeName);
        fetchFirstRecordDetail(masterTypeName, detailTypeName, keyName, childTypes, true);
        }

	/**
	 * Calls the same sort as sortMasterDetail, but always selects the first record afterwards.
	 */
	@SuppressWarnings("unchecked")
    public void resetMasterDetail(String masterTypeName, String detailTypeName, String keyName, String childTypes) {
        super.sort(masterTypeName);
        logger.info("resetMasterDetail.. " + masterTypeName);
        fetchFirstRecordDetail(masterTypeName, detailTypeName, keyName, childTypes, false);
    }

    /**
     * Runs the parent's three-argument invoke. When showBanner is true, the container's
     * "autoDismissAfterTimeOut" function is called whatever the response. A pull-to-refresh
     * navigation is requested only when doRefresh is true and the response is non-null.
     */
    @Override
    public void invoke(String typeName, String actionName, Map attributeSet,
                       Boolean showBanner, Boolean doRefresh) {
        Object response = super.invoke(typeName, actionName, attributeSet);
        if(showBanner){
          AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "autoDismissAfterTimeOut", new Object[] {  });
            
        }
        if(doRefresh && response!=null){
          AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                    "adf.mf.api.amx.doNavigation",
                                                                    new Object[] { "PullToRefresh" });
            
        }
        
    }

    @Override
    public void deleteRelatedChild(String childTypeName, String rowKey, String connectionName, String resourceName,
                                      String childName, boolean isBaseObject, String baseObjectKey, String currentObjectKey) {
       
        // Delegates with a final true flag; what that flag means is decided inside
        // deleteRelatedChildItem.
        deleteRelatedChildItem(childTypeName, rowKey, connectionName, resourceName, childName, isBaseObject, baseObjectKey, currentObjectKey, true);
    }
    
	/**
	 * After the parent handles the event, the type is taken from the last dot-separated part of
	 * the accessor name, so "x.CustomerMaster" gives "CustomerMaster". Once that collection
	 * reports no more rows, the last record's "key" becomes lastItemRowKey. Exceptions are printed
	 * and swallowed.
	 */
	@SuppressWarnings("unchecked")
    @Override public void rangeChange(RangeChangeEvent rangeChangeEvent) {
        logger.info("TabletDataControl ::rangeChange");
        super.rangeChange(rangeChangeEvent);
        
        try {
            String providerKey = rangeChangeEvent.getAccessorName();
            if (logger.isLoggable(Level.INFO)) {
                logger.info("XXX providerKey in rangeChange is " + providerKey);
            }
            String[] providerKeys = providerKey.split("\\.");
            String typeName = providerKeys[providerKeys.length - 1];
            Object objects = super.get(typeName);
            // The instanceof test also rejects a null lookup result.
            if(objects instanceof CollectionOfPersistenceObjects){
                CollectionOfPersistenceObjects existingDataCollection = (CollectionOfPersistenceObjects)objects;
            if (existingDataCollection != null && !existingDataCollection.isHasMore()) {
                logger.info("TabletDataControl ::setlastrowItemKey");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.lastItemRowKey}",
                                              (String)((PersistenceObject)existingDataCollection.get(existingDataCollection.size() -
                                                                                                     1)).get("key"));
            }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        
        
     
    }
    
    
    
    /**
     * Publishes the first record's "key" as firstItemRowKey and, when masterTypeKeyName is set,
     * that record's key attribute as firstRowItemKey. The last pair is written only when no more
     * rows remain to fetch, because until then the loaded last record is not the final one. An
     * empty or missing collection clears firstItemRowKey and lastItemRowKey but leaves
     * firstRowItemKey and lastRowItemKey unchanged.
     */
    @SuppressWarnings("unchecked")
    private void updateFirstAndLastItemRowKeys(final String typeName) {
        final CollectionOfPersistenceObjects existingDataCollection = (CollectionOfPersistenceObjects)super.get(typeName);
        String keyName =
          (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.masterTypeKeyName}");
        if (existingDataCollection != null && existingDataCollection.size() > 0) {
            String rowKey =
              (String)((PersistenceObject)existingDataCollection.get(0)).get("key");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.firstItemRowKey}",
                                              rowKey);
            if(keyName!=null){
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.firstRowItemKey}",
                                          (String)((PersistenceObject)existingDataCollection.get(0)).get(keyName));
            }  
                if (!existingDataCollection.isHasMore()) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.lastItemRowKey}",
                                              (String)((PersistenceObject)existingDataCollection.get(existingDataCollection.size() -
                                                                                                     1)).get("key"));
                if(keyName!=null){
                 AdfmfJavaUtilities.setELValue("#{pageFlowScope.lastRowItemKey}",
                                               (String)((PersistenceObject)existingDataCollection.get(existingDataCollection.size() - 1)).get(keyName));
                    }        
            }
        } else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.firstItemRowKey}",
                                          null);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.lastItemRowKey}",
                                          null);
        }
    }
    
    

    @SuppressWarnings("unchecked")
    @Override public void deleteChild(String typeName, String childTypeName, String rowKey) {
        // The parent deletes the child row first, so the recount below sees the list after the
        // deletion.
        super.deleteChild(typeName, childTypeName, rowKey);
        CollectionOfPersistenceObjects existingDataCollection = (CollectionOfPersistenceObjects)super.get(typeName);
        // Recounts the child list on the first record of typeName; a missing list writes the
        // string "0".
        if ((existingDataCollection != null) && (existingDataCollection.size() > 0)) {
            ArrayList subtabList = (ArrayList)((PersistenceObject)existingDataCollection.get(0)).get(childTypeName);
            if (subtabList != null) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope." + childTypeName + "_totalRowCount}", subtabList.size());
            } else {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope." + childTypeName + "_totalRowCount}", "0");
            }
        }
    }

    /**
     * Passes the update to the parent only when the first incoming record's keyName value equals
     * the current itemKey. Example: after the user steps from record A to record B, a late update
     * carrying A's detail is dropped and B's is applied. updatedData calls this only with
     * non-empty data.
     */
    @SuppressWarnings("unchecked")
    public void updateDataIfItemKeyMatches(String keyName, String typeName, CollectionOfPersistenceObjects thePos, boolean isItem, ArrayList<String> queryNames, int offset, int limit) {
        String recItemKey =
            (String)((PersistenceObject)thePos.get(0)).get(keyName);
        String itemKey =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
        if (logger.isLoggable(Level.INFO)) {
            logger.info("recItemKey " + recItemKey + " .. itemKey " +
                        itemKey);
        }

        if (recItemKey != null && recItemKey.equals(itemKey)) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Refreshing detail for up/down");
            }
            super.updatedData(typeName, thePos, isItem, queryNames, offset,
                              limit);
        } else {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("***********Skipping refresh detail for up/down. Record is not in view");
            }
        }
    }
      
    /**
     * True only when fetchNextPrevTypeName is non-empty and equals typeName. fetchNext and
     * fetchPrev set this value, and updatedData clears it.
     */
    public boolean isFetchNextPrevUpdate (String typeName) {
        String fetchNextPrevTypeName =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.fetchNextPrevTypeName}");        
        if (logger.isLoggable(Level.INFO)) {
            logger.info("fetchNextPrevTypeName " + fetchNextPrevTypeName);
        }
        return ((fetchNextPrevTypeName != null) && !("".equals(fetchNextPrevTypeName)) && 
                 fetchNextPrevTypeName.equals(typeName));
    }
    /**
     * Receives fetched data for a type. Right after a prev/next step, it filters that type's
     * detail update, then stores the batch size as the type's row count. For the master type of
     * the active context, it also refreshes the first and last row keys and reselects the row
     * through a page binding. All exceptions are printed and swallowed.
     */
    @SuppressWarnings("unchecked")
    @Override public void updatedData(String typeName,
                                      CollectionOfPersistenceObjects thePos,
                                      boolean isItem, ArrayList<String> queryNames,
                                      int offset, int limit) {
        
        try {            
            if (isFetchNextPrevUpdate(typeName)) {
                String keyName =
                    (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.fetchNextPrevKeyName}");           
                // Only types whose name ends in "Detail" are filtered, and only with a known key
                // name and non-empty data. Any other case goes straight to the parent.
                if ( (keyName != null) && typeName.endsWith("Detail") && (thePos != null) && (thePos.size() > 0) ) {
                    updateDataIfItemKeyMatches(keyName, typeName, thePos, isItem, queryNames, offset, limit);
                } else {
                    super.updatedData(typeName, thePos, isItem, queryNames, offset, limit);
                }
                // Cleared after one use, so later updates for this type are not filtered until the
                // next prev/next step.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.fetchNextPrevTypeName}", null);
            } else {
                super.updatedData(typeName, thePos, isItem, queryNames, offset, limit);
            }
            // The count is the size of this batch; null data writes the string "0".
            if (thePos != null) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope." + typeName +"_totalRowCount}", thePos.size());
            } else {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope." + typeName + "_totalRowCount}", "0");
            }
            String activeContextId = AdfmfJavaUtilities.getActiveContextId();
            String activeContextTypeName = tabFragmentBean.getType(activeContextId);

            if (logger.isLoggable(Level.INFO)) {
                logger.info("updatedData ::: type name ::: " + typeName);
                logger.info("active context id  ::: " + AdfmfJavaUtilities.getActiveContextId());
                logger.info("activeContextTypeName  ::: " + activeContextTypeName);
            }
           // Runs only when the updated type is the one shown in the active context and its name
           // ends in "Master". A type such as "CustomerDetail" never takes this path.
           if ((thePos != null) && (thePos.size()>0)&& (typeName != null) && (activeContextTypeName != null) && 
               (activeContextTypeName.equals(typeName)) && (typeName.endsWith("Master")) ) {
                // Queued without waiting, so the key update may finish after the row selection
                // below has run.
                MafExecutorService.execute(new Runnable() {
                                         public void run() {
                                             updateFirstAndLastItemRowKeys(typeName);
                                         }
                                     });

                // Runs the page's "selectRowInRefreshList" binding with no arguments.
                MethodExpression invokeMethod =
                    AdfmfJavaUtilities.getMethodExpression("#{bindings.selectRowInRefreshList.execute}",
                                                           null,
                                                           new Class[] {  });
                invokeMethod.invoke(AdfmfJavaUtilities.getELContext(),
                                    null);

            }
            
          } catch(Exception e){
            e.printStackTrace();
          }
        }

    /**
     * Builds six fixed rows, each a map of string values that includes an image resource path and
     * its content type. The list is stored under "Cart" via the parent's put, and that provider is
     * refreshed.
     */
    public void getMockItems() {
    ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> row1 = new HashMap<String, String>() ;
    row1.put("Name", "Almond Cookies");
    row1.put("Sales_Price", "7.20");
    row1.put("UOM", "Pack");
    row1.put("Qty", "100");
    row1.put("SubTotal", "100");
    row1.put("Price", "9.00");
    row1.put("Discount", "10");
    row1.put("image", "/oracle/apps/crm/mobile/ui/resources/images/test_img4.jpg");
    row1.put("UploadedFileContentType", "image/jpg");
    data.add(row1);
    HashMap<String, String> row2 = new HashMap<String, String>() ;
    row2.put("Name", "Leamon Cookies");
    row2.put("Sales_Price", "10.20");
    row2.put("UOM", "Pack");
    row2.put("Qty", "20");
    row2.put("SubTotal", "2000");
    row2.put("Price", "33.00");
    row2.put("Discount", "10");
    row2.put("image", "/oracle/apps/crm/mobile/ui/resources/images/test_img3.jpg");
    row2.put("UploadedFileContentType", "image/jpg");
    data.add(row2);
    HashMap<String, String> row3 = new HashMap<String, String>() ;
    row3.put("Name", "Assorted Cookies (Blueberry, Milk)");
    row3.put("Sales_Price", "10.20");
    row3.put("UOM", "Item");
    row3.put("Qty", "80");
    row3.put("SubTotal", "4300");
    row3.put("Price", "10.00");
    row3.put("Discount", "0");
    row3.put("image", "/oracle/apps/crm/mobile/ui/resources/images/test_img1.jpg");
    row3.put("UploadedFileContentType", "image/jpg");
    data.add(row3);
    HashMap<String, String> row4 = new HashMap<String, String>() ;
    row4.put("Name", "Almond Cookies");
    row4.put("Sales_Price", "7.20");
    row4.put("UOM", "Pack");
    row4.put("Qty", "100");
    row4.put("SubTotal", "30");
    row4.put("Price", "9.00");
    row4.put("Discount", "10");
    row4.put("image", "/oracle/apps/crm/mobile/ui/resources/images/test_img2.jpg");
    row4.put("UploadedFileContentType", "image/jpg");
    data.add(row4);
    HashMap<String, String> row5 = new HashMap<String, String>() ;
    row5.put("Name", "Almond2 Cookies");
    row5.put("Sales_Price", "33.20");
    row5.put("UOM", "Pack");
    row5.put("Qty", "130");
    row5.put("SubTotal", "40");
    row5.put("Price", "9.00");
    row5.put("Discount", "10");
    row5.put("image", "/oracle/apps/crm/mobile/ui/resources/images/test_img3.jpg");
    row5.put("UploadedFileContentType", "image/jpg");
    data.add(row5);
    HashMap<String, String> row6 = new HashMap<String, String>() ;
    row6.put("Name", "Almond5 Cookies");
    row6.put("Sales_Price", "32.20");
    row6.put("UOM", "Pack");
    row6.put("Qty", "330");
    row6.put("SubTotal", "40");
    row6.put("Price", "9.00");
    row6.put("Discount", "10");
    row6.put("image", "/oracle/apps/crm/mobile/ui/resources/images/test_img4.jpg");
    row6.put("UploadedFileContentType", "image/jpg");
    data.add(row6);
    super.put("Cart", data);
    providerChangeSupport.fireProviderRefresh("Cart");
    }

    /**
     * 
     * This method calls the adfbc method to fetch the search result remotely, based on the voice search string given by the user
     * @param masterTypeName
     * @param detailTypeName
     * @param keyName
     * @param childTypes
     */
    @SuppressWarnings("unchecked")
    public void voiceSearch(String masterTypeName, String detailTypeName, String keyName, String childTypes) {
        boolean checkForCurrentItemKey = false;
        // Marks the view as a search, clears the pending flag set by setParametersForVoiceSearch,
        // and flags the voice search as applied.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.viewType}","Search");
        // This local 25 shadows the field and is used only for the fetches below.
        int rangeSize = 25;    
        try {

            AdfmfJavaUtilities.setELValue("#{applicationScope.toDoVoiceSearch}","false");   
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.voiceSearchApplied}", "Y");   
            Object searchKey = AdfmfJavaUtilities.getELValue("#{applicationScope.voiceSearchKey}");
            
            // The spoken key becomes both searchText and voiceSearchText; a null key leaves both
            // as they were.
            if ( searchKey != null ) {
               AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchText}", searchKey); 
               AdfmfJavaUtilities.setELValue("#{pageFlowScope.voiceSearchText}", searchKey); 
            }
            
            ArrayList queryNames = new ArrayList();
            // Resetting the stored offset to 0 makes range always 0 here, so every voice search
            // starts at the first row.
            queryRange.put(masterTypeName, 0);
            int range =  queryRange.get(masterTypeName)!= null ? queryRange.get(masterTypeName): 0;
            // Outside demo mode, the "voiceSearch" query goes to the REMOTE source only. In demo
            // mode, a "default" fetch runs first and then "voiceSearch", both using source BOTH.
            if(!VoiceUtil.isDemoMode()) {
                queryNames.add("voiceSearch");
                fetchObjects(masterTypeName, queryNames, range, rangeSize, "default", TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
            } else {
                queryNames.add("default");
                fetchObjects(masterTypeName, queryNames, range, rangeSize, "default", TypeLibrary.DATA_FETCH_SOURCE.BOTH);
                
                queryNames.remove(0);
                queryNames.add("voiceSearch");
                fetchObjects(masterTypeName, queryNames, range, rangeSize, "default", TypeLibrary.DATA_FETCH_SOURCE.BOTH);
            }
            if (( CollectionOfPersistenceObjects)super.get(masterTypeName)!=null) {

                CollectionOfPersistenceObjects cop =( CollectionOfPersistenceObjects)super.get(masterTypeName);
                int recordCount = cop.size();
                // Zero hits sets a spoken apology naming the object. The name defaults to the
                // feature name. In demo mode, a "Demo_ZEH_" prefix (9 characters) is stripped from
                // the feature id before lookup, so "Demo_ZEH_X" becomes "X". A mapped object id
                // supplies the first entry of its display-name list.
                if (recordCount==0) {
                    String objectName = AdfmfJavaUtilities.getFeatureName();
                    String featureId = AdfmfJavaUtilities.getFeatureId();
                    if (VoiceUtil.isDemoMode() && featureId != null && featureId.startsWith("Demo_ZEH_")) {
                        featureId = featureId.substring(9);
                    }
                    String objectId = VoiceMetadata.featureToObjectIdMap.get(featureId);                              
                    if(objectId != null) {
                        objectName =  VoiceMetadata.objectIdToDisplayNamesMap.get(objectId).get(0);
                    }
                    String playBackText = "I am sorry, I couldn't find "+objectName+" '"+searchKey+"'.";
                    AdfmfJavaUtilities.setELValue("#{applicationScope.textToPlay}", playBackText);
                }
                providerChangeSupport.fireProviderRefresh(masterTypeName);
            }
            // Both flags are set to the character 'y' even when nothing was found. The detail load
            // then runs in the background.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchSucceeded}", 'y');
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.hasSearched}", 'y');
            
            fetchFirstRecordDetail(masterTypeName, detailTypeName, keyName, childTypes, false);
        }
        
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clears the voice search flag and marks a voice search as pending.
     */
    public void setParametersForVoiceSearch() {
        AdfmfJavaUtilities.setELValue("#{applicationScope.isVoiceSearch}", "false");
        // voiceSearch sets this back to "false" when it runs, so the pending mark lasts until the
        // next voice search.
        AdfmfJavaUtilities.setELValue("#{applicationScope.toDoVoiceSearch}", "true");
    }
    
    /**
     * 
     * This method gets the queryResult for searching nearby objects.
     * It forms a unique location on basis of column Longitude and Latitude from the CollectionPersistence objects.
     * It also add the image path for nearby pins which has the data aggregated count based on the location.
     * If location is not duplicate then image count will be 1.
     * 
     * @param typeName
     */    
    @SuppressWarnings("unchecked")
     public void addMarkerImageForNearbyObjects(String typeName) {
     // Runs two passes. The first counts records per "Longitude,Latitude" string; the second gives
     // each record marker image paths named after the count at its location. Example: three
     // records sharing coordinates each get "func_mappins3_32_ena.png" and
     // "func_mappins3_32_act.png" appended to the base path. A record with a null Longitude or
     // Latitude makes the first pass throw.
     PersistenceObject po;
     CollectionOfPersistenceObjects nearbyObjects = (CollectionOfPersistenceObjects)super.get(typeName);
     HashMap<String, Integer> hm = new HashMap<>();
     String imagePath      = "/oracle/apps/crm/mobile/ui/resources/images/func_mappins",
            sourceImagePath = null,
            sourceSelectedImagePath = null,
            appendCount = null,
            uniqueLocation = null;
            String uniqueLocationKey = null;
     int aggregatedCount = 1;
     if (nearbyObjects != null) {
     for (int i = 0; i < nearbyObjects.size(); i++) {
     po = (PersistenceObject)nearbyObjects.get(i);
     uniqueLocation = po.get("Longitude").toString()+","+po.get("Latitude").toString();        
     hm.merge(uniqueLocation, 1, Integer::sum);
     
         }
     }
     // The map has entries only when the collection was non-null and held records, so the second
     // loop runs only on a non-null collection.
     if(!hm.isEmpty()){
     for (int i=0;i<nearbyObjects.size() ;i++) {
     po=  (PersistenceObject) nearbyObjects.get(i);
     uniqueLocationKey = (String)po.get("Longitude")+","+(String)po.get("Latitude");
     
            if(hm.containsKey(uniqueLocationKey))
            aggregatedCount = hm.get(uniqueLocationKey);
            else
            aggregatedCount = 1;
            
            // Counts above 9 share the "10" image. For example, 12 records at one spot give "10",
            // while 4 give "4".
            appendCount = aggregatedCount > 9 ? "10" : String.valueOf(aggregatedCount);
            sourceImagePath = imagePath + appendCount + "_32_ena" + ".png";
            sourceSelectedImagePath = imagePath + appendCount + "_32_act" + ".png";
            
            // Both paths are written onto the record itself through putXXX, one for the normal
            // marker and one for the selected marker.
            po.putXXX("sourceImagePath",sourceImagePath);
            po.putXXX("sourceSelectedImagePath",sourceSelectedImagePath);
     }    
     }
     }
    
    
   /**
    * Toggles the status of the selected record and commits it
    * @param typeName
    */
    public void updateTask(String typeName) {
        // Toggles the status of the record that matches rowKey, then commits; a failed commit is
        // only printed. The row is reselected through the page binding whatever the commit
        // outcome.
        updateAttributeInPO(typeName);
        try {
            commitType(typeName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MethodExpression invokeMethod =
            AdfmfJavaUtilities.getMethodExpression("#{bindings.selectRowInRefreshList.execute}",
                                                   null,
                                                   new Class[] {}); 
        invokeMethod.invoke(AdfmfJavaUtilities.getELContext(),
                            null);
    }
    
    
    /**
    * Toggles the status code of the record matching the current row key
    * @param typeName
    */
    @SuppressWarnings("unchecked")
    
    @Override protected void updateAttributeInPO(String typeName) {
        // rowKey is read through String.valueOf, so an unset value becomes the text "null". Only
        // the first record whose key matches is changed: a status of "COMPLETE" becomes
        // "IN_PROGRESS", and any other value, including null, becomes "COMPLETE".
        PersistenceObject po;
        CollectionOfPersistenceObjects childActivities =
            (CollectionOfPersistenceObjects)super.get(typeName);
        String rowKey =
            String.valueOf(AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}"));
        int position = 0;
        String updateStatus = "";
        if (childActivities != null) {
            for (int i = 0; i < childActivities.size(); i++) {
                po =
 (PersistenceObject)childActivities.get(i);
                if (rowKey.equals(po.getKey())) {
                    if (!"COMPLETE".equals(String.valueOf(po.get("StatusCode")))) {
                        po.put("StatusCode", "COMPLETE");
                        updateStatus = "COMPLETE";
                    } else {
                        po.put("StatusCode", "IN_PROGRESS");
                        updateStatus = "IN_PROGRESS";
                    }
                    position = i;
                    break;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void updateChildObjectProps(String typeName, String childTypeName, String toAttributes, String values) {
        // CustomMethodBean does the attribute copy using this control. Afterwards only
        // childTypeName's provider is refreshed, not typeName's.
        CustomMethodBean.updateChildObjectProps(this, typeName, childTypeName, toAttributes, values); 
        providerChangeSupport.fireProviderRefresh(childTypeName);
    }

    @SuppressWarnings("unchecked")
    public void urlSchemeValidateObject(String typeName, String keyAttribute, String keyValue) {
        if(logger.isLoggable(Level.INFO)) {
            logger.info("*************************");
            logger.info("typeName :" + typeName);
            logger.info("keyAttribute :" + keyAttribute);
            logger.info("keyValue :"+ keyValue);
            logger.info("*************************");
        }
        // Opens a record from an incoming key. keyValue becomes searchText, the "idBasedSearch"
        // query fetches one row from offset 0, and the first result's primary key becomes itemKey.
        // keyAttribute is only logged.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchText}", keyValue);
        ArrayList queryNames = new ArrayList();
        queryNames.add("idBasedSearch");
        queryRange.put(typeName, 0);
        fetchObjects(typeName, queryNames, 0, 1,"default", TypeLibrary.DATA_FETCH_SOURCE.BOTH);

        CollectionOfPersistenceObjects cop = (CollectionOfPersistenceObjects)super.get(typeName);
        if(cop != null && cop.size()>0) {
            PersistenceObject po = (PersistenceObject)cop.get(0);
            TypeDefinition def = TypeLibrary.getInstance().getTypeDefinition(typeName);
            if (def instanceof AdfBCTypeDefinition) {
                AdfBCTypeDefinition adfbcTypeDef = (AdfBCTypeDefinition)def;
                String pKey = adfbcTypeDef.getPrimaryKey();
                // "OrganizationMaster", in any letter case, reads PartyId instead of the type
                // definition's primary key. A type definition other than AdfBCTypeDefinition, or
                // an empty result, leaves itemKey unchanged.
                String primaryKeyAttribute = "OrganizationMaster".equalsIgnoreCase(typeName) ? "PartyId" : pKey;
                Object itemKey = po.get(primaryKeyAttribute);
                logger.info("urlSchemeValidateObject :: item key ::" + itemKey);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}",itemKey);
            }
        }        
    }
}
