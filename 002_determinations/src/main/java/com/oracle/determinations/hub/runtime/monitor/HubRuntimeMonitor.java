/*
 * Polls the hub database, guided by change timestamps in memcached when that is enabled, and keeps
 * in-memory copies of runtime properties, activated rulebases, data service and SSL certificate
 * metadata, the feature set and identity management settings, notifying listeners when they
 * change. One lazily created instance holds typed listener lists. Add methods register a listener,
 * start the monitor thread if needed and return the cached value. Remove methods stop the thread
 * once no monitored listener remains. Each refresh pass picks the areas to check from first-run
 * flags and timestamps, reads them over one connection, fires listener snapshots, then swaps in
 * the new cached references.
 */
package com.oracle.determinations.hub.runtime.monitor;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DataServiceMeta;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.IdentityManagement;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeDataServiceChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeDataServiceChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeFeatureSetChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeFeatureSetChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeIdentityManagerChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeIdentityManagerChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeMonitorHeartbeatEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeMonitorHeartbeatListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertyChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertyChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeRulebaseChangeEventSet;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeRulebaseChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeSSLCertificateChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeSSLCertificateChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeShutdownListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeUserEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeUserListener;
import com.oracle.determinations.hub.service.IdentityManagementService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.RulebaseDAO;
import com.oracle.determinations.hub.storage.SSLPublicCertificateDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;
import com.oracle.determinations.hub.storage.jdbc.JNDIConnectionFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class manages listener for info(property, rulebase, etc.) changed in the backend
 * Use memory cache mechanism to avoid excessive checking. When using memcached, the hard copy memory will
 * refresh by force every 56 seconds ( 8 times * 7 sec interval ); otherwise every refresh reads the database.
 */
public final class HubRuntimeMonitor
{

	private final static Logger log = Logger.getLogger(HubRuntimeMonitor.class);
    /**
     * Every property key that refresh reads in a single getPropertySet call when properties are
     * checked; refresh then copies subsets of the result into the disable, ACS logging,
     * statistics, determinations server, web determinations and hub groups, and reads the
     * memcached keys at the end. A new property must be listed here and also copied into a group,
     * or no listener sees it. The array also serves as the lock object for getInstance and
     * shutdown.
     */
    private final static String[] propertyNames =
    {
    	"runtime_disabled_for_sessions",
    	"runtime_disabled_for_users",
    	"runtime_enabled_for_employees",
    	"log_level",
    	"memcached_enabled",
    	"memcached_serverList",
    	"memcached_keyPrefix",
    	"web_service_api_status",
    	"log_billingId",
    	"log_instanceId",
    	"log_trackingHost",
    	"det_server_request_validation",
    	"det_server_response_validation",
    	"file_attach_max_mb_single",
    	"file_attach_max_mb_total",
    	"file_attach_name_max_chars",
    	"det_server_batch_request_max_mb",
    	"det_server_soap_action_pattern",
    	"det_server_cors_whitelist",
    	"interview_timeout_warning_enabled",
    	"interview_cors_whitelist",
    	"deployment_stats_logging_interval",
    	"deployment_stats_batch_cases_per_session",
    	"wsc_req_timeout_for_metadata",
    	"osvc_connect_api_version",
    	"osvc_req_timeout_for_metadata",
    	"osvc_req_timeout_for_enum_values",
    	"osvc_max_enum_list_length",
    	"hub_cors_whitelist"
    };

    /**
     * Passed to HubRuntimeMonitorRunnable as its sleep time between passes; together with
     * MAX_MEMCACHED_TTL it sets how long memcached failures are tolerated before a full database
     * check is forced.
     */
    private final static int SLEEP_TIME_PER_MONITOR = 7000;
    /**
     * Starting value of memcachedTTL. Each successful memcached read resets the counter to this
     * value and each failed read lowers it by one, so a full forced check happens on the eighth
     * consecutive failure: 8, 7, ... 1, 0, then everything is checked and the counter returns to
     * 8.
     */
    private final static int MAX_MEMCACHED_TTL = 8;

    private static final HubRuntimeRulebaseChangeListener[] EMPTY_RULEBASE_CHANGE_LISTENERS = {};
    private static final HubRuntimePropertyChangeListener[] EMPTY_PROPERTY_CHANGE_LISTENERS = {};
    private static final HubRuntimePropertiesChangeListener[] EMPTY_PROPERTIES_CHANGE_LISTENERS = {};
    private static final HubRuntimeDataServiceChangeListener[] EMPTY_DATA_SERVICE_CHANGE_LISTENERS = {};
    private static final HubRuntimeSSLCertificateChangeListener[] EMPTY_SSL_CERTIFICATE_CHANGE_LISTENERS = {};
    private static final HubRuntimeMonitorHeartbeatListener[] EMPTY_MONITOR_HEARTBEAT_LISTENERS = {};
    private static final HubRuntimeUserListener[] EMPTY_MONITOR_USER_LISTENERS = {};
    private static final HubRuntimeFeatureSetChangeListener[] EMPTY_FEATURE_SET_CHANGE_LISTENERS = {};
    private final static HubRuntimeIdentityManagerChangeListener[] EMPTY_IDM_CHANGE_LISTENERS = {};
    
    /**
     * Guarded by the propertyNames lock in getInstance and shutdown; reset to null by shutdown so
     * the next getInstance builds a fresh monitor with empty listener lists.
     */
    private static HubRuntimeMonitor INSTANCE = null;

    /**
     * Thread running monitorRunnable; replaced each time startMonitorThread finds the runnable not
     * alive and cleared by shutdownMonitorThread after the join.
     */
    private Thread monitorThread = null;
    /**
     * Its keepAlive flag is how startMonitorThread decides whether a thread is already running and
     * how shutdownMonitorThread asks it to stop; set to null after a stop so the next start builds
     * a new one.
     */
    private HubRuntimeMonitorRunnable monitorRunnable = null;
    /**
     * Pool lookup used for every database connection this class opens, both the direct rulebase
     * loads in the add methods and the connections refresh hands to connFactory.
     */
    private JNDIConnectionFactory jndiConnectionFactory = JNDIConnectionFactory.getInstance("java:comp/env/hubDS");
    /**
     * Holder through which the cached DAOs reach a connection: refresh sets the pooled connection
     * on it before using the DAOs and clears it in a finally block, so the DAOs only work while a
     * pass holds a connection.
     */
    private ProvidedConnectionFactory connFactory = new ProvidedConnectionFactory();

    /**
     * Obtained lazily on the first refresh through setupMemcachedConnection; shutdown closes it.
     */
    private MemcachedDAO memcachedDAO;
    /**
     * Created once by initializeDAOs against connFactory and reused on every later pass.
     */
    private ConfigPropertyDAO propertyDAO;
    private DataServiceDAO dataServiceDAO;
    private SSLPublicCertificateDAO sslCertificateDAO;
    private RulebaseDAO rulebaseDAO;

    /**
     * Remaining tolerated memcached failures; see MAX_MEMCACHED_TTL for the countdown.
     */
    private int memcachedTTL;

    // local hard copies
    private volatile Map<String, Property> disableProperties = new HashMap<>();
    /**
     * Null until the first properties check; addWebServiceApiPropertiesListener can therefore
     * return null when the monitor thread was already running.
     */
    private volatile Property webServiceApiProperty = null;
    /**
     * Every refresh builds new maps and assigns them instead of editing these, so an unmodifiable
     * view handed out by an add method keeps showing the contents of the pass that produced it.
     */
    private volatile Map<String, RulebaseData> interviewRulebases = new HashMap<>();
    private volatile Map<String, RulebaseData> compatInterviewRulebases = new HashMap<>();
    private volatile Map<String, RulebaseData> webServiceRulebases = new HashMap<>();
    private volatile Map<String, RulebaseData> compatWebServiceRulebases = new HashMap<>();
    /**
     * Starting from EMPTY makes the first non-empty metadata read report an added event (type 1)
     * in fireDataServiceListeners.
     */
    private volatile DataServiceMeta dsMeta = DataServiceMeta.EMPTY;
    private volatile DataServiceMeta sslMeta = DataServiceMeta.EMPTY;
    private volatile String logLevel = null;
    private volatile Map<String, Property> acsLoggingProperties = new HashMap<>();
    private volatile Map<String, Property> statsLoggingProperties = new HashMap<>();
    private volatile Map<String, Property> odsConfigProps = new HashMap<>();
    private volatile Map<String, Property> wdConfigProps = new HashMap<>();
    private volatile Map<String, Property> hubConfigProps = new HashMap<>();
    /**
     * Null until the first feature set read, so the first successful read always differs and fires
     * the feature set listeners.
     */
    private volatile HubFeatureSet featureSet = null;
    /**
     * Null until the first identity management read; refresh uses that null to fire listeners
     * unconditionally on the first read and compares property values on later reads.
     */
    private volatile Map<String, Property> idmProps;
    /**
     * Derived in refresh from the externally_managed_identity property, INTERNAL when that value
     * is null.
     */
    private volatile IdentityManagement identityManagement;

    // runs first to set all caches.
    private volatile boolean firstRunInterviewListener;
    private volatile boolean firstRunWebServiceListener;
    /**
     * One flag shared by all property groups: adding the first listener of any property group sets
     * it, making the next refresh read the whole propertyNames set; setupMemcachedConnection also
     * sets it so the first pass reads the memcached settings.
     */
    private volatile boolean firstRunPropertiesListener;
    private volatile boolean firstRunDataServiceListener;
    private volatile boolean firstRunSSLCertificateListener;
    private volatile boolean firstRunFeatureSetListener;
    private volatile boolean firstRunIdmListener;
    
    // memcached timestamp info
    private Long memPropertyTS = null;
    /**
     * Last timestamp seen for each memcached message key. They start null, so the first non-null
     * timestamp read for a key always counts as a change and triggers its check.
     */
    private Long memRulebaseInsertTS = null;
    private Long memRulebaseUpdateTS = null;
    private Long memRulebaseRemoveTS = null;
    private Long memRulebaseCompatTS = null;
    private Long memDataServiceTS = null;
    private Long memSSLCertificateTS = null;
    private Long memRuntimeUserChangeTS = null;
    private Long memIdentityManagementChangeTS = null;

