package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.DateUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {
  private final Class LOG_CLASS = this.getClass();

//Application util bean
  private AppUtilBean appUtilBean = new AppUtilBean();

  /**
   * Generate the route settlement summary. Creates a new summary record with the route taken from the
   * offline cache, the sales rep data and zeroed totals, and stores the id of the new record in the
   * offline cache.
   */
  public void generateSummaryForRouteSettlement() {
    final String LOG_METHOD = "generateSummaryForRouteSettlement()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    try {
      OfflineCache offCache = new OfflineCache();
      TypeLibrary tlib = TypeLibrary.getInstance();

      JSONObject empty = Utility.readJsonFromString("{}");
      CollectionOfPersistenceObjects mRouteSettlementSummaryColl =
        new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__RoutePresettlement_cMaster"));
      PersistenceObject mCurrentRouteSettlementSummaryPO =
        new PersistenceObject(tlib.getTypeDefinition("__ORACO__RoutePresettlement_cMaster"), empty, Boolean.valueOf(true));
      mCurrentRouteSettlementSummaryPO.setNewObject(true);

      // route information and sales rep specific data
      String routeId = offCache.getPreference("__ORACO__Route_Id_c");
      String routeName = offCache.getPreference("__ORACO__Route_c");
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__Route_Id_c", routeId);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__Route_c", routeName);
      

      mCurrentRouteSettlementSummaryPO.putXXX("RecordName", appUtilBean.generateShortRecordName());

      UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
      Object partyId = userSettingsBean.get("PartyId");

      ArrayList<String> queryNames = new ArrayList<String>();
      queryNames.add("default");
      // The ResourceMaster "default" query is expected to read the logged-in user from this
      // page-flow value, so it must be set before fetchObjects runs.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}", partyId);
      // Only the first 500 rows, indexes 0 to 499, are requested.
      fetchObjects("ResourceMaster", queryNames, 0, 499, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects curResources =
        (CollectionOfPersistenceObjects) super.get("ResourceMaster");
      String resoureId = null;

      // If no resource row comes back, the record is still created, with a null resource id. When
      // several rows come back, only the first one is used.
      if (null != curResources && !curResources.isEmpty()) {
        resoureId = (String) ((PersistenceObject) curResources.get(0)).get("ResourceProfileId");
      }
      String currencyCode = getPriceBookCurrencycode();
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__Currency_c", currencyCode);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__SalesRepId_c", partyId);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__Resource_Id_c", resoureId);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__Resource_c",
                                              userSettingsBean.get("PartyName"));

      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__ReportTime_c", DateUtils.currentTimeToString());
      // Every amount and count begins at BigDecimal.ZERO rather than null, so later totals can be
      // added to it directly.
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__Balance_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__UnitsSold_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__Sales_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__Discounts_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__NetSales_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__CreditsCollected_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__TotalSales_c", BigDecimal.ZERO);

      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__Bills_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__Coins_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__DueCash_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__DueBankDeposits_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__DueCoupons_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__DueChecks_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__DueCreditUsage_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__DuePoP_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__DueETransfer_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__DueCreditCard_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__DueStoreCredit_c", BigDecimal.ZERO);

      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__TotalCash_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__TotalBankDeposits_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__TotalCoupons_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__TotalChecks_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__TotalCreditUsage_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__TotalProofofPurchase_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__TotalETransfer_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__TotalCreditCard_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__TotalStoreCred_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__TotalInvShortage_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__TotalExpenses_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__Shortage_c", BigDecimal.ZERO);
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__Overage_c", BigDecimal.ZERO);
      // A newly generated summary always starts in the open settlement state.
      mCurrentRouteSettlementSummaryPO.putXXX("__ORACO__Status_c", "ORA_ACO_SETTLEMENT_OPEN");

      mRouteSettlementSummaryColl.add(0, mCurrentRouteSettlementSummaryPO);
      // This replaces any collection already held under this type, so only the newly built summary
      // stays in memory. Nothing is committed here; the commit happens in
      // generatePresettlementRelatedRecords.
      super.put("__ORACO__RoutePresettlement_cMaster", mRouteSettlementSummaryColl);

      //Remember the id of the new summary record in the offline cache
      mCurrentRouteSettlementSummaryPO =
          (PersistenceObject)mRouteSettlementSummaryColl.get(0);
      String mCreatedRouteSettlementId = (String)mCurrentRouteSettlementSummaryPO.get("Id");
      
      // generatePresettlementRelatedRecords later reads this preference back, so this method has
      // to run first. Each call overwrites the id left by the previous one.
      offCache.addPreference("RouteSettlementSummaryId", mCreatedRouteSettlementId);
    } catch (Exception ex) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  /**
   * Generates the Documents for Route Settlement Summary:
   * Summary related records generation for settlement preparation
   */
  public void generatePresettlementRelatedRecords() {
    final String LOG_METHOD = "generatePresettlementRelatedRecords()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
    try {
      OfflineCache offlineCache = new OfflineCache();
      
      //Retrieving the settlement Id
      String mCreatedRouteSettlementId = 
        offlineCache.getPreference("RouteSettlementSummaryId");
      
      //Load the Document Records;
      processDocumentForRouteSettlement(mCreatedRouteSettlementId);
      
      //Load the coupons Records;
      processCouponsForRouteSettlement(mCreatedRouteSettlementId);
      
      //Calculate Inventory Shortage 
      calculateInventoryShortageForRouteSettlement(mCreatedRouteSettlementId);
      
      
      //Commit the type
      CollectionOfPersistenceObjects mRouteSettlementSummaryColl = 
        (CollectionOfPersistenceObjects)super.get("__ORACO__RoutePresettlement_cMaster");
      
      // This commits whatever summary collection is currently held in the data control, so any
      // changes the steps above made to it are included.
      commitType("__ORACO__RoutePresettlement_cMaster");
      
    } catch(Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

}
