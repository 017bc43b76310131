package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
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

/**
 * Base data control that adds the consumer goods shopping cart operations to the generic mobile
 * persistence data control.
 */
public class CGBaseDataControl extends BaseMobileDataControl {
  private final Class LOG_CLASS =
    this.getClass();

  /*
   * This method applies a dynamic combo promotion item to the shopping cart, either by updating the
   * matching cart line or by adding a new one, then saves and recalculates the cart.
   */
  public HashMap<String,String> applyDynamicComboPromotionProductsToShoppingCart(String pAccountId,
                                                                                 String pDynamicComboType,
                                                                                 HashMap pDynamicComboHashMap,
                                                                                 PersistenceObject pDynamicComboItemPO,
                                                                                 String pQuantity,
                                                                                 StringBuilder scriptOutcomeMsgs) {
    String LOG_METHOD ="applyDynamicComboPromotionProductsToShoppingCart()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    HashMap<String,String> mShoppingCartPromoHashMap = new HashMap<String,String>();
    try {

      // The account id is placed in page flow scope before the fetch that follows.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartAccountId}", pAccountId);

      ArrayList<String> queryNames = new ArrayList<String>();
      /* pass default instead of empty string */
      queryNames.add("default");

      // Only the first record (range 0 to 1) of the cart detail is fetched for the account set
      // just above.
      fetchObjects("__ORACO__ShoppingCartDSD_cDetail", queryNames, 0, 1, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects mShoppingCartDSDCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");
      // Check in shopping if it doesn't exists then create new shopping cart DSD record
      if (null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty()) {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}", pAccountId);

        ArrayList<String> queryNameAccount = new ArrayList<String>();
        /* pass default instead of empty string */
        queryNameAccount.add("default");

        fetchObjects("OrganizationFewerDetail", queryNameAccount, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects mAllAccountRecords =
          (CollectionOfPersistenceObjects)super.get("OrganizationFewerDetail");
        // If Shopping cart not exist then create new shopping cart with Account details
        for (PersistenceObject mCurrentAccount : mAllAccountRecords) {
          String mAccountId = (String)mCurrentAccount.get("PartyId");
          String mAccountName = (String)mCurrentAccount.get("OrganizationName");
          String mCurrencyCode = (String)mCurrentAccount.get("CurrencyCode");
          String mContactName = (String)mCurrentAccount.get("PrimaryContactName");
          String mContactId = (String)mCurrentAccount.get("PrimaryContactPartyId");
          // Each account row is inserted at index 0, and the cart at index 0 is the one used
          // below. With several rows, the last account in the loop therefore becomes the cart.
          mShoppingCartDSDCollection.add(0,
                                         createShoppingCartDSDForAccount(mAccountId, mAccountName,
                                                                        mCurrencyCode,
                                                                        mContactName, mContactId));
        }
      }


      PersistenceObject mShoppingCartDSDPO = (PersistenceObject)mShoppingCartDSDCollection.get(0);
      String mShoppingCartDSDId = (String)mShoppingCartDSDPO.get("Id");
      String mCurrencyCode = (String)mShoppingCartDSDPO.get("__ORACO__Currency_c");
      String mTransientData = (String)mShoppingCartDSDPO.getTransientData();
      String mShoppingCartTypeMap = null;
      HashMap<String, String> mShoppngCartItemType = new HashMap<String, String>();
      mShoppngCartItemType.clear();
      // The cart's transient data may carry a SHOPPING_CART_TYPE_MAP. Its entries are loaded first
      // so that the type map written back keeps earlier lines.
      if (null != mTransientData) {
        JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
        if (mTransientJson.has("SHOPPING_CART_TYPE_MAP")) {
          String mShoppingCartJSONString = (String)mTransientJson.get("SHOPPING_CART_TYPE_MAP");
          mShoppngCartItemType.putAll(HashMapOfShoppingCartTransient(mShoppingCartJSONString));
        }

      }
      //Fetch Dynamic Promotion Hashmap values
      String mRequiredQuantity = (String)pDynamicComboHashMap.get("__ORACO__RequiredQty_c");
      String mPromotionId = (String)pDynamicComboHashMap.get("__ORACO__Promotion1_Id_c");
      String mPromotionName = (String)pDynamicComboHashMap.get("__ORACO__Promotion1_c");
      String mComboGroupName = (String)pDynamicComboHashMap.get("__ORACO__Name_c");
      String mComboGroupId = (String)pDynamicComboHashMap.get("Id");
      //Fetch Dynamic Promotion Item Values
      String mRecordName = (String)pDynamicComboItemPO.get("__ORACO__Name_c");
      String mUOMValue = (String)pDynamicComboItemPO.get("__ORACO__UOMValue_c");
      String mProductId = (String)pDynamicComboItemPO.get("__ORACO__Product_Id_c");
      String mProductName = (String)pDynamicComboItemPO.get("__ORACO__Product_c");
      String mDiscountMethod = (String)pDynamicComboItemPO.get("__ORACO__DiscountMethod_c");
      String mDiscountPercentage = (String)pDynamicComboItemPO.get("__ORACO__Discount_c");
      String mDiscountAmount = (String)pDynamicComboItemPO.get("__ORACO__DiscountAmount_c");
      String mDiscountPrice = (String)pDynamicComboItemPO.get("__ORACO__DiscountedPrice_c");
      String mSKU = (String)pDynamicComboItemPO.get("__ORACO__SKU_c");

      //fetch List Price and Currency COde
      HashMap mListPriceAndCurrecyCode =
        fetchListPriceAndCurrencyCodeFromAccountPriceBook(pAccountId, mProductId);
      HashMap<String, String> mProductUOMCodeHashMap =
        fetchProductUOMCodeFromAssortmentLine(pAccountId, mProductId);
      String mShoppingCartItemId = null;
      String mProductUOMCOde = null;
      String ListPrice = null;
      String mPriceBookUOMCode = null;
      BigDecimal mListPrice = BigDecimal.ZERO;
      BigDecimal mRequiredQuantityBD = BigDecimal.ZERO;
      BigDecimal mQuantityBD = BigDecimal.ZERO;
      BigDecimal mDiscountPercentageBD = BigDecimal.ZERO;
      BigDecimal mDiscountAmountBD = BigDecimal.ZERO;
      BigDecimal mDiscountPriceBD = BigDecimal.ZERO;
      BigDecimal mProductDiscountedPrice = BigDecimal.ZERO;
      BigDecimal mTotalDiscount = BigDecimal.ZERO;
      BigDecimal mFinalTotalQuantityBD = BigDecimal.ZERO;
      BigDecimal mTotalPrice = BigDecimal.ZERO;

      /* Source flag used by the tax calculation of the shopping cart and its lines */
      String fromSource = "shoppingCart";
      // The source flag is placed in page flow scope before any tax call, since the tax helpers
      // receive fromSource.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.fromSourceforTaxCalculation}", fromSource);

      if (null != mListPriceAndCurrecyCode && mListPriceAndCurrecyCode.size() > 0) {
        if (mListPriceAndCurrecyCode.containsKey("PriceUOMCode"))
          mPriceBookUOMCode = (String)mListPriceAndCurrecyCode.get("PriceUOMCode");
        if (mListPriceAndCurrecyCode.containsKey("ListPrice")) {
          ListPrice = (String)mListPriceAndCurrecyCode.get("ListPrice");
          if (null != ListPrice) {
            mListPrice = new BigDecimal(ListPrice);
          }
        }
      }
      if (null != mProductUOMCodeHashMap && mProductUOMCodeHashMap.size() > 0 &&
          mProductUOMCodeHashMap.containsKey("__ORACO__UOMCode_c")) {
        mProductUOMCOde = mProductUOMCodeHashMap.get("__ORACO__UOMCode_c");
      }

      //Check UOM Code validation
      Boolean mUOMValidationSuccess =
        validateProductUOMAngaistPricebookUOM(mProductUOMCOde, mPriceBookUOMCode);
      // These two keys are set before any validation, so callers always receive them.
      mShoppingCartPromoHashMap.put("ShoppingCartId", mShoppingCartDSDId);
      mShoppingCartPromoHashMap.put("PromotionId", mPromotionId);

      if (null != mRequiredQuantity && !mRequiredQuantity.isEmpty()) {
        mRequiredQuantityBD = new BigDecimal(mRequiredQuantity);
      }
      if (null != pQuantity && !pQuantity.isEmpty()) {
        mQuantityBD = new BigDecimal(pQuantity);
      }


      //Discount Method = > DiscountPercentage
      if ("ORA_ACO_DISCOUNT_PERCENTAGE".equals(mDiscountMethod)) {
        if (null != mDiscountPercentage && !mDiscountPercentage.isEmpty()) {
          // The percentage method stores the discount as a fraction, so it is scaled to a percent
          // here. For example, 0.15 becomes 15.00. This value is later compared against the
          // percent kept on existing cart lines.
          mDiscountPercentageBD = new BigDecimal(mDiscountPercentage).multiply(new BigDecimal("100"));

        }
      }
      //Discount Method = > DiscountAmount
      else if ("ORA_ACO_DISCOUNT_AMOUNT".equals(mDiscountMethod)) {

        // Caculate discount percentage -
        if (null != mDiscountAmount && !mDiscountAmount.isEmpty()) {
          mDiscountAmountBD = new BigDecimal(mDiscountAmount);

          // Compute Discount percentage
          if (mListPrice.compareTo(BigDecimal.ZERO) != 0) {
            // Converts a fixed amount off into a percent of the list price. For example, 2.50 off
            // a list price of 10 gives 0.25000, then 25.00000, and the setScale and strip below
            // turn it into 25. If the list price is zero, the percent stays 0 and no division
            // takes place.
            mDiscountPercentageBD = mDiscountAmountBD.divide(mListPrice, 5, RoundingMode.HALF_UP);
            mDiscountPercentageBD =
                mDiscountPercentageBD.multiply(new BigDecimal("100"));
          }
          // The result is rounded to two places and its trailing zeros are dropped, so that
          // numerically equal discounts match existing lines. Because stripTrailingZeros can give
          // an exponent form such as 2.5E+1, values written to fields use toPlainString.
          mDiscountPercentageBD =
              mDiscountPercentageBD.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();

        }

      }
      //Discount Method => DiscountPrice
      else if ("ORA_ACO_DISCOUNT_PRICE".equals(mDiscountMethod)) {

        // Calculate discount percentage
        if (null != mDiscountPrice && !mDiscountPrice.isEmpty()) {
          mDiscountPriceBD = new BigDecimal(mDiscountPrice);

          // Compute Discount percentage by dividing the (List Price - Discount Price ) with the List Price then multiply 100
          if (mListPrice.compareTo(BigDecimal.ZERO) != 0) {
            // Derives the percent from a target price. For example, list 10 and price 7.5 give 2.5
            // / 10 = 0.25000, which becomes 25.
            mDiscountPercentageBD = mListPrice.subtract(mDiscountPriceBD);
            mDiscountPercentageBD = mDiscountPercentageBD.divide(mListPrice, 5, RoundingMode.HALF_UP);
            mDiscountPercentageBD =
                mDiscountPercentageBD.multiply(new BigDecimal("100"));
          }

          mDiscountPercentageBD =
              mDiscountPercentageBD.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        }
      }
      //Check UOM Code match
      if (mUOMValidationSuccess) {
        // The flag is set before saving. It is removed only when the before-save event vetoes the
        // save. An exception in the block below is logged and swallowed, and the flag stays "Y".
        mShoppingCartPromoHashMap.put("CreatedSuccessfully", "Y");

        // Perform operation on shooping cart line on the basis of product,promotionid,combogroup id and discount percentage
        try {
          Boolean mDoesProductExist = Boolean.FALSE;
          ArrayList<PersistenceObject> mExistingShoppingCartItemCollection =
            (ArrayList<PersistenceObject>)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
          String mActivityAccountId =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");

          PersistenceObject curAccount = null;
          PersistenceObject mpriceBookItem = null;
          String taxRule = null;

          String recordName = (String)mShoppingCartDSDPO.get("RecordName");
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.recordName}", recordName);

          ArrayList<String> queryNames2 = new ArrayList<String>();


          // In demo mode the query list stays empty, so the fetch runs with no named query.
          if (!isDemoMode()) {
            queryNames2.add("default");
          }
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", mActivityAccountId);
          fetchObjects("OrganizationDetail", queryNames2, 0, 499, "default",
                       TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
          CollectionOfPersistenceObjects accountCollection =
            (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
          if (!CommonUtilBean.isEmpty(accountCollection)) {
            curAccount = (PersistenceObject)accountCollection.get(0);
          }
          String prodAssortmentId = (String)curAccount.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
          String priceBookId = (String)curAccount.get("OrganizationDEO___ORACO__PriceBook_Id_c");
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.priceBookId}", priceBookId);

          CollectionOfPersistenceObjects priceBookCollection = null;
          PersistenceObject priceBookPO = null;
          if (!priceBookId.isEmpty()) {
            //get price book
            ArrayList<String> queryNames4 = new ArrayList<String>();


            // searchByPriceBookId is used only outside demo mode, with the price book id set in
            // page flow scope above.
            if (!isDemoMode()) {
              queryNames4.add("searchByPriceBookId");
            }
            fetchObjects("priceBookHeadersMaster", queryNames4, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            priceBookCollection = (CollectionOfPersistenceObjects)super.get("priceBookHeadersMaster");

            // An empty price book result is only logged, not treated as an error.
            if (CommonUtilBean.isEmpty(priceBookCollection)) {
              CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                         "Pricebook collection was empty for account " +
                                         mActivityAccountId + " for Shopping cart " +
                                         mShoppingCartDSDId);
            }
          }
          if (null != priceBookCollection && priceBookCollection.size() > 0) {
            priceBookPO = (PersistenceObject)priceBookCollection.get(0);
          }
          taxRule = (String)priceBookPO.get("__ORACO__TaxRule_c");
          // A price book tax rule switches off per-line tax. The cart tax values are set to zero
          // here, and addTaxForHeaderAndLines is skipped further down.
          if (!StringUtils.isEmpty(taxRule))
            populateShoppingCartTaxValToZero(mShoppingCartDSDPO);

          if (null != mExistingShoppingCartItemCollection &&
              mExistingShoppingCartItemCollection.size() > 0) {
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                       " ======= Dynamic Combo Promotion Values ======="
            );
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Product :: " + mProductName + " " +
                                       mProductId + " " + mPromotionId + " " + mComboGroupId + " " +
                                       mDiscountPercentageBD);

            for (PersistenceObject mExistingShoppingCartItem : mExistingShoppingCartItemCollection) {
              String mExistingProductId = (String)mExistingShoppingCartItem.get("__ORACO__Product_Id_c");
              String mExistingPromotionId = null;
              String mExistingComboGroupId = null;
              String mExistingDiscount = null;

              mExistingPromotionId = (String)mExistingShoppingCartItem.get("__ORACO__Promotion1_Id_c");
              mExistingComboGroupId = (String)mExistingShoppingCartItem.get("__ORACO__ComboGroup_Id_c");
              mExistingDiscount = (String)mExistingShoppingCartItem.get("__ORACO__Discount_c");
                 CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Shopping Cart Product :: " +
                                             (String)mExistingShoppingCartItem.get("__ORACO__Product_c") + " " + mExistingProductId + " " +
                                             mExistingPromotionId + " " + mExistingComboGroupId + " " +
                                             mExistingDiscount);
              // A cart line is reused only when product, promotion, combo group and discount
              // percent all match. The discount uses compareTo, so "25" and "25.00" count as
              // equal. The stored discount must be a numeric string.
              if (mProductId.equals(mExistingProductId) && mPromotionId.equals(mExistingPromotionId) &&
                        mComboGroupId.equals(mExistingComboGroupId) &&
                        mDiscountPercentageBD.compareTo(new BigDecimal(mExistingDiscount)) == 0) {            
                mDoesProductExist = Boolean.TRUE;
                mShoppingCartItemId = (String)mExistingShoppingCartItem.get("Id");

                BigDecimal mExistingQuantity =
                  new BigDecimal((String)mExistingShoppingCartItem.get("__ORACO__Quantity_c"));
                BigDecimal mNewQuantity = mExistingQuantity.add(mQuantityBD);
                mFinalTotalQuantityBD = mNewQuantity;
                // The added quantity is summed onto the existing line instead of creating a second
                // line. The discounted quantity is kept equal to the quantity.
                mExistingShoppingCartItem.put_internal("__ORACO__Quantity_c", mNewQuantity);
                mExistingShoppingCartItem.put_internal("__ORACO__DiscountedQuantity_c", mNewQuantity);

                mExistingShoppingCartItem.put_internal("__ORACO__ListPrice_c", mListPrice);
                // if Discount Method is Discount Percentage
                if ("ORA_ACO_DISCOUNT_PERCENTAGE".equals(mDiscountMethod)) {
                  mExistingShoppingCartItem.put_internal("__ORACO__Discount_c",
                                                         mDiscountPercentageBD);
                  // Turns the percent back into a fraction to price the line. For example, 25
                  // becomes 0.25000, and a list price of 10 gives a discounted price of 7.5.
                  BigDecimal mConvertDiscountPercentage =
                    mDiscountPercentageBD.divide(new BigDecimal("100"), 5, BigDecimal.ROUND_HALF_UP);
                  mProductDiscountedPrice =
                      mListPrice.subtract(mListPrice.multiply(mConvertDiscountPercentage));
                  mProductDiscountedPrice =
                      mProductDiscountedPrice.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
                  mExistingShoppingCartItem.put_internal("__ORACO__DiscountedPrice_c",
                                                         mProductDiscountedPrice.toPlainString());
                  // Line discount is the per-unit saving times the new total quantity. For
                  // example, (10 - 7.5) * 3 = 7.5, so the total price is 30 - 7.5 = 22.5.
                  mTotalDiscount =
                      mListPrice.subtract(mProductDiscountedPrice).multiply(mNewQuantity);
                  mTotalDiscount =
                      mTotalDiscount.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
                  mExistingShoppingCartItem.put_internal("__ORACO__TotalDiscount_c",
                                                         mTotalDiscount.toPlainString());
                  mTotalPrice =
                      mListPrice.multiply(mNewQuantity).subtract(mTotalDiscount);
                  mTotalPrice =
                      mTotalPrice.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
                  mExistingShoppingCartItem.put_internal("__ORACO__TotalPrice_c",
                                                         mTotalPrice.toPlainString());
                }

                // if Discount Method is Discount Amount
                else if ("ORA_ACO_DISCOUNT_AMOUNT".equals(mDiscountMethod)) {
                  mExistingShoppingCartItem.put_internal("__ORACO__Discount_c",
                                                         mDiscountPercentageBD.toPlainString());
                  // For the amount method, the unit price is the list price minus the fixed
                  // amount, for example 10 - 2.5 = 7.5. The same total formulas as the percentage
                  // branch follow.
                  BigDecimal mDiscountedPriceForAmount = mListPrice.subtract(mDiscountAmountBD);

                  mDiscountedPriceForAmount =
                      mDiscountedPriceForAmount.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
                  mExistingShoppingCartItem.put_internal("__ORACO__DiscountedPrice_c",
                                                         mDiscountedPriceForAmount.toPlainString());
                  mTotalDiscount =
                      mListPrice.subtract(mDiscountedPriceForAmount).multiply(mNewQuantity);
                  mTotalDiscount =
                      mTotalDiscount.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
                  mExistingShoppingCartItem.put_internal("__ORACO__TotalDiscount_c",
                                                         mTotalDiscount.toPlainString());
                  mTotalPrice =
                      mListPrice.multiply(mNewQuantity).subtract(mTotalDiscount);
                  mTotalPrice =
                      mTotalPrice.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
                  mExistingShoppingCartItem.put_internal("__ORACO__TotalPrice_c",
                                                         mTotalPrice.toPlainString());
                }
                //if Discount Method is Discount Price
                else if ("ORA_ACO_DISCOUNT_PRICE".equals(mDiscountMethod)) {
                  mExistingShoppingCartItem.put_internal("__ORACO__Discount_c",
                                                         mDiscountPercentageBD.toPlainString());
                  mExistingShoppingCartItem.put_internal("__ORACO__DiscountedPrice_c",
                                                         mDiscountPriceBD);
                  // For the price method, the combo price is taken as the unit price directly, for
                  // example (10 - 7.5) * qty.
                  mTotalDiscount = mListPrice.subtract(mDiscountPriceBD).multiply(mNewQuantity);
                  mTotalDiscount =
                      mTotalDiscount.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
                  mExistingShoppingCartItem.put_internal("__ORACO__TotalDiscount_c",
                                                         mTotalDiscount.toPlainString());
                  mTotalPrice =
                      mListPrice.multiply(mNewQuantity).subtract(mTotalDiscount);
                  mTotalPrice =
                      mTotalPrice.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
                  mExistingShoppingCartItem.put_internal("__ORACO__TotalPrice_c",
                                                         mTotalPrice.toPlainString());
                }

                //Invoke OPA using PriceBook Master Record


                Integer quantity = Integer.parseInt(mNewQuantity.toString());
                String sku = null;
                BigDecimal subTotalInvLine = BigDecimal.ZERO;

                mpriceBookItem = fetchPriceBookItem(curAccount, mExistingProductId);


                if (null != mpriceBookItem && !mpriceBookItem.isEmpty()) {

                  sku = getSKUFromProdAssortment(mExistingProductId, prodAssortmentId);
                  // Tax is added per line only when the price book has no tax rule. A non-empty
                  // rule instead zeroes the cart tax values earlier.
                  taxRule = (String)priceBookPO.get("__ORACO__TaxRule_c");
                  if (StringUtils.isEmpty(taxRule)) {
                    addTaxForHeaderAndLines(mpriceBookItem, priceBookPO, mShoppingCartDSDPO,
                                            mExistingShoppingCartItem, mProductDiscountedPrice,
                                            mTotalPrice, fromSource, quantity);
                  }
                } else {
                  CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                             "Pricebook item was not found for Shoppingcart line " +
                                             mExistingShoppingCartItem.get("Id") + " with Product Id " +
                                             mExistingProductId);
                }
                // Only the first matching line is updated. Any later duplicates are left
                // untouched.
                break;
              }
            }
          }
          if (!mDoesProductExist) {
            // populating Final Quantity With mQuantity Value
            mFinalTotalQuantityBD = mQuantityBD;
            //Creating new shopping cart line with all details

            mShoppingCartDSDPO.addNewChildRow("__ORACO__ShoppingCartItemCollection_c");
            ArrayList<PersistenceObject> mShoppingCartItemArrayList =
              (ArrayList<PersistenceObject>)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");

            // The freshly added child row is read from index 0 of the item collection. This relies
            // on addNewChildRow placing the new row first.
            PersistenceObject mNewShoppingCartItemRow = mShoppingCartItemArrayList.get(0);
            mShoppingCartItemId = (String)mNewShoppingCartItemRow.get("Id");
            mNewShoppingCartItemRow.putXXX("RecordName", mRecordName);
            mNewShoppingCartItemRow.putXXX("__ORACO__ShoppingCartDSD_Id_c", mShoppingCartDSDId);
            mNewShoppingCartItemRow.putXXX("CurrencyCode", mCurrencyCode);
            mNewShoppingCartItemRow.putXXX("__ORACO__SKU_c", mSKU);
            mNewShoppingCartItemRow.putXXX("__ORACO__Product_Id_c", mProductId);
            mNewShoppingCartItemRow.putXXX("__ORACO__Product_c", mProductName);
            mNewShoppingCartItemRow.putXXX("__ORACO__UOMValue_c", mUOMValue);
            mNewShoppingCartItemRow.putXXX("__ORACO__ComboGroup_Id_c", mComboGroupId);
            mNewShoppingCartItemRow.putXXX("__ORACO__ComboGroup_c", mComboGroupName);
            mNewShoppingCartItemRow.putXXX("__ORACO__Quantity_c", mQuantityBD);
            // ComboSelQuantity records the combo's required quantity alongside the ordered
            // quantity.
            mNewShoppingCartItemRow.putXXX("__ORACO__ComboSelQuantity_c", mRequiredQuantityBD);
            mNewShoppingCartItemRow.putXXX("__ORACO__DiscountedQuantity_c", mQuantityBD);
            mNewShoppingCartItemRow.putXXX("__ORACO__ListPrice_c", mListPrice);
            mNewShoppingCartItemRow.putXXX("__ORACO__Promotion1_Id_c", mPromotionId);
            mNewShoppingCartItemRow.putXXX("__ORACO__Promotion1_c", mPromotionName);

            // if Discount Method is Discount Percentage
            if ("ORA_ACO_DISCOUNT_PERCENTAGE".equals(mDiscountMethod)) {
              mNewShoppingCartItemRow.putXXX("__ORACO__Discount_c", mDiscountPercentageBD);
              BigDecimal mConvertDiscountPercentage =
                mDiscountPercentageBD.divide(new BigDecimal("100"), 5, BigDecimal.ROUND_HALF_UP);
              mProductDiscountedPrice =
                  mListPrice.subtract(mListPrice.multiply(mConvertDiscountPercentage));
              mProductDiscountedPrice =
                  mProductDiscountedPrice.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();

              mNewShoppingCartItemRow.putXXX("__ORACO__DiscountedPrice_c",
                                             mProductDiscountedPrice.toPlainString());
              mTotalDiscount = mListPrice.subtract(mProductDiscountedPrice).multiply(mQuantityBD);
              mTotalDiscount = mTotalDiscount.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();

              mNewShoppingCartItemRow.putXXX("__ORACO__TotalDiscount_c",
                                             mTotalDiscount.toPlainString());
              mTotalPrice =
                  mListPrice.multiply(mQuantityBD).subtract(mTotalDiscount);
              mTotalPrice =
                  mTotalPrice.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
              mNewShoppingCartItemRow.putXXX("__ORACO__TotalPrice_c", mTotalPrice.toPlainString());
            }


            // if Discount Method is Discount Amount
            else if ("ORA_ACO_DISCOUNT_AMOUNT".equals(mDiscountMethod)) {

              mNewShoppingCartItemRow.putXXX("__ORACO__Discount_c",
                                             mDiscountPercentageBD.toPlainString());
              BigDecimal mDiscountedPriceForAmount = mListPrice.subtract(mDiscountAmountBD);
              mDiscountedPriceForAmount =
                  mDiscountedPriceForAmount.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
              mNewShoppingCartItemRow.putXXX("__ORACO__DiscountedPrice_c",
                                             mDiscountedPriceForAmount.toPlainString());
              mTotalDiscount = mListPrice.subtract(mDiscountedPriceForAmount).multiply(mQuantityBD);
              mTotalDiscount = mTotalDiscount.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();

              mNewShoppingCartItemRow.putXXX("__ORACO__TotalDiscount_c",
                                             mTotalDiscount.toPlainString());
              mTotalPrice = mListPrice.multiply(mQuantityBD).subtract(mTotalDiscount);
              mTotalPrice = mTotalPrice.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
              mNewShoppingCartItemRow.putXXX("__ORACO__TotalPrice_c", mTotalPrice.toPlainString());
            }

            //if Discount Method is Discount Price
            else if ("ORA_ACO_DISCOUNT_PRICE".equals(mDiscountMethod)) {
              mNewShoppingCartItemRow.putXXX("__ORACO__Discount_c",
                                             mDiscountPercentageBD.toPlainString());
              mNewShoppingCartItemRow.putXXX("__ORACO__DiscountedPrice_c", mDiscountPriceBD);
              mTotalDiscount = mListPrice.subtract(mDiscountPriceBD).multiply(mQuantityBD);
              mTotalDiscount = mTotalDiscount.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();

              mNewShoppingCartItemRow.putXXX("__ORACO__TotalDiscount_c",
                                             mTotalDiscount.toPlainString());
              mTotalPrice = mListPrice.multiply(mQuantityBD).subtract(mTotalDiscount);
              mTotalPrice = mTotalPrice.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
              mNewShoppingCartItemRow.putXXX("__ORACO__TotalPrice_c", mTotalPrice.toPlainString());
            }

            //Invoke OPA using PriceBook Master Record

            Integer quantity = Integer.parseInt(mQuantityBD.toString());
            String sku = null;
            BigDecimal subTotalInvLine = BigDecimal.ZERO;
            mpriceBookItem = fetchPriceBookItem(curAccount, mProductId);
            if (null != mpriceBookItem && !mpriceBookItem.isEmpty()) {
              sku = getSKUFromProdAssortment(mProductId, prodAssortmentId);
              taxRule = (String)priceBookPO.get("__ORACO__TaxRule_c");
              if (StringUtils.isEmpty(taxRule)) {
                addTaxForHeaderAndLines(mpriceBookItem, priceBookPO, mShoppingCartDSDPO,
                                        mNewShoppingCartItemRow, mProductDiscountedPrice,
                                        mTotalPrice, fromSource, quantity);
              }
            } else {
              CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                         "Pricebook item was not found for Shoppingcart line " +
                                         mNewShoppingCartItemRow.get("Id") + " with Product Id " +
                                         mProductId);
            }
          }


