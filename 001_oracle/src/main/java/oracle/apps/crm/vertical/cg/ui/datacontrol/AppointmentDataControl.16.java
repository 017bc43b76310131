package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.javax.faces.model.SelectItem;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.mobile.model.restApiSupport.RestApiVersionHandler;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.FragmentBean;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class AppointmentDataControl extends CGBaseDataControl {

    private final Class LOG_CLASS = this.getClass();
    public static final ResourceBundle resourceBundle =
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    /**
     * Method that fetches Payment and PaymentLine objects based on paymentId passed.
     * @param paymentId Primary key of payment
     * @return the key of the persistence object
     *
     */
    public String getPaymentRowKey(String paymentId) {
        try {
            final String LOG_METHOD = "getPaymentRowKey()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
            FragmentBean mFragmentBean = new FragmentBean();
            final String pageFragmentName = mFragmentBean.getFragment("__ORACO__PaymentLineDSD_cEditPageDef");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.PaymentLineDSDEditLayout}", pageFragmentName);
            fetchPaymentType();
            fetchPayFor();
            fetchCoupon();
            fetchBankAccountForCheckPayment();
            String storeCreditBalance = "0";
            HashMap<String, String> storeCreditBalances = null;
            try {
                // A failed lookup is ignored on purpose. storeCreditBalances stays null, so the
                // null check below reloads the balances instead of stopping the payment load.
                storeCreditBalances = (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");
            } catch (Exception e) {
                String message = e.getMessage();
            }
            // From here on storeCreditBalances is assumed non-null. The store credit branch in the
            // loop reads from it without a check.
            if (storeCreditBalances == null) {
                storeCreditBalances = fetchStoreCreditBalances();
            }
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            Object PartyName = userSettingsBean.get("PartyName");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.PartyName}", PartyName);
            PersistenceObject curPaymentPO = null;
            ArrayList<String> queryNames = new ArrayList<String>();
            // In demo mode the query name list stays empty, so the fetches below run with no named
            // query. Every fetch helper in this class follows the same rule.
            if (!isDemoMode()) {
                queryNames.add("default");
            }
            // The payment id goes into page flow scope before the two fetches, so it is already in
            // place when they run.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.PaymentId}", paymentId);
            fetchObjects("__ORACO__PaymentDSD_cDetail", queryNames, 0,
                         499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            fetchObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0,
                         499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects paymentPOS =
                (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentDSD_cDetail");
            // This assumes the detail fetch returned at least one payment. An empty collection
            // makes get(0) throw, and the error reaches the caller through rethrow$.
            curPaymentPO = (PersistenceObject)paymentPOS.get(0);
            String mTransientData = (String)((PersistenceObject)paymentPOS.get(0)).getTransientData();
            // The amount due lives only in the transient JSON. It is copied into a real attribute
            // and the collection is stored again so the page can bind to it.
            if (null != mTransientData) {
                JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
                String amountDue = (String)mTransientJson.get("Trans_AmountDue");
                ((PersistenceObject)paymentPOS.get(0)).putXXX("Trans_AmountDue", amountDue);
                super.put("__ORACO__PaymentDSD_cDetail", paymentPOS);
            }
            CollectionOfPersistenceObjects currentPaymentLineCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
            PersistenceObject currentPaymentLine = null;
            // Validation flags and messages are reset on every line, so the edit page opens with
            // no errors left over from an earlier visit.
            for (int i = 0; i < currentPaymentLineCollection.size(); i++) {
                String payType = (String)((PersistenceObject)currentPaymentLineCollection.get(i)).get("__ORACO__Type_c");
                ((PersistenceObject)currentPaymentLineCollection.get(i)).putXXX("amountValidationFail", false);
                ((PersistenceObject)currentPaymentLineCollection.get(i)).putXXX("amountValidationMsg", null);
                ((PersistenceObject)currentPaymentLineCollection.get(i))
                .putXXX("qtyValidationFail", false);
                ((PersistenceObject)currentPaymentLineCollection.get(i))
                .putXXX("qtyValidationMsg", null);
                ((PersistenceObject)currentPaymentLineCollection.get(i))
                .putXXX("storeCreditBalance", storeCreditBalance);
                String legalEntityId =
                    (String)((PersistenceObject)currentPaymentLineCollection.get(i))
                    .get("__ORACO__LegalEntity_Id_c");
                String mTransientDataPayLine =
                    (String)((PersistenceObject)currentPaymentLineCollection.get(i)).getTransientData();
                JSONObject mTransientJsonPayLine = new JSONObject();
                // Credit details are read only for credit line payments that carry non-empty
                // transient data. A line with empty or missing data keeps its current credit
                // attributes.
                if (null != mTransientDataPayLine && mTransientDataPayLine.length() > 0 &&
                    null != payType && payType.equals("ORA_ACO_PAYMENT_TYPE_CRLINE")) {
                    mTransientJsonPayLine = Utility.readJsonFromString(mTransientDataPayLine);
                    ((PersistenceObject)currentPaymentLineCollection.get(i))
                    .putXXX("Trans_CreditAvailable",
                            mTransientJsonPayLine.getString("Trans_CreditAvailable"));
                    ((PersistenceObject)currentPaymentLineCollection.get(i))
                    .putXXX("Trans_CreditNoteAvailable",
                            mTransientJsonPayLine.getInt("Trans_CreditNoteAvailable"));

                }
                // Store credit balances are keyed by legal entity id. A line with a null or empty
                // legal entity uses the "0" key instead.
                if (null != payType && payType.equals("ORA_ACO_PAYMENT_TYPE_STORECR")) {
                    if (legalEntityId != null && !legalEntityId.isEmpty()) {
                        storeCreditBalance = storeCreditBalances.get(legalEntityId);
                    } else {
                        storeCreditBalance = storeCreditBalances.get("0");
                    }
                    // A missing or empty balance becomes "0", so the page always gets a numeric
                    // string.
                    if (storeCreditBalance == null || storeCreditBalance.isEmpty()) {
                        storeCreditBalance = "0";
                    }
                    ((PersistenceObject)currentPaymentLineCollection.get(i))
                    .putXXX("storeCreditBalance", storeCreditBalance);
                    ((PersistenceObject)currentPaymentLineCollection.get(i))
                    .putXXX("oldAmount",
                            ((PersistenceObject)currentPaymentLineCollection.get(i))
                            .get("__ORACO__Amount_c"));
                }
            }
            // The collection is put back after the loop so the values added with putXXX are what
            // the page binds to.
            super.put("__ORACO__PaymentLineDSD_cMaster", currentPaymentLineCollection);
            // The row count is published separately for the page to read.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.paymentLineRowCount}",
                                          currentPaymentLineCollection.size());
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
            // The currency list is fetched after the method exit log entry, so its time is not
            // covered by the entry/exit pair.
            fetchObjects("CurrenciesSelectOneListOfValues", queryNames, 0,
                         499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            return curPaymentPO.getKey();
        } catch (Throwable undeclared$) {
            // Any throwable, checked ones included, is passed to rethrow$. This way the method
            // needs no throws clause.
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Copies the credit details of credit line payment lines from their transient data.
     */
    private void processPaymentLine() {
        try {
            final String LOG_METHOD = "processPaymentLine()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

            final CollectionOfPersistenceObjects paymentLinePOS =
                (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");

            // If nothing has been fetched yet there is no collection, and the method does nothing.
            if (null != paymentLinePOS) {
                for (int i = 0; i < paymentLinePOS.size(); i++) {
                    String payType =
                        (String)((PersistenceObject)paymentLinePOS.get(i)).get("__ORACO__Type_c");
                    // Unlike getPaymentRowKey, this check ignores case when it matches the credit
                    // line type.
                    if (null != payType &&
                        payType.equalsIgnoreCase("ORA_ACO_PAYMENT_TYPE_CRLINE")) {
                        String mTransientData =
                            (String)((PersistenceObject)paymentLinePOS.get(i)).getTransientData();
                        JSONObject mTransientJson = new JSONObject();
                        if (null != mTransientData && mTransientData.length() > 0) {
                            mTransientJson = Utility.readJsonFromString(mTransientData);
                            ((PersistenceObject)paymentLinePOS.get(i))
                            .putXXX("Trans_CreditAvailable",
                                    mTransientJson.getString("Trans_CreditAvailable"));
                            ((PersistenceObject)paymentLinePOS.get(i))
                            .putXXX("Trans_CreditNoteAvailable",
                                    mTransientJson.getInt("Trans_CreditNoteAvailable"));
                        }


                    }
                }
                super.put("__ORACO__PaymentLineDSD_cMaster", paymentLinePOS);
            }
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }


    /**
     * Populates Coupon coupon drop down.
     */
    public void fetchCoupon() {
        ArrayList<String> queryNames = new ArrayList<String>();
        if (!isDemoMode()) {
            queryNames.add("default");
        }
        fetchObjects("__ORACO__Coupon_cMaster", queryNames, 0,
                     499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        ArrayList<SelectItem> couponList = new ArrayList<SelectItem>();
        // A blank first entry lets the drop down show no coupon as selected.
        SelectItem si = new SelectItem("", "");
        couponList.add(si);
        CollectionOfPersistenceObjects couponsColl =
            (CollectionOfPersistenceObjects)super.get("__ORACO__Coupon_cMaster");
        // The list is published even when no coupons come back, holding only the blank entry.
        if (couponsColl != null) {
            for (int i = 0; i < couponsColl.size(); i++) {
                String label =
                    (String)((PersistenceObject)couponsColl.get(i)).get("RecordName");
                String couponValue =
                    (String)((PersistenceObject)couponsColl.get(i)).get("__ORACO__CouponValue_c");
                String value = (String)((PersistenceObject)couponsColl.get(i)).get("Id");
                si = new SelectItem(value, label);
                couponList.add(si);
            }
        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.CouponList}", couponList);
    }

    /**
     * This method is used to fetch Coupon Value.
     */
    public void getCouponValue(String couponId) {
        ArrayList<String> queryNames = new ArrayList<String>();
        if (!isDemoMode()) {
            queryNames.add("default");
        }
        // The coupon id goes into page flow scope before the fetch, so it is already in place when
        // the fetch runs.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.couponId}", couponId);
        fetchObjects("__ORACO__Coupon_cMaster", queryNames, 0,
                     499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects couponsColl =
            (CollectionOfPersistenceObjects)super.get("__ORACO__Coupon_cMaster");
        // The value is reset to "0" first. It stays "0" when couponId is null, matches no coupon,
        // or no coupons come back.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.CouponValue}", "0");
        if (couponsColl != null) {
            for (int i = 0; i < couponsColl.size(); i++) {
                String couponValue =
                    (String)((PersistenceObject)couponsColl.get(i)).get("__ORACO__CouponValue_c");
                String curCouponId = (String)((PersistenceObject)couponsColl.get(i)).get("Id");
                String curCouponName =
                    (String)((PersistenceObject)couponsColl.get(i)).get("RecordName");
                // Ids are compared without regard to case. The first match wins, and the loop ends
                // there.
                if (null != couponId && couponId.equalsIgnoreCase(curCouponId)) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.CouponValue}", couponValue);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.CouponId}", couponId);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.CouponName}", curCouponName);

                    return;
                }
            }
        }
    }

    /**
     * This method is used to fetch route status.
     */
    public void fetchRouteStatus() {
        ArrayList<String> queryNames = new ArrayList<String>();
        String downloadedRouteStatus =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteStatus}");
        // A null preference leaves RouteStatus unchanged. Every non-null value that is not listed
        // falls to the not started text, just like DOWNLOADED and ACCEPTED.
        if (null != downloadedRouteStatus) {
            switch (downloadedRouteStatus) {
            case ("DOWNLOADED"):
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteStatus}",
                                              resourceBundle.getString("OText.NotStarted.RouteNotStarted"));
                break;
            case ("ACCEPTED"):
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteStatus}",
                                              resourceBundle.getString("OText.NotStarted.RouteNotStarted"));
                break;
            case ("INPROGRESS"):
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteStatus}",
                                              resourceBundle.getString("OText.InProgress.RouteInProgress"));
                break;
            case ("FINISHED"):
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteStatus}",
                                              resourceBundle.getString("OText.Finished.RouteFinished"));
                break;
            case ("SETTLED"):
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteStatus}",
                                              resourceBundle.getString("OText.Settled.RouteSettled"));
                break;
            default:
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteStatus}",
                                              resourceBundle.getString("OText.NotStarted.RouteNotStarted"));
                break;
            }
        }
    }

    /**
     * Builds the pay for drop down from the ORA_ACO_PAYMENT_LINE_PAY_FOR lookups, filtered by the
     * page the user came from.
     */
    public void fetchPayFor() {
        ArrayList<String> queryNames = new ArrayList<String>();
        if (!isDemoMode()) {
            queryNames.add("ORA_ACO_PAYMENT_LINE_PAY_FOR");
        }
        fetchObjects("Lookups", queryNames, 0,
                     499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        ArrayList<SelectItem> payForList = new ArrayList<SelectItem>();
        SelectItem si = null;
        CollectionOfPersistenceObjects paymentTypeLookups =
            (CollectionOfPersistenceObjects)super.get("Lookups");
        // A blank first entry allows no selection.
        si = new SelectItem("", "");
        payForList.add(si);
        String navigatedObject = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.navigatedObject}");
        if (paymentTypeLookups != null) {
            for (int i = 0; i < paymentTypeLookups.size(); i++) {
                String label =
                    (String)((PersistenceObject)paymentTypeLookups.get(i)).get("Meaning");
                String value =
                    (String)((PersistenceObject)paymentTypeLookups.get(i)).get("LookupCode");
                si = new SelectItem(value, label);
                // Coming from a credit line, only the credit line code is offered. The match on
                // navigatedObject ignores case and must be exact.
                if (null != navigatedObject && navigatedObject.toUpperCase().equals("CREDITLINE")) {
                    if (value.equals("ORA_ACO_PAYMENT_LINE_FOR_CR")) {
                        payForList.add(si);
                    }
                } else if (null != navigatedObject && navigatedObject.toUpperCase().contains("INVOICE")) {
                    if (value.equals("ORA_ACO_PAYMENT_LINE_FOR_INV")) {
                        payForList.add(si);
                    }
                } else {
                    payForList.add(si);
                }
            }
        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.PayForList}", payForList);
    }

    /**
     * Fetches the organization objects and stores the primary contact party id of the account.
     */
    public String fetchOrganizationObjects() {
        // The result of this check is not used here. It is called only for its side effects.
        RestApiVersionHandler.isRestApiR131805orAbove();

        //disable rendering of the launcher
        AdfmfJavaUtilities.setELValue("#{applicationScope.RenderLauncher}", false);
        // The inherited fetch runs first. Its return value is what this method returns, even when
        // the fallback below runs.
        String value = super.fetchObjects();
        // query the BO directly by PartyId when nothing was fetched
        CollectionOfPersistenceObjects mOraganizationDetailCollection =
            (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
        // If the normal fetch found nothing, the byPartyId query is tried, limited to a single
        // row.
        if (CommonUtilBean.isEmpty(mOraganizationDetailCollection)) {
            ArrayList<String> mQueryNames = new ArrayList<String>();
            mQueryNames.add("byPartyId");
            fetchObjects("OrganizationDetail", mQueryNames,
                         0, 1, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            mOraganizationDetailCollection =
                (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
        }

        // Only the first organization is read. If both fetches come back empty,
        // PrimaryContactPartyId is left as it was.
        if (null != mOraganizationDetailCollection && !mOraganizationDetailCollection.isEmpty()) {
            PersistenceObject mAccountDetailPO = (PersistenceObject)mOraganizationDetailCollection.get(0);
            String mPrimaryContactId =
                (String)mAccountDetailPO.get("PrimaryContactPartyId");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.PrimaryContactPartyId}", mPrimaryContactId);
        }
        processOrganization();
        fetchSynopsisDynamicActionMenus("ORA_ACO_SYNOPSIS_LO_ACCOUNT");
        return value;
    }

}
