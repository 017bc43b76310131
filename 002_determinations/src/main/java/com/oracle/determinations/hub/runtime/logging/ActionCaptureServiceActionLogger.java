package com.oracle.determinations.hub.runtime.logging;

import com.oracle.determinations.hub.encoding.Encoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.io.RollingFileWriter;
import com.oracle.determinations.hub.model.LogConfiguration;
import com.oracle.determinations.hub.model.LogRecord;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeMonitorHeartbeatEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeMonitorHeartbeatListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeListener;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * An action logger which writes record to the local file system for later retrieval by the action capture service.
 */
public class ActionCaptureServiceActionLogger implements ActionLogger
{
   // ======================================================================
   // Private Constants
   // ======================================================================

   private static final Logger log = Logger.getLogger(ActionCaptureServiceActionLogger.class);

   private static ActionCaptureServiceActionLogger INSTANCE;

      // Salt values used for hashing IP addresses, URLs and referrers.

   private static final String URL_SALT = "URL_SALT_PLACEHOLDER";
   private static final String REFERRER_SALT = "REFERRER_SALT_PLACEHOLDER";
   private static final String SENDER_SALT = "SENDER_SALT_PLACEHOLDER";

      // Long keys used for recording the log entries.

   private static final String LONG_DATETIME = "datetime";
   private static final String LONG_RECORDEDBY = "recordedby";

   private static final String LONG_SUBJECT = "subject";
   private static final String LONG_VERB = "verb";
   private static final String LONG_OBJECT = "object";
   private static final String LONG_BILLING_ID = "billinggroupid";
   private static final String LONG_INSTANCE_ID = "instanceid";
   private static final String LONG_SESSION_ID = "sessionid";

   private static final String LONG_URL = "url";
   private static final String LONG_URL_HASH = "urlhash";
   private static final String LONG_REFERRER = "referrer";
   private static final String LONG_REFERRER_HASH = "referrerhash";
   private static final String LONG_USER_AGENT = "useragent";

   private static final String LONG_PRODUCT_FAMILY = "productfamily";
   private static final String LONG_PRODUCT_NAME = "product";
   private static final String LONG_PRODUCT_VERSION = "productversion";

   private static final String LONG_ANONYMIZED_IP = "anonymizedip";
   private static final String LONG_HASHED_IP = "hashedip";

      // Short keys used for the client logging object.

   private static final String SHORT_SESSION_ID       = "s";
   private static final String SHORT_BILLING_ID       = "b";
   private static final String SHORT_INSTANCE_ID      = "i";
   private static final String SHORT_PRODUCT_NAME     = "p";
   private static final String SHORT_PRODUCT_VERSION  = "v";
   private static final String SHORT_PRODUCT_FAMILY   = "f";
   private static final String SHORT_TRACKING_HOST    = "th";

   private static final String DEFAULT_VALUE_SERVER = "server";

      // Length restrictions used when stripping the fields of entries passed into a log
      // operation.

   private static final int MAX_SUBJECT           = 25;
   private static final int MAX_VERB              = 25;
   private static final int MAX_OBJECT            = 700;

   private static final int MAX_BILLING_ID        = 8;
   private static final int MAX_INSTANCE_ID      = 97;
   private static final int MAX_SESSION_ID        = 32;

   private static final int MAX_URL               = 2083;
   private static final int MAX_URL_HASH          = 8;
   private static final int MAX_REFERRER          = 150;
   private static final int MAX_REFERRER_HASH     = 8;
   private static final int MAX_USER_AGENT        = 400;

   private static final int MAX_PRODUCT_FAMILY    = 8;
   private static final int MAX_PRODUCT_NAME      = 25;
   private static final int MAX_PRODUCT_VERSION   = 25;

   private static final int MAX_ANONYMISED_IP     = 37;

      // Regular expressions used for stripping (i.e. "cleaning") the fields of entries given
      // to a log operation.  Anything that does not match the expressions below will be
      // dropped during the cleaning process.

   private static final String REGEX_BILLING_ID          = "^[a-z0-9]{1,8}$";
   private static final String REGEX_INSTANCE_ID         = "^[-_:A-Za-z0-9]{1,97}$";
   private static final String REGEX_SESSION_ID          = "^[-~_.()*0-9a-zA-Z]{1,32}$";

   private static final String REGEX_REFERRER            = "^[ !#-;=?-\\[\\]_a-z~]{1,150}$";
   private static final String REGEX_URL                 = "^[ !#-;=?-\\[\\]_a-z~]{1,2083}$";
   private static final String REGEX_USER_AGENT          = "^[ -~]{1,400}$";

   private static final String REGEX_PRODUCT_FAMILY      = "^[a-z]{1,8}$";
   private static final String REGEX_PRODUCT_NAME        = "^[ -}]{1,25}$";
   private static final String REGEX_PRODUCT_VERSION     = "^[ -}]{1,25}$";

