package oracle.apps.crm.vertical.cg.ui.datacontrol;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.PersistenceObjectComparator;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.FragmentBean;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class AppointmentDataControl extends CGBaseDataControl {
	
	private final Class LOG_CLASS = this.getClass();
	public static final ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");
    
    /**
     * Adds the row whose __ORACO__BarCode_c equals the scanned code to the multiple-selection
     * list. The code is trimmed first; a null or blank code does nothing. Only the first matching
     * row is used. A row already in applicationScope.listOfMultipleRows is left alone and no alert
     * is shown. When no row matches, a "Product not found" alert is raised.
     */
    public void selectItemsForPickerByBarcodeIdForProdAssortmentLine( String searchedBarcodeId){
        final String LOG_METHOD = "selectItemsForPickerByBarcodeIdForProdAssortmentLine";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            AmxCollectionModel model = (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings.objects.collectionModel}");
            Object[] keys = model.getKeys();  
            if (searchedBarcodeId != null){
                searchedBarcodeId = searchedBarcodeId.trim();
            }
            // Past this point searchedBarcodeId is trimmed and non-empty, so a code made only of
            // spaces never reaches the lookup or the alert.
            if (searchedBarcodeId != null && !searchedBarcodeId.isEmpty()){
                for( int i = 0; i < keys.length; i++){
                    String keyStr = (String)keys[i];
                    
                    Object barcodeIDValue = AdfmfJavaUtilities.getELValue("#{bindings.objects.collectionModel.providerMap.get("+keyStr+").__ORACO__BarCode_c}");
                    if (barcodeIDValue != null ){
                        if (searchedBarcodeId.equals(barcodeIDValue)){
                            Object curRow = AdfmfJavaUtilities.getELValue("#{bindings.objects.collectionModel.providerMap.get("+keyStr+")}");
                            List currentSelectionList = (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");
                            
                            // The duplicate test relies on the row object from providerMap being
                            // equal to the one stored earlier. It keeps a second scan of the same
                            // code from adding the row twice.
                            if(currentSelectionList.contains(curRow)) {
                                return;
                            }
                                            
                            // Here the selected id comes from __ORACO__SKU_Id_c. The shipment-line
                            // variant reads __ORACO__Product_Id_c instead.
                            AdfmfJavaUtilities.setELValue("#{viewScope.selectedId}", (String)AdfmfJavaUtilities.getELValue("#{bindings.objects.collectionModel.providerMap.get("+keyStr+").__ORACO__SKU_Id_c}"));
                            // Barcode picks mark the selection as not a shopping-cart pick, while
                            // the manual pickers below set this to true.
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isShoppingCart}", Boolean.FALSE);
                            MethodExpression method = AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}", null, new Class[]{Object.class});
                            method.invoke(AdfmfJavaUtilities.getELContext(), new Object[] {curRow});
                    
                            return;
                            
                        }
                    }
                }
                String errorMsg = String.format("The product with barcode \"%s\" has not been found", searchedBarcodeId);
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(
                    AdfmfJavaUtilities.getFeatureId(), "navigator.notification.alert", 
                    new Object[] { errorMsg, null, "Product not found", resourceBundle.getString("Action.OK3") });
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        } finally {
            // Runs on every exit, including the early returns and the exception path, so the
            // barcode field is always cleared for the next scan.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.barcodeId}", "");
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    
    //for shipment Line barcode ID selection for shipping order create content
    public void selectItemsForPickerByBarcodeIdForShipmentLine( String searchedBarcodeId){
        final String LOG_METHOD = "selectItemsForPickerByBarcodeIdForShipmentLine";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            AmxCollectionModel model = (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings.objects.collectionModel}");
            Object[] keys = model.getKeys();  
            if (searchedBarcodeId != null){
                searchedBarcodeId = searchedBarcodeId.trim();
            }
            if (searchedBarcodeId != null && !searchedBarcodeId.isEmpty()){
                for( int i = 0; i < keys.length; i++){
                    String keyStr = (String)keys[i];
                    
                    Object barcodeIDValue = AdfmfJavaUtilities.getELValue("#{bindings.objects.collectionModel.providerMap.get("+keyStr+").__ORACO__BarCode_c}");
                    if (barcodeIDValue != null ){
                        if (searchedBarcodeId.equals(barcodeIDValue)){
                            Object curRow = AdfmfJavaUtilities.getELValue("#{bindings.objects.collectionModel.providerMap.get("+keyStr+")}");
                            List currentSelectionList = (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");
                            
                            if(currentSelectionList.contains(curRow)) {
                                return;
                            }
                                            
                            AdfmfJavaUtilities.setELValue("#{viewScope.selectedId}", (String)AdfmfJavaUtilities.getELValue("#{bindings.objects.collectionModel.providerMap.get("+keyStr+").__ORACO__Product_Id_c}"));
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isShoppingCart}", Boolean.FALSE);
                            MethodExpression method = AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}", null, new Class[]{Object.class});
                            method.invoke(AdfmfJavaUtilities.getELContext(), new Object[] {curRow});
                    
                            return;
                            
                        }
                    }
                }
                String errorMsg = String.format("The product with barcode \"%s\" has not been found", searchedBarcodeId);
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(
                    AdfmfJavaUtilities.getFeatureId(), "navigator.notification.alert", 
                    new Object[] { errorMsg, null, "Product not found", resourceBundle.getString("Action.OK3") });
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        } finally {
            // Cleared on every exit, including the early returns, so the next scan starts empty.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.barcodeId}", "");
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    //product group product single selection
    public void selectItemsForPicker() {
        final String LOG_METHOD = "syncItemForProductGroup()";
        try {
            AmxIteratorBinding ib =
                (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ProdAssortmentLine_cIterator}");
            
            ConcreteJavaMapObject object =
                (ConcreteJavaMapObject)ib.getCurrentRow();
            PersistenceObject curAssortmentLinePO =
                (PersistenceObject)object.getInstance();

            // Quantity is set before the row is handed to addToList, so the added line starts at
            // 1.
            curAssortmentLinePO.putXXX("Quantity", "1");

            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isShoppingCart}",
                                          Boolean.TRUE);

            MethodExpression method =
                AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}",
                                                       null,
                                                       new Class[] { Object.class });
            ELContext context = AdfmfJavaUtilities.getELContext();
            method.invoke(context, new Object[] { curAssortmentLinePO });
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }

		CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Loads the product-group LOV for the id in viewScope.selectedId and adds only the first
     * product returned, with Quantity "1". When nothing comes back, nothing is added, but the
     * product groups are still refreshed.
     */
    public void selectItemForProductGroup() {
        final String LOG_METHOD = "syncItemForProductGroup()";
        try {
            String productId =
                (String)AdfmfJavaUtilities.getELValue("#{viewScope.selectedId}");
            
            // Published to pageFlowScope before the LOV fetch below.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryItemId}", productId);
            
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            fetchProductGroupSingleProductLovs(productId);

            CollectionOfPersistenceObjects productCollection =
                (CollectionOfPersistenceObjects)super.get("productsSelectManyListOfValues");

            if (!CommonUtilBean.isEmpty(productCollection)) {
                PersistenceObject productPO =
                    (PersistenceObject)productCollection.get(0);

                productPO.putXXX("Quantity", "1");

                AdfmfJavaUtilities.setELValue("#{pageFlowScope.isShoppingCart}",
                                              Boolean.TRUE);

                MethodExpression method =
                    AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}",
                                                           null,
                                                           new Class[] { Object.class });
                ELContext context = AdfmfJavaUtilities.getELContext();
                method.invoke(context, new Object[] { productPO });
            }
            refreshProductGroups();
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }

		CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    

		
    //Product Group Product search
    public void searchProdAssortmentLinesList() {
        simpleSearchList("__ORACO__ProductName_c",
                         "ShowProd", Boolean.valueOf(true),
                         "__ORACO__ProdAssortmentLine_cMaster", null);
    }
    
    public void searchProdAssortmentLineLovs() {
        fetchProdAssortmentLineLovs();
        Object searchTextObj =
            AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
        if (null != searchTextObj &&
            searchTextObj.toString().length() > 0) 
                simpleSearchList_prodAssortmentLine("__ORACO__ProductName_c",
                                 null,
                                 true);
    }
    
     public void searchPriorityProductGroupLovs() {
        fetchPriorityProductGroups();
        Object searchTextObj =
            AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
        if (null != searchTextObj && searchTextObj.toString().length() > 0) {
            this.simpleSearchList("RecordName", null, Boolean.valueOf(true),"__ORACO__ProductGroup_cMaster", null);
        }
    }
    
    public void searchProductGroupProductLovs() {
        fetchProductGroupProductLovs();
        String[] fieldList = {"__ORACO__ProductName_c", "__ORACO__SKU_c"};
        simpleSearchUsingFieldList(fieldList, "productsSelectManyListOfValues");
                                 
    }
    
    public void searchTemplateSelectionLovs() {
        fetchCGContractTemplate();
        Object searchTextObj =
            AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
        if (null != searchTextObj &&
            searchTextObj.toString().length() > 0) 
                simpleSearchList("RecordName",
                                 null,
                                 true,
                                 "__ORACO__CGContractTemplate_cSelectOneLov",
                                 null);
    }

    public void simpleSearchList(String searchField, String showIndicator,
                                 Boolean showAllOnClear) {
        this.simpleSearchList(searchField, showIndicator, showAllOnClear, null,
                              null);
    }
    
    public void simpleSearchList_prodAssortmentLine(String searchField, String showIndicator,
                                 Boolean showAllOnClear) {
        this.simpleSearchList(searchField, showIndicator, showAllOnClear, "__ORACO__ProdAssortmentLine_cSelectManyListOfValues",
                              null);
    }


	/**
	 * Filters the cached collection of typeName in place against pageFlowScope.searchText. With a
	 * showIndicator, nothing is removed: every row gets that field set to "true" or "false" and
	 * the page hides rows by it. Without one, non-matching rows are taken out of the collection
	 * itself. A null typeName falls back to the first entry of typeNameList, and a null
	 * rowCountVar falls back to "displayRowCount".
	 */
	@Override
	public void simpleSearchList(String searchField, String showIndicator,
                                 Boolean showAllOnClear, String typeName,
                                 String rowCountVar) {
        final String LOG_METHOD = "simpleSearchList()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
		if (null == typeName) {
            typeName = super.typeNameList[0];
        }
        CollectionOfPersistenceObjects records =
            (CollectionOfPersistenceObjects)super.get(typeName);
        int displayRowCount = 0;
        if (null != records && !records.isEmpty()) {
            
            String searchText =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
            List<PersistenceObject> removalList =
                new ArrayList<PersistenceObject>();
            for (int i = 0; i < records.size(); i++) {
                PersistenceObject po = (PersistenceObject)records.get(i);
                String fieldValue = (String)po.get(searchField);
                String show = null;
                // Blank or all-space search text counts as a cleared search, so every row is
                // shown, or every row is hidden when showAllOnClear is false.
                if (null != searchText && searchText.trim().length() == 0) {
                    // A null showAllOnClear is treated as true, so clearing the search shows all
                    // rows by default.
                    if (null == showAllOnClear) {
                        showAllOnClear = Boolean.TRUE;
                    }
                    if (showAllOnClear) {
                        if (null != showIndicator) {
                            show = "true";
                            po.putXXX(showIndicator, show);
                        }
                        ++displayRowCount;
                    } else {
                        if (null != showIndicator) {
                            show = "false";
                            po.putXXX(showIndicator, show);
                        }
                        removalList.add(po);
                    }
                } else {
                    // The match is a case-insensitive substring test, so "cola" matches "Diet Cola
                    // 330ml". A row whose search field is null never matches.
                    if (null != fieldValue &&
                        fieldValue.toLowerCase().contains(searchText.toLowerCase())) {
                        if (null != showIndicator) {
                            show = "true";
                            po.putXXX(showIndicator, show);
                        }
                        ++displayRowCount;
                    } else {
                        if (null != showIndicator) {
                            show = "false";
                            po.putXXX(showIndicator, show);
                        }
                        removalList.add(po);
                    }
                }
            }
            // Rows are only dropped from the collection when no indicator field is given. With an
            // indicator they stay in place and are only flagged.
            if (null == showIndicator) {
                records.removeAll(removalList);
            }
        }
        if (null == rowCountVar) {
            rowCountVar = "displayRowCount";
        }
        // The count is written before sorting. It counts shown rows only, so a search that matches
        // 3 of 10 rows stores 3.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope." + rowCountVar + "}",
                                      new Integer(displayRowCount));
		// Sorting sits in its own try block so that a comparator failure, or a null collection, is
		// logged and the collection is still put back and refreshed unsorted.
		try {        
        // sort objects
        Comparator comp = new PersistenceObjectComparator(searchField);
        Collections.sort(records, comp);
		} catch (Exception e) {
			// comparator may cause exception
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
		}
        // Putting the collection back and firing the provider refresh, followed by the flush, is
        // what makes the bound list redraw. Without the refresh the filtered or flagged rows would
        // not show.
        super.put(typeName, records);
        providerChangeSupport.fireProviderRefresh(typeName);
        AdfmfJavaUtilities.flushDataChangeEvent();
		CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
   /**
    * Fetches up to 500 invoices (rows 0 to 499) for an account. pageFlowScope.parentAccountId is
    * used when set; otherwise applicationScope.inventoryAccountId is used. Either one is stored as
    * pageFlowScope.partyId.
    */
   public void fetchInvoiceObjects() {
        final String LOG_METHOD = "fetchInvoiceObjects()";
       CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<String> queryNames = new ArrayList<String>();
        
        // In demo mode the query-name list stays empty, so no "default" query is named for the
        // fetch.
        if (!isDemoMode()){
            queryNames.add("default");
        }
        
        String shapeTypeName = "__ORACO__InvoiceDSD_cMaster";
        String accountId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentAccountId}");
        // partyId has to be set before fetchObjects runs; only a null account id falls back to the
        // inventory account.
        if (null == accountId) {
            String parentAccountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",parentAccountId);
        } else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",accountId);
        }
        
        this.fetchObjects(shapeTypeName,
                          queryNames,
                          0,
                          499,
                          "default",
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects invoiceCollection = (CollectionOfPersistenceObjects)super.get(shapeTypeName);
       CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
   }
   
  /**
   * Same account fallback as the invoice fetch, but stored as pageFlowScope.AccountId. Always
   * returns an empty string.
   */
  public String fetchPaymentObjects() {
      String accountId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentAccountId}");
      if (null == accountId) {
          String parentAccountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}",parentAccountId);
      } else {
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}",accountId);
      }
      ArrayList<String> queryNames = new ArrayList<String>();

      if (!isDemoMode()){
          queryNames.add("default");
      }
      fetchObjects("__ORACO__PaymentDSD_cMaster",
                   queryNames,
                   0,
                   499,
                   "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));


      return "";
  }

  /**
   * Loads the payment-type, pay-for and coupon lists, the payment detail and its lines (rows 0 to
   * 499 each), and the party name. It then post-processes the payment and its lines and returns
   * the fragment name for the payment-line page.
   */
  public String fetchPaymentDetail() {
    
    final String LOG_METHOD = "fetchPaymentDetail()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
    String paymentId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.PaymentId}");
    fetchPaymentType();
    fetchPayFor();
    fetchCoupon();
    
    ArrayList<String> queryNames = new ArrayList<String>();

    if (!isDemoMode()){
        queryNames.add("default");
    }
    
    fetchObjects("__ORACO__PaymentDSD_cDetail",
                 queryNames,
                 0,
                 499,
                 "default",
                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    
    fetchObjects("__ORACO__PaymentLineDSD_cMaster",
                 queryNames,
                 0,
                 499,
                 "default",
                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    
    FragmentBean mFragmentBean = new FragmentBean(); 
    String pageFragmentName = mFragmentBean.getFragment("__ORACO__PaymentLineDSD_cMasterPageDef");
    UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
    Object PartyName = userSettingsBean.get("PartyName");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.PartyName}",PartyName);
    
    
    // Runs only after both fetches above, because it reads the collections those fetches put into
    // the cache.
    this.processPayment();
    this.processPaymentLine(); 
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);   
    return pageFragmentName;  
  }
  
  /**
   * Copies Trans_AmountDue from the JSON transient data of the first payment-detail row into that
   * row's own field. When there is no transient data, the field is set to null. With no rows, the
   * collection is put back unchanged. Any throwable is passed on unchecked.
   */
  private void processPayment() {
    try {
      final String LOG_METHOD = "processPayment()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      
      CollectionOfPersistenceObjects paymentPOS = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentDSD_cDetail");
      String amountDue = null;
      if (null != paymentPOS && paymentPOS.size() > 0) {

          String mTransientData = (String)((PersistenceObject)paymentPOS.get(0)).getTransientData();      
          if (null != mTransientData) {
              JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
              // Only the first row is read, so this assumes the detail fetch returns the single
              // payment for pageFlowScope.PaymentId.
              amountDue = (String)mTransientJson.get("Trans_AmountDue"); 
          }
          ((PersistenceObject)paymentPOS.get(0)).putXXX("Trans_AmountDue",amountDue);
                    
      } 
          
      super.put("__ORACO__PaymentDSD_cDetail", paymentPOS);
      
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD); 
    } catch (Throwable thrown) {
      // pass checked exceptions on without declaring them
      throw rethrow$(thrown);
    }
  }

   /**
    * Sets CurrencyCode on every cached payment line. A null collection is skipped and put back as
    * null.
    */
   public void updatePaymentLineCurrencyCode(String currencyCode) {
        final String LOG_METHOD = "updatePaymentLineCurrencyCode()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CollectionOfPersistenceObjects curPaymentLines =
            (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
        if (null != curPaymentLines) {
            for (int i = 0; i < curPaymentLines.size(); i++) {
                ((PersistenceObject)curPaymentLines.get(i)).put("CurrencyCode",
                                                                currencyCode);
            }
        }
        super.put("__ORACO__PaymentLineDSD_cMaster", curPaymentLines);
        // Both the detail and the line providers are refreshed, so every bound view of the payment
        // redraws with the new currency.
        providerChangeSupport.fireProviderRefresh("__ORACO__PaymentDSD_cDetail");
          providerChangeSupport.fireProviderRefresh("__ORACO__PaymentLineDSD_cMaster");
          AdfmfJavaUtilities.flushDataChangeEvent();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


  }
