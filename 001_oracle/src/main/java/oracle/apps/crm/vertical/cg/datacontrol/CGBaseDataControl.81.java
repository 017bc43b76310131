package oracle.apps.crm.vertical.cg.datacontrol;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Data control for consumer goods contract screens; extends the mobile base data control with
 * template-driven contract creation.
 */
public class CGBaseDataControl extends BaseMobileDataControl {
	private final Class LOG_CLASS = this.getClass();

	// Commits a contract template: copies the template's benefits, conditions,
	// guards, products, schedules and terms into new contract records.
	public void commitContractTemplate() {

		String LOG_METHOD = "commitContractTemplate()";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS,
		                                  LOG_METHOD);
		try {

			String printTemplateId =
				(String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.printTemplatePickedId}");

			// The print template is stored only when one was picked; its id and display name are
			// written onto the first contract detail row.
			if (printTemplateId != null && !printTemplateId.isEmpty()) {
				CollectionOfPersistenceObjects contractDetailsCollection =
					(CollectionOfPersistenceObjects)super.get("__ORACO__CGContract_cDetail");

				if (!CommonUtilBean.isEmpty(contractDetailsCollection)) {
					PersistenceObject contractDetailsRecord =
						(PersistenceObject)contractDetailsCollection.get(0);
					contractDetailsRecord.put("__ORACO__PrintTemplate_Id_c",
					                          printTemplateId);
					String recordName =
						(String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.ContractPrintTemplateRecordName}");
					contractDetailsRecord.put("__ORACO__PrintTemplate_c",
					                          recordName);

				}
			}

			// The contract detail is committed before the create branch so its Id is available as
			// localId for the account link, the benefits and the terms.
			super.commitType("__ORACO__CGContract_cDetail");
			String createCode =
				(String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");
			// Copying from a template happens only when the page is in create mode; edits just
			// commit the detail and refresh.
			if ("Y".equals(createCode)) {
				CollectionOfPersistenceObjects containerClassCollection =
					(CollectionOfPersistenceObjects)super.get("__ORACO__CGContract_cDetail");
				String accountId =
					(String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.organizationId}");
				if (!CommonUtilBean.isEmpty(containerClassCollection)) {
					PersistenceObject containerClassPO =
						(PersistenceObject)containerClassCollection.get(0);
					String localId = (String)containerClassPO.get("Id");

					TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
					// This one empty JSON object backs every new record created below.
					JSONObject mJSONObject = Utility.readJsonFromString("{}");

					CollectionOfPersistenceObjects mActivityCollection =
						new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__AccountContract_cMaster"));

					CollectionOfPersistenceObjects mainBenefitCollection =
						null;
					PersistenceObject mActivityPO =
						new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__AccountContract_cMaster"),
						                      mJSONObject, Boolean.valueOf(true));
					mActivityPO.setNewObject(true);
					// Links the new contract to the account from the page flow, creating the
					// account-contract association before any children are copied.
					mActivityPO.putXXX("CGContract_Id___ORACO__Tgt___ORACO__CGContract_cTo__ORACO__AccountContract_c",
					                   localId);
					mActivityPO.putXXX("Organization_Id___ORACO__Src_OrganizationTo__ORACO__AccountContract_c",
					                   accountId);
					mActivityCollection.add(mActivityPO);
					super.put("__ORACO__AccountContract_cMaster",
					          mActivityCollection);
					super.commitType("__ORACO__AccountContract_cMaster");

					// The picked template id is published as templateId for the benefit template
					// query and again before the term query, since the benefit loop changes other
					// page flow values in between.
					String templateId =
						(String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.pickedId}");
					AdfmfJavaUtilities.setELValue("#{pageFlowScope.templateId}",
					                              templateId);
					ArrayList<String> templateQueryNames =
						new ArrayList<String>();
					templateQueryNames.add("queryForTemplate");

					// At most 500 rows are fetched per query (indexes 0 through 499); template
					// children beyond that are not copied.
					fetchObjects("__ORACO__Benefit_cDetail",
					             templateQueryNames, 0,
					             499,
					             "default",
					             TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

					//Populate Task in contract from template
					createContractTaskFromTemplate(templateId, localId,
					                               templateQueryNames,
					                               mTypeLibrary, mJSONObject);

					CollectionOfPersistenceObjects mBenefitDetailCollection =
						(CollectionOfPersistenceObjects)super.get("__ORACO__Benefit_cDetail");
					for (PersistenceObject benefitPO :
					     mBenefitDetailCollection) {

						String currentBenefitId =
						    (String)benefitPO.get("Id");
						// A fresh single-item collection is put and committed for each copied
						// record, so every commit covers only that one new row.
						mainBenefitCollection =
								new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__Benefit_cDetail"));

						PersistenceObject newBenefitPO =
							new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__Benefit_cDetail"),
							                      mJSONObject,
							                      Boolean.valueOf(true));

						newBenefitPO.setNewObject(true);
						newBenefitPO.put("__ORACO__Contract_Id_c", localId);
						newBenefitPO.put("__ORACO__Source_c", "MOBILE");

						for (Map.Entry<String, Object> entry :
						     benefitPO.entrySet()) {
							String key = entry.getKey();
							Object value = entry.getValue();

							// Keys excluded from the copy are the record's own identity and local
							// bookkeeping fields, its parent link (set explicitly above), and the
							// running values (available, cumulative, settled, evaluation date), so
							// a new contract starts without the template's accrued totals.
							if(!"__ORACO__Contract_Id_c".equals(key) && !"__ORACO__CGContractTemplate_Id_c".equals(key) && !"Id".equals(key) && !"__ORACO__AvailableValue_c".equals(key) && !"__ORACO__CumulativeValue_c".equals(key) &&
									!"__ORACO__SettledValue_c".equals(key) && !"__ORACO__EvaluationDate_c".equals(key) && !"__local".equals(key) && !"RecordNumber".equals(key) && !"__lastCachedDateTime".equals(key)
									&& value != null && !"".equals(value) ) {
								// Benefit values are stored as strings, unlike other child
								// records, which keep their original value objects. Null and empty
								// values are skipped so the new record keeps its defaults.
								newBenefitPO.put(key, (String)String.valueOf(value));
							}	
						}
						// Negotiable is read as a string and rewritten as a Boolean; any value
						// other than "true" in any case, including null, becomes false.
						if("true".equalsIgnoreCase((String)benefitPO.get("__ORACO__Negotiable_c"))){
							newBenefitPO.put("__ORACO__Negotiable_c", Boolean.valueOf(true));
						}else{
							newBenefitPO.put("__ORACO__Negotiable_c", Boolean.valueOf(false));
						}

						mainBenefitCollection.add(newBenefitPO);
						super.put("__ORACO__Benefit_cDetail",
								mainBenefitCollection);
						super.commitType("__ORACO__Benefit_cDetail");

						AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractId}",
								localId);
						AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitName}",
								(String)benefitPO.get("RecordName"));

