package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {

    private final Class LOG_CLASS = this.getClass();

    public void populateShoppingCartPromoObject(String pPromotionName, String pShoppingCartId,
                                                String pPromotionId, String pTrasientPayload) {
        final String LOG_METHOD = "populateShoppingCartPromoObject()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            Integer mTotalProductQuantityForPromotion = 0;
            Integer mTotalProductCountForPromotion = 0;
            BigDecimal mTotalDisocuntForPromotion = BigDecimal.ZERO;
            BigDecimal mTotalAmountForPromotion = BigDecimal.ZERO;
            String mShoppingCartItemList = null;
            
            // The cart id goes into page flow scope before the fetch so that it is in place when
            // the "queryByShoppingCart" query runs.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartDSDId}", pShoppingCartId);
                    
            ArrayList<String> queryShoppingCartNames = new ArrayList<String>();
            queryShoppingCartNames.add("queryByShoppingCart");

            fetchObjects("__ORACO__ShoppingCartDSD_cDetail",
                         queryShoppingCartNames, 0, 1, "default",  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            
           CollectionOfPersistenceObjects mShoppingCartDSDCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");

            // This assumes the fetch returned at least one cart record. An empty collection throws
            // here, the catch below logs it, and no promotion record is updated or created.
            PersistenceObject mShoppingCartDSDPO = mShoppingCartDSDCollection.get(0);
            ArrayList<PersistenceObject> mShoppingCartItemCollection =
                (ArrayList<PersistenceObject>)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
            //set the count to EL
                AdfmfJavaUtilities.setELValue("#{applicationScope.ShoppingCartCount}", mShoppingCartItemCollection.size());
            
            //Populate the transient data from the payload
            mShoppingCartDSDPO.put("__transientData",JSONOfShoppingCartTransient(pTrasientPayload));
            
            // The cart is written back and committed before the promotion totals are built, so the
            // transient payload is stored even if summing the items fails later.
            super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
            super.commitType("__ORACO__ShoppingCartDSD_cDetail",false);
                
            if(null != mShoppingCartItemCollection && mShoppingCartItemCollection.size() > 0) {
                for(PersistenceObject mShoppingCartItemPO : mShoppingCartItemCollection) {
                    String mExistingPromotionId = 
                        (String)mShoppingCartItemPO.get("__ORACO__Promotion1_Id_c");
                    // A null promotion id throws here and ends the method through the catch. Items
                    // whose own promotion id is null or different are skipped.
                    if(pPromotionId.equals(mExistingPromotionId)) {
                        String mShoppingCartItemId = (String)mShoppingCartItemPO.get("Id");
                        String mTotalPrice = (String)mShoppingCartItemPO.get("__ORACO__TotalPrice_c");
                        // Price, discount and quantity are stored as strings and parsed for each
                        // matching item. One non-numeric value aborts the whole summary, so no
                        // promotion record is updated or created. For example, prices "10.50" and
                        // "4.25" give a total of 14.75.
                        mTotalAmountForPromotion = 
                                mTotalAmountForPromotion.add( new BigDecimal(mTotalPrice));
                        String mTotalDiscount = (String)mShoppingCartItemPO.get("__ORACO__TotalDiscount_c");
                        mTotalDisocuntForPromotion = 
                                mTotalDisocuntForPromotion.add( new BigDecimal(mTotalDiscount));
                        String mTotalQuantity = (String)mShoppingCartItemPO.get("__ORACO__Quantity_c");
                        mTotalProductQuantityForPromotion = 
                                mTotalProductQuantityForPromotion + Integer.parseInt(mTotalQuantity);
                        // The product count counts matching lines, while the quantity total adds
                        // up their quantities. Two lines with quantities 3 and 2 give a count of 2
                        // and a quantity of 5.
                        mTotalProductCountForPromotion = mTotalProductCountForPromotion + 1;
                        // This builds a comma-separated id list such as "A,B,C" with no trailing
                        // comma. The list stays null when no item matches the promotion.
                        if(null == mShoppingCartItemList) {
                            mShoppingCartItemList = mShoppingCartItemId;
                        }else{
                            mShoppingCartItemList = mShoppingCartItemList + ","+mShoppingCartItemId;
                            }
                     }
                }
            }
                    // The same summary keys are written in createShoppingCartPromotionObject, so
                    // both paths store the same transient layout. NumOfTimesApplied always starts
                    // at "0" here.
                    JSONObject mComboGroupJSONObj = new JSONObject();
                    mComboGroupJSONObj.put("TotalComboPrice", mTotalAmountForPromotion.toString());
                    mComboGroupJSONObj.put("TotalNumberOfProducts", mTotalProductCountForPromotion.toString());
                    mComboGroupJSONObj.put("ListOfShoppingCartItemId",mShoppingCartItemList);
                    mComboGroupJSONObj.put("TotalComboDiscount", mTotalDisocuntForPromotion.toString());
                    mComboGroupJSONObj.put("TotalQuantity", mTotalProductQuantityForPromotion.toString());
                    mComboGroupJSONObj.put("NumOfTimesApplied", "0");
                   // An existing promotion record is updated first. A new one is created only when
                   // the update reports that no record was found. If the update throws, it still
                   // returns TRUE, so nothing is created in that case.
                   Boolean mUpdatedFlag = updateShoppingCartPromoTransientData(pShoppingCartId,pPromotionId,mComboGroupJSONObj.toString());
                     if(!mUpdatedFlag){
                createShoppingCartPromotionObject(pPromotionName,pShoppingCartId,pPromotionId, mTotalAmountForPromotion, mTotalDisocuntForPromotion, mTotalProductCountForPromotion,mTotalProductQuantityForPromotion,mShoppingCartItemList);                        
                   }
            
            
         }catch(Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        
    }
    /**
     * This wraps the payload under the single key SHOPPING_CART_TYPE_MAP. For example, "x" becomes
     * {"SHOPPING_CART_TYPE_MAP":"x"}. Any throwable is passed on through rethrow$ instead of being
     * logged.
     */
    public String JSONOfShoppingCartTransient(String pShoppingCartTypeMap){
        try {
            String mShoppingCartTypeMapTransientValue = null;
            JSONObject mComboGroupJSONObj = new JSONObject();
            mComboGroupJSONObj.put("SHOPPING_CART_TYPE_MAP", pShoppingCartTypeMap);
           mShoppingCartTypeMapTransientValue  = mComboGroupJSONObj.toString();
            return mShoppingCartTypeMapTransientValue;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }
    public Boolean updateShoppingCartPromoTransientData(String pShoppingCartId,String pPromotionId, String pTransientData) {
        final String LOG_METHOD = "updateShoppingCartPromoTransientData()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // This defaults to TRUE and becomes FALSE only when no promotion record matches. A logged
        // exception still returns TRUE.
        Boolean mUpdateCompleted = Boolean.TRUE;
        try {
            // Both ids must be in page flow scope before "queryByShopPromoId" is fetched, because
            // the fetch follows directly.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartId}", pShoppingCartId);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartPromotionId}", pPromotionId);

            ArrayList<String> queryShopPromoNames = new ArrayList<String>();
            queryShopPromoNames.add("queryByShopPromoId");

            fetchObjects("__ORACO__ShoppingCartPromo_cMaster",
                         queryShopPromoNames, 0, 1, "default",  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mShoppingCartPromoDSDCollection =
                (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartPromo_cMaster");
            if (null == mShoppingCartPromoDSDCollection || mShoppingCartPromoDSDCollection.isEmpty()) {
                mUpdateCompleted = Boolean.FALSE;
                return mUpdateCompleted;
            }
            // Only the first matching promotion record receives the transient data. The fetch asks
            // for at most one row.
            PersistenceObject mShoppingCartPromoPO = mShoppingCartPromoDSDCollection.get(0);
            // This replaces the whole transient value rather than merging into it.
            mShoppingCartPromoPO.put("__transientData", pTransientData);

            super.put("__ORACO__ShoppingCartPromo_cMaster", mShoppingCartPromoDSDCollection);
            super.commitType("__ORACO__ShoppingCartPromo_cMaster", false);

        }catch(Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return mUpdateCompleted;
    }
    public void createShoppingCartPromotionObject(String pPromotionName, String pShoppingCartId, String pPromotionId, BigDecimal pTotalPrice, BigDecimal pTotalDiscount, Integer pProductcount,Integer pTotalQuantity, String pShoppingCartItemId) {
        final String LOG_METHOD = "createShoppingCartPromotionObject()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            TypeLibrary tlib = TypeLibrary.getInstance();
            // The new record starts from an empty JSON object, and its fields are filled in below.
            JSONObject empty = Utility.readJsonFromString("{}");
            CollectionOfPersistenceObjects mShoppingCartPromoDSDCollection =
                new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__ShoppingCartPromo_cMaster"));
            PersistenceObject mNewShoppingCartPromoDSDRecord =
                new PersistenceObject(tlib.getTypeDefinition("__ORACO__ShoppingCartPromo_cMaster"), empty,
                                      true);
            mNewShoppingCartPromoDSDRecord.setNewObject(true);
            //Combo summary stored as the promo's transient data
            JSONObject mComboGroupJSONObj = new JSONObject();
            mComboGroupJSONObj.put("TotalComboPrice", pTotalPrice.toString());
            mComboGroupJSONObj.put("TotalComboDiscount", pTotalDiscount.toString());
            mComboGroupJSONObj.put("TotalNumberOfProducts", pProductcount.toString());
            mComboGroupJSONObj.put("ListOfShoppingCartItemId", pShoppingCartItemId);
            mComboGroupJSONObj.put("TotalQuantity", pTotalQuantity.toString());
            mComboGroupJSONObj.put("NumOfTimesApplied", "0");
            mNewShoppingCartPromoDSDRecord.putXXX("RecordName", pPromotionName);
            // The combo quantity starts at "0", matching the NumOfTimesApplied value in the
            // summary.
            mNewShoppingCartPromoDSDRecord.putXXX("__ORACO__ComboQuantity_c", "0");
            mNewShoppingCartPromoDSDRecord.putXXX("ShoppingCartDSD_Id___ORACO__Src___ORACO__ShoppingCartDSD_cTo__ORACO__ShoppingCartPromo_c",
                                                  pShoppingCartId);
            mNewShoppingCartPromoDSDRecord.putXXX("Promotion_Id___ORACO__Tgt___ORACO__Promotion_cTo__ORACO__ShoppingCartPromo_c",
                                                  pPromotionId);
            // The new record is placed at the front of a fresh collection, so it is the only
            // record in what gets committed.
            mShoppingCartPromoDSDCollection.add(0, mNewShoppingCartPromoDSDRecord);
            super.put("__ORACO__ShoppingCartPromo_cMaster", mShoppingCartPromoDSDCollection);
            super.commitType("__ORACO__ShoppingCartPromo_cMaster", false);
            // The summary is attached through a second fetch after the commit. This relies on the
            // new record being found by "queryByShopPromoId". The returned flag is not checked.
            updateShoppingCartPromoTransientData(pShoppingCartId, pPromotionId, mComboGroupJSONObj.toString());
        }catch(Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
                
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * This recomputes the cart header totals and taxes from its items and then commits the cart.
     */
    public void calculationOfShoppingCartByShoppingCartId(String pShoppingCartId) {
        final String LOG_METHOD = "calculationOfShoppingCartTotalWithOutChange()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            BigDecimal mAllTotal = BigDecimal.ZERO;
            BigDecimal mAllDiscountTotal = BigDecimal.ZERO;
            BigDecimal mListPrice = BigDecimal.ZERO;
            PersistenceObject curAccount = null;
            PersistenceObject mpriceBookItem = null;
            String taxRule = null;
                        
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartDSDId}", pShoppingCartId);
                                
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("queryByShoppingCart");

            fetchObjects("__ORACO__ShoppingCartDSD_cDetail",
                         queryNames, 0, 1, "default",  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            
            CollectionOfPersistenceObjects mShoppingCartDSDCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");

            // When there is no cart record, the method returns without changing or committing
            // anything.
            if (null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty()) {
                return;
            }
                //fetch the account po 
                String mActivityAccountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            ArrayList<String> queryNames2 = new ArrayList<String>();
            // In demo mode no query names are passed to the organization fetch.
            if(!isDemoMode())
                queryNames2.add("default");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", mActivityAccountId);
                fetchObjects("OrganizationDetail",  queryNames2, 0, 499, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects accountCollection = (CollectionOfPersistenceObjects) super.get("OrganizationDetail");
                // The first organization returned supplies the product assortment and the price
                // book used for every line.
                curAccount = accountCollection.get(0);
                String prodAssortmentId = (String) curAccount.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
                String priceBookId = (String) curAccount.get("OrganizationDEO___ORACO__PriceBook_Id_c");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.priceBookId}", priceBookId);
                CollectionOfPersistenceObjects priceBookCollection = null;
                PersistenceObject priceBookPO = null;

                // A price book id that is present but empty skips the price book fetch, so
                // priceBookPO stays null.
                if (!priceBookId.isEmpty()) {
                    ArrayList<String> queryNames4 = new ArrayList<String>();
                if(!isDemoMode())
                    queryNames4.add("searchByPriceBookId");

                    fetchObjects("priceBookHeadersMaster",  queryNames4, 0, 499, "default",  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    priceBookCollection = (CollectionOfPersistenceObjects) super.get("priceBookHeadersMaster");
                    if (CommonUtilBean.isEmpty(priceBookCollection)) {
                        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "Pricebook collection was empty for account " +
                                                       mActivityAccountId +
                                                       " for Shopping cart ");
                    }
            }
                if (null != priceBookCollection && priceBookCollection.size() > 0) {
                    priceBookPO = priceBookCollection.get(0);

                }
                PersistenceObject mShoppingCartDSDPO = mShoppingCartDSDCollection.get(0);
                
                //Invoked when Shopping cart lines (items/promo) are deleted .. if taxRule is set then populate the tax values to 0
                String mShoppingCartLineDeleted = ( String )AdfmfJavaUtilities.getELValue("#{viewScope.ShoppingCartLineDeleted}");
                
                // The deletion flag is reset to "N" so that the tax zeroing for a deletion runs
                // only once per deletion.
                if("Y".equals(mShoppingCartLineDeleted)){

                    taxRule = (String)priceBookPO.get("__ORACO__TaxRule_c");
                    if(!StringUtils.isEmpty(taxRule)){
                        populateShoppingCartTaxValToZero(mShoppingCartDSDPO);
                    }
                    AdfmfJavaUtilities.setELValue("#{viewScope.ShoppingCartLineDeleted}", "N" );
                }
                
                String mShoppingCartId = (String)mShoppingCartDSDPO.get("Id");
                String recordName = (String)mShoppingCartDSDPO.get("RecordName");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.recordName}", recordName);
                
                //Set tax value to zero when no tax rule is set
                 taxRule = (String)priceBookPO.get("__ORACO__TaxRule_c");
                // When no tax rule is set, the header taxes are zeroed before the lines are
                // processed.
                if(StringUtils.isEmpty(taxRule)){
                populateShoppingCartTaxValToZero(mShoppingCartDSDPO);
                }
                String fromSource = "shoppingCart";
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.fromSourceforTaxCalculation}", fromSource);
                ArrayList<PersistenceObject> mShoppingCartItemCollection =
                    (ArrayList<PersistenceObject>)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
                
                if(null != mShoppingCartItemCollection && mShoppingCartItemCollection.size() > 0) {
                    for(PersistenceObject mShoppingCartItemPO : mShoppingCartItemCollection) {
                        String mQuantity = (String)mShoppingCartItemPO.get("__ORACO__Quantity_c");
                        mListPrice =
                                new BigDecimal((String)mShoppingCartItemPO.get("__ORACO__ListPrice_c"));
                        String shoppingCartItemProdId = (String) mShoppingCartItemPO.get("__ORACO__Product_Id_c");
                        // A non-numeric quantity, list price, total or discount on any line aborts
                        // the whole recalculation through the catch, and nothing is committed.
                        Integer quantity = Integer.parseInt(mQuantity);
                               
                        String sku = null;
                        BigDecimal mTotalPrice = new BigDecimal((String)mShoppingCartItemPO.get("__ORACO__TotalPrice_c"));
                        BigDecimal mTotalDiscount = new BigDecimal((String)mShoppingCartItemPO.get("__ORACO__TotalDiscount_c"));
                        mpriceBookItem  = fetchPriceBookItem(curAccount, shoppingCartItemProdId);
                        if (null != mpriceBookItem && !mpriceBookItem.isEmpty()) {
                            sku = getSKUFromProdAssortment(shoppingCartItemProdId, prodAssortmentId);
                            taxRule = (String)priceBookPO.get("__ORACO__TaxRule_c");
                            // Per-line tax is added only when the price book has no tax rule and
                            // the line has a price book item.
                            if(StringUtils.isEmpty(taxRule)){
                                addTaxForHeaderAndLines(mpriceBookItem, priceBookPO, mShoppingCartDSDPO,mShoppingCartItemPO,mListPrice,mTotalPrice,fromSource, quantity);
                                                        }
                        }else {
                            CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "Pricebook item was not found for Shoppingcart line "+mShoppingCartItemPO.get("Id")+" with Product Id "+ shoppingCartItemProdId);
                        }
                        // Lines without a price book item still count toward the totals. Only
                        // their tax handling is skipped.
                        mAllTotal = mAllTotal.add(mTotalPrice);
                        mAllDiscountTotal = mAllDiscountTotal.add(mTotalDiscount);
                                }
                    
                }else{ // clean up the tax values if no items exist within the shopping cart
                    // For an empty cart, all ten tax fields and the total with tax are reset to
                    // zero.
                    mShoppingCartDSDPO.put("__ORACO__Tax1_c", BigDecimal.ZERO);
                    mShoppingCartDSDPO.put("__ORACO__Tax2_c", BigDecimal.ZERO);
                    mShoppingCartDSDPO.put("__ORACO__Tax3_c", BigDecimal.ZERO);
                    mShoppingCartDSDPO.put("__ORACO__Tax4_c", BigDecimal.ZERO);
                    mShoppingCartDSDPO.put("__ORACO__Tax5_c", BigDecimal.ZERO);
                    mShoppingCartDSDPO.put("__ORACO__Tax6_c", BigDecimal.ZERO);
                    mShoppingCartDSDPO.put("__ORACO__Tax7_c", BigDecimal.ZERO);
                    mShoppingCartDSDPO.put("__ORACO__Tax8_c", BigDecimal.ZERO);
                    mShoppingCartDSDPO.put("__ORACO__Tax9_c", BigDecimal.ZERO);
                    mShoppingCartDSDPO.put("__ORACO__Tax10_c", BigDecimal.ZERO);
                    mShoppingCartDSDPO.put("__ORACO__TotalAmountWithTax_c", BigDecimal.ZERO);
                }

                // Totals are rounded half-up to two decimals and trailing zeros are stripped. For
                // example, 14.755 becomes "14.76", and 20.00 becomes "20" because toPlainString
                // avoids the "2E+1" form.
                mAllTotal = mAllTotal.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                mShoppingCartDSDPO.put("__ORACO__TotalAmount_c", mAllTotal.toPlainString());
                mAllDiscountTotal = mAllDiscountTotal.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                mShoppingCartDSDPO.put("__ORACO__TotalDiscount_c", mAllDiscountTotal.toPlainString());
                
                String mTotalWithTaxStr = 
                    (String)mShoppingCartDSDPO.get("__ORACO__TotalAmountWithTax_c");
                if (!StringUtils.isEmpty(mTotalWithTaxStr)) {
                    BigDecimal mTotalWithTax = new BigDecimal(mTotalWithTaxStr);
                    // A total with tax of zero is replaced by the pre-tax total, so the header
                    // never shows a zero total with tax for a non-zero cart.
                    if (mTotalWithTax.compareTo(BigDecimal.ZERO) == 0) {
                        mShoppingCartDSDPO.put("__ORACO__TotalAmountWithTax_c", mAllTotal.toPlainString());
                    }
                 }
                // The OPA input buffer is filled after the totals are set and before the commit,
                // using the same price book, account and item list.
                populateInputOPABufferforSC(priceBookPO,curAccount,mShoppingCartItemCollection,recordName);
                // This is the only commit in the method, so an exception at any earlier step
                // leaves the stored cart unchanged.
                super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
                super.commitType("__ORACO__ShoppingCartDSD_cDetail",false);
                } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
}
