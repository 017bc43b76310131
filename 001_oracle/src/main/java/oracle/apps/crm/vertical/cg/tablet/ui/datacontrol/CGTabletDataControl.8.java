package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import javax.el.MethodExpression;
import oracle.adfmf.bindings.dbf.AmxCollectionModel;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.model.MafElContext;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__Inventory_c.InventoryValidation;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.DBConnectionFactory;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGTabletDataControl extends CGBaseDataControl
{
    private final Class LOG_CLASS = this.getClass();
    public static final ResourceBundle resourceBundle =
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");
	/**
	 * Two dates count as the same month only when both month and calendar year match, in the
	 * default time zone. For example, January 2023 and January 2024 are different. A null date
	 * throws NullPointerException.
	 */
	public boolean compareVisitHistoryDates(Date prevAppointmentDate, Date currentAppointmentDate) {
        boolean sameMonth = false;
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(prevAppointmentDate);
        cal2.setTime(currentAppointmentDate);
        sameMonth = cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
            cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        return sameMonth;
    }
    
    
    /**
     * The local timeline search must run first, because the header is processed from the
     * activities it loads.
     */
    public void searchVisitHistoryActivities() {
        super.search("ActivityTimelineMaster", "local");
        processVisitHistoryHeader();
    }
    /** Add selected inventory to the shopping cart
      *
      * @param RowKey Selected inventory row key
      * @param inventoryQty Inventory Quantity
      * @param accountId Account Id
      * @param isDetail Is detail page
      */
    public void addAccountInventoryToCart(String RowKey, String inventoryQty, String accountId, Boolean isDetail) {
        final String LOG_METHOD = "addAccountInventoryToCart()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            // The master inventory collection is used when present; otherwise the edit collection
            // is used, which covers adding from the edit or detail page.
            CollectionOfPersistenceObjects currentInventories =
                (CollectionOfPersistenceObjects)super.get("__ORACO__Inventory_cMaster");
            if (null == currentInventories) {
                currentInventories =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__Inventory_cEdit");
            }
            PersistenceObject currentInventory = null;
            PersistenceObject selectedInventory = null;
            String inventoryDisc = "0";
            // From a list page, an empty or null quantity defaults to 1. On a detail page it is
            // left as is, so validation can reject it.
            if (!isDetail && (null == inventoryQty || inventoryQty.isEmpty())) {
                inventoryQty = "1";
            }
            InventoryValidation invValidation = new InventoryValidation();
            boolean isError = invValidation.onAddtoCart(inventoryQty);
            // When validation fails, the banner is hidden and nothing is added.
            if (isError) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "false");
                return;
            }
            // parseInt runs only after validation passes. Any parse error is caught below and only
            // logged.
            Integer mInventoryQty = Integer.parseInt(inventoryQty);
            if (null != currentInventories && currentInventories.size() > 0) {
                // On a detail page with a single loaded inventory, that row is used without
                // comparing keys. Otherwise the row must match RowKey, and when none matches
                // nothing is added and no banner is shown.
                if (currentInventories.size() == 1 && isDetail) {
                    selectedInventory = (PersistenceObject)currentInventories.get(0);
                } else {
                    for (int i = 0; i < currentInventories.size(); i++) {
                        currentInventory = (PersistenceObject)currentInventories.get(i);
                        if (currentInventory.getKey().equals(RowKey)) {
                            selectedInventory = currentInventory;
                            break;
                        }
                    }
                }

                if (null != selectedInventory) {
                    // The success message and the auto-dismiss call happen only after the cart add
                    // returns without throwing.
                    addInventoryToShoppingCart(accountId, selectedInventory, mInventoryQty);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.bannerMessage}",
                                                  CommonUtilBean.getMessage("OLabel.AddedtoCart2"));
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "autoDismissAfterTimeOut",
                                                                              new Object[] { });
                }
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
    * Sets the current row by key and navigates to the order detail page. For OrderDeliver Object
    * @param rowKey row key of the row to make current
    * @return navigation outcome, empty on error
    */
    public String orderDeliverOrderDetail(String rowKey) {
        final String LOG_METHOD = "orderDeliverOrderDetail()";
        try {
            // The key is stored in pageFlowScope before setCurrentRowWithKey runs, because the
            // binding reads its key from there.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", rowKey);
            MafElContext adfELContext = (MafElContext)AdfmfJavaUtilities.getELContext();
            MethodExpression me =
                AdfmfJavaUtilities.getMethodExpression("#{bindings.setCurrentRowWithKey.execute}", Object.class,
                                                       new Class[] { });
            me.invoke(adfELContext, new Object[] { });
            // The outcome is the order detail page. On any failure, "" is returned, which leaves
            // the current page in place.
            return "orderDeliverOrderDetail";
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        return "";
    }
    /**
    * This method sets the current row in the MAF binding by row key.
    * @param rowKey String - row key of the row to make current
    * @return navigation outcome, empty on error
    */
    public String setCurrentOrderItem(String rowKey) {
        final String LOG_METHOD = "setCurrentOrderItem()";
        try {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", rowKey);
            MafElContext adfELContext = (MafElContext)AdfmfJavaUtilities.getELContext();
            MethodExpression me =
                AdfmfJavaUtilities.getMethodExpression("#{bindings.setCurrentRowWithKey.execute}", Object.class,
                                                       new Class[] { });
            me.invoke(adfELContext, new Object[] { });
            // This returns the same outcome as orderDeliverOrderDetail, so both methods go to the
            // order detail page after the current row is set.
            return "orderDeliverOrderDetail";
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        return "";
    }

    /**
    *This method adds the promotion product to the shopping cart based on the Promo Product Quantity.
      *@param parentRowKey String - Promotion parent row key
      *@param childRowKey String - Promotion Product Row Key; empty to add every product of the promotion
      *@param promoProdQty Integer - Quantity to be added to the Shopping Cart
      *@param contextual String - Flag; when "y" the required quantity is read from the bound input value
      *@param accountId String - Account Id
    */
    public void addPromotionProductToCart(String parentRowKey, String childRowKey, Integer promoProdQty, String contextual, String accountId) {
        CollectionOfPersistenceObjects currentPromotions;
        PersistenceObject curPromotionPO = null;
        PersistenceObject curPromoProductPO = null;
        HashMap < String, String > mShoppingCartPromoHashMap = new HashMap < String, String > ();
        String mPreviousNumOfTimesApplied = null;
		String promoDiscountType=null;
		StringBuilder scriptOutcomeMsgs = new StringBuilder();
        try {
            currentPromotions =
                    (CollectionOfPersistenceObjects) super.get("__ORACO__Promotion_cDetail");

            // A null or non-positive promoProdQty adds nothing and just hides the banner.
            if (null != promoProdQty && promoProdQty > 0) {
                String showBanner = "false";
                Integer pHowManyTimesToApply = promoProdQty;
                String  mPromoDiscountType = null;
                Boolean mIsComboApplied = Boolean.FALSE;
                // This line calls size() before the null check just below, so a null detail
                // collection throws here and is rethrown.
                System.out.println("Current promotions size: " + currentPromotions.size());
                if (currentPromotions != null) {
                    for (int i = 0; i < currentPromotions.size(); i++) {
                        curPromotionPO = (PersistenceObject) currentPromotions.get(i);
                        if (curPromotionPO.getKey().equals(parentRowKey)) {
                            mPreviousNumOfTimesApplied= super.fetchNumOfTimesAppliedPromotion(accountId,   (String) curPromotionPO.get("Id"));
                             promoDiscountType =
                                    (String) curPromotionPO.get("__ORACO__DiscountType_c");
                             mPromoDiscountType = promoDiscountType;
                            String promoVolDiscountType = (String) curPromotionPO.get("__ORACO__VolumeDiscountType_c");
                            System.out.println("promoVolDiscountType:"+promoVolDiscountType);
                            ArrayList < PersistenceObject> promoProdList =
                                    (ArrayList < PersistenceObject > ) curPromotionPO.get("__ORACO__PromotionProductCollection_c");
                            if (null != promoProdList) {
                                    // For an FC promotion, every product must pass
                                    // isAllPromoProductsValid before any is added. If one fails, a
                                    // warning alert is shown and nothing is added, so the
                                    // promotion is all or nothing.
                                    if ("ORA_ACO_FC".equals(promoDiscountType)) {
                                        boolean isValid = super.isAllPromoProductsValid(accountId, promoProdList);
                                        if (!isValid) {
                                            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),  "navigator.notification.alert",
                                                    new Object[] {
                                                            CommonUtilBean.getMessageFailSafe("ACO_PROMOPRDCT_ADD_ASSORT"),
                                                            null, resourceBundle.getString("Header.Warning1"), resourceBundle.getString("Action.OK3")});
                                            return;
                                        }
                                    }

                                for (int j = 0; j < promoProdList.size(); j++) {
                                    curPromoProductPO = (PersistenceObject) promoProdList.get(j);
                                    // An empty childRowKey means every product of the promotion is
                                    // added. Each product's required quantity is first copied from
                                    // its row in the bound list model, so what was typed in the
                                    // list is used even before it is committed to the object.
                                    if ("".equals(childRowKey)) {
                                          // Take the required quantity entered in the list row of this product
                                          AmxCollectionModel collectionModel = (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__PromotionProductCollection_c.collectionModel}");
                                          // The model keys are matched against the product's own
                                          // key. If a product has no row in the model, its stored
                                          // required quantity is used unchanged.
                                          for (int keyIndex = 0; keyIndex < collectionModel.getKeys().length; keyIndex++) {
                                              String key = (String)collectionModel.getKeys()[keyIndex];
                                              if (!key.equals(curPromoProductPO.getKey())) {
                                                  continue;
                                              }
                                              Object value = AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__PromotionProductCollection_c.collectionModel.providerMap.get("  + key + ").__ORACO__RequiredQty_c}");
                                              curPromoProductPO.putXXX("__ORACO__RequiredQty_c", value);
                                              System.out.println("XXX1: COllection model value : " + value);
                                              System.out.println("XXX1: key : " + key);
                                              System.out.println("XXX1: po key : " + curPromoProductPO.getKey());
                                              break;
                                          }
                                          
                                          String requiredQuantity = (String)curPromoProductPO.get("__ORACO__RequiredQty_c");
                                          System.out.println("XXX1:requiredQuantity : " + requiredQuantity);

                                        String promoProdDiscStr =
                                            (String) curPromoProductPO.get("__ORACO__TacticDiscount_c");
                                        System.out.println("promoProdDiscStr:"+promoProdDiscStr);
                                        // A missing or empty discount or quantity is treated as
                                        // "0". A non-numeric value still throws
                                        // NumberFormatException and ends the whole method through
                                        // the rethrow below.
                                        if (null == promoProdDiscStr || "".equals(promoProdDiscStr))
                                            promoProdDiscStr = "0";
                                        BigDecimal discount = new BigDecimal(promoProdDiscStr);
                                        // The tactic discount is scaled by 100 and truncated to an
                                        // int, so "0.155" becomes 15. The value is only printed
                                        // here and is not passed to the cart call.
                                        int promoProdDisc =
                                            discount.multiply(new BigDecimal("100")).intValue();
                                        System.out.println("promoProdDisc:"+promoProdDisc);
                                        String requiredQtyStr =
                                            (String) curPromoProductPO.get("__ORACO__RequiredQty_c");
                                        if (null == requiredQtyStr || "".equals(requiredQtyStr))
                                            requiredQtyStr = "0";
                                        Integer requiredQty = new Integer(requiredQtyStr);
                                        
                                        // Step volume discount: quantity above the step maximum and the step range
                                        String stepRangeStr = null;
                                        Integer pExtraQuantForStepDisc = new Integer(0);
                                        if (null != promoDiscountType  &&
                                            "ORA_ACO_VD".equals(promoDiscountType) && 
                                            null != promoVolDiscountType  && 
                                            "ORA_ACO_VD_STEP".equals(promoVolDiscountType))
                                        {
                                            String stepMaxQtyStr = (String) curPromoProductPO.get("StepMaxQty_Trans");
                                            if (null == stepMaxQtyStr || "".equals(stepMaxQtyStr))
                                               stepMaxQtyStr = "0";
                                            Integer stepMaxQty    = new Integer(stepMaxQtyStr);
                                            // For a step volume discount, the extra quantity is
                                            // the required quantity minus the step maximum. For
                                            // example, required 12 with a step maximum of 10 gives
                                            // 2. A step maximum of 0 or none leaves the extra at
                                            // 0, and the result can be negative when the required
                                            // quantity is below the step maximum.
                                            if (stepMaxQty > 0 ) 
                                               pExtraQuantForStepDisc = requiredQty - stepMaxQty;
                                             stepRangeStr = (String) curPromoProductPO.get("StepRangeStr_Trans");
                                             // An empty step range string is passed on as null
                                             // rather than "".
                                             if (null != stepRangeStr && "".equals(stepRangeStr) ) 
                                                 stepRangeStr  = null;
                                          }

                                        
                                        
                                        // Only products with a positive required quantity go to
                                        // the cart. A product with zero or no quantity is skipped
                                        // silently and does not set mIsComboApplied.
                                        if (requiredQty > 0) {
                                            System.out.println("Just before calling applyPromotionProductsToShoppingCart");
                                            mShoppingCartPromoHashMap.clear();
                                            if (!"ORA_ACO_FC".equals(promoDiscountType) &&
                                                !"ORA_ACO_DC".equals(promoDiscountType))
                                                pHowManyTimesToApply = 1;
                                            mShoppingCartPromoHashMap.putAll(applyPromotionProductsToShoppingCart(accountId,promoDiscountType,promoVolDiscountType,curPromoProductPO, pExtraQuantForStepDisc.toString(), stepRangeStr, pHowManyTimesToApply.toString(), scriptOutcomeMsgs));
                                            mIsComboApplied = Boolean.TRUE;
                                            if (null != mShoppingCartPromoHashMap.get("CreatedSuccessfully"))
                                                showBanner = "true";
                                        }
                                    } else if (curPromoProductPO.getKey().equals(childRowKey)) {
                                        String promoProdDiscStr =
                                            (String) curPromoProductPO.get("__ORACO__TacticDiscount_c");
                                        System.out.println("Child row key : " + childRowKey + "\n" + "Promor prod key : " + curPromoProductPO.getKey() + "\n");
                                        System.out.println("promoProdDiscStr");
                                        if (null == promoProdDiscStr || "".equals(promoProdDiscStr))
                                            promoProdDiscStr = "0";
                                        BigDecimal discount = new BigDecimal(promoProdDiscStr);
                                        int promoProdDisc =
                                            discount.multiply(new BigDecimal("100")).intValue();
                                        System.out.println("promoProdDisc:"+promoProdDisc);
                                        String requiredQtyStr =
                                            (String) curPromoProductPO.get("__ORACO__RequiredQty_c");
                                        System.out.println("requiredQtyStr"+requiredQtyStr);
                                        // The "y" flag reads the quantity from the bound input
                                        // value; otherwise it is read from
                                        // pageFlowScope.promoProdQty. Either value is written into
                                        // the product object before it is parsed.
                                        if ("y".equalsIgnoreCase(contextual))
                                        {
                                            Object value = AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__RequiredQty_c.inputValue}");
                                            curPromoProductPO.putXXX("__ORACO__RequiredQty_c", value);
                                            requiredQtyStr = (String)curPromoProductPO.get("__ORACO__RequiredQty_c");
                                            System.out.println("XXX: requiredQtyStr" + requiredQtyStr);
                                        }
                                        else
                                        {
                                            Object value = AdfmfJavaUtilities.getELValue("#{pageFlowScope.promoProdQty}");
                                            curPromoProductPO.putXXX("__ORACO__RequiredQty_c", value);
                                            requiredQtyStr = (String)curPromoProductPO.get("__ORACO__RequiredQty_c");
                                            System.out.println("XXX: requiredQtyStr" + requiredQtyStr);    
                                       }
                                        if (null == requiredQtyStr || "".equals(requiredQtyStr))
                                            requiredQtyStr = "0";
                                        Integer requiredQty = new Integer(requiredQtyStr);
                                        
                                        // Step volume discount: quantity above the step maximum and the step range
                                        String stepRangeStr = null;
                                        Integer pExtraQuantForStepDisc = new Integer(0);
                                        if (null != promoDiscountType  &&
                                            "ORA_ACO_VD".equals(promoDiscountType) && 
                                            null != promoVolDiscountType  && 
                                            "ORA_ACO_VD_STEP".equals(promoVolDiscountType))
                                        {
                                            String stepMaxQtyStr = (String) curPromoProductPO.get("StepMaxQty_Trans");
                                            if (null == stepMaxQtyStr || "".equals(stepMaxQtyStr))
                                               stepMaxQtyStr = "0";
                                            Integer stepMaxQty    = new Integer(stepMaxQtyStr);
                                            if (stepMaxQty > 0 ) 
                                              pExtraQuantForStepDisc = requiredQty - stepMaxQty;
                                             stepRangeStr = (String) curPromoProductPO.get("StepRangeStr_Trans");
                                             if (null != stepRangeStr && "".equals(stepRangeStr) ) 
                                                 stepRangeStr  = null;
                                          }
                                        
                                        if (requiredQty > 0) {
                                            System.out.println("accountId:" +accountId + "\n" +"promoDiscountType:" +promoDiscountType + "\n" +
                                         "promoVolDiscountType:" +promoVolDiscountType + "\n" +"curPromoProductPO:" +curPromoProductPO + ":" +
                                        "pExtraQuantForStepDisc.toString() : " +pExtraQuantForStepDisc.toString() + "\n" + "stepRangeStr : " +stepRangeStr +
                                    "pHowManyTimesToApply.toString():" +pHowManyTimesToApply.toString() );
                                mShoppingCartPromoHashMap.clear();
                                            if (!"ORA_ACO_FC".equals(promoDiscountType) &&
                                                !"ORA_ACO_DC".equals(promoDiscountType))
                                                pHowManyTimesToApply = 1;

                                          mShoppingCartPromoHashMap.putAll(applyPromotionProductsToShoppingCart(accountId,promoDiscountType,promoVolDiscountType,curPromoProductPO, pExtraQuantForStepDisc.toString(), stepRangeStr,  pHowManyTimesToApply.toString() ,scriptOutcomeMsgs));
                                                        
                                            mIsComboApplied = Boolean.TRUE;
                                            if (null != mShoppingCartPromoHashMap.get("CreatedSuccessfully"))
                                                showBanner = "true";
                                        }
                                        break;
                                    }
                                }
                            }
                        }


                    }
                    // The detail collection is put back so that the required quantities written
                    // into the product objects stay in the data control.
                    super.put("__ORACO__Promotion_cDetail", currentPromotions);
                    // The combo group summary is refreshed only for an FC promotion where at least
                    // one product was sent to the cart. mShoppingCartPromoHashMap holds only the
                    // result of the last product applied, because it is cleared before each call.
                    if ("ORA_ACO_FC".equals(mPromoDiscountType) && mIsComboApplied &&
                        null != mShoppingCartPromoHashMap && mShoppingCartPromoHashMap.size() > 0) {
                        String mShoppingCartId = mShoppingCartPromoHashMap.get("ShoppingCartId");
                        String mPromotionId = mShoppingCartPromoHashMap.get("PromotionId");
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartId}", mShoppingCartId);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartPromotionId}", mPromotionId);
                        ArrayList < String > queryShopPromoNames = new ArrayList < String > ();
                        queryShopPromoNames.add("queryByShopPromoId");
                        fetchObjects("__ORACO__ShoppingCartPromo_cMaster", queryShopPromoNames, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        CollectionOfPersistenceObjects mShoppingCartPromoDSDCollection =  (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartPromo_cMaster");
                        // If the shopping cart promotion row can't be fetched, the method returns
                        // here. The alert, the banner value and the auto-dismiss call below are
                        // then skipped for this add.
                        if ( null == mShoppingCartPromoDSDCollection   ||  mShoppingCartPromoDSDCollection.isEmpty()){
                            return;
                        }
                        PersistenceObject mShoppingCartPromoDSDPO =
                          (PersistenceObject) mShoppingCartPromoDSDCollection.get(0);
                        String mTrasientData =  (String)mShoppingCartPromoDSDPO.getTransientData();
                            if(null != mTrasientData ) {
                               // The cart promotion's transient JSON is rebuilt with the same five
                               // totals copied over, plus the updated applied count. Any other
                               // keys in the old JSON are dropped when it is written back.
                               JSONObject mComboGroupJSONObj = Utility.readJsonFromString(mTrasientData);
                          String mTotalComboPrice =(String)mComboGroupJSONObj.get("TotalComboPrice");
                          String mTotalComboDiscount = (String)mComboGroupJSONObj.get("TotalComboDiscount");
                          String mTotalNumberOfProducts = (String)mComboGroupJSONObj.get("TotalNumberOfProducts");
                          String mListOfShoppingCartItemId = (String)mComboGroupJSONObj.get("ListOfShoppingCartItemId");
                          String mTotalQuantity = (String)mComboGroupJSONObj.get("TotalQuantity");
                              
                                String mAppliedFixedComboCount= mPreviousNumOfTimesApplied;
                          JSONObject mNewComboGroupJSONObj = new JSONObject();
                          mNewComboGroupJSONObj.put("TotalComboPrice", mTotalComboPrice);
                          mNewComboGroupJSONObj.put("TotalComboDiscount", mTotalComboDiscount);
                          mNewComboGroupJSONObj.put("TotalNumberOfProducts", mTotalNumberOfProducts);
                          mNewComboGroupJSONObj.put("ListOfShoppingCartItemId", mListOfShoppingCartItemId);
                          mNewComboGroupJSONObj.put("TotalQuantity", mTotalQuantity);
                          if(null != mAppliedFixedComboCount){
                              Integer mAppliedDynamicComboCountInt =  Integer.parseInt(mAppliedFixedComboCount);
                              // The combo count stored on the cart promotion is the count read
                              // before this call plus the times applied now. For example, a
                              // previous count of "2" with promoProdQty 3 gives "5". When no
                              // earlier count is found, NumOfTimesApplied is left out of the JSON.
                              mAppliedDynamicComboCountInt = mAppliedDynamicComboCountInt + pHowManyTimesToApply;
                          mNewComboGroupJSONObj.put("NumOfTimesApplied",mAppliedDynamicComboCountInt.toString());
                                
                          }
                          updateShoppingCartPromoTransientData(mShoppingCartId,mPromotionId,mNewComboGroupJSONObj.toString());
                        }
                    }
                    
                    // Messages collected from the promotion scripts during every cart call are
                    // shown together in one alert after all products are processed.
                    ScriptingUtil.showAlert(scriptOutcomeMsgs);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", showBanner);
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "autoDismissAfterTimeOut",
                                                                              new Object[] {});
                }
            } else {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "false");
            }
        } catch (Throwable thrown) {
            // Every Throwable, checked ones included, is rethrown through rethrow$ rather than
            // being logged and swallowed.
            throw rethrow$(thrown);
        }
    }
    
    
    
    /**
       * Returns the latest value of a field from the pending transactions of an object
       * @param objKey primary key of the object
       * @param objType object type
       * @param fieldName field to read from the modified data
       * @return Previous field value, or null if none is found
       */
      public String getPreviousFieldvalue(String objKey, String objType, String fieldName) {
        String retVal = null;
        Connection connection= null;
        try {
          connection = DBConnectionFactory.getConnection();
        } catch (Exception e) {
        }
        // This synchronizes on the shared connection so the query does not run at the same time as
        // other users of the same connection. If getConnection failed, connection is null and this
        // line throws NullPointerException.
        synchronized (connection)
        {
        try {            
          // Rows are read newest first, so the first pending transaction whose JSON holds
          // fieldName gives the latest value.
          PreparedStatement stmt = connection.prepareStatement("SELECT modified_data FROM pending_transaction_q WHERE pri_key = ? AND obj_type = ? order by timestamp desc");
            stmt.setString(1, objKey);
            stmt.setString(2, objType);
          ResultSet results = stmt.executeQuery();
          while (results.next()) {
              String modifiedData = results.getString(1);
              JSONObject mTransientJson = Utility.readJsonFromString(modifiedData);
            // A row whose modified data lacks fieldName, or where the value is not a string, is
            // skipped, and the next older row is tried.
            try {
              retVal = (String)mTransientJson.getString(fieldName);
            }catch(Exception e)
            {
            }
            if(null != retVal)
              break;
          }
        }
        catch (Exception e) {
        }
      }
        return retVal;
      }
    
}
