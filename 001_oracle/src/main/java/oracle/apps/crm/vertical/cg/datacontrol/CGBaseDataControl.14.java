package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.UnknownTypeException;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {
  
  // Generating human readable names for records created in Offline mode
  private AppUtilBean appUtilBean = new AppUtilBean();

  //Logging    
  private final Class LOG_CLASS = this.getClass(); 
  
  /**
   * Creates a new shopping cart record for the given account and returns the header row.
   *
   * <p>Generates a new shopping cart header object with default values and a
   * merchandising material copy of it, adds both to a collection, and commits it.
   *
   * @param pAccountId account id for shopping cart
   * @param pAccountName account name for shopping cart
   * @param pCurrencyCode currency code for shopping cart
   * @param pContactName contact name for shopping cart
   * @param pContactId contact id for shopping cart
   * @return PersistenceObject representing the newly-created shopping cart header
   */
  public PersistenceObject createShoppingCartDSDForAccount(String pAccountId, 
                                                           String pAccountName, 
                                                           String pCurrencyCode,
                                                           String pContactName, 
                                                           String pContactId) {
    // Logging
    final String LOG_METHOD = "createShoppingCartDSDForAccount()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    TypeLibrary tlib = TypeLibrary.getInstance(); 
    JSONObject empty = Utility.readJsonFromString("{}");       
    CollectionOfPersistenceObjects mShoppingCartDSDCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__ShoppingCartDSD_cDetail"));
    try {  
      // The cart starts from an empty JSON object, so only the fields put below are set.
      PersistenceObject mNewShoppingCartDSDRecord = new PersistenceObject(tlib.getTypeDefinition("__ORACO__ShoppingCartDSD_cDetail"), empty, true);        
      // Set the New record marker to true so as to create a new record   
      mNewShoppingCartDSDRecord.setNewObject(true);     
      //  Set default values
      mNewShoppingCartDSDRecord.putXXX("__ORACO__TotalAmount_c", BigDecimal.ZERO);
      mNewShoppingCartDSDRecord.putXXX("__ORACO__TotalDiscount_c",BigDecimal.ZERO);
      mNewShoppingCartDSDRecord.putXXX("__ORACO__Currency_c", pCurrencyCode);
      mNewShoppingCartDSDRecord.putXXX("__ORACO__Account_Id_c",pAccountId);       
      mNewShoppingCartDSDRecord.putXXX("__ORACO__Account_c",pAccountName);  
      // Records created offline have no server name yet, so a readable local name is generated
      // here.
      mNewShoppingCartDSDRecord.putXXX("RecordName", appUtilBean.generateRecordName());     
      // The cart name defaults to the account name.
      mNewShoppingCartDSDRecord.putXXX("__ORACO__Name_c",pAccountName);
      mNewShoppingCartDSDRecord.put("__ORACO__OrderContact_c",pContactName);
      mNewShoppingCartDSDRecord.putXXX("__ORACO__OrderContact_Id_c",
          pContactId);          
      
      // Taxes
      mNewShoppingCartDSDRecord.putXXX("__ORACO__Tax1_c", BigDecimal.ZERO);
      mNewShoppingCartDSDRecord.putXXX("__ORACO__Tax2_c", BigDecimal.ZERO);
      mNewShoppingCartDSDRecord.putXXX("__ORACO__Tax3_c", BigDecimal.ZERO);
      mNewShoppingCartDSDRecord.putXXX("__ORACO__Tax4_c", BigDecimal.ZERO);
      mNewShoppingCartDSDRecord.putXXX("__ORACO__Tax5_c", BigDecimal.ZERO);
      mNewShoppingCartDSDRecord.putXXX("__ORACO__Tax6_c", BigDecimal.ZERO);
      mNewShoppingCartDSDRecord.putXXX("__ORACO__Tax7_c", BigDecimal.ZERO);
      mNewShoppingCartDSDRecord.putXXX("__ORACO__Tax8_c", BigDecimal.ZERO);
      mNewShoppingCartDSDRecord.putXXX("__ORACO__Tax9_c", BigDecimal.ZERO);
      mNewShoppingCartDSDRecord.putXXX("__ORACO__Tax10_c", BigDecimal.ZERO);
      mNewShoppingCartDSDRecord.putXXX("__ORACO__TotalTaxAmount_c", BigDecimal.ZERO);
      mNewShoppingCartDSDRecord.putXXX("__ORACO__TotalAmountWithTax_c", BigDecimal.ZERO);          
      // Index 0 is the record returned to the caller.
      mShoppingCartDSDCollection.add(0,mNewShoppingCartDSDRecord);         
      // The clone is taken after every default is set, so the merchandising cart starts with the
      // same account, contact, currency and zero totals.
      PersistenceObject merchMAterialShoppingCart =
          (PersistenceObject)mNewShoppingCartDSDRecord.clone();
      //Adding material shoping cart type
      merchMAterialShoppingCart.putXXX("__ORACO__ShoppingCartType_c","ORA_ACO_SHOPCART_TYPE_MERCH");                 
      // The merchandising copy sits at index 1. Index 0 stays the plain cart that this method
      // returns.
      mShoppingCartDSDCollection.add(1,merchMAterialShoppingCart);          
      // Both carts are committed together as one collection under the detail type name.
      super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);          
      super.commitType("__ORACO__ShoppingCartDSD_cDetail", false);
    } catch (Exception ex) {    
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex); 
    } 
    // Returns the plain cart, not the merchandising one.
    return (PersistenceObject)mShoppingCartDSDCollection.get(0);
  }

  /**
   * Fetches List Price and Currency Code for a product associated with an Account
   *
   * <p>Queries account price book for the details of the passed in Account ID.
   * Returns List Price and Currency Code in a Map.
   *
   * @param pAccountId account id for price book lookup
   * @param pProductId product id for which pricing is to be fetched
   * @return HashMap containing OrganizationName, ProductAssortmentId, CurrencyCode, ListPrice and PriceUOMCode (if available) for given account and product combination
   */

  public HashMap<String, String> fetchListPriceAndCurrencyCodeFromAccountPriceBook(String pAccountId,
                                                                                   String pProductId) {
    // Logging
    final String LOG_METHOD = "fetchListPriceAndCurrencyCodeFromAccountPriceBook()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    HashMap<String, String> mPriceBookHashMap = null;
    String mListPrice;
    String mCurrencyCode;
    String mAccountName;
    String mPriceUOMCode;
    String mProductAssortment;
    mListPrice = null;
    mCurrencyCode = null;
    mAccountName = null;
    mPriceUOMCode = null;
    mProductAssortment = null;

    mPriceBookHashMap = new HashMap<String, String>();
    try {

      // The offline cache holds the price book item lists read further down.
      OfflineCache mOfflineCache = new OfflineCache();
      TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
      TypeDefinition mTypeDef = null;

      // Set PageFlow SCope Payload
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}", pAccountId);
      // Named Query
      ArrayList<String> mQueryNames = new ArrayList<String>();
      // For now pass default Qury Name
      mQueryNames.add("default");
      final int FETCH_BEGIN_ROW = 0;
      // Number of records to be fetched from 0
      final int FETCH_END_ROW = 1;
      // Set the fetch source
      final String mDataFetchSource = getDataFetchPolicy();
      fetchObjects("OrganizationFewerDetail", mQueryNames, FETCH_BEGIN_ROW, FETCH_END_ROW, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(mDataFetchSource));

      // Get fetched Result
      CollectionOfPersistenceObjects mAllAccountRecords =
        (CollectionOfPersistenceObjects)super.get("OrganizationFewerDetail");
      //Null and empty values handled. If where clause does not pass for any account, then null value will be returned for that account, so there won't be any exception.

      if (null == mAllAccountRecords || mAllAccountRecords.isEmpty()) {
        // With no account row, the map is returned empty.
        return mPriceBookHashMap;
      }

      // Parse Records and get first row
      PersistenceObject mCurrentAccount = (PersistenceObject)mAllAccountRecords.get(0);
      // Parse for PriceBook Id Field in metadata
      String mPriceBookId =
        (String)mCurrentAccount.get("OrganizationDEO___ORACO__PriceBook_Id_c");
      // Fetch Offline Cache for Price Book Item List
      String mPriceBookKeyValue = mOfflineCache.getPreference("PriceBookDetails_" + mPriceBookId);
      // Fetch Account  Name
      mAccountName = (String)mCurrentAccount.get("OrganizationName");
      mProductAssortment =
          (String)mCurrentAccount.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
      // Set in HashMap
      mPriceBookHashMap.put("OrganizationName", mAccountName);
      // Set in HashMap
      mPriceBookHashMap.put("ProductAssortmentId", mProductAssortment);

      // Fetch Currency Code
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.priceBookId}", mPriceBookId);
      ArrayList<String> mPriceBookQNames = new ArrayList<String>();
      mPriceBookQNames.add("searchByPriceBookId");
      // Up to 500 rows may be fetched, but only the first row's currency is used.
      fetchObjects("priceBookHeadersMaster", mPriceBookQNames, 0, 499, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      // Get fetched Result
      CollectionOfPersistenceObjects mPriceBookCollection =
        (CollectionOfPersistenceObjects)super.get("priceBookHeadersMaster");
      //Null and empty values handled. If where clause does not pass for any account, then null value will be returned for that account, so there won't be any exception.
      if (null == mPriceBookCollection || mPriceBookCollection.isEmpty()) {
        // Returning here keeps OrganizationName and ProductAssortmentId but omits CurrencyCode,
        // ListPrice and PriceUOMCode.
        return mPriceBookHashMap;
      }
      // Parse Records and get first row
      PersistenceObject mPriceBookCurrentRow = (PersistenceObject)mPriceBookCollection.get(0);

      mCurrencyCode = (String)mPriceBookCurrentRow.get("CurrencyCode");
      // Set in HashMap
      mPriceBookHashMap.put("CurrencyCode", mCurrencyCode);

      // Price book item list is only read when it is present in the offline cache
      if (null != mPriceBookKeyValue && !mPriceBookKeyValue.isEmpty()) {
        JSONObject mPriceBookJSONObject = Utility.readJsonFromString(mPriceBookKeyValue);
        // Parse Price Book String and fetch list price for the passed product id
        if (null != mPriceBookJSONObject && mPriceBookJSONObject.has(mPriceBookId)) {
          JSONObject mPriceBookItemListJSONObject =
            mPriceBookJSONObject.getJSONObject(mPriceBookId);
          if (null != mPriceBookItemListJSONObject && mPriceBookItemListJSONObject.has(pProductId)) {
            JSONObject priceBookItemJSONObject =
              mPriceBookItemListJSONObject.getJSONObject(pProductId);
            if (priceBookItemJSONObject instanceof JSONObject) {

              // A non-string value here throws ClassCastException. The general catch then returns
              // the map with only the keys already put.
              mListPrice = (String)priceBookItemJSONObject.get("ListPrice");
              mPriceUOMCode = (String)priceBookItemJSONObject.get("PriceUOMCode");
              // Set in HashMap
              mPriceBookHashMap.put("ListPrice", mListPrice);
              mPriceBookHashMap.put("PriceUOMCode", mPriceUOMCode);

            }

          }
        }
      }
    } catch (UnknownTypeException ute) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD,
                                      ute);
    } 
    catch (Exception e) {

      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);

    }
    // The early returns above skip this exit log.
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    // Return Hash Map
    return mPriceBookHashMap;
  }
  /**
   * Calculates discount and quantity range for a volume discount promotion
   *
   * <p>For a given volume discount promotion, calculates the discount percentage or amount that
   * will be applied, as well as the string representation of the quantity range that the
   * given quantity falls within.
   *
   * @param pPromotionId promotion ID  of volume discount promotion
   * @param pDiscountMethodType percentage or amount based discount calculation; either 'ORA_ACO_DISCOUNT_PERCENTAGE' or 'ORA_ACO_DISCOUNT_AMOUNT'
   * @param pTotalQuantity quantity of the product
   * @return HashMap containing 'DiscountPercentage' or 'DiscountAmount', and for step promotions
   *                            'DiscountMaxQuantity' and 'DiscountRangeString' (e.g., '0 - 10')
   */
  public HashMap<String, String> calculateDiscountAndRangeForQuantityOfVolDiscPromotion(String pPromotionId, 
                                                                                        String pDiscountMethodType,
                                                                                        String pTotalQuantity) {

    HashMap<String, String> mDiscountAndRangeMap = new HashMap<String, String>();

    // Convert total Quantity String from Product Details Page to Integer Value 
    Integer mTotalQuantity = Integer.parseInt(pTotalQuantity);

    // Set PageFlow Scope Variable 
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.promotionId}", pPromotionId);
    // Fetch the corresponding individual promotion details
    // Named Query
    ArrayList<String> mQueryNames = new ArrayList<String>();
    // For now pass default Qury Name
    mQueryNames.add("default");
    final int FETCH_BEGIN_ROW = 0;
    // Only the first record is fetched
    final int FETCH_END_ROW = 1;
    final String mDataFetchSource = getDataFetchPolicy();
    fetchObjects("__ORACO__Promotion_cDetail", mQueryNames, FETCH_BEGIN_ROW, FETCH_END_ROW, "default",
                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(mDataFetchSource));
    CollectionOfPersistenceObjects currentPromotionCollection =
      (CollectionOfPersistenceObjects)super.get("__ORACO__Promotion_cDetail");
    // If no promotion is found, the map is returned empty.
    if (null != currentPromotionCollection && !currentPromotionCollection.isEmpty()) {
      PersistenceObject currentPromotionPO = (PersistenceObject)currentPromotionCollection.get(0);
      ArrayList<PersistenceObject> mDiscountRanegeCollection =
        (ArrayList<PersistenceObject>)currentPromotionPO.get("__ORACO__DiscountRangeCollection_c");
      // sort the list by ascending
      mDiscountRanegeCollection = sortPromotionDetailCollection(mDiscountRanegeCollection);
      String volDiscountType = (String)currentPromotionPO.get("__ORACO__VolumeDiscountType_c");
      int discRangeIndex = 0;
      // With no discount ranges, the map is returned empty.
      if (null != mDiscountRanegeCollection && mDiscountRanegeCollection.size() > 0) {
        if ("ORA_ACO_DISCOUNT_PERCENTAGE".equals(pDiscountMethodType)) {
          for (int i = 0; i < mDiscountRanegeCollection.size(); i++) {
            PersistenceObject mDiscountRanegPO = mDiscountRanegeCollection.get(i);
            String minQtyStr = (String)mDiscountRanegPO.get("__ORACO__MinimumQuantity_c");
            if (null == minQtyStr || "".equals(minQtyStr))
              minQtyStr = "0";
            String maxQtyStr = (String)mDiscountRanegPO.get("__ORACO__MaximumQuantity_c");
            if (null == maxQtyStr || "".equals(maxQtyStr))
              maxQtyStr = "99999";
            Integer minQty = new Integer(minQtyStr);
            Integer maxQty = new Integer(maxQtyStr);
            String discPerStr = (String)mDiscountRanegPO.get("__ORACO__DiscountPercentage_c");

            // Ranges are scanned in ascending order and the first one containing the quantity
            // wins. A range that does not contain it still overwrites the discount and index, so
            // when no range matches, the last range's discount and index are kept.
            if (mTotalQuantity < minQty || mTotalQuantity > maxQty) {
              discRangeIndex = i;
              mDiscountAndRangeMap.put("DiscountPercentage", discPerStr);
            } else {
              // For ranges 0-10, 11-20 and 21-99999 with quantity 15, this hits i = 1. The index
              // drops back to 0, the last fully reached step. Quantity 20 equals the max, so the
              // index stays at 1.
              mDiscountAndRangeMap.put("DiscountPercentage", discPerStr);
              if (i == 0)
                discRangeIndex = 0;
              if (i > 0)
                discRangeIndex = i - 1;
              // Reaching a range's exact maximum counts as completing that step, so its own index
              // is kept instead of the previous one.
              if (mTotalQuantity.compareTo (maxQty) == 0)
                discRangeIndex = i;
              break;
            }
          }
          // Printing Range as part of Details only for volume step case and not for tiered case as there will be no ambiguity in tiered case
          if ("ORA_ACO_VD_STEP".equals(volDiscountType)) {
            for (int j = 0; j < mDiscountRanegeCollection.size(); j++) {
              if (j == discRangeIndex) {
                PersistenceObject mDiscountRanegPO = mDiscountRanegeCollection.get(j);
                String discPerStr = (String)mDiscountRanegPO.get("__ORACO__DiscountPercentage_c");
                String minQtyStr = (String)mDiscountRanegPO.get("__ORACO__MinimumQuantity_c");
                if (null == minQtyStr || "".equals(minQtyStr))
                  minQtyStr = "0";
                String maxQtyStr = (String)mDiscountRanegPO.get("__ORACO__MaximumQuantity_c");
                if (null == maxQtyStr || "".equals(maxQtyStr))
                  maxQtyStr = "0";
                Integer maxQty = new Integer(maxQtyStr);     
                String discRangeStr = "";
                // The step range is shown only once the quantity has reached that range's maximum.
                // With the ranges above and quantity 15, index 0 has max 10, so the result is "0 -
                // 10". If the quantity is below the max, the whole map is cleared, including the
                // discount found by the first loop.
                if (mTotalQuantity >= maxQty) {
                  discRangeStr = minQtyStr + " - " + maxQtyStr;
                  if (null == maxQtyStr || "".equals(maxQtyStr))
                    discRangeStr = minQtyStr + " or more";
                  mDiscountAndRangeMap.put("DiscountPercentage", discPerStr);
                  mDiscountAndRangeMap.put("DiscountMaxQuantity", maxQtyStr);
                  mDiscountAndRangeMap.put("DiscountRangeString", discRangeStr);
                } else {
                  // Clearing leaves the caller with an empty map, the same result as when no
                  // promotion or range exists.
                  mDiscountAndRangeMap.clear();
                }
                break;
              }
            }
          }
        } else if ("ORA_ACO_DISCOUNT_AMOUNT".equals(pDiscountMethodType)) {
          for (int k = 0; k < mDiscountRanegeCollection.size(); k++) {
            PersistenceObject mDiscountRanegPO = mDiscountRanegeCollection.get(k);
            String minQtyStr = (String)mDiscountRanegPO.get("__ORACO__MinimumQuantity_c");
            if (null == minQtyStr || "".equals(minQtyStr))
              minQtyStr = "0";
            String maxQtyStr = (String)mDiscountRanegPO.get("__ORACO__MaximumQuantity_c");
            if (null == maxQtyStr || "".equals(maxQtyStr))
              maxQtyStr = "99999";
            Integer minQty = new Integer(minQtyStr);
            Integer maxQty = new Integer(maxQtyStr);
            String discPerStr = (String)mDiscountRanegPO.get("__ORACO__DiscountAmount_c");

            // Same selection rule as the percentage branch, but the amount field goes under the
            // "DiscountAmount" key.
            if (mTotalQuantity < minQty || mTotalQuantity > maxQty) {
              discRangeIndex = k;
              mDiscountAndRangeMap.put("DiscountAmount", discPerStr);
            } else {
              mDiscountAndRangeMap.put("DiscountAmount", discPerStr);
              if (k == 0)
                discRangeIndex = 0;
              if (k > 0)
                discRangeIndex = k - 1;
              // Exact equality with the maximum keeps the current step, as in the percentage
              // branch.
              if (mTotalQuantity.compareTo(maxQty) == 0)
                discRangeIndex = k;
              break;
            }
          }
          // Printing Range as part of Details only for volume step case and not for tiered case as there will be no ambiguity in tiered case
          if ("ORA_ACO_VD_STEP".equals(volDiscountType)) {
            for (int l = 0; l < mDiscountRanegeCollection.size(); l++) {
              if (l == discRangeIndex) {
                PersistenceObject mDiscountRanegPO = mDiscountRanegeCollection.get(l);
                String discPerStr = (String)mDiscountRanegPO.get("__ORACO__DiscountAmount_c");
                String minQtyStr = (String)mDiscountRanegPO.get("__ORACO__MinimumQuantity_c");
                if (null == minQtyStr || "".equals(minQtyStr))
                  minQtyStr = "0";
                String maxQtyStr = (String)mDiscountRanegPO.get("__ORACO__MaximumQuantity_c");
                if (null == maxQtyStr || "".equals(maxQtyStr))
                  maxQtyStr = "0";
                Integer maxQty = new Integer(maxQtyStr);
                String discRangeStr = "";
                // Same display rule as the percentage step case: the range shows only when the
                // quantity is at or above the chosen range's maximum; otherwise the map is
                // cleared.
                if (mTotalQuantity >= maxQty) {
                  discRangeStr = minQtyStr + " - " + maxQtyStr;
                  if (null == maxQtyStr || "".equals(maxQtyStr))
                    discRangeStr = minQtyStr + " or more";
                  mDiscountAndRangeMap.put("DiscountAmount", discPerStr);
                  mDiscountAndRangeMap.put("DiscountMaxQuantity", maxQtyStr);
                  mDiscountAndRangeMap.put("DiscountRangeString", discRangeStr);
                } else {
                  mDiscountAndRangeMap.clear();
                }
                break;
              }
            }
          }
        }

      }
    }

    return mDiscountAndRangeMap;
  }
}
