package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.el.ELContext;
import javax.el.MethodExpression;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__ShoppingCart_c.__ORACO__ShoppingCart_cBean;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ListOfMultipleValues;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Data control for cart totals, product-assortment lookups and product pickers; most fetches pass
 * their query parameters through pageFlowScope EL values, so each setELValue must run before the
 * fetchObjects call that depends on it.
 */
public class AppointmentDataControl extends CGBaseDataControl {
  final private Class LOG_CLASS = this.getClass();        

  /**
   * Recomputes each cart line's discounted and total price and the cart sum, then publishes the
   * sum to pageFlowScope.cartTotal and the line count to applicationScope.ShoppingCartCount. Any
   * exception is logged and swallowed, so on failure neither value is updated.
   */
  public void calculateCartTotal() {
    String LOG_METHOD = "calculateCartTotal()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    try {
      CollectionOfPersistenceObjects currentCartCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCart_cMaster");
      PersistenceObject currentCart = null;
	 
	  if (null == currentCartCollection) {
          return;
      }
      double cartTotal = 0.0;
      
      for (int i = 0; i < currentCartCollection.size(); i++) {
        currentCart =  (PersistenceObject)currentCartCollection.get(i); 
        String discount = (String)currentCart.get("__ORACO__Discount_c");
        String quantity = (String)currentCart.get("__ORACO__Quantity_c");
        // A line whose quantity or discount fails validation gets a zero total, is written back as
        // "0.00" and adds nothing to cartTotal. An invalid discount also zeroes the discounted
        // price.
        if ( !__ORACO__ShoppingCart_cBean.checkValidQuantity(quantity) ) {
            ((PersistenceObject)currentCartCollection.get(i)).put("__ORACO__TotalPrice_c", String.format("%.2f", 0d));
        }
        if ( !__ORACO__ShoppingCart_cBean.checkValidDiscount(discount) ) {
            ((PersistenceObject)currentCartCollection.get(i)).put("__ORACO__DiscountedPrice_c", String.format("%.2f", 0d));
            ((PersistenceObject)currentCartCollection.get(i)).put("__ORACO__TotalPrice_c", String.format("%.2f", 0d));
        }
        // Only lines with both a valid discount and a valid quantity are priced. Example: unit
        // price 20, discount 15 and quantity 3 give a discounted price of 20 * (100 - 15) / 100 =
        // 17.00 and a total of 51.00.
        if ( __ORACO__ShoppingCart_cBean.checkValidDiscount(discount)
              && __ORACO__ShoppingCart_cBean.checkValidQuantity(quantity) ) {
            String unitPrice = (String)currentCart.get("__ORACO__UnitPrice1_c");
            // The unit price is parsed as a double with no null check, so a missing or non-numeric
            // unit price throws, and the rest of the cart is skipped.
            double discountedPrice = Double.valueOf(unitPrice)*((100-Double.valueOf(discount))/100);
            // Quantity is parsed with Integer.valueOf, so a quantity such as "2.5" throws here if
            // the validator accepts it.
            double totalPrice = Integer.valueOf(quantity)*discountedPrice;
            cartTotal+= totalPrice;
            String cartDiscPrice = (String)currentCart.get("__ORACO__DiscountedPrice_c");
            // A null or empty stored price is treated as "0", so the comparison below forces a
            // write.
            if ( null == cartDiscPrice || "".equals(cartDiscPrice) ) {
                cartDiscPrice = "0";
            }            
            // The stored price is written only when it differs from the computed double. A stored
            // "17.00" compared with a computed 16.999... still differs, so the line is rewritten
            // with the rounded value.
            if ( discountedPrice != Double.valueOf(cartDiscPrice) ) {
                ((PersistenceObject)currentCartCollection.get(i)).put("__ORACO__DiscountedPrice_c", String.format("%.2f", discountedPrice));
            }
            String cartTotalPrice = (String)currentCart.get("__ORACO__TotalPrice_c");
            if ( null == cartTotalPrice || "".equals(cartTotalPrice) ) {
                cartTotalPrice = "0";
            }                 
            if ( totalPrice != Double.valueOf(cartTotalPrice) ) {
                ((PersistenceObject)currentCartCollection.get(i)).put("__ORACO__TotalPrice_c", String.format("%.2f", totalPrice));
            }
        }
      }
	 
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.cartTotal}", String.format("%.2f", cartTotal));
      // The count is the number of lines, including invalid ones, not the summed quantity.
      AdfmfJavaUtilities.setELValue("#{applicationScope.ShoppingCartCount}",currentCartCollection.size());