   private static final String REGEX_ANONYMISED_IP       = "^[0-9a-f:.]{1,37}$";

   private static final String REGEX_SUBJECT             = "^[-0-9A-Za-z]{1,25}$";
   private static final String REGEX_VERB                = "^[-0-9A-Za-z]{1,25}$";

   private static final String REGEX_CONTROL_CHAR        = "[\\x00-\\x1F\\x7F]";

   private static final String PROTOCOL_HTTPS            = "https://";
   private static final String PROTOCOL_HTTP             = "http://";
   private static final String PROTOCOL_MATCHING         = "//";

   private static final String SCRIPT_TEMPLATE =
         "<script type=\"text/javascript\">" +
         "var _rnq=_rnq||[];_rnq.push(%s);" +
         "(function(f){var b,d,a=document.createElement(\"iframe\")," +
         "c=document.getElementsByTagName(\"script\");a.src=\"javascript:false\";" +
         "a.title=\"\";a.role=\"presentation\";(a.frameElement||a).style.cssText=\"width:0;height:0;border:0\";" +
         "c=c[c.length-1];c.parentNode.insertBefore(a,c);try{b=a.contentWindow.document}catch(g){d=document.domain," +
         "a.src=\"javascript:var d=document.open();d.domain='\"+d+\"';void(0);\",b=a.contentWindow.document}" +
         "b.open()._l=function(){for(var a;f.length;)a=this.createElement(\"script\")," +
         "d&&(this.domain=d),a.src=f.pop(),this.body.appendChild(a)};" +
         "b.write('<body onload=\"document._l();\">');b.close()" +
         "})([\"%s\",\"%s\"]);</script>";

   private static final String FILE_PREFIX = "acs.";
   private static final String FILE_WORKING_EXT = ".log";
   private static final String FILE_FINISHED_EXT = ".log-hdp";

   private static final String CLIENT_SCRIPT_ENGAGEMENT = "/api/e/%s/e.js";
   private static final String CLIENT_SCRIPT_ACS = "/api/1/javascript/acs.js";

   private static final long ROLL_INTERVAL_MILLIS = (60 * 1000); // 1 minute

   // ======================================================================
   // Private Members
   // ======================================================================

   private RollingFileWriter fileWriter;

   private Encoder encoder;

   private Set<InetAddress> safeForwarders;

   private String billingId;

   private String instanceId;

   private String trackingHost;

   private Boolean enabled;

   private boolean validLogging;

   private Boolean engagementRequestSecure;

   private String productFamily;

   private String productVersion;

   private long lastRollTimeMillis;

   private String outputDirectory;

   private HubRuntimeMonitor monitor;

   private ACSLoggerHeartbeatListener listener;

   private ACSLoggerPropertiesListener pListener;

   private Integer recordsPerFile;

   private String ipForwarderPropertyFile;

   private String ipForwarderPropertyKey;

   // ======================================================================
   // Constructor
   // ======================================================================

   /**
    * Constructor.
    *
    * @param config the logging configuration.
    * @param encoder the message digest encoder to use for hashing.
    */

   private ActionCaptureServiceActionLogger(LogConfiguration config, Encoder encoder)
   {
      this.outputDirectory = null;

      this.encoder = encoder;

      // Flags default to false when not configured.

      this.enabled = (config.isEnabled() != null) ? config.isEnabled() : false;

      // A missing secure flag becomes false, so the engagement URL then uses a protocol-relative
      // "//" prefix.
      engagementRequestSecure = (config.isEnagementRequestSecure() != null) ? config.isEnagementRequestSecure() : false;

      // Set the logging output directory.
      outputDirectory = config.getOutputDirectory();

      recordsPerFile = config.getRecordsPerFile();

      // Set the logging safe forwarder properties file and property key
      ipForwarderPropertyFile = config.getIpForwarderPropertyFile();

      ipForwarderPropertyKey = config.getIpForwarderPropertyKey();

      // Copy the identification fields

      setBillingId(config.getBillingId());
      setInstanceId(config.getInstanceId());
      setTrackingHost(config.getTrackingHost());

      // Set up the product information

      setProductFamily(config.getProductFamily());
      // The version literal must match REGEX_PRODUCT_VERSION, or validation disables logging
      // altogether.
      setProductVersion("12.2.9.963");

      // Fail gracefully if information here is wrong.

      if (enabled) {
         monitor = HubRuntimeMonitor.getInstance();

         // Register with the monitor for property changes

         pListener = new ACSLoggerPropertiesListener();

         monitor.addACSLoggingPropertiesListener(pListener);

         try {
            // A failure here only logs the error, so logging may still start with safeForwarders
            // left null.
            safeForwarders = initialiseSafeForwarderSet(ipForwarderPropertyFile, ipForwarderPropertyKey);
         }
         catch (HubRuntimeException e) {
            log.error("Error getting the safeforwarders", e);
         }
         initLogging();
      }

      log.debug("Action capture service logger created: enabled=" + enabled);
   }

