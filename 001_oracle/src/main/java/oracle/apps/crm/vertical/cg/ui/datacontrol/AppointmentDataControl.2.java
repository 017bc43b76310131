package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.FragmentBean;

public class AppointmentDataControl extends CGBaseDataControl {
    private final Class LOG_CLASS = getClass();
    public static final ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    
    public String fetchCreditLineDetail() {
        final String LOG_METHOD = "fetchCreditLineDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        int criteria = 0;
        CollectionOfPersistenceObjects creditLineCollection;
        ArrayList<String> creditLineQueryNames = new ArrayList<String>();
        creditLineQueryNames.add("default");
        String creditLineShapeTypeName = "__ORACO__CreditLineDSD_cDetail";
        // The first fetch runs with only the "default" query; "creditLineId" is added as a second
        // query name only when that returns nothing, so the fallback fetch carries both names.
        fetchObjects(creditLineShapeTypeName, creditLineQueryNames, criteria, 499,
                     "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        creditLineCollection =
                (CollectionOfPersistenceObjects)super.get(creditLineShapeTypeName);
        // A null or empty collection after the first fetch triggers exactly one retry; if the
        // retry is also empty the method returns null and no page fragment is selected.
        if (null ==
            creditLineCollection || creditLineCollection.isEmpty()) {
            creditLineQueryNames.add("creditLineId");
            fetchObjects(creditLineShapeTypeName, creditLineQueryNames, criteria, 499,
                         "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            creditLineCollection =
                    (CollectionOfPersistenceObjects)super.get(creditLineShapeTypeName);
        }

        if (null ==
            creditLineCollection || creditLineCollection.isEmpty()) {
            return null;
        }
        PersistenceObject currentCreditLine;
        // Only the first credit line is used; any further rows in the collection are ignored for
        // the page flow values set below.
        currentCreditLine = (PersistenceObject)creditLineCollection.get(0);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.amountDue}",  currentCreditLine.get("__ORACO__AmountDue_c"));
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.accountId}",  currentCreditLine.get("__ORACO__Account_Id_c"));
        
            String accountId = (String) currentCreditLine.get("__ORACO__Account_Id_c");
            String mAccountName = (String) currentCreditLine.get("__ORACO__Account_c");
            // When the credit line carries no account name, the account id is published as
            // AccountFewerId before the OrganizationFewerDetail fetch, so that fetch runs after
            // the id is in scope.
            if(StringUtils.isEmpty(mAccountName)){
                 AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}",accountId);
                    ArrayList<String> queryNameAccount = new ArrayList<String>();
                    queryNameAccount.add("default");

                    fetchObjects("OrganizationFewerDetail", queryNameAccount, 0,
                                 499,
                                 "default",
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects mAllAccountRecords = null;
                mAllAccountRecords = (CollectionOfPersistenceObjects)super.get("OrganizationFewerDetail");
                PersistenceObject mCurrentAccount = null;
                // The first organization row is read without a null or empty check, so an empty
                // OrganizationFewerDetail result throws here.
                mCurrentAccount = (PersistenceObject)mAllAccountRecords.get(0);
                mAccountName=(String) mCurrentAccount.get("OrganizationName");
            }
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.accountName}",mAccountName);
        ArrayList<String> creditNoteQueryNames = new ArrayList<String>();
        creditNoteQueryNames.add("default");
        CollectionOfPersistenceObjects creditNoteCollection;
        String creditNoteShapeTypeName = "__ORACO__CreditNoteDSD_cMaster";
        fetchObjects(creditNoteShapeTypeName, creditNoteQueryNames, criteria,
                     499,
                     "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        creditNoteCollection =
                (CollectionOfPersistenceObjects)super.get(creditNoteShapeTypeName);
        // The credit note fallback stores pageFlowScope.creditLineId in itemKey before refetching;
        // the refetched collection is not checked again and may still be empty.
        if (null ==
            creditNoteCollection || creditNoteCollection.isEmpty()) {
            String creditLineId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.creditLineId}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", creditLineId);
            fetchObjects(creditNoteShapeTypeName, creditNoteQueryNames,
                         criteria, 499,
                         "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            creditNoteCollection =
                    (CollectionOfPersistenceObjects)super.get(creditNoteShapeTypeName);
        }
        // The legal entity lookup reuses itemKey, overwriting the credit line id written by the
        // credit note fallback above, so this block has to stay after the credit note fetch.
        String legalEntity = (String) currentCreditLine.get("__ORACO__LegalEntity_c");
        if(StringUtils.isEmpty(legalEntity)) {
            String legalEntityId = (String) currentCreditLine.get("__ORACO__LegalEntity_Id_c");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}",legalEntityId);
            ArrayList<String> lLegalEntityQueryNames = new ArrayList<String>(Arrays.asList(new String[] { "default" }));
            // This fetch asks for at most one row and passes null instead of "default" as the
            // fifth argument, unlike the other fetches here.
            fetchObjects("__ORACO__LegalEntity_cDetail",lLegalEntityQueryNames,0,1,null,
                    TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects curLegalEntities = (CollectionOfPersistenceObjects)super.get("__ORACO__LegalEntity_cDetail");
            String legalEntityName = null;
            if(!CommonUtilBean.isEmpty(curLegalEntities))
            {
                
              PersistenceObject curLegalEntityPO = (PersistenceObject)curLegalEntities.get(0);
              legalEntityName = (String) curLegalEntityPO.get("RecordName") ;
              if(!StringUtils.isEmpty(legalEntityName)) {
                  // The resolved name is written into the cached credit line only when it is
                  // non-empty; an empty lookup leaves the field unset.
                  currentCreditLine.putXXX("__ORACO__LegalEntity_c",legalEntityName);
              }
            }
            // The credit line collection is put back under its shape name so the name resolved
            // above is visible to later reads; this runs even when no name was found.
            super.put("__ORACO__CreditLineDSD_cDetail",creditLineCollection);
        }

        FragmentBean mFragmentBean = new FragmentBean();
        String pageFragmentName =
            mFragmentBean.getFragment("__ORACO__CreditNoteDSD_cMasterPageDef");
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return pageFragmentName;
    }

