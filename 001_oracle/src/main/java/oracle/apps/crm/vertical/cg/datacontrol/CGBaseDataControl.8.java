package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

public class CGBaseDataControl extends BaseMobileDataControl {

    private AppUtilBean appUtilBean = new AppUtilBean();

    /**
     * Keeps the per-order PromotionUsageTxn records and the per-account running totals in
     * AccountPromotion in step with the order lines. The action is Create, Update or Cancel, and
     * isLocal marks an order not yet on the server. Any exception is printed and ends the
     * calculation, so work committed before it is kept.
     */
    public void calculateCumulativePromotionForOrder(PersistenceObject curOrder,
                                                     String action, Boolean isLocal) {

        PersistenceObject newPromotionUsagePO = null;
        TypeLibrary tlib = TypeLibrary.getInstance();

        CollectionOfPersistenceObjects orderLineCollection;
        Boolean recordFound;

        CollectionOfPersistenceObjects promotionUsageCollection = null;
        CollectionOfPersistenceObjects finalPromotionUsageCollection = null;
        CollectionOfPersistenceObjects prevPromotionUsageCollection = null;

        PersistenceObject tempPromotionUsagePO = null;
        BigDecimal prevDiscQuantity = BigDecimal.ZERO;
        BigDecimal prevDiscAmount = BigDecimal.ZERO;

        try {

            // get the accountId
            String accountId =
                (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");

            //store the account and order ids in PageFlowScope
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.accountId}", accountId);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", accountId);
            // The ids stored in pageFlowScope give the named queries their values. They must be
            // set before the matching fetchObjects call runs.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderId}",
                                          curOrder.get("Id").toString());

            String promotionId;

            //First Query OrderLines
            ArrayList<String> queryNamesOrderLine = new ArrayList<>();
            // In demo mode no named query is passed, so the fetch runs without the filter. The
            // same applies to the other fetches below.
            if(!isDemoMode()){
                queryNamesOrderLine.add("default");
            }