   // ======================================================================
   // Public Static Methods
   // ======================================================================

   /**
    * Public static singleton instance accessor.
    */

   public synchronized static ActionCaptureServiceActionLogger getInstance()
         throws HubRuntimeException
   {
      // Creation happens under the class lock, so only one instance and one set of monitor
      // registrations can exist.
      if (INSTANCE == null) {
         Encoder encoder;

         try {
            // The encoder is created before the configuration is read. An encoder failure
            // therefore aborts the call, and INSTANCE stays null so that a later call can retry.
            encoder = EncoderFactory.getMDEncoder("MD5");
         }
         catch (HubEncodingException e) {
            throw new HubRuntimeException("Could not initialize the encoder for the ActionCaptureServiceLogger", e);
         }

         LogConfiguration config =
               ServiceLocator.getInstance().getConfigPropertyService()._getLoggingConfiguration();

         INSTANCE = new ActionCaptureServiceActionLogger(config, encoder);
      }

      return(INSTANCE);
   }

   private synchronized void initLogging() {
      // validate the logging information
      validateLogging();
      if (validLogging) {
         // It is fine to have multiple calls to this but lets ensure that we don't have multiple FileWriters
         if (fileWriter == null) {
            try {
               // initialize file writer
               fileWriter = initialiseFileWriter(outputDirectory, recordsPerFile);
               log.warn("ACS logging is initialized");
            } catch (Exception e) {
               log.error("Error initiating ACS logging. Logging will disabled", e);
            }
         }
      } else {
         // There might be a changed that has not passed validation.  If there is close the filewriter
         if (fileWriter != null) {
            try {
               fileWriter.close();
               // The field is cleared only when the close succeeds. If close throws, the closed
               // writer remains in place and logAction will still try to use it.
               fileWriter = null;
            } catch (IOException e) {
                log.error("Error closing filewriter", e);
            }
         }
      }
   }

   private void setBillingId(String billingId) {
      this.billingId = trim(billingId, MAX_BILLING_ID);
   }

   private void setInstanceId(String instanceId) {
      this.instanceId = trim(instanceId, MAX_INSTANCE_ID);
   }

   private void setTrackingHost(String trackingHost) {
      this.trackingHost = trackingHost;
   }

   private void setProductVersion(String versionId) {
      this.productVersion = trim(versionId, MAX_PRODUCT_VERSION);
   }

   private void setProductFamily(String productFamily) {
      this.productFamily = trim(productFamily, MAX_PRODUCT_FAMILY);
   }

   // ======================================================================
   // Private Methods
   // ======================================================================

   private void validateLogging() {
         try {
      // Validate that all the various properties are within allowable ranges
      boolean validBilling = (billingId != null) && billingId.matches(REGEX_BILLING_ID);
      boolean validInstanceId = (instanceId != null) && instanceId.matches(REGEX_INSTANCE_ID);
      boolean validProductFamily = (productFamily != null) && productFamily.matches(REGEX_PRODUCT_FAMILY);
      // productVersion has no null check because the constructor always sets it from a literal
      // before validation runs.
      boolean validVersion = productVersion.matches(REGEX_PRODUCT_VERSION);
      boolean validOutputDirectory = (outputDirectory != null && outputDirectory.trim().length() > 0);
      boolean validRecordsPerFile = ( recordsPerFile != null && recordsPerFile.intValue() > 0);
      boolean validTrackingHost = (trackingHost != null && trackingHost.trim().length() > 0);
      boolean validEngagementRequestSecure = ( engagementRequestSecure != null);
      boolean validIpForwarderPropertyFile = ( ipForwarderPropertyFile != null && ipForwarderPropertyFile.trim().length() > 0);
      boolean validIpForwarderPropertyKey = ( ipForwarderPropertyKey != null && ipForwarderPropertyKey.trim().length() > 0);

      // Write any error conditions found to the log stream
      if (!validBilling) {
         log.error("ACS Logging is not enabled becuase billingId " + billingId + " is not valid");
      }
      if (!validInstanceId) {
         log.error("ACS Logging is not enabled becuase instanceId " + instanceId + " is not valid");
      }
      if (!validProductFamily) {
         log.error("ACS Logging is not enabled becuase productFamily " + productFamily + " is not valid");
      }
      if (!validVersion) {
         log.error("ACS Logging is not enabled becuase version id " + productVersion + " is not valid");
      }
      if (!validOutputDirectory) {
         log.error("ACS Logging is not enabled becuase outputDirectory " + outputDirectory + " is not valid");
      }
      if (!validRecordsPerFile) {
         log.error("ACS Logging is not enabled becuase recordsperFile " + recordsPerFile + " is not valid");
      }
      if (!validTrackingHost) {
         log.error("ACS Logging is not enabled becuase trackingHost " + trackingHost + " is not valid");
      }
      if (!validEngagementRequestSecure) {
         log.error("ACS Logging is not enabled becuase engagementRequestSecure " + engagementRequestSecure + " is not valid");
      }
      if (!validIpForwarderPropertyFile) {
         log.error("ACS Logging is not enabled becuase ipForwarderPropertyFile " + ipForwarderPropertyFile + " is not valid");
      }
      if (!validIpForwarderPropertyKey) {
         log.error("ACS Logging is not enabled becuase ipForwarderPropertyKey " + ipForwarderPropertyKey + " is not valid");
      }

      // Every field must pass its check, and any single failure disables file logging. Each
      // failing field was logged above so that all problems show up in one pass.
      validLogging = validBilling && validInstanceId && validProductFamily && validVersion && validOutputDirectory &&
                     validRecordsPerFile && validTrackingHost && validEngagementRequestSecure &&
                     validIpForwarderPropertyFile && validIpForwarderPropertyKey;

         } catch (Exception e) {
            log.error("Error trying to validate logging details", e);
            validLogging = false;
         }
   }

