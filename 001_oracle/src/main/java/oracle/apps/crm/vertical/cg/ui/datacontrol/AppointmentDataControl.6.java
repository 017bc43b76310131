package oracle.apps.crm.vertical.cg.ui.datacontrol;

import com.oracle.determinations.mobile.pages.CGPolicyModelPage;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__Inventory_c.InventoryValidation;
import oracle.apps.crm.vertical.cg.ui.bean.survey.SurveyService;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

public class AppointmentDataControl extends CGBaseDataControl {
    private final Class LOG_CLASS = this.getClass();

    public boolean areDatesEqual(Date date1, Date date2) {
        final String LOG_METHOD = "areDatesEqual";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "areDatesEqual");
        try {
            // Two missing dates count as equal, and exactly one missing counts as different.
            if (date1 == null && date2 == null) {
                return true;
            }

            if (date1 == null || date2 == null) {
                return false;
            }

            // Comparing "yyyy-MM-dd" strings ignores the time of day, so 2024-03-05 09:00 and
            // 2024-03-05 23:59 count as equal. Both dates are formatted in the default time zone.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            String dateFormat1 = df.format(date1);
            String dateFormat2 = df.format(date2);

            CommonLoggingUtils.logInfo(LOG_CLASS, "areDatesEqual", "Date Format 1 :: " + dateFormat1);
            CommonLoggingUtils.logInfo(LOG_CLASS, "areDatesEqual", "Date Format 2 :: " + dateFormat2);

            return dateFormat1.equals(dateFormat2);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, "areDatesEqual", e);
            return false;
        }
    }

    public Date stringToDatetime(String date) {
        final String LOG_METHOD = "stringToDatetime";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "stringToDatetime");
        Date mReturnDate = null;
        try {
            // Empty input and the literal text "null" are treated like a missing value.
            if (date == null || "".equals(date) || "null".equals(date))
                return null;

            // Plain ISO 8601 is tried first; any failure, not only a format mismatch, falls
            // through to the millisecond pattern.
            mReturnDate = CommonConstants.ISO_8601_SDF.parse(date);
            CommonLoggingUtils.logInfo(LOG_CLASS, "stringToDatetime", "Return Date :: " + mReturnDate);

            return mReturnDate;
        } catch (Exception e) {
            try {
                mReturnDate = CommonConstants.ISO_8601_WITH_MILISEC_SDF.parse(date);
                CommonLoggingUtils.logInfo(LOG_CLASS, "stringToDatetime", "Return Date with Mili Sec :: " + mReturnDate);
                return mReturnDate;
            } catch (Exception e1) {
                CommonLoggingUtils.logException(LOG_CLASS, "stringToDatetime", e1);
                CommonLoggingUtils.logInfo(LOG_CLASS, "stringToDatetime", "Return Date :: New Date Value");
                // When both patterns fail the current time is returned instead of null, so callers
                // never see null for a non-empty string other than "null".
                return new Date();
            }
        }
    }

    public Date getDateFromCurrentDate(int addNoOfDays) {
        Calendar c = Calendar.getInstance();
        Date dt = new Date();
        c.setTime(dt);
        // A negative count moves backwards. Calendar rolls over month and year, so adding 1 to Dec
        // 31 gives Jan 1 of the next year.
        c.add(Calendar.DATE, addNoOfDays);
        dt = c.getTime();
        return dt;
    }

    public void commitSurveyResponse(String pParentName) {
        final String LOG_METHOD = "commitSurveyResponse()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "commitSurveyResponse()");
        // An unrecognised parent name leaves the survey name null, and it is still passed to
        // createSurveyResponse.
        String mSurveyName = null;
        if ("__ORACO__Promotion_cMaster".equals(pParentName)) {
            mSurveyName = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedPromotionSurvey}");
        } else if ("OrganizationDetail".equals(pParentName)) {
            mSurveyName = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedAccountSurvey}");
        } else if ("GenericSurveyMaster".equals(pParentName)) {
            mSurveyName = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.surveyTemplate}");
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Generic Survey Name is :" + mSurveyName);
        }
        try {
            String partyId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            // A null survey name or party id is concatenated as the text "null".
            String mSavedSessionName = mSurveyName + partyId;
            SurveyService surveyService = new SurveyService();

            PersistenceObject surveyResponsePo = surveyService.createSurveyResponse(pParentName, mSurveyName);

            if (surveyResponsePo != null) {
                CollectionOfPersistenceObjects surveyCollection = (CollectionOfPersistenceObjects)super.get("SurveyResultsMaster");
                // An empty collection is also recreated before the response is added, not only a
                // missing one.
                if (surveyCollection == null || surveyCollection.isEmpty()) {
                    createEmptyCollection("SurveyResultsMaster");
                    surveyCollection = (CollectionOfPersistenceObjects)super.get("SurveyResultsMaster");
                }
                // The new response is inserted at the front so the most recent one comes first.
                surveyCollection.add(0, surveyResponsePo);
                super.put("SurveyResultsMaster", surveyCollection);
                // The type is committed before the last run date is updated and the interview is
                // saved. An exception in those later steps is only logged and leaves the response
                // committed.
                super.commitType("SurveyResultsMaster");

                updateLastRunDate(pParentName, mSurveyName);

                CGPolicyModelPage.saveInprogressInterview();
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public String fetchVisitHistoryObjects() {
        String value =null;

        if (isDemoMode()) {
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("demo");
            // Only the first type name is checked in demo mode. Rows 0 to 499 are fetched with the
            // "demo" query.
            String type = super.typeNameList[0];
            if (type.equals("ActivityTimelineMaster")) {
                fetchObjects("ActivityTimelineMaster", queryNames, 0, 499, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            }
        } else {
            value = super.fetchObjects();
        }
        // Runs after both the demo and normal fetch so headers always match the loaded rows. In
        // demo mode the return value stays null.
        processVisitHistoryHeader();
        return value;
    }

    // Sets the left panel header date only where an appointment starts a new month.
    private void processVisitHistoryHeader() {
        final String LOG_METHOD = "processVisitHistoryHeader()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "processVisitHistoryHeader()");
        try {
            CollectionOfPersistenceObjects currentAppointments =
                (CollectionOfPersistenceObjects)super.get("ActivityTimelineMaster");
            PersistenceObject currentAppt = null;
            PersistenceObject nextAppt = null;
            if (null == currentAppointments) {
                return;
            }

            boolean nextApptSet = false;
            String activityId = null;
            String primaryContactName = null;
            String accountId = null;

            for (int i = 0; i < currentAppointments.size(); i++) {
                // The first row always gets a header, stored as the raw start date string; later
                // rows store a parsed Date or null.
                if (i == 0) {
                    currentAppt = (PersistenceObject)currentAppointments.get(i);
                    String activityStartDate = (String)((PersistenceObject)currentAppointments.get(i)).get("ActivityStartDate");
                    ((PersistenceObject)currentAppointments.get(i)).putXXX("LeftPanelHeaderDate", activityStartDate);
                } else {

                    // Compares with the previous row only, so the collection is assumed sorted by
                    // start date; a new header appears each time the month or year changes between
                    // neighbours.
                    Date prevActStartDate = stringToDatetime((String)((PersistenceObject)currentAppointments.get(i -
                                                                                            1)).get("ActivityStartDate"));
                    Date curActStartDate = stringToDatetime((String)((PersistenceObject)currentAppointments.get(i)).get("ActivityStartDate"));

                    // A null start date would make compareVisitHistoryDates throw and stop
                    // labelling the remaining rows. An unparsable one already became the current
                    // time in stringToDatetime, which can start a false new month.
                    if (compareVisitHistoryDates(prevActStartDate, curActStartDate)) {
                        ((PersistenceObject)currentAppointments.get(i)).putXXX("LeftPanelHeaderDate", null);
                    } else {
                        ((PersistenceObject)currentAppointments.get(i)).putXXX("LeftPanelHeaderDate", curActStartDate);
                    }
                }
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, "processVisitHistoryHeader()", e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "processVisitHistoryHeader()");
    }

    public boolean compareVisitHistoryDates(Date prevAppointmentDate, Date currentAppointmentDate) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(prevAppointmentDate);
        cal2.setTime(currentAppointmentDate);
        // Month alone is not enough: March 2023 and March 2024 share MONTH, so YEAR must also
        // match.
        boolean sameMonth =
            (cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR));
        return sameMonth;
    }

    public void searchVisitHistoryActivities() {
        super.search("ActivityTimelineMaster", "local");

        processVisitHistoryHeader();
    }

    @Override
    public void addPromotionDynamicComboToCart() {
        super.addPromotionDynamicComboToCart();
    }

    public void addAccountInventoryToCart(String RowKey, String inventoryQty, String accountId, Boolean isDetail) {
        final String LOG_METHOD = "addAccountInventoryToCart()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "addAccountInventoryToCart()");
        try {
            CollectionOfPersistenceObjects currentInventories =
                (CollectionOfPersistenceObjects)super.get("__ORACO__Inventory_cMaster");
            // The Edit collection is used only when the Master collection is absent, not when it
            // is empty.
            if (null == currentInventories) {
                currentInventories = (CollectionOfPersistenceObjects)super.get("__ORACO__Inventory_cEdit");
            }
            PersistenceObject currentInventory = null;
            PersistenceObject selectedInventory = null;
            String inventoryDisc = "0";


            if (null != currentInventories && currentInventories.size() > 0) {
                // A detail view with a single row uses that row whatever RowKey is. In that case
                // the caller's quantity is kept rather than the shelf stock.
                if (currentInventories.size() == 1 && isDetail) {
                    selectedInventory = (PersistenceObject)currentInventories.get(0);
                } else {
                    for (int i = 0; i < currentInventories.size(); i++) {
                        currentInventory = (PersistenceObject)currentInventories.get(i);
                        if (currentInventory.getKey().equals(RowKey)) {
                            selectedInventory = currentInventory;
                            // A matched row replaces the passed quantity with its shelf stock, and
                            // blank stock becomes "0".
                            inventoryQty = (String)selectedInventory.get("__ORACO__ShelfStock_c");
                            if (null == inventoryQty || inventoryQty.isEmpty()) {
                                inventoryQty = "0";
                            }
                            break;
                        }
                    }
                }


                InventoryValidation invValidation = new InventoryValidation();
                // Validation runs even when no row matched the key. On error the banner is hidden
                // and nothing is added.
                boolean isError = invValidation.onAddtoCart(inventoryQty);
                if (isError) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "false");
                    return;
                }
                // This runs after validation; a value that is still not an integer throws here and
                // is only logged.
                Integer mInventoryQty = Integer.parseInt(inventoryQty);
                // With no matching row nothing is added and no banner is shown.
                if (null != selectedInventory) {
                    addInventoryToShoppingCart(accountId, selectedInventory, mInventoryQty);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.bannerMessage}",
                                                  CommonUtilBean.getMessage("OLabel.AddedtoCart2"));
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "autoDismissAfterTimeOut", new Object[0]);
                }
            }

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
}
