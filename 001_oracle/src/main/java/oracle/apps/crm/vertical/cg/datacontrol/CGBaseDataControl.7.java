package oracle.apps.crm.vertical.cg.datacontrol;

import java.util.ArrayList;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Base data control for consumer-goods container-class transactions and return checks against
 * loaned balances.
 */
public class CGBaseDataControl extends BaseMobileDataControl
{
    private final Class LOG_CLASS = this.getClass();
    private AppUtilBean appUtilBean = new AppUtilBean();

    /**
     * Create container class transaction
     * @param transactionParams
     * @return
     */
    public Boolean createContainerClassTxn(HashMap<String, String> transactionParams)
    {
        PersistenceObject newcontainerClassTxnPO = null;
        Boolean mCreateContainerTransactionSuccessful = Boolean.TRUE;
        try
        {
            String containerClassId = transactionParams.get("__ORACO__ContainerClass_Id_c");
            String quantity = transactionParams.get("__ORACO__Quantity_c");
            String transactionType = transactionParams.get("__ORACO__TransactionType_c");
            String transactionDate = DateTimeUtil.getCurrentDate();
            String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            /* Retrive an instance of TypeLibrary */
            TypeLibrary tlib = TypeLibrary.getInstance();
            /* Create json object for constructing PersistenceObject and CollectionOfPersistenceObject */
            JSONObject empty = Utility.readJsonFromString("{}");
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            Object partyId = userSettingsBean.get("PartyId");
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}", partyId);
            // Loads the first page of ResourceMaster rows, offsets 0 to 499, so the resource id
            // can be read from the first row; the source follows the current data fetch policy.
            fetchObjects("ResourceMaster", queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects curResources = (CollectionOfPersistenceObjects)super.get("ResourceMaster");
            //get resource id from resource collection
            String resoureId = null;
            // With no resource rows the transaction is still created, with a null resource id.
            if (null != curResources && !curResources.isEmpty())
                resoureId = (String)((PersistenceObject)curResources.get(0)).get("ResourceProfileId");
            /* Fetch Route Id from offline Settings */
            OfflineCache offCache = new OfflineCache();
            String routeId = offCache.getPreference("__ORACO__Route_Id_c");
            /* Create PO for ContainerClassTxn_c */
            CollectionOfPersistenceObjects containerClassTxnCollection =
                new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__ContainerClassTxn_cMaster"));
            // The source system number and source system are taken once and stored together on the
            // record.
            int containerClassTxnSSN = appUtilBean.generateSourceSystemNumber();
            String containerClassTxnSS = appUtilBean.getSourceSystem();
            newcontainerClassTxnPO =
                    new PersistenceObject(tlib.getTypeDefinition("__ORACO__ContainerClassTxn_cMaster"), empty,
                                          Boolean.valueOf(true));

            /* Define all other values that will be set on the PersistenceObject */
            newcontainerClassTxnPO.setNewObject(true);
            // __ORACO__Account_Id_c
            newcontainerClassTxnPO.putXXX("__ORACO__Account_Id_c", accountId);
            //Source System Number
            newcontainerClassTxnPO.putXXX("__ORACO__ContainerClassTxnSSN_c", containerClassTxnSSN);
            //Source System
            newcontainerClassTxnPO.putXXX("__ORACO__ContainerClassTxnSS_c", containerClassTxnSS);
            // Record Name
            newcontainerClassTxnPO.putXXX("RecordName",
                                          appUtilBean.generateRecordName(newcontainerClassTxnPO.get("__ORACO__ContainerClassTxnSSN_c"),
                                                                         1));
            // __ORACO__ContainerClass_Id_c
            newcontainerClassTxnPO.putXXX("__ORACO__ContainerClass_Id_c", containerClassId);
            // Quantity
            newcontainerClassTxnPO.putXXX("__ORACO__Quantity_c", quantity);
            // Transaction Type
            newcontainerClassTxnPO.putXXX("__ORACO__TransactionType_c", transactionType);
            // Transaction Date
            newcontainerClassTxnPO.putXXX("__ORACO__TransactionDate_c", transactionDate);
            // Process Status
            newcontainerClassTxnPO.putXXX("__ORACO__ProcessStatus_c", "ORA_ACO_PROCESS_STATUS_READY");
            //Route Id
            newcontainerClassTxnPO.putXXX("__ORACO__Route_Id_c", routeId);
            //Resoure Id
            newcontainerClassTxnPO.putXXX("__ORACO__Resource_Id_c", resoureId);
            // The collection holds only the new record, so the commit below writes just this
            // transaction.
            containerClassTxnCollection.add(0, newcontainerClassTxnPO);
            super.put("__ORACO__ContainerClassTxn_cMaster", containerClassTxnCollection);
            // A failure here or in any earlier step is caught below and reported as FALSE; no
            // partial rollback is done in this method.
            super.commitType("__ORACO__ContainerClassTxn_cMaster", false);
        }
        catch (Exception e)
        {
            mCreateContainerTransactionSuccessful = Boolean.FALSE;
            e.printStackTrace();
        }
        return mCreateContainerTransactionSuccessful;
    }

    /**
     * @param pContainerId
     * @param pQuantity
     * @return String boolean
     */
    public String checkRtrnQntyWithLoanQntyInRtrnCntnr(String pContainerId, String pQuantity)
    {
        String LOG_METHOD = "checkRtrnQntyWithLoanQntyInRtrnCntnr()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String mCheckLoanedBal = "N";
        try
        {
            // The account container class id is read from page flow scope, so the calling page
            // must set it first.
            String mAccountId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.AccountContainerClassId}");
            String mExistingQuantity = fetchCurrentBalanceFromAccountContainerClass(mAccountId, pContainerId);
            Integer mCurrentQuantity;
            Integer mReturnQuantity;
            // A missing balance leaves the answer "N", so nothing can be returned against a
            // container with no recorded balance.
            if (null != mExistingQuantity)
            {
                // A non-numeric balance or quantity throws here, is logged below and leaves the
                // answer "N".
                mCurrentQuantity = Integer.parseInt(mExistingQuantity);
                mReturnQuantity = Integer.parseInt(pQuantity);
                if (mCurrentQuantity >= mReturnQuantity)
                {
                    mCheckLoanedBal = "Y";
                }
            }
        }
        catch (Exception e)
        {
            CommonLoggingUtils.logException(LOG_CLASS, "checkRtrnQntyWithLoanQntyInRtrnCntnr()", e);
        }
        return mCheckLoanedBal;
    }

}
