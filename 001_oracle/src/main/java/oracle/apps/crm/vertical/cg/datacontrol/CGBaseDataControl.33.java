package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

public class CGBaseDataControl extends BaseMobileDataControl {
    private final Class LOG_CLASS = this.getClass();



    //Reset Quantity value in case of Order Edit
    public void resetQuantityValueInOrderEdit(String rowKey) {
        final String LOG_METHOD = "resetQuantityValueInOrderEdit()";

        try {
            CollectionOfPersistenceObjects mEditOrderLineCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
            
            if (null == mEditOrderLineCollection || mEditOrderLineCollection.isEmpty()) {
                return;
            }

            PersistenceObject mEditOrderLinePO;

            for (Iterator iterator = mEditOrderLineCollection.iterator();
                 iterator.hasNext(); ) {
                mEditOrderLinePO = (PersistenceObject)iterator.next();

                if (mEditOrderLinePO.getKey().equals(rowKey)) {
                    // Restore the value held before the edit
                    final Object oldVal =
                        AdfmfJavaUtilities.getELValue("#{viewScope.oldValue}");
                    // The quantity is put back from the value saved in view scope, and the loop
                    // stops at the first line whose key matches rowKey.
                    mEditOrderLinePO.put("__ORACO__Quantity_c",
                                         oldVal);
                    break;
                }
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        
        // This flush also runs when the collection is missing or empty only if that check was
        // passed; the early return above skips it.
        refreshShapeTypeAndFlushChangesForTablet("__ORACO__OrderLineDSD_cMaster");
    }



    public void calculateOrderAmountForEdit(String pRowKey,
                                             String pChildRowKey) {

        final String LOG_METHOD = "calculateOrderAmountForEdit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            
            BigDecimal mAllTotal = BigDecimal.ZERO;

            CollectionOfPersistenceObjects accountCollection;

            PersistenceObject curAccount = null;
            PersistenceObject mpriceBookItem =null;
            String taxRule =null;

            CollectionOfPersistenceObjects priceBookCollection = null;

            String mActivityAccountId;

            String priceBookId;
          
            PersistenceObject priceBookPO = null;

            //Get collection of Order
            CollectionOfPersistenceObjects mOrderCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cDetail");

            PersistenceObject mCurrentOrder =
                _getPOFromRowKey(mOrderCollection, pRowKey);

            // All ten tax buckets and the taxed total are cleared before the lines are walked, so
            // the per-line tax calls build them up from zero instead of adding onto older values.
            mCurrentOrder.put("__ORACO__Tax1_c", BigDecimal.ZERO);           
            mCurrentOrder.put("__ORACO__Tax2_c", BigDecimal.ZERO);
            mCurrentOrder.put("__ORACO__Tax3_c", BigDecimal.ZERO);
            mCurrentOrder.put("__ORACO__Tax4_c", BigDecimal.ZERO);
            mCurrentOrder.put("__ORACO__Tax5_c", BigDecimal.ZERO);
            mCurrentOrder.put("__ORACO__Tax6_c", BigDecimal.ZERO);
            mCurrentOrder.put("__ORACO__Tax7_c", BigDecimal.ZERO);
            mCurrentOrder.put("__ORACO__Tax8_c", BigDecimal.ZERO);
            mCurrentOrder.put("__ORACO__Tax9_c", BigDecimal.ZERO);
            mCurrentOrder.put("__ORACO__Tax10_c",BigDecimal.ZERO);
            mCurrentOrder.put("__ORACO__TotalOrderAmountWithTax_c", BigDecimal.ZERO);

            final String recordName =
                (String)mCurrentOrder.get("RecordName");
            String fromSource = "order";

            //Get collection of Order Line
            CollectionOfPersistenceObjects mEditOrderLineCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");

            //Collection is not empty
            if (null != mEditOrderLineCollection &&
                !mEditOrderLineCollection.isEmpty()) {

                if (mEditOrderLineCollection.size() > 0) {

                    //Iterate through each order line
                    for (PersistenceObject mEditOrderLinePO : mEditOrderLineCollection) {
                        
                        BigDecimal mTotalPrice = BigDecimal.ZERO;
                        BigDecimal mListPrice = BigDecimal.ZERO;
                        Integer quantity = 0;
                        final String orderLineProdId =
                            (String)mEditOrderLinePO.get("__ORACO__Product_Id_c");
                        
                            //Get Account Id from #{applicationScope.inventoryAccountId}
                            mActivityAccountId =
                                    (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
                            
                            ArrayList<String> queryNames2 =
                                new ArrayList<String>();

                            // In demo mode no named query is passed, so the fetch is not narrowed
                            // to the account set in pageFlowScope.partyId.
                            if (!(this.isDemoMode())) {
                                queryNames2.add("default");
                            }

                            // The fetch query reads partyId from page flow scope, so it has to be
                            // set before fetchObjects is called.
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",
                                                          mActivityAccountId);
                            fetchObjects("OrganizationDetail",
                                         queryNames2, 0, 499, "default",
                                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

                            accountCollection =
                                (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
                            // The first organization returned is taken as the account; an empty
                            // result throws, which the outer catch logs.
                            curAccount =
                                    (PersistenceObject)accountCollection.get(0);

                            priceBookId =
                                    (String)curAccount.get("OrganizationDEO___ORACO__PriceBook_Id_c");

                            // priceBookId is published before the price book fetch because the
                            // searchByPriceBookId query reads it from page flow scope.
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.priceBookId}",
                                                          priceBookId);

                            // A null priceBookId throws here rather than being treated like an
                            // empty one.
                            if (!priceBookId.isEmpty()) {

                                ArrayList<String> queryNames4 =
                                    new ArrayList<String>();

                                if (!this.isDemoMode()) {
                                    queryNames4.add("searchByPriceBookId");
                                }
                                fetchObjects("priceBookHeadersMaster",
                                             queryNames4, 0, 499, "default",
                                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

                                priceBookCollection =
                                        (CollectionOfPersistenceObjects)super.get("priceBookHeadersMaster");
                                if (CommonUtilBean.isEmpty(priceBookCollection)) {
                                CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "Pricebook collection was empty for account " + mActivityAccountId + " for orderEdit ");
                                }
                            }
                        
                        // priceBookCollection and priceBookPO carry over between iterations; when
                        // the current account has an empty price book id, the previous line's
                        // price book header is reused.
                        if (null != priceBookCollection &&
                            priceBookCollection.size() > 0) {
                            priceBookPO =
                                    (PersistenceObject)priceBookCollection.get(0);
                        }
                        
                        // Marks the tax calculation source as an order before
                        // addTaxForHeaderAndLines runs for this line.
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.fromSourceforTaxCalculation}",
                                                      fromSource);
                        
                        //Fetching price book item for Order edit
                        mpriceBookItem = fetchPriceBookItem(curAccount,orderLineProdId);
                        if(null != mpriceBookItem && !mpriceBookItem.isEmpty()){
                            // taxRule is read from the first price book header, not from the item,
                            // and it is only refreshed when an item is found, so a missing item
                            // keeps the previous line's rule.
                            taxRule =(String)priceBookPO.get("__ORACO__TaxRule_c");
                        }else{
                            CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "Pricebook item was not found for Order line "+ mEditOrderLinePO.get("Id") + " with Product Id "+ orderLineProdId);
                        }
                        
                        if (mEditOrderLinePO.getKey().equals(pChildRowKey)) {
                            final String mQuantity =
                                (String)mEditOrderLinePO.get("__ORACO__Quantity_c");
                            // This parse runs before validateShoppingCartQuantity, so a
                            // non-numeric quantity throws NumberFormatException here and is only
                            // logged by the outer catch, leaving tax fields zeroed and the amount
                            // unset.
                            quantity=Integer.parseInt(mQuantity);
                            if (validateShoppingCartQuantity(mQuantity)) {
                                //Get line item values
                                mListPrice =
                                        new BigDecimal((String)mEditOrderLinePO.get("__ORACO__UnitPrice_c"));
                                // Only the line whose key equals pChildRowKey is recomputed from
                                // its fields; every other line keeps its stored total, so this
                                // assumes the other lines' totals are already current.
                                final String mDiscount =
                                    (String)mEditOrderLinePO.get("__ORACO__Discount_c");

                                BigDecimal mDiscountPercentageBD =
                                    BigDecimal.ZERO;

                                if (null != mDiscount && !mDiscount.isEmpty()) {
                                    mDiscountPercentageBD =
                                            new BigDecimal(mDiscount);
                                }
                                
                                    /* Populate Quantity and Discounted Quantity */
                                    mEditOrderLinePO.put("__ORACO__Quantity_c",
                                                         new BigDecimal(mQuantity));
                                    mEditOrderLinePO.put("__ORACO__DiscountedQuantity_c",
                                                         new BigDecimal(mQuantity));

                                    /* Populate Discounted Price */
                                    BigDecimal mProductDiscountedPrice =
                                        mListPrice.subtract(mListPrice.multiply(mDiscountPercentageBD));

                                    mEditOrderLinePO.putXXX("__ORACO__DiscountedPrice_c",
                                                            mProductDiscountedPrice);

                                    /* Populate Total Discount */
                                    BigDecimal mTotalDiscount =
                                        ((mListPrice.multiply(mDiscountPercentageBD)).multiply(new BigDecimal(mQuantity)));

                                    mEditOrderLinePO.put("__ORACO__TotalDiscount_c",
                                                         mTotalDiscount);

                                    /* Compute Total Price */
                                    mTotalPrice =
                                            mListPrice.multiply(new BigDecimal(mQuantity)).subtract(mTotalDiscount);

                                    /* Populate Total Price */
                                    mEditOrderLinePO.put("__ORACO__TotalPrice_c",
                                                         mTotalPrice);                               

                                /* Add line total to order total */
                                mAllTotal = mAllTotal.add(mTotalPrice);
                            }
                        } else {
                            // Lines that are not being edited contribute their stored total price
                            // as is; a null or non-numeric string here throws and skips the rest
                            // of the loop.
                            mTotalPrice =
                                    new BigDecimal((String)mEditOrderLinePO.get("__ORACO__TotalPrice_c"));
                            /* Add line total to order total */
                            mAllTotal = mAllTotal.add(mTotalPrice);
                            final String mQuantity =
                                (String)mEditOrderLinePO.get("__ORACO__Quantity_c");
                            quantity=Integer.parseInt(mQuantity);
                            mListPrice =
                                    new BigDecimal((String)mEditOrderLinePO.get("__ORACO__UnitPrice_c"));
                            mTotalPrice =                                
                                    new BigDecimal((String)mEditOrderLinePO.get("__ORACO__TotalPrice_c"));
                        }
                        
                        //Add tax locally only when no tax rule is set
                        if(StringUtils.isEmpty(taxRule)){
                            addTaxForHeaderAndLines(mpriceBookItem,priceBookPO,mCurrentOrder,mEditOrderLinePO,mListPrice,mTotalPrice,fromSource,quantity);                       
                        }     
                        
                    }
                    
                    //Populating the OPA Buffer for Edit Order Feature
                    populateInputOPABufferforOE(priceBookPO,curAccount,mEditOrderLineCollection,recordName);

                }
            }

