package oracle.apps.mobile.util;

import java.util.HashMap;
import java.util.Map;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;

// Constants used across drop
public class Constants {
    /**
     * Prefix that marks a name as a saved search rather than a plain resource name.
     */
    public static final String savedSearchPrefix = "$ss$";
    public static final String savedSearchConnectionName="SavedSearch";
    /**
     * Fixed JSON request body asking for saved searches across all resources.
     */
    public static final String savedSearchPayLoad="{\"name\":\"getSavedSearches\",\"parameters\":[{\"resourceName\":\"all\"}]}";

    // Add resource x to y mapping
    public static final Map<String, String> resourceNames = new HashMap<String, String>() {
        {
            // Keys are resource names as used here; values are the names they map to. Shared and
            // mutable, so a put anywhere changes it for every caller.
            put("accounts", "customers");
        }
    };
    
    // Offline attachment related
    public static final String ATTACHMENT_FILE_TOKEN = "$$";
    /**
     * Matches text holding two "$$" tokens with anything around and between them; \Q..\E quotes
     * the token so "$" is literal, and (?s) lets "." cross line breaks.
     */
    public static final String ATTACHMENT_TOKEN_SEARCH_REGEX = "(?s).*" + "\\Q" + ATTACHMENT_FILE_TOKEN + "\\E" + ".*" + "\\Q" + ATTACHMENT_FILE_TOKEN + "\\E" + ".*";
    /**
     * Not final and computed once when the class loads, so it keeps whatever root path was
     * returned then.
     */
    public static String ATTACHMENT_DIRECTORY = AdfmfJavaUtilities.getDirectoryPathRoot(1) + "/attachments/";
    public static final String OFFLINE_ATTACHEMENT_DECODE_TOKEN = "_decode";
    
    
    // Values indicating importance. For instance, attachment info may considered to be less important than
    // POST record etc.
    public static final String IMPORTANCE_PRIMARY = "primary";
    public static final String IMPORTANCE_SECONDARY = "secondary";
    public static final String IMPORTANCE_TERTIARY = "tertiary";
    
    // fetchPolicy values
    public static final String DATA_FETCH_POLICY_BOTH = "both";
    public static final String DATA_FETCH_POLICY_LOCAL = "local";
    public static final String DATA_FETCH_POLICY_REMOTE = "remote";
    public static final String DATA_FETCH_POLICY_REMOTE_IF_ONLINE = "remote_if_online";
    
    /**
     * Single-letter codes for queued offline operations; stored values must match these exactly.
     */
    public static final String OFFLINE_TRANSACTION_TYPE_CREATE = "c";
    public static final String OFFLINE_TRANSACTION_TYPE_UPDATE = "u";
    public static final String OFFLINE_TRANSACTION_TYPE_DELETE = "d";
    public static final String OFFLINE_TRANSACTION_TYPE_BATCH = "b";
    
    // Key which separates field name and user generated local key. For example "((AccountId:local001))"
    public static final String OFFLINE_LOCAL_RECORD_PRIMARY_KEY_PREFIX = "((";
    /**
     * Together with the prefix, wraps a field and local key, for example "((AccountId:local001))".
     */
    public static final String OFFLINE_LOCAL_RECORD_PRIMARY_KEY_SUFFIX = "))";
    
    /**
     * XXX writes the zone offset with a colon, for example 2020-01-02T03:04:05+05:30, or Z for
     * UTC.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    // Token used as suffix for defining a unique connection for the SSO resource. 
    public static final String SSO_SUFFIX_TOKEN = "SSO";

    // By default write operation is turned off
    public static boolean ENABLE_OFFLINE_WRITE = false;
    
    // Different values for offline transaction state
    // failed: transaction sent but returned failed
    // Processed: transaction send and successful
    // Pending: transaction marked for sending
    public static final String OFFLINE_TRANSACTION_STATE_FAILED = "failed";
    public static final String OFFLINE_TRANSACTION_STATE_PROCESSED = "processed";
    public static final String OFFLINE_TRANSACTION_STATE_PENDING = "pending";
    /**
     * Package states track transactions that are grouped into one batch send.
     */
    public static final String OFFLINE_TRANSACTION_STATE_PACKAGE_PENDING = "package_pending";
    public static final String OFFLINE_TRANSACTION_STATE_PACKAGE_SENT = "package_sent";
    public static final String OFFLINE_TRANSACTION_STATE_IGNORE_WRITE = "ignore_write";

