package oracle.apps.crm.vertical.cg.datacontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.javax.faces.model.SelectItem;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__OrderDSD_c.__ORACO__OrderDSD_cBean;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration;
import oracle.apps.mobile.ui.bean.FragmentBean;
import oracle.apps.mobile.util.Constants;
import oracle.apps.mobile.util.Utility;

public class CGBaseDataControl extends BaseMobileDataControl
{
  private final Class LOG_CLASS = this.getClass();
  public static final ResourceBundle resourceBundle =
    XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");
  private AppUtilBean appUtilBean = new AppUtilBean();
  private CollectionOfPersistenceObjects returnOrderLine;
  private CollectionOfPersistenceObjects returnOrder;
  public static final String ATTACHMENT_DIRECTORY = Constants.ATTACHMENT_DIRECTORY;
  public static final boolean COMMIT_CURRENT_ROW = true;
  public static final boolean DO_NOT_COMMIT_CURRENT_ROW = false;

  CommonUtilBean utilBean = new CommonUtilBean();

  public CGBaseDataControl()
  {

  }

  public CGBaseDataControl(String typeNames, String pageType)
  {
    super(typeNames, pageType);
  }

  protected String getDataFetchPolicy()
  {
    ApplicationConfiguration applicationConfiguration = ApplicationConfiguration.getInstance();
    String dataFetchPolicy = "both";

    // Without the offline settings or the "dataFetchPolicy" key, the policy stays "both".
    if (applicationConfiguration != null && ApplicationConfiguration.offlineSettings != null &&
        ApplicationConfiguration.offlineSettings.containsKey("dataFetchPolicy"))
    {
      Object dataFetchPolicyObject =
        ApplicationConfiguration.offlineSettings.get("dataFetchPolicy");

      if (dataFetchPolicyObject != null && dataFetchPolicyObject instanceof String)
      {
        dataFetchPolicy = (String)dataFetchPolicyObject;
      }
      // An empty setting counts as unset and falls back to "both"; a non-String value is ignored
      // and also leaves "both".
      if (dataFetchPolicy.length() == 0)
      {
        dataFetchPolicy = "both";
      }
    }


    // Upper-cased so the result can be passed straight to DATA_FETCH_SOURCE.valueOf; the default
    // "both" becomes BOTH. A configured value that names no constant makes valueOf throw
    // IllegalArgumentException in every caller.
    return dataFetchPolicy.toUpperCase();
  }
  public Boolean isDemoMode()
  {
    String demoMode =
      (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.isInDemoMode}");
    // Only the exact string "true" turns on demo mode; null or any other text means not in demo
    // mode.
    if (demoMode != null && demoMode.equals("true"))
    {
      return Boolean.TRUE;
    }
    else
    {
      return Boolean.FALSE;
    }
  }