						ArrayList<String> contractsQueryNames =
							new ArrayList<String>();
						contractsQueryNames.add("queryWithRecordName");

						fetchObjects("__ORACO__Benefit_cMaster",
								contractsQueryNames, 0,
								499,
								"default",
								TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

						CollectionOfPersistenceObjects mNewBenefitCollection =
							(CollectionOfPersistenceObjects)super.get("__ORACO__Benefit_cMaster");

						// The first row of the name query is taken as the newly committed benefit;
						// the query is driven by contractId and benefitName set just above. If it
						// returns no rows, get(0) throws and the copy stops.
						String benefitId =
							(String)((PersistenceObject)mNewBenefitCollection.get(0)).get("Id");

						// The benefitId page flow value is switched back and forth between the
						// template benefit id (for reading template children) and the new benefit
						// id (for re-reading copied conditions). Each fetch depends on whichever
						// value was set last, so the order of these setELValue calls matters.
						AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}",
								currentBenefitId);

						ArrayList<String> benefitQueryNames =
							new ArrayList<String>();
						benefitQueryNames.add("queryByBenefitId");

						fetchObjects("__ORACO__Condition_cDetail",
								benefitQueryNames, 0,
								499,
								"default",
								TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
						CollectionOfPersistenceObjects mConditionDetailCollection =
							(CollectionOfPersistenceObjects)super.get("__ORACO__Condition_cDetail");

						CollectionOfPersistenceObjects mainConditionCollection =
							null;
						for (PersistenceObject benefitConditionPO :
								mConditionDetailCollection) {

							String currentConditionId =
								(String)benefitConditionPO.get("Id");

							mainConditionCollection =
									new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__Condition_cDetail"));

							PersistenceObject newConditionPO =
								new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__Condition_cDetail"),
										mJSONObject,
										Boolean.valueOf(true));

							newConditionPO.setNewObject(true);
							newConditionPO.put("__ORACO__Benefit_Id_c", benefitId);

							for (Map.Entry<String, Object> entry :
								benefitConditionPO.entrySet()) {
								String key = entry.getKey();
								Object value = entry.getValue();

								if(!"__ORACO__Benefit_Id_c".equals(key) && !"__ORACO__Benefit_c".equals(key) && !"Id".equals(key) && !"__ORACO__Account_c".equals(key) && !"__ORACO__ProductCatalog_c".equals(key)
										&& !"__local".equals(key) && !"RecordNumber".equals(key) && !"__lastCachedDateTime".equals(key)
										&& value != null && !"".equals(value)) {
									newConditionPO.put(key, value);
								}

							}
							if("true".equalsIgnoreCase((String)benefitConditionPO.get("__ORACO__Negotiable_c"))){
								newConditionPO.put("__ORACO__Negotiable_c", Boolean.valueOf(true));
							}else{
								newConditionPO.put("__ORACO__Negotiable_c", Boolean.valueOf(false));
							}
							mainConditionCollection.add(newConditionPO);
							super.put("__ORACO__Condition_cDetail",
									mainConditionCollection);
							super.commitType("__ORACO__Condition_cDetail");
							// Points the query at the new benefit so the freshly committed
							// condition can be read back with its assigned Id.
							AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}",
									benefitId);

							ArrayList<String> benefitsQueryNames =
								new ArrayList<String>();
							benefitsQueryNames.add("queryByBenefitId");

							fetchObjects("__ORACO__Condition_cDetail",
									benefitsQueryNames, 0,
									499,
									"default",
									TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
							CollectionOfPersistenceObjects mNewConditionCollection =
								(CollectionOfPersistenceObjects)super.get("__ORACO__Condition_cDetail");
							String conditionId = null; 
							for (PersistenceObject po: mNewConditionCollection) {
								
								// The copied condition is found again by matching RecordName
								// against the rows fetched after commit, because the new row's
								// server Id is only known from that fetch. If no row matches,
								// conditionId stays null and the guards and products below are
								// linked to null. This assumes RecordName was copied from the
								// template condition and is unique within the benefit.
								if(po != null &&
										( ((String)newConditionPO.get("RecordName")).equals(((String)po.get("RecordName"))) ) ) {
									conditionId = (String)po.get("Id");
									break;
								}
							}

							// Restores the template condition id so the guard query returns the
							// template condition's guards, not the copy's.
							AdfmfJavaUtilities.setELValue("#{pageFlowScope.conditionId}",
									currentConditionId);

							ArrayList<String> conditionGuardQueryNames =
								new ArrayList<String>();
							conditionGuardQueryNames.add("queryByConditionId");

							fetchObjects("__ORACO__ConditionGuard_cDetail",
									conditionGuardQueryNames, 0,
									499,
									"default",
									TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

							CollectionOfPersistenceObjects mConditionGuardDetailCollection =
								(CollectionOfPersistenceObjects)super.get("__ORACO__ConditionGuard_cDetail");

							CollectionOfPersistenceObjects mainConditionGuardCollection =
								null;
							for (PersistenceObject conditionGuardPO :
								mConditionGuardDetailCollection) {
								mainConditionGuardCollection =
										new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__ConditionGuard_cDetail"));

								PersistenceObject newConditionGuardPO =
									new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__ConditionGuard_cDetail"),
											mJSONObject,
											Boolean.valueOf(true));

								newConditionGuardPO.setNewObject(true);
								newConditionGuardPO.put("__ORACO__Condition_Id_c",conditionId);

								for (Map.Entry<String, Object> entry :
									conditionGuardPO.entrySet()) {
									String key = entry.getKey();
									Object value = entry.getValue();

									if(!"__ORACO__Condition_Id_c".equals(key) && !"__ORACO__Condition_c".equals(key) && !"Id".equals(key) && !"__local".equals(key) && !"RecordNumber".equals(key) && !"__lastCachedDateTime".equals(key)
											&& value != null && !"".equals(value) ) {
										newConditionGuardPO.put(key, value);
									}
								}

								mainConditionGuardCollection.add(newConditionGuardPO);
								super.put("__ORACO__ConditionGuard_cDetail",
										mainConditionGuardCollection);
								super.commitType("__ORACO__ConditionGuard_cDetail");
							}

							// The conditionId value must still be the template condition's id
							// here; the condition product query is "default" and is assumed to
							// read this page flow value.
							AdfmfJavaUtilities.setELValue("#{pageFlowScope.conditionId}",
									currentConditionId);

							ArrayList<String> conditionProductQueryNames =
								new ArrayList<String>();
							conditionProductQueryNames.add("default");

							fetchObjects("__ORACO__ConditionProduct_cMaster",
									conditionProductQueryNames, 0,
									499,
									"default",
									TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

							CollectionOfPersistenceObjects mConditionProductDetailCollection =
								(CollectionOfPersistenceObjects)super.get("__ORACO__ConditionProduct_cMaster");

							CollectionOfPersistenceObjects mainConditionProductCollection =
								null;
							for (PersistenceObject conditionProductPO :
								mConditionProductDetailCollection) {
								mainConditionProductCollection =
										new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__ConditionProduct_cMaster"));

								PersistenceObject newConditionProductPO =
									new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__ConditionProduct_cMaster"),
											mJSONObject,
											Boolean.valueOf(true));

								newConditionProductPO.setNewObject(true);
								newConditionProductPO.put("Condition_Id___ORACO__Src___ORACO__Condition_cTo__ORACO__ConditionProduct_c",
										conditionId);
								// RecordName is built from the new condition id followed by the
								// product id, so each condition and product pair gets its own
								// name; a null product id appends the text "null".
								newConditionProductPO.put("RecordName", conditionId
										+ ""
										+ (String)conditionProductPO.get("Product_Id___ORACO__Tgt_ProductTo__ORACO__ConditionProduct_c"));

								for (Map.Entry<String, Object> entry :
									conditionProductPO.entrySet()) {
									String key = entry.getKey();
									Object value = entry.getValue();

									if(!"Condition_Id___ORACO__Src___ORACO__Condition_cTo__ORACO__ConditionProduct_c".equals(key) && !"RecordName".equals(key) && !"Id".equals(key) && !"__local".equals(key)
											&& !"RecordNumber".equals(key) && !"__lastCachedDateTime".equals(key) && value != null && !"".equals(value) ) {
										newConditionProductPO.put(key, value);
									}
								}
								mainConditionProductCollection.add(newConditionProductPO);
								super.put("__ORACO__ConditionProduct_cMaster",
										mainConditionProductCollection);
								super.commitType("__ORACO__ConditionProduct_cMaster");
							}


						}

						AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}",
								currentBenefitId);

						ArrayList<String> benefitGuardQueryNames =
							new ArrayList<String>();
						benefitGuardQueryNames.add("queryByBenefitId");

						fetchObjects("__ORACO__BenefitGuard_cDetail",
								benefitGuardQueryNames, 0,
								499,
								"default",
								TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

						CollectionOfPersistenceObjects mBenefitGuardDetailCollection =
							(CollectionOfPersistenceObjects)super.get("__ORACO__BenefitGuard_cDetail");

						CollectionOfPersistenceObjects mainBenefitGuardCollection =
							null;
						for (PersistenceObject benefitGuardPO :
							mBenefitGuardDetailCollection) {
							mainBenefitGuardCollection =
									new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__BenefitGuard_cDetail"));

							PersistenceObject newBenefitGuardPO =
								new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__BenefitGuard_cDetail"),
										mJSONObject,
										Boolean.valueOf(true));

							newBenefitGuardPO.setNewObject(true);
							newBenefitGuardPO.put("__ORACO__Benefit_Id_c", benefitId);

							for (Map.Entry<String, Object> entry :
								benefitGuardPO.entrySet()) {
								String key = entry.getKey();
								Object value = entry.getValue();

								if(!"__ORACO__Benefit_Id_c".equals(key) && !"__ORACO__Benefit_c".equals(key) && !"Id".equals(key) && !"__local".equals(key) && !"RecordNumber".equals(key) && !"__lastCachedDateTime".equals(key) 
										&& value != null && !"".equals(value) ) {
									newBenefitGuardPO.put(key, value);
								}
							}

							mainBenefitGuardCollection.add(newBenefitGuardPO);
							super.put("__ORACO__BenefitGuard_cDetail",
									mainBenefitGuardCollection);
							super.commitType("__ORACO__BenefitGuard_cDetail");
						}

						AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}",
								currentBenefitId);

						ArrayList<String> benefitProductQueryNames =
							new ArrayList<String>();
						benefitProductQueryNames.add("default");

						fetchObjects("__ORACO__ProductBenefit_cMaster",
								benefitProductQueryNames, 0,
								499,
								"default",
								TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

						CollectionOfPersistenceObjects mBenefitProductDetailCollection =
							(CollectionOfPersistenceObjects)super.get("__ORACO__ProductBenefit_cMaster");

						CollectionOfPersistenceObjects mainBenefitProductCollection =
							null;
						for (PersistenceObject benefitProductPO :
							mBenefitProductDetailCollection) {

							mainBenefitProductCollection =
									new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__ProductBenefit_cMaster"));

							PersistenceObject newBenefitProductPO =
								new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__ProductBenefit_cMaster"),
										mJSONObject,
										Boolean.valueOf(true));

							newBenefitProductPO.setNewObject(true);
							newBenefitProductPO.put("Benefit_Id___ORACO__Src___ORACO__Benefit_cTo__ORACO__ProductBenefit_c",
									benefitId);
							// Same naming rule as condition products: new benefit id followed by
							// product id.
							newBenefitProductPO.put("RecordName", benefitId
									+ ""
									+ (String)benefitProductPO.get("Product_Id___ORACO__Tgt_ProductTo__ORACO__ProductBenefit_c"));

							for (Map.Entry<String, Object> entry :
								benefitProductPO.entrySet()) {
								String key = entry.getKey();
								Object value = entry.getValue();

								if(!"Benefit_Id___ORACO__Src___ORACO__Benefit_cTo__ORACO__ProductBenefit_c".equals(key) && !"RecordName".equals(key) && !"Id".equals(key) && !"__local".equals(key) && !"RecordNumber".equals(key) && !"__lastCachedDateTime".equals(key)
										&& value != null && !"".equals(value) ) {
									newBenefitProductPO.put(key, value);
								}
							}
							mainBenefitProductCollection.add(newBenefitProductPO);
							super.put("__ORACO__ProductBenefit_cMaster",
									mainBenefitProductCollection);
							super.commitType("__ORACO__ProductBenefit_cMaster");
						}


						AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}",
								currentBenefitId);

						ArrayList<String> distributionScheduleQueryNames =
							new ArrayList<String>();
						distributionScheduleQueryNames.add("queryByBenefitId");

						fetchObjects("__ORACO__ManualAccrualSched_cDetail",
								distributionScheduleQueryNames, 0,
								499,
								"default",
								TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

						CollectionOfPersistenceObjects mDistributionScheduleDetailCollection =
							(CollectionOfPersistenceObjects)super.get("__ORACO__ManualAccrualSched_cDetail");

						CollectionOfPersistenceObjects mainDistributionScheduleCollection =
							null;
						for (PersistenceObject distributionSchedulePO :
							mDistributionScheduleDetailCollection) {
							mainDistributionScheduleCollection =
									new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__ManualAccrualSched_cDetail"));

							PersistenceObject newDistributionSchedulePO =
								new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__ManualAccrualSched_cDetail"),
										mJSONObject,
										Boolean.valueOf(true));

							newDistributionSchedulePO.setNewObject(true);
							newDistributionSchedulePO.put("__ORACO__Benefit_Id_c", benefitId);
							for (Map.Entry<String, Object> entry :
								distributionSchedulePO.entrySet()) {
								String key = entry.getKey();
								Object value = entry.getValue();

								if(!"__ORACO__Benefit_Id_c".equals(key) && !"__ORACO__Benefit_c".equals(key) && !"Id".equals(key) && !"__local".equals(key) 
										&& !"RecordNumber".equals(key) && !"__lastCachedDateTime".equals(key) && value != null && !"".equals(value) ) {
									newDistributionSchedulePO.put(key, value);
								}

							}
							mainDistributionScheduleCollection.add(newDistributionSchedulePO);
							super.put("__ORACO__ManualAccrualSched_cDetail",
									mainDistributionScheduleCollection);
							super.commitType("__ORACO__ManualAccrualSched_cDetail");
						}


					}
					//Copy terms and conditions
					AdfmfJavaUtilities.setELValue("#{pageFlowScope.templateId}",
					                              templateId);

					ArrayList<String> termQueryNames =
						new ArrayList<String>();
					termQueryNames.add("queryByTemplateId");

					fetchObjects("__ORACO__Term_cDetail", termQueryNames, 0,
					             499,
					             "default",
					             TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

					CollectionOfPersistenceObjects mTermDetailCollection =
						(CollectionOfPersistenceObjects)super.get("__ORACO__Term_cDetail");

					CollectionOfPersistenceObjects mainTermCollection = null;
					for (PersistenceObject termPO :
					     mTermDetailCollection) {
						mainTermCollection =
								new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__Term_cDetail"));

						PersistenceObject newTermPO =
							new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__Term_cDetail"),
							                      mJSONObject,
							                      Boolean.valueOf(true));

						newTermPO.setNewObject(true);
						newTermPO.put("__ORACO__Contract_Id_c", localId);
						for (Map.Entry<String, Object> entry :
						     termPO.entrySet()) {
							String key = entry.getKey();
							Object value = entry.getValue();

							if(!"__ORACO__Contract_Id_c".equals(key) && !"__ORACO__Contract_c".equals(key) && !"__ORACO__ContractTemplate_Id_c".equals(key) && !"__ORACO__ContractTemplate_c".equals(key) 
									&& !"Id".equals(key) && !"__local".equals(key) && !"RecordNumber".equals(key) && !"__lastCachedDateTime".equals(key)
									&& value != null && !"".equals(value) ) {
								newTermPO.put(key, value);
							}
						}

						//pattern matching
						String rowContent =
							(String)termPO.get("__ORACO__RawContent_c");
						Pattern pattern =
							Pattern.compile("(\\{[\\w\\s]+\\})");
						// Raw content must be non-null here; Pattern.matcher throws on null, and
						// the exception ends the whole copy in the catch block below, leaving
						// earlier terms, benefits and their children already committed.
						Matcher matcher = pattern.matcher(rowContent);
						StringBuilder processed =
							new StringBuilder(rowContent);
						// If the raw content has no {name} placeholder, the loop never runs and
						// the expanded description equals the raw content unchanged. Each
						// placeholder is replaced by the value of the contract detail field with
						// the same name, braces stripped; for example "{Name}" looks up field
						// "Name". String.replace substitutes every occurrence, so a repeated
						// placeholder is filled on its first match and later matches of it replace
						// nothing.
						String processedString = rowContent;
						while (matcher.find()) {
							processedString = processed.toString();
							// A placeholder naming a field the contract detail lacks yields null
							// from get, and String.replace throws on a null replacement, which
							// aborts the rest of the copy.
							processedString =
									processedString.replace(matcher.group(),
									                        (String)((PersistenceObject)containerClassCollection.get(0)).get(matcher.group().substring(1,
									                                                                                                                 matcher.group().length() -
									                                                                                                                 1)));
							processed = new StringBuilder(processedString);
						}

						newTermPO.put("__ORACO__ExpandedDescription_c",
						              processedString);
						mainTermCollection.add(newTermPO);
						super.put("__ORACO__Term_cDetail",
						          mainTermCollection);
						super.commitType("__ORACO__Term_cDetail");
					}
				}

			}
			// Refreshes the bound collections and flushes change events so the UI reflects the new
			// records, then sets showBanner to show the banner.
			providerChangeSupport.fireProviderRefresh("__ORACO__CGContract_cMaster");
			providerChangeSupport.fireProviderRefresh("__ORACO__Benefit_cDetail");
			providerChangeSupport.fireProviderRefresh("properties");
			AdfmfJavaUtilities.flushDataChangeEvent();
			AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}",
			                              "Y");

		} catch (Exception e) {
			CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
		}
		CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
	}




}