    public static final String OFFLINE_TRANSACTION_TRY_COUNT = "trycount";

    /**
     * Batch payload keys: a top-level "parts" array whose entries carry operation, path, id and
     * payload.
     */
    public static final String BATCH_PAYLOAD_PARTS = "parts";

    public static final String BATCH_PAYLOAD_PARTS_OP =  "operation";

    public static final String BATCH_PAYLOAD_PARTS_PATH = "path";

    public static final String BATCH_PAYLOAD_PARTS_ID = "id";

    public static final String BATCH_PAYLOAD_PARTS_PAYLOAD = "payload";
    
    public static final String BATCH_PAYLOAD_PART_OP_CREATE = "create";
    public static final String BATCH_PAYLOAD_PART_OP_UPDATE = "update";
    public static final String BATCH_PAYLOAD_PART_OP_DELETE = "delete";
    
    public static final String OFFLINE_TTL_KEY = "ttl";  

    // State the transaction group object
    public static final String OFFLINE_TRANSACTION_GROUP_STATUS_OPEN = "open";
    public static final String OFFLINE_TRANSACTION_GROUP_STATUS_CLOSED = "closed";

    // Interval used for caching location
    public static final int LOCATION_CACHING_INTERVAL = 1000;

    // Generic text used to identify web service errors returned to TRS
    public static final String ERROR_TEXT = "ERROR [oracle.adfmf.framework.exception.AdfException] - ";

    // Names used to identify various types of suggestions being generated
    public static final String SUGGESTION_UNKNOWN_TYPE = "unknownType";
    public static final String SUGGESTION_UNKNOWN_TYPE_ATTRIBUTES = "unknownTypeAttributes";
    public static final String SUGGESTION_BASE_TYPE = "baseType";
    public static final String SUGGESTION_RELATED_DATA = "relatedData";

    // Names of various fields referenced by code
    public static final String FAVORITE_CONTACT_FIELD = "FavoriteContactFlag";
    public static final String FAVORITE_ACCOUNT_FIELD = "FavoriteAccountFlag";
    public static final String FIELD_JOBTITLE = "JobTitle";

    // HTTP header to differentiate between desk top REST requests and mobile REST requests
    public static final String HTTP_HEADER_CHANNEL_KEY = "channel";
    public static final String HTTP_HEADER_CHANNEL_VALUE = "mobile";

    // Property Child notes
    public static final String PROPERTY_CHILD_TYPE = "type";
    public static final String PROPERTY_CHILD_TARGET = "target";

    // Separators for query conjunctions
    public static final String QUERY_CONJUNCTION_OR_SEPARATOR = "[OR]";
    /**
     * Unlike the OR separator this one has no brackets, so callers must split on it differently.
     */
    public static final String QUERY_CONJUNCTION_AND_SEPARATOR = "AND";

    public static final String RESOURCE_NAME_FND_TERRITORIES = "fndTerritories";
    
    // path where the cached records store resides on local storage
    public static final String CACHE_RECORDS_STORE_DIR = "/recordsStore";
    // name of the file that holds the cached records store
    public static final String CACHE_RECORDS_STORE_FILE = "CacheRecordsStore.txt";
   
    public static final String REST_FRAMEWORK_VERSION = "REST-Framework-Version" ;
    
    // scaling calculation to come up with reasonable size info for storage space consumption
    public static final double MEG = 1024 * 1024; 
    
    
    }