            // The order amount is the sum of line totals, without tax.
            mCurrentOrder.put("__ORACO__OrderAmount_c", mAllTotal);
            
            final String mTotalWithTaxStr =
                (String)mCurrentOrder.get("__ORACO__TotalOrderAmountWithTax_c");

            // The taxed total is read back as a String, so this assumes the tax code stored it in
            // that form; the zero written above is a BigDecimal.
            if (!StringUtils.isEmpty(mTotalWithTaxStr)) {
                final BigDecimal mTotalWithTax =
                    new BigDecimal(mTotalWithTaxStr);

                // When no line added tax, the taxed total is still zero, so it falls back to the
                // untaxed order amount.
                if (mTotalWithTax.compareTo(BigDecimal.ZERO) == 0) {
                    mCurrentOrder.put("__ORACO__TotalOrderAmountWithTax_c",
                                      mAllTotal);
                }
            }
            
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        
        // Both collections are flushed even when an exception was caught, so any fields written
        // before the failure are still saved.
        refreshShapeTypeAndFlushChangesForTablet("__ORACO__OrderDSD_cDetail");
        refreshShapeTypeAndFlushChangesForTablet("__ORACO__OrderLineDSD_cMaster");

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
   
    /*
     * Method to delete child objects from POs
     */
    public PersistenceObject deleteChildObject(PersistenceObject cPO,
                                     String childName,
                                     String queryParam,
                                     String childKey) {
        PersistenceObject childObject = null;

        // A null cPO is returned as null without touching any children.
        if (null != cPO) {
            final ArrayList<PersistenceObject> childObjects =
                (ArrayList<PersistenceObject>)cPO.get(childName);

            // Children are deleted while this list is walked by index; if deleteChild removes the
            // entry from the same list, the next child shifts into the current index and is
            // skipped.
            for (int i = 0; i < childObjects.size(); i++) {
                childObject = childObjects.get(i);
                String child = (String)childObject.get(childKey);

                // A match is a substring test on the child key field, so one queryParam can delete
                // several children.
                if (null != child && child.contains(queryParam)) {
                    // The parent collection name is fixed to the route master, whatever object cPO
                    // belongs to.
                    deleteChild("__ORACO__Route_cMaster",
                                childName,
                                childObject.getKey());
                }
            }
        }

        return cPO;
    }
  
}
