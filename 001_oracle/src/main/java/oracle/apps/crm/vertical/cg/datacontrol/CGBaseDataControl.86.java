package oracle.apps.crm.vertical.cg.datacontrol;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

/**
 * Base data control for the assortment-line picker. It fills each line with list price, quantity
 * and unit-of-measure values before the page redraws.
 */
public class CGBaseDataControl extends BaseMobileDataControl {
  private final Class LOG_CLASS = this.getClass();
  
  /**
   * Method to fetch Product assortment line LOV data
   */
  protected void fetchProdAssortmentLineLovs(PersistenceObject account, PersistenceObject priceBook) {
    if(null == account){
      return;
    }
    // Without an assortment on the account, nothing is fetched and the picker collection is left
    // as it was.
    String prodAssortmentId = (String) account.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
    if ( StringUtils.isEmpty(prodAssortmentId) ) {
      return;
    }
    // These pageFlowScope values are set before fetchObjects, so they are in place when the query
    // runs.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.prodAssortmentId}", prodAssortmentId);
    ArrayList<String> queryNames1 = new ArrayList<>();
    queryNames1.add("default");

    AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", account.get("PartyId"));

    fetchObjects("__ORACO__ProductAssortment_cDetail", queryNames1,0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    // fetchObjects stores its result under the same name, and super.get reads it back from there.
    CollectionOfPersistenceObjects prodAssortmentCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ProductAssortment_cDetail");

    if (null != prodAssortmentCollection && !prodAssortmentCollection.isEmpty()) {
      // Only the first assortment returned is used.
      PersistenceObject curProdAssortment = (PersistenceObject) prodAssortmentCollection.get(0);
      String currentProdAssortmentId = null;
      currentProdAssortmentId = (String)curProdAssortment.get("Id");
      ArrayList<String> queryNames2 = new ArrayList<>();
      queryNames2.add("default");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.productAssortmentId}", currentProdAssortmentId);
      String routeCategory = AppUtilBean.getCurrentRouteCategory();
      // A blank or whitespace-only route category adds no categorySearch query, so every line of
      // the assortment is fetched.
      if(!StringUtils.isEmptyTrim(routeCategory)) {
         AdfmfJavaUtilities.setELValue("#{pageFlowScope.routeCategory}", routeCategory);
         queryNames2.add("categorySearch");
      }
      fetchObjects("__ORACO__ProdAssortmentLine_cSelectManyListOfValues", queryNames2, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects prodAssortmentLineCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__ProdAssortmentLine_cSelectManyListOfValues");
      if ( null != prodAssortmentLineCollection && !prodAssortmentLineCollection.isEmpty() ) {
        TypeLibrary tlib = TypeLibrary.getInstance();
        // priority lines are listed before the others
        CollectionOfPersistenceObjects priorityLovCollection =
          new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__ProdAssortmentLine_cSelectManyListOfValues"));
        CollectionOfPersistenceObjects nonPriorityLovCollection =
          new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__ProdAssortmentLine_cSelectManyListOfValues"));
        // This map may be null. In that case every line gets a quantity of "1".
        HashMap<String, String> listOfIdsandQuant =
          (HashMap<String, String>)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfIdsandQuant}");
        for ( PersistenceObject po : prodAssortmentLineCollection ) {
          String productId = (String)po.get("__ORACO__SKU_Id_c");
          BigDecimal listPrice = null;

          String listPriceStr = getListPriceFromPricebook(priceBook, productId);
          // A missing or empty price from the price book becomes zero. A price string that does
          // not parse throws here, and nothing in this method catches it.
          if ( null != listPriceStr && !listPriceStr.isEmpty() ) {
            listPrice = new BigDecimal(listPriceStr);
          }
          if(null == listPrice) {
            listPrice = new BigDecimal(0);
          }
          
          //set ListPricePerUOM
          String useOrderUOMProfile = "";
          
          // The profile is read again for each line. Only "Y", in any case, turns on the per-UOM
          // price.
          useOrderUOMProfile  = getUserProfileValue("__ORACO__USE_ORDER_UOM");
          if("Y".equalsIgnoreCase(useOrderUOMProfile)){
            Map<String, String> prodUOMValueMap = (HashMap<String,String>)AdfmfJavaUtilities.getELValue("#{applicationScope.prodUOMValueMap}");
            BigDecimal listPricePerUOM = new BigDecimal(0);
            //get UOM conversion value 
            listPricePerUOM = setLPriceBasedOnUOM(po, prodUOMValueMap, listPrice);
            po.putXXX("ListPricePerUOM", listPricePerUOM);
          }
          // ListPrice always stays the base price. The converted value goes only into
          // ListPricePerUOM.
          po.putXXX("ListPrice", listPrice);
          if(listOfIdsandQuant != null && listOfIdsandQuant.containsKey(productId)){
            po.putXXX("Quantity", listOfIdsandQuant.get(productId));
          }
          else
          {
            po.putXXX("Quantity", "1"); 
          }
          // Only the exact string "true" counts as priority. Null or any other value puts the line
          // in the non-priority group.
          if("true".equals(po.get("__ORACO__Priority_c"))){
            priorityLovCollection.add(po);
          }
          else
          {
            nonPriorityLovCollection.add(po);
          }
          // This runs for every line, whatever its priority.
          setVanInventoryInPicker(po, productId);
        }
        // The same collection is refilled in place: priority lines first, then the rest, each
        // group in its fetched order. Reordering these three calls changes the order the picker
        // shows.
        prodAssortmentLineCollection.clear();
        prodAssortmentLineCollection.addAll(priorityLovCollection);
        prodAssortmentLineCollection.addAll(nonPriorityLovCollection);
        super.put("__ORACO__ProdAssortmentLine_cSelectManyListOfValues", prodAssortmentLineCollection);
        // The refresh and flush come after the put, so the page reads the reordered collection.
        providerChangeSupport.fireProviderRefresh("__ORACO__ProdAssortmentLine_cSelectManyListOfValues");
        AdfmfJavaUtilities.flushDataChangeEvent();
      }
    }
    
  }
  
