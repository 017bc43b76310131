/*
 * Holds the per-interview connector state: the mapping, the rulebase, configuration flags and one
 * mutable string parameter cache. That cache records identity tokens, contact, agent and preseed
 * IDs, and links between entity instances. The connection type is inferred only from which token
 * keys are in the cache, so authenticateContact or setAgentLogin must run before the identity
 * getters, which throw when the connection type does not allow them. getPersistedState and
 * restoreState round-trip the cache: sensitive keys are dropped for checkpoints, and stale entity
 * links are pruned on restore. The save-type methods combine the mapping's configured tables with
 * IDs from the cache to pick NONE, CREATE or UPDATE for the identity and global output tables.
 */
package com.oracle.determinations.connector.core.servicecloud;

import com.oracle.determinations.connector.core.data.QueryCache;
import com.oracle.determinations.connector.core.servicecloud.audit.VelocityEngine;
import com.oracle.determinations.connector.core.servicecloud.exception.AlreadyAuthenticatedError;
import com.oracle.determinations.connector.core.servicecloud.exception.RNAuthenticationError;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubRelationship;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.hub.encoding.EncoderHelper;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;
import com.oracle.determinations.util.Hex;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeDataService;
import com.oracle.determinations.util.sql.DataSourceUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Contains information which is frequently referenced in the connector.
 */
public class ConnectorContext
{
    /**
     * Prefix on every parameter cache key that records an entity instance, so purgeInstanceIDs and
     * restoreState can tell these entries apart from plain URL parameters.
     */
    public static final String INST_PREFIX = "__#RNINST#__";
    /**
     * Separates entity and instance names in keys that map an instance to its runtime ID, e.g.
     * INST_PREFIX + "Child#c1".
     */
    public static final char ENTITY_SEPARATOR = '#';
    /**
     * Separates entity and instance names in the keys and values of child-to-parent links;
     * restoreState swaps it for ENTITY_SEPARATOR to find the matching instance ID key.
     */
    public static final char ANOTHER_ENTITY_SEPARATOR = '@';

    /**
     * Cache key holding the raw Contact token; its presence alone makes isContactConnection true.
     */
    public static final String USER_TOKEN_URL_PARAM = "user";
    /**
     * Cache key holding the agent login; its presence alone makes isAgentConnection true.
     */
    public static final String SSO_USER_TOKEN = "sso_user_token";
    /**
     * Cache key for the preseed object ID; a stored value of "-1" means the interview starts
     * without preseeding.
     */
    public static final String PRESEED_ID = "initID";
    /**
     * Cache key written by authenticateContact only after a Contact token passes every check.
     */
    static final String CONTACT_ID = "contact_id";
    private static final Logger log = LogManager.getLogger(ConnectorContext.class);
    /**
     * Agent database ID written by setAgentId; excluded from both checkpoint and mobile state.
     */
    private static final String AGENT_ID = "agent_id";
    /**
     * Contact ID found through agent-contact matching; mobile state keeps it, checkpoints drop it.
     */
    public static final String PARSED_CONTACT_ID = "parsed_id";

    private final ConnectorMapping m_Mapping;
    private final InterviewRulebase m_Rulebase;
    private final VelocityEngine m_VelocityEngine;
    /**
     * getParamCache hands out this same map instance, so writes made through it change connection
     * type and identity lookups.
     */
    private final Map<String, String> m_ParamCache = new HashMap<>(); // Stores nouns input in the URL arguments and other values needed for multi-entity
    private final boolean m_AllowDuplicateEmails;
    private final boolean m_DoAsynchronousCheckpoints;

    /**
     * Appended to each XML namespace base below; fixed for the life of the context.
     */
    private final String m_ApiVersionString;
    private final String m_XmlNsMessages;
    private final String m_XmlNsGeneric;
    private final String m_XmlNsBase;
    private final String m_XmlNsObjects;
    private RuntimeDataService m_Properties;
    private QueryCache m_QueryCache = new QueryCache();
    private final int m_MaxFileNameLength;
    /**
     * Null until getAsynchronousCheckpointQueue first creates it.
     */
    private List<Thread> m_AsyncCheckpointQueue;
    /**
     * Maximum token age in whole minutes checked by authenticateContact; a token exactly 5 minutes
     * old is already rejected.
     */
    private static final long EXPIRY_MIN = (5L);
    /**
     * Reads the API version, duplicate-email flag, attachment name limit and asynchronous
     * checkpoint flag from runtimeProps, then delegates to the explicit constructor.
     */
    public ConnectorContext(
        ConnectorMapping mapping,
        InterviewRulebase rb,
        VelocityEngine engine,
        RuntimeConfigurationProperties runtimeProps,
        RuntimeDataService dataService)
    {
        this(
            mapping,
            rb,
            engine,
            runtimeProps.getOSvCConnectAPIVersion(),
            runtimeProps.getOSvCAllowDuplicateEmails(),
            runtimeProps.getAttachmentNameMaxChars(),
            runtimeProps.getOSvCAsynchronousCheckpoints(), dataService);
    }