  public ArrayList<SelectItem> fetchLookupDataFromLocalDB(String pLookupType)
  {
    ArrayList<SelectItem> mLookupCodes = new ArrayList<SelectItem>();
    // The list always starts with a blank choice whose value is "NULL", so the result is never
    // empty even when no lookups are found.
    SelectItem si = new SelectItem("NULL", "");

    mLookupCodes.add(si);

    ArrayList<String> queryNames = new ArrayList<String>();

    // In demo mode no query name is passed, so the lookup fetch runs with an empty query list
    // instead of filtering by pLookupType.
    if (!isDemoMode())
    {
      queryNames.add(pLookupType);
    }

    // Fetches at most rows 0 to 499 and leaves the result under "Lookups", where it is read back
    // just below.
    fetchObjects("Lookups", queryNames, 0, 499, "default",
                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

    CollectionOfPersistenceObjects mLookupCodesCop =
      (CollectionOfPersistenceObjects)super.get("Lookups");

    if (mLookupCodesCop != null && !mLookupCodesCop.isEmpty())
    {
      for (int i = 0; i < mLookupCodesCop.size(); i++)
      {
        String label = (String)((PersistenceObject)mLookupCodesCop.get(i)).get("Meaning");
        String value = (String)((PersistenceObject)mLookupCodesCop.get(i)).get("LookupCode");
        SelectItem mSelectItem = new SelectItem(value, label);
        mLookupCodes.add(mSelectItem);
      }
    }

    return mLookupCodes;
  }

  public void fetchOrganizationListOfValues()
  {
    final String LOG_METHOD = "fetchOrganizationListOfValues()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    ArrayList<String> queryNames = new ArrayList<String>();

    fetchObjects("OrganizationSelectOneListOfValues", queryNames, 0, 499, "default",
                 TypeLibrary.DATA_FETCH_SOURCE.LOCAL);

    CollectionOfPersistenceObjects mAllAccountRecords =
      (CollectionOfPersistenceObjects)super.get("OrganizationSelectOneListOfValues");

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  public void searchOrganizationListOfValues()
  {
    final String LOG_METHOD = "searchOrganizationListOfValues()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String mSearchText = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");

    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Org Search Text :: " +
                                 mSearchText);

    if (null != mSearchText && !mSearchText.isEmpty())
    {
      CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                 "Making Local as well as Remote Search for Organization");

      // Before a search with text, the application is forced online and the offline flag is
      // recomputed so that the BOTH fetch can also query remotely.
      AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isOffline}",
                                    false);
      Utility.recalculateIsOffline();

      ArrayList<String> queryNames = new ArrayList<String>();
      queryNames.add("simpleSearch");

      fetchObjects("OrganizationSelectOneListOfValues", queryNames, 0, 499, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.BOTH);

    }
    else
    {
      CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                 "Making Local Query for Organization, since search text is empty.");
      // With no search text the query list is empty and only local data is read.
      ArrayList<String> queryNames = new ArrayList<String>();

      fetchObjects("OrganizationSelectOneListOfValues", queryNames, 0, 499, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.LOCAL);

    }

    CollectionOfPersistenceObjects mAllAccountRecords =
      (CollectionOfPersistenceObjects)super.get("OrganizationSelectOneListOfValues");

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  public void resetOfflineForOrganizationListOfValues()
  {
    final String LOG_METHOD = "resetOfflineForOrganizationListOfValues()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    // The offline flag becomes the negation of the write-when-network-available setting, undoing
    // the forced online state set during a search.
    boolean mWriteWhenNetworkAvailable = !(AppUtilBean.isWriteWhenNetworkAvailable());

    AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isOffline}",
                                  mWriteWhenNetworkAvailable);

    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Offline Flag :: " +
                                 mWriteWhenNetworkAvailable);

    Utility.recalculateIsOffline();

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  public String fetchShipmentDetail()
  {
    final String LOG_METHOD = "fetchShipmentDetail()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    // Must run before the fragment is looked up, so the shipment and its lines are loaded and
    // decorated when the detail fragment shows them.
    processCurrentShipmentForDetail();
    FragmentBean mFragmentBean = new FragmentBean();

    String pageFragmentName =
      mFragmentBean.getFragment("__ORACO__ShipmentLineDSD_cMasterPageDef");

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return pageFragmentName;
  }

  /**
   * Loads the current shipment and its lines and fills in the derived order number,
   * the shipment status text and the cancellation reason text.
   **/
  protected void processCurrentShipmentForDetail()
  {
    final String LOG_METHOD = "processCurrentShipmentForDetail()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    ArrayList<String> shipmentDSDQueryNames = new ArrayList<String>(Arrays.asList("searchByShipmentId"));

    // Fetches only the first row; "searchByShipmentId" is expected to match a single shipment.
    fetchObjects("__ORACO__ShipmentDSD_cMaster", shipmentDSDQueryNames, 0, 1, null,
                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

    ArrayList<String> shipmentLineDSDQueryNames = new ArrayList<String>(Arrays.asList("default"));
    fetchObjects("__ORACO__ShipmentLineDSD_cMaster", shipmentLineDSDQueryNames, 0, 499, null,
                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

    CollectionOfPersistenceObjects currentShipments =
      (CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentDSD_cMaster");
    String orderNumber = null;
    __ORACO__OrderDSD_cBean bean = new __ORACO__OrderDSD_cBean();

    // If nothing was fetched, the shipment is neither decorated nor committed.
    if (null == currentShipments)
    {
      return;
    }

    try
    {
      for (int i = 0; i < currentShipments.size(); i++)
      {
        PersistenceObject currentShipment =
          (PersistenceObject)currentShipments.get(i); //shipment obj

        orderNumber = (String)currentShipment.get("__ORACO__OrderNumber_c");
        // When more than one shipment is returned, the page-flow values end up holding the last
        // shipment's data.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderNumber}", orderNumber);

        String orderNumDerviedFromLI = (String)__ORACO__OrderDSD_cBean.getDerivedOrderNumber(orderNumber);
        currentShipment.putXXX("DerivedOrderNum", orderNumDerviedFromLI);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.derivedOrderNum}", orderNumDerviedFromLI);

        // "IsQueryByOrderNumber" is "Y" only when an order whose record name, up to the first '-',
        // matches the derived number is found.
        boolean checker = checkIfOrderExists(orderNumDerviedFromLI);

        if (checker == Boolean.FALSE)
        {
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.IsQueryByOrderNumber}", "N");
        }
        else
        {
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.IsQueryByOrderNumber}", "Y");
        }

        // Only the canceled, ready and delivered statuses are decorated; any other status leaves
        // the row's derived fields unset.
        if ("ORA_ACO_SHIPMENT_CANCELED".equals(currentShipment.get("__ORACO__ShipmentStatus_c")))
        {
          HashMap<String, String> mStatusLookupCancel =
            fetchLookupsInHashMap("ORA_ACO_SHIPMENT_CANCELED");
          String shipmentStatus =
            mStatusLookupCancel.get("ORA_ACO_SHIPMENT_CANCELED");
          currentShipment.putXXX("ShipmentStatus", shipmentStatus);

          String mCancelReason = (String)currentShipment.get("__ORACO__CancellationReason_c");
          HashMap<String, String> mStatusLookupCode =
            fetchLookupsInHashMap("ORA_ACO_SHIPMENT_CANCEL_REASON");
          // The reason code is shown through the cancel-reason lookup; a reason with no entry
          // there gives a null text.
          currentShipment.putXXX("CancelReasonTxt", mStatusLookupCode.get(mCancelReason));

          // The page-flow status is read from the cancel-reason lookup map, not from the status
          // map used just above.
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShipmentStatus}",
                                        mStatusLookupCode.get("ORA_ACO_SHIPMENT_CANCELED"));
        }
        else if ("ORA_ACO_SHIPMENT_READY".equals(currentShipment.get("__ORACO__ShipmentStatus_c")))
        {
          HashMap<String, String> mStatusLookupCode =
            fetchLookupsInHashMap("ORA_ACO_SHIPMENT_READY");

          String shipmentStatus = mStatusLookupCode.get("ORA_ACO_SHIPMENT_READY");
          if (null != shipmentStatus)
          {
            currentShipment.putXXX("ShipmentStatus",
                                   mStatusLookupCode.get("ORA_ACO_SHIPMENT_READY"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShipmentStatus}",
                                          mStatusLookupCode.get("ORA_ACO_SHIPMENT_READY"));
          }
          // "showDate" is "false" for ready shipments and "true" for delivered ones; canceled
          // shipments do not set it.
          currentShipment.putXXX("showDate", "false");
        }
        else if ("ORA_ACO_SHIPMENT_DELIVERED".equals(currentShipment.get("__ORACO__ShipmentStatus_c")))
        {
          HashMap<String, String> mStatusLookupCode =
            fetchLookupsInHashMap("ORA_ACO_SHIPMENT_DELIVERED");

          String shipmentStatus = mStatusLookupCode.get("ORA_ACO_SHIPMENT_DELIVERED");
          if (null != shipmentStatus)
          {
            currentShipment.putXXX("ShipmentStatus",
                                   mStatusLookupCode.get("ORA_ACO_SHIPMENT_DELIVERED"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShipmentStatus}",
                                          mStatusLookupCode.get("ORA_ACO_SHIPMENT_DELIVERED"));
          }

          currentShipment.putXXX("showDate", "true");
        }

      }
      // The decorated rows are put back and committed so the derived fields remain after this
      // call.
      super.put("__ORACO__ShipmentDSD_cMaster", currentShipments);
      super.commitType("__ORACO__ShipmentDSD_cMaster");
    }
    catch (Exception e)
    {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
  }

  /**
   * Reverts the cancellation of the currently selected shipment.
   * @return the navigation outcome
   */
  public String revertCancelationOfCurrentShipment()
  {
    final String LOG_METHOD = "revertCancelationOfCurrentShipment()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    String action = "backShipmentList";

    StringBuilder scriptOutcomeMsgs = new StringBuilder();

    try
    {
      CollectionOfPersistenceObjects shipmentCollection = null;

      ArrayList<String> shipmentDSDQueryNames = new ArrayList<String>(Arrays.asList("searchByShipmentId"));

      fetchObjects("__ORACO__ShipmentDSD_cMaster", shipmentDSDQueryNames, 0, 1, null,
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      shipmentCollection =
          (CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentDSD_cMaster");

      // With no matching shipment the method returns straight to the shipment list, and no alert
      // is shown.
      if (CommonUtilBean.isEmpty(shipmentCollection))
        return action;

      PersistenceObject shipmentPO = (PersistenceObject)shipmentCollection.get(0);

      // Reverting sets the shipment and process statuses back to ready and clears the cancellation
      // reason in the same row before it is saved.
      shipmentPO.put_internal("__ORACO__ShipmentStatus_c",
                              "ORA_ACO_SHIPMENT_READY");
      shipmentPO.put_internal("__ORACO__ProcessStatus_c",
                              "ORA_ACO_PROCESS_STATUS_READY");
      shipmentPO.put_internal("__ORACO__CancellationReason_c", null);

      super.put("__ORACO__ShipmentDSD_cMaster", shipmentCollection);

      // The commit and the after-save event run only when the before-save event returns false; a
      // true result keeps the change uncommitted and returns an empty outcome, so navigation stays
      // on the page.
      if (!raiseBeforeSaveEvent("__ORACO__ShipmentDSD_c", "__ORACO__ShipmentDSD_cMaster", 0,
                                scriptOutcomeMsgs))
      {
        super.commitType("__ORACO__ShipmentDSD_cMaster");

        raiseAfterSaveEvent("__ORACO__ShipmentDSD_c", "__ORACO__ShipmentDSD_cMaster", 0,
                            scriptOutcomeMsgs);

        String mTabletAccess =
          (String)AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");
        // On tablets the shipment list is reloaded; otherwise the detail view is refreshed.
        if ("Y".equals(mTabletAccess))
        {
          processShipments("");
        }
        else
        {
          fetchShipmentDetail();
        }
      }
      else
      {
        action = "";
      }
    } catch (Exception ex)
    {

      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    }

    // Script messages are shown even when an exception was caught and only logged.
    ScriptingUtil.showAlert(scriptOutcomeMsgs);

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return action;
  }


  /**
   * Returns true if an order exists whose record name, up to the first '-', equals the given name.
   * @param OrderName the derived order number
   * @return whether such an order exists
   */
  private boolean checkIfOrderExists(String OrderName)
  {
    final String LOG_METHOD = "checkIfOrderExists()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    ArrayList<String> queryNames = new ArrayList<String>();

    // Reads only up to 500 orders, so an order beyond that range is reported as missing.
    fetchObjects("__ORACO__OrderDSD_cMaster", queryNames, 0, 499, "default",
                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

    CollectionOfPersistenceObjects currentOrders =
      (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");
    String recordName = null;
    try
    {
      // With no orders fetched, the method reports that the order does not exist.
      if (null == currentOrders)
      {
        return false;
      }
      for (int i = 0; i < currentOrders.size(); i++)
      {

        PersistenceObject currentOrder =
          (PersistenceObject)currentOrders.get(i);
        recordName = (String)currentOrder.get("RecordName");
        //Keep only the part before the first '-'
        if (recordName != null && recordName.contains("-"))
          recordName = recordName.substring(0, recordName.indexOf('-'));
        // A null OrderName throws here; the catch below logs it and the method returns false.
        if (OrderName.equals(recordName))
        {
          return true;
        }
      }
    }
    catch (Exception e)
    {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    return false;
  }

}
