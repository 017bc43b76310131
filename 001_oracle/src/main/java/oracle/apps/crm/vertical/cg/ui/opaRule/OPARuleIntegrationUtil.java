/*
 * Static helpers for the OPA input writer. They map logical object names to resource IDs and
 * shaped type names, check the shared TypeLibrary for a named parent query on a type, and hold the
 * policy model timezone in a static field.
 */
package oracle.apps.crm.vertical.cg.ui.opaRule;

import java.util.Map;

import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.UnknownTypeException;
import oracle.apps.mobile.persistence.adfbc.AdfBCQuery;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;

public class OPARuleIntegrationUtil {
    /**
     * The type library singleton is fetched once when the class loads.
     */
    private static TypeLibrary tlib = TypeLibrary.getInstance();
    /**
     * Shared by all callers. Each new writer's constructor overwrites it.
     */
    public static String policyModelTimezone;

    /**
     * Check if AdfBC type has query with provided parent name
     * @param typeName
     * @param parent
     * @return
     */
    protected static boolean hasParentQuery(String typeName, String parent) {
        final String LOG_METHOD = "hasParentQuery()";
        // Stays false for an unknown type, a non-AdfBC type, a missing query map or a missing key.
        // Exceptions are logged, not thrown.
        boolean hasQuery = false;
        try {
            TypeDefinition typeDef = tlib.getTypeDefinition(typeName);
            if (typeDef instanceof AdfBCTypeDefinition) {
                AdfBCTypeDefinition adfbcDef =
                    (AdfBCTypeDefinition)typeDef;

                Map<String, AdfBCQuery> queryMap =
                    adfbcDef.getQueryMap();
                // Query map keys are parent resource IDs, which is why callers pass
                // getResourceId(parent).
                if (queryMap != null &&
                    queryMap.containsKey(parent))
                    hasQuery = true;
            }
        } catch (UnknownTypeException ute) {
            CommonLoggingUtils.logException(OPARuleIntegrationUtil.class, LOG_METHOD, ute);
        }catch(Exception ex){
            CommonLoggingUtils.logException(OPARuleIntegrationUtil.class, LOG_METHOD, ex);
        }
        return hasQuery;
    }

    /**
     * Get Resource ID from Logical name of the object
     *
     * @param objectName Logical name of the object
     * **/
    protected static String getResourceId(String objectName){
        String resourceId = "";
        // Only Account maps to Organization and only Contact maps to Person. Every other name is
        // returned as is. A null name throws from the switch.
        switch(objectName){
            case "Account":
                resourceId = "Organization";
                break;
            case "Contact":
                resourceId = "Person";
                break;
            default:
                resourceId = objectName;
        }
        return resourceId;
    }

    /**
     * Get the Shaped Type name from logical name of the object
     *
     * @param objectName Logical name of the object
     * **/
    protected static String getShapedType(String objectName) {
        String shapedType = "";
        String resourceId = getResourceId(objectName);
        // Matches on the resource ID. For example Account gives OrganizationMaster and
        // __ORACO__InvoiceDSD_c gives __ORACO__InvoiceDSD_cDetail. __ORACO__OrderLStatusDSD_c maps
        // to a fixed name, and everything else gets "Master" appended.
        switch (resourceId) {
        case "__ORACO__OrderLStatusDSD_c":
            shapedType = "__ORACO__OrderLineStatusDSD_cMaster";
            break;
        case "__ORACO__AccountTaskDetails_c":
        case "__ORACO__InvoiceDSD_c":
            shapedType = resourceId + "Detail";
            break;
        default:
            shapedType = resourceId + "Master";
        }
        return shapedType;
    }


    public static void setPolicyModelTimezone(String policyModelTimezone) {
        OPARuleIntegrationUtil.policyModelTimezone =
                policyModelTimezone;
    }

    public static String getPolicyModelTimezone() {
        return policyModelTimezone;
    }
}