	  CommonLoggingUtils.logFinest(LOG_CLASS, LOG_METHOD, "Cart total: " + String.format("%.2f", cartTotal)); 
    
    } catch (Exception e) {
		CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
	}
	
	CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

  }

  public String fetchCartObjects() {    
    return null;
  }

  /**
   * Loads assortment-line LOVs for the current account's price book. Nothing is loaded when
   * fetchAccountDetail returns null.
   */
  public void fetchProdAssortmentLineLovs() {
    String LOG_METHOD = "fetchProdAssortmentLineLovs()";    
	CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);  
  
    PersistenceObject account = fetchAccountDetail();
    
    if (null != account) {
      String priceBookId = ((String)account.get("OrganizationDEO___ORACO__PriceBook_Id_c"));
      PersistenceObject priceBook = getPricebookById(priceBookId);
      fetchProdAssortmentLineLovs(account, priceBook);
    }
	CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  @Override
  protected void fetchProdAssortmentLineLovs(PersistenceObject account, PersistenceObject priceBook) {
    super.fetchProdAssortmentLineLovs(account, priceBook);
  }

  /**
  * get Current account detail based on partyId
  */
  public void fetchProdAssortmentObjects() {    
    String LOG_METHOD = "fetchProdAssortmentObjects()";
	CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {              
      PersistenceObject curAccount = null;
      PersistenceObject curProdAssortment = null;
      
      String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
      //get Product Assortment Id based on account
      ArrayList<String> queryNames = new ArrayList<String>();
      // In demo mode the query list stays empty, so fetchObjects runs with no named query.
      if (!isDemoMode())
        queryNames.add("default");
            
      String shapeTypeName = "OrganizationDetail";      
      // partyId must be set before the OrganizationDetail fetch that reads it. Only the first
      // record of the result is used.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId); 
      fetchObjects(shapeTypeName, queryNames, 0, 499, 
                   "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      
      CollectionOfPersistenceObjects accountCollection = (CollectionOfPersistenceObjects)super.get(shapeTypeName);
      if (CommonUtilBean.isEmpty(accountCollection))
        return;
      
      curAccount = (PersistenceObject)accountCollection.get(0);
      String curAccountName = (String)curAccount.get("OrganizationName");
      String prodAssortmentId = (String)curAccount.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
      
      // An account without a product assortment id stops here, so no assortment lines are fetched
      // or filtered.
      if (null == prodAssortmentId || prodAssortmentId.isEmpty())
        return; 
      
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.prodAssortmentId}", prodAssortmentId);     
      ArrayList<String> queryNames1 = new ArrayList<String>();
      if (!isDemoMode())
        queryNames1.add("default");
            
      String shapeTypeName1 = "__ORACO__ProductAssortment_cDetail";      
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", accountId); 
      fetchObjects(shapeTypeName1, queryNames1, 0, 499, 
                   "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      
      CollectionOfPersistenceObjects prodAssortmentCollection = (CollectionOfPersistenceObjects)super.get(shapeTypeName1);
      if ( null == prodAssortmentCollection || prodAssortmentCollection.isEmpty() )
          return;
      
      curProdAssortment =  (PersistenceObject)prodAssortmentCollection.get(0);  
      String curProdAssortmentId = null;
      curProdAssortmentId = (String)curProdAssortment.get("Id");
      //get all Product Assortment Objects of Product Assortment
      ArrayList<String> queryNames2 = new ArrayList<String>();
      if (!isDemoMode())
        queryNames2.add("default");
      // The assortment's own Id, not the account's assortment id, scopes the line fetch that
      // follows.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.productAssortmentId}", curProdAssortmentId);

      fetchObjects("__ORACO__ProdAssortmentLine_cMaster", queryNames2, 0, 499, 
                   "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects prodAssortmentLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ProdAssortmentLine_cMaster");
      
      /**
       * set productPriority
       */
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.productPriority}", "Priority_Products");
      
      // productPriority is set just before filtering, so filterAssortmentLines sees
      // "Priority_Products".
      filterAssortmentLines();
  
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }       
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }              

  //get Product Assortment detail
  public void fetchProdAssortmentLineDetail() {
    String LOG_METHOD = "fetchProdAssortmentLineDetail()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
    ArrayList<String> queryNames1 = new ArrayList<String>();
    queryNames1.add("default");
    String shapeTypeName1 = "__ORACO__ProdAssortmentLine_cDetail";                
    fetchObjects(shapeTypeName1, queryNames1, 0, 499, 
                 "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    
    CollectionOfPersistenceObjects prodAssortmentLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ProdAssortmentLine_cDetail");
    
    if ( null == prodAssortmentLineCollection || prodAssortmentLineCollection.isEmpty()  )
        return;
    
    PersistenceObject currentProdAssortmentLine = (PersistenceObject)prodAssortmentLineCollection.get(0);
    
	CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }	
      
  @Override
  public void fetchProductLovs() {
    super.fetchProductLovs();
  }

  @Override  
  public void fetchMerchMaterialLovs() {  
    super.fetchMerchMaterialLovs();  
  }  

  @Override
  public void populateShoppingCartTmplItemsForPicker() {
    super.populateShoppingCartTmplItemsForPicker();
  }

  private void fetchPriorityProductGroups() {
    PersistenceObject account = fetchAccountDetail();
    
    fetchPriorityProductGroups(account);      
    providerChangeSupport.fireProviderRefresh("__ORACO__ProductGroup_cMaster");
    AdfmfJavaUtilities.flushDataChangeEvent();
  }

  @Override
  protected void fetchPriorityProductGroups(PersistenceObject account) {
    super.fetchPriorityProductGroups(account);
  }

  @Override
  public void refreshProductGroups() {
    super.refreshProductGroups();
  }

  @Override
  protected void updateItemCountForProductGroup(PersistenceObject pg, HashMap<String, String> existingItemsList, List listOfMultipleIds) {
    super.updateItemCountForProductGroup(pg, existingItemsList, listOfMultipleIds);
  }

  /**
   * Routes the search by selected tab. Any tab other than Priorities or Template reloads the
   * assortment-line LOVs, then filters them by product name and SKU.
   */
  public void searchProductLovs() {
    Object selectedTab = AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedTab}");

    if ("Priorities".equals(selectedTab))
      searchPriorityProductGroupLovs();
    else if ("Template".equals(selectedTab)) searchShopCartTmplHeadrLov();
    else {
      fetchProdAssortmentLineLovs();
      String[] fieldList = {
        "__ORACO__ProductName_c", "__ORACO__SKU_c"
      };
      simpleSearchUsingFieldList(fieldList, "__ORACO__ProdAssortmentLine_cSelectManyListOfValues");
    }
  }

  /**
   * Builds productsSelectManyListOfValues from the selected product group's products. When a route
   * category is set, products with no matching assortment line for that category are skipped. The
   * collection is replaced and committed even when it ends up empty, but only if an account
   * exists.
   */
  public void fetchProductGroupProductLovs() {
    String LOG_METHOD = "fetchProductGroupProducts()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    try {
      PersistenceObject account = fetchAccountDetail();
      String prodAssortmentId = null != account ? (String)account.get("OrganizationDEO___ORACO__ProductAssortment_Id_c") : null;
      String routeCategory = AppUtilBean.getCurrentRouteCategory();
      
      if (null != account) {        
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        fetchObjects("__ORACO__ProductGroupPdt_cMaster", queryNames, 0, 499, 
                     "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
        CollectionOfPersistenceObjects collection = (CollectionOfPersistenceObjects)super.get("__ORACO__ProductGroupPdt_cMaster");
        TypeLibrary tlib = TypeLibrary.getInstance();
        CollectionOfPersistenceObjects products = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("productsSelectManyListOfValues"));

        if (null != collection && !collection.isEmpty()) {
          String priceBookId = ((String)account.get("OrganizationDEO___ORACO__PriceBook_Id_c"));
          PersistenceObject priceBook = getPricebookById(priceBookId);  
          HashMap<String, String> listOfIdsandQuant = (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfIdsandQuant}");
          for (PersistenceObject po : collection) {
            String productId = (String)po.get("Product_Id___ORACO__Tgt_ProductTo__ORACO__ProductGroupPdt_c");
            if (routeCategory != null) {
                if (!matchingAsstLineForCateogry(productId , prodAssortmentId, routeCategory))
                    continue;;    
            }
                        
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryItemId}", productId);
            ArrayList<String> queryNames1 = new ArrayList<String>();
            queryNames1.add("default");
            // The productsDetail fetch is keyed by pageFlowScope.InventoryItemId, so it runs once
            // per product, and the result is matched on InventoryItemId in case other rows are
            // returned.
            fetchObjects("productsDetail", queryNames1, 0, 1499, 
                         "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects details = (CollectionOfPersistenceObjects)super.get("productsDetail");
                
            PersistenceObject product = null;
            if (null != details && !details.isEmpty()) {
                for (int i =0; i < details.size(); i++) {
                  PersistenceObject detailRecord = (PersistenceObject)  details.get(i);
                  if (productId.equals( detailRecord.get("InventoryItemId")) ) {
                    product = (PersistenceObject)  details.get(i);
                      break;
                  }
                }
            }
            
            // When no detail row matches, a placeholder product is built from the group row's
            // display name, so the product still appears, with a null SKU.
            if (null == product) {
              JSONObject empty = Utility.readJsonFromString("{}");
              product = new PersistenceObject(tlib.getTypeDefinition("productsDetail"), empty, Boolean.TRUE);
              product.putXXX("InventoryItemId", productId);
              product.putXXX("Name", po.get("__ORACO__ProductDisplayBI_c"));
            }      
            if (null != product) {
              Object productName = product.get("Name");
              Object sku = product.get("ItemNumber");
              // Quantity comes from the shared applicationScope id-to-quantity map when the
              // product is already listed there, and otherwise defaults to "1".
              if (null != listOfIdsandQuant && listOfIdsandQuant.containsKey(productId))
                  product.putXXX("Quantity", listOfIdsandQuant.get(productId));
              else
                  product.putXXX("Quantity", "1");
              
              setVanInventoryInPicker(product, productId);
              
              product.putXXX("__ORACO__SKU_Id_c", productId);
              product.putXXX("__ORACO__SKU_c", sku);
              product.putXXX("__ORACO__ProductName_c", productName);
              product.putXXX("__ORACO__UOMValue_c", product.get("DefaultUOM"));
              product.putXXX("Priority", true);
              
              BigDecimal listPrice = null;
              String listPriceStr = getListPriceFromPricebook(priceBook, productId);  
              if (null != listPriceStr && !listPriceStr.isEmpty())
                  listPrice = new BigDecimal(listPriceStr);
              // A missing or empty price-book entry gives a list price of 0. A non-numeric string
              // makes the BigDecimal constructor throw, which aborts the whole list.
              if (null == listPrice)
                  listPrice = new BigDecimal(0);
              product.putXXX("ListPrice", listPrice);
              
              // **UOM  Start********************************************
              if ("Y".equalsIgnoreCase(getUserProfileValue("__ORACO__USE_ORDER_UOM"))) {            // for specific user profile only
                  // Per-UOM pricing is added only when the __ORACO__USE_ORDER_UOM profile value is
                  // "Y", in any case.
                  Map<String, String> prodUOMValueMap = (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.prodUOMValueMap}");
                  BigDecimal listPricePerUOM = new BigDecimal(0);
                  listPricePerUOM = super.setLPriceBasedOnUOMProduct( product, prodAssortmentId, prodUOMValueMap, listPrice);
                  product.putXXX("ListPricePerUOM", listPricePerUOM);    
              }
              // **UOM   End********************************************
              
              products.add(product);
            }                        
          }
        }
        super.put("productsSelectManyListOfValues", products);
        super.commitType("productsSelectManyListOfValues");
      }
    } catch (Exception e) {
          CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);         
    }

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  
  /**
   * Single-product variant of the group picker. It replaces productsSelectManyListOfValues with at
   * most one product, sets the SKU field to the product name, and skips quantity, inventory and
   * UOM handling. If no detail row matches, the list is committed empty.
   */
  public void fetchProductGroupSingleProductLovs(String productId) {
    String LOG_METHOD = "fetchProductGroupSingleProductLovs()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    try {
      PersistenceObject account = fetchAccountDetail();
                
      if (null != account) {        
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        
        String priceBookId = ((String)account.get("OrganizationDEO___ORACO__PriceBook_Id_c"));
        PersistenceObject priceBook = getPricebookById(priceBookId);
             
        TypeLibrary tlib = TypeLibrary.getInstance();
        CollectionOfPersistenceObjects products = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("productsSelectManyListOfValues"));

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryItemId}", productId);
        ArrayList<String> queryNames1 = new ArrayList<String>();
        queryNames1.add("default");
        fetchObjects("productsDetail", queryNames1, 0, 1499, 
                     "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects details = (CollectionOfPersistenceObjects)super.get("productsDetail");
        
        PersistenceObject product = null;
        if (null != details && !details.isEmpty()) {
          for (int i =0; i < details.size(); i++) {
              PersistenceObject detailRecord = (PersistenceObject)  details.get(i);
            if (productId.equals( detailRecord.get("InventoryItemId")) ) {
              product = (PersistenceObject)  details.get(i);
                break;
            }
          }
        }
           
        if (null != product) {
          Object productName = product.get("Name");
          product.putXXX("__ORACO__SKU_Id_c", productId);
          product.putXXX("__ORACO__SKU_c", productName);
          product.putXXX("__ORACO__ProductName_c", productName);
          product.putXXX("__ORACO__UOMValue_c", product.get("DefaultUOM"));
          product.putXXX("Priority", true);
          BigDecimal listPrice = null;
          String listPriceStr = getListPriceFromPricebook(priceBook, productId);  
          if (null != listPriceStr && !listPriceStr.isEmpty())
              listPrice = new BigDecimal(listPriceStr);
          if (null == listPrice)
              listPrice = new BigDecimal(0);
          product.putXXX("ListPrice", listPrice);
          products.add(product);
        }
        super.put("productsSelectManyListOfValues", products);
        super.commitType("productsSelectManyListOfValues");
      }
    } catch (Exception e) {
          CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);         
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * select all items in a product group Category.
   *   
   */ 
  public void selectAllItemsForProductGroup(String itemKey) {
    syncAllItemsForProductGroup(itemKey, true);
  }

  /**
   * unselect all items in a product group Category.
   * 
   */ 
  public void unselectAllItemsForProductGroup(String itemKey) {
    syncAllItemsForProductGroup(itemKey, false);
  }
  
  /**
   * sync all items in a product group Category.
   * 
   * @param  itemKey key of product group to sync
   * @param  selectFlag true = select all, false = unselect all.
   */ 
  private void syncAllItemsForProductGroup(String itemKey, boolean selectFlag) {
    String LOG_METHOD = "syncAllItemsForProductGroup()";
            
    try {
      // applicationScope items list
      HashMap<String, String> existingItemsList = (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.existingItemsList}");   
            
      // Get the list of selected items
      List<String> multipleIdsList = ListOfMultipleValues.getListOfMultipleIds();
            
      // productGroupId must be set before fetchProductGroupProductLovs, which fetches by it.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.productGroupId}", itemKey);
      fetchProductGroupProductLovs();
            
      CollectionOfPersistenceObjects products = (CollectionOfPersistenceObjects)super.get("productsSelectManyListOfValues");
            
      if (null != products && !products.isEmpty()) {
        for (PersistenceObject po : products) {
          String productId = (String)po.get("InventoryItemId");
            
          // When existingItemsList is null, no skip checks are made and every product is passed to
          // addToList.
          if (null != existingItemsList) {
            // if applicationScope items list contains the current item skip to next item
            if (null != existingItemsList.get(productId)) {
              continue;
            }
            // if it is select operation and item is already selected or it is unselect operation and item is already unselected, skip the item.
            if (selectFlag == (null != multipleIdsList && multipleIdsList.contains(productId)))
              continue; 
          }            
            
          // addToList reads selectedId and isShoppingCart from EL scope, so both must be set
          // before each invoke.
          AdfmfJavaUtilities.setELValue("#{viewScope.selectedId}", productId);
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.isShoppingCart}", Boolean.TRUE);                
          MethodExpression method = AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}",
                                                                           null, new Class[] { Object.class });
          ELContext context = AdfmfJavaUtilities.getELContext();
          method.invoke(context, new Object[] { po });
        }        
        refreshProductGroups(); // Refresh all product group items and their counts.
      }
    } catch (Exception e) {
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);        
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }                  
  
}