    // collection of listeners
    private List<HubRuntimeRulebaseChangeListener> interviewListeners = new Vector<>();
    /**
     * Compatibility listeners are kept apart from regular ones because they receive only rulebases
     * in compatibility mode, while regular listeners receive every activated rulebase.
     */
    private List<HubRuntimeRulebaseChangeListener> compatInterviewListeners = new Vector<>();
    private List<HubRuntimeRulebaseChangeListener> webServiceListeners = new Vector<>();
    private List<HubRuntimeRulebaseChangeListener> compatWebServiceListeners = new Vector<>();
    private List<HubRuntimePropertyChangeListener> disabledPropertiesListeners = new Vector<>();
    private List<HubRuntimePropertyChangeListener> webServiceApiPropertiesListeners = new Vector<>();
    private List<HubRuntimeDataServiceChangeListener> dataServiceListeners = new Vector<>();
    private List<HubRuntimeSSLCertificateChangeListener> sslCertificateListeners = new Vector<>();
    private List<HubRuntimeMonitorHeartbeatListener> heartbeatListeners = new Vector<>();
    private List<HubRuntimeUserListener> userListeners = new Vector<>();
    private List<HubRuntimePropertiesChangeListener> acsLoggingPropertiesListeners = new Vector<>();
    private List<HubRuntimePropertiesChangeListener> statsLoggingPropertiesListeners = new Vector<>();
    private List<HubRuntimePropertiesChangeListener> odsConfigPropsListeners = new Vector<>();
    private List<HubRuntimePropertiesChangeListener> wdConfigPropsListeners = new Vector<>();
    private List<HubRuntimePropertiesChangeListener> hubConfigPropsListeners = new Vector<>();
    private List<HubRuntimeFeatureSetChangeListener> featureSetListeners = new Vector<>();
    private List<HubRuntimeIdentityManagerChangeListener> idmChangeListeners = new Vector<>();
    
    /**
     * Notified only by shutdown; these are not counted by checkMonitorThread and adding one does
     * not start the monitor thread.
     */
    private List<HubRuntimeShutdownListener> shutdownListeners = new ArrayList<>();

    /**
     * @return the shared monitor instance
     */
    public static HubRuntimeMonitor getInstance()
    {
    	log.debug("HubRuntimeMonitor getInstance() called");
    	// Static access locks on the propertyNames array, while the instance methods lock on the
    	// monitor object itself, so the two kinds of call do not exclude each other.
    	synchronized (propertyNames)
        {
            if (INSTANCE == null)
            {
                // Construction does no database work and starts no thread; both wait for the first
                // listener registration.
                INSTANCE = new HubRuntimeMonitor();
            }
            return INSTANCE;
        }
    }

    public static void shutdown()
    {
    	log.warn("HubRuntimeMonitor shutdown() called");
    	synchronized (propertyNames)
        {
            if (INSTANCE != null)
            {
            	// Shutdown listeners are notified before the monitor thread is stopped and before
            	// memcached is closed.
            	for (HubRuntimeShutdownListener listener : INSTANCE.shutdownListeners)
            	{
            		listener.shutdown();
            	}
                // Blocks until the monitor thread has finished its current pass and exited.
                INSTANCE.shutdownMonitorThread();
                if (INSTANCE.memcachedDAO != null)
                {
                	INSTANCE.memcachedDAO.shutdown();
                }
                
            }
            // Runs even when no instance existed, leaving the field null either way.
            INSTANCE = null;
        }
    }

    private HubRuntimeMonitor()
    {
    }

    /**
	 * heartbeat listener that will notify the listener for every 7 seconds.
	 *
	 * @param listener,
	 *            a heartbeat listener
	 * @throws IllegalArgumentException,
	 *             thrown if listener is null
	 */
    public synchronized void addHeartbeatListener(HubRuntimeMonitorHeartbeatListener listener)
    {
    	// Heartbeat listeners are notified at the end of every refresh pass, whether or not
    	// anything was checked or changed.
    	if (listener == null)
    	{
    		throw new IllegalArgumentException("listener cannot be null");
    	}
        heartbeatListeners.add(listener);
        startMonitorThread();
    }

    /**
	 * Interview Rulebase change listener.
	 *
	 * @param listener,
	 *            a Interview Rulebase change listener
	 * @return interviewRulebases
	 * @throws IllegalArgumentException,
	 *             thrown if listener is null
	 */
    public synchronized Map<String, RulebaseData> addInterviewRulebaseListener(HubRuntimeRulebaseChangeListener listener)
    {
    	if (listener == null)
    	{
    		throw new IllegalArgumentException("listener cannot be null");
    	}
        // Decides both which list the listener joins and which map is returned: the compatibility
        // map holds only rulebases in compatibility mode.
        boolean compat = listener.isCompatibilityListener();

        // load the rulebases through a RulebaseDAO created from a new Connection
        if ((compat && compatInterviewListeners.isEmpty()) || (!compat && interviewListeners.isEmpty()))
        {
            // Only the first listener of its kind triggers this direct load, so the returned map
            // is filled without waiting for a refresh pass; later listeners get the map as the
            // last pass left it.
            try
            {
                // Builds a separate strategy on the pool instead of using the cached rulebaseDAO,
                // because that DAO only works while refresh has set a connection on connFactory.
                JDBCStrategy strategy = StorageLocator.createJDBCStrategy(jndiConnectionFactory);
                // These flag arguments are the same ones refresh passes when it re-reads interview
                // rulebases, so the two reads return the same set; change them together.
                List<RulebaseData> newInterviewRulebases = strategy.getRulebaseDAO().getActivatedRulebases(
                        false, true, false);
                HashMap<String, RulebaseData> newInterviewRulebasesMap = new HashMap<String, RulebaseData>(
                        newInterviewRulebases.size());
                HashMap<String, RulebaseData> newCompatInterviewRulebasesMap = new HashMap<String, RulebaseData>(
                        newInterviewRulebases.size());
                for (RulebaseData rb : newInterviewRulebases)
                {
                    newInterviewRulebasesMap.put(rb.getName(), rb);
                    // A compatibility-mode rulebase goes into both maps; the full map always
                    // contains the compatibility map.
                    if (rb.isInCompatibilityMode())
                    {
                        newCompatInterviewRulebasesMap.put(rb.getName(), rb);
                    }
                }
                interviewRulebases = newInterviewRulebasesMap;
                compatInterviewRulebases = newCompatInterviewRulebasesMap;
            }
            catch (Exception e)
            {
                // The exception is dropped and the previous maps stay in place, which on the first
                // load are the empty maps set at construction.
                log.error("Error getting interview Rulebases");
            }
        }

        if (compat)
        {
            compatInterviewListeners.add(listener);
        }
        else
        {
            interviewListeners.add(listener);
        }
        // If no thread is running this performs a full refresh synchronously, which may replace
        // the maps just loaded, so the return below reads the fields afterwards.
        startMonitorThread();

        // The view wraps whichever map the field holds now; later refreshes assign new maps, so
        // this view does not change after it is returned.
        if (compat)
        {
            return Collections.unmodifiableMap(compatInterviewRulebases);
        }
        else
        {
            return Collections.unmodifiableMap(interviewRulebases);
        }
    }

    /**
	 * Web Service Rulebase change listener.
	 *
	 * @param listener,
	 *            a Web Service Rulebase change listener
	 * @return webServiceRulebases
	 * @throws IllegalArgumentException,
	 *             thrown if listener is null
	 */
    public synchronized Map<String, RulebaseData> addWebServiceRulebaseListener(HubRuntimeRulebaseChangeListener listener)
    {
    	if (listener == null)
    	{
    		throw new IllegalArgumentException("listener cannot be null");
    	}
        boolean compat = listener.isCompatibilityListener();

        // load the rulebases through a RulebaseDAO created from a new Connection
        if ((compat && compatWebServiceListeners.isEmpty()) || (!compat && webServiceListeners.isEmpty()))
        {
            try
            {
                JDBCStrategy strategy = StorageLocator.createJDBCStrategy(jndiConnectionFactory);
                // Same flag arguments refresh passes for web service rulebases; keep the two calls
                // in step.
                List<RulebaseData> newWebServiceRulebases = strategy.getRulebaseDAO().getActivatedRulebases(
                        true, false, false);
                HashMap<String, RulebaseData> newWebServiceRulebasesMap = new HashMap<String, RulebaseData>(
                        newWebServiceRulebases.size());
                HashMap<String, RulebaseData> newCompatWebServiceRulebasesMap = new HashMap<String, RulebaseData>(
                        newWebServiceRulebases.size());
                for (RulebaseData rb : newWebServiceRulebases)
                {
                    newWebServiceRulebasesMap.put(rb.getName(), rb);
                    if (rb.isInCompatibilityMode())
                    {
                        newCompatWebServiceRulebasesMap.put(rb.getName(), rb);
                    }
                }
                webServiceRulebases = newWebServiceRulebasesMap;
                compatWebServiceRulebases = newCompatWebServiceRulebasesMap;
            }
            catch (Exception e)
            {
                // As for interview rulebases, the exception is dropped and the earlier maps are
                // kept.
                log.error("Error getting web service Rulebases");
            }
        }

        if (compat)
        {
            compatWebServiceListeners.add(listener);
        }
        else
        {
            webServiceListeners.add(listener);
        }

        startMonitorThread();

        if (compat)
        {
            return Collections.unmodifiableMap(compatWebServiceRulebases);
        }
        else
        {
            return Collections.unmodifiableMap(webServiceRulebases);
        }
    }

    /**
	 * disable property change listener.
	 *
	 * @param listener,
	 *            a disable property change listener
	 * @return disabledProperties
	 * @throws IllegalArgumentException,
	 *             thrown if listener is null
	 */
    public synchronized Map<String, Property> addDisablePropertiesListener(
            HubRuntimePropertyChangeListener listener)
    {
    	if (listener == null)
    	{
    		throw new IllegalArgumentException("listener cannot be null");
    	}
        // Sampled before the add so that only the transition from no listeners to one sets the
        // first-run flag.
        boolean wasEmpty = disabledPropertiesListeners.isEmpty();

        disabledPropertiesListeners.add(listener);

        // since this is our first listener, assume all listeners are first.
        if (wasEmpty)
        {
            // Makes the next refresh read all properties even when memcached reports no property
            // change, so the new listener's group is filled promptly.
            firstRunPropertiesListener = true;
        }

        startMonitorThread();

        // If startMonitorThread ran a refresh just now, this map already holds freshly read
        // values; otherwise it holds the values from the last pass.
        return Collections.unmodifiableMap(disableProperties);
    }

