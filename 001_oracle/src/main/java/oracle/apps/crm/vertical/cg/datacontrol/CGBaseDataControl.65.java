package oracle.apps.crm.vertical.cg.datacontrol;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.UserSettingsBean;

/**
 * Base data control for the combo group and promotion detail screens. It turns stored promotion
 * fields into the display values and pageFlowScope flags that the pages bind to.
 */
public class CGBaseDataControl extends BaseMobileDataControl {
    // Class used for logging
    private final Class LOG_CLASS = this.getClass();

    // Prepares the combo groups and their items for display, expanding the first group
    public void processComboGroup() {

        final String LOG_METHOD = "processComboGroup()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            CollectionOfPersistenceObjects comboGroupCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ComboGroupDSD_cMaster");

            PersistenceObject comboGroupPO = null;

            if (null == comboGroupCollection) {
                return;
            }

            if (comboGroupCollection.isEmpty()) {
                return;
            }

            for (int i = 0; i < comboGroupCollection.size(); i++) {
                comboGroupPO = (PersistenceObject)comboGroupCollection.get(i);
                if (i == 0) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}",
                                                  comboGroupPO.getKey());
                    // Set expanded combo group Id variable to pass to table component only once, for first row alone
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.combogroupexpanded}",
                                                  comboGroupPO.get("Id"));
                }
                String requiredQuantity =
                    (String)comboGroupPO.get("__ORACO__RequiredQuantity_c");

                if (requiredQuantity == null ||
                    requiredQuantity.isEmpty()) {
                    requiredQuantity = "0";
                }

                comboGroupPO.putXXX("RequiredQuantity", requiredQuantity);
                comboGroupPO.putXXX("totalQuantitySelected", "0");
          
                // comboGroupCollectionItem is Combo Group, add to cart Items
                ArrayList<PersistenceObject> comboGroupCollectionItem =
                    (ArrayList<PersistenceObject>)comboGroupPO.get("__ORACO__ComboGroupItemCollection_c");

                // This return leaves the whole method, not just this group. Later groups stay
                // unprocessed, and because it sits inside the try it also skips the row count, the
                // add-to-cart flags and the refresh calls below.
                if (null == comboGroupCollectionItem) {
                    return;
                }

                if (comboGroupCollectionItem.isEmpty()) {
                    return;
                }

                // Populate the formatted discount for Promotion details
                for (int j = 0; j < comboGroupCollectionItem.size(); j++) {
                    PersistenceObject comboGroupItemPO =
                        comboGroupCollectionItem.get(j);
                    Integer intDiscount = null;

                    String discount =
                        (String)comboGroupItemPO.get("__ORACO__Discount_c");

                    if (discount != null &&
                        !discount.isEmpty()) {
                        // A fractional discount string becomes a whole percent. For example,
                        // "0.15" gives 15.0, which becomes 15, and "0.155" gives 15.5, which
                        // truncates to 15. A non-numeric string throws, and the outer catch
                        // abandons the remaining items.
                        Double userDiscount = Double.valueOf(discount) * 100;
                        intDiscount = userDiscount.intValue();
                    }

                    comboGroupItemPO.putXXX("FormattedDiscount", intDiscount);
                    comboGroupItemPO.putXXX("quantitySelected", "0"); //Starting with Zero quantity
                }
            }

            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ComboGroupRowCount}",
                                          comboGroupCollection.size());

            // As quantity is 0 for all the combo group items, set the AddToCart to disabled
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableAddToCart}",
                                          "Y");

            AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableAddToCartErrorMessage}",
                                          CommonUtilBean.getMessageFailSafe("ACO_REQUIRED_QTY"));
            
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        
        // These refresh calls run after the catch, so they still happen when processing above
        // threw part way through. An early return inside the try skips them.
        refreshShapeTypeAndFlushChangesForTablet("__ORACO__ComboGroupDSD_cMaster");
        refreshShapeTypeAndFlushChangesForTablet("__ORACO__ComboGroupItemCollection_c");
        
        //Get applicationscope variable tableAccess to verify if the device is a phone or a tablet.        
        String tabletAccess =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");
        
        //Get OneTimeLoadOfPromotionDetail to verify if Promotion detail has been loaded once or not.
        String mOneTimeLoadOfPromotionDetail =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.OneTimeLoadOfPromotionDetail}");
        
        // If application is running on tablet and PromotionDetail has not been loaded proceed     
        if ("Y".equals(tabletAccess) && (null == mOneTimeLoadOfPromotionDetail || mOneTimeLoadOfPromotionDetail.isEmpty())) {
            
            CollectionOfPersistenceObjects mCurrentPromotionDetailCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__Promotion_cDetail");

            if (!CommonUtilBean.isEmpty(mCurrentPromotionDetailCollection)) {
                //Get DiscountType from current Promotion Detail PersistenceObject
                PersistenceObject mCurrentPromotionDetailPO =
                    (PersistenceObject)mCurrentPromotionDetailCollection.get(0);
                String mDiscountType =
                    (String)mCurrentPromotionDetailPO.get("__ORACO__DiscountType_c");
                
                //If promotion detail included combo group then DiscountType should be ORA_ACO_DC 
                if ("ORA_ACO_DC".equals(mDiscountType)) {
                    //Set OneTimeLoadOfPromotionDetail to avoid further entry in this if block 
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.OneTimeLoadOfPromotionDetail}",
                                                  "Y");                      

                    // If the simpleLoad navigation fails, the user is sent Back instead of being
                    // left on a partly loaded page.
                    try {
                        // Navigate with simpleLoad to reload the promotion detail page
                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                  "adf.mf.api.amx.doNavigation",
                                                                                  new Object[] {
                                                                                  "simpleLoad" });

                    } catch (Exception ex) {
                        CommonLoggingUtils.logException(this.getClass(), LOG_METHOD,
                                       ex);
                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "adf.mf.api.amx.doNavigation",
                                                                              new Object[] {
                                                                              "Back" });
                    }
                }
            }

        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    // Prepares combo groups for order edit, filling item quantities from the order's promotion products
    public void processComboGroupForOrderEdit() {

        final String LOG_METHOD = "processComboGroupForOrderEdit()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            CollectionOfPersistenceObjects comboGroupCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ComboGroupDSD_cMaster");

            PersistenceObject comboGroupPO = null;

            if (null == comboGroupCollection) {
                return;
            }

            if (comboGroupCollection.isEmpty()) {
                return;
            }

            // Only the first combo group that gets through its item loop sets promoQty. Later
            // groups still get their own totals.
            Boolean mFlag = false; // promo qty is set from the first combo group only

            for (int i = 0; i < comboGroupCollection.size(); i++) {
                comboGroupPO = (PersistenceObject)comboGroupCollection.get(i);
                if (i == 0) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}",
                                                  comboGroupPO.getKey());
                    // Set expanded combo group Id variable to pass to table component only once, for first row alone
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.combogroupexpanded}",
                                                  comboGroupPO.get("Id"));
                }
                String requiredQuantity =
                    (String)comboGroupPO.get("__ORACO__RequiredQuantity_c");

                // This parse runs before the empty check below, so a null or empty
                // RequiredQuantity throws here. The outer catch then ends processing of all
                // groups.
                Integer reqQty =
                    Integer.valueOf(requiredQuantity);

                if (requiredQuantity == null ||
                    requiredQuantity.isEmpty()) {
                    requiredQuantity = "0";
                }

                comboGroupPO.putXXX("RequiredQuantity", requiredQuantity);
                comboGroupPO.putXXX("totalQuantitySelected", "0");
          
                // comboGroupCollectionItem is Combo Group, add to cart Items
                ArrayList<PersistenceObject> comboGroupCollectionItem =
                    (ArrayList<PersistenceObject>)comboGroupPO.get("__ORACO__ComboGroupItemCollection_c");

                if (null == comboGroupCollectionItem) {
                    return;
                }

                if (comboGroupCollectionItem.isEmpty()) {
                    return;
                }



                String promoId =
                    (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.promotionId}");

                HashMap<String, HashMap<String, String>> promoProductMap =
                    new HashMap();

                promoProductMap =
                        (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.PromotionProductsKeyVal}");

                HashMap<String, String> promoProdIdsandQuant =
                    promoProductMap.get(promoId);

                Integer selectedQuantity = 0;
                Integer totalQuantity = 0;
                Integer comboQty = 0;

                // Populate the formatted discount for Promotion details
                for (int j = 0; j < comboGroupCollectionItem.size(); j++) {
                    PersistenceObject comboGroupItemPO =
                        comboGroupCollectionItem.get(j);
                    Integer intDiscount = null;

                    String discount =
                        (String)comboGroupItemPO.get("__ORACO__Discount_c");

                    if (discount != null &&
                        !discount.isEmpty()) {
                        Double userDiscount = Double.valueOf(discount) * 100;
                        intDiscount = userDiscount.intValue();
                    }

                    String comboGroupItemProdId =
                        (String)comboGroupItemPO.get("__ORACO__Product_Id_c");

                    comboGroupItemPO.putXXX("disablePromo", false);
                    comboGroupItemPO.putXXX("FormattedDiscount", intDiscount);

                    comboGroupItemPO.putXXX("quantitySelected", "0"); //Populate Item quantity with zero initially


                    // The first item whose product is not among the order's lines locks the cart,
                    // add-to-cart and combo quantity controls, then leaves the method. Remaining
                    // items and groups keep the zero quantities set so far. A missing map for this
                    // promotion throws and is logged by the outer catch.
                    if (!promoProdIdsandQuant.containsKey(comboGroupItemProdId)) {

                        comboGroupItemPO.putXXX("disablePromo", true);
                        //edit order for combo groups error handling
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableCart}",
                                                  true);// disable complete shopping cart (including remove icons and badge count )
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableAddToCart}",
                                                  "Y");//disable add to cart button

                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableAddToCartErrorMessage}",
                                                  CommonUtilBean.getMessageFailSafe("ACO_REQUIRED_QTY"));

                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.multipleFixedComboProducts}",
                                                      "Y");

                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.multipleFixedComboProductsOrderMsg}",
                                                      "Cannot edit order because some of the orderlines for modifying dynamic combo are not part of this order");

                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableComboQuantity}",
                                                      true);

                        // Returning here skips the row count and the refresh calls, so the disable
                        // flags set above are the final state.
                        return;

                    } else {
                        // This is cleared for every matched item, so it stays false only while no
                        // item has failed the check.
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableComboQuantity}",
                                                      false);
                        // The order's stored quantity for this product replaces the initial zero.
                        // A non-numeric value throws and is caught by the outer catch.
                        selectedQuantity =
                                Integer.valueOf(promoProdIdsandQuant.get(comboGroupItemProdId));

                        comboGroupItemPO.putXXX("quantitySelected", selectedQuantity);
                        // Quantity of the combo group is the sum of the quantities of all its items
                        totalQuantity = totalQuantity + selectedQuantity;
                    }

                }
                comboGroupPO.putXXX("totalQuantitySelected", totalQuantity);

                if (!mFlag) { // Update the promo qty field from the first combo group
                    // Integer division gives whole combos only. For example, 6 selected with 3
                    // required gives 2, and 7 with 3 also gives 2.
                    comboQty = totalQuantity / reqQty;

                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.promoQty}",
                                                  comboQty.toString());
                    mFlag = true;
                }

            }

            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ComboGroupRowCount}",
                                          comboGroupCollection.size());

            // Add to cart starts disabled here, with the required-quantity message, even after
            // quantities have been restored from the order.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableAddToCart}",
                                          "Y");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableAddToCartErrorMessage}",
                                          CommonUtilBean.getMessageFailSafe("ACO_REQUIRED_QTY"));
            
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        
        refreshShapeTypeAndFlushChangesForTablet("__ORACO__ComboGroupDSD_cMaster");
        refreshShapeTypeAndFlushChangesForTablet("__ORACO__ComboGroupItemCollection_c");
        
        //Get applicationscope variable tableAccess to verify if the device is a phone or a tablet.        
        String tabletAccess =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");
        
        //Get OneTimeLoadOfPromotionDetail to verify if Promotion detail has been loaded once or not.
        String mOneTimeLoadOfPromotionDetail =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.OneTimeLoadOfPromotionDetail}");
        
        // If application is running on tablet and PromotionDetail has not been loaded proceed     
        if ("Y".equals(tabletAccess) && (null == mOneTimeLoadOfPromotionDetail || mOneTimeLoadOfPromotionDetail.isEmpty())) {
            
            CollectionOfPersistenceObjects mCurrentPromotionDetailCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__Promotion_cDetail");

            if (!CommonUtilBean.isEmpty(mCurrentPromotionDetailCollection)) {
                //Get DiscountType from current Promotion Detail PersistenceObject
                PersistenceObject mCurrentPromotionDetailPO =
                    (PersistenceObject)mCurrentPromotionDetailCollection.get(0);
                String discountType =
                    (String)mCurrentPromotionDetailPO.get("__ORACO__DiscountType_c");
            }

        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    // Formats each promotion's dates, counts its variable tactic type products,
    // gets the counts for number of times the promotion was availed and labels its discount ranges

    private void processPromotionDetails() {

        final String LOG_METHOD = "processPromotionDetails()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {

            CollectionOfPersistenceObjects currentPromotions =
                (CollectionOfPersistenceObjects)super.get("__ORACO__Promotion_cDetail");

            PersistenceObject currentPromo = null;

            if (null == currentPromotions) {
                return;
            }

            Integer cartCount =
                (Integer)AdfmfJavaUtilities.getELValue("#{applicationScope.ShoppingCartCount}");

            if (null == cartCount) {
                // This fills the cart badge count only when applicationScope has none yet, so an
                // existing count is not recomputed.
                updateShoppingCartBadgeCount(); // show cart count if not already done :: FAILSAFE
            }


            for (int i = 0; i < currentPromotions.size(); i++) {
                currentPromo =
                        (PersistenceObject)currentPromotions.get(i);

                String mPromotionId =
                    (String)((PersistenceObject)(currentPromotions).get(i)).get("Id");

                // get promo start date & end date and show formatted
                String promoStartDt =
                    (String)((PersistenceObject)(currentPromotions).get(i)).get("__ORACO__StartDate_c");
                // get promo end date
                String promoEndDt =
                    (String)((PersistenceObject)(currentPromotions).get(i)).get("__ORACO__EndDate_c");

                // Convert date to user settings date format
                UserSettingsBean userSettingsBean =
                    UserSettingsBean.getInstance();
                String df = "yyyy-MM-dd";
                SimpleDateFormat sdf = new SimpleDateFormat(df);
                // Stored dates must match yyyy-MM-dd. A null or differently shaped value throws,
                // and the outer catch stops formatting the remaining promotions.
                Date startDate = sdf.parse(promoStartDt);
                Date endDate = sdf.parse(promoEndDt);
                String toDf = null;
                if (userSettingsBean != null &&
                    userSettingsBean.get("DateFormat") != null) {
                    toDf = userSettingsBean.get("DateFormat").toString();
                }
                // If the user setting is missing or empty, dates fall back to MM/dd/yyyy.
                if (toDf == null || toDf.equals("")) {
                    toDf = "MM/dd/yyyy";
                }
                SimpleDateFormat toSdf = new SimpleDateFormat(toDf);

                // The label is "start - end" in the user's format.
                String formattedDtStr =
                    toSdf.format(startDate) + " - " + toSdf.format(endDate);

                ((PersistenceObject)(currentPromotions).get(i)).putXXX("FormattedDate",
                                                                       formattedDtStr);

                String promoDiscountType =
                    (String)((PersistenceObject)(currentPromotions).get(i)).get("__ORACO__DiscountType_c");


                PersistenceObject curPromoProductPO = null;

                // If no promotion products, then no variable products to be added to shopping cart
                int promoProdCnt = 0;


                ArrayList<PersistenceObject> promoProdList =
                    (ArrayList<PersistenceObject>)((PersistenceObject)(currentPromotions).get(i)).get("__ORACO__PromotionProductCollection_c");

                if (null != promoProdList) {
                    for (int j = 0; j < promoProdList.size(); j++) {
                        curPromoProductPO = promoProdList.get(j);


                        // Get required quantity from Promotion product
                        String promoProdReqQtyStr =
                            (String)curPromoProductPO.get("__ORACO__RequiredQty_c");

                        if (null == promoProdReqQtyStr ||
                            "".equals(promoProdReqQtyStr)) {
                            promoProdReqQtyStr = "0";
                        }

                        /* Required quantity is only kept for promo products
                    * of the ORA_ACO_FC discount type
                    */
                        if (null != promoDiscountType &&
                            !"ORA_ACO_FC".equals(promoDiscountType)) {
                            promoProdReqQtyStr = "0";
                        }
                        // The string is stored back as an Integer. A non-numeric value throws
                        // here.
                        curPromoProductPO.put("__ORACO__RequiredQty_c",
                                              new Integer(promoProdReqQtyStr));
                        // for each product in PromotionProductCollection get the tactic code
                        String tacticType =
                            (String)curPromoProductPO.get("__ORACO__TacticType_c");

                        // Only products with the variable tactic type are counted.
                        if (null != tacticType &&
                            tacticType.equals("ORA_ACO_PROMO_TACTICTYPE_VAR"))
                            promoProdCnt++;

                    }
                }
                // set promo products with tacticCode 'ORA_ACO_PROMO_TACTICTYPE_VAR' on on promotion page

                AdfmfJavaUtilities.setELValue("#{pageFlowScope.promoProductCnt}",
                                              promoProdCnt);
             
 
                // update count of times promotion was availed - ACCOUNT PROMOTION

                String mAccountId =
                    (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");

                // Fetch ACCOUNT PROMOTION of account
                Boolean showPromo = false;

                // AccountId and PromotionId are set before the fetch below, and they change on
                // each pass of the loop.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}",
                                              mAccountId);

                AdfmfJavaUtilities.setELValue("#{pageFlowScope.PromotionId}",
                                              mPromotionId);

                ArrayList<String> queryNames = new ArrayList<String>();
                queryNames.add("queryByAccountPromoId");

                fetchObjects("__ORACO__AccountPromotion_cMaster", queryNames,
                             0, 1, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
       

                CollectionOfPersistenceObjects mAccountPromotionCollection =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__AccountPromotion_cMaster");

       

                if (null != mAccountPromotionCollection &&
                    !mAccountPromotionCollection.isEmpty()) {
                    // With several matching rows, each row overwrites the transient totals, so the
                    // last row's values remain. Missing totals display as "0".
                    for (PersistenceObject mAccountPromotionPO : mAccountPromotionCollection) {
                        showPromo = true;
                        String __ORACO__TotalNumberDiscGivn_cTrans =
                            (String)mAccountPromotionPO.get("__ORACO__TotalNumberDiscGivn_c");

                        if (null == __ORACO__TotalNumberDiscGivn_cTrans ||
                            "".equals(__ORACO__TotalNumberDiscGivn_cTrans))
                            __ORACO__TotalNumberDiscGivn_cTrans = "0";

                        ((PersistenceObject)(currentPromotions).get(i)).putXXX("__ORACO__TotalNumberDiscGivn_cTrans",
                                                                               __ORACO__TotalNumberDiscGivn_cTrans); // Populate transient field for setting count of times promo availed

                        String __ORACO__TotalAmountDiscGivn_cTrans =
                            (String)mAccountPromotionPO.get("__ORACO__TotalAmountDiscGivn_c");

                        if (null == __ORACO__TotalAmountDiscGivn_cTrans ||
                            "".equals(__ORACO__TotalAmountDiscGivn_cTrans))
                            __ORACO__TotalAmountDiscGivn_cTrans = "0";

                        ((PersistenceObject)(currentPromotions).get(i)).putXXX("__ORACO__TotalAmountDiscGivn_cTrans",
                                                                               __ORACO__TotalAmountDiscGivn_cTrans); // Populate transient field for setting total amount discounted

                        String __ORACO__TotalQtyDiscGivn_cTrans =
                            (String)mAccountPromotionPO.get("__ORACO__TotalQtyDiscGivn_c");
                        if (null == __ORACO__TotalQtyDiscGivn_cTrans ||
                            "".equals(__ORACO__TotalQtyDiscGivn_cTrans))
                            __ORACO__TotalQtyDiscGivn_cTrans = "0";

                        ((PersistenceObject)(currentPromotions).get(i)).putXXX("__ORACO__TotalQtyDiscGivn_cTrans",
                                                                               __ORACO__TotalQtyDiscGivn_cTrans); // Populate transient field for setting total quantity discounted

                    }
                }

                ((PersistenceObject)(currentPromotions).get(i)).putXXX("ShowPromo",
                                                                       showPromo);

           
                PersistenceObject curPromoDiscRangesPO = null;

                // get discount ranges for current promo and populate

                ArrayList<PersistenceObject> promoDiscRangesList =
                    (ArrayList<PersistenceObject>)((PersistenceObject)(currentPromotions).get(i)).get("__ORACO__DiscountRangeCollection_c");
           
                if (null != promoDiscRangesList) {

                    for (int k = 0; k < promoDiscRangesList.size(); k++) {

                        // Both flags are set only when the promotion has at least one range.
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.discRangeExpanded}",
                                                      true);

                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.discRangeRender}",
                                                      true);
                  
                        curPromoDiscRangesPO = promoDiscRangesList.get(k);
                        /*
          * Check if MinimumQuantity is null. In that case set defaultvalue to 0
          */
                        String minDiscRange =
                            (String)curPromoDiscRangesPO.get("__ORACO__MinimumQuantity_c");
                        //default to 0
                        if (minDiscRange == null ||
                            "".equals(minDiscRange)) {
                            minDiscRange = "0";
                        }

                        String maxDiscRange =
                            (String)curPromoDiscRangesPO.get("__ORACO__MaximumQuantity_c");
                        // default to 'or more' if maxDiscRange null or empty

                        if (null == maxDiscRange ||
                            "".equals(maxDiscRange)) {
                            // A missing maximum means the range is open-ended.
                            maxDiscRange = " or more";
                        }

                        String discountLabel =
                            minDiscRange + " - " + maxDiscRange;
                        // Open ranges drop the dash. For example, min 5 and max 10 give "5 - 10",
                        // while min 5 with no max gives "5 or more".
                        if (" or more".equals(maxDiscRange)) {
                            discountLabel = minDiscRange + maxDiscRange;
                        }

                        // put the range label to DiscountLabel_Trans for Promo nested table label--for display
                        curPromoDiscRangesPO.putXXX("DiscountLabel_Trans",
                                                    discountLabel);


                    }
                    //once discount range labels have been populated
                    //sort the ranges
                    ((PersistenceObject)(currentPromotions).get(i)).put("__ORACO__DiscountRangeCollection_c",
                                                                        sortPromotionDetailCollection(promoDiscRangesList));

                }


            }


            // The refresh runs only when the loop completes, because it sits inside the try.
            refreshShapeTypeAndFlushChangesForTablet("__ORACO__Promotion_cDetail");
            
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }


    // Checks the FixedCombo Order Edit: returns false if a promotion product is missing from the order, true otherwise

    private boolean validateFixedComboForOrderEdit(HashMap<String, String> promoProdIdsandQuant,
                                                   ArrayList<PersistenceObject> promoProdList) {

        final String LOG_METHOD = "processPromoDetailForOrderEdit()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {


            for (PersistenceObject curPromoProductPO : promoProdList) {
                String promoProdId =
                    (String)curPromoProductPO.get("__ORACO__Item_Id1_c");

                // The check stops at the first promotion product whose Item_Id1 is not a key in
                // the order's map. An empty list passes.
                if (!promoProdIdsandQuant.containsKey(promoProdId)) {
                    return false;
                }

            }

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD,
                                            e);
        }


        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        // An exception is logged and then falls through to this line, so an error during the check
        // still returns true.
        return true;
    }

}
