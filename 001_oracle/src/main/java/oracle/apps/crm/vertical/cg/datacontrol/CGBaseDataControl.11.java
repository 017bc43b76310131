package oracle.apps.crm.vertical.cg.datacontrol;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__Promotion_c.PromotionDynamicComboBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Data control for consumer-goods promotions: applies a dynamic combo promotion's selected group
 * items to the account's shopping cart and tracks how many times the promotion has been applied.
 */
public class CGBaseDataControl extends BaseMobileDataControl {
   public static final ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");
  
    /**
     * Reads the applied count before adding items, so the count written back at the end is the
     * earlier total plus promoQty (e.g. 2 already applied and promoQty 3 gives NumOfTimesApplied
     * "5").
     */
    public void addPromotionDynamicComboToCart(){
      try {
        CollectionOfPersistenceObjects currentPromotions = (CollectionOfPersistenceObjects)super.get("__ORACO__Promotion_cDetail");
        CollectionOfPersistenceObjects comboGroupCollection;
        CollectionOfPersistenceObjects mShoppingCartPromoDSDCollection;
        PersistenceObject curPromotionPO = null;
        PersistenceObject comboGroupPO = null;
        PersistenceObject mShoppingCartPromoDSDPO;
        PersistenceObject comboGroupItemPO;
        String promoDynamicComboType =null;
        String comboId = null;
        String comboName = null;
        String promotionId = null;
        String promotionName = null;
        String requiredQuantity = null;
        // The account id and promoQty come from EL scopes, so the page must set both before this
        // action runs.
        String accountId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");;
        String noTimesToApply = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.promoQty}");
        boolean isAllValid = false;
        Boolean mIsComboApplied = false;
        String showBanner = "false";
        String mPreviousNumOfTimesApplied = null;
        Boolean isValid = true;
        HashMap<String,String> coboGroupHashMap = new HashMap<String,String>();
        HashMap<String,String> mShoppingCartPromoHashMap = new HashMap<String,String>();
        HashMap<String,String> promoHashMap;
        PromotionDynamicComboBean dynamicCombo = new PromotionDynamicComboBean();
        StringBuilder scriptOutcomeMsgs = new StringBuilder();
        
        // A missing, empty or non-positive quantity hides the banner and exits before anything is
        // fetched. A non-numeric value makes parseInt throw, and the catch block rethrows it.
        if(null == noTimesToApply || (noTimesToApply.isEmpty()) ||(Integer.parseInt(noTimesToApply) <= 0))
        {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", showBanner);
            return;
        }
        else{
            // The combo bean can reject the quantity too; a FALSE result ends the action the same
            // way as a zero quantity.
            isValid = dynamicCombo.noTimesToApplyValueChange(noTimesToApply);
            if(isValid == Boolean.FALSE){
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", showBanner);
                return;
            }
            if(currentPromotions != null){
                // Only the first promotion in the detail collection is used, both for the combo
                // type and for the earlier applied count.
                curPromotionPO = (PersistenceObject) currentPromotions.get(0);
                promoDynamicComboType = (String) curPromotionPO.get("__ORACO__DynamicComboType_c");
                mPreviousNumOfTimesApplied = fetchNumOfTimesAppliedPromotion(accountId,(String) curPromotionPO.get("Id"));
            }
        }
        
        comboGroupCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ComboGroupDSD_cMaster");
        if(null == comboGroupCollection){
            return;
        }   
        // First pass only checks the groups; nothing is added to the cart until every group
        // passes, so a failed check leaves the cart untouched.
        for(int i=0; i < comboGroupCollection.size(); i++){
            
            comboGroupPO = (PersistenceObject) comboGroupCollection.get(i);
            ArrayList<PersistenceObject> comboGroupCollectionItem = (ArrayList<PersistenceObject>)comboGroupPO.get("__ORACO__ComboGroupItemCollection_c");
            // Any group without items ends the whole action with no alert and no banner update.
            if(null == comboGroupCollectionItem || (comboGroupCollectionItem.isEmpty())){
                return;
            }
            // Products are checked only for dynamic combo and rebate discount types. For any other
            // type isAllValid stays false and the warning alert is shown.
            if("ORA_ACO_DYNAMIC_COMBO".equals(promoDynamicComboType) || "ORA_ACO_REBATE_DISCOUNT".equals(promoDynamicComboType))
            {
              isAllValid = isAllDynamicComboPromoProductsValid(accountId,comboGroupCollectionItem);
              if(!isAllValid){
                break;
              }
            }

        }
        if(!isAllValid){
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                    "navigator.notification.alert",
                    new Object[] { CommonUtilBean.getMessageFailSafe("ACO_PROMOPRDCT_ADD_ASSORT"), null, resourceBundle.getString("Header.Warning1"),
                                   resourceBundle.getString("Action.OK3") });
               AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", showBanner);
                return;
        }
        // Second pass adds every item with a non-zero selected quantity. The same map is reused
        // for each group, and every key is overwritten on each pass.
        for(int i=0; i < comboGroupCollection.size(); i++){                
               comboGroupPO = (PersistenceObject) comboGroupCollection.get(i);
               comboId = (String) comboGroupPO.get("Id");
               comboName = (String) comboGroupPO.get("__ORACO__Name_c");
               promotionId = (String) comboGroupPO.get("__ORACO__Promotion1_Id_c");
               promotionName = (String) comboGroupPO.get("__ORACO__Promotion1_c");
               requiredQuantity = (String) comboGroupPO.get("__ORACO__RequiredQuantity_c");
               coboGroupHashMap.put("Id", comboId);
               coboGroupHashMap.put("__ORACO__Promotion1_Id_c", promotionId);
               coboGroupHashMap.put("__ORACO__Promotion1_c", promotionName);
               coboGroupHashMap.put("__ORACO__RequiredQuantity_c", requiredQuantity);
               coboGroupHashMap.put("__ORACO__Name_c", comboName);
               ArrayList<PersistenceObject> comboGroupCollectionItem = (ArrayList<PersistenceObject>)comboGroupPO.get("__ORACO__ComboGroupItemCollection_c");
                if(null == comboGroupCollectionItem || (comboGroupCollectionItem.isEmpty())){
                    return;
               }
                promoHashMap  = new HashMap<String,String>();
                for(int j=0; j < comboGroupCollectionItem.size(); j++){
                    comboGroupItemPO = (PersistenceObject) comboGroupCollectionItem.get(j);
                    String quantitySelected = (String)comboGroupItemPO.get("quantitySelected");
                    // Quantities of null, empty or "0" are skipped, so unselected items never
                    // reach the cart.
                    if(null != quantitySelected && !(quantitySelected.isEmpty()) && !("0".equals(quantitySelected))){
                        promoHashMap = applyDynamicComboPromotionProductsToShoppingCart(accountId,promoDynamicComboType,coboGroupHashMap,comboGroupItemPO,quantitySelected,scriptOutcomeMsgs);
                        // Only the result of the last applied item is kept, so the banner and cart
                        // lookup below reflect that item alone.
                        mShoppingCartPromoHashMap.clear();
                        mShoppingCartPromoHashMap.putAll(promoHashMap);
                    }
               }
           }
        
