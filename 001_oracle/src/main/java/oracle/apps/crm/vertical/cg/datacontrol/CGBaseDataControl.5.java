package oracle.apps.crm.vertical.cg.datacontrol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {

    private final Class LOG_CLASS = this.getClass();

    public static final ResourceBundle resourceBundle =
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    /**
     * Adds the given balance to the existing balance of the container class and
     * commits the sum in the transient data of the container class table.
     */
    public void commitCurrentBalanceForContainerClass(String pContainerClassId ,
                                                      String pCurrentBalance) {
        final String LOG_METHOD = "commitCurrentBalanceForContainerClass()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS , LOG_METHOD);
        try {

            if (null == pCurrentBalance || pCurrentBalance.isEmpty()) {
                pCurrentBalance = "0";
            }
            // The existing balance is read before the container class row is refetched below. A
            // null or empty result counts as zero, so the first commit just stores the given
            // balance.
            String existingBalance = fetchCurrentBalanceForContainerClass(pContainerClassId);
            if (null == existingBalance || existingBalance.isEmpty()) {
                existingBalance = "0";
            }
            Integer currentBalance =
                (Integer.parseInt(pCurrentBalance) + Integer.parseInt(existingBalance));
            pCurrentBalance = currentBalance.toString();
            // The "default" query on the container class master reads its id from this page flow
            // variable. It has to be set before fetchObjects, or the query runs against whatever
            // id was set last.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContainerClassId}" ,
                                          pContainerClassId);
            ArrayList<String> mQueryNamesContainerBalance = new ArrayList<String>();
            mQueryNamesContainerBalance.add("default");
            // Fetches at most one row (offset 0, size 1). Only the first row is updated.
            fetchObjects("__ORACO__ContainerClass_cMaster" , mQueryNamesContainerBalance , 0 , 1 ,
                         "default" ,
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects containerClassCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ContainerClass_cMaster");
            if (!CommonUtilBean.isEmpty(containerClassCollection)) {
                final PersistenceObject containerClassPO =
                    (PersistenceObject)containerClassCollection.get(0);
                // Replaces the row's whole transient data with a one-key JSON object. Any other
                // keys stored there before are lost.
                containerClassPO.put("__transientData" ,
                                     JSONOfTransient("CurrentBalance" , pCurrentBalance));
                super.put("__ORACO__ContainerClass_cMaster" , containerClassCollection);
                // The collection is put back before commitType so that the commit sees the updated
                // row. An empty fetch commits nothing.
                super.commitType("__ORACO__ContainerClass_cMaster" , false);
            }


        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS , LOG_METHOD , ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS , LOG_METHOD);
    }

    private String JSONOfTransient(String key , String value) {
        try {
            final String LOG_METHOD = "JSONOfTransient()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS , LOG_METHOD);
            String mTransientValue = null;
            JSONObject mCurrentBalanceJSONObj = new JSONObject();
            mCurrentBalanceJSONObj.put(key , value);
            mTransientValue = mCurrentBalanceJSONObj.toString();
            CommonLoggingUtils.logMethodExit(LOG_CLASS , LOG_METHOD);
            return mTransientValue;
        } catch (Throwable undeclared$) {
            // Any throwable, checked ones included, is passed on to the caller unchanged, so no
            // exception is swallowed here.
            throw rethrow$(undeclared$);
        }
    }

    private String readJSONOfTransient(String key , String pTransientData) {
        final String LOG_METHOD = "readJSONOfTransient()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS , LOG_METHOD);
        String value = null;
        try {
            JSONObject mTransientJson = Utility.readJsonFromString(pTransientData);
            // The value is cast to String, so a number stored under the key throws
            // ClassCastException. That exception, like a missing key or unparsable data, is
            // logged, and null is returned.
            value = (String)mTransientJson.get(key);
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS , LOG_METHOD , ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS , LOG_METHOD);
        return value;
    }

    public Object fetchValueFromCatalogPickerRow(HashMap<Object, Object> pKeyValuePair,
                                                 String pKey) {
        final String LOG_METHOD = "fetchValueFromCatalogPickerRow()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS , LOG_METHOD);
        try {
            // A missing key or a row without "inputValue" ends in an exception or a null. Both
            // lead to a null return, so callers cannot tell an absent entry from a stored null.
            HashMap<Object, Object> object = (HashMap)pKeyValuePair.get(pKey);
            final Object objectValue = (Object)object.get("inputValue");
            return objectValue;
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS , LOG_METHOD , e);
            CommonLoggingUtils.logMethodExit(LOG_CLASS , LOG_METHOD);
        }
        return null;
    }


    private PersistenceObject _getPOFromRowKey(final CollectionOfPersistenceObjects pos ,
                                               final String rowKey) {
        if (pos == null)
            return null;
        for (int i = 0; i < pos.size(); i++) {
            PersistenceObject po = (PersistenceObject)pos.get(i);
            // Compares with the row's own key, so a row whose key is null throws instead of being
            // skipped. The first match wins when keys repeat.
            if (po.getKey().equals(rowKey)) {
                return po;
            }
        }
        // Did not get a match.
        return null;
    }

    /**
     * Method to populate Current Balance of Container Class in each record of Account's container class
     */
    public void populateContainerBalanceInAccountContainerClass() {
        final String LOG_METHOD = "populateContainerBalanceInAccountContainerClass()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS , LOG_METHOD);
        try {
            String mCurrentBalance = null;
            ArrayList<String> queryNames = new ArrayList<String>();
            // Loads up to 499 accounts (offset 0). Accounts past that count get no balance
            // populated in this pass.
            fetchObjects("OrganizationFewerDetail" , queryNames , 0 , 499 , "default" ,
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            // Get a reference to the Account collection.
            final CollectionOfPersistenceObjects mAllAccountCollection =
                (CollectionOfPersistenceObjects)super.get("OrganizationFewerDetail");
            if (!CommonUtilBean.isEmpty(mAllAccountCollection)) {
                for (PersistenceObject mCurrentAccount : mAllAccountCollection) {
                    String mAccountId = (String)mCurrentAccount.get("PartyId");
                    // The account container class "default" query is keyed on this variable, so it
                    // must be set for each account before the fetch below.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountContainerClassId}" ,
                                                  mAccountId);
                    ArrayList<String> mQueryNames = new ArrayList<String>();
                    mQueryNames.add("default");
                    fetchObjects("__ORACO__AccContainerClass_cMaster" , mQueryNames , 0 , 499 ,
                                 "default" ,
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    final CollectionOfPersistenceObjects mAccountContainerClassCollection =
                        (CollectionOfPersistenceObjects)super.get("__ORACO__AccContainerClass_cMaster");
                    if (!CommonUtilBean.isEmpty(mAccountContainerClassCollection)) {
                        for (PersistenceObject mAccountContainerClassPO :
                             mAccountContainerClassCollection) {
                            // Reset for every row, so a row with no balance record gets "0"
                            // instead of the previous row's balance.
                            mCurrentBalance = "0";
                            String mContainerAccountId =
                                (String)mAccountContainerClassPO.get("__ORACO__Account_Id_c");
                            String mContainerClassId =
                                (String)mAccountContainerClassPO.get("__ORACO__ContainerClass_Id_c");
                            // Setting both ids here re-points AccountContainerClassId from the
                            // outer account to the row's own account. QueryByAccountContainer
                            // filters on both values.
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountContainerClassId}" ,
                                                          mContainerAccountId);
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContainerClassId}" ,
                                                          mContainerClassId);
                            ArrayList<String> mQueryNamesContainerBalance = new ArrayList<String>();
                            mQueryNamesContainerBalance.add("QueryByAccountContainer");
                            fetchObjects("__ORACO__ContainerClassBal_cMaster" ,
                                         mQueryNamesContainerBalance , 0 , 1 , "default" ,
                                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                            final CollectionOfPersistenceObjects mAccountContainerBalanceCollection =
                                (CollectionOfPersistenceObjects)super.get("__ORACO__ContainerClassBal_cMaster");
                            if (!CommonUtilBean.isEmpty(mAccountContainerBalanceCollection)) {
                                Iterator iterator = mAccountContainerBalanceCollection.iterator();
                                // Only the first balance record is used. The fetch is already
                                // limited to one row.
                                if (iterator.hasNext()) {
                                    PersistenceObject mAccountContainerBalancePO =
                                        (PersistenceObject)iterator.next();
                                    // A balance record whose current balance is null stores a null
                                    // CurrentBalance in the transient JSON.
                                    mCurrentBalance =
                                            (String)mAccountContainerBalancePO.get("__ORACO__CurrentBalance_c");
                                }
                            }
                            mAccountContainerClassPO.put("__transientData" ,
                                                         JSONOfContainerBalanceTransient(mCurrentBalance));
                        }
                        super.put("__ORACO__AccContainerClass_cMaster" ,
                                  mAccountContainerClassCollection);
                        // The commit runs once per account, after every row of that account has
                        // its transient balance set.
                        super.commitType("__ORACO__AccContainerClass_cMaster" , false);
                    }
                }


            }
        } catch (Exception ex) {
            // Any failure stops the remaining accounts. Accounts already committed keep their
            // balances.
            CommonLoggingUtils.logException(LOG_CLASS , LOG_METHOD , ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS , LOG_METHOD);

    }

    private String JSONOfContainerBalanceTransient(String pCurrentBalance) {
        try {
            final String LOG_METHOD = "JSONOfContainerBalanceTransient()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS , LOG_METHOD);
            String mCurrentBalanceTransientValue = null;
            JSONObject mCurrentBalanceJSONObj = new JSONObject();
            mCurrentBalanceJSONObj.put("CurrentBalance" , pCurrentBalance);
            mCurrentBalanceTransientValue = mCurrentBalanceJSONObj.toString();
            CommonLoggingUtils.logMethodExit(LOG_CLASS , LOG_METHOD);
            return mCurrentBalanceTransientValue;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    public String readJSONOfContainerBalanceTransient(String pTransientData) {
        final String LOG_METHOD = "readJSONOfContainerBalanceTransient()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS , LOG_METHOD);
        String mCurrentBalance = null;
        try {
            JSONObject mTransientJson = Utility.readJsonFromString(pTransientData);
            // Returns null when the data cannot be parsed, the key is missing, or the value is not
            // a String. Callers that defaulted to "0" then get null.
            mCurrentBalance = (String)mTransientJson.get("CurrentBalance");
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS , LOG_METHOD , ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS , LOG_METHOD);
        return mCurrentBalance;
    }

    /**
     * Fetch Account-Container Class records and populate the balance from transient
     */
    public void fetchAccountContainerClass() {
        final String LOG_METHOD = "fetchAccountContainerClass()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS , LOG_METHOD);
        // Falls back to the inventory account and writes it back to the page flow variable,
        // because the "default" query below reads the id from there.
        String mAccountId =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.AccountContainerClassId}");
        if (null == mAccountId || mAccountId.isEmpty()) {
            mAccountId =
                    (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountContainerClassId}" ,
                                          mAccountId);
        }
        ArrayList<String> mQueryNames = new ArrayList<String>();
        mQueryNames.add("default");
        fetchObjects("__ORACO__AccContainerClass_cMaster" , mQueryNames , 0 , 499 , "default" ,
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        final CollectionOfPersistenceObjects mAccountContainerClassCollection =
            (CollectionOfPersistenceObjects)super.get("__ORACO__AccContainerClass_cMaster");
        if (!CommonUtilBean.isEmpty(mAccountContainerClassCollection)) {
            for (PersistenceObject mAccountContainerClassPO : mAccountContainerClassCollection) {
                //Read current balance from Transient
                String mCurrentBalance = "0";
                // Rows with no transient data show "0" as the loaned amount. Rows with unreadable
                // data show null.
                final String mTransientData = (String)mAccountContainerClassPO.getTransientData();
                if (null != mTransientData) {
                    mCurrentBalance = readJSONOfContainerBalanceTransient(mTransientData);
                }
                // putXXX adds display-only values to each row. Nothing here commits the
                // collection, so only the in-memory collection is updated.
                mAccountContainerClassPO.putXXX("Loaned" ,
                                                mCurrentBalance);
                mAccountContainerClassPO.putXXX("MaxAllowedString" ,
                                                CommonUtilBean.getMessageFailSafe("OLabel.MaximumAllowed.MaximumAllowedContainers"));
                mAccountContainerClassPO.putXXX("LoanedString" ,
                                                CommonUtilBean.getMessageFailSafe("OLabel.Loaned.LoanedContainers"));
            }
            super.put("__ORACO__AccContainerClass_cMaster" , mAccountContainerClassCollection);
        }
        Object mShowBanner = AdfmfJavaUtilities.getELValue("#{pageFlowScope.showBanner}");
        // The banner is built only when showBanner is the String "c". The instanceof test already
        // excludes null.
        if (mShowBanner instanceof String && null != mShowBanner && "c".equals(mShowBanner.toString())) {
            String mBannerMessage = resourceBundle.getString("Action.Submit.SubmitOrder");
            mBannerMessage =
                    mBannerMessage + " " + resourceBundle.getString("Header.ReturnContainers");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.bannerMessage}" ,
                                          mBannerMessage);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS , LOG_METHOD);

    }

    public String fetchCurrentBalanceFromAccountContainerClass(String pAccountId ,
                                                               String pContainerClassId) {
        final String LOG_METHOD = "fetchCurrentBalanceFromAccountContainerClass()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS , LOG_METHOD);
        String mCurrentBalance = "0";
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountContainerClassId}" ,
                                      pAccountId);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContainerClassId}" ,
                                      pContainerClassId);
        ArrayList<String> mQueryNamesContainerBalance = new ArrayList<String>();
        mQueryNamesContainerBalance.add("QueryByAccountContainer");
        // Both ids are written just above, because QueryByAccountContainer filters on them.
        fetchObjects("__ORACO__AccContainerClass_cMaster" , mQueryNamesContainerBalance , 0 , 1 ,
                     "default" , TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        final CollectionOfPersistenceObjects mAccountContainerClassCollection =
            (CollectionOfPersistenceObjects)super.get("__ORACO__AccContainerClass_cMaster");
        if (!CommonUtilBean.isEmpty(mAccountContainerClassCollection)) {
            // When several rows come back, the last row that has transient data wins. With the
            // fetch size of 1 there is at most one row.
            for (PersistenceObject mAccountContainerClassPO : mAccountContainerClassCollection) {
                final String mTransientData = (String)mAccountContainerClassPO.getTransientData();
                if (null != mTransientData) {
                    mCurrentBalance = readJSONOfContainerBalanceTransient(mTransientData);
                }
            }
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS , LOG_METHOD);
        // Returns "0" when no row or no transient data exists, and null when the transient data
        // cannot be read.
        return mCurrentBalance;

    }

    /**
     * Method to commit the current balance to the transient data of the account container class table
     */
    public void commitCurrentBalanceFromAccountContainerClass(String pAccountId ,
                                                              String pContainerClassId ,
                                                              String pCurrentBalance) {
        final String LOG_METHOD = "commitCurrentBalanceFromAccountContainerClass()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS , LOG_METHOD);
        try {
            // A null or empty balance is stored as "0". Unlike the container class commit, the
            // value replaces the stored balance instead of being added to it.
            if (null == pCurrentBalance || pCurrentBalance.isEmpty()) {
                pCurrentBalance = "0";
            }
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountContainerClassId}" ,
                                          pAccountId);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContainerClassId}" ,
                                          pContainerClassId);
            ArrayList<String> mQueryNamesContainerBalance = new ArrayList<String>();
            mQueryNamesContainerBalance.add("QueryByAccountContainer");
            fetchObjects("__ORACO__AccContainerClass_cMaster" , mQueryNamesContainerBalance , 0 , 1 ,
                         "default" ,
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            final CollectionOfPersistenceObjects mAccountContainerClassCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__AccContainerClass_cMaster");
            if (!CommonUtilBean.isEmpty(mAccountContainerClassCollection)) {
                final PersistenceObject mAccountContainerClassPO =
                    (PersistenceObject)mAccountContainerClassCollection.get(0);
                // Overwrites the entire transient data of the first matching row with the single
                // CurrentBalance key.
                mAccountContainerClassPO.put("__transientData" ,
                                             JSONOfContainerBalanceTransient(pCurrentBalance));

                super.put("__ORACO__AccContainerClass_cMaster" , mAccountContainerClassCollection);
                super.commitType("__ORACO__AccContainerClass_cMaster" , false);

            }
        } catch (Exception ex) {
            // Fetch or commit failures are only logged, so the caller cannot tell whether the
            // balance was saved.
            CommonLoggingUtils.logException(LOG_CLASS , LOG_METHOD , ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS , LOG_METHOD);
    }

    public void fetchAccountContainerClassSelectManyLOV() {
        final String LOG_METHOD = "fetchAccountContainerClassSelectManyLOV()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS , LOG_METHOD);
        String mAccountId =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.AccountContainerClassId}");
        String mSearchText = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
        ArrayList<String> mQueryNames = new ArrayList<String>();
        mQueryNames.add("default");
        // When search text is present, QueryByRecordName is added on top of "default". Both
        // queries then apply to the fetch.
        if (null != mSearchText && !mSearchText.isEmpty()) {
            mQueryNames.add("QueryByRecordName");
        }
        fetchObjects("__ORACO__AccContainerClass_cMaster" , mQueryNames , 0 , 499 , "default" ,
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        final CollectionOfPersistenceObjects mAccountContainerClassCollection =
            (CollectionOfPersistenceObjects)super.get("__ORACO__AccContainerClass_cMaster");
        if (!CommonUtilBean.isEmpty(mAccountContainerClassCollection)) {
            final int mRowCount = mAccountContainerClassCollection.size();
            // The collection is already known to be non-empty here, so the message is always
            // cleared on this branch.
            if (mRowCount > 0)
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}" ,
                                              null);
            else
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}" ,
                                              resourceBundle.getString("OText.Noproductstodisplay"));
            for (PersistenceObject mAccountContainerClassPO : mAccountContainerClassCollection) {
                //Read current balance from Transient
                String mCurrentBalance = "0";
                final String mTransientData = (String)mAccountContainerClassPO.getTransientData();
                if (null != mTransientData) {
                    mCurrentBalance = readJSONOfContainerBalanceTransient(mTransientData);
                }
                mAccountContainerClassPO.putXXX("Loaned" ,
                                                mCurrentBalance);
                mAccountContainerClassPO.putXXX("MaxAllowedString" ,
                                                CommonUtilBean.getMessageFailSafe("OLabel.MaximumAllowed.MaximumAllowedContainers"));
                mAccountContainerClassPO.putXXX("LoanedString" ,
                                                CommonUtilBean.getMessageFailSafe("OLabel.Loaned.LoanedContainers"));
            }
            super.put("__ORACO__AccContainerClass_cMaster" , mAccountContainerClassCollection);
        } else {
            // Covers both a null collection and an empty result, so the list page shows the
            // no-products text.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}" ,
                                          resourceBundle.getString("OText.Noproductstodisplay"));
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS , LOG_METHOD);

    }

    public void ppltCntnrIdsFrCntnrPckrFrmCntnrTxn() {
        final String LOG_METHOD = "ppltCntnrIdsFrCntnrPckrFrmCntnrTxn()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS , LOG_METHOD);
        try {
            HashMap<String, String> mExistingProductIds = new HashMap<String, String>();
            CollectionOfPersistenceObjects mContainerTransactionCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ContainerClassTxn_cMaster");
            // An absent or empty transaction collection still publishes an empty map, so readers
            // of existingItemsList never see a stale list from a previous picker.
            if (null == mContainerTransactionCollection || mContainerTransactionCollection.isEmpty()) {
                AdfmfJavaUtilities.setELValue("#{applicationScope.existingItemsList}" ,
                                              mExistingProductIds);
                return;
            }
            if (null != mContainerTransactionCollection &&
                mContainerTransactionCollection.size() > 0) {
                for (PersistenceObject mContainerTransactionPO : mContainerTransactionCollection) {
                    final String mContainerClasId =
                        (String)mContainerTransactionPO.get("__ORACO__ContainerClass_Id_c");
                    // The map is used as a set: key and value are the same id, and duplicate
                    // transactions collapse to one entry. A transaction without a class id adds a
                    // null key.
                    mExistingProductIds.put(mContainerClasId , mContainerClasId);
                }
            }
            AdfmfJavaUtilities.setELValue("#{applicationScope.existingItemsList}" ,
                                          mExistingProductIds);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS , LOG_METHOD , e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS , LOG_METHOD);

    }

}
