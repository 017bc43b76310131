package oracle.apps.crm.vertical.cg.datacontrol;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.javax.faces.model.SelectItem;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Data control that loads the direct store delivery shopping cart. It fills page flow and
 * application scope values for the cart screens and builds the filter list from the item types.
 */
public class CGBaseDataControl extends BaseMobileDataControl {
    private final Class LOG_CLASS = getClass();

    /**
     * Loads the cart master, its lines, promotions, account and price book, then publishes counts,
     * flags and filters as EL values. It always returns an empty string. Any exception is logged
     * and stops processing partway, with the scope values reset at the start already in place.
     */
    public String fetchShoppingCartDSDMaster() {
        String LOG_METHOD = "fetchShoppingCartDSDMaster()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        int mListPriceCount = 0;
        int mFixedDiscountCount = 0;

        int mFixedComboCount = 0;
        int mFixedComboProductCount = 0;
        int mDynamicComboCount = 0;
        int mDynamicComboProductCount = 0;
        int mVolumeDiscountStairProductCount = 0;
        int mRebateComboProductCount = 0;
        int mRebateComboCount = 0;
        int mVolumeDiscountStepProductCount = 0;

        String value = "";
        ArrayList<SelectItem> mShoppingCartFilterCodes =
            new ArrayList<SelectItem>();
        mShoppingCartFilterCodes.clear();

        // Reset the counters and flags up front, so that stale values are cleared even when
        // no shopping cart items are processed below.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.countLIST_PRICE_PRODUCTS}",
                                      mListPriceCount);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.countORA_ACO_FD}",
                                      null);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showORA_ACO_FD}",
                                      null);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.DynamicComboProductCount}",
                                      null);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.countORA_ACO_DYNAMIC_COMBO}",
                                      null);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showORA_ACO_DYNAMIC_COMBO}",
                                      null);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.FixedComboProductCount}",
                                      null);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.countORA_ACO_FC}",
                                      null);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showORA_ACO_FC}",
                                      null);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.countORA_ACO_VD_STAIR}",
                                      null);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showORA_ACO_VD_STAIR}",
                                      null);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.countORA_ACO_VD_STEP}",
                                      null);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showORA_ACO_VD_STEP}",
                                      null);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.RebateComboProductCount}",
                                      null);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.countORA_ACO_REBATE_DISCOUNT}",
                                      null);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showORA_ACO_REBATE_DISCOUNT}",
                                      null);

        ArrayList<String> mUsedPromotionId = new ArrayList<String>();
        mUsedPromotionId.clear();
        String mActivityAccountId =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
        // The cart is tied to the account in application scope. Later fetches use this value
        // through page flow scope.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartAccountId}",
                                      mActivityAccountId);

        ArrayList<String> shoppingCartDSDQueryNames = new ArrayList<String>();
        shoppingCartDSDQueryNames.add("default");
        // At most rows 0 to 499 are fetched, and only the first row is used as the cart master.
        fetchObjects("__ORACO__ShoppingCartDSD_cDetail",
                     shoppingCartDSDQueryNames, 0, 499,
                     "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        try {
            CollectionOfPersistenceObjects mShoppingCartDSDCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");
            // Nothing to do when there is no shopping cart record
            if (null == mShoppingCartDSDCollection ||
                mShoppingCartDSDCollection.isEmpty()) {
                // An empty cart returns before the item count, filter list and filter selection
                // are set. Those values keep whatever they held before.
                return value;
            }
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartOrderCategoryLOV}",
                                              fetchLookupDataFromLocalDB("ORA_ACO_ORDER_CATEGORY"));
                HashMap<String, String> mShoppngCartItemType =
                    new HashMap<String, String>();

                // Fetch the SC Master record
                PersistenceObject mShoppingCartDSDPO =
                    (PersistenceObject)mShoppingCartDSDCollection.get(0);
                // Fetch the shopping cart details
                String mShoppingCartId =
                    (String)mShoppingCartDSDPO.get("Id");

                // Read the map of shopping cart items to their types from the transient data
                String mTransientData =
                    (String)mShoppingCartDSDPO.getTransientData();
                if (null != mTransientData && !mTransientData.isEmpty()) {
                    JSONObject mTransientJson =
                        Utility.readJsonFromString(mTransientData);
                    // The transient JSON holds the type map as a nested string under
                    // SHOPPING_CART_TYPE_MAP, which is parsed separately. The map is cleared first
                    // so that only this cart's entries are used.
                    String mShoppingCartJSONString =
                        (String)mTransientJson.get("SHOPPING_CART_TYPE_MAP");
                    mShoppngCartItemType.clear();
                    mShoppngCartItemType.putAll(HashMapOfShoppingCartTransient(mShoppingCartJSONString));
                }
                // Get the record name of the current shopping cart
                String recordName =
                    (String)mShoppingCartDSDPO.get("RecordName");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.recordName}",
                                              recordName);

                AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartId}",
                                              mShoppingCartId);

                //Fetch line item promotion collection
                ArrayList<String> queryNames = new ArrayList<String>();
                queryNames.add("default");

                // Only one promo master row is requested (range 0 to 1). The combo lookups below
                // scan this collection by promotion ID.
                fetchObjects("__ORACO__ShoppingCartPromo_cMaster",
                             queryNames, 0, 1, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects mShoppingCartPromoDSDCollection =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartPromo_cMaster");

                //Fetch line item collection associated with this shopping cart
                CollectionOfPersistenceObjects mShoppingCartItemCollection =
                    (CollectionOfPersistenceObjects)(CollectionOfPersistenceObjects)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
               
                //set shopping cart count
                if (!CommonUtilBean.isEmpty(mShoppingCartItemCollection)) {
                    AdfmfJavaUtilities.setELValue("#{applicationScope.ShoppingCartCount}",
                                                  mShoppingCartItemCollection.size());
                } else {
                    AdfmfJavaUtilities.setELValue("#{applicationScope.ShoppingCartCount}",
                                                  0); 
                }
                PersistenceObject curAccount = null;
                String fromSource = "shoppingCart";
                BigDecimal listPrice = BigDecimal.ZERO;
                BigDecimal sellingPrice = BigDecimal.ZERO;
                BigDecimal mTotalPrice = BigDecimal.ZERO;
                BigDecimal mDiscountBD = BigDecimal.ZERO;
                BigDecimal mTotalDiscount = BigDecimal.ZERO;
                String sku = null;
                BigDecimal subTotal = BigDecimal.ZERO;
             

                ArrayList<String> queryNames2 = new ArrayList<String>();
               // In demo mode no query name is passed, so the fetch is done without the default
               // query.
               if (!isDemoMode()) {
                    queryNames2.add("default");
                }
                // The organization fetch below relies on partyId, so it is set to the inventory
                // account first.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",
                                              mActivityAccountId);
                //Fetching the details about the account which is servicing this shopping cart
                fetchObjects("OrganizationDetail", queryNames2, 0,
                             499,
                             "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects accountCollection =
                    (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
                // The first organization row is taken as the servicing account. An empty result
                // throws and is caught at the end of the method, which skips all later steps.
                curAccount = (PersistenceObject)accountCollection.get(0);
                String prodAssortmentId =
                        (String)curAccount.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
                //Fetching the pricebook details of the servicing account
                String  priceBookId =
                    (String)curAccount.get("OrganizationDEO___ORACO__PriceBook_Id_c");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.priceBookId}",
                                              priceBookId);
                CollectionOfPersistenceObjects priceBookCollection = null;
                PersistenceObject priceBookPO = null;
                // The price book lookup runs only when the account has a price book ID. Otherwise
                // priceBookPO stays null, and no tax codes are loaded.
                if (!priceBookId.isEmpty()) {
                    ArrayList<String> queryNames4 = new ArrayList<String>();
                    if (!isDemoMode()) {
                        queryNames4.add("searchByPriceBookId");
                    }
                    fetchObjects("priceBookHeadersMaster", queryNames4,
                                 0, 499,
                                 "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    priceBookCollection =
                            (CollectionOfPersistenceObjects)super.get("priceBookHeadersMaster");
                    // An empty price book result is only logged. The cart still loads without tax
                    // codes.
                    if (CommonUtilBean.isEmpty(priceBookCollection)) {
                        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                                   "Pricebook collection was empty for account " +
                                                   mActivityAccountId +
                                                   " for Shopping cart " +
                                                   mShoppingCartId);
                    }
                }
                if (null != priceBookCollection &&
                    priceBookCollection.size() > 0) {
                    priceBookPO =
                            (PersistenceObject)priceBookCollection.get(0);
                    String tax1Code =
                        (String)priceBookPO.get("__ORACO__Tax1Code_c");

                    // Each of the ten tax slots is loaded only when its code is set, each under
                    // its own key from tax1Code to tax10Code.
                    if (!StringUtils.isEmpty(tax1Code)) {
                        fetchTaxCodeValues(tax1Code,"tax1Code");

                    }
                    String tax2Code =
                        (String)priceBookPO.get("__ORACO__Tax2Code_c");

                    if (!StringUtils.isEmpty(tax2Code)) {
                        fetchTaxCodeValues(tax2Code,"tax2Code");

                    }
                    String tax3Code =
                        (String)priceBookPO.get("__ORACO__Tax3Code_c");

                    if (!StringUtils.isEmpty(tax3Code)) {
                        fetchTaxCodeValues(tax3Code,"tax3Code");

                    }
                    String tax4Code =
                        (String)priceBookPO.get("__ORACO__Tax4Code_c");

                    if (!StringUtils.isEmpty(tax4Code)) {
                        fetchTaxCodeValues(tax4Code,"tax4Code");

                    }
                    String tax5Code =
                        (String)priceBookPO.get("__ORACO__Tax5Code_c");

                    if (!StringUtils.isEmpty(tax5Code)) {
                        fetchTaxCodeValues(tax5Code,"tax5Code");

                    }
                    String tax6Code =
                        (String)priceBookPO.get("__ORACO__Tax6Code_c");

                    if (!StringUtils.isEmpty(tax6Code)) {
                        fetchTaxCodeValues(tax6Code,"tax6Code");

                    }
                    String tax7Code =
                        (String)priceBookPO.get("__ORACO__Tax7Code_c");

                    if (!StringUtils.isEmpty(tax7Code)) {
                        fetchTaxCodeValues(tax7Code,"tax7Code");

                    }
                    String tax8Code =
                        (String)priceBookPO.get("__ORACO__Tax8Code_c");

                    if (!StringUtils.isEmpty(tax8Code)) {
                        fetchTaxCodeValues(tax8Code,"tax8Code");

                    }
                    String tax9Code =
                        (String)priceBookPO.get("__ORACO__Tax9Code_c");

                    if (!StringUtils.isEmpty(tax9Code)) {
                        fetchTaxCodeValues(tax9Code,"tax9Code");

                    }
                    String tax10Code =
                        (String)priceBookPO.get("__ORACO__Tax10Code_c");

                    if (!StringUtils.isEmpty(tax10Code)) {
                        fetchTaxCodeValues(tax10Code,"tax10Code");

                    }

                }
                // To get uom profile option value
                String uomProfile = getUserProfileValue("__ORACO__USE_ORDER_UOM");
                // uomProfile is set to "Y" only, and nothing here clears it. A value left from an
                // earlier call stays when the profile is not "Y".
                if(uomProfile.equals("Y"))
                {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.uomProfile}",
                                                           "Y");
                }
                HashMap<String, String> mUomCodeLookupValues =
                    fetchLookupsInHashMap("ORA_ACO_SOURCE_UOM_TYPE");

                if (null != mShoppingCartItemCollection &&
                    mShoppingCartItemCollection.size() > 0) {
                    //Populate the bind variables from the collection
                    for (PersistenceObject mShoppingCartItemPO :
                         mShoppingCartItemCollection) {
                        //Get the promotion details attached to this line item
                        String mShoppingCartItemId =
                            (String)mShoppingCartItemPO.get("Id");
                        String mShoppingCartPromotionId =
                            (String)mShoppingCartItemPO.get("__ORACO__Promotion1_Id_c");
                        //Store the promotion ID in page flow scope
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.promotionId}",
                                                      mShoppingCartPromotionId);
                        String shoppingCartItemProdId =
                            (String)mShoppingCartItemPO.get("__ORACO__Product_Id_c");
                        String quantity =
                            (String)mShoppingCartItemPO.get("__ORACO__Quantity_c");
                        //Fetch order quantity. if the value is null add quantity to order quantity field.
                        String orderQuantity =
                            (String)mShoppingCartItemPO.get("__ORACO__OrderQuantity_c");
                        // A missing order quantity is filled from the plain quantity, so later
                        // screens always find a value in __ORACO__OrderQuantity_c.
                        if(null == orderQuantity)
                        mShoppingCartItemPO.put("__ORACO__OrderQuantity_c", quantity);
                        // Get the UOM type assigned to each Shopping cart line
                        String uomType =
                            (String)mShoppingCartItemPO.get("__ORACO__OrderUOMType_c");
                        // The stored UOM type is a lookup code, and its display meaning is copied
                        // into the transient OrderUOM attribute. Codes not in the lookup leave
                        // OrderUOM untouched.
                        if(null != mUomCodeLookupValues && mUomCodeLookupValues.containsKey(uomType))
                        {
                        String uomMeaning = mUomCodeLookupValues.get(uomType);
                        mShoppingCartItemPO.putXXX("OrderUOM", uomMeaning);
                        }
                      String tabletAccess = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");
                      // On tablets, a line with no UOM type falls back to the raw UOM value for
                      // display.
                      if(null == uomType && "Y".equals(tabletAccess))
                      mShoppingCartItemPO.putXXX("OrderUOM", (String)mShoppingCartItemPO.get("__ORACO__UOMValue_c"));
                        BigDecimal subTotalInvLine = BigDecimal.ZERO;
                        PersistenceObject mpriceBookItem = null;
                        mpriceBookItem =
                                fetchPriceBookItem(curAccount, shoppingCartItemProdId);
                        if (null != mpriceBookItem &&
                            !mpriceBookItem.isEmpty()) {
                            sku =
                                    getSKUFromProdAssortment(shoppingCartItemProdId,
                                                             prodAssortmentId);
                            // quantity must parse as a number here, because a non-numeric value
                            // throws and the whole method ends in the catch below. Only lines with
                            // a price book item add to the running subtotal.
                            subTotalInvLine =
                                    sellingPrice.multiply(new BigDecimal(quantity));
                            subTotal = subTotal.add(subTotalInvLine);
                           
                        } else
                            CommonLoggingUtils.logFine(LOG_CLASS,
                                                       LOG_METHOD,
                                                       "Pricebook item was not found for Shoppingcart line " +
                                                       mShoppingCartItemPO.get("Id") +
                                                       " with Product Id " +
                                                       shoppingCartItemProdId);
                        // Fetch the promotion to find mandatory flag
                        ArrayList<String> queryNamesx =
                            new ArrayList<String>();
                        queryNamesx.add("default");
                        // This fetch runs once per cart line and only the first returned promotion
                        // is read for the mandatory flag. It is driven by whatever
                        // pageFlowScope.promotionId holds at the time, which was set for this line
                        // just above.
                        fetchObjects("__ORACO__Promotion_cFewerAttrDetail",
                                     queryNamesx, 0,
                                     499,
                                     "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        CollectionOfPersistenceObjects mShoppingCartDSDCollectionForPromotions =
                            (CollectionOfPersistenceObjects)super.get("__ORACO__Promotion_cFewerAttrDetail");
                        if (!CommonUtilBean.isEmpty(mShoppingCartDSDCollectionForPromotions)) {
                            PersistenceObject mShoppingCartDSDPOForPromotions =
                                (PersistenceObject)mShoppingCartDSDCollectionForPromotions.get(0);
                            String mMandatoryFlagForPromotion =
                                (String)mShoppingCartDSDPOForPromotions.get("__ORACO__MandatoryFlag_c");
                            if (mMandatoryFlagForPromotion.equals("true")) {
                                mShoppingCartItemPO.putXXX("mMandatoryFlagForPromotion",
                                                           "true");

                            } else {
                                mShoppingCartItemPO.putXXX("mMandatoryFlagForPromotion",
                                                           "false");

                            }

                            mShoppingCartItemPO.putXXX("offerDiscount",
                                                       Boolean.TRUE);

                        }
                        // get transient data where we have shopping cart item with its type.


                        if (mShoppngCartItemType.containsKey(mShoppingCartItemId)) {                            
                            String mShoppingCartItemType =
                                mShoppngCartItemType.get(mShoppingCartItemId);
                                // Count the number of line items present per filter to produce horizontal line and filter names
                                mShoppingCartItemPO.putXXX("ShoppingCartItemType",
                                                           mShoppingCartItemType);
                               
                                if("LIST_PRICE_PRODUCTS".equals(mShoppingCartItemType)){
                                
                                    mListPriceCount += 1;
                                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.countLIST_PRICE_PRODUCTS}",
                                                               mListPriceCount);
                                }else if("ORA_ACO_FD".equals(mShoppingCartItemType)){
                                
                                    mFixedDiscountCount += 1;
                                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showORA_ACO_FD}",
                                                                      "Y");
                                AdfmfJavaUtilities.setELValue("#{pageFlowScope.countORA_ACO_FD}",
                                                                   mFixedDiscountCount);

                                }else if("ORA_ACO_VD_STAIR".equals(mShoppingCartItemType)){

                                  mVolumeDiscountStairProductCount += 1;
                                  AdfmfJavaUtilities.setELValue("#{pageFlowScope.countORA_ACO_VD_STAIR}",
                                                                     mVolumeDiscountStairProductCount);
                                  AdfmfJavaUtilities.setELValue("#{pageFlowScope.showORA_ACO_VD_STAIR}",
                                                                    "Y");
                                  

                                }else if("ORA_ACO_VD_STEP".equals(mShoppingCartItemType)){
                                  
                                    mVolumeDiscountStepProductCount += 1;
                                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.countORA_ACO_VD_STEP}",
                                                           mVolumeDiscountStepProductCount);
                                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showORA_ACO_VD_STEP}",
                                                      "Y");
                                    //Get the range message stored for this step item
                                    String mRangeMessage =
                                        mShoppngCartItemType.get(mShoppingCartItemId + "Step");
                                    String mOffString =
                                        CommonUtilBean.getMessage("OLabel.Off.DiscountOff");
                                    String mFinalRangeMessage = null;
                                    if(null != mRangeMessage)
                                    {
                                        mFinalRangeMessage = mOffString + " " + mRangeMessage;
                                    // The range text may hold the literal word "null" when it came
                                    // from the transient JSON. That case is treated the same as a
                                    // missing message, so only the bare " % " is shown.
                                    if("null".equals(mRangeMessage))
                                        mFinalRangeMessage = null;
                                    }
                                    if (null !=
                                        mFinalRangeMessage) {
                                        mShoppingCartItemPO.putXXX("RangeDiscountMessage",
                                                                   " % " +
                                                                   mFinalRangeMessage);
                                    } else {
                                        mShoppingCartItemPO.putXXX("RangeDiscountMessage",
                                                                   " % ");


                                    }

                                }else if("ORA_ACO_FC".equals(mShoppingCartItemType) || "ORA_ACO_DYNAMIC_COMBO".equals(mShoppingCartItemType) ||
                                         "ORA_ACO_REBATE_DISCOUNT".equals(mShoppingCartItemType)){

                                    // If promotion id is already present within this array, do not display Display Combo Rows
                                    if (mUsedPromotionId.contains(mShoppingCartPromotionId)) {
                                        mShoppingCartItemPO.putXXX("DisplayComboRows",
                                                                   "N");

                                    } else {
                                        //If this is the first instance of this type of Combo promotion
                                        // add the promotion ID to the array and set DisplayComboRows
                                        //to Y as this will be the first combo item seen for that promotion.
                                        mUsedPromotionId.add(mShoppingCartPromotionId);

                                        mShoppingCartItemPO.putXXX("DisplayComboRows",
                                                                   "Y");
                                      //Clear these error messages
                                      mShoppingCartItemPO.putXXX("MaxAmountDiscPerOrdrErrMsg","");
                                      mShoppingCartItemPO.putXXX("MaxQtyDiscItemsPerOrdrErrMsg","");
                                      mShoppingCartItemPO.putXXX("MaxNumberDiscErrMsg","");
                                      mShoppingCartItemPO.putXXX("MaxAmountDiscErrMsg","");
                                      mShoppingCartItemPO.putXXX("MaxQtyDiscErrMsg","");
                                      // These per-type product counts grow only once per distinct
                                      // promotion. They feed the filter labels and
                                      // AllFilterTotalCount below, so the combo filters show
                                      // promotions, not lines.
                                      if("ORA_ACO_FC".equals(mShoppingCartItemType)){

                                          mFixedComboProductCount += 1;
                                          AdfmfJavaUtilities.setELValue("#{pageFlowScope.FixedComboProductCount}",
                                                                             mFixedComboProductCount);

                                      }else if("ORA_ACO_DYNAMIC_COMBO".equals(mShoppingCartItemType)){

                                          mDynamicComboProductCount += 1;
                                          AdfmfJavaUtilities.setELValue("#{pageFlowScope.DynamicComboProductCount}",
                                                                         mDynamicComboProductCount);

                                      }else if("ORA_ACO_REBATE_DISCOUNT".equals(mShoppingCartItemType)){

                                          mRebateComboProductCount += 1;
                                          AdfmfJavaUtilities.setELValue("#{pageFlowScope.RebateComboProductCount}",
                                                                         mRebateComboProductCount);

                                      }
                                                
                                    }
                                    
                                    
                                    // This counter runs for every combo-type line, repeated
                                    // promotions included, unlike the product counters above,
                                    // which only count a promotion's first line. With three lines
                                    // sharing one fixed combo promotion, countORA_ACO_FC becomes 3
                                    // and FixedComboProductCount becomes 1.
                                    if("ORA_ACO_FC".equals(mShoppingCartItemType)){

                                    mFixedComboCount += 1;
                                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.countORA_ACO_FC}",
                                                                       mFixedComboCount);
                                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showORA_ACO_FC}",
                                                                   "Y");

                                    }else if("ORA_ACO_DYNAMIC_COMBO".equals(mShoppingCartItemType)){

                                    mDynamicComboCount += 1;
                                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.countORA_ACO_DYNAMIC_COMBO}",
                                                                       mDynamicComboCount);
                                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showORA_ACO_DYNAMIC_COMBO}",
                                                                   "Y");                     

                                    }else if("ORA_ACO_REBATE_DISCOUNT".equals(mShoppingCartItemType)){

                                    mRebateComboCount += 1;
                                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.countORA_ACO_REBATE_DISCOUNT}",
                                                                       mRebateComboCount);
                                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showORA_ACO_REBATE_DISCOUNT}",
                                                                   "Y");

                                    }  

                                    // Get Total combo price and number of product per combo deal from Promotion line record
                                    
                                    if (null != mShoppingCartPromoDSDCollection && !mShoppingCartPromoDSDCollection.isEmpty()) {
                                        for (PersistenceObject currentShoppingCartPromoPO: mShoppingCartPromoDSDCollection) {
                                            String mPromotionId = (String)currentShoppingCartPromoPO.get(
                                                "Promotion_Id___ORACO__Tgt___ORACO__Promotion_cTo__ORACO__ShoppingCartPromo_c");
                                            // if promotion ID matches for an row item
                                            // get the transient 
                                            if (mShoppingCartPromotionId.equals(mPromotionId)) {
                                                String mTrasientData =
                                                    (String)currentShoppingCartPromoPO.getTransientData();
                                                if (null != mTrasientData) {
                                                    JSONObject mTransientJson =
                                                        Utility.readJsonFromString(mTrasientData);
                                                    String mTotalComboPrice =
                                                        (String)mTransientJson.get("TotalComboPrice");
                                                    String mTotalNumberOfProducts =
                                                        (String)mTransientJson.get("TotalNumberOfProducts");
                                                    mShoppingCartItemPO.putXXX("TotalComboPrice",
                                                                               mTotalComboPrice);
                                                    mShoppingCartItemPO.putXXX("TotalNumberOfProducts",
                                                                               mTotalNumberOfProducts);

                                                }
                                                break;
                                            }


                                        }
                                    }

                                }

                        }

                    }
                } 

                // The total adds only the per-type product counts, not the combo line counters, so
                // it matches the sum of the filter labels built below. Lines whose ID is missing
                // from the transient type map add nothing to any counter.
                int mTotalCount = mListPriceCount + mFixedDiscountCount + 
                                    mFixedComboProductCount +mDynamicComboProductCount +
                                    mVolumeDiscountStairProductCount +
                                    mRebateComboProductCount +
                                    mVolumeDiscountStepProductCount;
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.AllFilterTotalCount}",
                                              mTotalCount);
                String mFilterName =
                    CommonUtilBean.getMessage("MenuItem.All2") +
                    "(" + mTotalCount + ")";
                SelectItem mSelectItem =
                    new SelectItem("ALL", mFilterName);
                // The "ALL" entry is always first. Type filters follow in a fixed order and appear
                // only when their count is above zero.
                mShoppingCartFilterCodes.add(mSelectItem);
                // This list records which filter codes exist for this cart. It is used to check
                // that the previously selected filter is still valid.
                ArrayList<String> newShoppingCartFilterList = new ArrayList<String>();
                if(mListPriceCount > 0){
                mFilterName =
                    CommonUtilBean.getMessage("OLabel.ListPriceProducts") +
                    "(" + mListPriceCount + ")";
                mSelectItem =
                        new SelectItem("LIST_PRICE_PRODUCTS", mFilterName);
                mShoppingCartFilterCodes.add(mSelectItem);
                newShoppingCartFilterList.add("LIST_PRICE_PRODUCTS");
                }

                if(mFixedDiscountCount > 0){
                mFilterName =
                    CommonUtilBean.getMessage("OLabel.FixedPromotions") +
                    "(" + mFixedDiscountCount + ")";
                mSelectItem =
                        new SelectItem("ORA_ACO_FD", mFilterName);
                mShoppingCartFilterCodes.add(mSelectItem);
                newShoppingCartFilterList.add("ORA_ACO_FD");
                }

                if(mFixedComboProductCount > 0){
                    mFilterName =
                        CommonUtilBean.getMessage("OLabel.FixedComboPromotions") +
                        "(" + mFixedComboProductCount + ")";
                    mSelectItem =
                            new SelectItem("ORA_ACO_FC", mFilterName);
                    mShoppingCartFilterCodes.add(mSelectItem);
                    newShoppingCartFilterList.add("ORA_ACO_FC");
                    }

                if(mDynamicComboProductCount > 0){
                    mFilterName =
                        CommonUtilBean.getMessage("OLabel.DynamicComboPromotions") +
                        "(" + mDynamicComboProductCount + ")";
                    mSelectItem =
                            new SelectItem("ORA_ACO_DYNAMIC_COMBO", mFilterName);
                    mShoppingCartFilterCodes.add(mSelectItem);
                    newShoppingCartFilterList.add("ORA_ACO_DYNAMIC_COMBO");
                    }

                if(mVolumeDiscountStairProductCount > 0){
                mFilterName =
                    CommonUtilBean.getMessage("OLabel.StairPromotions") +
                    "(" + mVolumeDiscountStairProductCount + ")";
                mSelectItem =
                        new SelectItem("ORA_ACO_VD_STAIR",mFilterName);
                mShoppingCartFilterCodes.add(mSelectItem);
                newShoppingCartFilterList.add("ORA_ACO_VD_STAIR");
                }

                if(mVolumeDiscountStepProductCount > 0){
                mFilterName =
                    CommonUtilBean.getMessage("OLabel.StepPromotions") +
                    "(" + mVolumeDiscountStepProductCount + ")";
                mSelectItem =
                        new SelectItem("ORA_ACO_VD_STEP", mFilterName);
                mShoppingCartFilterCodes.add(mSelectItem);
                newShoppingCartFilterList.add("ORA_ACO_VD_STEP");
                }

                if(mRebateComboProductCount > 0){
                mFilterName =
                    CommonUtilBean.getMessage("OLabel.RebatePromotions") +
                    "(" + mRebateComboProductCount + ")";
                mSelectItem =
                        new SelectItem("ORA_ACO_REBATE_DISCOUNT", mFilterName);
                mShoppingCartFilterCodes.add(mSelectItem);
                newShoppingCartFilterList.add("ORA_ACO_REBATE_DISCOUNT");
                }


                AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartFilterList}",
                                              mShoppingCartFilterCodes);
                String defalutSelectedFilter = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.ShoppingCartFilterName}");
                // A selected filter is kept only if this cart still has lines of that type.
                // Otherwise, or when none was selected, the selection falls back to "ALL".
                if(null != defalutSelectedFilter){
                if (null != newShoppingCartFilterList && newShoppingCartFilterList.contains(defalutSelectedFilter)) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartFilterName}",
                                                  defalutSelectedFilter);
                } else {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartFilterName}",
                                                  "ALL");
                }
                }else{
                   AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartFilterName}",
                                                             "ALL"); 
                }
                
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.fromSourceforTaxCalculation}",fromSource);
                String tabletAccess = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");
                // The calculation input buffer is built only for tablet access, using the price
                // book row, which may be null, and the account found above.
                if("Y".equals(tabletAccess))
                populateInputOPABufferforSC(priceBookPO,curAccount,mShoppingCartItemCollection,recordName);
                // The collection is put back after the loop so that the transient attributes set
                // on each line are visible to bindings.
                super.put("__ORACO__ShoppingCartDSD_cDetail",
                          mShoppingCartDSDCollection);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return value;
    }

  
}