    /**
	 * acs logging property change listener.
	 *
	 * @param listener,
	 *            ACS Logging property change listener
	 * @return acsLoggingProperties
	 * @throws IllegalArgumentException,
	 *             thrown if listener is null
	 */
    public synchronized Map<String, Property> addACSLoggingPropertiesListener(
            HubRuntimePropertiesChangeListener listener)
    {
    	if (listener == null)
    	{
    		throw new IllegalArgumentException("listener cannot be null");
    	}
        boolean wasEmpty = disabledPropertiesListeners.isEmpty();

        acsLoggingPropertiesListeners.add(listener);

        // since this is our first listener, assume all listeners are first.
        if (wasEmpty)
        {
            firstRunPropertiesListener = true;
        }

        startMonitorThread();

        return Collections.unmodifiableMap(acsLoggingProperties);
    }

    /**
	 * Statistics Logging property change listener.
	 *
	 * @param listener,
	 *            Statistics Logging property listener
	 * @return statsLoggingProperties
	 * @throws IllegalArgumentException,
	 *             thrown if listener is null
	 */
    public synchronized Map<String, Property> addStatisticsLoggingPropertiesChangeListener(
            HubRuntimePropertiesChangeListener listener)
    {
    	if (listener == null)
    	{
    		throw new IllegalArgumentException("listener cannot be null");
    	}
        boolean wasEmpty = statsLoggingPropertiesListeners.isEmpty();

        statsLoggingPropertiesListeners.add(listener);

        // since this is our first listener, assume all listeners are first.
        if (wasEmpty)
        {
            firstRunPropertiesListener = true;
        }

        startMonitorThread();

        return Collections.unmodifiableMap(statsLoggingProperties);
    }

    /**
	 * web service api property change listener.
	 *
	 * @param listener,
	 *            a web service api property change listener
	 * @return webServiceApiProperty
	 * @throws IllegalArgumentException,
	 *             thrown if listener is null
	 */
    public synchronized Property addWebServiceApiPropertiesListener(
            HubRuntimePropertyChangeListener listener)
    {
    	if (listener == null)
    	{
    		throw new IllegalArgumentException("listener cannot be null");
    	}
        boolean wasEmpty = webServiceApiPropertiesListeners.isEmpty();

        webServiceApiPropertiesListeners.add(listener);

        // since this is our first listener, assume all listeners are first.
        if (wasEmpty)
        {
            firstRunPropertiesListener = true;
        }

        startMonitorThread();

        // Returned as the object itself rather than a view; may be null before any properties
        // read.
        return webServiceApiProperty;
    }

    /**
	 * Determinations Server Config Properties change listener.
	 *
	 * @param listener,
	 *            Determinations Server Config change listener
	 * @return odsConfigProps
	 * @throws IllegalArgumentException,
	 *             thrown if listener is null
	 */
    public synchronized Map<String, Property> addODSConfigPropsListener(
            HubRuntimePropertiesChangeListener listener)
    {
    	if (listener == null)
    	{
    		throw new IllegalArgumentException("listener cannot be null");
    	}
        boolean wasEmpty = odsConfigPropsListeners.isEmpty();

        odsConfigPropsListeners.add(listener);

        // since this is our first listener, assume all listeners are first.
        if (wasEmpty)
        {
            firstRunPropertiesListener = true;
        }

        startMonitorThread();

        return Collections.unmodifiableMap(odsConfigProps);
    }

    /**
	 * Web Determinations Config Properties change listener.
	 *
	 * @param listener,
	 *            Web Determinations Config change listener
	 * @return wdConfigProps
	 * @throws IllegalArgumentException,
	 *             thrown if listener is null
	 */
    public synchronized Map<String, Property> addWDConfigPropsListener(
            HubRuntimePropertiesChangeListener listener)
    {
    	if (listener == null)
    	{
    		throw new IllegalArgumentException("listener cannot be null");
    	}
        boolean wasEmpty = wdConfigPropsListeners.isEmpty();

        wdConfigPropsListeners.add(listener);

        // since this is our first listener, assume all listeners are first.
        if (wasEmpty)
        {
            firstRunPropertiesListener = true;
        }

        startMonitorThread();

        return Collections.unmodifiableMap(wdConfigProps);
    }

    /**
	 * Determinations API Config Properties change listener.
	 *
	 * @param listener,
	 *            Determinations API Config Properties change listener
	 * @return hubConfigProps
	 * @throws IllegalArgumentException,
	 *             thrown if listener is null
	 */
    public synchronized Map<String, Property> addHubConfigPropsListener(
            HubRuntimePropertiesChangeListener listener)
    {
    	if (listener == null)
    	{
    		throw new IllegalArgumentException("listener cannot be null");
    	}
        boolean wasEmpty = hubConfigPropsListeners.isEmpty();

        hubConfigPropsListeners.add(listener);

        // since this is our first listener, assume all listeners are first.
        if (wasEmpty)
        {
            firstRunPropertiesListener = true;
        }

        startMonitorThread();

        return Collections.unmodifiableMap(hubConfigProps);
    }

    /**
     * No first-run flag or initial value: user listeners are fired only from refresh when
     * memcached is enabled and its runtime_user_change timestamp moves.
     */
    public synchronized void addRuntimeUserListener(HubRuntimeUserListener listener)
    {
    	if (listener == null)
    	{
    		throw new IllegalArgumentException("listener cannot be null");
    	}
        userListeners.add(listener);
        startMonitorThread();
    }

    /**
	 * data service property change listener.
	 *
	 * @param listener,
	 *            a data service property change listener
	 * @return dsMeta, data service meta
	 * @throws IllegalArgumentException,
	 *             thrown if listener is null
	 */
    public synchronized DataServiceMeta addDataServiceListener(HubRuntimeDataServiceChangeListener listener)
    {
    	if (listener == null)
    	{
    		throw new IllegalArgumentException("listener cannot be null");
    	}
        // Only the first data service listener sets the flag, forcing a metadata read on the next
        // pass.
        boolean wasEmpty = dataServiceListeners.isEmpty();

        dataServiceListeners.add(listener);
        if (wasEmpty)
        {
            firstRunDataServiceListener = true;
        }

        startMonitorThread();
        // EMPTY until the first data service read has happened.
        return dsMeta;
    }

    /**
	 * SSL certificate change listener.
	 *
	 * @param listener,
	 *            an SSL certificate change listener
	 * @return sslMeta
	 * @throws IllegalArgumentException,
	 *             thrown if listener is null
	 */
    public synchronized DataServiceMeta addSSLCertificateListener(
            HubRuntimeSSLCertificateChangeListener listener)
    {
    	if (listener == null)
    	{
    		throw new IllegalArgumentException("listener cannot be null");
    	}
        // As for data service listeners, only the first SSL listener forces a read on the next
        // pass.
        boolean wasEmpty = sslCertificateListeners.isEmpty();

        sslCertificateListeners.add(listener);
        if (wasEmpty)
        {
            firstRunSSLCertificateListener = true;
        }

        startMonitorThread();
        // EMPTY until the first SSL certificate metadata read.
        return sslMeta;
    }

    /**
	 * Feature Set change listener that listens for all changes. This does not need
	 * to be added with other listeners as it will run independent of them.
	 *
	 * @param listener,
	 *            a feature set change listener
	 * @return featureSet
	 * @throws IllegalArgumentException,
	 *             thrown if listener is null
	 */
    public synchronized HubFeatureSet addHubFeatureSetChangeListener(HubRuntimeFeatureSetChangeListener listener)
    {
    	if (listener == null)
    	{
    		throw new IllegalArgumentException("listener cannot be null");
    	}
        boolean wasEmpty = featureSetListeners.isEmpty();

        featureSetListeners.add(listener);

        // since this is our first listener, assume all listeners are first.
        if (wasEmpty)
        {
            // Forces the next refresh to read the feature set, which is otherwise read only on a
            // property timestamp change, a forced check, or every pass when memcached is disabled.
            firstRunFeatureSetListener = true;
        }

        startMonitorThread();

        // Null when no feature set has been read yet.
        return featureSet;
    }

    /**
	 * Identity Management change listener that listens for all changes.
	 * This does not need to be added with other listeners as it will run
	 * independent of them.
	 *
	 * @param listener,
	 *            an identity management change listener
	 * @return identityManagement
	 */
    public synchronized IdentityManagement addIdentityManagementChangeListener(
    		HubRuntimeIdentityManagerChangeListener listener)
    {
    	// Checked only when the JVM runs with assertions enabled; unlike the other add methods no
    	// IllegalArgumentException is thrown.
    	assert (listener != null);
        boolean wasEmpty = idmChangeListeners.isEmpty();

        idmChangeListeners.add(listener);

        // since this is our first listener, assume all listeners are first.
        if (wasEmpty)
        {
            firstRunIdmListener = true;
        }

        startMonitorThread();

        // Null until refresh has read the identity management properties.
        return identityManagement;
    }

    public synchronized void addShutdownListener(HubRuntimeShutdownListener listener)
    {
    	if (listener == null)
    	{
    		throw new IllegalArgumentException("listener cannot be null");
    	}
    	// Adding to the plain ArrayList is guarded by this method's lock.
    	shutdownListeners.add(listener);
    }

    public synchronized void removeHeartbeatListener(HubRuntimeMonitorHeartbeatListener listener)
    {

        // Remove methods report only whether the listener was present; an unknown listener is
        // logged and leaves the thread running.
        boolean removed = heartbeatListeners.remove(listener);
        if (removed)
        {
            log.info("removing Heartbeat listener.");
            checkMonitorThread();
        }
        else
        {
            log.warn("Request to remove unknown heartbeat listener " + listener);
        }
    }

    public synchronized void removeInterviewRulebaseListener(HubRuntimeRulebaseChangeListener listener)
    {

        // The regular list is searched first and the compatibility list only when the listener was
        // not found there.
        boolean removed = interviewListeners.remove(listener) || compatInterviewListeners.remove(listener);
        if (removed)
        {
            log.info("removing Interview rulebases listener.");

            // Only the regular interview list decides whether the first-run flag is cleared.
            if (interviewListeners.isEmpty())
            {
                firstRunInterviewListener = false;
            }

            checkMonitorThread();
        }
        else
        {
            log.warn("Request to remove unknown interview listener " + listener);
        }
    }

