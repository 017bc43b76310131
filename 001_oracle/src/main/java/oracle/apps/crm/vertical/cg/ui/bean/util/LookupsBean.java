/*
 * Reads the cg.properties file from the app's active storage directory, turns the comma-separated
 * "lookups" value into an OR-joined string and stores it in applicationScope.allLookups. Any
 * failure is logged rather than thrown.
 */
package oracle.apps.crm.vertical.cg.ui.bean.util;

import java.io.FileReader;
import java.util.Properties;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.Utility;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;

public class LookupsBean {
    
    private static final String CG_CONFIG = ".adf/META-INF/cg.properties";
    
    public static void setLookupCodeParams() {
        final String LOG_METHOD = "setLookupCodeParams()";
        try{
                    
            // The path is built from the storage location's active directory at call time, not
            // from the classpath.
            final String cgPropsAbsolutePath = Utility.getStorageLocations().getActiveDirectory() + "/" + CG_CONFIG;
            final Properties cgProps = new Properties();
            final FileReader fileReader = new FileReader(cgPropsAbsolutePath);
            cgProps.load(fileReader);
                                    
            // If the key is absent, getProperty returns null and the replace below throws; the
            // catch then logs it and allLookups is left unchanged.
            String lookupsList = cgProps.getProperty("lookups");
            // For example "A,B,C" becomes "A OR B OR C".
            lookupsList = lookupsList.replace(",", " OR ");
            
            CommonLoggingUtils.logInfo(LookupsBean.class, LOG_METHOD, "lookupsList: "+lookupsList);
            
            AdfmfJavaUtilities.setELValue("#{applicationScope.allLookups}", lookupsList);
        }
        catch(Exception e){
            CommonLoggingUtils.logException(LookupsBean.class, LOG_METHOD, e);
        }

    }
    
    
}