   /**
    * Create and configure the rolling file writer for logging output.
    */

   private RollingFileWriter initialiseFileWriter(String outputDir, int recordsPerFile)
         throws HubRuntimeException
   {
      File file = new File(outputDir);

      if (!file.exists())
      {
         if (!file.mkdirs())
         {
            throw new HubRuntimeException(
                  "Could not create logging output directory: '" + file.getAbsolutePath() + "'");
         }
      }

      else if (!file.isDirectory())
      {
         throw new HubRuntimeException(
               "Logging output directory is an existing file name and cannot be used: '" +
                     file.getAbsolutePath() + "'");
      }

      RollingFileWriter result =
            new RollingFileWriter(
                  file.getAbsolutePath(),
                  recordsPerFile,
                  FILE_PREFIX,
                  FILE_WORKING_EXT,
                  FILE_FINISHED_EXT);

      // The roll clock starts when the writer is created. The heartbeat listener is registered
      // only here, so rolling starts only once a writer exists.
      lastRollTimeMillis = System.currentTimeMillis();

      listener = new ACSLoggerHeartbeatListener();
      // monitor is set only when the logger is enabled, and this method is only reached from
      // initLogging in that case.
      monitor.addHeartbeatListener(listener);

      return(result);

   }

   /**
    * Initialise a set representing those IP addresses we can treat as a "safe" forwarder from the IP forwarders
    * stored in the RNT Features properties file.
    */

   private Set<InetAddress> initialiseSafeForwarderSet(String ipForwarderPropertyFile, String ipForwarderPropertyKey)
         throws HubRuntimeException
   {
      Set<InetAddress> result = new HashSet<>();

      try (
            InputStream is =
                  new BufferedInputStream(new FileInputStream(ipForwarderPropertyFile));
      )
      {
         String propertyValue = OPAExtendedProperties.loadFrom(is).getString(ipForwarderPropertyKey);

         // If the key is absent and getString returns null, this check passes and replaceAll
         // throws a NullPointerException.
         if (!"".equals(propertyValue))
         {
            // Only one leading and one trailing double quote are stripped. Entries are separated
            // by spaces, and any that cannot be resolved are skipped with a warning.
            propertyValue = propertyValue.replaceAll("^\"|\"$", "");
            String ipAddressArray[] = StringUtils.split(propertyValue, " ");

            for (String ipAddress : ipAddressArray)
            {
               try
               {
                  result.add(InetAddress.getByName(ipAddress));
               }

               catch (UnknownHostException ex)
               {
                  log.warn(
                        "Unknown host exception encountered when reading safe forwarders from RNT features file: " +
                              ipAddress);
               }
            }
         }
      }

      catch (FileNotFoundException fnfe)
      {
         log.info(
               "No safe forwarders loaded. Property file '" + ipForwarderPropertyFile + "' cannot be found");
      }

      catch (IOException ioe)
      {
         throw new HubRuntimeException(
               "I/O exception occurred while loading safe forwarders: " + ioe.getMessage(), ioe);
      }

      return(result);
   }

   // ======================================================================
   // Public Methods
   // ======================================================================

   /**
    * @see ActionLogger#isEnabled()
    */

   @Override
   public boolean isEnabled()
   {
      return(enabled);
   }

   /**
    * @see ActionLogger#isClientLoggingScriptRequired()
    */

   @Override
   public boolean isClientLoggingScriptRequired()
   {
      return(enabled);
   }

   /**
    * @see ActionLogger#logAction(LogRecord)
    */

