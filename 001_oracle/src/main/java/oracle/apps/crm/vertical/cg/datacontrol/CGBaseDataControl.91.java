package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

public class CGBaseDataControl extends BaseMobileDataControl
{
  private final Class LOG_CLASS = this.getClass();

  /**
   * This method is to refresh Order lines and tota order amount after orderedit promotion is committed.
   */
  protected void commitOrderEditForPromo()
  {
    String LOG_METHOD = "commitOrderEditForPromo()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    PersistenceObject curAccount = null;
    PersistenceObject mpriceBookItem = null;
    String taxRule = null;
    CollectionOfPersistenceObjects priceBookCollection = null;
    PersistenceObject priceBookPO = null;
    try
    {
      CollectionOfPersistenceObjects currentPromotions =
        (CollectionOfPersistenceObjects)super.get("__ORACO__Promotion_cDetail");
      PersistenceObject curPromotionPO = null;
      BigDecimal mAllTotal = BigDecimal.ZERO;

      CollectionOfPersistenceObjects mCurrentOrderCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cDetail");

      if (CommonUtilBean.isEmpty(mCurrentOrderCollection))
      {
        String pOrderId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.orderId}");
        ArrayList<String> orderDSDQueryNames = new ArrayList<String>(Arrays.asList("searchByOrderId"));
        fetchObjects("__ORACO__OrderDSD_cDetail", orderDSDQueryNames, 0, 1, null,
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        mCurrentOrderCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cDetail");
      }

      // Assumes the order collection holds at least one row, even after the fallback fetch; an
      // empty result throws here and the whole method ends in the catch block with nothing
      // flushed.
      PersistenceObject mCurrentOrder = (PersistenceObject)mCurrentOrderCollection.get(0);
      String orderId = (String)mCurrentOrder.get("Id");

      // All ten tax fields and the total with tax are reset to zero before the lines are walked,
      // so the tax totals are rebuilt from the current lines and do not add onto earlier values.
      mCurrentOrder.put("__ORACO__Tax1_c", BigDecimal.ZERO);
      mCurrentOrder.put("__ORACO__Tax2_c", BigDecimal.ZERO);
      mCurrentOrder.put("__ORACO__Tax3_c", BigDecimal.ZERO);
      mCurrentOrder.put("__ORACO__Tax4_c", BigDecimal.ZERO);
      mCurrentOrder.put("__ORACO__Tax5_c", BigDecimal.ZERO);
      mCurrentOrder.put("__ORACO__Tax6_c", BigDecimal.ZERO);
      mCurrentOrder.put("__ORACO__Tax7_c", BigDecimal.ZERO);
      mCurrentOrder.put("__ORACO__Tax8_c", BigDecimal.ZERO);
      mCurrentOrder.put("__ORACO__Tax9_c", BigDecimal.ZERO);
      mCurrentOrder.put("__ORACO__Tax10_c", BigDecimal.ZERO);
      mCurrentOrder.put("__ORACO__TotalOrderAmountWithTax_c", BigDecimal.ZERO);

      CollectionOfPersistenceObjects curOrderLineCollection = null;

      if (currentPromotions != null)
      {
        curPromotionPO = (PersistenceObject)currentPromotions.get(0);

        String promoDiscountType = (String)curPromotionPO.get(
          "__ORACO__DiscountType_c");
        String promoVolDiscountType = (String)curPromotionPO.get("__ORACO__VolumeDiscountType_c");

        String promoId = (String)curPromotionPO.get("Id");
        ArrayList<PersistenceObject> promoProdList =
          (ArrayList<PersistenceObject>)curPromotionPO.get("__ORACO__PromotionProductCollection_c");
        HashMap<String, HashMap<String, String>> promoProductMap =
          new HashMap<String, HashMap<String, String>>();
        HashMap<String, String> mPromotionProductsArrayList = new HashMap<String, String>();
        promoProductMap =
            (HashMap<String, HashMap<String, String>>)AdfmfJavaUtilities.getELValue("#{applicationScope.PromotionProductsKeyVal}");

        if (null != promoProdList)
        {
          //Calculate updated discounted Quantity for product
          // and update Order line collection
          //  and update discounted price, Total Discount, Total Price fields
          BigDecimal mDiscountPercentageBD = BigDecimal.ZERO;
          BigDecimal mDiscountAmountBD = BigDecimal.ZERO;
          BigDecimal mListPrice = BigDecimal.ZERO;
          BigDecimal mTotalQuantityBD = BigDecimal.ZERO;
          BigDecimal mFinalTotalQuantityBD = BigDecimal.ZERO;
          BigDecimal mQuantityWithDiscountForStep = BigDecimal.ZERO;
          BigDecimal mQuantityWithoutDiscountForStep = BigDecimal.ZERO;
          BigDecimal mRequiredQuantityBD = BigDecimal.ZERO;
          BigDecimal mProductDiscountedPrice = BigDecimal.ZERO;
          BigDecimal mTotalDiscount = BigDecimal.ZERO;
          BigDecimal mTotalPrice = BigDecimal.ZERO;
          BigDecimal mTotalPriceOnListPrice = BigDecimal.ZERO;

          String mDiscountMethod = null;
          String productId = null;

          curOrderLineCollection =
            (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");

          if (CommonUtilBean.isEmpty(curOrderLineCollection))
          {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderId}", (String)orderId);
            //Fetch items from database if it were not created
            ArrayList<String> queryNames2 = new ArrayList<String>();
            queryNames2.add("default");
            fetchObjects("__ORACO__OrderLineDSD_cMaster", queryNames2, 0,
                         499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            curOrderLineCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
          }

          if (!CommonUtilBean.isEmpty(curOrderLineCollection))
          {
            for (PersistenceObject curOrderLinePO : curOrderLineCollection)
            {
              String orderLineProdId = (String)curOrderLinePO.get("__ORACO__Product_Id_c");
              String orderLinePromoId = (String)curOrderLinePO.get("__ORACO__Promotion_Id_c");

              for (PersistenceObject curPromoProductPO : promoProdList)
              {
                productId = (String)curPromoProductPO.get("__ORACO__Item_Id1_c");

                // For every related product
                if (productId.equals(orderLineProdId) && (promoId.equals(orderLinePromoId)))
                {
                  String ListPrice = null;
                  String mPriceBookUOMCode = null;
                  String mProductUOMCOde = null;
                  mDiscountMethod = (String)curPromoProductPO.get("__ORACO__TacticDiscountMethod_c");

                  String mDiscountPercentage =
                    (String)curPromoProductPO.get("__ORACO__TacticDiscount_c");

                  String mDiscountAmount =
                    (String)curPromoProductPO.get("__ORACO__TacticDiscountAmount_c");

                  String totalQuantityStr =
                    (String)curPromoProductPO.get("__ORACO__RequiredQty_c");
                  String stepRangeStr = null;
                  Integer pExtraQuantForStepDisc = new Integer(0);
                  Integer requiredQty = new Integer(totalQuantityStr);
                  Integer noTimesToApply = 1;
                  if ("ORA_ACO_FC".equals(promoDiscountType))
                  {
                    String noTimesToApplyStr =
                      (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.promoQty}");
                    noTimesToApply = Integer.valueOf(noTimesToApplyStr);
                  }
                  // For a free-case promotion the per-product required quantity is scaled by the
                  // number of times the promotion is applied, taken from the page flow scope; e.g.
                  // a required quantity of 3 applied 2 times gives 6. Other discount types always
                  // use a factor of 1.
                  requiredQty = requiredQty * noTimesToApply;
                  mTotalQuantityBD = new BigDecimal(requiredQty);
                  if ((null != promoDiscountType && "ORA_ACO_VD".equals(promoDiscountType)) &&
                      (null != promoVolDiscountType && "ORA_ACO_VD_STEP".equals(promoVolDiscountType)))
                  {

                    String stepMaxQtyStr = (String)curPromoProductPO.get("StepMaxQty_Trans");
                    if (null == stepMaxQtyStr || "".equals(stepMaxQtyStr))
                      stepMaxQtyStr = "0";
                    Integer stepMaxQty = new Integer(stepMaxQtyStr);
                    // Only a positive step maximum splits the quantity; e.g. a required quantity
                    // of 10 with a step maximum of 6 leaves 4 outside the step. A missing or empty
                    // maximum counts as 0, so the whole quantity stays discounted.
                    if (stepMaxQty > 0)
                      pExtraQuantForStepDisc = requiredQty - stepMaxQty;

                    stepRangeStr = (String)curPromoProductPO.get("StepRangeStr_Trans");

                    // An empty range string is turned into null so that later checks only need to
                    // test for null.
                    if (null != stepRangeStr && "".equals(stepRangeStr))
                    {
                      stepRangeStr = null;
                    }
                    BigDecimal mExtraQuantForStepDisc = new BigDecimal(pExtraQuantForStepDisc);

                    if (mExtraQuantForStepDisc.compareTo(BigDecimal.ZERO) == 0)
                    {
                      mQuantityWithDiscountForStep = mTotalQuantityBD;
                    }
                    else
                    {
                      // With a required quantity of 10 and 4 extra, 6 units take the step discount
                      // and 4 are charged at list price.
                      mQuantityWithDiscountForStep =
                          mTotalQuantityBD.subtract(mExtraQuantForStepDisc);
                      mQuantityWithoutDiscountForStep = mExtraQuantForStepDisc;
                    }
                  }

                  String pAccountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");

                  HashMap<String, String> mListPriceAndCurrecyCode =
                    fetchListPriceAndCurrencyCodeFromAccountPriceBook(pAccountId,productId);
                  HashMap<String, String> mProductUOMCodeHashMap = fetchProductUOMCodeFromAssortmentLine(pAccountId,productId);

                  if (null != mListPriceAndCurrecyCode && mListPriceAndCurrecyCode.size() > 0)
                  {
                    if (mListPriceAndCurrecyCode.containsKey("PriceUOMCode"))
                      mPriceBookUOMCode =
                          mListPriceAndCurrecyCode.get("PriceUOMCode");

                    if (mListPriceAndCurrecyCode.containsKey("ListPrice"))
                    {
                      ListPrice = mListPriceAndCurrecyCode.get("ListPrice");
                      if (null != ListPrice)
                        mListPrice = new BigDecimal(ListPrice);
                    }
                  }

                  if (null != mProductUOMCodeHashMap && mProductUOMCodeHashMap.size() > 0 &&
                      mProductUOMCodeHashMap.containsKey("__ORACO__UOMCode_c"))
                    mProductUOMCOde =
                        mProductUOMCodeHashMap.get("__ORACO__UOMCode_c");

                  // When the product UOM and the price book UOM do not validate, no discount is
                  // computed and the line keeps whatever percentage is left over from an earlier
                  // product, or zero.
                  Boolean mUOMValidationSuccess =
                    validateProductUOMAngaistPricebookUOM(mProductUOMCOde, mPriceBookUOMCode);
                  // For Volume discount, the discount percentage or amount and the quantity
                  // to apply the discount on are calculated for the required quantity
                  if (mUOMValidationSuccess)
                  {
                    if ("ORA_ACO_VD".equals(promoDiscountType))
                    {
                      HashMap<String,String> mDiscountAndRange =
                      calculateDiscountAndRangeForQuantityOfVolDiscPromotion(promoId, mDiscountMethod,requiredQty.toString());

                      if ("ORA_ACO_DISCOUNT_PERCENTAGE".equals(mDiscountMethod))
                      {
                        String mNewDiscountPercentage = mDiscountAndRange.get("DiscountPercentage");
                        if (null == mNewDiscountPercentage || "".equals(mNewDiscountPercentage))
                          mNewDiscountPercentage = "0";
                        // The stored percentage is a fraction and is scaled to a percent here;
                        // e.g. "0.15" becomes 15.
                        mDiscountPercentageBD =
                            new BigDecimal(mNewDiscountPercentage).multiply(new BigDecimal("100"));
                      }
                      else if ("ORA_ACO_DISCOUNT_AMOUNT".equals(mDiscountMethod))
                      {
                        String mNewDiscountAmount = mDiscountAndRange.get("DiscountAmount");
                        if (null == mNewDiscountAmount || "".equals(mNewDiscountAmount))
                          mNewDiscountAmount = "0";
                        mDiscountAmountBD = new BigDecimal(mNewDiscountAmount);
                        if (mListPrice.compareTo(BigDecimal.ZERO) != 0)
                        {
                          // An amount discount is turned into a percent of list price, rounded
                          // half up to 5 places; e.g. an amount of 2 on a list price of 8 gives
                          // 0.25000, which becomes 25. When the list price is zero the percentage
                          // keeps its earlier value, and only the rounding below still runs.
                          mDiscountPercentageBD =
                              mDiscountAmountBD.divide(mListPrice, 5, 4);
                          mDiscountPercentageBD = mDiscountPercentageBD.multiply(new BigDecimal("100"));
                        }
                        mDiscountPercentageBD =
                            mDiscountPercentageBD.setScale(5, 4).stripTrailingZeros();
                      }

                      // The step maximum from the volume lookup replaces the split worked out
                      // above from StepMaxQty_Trans. The rest of the required quantity is charged
                      // at list price.
                      if ("ORA_ACO_VD_STEP".equals(promoVolDiscountType))
                        {
                          String mNewDiscountQuantityForStep = mDiscountAndRange.get("DiscountMaxQuantity");
                                if (null == mNewDiscountQuantityForStep || "".equals(mNewDiscountQuantityForStep))
                                  mNewDiscountQuantityForStep = "0";
                                mQuantityWithDiscountForStep = new BigDecimal(mNewDiscountQuantityForStep);
                                mQuantityWithoutDiscountForStep = mTotalQuantityBD.subtract(mQuantityWithDiscountForStep);
                                stepRangeStr = mDiscountAndRange.get("DiscountRangeString");
                        }

                    }
                    else
                    {
                      if ("ORA_ACO_DISCOUNT_PERCENTAGE".equals(mDiscountMethod))
                      {
                        if (null != mDiscountPercentage && !mDiscountPercentage.isEmpty())
                        {
                          mDiscountPercentageBD = new BigDecimal(mDiscountPercentage);
                          mDiscountPercentageBD = mDiscountPercentageBD.multiply(new BigDecimal("100"));
                        }
                      }
                      else if ("ORA_ACO_DISCOUNT_AMOUNT".equals(mDiscountMethod))
                      {
                        if (null != mDiscountAmount && !mDiscountAmount.isEmpty())
                        {
                          mDiscountAmountBD = new BigDecimal(mDiscountAmount);
                          if (mListPrice.compareTo(BigDecimal.ZERO) != 0)
                          {
                            mDiscountPercentageBD =
                                mDiscountAmountBD.divide(mListPrice, 5, 4);
                            mDiscountPercentageBD = mDiscountPercentageBD.multiply(new BigDecimal("100"));
                          }
                          mDiscountPercentageBD =
                              mDiscountPercentageBD.setScale(5, 4).stripTrailingZeros();
                        }
                      }
                    }
                  }
                  // The percentage is written to the line for every matching promotion product,
                  // even when UOM validation fails.
                  curOrderLinePO.putXXX("DiscountPercentage", mDiscountPercentageBD);
                  // Only the first promotion product that matches this line is used.
                  break;
                }
              }

              // The line quantity must be a numeric string. A line with no matching promotion
              // product still reaches here and uses the quantity and productId left over from an
              // earlier line or product.
              BigDecimal mExistingQuantity =
                new BigDecimal((String)curOrderLinePO.get("__ORACO__Quantity_c"));
              BigDecimal mNewQuantity = mTotalQuantityBD;
              // A free-case promotion adds its quantity to what is already on the line, but the
              // value written below is the new quantity alone, so the final total is only worked
              // out and not stored.
              if ("ORA_ACO_FC".equals(promoDiscountType))
                mFinalTotalQuantityBD = mExistingQuantity.add(mNewQuantity);
              else
                mFinalTotalQuantityBD = mNewQuantity;

              //Update Order Line information if Promotion is linked
              if (("ORA_ACO_FC".equals(promoDiscountType) && (productId.equals(orderLineProdId)) &&
                  (orderLinePromoId.equals(promoId))) ||
                  (!(mNewQuantity.equals(mExistingQuantity)) && (productId.equals(orderLineProdId))
                   && (orderLinePromoId.equals(promoId))))
              {
                // The quantity is stored as a BigDecimal, while the code elsewhere reads this
                // field back as a String.
                curOrderLinePO.put("__ORACO__Quantity_c", mNewQuantity);

                // Step based Volume discount applies the discount only to the step quantity
                if ("ORA_ACO_VD".equals(promoDiscountType) &&
                    "ORA_ACO_VD_STEP".equals(promoVolDiscountType))
                  curOrderLinePO.put("__ORACO__DiscountedQuantity_c", mQuantityWithDiscountForStep);
                else
                  curOrderLinePO.put("__ORACO__DiscountedQuantity_c", mNewQuantity);

                // Keep the promotion products map in sync with the updated quantity
                mPromotionProductsArrayList = promoProductMap.get(promoId);

                // Only products already registered for this promotion in the application-scope map
                // are updated; an unknown product is never added to it.
                if (null != mPromotionProductsArrayList &&
                    mPromotionProductsArrayList.containsKey(orderLineProdId))
                {
                  mPromotionProductsArrayList.put(orderLineProdId,String.valueOf(mNewQuantity));
                  promoProductMap.put(promoId, mPromotionProductsArrayList);
                }

                // The percent is turned back into a fraction with 5 decimals, half up; e.g. 25
                // becomes 0.25000.
                BigDecimal mConvertDiscountPercentage =
                  mDiscountPercentageBD.divide(new BigDecimal("100"), 5, 4);

                if ("ORA_ACO_DISCOUNT_AMOUNT".equals(mDiscountMethod))
                {
                  // For step based Volume discount the discount applies to the step quantity,
                  // the remaining quantity is charged at list price
                  BigDecimal mDiscountedPriceForAmount = mListPrice.subtract(mDiscountAmountBD);
                  curOrderLinePO.put("__ORACO__DiscountedPrice_c",
                                     mDiscountedPriceForAmount);
                  if ("ORA_ACO_VD".equals(promoDiscountType) &&
                      "ORA_ACO_VD_STEP".equals(promoVolDiscountType))
                  {
                    // Step example: list price 8, discount amount 2, with 6 units in the step and
                    // 4 outside it. Total discount = 2 * 6 = 12. Total price = 8 * 6 - 12 + 8 * 4
                    // = 68.
                    mTotalDiscount =
                        mListPrice.subtract(mDiscountedPriceForAmount).multiply(mQuantityWithDiscountForStep);
                    curOrderLinePO.put("__ORACO__TotalDiscount_c", mTotalDiscount);
                    mTotalPriceOnListPrice = mListPrice.multiply(mQuantityWithoutDiscountForStep);
                    mTotalPrice =
                        mListPrice.multiply(mQuantityWithDiscountForStep).subtract(mTotalDiscount)
                                  .add(mTotalPriceOnListPrice);
                    curOrderLinePO.put("__ORACO__TotalPrice_c", mTotalPrice);
                  }
                  else
                  {
                    mTotalDiscount =
                        mListPrice.subtract(mDiscountedPriceForAmount).multiply(mNewQuantity);
                    curOrderLinePO.put("__ORACO__TotalDiscount_c", mTotalDiscount);
                    mTotalPrice =
                        mListPrice.multiply(mNewQuantity).subtract(mTotalDiscount);
                    curOrderLinePO.put("__ORACO__TotalPrice_c", mTotalPrice);
                  }
                }
                else
                {
                  // Percent example: list price 8 at 0.25 gives a discounted price of 6.00000, and
                  // with 10 units the total discount is 20 and the total price 60.
                  mProductDiscountedPrice =
                      mListPrice.subtract(mListPrice.multiply(mConvertDiscountPercentage));
                  curOrderLinePO.put("__ORACO__DiscountedPrice_c", 
                                     mProductDiscountedPrice);
                  if ("ORA_ACO_VD".equals(promoDiscountType) &&
                      "ORA_ACO_VD_STEP".equals(promoVolDiscountType))
                  {

                    mTotalDiscount =
                        mListPrice.subtract(mProductDiscountedPrice).multiply(mQuantityWithDiscountForStep);
                    curOrderLinePO.put("__ORACO__TotalDiscount_c", mTotalDiscount);
                    mTotalPriceOnListPrice = mListPrice.multiply(mQuantityWithoutDiscountForStep);
                    mTotalPrice =
                        mListPrice.multiply(mQuantityWithDiscountForStep).subtract(mTotalDiscount)
                                  .add(mTotalPriceOnListPrice);
                    curOrderLinePO.put("__ORACO__TotalPrice_c", mTotalPrice);
                  }
                  else
                  {
                    mTotalDiscount =
                        mListPrice.subtract(mProductDiscountedPrice).multiply(mNewQuantity);
                    curOrderLinePO.put("__ORACO__TotalDiscount_c", mTotalDiscount);
                    mTotalPrice =
                        mListPrice.multiply(mNewQuantity).subtract(mTotalDiscount);
                    curOrderLinePO.put("__ORACO__TotalPrice_c", mTotalPrice);
                  }
                }
              }
              else
              {
                // A line that was not rewritten keeps its stored total, which must be a numeric
                // string, so it still counts toward the order amount.
                mTotalPrice = new BigDecimal((String)curOrderLinePO.get("__ORACO__TotalPrice_c"));
              }

              String mActivityAccountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");

              // Retrieve the account and its pricebook to fetch the tax rule
              ArrayList<String> queryNames2 = new ArrayList<String>();
              // In demo mode no query name is passed, so the fetch runs without the "default"
              // query.
              if(!isDemoMode())
                queryNames2.add("default");
              // The party id has to be set in the page flow scope before the fetch, since the
              // account query reads it from there.
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",mActivityAccountId);
              fetchObjects("OrganizationDetail", queryNames2, 0,
                         499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
              CollectionOfPersistenceObjects accountCollection = (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
              // Assumes the account fetch returns at least one row. The account and its price book
              // are fetched again for every order line.
              curAccount = (PersistenceObject)accountCollection.get(0);
              String priceBookId = (String)curAccount.get("OrganizationDEO___ORACO__PriceBook_Id_c");
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.priceBookId}", (String)priceBookId);

              // Throws if the account has no price book id. With an empty id the price book from
              // an earlier line, if any, is used.
              if(!priceBookId.isEmpty()){
                ArrayList<String> queryNames4 = new ArrayList<String>();
                if (!isDemoMode())
                  queryNames4.add("searchByPriceBookId");
                fetchObjects("priceBookHeadersMaster", queryNames4, 0,
                             499,
                             "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                priceBookCollection = (CollectionOfPersistenceObjects)super.get("priceBookHeadersMaster");
                if (CommonUtilBean.isEmpty(priceBookCollection))
                {
                  CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "Pricebook collection was empty for account " + mActivityAccountId + " for " + "orderEdit ");
                }
              }
              if ((null != priceBookCollection) && (priceBookCollection.size() > 0))
              {
                  priceBookPO = (PersistenceObject)priceBookCollection.get(0);
              }

              //Tax logic begin--  
              String fromSource = "order";
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.fromSourceforTaxCalculation}", fromSource);
              mpriceBookItem = fetchPriceBookItem(curAccount, orderLineProdId);
              if (null != mpriceBookItem && !mpriceBookItem.isEmpty())
              {
                // The tax rule is read from the price book header, not from the item, and needs
                // priceBookPO to be set. Once set, the tax rule carries over to later lines.
                taxRule = (String)priceBookPO.get("__ORACO__TaxRule_c");
              }
              else
              {
                CommonLoggingUtils.logFine( LOG_CLASS, LOG_METHOD,  "Pricebook item was not found for Order line " + curOrderLinePO.get("Id") + " with Product Id " + orderLineProdId);
              }
              // Tax is added per line here only when no tax rule applies. With a tax rule, all
              // lines are handed over together after the loop.
              if (StringUtils.isEmpty(taxRule))
              {
                addTaxForHeaderAndLines(mpriceBookItem, priceBookPO, mCurrentOrder, curOrderLinePO,
                                        mListPrice, mTotalPrice, fromSource,
                                        Integer.valueOf((String)curOrderLinePO.get("__ORACO__Quantity_c")));
              }
              mAllTotal = mAllTotal.add(mTotalPrice);

            }
          }

        }

        // The changed promotion products map is written back so the rest of the application sees
        // the updated quantities.
        AdfmfJavaUtilities.setELValue("#{applicationScope.PromotionProductsKeyVal}", promoProductMap);
        mCurrentOrder.put("__ORACO__OrderAmount_c", mAllTotal);
        String mTotalWithTaxStr = (String)mCurrentOrder.get("__ORACO__TotalOrderAmountWithTax_c");

        if (!StringUtils.isEmpty(mTotalWithTaxStr))
        {
          BigDecimal mTotalWithTax = new BigDecimal(mTotalWithTaxStr);
          // The total with tax is replaced by the order amount only when no line added any tax,
          // which keeps an untaxed order's total consistent with its amount.
          if (mTotalWithTax.compareTo(BigDecimal.ZERO) == 0)
            mCurrentOrder.put("__ORACO__TotalOrderAmountWithTax_c", mAllTotal);
        }
        // Both the order header and its lines are flushed, so the changed totals and line prices
        // reach the tablet view.
        refreshShapeTypeAndFlushChangesForTablet("__ORACO__OrderDSD_cDetail");
        refreshShapeTypeAndFlushChangesForTablet("__ORACO__OrderLineDSD_cMaster");
      }

      // The tax rule here is the one left from the last line that set it. This runs even when
      // there were no promotions and the tax rule is null, in which case nothing is sent.
      if (!StringUtils.isEmpty(taxRule))
      {
        populateInputOPABufferforOE(priceBookPO, curAccount, curOrderLineCollection,
                                    (String)mCurrentOrder.get("RecordName"));
      }
      Boolean renderCart =
        (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.renderCartOrderEdit}");
      // Restores the cart visibility flag that was saved for order edit.
      AdfmfJavaUtilities.setELValue("#{applicationScope.renderCart}", renderCart);
    }
    catch (Exception e)
    {
      // Every failure, including missing rows or bad numbers, is only logged. Changes already made
      // to the order objects before the failure are not flushed.
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
}