    public synchronized void removeWebServiceRulebaseListener(HubRuntimeRulebaseChangeListener listener)
    {

        boolean removed = webServiceListeners.remove(listener) || compatWebServiceListeners.remove(listener);
        if (removed)
        {
            log.info("removing WebService rulebases listener.");

            if (webServiceListeners.isEmpty())
            {
                firstRunWebServiceListener = false;
            }
            checkMonitorThread();
        }
        else
        {
            log.warn("Request to remove unknown webservice listener " + listener);
        }
    }

    public synchronized void removeDisabledProperties(HubRuntimePropertyChangeListener listener)
    {

        boolean removed = this.disabledPropertiesListeners.remove(listener);
        if (removed)
        {
            log.info("removing Disable Properties listener.");

            // Clears the shared properties first-run flag when the property listener lists it
            // checks are all empty, before deciding whether the thread should stop.
            checkPropertiesListeners();
            checkMonitorThread();
        }
        else
        {
            log.warn("Request to remove unknown disable properties listener " + listener);
        }
    }

    public synchronized void removeWebServiceAPIPropertyListener(HubRuntimePropertyChangeListener listener)
    {

        boolean removed = this.webServiceApiPropertiesListeners.remove(listener);
        if (removed)
        {
            log.info("removing web service property listener.");

            checkPropertiesListeners();
            checkMonitorThread();
        }
        else
        {
            log.warn("Request to remove unknown web service properties listener " + listener);
        }
    }

    public synchronized void removeODSConfigPropsListener(HubRuntimePropertiesChangeListener listener)
    {

        boolean removed = this.odsConfigPropsListeners.remove(listener);
        if (removed)
        {
            log.info("removing determinations server config property listener.");

            checkPropertiesListeners();
            checkMonitorThread();
        }
        else
        {
            log.warn("Request to remove unknown determinations server configuration properties listener " + listener);
        }
    }

    public synchronized void removeWDConfigPropsListener(HubRuntimePropertiesChangeListener listener)
    {

        boolean removed = this.wdConfigPropsListeners.remove(listener);
        if (removed)
        {
            log.info("removing web determinations property listener.");
            checkPropertiesListeners();
            checkMonitorThread();
        }
        else
        {
            log.warn("Request to remove unknown web determinations configuration properties listener " + listener);
        }
    }

    public synchronized void removeHubConfigPropsListener(HubRuntimePropertiesChangeListener listener)
    {

        boolean removed = this.hubConfigPropsListeners.remove(listener);
        if (removed)
        {
            log.info("removing determinations api property listener.");

            checkPropertiesListeners();
            checkMonitorThread();
        }
        else
        {
            log.warn("Request to remove unknown hub configuration properties listener " + listener);
        }
    }

    public synchronized void removeRuntimeUserListener(HubRuntimeUserListener listener)
    {

        boolean removed = userListeners.remove(listener);
        if (removed)
        {
            log.info("removing runtime user listener.");
            checkMonitorThread();
        }
        else
        {
            log.warn("Request to remove unknown runtime user listener " + listener);
        }
    }

    public synchronized void removeDataServiceListener(HubRuntimeDataServiceChangeListener listener)
    {

        boolean removed = dataServiceListeners.remove(listener);
        if (removed)
        {
            log.info("removing DataService listener.");

            if (dataServiceListeners.isEmpty())
            {
                firstRunDataServiceListener = false;
            }

            checkMonitorThread();
        }
        else
        {
            log.warn("Request to remove unknown dataservice listener " + listener);
        }
    }

    public synchronized void removeSSLCertificateListener(HubRuntimeSSLCertificateChangeListener listener)
    {

        boolean removed = sslCertificateListeners.remove(listener);
        if (removed)
        {
            log.info("removing SSL Certificate Service listener.");

            if (sslCertificateListeners.isEmpty())
            {
                firstRunSSLCertificateListener = false;
            }

            checkMonitorThread();
        }
        else
        {
            log.warn("Request to remove unknown ssl certificate listener " + listener);
        }
    }

    public synchronized void removeACSLoggingPropertiesListener(HubRuntimePropertiesChangeListener listener)
    {

        boolean removed = acsLoggingPropertiesListeners.remove(listener);
        if (removed)
        {
            log.info("removing ACS Logging properties listener.");

            checkPropertiesListeners();
            checkMonitorThread();
        }
        else
        {
            log.warn("Request to remove unknown ACS Logging properties listener " + listener);
        }
    }

    public synchronized void removeStatisticsLoggingPropertiesListener(HubRuntimePropertiesChangeListener listener)
    {

        boolean removed = statsLoggingPropertiesListeners.remove(listener);
        if (removed)
        {
            log.info("removing Statistics Logging properties change listener");

            checkPropertiesListeners();
            checkMonitorThread();
        }
        else
        {
            log.warn("Request to remove unknown Statistics Logging properties change listener " + listener);
        }
    }

    public synchronized void removeHubFeatureSetChangeListener(HubRuntimeFeatureSetChangeListener listener)
    {

        boolean removed = featureSetListeners.remove(listener);
        if (removed)
        {
            log.info("removing Hub Feature Set change listener.");

            if (featureSetListeners.isEmpty())
            {
                firstRunFeatureSetListener = false;
            }

            checkMonitorThread();
        }
        else
        {
            log.warn("Request to remove unknown feature set change listener " + listener);
        }
    }

    public synchronized void removeIdentityManagementChangeListener(
    		HubRuntimeIdentityManagerChangeListener listener)
    {

        boolean removed = idmChangeListeners.remove(listener);
        if (removed)
        {
            log.info("removing Identity Management change listener.");

            if (idmChangeListeners.isEmpty())
            {
                firstRunIdmListener = false;
            }

            checkMonitorThread();
        }
        else
        {
            log.warn("Request to remove unknown feature set change listener " + listener);
        }
    }

    private void startMonitorThread()
    {
    	// The runnable is created lazily and reused while it exists; shutdownMonitorThread drops
    	// it so a later start builds a new one.
    	if (monitorRunnable == null)
    	{
    		monitorRunnable = new HubRuntimeMonitorRunnable(this, SLEEP_TIME_PER_MONITOR);
    	}
        // A runnable that is already keeping alive means a thread is running, so a new listener
        // then waits for the next scheduled pass instead of getting an immediate refresh.
        if (! monitorRunnable.isKeepAlive())
        {
            monitorRunnable.setKeepAlive(true);
            log.warn("HubRuntimeMonitor is starting monitor thread");

            try
            {
                // Runs on the caller's thread while holding the monitor lock, so the caches and
                // first-run checks are settled before the add method returns its value.
                this.refresh();
            }
            catch (Exception ex)
            {
                // A failed initial refresh is only logged; the thread is started anyway and later
                // passes retry.
                log.error(ex.getMessage(), ex);
            }

            monitorThread = new Thread(monitorRunnable);
            monitorThread.setName("HubRuntimeMonitorThread");
            monitorThread.start();
        }
    }

    private void checkMonitorThread()
    {
        // Adds up every monitored listener list, including the compatibility lists; shutdown
        // listeners are not included.
        int listenerCount = interviewListeners.size()
                + webServiceListeners.size()
                + disabledPropertiesListeners.size()
                + sslCertificateListeners.size()
                + acsLoggingPropertiesListeners.size()
                + statsLoggingPropertiesListeners.size()
                + dataServiceListeners.size()
                + heartbeatListeners.size()
                + featureSetListeners.size()
                + compatInterviewListeners.size()
                + compatWebServiceListeners.size()
                + webServiceApiPropertiesListeners.size()
                + odsConfigPropsListeners.size()
                + wdConfigPropsListeners.size()
                + hubConfigPropsListeners.size()
                + userListeners.size()
                + idmChangeListeners.size();
        log.info("Total listeners remaining = " + listenerCount);
        // With no listener left the polling thread is stopped; a later add starts a new one with
        // an immediate refresh.
        if (listenerCount < 1)
        {
            log.warn("HubRuntimeMonitor has no listeners, shutting down.");

            shutdownMonitorThread();
        }
    }

    private void shutdownMonitorThread()
    {
        if (monitorRunnable != null)
        {
            // Asks the runnable to stop; the join below waits for it to notice.
            monitorRunnable.setKeepAlive(false);
            if (monitorThread != null)
            {
                try
                {
                    // Waits without a timeout, holding whichever lock the caller holds.
                    monitorThread.join();
                    log.debug("HubRuntimeMonitorThread ended");
                }
                catch (InterruptedException e)
                {
                    log.warn("Exception trying to join HubRuntimeMonitorThread", e);
                }
                monitorThread = null;
            }
            // Forces startMonitorThread to build a new runnable and perform a fresh synchronous
            // refresh next time.
            monitorRunnable = null;
        }
    }

