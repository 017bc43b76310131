package oracle.apps.crm.vertical.cg.datacontrol;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * The <code>CGBaseDataControl</code> class is a base data control shared by
 * other data controls.<br/>
 * This class is extending the BaseMobileDataControl class provided by the ADF
 * Mobile Mid Tier.
 * 
 * This class consists of utility methods such as:
 * <ul>
 * <li>To raise events after save operations on the rows of an accessor.</li>
 * <li>To create shopping cart header for the selected account.</li>
 * <li>To add an inventory product to shopping cart of the selected
 * account.</li>
 * <li>To create a HashMap of shopping cart items with their product type.</li>
 * <li>To update the transient data column for the shopping cart header.</li>
 * <li>To fetch the product UOM code from Product Assortment Line given a
 * product ID and account ID.</li>
 * </ul>
 */
public class CGBaseDataControl extends BaseMobileDataControl {

	/**
	 * Holds the runtime class rather than CGBaseDataControl, so log lines from subclasses name the
	 * subclass.
	 */
	private final Class LOG_CLASS = this.getClass();

    /**
     * 
     * This method is called to add a sales product to the ShoppingCart.
     * 
     * @param pAccountId
     * - ID of the account for which the sales product is added to
     * ShoppingCart
     * @param pInventoryPersistenceObject
     * - PersistenceObject containing the sales product details
     * @param pQuantity
     * - Quantity of the product that have to be added as present on the detail
     * screen page
     */
     public void addInventoryToShoppingCart(String pAccountId, PersistenceObject pInventoryPersistenceObject,
                                          Integer pQuantity) {
        final String LOG_METHOD = "addInventoryToShoppingCart()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        final StringBuilder scriptOutcomeMsgs = new StringBuilder();

        // make sure PO is a valid PO
        if (null != pInventoryPersistenceObject &&
            !pInventoryPersistenceObject.isEmpty()) {
            // Fetch all the required details from Product PO for adding a new
            // row
            String mProductId =
                (String)pInventoryPersistenceObject.get("__ORACO__SalesProduct_Id_c");
            String mProductName =
                (String)pInventoryPersistenceObject.get("__ORACO__SalesProduct_c");
            // pQuantity must not be null. The value is used as the amount added to an existing
            // line and as the quantity of a new line.
            BigDecimal mQuantityBD = new BigDecimal(pQuantity.intValue());

            try {
                // Fetch the ShoppingCartDSD CPO for the account
                ArrayList<String> shoppingCartDSDQueryNames = new ArrayList<String>();
                shoppingCartDSDQueryNames.add("default");
                // The "default" ShoppingCartDSD query reads its account from this page flow value,
                // so it has to be set before fetchObjects runs.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartAccountId}",
                                              pAccountId);
                // Only rows 0 to 499 are fetched. The fetch source follows the current data fetch
                // policy, so the result may come from the local store or the server.
                fetchObjects("__ORACO__ShoppingCartDSD_c" + "Detail", shoppingCartDSDQueryNames,
                             0, 499, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects mShoppingCartDSDCollection =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_c" + "Detail");
                    
                // if CPO is null or empty, fetch the account records and
                // create a shopping cart DSD for each of them.
                if (null == mShoppingCartDSDCollection ||
                    mShoppingCartDSDCollection.isEmpty()) {
                    // There is no cart for the account yet. The account query is bound through
                    // this value, and every account it returns gets a new cart header.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}",
                                                  pAccountId);
                    //create query name list
                    ArrayList<String> queryNameAccount = new ArrayList<String>();
                    queryNameAccount.add("default");
                    // get accounts
                   fetchObjects("Organization"+"FewerDetail", queryNameAccount, 0,
                                499, "default",
                                TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    CollectionOfPersistenceObjects mAllAccountRecords =
                        (CollectionOfPersistenceObjects)super.get("Organization"+"FewerDetail");
                    //read every account and create a shoppingcartDSD with the record name as account.
                    for (PersistenceObject mCurrentAccount :
                         mAllAccountRecords) {
                        //fetch all required details
                        String mAccountId =
                            (String)mCurrentAccount.get("PartyId");
                        String mAccountName =
                            (String)mCurrentAccount.get("OrganizationName");
                        String mCurrencyCode =
                            (String)mCurrentAccount.get("CurrencyCode");
                        String mContactName =
                            (String)mCurrentAccount.get("PrimaryContactName");
                        String mContactId =
                            (String)mCurrentAccount.get("PrimaryContactPartyId");
                        //add new record to SCDSD CPO
                        mShoppingCartDSDCollection.add(0,
                                                       createShoppingCartDSDForAccount(mAccountId,
                                                                                       mAccountName,
                                                                                       mCurrencyCode,
                                                                                       mContactName,
                                                                                       mContactId));
                    }

                }

                /* Get Shopping Cart DSD Persistent Object */
                PersistenceObject mShoppingCartDSDPO =
                    (PersistenceObject)mShoppingCartDSDCollection.get(0);
                //fetch record id
                String mShoppingCartId = (String)mShoppingCartDSDPO.get("Id");
                
                //Get transient data of shopping cart
                String mTransientData =
                    (String)mShoppingCartDSDPO.getTransientData();
                String mShoppingCartTypeMap = null;
                HashMap<String, String> mShoppngCartItemType =
                    new HashMap<String, String>();
                mShoppngCartItemType.clear();
                if (null != mTransientData) {
                    //read ShOPPING_CART_TYPE_MAP from transient data
                    JSONObject mTransientJson =
                        (JSONObject)Utility.readJsonFromString(mTransientData);
                    // The transient data is JSON. The type map under SHOPPING_CART_TYPE_MAP ties
                    // cart item ids to item types and decides below whether an existing line may
                    // be merged.
                    if (mTransientJson.has("SHOPPING_CART_TYPE_MAP")) {
                        String mShoppingCartJSONString =
                            (String)mTransientJson.get("SHOPPING_CART_TYPE_MAP");
                        //Creates a HashMap of ShoppingCartItemId to ShoppingCartItemType from the above String
                        mShoppngCartItemType.putAll(HashMapOfShoppingCartTransient(mShoppingCartJSONString));
                    }
                }
                
                //Fetch the ListPrice for the product from the account's price book
                HashMap mListPriceAndCurrecyCode =
                    fetchListPriceAndCurrencyCodeFromAccountPriceBook(pAccountId,
                                                                      mProductId);
                HashMap<String, String> mProductUOMCodeHashMap =
                    fetchProductUOMCodeFromAssortmentLine(pAccountId,
                                                          mProductId);
                String mShoppingCartItemId = null;
                String ListPrice = null;
                String mCurrencyCode = null;
                String mProductAssortmentId = null;
                String mPriceBookUOMCode = null;
                String mProductUOMCOde = null;
                BigDecimal mListPrice = BigDecimal.ZERO;
                BigDecimal mProductDiscountedPrice = BigDecimal.ZERO;
                BigDecimal mDiscountPercentageBD = BigDecimal.ZERO;
                BigDecimal mTotalDiscount = BigDecimal.ZERO;
                BigDecimal mTotalPrice = BigDecimal.ZERO;
                // Items added through this method are always recorded with this type. That is what
                // allows a later call for the same product to merge into the same line.
                String mShoppingCartItemType = "LIST_PRICE_PRODUCTS";
                String mUOMCode =
                    (String)pInventoryPersistenceObject.get("__ORACO__UOM_c");
                //read List price and product assortment
                if (null != mListPriceAndCurrecyCode &&
                    mListPriceAndCurrecyCode.size() > 0) {
                    mCurrencyCode =
                            (String)mListPriceAndCurrecyCode.get("CurrencyCode");
                    mProductAssortmentId =
                            (String)mListPriceAndCurrecyCode.get("ProductAssortmentId");
                    // Price UOM and list price are optional. Without a list price the line is
                    // priced at zero.
                    if (mListPriceAndCurrecyCode.containsKey("PriceUOMCode")) {
                        mPriceBookUOMCode =
                                (String)mListPriceAndCurrecyCode.get("PriceUOMCode");
                    }
                    if (mListPriceAndCurrecyCode.containsKey("ListPrice")) {
                        ListPrice =
                                (String)mListPriceAndCurrecyCode.get("ListPrice");
                        if (null != ListPrice) {
                            mListPrice = new BigDecimal(ListPrice);
                        }
                    }
                }
                if (null != mProductUOMCodeHashMap &&
                    mProductUOMCodeHashMap.size() > 0 &&
                    mProductUOMCodeHashMap.containsKey("__ORACO__UOMCode_c")) {
                    mProductUOMCOde =
                            mProductUOMCodeHashMap.get("__ORACO__UOMCode_c");
                }
                // Nothing is written unless the product UOM from the assortment line passes
                // validation against the price book UOM. On failure only the banner flag is
                // cleared.
                Boolean mUOMValidationSuccess =
                    validateProductUOMAngaistPricebookUOM(mProductUOMCOde,
                                                          mPriceBookUOMCode);

                if (mUOMValidationSuccess) {
                    PersistenceObject curAccount = null;
                    String taxRule = null;
                    // The account used to read the price book and benefits comes from application
                    // scope. It is not necessarily pAccountId.
                    String mActivityAccountId =
                        (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");

                    // take query names and fetch the records for Product Assortment Id
                    ArrayList<String> queryNames2 = new ArrayList<String>();
                    // In demo mode no query name is passed, so the fetch is not narrowed to the
                    // party id set below.
                    if(!isDemoMode())
                        queryNames2.add("default");
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",
                                                  mActivityAccountId);
                    fetchObjects("Organization" + "Detail", queryNames2, 0,
                                 499, "default",
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                    CollectionOfPersistenceObjects accountCollection =
                        (CollectionOfPersistenceObjects)super.get("Organization"+
                                                                        "Detail");
                    if(!CommonUtilBean.isEmpty(accountCollection)){
                     curAccount = (PersistenceObject)accountCollection.get(0);
                    }
                    String prodAssortmentId = (String)curAccount.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
                    String priceBookId = (String)curAccount.get("OrganizationDEO___ORACO__PriceBook_Id_c");
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.priceBookId}", priceBookId);
                    CollectionOfPersistenceObjects priceBookCollection = null;
                    PersistenceObject priceBookPO = null;
                    // The price book header is fetched only when the account carries a price book
                    // id. The "searchByPriceBookId" query reads the id from
                    // pageFlowScope.priceBookId.
                    if(!priceBookId.isEmpty()){
                        ArrayList<String> queryNames4 = new ArrayList<String>();
                        if(!isDemoMode())
                            queryNames4.add("searchByPriceBookId");
                        fetchObjects( "priceBookHeaders"+"Master", queryNames4, 0,
                                     499, "default",
                                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        priceBookCollection = (CollectionOfPersistenceObjects)super.get("priceBookHeadersMaster");
                        if (CommonUtilBean.isEmpty(priceBookCollection)) {
                                CommonLoggingUtils.logFine(LOG_CLASS, "addInventoryToShoppingCart()",
                                                   "Pricebook collection was empty for account " 
                                                   + mActivityAccountId + " for Shopping cart " + mShoppingCartId);
                        }
                    }
                    if (null != priceBookCollection && priceBookCollection.size() > 0) {
                            priceBookPO = (PersistenceObject)priceBookCollection.get(0);
                        }
                    taxRule = (String)priceBookPO.get("__ORACO__TaxRule_c");
                    // A non-empty tax rule on the price book resets the cart's tax values to zero
                    // before the item change.
                    if (!StringUtils.isEmpty(taxRule)) {
                        populateShoppingCartTaxValToZero(mShoppingCartDSDPO);
                    }
                    //Check if product exist in Shopping Cart Item Collection
                    Boolean mDoesProductExist = Boolean.FALSE;
                    ArrayList<PersistenceObject> mExistingShoppingCartItemCollection =
                        (ArrayList<PersistenceObject>)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
                    if (null != mExistingShoppingCartItemCollection &&
                        mExistingShoppingCartItemCollection.size() > 0) {
                        //if Product exist in shopping cart then update the qty and price
                        for (PersistenceObject mExistingShoppingCartItem :
                             mExistingShoppingCartItemCollection) {
                            String mExistingProductId =
                                (String)mExistingShoppingCartItem.get("__ORACO__Product_Id_c");
                            String mKey =
                                (String)mExistingShoppingCartItem.get("Id");
                            // An existing line is merged only when its product matches and the
                            // type map lists it as LIST_PRICE_PRODUCTS. A line of any other type,
                            // or one missing from the map, leaves the product to be added as a new
                            // line.
                            Boolean mProductOfTypeFixPrice = Boolean.FALSE;
                            //if mShoppingCartItemType contain key
                            if (mShoppngCartItemType.containsKey(mKey)) {
                                String mType =
                                    mShoppngCartItemType.get(mKey); //mType contain type value corrosponding to the key
                                if ("LIST_PRICE_PRODUCTS".equals(mType)) //if the type is LIST_PRICE_PRODUCTS then it gives true
                                {
                                    mProductOfTypeFixPrice = Boolean.TRUE;
                                }
                            }
                            if (mProductId.equals(mExistingProductId) &&
                                mProductOfTypeFixPrice) {
                                mDoesProductExist = Boolean.TRUE;
                                mShoppingCartItemId =
                                        (String)mExistingShoppingCartItem.get("Id");
                                // The stored quantity is parsed from a string, and the sum is
                                // written back as a BigDecimal. Example: stored "2" plus 3 gives
                                // 5.
                                BigDecimal mExistingQuantity =
                                    new BigDecimal((String)mExistingShoppingCartItem.get("__ORACO__Quantity_c"));
                                BigDecimal mNewQuantity =
                                    mExistingQuantity.add(mQuantityBD);
                                mExistingShoppingCartItem.put_internal("__ORACO__Quantity_c",
                                                                       mNewQuantity);
                                mExistingShoppingCartItem.put_internal("__ORACO__DiscountedQuantity_c",
                                                                       mNewQuantity);
                                mExistingShoppingCartItem.put_internal("__ORACO__ListPrice_c",
                                                                       mListPrice);
                                mExistingShoppingCartItem.put_internal("__ORACO__Discount_c",
                                                                       mDiscountPercentageBD);
                                
                                // The percentage is turned into a fraction rounded to two places,
                                // so 12.5 becomes 0.13. Here the percentage is always zero, so the
                                // fraction is 0.
                                BigDecimal mConvertDiscountPercentage =
                                    mDiscountPercentageBD.divide(new BigDecimal("100"),
                                                                 2,
                                                                 BigDecimal.ROUND_HALF_UP);
                                // With list price 12.50, quantity 5 and no discount, the
                                // discounted price is 12.5, the total discount is 0 and the total
                                // price is 62.5. stripTrailingZeros plus toPlainString store these
                                // as "12.5", "0" and "62.5".
                                mProductDiscountedPrice =
                                        mListPrice.subtract(mListPrice.multiply(mConvertDiscountPercentage));
                                mProductDiscountedPrice =
                                        mProductDiscountedPrice.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                                mExistingShoppingCartItem.put_internal("__ORACO__DiscountedPrice_c",
                                                                       mProductDiscountedPrice.toPlainString());
                                mTotalDiscount =
                                        mListPrice.multiply(mConvertDiscountPercentage).multiply(mNewQuantity);
                                mTotalDiscount =
                                        mTotalDiscount.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                                mExistingShoppingCartItem.put_internal("__ORACO__TotalDiscount_c",
                                                                       mTotalDiscount.toPlainString());
                                mTotalPrice =
                                        mListPrice.multiply(mNewQuantity).subtract(mTotalDiscount);
                                mTotalPrice =
                                        mTotalPrice.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                                mExistingShoppingCartItem.put_internal("__ORACO__TotalPrice_c",
                                                                       mTotalPrice.toPlainString());
                                // Only the first matching line is updated.
                                break;
                            }
                        }
                    }
                    //if Product not exist in shopping cart then create Shopping cart Item record
                    if (!mDoesProductExist) {
                        //Retrieve SKU from Product Assortment Line
                        String mSKU =
                            retreiveSKUFromProductAssortment(mProductId,
                                                             mProductAssortmentId);
                        // The new child row is read back from index 0, so this relies on
                        // addNewChildRow placing the new row first in the collection.
                        mShoppingCartDSDPO.addNewChildRow("__ORACO__ShoppingCartItemCollection_c");
                        ArrayList<PersistenceObject> mShoppingCartItemArrayList =
                            (ArrayList<PersistenceObject>)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
                        PersistenceObject mNewShoppingCartItemRow =
                            mShoppingCartItemArrayList.get(0);
                        // Fetch Shopping Cart Item ID
                        mShoppingCartItemId =
                                (String)mNewShoppingCartItemRow.get("Id");
                        //Add values to the new row
                        mNewShoppingCartItemRow.putXXX("RecordName",
                                                       mProductName);
                        mNewShoppingCartItemRow.putXXX("__ORACO__ShoppingCartDSD_Id_c",
                                                       mShoppingCartId);
                        mNewShoppingCartItemRow.putXXX("CurrencyCode",
                                                       mCurrencyCode);
                        mNewShoppingCartItemRow.putXXX("__ORACO__SKU_c",
                                                       mSKU);
                        mNewShoppingCartItemRow.putXXX("__ORACO__Product_Id_c",
                                                       mProductId);
                        mNewShoppingCartItemRow.putXXX("__ORACO__Product_c",
                                                       mProductName);
                        mNewShoppingCartItemRow.putXXX("__ORACO__UOMValue_c",
                                                       pInventoryPersistenceObject.get("__ORACO__UOMValue_c"));
                        mNewShoppingCartItemRow.putXXX("__ORACO__ComboGroup_Id_c",
                                                       null);
                        mNewShoppingCartItemRow.putXXX("__ORACO__ComboGroup_c",
                                                       null);
                        mNewShoppingCartItemRow.putXXX("__ORACO__Quantity_c",
                                                       mQuantityBD);
                        mNewShoppingCartItemRow.putXXX("__ORACO__ComboSelQuantity_c",
                                                       null);
                        mNewShoppingCartItemRow.putXXX("__ORACO__DiscountedQuantity_c",
                                                       mQuantityBD);
                        mNewShoppingCartItemRow.putXXX("__ORACO__ListPrice_c",
                                                       mListPrice);
                        mNewShoppingCartItemRow.putXXX("__ORACO__Promotion1_Id_c",
                                                       null);
                        mNewShoppingCartItemRow.putXXX("__ORACO__Promotion1_c",
                                                       null);
                        mNewShoppingCartItemRow.putXXX("__ORACO__Discount_c",
                                                       mDiscountPercentageBD);

                        BigDecimal mConvertDiscountPercentage =
                            mDiscountPercentageBD.divide(new BigDecimal("100"),
                                                         2,
                                                         BigDecimal.ROUND_HALF_UP);
                        mProductDiscountedPrice =
                                mListPrice.subtract(mListPrice.multiply(mConvertDiscountPercentage));
                        mProductDiscountedPrice =
                                mProductDiscountedPrice.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                        StringBuilder mBenefitDiscounts =
                            new StringBuilder();
                        // When no percentage discount lowered the price, account benefits may set
                        // the discounted price instead. Since the percentage here is zero, this
                        // branch is always taken.
                        if (mProductDiscountedPrice.compareTo(mListPrice) >=
                            0) {
                            mProductDiscountedPrice =
                                    getBenefitAppliedDiscountedPrice(mActivityAccountId,
                                                                     mProductId,
                                                                     mListPrice,
                                                                     mBenefitDiscounts);
                        }

                        mNewShoppingCartItemRow.putXXX("__ORACO__DiscountedPrice_c",
                                                       mProductDiscountedPrice.toPlainString());
                        // Totals use only the percentage discount, not any benefit price set
                        // above. For example, list 10 with quantity 4 gives total discount 0 and
                        // total 40.
                        mTotalDiscount =
                                mListPrice.multiply(mConvertDiscountPercentage).multiply(mQuantityBD);
                        mTotalDiscount =
                                mTotalDiscount.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                        mNewShoppingCartItemRow.putXXX("__ORACO__TotalDiscount_c",
                                                       mTotalDiscount.toPlainString());
                        mTotalPrice =
                                mListPrice.multiply(mQuantityBD).subtract(mTotalDiscount);
                        mTotalPrice =
                                mTotalPrice.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                        mNewShoppingCartItemRow.putXXX("__ORACO__TotalPrice_c",
                                                       mTotalPrice.toPlainString());
                    }

                    //checks if transient data is null then is put mShoppingCartItemId as key and mShoppingCartItemType as value in mShoppngCartItemType then assign mShoppngCartItemType to mShoppingCartTypeMap. if mShoppngCartItemType contain key then it by default assign mShoppngCartItemType to mShoppingCartTypeMap. 
                    if (null == mTransientData) {
                        mShoppngCartItemType.put(mShoppingCartItemId,
                                                 mShoppingCartItemType);
                        mShoppingCartTypeMap =
                                mShoppngCartItemType.toString();
                    } else {
                        if (!mShoppngCartItemType.containsKey(mShoppingCartItemId)) {
                            mShoppngCartItemType.put(mShoppingCartItemId,
                                                     mShoppingCartItemType);
                        }
                        mShoppingCartTypeMap =
                                mShoppngCartItemType.toString();
                    }

                    //Copy tax codes from the price book to the shopping cart.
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

                    // All ten tax codes are copied from the price book header onto the cart
                    // header, replacing what the cart held. A null code overwrites the cart value
                    // as null.
                    tax1Code =
                            (String)priceBookPO.get("__ORACO__Tax1Code_c");
                    tax2Code =
                            (String)priceBookPO.get("__ORACO__Tax2Code_c");
                    tax3Code =
                            (String)priceBookPO.get("__ORACO__Tax3Code_c");
                    tax4Code =
                            (String)priceBookPO.get("__ORACO__Tax4Code_c");
                    tax5Code =
                            (String)priceBookPO.get("__ORACO__Tax5Code_c");
                    tax6Code =
                            (String)priceBookPO.get("__ORACO__Tax6Code_c");
                    tax7Code =
                            (String)priceBookPO.get("__ORACO__Tax7Code_c");
                    tax8Code =
                            (String)priceBookPO.get("__ORACO__Tax8Code_c");
                    tax9Code =
                            (String)priceBookPO.get("__ORACO__Tax9Code_c");
                    tax10Code =
                            (String)priceBookPO.get("__ORACO__Tax10Code_c");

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

                    // The modified collection is put back before the save events so the events and
                    // the commit see the changes.
                    super.put("__ORACO__ShoppingCartDSD_c" + "Detail",
                              mShoppingCartDSDCollection);
                    //Update all the changes for Shopping Cart Collection and commit the CRUD operation
                    if (!raiseBeforeSaveEvent("__ORACO__ShoppingCartDSD_c",
                                              "__ORACO__ShoppingCartDSD_c" +
                                              "Detail", 0, scriptOutcomeMsgs)) {
                        // The order matters: commit, after-save event, transient type map update,
                        // and then the cart totals recalculation, which runs on the committed
                        // lines.
                        super.commitType("__ORACO__ShoppingCartDSD_c" +
                                         "Detail", false);
                        //Raise After Save event if changes are committed
                        raiseAfterSaveEvent("__ORACO__ShoppingCartDSD_c",
                                            "__ORACO__ShoppingCartDSD_c" +
                                            "Detail", 0, scriptOutcomeMsgs);

                        //Update the transient data for the selected product
                        updateTrasientDataForShoppingCartDSD(mShoppingCartId,
                                                             mShoppingCartTypeMap);

                        //Calculating Discount,Total Amount and Total Amount Payable
                        calculationOfShoppingCartByShoppingCartId(mShoppingCartId);

                        // The banner flag tells the page whether the item was saved.
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}",
                                                      "true");
                    } else {
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}",
                                                      "false");
                    }
                    // Script messages from both save events are shown whether or not the commit
                    // happened.
                    ScriptingUtil.showAlert(scriptOutcomeMsgs);
                } else {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}",
                                                  "false");
                }
            } catch (Exception ex) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
            }
        }
    }
  
    /**
     * This method is called to fetch the SKU string for the product object
     * being added to Shopping Cart.
     * @param pProductId
     * @param pProductAssortmentId
     * @return SKU string for the product object, or null if none is found
     */
    private String retreiveSKUFromProductAssortment(String pProductId,
                                                    String pProductAssortmentId) {
        // Returns null when no assortment line matches.
        String mProductSKU = null;
        // Set Input variables for query
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.productAssortmentId}",
                                      pProductAssortmentId);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.skuId}", pProductId);
        // Take query names and fetch the records for Product Assortment Id and Product Id
        ArrayList<String> queryNames = new ArrayList<String>();
        // The "skuId" query is bound through the productAssortmentId and skuId page flow values
        // set above, so both must be set first.
        queryNames.add("skuId");
        // Fetch the Product Assortment Line CPO
        fetchObjects("__ORACO__ProdAssortmentLine_c" + "Detail", queryNames, 0,
                     499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects mProductAssortmentLineCollection =
            (CollectionOfPersistenceObjects)super.get("__ORACO__ProdAssortmentLine_c" +
                                                      "Detail");
        if (null != mProductAssortmentLineCollection &&
            !mProductAssortmentLineCollection.isEmpty()) {
            PersistenceObject mProductAssortmentLinePO =
                (PersistenceObject)mProductAssortmentLineCollection.get(0);
            mProductSKU =
                    (String)mProductAssortmentLinePO.get("__ORACO__SKU_c");
        }
        return mProductSKU;
    }
	

    /**
     * This method is called to populate the contact title LOV list with the
     * lookup data from the local database.
     */
     public void populateContactTitleLOV() {
        final String LOG_METHOD = "populateContactTitleLOV()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // Lookup codes are read from the local database only, so the list holds whatever was last
        // synced for CONTACT_TITLE.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContactTitleLookupCodes}",
                                      fetchLookupDataFromLocalDB("CONTACT_TITLE"));
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

}