  /**
   * Returns the list price scaled by a unit conversion factor and sets CurrUOM on the line. On any
   * exception it logs and returns the unscaled price. The early returns skip the exit log.
   */
  public BigDecimal setLPriceBasedOnUOM(PersistenceObject prodAssPO, Map<String, String> prodUOMValueMap, BigDecimal listPrice) 
  {
    final String LOG_METHOD = "setLPriceBasedOnUOM()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
    String uomProfile = getUserProfileValue("__ORACO__USE_ORDER_UOM");
    // This is a case-sensitive check, unlike the caller's equalsIgnoreCase. A null profile value
    // throws here, outside the try.
    if(uomProfile.equals("Y"))
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.uomProfile}", "Y");  
    
    String assPrefUOM;
     BigDecimal uomConvValue = null;
    String  uomConvValueStr;
    String assortProdId;
    HashMap<String,String> mUomCodeLookupValues = fetchLookupsInHashMap("ORA_ACO_SOURCE_UOM_TYPE");
    
    try{
      assortProdId = (String) prodAssPO.get("__ORACO__SKU_Id_c");
      String defaultUOM= (String)prodAssPO.get("__ORACO__UOMValue_c");
      // A zero price or a missing SKU returns the price unchanged and resets both UOM fields to
      // the line's default.
      if((assortProdId == null) || BigDecimal.ZERO.equals(listPrice)) {
        prodAssPO.putXXX("CurrUOM", defaultUOM ); 
        prodAssPO.put("__ORACO__UOMValue_c", defaultUOM);
        return listPrice;
      }
      if(prodUOMValueMap != null && !prodUOMValueMap.isEmpty() ){
        String uomString = prodUOMValueMap.get(assortProdId);
        String shopCartUOMConvVal = null;
        String shopCartUOM = null;
        // The map value has the form "factor:uom" and is split at the first colon. For example,
        // "12:CS" gives factor 12 and CurrUOM "CS", so a price of 2.50 returns 30.00. A value
        // without a colon falls through to the assortment's preferred UOM.
        if(uomString != null && uomString.contains(":")){
          shopCartUOMConvVal = uomString.substring(0, uomString.indexOf(':'));
          shopCartUOM = uomString.substring(uomString.indexOf(':')+1, uomString.length());
          if(shopCartUOMConvVal != null){
            // A factor that is not a number throws. The catch then returns the unscaled price.
            uomConvValue = new BigDecimal(shopCartUOMConvVal);   
            prodAssPO.putXXX("CurrUOM", shopCartUOM ); 
            return listPrice.multiply(uomConvValue);
          }
        }  
      }
        // get the UOM from Product Assortment line
        assPrefUOM = (String)prodAssPO.get("__ORACO__PreferredUOM_c");
        if(!StringUtils.isEmpty(assPrefUOM)) {
          
          // This overwrites pageFlowScope.itemKey, which other methods also read.
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", (String)prodAssPO.get("__ORACO__PreferredUOM_Id_c"));
          ArrayList<String> uomTypeQueryNames = new ArrayList<>();
          uomTypeQueryNames.add("default");
          fetchObjects("__ORACO__UOMConversion_cDetail", uomTypeQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

          CollectionOfPersistenceObjects uomConversionCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__UOMConversion_cDetail");
          if(uomConversionCollection == null){
            prodAssPO.putXXX("CurrUOM", defaultUOM ); 
            prodAssPO.put("__ORACO__UOMValue_c", defaultUOM);
            return listPrice;
          }
          // Only the first conversion row is used. If the collection is empty, get(0) throws, and
          // the catch returns the unscaled price.
          uomConvValueStr = (String)((PersistenceObject)uomConversionCollection.get(0)).get("__ORACO__ConversionValue_c");
          if(uomConvValueStr != null){
            uomConvValue = new BigDecimal(uomConvValueStr);   
            // CurrUOM here is the lookup meaning of the preferred UOM code. It is null when the
            // code is not in the lookup.
            prodAssPO.putXXX("CurrUOM", mUomCodeLookupValues.get(assPrefUOM));
            return listPrice.multiply(uomConvValue);
          }
        }
        // If there is no preferred UOM or no conversion value, the line keeps its default UOM and
        // the price is not scaled.
        prodAssPO.putXXX("CurrUOM", defaultUOM ); 
    }
     catch(Exception e){
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
     }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return listPrice;
  }
  