   @Override
   public void logAction(LogRecord logRecord) throws HubRuntimeException
   {
      // When logging is disabled or the configuration failed validation, records are silently
      // discarded without an error.
      if (enabled && validLogging) {
         if (fileWriter == null) {
            // We are not initialized yet or re-initialization failed
            log.warn("Cannot log  Server Action, The fileWriter failed to initialize");
            return;
         }
         if (log.isDebugEnabled()) {
            log.debug("Logging action: " + logRecord.toString());
         }

         // Create cleaned entries for those fields that cannot be used as is

         String subject = validateRequired("subject", trim(logRecord.getSubject(), MAX_SUBJECT), REGEX_SUBJECT);
         String verb = validateRequired("verb", trim(logRecord.getVerb(), MAX_VERB), REGEX_VERB);
         // The object is truncated with a trailing "..." but is never pattern-validated. A user
         // id, when present, takes precedence over the object value.
         String object = trim(logRecord.getUserId() != null ? logRecord.getUserId() : logRecord.getObjectValue(),
               MAX_OBJECT, true);

         String sessionId =
               validateRequired(LONG_SESSION_ID, trim(logRecord.getSessionId(), MAX_SESSION_ID), REGEX_SESSION_ID);

         String productName = validateRequired("product", trim(logRecord.getProductName(), MAX_PRODUCT_NAME), REGEX_PRODUCT_NAME);
         // Control characters are replaced before validation, because REGEX_USER_AGENT accepts
         // only printable ASCII and would otherwise drop the whole agent.
         String userAgent = validate(replaceControlChars(trim(logRecord.getUserAgent(), MAX_USER_AGENT), " "), REGEX_USER_AGENT);

         // (1) Remove protocol from URL and build the anonymised value and hashed value.

         String baseUrl = removeProtocol(logRecord.getUrl());

         // host() is applied after the protocol has already been removed, so only the part before
         // the first '/' is stored. The full path is represented only by the hash.
         String anonUrl = validate(trim(host(baseUrl), MAX_URL), REGEX_URL);
         // The salt includes billingId, so the same URL hashes differently for each billing group.
         // Only the first 8 characters of the encoded digest are kept.
         String hashUrl = trim(hash(baseUrl, billingId + URL_SALT), MAX_URL_HASH);

         // (2) Remove protocol from referrer and build the anonymised value and hashed value.

         String baseRef = removeProtocol(logRecord.getReferrer());

         // REGEX_REFERRER allows only lowercase letters, so a host containing uppercase letters is
         // dropped from the record. Its hash is still recorded.
         String anonRef = validate(trim(host(baseRef), MAX_REFERRER), REGEX_REFERRER);
         String hashRef = trim(hash(baseRef, billingId + REFERRER_SALT), MAX_REFERRER_HASH);

         // (3) Derive the original IP address, build the anonymised value and build the hashed value.

         String canonicalIP = canonicalizeIP(sourceIP(logRecord.getIpSender(), logRecord.getIpForwardedFor()));

         String anonIP = validate(trim(anonIP(canonicalIP), MAX_ANONYMISED_IP), REGEX_ANONYMISED_IP);
         // Unlike the URL and referrer hashes, this hash is stored at full encoder length and not
         // trimmed.
         String hashIP = hash(canonicalIP, billingId + SENDER_SALT);

         // Assemble the JSON entries for recording in the log file

         JSONObject jsonRecord = new JSONObject();

         addFieldIfNotNull(jsonRecord, LONG_DATETIME, System.currentTimeMillis());

         addFieldIfNotNull(jsonRecord, LONG_RECORDEDBY, DEFAULT_VALUE_SERVER);

         addFieldIfNotNull(jsonRecord, LONG_SUBJECT, subject);
         addFieldIfNotNull(jsonRecord, LONG_VERB, verb);
         addFieldIfNotNull(jsonRecord, LONG_OBJECT, object);

         addFieldIfNotNull(jsonRecord, LONG_BILLING_ID, billingId);
         addFieldIfNotNull(jsonRecord, LONG_INSTANCE_ID, instanceId);
         addFieldIfNotNull(jsonRecord, LONG_SESSION_ID, sessionId);

         addFieldIfNotNull(jsonRecord, LONG_URL, anonUrl);
         addFieldIfNotNull(jsonRecord, LONG_URL_HASH, hashUrl);

         addFieldIfNotNull(jsonRecord, LONG_REFERRER, anonRef);
         addFieldIfNotNull(jsonRecord, LONG_REFERRER_HASH, hashRef);

         addFieldIfNotNull(jsonRecord, LONG_USER_AGENT, userAgent);

         addFieldIfNotNull(jsonRecord, LONG_PRODUCT_FAMILY, productFamily);
         addFieldIfNotNull(jsonRecord, LONG_PRODUCT_NAME, productName);
         addFieldIfNotNull(jsonRecord, LONG_PRODUCT_VERSION, productVersion);

         addFieldIfNotNull(jsonRecord, LONG_ANONYMIZED_IP, anonIP);
         addFieldIfNotNull(jsonRecord, LONG_HASHED_IP, hashIP);

         // Finally, write this to the logging file.

         try
         {
            fileWriter.writeLine(jsonRecord.toString());
         }

         catch (IOException ex)
         {
            log.error("IOException caught when logging action to file: " + ex.getMessage());
            throw new HubRuntimeException(
                  "I/O exception occurred when writing to log file: " + ex.getMessage(), ex);
         }
      }
   }

