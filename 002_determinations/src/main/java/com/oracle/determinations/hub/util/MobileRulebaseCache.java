/*
 * Keeps one shared cache of activated rulebases, keyed by rulebase name, along with each
 * rulebase's activated version, its endpoint type and, for RightNow rulebases, a connector data
 * mapping. getRulebase, getEndpointType and getDataMapping hold the instance lock and call
 * checkExistenceAndVersion first. That method asks the deployment service for the activated
 * version and, when the name is absent or the version differs, clears all four map entries and
 * reloads the rulebase through addRulebaseToCache. A load upgrades the rulebase bytes, builds an
 * InterviewRulebase, reads the endpoint type from rulebase-mapping.xml and, for RightNow, imports
 * the full mapping. The deployment service and Connect API version are read once, when the
 * instance is built.
 */
package com.oracle.determinations.hub.util;

import com.oracle.determinations.connector.core.servicecloud.audit.VelocityEngine;
import com.oracle.determinations.connector.core.servicecloud.mapping.MappingReader;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.FilesContainerWithZip;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.RulebaseIdentifier;
import com.oracle.determinations.upgrade.RulebaseUpgrader;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class MobileRulebaseCache {
    private static final Logger log = Logger.getLogger(MobileRulebaseCache.class);

    /**
     * These two values are the only endpoint-type attributes accepted at load; any other value
     * makes addRulebaseToCache throw IllegalArgumentException.
     */
    public static final String RIGHTNOW_ENDPOINT_TYPE = "RightNow";
    public static final String WEB_SERVICE_ENDPOINT_TYPE = "WebService";

    /**
     * Created lazily by getInstance and cleared by shutdown; both are static synchronized, so they
     * lock on the class.
     */
    private static MobileRulebaseCache INSTANCE;
    // TBD: Right now, we use a simple Map, should use a more fancy caching scheme at some point.
    private Map<String, InterviewRulebase> m_Rulebases; // Maps rulebase names to rulebases
    /**
     * Holds the activated version id read at the end of each load, and shares its keys with
     * m_Rulebases because both are put and removed together.
     */
    private Map<String, Integer> m_Versions; // Maps rulebase names to versions
    /**
     * Has no entry for a rulebase without rulebase-mapping.xml, so getEndpointType returns null
     * for it.
     */
    private Map<String, String> m_EndpointTypes; // Maps rulebase names to endpoint types (currently either "RightNow" or "WebService")
    private Map<String, ConnectorMapping> m_DataMappings; // Maps rulebase names to data mappings (for RightNow rulebases only)
    private DeploymentService m_DeploymentService;
    private VelocityEngine m_VelocityEngine;
    /**
     * Read once in init and passed to MappingReader.importMapping for every RightNow mapping.
     */
    private String apiVersion;


    private MobileRulebaseCache() {
        init();
    }

    private void init() {
        log.debug("Starting mobile cache service");
        m_Rulebases = new HashMap<>();
        m_Versions = new HashMap<>();
        m_EndpointTypes = new HashMap<>();
        m_DataMappings = new HashMap<>();

        // ServiceLocator must already be usable when the first getInstance call builds the cache.
        m_DeploymentService = ServiceLocator.getInstance().getDeploymentService();
        try {
            // A storage failure becomes IllegalStateException. The constructor then throws,
            // INSTANCE stays null, and the next getInstance call tries again.
            apiVersion = ServiceLocator.getInstance().getConfigPropertyService().getOSvC_ConnectApiVersionString();
        } catch (HubStorageException ex) {
            throw new IllegalStateException("Could not determine required API version", ex);
        }

        m_VelocityEngine = new VelocityEngine();
    }

    /**
     * After this runs, the next getInstance call builds a new cache with empty maps and reads the
     * API version again.
     */
    public static synchronized void shutdown()
    {
        if (null != INSTANCE) {
        }
        INSTANCE = null;
    }

    /**
     * Gets the instance of the mobile rulebase cache, creating it on first use.
     *
     * @return the cache instance
     */
    public synchronized static MobileRulebaseCache getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new MobileRulebaseCache();
        }
        return INSTANCE;
    }

    /**
     * Returns the cached rulebase, reloading it first if it is missing or outdated; permission and
     * runtime exceptions from the deployment service pass through to the caller.
     */
    public synchronized InterviewRulebase getRulebase(String rulebaseName, PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
        checkExistenceAndVersion(rulebaseName, ctx);

        return m_Rulebases.get(rulebaseName);
    }

    public synchronized String getEndpointType(String rulebaseName, PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
        checkExistenceAndVersion(rulebaseName, ctx);

        return m_EndpointTypes.get(rulebaseName);
    }

    public synchronized ConnectorMapping getDataMapping(String rulebaseName, PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
        checkExistenceAndVersion(rulebaseName, ctx);

        return m_DataMappings.get(rulebaseName);
    }

    /**
     * Not synchronized and has no version check. The engine is created once in init and shared by
     * all rulebases.
     */
    public VelocityEngine getVelocityEngine() {
        return m_VelocityEngine;
    }

    /**
     * The maps are not synchronized themselves; callers hold the instance lock through the
     * synchronized public getters, so lookups and reloads do not interleave.
     */
    private void checkExistenceAndVersion(String rulebaseName, PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
        // If the rulebase is not in the cache, or the cached version differs from the activated version,
        // do a (re-)fetch of the rulebase data.
        if (m_Rulebases.containsKey(rulebaseName)) {
            // Every lookup of a cached name costs one deployment-summary call, even when nothing
            // has changed.
            int latestDeploymentVersion =
                    m_DeploymentService.getDeploymentSummary(rulebaseName, ctx).getActivatedVersionId();
            // Example: cached version 3 and activated version 4 trigger a reload, while 4 and 4
            // return the cached entries unchanged.
            if (latestDeploymentVersion != m_Versions.get(rulebaseName)) {
                // Cached rulebase version is outdated, so we do a re-fetch
                removeRulebaseFromCache(rulebaseName);
                // If this load throws, the name has already been removed, so the next lookup
                // attempts a fresh load.
                addRulebaseToCache(rulebaseName, ctx);
            }
        } else {
            // Rulebase not cached, so we add it
            addRulebaseToCache(rulebaseName, ctx);
        }
    }

    /**
     * Example: name "Claims" with version 7 gives the identifier "Claims:7".
     */
    private static RulebaseIdentifier createIdentifier(String name, long versionId) {
        return new RulebaseIdentifier(name + ":" + versionId) ;
    }

    private void addRulebaseToCache(String rulebaseName, PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
        RulebaseData rulebaseData = m_DeploymentService.getActivatedRulebase(rulebaseName, ctx);
        byte[]      upgradedRulebaseData = null;

        try {
            // An upgrade IOException becomes IllegalStateException, naming the rulebase and its
            // version.
            upgradedRulebaseData = RulebaseUpgrader.upgradeRulebaseBytes(rulebaseData.getData());
        } catch ( IOException ex ) {
            throw new IllegalStateException("Error upgrading rulebase " + rulebaseData.getName() + " (" + rulebaseData.getVersion() + ")", ex);
        }

        RulebaseIdentifier rulebaseId = createIdentifier(rulebaseName, rulebaseData.getVersion());
        // The same upgraded bytes back the zip container, which is searched for the mapping file,
        // and the InterviewRulebase.
        FilesContainer container = new FilesContainerWithZip(upgradedRulebaseData);
        InterviewRulebase interviewRulebase = new InterviewRulebase(rulebaseId, rulebaseName, new ByteArrayInputStream(upgradedRulebaseData));

        // Grab the endpoint type and, if relevant, the accompanying data mapping
        String dataMappingFile = "rulebase-mapping.xml";
        // Without a mapping file, no endpoint type or data mapping is stored, and only the
        // rulebase and its version are cached.
        if (container.hasFile(dataMappingFile)) {
            // Only the root element's attribute is needed here; the entry is opened again below
            // for a full read.
            XMLWalker walker = new XMLWalker(container.getFileStream(dataMappingFile));
            walker.enterRequiredElement("opa-connector-mapping");
            String endpointType = walker.getAttribute("endpoint-type");
            walker.close();

            // The check runs before anything is put, so an unknown type leaves this load with no
            // map entries.
            if (!(endpointType.equals(RIGHTNOW_ENDPOINT_TYPE) || endpointType.equals(WEB_SERVICE_ENDPOINT_TYPE))) {
                throw new IllegalArgumentException("Unknown endpoint type: " + endpointType);
            }

            m_EndpointTypes.put(rulebaseName, endpointType);

            // For WebService rulebases only the endpoint type is stored.
            if (endpointType.equals(RIGHTNOW_ENDPOINT_TYPE)) {
                // We must retrieve and store the data mapping defined for records/instances.
                InputStream mappingInputStream = container.getFileStream(dataMappingFile);
                ByteArrayOutputStream baos     = new ByteArrayOutputStream();
                byte[]                buffer   = new byte[1024];
                int                   length   = 0;

                try {
                    // Copies the whole mapping entry into memory, 1024 bytes at a time, until read
                    // returns -1.
                    while ((length = mappingInputStream.read(buffer)) != -1) {
                        baos.write(buffer, 0, length);
                    }
                } catch ( IOException ex ) {
                    throw new IllegalStateException("Error reading policy model mapping data");
                }

                ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                // The mapping is resolved against the rulebase just built and the API version read
                // in init.
                ConnectorMapping mapping = MappingReader.importMapping(bais, interviewRulebase.getRulebase(), apiVersion);
                m_DataMappings.put(rulebaseName, mapping);
            }
        }

        // The version stored for later comparison is this activated version id, read after the
        // rulebase data was loaded.
        int version = m_DeploymentService.getDeploymentSummary(rulebaseName, ctx).getActivatedVersionId();
        // The rulebase and version are put last, so a failure earlier in this method leaves the
        // name out of m_Rulebases and the next lookup loads it again.
        m_Rulebases.put(rulebaseName, interviewRulebase);
        m_Versions.put(rulebaseName, version);
    }

    /**
     * Clears all four maps so that an old endpoint type or mapping does not outlive a reload, for
     * example when a new version has no mapping file.
     */
    private void removeRulebaseFromCache(String rulebaseName) {
        m_Rulebases.remove(rulebaseName);
        m_Versions.remove(rulebaseName);
        m_EndpointTypes.remove(rulebaseName);
        m_DataMappings.remove(rulebaseName);
    }
}
