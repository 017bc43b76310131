package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.MemcachedProperties;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.service.impl.ConfigPropertyServiceImpl;
import com.oracle.determinations.hub.service.impl.CustomerLoggingServiceImpl;
import com.oracle.determinations.hub.service.impl.DeploymentServiceImpl;
import com.oracle.determinations.hub.service.impl.ExternalContentServiceImpl;
import com.oracle.determinations.hub.service.impl.HubCollectionServiceImpl;
import com.oracle.determinations.hub.service.impl.PermissionServceImpl;
import com.oracle.determinations.hub.service.impl.ProjectServiceImpl;
import com.oracle.determinations.hub.service.impl.SecurityTokenServiceImpl;
import com.oracle.determinations.hub.service.impl.StatisticsServiceImpl;
import com.oracle.determinations.hub.storage.AuthenticationPasswordDAO;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.DeploymentDAO;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.LogEntryDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.ProjectDAO;
import com.oracle.determinations.hub.storage.RoleDAO;
import com.oracle.determinations.hub.storage.RulebaseDAO;
import com.oracle.determinations.hub.storage.SSLPublicCertificateDAO;
import com.oracle.determinations.hub.storage.SecurityTokenDAO;
import com.oracle.determinations.hub.storage.SessionStatisticsDAO;
import com.oracle.determinations.hub.storage.SnapshotDAO;
import com.oracle.determinations.hub.storage.StatisticsChartDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.UserDAO;
import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;
import com.oracle.determinations.hub.storage.jdbc.JNDIConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The ServiceLocator is a central access point to all the Hub APIs and in
 *  addition implements its own singleton pattern so all callers
 *  may know where to go to retrieve an API.
 */
@SuppressWarnings("ucd")
public final class ServiceLocator {

    private static final Logger log = Logger.getLogger(ServiceLocator.class);

    /* Java Naming and Directory Interface (JNDI) is a Java API that
     *  allows clients to discover and look up data and objects via a name. */
    public static final String JNDI_HUB_DATASOURCE = "java:comp/env/hubDS";

    /* One instance of this class is created, through getInstance() then the same instance is returned afterwards */
    private static ServiceLocator INSTANCE = null;

    /* The following collection of services is built on top of the storage layer */
    private final UserService userService;

    private final SecurityTokenService securityTokenService;

    private final DeploymentService deploymentService;

    private final ProjectService projectService;

    private final PermissionService permissionService = new PermissionServceImpl();

    private final DataServiceService dataServiceService;

    private final ConfigPropertyService configPropertyService;

    private final ConnectionFactory connectionFactory;

    private final CustomerLoggingService customerLoggingService;

    private final ExternalContentService externalContentService;

    private final EncoderService encoderService;
    
    private final MemcachedDAO memcachedDAO;

    private final HubCollectionService hubCollectionService;

    private final StatisticsService statisticsService;

    private final X509CertificateService certificateService;

    private final IdentityManagementService identityManagementService;
    /**
     * Return the singleton instance of this class, initialising it 
     *  using a JNDIConnectionFactory for {@link #JNDI_HUB_DATASOURCE} if
     *  this is the first time this method has been called.
     */
    public static ServiceLocator getInstance() {

        // The null check and assignment are not synchronized, so two threads making the first call
        // together can each build a locator; one of the two is lost and the survivor depends on
        // timing. Calling getInstance once at startup, before any concurrent use, avoids this.
        if (INSTANCE == null) {
            INSTANCE = new ServiceLocator(JNDIConnectionFactory.getInstance(
                    JNDI_HUB_DATASOURCE));
        }
        return INSTANCE;
    }

    /**
     * Return the singleton instance of this class, initialising it 
     * with specified connectionFactory if this is the first time this method
     * has been called.
     * 
     * @param cf the connection factory - this is only used if this is the first
     * call to this method.
     */
    public static ServiceLocator getInstance(ConnectionFactory cf) {

        // Once INSTANCE exists, cf is ignored. A caller that needs a different factory has to call
        // destroy() first, or it silently gets the locator built on the earlier factory.
        if (INSTANCE == null) {
            INSTANCE = new ServiceLocator(cf);
        }
        return INSTANCE;
    }
    
    /**
     * Free up any resources held by the ServiceLocator singleton instance.
     */
    public static void destroy() {
        
        // The DAO is shut down only when the cache is enabled; a disabled DAO is left as it is.
        // Clearing INSTANCE afterwards means the next getInstance call builds a fresh locator and
        // DAOs, using whatever connection factory that call supplies.
        if (INSTANCE != null && INSTANCE.memcachedDAO.isEnabled()) {
            INSTANCE.memcachedDAO.shutdown();
        }
        
        INSTANCE = null;
    }
    
