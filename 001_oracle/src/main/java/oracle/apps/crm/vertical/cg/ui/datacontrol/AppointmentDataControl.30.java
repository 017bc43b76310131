package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.el.ELContext;
import javax.el.MethodExpression;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ListOfMultipleValues;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class AppointmentDataControl extends CGBaseDataControl {

    private final Class LOG_CLASS = this.getClass();

  @Override
  public void changeShipmentStatus(CollectionOfPersistenceObjects shipmentCollection,
                                   PersistenceObject currentShipment) {
    super.changeShipmentStatus(shipmentCollection, currentShipment);
  }

  @Override
  public void fetchOrganizationMaster() {
      super.fetchOrganizationMaster();
  }

    /**
     * Builds, for every account, the set of sales product ids from its mandatory promotions and
     * stores the result as one JSON object in the offline cache under MANDATORY_ACC_PROMO_PRODUCT.
     * Each key is a party id and each value is a comma-separated product id string. Any exception
     * is logged and swallowed, so a failure partway through leaves the preference as it was.
     */
    public void populateMandatoryPromotionProductsForAcount() {
        final String LOG_METHOD = "populateMandatoryPromotionProductsForAcount()";
        
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        try {
            HashMap<String, String> mAccountToProductIdHashMap = new HashMap<String, String>();
            JSONObject mAccountToProductIdJSON = new JSONObject();
            ArrayList<String> queryNames = new ArrayList<String>();
            
            // The account query list is empty, unlike the per-account fetches below, which pass
            // "default". Rows 0 to 499 are requested.
            fetchObjects("OrganizationFewerDetail", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        
            CollectionOfPersistenceObjects mAllAccountRecords = (CollectionOfPersistenceObjects) super.get("OrganizationFewerDetail");
            
            if (!CommonUtilBean.isEmpty(mAllAccountRecords)) {
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "*********** Found Accounts ***********");
                for (PersistenceObject mCurrentAccount : mAllAccountRecords) {
                    ArrayList<String> mPromotionProductIdArrayList = new ArrayList<String>();
                    String mAccountId = (String) mCurrentAccount.get("PartyId");
                    
                    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Processing Account :: " + mAccountId);
                    
                    // The account promotion query reads the account id from page flow scope, so it
                    // is set before each fetch. After the loop the scope still holds the last
                    // account processed.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", mAccountId);
                    
                    ArrayList<String> queryNamesAccountPromotion = new ArrayList<String>();
                    queryNamesAccountPromotion.add("default");
                    
                    fetchObjects("__ORACO__AccountPromotion_cMaster", queryNamesAccountPromotion, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    
                    CollectionOfPersistenceObjects mAccountPromotionCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__AccountPromotion_cMaster");

                    if (!CommonUtilBean.isEmpty(mAccountPromotionCollection)) {
                        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "*********** Found Promotions *********** for Account :: " + mAccountId);
                        for (PersistenceObject mCurrentAccountPromotion : mAccountPromotionCollection) {
                            String mPromotionId = (String) mCurrentAccountPromotion.get("Promotion_Id___ORACO__Tgt___ORACO__Promotion_cTo__ORACO__AccountPromotion_c");

                            // The promotion detail query reads the promotion id from page flow
                            // scope, so it must be set before each detail fetch. After the loop
                            // the scope still holds the last promotion processed.
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.promotionId}", mPromotionId);
                            fetchObjects("__ORACO__Promotion_cDetail", queryNamesAccountPromotion, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                            CollectionOfPersistenceObjects mPromotionDetailCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__Promotion_cDetail");

                            if (!CommonUtilBean.isEmpty(mPromotionDetailCollection)) {
                                // The detail fetch asks for rows 0 to 1 and only the first row is
                                // read.
                                PersistenceObject mPromotionDetailPO = (PersistenceObject) mPromotionDetailCollection.get(0);
                                String mMandatoryFlag = (String) mPromotionDetailPO.get("__ORACO__MandatoryFlag_c");

                                // Only promotions whose mandatory flag is the string "true", in
                                // any letter case, contribute products. A null flag or any other
                                // value skips the promotion.
                                if (null != mMandatoryFlag && "true".equalsIgnoreCase(mMandatoryFlag)) {
                                    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "*********** Found Mandatory Promotions *********** for Account :: " + mAccountId);
                                    ArrayList<PersistenceObject> mPromotionProductCollection = (ArrayList<PersistenceObject>) mPromotionDetailPO.get("__ORACO__PromotionProductCollection_c");
                                    if (null != mPromotionProductCollection && mPromotionProductCollection.size() > 0) {
                                        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Processing Promotion Product for Promotion :: " + mPromotionId);
                                        for (int i = 0; i < mPromotionProductCollection.size(); i++) {
                                            PersistenceObject mPromotionProductPO = mPromotionProductCollection.get(i);
                                            String mSalesProductId = (String) mPromotionProductPO.get("__ORACO__SalesProduct_Id_c");
                                            // A product that appears in several mandatory
                                            // promotions of the same account is kept once. Order
                                            // of first appearance is preserved in the stored list.
                                            if (!mPromotionProductIdArrayList.contains(mSalesProductId)) {
                                                mPromotionProductIdArrayList.add(mSalesProductId);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    StringBuilder mStringBuilder = new StringBuilder();
                    if (null != mPromotionProductIdArrayList && mPromotionProductIdArrayList.size() > 0) {
                        for (String mPromotionProductId : mPromotionProductIdArrayList) {
                            mStringBuilder.append(mPromotionProductId);
                            mStringBuilder.append(",");
                        }
                    }
                    if (null != mStringBuilder && mStringBuilder.length() != 0) {
                        // The trailing comma from the loop above is removed, so the stored value
                        // is a plain comma-separated list, e.g. "P1,P2". An account whose
                        // mandatory promotions yield no products gets no entry at all.
                        mAccountToProductIdHashMap.put(mAccountId, mStringBuilder.deleteCharAt(mStringBuilder.length() - 1).toString());
                    }

                }
            }
            OfflineCache mOfflineCache = new OfflineCache();
            if (null != mAccountToProductIdHashMap && mAccountToProductIdHashMap.size() > 0) {
                for (Map.Entry<String, String> AccountToProductIdKeyValue : mAccountToProductIdHashMap.entrySet()) {
                    String mKey = AccountToProductIdKeyValue.getKey();
                    String mValue = AccountToProductIdKeyValue.getValue();
                    
                    mAccountToProductIdJSON.put(mKey,mValue);
                    
                }
                mOfflineCache.addPreference("MANDATORY_ACC_PROMO_PRODUCT", mAccountToProductIdJSON.toString());

            } else {
                // With no account-to-product pairs the preference is written as null rather than
                // left unchanged, so a value stored by an earlier run does not survive a run that
                // finds nothing.
                mOfflineCache.addPreference("MANDATORY_ACC_PROMO_PRODUCT", null);
            }
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    public void fetchProductLov() {
        final String LOG_METHOD = "fetchProductLov()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> resolutionDetailQueryNames = new ArrayList<String>();
        
        resolutionDetailQueryNames.add("default");
        
        fetchObjects("productsSelectOneListOfValues", resolutionDetailQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
        CollectionOfPersistenceObjects mconditionDetailCollection = (CollectionOfPersistenceObjects) super.get("productsSelectOneListOfValues");
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }

    /**
     * Builds the contract template list of values limited to templates linked to the current
     * account's clusters. The chain runs account to clusters, clusters to template ids, then
     * filters all templates by those ids.
     */
    public void fetchCGContractTemplate() {
        final String LOG_METHOD = "fetchCGContractTemplate()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> accountClusterQueryNames = new ArrayList<String>();
        accountClusterQueryNames.add("queryByAccountId");

        ArrayList<String> clusterTemplateQueryNames = new ArrayList<String>();
        clusterTemplateQueryNames.add("queryByclusterId");
        
        ArrayList<String> templateQueryNames = new ArrayList<String>();
        templateQueryNames.add("default");
        
        TypeLibrary tlib = TypeLibrary.getInstance();
        
        CollectionOfPersistenceObjects mainCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__CGContractTemplate_cSelectOneLov"));
        
        Set<String> clusterId = new HashSet<String>();
        Set<String> templateId = new HashSet<String>();
        
        
        
        try {
            fetchObjects("__ORACO__AccountCluster_cMaster", accountClusterQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects accountClusterCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__AccountCluster_cMaster");
            // With no clusters for the account the method returns early. The list of values is
            // then not replaced and keeps whatever the fetch left in it.
            if (CommonUtilBean.isEmpty(accountClusterCollection)) {return;}
            for(PersistenceObject accountClusterPO: accountClusterCollection){
                clusterId.add((String) accountClusterPO.get("Cluster_Id___ORACO__Tgt___ORACO__Cluster_cTo__ORACO__AccountCluster_c"));
            }
            
            for(String id: clusterId){
                
                // The cluster template query reads the cluster id from page flow scope, so the id
                // must be set before each fetch.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.clusterId}", id);
                
                fetchObjects("__ORACO__CTemplateCluster_cMaster", clusterTemplateQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects clusterTemplateCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__CTemplateCluster_cMaster");
                // The first cluster with no templates ends the whole method. Templates already
                // gathered from earlier clusters are dropped, and the list of values is not
                // replaced.
                if (CommonUtilBean.isEmpty(clusterTemplateCollection)) { return;}
                for(PersistenceObject clusterTemplatePO: clusterTemplateCollection){
                    templateId.add((String) clusterTemplatePO.get("CGContractTemplate_Id___ORACO__Src___ORACO__CGContractTemplate_cTo__ORACO__CTemplateCluster_c"));
                }
                
            }
            fetchObjects("__ORACO__CGContractTemplate_cSelectOneLov", templateQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            
            CollectionOfPersistenceObjects mtemplateCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__CGContractTemplate_cSelectOneLov");
            
            if (CommonUtilBean.isEmpty(mtemplateCollection)) {return;}
            
            for (PersistenceObject templatePO : mtemplateCollection) {
                String contractTemplateId = (String) templatePO.get("Id");
                if(templateId.contains(contractTemplateId)){
                     mainCollection.add(templatePO);
                }
                
            }
            
            // This replaces the fetched collection with the filtered one under the same name. The
            // refresh and flush that follow make bound UI components pick up the new contents.
            super.put("__ORACO__CGContractTemplate_cSelectOneLov", mainCollection);
            providerChangeSupport.fireProviderRefresh("__ORACO__CGContractTemplate_cSelectOneLov");
            AdfmfJavaUtilities.flushDataChangeEvent();
                     
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    public void fetchConditionTemplate() {
        final String LOG_METHOD = "fetchConditionTemplate()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> templateQueryNames = new ArrayList<String>();
        
        templateQueryNames.add("default");
        
        fetchObjects("__ORACO__ConditionTemplate_cSelectOneLov", templateQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }

    public void fetchFunds() {

        final String LOG_METHOD = "fetchFunds()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> resolutionDetailQueryNames = new ArrayList<String>();
        
        resolutionDetailQueryNames.add("default");
        
        fetchObjects("primaryFundSelectOneListOfValues", resolutionDetailQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }


    public void fetchProductGroupLov() {
        final String LOG_METHOD = "fetchProductGroupLov()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> resolutionDetailQueryNames = new ArrayList<String>();
        
        resolutionDetailQueryNames.add("default");
        
        fetchObjects("productGroupSelectOneListOfValues", resolutionDetailQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
        CollectionOfPersistenceObjects mconditionDetailCollection = (CollectionOfPersistenceObjects) super.get("productGroupSelectOneListOfValues");
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }

    /**
     * Links every selected account to the contract whose id is in pageFlowScope.filterObjectID.
     * Accounts already linked to that contract are skipped. Each new link is committed on its own,
     * so an exception on one row leaves earlier rows committed.
     */
    public void addAccntToContracts() {
        final String LOG_METHOD = "addAccntToContracts()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            List listOfSelectedProductCatalog =
                (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");

            if (null != listOfSelectedProductCatalog && listOfSelectedProductCatalog.size() > 0) {
                Iterator listOfSelectedProductCatalogIterator = listOfSelectedProductCatalog.iterator();
                String contractId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.filterObjectID}");
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, contractId);
                ArrayList<String> queryNameAccount = new ArrayList<String>();
                queryNameAccount.add("queryByContractId");
                // The account contract query reads the contract id from page flow scope.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractId}", contractId);

                // The fetch is issued under "__ORACO__AccountContract_c", but the result is read
                // from "__ORACO__AccountContract_cMaster".
                fetchObjects("__ORACO__AccountContract_c", queryNameAccount, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects accntContractCollection =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__AccountContract_cMaster");
                List<String> existingAccounts = new ArrayList<String>();
                if (null != accntContractCollection && !accntContractCollection.isEmpty()) {
                    for (PersistenceObject accntContractPO : accntContractCollection) {
                        String accountId = (String) accntContractPO.get("Organization_Id___ORACO__Src_OrganizationTo__ORACO__AccountContract_c");
                        if (null != accountId && !accountId.isEmpty()) {
                            existingAccounts.add(accountId);
                        }
                    }
                }


                while (listOfSelectedProductCatalogIterator.hasNext()) {
                    HashMap<Object, Object> mCatalogProductPickerRow =
                        (HashMap<Object, Object>)listOfSelectedProductCatalogIterator.next();

                    String acctId =
                        (String)fetchValueFromPickerRow(mCatalogProductPickerRow, "PartyId");
                    // Skipping ids already linked avoids creating a second link row for the same
                    // account and contract. Duplicates within the selection itself are not
                    // filtered, because new ids are never added to existingAccounts.
                    if (existingAccounts.contains(acctId)) {
                        continue;
                    }

                    TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
                    JSONObject mJSONObject = Utility.readJsonFromString("{}");
                    CollectionOfPersistenceObjects mActivityCollection =
                        new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__AccountContract_cMaster"));
                    // Each link starts from an empty JSON object and is marked new, so the commit
                    // treats it as an insert.
                    PersistenceObject mActivityPO =
                        new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__AccountContract_cMaster"),
                                              mJSONObject,
                                              Boolean.valueOf(true));
                    mActivityPO.setNewObject(true);


                    mActivityPO.putXXX("Organization_Id___ORACO__Src_OrganizationTo__ORACO__AccountContract_c",
                                       acctId);

                    mActivityPO.putXXX("CGContract_Id___ORACO__Tgt___ORACO__CGContract_cTo__ORACO__AccountContract_c",
                                       contractId);

                    mActivityCollection.add(mActivityPO);

                    // Each iteration puts a one-row collection and commits it before moving on, so
                    // every selected account gets its own commit.
                    super.put("__ORACO__AccountContract_cMaster", mActivityCollection);
                    super.commitType("__ORACO__AccountContract_cMaster");
                    providerChangeSupport.fireProviderRefresh("__ORACO__AccountContract_cMaster");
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
     * Reads accounts from the local store only, ignoring the data fetch policy used elsewhere. The
     * query name list is left empty.
     */
    public void fetchContractAccountLovs() {
        final String LOG_METHOD = "fetchContractAccountLovs()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<String> queryNames = new ArrayList<String>();
        fetchObjects("OrganizationMaster", queryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.LOCAL);

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }


    /**
     * Passes the current OrganizationIterator row to the addToList method bound in application
     * scope. The cast fails with an exception, which is then logged, if the row is not a
     * ConcreteJavaMapObject.
     */
    public void selectItemsForContractAccountPicker() {
        final String LOG_METHOD = "selectItemsForContractAccountPicker()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            AmxIteratorBinding ib =
                (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.OrganizationIterator}");


            ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
            PersistenceObject curAssortmentLinePO = (PersistenceObject)object.getInstance();

            MethodExpression method =
                AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}",
                                                       null,
                                                       new Class[] { Object.class });
            ELContext context = AdfmfJavaUtilities.getELContext();
            method.invoke(context, new Object[] { curAssortmentLinePO });

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Updates item counts on each cached product group from the existing items map and the
     * multiple selection ids. It then commits and refreshes "OrganizationMaster", not the product
     * group type it iterates. When no product groups are cached, nothing is committed or
     * refreshed.
     */
    public void refreshOrganization() {
        final String LOG_METHOD = "refreshOrganization()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            HashMap<String, String> existingItemsList =
                (HashMap<String, String>)AdfmfJavaUtilities.getELValue("#{applicationScope.existingItemsList}");

            List listOfMultipleIds = ListOfMultipleValues.getListOfMultipleIds();
           
            CollectionOfPersistenceObjects collections =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ProductGroup_cMaster");
            if (null != collections && !collections.isEmpty()) {

                for (PersistenceObject pg : collections) {

                    updateItemCountForProductGroup(pg, existingItemsList, listOfMultipleIds);

                }

                super.commitType("OrganizationMaster");
                providerChangeSupport.fireProviderRefresh("OrganizationMaster");
                AdfmfJavaUtilities.flushDataChangeEvent();

            }


        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    /**
     * Always reads the configuration from the remote source and only the first row. Returns null
     * when the fetch yields no rows.
     */
    public PersistenceObject getObjectConfigObjectPO(){
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        fetchObjects("__ORACO__ObjConfig_cCanonical", queryNames, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
        CollectionOfPersistenceObjects configObjectColl = (CollectionOfPersistenceObjects)super.get("__ORACO__ObjConfig_cCanonical");
        if(!CommonUtilBean.isEmpty(configObjectColl)){
            return (PersistenceObject)configObjectColl.get(0);
        }
        return null;
    }

}
