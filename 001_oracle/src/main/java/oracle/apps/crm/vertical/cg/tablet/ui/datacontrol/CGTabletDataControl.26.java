package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGTabletDataControl extends CGBaseDataControl{
    
    private final Class LOG_CLASS = getClass();
    
    private void processComboGroupItems() {
        try {
        CollectionOfPersistenceObjects comboGroupCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ComboGroupDSD_cDetail");
        PersistenceObject comboGroupPO = null;
        PersistenceObject comboGroupItemPO = null;
        String quantitySelected = null;
        String comboItemId = null;
        String noTimesToApply = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.promoQty}");
        String requiredQuantity = null;
        int finalReqQuant = 0;
        if (null == comboGroupCollection) {
         return;
        }
        
        comboGroupPO = (PersistenceObject)comboGroupCollection.get(0);
        
        requiredQuantity = (String) comboGroupPO.get("__ORACO__RequiredQuantity_c");
        if (StringUtils.isEmpty(noTimesToApply))
        {
            finalReqQuant = Integer.parseInt(requiredQuantity);
        }
        else
        {
            finalReqQuant = Integer.parseInt(requiredQuantity) * Integer.parseInt(noTimesToApply);
        }
        
        comboGroupPO.putXXX("RequiredQuantity",finalReqQuant);
            
        String mTransientData = (String) comboGroupPO.getTransientData();

        Map<String,String> myMap = new HashMap<String,String>();
       
        if (mTransientData != null)
        {
            
            JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
            
            quantitySelected = (String)mTransientJson.get("QuantitySelected");
            quantitySelected = quantitySelected.substring(1,quantitySelected.length()-1);
            String[] pairs = quantitySelected.split(",");
            for (String pair : pairs)
            {
                if (null == pair || pair.length()<= 0) continue;
                String[] keyValue = pair.split("=");
                myMap.put(keyValue[0].trim(), keyValue[1].trim());
            }
        }
        
        ArrayList<PersistenceObject> comboGroupCollectionItem = (ArrayList<PersistenceObject>) comboGroupPO.get("__ORACO__ComboGroupItemCollection_c");
        if (null != comboGroupCollectionItem && !comboGroupCollectionItem.isEmpty()) {
            for (int j = 0 ; j < comboGroupCollectionItem.size(); j++) {
                comboGroupItemPO = comboGroupCollectionItem.get(j);
                comboItemId = (String)comboGroupItemPO.get("Id");
                Integer intDiscount = null;
                String discount=(String)comboGroupItemPO.get("__ORACO__Discount_c");
                if (discount != null  && !discount.isEmpty())
                {
                     Double userDiscount = Double.valueOf(discount)*100;
                     intDiscount = userDiscount.intValue();
                }
                
                comboGroupItemPO.putXXX("FormattedDiscount", intDiscount);
                if (myMap.containsKey(comboItemId)) {
                    
                    comboGroupItemPO.putXXX("quantitySelected",myMap.get(comboItemId));
                }
                else
                {
                    comboGroupItemPO.putXXX("quantitySelected","0");
                }
            }
        }
        
        }
        catch (Throwable throwable) {
            throw rethrow$(throwable);
        }
    }
    
    @Override
    public void addPromotionDynamicComboToCart() {
        
        super.addPromotionDynamicComboToCart();
    }
    
    @Override
    public HashMap<String, String> HashMapOfShoppingCartTransient(String pShoppingCartTypeMap) {
        String LOG_METHOD = "HashMapOfShoppingCartTransient()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        return super.HashMapOfShoppingCartTransient(pShoppingCartTypeMap);
    }
    
    @Override
    public void updateTrasientDataForShoppingCartDSD(String pShoppingCartId, String pTrasientPayload) {
        String LOG_METHOD = "updateTrasientDataForShoppingCartDSD()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        super.updateTrasientDataForShoppingCartDSD(pShoppingCartId, pTrasientPayload);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    @Override
    public String fetchShoppingCartDSDMaster() {
        String LOG_METHOD = "fetchShoppingCartDSDMaster()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String mFeatureId = AdfmfJavaUtilities.getFeatureId();
        if ("__ORACO__ShoppingCart_c".equals(mFeatureId)) {
            setPageLayouts("__ORACO__ShoppingCartDSD_cDetail");
            checkIsOracoUserSalesProductSet();
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.productsExpanded}", true);
            super.fetchObjects();
        }
        String mValue = super.fetchShoppingCartDSDMaster();
        if ("__ORACO__ShoppingCart_c".equals(mFeatureId)) {
            providerChangeSupport.fireProviderRefresh("__ORACO__ShoppingCartDSD_cDetail");
            providerChangeSupport.fireProviderRefresh("__ORACO__ShoppingCartItemCollection_c");
            AdfmfJavaUtilities.flushDataChangeEvent();
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return mValue;
    }
    
    public void ppltPrdctIdsFrCtlgPckrFrmShppngCrt() {
        String LOG_METHOD="ppltPrdctIdsFrCtlgPckrFrmShppngCrt()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            CollectionOfPersistenceObjects mShoppingCartDSDCollection =
            (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
            if (null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty()) {
                return;
            }

            HashMap<String, String> mExistingProductIds = new HashMap<String, String>();
            PersistenceObject mShoppingCartDSDPO = (PersistenceObject) mShoppingCartDSDCollection.get(0);
            String mTransientData = (String) mShoppingCartDSDPO.getTransientData();
            //convert transient json into shoppingCartItems' map.
            HashMap<String, String> mShoppingCartItemTypeMap = new HashMap<String, String>();
            if (null != mTransientData && !mTransientData.isEmpty()) {
                JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
                String mShoppingCartJSONString = (String) mTransientJson.get("SHOPPING_CART_TYPE_MAP");
                mShoppingCartItemTypeMap = HashMapOfShoppingCartTransient(mShoppingCartJSONString);
            }
            
            ArrayList<PersistenceObject> mShoppingCartItemCollection =
            (ArrayList<PersistenceObject>) mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
            if (null != mShoppingCartItemCollection && mShoppingCartItemCollection.size() > 0) {
                for (PersistenceObject mShoppingCartItemPO : mShoppingCartItemCollection) {
                    String mShoppingCartItemId = (String) mShoppingCartItemPO.get("Id");
                    String mProductType = null;
                    if (mShoppingCartItemTypeMap.containsKey(mShoppingCartItemId)) {
                        mProductType = mShoppingCartItemTypeMap.get(mShoppingCartItemId);
                    }
                    if ("LIST_PRICE_PRODUCTS".equals(mProductType)) {
                        String mProductId = (String) mShoppingCartItemPO.get("__ORACO__Product_Id_c");
                        mExistingProductIds.put(mProductId, mProductId);
                    }
                }
            }
            AdfmfJavaUtilities.setELValue("#{applicationScope.existingItemsList}", mExistingProductIds);
            
            //1st step: Save fetched record
            super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
            
            //2nd step: Commit to local DB
            super.commitType("__ORACO__ShoppingCartDSD_cDetail", false);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    @Override
    public HashMap fetchListPriceAndCurrencyCodeFromAccountPriceBook(String pAccountId, String pProductId) {
        String LOG_METHOD = "populateShoppingCartFromTemplate()";
        CommonLoggingUtils.logMethodEntry(getClass(), LOG_METHOD);
        CommonLoggingUtils.logMethodExit(getClass(), LOG_METHOD);
        return super.fetchListPriceAndCurrencyCodeFromAccountPriceBook(pAccountId, pProductId);
    }
    
    public void populateShoppingCartDSDForAccounts() {
        String LOG_METHOD = "populateShoppingCartDSDForAccounts()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            ArrayList<String> queryNames = new ArrayList<String>();
            fetchObjects("OrganizationFewerDetail", queryNames, 0, 499,
                               "default",
                               TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mAllAccountRecords =
            (CollectionOfPersistenceObjects) super.get("OrganizationFewerDetail");
            for (PersistenceObject mCurrentAccount : mAllAccountRecords) {
                String mAccountId = (String) mCurrentAccount.get("PartyId");
                String mAccountName = (String) mCurrentAccount.get("OrganizationName");
                String mCurrencyCode = (String) mCurrentAccount.get("CurrencyCode");
                String mContactName = (String) mCurrentAccount.get("PrimaryContactName");
                String mContactId = (String) mCurrentAccount.get("PrimaryContactPartyId");
                createShoppingCartDSDForAccount(mAccountId, mAccountName, mCurrencyCode, mContactName, mContactId);
            }
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
    }
    
    public void deleteShoppingCartItemFromCollection(String pChildRowKey) {
        String LOG_METHOD = "deleteShoppingCartItemFromCollection()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {

            super.deleteChild("__ORACO__ShoppingCartDSD_cDetail",
                              "__ORACO__ShoppingCartItemCollection_c", pChildRowKey);
            AdfmfJavaUtilities.setELValue("#{viewScope.ShoppingCartLineDeleted}", "Y");
            calculationOfShoppingCartTotal();
            CollectionOfPersistenceObjects mShoppingCartDSDCollection =
            (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
            super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
            super.commitType("__ORACO__ShoppingCartDSD_cDetail", false);
            fetchShoppingCartDSDMaster();
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    public void deleteMerchMaterialItemFromCart(String pChildRowKey) {
        String LOG_METHOD = "deleteMerchMaterialItemFromCart()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            super.deleteChild("__ORACO__ShoppingCartDSD_cDetail",
                              "__ORACO__ShoppingCartItemCollection_c", pChildRowKey);
            AdfmfJavaUtilities.setELValue("#{viewScope.ShoppingCartLineDeleted}", "Y");
            CollectionOfPersistenceObjects mShoppingCartDSDCollection =
            (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
            super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
            super.commitType("__ORACO__ShoppingCartDSD_cDetail", false);
            providerChangeSupport.fireProviderRefresh("__ORACO__ShoppingCartDSD_cDetail");
            AdfmfJavaUtilities.flushDataChangeEvent();
            fetchMerchandisingShoppingCartMaster();
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    //Function to decrement shopping cart count by one when an item is deleted.
    private void decrementCartCount() {
        String LOG_METHOD = "decrementCartCount()";
        Object cartCountObj = AdfmfJavaUtilities.getELValue("#{applicationScope.ShoppingCartCount}");
        if (null != cartCountObj && !"".equals(cartCountObj)) {
            try {
                Integer cartCount = Integer.parseInt(cartCountObj.toString());
                cartCount = cartCount - 1;
                AdfmfJavaUtilities.setELValue("#{applicationScope.ShoppingCartCount}", cartCount);
            } catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            }
        }
    }
    
    /**
     * This method is used to delete an entire combo group from the cart.
     *
     * @param pPromotionId The Promotion Id.
     */
    public void deleteComboShoppingCartItemFromCollection(String pPromotionId) {
        String LOG_METHOD = "deleteComboShoppingCartItemFromCollection()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            CollectionOfPersistenceObjects mShoppingCartDSDCollection =
            (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
            if (null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty()) {
                return;
            }
            PersistenceObject mShoppingCartDSDPO = (PersistenceObject) mShoppingCartDSDCollection.get(0);
            String mShoppingCartId = (String) mShoppingCartDSDPO.get("Id");

            ArrayList<PersistenceObject> mShoppingCartItemCollection =
            (ArrayList<PersistenceObject>) mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");

            CopyOnWriteArrayList<PersistenceObject> mShoppingCartItemCOW = new CopyOnWriteArrayList<PersistenceObject>();
            mShoppingCartItemCOW.addAll(mShoppingCartItemCollection);
            Iterator<PersistenceObject> mCurrentShoppingCartItemIterator = mShoppingCartItemCOW.iterator();
            
            while (mCurrentShoppingCartItemIterator.hasNext()) {
                PersistenceObject mShoppingCartItem = (PersistenceObject) mCurrentShoppingCartItemIterator.next();
                String mPromotionId =
                (String) mShoppingCartItem.get("__ORACO__Promotion1_Id_c");
                if (pPromotionId.equals(mPromotionId)) {
                    String mChildRowKey = mShoppingCartItem.getKey();
                    super.deleteChild("__ORACO__ShoppingCartDSD_cDetail",
                                      "__ORACO__ShoppingCartItemCollection_c", mChildRowKey);
                }
            }
            AdfmfJavaUtilities.setELValue("#{viewScope.ShoppingCartLineDeleted}", "Y");
            calculationOfShoppingCartTotal();
            mShoppingCartDSDCollection =
                    (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
            super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
            super.commitType("__ORACO__ShoppingCartDSD_cDetail", true);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartPromotionId}", pPromotionId);

            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("queryByPromotionId");
            fetchObjects("__ORACO__ShoppingCartPromo_cMaster", queryNames, 0, 1,
                               "default",
                               TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mShoppingCartPromoDSDCollection =
                (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartPromo_cMaster");
            CopyOnWriteArrayList<PersistenceObject> mShoppingCartPromoCOW = new CopyOnWriteArrayList<PersistenceObject>();
            mShoppingCartPromoCOW.addAll(mShoppingCartPromoDSDCollection);
            Iterator<PersistenceObject> mCurrentShoppingCartPromoIterator = mShoppingCartPromoCOW.iterator();
            
            while(mCurrentShoppingCartPromoIterator.hasNext()){
                PersistenceObject mShoppingCartPromoPO =
                    (PersistenceObject) mCurrentShoppingCartPromoIterator.next();
                String mShoppingCartIdFromPromo = (String)mShoppingCartPromoPO.get("ShoppingCartDSD_Id___ORACO__Src___ORACO__ShoppingCartDSD_cTo__ORACO__ShoppingCartPromo_c");
                if(mShoppingCartId.equals(mShoppingCartIdFromPromo)){
                super.deleteItem("__ORACO__ShoppingCartPromo_cMaster",
                                  mShoppingCartPromoPO.getKey());
                super.put("__ORACO__ShoppingCartPromo_cMaster", mShoppingCartPromoDSDCollection);
                super.commitType("__ORACO__ShoppingCartPromo_cMaster", false);
                break;
                }
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    public void restoreShoppingCartItemQuantityValue(String pChildRowKey) {
        String LOG_METHOD = "restoreShoppingCartItemQuantityValue()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            CollectionOfPersistenceObjects mShoppingCartDSDCollection =
            (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
            if (null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty()) {
                return;
            }
            PersistenceObject mShoppingCartDSDPO = (PersistenceObject) mShoppingCartDSDCollection.get(0);

            ArrayList<PersistenceObject> mShoppingCartItemCollection =
            (ArrayList<PersistenceObject>) mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
            for (PersistenceObject mShoppingCartItem : mShoppingCartItemCollection) {
                if (mShoppingCartItem.getKey().equals(pChildRowKey)) {
                    Object oldVal= AdfmfJavaUtilities.getELValue("#{viewScope.oldValue}");
                    mShoppingCartItem.put("__ORACO__Quantity_c",oldVal);
                    break;
                }
            }
        } catch (Exception e){
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
}
