package oracle.apps.crm.mobile.model.restApiSupport;

import java.util.ArrayList;
import java.util.regex.Pattern;

import oracle.adfmf.framework.ApplicationInformation;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.ADFMobileLogger;

public class RestApiVersionHandler {
  private static oracle.apps.mobile.util.ADFMobileLogger logger =
            ADFMobileLogger.createLogger(RestApiVersionHandler.class);
    private static final String HREF_SUBSTRING = "\"href\":";
    private static final String RESOURCES_SUBSTRING = "resources/";
    private static final String USER_SETTINGS_SUBSTRING = "/userSettings";

    public RestApiVersionHandler() {
    }

    public static boolean isRestApiLessThanR13(String restApiVersion) {
      boolean result = false;
      // The version must have at least two dot-separated parts, and the second must be numeric.
      // Otherwise parseVersion throws.
      if (!restApiVersion.isEmpty() && !restApiVersion.equals("") && !restApiVersion.equals(null)) {
            int versionNumber = parseVersion(restApiVersion);
            if (versionNumber < 13) 
                result = true;
        } 
        return result;
    }

    private static int parseVersion(String version) {
        String[] array = version.split(Pattern.quote("."));
        return Integer.parseInt(array[1]);
    }

	// linksObject is the following structure:
	//{"links":
	//[{"rel":"describedby","href":".../crmRestApi/common/resources/latest/userSettings"},
	//{"rel":"help","href":".../crmRestApi/common/resources/latest/help"},
	//{"rel":"canonical","href":".../crmRestApi/common/resources/latest/userSettings"},
	//{"rel":"self","href":".../crmRestApi/common/resources/latest/userSettings"},
	//{"rel":"publicSharedNotes","href":".../crmRestApi/common/resources/latest/userSettings/publicSharedNotes"},
	//{"rel":"privateSharedNotes","href":".../crmRestApi/common/resources/latest/userSettings/privateSharedNotes"},{"rel":"preferences","href":".../crmRestApi/common/resources/latest/userSettings/preferences"},{"rel":"savedSearch","href":".../crmRestApi/common/resources/latest/userSettings/savedSearch"},
	//{"rel":"Checkout","href":".../crmRestApi/common/resources/latest/userSettings/Checkout"}]}

    public static String fetchRestApiVersion(UserSettingsBean userSettingsBean) {
      // Stays null when there are no links or no href attribute, and callers then receive null.
      String restVersion = null;
     
      //get the links Array from user settings.
      Object linksObject = userSettingsBean.get("links");
      
        if (null != linksObject) {
            ArrayList<String> linksArray = (ArrayList<String>) linksObject;
            
            for (int i = 0; i < linksArray.size(); i++) {
                //get the current link entry
                String link = linksArray.get(i);
                if (link != null) {
                  // tokenize the substring into array based on comma separated tokens...
                  String[] linkAttributes = link.split(",");

                  for (int j = 0; j < linkAttributes.length; j++) {
                    //get the href object to extract the rest version.
                    String linkAttribute = linkAttributes[j];

                    //Find the attribute that holds the REST API version
                    if (linkAttribute.startsWith(HREF_SUBSTRING) &&
                        linkAttribute.length() > HREF_SUBSTRING.length()) {
                      String linkHrefValue =
                        linkAttribute.substring(HREF_SUBSTRING.length());
                      //need to find the tokens after and before "resources"
                      // return the version which should be found between "resources/" and "/userSettings"
                      restVersion = getRESTVersionFromLinkHrefValue(linkHrefValue);

                      // Returns on the first href found, even if no version could be extracted
                      // from it. Later links are never examined.
                      return restVersion;
                    }
                  }
                }
            }
        } 
      return restVersion;
    }

