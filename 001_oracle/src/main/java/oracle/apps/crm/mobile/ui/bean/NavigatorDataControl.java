/*
 * Builds the navigation list from the features registered with the container. In demo mode only
 * features whose id starts with the demo prefix are shown; otherwise only the rest are shown. Each
 * feature becomes a Navigator carrying its id, its icon, a display name taken from the resource
 * bundle when one exists, and a group tag. Group tags keep a three-character ordering prefix while
 * the array is sorted, and the prefix is cut afterwards so the page sees plain group names.
 * Creating the data control also reports a successful login to LoginHandler.
 */
package oracle.apps.crm.mobile.ui.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

import oracle.adfmf.framework.FeatureInformation;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.mobile.model.connection.LoginHandler;
import oracle.apps.crm.mobile.ui.bean.settings.Settings;
import oracle.apps.mobile.util.ADFMobileLogger;

public class NavigatorDataControl {
    private static ADFMobileLogger logger =
        ADFMobileLogger.createLogger(NavigatorDataControl.class);
    /**
     * Labels for feature names, keyed by the feature id without the demo prefix; some singular ids
     * are read under plural keys.
     */
    private static ResourceBundle resourceBundle =
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    /**
     * Feature ids starting with this prefix are demo features. The two filter methods split the
     * feature list on it, so every feature lands in exactly one of the two lists.
     */
    public static final String DEMO_FEATURE_PREFIX = "Demo_ZEH_";
    
    public NavigatorDataControl() {
        super();
        
        LoginHandler.loginSuccess();

    }

    public Navigator[] getAllFeatures() {
        Navigator[] navArray =
            new Navigator[AdfmfContainerUtilities.getFeatures().length];
        FeatureInformation[] featureInformation =
            AdfmfContainerUtilities.getFeatures();
        // A new Settings object is asked on each call, so a change of demo mode shows on the next
        // call. The arrays sized above are replaced in both branches.
        if(new Settings().isInDemoMode()) {
            featureInformation = getDemoModeFeature();
            navArray =
                    new Navigator[featureInformation.length];
        } else {
            featureInformation = getApplicationFeature();
            navArray =
                    new Navigator[featureInformation.length];
            
        } ;
        
        for (int i = 0; i < featureInformation.length; i++) {
            FeatureInformation feature = featureInformation[i];
            System.out.println("");
            navArray[i] = new Navigator();
            navArray[i].setFeatureId(feature.getId());
            String tempFeatureId = feature.getId();
            // Strips the prefix so demo features reuse the labels of their normal counterparts,
            // e.g. "Demo_ZEH_Lead" becomes "Lead".
            if (tempFeatureId.contains(DEMO_FEATURE_PREFIX)) {
                tempFeatureId =
                        tempFeatureId.substring(DEMO_FEATURE_PREFIX.length());
            }
            if (resourceBundle.containsKey(tempFeatureId)) {
                // Presence is checked under the singular id, but the label is read under the
                // plural key. For example, "Organization" passes containsKey and its label is then
                // read as "Accounts".
                switch (tempFeatureId) {
                case "Opportunity":
                    tempFeatureId = "Opportunities";
                    break;
                case "Organization":
                    tempFeatureId = "Accounts";
                    break;
                case "Task":
                    tempFeatureId = "Tasks";
                    break;
                case "Partner":
                    tempFeatureId = "Partners";
                    break;
                case "Lead":
                    tempFeatureId = "Leads";
                    break;
                case "ServiceRequest":
                    tempFeatureId = "ServiceRequests";
                    break;
                }
                navArray[i].setFeatureName(resourceBundle.getString(tempFeatureId));
            } else {
                navArray[i].setFeatureName(feature.getName());
            }
                navArray[i].setImage(feature.getIcon());
                // Grouping uses the unstripped id, so a demo feature such as "Demo_ZEH_Task"
                // matches none of the named lists and falls to the last branch as work.
                String featureId = feature.getId();

                if (featureId.equals("Opportunity") ||
                    featureId.equals("Organization") ||
                    featureId.equals("Person") || 

                    featureId.equals("Calendar") || 
                    featureId.equals("Household") ||
                    featureId.equals("Forecast") ||
                    featureId.equals("AroundMe") ||
                    
                    featureId.equals("Lead") ||
                    featureId.equals("Task") ||
                    featureId.equals("CallReport") ||
                    featureId.equals("Appointment") ||
                    featureId.equals("Deal") ||
                    featureId.equals("PartnerProfile") ||
                    
                    
                    featureId.equals("ServiceRequest")
                   ) {
                    navArray[i].setGroupbyAttr("_B_WORK");
                } else if (featureId.equals("Infolet") ||
                           featureId.equals("Analytics")) {
                    navArray[i].setGroupbyAttr("_C_ANALYTICS");
                } else if (featureId.equals("Settings") ||
                           featureId.equals("Logout") ||
                           featureId.equals("ContactsSync") ||
                           featureId.equals("CalendarSync") ||
                           featureId.equals("About") ||
                           featureId.equals("Sandbox") ||
                           featureId.equals("PendingSync") ) {
                    navArray[i].setGroupbyAttr("_D_SETTINGS");
                } else if (featureId.equals("Home")) {
                    navArray[i].setGroupbyAttr("_A_HOME");
                } else {
                    // A feature with an empty id gets no group here and keeps whatever groupbyAttr
                    // the Navigator starts with.
                    if(!featureId.isEmpty()) {
                    navArray[i].setGroupbyAttr("_B_WORK");
                }
                }
            }
        // The group tags still carry their _A_ to _D_ prefixes during the sort. The loop below
        // then cuts the first three characters, so "_C_ANALYTICS" becomes "ANALYTICS".
        Arrays.sort(navArray);
        // Updating the groupbyAttribute with the correct name (removing the initial 3 characters that give the order of features)
        for(int i=0;i<navArray.length;i++) {
            navArray[i].setGroupbyAttr(navArray[i].getGroupbyAttr().substring(3,navArray[i].getGroupbyAttr().length()));
        }
            return navArray;
        }