   /**
    * @see ActionLogger#generateClientLoggingObject(String, String)
    */

   @Override
   public JSONObject generateClientLoggingObject(String sessionId, String productName)
   {
      JSONObject jsonRecord = new JSONObject();

      addFieldIfNotNull(jsonRecord, SHORT_SESSION_ID, sessionId);
      addFieldIfNotNull(jsonRecord, SHORT_BILLING_ID, billingId);
      addFieldIfNotNull(jsonRecord, SHORT_INSTANCE_ID, instanceId);
      addFieldIfNotNull(jsonRecord, SHORT_PRODUCT_FAMILY, productFamily);
      addFieldIfNotNull(jsonRecord, SHORT_PRODUCT_NAME, productName);
      addFieldIfNotNull(jsonRecord, SHORT_PRODUCT_VERSION, productVersion);
      addFieldIfNotNull(jsonRecord, SHORT_TRACKING_HOST, trackingHost);

      return(jsonRecord);
   }

   /**
    * @see ActionLogger#generateACSEngagementURL()
    */

   @Override
   public String generateACSEngagementURL()
   {
      // The billing id is inserted into the path unescaped. It is only guaranteed to match its
      // pattern once validateLogging has passed.
      return((engagementRequestSecure ? PROTOCOL_HTTPS : PROTOCOL_MATCHING) + trackingHost +
            String.format(CLIENT_SCRIPT_ENGAGEMENT, billingId));
   }

   /**
    * @see ActionLogger#generateACSLoggingURL()
    */

   @Override
   public String generateACSLoggingURL()
   {
      return(PROTOCOL_MATCHING + trackingHost + CLIENT_SCRIPT_ACS);
   }

   /**
    * @see com.oracle.determinations.hub.runtime.logging.ActionLogger#generateClientLoggingScript(String,
    *    String)
    */

   @Override
   public String generateClientLoggingScript(String sessionId, String productName) throws HubRuntimeException
   {
      // Any value that fails validation becomes null and is left out of the client object rather
      // than causing an error.
      sessionId = validate(trim(sessionId, MAX_SESSION_ID), REGEX_SESSION_ID);
      productName = validate(trim(productName, MAX_PRODUCT_NAME), REGEX_PRODUCT_NAME);

      // The client object is written into the script through its toString output. The two URLs are
      // placed between double quotes in the JavaScript without escaping.
      String script =
         String.format(
            SCRIPT_TEMPLATE,
            generateClientLoggingObject(sessionId, productName),
            generateACSEngagementURL(),
            generateACSLoggingURL());

      return("<!-- Log Script -->" + script);
   }

   /**
    * Utility method to add a <code>String</code> field to a source JSON object.  If the value is <code>null</code>
    * or a zero length string then the field is not added to the object.
    */

   private JSONObject addFieldIfNotNull(JSONObject jsonRecord, String label, String value)
   {
      // Strings that are blank after trimming whitespace are treated the same as null and are not
      // added.
      if ((value != null) && (value.trim().length() > 0))
      {
         jsonRecord.put(label, value);
      }

      return(jsonRecord);
   }

   /**
    * Utility method to add a numeric field to a source JSON object.  If the value is <code>null</code> then
    * the field is not added to the object.
    */

   private JSONObject addFieldIfNotNull(JSONObject jsonRecord, String label, Number value)
   {
      if (value != null)
      {
         jsonRecord.put(label, value);
      }

      return(jsonRecord);
   }

   /**
    * Returns the original sender IP address for the supplied IP address.  If the <code>ipSender</code>
    * is considered a safe forwarder then the original IP is returned, otherwise the original sender
    * is simply returned.  If the original IP is not supplied then the sender IP is returned.
    */