          // Maps the line id to the combo type. An id that is already present keeps its earlier
          // type and is never overwritten. The map is stored in HashMap.toString form, for example
          // "{id=type}".
          if (null == mTransientData) {
            mShoppngCartItemType.put(mShoppingCartItemId, pDynamicComboType);
            mShoppingCartTypeMap = mShoppngCartItemType.toString();
          } else {
            if (!mShoppngCartItemType.containsKey(mShoppingCartItemId)) {
              mShoppngCartItemType.put(mShoppingCartItemId, pDynamicComboType);
            }
            mShoppingCartTypeMap = mShoppngCartItemType.toString();
          }
          //OPA
          String tax1Code = "";
          String tax2Code = "";
          String tax3Code = "";
          String tax4Code = "";
          String tax5Code = "";
          String tax6Code = "";
          String tax7Code = "";
          String tax8Code = "";
          String tax9Code = "";
          String tax10Code = "";


          tax1Code = (String)priceBookPO.get("__ORACO__Tax1Code_c");
          tax2Code = (String)priceBookPO.get("__ORACO__Tax2Code_c");
          tax3Code = (String)priceBookPO.get("__ORACO__Tax3Code_c");
          tax4Code = (String)priceBookPO.get("__ORACO__Tax4Code_c");
          tax5Code = (String)priceBookPO.get("__ORACO__Tax5Code_c");
          tax6Code = (String)priceBookPO.get("__ORACO__Tax6Code_c");
          tax7Code = (String)priceBookPO.get("__ORACO__Tax7Code_c");
          tax8Code = (String)priceBookPO.get("__ORACO__Tax8Code_c");
          tax9Code = (String)priceBookPO.get("__ORACO__Tax9Code_c");
          tax10Code = (String)priceBookPO.get("__ORACO__Tax10Code_c");

