package oracle.apps.crm.vertical.cg.datacontrol;

import java.io.File;
import java.io.FileOutputStream;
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
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.FragmentBean;

public class CGBaseDataControl extends BaseMobileDataControl {

    private final Class LOG_CLASS = this.getClass();

    /**
     * Method to generate JSON document
     */
    public String generateJSONDocument(String resourceId, String resourceName,
                                       String resourceNumber, String relObjName) {
        final String LOG_METHOD = "generateJSONDocument()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // A number ending with a comma gets its commas replaced by underscores
        if (resourceNumber.endsWith(",")) {
            // Only a number ending in a comma is rewritten, and then every comma goes, so "A,B,"
            // becomes "A_B_". The result is used as the output file name.
            resourceNumber = resourceNumber.replace(",", "_");
        }
        if (!resourceId.endsWith(",")) {
            resourceId = resourceId + ",";
        }
        // The trailing comma added above keeps the split consistent, since split drops trailing
        // empty strings. "a,b" becomes "a,b," and splits to ["a","b"]. An empty resourceId becomes
        // "," and splits to no entries, so the document is {"<resourceName>":[]}.
        String[] resourceIds = resourceId.split(",");
        StringBuffer finalWriteOutSB = new StringBuffer();
        for (int i = 0; i < resourceIds.length; i++) {
            String _resourceId = resourceIds[i];
            StringBuffer sb = new StringBuffer();
            StringBuffer sbRelObj = new StringBuffer();
            String resourceNameCanonical = resourceName + "Canonical";
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("byId");
            // The id is set in pageFlowScope before the fetch, so the "byId" query runs for this
            // id. Moving this after fetchObjects would fetch for the previous id.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.objectId}", _resourceId);
            fetchObjects(resourceNameCanonical, queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mAllRecords =
                (CollectionOfPersistenceObjects)super.get(resourceNameCanonical);
            for (PersistenceObject mCurrentPO : mAllRecords) {
                String tmpStr = mCurrentPO.toString();
                // This adds a "resourceName" member after every "{" in the record text, nested
                // objects included. For example, {"Id":"1"} becomes
                // {"resourceName":"accounts","Id":"1"}.
                tmpStr =
                        tmpStr.replace("{", "{\"resourceName\":\"" + resourceName + "\"" + "," );
                sb.append(tmpStr);
                sb.append("\n");
            }

            // process the related objects
            String relObjCanonical = relObjName + "Canonical";
            ArrayList<String> relObjQueryNames = new ArrayList<String>();
            relObjQueryNames.add("byParentId");
            // As with objectId, the parent id must be in pageFlowScope before the "byParentId"
            // fetch below.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentObjectId}", _resourceId);
            fetchObjects(relObjCanonical, relObjQueryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mRelObjRecords =
                (CollectionOfPersistenceObjects)super.get(relObjCanonical);
            for (PersistenceObject mRelObjCurPO : mRelObjRecords) {
                String tmpStr = mRelObjCurPO.toString();
                tmpStr =
                        tmpStr.replace("{", "{\"resourceName\":\"" + relObjName + "\"" + "," );
                sbRelObj.append(tmpStr);
                // Each related record is followed by a comma, so the list text always ends with
                // one when it is not empty.
                sbRelObj.append(",");
            }
            String writeOutStr = sb.toString();
            // With no main record, "{}" stands in, so each id still adds one entry to the array.
            if (writeOutStr.length() == 0) {
                writeOutStr = "{}";
            }
            String writeOutRelObjStr = sbRelObj.toString();
            // These two replacements remove the quotes around array values that toString rendered
            // as strings, so "[..]" becomes a JSON array.
            writeOutStr = writeOutStr.replace("\"[", "[");
            writeOutStr = writeOutStr.replace("]\"", "]");
            // Related records are inserted before every "}" in the main text, as
            // ,"<relObjName>":[...].
            if (writeOutRelObjStr.length() > 0) {
                writeOutStr =
                        writeOutStr.replace("}", ",\"" + relObjName + "\":[" + writeOutRelObjStr +
                                            "]}");
            }
            // Each id's text is followed by a comma in the combined array text.
            finalWriteOutSB.append(writeOutStr);
            finalWriteOutSB.append(",");
        }

        // write out the JSON document to a file
        String finalWriteOutStr =
            "{\"" + resourceName + "\":[" + finalWriteOutSB.toString() + "]}";
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                     "generateJSONDocument: finalWriteOutStr: " + finalWriteOutStr);
        String DEST = AdfmfJavaUtilities.getDirectoryPathRoot(2) + "/rdr";
        File file = new File(DEST);
        // mkdirs creates the rdr folder when it is absent. An existing folder is left as is.
        file.mkdirs();
        String fileName = resourceNumber + ".json";
        File outFile = new File(DEST + "/" + fileName);
        // A write failure is only printed. The path is still returned, and the file may be missing
        // or partial.
        try {
            FileOutputStream fos = new FileOutputStream(outFile);
            fos.write(finalWriteOutStr.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                     "generateJSONDocument: fileName: " + DEST + "/" + fileName);
        return DEST + "/" + fileName;
    }

    /**
     * Method to invoke the contacts application
     */
    public void invokeContactsAppDetailAction(String resourceName, String resourceNumber,
                                              String resourceTitle, String accountId) {
        final String LOG_METHOD = "invokeContactsAppDetailAction()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "accountId:[" + accountId + "]");
        String mPartyNumber = "";
        String mPartyName = "";
        String uriContactProfileVal =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.uriContactProfileVal}");

        // The contact app is launched only with a configured URI (not empty and not the text
        // "NULL") and a non-empty accountId. Otherwise the method only logs.
        if (null != uriContactProfileVal && !"".equals(uriContactProfileVal) &&
            !"NULL".equals(uriContactProfileVal) && null != accountId && !"".equals(accountId)) {

            // For an account, the resource is itself the party. Other resources look up their
            // account below.
            if ("accounts".equals(resourceName)) {
                mPartyNumber = resourceNumber;
                mPartyName = resourceTitle;
            } else {
                try {
                    ArrayList<String> queryNames = new ArrayList<String>();
                    queryNames.add("default");
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}", accountId);
                    fetchObjects("OrganizationFewerDetail", queryNames, 0, 499, "default",
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                    CollectionOfPersistenceObjects mAllAccountRecords =
                        (CollectionOfPersistenceObjects)super.get("OrganizationFewerDetail");

                    // If several organization records come back, the last one wins. With none,
                    // party number and name stay empty.
                    for (PersistenceObject mCurrentAccount : mAllAccountRecords) {
                        mPartyNumber = (String)mCurrentAccount.get("PartyNumber");
                        mPartyName = (String)mCurrentAccount.get("PartyUniqueName");
                    }
                } catch (Exception ex) {

                    CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
                }
            }


            String urlText =
                uriContactProfileVal + "?action=detail&resourceName=" + resourceName +
                "&resourceNumber=" + resourceNumber + "&resourceTitle=" + resourceTitle +
                "&listName=accounts&listNumber=" + mPartyNumber + "&listTitle=" + mPartyName +
                "&listChild=Relationship&field=PrimaryContactName" + "&" + "onReturn=cg://";
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "urlText: " + urlText);

            // The URL goes to the container JavaScript function "launchContactApp" of the current
            // feature.
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "launchContactApp",
                                                                      new Object[] { urlText });

        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * This method will calculate the number of rows available in AccountTaskDetails collection
     */
    public void populateRowCountForAccountTaskDetail() {
        CollectionOfPersistenceObjects mAccountTaskDetailCOP =
            (CollectionOfPersistenceObjects)super.get("__ORACO__AccountTaskDetails_cDetail");

        // A null or empty collection publishes a row count of 0 rather than leaving the previous
        // value.
        if (!CommonUtilBean.isEmpty(mAccountTaskDetailCOP)) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountTaskDetailRowCount}",
                                          mAccountTaskDetailCOP.size());
        } else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountTaskDetailRowCount}", 0);
        }

    }

    /**
     * This method will fetch the order lines available on the order
     */
    public String fetchDeliverOrderObjects() {

        final String LOG_METHOD = "fetchDeliverOrderObjects()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        int mOrderLineNumber = 0;
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        // The order header fetch asks for rows 0 to 1 only, while its lines below allow up to 499.
        fetchObjects("__ORACO__OrderDSD_cDeliver", queryNames, 0, 1, null,
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        fetchObjects("__ORACO__OrderLineDSD_cDeliver", queryNames, 0, 499, null,
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects mOrderLineDSDDeliverCOP =
            (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cDeliver");

        if (!CommonUtilBean.isEmpty(mOrderLineDSDDeliverCOP)) {
            for (PersistenceObject mOrderLineDeliverPO : mOrderLineDSDDeliverCOP) {
                String productId = ((String)mOrderLineDeliverPO.get("__ORACO__Product_Id_c"));
                Integer spare = getProductSpareCount(productId);
                // The quantity is stored as text. A missing or non-numeric value throws a
                // NumberFormatException here, and this method does not catch it.
                Integer orderQuantity =
                    Integer.valueOf(((String)mOrderLineDeliverPO.get("__ORACO__Quantity_c")));
                // The deliverable amount is capped by stock on hand: an order of 10 with 4 spare
                // gives 4.
                Integer maxDeliverQuantity = Math.min(orderQuantity, spare);
                mOrderLineDeliverPO.putXXX("spare", spare);
                mOrderLineDeliverPO.put("__ORACO__QuantDelAtCreate_c", maxDeliverQuantity);
                mOrderLineDeliverPO.putXXX("maxDeliverQuantity", maxDeliverQuantity);
                // Only lines with something to deliver are counted, so deliverOrderSize can be
                // below the number of lines.
                if(null != maxDeliverQuantity && maxDeliverQuantity > 0){
                    mOrderLineNumber = mOrderLineNumber + 1;
                }
            }
        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.deliverOrderSize}", mOrderLineNumber);
        FragmentBean mFragmentBean = new FragmentBean();
        String pageFragmentName =
            mFragmentBean.getFragment("__ORACO__OrderLineDSD_cDeliverDetailPageDef");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return pageFragmentName;
    }

    /**
     * This method will populate the UOM value for selected product.
     */
    public void populateUOMValue() {
        final String LOG_METHOD = "populateUOMValue() ";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String mIdFromSelection = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.pickedId}");
        HashMap<String, String> mUomCodeLookupValues = fetchLookupsInHashMap("ORA_ACO_SOURCE_UOM_TYPE");
        
        // itemKey is set from the picked id before the UOM conversion fetch below runs.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", mIdFromSelection);
        String inventoryItemId =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.InventoryItemId}");
        String uomType = "";
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");

        try {
            this.fetchObjects("__ORACO__UOMConversion_cDetail", queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mUOMCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__UOMConversion_cDetail");

            if (!CommonUtilBean.isEmpty(mUOMCollection)) {
                // Only the first conversion record's source UOM type is used. With no records,
                // uomType stays "".
                uomType =
                        (String)((PersistenceObject)mUOMCollection.get(0)).get("__ORACO__SourceUOMType_c");
            }

            CollectionOfPersistenceObjects mShoppingCartDSDCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");
            if (CommonUtilBean.isEmpty((CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail"))){
                // This return skips the exit log below.
                return;
            }
            PersistenceObject mShoppingCartDSDPO = (PersistenceObject)mShoppingCartDSDCollection.get(0);
            ArrayList<PersistenceObject> mShoppingCartItemCollection =
                (ArrayList)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
            List<PersistenceObject> mainShoppingCartItemCollection = new ArrayList<PersistenceObject>();
            if(null != mShoppingCartItemCollection && mShoppingCartItemCollection.size() > 0){
                for (PersistenceObject mShoppingCartItemPO : mShoppingCartItemCollection) {
                    String productId = (String)mShoppingCartItemPO.get("__ORACO__Product_Id_c");
                    // Only the cart item for the current inventory item changes. Its quantity
                    // resets to "1" either way.
                    if (productId.equals(inventoryItemId)) {
                        if (null != mIdFromSelection) {
                            mShoppingCartItemPO.put("__ORACO__OrderUOMType_c", uomType);
                            mShoppingCartItemPO.putXXX("OrderUOM", mUomCodeLookupValues.get(uomType));
                            mShoppingCartItemPO.put("__ORACO__OrderQuantity_c", "1");
                        } else {
                            mShoppingCartItemPO.put("__ORACO__OrderUOMType_c", null);
                            mShoppingCartItemPO.putXXX("OrderUOM", "");
                            mShoppingCartItemPO.put("__ORACO__OrderQuantity_c", "1");
                        }
                    }
                    mainShoppingCartItemCollection.add(mShoppingCartItemPO);
                }
            }
            
            // The collection is put back and committed before the master is refetched, so the
            // refetch sees the new UOM.
            super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
            super.commitType("__ORACO__ShoppingCartDSD_cDetail");
            this.fetchShoppingCartDSDMaster();
            
            String tabletAccess = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");
            // The cart total is recomputed only when tabletAccess is "Y".
            if("Y".equals(tabletAccess)){
                this.calculationOfShoppingCartTotal(); 
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public void resetNewFeatureAndDisableOldFeature(String pFeatureId) {
        final String LOG_METHOD = "resetNewFeatureAndDisableOldFeature()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        AdfmfJavaUtilities.setELValue("#{applicationScope.CheckInTask}", Boolean.FALSE);
        // CheckInTask is reset to false before the feature switch.
        AppUtilBean.resetNewFeatureAndDisableOldFeature(pFeatureId,
                                                        AdfmfJavaUtilities.getFeatureId());
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * This cuts the text from the last "-" onward: "SO-1001-2" gives "SO-1001", and text with no
     * "-" is returned unchanged. A null input returns null, and a non-String input throws
     * ClassCastException.
     */
    public Object getDerivedOrderNumber(Object recordName) {
        if (recordName == null)
            return recordName;

        String sRecordName = (String)recordName;
        int index = sRecordName.lastIndexOf("-");
        if (index >= 0)
            sRecordName = sRecordName.substring(0, index);
        return sRecordName;
    }
    
    /**
     * This method will fetch the product benefit detail
     */
    public void fetchProductBenefitDetail(){
        final String LOG_METHOD = "fetchProductBenefitDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<String> productBenefitQueryNames = new ArrayList<String>();
        productBenefitQueryNames.add("findByproductBenefitId");
        try{
            fetchObjects("__ORACO__ProductBenefit_cDetail", productBenefitQueryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects productBenefitDetailCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ProductBenefit_cDetail");
            if(!CommonUtilBean.isEmpty(productBenefitDetailCollection)){
                ArrayList<String> productsMasterQueryNames = new ArrayList<String>();
                productsMasterQueryNames.add("default");
                // Only the first benefit record is enriched.
                PersistenceObject productBenefitDetaiPO = (PersistenceObject)productBenefitDetailCollection.get(0);
                String productId = (String)productBenefitDetaiPO.get("Product_Id___ORACO__Tgt_ProductTo__ORACO__ProductBenefit_c");
                if(null != productId && !productId.isEmpty()){
                    // The product id goes into InventoryItemId so the productsMaster fetch returns
                    // that product. Its first row supplies "Name".
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryItemId}", productId);
                    fetchObjects("productsMaster", productsMasterQueryNames, 0, 499, "default",
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    CollectionOfPersistenceObjects productMasterCollection =
                        (CollectionOfPersistenceObjects)super.get("productsMaster");
                    if(!CommonUtilBean.isEmpty(productMasterCollection)){
                        productBenefitDetaiPO.putXXX("Name", ((PersistenceObject)productMasterCollection.get(0)).get("Name"));
                    }
                }
                // The collection is put back even when no name was found, so the UI sees the
                // fetched records.
                super.put("__ORACO__ProductBenefit_cDetail", productBenefitDetailCollection);
            }
        }catch(Exception ex){
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
    }
    
    /**
     * This method will fetch all the activity tasks
     */
    public void fetchActivityTasksLov(){
        final String LOG_METHOD = "fetchActivityTasksLov()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try{
            ArrayList<String> queryNames = new ArrayList<String>();
            // The query list is empty here, unlike the other fetches.
            fetchObjects("__ORACO__ActivityTasks_cSelectLov", queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects activityTasksCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ActivityTasks_cSelectLov");
            
            // drop the target survey task from the list
            if( null != activityTasksCollection && !activityTasksCollection.isEmpty() ){
                Iterator activityTasksIterator = activityTasksCollection.iterator();
                while(activityTasksIterator.hasNext())
                {
                    PersistenceObject activityTaskPO = (PersistenceObject)activityTasksIterator.next();
                    String activityTaskRecordName = (String)activityTaskPO.get("RecordName");
                    // Only the first record named STD_ORA_TARGET_SURVEY is removed, because the
                    // loop stops after it. Removal goes through the iterator so the loop stays
                    // valid.
                    if ("STD_ORA_TARGET_SURVEY".equals(activityTaskRecordName)){
                        activityTasksIterator.remove();
                        break;
                    }
                }
                super.put("__ORACO__ActivityTasks_cSelectLov", activityTasksCollection);
            }
            
            String activityId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.filterObjectID}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.mCurrentActivityId}", activityId);
            ArrayList<String> queryNameAccount = new ArrayList<String>();
            queryNameAccount.add("queryByActivityId");

            fetchObjects("ActivityDetail", queryNameAccount, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects activityDetailCollection =
                (CollectionOfPersistenceObjects)super.get("ActivityDetail");
            
            // The map stores each task id as both key and value, so it works as a set of tasks
            // already on the activity. Duplicates collapse to one entry.
            HashMap<String, String> existingActivityTaskIds = new HashMap<String, String>();
            if(null != activityDetailCollection && !activityDetailCollection.isEmpty()){
                PersistenceObject activityDetailPO = (PersistenceObject)activityDetailCollection.get(0);
                ArrayList<PersistenceObject> existingActivityStoreVisitTasks =
                    (ArrayList)activityDetailPO.get("__ORACO__StoreVisitTasksCollection_c");
                if(null!=existingActivityStoreVisitTasks && existingActivityStoreVisitTasks.size()>0){
                    existingActivityStoreVisitTasks.forEach(task -> {
                        String activityTaskId = (String)task.get("__ORACO__Task_Id_c");
                        existingActivityTaskIds.put(activityTaskId, activityTaskId);                 
                       });
                }
            }
            // The map is published even when empty, which replaces any list from a previous
            // activity.
            AdfmfJavaUtilities.setELValue("#{applicationScope.existingItemsList}", existingActivityTaskIds);
        }catch(Exception e){
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * This method will select items from the Activity list of value
     */
    public void selectItemsForActivityTasksPicker() {
        final String LOG_METHOD = "selectItemsForActivityTasksPicker()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            AmxIteratorBinding ib =
                (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ActivityTasks_cIterator}");
            // The picked row is the iterator's current row. Its underlying PersistenceObject is
            // passed to addToList.
            ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
            PersistenceObject curAssortmentLinePO = (PersistenceObject)object.getInstance();
            MethodExpression method =
                AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}",
                                                       null, new Class[] { Object.class });
            ELContext context = AdfmfJavaUtilities.getELContext();
            method.invoke(context, new Object[] { curAssortmentLinePO });
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }    
}