    public void fetchCreditNoteMaster() {
        final String LOG_METHOD = "fetchCreditNoteMaster()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        int criteria = 0;
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");

        String shapeTypeName = "__ORACO__CreditNoteDSD_cMaster";
        fetchObjects(shapeTypeName, queryNames, criteria,
                     499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    public void fetchCreditNoteDetail() {
        final String LOG_METHOD = "fetchCreditNoteDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        int criteria = 0;
        CollectionOfPersistenceObjects creditNoteCollection;
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");

        String shapeTypeName = "__ORACO__CreditNoteDSD_cDetail";
        fetchObjects(shapeTypeName, queryNames, criteria,
                     499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
 
        creditNoteCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__CreditNoteDSD_cDetail");
 
        // Only null is guarded here; an empty collection still reaches get(0) below.
        if (null ==
            creditNoteCollection){ 
            return;}
        PersistenceObject currentCreditNote;
        currentCreditNote = (PersistenceObject)creditNoteCollection.get(0);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.amountDue}",  currentCreditNote.get("__ORACO__Balance_c"));
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.accountId}",  currentCreditNote.get("__ORACO__Account_Id_c"));
        
            String accountId = (String) currentCreditNote.get("__ORACO__Account_Id_c");
            String mAccountName = (String) currentCreditNote.get("__ORACO__Account_c");
            if(StringUtils.isEmpty(mAccountName)){
                 AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}",accountId);
                    ArrayList<String> queryNameAccount = new ArrayList<String>();
                    queryNameAccount.add("default");

                    fetchObjects("OrganizationFewerDetail", queryNameAccount, 0,
                                 499,
                                 "default",
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects mAllAccountRecords = null;
                mAllAccountRecords = (CollectionOfPersistenceObjects)super.get("OrganizationFewerDetail");
                PersistenceObject mCurrentAccount = null;
                mCurrentAccount = (PersistenceObject)mAllAccountRecords.get(0);
                mAccountName=(String) mCurrentAccount.get("OrganizationName");
            }
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.accountName}",mAccountName);
        // The credit line id and credit note id are published last, after the account name, for
        // use by later page flow steps.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.creditLineId}" , currentCreditNote.get("__ORACO__CreditLine_Id_c"));
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.creditNoteId}" , currentCreditNote.get("Id"));
        

    }

    public String fetchShipmentEdit() {
        final String LOG_METHOD = "fetchShipmentEdit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        processCurrentShipmentForDetail();
        FragmentBean mFragmentBean = new FragmentBean();
        String pageFragmentName =
            mFragmentBean.getFragment("__ORACO__ShipmentLineDSD_cMasterPageDef");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return pageFragmentName;
    }
    public String fetchOrderLineDetail() {
        final String LOG_METHOD = "fetchOrderLineDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        processReturnOrders();
        FragmentBean mFragmentBean = new FragmentBean();
        String pageFragmentName =
            mFragmentBean.getFragment("__ORACO__OrderLineDSD_cReturnEditPageDef");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return pageFragmentName;

    }
        
    public String fetchActivityNoService() {
        final String LOG_METHOD = "fetchActivityNoService()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String value = super.fetchObjects();
        
        //Fetch No Service Provided Codes
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoServiceProvidedLookupCodes}",fetchLookupDataFromLocalDB("ORA_ACO_NO_SERVICE"));
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return value;
    }

    public String fetchOrderMaster(){
        final String LOG_METHOD = "fetchOrderMaster()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        Object partyId = AdfmfJavaUtilities.getELValue("#{pageFlowScope.partyId}");
        // Without a partyId in page flow scope, the inventory account from application scope is
        // used and stored back so processOrders sees it.
        if (null == partyId) {
            partyId = AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", partyId);
        }         
        processOrders();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        // Always returns an empty string rather than a fragment name.
        return("");
    }
     

    public void fetchCreditLineMaster() {
        final String LOG_METHOD = "fetchCreditLineMaster()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        int criteria = 0;
        ArrayList<String> queryNames = new ArrayList<String>();
        // In demo mode the query list stays empty, so the fetch runs with no named query.
        if (!isDemoMode()) {
            queryNames.add("default");
        }
        String shapeTypeName = "__ORACO__CreditLineDSD_cMaster";
        fetchObjects(shapeTypeName, queryNames, criteria,
                     499, "default", 
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public String fetchShipmentLineProductPicker() {
    
        String fromParentActivity = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.fromParentActivity}");
        PersistenceObject curShipmentLineProduct = null ;
        ArrayList<String> queryNames = new ArrayList<String>();
        // The route inventory edit flow uses the "MyInventory" query and takes precedence over the
        // demo mode check.
        if (null != fromParentActivity && "ROUTE_INV_EDIT".equals(fromParentActivity) ) {
            queryNames.add("MyInventory");
        } else if (!isDemoMode()) {
            queryNames.add("default");
        }
        fetchObjects("__ORACO__ShipmentLineDSD_cMaster", queryNames, 0, 
                     499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects shipmentLineProductCollection =null;
        shipmentLineProductCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentLineDSD_cMaster");
        if(null != shipmentLineProductCollection && !shipmentLineProductCollection.isEmpty()) {
        curShipmentLineProduct = (PersistenceObject)shipmentLineProductCollection.get(0);  
        //Remove duplicates
        ArrayList<String> productIdList = new ArrayList<String>();
        CollectionOfPersistenceObjects curProducts = (CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentLineDSD_cMaster");
        BigDecimal listPrice = BigDecimal.ZERO;
        String listPriceStr = null;
        if(null != curProducts )
        { 
           // Rows are walked in order and only the first row for each product id stays visible;
           // later rows with the same id get HideProduct "TRUE". For product ids A, B, A the flags
           // are FALSE, FALSE, TRUE.
           for (int i = 0; i < curProducts.size(); i++) {
            String prodId =(String)((PersistenceObject)curProducts.get(i)).get("__ORACO__Product_Id_c");          
              if(productIdList.contains(prodId))
              {
                  ((PersistenceObject)curProducts.get(i)).putXXX("HideProduct", "TRUE");
              }
              else {
                  ((PersistenceObject)curProducts.get(i)).putXXX("HideProduct", "FALSE");  
                  ((PersistenceObject)curProducts.get(i)).putXXX("ListPrice", listPrice);
                  // Visible rows get ListPrice set to zero, since listPrice is never changed from
                  // BigDecimal.ZERO in this loop.
                  productIdList.add(prodId);    
              }
            }
            // A failure writing the flagged collection back is printed and swallowed, so the
            // method still returns null.
            try {
                super.put("__ORACO__ShipmentLineDSD_cMaster", curProducts);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        }
        
        return null;
        
    }
    
    /**
     * Fetches the product assortment lines of the assortment of the downloaded route.
     * @return always null
     */
    public String fetchProdAssortmentLinePicker() {
        int criteria = 0;
        ArrayList<String> nonSellableQueryNames = new ArrayList<String>();
        nonSellableQueryNames.add("nonSellableSearch");
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        String downloadedRouteId = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", downloadedRouteId);
        fetchObjects("__ORACO__Route_cMaster", queryNames, 0, 499, "default", 
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects curRoute = (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cMaster");
        // The assortment id comes from the first route row, with no null or empty check on the
        // route collection.
        String prodAssortmentId =(String)((PersistenceObject)curRoute.get(0)).get("__ORACO__Assortment_Id_c");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.productAssortmentId}", prodAssortmentId);
        //Fetch products from the product assortment
        fetchObjects("__ORACO__ProdAssortmentLine_cMaster", nonSellableQueryNames, criteria, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        int rowCnt = 0;
        CollectionOfPersistenceObjects curProducts = (CollectionOfPersistenceObjects)super.get("__ORACO__ProdAssortmentLine_cMaster");
        if (null != curProducts)
            rowCnt = curProducts.size();
        // NoProductMessage is cleared when any assortment line exists and set to the localized
        // no-products text otherwise.
        if (rowCnt > 0) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}", null);
        } else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}", resourceBundle.getString("OText.Noproductstodisplay"));
        }
        return null;

    }

    public void searchProdAssortmentLineProduct() {
        final String LOG_METHOD = "searchProdAssortmentLineProduct()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
            String currentSearchText = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");

            // This search works on the collection loaded by fetchProdAssortmentLinePicker and
            // reads it without a null check, so that fetch must have run first.
            CollectionOfPersistenceObjects curProducts = (CollectionOfPersistenceObjects)super.get("__ORACO__ProdAssortmentLine_cMaster");
            ArrayList<String> productIdList = new ArrayList<String>();
            int rowCnt = 0;
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}", null);
            for (int i = 0; i < curProducts.size(); i++) {
                String productName =(String)((PersistenceObject)curProducts.get(i)).get("__ORACO__ProductName_c");
                   String prodId =(String)((PersistenceObject)curProducts.get(i)).get("__ORACO__SKU_Id_c");          
                  // Duplicates are detected by SKU id here, not product id, and a SKU is recorded
                  // only when its row is shown, so a hidden non-matching row does not block a
                  // later matching row with the same SKU.
                  if(productIdList.contains(prodId))
                  {
                      ((PersistenceObject)curProducts.get(i)).putXXX("HideProduct", "TRUE");
                  }
                  else if(currentSearchText.equals(""))
                  {
                      ((PersistenceObject)curProducts.get(i)).putXXX("HideProduct", "FALSE");  
                      productIdList.add(prodId);
                      // rowCnt counts only visible rows and decides whether the no-products
                      // message is shown after the loop.
                      rowCnt++;
                  }
                  else if( productName.toLowerCase().contains(currentSearchText.toLowerCase()) == Boolean.TRUE)
                  {
                      ((PersistenceObject)curProducts.get(i)).putXXX("HideProduct", "FALSE");
                      productIdList.add(prodId);
                      rowCnt++;
                  }
                  else if(null != currentSearchText && currentSearchText.length() != 0 && productName.toLowerCase().contains(currentSearchText.toLowerCase()) == Boolean.FALSE)
                  {
                      ((PersistenceObject)curProducts.get(i)).putXXX("HideProduct", "TRUE");
                  }    
            }
        if(rowCnt > 0 ) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}", null);
        } else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}", resourceBundle.getString("OText.Noproductstodisplay")); 
        } 
        // The flagged rows are stored back and a provider refresh plus data change flush is fired
        // so the list redraws with the new HideProduct values.
        super.put("__ORACO__ProdAssortmentLine_cMaster", curProducts);
        providerChangeSupport.fireProviderRefresh("__ORACO__ProdAssortmentLine_cMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }

    public String fetchShipmentObjects(String isQuerybyDate){
        // The source object must be set before the base fetch so the master fragment resolves to
        // the order delivery source.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.SourceObjectForMasterFragment}","STD_ORA_ORDER_DELIVERY");
        String value = super.fetchObjects();
        processShipments(isQuerybyDate);
        return value;
    }


}