  /**
   * Same steps as setLPriceBasedOnUOM, but for a product record keyed by InventoryItemId. The
   * preferred UOM is found through the assortment line matching this SKU.
   */
  public BigDecimal setLPriceBasedOnUOMProduct(PersistenceObject productPO, String assortmentId, Map<String, String> prodUOMValueMap, BigDecimal listPrice) 
  {
    final String LOG_METHOD = "setLPriceBasedOnUOMProduct()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
    String uomProfile = getUserProfileValue("__ORACO__USE_ORDER_UOM");
    if(uomProfile.equals("Y"))
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.uomProfile}", "Y");  
    
    String assPrefUOM;
     BigDecimal uomConvValue = null;
    String  uomConvValueStr;
    String productId;
    HashMap<String,String> mUomCodeLookupValues = fetchLookupsInHashMap("ORA_ACO_SOURCE_UOM_TYPE");
    
    try{
      productId = (String) productPO.get("InventoryItemId");
      String defaultUOM= (String)productPO.get("__ORACO__UOMValue_c");
      if((productId == null) || BigDecimal.ZERO.equals(listPrice)) {
        productPO.putXXX("CurrUOM", defaultUOM ); 
        productPO.put("__ORACO__UOMValue_c", defaultUOM);
        return listPrice;
      }
      if(prodUOMValueMap != null && !prodUOMValueMap.isEmpty() ){
        String uomString = prodUOMValueMap.get(productId);
        String shopCartUOMConvVal = null;
        String shopCartUOM = null;
        if(uomString != null && uomString.contains(":")){
          shopCartUOMConvVal = uomString.substring(0, uomString.indexOf(':'));
          shopCartUOM = uomString.substring(uomString.indexOf(':')+1, uomString.length());
          if(shopCartUOMConvVal != null){
            uomConvValue = new BigDecimal(shopCartUOMConvVal);   
            productPO.putXXX("CurrUOM", shopCartUOM ); 
            return listPrice.multiply(uomConvValue);
          }
        }
      }

      // Both values are set before the skuId query runs. This overwrites
      // pageFlowScope.productAssortmentId.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.skuId}", productId);
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.productAssortmentId}", assortmentId);

