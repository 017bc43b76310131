package oracle.apps.crm.vertical.cg.datacontrol;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Base data control for return containers and order edit. Its methods exchange state with pages
 * through applicationScope and pageFlowScope EL values.
 */
public class CGBaseDataControl extends BaseMobileDataControl {
    private final Class LOG_CLASS = this.getClass();

    private AppUtilBean appUtilBean = new AppUtilBean();

    /**
     * This method populates the return containers entered by the rep into
     * hashmap from the respective screen in the __ORACO__ContainerClassTxn_cMaster object.
     */
    protected void populateRowCountForReturnContainers() {

        //Fetch return container transactions
        CollectionOfPersistenceObjects mContainerClassTxnCollection =
            (CollectionOfPersistenceObjects)super.get("__ORACO__ContainerClassTxn_cMaster");

        // Map of container class id to quantity entered by the rep. It is cleared further down
        // even when it is null or empty.
        HashMap<String,Integer> mReturnContainerHashMap = (HashMap<String,Integer>)AdfmfJavaUtilities.getELValue("#{applicationScope.allContReturnsHashMap}");
        if (null != mReturnContainerHashMap && mReturnContainerHashMap.size() > 0) {

            // The container screen's account takes precedence. The inventory account is used only
            // when the page flow gives none.
            String mAccountId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.AccountContainerClassId}");

            if (null == mAccountId) {
                mAccountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            }

            //Create the collection of OPOs if it has not already been created

            if (null == mContainerClassTxnCollection) {
                // Creating the collection before reading it again means the add calls below always
                // have a target.
                createEmptyCollection("__ORACO__ContainerClassTxn_cMaster");
                mContainerClassTxnCollection =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__ContainerClassTxn_cMaster");
            }
            // This single map is reused for every container. Route and resource stay fixed, and
            // the quantity entry is overwritten on each pass of the loop.
            HashMap<String, String> mAdditionalParams = new HashMap<String,String>();

            //Populate additional attributes
            OfflineCache offCache = new OfflineCache();

            String mRouteId = offCache.getPreference("__ORACO__Route_Id_c");
            String mRouteName = offCache.getPreference("__ORACO__Route_c");


            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            String partyId = (String)userSettingsBean.get("PartyId");

           //QUERY STARTS HERE
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            // The logged-in party id must be set before the fetch so the "default" ResourceMaster
            // query can read it from pageFlowScope.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}", partyId);
            this.fetchObjects("ResourceMaster", queryNames, 0,
                          499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects mResourceMasterCollection =
             (CollectionOfPersistenceObjects)super.get("ResourceMaster");

            // Stays null when no resource row comes back. The null is then put into the params as
            // the resource id.
            String mResoureId = null;
            if (!CommonUtilBean.isEmpty(mResourceMasterCollection)) {
              mResoureId = (String)((PersistenceObject)mResourceMasterCollection.get(0)).get("ResourceProfileId");
            }
            // QUERY ENDS HERE



            mAdditionalParams.put("__ORACO__Route_Id_c", mRouteId);
            mAdditionalParams.put("__ORACO__Route_c", mRouteName);
            mAdditionalParams.put("__ORACO__Resource_Id_c", mResoureId);    //ResourceMaster
            // Go Through the hashmap, construct individual PO and store them into the collection
            for (Map.Entry<String,Integer> mContainerIdQuantitySet: mReturnContainerHashMap.entrySet()) {
                String mContainerClassId = mContainerIdQuantitySet.getKey();
                Integer mQuantity = mContainerIdQuantitySet.getValue();
                mAdditionalParams.put("__ORACO__Quantity_c",
                                      mQuantity.toString());
                // Entries that produce no object are skipped silently, so the row count can be
                // lower than the number of map entries.
                PersistenceObject mNewContainerClassTransactionPO =
                    autoPopulateReturnContainerClassTxn(mAccountId, mContainerClassId, mAdditionalParams);
                if (null != mNewContainerClassTransactionPO) {
                    mContainerClassTxnCollection.add(mNewContainerClassTransactionPO);
                }
            }
        }
        // Reset the hashmap & Row Count
        AdfmfJavaUtilities.setELValue("#{applicationScope.allContReturnsHashMap}", null);
        // The count is stored as an Integer when rows exist and as the string "0" otherwise.
        // Readers such as submitReturnProductContainer parse it through toString for this reason.
        if(!CommonUtilBean.isEmpty(mContainerClassTxnCollection)) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.containersRowCount}", mContainerClassTxnCollection.size());
        } else{
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.containersRowCount}", "0");
        }

    }
    
    
    /**
     *  This method will be invoked internally and will submit the entered return order &
     *  container details into their respective objects
     */
    protected void submitReturnProductContainer() {

        // Submits the return order first and the container transactions second. Each step runs
        // only when its page-flow count is present and greater than zero.
        final String LOG_METHOD = "submitReturnProductContainer()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        CollectionOfPersistenceObjects mContainerTransactionCollection =
            (CollectionOfPersistenceObjects)super.get("__ORACO__ContainerClassTxn_cMaster");

        Object mReturnOrderSize = AdfmfJavaUtilities.getELValue("#{pageFlowScope.returnOrderSize}");
        Object mReturnContainerSize = AdfmfJavaUtilities.getELValue("#{pageFlowScope.containersRowCount}");

        //Submit Order
        if (null != mReturnOrderSize) {
            // Parsed through toString because the stored value may be an Integer or a String. A
            // non-numeric value throws NumberFormatException here.
            Integer mReturnOrderSizeInt = Integer.parseInt(mReturnOrderSize.toString());
            if (mReturnOrderSizeInt > 0) {
                submitReturnOrder();
            }
        }

        //Check if there are any Returns to be submitted
        if (null != mReturnContainerSize) {
            // Uses the same containersRowCount that populateRowCountForReturnContainers stores.
            Integer mReturnContainerSizeInt = Integer.parseInt(mReturnContainerSize.toString());
            if (mReturnContainerSizeInt > 0) {
                commitCntnrClssTrnsctnInRtrnProdCntnr(mContainerTransactionCollection);
            }
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * Add multiple product catalog rows to the order edit order line object
     * @param pRowKey
     *
     */
    public void addInventoryToOrderEdit(String pRowKey) {
        // Adds one order line per selected catalog row. Each new line gets quantity 1, no
        // discount, and the account price book list price as both unit price and total price.
        final String LOG_METHOD = "addInventoryToOrderEdit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        JSONObject empty = Utility.readJsonFromString("{}");

        TypeLibrary tlib = TypeLibrary.getInstance();

        // Any exception below is logged and swallowed. The order total is still recalculated and
        // the refresh is still fired after the catch.
        try {
           List listOfSelectedProductCatalog =
              (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");

           if (null != listOfSelectedProductCatalog &&
               listOfSelectedProductCatalog.size() > 0) {
              //Get Order Object from order edit
              CollectionOfPersistenceObjects mCurrentOrderCollection =
                 (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cDetail");
              PersistenceObject mCurrentOrder =
                 this._getPOFromRowKey(mCurrentOrderCollection, pRowKey);

            //Get Order Line Object for edit order from page definition
              CollectionOfPersistenceObjects mEditOrderLineCollection =
                 (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
              // An empty collection is recreated as well, so the line-number scan below starts
              // from zero.
              if (mEditOrderLineCollection == null ||
                  mEditOrderLineCollection.isEmpty()) {
                 createEmptyCollection("__ORACO__OrderLineDSD_cMaster");
                 mEditOrderLineCollection =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
              }

                //Find the highest existing Order Line Number
                Integer mLineNumber = 0;
                // Line numbers continue from the highest existing numeric value. For example,
                // existing lines 1, 2 and 5 give new lines 6, 7 and so on. Lines with no number
                // are ignored, and a non-numeric number throws and aborts the whole batch.
                if (mEditOrderLineCollection.size() > 0) {
                    for (PersistenceObject mExistingOrderLinePO: mEditOrderLineCollection) {

                        String mOrderLineNumberString =
                            (String)mExistingOrderLinePO.get("__ORACO__OrderLineLN_c");
                        if(null != mOrderLineNumberString){
                        Integer mOrderLineNumber =
                            Integer.parseInt(mOrderLineNumberString);
                        if (mOrderLineNumber > mLineNumber) {
                            mLineNumber = mOrderLineNumber;
                        }
                        }
                    }
                }


              //Going Through the Catalog rows
              Iterator listOfSelectedProductCatalogIterator =
                 listOfSelectedProductCatalog.iterator();

              String mActivityAccountId =
                 (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
              while (listOfSelectedProductCatalogIterator.hasNext()) {
                 HashMap<Object, Object> mCatalogProductPickerRow =
                    (HashMap<Object, Object>)listOfSelectedProductCatalogIterator.next();
                 HashMap<Object, Object> mCatalogProductPickerValuePair =
                    (HashMap<Object, Object>)mCatalogProductPickerRow.get("bindings");
                 String mProductName =
                    (String)fetchValueFromCatalogPickerRow(mCatalogProductPickerValuePair,
                                                           "__ORACO__ProductName_c");
                 String mProductId =
                    (String)this.fetchValueFromCatalogPickerRow(mCatalogProductPickerValuePair,
                                                                "__ORACO__SKU_Id_c");

                 HashMap mListPriceAndCurrecyCode =
                    this.fetchListPriceAndCurrencyCodeFromAccountPriceBook(mActivityAccountId,
                                                                           mProductId);
                 String ListPrice = null;
                 String mCurrencyCode = null;
                 BigDecimal mListPrice = BigDecimal.ZERO;

                 // When no price book entry is found, the list price stays zero and the product is
                 // skipped by the check below.
                 if (mListPriceAndCurrecyCode.size() > 0) {
                    mCurrencyCode =
                          (String)mListPriceAndCurrecyCode.get("CurrencyCode");
                    ListPrice =
                          (String)mListPriceAndCurrecyCode.get("ListPrice");
                    if (null != ListPrice) {
                          mListPrice = new BigDecimal(ListPrice);
                    }
                 }


                       // Products with a zero list price are not added, and they do not consume a
                       // line number.
                       if (mListPrice.compareTo(BigDecimal.ZERO) != 0) {
                    PersistenceObject newOrderLinePO =
                       new PersistenceObject(tlib.getTypeDefinition("__ORACO__OrderLineDSD_cMaster"),
                                              empty, Boolean.valueOf(true));

                    newOrderLinePO.setNewObject(true);


                    newOrderLinePO.putXXX("__ORACO__Account_Id_c",
                                          mActivityAccountId); //Account


                    String orderId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.orderId}");
                    newOrderLinePO.putXXX("__ORACO__Order_Id_c",
                                  orderId);

                    newOrderLinePO.putXXX("__ORACO__Product_Id_c", mProductId); //Product Id
                    newOrderLinePO.putXXX("__ORACO__Product_c", mProductName); //Name
                    newOrderLinePO.putXXX("__ORACO__UOM_c",
                                          this.fetchValueFromCatalogPickerRow(mCatalogProductPickerValuePair,
                                                                              "__ORACO__UOMValue_c")); //UOM

                    newOrderLinePO.putXXX("__ORACO__UnitPrice_c", mListPrice); //Unit Price
                    // This quantity is stored as an Integer.
                    // calculateOrderAmountAfterInventoryAddition reads the quantity back as a
                    // String.
                    newOrderLinePO.putXXX("__ORACO__Quantity_c", 1); //Quantity

                    //mListPrice set directly
                    newOrderLinePO.putXXX("__ORACO__TotalPrice_c",
                                          mListPrice); //Total Price

                    newOrderLinePO.putXXX("__ORACO__DiscountedPrice_c",
                                          mListPrice); //Discounted Price
                    newOrderLinePO.putXXX("__ORACO__DiscountedQuantity_c",
                                          "0"); //Discounted Quantity
                    newOrderLinePO.putXXX("__ORACO__Discount_c",
                                          "0"); //Discount
                    newOrderLinePO.putXXX("DiscountPercentage", "0"); //Discount Percentage
                    newOrderLinePO.putXXX("__ORACO__TotalDiscount_c",
                                          "0"); //Total Discount

                    //Generate Line Number
                    mLineNumber += 1;
                    newOrderLinePO.putXXX("__ORACO__OrderLineLN_c",
                                          mLineNumber); //Order Line Number

                    newOrderLinePO.putXXX("__ORACO__OrderLRevisionDate_c",
                                          DateTimeUtil.dateToString(new Date())); //Order Line Revision Date

                      // Set the Record Name of the order line obj
                      newOrderLinePO.putXXX("RecordName",
                                AppUtilBean.generateRecordName());


                    // Order-set fields and currency are copied only when the edited order was
                    // found by its row key.
                    if (null != mCurrentOrder && !mCurrentOrder.isEmpty()) {
                        // Set value for fields from Order Obj.
                        newOrderLinePO.putXXX("__ORACO__OrderLineRN_c",
                                              mCurrentOrder.get("__ORACO__OrderRN_c")); //Order Set
                        newOrderLinePO.putXXX("__ORACO__OrderLineSS_c",
                                              mCurrentOrder.get("__ORACO__OrderSS_c"));                      //Order Set SS
                        newOrderLinePO.putXXX("__ORACO__OrderLineSSN_c",
                                              mCurrentOrder.get("__ORACO__OrderSSN_c"));//Order Set SS Number
                        newOrderLinePO.putXXX("__ORACO__OrderNumber_c",
                                              mCurrentOrder.get("RecordName"));
                        newOrderLinePO.putXXX("CurrencyCode",
                                              mCurrentOrder.get("CurrencyCode"));          //Currency Code
                    }


                    // Inserted at index 0, so each new line appears above the existing lines. The
                    // last selected product ends up first.
                    mEditOrderLineCollection.add(0, newOrderLinePO);

                 }
              }

              //Collection must be reset
              super.put("__ORACO__OrderLineDSD_cMaster",
                        mEditOrderLineCollection);
           }
           //Reset global variables for multiple rows after processing
           AdfmfJavaUtilities.setELValue("#{applicationScope.listOfMultipleRows}", null);

        } catch (Exception e) {
           // The listOfMultipleRows reset above is skipped when this path is reached.
           CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }


        //Recalculate Total Price
        calculateOrderAmountAfterInventoryAddition(pRowKey);
        providerChangeSupport.fireProviderRefresh("__ORACO__OrderLineDSD_cMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
     }
    
    
    /**
     * During order edit this function will be used to calculate the total order amount
     * @param pRowKey
     *
     */
     public void calculateOrderAmountAfterInventoryAddition(String pRowKey) {
        // Recomputes the order amount as the sum of the line total prices. For example, lines of
        // 10.00 and 5.50 give 15.50. Taxes are rebuilt line by line from the account price book.
        final String LOG_METHOD = "calculateOrderAmountAfterInventoryAddition()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);


        BigDecimal mOrderAmountTotal = BigDecimal.ZERO;
        try {

            PersistenceObject curAccount = null;
            PersistenceObject mpriceBookItem = null;
            String taxRule = null;

            CollectionOfPersistenceObjects priceBookCollection = null;
            PersistenceObject priceBookPO = null;

            //Current Order
            CollectionOfPersistenceObjects mCurrentOrderCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cDetail");

            // A row key that matches no order makes the calls below throw. The exception is caught
            // and logged, and the order is left unchanged.
            PersistenceObject mCurrentOrder =
                _getPOFromRowKey(mCurrentOrderCollection, pRowKey);

            //Current Order Lines
            CollectionOfPersistenceObjects mCurrentOrderLineCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");

            String recordName = (String) mCurrentOrder.get("RecordName");

            // All ten tax buckets and the taxed total are reset before the loop.
            // addTaxForHeaderAndLines then builds them up again from each line instead of adding
            // to earlier values.
            mCurrentOrder.put("__ORACO__Tax1_c", BigDecimal.ZERO);
            mCurrentOrder.put("__ORACO__Tax2_c", BigDecimal.ZERO);
            mCurrentOrder.put("__ORACO__Tax3_c", BigDecimal.ZERO);
            mCurrentOrder.put("__ORACO__Tax4_c", BigDecimal.ZERO);
            mCurrentOrder.put("__ORACO__Tax5_c", BigDecimal.ZERO);
            mCurrentOrder.put("__ORACO__Tax6_c", BigDecimal.ZERO);
            mCurrentOrder.put("__ORACO__Tax7_c", BigDecimal.ZERO);
            mCurrentOrder.put("__ORACO__Tax8_c", BigDecimal.ZERO);
            mCurrentOrder.put("__ORACO__Tax9_c", BigDecimal.ZERO);
            mCurrentOrder.put("__ORACO__Tax10_c", BigDecimal.ZERO);
            mCurrentOrder.put("__ORACO__TotalOrderAmountWithTax_c", BigDecimal.ZERO);


            if ((null != mCurrentOrderLineCollection &&
                !mCurrentOrderLineCollection.isEmpty())) {
                //Set the Order Line Count
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderLineCount}",
                                              mCurrentOrderLineCollection.size());

                for (PersistenceObject mOrderLinePO :
                     mCurrentOrderLineCollection) {
                    //New Price Against Order Obj.
                    String mTotalPrice =
                        (String)mOrderLinePO.get("__ORACO__TotalPrice_c");

                    String mListPrice =
                        (String)mOrderLinePO.get("__ORACO__UnitPrice_c");

                    String quantityStr =
                        (String)mOrderLinePO.get("__ORACO__Quantity_c");

                    // The quantity must be a numeric string. A null or an Integer value ends the
                    // calculation through the catch block.
                    Integer quantity = Integer.parseInt(quantityStr);

                    String orderLineProdId =
                        (String)mOrderLinePO.get("__ORACO__Product_Id_c");

                    if (null != mTotalPrice) {
                        mOrderAmountTotal =
                                mOrderAmountTotal.add(new BigDecimal(mTotalPrice));
                    }
                    String mActivityAccountId =
                        (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");



                    ArrayList<String> queryNames2 = new ArrayList<String>();
                    if (!isDemoMode()) {
                            queryNames2.add("default");
                        }
                    
                        // The account id must be placed in partyId before the OrganizationDetail
                        // fetch, which runs once per line. Only the first returned row is used.
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",
                                                      mActivityAccountId);

                        // Fetch objects newly
                        this.fetchObjects("OrganizationDetail", queryNames2,
                                      0,
                                      499,
                                      "default",
                                      TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));


                        //Current Account Object
                        CollectionOfPersistenceObjects accountCollection =
                        (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
                        curAccount = (PersistenceObject)accountCollection.get(0);
                        
 
                    // Fetch PriceBookHeader Obj. ID from the account
                    String priceBookId =
                        (String)curAccount.get("OrganizationDEO___ORACO__PriceBook_Id_c");
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.priceBookId}",
                                                  priceBookId);
                    // A null price book id throws here. An empty id skips the fetch, so
                    // priceBookPO keeps the value from an earlier line or stays null.
                    if (!priceBookId.isEmpty()) {
                        ArrayList<String> queryNames4 = new ArrayList<String>();
                        if (!isDemoMode()) {
                            queryNames4.add("searchByPriceBookId");
                        }
                        this.fetchObjects("priceBookHeadersMaster", queryNames4,
                                0,
                                499,
                                "default",
                                TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

                        priceBookCollection =
                                (CollectionOfPersistenceObjects)super.get("priceBookHeadersMaster");


                        if (CommonUtilBean.isEmpty(priceBookCollection)) {

                            CommonLoggingUtils.logFine(LOG_CLASS,
                                                       "calculateOrderAmountAfterInventoryAddition()",
                                                       "Pricebook collection was empty for account " +
                                                       mActivityAccountId +
                                                       " for orderEdit ");
                        }
                    }

                    // Only the first price book header is used.
                    if (null != priceBookCollection &&
                    priceBookCollection.size() > 0) {

                        //Use the first PriceBook Obj
                        priceBookPO = (PersistenceObject)priceBookCollection.get(0);

                    }

                    String fromSource = "order";
                    // Tells the shared tax logic that the caller is an order rather than another
                    // source.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.fromSourceforTaxCalculation}",
                    fromSource);

                    mpriceBookItem =
                        fetchPriceBookItem(curAccount, orderLineProdId);

                    if (null != mpriceBookItem &&
                        !mpriceBookItem.isEmpty()) {

                        taxRule =
                                (String)priceBookPO.get("__ORACO__TaxRule_c");
                        // Line tax is added only when the price book has no tax rule value.
                        if (StringUtils.isEmpty(taxRule)) {
                                addTaxForHeaderAndLines(mpriceBookItem, priceBookPO, mCurrentOrder, mOrderLinePO,
                                                            new BigDecimal(mListPrice), new BigDecimal(mTotalPrice), fromSource,
                                                            quantity);

                            }

                    } else {
                        CommonLoggingUtils.logFine(LOG_CLASS,
                                       "calculateOrderAmountAfterInventoryAddition()",
                                       "Pricebook item was not found for Order line " +
                                       mOrderLinePO.get("Id") +
                                       " with Product Id " + orderLineProdId);
                         } 

                 }

                // Runs after all lines have been processed, using the last account and price book
                // that were resolved.
                populateInputOPABufferforOE(priceBookPO,curAccount, mCurrentOrderLineCollection,recordName);

            } else {
                //Empty Order, Set Order Line Count to 0
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderLineCount}",
                                              0);
            }

            //Update Order Amount on Order Object
            mCurrentOrder.put("__ORACO__OrderAmount_c",
                              mOrderAmountTotal);

            // Also need to set to OrderAmountWithTax
            String mTotalWithTaxStr =
                (String)mCurrentOrder.get("__ORACO__TotalOrderAmountWithTax_c");

            // When no tax was added, the taxed total stays at zero and is replaced by the untaxed
            // order amount. This way it is never left at zero for a priced order.
            if (!StringUtils.isEmpty(mTotalWithTaxStr)) {
                    
                BigDecimal mTotalWithTax = new BigDecimal(mTotalWithTaxStr);
                if (mTotalWithTax.compareTo(BigDecimal.ZERO) == 0) {
                    mCurrentOrder.put("__ORACO__TotalOrderAmountWithTax_c",
                                      mOrderAmountTotal);
                }
            }

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
     }
    
    
    /**
     * Collects the product ids of the current order lines into the existing items list
     * used during order edit.
     */
     public void processSelectedProductsForOrderEdit() {
        // Publishes the product ids that are already on the order. An empty map is published when
        // there are no lines.
        final String LOG_METHOD = "processSelectedProductsForOrderEdit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            HashMap<String, String> mExistingProductIds =
                new HashMap<String, String>();

            CollectionOfPersistenceObjects mOrderLineCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");

            if (null == mOrderLineCollection || mOrderLineCollection.isEmpty()) {
                AdfmfJavaUtilities.setELValue("#{applicationScope.existingItemsList}",
                                              mExistingProductIds);
                return;
            }

            if (mOrderLineCollection.size() > 0) {
                for (PersistenceObject mOrderLinePO: mOrderLineCollection) {

                    //Product ID in Order Line
                    String mProductId =
                        (String)mOrderLinePO.get("__ORACO__Product_Id_c");
                    // The map acts as a set, so duplicate products collapse to a single entry. A
                    // line without a product adds a null key.
                    mExistingProductIds.put(mProductId, mProductId);
                }
            }
            AdfmfJavaUtilities.setELValue("#{applicationScope.existingItemsList}",
                                          mExistingProductIds);

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
     }
}