    /**
     * One polling pass. It may throw HubStorageException from DAO reads, in which case the
     * notifications after the failing read are skipped but the finally block still clears the
     * first-run flags.
     */
    void refresh() throws HubStorageException
    {
        Map<String, Property> newProperties = null;
        DataServiceMeta newSSLMeta = null;
        DataServiceMeta newDsMeta = null;
        List<RulebaseData> newInterviewRulebases = null;
        List<RulebaseData> newWebServiceRulebases = null;
        Property newLogLevelProperty = null;
        HubFeatureSet newFeatureSet = null;
        Map<String, Property> newIdmProps = null;
        
        boolean checkSSLCertificates;
        boolean checkDataService;
        boolean checkInterviewRulebases;
        boolean checkWebServiceRulebases;
        boolean checkProperties;
        boolean checkFeatureSet;
        boolean checkIdentityManagement;

        // The memcached DAO is fetched on the first pass only; this also sets the properties
        // first-run flag, so the first pass reads the memcached settings.
        if (memcachedDAO == null)
        {
            setupMemcachedConnection();
        }

        // Copies the first-run flags into locals so that flags set by a registering caller during
        // this pass are read once at the start and cleared together at the end.
        checkSSLCertificates = firstRunSSLCertificateListener;
        checkDataService = firstRunDataServiceListener;
        checkInterviewRulebases = firstRunInterviewListener;
        checkWebServiceRulebases = firstRunWebServiceListener;
        checkProperties = firstRunPropertiesListener;
        checkFeatureSet = firstRunFeatureSetListener;
        checkIdentityManagement = firstRunIdmListener;

        try
        {
            // With memcached enabled, a database area is checked only when its timestamp moved, a
            // first-run flag is set, or the failure countdown has run out.
            if (memcachedDAO.isEnabled())
            {
                try
                {
                    // Map from message key to the timestamp of its last change; a key missing from
                    // the map leaves its area unchecked.
                    Map<String, Long> messages = memcachedDAO.getMessages();

                    Long newRulebaseInsertTS = messages.get("rulebase_add");
                    Long newRulebaseUpdateTS = messages.get("rulebase_update");
                    Long newRulebaseRemoveTS = messages.get("rulebase_remove");
                    Long newRulebaseCompatTS = messages.get("rulebase_compatibility");
                    Long newPropertyTS = messages.get("public_property_change");
                    Long newSSLCertificateTS = messages.get("ssl_certificate_meta_change");
                    Long newDataServiceTS = messages.get("data_service_meta_change");
                    Long newRuntimeUserChangeTS = messages.get("runtime_user_change");
                    Long newIdentityManagementChangeTS = messages.get("identity_management_change");

                    // Example: memRulebaseInsertTS is 1000 and the message holds 1005, so 1005 is
                    // stored and both interview and web service rulebases are re-read; if it still
                    // holds 1000, nothing is triggered by this key.
                    if (newRulebaseInsertTS != null && ! newRulebaseInsertTS.equals(memRulebaseInsertTS))
                    {
                        memRulebaseInsertTS = newRulebaseInsertTS;
                        checkInterviewRulebases = true;
                        checkWebServiceRulebases = true;
                    }
                    if (newRulebaseUpdateTS != null && ! newRulebaseUpdateTS.equals(memRulebaseUpdateTS))
                    {
                        memRulebaseUpdateTS = newRulebaseUpdateTS;
                        checkInterviewRulebases = true;
                        checkWebServiceRulebases = true;
                    }
                    if (newRulebaseRemoveTS != null && ! newRulebaseRemoveTS.equals(memRulebaseRemoveTS))
                    {
                        memRulebaseRemoveTS = newRulebaseRemoveTS;
                        checkInterviewRulebases = true;
                        checkWebServiceRulebases = true;
                    }
                    if (newRulebaseCompatTS != null && ! newRulebaseCompatTS.equals(memRulebaseCompatTS))
                    {
                        memRulebaseCompatTS = newRulebaseCompatTS;
                        checkInterviewRulebases = true;
                        checkWebServiceRulebases = true;
                    }
                    // A public property change also re-reads the feature set, which comes from the
                    // property store.
                    if (newPropertyTS != null && ! newPropertyTS.equals(memPropertyTS))
                    {
                        memPropertyTS = newPropertyTS;
                        checkProperties = true;
                        checkFeatureSet = true;
                    }
                    if (newSSLCertificateTS != null && ! newSSLCertificateTS.equals(memSSLCertificateTS))
                    {
                        memSSLCertificateTS = newSSLCertificateTS;
                        checkSSLCertificates = true;
                    }
                    if (newDataServiceTS != null && ! newDataServiceTS.equals(memDataServiceTS))
                    {
                        memDataServiceTS = newDataServiceTS;
                        checkDataService = true;
                    }
                    if (newIdentityManagementChangeTS != null && ! newIdentityManagementChangeTS.equals(memIdentityManagementChangeTS))
                    {
                        memIdentityManagementChangeTS = newIdentityManagementChangeTS;
                        checkIdentityManagement = true;
                    }
                    // User changes need no database read here; listeners are fired straight away
                    // from a snapshot of the list.
                    if (newRuntimeUserChangeTS != null && ! newRuntimeUserChangeTS.equals(memRuntimeUserChangeTS))
                    {
                        memRuntimeUserChangeTS = newRuntimeUserChangeTS;
                        if (userListeners.size()>0)
                        {
                        	fireUserListeners(userListeners.toArray(EMPTY_MONITOR_USER_LISTENERS));
                        }
                    }

                    // Reached only when getMessages and every comparison succeeded, so the failure
                    // countdown starts over.
                    memcachedTTL = MAX_MEMCACHED_TTL;
                }
                catch (HubStorageException e)
                {
                    log.error("Cannot refresh information from memcached - " + e.getMessage(), e);
                    // Both catch branches do the same thing: log and count one more consecutive
                    // memcached failure.
                    memcachedTTL--;
                }
                catch (Exception e)
                {
                    log.error("Cannot refresh information from memcached - " + e.getMessage(), e);
                    memcachedTTL--;
                }

                // The countdown is checked even on success, but since success resets it to
                // MAX_MEMCACHED_TTL it reaches zero only after consecutive failures.
                if (memcachedTTL <= 0)
                {
                    checkInterviewRulebases = true;
                    checkWebServiceRulebases = true;
                    checkProperties = true;
                    checkSSLCertificates = true;
                    checkDataService = true;
                    checkFeatureSet = true;
                    checkIdentityManagement = true;
                    memcachedTTL = MAX_MEMCACHED_TTL;
                }
            }
            else
            {
                // When Memcached is not enabled, force check everything from database
                log.trace("Force retrieving updates from database");

                // Without memcached there is no change signal, so every pass re-reads all areas
                // and relies on the comparisons below to avoid firing for unchanged data.
                checkSSLCertificates = true;
                checkDataService = true;
                checkInterviewRulebases = true;
                checkWebServiceRulebases = true;
                checkProperties = true;
                checkFeatureSet = true;
                checkIdentityManagement = true;
            }

            // Take a snapshot of the listeners.
            final HubRuntimeSSLCertificateChangeListener[] sslCertificateListenerArr;
            final HubRuntimeDataServiceChangeListener[] dataServiceListenerArr;
            final HubRuntimeRulebaseChangeListener[] interviewListenerArr;
            final HubRuntimeRulebaseChangeListener[] compatInterviewListenerArr;
            final HubRuntimeRulebaseChangeListener[] webServiceListenerArr;
            final HubRuntimeRulebaseChangeListener[] compatWebServiceListenerArr;
            final HubRuntimePropertyChangeListener[] disabledPropertyChangeListenerArr;
            final HubRuntimePropertyChangeListener[] webServiceApiPropertyChangeListenerArr;
            final HubRuntimePropertiesChangeListener[] acsLoggingPropertyChangeListenerArr;
            final HubRuntimePropertiesChangeListener[] statsLoggingPropertyChangeListenerArr;
            final HubRuntimePropertiesChangeListener[] odsConfigPropsListenerArr;
            final HubRuntimePropertiesChangeListener[] wdConfigPropsListenerArr;
            final HubRuntimePropertiesChangeListener[] hubConfigPropsListenerArr;
            final HubRuntimeFeatureSetChangeListener[] featureSetListenerArr;
            final HubRuntimeIdentityManagerChangeListener[] idmListenerArr;
            
            // Listener lists are copied to arrays only when something will be checked;
            // notifications then go to this snapshot, so listeners added or removed during
            // notification do not affect this pass.
            if (checkSSLCertificates ||
                checkDataService ||
                checkProperties ||
                checkInterviewRulebases ||
                checkWebServiceRulebases ||
                checkFeatureSet ||
                checkIdentityManagement)
            {
                sslCertificateListenerArr = sslCertificateListeners.toArray(EMPTY_SSL_CERTIFICATE_CHANGE_LISTENERS);
                dataServiceListenerArr = dataServiceListeners.toArray(EMPTY_DATA_SERVICE_CHANGE_LISTENERS);
                interviewListenerArr = interviewListeners.toArray(EMPTY_RULEBASE_CHANGE_LISTENERS);
                compatInterviewListenerArr = compatInterviewListeners.toArray(EMPTY_RULEBASE_CHANGE_LISTENERS);
                webServiceListenerArr = webServiceListeners.toArray(EMPTY_RULEBASE_CHANGE_LISTENERS);
                compatWebServiceListenerArr = compatWebServiceListeners.toArray(EMPTY_RULEBASE_CHANGE_LISTENERS);
                disabledPropertyChangeListenerArr = disabledPropertiesListeners.toArray(EMPTY_PROPERTY_CHANGE_LISTENERS);
                webServiceApiPropertyChangeListenerArr = webServiceApiPropertiesListeners.toArray(EMPTY_PROPERTY_CHANGE_LISTENERS);
                acsLoggingPropertyChangeListenerArr = acsLoggingPropertiesListeners.toArray(EMPTY_PROPERTIES_CHANGE_LISTENERS);
                statsLoggingPropertyChangeListenerArr = statsLoggingPropertiesListeners.toArray(EMPTY_PROPERTIES_CHANGE_LISTENERS);
                odsConfigPropsListenerArr = odsConfigPropsListeners.toArray(EMPTY_PROPERTIES_CHANGE_LISTENERS);
                wdConfigPropsListenerArr = wdConfigPropsListeners.toArray(EMPTY_PROPERTIES_CHANGE_LISTENERS);
                hubConfigPropsListenerArr = hubConfigPropsListeners.toArray(EMPTY_PROPERTIES_CHANGE_LISTENERS);
                featureSetListenerArr = featureSetListeners.toArray(EMPTY_FEATURE_SET_CHANGE_LISTENERS);
                idmListenerArr = idmChangeListeners.toArray(EMPTY_IDM_CHANGE_LISTENERS);
            }
            else
            {
                // quick assign empty lists for all listener lists.
                sslCertificateListenerArr = EMPTY_SSL_CERTIFICATE_CHANGE_LISTENERS;
                dataServiceListenerArr = EMPTY_DATA_SERVICE_CHANGE_LISTENERS;
                interviewListenerArr = EMPTY_RULEBASE_CHANGE_LISTENERS;
                compatInterviewListenerArr = EMPTY_RULEBASE_CHANGE_LISTENERS;
                webServiceListenerArr = EMPTY_RULEBASE_CHANGE_LISTENERS;
                compatWebServiceListenerArr = EMPTY_RULEBASE_CHANGE_LISTENERS;
                disabledPropertyChangeListenerArr = EMPTY_PROPERTY_CHANGE_LISTENERS;
                webServiceApiPropertyChangeListenerArr = EMPTY_PROPERTY_CHANGE_LISTENERS;
                acsLoggingPropertyChangeListenerArr = EMPTY_PROPERTIES_CHANGE_LISTENERS;
                statsLoggingPropertyChangeListenerArr = EMPTY_PROPERTIES_CHANGE_LISTENERS;
                odsConfigPropsListenerArr = EMPTY_PROPERTIES_CHANGE_LISTENERS;
                wdConfigPropsListenerArr = EMPTY_PROPERTIES_CHANGE_LISTENERS;
                hubConfigPropsListenerArr = EMPTY_PROPERTIES_CHANGE_LISTENERS;
                featureSetListenerArr = EMPTY_FEATURE_SET_CHANGE_LISTENERS;
                idmListenerArr = EMPTY_IDM_CHANGE_LISTENERS;
            }
            
            if (checkSSLCertificates ||
                checkDataService ||
                checkProperties ||
                checkInterviewRulebases ||
                checkWebServiceRulebases ||
                checkFeatureSet ||
                checkIdentityManagement)
            {
                // The connection is closed by try-with-resources at the end of the block, after
                // all reads for this pass.
                try(Connection conn = jndiConnectionFactory.getConnection())
                {
                    // Must happen before initializeDAOs and the reads, since the DAOs reach the
                    // database only through connFactory.
                    connFactory.setConnection(conn);
    
                    // Throws HubStorageException if connFactory has no connection; otherwise
                    // creates any DAO not yet built.
                    initializeDAOs(connFactory);
                    // SSL, data service and rulebase reads are skipped when nobody listens for
                    // them, even if their check flag is set.
                    if (checkSSLCertificates && sslCertificateListenerArr.length > 0)
                    {
                        log.trace("Checking ssl certificates");
                        newSSLMeta = sslCertificateDAO.lastUpdate();
                    }
                    if (checkDataService && dataServiceListenerArr.length > 0)
                    {
                        log.trace("Checking data service");
                        newDsMeta = dataServiceDAO.lastUpdate();
                    }
    
                    // One read serves both regular and compatibility listeners, so either kind
                    // being present is enough.
                    if (checkInterviewRulebases &&
                        (interviewListenerArr.length > 0
                        || compatInterviewListenerArr.length > 0))
                    {
                        log.trace("Checking interview rulebases");
                        newInterviewRulebases = rulebaseDAO.getActivatedRulebases(false, true, false);
                    }
                    if (checkWebServiceRulebases &&
                        (webServiceListenerArr.length > 0
                        || compatWebServiceListenerArr.length > 0))
                    {
                        log.debug("Checking web service rulebases");
                        newWebServiceRulebases = rulebaseDAO.getActivatedRulebases(true, false, false);
                    }
                    // Properties, the feature set and identity management are read whenever their
                    // flag is set, with or without listeners, because refresh itself uses some of
                    // them (log level and memcached settings).
                    if (checkProperties)
                    {
                        log.trace("Checking disable, log, stats, ACS, memcached properties, determinations api");
                        // The returned map is the source for every property group built below and
                        // for the memcached update check.
                        newProperties = propertyDAO.getPropertySet(propertyNames, false);
                        newLogLevelProperty = newProperties.get("log_level");
                    }
                    if (checkFeatureSet)
                    {
                        log.trace("Checking hub feature set");
                        newFeatureSet = propertyDAO.getHubFeatureSet();
                    }
                    if (checkIdentityManagement)
                    {
                    	log.trace("Checking identity management");
                    	// Identity management reads its own property set, separate from
                    	// propertyNames.
                    	newIdmProps = propertyDAO.getPropertySet(IdentityManagementService.IDENTITY_MGMT_PROPERTIES_SET);
                    }
                }
                catch (SQLException ex)
                {
                    // Catches failures to obtain or close the connection; a HubStorageException
                    // from a read passes through to the caller of refresh.
                    log.warn("Exception occurred when closing connection", ex);
                }
                finally
                {
                    // Runs on every exit path so no DAO keeps a reference to the connection once
                    // it is closed.
                    connFactory.clearConnection();
                }
            }

            // Applied whenever properties were read; updateLogLevel itself skips a level that has
            // not changed.
            if (newLogLevelProperty != null)
            {
                final String newLogLevel = newLogLevelProperty.getStringValue();
                updateLogLevel(logLevel, newLogLevel);
                logLevel = newLogLevel;
            }

            // Listeners are notified before the cached value is replaced, and only when the
            // metadata differs.
            if (newSSLMeta != null && ! newSSLMeta.equals(sslMeta))
            {
                fireSSLCertificateListeners(newSSLMeta, sslCertificateListenerArr);
                sslMeta = newSSLMeta;
            }
            if (newDsMeta != null && ! newDsMeta.equals(dsMeta))
            {
                // The old value is passed so fireDataServiceListeners can tell added, removed and
                // changed apart.
                fireDataServiceListeners(dsMeta, newDsMeta, dataServiceListenerArr);
                dsMeta = newDsMeta;
            }
            // On the first read featureSet is null, so any non-null result fires.
            if (newFeatureSet != null && ! newFeatureSet.equals(featureSet))
            {
                fireFeatureSetListeners(featureSet, newFeatureSet, featureSetListenerArr);
                featureSet = newFeatureSet;
            }
            if (newIdmProps != null)
            {
            	// A null property value means INTERNAL; otherwise its integer value selects the
            	// identity management mode.
            	identityManagement = newIdmProps.get("externally_managed_identity").isValueNull()?
            			IdentityManagement.INTERNAL :
            			IdentityManagement.getIdentityManagement(newIdmProps.get("externally_managed_identity").getIntegerValue().intValue());
            	
            	// After the first read, listeners fire only if some property value differs from
            	// the last set read; the break makes one difference enough to notify once.
            	if (idmProps != null)
            	{
            		// fire only when IDM content is different from before
            		for (String propertyName : newIdmProps.keySet())
            		{
            			Property p = idmProps.get(propertyName);
            			Property newP = newIdmProps.get(propertyName);
            			if (! p.equalValue(newP))
            			{
            				fireIdentityManagementListeners(identityManagement, idmListenerArr);
            				break;
            			}
            		}
            	}
            	else
            	{
            		fireIdentityManagementListeners(identityManagement, idmListenerArr);
            	}
            	
            	// Stored after notification so the next pass compares against this set.
            	idmProps = newIdmProps;
            }

            if (newProperties != null)
            {

                // The three disable properties are required; a missing one is logged as an error
                // and simply left out, which firePropertyListeners then reports as removed.
                Map<String, Property> newDisabledProperties = new HashMap<>(3);

                copyIfPresentOrError(
                        newProperties,
                        newDisabledProperties,
                        "runtime_disabled_for_sessions");
                copyIfPresentOrError(
                        newProperties,
                        newDisabledProperties,
                        "runtime_disabled_for_users");
                copyIfPresentOrError(
                        newProperties,
                        newDisabledProperties,
                        "runtime_enabled_for_employees");

                // Per-property events: added, changed and removed properties each produce one
                // event to every disable listener.
                firePropertyListeners(disableProperties, newDisabledProperties, disabledPropertyChangeListenerArr);
                disableProperties = newDisabledProperties;

                Property newWebServiceApiProperty = newProperties.get("web_service_api_status");

                // The single-property variant fires only a changed event, and only when the value
                // differs.
                firePropertyListeners(webServiceApiProperty, newWebServiceApiProperty, webServiceApiPropertyChangeListenerArr);

                webServiceApiProperty = newWebServiceApiProperty;

                Map<String, Property> newAcsLoggingProperties = new HashMap<>(3);

                copyIfPresent(
                        newProperties,
                        newAcsLoggingProperties,
                        "log_billingId");
                copyIfPresent(
                        newProperties,
                        newAcsLoggingProperties,
                        "log_instanceId");
                copyIfPresent(
                        newProperties,
                        newAcsLoggingProperties,
                        "log_trackingHost");

                // The three ACS logging properties are optional for copying but expected as a set;
                // with listeners present, fewer than three is logged as an error and the partial
                // map is still delivered.
                if (acsLoggingPropertyChangeListenerArr.length > 0 && newAcsLoggingProperties.size() < 3)
                {
                    log.error("Required properties for ACS Logging are missing. Expected 3 properties, "
                            + "but only found "
                            + newAcsLoggingProperties.size());
                }

                // Group listeners receive one event carrying every added or changed property in
                // the group; removed properties are not reported.
                firePropertiesListeners(acsLoggingProperties, newAcsLoggingProperties, acsLoggingPropertyChangeListenerArr);
                acsLoggingProperties = newAcsLoggingProperties;

                Map<String, Property> newStatsLoggingProperties = new HashMap<>(3);
                copyIfPresent(
                        newProperties,
                        newStatsLoggingProperties,
                        "deployment_stats_logging_interval");
                copyIfPresent(
                        newProperties,
                        newStatsLoggingProperties,
                        "deployment_stats_batch_cases_per_session");
                if (statsLoggingPropertyChangeListenerArr.length > 1 && newStatsLoggingProperties.size() < 2)
                {
                    log.error("Required properties for Statistics Logging functions are missing. Expected 2 properties"
                            + ", but found "
                            + newStatsLoggingProperties.size());
                }

                firePropertiesListeners(statsLoggingProperties, newStatsLoggingProperties, statsLoggingPropertyChangeListenerArr);
                statsLoggingProperties = newStatsLoggingProperties;

                // Determinations server group; file attachment limits and the connect API version
                // are shared with the web determinations group, so a change to one of them fires
                // both groups.
                Map<String, Property> newODSConfigProps = new HashMap<>(9);
                copyIfPresent(
                		newProperties,
                        newODSConfigProps,
                		"det_server_request_validation");
                copyIfPresent(
                        newProperties,
                        newODSConfigProps,
                        "det_server_response_validation");
                copyIfPresent(
                        newProperties,
                        newODSConfigProps,
                        "det_server_soap_action_pattern");
                copyIfPresent(
                        newProperties,
                        newODSConfigProps,
                        "det_server_cors_whitelist");
                copyIfPresent(
                        newProperties,
                        newODSConfigProps,
                        "det_server_batch_request_max_mb");
                copyIfPresent(
                        newProperties,
                        newODSConfigProps,
                        "file_attach_max_mb_single");
                copyIfPresent(
                        newProperties,
                        newODSConfigProps,
                        "file_attach_max_mb_total");
                copyIfPresent(
                        newProperties,
                        newODSConfigProps,
                        "file_attach_name_max_chars");
                copyIfPresent(
                        newProperties,
                        newODSConfigProps,
                        "osvc_connect_api_version");
                if (odsConfigPropsListenerArr.length > 1 && newODSConfigProps.size() < 6)
                {
                    log.error("Required properties for Determinations server request/response validation, SOAP action "
                            + "pattern"
                            + " or"
                            + " file attachment size limits are missing. Expected 5 properties, but only found "
                            + newODSConfigProps.size());
                }

                firePropertiesListeners(odsConfigProps, newODSConfigProps, odsConfigPropsListenerArr);
                odsConfigProps = newODSConfigProps;

                // Web determinations group; all six properties are expected, and with at least one
                // listener a shorter map is logged as an error.
                Map<String, Property> newWDConfigProps = new HashMap<>(6);
                copyIfPresent(
                        newProperties,
                        newWDConfigProps,
                        "file_attach_max_mb_single");
                copyIfPresent(
                        newProperties,
                        newWDConfigProps,
                        "file_attach_max_mb_total");
                copyIfPresent(
                        newProperties,
                        newWDConfigProps,
                        "interview_timeout_warning_enabled");
                copyIfPresent(
                        newProperties,
                        newWDConfigProps,
                        "file_attach_name_max_chars");
                copyIfPresent(
                        newProperties,
                        newWDConfigProps,
                        "osvc_connect_api_version");
                copyIfPresent(
                        newProperties,
                        newWDConfigProps,
                        "interview_cors_whitelist");
                if (wdConfigPropsListenerArr.length > 0 && newWDConfigProps.size() < 6)
                {
                    log.error("Required properties for Web Determinations are missing. Expected 6 properties, but only f"
                            + "ound "
                            + newWDConfigProps.size());
                }

                firePropertiesListeners(wdConfigProps, newWDConfigProps, wdConfigPropsListenerArr);
                wdConfigProps = newWDConfigProps;

                // Hub group holds only hub_cors_whitelist; an empty map here fires nothing.
                Map<String, Property> newHubConfigProps = new HashMap<>(2);
                copyIfPresent(
                		newProperties,
                		newHubConfigProps,
                		"hub_cors_whitelist");

                firePropertiesListeners(hubConfigProps, newHubConfigProps, hubConfigPropsListenerArr);
                hubConfigProps = newHubConfigProps;
            }

            // Null means rulebases were not read this pass, so the cached maps and listeners are
            // left untouched.
            if (newInterviewRulebases != null)
            {

                HashMap<String, RulebaseData> newInterviewRulebasesMap = new HashMap<>(newInterviewRulebases.size());
                HashMap<String, RulebaseData> newCompatInterviewRulebasesMap = new HashMap<>(newInterviewRulebases.size());

                for (RulebaseData rb : newInterviewRulebases)
                {
                    newInterviewRulebasesMap.put(rb.getName(), rb);
                    if (rb.isInCompatibilityMode())
                    {
                        newCompatInterviewRulebasesMap.put(rb.getName(), rb);
                    }
                }

                // Rulebase listeners get the full current set on every read, not a difference, so
                // they are notified even when nothing changed; compatibility listeners get only
                // the compatibility subset.
                fireRulebaseListeners(newInterviewRulebasesMap, interviewListenerArr);
                fireRulebaseListeners(newCompatInterviewRulebasesMap, compatInterviewListenerArr);

                interviewRulebases = newInterviewRulebasesMap;
                compatInterviewRulebases = newCompatInterviewRulebasesMap;
            }

            if (newWebServiceRulebases != null)
            {

                HashMap<String, RulebaseData> newWebServiceRulebasesMap = new HashMap<>(newWebServiceRulebases.size());
                HashMap<String, RulebaseData> newCompatWebServiceRulebasesMap = new HashMap<>(newWebServiceRulebases.size());

                for (RulebaseData rb : newWebServiceRulebases)
                {
                    newWebServiceRulebasesMap.put(rb.getName(), rb);
                    if (rb.isInCompatibilityMode())
                    {
                        newCompatWebServiceRulebasesMap.put(rb.getName(), rb);
                    }
                }

                fireRulebaseListeners(newWebServiceRulebasesMap, webServiceListenerArr);
                fireRulebaseListeners(newCompatWebServiceRulebasesMap, compatWebServiceListenerArr);

                webServiceRulebases = newWebServiceRulebasesMap;
                compatWebServiceRulebases = newCompatWebServiceRulebasesMap;
            }

            // Memcached settings are revisited only on a pass that read properties and found the
            // memcached_enabled key.
            if (checkProperties && newProperties.containsKey("memcached_enabled"))
            {

                Property enabledProp = newProperties.get("memcached_enabled");
                Property serverList = newProperties.get("memcached_serverList");
                Property keyPrefix = newProperties.get("memcached_keyPrefix");

                // A null integer value counts as disabled; only exactly 1 enables memcached.
                final boolean newEnabled = enabledProp.getIntegerValue() != null
                    && enabledProp.getIntegerValue().intValue() == 1;

                // An on/off switch alone is enough to rebuild the memcached setup.
                boolean updateMemcached = newEnabled != memcachedDAO.isEnabled();

                if ( ! updateMemcached && newEnabled)
                {
                    // When staying enabled, a rebuild is needed if the server list or key prefix
                    // differs from the DAO, counting null against non-null as a difference; since
                    // && binds tighter than ||, each of the four alternatives is one null or value
                    // test.
                    updateMemcached =
                        ((serverList.getStringValue() == null)
                            && (memcachedDAO.getServerList() != null)
                        || (serverList.getStringValue() != null
                            && ! serverList.getStringValue().equals(memcachedDAO.getServerList()))
                        || (keyPrefix.getStringValue() == null)
                            && (memcachedDAO.getKeyPrefix() != null)
                        || (keyPrefix.getStringValue() != null
                            && ! keyPrefix.getStringValue().equals(memcachedDAO.getKeyPrefix())));
                }

                if (updateMemcached)
                {
                    try(Connection conn = jndiConnectionFactory.getConnection())
                    {
                        connFactory.setConnection(conn);
                        // The update runs on a fresh pooled connection set on connFactory, because
                        // the connection from the reads above is already closed.
                        ServiceLocator.getInstance().updateMemcachedProperties(propertyDAO);
                    }
                    catch (SQLException ex)
                    {
                        log.warn("Exception occurred when closing connection", ex);
                    }
                    finally
                    {
                        connFactory.clearConnection();
                    }
                }
            }

            // Heartbeats go out on every pass, after all change notifications, from a fresh
            // snapshot of the list.
            HubRuntimeMonitorHeartbeatListener[] heartbeatListenerArr = heartbeatListeners.toArray(EMPTY_MONITOR_HEARTBEAT_LISTENERS);
            if (heartbeatListenerArr.length > 0)
            {
                final HubRuntimeMonitorHeartbeatEvent event = new HubRuntimeMonitorHeartbeatEvent();
                for (HubRuntimeMonitorHeartbeatListener l : heartbeatListenerArr)
                {
                    try
                    {
                        l.notify(event);
                    }
                    catch (Exception e)
                    {
                        log.error("Error while performing heartbeat notify - " + e.getMessage(), e);
                    }
                }
            }
        }
        finally
        {
            // Cleared whether the pass succeeded or threw, so each first-run request forces at
            // most one pass.
            this.firstRunInterviewListener = false;
            this.firstRunWebServiceListener = false;
            this.firstRunPropertiesListener = false;
            this.firstRunDataServiceListener = false;
            this.firstRunSSLCertificateListener = false;
            this.firstRunFeatureSetListener = false;
            this.firstRunIdmListener = false;
        }
    }