      ArrayList<String> skuProductQueryNames = new ArrayList<>();
      skuProductQueryNames.add("skuId");
      fetchObjects("__ORACO__ProdAssortmentLine_cDetail", skuProductQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects assortmentCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ProdAssortmentLine_cDetail");
      PersistenceObject prodAssPO = null;
      if(assortmentCollection == null){
        productPO.putXXX("CurrUOM", defaultUOM ); 
        productPO.put("__ORACO__UOMValue_c", defaultUOM);
        return listPrice;
      }
      // Only the first matching assortment line is used. An empty result throws here and is
      // handled by the catch.
      prodAssPO = (PersistenceObject)assortmentCollection.get(0);
      // get the UOM from Product Assortment line
      assPrefUOM = (String)prodAssPO.get("__ORACO__PreferredUOM_c");
      if(!StringUtils.isEmpty(assPrefUOM)) {

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", (String)prodAssPO.get("__ORACO__PreferredUOM_Id_c"));
        ArrayList<String> uomTypeQueryNames = new ArrayList<>();
        uomTypeQueryNames.add("default");
        fetchObjects("__ORACO__UOMConversion_cDetail", uomTypeQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects uomConversionCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__UOMConversion_cDetail");
        if(uomConversionCollection == null){
          productPO.putXXX("CurrUOM", defaultUOM ); 
          productPO.put("__ORACO__UOMValue_c", defaultUOM);
          return listPrice;
        }
        uomConvValueStr = (String)((PersistenceObject)uomConversionCollection.get(0)).get("__ORACO__ConversionValue_c");
        if(uomConvValueStr != null){
          uomConvValue = new BigDecimal(uomConvValueStr);   
          productPO.putXXX("CurrUOM", mUomCodeLookupValues.get(assPrefUOM));
          return listPrice.multiply(uomConvValue);
        }
      }
      productPO.putXXX("CurrUOM", defaultUOM ); 
    }
     catch(Exception e){
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
     }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return listPrice;
  }
  