          // The header's ten tax codes are copied from the price book so that the bulk tax input
          // sees the same codes.
          mShoppingCartDSDPO.put("__ORACO__Tax1Code_c", tax1Code);
          mShoppingCartDSDPO.put("__ORACO__Tax2Code_c", tax2Code);
          mShoppingCartDSDPO.put("__ORACO__Tax3Code_c", tax3Code);
          mShoppingCartDSDPO.put("__ORACO__Tax4Code_c", tax4Code);
          mShoppingCartDSDPO.put("__ORACO__Tax5Code_c", tax5Code);
          mShoppingCartDSDPO.put("__ORACO__Tax6Code_c", tax6Code);
          mShoppingCartDSDPO.put("__ORACO__Tax7Code_c", tax7Code);
          mShoppingCartDSDPO.put("__ORACO__Tax8Code_c", tax8Code);
          mShoppingCartDSDPO.put("__ORACO__Tax9Code_c", tax9Code);
          mShoppingCartDSDPO.put("__ORACO__Tax10Code_c", tax10Code);


          //Tax Calculation by SC with BULK INPUT
          populateInputOPABufferforSC(priceBookPO, curAccount,
                                      mExistingShoppingCartItemCollection, recordName);

          //Put ShoppingCartDSD Collection

          super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
          // call ChangeObject script

