/*
 * Serves the hub's configuration properties. Typed getters read one property, or a named set,
 * through the config property DAO. They fall back to a default constant when a property is absent
 * or holds null. Setters assert the caller's permission, validate the value, write it and then
 * call signalPropertyChange so that runtimes learn of the change. The password policy travels as a
 * PasswordPolicy, which toArray flattens into twelve ints whose positions match
 * PASSWORD_POLICY_PROPS and the min and max policies, so validation and storage work index by
 * index. Methods whose names start with an underscore make no permission check.
 */
package com.oracle.determinations.hub.service.impl;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.model.DeploymentStatisticsProperties;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.LocalizableMessage;
import com.oracle.determinations.hub.model.LogConfiguration;
import com.oracle.determinations.hub.model.MemcachedProperties;
import com.oracle.determinations.hub.model.PasswordPolicy;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Reads and writes the hub's configuration properties (the CONFIG_PROPERTY table) through
 * {@link ConfigPropertyDAO}. Changes the runtime reacts to are signalled through memcached, when
 * it is enabled, so that every runtime picks them up.
 * <p>
 * Absent optional properties read as their defaults below; the seed script stores the same
 * values.
 */
public class ConfigPropertyServiceImpl implements ConfigPropertyService
{
   private static final Logger log = Logger.getLogger(ConfigPropertyServiceImpl.class);

   // Password policy property names, in PasswordPolicy constructor order.
   public static final String PROP_NAME_PWD_INVALID_LOGINS = "pwd_invalid_logins";
   public static final String PROP_NAME_PWD_EXPIRE_INTERVAL_DAYS = "pwd_expire_interval_days";
   public static final String PROP_NAME_PWD_EXPIRE_GRACE_DAYS = "pwd_expire_grace_days";
   public static final String PROP_NAME_PWD_EXPIRE_WARN_DAYS = "pwd_expire_warn_days";
   public static final String PROP_NAME_PWD_MIN_LENGTH = "pwd_min_length";
   public static final String PROP_NAME_PWD_MAX_CHAR_REPETITIONS = "pwd_max_char_repetitions";
   public static final String PROP_NAME_PWD_MAX_CHAR_OCCURRENCES = "pwd_max_char_occurrences";
   public static final String PROP_NAME_PWD_MIN_LOWERCASE = "pwd_min_lowercase_chars";
   public static final String PROP_NAME_PWD_MIN_UPPERCASE = "pwd_min_uppercase_chars";
   public static final String PROP_NAME_PWD_MIN_SPECIAL = "pwd_min_special_chars";
   public static final String PROP_NAME_PWD_MIN_NUMBERS_AND_SPECIAL = "pwd_min_numbers_and_special_chars";
   public static final String PROP_NAME_PWD_PREVIOUS_NO_REPEAT = "pwd_previous_passwords_no_repeat";

   /**
    * Index i names the property whose value sits at index i of toArray's result.
    * updatePasswordPolicies and _getPasswordPolicy both depend on that alignment, so adding or
    * reordering a name must be matched in toArray and in the PasswordPolicy constructor calls.
    */
   public static final String[] PASSWORD_POLICY_PROPS = {
      PROP_NAME_PWD_INVALID_LOGINS,
      PROP_NAME_PWD_EXPIRE_INTERVAL_DAYS,
      PROP_NAME_PWD_EXPIRE_GRACE_DAYS,
      PROP_NAME_PWD_EXPIRE_WARN_DAYS,
      PROP_NAME_PWD_MIN_LENGTH,
      PROP_NAME_PWD_MAX_CHAR_REPETITIONS,
      PROP_NAME_PWD_MAX_CHAR_OCCURRENCES,
      PROP_NAME_PWD_MIN_LOWERCASE,
      PROP_NAME_PWD_MIN_UPPERCASE,
      PROP_NAME_PWD_MIN_SPECIAL,
      PROP_NAME_PWD_MIN_NUMBERS_AND_SPECIAL,
      PROP_NAME_PWD_PREVIOUS_NO_REPEAT
   };

   /** The smallest value each policy setting may take. */
   private static final PasswordPolicy PASSWORD_POLICY_MIN = new PasswordPolicy(0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0);

