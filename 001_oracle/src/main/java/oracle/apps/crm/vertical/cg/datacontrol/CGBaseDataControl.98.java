package oracle.apps.crm.vertical.cg.datacontrol;

import java.util.ArrayList;
import java.util.Arrays;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.mobile.ui.bean.InventoryTransferObjectBean;
import oracle.apps.crm.mobile.ui.bean.InventoryTransferProduct;
import oracle.apps.crm.mobile.ui.bean.InventoryTransferTransactionType;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl
{
    /**
     * This is the runtime class, so subclasses log under their own class name.
     */
    private final Class LOG_CLASS = getClass();
    private AppUtilBean appUtilBean = new AppUtilBean();

    /**
     * This method is called to insert or update the InventoryTransferOperation in the DB
     **/
    public void insertOrUpdateAllInventoryTransferOperation()
    {
        String LOG_METHOD = "saveInventoryTransferOperationInDB()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        InventoryTransferObjectBean transferTransaction =
            (InventoryTransferObjectBean)AdfmfJavaUtilities.getELValue("#{pageFlowScope.InventoryTransferUtils.inventoryTransferObjectBean}");

        // An empty product list ends the call before any status parsing or database work. A null
        // product list or a null bean is not checked and would fail here.
        if (transferTransaction.getProducts().size() <= 0)
        {
            return;
        }

        // valueOf throws IllegalArgumentException when the stored type string does not name a
        // constant of the enum, so an unknown status never reaches the switch.
        InventoryTransferTransactionType transactionStatusType =
            InventoryTransferTransactionType.valueOf(transferTransaction.getTrsType());

        String transactionType = null;

        // This source marker is set before any branch runs, including the default branch that
        // exits early, so the page flow sees it for every transaction status.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.SourceForInventoryTransferOperation}",
                                      "RouteInvTransferViaBarCodeScanner");
        // The status both picks the direction code and decides whether rows are inserted or
        // updated. The two started states insert new rows. The two finished states update the
        // existing rows and then move the van inventory counts.
        switch (transactionStatusType)
        {
        case INVENTORY_TRANSACTION_TRANSFER_STARTED:
            transactionType = "ORA_ACO_INVTRANS_TRANSFER_OUT";
            insertInventoryTransferOperations(transferTransaction, transactionType);
            break;
        case INVENTORY_TRANSACTION_TRANSFER_FINISHED:
            transactionType = "ORA_ACO_INVTRANS_TRANSFER_OUT";
            updateInventoryTransferOperations(transferTransaction, transactionType);
            updateRouteInventoryObjects(transferTransaction,
                                        transactionType);
            break;
        case INVENTORY_TRANSACTION_RECEIVE_STARTED:
            transactionType = "ORA_ACO_INVTRANS_TRANSFER_IN";
            insertInventoryTransferOperations(transferTransaction, transactionType);
            break;
        case INVENTORY_TRANSACTION_RECEIVE_FINISHED:
            transactionType = "ORA_ACO_INVTRANS_TRANSFER_IN";
            updateInventoryTransferOperations(transferTransaction, transactionType);
            updateRouteInventoryObjects(transferTransaction,
                                        transactionType);
            break;
        default:
            return;
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * This method is called to insert the InventoryTransferOperation in the DB
     * It is called by insertOrUpdateAllInventoryTransferOperation() only and should not be called externally
     **/
    private void insertInventoryTransferOperations(InventoryTransferObjectBean transferTransaction,
                                                   String transactionType)
    {
        String LOG_METHOD = "insertInventoryTransferOperation()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        // This fetch loads the current rows into the data control, so the new rows are appended to
        // that collection and committed together with them.
        fetchObjects("__ORACO__RouteInvTransDSD_cMaster",
                     queryNames, 0, 499,
                     "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects curRouteInvTrans =
            (CollectionOfPersistenceObjects)super.get("__ORACO__RouteInvTransDSD_cMaster");

        // One new row per transferred product
        for (InventoryTransferProduct product :
             transferTransaction.getProducts())
        {
            PersistenceObject curInventoryTransferProduct = null;

            JSONObject empty = Utility.readJsonFromString("{}");
            TypeLibrary tlib = TypeLibrary.getInstance();
            // Each row is built from an empty JSON object with the type definition of the master
            // collection, and it is marked as new so the commit inserts it rather than updates it.
            curInventoryTransferProduct =
                    new PersistenceObject(tlib.getTypeDefinition("__ORACO__RouteInvTransDSD_cMaster"), empty,
                            true);
            curInventoryTransferProduct.setNewObject(true);

            // A failure while filling one product's row is logged, and that row is not added. The
            // remaining products are still processed.
            try
            {
                curInventoryTransferProduct.put("RecordName",
                                                AppUtilBean.generateRecordName());
                curInventoryTransferProduct.put("__ORACO__TransactionId_c",
                                                transferTransaction.getTrsId());
                curInventoryTransferProduct.put("__ORACO__TransactionType_c",
                                                transactionType);
                // The status column stores the numeric form of the type string. Integer.valueOf
                // throws NumberFormatException when the string is not numeric, which drops only
                // this row.
                curInventoryTransferProduct.put("__ORACO__TransactionStatus_c",
                                                Integer.valueOf(transferTransaction.getTrsType()));
                curInventoryTransferProduct.put("__ORACO__TransactionDate_c",
                                                transferTransaction.getTrsDate());
                curInventoryTransferProduct.put("__ORACO__TransactionTime_c",
                                                transferTransaction.getTrsTime());
                curInventoryTransferProduct.put("__ORACO__Product_Id_c",
                                                Long.valueOf(product.getId()));
                curInventoryTransferProduct.put("__ORACO__SellableQuantity_c",
                                                Integer.valueOf(product.getSqty()));
                curInventoryTransferProduct.put("__ORACO__TransactionQuantity_c",
                                                Integer.valueOf(product.getTqty()));
                curInventoryTransferProduct.put("__ORACO__Route_Id_c",
                                                transferTransaction.getRouteId());
                // The transfer route column is left unset when no transfer route id is present,
                // instead of being written as null.
                if (transferTransaction.getTransferRouteId() != null)
                {
                    curInventoryTransferProduct.put("__ORACO__TransferRoute_Id1_c",
                                                    transferTransaction.getTransferRouteId());
                }

                curInventoryTransferProduct.put("__ORACO__RouteInvTransSS_c",
                                                AppUtilBean.getSourceSystem());
                // Each row receives its own source system number from the generator, paired with
                // the shared source system value.
                curInventoryTransferProduct.put("__ORACO__RouteInvTransSSN_c",
                                                Integer.valueOf(AppUtilBean.generateSourceSystemNumber()));

                curRouteInvTrans.add(curInventoryTransferProduct);
            } catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            }
        }

        try
        {
            // The collection is put back before commitType, so the commit sees the new rows. If a
            // row failed earlier, the rows that succeeded are still committed.
            super.put("__ORACO__RouteInvTransDSD_cMaster", curRouteInvTrans);
            super.commitType("__ORACO__RouteInvTransDSD_cMaster");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * This method is called to update the Inventory Transfer Operations to the DB
     * It is called by insertOrUpdateAllInventoryTransferOperation() only and should not be called externally
     **/
    private void updateInventoryTransferOperations(InventoryTransferObjectBean transferTransaction,
                                                   String transactionType)
    {
        String LOG_METHOD = "updateInventoryTransferOperations()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // Fetch the rows of this transaction through the "getByTransactionId" query
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("getByTransactionId");
        // The "getByTransactionId" query reads its parameter from this page flow value, so it has
        // to be set before fetchObjects runs.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.TransactionId}", transferTransaction.getTrsId());
        // At most the rows in the range 0 to 499 are fetched, so a transaction with more rows than
        // that only has the fetched rows updated.
        fetchObjects("__ORACO__RouteInvTransDSD_cMaster",
                     queryNames, 0, 499,
                     null,
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
        CollectionOfPersistenceObjects curRouteInvTrans =
                (CollectionOfPersistenceObjects)super.get("__ORACO__RouteInvTransDSD_cMaster");

        for (PersistenceObject po : curRouteInvTrans)
        {
            try
            {
                // Every fetched row is given the same status and transfer route. Unlike the insert
                // path, a null transfer route id is written here as well.
                po.put("__ORACO__TransactionStatus_c", Integer.valueOf(transferTransaction.getTrsType()));
                po.put("__ORACO__TransferRoute_Id1_c", transferTransaction.getTransferRouteId());
            } catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            }
        }
        try {
            super.put("__ORACO__RouteInvTransDSD_cMaster", curRouteInvTrans);
            super.commitType("__ORACO__RouteInvTransDSD_cMaster");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * This method updates the van inventory count of each transferred product
     * and then refetches the route inventory objects
     **/
    private void updateRouteInventoryObjects(InventoryTransferObjectBean transferTransaction,
                                             String transactionType)
    {
        String LOG_METHOD = "updateRouteInventoryObjects()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        for (InventoryTransferProduct product :
             transferTransaction.getProducts())
        {
            // A product with a sellable quantity of zero or less ends the whole method here, so
            // later products are not counted and the route inventory refetch below does not run.
            Integer qty = product.getSqty();
            if (qty <= 0)
            {
                return;
            }
            else
            {
                // Outgoing transfers reduce the van inventory
                if ("ORA_ACO_INVTRANS_TRANSFER_OUT".equals(transactionType))
                {
                    // The count passed on is signed. For example, a sellable quantity of 5 on an
                    // outgoing transfer becomes -5, while the same quantity on an incoming
                    // transfer stays 5.
                    qty = -qty;
                }
                // The product id is passed as its decimal string, and the sellable quantity, not
                // the transaction quantity, is what moves the van inventory.
                updateVanInventoryCount(String.valueOf(product.getId()), product.getProductName(), qty,
                                        "__ORACO__SellableQuantity_c", transactionType, false);
            }
        }

        // This refetch runs only after every product has been counted, so the route inventory view
        // reflects all the changes from this transfer.
        fetchRouteInventoryObjects();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Loads the assigned assets, and, outside the master view, loads the detail of the selected
     * asset or the first one.
     */
    public void fetchAssignedAssetsObject()
    {
        String LOG_METHOD = "fetchAssignedAssetsObject()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> mAssignedAssetsByMerchId =
            new ArrayList<String>(Arrays.asList("default"));
        fetchObjects("__ORACO__AssignedAssets_cMaster", mAssignedAssetsByMerchId, 0,
                     499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects mAssetsCollection =
            (CollectionOfPersistenceObjects)super.get("__ORACO__AssignedAssets_cMaster");
        String viewType = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.viewType}");
        // Only a view type of exactly "Master" skips the detail fetch. A null, empty or any other
        // value loads the detail for one asset.
        if ((viewType == null || viewType.isEmpty()) || !viewType.equals("Master"))
        {
            // Default to the first asset when no item key is set
            String itemKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
            // The first asset's Id is used only when no item key is set and at least one asset was
            // fetched. Otherwise the key is written back unchanged, even when it is still empty.
            if (StringUtils.isEmpty(itemKey) && !CommonUtilBean.isEmpty(mAssetsCollection))
            {
                itemKey = (String)((PersistenceObject)mAssetsCollection.get(0)).get("Id");
            }
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", itemKey);
            
            ArrayList<String> assertDetailDSDQueryNames =
                new ArrayList<String>(Arrays.asList("default"));
            // The detail fetch depends on the item key written just above, so that value has to be
            // set first.
            fetchObjects("__ORACO__AssignedAssets_cDetail", assertDetailDSDQueryNames, 0,
                         499, null,
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects objects =
                (CollectionOfPersistenceObjects)super.get("__ORACO__AssignedAssets_cDetail");
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * This method is called when ContactsEdit page is launched pre-fetch lookup data to be used for "Title" field
     */
    public void fetchContactsEdit()
    {
        String LOG_METHOD = "fetchContactsEdit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // Fetch the lookup data for "Title" field
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContactTitleLookupCodes}",
                                      fetchLookupDataFromLocalDB("CONTACT_TITLE"));
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    /**
     * This method is called to fetch available countries against which search could be performed
     */
    public void filterCountryListOfValues()
    {
        String LOG_METHOD = "filterCountryListOfValues()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String mSearchString = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
        ArrayList<String> mQueryNames = new ArrayList<String>();
        // A null or empty search text leaves the query list empty, so all countries in the range 0
        // to 499 are fetched instead of a filtered search.
        if (null != mSearchString)
        {
            if (!mSearchString.isEmpty())
            {
                mQueryNames.add("simpleSearch");
            }
        }
        fetchObjects("CountriesLOV", mQueryNames, 0,
                     499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));


        // The refresh and flush push the new country list to the bound UI before the search flag
        // is reset.
        providerChangeSupport.fireProviderRefresh("CountriesLOV");
        AdfmfJavaUtilities.flushDataChangeEvent();
        
        // The search flag is reset to "n" after every filter call.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.hasSearched}", "n");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * This method is called commit the record in the DB after changes made in UI
     **/
    public void commitContactsEdit()
    {
        String LOG_METHOD = "commitContactsEdit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try
        {
            CollectionOfPersistenceObjects mContactsCollection =
                (CollectionOfPersistenceObjects)super.get("PersonDetail");
            if (null != mContactsCollection && mContactsCollection.size() > 0)
            {
                // Only the first contact in the collection is formatted. Nothing happens when the
                // collection is missing or empty.
                PersistenceObject mContactsPO = (PersistenceObject)mContactsCollection.get(0);
                if (null != mContactsPO)
                {
                    ArrayList<PersistenceObject> mPrimaryAddressCollection =
                        (ArrayList)mContactsPO.get("PrimaryAddress");
                    if (null != mPrimaryAddressCollection && mPrimaryAddressCollection.size() > 0)
                    {
                        PersistenceObject mPrimaryAddressPO = mPrimaryAddressCollection.get(0);
                        // Non-empty string parts are joined in the order line 1, line 2, city,
                        // state, country, postal code, with " ," placed between them. For example,
                        // "1 Main St", "Springfield" and "12345" give "1 Main St ,Springfield
                        // ,12345".
                        String formattedAddress = "";
                        boolean valueAdded = Boolean.FALSE;
                        if (null != mPrimaryAddressPO)
                        {
                            //Add address fields in PO to create formatted address
                            if (mPrimaryAddressPO.containsKey("AddressLine1"))
                            {
                                Object value =
                                    mPrimaryAddressPO.get("AddressLine1");
                                if (null != value && value instanceof String &&
                                    value.toString().length() > 0)
                                {
                                    formattedAddress += value;
                                    valueAdded = Boolean.TRUE;
                                }
                            }
                            if (mPrimaryAddressPO.containsKey("AddressLine2"))
                            {
                                Object value =
                                    mPrimaryAddressPO.get("AddressLine2");
                                if (null != value && value instanceof String &&
                                    value.toString().length() > 0)
                                {
                                    if (valueAdded)
                                    {
                                        formattedAddress += " ,";
                                    }
                                    formattedAddress += value;
                                    valueAdded = Boolean.TRUE;
                                }
                            }
                            if (mPrimaryAddressPO.containsKey("City"))
                            {
                                Object value = mPrimaryAddressPO.get("City");
                                if (null != value && value instanceof String &&
                                    value.toString().length() > 0)
                                {
                                    if (valueAdded)
                                    {
                                        formattedAddress += " ,";
                                    }
                                    formattedAddress += value;
                                    valueAdded = Boolean.TRUE;
                                }
                            }
                            if (mPrimaryAddressPO.containsKey("State"))
                            {
                                Object value = mPrimaryAddressPO.get("State");
                                if (null != value && value instanceof String &&
                                    value.toString().length() > 0)
                                {
                                    if (valueAdded)
                                    {
                                        formattedAddress += " ,";
                                    }
                                    formattedAddress += value;
                                    valueAdded = Boolean.TRUE;
                                }
                            }
                            if (mPrimaryAddressPO.containsKey("Country"))
                            {
                                Object value = mPrimaryAddressPO.get("Country");
                                if (null != value && value instanceof String &&
                                    value.toString().length() > 0)
                                {
                                    if (valueAdded)
                                    {
                                        formattedAddress += " ,";
                                    }
                                    formattedAddress += value;
                                    valueAdded = Boolean.TRUE;
                                }
                            }
                            if (mPrimaryAddressPO.containsKey("PostalCode"))
                            {
                                Object value =
                                    mPrimaryAddressPO.get("PostalCode");
                                if (null != value && value instanceof String &&
                                    value.toString().length() > 0)
                                {
                                    if (valueAdded)
                                    {
                                        formattedAddress += " ,";
                                    }
                                    formattedAddress += value;
                                    valueAdded = Boolean.TRUE;
                                }
                            }
                        }
                        // When no part holds text, FormattedAddress is left as it was and is not
                        // cleared.
                        if (valueAdded)
                        {
                            mPrimaryAddressPO.put("FormattedAddress",
                                                  formattedAddress);
                        }
                    }


                    //Build the formatted mobile number from country code, area code and number; empty parts are set to null
                    String formattedMobileNumber = "";
                    boolean mobileValueAdded = Boolean.FALSE;
                    if (mContactsPO.containsKey("MobileCountryCode"))
                    {
                        Object value = mContactsPO.get("MobileCountryCode");
                        if (null != value && value instanceof String && value.toString().length() > 0)
                        {
                            // A country code alone does not mark the number as present. For
                            // example, only "1" leaves FormattedMobileNumber null, while "1",
                            // "555" and "1234567" give "+1 (555) 1234567".
                            formattedMobileNumber += "+" + value;
                        }
                        else
                        {
                            // Empty or non-string parts are stored as null so that blank values
                            // are not saved as empty strings.
                            mContactsPO.put("MobileCountryCode", null);
                        }
                    }
                    if (mContactsPO.containsKey("MobileAreaCode"))
                    {
                        Object value = mContactsPO.get("MobileAreaCode");
                        if (null != value && value instanceof String && value.toString().length() > 0)
                        {
                            formattedMobileNumber += " (" + value + ") ";
                            mobileValueAdded = Boolean.TRUE;
                        }
                        else
                        {
                            mContactsPO.put("MobileAreaCode", null);
                        }
                    }
                    if (mContactsPO.containsKey("MobileNumber"))
                    {
                        Object value = mContactsPO.get("MobileNumber");
                        if (null != value && value instanceof String && value.toString().length() > 0)
                        {
                            formattedMobileNumber += value;
                            mobileValueAdded = Boolean.TRUE;
                        }
                        else
                        {
                            mContactsPO.put("MobileNumber", null);
                        }
                    }
                    // Unlike the address, the formatted mobile number is always written, and it is
                    // set to null when neither the area code nor the number holds text.
                    if (mobileValueAdded)
                    {
                        mContactsPO.put("FormattedMobileNumber",
                                        formattedMobileNumber);
                    }
                    else
                    {
                        mContactsPO.put("FormattedMobileNumber", null);
                    }


                    //Build the formatted work phone number from country code, area code and number; empty parts are set to null
                    String formattedWorkNumber = "";
                    boolean workValueAdded = Boolean.FALSE;
                    if (mContactsPO.containsKey("WorkPhoneCountryCode"))
                    {
                        Object value = mContactsPO.get("WorkPhoneCountryCode");
                        if (null != value && value instanceof String && value.toString().length() > 0)
                        {
                            // This follows the same rules as the mobile number. For example, "44",
                            // "20" and "7946000" give "+44 (20) 7946000", and a country code alone
                            // gives null.
                            formattedWorkNumber += "+" + value;
                        }
                        else
                        {
                            mContactsPO.put("WorkPhoneCountryCode", null);
                        }
                    }
                    if (mContactsPO.containsKey("WorkPhoneAreaCode"))
                    {
                        Object value = mContactsPO.get("WorkPhoneAreaCode");
                        if (null != value && value instanceof String && value.toString().length() > 0)
                        {
                            formattedWorkNumber += " (" + value + ") ";
                            workValueAdded = Boolean.TRUE;
                        }
                        else
                        {
                            mContactsPO.put("WorkPhoneAreaCode", null);
                        }
                    }
                    if (mContactsPO.containsKey("WorkPhoneNumber"))
                    {
                        Object value = mContactsPO.get("WorkPhoneNumber");
                        if (null != value && value instanceof String && value.toString().length() > 0)
                        {
                            formattedWorkNumber += value;
                            workValueAdded = Boolean.TRUE;
                        }
                        else
                        {
                            mContactsPO.put("WorkPhoneNumber", null);
                        }
                    }
                    if (workValueAdded)
                    {
                        mContactsPO.put("FormattedWorkPhoneNumber",
                                        formattedWorkNumber);
                    }
                    else
                    {
                        mContactsPO.put("FormattedWorkPhoneNumber", null);
                    }
                    
                    //Set null in case "Title" field is empty
                    if (mContactsPO.containsKey("Title"))
                    {
                        Object value = mContactsPO.get("Title");
                        // A Title that is missing, non-string or empty is stored as null, while a
                        // key that is absent is left untouched.
                        if (null == value || !(value instanceof String) ||
                            value.toString().length() <= 0)
                        {
                            mContactsPO.put("Title", null);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * This method is called when ContactsEdit page is launched to fetch the contact
     * and the list of countries
     */
    public void loadContactsEditObject()
    {
        String LOG_METHOD = "fetchAndCreateContactsWithChildObject()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String mContactPartyId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
        ArrayList<String> mQueryNames = new ArrayList<String>();
        mQueryNames.add("default");
        // Only one contact row, in the range 0 to 1, is fetched for editing.
        fetchObjects("PersonDetail", mQueryNames, 0,
                     1, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        ArrayList<String> queryNames = new ArrayList<String>();
        // An empty query list fetches the unfiltered country list for the edit page.
        fetchObjects("CountriesLOV", queryNames, 0,
                     499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
}
