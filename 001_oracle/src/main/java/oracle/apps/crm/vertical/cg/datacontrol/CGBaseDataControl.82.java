package oracle.apps.crm.vertical.cg.datacontrol;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {

    /**
     * Uses the runtime class, so log entries from subclasses carry the subclass name.
     */
    private final Class LOG_CLASS = this.getClass();

    /**
     * Create and copy contract task details from template
     * @param templateId
     * @param localContractId
     */
    protected void createContractTaskFromTemplate(String templateId, String localContractId, ArrayList<String> queryNames, TypeLibrary tlib,
                                                  JSONObject jObj) {
        final String LOG_METHOD = "createContractTaskFromTemplate()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "createContractTaskFromTemplate()");
        try {
            // The template id goes through page flow scope because the named queries take their
            // parameters from there.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractTemplateId}", templateId);
            // The fetch reads pageFlowScope.contractTemplateId, so it must be set first; at most
            // 500 tasks (rows 0 to 499) are copied.
            fetchObjects("ContractTaskMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects mContractTaskMasterCollection = (CollectionOfPersistenceObjects)super.get("ContractTaskMaster");
            if (!CommonUtilBean.isEmpty(mContractTaskMasterCollection)) {
                CollectionOfPersistenceObjects mainContractTaskMasterCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("ContractTaskMaster"));
                for (PersistenceObject contractTaskPO: mContractTaskMasterCollection) {
                    // Each copy starts from jObj and is marked new, so the commit below inserts it
                    // rather than updating the template task.
                    PersistenceObject newContractTaskMasterPO = new PersistenceObject(tlib.getTypeDefinition("ContractTaskMaster"), jObj, true);
                    newContractTaskMasterPO.setNewObject(true);
                    newContractTaskMasterPO.put("__ORACO__Contract_Id_c", localContractId); // putting parent contract id
                    
                    // Copies every field of the template task except the parent contract and
                    // template links, the identity and local-record keys, and the activity
                    // bookkeeping fields, so each copy is a new record tied only to
                    // localContractId.
                    contractTaskPO.forEach((key, value) -> {
                        if(!("__ORACO__Contract_Id_c".equals(key) || 
                              "__ORACO__Contract_c".equals(key) || 
                              "__ORACO__ContractTemplate_Id_c".equals(key) || 
                              "__ORACO__ContractTemplate_c".equals(key) ||
                              "Id".equals(key) ||
                              "__local".equals(key) ||
                              "RecordNumber".equals(key) ||
                              "__lastCachedDateTime".equals(key) ||
                              "ActivityCreationDate".equals(key) ||
                              "ActivityStatus".equals(key) ||
                              "OwnerName".equals(key) ||
                              "ActivityNumber".equals(key))) 
                          {
                            newContractTaskMasterPO.put(key,value);
                        }
                    });
                    
                    mainContractTaskMasterCollection.add(newContractTaskMasterPO);
                }
                // Replaces the fetched template tasks in the cache with the new copies before
                // committing, so only the copies are written.
                super.put("ContractTaskMaster", mainContractTaskMasterCollection);
                super.commitType("ContractTaskMaster");
            }                         

        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, "createContractTaskFromTemplate()", ex);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, "createContractTaskFromTemplate()");

    }


    /**
     * Commits the condition details and refreshes the condition providers
     */
    public void commitConditionTemplate() {
        final String LOG_METHOD = "commitConditionTemplate()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "commitConditionTemplate()");
        try {
            super.commitType("__ORACO__Condition_cDetail");
            // Refreshes the master list and the properties provider after the commit so bound
            // pages reread the saved conditions.
            providerChangeSupport.fireProviderRefresh("__ORACO__Condition_cMaster");
            providerChangeSupport.fireProviderRefresh("properties");
            // Pushes the queued provider refreshes to the UI before the banner flag is set.
            AdfmfJavaUtilities.flushDataChangeEvent();
            // The banner flag is set only when the commit and refreshes finished without throwing.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "Y");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, "commitConditionTemplate()", e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "commitConditionTemplate()");
    }

    /**
     * Fetch the contract templates and keep only those linked to a cluster
     */
    public void fetchCGContractTemplates() {
        final String LOG_METHOD = "fetchCGContractTemplates()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "fetchCGContractTemplates()");
        ArrayList<String> contractTemplateQueryNames = new ArrayList<>();
        contractTemplateQueryNames.add("default");

        ArrayList<String> clusterTemplateQueryNames = new ArrayList<>();
        clusterTemplateQueryNames.add("queryForSelection");
        
        TypeLibrary tlib = TypeLibrary.getInstance();
            
        CollectionOfPersistenceObjects mainCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__CGContractTemplate_cMaster"));
        Set<String> templateId = new HashSet<>();        
        try {
            fetchObjects("__ORACO__CGContractTemplate_cMaster", contractTemplateQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects contractTemplateCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__CGContractTemplate_cMaster");
            
            fetchObjects("__ORACO__CTemplateCluster_cCanonical", clusterTemplateQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects clusterTemplateCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__CTemplateCluster_cCanonical");
                        
            
            // With no cluster links the method returns before the put below, so the cache keeps
            // the full unfiltered template list.
            if (CommonUtilBean.isEmpty(clusterTemplateCollection))
                return;
            for (PersistenceObject clusterTemplatePO : clusterTemplateCollection) {
                // Collects the ids of templates linked to at least one cluster; duplicate links
                // collapse into one entry in the set.
                templateId.add((String)clusterTemplatePO.get("CGContractTemplate_Id___ORACO__Src___ORACO__CGContractTemplate_cTo__ORACO__CTemplateCluster_c"));

            }      
            
            // With no templates the cached value stays as fetched; the filtered collection is
            // stored only when both fetches return rows.
            if (CommonUtilBean.isEmpty(contractTemplateCollection))
                return;
            for (PersistenceObject contractTemplatePO : contractTemplateCollection) {
                String contractTemplateId = (String)contractTemplatePO.get("Id");
                if (templateId.contains(contractTemplateId)) {
                    mainCollection.add(contractTemplatePO);
                }
            }
            
            // Overwrites the cached templates with the filtered subset, so later reads of this
            // type see only clustered templates.
            super.put("__ORACO__CGContractTemplate_cMaster", mainCollection);
            
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, "fetchCGContractTemplates()", e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchCGContractTemplates()");
    }
        
    /**
     * Fetch the available contract print templates
     */
    public void fetchCGContractPrintTemplates() {
        final String LOG_METHOD = "fetchCGContractPrintTemplates()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "fetchCGContractPrintTemplates()");

        ArrayList<String> contractTemplateQueryNames = new ArrayList<>();
        contractTemplateQueryNames.add("default");
        try {
            fetchObjects("__ORACO__CGContractPrintTpt_cSelectOneLov", contractTemplateQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, "fetchCGContractPrintTemplates()", e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchCGContractPrintTemplates()");
    }

    /**
     * Fetch contract template details and resolve their lookup meanings
     */
    public void fetchCGContractTemplateDetails() {
        final String LOG_METHOD = "fetchCGContractTemplateDetails()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "fetchCGContractTemplateDetails()");

        ArrayList<String> contractTemplateQueryNames = new ArrayList<>();
        contractTemplateQueryNames.add("default");
        try {
            fetchObjects("__ORACO__CGContractTemplate_cDetail", contractTemplateQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mcontractDetailCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__CGContractTemplate_cDetail");
            if (CommonUtilBean.isEmpty(mcontractDetailCollection))
                return;
            // Only the first detail row is used; the query is expected to return the single
            // template currently selected.
            PersistenceObject mContractDetailPO = (PersistenceObject)mcontractDetailCollection.get(0);
            String mSettlementFrequencyCode = (String)mContractDetailPO.get("__ORACO__SettlementFrequency_c");
            String mDefaultComplianceCode = (String)mContractDetailPO.get("__ORACO__DefaultCompliance_c");
            String contractId = (String)mContractDetailPO.get("Id");
            
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractId}", contractId);
            // contractId and templateId both receive the template's Id, so pages reading either
            // name see the same value.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.templateId}", contractId);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractStartDate}", (String)mContractDetailPO.get("__ORACO__StartDate_c"));
            
            HashMap<String, String> mSettlmentFrequencyCodeLookupValues = fetchLookupsInHashMap("ORA_ACO_CONTR_SETTLE_FRQ");
            // A code missing from the lookup leaves any earlier meaning in page flow scope
            // unchanged rather than clearing it.
            if (null != mSettlmentFrequencyCodeLookupValues && mSettlmentFrequencyCodeLookupValues.containsKey(mSettlementFrequencyCode)) {
                String mSettlementMeaning = mSettlmentFrequencyCodeLookupValues.get(mSettlementFrequencyCode);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__SettlementFrequency_cMeaning}", mSettlementMeaning);
            }

            String initiativeCode = (String)mContractDetailPO.get("__ORACO__Initiative_c");
            HashMap<String, String> mInitiativeLookupValues = fetchLookupsInHashMap("ORA_ACO_CNTRCT_INI_TYPE");
            if (null != mInitiativeLookupValues && mInitiativeLookupValues.containsKey(initiativeCode)) {
                String initiativeMeaning = mInitiativeLookupValues.get(initiativeCode);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__Initiative_cMeaning}", initiativeMeaning);
            }
    
            HashMap<String, String> mDefaultComplianceLookupValues = fetchLookupsInHashMap("ORA_ACO_CNTRCT_DEF_COMPLIANCE");
            if (null != mDefaultComplianceLookupValues && mDefaultComplianceLookupValues.containsKey(mDefaultComplianceCode)) {
                String mDefaultComplianceMeaning = mDefaultComplianceLookupValues.get(mDefaultComplianceCode);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__DefaultCompliance_cMeaning}", mDefaultComplianceMeaning);
            }

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, "fetchCGContractTemplateDetails()", e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchCGContractTemplateDetails()");
    }

    public void fetchContractTemplateBenefits() {
        final String LOG_METHOD = "fetchContractTemplateBenefits()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "fetchContractTemplateBenefits()");

        ArrayList<String> benefitMasterQueryNames = new ArrayList<>();
        benefitMasterQueryNames.add("queryByContractTemplateId");

        TypeLibrary tlib = TypeLibrary.getInstance();
        CollectionOfPersistenceObjects mainCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__Benefit_cMaster"));
        try {
            fetchObjects("__ORACO__Benefit_cMaster", benefitMasterQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects benefitMasterCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__Benefit_cMaster");
            // With no benefits the method returns early and the cache keeps whatever the fetch
            // stored.
            if (CommonUtilBean.isEmpty(benefitMasterCollection))
                return;

            // Populating meanings for each benefit type if it's available
            for (PersistenceObject benefitPO : benefitMasterCollection) {
                String mTypeCode = (String)benefitPO.get("__ORACO__Type_c");
                // The lookup is fetched again for every benefit; moving it above the loop gives
                // the same result with one fetch.
                HashMap<String, String> mTypeMasterLookupValues = fetchLookupsInHashMap("ORA_ACO_BENEFIT_TYPE");
                if (null != mTypeMasterLookupValues && mTypeMasterLookupValues.containsKey(mTypeCode)) {
                    String mTypeMeaning = mTypeMasterLookupValues.get(mTypeCode);
                    benefitPO.putXXX("benefitType", mTypeMeaning);
                }

                // The available value is shown only when it is not zero
                String mTotal = (String)benefitPO.get("__ORACO__AvailableValue_c");
                // A null or empty value leaves AvailableValue unset, while "0" sets it to null
                // explicitly so nothing is shown.
                if(mTotal != null && !mTotal.isEmpty()){                   
                  // The value must parse as an integer; a decimal or non-numeric value throws, the
                  // catch below logs it, and the remaining benefits and the put are skipped.
                  if(Integer.valueOf(mTotal).intValue() == 0){
                    benefitPO.putXXX("AvailableValue", null);
                  }
                  else{
                    benefitPO.putXXX("AvailableValue", mTotal);
                  }                  
                }
                
                mainCollection.add(benefitPO);
            }
            
            // Replaces the cached benefits with the same objects now carrying the display fields
            // added above.
            super.put("__ORACO__Benefit_cMaster", mainCollection);

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, "fetchContractTemplateBenefits()", e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchContractTemplateBenefits()");
    }


    public void fetchTemplateCluster() {
        final String LOG_METHOD = "fetchTemplateCluster()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "fetchTemplateCluster()");   
        
        ArrayList<String> cTemplateQueryNames = new ArrayList<>();
        cTemplateQueryNames.add("queryBytemplateId");
        
        TypeLibrary tlib = TypeLibrary.getInstance();
        CollectionOfPersistenceObjects mainCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__Cluster_cMaster"));
        
        try {
            fetchObjects("__ORACO__CTemplateCluster_cMaster", cTemplateQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects contTemplClusterCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__CTemplateCluster_cMaster");
            ArrayList<String> clusterqueryNames = new ArrayList<>();
            clusterqueryNames.add("default");
            // A null collection from the link fetch would throw here and be logged, leaving the
            // cluster cache unchanged.
            for (PersistenceObject accntContractPO : contTemplClusterCollection) {
                String clusterId = (String)accntContractPO.get("Cluster_Id___ORACO__Tgt___ORACO__Cluster_cTo__ORACO__CTemplateCluster_c");
                if (null != clusterId && !clusterId.isEmpty()) {
                    // Each cluster fetch reads pageFlowScope.clusterId, so it is overwritten per
                    // link and ends holding the last linked cluster id.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.clusterId}", clusterId);
                    // Fetches at most two rows (0 to 1) per cluster id; every returned row is
                    // appended to the combined list.
                    fetchObjects("__ORACO__Cluster_cMaster", clusterqueryNames, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    CollectionOfPersistenceObjects clusterCollection =
                        (CollectionOfPersistenceObjects)super.get("__ORACO__Cluster_cMaster");

                    // A cluster id with no matching record is skipped rather than ending the loop.
                    if (CommonUtilBean.isEmpty(clusterCollection))
                        continue;

                    mainCollection.addAll(clusterCollection);
                }
            }
            // Stores the clusters gathered over all template links, replacing the single-cluster
            // result left by the last fetch.
            super.put("__ORACO__Cluster_cMaster", mainCollection);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, "fetchTemplateCluster()", e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchTemplateCluster()");   
    }    
    
    public void fetchTemplateClusterDetail() {
        final String LOG_METHOD = "fetchTemplateClusterDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "fetchTemplateClusterDetail()");
        ArrayList<String> clusterDtlQueryNames = new ArrayList<>();
        clusterDtlQueryNames.add("default");
        // The cluster detail query reads pageFlowScope.clusterId, so it is filled from itemKey
        // when no cluster id has been set.
        String demoMode = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.clusterId}");
        if(null == demoMode || demoMode.isEmpty()){
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.clusterId}","#{pageFlowScope.itemKey}");
          demoMode = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.clusterId}");
        }

        try {
            fetchObjects("__ORACO__Cluster_cDetail", clusterDtlQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, "fetchTemplateClusterDetail()", e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchTemplateClusterDetail()");
    }
    
    public void fetchContractTemplateBenefitGuard() {
        final String LOG_METHOD = "fetchContractTemplateBenefitGuard()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "fetchContractTemplateBenefitGuard()");

        ArrayList<String> benefitGuardQueryNames = new ArrayList<>();
        benefitGuardQueryNames.add("default");

        try {
            fetchObjects("__ORACO__BenefitGuard_cMaster", benefitGuardQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mbenefitGuardCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__BenefitGuard_cMaster");
            if (CommonUtilBean.isEmpty(mbenefitGuardCollection))
                return;

            // Only the first guard row is decorated; any further rows keep their fetched values.
            PersistenceObject mbenefitGuardPO = (PersistenceObject)mbenefitGuardCollection.get(0);
            String mGuardTypeCode = (String)mbenefitGuardPO.get("__ORACO__GuardType_c");

            String minimumValue = "";
            String maximumValue = "";
            // A null guard type makes the switch throw; the exception is caught below and no
            // display values are added.
            switch (mGuardTypeCode) {
            case "ORA_ACO_DISCOUNT_PERCENTAGE":
                // Percentage guards get a "%" suffix for display, so a missing percentage shows as
                // "null%" rather than an empty string.
                minimumValue = (String)mbenefitGuardPO.get("__ORACO__MinimumPercentage_c") + "%";
                maximumValue = (String)mbenefitGuardPO.get("__ORACO__MaximumPercentage_c") + "%";
                break;
            case "ORA_ACO_DISCOUNT_AMOUNT":
                minimumValue = (String)mbenefitGuardPO.get("__ORACO__MinimumAmount_c");
                maximumValue = (String)mbenefitGuardPO.get("__ORACO__MaximumAmount_c");
                break;
            case "ORA_ACO_DISCOUNT_PRICE":
                minimumValue = (String)mbenefitGuardPO.get("__ORACO__MinimumPrice_c");
                maximumValue = (String)mbenefitGuardPO.get("__ORACO__MaximumPrice_c");
                break;
            // Unknown guard types leave both bounds empty.
            default:
                break;
            }
            
            // Normalises a null or empty bound from the amount or price fields to "" for display.
            minimumValue = isNullorEmptyString(minimumValue) ? "" : minimumValue;
            maximumValue = isNullorEmptyString(maximumValue) ? "" : maximumValue;
            
            mbenefitGuardPO.putXXX("minimumValue", minimumValue);
            mbenefitGuardPO.putXXX("maximumValue", maximumValue);
            
            HashMap<String, String> mGuardTypeLookupValues = fetchLookupsInHashMap("ORA_ACO_DISCOUNT_METHOD_2");
            // The guard type meaning is set only when the code exists in the lookup; otherwise
            // guardType stays unset.
            if (null != mGuardTypeLookupValues && mGuardTypeLookupValues.containsKey(mGuardTypeCode)) {
                String mGuardTypeMeaning = mGuardTypeLookupValues.get(mGuardTypeCode);
                mbenefitGuardPO.putXXX("guardType", mGuardTypeMeaning); 
            }

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, "fetchContractTemplateBenefitGuard()", e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchContractTemplateBenefitGuard()");
    }

    public void fetchContractTemplateAccount() {
        final String LOG_METHOD = "fetchContractTemplateAccount()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "fetchContractTemplateAccount()");
        
        ArrayList<String> clusterQueryNames = new ArrayList<>();
        clusterQueryNames.add("queryByclusterId");
        
        TypeLibrary tlib = TypeLibrary.getInstance();
        CollectionOfPersistenceObjects mainCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__AccountCluster_cMaster"));
        
        try {
            fetchObjects("__ORACO__AccountCluster_cMaster", clusterQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects accntClusterCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__AccountCluster_cMaster");
            ArrayList<String> contractsQueryNames = new ArrayList<>();
            contractsQueryNames.add("default");
            // Links without an account id are skipped; a null link collection throws here and is
            // only logged.
            for (PersistenceObject accntContractPO : accntClusterCollection) {
                String accountId = (String)accntContractPO.get("Organization_Id___ORACO__Src_OrganizationTo__ORACO__AccountCluster_c");
                if (null != accountId && !accountId.isEmpty()) {
                    // The organization query reads pageFlowScope.partyId, so it is set to each
                    // linked account in turn and ends holding the last one.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
                    // Fetches at most two organizations per account id and appends all rows
                    // returned.
                    fetchObjects("OrganizationCanonical", contractsQueryNames, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    CollectionOfPersistenceObjects contractCollection =
                        (CollectionOfPersistenceObjects)super.get("OrganizationCanonical");

                    mainCollection.addAll(contractCollection);

                }
            }
            // Stores the organizations gathered over all account links, replacing the result left
            // by the last single fetch.
            super.put("OrganizationCanonical", mainCollection);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, "fetchContractTemplateAccount()", e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchContractTemplateAccount()");
    }

}
