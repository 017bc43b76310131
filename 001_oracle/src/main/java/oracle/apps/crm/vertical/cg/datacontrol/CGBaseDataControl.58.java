package oracle.apps.crm.vertical.cg.datacontrol;

import java.util.ArrayList;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.mobile.model.restApiSupport.RestApiVersionHandler;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

// Methods that fetch business plans, objectives, tasks and KPI relationships and their lookup values.
public class CGBaseDataControl extends BaseMobileDataControl {
  /**
   * Holds the runtime class, so log entries from a subclass carry the subclass name.
   */
  private final Class LOG_CLASS               = this.getClass();

  /**
   * Method used to fetch Business plans for Objective saleRep from server.
   */
  public void fetchBusinessPlanObjective() {
    final String LOG_METHOD = "fetchBusinessPlanObjective()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    if (RestApiVersionHandler.isRestApiR131805orAbove()) {
      try {
        ArrayList<String> accountObjectMasterQueryNames = new ArrayList<String>(); // Existing Query mode default ("default")
        accountObjectMasterQueryNames.add("default");
        // Fetches rows 0 to 499 of the account objective master with the "default" query.
        this.fetchObjects("__ORACO__AccountObjective_cMaster", accountObjectMasterQueryNames, 0, 499,
                          "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

        CollectionOfPersistenceObjects objectiveAccountCollection =
          (CollectionOfPersistenceObjects)super.get("__ORACO__AccountObjective_cMaster");
        // With no account objectives, it returns before "businessPlansMaster" is written, so any
        // earlier value stays in place.
        if (CommonUtilBean.isEmpty(objectiveAccountCollection)) {
          return;
        }
        ArrayList<String> objectiveCanonicalQueryNames = new ArrayList<String>();
        objectiveCanonicalQueryNames.add("queryByBusinessPlanId");

        ArrayList<String> businessPlanQueryNames = new ArrayList<String>(); // Existing Query mode default ("default")
        businessPlanQueryNames.add("default");

        TypeLibrary tlib = TypeLibrary.getInstance();
        // Collects the plans from every objective, typed as "businessPlansMaster" so it can
        // replace that entry at the end.
        CollectionOfPersistenceObjects objectiveCollection =
          new CollectionOfPersistenceObjects(tlib.getTypeDefinition("businessPlansMaster"));

        for (PersistenceObject objectivAccountPO : objectiveAccountCollection) {


          String businessPlanId = (String)objectivAccountPO.get("BusinessPlan_Id___ORACO__Tgt_BusinessPlanTo__ORACO__AccountObjective_c");
          // The id is set in page flow scope before each fetch, so every pass overwrites it, and
          // after the loop it holds the last objective's id. A null id is set as is.
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.businessPlanId}", businessPlanId);

          // Asks for one row (0 to 1) per objective through "queryByBusinessPlanId".
          this.fetchObjects("businessPlansCanonical", objectiveCanonicalQueryNames, 0, 1,
                            "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

          // "businessPlansCanonical" is replaced by each fetch, so it must be read in the same
          // pass that fetched it.
          CollectionOfPersistenceObjects businessPlanCollection =
            (CollectionOfPersistenceObjects)super.get("businessPlansCanonical");
          
          // An objective with no matching plan adds nothing; the loop moves on to the next
          // objective.
          if (CommonUtilBean.isEmpty(businessPlanCollection)) {
            continue;
          }
          /*
           * Fetch Meaning of task business plan status
           * */
          for (PersistenceObject businessPlanObject : businessPlanCollection) {
            String __ORACO__Status_c = (String)businessPlanObject.get("__ORACO__Status_c");

            // The lookup map is fetched again for every plan. A null map, or a status code missing
            // from it, leaves "StatusMeaning" unset on that plan.
            HashMap<String, String> statusCodeLookupValues =
              fetchLookupsInHashMap("ORA_ACO_BUSINESS_PLAN_STATUS");
            if (null != statusCodeLookupValues && statusCodeLookupValues.containsKey(__ORACO__Status_c)) {
              String statusMeaning = statusCodeLookupValues.get(__ORACO__Status_c);
              businessPlanObject.putXXX("StatusMeaning", statusMeaning);
            }
          }

          // Two objectives that point to the same plan add that plan twice.
          objectiveCollection.addAll(businessPlanCollection);
        }
        // Written even when every objective was skipped, which leaves "businessPlansMaster" as an
        // empty collection.
        super.put("businessPlansMaster", objectiveCollection);
      } catch (Exception e) {
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
      }
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Method used to fetch BusinessPlan Detail for Objectives saleRep from server.
   */
  public void fetchBusinessPlanObjectiveDetail() {
    final String LOG_METHOD = "fetchBusinessPlanObjectiveDetail()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    ArrayList<String> businessPlansQueryNames = new ArrayList<String>(); // Existing Query mode default ("default")
    businessPlansQueryNames.add("default");

    ArrayList<String> businessPlansDetailQueryNames = new ArrayList<String>(); // Existing Query mode default ("default") 
    businessPlansDetailQueryNames.add("default");

    // This fetch sits outside the try, so an exception it throws is not logged here.
    this.fetchObjects("businessPlansDetail", businessPlansQueryNames, 0, 1,
                      "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

    try {
      CollectionOfPersistenceObjects businessPlansDetailCollection =
        (CollectionOfPersistenceObjects)super.get("businessPlansDetail");
      if (CommonUtilBean.isEmpty(businessPlansDetailCollection)) {
        return;
      }
      // Only the first detail row is used; any other rows are ignored.
      PersistenceObject businessPlanPersistenceObject =
        (PersistenceObject)businessPlansDetailCollection.get(0);
      String __ORACO__BusinessPlan_Id_c = (String)businessPlanPersistenceObject.get("__ORACO__BusinessPlan_Id_c");

      // The plan id must be in page flow scope before the next fetch, which runs right after it.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__BusinessPlan_Id_c}", __ORACO__BusinessPlan_Id_c);

      this.fetchObjects("__ORACO__BusinessPlan_cDetail", businessPlansDetailQueryNames, 0, 1,
                        "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

      CollectionOfPersistenceObjects businessPlanDetailCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__BusinessPlan_cDetail");
      if (CommonUtilBean.isEmpty(businessPlanDetailCollection)) {
        return;
      }

      PersistenceObject businessPlanObject = (PersistenceObject)businessPlanDetailCollection.get(0);
      String recordName = (String)businessPlanObject.get("RecordName");
      // Copies the plan's RecordName onto the first detail row as "BusinessPlanName", the field
      // this method adds.
      businessPlanPersistenceObject.putXXX("BusinessPlanName", recordName);

      /*
       * Fetch Meaning of task business plan status
       * */
      String __ORACO__Status_c = (String)businessPlanPersistenceObject.get("__ORACO__Status_c");

      // Unlike the master method, the status meaning goes to page flow scope, not onto the record.
      // A null map or an unknown code leaves the previous scope value in place.
      HashMap<String, String> statusCodeLookupValues =
        fetchLookupsInHashMap("ORA_ACO_BUSINESS_PLAN_STATUS");
      if (null != statusCodeLookupValues && statusCodeLookupValues.containsKey(__ORACO__Status_c)) {
        String statusMeaning = statusCodeLookupValues.get(__ORACO__Status_c);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.StatusMeaning}", statusMeaning);
      }
      // Reached only when both detail fetches returned rows; an early return leaves the stored
      // collection as the fetch left it.
      super.put("businessPlansDetail", businessPlansDetailCollection);
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Method used to fetch Objetive Tasks from the server
   */
  public void fetchObjectiveTask() {
    final String LOG_METHOD = "fetchObjectiveTask()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    try {
      ArrayList<String> objectiveTaskQueryNames = new ArrayList<String>(); // Existing Query mode default ("default") 
      objectiveTaskQueryNames.add("default");

      this.fetchObjects("ObjectiveTaskMaster", objectiveTaskQueryNames, 0, 499,
                        "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Method used to fetch Objetive Tasks Detail from the server
   */
  public void fetchObjectiveTaskDetail() {
    final String LOG_METHOD = "fetchObjectiveTaskDetail()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    try {
      ArrayList<String> objectiveTaskDetailQueryNames = new ArrayList<String>(); // Existing Query mode default ("default") 
      objectiveTaskDetailQueryNames.add("default");

      this.fetchObjects("ObjectiveTaskDetail", objectiveTaskDetailQueryNames, 0, 499,
                        "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Method used to fetch Contract Tasks from the server
   * @param featureId
   */
  public void fetchContractTask(String featureId) {
    final String LOG_METHOD = "fetchContractTask()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    try {
      ArrayList<String> contractTaskQueryNames = new ArrayList<String>();
      // Only the exact id "ContractTask" uses the "default" query. A null or any other id uses
      // "queryForTemplate".
      if (null != featureId && "ContractTask".equals(featureId)) {
        contractTaskQueryNames.add("default");
      } else {
        contractTaskQueryNames.add("queryForTemplate");
      }
      this.fetchObjects("ContractTaskMaster", contractTaskQueryNames, 0, 499,
                        "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Method used to fetch Contract Tasks Detail from the server
   */
  public void fetchContractTaskDetail() {
    final String LOG_METHOD = "fetchContractTaskDetail()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    try {
      ArrayList<String> contractTaskDetailQueryNames = new ArrayList<String>(); // Existing Query mode default ("default") 
      contractTaskDetailQueryNames.add("default");

      this.fetchObjects("ContractTaskDetail", contractTaskDetailQueryNames, 0, 499,
                        "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }


  /**
   * Method used to fetch SalesObjectives from the server
   */
  public void fetchSalesObjectives() {
    final String LOG_METHOD = "fetchSalesObjectives()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    ArrayList<String> objectiveKpiQueryNames = new ArrayList<String>();
    // Uses "queryByObjectiveId" rather than "default" to load the relationships.
    objectiveKpiQueryNames.add("queryByObjectiveId");

    this.fetchObjects("__ORACO__KPIRelationship_cMaster", objectiveKpiQueryNames, 0, 499,
                      "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

    try {
      CollectionOfPersistenceObjects objectiveKpiCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__KPIRelationship_cMaster");
      if (CommonUtilBean.isEmpty(objectiveKpiCollection)) {
        return;
      }
      ArrayList<String> kpiQueryNames = new ArrayList<String>(); // Existing Query mode default ("default") 
      kpiQueryNames.add("default");

      TypeLibrary tlib = TypeLibrary.getInstance();
      // Built with the relationship type so it can replace "__ORACO__KPIRelationship_cMaster"
      // below.
      CollectionOfPersistenceObjects salesObjectiveKpiCollection =
        new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__KPIRelationship_cMaster"));

      for (PersistenceObject objectivKpiPO : objectiveKpiCollection) {
        String kpiId = (String)objectivKpiPO.get("__ORACO__KPILibrary_Id_c");
        // A relationship with a null or empty KPI id is left out of the result entirely.
        if (kpiId == null || kpiId.isEmpty()) {
          continue;
        }
        // Sets the id in page flow scope just before the one-row library fetch; each pass
        // overwrites it.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.kpiId}", kpiId);

        this.fetchObjects("__ORACO__KPILibrary_cMaster", kpiQueryNames, 0, 1,
                          "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

        CollectionOfPersistenceObjects kpiLibraryCollection =
          (CollectionOfPersistenceObjects)super.get("__ORACO__KPILibrary_cMaster");
        // A relationship whose KPI library row is not found is also dropped from the result.
        if (CommonUtilBean.isEmpty(kpiLibraryCollection)) {
          continue;
        }

        PersistenceObject kpiLibraryObject = (PersistenceObject)kpiLibraryCollection.get(0);
        // Copies the library's RecordName onto the relationship record itself.
        objectivKpiPO.putXXX("RecordName", kpiLibraryObject.get("RecordName"));

        salesObjectiveKpiCollection.add(objectivKpiPO);
      }

      // Replaces the fetched master with only the relationships whose KPI was found, so skipped
      // rows disappear from it.
      super.put("__ORACO__KPIRelationship_cMaster", salesObjectiveKpiCollection);
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Method used to fetch KPI Detail from the server
   */
  public void fetchSalesObjectivesDetail() {
    final String LOG_METHOD = "fetchSalesObjectivesDetail()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    ArrayList<String> objectiveKpiQueryNames = new ArrayList<String>(); // Existing Query mode default ("default") 
    objectiveKpiQueryNames.add("default");

    this.fetchObjects("__ORACO__KPIRelationship_cDetail", objectiveKpiQueryNames, 0, 499,
                      "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

    try {
      CollectionOfPersistenceObjects objectiveKpiCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__KPIRelationship_cDetail");
      if (CommonUtilBean.isEmpty(objectiveKpiCollection)) {
        return;
      }
      ArrayList<String> kpiQueryNames = new ArrayList<String>(); // Existing Query mode default ("default")  
      kpiQueryNames.add("default");

      // Only the first relationship row is looked at.
      PersistenceObject objectivKpiPO = (PersistenceObject)objectiveKpiCollection.get(0);
      String kpiId = (String)objectivKpiPO.get("__ORACO__KPILibrary_Id_c");

      // With no KPI id, nothing is enriched and the fetched collection is left unchanged under its
      // key.
      if (kpiId != null && !kpiId.isEmpty()) {
        // The key here is "Id", not "kpiId" as in the master methods.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.Id}", kpiId);

        this.fetchObjects("__ORACO__KPILibrary_cDetail", kpiQueryNames, 0, 1,
                          "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

        CollectionOfPersistenceObjects kpiLibraryCollection =
          (CollectionOfPersistenceObjects)super.get("__ORACO__KPILibrary_cDetail");
        if (CommonUtilBean.isEmpty(kpiLibraryCollection)) {
          return;
        }

        PersistenceObject kpiLibraryObject = (PersistenceObject)kpiLibraryCollection.get(0);
        objectivKpiPO.putXXX("RecordName", kpiLibraryObject.get("RecordName"));

        // Stores back the same collection, with the first row now holding the copied RecordName.
        super.put("__ORACO__KPIRelationship_cDetail", objectiveKpiCollection);
      }
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Method used to fetch Business plan for Detail  from server.
   */
  public void fetchBusinessPlanDetail() {
    final String LOG_METHOD = "fetchBusinessPlanDetail()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      ArrayList<String> businessPlanQueryNames = new ArrayList<String>(); // Existing Query mode default ("default")
      businessPlanQueryNames.add("default");

      this.fetchObjects("__ORACO__BusinessPlan_cDetail", businessPlanQueryNames, 0, 499,
                        "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

      CollectionOfPersistenceObjects mBusinessPlanDetailCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__BusinessPlan_cDetail");
      if (CommonUtilBean.isEmpty(mBusinessPlanDetailCollection)) {
        return;
      }
      PersistenceObject mBusinessPlanDetailPO = (PersistenceObject)mBusinessPlanDetailCollection.get(0);
      // Despite its name, this holds the business plan status code used as the lookup key.
      String mVisitStatusCode = (String)mBusinessPlanDetailPO.get("__ORACO__Status_c");

      HashMap<String, String> mStatusCodeLookupValues = fetchLookupsInHashMap("ORA_ACO_BUSINESS_PLAN_STATUS");
      if (null != mStatusCodeLookupValues && mStatusCodeLookupValues.containsKey(mVisitStatusCode)) {
        String mStatusMeaning = mStatusCodeLookupValues.get(mVisitStatusCode);
        // A null map or an unknown code leaves "__ORACO__Status_cMeaning" untouched; the detail
        // collection itself is not rewritten.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__Status_cMeaning}", mStatusMeaning);
      }
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Method used to fetch KPI Relationship from the server
   */
  public void fetchBusinessPlanKPI() {
    final String LOG_METHOD = "fetchBusinessPlanKPI()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    ArrayList<String> businessPlanKpiQueryNames = new ArrayList<String>();
    // Loads relationships through "queryByBusinessPlanId", and then follows the same filtering as
    // fetchSalesObjectives.
    businessPlanKpiQueryNames.add("queryByBusinessPlanId");

    this.fetchObjects("__ORACO__KPIRelationship_cMaster", businessPlanKpiQueryNames, 0, 499,
                      "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

    try {
      CollectionOfPersistenceObjects salesObjectivesMasterCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__KPIRelationship_cMaster");
      if (CommonUtilBean.isEmpty(salesObjectivesMasterCollection)) {
        return;
      }
      ArrayList<String> kpiQueryNames = new ArrayList<String>(); // Existing Query mode default ("default") 
      kpiQueryNames.add("default");

      TypeLibrary tlib = TypeLibrary.getInstance();
      CollectionOfPersistenceObjects __ORACO__KPILibrary_cMasterCollection =
        new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__KPIRelationship_cMaster"));

      for (PersistenceObject salesObjectivePO : salesObjectivesMasterCollection) {
        String kpiId = (String)salesObjectivePO.get("__ORACO__KPILibrary_Id_c");
        // Relationships with a null or empty KPI id, or with no library row, are left out of the
        // replaced master.
        if (kpiId == null || kpiId.isEmpty()) {
          continue;
        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.kpiId}", kpiId);
        this.fetchObjects("__ORACO__KPILibrary_cMaster", kpiQueryNames, 0, 1,
                          "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

        CollectionOfPersistenceObjects kpiLibraryMasterCollection =
          (CollectionOfPersistenceObjects)super.get("__ORACO__KPILibrary_cMaster");
        if (CommonUtilBean.isEmpty(kpiLibraryMasterCollection)) {
          continue;
        }
        PersistenceObject kpiLibraryPO = (PersistenceObject)kpiLibraryMasterCollection.get(0);
        salesObjectivePO.putXXX("RecordName", kpiLibraryPO.get("RecordName"));
        __ORACO__KPILibrary_cMasterCollection.add(salesObjectivePO);
      }

      // Overwrites the same "__ORACO__KPIRelationship_cMaster" entry used by fetchSalesObjectives,
      // so whichever of the two runs last decides its contents.
      super.put("__ORACO__KPIRelationship_cMaster", __ORACO__KPILibrary_cMasterCollection);

    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Method used to fetch KPI Detail from the server
   */
  public void fetchBusinessPlanKPIDetail() {
    final String LOG_METHOD = "fetchBusinessPlanKPIDetail()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    ArrayList<String> businessPlanKpiQueryNames = new ArrayList<String>(); // Existing Query mode default ("default") 
    businessPlanKpiQueryNames.add("default");

    this.fetchObjects("__ORACO__KPIRelationship_cDetail", businessPlanKpiQueryNames, 0, 499,
                      "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

    try {
      CollectionOfPersistenceObjects salesObjectivesDetailCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__KPIRelationship_cDetail");
      if (CommonUtilBean.isEmpty(salesObjectivesDetailCollection)) {
        return;
      }
      PersistenceObject salesObjectiveKpiPO = (PersistenceObject)salesObjectivesDetailCollection.get(0);
      // Only the first detail row is enriched; a missing KPI id or library row leaves the stored
      // collection as fetched.
      String kpiId = (String)salesObjectiveKpiPO.get("__ORACO__KPILibrary_Id_c");

      if (kpiId != null && !kpiId.isEmpty()) {
        // Uses the "Id" key in page flow scope, the same key as fetchSalesObjectivesDetail.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.Id}", kpiId);

        ArrayList<String> kpiQueryNames = new ArrayList<String>(); // Existing Query mode default ("default") 
        kpiQueryNames.add("default");
        this.fetchObjects("__ORACO__KPILibrary_cDetail", kpiQueryNames, 0, 1,
                          "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

        CollectionOfPersistenceObjects kpiLibraryDetailCollection =
          (CollectionOfPersistenceObjects)super.get("__ORACO__KPILibrary_cDetail");
        if (CommonUtilBean.isEmpty(kpiLibraryDetailCollection)) {
          return;
        }

        PersistenceObject kpiLibraryPO = (PersistenceObject)kpiLibraryDetailCollection.get(0);
        salesObjectiveKpiPO.putXXX("RecordName", kpiLibraryPO.get("RecordName"));

        super.put("__ORACO__KPIRelationship_cDetail", salesObjectivesDetailCollection);
      }

    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

}
