/*
 * Gives pages the type definitions from TypeLibrary, kept in a static cache shared by all
 * instances until reset() clears it.
 */
package oracle.apps.mobile.ui.bean;

import java.util.Map;

import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.ADFMobileLogger;

/**
 * Holds the type definitions known to the type library, cached after first access.
 */
public class TypeInfoBean {
    
    private static ADFMobileLogger logger =
        ADFMobileLogger.createLogger(TypeInfoBean.class);

    protected static Map<String,TypeDefinition> types = null;
    /**
     * The first call fills the static cache from TypeLibrary; if that returns null, the next call
     * asks again.
     */
    public Map<String,TypeDefinition> getTypes(){
        if(types != null){
            return types; 
        }
        TypeLibrary tlib = TypeLibrary.getInstance();
        types = tlib.getTypes(); 
    
        return types;
    }
    
    
    public static void reset(){
        types = null;
    }


}
