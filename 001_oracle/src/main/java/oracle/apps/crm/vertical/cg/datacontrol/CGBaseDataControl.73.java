package oracle.apps.crm.vertical.cg.datacontrol;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl
  {

    private final Class LOG_CLASS = this.getClass();

    private AppUtilBean appUtilBean = new AppUtilBean();

    /*
     * Fetch Condition, Compliance and Attainment details for a given contract
     */
    public void fetchConditionComplianceHistoryForContract()
    {
        final String LOG_METHOD = "fetchConditionComplianceHistoryForContract()";
        CommonLoggingUtils.logMethodEntry ( LOG_CLASS, LOG_METHOD );

        ArrayList<String> contractDetailQueryNames                  = new ArrayList<String>();
        contractDetailQueryNames.add("manualcompliance_query");


        ArrayList<String> benefitMasterQueryNames                   = new ArrayList<String>();
        benefitMasterQueryNames.add("default");

        ArrayList<String> distSchedMasterQueryNames                 = new ArrayList<String>();
        distSchedMasterQueryNames.add("default");

        ArrayList<String> conditionMasterQueryNames                 = new ArrayList<String>();
        conditionMasterQueryNames.add("default");

        ArrayList<String> conditionComplMasterQueryNames            = new ArrayList<String>();
        conditionComplMasterQueryNames.add("manualcompliance_query");

        ArrayList<String> attainmentMasterQueryNames                = new ArrayList<String>();
        attainmentMasterQueryNames.add("manualcompliance_query");

        DateTimeFormatter formatter                                 = DateTimeFormatter.ofPattern("yyyy-MM-dd\'T\'HH:mm:ssXXX");

        TypeLibrary tlib                                                    = TypeLibrary.getInstance();
        // Results from every benefit and condition go into this one collection. It is published at
        // the end under the master type's name, replacing whatever that fetch left in place.
        CollectionOfPersistenceObjects mConditionComplianceHistFinal        = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__ConditionComplHist_cMaster"));

        //Lookup values for condition type and target operation
        HashMap<String, String> mConditionTypeLookupValues                  = fetchLookupsInHashMap("ORA_ACO_CONDITION_TYPE");
        HashMap<String, String> mTargetLookupValues                         = fetchLookupsInHashMap("ORA_ACO_CONDITION_TGT_OP");

        //Set the accountId in PageFlowScope
        String partyId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
        // This runs before any fetch, so every query below runs with the account id copied from
        // applicationScope.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.accountId}",partyId);

        try
          {
            //Fetch contract details for getting contract name
            this.fetchObjects("__ORACO__CGContract_cDetail", contractDetailQueryNames,
                                                      0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mContractDetailCollection                    = (CollectionOfPersistenceObjects)super.get("__ORACO__CGContract_cDetail");
            // If the detail fetch returns nothing, get(0) throws. The catch below then logs it,
            // and an empty result collection is still published.
            PersistenceObject contractDetail                                            = (PersistenceObject)mContractDetailCollection.get(0);
            //Fetch contractName
            String contractName                                                         = (String) contractDetail.get("RecordName");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractName}",contractName);
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "contractName :" +contractName);

            //Iterate over benefits under contract
            this.fetchObjects("__ORACO__Benefit_cMaster", benefitMasterQueryNames,
                                                      0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mbenefitMasterCollection    = (CollectionOfPersistenceObjects)super.get("__ORACO__Benefit_cMaster");

            // Each pass writes benefitId to pageFlowScope before fetching that benefit's
            // schedules. The fetches inside the loop depend on this order.
            for (PersistenceObject benefitsPO : mbenefitMasterCollection)
            {
                Object benefitId             = benefitsPO.get("Id");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}",benefitId);
                //Benefit partial accrual check
                String partialAccrualCheck   = (String) benefitsPO.get("__ORACO__PartialAccrual_c");

                //Get the first distribution
                this.fetchObjects("__ORACO__ManualAccrualSched_cCanonical", distSchedMasterQueryNames,
                                                          0, 499, "ManualConditionCompliance_orderBy", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                //Temp distIndex
                String distIndex                                                                    = null;
                // Manual Condition Check
                boolean manualConditionPresent                                                      = false;
                CollectionOfPersistenceObjects mdistSchedMasterCollection                           = (CollectionOfPersistenceObjects) super.get("__ORACO__ManualAccrualSched_cCanonical");

                // This picks the first schedule, in fetched order, whose date is today or later.
                // Later schedules are never looked at.
                for (PersistenceObject distSchedPO : mdistSchedMasterCollection)
                {
                    LocalDate today                                                                 = LocalDate.now();
                    String schedDtStr                                                               = (String) distSchedPO.get("__ORACO__Date_c");
                    // The pattern expects a full timestamp with an offset, such as a value ending
                    // "T10:00:00+02:00". Only the date part is kept, and the time and offset are
                    // dropped. A value not in this form throws and ends the whole method through
                    // the catch.
                    LocalDate distSchedDt                                                           = LocalDate.parse(schedDtStr, formatter);

                    if (distSchedDt.isAfter(today) || distSchedDt.isEqual(today))
                    {
                        // Take this distribution and break out of loop
                        distIndex                                                                   = (String) distSchedPO.get("RecordName");
                        break;
                    }
                }
                // If no schedule is dated today or later, the benefit adds no rows at all. Its
                // conditions are not even fetched.
                if (null != distIndex && !"".equals(distIndex))
                {
                    this.fetchObjects("__ORACO__Condition_cMaster", conditionMasterQueryNames,
                                                              0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    CollectionOfPersistenceObjects mconditionMasterCollection           = (CollectionOfPersistenceObjects) super.get("__ORACO__Condition_cMaster");

                    for (PersistenceObject conditionPO : mconditionMasterCollection)
                    {
                        String conditionId      = (String) conditionPO.get("Id");
                        String conditionName    = (String) conditionPO.get("RecordName");
                        String targetValue      = (String) conditionPO.get("__ORACO__TargetValue_c");
                        String targetOperation  = (String) conditionPO.get("__ORACO__TargetOperation_c");
                        String conditionType    = (String) conditionPO.get("__ORACO__Type_c");

                        // Create a check for automatic Condition
                        boolean automaticCondition = false;
                        // Any type other than the automatic code counts as manual, and that
                        // includes null.
                        if ("ORA_ACO_CONDITION_TYPE_A".equals(conditionType)) {
                          automaticCondition = true;
                        } else {
                           // The save button flag is only ever set to true here, on the first
                           // manual condition of a benefit. Nothing in this method sets it back to
                           // false.
                           if(!manualConditionPresent)
                           {
                              manualConditionPresent = true;
                              AdfmfJavaUtilities.setELValue("#{pageFlowScope.showSaveButton}", true);
                           }
                        }

                        // conditionId and distIndex must be in pageFlowScope before the two
                        // fetches that follow, which return the attainment and history for this
                        // condition.
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.conditionId}",conditionId);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.distIndex}",distIndex);

                        this.fetchObjects("__ORACO__AttainmentTarget_cMaster", attainmentMasterQueryNames,
                                                                  0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        CollectionOfPersistenceObjects mattainmentMasterCollection                  = (CollectionOfPersistenceObjects) super.get("__ORACO__AttainmentTarget_cMaster");

                        this.fetchObjects("__ORACO__ConditionComplHist_cMaster", conditionComplMasterQueryNames,
                                                                  0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        CollectionOfPersistenceObjects mcomplHistMasterCollection                   = (CollectionOfPersistenceObjects) super.get("__ORACO__ConditionComplHist_cMaster");

                        //If a compliance history record exists - Add the transient attributes to put all the records in one place
                        if(null != mcomplHistMasterCollection && mcomplHistMasterCollection.size() > 0)
                          {
                            //Initialize attainment value
                            String attainmentValue = null;

                            // 1. Read Condition Compliance History record and populate
                            // attainment
                            PersistenceObject complHistPO = (PersistenceObject) mcomplHistMasterCollection.get(0);
                            if (null != mattainmentMasterCollection && mattainmentMasterCollection.size() > 0)
                            {
                                PersistenceObject attainmentPO = (PersistenceObject) mattainmentMasterCollection.get(0);
                                attainmentValue = (String) attainmentPO.get("__ORACO__Attainment_c");
                            }

                            // Add Automatic condition flag as a transient attribute
                            complHistPO.putXXX("automaticCondition", automaticCondition);
                            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "automaticCondition :" +automaticCondition);

                            // Lookup labels are added only when the code is a known key. When the
                            // code is missing or unknown, the attribute is left unset.
                            if(null != mConditionTypeLookupValues && mConditionTypeLookupValues.containsKey(conditionType))
                              {
                                //Add condition type name as transient attribute
                                complHistPO.putXXX("conditionType", mConditionTypeLookupValues.get(conditionType));
                              }

                            if(null != mTargetLookupValues && mTargetLookupValues.containsKey(targetOperation))
                              {
                                //Add target operation name as transient attribute
                                complHistPO.putXXX("targetOperation", mTargetLookupValues.get(targetOperation));
                              }

                            // Add conditionName, targetValue, conditionId and attainedValue
                            // as transient Attribute
                            complHistPO.putXXX("__ORACO__Condition_Id_c", conditionId);
                            complHistPO.putXXX("conditionName", conditionName);
                            complHistPO.putXXX("targetValue", targetValue);
                            complHistPO.putXXX("__ORACO__AttainedValue_c", attainmentValue);
                            complHistPO.putXXX("compliantLabel", "Compliant");

                            // Only the exact string "true" counts as partial accrual. Null or any
                            // other value gives false.
                            if ("true".equals(partialAccrualCheck))
                            {
                                complHistPO.put("__ORACO__Compliant_c", true);
                                complHistPO.putXXX("partialAccrual", true);
                            }
                            else
                            {
                                complHistPO.put("__ORACO__Compliant_c", false);
                                complHistPO.putXXX("partialAccrual", false);
                            }
                            //Set attachment displayURL and type in conditionComplHistPO
                            ArrayList<PersistenceObject> mAttachments = (ArrayList<PersistenceObject>) complHistPO.get("Attachment");
                            String FileContentPreFetchURL             = null;
                            String uploadedImage                      = null;
                            String imageName                          = null;

                            // Attachments without a prefetched URL are removed from the record's
                            // own list while it is being walked.
                            if ( null != mAttachments && mAttachments.size() > 0)
                            {
                                Iterator<PersistenceObject> mAttachmentsIterator = mAttachments.iterator();
                                while(mAttachmentsIterator.hasNext()) {
                                  PersistenceObject mAttachmentPO = mAttachmentsIterator.next();
                                  FileContentPreFetchURL = (String)mAttachmentPO.get("FileContents_prefetchedURL");
                                  uploadedImage= (String)mAttachmentPO.get("UploadedFileContentType");
                                  // These three values come from the last attachment visited, and
                                  // that includes one that is then removed. With no attachments
                                  // they stay null.
                                  imageName  = (String)mAttachmentPO.get("FileName");
                                  //Remove the attachment form the collection if no attachment URL.
                                  if(null != FileContentPreFetchURL && !FileContentPreFetchURL.isEmpty()) {
                                      continue;
                                  }
                                  else {
                                    mAttachmentsIterator.remove();
                                  }
                                }
                              }
                            //Initialize attachment type and attachment displayURL to transient attribute
                            complHistPO.putXXX("attachmentImage", FileContentPreFetchURL);
                            complHistPO.putXXX("uploadedImage", uploadedImage);
                            complHistPO.putXXX("imageName", imageName);
                            // 2. Roll up ConditionComplHist records to Final
                            // Collection
                            if(automaticCondition) {
                              mConditionComplianceHistFinal.add(complHistPO);
                            } else {
                              mConditionComplianceHistFinal.add(0,complHistPO);
                            }
                          }
                        else
                          {
                            //Create NEW Condition Compliance History Object and add it to the mConditionComplianceHistFinal collection
                            JSONObject empty                                       = Utility.readJsonFromString("{}");
                            PersistenceObject complHistPO                     = new PersistenceObject(tlib.getTypeDefinition("__ORACO__ConditionComplHist_cMaster"), empty , true);
                            // Add Automatic condition flag as a transient attribute
                            complHistPO.putXXX("automaticCondition", automaticCondition );
                            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "automaticCondition :" +automaticCondition);

                            if(null != mConditionTypeLookupValues && mConditionTypeLookupValues.containsKey(conditionType))
                              {
                                //Add condition type name as transient attribute
                                complHistPO.putXXX("conditionType", mConditionTypeLookupValues.get(conditionType));
                              }

                            if(null != mTargetLookupValues && mTargetLookupValues.containsKey(targetOperation))
                              {
                                //Add target operation name as transient attribute
                                complHistPO.putXXX("targetOperation", mTargetLookupValues.get(targetOperation));
                              }

                            complHistPO.putXXX("conditionName", conditionName);
                            complHistPO.putXXX("targetValue", targetValue);
                            complHistPO.putXXX("__ORACO__Condition_Id_c", conditionId);

                            if ("true".equals(partialAccrualCheck))
                            {
                                complHistPO.put("__ORACO__Compliant_c", true);
                                complHistPO.putXXX("partialAccrual", true);
                            }
                            else
                            {
                                complHistPO.put("__ORACO__Compliant_c", false);
                                complHistPO.putXXX("partialAccrual", false);
                            }

                            // The placeholder carries the chosen distIndex and uses conditionId as
                            // its Id. Its attained value is null, so nothing is shown as attained.
                            complHistPO.put("__ORACO__DistributionIndex_c", distIndex);
                            complHistPO.put("Id", conditionId);
                            complHistPO.putXXX("__ORACO__AttainedValue_c", null);
                            complHistPO.putXXX("compliantLabel", "Compliant");
                            if(automaticCondition) {
                              mConditionComplianceHistFinal.add(complHistPO);
                            } else {
                              mConditionComplianceHistFinal.add(0,complHistPO);
                            }
                          }
                      }
                }
            }
          }
        catch (Exception ex)
        {
          CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        // This runs after the catch too, so a failure partway through publishes whatever rows were
        // built before it.
        super.put("__ORACO__ConditionComplHist_cMaster", mConditionComplianceHistFinal);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD );
    }

    /*
     * Save Manual Condition Compliance input values
     */
    public String saveManualComplianceCapture()
    {
        final String LOG_METHOD = "fetchConditionComplianceHistoryForContract()";
        CommonLoggingUtils.logMethodEntry ( LOG_CLASS, LOG_METHOD );

        TypeLibrary tlib                                                                    = TypeLibrary.getInstance();

        ArrayList<String> conditionComplDetailQueryNames                                    = new ArrayList<String>();
        conditionComplDetailQueryNames.add("manualcompliance_query");

        ArrayList<String> attainmentDetailQueryNames                                        = new ArrayList<String>();
        attainmentDetailQueryNames.add("manualcompliance_query");

        try
        {
            // The input is the combined collection published by the fetch method, including any
            // values edited on the page.
            CollectionOfPersistenceObjects mcomplHistMasterCollection    = (CollectionOfPersistenceObjects)super.get("__ORACO__ConditionComplHist_cMaster");
            CollectionOfPersistenceObjects mConditionComplianceHistFinal = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__ConditionComplHist_cDetail"));
            CollectionOfPersistenceObjects mConditionAttainmentFinal     = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__AttainmentTarget_cDetail"));

            // With an empty or missing master collection, nothing is committed and no banner is
            // shown. The same outcome is still returned.
            if(null != mcomplHistMasterCollection && mcomplHistMasterCollection.size() > 0)
            {
                CommonLoggingUtils.logInfo ( LOG_CLASS, LOG_METHOD, "Size of Master Collection :" + mcomplHistMasterCollection.size());

                for (PersistenceObject manualComplPO : mcomplHistMasterCollection)
                {
                    // A missing flag counts as false, so that record is treated as manual. Only
                    // the string "true", ignoring case, marks a record as automatic, and automatic
                    // records are skipped.
                    Boolean automaticCondition = Boolean.parseBoolean(manualComplPO.get("automaticCondition")!=null?(String) manualComplPO.get("automaticCondition"):"false");
                    if (!automaticCondition)
                    {
                        String distIndex                                                = (String) manualComplPO.get("__ORACO__DistributionIndex_c");
                        // The account id goes only onto newly created attainment records.
                        String partyId                                                  = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
                        String conditionId                                              = (String) manualComplPO.get("__ORACO__Condition_Id_c");
                        Object compliant                                                = (String) manualComplPO.get("__ORACO__Compliant_c");
                        ArrayList<PersistenceObject> mAttachments                       = (ArrayList<PersistenceObject>) manualComplPO.get("Attachment");

                        // These values must be set before the two detail fetches, which look up
                        // the stored records for this condition.
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.conditionId}",conditionId);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.distIndex}",distIndex);
                        //Attainment Detail
                        this.fetchObjects("__ORACO__AttainmentTarget_cDetail", attainmentDetailQueryNames,
                                                                  0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        CollectionOfPersistenceObjects mattainmentDetailCollection      = (CollectionOfPersistenceObjects) super.get("__ORACO__AttainmentTarget_cDetail");
                        //Condition Compliance Detail(s)
                        this.fetchObjects("__ORACO__ConditionComplHist_cDetail", conditionComplDetailQueryNames,
                                                                0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        CollectionOfPersistenceObjects mcomplHistDetailCollection       = (CollectionOfPersistenceObjects) super.get("__ORACO__ConditionComplHist_cDetail");
                        // An empty or missing result means the record does not exist yet, so a new
                        // object is created and marked new. Otherwise the first fetched record is
                        // updated in place.
                        boolean isNewComplHistRecord                                    = (null == mcomplHistDetailCollection ||  mcomplHistDetailCollection.size() == 0);
                        boolean isNewAttainmentRecord                                   = (null == mattainmentDetailCollection || mattainmentDetailCollection.size() == 0);
                        PersistenceObject conditionComplHistPO                          = isNewComplHistRecord ? new PersistenceObject(tlib.getTypeDefinition("__ORACO__ConditionComplHist_cDetail")) : (PersistenceObject) mcomplHistDetailCollection.get(0);
                        if(isNewComplHistRecord)
                          {
                            conditionComplHistPO.setNewObject(true);
                            // RecordName, distribution index, condition id and evaluation date are
                            // set only on new records. Existing records keep the values they
                            // already have.
                            String recordName                                           = AppUtilBean.generateRecordName();
                            // Set compliance history name
                            conditionComplHistPO.put("RecordName", recordName );
                            conditionComplHistPO.put("__ORACO__DistributionIndex_c", distIndex );
                            conditionComplHistPO.put("__ORACO__Condition_Id_c", conditionId );
                            conditionComplHistPO.put("__ORACO__EvaluationDate_c", java.time.LocalDate.now() );
                          }
                        // Get attainment value from UI
                        Object attainment = manualComplPO.get("__ORACO__AttainedValue_c");

                        // A value from the page creates or updates the attainment record. If the
                        // value is null and no record exists, no attainment record is created.
                        if (null != attainment)
                        {
                            PersistenceObject conditionAttainmentPO                         = isNewAttainmentRecord ? new PersistenceObject(tlib.getTypeDefinition("__ORACO__AttainmentTarget_cDetail")) : (PersistenceObject) mattainmentDetailCollection.get(0);
                            if (isNewAttainmentRecord)
                            {
                                conditionAttainmentPO.setNewObject(true);
                                conditionAttainmentPO.put("Condition_Id___ORACO__ConditionAttainments", conditionId );
                                conditionAttainmentPO.put("__ORACO__DistributionIndex_c", distIndex );
                                conditionAttainmentPO.put("__ORACO__Account_Id_c", partyId );
                            }
                            conditionAttainmentPO.put("__ORACO__Attainment_c", attainment);
                            mConditionAttainmentFinal.add(conditionAttainmentPO);
                        }
                        else if (null == attainment && !isNewAttainmentRecord)
                        {
                            PersistenceObject conditionAttainmentPO                         = (PersistenceObject) mattainmentDetailCollection.get(0);
                            conditionAttainmentPO.put("__ORACO__Attainment_c", null);
                            mConditionAttainmentFinal.add(conditionAttainmentPO);
                        }

                        //Manual condition compliance
                        conditionComplHistPO.put("__ORACO__Compliant_c", compliant);

                        // The attachment list from the page replaces the record's list. In the
                        // fetch method, attachments without a URL were removed from that list.
                        conditionComplHistPO.put("Attachment", mAttachments);
                        mConditionComplianceHistFinal.add(conditionComplHistPO);
                    }
                }
                // Attainment records are committed before compliance history. Each type is swapped
                // into the data control before its commit.
                super.put("__ORACO__AttainmentTarget_cDetail", mConditionAttainmentFinal);
                super.commitType("__ORACO__AttainmentTarget_cDetail");

                super.put("__ORACO__ConditionComplHist_cDetail", mConditionComplianceHistFinal);
                super.commitType("__ORACO__ConditionComplHist_cDetail");

                // These are set only after both commits return. If a commit throws, the catch
                // skips the banner.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "true");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.bannerMessage}", "Save Successful");

                // The page's JavaScript function is called to hide the banner after a delay.
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "autoDismissAfterTimeOut",
                                                                          new Object[] {});
            }
        }
        catch (Exception ex)
        {
          CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD );
        // The same navigation outcome is returned on success, on failure and when there was
        // nothing to save.
        return "manualconditions";
    }
}