   /** The largest value each policy setting may take. */
   private static final PasswordPolicy PASSWORD_POLICY_MAX = new PasswordPolicy(100, 3650, 365, 365, 128, 128, 128, 128, 128, 128, 128, 100);

   public static final String PROP_NAME_DEPLOYMENT_MODEL = "deployment_model";
   public static final String PROP_NAME_EXTERNAL_LOGOUT_URL = "external_logout_url";

   // Logging (action capture) property names, as install_logging stores them.
   public static final String PROP_NAME_LOG_ENABLED = "log_enabled";
   public static final String PROP_NAME_LOG_OUTPUT_DIRECTORY = "log_outputDirectory";
   public static final String PROP_NAME_LOG_OUTPUT_RECORDS_PER_FILE = "log_outputRecordPerFile";
   public static final String PROP_NAME_LOG_OUTPUT_ROLLOVER_INTERVAL = "log_outputRolloverInterval";
   public static final String PROP_NAME_LOG_PRODUCT_FAMILY = "log_productFamily";
   public static final String PROP_NAME_LOG_ENGAGEMENT_REQUEST_SECURE = "log_engagementRequestSecure";
   public static final String PROP_NAME_LOG_IP_FORWARDER_FILE = "log_ipForwarderPropertyFile";
   public static final String PROP_NAME_LOG_IP_FORWARDER_KEY = "log_ipForwarderPropertyKey";

   /**
    * Fetched together in one getPropertySet call by _getLoggingConfiguration; the order here does
    * not matter there, because values are then looked up by name.
    */
   private static final String[] LOGGING_PROPS = {
      PROP_NAME_LOG_ENABLED,
      PROP_NAME_LOG_OUTPUT_DIRECTORY,
      PROP_NAME_LOG_OUTPUT_RECORDS_PER_FILE,
      PROP_NAME_LOG_OUTPUT_ROLLOVER_INTERVAL,
      PROP_NAME_LOG_BILLING_ID,
      PROP_NAME_LOG_INSTANCE_ID,
      PROP_NAME_LOG_PRODUCT_FAMILY,
      PROP_NAME_LOG_TRACKING_HOST,
      PROP_NAME_LOG_ENGAGEMENT_REQUEST_SECURE,
      PROP_NAME_LOG_IP_FORWARDER_FILE,
      PROP_NAME_LOG_IP_FORWARDER_KEY
   };

   // Defaults for properties that may be absent.
   static final int DEFAULT_WSC_METADATA_REQUEST_TIMEOUT = 60;
   static final String DEFAULT_OSVC_CONNECT_API_VERSION = "v1_3";
   static final int DEFAULT_OSVC_METADATA_REQUEST_TIMEOUT = 60;
   static final int DEFAULT_OSVC_ENUM_VALUES_REQUEST_TIMEOUT = 60;
   static final int DEFAULT_OSVC_MAX_ENUM_LIST_LENGTH = 1000;
   /**
    * Zero means no limit on active deployments, matching the max <= 0 early return in
    * DeploymentServiceImpl.validateMaxActiveDeployments.
    */
   static final int DEFAULT_MAX_ACTIVE_DEPLOYMENTS = 0;
   static final int DEFAULT_DEPLOYMENT_STATS_LOGGING_INTERVAL = 60;
   static final int DEFAULT_DEPLOYMENT_STATS_BATCH_CASES_PER_SESSION = 100;

   private final ConfigPropertyDAO configPropertyDAO;

   /**
    * May be null; signalPropertyChange checks for that and then only logs.
    */
   private final MemcachedDAO memcachedDAO;

   private final PermissionService permissionService;

   public ConfigPropertyServiceImpl(ConfigPropertyDAO configPropertyDAO, MemcachedDAO memcachedDAO,
         PermissionService permissionService)
   {
      this.configPropertyDAO = configPropertyDAO;
      this.memcachedDAO = memcachedDAO;
      this.permissionService = permissionService;
   }

   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Password policy