   private String sourceIP(String ipSender, String ipForwardedFor)
   {
      if (ipForwardedFor != null)
      {
         try
         {
            InetAddress sender = InetAddress.getByName(ipSender);

            // A sender that resolves but is not in the safe set is routed through the same catch
            // block as an unresolvable sender. In both cases the forwarded-for header is ignored
            // and the direct sender address is used.
            if (safeForwarders == null || !safeForwarders.contains(sender))
            {
               throw new UnknownHostException(ipSender);
            }

            // The forwarded-for value is returned as given, so a header listing several addresses
            // is passed on unsplit. Later validation against REGEX_ANONYMISED_IP may then drop the
            // anonymised IP.
            return(ipForwardedFor);
         }

         catch (UnknownHostException ex)
         {
            log.debug("Ignoring invalid sender for accepting 'forward for' addresses: " + ipSender);
            return(ipSender);
         }
      }

      return(ipSender);
   }

   /**
    * Returns the hashed version of a target string with the supplied salt value.  A <code>null</code> target
    * is returned as <code>null</code>.
    */

   protected String hash(String target, String saltValue)
   {
      try
      {
         // The salt is appended after the target, so an identical target and salt always give an
         // identical value.
         return((target != null) ? encoder.encodeToString(target + saltValue) : null);
      }
      catch (HubEncodingException e)
      {
         // The cause is not attached to the thrown RuntimeException.
         throw new RuntimeException("error encoding target string");
      }
   }

   /**
    * Returns the supplied target string if the target length is less than or equal to the <code>maxLength</code>,
    * otherwise returns a trimmed version of the string.  A <code>null</code> target is returned as <code>null
    * </code>.
    */

   private static String trim(String target, int maxLength)
   {
      return(trim(target, maxLength, false));
   }

   private static String trim(String target, int maxLength, boolean useEllipsis)
   {
      if ((target != null) && (target.length() > maxLength))
      {
         if (useEllipsis) {
            // The ellipsis counts toward maxLength, so with a limit of 700 the result is 697
            // characters plus "...". For limits below 3, the result can be longer than maxLength.
            return(target.substring(0, Math.max(0, maxLength - 3)) + "...");
         }
         return(target.substring(0, maxLength));
      }

      return(target);
   }

   /**
    * Returns an anonymised version of the supplied canonical IP address.
    */

   protected static String anonIP(String canonicalIP)
   {
      // No address gives null.
      if (canonicalIP == null)
      {
         return(null);
      }
      return(isIPv6(canonicalIP) ? anonIPv6(canonicalIP) : anonIPv4(canonicalIP));
   }

   /**
    * Returns the canonical version of the supplied IP address.  If the address cannot be parsed then
    * the address is  simply returned as is.
    */

   protected final static String canonicalizeIP(String ipAddress)
   {
      try
      {
          return(WebUtil.formatCanonicalIP(ipAddress));
      }

      catch (UnknownHostException ex)
      {
         return(ipAddress);
      }
   }

   /**
    * Returns a minimally anonymized form of the supplied target IP string assuming an IPv4 representation.
    */

   private static String anonIPv4(String canonicalIP)
   {
      int index = -1;

      if ((index = canonicalIP.lastIndexOf('.')) >= 0)
      {
         return(canonicalIP.substring(0, index));
      }

      if ((index = canonicalIP.lastIndexOf(':')) >= 0)
      {
         return(anonIPv6(canonicalIP));
      }

      // If the string has neither a dot nor a colon, only the last two characters are dropped. A
      // string of two characters or fewer becomes empty, and addFieldIfNotNull then omits it.
      return(canonicalIP.substring(0,  Math.max(0, canonicalIP.length() - 2)));
   }

   /**
    * Returns a minimally anonymized form of the supplied target IP string assuming an IPv6 representation.
    */

   private static String anonIPv6(String canonicalIP)
   {
      int colonIndex = canonicalIP.lastIndexOf(':');
      // This drops the last two characters but never cuts past the final colon. For example
      // "2001:db8::1234" becomes "2001:db8::12", and "2001:db8::1" becomes "2001:db8::".
      return(canonicalIP.substring(0,  Math.max(canonicalIP.length() - 2, colonIndex + 1)));
   }

   /**
    * Returns <code>true</code> if the supplied IP address is an IPv6 string.
    */

   private static boolean isIPv6(String ipAddress)
   {
      try
      {
         return(InetAddress.getByName(ipAddress) instanceof Inet6Address);
      }

      catch (UnknownHostException ex)
      {
         return(false);
      }
   }

   /**
    * Returns the host portion of a supplied fully qualified URI.  If the supplied
    * string is <code>null</code> then <code>null</code> is returned.
    */

   private static String host(String url)
   {
      if (url !=  null)
      {
         String result = removeProtocol(url);

         int pos = result.indexOf('/');

         if (pos > -1)
         {
            result = result.substring(0, pos);
         }

         return(result);
      }

      return(url);
   }

   /**
    * Removes the protocol portion from a URL.
    */

   private static String removeProtocol(String url)
   {
      if (url != null)
      {
         // Only lowercase http and https prefixes are matched, and a protocol-relative "//" prefix
         // is left in place.
         for (String protocol : new String[] {PROTOCOL_HTTP, PROTOCOL_HTTPS})
         {
            if (url.startsWith(protocol))
            {
               return(url.substring(protocol.length()));
            }
         }
      }

      return(url);
   }