    /**
     * Construction order matters: memcachedDAO must exist and be configured before any service
     * that receives it is built. permissionService is assigned by its field initializer, which
     * runs before this body, so it is already non-null when passed on below.
     */
    private ServiceLocator(final ConnectionFactory cf) {
        
        connectionFactory = cf;
        final JDBCStrategy strategy =
                StorageLocator.createJDBCStrategy(connectionFactory);
        final ConfigPropertyDAO configPropertyDAO =
                strategy.getConfigPropertyDAO();
        // The cache DAO is created without settings; updateMemcachedProperties on the next line
        // supplies them.
        memcachedDAO = StorageLocator.createMemcachedDAO();

        // look up the memcached configuration separately, before the
        // services that depend on the cache are created
        updateMemcachedProperties(configPropertyDAO);

        // The config property service shares the same DAO and cache as the rest, so cached
        // properties agree across services.
        configPropertyService =
                new ConfigPropertyServiceImpl(configPropertyDAO, memcachedDAO,
                        permissionService);

        encoderService = new EncoderService();
        final UserDAO authenticationDAO = strategy.getUserDAO();
        final RoleDAO roleDAO = strategy.getRoleDAO();
        final HubCollectionDAO hubCollectionDAO = strategy.getHubCollectionDAO();
        final AuthenticationPasswordDAO passwordDAO =
                strategy.getAuthenticationPasswordDAO();
        final ProjectDAO projectDAO = strategy.getProjectDAO();
       
        // userService receives the standard encoder from EncoderFactory, not encoderService, which
        // only the data service and identity management services use.
        userService =
                new UserService(authenticationDAO, roleDAO, hubCollectionDAO,
                        passwordDAO, memcachedDAO, configPropertyDAO, projectDAO, 
                        EncoderFactory.getStandardEncoder(), permissionService);

        final SecurityTokenDAO securityTokenDAO =
                strategy.getSecurityTokenDAO();
        securityTokenService =
                new SecurityTokenServiceImpl(securityTokenDAO,
                        authenticationDAO, roleDAO, hubCollectionDAO);

        final DeploymentDAO deploymentDAO = strategy.getDeploymentDAO();
        final RulebaseDAO repositoryDAO = strategy.getRulebaseDAO();
        final SnapshotDAO snapshotDAO = strategy.getSnapshotDAO();
        final DataServiceDAO externalServiceDAO = strategy.getDataServiceDAO();

        deploymentService =
                new DeploymentServiceImpl(deploymentDAO,
                        authenticationDAO, hubCollectionDAO, repositoryDAO, snapshotDAO,
                        memcachedDAO, configPropertyDAO,
                        externalServiceDAO, permissionService);

        projectService =
                new ProjectServiceImpl(projectDAO, snapshotDAO,
                        authenticationDAO, hubCollectionDAO, permissionService, configPropertyService);

        final LogEntryDAO loggingDAO = strategy.getLogEntryDAO();
        customerLoggingService =
                new CustomerLoggingServiceImpl(loggingDAO, permissionService);

        dataServiceService =
                new DataServiceService(externalServiceDAO, hubCollectionDAO,
                        deploymentDAO, memcachedDAO, encoderService, permissionService);

        // External content reads configuration straight from the DAO, bypassing the cache and
        // permission checks that configPropertyService applies.
        externalContentService =
                new ExternalContentServiceImpl(configPropertyDAO);

        hubCollectionService =
                new HubCollectionServiceImpl(hubCollectionDAO,
                        externalServiceDAO, authenticationDAO, roleDAO,
                        projectDAO, deploymentDAO, permissionService);

        final SessionStatisticsDAO sessionStatisticsDAO = strategy.getSessionStatisticsDAO();
        final StatisticsChartDAO statisticsChartDAO = strategy.getStatisticsChartDAO();
        statisticsService = new StatisticsServiceImpl(
                permissionService,
                deploymentDAO,
                repositoryDAO, 
                sessionStatisticsDAO,
                statisticsChartDAO,
                hubCollectionDAO);

        final SSLPublicCertificateDAO publicCertificateDAO =
                strategy.getSSLPublicCertificateDAO();
        certificateService =
                new X509CertificateService(publicCertificateDAO,
                        permissionService, memcachedDAO);

        identityManagementService =
                new IdentityManagementService(configPropertyDAO,
                        permissionService, encoderService, memcachedDAO);
	}

	/**
     * Update the {@link MemcachedProperties} pieces related to server
     * configuration using data from {@link ConfigPropertyDAO#getPropertySet}.
     * 
     * @param configPropertyDAO instance to use to load configuration
     */
    public void updateMemcachedProperties(final ConfigPropertyDAO configPropertyDAO) {
    	// Only HubRuntimeException is caught, so construction continues without cache settings
    	// when the property lookup fails in that way; any other runtime exception propagates out
    	// of the constructor.
    	try {
			Map<String, Property> properties =
    				configPropertyDAO
    			.getPropertySet(ConfigPropertyService.MEMCACHED_PROPERTIES_SET);

			// Missing keys produce null arguments here; how those are treated is decided by
			// MemcachedProperties.getFromProperties.
			MemcachedProperties p = MemcachedProperties.getFromProperties(
					properties.get("memcached_enabled"),
					properties.get("memcached_serverList"),
					properties.get("memcached_keyPrefix"));

			memcachedDAO.setProperties(p);
    	} catch (HubRuntimeException e) {
    		// we're only getting the config. don't want an exception
    		// getting in the way of that.
    		log.error("Error initializing memcached", e);
    	}
    }