           // This flag is always true at this point, so the condition below depends only on the
           // combo type and whether any item was applied.
           mIsComboApplied = true;
           // The banner is shown only if the last applied item reported CreatedSuccessfully.
           if(null != mShoppingCartPromoHashMap.get("CreatedSuccessfully")){
               showBanner = "true";
           }
           if(mIsComboApplied && ("ORA_ACO_DYNAMIC_COMBO".equals(promoDynamicComboType) || "ORA_ACO_REBATE_DISCOUNT".equals(promoDynamicComboType)) && (null != mShoppingCartPromoHashMap) && mShoppingCartPromoHashMap.size() > 0)
           {
              String mShoppingCartId = mShoppingCartPromoHashMap.get("ShoppingCartId");
              String mPromotionId = mShoppingCartPromoHashMap.get("PromotionId");
              // These EL values are the parameters of the queryByShopPromoId query that runs next,
              // so they must be set before fetchObjects is called.
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartId}", mShoppingCartId);
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartPromotionId}", mPromotionId);
              //Query by PromoId and ShoppingCartId
              ArrayList<String> queryShopPromoNames = new ArrayList<String>();
              queryShopPromoNames.add("queryByShopPromoId");
              fetchObjects("__ORACO__ShoppingCartPromo_cMaster", queryShopPromoNames, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
              mShoppingCartPromoDSDCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartPromo_cMaster");
              if(null == mShoppingCartPromoDSDCollection || (mShoppingCartPromoDSDCollection.isEmpty())){
                  return;
              }
              mShoppingCartPromoDSDPO = (PersistenceObject) mShoppingCartPromoDSDCollection.get(0);
              String mTrasientData = (String)mShoppingCartPromoDSDPO.getTransientData();
              // Without transient data on the cart promotion record, the applied count is not
              // updated, but the banner is still set.
              if(null != mTrasientData)
              {
                  JSONObject  mComboGroupJSONObj = Utility.readJsonFromString(mTrasientData);
                  String mTotalComboPrice = (String)mComboGroupJSONObj.get("TotalComboPrice");
                  String mTotalComboDiscount = (String)mComboGroupJSONObj.get("TotalComboDiscount");
                  String mTotalNumberOfProducts = (String)mComboGroupJSONObj.get("TotalNumberOfProducts");
                  String mListOfShoppingCartItemId = (String)mComboGroupJSONObj.get("ListOfShoppingCartItemId");
                  String mTotalQuantity = (String)mComboGroupJSONObj.get("TotalQuantity");
                  // If the earlier lookup gave a null count, NumOfTimesApplied is left out of the
                  // rebuilt JSON, and the stored value loses that key.
                  String mAppliedFixedComboCount = mPreviousNumOfTimesApplied;
                  JSONObject  mNewComboGroupJSONObj = new JSONObject();
                  mNewComboGroupJSONObj.put("TotalComboPrice", mTotalComboPrice);
                  mNewComboGroupJSONObj.put("TotalComboDiscount", mTotalComboDiscount);
                  mNewComboGroupJSONObj.put("TotalNumberOfProducts", mTotalNumberOfProducts);
                  mNewComboGroupJSONObj.put("ListOfShoppingCartItemId", mListOfShoppingCartItemId);
                  mNewComboGroupJSONObj.put("TotalQuantity", mTotalQuantity);
                  if(null != mAppliedFixedComboCount)
                  {
                      Integer mAppliedDynamicComboCountInt = Integer.parseInt(mAppliedFixedComboCount);
                      Integer mNoTimesToApply = Integer.parseInt(noTimesToApply);
                      mAppliedDynamicComboCountInt = mAppliedDynamicComboCountInt + mNoTimesToApply;
                      mNewComboGroupJSONObj.put("NumOfTimesApplied", mAppliedDynamicComboCountInt.toString());
                  }
                  // The rebuilt JSON replaces the stored transient data, so only the five copied
                  // totals and the count are kept.
                  updateShoppingCartPromoTransientData(mShoppingCartId,mPromotionId,mNewComboGroupJSONObj.toString());
              }
            }
           AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", showBanner);
           // Triggers the page's auto-dismiss script once the banner state is set.
           AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "autoDismissAfterTimeOut", new Object[] {});
      } catch (Throwable thrown) {
          throw rethrow$(thrown);
      }
    }
    
    /**
     * Returns the stored NumOfTimesApplied for the account's cart and promotion, or "0" when no
     * cart promotion record exists. It can return null if the transient data lacks that key.
     */
    public String fetchNumOfTimesAppliedPromotion(String pAccountId,String pPromotionId){
      try {
        CollectionOfPersistenceObjects mShoppingCartDSDCollection;
        CollectionOfPersistenceObjects mShoppingCartPromoDSDCollection;
        PersistenceObject mShoppingCartDSDPO;
        PersistenceObject mShoppingCartPromoDSDPO;
        String mNumOfTimesApplied = "0";
        
        // Sets the account as the parameter of the cart query. It must come before fetchObjects.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartAccountId}", pAccountId);
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        fetchObjects("__ORACO__ShoppingCartDSD_cDetail", queryNames, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        mShoppingCartDSDCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");
        // With no cart for the account, one is created for each fetched account record (up to 499)
        // and inserted at index 0, so get(0) below gets the last one created.
        if(null == mShoppingCartDSDCollection || (mShoppingCartDSDCollection.isEmpty())) {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}", pAccountId);
        ArrayList<String> queryNameAccount = new ArrayList<String>();
        queryNameAccount.add("default");
        fetchObjects("OrganizationFewerDetail", queryNameAccount, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects mAllAccountRecords = (CollectionOfPersistenceObjects)super.get("OrganizationFewerDetail");

            // This loop assumes the account fetch gave a collection; a null result throws and is
            // rethrown by the catch block.
            for(PersistenceObject mCurrentAccount : mAllAccountRecords)
            {
                        
                String mAccountId = (String) mCurrentAccount.get("PartyId");
                String mAccountName = (String) mCurrentAccount.get("OrganizationName");
                String mCurrencyCode = (String) mCurrentAccount.get("CurrencyCode");
                String mContactName = (String) mCurrentAccount.get("PrimaryContactName");
                String mContactId = (String) mCurrentAccount.get("PrimaryContactPartyId");
                mShoppingCartDSDCollection.add(0, createShoppingCartDSDForAccount(mAccountId, mAccountName, mCurrencyCode ,mContactName,mContactId));
            }
        }
        mShoppingCartDSDPO = (PersistenceObject) mShoppingCartDSDCollection.get(0);
        String mShoppingCartId = (String)mShoppingCartDSDPO.get("Id");
        //Query by PromoId and ShoppingCartId
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartId}", mShoppingCartId);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartPromotionId}", pPromotionId);
        ArrayList<String> queryShopPromoNames = new ArrayList<String>();
        queryShopPromoNames.add("queryByShopPromoId");
        fetchObjects("__ORACO__ShoppingCartPromo_cMaster", queryShopPromoNames, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        mShoppingCartPromoDSDCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartPromo_cMaster");
        if(null == mShoppingCartPromoDSDCollection || (mShoppingCartPromoDSDCollection.isEmpty())){
            return mNumOfTimesApplied;
        }
        mShoppingCartPromoDSDPO = (PersistenceObject) mShoppingCartPromoDSDCollection.get(0);
        String mTrasientData = (String)mShoppingCartPromoDSDPO.getTransientData();
        if(null != mTrasientData)
        {
            JSONObject  mComboGroupJSONObj = Utility.readJsonFromString(mTrasientData);
            // Overwrites the "0" default, and is null when the transient JSON has no
            // NumOfTimesApplied.
            mNumOfTimesApplied = (String)mComboGroupJSONObj.get("NumOfTimesApplied");
        }
        return mNumOfTimesApplied;
      } catch (Throwable thrown) {
          throw rethrow$(thrown);
      }
    }
    
}
