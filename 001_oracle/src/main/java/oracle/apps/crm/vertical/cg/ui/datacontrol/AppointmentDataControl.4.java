package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.UserSettingsBean;

public class AppointmentDataControl  extends CGBaseDataControl {

    private final Class LOG_CLASS = getClass();

    /**
     * Joins the account's promotion rows to the current promotion list by promotion id. Each
     * matching promotion gets a formatted date range, the three discount totals and ShowPromo;
     * pageFlowScope.showPromo is true only if at least one promotion matched.
     */
    private void processPromotions() {
        
      final String LOG_METHOD = "processPromotions()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      try
      {
        HashMap<String, HashMap<String, String> > mPromotionIdListForGivenAccount = new HashMap<String, HashMap<String, String>>();               
        mPromotionIdListForGivenAccount.clear();
        
      /*
       * Get Cart Count and Set in badge for Cart Count
       */
      Integer cartCount = ((Integer) AdfmfJavaUtilities.getELValue("#{applicationScope.ShoppingCartCount}"));
      // The badge count is loaded only when nothing has set it yet in application scope.
      if (null == cartCount) {
          super.updateShoppingCartBadgeCount();
      }

      String mAccountId=(String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", mAccountId);
      ArrayList<String> queryNames = new ArrayList<String>();
      queryNames.add("default");
      // Fetches at most 500 rows, indexes 0 through 499, so further account promotions are
      // ignored.
      fetchObjects("__ORACO__AccountPromotion_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));       
      CollectionOfPersistenceObjects mAccountPromotionCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__AccountPromotion_cMaster");
      if (null == mAccountPromotionCollection || mAccountPromotionCollection.isEmpty())
       {
       //No Account Promotion Applicable  
       }
       else
       {
        for (PersistenceObject mAccountPromotionPO : mAccountPromotionCollection) 
        {
            HashMap<String, String> mNeededValueFromAccountPromotion = new HashMap<String, String>();
            mNeededValueFromAccountPromotion.clear();
            // Blank totals become "0" so the page shows a number instead of an empty value.
            String mPromotionId=(String)mAccountPromotionPO.get("Promotion_Id___ORACO__Tgt___ORACO__Promotion_cTo__ORACO__AccountPromotion_c");
            String __ORACO__TotalNumberDiscGivn_cTrans=(String)mAccountPromotionPO.get("__ORACO__TotalNumberDiscGivn_c");
            if(null==__ORACO__TotalNumberDiscGivn_cTrans || "".equals(__ORACO__TotalNumberDiscGivn_cTrans))
            __ORACO__TotalNumberDiscGivn_cTrans="0";

            String __ORACO__TotalAmountDiscGivn_cTrans=(String)mAccountPromotionPO.get("__ORACO__TotalAmountDiscGivn_c");
            if(null==__ORACO__TotalAmountDiscGivn_cTrans || "".equals(__ORACO__TotalAmountDiscGivn_cTrans))
            __ORACO__TotalAmountDiscGivn_cTrans="0";

            String __ORACO__TotalQtyDiscGivn_cTrans=(String)mAccountPromotionPO.get("__ORACO__TotalQtyDiscGivn_c");
            if(null==__ORACO__TotalQtyDiscGivn_cTrans || "".equals(__ORACO__TotalQtyDiscGivn_cTrans))
            __ORACO__TotalQtyDiscGivn_cTrans="0";

            mNeededValueFromAccountPromotion.put("__ORACO__TotalNumberDiscGivn_c", __ORACO__TotalNumberDiscGivn_cTrans);
            mNeededValueFromAccountPromotion.put("__ORACO__TotalAmountDiscGivn_c", __ORACO__TotalAmountDiscGivn_cTrans);
            mNeededValueFromAccountPromotion.put("__ORACO__TotalQtyDiscGivn_c", __ORACO__TotalQtyDiscGivn_cTrans);
            // Keyed by promotion id, so a second row for the same promotion replaces the first and
            // only the last row's totals are kept.
            mPromotionIdListForGivenAccount.put(mPromotionId, mNeededValueFromAccountPromotion);

        }
       }
      boolean showPromo = false;
      if(null == mPromotionIdListForGivenAccount || mPromotionIdListForGivenAccount.size() <=0)
      {         
      }
      else
      {
          // The promotion master is read as already held by the data control. It is not fetched
          // here, so an empty or absent list ends the method early.
          CollectionOfPersistenceObjects mCurrentPromotionsCollections = (CollectionOfPersistenceObjects) super.get("__ORACO__Promotion_cMaster");
           if(null==mCurrentPromotionsCollections || mCurrentPromotionsCollections.isEmpty())
            {
             // Returning here skips setting pageFlowScope.showPromo, so the page keeps whatever
             // value it had from an earlier run.
             return;
            } 
           else
            {
             for (PersistenceObject mCurrentPromotionPO : mCurrentPromotionsCollections)
               {
                String mPromotionId=(String)mCurrentPromotionPO.get("Id"); 
                 //Get Total Value from Hashmap
                     if(mPromotionIdListForGivenAccount.containsKey(mPromotionId))
                     {
                         HashMap<String, String> mNeededValueFromAccountPromotion = mPromotionIdListForGivenAccount.get(mPromotionId);
                         String promoStartDt=(String)mCurrentPromotionPO.get("__ORACO__StartDate_c");
                         String promoEndDt=(String)mCurrentPromotionPO.get("__ORACO__EndDate_c");

                         UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();

                         String df = "yyyy-MM-dd";
                         SimpleDateFormat sdf = new SimpleDateFormat(df);

                         // Both dates must parse as yyyy-MM-dd. A null or malformed value throws,
                         // which jumps to the catch, leaves later promotions unmarked and skips
                         // setting showPromo.
                         Date startDate = sdf.parse(promoStartDt);
                         Date endDate = sdf.parse(promoEndDt);

                         String toDf = null;
                         
                         if(userSettingsBean != null && userSettingsBean.get("DateFormat") != null) {
                           toDf = userSettingsBean.get("DateFormat").toString();
                         }
                         // A null or empty user setting falls back to US order, for example
                         // 2024-03-01 becomes 03/01/2024.
                         if (toDf == null || toDf.equals("")) {
                           toDf = "MM/dd/yyyy";
                         }
                         SimpleDateFormat toSdf = new SimpleDateFormat(toDf);
                         // The result reads like "03/01/2024 - 03/31/2024" in the default format.
                         String formattedDtStr = toSdf.format(startDate) + " - " + toSdf.format(endDate);
                         mCurrentPromotionPO.putXXX("FormattedDate", formattedDtStr);
                         mCurrentPromotionPO.putXXX("__ORACO__TotalNumberDiscGivn_cTrans", mNeededValueFromAccountPromotion.get("__ORACO__TotalNumberDiscGivn_c"));
                         mCurrentPromotionPO.putXXX("__ORACO__TotalAmountDiscGivn_cTrans", mNeededValueFromAccountPromotion.get("__ORACO__TotalAmountDiscGivn_c"));
                         mCurrentPromotionPO.putXXX("__ORACO__TotalQtyDiscGivn_cTrans", mNeededValueFromAccountPromotion.get("__ORACO__TotalQtyDiscGivn_c"));
                         mCurrentPromotionPO.putXXX("ShowPromo",Boolean.TRUE);
                         showPromo = true;
                     }
               }
            }
        }
      // Stays false when the account has no promotions or none of them appear in the current
      // promotion list.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.showPromo}", showPromo);
      }
      catch(Exception e){
          // Any failure is only logged, and values already written to earlier promotions stay in
          // place.
          CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
      }
     CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
      
}

}
