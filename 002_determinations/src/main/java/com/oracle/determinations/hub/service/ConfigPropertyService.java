package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DeploymentStatisticsProperties;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.LogConfiguration;
import com.oracle.determinations.hub.model.MemcachedProperties;
import com.oracle.determinations.hub.model.PasswordPolicy;
import com.oracle.determinations.hub.model.PermissionContext;

/**
 * Service interface to the config property store.
 */
public interface ConfigPropertyService
{
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Fields


   // Deployment model values.

   public static final int DEPLOYMENT_PRODUCTION = 1;
   public static final int DEPLOYMENT_TEST = 2;


   // Config property names.

   public static final String SCHEMA_VERSION_PROPERTY_NAME = "schema_version";
   public static final String APPLICATION_SALT_PROPERTY = "app_salt";
   public static final String OPA_HELP_URL_PROPERTY = "opa_help_url";
   public static final String HUB_NEWS_URL = "hub_news_url";
   public static final String RUNTIME_DISABLED_FOR_USERS_PROP = "runtime_disabled_for_users";
   public static final String RUNTIME_DISABLED_FOR_SESSIONS_PROP = "runtime_disabled_for_sessions";
   public static final String RUNTIME_ENABLED_FOR_EMPLOYEES_PROP = "runtime_enabled_for_employees";


   // Web service API property values.

   public static final String INTERVIEW_CORS_WHITELIST = "interview_cors_whitelist";
   /**
    * Key under which one of the three WEB_SERVICE_API_* status codes below is stored.
    */
   public static final String WEB_SERVICE_API_STATUS = "web_service_api_status";
   /**
    * The numeric codes are not in order of restriction: 0 and 2 both allow anonymous access, while
    * 1 is restricted.
    */
   public static final int WEB_SERVICE_API_ALLOW_ANONYMOUS_FOR_COMPATIBILITY = 0;
   public static final int WEB_SERVICE_API_ALLOW_ANONYMOUS = 2;
   public static final int WEB_SERVICE_API_RESTRICTED = 1;

   // Public static members and values
   public static final String PROP_NAME_MEMCACHED_ENABLED = "memcached_enabled";
   public static final String PROP_NAME_MEMCACHED_SERVER_LIST = "memcached_serverList";
   public static final String PROP_NAME_MEMCACHED_KEY_PREFIX = "memcached_keyPrefix";
   public static final String PROP_NAME_LOG_BILLING_ID = "log_billingId";
   public static final String PROP_NAME_LOG_INSTANCE_ID = "log_instanceId";
   public static final String PROP_NAME_LOG_TRACKING_HOST = "log_trackingHost";
   public static final String PROP_NAME_DET_SERVER_REQUEST_VALIDATION = "det_server_request_validation";
   public static final String PROP_NAME_DET_SERVER_RESPONSE_VALIDATION = "det_server_response_validation";
   public static final String PROP_NAME_DET_SERVER_SOAP_ACTION_PATTERN = "det_server_soap_action_pattern";
   public static final String PROP_NAME_DET_SERVER_BATCH_REQUEST_MAX_MB = "det_server_batch_request_max_mb";
   public static final String PROP_NAME_DET_SERVER_CORS_WHITELIST = "det_server_cors_whitelist";
   public static final String PROP_NAME_FILE_ATTACH_MAX_MB_SINGLE = "file_attach_max_mb_single";
   public static final String PROP_NAME_FILE_ATTACH_MAX_MB_TOTAL = "file_attach_max_mb_total";
   public static final String PROP_NAME_FILE_ATTACH_NAME_MAX_CHARS = "file_attach_name_max_chars";
   public static final String PROP_NAME_INTERVIEW_TIMEOUT_WARNING_ENABLED = "interview_timeout_warning_enabled";
   public static final String PROP_NAME_WSC_METADATA_REQUEST_TIMEOUT = "wsc_req_timeout_for_metadata";
   public static final String PROP_NAME_OSvC_CONNECT_API_VERSION = "osvc_connect_api_version";
   public static final String PROP_NAME_OSVC_METADATA_REQUEST_TIMEOUT = "osvc_req_timeout_for_metadata";
   public static final String PROP_NAME_OSVC_ENUM_VALUES_REQUEST_TIMEOUT = "osvc_req_timeout_for_enum_values";
   public static final String PROP_NAME_OSVC_MAX_ENUM_LIST_LENGTH = "osvc_max_enum_list_length";
   public static final String PROP_NAME_DOCGEN_SERVER_URL_PATTERN = "docgen_server_url_pattern";
   public static final String PROP_NAME_HUB_CORS_WHITELIST = "hub_cors_whitelist";

