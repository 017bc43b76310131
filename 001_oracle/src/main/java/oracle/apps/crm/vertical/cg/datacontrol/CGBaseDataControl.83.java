package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
 * Data control for the contract screens. Each public method fetches or builds a collection, stores
 * it under its type name with super.put, and logs and swallows any exception, except
 * fetchContractTemplateTerms.
 */
public class CGBaseDataControl extends BaseMobileDataControl {

    /**
     * Uses the runtime class, so a subclass logs under its own name rather than this one.
     */
    private final Class LOG_CLASS = this.getClass();

    /**
     * Fetch condition guards and show their compliant store percentages as percent values.
     */

    public void contractTemplateConditionGuard() {

        String LOG_METHOD = "contractTemplateConditionGuard()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        /* Add 'default' as queryName */
        ArrayList<String> conditionGuardQueryNames = new ArrayList<>();
        conditionGuardQueryNames.add("default");

        TypeLibrary tlib = TypeLibrary.getInstance();

        final CollectionOfPersistenceObjects mainCollection =
            new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__ConditionGuard_cMaster"));

        try {

            // Fetches rows 0 to 499 using the current fetch policy.
            fetchObjects("__ORACO__ConditionGuard_cMaster", conditionGuardQueryNames, 0, 499,
                         "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects conditionGuardCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ConditionGuard_cMaster");

            // On an empty result the fetched collection is left as it is and nothing is stored.
            if (CommonUtilBean.isEmpty(conditionGuardCollection)) {
                return;
            }

            for (PersistenceObject conditionGuardPO : conditionGuardCollection) {

                // Stored as a fraction; shown as a percentage with two decimals
                BigDecimal mincompliantStorePercentage = BigDecimal.ZERO;
                String mincompliantStorePercentageString =
                    (String)conditionGuardPO.get("__ORACO__MinimumCompliantStorePercentage_c");
                // Null or empty values are left as they are. Text that is not a number throws
                // NumberFormatException, which ends the loop at the outer catch, so the new
                // collection is not stored.
                if (mincompliantStorePercentageString != null &&
                    !mincompliantStorePercentageString.isEmpty()) {
                    mincompliantStorePercentage =
                            new BigDecimal(mincompliantStorePercentageString);
                    mincompliantStorePercentage =
                            mincompliantStorePercentage.multiply(new BigDecimal("100"));
                    mincompliantStorePercentage =
                            mincompliantStorePercentage.setScale(2, RoundingMode.HALF_UP);
                    // The field now holds display text with " %". Running this method again on the
                    // same object, without a fresh fetch, would throw when parsing that text.
                    conditionGuardPO.put("__ORACO__MinimumCompliantStorePercentage_c",
                                         mincompliantStorePercentage.toString() + " %");
                }

                BigDecimal maxcompliantStorePercentage = BigDecimal.ZERO;
                String maxcompliantStorePercentageString =
                    (String)conditionGuardPO.get("__ORACO__MaximumCompliantStorePercentage_c");
                if (maxcompliantStorePercentageString != null &&
                    !maxcompliantStorePercentageString.isEmpty()) {
                    maxcompliantStorePercentage =
                            new BigDecimal(maxcompliantStorePercentageString);
                    maxcompliantStorePercentage =
                            maxcompliantStorePercentage.multiply(new BigDecimal("100"));
                    maxcompliantStorePercentage =
                            maxcompliantStorePercentage.setScale(2, RoundingMode.HALF_UP);
                    conditionGuardPO.put("__ORACO__MaximumCompliantStorePercentage_c",
                                         maxcompliantStorePercentage.toString() + " %");
                }

                // Every fetched object is added, including those with no percentages set.
                mainCollection.add(conditionGuardPO);
            }

            // Replaces the fetched collection with the rebuilt one holding the same objects.
            super.put("__ORACO__ConditionGuard_cMaster", mainCollection);

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }

    /**
     * Fetch the benefit distribution schedule and show accrual percentages as percent values.
     */

    public void fetchBenefitDistributionSchedule() {

        String LOG_METHOD = "fetchBenefitDistributionSchedule()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        TypeLibrary tlib = TypeLibrary.getInstance();

        final CollectionOfPersistenceObjects mainCollection =
            new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__ManualAccrualSched_cMaster"));

        ArrayList<String> distributionScheduleMasterQueryNames = new ArrayList<>();

        distributionScheduleMasterQueryNames.add("default");

        try {

            fetchObjects("__ORACO__ManualAccrualSched_cMaster",
                         distributionScheduleMasterQueryNames, 0, 499,
                         "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects distributionScheduleCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ManualAccrualSched_cMaster");
            if (CommonUtilBean.isEmpty(distributionScheduleCollection)) {
                return;
            }

            for (PersistenceObject distributionSchedulePO : distributionScheduleCollection) {

                BigDecimal accualPerc = BigDecimal.ZERO;
                String accrualPercString =
                    (String)distributionSchedulePO.get("__ORACO__AccrualPercentage_c");
                // Same conversion as the condition guard percentages: "0.5" becomes "50.00 %".
                // Null or empty values are left unchanged.
                if (accrualPercString != null && !accrualPercString.isEmpty()) {
                    accualPerc = new BigDecimal(accrualPercString);
                    accualPerc = accualPerc.multiply(new BigDecimal("100"));
                    accualPerc = accualPerc.setScale(2, RoundingMode.HALF_UP);
                    distributionSchedulePO.put("__ORACO__AccrualPercentage_c",
                                               accualPerc.toString() + " %");
                }

                // Objects without an accrual percentage are kept too.
                mainCollection.add(distributionSchedulePO);
            }

            super.put("__ORACO__ManualAccrualSched_cMaster", mainCollection);

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }

    /**
     * Fetch details for a selected(one) Contract Term (for edit Page)
     */

    public void fetchContractTermEdit() {

        String LOG_METHOD = "fetchContractTermEdit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        /* Add 'default' as queryName */
        ArrayList<String> termDetailQueryNames = new ArrayList<>();
        termDetailQueryNames.add("default");
        try {
            fetchObjects("__ORACO__Term_cDetail",
                         termDetailQueryNames, 0, 499,
                         "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Fetch details for a selected(one) Contract Term (for create Page)
     */

    public void fetchContractTermCreate() {

        String LOG_METHOD = "fetchContractTermCreate()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {

            TypeLibrary mTypeLibrary;
            mTypeLibrary = TypeLibrary.getInstance();
            // An empty JSON object gives a term with no attributes. Only the contract id is set
            // below.
            JSONObject mJSONObject =
                Utility.readJsonFromString("{}");
            CollectionOfPersistenceObjects mTermCollection =
                new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__Term_cDetail"));
            PersistenceObject mTermPO =
                new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__Term_cDetail"),
                                      mJSONObject, true);
            // Marks the term as a new record rather than an existing one.
            mTermPO.setNewObject(true);
            // The contract id comes from pageFlowScope.itemKey. It is stored as is, even when
            // null.
            String contractId =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");

            mTermPO.put("__ORACO__Contract_Id_c", contractId);

            // The new term is the only entry, at index 0, in a fresh collection that replaces any
            // fetched detail.
            mTermCollection.add(0, mTermPO);

            super.put("__ORACO__Term_cDetail", mTermCollection);

        } catch (Exception ex) {

            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    public void fetchPrintTemplateDetails() {

        String LOG_METHOD = "fetchPrintTemplateDetails() ";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> pickerIdQueryNames = new ArrayList<>();
        pickerIdQueryNames.add("queryByTemplateId");
        String mActivityTypeIdFromSelection =
                    (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.printTemplatePickedId}");

        try {
            // The picked id is set before fetchObjects, so anything that reads
            // pageFlowScope.printTemplateId during the fetch sees the new value.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.printTemplateId}",
                                          mActivityTypeIdFromSelection);

            // Only rows 0 to 1 are requested, because just the first match is used.
            fetchObjects("__ORACO__CGContractPrintTpt_cSelectOneLov", pickerIdQueryNames, 0,
                         1, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects contractPrintTemplateCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__CGContractPrintTpt_cSelectOneLov");

            // When nothing is found, ContractTemplateRecordName is left at its previous value.
            if (contractPrintTemplateCollection != null &&
                !contractPrintTemplateCollection.isEmpty()) {

                PersistenceObject contractPrintTemplatePO =
                    (PersistenceObject)contractPrintTemplateCollection.get(0);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContractPrintTemplateRecordName}",
                                              contractPrintTemplatePO.get("RecordName"));
            }

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }


        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Populate contract create details from the selected contract template
     */

    public void populateContractCreateValues() {


        String LOG_METHOD = "populateContractCreateValues() ";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> pickerIdQueryNames = new ArrayList<>();
        pickerIdQueryNames.add("queryById");
        String mActivityTypeIdFromSelection =
                    (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.pickedId}");

        try {
            // Fetches rows 0 to 1 of the picked template. Only index 0 is used.
            fetchObjects("__ORACO__CGContractTemplate_cSelectOneLov", pickerIdQueryNames, 0, 1,
                         "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects contractTemplateCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__CGContractTemplate_cSelectOneLov");


            CollectionOfPersistenceObjects mainCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__CGContract_cDetail");
            CollectionOfPersistenceObjects updatedMainCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__CGContract_cDetail");
            // With no contract in the detail collection there is nothing to fill, so the method
            // returns before any refresh.
            if (CommonUtilBean.isEmpty(mainCollection)) {
                return;
            }
            PersistenceObject contractPO = (PersistenceObject)mainCollection.get(0);
            // With no template found, only the write-back and refresh below take place.
            if (contractTemplateCollection != null && contractTemplateCollection.size() > 0) {
                PersistenceObject contractTemplatePO =
                    (PersistenceObject)contractTemplateCollection.get(0);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContractTemplateRecordName}",
                                              contractTemplatePO.get("RecordName"));


                // Copy template attributes, except identity and cache attributes
                for (Map.Entry<String, Object> entry : ((PersistenceObject)contractTemplatePO).entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (!"Id".equals(key) && !"RecordName".equals(key) &&
                        !"__objectId".equals(key) && !"__local".equals(key) &&
                        !"__lastCachedDateTime".equals(key)) {

                        contractPO.put(key, value);
                    }
                }

                // Template flag is read as a String and stored on the contract as a Boolean. Only
                // "true" in any case gives true; null, empty or any other text gives false.
                if ("true".equalsIgnoreCase(((String)contractTemplatePO.get("__ORACO__Renewable_c")))) {
                    contractPO.put("__ORACO__Renewable_c", true);
                } else {
                    contractPO.put("__ORACO__Renewable_c", false);
                }

            }
            // Runs even when no template was found, so the contract at index 0 is written back
            // unchanged in that case.
            updatedMainCollection.set(0, contractPO);

            super.put("__ORACO__CGContract_cDetail", updatedMainCollection);

            // The providers are refreshed and then the change event is flushed, so bound pages
            // pick up the copied values.
            providerChangeSupport.fireProviderRefresh("__ORACO__CGContract_cDetail");

            providerChangeSupport.fireProviderRefresh("properties");

            AdfmfJavaUtilities.flushDataChangeEvent();

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);

        }


        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * Populate condition create details from the selected condition template
     */

    public void populateConditionCreateValues() {

        String LOG_METHOD = "populateConditionCreateValues()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> pickerIdQueryNames = new ArrayList<>();
        pickerIdQueryNames.add("queryById");

        try {
            fetchObjects("__ORACO__ConditionTemplate_cSelectOneLov", pickerIdQueryNames, 0, 1,
                         "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects conditionTemplateCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ConditionTemplate_cSelectOneLov");

            CollectionOfPersistenceObjects mainCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__Condition_cDetail");
            if (CommonUtilBean.isEmpty(mainCollection)) {
                return;
            }

            // Template attributes are written straight into the first condition in the detail
            // collection.
            if (conditionTemplateCollection != null && conditionTemplateCollection.size() > 0) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.ConditionTemplateRecordName}",
                                              ((PersistenceObject)conditionTemplateCollection.get(0)).get("RecordName"));

                for (Map.Entry<String, Object> entry : ((PersistenceObject)conditionTemplateCollection.get(0)).entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    // Unlike the contract copy, only Id is protected here. RecordName and any
                    // cache keys from the template are copied too.
                    if (!"Id".equals(key)) {
                        ((PersistenceObject)mainCollection.get(0)).put(key, value);
                    }
                }
            }
            ((PersistenceObject)mainCollection.get(0)).put("RecordName", null);

            super.put("__ORACO__Condition_cDetail", mainCollection);

            providerChangeSupport.fireProviderRefresh("__ORACO__Condition_cDetail");
            providerChangeSupport.fireProviderRefresh("properties");

            AdfmfJavaUtilities.flushDataChangeEvent();

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Fetch set of Contract Terms for a selected(one) Contract Template 
     */

    public void fetchContractTemplateTerms() {

        String LOG_METHOD = "fetchContractTemplateTerms()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> templateTermQueryNames = new ArrayList<>();
        templateTermQueryNames.add("queryByTemplateId");

        // This call is not wrapped in try, so any exception from the fetch reaches the caller and
        // the exit log is skipped.
        fetchObjects("__ORACO__Term_cMaster", templateTermQueryNames, 0,
                     499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Fetch details for a selected(one) Contract Term 
     */

    public void fetchContractTemplateTermDetails() {

        String LOG_METHOD = "fetchContractTemplateTermDetails()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> templateTermDetailQueryNames = new ArrayList<String>();
        templateTermDetailQueryNames.add("queryByTemplateTermId");
        try {

            // Fetches by template term id for the selected term, rows 0 to 499.
            fetchObjects("__ORACO__Term_cDetail", templateTermDetailQueryNames, 0,
                         499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     *
     * create a new type instance for bene product 
     */
    public void populateBenefitProduct() {

        String LOG_METHOD = "populateBenefitProduct()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            List listOfSelectedProductCatalog =
                (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");


            // A null or empty selection skips creation, but the refresh and the banner flag below
            // are still set.
            if (null != listOfSelectedProductCatalog &&
                listOfSelectedProductCatalog.size() > 0) {

                Iterator listOfSelectedProductCatalogIterator =
                    listOfSelectedProductCatalog.iterator();
                // bene Id

                String mBenefitId =
                    (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.benefitId}");


                // Type Library

                TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
                JSONObject mJSONObject = Utility.readJsonFromString("{}");
                // Each selected picker row becomes its own ProductBenefit record, put and
                // committed on its own. A failure stops the rows after it, but earlier rows stay
                // committed.
                while (listOfSelectedProductCatalogIterator.hasNext()) {

                    HashMap mCatalogProductPickerRow = (HashMap)listOfSelectedProductCatalogIterator.next();
                    String mProductId =
                        (String)fetchValueFromPickerRow(mCatalogProductPickerRow, "__ORACO__SKU_Id_c");
                    // Collection of persistence Objects for type ProductBenefit

                    CollectionOfPersistenceObjects mBenefitProductCollection =
                        new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__ProductBenefit_cMaster"));
                    PersistenceObject mBenefitProductPO =
                        new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__ProductBenefit_cMaster"),
                                              mJSONObject, true);
                    mBenefitProductPO.setNewObject(true);
                    // Links the new record to the benefit from pageFlowScope.benefitId and to the
                    // row's SKU id.
                    mBenefitProductPO.putXXX("Benefit_Id___ORACO__Src___ORACO__Benefit_cTo__ORACO__ProductBenefit_c",
                                             mBenefitId);
                    mBenefitProductPO.putXXX("Product_Id___ORACO__Tgt_ProductTo__ORACO__ProductBenefit_c",
                                             mProductId);
                    // Add product start and end date
                    ArrayList<String> contractsMasterQueryNames = new ArrayList<String>();
                    contractsMasterQueryNames.add("default");

                    // The contract master is fetched again for every selected row.
                    fetchObjects("__ORACO__CGContract_cMaster", contractsMasterQueryNames, 0,
                                 499, "default",
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                    CollectionOfPersistenceObjects cgContractMasterCollection =
                        (CollectionOfPersistenceObjects)super.get("__ORACO__CGContract_cMaster");

                    // The dates come from the first contract in the master collection. With no
                    // contracts, the record is saved without dates.
                    if (!CommonUtilBean.isEmpty(cgContractMasterCollection)) {
                        PersistenceObject cgContractPO =
                            (PersistenceObject)cgContractMasterCollection.get(0);
                        String cgContractStartDate =
                            (String)cgContractPO.get("__ORACO__StartDate_c");

                        String cgContractEndDate =
                            (String)cgContractPO.get("__ORACO__EndDate_c");

                        mBenefitProductPO.putXXX("__ORACO__StartDate_c",
                                                 cgContractStartDate);
                        mBenefitProductPO.putXXX("__ORACO__EndDate_c",
                                                 cgContractEndDate);
                    }


                    mBenefitProductCollection.add(mBenefitProductPO);
                    // A fresh single-item collection replaces the stored one before each commit,
                    // so only this row is committed.
                    super.put("__ORACO__ProductBenefit_cMaster",
                              mBenefitProductCollection);
                    super.commitType("__ORACO__ProductBenefit_cMaster");
                }

            }
            providerChangeSupport.fireProviderRefresh("__ORACO__ProductBenefit_cMaster");
            providerChangeSupport.fireProviderRefresh("properties");
            AdfmfJavaUtilities.flushDataChangeEvent();
            // Set to "Y" after the refresh, even when nothing was selected. Not reached on an
            // exception.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "Y");
        } catch (Exception e) {

            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }

}
