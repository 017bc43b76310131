/*
 * Handles value-change events and the save action for a contract edit page, keeping the contract
 * row's settlement dates in step with its start date, end date, settlement frequency and interval.
 * Each handler looks up the current row of the contract iterator, unwraps its persistence object,
 * writes settlement fields into it and fires property-change events so bound views refresh.
 * contractEndDateValChange compares the contract start and end dates and stores the result as a
 * page-flow flag, which commitContractEdit later reads to refuse a save when the start is not
 * before the end. processSignatureDateParams records today's date as the signed date and copies a
 * captured signature to an attachment.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__CGContract_c;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.el.MethodExpression;

import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.model.MafElContext;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.mobile.persistence.PersistenceObject;

/**
 * Holds no per-instance state besides the logging class; every handler reads its inputs fresh from
 * EL bindings and scopes on each call.
 */
public class CGContractbean {
    /**
     * Runtime class passed to every entry, exit and exception log call so log lines are tagged
     * with the concrete class.
     */
    private final Class LOG_CLASS = getClass();
    /**
     * Loaded once when the class initialises and shared by all instances.
     */
    public static final ResourceBundle resourceBundle =
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    public CGContractbean() {
    }

    /**
     * Always returns an empty string and reads no state.
     */
    public String getContractStartDateValueChange() {
        return "";
    }