   /**
    * Groups the memcached keys that are read together by _getMemcachedProperties.
    */
   public static final String[] MEMCACHED_PROPERTIES_SET = {
      PROP_NAME_MEMCACHED_ENABLED,
      PROP_NAME_MEMCACHED_SERVER_LIST,
      PROP_NAME_MEMCACHED_KEY_PREFIX,
   };

   public static final String PROP_NAME_DEPLOYMENT_STATS_LOGGING_INTERVAL = "deployment_stats_logging_interval";
   public static final String PROP_NAME_DEPLOYMENT_STATS_BATCH_CASES_PER_SESSION = "deployment_stats_batch_cases_per_session";

   /**
    * Groups the deployment statistics keys that are read together by
    * _getDeploymentStatisticsProperties.
    */
   public static final String[] DEPLOYMENT_STATS_PROPS = {
      PROP_NAME_DEPLOYMENT_STATS_LOGGING_INTERVAL,
      PROP_NAME_DEPLOYMENT_STATS_BATCH_CASES_PER_SESSION
   };

   public static final String PROP_NAME_DEPLOYMENT_MAX_SIZE_MEGABYTES = "deployment_max_size_mb";

   /**
    * A single-entry group, kept in the same array form as the other property groups.
    */
   public static final String[] DEPLOYMENT_SIZE_PROPS = {
      PROP_NAME_DEPLOYMENT_MAX_SIZE_MEGABYTES
   };

   public static final String LOG_LEVEL_PROP = "log_level";

   public final static String PROP_NAME_MAX_ACTIVE_DEPLOYMENTS = "max_active_deployments";

   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Public Methods


   /**
    * Updates property values related to password policies.
    *
    * @param passwordPolicy the new password policy to store
    * @param permissionContext the HubPermissionContext to use for visibility permissions checks
    */
   public void updatePasswordPolicies(PasswordPolicy passwordPolicy, PermissionContext permissionContext)
   throws HubPermissionException, HubRuntimeException;


   /**
    * Returns the current password policy from the ConfigPropertyStore
    *
    * @param permissionContext the HubPermissionContext to use for visibility permissions checks
    */
   public PasswordPolicy getPasswordPolicy(PermissionContext permissionContext)
   throws HubPermissionException, HubRuntimeException;


   /**
    * Returns the maximum valid password policy.
    *
    * @param permissionContext the HubPermissionContext to use for visibility permissions checks
    */
   public PasswordPolicy getPasswordPolicyMax(PermissionContext permissionContext)
   throws HubPermissionException, HubRuntimeException;


   /**
    * Returns the minimum valid password policy.
    *
    * @param permissionContext the HubPermissionContext to use for visibility permissions checks
    */
   public PasswordPolicy getPasswordPolicyMin(PermissionContext permissionContext)
   throws HubPermissionException, HubRuntimeException;


   /**
    * Builds the web determinations start URL from the given base URL, subject to the caller's
    * permissions.
    */
   public String getWebDeterminationsStartURL(String baseURL, PermissionContext permissionContext)
   throws HubPermissionException, HubRuntimeException;


   /**
    * Update the Deployment Model.
    */
   public void setDeploymentModel(PermissionContext permissionContext, int newDeploymentModel)
      throws HubPermissionException, HubRuntimeException;


