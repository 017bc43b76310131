/*
 * Builds a demo-mode JSON record for a persistence object. The static entry point picks a concrete
 * subclass from the type definition's name and delegates to it. Each subclass supplies a template
 * name and the logic that fills the record, and can load its JSON template from the app's active
 * storage directory through readTemplate.
 */
package oracle.apps.mobile.persistence.demo;

import java.io.InputStream;
import java.util.ArrayList;

import oracle.adfmf.util.Utility;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.util.ADFMobileLogger;

import org.json.JSONObject;

public abstract class DemoType {
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(DemoType.class);
    public DemoType() {
        super();
    }
    
    /**
     * Precondition: the definition's type name must be one that getType recognises, because any
     * other name yields a null type and the delegation below cannot run.
     */
    public static JSONObject createPersistenceObject(AdfBCTypeDefinition def, PersistenceObject po, ArrayList<String> queryNames, String demoDir) throws Exception {
        DemoType type = getType(def.getTypeName());

        return type.createPersistenceObject(po, queryNames, demoDir);
    }

    
    abstract JSONObject createPersistenceObject(PersistenceObject po, ArrayList<String> queryNames, String demoDir) throws Exception;
    
    /**
     * The path is the active directory, then "/", then dir, then the template name plus ".json",
     * with no separator between dir and the name. So dir must end with "/" itself: with dir
     * "demo/" and template name "X" it reads ".../demo/X.json". Returns null when no stream is
     * found.
     */
    JSONObject readTemplate(String dir) throws Exception {
        InputStream fis = Utility.getResourceAsStreamFromDisk(Utility.getStorageLocations().getActiveDirectory() + "/" + dir + getTemplateName()+".json");
        if (fis != null) {
            return oracle.apps.mobile.util.Utility.readJson(fis);
        }
        return null;
    }
    
    
    
    /**
     * The match ignores case, so "opportunitydetail" also resolves; every other name returns null.
     */
    public static DemoType getType(String type) {
        if ("OpportunityDetail".equalsIgnoreCase(type)) {
            return new DemoOpptyDetailType();
        }
        return null;
    }
    
    
    abstract String getTemplateName();
    
    
    

}
