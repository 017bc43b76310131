/*
 * Stand-in for the web platform's choice of a session's data adaptor: a policy model that is connected to
 * a data source carries its data mapping (rulebase-mapping.xml among its files); the mapping's endpoint type
 * picks the connector of 004 (the CRM SOAP connector or the generic web-service connector) and its data
 * source name picks the data service (address, service user, secrets, the version of the protocol a web
 * service speaks) from the platform's configuration.
 */
package com.oracle.determinations.web.platform.controller.local;

import com.oracle.determinations.connector.core.DataAdaptor;
import com.oracle.determinations.connector.core.mapping.XmlMappingConstants;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.ServiceCloudDataAdaptor;
import com.oracle.determinations.connector.core.servicecloud.audit.VelocityEngine;
import com.oracle.determinations.connector.core.servicecloud.mapping.MappingReader;
import com.oracle.determinations.connector.core.webservice.WebServiceDataAdaptor;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.exceptions.DataAdaptorException;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeDataService;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.xml.XMLWalker;

import java.util.Map;

public class DataAdaptorFactory
{
    /** The file of a policy model holding its data mapping. */
    public static final String MAPPING_FILE = "rulebase-mapping.xml";

    /** The version of the web-service connector protocol the platform speaks to a service that names none. */
    public static final String WEB_SERVICE_VERSION = "12.2.13";

    /** A data service that names the version of the web-service connector protocol it speaks. */
    public interface VersionedDataService extends RuntimeDataService
    {
        /** The version, e.g. "12.2.5"; null when the service names none. */
        String getVersion();
    }

    private final Map<String, RuntimeDataService> dataServices;
    private final RuntimeConfigurationProperties configuration;
    private final VelocityEngine velocityEngine = new VelocityEngine();

    /**
     * @param dataServices the data services of the platform, by name
     * @param configuration the runtime configuration (CRM API version, attachment limits...)
     */
    public DataAdaptorFactory(Map<String, RuntimeDataService> dataServices, RuntimeConfigurationProperties configuration)
    {
        this.dataServices = dataServices;
        this.configuration = configuration;
    }

    /**
     * The adaptor for an interview of the policy model, or null when the policy model is not connected.
     *
     * @param startParams the parameters the interview was started with (user token, record to start from...)
     * @throws DataAdaptorException when the mapping names an unknown data service or endpoint type, or the user
     *         can not be authenticated
     */
    public DataAdaptor createDataAdaptor(InterviewRulebase rulebase, Map<String, String> startParams)
    {
        BufferedResource mapping = rulebase.getResourceFile(MAPPING_FILE);
        if (mapping == null)
        {
            return null;
        }
        String endpointType;
        String dataSourceName;
        try (XMLWalker walker = new XMLWalker(mapping.getContent()))
        {
            walker.enterRequiredElement(XmlMappingConstants.OPA_CONNECTOR_MAPPING);
            endpointType = walker.getAttribute(XmlMappingConstants.DATA_SOURCE_TYPE);
            dataSourceName = walker.getAttribute(XmlMappingConstants.DATA_SOURCE_NAME);
        }
        RuntimeDataService dataService = dataServices.get(dataSourceName);
        if (dataService == null)
        {
            throw new DataAdaptorException("No data service named '" + dataSourceName + "' is configured for " + rulebase.getName());
        }
        if (endpointType.equals(XmlMappingConstants.DATA_SOURCE_TYPE_SC))
        {
            ConnectorContext context = new ConnectorContext(
                MappingReader.importMapping(mapping.getContent(), rulebase.getRulebase(), configuration.getOSvCConnectAPIVersion()),
                rulebase, velocityEngine, configuration, dataService);
            return new ServiceCloudDataAdaptor(context, startParams);
        }
        if (endpointType.equals(XmlMappingConstants.DATA_SOURCE_TYPE_WEB_SERVICE))
        {
            String version = dataService instanceof VersionedDataService ? ((VersionedDataService) dataService).getVersion() : null;
            return new WebServiceDataAdaptor(rulebase,
                com.oracle.determinations.connector.core.webservice.mapping.MappingReader.importMapping(mapping.getContent(), rulebase.getRulebase(),
                    new String[] { XmlMappingConstants.DATA_SOURCE_TYPE_WEB_SERVICE }),
                dataService, version != null ? version : WEB_SERVICE_VERSION, null, startParams);
        }
        throw new DataAdaptorException("Unknown endpoint type '" + endpointType + "' in the data mapping of " + rulebase.getName());
    }
}