  /**
   * Fetch shopping cart template items for defaulting
   */
  public void fetchShoppingCartTmplItems(PersistenceObject account, PersistenceObject priceBook){
    final String LOG_METHOD = "fetchShoppingCartTmplItems()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try{
      if(null == account){
        return;
      }
      String routeCategory = AppUtilBean.getCurrentRouteCategory();
      String accountId = (String) account.get("PartyId");
      //creating prodTmplId map for defaulting check
      
      String prodAssortmentId = (String) account.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
      if ( StringUtils.isEmpty(prodAssortmentId) ) {
        return;
      }
      HashMap<String, String> prodIdsAndQuantMap = new HashMap<String, String>();
      ArrayList<String> queryNames = new ArrayList<>();
      queryNames.add("queryByHeaderId");
      // The template header id comes from itemKey. It must be read before the loop below, because
      // setLPriceBasedOnUOM overwrites itemKey.
      String sctHeaderId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");      
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.SCTempHeaderId}", sctHeaderId);
      fetchObjects("__ORACO__ShoppingCartTmpl_cMaster", queryNames,0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects shoppingCartTmplCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartTmpl_cMaster");

      String mProductId = null;
      String mQuantity = null;
      if(CommonUtilBean.isEmpty(shoppingCartTmplCollection)){
        
      }else{
        for(PersistenceObject shoppingCartTmplPO : shoppingCartTmplCollection){
          mProductId = (String)shoppingCartTmplPO.get("__ORACO__Product_Id_c");
          mQuantity = (String)shoppingCartTmplPO.get("__ORACO__Quantity_c");
          // An empty or zero template quantity is suggested as "1".
          if(null == mQuantity || mQuantity.isEmpty() || ("0").equals(mQuantity) ){
            mQuantity = "1";
          }

          // A null route category keeps every template product. Any other value, even an empty
          // one, keeps only products matching that category. If a product appears more than once,
          // the last quantity read wins.
          if ((routeCategory == null) || (routeCategory != null && matchingAsstLineForCateogry(mProductId, prodAssortmentId, routeCategory))){
                   prodIdsAndQuantMap.put(mProductId, mQuantity);
          }

        }
      }
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.prodAssortmentId}", prodAssortmentId);
      ArrayList<String> queryNames1 = new ArrayList<>();
      queryNames1.add("default");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", accountId);
      fetchObjects("__ORACO__ProductAssortment_cDetail", queryNames1,0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects prodAssortmentCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ProductAssortment_cDetail");
      if(null != prodAssortmentCollection && !prodAssortmentCollection.isEmpty()){
        PersistenceObject curProdAssortment = (PersistenceObject) prodAssortmentCollection.get(0);
        String currentProdAssortmentId = null;
        currentProdAssortmentId = (String)curProdAssortment.get("Id");
        ArrayList<String> queryNames2 = new ArrayList<>();
        queryNames2.add("default");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.productAssortmentId}", currentProdAssortmentId);

        // Unlike the check at 305, an empty category here adds no category filter.
        if(!StringUtils.isEmptyTrim(routeCategory)) {
           AdfmfJavaUtilities.setELValue("#{pageFlowScope.routeCategory}", routeCategory);
           queryNames2.add("categorySearch");
        }

        fetchObjects("__ORACO__ProdAssortmentLine_cSelectManyListOfValues", queryNames2, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects prodAssortmentLineCollection =
          (CollectionOfPersistenceObjects)super.get("__ORACO__ProdAssortmentLine_cSelectManyListOfValues");
        if(null != prodAssortmentLineCollection && !prodAssortmentLineCollection.isEmpty()){
          TypeLibrary tlib = TypeLibrary.getInstance();
          CollectionOfPersistenceObjects shoppingCartTmplItems =
            new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__ProdAssortmentLine_cSelectManyListOfValues"));
          HashMap<String, String> listOfIdsandQuant = (HashMap<String, String>) AdfmfJavaUtilities.getELValue("#{applicationScope.listOfIdsandQuant}");
          for(PersistenceObject po : prodAssortmentLineCollection){
            String productId = (String)po.get("__ORACO__SKU_Id_c");
            
            String tmplSuggestedQuant = null;
            // Lines not on the template are skipped. If none match, the picker collection is
            // emptied.
            if(prodIdsAndQuantMap.containsKey(productId)){
              tmplSuggestedQuant = prodIdsAndQuantMap.get(productId);
            } else{
              continue;
            }
            BigDecimal listPrice = null;
            String listPriceStr = getListPriceFromPricebook(priceBook, productId);
            if ( null != listPriceStr && !listPriceStr.isEmpty() ) {
              listPrice = new BigDecimal(listPriceStr);
            }
            if(null == listPrice) {
              listPrice = new BigDecimal(0);
            }
            
            //set ListPricePerUOM
            String useOrderUOMProfile = "";
            
            useOrderUOMProfile  = getUserProfileValue("__ORACO__USE_ORDER_UOM");
            if("Y".equalsIgnoreCase(useOrderUOMProfile)){
              Map<String, String> prodUOMValueMap = (HashMap<String,String>)AdfmfJavaUtilities.getELValue("#{applicationScope.prodUOMValueMap}");
              BigDecimal listPricePerUOM = new BigDecimal(0);
              //get UOM conversion value 
              listPricePerUOM = setLPriceBasedOnUOM(po, prodUOMValueMap, listPrice);
              po.putXXX("ListPricePerUOM", listPricePerUOM);
            }
            po.putXXX("ListPrice", listPrice);
            if(listOfIdsandQuant != null && listOfIdsandQuant.containsKey(productId))
              po.putXXX("Quantity", listOfIdsandQuant.get(productId));
            else
            {
              po.putXXX("Quantity", "1"); 
            }
            // SuggQuantity is the template quantity. Quantity still comes from the
            // application-scope map or defaults to "1".
            po.putXXX("SuggQuantity", tmplSuggestedQuant);
            setVanInventoryInPicker(po, productId);
            shoppingCartTmplItems.add(po);
          }
          // The fetched collection is replaced in place by the template subset, in fetched order,
          // before the refresh is fired.
          prodAssortmentLineCollection.clear();
          prodAssortmentLineCollection.addAll(shoppingCartTmplItems);
          super.put("__ORACO__ProdAssortmentLine_cSelectManyListOfValues", prodAssortmentLineCollection);
          providerChangeSupport.fireProviderRefresh("__ORACO__ProdAssortmentLine_cSelectManyListOfValues");
          AdfmfJavaUtilities.flushDataChangeEvent();
        }
      }
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  
}
