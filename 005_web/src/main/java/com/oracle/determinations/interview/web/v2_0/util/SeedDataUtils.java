/*
 * Applies seed data given as a string to an interview session, and separately describes which
 * parts of a rulebase can be seeded. setData accepts either a JSON object or one key=value pair,
 * fills a new InterviewUserData starting at its global instance, and submits it to the session.
 * Seeding errors and the submit results are gathered in one TransactionResult.
 * seedEntityInstanceJSON walks JSON recursively: arrays become child instances through containment
 * relationships, and all other values go to setAttributeValue, which converts them according to
 * the attribute's value type. Every rejection is both added as a SeedDataError and logged with an
 * error code, and processing moves on to the next key or item. getSeedableModel builds a
 * SeedDataItem tree shaped like the JSON that setData accepts.
 */
package com.oracle.determinations.interview.web.v2_0.util;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.plugins.data.SeedDataError;
import com.oracle.determinations.util.collections.ArrayMap;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONTokener;
import com.oracle.determinations.util.text.DateTimeFormatter;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SeedDataUtils
{
    public static final String QUERY_PARAM_SEED_DATA = "seedData";

    protected static final String ERROR_CODE_PREFIX = "OPA-SEED-1";

    /**
     * Codes are formed by concatenation, so this one is "OPA-SEED-101", and CODE_NOT_ALLOWED is
     * "OPA-SEED-199".
     */
    public static final String CODE_NO_ATTRIBUTE = ERROR_CODE_PREFIX + "01";
    public static final String CODE_BAD_VALUE = ERROR_CODE_PREFIX + "02";
    public static final String CODE_NOT_SEEDABLE = ERROR_CODE_PREFIX + "03";
    public static final String CODE_INVALID_FORMAT = ERROR_CODE_PREFIX + "04";
    public static final String CODE_NO_RELATIONSHIP = ERROR_CODE_PREFIX + "05";
    public static final String CODE_NOT_ALLOWED = ERROR_CODE_PREFIX + "99";

    /**
     * Errors go to a logger named by a fixed string rather than by this class, so they share that
     * logging category.
     */
    private static final Logger log = LogManager.getLogger("DataAdapterErrorLogger");

    private SeedDataUtils()
    {

    }

    /**
     * Builds the seed data in a fresh InterviewUserData rather than writing to the session
     * directly. When isResume is true, relationship arrays are rejected, so only global-instance
     * attributes are seeded.
     */
    public static TransactionResult setData(InterviewSession session, String seedData, boolean isResume)
    {
        TransactionResult tr = new TransactionResult();
        Rulebase rulebase = session.getRulebase().getRulebase();
        Entity globalEntity = rulebase.getGlobalEntity();
        InterviewUserData iData = new InterviewUserData();
        InterviewEntityInstance iEi = iData.getGlobalInstance();

        // The format is chosen from the first character alone. For example, {"age":"30"} is parsed
        // as JSON and age=30 as a pair. Leading whitespace before { sends the input down the pair
        // branch.
        if (seedData.startsWith("{"))
        {
            try
            {
                // Parse the JSON data
                JSONObject o = new JSONObject(new JSONTokener(seedData));
                seedEntityInstanceJSON(globalEntity, iEi, o, tr, isResume);
            }
            catch (JSONException e)
            {
                // Invalid JSON
                tr.addError(new SeedDataError("Could not parse the given data", "SeedInvalidFormatError", null, null));
                log.error(getLoggableErrorMessage(CODE_INVALID_FORMAT, "Could not parse the given data as a JSON object"), e);
            }
        }
        else
        {
            int i = seedData.indexOf('=');
            // i > 0 requires a non-empty key. Input such as "=5", or text with no '=', seeds
            // nothing and adds no error. For "a=b=c" the key is "a" and the value is "b=c", and
            // the value reaches setAttributeValue as a String.
            if (i > 0)
            {
                // Seed data is in format of param1=val1
                String seedKey = seedData.substring(0, i);
                String seedVal = seedData.substring(i + 1);
                setAttributeValue(globalEntity, iEi, seedKey, seedVal, tr);

            }
        }
        // Submission happens even after a parse failure or when nothing was set, and its results
        // are appended after the seeding errors.
        tr.copyAllFrom(session.submit(iData));
        return tr;
    }

    /**
     * Returns true if the entity or any descendant reached through getChildEntities has at least
     * one attribute seedable by query parameter. The search depth-first stops at the first match.
     */
    private static boolean entityIsSeedable(Entity ent)
    {
        for (Attribute attr : ent.getAttributes())
        {
            if (attr.isSeedableByQueryParameter())
            {
                return true;
            }
        }
        for (Entity childEnt : ent.getChildEntities())
        {
            if (entityIsSeedable(childEnt))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 
     * @param ent the Entity we are filling the data for.
     * @param iEi the EntityInstance for the Entity we are filling the data for.
     * @param o the JSONObject we are getting the data from.
     * @param result the transaction result to log the errors
     * @param isResume is the data being seeded into a resumed session
     */
    private static void seedEntityInstanceJSON(Entity ent, InterviewEntityInstance iEi, JSONObject o, TransactionResult result, boolean isResume)
    {
        // Keys are visited in the JSONObject's iteration order. An error on one key does not stop
        // the remaining keys.
        for (Iterator<String> iterator = o.keys(); iterator.hasNext();)
        {
            String key = iterator.next();
            Object val = o.get(key);

            // Only arrays are treated as relationships. A nested object outside an array goes to
            // setAttributeValue, where every listed type branch rejects it.
            if (val instanceof JSONArray)
            {
                // This is a multi-valued object and we are seeding a containment relationship
                JSONArray items = (JSONArray) val;

                Relationship reln = ent.getRelationship(key);
                if (reln == null)
                {
                    // The error value is an empty string here, not the array.
                    result.addError(new SeedDataError("Could not identify the relationship to be set", "SeedNoRelationshipError", key, ""));
                    log.error(getLoggableErrorMessage(SeedDataUtils.CODE_NO_RELATIONSHIP, "Could not identify the relationship to be set, key=" + key));
                }
                else
                {
                    // Check that this relationship is seedable
                    if (!reln.isContainmentRelationship() || !reln.isPrimaryDirection() || !entityIsSeedable(reln.getTargetEntity()))
                    {
                        result.addError(new SeedDataError("Could not set relationship not marked as seedable", "SeedNotSeedableError", key, val));
                        log.error(getLoggableErrorMessage(SeedDataUtils.CODE_NOT_SEEDABLE, "Could not set attribute not marked as seedable, key=" + key + ", val=" + val));
                        continue;
                    }
                    // This check runs after the seedability check, so a relationship that is not
                    // seedable reports that error instead.
                    if (isResume)
                    {
                        result.addError(new SeedDataError("Only data in the global entity instance can be seeded when resuming a session", "SeedNotSeedableError", key, val));
                        log.error(getLoggableErrorMessage(SeedDataUtils.CODE_NOT_SEEDABLE, "Only data in the global entity instance can be seeded when resuming a session, key=" + key + ", val=" + val));
                        continue;
                    }
                    Entity targetEntity = reln.getTargetEntity();
                    InterviewUserData data = iEi.getOwnerDataSet();
                    for (int idx = 0; idx < items.length(); idx++)
                    {
                        Object item = items.get(idx);
                        // An item that is not an object is reported and skipped. idx still
                        // advances, so later items keep their array positions in their names.
                        if (!(item instanceof JSONObject))
                        {
                            result.addError(new SeedDataError("Could not set the relationship to the requested value", "SeedBadValueError", key, val));
                            log.error(getLoggableErrorMessage(SeedDataUtils.CODE_BAD_VALUE, "Could not set the attribute to the requested value, key=" + key + ", val=" + val));
                            continue;
                        }

                        JSONObject childObject = (JSONObject) items.get(idx);
                        // A child instance name extends the parent's name with the key and index.
                        // For a parent named P, key children and index 0, this gives P#children#0,
                        // and a grandchild could be P#children#0#pets#1.
                        InterviewInstanceIdentifier childIdent = new InterviewInstanceIdentifier(reln.getTargetEntity().getName(), iEi.getInstanceName() + "#" + key + "#" + idx);
                        InterviewEntityInstance childInstance = data.createInstance(childIdent, iEi.getIdentifier(), (byte) 2);
                        // The recursion uses the target entity, so attribute and relationship
                        // lookups for the child resolve against the child's own entity.
                        seedEntityInstanceJSON(targetEntity, childInstance, childObject, result, isResume);
                    }
                    // The containment is marked complete after the loop, even for an empty array
                    // or when items were skipped. An empty array therefore records that there are
                    // no child instances.
                    data.setContainmentComplete(iEi.getIdentifier(), reln.getTargetEntity().getName(), true);
                }
            }
            else
            {
                setAttributeValue(ent, iEi, key, val, result);
            }
        }
    }

    private static void setAttributeValue(Entity globalEntity,
            InterviewEntityInstance iEi,
            String key,
            Object val,
            TransactionResult result)
    {
        // The lookup uses whichever entity was passed in, which is the global entity or a
        // relationship's target during recursion. An unknown name or a non-seedable attribute
        // leaves the instance unchanged.
        Attribute attr = globalEntity.getAttribute(key);
        if (attr == null)
        {
            result.addError(new SeedDataError("Could not identify the attribute to be set", "SeedNoAttributeError", key, val));
            log.error(getLoggableErrorMessage(SeedDataUtils.CODE_NO_ATTRIBUTE, "Could not identify the attribute to be set, key=" + key + ", val=" + val));
        }
        else
        {
            byte attrType = attr.getValueType();
            String attrName = attr.getName();

            if (!attr.isSeedableByQueryParameter())
            {
                result.addError(new SeedDataError("Could not set attribute not marked as seedable", "SeedNotSeedableError", key, val));
                log.error(getLoggableErrorMessage(SeedDataUtils.CODE_NOT_SEEDABLE, "Could not set attribute not marked as seedable, key=" + key + ", val=" + val));
                return;
            }

            // A value-type code that matches no case leaves the attribute unset and records no
            // error.
            switch (attrType)
            {
                // This branch coerces to Boolean. It accepts Boolean values, the strings "true",
                // "1", "false" and "0", and numbers equal to 0 or 1. For example, "yes", "TRUE"
                // and 0.5 are rejected.
                case 1:
                {
                    // null or empty string are the same as an unset value.
                    if (val == null || val == JSONObject.NULL || "".equals(val))
                    {
                        iEi.setAttribute(attrName, null);
                    }
                    else if (val == Boolean.TRUE || val == Boolean.FALSE)
                    {
                        iEi.setAttribute(attrName, val);
                    }
                    else if ("true".equals(val) || "1".equals(val))
                    {
                        iEi.setAttribute(attrName, Boolean.TRUE);
                    }
                    else if ("false".equals(val) || "0".equals(val))
                    {
                        iEi.setAttribute(attrName, Boolean.FALSE);
                    }
                    else if (val instanceof Number)
                    {
                        // The comparison uses floatValue, so a number such as 1.0000000001 rounds
                        // to 1f and becomes TRUE.
                        float f = ((Number) val).floatValue();
                        if (f == 0f)
                        {
                            iEi.setAttribute(attrName, Boolean.FALSE);
                        }
                        else if (f == 1f)
                        {
                            iEi.setAttribute(attrName, Boolean.TRUE);
                        }
                        else
                        {
                            result.addError(new SeedDataError("Could not set the attribute to the requested value", "SeedBadValueError", attrName, val));
                            log.error(getLoggableErrorMessage(SeedDataUtils.CODE_BAD_VALUE, "Could not set the attribute to the requested value, key=" + key + ", val=" + val));
                        }
                    }
                    else
                    {
                        result.addError(new SeedDataError("Could not set the attribute to the requested value", "SeedBadValueError", attrName, val));
                        log.error(getLoggableErrorMessage(SeedDataUtils.CODE_BAD_VALUE, "Could not set the attribute to the requested value, key=" + key + ", val=" + val));
                    }
                    break;
                }
                // Only strings are accepted here. Any IllegalArgumentException thrown by
                // TimeOfDay.parse becomes a bad-value error.
                case -128:
                {
                    // null or empty string are the same as an unset value.
                    if (val == null || val == JSONObject.NULL || "".equals(val))
                    {
                        iEi.setAttribute(attrName, null);
                    }
                    else if (val instanceof String)
                    {
                        try
                        {
                            iEi.setAttribute(attrName, TimeOfDay.parse((String) val));
                        }
                        catch (IllegalArgumentException ex)
                        {
                            result.addError(new SeedDataError("Could not set the attribute to the requested value", "SeedBadValueError", attrName, val));
                            log.error(getLoggableErrorMessage(SeedDataUtils.CODE_BAD_VALUE, "Could not set the attribute to the requested value, key=" + key + ", val=" + val));
                        }
                    }
                    else
                    {
                        result.addError(new SeedDataError("Could not set the attribute to the requested value", "SeedBadValueError", attrName, val));
                        log.error(getLoggableErrorMessage(SeedDataUtils.CODE_BAD_VALUE, "Could not set the attribute to the requested value, key=" + key + ", val=" + val));
                    }
                    break;
                }
                // Strings are stored unchanged, and unlike the other branches an empty string is
                // kept rather than cleared. A bare JSON number or boolean such as 42 is rejected.
                case 2:
                {
                    // null is the same as an unset value.
                    if (val == null || val == JSONObject.NULL)
                    {
                        iEi.setAttribute(attrName, null);
                    }
                    else if (val instanceof String)
                    {
                        iEi.setAttribute(attrName, val);
                    }
                    else
                    {
                        result.addError(new SeedDataError("Could not set the attribute to the requested value", "SeedBadValueError", attrName, val));
                        log.error(getLoggableErrorMessage(SeedDataUtils.CODE_BAD_VALUE, "Could not set the attribute to the requested value, key=" + key + ", val=" + val));
                    }
                    break;
                }
                // These three codes share numeric handling. For example, "3.5" becomes 3.5, "1e3"
                // becomes 1000.0, and the JSON number 7 becomes 7.0. Double.parseDouble ignores
                // surrounding whitespace, so " 3 " is accepted, while "abc" is rejected.
                case 4:
                case 8:
                case 12:
                {
                    // null or empty string are the same as an unset value.
                    if (val == null || val == JSONObject.NULL || "".equals(val))
                    {
                        iEi.setAttribute(attrName, null);
                    }
                    else if (val instanceof String)
                    {
                        try
                        {
                            iEi.setAttribute(attrName, Double.parseDouble((String) val));
                        }
                        catch (NumberFormatException e)
                        {
                            result.addError(new SeedDataError("Could not set the attribute to the requested value", "SeedBadValueError", attrName, val));
                            log.error(getLoggableErrorMessage(SeedDataUtils.CODE_BAD_VALUE, "Could not set the attribute to the requested value, key=" + key + ", val=" + val));
                        }
                    }
                    else if (val instanceof Number)
                    {
                        iEi.setAttribute(attrName, ((Number) val).doubleValue());
                    }
                    else
                    {
                        result.addError(new SeedDataError("Could not set the attribute to the requested value", "SeedBadValueError", attrName, val));
                        log.error(getLoggableErrorMessage(SeedDataUtils.CODE_BAD_VALUE, "Could not set the attribute to the requested value, key=" + key + ", val=" + val));
                    }
                    break;
                }
                case 64:
                {
                    // null or empty string are the same as an unset value.
                    if (val == null || val == JSONObject.NULL || "".equals(val))
                    {
                        iEi.setAttribute(attrName, null);
                    }
                    else if (val instanceof String)
                    {
                        try
                        {
                            // parse with timezone
                            String str = (String)val;
                            // Strings of 15 characters or fewer are rejected without parsing.
                            // Longer ones are parsed in the rulebase's time zone, taken from the
                            // entity passed in.
                            if (str.length() > 15)
                            {
                                iEi.setAttribute(attrName, DateTimeFormatter.parseWithTimezone(globalEntity.getRulebase().getTimeZone(), str));
                            }
                            else
                            {
                                result.addError(new SeedDataError("Could not set the attribute to the requested value", "SeedBadValueError", attrName, val));
                                log.error(getLoggableErrorMessage(SeedDataUtils.CODE_BAD_VALUE, "Could not set the attribute to the requested value, key=" + key + ", val=" + val));
                            }
                        }
                        catch (IllegalArgumentException ex)
                        {
                            result.addError(new SeedDataError("Could not set the attribute to the requested value", "SeedBadValueError", attrName, val));
                            log.error(getLoggableErrorMessage(SeedDataUtils.CODE_BAD_VALUE, "Could not set the attribute to the requested value, key=" + key + ", val=" + val));
                        }
                    }
                    else
                    {
                        result.addError(new SeedDataError("Could not set the attribute to the requested value", "SeedBadValueError", attrName, val));
                        log.error(getLoggableErrorMessage(SeedDataUtils.CODE_BAD_VALUE, "Could not set the attribute to the requested value, key=" + key + ", val=" + val));
                    }
                    break;
                }
                case 16:
                {
                    // null or empty string are the same as an unset value.
                    if (val == null || val == JSONObject.NULL || "".equals(val))
                    {
                        iEi.setAttribute(attrName, null);
                    }
                    else if (val instanceof String)
                    {
                        try
                        {
                            // A string that YearMonthDay.fromString rejects with
                            // IllegalArgumentException is reported as a bad value.
                            iEi.setAttribute(attrName, YearMonthDay.fromString((String) val));
                        }
                        catch (IllegalArgumentException ex)
                        {
                            result.addError(new SeedDataError("Could not set the attribute to the requested value", "SeedBadValueError", attrName, val));
                            log.error(getLoggableErrorMessage(SeedDataUtils.CODE_BAD_VALUE, "Could not set the attribute to the requested value, key=" + key + ", val=" + val));
                        }
                    }
                    else
                    {
                        result.addError(new SeedDataError("Could not set the attribute to the requested value", "SeedBadValueError", attrName, val));
                        log.error(getLoggableErrorMessage(SeedDataUtils.CODE_BAD_VALUE, "Could not set the attribute to the requested value, key=" + key + ", val=" + val));
                    }
                    break;
                }
            }

        }
    }

    private static String getLoggableErrorMessage(String errorCode, String message)
    {
        // For example, ("OPA-SEED-101", "msg") gives "OPA-SEED-101:msg".
        return String.format("%s:%s", errorCode, message);
    }

    /**
     * Gets the JSON structure that this class expects when initialising user data for an interview.
     * 
     * This traverses the model and returns all attributes from all entities where isSeedableByQueryParameter is true.
     * It also adds the hierarchy of entities that all of these attributes need to be able to be stored.
     *
     * @param rb the Rulebase passed that we're going to get the model from
     * @return a SeedDataItem with a structure that can immediately be turned in to a JSON string that would be passed in to this class.
     */
    public static SeedDataItem getSeedableModel(Rulebase rb)
    {
        // Find all entity instances where there are attributes that are seedable
        Map<String, SeedDataItem> entitiesByName = new HashMap<>();

        // The first pass creates items only for entities that have at least one seedable
        // attribute. Each such attribute becomes a leaf whose type is AttributeType.toString of
        // its value type.
        for (Entity e : rb.getEntities())
        {
            for (Attribute a : e.getAttributes())
            {
                if (a.isSeedableByQueryParameter())
                {
                    SeedDataItem entity = entitiesByName.get(e.getName());
                    if (entity == null)
                    {
                        // At this point only the global entity is marked "global", and every other
                        // entity is marked "containingRelationship".
                        entity = new SeedDataItem(e.isGlobal() ? "global" : "containingRelationship");
                        entitiesByName.put(e.getName(), entity);
                    }
                    SeedDataItem attrItem = new SeedDataItem(AttributeType.toString(a.getValueType()));
                    entity.addChildItem(a.getName(), attrItem);
                }
            }
        }

        // Process the entity instances to build the JSON model
        Queue<String> queue = new ArrayDeque<>(entitiesByName.keySet());
        // This stays null when nothing is seedable, because the queue is then empty, so callers
        // must handle a null model.
        SeedDataItem globalEntity = null;
        // Each entity is attached to its parent's item under the containing relationship's name. A
        // parent with no item yet is created and queued, so the chain always climbs to the root.
        // An entity is queued only when its item is first put in the map, so none is processed
        // twice. For example, with seedable age only on person, and person inside household inside
        // global, the result nests household, then person, then age under the root.
        while (!queue.isEmpty())
        {
            String entName = queue.remove();
            SeedDataItem entItem = entitiesByName.get(entName);
            Entity e = rb.getEntity(entName);
            Entity parent = e.getParentEntity();
            // If the entity doesn't have a parent, it's the global entity
            if (parent == null)
            {
                globalEntity = entItem;
            }
            else
            {
                Relationship parentRel = e.getContainingRelationship();
                SeedDataItem parentItem = entitiesByName.get(parent.getName());
                if (parentItem == null)
                {
                    parentItem = new SeedDataItem("containingRelationship");
                    entitiesByName.put(parent.getName(), parentItem);
                    queue.add(parent.getName());
                }
                // Several child entities of one parent each add their own relationship key to that
                // parent's item.
                parentItem.addChildItem(parentRel.getName(), entItem);
            }
        }
        return globalEntity; // can be converted to JSON
    }

    /**
     *
     * This is used so that users can be told what the seedData structure for their spec is using {@link #getSeedableModel(Rulebase)}
     */
    public static final class SeedDataItem
    {
        // Holds the type.
        private final String type;

        // Only exists if this has child attributes
        private Map<String, SeedDataItem> properties;

        public SeedDataItem(String type)
        {
            // A null type fails immediately. properties stays null until a child is added, which
            // is how leaves are told apart from containers.
            this.type = Objects.requireNonNull(type);
            this.properties = null;
        }

        /**
         * The map is created on first use. Under the Map.put contract, adding a second item with
         * the same name replaces the first.
         */
        public void addChildItem(String name, SeedDataItem item)
        {
            Map<String, SeedDataItem> items = properties;
            if (items == null)
            {
                items = new ArrayMap();
                properties = items;
            }
            items.put(name, item);
        }

        /**
         * True only after at least one addChildItem call, so attribute leaves report false.
         */
        public boolean hasProperties()
        {
            return properties != null;
        }

        public String getType()
        {
            return type;
        }

        public Map<String, SeedDataItem> getProperties()
        {
            // Leaves return null rather than an empty map. A non-null result is a read-only view,
            // so it reflects children added later.
            return properties == null ? null : Collections.unmodifiableMap(properties);
        }

        /**
         * Gets the string representation of the object.
         * 
         * @return the string directly, rather than as a result of calling {@code super.toString()}.
         */
        @Override
        public String toString()
        {
            // Properties print through the map's toString, which recurses into each child's
            // toString.
            return new StringBuilder("SeedDataItem {") //
                    .append(" type = ").append(type) //
                    .append(", properties = ").append(properties) //
                    .append(" }") //
                    .toString();
        }
    }
}
