package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

/**
 * Data control for consumer-goods screens. It cancels and restores shipments, gathers invoice
 * payment parameters, and resets activity form state, passing values through EL page-flow and
 * application scope.
 */
public class CGBaseDataControl extends BaseMobileDataControl  {

    /**
     * The runtime class is used so that subclasses log under their own name.
     */
    private final Class LOG_CLASS = this.getClass();

    /**
     * Cancels either all eligible shipments for the inventory account (bulk mode,
     * isFromBulkShipment = "Y") or the single shipment found by id. It returns the given action on
     * success or on an empty fetch, and "" when a before-save script fails.
     */
    public String cancelAllShipmentsForAccount(String returnValue){
        final String LOG_METHOD = "cancelAllShipmentsForAccount()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);

        String action=returnValue;

        boolean beforeSaveFailure = false;
        StringBuilder scriptOutcomeMsgs = new StringBuilder();
        CollectionOfPersistenceObjects shipmentCollection;
        String isFromBulkShipment = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isFromBulkShipment}");
        if ("Y".equals(isFromBulkShipment)){
            String pAccountId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}", pAccountId);

            ArrayList<String> queryNameAccount  = new ArrayList<String>();
            queryNameAccount.add("default");
            fetchObjects("OrganizationFewerDetail", queryNameAccount, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects mAllAccountRecords =
                (CollectionOfPersistenceObjects)super.get("OrganizationFewerDetail");
            // Every account row overwrites accountName, so the last row fetched is the one that
            // stays in scope.
            for (PersistenceObject mCurrentAccount : mAllAccountRecords) {
                String mAccountName = (String)mCurrentAccount.get("OrganizationName");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.accountName}", mAccountName);
            }
            ArrayList<String> queryName1  = new ArrayList<String>();
            queryName1.add("bulkShipments");
            fetchObjects("__ORACO__ShipmentDSD_cMaster", queryName1, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            shipmentCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentDSD_cMaster");
            // When there are no shipments, the method returns the caller's action unchanged, with
            // no commit and no alert.
            if (CommonUtilBean.isEmpty(shipmentCollection)) {
                return action;
            }
            String mCancelReason=(String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.ShipmentCancelReasonValue}");
            for(PersistenceObject currentShipment: shipmentCollection){
                String shipmentStatus = (String)currentShipment.get("__ORACO__ShipmentStatus_c");
                // Only READY or UPDATED shipments are cancelled. Rows in any other status stay
                // untouched but are still handed to the multi-row save events.
                if("ORA_ACO_SHIPMENT_READY".equals(shipmentStatus) || "ORA_ACO_SHIPMENT_UPDATED".equals(shipmentStatus))
                    {
                        currentShipment.put_internal("__ORACO__ProcessStatus_c","ORA_ACO_PROCESS_STATUS_PROCESS");
                        currentShipment.put_internal("__ORACO__ShipmentStatus_c","ORA_ACO_SHIPMENT_CANCELED");
                        currentShipment.put_internal("__ORACO__CancellationReason_c",mCancelReason);
                        // revertCancelationOfShipments sets this field back to "true", so both
                        // methods must keep the same pair of values.
                        currentShipment.put_internal( "__ORACO__ShipToAddress1_c", "false" );
                    }
            }
        }else{
            ArrayList<String> shipmentDSDQueryNames = new ArrayList<String>(Arrays.asList("searchByShipmentId"));
            // Fetches rows 0 to 1 with the single-shipment query, and only the first row is
            // cancelled.
            fetchObjects("__ORACO__ShipmentDSD_cMaster", shipmentDSDQueryNames, 0, 1, null,
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            shipmentCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentDSD_cMaster");

            if (CommonUtilBean.isEmpty(shipmentCollection)){
                return action;
            }

            PersistenceObject shipmentPO = (PersistenceObject)shipmentCollection.get(0);
            String mCancelReason =(String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.ShipmentCancelReasonValue}" );
            shipmentPO.put_internal("__ORACO__ProcessStatus_c","ORA_ACO_PROCESS_STATUS_PROCESS");
            shipmentPO.put_internal("__ORACO__ShipmentStatus_c","ORA_ACO_SHIPMENT_CANCELED");
            shipmentPO.put_internal("__ORACO__CancellationReason_c",mCancelReason);
        }
        // The edited collection is stored back before the save events so that the scripts and the
        // commit see the new values.
        super.put("__ORACO__ShipmentDSD_cMaster", shipmentCollection);
        try {
            if("Y".equals(isFromBulkShipment)){
                HashSet<Object> dirtyIds = new HashSet<Object>();
                // The raise-before call returns true when a script reports a failure, so the
                // commit and the after-save event run only on false. The same dirtyIds set is
                // passed to both events so they cover the same rows.
                if (!raiseBeforeSaveMultiRow(shipmentCollection, dirtyIds, "Id", "__ORACO__ShipmentDSD_c","__ORACO__ShipmentDSD_cMaster", scriptOutcomeMsgs)) {
                    super.commitType("__ORACO__ShipmentDSD_cMaster");
                    raiseAfterSaveMultiRow(shipmentCollection, dirtyIds, "Id", "__ORACO__ShipmentDSD_c","__ORACO__ShipmentDSD_cMaster", scriptOutcomeMsgs);
                }
                else {
                    beforeSaveFailure = true;
                }
            }
            else{
                if (!raiseBeforeSaveEvent("__ORACO__ShipmentDSD_c", "__ORACO__ShipmentDSD_cMaster", 0, scriptOutcomeMsgs)) {
                    super.commitType("__ORACO__ShipmentDSD_cMaster");
                    raiseAfterSaveEvent("__ORACO__ShipmentDSD_c", "__ORACO__ShipmentDSD_cMaster", 0, scriptOutcomeMsgs);
                }
                else {
                    beforeSaveFailure = true;
                }
            }
            if (!beforeSaveFailure) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.isActivateShipments}",true);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.isCancelShipments}",false);
                String tabletAccess = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");
                // The provider refresh is pushed only for tablet access in bulk mode.
                if("Y".equals(tabletAccess) && "Y".equals(isFromBulkShipment)){
                    providerChangeSupport.fireProviderRefresh("__ORACO__ShipmentDSD_cMaster");
                    AdfmfJavaUtilities.flushDataChangeEvent();
                }
            }
            else{
                // An empty action keeps navigation on the current page when a before-save script
                // fails.
                action="";
            }
        }
        catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD, e);
        }
        ScriptingUtil.showAlert(scriptOutcomeMsgs);
        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);


        return action;
    }

    /**
     * Restores every shipment from the bulkShipmentsDeliver query to READY, clears the
     * cancellation reason, and commits. It returns "refresh", or "" when a before-save script
     * fails.
     */
    public String revertCancelationOfShipments(){
        final String LOG_METHOD = "revertCancelationOfShipments()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        StringBuilder scriptOutcomeMsgs = new StringBuilder();
        String action = "refresh";
        String pAccountId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}", pAccountId);
        ArrayList<String> queryNameAccount  = new ArrayList<String>();
        queryNameAccount.add("default");
        fetchObjects("OrganizationFewerDetail", queryNameAccount, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects mAllAccountRecords =
            (CollectionOfPersistenceObjects)super.get("OrganizationFewerDetail");
        for (PersistenceObject mCurrentAccount : mAllAccountRecords) {
            String mAccountName = (String)mCurrentAccount.get("OrganizationName");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.accountName}", mAccountName);
        }
        ArrayList<String> queryName1  = new ArrayList<String>();
        queryName1.add("bulkShipmentsDeliver");
        fetchObjects("__ORACO__ShipmentDSD_cMaster", queryName1, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects shipmentCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentDSD_cMaster");
        // An empty fetch returns "refresh" without saving or showing an alert.
        if (CommonUtilBean.isEmpty(shipmentCollection)){
            return action;
        }
        // Unlike cancellation, this step applies to every fetched row with no status check.
        for(PersistenceObject currentShipment: shipmentCollection){
            currentShipment.put_internal("__ORACO__ShipmentStatus_c","ORA_ACO_SHIPMENT_READY");
            currentShipment.put_internal("__ORACO__ProcessStatus_c","ORA_ACO_PROCESS_STATUS_READY");
            currentShipment.put_internal("__ORACO__CancellationReason_c",null);
            currentShipment.put_internal( "__ORACO__ShipToAddress1_c", "true" );
            
        }
        super.put("__ORACO__ShipmentDSD_cMaster", shipmentCollection);
        try {
           
                HashSet<Object> dirtyIds = new HashSet<Object>();
                if (!raiseBeforeSaveMultiRow(shipmentCollection, dirtyIds, "Id", "__ORACO__ShipmentDSD_c","__ORACO__ShipmentDSD_cMaster", scriptOutcomeMsgs)) {
                    super.commitType("__ORACO__ShipmentDSD_cMaster");
                    raiseAfterSaveMultiRow(shipmentCollection, dirtyIds, "Id", "__ORACO__ShipmentDSD_c","__ORACO__ShipmentDSD_cMaster", scriptOutcomeMsgs);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.isCancelShipments}",true);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.isActivateShipments}",false);
                    // The shipment list is reloaded only after a successful commit, so the screen
                    // shows the saved state.
                    fetchAllShipmentsForAccount();
                }
                else {
                    action = "";
                }
            
        }
        catch(Exception e){
            CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD, e);
        }
        
        ScriptingUtil.showAlert(scriptOutcomeMsgs);
        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
        return action;
    }

    /**
     * Fetches each invoice, collects its parameters into applicationScope.invoiceParamsList, and
     * puts the summed total amount into pageFlowScope.amountDue.
     */
    public void fetchMultiInvoiceParams(List<String> invoiceIds){

        final String LOG_METHOD = "fetchMultiInvoiceParams()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<HashMap<String, String>> invoiceParamsMapList = new ArrayList<HashMap<String, String>>();
        BigDecimal totalAmountDue = BigDecimal.ZERO;

        for (String invoiceId : invoiceIds) {
            ArrayList<String> queryNames1 = new ArrayList<String>();
            // In demo mode the fetch runs with no query names.
            if (!isDemoMode()) {
                queryNames1.add("invoiceIdQuery");
            }
            String shapeTypeName = "__ORACO__InvoiceDSD_cMaster";
            // The invoice id is placed in scope before each fetch, one invoice at a time.
            AdfmfJavaUtilities.setELValue( "#{pageFlowScope.invoiceId}", invoiceId);
            fetchObjects(shapeTypeName, queryNames1, 0, 499,"default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects invoiceCollection =( CollectionOfPersistenceObjects ) super.get("__ORACO__InvoiceDSD_cMaster");

            HashMap<String, String> invoiceParams = new HashMap<String, String>();
            if( !CommonUtilBean.isEmpty( invoiceCollection) ){
                BigDecimal amountDue = BigDecimal.ZERO;
                String amountDueStr = null;
                PersistenceObject invoicePO = (PersistenceObject) invoiceCollection.get( 0 );
                // This per-invoice value is overwritten by the rounded total once the loop ends.
                AdfmfJavaUtilities.setELValue( "#{pageFlowScope.amountDue}", invoicePO.get( "__ORACO__TotalAmount_c" ) );
                String invoiceName = (String) invoicePO.get( "RecordName");
                String invoiceSS = (String) invoicePO.get( "__ORACO__InvoiceSS_c");
                String invoiceSSN = (String) invoicePO.get( "__ORACO__InvoiceSSN_c");
                String legalEntityId = (String) invoicePO.get( "__ORACO__LegalEntity_Id_c");
                String legalEntityName = (String) invoicePO.get( "__ORACO__LegalEntity_c");
                invoiceParams.put( "InvoiceId", invoiceId);
                invoiceParams.put( "InvoiceName", invoiceName);
                invoiceParams.put( "InvoiceSS", invoiceSS);
                invoiceParams.put( "InvoiceSSN", invoiceSSN);
                invoiceParams.put( "legalEntityId", legalEntityId);
                invoiceParams.put( "legalEntityName", legalEntityName);

                amountDueStr = (String) invoicePO.get( "__ORACO__TotalAmount_c");
                // A missing total counts as zero. A non-numeric string makes new BigDecimal throw
                // NumberFormatException.
                if( null == amountDueStr){
                    amountDueStr = "0";
                }
                amountDue = new BigDecimal( amountDueStr);
                totalAmountDue = totalAmountDue.add( amountDue);
            }
            // An empty map is still added when no invoice is found, so the list keeps one entry
            // per id, in input order.
            invoiceParamsMapList.add( invoiceParams);
        }

        // Rounds half up to cents and then drops trailing zeros. For example, 10.005 + 5 gives
        // "15.01", 15.00 gives "15", and 20.50 gives "20.5". toPlainString keeps 100.00 as "100"
        // rather than 1E+2.
        totalAmountDue = totalAmountDue.setScale( 2, RoundingMode.HALF_UP);

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.amountDue}", totalAmountDue.stripTrailingZeros().toPlainString() );
        AdfmfJavaUtilities.setELValue("#{applicationScope.invoiceParamsList}", invoiceParamsMapList);
        CommonLoggingUtils.logMethodExit( LOG_CLASS, LOG_METHOD);
    }

    public void fetchActivityCreateEdit(){
        final String LOG_METHOD = "fetchActivityCreateEdit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // The flag is stored as the string "false", not a Boolean.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.displayValidation}","false");
        CommonLoggingUtils.logMethodExit( LOG_CLASS, LOG_METHOD);
    }

}