   /**
    * Returns the Deployment Model.
    */
   public int getDeploymentModel(PermissionContext permissionContext)
      throws HubPermissionException, HubRuntimeException;


   /**
    * Returns one of the WEB_SERVICE_API_* codes; unlike most getters here, it takes no permission
    * context.
    */
   public int getWebServiceAPIStatus()
   throws HubRuntimeException;


   /**
    * Expects one of the WEB_SERVICE_API_* codes.
    */
   public void updateWebServiceAPIStatus(int status, PermissionContext permissionContext)
   throws HubStorageException, HubPermissionException;


   /**
    * The timeout getters below read their values straight from the store and so can fail with
    * HubStorageException.
    */
   public int getWSC_MetadataRequestTimeout()
   throws HubStorageException;


   public String getOSvC_ConnectApiVersionString()
   throws HubStorageException;


   public int getOSvC_MetadataRequestTimeout()
   throws HubStorageException;


   public int getOSvC_EnumValuesRequestTimeout()
   throws HubStorageException;


   public int getOSvC_MaxEnumListLength()
   throws HubStorageException;


   /*
       LOGGING AND MAINTENANCE
   */

   /**
    * Returns a PasswordPolicy instance created from the ConfigProperty entries in the ConfigPropertyStore.
    */
   public PasswordPolicy _getPasswordPolicy()
      throws HubRuntimeException;


   /*
    * LOGGING AND MAINTENANCE
    */

   /**
    * Returns a LogConfig instance created from the ConfigProperty entries in the ConfigPropertyStore.
    */
   public LogConfiguration _getLoggingConfiguration()
      throws HubRuntimeException;


   /**
    * Reports whether a logging configuration is stored, so a caller can check before calling
    * _getLoggingConfiguration.
    */
   public boolean _hasLoggingConfiguration()
      throws HubRuntimeException;


   /**
    * Returns true if the Deployment Model is Test, otherwise false for Production.
    */
   public boolean _isDeploymentModelTest()
      throws HubRuntimeException;


   /**
    * Returns true if logged on web interview usage should be denied for non-test users, false o/w
    */
   public boolean _isRuntimeDisabledForSessions()
      throws HubRuntimeException;


   /**
    * Returns true if the Hub runtime should deny logged on web interview user requests.  This method does
    * not check for non-test users, etc.
    */
   public boolean _isRuntimeDisabledForUsers()
      throws HubRuntimeException;


   /**
    * Re-reads the Memcached properties fields from the Config store.
    */
   public MemcachedProperties _getMemcachedProperties()
      throws HubRuntimeException;


   public String _getOPAHelpURL()
      throws HubRuntimeException;


   /**
    * Returns the cross-origin resource sharing header restrictions header for the interview runtime.
    * @throws HubRuntimeException
    */
   public String getInterviewCorsWhitelist()
      throws HubRuntimeException;


   /**
    * Updates the cross-origin resource sharing header restrictions header for the interview runtime.
    */
   public void updateInterviewCorsWhitelist(String whitelist, PermissionContext permissionContext)
      throws HubStorageException, HubPermissionException;


   public HubFeatureSet _getHubFeatureSet()
      throws HubRuntimeException;


   /**
    * Method name kept as it stands; the matching property key is PROP_NAME_MAX_ACTIVE_DEPLOYMENTS.
    */
   public int _getMaximumActionDeployments()
      throws HubRuntimeException;


   /**
    * Re-reads the deployment statistics fields from the Config store.
    */
   public DeploymentStatisticsProperties _getDeploymentStatisticsProperties()
      throws HubRuntimeException;


   /**
    * Re-reads the deployment maximum size from the Config store.
    */
   public Integer _getDeploymentMaxSize()
      throws HubRuntimeException;


   /*
    * Logout of external domain sites
    */
   public String _getExternalLogoutUrl()
      throws HubRuntimeException;
}