    /**
     * Return the service for working with users.
     * 
     * @return UserService
     */
    public UserService getUserService() {

        return userService;
    }

    /**
     * 
     * @return DeploymentService
     */
    public DeploymentService getDeploymentService() {

        return deploymentService;
    }

    /**
     * Return the service for working with projects.
     * 
     * @return ProjectService interface
     */
    public ProjectService getProjectService() {

        return projectService;
    }

    /**
     * Return the service for working with security tokens.
     * 
     * @return SecurityTokenService
     */
    public SecurityTokenService getSecurityTokenService() {

        return securityTokenService;
    }

    /**
     * Returns a PermissionService API for answering the questions about
     *  whether a deployment, project etc is available to the user.
     * 
     * @return PermissionService
     */
    public PermissionService getPermissionService() {

        return permissionService;
    }

    /**
     * Return the service for working with data services.
     * 
     * @return DataServiceService API
     */
    public DataServiceService getDataServiceService() {

        return dataServiceService;
    }

    /**
     * Return the service for reading and updating configuration properties.
     * 
     * @return ConfigPropertyService API
     */
    public ConfigPropertyService getConfigPropertyService() {

        return configPropertyService;
    }

    /**
     * 
     * @return CustomerLoggingService API
     */
    public CustomerLoggingService getCustomerLoggingService() {

        return customerLoggingService;
    }

    /**
     * Return the service for external content.
     * 
     * @return ExternalContentService API
     */
    public ExternalContentService getExternalContentService() {

        return externalContentService;
    }

    /**
     * Return the service for usage statistics.
     *  
     * @return StatisticsService API
     */
    public StatisticsService getStatisticsService() {

        return statisticsService;
    }

    /**
     * Return the service for public SSL certificates held in the database.
     *  
     * @return X509CertificateService
     */
    public X509CertificateService getCertificateService() {

        return certificateService;
    }

    /**
     * Return the EncoderService.
     * 
     * @return EncoderService API
     */
    public EncoderService getEncoderService() {

        return encoderService;
    }

    /**
     * Return the service for working with hub collections.
     * 
     * @return hubCollectionService API
     */
    public HubCollectionService getHubCollectionService() {

        return hubCollectionService;
    }

    /**
     * Ensure the ConnectionFactory can provide a connection to the Hub
     *  database and that the ROLE table returns a result.
     *  
     * @throws HubRuntimeException
     * 
     * @see #JNDI_HUB_DATASOURCE
     * @see JNDIConnectionFactory
     */
    @SuppressWarnings({"PMD.CloseResource"})
    public static void testConnectionFactory() throws HubRuntimeException {

        try {

            // This builds its own JNDI factory rather than using the singleton, so it can be
            // called before getInstance and checks only the default data source.
            final ConnectionFactory cf =
                    JNDIConnectionFactory.getInstance(JNDI_HUB_DATASOURCE);
            // NO_WAIT makes the check fail fast when the pool has no free connection rather than
            // blocking.
            try (Connection conn =
                    cf.getConnection(ConnectionFactory.WaitForConnection.NO_WAIT);
                    PreparedStatement ps =
                            conn.prepareStatement("SELECT COUNT(*) FROM ROLE");
                    ResultSet rs = ps.executeQuery();) {

                // The count value is read but not used; success means only that the query returned
                // a row. An empty result falls through to the exception below.
                if (rs.next()) {
                    rs.getInt(1);
                    return;
                }
            }
            throw new HubRuntimeException("Error testing the database connection: no results from table 'ROLE'");
        } catch (SQLException e) {
            throw new HubRuntimeException("Error testing the database connection", e);
        }
    }

    /**
     * Returns true if memcache of Hub data has been enabled,
     * otherwise returns false.
     * @return boolean - enabled flag
     */
    public boolean isMemcachedEnabled() {
        // The null guard covers a locator whose memcachedDAO is null; isEnabled is asked only when
        // the DAO exists.
        return memcachedDAO != null && memcachedDAO.isEnabled();
    }

    /**
     * If the memcached service is enabled currently,
     * fetches its status messages, otherwise throws an exception.
     *
     * @throws HubRuntimeException If memcached is not enabled
     */
    public void testAndGetMemcachedConnectionStatus()
            throws HubRuntimeException {
        if(!isMemcachedEnabled()) {
            throw new HubRuntimeException(
                    "Memcached is not enabled");
        }

        // The messages are fetched only to exercise the connection and are discarded; a failure
        // surfaces as whatever getMessages throws.
        memcachedDAO.getMessages();
    }

    /**
     * Returns the MemcachedDAO used by this service locator.
     * @return MemcachedDAO
     */
    public MemcachedDAO getMemcachedDAO() {
        return memcachedDAO;
    }

    /**
     * Returns the IdentityManagementService used by this service locator.
     * @return IdentityManagementService
     */
	public IdentityManagementService getIdentityManagementService() {
		return identityManagementService;
	}
}