        /**
         * Method to get the Features only for Demo Mode.
         */
        private FeatureInformation[] getDemoModeFeature() {
            // Reads the full feature list again and keeps only ids starting with the demo prefix,
            // in container order. If none match, the result is a zero-length array and the
            // navigator list is empty.
            FeatureInformation[] featureInformation =
                AdfmfContainerUtilities.getFeatures();
            ArrayList<FeatureInformation> tempFeatureInformation = new ArrayList<FeatureInformation>();
            for (int i = 0; i < featureInformation.length; i++) {
                FeatureInformation feature = featureInformation[i];
                if(feature.getId().startsWith(DEMO_FEATURE_PREFIX))  {
                    tempFeatureInformation.add(feature);
                }
            }
            featureInformation = tempFeatureInformation.toArray(new FeatureInformation[tempFeatureInformation.size()]);
                return featureInformation;
        }
        /**
         * Method to get the Application features. i.e Excluding Demo Mode Features.
         */
        private FeatureInformation[] getApplicationFeature() {
            // Does the same scan as getDemoModeFeature but keeps the ids that do not start with
            // the prefix.
            FeatureInformation[] featureInformation =
                AdfmfContainerUtilities.getFeatures();
            ArrayList<FeatureInformation> tempFeatureInformation = new ArrayList<FeatureInformation>();
            for (int i = 0; i < featureInformation.length; i++) {
                FeatureInformation feature = featureInformation[i];
                if(!feature.getId().startsWith(DEMO_FEATURE_PREFIX))  {
                    tempFeatureInformation.add(feature);
                }
            }
            featureInformation = tempFeatureInformation.toArray(new FeatureInformation[tempFeatureInformation.size()]);
                return featureInformation;
        }

}