    /**
     * Copies when the key is present, even if it maps to null; absent keys are skipped silently.
     */
    private static void copyIfPresent(Map<String, Property> propertyList, Map<String, Property> target, String propName)
    {
        if (propertyList.containsKey(propName))
        {
            target.put(propName, propertyList.get(propName));
        }
    }

    /**
     * Treats a key mapped to null like a missing key: nothing is copied and an error is logged.
     */
    private static void copyIfPresentOrError(Map<String, Property> propertyList, Map<String, Property> target, String propName)
    {
        if (propertyList.get(propName) != null)
        {
            target.put(propName, propertyList.get(propName));
        }
        else
        {
            log.error("Property '" + propName + "' not found.");
        }
    }

    /**
     * Expects refresh to have set a connection on the factory first; the DAOs created here keep
     * using that factory on later passes.
     */
    private void initializeDAOs(ConnectionFactory connFactory) throws HubStorageException
    {
        if ( ! connFactory.hasConnection())
        {
            throw new HubStorageException("Provided Connection factory has no connection");
        }
        // A strategy is built only when at least one DAO is missing, and only the missing ones are
        // taken from it.
        if (propertyDAO == null
            || dataServiceDAO == null
            || sslCertificateDAO == null
            || rulebaseDAO == null)
        {
            JDBCStrategy strategy = StorageLocator.createJDBCStrategy(connFactory);

            if (propertyDAO == null)
            {
                propertyDAO = strategy.getConfigPropertyDAO();
            }
            if (dataServiceDAO == null)
            {
                dataServiceDAO = strategy.getDataServiceDAO();
            }
            if (sslCertificateDAO == null)
            {
                sslCertificateDAO = strategy.getSSLPublicCertificateDAO();
            }
            if (rulebaseDAO == null)
            {
                rulebaseDAO = strategy.getRulebaseDAO();
            }
        }
    }

