package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.mobile.ui.bean.voice.VoiceMetadata;
import oracle.apps.crm.mobile.ui.bean.voice.VoiceUtil;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.ModelStats;
import oracle.apps.mobile.ui.bean.helpers.SalesCloudLogger;

public class CGTabletDataControl extends CGBaseDataControl {

    private final Class LOG_CLASS = getClass();
    protected int DEFAULT_RANGE_SIZE = 20;

    /**
      * Fires a provider refresh for the provided type and stores the row count
      * of the child collection of its first row.
     */
    public void fireProviderRefresh(String typeName, String childTypeName) {

        // The refresh fires before the counts are read. The counts use the child list of the first
        // row only.
        providerChangeSupport.fireProviderRefresh(typeName);
        /* total row count for iterator binding */
        CollectionOfPersistenceObjects existingDataCollection = (CollectionOfPersistenceObjects) super.get(typeName);
        if (existingDataCollection != null && existingDataCollection.size() > 0) {
            ArrayList subtabList =
                (ArrayList) ((PersistenceObject) existingDataCollection.get(0)).get(childTypeName);
            if (subtabList != null) {
                // The same count is stored under two names, "<child>_totalRowCount" and "<child>",
                // for the iterator bindings.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope." + childTypeName + "_totalRowCount}",
                                              subtabList.size());
                AdfmfJavaUtilities.setELValue("#{pageFlowScope." + childTypeName + "}", subtabList.size());
            }
        }

    }


    public String commitTypeWithAction(String typeName, String action) {

        try {
            StringBuilder scriptOutcomeMsgs = new StringBuilder();
            boolean beforeSaveOrganizationFailure = false;

            // The contact type is committed first. The organization detail is then updated and
            // committed only when the contact type is "OrganizationPersonMaster".
            super.commitType(typeName);
            // Organization contacts also commit the organization detail
            if (typeName != null && typeName.equals("OrganizationPersonMaster")) {
                // Copy the selected contact's name to the PrimaryContactName
                // in OrganizationDetail if different
                updateOrganizationDetail("OrganizationDetail");

                // A true result from the before-save event means the save is blocked. In that case
                // the organization detail is not committed and the after-save event does not fire.
                if (!raiseBeforeSaveEvent("Organization", "OrganizationDetail", 0, scriptOutcomeMsgs)) {
                    super.commitType("OrganizationDetail");

                    raiseAfterSaveEvent("Organization", "OrganizationDetail", 0, scriptOutcomeMsgs);
                } else {
                    beforeSaveOrganizationFailure = true;
                }
            }

            // Script messages gathered by either event are shown whether or not the save went
            // ahead.
            ScriptingUtil.showAlert(scriptOutcomeMsgs);
            if (!beforeSaveOrganizationFailure) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.commitSucceeded}", "Y");
                return action;
            } else {

                AdfmfJavaUtilities.setELValue("#{pageFlowScope.commitSucceeded}", "N");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.isCommitDisabled}", "N");
                return "";
            }
        } catch (Exception e) {
            String message = null;
            if (e.getCause() != null) {
                // When the exception has a cause, the framework prefix is stripped from the cause
                // text so that only the server message reaches the user.
                String prefix = "ERROR [oracle.adfmf.framework.exception.AdfException] - ";
                message = e.getCause().toString();
                if (message.startsWith(prefix)) {
                    message = message.substring(prefix.length());
                }
            } else {
                message = e.getMessage();
            }
            message = "Your changes could not be saved.\n" + message;
            SalesCloudLogger.showError(message);
            // Any failure leaves the commit button enabled and returns an empty outcome, the same
            // as a blocked save.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.commitSucceeded}", "N");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isCommitDisabled}", "N");
            e.printStackTrace();
            return "";
        }
    }
    

    /**
     * Trims the note text and commits the type when the note is not empty.
     * @param typeName The Type Name
     * @param action   The outcome returned after a successful commit
     * @return the outcome of the commit, or an empty string
     */
    public String commitNoteTextWithAction(String typeName, String action) {
        String Subject = (String) AdfmfJavaUtilities.getELValue("#{bindings.NoteTxt.inputValue}");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        if (null != Subject) {
            Subject = Subject.trim();
        }
        // The trimmed text is written back to the binding. A note of only spaces therefore becomes
        // empty and is never committed.
        AdfmfJavaUtilities.setELValue("#{bindings.NoteTxt.inputValue}", Subject);
        String returnAction = "";
        // A null or blank note returns an empty outcome and skips the commit.
        if (Subject != null && !Subject.isEmpty()) {
            returnAction = commitTypeWithAction(typeName, action);
        } else {
            returnAction = "";
        }
        return returnAction;
    }

    private boolean updatePersistenceObject(String typeName, PersistenceObject po) {

        final String LOG_METHOD = "updatePersistenceObject()";

        try {

            ModelStats.getInstance().startTransaction("Updating " + typeName);

            TypeLibrary tlib = TypeLibrary.getInstance();
            // The update passes -1 for both range arguments and null for the rest.
            PersistenceObject npo = tlib.updatePersistenceObject(typeName, po, null, -1, -1, null);

            ModelStats.getInstance().endTransaction();

            // A null result from the type library counts as a failed update.
            if (npo == null) {
                return false;
            }

            // After a successful update, the returned object is marked as no longer new.
            npo.setNewObject(false);

        } catch (Exception e) {
            // Exceptions are logged rather than thrown, so callers only see false.
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            return false;
        }

        return true;
    }


    /**
     * Returns the first child whose childKey value contains queryParam as a substring, so a
     * partial value can match. Returns null when cPO is null or no child matches.
     */
    @Override
    protected PersistenceObject fetchChildObject(PersistenceObject cPO, String childName, String queryParam,
                                                 String childKey) {

        PersistenceObject childObject = null;

        if (null != cPO) {
            ArrayList<PersistenceObject> childObjects =
                (ArrayList<PersistenceObject>) cPO.get(childName);

            for (int i = 0; i < childObjects.size(); i++) {
                childObject = childObjects.get(i);

                // Children with a null key value are skipped.
                String child = (String) childObject.get(childKey);

                if (child != null && child.contains(queryParam))
                    return childObject;
            }
        }

        return null;
    }

    public void fetchPrev(String masterTypeName, String detailTypeName, String keyName) {
        fetchPrev(masterTypeName, detailTypeName, keyName, null);
    }

    public void fetchPrev(String masterTypeName, String detailTypeName, String keyName, String childTypes) {
        CollectionOfPersistenceObjects existingDataCollection =
            (CollectionOfPersistenceObjects) super.get(masterTypeName);
        if (existingDataCollection != null) {
            int currentIndex = getCurrentIndex(existingDataCollection, keyName);
            int prevIndex = -1;
            if (currentIndex != -1) {
                prevIndex = currentIndex - 1;
            }
            // Nothing happens when the current key is not found (-1). Nothing happens on the first
            // row either, since 0 - 1 also gives -1.
            if (prevIndex != -1) {
                if (prevIndex >= 0) {
                    Object itemKey = ((PersistenceObject) existingDataCollection.get(prevIndex)).get(keyName);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", itemKey);
                    // The master type names are matched ignoring case. The item key is published
                    // before any type-specific loading so that those loads can read it.
                    if ("__ORACO__Promotion_cMaster".equalsIgnoreCase(masterTypeName)) {
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.promotionId}", itemKey);
                    } else if ("__ORACO__ShipmentDSD_cMaster".equalsIgnoreCase(masterTypeName)) {
                        fetchShipmentLines();
                    } else if ("__ORACO__Route_cDownloadMaster".equalsIgnoreCase(masterTypeName)) {
                        fetchObject("__ORACO__Route_cDownloadDetail");
                        PersistenceObject routePO = (PersistenceObject) existingDataCollection.get(prevIndex);
                        // The sales reps are loaded for the distribution centre of the row being
                        // moved to. A null id is passed on as is.
                        String dcId = (String) routePO.get("__ORACO__DistributionCentre_Id_c");
                        fetchSalesRepsForDC(dcId); 
                        providerChangeSupport.fireProviderRefresh("__ORACO__Route_cDownloadDetail");
                        providerChangeSupport.fireProviderRefresh("ResourceMaster");
                    }
                    // does not apply to shipment or route lines
                    if (!"__ORACO__ShipmentDSD_cMaster".equals(detailTypeName)
                        && !"__ORACO__Route_cDownloadMaster".equals(detailTypeName)) {
                        fetchObjectWithChildTypes(detailTypeName, childTypes);
                    }

                   
                    // fire change on the new current master row and on the row that was current before
                    providerChangeSupport.fireProviderChange(masterTypeName,
                                                             ((PersistenceObject) existingDataCollection.get(prevIndex)).get("key"),
                                                             existingDataCollection.get(prevIndex));
                    providerChangeSupport.fireProviderChange(masterTypeName,
                                                             ((PersistenceObject) existingDataCollection.get(prevIndex +
                                                                                                             1)).get("key"),
                                                             existingDataCollection.get(prevIndex + 1));
                }
            }
        }
    }

    public void fetchNext(String masterTypeName, String detailTypeName, String keyName) {
        fetchNext(masterTypeName, detailTypeName, keyName, null);
    }

    public void fetchNext(String masterTypeName, String detailTypeName, String keyName, String childTypes) {
        CollectionOfPersistenceObjects existingDataCollection =
            (CollectionOfPersistenceObjects) super.get(masterTypeName);
        if (existingDataCollection != null) {
            int currentIndex = getCurrentIndex(existingDataCollection, keyName);
            int nextIndex = -1;
            if (currentIndex != -1) {
                nextIndex = currentIndex + 1;
            }
            if (nextIndex != -1) {
                // Nothing happens when there is no current row or the current row is already the
                // last one. For example, with 10 rows and currentIndex 9, nextIndex is 10 and the
                // branch is skipped.
                if (nextIndex < existingDataCollection.size()) {
                    Object itemKey = ((PersistenceObject) existingDataCollection.get(nextIndex)).get(keyName);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", itemKey);
                    if ("__ORACO__Promotion_cMaster".equalsIgnoreCase(masterTypeName)) {
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.promotionId}", itemKey);
                    } else if ("__ORACO__ShipmentDSD_cMaster".equalsIgnoreCase(masterTypeName)) {
                        fetchShipmentLines();
                    } else if ("__ORACO__Route_cDownloadMaster".equalsIgnoreCase(masterTypeName)) {
                        fetchObject("__ORACO__Route_cDownloadDetail");
                        PersistenceObject routePO = (PersistenceObject) existingDataCollection.get(nextIndex);
                        String dcId = (String) routePO.get("__ORACO__DistributionCentre_Id_c");
                        fetchSalesRepsForDC(dcId); 
                        providerChangeSupport.fireProviderRefresh("__ORACO__Route_cDownloadDetail");
                        providerChangeSupport.fireProviderRefresh("ResourceMaster");
                    }
                    // does not apply to shipment or route lines
                    if (!"__ORACO__ShipmentDSD_cMaster".equals(detailTypeName)
                        && !"__ORACO__Route_cDownloadMaster".equals(detailTypeName)) {
                        fetchObjectWithChildTypes(detailTypeName, childTypes);
                    }
                    
                }
            }
        }
    }
    

    public void fetchObjectsSubTab(String typeName, String queryName) {

        try {
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add(queryName);
            // Rows 0 to 499 are fetched in one call, so the sub tab is not paged.
            super.fetchObjects(typeName, queryNames, 0, 499, "default",
                               TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            /* total row count for iterator bindings */
            CollectionOfPersistenceObjects existingDataCollection =
                (CollectionOfPersistenceObjects) super.get(typeName);
            if (existingDataCollection != null) {
                // The row count is published under two names, "<type>_totalRowCount" and "<type>",
                // for the iterator bindings.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope." + typeName + "_totalRowCount}",
                                              existingDataCollection.size());
                AdfmfJavaUtilities.setELValue("#{pageFlowScope." + typeName + "}", existingDataCollection.size());

            }

            providerChangeSupport.fireProviderRefresh(typeName);

            // Contact lists also trigger the contacts app list action after the refresh.
            if ("OrganizationPersonMaster".equals(typeName)) {
                super.invokeContactsAppListAction();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // The exception is printed and then rethrown to the caller.
            throw e;

        }


    }

    public void fetchPersonDetailForEdit() {
        // The item key is read but not passed to the fetch. Only the "default" query is run, for a
        // single row.
        String mContactPartyId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
        ArrayList<String> mQueryNames = new ArrayList<String>();
        mQueryNames.add("default");
        fetchObjects("PersonDetail", mQueryNames, 0, 1, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

    }

    public void populateCalculatedFieldsForPerson() {
        try {
            // Find the persisted object

            if (typeNameList != null) {
                // Only the first type name in typeNameList is used, and only the first row of its
                // collection.
                String typeName = typeNameList[0];
                CollectionOfPersistenceObjects collection =
                    (CollectionOfPersistenceObjects) super.get(typeName);

                if (collection != null && collection.size() > 0) {
                    PersistenceObject po = (PersistenceObject) collection.get(0);
                    if (po != null) {
                        // build up the primary address formatted string
                        ArrayList<PersistenceObject> primaryAddressSet =
                            (ArrayList<PersistenceObject>) po.get("PrimaryAddress");
                        if (primaryAddressSet != null && primaryAddressSet.size() > 0) {
                            PersistenceObject primaryAddress = primaryAddressSet.get(0);
                            // The non-empty string parts are joined with " ,". For example,
                            // AddressLine1 "1 Main St", City "Springfield" and State "CA" give "1
                            // Main St ,Springfield ,CA".
                            String formattedAddress = "";
                            if (primaryAddress != null) {

                                boolean valueAdded = false;
                                if (primaryAddress.containsKey("AddressLine1")) {
                                    Object value = primaryAddress.get("AddressLine1");
                                    if (value != null && value instanceof String && value.toString().length() > 0) {
                                        formattedAddress += value;
                                        valueAdded = true;
                                    }
                                }
                                if (primaryAddress.containsKey("AddressLine2")) {
                                    Object value = primaryAddress.get("AddressLine2");
                                    if (value != null && value instanceof String && value.toString().length() > 0) {
                                        if (valueAdded) {
                                            formattedAddress += " ,";
                                        }
                                        formattedAddress += value;
                                        valueAdded = true;
                                    }
                                }

                                if (primaryAddress.containsKey("City")) {
                                    Object value = primaryAddress.get("City");
                                    if (value != null && value instanceof String && value.toString().length() > 0) {
                                        if (valueAdded) {
                                            formattedAddress += " ,";
                                        }
                                        formattedAddress += value;
                                        valueAdded = true;
                                    }
                                }
                                if (primaryAddress.containsKey("State")) {
                                    Object value = primaryAddress.get("State");
                                    if (value != null && value instanceof String && value.toString().length() > 0) {
                                        if (valueAdded) {
                                            formattedAddress += " ,";
                                        }
                                        formattedAddress += value;
                                        valueAdded = true;
                                    }
                                }
                                if (primaryAddress.containsKey("PostalCode")) {
                                    Object value = primaryAddress.get("PostalCode");
                                    if (value != null && value instanceof String && value.toString().length() > 0) {
                                        if (valueAdded) {
                                            formattedAddress += " ,";
                                        }
                                        formattedAddress += value;
                                        valueAdded = true;
                                    }
                                }
                            }
                            // FormattedAddress is always written, even as an empty string when no
                            // part is present.
                            primaryAddress.put("FormattedAddress", formattedAddress);
                        }

                        // build up the mobile phone formatted string
                        String formattedMobileNumber = "";
                        Object value = po.get("MobileCountryCode");
                        // The mobile number is formatted only when the country code, area code and
                        // number are all non-empty strings. For example, "1", "650" and "5551234"
                        // give "+1 (650) 5551234". Otherwise no key is written.
                        if (value != null && value instanceof String && value.toString().length() > 0) {
                            formattedMobileNumber = "+" + value;
                            value = po.get("MobileAreaCode");
                            if (value != null && value instanceof String && value.toString().length() > 0) {
                                formattedMobileNumber += " (" + value + ") ";
                                value = po.get("MobileNumber");
                                if (value != null && value instanceof String && value.toString().length() > 0) {
                                    formattedMobileNumber += value;
                                    po.put("FormattedMobileNumber", formattedMobileNumber);
                                }
                            }
                        }

                        // build up the work phone formatted string
                        String formattedWorkNumber = "";
                        value = po.get("WorkPhoneCountryCode");
                        // The work number follows the same rule as the mobile number and is
                        // written to FormattedWorkPhoneNumber only when all three parts are
                        // present.
                        if (value != null && value instanceof String && value.toString().length() > 0) {
                            formattedWorkNumber = "+" + value;
                            value = po.get("WorkPhoneAreaCode");
                            if (value != null && value instanceof String && value.toString().length() > 0) {
                                formattedWorkNumber += " (" + value + ") ";
                                value = po.get("WorkPhoneNumber");
                                if (value != null && value instanceof String && value.toString().length() > 0) {
                                    formattedWorkNumber += value;
                                    po.put("FormattedWorkPhoneNumber", formattedWorkNumber);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // errors are ignored
        }
    }

    /**
     * Deletes an Organization Contact record.
     * @param rowKey row key of the contact
     */
    public void deleteOrganizationPerson(String rowKey) {

        final String LOG_METHOD = "deleteOrganizationPerson()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            // A failed delete is logged and not rethrown. Method exit is logged in both cases.
            super.deleteContact("OrganizationPersonMaster", rowKey);

        } catch (Exception ex) {

            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    protected void updateOrganizationDetail(String typeName) {
        try {
            String personId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.sub_row['PersonProfileId']}");
            String personName = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.sub_row['ContactName']}");
     
            CollectionOfPersistenceObjects pos =
                (CollectionOfPersistenceObjects) super.get(typeName);
            if (pos != null ) {
                if (pos.size() > 0)   {
                    PersistenceObject po = (PersistenceObject) pos.get(0);
                    String primaryContactName = (String) po.get("PrimaryContactName");
                    // The detail is changed only when the selected contact has a name that differs
                    // from the current primary contact name. The name and the party id are then
                    // set together through put_internal.
                    if( personName != null && !personName.equals(primaryContactName)) {
                        po.put_internal("PrimaryContactName", personName);
                        po.put_internal("PrimaryContactPartyId", personId);
                    }
                }
            }
        } catch (Exception e) {
            // errors are ignored
            e.getMessage();
        }

    }

    public void reload(String typeName, Integer totalRowCount) {
        if (totalRowCount != null && totalRowCount > 0) {
            // When a positive row count is given, the reload uses it as the range size so that
            // many rows come back in one pass instead of one page.
            this.rangeSize = totalRowCount;
        }
        super.reload();
        // The range size goes back to DEFAULT_RANGE_SIZE (20) right after the reload, so later
        // paging uses normal pages.
        super.rangeSize = this.DEFAULT_RANGE_SIZE;
        // The first and last row keys are recomputed after the reload, because the loaded rows may
        // have changed.
        updateFirstAndLastItemRowKeys(typeName);
    }

    public void voiceSearch(String masterTypeName, String detailTypeName, String keyName,
                            String childTypes) {
        boolean checkForCurrentItemKey = false;
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.viewType}", "Search");
        // Voice search uses a fixed page of 25 rows instead of DEFAULT_RANGE_SIZE.
        int rangeSize = 25;
        try {
            // The pending voice search flag is cleared first, so the search runs once per request.
            AdfmfJavaUtilities.setELValue("#{applicationScope.toDoVoiceSearch}", "false");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.voiceSearchApplied}", "Y");
            Object searchKey = AdfmfJavaUtilities.getELValue("#{applicationScope.voiceSearchKey}");
            if (searchKey != null) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchText}", searchKey);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.voiceSearchText}", searchKey);
            }
            ArrayList<String> queryNames = new ArrayList<String>();
            // The query range for the master type is reset to 0, so a voice search always starts
            // at the first row.
            queryRange.put(masterTypeName, 0);
            int range =
                queryRange.get(masterTypeName) != null ? queryRange.get(masterTypeName) : 0;
            // Outside demo mode, only the "voiceSearch" query runs, against remote data. In demo
            // mode, "default" is fetched first and then "voiceSearch", both from both sources.
            if (!VoiceUtil.isDemoMode()) {
                queryNames.add("voiceSearch");
                fetchObjects(masterTypeName, queryNames, range, rangeSize, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
            } else {
                // Always fetch default
                queryNames.add("default");
                fetchObjects(masterTypeName, queryNames, range, rangeSize, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.BOTH);
                queryNames.remove(0);
                queryNames.add("voiceSearch");
                fetchObjects(masterTypeName, queryNames, range, rangeSize, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.BOTH);

            }

            // If no elements were found, set the playback message from
            // the object name and the search key value
            if ((CollectionOfPersistenceObjects) super.get(masterTypeName) != null) {
                CollectionOfPersistenceObjects cop =
                    (CollectionOfPersistenceObjects) super.get(masterTypeName);
                int recordCount = cop.size();
                if (recordCount == 0) {
                    String objectName = AdfmfJavaUtilities.getFeatureName();
                    String featureId = AdfmfJavaUtilities.getFeatureId();
                    if (VoiceUtil.isDemoMode()) {
                        // In demo mode the "Demo_ZEH_" prefix (9 characters) is removed from the
                        // feature id before the lookup.
                        if (featureId != null && featureId.startsWith("Demo_ZEH_"))
                            featureId = featureId.substring(9);
                    }
                    String objectId = null;
                    objectId = VoiceMetadata.featureToObjectIdMap.get(featureId);
                    // Mapping from Object ID to Object Name
                    if (objectId != null) {
                        objectName = VoiceMetadata.objectIdToDisplayNamesMap.get(objectId).get(0);
                    }
                    // The spoken message is set only when the search returns no rows.
                    String playBackText =
                        "I am sorry, I couldn't find " + objectName + " '" + searchKey + "'.";
                    AdfmfJavaUtilities.setELValue("#{applicationScope.textToPlay}", playBackText);
                }
                providerChangeSupport.fireProviderRefresh(masterTypeName);
            }

            // These flags are stored as the char 'y', not as a String.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchSucceeded}", 'y');
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.hasSearched}", 'y');
            // The first row's detail is loaded with checkForCurrentItemKey false, so any earlier
            // current item key is not kept.
            fetchFirstRecordDetail(masterTypeName, detailTypeName, keyName, childTypes,
                                   checkForCurrentItemKey);

        } catch (Exception e) {
            // Errors are printed and the method returns without setting the search flags or
            // loading the detail.
            e.printStackTrace();
            return;
        }
    }

    public void resetDynamicComboSelectedData() {
    }

    public void fetchDynamicComboDetail() {
        final String LOG_METHOD = "fetchDynamicComboDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");

        String shapeTypeName = "__ORACO__ComboGroupDSD_cDetail";
        // Only one combo group detail row is fetched, and its items are then processed.
        fetchObjects(shapeTypeName, queryNames, 0, 1, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        processComboGroupItems();

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

}
