package oracle.apps.crm.vertical.cg.datacontrol;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ListOfMultipleValues;
import oracle.apps.crm.vertical.cg.ui.utils.PersistenceObjectComparator;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {
  /**
   * This is the runtime class, so a subclass logs under its own name.
   */
  private final Class         LOG_CLASS     = this.getClass();


  public void addProductToBenefits() {
    final String LOG_METHOD = "addProductToBenefits()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    try {
      List listOfSelectedProductCatalog =
        (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");
        
      // A null or empty selection ends the method without fetching or writing anything.
      if ((null != listOfSelectedProductCatalog) &&
          (listOfSelectedProductCatalog.size() > 0)) {
          
        Iterator listOfSelectedProductCatalogIterator =
          listOfSelectedProductCatalog.iterator();
          
        String benefitId =
          (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.benefitId}");
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, benefitId);

        ArrayList<String> queryNameProduct = new ArrayList<String>();
        queryNameProduct.add("default");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}", benefitId);

        //for add products to ProductBenefit
        fetchObjects("__ORACO__ProductBenefit_c", queryNameProduct, 0, 499, "default",
                                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects productBenefitCollection =
          (CollectionOfPersistenceObjects)super.get("__ORACO__ProductBenefit_cMaster");
        List<String> existingProducts = new ArrayList<String>();

        if (null != productBenefitCollection  &&
            !productBenefitCollection.isEmpty()) {
          // there are existing product benefit item's
          // we need to find diff of products
          for (PersistenceObject productBenefitPO : productBenefitCollection) {
            String productId = (String)productBenefitPO.get("Product_Id___ORACO__Tgt_ProductTo__ORACO__ProductBenefit_c");
            // Rows with a null or empty product id are left out, so they never cause a selected
            // product to be skipped.
            if (null != productId  &&
                !productId.isEmpty()) {
              existingProducts.add(productId);
            }
          }
        }


        while (listOfSelectedProductCatalogIterator.hasNext()) {

          HashMap<Object, Object> mCatalogProductPickerRow =
            (HashMap)listOfSelectedProductCatalogIterator.next();
          String acctId =
            (String)fetchValueFromPickerRow(mCatalogProductPickerRow,
                                            "InventoryItemId");
          // The existing product list is built once, before this loop, from the benefit rows
          // fetched above, so a selected product that already has a row for this benefit is
          // skipped.
          if (existingProducts.contains(acctId)) {
            // skip duplicates and dont add
            continue;
          }
          TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
          JSONObject mJSONObject =
            Utility.readJsonFromString("{}");
          // Each selected product gets its own one-element collection, which is put and committed
          // before the next product is handled, so rows are saved one at a time.
          CollectionOfPersistenceObjects mActivityCollection =
            new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__ProductBenefit_cMaster"));
          PersistenceObject mActivityPO =
            new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__ProductBenefit_cMaster"),
                                  mJSONObject, Boolean.valueOf(true));
          // The row is flagged as new so that the commit creates it instead of updating an
          // existing record.
          mActivityPO.setNewObject(true);
          // The picker row's InventoryItemId is stored as the product side of the link, and the
          // benefitId read from pageFlowScope is stored as the benefit side.
          mActivityPO.putXXX("Product_Id___ORACO__Tgt_ProductTo__ORACO__ProductBenefit_c", acctId);
          mActivityPO.putXXX("Benefit_Id___ORACO__Src___ORACO__Benefit_cTo__ORACO__ProductBenefit_c",
                             benefitId);
          mActivityCollection.add(mActivityPO);
          super.put("__ORACO__ProductBenefit_cMaster", mActivityCollection);
          super.commitType("__ORACO__ProductBenefit_cMaster");
          providerChangeSupport.fireProviderRefresh("__ORACO__ProductBenefit_cMaster");
          providerChangeSupport.fireProviderRefresh("properties");
          AdfmfJavaUtilities.flushDataChangeEvent();

        }
      }
    } catch (Exception ex) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  public void refreshProductBenefit() {
    final String LOG_METHOD = "refreshProductBenefit()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      HashMap<String, String> existingItemsList =
        (HashMap<String, String>)AdfmfJavaUtilities.getELValue("#{applicationScope.existingItemsList}");
      
      List listOfMultipleIds = ListOfMultipleValues.getListOfMultipleIds();
                      
      CollectionOfPersistenceObjects collections =
        (CollectionOfPersistenceObjects)super.get("__ORACO__ProductGroup_cMaster");

      // Item counts are updated only when product groups are loaded. With none loaded, nothing is
      // committed or refreshed.
      if (null != collections  &&
          !collections.isEmpty()) {
        for (PersistenceObject pg : collections) {
          updateItemCountForProductGroup(pg, existingItemsList, listOfMultipleIds);
        }
        // The groups are updated in the loop, but the commit and the refresh target
        // productsCanonical.
        super.commitType("productsCanonical");
        providerChangeSupport.fireProviderRefresh("productsCanonical");
        AdfmfJavaUtilities.flushDataChangeEvent();
      }
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  //This method is used to commit Values for Contract with Pending Approval Status
  public void commitContractWithPendingApproval() {
    final String LOG_METHOD = "commitContractWithPendingApproval()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    PersistenceObject mContractDetailPO = null;
    try {
      CollectionOfPersistenceObjects mcontractDetailCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__CGContract_cDetail");
      // With no contract detail row, nothing is changed and no banner is shown.
      if (CommonUtilBean.isEmpty(mcontractDetailCollection)) {
        return;
      }
      // Only the first row of the detail collection gets the new status.
      mContractDetailPO = (PersistenceObject)mcontractDetailCollection.get(0);
      mContractDetailPO.put("__ORACO__Status_c", "PENDING_APPROVAL");
      super.commitType("__ORACO__CGContract_cDetail");
      // The master type is refreshed even though the detail type was committed, so that list views
      // bound to the master pick up the new status.
      providerChangeSupport.fireProviderRefresh("__ORACO__CGContract_cMaster");
      providerChangeSupport.fireProviderRefresh("properties");
      AdfmfJavaUtilities.flushDataChangeEvent();
      // The banner flag is set only after the commit and the refresh have run without an
      // exception.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "Y");
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  //This method is used to populate the tax values as Zero for Tax and Total amt
  private void populateShoppingCartTaxValToZero(PersistenceObject pShoppingCartDSDPO) {
    final String LOG_METHOD = "populateShoppingCartTaxValToZero()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    // All ten tax fields and the taxed total are set to zero together, so the cart amounts stay
    // consistent with each other.
    pShoppingCartDSDPO.put("__ORACO__Tax1_c", BigDecimal.ZERO);
    pShoppingCartDSDPO.put("__ORACO__Tax2_c", BigDecimal.ZERO);
    pShoppingCartDSDPO.put("__ORACO__Tax3_c", BigDecimal.ZERO);
    pShoppingCartDSDPO.put("__ORACO__Tax4_c", BigDecimal.ZERO);
    pShoppingCartDSDPO.put("__ORACO__Tax5_c", BigDecimal.ZERO);
    pShoppingCartDSDPO.put("__ORACO__Tax6_c", BigDecimal.ZERO);
    pShoppingCartDSDPO.put("__ORACO__Tax7_c", BigDecimal.ZERO);
    pShoppingCartDSDPO.put("__ORACO__Tax8_c", BigDecimal.ZERO);
    pShoppingCartDSDPO.put("__ORACO__Tax9_c", BigDecimal.ZERO);
    pShoppingCartDSDPO.put("__ORACO__Tax10_c", BigDecimal.ZERO);
    pShoppingCartDSDPO.put("__ORACO__TotalAmountWithTax_c",
                           BigDecimal.ZERO);
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  public void fetchProductDetailingList() {

    final String LOG_METHOD = "fetchProductDetailingList()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    String activityId =
      (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.activityId}");

    // Without an activityId in pageFlowScope, nothing is fetched and isEditable is left unchanged.
    if (activityId != null) {
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.mCurrentActivityId}",
                                    activityId);
      String test =
        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.mCurrentActivityId}");
      ArrayList<String> prodDetailQueryNames = new ArrayList<String>();
      ArrayList<String> actQuery = new ArrayList<String>();
      prodDetailQueryNames.add("default");
      actQuery.add("queryByActivityId");
      // The activity detail fetch uses the queryByActivityId query. Its id is taken from
      // pageFlowScope.mCurrentActivityId, which is set just above.
      fetchObjects("ActivityDetail", actQuery, 0, 499,  "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects mActivityDetailCollection =
        (CollectionOfPersistenceObjects)super.get("ActivityDetail");
      // Editing is off by default. It is turned on only when the first activity detail row has the
      // same ActivityId and its visit status is in progress.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.isEditable}", "N");
      if (!CommonUtilBean.isEmpty(mActivityDetailCollection)) {
        PersistenceObject mActivityDetailPO =
          (PersistenceObject)mActivityDetailCollection.get(0);
        if (activityId.equals((String)mActivityDetailPO.get("ActivityId"))) {
          String mVisitStatusCode =
            (String)mActivityDetailPO.get("__ORACO__VisitStatusFCL_c");
          if ("ORA_ACO_VISIT_STATUS_INPROGR".equals(mVisitStatusCode)) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isEditable}", "Y");
          }
          else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isEditable}", "N");
          }
        }
      }

      String mUIShellName = "__ORACO__ProductDetailing_c";
      TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
      fetchObjects(mUIShellName + "Master", prodDetailQueryNames,
                          0, 499, "default",
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    }

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  public void fetchShoppingCartTemplatesLovs() {
    final String LOG_METHOD = "fetchShoppingCartTemplatesLovs()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      String activityAccountId =
        (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
      // Without an inventory account id, the method returns early and the template list keeps
      // whatever it held before.
      if (null == activityAccountId) {
        return;
      }
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.OrganizationId}",
                                    activityAccountId);
      ArrayList<String> queryAccSCTempHeader = new ArrayList<String>();
      queryAccSCTempHeader.add("default");
      fetchObjects("__ORACO__AccSCTempHeader_cMaster", queryAccSCTempHeader, 0, 499, "default", 
                                TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects accSCTempHeaderCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__AccSCTempHeader_cMaster");
      TypeLibrary tlib = TypeLibrary.getInstance();
      // The results go into a new, separate collection, because each fetch inside the loop
      // overwrites the same master type.
      CollectionOfPersistenceObjects shopCartTmplHeadrCollection =
        new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__ShopCartTmplHeadr_cMaster"));
      ArrayList<String> querySCTempHeader = new ArrayList<String>();
      querySCTempHeader.add("queryBySCTempHeaderId");
      if (!CommonUtilBean.isEmpty(accSCTempHeaderCollection)) {
        for (PersistenceObject accSCTempHeaderPO :
             accSCTempHeaderCollection) {
          String shopCartTmplHeadrId =
            (String)accSCTempHeaderPO.get("ShopCartTmplHeadr_Id___ORACO__Tgt___ORACO__ShopCartTmplHeadr_cTo__ORACO__AccSCTempHeader_c");
          if (!isNullorEmptyString(shopCartTmplHeadrId)) {
            // The header id is placed in pageFlowScope before each fetch so that
            // queryBySCTempHeaderId fetches that single template.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShopCartTmplHeadrId}",
                                          shopCartTmplHeadrId);
            fetchObjects("__ORACO__ShopCartTmplHeadr_cMaster", querySCTempHeader, 0, 499, "default", 
                                      TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects shopCartTmplHeadrCollectionTemp =
              (CollectionOfPersistenceObjects)super.get("__ORACO__ShopCartTmplHeadr_cMaster");
            if (!CommonUtilBean.isEmpty(shopCartTmplHeadrCollectionTemp)) {
              // Only the first row of each per-id fetch is kept. Ids whose fetch finds nothing add
              // no row.
              shopCartTmplHeadrCollection.add(shopCartTmplHeadrCollectionTemp.get(0));
            }
          }
        }
      }
      // The gathered templates replace the master collection, so after this call it holds one row
      // per linked header id instead of the last fetch result.
      super.put("__ORACO__ShopCartTmplHeadr_cMaster",
                shopCartTmplHeadrCollection);

      providerChangeSupport.fireProviderRefresh("__ORACO__ShopCartTmplHeadr_cMaster");
      AdfmfJavaUtilities.flushDataChangeEvent();

    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  public void fetchShopCartTmplHeadrProductLov() {
    final String LOG_METHOD = "fetchShopCartTmplHeadrProductLov()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    try {
      PersistenceObject account = fetchAccountDetail();
      // With no account, the template items are not fetched.
      if (null != account) {
        // The price book id may be null. It is passed on to getPricebookById unchanged.
        String priceBookId = (String)account.get("OrganizationDEO___ORACO__PriceBook_Id_c");
        PersistenceObject priceBook = getPricebookById(priceBookId);

        fetchShoppingCartTmplItems(account, priceBook);
      }

    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  public void searchShopCartTmplHeadrLov() {
    final String LOG_METHOD = "searchShopCartTmplHeadrLov()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      // The template list is rebuilt before filtering, so each search starts from the full list
      // and not from the result of the previous search.
      fetchShoppingCartTemplatesLovs();
      Object searchTextObj =
        AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
      if (null != searchTextObj  &&
          searchTextObj.toString().length() > 0) {
        String   indicator = null;
        String   typeName = "__ORACO__ShopCartTmplHeadr_cMaster";
        Boolean  showAll = true;

        String   searchFieldName = "RecordName";
        simpleSearchList(searchFieldName,
                         indicator, showAll, typeName, null);
      }
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  public void searchShopCartTmplHeadrProductLov() {
    final String LOG_METHOD = "searchShopCartTmplHeadrProductLov()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      // The product list is refetched before filtering, so each search starts from the full set.
      fetchShopCartTmplHeadrProductLov();
      String fieldList[] = { "__ORACO__ProductName_c", "__ORACO__SKU_c" };
      String typeName = "__ORACO__ProdAssortmentLine_cSelectManyListOfValues";
      simpleSearchUsingFieldList(fieldList, typeName);
    } catch (Exception ex) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Does the simple search for records of the provided type name
   * @param searchField the field name to restrict the search to
   * @param showIndicator field to flag matches in instead of removing non-matching records
   * @param showAllOnClear whether all records are shown when the search text is blank
   * @param typeName the type to search against
   * @param rowCountVar pageFlowScope variable that receives the displayed row count
   */
  public void simpleSearchList(String searchField, String showIndicator,
                      Boolean showAllOnClear, String typeName, String rowCountVar) {
    final String LOG_METHOD = "simpleSearchList()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    // A null type name falls back to the first entry of typeNameList.
    if (null == typeName) {
      typeName = super.typeNameList[0];
    }

    CollectionOfPersistenceObjects records =
      (CollectionOfPersistenceObjects)super.get(typeName);
    int displayRowCount = 0;

    if (null != records  &&
        !records.isEmpty()) {
      // we have data to search
      // search and update ...

      String searchText =
        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
      List<PersistenceObject> removalList = new ArrayList<PersistenceObject>();

      for (int i = 0; i < records.size(); i++) {
        PersistenceObject po = (PersistenceObject)records.get(i);
        String fieldValue = (String)po.get(searchField);
        String show = null;

        // Text made only of whitespace counts as no search. All rows are then kept or all are
        // dropped, depending on showAllOnClear.
        if (null != searchText  &&  searchText.trim().length() == 0) {
          // there is no text being searched
          // retain all the rows in DB

          if (null == showAllOnClear) {
            // have a default value
            showAllOnClear = true;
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
            // remove this from list
            removalList.add(po);
          }
        } else if (null != fieldValue  &&
            fieldValue.toLowerCase().contains(searchText.toLowerCase())) {
          // we matched our search criteria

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
          // remove this from list
          removalList.add(po);
        }
      }

      // With an indicator field, every row stays and is flagged "true" or "false". Without one,
      // the rows that did not match are removed from the collection.
      if (null == showIndicator) {
        // we need to actually remove unwanted records
        records.removeAll(removalList);
      }
    }     // end having data to search thru ...

    // When no variable name is given, the count goes to pageFlowScope.displayRowCount.
    if (null == rowCountVar) {
      rowCountVar = "displayRowCount";
    }

    // The count covers only the rows shown. With an indicator, the rows flagged "false" stay in
    // the collection but are not counted.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope." + rowCountVar + "}",
                                  new Integer(displayRowCount));
    // sort results and update the backing collection
    try {
      // Results are sorted by the same field that was searched. If sorting fails, the error is
      // logged and the unsorted records are still stored and refreshed.
      Comparator comp = new PersistenceObjectComparator(searchField);
      Collections.sort(records, comp);
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }

    super.put(typeName, records);
    providerChangeSupport.fireProviderRefresh(typeName);
    AdfmfJavaUtilities.flushDataChangeEvent();

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  // Collects the product ids of the current return order lines into applicationScope.existingItemsList
  public void setCurrentReturnOrderIds() {
    final String LOG_METHOD = "setCurrentReturnOrderIds()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    String mProductId;
    try {

      // Get the current return order lines
      CollectionOfPersistenceObjects mOrderReturnCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cReturn");
      // Iterate the return order line collection
      // and get the product ids
      HashMap<String, String> existingMap = new HashMap<String, String>();

      if (!CommonUtilBean.isEmpty(mOrderReturnCollection)) {
        for (PersistenceObject mOrderReturnPO : mOrderReturnCollection) {
          mProductId =
              (String)mOrderReturnPO.get("__ORACO__Product_Id_c");

          CommonLoggingUtils.logFinest(this.getClass(), LOG_METHOD, " orderItemId is : " + mProductId);
          existingMap.put(mProductId, mProductId);
        }
      }
      // The map is published even when there are no return lines, which replaces any list left
      // from an earlier order with an empty one.
      AdfmfJavaUtilities.setELValue("#{applicationScope.existingItemsList}", existingMap);

    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

}
