/*
 * Decides whether the analytics subtab is shown for the feature on the current page.
 * getSubtabVisibility works out the active feature from the page context id or from page flow
 * scope, and splits the user's roles out of user settings. It then calls invokeXmlParser, which
 * reloads the report configuration file and rebuilds the shared static visibility map through
 * AnalyticsSubtabXmlParser. The result is the map entry for the active feature, or false.
 */
package oracle.apps.crm.mobile.ui.bean.analytics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

public class AnalyticsSubtabBean
{
  private static ADFMobileLogger logger =
    ADFMobileLogger.createLogger(AnalyticsSubtabBean.class);
  /**
   * Static, so all instances share one map. Each constructor call replaces it, and each
   * getSubtabVisibility call clears and refills it.
   */
  protected static Map<String, Boolean> subtabVisibilityMap;
  /**
   * Last feature resolved from a page context. It is kept across calls as the fallback when
   * neither a page definition suffix nor a page flow value is available.
   */
  private static String activeFeature = "";

  public AnalyticsSubtabBean()
  {
    subtabVisibilityMap = new HashMap<String, Boolean>();
  }

  public boolean getSubtabVisibility()
  {
    String activeContext = AdfmfJavaUtilities.getActiveContextId();
    // Example: AccountTabMasterPageDef gives the feature Account, which is also published to
    // pageFlowScope for later pages in the flow.
    if (activeContext.endsWith("TabMasterPageDef"))
    {
      activeFeature = activeContext.replace("TabMasterPageDef", "");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.activeFeature}",
                                    activeFeature);
    }
    else if (activeContext.endsWith("DetailPageDef"))
    {
      activeFeature = activeContext.replace("DetailPageDef", "");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.activeFeature}",
                                    activeFeature);
    }
    else
    {
      // otherwise reuse the feature stored in pageFlowScope, or store the last known one
      String activeFeatureFromEl =
        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.activeFeature}");
      // Contexts that match neither suffix reuse the page flow value if one is present. Otherwise
      // the last static feature is written back so the flow keeps it.
      if (activeFeatureFromEl != null && !activeFeatureFromEl.isEmpty())
      {
        activeFeature =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.activeFeature}");
      }
      else
      {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.activeFeature}",
                                      activeFeature);
      }
    }

    UserSettingsBean userSettingsBean =
      UserSettingsBean.getInstance(); //get logged in user info
    String userRolesString = (String)userSettingsBean.get("UserRoles");
    List<String> userRoles;
    try
    {
       // Splits on commas and drops surrounding spaces, so Sales Rep , Manager gives Sales Rep and
       // Manager. A missing UserRoles value throws here and falls back to an empty list.
       userRoles = Arrays.asList(userRolesString.split("\\s*,\\s*")); 
    }
    catch(Exception ex)
    {
      userRoles=new ArrayList<String>();
    }    

    // The configuration is reread on every call, so the map reflects the current file and roles.
    invokeXmlParser(userRoles);
    if (subtabVisibilityMap.containsKey(activeFeature) &&
        subtabVisibilityMap.get(activeFeature) != null)
    {
      return subtabVisibilityMap.get(activeFeature);
    }


    return Boolean.FALSE;
  }

  
  private void invokeXmlParser(List<String> userRoles)
  {
    InputStream in = null;
    try
    {
        // Cleared first so entries from an earlier user or file do not survive. If loading fails,
        // the map is left empty or holds only what was parsed before the failure.
        subtabVisibilityMap.clear();
        String config_path="/FARs/ApplicationController/oracle/apps/crm/mobile/ui/bean/analytics/AnalyticsReportsConfiguration.xml";
        
        // Demo mode reads bundled test data instead of the deployed configuration.
        if(Utility.isDemoMode())
          config_path="/.adf/META-INF/testData/analytics/CONTEXTUAL_REPORTS.xml";
        
        in =
          oracle.adfmf.util.Utility.getResourceAsStreamFromDisk(oracle.adfmf.util.Utility.getStorageLocations().getActiveDirectory()+config_path);
                                           
        BufferedReader reader = new BufferedReader(new InputStreamReader(in)); 
        // StringBuilder to read all the content into a single string
        StringBuilder xml = new StringBuilder(1024);
        String line = null;
         // stream the input stream in
        while ((line = reader.readLine()) != null)
        {
            // Line breaks are dropped as the lines are joined into one string.
            xml.append(line);
        }
        // parse the xml
        AnalyticsSubtabXmlParser subtabParser = new AnalyticsSubtabXmlParser();
        subtabParser.parseAnalyticsConfigurationData(xml.toString(),
                                                          subtabVisibilityMap,
                                                          userRoles);
    }
    catch (Exception e)
    {
      // A missing or unreadable file only logs at INFO; with the map left empty, the caller then
      // gets false for every feature.
      if (logger.isLoggable(Level.INFO))
      {
        logger.info("Analytics Config file is not detected.");
      }
    }
    finally
    {
      // Close errors are ignored because the content has already been read or the load has already
      // failed.
      if (in != null)
      {
        try
        {
          in.close();
        }
        catch (Exception ioe)
        {
        }
      }
    }

  }


}
