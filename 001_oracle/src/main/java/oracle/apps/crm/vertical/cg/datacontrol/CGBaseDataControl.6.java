package oracle.apps.crm.vertical.cg.datacontrol;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {
    /**
     * Uses the runtime class, so a subclass logs under its own name rather than under this base
     * class.
     */
    private final Class LOG_CLASS = this.getClass();
    private AppUtilBean appUtilBean = new AppUtilBean();

    /**
     * Method to create container class transactions from Container Product Catalog Picker
     */
    public void crtCntnrTxnFrmCntnrPrdctPckr() {
        final String LOG_METHOD = "crtCntnrTxnFrmCntnrPrdctPckr()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            /* Fetch selected products from Catalog Product Picker into List */
            List listOfSelectedProductCatalog =
                (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");

            // A null or empty selection creates nothing, but listOfMultipleRows is still cleared
            // below. An exception skips that clearing, so the stale selection remains in
            // applicationScope.
            if (null != listOfSelectedProductCatalog && listOfSelectedProductCatalog.size() > 0) {

                Iterator listOfSelectedProductCatalogIterator = listOfSelectedProductCatalog.iterator();

                /* Start Common */

                /* Fetch the Rout Id and Name from preferences */
                OfflineCache offCache = new OfflineCache();
                // Route id and name come from the offline cache preferences. Every transaction
                // created in this call gets the same route.
                String mRouteId = (String)offCache.getPreference("__ORACO__Route_Id_c");
                String mRouteName = (String)offCache.getPreference("__ORACO__Route_c");

                /* Fetch the loggedin users info*/
                UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
                Object partyId = userSettingsBean.get("PartyId");
                ArrayList<String> queryNames = new ArrayList<String>();
                queryNames.add("default");
                // The logged-in party id must be placed in pageFlowScope before the fetch, because
                // the ResourceMaster default query reads it from there.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}", partyId);
                // Fetches rows 0 to 499, but only the first row is used below, as the current
                // user's resource.
                fetchObjects("ResourceMaster", queryNames, 0, 499, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                /* Fetch the current loggedin person resource master after the fetch */
                CollectionOfPersistenceObjects mResourceMasterCollection =
                    (CollectionOfPersistenceObjects)super.get("ResourceMaster");
                String mResoureId = null;
                // If no resource row comes back, the resource id stays null and every transaction
                // gets a null __ORACO__Resource_Id_c.
                if (!CommonUtilBean.isEmpty(mResourceMasterCollection)) {
                    mResoureId = (String)((PersistenceObject)mResourceMasterCollection.get(0)).get("ResourceProfileId");
                }

                /* Get the TypeLibrary Instance */
                TypeLibrary tlib = TypeLibrary.getInstance();

                // A single empty JSON object serves as the seed for every new transaction built in
                // the loop.
                JSONObject empty = Utility.readJsonFromString("{}");

                /* Fetch the Current Session Collection */
                CollectionOfPersistenceObjects mContainerClassTxnCollection =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__ContainerClassTxn_cMaster");

                // The collection is created only when it does not exist yet. Picking from the
                // catalog again therefore adds to the transactions already on the screen instead
                // of replacing them.
                if (null == mContainerClassTxnCollection) {
                    /* Create a new Collection */
                    createEmptyCollection("__ORACO__ContainerClassTxn_cMaster");
                    /* Fetch the New Empty Collection */
                    mContainerClassTxnCollection =
                            (CollectionOfPersistenceObjects)super.get("__ORACO__ContainerClassTxn_cMaster");
                }

                /* END Common */

                while (listOfSelectedProductCatalogIterator.hasNext()) {
                    /* Fetch Catalog Product picker values in a loop */
                    HashMap<Object, Object> mCatalogProductPickerRow =
                        (HashMap<Object, Object>)listOfSelectedProductCatalogIterator.next();

                    /* Fetch the Values from each Row */
                    HashMap<Object, Object> mCatalogProductPickerValuePair =
                        (HashMap<Object, Object>)mCatalogProductPickerRow.get("bindings");

                    String mContainerClassId =
                        (String)fetchValueFromCatalogPickerRow(mCatalogProductPickerValuePair, "__ORACO__ContainerClass_Id_c");
                    String mContainerClassName =
                        (String)fetchValueFromCatalogPickerRow(mCatalogProductPickerValuePair, "RecordName");
                    String mAccountId =
                        (String)fetchValueFromCatalogPickerRow(mCatalogProductPickerValuePair, "__ORACO__Account_Id_c");
                    String mTransactionDate = DateTimeUtil.getCurrentDate();
                    // A new source system number is generated for every row, and the record name
                    // is built from it. Two selected rows never share either value within one
                    // call.
                    int mContainerClassTxnSSN = AppUtilBean.generateSourceSystemNumber();
                    String mContainerClassTxnSS = AppUtilBean.getSourceSystem();
                    String mRecordName = AppUtilBean.generateRecordName((Integer)mContainerClassTxnSSN, 1);
                    String mMaxAllowed =
                        (String)fetchValueFromCatalogPickerRow(mCatalogProductPickerValuePair, "__ORACO__MaximumAllowed_c");
                    String mMaxAllowedString =
                        (String)fetchValueFromCatalogPickerRow(mCatalogProductPickerValuePair, "MaxAllowedString");
                    String mLoaned = (String)fetchValueFromCatalogPickerRow(mCatalogProductPickerValuePair, "Loaned");
                    String mLoanedString =
                        (String)fetchValueFromCatalogPickerRow(mCatalogProductPickerValuePair, "LoanedString");

                    /* Create a new empty persitence object for the Current Container Class Txn*/
                    PersistenceObject mCurrentContainerClassTxnPO =
                        new PersistenceObject(tlib.getTypeDefinition("__ORACO__ContainerClassTxn_cMaster"), empty,
                                              Boolean.valueOf(true));

                    // Marks the object as new, so it is inserted rather than updated when the type
                    // is committed.
                    mCurrentContainerClassTxnPO.setNewObject(true);

                    /* Populate values to each Container Class Transaction PO */
                    mCurrentContainerClassTxnPO.putXXX("__ORACO__ContainerClass_Id_c", mContainerClassId);
                    mCurrentContainerClassTxnPO.putXXX("__ORACO__ContainerClass_c", mContainerClassName);
                    mCurrentContainerClassTxnPO.putXXX("__ORACO__Account_Id_c", mAccountId);
                    mCurrentContainerClassTxnPO.putXXX("__ORACO__ContainerClassTxnSSN_c", mContainerClassTxnSSN);
                    mCurrentContainerClassTxnPO.putXXX("__ORACO__ContainerClassTxnSS_c", mContainerClassTxnSS);
                    mCurrentContainerClassTxnPO.putXXX("RecordName", mRecordName);
                    // New container return transactions always start with a quantity of 1. The
                    // user can change it on the Return Containers screen.
                    mCurrentContainerClassTxnPO.putXXX("__ORACO__Quantity_c", "1");
                    mCurrentContainerClassTxnPO.putXXX("__ORACO__TransactionType_c", "ORA_ACO_CONTAINER_RETURN");
                    mCurrentContainerClassTxnPO.putXXX("__ORACO__TransactionDate_c", mTransactionDate);
                    mCurrentContainerClassTxnPO.putXXX("__ORACO__ProcessStatus_c", "ORA_ACO_PROCESS_STATUS_READY");
                    mCurrentContainerClassTxnPO.putXXX("__ORACO__Route_Id_c", mRouteId);
                    mCurrentContainerClassTxnPO.putXXX("__ORACO__Route_c", mRouteName);
                    mCurrentContainerClassTxnPO.putXXX("__ORACO__Resource_Id_c", mResoureId);

                    /* Set Max Allowed and Loaned values */
                    mCurrentContainerClassTxnPO.putXXX("MaxAllowed", mMaxAllowed);
                    mCurrentContainerClassTxnPO.putXXX("MaxAllowedString", mMaxAllowedString);
                    mCurrentContainerClassTxnPO.putXXX("OriginalLoaned", mLoaned);
                    mCurrentContainerClassTxnPO.putXXX("LoanedString", mLoanedString);
                    
                    /* Calculate and Update Loan Value */
                    Integer mNewQuantity = Integer.parseInt("1");
                    Integer mOriginalLoanedInteger = Integer.parseInt(mLoaned);
                    // Each new transaction starts with a quantity of 1, so the shown loaned
                    // balance drops by one. For example, Loaned "5" becomes "4". A null or
                    // non-numeric Loaned makes parseInt throw. That exits the loop through the
                    // catch, so the collection is not put back and the row count is not updated.
                    Integer mLoanedInteger = mOriginalLoanedInteger - mNewQuantity ;
                    mCurrentContainerClassTxnPO.putXXX("Loaned", mLoanedInteger.toString());

                    /* Add the Current Container Class Transaction PO to the Collection */
                    mContainerClassTxnCollection.add(0,mCurrentContainerClassTxnPO);
                }

                /* Update the Collection with all the new Container Class Transaction POs inside */
                super.put("__ORACO__ContainerClassTxn_cMaster", mContainerClassTxnCollection);
                /* Set the pageFlowScope variable with the number of records in the collection */
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.containersRowCount}", mContainerClassTxnCollection.size());
            }

            /* Set the applicationScope listOfMultipleRows variable to null after it is used */
            AdfmfJavaUtilities.setELValue("#{applicationScope.listOfMultipleRows}", null);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Method to delete the Container Class Transaction PO from the CollectionOfPersistenceObjects. pRowKey hold the key
     * of the Selected Table Row
     * @param pRowKey
     */
    public void deleteContainerClassTxnInReturnContainer(String pRowKey) {
        // If no row matches pRowKey, the remove call is given whatever _getPOFromRowKey returned,
        // and the row count is still refreshed.
        final String LOG_METHOD = "deleteContainerClassTxnInReturnContainer()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            /* Fetch the Current Session Collection */
            CollectionOfPersistenceObjects mContainerTransactionCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ContainerClassTxn_cMaster");
            /* Fetch the Current Session PO */
            PersistenceObject po =
                _getPOFromRowKey((CollectionOfPersistenceObjects)super.get("__ORACO__ContainerClassTxn_cMaster"),
                                 pRowKey);
            /* Remove the Persistence Object from the CollectionOfPersistenceObjects */
            mContainerTransactionCollection.remove(po);
            /* Force the UI to update */
            providerChangeSupport.fireProviderRefresh("__ORACO__ContainerClassTxn_cMaster");
            // Flushes the refresh at once, so the table drops the removed row before the row count
            // is recomputed.
            AdfmfJavaUtilities.flushDataChangeEvent();
            /* Update the Collection back again */
            mContainerTransactionCollection =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__ContainerClassTxn_cMaster");

            /* Set the pageFlowScope variable with the number of records left in the collection */
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.containersRowCount}",
                                          mContainerTransactionCollection.size());
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Method to restore the last value after the quantity is updated on Return Containers Screen
     * @param pRowKey
     */
    public void restoreQuantityValueInReturnContainer(String pRowKey) {
        final String LOG_METHOD = "restoreQuantityValueInReturnContainer()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            /* Fetch the Current Session Collection */
            CollectionOfPersistenceObjects mContainerTransactionCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ContainerClassTxn_cMaster");
            // A null or empty collection returns at once, and the exit log call below is skipped.
            if (null == mContainerTransactionCollection || mContainerTransactionCollection.isEmpty()) {
                return;
            }
            for (PersistenceObject mContainerTransactionPO: mContainerTransactionCollection) {
                /* Check if the PO's key matches the pRowKey param */
                if (mContainerTransactionPO.getKey().equals(pRowKey)) {
                    /* Fetch the Old Quantity Value from the ViewScope Value */
                    Object oldVal = AdfmfJavaUtilities.getELValue("#{viewScope.oldValue}");
                    /* Put the old quantity value back on the PO */
                    mContainerTransactionPO.put("__ORACO__Quantity_c", oldVal);
                    /* If the Keys are matched, break from the loop */
                    break;
                }
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Commit Balance Quantity & Save Container Transactions in Return containers screen
     */
    public void commitCntnrClssTrnsctnInRtrnCntnr() {
        final String LOG_METHOD = "commitCntnrClssTrnsctnInRtrnCntnr()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            /* Fetch the Current Session Collection */
            CollectionOfPersistenceObjects mContainerTransactionCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ContainerClassTxn_cMaster");
            
            // Returning here skips the showBanner flag and the exit log.
            if (null == mContainerTransactionCollection || mContainerTransactionCollection.isEmpty()) {
                return;
            }
            
            for (PersistenceObject mContainerTransactionPO: mContainerTransactionCollection) {
                String mAccountId = (String)mContainerTransactionPO.get("__ORACO__Account_Id_c");
                String mContainerId = (String)mContainerTransactionPO.get("__ORACO__ContainerClass_Id_c");
                String mQuantity = (String)mContainerTransactionPO.get("__ORACO__Quantity_c");

                // A null balance means no account container class record was found. The
                // transaction is then still committed below, but no balance is changed.
                String mExistingQuantity = fetchCurrentBalanceFromAccountContainerClass(mAccountId, mContainerId);
                if (null != mExistingQuantity) {
                    Integer mCurrentQuantity = Integer.parseInt(mExistingQuantity);
                    Integer mReturnQuantity = Integer.parseInt(mQuantity);
                    // The account's loaned balance goes down by the returned quantity. For
                    // example, 10 loaned minus 3 returned commits "7". The container class is
                    // given the returned quantity itself, "3". A non-numeric quantity throws, and
                    // later rows are skipped.
                    Integer mNewLoanedQuantity = mCurrentQuantity - mReturnQuantity;
                    commitCurrentBalanceFromAccountContainerClass(mAccountId, mContainerId,
                                                                  mNewLoanedQuantity.toString());
                    commitCurrentBalanceForContainerClass(mContainerId, mReturnQuantity.toString());
                }
            }
            /* Commit the Collection */
            super.commitType("__ORACO__ContainerClassTxn_cMaster", false);

        } catch (Exception e) {
            // On failure the banner flag is set to "n" before the exception is logged.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "n");
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        /* Set the showBanner flag of the review screen */
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "c");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Commit Balance Quantity & Save the given Container Transactions for returned products
     * @param pContainerTransactionCollection
     */
    public void commitCntnrClssTrnsctnInRtrnProdCntnr(CollectionOfPersistenceObjects pContainerTransactionCollection) 
    { 
        final String LOG_METHOD = "commitCntnrClssTrnsctnInRtrnProdCntnr()"; 
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD); 
        
        try 
        { 
            // Recreating the collection empties the session collection first, so only the passed
            // transactions are saved by this commit.
            createEmptyCollection("__ORACO__ContainerClassTxn_cMaster"); 
            CollectionOfPersistenceObjects mContainerTransactionCollection = 
                        (CollectionOfPersistenceObjects)super.get("__ORACO__ContainerClassTxn_cMaster"); 
            // The emptiness check runs after addAll, so an empty input returns without committing.
            // The session collection is then left empty.
            mContainerTransactionCollection.addAll(pContainerTransactionCollection); 
            if (CommonUtilBean.isEmpty(mContainerTransactionCollection)) 
            { 
                return; 
            } 
            for (PersistenceObject mContainerTransactionPO : mContainerTransactionCollection) 
            { 
                String mAccountId = (String)mContainerTransactionPO.get("__ORACO__Account_Id_c"); 
                String mContainerId = (String)mContainerTransactionPO.get("__ORACO__ContainerClass_Id_c"); 
                String mQuantity = (String)mContainerTransactionPO.get("__ORACO__Quantity_c"); 
                
                // Balance arithmetic is the same as in the Return Containers commit. The account
                // balance becomes current minus returned, and the container class receives the
                // returned quantity.
                String mExistingQuantity = fetchCurrentBalanceFromAccountContainerClass(mAccountId, 
                                                                                        mContainerId); 
                if (null != mExistingQuantity) 
                { 
                    Integer mCurrentQuantity = Integer.parseInt(mExistingQuantity); 
                    Integer mReturnQuantity = Integer.parseInt(mQuantity); 
                    Integer mNewLoanedQuantity = mCurrentQuantity - mReturnQuantity; 
                    commitCurrentBalanceFromAccountContainerClass(mAccountId, mContainerId, 
                                                                  mNewLoanedQuantity.toString()); 
                    commitCurrentBalanceForContainerClass(mContainerId, 
                                                          mReturnQuantity.toString()); 
                } 
            } 
            /* Commit the Collection */
            super.put("__ORACO__ContainerClassTxn_cMaster", mContainerTransactionCollection); 
            super.commitType("__ORACO__ContainerClassTxn_cMaster", false); 
        } 
        catch (Exception e) 
        { 
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "n"); 
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e); 
        } 
        /* Set the showBanner flag of the review screen */
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "c"); 
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD); 
    } 
    
    /**
     * Create product return container transactions for the returned products of an account
     * and update the container balances
     * @param pAccountId
     * @param pProductQuantityHashMap product id to returned quantity
     */
    public void populateContainerTransactionForReturnProducts(String pAccountId, HashMap<String, String> pProductQuantityHashMap) 
    { 
        final String LOG_METHOD = "populateContainerTransactionForReturnProducts()"; 
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD); 
        
        try 
        { 
            // A null or empty map does nothing. Each entry maps a product id to its returned
            // quantity as a string.
            if (null != pProductQuantityHashMap && pProductQuantityHashMap.size() > 0) 
            { 
                HashMap<String, String> mContainerTransactionHashMap = new HashMap<String, String>(); 
                ArrayList<String> mQueryByAccountId = new ArrayList<String>(); 
                mQueryByAccountId.add("default"); 
                // Each named query reads its parameters from pageFlowScope. Every setELValue must
                // therefore run before the fetchObjects call that uses it.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}", pAccountId); 
                // Only the first organization row is used. It supplies the product assortment for
                // all products in the map.
                fetchObjects("OrganizationFewerDetail", mQueryByAccountId, 0, 1, "default", 
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy())); 
                CollectionOfPersistenceObjects mAccountCollection= 
                    (CollectionOfPersistenceObjects)super.get("OrganizationFewerDetail"); 
                if (!CommonUtilBean.isEmpty(mAccountCollection)) 
                { 
                    PersistenceObject mCurrentAccountPO= 
                        (PersistenceObject)mAccountCollection.get(0); 
                    String mProdAssortmentId = 
                        (String)mCurrentAccountPO.get("OrganizationDEO___ORACO__ProductAssortment_Id_c"); 
                    for (Map.Entry<String,String> mProductQuantityEntry : pProductQuantityHashMap.entrySet()) 
                    { 
                        // One map is reused for every product. Clearing it keeps values from the
                        // previous product out of this transaction.
                        mContainerTransactionHashMap.clear(); 
                        String mProductId = mProductQuantityEntry.getKey(); 
                        String mQantity = mProductQuantityEntry.getValue(); 
                        
                        ArrayList<String> mQueryBySkuId = new ArrayList<String>(); 
                        mQueryBySkuId.add("skuId"); 
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.productAssortmentId}", mProdAssortmentId); 
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.skuId}", mProductId); 
                        
                        fetchObjects("__ORACO__ProdAssortmentLine_cDetail", mQueryBySkuId, 0, 1, "default", 
                                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy())); 
                        CollectionOfPersistenceObjects mProdAssortmentLineCollection= 
                            (CollectionOfPersistenceObjects)super.get("__ORACO__ProdAssortmentLine_cDetail"); 
                        // A product that is not in the account's assortment is skipped without a
                        // transaction or a balance change.
                        if (!CommonUtilBean.isEmpty(mProdAssortmentLineCollection)) 
                        { 
                            PersistenceObject mProdAssortmentLinePO= 
                                (PersistenceObject)mProdAssortmentLineCollection.get(0); 
                            String mProdAssortmentLineId = (String)mProdAssortmentLinePO.get("Id"); 
                            
                            ArrayList<String> mQueryByFromAssortmentLine = new ArrayList<String>(); 
                            mQueryByFromAssortmentLine.add("QueryByFromAssortmentLine"); 
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.FromAssortmentLineId}", mProdAssortmentLineId); 
                            fetchObjects("__ORACO__AssortmentLineRel_cMaster", mQueryByFromAssortmentLine, 0, 1, "default", 
                                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy())); 
                            CollectionOfPersistenceObjects mProdAssortmentLineRelCollection= 
                                (CollectionOfPersistenceObjects)super.get("__ORACO__AssortmentLineRel_cMaster"); 
                            // Only products whose assortment line has a relation row get a
                            // container transaction. The relation row itself is not read.
                            if (!CommonUtilBean.isEmpty(mProdAssortmentLineRelCollection)) 
                            { 
                                ArrayList<String> mQueryByProductId = new ArrayList<String>(); 
                                mQueryByProductId.add("default"); 
                                AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryItemId}", mProductId); 
                                fetchObjects("productsMaster", mQueryByProductId, 0, 1, "default", 
                                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy())); 
                                CollectionOfPersistenceObjects mProductsCollection= 
                                    (CollectionOfPersistenceObjects)super.get("productsMaster"); 
                                if (!CommonUtilBean.isEmpty(mProductsCollection)) 
                                { 
                                    PersistenceObject mCurruntProductPO= 
                                        (PersistenceObject) mProductsCollection.get(0); 
                                    String mContainerClassId = (String)mCurruntProductPO.get("__ORACO__ContainerClass_Id_c"); 
                                    // Products without a container class id are skipped.
                                    if (null != mContainerClassId && !mContainerClassId.isEmpty()) 
                                    { 
                                        mContainerTransactionHashMap.put("__ORACO__ContainerClass_Id_c", mContainerClassId); 
                                        mContainerTransactionHashMap.put("__ORACO__Quantity_c", mQantity); 
                                        mContainerTransactionHashMap.put("__ORACO__TransactionType_c", "ORA_ACO_PRODUCT_RETURN"); 
                                        // Balances are updated only when the transaction was
                                        // created. For example, 8 loaned minus 2 returned commits
                                        // "6" to the account, and the container class receives
                                        // "2".
                                        Boolean mSuccessful = createContainerClassTxn(mContainerTransactionHashMap); 
                                        if (mSuccessful) 
                                        { 
                                            String mExistingQuantity = 
                                                fetchCurrentBalanceFromAccountContainerClass(pAccountId, 
                                                                                             mContainerClassId); 
                                            if (null != mExistingQuantity) 
                                            { 
                                                Integer mCurrentQuantity = Integer.parseInt(mExistingQuantity); 
                                                // A non-numeric quantity throws here, after its
                                                // transaction was already created. The remaining
                                                // products are then not processed.
                                                Integer mReturnQuantity = Integer.parseInt(mQantity); 
                                                Integer mNewLoanedQuantity = mCurrentQuantity - mReturnQuantity; 
                                                commitCurrentBalanceFromAccountContainerClass(pAccountId, 
                                                                                              mContainerClassId, 
                                                                                              mNewLoanedQuantity.toString()); 
                                                commitCurrentBalanceForContainerClass(mContainerClassId, 
                                                                                      mReturnQuantity.toString()); 
                                            } 
                                        } 
                                    } 
                                } 
                            } 
                        } 
                    } 
                } 
            } 
        } 
        catch (Exception ex) 
        { 
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex); 
        } 
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD); 
    } 
}
