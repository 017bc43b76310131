package oracle.apps.crm.vertical.cg.ui.bean.scripting;

import java.io.InputStream;
import java.util.Properties;

import oracle.adfmf.util.Utility;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.scripts.api.EventContext;
import oracle.apps.mobile.scripts.exception.EventHandlerException;

/**
 * Implementation of the <code>EventContext</code> interface. 
 */
public class CGEventContextImpl implements EventContext{
	
    /**
     * The runtime class is used as the logging source, so subclasses log under their own name.
     */
    private final Class LOG_CLASS = getClass();
	
    private String operation;
    private Properties featureTypeMap = new Properties();
    private String shapedType;

    private static final String FEATURE_TYPE_PROP_FILE = ".adf/META-INF/featureTypeMap.properties".intern();
    
    /**
     * The shaped type is set before the map loads; when it is not null it overrides the mapped
     * type for non-query operations.
     */
    public CGEventContextImpl(String inputShapedType) {
        super();
        setShapedType(inputShapedType);
        loadFeatureTypeMap();
    }

    public CGEventContextImpl() {
        super();
        loadFeatureTypeMap();
    }
	 
    public void loadFeatureTypeMap() {
        final String LOG_METHOD = "loadFeatureTypeMap()";
        try {

            // The map file is read from the active storage directory on disk rather than the
            // classpath; if the stream is null the map stays empty and every lookup falls back to
            // the Master or Detail suffix.
            InputStream is =    Utility.getResourceAsStreamFromDisk(Utility.getStorageLocations().getActiveDirectory()+"/" + FEATURE_TYPE_PROP_FILE);
            
            if (is != null) {
                featureTypeMap.load(is);
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }
    
    /**
     * Returns the type that represents an operation on a feature.  For example, load the list of invoices, or delete 
     * a specific record from the collection.
     * @param featureName  the feature name, used as the prefix of the lookup key in the feature type map
     * @param operation the operation performed on the feature, for example OPERATION_QUERY
     * @return String value showing type
     * @throws EventHandlerException
     */
    @Override
    public String getTypeForOperationOnFeature(String featureName, String operation) throws EventHandlerException {
        // A shaped type, when set, applies to every operation except queries
        if((!"OPERATION_QUERY".equals(operation)) && (getShapedType() != null)) {
            return getShapedType();
        }
        else {
            // The lookup key is the feature name and operation joined by a dot, for example
            // "Invoice" and "OPERATION_QUERY" give "Invoice.OPERATION_QUERY"; a null feature name
            // throws here.
            final String propKey = featureName.concat(".").concat(operation);
            if (this.featureTypeMap.containsKey(propKey)) {
                return this.featureTypeMap.getProperty(propKey);
            } 
            else {
                // With no mapped entry, a query resolves to the feature name plus "Master", so
                // "Invoice" gives "InvoiceMaster".
                if ("OPERATION_QUERY".equals(operation)) {
                    return featureName + "Master";
                } else {
                    // It has to be a detail
                    return featureName + "Detail";
                }
            }
        }
    }

    /**
     * Same lookup as getTypeForOperationOnFeature but ignores any shaped type, so it always
     * consults the map and its Master or Detail fallback.
     */
    public String getTypeForOperationOnFeatureFromFile(String featureName, String operation) throws EventHandlerException {
        final String propKey = featureName.concat(".").concat(operation);
        if (this.featureTypeMap.containsKey(propKey)) {
            return this.featureTypeMap.getProperty(propKey);
        } 
        else {
            // Without a map entry, a query gives the feature name plus "Master" and any other
            // operation gives the feature name plus "Detail".
            if ("OPERATION_QUERY".equals(operation)) {
                return featureName + "Master";
            } else {
                // It has to be a detail
                return featureName + "Detail";
            }
        }
    }

    /**
     * Retrieve the operation for the current context 
     */
    @Override
    public String getOperation() {
        return operation;
    }

    /**
     * Set the operation for the current context 
     */
    @Override
    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setShapedType(String shapedType) {
        this.shapedType = shapedType;
    }

    public String getShapedType() {
        return shapedType;
    }
}
