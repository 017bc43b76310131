package oracle.apps.crm.vertical.cg.datacontrol;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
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

public class CGBaseDataControl extends BaseMobileDataControl 
{
  /**
   * This uses the runtime class, so a subclass logs under its own name.
   */
  private final Class LOG_CLASS = this.getClass();

  public void crtShppngCrtItmsFrmCtlgPckr(){
	  String LOG_METHOD = "crtShppngCrtItmsFrmCtlgPckr()";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
		try {
		    StringBuilder scriptOutcomeMsgs = new StringBuilder();
			List  listOfSelectedProductCatalog = (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");
			PersistenceObject mpriceBookItem= null,curAccount =null;
			
			String taxRule=null;
			CollectionOfPersistenceObjects  priceBookCollection = null;
			PersistenceObject priceBookPO = null;
			String recordName=null;
			ArrayList<PersistenceObject> mShoppingCartItemArrayList=null;	
			CollectionOfPersistenceObjects mShoppingCartDSDCollection=null;
			if(null != listOfSelectedProductCatalog && listOfSelectedProductCatalog.size() > 0 ){
			    Iterator listOfSelectedProductCatalogIterator = listOfSelectedProductCatalog.iterator();
		
			    String mActivityAccountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
			    AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartAccountId}",mActivityAccountId);
			    ArrayList<String> queryNames = new ArrayList<String>();
			    queryNames.add("default");
			    // The fetch reads rows 0 to 499 with the default query. Index 0 is taken as the
			    // current account without a size check.
			    fetchObjects("OrganizationDetail", queryNames, 0, 499,"default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
			    CollectionOfPersistenceObjects accountCollection = (CollectionOfPersistenceObjects) super.get("OrganizationDetail");
			    
			    curAccount = (PersistenceObject)accountCollection.get(0);
			    String priceBookId = (String)curAccount.get("OrganizationDEO___ORACO__PriceBook_Id_c");
			    AdfmfJavaUtilities.setELValue("#{pageFlowScope.priceBookId}",priceBookId);
				// A null price book id throws here, and the exception is caught at 376.
				if(!priceBookId.isEmpty()){
                    ArrayList<String> queryNames4 = new ArrayList<String>();
					// In demo mode the price book headers are fetched with no query name.
					if(!isDemoMode()){
	                queryNames4.add("searchByPriceBookId");
					}
                    fetchObjects("priceBookHeadersMaster", queryNames4, 0, 499, "default" , 
                    TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    priceBookCollection = (CollectionOfPersistenceObjects)super.get("priceBookHeadersMaster");
					if(CommonUtilBean.isEmpty(priceBookCollection))
                        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "Pricebook collection was empty for account "+mActivityAccountId+" for Shopping cart ");
				}

    	        // This return sits inside the try, so it also skips the alert at 375 and the exit
    	        // log at 379. Nothing has been added or committed at this point.
    	        if(null == priceBookCollection || priceBookCollection.size()<=0 ){
    	            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "*********** Pricebook PO is empty *********** for Account "+mActivityAccountId);
    	            return;
    	        }
    			    priceBookPO = (PersistenceObject)priceBookCollection.get(0);
					
    			    String fromSource="shoppingCart";	
    			    
    			    AdfmfJavaUtilities.setELValue("#{pageFlowScope.fromSourceforTaxCalculation}",fromSource);
				    boolean isTaxHeaderSet=false;
				    while(listOfSelectedProductCatalogIterator.hasNext()){
					  
                        HashMap<Object, Object> mCatalogProductPickerRow = (HashMap<Object, Object>)listOfSelectedProductCatalogIterator.next();
                        String mProductName = (String)fetchValueFromPickerRow(mCatalogProductPickerRow, "__ORACO__ProductName_c");
                        String mProductId = (String)fetchValueFromPickerRow(mCatalogProductPickerRow, "__ORACO__SKU_Id_c");
	                    String quantity=(String)fetchValueFromPickerRow(mCatalogProductPickerRow, "Quantity");
                        // Products with a mandatory promotion are handled entirely by the other
                        // method and skip all the cart logic below.
                        Boolean mProductFoundInMandatoryPromotion = isProductHasMandatoryPromotion(mActivityAccountId,mProductId);
					    if (mProductFoundInMandatoryPromotion) {
								addMandatoryProductToShoppingCart(mActivityAccountId,mProductId,quantity);
						}
						else {
								// The same default query list is reused, and only rows 0 to 1 are
								// requested.
								fetchObjects("__ORACO__ShoppingCartDSD_cDetail", queryNames, 0, 1,"default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
								mShoppingCartDSDCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");
								if (null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty()) {
								AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}",mActivityAccountId);
								ArrayList<String> queryNameAccount = new ArrayList<String>();
									queryNameAccount.add("default");
									fetchObjects("OrganizationFewerDetail", queryNameAccount, 0, 499,
										      	"default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
									CollectionOfPersistenceObjects mAllAccountRecords =
										      	(CollectionOfPersistenceObjects)super.get("OrganizationFewerDetail");
										      	for (PersistenceObject mCurrentAccount :
											       mAllAccountRecords) {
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
											     // Each account record is inserted at the front of
											     // the collection. After the loop, index 0 holds the
											     // cart built for the last account returned, and that
											     // is the cart used below.
											     mShoppingCartDSDCollection.add(0,createShoppingCartDSDForAccount(mAccountId, 
	                                                                                       mAccountName,
	                                                                                       mCurrencyCode,
	                                                                                       mContactName,
	                                                                                       mContactId));
								            }
								}
						
						// An empty collection is filled above, so index 0 is present here unless
						// the account fetch returned no rows.
						PersistenceObject mShoppingCartDSDPO =
								      	(PersistenceObject)mShoppingCartDSDCollection.get(0);
								     
											taxRule=(String)priceBookPO.get("__ORACO__TaxRule_c");
											// A non-empty tax rule clears the cart's tax values
											// before the price book's tax codes are copied onto
											// the cart.
											if(!StringUtils.isEmpty(taxRule))
												populateShoppingCartTaxValToZero(mShoppingCartDSDPO);
								    
								    String mShoppingCartId =
								     	(String)mShoppingCartDSDPO.get("Id");
								    String mTransientData =
								     	(String)mShoppingCartDSDPO.getTransientData();
								    recordName=(String)mShoppingCartDSDPO.get("RecordName");
								    AdfmfJavaUtilities.setELValue(
		                                                  "#{pageFlowScope.recordName}",
		                                                   recordName);
									
									String tax1Code="",tax2Code="",tax3Code="",tax4Code="",tax5Code="",tax6Code="",tax7Code="",tax8Code="",tax9Code="",tax10Code="";
								
									// All ten tax codes are copied from the price book onto the
									// cart for every item, so the cart always carries the current
									// price book's codes.
									tax1Code=(String)priceBookPO.get("__ORACO__Tax1Code_c");
								    tax2Code=(String)priceBookPO.get("__ORACO__Tax2Code_c");
								    tax3Code=(String)priceBookPO.get("__ORACO__Tax3Code_c");
								    tax4Code=(String)priceBookPO.get("__ORACO__Tax4Code_c");
								    tax5Code=(String)priceBookPO.get("__ORACO__Tax5Code_c");
									tax6Code=(String)priceBookPO.get("__ORACO__Tax6Code_c");
									tax7Code=(String)priceBookPO.get("__ORACO__Tax7Code_c");
									tax8Code=(String)priceBookPO.get("__ORACO__Tax8Code_c");
									tax9Code=(String)priceBookPO.get("__ORACO__Tax9Code_c");
									tax10Code=(String)priceBookPO.get("__ORACO__Tax10Code_c");
									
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
								
								    HashMap mListPriceAndCurrecyCode =
								     	fetchListPriceAndCurrencyCodeFromAccountPriceBook(mActivityAccountId,
								     	                                           mProductId);
								    HashMap<String, String> mProductUOMCodeHashMap =
								     	fetchProductUOMCodeFromAssortmentLine(mActivityAccountId,
								     	                                   mProductId);
								    String mShoppingCartItemId = null;
								    String mShoppingCartTypeMapStr = null;
								    String mPriceBookUOMCode = null, mProductUOMCOde = null;
								    String ListPrice = null;
								    String mCurrencyCode = null;
								    BigDecimal mListPrice = BigDecimal.ZERO;
								    BigDecimal mProductDiscountedPrice = BigDecimal.ZERO;
								    BigDecimal mQuantityBD = BigDecimal.ZERO;
									// An empty quantity leaves the quantity at zero, so the line
									// totals become zero.
									if(!StringUtils.isEmpty(quantity))
										mQuantityBD=new BigDecimal(quantity);
								    BigDecimal mDiscountPercentageBD = BigDecimal.ZERO;
								    BigDecimal mTotalDiscount = BigDecimal.ZERO;
								    BigDecimal mTotalPrice = BigDecimal.ZERO;
								    // Default Shopping Cart Item Type to LIST Price Products.
								    String mShoppingCartItemType = "LIST_PRICE_PRODUCTS";
								    // Missing keys leave the currency and price book UOM as null
								    // and the list price as zero.
								    if (mListPriceAndCurrecyCode != null &&
								      	mListPriceAndCurrecyCode.size() > 0) {
								      if (mListPriceAndCurrecyCode.containsKey("CurrencyCode"))
								        mCurrencyCode =
								      		(String)mListPriceAndCurrecyCode.get("CurrencyCode");
								      if (mListPriceAndCurrecyCode.containsKey("PriceUOMCode"))
								       	mPriceBookUOMCode =
								      		(String)mListPriceAndCurrecyCode.get("PriceUOMCode");
								      if (mListPriceAndCurrecyCode.containsKey("ListPrice")) {
								        ListPrice =
								      		(String)mListPriceAndCurrecyCode.get("ListPrice");
								        if (null != ListPrice)
								        	mListPrice = new BigDecimal(ListPrice);
								      }
								    }
								    if (null != mProductUOMCodeHashMap &&
								    	mProductUOMCodeHashMap.size() > 0 &&
								    	mProductUOMCodeHashMap.containsKey("__ORACO__UOMCode_c")) {
								        mProductUOMCOde =
								    		mProductUOMCodeHashMap.get("__ORACO__UOMCode_c");
								    }
								    // validate mProductUOMCOde with mPriceBookUOMCode
								    Boolean mUOMValidationSuccess =
								        	validateProductUOMAngaistPricebookUOM(mProductUOMCOde,
								    		                                  mPriceBookUOMCode);
								    // A failed UOM check adds no line and changes no totals for
								    // this item.
								    if (mUOMValidationSuccess) {
								      // if validation Success Add New Row To ShoppingCartItem
									   
									   mShoppingCartDSDPO.addNewChildRow("__ORACO__ShoppingCartItemCollection_c");
								        // The new child row is read from index 0, so this relies
								        // on addNewChildRow placing the new row at the front of
								        // the list.
								        mShoppingCartItemArrayList = (ArrayList)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
								      	PersistenceObject mNewShoppingCartItemRow =
								      		mShoppingCartItemArrayList.get(0);
								      	mShoppingCartItemId =
								      		(String)mNewShoppingCartItemRow.get("Id");
								      	mNewShoppingCartItemRow.putXXX("RecordName",
								      	                             mProductName);
								      	mNewShoppingCartItemRow.putXXX("__ORACO__ShoppingCartDSD_Id_c",
								      	                             mShoppingCartId);
								      	mNewShoppingCartItemRow.putXXX("CurrencyCode",
								      	                             mCurrencyCode);
								      	mNewShoppingCartItemRow.putXXX("__ORACO__SKU_c",
								      	                             fetchValueFromPickerRow(mCatalogProductPickerRow,
								      	                                                  "__ORACO__SKU_c"));
								      	mNewShoppingCartItemRow.putXXX("__ORACO__Product_Id_c",
								      	                             mProductId);
								      	mNewShoppingCartItemRow.putXXX("__ORACO__Product_c",
								      	                             mProductName);
								      	mNewShoppingCartItemRow.putXXX("__ORACO__UOMValue_c",
								      	                             fetchValueFromPickerRow(mCatalogProductPickerRow,
								      	                                                  "__ORACO__UOMValue_c"));
										mNewShoppingCartItemRow.putXXX("__ORACO__Quantity_c", mQuantityBD);
								      	mNewShoppingCartItemRow.putXXX("__ORACO__DiscountedQuantity_c",
								      	                             mQuantityBD);
								      	mNewShoppingCartItemRow.putXXX("__ORACO__ListPrice_c",
								      	                             mListPrice);
								      	mNewShoppingCartItemRow.putXXX("__ORACO__Discount_c",
								      	                             mDiscountPercentageBD);
								      	mNewShoppingCartItemRow.putXXX("__ORACO__ComboGroup_Id_c",
								      	                             null);
								      	mNewShoppingCartItemRow.putXXX("__ORACO__ComboGroup_c",
								      	                             null);
								      	mNewShoppingCartItemRow.putXXX("__ORACO__ComboSelQuantity_c",
								      	                             null);
								      	mNewShoppingCartItemRow.putXXX("__ORACO__Promotion1_Id_c",
								      	                             null);
								      	mNewShoppingCartItemRow.putXXX("__ORACO__Promotion1_c",
								      	                             null);
								      	// Set Shopping Cart Item Type List Price Products.
								      	mNewShoppingCartItemRow.putXXX("ShoppingCartItemType",
								    		                             mShoppingCartItemType);
								        setPreferredUOM(mNewShoppingCartItemRow,
								      		              mCatalogProductPickerRow);
								      
								           		// The percentage becomes a fraction rounded half-up
								           		// to 2 places, so 12.5 gives 0.13, not 0.125. Here
								           		// the percentage is always zero, so the fraction is
								           		// zero too.
								           		BigDecimal mConvertDiscountPercentage =
								           			mDiscountPercentageBD.divide(new BigDecimal("100"),
								           		                                 2,
								           										BigDecimal.ROUND_HALF_UP);
								           	mProductDiscountedPrice =
								         			mListPrice.subtract(mListPrice.multiply(mConvertDiscountPercentage));
								        	mProductDiscountedPrice =
								           			mProductDiscountedPrice.setScale(2,
								           			                                   BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
								        	
											StringBuilder mBenefitDiscounts = new StringBuilder();
											// No discount applied: fall back to the benefit-based discounted price
											if(mProductDiscountedPrice.compareTo(mListPrice) >= 0){
											    mProductDiscountedPrice = getBenefitAppliedDiscountedPrice(mActivityAccountId,mProductId,mListPrice,mBenefitDiscounts);
											}
								        mNewShoppingCartItemRow.putXXX("__ORACO__DiscountedPrice_c",
								     		                             mProductDiscountedPrice.toPlainString());
								        // Discount = (List Price * (Discount Percentage / 100) * Ordered Quantity)
								     	mTotalDiscount =
								     		mListPrice.multiply(mConvertDiscountPercentage).multiply(mQuantityBD);
								     	mTotalDiscount =
								     		mTotalDiscount.setScale(2,
								     		                        BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
								     	// Only this value is stored as the line's total discount:
								     	// (list price × quantity) − (discounted price × quantity).
								     	// It is not rounded. For example, list 10.00, discounted
								     	// 8.50 and quantity 3 give 30.00 − 25.50 = 4.50.
								     	mTotalDiscount =
								           		(mListPrice.multiply(mQuantityBD)).subtract( 
								           		(mProductDiscountedPrice.multiply(mQuantityBD)));
								        mNewShoppingCartItemRow.putXXX("__ORACO__TotalDiscount_c",
								      		                             mTotalDiscount.toPlainString());
								     	// Total Price=(Discounted Quantity * Discounted Price)
								        mTotalPrice =
								       		mListPrice.multiply(mQuantityBD).subtract(mTotalDiscount);
								     	// Only this value is stored as the line's total price:
								     	// discounted price × quantity, rounded half-up to 2 places
								     	// with trailing zeros stripped. For example, 8.50 × 3
								     	// gives 25.5.
								     	mTotalPrice =
								          	mProductDiscountedPrice.multiply(mQuantityBD);
								     	mTotalPrice =
										       	mTotalPrice.setScale(2,
										       	                     BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
										       		mNewShoppingCartItemRow.putXXX("__ORACO__TotalPrice_c",
										           		    			              	mTotalPrice.toPlainString());
								     		// Saving Shopping Cart Item Type into Shopping Cart Transient Data Map
								    		// Since Products added through Catalog product picker are always List Price Products.
								        	HashMap<String, String> mShoppngCartItemTypeMap =
								        		new HashMap<String, String>();
										   
										   
								        // With no transient data, the map holds only this item.
								        // Otherwise the existing SHOPPING_CART_TYPE_MAP is read
								        // back and this item is added to it. Either way, the map
								        // is stored as its toString form.
								        if (null == mTransientData) {
								             mShoppngCartItemTypeMap.put(mShoppingCartItemId,
								         		                             mShoppingCartItemType);
								                mShoppingCartTypeMapStr =
								         	        	mShoppngCartItemTypeMap.toString();
								        } else {
								        	JSONObject mTransientJson =
								        		Utility.readJsonFromString(mTransientData);
								        	String mShoppingCartJSONString =
								        		(String)mTransientJson.get("SHOPPING_CART_TYPE_MAP");
								        	mShoppngCartItemTypeMap =
								         	HashMapOfShoppingCartTransient(mShoppingCartJSONString);
								         	mShoppngCartItemTypeMap.put(mShoppingCartItemId,
								         		                             mShoppingCartItemType);
								         	mShoppingCartTypeMapStr =
								         	mShoppngCartItemTypeMap.toString();
								        }
								     	// Calculate virtual Amount and Total Discount values on PO
								     	BigDecimal mTotalAmountForShoppingCart =
								     		new BigDecimal((String)mShoppingCartDSDPO.get("__ORACO__TotalAmount_c"));
								     	BigDecimal mTotalDiscountForShoppingCart =
								     		new BigDecimal((String)mShoppingCartDSDPO.get("__ORACO__TotalDiscount_c"));
									    BigDecimal mTotalAmountWithTaxForShoppingCart = BigDecimal.ZERO;
													
										// The fallback total with tax is the previous cart amount
										// plus this line's price. It is written at 355 only when
										// the stored total with tax is empty or zero.
										mTotalAmountWithTaxForShoppingCart=mTotalAmountForShoppingCart.add(mTotalPrice);
								     	// The amount and discount are accumulated on the cart
								     	// header, so each item adds its line price and line
								     	// discount to the running totals.
								     	mShoppingCartDSDPO.put("__ORACO__TotalAmount_c",
									         			     mTotalAmountForShoppingCart.add(mTotalPrice));
								      	mShoppingCartDSDPO.put("__ORACO__TotalDiscount_c",
								     		         			mTotalDiscountForShoppingCart.add(mTotalDiscount));
										String shoppingCartItemProdId=mProductId	;
										// The price book item is looked up per product. Without
										// it, no tax is calculated or zeroed for this line.
										mpriceBookItem = fetchPriceBookItem(curAccount, shoppingCartItemProdId);	
										
										if(null!=mpriceBookItem && !mpriceBookItem.isEmpty() ){
											taxRule=(String)priceBookPO.get("__ORACO__TaxRule_c");
											// The same tax-rule test as at 119 decides the path:
											// with no tax rule, header and line taxes are
											// calculated; with a tax rule, all ten taxes and the
											// total with tax are zeroed.
											if(StringUtils.isEmpty(taxRule))
												addTaxForHeaderAndLines( mpriceBookItem, priceBookPO, mShoppingCartDSDPO,
												                         mNewShoppingCartItemRow,mListPrice,mTotalPrice,fromSource,Integer.parseInt(quantity));
											else{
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
										}else{
												
                                               CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "Pricebook item was not found for Shoppingcart line "+mNewShoppingCartItemRow.get("Id")+" with Product Id "+shoppingCartItemProdId);
											   
										}
										
										String mTotalWithTaxStr=(String)mShoppingCartDSDPO.get("__ORACO__TotalAmountWithTax_c");
										if(!StringUtils.isEmpty(mTotalWithTaxStr))
										{
											BigDecimal mTotalWithTax = new BigDecimal(mTotalWithTaxStr);
											if(mTotalWithTax.compareTo(BigDecimal.ZERO)==0)
											mShoppingCartDSDPO.put("__ORACO__TotalAmountWithTax_c", mTotalAmountWithTaxForShoppingCart.toPlainString());
										}
										
											super.put("__ORACO__ShoppingCartDSD_cDetail",mShoppingCartDSDCollection);
										// The cart is committed only when the before-save event
										// returns false. Script messages from both events collect
										// in scriptOutcomeMsgs and are shown at 375.
										if( !raiseBeforeSaveEvent("__ORACO__ShoppingCartDSD_c", "__ORACO__ShoppingCartDSD_cDetail", 0, scriptOutcomeMsgs)){
											super.commitType(
					                          "__ORACO__ShoppingCartDSD_cDetail",
					                          false);
											raiseAfterSaveEvent("__ORACO__ShoppingCartDSD_c", "__ORACO__ShoppingCartDSD_cDetail", 0, scriptOutcomeMsgs);
											
											// The item type map is written after the commit, using
											// the id read from the cart before the new line was
											// added.
											updateTrasientDataForShoppingCartDSD(mShoppingCartId,
					                                                         mShoppingCartTypeMapStr); // Persisting Shopping Cart Item Type into Transient Data of Shopping Cart
										}
								    }
						}
					}
			}
         
		// This runs even when no products were selected, and then priceBookPO, curAccount, the
		// item list and recordName are all null.
		populateInputOPABufferforSC(priceBookPO, curAccount, mShoppingCartItemArrayList , recordName);
	    
        ScriptingUtil.showAlert(scriptOutcomeMsgs); 
	    }catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD,e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
   }
}
