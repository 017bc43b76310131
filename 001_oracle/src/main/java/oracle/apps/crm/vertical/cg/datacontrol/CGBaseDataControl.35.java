package oracle.apps.crm.vertical.cg.datacontrol;

import java.util.ArrayList;
import java.util.Iterator;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

public class CGBaseDataControl extends BaseMobileDataControl {

    /**
     * Fires the provider refresh and flushes data change events only when
     * applicationScope.tabletAccess is exactly "Y"; any other value, including null, does nothing.
     */
    private void refreshShapeTypeAndFlushChangesForTablet(String pShapeTypeName) {
        String tabletAccess =
                (String)AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");
        if ("Y".equals(tabletAccess)) {
            providerChangeSupport.fireProviderRefresh(pShapeTypeName);
            AdfmfJavaUtilities.flushDataChangeEvent();
        }
    }

    protected String getListPriceFromPricebook(String accId, String skuId) {

        PersistenceObject curAccount = null;
        PersistenceObject priceBookPO = null;
        // The partyId EL value must be set before the fetch, since the OrganizationDetail query
        // reads it; whatever value was there before is overwritten.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accId);

        /*
        * Fetch Account details from OrganizationDetail object.
        */
        ArrayList<String> queryNames = new ArrayList<String>();
        // Demo mode passes an empty query list, so no named query is applied; otherwise the
        // "default" query is used. Every fetch in this class reads at most rows 0 to 499.
        if (!isDemoMode())
            queryNames.add("default");
        fetchObjects("OrganizationDetail", queryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects accountCollection =
            (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
        // An empty account collection makes get(0) fail here; unlike getUOMFromProdAssortment,
        // this method does not return null first.
        curAccount = (PersistenceObject)accountCollection.get(0);

        // priceBookId goes into page flow scope so the searchByPriceBookId fetch below can read
        // it.
        String priceBookId = (String)curAccount.get("OrganizationDEO___ORACO__PriceBook_Id_c");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.priceBookId}", priceBookId);

        /*
        * Fetch PriceBook Headers and items of current Account
        */
        CollectionOfPersistenceObjects priceBookCollection = null;
        // A null PriceBook id throws here. An empty id skips the price book fetch, and the method
        // returns null.
        if (!priceBookId.isEmpty()) {
            ArrayList<String> priceBookQueryNames = new ArrayList<String>();
            if (!isDemoMode())
                priceBookQueryNames.add("searchByPriceBookId");
            fetchObjects("priceBookHeadersMaster", priceBookQueryNames, 0, 499,
                         "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            priceBookCollection =
                    (CollectionOfPersistenceObjects)super.get("priceBookHeadersMaster");

        }


        String listPrice = null;

        // Only the first price book header is used; any further headers are ignored.
        if (null != priceBookCollection && priceBookCollection.size() > 0) {

            priceBookPO = (PersistenceObject)priceBookCollection.get(0);
            if (null != priceBookPO && priceBookPO.size() > 0) {
                ArrayList<PersistenceObject> priceBookItemCollection =
                    (ArrayList<PersistenceObject>)priceBookPO.get("PriceBookItem");

                if (null != priceBookItemCollection && priceBookItemCollection.size() > 0) {

                    Iterator iterator = priceBookItemCollection.iterator();

                    // Take the list price of the first price book item for the given SKU
                    while (iterator.hasNext()) {

                        PersistenceObject mpriceBookItem = (PersistenceObject)iterator.next();
                        String productId = (String)mpriceBookItem.get("InvItemId");
                        // Calling equals on the item's id means an item with a null InvItemId
                        // throws rather than being skipped.
                        if (productId.equals(skuId)) {
                            // The first matching item wins, so a SKU listed twice yields the price
                            // of its first entry. Null comes back when no item matches.
                            listPrice = (String)mpriceBookItem.get("ListPrice");
                            break;
                        }
                    }
                }
            }
        }
        return listPrice;
    }

    /**
     * The account comes from applicationScope.inventoryAccountId, not from a parameter. Returns
     * the legal entity id of the first assortment line whose SKU matches productId, or null when
     * there is no assortment or no match.
     */
    protected String getLegalEntityFromProdAssortment(String productId) {

        PersistenceObject curAccount = null;
        PersistenceObject curProdAssortment = null;
        String accountId =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
        ArrayList<String> queryNames = new ArrayList<String>();
        if (!isDemoMode())
            queryNames.add("default");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
        fetchObjects("OrganizationDetail", queryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects accountCollection =
            (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
        // There is no empty check before get(0), so an account lookup that returns no rows throws.
        curAccount = (PersistenceObject)accountCollection.get(0);
        String curAccountName = (String)curAccount.get("OrganizationName");
        String prodAssortmentId =
            (String)curAccount.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.prodAssortmentId}", prodAssortmentId);
        /*
        * Fetch Product Assortment object based on accountid
        */
        ArrayList<String> prodAssortmentQueryNames = new ArrayList<String>();
        if (!isDemoMode())
            prodAssortmentQueryNames.add("default");
        // AccountId must be in page flow scope before this fetch; the assortment is chosen by
        // account, and the prodAssortmentId set above is not what this fetch filters on.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", accountId);
        fetchObjects("__ORACO__ProductAssortment_cDetail", prodAssortmentQueryNames, 0, 499,
                     "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects prodAssortmentCollection =
            (CollectionOfPersistenceObjects)super.get("__ORACO__ProductAssortment_cDetail");

        if (null != prodAssortmentCollection && !prodAssortmentCollection.isEmpty()) {

            // Only the first assortment returned for the account is searched.
            curProdAssortment = (PersistenceObject)prodAssortmentCollection.get(0);

            String curProdAssortmentId = null;

            curProdAssortmentId = (String)curProdAssortment.get("Id");
            ArrayList<String> prodAssortmentLineQueryNames = new ArrayList<String>();
            if (!isDemoMode())
                prodAssortmentLineQueryNames.add("default");
            // productAssortmentId must be set before the line fetch so that the lines belong to
            // this assortment.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.productAssortmentId}",
                                          curProdAssortmentId);
            fetchObjects("__ORACO__ProdAssortmentLine_cMaster", prodAssortmentLineQueryNames, 0, 499,
                         "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects prodAssortmentLineCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ProdAssortmentLine_cMaster");

            String legalEntity = null;
            if (null != prodAssortmentLineCollection) {

                for (int i = 0; i < prodAssortmentLineCollection.size(); i++) {

                    PersistenceObject prodAssortmentPO =
                        (PersistenceObject)prodAssortmentLineCollection.get(i);
                    String currentSKUId =
                        (String)prodAssortmentPO.get("__ORACO__SKU_Id_c");
                    // A line with a null SKU id throws here; the first matching line decides the
                    // result.
                    if (currentSKUId.equals(productId)) {
                        legalEntity =
                                (String)prodAssortmentPO.get("__ORACO__LegalEntity_Id_c");
                        break;
                    }
                }
            }

            return legalEntity;
        }
        
        return null;
    }

    /**
     * Follows the same account and assortment lookup as getLegalEntityFromProdAssortment, but
     * returns null at once when a collection is empty. The lines are fetched with the
     * queryContainerAssLines query instead of "default".
     */
    protected String getUOMFromProdAssortment(String productId) {
        PersistenceObject curAccount = null;
        PersistenceObject curProdAssortment = null;
        String accountId =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
        ArrayList<String> queryNames = new ArrayList<String>();
        if (!isDemoMode())
            queryNames.add("default");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
        fetchObjects("OrganizationDetail", queryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects accountCollection =
            (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
        // This guard keeps get(0) from failing when the account lookup finds nothing.
        if (CommonUtilBean.isEmpty(accountCollection)) {
            return null;
        }
        curAccount = (PersistenceObject)accountCollection.get(0);
        String curAccountName = (String)curAccount.get("OrganizationName");
        String prodAssortmentId =
            (String)curAccount.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.prodAssortmentId}", prodAssortmentId);
        /*
        * Fetch Product Assortment object based on accountid
        */
        ArrayList<String> prodAssortmentQueryNames = new ArrayList<String>();
        if (!isDemoMode())
            prodAssortmentQueryNames.add("default");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", accountId);
        fetchObjects("__ORACO__ProductAssortment_cDetail", prodAssortmentQueryNames, 0, 499,
                     "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects prodAssortmentCollection =
            (CollectionOfPersistenceObjects)super.get("__ORACO__ProductAssortment_cDetail");

        if (CommonUtilBean.isEmpty(prodAssortmentCollection)) {
            return null;
        }


        curProdAssortment = (PersistenceObject)prodAssortmentCollection.get(0);


        String curProdAssortmentId = null;

        curProdAssortmentId = (String)curProdAssortment.get("Id");
        ArrayList<String> prodAssortmentLineQueryNames = new ArrayList<String>();
        if (!isDemoMode())
            prodAssortmentLineQueryNames.add("queryContainerAssLines");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.productAssortmentId}", curProdAssortmentId);
        fetchObjects("__ORACO__ProdAssortmentLine_cMaster", prodAssortmentLineQueryNames, 0, 499,
                     "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects prodAssortmentLineCollection =
            (CollectionOfPersistenceObjects)super.get("__ORACO__ProdAssortmentLine_cMaster");

        String uom = null;
        if (!CommonUtilBean.isEmpty(prodAssortmentLineCollection)) {

            for (int i = 0; i < prodAssortmentLineCollection.size(); i++) {

                PersistenceObject prodAssortmentPO =
                    (PersistenceObject)prodAssortmentLineCollection.get(i);
                String currentSKUId =
                    (String)prodAssortmentPO.get("__ORACO__SKU_Id_c");
                if (currentSKUId.equals(productId)) {
                    // The UOM of the first line with a matching SKU is returned; null means the
                    // line was missing or the value was unset.
                    uom = (String)prodAssortmentPO.get("__ORACO__UOMValue_c");
                    break;
                }
            }
        }

        return uom;
    }
}
