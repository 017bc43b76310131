package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.javax.faces.model.SelectItem;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.datacontrol.StoreVisit;
import oracle.apps.crm.vertical.cg.ui.bean.TabFragmentBean;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Tablet data control that overrides some of the base store-visit and product-detailing actions.
 * Each action reads its inputs from pageFlowScope, stores the resulting collection with put, and
 * then fires provider refreshes so the bound UI redraws.
 */
public class CGTabletDataControl extends CGBaseDataControl {

	private AppUtilBean appUtilBean = new AppUtilBean();
	private final Class LOG_CLASS = this.getClass();
	
	protected TabFragmentBean tabFragmentBean = new TabFragmentBean();

	@Override
	public void deleteStoreVisitTask() {
		String LOG_METHOD = "deleteStoreVisitTask()";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
		try {
			// taskActivityId takes priority, and activityId is the fallback when it is null. The
			// chosen id is copied into mCurrentActivityId, presumably as the input for the
			// queryByActivityId fetch below.
			String activityId = (String) (AdfmfJavaUtilities.getELValue("#{pageFlowScope.taskActivityId}"));
			if (null == activityId) {
				activityId = (String) (AdfmfJavaUtilities.getELValue("#{pageFlowScope.activityId}"));
			}
			//Getting the Id of the selected task
			String selectedStoreVisitTaskId = (String) (AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}"));
			AdfmfJavaUtilities.setELValue("#{pageFlowScope.mCurrentActivityId}", activityId);
			ArrayList<String> queryNameAccount = new ArrayList();
			queryNameAccount.add("queryByActivityId");
			// The fetch loads at most 500 rows (indices 0..499). Only the first row is used,
			// because one activity is expected.
			fetchObjects("ActivityDetail", queryNameAccount, 0,
			             499, "default",
			             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
			CollectionOfPersistenceObjects activityDetailCollection =
				(CollectionOfPersistenceObjects) super.get("ActivityDetail");
			if (null != activityDetailCollection &&
			    !activityDetailCollection.isEmpty()) {
				PersistenceObject activityDetailPO =
					(PersistenceObject) activityDetailCollection.get(0);
				ArrayList<PersistenceObject> storeVisitTaskCollection =
					(ArrayList<PersistenceObject>) activityDetailPO.get("__ORACO__StoreVisitTasksCollection_c");
				// iterate through the list of tasks and match the id to identify the selected task
				if (null != storeVisitTaskCollection &&
				    !storeVisitTaskCollection.isEmpty()) {
					// The match uses the task's own Id, not __ORACO__Task_Id_c. A null Id is
					// skipped. If no Id matches, nothing is deleted, but the commit and refresh
					// below still run.
					for (int i = 0;
					     i < storeVisitTaskCollection.size(); i++) {
						PersistenceObject storeVisitTaskPO =
							(PersistenceObject) storeVisitTaskCollection.get(i);
						//Identifying the appropriate task based on Id match
						String currentTaskId =
							(String) storeVisitTaskPO.get("Id");
						if (null != currentTaskId &&
						    currentTaskId.equals(selectedStoreVisitTaskId)) {
							// Delete the selected task and refresh the ids of the remaining tasks
							activityDetailPO.deleteChild("__ORACO__StoreVisitTasksCollection_c", storeVisitTaskPO.getKey(),
							                          true);
							HashMap<String, String> existingActivityTaskIds =
								new HashMap<String, String>();
							// The child list is read again after the delete, so it no longer holds
							// the removed task.
							ArrayList<PersistenceObject> existingActivityStoreVisitTasks =
								(ArrayList<PersistenceObject>) activityDetailPO.get("__ORACO__StoreVisitTasksCollection_c");
							// The map is keyed and valued by __ORACO__Task_Id_c, so duplicate task
							// ids collapse into one entry. A null task id becomes a single null
							// key.
							existingActivityStoreVisitTasks.forEach(task -> {
								String activityTaskId =
									(String) task.get("__ORACO__Task_Id_c");
								existingActivityTaskIds.put(activityTaskId,
								                            activityTaskId);
							});
							// existingItemsList is replaced only when a match is deleted.
							// Otherwise it keeps its earlier contents.
							AdfmfJavaUtilities.setELValue("#{applicationScope.existingItemsList}",
							                              existingActivityTaskIds);
							break;
						}
					}

					// The collection is put back and committed before the refresh, so listeners
					// read the persisted state.
					super.put("ActivityDetail", activityDetailCollection);
					super.commitType("ActivityDetail");
					providerChangeSupport.fireProviderRefresh("ActivityDetail");
					providerChangeSupport.fireProviderRefresh("properties");
					AdfmfJavaUtilities.flushDataChangeEvent();
				}

				// This value is always false here. It is still written to applicationScope below
				// after every pass over the list, so the flag is reset on each delete.
				boolean reqTaskNotComplete = false;
				if (null != activityDetailPO) {
					ArrayList<StoreVisit> storeVisitList =
						(ArrayList<StoreVisit>) AdfmfJavaUtilities.getELValue("#{applicationScope.StoreVisitList}");
					if (null != storeVisitList) {
						try {
							// An explicit Iterator is used so that remove() can drop the element
							// during traversal without a ConcurrentModificationException. Only the
							// first match is removed.
							Iterator storeVisitListItr = storeVisitList.iterator();
							while (storeVisitListItr.hasNext()) {
								StoreVisit taskPO = (StoreVisit) storeVisitListItr.next();
								// Remove the selected task from the store visit list
								String currentTaskId = taskPO.getTaskId();
								if (null != currentTaskId &&
								    currentTaskId.equals(selectedStoreVisitTaskId)) {
									storeVisitListItr.remove();
									break;
								}
							}

							// Size is republished separately so that bindings on
							// StoreVisitListSize see the new count. For example, 4 tasks become 3
							// after one removal.
							AdfmfJavaUtilities.setELValue("#{applicationScope.StoreVisitList}",
							                              storeVisitList);
							AdfmfJavaUtilities.setELValue("#{applicationScope.StoreVisitListSize}",
							                              storeVisitList.size());
							AdfmfJavaUtilities.setELValue("#{applicationScope.reqTaskNotComplete}",
							                              reqTaskNotComplete);
							CommonLoggingUtils.logSevere(LOG_CLASS,
							                             LOG_METHOD,
							                             "applicationScope.reqTaskNotComplete: " +
							                             reqTaskNotComplete);
						} catch (Exception e) {
							// A failure here is logged at severe level with the activity object.
							// It does not stop the method exit log.
							CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Error getting list of StoreVisitTasks for header ***" + activityDetailPO);
						}
					}
				}
			}

		} catch (Exception e) {
			CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
		}
		CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
	}


	@Override
	public void fetchRouteInventoryTransferObjects() {
		// The fetch methods on lines 137–158 delegate unchanged to the base data control.
		super.fetchRouteInventoryTransferObjects();
		
	}

	@Override
	public void fetchRouteInventoryTransferPicker() {
		super.fetchRouteInventoryTransferPicker();
	}

	@Override
	public String getProductName(String productId) {
		return super.getProductName(productId);
	}

	@Override
	public void searchRouteInventoryTransferPicker() {
		super.searchRouteInventoryTransferPicker();
	}

	@Override
	public void insertOrUpdateAllInventoryTransferOperation() {
		super.insertOrUpdateAllInventoryTransferOperation();
	}

	/****************************************************************************************************
	 * Product Detailing Data control methods
	 ***************************************************************************************************/
	
	/**
	 * Fetch Product Detailing list and refresh the Product Detailing master collection.
	 */
	@Override
	public void fetchProductDetailingList() {
		// Runs the base fetch, then refreshes the master collection and properties so that bound
		// lists redraw.
		String LOG_METHOD = "fetchProductDetailingList()";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
		super.fetchProductDetailingList();
		CollectionOfPersistenceObjects activityDetailCollection =
			(CollectionOfPersistenceObjects) super.get("__ORACO__ProductDetailing_cMaster");
		if (null != activityDetailCollection &&
		    !activityDetailCollection.isEmpty()) {
			System.out.println(activityDetailCollection);
		}

		providerChangeSupport.fireProviderRefresh("__ORACO__ProductDetailing_cMaster");
		providerChangeSupport.fireProviderRefresh("properties");
		AdfmfJavaUtilities.flushDataChangeEvent();
		CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
	}
	
	/**
	 * Fetch Product Detailing Details for a given Detail Id and set the EL values 
	 */
	public String fetchProductDetailingDetail() {
		// Loads one product-detailing record by rowKey into pageFlowScope for the detail page. It
		// resolves the audience and adoption codes to their lookup labels. It always returns an
		// empty outcome, and it writes no exit log.
		String LOG_METHOD = "fetchActivityDetail()";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
		String prodDetailId =
			(String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}");
		
		String edit=(String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isEditable}");
		// prodDetailId is set before the fetch, presumably because findprodDetailingById reads it.
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.prodDetailId}",
		                              prodDetailId);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.footerCurSelectedId}",
		                              "Detail");
		String pathOfLancherLayout = tabFragmentBean.getFragment("__ORACO__StoreVisitTasksCollection_cMasterPageDef");
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.launcherLayout}",
		pathOfLancherLayout);
		
		ArrayList<String> queryNames = new ArrayList();
		queryNames.add("findprodDetailingById");
		// The fetch is limited to one row, at indices 0..1.
		fetchObjects("__ORACO__ProductDetailing_cDetail", queryNames, 0,
		             1, "default",
		             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
		CollectionOfPersistenceObjects mProdDetailingDetail =
			(CollectionOfPersistenceObjects) super.get("__ORACO__ProductDetailing_cDetail");
		if(!CommonUtilBean.isEmpty(mProdDetailingDetail)){
			
			PersistenceObject mProdDetailingPO = (PersistenceObject)mProdDetailingDetail.get(0);
			ArrayList<SelectItem> audienceValues =
									fetchLookupDataFromLocalDB("ORA_ACO_PRDETAIL_AUDIENCE");
			ArrayList<SelectItem> adoptionValues =
									fetchLookupDataFromLocalDB("ORA_ACO_ADOPTION_LEVEL");
			String audience= (String) mProdDetailingPO.get("__ORACO__Audience_c");
			String adoption= (String) mProdDetailingPO.get("__ORACO__AdoptionLevel_c");
			// getValue() is called on each lookup item, so a lookup item with a null value would
			// throw here. If no item matches, audienceMeaning keeps its previous value. The same
			// applies to adoptionMeaning below.
			for (SelectItem oneRecord : audienceValues) {
					if (oneRecord.getValue()
									.equals(audience)) {
							AdfmfJavaUtilities.setELValue("#{pageFlowScope.audienceMeaning}",
											oneRecord.getLabel());
							break;
					}
			}
			for (SelectItem oneRecord : adoptionValues) {
					if (oneRecord.getValue()
									.equals(adoption)) {
							AdfmfJavaUtilities.setELValue("#{pageFlowScope.adoptionMeaning}",
											oneRecord.getLabel());
							break;
					}
			}
			
			String ManufactureName=(String) mProdDetailingPO.get("__ORACO__Manufacturer_c");
			String ProductGroupName=(String) mProdDetailingPO.get("__ORACO__DetailPrdGrp_c");
			String manId=(String) mProdDetailingPO.get("__ORACO__Manufacturer_Id_c");
			
			AdfmfJavaUtilities.setELValue("#{pageFlowScope.ManufacturerName}",
			ManufactureName);
			AdfmfJavaUtilities.setELValue("#{pageFlowScope.ProductGroupName}",
			ProductGroupName);
			AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedManId}",
			manId);
			
			return "";
		}
		return "";
	}
	
	/**
	 * Fetch the list of Manufacturers and update the Manufacturer picker collection.
	 */
	public void fetchManufacturer() {
		String LOG_METHOD = "fetchManufacturer";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

		ArrayList<String> manufTeamQuery = new ArrayList<String>();
		manufTeamQuery.add("queryOnTeamId");

		ArrayList<String> manufacturerQuery = new ArrayList<String>();
		manufacturerQuery.add("default");

		TypeLibrary typelib = TypeLibrary.getInstance();

		// A fresh collection is filled from the fetched rows. Putting it back replaces the picker
		// contents instead of adding to them.
		CollectionOfPersistenceObjects mainCollection =
			new CollectionOfPersistenceObjects(typelib.getTypeDefinition("__ORACO__Manufacturer_cSelectOneLov"));

		try {

			fetchObjects("__ORACO__Manufacturer_cSelectOneLov",
			             manufacturerQuery, 0, 499,
			             "default",
			             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

			CollectionOfPersistenceObjects manufacturersCollection =
				(CollectionOfPersistenceObjects) super.get("__ORACO__Manufacturer_cSelectOneLov");

			if (CommonUtilBean.isEmpty(manufacturersCollection))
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
	
	/**
	 * Populate PD Create form values after selecting Manufacturer.
	 */
	public void populatePDCreateValuesforManuf() {

		String LOG_METHOD = "populatePDCreateValuesforManuf() ";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

		// Concatenation turns a null value into the string "null". This isCreate value is not used
		// further in this method.
		String isCreate =
			AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}") + "";
		ArrayList<String> pickerIdQueryNames = new ArrayList();
		pickerIdQueryNames.add("queryById");
		String pickedId =
			(String) (AdfmfJavaUtilities.getELValue("#{pageFlowScope.pickedId}"));

		try {

			fetchObjects("__ORACO__Manufacturer_cSelectOneLov",
			             pickerIdQueryNames, 0, 1,
			             "default",
			             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
			CollectionOfPersistenceObjects manufacturerCollection =
				(CollectionOfPersistenceObjects) super.get("__ORACO__Manufacturer_cSelectOneLov");
			
			CollectionOfPersistenceObjects main =
				(CollectionOfPersistenceObjects) super.get("__ORACO__ProductDetailing_cDetail");
			if(CommonUtilBean.isEmpty(main)){
				return;
			}
			PersistenceObject pdPO = (PersistenceObject)main.get(0);
			
			//Clear the product group when a different manufacturer is picked
			String oldVal = (String)pdPO.get("__ORACO__Manufacturer_Id_c");
			// The product group is cleared only when an earlier manufacturer existed, the pick
			// differs from it, and the pick is not the no_selection_made sentinel. A null pickedId
			// throws at the equals call, and the catch below logs it.
			if(!StringUtils.isEmpty(oldVal)){
				if(!oldVal.equals(pickedId)){
					if(!pickedId.equals("no_selection_made")){
						pdPO.put("__ORACO__DetailPrdGrp_Id_c",null);
						pdPO.put("__ORACO__DetailPrdGrp_c",null);
						AdfmfJavaUtilities.setELValue("#{pageFlowScope.ProductGroupName}",null);
					}
				}
			}
			
			// The name and id are copied only when the queryById lookup found the manufacturer.
			// Otherwise the record keeps its old manufacturer, but the product group may already
			// have been cleared.
			if(!CommonUtilBean.isEmpty(manufacturerCollection)){
				PersistenceObject manuf = (PersistenceObject)manufacturerCollection.get(0);
				
				AdfmfJavaUtilities.setELValue("#{pageFlowScope.ManufacturerName}",manuf.get("__ORACO__ManufacturerName_c"));
				AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedManId}",pickedId);
				
				pdPO.put("__ORACO__Manufacturer_c", manuf.get("__ORACO__ManufacturerName_c"));
				pdPO.put("__ORACO__Manufacturer_Id_c", pickedId);	
			}
			super.put("__ORACO__ProductDetailing_cDetail", main);

			providerChangeSupport.fireProviderRefresh("__ORACO__ProductDetailing_cDetail");
			providerChangeSupport.fireProviderRefresh("properties");
			AdfmfJavaUtilities.flushDataChangeEvent();

		} catch (Exception e) {
			CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
		}

		CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
	}
	
	/**
	 * fetch product group for the selected Manufacturer. Update the product detailing pickup window.
	 */
	public void fetchProductGroup(){
		String LOG_METHOD = "fetchProductGroup";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

		ArrayList<String> pGroupQuery = new ArrayList<String>();
		pGroupQuery.add("getFromManId");

		String manufacturerId = (String) (AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedManId}"));

		TypeLibrary typelib = TypeLibrary.getInstance();

		CollectionOfPersistenceObjects mainCollection =
			new CollectionOfPersistenceObjects(typelib.getTypeDefinition("__ORACO__DetailingPrdGrp_cSelectOneLov"));

		if (!isNullorEmptyString(manufacturerId)) {
			// ManufacturerId is set before the fetch, presumably as the parameter of getFromManId.
			AdfmfJavaUtilities.setELValue("#{pageFlowScope.ManufacturerId}",
			                              manufacturerId);

			try {

				fetchObjects("__ORACO__DetailingPrdGrp_cSelectOneLov",
				             pGroupQuery, 0, 499,
				             "default",
				             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

				CollectionOfPersistenceObjects manufacturersCollection =
					(CollectionOfPersistenceObjects) super.get("__ORACO__DetailingPrdGrp_cSelectOneLov");

				// An empty result returns early without publishing anything, so the previous
				// groups stay visible. This differs from the no-manufacturer case.
				if (CommonUtilBean.isEmpty(manufacturersCollection))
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
	
	/**
	 * Commit Product Detailing Edit details.
	 * @return navigation outcome
	 */
	public String commitProductDetailEdit() {
		String LOG_METHOD = "commitProductDetailEdit()";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

		try {

			CollectionOfPersistenceObjects coll =
				(CollectionOfPersistenceObjects) super.get("__ORACO__ProductDetailing_cDetail");
			// The detail collection must be present and non-empty. Otherwise the exception is
			// logged and only the refresh runs.
			PersistenceObject po = (PersistenceObject) coll.get(0);
			String manufID =
				(String) po.get("__ORACO__Manufacturer_Id_c");
			// When no manufacturer is selected in the page, the manufacturer and its dependent
			// product group are both cleared.
			if(AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedManId}")==null){
				po.put("__ORACO__Manufacturer_Id_c",
								null);
				po.put("__ORACO__Manufacturer_c",
								null);
				po.put("__ORACO__DetailPrdGrp_Id_c", null);
				po.put("__ORACO__DetailPrdGrp_c", null);
			}
			// A group name without a group id is dropped, so the name never outlives its id.
			if(isNullorEmptyString((String)po.get("__ORACO__DetailPrdGrp_Id_c"))){
				po.put("__ORACO__DetailPrdGrp_c", null);
			}
			
			super.commitType("__ORACO__ProductDetailing_cDetail");
		} catch (Exception e) {
			CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
		}
		providerChangeSupport.fireProviderRefresh("__ORACO__ProductDetailing_cDetail");
		providerChangeSupport.fireProviderRefresh("properties");
		AdfmfJavaUtilities.flushDataChangeEvent();
		CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
		return "Back";
	}
	
	/**
	 * Create blank product detailing record
	 * Update the product detailing details in Product Detailing Collection.
	 */
	public void createNewPDrecord(){
		String LOG_METHOD = "createNewPDrecord()";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

		try {
			TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
			JSONObject mJSONObject = Utility.readJsonFromString("{}");
			CollectionOfPersistenceObjects prodDetailCollection =
				new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__ProductDetailing_cDetail"));
			// The record is created from an empty JSON object and marked as new, presumably so
			// that the commit inserts it.
			PersistenceObject prodDetailPO =
				new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__ProductDetailing_cDetail"),
				                      mJSONObject, true);
			prodDetailPO.setNewObject(true);
			prodDetailPO.put("RecordName",
                    appUtilBean.generateRecordName());
			
			String activityId = (String) (AdfmfJavaUtilities.getELValue("#{pageFlowScope.activityId}"));
			AdfmfJavaUtilities.setELValue("#{pageFlowScope.mCurrentActivityId}", activityId);
			prodDetailPO.put("__ORACO__Activity_Id_c",activityId);
			String pathOfLancherLayout = tabFragmentBean.getFragment("__ORACO__ProductDetailing_cTabEditPageDef");
			AdfmfJavaUtilities.setELValue("#{pageFlowScope.editLayout}",pathOfLancherLayout);
			
			//To get activity name from activityId
			CollectionOfPersistenceObjects activityColl =(CollectionOfPersistenceObjects) super.get("ActivityDetail");
			// The activity name is copied only when the cached ActivityDetail's first row has the
			// same ActivityId. Otherwise __ORACO__Activity_c stays unset.
			if(!CommonUtilBean.isEmpty(activityColl)){
				PersistenceObject activityPO =
					(PersistenceObject)activityColl.get(0);
				String poActId=(String)activityPO.get("ActivityId");
				if(!StringUtils.isEmpty(poActId)){
				if(poActId.equals(activityId)){
					String activityName =
						(String)activityPO.get("Subject");
					prodDetailPO.put("__ORACO__Activity_c",activityName );
					}
				}
			}
		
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
}
