package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.util.ArrayList;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.javax.faces.model.SelectItem;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.bean.TabFragmentBean;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class AppointmentDataControl extends CGBaseDataControl {

  private AppUtilBean appUtilBean = new AppUtilBean();

  private final Class LOG_CLASS = this.getClass();


  /*
   * Adds a new child row of the given type to a new condition completion history record
   */

  public void addNewConditionCompHistoryAttachment(String typeName, String childTypeName) {
    final String LOG_METHOD = "addNewConditionCompHistoryAttachment()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    System.out.print("inside attachment funtion");

    String conditionId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.conditionId}");
    System.out.print("condition id" + conditionId);
    try {
      TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
      JSONObject mJSONObject = Utility.readJsonFromString("{}");

      TypeLibrary tlib = TypeLibrary.getInstance();
      CollectionOfPersistenceObjects mainCollection =
        new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__ConditionComplHist_cDetail"));


      PersistenceObject mRequestPO =
        new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__ConditionComplHist_cDetail"),
                              mJSONObject, Boolean.valueOf(true));


      mRequestPO.setNewObject(true);
      mRequestPO.addNewChildRow(childTypeName);
      mainCollection.add(mRequestPO);
      super.put("__ORACO__ConditionComplHist_cDetail", mainCollection);
    } catch (Exception e) {
      // Failures are only printed; the cached collection then stays as it was.
      e.printStackTrace();
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }


  /*
   * Method fetchUOMConversionLov()
   * builds the UOM conversion LOV with the meaning of each source UOM type
   */
  public void fetchUOMConversionLov() {

	
    final String LOG_METHOD = "fetchUOMConversionLov()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

	//Fetching the Source UOM Type's Lookup data
	ArrayList<SelectItem> mUomTypes = fetchLookupDataFromLocalDB("ORA_ACO_SOURCE_UOM_TYPE");
	
    ArrayList<String> uomTypeQueryNames = new ArrayList<String>();
    uomTypeQueryNames.add("default");
    TypeLibrary tlib = TypeLibrary.getInstance();
    CollectionOfPersistenceObjects mainCollection =new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__UOMConversion_cSelectOneLov"));
    // Fetches at most rows 0 to 499 of the master collection; any rows past that range are not in
    // the LOV.
    fetchObjects("__ORACO__UOMConversion_cMaster", uomTypeQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    CollectionOfPersistenceObjects mUomConversionCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__UOMConversion_cMaster");
      
    // Only master rows whose source UOM type matches a lookup code are copied into the LOV; a row
    // with an unknown or null type is left out. The inner break keeps each row from being added
    // more than once.
    if (null != mUomConversionCollection && !mUomConversionCollection.isEmpty()) {
      String mUomType;
      for (PersistenceObject mUomRecord : mUomConversionCollection) {
   	   mUomType = (String) mUomRecord.get("__ORACO__SourceUOMType_c");   	        
   	   for (SelectItem uom : mUomTypes) {
             if (uom.getValue().equals(mUomType)) {
               // Overriding the XXX attribute in PersistenceObject with meaning value
               mUomRecord.putXXX("SourceUOMType", uom.getLabel());
               mainCollection.add(mUomRecord);
               break;
             }
       }
      }
    }
  // adding a new row for source uom type field's current selection
  JSONObject empty = Utility.readJsonFromString("{}");
 PersistenceObject eachPo =
     new PersistenceObject(tlib.getTypeDefinition("__ORACO__UOMConversion_cMaster"), empty, Boolean.valueOf(true));
 
	// May be null when the page has set no value; the row is still added with a null
	// SourceUOMType.
	String uomVal = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.uomValue}");

eachPo.putXXX("SourceUOMType", uomVal);
 eachPo.put("__ORACO__ConversionValue_c", "1");

 mainCollection.add(eachPo);
 super.put("__ORACO__UOMConversion_cSelectOneLov", mainCollection);
  }

  /*
   * Method fetchProductDetailingList()
   * fetch the product Detailing records list
   */
  @Override
  public void fetchProductDetailingList() {
    final String LOG_METHOD = "fetchProductDetailingList()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    String activityId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.activityId}");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.mCurrentActivityId}", activityId);
    String test = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.mCurrentActivityId}");
    String lPath =
      (String) AdfmfJavaUtilities.getELValue("#{viewScope.FragmentBean.getRelatedFragment('ActivityDetailPageDef')}");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.relatedFragment}", lPath);
    TabFragmentBean bean = new TabFragmentBean();

	String pathOfLancherLayout =
	      bean.getRelatedFragment("__ORACO__StoreVisitTasksCollection_cMasterPageDef");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.launcherLayout}", pathOfLancherLayout);
    // Without an activity id in page flow scope, only the fragment paths are set and no detailing
    // rows are fetched.
    if (activityId != null) {
      ArrayList<String> prodDetailQueryNames = new ArrayList<String>();
      ArrayList<String> actQuery = new ArrayList<String>();

      prodDetailQueryNames.add("default");
      actQuery.add("queryByActivityId");

      // Defaults to read-only before the lookup, so it stays "N" when the activity fetch returns
      // nothing or a different activity.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.isEditable}", "N");
      
      fetchObjects("ActivityDetail", actQuery, 0, 499, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects mActivityDetailCollection =(CollectionOfPersistenceObjects) super.get("ActivityDetail");
      if(!CommonUtilBean.isEmpty(mActivityDetailCollection))
      {
        PersistenceObject mActivityDetailPO = (PersistenceObject) mActivityDetailCollection.get(0);
        // Editing is allowed only if the first fetched activity is the requested one and its visit
        // status is in progress.
        if(activityId.equals((String)mActivityDetailPO.get("ActivityId")))
        {
          String mVisitStatusCode = (String) mActivityDetailPO.get("__ORACO__VisitStatusFCL_c");
          if ("ORA_ACO_VISIT_STATUS_INPROGR".equals(mVisitStatusCode))
          {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isEditable}", "Y");
          }
          else
          {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isEditable}", "N");
          }
        }
      }
      
      TypeLibrary tlib = TypeLibrary.getInstance();
      CollectionOfPersistenceObjects prodDetailingCollection =
        new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__ProductDetailing_cMaster"));
      // The result is read back elsewhere from the base data control's cache, not from the new
      // collection built just above.
      fetchObjects("__ORACO__ProductDetailing_cMaster", prodDetailQueryNames, 0, 499, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

  }

  /*
   * Method fetchProductDetailingDetail()
   * fetch the product detailing details
   * and put the audience and adoption meanings into pageflow scope
   */
  public String fetchProductDetailingDetail() {
    final String LOG_METHOD = "fetchProductDetailingDetail()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    String editable = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.isEditable}");
    
    // An unset or empty flag is treated as editable, so opening a detail record without passing
    // through the list leaves it editable.
    if (isNullorEmptyString(editable))
    {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.isEditable}", "Y");
    }
    ArrayList<String> queryNames = new ArrayList<String>();
    queryNames.add("findprodDetailingById");
    // invoke data control to fetch ProductDetailing detail collection
    fetchObjects("__ORACO__ProductDetailing_cDetail", queryNames, 0, 1, "default",
                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    CollectionOfPersistenceObjects mProdDetailingDetail =(CollectionOfPersistenceObjects) super.get("__ORACO__ProductDetailing_cDetail");
    
    ArrayList<SelectItem> audienceValues = fetchLookupDataFromLocalDB("ORA_ACO_PRDETAIL_AUDIENCE");
    ArrayList<SelectItem> adoptionValues = fetchLookupDataFromLocalDB("ORA_ACO_ADOPTION_LEVEL");
    
    // The meanings are only set when a row was found; otherwise values from an earlier record stay
    // in page flow scope. Both paths return an empty string.
    if(!CommonUtilBean.isEmpty(mProdDetailingDetail))
    {
      PersistenceObject mProdDetailing = (PersistenceObject)mProdDetailingDetail.get(0);
      
      String id= (String)mProdDetailing.get("Id");
      String audience= (String) mProdDetailing.get("__ORACO__Audience_c");
      String RecordName= (String) mProdDetailing.get("RecordName");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentDisplayName}",RecordName);
      String adoption= (String) mProdDetailing.get("__ORACO__AdoptionLevel_c");
      // A lookup value with no matching code leaves the earlier meaning in place rather than
      // clearing it.
      for (SelectItem oneRecord : audienceValues) {
          if(oneRecord.getValue().equals(audience)) {
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.audienceMeaning}", oneRecord.getLabel());
               break;
          }
                       }
      
      // Same rule as the audience loop: first matching code wins, and no match leaves the scope
      // value unchanged.
      for (SelectItem oneRecord : adoptionValues) {
                 if(oneRecord.getValue().equals(adoption)){
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.adoptionMeaning}", oneRecord.getLabel());
                     break;
                 }
             }
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", id);
      return "";
    }
    return "";
  }


  /*
   * Method fetchNewProdDetailingRecord()
   * Creates a new Product detailing record
   * and fills in the details taken from its parent activity
   */


  public void fetchNewProdDetailingRecord() {
    final String LOG_METHOD = "fetchNewProdDetailingRecord()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      // build a new product detailing record
      TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
      JSONObject mJSONObject = Utility.readJsonFromString("{}");
      CollectionOfPersistenceObjects prodDetailCollection =
        new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__ProductDetailing_cDetail"));
      PersistenceObject prodDetailPO =
        new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__ProductDetailing_cDetail"), mJSONObject,
                              Boolean.valueOf(true));
      // Flagged as new so a later commit inserts the row instead of updating it.
      prodDetailPO.setNewObject(true);
      // The record name is generated here, before any user input, so every new row has a name even
      // if the user saves right away.
      prodDetailPO.put("RecordName",appUtilBean.generateRecordName());

      
      /* get Activity id from Page Flow Scope using expression language */

      String activityId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.activityId}");
      // Mirrors the activity id so later steps can read it under mCurrentActivityId, as the list
      // fetch does.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.mCurrentActivityId}", activityId);
      prodDetailPO.put("__ORACO__Activity_Id_c", activityId);

      /* Fetch parent record activity to get the activity name */

      ArrayList<String> query = new ArrayList<String>();
      query.add("queryByActivityId");
      // Fetches at most one activity; only its Subject is copied. If none is found, the activity
      // name stays unset but the row is still created.
      fetchObjects("ActivityMaster", query, 0, 1, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects activityColl =
        (CollectionOfPersistenceObjects) super.get("ActivityMaster");
      if (!CommonUtilBean.isEmpty(activityColl)) {
        PersistenceObject activityPO = (PersistenceObject) activityColl.get(0);
        String activityName = (String) activityPO.get("Subject");
        prodDetailPO.put("__ORACO__Activity_c", activityName);
      }

      // Stored as index 0 because commitProductDetailEdit always works on the first row of this
      // collection.
      prodDetailCollection.add(0, prodDetailPO);
      
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AudinceLookupCodes}",
                                 fetchLookupDataFromLocalDB("ORA_ACO_PRDETAIL_AUDIENCE"));
      
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AdoptionLookupCodes}",
                                 fetchLookupDataFromLocalDB("ORA_ACO_ADOPTION_LEVEL"));
      
      super.put("__ORACO__ProductDetailing_cDetail", prodDetailCollection);

    } catch (Exception e) {

      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);

    }


    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /* Method that fetch the product detailing details to edit productdetailing
  */
  public void fetchProductDetailEdit() {
    final String LOG_METHOD = "fetchProductDetailEdit()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      ArrayList<String> queryList = new ArrayList<String>();
      queryList.add("findprodDetailingById");
      TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
      fetchObjects("__ORACO__ProductDetailing_cDetail", queryList, 0, 1, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects prodDetail =
        (CollectionOfPersistenceObjects) super.get("__ORACO__ProductDetailing_cDetail");
      // An empty fetch returns early, so the manufacturer, group and lookup values from an earlier
      // record stay in page flow scope.
      if(CommonUtilBean.isEmpty(prodDetail))
        return;
      PersistenceObject pdPO = (PersistenceObject) prodDetail.get(0);
      String manufacturerName =
        (String) pdPO.get("__ORACO__Manufacturer_c");
      String manufId =
        (String) pdPO.get("__ORACO__Manufacturer_Id_c");
      String pgrpId =
        (String) pdPO.get("__ORACO__DetailPrdGrp_Id_c");
      String prodGrpName =
        (String) pdPO.get("__ORACO__DetailPrdGrp_c");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.ProductGroupName}", prodGrpName);

      AdfmfJavaUtilities.setELValue("#{pageFlowScope.ManufacturerName}", manufacturerName);
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.ProductGroupName}", prodGrpName);
      // selectedManId drives fetchProductGroup and the clearing rule in commitProductDetailEdit,
      // so it must reflect the loaded record.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedManId}", manufId);

      super.put("__ORACO__ProductDetailing_cDetail", prodDetail);

      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AudinceLookupCodes}",
                                    fetchLookupDataFromLocalDB("ORA_ACO_PRDETAIL_AUDIENCE"));

      String check = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.prodDetailId}");

      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AdoptionLookupCodes}",
                                    fetchLookupDataFromLocalDB("ORA_ACO_ADOPTION_LEVEL"));


    } 
    catch (Exception e) {

      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);

    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

 /**
  * Commits the single product-detailing row loaded by fetchProductDetailEdit or
  * fetchNewProdDetailingRecord. Precondition: the cached "__ORACO__ProductDetailing_cDetail"
  * collection exists and holds at least one row, otherwise get(0) throws and the exception is only
  * logged, so nothing is committed. Always returns "Back", even when the commit fails.
  */
 public String commitProductDetailEdit() {
     final String LOG_METHOD = "commitProductDetailEdit()";
     CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
     try {
       CollectionOfPersistenceObjects coll = (CollectionOfPersistenceObjects) super.get("__ORACO__ProductDetailing_cDetail");
       PersistenceObject po = (PersistenceObject) coll.get(0);
       // No manufacturer selected in page flow scope means the manufacturer and its dependent
       // product group are both cleared, so a group id cannot outlive the manufacturer it was
       // chosen under.
       if( AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedManId}") == null){
         po.put("__ORACO__Manufacturer_Id_c", null);
         po.put("__ORACO__Manufacturer_c", null);
         po.put("__ORACO__DetailPrdGrp_Id_c", null);
         po.put("__ORACO__DetailPrdGrp_c", null);
       }
       // A group name without a group id is dropped so the row never carries a display name with
       // no key behind it.
       if(isNullorEmptyString((String)po.get("__ORACO__DetailPrdGrp_Id_c")))
       {
         po.put("__ORACO__DetailPrdGrp_c",null);
       }
       super.commitType("__ORACO__ProductDetailing_cDetail");
     }
     catch (Exception e) {
         CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
     }
     // Refreshes run outside the try block, so the page re-reads the collection and "properties"
     // whether or not the commit succeeded.
     providerChangeSupport.fireProviderRefresh("__ORACO__ProductDetailing_cDetail");
     providerChangeSupport.fireProviderRefresh("properties");
     AdfmfJavaUtilities.flushDataChangeEvent();
    
    
     CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
     return "Back";
 }


  /*
    * Method to fetch the manufactorer's list for product detailing screen in LOV
    */

   public void fetchManufacturer() {

     final String LOG_METHOD = "fetchManufacturer";
     CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
     ArrayList<String> manufTeamQuery = new ArrayList<String>();
manufTeamQuery.add("queryOnTeamId");
     ArrayList<String> manufacturerQuery = new ArrayList<String>();
     manufacturerQuery.add("default");
     TypeLibrary typelib = TypeLibrary.getInstance();
     CollectionOfPersistenceObjects mainCollection =
       new CollectionOfPersistenceObjects(typelib.getTypeDefinition("__ORACO__Manufacturer_cSelectOneLov"));

       try {
         fetchObjects("__ORACO__Manufacturer_cSelectOneLov", manufacturerQuery, 0,
                      499,
                      "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

         CollectionOfPersistenceObjects manufacturersCollection =
           (CollectionOfPersistenceObjects) super.get("__ORACO__Manufacturer_cSelectOneLov");
         // An empty result returns without putting or refreshing, so the LOV keeps whatever
         // collection it held before.
         if(CommonUtilBean.isEmpty(manufacturersCollection))
           return;

         for (PersistenceObject mPO : manufacturersCollection) {
           mainCollection.add(mPO);
         }
         super.put("__ORACO__Manufacturer_cSelectOneLov", mainCollection);

         providerChangeSupport.fireProviderRefresh("__ORACO__Manufacturer_cSelectOneLov");
         AdfmfJavaUtilities.flushDataChangeEvent();

       } catch (Exception ex) {
         CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);

       }

     CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
   }
        /*
    * Method to fetch the Product group's list for product detailing screen in LOV
    */


   public void fetchProductGroup() {

     final String LOG_METHOD = "fetchProductGroup";
     CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
     ArrayList<String> pGroupQuery = new ArrayList<String>();
     pGroupQuery.add("getFromManId");

     String check = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.prodDetailId}");
     String manufacturerId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedManId}");
     TypeLibrary typelib = TypeLibrary.getInstance();
     CollectionOfPersistenceObjects mainCollection =
       new CollectionOfPersistenceObjects(typelib.getTypeDefinition("__ORACO__DetailingPrdGrp_cSelectOneLov"));
     // With no manufacturer selected, an empty group collection is still put and refreshed, so the
     // LOV clears instead of showing groups for an earlier manufacturer.
     if (!isNullorEmptyString(manufacturerId)) {

       // push selected manufacturer id into pageflow scope for the product group query

       AdfmfJavaUtilities.setELValue("#{pageFlowScope.ManufacturerId}", manufacturerId);
       try {
           // invoke data control's query by manufacturer to fetch product group collection
           fetchObjects("__ORACO__DetailingPrdGrp_cSelectOneLov", pGroupQuery, 0, 499,
                        "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

           CollectionOfPersistenceObjects manufacturersCollection =
             (CollectionOfPersistenceObjects) super.get("__ORACO__DetailingPrdGrp_cSelectOneLov");
           // An empty result returns before the put and refresh below, so here the earlier group
           // list stays visible instead of being cleared.
           if(CommonUtilBean.isEmpty(manufacturersCollection))
             return;
           for (PersistenceObject mPO : manufacturersCollection) {
             mainCollection.add(mPO);
           }

       } catch (Exception ex) {
          CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
       }
     }
     super.put("__ORACO__DetailingPrdGrp_cSelectOneLov", mainCollection);

     providerChangeSupport.fireProviderRefresh("__ORACO__DetailingPrdGrp_cSelectOneLov");
     AdfmfJavaUtilities.flushDataChangeEvent();
     CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
   }

 @Override
 public void commitOrderEditForPromo() {
     super.commitOrderEditForPromo();
 }
}
