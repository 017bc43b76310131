/*
 * Builds a default-parameter string for creating a new appointment from the current row of the
 * ActivityIterator binding, and publishes it to pageFlowScope.defaultParamsForCreateAppt. When
 * pageFlowScope.NoApptMessage is set, the row is not read and null is published. Each of eight row
 * attributes is copied into a map only when it is non-null and non-empty. The map is then
 * flattened into key@value pairs separated by semicolons. Any exception is logged, and the publish
 * step is then skipped.
 */
package oracle.apps.crm.vertical.cg.ui.bean.appointment;

import java.util.HashMap;
import java.util.Map;

import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;

public class AppointmentDetailBean {
    private final Class LOG_CLASS = getClass();

    public AppointmentDetailBean() {
        super();
    }

    public void prepareDefaultValuesForCreateAppointment() {
        String LOG_METHOD = "prepareDefaultValuesForCreateAppointment()";
        try {
            String mDefautParameter = null;
            // Any non-null message, even an empty one, skips the row reading and leaves the
            // parameter string null.
            String noApptMsg = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.NoApptMessage}");
            if (null == noApptMsg) {
                HashMap<String, String> mDefaultParamsForCreateAppt =
                    new HashMap<String, String>();
                // The result depends on which activity row is current; attributes are cast to
                // String, so a non-string value throws into the catch below.
                AmxIteratorBinding ib =
                    (AmxIteratorBinding) AdfmfJavaUtilities.getELValue("#{bindings.ActivityIterator}");
                ConcreteJavaMapObject object =
                    (ConcreteJavaMapObject) ib.getCurrentRow();
                String mAccountName =
                    (String) object.getAttribute("AccountName");
                // Each of the eight attributes follows this pattern: null or empty values are
                // skipped, so no key appears with a blank value.
                if (null != mAccountName && !mAccountName.isEmpty()) {
                    mDefaultParamsForCreateAppt.put("AccountName",
                                                    mAccountName);
                }
                String mAccountId =
                    (String) object.getAttribute("AccountId");
                if (null != mAccountId && !mAccountId.isEmpty()) {
                    mDefaultParamsForCreateAppt.put("AccountId",
                                                    mAccountId);
                }

                String mPrimaryContactName =
                    (String) object.getAttribute("PrimaryContactName");
                if (null != mPrimaryContactName &&
                    !mPrimaryContactName.isEmpty()) {
                    mDefaultParamsForCreateAppt.put("PrimaryContactName",
                                                    mPrimaryContactName);
                }

                String mPrimaryContactId =
                    (String) object.getAttribute("PrimaryContactId");
                if (null != mPrimaryContactId &&
                    !mPrimaryContactId.isEmpty()) {
                    mDefaultParamsForCreateAppt.put("PrimaryContactId",
                                                    mPrimaryContactId);
                }

                String mActivityStartDate =
                    (String) object.getAttribute("ActivityStartDate");
                if (null != mActivityStartDate &&
                    !mActivityStartDate.isEmpty()) {
                    mDefaultParamsForCreateAppt.put("ActivityStartDate",
                                                    mActivityStartDate);
                }

                String mActivityEndDate =
                    (String) object.getAttribute("ActivityEndDate");
                if (null != mActivityEndDate && !mActivityEndDate.isEmpty()) {
                    mDefaultParamsForCreateAppt.put("ActivityEndDate",
                                                    mActivityEndDate);
                }

                String mSubject =
                    (String) object.getAttribute("Subject");
                if (null != mSubject && !mSubject.isEmpty()) {
                    mDefaultParamsForCreateAppt.put("Subject",
                                                    mSubject);
                }

                String mLocation =
                    (String) object.getAttribute("Location");
                if (null != mLocation && !mLocation.isEmpty()) {
                    mDefaultParamsForCreateAppt.put("Location",
                                                    mLocation);
                }

                
                // An empty map skips the loop and leaves the string null.
                if (null != mDefaultParamsForCreateAppt &&
                    mDefaultParamsForCreateAppt.size() > 0) {              
                    // Build "key@value" pairs separated by ';'
                    for (Map.Entry<String, String> entry :
                         mDefaultParamsForCreateAppt.entrySet()) {
                        String mKey = entry.getKey();
                        String mValue = entry.getValue();
                        // The first pair gets no leading ';'. For AccountId 101 and Subject Visit
                        // the result is "AccountId@101;Subject@Visit" or the reverse, since
                        // HashMap iteration order is not insertion order.
                        if (null != mDefautParameter) {
                            mDefautParameter += ";" + mKey + "@" + mValue;

                        } else {
                            mDefautParameter = mKey + "@" + mValue;
                        }
                    }
                }
            }
            // Also runs when the message is set, publishing null. An exception earlier skips it,
            // so the previous scope value stays.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.defaultParamsForCreateAppt}",
                                          mDefautParameter);
        } catch (Exception e) {
            // Failures are only logged; the caller gets no signal.
            CommonLoggingUtils.logException(LOG_CLASS,
                                            LOG_METHOD, e);
            
        }
    }

}