    /**
     * The memcached DAO comes from the ServiceLocator; its enabled flag decides which branch
     * refresh takes.
     */
    private void setupMemcachedConnection()
    {

        memcachedDAO = ServiceLocator.getInstance().getMemcachedDAO();
        memcachedTTL = MAX_MEMCACHED_TTL;

        // Forces the first pass to read the memcached properties from the database.
        firstRunPropertiesListener = true;
    }

    /**
     * Maps a log_level property value onto the log4j root logger, keeping the level when the value
     * is unchanged.
     */
    private static void updateLogLevel(String oldLogLevel, String newLogLevel)
    {

        // With both values null there is nothing to change; a removed property with an old value
        // is applied as an empty name.
        if (newLogLevel == null)
        { // The property has been removed, so change log
          // level to warn
            if (oldLogLevel == null)
            {
                return;
            }
            // An empty name is not a log4j level, so Level.toLevel falls back to WARN and the
            // unknown-level error below logs an empty name.
            newLogLevel = "";
        }
        else if (newLogLevel.equalsIgnoreCase(oldLogLevel))
        {
            return;
        }

        newLogLevel = newLogLevel.trim().toUpperCase();

        // Unrecognised names fall back to WARN: "verbose" gives WARN plus the error log below,
        // while "warn" gives WARN silently.
        Level lvl = Level.toLevel(newLogLevel, Level.WARN);

        if (lvl == Level.WARN
            && ! "WARN".equalsIgnoreCase(newLogLevel))
        {
            log.error("unknown log level '" + newLogLevel + '\'');
        }
        log.info("setting root logger to " + newLogLevel.toUpperCase());
        Logger.getRootLogger().setLevel(lvl);
    }

