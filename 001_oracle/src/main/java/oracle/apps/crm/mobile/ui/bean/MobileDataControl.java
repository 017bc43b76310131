/*
 * Data control for mobile CRM pages: methods fetch records with the inherited fetchObjects(type,
 * queries, start, size, ..., source), read the collection back with super.get(type), and hand
 * results to the UI through EL values in applicationScope, pageFlowScope, viewScope and bindings.
 * The first entry of the inherited typeNameList is the page's current type. EL keys link methods,
 * as when fetchObjectsForUrlScheme leaves URL-scheme keys for setSubtabValues. Outcome strings
 * such as "Master", "Detail" or "Edit" drive navigation. Lookups, a status commit and pending
 * deals run on background threads, and commit and fetchPendingDeals are synchronized on the
 * instance.
 */
package oracle.apps.crm.mobile.ui.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.mobile.model.connection.LoginHandler;
import oracle.apps.crm.mobile.ui.bean.attachment.AttachmentUtil;
import oracle.apps.crm.mobile.ui.bean.voice.VoiceMetadata;
import oracle.apps.crm.mobile.ui.bean.voice.VoiceUtil;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.MandatoryFieldException;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.RestBasedProvider;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.adfbc.AdfBCLink;
import oracle.apps.mobile.ui.bean.ModelStats;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;
import oracle.maf.api.dc.ws.rest.RestServiceAdapter;
import oracle.maf.api.dc.ws.rest.RestServiceAdapterFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends CGBaseDataControl and relies on its fields and methods (fetchObjects, _fetchObjects,
 * commit, invoke, addNewChildObject, the child delete helpers); the only state this class adds is
 * the logger, the map page size and the voice-search flag.
 */