    /**
     * Copies the event's new value as-is into the row's settlement start date, then reruns the
     * start-versus-end check so the validation flag reflects the latest edit.
     */
    public void contractStartDateValueChange(ValueChangeEvent valueChange) {
        String LOG_METHOD = "contractStartDateValueChange()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        AmxIteratorBinding ib =
            (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__CGContract_cIterator}");
        // The iterator's current row wraps the persistence object that stores the contract's
        // fields; writes go to that object directly.
        ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
        PersistenceObject po = (PersistenceObject)object.getInstance();
        // The new value must be a String for this cast to succeed.
        String startDate = (String)valueChange.getNewValue();
        po.put("__ORACO__SettlementStartDate_c", startDate);
        // PropertyChangeSupport skips the event when old and new values are equal and non-null, so
        // re-entering the same date notifies nothing.
        po.propertyChangeSupport.firePropertyChange("__ORACO__SettlementStartDate_c",
                                                    valueChange.getOldValue(), startDate);
        // Passes the same event along, but the check reads the start and end dates from the
        // bindings, not from the event.
        contractEndDateValChange(valueChange);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public String getContractEndDateValueChange() {
        return "";
    }

    /**
     * Mirrors contractStartDateValueChange but writes the new value into the settlement end date
     * before rerunning the date check.
     */
    public void contractEndDateValueChange(ValueChangeEvent valueChange) {
        String LOG_METHOD = "contractEndDateValueChange()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        AmxIteratorBinding ib =
            (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__CGContract_cIterator}");
        ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
        PersistenceObject po = (PersistenceObject)object.getInstance();
        String startDate = (String)valueChange.getNewValue();
        po.put("__ORACO__SettlementEndDate_c", startDate);
        po.propertyChangeSupport.firePropertyChange("__ORACO__SettlementEndDate_c",
                                                    valueChange.getOldValue(), startDate);
        contractEndDateValChange(valueChange);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public String getSettlementFrequencyValueChange() {
        return "";
    }

    /**
     * Recomputes the settlement window from the contract's start and end dates whenever the
     * frequency changes, reading frequency and interval from the page bindings.
     */
    public void settlementFrequencyValueChange(ValueChangeEvent valueChange) {
        String LOG_METHOD = "settlementFrequencyValueChange()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        AmxIteratorBinding ib =
            (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__CGContract_cIterator}");
        ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
        PersistenceObject po = (PersistenceObject)object.getInstance();

        try {
            String settlementFrequency =
                (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__SettlementFrequency_c.inputValue}");
            Object startDateObj =
                AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__StartDate_c.inputValue}");
            // Missing dates become empty strings, which skip the recomputation below.
            String startDate = (startDateObj != null) ? startDateObj.toString() : "";
            Object endDateObj =
                AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__EndDate_c.inputValue}");
            String endDate = (endDateObj != null) ? endDateObj.toString() : "";
            Object intervalObj =
                AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__SettlementScheduleInterval_c.inputValue}");
            // A null or empty interval counts as 1; non-numeric text throws NumberFormatException,
            // which the outer handler catches so nothing further is written.
            int interval = ((intervalObj != null) && !intervalObj.toString().isEmpty()) ?
                           Integer.valueOf((String)intervalObj) : 1;
            // Zero or negative intervals are raised to 1, so the window always moves forward by at
            // least one period.
            if (interval <= 0) {
                interval = 1;
            }
            if (startDate!=null && !startDate.isEmpty() && endDate!=null && !endDate.isEmpty()) {
                // Initialised to the current time; a date that neither format below can parse
                // keeps that value.
                Date start = new Date();
                Date end = new Date();
                try {
                    // Tries the plain date-time format first and falls back to the zulu format
                    // parsed in GMT.
                    start = DateTimeUtil.dateTimeFormat.parse(startDate);
                    end = DateTimeUtil.dateTimeFormat.parse(endDate);
                }catch (Exception e) {
                try {
                 // Sets the time zone on the shared zulu formatter itself, so the GMT setting
                 // stays on it for later users.
                 DateTimeUtil.zuluTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                start = DateTimeUtil.zuluTimeFormat.parse(startDate);
                end = DateTimeUtil.zuluTimeFormat.parse(endDate);
                }catch (Exception exc) {
                 CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD, exc);
                }
                 }
                // The calendar runs in the device's default zone, so month additions follow local
                // calendar days.
                Calendar cal = Calendar.getInstance();
                cal.setTimeZone(TimeZone.getDefault());
                cal.setTimeInMillis(start.getTime());

                // An empty frequency or the M code leaves the settlement dates untouched.
                if (null != settlementFrequency && !settlementFrequency.isEmpty() && !"ORA_ACO_CONTR_SETTLE_FRQ_M".equals(settlementFrequency)) {
                                    // For the OT code both settlement dates become the contract
                                    // end date, stored as the raw binding string rather than
                                    // reformatted.
                                    if ("ORA_ACO_CONTR_SETTLE_FRQ_OT".equals(settlementFrequency)) {
                                        po.put("__ORACO__SettlementStartDate_c", endDate);
                                        po.put("__ORACO__SettlementEndDate_c", endDate);
                                        // The old value is passed as an empty string, so an event
                                        // fires whenever the written date is non-empty.
                                        po.propertyChangeSupport.firePropertyChange("__ORACO__SettlementStartDate_c",
                                                                                    "", endDate);
                                        po.propertyChangeSupport.firePropertyChange("__ORACO__SettlementEndDate_c",
                                                                                    "", endDate);
                                    } else if ("ORA_ACO_CONTR_SETTLE_FRQ_MO".equals(settlementFrequency)) {
                                        // Adds interval months to the start; Calendar clamps the
                                        // day, so day 31 plus one month lands on the last day of a
                                        // shorter month.
                                        cal.add(Calendar.MONTH, interval);
                                        Date settleStart = cal.getTime();
                                        // Clamps to the contract end: with interval 2 and an end
                                        // three weeks after the start, the settlement start
                                        // becomes the end date.
                                        if (settleStart.after(end)) {
                                            settleStart = end;
                                        }
                                        // Both dates are reformatted with the plain date-time
                                        // format, so a value parsed from zulu form is stored in
                                        // plain form.
                                        startDate = DateTimeUtil.dateTimeFormat.format(settleStart);
                                        endDate = DateTimeUtil.dateTimeFormat.format(end);
                                        po.put("__ORACO__SettlementStartDate_c", startDate);
                                        po.put("__ORACO__SettlementEndDate_c", endDate);
                                        po.propertyChangeSupport.firePropertyChange("__ORACO__SettlementStartDate_c",
                                                                                    "", startDate);
                                        po.propertyChangeSupport.firePropertyChange("__ORACO__SettlementEndDate_c",
                                                                                    "", endDate);
                                    } else if ("ORA_ACO_CONTR_SETTLE_FRQ_Q".equals(settlementFrequency)) {
                                        // Multiplies the interval by 3 months; interval 2 moves
                                        // the settlement start 6 months past the contract start.
                                        cal.add(Calendar.MONTH, (interval * 3));
                                        Date settleStart = cal.getTime();
                                        if (settleStart.after(end)) {
                                            settleStart = end;
                                        }
                                        startDate = DateTimeUtil.dateTimeFormat.format(settleStart);
                                        endDate = DateTimeUtil.dateTimeFormat.format(end);
                                        po.put("__ORACO__SettlementStartDate_c", startDate);
                                        po.put("__ORACO__SettlementEndDate_c", endDate);
                                        po.propertyChangeSupport.firePropertyChange("__ORACO__SettlementStartDate_c",
                                                                                    "", startDate);
                                        po.propertyChangeSupport.firePropertyChange("__ORACO__SettlementEndDate_c",
                                                                                    "", endDate);
                                    } else if ("ORA_ACO_CONTR_SETTLE_FRQ_Y".equals(settlementFrequency)) {
                                        // Multiplies the interval by 12 months; interval 1 moves
                                        // the settlement start one year past the contract start.
                                        cal.add(Calendar.MONTH, (interval * 12));
                                        Date settleStart = cal.getTime();
                                        if (settleStart.after(end)) {
                                            settleStart = end;
                                        }
                                        startDate = DateTimeUtil.dateTimeFormat.format(settleStart);
                                        endDate = DateTimeUtil.dateTimeFormat.format(end);
                                        po.put("__ORACO__SettlementStartDate_c", startDate);
                                        po.put("__ORACO__SettlementEndDate_c", endDate);
                                        po.propertyChangeSupport.firePropertyChange("__ORACO__SettlementStartDate_c",
                                                                                    "", startDate);
                                        po.propertyChangeSupport.firePropertyChange("__ORACO__SettlementEndDate_c",
                                                                                    "", endDate);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any failure, including a non-numeric interval or a failed binding
                            // lookup, is only logged and leaves whatever was already written in
                            // place.
                            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                        }
                        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public String getSettlementintervalValueChange() {
        return "";
    }

    /**
     * Same recomputation as settlementFrequencyValueChange, except the interval comes from the
     * event's new value rather than the interval binding.
     */
    public void settlementIntervalValueChange(ValueChangeEvent valueChange) {
        String LOG_METHOD = "settlementIntervalValueChange()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        AmxIteratorBinding ib =
            (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__CGContract_cIterator}");
        ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
        PersistenceObject po = (PersistenceObject)object.getInstance();
        try {
            String settlementFrequency =
                (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__SettlementFrequency_c.inputValue}");
            Object startDateObj =
                AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__StartDate_c.inputValue}");
            String startDate = (startDateObj != null) ? startDateObj.toString() : "";
            Object endDateObj =
                AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__EndDate_c.inputValue}");
            String endDate = (endDateObj != null) ? endDateObj.toString() : "";
            // The new value must be a String or null for the cast below to succeed.
            Object intervalObj = valueChange.getNewValue();
            int interval = ((intervalObj != null) && !intervalObj.toString().isEmpty()) ?
                           Integer.valueOf((String)intervalObj) : 1;
            if (interval <= 0) {
                interval = 1;
            }
            if (startDate != null && !startDate.isEmpty() && endDate != null &&
                !endDate.isEmpty()) {
                Date start = new Date();
                Date end = new Date();
                try {
                    start = DateTimeUtil.dateTimeFormat.parse(startDate);
                    end = DateTimeUtil.dateTimeFormat.parse(endDate);
                } catch (Exception e) {
                    try {
                        DateTimeUtil.zuluTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                        start = DateTimeUtil.zuluTimeFormat.parse(startDate);
                        end = DateTimeUtil.zuluTimeFormat.parse(endDate);
                    } catch (Exception exc) {
                        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, exc);
                    }
                }
                Calendar cal = Calendar.getInstance();
                cal.setTimeZone(TimeZone.getDefault());
                cal.setTimeInMillis(start.getTime());
                // As above, an empty frequency or the M code skips all writes.
                if (settlementFrequency != null && !settlementFrequency.isEmpty() &&
                    !"ORA_ACO_CONTR_SETTLE_FRQ_M".equals(settlementFrequency)) {
                    // OT stores the raw end-date string in both fields without touching the
                    // bindings.
                    if ("ORA_ACO_CONTR_SETTLE_FRQ_OT".equals(settlementFrequency)) {
                        po.put("__ORACO__SettlementStartDate_c", endDate);
                        po.put("__ORACO__SettlementEndDate_c", endDate);
                        po.propertyChangeSupport.firePropertyChange("__ORACO__SettlementStartDate_c",
                                                                    "", endDate);
                        po.propertyChangeSupport.firePropertyChange("__ORACO__SettlementEndDate_c",
                                                                    "", endDate);
                    } else if ("ORA_ACO_CONTR_SETTLE_FRQ_MO".equals(settlementFrequency)) {
                        // Example: interval 3 adds three months to the contract start before
                        // clamping to the end.
                        cal.add(Calendar.MONTH, interval);
                        Date settleStart = cal.getTime();
                        if (settleStart.after(end)) {
                            settleStart = end;
                        }
                        startDate = DateTimeUtil.dateTimeFormat.format(settleStart);
                        endDate = DateTimeUtil.dateTimeFormat.format(end);
                        // Only this branch also writes the settlement dates through the page
                        // bindings. Both are written as formatted strings.
                        AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__SettlementStartDate_c.inputValue}",
                                                      startDate);
                        AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__SettlementEndDate_c.inputValue}",
                                                      endDate);
                        // The persistence object receives the same formatted strings after the
                        // bindings are set.
                        po.put("__ORACO__SettlementStartDate_c", startDate);
                        po.put("__ORACO__SettlementEndDate_c", endDate);
                        po.propertyChangeSupport.firePropertyChange("__ORACO__SettlementStartDate_c",
                                                                    "", startDate);
                        po.propertyChangeSupport.firePropertyChange("__ORACO__SettlementEndDate_c",
                                                                    "", endDate);
                    } else if ("ORA_ACO_CONTR_SETTLE_FRQ_Q".equals(settlementFrequency)) {
                        cal.add(Calendar.MONTH, (interval * 3));
                        Date settleStart = cal.getTime();
                        if (settleStart.after(end)) {
                            settleStart = end;
                        }
                        // The Q and Y branches store formatted strings in the persistence object,
                        // as the MO branch does.
                        startDate = DateTimeUtil.dateTimeFormat.format(settleStart);
                        endDate = DateTimeUtil.dateTimeFormat.format(end);
                        po.put("__ORACO__SettlementStartDate_c", startDate);
                        po.put("__ORACO__SettlementEndDate_c", endDate);
                        po.propertyChangeSupport.firePropertyChange("__ORACO__SettlementStartDate_c",
                                                                    "",
                                                                    startDate);
                        po.propertyChangeSupport.firePropertyChange("__ORACO__SettlementEndDate_c",
                                                                    "", endDate);
                    } else if ("ORA_ACO_CONTR_SETTLE_FRQ_Y".equals(settlementFrequency)) {
                        // Interval times 12 months, clamped to the contract end just like the
                        // other branches.
                        cal.add(Calendar.MONTH, (interval * 12));
                        Date settleStart = cal.getTime();
                        if (settleStart.after(end)) {
                            settleStart = end;
                        }
                        startDate = DateTimeUtil.dateTimeFormat.format(settleStart);
                        endDate = DateTimeUtil.dateTimeFormat.format(end);
                        po.put("__ORACO__SettlementStartDate_c", startDate);
                        po.put("__ORACO__SettlementEndDate_c", endDate);
                        po.propertyChangeSupport.firePropertyChange("__ORACO__SettlementStartDate_c",
                                                                    "",
                                                                    startDate);
                        po.propertyChangeSupport.firePropertyChange("__ORACO__SettlementEndDate_c",
                                                                    "", endDate);
                    }

                }
            }
        } catch (Exception e) {
            // Failures are logged only; the event is not rejected and earlier writes stay.
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Runs only when a signature exists in application scope: stores today's date string as the
     * signed date and has a new data control copy the signature for the contract identified by the
     * page-flow item key.
     */
    public void processSignatureDateParams() {
        String LOG_METHOD = "processSignatureDateParams()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String signature =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.Signature}");
        // Item key of the contract being viewed, used only when a signature is present.
        String contractId =(String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
        if (null != signature) {
            // The result of setMinTime is formatted with datetimeToString; if formatting throws
            // ParseException the stack trace is printed and null is stored as the signed date.
            Date todayDate = DateTimeUtil.setMinTime(new Date());
            String todayDateString = null;
            try {
                todayDateString = DateTimeUtil.datetimeToString(todayDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}",
                                          todayDateString);
            // A fresh data control is created per call, and the false flag is passed unchanged to
            // the copy.
            CGBaseDataControl baseDataControl = new CGBaseDataControl();
            baseDataControl.copyContractSignatureToAttachment(contractId, false);

        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Sets the page-flow displayValidation flag to "false" when the start date is strictly before
     * the end date and "true" otherwise, including equal dates; when either date string is empty
     * the flag keeps its previous value.
     */
    public void contractEndDateValChange(ValueChangeEvent valueChangeEvent) {
        String LOG_METHOD = "contractEndDateValChange()";
        Object startDateObj =
            AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__StartDate_c.inputValue}");
        String startDate = (startDateObj != null) ? startDateObj.toString() : "";
        Object endDateObj =
            AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__EndDate_c.inputValue}");
        String endDate = (endDateObj != null) ? endDateObj.toString() : "";
        Date start = null;
        Date end = null;
        // Parses only a non-empty start string, trying the plain format and then the zulu format
        // in GMT; if both fail, start stays null.
        if (!"".equals(startDate) || !startDate.isEmpty()) {
            try {
                start = DateTimeUtil.dateTimeFormat.parse(startDate);
            } catch (Exception exp) {
                try {
                    CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, exp);
                    DateTimeUtil.zuluTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    start = DateTimeUtil.zuluTimeFormat.parse(startDate);
                } catch (Exception e) {
                 CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD, e);
            }
             }
            }
        // Same two-format parse for the end date, leaving end null if neither format matches.
        if (!"".equals(endDate) || !endDate.isEmpty()) {
            try {
                end = DateTimeUtil.dateTimeFormat.parse(endDate);
            } catch (Exception exp) {
                try {
                    DateTimeUtil.zuluTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    end = DateTimeUtil.zuluTimeFormat.parse(endDate);
                } catch (Exception exc) {
                 CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD, exc);
                }
            }
        }
        // Example: a start one day after the end sets the flag to "true", which makes
        // commitContractEdit skip the commit.
        if (!startDate.isEmpty() && !endDate.isEmpty()) {
            if (start.before(end)) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.displayValidation}",
                                              "false");
            } else {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.displayValidation}",
                                              "true");
            }
        }
    }

    /**
     * Returns "back" only after the commit method binding runs without throwing; returns an empty
     * string when a required field is missing, the validation flag is "true", or the commit
     * throws.
     */
    public String commitContractEdit() {
        String action = "";
        String check = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.displayValidation}");
        String contractName = (String)AdfmfJavaUtilities.getELValue("#{bindings.RecordName.inputValue}");
        // These casts expect the bindings to hold String values.
        String cStartDate = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__StartDate_c.inputValue}");
        String cEndDate = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__EndDate_c.inputValue}");
        String currencyCode = (String)AdfmfJavaUtilities.getELValue("#{bindings.CurrencyCode.inputValue}");
        String settlementInteral = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__SettlementScheduleInterval_c.inputValue}");
        String pickerId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.pickedId}");
        // A missing flag is treated as "false", so a page where the date check never ran can still
        // commit.
        if (check == null) {
            check = "false";
        }
        // The required fields are name, start, end, currency and settlement interval.
        if ((null != contractName && !contractName.isEmpty()) && (null != cStartDate && !cStartDate.isEmpty()) && (null != cEndDate && !cEndDate.isEmpty()) && (null != currencyCode && !currencyCode.isEmpty()) && (null != settlementInteral && !settlementInteral.isEmpty()) && !check.isEmpty() && !"true".equals(check)) {
           try{
               // EL context against which the chosen commit method expression is invoked with no
               // arguments.
               MafElContext adfELContext = (MafElContext)AdfmfJavaUtilities.getELContext();
               MethodExpression me = null;
               // Contracts opened from a template picker are committed through the template binding
               if (pickerId == null) {
                    me =
                            AdfmfJavaUtilities.getMethodExpression("#{bindings.commitContractDetail.execute}",
                                                                   Object.class,
                                                                   new Class[] { });
                 } else {
                     me =
                             AdfmfJavaUtilities.getMethodExpression("#{bindings.commitContractTemplate.execute}",
                                                                    Object.class,
                                                                    new Class[] { });
                 }
            // Runs the bound commit; the "back" outcome is set only if it returns normally.
            me.invoke(adfELContext, new Object[] { });
                action = "back";
        } catch  (Exception ex) {
        // An exception from lookup or invoke is swallowed and the empty action is returned, so
        // navigation stays on the page.
        return action;
         }
    }
     // Reached when validation fails or the commit succeeds, returning "" or "back" respectively.
     return action;
    }
}