    /**
     * Builds one event from the new metadata and a type derived from old and new, and delivers it
     * to each listener in turn.
     */
    private static void fireDataServiceListeners(
        DataServiceMeta oldDsMeta,
        DataServiceMeta newDsMeta,
        HubRuntimeDataServiceChangeListener[] listeners)
    {

        if (listeners.length > 0)
        {
            // 3 = changed, 1 = added, 2 = removed
            int eventType = 3;

            // Example: first pass with old EMPTY and new metadata gives type 1; later, new EMPTY
            // gives type 2; any other difference gives type 3. refresh calls this only when old
            // and new differ.
            if (DataServiceMeta.EMPTY.equals(oldDsMeta))
            {
                eventType = 1;
            }
            else if (DataServiceMeta.EMPTY.equals(newDsMeta))
            {
                eventType = 2;
            }

            final HubRuntimeDataServiceChangeEvent event = new HubRuntimeDataServiceChangeEvent(
                newDsMeta, eventType);

            for (HubRuntimeDataServiceChangeListener listener : listeners)
            {
                try
                {
                    // Each listener is wrapped so that one failing listener is logged and the rest
                    // are still notified.
                    listener.notify(event);
                }
                catch (Exception e)
                {
                    log.error("Error while performing data service notify - " + e.getMessage(), e);
                }
            }
        }
    }

    private static void fireSSLCertificateListeners(
        DataServiceMeta newSSLMeta,
        HubRuntimeSSLCertificateChangeListener[] listeners)
    {

        if (listeners.length > 0)
        {
            // The event carries only the new metadata; no event type is computed for SSL changes.
            final HubRuntimeSSLCertificateChangeEvent event = new HubRuntimeSSLCertificateChangeEvent(newSSLMeta);
            for (HubRuntimeSSLCertificateChangeListener listener : listeners)
            {
                try
                {
                    listener.notify(event);
                }
                catch (Exception e)
                {
                    log.error("Error while performing ssl certificate notify - " + e.getMessage(), e);
                }
            }
        }
    }

    private static void fireFeatureSetListeners(
        HubFeatureSet oldFeatureSet,
        HubFeatureSet newFeatureSet,
        HubRuntimeFeatureSetChangeListener[] listeners)
    {

        if (listeners.length > 0)
        {
            // The old feature set is accepted but the event carries only the new one.
            final HubRuntimeFeatureSetChangeEvent event = new HubRuntimeFeatureSetChangeEvent(newFeatureSet);

            for (HubRuntimeFeatureSetChangeListener listener : listeners)
            {
                try
                {
                    listener.notify(event);
                }
                catch (Exception ex)
                {
                    log.error("Error while performing feature set change notify - " + ex.getMessage(), ex);
                }
            }
        }
    }

    private static void fireRulebaseListeners(
        Map<String, RulebaseData> newRulebases,
        HubRuntimeRulebaseChangeListener[] listeners)
    {
        if (listeners.length > 0)
        {
            // One event set built from the full new map is shared by every listener in the array.
            final HubRuntimeRulebaseChangeEventSet events = new HubRuntimeRulebaseChangeEventSet(newRulebases);

            for (HubRuntimeRulebaseChangeListener l : listeners)
            {
                try
                {
                    l.notify(events);
                }
                catch (Exception e)
                {
                    log.error("Error while performing rulebase notify - " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Single-property variant: fires a changed event (type 3) when the new value differs from the
     * old one, treating a null old property as a null value.
     */
    private static void firePropertyListeners(
        Property oldProperty,
        Property newProperty,
        HubRuntimePropertyChangeListener[] listeners)
    {

        if (listeners.length > 0)
        {
            Object newValue = newProperty.getValue();
            Object oldValue = (oldProperty != null) ? oldProperty.getValue() : null;

            if ( ! newValue.equals(oldValue))
            {
                // event type 3 = changed
                final HubRuntimePropertyChangeEvent changeEvent = new HubRuntimePropertyChangeEvent(
                        newProperty,
                        3);

                for (HubRuntimePropertyChangeListener l : listeners)
                {
                    try
                    {
                        l.notify(changeEvent);
                    }
                    catch (Exception e)
                    {
                        log.error("Error while performing property notify - " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Collects every property in the new group that was added or whose value changed, then sends
     * all of them in one event.
     */
    private static void firePropertiesListeners(
        Map<String, Property> oldProperties,
        Map<String, Property> newProperties,
        HubRuntimePropertiesChangeListener[] listeners
    )
    {
        if (listeners.length > 0)
        {
            ArrayList<Property> eventProps = new ArrayList<>();

            // Example: old {a=1, b=2}, new {a=1, b=3, c=4} gives an event with b and c; a key
            // present only in the old map produces nothing.
            for (String propName : newProperties.keySet())
            {
                if (oldProperties.containsKey(propName))
                {
                    // Null-aware comparison: a value turning null counts as changed, as does a
                    // non-null value that differs.
                    if (
                        ((newProperties.get(propName).getValue() == null)
                            && (oldProperties.get(propName).getValue() != null))
                        || ((newProperties.get(propName).getValue() != null)
                            && ! newProperties.get(propName).getValue().equals(oldProperties.get(propName).getValue()))
                        )
                    {
                        eventProps.add(newProperties.get(propName));
                    }
                }
                else
                {
                    eventProps.add(newProperties.get(propName));
                }
            }

            if (eventProps.size() > 0)
            {
                final HubRuntimePropertiesChangeEvent event = new HubRuntimePropertiesChangeEvent(
                        eventProps.toArray(new Property[eventProps.size()]));

                for (HubRuntimePropertiesChangeListener l : listeners)
                {
                    // Unlike the other fire methods, notify is not wrapped here, so an exception
                    // from one listener skips the remaining listeners and propagates out of
                    // refresh.
                    l.notify(event);
                }
            }
        }
    }

    /**
     * Map variant used for the disable properties: sends one event per added (type 1), changed
     * (type 3) or removed (type 2) property to every listener.
     */
    private static void firePropertyListeners(
        Map<String, Property> oldProperties,
        Map<String, Property> newProperties,
        HubRuntimePropertyChangeListener[] listeners)
    {

        if (listeners.length > 0)
        {

            // Example: old {x=0, y=1}, new {x=1, z=0} gives a changed event for x and an added
            // event for z here, then a removed event for y in the second loop.
            for (String propName : newProperties.keySet())
            {
                if (oldProperties.containsKey(propName))
                {
                    Object newValue = newProperties.get(propName)
                            .getValue();
                    Object oldValue = oldProperties.get(propName)
                            .getValue();

                    if ( ! newValue.equals(oldValue))
                    {
                        // event type 3 = changed
                        final HubRuntimePropertyChangeEvent changeEvent = new HubRuntimePropertyChangeEvent(
                                newProperties.get(propName),
                                3);

                        for (HubRuntimePropertyChangeListener l : listeners)
                        {
                            try
                            {
                                l.notify(changeEvent);
                            }
                            catch (Exception e)
                            {
                                log.error("Error while performing property notify - " + e.getMessage(), e);
                            }
                        }
                    }
                }
                else
                {
                    // event type 1 = added
                    final HubRuntimePropertyChangeEvent changeEvent = new HubRuntimePropertyChangeEvent(
                            newProperties.get(propName),
                            1);

                    for (HubRuntimePropertyChangeListener l : listeners)
                    {
                        try
                        {
                            l.notify(changeEvent);
                        }
                        catch (Exception e)
                        {
                            log.error("Error while performing property notify - " + e.getMessage(), e);
                        }
                    }
                }
            }

            // Removed properties carry the old property object, since the new map has nothing for
            // that key.
            for (String propName : oldProperties.keySet())
            {
                if ( ! newProperties.containsKey(propName))
                {
                    // event type 2 = removed
                    final HubRuntimePropertyChangeEvent changeEvent = new HubRuntimePropertyChangeEvent(
                            oldProperties.get(propName),
                            2);

                    for (HubRuntimePropertyChangeListener l : listeners)
                    {
                        try
                        {
                            l.notify(changeEvent);
                        }
                        catch (Exception e)
                        {
                            log.error("Error while performing property notify - " + e.getMessage(), e);
                        }
                    }
                }
            }
        }
    }

    private static void fireIdentityManagementListeners(
    		IdentityManagement newIdentityManagement,
    		HubRuntimeIdentityManagerChangeListener[] listeners)
    {

        if (listeners.length > 0)
        {
            // The event carries the derived mode; refresh decides beforehand whether anything
            // changed.
            final HubRuntimeIdentityManagerChangeEvent changeEvent =
            		new HubRuntimeIdentityManagerChangeEvent(newIdentityManagement);

            for (HubRuntimeIdentityManagerChangeListener l : listeners)
            {
                try
                {
                    l.notify(changeEvent);
                }
                catch (Exception e)
                {
                    log.error("Error while performing property notify - " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Sends one shared event with no change details to every user listener, logging and skipping
     * any listener that throws.
     */
    private static void fireUserListeners(HubRuntimeUserListener[] listeners)
    {
    	// We do not know what on the runtime user is changed
    	// so fire every time even though the change could not be caused
    	// by the listener itself.
    	if (listeners.length > 0)
    	{
    		final HubRuntimeUserEvent changeEvent = new HubRuntimeUserEvent();

    		for (HubRuntimeUserListener l : listeners)
    		{
    			try
    			{
    				l.notify(changeEvent);
    			}
    			catch (Exception e)
    			{
    				log.error("Error while performing property notify - " + e.getMessage(), e);
    			}
    		}
    	}
    }

    /**
     * Only when none of the property listener lists it checks has any listener left is the shared
     * properties first-run flag cleared, because one flag serves all of those groups.
     */
    private void checkPropertiesListeners()
    {
        if (disabledPropertiesListeners.isEmpty()
            && webServiceApiPropertiesListeners.isEmpty()
            && acsLoggingPropertiesListeners.isEmpty()
            && statsLoggingPropertiesListeners.isEmpty()
            && odsConfigPropsListeners.isEmpty()
            && hubConfigPropsListeners.isEmpty())
        {
            this.firstRunPropertiesListener = false;
        }
    }
}