    /**
     * Stores the settings and builds the four XML namespace strings once, each a fixed URN base
     * ending in a slash followed by apiVersion.
     */
    public ConnectorContext(
            ConnectorMapping mapping,
            InterviewRulebase rulebase,
            VelocityEngine engine,
            String apiVersion,
            boolean allowDuplicateEmails,
            int maxFileNameLength,
            boolean doAsyncCheckpoints, RuntimeDataService dataService)
        {
            m_Mapping = mapping;
            m_Rulebase = rulebase;
            m_VelocityEngine = engine;
            m_AllowDuplicateEmails = allowDuplicateEmails;
            m_DoAsynchronousCheckpoints = doAsyncCheckpoints;
            m_MaxFileNameLength = maxFileNameLength;
            m_ApiVersionString = apiVersion;
            m_Properties = dataService;        
            m_XmlNsMessages = "urn:messages.ws.rightnow.com/" + m_ApiVersionString;
            m_XmlNsGeneric = "urn:generic.ws.rightnow.com/" + m_ApiVersionString;
            m_XmlNsBase = "urn:base.ws.rightnow.com/" + m_ApiVersionString;
            m_XmlNsObjects = "urn:objects.ws.rightnow.com/" + m_ApiVersionString;
        }

    /**
     * Returns a unique name for an instance of an entity.
     * @param entityName Name of the entity
     * @param entityInstanceName Unique name of the instance of the entity
     * @return A unique instance name to store in the parameter cache
     */
    public static String getUniqueEntInstName(String entityName, String entityInstanceName)
    {
        // Uses '#' so the key matches the ones read and written by getEntityInstanceID and
        // setEntityInstanceID.
        return getUniqueEntInstName(entityName, entityInstanceName, ENTITY_SEPARATOR);
    }

    /** 
     * Returns a unique name for an instance of an entity.
     * @param entityName Name of the entity
     * @param entityInstanceName Unique name of the instance of the entity
     * @param sep Character used to separate the entity name from the name of the instance
     * @return A unique instance name to store in the parameter cache
     */
    public static String getUniqueEntInstName(String entityName, String entityInstanceName, char sep)
    {
        // Example: entity "Child", instance "c1" and sep '@' give INST_PREFIX + "Child@c1";
        // nothing is escaped, so separator characters inside either name end up in the key as they
        // are.
        return INST_PREFIX + entityName + sep + entityInstanceName;
    }

