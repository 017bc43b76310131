/*
 * Turns service names into the names a tenant's versions record assigns them. A plain service name
 * gets the base version appended: "opa-hub" with base version R becomes "opa-hub-R", which is then
 * looked up in the versions JSON. When the record has no such key, the composed name itself is
 * returned.
 */
package com.oracle.determinations.util.multitenant;

import com.oracle.determinations.util.json.JSONObject;

/**
 * Holds the names of service accessible within tenant namespaces.
 * 
 */
public class TenantServices {

    private final String baseVersion;

    private final JSONObject versionsObject;

    public TenantServices(String baseVersion, JSONObject versionsObject) {
        this.baseVersion = baseVersion;
        this.versionsObject = versionsObject;
    }

    public String getReleaseName() {
        return baseVersion;
    }

    public String getHubService() {
        return getService("opa-hub");
    }

    private String getService(String service) {
        return getVersionedService(service + "-" + baseVersion);
    }

    public String getVersionedService(String versionedService) {
        // The key doubles as the default, so an unknown name comes back unchanged instead of as
        // null.
        return versionsObject.optString(versionedService, versionedService);
    }


}