public class MobileDataControl
    extends CGBaseDataControl
{

    private static ADFMobileLogger logger =
        ADFMobileLogger.createLogger(MobileDataControl.class);

    /**
     * Page size for fetchNearbyObjects, so the map fetches at most 15 rows starting at row 0 on
     * each call.
     */
    private int mapRangeSize = 15;

    /**
     * Runs LoginHandler.loginSuccess first and then starts the lookup fetch on its own thread, so
     * construction returns without waiting for the Lookups request;
     * applicationScope.LogOutboundForSMS may still be unset right after the constructor returns.
     */
    public MobileDataControl()
    {
        LoginHandler.loginSuccess();
        // fetch lookups
        fetchLookupsStart();
    }

    // this flag is useful while searching using the voice
    private boolean isVoiceSearchCalled = false;


    //Method for voice search
    public void voiceSearch() {
      // Runs a voice search on the current type and picks the view: exactly one hit opens its
      // detail, any other count shows the master list, and zero hits also queue a spoken apology
      // in applicationScope.textToPlay. Any exception ends the method silently, leaving whatever
      // EL values were already set.
      try {
        // Set before fetching and never set back to false anywhere in this class, so later
        // fetchObjects or fetchDeals calls on this instance switch to Detail whenever they get a
        // single result.
        isVoiceSearchCalled = true;
        // Consumes the voice request: isVoiceSearch is set to the string false, and
        // voiceSearchApplied marks the page as showing voice results.
        AdfmfJavaUtilities
          .setELValue("#{applicationScope.isVoiceSearch}", "false");
        AdfmfJavaUtilities
          .setELValue("#{pageFlowScope.voiceSearchApplied}", "Y");

        Object searchKey =
          AdfmfJavaUtilities.getELValue("#{applicationScope.voiceSearchKey}");
        // The spoken key replaces both pageFlowScope.searchText and voiceSearchText; with no key
        // both keep their previous values.
        if (searchKey != null) {
          AdfmfJavaUtilities
            .setELValue("#{pageFlowScope.searchText}", searchKey);
          //set voiceSearchText which can be used in case of textual search is returning more than one result
          AdfmfJavaUtilities
            .setELValue("#{pageFlowScope.voiceSearchText}", searchKey);
        }


        ArrayList<String> queryNames = new ArrayList<String>();
        // Resets the paging start of the current type to 0, so range below always resolves to 0
        // and the search begins at the first row.
        queryRange.put(typeNameList[0], 0);
        int range =
          queryRange.get(typeNameList[0]) != null ? (Integer) queryRange.get(typeNameList[0]) :
          0;

        // Outside demo mode one remote fetch of up to 25 rows runs the voiceSearch query. In demo
        // mode two fetches from both sources reuse the same list object: the first with only
        // default, the second, after index 0 is removed, with only voiceSearch.
        if (!VoiceUtil.isDemoMode()) {
          queryNames.add("voiceSearch");
          fetchObjects(typeNameList[0], queryNames, range, 25, "default",
                       TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
        } else {
          //fetch object 25 rows using default query
          queryNames.add("default");
          fetchObjects(typeNameList[0], queryNames, range, 25, "default",
                       TypeLibrary.DATA_FETCH_SOURCE.BOTH);

          //fetch object 25 rows using voiceSearch query
          queryNames.remove(0);
          queryNames.add("voiceSearch");
          fetchObjects(typeNameList[0], queryNames, range, 25, "default",
                       TypeLibrary.DATA_FETCH_SOURCE.BOTH);
        }
        // A null collection skips the view choice, the searchSucceeded flag and the provider
        // refresh.
        if ((CollectionOfPersistenceObjects)super.get(typeNameList[0]) != null) {
          CollectionOfPersistenceObjects cop =
            (CollectionOfPersistenceObjects)super.get(typeNameList[0]);

          int recordCount = cop.size();
          // Single hit: its key goes to pageFlowScope.itemKey for the detail page.
          // OrganizationMaster is keyed by PartyId; every other type uses its entry in the
          // inherited primaryKeys map.
          if (recordCount == 1) {
            PersistenceObject po = (PersistenceObject)cop.get(0);
            String primaryKeyAttribute =
              !"OrganizationMaster".equalsIgnoreCase(typeNameList[0]) ?
              (String)primaryKeys.get(typeNameList[0]) : "PartyId";

            Object itemKey = po.get(primaryKeyAttribute);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", itemKey);
            AdfmfJavaUtilities
              .setELValue("#{pageFlowScope.MasterOrDetail}", "Detail");
          } else {
            AdfmfJavaUtilities
              .setELValue("#{pageFlowScope.MasterOrDetail}", "Master");
            // Zero hits: the spoken message names the object by the feature name, unless the
            // feature id maps through VoiceMetadata.featureToObjectIdMap to an object id, whose
            // first display name is used instead.
            if (recordCount == 0) {
              String objectName = AdfmfJavaUtilities.getFeatureName();

              String featureId = AdfmfJavaUtilities.getFeatureId();

              //In demo mode the "Demo_" part of the feature id prefix is stripped
              if (VoiceUtil.isDemoMode() &&
                  featureId != null && featureId.startsWith("Demo_ZEH_")) {
                // Removes the five characters of Demo_, so a feature id Demo_ZEH_X is looked up as
                // ZEH_X.
                featureId = featureId.substring(5);
              }
              String objectId =
                VoiceMetadata.featureToObjectIdMap.get(featureId);
              if (objectId != null) {
                objectName =
                    VoiceMetadata.objectIdToDisplayNamesMap.get(objectId).get(0);
              }

              String playBackText =
                "I am sorry, I couldn't find " + objectName + " '" +
                searchKey + "'.";
              AdfmfJavaUtilities
                .setELValue("#{applicationScope.textToPlay}", playBackText);

            }
          }

          // Set to the character y whenever a collection came back, including the zero-hit case.
          AdfmfJavaUtilities
            .setELValue("#{pageFlowScope.searchSucceeded}", 'y');
          // Tells bindings on the current type to re-read the collection after the view choice.
          providerChangeSupport.fireProviderRefresh(typeNameList[0]);
        }
      } catch (Exception ae) {

      }
    }

    /**
     * Loads the map's nearby objects: the default query, an optional saved search and the base
     * query go together into one remote fetch of up to mapRangeSize rows from row 0. The type and
     * the properties providers are then refreshed and pending data change events flushed so the
     * map redraws. Exceptions are swallowed.
     */
    public void fetchNearbyObjects()
    {
        try
        {
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            if (AdfmfJavaUtilities.getELValue("#{pageFlowScope.savedSearch}") !=
                null)
            {
                String savedSearchQuery =
                    (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.savedSearch}");
                // Saved searches are passed with a $ss$ prefix, so savedSearch MyOpen becomes the
                // query name $ss$MyOpen, placed between default and base in the list.
                savedSearchQuery = "$ss$" + savedSearchQuery;
                queryNames.add(savedSearchQuery);
            }
            queryNames.add("base");
            queryRange.put(typeNameList[0], 0);
            int range = queryRange.get(typeNameList[0]) != null ?
                (Integer)queryRange.get(typeNameList[0]) : 0;
            fetchObjects(typeNameList[0], queryNames, range, mapRangeSize,
                         "default", TypeLibrary.DATA_FETCH_SOURCE.REMOTE);

            providerChangeSupport.fireProviderRefresh(typeNameList[0]);
            providerChangeSupport.fireProviderRefresh("properties");
            AdfmfJavaUtilities.flushDataChangeEvent();
        }
        catch (Exception ae)
        {

        }
    }

    /**
     * Override that prepares check-in context and then delegates to the inherited _fetchObjects.
     * It always returns Master; the view to show is left in pageFlowScope.MasterOrDetail, which is
     * Detail only when _fetchObjects reports one and a voice search has run on this instance.
     */
    @Override
    public String fetchObjects()
    {
        Boolean checkInTask =
            (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.CheckInTask}");
        // A missing CheckInTask value counts as false; without this the unboxing in the if below
        // would throw on null.
        if (null == checkInTask)
        {
            checkInTask = Boolean.FALSE;
        }
        // For a check-in task, parentId, parentObject and parentIdAttribute are copied from
        // applicationScope into pageFlowScope, each logged at SEVERE level.
        if (checkInTask)
        {
            String parentId =
                (String)AdfmfJavaUtilities.getELValue("#{applicationScope.parentId}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentId}",
                                          parentId);
            logger.severe("In MobileDataControl > fetchObjects method > checkInTask > parentId: " +
                          parentId);
            String parentObject =
                (String)AdfmfJavaUtilities.getELValue("#{applicationScope.parentObject}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentObject}",
                                          parentObject);
            logger.severe("In MobileDataControl > fetchObjects method > checkInTask > parentObject: " +
                          parentObject);
            String parentIdAttribute =
                (String)AdfmfJavaUtilities.getELValue("#{applicationScope.parentIdAttribute}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentIdAttribute}",
                                          parentIdAttribute);
            logger.severe("In MobileDataControl > fetchObjects method > checkInTask > parentIdAttribute: " +
                          parentIdAttribute);

        }
        // _fetchObjects reports whether one or many rows came back; only one together with an
        // earlier voice search selects Detail, every other combination selects Master.
        String oneOrMany = _fetchObjects();
        if ("one".equalsIgnoreCase(oneOrMany) && isVoiceSearchCalled) {
            AdfmfJavaUtilities
                .setELValue("#{pageFlowScope.MasterOrDetail}", "Detail");
        }
        else {
            AdfmfJavaUtilities
                .setELValue("#{pageFlowScope.MasterOrDetail}", "Master");
        }
        return "Master";
    }

    /**
     * Opens a record named by a URL scheme: searches for urlSchemeValue with the idBasedSearch
     * query, one row from both sources, and returns the outcome. A found row yields Detail, Edit
     * or Master according to urlSchemeDrilldown; no row or no collection sets javaToJsDUrlState to
     * FetchError and clears the pending drilldown, object and subtab keys.
     */
    public String fetchObjectsForUrlScheme()
    {
        AdfmfJavaUtilities.getELValue("#{applicationScope.AnalyticsBean.parentObject}");
        ArrayList<String> queryNames = new ArrayList<String>();
        String urlKey =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.urlSchemeKey}");
        String urlValue =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.urlSchemeValue}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchText}", urlValue);

        queryNames.add("idBasedSearch");
        // Paging is reset so the single-row fetch starts at row 0.
        queryRange.put(typeNameList[0], 0);
        int range = queryRange.get(typeNameList[0]) != null ?
            (Integer)queryRange.get(typeNameList[0]) : 0;
        fetchObjects(typeNameList[0], queryNames, range, 1, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.BOTH);
        if ((CollectionOfPersistenceObjects)super.get(typeNameList[0]) != null)
        {
            CollectionOfPersistenceObjects cop =
                (CollectionOfPersistenceObjects)super.get(typeNameList[0]);
            if (cop != null && cop.size() != 0)
            {
                PersistenceObject po = (PersistenceObject)cop.get(0);
                // Same key rule as voiceSearch: PartyId for OrganizationMaster, otherwise the
                // type's entry in primaryKeys.
                String primaryKeyAttribute =
                    !"OrganizationMaster".equalsIgnoreCase(typeNameList[0]) ?
                    (String)primaryKeys.get(typeNameList[0]) : "PartyId";

                Object itemKey = po.get(primaryKeyAttribute);
                String analyticsFeature =
                    (String)AdfmfJavaUtilities.getELValue("#{applicationScope.AnalyticsBean.detailViewInvokerFeatureId}");
                // When analytics invoked the detail view, the current feature id is saved as
                // previousFeature; urlRouterBackNavigation later compares it with the analytics
                // parent object to decide how to go back.
                if (analyticsFeature != null && !"".equals(analyticsFeature))
                {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.previousFeature}",
                                                  AdfmfJavaUtilities.getFeatureId());
                }
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}",
                                              itemKey);


                // Check for any drilldown
                Object urlDrilldownO =
                    AdfmfJavaUtilities.getELValue("#{applicationScope.urlSchemeDrilldown}");
                // Edit clears drilldown and object and opens the edit page; Detail leaves
                // drilldown, object and subtab set, so setSubtabValues can still read
                // urlSchemeObject and urlSchemeSubtab; any other value clears all three and falls
                // back to Master. With no drilldown the outcome is Detail.
                if (urlDrilldownO != null && !urlDrilldownO.equals(""))
                {
                    String urlDrilldown = urlDrilldownO.toString();
                    if ("Edit".equals(urlDrilldown))
                    {
                        AdfmfJavaUtilities.setELValue("#{applicationScope.urlSchemeDrilldown}",
                                                      "");
                        AdfmfJavaUtilities.setELValue("#{applicationScope.urlSchemeObject}",
                                                      "");
                        return "Edit";
                    }
                    else if ("Detail".equals(urlDrilldown))
                    {
                        return "Detail";
                    }
                    else
                    {
                        AdfmfJavaUtilities.setELValue("#{applicationScope.urlSchemeDrilldown}",
                                                      "");
                        AdfmfJavaUtilities.setELValue("#{applicationScope.urlSchemeObject}",
                                                      "");
                        AdfmfJavaUtilities.setELValue("#{applicationScope.urlSchemeSubtab}",
                                                      "");
                        return "Master";
                    }
                }
                return "Detail";
            }
            else
            {
                // error handling for crafted urls
                // Reset details pending for back navigation
                AdfmfJavaUtilities.setELValue("#{applicationScope.urlSchemeDrilldown}",
                                              "");
                AdfmfJavaUtilities.setELValue("#{applicationScope.urlSchemeObject}",
                                              "");
                AdfmfJavaUtilities.setELValue("#{applicationScope.urlSchemeSubtab}",
                                              "");

                //go back to the previous feature and flag the fetch error
                String prevNavFeature =
                    (String)AdfmfJavaUtilities.getELValue("#{applicationScope.prevNavFeature}");
                // If a previous feature was recorded, control returns to it; the FetchError state
                // is set either way.
                if (prevNavFeature != null && !prevNavFeature.isEmpty())
                {
                    AdfmfContainerUtilities.gotoFeature(prevNavFeature);
                }
                AdfmfJavaUtilities.setELValue("#{applicationScope.javaToJsDUrlState}",
                                              "FetchError");
                return "Master";
            }
        }
        else
        {
            // error handling for crafted urls
            // flag the fetch error
            AdfmfJavaUtilities.setELValue("#{applicationScope.javaToJsDUrlState}",
                                          "FetchError");
            // Reset details pending for back navigation
            AdfmfJavaUtilities.setELValue("#{applicationScope.urlSchemeDrilldown}",
                                          "");
            AdfmfJavaUtilities.setELValue("#{applicationScope.urlSchemeObject}",
                                          "");
            AdfmfJavaUtilities.setELValue("#{applicationScope.urlSchemeSubtab}",
                                          "");
            return "Master";
        }

    }

    /**
     * Fetches the first rangeSize rows of typeName with one named query: from the server when
     * online, and offline from the source named by Utility.getDataFetchPolicy, converted by
     * DATA_FETCH_SOURCE.valueOf, which throws IllegalArgumentException for a name that is not one
     * of that enum's constants.
     */
    public void fetchObjectsRemote(String typeName, String queryName)
    {
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add(queryName);
        if (!Utility.isOffline())
        {
            fetchObjects(typeName, queryNames, 0, rangeSize, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
        }
        else
        {
            fetchObjects(typeName, queryNames, 0, rangeSize, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(Utility.getDataFetchPolicy()));
        }
    }

    /**
     * Leaves a feature reached through a URL scheme. If applicationScope.prevNavFeature names a
     * feature, it resets the current feature when the ids match or goes to that feature otherwise,
     * clears prevNavFeature and returns Master; with nothing recorded it returns an empty outcome.
     * tapFeature is set to false on both paths.
     */
    public String urlRouterBackNavigation()
    {
        Object prevNavFeatureO =
            AdfmfJavaUtilities.getELValue("#{applicationScope.prevNavFeature}");
        // Check if expected state is present or not
        if (prevNavFeatureO != null && !prevNavFeatureO.equals(""))
        {
            // Expected State is present
            String prevNavFeature = prevNavFeatureO.toString();

            if (logger.isLoggable(Level.SEVERE))
            {
                logger.severe("XXXXXXXEntered URL router back navigation FunctionXXXXXXX");
            }
            String analyticsFeature =
                (String)AdfmfJavaUtilities.getELValue("#{applicationScope.AnalyticsBean.detailViewInvokerFeatureId}");
            // Only for detail views opened from analytics: when the recorded previousFeature
            // equals the analytics parent object ignoring case, detailViewInvokerFeatureId is
            // replaced by an oscm URL-scheme string with action detail, the parent object, the
            // analytics parentId as keyAttribute and subTabName Analytics.
            if (analyticsFeature != null && !"".equals(analyticsFeature))
            {
                // Drilldown data from Analytics is stored in applicationScope; determine whether
                // this back navigation returns to the same analytics source.
                if (logger.isLoggable(Level.SEVERE))
                {
                    logger.severe("XXXXXXXIdentified as a navigation for Analytics DrilldownXXXXXXX");
                }

                String parentObject =
                    (String)AdfmfJavaUtilities.getELValue("#{applicationScope.AnalyticsBean.parentObject}");
                String previousFeature =
                    (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.previousFeature}");

                if (logger.isLoggable(Level.SEVERE))
                {
                    logger.severe("XXXXXXXXXXXXX\nParent Object : " +
                                  parentObject + "\nPrevious Feature : " +
                                  previousFeature + "\nXXXXXXXXXXXXX");
                }
                if (previousFeature != null &&
                    previousFeature.equalsIgnoreCase(parentObject))
                {
                    // Analytics drilldown needs to be navigated back using a hardcoded URL scheme
                    if (logger.isLoggable(Level.SEVERE))
                    {
                        logger.severe("XXXXXXXXXXXXXBack Navigation using URL SchemeXXXXXXXXXXXXX");
                    }
                    String ANALYTICS_SUBTAB_NAME = "Analytics";
                    String parentId =
                        (String)AdfmfJavaUtilities.getELValue("#{applicationScope.AnalyticsBean.parentId}");
                    AdfmfJavaUtilities.setELValue("#{applicationScope.AnalyticsBean.detailViewInvokerFeatureId}",
                                                  "oscm://?action=detail&object=" +
                                                  parentObject + "&keyAttribute=" +
                                                  parentId + "&subTabName=" +
                                                  ANALYTICS_SUBTAB_NAME);
                }
            }

            AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentDisplayName}",
                                          "");
            String curFeature = AdfmfJavaUtilities.getFeatureId();
            // The comparison ignores case, so feature ids that differ only in case count as the
            // current feature and go through resetFeature.
            if (curFeature.equalsIgnoreCase(prevNavFeature))
            {
                // same feature navigation , use reset API
                AdfmfContainerUtilities.resetFeature(prevNavFeature);
            }
            else
            {
                AdfmfContainerUtilities.gotoFeature(prevNavFeature);
            }
            // Once the expected feature is obtained clear the expected State
            AdfmfJavaUtilities.setELValue("#{applicationScope.prevNavFeature}",
                                          "");
            AdfmfJavaUtilities.setELValue("#{applicationScope.tapFeature}",
                                          "false");
            return "Master";
        }
        else
        {
            AdfmfJavaUtilities.setELValue("#{applicationScope.tapFeature}",
                                          "false");
            return "";
        }

    }

    /**
     * Applies the subtab named by a URL scheme to the detail page. With urlSchemeSubtab set and a
     * current row present, the SubtabXmlParser map for urlSchemeObject and that subtab is applied
     * entry by entry; afterwards the subtab key is cleared unless it is social, and
     * urlSchemeObject is cleared. Returns ParentAction when pageFlowScope.parentAction holds
     * anything other than detail, else Detail.
     */
    public String setSubtabValues()
    {
        String subtab =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.urlSchemeSubtab}");
        if (subtab != null && !"".equals(subtab))
        {
            CollectionOfPersistenceObjects cop =
                (CollectionOfPersistenceObjects)super.get(typeNameList[0]);
            // The first row of the current type supplies the attribute values for map entries
            // written as #Attribute.
            PersistenceObject po = cop != null && cop.size() > 0 ?
                (PersistenceObject)cop.get(0) : null;
            String object =
                (String)AdfmfJavaUtilities.getELValue("#{applicationScope.urlSchemeObject}");
            if (cop != null && cop.size() > 0)
            {
                SubtabXmlParser subtabXmlParser =
                    SubtabXmlParser.getInstance();
                try
                {
                    // Each entry's key picks an action: rendered tests visibility, keys starting
                    // with #{ are EL targets set to the entry's value, and any other key is
                    // ignored.
                    Map<String, Object> subtabNames =
                        subtabXmlParser.getNamesForSubtab(object, subtab);
                    if (!subtabNames.equals(null) && subtabNames.size() > 0)
                    {
                        for (String key : subtabNames.keySet())
                        {
                            Object val = subtabNames.get(key);
                            String newVal = "";
                            if (val != null)
                            {
                                newVal = val.toString();
                                // A value containing # but not #{ names an attribute of the row:
                                // the first character is dropped and the row's value used, so
                                // #PartyId yields po.get of PartyId. Values containing #{ stay as
                                // written.
                                if (newVal.contains("#") &&
                                    !newVal.contains("#{"))
                                {
                                    newVal = newVal.substring(1);
                                    val = po.get(newVal);
                                }
                                if (key != null)
                                {
                                    // The rendered value is evaluated as an EL boolean; null or
                                    // false flags FetchError and returns Detail at once, skipping
                                    // the clearing of urlSchemeSubtab and urlSchemeObject further
                                    // down.
                                    if ("rendered".equalsIgnoreCase(key))
                                    {
                                        Boolean rendered =
                                            (Boolean)AdfmfJavaUtilities.getELValue(val.toString());
                                        if (rendered == null ||
                                            !rendered.booleanValue())
                                        {
                                            AdfmfJavaUtilities.setELValue("#{applicationScope.javaToJsDUrlState}",
                                                                          "FetchError");
                                            return "Detail";
                                        }
                                    }
                                    else if (key.startsWith("#{"))
                                    {
                                        AdfmfJavaUtilities.setELValue(key,
                                                                      val);
                                    }
                                }
                            }
                        }
                        // Reached once the loop finishes without an early return;
                        // footerScrollState is set to FooterScroll for the page.
                        AdfmfJavaUtilities.setELValue("#{applicationScope.footerScrollState}",
                                                      "FooterScroll");
                    }
                    else
                    {
                        // An empty map from the parser is reported as URLBrokenError and nothing
                        // is applied.
                        AdfmfJavaUtilities.setELValue("#{applicationScope.javaToJsDUrlState}",
                                                      "URLBrokenError");
                    }
                }
                catch (Exception e)
                {
                    if (logger.isLoggable(Level.SEVERE))
                    {
                        logger.severe("Something is wrong in subtab xml parser");
                    }
                    // A parser failure clears urlSchemeObject and is logged; the method then
                    // continues with the subtab clearing and the parent-action check.
                    AdfmfJavaUtilities.setELValue("#{applicationScope.urlSchemeObject}",
                                                  "");
                    e.printStackTrace();
                }
            }
            // A social subtab key survives this call and any other subtab key is cleared;
            // urlSchemeObject is cleared on every path through this branch except the early
            // rendered return.
            if (!"social".equalsIgnoreCase(subtab))
            {
                AdfmfJavaUtilities.setELValue("#{applicationScope.urlSchemeSubtab}",
                                              "");
            }
            AdfmfJavaUtilities.setELValue("#{applicationScope.urlSchemeObject}",
                                          "");
        }


        // Check if there is any action enabled
        String parentAction =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentAction}");
        // This outcome check also runs when no subtab was pending; a parentAction of detail in any
        // letter case counts as no action.
        if (parentAction != null && !parentAction.isEmpty() &&
            !"detail".equalsIgnoreCase(parentAction))
        {
            return "ParentAction";
        }
        else
        {
            return "Detail";
        }
    }

    /**
     * Delete child Item from Url or List
     * @param childTypeName
     * @param rowKey
     * @param connectionName
     * @param resourceName
     * @param childName
     * @param isBaseObject
     * @param baseObjectKey
     * @param currentObjectKey
     */
    public void deleteRelatedChild(String childTypeName, String rowKey,
                                   String connectionName, String resourceName,
                                   String childName, boolean isBaseObject,
                                   String baseObjectKey,
                                   String currentObjectKey)
    {
        // Phone entry point: the same removal with isTablet false, so the current type is used
        // unchanged and row values come from pageFlowScope.row.
        deleteRelatedChildItem(childTypeName, rowKey, connectionName,
                               resourceName, childName, isBaseObject,
                               baseObjectKey, currentObjectKey, false);
    }


    /**
     * Removes a related record on the server and then refreshes local state. The remote step reads
     * the child resource at the endpoint built by getChildConnectionEndpoint, takes the first
     * item's self link and sends DELETE to its href; errors there are only logged. The finally
     * block runs in every case, so the local collection is updated and refetched even when the
     * server call failed.
     */
    protected void deleteRelatedChildItem(String childTypeName,
                                          String rowKey, String connectionName,
                                          String resourceName,
                                          String childName,
                                          boolean isBaseObject,
                                          String baseObjectKey,
                                          String currentObjectKey,
                                          boolean isTablet)
    {
        PersistenceObject po = null;
        CollectionOfPersistenceObjects pos = null;
        try
        {
            String endpoint =
                getChildConnectionEndpoint(connectionName, resourceName,
                                           childName, isBaseObject,
                                           baseObjectKey, currentObjectKey,
                                           isTablet);
            // get the URL for delete.
            JSONObject json = RestBasedProvider.get(endpoint, connectionName);
            // With no items the remote step sends nothing and only the local refresh follows.
            JSONArray items = json.optJSONArray("items");
            if (items != null && items.length() > 0)
            {
                JSONObject item = (JSONObject)items.get(0);
                JSONArray array = item.getJSONArray("links");
                AdfBCLink selfLink = null;
                if (array != null)
                {
                    // Scans the item's links in order and keeps the first whose relationship is
                    // self.
                    for (int i = 0; i < array.length(); i++)
                    {
                        AdfBCLink link =
                            new AdfBCLink(array.getJSONObject(i));
                        if ("self".equals(link.getRelationship()))
                        {
                            selfLink = link;
                            break;
                        }
                    }
                }
                RestBasedProvider.delete(selfLink.getHref(), connectionName);
            }

        }
        catch (Exception e)
        {
            if (logger.isLoggable(Level.SEVERE))
            {
                logger.severe("Problem while removing association: " + e);
            }
        }
        finally
        {
            // On a tablet the collection to update may differ from the current type: a non-base
            // type containing Master is replaced by its Detail type, so XMaster becomes XDetail,
            // and in every other case OrganizationPersonMaster is used.
            String type = typeNameList[0];
            // if tablet change the parent type if applicable.
            if (isTablet)
            {
                // if normal object then use the detail bean
                if (null != type && type.contains("Master") && !isBaseObject)
                {
                    type = type.replace("Master", "Detail");
                }
                else
                {
                    type = "OrganizationPersonMaster";
                }
            }
            // get the records.
            pos =
                    (CollectionOfPersistenceObjects)super.get(type);

            // A missing or empty collection skips the local update and the refresh.
            if (pos != null && !pos.isEmpty())
            {
                // Base object: the record itself leaves the collection. With one row that row is
                // taken; with several, the loop keeps the last row whose key equals rowKey since
                // it does not stop at a match; with no match nothing is removed.
                if (isBaseObject)
                {
                    // if it is the base object delete the record and refresh the current collection
                    if (pos.size() == 1)
                    {
                        po = (PersistenceObject)pos.get(0);
                    }
                    else
                    {
                        // if multiple records find the one matching the row key
                        for (int i = 0; i < pos.size(); i++)
                        {
                            if (rowKey.equals(((PersistenceObject)pos.get(i)).getKey()))
                            {
                                po = (PersistenceObject)pos.get(i);
                            }
                        }
                    }
                    if (null != po)
                    {
                        pos.remove(po);
                    }
                    // refresh the collection
                    ArrayList<String> queryNames = new ArrayList<String>();
                    queryNames.add("Organization");
                    // After removal the collection is refetched remotely with the Organization
                    // query and -1 for start and size.
                    fetchObjects(type, queryNames, -1, -1, null,
                                 TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
                    // The viewScope flag is named after the type without Master, so XMaster gives
                    // viewScope.X; it is true when the collection reference taken before the
                    // refetch is empty, false otherwise.
                    if (null != type)
                    {
                        if (pos != null && !pos.isEmpty())
                        {
                            AdfmfJavaUtilities.setELValue("#{viewScope." +
                                                          type.replace("Master",
                                                                       "") +
                                                          "}", false);
                        }
                        else
                        {
                            AdfmfJavaUtilities.setELValue("#{viewScope." +
                                                          type.replace("Master",
                                                                       "") +
                                                          "}", true);
                        }
                    }
                    // Tablets also get the remaining row count in
                    // pageFlowScope.OrganizationPersonMaster_totalRowCount.
                    if (isTablet)
                    {
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope" +
                            ".OrganizationPersonMaster_totalRowCount}",
                            pos.size());
                    }


                    providerChangeSupport.fireProviderRefresh(type);
                    AdfmfJavaUtilities.flushDataChangeEvent();

                }
                else
                {
                    // Delete and Refresh the child
                    // get the parent PO
                    po =
                            (PersistenceObject)((CollectionOfPersistenceObjects)super.get(type)).get(0);
                    // Non-base: the child row is deleted under the first row of the collection,
                    // which is taken as the parent.
                    if (null != po)
                    {
                        po.deleteChild(childTypeName, rowKey);
                    }
                    // refresh the parent
                    ArrayList<String> queryNames = new ArrayList<String>();
                    queryNames.add("default");
                    // The parent is refetched remotely with the default query; the child list is
                    // then read from the same parent object obtained before the refetch.
                    fetchObjects(type, queryNames, -1, -1, null,
                                 TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
                    ArrayList<PersistenceObject> childArray =
                        (ArrayList)po.get(childTypeName);
                    // set viewScope variable to render or hide no data found table message.
                    if (childArray != null && !childArray.isEmpty())
                    {
                        AdfmfJavaUtilities.setELValue("#{viewScope." +
                                                      childTypeName + "}",
                                                      false);
                    }
                    else
                    {
                        AdfmfJavaUtilities.setELValue("#{viewScope." +
                                                      childTypeName + "}",
                                                      true);
                    }
                    // Tablets record the child count as
                    // pageFlowScope.<childTypeName>_totalRowCount, 0 when the child collection is
                    // missing.
                    if (isTablet)
                    {
                        int size = 0;
                        if (null != po)
                        {
                            CollectionOfPersistenceObjects childPo =
                                (CollectionOfPersistenceObjects)po.get(childTypeName);
                            if (null != childPo)
                            {
                                size = childPo.size();
                            }
                        }
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope." +
                            childTypeName + "_totalRowCount}",
                            size);
                    }
                    providerChangeSupport.fireProviderRefresh(type);
                    AdfmfJavaUtilities.flushDataChangeEvent();
                }
            }
        }
    }

    /**
     * Builds the URL of a child resource from the connection's endpoint. The endpoint plus
     * /resourceName/describe is split on /, parts 0 to 6 are rejoined with part 1, the empty piece
     * between the two slashes after the scheme, left empty, and the key, child name and query
     * follow. With fewer than six parts the result is an empty string.
     */
    private String getChildConnectionEndpoint(String connectionName,
                                              String resourceName,
                                              String childName,
                                              boolean isBaseObject,
                                              String baseObjectKey,
                                              String currentObjectKey,
                                              boolean isTablet) throws Exception
    {
        RestServiceAdapterFactory factory =
            RestServiceAdapterFactory.newFactory();
        RestServiceAdapter restServiceAdapter =
            factory.createRestServiceAdapter();
        restServiceAdapter.clearRequestProperties();
        String restEndpoint =
            restServiceAdapter.getConnectionEndPoint(connectionName) + "/" +
            resourceName + "/describe";
        String[] parts = null;
        if (null != restEndpoint)
        {
            parts = restEndpoint.split("/");
        }
        int partCount = parts.length;
        int partNumber = 0;
        String childKey = null;
        String searchParamName = null;
        String searchValue = null;
        Object parentAltId =
            AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentAltId}");
        StringBuilder link = new StringBuilder();

        if (partCount >= 6)
        {
            for (; partNumber <= 6; partNumber++)
            {

                if (partNumber != 1)
                {
                    link.append(parts[partNumber]);
                }
                link.append("/");
            }

            // Base object: the path key is pageFlowScope.parentAltId and the filter is
            // currentObjectKey equal to the row's baseObjectKey value. Otherwise the roles swap:
            // the path key is the row's currentObjectKey value and the filter is baseObjectKey
            // equal to parentAltId. Tablets read the row from pageFlowScope.sub_row, phones from
            // pageFlowScope.row.
            if (isBaseObject)
            {
                if (null != parentAltId)
                {
                    childKey = (String)parentAltId;
                }
                if (null != baseObjectKey)
                {
                    if (isTablet)
                    {
                        searchValue =
                                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.sub_row." +
                                                                      baseObjectKey +
                                                                      "}");
                    }
                    else
                    {
                        searchValue =
                                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.row." +
                                                                      baseObjectKey +
                                                                      "}");
                    }
                }
                searchParamName = currentObjectKey;

            }
            else
            {
                if (null != parentAltId)
                {
                    searchValue = (String)parentAltId;
                }
                if (null != currentObjectKey)
                {
                    if (isTablet)
                    {
                        childKey =
                                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.sub_row." +
                                                                      currentObjectKey +
                                                                      "}");
                    }
                    else
                    {
                        childKey =
                                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.row." +
                                                                      currentObjectKey +
                                                                      "}");
                    }

                }
                searchParamName = baseObjectKey;
            }
            link.append(childKey);
            link.append("/child/");
            link.append(childName);
            link.append("?q=");
            link.append(searchParamName);
            link.append("=");
            link.append(searchValue);
        }
        return link.toString();
    }

    /**
       To update the task status
     */
    public void updateTask()
    {
        // Toggles the status of the selected row, which also starts a background commit, then
        // commits again on this thread; commit is synchronized, so the two commits run one after
        // the other. Exceptions from this commit are ignored.
        updateAttributeInPO(typeNameList[0]);
        try
        {
            commit();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Finds the row of typeName whose key equals pageFlowScope.rowKey as a string and flips its
     * StatusCode: COMPLETE becomes IN_PROGRESS, and any other value, null included, becomes
     * COMPLETE. Only the first matching row changes. A commit is then started on a new thread
     * whether or not a row matched, and its exceptions are ignored.
     */
    protected void updateAttributeInPO(String typeName)
    {
        // get the sub tasks.
        CollectionOfPersistenceObjects childActivities =
            (CollectionOfPersistenceObjects)super.get(typeName);
        String rowKey =
            String.valueOf(AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}"));
        int position = 0;
        String updateStatus = "";
        if (childActivities != null)
        {
            for (int i = 0; i < childActivities.size(); i++)
            {
                PersistenceObject po =
                    (PersistenceObject)childActivities.get(i);
                if (rowKey.equals(po.getKey()))
                {
                    if (!"COMPLETE".equals(String.valueOf(po.get("StatusCode"))))
                    {
                        po.put("StatusCode", "COMPLETE");
                        updateStatus = "COMPLETE";
                    }
                    else
                    {
                        po.put("StatusCode", "IN_PROGRESS");
                        updateStatus = "IN_PROGRESS";
                    }
                    position = i;
                    break;
                }
            }

        }
        final int pos = position;
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    commit();
                }
                catch (Exception e)
                {

                }
            }
        }.start();
    }

    /**
     * @ADFBuildInfo.BeginIGRegularMethods
     * Sets the map marker images of the nearby objects,
     * numbered by how many objects share the same location
     * @ADFBuildInfo.EndIGRegularMethods
     */
    public void addMarkerImageForNearbyObjects()
    {

        // Picks pin images for the map in two passes over the current type: the first counts rows
        // per Longitude,Latitude string, the second gives each row the image for its location's
        // count, stored with putXXX under sourceImagePath and sourceSelectedImagePath.
        CollectionOfPersistenceObjects nearbyObjects =
            (CollectionOfPersistenceObjects)super.get(typeNameList[0]);

        HashMap<String, Integer> hm = new HashMap<String, Integer>();

        String imagePath =
            "/oracle/apps/crm/mobile/ui/resources/images/func_mappins";
        String sourceImagePath = null, sourceSelectedImagePath = null,
               appendCount = null, uniqueLocation = null,
               uniqueLocationKey = null;
        if (nearbyObjects != null)
        {
            for (int i = 0; i < nearbyObjects.size(); i++)

            {
                PersistenceObject po =
                    (PersistenceObject)nearbyObjects.get(i);
                uniqueLocation =
                        po.get("Longitude").toString() + "," + po.get("Latitude").toString();
                // merge adds 1 for each row, so three rows at one position leave that key with a
                // count of 3.
                hm.merge(uniqueLocation, 1, Integer::sum);
            }

        }


        if (!hm.isEmpty())
        {
            for (int i = 0; i < nearbyObjects.size(); i++)
            {

                PersistenceObject po =
                    (PersistenceObject)nearbyObjects.get(i);
                uniqueLocationKey =
                        (String)po.get("Longitude") + "," + (String)po.get("Latitude");
                int aggregatedCount;
                // For String coordinates the key rebuilt here matches one counted above; a key not
                // found counts as 1.
                if (hm.containsKey(uniqueLocationKey))
                {
                    aggregatedCount = hm.get(uniqueLocationKey);
                }
                else
                {
                    aggregatedCount = 1;
                }
                // Counts 1 to 9 keep their own image and any higher count uses the 10 image; a
                // count of 3 gives func_mappins3_32_ena.png for the normal pin and
                // func_mappins3_32_act.png for the selected one, under the images folder.
                appendCount =
                        (aggregatedCount > 9) ? "10" : String.valueOf(aggregatedCount);
                sourceImagePath = imagePath + appendCount + "_32_ena.png";
                sourceSelectedImagePath =
                        imagePath + appendCount + "_32_act.png";
                po.putXXX("sourceImagePath", sourceImagePath);
                po.putXXX("sourceSelectedImagePath",
                          sourceSelectedImagePath);
            }
        }
    }

    /**
     * @ADFBuildInfo.BeginIGRegularMethods
     * Prefills every empty phone country code of the current object
     * with the logged in user's default phone country code
     * @ADFBuildInfo.EndIGRegularMethods
     */
    public void setDefaultCountry()
    {
        try
        {


            TypeLibrary.getInstance();
            String object = typeNameList[0];
            // Works on the first row of the current type only; defaultCountryCode is the logged-in
            // user's phone country code.
            CollectionOfPersistenceObjects pos =
                (CollectionOfPersistenceObjects)super.get(typeNameList[0]);
            String defaultCountryCode =
                (String)AdfmfJavaUtilities.getELValue("#{applicationScope.CustomMethodBean.loggedInUserPhoneCountryCode}");
            if (null != pos && !pos.isEmpty())
            {
                PersistenceObject po = (PersistenceObject)pos.get(0);

                String[] attributes =
                    TypeLibrary.getInstance().getTypeDefinition(object).getAttributeNames();

                for (String attribute : attributes)
                {
                    String value = (String)po.get(attribute);
                    String suffix = "CountryCode";
                    // Every attribute ending in CountryCode is treated as one phone: the part
                    // before the suffix names its siblings, so MobileCountryCode pairs with
                    // MobileAreaCode and MobileNumber. Missing siblings count as empty and present
                    // ones are trimmed before the test.
                    if (attribute.endsWith(suffix))
                    {
                        String countryCodeValue =
                            (String)po.get(attribute);
                        String prefix =
                            attribute.substring(0, attribute.indexOf(suffix));
                        String areaCodeAttribute = prefix + "AreaCode";
                        String areaCodeValue =
                            (String)po.get(areaCodeAttribute);
                        if (areaCodeValue == null)
                        {
                            areaCodeValue = "";
                        }
                        else
                        {
                            areaCodeValue = areaCodeValue.trim();
                        }
                        String numberAttribute = prefix + "Number";
                        String phoneNumberValue =
                            (String)po.get(numberAttribute);
                        if (phoneNumberValue == null)
                        {
                            phoneNumberValue = "";
                        }
                        else
                        {
                            phoneNumberValue = phoneNumberValue.trim();
                        }
                        // Only a phone with no area code, no number and no country code gets the
                        // default, written both to that attribute's page binding and to the row so
                        // the screen and the stored value agree.
                        if (areaCodeValue.isEmpty() &&
                            phoneNumberValue.isEmpty() &&
                            (countryCodeValue == null || countryCodeValue.isEmpty()))
                            {
                                AdfmfJavaUtilities.setELValue("#{bindings." +
                                                              attribute +
                                                              ".inputValue}",
                                                              defaultCountryCode);
                                po.put(attribute, defaultCountryCode);

                            }
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * @ADFBuildInfo.BeginIGRegularMethods
     * set the country code value to null if area code and phone number both are blank
     * @ADFBuildInfo.EndIGRegularMethods
     */
    public void validateInputValues()
    {
        // Reverses an unfinished phone on the first row: for each attribute group found as in
        // setDefaultCountry, a country code whose area code and number are empty after trimming is
        // set to null. For example WorkPhoneCountryCode 44 with a blank area code and a number of
        // only spaces becomes null. validateObject runs this first, which removes a defaulted code
        // the user never completed.
        try
        {

            TypeLibrary.getInstance();
            String object = typeNameList[0];
            CollectionOfPersistenceObjects pos =
                (CollectionOfPersistenceObjects)super.get(typeNameList[0]);
            String defaultCountryCode = "1";

            if (null != pos && !pos.isEmpty())
            {
                PersistenceObject po = (PersistenceObject)pos.get(0);

                String[] attributes =
                    TypeLibrary.getInstance().getTypeDefinition(object).getAttributeNames();

                for (String attribute : attributes)
                {
                    String value = (String)po.get(attribute);
                    String suffix = "CountryCode";
                    if (attribute.endsWith(suffix))
                    {
                        String countryCodeValue =
                            (String)po.get(attribute);
                        String prefix =
                            attribute.substring(0, attribute.indexOf(suffix));
                        String areaCodeAttribute = prefix + "AreaCode";
                        String areaCodeValue =
                            (String)po.get(areaCodeAttribute);
                        if (areaCodeValue == null)
                        {
                            areaCodeValue = "";
                        }
                        else
                        {
                            areaCodeValue = areaCodeValue.trim();
                        }
                        String numberAttribute = prefix + "Number";
                        String phoneNumberValue =
                            (String)po.get(numberAttribute);
                        if (phoneNumberValue == null)
                        {
                            phoneNumberValue = "";
                        }
                        else
                        {
                            phoneNumberValue = phoneNumberValue.trim();
                        }
                        if (countryCodeValue != null && !countryCodeValue.isEmpty() &&
                            areaCodeValue.isEmpty() &&
                            phoneNumberValue.isEmpty())
                            {
                                po.put(attribute, null);

                            }
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns action as the navigation outcome when every row of the current type passes validate,
     * and an empty outcome otherwise. Blank phone country codes are cleared first, then rows are
     * checked from last to first; the first failure throws MandatoryFieldException, which the
     * catch turns into the empty outcome. A null collection counts as valid.
     */
    public String validateObject(String action)
    {
        PersistenceObject po = null;
        try
        {
            validateInputValues();
            CollectionOfPersistenceObjects collection =
                (CollectionOfPersistenceObjects)super.get(typeNameList[0]);
            TypeLibrary.getInstance();
            /*check for any validations if false don't go to commit*/
            if (collection != null)
            {
                for (int i = collection.size() - 1; i >= 0; i--)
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
        catch (Exception e)
        {

        }
        return "";
    }

    /**
     * Fetches OwnerAttributes with the default query from both sources, start and size -1, and
     * caches the first row in applicationScope.ownerAttributesMap keyed by its PartyId. The
     * existing map is reused, so entries from earlier calls stay and a repeated PartyId replaces
     * its entry. Sets the inherited queryName to default; an exception skips
     * ModelStats.endTransaction and is ignored.
     */
    public void fetchResourceAttributes()
    {

        TypeLibrary.getInstance().getTypeDefinition("OwnerAttributes");
        String shapeTypeName = "OwnerAttributes";
        try
        {

            ModelStats.getInstance().startTransaction("Fetch collection " +
                                                      shapeTypeName);
            queryName = "default";
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add(queryName);
            this.fetchObjects(shapeTypeName, queryNames, -1, -1, null,
                              TypeLibrary.DATA_FETCH_SOURCE.BOTH);
            CollectionOfPersistenceObjects _records =
                (CollectionOfPersistenceObjects)super.get(shapeTypeName);
            PersistenceObject _Ownerrecord =
                _records != null && !_records.isEmpty() ?
                (PersistenceObject)_records.get(0) : null;
            if (_Ownerrecord != null)
            {
                HashMap<String, PersistenceObject> ownerAttributesMap =
                    (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.ownerAttributesMap}");
                if (ownerAttributesMap == null)
                {
                    ownerAttributesMap =
                            new HashMap<String, PersistenceObject>();
                }
                String resourceId = (String)_Ownerrecord.get("PartyId");
                ownerAttributesMap.put(resourceId, _Ownerrecord);
                AdfmfJavaUtilities.setELValue("#{applicationScope.ownerAttributesMap}",
                                              ownerAttributesMap);
            }

            ModelStats.getInstance().endTransaction();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Same pattern as fetchResourceAttributes for LeadAttributes: the first row is cached in
     * applicationScope.leadAttributesMap keyed by LeadId, with earlier entries kept.
     */
    public void fetchLeadAttributes()
    {

        TypeLibrary.getInstance().getTypeDefinition("LeadAttributes");
        String shapeTypeName = "LeadAttributes";
        try
        {

            ModelStats.getInstance().startTransaction("Fetch collection " +
                                                      shapeTypeName);
            queryName = "default";
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add(queryName);
            this.fetchObjects(shapeTypeName, queryNames, -1, -1, null,
                              TypeLibrary.DATA_FETCH_SOURCE.BOTH);
            CollectionOfPersistenceObjects _records =
                (CollectionOfPersistenceObjects)super.get(shapeTypeName);
            PersistenceObject _Ownerrecord =
                _records != null && !_records.isEmpty() ?
                (PersistenceObject)_records.get(0) : null;
            if (_Ownerrecord != null)
            {
                HashMap<String, PersistenceObject> leadAttributesMap =
                    (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.leadAttributesMap}");
                if (leadAttributesMap == null)
                {
                    leadAttributesMap =
                            new HashMap<String, PersistenceObject>();
                }
                String leadId = (String)_Ownerrecord.get("LeadId");
                leadAttributesMap.put(leadId, _Ownerrecord);
                AdfmfJavaUtilities.setELValue("#{applicationScope.leadAttributesMap}",
                                              leadAttributesMap);
            }

            ModelStats.getInstance().endTransaction();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Fetches one PersonDNC row (start 0, size 1) and caches it in applicationScope.contactDNCMap
     * keyed by PersonProfileId, reusing any existing map. typeNameList[0] is saved first and
     * written back after the fetch, so the page's current type is the same afterwards; an
     * exception before that point skips the write-back and is only printed.
     */
    public void fetchContactDNCSettings()
    {
        TypeLibrary.getInstance().getTypeDefinition("PersonDNC");
        String prevType = typeNameList[0];
        PersistenceObject _DNCrecord = null;
        String shapeTypeName = "PersonDNC";
        try
        {

            ModelStats.getInstance().startTransaction("Fetch collection " +
                                                      shapeTypeName);
            queryName = "default";
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add(queryName);
            this.fetchObjects(shapeTypeName, queryNames, 0, 1, null,
                              TypeLibrary.DATA_FETCH_SOURCE.BOTH);
            CollectionOfPersistenceObjects _records =
                (CollectionOfPersistenceObjects)super.get(shapeTypeName);
            _DNCrecord =
                    _records != null && !_records.isEmpty() ? (PersistenceObject)_records.get(0) :
                    null;
            if (_DNCrecord != null)
            {

                // A failure while updating the map is printed and does not stop the transaction
                // end or the type write-back.
                try
                {
                    HashMap<String, PersistenceObject> contactDNCMap =
                        (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.contactDNCMap}");
                    if (contactDNCMap == null)
                    {
                        contactDNCMap =
                                new HashMap<String, PersistenceObject>();
                    }
                    String contactId =
                        (String)_DNCrecord.get("PersonProfileId");
                    contactDNCMap.put(contactId, _DNCrecord);
                    AdfmfJavaUtilities.setELValue("#{applicationScope.contactDNCMap}",
                                                  contactDNCMap);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            ModelStats.getInstance().endTransaction();
            typeNameList[0] = prevType;

        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
    }

    /**
     * Add an Activity Assignee to task when the page is loaded newly created.
     * No need to check here if the owner id is null, that is being taken
     * care of in the commitTask() method in the Data Control.
     */
    public void addDefaultChildItem()
    {
        // Check the 'isCreate' flag in the page flow scope
        Object isCreate =
            AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");
        String userId =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.CustomMethodBean.loggedInUserId}");
        String userName =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.CustomMethodBean.loggedInUserName}");
        // Runs for a new record: isCreate missing or equal to true. The commit override sets
        // isCreate to false after a save, after which this method does nothing.
        if (null == isCreate ||
            "true".equals(String.valueOf(isCreate)))
        {
            CollectionOfPersistenceObjects pos =
                (CollectionOfPersistenceObjects)super.get(typeNameList[0]);
            if (null != pos && !pos.isEmpty())
            {
                PersistenceObject po = (PersistenceObject)pos.get(0);
                ArrayList<PersistenceObject> activityAssignee =
                    (ArrayList)(ArrayList)po.get("ActivityAssignee");
                // A default assignee is added only when the ActivityAssignee list exists and is
                // empty. addNewChildObject must add the new child into this same list object,
                // since get(0) on it fetches the row filled with the logged-in user's id and name
                // as primary assignee.
                if (null != activityAssignee && activityAssignee.isEmpty())
                {
                    PersistenceObject assigneePo = null;
                    addNewChildObject(typeNameList[0], "ActivityAssignee");
                    assigneePo = activityAssignee.get(0);
                    assigneePo.put("AssigneeId", userId);
                    assigneePo.put("AssigneeName", userName);
                    assigneePo.put("PrimaryAssigneeFlag", "Y");

                }
                String contactId =
                    (String)AdfmfJavaUtilities.getELValue("#{bindings.PrimaryContactId.inputValue}");
                String contactName =
                    (String)AdfmfJavaUtilities.getELValue("#{bindings.PrimaryContactName.inputValue}");
                // A primary contact chosen on the page becomes the first ActivityContact under the
                // same conditions; its PrimaryContactFlag is the Boolean true, unlike the string Y
                // used for the assignee.
                if (null != contactId && !contactId.isEmpty())
                {
                    ArrayList<PersistenceObject> activityContact =
                        (ArrayList)(ArrayList)po.get("ActivityContact");
                    if (null != activityContact && activityContact.isEmpty())
                    {
                        PersistenceObject contactPo = null;
                        addNewChildObject(typeNameList[0], "ActivityContact");
                        contactPo = activityContact.get(0);
                        contactPo.put("ContactId", contactId);
                        contactPo.put("ContactName", contactName);
                        contactPo.put("PrimaryContactFlag", true);

                    }
                }
            }
        }
    }

    /**
     * Marks the detail bean for a forced refresh, then refetches the current type from the server
     * with the default query and -1 start and size; unlike the two-argument overload it fires no
     * provider refresh.
     */
    public void fetchRemoteObject()
    {
        ArrayList<String> queryNames =
            new ArrayList<String>(Arrays.asList(new String[] { "default" }));
        //Force the Detail Bean to refresh
        AdfmfJavaUtilities.setELValue("#{applicationScope.forceRefreshDetail}",
                                      "true");
        this.fetchObjects(typeNameList[0], queryNames, -1, -1, null,
                          TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
    }

    /**
     * Synchronized, so calls on one instance, such as the background commit of updateAttributeInPO
     * and the one in updateTask, run one at a time; it also shares the instance lock with
     * fetchPendingDeals. isCreate becomes false only after the inherited commit returns; if that
     * throws, the flag keeps its value.
     */
    @Override
    public synchronized void commit() throws Exception
    {
        super.commit();
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.isCreate}", "false");

    }


    /**
     * Prepares each row of the current type, from last to first, before the inherited
     * commit(action): a blank OwnerId is filled for new or changed rows, and for changed rows that
     * already exist the new assignee matching OwnerId and the new contact matching
     * PrimaryContactId are dropped from the child lists. Returns the outcome of the inherited
     * commit(action).
     */
    public String commitTask(String action) throws Exception
    {
        CollectionOfPersistenceObjects collection =
            (CollectionOfPersistenceObjects)super.get(typeNameList[0]);
        if (collection != null)
        {
            for (int i = collection.size() - 1; i >= 0; i--)
            {
                PersistenceObject po =
                    (PersistenceObject)collection.get(i);
                //update OwnerId to userId if Owner was not replaced
                checkForEmptyOwnerId(po);
                // if not dirty or a new object no need to modify anything.
                if (po.isNewObject() || !po.isDirty())
                {
                    // New or unchanged rows keep their child lists, so the defaults added by
                    // addDefaultChildItem stay on new records.
                    continue;
                }
                // remove the new assignee matching the owner from the assignees.
                removePrimaryFromChild(po, "ActivityAssignee", "OwnerId",
                                       "AssigneeId");
                // remove the new contact matching the primary contact from the contacts.
                removePrimaryFromChild(po, "ActivityContact",
                                       "PrimaryContactId", "ContactId");

            }
        }
        return super.commit(action);
    }

    /**
    Method to update OwnerId to userId if Owner was replaced by blank
    **/

    public void checkForEmptyOwnerId(PersistenceObject taskPO)
    {
        // Only new or changed rows are touched. A null OwnerId is left alone; an empty one is
        // replaced by the logged-in user's id, so clearing the owner field assigns the task back
        // to that user.
        if (taskPO.isNewObject() || taskPO.isDirty())
        {

            Object ownerIdValue = taskPO.get("OwnerId");
            if (ownerIdValue == null)
            {
                return;

            }
            else if (ownerIdValue.toString().equals(""))
            {
                String loggedInUserId =
                    (String)AdfmfJavaUtilities.getELValue("#{applicationScope.CustomMethodBean.loggedInUserId}");
                taskPO.put("OwnerId", loggedInUserId);
            }
        }
    }

    /**
     * Removes the first newly added child whose primary id attribute matches
     * the primary id attribute of the parent, and puts the updated child list
     * back on the parent.
     * @param taskPO
     * @param childName
     * @param parentPrimaryIDAttribute
     * @param childPrimaryIDAttribute
     */
    public void removePrimaryFromChild(PersistenceObject taskPO,
                                       String childName,
                                       String parentPrimaryIDAttribute,
                                       String childPrimaryIDAttribute)
    {
        // Example: OwnerId 100 with new assignees whose AssigneeId values are 100 and 200 leaves
        // only 200. The list is put back on the parent only when something was removed, and
        // children that are not new objects are never removed.
        String parentPrimaryIDValue;
        Object parentPrimaryID = taskPO.get(parentPrimaryIDAttribute);
        parentPrimaryIDValue =
                parentPrimaryID != null ? parentPrimaryID.toString() : null;
        ArrayList<PersistenceObject> children =
            (ArrayList)taskPO.get(childName);
        // A blank parent id or a missing or empty child list leaves the parent unchanged.
        if (parentPrimaryIDValue == null || parentPrimaryIDValue.isEmpty() ||
            children == null || children.isEmpty())
        {
            return;
        }
        boolean primaryChildFound = false;
        for (Iterator<PersistenceObject> iter = children.iterator();
             iter.hasNext();)
        {
            PersistenceObject childpo = iter.next();
            // Compares the string form of the child attribute with the parent's value; the loop
            // stops after the first new child that matches.
            if (childpo.isNewObject() &&
                childpo.get(childPrimaryIDAttribute).toString().equals(parentPrimaryIDValue))
                {
                    primaryChildFound = true;
                    iter.remove();
                    break;
                }

        }
        // put the updated children back on the parent
        if (primaryChildFound)
        {
            taskPO.put(childName, children);
        }
    }

    //This method is overloaded to include the doRefresh flag which is needed when updating an object
    public void invoke(String typeName, String actionName, Map attributeSet,
                       Boolean showBanner, Boolean doRefresh)
    {
        if (logger.isLoggable(Level.SEVERE))
        {
            logger.severe("IG: Invoking BaseMobileDataControl.invoke");
        }
        // Runs the inherited three-argument invoke, then optionally refetches the current object
        // and asks the current feature's page to run its autoDismissAfterTimeOut script. doRefresh
        // and showBanner are unboxed, so both must be non-null.
        super.invoke(typeName, actionName, attributeSet);
        if (doRefresh)
        {
            super.fetchObject();
        }
        if (showBanner)
        {
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "autoDismissAfterTimeOut",
                                                                      new Object[] {  });
        }
    }

    //This method is overloaded to include the navAction which is needed when updating an object
    public void invokeWithNavAction(String typeName, String actionName,
                                    Map attributeSet, String navAction)
    {
        if (logger.isLoggable(Level.INFO))
        {
            logger.info(">>>>IG: Invoking BaseMobileDataControl.invoke");
        }
        // Navigation through adf.mf.api.amx.doNavigation in the current feature happens only when
        // the invoke returned a response and navAction is not blank.
        Object response = super.invoke(typeName, actionName, attributeSet);
        if (response != null && navAction != null &&
            navAction.trim().length() > 0)
        {
            if (logger.isLoggable(Level.INFO) && logger.isLoggable(Level.INFO))
            {
                logger.info(">>>>IG: Invoking BaseMobileDataControl.invoke >> navAction ::" +
                            navAction);
            }
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "adf.mf.api.amx.doNavigation",
                                                                      new Object[] {  navAction });
        }
    }

    public void invokeWithNavAction(String typeName, String actionName,
                                    Map attributeSet, String navAction,
                                    Boolean clearCache, String detailName,
                                    String key)
    {
        if (logger.isLoggable(Level.INFO))
        {
            if (logger.isLoggable(Level.INFO))
            {
                logger.info(">>>>Invoking BaseMobileDataControl.invoke");
            }
        }
        Object response = super.invoke(typeName, actionName, attributeSet);
        if (response != null && navAction != null &&
            navAction.trim().length() > 0)
        {
            // With clearCache, pageFlowScope.itemKey is pointed at the row's key attribute value
            // while fetchObject(detailName) refetches the detail collection, then restored. If the
            // fetch throws, the restore is skipped and itemKey keeps the row's value; the
            // exception is ignored. clearCache is unboxed only when navigation is due.
            if (clearCache)
            {
                try
                {
                    String savedItemKey =
                        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
                    String rowId =
                        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.row." +
                                                              key + "}");
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}",
                                                  rowId);
                    fetchObject(detailName);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}",
                                                  savedItemKey);
                }
                catch (Exception e)
                {
                }
            }
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "adf.mf.api.amx.doNavigation",
                                                                      new Object[] {  navAction });
        }
    }

    /**
     * Remote refetch of typeName with the default query and -1 start and size, followed by a
     * provider refresh so bindings on that type update.
     */
    public void fetchObject(String typeName)
    {
        String query = "default";
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add(query);
        fetchObjects(typeName, queryNames, -1, -1, null,
                     TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
        this.providerChangeSupport.fireProviderRefresh(typeName);
    }

    public void fetchObjectWithAddNewChildObject(String children)
    {
        // The single string is turned into a list by CustomMethodBean.splitByAndOperator and
        // handed to the inherited list version.
        ArrayList<String> childrenArray =
            CustomMethodBean.splitByAndOperator(children);
        super.fetchObjectWithAddNewChildObject(childrenArray);
    }

    public String fetchDeals()
    {
        // The pending-deals fetch runs on its own thread while this thread goes on with
        // _fetchObjects; fetchPendingDeals holds the instance lock, so it and commit never
        // overlap. MasterOrDetail is then chosen as in fetchObjects and Master is returned.
        Thread fetchPendingDealsThread = new Thread(new PendingDealsThread());
        fetchPendingDealsThread.start();
        String oneOrMany = _fetchObjects();
        if ("one".equalsIgnoreCase(oneOrMany) && isVoiceSearchCalled)
        {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.MasterOrDetail}",
                                          "Detail");
        }
        else
        {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.MasterOrDetail}",
                                          "Master");
        }
        return "Master";
    }

    /**
     * @ADFBuildInfo.BeginIGRegularMethods
     * Sets the map marker images of the nearby objects of the given type,
     * numbered by how many objects share the same location
     * @ADFBuildInfo.EndIGRegularMethods
     */
    protected void addMarkerImageForNearbyType(String typeName)
    {

        // Same pin logic as addMarkerImageForNearbyObjects, applied to the collection of typeName
        // instead of the current type.
        CollectionOfPersistenceObjects nearbyObjects =
            (CollectionOfPersistenceObjects)super.get(typeName);

        HashMap<String, Integer> hm = new HashMap<String, Integer>();

        String imagePath =
            "/oracle/apps/crm/mobile/ui/resources/images/func_mappins";
        String sourceImagePath = null, sourceSelectedImagePath = null,
               appendCount = null, uniqueLocation = null,
               uniqueLocationKey = null;
        if (nearbyObjects != null)
        {
            for (int i = 0; i < nearbyObjects.size(); i++)

            {
                PersistenceObject po =
                    (PersistenceObject)nearbyObjects.get(i);
                uniqueLocation =
                        po.get("Longitude").toString() + "," + po.get("Latitude").toString();
                hm.merge(uniqueLocation, 1, Integer::sum);
            }

        }


        if (!hm.isEmpty())
        {
            for (int i = 0; i < nearbyObjects.size(); i++)
            {

                PersistenceObject po =
                    (PersistenceObject)nearbyObjects.get(i);
                uniqueLocationKey =
                        (String)po.get("Longitude") + "," + (String)po.get("Latitude");
                int aggregatedCount;
                if (hm.containsKey(uniqueLocationKey))
                {
                    aggregatedCount = hm.get(uniqueLocationKey);
                }
                else
                {
                    aggregatedCount = 1;
                }
                appendCount =
                        (aggregatedCount > 9) ? "10" : String.valueOf(aggregatedCount);
                sourceImagePath = imagePath + appendCount + "_32_ena.png";
                sourceSelectedImagePath =
                        imagePath + appendCount + "_32_act.png";
                po.putXXX("sourceImagePath", sourceImagePath);
                po.putXXX("sourceSelectedImagePath",
                          sourceSelectedImagePath);
            }
        }
    }

    /**
     * Runnable used by fetchDeals to call fetchPendingDeals off the calling thread.
     */
    public class PendingDealsThread implements Runnable
    {
        public void run()
        {
            fetchPendingDeals();
        }
    }

    /**
     * Fetches up to 200 PendingDealMaster rows from row 0 from both sources after resetting that
     * type's paging, and publishes their DealId values, in collection order, as a list in
     * applicationScope.pendingDealsId. If the collection is null the loop throws, the exception is
     * ignored and the previous list stays.
     */
    public synchronized void fetchPendingDeals()
    {
        TypeLibrary.getInstance().getTypeDefinition("PendingDealMaster");
        String shapeTypeName = "PendingDealMaster";
        try
        {

            ModelStats.getInstance().startTransaction("Fetch collection " +
                                                      shapeTypeName);
            queryName = "default";
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add(queryName);
            this.queryRange.put(shapeTypeName, 0);
            this.fetchObjects(shapeTypeName, queryNames, 0, 200, null,
                              TypeLibrary.DATA_FETCH_SOURCE.BOTH);
            CollectionOfPersistenceObjects pos =
                (CollectionOfPersistenceObjects)super.get(shapeTypeName);
            List<String> pendingDealsId = new ArrayList<String>();
            for (PersistenceObject po : pos)
            {
                pendingDealsId.add((String)po.get("DealId"));
            }
            AdfmfJavaUtilities.setELValue("#{applicationScope.pendingDealsId}",
                                          pendingDealsId);


            ModelStats.getInstance().endTransaction();

        }
        catch (Exception e)
        {

        }
    }

    @Override
    public void markForDeleteChild(String childTypeName, String rowKey)
    {
        // After the inherited mark, the first row of the current type is taken as the parent and
        // viewScope.<childTypeName> is set true when its child list is missing or empty, false
        // otherwise, for the page's no-data state.
        super.markForDeleteChild(childTypeName, rowKey);
        // get the parent PO
        PersistenceObject parentPO =
            (PersistenceObject)((CollectionOfPersistenceObjects)super.get(typeNameList[0])).get(0);

        ArrayList<PersistenceObject> childArray =
            (ArrayList)parentPO.get(childTypeName);
        if (childArray != null && !childArray.isEmpty())
        {
            AdfmfJavaUtilities.setELValue("#{viewScope." + childTypeName +
                                          "}", false);
        }
        else
        {
            AdfmfJavaUtilities.setELValue("#{viewScope." + childTypeName +
                                          "}", true);
        }

    }

    @Override
    public void deleteChild(String childTypeName, String rowKey)
    {
        // Same follow-up as markForDeleteChild after the inherited deleteChild:
        // viewScope.<childTypeName> becomes true once no child rows remain.
        super.deleteChild(childTypeName, rowKey);
        // get the parent PO
        PersistenceObject parentPO =
            (PersistenceObject)((CollectionOfPersistenceObjects)super.get(typeNameList[0])).get(0);

        ArrayList<PersistenceObject> childArray =
            (ArrayList)parentPO.get(childTypeName);
        if (childArray != null && !childArray.isEmpty())
        {
            AdfmfJavaUtilities.setELValue("#{viewScope." + childTypeName +
                                          "}", false);
        }
        else
        {
            AdfmfJavaUtilities.setELValue("#{viewScope." + childTypeName +
                                          "}", true);
        }

    }

    /*
    *   Updates the person's FormattedAddress and two phone number fields.  Actual call
    *   to commit() is done outside of this method.
    */
    public void populateCalculatedFieldsForPerson()
    {
        PersistenceObject po;
        // Builds display fields on the first row of the current type: FormattedAddress on the
        // first PrimaryAddress child, and FormattedMobileNumber and FormattedWorkPhoneNumber on
        // the row itself. Any exception is logged at WARNING and ends the method.
        try
        {
            if (typeNameList != null)
            {
                //what object name are we?
                String typeName = typeNameList[0];
                CollectionOfPersistenceObjects collection =
                    (CollectionOfPersistenceObjects)super.get(typeName);
                //some type names don't have collections so don't assume that this already exists
                if (collection != null && collection.size() > 0)
                {
                    po = (PersistenceObject)collection.get(0);
                    if (po != null)
                    {

                        ArrayList<PersistenceObject> primaryAddressSet =
                            (ArrayList)po.get("PrimaryAddress");
                        //if we have at least one primary address populate the formatted address
                        if (primaryAddressSet != null &&
                            primaryAddressSet.size() > 0)
                        {
                            PersistenceObject primaryAddress =
                                primaryAddressSet.get(0);
                            String formattedAddress =
                                "";
                            boolean valueAdded =
                                false; //use this for adding the comma--we don't want to start off with a comma if there was no formattedAddress entered
                            if (primaryAddress != null)
                            {
                                if (primaryAddress.containsKey("AddressLine1"))
                                {
                                    Object value =
                                        primaryAddress.get("AddressLine1");
                                    if (value != null &&
                                        value instanceof String &&
                                        value.toString().length() > 0)
                                        {
                                            formattedAddress +=
                                                    value;
                                            valueAdded = true;
                                        }
                                }
                                if (primaryAddress.containsKey("AddressLine2"))
                                {
                                    Object value =
                                        primaryAddress.get("AddressLine2");
                                    if (value != null &&
                                        value instanceof String &&
                                        value.toString().length() > 0)
                                        {
                                            if (valueAdded)
                                            {
                                                formattedAddress += " ,";
                                            }
                                            formattedAddress += value;
                                            valueAdded = true;
                                        }
                                }
                                if (primaryAddress.containsKey("City"))
                                {
                                    Object value = primaryAddress.get("City");
                                    if (value != null &&
                                        value instanceof String &&
                                        value.toString().length() > 0)
                                        {
                                            if (valueAdded)
                                            {
                                                formattedAddress += " ,";
                                            }
                                            formattedAddress += value;
                                            valueAdded = true;
                                        }
                                }
                                if (primaryAddress.containsKey("State"))
                                {
                                    Object value = primaryAddress.get("State");
                                    if (value != null &&
                                        value instanceof String &&
                                        value.toString().length() > 0)
                                        {
                                            if (valueAdded)
                                            {
                                                formattedAddress += " ,";
                                            }
                                            formattedAddress += value;
                                            valueAdded = true;
                                        }
                                }
                                if (primaryAddress.containsKey("PostalCode"))
                                {
                                    Object value =
                                        primaryAddress.get("PostalCode");
                                    if (value != null &&
                                        value instanceof String &&
                                        value.toString().length() > 0)
                                        {
                                            if (valueAdded)
                                            {
                                                formattedAddress += " ,";
                                            }
                                            formattedAddress += value;
                                            valueAdded = true;
                                        }
                                }
                            }
                            // The address is written only when at least one part was used, so an
                            // existing FormattedAddress is kept when all parts are empty.
                            if (valueAdded == true)
                            {
                                primaryAddress.put("FormattedAddress",
                                                   formattedAddress);
                            }
                        }
                        //update the contacts formatted phone number
                        String formattedMobileNumber = "";
                        // The mobile number is written only when country code, area code and
                        // number are all non-null; each is appended as is, so country 1, area 555
                        // and number 0100 give +1 (555) 0100, and an empty area code still passes,
                        // giving +1 () 0100.
                        Object value = po.get("MobileCountryCode");
                        if (value != null)
                        {
                            formattedMobileNumber = "+" + value;
                            value = po.get("MobileAreaCode");
                            if (value != null)
                            {
                                formattedMobileNumber +=
                                        " (" + value + ") ";
                                value = po.get("MobileNumber");
                                if (value != null)
                                {
                                    formattedMobileNumber += value;
                                    po.put("FormattedMobileNumber",
                                           formattedMobileNumber);
                                }
                            }
                        }
                        //do the same for the work phone number
                        String formattedWorkNumber = "";
                        // The work phone follows the same rule from the WorkPhone attributes into
                        // FormattedWorkPhoneNumber.
                        value = po.get("WorkPhoneCountryCode");
                        if (value != null)
                        {
                            formattedWorkNumber = "+" + value;
                            value = po.get("WorkPhoneAreaCode");
                            if (value != null)
                            {
                                formattedWorkNumber +=
                                        " (" + value + ") ";
                                value = po.get("WorkPhoneNumber");
                                if (value != null)
                                {
                                    formattedWorkNumber += value;
                                    po.put("FormattedWorkPhoneNumber",
                                           formattedWorkNumber);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            //just in case something goes wrong, make the whole thing safe.
            if (logger.isLoggable(Level.WARNING))
            {
                logger.warning("Something went wrong while populating calculated fields for person");
            }
        }
    }

    /**
     * @ADFBuildInfo.BeginIGRegularMethods
     * This function is called to update the opportunity revenue field by adding up all the revenue items
     * @ADFBuildInfo.EndIGRegularMethods
     */
    public void updateRevenueTotalAmount()
    {

        // Sums the RevnAmount strings of the ChildRevenue children of the first row with
        // Double.valueOf, skipping null amounts, and writes the total to the Revenue binding;
        // 100.5 and 200 give 300.5. Nothing is caught here, so a missing collection or child list
        // or an unparsable amount propagates to the caller.
        TypeLibrary.getInstance();
        String object = typeNameList[0];

        CollectionOfPersistenceObjects collection =
            (CollectionOfPersistenceObjects)super.get(typeNameList[0]);

        PersistenceObject optyPo = (PersistenceObject)collection.get(0);

        ArrayList<PersistenceObject> optyPoChild =
            (ArrayList)optyPo.get("ChildRevenue");

        double sum = 0;
        for (java.util.Iterator<PersistenceObject> iter =
             optyPoChild.iterator(); iter.hasNext();)
        {
            PersistenceObject childPo = iter.next();
            String revn = (String)childPo.get("RevnAmount");
            if (revn != null)
            {
                sum += Double.valueOf(revn);
            }
        }
        AdfmfJavaUtilities.setELValue("#{bindings.Revenue.inputValue}", sum);

    }


    /*
    *   Updates the organization's FormattedAddress.  Actual call
    *   to commit() is done outside of this method.
    */
    public void populateCalculatedFieldsForOrganization()
    {
        PersistenceObject po;
        // Builds FormattedAddress on the first PrimaryAddress child of the first row of the
        // current type with the same parts, order and space-comma separator as the person version;
        // no phone fields are built. Exceptions are logged at WARNING.
        try
        {
            if (typeNameList != null)
            {
                //what object name are we?
                String typeName = typeNameList[0];
                CollectionOfPersistenceObjects collection =
                    (CollectionOfPersistenceObjects)super.get(typeName);
                //some type names don't have collections so don't assume that this already exists
                if (collection != null && collection.size() > 0)
                {
                    po = (PersistenceObject)collection.get(0);
                    if (po != null)
                    {
                        //get the address data and populate it formatted address
                        ArrayList<PersistenceObject> primaryAddressSet =
                            (ArrayList)po.get("PrimaryAddress");
                        //if we have at least one primary address populate the formatted address
                        if (primaryAddressSet != null &&
                            primaryAddressSet.size() > 0)
                        {
                            PersistenceObject primaryAddress =
                                primaryAddressSet.get(0);

                            String formattedAddress =
                                "";
                            boolean valueAdded =
                                false; //use this for adding the comma--we don't want to start off with a comma if there was no formattedAddress entered
                            if (primaryAddress != null)
                            {
                                if (primaryAddress.containsKey("AddressLine1"))
                                {
                                    Object value =
                                        primaryAddress.get("AddressLine1");
                                    if (value != null &&
                                        value instanceof String &&
                                        value.toString().length() > 0)
                                        {
                                            formattedAddress +=
                                                    value;
                                            valueAdded = true;
                                        }
                                }
                                if (primaryAddress.containsKey("AddressLine2"))
                                {
                                    Object value =
                                        primaryAddress.get("AddressLine2");
                                    if (value != null &&
                                        value instanceof String &&
                                        value.toString().length() > 0)
                                        {
                                            if (valueAdded)
                                            {
                                                formattedAddress += " ,";
                                            }
                                            formattedAddress += value;
                                            valueAdded = true;
                                        }
                                }
                                if (primaryAddress.containsKey("City"))
                                {
                                    Object value = primaryAddress.get("City");
                                    if (value != null &&
                                        value instanceof String &&
                                        value.toString().length() > 0)
                                        {
                                            if (valueAdded)
                                            {
                                                formattedAddress += " ,";
                                            }
                                            formattedAddress += value;
                                            valueAdded = true;
                                        }
                                }
                                if (primaryAddress.containsKey("State"))
                                {
                                    Object value = primaryAddress.get("State");
                                    if (value != null &&
                                        value instanceof String &&
                                        value.toString().length() > 0)
                                        {
                                            if (valueAdded)
                                            {
                                                formattedAddress += " ,";
                                            }
                                            formattedAddress += value;
                                            valueAdded = true;
                                        }
                                }
                                if (primaryAddress.containsKey("PostalCode"))
                                {
                                    Object value =
                                        primaryAddress.get("PostalCode");
                                    if (value != null &&
                                        value instanceof String &&
                                        value.toString().length() > 0)
                                        {
                                            if (valueAdded)
                                            {
                                                formattedAddress += " ,";
                                            }
                                            formattedAddress += value;
                                            valueAdded = true;
                                        }
                                }
                            }
                            if (valueAdded == true)
                            {
                                primaryAddress.put("FormattedAddress",
                                                   formattedAddress);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            //just in case something goes wrong, make the whole thing safe.
            if (logger.isLoggable(Level.WARNING))
            {
                logger.warning("Something went wrong while populating calculated fields for organization");
            }
        }
    }

    /*
     *   Updates the lead's ContactFormattedAddress and FormattedPhoneNumber1 fields.  Actual call
     *   to commit() is done outside of this method.
     */
    public void populateCalculatedFieldsForLead()
    {
        PersistenceObject po;
        // Builds ContactFormattedAddress on the first row from its own PrimaryContact address
        // attributes, which, unlike the person and organization versions, include the country and
        // are joined with a bare comma; city Springfield and country US give Springfield,US.
        try
        {
            if (typeNameList != null)
            {
                //what object name are we?
                String typeName = typeNameList[0];
                CollectionOfPersistenceObjects collection =
                    (CollectionOfPersistenceObjects)super.get(typeName);
                if (collection != null && collection.size() > 0)
                {
                    po = (PersistenceObject)collection.get(0);
                    if (po != null)
                    {
                        //get the contact address data and populate it formatted address
                        String formattedContactAddress =
                            "";
                        boolean valueAdded =
                            false; //use this for adding the comma--we don't want to start off with a comma if there was no formattedAddress entered
                        if (po != null)
                        {
                            if (po.containsKey("PrimaryContactAddress1"))
                            {
                                Object value =
                                    po.get("PrimaryContactAddress1");
                                if (value != null &&
                                    value instanceof String &&
                                    value.toString().length() > 0)
                                    {
                                        formattedContactAddress +=
                                                value;
                                        valueAdded = true;
                                    }
                            }
                            if (po.containsKey("PrimaryContactAddress2"))
                            {
                                Object value =
                                    po.get("PrimaryContactAddress2");
                                if (value != null &&
                                    value instanceof String &&
                                    value.toString().length() > 0)
                                    {
                                        if (valueAdded)
                                        {
                                            formattedContactAddress +=
                                                    ",";
                                        }
                                        formattedContactAddress += value;
                                        valueAdded = true;
                                    }
                            }
                            if (po.containsKey("PrimaryContactCity"))
                            {
                                Object value = po.get("PrimaryContactCity");
                                if (value != null && value instanceof String &&
                                    value.toString().length() > 0)
                                    {
                                        if (valueAdded)
                                        {
                                            formattedContactAddress +=
                                                    ",";
                                        }
                                        formattedContactAddress += value;
                                        valueAdded = true;
                                    }
                            }
                            if (po.containsKey("PrimaryContactState"))
                            {
                                Object value = po.get("PrimaryContactState");
                                if (value != null && value instanceof String &&
                                    value.toString().length() > 0)
                                    {
                                        if (valueAdded)
                                        {
                                            formattedContactAddress +=
                                                    ",";
                                        }
                                        formattedContactAddress += value;
                                        valueAdded = true;
                                    }
                            }
                            if (po.containsKey("PrimaryContactPostalCode"))
                            {
                                Object value =
                                    po.get("PrimaryContactPostalCode");
                                if (value != null &&
                                    value instanceof String &&
                                    value.toString().length() > 0)
                                    {
                                        if (valueAdded)
                                        {
                                            formattedContactAddress +=
                                                    ",";
                                        }
                                        formattedContactAddress += value;
                                        valueAdded = true;
                                    }
                            }
                            if (po.containsKey("PrimaryContactCountry"))
                            {
                                Object value = po.get("PrimaryContactCountry");
                                if (value != null && value instanceof String &&
                                    value.toString().length() > 0)
                                    {
                                        if (valueAdded)
                                        {
                                            formattedContactAddress +=
                                                    ",";
                                        }
                                        formattedContactAddress += value;
                                        valueAdded = true;
                                    }
                            }
                        }
                        if (valueAdded == true)
                        {
                            po.put("ContactFormattedAddress",
                                   formattedContactAddress);
                        }
                        //and do that same for the primary phone number
                        String formattedPhoneNumber = "";
                        // FormattedPhoneNumber1 is built like the person's numbers, but every part
                        // must be a non-empty String; country 1, area 555 and number 0100 give +1
                        // (555) 0100, and any empty part leaves the field unwritten.
                        Object value = po.get("PrimaryPhoneCountryCode");
                        if (value != null && value instanceof String &&
                            value.toString().length() > 0)
                            {
                                formattedPhoneNumber = "+" + value;
                                value = po.get("PrimaryPhoneAreaCode");
                                if (value != null &&
                                    value instanceof String &&
                                    value.toString().length() > 0)
                                    {
                                        formattedPhoneNumber +=
                                                " (" + value + ") ";
                                        value = po.get("PrimaryPhoneNumber");
                                        if (value != null &&
                                            value instanceof String &&
                                            value.toString().length() > 0)
                                            {
                                                formattedPhoneNumber += value;
                                                po.put("FormattedPhoneNumber1",
                                                       formattedPhoneNumber);
                                            }
                                    }
                            }
                    }
                }
            }
        }
        catch (Exception e)
        {
            //just in case something goes wrong, make the whole thing safe.
            if (logger.isLoggable(Level.WARNING))
            {
                logger.warning("Something went wrong while populating calculated fields for lead");
            }
        }
    }

    /*
        *   Updates the deal's CustomerFormattedAddress and CombinedConPrPhone.  Actual call
        *   to commit() is done outside of this method.
        */
    public void populateCalculatedFieldsForDeal()
    {
        PersistenceObject po;
        // Builds CustomerFormattedAddress from the CustomerLocation attributes of the first row,
        // joined with a bare comma in the order Address1, Address2, City, State, PostalCode,
        // Country; it is written only when some part is a non-empty String. Exceptions are logged
        // at WARNING.
        try
        {
            if (typeNameList != null)
            {
                //what object name are we?
                String typeName = typeNameList[0];
                CollectionOfPersistenceObjects collection =
                    (CollectionOfPersistenceObjects)super.get(typeName);
                if (collection != null && collection.size() > 0)
                {
                    po = (PersistenceObject)collection.get(0);
                    if (po != null)
                    {
                        //get the customer address data and populate it formatted address
                        String customerFormattedAddress =
                            "";
                        boolean valueAdded =
                            false; //use this for adding the comma--we don't want to start off with a comma if there was no formattedAddress entered
                        if (po != null)
                        {
                            if (po.containsKey("CustomerLocationAddress1"))
                            {
                                Object value =
                                    po.get("CustomerLocationAddress1");
                                if (value != null &&
                                    value instanceof String &&
                                    value.toString().length() > 0)
                                    {
                                        customerFormattedAddress +=
                                                value;
                                        valueAdded = true;
                                    }
                            }
                            if (po.containsKey("CustomerLocationAddress2"))
                            {
                                Object value =
                                    po.get("CustomerLocationAddress2");
                                if (value != null &&
                                    value instanceof String &&
                                    value.toString().length() > 0)
                                    {
                                        if (valueAdded)
                                        {
                                            customerFormattedAddress +=
                                                    ",";
                                        }
                                        customerFormattedAddress +=
                                                value;
                                        valueAdded = true;
                                    }
                            }
                            if (po.containsKey("CustomerLocationCity"))
                            {
                                Object value = po.get("CustomerLocationCity");
                                if (value != null && value instanceof String &&
                                    value.toString().length() > 0)
                                    {
                                        if (valueAdded)
                                        {
                                            customerFormattedAddress +=
                                                    ",";
                                        }
                                        customerFormattedAddress += value;
                                        valueAdded = true;
                                    }
                            }
                            if (po.containsKey("CustomerLocationState"))
                            {
                                Object value =
                                    po.get("CustomerLocationState");
                                if (value != null && value instanceof String &&
                                    value.toString().length() > 0)
                                    {
                                        if (valueAdded)
                                        {
                                            customerFormattedAddress +=
                                                    ",";
                                        }
                                        customerFormattedAddress +=
                                                value;
                                        valueAdded = true;
                                    }
                            }
                            if (po.containsKey("CustomerLocationPostalCode"))
                            {
                                Object value =
                                    po.get("CustomerLocationPostalCode");
                                if (value != null &&
                                    value instanceof String &&
                                    value.toString().length() > 0)
                                    {
                                        if (valueAdded)
                                        {
                                            customerFormattedAddress +=
                                                    ",";
                                        }
                                        customerFormattedAddress +=
                                                value;
                                        valueAdded = true;
                                    }
                            }
                            if (po.containsKey("CustomerLocationCountry"))
                            {
                                Object value =
                                    po.get("CustomerLocationCountry");
                                if (value != null && value instanceof String &&
                                    value.toString().length() > 0)
                                    {
                                        if (valueAdded)
                                        {
                                            customerFormattedAddress +=
                                                    ",";
                                        }
                                        customerFormattedAddress +=
                                                value;
                                        valueAdded = true;
                                    }
                            }
                        }
                        if (valueAdded == true)
                        {
                            po.put("CustomerFormattedAddress",
                                   customerFormattedAddress);
                        }


                        //Lets update the CombinedConPrPhone field
                        String combinedConPrPhone = "";
                        // CombinedConPrPhone follows the lead's phone rule with the ConPrPhone
                        // attributes: all three parts must be non-empty Strings.
                        Object value = po.get("ConPrPhoneCountryCode");
                        if (value != null && value instanceof String &&
                            value.toString().length() > 0)
                            {
                                combinedConPrPhone = "+" + value;
                                value = po.get("ConPrPhoneAreaCode");
                                if (value != null &&
                                    value instanceof String &&
                                    value.toString().length() > 0)
                                    {
                                        combinedConPrPhone +=
                                                " (" + value + ") ";
                                        value = po.get("ConPrPhoneNumber");
                                        if (value != null &&
                                            value instanceof String &&
                                            value.toString().length() > 0)
                                            {
                                                combinedConPrPhone += value;
                                                po.put("CombinedConPrPhone",
                                                       combinedConPrPhone);
                                            }
                                    }
                            }
                    }
                }
            }
        }
        catch (Exception e)
        {
            //just in case something goes wrong, make the whole thing safe.
            if (logger.isLoggable(Level.WARNING))
            {
                logger.warning("Something went wrong while populating calculated fields for deal");
            }
        }
    }
    /**
     * @ADFBuildInfo.BeginIGRegularMethods
     * This method saves the current value of the completedFlag
     * so that it can be restored later in the flow
     * @ADFBuildInfo.EndIGRegularMethods
     */
    public void storeAttributes()
    {

        // Saves the page's CompletedFlag in pageFlowScope.completedFlag, where restoreAttributes
        // reads it back.
        String completedFlag =
            (String)AdfmfJavaUtilities.getELValue("#{bindings.CompletedFlag.inputValue}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.completedFlag}",
                                      completedFlag);

    }


    /**
     * @ADFBuildInfo.BeginIGRegularMethods
     * This method restores the saved completedFlag
     * when the restore flag in the page flow scope is "true"
     * @ADFBuildInfo.EndIGRegularMethods
     */
    public void restoreAttributes()
    {
        String flag =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.restore}");
        // Restores only when pageFlowScope.restore is the string true; a saved value of null is
        // written back as null.
        if ("true".equals(flag))
        {
            String completedFlag =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.completedFlag}");
            AdfmfJavaUtilities.setELValue("#{bindings.CompletedFlag.inputValue}",
                                          completedFlag);
        }
    }


    private void fetchLookups()
    {
        // Fetches the Lookups type once per application: applicationScope.LogOutboundForSMS
        // doubles as the marker, since a run that reaches the end stores a non-null Boolean there.
        // The Boolean is true when some lookup row has the code TEXT, ignoring case. The source is
        // the server when online, or the configured fetch policy offline, as in
        // fetchObjectsRemote.
        if (AdfmfJavaUtilities.getELValue("#{applicationScope.LogOutboundForSMS}") ==
            null)
        {
            String lQuery = "default";
            ArrayList<String> lArrayQuery = new ArrayList<String>();
            lArrayQuery.add(lQuery);
            if (!Utility.isOffline())
            {
                fetchObjects("Lookups", lArrayQuery, -1, -1, null,
                             TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
            }
            else
            {
                fetchObjects("Lookups", lArrayQuery, -1, -1, null,
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(Utility.getDataFetchPolicy()));
            }
            CollectionOfPersistenceObjects lookups =
                (CollectionOfPersistenceObjects)super.get("Lookups");
            Boolean logCall = false;
            if (lookups != null && !lookups.isEmpty())
            {
                for (int i = 0; i < lookups.size(); i++)
                {
                    PersistenceObject lo =
                        (PersistenceObject)lookups.get(i);

                    if (lo.get("LookupCode") != null &&
                        lo.get("LookupCode").toString().equalsIgnoreCase("TEXT"))
                    {
                        logCall = true;
                        break;
                    }
                }
            }
            AdfmfJavaUtilities.setELValue("#{applicationScope.LogOutboundForSMS}",
                                          logCall);
        }
    }

    /**
     * Thread started by fetchLookupsStart; an exception from fetchLookups is caught here and
     * logged at WARNING, so it ends only this thread.
     */
    private class LookupFetchThread extends Thread
    {
        public void run()
        {
            try
            {
                fetchLookups();
            }
            catch (Exception e)
            {
                if (logger.isLoggable(Level.WARNING))
                {
                    logger.warning(e.getStackTrace().toString());
                }
            }
        }
    }

    /**
     * Starts a new lookup thread on each call and returns at once; the constructor calls it.
     */
    public void fetchLookupsStart()
    {
        LookupFetchThread lAsyncFetch = new LookupFetchThread();
        lAsyncFetch.start();
    }
    /**
     * Remote refetch of typeName with the given queries and -1 start and size, then a provider
     * refresh and a flush of data change events so the page shows the new rows.
     */
    public void fetchRemoteObject(String typeName, ArrayList<String> queryNames){
            fetchObjects(typeName, queryNames,-1, -1, null,TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
            providerChangeSupport.fireProviderRefresh(typeName);
            AdfmfJavaUtilities.flushDataChangeEvent();
        }



    /**
     * Delegates to the static AttachmentUtil.updateFileAttributes.
     */
    public void updateFileAttribute()
    {
        AttachmentUtil.updateFileAttributes();
    }
}