            // Only the first 500 rows, from index 0 to 499, are fetched. Lines or usage records
            // beyond that are not part of the calculation.
            this.fetchObjects("__ORACO__OrderLineDSD_cMaster", queryNamesOrderLine, 0, 499, "default",
                TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            orderLineCollection =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");

            if (null == orderLineCollection || orderLineCollection.isEmpty()) {

                //Without order lines there is nothing to calculate
                return;

            }

             prevPromotionUsageCollection =
                    new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__PromotionUsageTxn_cMaster"));
            String orderRN = (String)curOrder.get("__ORACO__OrderRN_c").toString();
            String orderSS = (String)curOrder.get("__ORACO__OrderSS_c").toString();
            String orderSSN = (String)curOrder.get("__ORACO__OrderSSN_c").toString();
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderSS}", orderSS);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderSSN}", orderSSN);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderRN}", orderRN);

            HashMap<String,PersistenceObject> promoTransactionInOrder = new HashMap<String,PersistenceObject>(); 
            HashMap<String,String> prevPromotionUsageQuantity = new HashMap<String,String>();
            HashMap<String,String> prevPromotionUsageDisc = new HashMap<String,String>();

            promotionId ="";

            ArrayList<String> queryNamesPromotionUsage =
                new ArrayList<>();
            if(!isDemoMode()){
                queryNamesPromotionUsage.add("queryByFields");
            }

            for (PersistenceObject mOrderLine : orderLineCollection) {
                promotionId = (String)mOrderLine.get("__ORACO__Promotion_Id_c");
                if (promotionId != null && !promotionId.isEmpty()) {
                    // A promotion already in the map has its usage record prepared, so a later
                    // line with the same promotion id is skipped here and only summed in the
                    // second pass.
                    if (promoTransactionInOrder.containsKey(promotionId)) { //in case same promotion has been applied on multiple OrderLines

                    } else { 
                        // The promotion id in pageFlowScope narrows the usage query to this
                        // promotion. It has to be updated before every fetch of PromotionUsageTxn.
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.promotionId}",
                                                      promotionId);
                        this.fetchObjects("__ORACO__PromotionUsageTxn_cMaster", queryNamesPromotionUsage, 0,
                                          499, "default",
                                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                        promotionUsageCollection =
                                (CollectionOfPersistenceObjects)super.get("__ORACO__PromotionUsageTxn_cMaster");


                          finalPromotionUsageCollection =
                                new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__PromotionUsageTxn_cMaster"));

                        //If any PromotionUsageTxn exists, than we need to update that, if not create a new one
                        if (null != promotionUsageCollection &&
                            !promotionUsageCollection.isEmpty()) {
                            newPromotionUsagePO =
                                    (PersistenceObject)promotionUsageCollection.get(0);
                            //Set DiscQuantity , DiscAmount in HashMap for later use in Update
                            prevPromotionUsageQuantity.put((String)newPromotionUsagePO.get("RecordName"),
                            (String)newPromotionUsagePO.get("__ORACO__DiscQuantiy_c")); 
                            prevPromotionUsageDisc.put((String)newPromotionUsagePO.get("RecordName"),
                            (String)newPromotionUsagePO.get("__ORACO__DiscAmount_c"));

   
                        } else {
                            newPromotionUsagePO =
                                    new PersistenceObject(tlib.getTypeDefinition("__ORACO__PromotionUsageTxn_cMaster"));
                            newPromotionUsagePO.setNewObject(true);
                        }
                        // Quantity and amount are reset to zero before the second pass adds each
                        // line in, so the stored totals describe this order alone and are not
                        // added on top of an earlier save. On Cancel the fetched values are left
                        // as they are.
                        if (!action.equals("Cancel")) {
                            newPromotionUsagePO.put("__ORACO__DiscQuantiy_c",BigDecimal.ZERO);
                            newPromotionUsagePO.put("__ORACO__DiscAmount_c",BigDecimal.ZERO);
                        }
                        promoTransactionInOrder.put(promotionId,newPromotionUsagePO);
               
                        
                    }
                }
             }

            for (PersistenceObject mOrderLine : orderLineCollection) {
                recordFound = Boolean.FALSE;
                promotionId = null;
                promotionId = (String)mOrderLine.get("__ORACO__Promotion_Id_c");

                if (promotionId != null && !promotionId.isEmpty()) {

                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.promotionId}",
                                                  promotionId);
                    // The record name is built from the order's SS, SSN and RN and the promotion,
                    // so one order and promotion map to one usage record.
                    String recordName =
                    appUtilBean.generateRecordNameForCumulativePromo(orderSS, orderSSN, orderRN,
                                                         promotionId);

                    this.fetchObjects("__ORACO__PromotionUsageTxn_cMaster", queryNamesPromotionUsage, 0, 499,
                                      "default",
                                      TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                    promotionUsageCollection =
                            (CollectionOfPersistenceObjects)super.get("__ORACO__PromotionUsageTxn_cMaster");

                    if (null != promotionUsageCollection &&
                        !promotionUsageCollection.isEmpty()) {
                        recordFound = Boolean.TRUE;
                    }

                    // Outside Cancel, the working record for this promotion is the one collected
                    // in the first pass, so every order line that shares a promotion adds into the
                    // same record instead of fetching a new one.
                    if (!action.equals("Cancel")) { //Filter our cancel case, in that case we need old promotion usage txn to delete it later

                        newPromotionUsagePO = promoTransactionInOrder.get(promotionId);
                        String recordPopulated =
                            (String)newPromotionUsagePO.get("recordPopulated");
                        if (null == recordPopulated)
                            recordPopulated = "false";

                        // The first line for a promotion that has no stored usage record fills in
                        // the identifying fields and starts the totals from that line, with a
                        // count of one. Every later line takes the else branch and only adds its
                        // quantity and discount.
                        if (!recordFound &&
                            recordPopulated.equals("false")) {

                            newPromotionUsagePO.put("__ORACO__PromotionApplied_Id_c",
                                                    promotionId);
                            newPromotionUsagePO.put("__ORACO__OrderRN_c",
                                                    orderRN);
                            newPromotionUsagePO.put("__ORACO__OrderSS_c",
                                                    orderSS);
                            newPromotionUsagePO.put("__ORACO__OrderSSN_c",
                                                    orderSSN);

                            newPromotionUsagePO.put("RecordName", recordName);
                            newPromotionUsagePO.put("__ORACO__Account_Id_c",
                                                    accountId);
                            newPromotionUsagePO.put("__ORACO__OrderCreationTime_c",
                                                    curOrder.get("CreationDate"));

   
                            newPromotionUsagePO.put("__ORACO__DiscQuantiy_c",new BigDecimal((String)mOrderLine.get("__ORACO__Quantity_c")));
                            newPromotionUsagePO.put("__ORACO__DiscAmount_c",new BigDecimal((String)mOrderLine.get("__ORACO__TotalDiscount_c")));
                            newPromotionUsagePO.put("__ORACO__DiscCount_c",BigDecimal.ONE);

                            newPromotionUsagePO.putXXX("recordPopulated",Boolean.TRUE);
   
                        } else { //There is already promotion in place, add this line's quantity and discount

                            // The sums parse the stored values as strings, so the fields must hold
                            // numeric text. A missing or non-numeric value throws, and the outer
                            // catch ends the whole calculation.
                            BigDecimal existingQuantity=
                                new BigDecimal((String)newPromotionUsagePO.get("__ORACO__DiscQuantiy_c"));
                            BigDecimal newQuantity= 
                                new BigDecimal((String)mOrderLine.get("__ORACO__Quantity_c"));

                            BigDecimal existingDiscount =
                                new BigDecimal((String)newPromotionUsagePO.get("__ORACO__DiscAmount_c"));
                            BigDecimal newDiscount= 
                                new BigDecimal((String)mOrderLine.get("__ORACO__TotalDiscount_c"));
                    
                            newPromotionUsagePO.put("__ORACO__DiscQuantiy_c",existingQuantity.add(newQuantity));
                            newPromotionUsagePO.put("__ORACO__DiscAmount_c",existingDiscount.add(newDiscount));
                 
                        }
                    }
                    
                    // The status follows the action. Create and local Update send SUBMITTED, while
                    // Update of a server order sends UPDATEREQ.
                    if (action.equals("Create")) {
                            newPromotionUsagePO.put("__ORACO__OrderStatus_c",
                                                        "ORA_ACO_ORDER_STATUS_SUBMITTED");

                    } else if (action.equals("Update")) {
                        if (isLocal)
                            
                            newPromotionUsagePO.put("__ORACO__OrderStatus_c",
                                                    "ORA_ACO_ORDER_STATUS_SUBMITTED");
                        else
                                
                            newPromotionUsagePO.put("__ORACO__OrderStatus_c",
                                                    "ORA_ACO_ORDER_STATUS_UPDATEREQ");
                    } else if (action.equals("Cancel")) {

                        // Cancel of a stored record queues it for the running-total step. It is
                        // deleted only when the order is local, because the totals below are
                        // computed from it before that step runs.
                        if (recordFound) { //record found delete it
                            newPromotionUsagePO =
                                    (PersistenceObject)promotionUsageCollection.get(0);
                            finalPromotionUsageCollection.add(newPromotionUsagePO);
                            if(isLocal)
                                super.deleteItem("__ORACO__PromotionUsageTxn_cMaster", newPromotionUsagePO.getKey());
                        } else {//no record found
                            // Cancel of a server order with no stored usage record writes a zeroed
                            // record with status CANCELREQ and commits it at once, while Cancel of
                            // a local order writes nothing.
                            if (!isLocal) { //For local case we should not create record Promotion Usage record for a canceled Order
                                newPromotionUsagePO.put("__ORACO__PromotionApplied_Id_c",
                                                        promotionId);
                                newPromotionUsagePO.put("__ORACO__OrderRN_c",
                                                        orderRN);
                                newPromotionUsagePO.put("__ORACO__OrderSS_c",
                                                        orderSS);
                                newPromotionUsagePO.put("__ORACO__OrderSSN_c",
                                                        orderSSN);

                                newPromotionUsagePO.put("RecordName",
                                                        recordName);
                                newPromotionUsagePO.put("__ORACO__Account_Id_c",
                                                        accountId);
                                newPromotionUsagePO.put("__ORACO__OrderCreationTime_c",
                                                        curOrder.get("CreationDate"));
                                newPromotionUsagePO.put("__ORACO__OrderStatus_c",
                                                        "ORA_ACO_ORDER_STATUS_CANCELREQ");

                     
                                newPromotionUsagePO.put("__ORACO__DiscQuantiy_c",Integer.valueOf(0));
                                newPromotionUsagePO.put("__ORACO__DiscAmount_c",Integer.valueOf(0));
                                newPromotionUsagePO.put("__ORACO__DiscCount_c",Integer.valueOf(0));
                         

                                finalPromotionUsageCollection.add(newPromotionUsagePO);

                                super.put("__ORACO__PromotionUsageTxn_cMaster", finalPromotionUsageCollection);
                                
                                super.commitType("__ORACO__PromotionUsageTxn_cMaster", false);
                            }
                        }
                    }
                }
            }

            
            // Cancel has already committed or deleted its records inside the loop, so only Create
            // and Update save the collected map here, one record per distinct promotion.
            if (!action.equals("Cancel")) {
                for (Map.Entry<String, PersistenceObject> entry : promoTransactionInOrder.entrySet()) {
                    PersistenceObject promoUsagePO = entry.getValue();
                    finalPromotionUsageCollection.add(promoUsagePO);
                 }
                super.put("__ORACO__PromotionUsageTxn_cMaster", finalPromotionUsageCollection);
                super.commitType("__ORACO__PromotionUsageTxn_cMaster", false);
            }


            //End of Txn adding

            //Start of total discount quantity and amount Txn
            ArrayList<String> queryNamesAccountPromotion =
                new ArrayList<>();
            if(!isDemoMode()){
                queryNamesAccountPromotion.add("default");
            }
            this.fetchObjects("__ORACO__AccountPromotion_cCanonical", queryNamesAccountPromotion, 0, 499, "default",
                              TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects accountPromotions =
                (CollectionOfPersistenceObjects)super.get("__ORACO__AccountPromotion_cCanonical");

            // With no usage records there is nothing to add to the account promotions, so the
            // method returns and nothing is committed for them.
            if (null == finalPromotionUsageCollection ||
                finalPromotionUsageCollection.isEmpty()) {
                return;

            }

              promotionLoop: for (int i = 0;
                    i < finalPromotionUsageCollection.size(); i++) {
                String prevRecordName = null;
                String curRecordName = null;

                tempPromotionUsagePO =
                        (PersistenceObject)finalPromotionUsageCollection.get(i);
                // A record without an applied promotion id keeps the promotion id from the
                // previous step, so its totals are added to that promotion.
                if (tempPromotionUsagePO.get("__ORACO__PromotionApplied_Id_c") !=
                    null) {
                    promotionId =
                            (String)tempPromotionUsagePO.get("__ORACO__PromotionApplied_Id_c");
                }

                curRecordName = (String)tempPromotionUsagePO.get("RecordName");

                if (!promotionId.isEmpty()) {
                    BigDecimal newOrderCount = BigDecimal.ZERO;
                    BigDecimal newOrderQuantity = BigDecimal.ZERO;
                    BigDecimal newOrderAmount = BigDecimal.ZERO;
                    BigDecimal currOrderCount = BigDecimal.ZERO;
                    BigDecimal currOrderQuantity = BigDecimal.ZERO;
                    BigDecimal currOrderAmount = BigDecimal.ZERO;

                    // Create adds the order's whole totals to the running values, with a count of
                    // one for each promotion on the order.
                    if (action.equals("Create")) {

                        newOrderCount =
                                new BigDecimal((String)tempPromotionUsagePO.get("__ORACO__DiscCount_c"));
                        newOrderQuantity =
                                new BigDecimal((String)tempPromotionUsagePO.get("__ORACO__DiscQuantiy_c"));
                        newOrderAmount =
                                new BigDecimal((String)tempPromotionUsagePO.get("__ORACO__DiscAmount_c"));

                    } else if (action.equals("Update")) {
                 
                        // Update changes only quantity and amount by the difference from the
                        // values stored before the reset. The count stays zero because the order
                        // was already counted. If no stored value matches, the previous value from
                        // an earlier iteration, or zero, is used.
                        for (Map.Entry<String, String> entry : prevPromotionUsageQuantity.entrySet()) {
                            String recordName = entry.getKey();

                            if (recordName.equals(curRecordName)) {
                                prevDiscQuantity = new BigDecimal(entry.getValue());
 
                                 break;
                            }
                        } 

                        for (Map.Entry<String, String> entry : prevPromotionUsageDisc.entrySet()) {
                            String recordName = entry.getKey();

                            if (recordName.equals(curRecordName)) {                          
                                prevDiscAmount= new BigDecimal(entry.getValue());
                                break;
                            }
                        }                

                        //Getting values from collection (Current data in PromotionTxn Transaction table)                      
                        currOrderCount =
                                new BigDecimal((String)tempPromotionUsagePO.get("__ORACO__DiscCount_c"));
                        currOrderQuantity =
                                new BigDecimal((String)tempPromotionUsagePO.get("__ORACO__DiscQuantiy_c"));
                        currOrderAmount =
                                new BigDecimal((String)tempPromotionUsagePO.get("__ORACO__DiscAmount_c"));
                        //Subtract the old order quantities and discount amounts from the current ones
                        newOrderQuantity = currOrderQuantity.add(prevDiscQuantity.negate());
                        newOrderAmount = currOrderAmount.add(prevDiscAmount.negate());

                    } else if (isLocal) {
                        prevDiscQuantity =
                                new BigDecimal((String)tempPromotionUsagePO.get("__ORACO__DiscQuantiy_c"));
                        prevDiscAmount =
                                new BigDecimal((String)tempPromotionUsagePO.get("__ORACO__DiscAmount_c"));
                        newOrderCount = BigDecimal.ONE.negate();
                        newOrderQuantity = prevDiscQuantity.negate();
                        newOrderAmount = prevDiscAmount.negate();
                      
                    } else {

                        //Cancel on server: subtract quantity and discount of all promoted order lines
                        for (PersistenceObject mOrderline :
                        orderLineCollection) {

                            String tempPromotionId =
                                (String)mOrderline.get("__ORACO__Promotion_Id_c");
                            if (tempPromotionId != null &&
                                !tempPromotionId.isEmpty()) {

                                BigDecimal tempOrderQuantity =
                                    new BigDecimal((String)mOrderline.get("__ORACO__Quantity_c"));
                                BigDecimal tempOrderDiscount =
                                    new BigDecimal((String)mOrderline.get("__ORACO__TotalDiscount_c"));

                                newOrderQuantity =
                                        newOrderQuantity.add(tempOrderQuantity);
                                newOrderAmount =
                                        newOrderAmount.add(tempOrderDiscount);

                            }

                        }
                        newOrderCount = BigDecimal.ONE.negate();
                        newOrderQuantity = newOrderQuantity.negate();
                        newOrderAmount = newOrderAmount.negate();                                               
                    }

                    for (PersistenceObject accountPromotionsPo :
                         accountPromotions) {

                        String promotionForAccount =
                            (String)accountPromotionsPo.get("Promotion_Id___ORACO__Tgt___ORACO__Promotion_cTo__ORACO__AccountPromotion_c");

                        // Only the first account promotion that matches is changed. The labelled
                        // continue moves on to the next usage record, so the same promotion is
                        // never counted twice for one record.
                        if (promotionForAccount.equals(promotionId)) {
                            BigDecimal existingRunningCount = BigDecimal.ZERO;
                            BigDecimal existingRunningQuantity = BigDecimal.ZERO;
                            BigDecimal existingRunningAmount = BigDecimal.ZERO;

                            // Empty or missing running values count as zero, so the first order
                            // under a promotion starts its totals from this order's values.
                            if (accountPromotionsPo.get("__ORACO__RunningDiscCount_c") !=
                                null &&    !((String)accountPromotionsPo.get("__ORACO__RunningDiscCount_c"))
                                .equals("")) {
                                existingRunningCount =
                                        new BigDecimal((String)accountPromotionsPo.get("__ORACO__RunningDiscCount_c"));
                            }

                            if (accountPromotionsPo.get("__ORACO__RunningDiscQuantiy_c") !=
                                null && !((String)accountPromotionsPo.get("__ORACO__RunningDiscQuantiy_c"))
                                .equals("")) {
                                existingRunningQuantity =
                                        new BigDecimal((String)accountPromotionsPo.get("__ORACO__RunningDiscQuantiy_c"));
                            }

                            if (accountPromotionsPo.get("__ORACO__RunningDiscAmount_c") !=
                                null && !((String)accountPromotionsPo.get("__ORACO__RunningDiscAmount_c"))
                                .equals("")) {
                                existingRunningAmount =
                                        new BigDecimal((String)accountPromotionsPo.get("__ORACO__RunningDiscAmount_c"));
                            }

                            accountPromotionsPo.put("__ORACO__RunningDiscCount_c",
                                                    newOrderCount.add(existingRunningCount));

                            accountPromotionsPo.put("__ORACO__RunningDiscQuantiy_c",
                                                    newOrderQuantity.add(existingRunningQuantity));
                            accountPromotionsPo.put("__ORACO__RunningDiscAmount_c",
                                                    newOrderAmount.add(existingRunningAmount));

                          
                            continue promotionLoop;
                        }
                    }

                }

            }

            // The account promotion totals are committed once, after every usage record has been
            // applied.
            commitType("__ORACO__AccountPromotion_cCanonical");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the lookups of the given type as a map from LookupCode to Meaning. A duplicate code
     * keeps the last meaning, and no results give an empty map, never null.
     */
    public HashMap<String,String> fetchLookupsInHashMap(String pLookupType){
        
        HashMap<String, String> mLookupCodes = new HashMap<String, String>();
 
 
 
        ArrayList<String> queryNames = new ArrayList<>();
        
        queryNames.add(pLookupType);
 
        
 
        this.fetchObjects("Lookups", queryNames, 0,
                499,"default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));        
 
 
        CollectionOfPersistenceObjects mLookupCodesCop = (CollectionOfPersistenceObjects)super.get("Lookups");
 
        if(mLookupCodesCop !=null && !mLookupCodesCop.isEmpty()){
            
            
            
            for (int i = 0; i < mLookupCodesCop.size(); i++) {
                   
                   String label = (String)((PersistenceObject)mLookupCodesCop.get(i)).get("Meaning");
                   
                   String value= (String)((PersistenceObject)mLookupCodesCop.get(i)).get("LookupCode");
                
                mLookupCodes.put(value, label);
                   
            }            
            
        }
        
        return mLookupCodes;
        
     
         
     
    }    

}
