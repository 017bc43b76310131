package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

public class CGTabletDataControl extends CGBaseDataControl {

    private final Class LOG_CLASS = this.getClass();

    /**
     * Commit the shopping cart detail upon leaving
     * the Shopping Cart Page using Back Button
     */
    public void commitShoppingCartUponBack() {
        final String LOG_METHOD = "commitShoppingCartUponBack()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            //Default going in normal mode to Activity Page
            String mDefaultFeatureId = "Activity";
            String mGotoFeatureId = null;
            Object mReturnToFeatureFromCart = AdfmfJavaUtilities.getELValue("#{applicationScope.returnCartTo}");
            if(mReturnToFeatureFromCart == null) {
                if(Utility.isDemoMode()) {
                    mGotoFeatureId = "Demo_Activity";
                } else {
                    mGotoFeatureId = mDefaultFeatureId;
                }
            } else {
                // A stored return target overrides the default. It is cleared right away so a
                // later Back press does not reuse it.
                mGotoFeatureId = (String)mReturnToFeatureFromCart;
                //Reset the feature to return to from the cart
                AdfmfJavaUtilities.setELValue("#{applicationScope.returnCartTo}", null);
                // In demo mode every feature id takes the "Demo_" prefix, the same as the default
                // "Demo_Activity".
                if(Utility.isDemoMode()) {
                    mGotoFeatureId = "Demo_" + mGotoFeatureId;
                }
            }
            Boolean mAnyErrorMessage = Boolean.FALSE;
            CollectionOfPersistenceObjects mShoppingCartDSDCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");
            // An empty or missing cart has nothing to save, but the user is still sent to the
            // return feature.
            if(null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty()) {
                //No need to save the collection
                AppUtilBean.resetNewFeatureAndDisableOldFeature(mGotoFeatureId, 
                                                                AdfmfJavaUtilities.getFeatureId());
                return;
            }
            PersistenceObject mShoppingCartDSDPO = mShoppingCartDSDCollection.get(0);
            ArrayList<PersistenceObject> mShoppingCartItemCollection = (ArrayList<PersistenceObject>)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
            // A null item collection makes this loop throw; the catch below logs it and skips the
            // commit and navigation.
            for(PersistenceObject mShoppingCartItem : mShoppingCartItemCollection) {
                Object mShowQuantErrorMessage = mShoppingCartItem.get("showQuantErrorMessage");
                if(null == mShowQuantErrorMessage) {
                    continue;
                }
                // The flag may be a Boolean or a String; toString plus parseBoolean treats only a
                // case-insensitive "true" as an error.
                Boolean mShowErrorFlag = Boolean.parseBoolean(mShowQuantErrorMessage.toString());
                if(mShowErrorFlag) {
                    mAnyErrorMessage = Boolean.TRUE;
                    break;
                }
            }            
            // Commit and navigation happen only when no cart item is flagged with a quantity
            // error. When one is flagged, the user stays on the cart and nothing is saved or
            // reset.
            if(!mAnyErrorMessage) {
                super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
                super.commitType("__ORACO__ShoppingCartDSD_cDetail" , false);
                // Clears the signature data captured for this cart and zeroes the error count, so
                // the next cart starts clean.
                AdfmfJavaUtilities.setELValue("#{applicationScope.storeManager}", null);
                AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}", null);
                AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}", null);
                AdfmfJavaUtilities.setELValue("#{applicationScope.cartErrorMessageCount}", 0);
                AppUtilBean.resetNewFeatureAndDisableOldFeature(mGotoFeatureId, 
                                                                AdfmfJavaUtilities.getFeatureId());
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * Back action performed from the Shopping Cart Page
     */
    public void shoppingCartBackAction() {
        final String LOG_METHOD = "shoppingCartBackAction()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            StringBuilder scriptOutcomeMsgs = new StringBuilder();
            Boolean mAnyErrorMessage = Boolean.FALSE;
            CollectionOfPersistenceObjects mShoppingCartDSDCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail"); 
            if(!CommonUtilBean.isEmpty(mShoppingCartDSDCollection)) {
                PersistenceObject mShoppingCartDSDPO = mShoppingCartDSDCollection.get(0);
                CollectionOfPersistenceObjects mShoppingCartItemCollection = (CollectionOfPersistenceObjects)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
                if(!CommonUtilBean.isEmpty(mShoppingCartItemCollection)) {
                    for(PersistenceObject mShoppingCartItem : mShoppingCartItemCollection) {
                        Object mShowQuantErrorMessage = mShoppingCartItem.get("showQuantErrorMessage");
                        if(null == mShowQuantErrorMessage) {
                            continue;
                        }
                        Boolean mShowErrorFlag = Boolean.parseBoolean(mShowQuantErrorMessage.toString());
                        if(mShowErrorFlag) {
                            mAnyErrorMessage = Boolean.TRUE;
                            break;
                        }
                    }
                }
            }
            if(!mAnyErrorMessage) {
                // This put also runs when the collection is null or empty, since the error scan
                // above is skipped for an empty cart.
                super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
                // A true result from the before-save script vetoes the save. In that case there is
                // no commit, no after-save event and no navigation, and the script's messages are
                // still shown below.
                if(!raiseBeforeSaveEvent("__ORACO__ShoppingCartDSD_c", 
                                         "__ORACO__ShoppingCartDSD_cDetail", 
                                         0, scriptOutcomeMsgs)) {
                    super.commitType("__ORACO__ShoppingCartDSD_cDetail" , false);
                    raiseAfterSaveEvent("__ORACO__ShoppingCartDSD_c", 
                                        "__ORACO__ShoppingCartDSD_cDetail", 
                                        0, scriptOutcomeMsgs);
                    AppUtilBean.resetNewFeatureAndDisableOldFeature("__ORACO__StoreVisitTasksCollection_c", 
                                                                    AdfmfJavaUtilities.getFeatureId());
                }
            }
            // Runs on every path that reaches it, so script messages appear whether or not the
            // save went ahead.
            ScriptingUtil.showAlert(scriptOutcomeMsgs);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * In this custom fetch, the promotion passed is fetched and
     * the products are marked against the line items in the Shopping Cart.
     */
    public void fetchShoppingCartComboPromotionDetail() {
        final String LOG_METHOD = "fetchShoppingCartComboPromotionDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String mPromotionId = null;
        int comboProductCount = 0;
        String mActivityAccountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");        
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartAccountId}", mActivityAccountId);
        //Fetch the Promotion
        super.fetchObjects();
        try {
            CollectionOfPersistenceObjects currentPromotionCollection = 
                (CollectionOfPersistenceObjects)super.get(
                    "__ORACO__Promotion_cDetail");        
            if (null == currentPromotionCollection || currentPromotionCollection.isEmpty()) {
                return;
            }
            
            for(PersistenceObject currentPromotionPO : 
                currentPromotionCollection) {
                // With several promotions fetched, only the last one's id is kept and used for the
                // cart matching below.
                mPromotionId = (String)currentPromotionPO.get("Id");
                
                //convert date so that it can be displayed in user's desired date format. 
                String promoStartDt = (String)currentPromotionPO.get("__ORACO__StartDate_c");
                String promoEndDt = (String)currentPromotionPO.get("__ORACO__EndDate_c");
                UserSettingsBean userSettingsBean = 
                    UserSettingsBean.getInstance();
                String df  = "yyyy-MM-dd";
                SimpleDateFormat sdf = new  SimpleDateFormat(df);
                // Stored dates must be in yyyy-MM-dd form; a null date or another format throws,
                // and the catch skips the rest of the method.
                Date startDate = sdf.parse(promoStartDt);
                Date endDate = sdf.parse(promoEndDt);
                
                String toDateFormat  = null;
                if (userSettingsBean != null && userSettingsBean.get("DateFormat")!=null)
                    toDateFormat = userSettingsBean.get("DateFormat").toString();
                // Falls back to MM/dd/yyyy when the user has no date format set. Example:
                // 2024-03-01 to 2024-03-31 becomes "03/01/2024 - 03/31/2024".
                if (null == toDateFormat || toDateFormat.isEmpty())
                    toDateFormat = "MM/dd/yyyy";
                SimpleDateFormat toSdf  = new  SimpleDateFormat(toDateFormat);
                
                String formattedDtStr = toSdf.format(startDate)+ " - "+ toSdf.format(endDate);
                currentPromotionPO.putXXX("FormattedDate", formattedDtStr);

            }
            super.put("__ORACO__Promotion_cDetail", currentPromotionCollection);

        //Fetch the Shopping Cart Items
            CollectionOfPersistenceObjects mShoppingCartDSDCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");        
            if (null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty()) {
                return;
            }
    
        //Mark each shopping cart item as shown or hidden depending on whether it belongs to the promotion
            PersistenceObject mShoppingCartDSDPO = mShoppingCartDSDCollection.get(0);
            ArrayList<PersistenceObject> mShoppingCartItemCollection = (ArrayList<PersistenceObject>)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
            if (null != mShoppingCartItemCollection && mShoppingCartItemCollection.size() > 0) {
    
                for(PersistenceObject mShoppingCartItemPO : mShoppingCartItemCollection) {
                    String mShoppingCartPromotionId = (String)mShoppingCartItemPO.get("__ORACO__Promotion1_Id_c");

                    // Items of this promotion are shown and counted; every other item is hidden.
                    // The count is written only when there is a match, so with no matches the
                    // page-flow ComboProductCount is not updated here.
                    if(null != mShoppingCartPromotionId && mShoppingCartPromotionId.equals(mPromotionId)) {
                        mShoppingCartItemPO.putXXX("ShowShoppingCartItemOnUI", "Y");
                        comboProductCount++;
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ComboProductCount}", comboProductCount);
                    } else {
                        mShoppingCartItemPO.putXXX("ShowShoppingCartItemOnUI", "N");
                    }
                }
    
            }
            super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);

        }  catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD); 
    }

    //Format and enrich the fetched promotion details
    private void processPromotionDetails() {
        final String LOG_METHOD = "processPromotionDetails()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            
            final String MINIMUM_QUANTITY_RANGE_LABEL = " or more";
            CollectionOfPersistenceObjects currentPromotions = 
                (CollectionOfPersistenceObjects)super.get(
                    "__ORACO__Promotion_cDetail");        
            PersistenceObject currentPromo = null;
            if(null == currentPromotions) {
                return;
            }
                
            // Refreshes the cart badge count only when it has not been computed yet.
            Integer cartCount = (Integer) AdfmfJavaUtilities.getELValue("#{applicationScope.ShoppingCartCount}");
            if (null == cartCount)
                super.updateShoppingCartBadgeCount();
                           
            for (int i = 0; i < currentPromotions.size(); i++) {
                currentPromo = (PersistenceObject)currentPromotions.get(i);

                String mPromotionId = (String)((PersistenceObject)currentPromotions.get(i)).get("Id");
                
                //convert date so that it can be displayed in user's desired date format
                String promoStartDt = (String)((PersistenceObject)currentPromotions.get(i)).get("__ORACO__StartDate_c");
                String promoEndDt = (String)((PersistenceObject)currentPromotions.get(i)).get("__ORACO__EndDate_c");
                UserSettingsBean userSettingsBean = 
                    UserSettingsBean.getInstance();
                String df  = "yyyy-MM-dd";
                SimpleDateFormat sdf = new  SimpleDateFormat(df);
                Date startDate = sdf.parse(promoStartDt);
                Date endDate = sdf.parse(promoEndDt);
                String toDf = null;
                if (userSettingsBean != null && userSettingsBean.get("DateFormat")!=null)
                    toDf = userSettingsBean.get("DateFormat").toString();        
                if (toDf == null || toDf.equals(""))
                    toDf = "MM/dd/yyyy";
                SimpleDateFormat toSdf  = new  SimpleDateFormat(toDf);
                String formattedDtStr = toSdf.format(startDate)+ " - "+ toSdf.format(endDate);
                ((PersistenceObject)currentPromotions.get(i)).putXXX("FormattedDate", formattedDtStr);   
            
                //Initialize the required quantity to zero
                //for promotion product get the required quantity for each product
                String promoDiscountType = (String)((PersistenceObject)currentPromotions.get(i)).get("__ORACO__DiscountType_c");            
                PersistenceObject curPromoProductPO = null;
                
                //count of promotion products with the variable tactic type
                int promoProdCnt = 0;

                ArrayList<PersistenceObject> promoProdList = 
                    (ArrayList<PersistenceObject>)((PersistenceObject)currentPromotions.get(i)).get("__ORACO__PromotionProductCollection_c");
                if (null != promoProdList) {                
                    for (int j = 0; j < promoProdList.size(); j++) {
                        curPromoProductPO = promoProdList.get(j);
                        String promoProdReqQtyStr = 
                            (String)curPromoProductPO.get("__ORACO__RequiredQty_c");
                        // A blank required quantity counts as 0 so the Integer conversion below
                        // succeeds; a non-numeric value throws and ends processing for all
                        // promotions.
                        if (null == promoProdReqQtyStr || "".equals (promoProdReqQtyStr))
                         promoProdReqQtyStr = "0";

                        //required quantity is only kept for the ORA_ACO_FC discount type
                        if (null != promoDiscountType && !"ORA_ACO_FC".equals(promoDiscountType))
                            promoProdReqQtyStr = "0";
                            
                        // The field is rewritten from a String to an Integer, so running this
                        // twice over the same objects would hit a ClassCastException on the String
                        // cast.
                        curPromoProductPO.put("__ORACO__RequiredQty_c", new Integer (promoProdReqQtyStr));
                        
                        String tacticType = (String)curPromoProductPO.get("__ORACO__TacticType_c");
                        if (null != tacticType && tacticType.equals("ORA_ACO_PROMO_TACTICTYPE_VAR"))
                            promoProdCnt ++;
                    }
                }
                // Written once per promotion, so after the loop the page flow holds the count for
                // the last promotion only.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.promoProductCnt}", promoProdCnt);
                
                //fetch the discount totals given for this account and promotion
                String mAccountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
                Boolean showPromo = Boolean.FALSE;
                // The account promotion query reads these page-flow values, so they have to be set
                // before the fetch.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", mAccountId);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.PromotionId}", mPromotionId);
                ArrayList<String> queryNames = new ArrayList<>();
                queryNames.add("queryByAccountPromoId");
                // Fetches at most one account promotion row for this account and promotion.
                fetchObjects("__ORACO__AccountPromotion_cMaster", queryNames, 0, 1, "default", 
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects mAccountPromotionCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__AccountPromotion_cMaster");
                if (null != mAccountPromotionCollection && !mAccountPromotionCollection.isEmpty() ) {
                    // A blank total is shown as "0". If more than one row came back, the last
                    // row's values would win.
                    for(PersistenceObject mAccountPromotionPO : mAccountPromotionCollection) {
                        //there are totals to be shown for this account and promotion combination.
                         showPromo = Boolean.TRUE;
                        String __ORACO__TotalNumberDiscGivn_cTrans = (String)mAccountPromotionPO.get("__ORACO__TotalNumberDiscGivn_c");
                        if (null == __ORACO__TotalNumberDiscGivn_cTrans ||  "".equals (__ORACO__TotalNumberDiscGivn_cTrans)) {
                            __ORACO__TotalNumberDiscGivn_cTrans = "0";
                        }
                        currentPromotions.get(i).putXXX("__ORACO__TotalNumberDiscGivn_cTrans", __ORACO__TotalNumberDiscGivn_cTrans);

                        String __ORACO__TotalAmountDiscGivn_cTrans = (String)mAccountPromotionPO.get("__ORACO__TotalAmountDiscGivn_c");
                        if (null == __ORACO__TotalAmountDiscGivn_cTrans || "".equals (__ORACO__TotalAmountDiscGivn_cTrans)) {
                            __ORACO__TotalAmountDiscGivn_cTrans = "0";
                        }
                            currentPromotions.get(i).putXXX("__ORACO__TotalAmountDiscGivn_cTrans", __ORACO__TotalAmountDiscGivn_cTrans);

                        String __ORACO__TotalQtyDiscGivn_cTrans = (String)mAccountPromotionPO.get("__ORACO__TotalQtyDiscGivn_c");
                        if (null == __ORACO__TotalQtyDiscGivn_cTrans || "".equals (__ORACO__TotalQtyDiscGivn_cTrans)) {
                            __ORACO__TotalQtyDiscGivn_cTrans = "0";
                        }
                        currentPromotions.get(i).putXXX("__ORACO__TotalQtyDiscGivn_cTrans", __ORACO__TotalQtyDiscGivn_cTrans);                     
                    }
                }
                //flag whether account promotion totals were found
                currentPromotions.get(i).putXXX("ShowPromo", showPromo); 
                
                //for promotion discount ranges build their display labels
                PersistenceObject curPromoDiscRangesPO = null;
                ArrayList<PersistenceObject> promoDiscRangesList = (ArrayList<PersistenceObject>)((PersistenceObject)currentPromotions.get(i)).get("__ORACO__DiscountRangeCollection_c");
                if (null != promoDiscRangesList) {
                    for (int k = 0; k < promoDiscRangesList.size(); k++) {
                        curPromoDiscRangesPO = promoDiscRangesList.get(k);

                        String minDiscRange = (String)curPromoDiscRangesPO.get("__ORACO__MinimumQuantity_c");
                        if (minDiscRange == null || "".equals(minDiscRange)) {
                            minDiscRange = "0";
                        }

                        //get the MAX QTY for promotion discount range
                        String maxDiscRange = (String)curPromoDiscRangesPO.get("__ORACO__MaximumQuantity_c");
                    
                        //if MAX QUANTITY goes null display MIN QTY or more
                        if (null == maxDiscRange || "".equals(maxDiscRange)) {
                            // With no maximum, the label reads "MIN or more", for example "5 or
                            // more"; otherwise it reads "5 - 10".
                            maxDiscRange = MINIMUM_QUANTITY_RANGE_LABEL;
                        }
                        
                        // Create the discount label
                        String discountLabel = minDiscRange + " - " + maxDiscRange;
                       
                        //Without a maximum the label reads "MIN or more", so no hyphen is placed between the two
                        if (MINIMUM_QUANTITY_RANGE_LABEL.equals(maxDiscRange)) {
                            discountLabel = minDiscRange + maxDiscRange;                        
                        }
                        curPromoDiscRangesPO.putXXX("DiscountLabel_Trans" ,discountLabel);

                    }
                    ((PersistenceObject)currentPromotions.get(i)).put("__ORACO__DiscountRangeCollection_c", sortPersistenceObject(promoDiscRangesList));

                }                                
            }
            // Tells bound UI components to refresh after the in-place changes and pushes those
            // changes out.
            providerChangeSupport.fireProviderRefresh("__ORACO__Promotion_cDetail");
            AdfmfJavaUtilities.flushDataChangeEvent();
        }    catch (Exception e) {
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);        
    }
    
    /**
     * Builds a new list ordered by ascending minimum quantity using insertion; the input list is
     * left unchanged. A row is inserted before the first sorted row whose minimum is strictly
     * greater, so rows with equal minimums keep their input order. Example: minimums 10, 0, 5 come
     * out as 0, 5, 10. A blank minimum sorts as 0, and a non-numeric one throws
     * NumberFormatException.
     */
    private ArrayList<PersistenceObject> sortPersistenceObject(ArrayList<PersistenceObject> promoDiscRangesList) {
        ArrayList<PersistenceObject> sortedPO=new ArrayList<PersistenceObject>();
        PersistenceObject curPromoDiscRangesPO = null;
        String prevMinDiscRange = null;
        if (null != promoDiscRangesList) {
            for (int k = 0; k < promoDiscRangesList.size(); k++) {
                curPromoDiscRangesPO = promoDiscRangesList.get(k);
                String minDiscRange = (String)curPromoDiscRangesPO.get("__ORACO__MinimumQuantity_c");
                if (null == minDiscRange || "".equals(minDiscRange)) {
                    minDiscRange = "0";
                }
                Integer minDiscVal = new Integer(minDiscRange);
                   
                // The first row starts the sorted list because there is nothing yet to compare it
                // against.
                if (k==0) //if first element of list we add it to new list index 0
                    sortedPO.add(0, curPromoDiscRangesPO); 
                if (k>0) {  //for rest of the elements of list we sort
                    boolean rowInserted = false;
                    for (int l = 0; l < sortedPO.size(); l++) {
                        String sortedMinRange = (String)sortedPO.get(l).get("__ORACO__MinimumQuantity_c");
                        if (null == sortedMinRange || "".equals(sortedMinRange)) {
                            sortedMinRange = "0";
                        }
                        Integer sortedMinVal = new Integer(sortedMinRange);
                        // Strict less-than keeps the sort stable: an equal minimum falls through
                        // to a later slot instead of jumping ahead of earlier rows.
                        if (minDiscVal.intValue() < sortedMinVal.intValue()) {
                            //insert the row at l position
                                sortedPO.add(l, curPromoDiscRangesPO);
                            rowInserted = true;
                            break;
                        }
                    }
                    // No sorted row had a larger minimum, so this row belongs at the end.
                    if (!rowInserted) {
                        sortedPO.add(curPromoDiscRangesPO); //add at the end of the array as no smaller element is found.
                    }
                }   
            }
        }
        return sortedPO;
    }

    
    /**
     * This method checks for appointments that are in progress.
     * @return String
     */
    public String checkApptForInProgress() {
        // The result is the string "TRUE" or "FALSE", not a boolean.
        String retVal = "FALSE";
        //fetch the appointments                        
        ArrayList<String> queryNames = new ArrayList<>();
        queryNames.add("default");
        // Only the first 499 activities are checked, so an in-progress visit beyond that is not
        // detected.
        fetchObjects("ActivityMaster", queryNames, 0, 499, "default", 
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects currentAppointments = 
                            (CollectionOfPersistenceObjects)super.get(
                                "ActivityMaster");        
        PersistenceObject currentAppt = null;
        // If the fetch leaves ActivityMaster null, this throws, because nothing here catches it.
        for (int i = 0; i < currentAppointments.size(); i++) {
            //stop at the first appointment that is In Progress
            String visitStatus = (String)((PersistenceObject)currentAppointments.get(i)).get("__ORACO__VisitStatusFCL_c");
            if (null != visitStatus && "ORA_ACO_VISIT_STATUS_INPROGR".equals(visitStatus)) {
                retVal = "TRUE";
                break;
            }
        }
        return retVal;
    }
}
