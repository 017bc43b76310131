package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.el.ELContext;
import javax.el.MethodExpression;
import oracle.adfmf.bindings.dbf.AmxCollectionModel;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ListOfMultipleValues;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGTabletDataControl extends CGBaseDataControl {
    /**
     * Uses the runtime class, so a subclass logs under its own name.
     */
    private final Class<?> LOG_CLASS = this.getClass();
    public static final ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    /*
     * initialize ProdAssortmentLine detail object.
     */
    public void fetchProdAssortmentLineDetail() {

        final String LOG_METHOD = "fetchProdAssortmentLineDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        setPageLayouts("__ORACO__ProdAssortmentLine_cDetail");
        AdfmfJavaUtilities.getELValue("#{pageFlowScope.relatedFragment}");

        // Fetch the object
        ArrayList keys = new ArrayList();
        keys.add("default");
        String shapeTypeName = "__ORACO__ProdAssortmentLine_cDetail";
        // Loads the detail shape and its child types into this data control before the collection
        // is read.
        fetchObjectWithChildTypes(shapeTypeName);

        CollectionOfPersistenceObjects prodAssortmentLineCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ProdAssortmentLine_cDetail");

        // Retrieve the detail object
        if(null == prodAssortmentLineCollection || prodAssortmentLineCollection.isEmpty()) {
            return;
        }

        PersistenceObject currentProdAssortmentLine = (PersistenceObject) prodAssortmentLineCollection.get(0);

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

        return;
    }

    @Override
    public void fetchProductLovs() {
        super.fetchProductLovs();
    }

    @Override
    public void populateShoppingCartTmplItemsForPicker() {
        super.populateShoppingCartTmplItemsForPicker();
    }

    
    /**
     * Fetches the priority groups for the current account, then fires a refresh for the product
     * group master and flushes, so the UI shows the new data.
     */
    private void fetchPriorityProductGroups() {
        PersistenceObject account = fetchAccountDetail();
        fetchPriorityProductGroups(account);
        this.providerChangeSupport.fireProviderRefresh("__ORACO__ProductGroup_cMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();
    }
    
    
    @Override
    protected void fetchPriorityProductGroups (PersistenceObject account) {
            super.fetchPriorityProductGroups(account);            
    }
    
    
    @Override
    public void refreshProductGroups() {
        super.refreshProductGroups();
    }

    
    @Override
    protected void updateItemCountForProductGroup(PersistenceObject pg, 
            HashMap<String, String> existingItemsList,
            List listOfMultipleIds) 
    {
             super.updateItemCountForProductGroup(pg, existingItemsList, listOfMultipleIds);
    }   
    

    public void searchProductLovs() {
        Object selectedTab = AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedTab}");
        // The selected tab picks the search. "Priorities" and "Template" have their own searches;
        // any other value, including null, searches assortment lines by name and SKU.
        if ("Priorities".equals(selectedTab)) {
            searchPriorityProductGroupLovs();
        } else if ("Template".equals(selectedTab)){
            searchShopCartTmplHeadrLov();
        } else {
            fetchProdAssortmentLineLovs();
            // Search Through list of fields used on the UI - "name" & "sku"
            String[] fieldList = {"__ORACO__ProductName_c", "__ORACO__SKU_c"};
            simpleSearchUsingFieldList(fieldList, "__ORACO__ProdAssortmentLine_cSelectManyListOfValues");
        }
    }

    public void fetchProductGroupProductLovs() {
        final String LOG_METHOD = "fetchProductGroupProducts()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            // Retrieve data source account
            PersistenceObject account = fetchAccountDetail();
                       
            String prodAssortmentId = (String) account.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
            String routeCategory = AppUtilBean.getCurrentRouteCategory();            
            
            // check account
            if(null != account) {
                // Fetch product summaries
                ArrayList keys = new ArrayList();
                keys.add("default");
                // Requests rows 0 to 499, i.e. at most the first 500 group products.
                fetchObjects("__ORACO__ProductGroupPdt_cMaster", keys, 0, 499,
                                    "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects collection =
                    (CollectionOfPersistenceObjects) super.get("__ORACO__ProductGroupPdt_cMaster");
                // collection of details
                TypeLibrary tlib = TypeLibrary.getInstance();
                CollectionOfPersistenceObjects products = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("productsSelectManyListOfValues"));
                
                if (null != collection && !collection.isEmpty()) {
                    // Retrieve Price info
                    String priceBookId = (String) account.get("OrganizationDEO___ORACO__PriceBook_Id_c");
                    PersistenceObject priceBook = getPricebookById(priceBookId);
                    HashMap<String, String> listOfIdsandQuant = (HashMap<String, String>)
                        AdfmfJavaUtilities.getELValue("#{applicationScope.listOfIdsandQuant}");
                    
                    for (PersistenceObject po : collection) {                        
                        String productId =  (String) po.get("Product_Id___ORACO__Tgt_ProductTo__ORACO__ProductGroupPdt_c");
                        
                        // Products are filtered by assortment line only when a route category is
                        // set. With a null category, every group product is kept.
                        if(routeCategory != null && !matchingAsstLineForCateogry(productId, prodAssortmentId, routeCategory)){
                            continue;
                        } 
                      
                        // The detail fetch below runs once per product with this EL value set
                        // first. Each pass overwrites it, so after the loop it holds the id of the
                        // last product processed.
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryItemId}", productId);
                        ArrayList keys1 = new ArrayList();
                        keys1.add("default");
                        // Requests rows 0 to 1499, i.e. at most 1500 detail rows per product.
                        fetchObjects("productsDetail", keys1, 0, 1499,
                                                    "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                        CollectionOfPersistenceObjects details =
                            (CollectionOfPersistenceObjects) super.get("productsDetail");

                        // Retrieve the detail object
                        PersistenceObject product = null;
                        if (null != details && !details.isEmpty()) {

                          // Only a detail row whose InventoryItemId equals productId is used. Any
                          // other rows in the fetched collection are ignored.
                          for(int i =0; i<details.size(); i++){
                            PersistenceObject detailRecord = (PersistenceObject) details.get(i);
                            if(productId.equals(detailRecord.get("InventoryItemId"))){
                              product =  (PersistenceObject) details.get(i);
                              break;
                             }
                          }
                        } 
                        // Creates a placeholder from empty JSON carrying only the id and display
                        // name. A group product is therefore never dropped for lacking detail
                        // data, which means the next null check always passes.
                        if(null == product) {
                            // Create a new item from empty JSON
                            JSONObject empty = Utility.readJsonFromString("{}");
                            product = new PersistenceObject(tlib.getTypeDefinition("productsDetail"), empty, true);
                            product.putXXX("InventoryItemId", productId);
                            product.putXXX("Name", po.get("__ORACO__ProductDisplayBI_c"));
                            
                        }  

                        if (null != product) {
                            
                             Object productName = product.get("Name");
                             Object sku = product.get("ItemNumber");
                                                         
                            // Setting quantity
                            if(null != listOfIdsandQuant && 
                               listOfIdsandQuant.containsKey(productId)){
                               product.putXXX("Quantity", listOfIdsandQuant.get(productId));
                            } else {
                            product.putXXX("Quantity", "1");
                            }                       
                            
                            // Set van inventory
                            setVanInventoryInPicker(product, productId);                            
                                                        
                            product.putXXX("__ORACO__SKU_Id_c",productId);
                            product.putXXX("__ORACO__SKU_c", sku);
                            product.putXXX("__ORACO__ProductName_c", productName);
                            product.putXXX("__ORACO__UOMValue_c",product.get("DefaultUOM"));
                            product.putXXX("Priority", true);


                            // search for price
                            BigDecimal listPrice = null;
                            // A null or empty price string gives a ListPrice of 0. A non-numeric
                            // string makes BigDecimal throw, and the outer catch then ends the
                            // method before the list is stored.
                            String listPriceStr = getListPriceFromPricebook(priceBook, productId);
                            if (null != listPriceStr && !listPriceStr.isEmpty()) {
                                listPrice = new BigDecimal(listPriceStr);
                            }
                            
                            if (null == listPrice) {
                                listPrice = new BigDecimal(0);
                            }
                            
                            product.putXXX("ListPrice", listPrice);
                            
                            products.add(product);
                            
                        } 
                        
                    } //for loop
                }
                
                // Written even when no group products were found. An empty collection then
                // replaces any earlier picker list before it is committed.
                super.put("productsSelectManyListOfValues",products);

                super.commitType("productsSelectManyListOfValues");
                
            }
           
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }  
    
    
    public void fetchProductGroupSingleProductLovs(String productId) {
        final String LOG_METHOD = "fetchProductGroupSingleProductLovs()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
                       
            PersistenceObject account = fetchAccountDetail();
            if (null != account) {

                ArrayList keys = new ArrayList();
                keys.add("default");

                String priceBookId = (String) account.get("OrganizationDEO___ORACO__PriceBook_Id_c");
                PersistenceObject priceBook = getPricebookById(priceBookId);

                // collection of details
                TypeLibrary tlib = TypeLibrary.getInstance();
                CollectionOfPersistenceObjects products = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("productsSelectManyListOfValues"));

                // Fetch object Detail for the Product                       
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryItemId}", productId);
                ArrayList keys1 = new ArrayList();
                keys1.add("default");
              
                fetchObjects("productsDetail", keys1, 0, 1499,
                                            "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                CollectionOfPersistenceObjects details =
                    (CollectionOfPersistenceObjects) super.get("productsDetail");

                // Retrieve the detail object
                PersistenceObject product = null;
                if (null != details && !details.isEmpty() ) {
                  for(int i =0; i<details.size(); i++){
                    PersistenceObject detailRecord = (PersistenceObject) details.get(i);
                    if(productId.equals(detailRecord.get("InventoryItemId"))){
                      product =  (PersistenceObject) details.get(i);
                      break;
                     }
                  }
                }
                if (null != product) {
                    Object productName = product.get("Name");
                    product.putXXX("__ORACO__SKU_Id_c", productId);
                    // In this single-product path, the SKU field receives the product name.
                    product.putXXX("__ORACO__SKU_c", productName);
                    product.putXXX("__ORACO__ProductName_c", productName);
                    product.putXXX("__ORACO__UOMValue_c", product.get("DefaultUOM"));
                    product.putXXX("Priority", true);

                    // search for price
                    BigDecimal listPrice = null;
                    String listPriceStr = getListPriceFromPricebook(priceBook, productId);
                    if (null != listPriceStr && !listPriceStr.isEmpty()) {
                        listPrice = new BigDecimal(listPriceStr);
                    }
                    if (null == listPrice) {
                        listPrice = new BigDecimal(0);
                    }
                    product.putXXX("ListPrice", listPrice);

                    products.add(product);
                }

                // Written and committed even when no matching detail was found, so the list is
                // then empty.
                super.put("productsSelectManyListOfValues",products);

                super.commitType("productsSelectManyListOfValues");
            }                
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }    
  
    
    public void selectAllItemsForProductGroup (String itemKey) {
        // Select and unselect share one routine that differs only in the flag.
        this.syncAllItemsForProductGroup(itemKey, true);
    }

    public void unselectAllItemsForProductGroup (String itemKey) {
        this.syncAllItemsForProductGroup(itemKey, false);
    }

    private void syncAllItemsForProductGroup(String itemKey, boolean selectFlag) {
        final String LOG_METHOD = "syncAllItemsForProductGroup()";
        try {
            HashMap<String, String> existingItemsList = (HashMap<String, String>)
                AdfmfJavaUtilities.getELValue("#{applicationScope.existingItemsList}");

            List<String> multipleIdsList = ListOfMultipleValues.getListOfMultipleIds();

            AdfmfJavaUtilities.setELValue("#{pageFlowScope.productGroupId}", itemKey);

            // productGroupId is set before this call, and productsSelectManyListOfValues is read
            // only after it. The call rebuilds that collection, so reordering these steps would
            // act on a stale list.
            fetchProductGroupProductLovs();
           
            CollectionOfPersistenceObjects products = (CollectionOfPersistenceObjects) super.get("productsSelectManyListOfValues");

            if (null != products && !products.isEmpty()) {
                for (PersistenceObject po : products) {
                    String productId = (String) po.get("InventoryItemId");

                    if (null != existingItemsList) {
                        String existingItemName = existingItemsList.get(productId);
                        // Skips products that are already existing items, and products whose
                        // presence in the multiple-id list already equals selectFlag. So select
                        // only adds unlisted products and unselect only acts on listed ones. When
                        // existingItemsList is null, nothing is skipped and every product goes to
                        // addToList.
                        if ( null != existingItemName || 
                            selectFlag == (null != multipleIdsList && multipleIdsList.contains(productId)))
                        {
                            continue;
                        }
                    }

                    AdfmfJavaUtilities.setELValue("#{viewScope.selectedId}", productId);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.isShoppingCart}", Boolean.TRUE);
                    MethodExpression method =
                        AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}", null,
                                                               new Class[] { Object.class });

                    ELContext context = AdfmfJavaUtilities.getELContext();
                    method.invoke(context, new Object[] { po });
                }

                // The product groups are refreshed only when the group had products to sync.
                refreshProductGroups();
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    public void selectItemsForPicker() {
        String LOG_METHOD = "syncItemForProductGroup()";

        try {
        AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ProdAssortmentLine_cIterator}");
        ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();

        PersistenceObject curAssortmentLinePO = (PersistenceObject)object.getInstance();

        // Quantity is reset to "1" on the current iterator row before it is added to the
        // selection.
        curAssortmentLinePO.putXXX("Quantity", "1");

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.isShoppingCart}", Boolean.TRUE);
        MethodExpression method =
            AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}", null,
                                                   new Class[] { Object.class });

        ELContext context = AdfmfJavaUtilities.getELContext();
        method.invoke(context, new Object[] { curAssortmentLinePO });
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public void selectItemsForPickerByBarcodeIdForProdAssortmentLine(String searchedBarcodeId){
        final String LOG_METHOD = "selectItemsForPickerByBarcodeIdForProdAssortmentLine";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try{
            // The keys come from the assortment-line collection model bound to the current page.
            AmxCollectionModel model = (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ProdAssortmentLine_c.collectionModel}");
            Object[] keys = model.getKeys();

            if (null != searchedBarcodeId)  {
                searchedBarcodeId = searchedBarcodeId.trim();
            }
            
            if(null != searchedBarcodeId && !searchedBarcodeId.isEmpty()) {
                for(int i=0;i < keys.length;i++){
                    //get current row ELValue
                    String keyStr = (String)keys[i];
                    // The row key is inserted unquoted into the EL. For a key abc, this builds
                    // #{bindings.__ORACO__ProdAssortmentLine_c.collectionModel.providerMap.get(abc).__ORACO__BarCode_c}.
                    String barcodeIDKeyValue ="#{bindings.__ORACO__ProdAssortmentLine_c.collectionModel.providerMap.get(";
                    barcodeIDKeyValue += keyStr;
                    barcodeIDKeyValue +=").__ORACO__BarCode_c}";

                    Object barcodeIDValue = AdfmfJavaUtilities.getELValue(barcodeIDKeyValue);
                    if(null != barcodeIDValue && searchedBarcodeId.equals(barcodeIDValue)){
                        String objectKeyEL = "#{bindings.__ORACO__ProdAssortmentLine_c.collectionModel.providerMap.get(";
                            objectKeyEL += keyStr;
                            objectKeyEL += ")}";
                        Object curRow = AdfmfJavaUtilities.getELValue(objectKeyEL);
                        
                        List currentSelectionList = (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");

                        // Selection was made already
                        if (currentSelectionList.contains(curRow)) {
                            return;
                        }

                        String tmpObjectKeyEL = "#{bindings.objects.collectionModel.providerMap.get(";
                            tmpObjectKeyEL += keyStr;
                            tmpObjectKeyEL += ").__ORACO__SKU_Id_c}";
                        
                        AdfmfJavaUtilities.setELValue("#{viewScope.selectedId}", (String)AdfmfJavaUtilities.getELValue(tmpObjectKeyEL));                        
                            
                        // Barcode selections set isShoppingCart to FALSE, while the other
                        // selection paths in this class set it to TRUE.
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.isShoppingCart}", Boolean.FALSE);
                        MethodExpression method =
                            AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}", null,
                                                           new Class[] { Object.class });
                        ELContext context = AdfmfJavaUtilities.getELContext();
                        method.invoke(context, new Object[] { curRow });
                        return;
                    }
                }
                // Reached only when no row matched. A null or blank barcode skips both the search
                // and the alert.
                String errorMsg = String.format("The product with barcode \"%s\" has not been found", searchedBarcodeId);
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "navigator.notification.alert", new Object[] {errorMsg, null, "Product not found", resourceBundle.getString("Action.OK3")});
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        } finally {
            // Clears the scanned value on every path, including early returns and exceptions, so
            // the next scan starts empty.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.barcodeId}","");
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    public void selectItemsForPickerByBarcodeIdForShipmentLine(String searchedBarcodeId){
        final String LOG_METHOD = "selectItemsForPickerByBarcodeIdForShipmentLine";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try{
            AmxCollectionModel model = (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ShipmentLineDSD_c.collectionModel}");
            Object[] keys = model.getKeys();

            if (null != searchedBarcodeId)  {
                searchedBarcodeId = searchedBarcodeId.trim();
            }

            if(null != searchedBarcodeId && !searchedBarcodeId.isEmpty()) {
                for(int i=0;i < keys.length;i++){
                    //get current row ELValue
                    String keyStr = (String)keys[i];
                    String barcodeIDKeyValue ="#{bindings.__ORACO__ShipmentLineDSD_c.collectionModel.providerMap.get(";
                    barcodeIDKeyValue += keyStr;
                    // For shipment lines the scanned value is compared with the product id field,
                    // not a barcode field.
                    barcodeIDKeyValue +=").__ORACO__Product_Id_c}";  

                    Object barcodeIDValue = AdfmfJavaUtilities.getELValue(barcodeIDKeyValue);

                    if(null != barcodeIDValue && searchedBarcodeId.equals(barcodeIDValue)){
                        String objectKeyEL = "#{bindings.__ORACO__ShipmentLineDSD_c.collectionModel.providerMap.get(";
                            objectKeyEL += keyStr;
                            objectKeyEL += ")}";
                        Object curRow = AdfmfJavaUtilities.getELValue(objectKeyEL);

                        List currentSelectionList = (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");

                        // Selection was made already
                        if (currentSelectionList.contains(curRow)) {
                            return;
                        }
                        
                        // The selected id is read from the same shipment-line row that matched.
                        String tmpObjectKeyEL = "#{bindings.__ORACO__ShipmentLineDSD_c.collectionModel.providerMap.get(";
                            tmpObjectKeyEL += keyStr;

                            tmpObjectKeyEL += ").__ORACO__Product_Id_c}";

                        AdfmfJavaUtilities.setELValue("#{viewScope.selectedId}", (String)AdfmfJavaUtilities.getELValue(tmpObjectKeyEL));

                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.isShoppingCart}", Boolean.FALSE);
                        MethodExpression method =
                            AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}", null,
                                new Class[] { Object.class });
                        ELContext context = AdfmfJavaUtilities.getELContext();
                        method.invoke(context, new Object[] { curRow });
                        return;
                    }
                }
                String errorMsg = String.format("The product with barcode \"%s\" has not been found", searchedBarcodeId);
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "navigator.notification.alert", new Object[] {errorMsg, null, "Product not found", resourceBundle.getString("Action.OK3")});
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        } finally {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.barcodeId}","");
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }    
    
    public void selectItemForProductGroup () {
        String LOG_METHOD = "syncItemForProductGroup()";

        try {

            String productId = (String) AdfmfJavaUtilities.getELValue("#{viewScope.selectedId}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryItemId}", productId);
            ArrayList keys1 = new ArrayList();
            keys1.add("default");

            fetchProductGroupSingleProductLovs(productId);
          
            // Get selected product collection
            CollectionOfPersistenceObjects productCollection = 
                (CollectionOfPersistenceObjects) super.get("productsSelectManyListOfValues");
            // The single-product fetch adds at most one entry, so only the first element is used.
            if (!CommonUtilBean.isEmpty(productCollection)) {
                PersistenceObject productPO = (PersistenceObject)productCollection.get(0);
                // Quantity is reset to "1" before the product is added to the selection.
                productPO.putXXX("Quantity", "1");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.isShoppingCart}", Boolean.TRUE);
                MethodExpression method =
                    AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}", null,
                                                   new Class[] { Object.class });

                ELContext context = AdfmfJavaUtilities.getELContext();
                method.invoke(context, new Object[] { productPO });
            }

            // Runs whether or not a product was added.
            refreshProductGroups();
        
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }       
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);        
    }        



}