   @Override
   public void updatePasswordPolicies(PasswordPolicy passwordPolicy, PermissionContext permissionContext)
   throws HubPermissionException, HubRuntimeException
   {
      // The permission is asserted before any validation, so an unpermitted caller gets the
      // permission error even for out-of-range input.
      permissionService.assertPermission(permissionContext, SecuredOperation.UPDATE_PASSWORD_POLICIES);
      // The three arrays line up by index. For example, index 4 is the minimum password length,
      // which is bounded by 8 and 128.
      int[] values = toArray(passwordPolicy);
      int[] min = toArray(PASSWORD_POLICY_MIN);
      int[] max = toArray(PASSWORD_POLICY_MAX);
      Set<Property> properties = new HashSet<Property>();
      // Every value is checked before the DAO is called, so one out-of-range setting stops the
      // whole update and nothing is written. Example: a minimum length of 6 fails at index 4 with
      // pwd_min_length must be between 8 and 128, and the exception's field list names
      // pwd_min_length.
      for (int i = 0; i < values.length; i++)
      {
         if (values[i] < min[i] || values[i] > max[i])
         {
            throw new InputValidationException(new LocalizableMessage("{0} must be between {1} and {2}",
                  PASSWORD_POLICY_PROPS[i], min[i], max[i]), new String[] { PASSWORD_POLICY_PROPS[i] });
         }
         // Stored as an integer-typed property under the name at the same index.
         properties.add(new Property(PASSWORD_POLICY_PROPS[i], Integer.valueOf(values[i]), Property.PROPERTY_TYPE_INTEGER));
      }
      // All twelve validated properties go to the DAO in a single call.
      configPropertyDAO.updateProperties(properties);
   }

   @Override
   public PasswordPolicy getPasswordPolicy(PermissionContext permissionContext)
   throws HubPermissionException, HubRuntimeException
   {
      permissionService.assertPermission(permissionContext, SecuredOperation.VIEW_PASSWORD_POLICIES);
      return _getPasswordPolicy();
   }

   @Override
   public PasswordPolicy getPasswordPolicyMax(PermissionContext permissionContext)
   throws HubPermissionException, HubRuntimeException
   {
      permissionService.assertPermission(permissionContext, SecuredOperation.VIEW_PASSWORD_POLICIES);
      // Returns the shared constant itself, the same object on every call; the minimum getter
      // below does the same.
      return PASSWORD_POLICY_MAX;
   }

   @Override
   public PasswordPolicy getPasswordPolicyMin(PermissionContext permissionContext)
   throws HubPermissionException, HubRuntimeException
   {
      permissionService.assertPermission(permissionContext, SecuredOperation.VIEW_PASSWORD_POLICIES);
      return PASSWORD_POLICY_MIN;
   }

