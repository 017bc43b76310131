/*
 * Decides from the logged-in user's role text and security privileges how service-request partner
 * details are shown. Each role check reads the "UserRoles" value from the UserSettingsBean
 * singleton and tests it by substring, so a role code only has to appear somewhere in that text.
 * The three static isLoggedIn checks feed getRoleBasedFlag and getRoleBasedComponentType.
 * getObjectBasedComponentType instead goes through getUserAccessValue and the security context. No
 * state is kept between calls apart from the logger.
 */
package oracle.apps.crm.mobile.ui.bean.serviceRequest;

import java.util.logging.Level;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.ADFMobileLogger;

public class SRPartnerBean {
    private static ADFMobileLogger logger =
        ADFMobileLogger.createLogger(SRPartnerBean.class);
    /**
     * These are the two values the component-type getters below return.
     */
    private static final String TYPE_VIEW_LINK_WITH_AVATAR = "viewLinkWithAvatar";
    private static final String TYPE_TEXT = "text";


    public SRPartnerBean() {
        super();
    }

    /**
     * Returns whatever is stored under "UserRoles". A value that is not a String throws
     * ClassCastException here, which the static checks below catch.
     */
    public static String getLoggedInUserRoles() {
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        return (String)userSettingsBean.get("UserRoles");
        
    }

    // Justify if logged in user is partner user.
    public boolean getPartnerUserFlag() {
        // Null roles leave this false. The test is a plain substring match on "PARTNER", so roles
        // text that contains "ORA_SVC_SR_PARTNER_USER" also counts as a partner.
        boolean isPartnerUser = false;
        String loggedInUserRoles = getLoggedInUserRoles();
        if (null != loggedInUserRoles) {

            if (loggedInUserRoles.contains("PARTNER")) {
                isPartnerUser = true;
            } else {
                isPartnerUser = false;
            }
        }
        return isPartnerUser;
    }

    // Justify if logged in user is channel user.
    public boolean getChannelUserFlag() {
        // Uses the same substring rule with "CHANNEL": null roles give false, and text that
        // contains "ORA_SVC_SR_CHANNEL_USER" gives true.
        boolean isChannelUser = false;
        String loggedInUserRoles = getLoggedInUserRoles();
        if (null != loggedInUserRoles) {

            if (loggedInUserRoles.contains("CHANNEL")) {
                isChannelUser = true;
            } else {
                isChannelUser = false;
            }
        }
        return isChannelUser;
    }


    /**
     * Unlike the flag getters, a null roles value, or any exception while reading it, counts as a
     * sales partner and returns true. Otherwise the result is true only if one of the three
     * partner job codes appears in the text.
     */
    public static boolean isLoggedInUserSalesPartner() {
        try {
            String loggedInUserRoles = getLoggedInUserRoles();
            if (null == loggedInUserRoles) {
                return true;
            } else if (loggedInUserRoles.contains("ORA_ZPM_PARTNER_SALES_REPRESENTATIVE_JOB")  ||
                       loggedInUserRoles.contains("ORA_ZPM_PARTNER_SALES_MANAGER_JOB")         ||
                       loggedInUserRoles.contains("ORA_ZPM_PARTNER_ADMINISTRATOR_JOB")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Follows the same rules as the sales check, but tests one service partner role code; null
     * roles or an exception give true.
     */
    public static boolean isLoggedInUserServicePartner() {
        try {
            String loggedInUserRoles = getLoggedInUserRoles();
            if (null == loggedInUserRoles) {
                return true;
            } else if (loggedInUserRoles.contains("ORA_SVC_SR_PARTNER_USER")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Follows the same pattern for the service channel role code.
     */
    public static boolean isLoggedInUserServiceChannel() {
        try {
            String loggedInUserRoles = getLoggedInUserRoles();
            if (null == loggedInUserRoles) {
                return true;
            } else if (loggedInUserRoles.contains("ORA_SVC_SR_CHANNEL_USER")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return true;
        }
    }

   
        public boolean getRoleBasedFlag() {
            boolean partnerChannelFlag = false;
            try {
                boolean isSalesPartnerUser = isLoggedInUserSalesPartner();
                boolean isServicePartnerUser = isLoggedInUserServicePartner();
                boolean isServiceChannelUser = isLoggedInUserServiceChannel();
                // The flag is true when at least one of the three checks holds. Each check returns
                // true on null roles, so a user with no stored roles also gets true.
                if((isSalesPartnerUser==false) && (isServicePartnerUser==false) && (isServiceChannelUser==false))
                {
                    partnerChannelFlag = false;
                }
                else
                {
                    partnerChannelFlag = true;
                }
            } catch(Exception e) {
                if (logger.isLoggable(Level.WARNING))
                    logger.warning(e.toString());
            }

        return partnerChannelFlag;
    }
    
    /**
     * If any of the three checks is true the result is "text", and if none is,
     * "viewLinkWithAvatar". Missing roles therefore give "text", and the catch also falls back to
     * "text".
     */
    public String getRoleBasedComponentType() {
            try {
                boolean isSalesPartnerUser = isLoggedInUserSalesPartner();
                boolean isServicePartnerUser = isLoggedInUserServicePartner();
                boolean isServiceChannelUser = isLoggedInUserServiceChannel();
                if(isSalesPartnerUser || isServicePartnerUser || isServiceChannelUser)
                {
                    return TYPE_TEXT;
                }
                else
                {
                    return TYPE_VIEW_LINK_WITH_AVATAR;
                }
            } catch(Exception e) {
                if (logger.isLoggable(Level.WARNING))
                    logger.warning(e.toString());
            }

        return TYPE_TEXT;
        }

    /**
     * Return the security access value for the given operation on the given
     * object; always "true" in demo mode
     *
     * @return String
     */
    public String getUserAccessValue(String operation, String object) {
        // This is the default when the security context has no value for the privilege, so an
        // unresolved privilege renders as granted.
        String render = "true";

        //get the demo mode setting from workspace setting page
        String demoMode =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.isInDemoMode}");
        // Only the exact text "true" turns on demo mode. Null or any other value goes on to the
        // privilege check.
        if (demoMode != null && "true".equals(demoMode)) {
            return "true";
        }

        //now get the granted privilege for the operation on the object
        String securityExp =
            "#{securityContext.userGrantedPrivilege['RestServiceResourceType:" +
            operation + ":" + object + "']}";
        // The expression names the privilege as "RestServiceResourceType:operation:object"; for
        // example, ("get", "resources") looks up 'RestServiceResourceType:get:resources'.
        String securityAccess =
            (String)AdfmfJavaUtilities.getELValue(securityExp);
        if (securityAccess != null) {
            render = securityAccess;
        }
        return render;
    }

    /**
     * Based on security rules, return the component type depending on whether
     * the user has get access to the resources Rest service.
     *
     * @return String
     */
    public String getObjectBasedComponentType() {
        
        // getUserAccessValue never returns null, so this comparison is safe from a null value.
        // Exactly "true" gives the linked type, and "false" or any other text gives plain text.
        String renderValue = getUserAccessValue("get", "resources");
        if(renderValue.equals("true"))
        {
            return TYPE_VIEW_LINK_WITH_AVATAR;
        }
        else
        {
            return TYPE_TEXT;
        }
      
    }
}