   /**
    * Replaces C0 control characters and DEL in a target string with a specified replacement.
    */

   private final static String replaceControlChars(String target, String replacement)
   {
      if (target != null) {
         return (target.replaceAll(REGEX_CONTROL_CHAR, replacement));
      }

      return(null);
   }

   /**
    * Returns the target string only if it satisfies the supplied regular expression, otherwise returns
    * a <code>null</code> value.
    */

   private static String validate(String target, String regex)
   {
      if (target != null)
      {
         Pattern pattern = Pattern.compile(regex);
         // The pattern is compiled on every call.
         return pattern.matcher(target).matches() ? target : null;
      }

      // If the value is null then the field will be left as null and the JSON
      // logger logic will not output the field.

      return(null);
   }

   /**
    * Returns the target string only if it satisfies the supplied regular expression, otherwise throws a <code>
    * HubRuntimeException</code>.
    */

   private static String validateRequired(String field, String target, String regex) throws HubRuntimeException
   {
      String result = validate(target, regex);

      if (result == null)
      {
         throw new HubRuntimeException(
               "Value '" + target + "' is not valid for required logging field '" + field + "'");
      }

      return(result);
   }

   /**
    * Shuts down the logger, deregistering all listeners with the monitor and then closing
    * the underlying file writer.
    */

   @Override
   public synchronized void shutdown()
   {
      log.warn("Shutdown called on ActionLoggingService");

      if (monitor != null) {

         if (pListener != null) {
            monitor.removeACSLoggingPropertiesListener(pListener);
         }

         if (listener != null) {
            monitor.removeHeartbeatListener(listener);
         }

         // References are cleared so that a second shutdown does not try to deregister the
         // listeners again.
         monitor = null;
         listener = null;
         pListener = null;
      }

      try {
         if(fileWriter != null) {
            // fileWriter is not set to null here, and logAction still checks it, so records
            // written after shutdown reach a closed writer.
            fileWriter.close();
         }

      } catch (IOException e) {
         log.error("Error closing ACSLogger file", e);
      }
   }

   private synchronized void notifyHeartbeat(HubRuntimeMonitorHeartbeatEvent event) {

      long currentTimeMillis = event.getTimeMilliseconds();

      if (fileWriter != null) {
         // The writer is only closed here, never reopened; this relies on the RollingFileWriter
         // starting a new file on the next write. The roll happens on the first heartbeat strictly
         // more than 60000 ms after the last roll, so with a heartbeat every 30 s a file stays
         // open for up to about 90 s.
         if ( currentTimeMillis > lastRollTimeMillis + ROLL_INTERVAL_MILLIS ) {
            try {
               fileWriter.close();

               lastRollTimeMillis = currentTimeMillis;

               if (log.isDebugEnabled()) {
                  log.debug("Closing current ACSLogger file. Next roll at " + (lastRollTimeMillis + ROLL_INTERVAL_MILLIS));
               }
            } catch (IOException e) {
               log.error("Error rolling file writer", e);
            }

         }
      }
   }

   private synchronized void notifyPropertiesChange(HubRuntimePropertiesChangeEvent event)
   {
      log.info("received properties changed event" + event);

      for (Property p : event.getProperties()) {

         // A non-string or null property is only reported here; processing continues and its value
         // is still passed to the matching setter. A null value then fails validation in
         // initLogging.
         if (!p.isString() || p.isValueNull()) {
            log.error("Unexpected property " + p);
         }

         if ("log_billingId".equals(p.getName())) {
            setBillingId(p.getStringValue());
         } else if ("log_instanceId".equals(p.getName())) {
            setInstanceId(p.getStringValue());
         } else if ("log_trackingHost".equals(p.getName())) {
            setTrackingHost(p.getStringValue());
         } else {
            log.error("unknown property sent to ACS Logger: " + p);
         }
      }

      // Important to put this after validation and set of the values
      initLogging();

   }

   // ======================================================================
   // Private Inner Class
   // ======================================================================

   /**
    * Heartbeat monitor listener for checking the writer element is still viable and
    * rolling it if necessary.
    */

   private final class ACSLoggerHeartbeatListener implements HubRuntimeMonitorHeartbeatListener
   {
      @Override
      public void notify(HubRuntimeMonitorHeartbeatEvent event)
      {
         notifyHeartbeat(event);
      }
   }

   /**
    * Properties change listener for applying updated logging identification properties.
    */

   private final class ACSLoggerPropertiesListener implements HubRuntimePropertiesChangeListener
   {
      @Override
      public void notify(HubRuntimePropertiesChangeEvent event)
      {
         notifyPropertiesChange(event);
      }
   }
}
