package oracle.apps.crm.vertical.cg.datacontrol;

import java.util.ArrayList;
import java.util.List;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.synopsis.SynopsisUtil;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Inventory list, search and prev/next navigation on top of the mobile persistence layer, plus
 * generic helpers that flatten fetched rows into comma-joined strings.
 */
public class CGBaseDataControl extends BaseMobileDataControl {

    /**
     * Uses the runtime class, so a subclass logs under its own name rather than this one.
     */
    private final Class LOG_CLASS = this.getClass();
    
    /**
     * Rebuilds the inventory list for the current page-flow filters. It also publishes the ordered
     * Id list that the prev/next methods walk, and merges newly seen locations into the location
     * picker.
     */
    public void filterInventories() {
        
        String LOG_METHOD = "filterInventories()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // Save starts disabled on every refresh.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.enableSaveButton}", "N");
        
        // Inline editing is on only for a "Y" profile value, in any case; null or any other value
        // turns it off.
        String enableInvInlineEdit = getUserProfileValue("__ORACO__ENABLE_INLINE_EDITING_FOR_INV_ON_PHONE");
        
        if(null != enableInvInlineEdit && "Y".equalsIgnoreCase(enableInvInlineEdit)){
            
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.enableInvInlineEdit}", true);
            
        }else{
            
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.enableInvInlineEdit}", false);
            
        }
        
        String tabletAccess = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");

        String currentLocation = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedLocation}");

        String currentSearchText = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
        
        String scannedBarcode = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.scannedBarcode}");
        
        // Filled in fetch order; this order is what NextInventory and PrevInventory use as
        // neighbours.
        ArrayList<String> allInventories = new ArrayList<String>();
        ArrayList<String> allLocations = new ArrayList<String>();

        // Index 0 is always the "All Locations" label, so a list of size 1 holds no real location.
        allLocations.add(0, CommonUtilBean.getMessage("OLabel.AllLocations"));

        String location = null;

        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Search on Location :: " +currentLocation);
        
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Search on Inventory Text :: " +currentSearchText);

        try {

            // Exactly one query name is chosen. The branches are tested in order and the first
            // match wins.
            ArrayList<String> mInventoryQueryNames = new ArrayList<String>();

            
            // A non-empty scanned barcode overrides any search text and location.
            if(null != scannedBarcode && !scannedBarcode.isEmpty()){
                
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "=== This search has Barcode Search ===");

                mInventoryQueryNames.add("searchByBarcode");
                
            }
            else if (null != currentSearchText && !currentSearchText.isEmpty() && null != currentLocation && 
                !currentLocation.isEmpty() && !currentLocation.equals(CommonUtilBean.getMessageFailSafe("OLabel.AllLocations"))) {

                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "=== This search has Location, Product Name and Account Id Search ===");

                mInventoryQueryNames.add("simpleSearch");

            } else if (null != currentSearchText && !currentSearchText.isEmpty() && 
                       (null == currentLocation || currentLocation.isEmpty() || currentLocation.equals(CommonUtilBean.getMessageFailSafe("OLabel.AllLocations")))) {

                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "=== This search has Product Name and Account Id Search ===");
                mInventoryQueryNames.add("simpleSearchAllLocation");

            } else if (null != currentLocation && !currentLocation.isEmpty() && 
                       !currentLocation.equals(CommonUtilBean.getMessageFailSafe("OLabel.AllLocations")) &&
                       (null == currentSearchText || currentSearchText.isEmpty())) {

                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "=== This search has Location and Account Id Search ===");
                mInventoryQueryNames.add("simpleLocation");

            } else if (null != currentLocation && !currentLocation.isEmpty() && 
                       currentLocation.equals(CommonUtilBean.getMessageFailSafe("OLabel.AllLocations")) &&
                       (null == currentSearchText || currentSearchText.isEmpty())) {

                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "=== This search has Account Id Search ===");
                mInventoryQueryNames.add("default");

            } else {
                
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "=== This search has Account Id Search ===");
                mInventoryQueryNames.add("default");
            }
          
            // Fetches row range 0 to 499 only, so at most that window of inventories is listed and
            // navigable.
            fetchObjects("__ORACO__Inventory_cMaster", mInventoryQueryNames, 0, 499, null, 
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
         
            CollectionOfPersistenceObjects mInventoryMasterCOP = 
                (CollectionOfPersistenceObjects)super.get("__ORACO__Inventory_cMaster");
           
            // An empty or missing result still publishes a row count of 0 below.
            if (!CommonUtilBean.isEmpty(mInventoryMasterCOP)) {


                for (PersistenceObject mInventoryPO : mInventoryMasterCOP) {

                    String inventoryId = (String)mInventoryPO.get("Id");

                    allInventories.add(inventoryId);

                    location = (String)mInventoryPO.get("__ORACO__MerchandisingLocation_c");

                    if (null != location && !location.isEmpty()) {

                        // The contains check keeps locations distinct, and they stay in first-seen
                        // order.
                        if (!allLocations.contains(location)) {

                            allLocations.add(location);
                        }
                    }
                    
                    String facing = (String)mInventoryPO.get("__ORACO__Facing_c");
                    
                    String shelfStock = (String)mInventoryPO.get("__ORACO__ShelfStock_c");
                    
                    // Defaults every row to in stock before the check, so a value left over from
                    // an earlier pass is cleared.
                    mInventoryPO.putXXX("OutOfStock", Boolean.FALSE);
                    
                    // Out of stock only when both facing and shelf stock are exactly the string
                    // "0". Null, empty or any other text counts as in stock.
                    if(null != facing && !facing.isEmpty() && "0".equals(facing) &&
                        null != shelfStock && !shelfStock.isEmpty() && "0".equals(shelfStock)){
                        mInventoryPO.putXXX("OutOfStock", Boolean.TRUE);
                        mInventoryPO.putXXX("__ORACO__OutOfStock_c", Boolean.TRUE);
                    }else{
                        mInventoryPO.putXXX("__ORACO__OutOfStock_c", Boolean.FALSE);
                    }
                    
                    // Locally added attachment counts are read from the row's transient JSON under
                    // ATTACHMENT_COUNT. Any missing, empty or non-positive value is stored as 0.
                    String mTransientData = (String)mInventoryPO.getTransientData();
                    
                    if(null != mTransientData && !mTransientData.isEmpty()){
                        JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
                        String mAddedAttachmentCount = (String)mTransientJson.get("ATTACHMENT_COUNT");            

                         if(null != mAddedAttachmentCount && !mAddedAttachmentCount.isEmpty()){
                            // A non-numeric count throws here. The outer catch then stops
                            // processing the remaining rows.
                            Integer mAttachmentCount = Integer.parseInt(mAddedAttachmentCount);
                             if(mAttachmentCount > 0){
                                 mInventoryPO.putXXX("CG_InventoryAttachmentCount_c", mAttachmentCount);
                             }else{
                                 mInventoryPO.putXXX("CG_InventoryAttachmentCount_c", 0);
                             }
                        }else{
                            mInventoryPO.putXXX("CG_InventoryAttachmentCount_c", 0);
                        }
                    }else{
                        mInventoryPO.putXXX("CG_InventoryAttachmentCount_c", 0);
                    }

                }
                
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryObjRowCount}", mInventoryMasterCOP.size());
                                            
                // Puts the rows back so the display sees the flags derived above.
                super.put("__ORACO__Inventory_cMaster", mInventoryMasterCOP);
                
            }else{
                    
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryObjRowCount}", 0);
                    
                }
            
            // Set even when nothing was found, so an empty list replaces the previous one.
            AdfmfJavaUtilities.setELValue("#{applicationScope.allInventories}", allInventories);

            Object mLocationList = AdfmfJavaUtilities.getELValue("#{pageFlowScope.getLocationList}");

            // On the first load the picker takes this fetch's locations as they are.
            if (null == mLocationList) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.getLocationList}", allLocations);
            } 
            else if (null != mLocationList && mLocationList instanceof ArrayList) {
                
                ArrayList<String> allExistingLocations = (ArrayList)mLocationList; 
                // Merges only when this fetch found at least one real location. Existing entries
                // are kept, so the list only grows within the page flow. For example, existing
                // [All, A] plus new [All, B] gives [All, A, B].
                if(null != allLocations && allLocations.size() > 1) {
                    for(String mNewListLocation : allLocations){
                        if(!allExistingLocations.contains(mNewListLocation)){
                            allExistingLocations.add(mNewListLocation);
                        }
                    }
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.getLocationList}", allExistingLocations);

                }
               
            }

            String mSelectedLocationForList = 
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedLocation}");
            
            // A null selection is normalised to the "All Locations" label.
            if(null != mSelectedLocationForList && !CommonUtilBean.getMessage("OLabel.AllLocations").equals(mSelectedLocationForList)){
                
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedLocation}", mSelectedLocationForList);

            }else{
                
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedLocation}", CommonUtilBean.getMessage("OLabel.AllLocations"));
            }

        } catch (Exception ex) {
          
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        
        // Runs outside the try, so the attachment flag is still set when the fetch fails.
        String mInventoryAttachmentProfile = getUserProfileValue("__ORACO__ENABLE_PHOTO_FOR_INVENTORY_AUDIT");
        String mInvokedFrom = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.invokedFrom}");

        // Attachments are always off when invoked from MerchLocation, whatever the profile value
        // is.
        if(!"MerchLocation".equals(mInvokedFrom)){

            if("Y".equalsIgnoreCase(mInventoryAttachmentProfile)) {

                AdfmfJavaUtilities.setELValue("#{pageFlowScope.EnableInventoryAttachment}", "Y");

            }else {

                AdfmfJavaUtilities.setELValue("#{pageFlowScope.EnableInventoryAttachment}", "N");

            }

        } else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.EnableInventoryAttachment}", "N");
        }
        
        populateEnablePhotoAccessInAttachment();
        
    }


    
    /**
     * Commits the current audit, then opens the inventory after inventoryId in the published list.
     * The first match wins, and nothing happens on the last item or an unknown Id.
     */
    public void NextInventory(String inventoryId) {
        
        String LOG_METHOD = "checkPrevNextInventory()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        String action = commitInventoryAudit();
        
        // An empty result from the commit stops navigation, so the user stays on the current item.
        if("".equals(action)){
            return;
        }

        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "In NextInventory : inventoryId: " + inventoryId);
        
        ArrayList<String> allInventories = (ArrayList<String>)
                                AdfmfJavaUtilities.getELValue("#{applicationScope.allInventories}");

                if(null != allInventories){
                    
                    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "In NextInventory : allInventories: " + allInventories.toString());
                    String invId = null;
                    int size = allInventories.size();

                    for(int i = 0; i < size; i++){
                          
                          invId = allInventories.get(i);
                          
                          if(invId.equals(inventoryId) && (i+1) < size){
                              String nextInvId = allInventories.get(i+1);
                              CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "In NextInventory : nextInvId: " + nextInvId);                    
                              
                              AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", nextInvId);
                              
                              fetchInventoryEdit();
                          
                              break;
                          }
                          
                    }
                }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }



    /**
     * Mirror of NextInventory. It opens the previous inventory, and nothing happens on the first
     * item or an unknown Id.
     */
    public void PrevInventory(String inventoryId) {       
        
        String LOG_METHOD = "checkPrevNextInventory()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String action = commitInventoryAudit();
        
        if("".equals(action)){
            return;
        }
        
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "In PrevInventory : inventoryId: " + inventoryId);
        
        ArrayList<String> allInventories = (ArrayList<String>)
                                AdfmfJavaUtilities.getELValue("#{applicationScope.allInventories}");
        if(null != allInventories){
              
              CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "In PrevInventory : allInventories: " + allInventories.toString());
              String invId = null;
              int size = allInventories.size();

              for(int i = 0; i < size; i++){
                      
                      invId = allInventories.get(i);
                      
                      if(invId.equals(inventoryId) && (i-1) >= 0){
                          String prevInvId = allInventories.get(i-1);
                          CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "In PrevInventory : prevInvId: " + prevInvId);
                          
                          AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", prevInvId);
                          
                          fetchInventoryEdit();
                      
                          break;
                      }
                      
                }
        
            }
            
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }



    /**
     * Sets hasPrev and hasNext from the position of curInventoryId in the list. If the Id is not
     * in the list, or either value is null, both flags keep their earlier values. For a one-item
     * list both flags become false.
     */
    public void checkPrevNextInventory(String curInventoryId) {
        
        String LOG_METHOD = "checkPrevNextInventory()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
                
        
                ArrayList<String> allInventories = (ArrayList<String>)
                                        AdfmfJavaUtilities.getELValue("#{applicationScope.allInventories}");
                                        
                if(null != allInventories && null != curInventoryId){
                    
                    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "In checkPrevNextInventory : curInventoryId: " + curInventoryId);
                    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "In checkPrevNextInventory : allInventories: " + allInventories.toString());
                    String invId = null;
                    int size = allInventories.size();

                    for(int i = 0; i < size; i++){
                          
                          invId = allInventories.get(i);
                          
                          if(invId.equals(curInventoryId)){
                              
                              if(i == 0){
                                  
                                  AdfmfJavaUtilities.setELValue("#{pageFlowScope.hasPrev}", false);
                                  
                              }else{
                                  AdfmfJavaUtilities.setELValue("#{pageFlowScope.hasPrev}", true);                                  
                                  
                              }
                              if(i == (size - 1)){
                                  
                                  AdfmfJavaUtilities.setELValue("#{pageFlowScope.hasNext}", false);
                                  
                                  break;
                              }                      
                              
                              AdfmfJavaUtilities.setELValue("#{pageFlowScope.hasNext}", true);
                              
                              break;
                          }
                          
                    }
                } 

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }



    /**
     * Refreshes the list, then fires a provider refresh and flushes so the bound list redraws with
     * the new rows.
     */
    public void simpleSearchInventory() {
        
        String LOG_METHOD = "simpleSearchInventory()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // REFRESH THE List
        filterInventories();
        providerChangeSupport.fireProviderRefresh("__ORACO__Inventory_cMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();   
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }

    public void searchInventoryWideList() {
        String LOG_METHOD = "searchInventoryWideList()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // REFRESH THE List
        filterInventories();
        providerChangeSupport.fireProviderRefresh("__ORACO__Inventory_cMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public void deleteInventory(String rowKey) {
        
        String LOG_METHOD = "deleteInventory()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        try{
        
            // A null key does nothing; failures are logged rather than thrown.
            if (null != rowKey){
                
                super.deleteItem("__ORACO__Inventory_cMaster", rowKey);
                providerChangeSupport.fireProviderRefresh("__ORACO__Inventory_cMaster");
                AdfmfJavaUtilities.flushDataChangeEvent();
       
            }
            
        }catch(Exception e){
            
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    /*
    * tableName: Table name to fetch the data. 
    * queryNameAccount: Fetch the data by query :default if any query no query provided
    * columnList: Provide the column name to fetch the data
    * Format: Column,Column
    * Note: It will fetch all data from any table.
    */
    public List<String> getTableData(String tableName, ArrayList<String> queryNameAccount,
                             List<String> columnList) {
        
        String LOG_METHOD = "getTableData";        
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);        
         
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Calling getTableData(fetchAll) with tableName:" + 
                            tableName + ",queryNameAccount:" + queryNameAccount +
                             ", columnList:" + columnList );                 
        
        // Always uses row range 0 to 499, so larger tables are cut off.
        fetchObjects(tableName, queryNameAccount, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects queryData = (CollectionOfPersistenceObjects)super.get(tableName);
        
        List<String> recordData= getColumnData(queryData, columnList);
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);        
        return recordData;
    }

    /*
    * tableName: Table name to fetch the data. 
    * queryNameAccount: Fetch the data by query :default if any query no query provided
    * columnList: Provide the column name to fetch the data
    * Format: Column,Column
    * Note: It will fetch data matching with the Id from any table.
    */
    public List<String> getTableDataById(String tableName, String primaryKey, 
                                         String primaryValue, ArrayList<String> queryNameAccount,
                                         List<String> columnList) {
        
        String LOG_METHOD = "getTableDataById";        
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);        
         
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Calling getTableDataById(fetchOne) with tableName:" + 
                            tableName + ",primaryKey:" + primaryKey + ",primaryValue:" + primaryValue + ",queryNameAccount:" + queryNameAccount +
                             ", columnList:" + columnList );                 
              
        // primaryKey is used as an EL expression. It must be set before the fetch so that the
        // query can read the value.
        AdfmfJavaUtilities.setELValue(primaryKey, primaryValue);
        
        fetchObjects(tableName, queryNameAccount, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects queryData = (CollectionOfPersistenceObjects)super.get(tableName);
        
        List<String> recordData= getColumnData(queryData, columnList);
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);        
        return recordData;
    }
    
    /**
     * One string per row, with the values of columnList joined by commas in list order. A null
     * value appears as the text "null". For example, columns [Id, Name] give "1,Shelf".
     */
    private List<String> getColumnData(CollectionOfPersistenceObjects queryData, List<String> columnList) {

        String LOG_METHOD = "getColumnData";        
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);        
                        
        List<String> dataList = new ArrayList<String>();
        StringBuilder rowData;
        
        for(PersistenceObject mCurrentData : queryData) {
            
              rowData = new StringBuilder();
              
              for(String coulmn : columnList) {
                  
                  rowData.append((Object) mCurrentData.get(coulmn));
                  
                  CommonLoggingUtils.logFinest(LOG_CLASS, LOG_METHOD, 
                                               "mCurrentData.get(" + coulmn + "):"+
                                               mCurrentData.get(coulmn) + ",");                 
                  rowData.append(",");
              }
              // Removes the trailing comma added after the last column.
              rowData = SynopsisUtil.removeLastCharacter(rowData);
              dataList.add(rowData.toString());
         }
         
         CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);        
         return dataList;
     }


    /*
     * tableName: Table name to fetch the data: Parent Object 
     * childName: Needs to be there to fetch the data: Child Object
     * queryNameAccount: Fetch the data by query :default if any query no query provided
     * columnList: Provide the column name to fetch the data
     * Format: Column,Column
     */
    public List<String> getChildrenData(String tableName, String childName ,
                                        ArrayList<String> queryNameAccount, List<String> columnList) {
        
        String LOG_METHOD = "getChildrenData";        
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);        
         
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Calling getChildrenData(fetchAllChildren) with tableName:" + 
                                   tableName + ",childName:" + childName + ",queryNameAccount:" + queryNameAccount +
                                   ", columnList:" + columnList );   

        fetchObjects(tableName, queryNameAccount, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects queryData = (CollectionOfPersistenceObjects)super.get(tableName);
        
        List<String> childRecordData= getChildColumnData(queryData, childName, columnList);
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);        
        return childRecordData;
    }

    /*
    * tableName: Table name to fetch the data: Parent Object 
    * childName: Needs to be there to fetch the data: Child Object
    * queryNameAccount: Fetch the data by query :default if any query no query provided
    * columnList: Provide the column name to fetch the data
    * Format: Column,Column
    */
    public List<String> getChildrenDataById(String tableName, String childName , 
                                            String primaryKey, String primaryValue, ArrayList<String> queryNameAccount, 
                                            List<String> columnList) {
        String LOG_METHOD = "getChildrenDataById";        
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);             
         
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Calling getChildrenDataById(fetchOneChildren) with tableName:" + 
                            tableName + ",childName:" + childName + ",primaryKey:" + primaryKey + ",primaryValue:" + primaryValue + ",queryNameAccount:" + queryNameAccount +
                             ", columnList:" + columnList );                 
                             
        // Must be set before the fetch, as in getTableDataById.
        AdfmfJavaUtilities.setELValue(primaryKey, primaryValue);
        
        fetchObjects(tableName, queryNameAccount, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects queryData = (CollectionOfPersistenceObjects)super.get(tableName);
        
        List<String> childRecordData= getChildColumnData(queryData, childName, columnList);
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);        
        return childRecordData;
    }
}
