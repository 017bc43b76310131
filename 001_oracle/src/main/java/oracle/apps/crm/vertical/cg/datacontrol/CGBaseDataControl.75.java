package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {

    private final Class LOG_CLASS = this.getClass();

    public void commitContractDetail() {
        final String LOG_METHOD = "commitContractDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            
            String printTemplateId =
                (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.printTemplatePickedId}");

            // The chosen print template is copied onto the detail record only when one was picked.
            // If none was picked, the stored template is left as it is.
            if (printTemplateId != null && !printTemplateId.isEmpty()) {
                
                CollectionOfPersistenceObjects contractDetailsCollection =
                    (CollectionOfPersistenceObjects) super.get("__ORACO__CGContract_cDetail");

                if (!CommonUtilBean.isEmpty(contractDetailsCollection)) {
                    
                    PersistenceObject contractDetailsRecord =
                        (PersistenceObject) contractDetailsCollection.get(0);

                    contractDetailsRecord.put("__ORACO__PrintTemplate_Id_c", printTemplateId);

                    String recordName =
                        (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.ContractPrintTemplateRecordName}");

                    contractDetailsRecord.put("__ORACO__PrintTemplate_c", recordName);
                }
            }

            // The contract detail is committed before the link record is made, so the Id read from
            // it below is the one that was just saved.
            super.commitType("__ORACO__CGContract_cDetail");

            String createCode = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");

            // Create Account Contract Record:
            if ("Y".equals(createCode)) {
                CollectionOfPersistenceObjects containerClassCollection =
                    (CollectionOfPersistenceObjects) super.get("__ORACO__CGContract_cDetail");

                String accountId =
                    (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.organizationId}");

                if (!CommonUtilBean.isEmpty(containerClassCollection)) {
                    PersistenceObject containerClassPO =
                        (PersistenceObject) containerClassCollection.get(0);

                    String localId = (String) containerClassPO.get("Id");

                    // The renewable flag comes in as text and is stored back as a boolean. Any
                    // value other than "true", ignoring case, including null, becomes false.
                    if ("true".equalsIgnoreCase((String) containerClassPO.get("__ORACO__Renewable_c"))) {
                        containerClassPO.put("__ORACO__Renewable_c", true);
                    } else {
                        containerClassPO.put("__ORACO__Renewable_c", false);
                    }

                    TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
                    JSONObject mJSONObject = Utility.readJsonFromString("{}");
                    CollectionOfPersistenceObjects mActivityCollection =
                        new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__AccountContract_cMaster"));
                    PersistenceObject mActivityPO =
                        new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__AccountContract_cMaster"),
                                              mJSONObject, true);
                    mActivityPO.setNewObject(true);

                    mActivityPO.putXXX("CGContract_Id___ORACO__Tgt___ORACO__CGContract_cTo__ORACO__AccountContract_c",
                                       localId);
                    mActivityPO.putXXX("Organization_Id___ORACO__Src_OrganizationTo__ORACO__AccountContract_c",
                                       accountId);
                    mActivityCollection.add(mActivityPO);
                    // A new collection holding only this link record replaces the master
                    // collection before the commit, so the commit writes just this one link
                    // between the contract and the account.
                    super.put("__ORACO__AccountContract_cMaster", mActivityCollection);
                    super.commitType("__ORACO__AccountContract_cMaster");


                }
            }

            providerChangeSupport.fireProviderRefresh("__ORACO__CGContract_cMaster");
            providerChangeSupport.fireProviderRefresh("properties");
            AdfmfJavaUtilities.flushDataChangeEvent();
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "Y");
        } catch (Exception e) {
            // Errors are logged and not passed on, so the caller cannot tell a failed save from a
            // good one. The refreshes and the banner are skipped when that happens.
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }

    public void fetchBenefitEdit() {
        final String LOG_METHOD = "fetchBenefitEdit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String demoMode = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.benefitId}");

        try {

            ArrayList<String> benefitsQueryNames = new ArrayList<String>();
            benefitsQueryNames.add("default");
            
            // Only the first row is fetched, and the code below reads row 0 without checking for
            // it. If there is no row, the exception is logged and the status meaning is never set.
            fetchObjects("__ORACO__Benefit_cDetail", benefitsQueryNames, 0, 1,
                         "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects mbenefitDetailCollection =
                (CollectionOfPersistenceObjects) super.get("__ORACO__Benefit_cDetail");

            AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__ComplianceFrequency_cLov}",
                                          fetchLookupDataFromLocalDB("ORA_ACO_BENEFIT_COMP_FRQ"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__ConditionRelationship_cLov}",
                                          fetchLookupDataFromLocalDB("ORA_ACO_BENEFIT_COND_REL"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__LoyaltyLevel_cLov}",
                                          fetchLookupDataFromLocalDB("ORA_ACO_ACCOUNT_LOYALTY_LEVEL"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__DiscountType_cLov}",
                                          fetchLookupDataFromLocalDB("ORA_ACO_DISCOUNT_METHOD_2"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__FundingMethod_cLov}",
                                          fetchLookupDataFromLocalDB("ORA_ACO_FUNDING_METHOD"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.CG__ORACO__PaymentPreference_cLov}",
                                          fetchLookupDataFromLocalDB("ORA_ACO_CNTRCT_PAY_PREF"));

            PersistenceObject mBenefitDetailPO =
                (PersistenceObject) mbenefitDetailCollection.get(0);

            String mStatusCode = (String) mBenefitDetailPO.get("__ORACO__Type_c");

            BigDecimal discountPercentage = BigDecimal.ZERO;

            String discountPercentageString =
                (String) mBenefitDetailPO.get("__ORACO__DiscountPercentage_c");

            if (discountPercentageString != null &&
                !discountPercentageString.isEmpty()) {
                discountPercentage = new BigDecimal(discountPercentageString);
                // The stored fraction is shown as a percentage. Example: 0.125 times 100 gives
                // 12.50 at scale 2.
                discountPercentage =
                        discountPercentage.multiply(new BigDecimal("100"));

                discountPercentage =
                        discountPercentage.setScale(2, RoundingMode.HALF_UP);

                mBenefitDetailPO.put("__ORACO__DiscountPercentage_c",
                                     discountPercentage.toString());
            }

            HashMap<String, String> mStatusLookupValues =
                fetchLookupsInHashMap("ORA_ACO_BENEFIT_TYPE");

            // The type meaning is set only when the lookup holds the code, so a missing code
            // leaves any earlier value in place.
            if (null != mStatusLookupValues &&
                mStatusLookupValues.containsKey(mStatusCode)) {
                String mStatusMeaning = mStatusLookupValues.get(mStatusCode);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.C__ORACO__Type_cMeaning}",
                                              mStatusMeaning);
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public String commitBenefitDetail() {
        final String LOG_METHOD = "commitBenefitDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            String createCode = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");

            String RecordName =
                (String) AdfmfJavaUtilities.getELValue("#{bindings.RecordName.inputValue}");
            String id = (String) AdfmfJavaUtilities.getELValue("#{bindings.Id.inputValue}");
            String contractId =
                (String) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Contract_Id_c.inputValue}");


            AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitName}", RecordName);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}", id);

            if (null != contractId && !"".equals(contractId)) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractId}", contractId);
            }

            // Up to 499 rows from the record-name query are read. Any match at all is taken as a
            // clash with the benefit's name, so the save stops.
            fetchObjects("__ORACO__Benefit_cMaster",
                         new ArrayList(Arrays.asList(new String[] { "queryWithRecordName" })), 0,
                         499, null,
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects benefitDuplicateRecord =
                (CollectionOfPersistenceObjects) super.get("__ORACO__Benefit_cMaster");

            // Check for Uniqueness:
            if (!CommonUtilBean.isEmpty(benefitDuplicateRecord)) {
                AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}", CommonUtilBean.getMessageFailSafe("Header.Warning1"));
                AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}", "You must enter a unique Benefit Name within a Contract.");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}", "warning");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}", "");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertNoActionListener}", "");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}", "");
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),"showDialogsPopup", new Object[] { });

                // Returning "" keeps the user on the page with the dialog open, where "back" would
                // move on.
                return "";
            }

            if ("Y".equals(createCode)) {
                AdfmfJavaUtilities.setELValue("#{bindings.CG__ORACO__Source_c.inputValue}",
                                              "MOBILE");
            }

            // Perform Validation:

            if (!"Y".equals(createCode)) {
                
                if (!validateBenefitWithGuardRails()) {

                AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}", CommonUtilBean.getMessageFailSafe("Header.Error1"));
                AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}", "Benefit value entered is not with in Guard rails");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}", "error");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}", "");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertNoActionListener}", "");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}", "");
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),"showDialogsPopup", new Object[] { });
                    

                    return "";
                }
            }

            String __ORACO__DiscountType_c =
                (String) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__DiscountType_c.inputValue}");

            // Only the field for the chosen discount type is kept, and the other two discount
            // fields are cleared before the commit. Any other type code leaves all three fields as
            // they are.
            if (!isNullorEmptyString(__ORACO__DiscountType_c)) {
                switch (__ORACO__DiscountType_c) {
                case "ORA_ACO_DISCOUNT_AMOUNT":
                    AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__DiscountPrice_c.inputValue}",
                                                  null);
                    AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__DiscountPercentage_c.inputValue}",
                                                  null);
                    break;
                case "ORA_ACO_DISCOUNT_PRICE":
                    AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__DiscountAmount_c.inputValue}",
                                                  null);
                    AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__DiscountPercentage_c.inputValue}",
                                                  null);
                    break;

                case "ORA_ACO_DISCOUNT_PERCENTAGE":
                    AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__DiscountAmount_c.inputValue}",
                                                  null);
                    AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__DiscountPrice_c.inputValue}",
                                                  null);
                    break;
                }
            }

            String strDiscountPercentage =
                (String) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__DiscountPercentage_c.inputValue}");

            if (!isNullorEmptyString(strDiscountPercentage)) {
                BigDecimal discountPercentage = BigDecimal.ZERO;

                if (strDiscountPercentage != null &&
                    !strDiscountPercentage.isEmpty()) {
                    discountPercentage = new BigDecimal(strDiscountPercentage);

                    // The percentage is turned back into a fraction before it is saved, the
                    // reverse of the step in fetchBenefitEdit. Example: 12.5 becomes 0.125, which
                    // rounds half up to 0.13, so only two decimal places of the fraction are kept.
                    // Text that is not a number throws here, and the method returns "".
                    discountPercentage =
                            discountPercentage.multiply(new BigDecimal("0.01"));

                    discountPercentage =
                            discountPercentage.setScale(2, RoundingMode.HALF_UP);

                    AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__DiscountPercentage_c.inputValue}",
                                                  discountPercentage.toString());
                }
            }

            super.commitType("__ORACO__Benefit_cDetail");

            CollectionOfPersistenceObjects mbenefitDetailCollection =
                (CollectionOfPersistenceObjects) super.get("__ORACO__Benefit_cDetail");
            if (!CommonUtilBean.isEmpty(mbenefitDetailCollection)) {
                PersistenceObject mbenefitDetailPO =
                    (PersistenceObject) mbenefitDetailCollection.get(0);

                String complianceStartDate =
                    (String) mbenefitDetailPO.get("__ORACO__ComplianceStartDate_c");
                String complianceEndDate =
                    (String) mbenefitDetailPO.get("__ORACO__ComplianceEndDate_c");
                String complianceFrequency =
                    (String) mbenefitDetailPO.get("__ORACO__ComplianceFrequency_c");
                String complianceScheduleInterval =
                    (String) mbenefitDetailPO.get("__ORACO__ComplianceScheduleInterval_c");

                // A missing or empty interval counts as 1, and the check below also turns zero or
                // a negative number into 1. Without that, the calendar would never move forward
                // and the loops below would not end. Text that is not a number throws here, and
                // the outer catch then returns "" before any schedule is written.
                int interval =
                    complianceScheduleInterval != null && !complianceScheduleInterval.isEmpty() ?
                    Integer.valueOf(complianceScheduleInterval) : 1;
                if (interval <= 0) {
                    interval = 1;
                }

                Date start = new Date();
                Date end = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTimeZone(TimeZone.getDefault());
                int index = 1;

                Map<Integer, Date> distributionMap = new HashMap<Integer, Date>();

                // The dates are read in the local date-time format first, and the zulu format is
                // tried only if that fails. If both fail, start and end stay at the current time,
                // so a periodic schedule still gets one entry dated now.
                try {
                    start = DateTimeUtil.dateTimeFormat.parse(complianceStartDate);
                    end = DateTimeUtil.dateTimeFormat.parse(complianceEndDate);
                } catch (Exception e) {
                    try {
                        // This sets the time zone on the shared zulu formatter, so it stays set to
                        // GMT for every other code that uses it.
                        DateTimeUtil.zuluTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                        start = DateTimeUtil.zuluTimeFormat.parse(complianceStartDate);
                        end = DateTimeUtil.zuluTimeFormat.parse(complianceEndDate);

                    } catch (Exception exc) {
                        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, exc);
                    }
                }

                if ("ORA_ACO_BENEFIT_COMP_FRQ_MO".equals(complianceFrequency)) {

                    // The loop keeps adding dates while they are on or before the end date, so
                    // both the start and end dates count as due dates. Example: start Jan 15, end
                    // Apr 15, interval 1 gives Jan 15, Feb 15, Mar 15 and Apr 15, with keys 1 to
                    // 4. Each step begins again from the last due date, not from the start date.
                    for (Date cheduleStart = start;
                         cheduleStart.compareTo(end) <= 0;
                         cheduleStart = cal.getTime()) {
                        distributionMap.put(index, cheduleStart);
                        index = index + 1;
                        cal.setTimeInMillis(cheduleStart.getTime());
                        cal.add(Calendar.MONTH, interval);
                    }

                } else if ("ORA_ACO_BENEFIT_COMP_FRQ_Q".equals(complianceFrequency)) {

                    for (Date cheduleStart = start;
                         cheduleStart.compareTo(end) <= 0;
                         cheduleStart = cal.getTime()) {
                        distributionMap.put(index, cheduleStart);
                        index = index + 1;
                        cal.setTimeInMillis(cheduleStart.getTime());
                        // A quarterly step is the interval times 3 months. With an interval of 2,
                        // due dates are six months apart.
                        cal.add(Calendar.MONTH, interval * 3);
                    }

                } else if ("ORA_ACO_BENEFIT_COMP_FRQ_Y".equals(complianceFrequency)) {

                    for (Date cheduleStart = start;
                         cheduleStart.compareTo(end) <= 0;
                         cheduleStart = cal.getTime()) {
                        distributionMap.put(index, cheduleStart);
                        index = index + 1;
                        cal.setTimeInMillis(cheduleStart.getTime());
                        // A yearly step is counted in months, the interval times 12, so a start
                        // date of Feb 29 falls back to Feb 28 in years that are not leap years.
                        cal.add(Calendar.MONTH, interval * 12);
                    }
                } else if ("ORA_ACO_BENEFIT_COMP_FRQ_W".equals(complianceFrequency)) {

                    for (Date cheduleStart = start;
                         cheduleStart.compareTo(end) <= 0;
                         cheduleStart = cal.getTime()) {
                        distributionMap.put(index, cheduleStart);
                        index = index + 1;
                        cal.setTimeInMillis(cheduleStart.getTime());
                        // A weekly step is the interval times 7 days. The day of the month moves
                        // on into the next month or year as needed.
                        cal.add(Calendar.DAY_OF_MONTH, interval * 7);
                    }
                } else if ("ORA_ACO_BENEFIT_COMP_FRQ_OT".equals(complianceFrequency)) {
                    // A one-time benefit gets a single entry at key 1, dated on the end date, and
                    // the start date is not used. Any other frequency code leaves the map empty.
                    distributionMap.put(index, end);
                }


                String benefitId = (String) mbenefitDetailPO.get("Id");
                String sBenefitAmount = (String) mbenefitDetailPO.get("__ORACO__Amount_c");
                BigDecimal benefitAmount =
                    sBenefitAmount != null && !sBenefitAmount.isEmpty() ? new BigDecimal(sBenefitAmount) :
                    new BigDecimal("0");

                // The old schedule is deleted before the new one is built, so saving again
                // replaces the schedule instead of adding to it. The whole benefit amount and its
                // type go to the new schedule along with the map of dates.
                deleteDistributionSchedule(benefitId);
                createDistributionSchedule(benefitId, distributionMap,
                                           benefitAmount, (String) mbenefitDetailPO.get("__ORACO__Type_c"));
            }

            // The contract id is put into benefitId once the save is done, so the id set at the
            // start of this method is not what the next page reads as benefitId.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}", (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.contractId}"));
            
            providerChangeSupport.fireProviderRefresh("__ORACO__Benefit_cMaster");
            providerChangeSupport.fireProviderRefresh("properties");
            AdfmfJavaUtilities.flushDataChangeEvent();
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "Y");
            
          
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            return "";
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "back";
    }
}