    /**
     * Get the REST version from the linkHrefValue.
     * Searches the linkHrefValue for the substring expressed by the constant RESOURCES_SUBSTRING.
     * check to ensure it is found and then takes the string up to the user settings substring.  
     * @param linkHrefValue A string in the format ....RESOURCES_SUBSTRING[rest.version]USER_SETTINGS_SUBSTRING
     * @return The REST API version
     */
    private static String getRESTVersionFromLinkHrefValue(String linkHrefValue) {
        String version = null;
        if (null != linkHrefValue) {
            int resourcesIndex = linkHrefValue.indexOf(RESOURCES_SUBSTRING);
            // Uses the first occurrence of "/userSettings". In the links shown, that occurrence
            // follows the version segment.
            int userSettingsIndex = linkHrefValue.indexOf(USER_SETTINGS_SUBSTRING);
            // Both markers must be present, and there must be at least one character between them.
            // Otherwise the result is null. For example, ".../resources/latest/userSettings" gives
            // "latest", which parseVersion cannot turn into a number.
            if ((resourcesIndex > 0) &&  (userSettingsIndex > 0) && 
                    ((resourcesIndex + RESOURCES_SUBSTRING.length()) < userSettingsIndex)) {
                logger.info("getRESTVersionFromLinkHrefValue returning: " + linkHrefValue.substring(resourcesIndex + 
                                                                                                    RESOURCES_SUBSTRING.length(), 
                                                                                                    userSettingsIndex));
                version = linkHrefValue.substring(resourcesIndex + RESOURCES_SUBSTRING.length(), userSettingsIndex);
            }
        }
        return version;
    }/**
     * Returns true if the REST API version is 13.1808 or above
     * @return
     */
    public static boolean isRestApiR131808orAbove() {
        //get the REST version from the App bean.      
        //extract the version numbers...
        //parse the string at "."  NOTE THE del is "." which is special and needs to be quoted
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        String restApiVersion = fetchRestApiVersion(userSettingsBean);
        // Expects at least four dot-separated numeric parts. A null version or fewer parts gives
        // false; a non-numeric part throws below.
        String[] array = null != restApiVersion ? restApiVersion.split(Pattern.quote(".")) : null;
        if (null == array || array.length < 4) {
            return false;
        }
        int release = Integer.parseInt(array[1]);
        int relversion = Integer.parseInt(array[2]);
        int version = Integer.parseInt(array[3]);
        if (release > 13 || (release == 13 && (relversion > 18 || (relversion == 18 && version >= 8)))) {
            return true;
        }
        return false;
    }
   
    public static boolean isRestApiR131805orAbove(){
    final String LOG_METHOD = "isRestApiR131805orAbove()";
      CommonLoggingUtils.logMethodEntry(RestApiVersionHandler.class,"isRestApiR131805orAbove()");
   
      //get the REST version from the App bean.      
  
      //extract the version numbers...
      //parse the string at "."  NOTE THE del is "." which is special and needs to be quoted
      UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
      String restApiVersion = fetchRestApiVersion(userSettingsBean);
       
       // A version with fewer than four parts sets the flag to "N" instead of throwing.
       String[] array = null != restApiVersion ? restApiVersion.split(Pattern.quote(".")) : null;
       
      if(null != array && array.length >= 4){
       int release = Integer.parseInt(array[1]);
       int relversion = Integer.parseInt(array[2]); 
       int version = Integer.parseInt(array[3]);
       
       CommonLoggingUtils.logSevere(RestApiVersionHandler.class,"isRestApiR131805orAbove()",restApiVersion);
          
        if(release > 13 || (release == 13 && (relversion > 18 || (relversion == 18 && version >= 5)))){                                  
     
        CommonLoggingUtils.logSevere(RestApiVersionHandler.class,"isRestApiR131805orAbove()","Rest API Verison is Rel 13 1805 and above.");                                     
            
            // Publishes the result as an application-scope EL value. Pages can read it without
            // repeating the check.
            AdfmfJavaUtilities.setELValue("#{applicationScope.RestApiR131805orAbove}", "Y");
            return true;
        }
      }
          
                        
     AdfmfJavaUtilities.setELValue("#{applicationScope.RestApiR131805orAbove}", "N");       
     return false;
       
    }
    
    public static boolean isRestApiR131901orAbove(){
      final String LOG_METHOD = "isRestApiR131901orAbove()";
    CommonLoggingUtils.logMethodEntry(RestApiVersionHandler.class,"isRestApiR131901orAbove()");
    
      // Reads the application's own version, not the REST version taken from user settings.
      ApplicationInformation appInfo = AdfmfContainerUtilities.getApplicationInformation();
    
    //get the version from the application information.
      String restApiVersion =     appInfo.getVersion();
          
    //extract the version numbers...
    //parse the string at "."  NOTE THE del is "." which is special and needs to be quoted

     String[] array = restApiVersion.split(Pattern.quote("."));
     int release = Integer.parseInt(array[1]);
     int relversion = Integer.parseInt(array[2]); 
     int version = Integer.parseInt(array[3]);
  
     if (release > 13 || (release == 13 && relversion > 19) || (release == 13 && relversion >= 19 && version >= 1) )                    
     {
        CommonLoggingUtils.logSevere(RestApiVersionHandler.class,"isRestApiR131901orAbove()","Rest API Verison is Rel 13 1901 or above.");                     
        return true;
     }
                   
     CommonLoggingUtils.logSevere(RestApiVersionHandler.class,"isRestApiR131901orAbove()","Rest API Verison is NOT Rel 13 1901 or above.");
         
     return false;
    
    }
}