   /**
    * All twelve policy properties must be present.
    */
   @Override
   public PasswordPolicy _getPasswordPolicy()
      throws HubRuntimeException
   {
      // Reads all twelve names in one call. Each name is looked up in the returned map without a
      // presence check, while a property present with a null integer value reads as 0.
      Map<String, Property> p = configPropertyDAO.getPropertySet(PASSWORD_POLICY_PROPS);
      int[] v = new int[PASSWORD_POLICY_PROPS.length];
      for (int i = 0; i < v.length; i++)
      {
         Integer value = p.get(PASSWORD_POLICY_PROPS[i]).getIntegerValue();
         v[i] = value == null ? 0 : value.intValue();
      }
      // The argument order is the order of PASSWORD_POLICY_PROPS, which must also be the
      // constructor's parameter order.
      return new PasswordPolicy(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11]);
   }

   private static int[] toArray(PasswordPolicy p)
   {
      // The positions here define the index scheme shared with PASSWORD_POLICY_PROPS and with the
      // min and max policies.
      return new int[] {
         p.getInvalidLogins(),
         p.getPasswordExpireIntervalDays(),
         p.getPasswordExpireGraceDays(),
         p.getPasswordExpireWarnDays(),
         p.getMinPasswordLength(),
         p.getMaxCharacterRepetitions(),
         p.getMaxCharacterOccurrences(),
         p.getMinLowercaseChars(),
         p.getMinUppercaseChars(),
         p.getMinSpecialChars(),
         p.getMinNumbersAndSpecialChars(),
         p.getPreviousPasswordsNoRepeat()
      };
   }

   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Deployment model and web service API

   /**
    * The base URL with the interview start path of the web determinations application added.
    */
   @Override
   public String getWebDeterminationsStartURL(String baseURL, PermissionContext permissionContext)
   throws HubPermissionException, HubRuntimeException
   {
      permissionService.assertPermission(permissionContext, SecuredOperation.LIST_DEPLOYMENTS);
      // A null base is treated as empty, and a slash is added only when the base lacks one. Base
      // opa gives opa/web-determinations/startsession, base opa/ gives the same, and null gives
      // /web-determinations/startsession.
      String base = baseURL == null ? "" : baseURL;
      return base + (base.endsWith("/") ? "" : "/") + "web-determinations/startsession";
   }

   @Override
   public void setDeploymentModel(PermissionContext permissionContext, int newDeploymentModel)
      throws HubPermissionException, HubRuntimeException
   {
      permissionService.assertPermission(permissionContext, SecuredOperation.CHANGE_DEPLOYMENT_MODEL);
      // Only the two known models are accepted; any other int is refused before anything is
      // stored.
      if (newDeploymentModel != DEPLOYMENT_PRODUCTION && newDeploymentModel != DEPLOYMENT_TEST)
      {
         throw new InputValidationException(new LocalizableMessage("Unknown deployment model {0}", newDeploymentModel));
      }
      // The write comes before the signal, so a runtime that reacts to the signal reads the new
      // model.
      configPropertyDAO.insertIntProperty(PROP_NAME_DEPLOYMENT_MODEL, newDeploymentModel, true);
      signalPropertyChange();
   }

   @Override
   public int getDeploymentModel(PermissionContext permissionContext)
      throws HubPermissionException, HubRuntimeException
   {
      permissionService.assertPermission(permissionContext, SecuredOperation.LIST_DEPLOYMENTS);
      return readDeploymentModel();
   }

   /**
    * Production unless a test model is stored.
    */
   private int readDeploymentModel() throws HubStorageException
   {
      // An absent or null-valued property reads as DEPLOYMENT_PRODUCTION, so a hub with nothing
      // stored is in production mode.
      return getInt(PROP_NAME_DEPLOYMENT_MODEL, DEPLOYMENT_PRODUCTION);
   }

   @Override
   public boolean _isDeploymentModelTest()
      throws HubRuntimeException
   {
      return readDeploymentModel() == DEPLOYMENT_TEST;
   }

   @Override
   public int getWebServiceAPIStatus()
   throws HubRuntimeException
   {
      // Absent or null means WEB_SERVICE_API_RESTRICTED. No permission is checked on this read.
      return getInt(WEB_SERVICE_API_STATUS, WEB_SERVICE_API_RESTRICTED);
   }

   @Override
   public void updateWebServiceAPIStatus(int status, PermissionContext permissionContext)
   throws HubStorageException, HubPermissionException
   {
      permissionService.assertPermission(permissionContext, SecuredOperation.UPDATE_WEB_SERVICE_API);
      // Only the three statuses are valid. Anything else is rejected with a HubStorageException
      // before the write.
      if (status != WEB_SERVICE_API_ALLOW_ANONYMOUS_FOR_COMPATIBILITY && status != WEB_SERVICE_API_ALLOW_ANONYMOUS
            && status != WEB_SERVICE_API_RESTRICTED)
      {
         throw new HubStorageException("Unknown web service API status " + status);
      }
      configPropertyDAO.insertIntProperty(WEB_SERVICE_API_STATUS, status, true);
      signalPropertyChange();
   }

   @Override
   public String getInterviewCorsWhitelist()
      throws HubRuntimeException
   {
      // Absent reads as an empty string rather than null.
      return getString(INTERVIEW_CORS_WHITELIST, "");
   }

   @Override
   public void updateInterviewCorsWhitelist(String whitelist, PermissionContext permissionContext)
      throws HubStorageException, HubPermissionException
   {
      permissionService.assertPermission(permissionContext, SecuredOperation.UPDATE_INTERVIEW_CORS_WHITELIST);
      // Null is stored as an empty string and other values are trimmed at both ends, so a
      // whitelist of '  a b  ' is stored as 'a b'.
      configPropertyDAO.insertStringProperty(INTERVIEW_CORS_WHITELIST, whitelist == null ? "" : whitelist.trim(), true);
      signalPropertyChange();
   }

   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Timeouts and limits

   @Override
   public int getWSC_MetadataRequestTimeout()
   throws HubStorageException
   {
      // This getter and the ones below go through getInt or getString, so a missing or null-valued
      // property yields the matching default constant, here 60.
      return getInt(PROP_NAME_WSC_METADATA_REQUEST_TIMEOUT, DEFAULT_WSC_METADATA_REQUEST_TIMEOUT);
   }

   @Override
   public String getOSvC_ConnectApiVersionString()
   throws HubStorageException
   {
      // Absent reads as DEFAULT_OSVC_CONNECT_API_VERSION, returned as the string it is.
      return getString(PROP_NAME_OSvC_CONNECT_API_VERSION, DEFAULT_OSVC_CONNECT_API_VERSION);
   }

   @Override
   public int getOSvC_MetadataRequestTimeout()
   throws HubStorageException
   {
      return getInt(PROP_NAME_OSVC_METADATA_REQUEST_TIMEOUT, DEFAULT_OSVC_METADATA_REQUEST_TIMEOUT);
   }

   @Override
   public int getOSvC_EnumValuesRequestTimeout()
   throws HubStorageException
   {
      return getInt(PROP_NAME_OSVC_ENUM_VALUES_REQUEST_TIMEOUT, DEFAULT_OSVC_ENUM_VALUES_REQUEST_TIMEOUT);
   }

   @Override
   public int getOSvC_MaxEnumListLength()
   throws HubStorageException
   {
      return getInt(PROP_NAME_OSVC_MAX_ENUM_LIST_LENGTH, DEFAULT_OSVC_MAX_ENUM_LIST_LENGTH);
   }

   /**
    * 0 means no limit.
    */
   @Override
   public int _getMaximumActionDeployments()
      throws HubRuntimeException
   {
      // Reads the same property that DeploymentServiceImpl checks when counting activations.
      return getInt(PROP_NAME_MAX_ACTIVE_DEPLOYMENTS, DEFAULT_MAX_ACTIVE_DEPLOYMENTS);
   }

   @Override
   public DeploymentStatisticsProperties _getDeploymentStatisticsProperties()
      throws HubRuntimeException
   {
      // Each of the two settings falls back on its own: with only the interval stored, batch cases
      // per session is still 100.
      return new DeploymentStatisticsProperties(
            getInt(PROP_NAME_DEPLOYMENT_STATS_LOGGING_INTERVAL, DEFAULT_DEPLOYMENT_STATS_LOGGING_INTERVAL),
            getInt(PROP_NAME_DEPLOYMENT_STATS_BATCH_CASES_PER_SESSION, DEFAULT_DEPLOYMENT_STATS_BATCH_CASES_PER_SESSION));
   }

   /**
    * Null when no maximum is set.
    */
   @Override
   public Integer _getDeploymentMaxSize()
      throws HubRuntimeException
   {
      // Unlike getInt there is no default here. An absent property gives null, and a present one
      // gives its integer value unchanged.
      Property p = configPropertyDAO.getProperty(PROP_NAME_DEPLOYMENT_MAX_SIZE_MEGABYTES, false);
      return p == null ? null : p.getIntegerValue();
   }

   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Runtime, logging and maintenance

   @Override
   public LogConfiguration _getLoggingConfiguration()
      throws HubRuntimeException
   {
      // A single query for all logging names. Any entry that is missing or holds null becomes a
      // null argument to LogConfiguration, because the value helpers map both cases to null.
      Map<String, Property> p = configPropertyDAO.getPropertySet(LOGGING_PROPS, false);
      return new LogConfiguration(
            booleanValue(p.get(PROP_NAME_LOG_ENABLED)),
            stringValue(p.get(PROP_NAME_LOG_OUTPUT_DIRECTORY)),
            intValue(p.get(PROP_NAME_LOG_OUTPUT_RECORDS_PER_FILE)),
            intValue(p.get(PROP_NAME_LOG_OUTPUT_ROLLOVER_INTERVAL)),
            stringValue(p.get(PROP_NAME_LOG_BILLING_ID)),
            stringValue(p.get(PROP_NAME_LOG_INSTANCE_ID)),
            stringValue(p.get(PROP_NAME_LOG_PRODUCT_FAMILY)),
            stringValue(p.get(PROP_NAME_LOG_TRACKING_HOST)),
            booleanValue(p.get(PROP_NAME_LOG_ENGAGEMENT_REQUEST_SECURE)),
            stringValue(p.get(PROP_NAME_LOG_IP_FORWARDER_FILE)),
            stringValue(p.get(PROP_NAME_LOG_IP_FORWARDER_KEY)));
   }

   /**
    * True when logging has been installed, i.e. its enabled flag is stored.
    */
   @Override
   public boolean _hasLoggingConfiguration()
      throws HubRuntimeException
   {
      // Presence alone counts, so a row for the enabled flag that holds null still reports true.
      return configPropertyDAO.getProperty(PROP_NAME_LOG_ENABLED, false) != null;
   }

   @Override
   public boolean _isRuntimeDisabledForSessions()
      throws HubRuntimeException
   {
      // Any non-zero stored value counts as disabled. Absent or null reads as 0, meaning not
      // disabled; the users flag below works the same way.
      return getInt(RUNTIME_DISABLED_FOR_SESSIONS_PROP, 0) != 0;
   }

   @Override
   public boolean _isRuntimeDisabledForUsers()
      throws HubRuntimeException
   {
      return getInt(RUNTIME_DISABLED_FOR_USERS_PROP, 0) != 0;
   }

   @Override
   public MemcachedProperties _getMemcachedProperties()
      throws HubRuntimeException
   {
      // Each of the three entries may be null when absent; MemcachedProperties.getFromProperties
      // receives them as they are.
      Map<String, Property> p = configPropertyDAO.getPropertySet(MEMCACHED_PROPERTIES_SET, false);
      return MemcachedProperties.getFromProperties(p.get(PROP_NAME_MEMCACHED_ENABLED),
            p.get(PROP_NAME_MEMCACHED_SERVER_LIST), p.get(PROP_NAME_MEMCACHED_KEY_PREFIX));
   }

   @Override
   public String _getOPAHelpURL()
      throws HubRuntimeException
   {
      // Null when no help URL is stored; the external logout URL below behaves alike.
      return getString(OPA_HELP_URL_PROPERTY, null);
   }

   @Override
   public HubFeatureSet _getHubFeatureSet()
      throws HubRuntimeException
   {
      return configPropertyDAO.getHubFeatureSet();
   }

   @Override
   public String _getExternalLogoutUrl()
      throws HubRuntimeException
   {
      return getString(PROP_NAME_EXTERNAL_LOGOUT_URL, null);
   }

   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Helpers

   private int getInt(String name, int defaultValue) throws HubStorageException
   {
      // Absent and null-valued properties are treated alike: both give the default.
      Property p = configPropertyDAO.getProperty(name, false);
      Integer value = intValue(p);
      return value == null ? defaultValue : value.intValue();
   }

   private String getString(String name, String defaultValue) throws HubStorageException
   {
      String value = stringValue(configPropertyDAO.getProperty(name, false));
      return value == null ? defaultValue : value;
   }

   private static Integer intValue(Property p)
   {
      // isValueNull is checked before the typed value is read, so a row stored without a value
      // becomes null rather than being converted. The string and boolean helpers below follow the
      // same rule.
      return (p == null || p.isValueNull()) ? null : p.getIntegerValue();
   }

   private static String stringValue(Property p)
   {
      return (p == null || p.isValueNull()) ? null : p.getStringValue();
   }

   private static Boolean booleanValue(Property p)
   {
      return (p == null || p.isValueNull()) ? null : p.getBooleanValue();
   }

   /**
    * Tells the runtimes that properties changed; without memcached they notice on their next
    * poll of the database.
    */
   private void signalPropertyChange()
   {
      // Tolerates a null DAO as well as a disabled one. The message is sent asynchronously, so the
      // calling setter returns without waiting for the runtimes.
      if (memcachedDAO != null && memcachedDAO.isEnabled())
      {
         memcachedDAO.sendRuntimePropertyChangeMessageAsync();
      }
      else
      {
         log.debug("memcached disabled; property change is seen on the runtimes' next poll");
      }
   }
}
