/*
 * Looks up a product group's name by its denormalized id with a single GET on the "salesApi"
 * connection. getProductGroupName hands the id to productGroupRESTRequest, which builds the
 * request, sends it and parses the JSON body into a ProductGroup, and then reads the name from
 * that bean. Each call keeps its own state; only the logger is shared.
 */
package oracle.apps.crm.mobile.ui.bean.serviceRequest;

import java.util.logging.Level;

import oracle.adfmf.framework.api.JSONBeanSerializationHelper;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.maf.api.dc.ws.rest.RestServiceAdapter;
import oracle.maf.api.dc.ws.rest.RestServiceAdapterFactory;

public class ProductRest {
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(ProductRest.class);

    private final static String SALES_API_CONNECTION = "salesApi";
    private final static String PRODUCT_GROUPS_URI = "/catalogProductGroups/";

    /**
     * Protected, so the class is used through its static methods.
     */
    protected ProductRest() {
    }

    /**
     * Returns the name from the parsed record. If the send or the parse failed, the record is the
     * blank default one, so the name comes back null.
     */
    public static String getProductGroupName(String productGroupDenormalizedId) {
        if (logger.isLoggable(Level.INFO))
            logger.info("ProductRest.getProductGroupName for: " + productGroupDenormalizedId);

        ProductGroup productGroup = productGroupRESTRequest(productGroupDenormalizedId);
        if (productGroup != null) {
            String productGroupName = productGroup.getProductGroupName();
            if (logger.isLoggable(Level.INFO))
                logger.info("product group name: " + productGroupName);
            return productGroupName;
        }
        return null;
    }
    
    private static ProductGroup productGroupRESTRequest(String productGroupDenormalizedId) {

        RestServiceAdapter restServiceAdapter =
            RestServiceAdapterFactory.newFactory().createRestServiceAdapter();
        restServiceAdapter.clearRequestProperties();
        restServiceAdapter.setConnectionName(SALES_API_CONNECTION);
        restServiceAdapter.setRequestMethod("GET");
        restServiceAdapter.setRetryLimit(0);
        
        // The id becomes the last path segment; for example, id "123" gives
        // "/catalogProductGroups/123".
        String productGroupURI = PRODUCT_GROUPS_URI + productGroupDenormalizedId;
         restServiceAdapter.setRequestURI(productGroupURI);
        
        if (logger.isLoggable(Level.INFO))
            logger.info("Endpoint: " + restServiceAdapter.getConnectionEndPoint(SALES_API_CONNECTION));
        if (logger.isLoggable(Level.INFO))
            logger.info("URI: " + productGroupURI);
        
        
        // Created before the try, so a failed send or parse still returns this all-default record
        // instead of nothing.
        ProductGroup productGroup = new ProductGroup();

        try {
            String restResponse = restServiceAdapter.send("");
            if (logger.isLoggable(Level.FINE))
                logger.fine("Product Group REST response:" + restResponse);
            productGroup =
                    (ProductGroup)JSONBeanSerializationHelper.fromJSON(ProductGroup.class, restResponse);
            if (logger.isLoggable(Level.INFO))
                logger.info("Product Group: " +productGroup.toString());
            
        } catch (Exception ex) {
            // Any exception from send or fromJSON is logged as a warning and not rethrown, and the
            // caller gets the default record.
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Product Group REST failed: " + ex.getMessage());
        }

        return productGroup;
    }
}