    /** ************************************************************************
       Verify a shared secret certification hash given the other values.

       @param phpHash shared secret certification hash, hex-coded
       @param authUserID user ID
       @param ts Timestamp of the generation of the hash
       @param sharedsecret service account shared secret (Intermediate key to decrypt)

       @return true if the hash is valid, false if not

       @throws NoSuchAlgorithmException If we can't do SHA-256
       @throws UnsupportedEncodingException if the input can't become UTF-8
    */
    private static boolean verifyRNSharedSecret(String phpHash, String authUserID, String ts, String sharedsecret)
    throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        try {
            // The stored secret is decoded with EncoderHelper first; a decoding failure surfaces
            // as error OPA-RN-101, not as a false result.
            String decodedSharedSecret = EncoderHelper.getDecoded(sharedsecret);
            // The hashed text is userId;timestamp;secret, so whoever creates the token must join
            // the same three values in this order with semicolons.
            String plainText = String.format("%s;%s;%s", authUserID, ts, decodedSharedSecret);
           
            // The primary secret is checked with SHA-256, while verifySharedSecret uses SHA-1 for
            // the legacy secret.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] plainTextAsBytes = plainText.getBytes("UTF-8");
            byte[] hashedBytes = md.digest(plainTextAsBytes);
            String hashed = Hex.bytesToHex(hashedBytes);
            // Compares the received hex text with the Hex.bytesToHex output byte for byte through
            // MessageDigest.isEqual, so the hex letter case in the token must match.
            return MessageDigest.isEqual(phpHash.getBytes("UTF-8"), hashed.getBytes("UTF-8"));
        } catch (HubEncodingException | HubIncorrectKeyEncodingException ex) {
            throw new ServiceCloudConnectorError("OPA-RN-101","Could not decode service password");
        }
    }

    /** ************************************************************************
       Verify a shared secret certification hash given the other values.

       @param phpHash shared secret certification hash, hex-coded
       @param authUserID user ID
       @param ts Timestamp of the generation of the hash
       @param sharedsecret service account shared secret (Intermediate key to decrypt)

       @return true if the hash is valid, false if not

       @throws NoSuchAlgorithmException If we can't do SHA-1
       @throws UnsupportedEncodingException if the input can't become UTF-8
    */
    private static boolean verifySharedSecret(String phpHash, String authUserID, String ts, String sharedsecret)
    throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        try {
            String decodedSharedSecret = EncoderHelper.getDecoded(sharedsecret);
            String plainText = String.format("%s;%s;%s", authUserID, ts, decodedSharedSecret);
           
            // Same steps as verifyRNSharedSecret except the digest; authenticateContact calls this
            // only with the legacy secret.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] plainTextAsBytes = plainText.getBytes("UTF-8");
            byte[] hashedBytes = md.digest(plainTextAsBytes);
            String hashed = Hex.bytesToHex(hashedBytes);
            return MessageDigest.isEqual(phpHash.getBytes("UTF-8"), hashed.getBytes("UTF-8"));
        } catch (HubEncodingException | HubIncorrectKeyEncodingException ex) {
            throw new ServiceCloudConnectorError("OPA-RN-101","Could not decode service password");
        }
    }
    
    /**
     * Get a persistable representation of the current connector state (suitable
     * for saving in a cookie or passing to the browser in a hidden form)
     * @param persistType Type of persistence being done (checkpoint or interview)
     * @return A memento of the connector state
     */
    public Map<String, String> getPersistedState(PersistenceContext persistType)
    {
        // Sized for the whole cache plus one, since at most every entry is copied.
        HashMap<String,String> params = new HashMap<>(m_ParamCache.size() + 1);
        // Checkpoints drop the tokens, the contact, agent, preseed and parsed contact IDs, and the
        // "cpfid" key, so identity must be re-established on the request that restores the
        // checkpoint.
        if (persistType == PersistenceContext.Checkpoint) {
            for(Entry<String, String> entry: m_ParamCache.entrySet()) {
                if (!entry.getKey().equals(PRESEED_ID) && !entry.getKey().equals(CONTACT_ID) && !entry.getKey().equals(AGENT_ID) && !entry.getKey().equals(USER_TOKEN_URL_PARAM) && !entry.getKey().equals(ConnectorContext.SSO_USER_TOKEN) && !entry.getKey().equals(ConnectorContext.PARSED_CONTACT_ID) && !entry.getKey().equals("cpfid"))
                    params.put(entry.getKey(), entry.getValue());
            }
        }
        else if (persistType == PersistenceContext.Mobile) {
            // Mobile state keeps contact_id, parsed_id and "cpfid" but still drops the preseed ID,
            // agent ID and both tokens; e.g. a cache with user, contact_id and one instance key
            // persists only contact_id and the instance key.
            for(Entry<String, String> entry: m_ParamCache.entrySet()) {
                if (!entry.getKey().equals(PRESEED_ID) && !entry.getKey().equals(AGENT_ID) && !entry.getKey().equals(USER_TOKEN_URL_PARAM) && !entry.getKey().equals(ConnectorContext.SSO_USER_TOKEN))
                    params.put(entry.getKey(), entry.getValue());
            }
        }
        else {
            // Any other persistence type copies the whole cache, tokens included.
            params.putAll(m_ParamCache);
        }
        // A new map is returned, so callers can change it without touching the cache.
        return params;
    }

    /**
     * Recover the connector state from a persisted memento.
     * @param rulebase Rulebase defining the interview database
     * @param lostDataEntities Entities which will be re-initialized such as
     *  because of a version change. Children of these entities will be excluded
     * @param state State to be loaded
     * @param persist Persistence type
     */
    public void restoreState(InterviewRulebase rulebase, Set<Entity> lostDataEntities, Map<String,String> state, PersistenceContext persist)
    {
        // The cache is replaced, not merged, so tokens and IDs missing from state are gone and the
        // connection type follows the restored keys.
        m_ParamCache.clear();
        // Filtering happens only for checkpoints whose rulebase ignores stale checkpoint data;
        // otherwise every entry is restored unchanged.
        boolean filterInvalidData = rulebase.getIgnoreStaleCheckpointData() && (persist == PersistenceContext.Checkpoint);
        List<String> lostInstances = new ArrayList<>();
        for(Entry<String, String> entry: state.entrySet()) {
            String key = entry.getKey();
            if (filterInvalidData && entry.getKey().startsWith(ConnectorContext.INST_PREFIX)) {
                // Only parent-link keys with '@' after the prefix are checked here; instance ID
                // keys using '#' pass this loop and are removed later in the cascade.
                int atIdx = key.indexOf(ConnectorContext.ANOTHER_ENTITY_SEPARATOR, ConnectorContext.INST_PREFIX.length());
                if (atIdx > 0) {
                    // The entity name is the text between the prefix and the first '@'; an entity
                    // unknown to the rulebase or listed in lostDataEntities marks this link key as
                    // lost, and it is not restored.
                    String entityName = key.substring(ConnectorContext.INST_PREFIX.length(), atIdx);
                    Entity ent = rulebase.getRulebase().getEntity(entityName);
                    if (ent == null || (lostDataEntities != null && lostDataEntities.contains(ent))) {
                        lostInstances.add(key);
                        continue;
                    }
                }
            }
            m_ParamCache.put(key, entry.getValue());
        }
        // Discard any parent/child links for instances which are being discarded
        while (lostInstances.size() > 0) {
            // Each round removes the instance ID of every lost link and collects links whose value
            // names a lost instance, i.e. its children. Example: if Child@c1 is lost and
            // GrandChild@g1 points to Child@c1, round one removes Child#c1 and the GrandChild
            // link, and round two removes GrandChild#g1.
            List<String> affectedChildren = new ArrayList<>();
            for(String instance : lostInstances) {
                // Swapping '@' for '#' turns a link key into the instance ID key of the same
                // instance.
                m_ParamCache.remove(instance.replace(ConnectorContext.ANOTHER_ENTITY_SEPARATOR, ConnectorContext.ENTITY_SEPARATOR));
                for(Entry<String, String> entry: m_ParamCache.entrySet()) {
                    if (entry.getValue().equals(instance))
                        if (entry.getKey().indexOf(ConnectorContext.ANOTHER_ENTITY_SEPARATOR, ConnectorContext.INST_PREFIX.length()) > 0)
                            affectedChildren.add(entry.getKey());
                }
            }
            // The loop ends once a round finds no further children.
            lostInstances = affectedChildren;
            // Remove links for any entities which are affected as cascading effects
            for(String orphan : affectedChildren) {
                m_ParamCache.remove(orphan);
            }
        }
    }
    
    public RuntimeDataService getConnectorProperties() {
        return m_Properties;
    }
    
    public ConnectorMapping getConnectorMapping()
    {
        return m_Mapping;
    }

    public QueryCache getQueryCache()
    {
        return m_QueryCache;
    }
    
    public InterviewRulebase getRulebase()
    {
        return m_Rulebase;
    }

    public String getPolicyModelName()
    {
        return m_Rulebase.getName();
    }

    public String getRulebaseIdentifier()
    {
        return m_Rulebase.getIdentifier();
    }

    public Long getContactIdAsLong() {
        try {
            // Long.parseLong throws NumberFormatException for null, so a missing contact ID also
            // ends in OPA-RN-114, with "null" in the message.
            return Long.parseLong(m_ParamCache.get(CONTACT_ID));
        }
        catch (NumberFormatException ex) {
            throw new ServiceCloudConnectorError("OPA-RN-114", "Unable to parse " + m_ParamCache.get(CONTACT_ID) + " as long", ex);
        }
    }
    
    public Long getPreseedId() {
        try {
            // A missing preseed ID throws OPA-RN-114 here as well; hasPreseedId checks for null
            // before calling this.
            return Long.parseLong(m_ParamCache.get(PRESEED_ID));
        }
        catch (NumberFormatException ex) {
            throw new ServiceCloudConnectorError("OPA-RN-114", "Unable to parse " + m_ParamCache.get(PRESEED_ID) + " as long", ex);
        }
    }
    
    public void setPreseedId(String preseedId) {
        // Stored as text and parsed only when read, so invalid text fails later in getPreseedId.
        m_ParamCache.put(ConnectorContext.PRESEED_ID, preseedId);
    }

    /**
     * Returns true if an object ID has been input on the dialog. This can be
     * collected either through the URL parameter initID or through a checkpoint
     * file. This function returns true only if an ID was collected via one of
     * these methods and if the collected ID is greater than or equal to 0. The
     * null value ID is returned as -1 to designate that the user wishes to
     * start from scratch and the preseed ID should be ignored.
     * @return True if a preseed ID has actually been collected.
     *
     * */
    public boolean hasPreseedId() {
        // Example: absent gives false, "-1" gives false, "42" gives true, and non-numeric text
        // throws OPA-RN-114 through getPreseedId.
        return (m_ParamCache.get(PRESEED_ID) == null) ? false : (getPreseedId() >= 0);
    }
    
    public String getAgentLoginAsEscapedString() {
        // Only agent connections may read the login, which is returned escaped by
        // DataSourceUtil.sqlEscape.
        if (!isAgentConnection())
            throw new ServiceCloudConnectorError("OPA-RN-108", "An illegal request to get the Agent Login was made");
        return DataSourceUtil.sqlEscape(m_ParamCache.get(SSO_USER_TOKEN));
    }
    
    /**
     * Get the contact ID parsed during Agent-Contact matching for an interview
     * which is in contact context. A preseed or global ID should be used if the
     * Common Object table is also in contact context.
     * @return Database ID of the Contact record being edited against. NULL if
     *  no Contact ID has been parsed.
     *
     * */
    public Long getParsedContactId() {
        // Allowed only for agent connections on contact-context interviews, otherwise OPA-RN-108;
        // returns null when no contact has been parsed yet.
        if (!isAgentConnection() || !m_Mapping.isContactContextInterview())
            throw new ServiceCloudConnectorError("OPA-RN-108", "An illegal request to get the Contact ID was made");
        String id = m_ParamCache.get(PARSED_CONTACT_ID);
        try {
            return (id == null) ? null : Long.parseLong(id);
        }
        catch (NumberFormatException ex) {
            throw new ServiceCloudConnectorError("OPA-RN-114", "Unable to parse Contact ID '" + id + "' as long", ex);
        }
    }

    /**
     * Set the Contact ID parsed through an input query into the parameter
     * cache. Throws an exception if the ID cannot be set.
     * @param id ID to set
     * */
    public void setParsedContactId(String id) {
        // Also requires an input mapping, which matches getIdentityDatabaseId: it reads the parsed
        // ID only when an input mapping exists.
        if (!isAgentConnection() || !m_Mapping.isContactContextInterview() || m_Mapping.getInputMapping() == null)
            throw new ServiceCloudConnectorError("OPA-RN-108", "An illegal request to set the Contact ID was made");
        m_ParamCache.put(PARSED_CONTACT_ID, id);
    }

    /**
     * Returns true if the agent ID has been successfully collected
     * @return True if Agent ID has been collected, false otherwise. This will return true
     * even if this is not an Agent connection
     *
     * */
    public boolean hasAgentId() {
        // Checks presence only; the value is not parsed here.
        return m_ParamCache.get(AGENT_ID) != null;
    }
    
    /**
     * Browse the parameter cache for an Agent ID
     * @return Database ID of the staff account creating the interview
     *
     * */
    public Long getAgentId() {
        // Throws OPA-RN-108 both for a non-agent connection and for a missing ID, and OPA-RN-114
        // for non-numeric text.
        if (!isAgentConnection())
            throw new ServiceCloudConnectorError("OPA-RN-108", "An illegal request to get the Agent ID was made");
        String id = m_ParamCache.get(AGENT_ID);
        if (id == null)
            throw new ServiceCloudConnectorError("OPA-RN-108", "Agent ID was not collected");
        try {
            return Long.parseLong(id);
        }
        catch (NumberFormatException ex) {
            throw new ServiceCloudConnectorError("OPA-RN-114", "Unable to parse Agent ID '" + id + "' as long", ex);
        }
    }
    
    /**
     * Sets the collected Agent ID into the parameter cache
     * @param id String representation of the agent ID
     *
     * */
    public void setAgentId(String id) {
        // Accepted only on agent connections whose mapping uses agent identity or allows account
        // users.
        if (!isAgentConnection() || (!m_Mapping.isAgentIdentity() && !m_Mapping.isAllowedForAccountUser()))
            throw new ServiceCloudConnectorError("OPA-RN-108", "An illegal request to set the Agent ID was made");
        m_ParamCache.put(AGENT_ID, id);
    }
    
    public void setAgentLogin(String login) {
        // A null login is ignored; a second login, or a login after a Contact token, throws
        // AlreadyAuthenticatedError, since only anonymous contexts may become agent connections.
        if (login == null) return;
        if (!isAnonymousConnection())
            throw new AlreadyAuthenticatedError("Adapter is already authenticated to " + (isContactConnection() ? "a valid Contact" : "an Agent")+ " user");
        if (login != null) {
            m_ParamCache.put(SSO_USER_TOKEN, login);
        }
    }

    /**
     * Retrieve the current identity database ID.
     * @return Database ID of the identity. Returns NULL for anonymous
     *  connections and Contact connections using Common Object Context
     *  connectors
     *
     * */
    public Long getIdentityDatabaseId() {
        // There is no identity if this is an anonymous connection, a Contact
        // connection where Common Object has been selected or no identity
        // mapping exists.
        if (isAnonymousConnection() || (m_Mapping.getIdentityMapping() == null) || (isContactConnection() && !m_Mapping.isContactContextInterview()))
            return null;
        // Agent on a contact-context interview: without an input mapping the preseed ID is the
        // contact, with one it is the contact found by matching. Other agents get their own agent
        // ID, and a Contact connection gets its verified contact ID.
        if (isAgentConnection()) {
            if (getConnectorMapping().isContactContextInterview()) {
                if (getConnectorMapping().getInputMapping() == null) {
                    return getPreseedId();
                }
                else {
                    return getParsedContactId();
                }
            }
            else {
                return getAgentId();
            }
        }
        else {
            return getContactIdAsLong();
        }
    }


    /**
     * Gets the unprocessed map containing unaltered entity names for use by
     * velocity and playground data pre-seeding
     * @return Key-Value pair cache
     * */
    public Map<String, String> getParamCache()
    {
        // Returns the live map, not a copy.
        return m_ParamCache;
    }

    public boolean isAnonymousConnection() {
        // authenticateContact and setAgentLogin each refuse to add their token when the other one
        // is present.
        return !isContactConnection() && !isAgentConnection();
    }

    public boolean isContactConnection() {
        return getParamCache().containsKey(USER_TOKEN_URL_PARAM);
    }

    public boolean isAgentConnection() {
        return getParamCache().containsKey(SSO_USER_TOKEN);
    }

    public boolean supportsCheckpointsForCurrentUser()
    {
        // && binds tighter than ||, so the result is true when either the whole Contact condition
        // or the whole Agent condition holds.
        return
          (getConnectorMapping().getSupportsContactCheckpoints() && isContactConnection() ||
          getConnectorMapping().getSupportsAgentCheckpoints() && isAgentConnection());
    }

    /** ************************************************************************
       Authenticates a Contact from a token of the form user;ts;hash and caches
       the contact ID in the parameter cache. Throws an exception if the token
       is malformed, expired or its hash does not match.
       ********************************************************************** */
    public void authenticateContact(String userToken) {
        // A null token leaves the context unchanged.
        if (userToken == null)
            return;
        if (isAgentConnection())
            throw new AlreadyAuthenticatedError("Adapter is already authenticated to an Agent user");
        // Stored before any check, so isContactConnection reports true from here on, even when a
        // check below throws.
        m_ParamCache.put(ConnectorContext.USER_TOKEN_URL_PARAM, userToken);
        @SuppressWarnings("null")
        String [] tokenParts = userToken.split(";");
        String authUserID, ts, phpHash;
        if (tokenParts.length == 3) {
                authUserID = tokenParts [0];
                ts = tokenParts [1];
                phpHash = tokenParts [2];
            // If a contact ID is already cached, a token for the same user returns at once without
            // rechecking age or hash, and a token for any other user throws.
            if (getParamCache().get(ConnectorContext.CONTACT_ID) != null) {
                if (getParamCache().get(ConnectorContext.CONTACT_ID).equals(authUserID.toString())) {
                    return;
                }
                else {
                    throw new AlreadyAuthenticatedError("Adapter is already authenticated to a different Contact user");
                }
            }
            // Weak check done here for operational errors (such as clocks not being synced)
            long currentTs = new Date().getTime();
            long phpTs = Long.parseLong(ts);
            // Age in whole minutes, truncated: 299,999 ms gives 4 and passes, 300,000 ms gives 5
            // and is rejected with OPA-RN-202.
            long diffInMinutes = ((currentTs - phpTs)/1000)/60;
           if (diffInMinutes >= ConnectorContext.EXPIRY_MIN)
                throw new RNAuthenticationError("OPA-RN-202", String.format("Token is %d min old, must be less than %d min", diffInMinutes, ConnectorContext.EXPIRY_MIN));
            try
            {
                boolean verfiySS = false;
                // The primary secret is tried first, and only when it is non-empty.
                String sharedSecret = getConnectorProperties().getRNSharedSecret();
                if(sharedSecret != null && sharedSecret.length() > 0){
                  verfiySS = this.verifyRNSharedSecret(phpHash, authUserID, ts, sharedSecret);
                }
                // The legacy secret is tried when the primary one is unset or did not match; an
                // empty legacy secret then raises OPA-RN-203, even if a primary secret exists and
                // merely failed.
                if(!verfiySS){
                    String legacySharedSecret = getConnectorProperties().getSharedSecret();
                        if(legacySharedSecret != null && legacySharedSecret.length() > 0){
                            log.info("checking legacy shared secret");
                            verfiySS = this.verifySharedSecret(phpHash, authUserID, ts, legacySharedSecret);
                        }else{
                            throw new RNAuthenticationError("OPA-RN-203","Shared secret must not be empty. Need to configure shared secret in OPA Hub.");
                        }
                }
                if (!verfiySS)
                {
                    throw new RNAuthenticationError("OPA-RN-204","Received hash does not match expected hash. Ensure shared secret is configured in OPA Hub and Customer Portal.");
                }
                try {
                    // The contact ID is stored only after the hash matches, normalised through
                    // Long, so "007" is cached as "7".
                    Long contactId = Long.parseLong(authUserID);
                    getParamCache().put(ConnectorContext.CONTACT_ID, contactId.toString());
                }
                catch (NumberFormatException ex) {
                    throw new ServiceCloudConnectorError("OPA-RN-114", "Unable to parse Contact ID '" + authUserID + "' as long", ex);
                }
            } catch (UnsupportedEncodingException ex) {
                throw new RNAuthenticationError(ex.getMessage(),ex);
            } catch (NoSuchAlgorithmException ex) {
                throw new RNAuthenticationError("Cannot do SHA-1",ex);
            }           
        }
        else {
            throw new RNAuthenticationError("OPA-RN-201", String.format("Invalid token: expected user;ts;hash, received %s", userToken));
        }
    }

    public void purgeInstanceIDs() {
        // Removes every key starting with INST_PREFIX, both instance IDs and parent links;
        // removing through the iterator avoids ConcurrentModificationException during the scan.
        for(Iterator<Entry<String, String>> itr = m_ParamCache.entrySet().iterator();itr.hasNext();) {
            Entry<String, String> entry = itr.next();
            if (entry.getKey().startsWith(ConnectorContext.INST_PREFIX))
                itr.remove();
        }
    }

    /**
     * Gets the instance ID for the entity name and instance name
     * @param entityName Name of the entity
     * @param entityInstanceName Name of the instance
     * @return Instance ID linked to the specified entity at runtime
     * */
    public String getEntityInstanceID(String entityName, String entityInstanceName) {
        // Returns null when no ID has been recorded for this instance.
        return m_ParamCache.get(getUniqueEntInstName(entityName, entityInstanceName));
    }

    /**
     * Sets the instance ID for the entity name and instance name
     * @param entityName Name of the entity
     * @param entityInstanceName Name of the instance
     * @param id Instance ID to link to the specified entity at runtime
     * */
    public void setEntityInstanceID(String entityName, String entityInstanceName, String id) {
        m_ParamCache.put(getUniqueEntInstName(entityName, entityInstanceName), id);
    }
    
    /**
     * Sets the parent entity of the child entity
     * @param childEntityName Name of the child entity
     * @param childEntityInstName Name of the child instance
     * @param parentEntityName Name of the parent entity
     * @param parentEntityInstName Name of the parent entity instance
     * */
    public void setChildEntityInstanceParent(String childEntityName, String childEntityInstName, String parentEntityName, String parentEntityInstName) {
        // Key and value both use '@', the form that restoreState parses when pruning stale links.
        String key = getUniqueEntInstName(childEntityName, childEntityInstName, ConnectorContext.ANOTHER_ENTITY_SEPARATOR);
        String value = getUniqueEntInstName(parentEntityName, parentEntityInstName, ConnectorContext.ANOTHER_ENTITY_SEPARATOR);
        m_ParamCache.put(key, value);
    }

    /**
     * Queries the parameter cache for the parent entity instance of the specified
     * child instance. This value is set at runtime
     * @param childEntityName Name of the child entity
     * @param childEntityInstName Name of the child entity instance
     * @return Name of the parent entity and Instance name in the format
     * __#RNINST#__$PARENT_ENT@$PARENT_INST
     */
    public String getChildEntityInstanceParent(String childEntityName, String childEntityInstName) {
        String key = getUniqueEntInstName(childEntityName, childEntityInstName, ConnectorContext.ANOTHER_ENTITY_SEPARATOR);
        // Returns null when no parent link has been recorded.
        if (m_ParamCache.containsKey(key))
            return m_ParamCache.get(key);
        return null;
    }

    public SaveType getSaveTypeForIdentity() {
        // NONE when no identity output is mapped; otherwise UPDATE only if an identity mapping
        // exists and getIdentityDatabaseId yields an ID, so an anonymous user always gets CREATE.
        if (getConnectorMapping().getIdentityOutputMapping() == null) {
            return SaveType.NONE;
        }
        else {
            if (getConnectorMapping().getIdentityMapping() != null && getIdentityDatabaseId() != null)
                return SaveType.UPDATE;
            else 
                return SaveType.CREATE;
        }
    }

    public SaveType getSaveTypeForGlobalOutput() {
        if (getConnectorMapping().getOutputMapping() == null) {
            return SaveType.NONE;
        }
        else {
            // UPDATE only when a preseed ID of 0 or more exists and the input and output global
            // entities use the same table name; e.g. both mapped to one table with initID "42"
            // gives UPDATE.
            if (getConnectorMapping().getInputMapping() != null && hasPreseedId() &&
                (getConnectorMapping().getInputMapping().getGlobalEntityMapping().getTableName().equals(getConnectorMapping().getOutputMapping().getGlobalEntityMapping().getTableName())))
                return SaveType.UPDATE;
            // Otherwise, if the output is related to the identity, the relation's target table
            // must contain the foreign key field, or nothing is saved.
            HubRelationship relToIdentity = getGlobalOutputRelationship();
            if (relToIdentity != null) {
                String foreignKeyName = relToIdentity.getForeignKeyField();
                HubTable target = getConnectorMapping().getHubTable(relToIdentity.getTargetTable());
                // The target table must contain the foreign key field
                if (target.getField(foreignKeyName) == null)
                    return SaveType.NONE;
            }
            return SaveType.CREATE;
        }
    }

    public boolean isCreateForIdentity() {
        return getSaveTypeForIdentity() == SaveType.CREATE;
    }

    public boolean isCreateForOutput() {
        return getSaveTypeForGlobalOutput() == SaveType.CREATE;
    }
    
    /**
     * Get the velocity engine linked to the compiled integration if one exists.
     * Runtime formulas should use this velocity engine to access compiled
     * function data.
     * @return A velocity engine instance or null if no integration is linked to
     * this Interview.
     */
    public VelocityEngine getVelocityEngine() {
        return m_VelocityEngine;
    }

    public boolean hasTwoGlobalOutputTables() {
        // True only when both the identity table and the global output table will be saved.
        return getSaveTypeForIdentity() != SaveType.NONE && getSaveTypeForGlobalOutput() != SaveType.NONE;
    }

    public HubRelationship getGlobalInputRelationship() {
        // Needs both mappings; the relation named by the input mapping is looked up on the
        // identity table.
        if (getConnectorMapping().getIdentityMapping() == null || getConnectorMapping().getInputMapping() == null)
            return null;
        else {
            String relName = m_Mapping.getInputMapping().getRelToIdentity();
            HubTable identityTable = getConnectorMapping().getHubTable(m_Mapping.getIdentityMapping().getGlobalEntityMapping().getTableName());
            return identityTable.getRelByName(relName);
        }
    }
    
    public HubRelationship getGlobalOutputRelationship() {
        // Returns null when there is no output mapping or it names no relation to the identity;
        // otherwise the relation is looked up on the identity table.
        if (m_Mapping.getOutputMapping() == null || m_Mapping.getOutputMapping().getRelToIdentity() == null)
            return null;
        else {
            String relName = m_Mapping.getOutputMapping().getRelToIdentity();
            HubTable identityTable = getConnectorMapping().getHubTable(m_Mapping.getIdentityMapping().getGlobalEntityMapping().getTableName());
            return identityTable.getRelByName( relName);
        }
    }
    
    /**
     * Result of the two save-type methods; NONE means no save is made.
     */
    public enum SaveType {
        NONE, CREATE, UPDATE
    }
    
    public boolean getAllowDuplicateEmails() {
        return m_AllowDuplicateEmails;
    }

    public boolean getAsynchronousCheckpoints() {
        return m_DoAsynchronousCheckpoints;
    }

    public int getMaxFileNameLength() {
        return m_MaxFileNameLength;
    }

    public String getApiVersion()
    {
        return m_ApiVersionString;
    }

    public String xmlNsMessages()
    {
        return m_XmlNsMessages;
    }

    public String xmlNsGeneric()
    {
        return m_XmlNsGeneric;
    }

    public String xmlNsBase()
    {
        return m_XmlNsBase;
    }

    public String xmlNsObjects()
    {
        return m_XmlNsObjects;
    }


    /**
     * Provides a readable summary of the current ConnectorContext's metadata
     * for display to the user (in error results, etc.)
     *
     * @return A string containing a summary of the current context
     */
    public String getContextSummary()
    {
        boolean hasInputMapping = getConnectorMapping().getInputMapping() != null;
        StringBuilder sb = new StringBuilder(200);
        sb.append("Deployment '").append(getPolicyModelName());
        sb.append("' via Connection '").append(getConnectorMapping().getDataSourceName());
        if (isAnonymousConnection()) {
            sb.append("' for an Anonymous user");
            return sb.toString();
        }
        sb.append("', ");
        if (isAgentConnection()) {
            sb.append("Agent '").append(getAgentLoginAsEscapedString()).append("', ");
        } 
        if (isContactConnection() || (getConnectorMapping().isContactContextInterview() && !hasInputMapping))
            sb.append("Contact ID: ").append(isAgentConnection() ? getPreseedId() : getIdentityDatabaseId()).append(", ");
        if (hasInputMapping && hasPreseedId())
            sb.append("Object ID: ").append(getPreseedId()).append(", ");
        // Cuts the trailing ", " from the last part; if no Contact or Object part was added, it
        // cuts the ", " after the connection name, leaving the closing quote.
        return sb.substring(0, sb.length() - 2);
    }

    public List<Thread> getAsynchronousCheckpointQueue() {
        if (m_AsyncCheckpointQueue == null) {
            // Synchronized list so checkpoint threads can be added and removed from different
            // threads; initial capacity two.
            m_AsyncCheckpointQueue = Collections.synchronizedList(new ArrayList<Thread>(2));
        }
        return m_AsyncCheckpointQueue;
    }

}
