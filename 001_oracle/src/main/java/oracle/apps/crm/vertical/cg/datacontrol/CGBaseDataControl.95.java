package oracle.apps.crm.vertical.cg.datacontrol;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.el.ELContext;
import javax.el.MethodExpression;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ListOfMultipleValues;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {
    // Logger
    private final Class LOG_CLASS = this.getClass();

    /**
     * This method fetches account distributor List of values
     */
    public void fetchAccountDistributorListOfValue() {
        String LOG_METHOD = "fetchAccountDistributor()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // Declare the ArrayList
        ArrayList<String> mDistributorIdListForGivenAccount = new ArrayList<String>();
        String mfilterObjectId =
            (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.filterObjectId}");
        // The account id is copied into AccountFewerId so the "OrganizationFewerDetail" fetch
        // below can read it as its filter.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}", mfilterObjectId);
        String mSearchText = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
        try {
            // Fetch account to get the associate account distributor

            // taking the type of query to fetch from the database
            ArrayList<String> queryNameAccount = new ArrayList<String>();
            queryNameAccount.add("default");

            // fetch records from the database
            fetchObjects("OrganizationFewerDetail", queryNameAccount, 0, 1, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects mAllAccountRecords =
                (CollectionOfPersistenceObjects) super.get("OrganizationFewerDetail");
            // Only the first account record is used; the fetch asks for one row, so any others are
            // ignored.
            if (!CommonUtilBean.isEmpty(mAllAccountRecords)) {
                PersistenceObject mCurrentAccount = mAllAccountRecords.get(0);
                ArrayList<PersistenceObject> mAccountDistributorArrayList =
                    (ArrayList<PersistenceObject>) mCurrentAccount.get("OrganizationDEO_AccountDistributor___ORACO__Src_OrganizationTo__ORACO__AccountDistributor_c_Tgt");

                if (null != mAccountDistributorArrayList && mAccountDistributorArrayList.size() > 0) {
                    for (PersistenceObject mAccountDistributorPO : mAccountDistributorArrayList) {
                        String mDistributorId =
                            (String) mAccountDistributorPO.get("Distributor_Id___ORACO__Tgt___ORACO__Distributor_cTo__ORACO__AccountDistributor_c");
                        // Links without a distributor id are skipped, so they never appear in the
                        // filtered list.
                        if (null != mDistributorId) {
                            mDistributorIdListForGivenAccount.add(mDistributorId);
                        }
                    }
                }

            }


            // Without distributor links the distributor list is never fetched, so whatever
            // "__ORACO__Distributor_cListOfValues" already held stays as it was.
            if (null != mDistributorIdListForGivenAccount &&
                mDistributorIdListForGivenAccount.size() > 0) {
                ArrayList<String> queryNameDistributor = new ArrayList<String>();

                // The query-name list is passed empty here, and at most 499 rows are requested
                // starting at index 0.
                fetchObjects("__ORACO__Distributor_cListOfValues", queryNameDistributor, 0, 499,
                             "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                // keep only the account's distributors that match the search text
                CollectionOfPersistenceObjects mAllDistributorRecords =
                    (CollectionOfPersistenceObjects) super.get("__ORACO__Distributor_cListOfValues");
                if (!CommonUtilBean.isEmpty(mAllDistributorRecords)) {
                    Iterator<PersistenceObject> mCurrentDistributorIterator =
                        mAllDistributorRecords.iterator();
                    while (mCurrentDistributorIterator.hasNext()) {
                        PersistenceObject mCurrentDistributorPO = mCurrentDistributorIterator.next();
                        String mCurrentDistributorId =
                            (String) mCurrentDistributorPO.get("Id");
                        String mCurrentDistributorName =
                            (String) mCurrentDistributorPO.get("RecordName");
                        // A distributor survives only if its Id belongs to the current account
                        // and, when search text is set, its RecordName contains that text; the
                        // match is case-sensitive.
                        if (!mDistributorIdListForGivenAccount.contains(mCurrentDistributorId)) {
                            mCurrentDistributorIterator.remove();
                        } else {
                            if (null != mSearchText && !mSearchText.isEmpty() &&  !mCurrentDistributorName.contains(mSearchText)){
                                mCurrentDistributorIterator.remove();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, "fetchAccountDistributor()", ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * This method fetches KPI for the current account
     */
    public void fetchAccountKpis() {
        final String LOG_METHOD = "fetchAccountKpis()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // taking the type of query to fetch from the database
        ArrayList<String> accountKpiQueryNames = new ArrayList<String>();
        accountKpiQueryNames.add("queryByAccountId");

        // fetch records from the database
        fetchObjects("__ORACO__KPIRelationship_cMaster", accountKpiQueryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        try {

            CollectionOfPersistenceObjects accountKpiCollection =
                (CollectionOfPersistenceObjects) super.get("__ORACO__KPIRelationship_cMaster");

            // When no links exist the stored collection is left untouched and the exit log is
            // skipped.
            if (CommonUtilBean.isEmpty(accountKpiCollection)) {
                return;
            }

            ArrayList<String> kpiQueryNames = new ArrayList<String>();
            kpiQueryNames.add("default");

            TypeLibrary tlib = TypeLibrary.getInstance();

            CollectionOfPersistenceObjects accountKpiMainCollection =
                new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__KPIRelationship_cMaster"));

            // Each relationship row triggers its own library fetch, so n KPI links cause n extra
            // fetches.
            for (PersistenceObject accountKpiPO : accountKpiCollection) {
                String kpiId = (String) accountKpiPO.get("__ORACO__KPILibrary_Id_c");
                if (kpiId == null || kpiId.isEmpty())
                    continue;

                // The kpiId is published to pageFlowScope before the fetch so the library query
                // can read it; it must be set again on every pass.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.kpiId}", kpiId);
                fetchObjects("__ORACO__KPILibrary_cMaster", kpiQueryNames, 0, 1, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                CollectionOfPersistenceObjects kpiLibraryCollection =
                    (CollectionOfPersistenceObjects) super.get("__ORACO__KPILibrary_cMaster");

                // A link whose library record is missing is dropped from the rebuilt collection
                // instead of being kept without a name.
                if (CommonUtilBean.isEmpty(kpiLibraryCollection)) {
                    continue;
                }

                PersistenceObject kpiLibraryObject = kpiLibraryCollection.get(0);
                accountKpiPO.putXXX("RecordName", kpiLibraryObject.get("RecordName"));
                accountKpiMainCollection.add(accountKpiPO);
            }
            // The master collection is replaced by the rebuilt one, so only links with a library
            // record and a non-empty kpiId remain.
            super.put("__ORACO__KPIRelationship_cMaster", accountKpiMainCollection);


        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }
    /**
     * This method is used to fetch KPI for the detail page
     */
    public void fetchAccountKPIDetail(){
        final String LOG_METHOD ="fetchAccountKPIDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        // taking the type of query to fetch from the database
        ArrayList<String> accountKpiQueryNames = new ArrayList<String>();
        accountKpiQueryNames.add("default");

        // fetch records from the database
        fetchObjects("__ORACO__KPIRelationship_cDetail", accountKpiQueryNames, 0, 499, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
        try{
             CollectionOfPersistenceObjects accountDetailCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__KPIRelationship_cDetail");
            
            if (CommonUtilBean.isEmpty(accountDetailCollection)) {
                return;
            }
                
            // Only the first detail row is enriched; the detail page shows a single relationship.
            PersistenceObject accountKpiPO = accountDetailCollection.get(0);
            String kpiId = (String) accountKpiPO.get("__ORACO__KPILibrary_Id_c");
            if(kpiId != null && !kpiId.isEmpty())
            {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.Id}", kpiId);
                
                ArrayList<String> kpiQueryNames = new ArrayList<String>();
                kpiQueryNames.add("default");
                
                fetchObjects("__ORACO__KPILibrary_cDetail", kpiQueryNames, 0, 1, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                CollectionOfPersistenceObjects kpiLibraryDetailCollection =
                    (CollectionOfPersistenceObjects) super.get("__ORACO__KPILibrary_cDetail");

                if (CommonUtilBean.isEmpty(kpiLibraryDetailCollection)) {
                    return;
                }
                PersistenceObject kpiLibraryPO = kpiLibraryDetailCollection.get(0);
                accountKpiPO.putXXX("RecordName", kpiLibraryPO.get("RecordName"));
                
                // The collection is stored back only when the RecordName was filled in; on any
                // earlier return it stays as fetched.
                super.put("__ORACO__KPIRelationship_cDetail", accountDetailCollection);

            }
        }catch(Exception e){
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        };
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public void deleteContractAccount(String rowKey){
        //Logger
        final String LOG_METHOD = "deleteContractAccount()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        //org acct po
        PersistenceObject contractAccount =
            _getPOFromRowKey((CollectionOfPersistenceObjects) super.get("OrganizationDetail"), rowKey);
        // The account id from the OrganizationDetail row is matched against each contract link's
        // source organization.
        String accountId= (String)contractAccount.get("PartyId");
        
        ArrayList<String> accntContractsQueryNames = new ArrayList<String>();
        PersistenceObject rowToDelete =null;
        accntContractsQueryNames.add("queryByContractId");
        fetchObjects("__ORACO__AccountContract_cMaster", accntContractsQueryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects accountContractCollection =
            (CollectionOfPersistenceObjects) super.get("__ORACO__AccountContract_cMaster");
        if(null != accountContractCollection && !accountContractCollection.isEmpty()) {
            for(int i=0;i<accountContractCollection.size();i++) {
                PersistenceObject accountContractPO = (PersistenceObject)accountContractCollection.get(i); 
                // relId is dereferenced directly, so a link row without an organization id throws
                // here, outside the try block.
                String relId = (String)accountContractPO.get("Organization_Id___ORACO__Src_OrganizationTo__ORACO__AccountContract_c");
                String isPrimary = (String)accountContractPO.get("__ORACO__IsPrimary_c");
                // The first non-primary link for the account is chosen; a missing IsPrimary flag
                // counts as not primary.
                if(relId.equals(accountId) && ("false".equals(isPrimary)||  null == isPrimary)) {
                    rowToDelete=accountContractPO;
                    break;
                } else if(relId.equals(accountId) && "true".equals(isPrimary)) {
                    AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}", CommonUtilBean.getMessageFailSafe("Header.Error1"));
                    AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}","You cannot delete the primary account of the contract");
                    AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}", "error");
                    AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}", "");
                    AdfmfJavaUtilities.setELValue("#{viewScope.alertNoActionListener}", "");
                    AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}", "");
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "showDialogsPopup", new Object[]{});
                    return; 
            }
            }
            try {
                if(null !=rowToDelete && !rowToDelete.isEmpty()){
                    rowKey =rowToDelete.getKey();
                    if (rowKey != null) 
                        super.deleteItem("__ORACO__AccountContract_cMaster", rowKey);            
                }
                // The refresh and re-fetch run even when no row was deleted, so the list is always
                // reloaded.
                providerChangeSupport.fireProviderRefresh("__ORACO__AccountContract_cMaster");
                // The contract accounts are reloaded before OrganizationDetail is refreshed, so
                // the view reads the new list.
                fetchContractAccount();
                providerChangeSupport.fireProviderRefresh("OrganizationDetail");
                AdfmfJavaUtilities.flushDataChangeEvent();
            } catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, "deleteContractAccount()", e);
            }
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public void addProductToConditions() {
        // Logger
        final String LOG_METHOD = "addProductToConditions()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            List listOfSelectedProductCatalog =
                (List) AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");
            if (null != listOfSelectedProductCatalog &&
                listOfSelectedProductCatalog.size() > 0) {
                Iterator listOfSelectedProductCatalogIterator = listOfSelectedProductCatalog.iterator();
                String conditionId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.conditionId}");
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, conditionId);
                // taking the type of query to fetch from the database
                ArrayList<String> queryNameProduct = new ArrayList<String>();
                queryNameProduct.add("default");
                // conditionId is written back unchanged so the product fetch reads the same filter
                // value.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.conditionId}", conditionId);

                // Rows are fetched under "__ORACO__ConditionProduct_c" but read back under the
                // "Master" name; both names must stay as they are for the duplicate check below.
                fetchObjects("__ORACO__ConditionProduct_c", queryNameProduct, 0, 499, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                
                CollectionOfPersistenceObjects productConditionCollection =
                    (CollectionOfPersistenceObjects) super.get("__ORACO__ConditionProduct_cMaster");
                
                // Ids of products already on the condition; a picked product whose id is in this
                // list is skipped, so no duplicate link is made.
                List<String> existingProducts = new ArrayList<String>();
                if(null != productConditionCollection && !productConditionCollection.isEmpty()) {
                    for (PersistenceObject productConditionPO :
                         productConditionCollection) {
                        String productId= (String)productConditionPO.get("Product_Id___ORACO__Tgt_ProductTo__ORACO__ConditionProduct_c");
                        
                        if(null !=  productId && !productId.isEmpty()) {
                            existingProducts.add(productId);
                        }
                    }
                }

                while (listOfSelectedProductCatalogIterator.hasNext()) {
                    // Row selected in the product picker
                    HashMap<Object, Object> mCatalogProductPickerRow =
                        (HashMap<Object, Object>) listOfSelectedProductCatalogIterator.next();
                    String acctId =
                        (String) fetchValueFromPickerRow(mCatalogProductPickerRow, "InventoryItemId");
                    // Only ids that were already on the condition before this call are checked, so
                    // the same product picked twice in one selection is added twice.
                    if(existingProducts.contains(acctId)){
                        continue;
                    }
                    TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
                    JSONObject mJSONObject = Utility.readJsonFromString("{}");
                    // Each new product gets a fresh one-element collection that is put and
                    // committed on its own, so every selection is saved separately.
                    CollectionOfPersistenceObjects mActivityCollection =
                        new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__ConditionProduct_cMaster"));

                    PersistenceObject mActivityPO =
                        new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__ConditionProduct_cMaster"),
                                              mJSONObject, true);
                    mActivityPO.setNewObject(true);
                    mActivityPO.putXXX("Product_Id___ORACO__Tgt_ProductTo__ORACO__ConditionProduct_c", acctId);
                    mActivityPO.putXXX("Condition_Id___ORACO__Src___ORACO__Condition_cTo__ORACO__ConditionProduct_c", conditionId);

                    mActivityCollection.add(mActivityPO);
                    super.put("__ORACO__ConditionProduct_cMaster", mActivityCollection);
                    // Committing per row means rows already added stay saved when a later row
                    // throws.
                    super.commitType("__ORACO__ConditionProduct_cMaster");
                    providerChangeSupport.fireProviderRefresh("__ORACO__ConditionProduct_cMaster");
                    providerChangeSupport.fireProviderRefresh("properties");
                    AdfmfJavaUtilities.flushDataChangeEvent();

                }
            }
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }
    /**
     * This method updates the item counts of the product groups and refreshes the products.
     */
    public void refreshProductCondition(){
        //Logger
        final String LOG_METHOD ="refreshProductCondition()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            // existingItemsList and the picker's id list are passed to each product group so its
            // item count can be recomputed.
            HashMap<String,String> existingItemsList =(HashMap<String,String>)AdfmfJavaUtilities.getELValue("#{applicationScope.existingItemsList}"); 
            List listOfMultipleIds=ListOfMultipleValues.getListOfMultipleIds();
            CollectionOfPersistenceObjects collections = (CollectionOfPersistenceObjects)super.get("__ORACO__ProductGroup_cMaster");

            // With no product groups nothing is committed or refreshed.
            if(null != collections && !collections.isEmpty()) {

                for (PersistenceObject pg : collections) {
                    updateItemCountForProductGroup(pg, existingItemsList, listOfMultipleIds);
                }
                // The commit and refresh target "productsCanonical", not the product group type,
                // because the groups' counts feed the product list.
                super.commitType("productsCanonical");
                providerChangeSupport.fireProviderRefresh("productsCanonical");
                AdfmfJavaUtilities.flushDataChangeEvent();
            }
        }
        catch (Exception e){
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    /**
     * This method fetches the product LOV for condition selection and populates the current condition product list
     */
    public void fetchConditionProductsLov(){
        // Logger
        final String LOG_METHOD = "fetchConditionProductsLov()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // taking the type of query to fetch from the database
        ArrayList<String> productQueryNames = new ArrayList<String>();
        productQueryNames.add("queryForSelection");
        // At most 499 selectable products are loaded before the current condition's products are
        // filled in.
        fetchObjects("productsCanonical", productQueryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        // This must run after the fetch, because it works on the freshly loaded products.
        populateCurrentConditionProductList();
        
    }
    /**
     * This method is used by pick component
     * which helps in selecting the product
     */
    
    public void selectProductsForPicker(){
        //Logger
        final String LOG_METHOD ="selectProductsForPicker()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        try{
            // The current row of the products iterator is the product the user picked; its
            // PersistenceObject is passed on to ListOfMultipleValues.addToList.
            AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.productsIterator}");
            ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
            PersistenceObject curAssortmentLinePO = (PersistenceObject)object.getInstance();
            // The method expression takes a single Object argument, matching the one-element array
            // passed to invoke.
            MethodExpression method = AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}", null,new Class[]{ Object.class });
            ELContext context = AdfmfJavaUtilities.getELContext();
            method.invoke(context, new Object[] {curAssortmentLinePO});
        }
        catch (Exception e){
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
}