          if (!raiseBeforeSaveEvent("__ORACO__ShoppingCartDSD_c", "__ORACO__ShoppingCartDSD_cDetail",
                                    0, scriptOutcomeMsgs)) {


            // The commit, after-save event, promotion record and recalculation all run only when
            // the before-save event returns false. A true result means the save is vetoed.
            super.commitType("__ORACO__ShoppingCartDSD_cDetail", false);

            raiseAfterSaveEvent("__ORACO__ShoppingCartDSD_c", "__ORACO__ShoppingCartDSD_cDetail",
                                0, scriptOutcomeMsgs);

            // The promotion link is written after commit so that it refers to the saved cart id
            // and the final type map.
            populateShoppingCartPromoObject(mPromotionName, mShoppingCartDSDId, mPromotionId,
                                            mShoppingCartTypeMap);

            //Invoke ShoppingCart Calculation Engine Code here.
            calculationOfShoppingCartByShoppingCartId(mShoppingCartDSDId);

          } else {
            mShoppingCartPromoHashMap.remove("CreatedSuccessfully");
          }
        } catch (Exception ex) {
          CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);

        }
      }

    }

    catch (Throwable throwable) {
      // Any throwable from the outer block is rethrown unchanged through rethrow$. The method exit
      // log is reached only on normal completion.
      throw rethrow$(throwable);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return mShoppingCartPromoHashMap;
  }

}
