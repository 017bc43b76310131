package oracle.apps.crm.vertical.cg.datacontrol;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {

  private final  Class LOG_CLASS = getClass();
  private AppUtilBean appUtilBean = new AppUtilBean();
 
  /**
   * This method is used to create pre-populated  Activity object.
   * @param - NONE
   * @return - NONE
   */
  public void loadActivityCreateObject() {
    final String LOG_METHOD = "loadActivityCreateObject()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    try {
      SimpleDateFormat sdf =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
      
      UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
      String mLoginUserName = (String)userSettingsBean.get("PartyName");
      String mLoginUserId = (String)userSettingsBean.get("PartyId");
	  // Get Route ID
      OfflineCache offCache = new OfflineCache();
      String routeId = offCache.getPreference("__ORACO__Route_Id_c");
      
      String mAccountId = null;
      String mAccountName = null;
      String mContactId = null;
      String mContactName = null;
      String mStartDateStr = null;
      String mEndDateStr = null;
      String mSubjectStr = null;
      String mLocationStr = null;
      String mActivityCreateComingFrom =
        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.flowComingFromObject}");
      // Defaults are read only when the flow does not come from AppointmentMaster; otherwise every
      // default stays null and no account, contact, date, subject or location is set.
      if (!"AppointmentMaster".equals(mActivityCreateComingFrom)) {
        String mDefaultParams =
          (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.defaultCreateParams}");
        if (null != mDefaultParams) {
          // Default values come as attribute@value pairs separated by ';'
          List<String> mDefaultParamsList = Arrays.asList(mDefaultParams.split(";"));
          Iterator<String> mDefaultParamsIter = mDefaultParamsList.iterator();
          while (mDefaultParamsIter.hasNext()) {
            String mAttr = mDefaultParamsIter.next();
            // A pair whose value contains another '@', or has an empty value, does not split into
            // exactly two parts and is ignored. Unknown attribute names are ignored too.
            String[] mAttributeValuePair = mAttr.split("@");
            if (null != mAttributeValuePair && mAttributeValuePair.length == 2) {
              if ("AccountId".equals(mAttributeValuePair[0])) {
                mAccountId = mAttributeValuePair[1];
              } else if ("AccountName".equals(mAttributeValuePair[0])) {
                mAccountName = mAttributeValuePair[1];
              } else if ("PrimaryContactId".equals(mAttributeValuePair[0])) {
                mContactId = mAttributeValuePair[1];
              } else if ("PrimaryContactName".equals(mAttributeValuePair[0])) {
                mContactName = mAttributeValuePair[1];
              } else if ("ActivityStartDate".equals(mAttributeValuePair[0])) {
                mStartDateStr = mAttributeValuePair[1];
              } else if ("ActivityEndDate".equals(mAttributeValuePair[0])) {
                mEndDateStr = mAttributeValuePair[1];
              } else if ("Subject".equals(mAttributeValuePair[0])) {
                mSubjectStr = mAttributeValuePair[1];
              } else if ("Location".equals(mAttributeValuePair[0])) {
                mLocationStr = mAttributeValuePair[1];
              }
            }
          }
        }
      }

      TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
      JSONObject mJSONObject = Utility.readJsonFromString("{}");
      CollectionOfPersistenceObjects mActivityCollection =
        new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("ActivityDetail"));
      PersistenceObject mActivityPO =
        new PersistenceObject(mTypeLibrary.getTypeDefinition("ActivityDetail"),
                              mJSONObject, true);
      
      // The status code is read from the new, still empty object, so the meaning is set only when
      // the lookup map contains that value.
      String mVisitStatusCode = (String)mActivityPO.get("__ORACO__VisitStatusFCL_c");
      HashMap<String, String> mStatusCodeLookupValues =
        fetchLookupsInHashMap("ORA_ACO_VISIT_STATUS");
      if (null != mStatusCodeLookupValues &&
          mStatusCodeLookupValues.containsKey(mVisitStatusCode)) {
        String mStatusMeaning = mStatusCodeLookupValues.get(mVisitStatusCode);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__VisitStatusFCL_cMeaning}",
                                      mStatusMeaning);
      }
      mActivityPO.setNewObject(true);
      
      mActivityPO.putXXX("ActivityFunctionCode", "APPOINTMENT");
      mActivityPO.putXXX("ActivityTypeCode", "MEETING");
      mActivityPO.putXXX("__ORACO__StoreVisit_c", Boolean.TRUE);
      mActivityPO.putXXX("__ORACO__VisitStatusFCL_c", "ORA_ACO_VISIT_STATUS_NSTARTED");
      mActivityPO.putXXX("__ORACO__VisitStatus_c", "Not Started");
      mActivityPO.putXXX("OwnerName", mLoginUserName);
      mActivityPO.putXXX("OwnerId", mLoginUserId);
      mActivityPO.putXXX("__ORACO__Route_Id_c", routeId);
      mActivityPO.putXXX("__ORACO__ActivitySourceType_c", "ORA_ACO_ACTIVITY_SOURCE_MOBILE");
      String _profileVal = getUserProfileValue("ORA_ACO_AUTOGEN_APPT_NUMBER");
      // Any profile value other than "N", including null, turns on the generated activity number.
      if(!"N".equals(_profileVal))
      mActivityPO.putXXX("ActivityNumber", appUtilBean.generateShortRecordName());
      if (null != mSubjectStr) {
        mActivityPO.putXXX("Subject", mSubjectStr);
      }
      if (null != mLocationStr) {
        mActivityPO.putXXX("Location", mLocationStr);
      }
      if (null != mAccountId) {
        mActivityPO.putXXX("AccountId", mAccountId);
      }
      if (null != mAccountName) {
        mActivityPO.putXXX("AccountName", mAccountName);
      }
      if (null != mContactId) {
        mActivityPO.putXXX("PrimaryContactId", mContactId);
      }
      if (null != mContactName) {
        mActivityPO.putXXX("PrimaryContactName", mContactName);
      }
      if (null != mStartDateStr) {
        Date mStartDate = null;
        try {
          // The plain ISO 8601 pattern is tried first and the millisecond pattern only after it
          // fails, so a value without milliseconds logs no exception.
          mStartDate = CommonConstants.ISO_8601_SDF.parse(mStartDateStr);
        } catch (Exception ex) {
          CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
          try {
            mStartDate = CommonConstants.ISO_8601_WITH_MILISEC_SDF.parse(mStartDateStr);
          } catch (Exception ex1) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex1);
          }
        }
        Calendar cal = Calendar.getInstance();
        // If both parses fail, mStartDate is still null and getTime() throws; the outer catch logs
        // it and the rest of the setup, including the put into the data control, is skipped.
        cal.setTimeInMillis(mStartDate.getTime());
        // Move the date two weeks forward
        cal.add(Calendar.WEEK_OF_MONTH, 2);
        mStartDate = cal.getTime();
        // create start date
        mStartDateStr = DateTimeUtil.datetimeToString(mStartDate);
        mActivityPO.putXXX("ActivityStartDate", mStartDateStr);
      }
      if (null != mEndDateStr) {
        Date mEndDate = null;
        try {
          mEndDate = CommonConstants.ISO_8601_SDF.parse(mEndDateStr);
        } catch (Exception ex) {
          CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
          try {
            mEndDate = CommonConstants.ISO_8601_WITH_MILISEC_SDF.parse(mEndDateStr);
          } catch (Exception ex1) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex1);
          }
        }
        Calendar cal = Calendar.getInstance();
        // As with the start date, a value neither pattern can read leaves mEndDate null, and the
        // outer catch swallows the resulting exception after logging it.
        cal.setTimeInMillis(mEndDate.getTime());
        // Move the date two weeks forward
        cal.add(Calendar.WEEK_OF_MONTH, 2);
        mEndDate = cal.getTime();
        // create end date
        mEndDateStr = DateTimeUtil.datetimeToString(mEndDate);
        mActivityPO.putXXX("ActivityEndDate", mEndDateStr);
      }
      // The new object is placed at index 0 so that raiseOnCreateEvent can refer to it by that
      // index.
      mActivityCollection.add(0, mActivityPO);
      super.put("ActivityDetail", mActivityCollection);
      
      String alertMessages = raiseOnCreateEvent("Activity", 0);
      // The alert is shown only when the create event returns non-empty messages; a null return
      // would throw and be logged by the outer catch.
      if (!alertMessages.isEmpty()) {
         ScriptingUtil.showAlert("Activity", alertMessages);
      }
     } catch (Exception ex) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  
  /**
   * This method is used to delete Merch Location Row from the local cache
   * @param - String typeName, String rowKey
   * @return - NONE
   */
  public void deleteMerchLocItem(String typeName,String rowKey) {
    final String LOG_METHOD = "deleteMerchLocItem()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    PersistenceObject po = null;
    //Remove the association of Merchandising Location from Inventory
    if(super.get(typeName) != null && !((CollectionOfPersistenceObjects)super.get(typeName)).isEmpty()){
      CollectionOfPersistenceObjects pos = (CollectionOfPersistenceObjects)super.get(typeName);
      for(int i=0; i < pos.size(); i++){
        po = (PersistenceObject)pos.get(i);
        if(po.getKey().equals(rowKey)){
            break;
        }
      }
      // If no row matches rowKey, po is left pointing at the last row of the collection, so that
      // row's inventory links are cleared and that row is deleted.
      String merchLocId = (String)po.get("Id");
      String accountId = (String) po.get("__ORACO__Account_Id_c");
      // The account id is placed in application scope before the fetch, so the inventory query can
      // select by it.
      AdfmfJavaUtilities.setELValue("#{applicationScope.inventoryAccountId}", accountId);
      ArrayList<String> queryNames = new ArrayList<String>();
      queryNames.add("default");
      // Only rows 0 to 499 of the local inventory are fetched, so inventory beyond that range
      // keeps its link to the deleted location.
      fetchObjects("__ORACO__Inventory_cMaster",queryNames,0,499,"default",TypeLibrary.DATA_FETCH_SOURCE.LOCAL);
      CollectionOfPersistenceObjects posInv = (CollectionOfPersistenceObjects)super.get("__ORACO__Inventory_cMaster");
      PersistenceObject poInv = null;
      // The inventory links are cleared and committed before the location itself is deleted, so a
      // later delete failure still leaves the inventory unlinked.
      for(int j=0; j < posInv.size(); j++){
          poInv = (PersistenceObject)posInv.get(j);
          if(merchLocId != null && merchLocId.equals(poInv.get("__ORACO__MerchandisingLocation_Id_c"))) {
              ((PersistenceObject)posInv.get(j)).put("__ORACO__MerchandisingLocation_Id_c", null);
              ((PersistenceObject)posInv.get(j)).put("__ORACO__MerchandisingLocation_c", null);
              ((PersistenceObject)posInv.get(j)).put("__ORACO__MLocationSS_c", null);
              ((PersistenceObject)posInv.get(j)).put("__ORACO__MLocationSSN_c", null);
              ((PersistenceObject)posInv.get(j)).put("__ORACO__Location_c", null);
          }
      }
      try {
          super.put("__ORACO__Inventory_cMaster", posInv);
          super.commitType("__ORACO__Inventory_cMaster");
      } catch (Exception e) {
          e.printStackTrace();
      }
      TypeLibrary tlib = TypeLibrary.getInstance();
      try{
          // The row is deleted from the store and then removed from the in-memory collection; the
          // refreshes and flush let bound views show the change. Any exception here is dropped
          // without logging.
          tlib.deletePersistenceObject(typeName, po);
          ((CollectionOfPersistenceObjects)super.get(typeName)).remove(po);
          providerChangeSupport.fireProviderRefresh(typeName);
          providerChangeSupport.fireProviderRefresh("properties");
          AdfmfJavaUtilities.flushDataChangeEvent();
        } catch (Exception e) {
        }
    } 
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  
  /**
   * This method is used to clear the merch location values of the row with the given key
   * @param - String typeName, String rowKey
   * @return - NONE
   */
  public void removeMerchLocAssoc(String typeName,String rowKey){
      final String LOG_METHOD = "removeMerchLocAssoc()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      PersistenceObject po = null;
      // Nothing happens when the type is not loaded or its collection is empty.
      if(super.get(typeName) != null && !((CollectionOfPersistenceObjects)super.get(typeName)).isEmpty()){
          CollectionOfPersistenceObjects pos = (CollectionOfPersistenceObjects)super.get(typeName);
          for(int i=0; i < pos.size(); i++){
              po = (PersistenceObject)pos.get(i);
              // Only the first row with a matching key is cleared. The collection is still put
              // back and committed when no row matches.
              if(po.getKey().equals(rowKey)){
                  ((PersistenceObject)pos.get(i)).put("__ORACO__MerchandisingLocation_Id_c", null);
                  ((PersistenceObject)pos.get(i)).put("__ORACO__MerchandisingLocation_c", null);
                  ((PersistenceObject)pos.get(i)).put("__ORACO__MLocationSS_c", null);
                  ((PersistenceObject)pos.get(i)).put("__ORACO__MLocationSSN_c", null);
                  ((PersistenceObject)pos.get(i)).put("__ORACO__Location_c", null);
                  break;
              }
          }
          try {
              super.put(typeName, pos);
              super.commitType(typeName);
              providerChangeSupport.fireProviderRefresh(typeName);
            providerChangeSupport.fireProviderRefresh("properties");
            AdfmfJavaUtilities.flushDataChangeEvent();
          } catch (Exception e) {
              e.printStackTrace();
          } 
      }
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  
  /**
   * This method is used to populate Activity Edit page
   */
  public void loadActivityEditObject() {

    final String LOG_METHOD = "loadActivityEditObject()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
	// Get Activity Id from current context
    String mActivityId =
      (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.CurrentActivityId}");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", mActivityId);
    ArrayList<String> mQueryNames = new ArrayList<String>();
    mQueryNames.add("default");
    // The key is placed in pageFlowScope.itemKey first so the fetch of at most one row returns
    // this activity.
    fetchObjects("ActivityDetail", mQueryNames, -1, 1, "default",
                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    CollectionOfPersistenceObjects activityCollection =
      (CollectionOfPersistenceObjects)super.get("ActivityDetail");
    if (!CommonUtilBean.isEmpty(activityCollection)) {
      PersistenceObject mActivityPO = (PersistenceObject)activityCollection.get(0);
      String mVisitStatusCode = (String)mActivityPO.get("__ORACO__VisitStatusFCL_c");
      HashMap<String, String> mStatusCodeLookupValues =
        fetchLookupsInHashMap("ORA_ACO_VISIT_STATUS");
      if (null != mStatusCodeLookupValues &&
          mStatusCodeLookupValues.containsKey(mVisitStatusCode)) {
        String mStatusMeaning = mStatusCodeLookupValues.get(mVisitStatusCode);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__VisitStatusFCL_cMeaning}",
                                      mStatusMeaning);
      }
      // Opening the edit page marks the activity source as a mobile update, so the later save
      // carries this source type.
      mActivityPO.put("__ORACO__ActivitySourceType_c", "ORA_ACO_ACTIVITY_SOURCE_MU");
      
      super.put("ActivityDetail", activityCollection);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  
  /**
   * This method is used to assign inventory items to merchandising location selected by the user
   * @param - merchLocId, merchLocName, merchLocSS, merchLocSSN
   * @return - NONE
   */
  public void addMerchLocAssoc(String merchLocId,String merchLocName,String merchLocSS, String merchLocSSN){
      final String LOG_METHOD = "addMerchLocAssoc()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      try{
            List listOfSelectedProductCatalog = (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");
            if(null != listOfSelectedProductCatalog && 
               listOfSelectedProductCatalog.size() >0){
              Iterator listOfSelectedProductCatalogIterator = listOfSelectedProductCatalog.iterator();
              HashMap<Object, Object> products;
              HashMap<Object, Object> bindings;
              ArrayList<String> inventoryIdList = new ArrayList<String>();
              while (listOfSelectedProductCatalogIterator.hasNext()) {
                  products = (HashMap<Object, Object>)listOfSelectedProductCatalogIterator.next();
                  bindings = (HashMap<Object, Object>)products.get("bindings");
                  String inventoryId = (String) getValue(bindings, "Id");
                  // Duplicate selections are collapsed so each inventory id is listed once.
                  if(!inventoryIdList.contains(inventoryId)) {
                      inventoryIdList.add(inventoryId);
                  }
              }
              ArrayList<String> queryNames = new ArrayList<String>();
              queryNames.add("default");
              // As in deleteMerchLocItem, only the first 500 local rows are checked, so selected
              // items beyond that range are left unassigned.
              fetchObjects("__ORACO__Inventory_cSelectManyLOV",queryNames,0,499,"default",TypeLibrary.DATA_FETCH_SOURCE.LOCAL);
              CollectionOfPersistenceObjects posInv = (CollectionOfPersistenceObjects)super.get("__ORACO__Inventory_cSelectManyLOV");
              PersistenceObject poInv = null;
              for(int j=0; j < posInv.size(); j++){
                  poInv = (PersistenceObject)posInv.get(j);
                  String invId = (String)((PersistenceObject)posInv.get(j)).get("Id");
                  // The location name is written to both MerchandisingLocation_c and Location_c.
                  if(inventoryIdList.contains(invId)) {
                    ((PersistenceObject)posInv.get(j)).put("__ORACO__MerchandisingLocation_Id_c", merchLocId);
                    ((PersistenceObject)posInv.get(j)).put("__ORACO__MerchandisingLocation_c", merchLocName);
                    ((PersistenceObject)posInv.get(j)).put("__ORACO__MLocationSS_c", merchLocSS);
                    ((PersistenceObject)posInv.get(j)).put("__ORACO__MLocationSSN_c", merchLocSSN);
                    ((PersistenceObject)posInv.get(j)).put("__ORACO__Location_c", merchLocName);
                  }
              }
              try {
                  super.put("__ORACO__Inventory_cSelectManyLOV", posInv);
                  super.commitType("__ORACO__Inventory_cSelectManyLOV");
              } catch (Exception e) {
                  e.printStackTrace();
              } 
            
            }            
                   
      }catch (Exception e){
              
              CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            }
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  
  /**
   * Returns the inputValue of the named binding, or null when the binding is missing or not a map,
   * since the exception is logged and swallowed.
   */
  private Object getValue(HashMap<Object, Object> bindings, String key) {
    try {
        HashMap<Object, Object> object = (HashMap<Object, Object>)bindings.get(key);
        Object objectValue = object.get("inputValue");
        return objectValue;
      } catch (Exception e) {
        CommonLoggingUtils.logException(LOG_CLASS, "getValue(bindings,key)", e);
      }
      return null;
  }
  
  public void setExistingInvList(){
      final String LOG_METHOD = "setExistingInvList()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      HashMap<String, String> existingMap = new HashMap<String, String>();
      // An empty map is stored each time, so any earlier list of existing items is discarded.
      AdfmfJavaUtilities.setELValue("#{applicationScope.existingItemsList}",existingMap);
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  
  /**
   * This function is used to fetch current balance for container class
   * @param - pContainerClassId
   * @return - mCurrentBalance
   */
  public String fetchCurrentBalanceForContainerClass(String pContainerClassId) {
    final String LOG_METHOD = "fetchCurrentBalanceFromAccountContainerClass()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    // "0" is returned when nothing is fetched or no row has transient data.
    String mCurrentBalance = "0";
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContainerClassId}", pContainerClassId);
    ArrayList<String> mQueryNamesContainerBalance = new ArrayList<String>();
    mQueryNamesContainerBalance.add("default");
    fetchObjects("__ORACO__ContainerClass_cMaster", mQueryNamesContainerBalance, 0, 1, "default",
                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    CollectionOfPersistenceObjects containerClassCollection =
      (CollectionOfPersistenceObjects)super.get("__ORACO__ContainerClass_cMaster");
    if (!CommonUtilBean.isEmpty(containerClassCollection)) {
        // The fetch asks for one row, but if more come back, the last row that has transient data
        // decides the balance.
        for (PersistenceObject containerClassPO : containerClassCollection) {
            String mTransientData = (String)containerClassPO.getTransientData();
            if(null != mTransientData){
              mCurrentBalance = readJSONOfTransient("CurrentBalance",mTransientData);
            }
        }
    }
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
      return mCurrentBalance;
}

}
