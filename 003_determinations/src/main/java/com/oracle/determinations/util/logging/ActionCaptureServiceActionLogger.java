/*
 * Writes one JSON line per server-side action to rolling log files, and builds an HTML script
 * snippet that starts client-side logging. updateConfiguration copies the settings into fields,
 * reloads the set of forwarder addresses from a property file, then calls initLogging, which
 * validates every setting and, when all pass, opens a RollingFileWriter and schedules a task that
 * closes the current file every minute. logAction trims and pattern-checks each record field, cuts
 * URLs and referrers down to their host, anonymises and hashes the client address, and appends the
 * record through the shared writer. Configuration, shutdown and rolling are synchronized on the
 * instance; logAction is not.
 */
package com.oracle.determinations.util.logging;

import com.oracle.determinations.hub.encoding.Encoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.StaticExecutor;
import com.oracle.determinations.util.Version;
import com.oracle.determinations.util.WebUtil;
import com.oracle.determinations.util.configuration.RuntimeACSConfiguration;
import com.oracle.determinations.util.io.RollingFileWriter;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.multitenant.Tenant;
import com.oracle.determinations.util.multitenant.TenantSingletons;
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
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ActionCaptureServiceActionLogger implements ActionLogger {

    private static final Logger log = LogManager.getLogger(ActionCaptureServiceActionLogger.class);

    // Hashing algorithm and salts

    private static final String MD_ALGORITHM = "MD5";
    /**
     * Each salt is appended after the billing id, and hash() appends that to the target, so the
     * same URL hashes differently for each billing group.
     */
    private static final String URL_SALT = "trulfustylfy rolfovelfer";
    private static final String REFERRER_SALT = "ixnay on the ecretsay altsay";
    private static final String SENDER_SALT = "SalishSmokedSeaSalt";

    // Long Field Names. Used in server records

    private static final String LONG_DATETIME = "datetime";
    /**
     * Keys of the server record that logAction writes as one JSON line.
     */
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

    // Short Field Names. Used in the client logging object

    private static final String SHORT_SESSION_ID = "s";
    /**
     * Keys of the object from generateClientLoggingObject, which is embedded in the client script.
     */
    private static final String SHORT_BILLING_ID = "b";
    private static final String SHORT_INSTANCE_ID = "i";
    private static final String SHORT_PRODUCT_NAME = "p";
    private static final String SHORT_PRODUCT_VERSION = "v";
    private static final String SHORT_PRODUCT_FAMILY = "f";
    private static final String SHORT_TRACKING_HOST = "th";

    // Default Values

    private static final String DEFAULT_VALUE_SERVER = "server";

    // Max Lengths

    private static final int MAX_SUBJECT = 25;
    /**
     * trim cuts values to these lengths before the pattern check, and the patterns below use the
     * same limits as their upper bounds, so a trimmed value never fails on length alone.
     */
    private static final int MAX_VERB = 25;
    private static final int MAX_OBJECT = 700;
    private static final int MAX_BILLING_ID = 8;
    private static final int MAX_INSTANCE_ID = 97;
    private static final int MAX_SESSION_ID = 32;
    private static final int MAX_URL = 2083;
    private static final int MAX_URL_HASH = 8;
    private static final int MAX_REFERRER = 150;
    private static final int MAX_REFERRER_HASH = 8;
    private static final int MAX_USER_AGENT = 400;
    private static final int MAX_PRODUCT_FAMILY = 8;
    private static final int MAX_PRODUCT_NAME = 25;
    private static final int MAX_PRODUCT_VERSION = 25;
    private static final int MAX_ANONYMISED_IP = 37; // length of a ipv6 address minus 2

    // Match Patterns

    private static final String REGEX_BILLING_ID = "^[a-z0-9]{1," + MAX_BILLING_ID + "}$";
    private static final String REGEX_INSTANCE_ID = "^[-_:A-Za-z0-9]{1," + MAX_INSTANCE_ID + "}$";
    private static final String REGEX_SESSION_ID = "^[-~_.()*0-9a-zA-Z]{1," + MAX_SESSION_ID + "}$";
    /**
     * Allows space, printable punctuation, digits and both letter cases, but excludes double
     * quote, angle brackets, backslash, caret, backtick, braces and vertical bar.
     */
    private static final String REGEX_REFERRER = "^[ !#-;=?-\\[\\]_a-z~]{1," + MAX_REFERRER + "}$";
    private static final String REGEX_URL = "^[ !#-;=?-\\[\\]_a-z~]{1," + MAX_URL + "}$";
    /**
     * Printable ASCII from space to tilde; logAction turns control characters into spaces first,
     * so a tab does not reject the whole user agent.
     */
    private static final String REGEX_USER_AGENT = "^[ -~]{1," + MAX_USER_AGENT + "}$";
    private static final String REGEX_PRODUCT_FAMILY = "^[a-z]{1," + MAX_PRODUCT_FAMILY + "}$";
    /**
     * Runs from space to '}', so '~' is the only printable ASCII character these two patterns
     * reject.
     */
    private static final String REGEX_PRODUCT_NAME = "^[ -}]{1," + MAX_PRODUCT_NAME + "}$";
    private static final String REGEX_PRODUCT_VERSION = "^[ -}]{1," + MAX_PRODUCT_VERSION + "}$";
    private static final String REGEX_ANONYMISED_IP = "^[0-9a-f:.]{1," + MAX_ANONYMISED_IP + "}$";
    private static final String REGEX_SUBJECT = "^[-0-9A-Za-z]{1," + MAX_SUBJECT + "}$";
    private static final String REGEX_VERB = "^[-0-9A-Za-z]{1," + MAX_VERB + "}$";

    // Others

    private static final String REGEX_CONTROL_CHAR = "[\\x00-\\x1F\\x7F]";
    private static final String PROTOCOL_HTTPS = "https://";
    private static final String PROTOCOL_HTTP = "http://";
    /**
     * A protocol-relative prefix, so the browser uses the scheme of the page that holds the
     * script.
     */
    private static final String PROTOCOL_MATCHING = "//";

    // client logging script template: logging object, engagement URL, logging URL

    private static final String SCRIPT_TEMPLATE =
	 "<script type=\"text/javascript\">var _rnq=_rnq||[];"
	 + "_rnq.push(%s);"
	 + "(function(f){var b,d,a=document.createElement(\"iframe\"),c=document.getElementsByTagName(\"script\");"
	 + "a.src=\"javascript:false\";a.title=\"\";a.role=\"presentation\";(a.frameElement||a).style.cssText=\"width:0;height:0;border:0\";c=c[c.length-1];"
	 + "c.parentNode.insertBefore(a,c);try{b=a.contentWindow.document}catch(g){d=document.domain,a.src=\"javascript:var d=document.open();d.domain='\"+d+\"';void(0);\",b=a.contentWindow.document}"
	 + "b.open()._l=function(){for(var a;f.length;)a=this.createElement(\"script\"),d&&(this.domain=d),a.src=f.pop(),this.body.appendChild(a)};"
	 + "b.write('<body onload=\"document._l();\">');b.close()})([\"%s\",\"%s\"]);"
	 + "</script>";

    // ACS Logging Attributes

    private static final String FILE_PREFIX = "acs.";
    /**
     * Given to RollingFileWriter as the file prefix, the extension of the file being written and
     * the extension of a finished one.
     */
    private static final String FILE_WORKING_EXT = ".log";
    private static final String FILE_FINISHED_EXT = ".log-hdp";

    /**
     * Formatted with the billing id by generateACSEngagementURL.
     */
    private static final String CLIENT_SCRIPT_ENGAGEMENT	= "/api/e/%s/e.js";
    private static final String CLIENT_SCRIPT_ACS		= "/api/1/javascript/acs.js";

    /**
     * 60,000 ms: rollLogs first runs one minute after the writer opens and then every minute.
     */
    private static final long ROLL_INTERVAL_MILLIS = 1000 * 60;

    /**
     * Null until initLogging succeeds and again after a successful close; logAction refuses to
     * write while it is null.
     */
    private RollingFileWriter fileWriter;
    /**
     * Senders whose forwarded-for value logAction will use; replaced on each successful reload in
     * updateConfiguration.
     */
    private Set<InetAddress> safeForwarders = new HashSet<InetAddress>();

    private String billingId;
    private String instanceId;
    private String trackingHost;
    private boolean enabled;
    /**
     * Result of the last validateLogging; logAction writes only when this and enabled are both
     * true.
     */
    private boolean validLogging;
    /**
     * Null until a configuration supplies it; validateLogging rejects null, and
     * generateACSEngagementURL unboxes it.
     */
    private Boolean engagementRequestSecure;
    private String productFamily;
    private String productVersion;
    private String outputDirectory = null;
    /**
     * Handle of the scheduled roll task, cancelled and cleared by closeFileWriter.
     */
    private ScheduledFuture<?> logRoller;
    private Integer recordsPerFile;
    private String ipForwarderPropertyFile;
    private String ipForwarderPropertyKey;

    /**
     * One instance per tenant, looked up by class through TenantSingletons.
     */
    public static ActionCaptureServiceActionLogger getInstance() {
       return TenantSingletons.getTenantSingleton(ActionCaptureServiceActionLogger.class);
    }

    /**
     * The tenant argument is not used; the version comes from Version.VERSION_ID, cut to 25
     * characters.
     */
    public ActionCaptureServiceActionLogger(Tenant t) {
       // get static version id
        this.setProductVersion(Version.VERSION_ID);
    }

    /**
     * A null config clears enabled and closes the writer. A non-null config sets enabled even if
     * validation later fails. Because initLogging keeps an existing writer, a new output directory
     * or records-per-file value has no effect until a null config or a failed validation has
     * closed the old one.
     */
    public synchronized void updateConfiguration(RuntimeACSConfiguration config) {
        this.enabled = (config != null);
        if (config != null) {
            this.engagementRequestSecure = config.isEngagementRequestSecure();
            this.outputDirectory = config.getOutputDirectory();
            this.recordsPerFile = config.getOutputRecordsPerFile();
            this.ipForwarderPropertyFile = config.getIPForwarderPropertyFile();
            this.ipForwarderPropertyKey = config.getIPForwarderPropertyKey();
            this.setBillingId(config.getBillingId());
            this.setInstanceId(config.getInstanceId());
            this.setTrackingHost(config.getTrackingHost());
            this.setProductFamily(config.getProductFamily());

            // A failure here is logged, and the forwarder set keeps its previous value, which is
            // empty on first use. In that case no forwarded-for value is trusted.
            try {
                this.safeForwarders = initialiseSafeForwarderSet(ipForwarderPropertyFile, ipForwarderPropertyKey);
            } catch( Exception e ) {
                log.error("Error getting the safeforwarders", e );
            }
            this.initLogging();
        } else {
            this.closeFileWriter();
        }
    }

    /**
     * Each call builds a new encoder; an encoding failure becomes an unchecked exception with no
     * cause attached.
     */
    public Encoder getEncoder() {
        try {
            return EncoderFactory.getMDEncoder(MD_ALGORITHM);
        } catch (HubEncodingException ex) {
            throw new RuntimeException("Could not initialise an encoder for the algorithm: " + MD_ALGORITHM);
        }
    }

    private synchronized void initLogging() {
        // Must run after the setters in updateConfiguration, since it checks the fields they just
        // stored.
        validateLogging();
        if(this.validLogging) {
            if (fileWriter == null) {
                try {
                    this.fileWriter = initialiseFileWriter(this.outputDirectory, this.recordsPerFile);
                    log.warn("ACS logging is initialized");
                } catch( Exception e) {
                    // The writer stays null here, so logAction logs a warning and returns for each
                    // later action.
                    log.error("Error initiating ACS logging. Logging will disabled", e);
                }
            }
        } else {
            this.closeFileWriter();
        }
    }

    private void setBillingId(String billingId) {
        // Cut before validation, so an over-long id can still pass: "abcdefghij" becomes
        // "abcdefgh", which matches the eight-character pattern.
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

    /**
     * Evaluates every check and logs each failure on its own before combining them, so one pass
     * reports all bad settings rather than the first one.
     */
    private void validateLogging() {
        try {
            boolean validBilling = billingId != null && billingId.matches(REGEX_BILLING_ID);
            boolean validInstanceId = instanceId != null && instanceId.matches(REGEX_INSTANCE_ID);
            boolean validProductFamily = productFamily != null && productFamily.matches(REGEX_PRODUCT_FAMILY);
            // Checks the constant itself, not the trimmed productVersion field, so a version
            // longer than 25 characters fails here.
            boolean validVersion = Version.VERSION_ID.matches(REGEX_PRODUCT_VERSION);
            boolean validOutputDirectory = (outputDirectory != null && outputDirectory.trim().length() > 0);
            boolean validRecordsPerFile = (recordsPerFile != null && recordsPerFile > 0);
            boolean validTrackingHost = (trackingHost != null && trackingHost.trim().length() > 0);
            boolean validEngagementRequestSecure = (engagementRequestSecure != null);
            boolean validIpForwarderPropertyFile = ipForwarderPropertyFile != null && ipForwarderPropertyFile.trim().length() > 0;
            boolean validIpForwarderPropertyKey = ipForwarderPropertyKey != null && ipForwarderPropertyKey.trim().length() > 0;

            if(!validBilling) {
                log.error("ACS Logging is not enabled becuase billingId " + billingId + " is not valid");
            } if(!validInstanceId) {
                log.error("ACS Logging is not enabled becuase instanceId " + instanceId + " is not valid");
            } if(!validProductFamily) {
                log.error("ACS Logging is not enabled becuase productFamily " + productFamily + " is not valid");
            } if(!validVersion) {
                log.error("ACS Logging is not enabled becuase version id " + Version.VERSION_ID + " is not valid");
            } if(!validOutputDirectory) {
                log.error("ACS Logging is not enabled becuase outputDirectory " + outputDirectory + " is not valid");
            } if(!validRecordsPerFile) {
                log.error("ACS Logging is not enabled becuase recordsperFile " + recordsPerFile + " is not valid");
            } if(!validTrackingHost) {
                log.error("ACS Logging is not enabled becuase trackingHost " + trackingHost + " is not valid");
            } if(!validEngagementRequestSecure) {
                log.error("ACS Logging is not enabled becuase engagementRequestSecure " + engagementRequestSecure + " is not valid");
            } if(!validIpForwarderPropertyFile) {
                log.error("ACS Logging is not enabled becuase ipForwarderPropertyFile " + ipForwarderPropertyFile + " is not valid");
            } if(!validIpForwarderPropertyKey) {
                log.error("ACS Logging is not enabled becuase ipForwarderPropertyKey " + ipForwarderPropertyKey + " is not valid");
            }

            validLogging = ( validBilling &&
                    validInstanceId &&
                    validProductFamily &&
                    validVersion &&
                    validOutputDirectory &&
                    validRecordsPerFile &&
                    validTrackingHost &&
                    validEngagementRequestSecure &&
                    validIpForwarderPropertyFile &&
                    validIpForwarderPropertyKey);
        } catch (Exception e) {
            log.error("Error trying to validate logging details", e);
            this.validLogging = false;
        }
    }


    /**
     * Creates the directory tree when missing and throws when the path names an existing file;
     * initLogging catches either throw. Also starts the roll task and stores it in logRoller as a
     * side effect.
     */
    private RollingFileWriter initialiseFileWriter(String outputDir, int recordsPerFile) {
        File file = new File(outputDir);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                throw new RuntimeException("Could not create logging output directory: '" + file.getAbsolutePath() + "'");
            }
        } else if (!file.isDirectory()) {
            throw new RuntimeException("Logging output directory is an existing file name and cannot be used: '" + file.getAbsolutePath() + "'");
        }
        RollingFileWriter result = new RollingFileWriter(
                file.getAbsolutePath(), recordsPerFile, FILE_PREFIX, FILE_WORKING_EXT, FILE_FINISHED_EXT);
        // The anonymous Runnable calls back into this instance; rollLogs is synchronized, so a
        // roll cannot overlap closeFileWriter.
        final ActionCaptureServiceActionLogger logger = this;
        logRoller = StaticExecutor.getExecutor().scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    logger.rollLogs();
                }
            }, ROLL_INTERVAL_MILLIS, ROLL_INTERVAL_MILLIS,
            TimeUnit.MILLISECONDS);
        return result;
    }

    /**
     * The roll task is cancelled even when closing the writer throws; in that case fileWriter
     * keeps its reference. cancel(false) lets a roll that is already running finish.
     */
    private void closeFileWriter() {
        if (fileWriter != null) {
            try {
                fileWriter.close();
                fileWriter = null;
            } catch (IOException e) {
                log.error("Error closing filewriter", e);
            }
        }
        if (logRoller != null) {
            logRoller.cancel(false);
            logRoller = null;
        }
    }

    /**
     * Package-private hook that exposes the writer's finished file name, or null when no writer is
     * open.
     */
    String getFinishedFileWriterPathForTesting() {
        if (fileWriter == null) {
            return null;
        }
        return fileWriter.getFinishedFilenameForTesting();
    }

    /**
     * Reads one key from the property file, removes one leading and one trailing double quote,
     * splits on spaces and resolves each entry. For the value "hostA hostB" in quotes, both
     * entries are resolved; any that fail to resolve are skipped with a warning. A missing file
     * gives an empty set; other I/O errors are rethrown unchecked.
     */
    private Set<InetAddress> initialiseSafeForwarderSet(String ipForwarderPropertyFile, String ipForwarderPropertyKey) {

        Set<InetAddress> result = new HashSet<InetAddress>();

        try {
            final InputStream is = new BufferedInputStream(new FileInputStream(ipForwarderPropertyFile));
            String propertyValue =  OPAExtendedProperties.loadFrom(is).getString(ipForwarderPropertyKey);

            if(!"".equals(propertyValue)) {
                propertyValue = propertyValue.replaceAll("^\"|\"$", "");
                String[] ipAddressArray = StringUtils.split(propertyValue, " ");
                for (String ipAddress : ipAddressArray) {
                    try {
                        result.add(InetAddress.getByName(ipAddress));
                    } catch (UnknownHostException ex) {
                        log.warn("Unknown host exception encountered when reading safe forwarders from RNT features file: " + ipAddress);
                    }
                }
            }
            is.close();
        } catch (FileNotFoundException fnfe) {
            log.info("No safe forwarders loaded. Property file '" + ipForwarderPropertyFile + "' cannot be found");
        } catch(IOException ioe) {
            throw new RuntimeException("I/O exception occurred while loading safe forwarders: " + ioe.getMessage(), ioe);
        }

        return result;
    }


    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public boolean isClientLoggingScriptRequired() {
        return this.enabled;
    }

    @Override
    public void logAction(LogRecord logRecord) {

        if( this.enabled && this.validLogging ) {
            if( this.fileWriter == null ) {
                log.warn("Cannot log  Server Action, The fileWriter failed to initialize");
                return;
            }

            if (log.isDebugEnabled()) {
                log.debug("Logging action: " + logRecord.toString());
            }

            String subject = validateRequired(LONG_SUBJECT, trim(logRecord.getSubject(), MAX_SUBJECT), REGEX_SUBJECT);
            String verb = validateRequired(LONG_VERB, trim(logRecord.getVerb(), MAX_VERB), REGEX_VERB);

            // The user id wins over the object value. This field gets an ellipsis and no pattern
            // check: a 710-character value becomes its first 697 characters plus "...", exactly
            // 700.
            String object = trim(
                    logRecord.getUserId() != null ? logRecord.getUserId() : logRecord.getObjectValue(), 
                    MAX_OBJECT, true);

            String sessionId = validate(trim(logRecord.getSessionId(), MAX_SESSION_ID), REGEX_SESSION_ID);

            String productName = validateRequired(LONG_PRODUCT_NAME, trim(logRecord.getProductName(), MAX_PRODUCT_NAME), REGEX_PRODUCT_NAME);
            // Trimming comes before replacing, which is fine because each control character is
            // swapped for one space and the length stays the same.
            String userAgent = validate(replaceControlChars(trim(logRecord.getUserAgent(), MAX_USER_AGENT), " "), REGEX_USER_AGENT);

            // For URLs, we have following rules for cleaning.
            // 1. Remove http[s]:// protocol from the url
            // 2. Log first field up to a /
            // 3. Limit to MAX_URL length
            // 4. Generate a hash from the url without protocol and salt with billing group id.

            String baseUrl = removeProtocol(logRecord.getUrl());
            String anonUrl = validate(trim(host(baseUrl), MAX_URL), REGEX_URL);
            // Only the first 8 characters of the hash are kept; a null URL gives a null hash,
            // which is then omitted.
            String hashUrl = trim(hash(baseUrl, this.billingId + URL_SALT), MAX_URL_HASH);

            String baseRef = removeProtocol(logRecord.getReferrer());
            String anonRef = validate(trim(host(baseRef), MAX_REFERRER), REGEX_REFERRER);
            String hashRef = trim(hash(baseRef, this.billingId + REFERRER_SALT), MAX_REFERRER_HASH);

            // The forwarded-for value is used only when the direct sender is in safeForwarders;
            // the result is then canonicalised by WebUtil, or kept as it is if that fails.
            String canonicalIP = canonicalizeIP(sourceIP(logRecord.getIpSender(), logRecord.getIpForwardedFor()));
            // An IPv4 address a.b.c.d is logged as a.b.c; an IPv6 address loses its last two
            // characters, but the cut never passes the last colon.
            String anonIP = validate(trim(anonIP(canonicalIP), MAX_ANONYMISED_IP), REGEX_ANONYMISED_IP);
            // Unlike the URL and referrer hashes, the address hash is stored at full length.
            String hashIP = hash(canonicalIP, this.billingId + SENDER_SALT);

            JSONObject jsonRecord = new JSONObject();
            // Uses the Number overload, so the epoch milliseconds go into the record as a number,
            // not as a string.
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

            addFieldIfNotNull(jsonRecord, LONG_PRODUCT_FAMILY, this.productFamily);
            addFieldIfNotNull(jsonRecord, LONG_PRODUCT_NAME, productName);
            addFieldIfNotNull(jsonRecord, LONG_PRODUCT_VERSION, this.productVersion);

            addFieldIfNotNull(jsonRecord, LONG_ANONYMIZED_IP, anonIP);
            addFieldIfNotNull(jsonRecord, LONG_HASHED_IP, hashIP);

            try {
                // A write failure is logged and rethrown unchecked, so the caller sees the failed
                // action.
                fileWriter.writeLine(jsonRecord.toString());
            } catch (IOException ex) {
                log.error("IOException caught when logging action to file: " + ex.getMessage());
                throw new RuntimeException("I/O exception occurred when writing to log file: " + ex.getMessage(), ex);
            }
        }
    }

    @Override
    public JSONObject generateClientLoggingObject(String sessionId, String productName) {

	JSONObject jsonRecord = new JSONObject();

	addFieldIfNotNull(jsonRecord, SHORT_SESSION_ID, sessionId);
	addFieldIfNotNull(jsonRecord, SHORT_BILLING_ID, this.billingId);
	addFieldIfNotNull(jsonRecord, SHORT_INSTANCE_ID, this.instanceId);
	addFieldIfNotNull(jsonRecord, SHORT_PRODUCT_FAMILY, this.productFamily);
	addFieldIfNotNull(jsonRecord, SHORT_PRODUCT_NAME, productName);
	addFieldIfNotNull(jsonRecord, SHORT_PRODUCT_VERSION, this.productVersion);
	addFieldIfNotNull(jsonRecord, SHORT_TRACKING_HOST, this.trackingHost);
	return jsonRecord;
    }

    @Override
    public String generateACSEngagementURL(){
        return (this.engagementRequestSecure ? PROTOCOL_HTTPS : PROTOCOL_MATCHING) + this.trackingHost + String.format(CLIENT_SCRIPT_ENGAGEMENT, this.billingId);
    }

    @Override
    public String generateACSLoggingURL() {
        // Always protocol-relative, whatever engagementRequestSecure says.
        return PROTOCOL_MATCHING + this.trackingHost + CLIENT_SCRIPT_ACS;
    }

    @Override
    public String generateClientLoggingScript(String sessionId, String productName ) {
	// Unlike logAction, invalid values here do not throw: they become null and are left out of the
	// client object.
	sessionId = validate(trim(sessionId, MAX_SESSION_ID), REGEX_SESSION_ID);
	productName = validate(trim(productName, MAX_PRODUCT_NAME), REGEX_PRODUCT_NAME);

	// %s calls toString on the JSONObject, so the object is embedded as JSON text.
	final String script = String.format(SCRIPT_TEMPLATE, generateClientLoggingObject(sessionId, productName), generateACSEngagementURL(), generateACSLoggingURL());

	return "<!-- Log Script -->" + script;
    }

    // add a value to a json object if it is not null or blank
    private JSONObject addFieldIfNotNull(JSONObject jsonRecord, String label, String value) {
        // A whitespace-only value counts as blank, but a value that passes is stored untrimmed.
        if ((value != null) && (value.trim().length() > 0)) {
            jsonRecord.put(label, value);
        }
        return jsonRecord;
    }

    private JSONObject addFieldIfNotNull(JSONObject jsonRecord, String label, Number value) {
        // Only null is skipped; zero is kept.
        if (value != null) {
            jsonRecord.put(label, value);
        }
        return jsonRecord;
    }


    /**
     * Returns the forwarded-for string as received, without parsing it, only when the sender
     * resolves and is in safeForwarders; in every other case the sender's own address is returned.
     */
    private String sourceIP(String ipSender, String ipForwardedFor) {
        if (ipForwardedFor != null) {
            try {
                // If our sender is allowed to set 'forward for' addresses,
                // we should use the forwarded address. Otherwise we'll
                // throw an UnknownHostException.
                InetAddress sender = InetAddress.getByName(ipSender);
                if (safeForwarders.contains(sender)) {
                    return ipForwardedFor;
                } else {
                    // Thrown into the local catch so a sender that is not allowed and a sender
                    // that does not resolve share the same fallback.
                    throw new UnknownHostException(ipSender);
                }
            } catch (UnknownHostException ex) {
                log.debug("Ignoring invalid sender for accepting 'forward for' addresses: " + ipSender);
                return ipSender;
            }
        } else {
            return ipSender;
        }
    }

    // Utility methods

    protected String hash(String target, String saltValue) {
        // A null target gives null, so a missing URL, referrer or address leaves its hash out of
        // the record.
        try {
            Encoder encoder = EncoderFactory.getMDEncoder(MD_ALGORITHM);
            return target != null ? encoder.encodeToString(target + saltValue) : null;
        } catch (HubEncodingException e) {
            throw new RuntimeException("error encoding target string");
        }
    }

    // This method does a simple trim on a string. Current impl just limits length.
    // note that when an ellipsis is used, the truncated string including it fits maxLength.
    private static String trim(String target, int maxLength) {
        return trim(target, maxLength, false);
    }

    /**
     * With useEllipsis the cut keeps maxLength - 3 characters and adds "...", so a longer value
     * ends up exactly maxLength long; shorter values and null are returned unchanged.
     */
    private static String trim(String target, int maxLength, boolean useEllipsis) {
        if(target != null) {
            if( target.length() > maxLength ) {
                if (useEllipsis) {
                    return target.substring(0, Math.max(0, maxLength - 3)) + "...";
                }
                return target.substring(0, maxLength);
            }
         }
        return target;
    }

    /**
     * The choice depends on isIPv6, which parses the string through InetAddress.
     */
    protected static String anonIP(String canonicalIP) {
        // Addresses that cannot be resolved are treated as IPv4. No address gives null.
        if (canonicalIP == null) {
            return null;
        }
        return isIPv6(canonicalIP)
                    ? anonIPv6(canonicalIP)
                    : anonIPv4(canonicalIP);
    }

    /**
     * Falls back to the input unchanged when WebUtil cannot format it, so anonIP and hash may
     * receive a value that is not an address.
     */
    protected static final String canonicalizeIP(String ipAddress) {
        try {
            return WebUtil.formatCanonicalIP(ipAddress);
        } catch (UnknownHostException ex) {
            return ipAddress;
        }
    }

    /**
     * Drops everything from the last dot, so "a.b.c.d" becomes "a.b.c". A string with a colon but
     * no dot only gets here when it was not recognised as IPv6, and it is then handled as IPv6
     * anyway.
     */
    private static String anonIPv4(String canonicalIP) {
        int index = -1;
        if ((index = canonicalIP.lastIndexOf('.')) >= 0) {
            return canonicalIP.substring(0, index);
        } else if ((index = canonicalIP.lastIndexOf(':')) >= 0) {
            return anonIPv6(canonicalIP);
        } else {
            // no separator found; drop the last two characters
            return canonicalIP.substring(0, Math.max(0, canonicalIP.length() - 2));
        }
    }

    /**
     * The cut is the later of two characters from the end and just after the last colon: an
     * address ending ":1234" loses "34", but one ending ":1" loses only "1" and keeps its trailing
     * colon.
     */
    private static String anonIPv6(String canonicalIP) {
        int colonIndex = canonicalIP.lastIndexOf(':');
        return canonicalIP.substring(0, Math.max(canonicalIP.length() - 2, colonIndex + 1));
    }

    /**
     * A value that InetAddress cannot resolve counts as not IPv6, which sends it down the IPv4
     * path.
     */
    private static boolean isIPv6(String ipAddress) {
        try {
            return InetAddress.getByName(ipAddress) instanceof Inet6Address;
        } catch (UnknownHostException ex) {
            return false;
        }
    }

    /**
     * Keeps everything before the first slash, so "h?q=1" with no slash is returned whole, query
     * included.
     */
    private static String host(String url) {
        if(url != null) {
            String result = removeProtocol(url);
            int pos = result.indexOf('/');
            if (pos > -1) {
                result = result.substring(0, pos);
            }
            return result;
        }
        return url;
    }

    private static String removeProtocol(String url) {
        if (url != null) {
            for (String protocol : new String[]{PROTOCOL_HTTP, PROTOCOL_HTTPS}) {
                if (url.startsWith(protocol)) {
                    return url.substring(protocol.length());
                }
            }
        }
        return url;
    }

    private static final String replaceControlChars(String target, String replacement) {
        // Each control character is replaced on its own, so a run of three gives three
        // replacements.
        if (target != null) {
            return target.replaceAll(REGEX_CONTROL_CHAR, replacement);
        } else {
            return null;
        }
    }

    /**
     * Compiles the pattern on every call and needs the whole string to match; null goes in and
     * null comes out.
     */
    private static String validate(String target, String regex) {
        if (target != null) {
            Pattern pattern = Pattern.compile(regex);
            return (pattern.matcher(target).matches()) ? target : null;
        } else {
            return null;
        }
    }

    private static String validateRequired(String field, String target, String regex) {
        // The message names the field and quotes the rejected value.
        String result = validate(target, regex);
        if (result == null) {
            throw new RuntimeException("Value '" + target + "' is not valid for required logging field '" + field + "'");
        }
        return result;
    }

    @Override
    public synchronized void shutdown() {
        // Leaves enabled and validLogging set, so a logAction after shutdown finds no writer, logs
        // a warning and returns.
        log.warn("Shutdown called on ActionLoggingService");
        closeFileWriter();
    }

    /**
     * Only closes the current file and keeps the writer reference, so later logAction calls still
     * write through the same RollingFileWriter.
     */
    private synchronized void rollLogs() {
        if (fileWriter != null) {
            try {
                fileWriter.close();
            } catch (IOException e) {
                // can't do a damn thing here
                log.error("Error rolling file writer", e);
            }
        }
    }
}
