package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGTabletDataControl extends CGBaseDataControl {

    private final Class LOG_CLASS = this.getClass();

    public String saveContractTemplate() {
        final String LOG_METHOD = "saveContractTemplate()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        final String RecordName = (String) AdfmfJavaUtilities.getELValue("#{bindings.RecordName.inputValue}");
        final String __ORACO__StartDate_c = (String)
            AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__StartDate_c.inputValue}");
        final String __ORACO__EndDate_c = (String)
            AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__EndDate_c.inputValue}");
        final String __ORACO__SettlementFrequency_c = (String)
            AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__SettlementFrequency_c.inputValue}");
        final String initiatvie = (String)AdfmfJavaUtilities.getELValue("#{bindings.CG__ORACO__Initiative_c.inputValue}");
        // All four required fields must be non-empty. The initiative value is read but not
        // checked.
        boolean isValid = 
            (!isNullorEmptyString(RecordName)) 
            && (!isNullorEmptyString(__ORACO__StartDate_c)) && 
                (!isNullorEmptyString(__ORACO__EndDate_c)) && 
            (!isNullorEmptyString(__ORACO__SettlementFrequency_c));

        // An empty outcome keeps the user on the page. "Save" is returned only after a full
        // success.
        if (!isValid) {
            return "";
        }

        try {
            final String printTemplateId =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.printTemplatePickedId}");
            // The picked print template is stored on the first contract detail record before that
            // record is committed.
            if (null != printTemplateId && !printTemplateId.isEmpty() ) {
                final CollectionOfPersistenceObjects contractDetailsCollection =
                    (CollectionOfPersistenceObjects) super.get("__ORACO__CGContract_cDetail");
                if(!CommonUtilBean.isEmpty(contractDetailsCollection)) {
                    final PersistenceObject contractDetailsRecord = (PersistenceObject) contractDetailsCollection.get(0);
                    contractDetailsRecord.put
                            ("__ORACO__PrintTemplate_Id_c", printTemplateId);
                    final String recordName =
                        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.ContractPrintTemplateRecordName}");
                    contractDetailsRecord.put
                            ("__ORACO__PrintTemplate_c", recordName);
                }
            }

            // The detail is committed before the create branch so that the saved contract Id is in
            // place when the children below are linked to it.
            super.commitType("__ORACO__CGContract_cDetail");
            final String createCode = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");
            // Child records are copied from the template only when a contract is being created.
            // Edits just commit the detail.
            if ("Y".equals(createCode)) {
                final CollectionOfPersistenceObjects containerClassCollection =
                    (CollectionOfPersistenceObjects) super.get("__ORACO__CGContract_cDetail");
                String accountId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.organizationId}");
                
                if (!CommonUtilBean.isEmpty(containerClassCollection)) {
                    final PersistenceObject containerClassPO = (PersistenceObject) containerClassCollection.get(0);
                    // localId is the contract Id that every copied account link, benefit and term
                    // points to.
                    final String localId = (String) containerClassPO.get("Id");
                    final TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
                    // One empty JSON object is passed to every new PersistenceObject below.
                    final JSONObject mJSONObject = Utility.readJsonFromString("{}");
    
                    CollectionOfPersistenceObjects mActivityCollection =
                        new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__AccountContract_cMaster"));
                    CollectionOfPersistenceObjects mainBenefitCollection = null;
                    PersistenceObject mActivityPO =
                        new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__AccountContract_cMaster"), mJSONObject,
                                              Boolean.valueOf(true));
                    mActivityPO.setNewObject(true);
    
                    // The new account link joins this contract to the organization from
                    // pageFlowScope.organizationId.
                    mActivityPO.putXXX("CGContract_Id___ORACO__Tgt___ORACO__CGContract_cTo__ORACO__AccountContract_c", localId);
                    mActivityPO.putXXX("Organization_Id___ORACO__Src_OrganizationTo__ORACO__AccountContract_c", accountId);
                    mActivityCollection.add(mActivityPO);
    
                    super.put("__ORACO__AccountContract_cMaster", mActivityCollection);
                    super.commitType("__ORACO__AccountContract_cMaster");
                    final String templateId = 
                        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.pickedId}");
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.templateId}", templateId);
                    ArrayList<String> templateQueryNames = new ArrayList<String>();
                    templateQueryNames.add("queryForTemplate");
                    
                    // This runs before the benefits are fetched, and it shares templateQueryNames,
                    // which at this point holds only "queryForTemplate".
                    createContractTaskFromTemplate(templateId,localId,templateQueryNames,mTypeLibrary,mJSONObject);
                    
                    //get all Benefits created from Template
                      fetchObjects("__ORACO__Benefit_cDetail", templateQueryNames, 0, 499, "default",
                                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                      final CollectionOfPersistenceObjects mBenefitDetailCollection =
                          (CollectionOfPersistenceObjects) super.get("__ORACO__Benefit_cDetail");
                      // Each template benefit is copied into a new benefit that belongs to the
                      // contract. It is then re-read by record name to get its stored Id. Its
                      // conditions, guards, products and accrual schedules are then copied under
                      // that Id.
                      for (PersistenceObject benefitPO : mBenefitDetailCollection) {
                          final String currentBenefitId =(String) benefitPO.get("Id");          
                          // A new one-element collection is built for every record, so each
                          // commitType call commits only that single new record.
                          mainBenefitCollection =
                              new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__Benefit_cDetail"));
                          PersistenceObject newBenefitPO =
                              new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__Benefit_cDetail"),
                                                   mJSONObject, Boolean.valueOf(true));
                          newBenefitPO.setNewObject(true);
                          newBenefitPO.put("__ORACO__Contract_Id_c", localId);
                          newBenefitPO.put("__ORACO__Source_c", "MOBILE");

                          for (Map.Entry<String, Object> entry : benefitPO.entrySet()) {
                               String key = entry.getKey();
                               Object value = entry.getValue();
                               // This filter drops keys that tie the source benefit to the
                               // template or to its own identity. It also drops the accrued-value
                               // and evaluation fields so the copy starts fresh, and skips null or
                               // empty values. Values that are copied are stored as strings.
                               if (!("__ORACO__Contract_Id_c".equals(key)
                                      || "__ORACO__CGContractTemplate_Id_c".equals(key)
                                      || "Id".equals(key)
                                      || "__ORACO__AvailableValue_c".equals(key)
                                      || "__ORACO__CumulativeValue_c".equals(key)
                                      || "__ORACO__SettledValue_c".equals(key)
                                      || "__ORACO__EvaluationDate_c".equals(key)
                                      || "__local".equals(key)
                                      || "RecordNumber".equals(key)
                                      || "__objectId".equals(key)
                                      || "__lastCachedDateTime".equals(key)) &&
                                   (value != null && !"".equals(value))) {
                                   newBenefitPO.put(key, String.valueOf(value));
                               }
                          }

                          // The negotiable flag is stored as a Boolean. It is true only when the
                          // source value reads "true" in any case, and false when it is missing or
                          // has any other value.
                          if("true".equalsIgnoreCase((String) benefitPO.get("__ORACO__Negotiable_c")))
                               newBenefitPO.put("__ORACO__Negotiable_c", true);
                          else
                               newBenefitPO.put("__ORACO__Negotiable_c", false);

                          mainBenefitCollection.add(newBenefitPO);
                          super.put("__ORACO__Benefit_cDetail",mainBenefitCollection);
                          super.commitType("__ORACO__Benefit_cDetail");

                          AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractId}", localId);
                          AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitName}",
                                              (String) benefitPO.get("RecordName"));

                          ArrayList<String> contractsQueryNames = new ArrayList<String>();
                          contractsQueryNames.add("queryWithRecordName");
                          // The query takes its record name from pageFlowScope.benefitName. The
                          // first match is taken as the benefit just committed, so duplicate
                          // benefit names could resolve to a different record. An empty result
                          // throws, and the save returns "".
                          fetchObjects("__ORACO__Benefit_cMaster", contractsQueryNames, 0, 499, "default",
                                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                          final CollectionOfPersistenceObjects mNewBenefitCollection =
                              (CollectionOfPersistenceObjects) super.get("__ORACO__Benefit_cMaster");
                          final String benefitId =
                              (String) ((PersistenceObject) mNewBenefitCollection.get(0)).get("Id");

                              // fetch Conditions
                          //Fetch all the conditions 
                          AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}",  currentBenefitId);
                          ArrayList<String> benefitQueryNames = new ArrayList<String>();
                          benefitQueryNames.add("queryByBenefitId");
                          fetchObjects("__ORACO__Condition_cDetail", benefitQueryNames, 0, 499, "default",
                                                                  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                          final CollectionOfPersistenceObjects mConditionDetailCollection =
                              (CollectionOfPersistenceObjects) super.get("__ORACO__Condition_cDetail");
                          CollectionOfPersistenceObjects mainConditionCollection =  null;
                          for(PersistenceObject benefitConditionPO : mConditionDetailCollection){
                              final String currentConditionId = (String) benefitConditionPO.get("Id");
                              mainConditionCollection = new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__Condition_cDetail"));
                              PersistenceObject newConditionPO = new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__Condition_cDetail"), mJSONObject, Boolean.valueOf(true));
                              newConditionPO.setNewObject(true);
                              newConditionPO.put("__ORACO__Benefit_Id_c",benefitId);

                          for (Map.Entry<String, Object> entry : benefitConditionPO.entrySet()) {
                               String key = entry.getKey();
                               Object value = entry.getValue();
                               if (!("__ORACO__Benefit_Id_c".equals(key)
                                      || "__ORACO__Benefit_c".equals(key)
                                      || "Id".equals(key)
                                      || "__ORACO__Account_c".equals(key)
                                      || "__ORACO__ProductCatalog_c".equals(key)
                                      || "__local".equals(key)
                                      || "RecordNumber".equals(key)
                                      || "__lastCachedDateTime".equals(key)) &&
                                   (value != null && !"".equals(value))) {
                                   newConditionPO.put(key, value);
                               }
                          }

                          if("true".equalsIgnoreCase((String) benefitConditionPO.get("__ORACO__Negotiable_c")))
                               newConditionPO.put("__ORACO__Negotiable_c", true);
                          else
                               newConditionPO.put("__ORACO__Negotiable_c", false);

                          mainConditionCollection.add(newConditionPO);
                          super.put("__ORACO__Condition_cDetail",mainConditionCollection);
                          super.commitType("__ORACO__Condition_cDetail");

                          AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}",  benefitId);
                          ArrayList<String> benefitsQueryNames = new ArrayList<String>();
                          benefitsQueryNames.add("queryByBenefitId");
                          fetchObjects("__ORACO__Condition_cDetail", benefitsQueryNames, 0, 499, "default",
                                                                  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                          final CollectionOfPersistenceObjects mNewConditionCollection =
                              (CollectionOfPersistenceObjects) super.get("__ORACO__Condition_cDetail");
                          String conditionId = null;
                          for(PersistenceObject po : mNewConditionCollection) {
                              // The new condition is matched back by record name to get its stored
                              // Id. If no record matches, conditionId stays null and the guards
                              // and products below are linked to null. If the copied condition has
                              // no RecordName, this throws.
                              if(po != null && ((String)newConditionPO.get("RecordName")).equals((String) po.get("RecordName"))){
                                  conditionId = (String) po.get("Id");
                                  break;
                              }

                          }

                          //Conditionguard
                          AdfmfJavaUtilities.setELValue("#{pageFlowScope.conditionId}",  currentConditionId);
                          ArrayList<String> conditionGuardQueryNames = new ArrayList<String>();
                          conditionGuardQueryNames.add("queryByConditionId");
                          fetchObjects("__ORACO__ConditionGuard_cDetail", conditionGuardQueryNames, 0, 499, "default",
                                                                  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                          final CollectionOfPersistenceObjects mConditionGuardDetailCollection =
                              (CollectionOfPersistenceObjects) super.get("__ORACO__ConditionGuard_cDetail");
                          CollectionOfPersistenceObjects mainConditionGuardCollection =  null;
                          for(PersistenceObject conditionGuardPO : mConditionGuardDetailCollection) {
                              mainConditionGuardCollection = new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__ConditionGuard_cDetail"));
                              PersistenceObject newConditionGuardPO = new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__ConditionGuard_cDetail"), mJSONObject, Boolean.valueOf(true));
                              newConditionGuardPO.setNewObject(true);
                              newConditionGuardPO.put("__ORACO__Condition_Id_c",conditionId);

                              for (Map.Entry<String, Object> entry : conditionGuardPO.entrySet()) {
                                   String key = entry.getKey();
                                   Object value = entry.getValue();
                                   // The link keys, identity keys and empty values are not copied,
                                   // so the new guard keeps the condition Id set above.
                                   if (!("__ORACO__Condition_Id_c".equals(key)
                                          || "__ORACO__Condition_c".equals(key)
                                          || "Id".equals(key)
                                          || "__local".equals(key)
                                          || "RecordNumber".equals(key)
                                          || "__lastCachedDateTime".equals(key)) &&
                                       (value != null && !"".equals(value))) {
                                       newConditionGuardPO.put(key, value);
                                   }
                              }

                              mainConditionGuardCollection.add(newConditionGuardPO);
                              super.put("__ORACO__ConditionGuard_cDetail", mainConditionGuardCollection);
                              super.commitType("__ORACO__ConditionGuard_cDetail");
                          }

                          //Fetch condition product

                          AdfmfJavaUtilities.setELValue("#{pageFlowScope.conditionId}",  currentConditionId);
                          ArrayList<String> conditionProductQueryNames = new ArrayList<String>();
                          // The "default" query is used here. It is assumed to filter by the
                          // conditionId set above, which the shown code does not confirm.
                          conditionProductQueryNames.add("default");
                          fetchObjects("__ORACO__ConditionProduct_cMaster", conditionProductQueryNames, 0, 499, "default",
                                                                  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                          final CollectionOfPersistenceObjects mConditionProductDetailCollection =
                              (CollectionOfPersistenceObjects) super.get("__ORACO__ConditionProduct_cMaster");
                          CollectionOfPersistenceObjects mainConditionProductCollection =  null;
                          for(PersistenceObject conditionProductPO : mConditionProductDetailCollection) {
                              mainConditionProductCollection = new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__ConditionProduct_cMaster"));
                              PersistenceObject newConditionProductPO = new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__ConditionProduct_cMaster"), mJSONObject, Boolean.valueOf(true));
                              newConditionProductPO.setNewObject(true);
                              newConditionProductPO.put("Condition_Id___ORACO__Src___ORACO__Condition_cTo__ORACO__ConditionProduct_c",conditionId);
                              // The record name is the new condition Id followed directly by the
                              // product Id. For example, "C1" and "P9" give "C1P9".
                              newConditionProductPO.put("RecordName",conditionId +""+((String) conditionProductPO.get("Product_Id___ORACO__Tgt_ProductTo__ORACO__ConditionProduct_c")));

                              for (Map.Entry<String, Object> entry : conditionProductPO.entrySet()) {
                                   String key = entry.getKey();
                                   Object value = entry.getValue();
                                   if (!("Condition_Id___ORACO__Src___ORACO__Condition_cTo__ORACO__ConditionProduct_c".equals(key)
                                          || "RecordName".equals(key)
                                          || "Id".equals(key)
                                          || "__local".equals(key)
                                          || "RecordNumber".equals(key)
                                          || "__lastCachedDateTime".equals(key)) &&
                                       (value != null && !"".equals(value))) {
                                       newConditionProductPO.put(key, value);
                                   }
                              }

                              mainConditionProductCollection.add(newConditionProductPO);
                              super.put("__ORACO__ConditionProduct_cMaster", mainConditionProductCollection);
                              super.commitType("__ORACO__ConditionProduct_cMaster");
                          }

                        }

                        // Fetch Benefit guard
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}",  currentBenefitId);
                        ArrayList<String> benefitGuardQueryNames = new ArrayList<String>();
                        benefitGuardQueryNames.add("queryByBenefitId");
                        fetchObjects("__ORACO__BenefitGuard_cDetail", benefitGuardQueryNames, 0, 499, "default",
                                                                  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        final CollectionOfPersistenceObjects mBenefitGuardDetailCollection =
                            (CollectionOfPersistenceObjects) super.get("__ORACO__BenefitGuard_cDetail");
                        CollectionOfPersistenceObjects mainBenefitGuardCollection =  null;
                        for(PersistenceObject benefitGuardPO : mBenefitGuardDetailCollection) {
                            mainBenefitGuardCollection = new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__BenefitGuard_cDetail"));
                            PersistenceObject newBenefitGuardPO = new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__BenefitGuard_cDetail"), mJSONObject, Boolean.valueOf(true));
                            newBenefitGuardPO.setNewObject(true);
                            newBenefitGuardPO.put("__ORACO__Benefit_Id_c",benefitId);

                            for (Map.Entry<String, Object> entry : benefitGuardPO.entrySet()) {
                                 String key = entry.getKey();
                                 Object value = entry.getValue();
                                 if (!("__ORACO__Benefit_Id_c".equals(key)
                                        || "__ORACO__Benefit_c".equals(key)
                                        || "Id".equals(key)
                                        || "__local".equals(key)
                                        || "RecordNumber".equals(key)
                                        || "__lastCachedDateTime".equals(key)) &&
                                     (value != null && !"".equals(value))) {
                                     newBenefitGuardPO.put(key, value);
                                 }
                            }

                            mainBenefitGuardCollection.add(newBenefitGuardPO);
                            super.put("__ORACO__BenefitGuard_cDetail", mainBenefitGuardCollection);
                            super.commitType("__ORACO__BenefitGuard_cDetail");
                        }

                        // Fetch Benefit product

                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}",  currentBenefitId);
                        ArrayList<String> benefitProductQueryNames = new ArrayList<String>();
                        benefitProductQueryNames.add("default");
                        fetchObjects("__ORACO__ProductBenefit_cMaster", benefitProductQueryNames, 0, 499, "default",
                                                                TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        final CollectionOfPersistenceObjects mBenefitProductDetailCollection =
                            (CollectionOfPersistenceObjects) super.get("__ORACO__ProductBenefit_cMaster");
                        CollectionOfPersistenceObjects mainBenefitProductCollection =  null;
                        for(PersistenceObject benefitProductPO : mBenefitProductDetailCollection) {
                            mainBenefitProductCollection = new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__ProductBenefit_cMaster"));
                            PersistenceObject newBenefitProductPO = new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__ProductBenefit_cMaster"), mJSONObject, Boolean.valueOf(true));
                            newBenefitProductPO.setNewObject(true);
                            newBenefitProductPO.put("Benefit_Id___ORACO__Src___ORACO__Benefit_cTo__ORACO__ProductBenefit_c",benefitId);
                            // The record name is the new benefit Id followed by the product Id,
                            // with no separator between them.
                            newBenefitProductPO.put("RecordName",benefitId +""+((String) benefitProductPO.get("Product_Id___ORACO__Tgt_ProductTo__ORACO__ProductBenefit_c")));

                            for (Map.Entry<String, Object> entry : benefitProductPO.entrySet()) {
                                 String key = entry.getKey();
                                 Object value = entry.getValue();
                                 // Unlike the other copies, this one does not skip null or empty
                                 // values, so every remaining source key is copied.
                                 if (!("Benefit_Id___ORACO__Src___ORACO__Benefit_cTo__ORACO__ProductBenefit_c".equals(key)
                                        || "RecordName".equals(key)
                                        || "Id".equals(key)
                                        || "__local".equals(key)
                                        || "RecordNumber".equals(key)
                                        || "__lastCachedDateTime".equals(key))) {
                                     newBenefitProductPO.put(key, value);
                                 }
                            }

                            mainBenefitProductCollection.add(newBenefitProductPO);
                            super.put("__ORACO__ProductBenefit_cMaster", mainBenefitProductCollection);
                            super.commitType("__ORACO__ProductBenefit_cMaster");
                        }


                        //Fetch Benefit Distribution
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}",  currentBenefitId);
                        ArrayList<String> distributionScheduleQueryNames = new ArrayList<String>();
                        distributionScheduleQueryNames.add("queryByBenefitId");
                        fetchObjects("__ORACO__ManualAccrualSched_cDetail", distributionScheduleQueryNames, 0,
                                                      499, "default",
                                                      TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        final CollectionOfPersistenceObjects mDistributionScheduleDetailCollection =
                            (CollectionOfPersistenceObjects) super.get("__ORACO__ManualAccrualSched_cDetail");
                        CollectionOfPersistenceObjects mainDistributionScheduleCollection =  null;
                        for(PersistenceObject distributionSchedulePO : mDistributionScheduleDetailCollection) {
                            mainDistributionScheduleCollection = new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__ManualAccrualSched_cDetail"));
                            PersistenceObject newDistributionSchedulePO = new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__ManualAccrualSched_cDetail"), mJSONObject, Boolean.valueOf(true));
                            newDistributionSchedulePO.setNewObject(true);
                            newDistributionSchedulePO.put("__ORACO__Benefit_Id_c",benefitId);

                            for (Map.Entry<String, Object> entry : distributionSchedulePO.entrySet()) {
                                 String key = entry.getKey();
                                 Object value = entry.getValue();
                                 if (!("__ORACO__Benefit_Id_c".equals(key)
                                        || "__ORACO__Benefit_c".equals(key)
                                        || "Id".equals(key)
                                        || "__local".equals(key)
                                        || "RecordNumber".equals(key)
                                        || "__lastCachedDateTime".equals(key)) &&
                                     (value != null && !"".equals(value))) {
                                     newDistributionSchedulePO.put(key, value);
                                 }
                            }

                            mainDistributionScheduleCollection.add(newDistributionSchedulePO);
                            super.put("__ORACO__ManualAccrualSched_cDetail", mainDistributionScheduleCollection);
                            super.commitType("__ORACO__ManualAccrualSched_cDetail");
                        }
                      }
                      // The templateId parameter is set again before the term query. The parameter
                      // was set once earlier, so this is a repeat.
                      AdfmfJavaUtilities.setELValue("#{pageFlowScope.templateId}", templateId);
                      //get all terms related to template
                      ArrayList<String> termQueryNames = new ArrayList<String>();
                      termQueryNames.add("queryByTemplateId");
                      fetchObjects("__ORACO__Term_cDetail", termQueryNames, 0, 499, "default",
                                                           TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                      final CollectionOfPersistenceObjects mTermDetailCollection =
                          (CollectionOfPersistenceObjects) super.get("__ORACO__Term_cDetail");
                      CollectionOfPersistenceObjects mainTermCollection =  null;
                      for(PersistenceObject termPO : mTermDetailCollection) {
                          mainTermCollection = new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__Term_cDetail"));
                          PersistenceObject newTermPO = new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__Term_cDetail"), mJSONObject, Boolean.valueOf(true));
                          newTermPO.setNewObject(true);
                          newTermPO.put("__ORACO__Contract_Id_c",localId);

                          for (Map.Entry<String, Object> entry : termPO.entrySet()) {
                               String key = entry.getKey();
                               Object value = entry.getValue();
                               // Contract and template link keys are not copied. The term is
                               // linked to the new contract through localId instead.
                               if (!("__ORACO__Contract_Id_c".equals(key)
                                      || "__ORACO__Contract_c".equals(key)
                                      || "__ORACO__ContractTemplate_Id_c".equals(key)
                                      || "__ORACO__ContractTemplate_c".equals(key)
                                      || "Id".equals(key)
                                      || "__local".equals(key)
                                      || "RecordNumber".equals(key)
                                      || "__lastCachedDateTime".equals(key)) &&
                                   (value != null && !"".equals(value))) {
                                   newTermPO.put(key, value);
                               }
                          }

                          // replace {FieldName} placeholders with the contract's field values
                          String rowContent =  (String) termPO.get("__ORACO__RawContent_c");
                          Pattern pattern = Pattern.compile("(\\{[\\w\\s]+\\})");
                          // The pattern matches a brace-enclosed run of word characters and
                          // spaces, such as "{RecordName}" or "{Start Date}". The text between the
                          // braces is used as a field name on the first contract detail record.
                          Matcher matcher = pattern.matcher(rowContent);
                          StringBuilder processed = new StringBuilder(rowContent);
                          // This stays "" when the raw content has no placeholders. In that case
                          // the expanded description is stored as an empty string rather than as
                          // the raw content.
                          String processedString = "";
                          while (matcher.find()) {
                              processedString = processed.toString();
                              // Each match in the raw content is replaced with the contract field
                              // value. If the field is missing, the cast returns null and
                              // String.replace throws, which sends control to the catch block and
                              // returns "". Replacing a placeholder rewrites every copy of it, so
                              // a later match of the same placeholder finds nothing left to
                              // change.
                              processedString = processedString.replace(matcher.group(),
                              (String)((PersistenceObject) containerClassCollection.get(0)).get(matcher.group().substring(1, matcher.group().length() -1)));
                              processed = new StringBuilder(processedString);
                          }  
                          newTermPO.put("__ORACO__ExpandedDescription_c",processedString);
                          mainTermCollection.add(newTermPO);
                          super.put("__ORACO__Term_cDetail", mainTermCollection);
                          super.commitType("__ORACO__Term_cDetail");
                      }
                }
            }
            // These refreshes run after both create and edit saves, so the bound views re-read the
            // committed data.
            providerChangeSupport.fireProviderRefresh("__ORACO__CGContract_cMaster");
            providerChangeSupport.fireProviderRefresh("__ORACO__Benefit_cDetail");
            providerChangeSupport.fireProviderRefresh("properties");
            AdfmfJavaUtilities.flushDataChangeEvent();
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "Y");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            return "";
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "Save";
    }
}
